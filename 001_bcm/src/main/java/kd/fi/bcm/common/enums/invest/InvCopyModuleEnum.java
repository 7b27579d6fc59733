package kd.fi.bcm.common.enums.invest;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/** Parts of an investment setup that can be copied, with the entity holding each. */
public enum InvCopyModuleEnum {
    MERGE_NODE("1", "bcm_mergenode", new MultiLangEnumBridge("合并节点", "InvCopyModuleEnum_0", "fi-bcm-common")),
    MERGE_STRUCT("2", "bcm_mergestructinfo", new MultiLangEnumBridge("合并结构", "InvCopyModuleEnum_1", "fi-bcm-common")),
    INVEST_REF("3", "bcm_invrelation", new MultiLangEnumBridge("投资关系", "InvCopyModuleEnum_2", "fi-bcm-common"));

    private final String type;
    private final String entityName;
    private final MultiLangEnumBridge mapping;

    InvCopyModuleEnum(String type, String entityName, MultiLangEnumBridge mapping) {
        this.type = type;
        this.entityName = entityName;
        this.mapping = mapping;
    }

    public String type() {
        return type;
    }

    public String entityName() {
        return entityName;
    }

    public String getMappingStr() {
        return mapping.loadKDString();
    }

    public static InvCopyModuleEnum getModuleEnumBy(String type) {
        for (InvCopyModuleEnum e : values()) {
            if (e.type.equals(type)) {
                return e;
            }
        }
        return null;
    }
}
