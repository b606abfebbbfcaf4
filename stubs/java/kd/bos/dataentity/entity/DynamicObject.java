/* Stand-in for the Kingdee Cosmic platform (kd.bos): a data row typed by the entity metadata, with paths through
 * references, references set by id and resolved lazily from the in-memory store, and entries as collections. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.DataStore;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;
    /** Rows held by the store keep references as ids and never cache what they resolve. */
    private boolean stored;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    /** The raw values by name (references as ids or objects); used by the store. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(String path) {
        if (values.containsKey(path) || path.indexOf('.') < 0) {
            return getValue(path);
        }
        int dot = path.indexOf('.');
        Object head = getValue(path.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(path.substring(dot + 1)) : null;
    }

    private Object getValue(String name) {
        IDataEntityProperty prop = type.getProperty(name);
        Object value = values.get(name);
        if (prop instanceof EntryProp) {
            if (value == null) {
                value = new DynamicObjectCollection(((EntryProp) prop).getItemType(), this);
                values.put(name, value);
            }
            return value;
        }
        if (prop instanceof BasedataProp) {
            if (value instanceof Number) {
                DynamicObject ref = DataStore.resolve(((BasedataProp) prop).getBaseEntityId(), ((Number) value).longValue());
                if (!stored) {
                    values.put(name, ref);
                }
                return ref;
            }
            return value;
        }
        if (prop == null && name.endsWith("_id") && type.getProperty(baseName(name)) instanceof BasedataProp) {
            Object ref = values.get(baseName(name));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref == null ? 0L : ref;
        }
        return value == null && prop instanceof DynamicProperty && "text".equals(((DynamicProperty) prop).getType())
            ? "" : value;
    }

    private static String baseName(String idName) {
        return idName.substring(0, idName.length() - 3);
    }

    public void set(String name, Object value) {
        IDataEntityProperty prop = type.getProperty(name);
        if (prop == null && name.endsWith("_id") && type.getProperty(baseName(name)) instanceof BasedataProp) {
            name = baseName(name);
            prop = type.getProperty(name);
        }
        if (prop instanceof BasedataProp) {
            values.put(name, toReference(value));
        } else if (prop instanceof EntryProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) prop).getItemType(), this);
            if (value instanceof Collection) {
                for (Object row : (Collection<?>) value) {
                    ((DynamicObject) row).parent = this;
                    rows.add((DynamicObject) row);
                }
            }
            values.put(name, rows);
        } else if (prop != null) {
            values.put(name, convert(value, ((DynamicProperty) prop).getType()));
        } else {
            values.put(name, value);
        }
    }

    private static Object toReference(Object value) {
        if (value instanceof DynamicObject || value == null) {
            return value;
        }
        long id = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
        return id == 0L ? null : (Object) id;
    }

    private static Object convert(Object value, String fieldType) {
        if (value == null) {
            return null;
        }
        switch (fieldType) {
            case "text":
                return value.toString();
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
            case "boolean":
                return toBoolean(value);
            default:
                return value;
        }
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public long getLong(String path) {
        Object value = get(path);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return (Long) ((DynamicObject) value).getPkValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public String getString(String path) {
        Object value = get(path);
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String path) {
        Object value = get(path);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value == null || value.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public boolean getBoolean(String path) {
        return toBoolean(get(path));
    }

    public Date getDate(String path) {
        Object value = get(path);
        return value instanceof Date ? (Date) value : null;
    }

    public DynamicObject getDynamicObject(String path) {
        Object value = get(path);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value
            : new DynamicObjectCollection(new DynamicObjectType(name), this);
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id instanceof Number ? (Object) ((Number) id).longValue() : (Object) 0L;
    }

    /**
     * A deep copy of this row and its entries. A copy for the store keeps references as ids; any other copy
     * shares the resolved reference objects.
     */
    public DynamicObject copy(boolean forStore) {
        DynamicObject copy = new DynamicObject(type);
        copy.stored = forStore;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getItemType(), copy);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject rowCopy = row.copy(forStore);
                    rowCopy.parent = copy;
                    rows.add(rowCopy);
                }
                value = rows;
            } else if (value instanceof DynamicObject && forStore) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            copy.values.put(entry.getKey(), value);
        }
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }
}
