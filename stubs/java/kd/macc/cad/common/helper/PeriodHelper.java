/* Stand-in for the sibling module kd.macc.cad of Kingdee Cosmic: the current period of a cost account (cal_sysctrlentity). */
package kd.macc.cad.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PeriodHelper {

    /** The current period (full bd_period object) of the enabled cost account, null when none. */
    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        QFilter filter = new QFilter("entry.costaccount", "=", costAccountId).and("entry.isenabled", "=", true);
        DynamicObject row = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
            filter.toArray());
        return row == null ? null : BusinessDataServiceHelper.loadSingle(row.getLong("currentperiod"), "bd_period");
    }

    public static Date getCurrentPeriodenddate(Long costAccountId) {
        DynamicObject period = getCurrentPeriod(costAccountId);
        return period == null ? null : period.getDate("enddate");
    }
}
