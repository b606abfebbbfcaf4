package kd.macc.aca.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Closing records (aca_closeaccount): a row closes org + cost account + production org + period.
 */
public class AcaCloseAccountHelper {

    /** The production org when it is closed for the period (empty list = open). */
    public static List<Long> isCloseAccount(long orgId, long costAccountId, long manuOrgId, long periodId,
            String entityNumber) {
        return isCloseAccount(orgId, costAccountId, Collections.singleton(manuOrgId), periodId);
    }

    /** The production orgs among manuOrgIds that are closed for the period. */
    public static List<Long> isCloseAccount(Long orgId, Long costAccountId, Set<Long> manuOrgIds, Long periodId) {
        List<Long> closed = new ArrayList<>();
        if (manuOrgIds.isEmpty()) {
            return closed;
        }
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("period", "=", periodId);
        filter.and("manuorg", "in", manuOrgIds);
        for (DynamicObject row : QueryServiceHelper.query("aca_closeaccount", "manuorg", new QFilter[] {filter})) {
            Long manuOrgId = row.getLong("manuorg");
            if (!closed.contains(manuOrgId)) {
                closed.add(manuOrgId);
            }
        }
        return closed;
    }
}
