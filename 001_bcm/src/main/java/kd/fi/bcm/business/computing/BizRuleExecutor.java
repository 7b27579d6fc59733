/*
 * Runs the scripts of a batch of business rules in one OLAP call, then writes each execution
 * record's outcome and saves all records together. Each rule supplies its debug script when
 * debugging and its content otherwise; rules with an empty script are left out of the call. The
 * call returns an error message per rule id. A record is failed when its rule has a non-empty
 * message and successful otherwise. Log-level debug entries cached for the rule on the current
 * thread are appended to its reason.
 */
package kd.fi.bcm.business.computing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.common.enums.BizRuleDebugLogInfoEnum;
import kd.fi.bcm.common.log.BizRuleDebugLogInfo;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

/**
 * Runs business rules (their content, or their debug script when debugging) with the execution
 * parameters, and records each rule's outcome in its execution record (execstatus, endtime, reason).
 */
public class BizRuleExecutor implements Runnable {

    private final DynamicObject[] rules;
    private final DynamicObject[] records;
    private final BizRuleExecParam param;
    private final boolean isDebug;

    public BizRuleExecutor(DynamicObject[] rules, DynamicObject[] records, BizRuleExecParam param, boolean isDebug) {
        this.rules = rules;
        this.records = records;
        this.param = param;
        this.isDebug = isDebug;
    }

    @Override
    public void run() {
        List<Pair<Long, String>> bizRuleList = new ArrayList<>(rules.length);
        for (DynamicObject rule : rules) {
            String script = rule.getString(isDebug ? "debug" : "content");
            if (StringUtils.isNotEmpty(script)) {
                bizRuleList.add(Pair.onePair(rule.getLong("id"), script));
            }
        }
        // Stays empty when no rule has a script, so the service is not called and every record is
        // then marked successful.
        Map<Long, String> result = new HashMap<>();
        if (!bizRuleList.isEmpty()) {
            param.setBizRuleList(bizRuleList);
            result = OlapServiceHelper.excuteScript4ReportParams(param.getModelNum(), Collections.singletonList(param), null);
        }
        for (DynamicObject record : records) {
            long bizRuleId = record.getLong("bizrule");
            // Debug logs are looked up in the thread cache by the rule id as a string; when none
            // are cached, info is empty.
            List<BizRuleDebugLogInfo> infos = ThreadCache.get(String.valueOf(bizRuleId));
            String info = infos == null ? "" : infos.stream().filter(log -> log.getLevel() == BizRuleDebugLogInfoEnum.LOG)
                    .map(BizRuleDebugLogInfo::getInfo).collect(Collectors.joining(","));
            // For example, message "x" with log entries "a" and "b" gives reason "x", a line
            // separator, then "a,b".
            String reason = result.get(bizRuleId);
            record.set("endtime", System.currentTimeMillis());
            if (StringUtils.isNotEmpty(reason)) {
                record.set("execstatus", BRExecStatusEnum.FAILED.getIndex());
                record.set("reason", reason + System.lineSeparator() + info);
            } else {
                record.set("execstatus", BRExecStatusEnum.SUCCESS.getIndex());
                record.set("reason", info);
            }
        }
        // Records are saved once, after every record has been updated.
        SaveServiceHelper.save(records);
    }
}
