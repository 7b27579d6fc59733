/*
 * Maps each paper template kind to its spread key and back again.
 */
package kd.fi.bcm.common.enums.papertemplate;

/** Spread keys of paper templates. */
public enum PaperTemplateSpreadKeyEnum {
    INTERNAL_TRANSACTION("report"),
    INV("invreport");

    private final String key;

    PaperTemplateSpreadKeyEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Exact, case-sensitive match; an unknown or null key returns null, so callers must check
     * before use.
     */
    public static PaperTemplateSpreadKeyEnum getSpreadKeyEnumByKey(String key) {
        for (PaperTemplateSpreadKeyEnum e : values()) {
            if (e.key.equals(key)) {
                return e;
            }
        }
        return null;
    }
}
