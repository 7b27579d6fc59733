/*
 * Creates and updates the status records of cycle-table reports (bcm_cycletablereport) and
 * template reports (bcm_reportentity), and runs one batch status change over a set of templates.
 * For each target status, the update and creation paths set their own audit fields: completer,
 * commitor or sendbacker, times and counters. creatReportEntry is shared by these paths. It
 * rebuilds a cycle-table report's report_entry rows from the org's report list.
 * executeReportStatusToEPM first checks that the period is open. It then validates each existing
 * report for the target status and, when completing, creates the missing reports. Inside one
 * transaction it applies the status to every report that passed and syncs task status. It returns
 * success ids, fail ids and messages.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.serviceHelper.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.report.CheckResultEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * Only static helpers. The constants below are the keys that executeReportStatusToEPM reads from
 * its parameter map.
 */
public class ReportRecordUtil {

	// bcm_reportentity

	public static final String STATUS = "Status";

	/**
	 * executeReportStatusToEPM casts the values under these id keys with (long). A value that is
	 * not a Long throws ClassCastException, and a missing one throws NullPointerException on
	 * unboxing.
	 */
	public static final String MODEL_ID = "ModelId";

	public static final String ENTITY_ID = "EntityId";

	public static final String SCENARIO_ID = "ScenarioId";

	public static final String YEAR_ID = "YearId";

	public static final String PERIOD_ID = "PeriodId";

	public static final String CURRENCY_ID = "CurrencyId";

	public static final String SCHEME_ID = "SchemeId";



