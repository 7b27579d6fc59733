/*
 * Carries everything one consolidation run needs and travels between services as JSON: toString
 * serializes it with JSONUtils and cast2Self reads it back. The six identity values (model, org,
 * fiscal year, period, scenario, force flag) enter through the Jackson creator constructor, while
 * flags, progress id, report scope, error messages and custom params go through their bean
 * accessors. The dispatchers build a fresh context for each child org from a subset of these
 * values and change isCsl and org in place.
 */
package kd.fi.bcm.business.allinone.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.computing.util.ScriptDebugLogInfoUtil;

/**
 * 执行所需全部信息
 */
public class ExecuteContext implements Serializable {

    private static final long serialVersionUID = 1L;
    private SimpleItem model;
    private SimpleItem org;
    private SimpleItem fy;
    private SimpleItem period;
    private SimpleItem scenario;

    /**
     * Serialized as "forceExec" because its getter is isForceExec, which is why the creator
     * parameter uses that name.
     */
    private boolean isForceExec = false;

    private boolean isCsl = false;//合并是否是通过并发处理

    private boolean isSingleCalc = false;//是否是合并单组合计算方法

    private boolean isCslInOne = false;//控制器中的并发（线程池）执行的标识

    private boolean isBatchExec = false;

    private boolean isEntryCtx = false;//是否是入口类上下文

    private boolean isFromRpt = false; //是否来自于生成报告时触发

    //分析表链接临时表id
    //前端分析表生成报告时才会有
    private List<Long> tempids;

    //当isFromRpt=true时，以下这部分内容不一定都有，
    //跟前端触发分析表链接执行操作有关
    //不过有分析表数据会有值，无分析表数据就都会无值
    private Map<String, Set<String>> tmpscope;//分析报告公式级条件暂存的值域范围

    private List<Pair<Long, String>> nowPaths;//选定范围的机构对应的当前层或当前层以下Path集合（子孙机构）

    /**
     * Created lazily by appendErrorMsg or getErrorMsg; duplicate messages collapse because it is a
     * set.
     */
    private Set<String> errorMsg;

    private boolean needOutputLog = true;

    /**
     * Free-form key/value bag, null until the first put; the dispatchers read the "orgs" entry
     * from it.
     */
    private Map<Object, Object> customParams;

    // 不判断组织流程状态
    private boolean isIgnoreFlowStatus=false;

    private Long userId;

    private String templateNumber;

    private DynamicObject[] reports;

    /**
     * 如果在重写的时候，ExecuteContext构造器传参的时候一定要记新增属性的值，这里是为了多层并发合并时，把外部的上下文的一些信息传到子层，子层可能要用的
     * @param model
     * @param org
     * @param fy
     * @param period
     * @param scenario
     * @param isForceExec
     */
    @JsonCreator
    public ExecuteContext(@JsonProperty("model") SimpleItem model,
                          @JsonProperty("org") SimpleItem org,
                          @JsonProperty("fy") SimpleItem fy,
                          @JsonProperty("period") SimpleItem period,
                          @JsonProperty("scenario") SimpleItem scenario,
                          @JsonProperty("forceExec") boolean isForceExec) {
        // Fields outside this constructor keep their defaults (false flags, zero progress id, null
        // collections) until set.
        this.org = org;
        this.fy = fy;
        this.period = period;
        this.scenario = scenario;
        this.model = model;
        this.isForceExec = isForceExec;
    }

    public boolean isNeedOutputLog() {
        return needOutputLog;
    }

    public void setNeedOutputLog(boolean needOutputLog) {
        this.needOutputLog = needOutputLog;
    }

    public SimpleItem getOrg() {
        return org;
    }

    public void setOrg(SimpleItem org) {
        this.org = org;
    }

    public SimpleItem getFy() {
        return fy;
    }

    public SimpleItem getPeriod() {
        return period;
    }

    public SimpleItem getScenario() {
        return scenario;
    }

    public SimpleItem getModel() {
        return model;
    }

    public boolean isForceExec() {
        return isForceExec;
    }

    public boolean isCsl() {
        return isCsl;
    }

    public void setCsl(boolean isCsl) {
        this.isCsl = isCsl;
    }

    public boolean isSingleCalc() {
        return isSingleCalc;
    }

    public void setSingleCalc(boolean isSingleCalc) {
        this.isSingleCalc = isSingleCalc;
    }

    public boolean isCslInOne() {
        return isCslInOne;
    }

    public void setCslInOne(boolean isCslInOne) {
        this.isCslInOne = isCslInOne;
    }

    public boolean isBatchExec() {
        return isBatchExec;
    }

    public void setBatchExec(boolean isBatchExec) {
        this.isBatchExec = isBatchExec;
    }

    /**
     * Zero means the run has no progress record, and the dispatcher then skips saving failure
     * details.
     */
    private long progressId;

    public long getProgressId() {
        return progressId;
    }

    public void setProgressId(long progressId) {
        this.progressId = progressId;
    }

    //抵销位置不能做ECT规则 PCT规则 校验
    private boolean isSkipEcRule = false;
    private boolean isSkipPcRule = false;
    private boolean isSkipCheck = false;

    //合并重新执行相关参数逻辑
    private boolean isSkipGenInvElim = false;//跳过生成ic、Invest组织
    private boolean isSkipGenCommPaperElim = false;//跳过生成commInvest组合
    private boolean isSkipIntrElim = false;//跳过抵销


