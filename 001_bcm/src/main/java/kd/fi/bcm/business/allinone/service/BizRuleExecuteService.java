/*
 * Runs business-rule scripts for one or more organizations under a fixed model, year, period and
 * scenario context. Each public entry point first checks the model's global rule switch, then
 * loads the rules for a process catalog and passes them to doExecute. doExecute builds one
 * parameter set per organization, and runInThread executes those sets, in parallel on the thread
 * pool when there is more than one. Script errors from all organizations are gathered into one
 * shared buffer and thrown together as a RuntimeException. When the thread cache holds a
 * "cache_node_prefix" value, per-organization log text is also gathered and stored under that
 * prefix.
 */
package kd.fi.bcm.business.allinone.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.BizRuleUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.common.bizrule.BizRuleServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BizRuleCatalogEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.util.ScriptDebugLogInfoUtil;

/**
 * <p>一键合并规则处理类
 *
 */
public class BizRuleExecuteService implements IBizRuleExecuteService {

    /**
     * Supplies the model, fiscal year, period, scenario, organization, template ids and the
     * from-report flag; setTemplateIds and setFromRpt write into it, so they change later rule
     * queries.
     */
    private ExecuteContext ctx;
    private OrgNode orgNode;
    /**
     * Lazily filled list of "Normal" rules, loaded once per instance by getCommonRuleList and then
     * reused.
     */
    private List<Pair<Long, String>> commonRuleList;
    /**
     * Read once in the constructor; when false, every execute method returns false without
     * querying any rules.
     */
    private boolean isGlobalEnableRule = true; //全局启用的标志，默认启用

    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(BizRuleExecuteService.class);

    /**
     * Fixed at construction from the thread cache, so an instance built outside the merge job
     * never collects logs.
     */
    private boolean isAllInOneTask = false;

    public BizRuleExecuteService(ExecuteContext ctx,OrgNode orgNode){
        this.ctx = ctx;
        this.orgNode = orgNode;
        isGlobalEnableRule = BizRuleUtil.checkGlobalEnableByModel(ctx.getModel().id);
        isAllInOneTask = isAllInOneTask();
    }

    @Override
    public boolean executeCommonRule(String process, String currency) {
        // Wraps this node's own id and number as a single-entry organization list.
        return executeMultiOrgCommonRule(process,currency,PairList.newWithParam((Long) orgNode.getId(),orgNode.getNumber()));
    }

    @Override
    public boolean executeMultiOrgCommonRule(String process, String currency,PairList<Long, String> orgNums) {
       if (!isGlobalEnableRule){
            return false;
        }
        // Copies the cached common rules, so doExecute receives a separate list.
        List<Pair<Long, String>> bizRuleList = new ArrayList<>(10);
        bizRuleList.addAll(getCommonRuleList());
        // Returning false here means no rules existed; real failures surface as exceptions from
        // doExecute.
        if (bizRuleList.isEmpty()){
            return false;
        }
        doExecute(bizRuleList,process,currency,orgNums);
        return true;
    }

    @Override
    public boolean executeRule(List<String> processes, String currency) {
        return executeMultiOrgRule(processes, currency, PairList.newWithParam((Long) orgNode.getId(), orgNode.getNumber()));
    }

    @Override
    public boolean executeRule(String process, String currency) {
        return executeRule(Lists.newArrayList(process), currency);
    }

    @Override
    public boolean executeMultiOrgRule(List<String> processes, String currency, PairList<Long, String> orgNums) {
        if (!isGlobalEnableRule){
            return false;
        }
        boolean hasExecuteRule = false;
        // Processes run in list order, each with its own rule query and doExecute call, so an
        // exception in one stops the rest; e.g. ["A","B"] with rules only under B gives one
        // execution and true.
        for (String process : processes) {
            List<Pair<Long, String>> bizRuleList = new ArrayList<>(10);
            // The Normal catalog is rejected; common rules run through executeCommonRule, which
            // caches their list.
            if(BizRuleCatalogEnum.Normal.getNumber().equals(process)) {
                throw new KDBizException(ResManager.loadKDString("执行通用规则请使用executeCommonRule()接口!", "BizRuleExecuteService_0", "fi-bcm-business", new Object[0]));
            }
            bizRuleList.addAll(getBizRuleList(ctx,process));
            if (bizRuleList.isEmpty()){
                continue ;
            }
            doExecute(bizRuleList, process, currency, orgNums);
            hasExecuteRule=true;
        }
        return hasExecuteRule;
    }

