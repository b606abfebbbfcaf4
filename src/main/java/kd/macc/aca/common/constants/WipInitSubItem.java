/*
 * Plain bean for one sub-item of a WIP cost initialisation row: an element and sub-element id pair
 * plus three amounts, each read and written through its own getter and setter.
 */
package kd.macc.aca.common.constants;

import java.math.BigDecimal;

/**
 * One sub-item of a WIP cost initialisation sub-material row (stored as JSON in subitemjson_tag); an amount
 * that the JSON leaves out is zero.
 */
public class WipInitSubItem {

    /**
     * The two ids have no default and stay null when the JSON leaves them out.
     */
    private Long selement;
    private Long ssubelement;
    private BigDecimal samount = BigDecimal.ZERO;
    private BigDecimal syearinamt = BigDecimal.ZERO;
    private BigDecimal syearcomamt = BigDecimal.ZERO;

    public Long getSelement() {
        return selement;
    }

    public void setSelement(Long selement) {
        this.selement = selement;
    }

    public Long getSsubelement() {
        return ssubelement;
    }

    public void setSsubelement(Long ssubelement) {
        this.ssubelement = ssubelement;
    }

    public BigDecimal getSamount() {
        return samount;
    }

    /**
     * A setter given null replaces the zero default, so the amount getters can still return null.
     */
    public void setSamount(BigDecimal samount) {
        this.samount = samount;
    }

    public BigDecimal getSyearinamt() {
        return syearinamt;
    }

    public void setSyearinamt(BigDecimal syearinamt) {
        this.syearinamt = syearinamt;
    }

    public BigDecimal getSyearcomamt() {
        return syearcomamt;
    }

    public void setSyearcomamt(BigDecimal syearcomamt) {
        this.syearcomamt = syearcomamt;
    }
}
