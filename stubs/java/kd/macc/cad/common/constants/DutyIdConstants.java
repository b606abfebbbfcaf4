/* Stand-in for the sibling module kd.macc.cad of Kingdee Cosmic: ids of organisation functions (org duties). */
package kd.macc.cad.common.constants;

public class DutyIdConstants {

    /** Org duty "basic production" of a cost center. */
    public static final Long BASIC_PRODUCT_ID = 4L;
}
