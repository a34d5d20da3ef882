/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.entity.property;

/** Multi-language text: a String, or a Map of language to String. */
public class MuliLangTextProp extends SchemaProp {

    private final int maxLength;

    public MuliLangTextProp(String name, int maxLength) {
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
