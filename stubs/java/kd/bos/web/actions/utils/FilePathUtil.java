/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.web.actions.utils;

import kd.bos.fileservice.FileService;

public class FilePathUtil {
    /** The stored path carried by a download URL (a plain path comes back unchanged). */
    public static String dealPathParam(String url) {
        return FileService.pathOf(url);
    }
}
