/*
 * Pairs the stored strings "1" and "0" with yes and no display names.
 */
package kd.fi.bcm.common.enums;

/** Yes or no. */
public enum YesOrNoEnum {
    Yes("1", new MultiLangEnumBridge("是", "YesOrNoEnum_0", "fi-bcm-common")),
    No("0", new MultiLangEnumBridge("否", "YesOrNoEnum_1", "fi-bcm-common"));

    private final String index;
    private final MultiLangEnumBridge name;

    YesOrNoEnum(String index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    /**
     * No reverse lookup is provided, so matching a stored string means comparing against getIndex.
     */
    public String getIndex() {
        return index;
    }

    public String getName() {
        return name.loadKDString();
    }
}
