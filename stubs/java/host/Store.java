/* Stand-in of the host platform, written from this module's calls. */
package host;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.SchemaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;

/**
 * The in-memory store: one table of rows per stored table (entities that share a table share rows), each
 * row a deep copy with references kept as ids. Loaded rows are fresh copies whose references resolve to
 * copies of the referenced stored rows, {@link #DEPTH} levels deep; like database columns, their text fields
 * read "" when they hold nothing, so "" is stored as unset.
 */
public final class Store {

    private static final int DEPTH = 3;
    private static final long FIRST_ID = 1000;
    private static final Map<String, TreeMap<Long, JSONObject>> TABLES = new TreeMap<>();
    private static long lastId = FIRST_ID;

    private Store() {
    }

    public static synchronized void clear() {
        TABLES.clear();
        lastId = FIRST_ID;
    }

    public static synchronized long newId() {
        return ++lastId;
    }

    /** The rows of every table, to {@link #restore} them when a transaction scope rolls back. */
    public static synchronized Map<String, TreeMap<Long, JSONObject>> snapshot() {
        Map<String, TreeMap<Long, JSONObject>> copy = new TreeMap<>();
        TABLES.forEach((table, rows) -> copy.put(table, new TreeMap<>(rows)));
        return copy;
    }

    public static synchronized void restore(Map<String, TreeMap<Long, JSONObject>> snapshot) {
        TABLES.clear();
        TABLES.putAll(snapshot);
    }

    /** Assigns ids where they are 0 (entry rows too) and stores a copy; fails on a value its field cannot hold. */
    public static synchronized DynamicObject save(DynamicObject obj) {
        check(obj);
        assignIds(obj);
        TABLES.computeIfAbsent(EntityMetadataCache.tableOwner(obj.getDataEntityType()), k -> new TreeMap<>())
                .put(obj.getLong("id"), json(obj, false));
        return obj;
    }

    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
        MainEntityType type = type(entity);
        List<DynamicObject> result = new ArrayList<>();
        for (JSONObject row : rows(type).values()) {
            DynamicObject obj = build(type, row, 0, true);
            if (matches(obj, filters)) {
                result.add(obj);
            }
        }
        return result;
    }

    public static synchronized DynamicObject load(String entity, Object id) {
        MainEntityType type = type(entity);
        JSONObject row = id == null ? null : rows(type).get(Long.valueOf(id.toString().trim()));
        return row == null ? null : build(type, row, 0, true);
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        MainEntityType type = type(entity);
        int count = 0;
        for (Iterator<JSONObject> it = rows(type).values().iterator(); it.hasNext(); ) {
            if (matches(build(type, it.next(), 0, true), filters)) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    /** Fills the store from {entity: [rows]}; rows carry id, values, references as ids, entries as arrays. */
    public static synchronized void seed(JSONObject data) {
        data.forEach((entity, rows) -> {
            for (Object row : (List<?>) rows) {
                save(fromJson(entity, (JSONObject) row));
            }
        });
    }

    /** A new unsaved object with the values converted as in {@link #seed}. */
    public static DynamicObject fromJson(String entity, JSONObject fields) {
        return build(type(entity), fields, DEPTH, false);
    }

    /** References as their id, dates as yyyy-MM-dd HH:mm:ss, entries as arrays, unset fields left out. */
    public static JSONObject toJson(DynamicObject obj) {
        return json(obj, true);
    }

    /** Every stored row: per table, under the first entity declaring it, ordered by id. */
    public static synchronized JSONObject dump() {
        JSONObject out = new JSONObject(true);
        TABLES.forEach((entity, rows) -> {
            if (!rows.isEmpty()) {
                JSONArray list = new JSONArray();
                rows.values().forEach(row -> list.add(toJson(build(type(entity), row, DEPTH, false))));
                out.put(entity, list);
            }
        });
        return out;
    }

    private static MainEntityType type(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        return type == null ? new MainEntityType(entity) : type;
    }

    private static Map<Long, JSONObject> rows(MainEntityType type) {
        return TABLES.getOrDefault(EntityMetadataCache.tableOwner(type), new TreeMap<>());
    }

    private static boolean matches(DynamicObject obj, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Like a database column, a field rejects a value of another form (letters in a number, a bad date). */
    public static void check(DynamicObject obj) {
        obj.values().forEach((name, v) -> {
            IDataEntityProperty prop = obj.getDataEntityType().getProperties().get(name);
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(Store::check);
            } else if (prop instanceof SchemaProp) {
                try {
                    ((SchemaProp) prop).convert(v);
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException(obj.getDataEntityType().getName() + "." + name + " cannot hold " + v, e);
                }
            }
        });
    }

    private static void assignIds(DynamicObject obj) {
        long id = obj.getLong("id");
        if (id == 0) {
            obj.set("id", newId());
        } else {
            lastId = Math.max(lastId, id);
        }
        obj.values().values().forEach(v -> {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(Store::assignIds);
            }
        });
    }

    /** An object of the type from stored or JSON values; references to stored rows resolve below DEPTH. */
    private static DynamicObject build(MainEntityType type, Map<?, ?> values, int depth, boolean stored) {
        DynamicObject obj = new DynamicObject(type);
        values.forEach((k, v) -> {
            String name = k.toString();
            IDataEntityProperty prop = type.getProperties().get(name);
            if (prop instanceof ICollectionProperty && v instanceof List) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                for (Object row : (List<?>) v) {
                    rows.add(build(((ICollectionProperty) prop).getItemType(), (Map<?, ?>) row, depth, stored));
                }
            } else if (prop instanceof BasedataProp && v instanceof Number && depth < DEPTH) {
                MainEntityType refType = type(((BasedataProp) prop).getBaseEntityId());
                JSONObject ref = rows(refType).get(((Number) v).longValue());
                obj.set(name, ref == null ? v : build(refType, ref, depth + 1, true));
            } else {
                obj.set(name, copy(v));
            }
        });
        if (stored) {
            type.getProperties().forEach(p -> {
                if (p instanceof TextProp && !obj.values().containsKey(p.getName().toLowerCase())) {
                    obj.set(p.getName(), "");
                }
            });
        }
        return obj;
    }

    /** Values in schema order (id first), then names outside the schema. */
    private static JSONObject json(DynamicObject obj, boolean text) {
        JSONObject out = new JSONObject(true);
        Map<String, Object> values = obj.values();
        obj.getDataEntityType().getProperties().forEach(p -> {
            Object v = values.get(p.getName().toLowerCase());
            put(out, p.getName(), p instanceof TextProp && "".equals(v) ? null : v, text);
        });
        values.forEach((key, v) -> {
            if (!obj.containsProperty(key)) {
                put(out, key, v, text);
            }
        });
        return out;
    }

    private static void put(JSONObject out, String name, Object v, boolean text) {
        if (v instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            ((DynamicObjectCollection) v).forEach(row -> rows.add(json(row, text)));
            if (!rows.isEmpty()) {
                out.put(name, rows);
            }
        } else if (v instanceof DynamicObject) {
            out.put(name, ((DynamicObject) v).getLong("id"));
        } else if (v instanceof Date && text) {
            out.put(name, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v));
        } else if (v != null) {
            out.put(name, copy(v));
        }
    }

    private static Object copy(Object v) {
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof Map) {
            JSONObject map = new JSONObject(true);
            ((Map<?, ?>) v).forEach((k, x) -> map.put(String.valueOf(k), x));
            return map;
        }
        return v instanceof List ? new JSONArray(new ArrayList<>((List<?>) v)) : v;
    }
}
