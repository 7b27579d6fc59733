/*
 * Builds check status records (bcm_status) per template and business process for the organisation,
 * period and scenario held in the ICalContext. The constructor resolves two currency members and
 * loads earlier unpassed check reports. collectStatus is then called for each evaluated check
 * formula and records pass or fail into an in-memory table keyed by template, process and audit
 * trail. save then replaces the matching stored status rows with freshly built ones. Within one
 * builder, a failure recorded for a template and process is never turned back into a pass.
 */
package kd.fi.bcm.business.chkcheck.model;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.data.MemberMsgCache;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.util.CommonSqlMsgUtil;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkSourceEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkStatusGenEnum;

/**
 * ClassName: ChkStatusBulider <br>
 * Description: 稽核状态生成器 <br>
 */
public class ChkStatusBulider {

	private ICalContext ctx;
	private Map<Long, Table<String, String, Boolean>> status; // <tmp,<process,audittrail,pass>>
	private List<DynamicObject> oldChkReports; //之前的稽核报告结果
	private boolean needCollect;
	private long ecId;
	private long pcId;
	private Set<Long> erptIds = new HashSet<>(3);

	private static final Log LOG = LogFactory.getLog(ChkStatusBulider.class);

	public ChkStatusBulider(ICalContext ctx) {
		this.ctx = ctx;
		this.status = new HashMap<>();
		this.needCollect = true;
		// Both ids are currency members of the current model, found by the context's currency
		// numbers; getStatus chooses between them per process.
		this.ecId = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(ctx.getModelId()), (String) ctx.getProperty("ecCurrency")).getId();
		this.pcId = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(ctx.getModelId()), (String) ctx.getProperty("pcCurrency")).getId();

		//这些流程的状态使用ecCurrency对应币种，其余流程使用pcCurrency对应币种
		Map<String,Long> bpNumber2Id = ctx.getBpNumber2Id();
		// Process numbers absent from bpNumber2Id are skipped, so erptIds holds ids only for
		// processes known to this context.
		ParamConstant.ERptProcess.forEach(d->{
			if (bpNumber2Id.containsKey(d)) {
				erptIds.add(bpNumber2Id.get(d));
			}

		});
		//查询未通过的稽核结果
		oldChkReports = QueryServiceHelper
				.query("bcm_chkreport", "chkformula.id,chkformula.multitemplate.fbasedataid.id,chkformula.status,process.number",
						new QFilter[] { new QFilter("org", "=", ctx.getOrgId()), new QFilter("period", "=", ctx.getPeriodId()),
								new QFilter("year", "=", ctx.getYearId()), new QFilter("model", "=", ctx.getModelId()),
								new QFilter("scenario", "=", ctx.getScenarioId()),
								new QFilter("chkresulttype", "=", String.valueOf(ChkResultTypeEnum.UNPASS.getIndex())) });
	}

	public boolean isNeedCollect() {
		return needCollect;
	}

	/**
	 * Returns early if the formula setting cannot be loaded. Each template attached to the formula
	 * gets a cell for this process under the single audit trail column ATTotal.
	 */
	public void collectStatus(long chkFormulaId, String bp, boolean pass) {
		if(!isNeedCollect()){
			return;
		}
		String at = "ATTotal";
		DynamicObject chkFormulaDy = BusinessDataServiceHelper.loadSingleFromCache(chkFormulaId,
				"bcm_chkformulasetting");
		if(chkFormulaDy == null){
			return;
		}


		// 之前报错的流程 增加到当前流程的报错
		Map<Long, List<String>> formulaId2Process = (Map) ctx.getProperty("report_process");
		for (DynamicObject multitemplate : chkFormulaDy.getDynamicObjectCollection("multitemplate")) {
			long tmpId = multitemplate.getLong("fbasedataid.id");
			if(!status.containsKey(tmpId)){
				Table<String,String,Boolean> table = HashBasedTable.create();
				status.put(tmpId,table);
			}
			// Once a cell is false it stays false: a call with pass false followed by one with
			// pass true leaves the cell false.
			if(status.get(tmpId).get(bp,at) != null && !status.get(tmpId).get(bp,at)){
				continue;
			}

			// An error for one template is logged with the formula number and does not stop the
			// remaining templates.
			try {

				status.get(tmpId).put(bp,at,pass);

				// Even a passing result is overridden by an older unpassed report for the same
				// template and process, provided its formula is enabled and its id is not a key of
				// report_process.
				for (DynamicObject report : oldChkReports) {
					if(report.getLong("chkformula.multitemplate.fbasedataid.id") != tmpId){
						continue;
					}
					if (formulaId2Process.containsKey(report.getLong("chkformula.id"))) {
						continue;
					}
					if (bp.equals(report.getString("process.number"))
							&& CHKFormulaStatusEnum.enable.getIndex().equals(report.getString("chkformula.status"))) {
						status.get(tmpId).put(bp,at,false);
						break;
					}
				}

			} catch (Exception e) {
				LOG.error(String.format("collectStatus error!formula:[%s]", chkFormulaDy.get("number")), e);
			}
		}
	}

	/**
	 * Checks whether the cube has an audit trail dimension, which decides whether audit trail
	 * members are also filtered by number.
	 */
	private List<DynamicObject> getStatusObj(boolean pass){
		return getCollectStatusAndDeleteOld(MemberReader.isExistAuditTrailDimension(ctx.getCubeNumber()));
	}

	/**
	 * Builds the new status objects and deletes the stored rows they replace, returning the new
	 * objects unsaved; the deletion therefore happens before save writes the list.
	 */
	private List<DynamicObject> getCollectStatusAndDeleteOld(boolean existAuditTrail){
		QFilter qf = QFilter.of("model=? and org=? and scenario=? and year=? and period=?",
				new Object[]{ctx.getProperty("modelId"),ctx.getProperty("orgId"),ctx.getProperty("scenarioId"),
						ctx.getProperty("yearId"),ctx.getProperty("periodId")});

		Set<Long> processIds = new HashSet<>(10);

		Map<Long, List<String>> formulaId2Process = (Map) ctx.getProperty("report_process");  // key 稽核ID ,value流程
		Map<String,Long> bp_Number2Id = ctx.getBpNumber2Id();

		ChkSourceEnum chksourceType = (ChkSourceEnum) ctx.getProperty("chksourcetype");
		// For REPORT checks the processes come straight from the context. Otherwise they are the
		// process numbers listed for each formula in report_process, mapped to ids, with unknown
		// numbers dropped.
		if (chksourceType == ChkSourceEnum.REPORT) {
			processIds.addAll((Collection) ctx.getProperty("processIds"));
		} else {
			formulaId2Process.forEach((key, value) -> {
				value.forEach(v -> {
					if (bp_Number2Id.containsKey(v)) {
						processIds.add(bp_Number2Id.get(v));
					}
				});
			});
		}

		// If no process was found, falls back to the context process ids plus every known number
		// in the context process list.
		if (processIds.isEmpty()) {
			processIds.addAll((Collection) ctx.getProperty("processIds"));
			ctx.getProcessList().forEach(p->{
				if(bp_Number2Id.containsKey(p)) {
					processIds.add(bp_Number2Id.get(p));
				}
			});
		}
		qf.and(new QFilter("process","in",processIds));
		// Stored rows match for the current consolidation scheme and also for scheme 0.
		qf.and(new QFilter("cslscheme", "in", Arrays.asList((Long) ctx.getProperty("cslSchemeId"), 0L)));

		DynamicObjectCollection old = QueryServiceHelper.query("bcm_status","id,tmp.id,process.id,audittrail.id,checkedstatus,modifier,modifytime,process.storagetype",
				new QFilter[]{qf});
		// Old rows are indexed by template id, process id and audit trail id joined without
		// separators, so template 12, process 3 and audit trail 0 give "1230". Several rows may
		// share one key, which is why a multimap is used.
		HashMultimap<String,Long>  oldMap = HashMultimap.create();
		for (DynamicObject obj : old) {
			String key = obj.getString("tmp.id") + obj.getString("process.id") + obj.getString("audittrail.id");
			oldMap.put(key,obj.getLong("id"));
		}

		List<DynamicObject> list = new ArrayList<>();
		MemberMsgCache members = new MemberMsgCache((Long)ctx.getProperty("modelId"));
		members.setCustomKey("number");
		members.setSelectfiled(DimTypesEnum.PROCESS.getNumber(),"id,number");
		members.setSelectfiled(DimTypesEnum.AUDITTRIAL.getNumber(),"id,number");
		Set<String> bps = new HashSet<>();
		Set<String> ats = new HashSet<>();
		for (Table<String, String, Boolean> ta : status.values()) {
			bps.addAll(ta.rowKeySet());
			ats.addAll(ta.columnKeySet().stream().filter(StringUtils::isNotEmpty).collect(Collectors.toSet()));
		}
		// Process ids are later looked up by number among these members; the filter excludes
		// shared-storage process members.
		members.addCustomFilter(DimTypesEnum.PROCESS.getNumber(),new QFilter("number", "in", bps).and("storagetype","!=",StorageTypeEnum.SHARE.index));
		if(existAuditTrail){
			members.addCustomFilter(DimTypesEnum.AUDITTRIAL.getNumber(),new QFilter("number", "in", ats));
		}
		Set<Long> deleteSet = new HashSet<>();
		for (Map.Entry<Long,Table<String, String, Boolean>> ts : status.entrySet()) {
			for (String bp : ts.getValue().rowKeySet()) {
				for (String at : ts.getValue().row(bp).keySet()) {
					// Only the process is resolved here; the new object always gets audit trail 0,
					// whatever the column key.
					long bpid = (Long) members.getMsg(DimTypesEnum.PROCESS.getNumber(),bp,"id");

					DynamicObject obj = getStatus(ts.getKey(), bpid, ts.getValue().get(bp,at));
					list.add(obj);
					// When a REPORT check covers this process, old rows of the template are
					// deleted for every collected process; otherwise only the row for the same
					// process is deleted.
					if(chksourceType == ChkSourceEnum.REPORT && processIds.contains(bpid)){ // 这个流程的稽核结果要删除 所有流程状态
						processIds.forEach(id -> {
							String key = generateKey(obj, id);
							if (oldMap.get(key) != null) {
								deleteSet.addAll(oldMap.get(key));
							}
						});
					}else{
						String key = generateKey(obj, obj.getLong("process"));
						if (oldMap.get(key) != null) {
							deleteSet.addAll(oldMap.get(key));
						}
					}
				}
			}
		}
		// With nothing collected, each process that already has a row for the context template at
		// audit trail 0 gets a new passing row in its place.
		if(status.isEmpty() ){
			long tmpId = (long)ctx.getProperty("tmpId");
			processIds.forEach(p->{
				String key = String.valueOf(tmpId) + p + "0";
				if (oldMap.get(key) != null) {
					DynamicObject obj = getStatus(tmpId, p, true);
					list.add(obj);
					deleteSet.addAll(oldMap.get(key));
				}
			});
		}

		DeleteServiceHelper.delete("bcm_status",new QFilter[]{new QFilter("id","in",deleteSet)});
		return list;
	}

	private String generateKey(DynamicObject status ,long bpId ){
		return status.getString("tmp") + bpId + status.getString("audittrail");
	}


	/**
	 * Creates an unsaved bcm_status object for the context's model, org, scenario, year, period
	 * and consolidation scheme, marked as newly generated.
	 */
	private DynamicObject getStatus(long tmpId, long bpid, boolean pass){
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_status");
		obj.set("model",ctx.getProperty("modelId"));
		obj.set("tmp",tmpId);
		obj.set("org",ctx.getProperty("orgId"));
		obj.set("scenario",ctx.getProperty("scenarioId"));
		obj.set("year",ctx.getProperty("yearId"));
		obj.set("period",ctx.getProperty("periodId"));
		// An explicit context currencyId wins; otherwise ERptProcess processes get the ecCurrency
		// id and all other processes the pcCurrency id.
		long ccyId = ctx.getProperty("currencyId") != null ? (long)ctx.getProperty("currencyId") :
				(erptIds.contains(bpid) ? ecId:pcId);  //本位币ID
		obj.set("currency",ccyId);
		obj.set("process",bpid );
		obj.set("isnewgenerate",ChkStatusGenEnum.NEW.getGenerateType());
		obj.set("cslscheme",ctx.getProperty("cslSchemeId"));
		if(pass){
			obj.set("checkedstatus",ChkStatusEnum.PASS.getStatus());
			obj.set("chkresult",ChkStatusEnum.PASS.getStatus());
		} else {
			obj.set("checkedstatus",ChkStatusEnum.UNPASS.getStatus());
			obj.set("chkresult",ChkStatusEnum.UNPASS.getStatus());
		}
		// noFormula overrides only chkresult; checkedstatus keeps the pass or fail value.
		if(ctx.getProperty("noFormula") != null && (boolean)ctx.getProperty("noFormula")){
			obj.set("chkresult",ChkStatusEnum.NOFORMULA.getStatus());
		}
		obj.set("audittrail",0);
		CommonSqlMsgUtil.modifi(obj);
		return obj;
	}

	/**
	 * collectStatus calls must come first; without them, only the fallback rows for the context
	 * template are written.
	 */
	public void save(boolean pass){
		SaveServiceHelper.save(getStatusObj(pass).toArray(new DynamicObject[0]));
	}
}
