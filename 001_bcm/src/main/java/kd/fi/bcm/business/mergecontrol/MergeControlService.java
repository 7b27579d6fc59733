/*
 * Backs a consolidation control console: it builds per-organization status rows for the list view,
 * runs pre-checks before merge operations, and starts merge calculation, conversion, contribution
 * and one-key merge through dispatcher classes. It also runs feedback-check (chk) formulas for
 * each organization and currency, and answers archive and approval-permission questions. Most
 * operations take a FixedItem holding model, scenario, year, period and organization ids, which
 * fillExecuteContext turns into the ExecuteContext handed to a dispatcher. Long-running work first
 * saves a row in bcm_mergeprogressentity, so its id can be returned to the caller and, for
 * feedback checks, tested for abort while worker threads run.
 */
package kd.fi.bcm.business.mergecontrol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntryType;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.dispatch.CslServiceDispatcher;
import kd.fi.bcm.business.allinone.dispatch.McCalculateDispatcher;
import kd.fi.bcm.business.allinone.dispatch.McContributionDispatcher;
import kd.fi.bcm.business.allinone.dispatch.McConvertDispatcher;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.service.MergeProgressHelper;
import kd.fi.bcm.business.allinone.service.ProgressCacheHelper;
import kd.fi.bcm.business.allinone.service.thread.AbortThreadHelper;
import kd.fi.bcm.business.allinone.service.thread.JVMShutdownHook;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.mergecontrol.flow.FlowOpService;
import kd.fi.bcm.business.mergecontrol.flow.IFlowExecution;
import kd.fi.bcm.business.mergecontrol.flow.MergeArchiveExecution;
import kd.fi.bcm.business.mergecontrol.flow.MergeCancelArchiveExecution;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.FlowStepServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.MergeControlHelper;
import kd.fi.bcm.business.serviceHelper.MergeStatusHelper;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.serviceHelper.OrgServiceHelper;
import kd.fi.bcm.business.serviceHelper.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.UserDistributeServiceHelper;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKReportType;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkSourceEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 合并控制台服务
 */
public class MergeControlService {

	/**
	 * Shared static logger. Errors from the parent status update in one-key merge, and from each
	 * feedback-check worker thread, are written here instead of being thrown.
	 */
	private static final WatchLogger logger = BcmLogFactory.getWatchLogInstance(MergeControlService.class);

	/**
	 * Construction goes through getInstance only.
	 */
	private MergeControlService() {
	}

	/**
	 * Returns a new object on every call and caches nothing; the class has no instance fields, so
	 * every instance behaves the same.
	 */
	public static MergeControlService getInstance() {
		return new MergeControlService();
	}

	/**
	 * 查询指定组织的下级组织。
	 *
	 * @param entityType 单据实体。
	 * @param pageItem   标签页标识
	 * @param isContainSelf 是否包含自己
	 * @param processType prpt\rpt\erpt\eje\arpt\cctotal
	 */
	public DynamicObjectCollection queryMergeControlEntity(FixedItem fixedItem, Long pid, EntryType entityType, String pageItem, boolean isContainSelf, String processType) {
		// Builds one console row per organization from getOrgTree, copying the org columns and
		// filling in merge, conversion, flow, archive and check statuses. All per-organization
		// lookups are batched before the loop, so the loop itself only reads maps and the
		// in-memory member cache.
		long modelId = fixedItem.getModelId();
		long scenarioId = fixedItem.getScenarioId();
		long yearId = fixedItem.getFyId();
		long periodId = fixedItem.getPeriodId();

		// The tree is already limited to members the user may see and to the version valid for the
		// year and period, and has been adjusted for non-merge organizations.
		DynamicObjectCollection orgTree = getOrgTree(fixedItem, pid, pageItem, isContainSelf);

		DynamicObjectCollection result = new DynamicObjectCollection();

		// 子节点批量查询状态
		Set<Long> memberIds = new HashSet<>();
		// The ids drive the status, data source and check-result lookups. The numbers drive the
		// non-merge pair lookup, which is keyed by member number.
		List<String> memberNumbers = new ArrayList<>();
		orgTree.forEach(o -> {
			memberIds.add(o.getLong("id"));
			memberNumbers.add(o.getString("number"));
		});
		// The loop calls getMergeStatus on mcDataMap.get(orgId) for every tree row, so this batch
		// call is expected to return an entry for each id passed in.
		Map<Long, MergeData> mcDataMap = MergeStatusService.getInstance().batchGetMcData(modelId, scenarioId, yearId, periodId, memberIds);

		// 合并数据源
		Map<String, String> mdsMap = getMergeSource(modelId, scenarioId, yearId, periodId, MemberReader.change2BaseMember("bcm_entitymembertree", memberIds));

		// 不参与合并的父子关系
		Set<String> nonMergeSet = getNonMerge(modelId, scenarioId, yearId, periodId, memberNumbers);

		// 校验反馈状态
		Map<Long, Pair<String, String>> chkResult = getChkCheckResult(modelId, scenarioId, yearId, periodId, memberIds, processType);

		// Each row combines the cached member node, the copied org columns and the pre-fetched
		// maps; rows come out in tree order.
		for (DynamicObject orgRow : orgTree) {
			long orgId = orgRow.getLong("id");
			IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
			// A nonzero copyfrom marks the row as a copy of another member, and check reports are
			// stored against that source, so baseOrgId is the key used for chkResult. Example: id
			// 101 with copyfrom 0 gives 101, and copyfrom 55 gives 55.
			long baseOrgId = orgRow.getLong("copyfrom");
			baseOrgId = baseOrgId == 0 ? orgId : baseOrgId;
			String orgNumber = orgRow.getString("number");
			String longNumber = orgRow.getString("longnumber");
			boolean isLeaf = orgRow.getBoolean("isleaf");

			// The row is created in the caller's entity type, so every column set below must exist
			// on that type. Only the nine org columns are copied from the tree row.
			DynamicObject rowObj = new DynamicObject(entityType);
			for (String col : getProperties("org")) {
				rowObj.set(col, orgRow.get(col));
			}

			// 合并状态
			MergeData mergeData = mcDataMap.get(orgId);
			McStatus mcStatus = mergeData.getMergeStatus();

			// The default-currency (EC) flow text uses the EC data row, which may carry a flow
			// task. The converted-currency (PC) text passes isEc false, so no task is ever read
			// for it.
			String flowStatus = getFlowName(orgNode, mcStatus.getFlow().getStatus(), mergeData.getEcData(), true);
			String pcFlowStatus = getFlowName(orgNode, mcStatus.getPcFlow().getStatus(), mergeData.getPcData(), false);

			// Timing comes from the calculate status, so begintime and endtime describe the last
			// merge calculation, not the flow.
			rowObj.set("calculatestatus", mcStatus.getCalculate().getStatus());
			rowObj.set("pccalculatestatus", mcStatus.getConvert().getStatus());
			rowObj.set("flowstatus", flowStatus);
			rowObj.set("pcflowstatus", pcFlowStatus);
			rowObj.set("archivestatus", mcStatus.getArchive().getStatus());
			rowObj.set("begintime", mcStatus.getCalculate().getBeginTime());
			rowObj.set("endtime", mcStatus.getCalculate().getEndTime());

			// A data source configured for the org number takes priority. Without one, leaves get
			// 0 and non-leaf orgs get the SIRpt index.
			String source = mdsMap.get(orgNumber);
			if (StringUtils.isNotBlank(source)) {
				rowObj.set("mergedatasource", source);
			} else {
				rowObj.set("mergedatasource", isLeaf ? 0 : MergeDataSourceEnum.SIRpt.getIndex());
			}

			// The set holds "parent!child" number pairs, matched against the org's direct parent
			// and its own number. Only rows that do not merge are changed; others keep whatever
			// ismerge the entity defaults to.
			IDNumberTreeNode parentNode = orgNode.getParent();
			if (parentNode != null && nonMergeSet.contains(parentNode.getNumber() + "!" + orgNumber)) {
				rowObj.set("ismerge", Boolean.FALSE);
			}

			// Looked up by base org id because getChkCheckResult keys its map by the source
			// member.
			Pair<String, String> chkPair = chkResult.get(baseOrgId);
			String checkResult;
            // With no chk entry, the status follows the calculation: "C" after a successful
            // calculation, "B" otherwise. With an entry, the ERPT process type reads p1 (default
            // currency) and every other type reads p2 (converted currency).
            if (chkPair == null) {
                // 没有反馈状态
                checkResult = (mcStatus != null && mcStatus.getCalculate().isSuccess()) ?  "C" : "B";
            } else {
                // ERPT\RPT
                checkResult = processType.equals(AdjustTypeEnum.ERPT.getValue()) ? chkPair.p1 : chkPair.p2;
            }
			rowObj.set("chkstatus", checkResult);

			result.add(rowObj);
		}

		return result;
	}

