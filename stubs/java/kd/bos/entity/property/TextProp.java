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

    @Override
    public Object convert(Object value) {
        return text(value);
    }
}
