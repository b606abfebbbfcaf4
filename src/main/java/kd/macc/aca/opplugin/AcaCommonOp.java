package kd.macc.aca.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers shared by aca operations.
 */
public class AcaCommonOp {

    /**
     * Readable text of an aux-property value ({"auxpropertyId": "value"}): "name:value" for each of
     * auxptyIds present in it, joined with ";". A value that is not a JSON object is returned as it is.
     */
    public static String getAuxptyInfo(Set<Long> auxptyIds, String auxptyValue) {
        // Null, or text that does not start with "{" once trimmed, is returned unchanged.
        if (auxptyValue == null || !auxptyValue.trim().startsWith("{")) {
            return auxptyValue;
        }
        JSONObject values = JSON.parseObject(auxptyValue);
        Map<Long, String> names = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_auxproperty", "id,name",
                new QFilter[] {new QFilter("id", "in", auxptyIds)})) {
            names.put(row.getLong("id"), row.getString("name"));
        }
        List<String> parts = new ArrayList<>();
        // Output follows the iteration order of auxptyIds, not the JSON, and ids missing from the
        // JSON are skipped. An id without a bd_auxproperty row prints as "null:value".
        for (Long auxptyId : auxptyIds) {
            String key = String.valueOf(auxptyId);
            if (values.containsKey(key)) {
                parts.add(names.get(auxptyId) + ":" + values.getString(key));
            }
        }
        // No matching id gives an empty string.
        return String.join(";", parts);
    }
}
