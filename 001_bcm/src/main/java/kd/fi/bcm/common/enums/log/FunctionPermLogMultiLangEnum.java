/*
 * Supplies texts for function permission log entries in grant and revoke pairs: direct, role and
 * union, each Distribute constant followed by its DelDistribute counterpart.
 */
package kd.fi.bcm.common.enums.log;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/** Operations named in the function permission log. */
public enum FunctionPermLogMultiLangEnum {
    DIRECT_Distribute(new MultiLangEnumBridge("直接授权", "FunctionPermLogMultiLangEnum_0", "fi-bcm-common")),
    DIRECT_DelDistribute(new MultiLangEnumBridge("取消直接授权", "FunctionPermLogMultiLangEnum_1", "fi-bcm-common")),
    RoleEite_Distribute(new MultiLangEnumBridge("角色授权", "FunctionPermLogMultiLangEnum_2", "fi-bcm-common")),
    RoleEite_DelDistribute(new MultiLangEnumBridge("取消角色授权", "FunctionPermLogMultiLangEnum_3", "fi-bcm-common")),
    UnionPerm_Distribute(new MultiLangEnumBridge("联合授权", "FunctionPermLogMultiLangEnum_4", "fi-bcm-common")),
    UnionPerm_DelDistribute(new MultiLangEnumBridge("取消联合授权", "FunctionPermLogMultiLangEnum_5", "fi-bcm-common"));

    private final MultiLangEnumBridge operateName;

    FunctionPermLogMultiLangEnum(MultiLangEnumBridge operateName) {
        this.operateName = operateName;
    }

    /**
     * There is no code value; the text is loaded from the bridge on each call, and keys _0 to _5
     * follow declaration order.
     */
    public String getOperateName() {
        return operateName.loadKDString();
    }
}