	/**
	 * 更新循环表报表信息
	 */
	public static void updateCtReportStatus(ReportStatusEnum status, final Object[] pks, String result,
			Map<Pair<Object, Object>, List<DynamicObject>> orgCtReportList) {
		// report_entry and its report/template columns are loaded so that each report's child rows
		// can be rebuilt or cleared before the single save at the end.
		String selectFields = "id,model,cycletabstatus,cycletable, completer,completetime, commitor,committime,"
				+ "firstcommittime,committimes, sendbacker,sendbacktime,sendbacktimes,"
				+ "fyear,period,scene,currency,currency.number,entity,report_entry,report_entry.report,report_entry.template";

		QFilter filter = new QFilter("id", "in", pks);
		DynamicObject[] reports = BusinessDataServiceHelper.load("bcm_cycletablereport", selectFields,
				new QFilter[] { filter });
		// The current user is recorded as completer, commitor or sendbacker, depending on the
		// branch taken.
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		// flag decides what happens to report_entry after the status branch. When true, the rows
		// are rebuilt from orgCtReportList. When false, they are cleared, so the save writes an
		// empty entry.
		for (DynamicObject reportObject : reports) {
			boolean flag = false;

			// COMPLETE with a SUCCESS result marks the report complete. With OTHER it drops back
			// to WEAVING. Any other result changes no field but still clears report_entry, because
			// flag stays false.
			if (ReportStatusEnum.COMPLETE == status) {
				if (CheckResultEnum.SUCCESS.index.equals(result)) {
					reportObject.set("completer", userId);
					reportObject.set("completetime", new Date());
					reportObject.set("cycletabstatus", ReportStatusEnum.COMPLETE.status());
					flag = true;
				} else if (CheckResultEnum.OTHER.index.equals(result)) {
					reportObject.set("cycletabstatus", ReportStatusEnum.WEAVING.status());
				}
			} else if (ReportStatusEnum.WEAVING == status) {
				// WEAVING with SUCCESS or OTHER clears the completion data. Any other result
				// returns from the whole method, so no report in the batch is saved, including
				// ones already changed in earlier iterations.
				if (CheckResultEnum.SUCCESS.index.equals(result) || CheckResultEnum.OTHER.index.equals(result)) {
					reportObject.set("completer", null);
					reportObject.set("completetime", null);
					reportObject.set("cycletabstatus", ReportStatusEnum.WEAVING.status());
				} else {
					return;
				}

			} else if (ReportStatusEnum.COMMIT == status) {
				// For COMMIT, flag is set before the result is checked, so report_entry is rebuilt
				// even when the result is not SUCCESS.
				flag = true;
				if (CheckResultEnum.SUCCESS.index.equals(result)) {
					reportObject.set("commitor", userId);
					reportObject.set("committime", new Date());
					// firstcommittime is written only on the first successful commit. Later
					// commits update committime alone.
					if (reportObject.get("firstcommittime") == null) {
						reportObject.set("firstcommittime", new Date());
					}
					// The commit counter is incremented, so a report committed twice before now
					// holds 3.
					reportObject.set("committimes", reportObject.getInt("committimes") + 1);
					reportObject.set("cycletabstatus", status.status());
				}

			} else if (ReportStatusEnum.BACK == status) {

				// A successful send-back records who sent it back and when. It increments
				// sendbacktimes and also clears the completion data.
				if (CheckResultEnum.SUCCESS.index.equals(result)) {
					reportObject.set("sendbacker", userId);
					reportObject.set("sendbacktime", new Date());
					reportObject.set("sendbacktimes", reportObject.getInt("sendbacktimes") + 1);
					reportObject.set("cycletabstatus", ReportStatusEnum.BACK.status());

					reportObject.set("completer", null);
					reportObject.set("completetime", null);
				} else if (CheckResultEnum.OTHER.index.equals(result)) {
					// 依旧清除完成状态
					reportObject.set("completer", null);
					reportObject.set("completetime", null);
					reportObject.set("cycletabstatus", ReportStatusEnum.WEAVING.status());
				} else {
					// As in the WEAVING branch, this return abandons the whole batch without
					// saving.
					return;
				}
			} else {
				// Any other status throws. Reports changed in memory during earlier iterations are
				// then not saved.
				throw new KDBizException(String.format(
						ResManager.loadKDString("更新报表状态为 【%s】 未支持!", "ReportRecordUtil_0", "fi-bcm-business", new Object[0]),
						status.status()));
			}

			// The lookup key is built from the report's entity id and cycle-table id, in that
			// order, matching the keys of orgCtReportList.
			Pair<Long, Long> pair = Pair.onePair(reportObject.getLong("entity.id"),
					reportObject.getLong("cycletable.id"));

			if (flag) {
				if (!orgCtReportList.isEmpty() && orgCtReportList.containsKey(pair)) {
					creatReportEntry(reportObject, orgCtReportList.get(pair));
				}
			} else {// 报表信息内存清理
				// This clears child rows on reports that were not completed or committed, so stale
				// report links are not kept.
				if (reportObject.getDynamicObjectCollection("report_entry") != null) {
					reportObject.getDynamicObjectCollection("report_entry").clear();
				}
			}

		}
		// The save uses the first report's type and is skipped when no id in pks matched a record.
		if (reports.length > 0) {
			BusinessDataServiceHelper.save(reports[0].getDynamicObjectType(), reports);
		}

	}

