/* Stand-in for the sibling module kd.macc.cad of Kingdee Cosmic: bill status codes. */
package kd.macc.cad.common.enums;

public enum BillBaseEnum {

    BILL_STATUS_AUDITED("C"),
    BILL_STATUS_STAGED("A");

    private final String value;

    BillBaseEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
