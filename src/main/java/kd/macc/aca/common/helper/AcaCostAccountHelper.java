package kd.macc.aca.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;

/**
 * Cost accounts of an org (actual-costing start settings) and their current period.
 */
public class AcaCostAccountHelper {

    public static Date getCurrentPeriodStartDateByCostAccountId(Long costAccountId) {
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
        return period == null ? null : period.getDate("begindate");
    }

    public static Long getCurrentPeriodByCostAccountId(String costAccountId) {
        DynamicObject period = PeriodHelper.getCurrentPeriod(Long.valueOf(costAccountId));
        return period == null ? null : period.getLong("id");
    }

    /** Enabled cost accounts of the org whose initialisation has ended (rows with alias id). */
    public static DynamicObjectCollection getEndInitCostAccountCollection(long orgId) {
        return queryCostAccounts(orgId, true);
    }

    /** Enabled cost accounts of the org still in initialisation (rows with alias id). */
    public static DynamicObjectCollection getUnInitCostAccountCollection(String orgId) {
        return queryCostAccounts(Long.parseLong(orgId), false);
    }

    private static DynamicObjectCollection queryCostAccounts(long orgId, boolean isInit) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("entryentity.isinit", "=", isInit);
        filter.and("entryentity.isenabled", "=", true);
        return QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount as id", new QFilter[] {filter});
    }
}
