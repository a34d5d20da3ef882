/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.entity.format;

public interface IFormat {
    Formatter getFormat(FormatObject userFormat);

    interface Formatter {
        String format(Object value);
    }
}
