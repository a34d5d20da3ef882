/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.form.attachment.util;

/** The stand-in's paths are not encrypted: a plain path comes back unchanged. */
public class AttachmentUrlUtil {
    public static String decryptPath(String path) {
        return path;
    }
}
