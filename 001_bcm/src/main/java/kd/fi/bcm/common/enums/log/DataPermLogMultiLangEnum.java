/*
 * Supplies texts for data permission log entries; each constant holds only a bridge, and
 * getOperateName() loads its text on every call. There is no code value, so a constant can be
 * identified only by its name or ordinal.
 */
package kd.fi.bcm.common.enums.log;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/** Operations and objects named in the data permission log. */
public enum DataPermLogMultiLangEnum {
    /**
     * The first three constants cover data permissions, the next six permission classes and their
     * distribution, and the last four the objects a permission is given on; key suffixes 0 to 12
     * follow declaration order.
     */
    DataPerm_AddNew(new MultiLangEnumBridge("新增数据权限", "DataPermLogMultiLangEnum_0", "fi-bcm-common")),
    DataPerm_MODIFY(new MultiLangEnumBridge("修改数据权限", "DataPermLogMultiLangEnum_1", "fi-bcm-common")),
    DataPerm_DELETE(new MultiLangEnumBridge("删除数据权限", "DataPermLogMultiLangEnum_2", "fi-bcm-common")),
    PermCLASS_AddNew(new MultiLangEnumBridge("新增权限类", "DataPermLogMultiLangEnum_3", "fi-bcm-common")),
    PermCLASS_MODIFY(new MultiLangEnumBridge("修改权限类", "DataPermLogMultiLangEnum_4", "fi-bcm-common")),
    PermCLASS_Distribute_AddNew(new MultiLangEnumBridge("新增权限类分配", "DataPermLogMultiLangEnum_5", "fi-bcm-common")),
    PermCLASS_Distribute_MODIFY(new MultiLangEnumBridge("修改权限类分配", "DataPermLogMultiLangEnum_6", "fi-bcm-common")),
    PermCLASS_Distribute_DELETE(new MultiLangEnumBridge("删除权限类分配", "DataPermLogMultiLangEnum_7", "fi-bcm-common")),
    PermCLASS_RPT_ADJUST(new MultiLangEnumBridge("报表调整权限类", "DataPermLogMultiLangEnum_8", "fi-bcm-common")),
    DistributeObject_TEMPLATE(new MultiLangEnumBridge("报表模板", "DataPermLogMultiLangEnum_9", "fi-bcm-common")),
    DistributeObject_WORK_PAPER_TEMPLATE(new MultiLangEnumBridge("底稿模板", "DataPermLogMultiLangEnum_10", "fi-bcm-common")),
    DistributeObject_CHECK_TEMPLATE(new MultiLangEnumBridge("对账模板", "DataPermLogMultiLangEnum_11", "fi-bcm-common")),
    DistributeObject_ADJUST_COMMON_TEMPLATE(new MultiLangEnumBridge("调整通用模板", "DataPermLogMultiLangEnum_12", "fi-bcm-common"));

    private final MultiLangEnumBridge operateName;

    DataPermLogMultiLangEnum(MultiLangEnumBridge operateName) {
        this.operateName = operateName;
    }

    /**
     * Nothing is cached in the enum; the bridge is asked for the text each time this is called.
     */
    public String getOperateName() {
        return operateName.loadKDString();
    }
}
