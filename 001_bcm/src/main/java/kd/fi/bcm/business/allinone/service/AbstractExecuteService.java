/*
 * Runs one organisation's step of a one-key merge. executeService stores the context, tags the
 * thread cache and loads the dimension flags through initEnv. Unless the progress is aborted, it
 * then runs the subclass's doExecuteService and turns any exception into text in logCollector.
 * Afterwards it writes the failure text and business-rule logs into the bcm_mergeprogressentity
 * record. For the entry context it also walks the whole org tree to build the combined rule log
 * and set the final status. Per-org rule logs are kept in the app cache under the key
 * "progressId|orgNumber" until the entry context gathers and removes them.
 */
package kd.fi.bcm.business.allinone.service;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.thread.AbortThreadHelper;
import kd.fi.bcm.business.allinone.service.thread.ProcessStatusHeartBeatChecker;
import kd.fi.bcm.business.allinone.util.AllInOneUtils;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.script.AggScriptBuilder;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

public abstract class AbstractExecuteService implements IExecuteService {

	protected WatchLogger logger = BcmLogFactory.getWatchLogInstance(getClass());

	protected static final String KEY_SCOPE = "SCOPE_4_AllInOne"; // 聚合范围主键

	protected ExecuteContext _ctx;
	protected McStatus status;
	/**
	 * Created on first use by getBizRuleExecuteService and then reused, so it keeps the org node
	 * it was built with.
	 */
	private BizRuleExecuteService bizRuleSrv;
	/**
	 * This flag and the next two are false until initEnv finds the matching preset dimension in
	 * the model.
	 */
	protected boolean isExistMultiGAAP = false; // 是否存在多准则维度
	protected boolean isExistDataSort = false; // 是否存在数据来源维度
	protected boolean isExistMyCompany = false; //是否存在我方公司维度

	protected String[] defaultHandleChangeTypes; // 初始化默认的处理异动方式

	/**
	 * Holds exception text from collectLog; a non-empty value marks this org as failed (fstatus 3)
	 * when the record is saved.
	 */
	protected StringBuilder logCollector = new StringBuilder(); // 日志收集器
	protected boolean isExistExtDimension = false; // 是否存在扩展维度

	protected void beforeExecuteService() {
		// 子类扩展
	}

	@Override
	public void executeService(ExecuteContext ctx) {
		this._ctx = ctx;
		logger.startWatch();
		ThreadCache.put("cache_node_prefix", ctx.getProgressId() + "");
		ThreadCache.put("all_in_one_thread",true);//标记一键合并所在线程
		// initEnv sits outside the try, so an exception there skips afterExecuteService and the
		// saving of the process record.
		initEnv();
		try {
			if (!willSkipExecuteService()) {
				beforeExecuteService();
				doExecuteService();
			}
		} catch (Exception e) {
			logger.error(e);
			collectLog(e);
		} finally {
			afterExecuteService();
			// Saves only when output is enabled and there is something to write; the entry context
			// always saves, because it sets the final status.
			if (ctx.isNeedOutputLog() && (ctx.getBizRuleLogInfos().length() > 0 || logCollector.length() > 0 || ctx.isEntryCtx())) {
				try (DLock currentLock = DLock.create("Process-Lock" + ctx.getProgressId())) {
					// Waits up to 3000 ms; if the lock is not obtained the record is not saved,
					// but if creating or locking throws, the record is saved without the lock.
					if(currentLock.tryLock(3000)){
						saveProcessRecord(ctx);
					}
				} catch (Exception e) {
					logger.error("All_in_One get DLock Exception.-" + ctx.getOrg().number, e);
					saveProcessRecord(ctx);
				}
			}
			if (!ctx.isEntryCtx()) {
				ProcessStatusHeartBeatChecker.updateHeartBeat(ctx.getProgressId());
			}
		}
		logger.infoEnd(String.format("组织[%s]整个执行耗时", _ctx.getOrg().number));
	}

	protected void afterExecuteService() {
		// 子类扩展
	}

	protected abstract void doExecuteService();

