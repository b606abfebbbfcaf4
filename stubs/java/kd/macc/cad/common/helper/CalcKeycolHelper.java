/* Stand-in for the sibling module kd.macc.cad of Kingdee Cosmic: key columns (costing dimensions) per org and cost account,
   and the key-column records (cad_calckeycol) that WIP bills' sub-entry rows point to. */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CalcKeycolHelper {

    /** Key-column names configured in cad_calckeycolset, in order; empty when none. */
    public static Set<String> getCostaccountKeyCols(Long orgId, Long costAccountId, String appNum) {
        Set<String> keyCols = new LinkedHashSet<>();
        QFilter filter = new QFilter("org", "=", orgId).and("costaccount", "=", costAccountId).and("appnum", "=", appNum);
        DynamicObject row = QueryServiceHelper.queryOne("cad_calckeycolset", "keycols", filter.toArray());
        if (row != null) {
            for (String col : row.getString("keycols").split(",")) {
                if (!col.trim().isEmpty()) {
                    keyCols.add(col.trim());
                }
            }
        }
        return keyCols;
    }

    public static void wipAdjustGenKeycol(Long orgId, Long costAccountId, List<Long> billIds, Set<String> keyCols) {
        genKeycol("aca_wipadjustbill", "submaterial", "version", "auxpty", orgId, costAccountId, billIds, keyCols);
    }

    public static void wipCostInitGenKeycol(Long orgId, Long costAccountId, List<Long> billIds, Set<String> keyCols) {
        genKeycol("aca_wipcostinit", "submateriel", "submatversion", "subauxpty", orgId, costAccountId, billIds, keyCols);
    }

    public static void wipEntryGenKeycol(Long orgId, Long costAccountId, List<Long> billIds, Set<String> keyCols) {
        genKeycol("aca_ewipenter", "submateriel", "submatversion", "subauxpty", orgId, costAccountId, billIds, keyCols);
    }

    /** Key column -> (field key, property of aca_wipadjustbill's subentryentity or null). */
    public static Map<String, Tuple2<String, IDataEntityProperty>> getWipAdjustKeyColFieldMap(Long orgId,
            Long costAccountId, boolean flag) {
        DynamicObjectType subType = EntityPropertyHelper.findEntryType(
            EntityMetadataCache.getDataEntityType("aca_wipadjustbill"), "subentryentity");
        Map<String, Tuple2<String, IDataEntityProperty>> map = new LinkedHashMap<>();
        for (String col : getCostaccountKeyCols(orgId, costAccountId, "aca")) {
            map.put(col, new Tuple2<>(col, subType == null ? null : subType.getProperty(col)));
        }
        return map;
    }

    /** Points each sub-entry row with a material to its key-column record, creating records as needed. */
    private static void genKeycol(String entity, String materialField, String versionField, String auxptyField,
            Long orgId, Long costAccountId, List<Long> billIds, Set<String> keyCols) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id,entryentity,subentryentity",
            new QFilter("id", "in", new HashSet<>(billIds)).toArray());
        Map<String, Object> keycolIds = new HashMap<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                for (DynamicObject row : entry.getDynamicObjectCollection("subentryentity")) {
                    long materialId = row.getLong(materialField + ".id");
                    if (materialId == 0L) {
                        continue;
                    }
                    long versionId = row.getLong(versionField + ".id");
                    long auxptyId = row.getLong(auxptyField + ".id");
                    List<String> values = new ArrayList<>();
                    for (String col : keyCols) {
                        Object value = row.get(col);
                        if (value instanceof DynamicObject) {
                            value = ((DynamicObject) value).getPkValue();
                        }
                        values.add(value == null ? "" : String.valueOf(value));
                    }
                    String keyValue = String.join("@", values);
                    String key = materialId + "@" + versionId + "@" + auxptyId + "#" + keyValue;
                    Object keycolId = keycolIds.get(key);
                    if (keycolId == null) {
                        keycolId = findOrCreateKeycol(orgId, costAccountId, materialId, versionId, auxptyId, keyValue);
                        keycolIds.put(key, keycolId);
                    }
                    row.set("calckeycol_id", keycolId);
                }
            }
        }
        SaveServiceHelper.save(bills);
    }

    private static Object findOrCreateKeycol(Long orgId, Long costAccountId, long materialId, long versionId,
            long auxptyId, String keyValue) {
        QFilter filter = new QFilter("org", "=", orgId).and("costaccount", "=", costAccountId)
            .and("material", "=", materialId).and("matversion", "=", versionId).and("auxpty", "=", auxptyId)
            .and("keyvalue", "=", keyValue);
        DynamicObject found = QueryServiceHelper.queryOne("cad_calckeycol", "id", filter.toArray());
        if (found != null) {
            return found.getLong("id");
        }
        DynamicObject keycol = new DynamicObject(EntityMetadataCache.getDataEntityType("cad_calckeycol"));
        keycol.set("org", orgId);
        keycol.set("costaccount", costAccountId);
        keycol.set("material", materialId);
        keycol.set("matversion", versionId);
        keycol.set("auxpty", auxptyId);
        keycol.set("keyvalue", keyValue);
        SaveServiceHelper.save(new DynamicObject[] {keycol});
        return keycol.getPkValue();
    }
}
