/*
 * Maps the two uses of a template to the string codes "1" and "2".
 */
package kd.fi.bcm.common.enums;

/** What a template is for. */
public enum TemplateUsageEnum {
    FORWEAVE("1"),
    FORQUERY("2");

    private final String value;

    TemplateUsageEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
