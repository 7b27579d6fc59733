/*
 * Maps the stored log flag ("0" or "1") to its boolean text ("false" or "true"), and back.
 */
package kd.fi.bcm.common.enums.rule;

/** Whether a rule writes its log. */
public enum OutputLogEnum {
    NO("0", "false"),
    YES("1", "true");

    private final String type;
    private final String engDesc;

    OutputLogEnum(String type, String engDesc) {
        this.type = type;
        this.engDesc = engDesc;
    }

    public String getType() {
        return type;
    }

    public String getEngDesc() {
        return engDesc;
    }

    /**
     * Any code other than "1", null included, is read as NO, so a missing or unknown flag turns
     * the log off.
     */
    public static OutputLogEnum getEnumByType(String type) {
        for (OutputLogEnum e : values()) {
            if (e.type.equals(type)) {
                return e;
            }
        }
        return NO;
    }

    /**
     * The match is case-sensitive, so "TRUE" does not match "true" and yields NO.
     */
    public static OutputLogEnum getEnumByengDesc(String engDesc) {
        for (OutputLogEnum e : values()) {
            if (e.engDesc.equals(engDesc)) {
                return e;
            }
        }
        return NO;
    }
}
