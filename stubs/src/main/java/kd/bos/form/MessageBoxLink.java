// Stand-in for the platform's MessageBoxLink: a link (text and value) inside a shown message.
package kd.bos.form;

public class MessageBoxLink {
    private String text;
    private String value;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
