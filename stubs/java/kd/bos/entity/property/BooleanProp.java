/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.entity.property;

public class BooleanProp extends SchemaProp {

    public BooleanProp(String name) {
        super(name);
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Boolean) {
            return value;
        }
        String s = value.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    @Override
    public Object defaultValue() {
        return Boolean.FALSE;
    }
}
