package kd.macc.aca.business.wipcostcheck;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * WIP cost check: reads the period-end WIP quantities of the calculation result.
 */
public class WipCostCheckService {

    /** Calculation-result rows of the org, cost account and current period (period row alias currentperiod). */
    public DataSet loadDataByCondition(Long orgId, Long manuOrgId, Long costAccountId, Set<Long> costCenterIds,
        DynamicObject period) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("period", "=", period.getLong("currentperiod"));
        if (manuOrgId != 0L) {
            filter.and("manuorg", "=", manuOrgId);
        }
        if (!costCenterIds.isEmpty()) {
            filter.and("costcenter", "in", costCenterIds);
        }
        return QueryServiceHelper.queryDataSet(getClass().getName(), "aca_calcresult",
            "manuorg,costcenter,costobject,pdendqty", filter.toArray(), null);
    }

    /** Key manuorg@costcenter@costobject (ids, 0 when empty) -> pdendqty. */
    public Map<String, BigDecimal> loadDataDataSetConvertMap(DataSet dataSet) {
        Map<String, BigDecimal> map = new HashMap<>(16);
        for (Row row : dataSet) {
            map.put(row.getLong("manuorg") + "@" + row.getLong("costcenter") + "@" + row.getLong("costobject"),
                row.getBigDecimal("pdendqty"));
        }
        return map;
    }
}
