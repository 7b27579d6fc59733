package kd.fi.bcm.common.bizrule;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class BizRuleConstant {
    /** Dimensions a rule takes from the context it runs in. */
    public static final List<String> CONTEXT_DIMS = Collections.unmodifiableList(
            Arrays.asList("Entity", "Scenario", "Year", "Period", "Currency", "Process"));
    /** Processes that run only for a merge org. */
    public static final List<String> ONLY_EXECUTE_PROCESS_IN_MERGE_ORG = Collections.unmodifiableList(
            Arrays.asList("CS", "EJE", "EOE", "EIT", "EICA", "ECF", "EOther", "CSTE"));
    /** Processes that run only in the entity currency. */
    public static final List<String> ONLY_EXECUTE_PROCESS_IN_EC = Collections.unmodifiableList(Arrays.asList("EIRpt", "ERpt", "ERAdj"));
    /** Processes that never run in the entity currency. */
    public static final List<String> NO_EXECUTE_PROCESS_IN_EC = Collections.unmodifiableList(Arrays.asList("IRpt", "Rpt", "RAdj"));
    /** Storage type value -> its name. */
    public static final Map<String, String> STORAGE_NUMBER_NAME;
    /** Aggregation value -> its name. */
    public static final Map<String, String> AGG_NUMBER_NAME;

    static {
        Map<String, String> storage = new LinkedHashMap<>();
        storage.put("1", ResManager.loadKDString("标签", "BizRuleConstant_0", "fi-bcm-common"));
        storage.put("2", ResManager.loadKDString("存储", "BizRuleConstant_1", "fi-bcm-common"));
        storage.put("3", ResManager.loadKDString("共享", "BizRuleConstant_2", "fi-bcm-common"));
        storage.put("4", ResManager.loadKDString("不共享", "BizRuleConstant_3", "fi-bcm-common"));
        storage.put("5", ResManager.loadKDString("动态", "BizRuleConstant_4", "fi-bcm-common"));
        STORAGE_NUMBER_NAME = Collections.unmodifiableMap(storage);
        Map<String, String> agg = new LinkedHashMap<>();
        agg.put("1", ResManager.loadKDString("加", "BizRuleConstant_5", "fi-bcm-common"));
        agg.put("2", ResManager.loadKDString("减", "BizRuleConstant_6", "fi-bcm-common"));
        agg.put("0", ResManager.loadKDString("忽略", "BizRuleConstant_7", "fi-bcm-common"));
        AGG_NUMBER_NAME = Collections.unmodifiableMap(agg);
    }
}
