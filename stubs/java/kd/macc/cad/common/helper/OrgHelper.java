/* Stand-in for the sibling module kd.macc.cad of Kingdee Cosmic: organisation settings and the accounting orgs a user may use. */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgHelper {

    /** The accounting org runs multi-factory (cad_sysparam.multifactory). */
    public static boolean isOrgEnableMultiFactory(Long orgId) {
        return QueryServiceHelper.exists("cad_sysparam",
            new QFilter("actorg", "=", orgId).and("multifactory", "=", true).toArray());
    }

    /** Accounting orgs; permissions are not rebuilt, so the current user may use every one. */
    public static List<Long> getHasPermAccountOrgIds(String entityNumber, String appNum) {
        return queryOrgIds(new QFilter("fisaccounting", "=", true));
    }

    static List<Long> queryOrgIds(QFilter filter) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org", "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
