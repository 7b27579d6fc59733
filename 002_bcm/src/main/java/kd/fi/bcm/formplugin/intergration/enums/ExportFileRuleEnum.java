/*
 * Lists the fields that can make up the file name rule for an exported archive. Each field has a
 * code, a localized display name and a type number that puts it in a group: report (0),
 * organization (1), period (2), other (3) or the special RPA rules (4). The two static lookups
 * scan the constants in declaration order. Both return null for a null code and for a code that
 * matches no constant.
 */
package kd.fi.bcm.formplugin.intergration.enums;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * desc: 导出压缩包文件名规则中的字段枚举类
 */
public enum ExportFileRuleEnum {

    // 报表信息
    REPORT_NUMBER("reportnumber", new MultiLangEnumBridge("报表编码", "MultiExportFileRulePlugin_0", "fi-bcm-formplugin"),0),
    REPORT_NAME("reportname", new MultiLangEnumBridge("报表名称", "MultiExportFileRulePlugin_1", "fi-bcm-formplugin"),0),

    // 组织信息
    ORG_NUMBER("orgnumber", new MultiLangEnumBridge("组织编码", "MultiExportFileRulePlugin_2", "fi-bcm-formplugin"),1),
    ORG_NAME("orgname", new MultiLangEnumBridge("组织名称", "MultiExportFileRulePlugin_3", "fi-bcm-formplugin"),1),

    ORG_SIMPLENAME("orgsimplename", new MultiLangEnumBridge("组织简称", "MultiExportFileRulePlugin_4", "fi-bcm-formplugin"),1),
    ORG_CODE("orgcode", new MultiLangEnumBridge("组织机构代码", "MultiExportFileRulePlugin_5", "fi-bcm-formplugin"),1),

    // 期间信息
    YEAR_NUMBER("yearnumber", new MultiLangEnumBridge("财年编码", "MultiExportFileRulePlugin_6", "fi-bcm-formplugin"),2),
    YEAR_NAME("yearname", new MultiLangEnumBridge("财年名称", "MultiExportFileRulePlugin_7", "fi-bcm-formplugin"),2),
    PERIOD_NUMBER("periodnumber", new MultiLangEnumBridge("期间编码", "MultiExportFileRulePlugin_8", "fi-bcm-formplugin"),2),
    PERIOD_NAME("periodname", new MultiLangEnumBridge("期间名称", "MultiExportFileRulePlugin_9", "fi-bcm-formplugin"),2),

    // 其他信息
    TXT("txt", new MultiLangEnumBridge("固定值", "MultiExportFileRulePlugin_10", "fi-bcm-formplugin"),3),
    CURRENCY_NUMBER("currencynumber", new MultiLangEnumBridge("币别编码", "MultiExportFileRulePlugin_11", "fi-bcm-formplugin"),3),
    CURRENCY_NAME("currencyname", new MultiLangEnumBridge("币别名称", "MultiExportFileRulePlugin_12", "fi-bcm-formplugin"),3),
    SYSTEM_TIME("systemtime", new MultiLangEnumBridge("系统时间", "MultiExportFileRulePlugin_13", "fi-bcm-formplugin"),3),
    TEMPCATALOG("tempcatalog", new MultiLangEnumBridge("模板分类", "MultiExportFileRulePlugin_24", "fi-bcm-formplugin"),3),

    // 特殊规则，rpa
    ENTERPRISECODE("enterpriseCode", new MultiLangEnumBridge("本企业代码", "SingleMemMapSheetHandel_14", "fi-bcm-formplugin"),4),
    REPORTTYPECODE("reportTypeCode", new MultiLangEnumBridge("报表类型码", "SingleMemMapSheetHandel_15", "fi-bcm-formplugin"),4),
    COMPANY_NAME("companyname", new MultiLangEnumBridge("企业名称", "MultiExportFileRulePlugin_24", "fi-bcm-formplugin"),4);


    /**
     * Code string matched by the lookups. Matching is exact and case-sensitive, so
     * "enterpriseCode" and "reportTypeCode" must keep their mixed case.
     */
    private String code;
    private MultiLangEnumBridge bridge;
    /**
     * Group number from the constructor, 0 to 4 as marked by the section comments above.
     */
    private Integer type;

    ExportFileRuleEnum(String code, MultiLangEnumBridge bridge,Integer type) {
        this.code = code;
        this.bridge = bridge;
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    /**
     * Loads the display text through the bridge on each call, since the enum stores only the
     * bridge and not the text.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Return enum ExportFileRuleEnum by number
     *
     * @param code number
     * @return ExportFileRuleEnum
     */
    public static ExportFileRuleEnum getRpaIniFileEnumByNumber(String code) {
        // A null code returns null at once. The loop would give the same result, because equals on
        // a constant's code returns false for null.
        if (code == null) {
            return null;
        }
        for (ExportFileRuleEnum enu : ExportFileRuleEnum.values()) {
            if (enu.getCode().equals(code)) {
                return enu;
            }
        }
        return null;
    }

    /**
     * Same scan as the lookup above, but it returns the display name. For example, "orgname" gives
     * the localized 组织名称 text, and an unknown code gives null instead of an exception.
     */
    public static String getNameByCode(String code) {
        if (code == null) {
            return null;
        }
        for (ExportFileRuleEnum enu : ExportFileRuleEnum.values()) {
            if (enu.getCode().equals(code)) {
                return enu.getName();
            }
        }
        return null;
    }

}
