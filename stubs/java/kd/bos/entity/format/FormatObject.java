/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.entity.format;

/** A user's format settings (only the number format here). */
public class FormatObject {
    private final NumberFormatObject numberFormat;

    public FormatObject(NumberFormatObject numberFormat) {
        this.numberFormat = numberFormat;
    }

    public NumberFormatObject getNumberFormat() {
        return numberFormat;
    }
}
