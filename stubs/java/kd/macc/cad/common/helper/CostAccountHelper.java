/* Stand-in for the sibling module kd.macc.cad of Kingdee Cosmic: cost-account (cal_bd_costaccount) settings. */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CostAccountHelper {

    /** The cost account's accounting org runs multi-factory. */
    public static boolean isEnableMulFactory(Long costAccountId) {
        DynamicObject row = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg",
            new QFilter("id", "=", costAccountId).toArray());
        return row != null && OrgHelper.isOrgEnableMultiFactory(row.getLong("calorg"));
    }
}