	/**
	 * 循环表保存新数据
	 * 
	 * @param orgCtDyoMap
	 * @return
	 */
	public static List<Long> batchSaveNewCtReportRecords(Map<Pair<Long, Long>, DynamicObject> orgCtDyoMap) {
		// The returned ids follow the iteration order of orgCtDyoMap and line up with the records
		// saved.
		List<Long> reportIds = new ArrayList<>(16);
		List<DynamicObject> records = new ArrayList<>(orgCtDyoMap.size());
		Date now = TimeServiceHelper.now();
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		// Each key's p1 is the entity id and p2 is the cycle-table id. The value supplies model,
		// scene, year, period and currency as plain long fields.
		orgCtDyoMap.entrySet().forEach(entry -> {
			Pair<Long, Long> pair = entry.getKey();
			DynamicObject dyo = entry.getValue();
			DynamicObject reportObject = ORM.create().newDynamicObject("bcm_cycletablereport");
			reportObject.set("id", Long.valueOf(GlobalIdUtil.genGlobalLongId()));
			reportObject.set("modifier", userId);
			reportObject.set("modifytime", now);
			reportObject.set("cycletable", pair.p2);
			reportObject.set("model", dyo.getLong("model"));
			reportObject.set("creator", userId);
			reportObject.set("createtime", now);
			reportObject.set("scene", dyo.getLong("scene"));
			reportObject.set("fyear", dyo.getLong("fyear"));
			reportObject.set("period", dyo.getLong("period"));
			reportObject.set("currency", dyo.getLong("currency"));

			reportObject.set("entity", pair.p1);
			reportObject.set("completer", null);
			reportObject.set("completetime", null);
			// Every record created here starts in WEAVING with no completion data, whatever state
			// the source objects had.
			reportObject.set("cycletabstatus", ReportStatusEnum.WEAVING.status());
			records.add(reportObject);
			reportIds.add(reportObject.getLong("id"));
		});
		// records.get(0) throws IndexOutOfBoundsException when the map is empty, so callers must
		// pass at least one entry.
		SaveServiceHelper.save(records.get(0).getDataEntityType(), records.toArray());
		return reportIds;
	}

	/**
	 * 循环表保存新数据
	 * 
	 * @param ctReportDyos
	 * @param status
	 * @param orgCtReportList
	 * @return
	 */
	public static List<Long> batchSaveNewCtReportRecords(List<DynamicObject> ctReportDyos, ReportStatusEnum status,
			Map<Pair<Object, Object>, List<DynamicObject>> orgCtReportList) {
		List<Long> reportIds = new ArrayList<>(16);
		List<DynamicObject> records = new ArrayList<>(ctReportDyos.size());
		Date now = TimeServiceHelper.now();
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		ctReportDyos.forEach(dyo -> {
			DynamicObject reportObject = ORM.create().newDynamicObject("bcm_cycletablereport");
			reportObject.set("id", Long.valueOf(GlobalIdUtil.genGlobalLongId()));
			reportObject.set("modifier", userId);
			reportObject.set("modifytime", now);
			// cycletable is read as a plain long, while the other dimensions are read through
			// their ".id" paths.
			reportObject.set("cycletable", dyo.getLong("cycletable"));
			reportObject.set("model", dyo.getLong("model.id"));
			reportObject.set("creator", userId);
			reportObject.set("createtime", now);
			reportObject.set("scene", dyo.getLong("scene.id"));
			reportObject.set("fyear", dyo.getLong("fyear.id"));
			reportObject.set("period", dyo.getLong("period.id"));
			reportObject.set("currency", dyo.getLong("currency.id"));
			// The entity is mapped to its base member in bcm_entitymembertree. That base id is
			// stored on the record and also used in the orgCtReportList key below.
			Long entityId = QueryMemberDetailsHelper.getBaseMemberId(dyo.getLong("entity.id"),
					"bcm_entitymembertree");
			reportObject.set("entity", entityId);
			
			// Only a COMPLETE creation fills report_entry, from the org reports listed under the
			// (base entity, cycle table) pair.
			if (ReportStatusEnum.COMPLETE == status) {
				reportObject.set("completer", userId);
				reportObject.set("completetime", new Date());

				Pair<Object, Object> pair = Pair.onePair(entityId, dyo.get("cycletable.id"));
				if (orgCtReportList.containsKey(pair)) {
					creatReportEntry(reportObject, orgCtReportList.get(pair));
				}
			} else if (ReportStatusEnum.WEAVING == status) {
				reportObject.set("completer", null);
				reportObject.set("completetime", null);
			} else if (ReportStatusEnum.COMMIT == status) {
				reportObject.set("commitor", userId);
				reportObject.set("committime", new Date());
				if (reportObject.get("firstcommittime") == null) {
					reportObject.set("firstcommittime", new Date());
				}
				reportObject.set("committimes", reportObject.getInt("committimes") + 1);
			} else if (ReportStatusEnum.BACK == status) {
				reportObject.set("sendbacker", userId);
				reportObject.set("sendbacktime", new Date());
				// A record created already sent back gets a counter of exactly 1.
				reportObject.set("sendbacktimes", 1);
			}

			// The status is written for every value of status, including ones that no branch above
			// handles.
			reportObject.set("cycletabstatus", status.status());
			records.add(reportObject);
			reportIds.add(reportObject.getLong("id"));
		});
		// As in the other overload, an empty ctReportDyos makes records.get(0) throw.
		SaveServiceHelper.save(records.get(0).getDataEntityType(), records.toArray());
		return reportIds;
	}

