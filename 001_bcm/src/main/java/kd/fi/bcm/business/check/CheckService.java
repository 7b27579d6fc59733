/*
 * Runs one automatic intercompany reconciliation pass for the organisation, model, scene, year and
 * period held in the context. execute calls beforeExecute, doExecute and afterExecute in that
 * order. beforeExecute prepares multidimensional data (aggregations, adjustment rules, currency
 * conversion, ARPT and TARPT values, audit-trail totals), queries the check data into the field
 * rs, builds one executor per check-template map entry, and loads common parents and organisation
 * currencies into the context. doExecute runs the executors over rs, then deletes earlier
 * system-generated check records and saves the new ones with their adjustment eliminations inside
 * one transaction. check(DiffModeEnum) rebuilds records from stored check records instead of OLAP
 * data and reuses the same delete and save steps, with the context properties "retainRecs" and
 * "AllInOneSubmitted" carrying state between those steps.
 */
package kd.fi.bcm.business.check;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.BizRuleExecuteService;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.check.executor.CheckExecutorFactory;
import kd.fi.bcm.business.check.executor.ICheckExecutor;
import kd.fi.bcm.business.check.executor.InterCheckExecutor;
import kd.fi.bcm.business.check.helper.CheckRecordHelper;
import kd.fi.bcm.business.check.helper.EntityServiceHelper;
import kd.fi.bcm.business.check.model.CheckRecord;
import kd.fi.bcm.business.check.model.ReportData;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.business.convert.convertor.CheckingDataHandler;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.script.AggScriptBuilder;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConvertServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.serviceHelper.PeriodSettingHelper;
import kd.fi.bcm.business.sql.IMDResultSet;
import kd.fi.bcm.business.sql.MDColumn;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MDResultSetMetaData;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.CheckStatusEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.ElimTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.ObjectUtils;

/**
 * 系统自动对账服务。
 */
public class CheckService implements ICheckService {

	/**
	 * Shared with every executor and helper; besides the parameters it carries properties written
	 * here and read later: "retainRecs" (doDelete to doSave), "AllInOneSubmitted" (doSave to
	 * afterExecute) and "rptdata".
	 */
	protected ICheckContext ctx;
	/**
	 * Built in beforeExecute with one executor per check-template map key. It stays null when the
	 * context is unavailable or the check data is empty, which is why doExecute tests it for null.
	 */
	private List<ICheckExecutor> chain;
	/**
	 * Check data queried in prepareData and read by every executor in doExecute. It is null when
	 * beforeExecute returned before prepareData, hence the null guard in the first log line of
	 * execute.
	 */
	private IMDResultSet rs;

	protected WatchLogger log = BcmLogFactory.getWatchLogInstance(this.getClass());

	public CheckService(ICheckContext ctx) {
		this.ctx = ctx;
	}

	/**
	 * The three steps must run in this order: beforeExecute assigns rs and chain, which doExecute
	 * reads, and doExecute may add "AllInOneSubmitted" entries that afterExecute merges into the
	 * check result. Each step returns early on its own when the context is unavailable.
	 */
	@Override
	public void execute() {
		log.startWatch();
		beforeExecute();
		log.info(String.format("组织%s对账，多维库查询出来的对账数据有%s条，准备数据耗时。", ctx.getCheckParam().getEntity().p2, rs != null ? rs.getFetchSize() : 0));
		doExecute();
		log.info(String.format("组织%s对账，对账耗时。", ctx.getCheckParam().getEntity().p2));
		afterExecute();
		log.info(String.format("组织%s对账，对账后处理耗时。", ctx.getCheckParam().getEntity().p2));
		log.infoEnd(String.format("组织%s对账，execute方法共耗时。", ctx.getCheckParam().getEntity().p2));
	}

	@Override
	public void beforeExecute() {
		// An unavailable context leaves rs and chain null; doExecute and afterExecute make the
		// same test, so nothing is queried, deleted or saved.
		if (!ctx.isAvailable()) {
			return;
		}
		// prepareData is the only place the field rs is assigned before the chain runs.
		prepareData();
		// With empty check data the chain stays null and initCommonParent is skipped, yet
		// doExecute still runs doDelete, so earlier system-generated records for the scope are
		// removed and nothing replaces them.
		if (rs.isEmpty()) {
			log.warn("多维库中查询出来的对账数据为空，不进行对账。");
			return;
		}
		// Keys of the check-template map are elimination-type codes turned into ElimTypeEnum
		// values; the chain order follows the map's iteration order.
		chain = new ArrayList<>(5);
		ctx.getCheckTmplMap().forEach((k, v) -> {
			chain.add(CheckExecutorFactory.getExecutor(ctx, ElimTypeEnum.getEnum(k)));
		});

		// Fills the context's parent map and organisation currency map; isGenerateElim reads the
		// currency map later, so this must come after rs is queried.
		initCommonParent(ctx, rs);
	}

	/**
	 * The order matters: aggregation and the adjustment rules write values that conversion reads,
	 * and calculateTARpt reads TADJ, which doConvert writes either through calculateTAdj or
	 * through the conversion tasks. With dynamic calculation only the rule, conversion and query
	 * steps run.
	 */
	private void prepareData() {
		if (!ctx.isDynaCalc()) {
			// 第一步：汇总报表过程
			doAggProcessRPT();
		}

		// 第二步：执行调整规则
		doExecuteADJRule();

		// 第三步：借贷->多币种，用汇率换算，建立多币种数据（本币、对账币种）。
		String modelNum = ctx.getModel().p2;
		// The returned set is discarded; doConvert throws if any conversion reports a message, so
		// returning normally means every conversion task reported none.
		doConvert();

		if (!ctx.isDynaCalc()) {
			// 第四步：（抵消前），汇总调整、调整后。
			if (ctx.isIncludeADJ() && !MemberReader.isDynamicStorageType(ctx.getModel().p2, PresetConstant.PROCESS_DIM,
					"ARPT")) {
				// Runs only when adjustments are included and the process member "ARPT" is not of
				// dynamic storage type in this model. ARPT is computed before TARPT, each over the
				// adjustment entity set.
				calculateARpt();
				calculateTARpt();
			}
			// 第五步：批次汇总
			if (MemberReader.isExistAuditTrailDimension(modelNum)) {
				// Audit-trail totals are aggregated only for models that have the audit-trail
				// dimension.
				doAggATTotal();
			}
		}
		// 多维库查询对账源数据。
		rs = queryCheckData(ctx, ctx.isIncludeADJ() ? "TARPT" : "Rpt");
		// The main check data comes from "TARPT" when adjustments are included, otherwise from
		// "Rpt". When the model also enables isSupportCheckADJRule, the plain "Rpt" data is
		// queried too and stored as the "rptdata" property.
		if (ctx.isIncludeADJ() && ConfigServiceHelper.getBoolParam(ctx.getModel().p1, "isSupportCheckADJRule")) {
			ctx.putProperty("rptdata", queryCheckData(ctx, "Rpt"));
		}

	}

	/**
	 * Runs the "ADJ" multi-organisation business rule once per non-leaf entity id, but only when
	 * adjustments are included, non-leaf ids exist and the model enables isSupportCheckADJRule.
	 */
	private void doExecuteADJRule() {
		if (!ctx.isIncludeADJ() || CollectionUtils.isEmpty(ctx.getUnLeafEntityIds()) || !ConfigServiceHelper.getBoolParam(ctx.getModel().p1, "isSupportCheckADJRule")) {
			return;
		}

		for (Long id : ctx.getUnLeafEntityIds()) {
			IDNumberTreeNode member = MemberReader.findMemberById(ctx.getModel().p1, "bcm_entitymembertree", id);
			// getOrDefault treats organisations missing from the status map as false, so their
			// rule runs; entries set to true are skipped here, as doDelete also excludes them.
			if (!ctx.getOrgStatus().getOrDefault(member.getNumber(), Boolean.FALSE)) {
				// The node is built from the entity id and the check parameters' year and period.
				OrgNode orgNode = OrgNode.genOrgNode(id, ctx.getCheckParam().getYear().p2,
						ctx.getCheckParam().getPeriod().p1);
				orgNode.getMergeChildrenRelaWithParentPair();
				// getBizRuleExecuteService extends the node's direct children before the service
				// is created, so the rule sees the child relations passed as the third argument.
				getBizRuleExecuteService(orgNode).executeMultiOrgRule(Collections.singletonList("ADJ"),
						orgNode.getEC(), orgNode.getMergeChildrenRelaWithParentPair());
			}
		}
	}