	/**
	 * Maps a flow status code to display text. "C" gives the submitted text for both currencies.
	 * For EC, "B" with a data row shows the flow task's step status, or the undone text when no
	 * task id is stored, and every other EC status shows undone. For PC, statuses other than "C"
	 * show undone, except when the org has no parent or sits directly under the root "Entity";
	 * then an empty string is returned.
	 */
	private String getFlowName(IDNumberTreeNode orgNode, String status, DynamicObject mcData, boolean isEc) {
		String flowStatus = "";
		if ("C".equals(status)) {
			flowStatus = MergeMessage.FLOW_SUBMIT.getText();
		} else if ("B".equals(status) && isEc && mcData != null) {
			long taskId = mcData.getLong("flowtask.id");
			if (taskId != 0) {
				flowStatus = FlowStepServiceHelper.getFlowTaskStatus(taskId);
			} else {
				flowStatus = MergeMessage.FLOW_UNDONE.getText();
			}
		} else if (isEc) {
			flowStatus = MergeMessage.FLOW_UNDONE.getText();
		} else if (orgNode.getParent() != null && !"Entity".equals(orgNode.getParent().getNumber())) {
			flowStatus = MergeMessage.FLOW_UNDONE.getText();
		}
		return flowStatus;
	}

	/**
	 * Assembles the candidate org list: the parent itself first when isContainSelf is set, then
	 * its direct children, or all descendants on the "show_table" page. Filtering runs afterwards,
	 * so the parent can also be dropped if the user lacks permission on it.
	 */
	private DynamicObjectCollection getOrgTree(FixedItem fixedItem, Long pid, String pageItem, boolean isContainSelf) {
		DynamicObjectCollection orgTree = new DynamicObjectCollection();
		long modelId = fixedItem.getModelId();
		long scenarioId = fixedItem.getScenarioId();
		long yearId = fixedItem.getFyId();
		long periodId = fixedItem.getPeriodId();
		String yearNum = fixedItem.getFyNum();
		if (isContainSelf) {
			orgTree.add(OrgServiceHelper.getOrg(modelId, pid));
		}

		if (!"show_table".equals(pageItem)) {
			//直接下级
			orgTree.addAll(OrgServiceHelper.getOrgChildren(modelId, pid));
		} else {
			//所有下级
			orgTree.addAll(OrgServiceHelper.getAllOrgChildren(modelId, pid));
		}

		//过滤带无权限的成员
		Set<Long> noPermMembers = MemberPermHelper.getNoPermMembersIds("bcm_entitymembertree", modelId);
		// Removes members in the no-permission set. The stream result is a List, so a fresh
		// collection is rebuilt from it for the helpers below.
		List<DynamicObject> dynList = orgTree.stream().filter(o -> !noPermMembers.contains(o.getLong("id"))).collect(Collectors.toList());
		orgTree = new DynamicObjectCollection();
		orgTree.addAll(dynList);
		// Neither helper's return value is used, so their version and non-merge handling must act
		// on orgTree itself.
		EntityVersioningUtil.filterVersionOrgTree(orgTree, modelId, yearNum, periodId);
		OrgServiceHelper.dealNoMergeOrgList(orgTree, modelId, scenarioId, yearId, periodId);
		return orgTree;
	}

	/**
	 * A null or zero org id resolves the model's scheme numbered "DefaultScheme"; any other id
	 * resolves the org's own scheme. The id is returned as a string, "0" when no row is found.
	 */
	public String getSchemeById(Long modelId, Long orgId) {
		if (orgId == null || orgId == 0) {
			QFilter qf = new QFilter("model", "=", modelId);
			qf.and("number", "=", "DefaultScheme");
			DynamicObject dyn = QueryServiceHelper.queryOne("bcm_cslscheme", "id as cslschemeid,number", qf.toArray());
			return dyn == null ? "0" : dyn.getString("cslschemeid");
		} else {
			QFilter qf = new QFilter("id", "=", orgId);
			DynamicObject dyn = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,cslscheme.id as cslschemeid", qf.toArray());
			return dyn == null ? "0" : dyn.getString("cslschemeid");
		}
	}

	/**
	 * Returns an empty string when the org id matches no member.
	 */
	public String getSchemeNameById(Long orgId) {
		QFilter qf = new QFilter("id", "=", orgId);
		DynamicObject dyn = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,cslscheme.name as cslschemename", qf.toArray());
		return dyn == null ? "" : dyn.getString("cslschemename");
	}