	/**
	 * Does nothing for an empty list and keeps the existing rows. Otherwise it replaces all
	 * report_entry rows with one row per object, taking the object's id as report and its
	 * template.id as template.
	 */
	public static void creatReportEntry(DynamicObject reportObject, List<DynamicObject> dynamicObjectList) {
		if (dynamicObjectList.isEmpty()) {
			return;
		}
		DynamicObjectCollection reportEntry = reportObject.getDynamicObjectCollection("report_entry");
		reportEntry.clear();
		dynamicObjectList.forEach(dynamicObject -> {
			DynamicObject dyo = reportEntry.addNew();
			dyo.set("report", Long.valueOf(dynamicObject.getLong("id")));
			dyo.set("template", Long.valueOf(dynamicObject.getLong("template.id")));
		});
	}

	/**
	 * 按模板批量保存报表记录，非财务模板同时保存非财务数据
	 */

	public static List<Long> batchSaveNewReportRecords(List<Long> templateIds, Object modelId, Object currencyId,
			Object entityId, Object sceneId, Object yearId, Object periodId, ReportStatusEnum status, boolean isCsl) {

		// One bcm_reportentity record is built per template id. All are saved in one call at the
		// end, and their ids are returned in the same order.
		List<Long> reportIds = new ArrayList<>();
		List<DynamicObject> records = new ArrayList<>(templateIds.size());
		Date now = TimeServiceHelper.now();

		templateIds.forEach(tmpId -> {
			DynamicObject record = ORM.create().newDynamicObject("bcm_reportentity");
			record.set("id", Long.valueOf(GlobalIdUtil.genGlobalLongId()));
			record.set("modifier", RequestContext.get().getUserId());
			record.set("modifytime", now);
			record.set("template", tmpId);
			record.set("model", modelId);
			record.set("creator", RequestContext.get().getUserId());
			record.set("createtime", now);
			record.set("scene", sceneId);
			record.set("fyear", yearId);
			record.set("period", periodId);
			record.set("currency", currencyId);
			record.set("entity", entityId);
			// isCsl selects the CSTE report type. Otherwise the record is a NORMAL report.
			if (isCsl) {
				record.set("reporttype", ReportType.CSTE.index);
			} else {
				record.set("reporttype", ReportType.NORMAL.index);
			}
			// Completion fields are set only for COMPLETE and WEAVING. Other statuses leave them
			// at the new object's defaults.
			if(ReportStatusEnum.COMPLETE == status) {
				record.set("completer",RequestContext.get().getUserId());
				record.set("completetime",new Date());
			}else if(ReportStatusEnum.WEAVING == status) {
				record.set("completer",null);
				record.set("completetime", null);
			}
			record.set("reportstatus",status.status());	
			
			//克隆我的模板到报表
			TemplateModel templateModel = ModelDataProvider.getTemplateModel(tmpId);
			String spreadJson = templateModel.getRptSpreadJson();
			String spreadSerial = templateModel.getRptData();
			// entityId is parsed from its toString form, so it must be a numeric id.
			DynamicObject orgTmp = MyTemplateUtil.getOwnOrgTemplate(templateModel, Long.parseLong(entityId.toString()));
			
			SpreadManager sm = null;
			if(orgTmp!=null) {
				// Without the isSupportNewMytemplate parameter, the org template's stored JSON and
				// data are used, and either being empty aborts with an error. With it, the
				// template data is kept but cell formulas are replaced for this entity, and the
				// first sheet's JSON is rewritten.
				if (!ConfigServiceHelper.getBoolParam(LongUtil.toLong(modelId),"isSupportNewMytemplate")) {
					spreadJson = orgTmp.getString("spreadjson");
					spreadSerial = orgTmp.getString("data");
					if (StringUtils.isEmpty(spreadJson) || StringUtils.isEmpty(spreadSerial)) {
						throw new KDBizException(ResManager.loadKDString("后台模型数据为空。", "ReportRecordUtil_1", "fi-bcm-formplugin", new Object[0]));
					}
					sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
				} else {
					sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
					List<Cell> cells = SpecialCalLogic.replaceFormulaFromCell(sm, LongUtil.toLong(modelId), tmpId,
							Long.parseLong(entityId.toString()), true);
					spreadJson = TempFormulaUtil.dealSpreadJson(cells, sm.getBook().getSheet(0).getSheetName(), spreadJson);
				}
				//去除累计公式
				spreadJson = TempFormulaUtil.removeAccFormula(sm, spreadJson);
				spreadSerial = JsonSerializerUtil.toJson(sm);
			}
			
			record.set("spreadjson", spreadJson);	
			record.set("data", spreadSerial);
			//撰写数据数据准备
			if (TemplateServiceHelper.isNotFinTemplate(tmpId)) {
				long id = GlobalIdUtil.genGlobalLongId();
				// 保存非财务数据
				record.set("nofin",id);
				ReportServiceHelper.saveNewNofinancialRecords(id, modelId,
						currencyId, entityId, yearId, periodId, tmpId);
			}
			records.add(record);
			reportIds.add(record.getLong("id"));
		});
		// records.get(0) throws on an empty templateIds. The save happens only after every
		// non-financial record has already been saved.
		SaveServiceHelper.save(records.get(0).getDataEntityType(), records.toArray());

		return reportIds;
	}
	
	
	
