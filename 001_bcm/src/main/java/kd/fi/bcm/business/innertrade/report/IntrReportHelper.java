/*
 * Reads, saves, changes the status of and resets internal-trade report records in
 * bcm_intrreportentity, each keyed by template, entity, scenario, year, period and currency. It
 * also keeps the matching row data in bcm_extenddata_bus under the "INTR" extends group. Currency
 * members numbered as EC or DC are first resolved to the organisation's currency through
 * getRealCurrencyId, so reads and saves address the same stored record. Each write runs in a
 * required transaction; on any error the transaction is marked for rollback, the error is logged
 * and a KDBizException is thrown. saveReport deletes and then re-inserts the extended rows before
 * saving the report, updateStatus stamps the actor and counters for the target status, and
 * resetTable removes both kinds of data for one template and period.
 */
package kd.fi.bcm.business.innertrade.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.innertrade.adjust.AdjustRecordHelper;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrReportData;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.innertrade.IntrReportStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

public class IntrReportHelper {

	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, IntrReportHelper.class);


	/**
	 * Status and audit columns only. Callers append spreadjson,data when the sheet content is
	 * needed, and updateStatus also appends the dimension ids.
	 */
	public static final String BASE_FIELD = "id,reportstatus,currency.id,completer,completetime,commitor,committime,firstcommittime"
			+ ",committimes,sendbacker,sendbacktime,sendbacktimes,creator,createtime,modifier,modifytime";


	/**
	 * 内部交易报表基础数据
	 *
	 * @param modelId 体系ID
	 * @param templateId 模板ID
	 * @param entityId 组织ID
	 * @param scenarioId 情景ID
	 * @param yearId 财年ID
	 * @param periodId 期间ID
	 * @param currencyId 币别ID
	 */
	public static DynamicObject getReportBaseInfo(Long modelId, Long templateId, Long entityId, Long scenarioId, Long yearId, Long periodId, Long currencyId){

		// Only the resolved id (p1) is needed to find the report; the currency number in p2 is
		// discarded here.
		Long realCurrencyId = getRealCurrencyId(modelId, entityId, yearId, periodId, currencyId).p1;
		//默认基本币
		return getReport(templateId, entityId, scenarioId, yearId, periodId, realCurrencyId, BASE_FIELD);
	}


	/**
	 * 内部交易报表全量数据
	 *
	 * @param modelId 体系ID
	 * @param templateId 模板ID
	 * @param entityId 组织ID
	 * @param scenarioId 情景ID
	 * @param yearId 财年ID
	 * @param periodId 期间ID
	 * @param currencyId 币别ID
	 */
	public static DynamicObject getReportInfo(Long modelId, Long templateId, Long entityId, Long scenarioId, Long yearId, Long periodId, Long currencyId){

		//默认基本币
		Long realCurrencyId = getRealCurrencyId(modelId, entityId, yearId, periodId, currencyId).p1;
		// Same lookup as getReportBaseInfo, plus the two sheet payload columns.
		String selectFileds = BASE_FIELD + ",spreadjson,data";
		return getReport(templateId, entityId, scenarioId, yearId, periodId, realCurrencyId, selectFileds);
	}

	/**
	 * 当币别是本币、记账币时，需获取真实的，内部交易这里还是存的基本币。
	 *
	 * @param entityId 组织ID
	 * @param yearId 财年ID
	 * @param periodId 期间ID
	 * @param currencyId 币别ID
	 */
	public static Pair<Long,String> getRealCurrencyId(Long modelId, Long entityId, Long yearId, Long periodId, Long currencyId) {
		//默认基本币
		String currency = getCurrencyDyn(modelId, currencyId).getString("number");
		// A currency member whose number equals EC's or DC's is swapped for the organisation
		// currency of that entity, year and period. Otherwise the given id is returned with the
		// member's own number. The member lookup result is dereferenced directly, so an id outside
		// the model's currency tree fails here.
		if (CurrencyEnum.EC.getNumber().equals(currency) || CurrencyEnum.DC.getNumber().equals(currency)){
			DynamicObject dyn = OrgCurrencyServiceHelper.getCurrencyDynById(entityId, yearId, periodId);
			return Pair.onePair(dyn.getLong("id"), dyn.getString("number"));
		}
		return Pair.onePair(currencyId, currency);
	}

	/**
	 * Filters on both the member id and the model, so a member id from another model yields no
	 * row.
	 */
	public static DynamicObject getCurrencyDyn(Long modelId, Long currencyId){
		QFilter numberFilter = new QFilter("id", "=", currencyId);
		QFilter modelFilter = new QFilter("model.id", "=", modelId);
		// Served from the cache; the number column is what getRealCurrencyId compares against the
		// currency enum.
		return BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree",
				"id, name, number",
				new QFilter[]{numberFilter, modelFilter});
	}


	/**
	 * 保存内部交易报表
	 * @param rptData
	 */
	public static Long saveReport(IntrReportData rptData){
		String selectFileds = BASE_FIELD + ",spreadjson,data";
		// The id (p1) keys the report record, while the number (p2) keys the extended data rows,
		// which store dimension numbers rather than ids.
		Pair<Long, String> realCurrency = getRealCurrencyId(rptData.getModel().p1, rptData.getEntity().p1, rptData.getYear().p1,
				rptData.getPeriod().p1, rptData.getCurrency().p1);
		DynamicObject rpt = getReport(rptData.getTemplateId(),
				rptData.getEntity().p1,
				rptData.getScenario().p1,
				rptData.getYear().p1,
				rptData.getPeriod().p1,
				realCurrency.p1,
				selectFileds);
		Date now = new Date();
		// A missing report is created with its dimension fields, EDITING status and creator. An
		// existing one only gets modifier stamps. The completer and sheet content below are
		// written in both cases.
		if(rpt == null){
			rpt = BusinessDataServiceHelper.newDynamicObject("bcm_intrreportentity");
			rpt.set("model", rptData.getModel().p1);
			rpt.set("papertemplate", rptData.getTemplateId());
			rpt.set("entity", rptData.getEntity().p1);
			rpt.set("scenario", rptData.getScenario().p1);
			rpt.set("year", rptData.getYear().p1);
			rpt.set("period", rptData.getPeriod().p1);
			rpt.set("currency", realCurrency.p1);
			rpt.set("reportstatus", IntrReportStatusEnum.EDITING.value); //默认编辑中
			rpt.set("creator", rptData.getActionUserId());
			rpt.set("createtime", now);
		}else{
			rpt.set("modifier", rptData.getActionUserId());
			rpt.set("modifytime", now);
		}

		//更新
		rpt.set("completer", rptData.getActionUserId());
		rpt.set("completetime", now);
		rpt.set("spreadjson", rptData.getSpreadJson());
		rpt.set("data", rptData.getSpreadManager());

		// Extended data replacement and the report save share one transaction, so a failure in any
		// of them discards all three writes.
		try(TXHandle tx = TX.required()) {
			try {

				//保存内部交易扩展模型数据
				DynamicObject template = BusinessDataServiceHelper.loadSingle(rptData.getTemplateId(),
						"bcm_papertemplate",
						"id,mergenode.number");

				// Deleting first makes repeated saves replace the rows instead of adding
				// duplicates. Both calls use the template's mergenode number as the datamodel
				// value.
				deleteExtModelData(rptData, realCurrency.p2, template.getString("mergenode.number"));
				saveExtModelData(rptData, realCurrency.p2, template.getString("mergenode.number"));

				SaveServiceHelper.save(new DynamicObject[]{ rpt });

			} catch (Throwable t){
				tx.markRollback();
				log.error("--保存内部交易报表数据出错--:\n" + ThrowableHelper.toString(t));
				throw new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t)));
			}
		}

		// For a newly created record the id is read after the save, once it has been assigned.
		return (Long) rpt.getLong("id");
	}



	/**
	 * Writes one bcm_extenddata_bus row per table row. For each head field, the value under
	 * field.getNumber() in the row data goes into the column named by field.getBoundField(), so a
	 * missing key writes null. With no rows, an empty array is saved.
	 */
	private static void saveExtModelData(IntrReportData rptData, String currencyNum, String mergeExtNum){
		List<IntrField> head = rptData.getTable().getHead();
		List<IntrRow > rows = rptData.getTable().getRows();
		List<DynamicObject> dynDatas = new ArrayList<>(rows.size());

		for(IntrRow row : rows){

			Map<String, Object> data = row.getData();
			DynamicObject extData = BusinessDataServiceHelper.newDynamicObject("bcm_extenddata_bus");
			extData.set("modelnumber", rptData.getModel().p2);
			extData.set("scenario", rptData.getScenario().p2);
			extData.set("year", rptData.getYear().p2);
			extData.set("period", rptData.getPeriod().p2);
			extData.set("currency", currencyNum);
			extData.set("datamodel", mergeExtNum);
			extData.set("extendsgroup", "INTR");
			extData.set("org", rptData.getEntity().p2);

			for(IntrField field : head){
				extData.set(field.getBoundField(), data.get(field.getNumber()));
			}

			dynDatas.add(extData);
		}
		SaveServiceHelper.save(dynDatas.toArray(new DynamicObject[0]));
	}

	/**
	 * Uses the same dimension values as saveExtModelData, but matches only rows whose process
	 * equals a single space.
	 */
	private static void deleteExtModelData(IntrReportData rptData, String currencyNum, String mergeExtNum){
		QFBuilder qf = new QFBuilder();
		qf.add("modelnumber", "=", rptData.getModel().p2);
		qf.add("org", "=", rptData.getEntity().p2);
		qf.add("scenario", "=", rptData.getScenario().p2);
		qf.add("year", "=", rptData.getYear().p2);
		qf.add("period", "=", rptData.getPeriod().p2);
		qf.add("currency", "=", currencyNum);
		qf.add("datamodel", "=", mergeExtNum);
		qf.add("extendsgroup", "=", "INTR");
		qf.add("process", "=", " ");
		DeleteServiceHelper.delete("bcm_extenddata_bus", qf.toArray());
	}

	/**
	 * 获取内部交易报表，一张
	 */
	private static DynamicObject getReport(Long templateId,
							   Long entityId,
							   Long scenarioId,
							   Long yearId,
							   Long periodId,
							   Long currencyId,
							   String selectFileds){
		// Model is not part of this filter. A null result is what tells saveReport to create a new
		// record.
		QFBuilder qf = new QFBuilder();
		qf.add("papertemplate", "=", templateId);
		qf.add("entity", "=", entityId);
		qf.add("scenario", "=", scenarioId);
		qf.add("year", "=", yearId);
		qf.add("period", "=", periodId);
		qf.add("currency", "=", currencyId);

		return BusinessDataServiceHelper.loadSingle("bcm_intrreportentity", selectFileds, qf.toArray());
	}

	/**
	 * 更新报表状态，暂不考虑并发
	 *
	 * @param actionUserId 更改人
	 * @param reportId 报表ID
	 * @param status 更新状态
	 * @param isSmartMerge 是否智能合并，智能合并需要置空报表数据
	 */
	public static void updateStatus(Long actionUserId, Long reportId, String status, boolean isSmartMerge) {
		// The dimension ids are loaded so the rejection branch can pass them to
		// AdjustRecordHelper.
		String selectFields = BASE_FIELD
				+ ",model.id,papertemplate.id,entity.id,scenario.id,year.id,period.id,currency.id";

		// The sheet payload columns are loaded only when they are about to be blanked.
		if(isSmartMerge){
			selectFields += ",spreadjson,data";
		}

		Date now = new Date();
		// The loaded report is used without a null check, so an unknown reportId fails inside the
		// transaction and surfaces as KDBizException.
		DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "bcm_intrreportentity", selectFields);
		try(TXHandle tx = TX.required()) {
			try {
				if (IntrReportStatusEnum.COMPLETE.value.equals(status)){
					report.set("completer", actionUserId);
					report.set("completetime", now);
				}
				if (IntrReportStatusEnum.REPORTED.value.equals(status)){//上报
					// The first commit time is stamped only once, while committimes grows on every
					// report. For example, 2 becomes 3 and firstcommittime keeps its earlier
					// value.
					if (report.getDate("firstcommittime") == null){
						report.set("firstcommittime", now);
					}
					report.set("commitor", actionUserId);
					report.set("committime", now);
					report.set("committimes", report.getInt("committimes") + 1);
				}
				if (IntrReportStatusEnum.REJECTED.value.equals(status)){//退回
					report.set("sendbacker", actionUserId);
					report.set("sendbacktime", now);
					report.set("sendbacktimes", report.getInt("sendbacktimes") + 1);

					// Rejecting also removes the adjustment records for the same dimensions. A
					// result code other than "0" aborts the whole update with the returned message
					// and rolls everything back.
					Map<String, String> result = AdjustRecordHelper.deleteAdjustForBack(report.getLong("model.id"), report.getLong("papertemplate.id"), report.getLong("scenario.id"),
							report.getLong("year.id"), report.getLong("period.id"), report.getLong("currency.id"), report.getLong("entity.id"));
					if (!"0".equals(result.get("code"))){
						throw new KDBizException(result.get("message"));
					}
				}


				// Smart merge clears the stored sheet by writing a single space into both payload
				// fields.
				if(isSmartMerge){
					report.set("spreadjson", " ");
					report.set("data", " ");
				}

				//最后设置状态
				report.set("reportstatus", status);
				// The status is written after every side effect, so a failure above leaves the
				// stored status unchanged through the rollback.
				SaveServiceHelper.save(new DynamicObject[]{report});
			}catch (Throwable t) {
				tx.markRollback();
				log.error("更新内部交易报表状态出错。", t);
				// Unlike the other methods, the error code carries only the throwable's message,
				// not its full string form.
				throw new KDBizException(t, new ErrorCode("", t.getMessage()));
			}
		}
	}


	/**
	 * 重置内部抵消报表数据
	 *
	 * @param param
	 */
	public static void resetTable(IntrMergeParam param){
		// All six keys are required; if any is null, a localized exception is thrown before
		// anything is loaded or deleted.
		if(param.getModel() == null
				|| param.getTemplateId() == null
				|| param.getEntity() == null
				|| param.getScenario() == null
				|| param.getYear() == null
				|| param.getPeriod() == null){
			throw new KDBizException(ResManager.loadKDString("整表重置参数不全，重置失败。",
					"IntrReportHelper_2", "fi-bcm-business", new Object[0]));
		}

		// The template is loaded outside the transaction; its mergenode number selects which
		// extended data model is cleared.
		DynamicObject template = BusinessDataServiceHelper.loadSingle(param.getTemplateId(),
				"bcm_papertemplate",
				"id,mergenode.number");

		try(TXHandle tx = TX.required()) {
			try {
				// The report delete has no currency condition, so reports in every currency for
				// this template, entity, scenario, year and period are removed.
				QFBuilder rqf = new QFBuilder();//报表数据
				rqf.add("model", "=", param.getModel().p1);
				rqf.add("papertemplate", "=", param.getTemplateId());
				rqf.add("entity", "=", param.getEntity().p1);
				rqf.add("scenario", "=", param.getScenario().p1);
				rqf.add("year", "=", param.getYear().p1);
				rqf.add("period", "=", param.getPeriod().p1);
				DeleteServiceHelper.delete("bcm_intrreportentity", rqf.toArray());

				// The extended data delete also ignores currency. It removes all "INTR" rows with
				// a blank process for the entity and period in the template's merge model.
				QFBuilder qf = new QFBuilder();
				qf.add("modelnumber", "=", param.getModel().p2);
				qf.add("org", "=", param.getEntity().p2);
				qf.add("scenario", "=", param.getScenario().p2);
				qf.add("year", "=", param.getYear().p2);
				qf.add("period", "=", param.getPeriod().p2);
				qf.add("datamodel", "=", template.getString("mergenode.number"));
				qf.add("extendsgroup", "=", "INTR");
				qf.add("process", "=", " ");
				DeleteServiceHelper.delete("bcm_extenddata_bus", qf.toArray());
			} catch (Throwable t){
				tx.markRollback();
				log.error("整表重置出错。", t);
				throw new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t)));
			}
		}
	}

	/**
	 * 获取合并报表，修改人信息
	 */
	public static DynamicObject getExtReport(Long modelId, Long tmplId, Long entityId, Long sceneId,  Long yearId, Long periodId){

		// The currency is not a parameter; it is always the organisation currency for that entity,
		// year and period.
		DynamicObject dyn = OrgCurrencyServiceHelper.getCurrencyDynById(entityId, yearId, periodId);

		// This queries the consolidated report entity bcm_reportentity, whose year and scenario
		// columns are named fyear and scene.
		QFilter qf = new QFilter("model", "=", modelId)
				.and("fyear", "=", yearId)
				.and("period", "=", periodId)
				.and("scene", "=", sceneId)
				.and("currency", "=", dyn.getLong("id"))
				.and("entity", "=", entityId)
				.and("template", "=", tmplId);

		DynamicObject rpt = BusinessDataServiceHelper.loadSingleFromCache("bcm_reportentity",
				"id,modifier.id", qf.toArray());

		// Both a missing report and one with modifier id 0 are logged with all lookup keys and
		// answered with null.
		if (rpt == null || rpt.getLong("modifier.id") == 0){
			log.error(String.format("体系ID：%s，模板ID：%s，组织ID：%s，情景ID：%s，财年ID：%s，期间ID：%s，币别ID：%s，找不到对应报表修改人。",
					modelId, tmplId, entityId, sceneId, yearId, periodId, dyn.getLong("id")));
			return null;
		}
		return rpt;
	}
}
