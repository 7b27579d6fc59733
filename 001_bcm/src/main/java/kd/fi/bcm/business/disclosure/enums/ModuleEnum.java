package kd.fi.bcm.business.disclosure.enums;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.business.disclosure.calculate.AbstractCalculate;
import kd.fi.bcm.business.disclosure.calculate.ColumnarCalculate;
import kd.fi.bcm.business.disclosure.calculate.LineColumnarCalculate;
import kd.fi.bcm.business.disclosure.calculate.ListCalculate;
import kd.fi.bcm.business.disclosure.calculate.PieCalculate;
import kd.fi.bcm.business.disclosure.calculate.VarCalculate;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Each constant binds a localized name, a type code, a number, the dataset types it accepts, a
 * calculator class, a form id and a scope value. Type codes follow the numbered list below;
 * REPORT_SECTION has no calculator class.
 */
public enum ModuleEnum {

    //1：单值2：堆积柱状图3：饼图4：堆积条形图5：簇状条形图6：簇状柱状图7：折线图8：环形图9：面积图10：报表切片11：目录12：折线堆积柱形13：折线簇状柱形14：列表
    VAR(new MultiLangEnumBridge("单值", "ModuleEnum_0", "fi-bcm-business"), "1", "data", new String[]{"1"}, VarCalculate.class, "", "1"),

    STACKED_COLUMNAR(new MultiLangEnumBridge("堆积柱状图", "ModuleEnum_2", "fi-bcm-business"), "2", "stackedcolumnar", new String[]{"2", "3"}, ColumnarCalculate.class, "fidm_columnar", "1"),
    PIE(new MultiLangEnumBridge("饼图", "ModuleEnum_3", "fi-bcm-business"), "3", "pie", new String[]{"2", "3"}, PieCalculate.class, "fidm_pie", "1"),
    STACKED_BAR(new MultiLangEnumBridge("堆积条形图", "ModuleEnum_4", "fi-bcm-business"), "4", "stackedbar", new String[]{"2", "3"}, ColumnarCalculate.class, "fidm_columnar", "1"),
    CLUSTERED_BAR(new MultiLangEnumBridge("簇状条形图", "ModuleEnum_5", "fi-bcm-business"), "5", "clusteredbar", new String[]{"2", "3"}, ColumnarCalculate.class, "fidm_columnar", "1"),
    CLUSTERED_COLUMNAR(new MultiLangEnumBridge("簇状柱状图", "ModuleEnum_6", "fi-bcm-business"), "6", "clusteredcolumnar", new String[]{"2", "3"}, ColumnarCalculate.class, "fidm_columnar", "1"),
    LINE(new MultiLangEnumBridge("折线图", "ModuleEnum_7", "fi-bcm-business"), "7", "line", new String[]{"2", "3"}, ColumnarCalculate.class, "fidm_columnar", "1"),
    DOUGHNUT(new MultiLangEnumBridge("环形图", "ModuleEnum_8", "fi-bcm-business"), "8", "doughnut", new String[]{"2", "3"}, PieCalculate.class, "fidm_pie", "1"),
    AREA(new MultiLangEnumBridge("面积图", "ModuleEnum_9", "fi-bcm-business"), "9", "area", new String[]{"2", "3"}, ColumnarCalculate.class, "fidm_columnar", "1"),
    REPORT_SECTION(new MultiLangEnumBridge("报表切片", "ModuleEnum_10", "fi-bcm-business"), "10", "report_section", new String[]{"2", "3"}, null, "", "1"),
    TOC(new MultiLangEnumBridge("目录", "ModuleEnum_11", "fi-bcm-business"), "11", "toc", new String[]{"1"}, VarCalculate.class, "", "1"),

    LINE_STACKED_COLUMNAR (new MultiLangEnumBridge("折线堆积柱形", "ModuleEnum_12", "fi-bcm-business"), "12", "linestackedcloumnar", new String[]{"2", "3"}, LineColumnarCalculate.class, "fidm_linecolumnar", "1"),
    LINE_CLUSTERED_COLUMNAR (new MultiLangEnumBridge("折线簇状柱形", "ModuleEnum_13", "fi-bcm-business"), "13", "lineclusteredcolumnar", new String[]{"2", "3"}, LineColumnarCalculate.class, "fidm_linecolumnar", "1"),

    TABLE(new MultiLangEnumBridge("列表", "ModuleEnum_14", "fi-bcm-business"), "14", "table", new String[]{"2", "3"}, ListCalculate.class, "fidm_table", "1"),
    ;

    private final String type;

    private final String number;

    private final MultiLangEnumBridge bridge;

    private final String[] datasetTypes;

    private final Class<AbstractCalculate> calculateClass;

    private final String formId;

    private final String scope;

    /**
     * The raw Class is stored unchecked as Class<AbstractCalculate>. Callers of getCalculateClass
     * must allow for null, since REPORT_SECTION passes null.
     */
    ModuleEnum(MultiLangEnumBridge bridge, String type, String number, String [] datasetTypes, Class calculateClass, String formId, String scope){
        this.type = type;
        this.bridge = bridge;
        this.number = number;
        this.datasetTypes = datasetTypes;
        this.calculateClass = calculateClass;
        this.formId = formId;
        this.scope = scope;
    }

    /**
     * The name is resolved through the bridge on every call, so it follows the current language.
     */
    public String getName(){
        return bridge.loadKDString();
    }

    public String getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }

    /**
     * This returns the constant's own array, so writing into it changes it for every later caller.
     */
    public String[] getDatasetTypes() {
        return datasetTypes;
    }

    public Class<AbstractCalculate> getCalculateClass() {
        return calculateClass;
    }

    public String getFormId() {
        return formId;
    }

    /**
     * Only the argument is trimmed. An unmatched code returns PIE rather than null, so PIE alone
     * does not prove a match. A null argument throws NullPointerException from trim().
     */
    public static ModuleEnum getModuleByType(String type){
        for(ModuleEnum value: ModuleEnum.values()){
            if(value.getType().equals(type.trim())){
                return value;
            }
        }
        return ModuleEnum.PIE;
    }

    /**
     * Numbers are compared exactly, without trimming. An unknown or null number returns PIE; use
     * containNumber to tell a real match apart.
     */
    public static ModuleEnum getModuleByNumber(String number){
        for(ModuleEnum value: ModuleEnum.values()){
            if(value.getNumber().equals(number)){
                return value;
            }
        }
        return ModuleEnum.PIE;
    }

    /**
     * This always returns true or false, never null.
     */
    public static Boolean containNumber(String number){
        Boolean flag = false;
        for(ModuleEnum value: ModuleEnum.values()){
            if(value.getNumber().equals(number)){
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * LINE occurs twice, so the list has 7 entries but 6 distinct types. Arrays.asList gives a
     * fixed-size list, so add or remove throws.
     */
    public static List<ModuleEnum> getMultiSeriesType(){
        //折线图  堆积柱状图  堆积条形图  簇状条形图  簇状柱状图  折线图  面积图
        return Arrays.asList(LINE,STACKED_COLUMNAR,STACKED_BAR,CLUSTERED_BAR,CLUSTERED_COLUMNAR,LINE,AREA);
    }

    public static List<ModuleEnum> getComboSeriesType(){
        return Arrays.asList(LINE_STACKED_COLUMNAR,LINE_CLUSTERED_COLUMNAR);
    }

    public static List<ModuleEnum> getSpecialType(){
        return Arrays.asList(TOC,REPORT_SECTION);
    }
}
