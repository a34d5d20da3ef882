/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.entity.property;

public class TextProp extends SchemaProp {

    private final int maxLength;

    public TextProp(String name, int maxLength) {
        super(name);
        this.maxLength = maxLength;
    }

    public int getMaxLenth() {
        return maxLength;
    }

    /** Text longer than the field's length is a value it cannot hold. */
    @Override
    public Object convert(Object value) {
        Object text = text(value);
        if (text instanceof String && ((String) text).length() > maxLength) {
            throw new IllegalArgumentException("longer than " + maxLength);
        }
        return text;
    }
}