	/**
	 *
	 * @param param
	 *            "Status", "ModelId", "EntityId", "ScenarioId", "YearId",
	 *            "PeriodId", "CurrencyId", "SchemeId",
	 *            "TemplateReports" (Map<templateid, reportid>)
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> executeReportStatusToEPM(Map<String, Object> param) {
		// The status key is kept as text and mapped with getStatusEnumBy each time it is needed.
		String srcItemKey = param.get(STATUS).toString();
		long modelId = (long) param.get(MODEL_ID);
		long entityId = (long) param.get(ENTITY_ID);
		long scenarioId = (long) param.get(SCENARIO_ID);
		long yearId = (long) param.get(YEAR_ID);
		long periodId = (long) param.get(PERIOD_ID);
		long currencyId = (long) param.get(CURRENCY_ID);
		long schemeId = (long) param.get(SCHEME_ID);
		// TemplateReports maps template id to report id. A report id of 0 means that template has
		// no report yet.
		Map<Long,Long> templateReports= (Map)param.get("TemplateReports");
		
		String modelNumber = QueryDimensionServiceHelper.getModelNumber(modelId);

		DynamicObject scenarioDy = BusinessDataServiceHelper.loadSingle(Long.valueOf(scenarioId),
				"bcm_scenemembertree");
		DynamicObject yearDy = BusinessDataServiceHelper.loadSingle(Long.valueOf(yearId), "bcm_fymembertree");
		DynamicObject periodDy = BusinessDataServiceHelper.loadSingle(Long.valueOf(periodId), "bcm_periodmembertree");
		DynamicObject currencyDy =BusinessDataServiceHelper.loadSingle(Long.valueOf(currencyId), "bcm_currencymembertree");
		// The check is done as EC or DC when the chosen currency member's number equals either
		// enum number.
		boolean isEcCurrency = CurrencyEnum.EC.number.equals(currencyDy.getString("number"))||CurrencyEnum.DC.number.equals(currencyDy.getString("number"));
		// This is the entity's real currency for the year and period. Existing reports are
		// filtered by it and new reports are created with it.
		DynamicObject trueCurrency = OrgCurrencyServiceHelper.getCurrencyDynById(Long.valueOf(entityId),
				Long.valueOf(yearDy.getLong("id")), Long.valueOf(periodDy.getLong("id")));
		
		QFilter qFilter1 = new QFilter("model", "=", modelId);
		qFilter1.and("id", "=", entityId);
		DynamicObject currentEntity = QueryServiceHelper.queryOne("bcm_entitymembertree",
				"id,number,name,parent.id,parent.number,level,storagetype,copyfrom",
				qFilter1.toArray());
		// A nonzero copyfrom points to the entity this one was copied from, and reports are kept
		// under that org. For example, copyfrom 0 gives orgId = entityId, and copyfrom 5001 gives
		// orgId 5001.
		long entity = currentEntity.getLong("copyfrom");
		long orgId = entity==0?entityId:entity;

		Map<String,Object> result= new HashMap<>(3);
		List<String> messages= new ArrayList<>(templateReports.size());
		List<Long> successId= new ArrayList<>(templateReports.size());
		List<Long> failId= new ArrayList<>(templateReports.size());
		ReportStatusEnum reportStatus = null;
		
		// This stays empty unless the target status is COMPLETE. Only COMPLETE runs the check
		// lookups that read it.
		Map<String, Pair<Integer, Integer>> statusMap= new HashMap<String, Pair<Integer, Integer>>();
		
		List<Long> reportList = new ArrayList<>(templateReports.size());
		List<Long> templateList = new ArrayList<>(templateReports.size());
		List<Long> notSaveTemplateList = new ArrayList<>(templateReports.size());

		// Templates are split by report id. Entries with id 0 go to notSaveTemplateList, and the
		// rest go to the parallel report and template id lists.
		for (Map.Entry<Long, Long> temp : templateReports.entrySet()) {
			if( LongUtil.toLong(temp.getValue()).longValue()==0) {
				notSaveTemplateList.add(LongUtil.toLong(temp.getKey()));
			}else {
				reportList.add(LongUtil.toLong(temp.getValue()));
				templateList.add(LongUtil.toLong(temp.getKey()));
			}
		}
		
		// When the period is closed or not open, every template id (not report id) goes to failId.
		// Nothing is validated or saved.
		if(!PeriodSettingHelper.checkPeriodStatus(modelId,currentEntity.getString("number") , scenarioId,
				yearId, periodId, "datastatus")) {
			messages.add(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "ReportRecordUtil_2", "fi-bcm-formplugin", new Object[0]));
			
			failId.addAll(notSaveTemplateList);
			failId.addAll(templateList);
			
			//不进行下面的验证
		}else {
			
			// Existing reports must match the given ids as well as this org, scene, year, period,
			// real currency and model. Any that do not match appear in neither success nor fail,
			// but they still count in the total.
			QFilter filter1 = new QFilter("id", "in", reportList);
			filter1.and("template.id", "in",templateList);
			filter1.and("entity.id", "=", orgId);
			filter1.and("scene.id", "=", scenarioId);//场景
			filter1.and("fyear.id", "=", yearId);//年
			filter1.and("period.id", "=", periodId);//期间
			filter1.and("currency.id", "=", trueCurrency.getLong("id"));//本位币 | 交易币
			filter1.and("model", "=", modelId);//模型Id
			DynamicObjectCollection templates=QueryServiceHelper.query("bcm_reportentity", ReportRecordUtil.getSelector(), new QFilter[] {filter1});
			// Check statuses are loaded once for the org, then reused for every template below.
			if(ReportStatusEnum.getStatusEnumBy(srcItemKey) == ReportStatusEnum.COMPLETE) {
				Set<Long> orgIds = new HashSet<Long>(10);		
				orgIds.add(orgId);
				Map<Long,DynamicObject> orgCurr = new HashMap<Long, DynamicObject>();
				orgCurr.put(orgId, trueCurrency);
				statusMap = ChkCheckServiceHelper.getChkStatusMap(modelId, orgIds, yearId, scenarioId, periodId, orgCurr, schemeId);
			}
			
			for(DynamicObject template:templates) {
				String status = template.getString("reportstatus");
				String message = null;
				Map<String, Object> temp = ReportServiceHelper.getMap(template);
				Long reportId = template.getLong("id");
				// For COMPLETE, a FAIL check result blocks the report before the usual completion
				// verification runs. UNWEAVE and WEAVING both resolve to WEAVING. A status in the
				// default branch leaves message null, so the report counts as a success.
				switch (ReportStatusEnum.getStatusEnumBy(srcItemKey)) {
				case COMPLETE:
				{
					Pair<Integer, Integer> checkresult =
							ChkCheckServiceHelper.getStatus(String.valueOf(schemeId),
									String.valueOf(orgId), template.getLong("template.id"), String.valueOf(trueCurrency.getLong("id")),
									statusMap, isEcCurrency);
					if(checkresult.p1 == CheckResultenum.FAIL.getIndex()) {
						message = String.format(ResManager.loadKDString(" %s:校验检查不通过，不能执行编制完成操作。", "ReportRecordUtil_3", "fi-bcm-formplugin", new Object[0]),
								template.getString("template.name"));
					}else {
						
						message=ReportServiceHelper.verifyCompeteStatus(template,status,
								modelId,modelNumber,scenarioDy,yearDy,
								periodDy, true, null);	
					}
					// reportStatus is overwritten on each pass. Since srcItemKey is fixed, every
					// pass assigns the same value, and that value is applied to all successes
					// later.
					reportStatus = ReportStatusEnum.COMPLETE;
					
				}
					break;
				case UNWEAVE:
				case WEAVING:
				{
					message = ReportServiceHelper.verifyCancelStatus(temp, status,
							modelId, modelNumber, scenarioDy,yearDy,periodDy,currencyDy,
							true, null);
					reportStatus = ReportStatusEnum.WEAVING;
				}
					break;
				case COMMIT:
				{
					message =ReportServiceHelper.verifySubmitStatus(temp, status,
							modelId,	modelNumber, scenarioDy,yearDy,periodDy,currencyDy,
							null, true, null);
					reportStatus = ReportStatusEnum.COMMIT;
				}
					break;
				case BACK:
				{
					message =ReportServiceHelper.verifyBackStatus(temp, status,
							modelId,modelNumber,scenarioDy,yearDy,periodDy,currencyDy,
							true, null);

					reportStatus = ReportStatusEnum.BACK;
				}
					break;
				default:
					break;
				}
				//校验
				if(!StringUtil.isEmptyString(message)) {
					messages.add(message);
					failId.add(reportId);
				}else {
					successId.add(reportId);
				}		
				
			}
			
			
			
			
			// The creations and status updates share one transaction. Any throwable marks it for
			// rollback and is rethrown as KDBizException carrying only the message.
			try(TXHandle tx = TX.required()) {
				try {
					for(Long templateId :notSaveTemplateList) {
						List<Long> templateIds=new ArrayList<>();
						templateIds.add(templateId);
						//报表为空则进行保存
						QFilter qFilter = new QFilter("model", "=", modelId);
						qFilter.and("id", "=", templateId);
						DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity",
								"id,number,name", qFilter.toArray());
						//校验状态
						if(ReportStatusEnum.getStatusEnumBy(srcItemKey) == ReportStatusEnum.COMPLETE) {
							Pair<Integer, Integer> checkresult =
									ChkCheckServiceHelper.getStatus(String.valueOf(schemeId),String.valueOf(orgId),
											templateId, String.valueOf(trueCurrency.getLong("id")), statusMap, isEcCurrency);
							if(checkresult.p1 == CheckResultenum.FAIL.getIndex())
							{
								messages.add(String.format(ResManager.loadKDString(" %s:校验检查不通过，不能执行编制完成操作。", "ReportRecordUtil_3", "fi-bcm-formplugin", new Object[0]), template.getString("name")));
								failId.add(templateId);
								continue;
							}else {
								//保存并更新
								List<Long> savereports=ReportRecordUtil.batchSaveNewReportRecords(templateIds,
										modelId, trueCurrency.get("id"), orgId, scenarioDy.get("id"), yearId, periodId, ReportStatusEnum.WEAVING, false);
								successId.add(savereports.get(0));
								reportStatus = ReportStatusEnum.COMPLETE;
								messages.add(String.format(ResManager.loadKDString("%s:报表未编制，已自动生成报表并执行对应操作。", "ReportRecordUtil_4", "fi-bcm-formplugin", new Object[0]),
										template.get("name")));
								continue;
							}
						}
						// For other target statuses, a template with no report is verified as
						// UNWEAVE, with only its name in the map. No report is created. On success
						// it is added to neither list.
						String status = ReportStatusEnum.UNWEAVE.status();
						String message = null;
						Map<String, Object> temp = new HashMap<>(1);
						temp.put("template.name", template.getString("name"));
						
						switch (ReportStatusEnum.getStatusEnumBy(srcItemKey)) {
						case UNWEAVE:
						case WEAVING:
						{
							message = ReportServiceHelper.verifyCancelStatus(temp, status,
									modelId, modelNumber, scenarioDy,yearDy,periodDy,currencyDy,
									true, null);
							reportStatus = ReportStatusEnum.WEAVING;
						}
							break;
						case COMMIT:
						{
							message =ReportServiceHelper.verifySubmitStatus(temp, status,
									modelId,	modelNumber, scenarioDy,yearDy,periodDy,currencyDy,
									null, true, null);
							reportStatus = ReportStatusEnum.COMMIT;
						}
							break;
						case BACK:
						{
							message =ReportServiceHelper.verifyBackStatus(temp, status,
									modelId,modelNumber,scenarioDy,yearDy,periodDy,currencyDy,
									true, null);
							
							reportStatus = ReportStatusEnum.BACK;
						}
							break;
						default:
							break;
						}
						//校验
						if(!StringUtil.isEmptyString(message)) {
							messages.add(message);
							failId.add(templateId);
						}		
					}
					// All successful ids, old and new, get the last reportStatus. They are then
					// passed as id-only stubs to synchronizeTaskStatus.
					if(!successId.isEmpty()) {
					
						ReportServiceHelper.updateReportStatus(reportStatus,successId.toArray());

						DynamicObject[] successRec = new DynamicObject[successId.size()];
						for (int i = 0; i < successId.size(); i++) {
							DynamicObject report = BusinessDataServiceHelper.newDynamicObject("bcm_reportentity");
							report.set("id", successId.get(i));
							successRec[i] = report;
						}
						MyTaskStatusHelper.synchronizeTaskStatus(successRec, false);
					}
				}catch (Throwable e) {
					tx.markRollback();
					throw new KDBizException(e.getMessage());
				}
			}
			
			
		}

		// success and fail hold ids. message holds the per-template texts. totalMessage reports
		// the input size against the two list sizes.
		result.put("success",successId);
		result.put("fail",failId);
		result.put("message", messages);
		result.put("totalMessage", String.format(ResManager.loadKDString("共%1$s条数据，其中成功%2$s条，失败%3$s条", "ReportRecordUtil_5", "fi-bcm-formplugin", new Object[0]),
				templateReports.size(), successId.size(), failId.size()));
		return result;
	}
	/**
	 * These fields are what ReportServiceHelper.getMap and the verifiers read. template.name is
	 * used in the failure messages.
	 */
	private static String getSelector() {
		return "id,template.id,template.number,template.name,model.number,model.id,reportstatus,"
				+ "entity.id,entity.name,entity.number,entity.isleaf,entity.copyfrom";
	}

	
	
}
