/*
 * Gives each dimension mapping kind a string code, "1" for SINGLE or "2" for COMBINE, read via
 * getCode().
 */
package kd.fi.bcm.common.enums.integration;

/** Kinds of dimension mapping. */
public enum DimMappTypeEnum {
    SINGLE("1"),
    COMBINE("2");

    private final String code;

    DimMappTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
