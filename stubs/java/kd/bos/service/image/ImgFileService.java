/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.service.image;

import kd.bos.fileservice.FileService;

public class ImgFileService {
    /** The stored path of an image URL or path. */
    public String dealPath(String path) {
        return FileService.pathOf(path);
    }
}
