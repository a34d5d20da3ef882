/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.workflow.engine.msg.info;

import java.util.List;

/** Keeps the lists it is given, so later additions are part of the attachment. */
public class MessageAttachment {
    private final List<byte[]> files;
    private final List<String> fileNames;

    public MessageAttachment(List<byte[]> files, List<String> fileNames) {
        this.files = files;
        this.fileNames = fileNames;
    }

    public List<String> getFileNames() {
        return fileNames;
    }
}
