package kd.macc.aca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CostaccountHelper {

    /**
     * Whether the cost account keeps sub-material cost split by sub-item (element / sub-element).
     */
    public static boolean getCostElementByCostAccount(Long costAccountId) {
        DynamicObject row = QueryServiceHelper.queryOne("cal_bd_costaccount", "enablesubitem",
                new QFilter[] {new QFilter("id", "=", costAccountId)});
        return row != null && row.getBoolean("enablesubitem");
    }
}