	/**
	 * 合并数据源
	 *
	 * @return key-组织成员编码 value-合并数据源
	 */
	private Map<String, String> getMergeSource(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds) {
		// Reads the merge data source set for the given orgs in this model, scenario, year and
		// period; the caller passes base-member ids. Results are keyed by org number, and a later
		// row with the same number replaces an earlier one.
		QFBuilder qFilter = new QFBuilder("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId).and("period", "=", periodId).and("org", "in", orgIds);
		DynamicObjectCollection dynColl = QueryServiceHelper.query("bcm_mergesetentity", "org.number,mergedatasource", qFilter.toArray());
		Map<String, String> mdsMap = new HashMap<>(dynColl.size());
		dynColl.forEach(dyn -> mdsMap.put(dyn.getString("org.number"), dyn.getString("mergedatasource")));
		return mdsMap;
	}

	/**
	 * 构建不参与合并的父子关系
	 *
	 * @return key-父成员编码!子成员编码
	 */
	private Set<String> getNonMerge(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<String> memberNumbers) {
		// Only rows stored with ismerge false are returned, each as "parentNumber!childNumber",
		// e.g. "P01!C05". A child that does not merge under two parents yields two entries, and
		// the set removes exact duplicates.
		QFBuilder qFilter = new QFBuilder("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId).and("period", "=", periodId).and("orgnumber", "in", memberNumbers).add("ismerge", "=", Boolean.FALSE);
		DynamicObjectCollection dynColl = QueryServiceHelper.query("bcm_mergestructinfo", "orgnumber,orgpnumber,ismerge", qFilter.toArray());
		return dynColl.stream().map(dyn -> dyn.getString("orgpnumber") + "!" + dyn.getString("orgnumber")).collect(Collectors.toSet());
	}

	/**
	 * 获取不可合并的组织
	 * 1.不参与合并
	 * 2.父成员为标签存储类型的成员
	 */
	public Set<String> getNonMergeOrgs(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<String> orgNumbers) {
		// A null list means all members: every non-root, non-shared member whose isexchangerate is
		// "0". Only in that mode is the version filter applied. The result joins pairs whose
		// parent has label storage with the non-merge pairs from getNonMerge, all in
		// "parent!child" form.
		boolean isAllOrg = false;
		if (orgNumbers == null) {
			isAllOrg = true;
			QFilter[] qfilter = new QFBuilder("model", "=", modelId).add("number", "!=", "Entity").add("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()).add("isexchangerate", "=", "0").toArray();
			orgNumbers = QueryServiceHelper.query("bcm_entitymembertree", "number", qfilter).stream().map(org -> org.getString("number")).collect(Collectors.toList());
		}
		// Members with status "A" are excluded before the label check.
		DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id, number, parent.number, parent.storagetype",
				new QFBuilder("model", "=", modelId).add("number", "in", orgNumbers).and("status", "!=", "A").toArray());
		if (isAllOrg) {
			EntityVersioningUtil.filterVersionOrgTree(orgs, modelId, yearId, periodId);
		}
		Set<String> lableOrgs = new HashSet<>();
		orgs.forEach(o -> {
			// The root is skipped, so no pair is built for it.
			if (o.getString("number").equals("Entity")) {
				return;
			}
			// Every child of a label-storage parent is treated as not merging under that parent.
			if (StorageTypeEnum.LABEL.getOIndex().equals(o.getString("parent.storagetype"))) {
				lableOrgs.add(o.getString("parent.number") + "!" + o.getString("number"));
			}
		});
		// In the all-member case this uses the full number list built above, so the non-merge
		// lookup covers the same members.
		Set<String> nonMergeOrgs = getNonMerge(modelId, scenarioId, yearId, periodId, orgNumbers);
		nonMergeOrgs.addAll(lableOrgs);
		return nonMergeOrgs;
	}

	/**
	 * Turns a process key into the ids of its real process members in this model. An unknown key
	 * gives an empty number set, so the "in" filter matches no ids.
	 */
	public Set<Long> getRealProcessIds(String processNum, long modelId) {
		QFilter qFilter = new QFilter("model", "=", modelId);
		Set<String> realProcessNumbers = getRealProcessSet(processNum);
		qFilter.and("number", "in", realProcessNumbers);

		DynamicObjectCollection processCol = QueryServiceHelper.query("bcm_processmembertree", "id,number", new QFilter[]{qFilter});
		Set<Long> processIds = new HashSet<>(processCol.size());
		for (DynamicObject process : processCol) {
			processIds.add(process.getLong("id"));
		}
		return processIds;
	}

	/**
	 * Maps a process key to the process member numbers it covers. Null is treated as "erpt", and
	 * an unknown key returns an empty set. Example: "rpt" gives IRpt, RAdj and Rpt, while "eje"
	 * gives only EJE.
	 */
	public Set<String> getRealProcessSet(String processNum) {
		Set<String> realProcess = new HashSet<>(10);
		if (processNum == null) {
			processNum = "erpt";
		}
		switch (processNum) {
			case "erpt":
				realProcess.add("EIRpt");
				realProcess.add("ERAdj");
				realProcess.add("ERpt");
				break;
			case "rpt":
				realProcess.add("IRpt");
				realProcess.add("RAdj");
				realProcess.add("Rpt");
				break;
			case "arpt":
				realProcess.add("ADJ");
				realProcess.add("ARPT");
				break;
			case "prpt":
				realProcess.add("CADJ");
				realProcess.add("PRPT");
				break;
			case "eje":
				realProcess.add("EJE");
				break;
			case "cctotal":
				realProcess.add("CC");
				realProcess.add("CCADJ");
				realProcess.add("CCTotal");
				break;
			default:
				break;
		}
		return realProcess;
	}

	/**
	 * 获取列表展示字段
	 */
	public List<String> getProperties(String propType) {
		// Column names for console rows: "org" gives the nine tree columns, "mergecontrol" the
		// nine status columns, null both groups (eighteen names), and any other value an empty
		// list. queryMergeControlEntity copies only the "org" group from the tree and fills the
		// rest itself.
		List<String> properties = new ArrayList<>(20);
		if (propType == null || "org".equals(propType)) {
			properties.add("id");
			properties.add("number");
			properties.add("longnumber");
			properties.add("name");
			properties.add("memberid");
			properties.add("level");
			properties.add("isleaf");
			properties.add("currencyname");
			properties.add("currencynumber");
		}
		if (propType == null || "mergecontrol".equals(propType)) {
			properties.add("mergedatasource");
			properties.add("calculatestatus");
			properties.add("pccalculatestatus");
			properties.add("flowstatus");
			properties.add("pcflowstatus");
			properties.add("archivestatus");
			properties.add("chkstatus");
			properties.add("begintime");
			properties.add("endtime");
		}
		return properties;
	}


	/**
	 * 智能合并前校验
	 */
	public ResultBox checkCanAllInOne(FixedItem ctx) {
		// Serializes the all-in-one pre-check per model through a distributed lock named
		// "MergeControl-" plus the model id, waiting up to 10000 ms. If the lock is acquired, the
		// helper's result is returned.
		long modelId = ctx.getModelId();
		long scenarioId = ctx.getScenarioId();
		long yearId = ctx.getFyId();
		long periodId = ctx.getPeriodId();
		long orgId = ctx.getOrgId();

		// try-with-resources closes the lock handle after the inner finally has run.
		try (DLock lock = DLock.create("MergeControl-" + modelId)) {
			try {
				if (lock.tryLock(10000)) {
					return MergeProgressHelper.checkCanAllInOne(modelId, orgId, scenarioId, yearId, periodId);
				}
			} finally {
				lock.unlock();
			}
		}
		// Reached only when tryLock gives up after the timeout; the result is an empty ResultBox.
		return ResultBox.of();
	}

	/**
	 * 智能合并执行入口
	 *
	 * @return 进度记录id
	 */
	public Long executeCslInOne(FixedItem fixedItem, MergeCondition condition) {
		// Starts a one-key merge in the background and returns the progress record id. It returns
		// null when the flow is already past the none or pending states, and in that case no
		// progress record is written.
		long modelId = fixedItem.getModelId();
		long scenarioId = fixedItem.getScenarioId();
		long fyId = fixedItem.getFyId();
		long periodId = fixedItem.getPeriodId();
		long orgId = fixedItem.getOrgId();

		McStatus status = MergeStatusHelper.getMcStatus(modelId, scenarioId, fyId, periodId, orgId);
		// 流程状态既不是未配置也不是待处理时, 直接返回
		if (!(status.getFlow().isNone() || status.getFlow().isNeeded())) {
			return null;
		}
		// The context is built first because its user id is stored on the progress record.
		ExecuteContext ctx = fillExecuteContext(fixedItem, condition);

		// Saving the progress row also sets up its cache entry and logs the current data sources
		// of non-leaf children, all before any worker starts.
		DynamicObject mergeProgress = saveMergeProgressInfo(fixedItem, ctx.getUserId(), orgId);
		long progressId = mergeProgress.getLong("id");

		// The progress id and one-key-merge flags are set before the context reaches the pool
		// thread.
		ctx.setProgressId(progressId);
		ctx.setCslInOne(true);
		ctx.setEntryCtx(true);

		// 添加JVM虚拟机退出钩子，以便在退出前将进度状态更新
		JVMShutdownHook.monitorProgress(progressId);
		// Marks the calculation status of the org's ancestors. Any failure is logged and
		// swallowed, so the merge still starts.
		try {
			// 更新父组织计算状态
			IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
			// With false as the last argument, the helper returns the parent chain for the org's
			// long number; only the ids are kept, as a set.
			DynamicObjectCollection orgParents = MergeControlHelper.getOrgParents(modelId, orgNode.getLongNumber(), false);
			Collection<Long> orgIds = orgParents.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());

			MergeStatusHelper.batchUpdateCalcStatus(modelId, scenarioId, fyId, periodId, orgIds);
		} catch (Exception e) {
			logger.error("UpdateParentsStatus error: ", e);
		}

		// 开启线程执行一键合并
		ThreadPoolService.runInThread(() -> {
			// The dispatcher runs on a pool thread. This method returns the progress id right
			// after scheduling, so callers read the progress row for the outcome.
			CslServiceDispatcher dispatcher = new CslServiceDispatcher();
			dispatcher.dispatchService(ctx);
		});
		// 返回合并进度id
		return progressId;
	}


	/**
	 * 默认配置，执行一键合并
	 */
	public Long execAllMerge(FixedItem fixedItem) {
		// Runs a one-key merge with the model's default condition.
		long modelId = fixedItem.getModelId();
		MergeCondition condition = defaultMergeCondition(modelId);
		return executeCslInOne(fixedItem, condition);
	}

	/**
	 * 条件配置，执行一键合并
	 */
	public Long execAllMerge(FixedItem fixedItem, MergeCondition condition) {
		// A null condition falls back to the model's default, so null is never passed on.
		if (condition == null) {
			long modelId = fixedItem.getModelId();
			condition = defaultMergeCondition(modelId);
		}
		return executeCslInOne(fixedItem, condition);
	}

	/**
	 * 一键合并默认条件
	 */
	public MergeCondition defaultMergeCondition(Long modelId) {
		// In fillExecuteContext, a merge condition of 2 forces execution, and any other condition
		// equal to 1 skips its step. This default therefore forces the merge and runs EC rules, PC
		// rules and internal elimination. With model parameter CM022 on, the intercompany check
		// and investment elimination also run; otherwise both are 1 and skipped. The common-paper
		// condition is not set here.
		MergeCondition condition = new MergeCondition();
		condition.setMergeCondition(2);
		condition.setEcRuleCondition(2);
		condition.setPcRuleCondition(2);
		condition.setIntrElimCondition(2);
		if (ConfigServiceHelper.getBoolParam(modelId, "CM022")) {
			condition.setInterCheckCondition(2);
			condition.setInvElimCondition(2);
		} else {
			// 默认
			condition.setInterCheckCondition(1);
			condition.setInvElimCondition(1);
		}
		return condition;
	}

	/**
	 * 重点公司合并前校验
	 */
	public ResultBox checkKeyMerge(FixedItem fixedItem) {
		// Runs the general merge checks first and returns any failure unchanged.
		long modelId = fixedItem.getModelId();
		long scenarioId = fixedItem.getScenarioId();
		long fyId = fixedItem.getFyId();
		long periodId = fixedItem.getPeriodId();
		long orgId = fixedItem.getOrgId();
		String fyNum = fixedItem.getFyNum();
		ResultBox result = checkMerge(fixedItem, OpItemEnum.EXEC_KEYMERGE);
		if (result.isNotSuccess()) {
			return result;
		}

		// Descendants are loaded and version-filtered to collect numbers and names for the message
		// text below.
		DynamicObjectCollection children = OrgServiceHelper.getAllOrgChildren(modelId, orgId);
		EntityVersioningUtil.filterVersionOrgTree(children, modelId, fyNum, periodId);
		Map<String, String> allChildNumbers = new HashMap<>(16);
		List<String> shareChildNumbers = new ArrayList<>(10);
		Map<String, String> numberAndName = new HashMap<>(16);
		children.forEach(e -> {
			String number = e.getString("number");
			if (StorageTypeEnum.SHARE.index.equals(e.getString("storagetype"))) {
				shareChildNumbers.add(number);
			}
			allChildNumbers.put(e.getString("parent.number") + "!" + number, number);
			numberAndName.put(number, e.getString("name"));
		});
		List<String> unCommitNumbers = new ArrayList<>();
		// From here on, the returned box is the in-process check's result, replacing the
		// checkMerge result, which is already known to pass.
		result = MergeProgressHelper.checkOnProcessing(modelId, orgId, scenarioId, fyId, periodId);
		// When that check passes and numbers are listed, each one is appended as "number name" on
		// its own line as a success message.
		if (result.isSuccess() && CollectionUtils.isNotEmpty(unCommitNumbers)) {
			StringBuilder str = new StringBuilder();
			for (String number : unCommitNumbers) {
				str.append(number).append(" ").append(numberAndName.get(number)).append("\n");
			}
			result.addSuccess(str.toString());
		}
		return result;
	}

	/**
	 * 合并前校验
	 */
	public ResultBox checkMerge(FixedItem fixedItem, OpItemEnum opEnum) {
		// Collects blocking messages in order: EC flow already submitted, then archived, then
		// whatever the locked all-in-one check reports.
		ResultBox result = ResultBox.of();
		long modelId = fixedItem.getModelId();
		long scenarioId = fixedItem.getScenarioId();
		long fyId = fixedItem.getFyId();
		long periodId = fixedItem.getPeriodId();
		long orgId = fixedItem.getOrgId();

		McStatus mcStatus = MergeStatusHelper.getMcStatus(modelId, scenarioId, fyId, periodId, orgId);

		if (mcStatus.getFlow().isSuccess()) {
			String msg = String.format(ResManager.loadKDString("所选组织的默认币报表合并流程“已提交”，不可执行”%s“操作。", "MergeControlService_12", "fi-bcm-business", new Object[0]), opEnum.getName());
			result.add(msg);
		}
		if (mcStatus.getArchive().isArchive()) {
			String msg = String.format(ResManager.loadKDString("所选组织合并流程已归档，不可执行“%s”操作。", "MergeControlService_13", "fi-bcm-business", new Object[0]), opEnum.getName());
			result.add(msg);
		}
        // checkCanAllInOne takes the model-wide distributed lock, so this call can wait up to ten
        // seconds.
        result.append(checkCanAllInOne(fixedItem));
		return result;
	}

	/**
	 * 合并计算前校验
	 */
	public ResultBox checkCalculate(FixedItem fixedItem, OpItemEnum opEnum) {
		// Checks every org in the item's org list, with statuses fetched in one batch. Conversion
		// is blocked by any submitted PC flow. Every other operation is blocked by any archived
		// flow or any submitted EC flow. A leaf check is added for all operations.
		ResultBox result = ResultBox.of();
		long modelId = fixedItem.getModelId();
		long scenarioId = fixedItem.getScenarioId();
		long fyId = fixedItem.getFyId();
		long periodId = fixedItem.getPeriodId();
		Collection<SimpleItem> orgList = fixedItem.getOrgList();

		Map<Long, McStatus> mcStatusMap = MergeStatusHelper.batchGetMcStatus(modelId, scenarioId, fyId, periodId,
                orgList.stream().map(o -> o.getId()).collect(Collectors.toList()));

		if (OpItemEnum.EXEC_CONVERT == opEnum) {
			boolean hasCvtFlowSuccess = mcStatusMap.values().stream().anyMatch(s -> s.getPcFlow().isSuccess());
			if (hasCvtFlowSuccess) {
				String msg = String.format(ResManager.loadKDString("所选组织的折算币报表合并流程“已提交”，不可执行“%s”操作。", "MergeControlService_14", "fi-bcm-business", new Object[0]), opEnum.getName());
				result.add(msg);
			}
		} else {
			boolean hasFlowArchive = mcStatusMap.values().stream().anyMatch(s -> s.getArchive().isArchive());
			boolean hasFlowSuccess = mcStatusMap.values().stream().anyMatch(s -> s.getFlow().isSuccess());
			if (hasFlowArchive) {
				String msg = String.format(ResManager.loadKDString("所选组织合并流程已归档，不可执行“%s”操作。", "MergeControlService_13", "fi-bcm-business", new Object[0]), opEnum.getName());
				result.add(msg);
			}
			if (hasFlowSuccess) {
				String msg = String.format(ResManager.loadKDString("所选组织的默认币报表合并流程“已提交”，不可执行”%s“操作。", "MergeControlService_12", "fi-bcm-business", new Object[0]), opEnum.getName());
				result.add(msg);
			}
		}

		// 校验所选组织是否都是叶子节点
		result.add(() -> {
			// The leaf check is given as a lambda that returns null when every selected org is a
			// leaf and a message otherwise. The loop stops at the first non-leaf node.
			String msg = null;

			boolean isLeaf = true;
			for (SimpleItem org : orgList) {
				IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, org.getId());
				if (!orgNode.isLeaf()) {
					isLeaf = false;
					break;
				}
			}
			if (!isLeaf) {
				msg = String.format(ResManager.loadKDString("当前组织的计算状态未满足执行“%s”的条件，请执行“智能合并”操作。", "MergeControlService_11", "fi-bcm-business", new Object[0]), opEnum.getName());
			}
			return msg;
		});
		return result;
	}

