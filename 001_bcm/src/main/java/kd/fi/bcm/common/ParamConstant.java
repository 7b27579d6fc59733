package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import kd.fi.bcm.common.enums.DimTypesEnum;

public class ParamConstant {
    /** Processes of a check of the org's own report. */
    public static final List<String> RptProcess = Collections.unmodifiableList(Arrays.asList("IRpt", "ADJ", "Rpt"));
    /** Processes of a check of the org's report in the entity currency. */
    public static final List<String> ERptProcess = Collections.unmodifiableList(Arrays.asList("EIRpt", "EADJ", "ERpt"));
    /** The process a check of merged data runs on. */
    public static final String MergeProcess = "CS";
    public static final String CHECK_ORG_RPT = "rpt";
    public static final String CHECK_ORG_ERPT = "erpt";
    /** The dimensions a formula takes from its context. */
    public static final List<DimTypesEnum> CONTEXT_DIMENSIONS_ENUM = Collections.unmodifiableList(Arrays.asList(
            DimTypesEnum.ENTITY, DimTypesEnum.SCENARIO, DimTypesEnum.YEAR, DimTypesEnum.PERIOD, DimTypesEnum.CURRENCY, DimTypesEnum.PROCESS));
    /** The process ("BP.x") and currency ("C.x") arguments of a formula. */
    public static final Pattern PATTERN_BP = Pattern.compile("\"BP\\.([^\"]*)\"");
    public static final Pattern PATTERN_C = Pattern.compile("\"C\\.([^\"]*)\"");
    /** A formula that names no member is invalid. */
    public static final Pattern INVALID_FORMULA_PATTERN = Pattern.compile("\\w+\\(\\s*\\)");
}
