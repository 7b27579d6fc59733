package kd.fi.bcm.common.enums;

/** The applications a model belongs to: index is the model's report type, appnum the application id. */
public enum ApplicationTypeEnum {
    CM("1", "cm"),
    RPT("2", "rpt"),
    PUB("3", "bcm"),
    EB("4", "eb"),
    UNRPT("5", "unrpt"),
    FAR("6", "far"),
    BGMD("7", "bgmd"),
    BGM("8", "bgm"),
    BGBD("9", "bgbd"),
    BGC("10", "bgc"),
    WF("11", "wf"),
    FIDM("12", "fidm");

    public final String index;
    public final String appnum;

    ApplicationTypeEnum(String index, String appnum) {
        this.index = index;
        this.appnum = appnum;
    }

    public String getOIndex() {
        return index;
    }

    public String getAppnum() {
        return appnum;
    }

    public static ApplicationTypeEnum getEnumByIndex(String index) {
        for (ApplicationTypeEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }

    public static ApplicationTypeEnum getEnumByNumber(String appnum) {
        for (ApplicationTypeEnum e : values()) {
            if (e.appnum.equalsIgnoreCase(appnum)) {
                return e;
            }
        }
        return null;
    }

    /** By index or by application id; a page outside these applications works as CM. */
    public static ApplicationTypeEnum getApplication(String indexOrAppnum) {
        ApplicationTypeEnum e = getEnumByIndex(indexOrAppnum);
        if (e == null) {
            e = getEnumByNumber(indexOrAppnum);
        }
        return e == null ? CM : e;
    }

    public static boolean isFIDM(ApplicationTypeEnum app) {
        return FIDM == app;
    }

    public static boolean isEBOrBGMDOrBGBDOrBGM(ApplicationTypeEnum app) {
        return EB == app || BGMD == app || BGBD == app || BGM == app;
    }

    public static boolean isEBOrBGMDOrBGBDOrBGMByApp(String appnum) {
        return isEBOrBGMDOrBGBDOrBGM(getEnumByNumber(appnum));
    }
}
