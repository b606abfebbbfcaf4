/* Stand-in for the sibling module kd.macc.cad of Kingdee Cosmic: material flags for aux properties and versions. */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class BomRouterHelper {

    /** The material uses aux properties and one of them affects cost. */
    public static boolean isEnableAuxprop(DynamicObject material) {
        if (!material.getBoolean("isuseauxpty")) {
            return false;
        }
        for (DynamicObject row : material.getDynamicObjectCollection("auxptyentry")) {
            if (row.getBoolean("isaffectcost")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEnableMatversion(DynamicObject material) {
        return material.getBoolean("isenablematerialversion");
    }
}