    /**
     * Rules are queried by queryCatalog but executed with usedCatalog as the process dimension
     * member.
     */
    public boolean executeSpecialRule(String queryCatalog, String usedCatalog, String currency, PairList<Long, String> orgNums) {
        if (!isGlobalEnableRule){
            return false;
        }
        boolean hasExecuteRule = false;
        List<Pair<Long, String>> bizRuleList = new ArrayList<>(10);
        bizRuleList.addAll(getBizRuleList(ctx, queryCatalog));
        if (!bizRuleList.isEmpty()) {
            hasExecuteRule = true;
            doExecute(bizRuleList, usedCatalog,currency, orgNums);
        }
        return hasExecuteRule;
    }
    
    private void doExecute( List<Pair<Long, String>> bizRuleList, String process, String currency,  PairList<Long, String> orgNums){
        Map<String, Long> num2IdMap = Maps.newHashMapWithExpectedSize(orgNums.size());
        // For a relational process, an org number without "_" is replaced by the number of its
        // virtual entity member, found by id; numbers that already contain "_" are kept as given.
        boolean isRelaProcess = OrgRelaProcessMembPool.isRelaProcess(process);
        for (Pair<Long, String> p : orgNums.toList()) {
            String orgNum = p.p2;
            if(isRelaProcess && !p.p2.contains("_")){
                orgNum = MemberReader.findEntityMemberById(ctx.getModel().number,p.p1).getVirtualEntity();
            }
            // Keyed by number, so two ids that resolve to the same number keep only the last id.
            num2IdMap.put(orgNum, p.p1);
        }
        BizRuleExecParam param = null;
        StringBuffer err = new StringBuffer();

        // Each inner list holds exactly one parameter set, so every organization becomes one unit
        // of work for runInThread.
        List<List<BizRuleExecParam>> excuteParamList = new ArrayList<>(num2IdMap.size());
        for(Map.Entry<String, Long> e : num2IdMap.entrySet()){
            List<BizRuleExecParam> excuteParams = new ArrayList<>(num2IdMap.size());
            param = new BizRuleExecParam(ctx.getModel().number);
            param.setBizRuleList(bizRuleList);
            param.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM, e.getValue(), e.getKey())
                    .addCommonParamPair(PresetConstant.FY_DIM, (Long) ctx.getFy().id,ctx.getFy().number)
                    .addCommonParamPair(PresetConstant.PERIOD_DIM, (Long) ctx.getPeriod().id,ctx.getPeriod().number)
                    .addCommonParamPair(PresetConstant.SCENE_DIM, (Long) ctx.getScenario().id,ctx.getScenario().number)
                    .addCommonParamPair(PresetConstant.CURRENCY_DIM, MemberReader.findCurrencyMemberByNum(ctx.getModel().number, currency).getId(), currency);
            param.getCommonParam().addCommonParamPair(PresetConstant.PROCESS_DIM, MemberReader.findMemberByNumber(ctx.getModel().number, PresetConstant.PROCESS_DIM,process).getId(), process);
            excuteParams.add(param);
            excuteParamList.add(excuteParams);
        }
        //调度公式脚本执行接口
        runInThread(excuteParamList, err,bizRuleList);
        // Raised only after every organization has finished, so one organization's failure does
        // not stop the others.
        if(err.length() > 0) {
            throw new RuntimeException(err.toString());
        }
    }

    private void runInThread(List<List<BizRuleExecParam>> bizRuleParamList,final StringBuffer errMsg,List<Pair<Long, String>> bizRuleList) {
        final StringBuffer logInfos=new StringBuffer();
        // More than one unit runs on pool threads; exactly one runs on the calling thread; an
        // empty list runs nothing. The StringBuffers are synchronized, so concurrent tasks can
        // append to them.
        if(bizRuleParamList.size() > 1){
            CountDownLatch latch = new CountDownLatch(bizRuleParamList.size());
            for(final List<BizRuleExecParam> p : bizRuleParamList){
                ThreadPoolService.runInSyncThread(()->{
                    try{
                        executeScript(p,errMsg,logInfos,bizRuleList);
                    }catch (Exception e) {
                        errMsg.append(ThrowableHelper.toString(e));
                    } finally {
                        // Counting down in finally lets await return even when a task throws.
                        latch.countDown();
                    }
                });
            }
            try {
                latch.await();
            } catch (InterruptedException e) {
                logger.error(e);
                // Appending the interruption makes doExecute throw, even though tasks may still be
                // running.
                errMsg.append(ThrowableHelper.toString(e));
            }
        } else if(bizRuleParamList.size() == 1){
            executeScript(bizRuleParamList.get(0), errMsg, logInfos, bizRuleList);
        }

        String processId = (String) ThreadCache.get("cache_node_prefix");
        // Logs are stored only inside the merge job and only when some were produced, keyed as
        // prefix|context org number.
        if (isAllInOneTask && logInfos.length()>0){
            ScriptDebugLogInfoUtil.collectLog2Cache(processId + "|" + ctx.getOrg().number, logInfos.toString());
        }
    }

    /**
     * <p>执行规则脚本，收集错误信息及日志信息</p>
     */
    private void executeScript(List<BizRuleExecParam> excuteParams,final StringBuffer err,final StringBuffer logInfos,List<Pair<Long, String>> bizRuleList) {
        Map<Long, String> result = OlapServiceHelper.excuteScript4ReportParams(ctx.getModel().number, excuteParams, null);
        // A non-empty result holds error texts; each value is appended with no separator between
        // them.
        if(null != result && !result.isEmpty()){
            result.forEach((key,value) ->
                    err.append(value)
            );
        }

        if (isAllInOneTask) {
            // The log entry combines the first parameter set's common dimensions with the ids of
            // all rules.
            String logInfo = ScriptDebugLogInfoUtil.formatBizLogInfo(excuteParams.get(0).getCommonParam().toString(), Lists.transform(bizRuleList, item -> item.p1));
            logInfos.append(logInfo);
        }

    }

    private boolean isAllInOneTask() {
        String processId = (String) ThreadCache.get("cache_node_prefix");
        //是否为一键合并作业下执行的规则，否则按原有方式执行
        return StringUtils.isNotEmpty(processId);

    }

    private List<Pair<Long, String>> getCommonRuleList() {
        if (commonRuleList == null) {
            commonRuleList = getBizRuleList(ctx, "Normal");
        }
        return commonRuleList;
    }

    /**
     * Selects rules that are not deleted and whose execute type is ALL. From a report, for the
     * EIRpt or IRpt process, they are further limited to the rule ids bound to the context's
     * template ids. Rules with empty content are dropped, and the result holds (id, content)
     * pairs.
     */
    private List<Pair<Long, String>> getBizRuleList(ExecuteContext ctx, String process) {
        boolean isFalse = false;
        List<Pair<Long, String>> list = new ArrayList<>(10);
        QFilter filter = new QFilter("bizrule.deletestatus", "=", isFalse);
        filter.and("bizrule.executetype", "=", BizRuleExecuteTypeEnum.ALL.getCode());
        if (ctx.isFromRpt() && (SysMembConstant.isEquals("EIRpt", process) || SysMembConstant.isEquals("IRpt", process))) {
            filter.and(new QFilter("bizrule.id", "in", BizRuleExecStarter.getRuleByTmp(ctx.getTempids())));
        }
        Collection<DynamicObject> rules = BizRuleServiceHelper.getBizRule(ctx.getModel().number, f -> f.add(filter), new String[]{process});
        rules.forEach(e -> {
            if (StringUtils.isNotEmpty(e.getString("bizrule.content"))) {
                list.add(Pair.onePair(e.getLong("bizrule.id"), e.getString("bizrule.content")));
            }
        });
        return list;
    }

    /**
     * Affects later getBizRuleList calls only; a common rule list that is already cached is not
     * reloaded.
     */
    public void setTemplateIds(List<Long> templateIds) {
        ctx.setTempids(templateIds);
    }

    public void setFromRpt(boolean isFromRpt) {
        ctx.setFromRpt(isFromRpt);
    }
}