	/**
	 * 合并计算
	 */
	public void executeCalculate(FixedItem fixedItem, MergeCondition condition) {
		// Builds the context from the condition and passes it to the calculation dispatcher's
		// dispatchService.
		ExecuteContext ctx = fillExecuteContext(fixedItem, condition);
		McCalculateDispatcher dispatcher = new McCalculateDispatcher();
		dispatcher.dispatchService(ctx);
	}

	/**
	 * 一键合并线程内同步合并
	 */
	public void syncExecuteCalculate(FixedItem fixedItem, MergeCondition condition) {
		// Uses the same context as executeCalculate but calls doDispatchService on the dispatcher
		// instead of dispatchService.
		ExecuteContext ctx = fillExecuteContext(fixedItem, condition);
		McCalculateDispatcher dispatcher = new McCalculateDispatcher();
		dispatcher.doDispatchService(ctx);
	}

	/**
	 * 默认合并计算条件
	 */
	public MergeCondition getDefaultCalculateCondition() {
		// An EC rule condition of 2 keeps EC rules running in fillExecuteContext. The merge
		// condition is not set here, so forced execution is not derived from it.
		MergeCondition calculateCondition = new MergeCondition();
		calculateCondition.setEcRuleCondition(2); // 默认执行ERPT的合并规则
		calculateCondition.setCheckCondition(1);
		return calculateCondition;
	}

	/**
	 * 合并折算
	 */
	public void executeConvert(FixedItem fixedItem, MergeCondition condition) {
		// Same pattern as executeCalculate, using the conversion dispatcher.
		ExecuteContext ctx = fillExecuteContext(fixedItem, condition);
		McConvertDispatcher dispatcher = new McConvertDispatcher();
		dispatcher.dispatchService(ctx);
	}

	/**
	 * 贡献度计算
	 */
	public void execContribution(FixedItem fixedItem) {
		// Contribution always runs with forced execution and no skip flags, since no condition is
		// given. The operation log is written after dispatchService returns, and its text always
		// states success.
		ExecuteContext ctx = fillExecuteContext(fixedItem, true);
		McContributionDispatcher dispatcher = new McContributionDispatcher();
		dispatcher.dispatchService(ctx);
		// 记录操作日志
		Long modelId = LongUtil.toLong(ctx.getModel().id);
		Long orgId = LongUtil.toLong(ctx.getOrg().id);
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
		String opDescription = orgNode.getNumber() + " " + orgNode.getName() + " " + OpItemEnum.EXEC_CONTRIBUTION.getName() + ResultStatusEnum.SUCCESS.getName();
		OperationLogUtil.writeOperationLog(OpItemEnum.EXEC_CONTRIBUTION.getName(), opDescription, modelId, "bcm_mergecontrollist");
	}

	public void checkUpChk(FixedItem fixedItem, boolean containsChild, String autoCalFlag) {

		// One log info object is shared by all orgs. Each org gets its own progress record before
		// its check runs. The inner checkUpChk waits for its worker threads, so orgs are processed
		// one after another.
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo();

		fixedItem.getOrgList().forEach(org -> {
			SimpleItem orgSI = SimpleItem.newOne(org.getId(), org.getNumber());
			// 保存进度信息
			DynamicObject dyn = saveCheckUpProgressInfo(fixedItem, org.getId());
			// 开始反馈检查
			checkUpChk(fixedItem, orgSI, containsChild, autoCalFlag, dyn.getLong("id"), logInfo);
		});

	}

