/* Stand-in for the Kingdee Cosmic platform (kd.bos): string helpers of the ORM. */
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
