/* Stand-in for the Kingdee Cosmic platform (kd.bos): the database, held in memory. Rows are kept per entity and
 * id with references as ids; saving assigns ids (and a bill number when blank); loading returns copies. The
 * example and the tests fill it from JSON ({"entity": [rows]}) and write it back. */
package kd.bos.orm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class DataStore {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static long lastId;

    private DataStore() {
    }

    public static synchronized void clear() {
        TABLES.clear();
        lastId = 0L;
    }

    private static long nextId() {
        return ++lastId;
    }

    /** The stored rows of an entity (read only: they keep references as ids). */
    public static synchronized List<DynamicObject> rows(String entity) {
        return new ArrayList<>(table(EntityMetadataCache.getStorageEntity(entity)).values());
    }

    /** A copy of the stored row, or null. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject row = pk instanceof Number
            ? table(EntityMetadataCache.getStorageEntity(entity)).get(((Number) pk).longValue()) : null;
        return row == null ? null : row.copy(false);
    }

    /** The referenced row as a copy; a row that is not stored reads as its id alone. */
    public static DynamicObject resolve(String entity, long id) {
        DynamicObject row = load(entity, id);
        if (row == null) {
            row = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            row.set("id", id);
        }
        return row;
    }

    /** Stores a bill (an entry row stores the bill that holds it); new rows get ids and seq numbers. */
    public static synchronized void save(DynamicObject data) {
        DynamicObject bill = data;
        while (bill.getParent() != null) {
            bill = bill.getParent();
        }
        assignIds(bill);
        DynamicObjectType type = bill.getDataEntityType();
        if (type.getProperty("billno") != null && isBlank(bill.getString("billno"))) {
            bill.set("billno", type.getName().toUpperCase() + "-" + bill.getPkValue());
        }
        table(type.getName()).put((Long) bill.getPkValue(), bill.copy(true));
    }

    private static void assignIds(DynamicObject row) {
        if ((Long) row.getPkValue() == 0L) {
            row.set("id", nextId());
        }
        for (IDataEntityProperty prop : row.getDataEntityType().getProperties()) {
            if (prop instanceof EntryProp) {
                int seq = 0;
                for (DynamicObject entryRow : row.getDynamicObjectCollection(prop.getName())) {
                    entryRow.set("seq", ++seq);
                    assignIds(entryRow);
                }
            }
        }
    }

    public static synchronized void delete(String entity, Object pk) {
        table(EntityMetadataCache.getStorageEntity(entity)).remove(((Number) pk).longValue());
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, name -> new LinkedHashMap<>());
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static synchronized void loadJson(String json) {
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        for (Map.Entry<String, Object> entity : data.entrySet()) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity.getKey());
            for (Object row : (JSONArray) entity.getValue()) {
                DynamicObject bill = fromJson(type, (JSONObject) row);
                long id = (Long) bill.getPkValue();
                lastId = Math.max(lastId, maxId(bill));
                table(entity.getKey()).put(id, bill.copy(true));
            }
        }
    }

    private static long maxId(DynamicObject row) {
        long max = (Long) row.getPkValue();
        for (Object value : row.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                    max = Math.max(max, maxId(entryRow));
                }
            }
        }
        return max;
    }

    /** A bill of the entity from a JSON row: references by id or named by a field ({"number": ..}); new without an id. */
    public static DynamicObject fromJson(String entity, JSONObject json) {
        return fromJson(EntityMetadataCache.getDataEntityType(entity), json);
    }

    private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject row = new DynamicObject(type);
        for (Map.Entry<String, Object> field : json.entrySet()) {
            IDataEntityProperty prop = type.getProperty(field.getKey());
            Object value = field.getValue();
            if (prop instanceof EntryProp) {
                List<DynamicObject> rows = new ArrayList<>();
                for (Object entryRow : (JSONArray) value) {
                    rows.add(fromJson(((EntryProp) prop).getItemType(), (JSONObject) entryRow));
                }
                value = rows;
            } else if (prop instanceof BasedataProp && value instanceof Map) {
                value = findReference(((BasedataProp) prop).getBaseEntityId(), field.getKey(), (Map<?, ?>) value);
            } else if (prop instanceof DynamicProperty && "date".equals(((DynamicProperty) prop).getType())) {
                value = toDate(value);
            }
            row.set(field.getKey(), value);
        }
        return row;
    }

    /** The id of the row a reference names by id or by another field, such as {"number": "01"}. */
    private static Object findReference(String entity, String field, Map<?, ?> reference) {
        for (Map.Entry<?, ?> key : reference.entrySet()) {
            if ("id".equals(key.getKey())) {
                return key.getValue();
            }
            if (!"importprop".equals(key.getKey())) {
                List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity,
                    new QFilter[] {new QFilter(key.getKey().toString(), "=", key.getValue())}, null, 1);
                if (ids.isEmpty()) {
                    throw new IllegalArgumentException(String.format("“%s”：%s %s 不存在。", field, key.getKey(), key.getValue()));
                }
                return ids.get(0);
            }
        }
        return null;
    }

    /** A date from a JSON value: "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss" or epoch milliseconds. */
    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        try {
            return new SimpleDateFormat(text.length() > 10 ? DATE_TIME : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }

    public static synchronized String toJson() {
        JSONObject data = new JSONObject(true);
        for (Map.Entry<String, Map<Long, DynamicObject>> table : TABLES.entrySet()) {
            JSONArray rows = new JSONArray();
            for (DynamicObject row : table.getValue().values()) {
                rows.add(toJson(row));
            }
            data.put(table.getKey(), rows);
        }
        return JSON.toJSONString(data, SerializerFeature.PrettyFormat, SerializerFeature.WriteBigDecimalAsPlain);
    }

    public static JSONObject toJson(DynamicObject row) {
        JSONObject json = new JSONObject(true);
        for (Map.Entry<String, Object> field : row.getValues().entrySet()) {
            Object value = field.getValue();
            if (value instanceof Collection) {
                JSONArray rows = new JSONArray();
                for (Object entryRow : (Collection<?>) value) {
                    rows.add(toJson((DynamicObject) entryRow));
                }
                value = rows;
            } else if (value instanceof Date) {
                value = new SimpleDateFormat(DATE_TIME).format((Date) value);
            }
            json.put(field.getKey(), value);
        }
        return json;
    }
}
