// Stand-in for the platform's Label: a text shown on the form.
package kd.bos.form.control;

public class Label extends Control {
    public Label() {
    }

    public void setText(String text) {
        putClientState("text", text);
    }
}