	/**
	 * 第三步：借贷->多币种，用汇率换算，建立多币种数据（本币、对账币种）。
	 */
	private Set<String> doConvert() {
		// Makes two passes over the raw Rpt data (merged with ADJ data when adjustments are
		// included). The first collects every organisation number and each pairing of organisation
		// with internal company; target currencies come from the currency of their common parent.
		// The second pass queues one conversion task per distinct organisation, input currency,
		// target currency and process, runs them together and throws if any task reports messages.
		Set<String> allOrgs = Sets.newHashSetWithExpectedSize(16);
		HashMultimap<String, String> abMap = HashMultimap.create();// 职能&公司
		// This local result set shadows the field rs; the field is assigned only later in
		// prepareData.
		IMDResultSet rs = queryRawData(ctx);// Rpt、ADJ
		while (rs.next()) {
			String e = rs.getString(PresetConstant.ENTITY_DIM);
			// Without my-company support mc is null and still added to allOrgs;
			// transVirtrual2RealEntity passes null through unchanged.
			String mc = ctx.isSpptMyCompany() ? rs.getString(PresetConstant.MYCOMPANY_DIM) : null;
			String ic = rs.getString(PresetConstant.INTERNALCOMPANY_DIM);
			allOrgs.add(e);
			allOrgs.add(mc);
			allOrgs.add(ic);

			// 收集对账币种换算的“职能&公司”
			if (!isNotPresetICMember(ic)) {
				// Preset internal-company members are still added to allOrgs for the currency
				// query but never enter abMap, so they get no target currency.
				continue; // 预置的内部往来成员不参与币种换算
			}
			// 职能&公司
			String a = ctx.isSpptMyCompany() ? mc : e;
			// Virtual organisations have the form "parent_child"; only the child part is paired,
			// e.g. "P1_C2" is paired as "C2".
			if (a != null && a.contains("_")) { // 虚拟组织
				a = a.split("_")[1];
			}
			// HashMultimap keeps each distinct (organisation, internal company) pair once, however
			// many rows repeat it.
			abMap.put(a, ic);
		}

		// 查询币种
		QFilter modelQf = new QFilter("model", "=", ctx.getModel().p1);
		// Virtual numbers are split so the currency query covers both parent and child, e.g.
		// "P1_C2" asks for "P1" and "C2".
		QFilter numberQf=new QFilter("number", "in", transVirtrual2RealEntity(allOrgs));
		// Members of share storage type are left out of the currency lookup.
		QFilter storageQf = new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
		DynamicObjectCollection orgs = OrgCurrencyServiceHelper.getOrgsCurrency(new QFilter[]{modelQf, numberQf, storageQf}, ctx.getCheckParam().getYear().p1, ctx.getCheckParam().getPeriod().p1);
		Map<String, Pair<Long, String>> currencyMap = new HashMap<>(orgs.size());
		// Keyed by organisation number; the second pass throws for any row organisation missing
		// here.
		orgs.forEach(dy -> currencyMap.put(dy.getString("number"), Pair.onePair(dy.getLong("id"), dy.getString("currency.number"))));

		// 对账币种若为空，则以共同上级组织的币种为准；如果不为空且非按公司对账，则以对账币种为准。
		HashMultimap<String, String> theSameParentOrgMap = HashMultimap.create();
		// theSameParentOrgMap maps an organisation to the long number of the common parent with
		// each counterpart; an organisation with several long numbers or counterparts can map to
		// several parents, and org2CurrencyMap then holds several target currencies for it.
		HashMultimap<String, String> org2CurrencyMap = HashMultimap.create();
		Set<String> abOrgs = new HashSet<>(16);
		abOrgs.addAll(abMap.keySet());
		abOrgs.addAll(abMap.values());
		HashMultimap<String, String> orgNumMapLongNum = CheckingDataHandler.queryEntiyLongNumber(abOrgs, ctx);
		abMap.asMap().entrySet().forEach(e1 -> orgNumMapLongNum.get(e1.getKey())
				.forEach(myCompLongNum -> e1.getValue().forEach(interCompNum -> orgNumMapLongNum.get(interCompNum).forEach(interCompLongNum -> {
					String theSameParentLongNum = CheckingDataHandler.getTheSameParentLongNum(myCompLongNum, interCompLongNum);
					theSameParentOrgMap.put(e1.getKey(), theSameParentLongNum);
				}))));

		// 本位币币种
		if (!theSameParentOrgMap.isEmpty()) {
			// When no common parent was found org2CurrencyMap stays empty; HashMultimap.get then
			// yields an empty set, so the second pass queues no tasks.
			Map<String, String> orgLongNum2CurrencyMap = CheckingDataHandler.queryEntityCurrencyByLongNum(theSameParentOrgMap.values(),
					ctx.getModel().p1, ctx.getCheckParam().getYear().p1, ctx.getCheckParam().getPeriod().p1);
			theSameParentOrgMap.forEach((k, v) -> {
				// 如果是对账单选择了币种，非按公司对账，需要按照对账单币种转
				if (ctx.getCheckParam().getCurrency() != null && !ctx.isCompany()) {
					// An explicit check currency overrides the parent currency only when not
					// checking by company.
					org2CurrencyMap.put(k, ctx.getCheckParam().getCurrency().p2);
				} else {
					// Otherwise the target currency is the currency of the common parent long
					// number, looked up for the check year and period.
					org2CurrencyMap.put(k, orgLongNum2CurrencyMap.get(v));
				}
			});
		}

		Set<String> msgs = new HashSet<>();
		Set<String> cvtSet = new HashSet<>();
		Set<String> adj2TAdjSet = new HashSet<>();
		// Rewinds the same result set for the second pass instead of querying again.
		rs.beforeFirst();
		List<Callable<Set<String>>> tasks = new ArrayList<>();
		while (rs.next()) {
			String inputCurrency;
			String entity = rs.getString(PresetConstant.ENTITY_DIM);
			String mc = ctx.isSpptMyCompany() ? rs.getString(PresetConstant.MYCOMPANY_DIM) : null;
			String process = rs.getString(PresetConstant.PROCESS_DIM);
			// ADJ的组织成员是“父组织_子组织”
			Set<String> transCurrencies;
			// ADJ rows carry "parent_child" entities: the input currency comes from the parent and
			// the targets from the my-company value or the child. For "P1_C2" the input is P1's
			// currency and the targets are looked up under C2 (or mc).
			if ("ADJ".equals(process)) {
				String[] e = entity.split("_");
				// A missing currency throws an error naming the organisation and asking to check
				// its currency effective date.
				if (!currencyMap.containsKey(e[0])) {
					throw new KDBizException(String.format(ResManager
							.loadKDString("操作失败，请检查组织成员 %s 的币别生效日期。", "CheckService_3", "fi-bcm-business", new Object[0]), e[0]));
				}
				inputCurrency = currencyMap.get(e[0]).p2;
				transCurrencies = org2CurrencyMap.get(mc != null ? mc : e[1]);
				entity = e[1];
			} else {
				if (!currencyMap.containsKey(entity)) {
					throw new KDBizException(String.format(ResManager
							.loadKDString("操作失败，请检查组织成员 %s 的币别生效日期。", "CheckService_3", "fi-bcm-business", new Object[0]), entity));
				}
				inputCurrency = currencyMap.get(entity).p2;
				transCurrencies = org2CurrencyMap.get(mc != null ? mc : entity);
			}

			for (String cvtCurrency : transCurrencies) {
				// No conversion is needed when the target equals the input currency; for ADJ rows
				// TADJ is copied from ADJ instead, at most once per original entity through
				// adj2TAdjSet. Rpt rows with equal currencies produce nothing.
				if (inputCurrency.equals(cvtCurrency)) {
					// 币种相同无需换算，直接由ADJ计算TADJ
					String originalEntity = rs.getString(PresetConstant.ENTITY_DIM);
					if ("ADJ".equals(process) && adj2TAdjSet.add(originalEntity)) {
						calculateTAdj(originalEntity, cvtCurrency);
					}
					continue;
				}

				// The full entity value, virtual form included, is used in the key and passed to
				// the conversion.
				String org = rs.getString(PresetConstant.ENTITY_DIM);
				// The key deduplicates conversions, e.g. "P1_C2&CNY&USD&ADJ"; many rows for the
				// same pair produce one task.
				String key = String.format("%s&%s&%s&%s", org, inputCurrency, cvtCurrency, process);
				if (cvtSet.add(key)) {
					// The conversion path is two steps, from the input currency to the target,
					// with null ids.
					List<Pair<Long, String>> cvtPaths = new ArrayList<>(2);
					cvtPaths.add(Pair.onePair(null, inputCurrency));
					cvtPaths.add(Pair.onePair(null, cvtCurrency));
					// For ADJ rows the organisation id comes from the parent part, matching the
					// currency lookup above.
					Long orgId = currencyMap.get("ADJ".equals(process) ? org.split("_")[0] : org).p1;
					// Tasks capture only local values and are run later; each returns the set of
					// messages from convert4Checking.
					tasks.add(() -> ConvertServiceHelper.convert4Checking(cvtPaths, ctx.getModel(),
							Pair.onePair(orgId, org), ctx.getCheckParam().getYear(),
							ctx.getCheckParam().getPeriod(), ctx.getCheckParam().getScene(), process, false));
				}
			}

		}
		// 运行。
		if (tasks.size() > 0) {
			// All queued tasks are handed over together and their message sets are merged into
			// msgs.
			List<Set<String>> results = ThreadPoolService.runInWaiting4Thread(tasks.toArray(new Callable[0]));
			results.forEach(r -> msgs.addAll(r));
		}
		// Any message aborts the whole check with error code inner_chk_101 and the messages joined
		// by ";", before any check data is queried.
		if (msgs.size() > 0) {
			throw new KDBizException(new ErrorCode("inner_chk_101", String.join(";", msgs)));
		}
		// Reached only when msgs is empty.
		return msgs;
	}

	/**
	 * Splits each "parent_child" number into both parts and keeps other values, null included, as
	 * they are; {"P1_C2", "D3"} becomes {"P1", "C2", "D3"}.
	 */
	private Set<String> transVirtrual2RealEntity(Set<String> orgs) {
		Set<String> newOrgs=new HashSet<>(orgs.size());
		for(String o:orgs) {
			if(o!=null&&o.contains("_")){
				String[] org=o.split("_");
				newOrgs.add(org[0]);
				newOrgs.add(org[1]);
			}else {
				newOrgs.add(o);
			}
		}
		return newOrgs;
	}

	/**
	 * True for any value other than the five preset internal-company member numbers, including
	 * null.
	 */
	private boolean isNotPresetICMember(String ic) {
		return !"ICEntity".equals(ic)
				&& !"ICOEntity".equals(ic)
				&& !"ICTotal".equals(ic)
				&& !"ICNone".equals(ic)
				&& !"InternalCompany".equals(ic);
	}

	/**
	 * Only merges the "AllInOneSubmitted" property into the check result; records are already
	 * saved by this point.
	 */
	@Override
	public void afterExecute() {
		if (!ctx.isAvailable()) {
			return;
		}
		dealPhaSubmitCheckMsg(ctx);
	}

	/**
	 * 处理一体化提交的对账信息
	 */
	private void dealPhaSubmitCheckMsg(ICheckContext ctx) {
		// The map may hold -2L markers that doSave adds for organisations whose period is not
		// open.
		Map<String, Set<Long>> subMap = (Map<String, Set<Long>>) ctx.getProperty("AllInOneSubmitted");
		if (subMap != null) {
			CheckResult checkResult = ctx.getCheckResult();
			if (checkResult != null && checkResult.getData() != null && checkResult.getData() instanceof Map) {
				Map<String, Set<Long>> data = (Map<String, Set<Long>>) checkResult.getData();
				// putAll replaces the set of any organisation key already present in the result
				// data.
				data.putAll(subMap);
			} else {
				// The property becomes a success result when there is no result yet or the
				// existing one is not a "fail" result; a "fail" result is kept.
				if ((ctx.getCheckResult() != null && !"fail".equals(ctx.getCheckResult().getErrorCode())) || ctx.getCheckResult() == null) {
					ctx.setCheckResult(CheckResult.success(subMap));
				}
			}
		}
	}

	/**
	 * 根据bcm_checkrecord的数据，计算主键。动态对象形式。
	 */
	private String getRepeatKey(DynamicObject dynamicObj) {
		// Must produce the same key format as the CheckRecord overload so stored manual records
		// can block regenerated ones in doSave.
		return getRepeatKey(dynamicObj.getString("currency.number"),
				dynamicObj.getString("entryentity.entryorg.number"),
				dynamicObj.getString("entryentity.entrycompany.number"), dynamicObj.getString("checktmpl.number"),
				dynamicObj.getString("entryentity.entrydebitaccout.number"),
				dynamicObj.getString("entryentity.entrycreditaccout.number"));
	}

	/**
	 * 根据bcm_checkrecord的数据，计算主键。对象形式。
	 */
	private String getRepeatKey(CheckRecord rec) {
		// Uses only the first entry of the record and resolves ids to numbers through the id
		// cache; a null or zero id gives null, which appears as "null" in the key.
		return getRepeatKey(getCacheNumberById(ctx, PresetConstant.CURRENCY_DIM, rec.getCurrencyid()),
				getCacheNumberById(ctx, PresetConstant.ENTITY_DIM, rec.getEntries().get(0).getEntryorg()),
				getCacheNumberById(ctx, PresetConstant.INTERNALCOMPANY_DIM,
						rec.getEntries().get(0).getEntrycompany()),
				rec.getTmpl().getNumber(),
				getCacheNumberById(ctx, PresetConstant.ACCOUNT_DIM,
						rec.getEntries().get(0).getEntrydebitaccout()),
				getCacheNumberById(ctx, PresetConstant.ACCOUNT_DIM,
						rec.getEntries().get(0).getEntrycreditaccout()));
	}

	/**
	 * 根据bcm_checkrecord的数据，计算主键。
	 */
	private String getRepeatKey(String currency, String org, String icCompany, String checkTmpl, String debit,
			String credit) {
		// Fields are joined with '#' and a trailing '#', e.g. "CNY#A#B#T1#1001#2001#".
		return currency + '#' + org + '#' + icCompany + '#' + checkTmpl + '#' + debit + '#' + credit + '#';
	}