	private void saveProcessRecord(ExecuteContext ctx) {
		long progressId = ctx.getProgressId();
		// A progress id of 0 means there is no progress record to update.
		if (progressId == 0) {
			return;
		}
		DynamicObject updateObj = BusinessDataServiceHelper.loadSingle(progressId, "bcm_mergeprogressentity");
		String operateLogResult = ResManager.loadKDString("操作成功", "AbstractExecuteService_0", "fi-bcm-business");
		if (logCollector.length() > 0) {
			// Appends to any failure text already stored by other orgs rather than replacing it.
			updateObj.set("failedlog", updateObj.getString("failedlog") + logCollector.toString());
			updateObj.set("fstatus", 3);
			operateLogResult = ResManager.loadKDString("操作失败", "AbstractExecuteService_1", "fi-bcm-business");
		}
		if (ctx.getBizRuleLogInfos().length() > 0) {
			String log = getRuleLogInfo(ctx.getOrg().number);
			// Adds this org's rule log from the context to the org's cached log, so that the entry
			// context can collect it later.
			AppCacheServiceHelper.put(packCacheKey(ctx.getOrg().number), log + ctx.getBizRuleLogInfos());
		}
		if (ctx.isEntryCtx()) {
			StringBuilder ruleLogs = new StringBuilder(500);
			OrgNode rootNode = OrgNode.genOrgNode(ctx.getOrg().id, ctx.getModel().id, ctx.getFy().number,
					ctx.getPeriod().id, ctx.getScenario().id);
			OrgNode.extendAllChildren(rootNode, ctx.getModel().id, ctx.getFy().number, ctx.getPeriod().id,
					ctx.getScenario().id);
			// isRoot is true so that the start and end banners wrap the root even when the root
			// has no children.
			buildRuleLog(rootNode, true, ruleLogs);
			String ruleLogText = ruleLogs.toString();
			updateObj.set("bizrulelog", updateObj.getString("bizrulelog") + ruleLogText);
			if(AbortThreadHelper.isAbortMergerProcess(_ctx.getProgressId())){
				updateObj.set("fstatus", 9);
				operateLogResult = ResManager.loadKDString("操作终止", "AbstractExecuteService_2", "fi-bcm-business");
			}else{
				// Status is 3 if any org has left failure text in the record; otherwise it is 5.
				updateObj.set("fstatus", StringUtils.isNotEmpty(updateObj.getString("failedlog")) ? 3 : 5);
			}
			// Runs after buildRuleLog has read every cache entry in the tree, so no log is dropped
			// before it is gathered.
			removeCacheLog(rootNode);
			updateObj.set("endtime", new Date());
			String opDescription = updateObj.getString("orgid.number") + updateObj.getString("orgid.name") + " "
					+ ctx.getFy().number + " " + ctx.getPeriod().number + MergeTaskTypeEnum.OneKeyMerge.getText()
					+ operateLogResult;
			OperationLogUtil.writeOperationLog(MergeTaskTypeEnum.OneKeyMerge.getText(), opDescription,
					updateObj.getLong("issueid.id"), "bcm_mergecontrollist");
		}
		SaveServiceHelper.save(new DynamicObject[]{updateObj});
	}

	private void removeCacheLog(OrgNode rootNode) {
		// Both branches remove the node's own key; only a non-leaf node recurses into its
		// children.
		if(rootNode.isLeaf()){
			AppCacheServiceHelper.remove(packCacheKey(rootNode.getNumber()));
		}else{
			AppCacheServiceHelper.remove(packCacheKey(rootNode.getNumber()));
			rootNode.getChildren().forEach(this::removeCacheLog);
		}
	}

	/**
	 * Example: a root A with one leaf child B yields A's start banner, B's log, A's own log and
	 * then A's end banner, so each node's own log follows its children's logs.
	 */
	private void buildRuleLog(OrgNode node, boolean isRoot, StringBuilder ruleLogs) {
		if (node.isLeaf() && !isRoot) {
			ruleLogs.append(getRuleLogInfo(node.getNumber()));
		} else {
			addLineFlag(ruleLogs, false);
			ruleLogs.append(String.format("all_in_one[%s,%s,%s,%s]start", node.getNumber(), _ctx.getFy().number,
					_ctx.getPeriod().number, _ctx.getScenario().number));
			addLineFlag(ruleLogs, true);
			node.getChildren().forEach(n -> buildRuleLog(n, false, ruleLogs));
			ruleLogs.append(getRuleLogInfo(node.getNumber()));
			addLineFlag(ruleLogs, false);
			ruleLogs.append(String.format("all_in_one[%s,%s,%s,%s]end", node.getNumber(), _ctx.getFy().number,
					_ctx.getPeriod().number, _ctx.getScenario().number));
			addLineFlag(ruleLogs, true);
		}
	}

