/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.util;

public class FileNameUtils {
    public static String getAttachmentFileName(String tenantId, String accountId, String uuid, String name) {
        return "/" + tenantId + "/" + accountId + "/attachment/" + uuid + "/" + name;
    }
}
