/* Stand-in for the Kingdee Cosmic platform (kd.bos): reads the entity metadata (classpath metadata/<entity>.json:
 * fields, the operations binding plug-ins and validators, an optional "viewof" entity) and caches it. */
package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class EntityMetadataCache {

    private static final List<String> SIMPLE_TYPES = Arrays.asList("text", "long", "int", "decimal", "boolean", "date");
    private static final Map<String, JSONObject> METADATA = new ConcurrentHashMap<>();
    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    public static DynamicObjectType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber,
            name -> buildType(name, metadata(name).getJSONObject("fields"), false));
    }

    /** The plug-in and validator classes bound to an operation of the entity, in order. */
    public static List<String> getOperationClasses(String entityNumber, String operationKey) {
        JSONObject operations = metadata(entityNumber).getJSONObject("operations");
        JSONArray classes = operations == null ? null : operations.getJSONArray(operationKey);
        return classes == null ? Collections.<String>emptyList() : classes.toJavaList(String.class);
    }

    /** The entity whose rows this entity shows, or the entity itself. */
    public static String getStorageEntity(String entityNumber) {
        String viewOf = metadata(entityNumber).getString("viewof");
        return viewOf == null ? entityNumber : viewOf;
    }

    private static JSONObject metadata(String entityNumber) {
        return METADATA.computeIfAbsent(entityNumber, name -> {
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + name + ".json")) {
                if (in == null) {
                    throw new IllegalArgumentException("No metadata for entity " + name);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
                return JSON.parseObject(out.toString(StandardCharsets.UTF_8.name()), Feature.OrderedField);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static DynamicObjectType buildType(String name, JSONObject fields, boolean entry) {
        DynamicObjectType type = new DynamicObjectType(name);
        type.addProperty(new DynamicProperty("id", "long"));
        if (entry) {
            type.addProperty(new DynamicProperty("seq", "int"));
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            Object fieldType = field.getValue();
            if (fieldType instanceof JSONObject) {
                type.addProperty(new EntryProp(field.getKey(), buildType(field.getKey(), (JSONObject) fieldType, true)));
            } else if (SIMPLE_TYPES.contains(fieldType)) {
                type.addProperty(new DynamicProperty(field.getKey(), (String) fieldType));
            } else {
                type.addProperty(new BasedataProp(field.getKey(), (String) fieldType));
            }
        }
        return type;
    }
}
