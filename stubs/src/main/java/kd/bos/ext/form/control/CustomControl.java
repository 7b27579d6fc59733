// Stand-in for the platform's CustomControl: a custom client control; keeps the data sent to it, and as a formula
// editor ({"operate": updateText | addText | getText, "data": ...}) its text (so set, or typed by the user) and whether
// the text was asked for; data that is no text (an empty JSON object: an empty editor) puts no text in it, as the
// client's editor does.
package kd.bos.ext.form.control;

import java.util.Map;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Object data;
    private String text = "";
    private boolean textAsked;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
        putClientState("data", data);
        Object operate = data instanceof Map ? ((Map<?, ?>) data).get("operate") : null;
        Object sent = data instanceof Map ? ((Map<?, ?>) data).get("data") : null;
        if ("updateText".equals(operate)) {
            text = sent instanceof String ? (String) sent : "";
        } else if ("addText".equals(operate)) {
            text += sent instanceof String ? (String) sent : "";
        } else if ("getText".equals(operate)) {
            textAsked = true;
        }
    }

    /** The editor's text. */
    public String getText() {
        return text;
    }

    /** For the host: the text the user typed into the editor, which it now holds. */
    public void typed(String text) {
        this.text = text == null ? "" : text;
    }

    /** For the host: whether the code asked for the text since last answered (answering clears it). */
    public boolean takeTextRequest() {
        boolean asked = textAsked;
        textAsked = false;
        return asked;
    }
}
