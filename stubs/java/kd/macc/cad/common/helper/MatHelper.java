/* Stand-in for the sibling module kd.macc.cad of Kingdee Cosmic: material look-ups (bd_material). */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MatHelper {

    /** Material id -> base unit id. */
    public static Map<Long, Long> getMatBaseUnit(Set<Long> materialIds) {
        Map<Long, Long> result = new HashMap<>(materialIds.size());
        for (DynamicObject row : QueryServiceHelper.query("bd_material", "id,baseunit",
                new QFilter("id", "in", materialIds).toArray())) {
            result.put(row.getLong("id"), row.getLong("baseunit"));
        }
        return result;
    }
}
