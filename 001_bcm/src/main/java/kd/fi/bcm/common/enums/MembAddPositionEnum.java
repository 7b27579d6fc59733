/*
 * Pairs each add position with an int code and a label that is loaded again on each getName call.
 */
package kd.fi.bcm.common.enums;

/** Where a new member is added. */
public enum MembAddPositionEnum {
    Brother(1, new MultiLangEnumBridge("同级", "MembAddPositionEnum_0", "fi-bcm-common")),
    DirectChild(2, new MultiLangEnumBridge("直接下级", "MembAddPositionEnum_1", "fi-bcm-common"));

    private final int val;
    private final MultiLangEnumBridge name;

    MembAddPositionEnum(int val, MultiLangEnumBridge name) {
        this.val = val;
        this.name = name;
    }

    public int getVal() {
        return val;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Finds the constant by its code; a code that is neither 1 nor 2 returns DirectChild instead
     * of null, so an unknown stored value still adds as a direct child.
     */
    public static MembAddPositionEnum getMembAddPositionEnumByVal(int val) {
        for (MembAddPositionEnum e : values()) {
            if (e.val == val) {
                return e;
            }
        }
        return DirectChild;
    }
}
