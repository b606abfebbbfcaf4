/* Stand-in for the sibling module kd.macc.cad of Kingdee Cosmic: the current period of a cost account (cal_sysctrlentity). */
package kd.macc.cad.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PeriodHelper {

    /** The current period (full bd_period object) of the enabled cost account, null when none. */
    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        QFilter filter = new QFilter("entry.costaccount", "=", costAccountId).and("entry.isenabled", "=", true);
        for (DynamicObject ctrl : BusinessDataServiceHelper.load("cal_sysctrlentity", "id,entry", filter.toArray())) {
            for (DynamicObject row : ctrl.getDynamicObjectCollection("entry")) {
                long periodId = row.getLong("currentperiod.id");
                if (row.getLong("costaccount.id") == costAccountId && row.getBoolean("isenabled") && periodId != 0L) {
                    return BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
                }
            }
        }
        return null;
    }

    public static Date getCurrentPeriodenddate(Long costAccountId) {
        DynamicObject period = getCurrentPeriod(costAccountId);
        return period == null ? null : period.getDate("enddate");
    }
}
