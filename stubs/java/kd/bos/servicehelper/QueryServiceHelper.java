/* Stand-in for the Kingdee Cosmic platform (kd.bos): queries on the in-memory store. A bill is joined with the rows
 * of the entries that the select, the filters or the order name (a bill without rows joins once, with nulls); the
 * filters apply to each joined row; selected columns come back as flat rows (a reference column gives its id). */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static boolean exists(String entity, QFilter[] filters) {
        return !match(entity, filters, Collections.<String>emptyList(), null).isEmpty();
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    private static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String[]> columns = new ArrayList<>();
        for (String column : selectFields.split(",")) {
            String[] parts = column.trim().split("(?i)\\s+as\\s+|\\s+");
            columns.add(new String[] {parts[0], parts[parts.length - 1]});
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        List<String> paths = columns.stream().map(column -> column[0]).collect(Collectors.toList());
        for (Join join : match(entity, filters, paths, orderBy)) {
            DynamicObject row = new DynamicObject(rowType);
            for (String[] column : columns) {
                row.set(column[1], join.value(column[0]));
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
        String orderBy) {
        // The algoKey argument is ignored in this stub, which builds the DataSet from an in-memory
        // list of rows; the platform passes it to its algo engine as the key of the query.
        List<Row> rows = query(entity, selectFields, filters, orderBy).stream().map(QueryRow::new)
            .collect(Collectors.toList());
        return new DataSet() {
            public Iterator<Row> iterator() {
                return rows.iterator();
            }

            public void close() {
                rows.clear();
            }
        };
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        return matchBills(entity, filters, orderBy, top).stream().map(DynamicObject::getPkValue)
            .collect(Collectors.toList());
    }

    /** The stored bills that match, in order, at most top of them (all when top is below 1). */
    public static List<DynamicObject> matchBills(String entity, QFilter[] filters, String orderBy, int top) {
        Set<DynamicObject> bills = new LinkedHashSet<>();
        for (Join join : match(entity, filters, Collections.<String>emptyList(), orderBy)) {
            bills.add(join.rows.get(""));
        }
        List<DynamicObject> result = new ArrayList<>(bills);
        return top > 0 && result.size() > top ? result.subList(0, top) : result;
    }

    private static List<Join> match(String entity, QFilter[] filters, List<String> selectPaths, String orderBy) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(EntityMetadataCache.getStorageEntity(entity));
        Map<String, String> parents = new LinkedHashMap<>();
        entryParents(type, "", parents);
        List<String> paths = new ArrayList<>(selectPaths);
        List<QFilter> conditions = filters == null ? Collections.<QFilter>emptyList()
            : Arrays.stream(filters).filter(filter -> filter != null).collect(Collectors.toList());
        conditions.forEach(filter -> filter.collectProperties(paths));
        List<String[]> order = new ArrayList<>();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String part : orderBy.split(",")) {
                String[] tokens = part.trim().split("\\s+");
                order.add(tokens);
                paths.add(tokens[0]);
            }
        }
        Set<String> needed = new HashSet<>();
        for (String path : paths) {
            for (String key = path.split("\\.")[0]; parents.containsKey(key); key = parents.get(key)) {
                needed.add(key);
            }
        }
        List<Join> joins = new ArrayList<>();
        for (DynamicObject bill : DataStore.rows(entity)) {
            List<Map<String, DynamicObject>> combos = new ArrayList<>();
            combos.add(Collections.singletonMap("", bill));
            for (Map.Entry<String, String> entry : parents.entrySet()) {
                if (needed.contains(entry.getKey())) {
                    combos = expand(combos, entry.getKey(), entry.getValue());
                }
            }
            for (Map<String, DynamicObject> combo : combos) {
                Join join = new Join(combo);
                if (conditions.stream().allMatch(filter -> filter.test(path -> join.value(path)))) {
                    joins.add(join);
                }
            }
        }
        for (int i = order.size() - 1; i >= 0; i--) {
            String[] tokens = order.get(i);
            Comparator<Join> comparator = Comparator.comparing(join -> join.value(tokens[0]),
                Comparator.nullsFirst(QFilter::compareValues));
            joins.sort(tokens.length > 1 && "desc".equalsIgnoreCase(tokens[1]) ? comparator.reversed() : comparator);
        }
        return joins;
    }

    private static void entryParents(DynamicObjectType type, String parentKey, Map<String, String> parents) {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                parents.put(prop.getName(), parentKey);
                entryParents(((EntryProp) prop).getItemType(), prop.getName(), parents);
            }
        }
    }

    private static List<Map<String, DynamicObject>> expand(List<Map<String, DynamicObject>> combos, String entryKey,
        String parentKey) {
        List<Map<String, DynamicObject>> expanded = new ArrayList<>();
        for (Map<String, DynamicObject> combo : combos) {
            DynamicObject owner = combo.get(parentKey);
            List<DynamicObject> rows = owner == null ? Collections.<DynamicObject>emptyList()
                : owner.getDynamicObjectCollection(entryKey);
            for (DynamicObject row : rows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : rows) {
                Map<String, DynamicObject> next = new HashMap<>(combo);
                next.put(entryKey, row);
                expanded.add(next);
            }
        }
        return expanded;
    }

    /** A bill joined with one row of each entry the query needs (key "" is the bill). */
    private static final class Join {

        private final Map<String, DynamicObject> rows;

        private Join(Map<String, DynamicObject> rows) {
            this.rows = rows;
        }

        private Object value(String path) {
            String[] segments = path.split("\\.");
            int start = segments.length > 1 && rows.containsKey(segments[0]) ? 1 : 0;
            DynamicObject row = rows.get(start == 1 ? segments[0] : "");
            for (int i = start; i < segments.length - 1 && row != null; i++) {
                Object next = row.get(segments[i]);
                row = next instanceof DynamicObject ? (DynamicObject) next : null;
            }
            return row == null ? null : fieldValue(row, segments[segments.length - 1]);
        }

        /** References give their id (0 when empty); unset numbers and booleans read as 0 and false. */
        private static Object fieldValue(DynamicObject row, String name) {
            IDataEntityProperty prop = row.getDataEntityType().getProperty(name);
            if (prop instanceof BasedataProp) {
                return row.getLong(name + "_id");
            }
            if (prop == null) {
                return row.get(name);
            }
            if (prop instanceof EntryProp) {
                return null;
            }
            switch (((DynamicProperty) prop).getType()) {
                case "decimal":
                    return row.getBigDecimal(name);
                case "long":
                case "int":
                    return row.getLong(name);
                case "boolean":
                    return row.getBoolean(name);
                default:
                    return row.get(name);
            }
        }
    }

    private static final class QueryRow implements Row {

        private final DynamicObject row;

        private QueryRow(DynamicObject row) {
            this.row = row;
        }

        @Override
        public Long getLong(String field) {
            return row.get(field) == null ? null : row.getLong(field);
        }

        @Override
        public String getString(String field) {
            return row.getString(field);
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            return row.get(field) == null ? null : row.getBigDecimal(field);
        }
    }
}
