/*
 * Plain bean for one sub-item of a WIP adjustment row: an element and sub-element id pair plus
 * three amounts, each read and written through its own getter and setter.
 */
package kd.macc.aca.common.constants;

import java.math.BigDecimal;

/**
 * One sub-item of a WIP adjustment sub-material row (stored as JSON in subitemjson_tag).
 */
public class WipAdjustSubItem {

    private Long selement;
    private Long ssubelement;
    /**
     * Unlike WipInitSubItem, these amounts have no default, so a sub-item whose JSON omits one
     * reads back null.
     */
    private BigDecimal swipamt;
    private BigDecimal sadjustamt;
    private BigDecimal safteradjustamt;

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

    public BigDecimal getSwipamt() {
        return swipamt;
    }

    public void setSwipamt(BigDecimal swipamt) {
        this.swipamt = swipamt;
    }

    public BigDecimal getSadjustamt() {
        return sadjustamt;
    }

    public void setSadjustamt(BigDecimal sadjustamt) {
        this.sadjustamt = sadjustamt;
    }

    public BigDecimal getSafteradjustamt() {
        return safteradjustamt;
    }

    public void setSafteradjustamt(BigDecimal safteradjustamt) {
        this.safteradjustamt = safteradjustamt;
    }
}