	/**
	 * Collects the records of every executor, then replaces stored system-generated records under
	 * a lock and a transaction; with a null chain the delete still runs and the save receives an
	 * empty list.
	 */
	private void doExecute() {
		if (!ctx.isAvailable()) {
			return;
		}
		// 按对账执行链生成对账记录。
		List<CheckRecord> recs = new ArrayList<>(10);
		if (chain != null) {
			chain.forEach(e3 -> {
				// Every executor reads the same field rs.
				List<CheckRecord> results = e3.check(rs);
				if (results != null) {
					recs.addAll(results);
				}
			});
		}

		// One lock key per model, scene, year, period and organisation.
		String lockKey = getLockKey(ctx);
		try (DLock lock = DLock.create(lockKey);) {
			// The lock is tried only when not checking by company; in company mode the work
			// proceeds without acquiring it. Failure to get it within 10000 throws a "check in
			// progress, retry later" error naming the organisation.
			if (!ctx.isCompany() && !lock.tryLock(10000)) {
				throw new KDBizException(String.format(
						ResManager.loadKDString("“%s”正在进行对账，请稍后重试。", "CheckService_2", "fi-bcm-business", new Object[0]),
						ctx.getCheckParam().getEntity().p2));
			}
			// Delete and save share one transaction; any throwable marks it for rollback and is
			// rethrown with its stack text, so deleted records are never committed without the new
			// ones.
			try (TXHandle tx = TX.required("saveCheckRecord")) {
				try {
					doDelete(ctx);
					doSave(ctx, recs);
				} catch (Throwable t) {
					tx.markRollback();
					log.error("--doExecute--:\n" + ThrowableHelper.toString(t));
					throw new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t)));
				}
			}
		}

	}

	/**
	 * Example: "fi/bcm/M.S.Y.P.E" for model M, scene S, year Y, period P and organisation E.
	 */
	private String getLockKey(ICheckContext ctx) {
		return new StringBuilder().append("fi/bcm/").append(ctx.getModel().p2).append(".")
				.append(ctx.getCheckParam().getScene().p2).append(".").append(ctx.getCheckParam().getYear().p2)
				.append(".").append(ctx.getCheckParam().getPeriod().p2).append(".")
				.append(ctx.getCheckParam().getEntity().p2).toString();
	}

	/**
	 * 第五步：批次汇总
	 */
	private void doAggATTotal() {
		// Aggregates the audit-trail dimension to "ATTotal" over the check scope and runs the
		// script on the model.
		AggScriptBuilder ss = buildAggScript(PresetConstant.AUDITTRIAL_DIM, "ATTotal");
		ss.setNeedUpdateDataStatus(ctx.isNeedMonitorDataStatus());
		OlapServiceHelper.excuteAggScript(ctx.getModel().p2, ss);
	}

	/**
	 * Aggregates process "Rpt" first, then "ERpt", each as its own script.
	 */
	private void doAggProcessRPT() {
		doAggProcessRPT("Rpt");
		doAggProcessRPT("ERpt");
	}

	private void doAggProcessRPT(String process) {
		AggScriptBuilder ss = buildProcessAggScript(process);
		ss.setNeedUpdateDataStatus(ctx.isNeedMonitorDataStatus());
		OlapServiceHelper.excuteAggScript(ctx.getModel().p2, ss);
	}

	/**
	 * The aggregated dimension and currency scopes are left out (the aggregated one is set through
	 * aggDims); the entity scope is replaced by the organisations returned from
	 * trans2WithParentEntity.
	 */
	private AggScriptBuilder buildAggScript(String aggDim, String aggMember) {
		PairList<String, String> aggDims = new PairList<>();
		aggDims.addPair(aggDim, aggMember);
		AggScriptBuilder ss = new AggScriptBuilder("scope4check", aggDims);
		ctx.getScopes().forEach(e -> {
			if (!PresetConstant.ENTITY_DIM.equals(e.p1) && !aggDim.equals(e.p1)
					&& !PresetConstant.CURRENCY_DIM.equals(e.p1)) {
				ss.addDimensionScope(e.p1, e.p2);
			}
			if (PresetConstant.ENTITY_DIM.equals(e.p1)) {
				ss.addDimensionScope(e.p1, EntityServiceHelper.trans2WithParentEntity(ctx, e.p2));
			}
		});

		return ss;
	}

	/**
	 * Process, currency and audit-trail scopes are left out; the entity scope is passed as it is.
	 */
	private AggScriptBuilder buildProcessAggScript(String process) {
		PairList<String, String> aggDims = new PairList<>();
		aggDims.addPair(PresetConstant.PROCESS_DIM, process);
		AggScriptBuilder ss = new AggScriptBuilder("scope4check", aggDims);
		ctx.getScopes().forEach(e -> {
			if (!PresetConstant.PROCESS_DIM.equals(e.p1) && !PresetConstant.CURRENCY_DIM.equals(e.p1)
					&& !PresetConstant.AUDITTRIAL_DIM.equals(e.p1)) {
				ss.addDimensionScope(e.p1, e.p2);
			}

		});

		return ss;
	}

	/**
	 * Works only for an MDResultSet, reading values by column index from its metadata; any other
	 * result set leaves the parent and currency maps unset.
	 */
	private void initCommonParent(ICheckContext ctx, IMDResultSet rs) {
		if (rs instanceof MDResultSet) {
			// 分析父虚拟组织对
			Set<EntityKey> entityKey = new HashSet<>(rs.getFetchSize());
			// Maps each dimension of the context to its column index in this result set.
			Map<String, Integer> allDimIndex = new HashMap<>(ctx.getAllDims().size());
			MDResultSetMetaData md = ((MDResultSet) rs).getMetaData();
			for (String dim : ctx.getAllDims()) {
				allDimIndex.put(dim, md.getColIndex(dim));
			}

			// Without my-company support the "mycompany" column is the entity column, so both
			// reads take the same value.
			int mycompanyIndex = allDimIndex
					.get(ctx.isSpptMyCompany() ? PresetConstant.MYCOMPANY_DIM : PresetConstant.ENTITY_DIM);
			int companyIndex = allDimIndex.get(PresetConstant.INTERNALCOMPANY_DIM);
			int entityIndex = allDimIndex.get(PresetConstant.ENTITY_DIM);

			Set<String> mycompanies = new HashSet<>(rs.getFetchSize());
			Set<String> companies = new HashSet<>(rs.getFetchSize());
			Set<String> entities = new HashSet<>(rs.getFetchSize());
			Set<String> parentEntityNum = new HashSet<>(16);

			rs.beforeFirst();
			while (rs.next()) {
				// Virtual values "parent_child" are reduced to the child, and the parent goes into
				// parentEntityNum.
				String mycompany = rs.getRow().getValue(mycompanyIndex).toString();
				if (mycompany.contains("_")) {
					String[] split = mycompany.split("_");
					mycompany = split[1];
					parentEntityNum.add(split[0]);
				}
				String company = rs.getRow().getValue(companyIndex).toString();
				// Each (company side, internal company) pair feeds the batch common-parent query
				// below.
				entityKey.add(EntityKey.genKey(mycompany, company));
				mycompanies.add(mycompany);
				companies.add(company);

				String entity = rs.getRow().getValue(entityIndex).toString();
				if (entity.contains("_")) {
					String[] split = entity.split("_");
					entity = split[1];
					parentEntityNum.add(split[0]);
				}
				entities.add(entity);
			}
			// Caches internal companies and my-companies in the context before the common parents
			// are queried.
			EntityServiceHelper.queryAndCacheICCompany(ctx, companies);
			EntityServiceHelper.queryAndCacheMyCompany(ctx, mycompanies);
			ctx.setParentMap(EntityServiceHelper.batchQueryCommonParent(ctx, entityKey));

			// Currencies are looked up for my-companies, entities and every common parent, and for
			// virtual parents only when adjustments are included; internal companies are not
			// added.
			Set<String> ents = new HashSet<>(mycompanies);
			ents.addAll(entities);
			if (ctx.getParentMap() != null && ctx.getParentMap().size() > 0) {
				for (Pair<Long, String> p : ctx.getParentMap().values()) {
					ents.add(p.p2);
				}
			}
			if (ctx.isIncludeADJ()) {
				ents.addAll(parentEntityNum);
			}

			// isGenerateElim compares the check currency with this map.
			ctx.setEntCurrencyMapped(getEntityCurrencyMap(ctx.getModel().p1, ents));
		}
	}

	/**
	 * 获取多个组织的币种
	 */
	public Map<String, String> getEntityCurrencyMap(Long modelId, Collection<String> orgMembNumbers) {
		// Returns number to currency number for the given members of the model, excluding members
		// flagged isexchangerate; numbers not found are absent, and a repeated number keeps the
		// last row read.
		String entity = "bcm_entitymembertree";
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("model", "=", modelId);
		qfBuilder.add("number", "in", orgMembNumbers);
		qfBuilder.add("isexchangerate", "=", Boolean.FALSE);
		String selector = "id, number, currency.number";
		DynamicObjectCollection doc = QueryServiceHelper.query(entity, selector, qfBuilder.toArray());
		Map<String, String> entCurrencyMap = new HashMap<>(16);
		doc.forEach(e -> entCurrencyMap.put(e.getString("number"), e.getString("currency.number")));
		return entCurrencyMap;
	}

	/**
	 * 删除系统自动生成的对账记录，其余的记录下来避免重复生成。
	 */
	private void doDelete(ICheckContext ctx) {
		// 条件：模型、场景、年、期间、组织、系统自动对账。
		Map<String, Long> retainRecs = new HashMap<>();
		// Stored before any query so doSave finds the map even when no record is deleted; doSave
		// casts and reads it, so doDelete must run first in the same pass.
		ctx.putProperty("retainRecs", retainRecs);

		// 要删除的
		String selectFields = "id,isautoelim,diffmode,currency.number,checktmpl,checktmpl.number,entryentity.entryorg.number,entryentity.entrycompany.number,entryentity.entrydebitaccout.number,entryentity.entrycreditaccout.number, model"
				+ ",scene,year,period,process,currency,entity,entryentity.entryorg,entryentity.entrymycompany,entryentity.entrycompany";
		Set<Long> ids = new HashSet<>(16);
		Set<Long> adjustCheckIds = new HashSet<>(16);
		QFBuilder builder = new QFBuilder();
		DynamicObjectCollection doc;
		// With explicit record ids only the id filter is used; addDeleteIds later copies this
		// filter as it is.
		if (ctx.getCheckParam().get("checkRecordIds") != null) {
			Set<Long> checkRecordIds= (Set<Long>) ctx.getCheckParam().get("checkRecordIds");
			builder.add("id", "in", checkRecordIds);
			doc = QueryServiceHelper.query("bcm_checkrecord", selectFields,builder.toArray());
		} else {
			CheckParam param = ctx.getCheckParam();
			builder.add("model", "=", param.getModel().p1);
			builder.add("scene", "=", param.getScene().p1);
			builder.add("year", "=", param.getYear().p1);
			builder.add("period", "=", param.getPeriod().p1);
			// In company mode a record matches when the organisation appears on either side, and
			// its entity's long number equals the second-level long number or lies under it, e.g.
			// "A!B" matches "A!B" and "A!B!C".
			if (ctx.isCompany()) {
				if (ctx.isSpptMyCompany()) {
					builder.add(new QFilter("entryentity.entrymycompany.number", "=", param.getEntity().p2).or("entryentity.entrycompany.number", "=", param.getEntity().p2));
				} else {
					builder.add(new QFilter("entryentity.entryorg.number", "=", param.getEntity().p2).or("entryentity.entrycompany.number", "=", param.getEntity().p2));
				}
				String secondLn = EntityServiceHelper.getSecondLongNumber(ctx.getEntity().p3);
				builder.add(new QFilter("entity.longnumber", "like", secondLn+"!%").or("entity.longnumber", "=", secondLn));
			} else {
				builder.add("entity.number", "=", param.getEntity().p2);
			}
			// Given internal-company numbers narrow the records to those with any of them on
			// either side.
			if (ctx.getCheckParam().getIcNumbers() != null && ctx.getCheckParam().getIcNumbers().length > 0) {
				if (ctx.isSpptMyCompany()){
					builder.add(new QFilter("entryentity.entrymycompany.number", "in", ctx.getCheckParam().getIcNumbers()).or("entryentity.entrycompany.number", "in", ctx.getCheckParam().getIcNumbers()));
				} else {
					builder.add(new QFilter("entryentity.entryorg.number", "in", ctx.getCheckParam().getIcNumbers()).or("entryentity.entrycompany.number", "in", ctx.getCheckParam().getIcNumbers()));
				}
			}
			// 排除暂存的组织
			Map<String,Boolean> orgStatus = ctx.getOrgStatus();
			// Organisations whose status is true are excluded, the same ones doExecuteADJRule
			// skips.
			Set<String> detainOrgs = new HashSet<>(orgStatus.size());
			for (Map.Entry<String, Boolean> e : orgStatus.entrySet()){
				if (e.getValue()){
					detainOrgs.add(e.getKey());
				}
			}
			if (!detainOrgs.isEmpty()){
				builder.add("entity.number", "not in", detainOrgs);
			}
			// Create-type rule: with adjustments and create type CHECK_CREATE only CHECK_CREATE
			// records; with adjustments otherwise every type except CHECK_CREATE; without
			// adjustments every type except CHECKADJUST_CREATE.
			if(ctx.isIncludeADJ()){
				if(param.getCreateTypeEnum() != null && CheckCreateTypeEnum.CHECK_CREATE == param.getCreateTypeEnum()){
					builder.add("createtype", "=", CheckCreateTypeEnum.CHECK_CREATE.value);
				}else{
					builder.add("createtype", "!=", CheckCreateTypeEnum.CHECK_CREATE.value);
				}
			} else {
				builder.add("createtype", "!=", CheckCreateTypeEnum.CHECKADJUST_CREATE.value);
			}
			//使用对账范围过滤
			builder.add("checktmpl", "in", ctx.getCheckTmplMap().values().stream()
					.flatMap(a -> a.stream()
							.map(CheckTmpl::getId)).collect(Collectors.<Long>toSet()));
			// The query is limited to the template ids of the whole check-template map, so records
			// of other templates are neither deleted nor retained.
			doc = QueryServiceHelper.query("bcm_checkrecord", selectFields,builder.toArray());
		}
		// Auto-elimination records are deleted; the rest are kept and keyed so doSave skips
		// regenerating them. A repeated key keeps the last id read.
		for (DynamicObject dyn : doc) {
			boolean isAutoElim = dyn.getBoolean("isautoelim");
			Long id = dyn.getLong("id");
			if (isAutoElim) {
				ids.add(id);
				adjustCheckIds.add(id);
			} else {
				retainRecs.put(getRepeatKey(dyn), id);
			}
		}

		// Without auto-elimination records nothing is deleted and the adjustment cleanup is
		// skipped.
		if (ids.size() == 0) {
			return;
		}
		// Check records are deleted before their adjustments are cleaned up.
		DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_checkrecord"), ids.toArray());

		if (adjustCheckIds.size() == 0){
			return;
		}
		// 检查是否生成调整抵销，如果生成了，删除指定调整数据并取消审核状态。
		if (ctx.getCheckParam().isGenerateElim() && ctx.isIncludeADJ()) {
			// Adds the ids from bcm_checkrecordid matching the same filters, so it must run before
			// builder is cleared; the ids set is shared with the adjustment query.
			addDeleteIds(builder,adjustCheckIds);
			builder.clear();
			builder.add("checkrecord", "in", adjustCheckIds);
			// Only AUDIT or COMMIT adjustments linked to the deleted records are collected.
			builder.add("status", "in", new String[] { RptAdjustStatusEnum.AUDIT.status(),RptAdjustStatusEnum.COMMIT.status()});
			List<Long> adjustids = new ArrayList<>(10);
			QueryServiceHelper.query("bcm_rptadjust", "id", builder.toArray()).stream().forEach(e1 ->{
				adjustids.add(e1.getLong("id"));
			});
			// These adjustments go through sycToMDD with false; doSave calls the same helper with
			// true for new ones.
			OperationResult result = AdjustmentServiceHelper.sycToMDD(new OperationResult(),adjustids,false, AdjustTypeEnum.ELIM,ctx.isNeedMonitorDataStatus());
			// Only a failure whose first error code is illegal_entry_org raises an error; other
			// failures do not stop the deletion.
			if (!result.isSuccess()&&"illegal_entry_org".equals(result.getAllErrorInfo().get(0).getErrorCode())){
				throw new KDBizException(ResManager.loadKDString("状态操作失败，请检查调整抵销分录数据正确性", "CheckService_1", "fi-bcm-business", new Object[0]));
			}
			// Adjustment data rows are deleted before their heads, both selected through the
			// deleted record ids.
			BusinessDataWriter.delete("bcm_rptadjustdata", new QFilter[]{new QFilter("adjust.checkrecord", "in", adjustCheckIds)});
			BusinessDataWriter.delete("bcm_rptadjust", new QFilter[]{new QFilter("checkrecord", "in", adjustCheckIds)});
		}
	}

	/**
	 * Builds one bcm_checkrecordid row per auto-elimination record, copying the model, scene,
	 * year, period, entity, currency and first-entry organisation fields together with the record
	 * id, and saves them in one call when any exist.
	 */
	private void saveDeletedCheckId(DynamicObjectCollection doc){
		// 记录被删除的系统自动生成的对账记录id
		List<DynamicObject> lst = new ArrayList<>(doc.size());
		for (DynamicObject dyn : doc) {
			DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("bcm_checkrecordid");
			if (!dyn.getBoolean("isautoelim")) {
				continue;
			}
			rec.set("model", dyn.get("model"));
			rec.set("scene", dyn.get("scene"));
			rec.set("year", dyn.get("year"));
			rec.set("period", dyn.get("period"));
			rec.set("entity", dyn.get("entity"));
			rec.set("currency", dyn.get("currency"));
			rec.set("deletedcheckid", dyn.get("id"));
			rec.set("org", dyn.get("entryentity.entryorg"));
			rec.set("mycompany", dyn.get("entryentity.entrymycompany"));
			rec.set("company", dyn.get("entryentity.entrycompany"));
			lst.add(rec);
		}

		if (lst.size() > 0) {
			SaveServiceHelper.save(lst.get(0).getDynamicObjectType(), lst.toArray(new Object[0]));
		}
	}

	/**
	 * Reuses the record filters against bcm_checkrecordid: the isautoelim, process.number,
	 * createtype and checktmpl filters are dropped, and filters on the entry organisation fields
	 * are rebuilt on that entity's own columns.
	 */
	private void addDeleteIds(QFBuilder builder ,Set<Long> ids) {
		List<QFilter> qfs = new ArrayList<>(10);
		for(QFilter qf : builder.toArray()){
			String property = qf.getProperty();
			if ("isautoelim".equals(property) || "process.number".equals(property) || "createtype".equals(property) || "checktmpl".equals(property)) {
				continue;
			}
			// Matching is by the filter's property; the rebuilt filter compares mycompany or
			// company (or org or company) with the filter's value using "=".
			if ("entryentity.entrymycompany.number".equals(property)) {
				qfs.add(new QFilter("mycompany.number", "=", qf.getValue()).or("company.number", "=", qf.getValue()));
			} else if ("entryentity.entryorg.number".equals(property)) {
				qfs.add(new QFilter("org.number", "=", qf.getValue()).or("company.number", "=", qf.getValue()));
			} else {
				qfs.add(qf);
			}
		}

		// Every deleted id found is added to the caller's set, so the adjustment query in doDelete
		// also covers these records.
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_checkrecordid", "deletedcheckid", qfs.toArray(new QFilter[0]));
		doc.forEach(e -> ids.add(e.getLong("deletedcheckid")));
		// 只保留属于当前对账模板的记录
		List<Long> deletedcheckid = doc.stream().map(e -> e.getLong("deletedcheckid")).collect(Collectors.toList());
		DynamicObject[] checkids = BusinessDataServiceHelper.load("bcm_checkrecord",
				"id,checktmpl", new QFilter("id", "in", deletedcheckid).toArray());
		Arrays.stream(checkids).forEach(e ->{
			if(!ctx.getCheckTmplMap().entrySet().stream()
					.flatMap(a -> a.getValue().stream())
					.map(p->p.getId())
					.collect(Collectors.toList())
					.contains(e.getLong("checktmpl.id"))){
				ids.remove(e.getLong("id"));
			}
		});

		// Removes the bcm_checkrecordid rows of the remaining ids.
		BusinessDataWriter.delete("bcm_checkrecordid", new QFilter[] { new QFilter("deletedcheckid", "in", ids) });
	}

	/**
	 * 保存对账记录及生成的调整抵销。
	 */
	private void doSave(ICheckContext ctx,
						List<CheckRecord> recs) throws Exception {
		// Saves check records, then, when adjustments are included and elimination generation is
		// on, the adjustment heads and data rows, rebuilds linkage and syncs the adjustments.
		// Closed-period organisations lose their adjustments and are reported through
		// "AllInOneSubmitted".
		if (recs != null && !recs.isEmpty()) {
			// 非私有账簿下升级单位的对账调整在此处拦截，不保存
			if (!ctx.isSpptMyCompany() && ctx.getCsteUnLeafEntitySet().contains(ctx.getEntity().p2)
					&& CheckCreateTypeEnum.CHECKADJUST_CREATE == ctx.getCheckParam().getCreateTypeEnum()) {
				// Without my-company support, a CHECKADJUST_CREATE run for an organisation in the
				// CSTE non-leaf set saves nothing.
				return;
			}
			// Capacity is taken before retained records are removed; later list indexes refer to
			// recs after the removal.
			int size = recs.size();
			List<DynamicObject> recDynaObj = new ArrayList<>(size);
			List<DynamicObject> elimDynaObj = new ArrayList<>(size);
			List<DynamicObject> elimDataDynaObj = new ArrayList<>(10);
			Set<Long> linkSourceAdjustId = new HashSet<>(16);
			List<Long> elimDynaPks = new ArrayList<>(10);
			Map<String, Long> retainRecs = (Map<String, Long>) ctx.getProperty("retainRecs");
			// A record whose key matches a retained manual record is dropped, so manual records
			// are never duplicated by the automatic run.
			recs.removeIf(e -> retainRecs.containsKey(getRepeatKey(e)));
			// 没有要保存的，返回。
			if (recs.isEmpty()) {
				// Nothing is left to save once every record matched a retained one.
				return;
			}

			// Check numbers are fetched in one batch for all remaining records.
			Map<Long, String> checkNumbers = CheckRecordHelper.batchQueryCheckNumber(ctx, recs);
			Map<String, String> elimNumbers = new HashMap<>();
			List<String> adjustNumbers = new ArrayList<>(recs.size());
			// Batch difference: one code-rule number per record, where index i matches
			// recs.get(i). Otherwise numbers come keyed by entity id, elimination type number and
			// template id.
			if (ctx.isBatchDiff()) {// 批量差异时每条对账记录单独取调整抵销编号
				DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
				dy.set("createtime", TimeServiceHelper.now());
				String[] numbers = CodeRuleServiceHelper.getBatchNumber("bcm_rptadjust", dy, null,
						recs.size());
				for (String number : numbers) {
					adjustNumbers.add(number);
				}
			} else {
				elimNumbers = CheckRecordHelper.batchQueryElimNumber(ctx, recs);
			}

			// Shared by every call that builds data rows, so counts carry across records.
			Map<String, Integer> countMap = new HashMap<>(16);
			for (int i = 0; i < recs.size(); i++) {
				CheckRecord rec = recs.get(i);
				DynamicObject checkInfo = CheckRecordHelper.buildCheckDynamicObject(ctx, rec, checkNumbers);
				// Status rules: records needing elimination become CONFIRMED when generation is
				// on, otherwise UNCONFIRM, and their difference items are cleared; diff mode 3
				// with a non-zero difference only clears them; diff mode 5 is CONFIRMED.
				if (isGenerateElim(rec)) {// 差异数据差异为零时按正常对账处理
					checkInfo.set("status", ctx.getCheckParam().isGenerateElim() ? CheckStatusEnum.CONFIRMED.getValue()
							: CheckStatusEnum.UNCONFIRM.value);
					// 设置差异实体不需要抵销
					handleDiffItems(checkInfo);
				} else if (rec.getDiffMode() == 3 && rec.getDifference().compareTo(BigDecimal.ZERO) != 0) {// 批次差异，但是有差异不调整只生成差异数据
					// Diff mode 3 with a non-zero difference keeps its status and only gets its
					// difference items cleared, generating no elimination.
					handleDiffItems(checkInfo);
				} else if (rec.getDiffMode() == 5) {
					checkInfo.set("status", CheckStatusEnum.CONFIRMED.getValue());
				}
				recDynaObj.add(checkInfo);
				// 生成调整单数据
				if (isGenerateElim(rec) && ctx.getCheckParam().isGenerateElim()) {
					// An adjustment is built only when the record needs elimination and the
					// parameters ask for generation.
					DynamicObject elimInfo;
					if (ctx.isBatchDiff()) {
						elimInfo = CheckRecordHelper.buildElimDynamicObject(ctx, rec, checkInfo.getLong("id"),
								adjustNumbers.get(i), null);
						elimDynaObj.add(elimInfo);
					} else {
						// Without batch difference, records with the same entity, elimination type
						// and template share one adjustment head found by number; the head keeps
						// the check id of the first record that built it.
						String elimNumber = elimNumbers.get(rec.getEntityid() + "&"
								+ ElimTypeEnum.getEnum(rec.getElimType()).getNumber() + "&" + rec.getTmpl().getId());
						Optional<DynamicObject> optElimInfo = elimDynaObj.stream()
								.filter(dy -> dy.getString("number").equals(elimNumber)).findFirst();
						if (optElimInfo.isPresent()) {
							elimInfo = optElimInfo.get();
						} else {
							elimInfo = CheckRecordHelper.buildElimDynamicObject(ctx, rec, checkInfo.getLong("id"),
									elimNumber, null);
							elimDynaObj.add(elimInfo);
						}
					}
					// This number may be blanked before saving if the head is removed or no data
					// row belongs to this record.
					checkInfo.set("adjustnumber", elimInfo.getString("number"));
					DynamicObjectCollection elimDataColl = CheckRecordHelper.buildElimDataDynamicObject(ctx, rec,
							elimInfo, checkInfo.getString("number"), EntrySourceEnum.CHECKAUTOCREATE, countMap);
					elimDataDynaObj.addAll(elimDataColl);
					// Heads of templates with islinkage 1 are collected for linkage rebuilding.
					DynamicObject checkTmpl = BusinessDataServiceHelper.loadSingleFromCache(rec.getTmpl().getId(),
							"bcm_checktmpl");
					if (checkTmpl.getInt("islinkage") == 1) {
						linkSourceAdjustId.add(elimInfo.getLong("id"));
					}
					// Shared heads put the same id here more than once, because this is a list.
					elimDynaPks.add(elimInfo.getLong("id"));
				}
			}

			// 检测生成的抵销匹配的期间管理是否开启，如果没开启，认为是非自动对账数据，不进行保存
			List<String> orgNumber = new ArrayList<>(16);
			// checkPeriodStatusOpen drops heads whose organisation period is not open and fills
			// orgNumber with those organisations; checkAdjustData then drops heads left with no
			// data rows. Both add the numbers of removed heads to removedElimNum.
			Set<String> removedElimNum = checkPeriodStatusOpen(elimDynaObj, elimDataDynaObj, orgNumber, linkSourceAdjustId);
			// 如果检查周期管理之后丢了调整单, 根据调整单信息中排除调整单分录
			checkAdjustData(removedElimNum, elimDynaObj, elimDataDynaObj, linkSourceAdjustId);

			// A record whose head was removed, or whose number matches no remaining data row's
			// groupnum, gets a blank " " adjustment number before saving.
			if (recDynaObj.size() > 0) {
				Set<String> groupnums = elimDataDynaObj.stream().map(e -> e.getString("groupnum"))
						.collect(Collectors.toSet());
				recDynaObj.forEach(e -> {
					if (removedElimNum.contains(e.getString("adjustnumber"))
							|| !groupnums.contains(e.getString("number"))) {
						e.set("adjustnumber", " ");
					}
				});
				DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("bcm_checkrecord");
				SaveServiceHelper.save(rec.getDynamicObjectType(), recDynaObj.toArray(new Object[0]));
			}

			// Without adjustments the run ends after saving records; no adjustments are saved and
			// closed-period organisations are not reported.
			if(!ctx.isIncludeADJ()){
				return;
			}

			if (ctx.getCheckParam().isGenerateElim()) {
				// 期间管理未打开的组织，需要记录进面板
				if (orgNumber.size() != 0) {
					// Each closed-period organisation gets a -2L marker in "AllInOneSubmitted",
					// creating the map or its set when missing; afterExecute merges the map into
					// the result.
					orgNumber.stream().forEach(e -> {
						Map<String, Set<Long>> subMap = (Map<String, Set<Long>>) ctx.getProperty("AllInOneSubmitted");
						if (subMap == null) {
							subMap = new HashMap<>();
						}
						if (subMap.get(e) != null) {
							subMap.get(e).add(-2L);
						} else {
							subMap.put(e, Sets.newHashSet(-2L));
						}
						ctx.putProperty("AllInOneSubmitted", subMap);
					});
				}
				// Heads are saved before their data rows.
				if (elimDynaObj.size() > 0) {
					DynamicObject elim = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
					SaveServiceHelper.save(elim.getDynamicObjectType(), elimDynaObj.toArray(new Object[0]));
				}
				if (elimDataDynaObj.size() > 0) {
					// Pads sequence numbers and sets display order before the data rows are saved.
					dealElimDataSeq(elimDataDynaObj);
					DynamicObject elimdata = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
					SaveServiceHelper.save(elimdata.getDynamicObjectType(), elimDataDynaObj.toArray(new Object[0]));
					// 联动规则的影响数加载到源头
					if (linkSourceAdjustId.size() > 0) {
						// Linkage is rebuilt from the source adjustments only after their data
						// rows are saved.
						LinkageMappingService.newObject(linkSourceAdjustId, EntrySourceEnum.CHECKLINKAGECREATE)
								.rebuildLinkage();
					}
					// 上面可能加了联动，查询联动源头一块提交
					List<Object> linkIds = QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust",
							new QFilter("linkagelinksource", "in", elimDynaPks).toArray(),
							null, -1);
					// Adjustments whose linkagelinksource is one of the new heads are added so
					// they are synced together with them.
					if (linkIds != null) {
						for (Object linkId : linkIds) {
							elimDynaPks.add(Long.valueOf(linkId.toString()));
						}
					}
					// Syncs all new and linked adjustments with true; only an illegal_entry_org
					// first error raises an error.
					OperationResult result = AdjustmentServiceHelper.sycToMDD(new OperationResult(), elimDynaPks, true,AdjustTypeEnum.ELIM,ctx.isNeedMonitorDataStatus());
					if (!result.isSuccess()&&"illegal_entry_org".equals(result.getAllErrorInfo().get(0).getErrorCode())){
						throw new KDBizException(ResManager.loadKDString("状态操作失败，请检查调整抵销分录数据正确性", "CheckService_1", "fi-bcm-business", new Object[0]));
					}
				}
			}
		}
	}

	/**
	 * Removes heads that no data row references, adds their numbers to removedElimNum (the set
	 * doSave later reads) and drops their ids from the linkage set.
	 */
	private void checkAdjustData(Set<String> removedElimNum, List<DynamicObject> heads, List<DynamicObject> entry
			, Set<Long> linkSourceAdjustId) {
		Set<Long> adjust = entry.stream().map(e -> e.getLong("adjust")).collect(Collectors.toSet());
		Set<Long> removeAdjustIds = new HashSet<>(16);
		Iterator<DynamicObject> iterator = heads.iterator();
		while (iterator.hasNext()) {
			DynamicObject e = iterator.next();
			if (!adjust.contains(e.getLong("id"))) {
				removedElimNum.add(e.getString("number"));
				removeAdjustIds.add(e.getLong("id"));
				iterator.remove();
			}
		}
		linkSourceAdjustId.removeAll(removeAdjustIds);
	}

	/**
	 * Zero-pads each data row's dseq to the digit count of its adjustment's row count, then sets
	 * the display order by sequence across all adjustments.
	 */
	private void dealElimDataSeq(List<DynamicObject> elimDataDynaObj) {
		// 特殊处理，补充占位的0
		Map<Long, List<DynamicObject>> adjustGroup = elimDataDynaObj.parallelStream()
				.collect(Collectors.groupingBy(e -> e.getLong("adjust")));
		// Example: an adjustment with 12 rows gives width 2, so dseq 3 becomes "03"; with 9 rows
		// the width is 1 and dseq stays "3".
		elimDataDynaObj.forEach(e -> {
			int size = String.valueOf(adjustGroup.get(e.getLong("adjust")).size()).length();
			e.set("dseq", String.format("%0" + size + "d", e.getInt("dseq")));
		});

		AdjustConvertUtil.setAdjustDataShowSeqByMoreAdjust(elimDataDynaObj, AdjustDataSortRuleEnum.SEQ_SORT);
	}

	private void handleDiffItems(DynamicObject info) {
		DynamicObjectCollection doc = info.getDynamicObjectCollection("entryentity");
		doc.forEach(item -> {
			// Non-merge entries copy their debit and credit into the elimination amounts before
			// difference items are zeroed; a non-merge difference item therefore keeps its
			// original amounts in the elimination fields while its debit and credit become zero.
			if (!item.getBoolean("merge")){
				// 非合并项把借贷金额赋值给抵销金额
				item.set("entrydebelimval", item.get("entrydebit"));
				item.set("entrycreelimval", item.get("entrycredit"));
			}
			if (item.getBoolean("isdiffitem")) {
				item.set("entrydebit", BigDecimal.ZERO);
				item.set("entrycredit", BigDecimal.ZERO);
			}
		});
	}

	private Set<String> checkPeriodStatusOpen(List<DynamicObject> elimDynaObj, List<DynamicObject> elimDataDynaObj
			, List<String> orgNumber, Set<Long> linkSourceAdjustId) {
		Set<String> removedElimNumber = new HashSet<>(16);
		// 判断期间管理开关是否打开
		boolean periodManage = ConfigServiceHelper.getBoolParam(ctx.getModel().p1, "CM012");
		// Applies only when the model's CM012 parameter is on and some heads exist; otherwise an
		// empty set is returned and orgNumber stays empty.
		if (periodManage && !CollectionUtils.isEmpty(elimDynaObj)) {
			Set<Long> orgIds = new HashSet<>(16);
			for (DynamicObject elimDyn : elimDynaObj) {
				orgIds.add(elimDyn.getLong("entity"));
			}
			// 查询orgid->number
			QFilter qf = new QFilter("id", "in", orgIds);
			DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,number", new QFilter[] { qf });
			Set<String> orgNumbers = new HashSet<>(16);
			Map<String, Long> orgMap = new HashMap<>(16);
			for (DynamicObject org : orgs) {
				orgNumbers.add(org.getString("number"));
				orgMap.put(org.getString("number"), org.getLong("id"));
			}
			// 根据组织的number是否报表处于编辑状态得出需要放到面板的组织和取消生成的组织
			CheckParam checkParam = ctx.getCheckParam();
			// Returns the organisation numbers whose "entrystatus" period status is open for the
			// check model, scene, year and period.
			Set<String> orgNumbersOpen = PeriodSettingHelper.batchSelectPeriodStatusOpen(checkParam.getModel().p1,
					orgNumbers,checkParam.getScene().p1, checkParam.getYear().p1, checkParam.getPeriod().p1, "entrystatus");
			// orgNumber first gets every head organisation, then the open ones are removed,
			// leaving the closed ones for doSave to report.
			orgNumber.addAll(orgNumbers);
			Set<Long> orgIdsOpen = new HashSet<>(16);
			for (String orgOpen : orgNumbersOpen) {
				orgNumber.remove(orgOpen);
				orgIdsOpen.add(orgMap.get(orgOpen));
			}
			// 将报表没有打开的抵销去除
			Set<Long> removeAdjustIds = new HashSet<>(16);
			// Iterates backwards so removing by index does not skip the next element; heads of
			// closed organisations are removed and their numbers and ids recorded.
			for (int i = elimDynaObj.size() - 1; i >= 0; i--) {
				if (!orgIdsOpen.contains(elimDynaObj.get(i).getLong("entity"))) {
					removeAdjustIds.add(elimDynaObj.get(i).getLong("id"));
					removedElimNumber.add(elimDynaObj.get(i).getString("number"));
					elimDynaObj.remove(i);
				}
			}
			// Data rows of removed heads are dropped the same way.
			for (int i = elimDataDynaObj.size() - 1; i >= 0; i--) {
				if (removeAdjustIds.contains(elimDataDynaObj.get(i).getLong("adjust"))) {
					elimDataDynaObj.remove(i);
				}
			}
			linkSourceAdjustId.removeAll(removeAdjustIds);
			return removedElimNumber;
		}
		return removedElimNumber;
	}

	/**
	 * 是否需要生成调整抵销。
	 *
	 * @return 需要，返回true。否则，false。
	 */
	private boolean isGenerateElim(CheckRecord e) {
		// Diff modes 1, 2, 4, 6 and 7 need elimination; mode 3 needs it only with a zero
		// difference, because && binds tighter than ||; mode 5 and every other mode never need it.
		// E.g. mode 3 with difference 0 and no explicit check currency returns true.
		boolean isAuto = e.getDiffMode() == 1 || e.getDiffMode() == 2 || e.getDiffMode() == 6 || e.getDiffMode() == 7
				|| e.getDiffMode() == 4 || e.getDiffMode() == 3 && e.getDifference().compareTo(BigDecimal.ZERO) == 0;

		// 指定的对账币种与合并组织的币种不一致时，不需要生成调整抵销。
		boolean isSameCurrency = Boolean.TRUE;
		// With an explicit check currency and a loaded currency map, elimination also requires
		// that currency to equal the currency of the record's merge organisation.
		if (ctx.getCheckParam().getCurrency() != null && ctx.getEntCurrencyMapped() != null) {
			String mergeOrgCurrency = ctx.getEntCurrencyMapped()
					.get(getCacheNumberById(ctx, PresetConstant.ENTITY_DIM, e.getEntityid()));
			isSameCurrency = ObjectUtils.equals(ctx.getCheckParam().getCurrency().p2, mergeOrgCurrency);
		}

		return isAuto && isSameCurrency;
	}

	private IMDResultSet queryCheckData(ICheckContext ctx,
			String process) {
		SQLBuilder sql = new SQLBuilder(ctx.getModel().p2);
		// 查询度量
		sql.addSelectField(ctx.getSelectField());
		sql.addMeasures(ctx.getMeasures());
		// 控制非空不输出
		sql.setIncludeNull(false);

		// 范围
		ctx.getScopes().forEach(e -> {
			if (!PresetConstant.PROCESS_DIM.equals(e.p1) && !PresetConstant.ENTITY_DIM.equals(e.p1)
					&& !PresetConstant.CURRENCY_DIM.equals(e.p1)) {
				sql.addFilter(e.p1, e.p2);
			}
		});
		sql.addFilter(PresetConstant.PROCESS_DIM, process); // 过程
		// Leaf organisations become the default internal-company filter when the parameters give
		// none.
		String[] leafEntities = ctx.getLeafEntitySet().toArray(new String[0]);
		// An empty adjustment entity set returns an empty result without querying.
		if (CollectionUtils.isEmpty(ctx.getAdjEntitySet())) {
			// 没有需要对账的组织，直接返回
			return new MDResultSet();
		}
		String[] adjEntities;
		// "TARPT" keeps the virtual "parent_child" numbers; other processes use only the child, so
		// "P1_C2" becomes "C2" and duplicates collapse.
		if ("TARPT".equals(process)) {
			adjEntities = ctx.getAdjEntitySet().toArray(new String[0]);
		} else {
			adjEntities = ctx.getAdjEntitySet().stream().map(e -> {
				String orgNum = e;
				if (e.contains("_")) {
					orgNum = e.split("_")[1];
				}
				return orgNum;
			}).collect(Collectors.<String>toSet()).toArray(new String[0]);
		}
		String[] icNumbers = ctx.getCheckParam().getIcNumbers();
		if (icNumbers == null || icNumbers.length == 0) {
			icNumbers = leafEntities;
		}
		MDResultSet result;
		if (ctx.isCompany()) {
			// For "TARPT" the company is widened by trans2WithParentEntity; when that yields
			// nothing an empty result is returned.
			String[] entities = "TARPT".equals(process)
					? EntityServiceHelper.trans2WithParentEntity(ctx, ctx.getEntity().p2)
					: new String[] { ctx.getEntity().p2 };
			if (entities.length == 0) {
				return new MDResultSet();
			}
			sql.addFilter(PresetConstant.ENTITY_DIM, entities);
			// 私有账簿，组织成员是职能，公司在我方公司维度
			if (ctx.isSpptMyCompany()) {
				// With my-company support the entity filter holds the adjustment entities and the
				// company goes into the my-company dimension.
				sql.replaceOrAddFilter(PresetConstant.ENTITY_DIM, adjEntities); // 职能
				sql.addFilter(PresetConstant.MYCOMPANY_DIM, ctx.getEntity().p2);// 公司
			}
			sql.addFilter(PresetConstant.INTERNALCOMPANY_DIM, icNumbers);// 内部对象
			result = OlapServiceHelper.queryData(sql);

			// 反向查询：内部对象为当前组织的数据
			sql.replaceOrAddFilter(PresetConstant.ENTITY_DIM, adjEntities); // 职能
			if (ctx.isSpptMyCompany()) {
				sql.replaceOrAddFilter(PresetConstant.MYCOMPANY_DIM, icNumbers);// 公司
			}
			sql.replaceOrAddFilter(PresetConstant.INTERNALCOMPANY_DIM, ctx.getEntity().p2);// 内部对象
			MDResultSet result2 = OlapServiceHelper.queryData(sql);
			result.merger(result2);
		} else {
			sql.addFilter(PresetConstant.ENTITY_DIM, adjEntities); // 职能
			if (ctx.isSpptMyCompany()) {
				sql.addFilter(PresetConstant.MYCOMPANY_DIM, leafEntities); // 公司
			}
			sql.addFilter(PresetConstant.INTERNALCOMPANY_DIM, icNumbers);// 内部对象
			result = OlapServiceHelper.queryData(sql);
		}
		// 私有账簿存在升级单位时，合并升级单位的调整数据
		if ("TARPT".equals(process) && ctx.isSpptMyCompany()
				&& !CollectionUtils.isEmpty(ctx.getSrptUnLeafEntitySet())) {
			// With my-company support and CSTE non-leaf organisations, their TADJ data, relabelled
			// "TARPT", is merged in.
			MDResultSet adjResult = queryCheckDataForSRPTADJ(ctx);
			result.merger(adjResult);
		}
		// 非私有账簿时合并非叶子组织的调整数据
		if ("TARPT".equals(process) && !ctx.isSpptMyCompany() && ConfigServiceHelper.isHwApp()) {
			// Without my-company support and when isHwApp is true, TADJ data of non-leaf
			// organisations is merged in without relabelling.
			MDResultSet mdResultSet = queryCheckDataForADJ(ctx);
			result.merger(mdResultSet);
		}
		return result;
	}

	// 查询升级单位的调整数据，并将过程替换为TARPT
	private MDResultSet queryCheckDataForSRPTADJ(ICheckContext ctx) {
		// Queries TADJ data of the SRPT non-leaf organisations (widened by trans2WithParentEntity)
		// and relabels its process column as "TARPT" so it merges into TARPT check data.
		SQLBuilder sql = new SQLBuilder(ctx.getModel().p2);
		// 查询度量
		sql.addSelectField(ctx.getSelectField());
		sql.addMeasures(ctx.getMeasures());
		// 控制非空不输出
		sql.setIncludeNull(false);

		// 范围
		ctx.getScopes().forEach(e -> {
			if (!PresetConstant.PROCESS_DIM.equals(e.p1) && !PresetConstant.ENTITY_DIM.equals(e.p1)
					&& !PresetConstant.CURRENCY_DIM.equals(e.p1)) {
				sql.addFilter(e.p1, e.p2);
			}
		});
		sql.addFilter(PresetConstant.PROCESS_DIM, "TADJ"); // 过程
		String[] leafEntities = ctx.getLeafEntitySet().toArray(new String[0]);
		// No organisations to query returns an empty result.
		String[] srptUnLeafEntities = EntityServiceHelper.trans2WithParentEntity(ctx, ctx.getSrptUnLeafEntitySet()).toArray(new String[0]);
		if (srptUnLeafEntities.length == 0) {
			// 没有需要查询的组织，直接返回
			return new MDResultSet();
		}
		String[] icNumbers = ctx.getCheckParam().getIcNumbers();
		if (icNumbers == null || icNumbers.length == 0) {
			icNumbers = leafEntities;
		}
		MDResultSet result;
		if (ctx.isCompany()) {
			sql.addFilter(PresetConstant.ENTITY_DIM, srptUnLeafEntities); // 职能
			sql.addFilter(PresetConstant.MYCOMPANY_DIM, ctx.getEntity().p2); // 公司
			sql.addFilter(PresetConstant.INTERNALCOMPANY_DIM, icNumbers);// 内部对象
			result = OlapServiceHelper.queryData(sql);
			// 反向查询：内部对象为当前组织的数据
			sql.replaceOrAddFilter(PresetConstant.MYCOMPANY_DIM, icNumbers);
			// Reverse query in company mode: my-company filter from the internal-company numbers
			// and the current organisation as internal company.
			sql.replaceOrAddFilter(PresetConstant.INTERNALCOMPANY_DIM, ctx.getEntity().p2); // 内部对象
			MDResultSet result2 = OlapServiceHelper.queryData(sql);
			result.merger(result2);
		} else {
			sql.addFilter(PresetConstant.ENTITY_DIM, srptUnLeafEntities); // 职能
			sql.addFilter(PresetConstant.MYCOMPANY_DIM, leafEntities); // 公司
			sql.addFilter(PresetConstant.INTERNALCOMPANY_DIM, icNumbers); // 内部对象
			result = OlapServiceHelper.queryData(sql);
		}

		// Relabelling happens after both queries are merged.
		changeResultDimMem(result);

		return result;
	}

	private void changeResultDimMem(MDResultSet result) {
		// 替换查询得到数据的process为TARPT
		if (result.getFetchSize() > 0) {
			// A result without a process column is left unchanged.
			int index = result.getMetaData().getColIndex(PresetConstant.PROCESS_DIM);
			if (index == -1) {
				return;// 为-1时，直接返回
			}
			MDColumn colum = result.getMetaData().getColumnMeta(PresetConstant.PROCESS_DIM);
			// Rewinds before rewriting every row, so the caller must read it from the start again.
			result.beforeFirst();
			while (result.next()) {
				Row row = result.getRow();
				row.replaceColumnValue(colum.getColIndex(), "TARPT");
			}
		}
	}

	// 查询非叶子组织的调整数据
	private MDResultSet queryCheckDataForADJ(ICheckContext ctx) {
		// Queries TADJ data of non-leaf organisations widened by trans2WithParentEntity with true;
		// the empty case returns an empty result.
		SQLBuilder sql = new SQLBuilder(ctx.getModel().p2);
		// 查询度量
		sql.addSelectField(ctx.getSelectField());
		sql.addMeasures(ctx.getMeasures());
		// 控制非空不输出
		sql.setIncludeNull(false);

		// 范围
		ctx.getScopes().forEach(e -> {
			if (!PresetConstant.PROCESS_DIM.equals(e.p1) && !PresetConstant.ENTITY_DIM.equals(e.p1)
					&& !PresetConstant.CURRENCY_DIM.equals(e.p1)) {
				sql.addFilter(e.p1, e.p2);
			}
		});
		sql.addFilter(PresetConstant.PROCESS_DIM, "TADJ"); // 过程
		String[] unLeafEntities = EntityServiceHelper.trans2WithParentEntity(ctx, ctx.getUnLeafEntitySet(), true)
				.toArray(new String[0]);
		if (unLeafEntities.length == 0) {
			// 没有需要查询的组织，直接返回
			return new MDResultSet();
		}
		// The default internal-company filter covers leaf and non-leaf organisations, but it is
		// used only in the non-company branch.
		Set<String> allOrgs = new HashSet<>();
		allOrgs.addAll(ctx.getLeafEntitySet());
		allOrgs.addAll(ctx.getUnLeafEntitySet());
		String[] allOrgsArray = allOrgs.toArray(new String[0]);
		String[] icNumbers = ctx.getCheckParam().getIcNumbers();
		if (icNumbers == null || icNumbers.length == 0) {
			icNumbers = allOrgsArray;
		}

		MDResultSet result;
		// In company mode only one query runs, taking rows whose internal company is the current
		// organisation.
		if (ctx.isCompany()) {
			sql.addFilter(PresetConstant.ENTITY_DIM, unLeafEntities); // 职能
			if (ctx.isSpptMyCompany()) {
				sql.replaceOrAddFilter(PresetConstant.MYCOMPANY_DIM, ctx.getUnLeafEntitySet().toArray(new String[0])); // 公司
			}
			sql.replaceOrAddFilter(PresetConstant.INTERNALCOMPANY_DIM, ctx.getEntity().p2); // 内部对象
			return OlapServiceHelper.queryData(sql);
		}
		sql.addFilter(PresetConstant.ENTITY_DIM, unLeafEntities); // 职能
		if (ctx.isSpptMyCompany()) {
			sql.addFilter(PresetConstant.MYCOMPANY_DIM, ctx.getUnLeafEntitySet().toArray(new String[0])); // 公司
		}
		sql.addFilter(PresetConstant.INTERNALCOMPANY_DIM, icNumbers); // 内部对象
		result = OlapServiceHelper.queryData(sql);
		return result;

	}

	private IMDResultSet queryRawData(ICheckContext ctx) {
		// Rpt is always queried; ADJ rows are merged in only when adjustments are included.
		IMDResultSet rs1 = queryRawData(ctx, "Rpt");// 不管是什么组织，都查询Rpt
		if (ctx.isIncludeADJ()) {// 转换调整对账，查询ADJ
			IMDResultSet rs3 = queryRawData(ctx, "ADJ");
			rs1.merger(rs3);
		}

		return rs1;
	}

	private IMDResultSet queryRawData(ICheckContext ctx,
			String process) {
		// Unlike queryCheckData, null values are kept, as the conversion and calculation steps
		// need them. Scope filters skip process, entity and currency.
		SQLBuilder sql = new SQLBuilder(ctx.getModel().p2);
		// 查询度量
		sql.addSelectField(ctx.getSelectField());
		sql.addMeasures(ctx.getMeasures());
		// 控制非空输出，用于计算tc,ec等数据。
		sql.setIncludeNull(true);
		// 范围
		ctx.getScopes().forEach(e -> {
			if (!PresetConstant.PROCESS_DIM.equals(e.p1) && !PresetConstant.ENTITY_DIM.equals(e.p1)
					&& !PresetConstant.CURRENCY_DIM.equals(e.p1)) {
				sql.addFilter(e.p1, e.p2);
			}
		});
		sql.addFilter(PresetConstant.PROCESS_DIM, process); // 过程
		String[] unLeafEntities = ctx.getUnLeafEntitySet().toArray(new String[0]);
		String[] leafEntities = ctx.getLeafEntitySet().toArray(new String[0]);
		// 全部组织，含父组织_子组织形式的虚拟组织
		Set<String> totalEntity = new HashSet<>(16);
		// Leaf and non-leaf organisations widened with parent forms; an empty result of that
		// returns an empty result set for every process.
		totalEntity.addAll(ctx.getUnLeafEntitySet());
		totalEntity.addAll(ctx.getLeafEntitySet());
		String[] totalEntityArray = EntityServiceHelper.trans2WithParentEntity(ctx, totalEntity).toArray(new String[0]);
		// 需要查询的组织为0，不进行数据查询
		if (totalEntityArray.length == 0) {
			return new MDResultSet();
		}

		if ("Rpt".equals(process)) {
			// Leaf organisations, plus the CSTE non-leaf ones when my-company support is on and
			// that set is not empty.
			Set<String> leafAndCsteEntitys = new HashSet<>(ctx.getLeafEntitySet());
			// 只有私有账簿并且有升级单位的情况才需要取升级单位数据
			if (ctx.isSpptMyCompany() && !ctx.getCsteUnLeafEntitySet().isEmpty()) {
				leafAndCsteEntitys.addAll(ctx.getCsteUnLeafEntitySet());
			}
			// Company mode merges the current organisation's rows against leaf counterparts with
			// the rows of those organisations whose internal company is the current one.
			if (ctx.isCompany()) {
				sql.addFilter(PresetConstant.ENTITY_DIM, ctx.getEntity().p2);
				if (ctx.isSpptMyCompany()) {
					sql.addFilter(PresetConstant.MYCOMPANY_DIM, ctx.getEntity().p2);
				}
				sql.addFilter(PresetConstant.INTERNALCOMPANY_DIM, leafEntities);
				MDResultSet result = OlapServiceHelper.queryData(sql);

				sql.replaceOrAddFilter(PresetConstant.ENTITY_DIM, leafAndCsteEntitys.toArray(new String[0]));
				if (ctx.isSpptMyCompany()) {
					sql.replaceOrAddFilter(PresetConstant.MYCOMPANY_DIM, leafEntities);
				}
				sql.replaceOrAddFilter(PresetConstant.INTERNALCOMPANY_DIM, ctx.getEntity().p2);
				MDResultSet result2 = OlapServiceHelper.queryData(sql);
				result.merger(result2);
				return result;
			} else {
				sql.addFilter(PresetConstant.ENTITY_DIM, leafAndCsteEntitys.toArray(new String[0])); // 职能
				if (ctx.isSpptMyCompany()) {
					sql.addFilter(PresetConstant.MYCOMPANY_DIM, leafEntities); // 公司
				}
				sql.addFilter(PresetConstant.INTERNALCOMPANY_DIM, leafEntities); // 内部对象
				return OlapServiceHelper.queryData(sql);
			}
		} else if ("CSTE".equals(process)) {
			// CSTE data: the same forward and reverse pattern with non-leaf organisations as
			// entities.
			if (ctx.isCompany()) {
				sql.addFilter(PresetConstant.ENTITY_DIM, unLeafEntities); // 职能
				if (ctx.isSpptMyCompany()) {
					sql.addFilter(PresetConstant.MYCOMPANY_DIM, ctx.getEntity().p2); // 公司
				}
				sql.addFilter(PresetConstant.INTERNALCOMPANY_DIM, leafEntities); // 内部对象
				MDResultSet result = OlapServiceHelper.queryData(sql);
				sql.replaceOrAddFilter(PresetConstant.ENTITY_DIM, unLeafEntities); // 职能
				if (ctx.isSpptMyCompany()) {
					sql.replaceOrAddFilter(PresetConstant.MYCOMPANY_DIM, leafEntities); // 公司
				}
				sql.replaceOrAddFilter(PresetConstant.INTERNALCOMPANY_DIM, ctx.getEntity().p2); // 内部对象
				MDResultSet result2 = OlapServiceHelper.queryData(sql);
				result.merger(result2);
				return result;
			} else {
				sql.addFilter(PresetConstant.ENTITY_DIM, unLeafEntities); // 职能
				if (ctx.isSpptMyCompany()) {
					sql.addFilter(PresetConstant.MYCOMPANY_DIM, leafEntities); // 公司
				}
				sql.addFilter(PresetConstant.INTERNALCOMPANY_DIM, leafEntities); // 内部对象
				return OlapServiceHelper.queryData(sql);
			}
		} else { // ADJ

			// ADJ data uses the widened organisation list, virtual numbers included, as entities.
			if (ctx.isCompany()) {
				sql.addFilter(PresetConstant.ENTITY_DIM, totalEntityArray); // 职能
				if (ctx.isSpptMyCompany()) {
					sql.addFilter(PresetConstant.MYCOMPANY_DIM, ctx.getEntity().p2); // 公司
				}
				sql.addFilter(PresetConstant.INTERNALCOMPANY_DIM, leafEntities); // 内部对象
				MDResultSet result = OlapServiceHelper.queryData(sql);
				sql.replaceOrAddFilter(PresetConstant.ENTITY_DIM, totalEntityArray); // 职能
				if (ctx.isSpptMyCompany()) {
					sql.replaceOrAddFilter(PresetConstant.MYCOMPANY_DIM, leafEntities); // 公司
				}
				sql.replaceOrAddFilter(PresetConstant.INTERNALCOMPANY_DIM, ctx.getEntity().p2); // 内部对象
				MDResultSet result2 = OlapServiceHelper.queryData(sql);
				result.merger(result2);
				return result;
			} else {
				sql.addFilter(PresetConstant.ENTITY_DIM, totalEntityArray); // 职能
				if (ctx.isSpptMyCompany()) {
					sql.addFilter(PresetConstant.MYCOMPANY_DIM, leafEntities); // 公司
				}
				// When isHwApp is true the internal-company filter covers all organisations
				// instead of only the leaves.
				if (ConfigServiceHelper.isHwApp()) {
					sql.addFilter(PresetConstant.INTERNALCOMPANY_DIM, totalEntity.toArray(new String[0]));
				} else {
					sql.addFilter(PresetConstant.INTERNALCOMPANY_DIM, leafEntities); // 内部对象
				}
				return OlapServiceHelper.queryData(sql);
			}
		}

	}

	private void calculateTAdj(String entity,
			String currency) {
		// Copies ADJ into TADJ for one entity and currency, limited to the check year, period and
		// scene.
		RunScriptBuilder run = new RunScriptBuilder(ctx.getModel().p2);
		run.addDimensionScope(PresetConstant.ENTITY_DIM, entity); // 职能
		run.addDimensionScope(PresetConstant.CURRENCY_DIM, currency); // 范围：币种
		run.addDimensionScope(PresetConstant.FY_DIM, ctx.getCheckParam().getYear().p2);
		run.addDimensionScope(PresetConstant.PERIOD_DIM, ctx.getCheckParam().getPeriod().p2);
		run.addDimensionScope(PresetConstant.SCENE_DIM, ctx.getCheckParam().getScene().p2);
		run.appendV(PairList.newWithParam(PresetConstant.PROCESS_DIM, "TADJ"));
		run.appendEqualSign();
		run.appendV(PairList.newWithParam(PresetConstant.PROCESS_DIM, "ADJ"));
		run.endRunExpress();
		run.runScript();
	}

	/**
	 * 第四步：计算调整后数据（借贷）。
	 */
	private void calculateARpt() {
		// For each adjustment entity "parent_child": ARPT of the entity = its ADJ plus the Rpt of
		// the child, e.g. ARPT("P1_C2") = ADJ("P1_C2") + Rpt("C2"). Entities are expected to
		// contain "_".
		for (String entity : ctx.getAdjEntitySet()) {
			String[] pairs = entity.split("_");
			RunScriptBuilder run = new RunScriptBuilder(ctx.getModel().p2);
			run.addDimensionScope(PresetConstant.FY_DIM, ctx.getCheckParam().getYear().p2);
			run.addDimensionScope(PresetConstant.PERIOD_DIM, ctx.getCheckParam().getPeriod().p2);
			run.addDimensionScope(PresetConstant.SCENE_DIM, ctx.getCheckParam().getScene().p2);
			run.appendV(PairList.newWithParam(PresetConstant.PROCESS_DIM, "ARPT")
					.addPair(PresetConstant.ENTITY_DIM, entity)); // 范围：职能
			run.appendEqualSign();
			run.appendV(PairList.newWithParam(PresetConstant.PROCESS_DIM, "ADJ")
					.addPair(PresetConstant.ENTITY_DIM, entity)); // 范围：职能
			run.addV(PairList.newWithParam(PresetConstant.PROCESS_DIM, "Rpt")
					.addPair(PresetConstant.ENTITY_DIM, pairs[1])); // 范围：原始组织
			run.endRunExpress();
			run.runScript();
		}
	}

	/**
	 * 第四步：计算换算后的调整后数据（借贷）。
	 */
	private void calculateTARpt() {
		// Same as calculateARpt on converted data: TARPT("P1_C2") = TADJ("P1_C2") + Rpt("C2"); it
		// must run after TADJ has been written.
		for (String entity : ctx.getAdjEntitySet()) {
			String[] pairs = entity.split("_");
			RunScriptBuilder run = new RunScriptBuilder(ctx.getModel().p2);
			run.addDimensionScope(PresetConstant.FY_DIM, ctx.getCheckParam().getYear().p2);
			run.addDimensionScope(PresetConstant.PERIOD_DIM, ctx.getCheckParam().getPeriod().p2);
			run.addDimensionScope(PresetConstant.SCENE_DIM, ctx.getCheckParam().getScene().p2);
			run.appendV(PairList.newWithParam(PresetConstant.PROCESS_DIM, "TARPT")
					.addPair(PresetConstant.ENTITY_DIM, entity)); // 范围：职能
			run.appendEqualSign();
			run.appendV(PairList.newWithParam(PresetConstant.PROCESS_DIM, "TADJ")
					.addPair(PresetConstant.ENTITY_DIM, entity)); // 范围：职能
			run.addV(PairList.newWithParam(PresetConstant.PROCESS_DIM, "Rpt")
					.addPair(PresetConstant.ENTITY_DIM, pairs[1])); // 范围：原始组织
			run.endRunExpress();
			run.runScript();
		}
	}

	/**
	 * 重新对限定的数据（一种或者所有的类型）进行对账。
	 */
	@Override
	public void check(DiffModeEnum diffMode) {
		// Re-checks the records whose ids are in the "checkRecordIds" parameter: loads them,
		// rebuilds report data from their entries, reruns the inter-company executor with the
		// given diff mode, then deletes and saves as doExecute does.
		if (!ctx.isAvailable()) {
			return;
		}
		ICheckExecutor executor = new InterCheckExecutor(ctx);
		// 查出对账记录并转换为对账数据
		Set<Long> checkRecordIds= (Set<Long>) ctx.getCheckParam().get("checkRecordIds");
		DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_checkrecord",
				"number,checktmpl.number,process.number, currency.number,entryentity.entryorg.number,entryentity.entrycompany.number,entryentity.isdiffitem," +

						"entryentity.entryorg,entryentity.entrydebitaccout,entryentity.entrycreditaccout,"+
						"entryentity.entryyear,entryentity.entryperiod,"+
						"entryentity.entryscene,"+
						"entryentity.entryprocess,"+
						"entryentity.entrycurrency,"+
						"entryentity.entryaudittrail,"+
						"entryentity.entrychangetype,"+"entryentity.entrymycompany,"+"entryentity.entrycompany,"+
						"entryentity.entrymultigaap,"+
						"entryentity.entrydatasort,"+
						"entryentity.entrydim1,"+"entryentity.entrydim2,"+"entryentity.entrydim3,"+"entryentity.entrydim4,"+"entryentity.entrydim5,"+"entryentity.entrydim6," +
						"entryentity.entrymyecmoney," + "entryentity.entryopecmoney," +
						"entryentity.entrydebit," + "entryentity.entrycredit",
						new QFilter[] { new QFilter("id", "in", checkRecordIds)});
		List<CheckRecord> recs = new ArrayList<>(checkRecordIds.size());
		// 查询组织的共同上级及各组织币种
		Set<EntityKey> entityKeys = new HashSet<>(docs.length);
		// Organisation pairs come from the first entry: my-company or organisation on one side,
		// internal company on the other.
		Set<String> allOrgNums = new HashSet<>(16);
		for (DynamicObject doc : docs) {
			String anumber = doc.getDynamicObjectCollection("entryentity").get(0).getString(
					ctx.isSpptMyCompany() ? "entrymycompany.number" : "entryorg.number");
			String bnumber=doc.getDynamicObjectCollection("entryentity").get(0).getString("entrycompany.number");
			EntityKey entityKey = EntityKey.genKey(anumber, bnumber);
			entityKeys.add(entityKey);
			allOrgNums.add(anumber);
			allOrgNums.add(bnumber);
		}
		// Common parents and currencies are loaded into the context first because newCheckRecord
		// and isGenerateElim read them.
		ctx.setParentMap(EntityServiceHelper.batchQueryCommonParent(ctx, entityKeys));
		Set<String> ents = new HashSet<>(16);
		ents.addAll(allOrgNums);
		if (ctx.getParentMap() != null && ctx.getParentMap().size() > 0) {
			for (Pair<Long, String> p : ctx.getParentMap().values()) {
				ents.add(p.p2);
			}
		}
		ctx.setEntCurrencyMapped(getEntityCurrencyMap(ctx.getModel().p1,ents));

		for (DynamicObject doc : docs) {
			String currency = doc.getString("currency.number");
			String anumber = doc.getDynamicObjectCollection("entryentity").get(0).getString(
					ctx.isSpptMyCompany() ? "entrymycompany.number" : "entryorg.number");
			String bnumber=doc.getDynamicObjectCollection("entryentity").get(0).getString("entrycompany.number");
			EntityKey entityKey = EntityKey.genKey(anumber, bnumber);
			// The template is matched by number across all template lists; a record of a template
			// outside the map gets a null template.
			Optional<CheckTmpl> opt = ctx.getCheckTmplMap()
					.entrySet().stream()
					.flatMap(p -> p.getValue().stream())
					.filter(e -> doc.getString("checktmpl.number").equals(e.getNumber()))
					.findFirst();
			CheckTmpl tmpl;
			if (opt.isPresent()) {
				tmpl = opt.get();
				// setDiffMode changes the template object held in the context's map, so the new
				// mode stays for later use within this context.
				tmpl.setDiffMode(diffMode.getValue());
			} else {
				tmpl = null;
			}

			List<ReportData> datas = getReportDta(doc.getDynamicObjectCollection("entryentity"));

			CheckRecord rec = CheckRecordHelper.newCheckRecord(ctx, doc.getString("number"), currency, entityKey, tmpl,
					datas, true);
			// A null record from newCheckRecord is skipped.
			if (rec != null) {
				recs.add(rec);
			}
			//不为双币种时,还要生成一条本位币的数据
			if (tmpl != null && !tmpl.isGroupDC()) {
				// Templates that are not group DC get a second record built with false.
				rec = CheckRecordHelper.newCheckRecord(ctx, doc.getString("number"), currency, entityKey, tmpl,
						datas, false);
				if (rec != null) {
					recs.add(rec);
				}
			}
		}
		executor.check(recs, diffMode);
		// 覆盖保存。
		try (TXHandle tx = TX.required();) {
			// Delete and save share one transaction and roll back together on any throwable.
			try {
				doDelete(ctx);
				doSave(ctx, recs);
			} catch (Throwable t) {
				tx.markRollback();
				log.error("--CheckService.check--:\n" + ThrowableHelper.toString(t));
				throw new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t)));
			}
		}
	}

	/**
	 * Turns stored entries into report rows: entries with zero debit and credit are skipped, each
	 * kept entry becomes a Row with one column per context dimension, and its value, EC value, TC
	 * and EC are set.
	 */
	private List<ReportData> getReportDta(DynamicObjectCollection entryentity) {
		List<ReportData> datas = new ArrayList<>(entryentity.size());
		// One metadata object and member-meta cache are shared by every row built here.
		Map<MDResultSet.MemberMeta, MDResultSet.MemberMeta> memberMetaDic = new HashMap<>();
		MDResultSetMetaData metaData = new MDResultSetMetaData();
		for (String dim : ctx.getAllDims()) {
			metaData.addColumnMeta(dim);
		}

		for (DynamicObject dynamicObject : entryentity) {
			BigDecimal value1 = dynamicObject.getBigDecimal("entrydebit");
			BigDecimal value2 = dynamicObject.getBigDecimal("entrycredit");
			BigDecimal ecValue1 = dynamicObject.getBigDecimal("entrymyecmoney");
			BigDecimal ecValue2 = dynamicObject.getBigDecimal("entryopecmoney");
			// 借贷数据没有即不要这条数据
			if (BigDecimal.ZERO.compareTo(value1) == 0 && BigDecimal.ZERO.compareTo(value2) == 0) {
				// Entries with both debit and credit zero carry no check amount and are left out.
				continue;
			}
			final Row row = new Row(metaData, memberMetaDic);

			Map<String, String> map = new HashMap<>();
			map.put(PresetConstant.ENTITY_DIM, getCacheNumberById(ctx, PresetConstant.ENTITY_DIM,
					dynamicObject.getLong("entryorg.id")));
			// The account column takes the debit account when its id is non-zero, otherwise the
			// credit account.
			long debit = dynamicObject.getLong("entrydebitaccout.id");
			long credit = dynamicObject.getLong("entrycreditaccout.id");
			map.put(PresetConstant.ACCOUNT_DIM,
					getCacheNumberById(ctx, PresetConstant.ACCOUNT_DIM, debit != 0 ? debit : credit));
			map.put(PresetConstant.FY_DIM,
					getCacheNumberById(ctx, PresetConstant.FY_DIM, dynamicObject.getLong("entryyear.id")));
			map.put(PresetConstant.PERIOD_DIM,
					getCacheNumberById(ctx, PresetConstant.PERIOD_DIM, dynamicObject.getLong("entryperiod.id")));
			map.put(PresetConstant.SCENE_DIM,
					getCacheNumberById(ctx, PresetConstant.SCENE_DIM, dynamicObject.getLong("entryscene.id")));
			map.put(PresetConstant.PROCESS_DIM,
					getCacheNumberById(ctx, PresetConstant.PROCESS_DIM, dynamicObject.getLong("entryprocess.id")));
			map.put(PresetConstant.CURRENCY_DIM,
					getCacheNumberById(ctx, PresetConstant.CURRENCY_DIM, dynamicObject.getLong("entrycurrency.id")));
			map.put(PresetConstant.AUDITTRIAL_DIM, getCacheNumberById(ctx, PresetConstant.AUDITTRIAL_DIM,
					dynamicObject.getLong("entryaudittrail.id")));
			map.put(PresetConstant.CHANGETYPE_DIM, getCacheNumberById(ctx, PresetConstant.CHANGETYPE_DIM,
					dynamicObject.getLong("entrychangetype.id")));
			// My-company, rule and data-sort columns are null when the model does not support
			// them.
			map.put(PresetConstant.MYCOMPANY_DIM, ctx.isSpptMyCompany() ? getCacheNumberById(ctx, PresetConstant.MYCOMPANY_DIM,
					dynamicObject.getLong("entrymycompany.id")) : null);
			map.put(PresetConstant.INTERNALCOMPANY_DIM, getCacheNumberById(ctx, PresetConstant.INTERNALCOMPANY_DIM,
					dynamicObject.getLong("entrycompany.id")));
			map.put(PresetConstant.RULE_DIM, ctx.isSpptMultRule() ?
					getCacheNumberById(ctx, PresetConstant.RULE_DIM, dynamicObject.getLong("entrymultigaap.id")) : null);
			map.put(PresetConstant.DATASORT_DIM, ctx.isSpptDataSort() ?
					getCacheNumberById(ctx, PresetConstant.DATASORT_DIM, dynamicObject.getLong("entrydatasort.id")) : null);
			// The six preset user-defined fields are mapped to their dimension numbers through the
			// context's field mapping.
			map.put(ctx.getFieldMapped().get(CheckConstant.PRESET_DIMFIELDS.get(0)),
					getCacheNumberById(ctx, "bcm_userdefinedmembertree", dynamicObject.getLong("entrydim1.id")));
			map.put(ctx.getFieldMapped().get(CheckConstant.PRESET_DIMFIELDS.get(1)),
					getCacheNumberById(ctx, "bcm_userdefinedmembertree", dynamicObject.getLong("entrydim2.id")));
			map.put(ctx.getFieldMapped().get(CheckConstant.PRESET_DIMFIELDS.get(2)),
					getCacheNumberById(ctx, "bcm_userdefinedmembertree", dynamicObject.getLong("entrydim3.id")));
			map.put(ctx.getFieldMapped().get(CheckConstant.PRESET_DIMFIELDS.get(3)),
					getCacheNumberById(ctx, "bcm_userdefinedmembertree", dynamicObject.getLong("entrydim4.id")));
			map.put(ctx.getFieldMapped().get(CheckConstant.PRESET_DIMFIELDS.get(4)),
					getCacheNumberById(ctx, "bcm_userdefinedmembertree", dynamicObject.getLong("entrydim5.id")));
			map.put(ctx.getFieldMapped().get(CheckConstant.PRESET_DIMFIELDS.get(5)),
					getCacheNumberById(ctx, "bcm_userdefinedmembertree", dynamicObject.getLong("entrydim6.id")));

			// Column values follow getAllDims order; a dimension not filled above gets null.
			ctx.getAllDims().forEach(d -> row.addColumnValue(map.get(d)));
			ReportData data = new ReportData(row, ctx.getFieldMapped());
			// 借方金额非零取借方，否则取贷方
			data.setValue(value1.compareTo(BigDecimal.ZERO) != 0 ? value1 : value2);
			// Debit takes precedence: debit 0 and credit 150 give value 150; the EC value uses the
			// same rule.
			data.setEcValue(ecValue1.compareTo(BigDecimal.ZERO) != 0 ? ecValue1 : ecValue2);
			// TC and EC are derived from the finished row, so they depend on its column values.
			data.setTc(CheckUtil.getTc(ctx, data.getRow()));
			data.setEc(CheckUtil.getCurrencyGoal(ctx, data.getRow()));
			datas.add(data);
		}

		return datas;
	}

	private String getCacheNumberById(ICheckContext ctx,
			String dimnumber,
			Long id) {
		// A null or zero id means no member and returns null without a lookup.
		if (id == null || id == 0L) {
			return null;
		}
		// The cache is keyed by id alone, whatever the dimension, and is shared through the
		// context.
		Map<Long, String> id2Number = ctx.getId2NumberMap();

		String number = id2Number.get(id);
		// On a miss the member is read through the dimension's member entity and its number
		// cached.
		if (null == number) {
			number = MemberReader
					.findMemberById(ctx.getModel().p1,
							DimensionServiceHelper.getDimMembEntityNumByDimNum(dimnumber), id)
					.getNumber();
			id2Number.put(id, number);
		}

		return number;
	}

	/**
	 * Builds an execution context from the model, organisation, year, period and scene of this
	 * check with false, and extends the node's direct children for the check year, period and
	 * scene before creating the service; protected so subclasses can supply a different service.
	 */
	protected BizRuleExecuteService getBizRuleExecuteService(OrgNode orgNode){
        ExecuteContext exeCtx = new ExecuteContext(
                SimpleItem.newOne(ctx.getModel().p1, ctx.getModel().p2),
                SimpleItem.newOne(ctx.getEntity().p1, ctx.getEntity().p2),
                SimpleItem.newOne(ctx.getCheckParam().getYear().p1, ctx.getCheckParam().getYear().p2),
                SimpleItem.newOne(ctx.getCheckParam().getPeriod().p1, ctx.getCheckParam().getPeriod().p2),
                SimpleItem.newOne(ctx.getCheckParam().getScene().p1, ctx.getCheckParam().getScene().p2),
                false);
        orgNode.extendDirectChildren(ctx.getModel().p1, ctx.getCheckParam().getYear().p2, ctx.getCheckParam().getPeriod().p1, ctx.getCheckParam().getScene().p1);
        return new BizRuleExecuteService(exeCtx, orgNode);
    }
}
