/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.entity.format;

public enum FormatTypes {
    Currency
}