    public boolean isSkipEcRule() {
        return isSkipEcRule;
    }

    public void setSkipEcRule(boolean isSkipEcRule) {
        this.isSkipEcRule = isSkipEcRule;
    }

    public boolean isSkipPcRule() {
        return isSkipPcRule;
    }

    public void setSkipPcRule(boolean isSkipPcRule) {
        this.isSkipPcRule = isSkipPcRule;
    }


    public boolean isSkipCheck() {
        return isSkipCheck;
    }

    public void setSkipCheck(boolean isSkipCheck) {
        this.isSkipCheck = isSkipCheck;
    }

    public boolean isSkipGenInvElim() {
        return isSkipGenInvElim;
    }

    public boolean isEntryCtx() {
        return isEntryCtx;
    }

    public void setEntryCtx(boolean isEntryCtx) {
        this.isEntryCtx = isEntryCtx;
    }

    public boolean isFromRpt() {
        return isFromRpt;
    }

    public void setFromRpt(boolean isFromRpt) {
        this.isFromRpt = isFromRpt;
    }

    public List<Long> getTempids() {
        return tempids;
    }

    public void setTempids(List<Long> tempids) {
        this.tempids = tempids;
    }

    public Map<String, Set<String>> getTmpscope() {
        return tmpscope;
    }

    public void setTmpscope(Map<String, Set<String>> tmpscope) {
        this.tmpscope = tmpscope;
    }

    public void setSkipGenInvElim(boolean isSkipGenInvElim) {
        this.isSkipGenInvElim = isSkipGenInvElim;
    }

    public boolean isSkipGenCommPaperElim() {
        return isSkipGenCommPaperElim;
    }

    public void setSkipGenCommPaperElim(boolean skipGenCommPaperElim) {
        isSkipGenCommPaperElim = skipGenCommPaperElim;
    }

    public boolean isSkipIntrElim() {
        return isSkipIntrElim;
    }

    public void setSkipIntrElim(boolean skipIntrElim) {
        isSkipIntrElim = skipIntrElim;
    }

    public List<Pair<Long, String>> getNowPaths() {
        return nowPaths;
    }

    public void setNowPaths(List<Pair<Long, String>> nowPaths) {
        this.nowPaths = nowPaths;
    }

    /**
     * msg must not be null, since addAll is called on it directly.
     */
    public void appendErrorMsg(Set<String> msg){
        if (errorMsg == null){
            errorMsg = new HashSet<>(4);
        }
        errorMsg.addAll(msg);
    }

    /**
     * Never returns null, because a missing set is created here; serializing the context reads
     * this getter and so also creates it.
     */
    public Set<String> getErrorMsg() {
        if (errorMsg == null){
            errorMsg = new HashSet<>(4);
        }
        return errorMsg;
    }
    /**
     * 获取进度详情日志中的实时日志信息
     * @return
     */
    @JsonIgnore
    public String getBizRuleLogInfos() {
        // Marked JsonIgnore so toString does not call it; it needs a non-null org and looks up
        // logs under progressId, a pipe and the org number, for example 42|ORG1.
        return ScriptDebugLogInfoUtil.getCollectLogs(progressId + "|" + this.getOrg().number);
    }

    @Override
    public String toString() {
        // Serializes through the bean getters; an IOException becomes an unchecked KDBizException.
        try {
            return JSONUtils.toString(this);
        } catch (IOException e) {
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }

    /**
     * Reverse of toString; malformed JSON ends as a KDBizException.
     */
    public static ExecuteContext cast2Self(String json) {
        try {
            return JSONUtils.cast(json, ExecuteContext.class);
        } catch (IOException e) {
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }


    /**
     * Round-trips a context with temp ids and report scope through JSON; the item built here is
     * passed as model and the other identity values are null.
     */
    public static void main(String[] args) throws IOException {
        SimpleItem org = SimpleItem.newOne(9999L, "dfs");
        ExecuteContext ctx = new ExecuteContext(org, null, null, null, null, false);

        ctx.setSingleCalc(true);
        ctx.setCslInOne(false);
        ctx.setEntryCtx(true);
        ctx.setTempids(Arrays.asList(999L, 888L));
        ctx.setFromRpt(true);
        Map<String, Set<String>> scope = new HashMap<>(16);
        Set<String> v = scope.computeIfAbsent("ffff", k -> new HashSet<>(16));
        v.add("ffff");
        v.add("ddd");
        ctx.setTmpscope(scope);

        String json = ctx.toString();

        ctx = JSONUtils.cast(json, ExecuteContext.class);
    }

    /**
     * Creates the map with capacity 16 on the first put.
     */
    public <K,V> void put(K k, V v){
        if (customParams == null){
            customParams = new HashMap<>(16);
        }
        customParams.put(k, v);
    }

    /**
     * Returns null when nothing was ever put; the cast to V is unchecked, so a wrong expected type
     * fails later at the caller with ClassCastException.
     */
    public <K,V>V get(K k){
        if (customParams == null){
            return null;
        }
        return (V)customParams.get(k);
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public DynamicObject[] getReports() {
        return reports;
    }

    public void setReports(DynamicObject[] reports) {
        this.reports = reports;
    }
}
