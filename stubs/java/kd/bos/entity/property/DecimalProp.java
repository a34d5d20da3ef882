/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends SchemaProp {

    private final int scale;
    private final BigDecimal min;
    private final BigDecimal max;

    public DecimalProp(String name, int scale, BigDecimal min, BigDecimal max) {
        super(name);
        this.scale = scale;
        this.min = min;
        this.max = max;
    }

    public int getScale() {
        return scale;
    }

    public BigDecimal getMax() {
        return max;
    }

    public BigDecimal getMin() {
        return min;
    }

    @Override
    public Object convert(Object value) {
        return number(value);
    }
}
