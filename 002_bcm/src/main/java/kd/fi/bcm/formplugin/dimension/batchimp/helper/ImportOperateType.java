/*
 * Lists the three import modes with the option text for each; fromValue maps option text back to a
 * mode.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

/**
 * 导入方式：新增、覆盖、覆盖并新增，value 为导入参数 importtype 的取值
 */
public enum ImportOperateType {
    NEW("new"), OVERRIDE("override"), OVERRIDENEW("overridenew");

    private final String value;

    ImportOperateType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static ImportOperateType fromValue(String value) {
        for (ImportOperateType type : values()) {
            // The match ignores case, so "NEW" and "new" both give NEW. Unknown text, including
            // "null", throws.
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown import type: " + value);
    }
}
