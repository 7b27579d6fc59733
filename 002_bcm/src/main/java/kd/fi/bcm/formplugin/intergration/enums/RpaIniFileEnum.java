/*
 * Names the four fields of an RPA report configuration, each with a code and a localized label,
 * and offers lookups from a code to its constant or its label.
 */
package kd.fi.bcm.formplugin.intergration.enums;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * desc: RPA报表配置的字段枚举类
 */
public enum RpaIniFileEnum {

    /**
     * The enterpriseCode and reportTypeCode entries use the same codes and resource keys as the
     * matching ExportFileRuleEnum constants.
     */
    ENTERPRISECODE("enterpriseCode", new MultiLangEnumBridge("本企业代码", "SingleMemMapSheetHandel_14", "fi-bcm-formplugin")),
    YEAR("year", new MultiLangEnumBridge("财年", "DataCollectedNewPlugin_12", "fi-bcm-formplugin")),
    PERIOD("period", new MultiLangEnumBridge("期间", "DataCollectedNewPlugin_13", "fi-bcm-formplugin")),
    REPORTTYPECODE("reportTypeCode", new MultiLangEnumBridge("报表类型码", "SingleMemMapSheetHandel_15", "fi-bcm-formplugin"));

    private String code;
    private MultiLangEnumBridge bridge = null;

    RpaIniFileEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Return enum RpaIniFileEnum by number
     *
     * @param code number
     * @return RpaIniFileEnum
     */
    public static RpaIniFileEnum getRpaIniFileEnumByNumber(String code) {
        if (code == null) {
            return null;
        }
        // Linear scan in declaration order with exact, case-sensitive matching. "year" finds YEAR,
        // while "Year" or a null code yields null.
        for (RpaIniFileEnum enu : RpaIniFileEnum.values()) {
            if (enu.getCode().equals(code)) {
                return enu;
            }
        }
        return null;
    }

    /**
     * Returns the localized label instead of the constant; for example, "period" gives the 期间
     * text.
     */
    public static String getNameByCode(String code) {
        if (code == null) {
            return null;
        }
        for (RpaIniFileEnum enu : RpaIniFileEnum.values()) {
            if (enu.getCode().equals(code)) {
                return enu.getName();
            }
        }
        return null;
    }

}
