/*
 * Enumerates the applications, each with a numeric-string index, a lowercase application id and a
 * Chinese name that getName localizes under the key ApplicationTypeEnum_ plus the index. Lookups
 * go by index exactly or by id ignoring case, getApplication tries both before falling back to CM,
 * and the is* helpers test membership in fixed groups by identity.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/** The applications a model belongs to: index is the model's report type, appnum the application id. */
public enum ApplicationTypeEnum {
    CM("1", "cm", "合并报表"),
    RPT("2", "rpt", "报表管理"),
    PUB("3", "bcm", "公共"),
    EB("4", "eb", "预算"),
    UNRPT("5", "unrpt", "非报表"),
    FAR("6", "far", "财务分析"),
    BGMD("7", "bgmd", "预算编制"),
    BGM("8", "bgm", "预算管理"),
    BGBD("9", "bgbd", "预算基础数据"),
    BGC("10", "bgc", "预算控制"),
    WF("11", "wf", "工作流"),
    FIDM("12", "fidm", "财务披露"),
    IEP("13", "iep", "智能编报");

    public final String index;
    public final String appnum;
    public final String name;

    ApplicationTypeEnum(String index, String appnum, String name) {
        this.index = index;
        this.appnum = appnum;
        this.name = name;
    }

    public String getName() {
        return ResManager.loadKDString(name, "ApplicationTypeEnum_" + index, "fi-bcm-common");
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

    /**
     * Ignores case, so "EB" and "eb" both give EB; a null id returns null because
     * equalsIgnoreCase(null) is false.
     */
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
        // E.g. "3" matches PUB by index, "bgm" matches BGM by id, and "xyz" or null falls through
        // to CM.
        return e == null ? CM : e;
    }

    public static boolean isFIDM(ApplicationTypeEnum app) {
        return FIDM == app;
    }

    /**
     * Identity checks, so a null app gives false.
     */
    public static boolean isEBOrBGMDOrBGBDOrBGM(ApplicationTypeEnum app) {
        return EB == app || BGMD == app || BGBD == app || BGM == app;
    }

    public static boolean isBGMDOrBGBDOrBGM(ApplicationTypeEnum app) {
        return BGMD == app || BGBD == app || BGM == app;
    }

    /**
     * An unknown id yields null from getEnumByNumber, which the group check then reports as false.
     */
    public static boolean isEBOrBGMDOrBGBDOrBGMByApp(String appnum) {
        return isEBOrBGMDOrBGBDOrBGM(getEnumByNumber(appnum));
    }
}