	private void addLineFlag(StringBuilder ruleLogs, boolean withNewLine) {
		ruleLogs.append("*********************************************");
		if(withNewLine){
			ruleLogs.append("\n");
		}
	}

	private String getRuleLogInfo(String orgNum) {
		String log = AppCacheServiceHelper.get(packCacheKey(orgNum), String.class);
		// Returns "" for a missing or empty cache entry, so callers can concatenate without null
		// checks.
		return StringUtils.isNotEmpty(log) ? log : "";
	}

	private String packCacheKey(String orgNumber) {
		// Example: progress 42 and org "X" give the key "42|X".
		return _ctx.getProgressId() + "|" + orgNumber;
	}

	protected boolean willSkipExecuteService() { // 将会跳过本次处理吗
		final long progressId = _ctx.getProgressId();
		final String number = _ctx.getOrg().number;
		// The result is cached per thread under the org number followed by the progress id. After
		// the first call, an abort that happens later in the same thread is not seen. On abort, a
		// termination note is appended to the org's cached log.
		return (boolean) ThreadCache.get(number + "" + progressId, () -> {
			boolean isAbort = AbortThreadHelper.isAbortMergerProcess(progressId);
			if (isAbort) {
				String log = getRuleLogInfo(number);
				log = log + String.format(ResManager.loadKDString("\n ###############组织[%s]进程已被终止##############\n", "AbstractExecuteService_3", "fi-bcm-business"), number);
				AppCacheServiceHelper.put(packCacheKey(number), log);
			}
			return isAbort;
		});
	}

	protected void collectLog(Throwable exception) {
		// Stops appending once the text passes 20000 characters; the trace that crosses the limit
		// is still kept whole.
		if (logCollector.length() > 20000) {
			return;
		}
		logCollector.append(ThrowableHelper.toString(exception)).append("\n\r");
	}

	protected void initEnv() {
		status = getStatus();
		// Queries only the multi-GAAP, data-source and my-company preset dimensions of the model
		// to set the three flags.
		QFBuilder qfb = new QFBuilder().add("model", "=", _ctx.getModel().id).add("number", "in",
				Arrays.asList(PresetConstant.RULE_DIM, PresetConstant.DATASORT_DIM,PresetConstant.MYCOMPANY_DIM));
		DynamicObjectCollection coll = QueryServiceHelper.query("bcm_dimension", "number", qfb.toArray());
		for (DynamicObject dy : coll) {
			if (PresetConstant.RULE_DIM.equals(dy.getString("number"))) {
				isExistMultiGAAP = true;
			} else if (PresetConstant.DATASORT_DIM.equals(dy.getString("number"))) {
				isExistDataSort = true;
			} else if(PresetConstant.MYCOMPANY_DIM.equals(dy.getString("number"))){
				isExistMyCompany = true;
			}
		}
		QFilter qf = new QFilter("model", "=", _ctx.getModel().id);
		// True if the model has any row in bcm_dimension_ext.
		isExistExtDimension = QueryServiceHelper.exists("bcm_dimension_ext", new QFilter[] { qf });
		defaultHandleChangeTypes = AllInOneUtils.getDefaultHandleChangeType(_ctx.getModel().id);

	}

	protected McStatus getStatus() {
		return getMergeData().getMergeStatus();
	}

	protected MergeData getMergeData() {
		final Long modelId = _ctx.getModel().getId();
		final Long scenarioId = _ctx.getScenario().getId();
		final Long fyId = _ctx.getFy().getId();
		final Long periodId = _ctx.getPeriod().getId();
		final Long orgId = _ctx.getOrg().getId();
		// Identified by model, scenario, fiscal year, period and org; the data is initialised if
		// it does not exist yet.
		return MergeStatusService.getInstance().getOrInitMcData(modelId, scenarioId, fyId, periodId, orgId);
	}

