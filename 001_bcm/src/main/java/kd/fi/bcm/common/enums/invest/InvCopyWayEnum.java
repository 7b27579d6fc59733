/*
 * Pairs each copy way with a string type and a description, and maps a stored type back to a way.
 */
package kd.fi.bcm.common.enums.invest;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/** How investment nodes are copied. */
public enum InvCopyWayEnum {
    NODE_ONLY("1", new MultiLangEnumBridge("仅复制节点", "InvCopyWayEnum_0", "fi-bcm-common")),
    NODE_AND_CHILDREN("2", new MultiLangEnumBridge("复制节点及下级", "InvCopyWayEnum_1", "fi-bcm-common"));

    private final String type;
    private final MultiLangEnumBridge desc;

    InvCopyWayEnum(String type, MultiLangEnumBridge desc) {
        this.type = type;
        this.desc = desc;
    }

    public String type() {
        return type;
    }

    public String desc() {
        return desc.loadKDString();
    }

    /**
     * Scans values(); an unknown type, or null, falls back to NODE_ONLY, so copying the node alone
     * is the default.
     */
    public static InvCopyWayEnum getCopyWayEnumBy(String type) {
        for (InvCopyWayEnum e : values()) {
            if (e.type.equals(type)) {
                return e;
            }
        }
        return NODE_ONLY;
    }
}
