package kd.macc.aca.algox.enums;

/**
 * Combo values of the allocation bill (aca_matalloc): usetype, allocstatus and alloctype.
 */
public enum ScaAllocEnum {
    /** usetype: direct use. */
    USETYPE_DRIECT("1"),
    /** usetype: public use. */
    USETYPE_PUBLIC("2"),
    /** allocstatus: allocated. */
    ALLOCSTATUS_ALLOC("1"),
    /** allocstatus: allocation confirmed. */
    ALLOCSTATUS_CONFIRM("2"),
    /** alloctype: manual allocation. */
    ALLOCTYPE_MANUAL("1");

    private final String value;

    ScaAllocEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
