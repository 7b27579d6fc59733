// Stand-in for the platform's RichTextEditor: a rich text editor holding its text (HTML).
package kd.bos.form.control;

public class RichTextEditor extends Control {
    private String text;

    public RichTextEditor() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        putClientState("text", text);
    }
}
