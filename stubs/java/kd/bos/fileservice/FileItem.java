/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {
    final String fileName;
    final String path;
    final InputStream in;

    public FileItem(String fileName, String path, InputStream in) {
        this.fileName = fileName;
        this.path = path;
        this.in = in;
    }
}
