/*
 * Holds the localized labels for the report-reference view. Four category keys map to menu
 * captions in REPORT_ITEMS and to column header lists in REPORT_MAP. Every label is resolved
 * through ResManager with a resource key in "fi-bcm-formplugin". The lists and maps are built
 * once, when the class initializes.
 */
package kd.fi.bcm.formplugin.dimension.vo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * @see 引用报表
 */
public class ReportQuote {
    /**
     * These four getters are called only from the REPORT_ITEMS initializer, so each caption is
     * resolved once, at class initialization.
     */
    private static String getReportTemplate (){
        return ResManager.loadKDString("报表模板", "ReportQuote_0", "fi-bcm-formplugin");
    }
    private static String getBizRule (){
        return ResManager.loadKDString("业务规则", "ReportQuote_1", "fi-bcm-formplugin");
    }
    private static String getConvertDiff (){
        return ResManager.loadKDString("折算差设置", "ReportQuote_2", "fi-bcm-formplugin");
    }
    private static String getConvertSetting (){
        return ResManager.loadKDString("折算设置", "ReportQuote_3", "fi-bcm-formplugin");
    }
    /*--------------------标题栏定义begin--------------------------*/
    // 引用报表的标题栏
    private static List<String> reportTemplatelist = Arrays.asList(
            ResManager.loadKDString("序号","ReportQuote_4", "fi-bcm-formplugin"),
            ResManager.loadKDString("报表编码","ReportQuote_5", "fi-bcm-formplugin"),
            ResManager.loadKDString("报表名称","ReportQuote_6", "fi-bcm-formplugin"),
            ResManager.loadKDString("隐藏维","ReportQuote_7", "fi-bcm-formplugin"),
            ResManager.loadKDString("页面维","ReportQuote_8", "fi-bcm-formplugin"),
            ResManager.loadKDString("联动页面维","ReportQuote_22", "fi-bcm-formplugin"),
            ResManager.loadKDString("行列维","ReportQuote_9", "fi-bcm-formplugin"),
            ResManager.loadKDString("V公式","ReportQuote_10", "fi-bcm-formplugin"));

    // 业务规则标题栏
    private static List<String> bizRulelist = Arrays.asList(
            ResManager.loadKDString("序号","ReportQuote_4", "fi-bcm-formplugin"),
            ResManager.loadKDString("规则分录","ReportQuote_11", "fi-bcm-formplugin"),
            ResManager.loadKDString("规则编码","ReportQuote_12", "fi-bcm-formplugin"),
            ResManager.loadKDString("规则名称","ReportQuote_13", "fi-bcm-formplugin"),
            ResManager.loadKDString("运行状态","ReportQuote_14", "fi-bcm-formplugin"),
            ResManager.loadKDString("生效状态","ReportQuote_15", "fi-bcm-formplugin"));

    // 折算差设置标题栏
    private static List<String> convertDifflist = Arrays.asList(
            ResManager.loadKDString("序号","ReportQuote_4", "fi-bcm-formplugin"),
            ResManager.loadKDString("编码","ReportQuote_16", "fi-bcm-formplugin"),
            ResManager.loadKDString("名称","ReportQuote_17", "fi-bcm-formplugin"),
            ResManager.loadKDString("公式适用维度","ReportQuote_18", "fi-bcm-formplugin"),
            ResManager.loadKDString("折算差涉及的维度","ReportQuote_19", "fi-bcm-formplugin"));
    // 折算设置标题栏
    private static List<String> convertSettinglist = Arrays.asList(
            ResManager.loadKDString("序号","ReportQuote_4", "fi-bcm-formplugin"),
            ResManager.loadKDString("特殊汇率方案","ReportQuote_20", "fi-bcm-formplugin"),
            ResManager.loadKDString("特殊折算公式","ReportQuote_21", "fi-bcm-formplugin"));

    // 引用报表的menus
    public static final Map<String, String> REPORT_ITEMS =new LinkedHashMap<String, String>() {{
        // LinkedHashMap keeps insertion order, so iterating REPORT_ITEMS yields reportTemplate,
        // bizRule, convertDiff, convertSetting in that order.
        put("reportTemplate", getReportTemplate());
        put("bizRule", getBizRule());
        put("convertDiff", getConvertDiff());
        put("convertSetting", getConvertSetting());
    }};
    // 引用报表的map
    public static final Map<String, List<String>> REPORT_MAP =new HashMap<String, List<String>>(16) {{
                // The keys must match those in REPORT_ITEMS so that each menu entry finds its
                // headers. The lists are declared above this map, which makes them non-null when
                // this initializer runs.
                put("reportTemplate", reportTemplatelist);
                // Each header list starts with the same sequence-number column (ReportQuote_4).
                // The lists have 8, 6, 5 and 3 columns, and being Arrays.asList they cannot grow
                // or shrink.
                put("bizRule", bizRulelist);
                put("convertDiff", convertDifflist);
                put("convertSetting", convertSettinglist);
    }};

}
