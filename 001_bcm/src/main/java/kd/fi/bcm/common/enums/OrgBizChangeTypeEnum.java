/*
 * Maps each kind of business change of an organisation to a string code from "1" to "10" and a
 * localized label.
 */
package kd.fi.bcm.common.enums;

/** Kinds of business change of an org (bizchangerds.changetype). */
public enum OrgBizChangeTypeEnum {
    /**
     * Going by the constant names, codes 1 to 6 cover ways an organisation is added or enabled,
     * and 7 to 10 cover ways it is disabled or disposed of.
     */
    initNewlyAdded("1", new MultiLangEnumBridge("期初", "OrgBizChangeTypeEnum_0", "fi-bcm-common")),
    sameControlNewlyAdded("2", new MultiLangEnumBridge("并购子公司（同控）新增", "OrgBizChangeTypeEnum_1", "fi-bcm-common")),
    liquidationNewlyAdded("3", new MultiLangEnumBridge("清算后重新回购新增", "OrgBizChangeTypeEnum_2", "fi-bcm-common")),
    newAdd("4", new MultiLangEnumBridge("新设", "OrgBizChangeTypeEnum_3", "fi-bcm-common")),
    mergerNewlyAdded("5", new MultiLangEnumBridge("并购子公司（非同控）新增", "OrgBizChangeTypeEnum_4", "fi-bcm-common")),
    newSetMergeEnable("6", new MultiLangEnumBridge("新设合并变更启用", "OrgBizChangeTypeEnum_5", "fi-bcm-common")),
    disable("7", new MultiLangEnumBridge("禁用", "OrgBizChangeTypeEnum_6", "fi-bcm-common")),
    liquidationDisposal("8", new MultiLangEnumBridge("清算处置", "OrgBizChangeTypeEnum_7", "fi-bcm-common")),
    sameControlDisposal("9", new MultiLangEnumBridge("同控处置", "OrgBizChangeTypeEnum_8", "fi-bcm-common")),
    /**
     * "10" is two characters long, so comparing these codes as text puts "10" before "2".
     */
    newSetMergeDisable("10", new MultiLangEnumBridge("新设合并变更停用", "OrgBizChangeTypeEnum_9", "fi-bcm-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    OrgBizChangeTypeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }
}