	public DynamicObject saveCheckUpProgressInfo(FixedItem fixedItem, Long orgId) {
		// Creates the progress row for a feedback check on one org and saves it at once, so its id
		// can be passed to the workers and used for abort checks.
		SimpleItem modelSI = fixedItem.getModel();
		SimpleItem scenarioSI = fixedItem.getScenario();
		SimpleItem yearSI = fixedItem.getFy();
		SimpleItem periodSI = fixedItem.getPeriod();

		// 获取组织的所有子组织
		long modelId = (long) modelSI.getId();
		DynamicObjectCollection orgChildren = OrgServiceHelper.getAllOrgChildren(modelId, orgId, true);
		EntityVersioningUtil.filterVersionOrgTree(orgChildren, modelSI.id, yearSI.number, periodSI.id);
		// Descendants are split into leaf and non-leaf counts for the progress bar; e.g. three
		// leaves and two parents store 3 and 2.
		int leafCount = 0, subOrgCount = 0; //子叶子节点个数和父节点个数
		for (DynamicObject org : orgChildren) {
			if (org.getBoolean("isleaf")) {
				leafCount++;
			} else {
				subOrgCount++;
			}
		}

		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_mergeprogressentity");
		// Unlike saveMergeProgressInfo, the user comes from the current request and the id is
		// assigned when saving.
		obj.set("userid", RequestContext.get().getCurrUserId());
		obj.set("orgid", orgId);
		obj.set("fstatus", ProgressStatusEnum.PROCESSING.getCode());
		obj.set("tasktype", MergeTaskTypeEnum.CheckUp.getCode());
		obj.set("issueid", modelSI.id);
		obj.set("scenarioid", scenarioSI.id);
		obj.set("yearid", yearSI.id);
		obj.set("periodid", periodSI.id);
		obj.set("orgleafcount", leafCount); // 用于进度条计算
		obj.set("orgsubcount", subOrgCount);
		obj.set("begintime", TimeServiceHelper.now());
		SaveServiceHelper.save(new DynamicObject[]{obj});
		return obj;
	}

	/**
	 * 检查组织反馈
	 */
	public Set<String> checkUpChk(FixedItem fixedItem, SimpleItem orgSimpleItem, boolean containsChild, String autoCalFlag, long processId, AppLogInfo logInfo) {

		// Runs chk formulas for one org, or for its descendants when containsChild is set, once
		// for each org row returned with its currency and parent currency. Each row is checked on
		// the chk thread pool, and the method blocks until every task counts down. autoCalFlag "0"
		// runs both currencies, "1" only the default currency and "2" only the converted one. The
		// returned set lists org numbers skipped because their period data was not open; it is
		// empty unless CM012 is on.
		long modelId = fixedItem.getModelId();
		long scenarioId = fixedItem.getScenarioId();
		long yearId = fixedItem.getFyId();
		long periodId = fixedItem.getPeriodId();
		long orgId = (long) orgSimpleItem.id;

		String modelNum = fixedItem.getModelNum();
		String scenarioNum = fixedItem.getScenarioNum();
		String yearNum = fixedItem.getFyNum();
		String periodNum = fixedItem.getPeriodNum();
		String orgNumber = orgSimpleItem.number;

		Map<Long, String> orgMap = new HashMap<>(16);
		Set<String> orgNumberSet = new HashSet<>(16);

		// Without children, only the selected org is checked. With children, the descendants
		// returned by getAllOrgChildren with true are used.
		if (!containsChild) {
			orgMap.put(orgId, orgNumber);
			orgNumberSet.add(orgNumber);
		} else {
			DynamicObjectCollection children = OrgServiceHelper.getAllOrgChildren(modelId, orgId, true);
			for (DynamicObject dot : children) {
				orgMap.put(dot.getLong("id"), dot.getString("number"));
				orgNumberSet.add(dot.getString("number"));
			}
		}
		Set<String> ReOrgNumberSet = new HashSet<>(16);
		QFilter filter = new QFilter("id", "in", orgMap.keySet());

		// With CM012 on, only orgs whose numbers appear as keys in the period status map are
		// checked; the Boolean values are not read. Example: for orgs A, B and C with keys A and
		// B, A and B are checked and C is returned.
		if (ConfigServiceHelper.getBoolParam(modelId, "CM012")) {
			Map<Long, String> checkOrgMap = new HashMap<>(16);
			Map<String, Boolean> periodStatus = PeriodSettingHelper.batchCheckPeriodStatus(modelId, orgNumberSet,
					scenarioId, yearId, periodId, "datastatus");
			Set<String> isOpenSet = periodStatus.keySet();
			orgNumberSet.removeAll(isOpenSet);
			// An empty number is removed so it never appears in the returned set.
			orgNumberSet.remove("");
			// The returned set is the same object as orgNumberSet, which now holds only skipped
			// numbers.
			ReOrgNumberSet = orgNumberSet;

			for (Map.Entry<Long, String> entry : orgMap.entrySet()) {

				if (isOpenSet.contains(entry.getValue())) {
					checkOrgMap.put(entry.getKey(), entry.getValue());
				}
			}
			// The id filter is replaced, so the currency query below returns only the open orgs.
			filter = new QFilter("id", "in", checkOrgMap.keySet());
		}

		// 查询组织及其父组织的币种
		DynamicObjectCollection coll = OrgCurrencyServiceHelper.getOrgsAndParentCurrency(new QFilter[]{filter}, yearNum, periodId);

		// Sized to the number of rows, one count per task, so await returns only after every task
		// ends.
		CountDownLatch latch = new CountDownLatch(coll.size());
		for (DynamicObject dot : coll) {
			// 每个组织每个币种对应一份chkreport
			ThreadPoolService.runMergeChkThread(() -> {
				// Abort is only checked for multi-org runs that have a progress record. The latch
				// must still be counted down here, or await would block forever.
				if (containsChild && (processId != 0) && AbortThreadHelper.isAbortMergerProcess(processId)) {
					latch.countDown();
					return;
				}
				try {
					// 本币
					ICalContext defctx = new CalContext(modelNum, dot.getString("number"), yearNum, periodNum, scenarioNum, dot.getString("currency.number"));
					// Both contexts carry the merge report type, the merge source, the parent id
					// and number, and the original org id, which ties the chk reports to this
					// parent relationship.
					defctx.setProperty("reporttype", CHKReportType.mergecombine.getSign());
					defctx.setProperty("chksourcetype", ChkSourceEnum.MERGE);
					defctx.setProperty("orgparent", dot.getLong("parent.id"));
					defctx.setProperty("orgpnumber", dot.getString("parent.number"));
					defctx.setProperty("originalOrgId", dot.getLong("id"));

					// 折算币种
					String pc = dot.getString("parent.currency.number");
					// The converted-currency context uses the parent's currency. It is built even
					// when it ends up unused.
					ICalContext pcctx = new CalContext(modelNum, dot.getString("number"), yearNum, periodNum, scenarioNum, pc);
					pcctx.setProperty("reporttype", CHKReportType.mergecombine.getSign());
					pcctx.setProperty("chksourcetype", ChkSourceEnum.MERGE);
					pcctx.setProperty("orgparent", dot.getLong("parent.id"));
					pcctx.setProperty("orgpnumber", dot.getString("parent.number"));
					pcctx.setProperty("originalOrgId", dot.getLong("id"));

					// Flags "0" and "1" run the default-currency check.
					if (autoCalFlag.equals("0") || autoCalFlag.equals("1")) {
						// 合并反馈校验
						logger.info("MergeCheck_EC begin");
						ChkCheckServiceHelper.check(defctx);
						logger.info("MergeCheck_EC end");
					}
					// The converted check runs only when the parent currency exists and differs
					// from the org's own, and the flag is "0" or "2". Example: an org in CNY under
					// a USD parent with flag "0" runs both checks.
					if (pc != null && !dot.getString("currency.number").equals(pc) && (autoCalFlag.equals("0") || autoCalFlag.equals("2"))) {
						// 合并折算反馈校验
						logger.info("MergeCheck_PC begin");
						ChkCheckServiceHelper.check(pcctx);
						logger.info("MergeCheck_PC end");
					}
				} catch (Exception e) {
					// A failure for one org and currency is logged and does not stop the other
					// tasks.
					logger.error("MergeCheckErrorInfo:\n", e);
				} finally {
					// Counting down in finally keeps the latch count right even when a check
					// throws.
					latch.countDown();
				}
			});
		}

		try {
			// Waits for every task; this wait is why the outer per-org loop runs one org at a
			// time.
			latch.await();

			// A zero process id means no progress row exists, so status updates are skipped and
			// only the log is written.
			if (processId != 0) {
                // After an abort, the progress row is set to termination with an end time, and a
                // log entry without year and period is written. The method then returns the
                // skipped-org set without the success update.
                if (AbortThreadHelper.isAbortMergerProcess(processId)) {
                    DynamicObject mergeProgress = BusinessDataServiceHelper.loadSingle(processId, "bcm_mergeprogressentity");
                    mergeProgress.set("fstatus", ProgressStatusEnum.TERMINATION.getCode());
                    mergeProgress.set("endtime", new Date());
                    SaveServiceHelper.save(new DynamicObject[]{mergeProgress});

                    String opDescription = String.format("%1$s %2$s%3$s", orgNumber, MergeTaskTypeEnum.CheckUp.getText(), ResultStatusEnum.SUCCESS.getName());
                    if (logInfo != null) {
                        OperationLogUtil.buildLogInfo(logInfo, MergeTaskTypeEnum.CheckUp.getText(), opDescription, modelId, "bcm_mergecontrollist");
                        OperationLogUtil.writeOperationLog(logInfo);
                    } else {
                        OperationLogUtil.writeOperationLog(MergeTaskTypeEnum.CheckUp.getText(), opDescription, modelId, "bcm_mergecontrollist");
                    }
                    return ReOrgNumberSet;
                }

				// A normal finish marks the progress row successful and sets its end time.
				DynamicObject mergeProgress = BusinessDataServiceHelper.loadSingle(processId, "bcm_mergeprogressentity");
				mergeProgress.set("fstatus", ProgressStatusEnum.SUCCESS.getCode());
				mergeProgress.set("endtime", new Date());
				SaveServiceHelper.save(new DynamicObject[]{mergeProgress});
			}

			// 反馈完毕，写入操作日志
			String opDescription = String.format("%1$s %2$s %3$s %4$s%5$s", orgNumber, yearNum, periodNum, MergeTaskTypeEnum.CheckUp.getText(), ResultStatusEnum.SUCCESS.getName());

			// When a shared log info object is supplied, it is filled and written; otherwise a
			// standalone log entry is written.
			if (logInfo != null) {
				OperationLogUtil.buildLogInfo(logInfo, MergeTaskTypeEnum.CheckUp.getText(), opDescription, modelId, "bcm_mergecontrollist");
				OperationLogUtil.writeOperationLog(logInfo);
			} else {
				OperationLogUtil.writeOperationLog(MergeTaskTypeEnum.CheckUp.getText(), opDescription, modelId, "bcm_mergecontrollist");
			}
		} catch (InterruptedException e) {
			// An interruption while waiting is rethrown as an unchecked exception.
			throw new RuntimeException(e);
		}


		return ReOrgNumberSet;

	}

