/*
 * JSON keys for the dispatch payload and its common parameters, shared by DispatchParams and the
 * external formula calculator.
 */
package kd.fi.bcm.business.formula.dispatch;

public final class FormulaConstants {

    public static final String F_NAME = "formulaName";

    public static final String F_ID = "id";

    public static final String F_PARAM = "param";

    /**
     * The calculator reads each returned formula value under this same key, written there as the
     * literal "v".
     */
    public static final String F_VAL = "v";

    public static final String F_COMMON_PARAM = "commParam";

    /**
     * Key for the reference-parameter map, which maps names to sets of strings.
     */
    public static final String F_REF_PARAM = "ref_param";

    // 组织业务维度
    public static final String F_ORG = "org";

    // 币种业务维度
    public static final String F_Currency = "currency";

    // 年度
    public static final String F_FY = "fy";

    // 期间
    public static final String F_PERIOD = "period";

    // 期间类型
    public static final String F_PERIOD_TYPE = "period_type";

    // 原期间
    public static final String F_Original_Period = "original_period";

    // 公用维度
    public static final String F_COMMON_DIMENSION = "commondimension";

    // 起始日期
    public static final String F_Start_Date = "startDate";

    // 结束日期
    public static final String F_End_Date = "endDate";
}
