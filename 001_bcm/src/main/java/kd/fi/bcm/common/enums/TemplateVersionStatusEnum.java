/*
 * Holds one template version status, NEW, whose stored index is the string "0".
 */
package kd.fi.bcm.common.enums;

/** Status of a template version. */
public enum TemplateVersionStatusEnum {
    NEW("0");

    private final String index;

    TemplateVersionStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