	/**
	 * Builds the base context from the item's model, org, year, period and scenario plus the
	 * current user. A non-empty org list is also stored under "orgs" as "id,number" pairs joined
	 * by ";"; e.g. orgs 101 A and 102 B give "101,A;102,B". Deleting the trailing separator needs
	 * at least one entry, which the emptiness check guarantees.
	 */
	private ExecuteContext fillExecuteContext(FixedItem fixedItem, boolean isForceExec) {
		ExecuteContext ctx = new ExecuteContext(fixedItem.getModel(), fixedItem.getOrg(), fixedItem.getFy(), fixedItem.getPeriod(), fixedItem.getScenario(), isForceExec);
		ctx.setUserId(RequestContext.get().getCurrUserId());
		Collection<SimpleItem> orgList = fixedItem.getOrgList();
		if (CollectionUtils.isNotEmpty(orgList)) {
			StringBuilder str = new StringBuilder();
			orgList.forEach(t -> str.append((long) t.getId()).append(",").append(t.getNumber()).append(";"));
			str.deleteCharAt(str.length() - 1);
			ctx.put("orgs", str.toString());
		}
		return ctx;
	}

	public ExecuteContext fillExecuteContext(FixedItem fixedItem, MergeCondition condition) {
		// Forced execution needs a condition whose merge condition is 2. Each skip flag is set
		// when its condition equals 1. With a null condition, the context keeps its own defaults.
		boolean isForceExec = condition != null && condition.getMergeCondition() == 2;
		ExecuteContext ctx = fillExecuteContext(fixedItem, isForceExec);
		if (condition != null) {
			ctx.setSkipCheck(condition.getInterCheckCondition() == 1);
			ctx.setSkipPcRule(condition.getPcRuleCondition() == 1);
			ctx.setSkipEcRule(condition.getEcRuleCondition() == 1);
			ctx.setSkipGenInvElim(condition.getInvElimCondition() == 1);
			ctx.setSkipGenCommPaperElim(condition.getCommonPaperAdjustCondition() == 1);
			ctx.setSkipIntrElim(condition.getIntrElimCondition() == 1);
		}
		return ctx;
	}

	/**
	 * 一键合并前保存进度信息, 返回进度记录
	 */
	public DynamicObject saveMergeProgressInfo(FixedItem fixedItem, long userId, long orgId) {
		// Creates the one-key merge progress row and snapshots the data sources of the non-leaf
		// descendants. The id is generated before saving, so the same value is used for the cache
		// entry and for each log row.
		long modelId = fixedItem.getModelId();
		long scenarioId = fixedItem.getScenarioId();
		long fyId = fixedItem.getFyId();
		long periodId = fixedItem.getPeriodId();
		String fyNum = fixedItem.getFyNum();
		// 获取组织的所有子组织
		DynamicObjectCollection orgChildren = OrgServiceHelper.getAllOrgChildren(modelId, orgId, true);
		EntityVersioningUtil.filterVersionOrgTree(orgChildren, modelId, fyNum, periodId);
		int leafCount = 0, subOrgCount = 0; //子叶子节点个数和父节点个数
		List<Long> subOrgIds = new ArrayList<>();
		for (DynamicObject org : orgChildren) {
			if (org.getBoolean("isleaf")) {
				leafCount++;
			} else {
				subOrgCount++;
				subOrgIds.add(org.getLong("id"));
			}
		}
		Date now = TimeServiceHelper.now();
		long id = GlobalIdUtil.genGlobalLongId();
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_mergeprogressentity");
		obj.set("id", id);
		obj.set("userid", userId);
		obj.set("orgid", orgId);
		// The initial status is stored as the literal code 1.
		obj.set("fstatus", 1);
		obj.set("tasktype", MergeTaskTypeEnum.OneKeyMerge.getCode());
		obj.set("issueid", modelId);
		obj.set("scenarioid", scenarioId);
		obj.set("yearid", fyId);
		obj.set("periodid", periodId);
		obj.set("orgleafcount", leafCount);
		obj.set("orgsubcount", subOrgCount);
		obj.set("begintime", now);
		SaveServiceHelper.save(new DynamicObject[]{obj});
		// The cache entry is set up only after the row is saved.
		ProgressCacheHelper.initProcess(id);
		// Reads the current data sources for the non-leaf children in this model, scenario, year
		// and period. An empty id list gives no rows.
		QFilter qcf = new QFilter("model", "=", modelId);
		qcf.and("scenario", "=", LongUtil.toLong(scenarioId));
		qcf.and("year", "=", fyId);
		qcf.and("period", "=", periodId);
		qcf.and("org", "in", subOrgIds);
		// 查询所有非叶子子节点的合并数据源, 记录到合并数据源日志
		DynamicObjectCollection mergeDataSets = QueryServiceHelper.query("bcm_mergesetentity", "org, mergedatasource", new QFilter[]{qcf});
		Map<Long, String> mdsMap = new HashMap<>(mergeDataSets.size());
		for (DynamicObject mds : mergeDataSets) {
			mdsMap.put(mds.getLong("org"), mds.getString("mergedatasource"));
		}
		// Same value as the generated id; it links each log row to the progress record.
		long logId = obj.getLong("id");
		List<DynamicObject> mergeSetLogs = new ArrayList<>(subOrgIds.size());
		// One log row per non-leaf child. Children without a configured source are logged with the
		// SIRpt index, which matches the console default for non-leaf orgs.
		for (Long tempOrgId : subOrgIds) {
			DynamicObject mergeSetLog = BusinessDataServiceHelper.newDynamicObject("bcm_mergedatasetlog");
			mergeSetLog.set("logid", logId);
			mergeSetLog.set("org", tempOrgId);
			mergeSetLog.set("modifier", userId);
			mergeSetLog.set("modifytime", now);
			String value = mdsMap.get(tempOrgId);
			if (null != value) {
				mergeSetLog.set("mergedatasource", value);
			} else {
				mergeSetLog.set("mergedatasource", MergeDataSourceEnum.SIRpt.getIndex());
			}
			mergeSetLogs.add(mergeSetLog);
		}
		// All log rows are saved in one call; with no non-leaf children the array is empty.
		SaveServiceHelper.save(mergeSetLogs.toArray(new DynamicObject[0]));
		return obj;
	}

	private McContext getMcContext(FixedItem fixedItem) {
		// Wraps the item's model, scenario, year, period and full org list for the flow services;
		// no single org is read separately.
		return new McContext(fixedItem.getModel(), fixedItem.getScenario(), fixedItem.getFy(), fixedItem.getPeriod(), fixedItem.getOrgList());
	}

	public ResultBox stageOp(FixedItem fixedItem, Map<String, Object> dataMap) {
		// The operation type comes from "stageoptype" in the data map, and the whole map is also
		// attached to the context for FlowOpService.
		McContext mcContext = getMcContext(fixedItem);
		mcContext.setDataMap(dataMap);
		String opType = (String) dataMap.get("stageoptype");
		FlowOpService flowService = new FlowOpService(mcContext, opType);
		return flowService.doSubmit();
	}

	/**
	 * 归档
	 */
	public ResultBox archive(FixedItem fixedItem) {
		// Archiving and cancelling each submit the same kind of context to their own flow
		// execution.
		McContext mcContext = getMcContext(fixedItem);
		IFlowExecution srv = new MergeArchiveExecution();
		return srv.doSubmit(mcContext);
	}

	/**
	 * 取消归档
	 */
	public ResultBox cancelArchive(FixedItem fixedItem) {
		McContext mcContext = getMcContext(fixedItem);
		IFlowExecution srv = new MergeCancelArchiveExecution();
		return srv.doSubmit(mcContext);
	}

