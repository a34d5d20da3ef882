/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.entity.property;

import java.math.BigDecimal;

public class IntegerProp extends SchemaProp {

    private final int min;
    private final int max;

    public IntegerProp(String name, int min, int max) {
        super(name);
        this.min = min;
        this.max = max;
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    @Override
    public Object convert(Object value) {
        BigDecimal n = number(value);
        return n == null ? null : n.intValue();
    }
}
