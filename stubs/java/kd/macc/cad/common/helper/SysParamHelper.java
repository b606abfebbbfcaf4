/* Stand-in for the sibling module kd.macc.cad of Kingdee Cosmic: reads system parameters (cad_sysparam) of an accounting org. */
package kd.macc.cad.common.helper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SysParamHelper {

    /** Whether the org runs effective-date control for the entity (listed in effectcontrol of its settings tab). */
    public static boolean getEnableEffectByOrg(Long orgId, String appNum, String entityNumber) {
        QFilter filter = new QFilter("actorg", "=", orgId).and("tab", "=", "settingtabpage").and("appnum", "=", appNum);
        for (DynamicObject row : QueryServiceHelper.query("cad_sysparam", "effectcontrol", filter.toArray())) {
            String effectControl = row.getString("effectcontrol");
            if (Arrays.asList(effectControl.split(",")).contains(entityNumber)) {
                return true;
            }
        }
        return false;
    }
}