	/**
	 * @return false-没有审批权限
	 */
	public boolean checkApprPerm(Map<String, DynamicObject> org2Perm, String orgNumber, Long flowstepId) {
		// Works with the map from getApprPerm. Null means the user has root permission on the
		// model. An org with no entry, or a null value, has no permission class and is allowed. A
		// permission class id of 0 denies; any other id checks the current user against that class
		// for the flow step id, passed as a string.
		if (org2Perm == null) {
			// 超级管理员
			return true;
		}
		DynamicObject permclass = org2Perm.get(orgNumber);
		if (permclass == null) {
			return true;
		}
		if (permclass.getLong("permclass") == 0) {
			return false;
		}
		return PermClassEntityHelper.isAuth(RequestContext.get().getCurrUserId(), permclass.getLong("permclass"), String.valueOf(flowstepId));
	}

	/**
	 * 审批流程用户会签级别校验
	 *
	 * @param flowSort 当前流程环节序号
	 * @param memberId 组织成员ID
	 * @return 是否有会签权限
	 */
	public boolean checkUserLevel(long modelId, Long userId, int flowSort, Long memberId) {
		// Decides whether the user's data-permission levels allow acting at the current flow step;
		// the step sorts 100 and 98 and the value -1 carry the meanings given by the constants.
		// The answer is false when the model is in the user's limited model list, when the org
		// member has no permission class, or when flowSort is -1. Otherwise each configured level
		// is compared with flowSort.
		final int BACK_AFTER_SUBMITING = 100;
		final int SUBMISSION_LINK = 98;
		final int PROCESSING = -1;
		boolean checkResult = true;
		Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
		if (modelIds.contains(modelId)) {
			return false;
		}

		// The model's approval steps, used below to resolve each configured level to a step sort.
		DynamicObject[] approvalInfo = FlowStepServiceHelper.getApprovalInfo(modelId);
		// 查看是否有此成员
		QFBuilder range = new QFBuilder("model", "=", LongUtil.toLong(modelId)).and("entityid", "=", memberId);
		String fields = "entityid,permclass.id";
		DynamicObjectCollection objects = QueryServiceHelper.query("bcm_permclass_entity", fields, range.toArray());
		if (CollectionUtils.isEmpty(objects)) {
			// 成员未分配权限分类
			return false;
		}

		// Authorizations may be granted to the user, to any of the user's groups, or to groups
		// related to those, so all these ids are searched together.
		Set<Long> userorgroup = new HashSet<>(10);
		userorgroup.add(userId);
		Set<Long> groupid = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
		Set<String> grouprelid = PermClassEntityHelper.getRelGroupIds(groupid.stream().map(String::valueOf).collect(Collectors.toSet()));
		userorgroup.addAll(groupid);
		userorgroup.addAll(grouprelid.stream().map(Long::valueOf).collect(Collectors.toSet()));


		// 数据权限-》人员信息查询条件
		QFilter qfAuthInfo = new QFilter("model", "=", modelId);
		// 人员查询条件
		qfAuthInfo.and(new QFilter("users", "in", userorgroup));
		// Only the first permission-class row found for the member is used.
		qfAuthInfo.and(new QFilter("authclass", "=", objects.get(0).getLong("permclass.id")));
		String selectFields = "id,username,data_auth,authclass.number,level1,level2,level3,level4,level5,level6,"
				+ "level7,level8,level9,level10,level11,level12,level13,level14";
		DynamicObject[] authInfo = BusinessDataServiceHelper.load("bcm_auth_info", selectFields, qfAuthInfo.toArray());


		// 当前流程环节级别为填报中时，应该直接返回false
		if (flowSort == PROCESSING) {
			return false;
		}
		// Approval steps keyed by id; Collectors.toMap throws IllegalStateException if two steps
		// share an id.
		Map<String, DynamicObject> approvalInfoMap = Arrays.stream(approvalInfo)
				.collect(Collectors.toMap(dy -> dy.getString("id"), dy -> dy));
		// 按数据权限配置的级别校验当前环节
		for (DynamicObject dynamicObject : authInfo) {
			// 获取配置的级别信息，序号从1~14
			for (int j = 0; j < 14; j++) {
				// Each auth row has level1 to level14, each holding an approval step id or null,
				// and levels whose step is not in this model are skipped. A level at step sort 100
				// denies when the current step is 98. Any other level denies when its sort is
				// above flowSort. Example: a level at sort 3 returns false for flowSort 2 and
				// passes for flowSort 3.
				if (null != dynamicObject.get("level" + (j + 1))) {
					String key = (String) dynamicObject.get("level" + (j + 1));
					// 跳过当前模型中不存在的级别
					if (approvalInfoMap.containsKey(key)) {
						int sort = approvalInfoMap.get(key).getInt("sort");
						if (sort == BACK_AFTER_SUBMITING && flowSort == SUBMISSION_LINK) {
							return false;
						} else if (sort != BACK_AFTER_SUBMITING && flowSort < sort) {
							return false;
						}
					}
				}
			}
		}
		// True when no level denies, including when no auth rows are found.
		return checkResult;
	}

