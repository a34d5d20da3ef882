/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.fileservice.extension;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

public class FileServiceExtFactory {
    /** The image file service; its {@code getRealPath} gives the file on disk. */
    public static FileService getImageFileServiceExt() {
        return FileServiceFactory.getImageFileService();
    }
}
