/* Stand-in for the sibling module kd.macc.cad of Kingdee Cosmic: production orgs entrusted to an accounting org (for imports and checks). */
package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class ImportServiceHelper {

    /** Production orgs whose accounting org is accOrgId; permissions are not rebuilt. */
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entityNumber, String appNum) {
        return OrgHelper.queryOrgIds(new QFilter("accountorg", "=", accOrgId));
    }
}
