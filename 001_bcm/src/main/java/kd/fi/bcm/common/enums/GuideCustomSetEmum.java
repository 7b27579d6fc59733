package kd.fi.bcm.common.enums;

/** Custom settings of guide menu entries, by the form they open. */
public enum GuideCustomSetEmum {
    REPORT("bcm_reportlist", "reportlist"),
    TEMPLATE("bcm_templatelist", "templatelist"),
    DIMENSION("bcm_dimensionlist", "dimensionlist");

    private final String formNumber;
    private final String customsetting;

    GuideCustomSetEmum(String formNumber, String customsetting) {
        this.formNumber = formNumber;
        this.customsetting = customsetting;
    }

    /** The setting of the form; "" for a form without one. */
    public static String getCustomsettingByFormNumber(String formNumber) {
        for (GuideCustomSetEmum e : values()) {
            if (e.formNumber.equals(formNumber)) {
                return e.customsetting;
            }
        }
        return "";
    }
}
