/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

public class AttachmentPanel {
    private final List<Map<String, Object>> attachmentData;

    public AttachmentPanel(List<Map<String, Object>> attachmentData) {
        this.attachmentData = attachmentData;
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachmentData;
    }
}
