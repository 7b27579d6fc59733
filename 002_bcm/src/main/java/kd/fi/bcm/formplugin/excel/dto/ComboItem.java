/*
 * Holds one dropdown option as a value string and its display text, both null until set.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * 下拉选项
 */
public class ComboItem {
    private String value;
    private String text;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
