package kd.fi.bcm.common.enums.invest;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Parts of an investment setup that can be copied, with the entity holding each: type() is the key the copy
 * parameters file each part under, getMappingStr() the code a plan's copy set ("1,2,3") names it by.
 */
public enum InvCopyModuleEnum {
    MERGE_NODE("mergenode", "1", "bcm_mergenode", new MultiLangEnumBridge("合并节点", "InvCopyModuleEnum_0", "fi-bcm-common")),
    MERGE_STRUCT("mergestruct", "2", "bcm_mergestructinfo", new MultiLangEnumBridge("合并结构", "InvCopyModuleEnum_1", "fi-bcm-common")),
    INVEST_REF("investref", "3", "bcm_invrelation", new MultiLangEnumBridge("投资关系", "InvCopyModuleEnum_2", "fi-bcm-common"));

    private final String type;
    private final String mapping;
    private final String entityName;
    private final MultiLangEnumBridge name;

    InvCopyModuleEnum(String type, String mapping, String entityName, MultiLangEnumBridge name) {
        this.type = type;
        this.mapping = mapping;
        this.entityName = entityName;
        this.name = name;
    }

    public String type() {
        return type;
    }

    public String entityName() {
        return entityName;
    }

    public String getMappingStr() {
        return mapping;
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
