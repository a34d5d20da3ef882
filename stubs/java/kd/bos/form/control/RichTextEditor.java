/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.form.control;

public class RichTextEditor {
    private final String text;

    public RichTextEditor(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
