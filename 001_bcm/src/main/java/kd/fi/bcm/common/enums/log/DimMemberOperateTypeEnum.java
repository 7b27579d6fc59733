/*
 * Pairs each logged member operation with a string value and a label; getValue() gives the code
 * and getName() the label.
 */
package kd.fi.bcm.common.enums.log;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/** Operations on dimension members, as logged. */
public enum DimMemberOperateTypeEnum {
    /**
     * Values run "1" to "7" while label keys run _0 to _6, e.g. CUT is "5" with key
     * DimMemberOperateTypeEnum_4; no method maps a value back to a constant.
     */
    NEW("1", new MultiLangEnumBridge("新增", "DimMemberOperateTypeEnum_0", "fi-bcm-common")),
    NEW_SHARE("2", new MultiLangEnumBridge("新增共享", "DimMemberOperateTypeEnum_1", "fi-bcm-common")),
    UP("3", new MultiLangEnumBridge("上移", "DimMemberOperateTypeEnum_2", "fi-bcm-common")),
    DOWN("4", new MultiLangEnumBridge("下移", "DimMemberOperateTypeEnum_3", "fi-bcm-common")),
    CUT("5", new MultiLangEnumBridge("剪切", "DimMemberOperateTypeEnum_4", "fi-bcm-common")),
    IMPORT_EDIT("6", new MultiLangEnumBridge("引入修改", "DimMemberOperateTypeEnum_5", "fi-bcm-common")),
    SYSTEM_IMPORT("7", new MultiLangEnumBridge("系统引入", "DimMemberOperateTypeEnum_6", "fi-bcm-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    DimMemberOperateTypeEnum(String value, MultiLangEnumBridge name) {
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
