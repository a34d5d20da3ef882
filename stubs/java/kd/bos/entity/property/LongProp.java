/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.entity.property;

import java.math.BigDecimal;

/** A long field; also the implicit id of every entity and entry row. */
public class LongProp extends SchemaProp {

    public LongProp(String name) {
        super(name);
    }

    @Override
    public Object convert(Object value) {
        BigDecimal n = number(value);
        return n == null ? null : n.longValue();
    }

    @Override
    public Object defaultValue() {
        return 0L;
    }
}
