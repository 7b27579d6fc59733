/*
 * Maps the stored drcrdirect codes "0" to "2" to account directions with multilingual labels;
 * getDrCRDirectEnum turns a code back into a constant.
 */
package kd.fi.bcm.common.enums;

/** Debit/credit direction of an account, as stored in drcrdirect. */
public enum DrCRDirectEnum {
    NONE("0", new MultiLangEnumBridge("无", "DrCRDirectEnum_0", "fi-bcm-common")),
    BORROW_PLUS_lOAN_MINUS("1", new MultiLangEnumBridge("借加贷减", "DrCRDirectEnum_1", "fi-bcm-common")),
    BORROW_MINUS_lOAN_PLUS("2", new MultiLangEnumBridge("借减贷加", "DrCRDirectEnum_2", "fi-bcm-common"));

    public final String index;
    public final MultiLangEnumBridge name;

    DrCRDirectEnum(String index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public String getOIndex() {
        return index;
    }

    public String getName() {
        return name.loadKDString();
    }

    public static DrCRDirectEnum getDrCRDirectEnum(String index) {
        for (DrCRDirectEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        // Unknown codes, null included, read as NONE.
        return NONE;
    }

    /** Whether the direction is debit-positive. */
    public static boolean isDc(String index) {
        // Only code "1" gives true; "0", "2", null and unknown codes are all false, e.g. isDc("2")
        // returns false.
        return BORROW_PLUS_lOAN_MINUS.index.equals(index);
    }
}
