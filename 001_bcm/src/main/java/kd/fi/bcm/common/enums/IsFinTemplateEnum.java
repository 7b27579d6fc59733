package kd.fi.bcm.common.enums;

/** Whether a template is a financial one. */
public enum IsFinTemplateEnum {
    NOTFINTEMPLATE("0"),
    FINTEMPLATE("1");

    private final String value;

    IsFinTemplateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
