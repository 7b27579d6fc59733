/*
 * Maps the numeric report type codes listed here to localized names, with a null-safe lookup from
 * code to name.
 */
package kd.fi.bcm.formplugin.intergration.enums;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum JqReportTypeEnum {

    /**
     * Codes are not in declaration order (0, 1, 9, 2, 4, 3, 5, 7). No constant has code 6 or 8, so
     * getNameByCode returns null for them.
     */
    SINGLETABLE(0,new MultiLangEnumBridge("单表户","MemberImportFailEnum_0","fi-bcm-formplugin")),//单表户
    DIFFERENCE(1,new MultiLangEnumBridge("差额户","MemberImportFailEnum_1","fi-bcm-formplugin")),//差额户
    MERGE(9,new MultiLangEnumBridge("合并户","MemberImportFailEnum_2","fi-bcm-formplugin")),//合并户
    FINANCE(2,new MultiLangEnumBridge("金融子企业表","MemberImportFailEnum_4","fi-bcm-formplugin")),//金融子企业表
    CAUSE(4,new MultiLangEnumBridge("事业并企业表","MemberImportFailEnum_5","fi-bcm-formplugin")),//事业并企业表
    OVERSEAS(3,new MultiLangEnumBridge("境外子企业表","MemberImportFailEnum_6","fi-bcm-formplugin")),//境外子企业表
    INFRASTRUCTURE(5,new MultiLangEnumBridge("基建并企业表","MemberImportFailEnum_7","fi-bcm-formplugin")),//基建并企业表
    COMPLETELY(7,new MultiLangEnumBridge("完全汇总表","MemberImportFailEnum_8","fi-bcm-formplugin")),//完全汇总表

    ;
    private Integer code = null;
    private MultiLangEnumBridge bridge = null;

    JqReportTypeEnum(Integer code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public Integer getCode() {
        return code;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public static String getNameByCode(Integer code) {
        if (code == null) {
            return null;
        }
        for (JqReportTypeEnum enu : JqReportTypeEnum.values()) {
            // Integer.equals compares by value, so this also matches codes outside the small
            // Integer cache, where == would fail. A null code has already returned above.
            if (code.equals(enu.getCode())) {
                return enu.getName();
            }
        }
        return null;
    }
}
