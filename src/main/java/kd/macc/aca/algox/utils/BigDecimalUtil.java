/*
 * Maps a null BigDecimal to zero; any other value passes through unchanged.
 */
package kd.macc.aca.algox.utils;

import java.math.BigDecimal;

public class BigDecimalUtil {

    public static BigDecimal getOrZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
