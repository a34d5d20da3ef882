/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Base of the stand-in's field kinds, read from the schema: a name and how a set value is stored. */
public abstract class SchemaProp implements IDataEntityProperty {

    private final String name;

    protected SchemaProp(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The stored form of a value set on this field (may throw on a value of the wrong form). */
    public Object convert(Object value) {
        return value;
    }

    /** What an unset field reads as. */
    public Object defaultValue() {
        return null;
    }

    static BigDecimal number(Object v) {
        if (v == null || v instanceof String && ((String) v).isBlank()) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    static Object text(Object v) {
        return v == null || v instanceof String || v instanceof java.util.Map ? v
                : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }
}