	/**
	 * 根据组织编码获取组织与权限分类的映射关系
	 *
	 * @return key-组织编码 value-权限分类
	 */
	public Map<String, DynamicObject> getApprPerm(long modelId, Set<String> orgNumbers) {
		// Returns null for a user with root permission on the model, which checkApprPerm treats as
		// allowed.
		if (MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId))) {
			return null;
		}
		Map<String, DynamicObject> org2Perm = new HashMap<>(16);
		QFilter filter = new QFilter("number", "in", orgNumbers);
		filter.and("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
		filter.and("model", "=", LongUtil.toLong(modelId));
		DynamicObjectCollection query = QueryServiceHelper.query("bcm_entitymembertree", "id, number", filter.toArray());
		// Shared-storage members are excluded, so a number found only as a share maps to no id.
		// Collectors.toMap throws if two members in the model share a number.
		Map<String, Long> orgNumber2Id = query.stream().collect(Collectors.toMap(o -> o.getString("number"), o -> o.getLong("id")));
		QFilter perFilter = new QFilter("model", "=", LongUtil.toLong(modelId));
		perFilter.and("entityname", "=", "bcm_entitymembertree");
		perFilter.and("entityid", "in", orgNumber2Id.values());
		DynamicObjectCollection dc = QueryServiceHelper.query("bcm_permclass_entity", "entityid, permclass", perFilter.toArray());
		// Each org id is expected to have at most one permission-class row; a duplicate makes
		// toMap throw.
		Map<Long, DynamicObject> orgId2Permclass = dc.stream().collect(Collectors.toMap(o -> o.getLong("entityid"), o -> o));
		// Every requested number gets an entry, null when the member or its permission class is
		// missing, and checkApprPerm allows such orgs.
		for (String orgNumber : orgNumbers) {
			DynamicObject permClass = orgId2Permclass.get(orgNumber2Id.get(orgNumber));
			org2Perm.put(orgNumber, permClass);
		}
		return org2Perm;
	}

	/**
	 * 校验当前组织的子节点
	 * 1.存在未发起流程的子节点且当前环节序号大于0，则返回true
	 * 2.存在流程环节序号小于当前环节的子节点，则返回true
	 */
	public boolean checkSubLevel(long modelId, long scenarioId, long yearId, long periodId, long pid, int stepSort) {
		// Only direct children that merge into this parent are considered, after version
		// filtering; if there are none, the result is false.
		DynamicObjectCollection orgChildren = OrgServiceHelper.getOrgChildren(modelId, pid);
		EntityVersioningUtil.filterVersionOrgTree(orgChildren, modelId, yearId, periodId);
		DynamicObjectCollection noMergeDoc = OrgServiceHelper.getNoMergeOrgList(orgChildren, modelId, scenarioId, yearId, periodId);
		orgChildren.removeAll(noMergeDoc);
		if (CollectionUtils.isEmpty(orgChildren)) {
			return false;
		}
		Set<Long> orgIds = orgChildren.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
		Map<Long, MergeData> mcMap = MergeStatusService.getInstance().batchGetMcData(modelId, scenarioId, yearId, periodId, orgIds);
		Set<Long> taskIds = new HashSet<>(mcMap.size());
		mcMap.forEach((orgId, mergeData) -> {
			// Children without EC data or without a flow task are recorded as task id 0.
			long taskId = 0;
			DynamicObject ecData = mergeData.getEcData();
			if (ecData != null) {
				taskId = ecData.getLong("flowtask.id");
			}
			taskIds.add(taskId);
		});
		// A child that has not started its flow makes the result true for any step sort above 0.
		if (taskIds.contains(0L) && stepSort > 0) {
			return true;
		}
		// Otherwise the result is whether any child task sits at a step with a lower sort; e.g.
		// stepSort 3 with child tasks at steps 2 and 4 gives true.
		DynamicObjectCollection taskColl = FlowStepServiceHelper.getFlowTasks(taskIds);
		return taskColl.stream().anyMatch(t -> t.getInt("flowstep.sort") < stepSort);
	}

	/**
	 * 校验当前组织子组织的折算币流程状态
	 *
	 * @param modelId    模型ID
	 * @param scenarioId 场景ID
	 * @param yearId     年份ID
	 * @param periodId   期间ID
	 * @param pid        父组织ID
	 * @return 存在折算币流程未提交的子组织时返回true
	 */
	public boolean checkSubPcStatus(long modelId, long scenarioId, long yearId, long periodId, long pid) {
		// Uses the same child set as checkSubLevel and returns true as soon as one child's
		// converted-currency flow is not successful; no children gives false.
		boolean allChildrenPcIsCommit = false;
		DynamicObjectCollection orgChildren = OrgServiceHelper.getOrgChildren(modelId, pid);
		EntityVersioningUtil.filterVersionOrgTree(orgChildren, modelId, yearId, periodId);
		DynamicObjectCollection noMergeDoc = OrgServiceHelper.getNoMergeOrgList(orgChildren, modelId, scenarioId, yearId, periodId);
		orgChildren.removeAll(noMergeDoc);
		if (CollectionUtils.isEmpty(orgChildren)) {
			return false;
		}
		Set<Long> orgIds = orgChildren.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
		Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelId, orgIds, scenarioId, yearId, periodId);
		for (Map.Entry<Long, McStatus> entry : mcStatusMap.entrySet()) {
			if (!entry.getValue().getPcFlow().isSuccess()) {
				allChildrenPcIsCommit = true;
				break;
			}
		}
		return allChildrenPcIsCommit;
	}

	/**
	 * 获取所有组织的校验结果
	 * 1.本币报表是否有不通过的校验
	 * 2.折算币报表是否有不通过的校验
	 *
	 * @return key-组织ID  value-key p1本币报表反馈情况 值为U/C标识是否不通过 p2折算币报表反馈情况
	 */
	public Map<Long, Pair<String, String>> getChkCheckResult(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds, String processType) {

		// For each requested org whose source member has chk reports, computes a pair of "C"/"U"
		// flags: p1 for the org's own currency and p2 for the converted currency, which is the
		// parent's currency. Only reports of enabled formulas are read, and results are keyed by
		// source org id.
		DynamicObjectCollection orgColl = QueryServiceHelper.query("bcm_entitymembertree", "id, copyfrom", new QFilter("id", "in", orgIds).toArray());
		// chkreport中存储的是源组织的ID
		Map<Long, Long> orgId2Storage = orgColl.stream().collect(
				Collectors.toMap(o -> o.getLong("id"), o -> o.getLong("copyfrom") == 0 ? o.getLong("id") : o.getLong("copyfrom")));
		// Source ids are deduplicated, so copies of the same member share one result.
		Collection<Long> baseOrgIds = orgColl.stream().map(o -> o.getLong("copyfrom") == 0 ? o.getLong("id") : o.getLong("copyfrom")).collect(Collectors.toSet());

		QFBuilder qf = new QFBuilder("model", "=", modelId);
		qf.and("scenario", "=", scenarioId);
		qf.and("year", "=", yearId);
		qf.and("period", "=", periodId);
		qf.and("org", "in", orgId2Storage.values());
		qf.and("chkformula.status", "=", CHKFormulaStatusEnum.enable.getIndex()); // 仅启用的校验公式
		DynamicObjectCollection chkReports = QueryServiceHelper.query("bcm_chkreport", "id, org, chkresulttype, currency, process, orgparent", qf.toArray());

		Map<Long, List<DynamicObject>> orgChkMap = chkReports.stream().collect(Collectors.groupingBy(e -> e.getLong("org")));
		Map<Long, Pair<String, String>> orgId2ChkCheckResult = new HashMap<>(16);
		// Currency and process members come from the cache, so each report's ids can be turned
		// into numbers without further queries.
		Map<Long, IDNumberTreeNode> currencys = MemberReader.getAllNodeFromCache("bcm_currencymembertree", modelId);
		Map<Long, IDNumberTreeNode> processs = MemberReader.getAllNodeFromCache("bcm_processmembertree", modelId);

		// Orgs without a currency number are dropped; an org missing here gets no result entry.
		Map<Long, String> orgId2CurrencyNumber = OrgCurrencyServiceHelper
				.getOrgsCurrency(new QFilter("id", "in", baseOrgIds).toArray(), yearId, periodId).stream()
				.filter(o -> o.get("currency.number") != null)
				.collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getString("currency.number")));

		for (Long orgId : baseOrgIds) {

			List<DynamicObject> chkList = orgChkMap.get(orgId);
			if (chkList == null) { // 本组织不存在反馈数据
				continue;
			}
			String orgEC = orgId2CurrencyNumber.get(orgId);
			IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
			IDNumberTreeNode parentNode = orgNode.getParent();
			// Both the org's own currency and a parent are required. Otherwise no entry is
			// written, and the caller falls back to the calculation status.
			if (orgEC != null && parentNode != null) {
				Long parentId = parentNode.getId();
				String parentNumber = parentNode.getNumber();
				String orgPC = orgId2CurrencyNumber.get(parentId);
				//根组织没有配置
				if (orgPC == null && !parentNumber.equals("Entity")) {
					DynamicObject currencyDy = OrgCurrencyServiceHelper.getCurrencyDynById(parentId, yearId, periodId);
					if (currencyDy != null) {
						orgPC = currencyDy.getString("number");
					}
				}
				String ecResult = "C";
				String pcResult = "C";

				// A report counts only when it has no parent or belongs to this parent, uses a
				// known process and currency, and is unpassed.
				for (DynamicObject report : chkList) {
					long orgparentId = report.getLong("orgparent");
					if (orgparentId == 0 || orgparentId == parentId.longValue()) {
						IDNumberTreeNode process = processs.get(report.getLong("process"));
						if (process == null || process.getId().longValue() == -1) {
							continue;
						}
						String processNumber = process.getNumber();
						IDNumberTreeNode currency = currencys.get(report.getLong("currency"));
						if (currency == null || currency.getId().longValue() == -1) { // 无效币种
							continue;
						}
						String reportCurrency = currency.getNumber();
						String chkResultType = report.getString("chkresulttype");
						if (!chkResultType.equals(String.valueOf(ChkResultTypeEnum.UNPASS.getIndex()))) {
							continue;
						}
						// Without a process type, an unpassed ERPT-family report in the org's
						// currency sets p1; otherwise an RPT-family report in the parent's
						// currency sets p2. The scan continues, so both flags can be set. Example:
						// an org in CNY under USD with an unpassed ERpt report in CNY and an
						// unpassed Rpt report in USD gives ("U","U").
						if (processType == null) {
							if (ecResult.equals("C") && orgEC.equals(reportCurrency) && getRealProcessSet("erpt").contains(processNumber)) {
								ecResult = "U";
							} else if (pcResult.equals("C") && orgPC != null && orgPC.equals(reportCurrency) && getRealProcessSet("rpt").contains(processNumber)) {
								pcResult = "U";
							}
						} else {
							// With a process type, only reports from that family count. "erpt"
							// sets p1 whatever the currency, other types set p2 only for the
							// parent's currency, and the first match ends the scan.
							if (!getRealProcessSet(processType).contains(processNumber)) {
								continue;
							}
							if (processType.equals("erpt")) {
								ecResult = "U";
								break;
							} else if (orgPC != null && orgPC.equals(reportCurrency)) {
								pcResult = "U";
								break;
							}
						}
					}
				}
				orgId2ChkCheckResult.put(orgId, Pair.onePair(ecResult, pcResult));
			}
		}
		return orgId2ChkCheckResult;
	}

	/**
	 * 校验时, 获取未提交的成员,组成 编号 名称
	 */
	public Set<String> getUnCommitNumbers(FixedItem fixedItem) {
		// Lists every version-filtered descendant whose EC flow is not submitted, as "number name"
		// strings.
		long modelId = fixedItem.getModelId();
		long scenarioId = fixedItem.getScenarioId();
		long fyId = fixedItem.getFyId();
		long periodId = fixedItem.getPeriodId();
		long orgId = fixedItem.getOrgId();
		String fyNum = fixedItem.getFyNum();

		DynamicObjectCollection children = OrgServiceHelper.getAllOrgChildren(modelId, orgId);
		EntityVersioningUtil.filterVersionOrgTree(children, modelId, fyNum, periodId);
		List<Long> orgIds = children.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
		List<Long> commitOrgIds = new ArrayList<>(orgIds.size());
		Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelId, orgIds, scenarioId, fyId, periodId);
		mcStatusMap.forEach((o, m) -> {

			// Descendants missing from the status map are treated as not submitted.
			if (m.getFlow().isSubmit()) {
				commitOrgIds.add(o);
			}
		});

		// The set removes duplicate "number name" strings.
		return children.stream().filter(o -> !commitOrgIds.contains(o.getLong("id"))).map(o -> o.getString("number") + " " + o.getString("name")).collect(Collectors.toSet());
	}
}
