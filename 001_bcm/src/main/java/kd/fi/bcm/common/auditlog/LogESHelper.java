/*
 * Builds the audit log's fixed list of transaction types and returns it as JSON through
 * JacksonUtils. Each type has a display name, loaded by resource key from fi-bcm-common, and the
 * form ids it covers.
 */
package kd.fi.bcm.common.auditlog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.json.JacksonUtils;

public class LogESHelper {

    /** The transaction types of the audit log (key, showName, metaEntities) as JSON. */
    public static String getTransactionLogTypeConfigurationJson() {
        // A new list is built on every call, so the names are looked up again each time, and the
        // JSON array keeps the order of these adds.
        List<LogTransactionType> types = new ArrayList<>();
        types.add(new LogTransactionType("dimensioncreate", ResManager.loadKDString("维度创建/导入", "LogESHelper_0", "fi-bcm-common"),
                Arrays.asList("bcm_dimensionlist", "bcm_dimension_import")));
        types.add(new LogTransactionType("merge", ResManager.loadKDString("智能合并", "LogESHelper_1", "fi-bcm-common"),
                Arrays.asList("bcm_mergecontrollist", "bcm_mergeprogress")));
        types.add(new LogTransactionType("reportedit", ResManager.loadKDString("报表编制", "LogESHelper_2", "fi-bcm-common"),
                Arrays.asList("bcm_report", "bcm_reportlist")));
        types.add(new LogTransactionType("adjustentry", ResManager.loadKDString("调整抵消分录", "LogESHelper_3", "fi-bcm-common"),
                Arrays.asList("bcm_rptadjust", "bcm_rptadjustlist")));
        types.add(new LogTransactionType("collect", ResManager.loadKDString("业务集成", "LogESHelper_4", "fi-bcm-common"),
                Arrays.asList("bcm_datacollect", "bcm_isscheme")));
        // biz_rule names no forms, so it appears in the JSON with an empty metaEntities list
        // rather than being left out.
        types.add(new LogTransactionType("biz_rule", ResManager.loadKDString("执行规则", "LogESHelper_5", "fi-bcm-common"),
                new ArrayList<>()));
        return JacksonUtils.toJson(types);
    }
}
