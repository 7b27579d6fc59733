/*
 * Chooses which member columns a list shows, keyed by member entity number. getEnumBySign picks
 * the entry whose sign matches the entity, ignoring case, and OTHER supplies the seven common
 * columns for every other entity; ALL lists the union of all entries' columns. Each column list
 * begins with the same seven common columns.
 */
package kd.fi.bcm.common.enums;

/** The columns a member list shows, per member entity ("all" names every optional column). */
public enum DimShowPropertyEnum {
    ALL("all", new String[]{"name", "number", "aggoprt", "storagetype", "description", "modifier", "modifytime",
        "currency", "ctrlorg", "isinnerorg", "bizchangetype", "bizeffdate", "accounttype", "drcrdirect", "datatype",
        "effdate", "expdate", "enablehisrec", "dchangetype", "vtype", "versiontype", "dimensionrang"}),
    ENTITY("bcm_entitymembertree", new String[]{"name", "number", "aggoprt", "storagetype", "description", "modifier",
        "modifytime", "currency", "ctrlorg", "isinnerorg", "bizchangetype", "bizeffdate"}),
    ACCOUNT("bcm_accountmembertree", new String[]{"name", "number", "aggoprt", "storagetype", "description", "modifier",
        "modifytime", "accounttype", "drcrdirect", "datatype"}),
    PERIOD("bcm_periodmembertree", new String[]{"name", "number", "aggoprt", "storagetype", "description", "modifier",
        "modifytime", "effdate", "expdate"}),
    SCENARIO("bcm_scenemembertree", new String[]{"name", "number", "aggoprt", "storagetype", "description", "modifier",
        "modifytime", "enablehisrec", "dchangetype"}),
    VERSION("bcm_eb_versionmembertree", new String[]{"name", "number", "aggoprt", "storagetype", "description", "modifier",
        "modifytime", "vtype"}),
    DATATYPE("eb_datetypemembertree", new String[]{"name", "number", "aggoprt", "storagetype", "description", "modifier",
        "modifytime", "versiontype", "dimensionrang"}),
    /**
     * OTHER's empty sign matches an empty argument, while an argument of "all" returns ALL.
     */
    OTHER("", new String[]{"name", "number", "aggoprt", "storagetype", "description", "modifier", "modifytime"});

    private final String sign;
    private final String[] showlist;

    DimShowPropertyEnum(String sign, String[] showlist) {
        this.sign = sign;
        this.showlist = showlist;
    }

    public String getSign() {
        return sign;
    }

    public String[] getShowlist() {
        // Returns a copy, so a caller that edits the array cannot change the shared constant.
        return showlist.clone();
    }

    /** The columns of the member entity; any other entity shows the common ones. */
    public static DimShowPropertyEnum getEnumBySign(String sign, String appId) {
        // A null sign matches nothing, since equalsIgnoreCase returns false for null, and yields
        // OTHER; so does bcm_icmembertree, which has no entry.
        for (DimShowPropertyEnum e : values()) {
            if (e.sign.equalsIgnoreCase(sign)) {
                return e;
            }
        }
        return OTHER;
    }
}
