// Stand-in for the platform's CodeEdit: a code editor holding its text.
package kd.bos.form.control;

public class CodeEdit extends Control {
    private String text;

    public CodeEdit() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        putClientState("text", text);
    }
}
