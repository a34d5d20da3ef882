/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.SchemaProp;

/**
 * An entity object: values by property name (case-insensitive). Dotted names go through references,
 * {@code <ref>_id} reads a reference's id, entries are live collections. Names outside the schema are
 * kept as set.
 */
public class DynamicObject {

    private final MainEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(MainEntityType type) {
        this.type = type;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperties().get(name) != null;
    }

    /** The values set so far, by lower-case name (read by the stand-in's store). */
    public Map<String, Object> values() {
        return Collections.unmodifiableMap(values);
    }

    public void set(String name, Object value) {
        IDataEntityProperty prop = type.getProperties().get(name);
        if (prop instanceof SchemaProp) {
            try {
                value = ((SchemaProp) prop).convert(value);
            } catch (RuntimeException e) {
                // a value of another form is kept as given
            }
        }
        values.put(name.toLowerCase(), value);
    }

    public Object get(String name) {
        String key = name.toLowerCase();
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
        }
        IDataEntityProperty prop = type.getProperties().get(key);
        if (prop instanceof ICollectionProperty) {
            return getDynamicObjectCollection(key);
        }
        if (prop instanceof SchemaProp) {
            return ((SchemaProp) prop).defaultValue();
        }
        String ref = key.endsWith("_id") ? key.substring(0, key.length() - 3) : null;
        if (ref != null && type.getProperties().get(ref) instanceof BasedataProp) {
            Object obj = get(ref);
            return obj instanceof DynamicObject ? ((DynamicObject) obj).get("id") : (Object) 0L;
        }
        return null;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            Object text = m.containsKey("zh_CN") || m.isEmpty() ? m.get("zh_CN") : m.values().iterator().next();
            return text == null ? null : text.toString();
        }
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        String s = v == null ? "" : v.toString().trim();
        return s.matches("-?\\d+(\\.\\d*)?") ? new BigDecimal(s).longValue() : 0;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        String s = v == null ? "" : v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof Date ? (Date) v : null;
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return v.toString().isBlank() ? null : new BigDecimal(v.toString().trim());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /** The live rows of an entry, created empty when not there yet; never null. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        String key = name.toLowerCase();
        Object v = values.get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        IDataEntityProperty prop = type.getProperties().get(key);
        DynamicObjectCollection rows = new DynamicObjectCollection(
                prop instanceof ICollectionProperty ? ((ICollectionProperty) prop).getItemType() : new MainEntityType(key));
        values.put(key, rows);
        return rows;
    }

    @Override
    public String toString() {
        return type.getName() + host.Store.toJson(this);
    }
}
