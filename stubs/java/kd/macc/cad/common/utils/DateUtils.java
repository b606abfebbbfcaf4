/* Stand-in for the sibling module kd.macc.cad of Kingdee Cosmic: default effective/expiry dates and day boundaries. */
package kd.macc.cad.common.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /** Open end of a validity range: 2999-12-31 00:00:00. */
    public static Date getMaxDate() {
        return dayOf(2999, Calendar.DECEMBER, 31);
    }

    public static Date getDeFaultExpDate() {
        return getMaxDate();
    }

    /** Effective date used when none is given: 1900-01-01 00:00:00. */
    public static Date getDefaultEffectDate() {
        return dayOf(1900, Calendar.JANUARY, 1);
    }

    public static Date getCurrentSystemTime() {
        return new Date();
    }

    public static Date getDayStartTime(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return dayOf(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    private static Date dayOf(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, day, 0, 0, 0);
        return cal.getTime();
    }
}