	protected long getEntityBaseId() {
		// The org id is turned into text and then parsed into a long, so it must hold a numeric
		// value.
		return TreeStructureServiceHelper.getEntityBaseMemberId(Long.parseLong(_ctx.getOrg().id.toString()));
	}

	protected boolean executeBizRule(List<String> processes, String currency) {
		return getBizRuleExecuteService().executeRule(processes, currency);
	}

	protected boolean executeBizRule(String process, String currency) {
		return getBizRuleExecuteService().executeRule(process, currency);
	}

	protected boolean executeMultiOrgBizRule(List<String> processes, String currency, PairList<Long, String> orgNums) {
		return getBizRuleExecuteService().executeMultiOrgRule(processes, currency, orgNums);
	}

	protected BizRuleExecuteService getBizRuleExecuteService() {
		if(bizRuleSrv == null){
			// getOrgNode must be overridden before the first business-rule call; the base version
			// throws.
			bizRuleSrv = new BizRuleExecuteService(_ctx, getOrgNode());
		}
		return bizRuleSrv;
	}

	protected OrgNode getOrgNode() {
		throw new KDBizException("the method getOrgNode need to override !");
	}

	protected void executeAggRule(PairList<String, String> aggDims, IAggSpecialScopeAdd specialScope) {
		AggScriptBuilder builder = buildAggScript(aggDims, specialScope);
		// Data status is not updated by this aggregation.
		builder.setNeedUpdateDataStatus(false);
		OlapServiceHelper.excuteAggScript(_ctx.getModel().number, builder);
	}

	private AggScriptBuilder buildAggScript(PairList<String, String> aggDims, IAggSpecialScopeAdd specialScope) {
		// Fixes the fiscal year, period and scenario to the context's values; specialScope then
		// adds further scopes.
		AggScriptBuilder builder = new AggScriptBuilder(KEY_SCOPE, aggDims);
		builder.addDimensionScope(PresetConstant.FY_DIM, _ctx.getFy().number);
		builder.addDimensionScope(PresetConstant.PERIOD_DIM, _ctx.getPeriod().number);
		builder.addDimensionScope(PresetConstant.SCENE_DIM, _ctx.getScenario().number);
		specialScope.accept(builder);
		return builder;
	}

	/**
	 * 获取公共聚合维度
	 * 
	 * @param isOnlyAggAt 是否只聚合审计跟踪维度
	 * @param modelNum 模型编码
	 */
	protected PairList<String, String> getNormalAggDims(boolean isOnlyAggAt, String modelNum) {
		// Each dimension is paired with itself. Order: audit trail, change type, internal company,
		// user-defined, multi-GAAP, data source, my company, account. When isOnlyAggAt is true,
		// the result holds at most the audit trail dimension and may be empty.
		PairList<String, String> aggDims = new PairList<>();
		// 存在审计维，需要聚合审计维
		if (MemberReader.isExistAuditTrailDimension(modelNum)) {
			aggDims.addPair(PresetConstant.AUDITTRIAL_DIM, PresetConstant.AUDITTRIAL_DIM);
		}
		if (!isOnlyAggAt) {
			if (MemberReader.isExistChangeTypeDimension(modelNum)) {
				aggDims.addPair(PresetConstant.CHANGETYPE_DIM, PresetConstant.CHANGETYPE_DIM);
			}
			aggDims.addPair(PresetConstant.INTERNALCOMPANY_DIM, PresetConstant.INTERNALCOMPANY_DIM);
			DimensionServiceHelper.getUserDefineDimensionNumListByModel(_ctx.getModel().id)
					.forEach(e -> aggDims.addPair(e, e));
			// 存在多准则维，需要聚合多准则维
			if (isExistMultiGAAP) {
				aggDims.addPair(PresetConstant.RULE_DIM, PresetConstant.RULE_DIM);
			}
			if (isExistDataSort) {
				aggDims.addPair(PresetConstant.DATASORT_DIM, PresetConstant.DATASORT_DIM);
			}
			//存在我方公司维，需要聚合我方公司维
			if (isExistMyCompany) {
				aggDims.addPair(PresetConstant.MYCOMPANY_DIM, PresetConstant.MYCOMPANY_DIM);
			}
			aggDims.addPair(PresetConstant.ACCOUNT_DIM, PresetConstant.ACCOUNT_DIM);
		}
		return aggDims;
	}

}
