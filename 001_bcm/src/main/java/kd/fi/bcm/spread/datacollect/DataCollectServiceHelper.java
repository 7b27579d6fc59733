/*
 * Buffers spreadsheet cell values per template into CellSet batches and writes each batch to the
 * OLAP cube once it holds the expected number of cells. It also builds collection log records,
 * stamps status records, and picks the report entities whose currency matches the collection
 * currency. The first saveSpreadData overload keeps its state in DataCollectModel under
 * "temId!orgNum"; the second keeps it in OrgDCContext under temId. The first call for a key caches
 * a SaveCommandInfo whose fixed dimensions are the common members not on the row/column axes.
 * Later calls reorder member numbers to that cached dimension order through checkMems, and
 * saveOlap flushes each full batch.
 */
package kd.fi.bcm.spread.datacollect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.model.DataCollectModel;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

public class DataCollectServiceHelper {

	private static String[] preDims = new String[] { "Entity", "Account", "Year", "Period", "Scenario", "Process",
			"Currency", "AuditTrail", "ChangeType", "InternalCompany", "MultiGAAP", "Measures" };

	private static final String NUMBER = "number";

	private static final String STORAGE_TYPE = "storagetype";

	private static final String MEMBKEY = "membkey";
	
	private static final String DCHANGE_TYPE = "dchangetype";


	/**
	 * The id map under "temId||orgNum" must already exist, or the first call for a key fails; note
	 * that command infos and cell sets use the different key "temId!orgNum". A batch is written
	 * only when its cell count reaches dcsize exactly.
	 */
	public static void saveSpreadData(long temId, String[] rowCol, String[] rowcolMemNum, Object value, String orgNum,
			DataCollectModel dataCollectModel, int dcsize) {

		if (dataCollectModel.getTemCmdInfos().get(temId + "!" + orgNum) == null) {
			SaveCommandInfo info = new SaveCommandInfo();
			// Writes Entity into the shared id map itself, so the org becomes a fixed dimension
			// unless Entity is one of the row/column dimensions.
			dataCollectModel.getIdMaps().get(temId + "||" + orgNum).put("Entity", orgNum);
			List<String> rowcolMemNumList = Arrays.asList(rowCol);
			for (String key : dataCollectModel.getIdMaps().get(temId + "||" + orgNum).keySet()) {
				if (rowcolMemNumList.contains(key)) {
					continue;
				}
				info.addfixedDimension(new String[] { key, dataCollectModel.getIdMaps().get(temId + "||" + orgNum).get(key) });
			}
			info.setMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
			// The cached dimension order is whatever rowCol order the first call for this key
			// used; later calls may pass another order.
			info.setDimensions(rowCol);
			dataCollectModel.getTemCmdInfos().put(temId + "!" + orgNum, info);
		}

		Map<String, CellSet> temCellSets = dataCollectModel.getTemCellSets();

		if (temCellSets.get(temId + "!" + orgNum) == null) {
			// No reordering is needed here because this CellSet and the command info just built
			// share the same rowCol order.
			CellSet cellSets = new CellSet(rowCol, new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
			cellSets.setFromQuery(false);
			cellSets.set(rowcolMemNum, FacTabFieldDefEnum.FIELD_MONEY.getField(), value);
			temCellSets.put(temId + "!" + orgNum, cellSets);
		} else {
			// Later calls are mapped onto the cached order, e.g. cached [Account, Period] with
			// rowCol [Period, Account] and members [P1, A1] gives [A1, P1].
			rowcolMemNum = checkMems(
					dataCollectModel.getTemCmdInfos().get(temId + "!" + orgNum).getDimensions(), rowCol,
					rowcolMemNum);
			temCellSets.get(temId + "!" + orgNum).set(rowcolMemNum, FacTabFieldDefEnum.FIELD_MONEY.getField(), value);
		}

		int count = temCellSets.get(temId + "!" + orgNum).getCount();

		if (count == dcsize) {
			// The entity's base tree node id, not the member id, is what saveOlap passes on for
			// currency conversion.
			Long baseOrgId = MemberReader.findEntityMemberByNum(dataCollectModel.getModelDy(), orgNum).getBaseTreeNode()
					.getId();
			// Removing the CellSet means the next value for this key starts a new batch, while the
			// SaveCommandInfo stays cached and is reused.
			saveOlap(dataCollectModel.getTemCmdInfos().get(temId + "!" + orgNum),
					temCellSets.remove(temId + "!" + orgNum), dataCollectModel.getModelDy(), baseOrgId,
					dataCollectModel.getFyid(), dataCollectModel.getPeriodid());
		}
	}

	/**
	 * 支持多人同时多模板采集
	 * 
	 * @param temId
	 * @param rowCol
	 * @param rowcolMemNum
	 * @param value
	 * @param orgNum
	 * @param ctx
	 * @param dcsize
	 */
	public static void saveSpreadData(long temId, String[] rowCol, String[] rowcolMemNum, Object value, String orgNum,
			OrgDCContext ctx, int dcsize) {

		// Scratch list: first it holds the dimension list for a new command info, then it is
		// cleared and refilled with rowCol for the member lookups below.
		List<String> rowcolLists = new ArrayList<>(10);
		if (ctx.getTemCmdInfos().get(temId) == null) {
			SaveCommandInfo info = new SaveCommandInfo();
			ctx.getComMemMaps().get(temId).put("Entity", orgNum);
			Collections.addAll(rowcolLists, rowCol);
			for (String key : ctx.getComMemMaps().get(temId).keySet()) {
				String currency = ctx.getComMemMaps().get(temId).get(DimTypesEnum.CURRENCY.getNumber());
				if (rowcolLists.contains(key)) {
					continue;
				}
				// DC、EC币种作为行列维度处理，不作为固定维度
				if (DimTypesEnum.CURRENCY.getNumber().equals(key) && ("DC".equals(currency) || "EC".equals(currency))) {
					rowcolLists.add(DimTypesEnum.CURRENCY.getNumber());
					continue;
				}
				info.addfixedDimension(new String[] { key, ctx.getComMemMaps().get(temId).get(key) });
			}
			info.setMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
			info.setDimensions(rowcolLists.toArray(new String[0]));
			ctx.getTemCmdInfos().put(temId, info);
			// Cleared so the refill below holds only this call's rowCol, not the extra Currency
			// entry.
			rowcolLists.clear();
		}

		List<String> numberLists = new ArrayList<>(10);
		Collections.addAll(rowcolLists, rowCol);
		Collections.addAll(numberLists, rowcolMemNum);
		// A dimension on the row/column axes takes its member from this cell, otherwise from the
		// template's common members. For example, rowCol [Account, Currency] with members [A1, DC]
		// yields currency "DC".
		String currency = rowcolLists.indexOf(DimTypesEnum.CURRENCY.getNumber()) == -1
				? ctx.getComMemMaps().get(temId).get(DimTypesEnum.CURRENCY.getNumber())
				: numberLists.get(rowcolLists.indexOf(DimTypesEnum.CURRENCY.getNumber()));
		String process = rowcolLists.indexOf(DimTypesEnum.PROCESS.getNumber()) == -1
				? ctx.getComMemMaps().get(temId).get(DimTypesEnum.PROCESS.getNumber())
				: numberLists.get(rowcolLists.indexOf(DimTypesEnum.PROCESS.getNumber()));
		String org = rowcolLists.indexOf(DimTypesEnum.ENTITY.getNumber()) == -1
				? ctx.getComMemMaps().get(temId).get(DimTypesEnum.ENTITY.getNumber())
				: numberLists.get(rowcolLists.indexOf(DimTypesEnum.ENTITY.getNumber()));
		Pair<String, String> msg = null;

		Map<Long, CellSet> temCellSets = ctx.getTemCellSets();
		if (temCellSets.get(temId) == null) {
			collectDims(temId, rowCol, rowcolMemNum, ctx, rowcolLists, numberLists, currency, process, org);

			// The dimensions come from the cached info, which may carry the appended Currency, so
			// numberLists must have the same length; collectDims ensures this by appending the
			// converted currency.
			CellSet cellSets = new CellSet(
					ctx.getTemCmdInfos().get(temId).getDimensions().toArray(new String[0]),
					new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });

			cellSets.setFromQuery(false);
			cellSets.set(numberLists.toArray(new String[0]), FacTabFieldDefEnum.FIELD_MONEY.getField(), value);
			temCellSets.put(temId, cellSets);
		} else {
			collectDims(temId, rowCol, rowcolMemNum, ctx, rowcolLists, numberLists, currency, process, org);

			temCellSets.get(temId).set(numberLists.toArray(new String[0]), FacTabFieldDefEnum.FIELD_MONEY.getField(),
					value);
		}

		int count = temCellSets.get(temId).getCount();
		if (count == dcsize) {
			// Org, year and period come from the context here rather than from a lookup per call.
			saveOlap(ctx.getTemCmdInfos().get(temId), temCellSets.remove(temId), ctx.getModelNum(),
					ctx.getBaseOrgId(), ctx.getFyId(), ctx.getPeriodId());
		}
	}

	/**
	 * Puts this cell's members into cached dimension order, then swaps or appends the converted
	 * DC/EC currency, changing numberLists and rowcolLists in place.
	 */
	private static void collectDims(long temId, String[] rowCol, String[] rowcolMemNum, OrgDCContext ctx,
			List<String> rowcolLists, List<String> numberLists, String currency, String process, String org) {
		rowcolMemNum = checkMems(ctx.getTemCmdInfos().get(temId).getDimensions(), rowCol, rowcolMemNum);
		
		numberLists.clear();
		Collections.addAll(numberLists, rowcolMemNum);
		
		changeCurrencyForCell(ctx, rowcolLists, numberLists, currency, process, org);
	}

	/**
	 * Only a fixed Currency of "DC" together with a fixed Process is converted here. The second
	 * saveSpreadData overload never leaves DC or EC as a fixed currency, so this case comes from
	 * the first overload.
	 */
	private static void saveOlap(SaveCommandInfo info, CellSet cellSet, String cube, long orgId, long yearId,
			long periodId) {
		String bpNum = null;
		String crNum = null;
		for (FixedDimension ff : info.getFixedDimensions()) {
			if (DimTypesEnum.PROCESS.getNumber().equals(ff.getName())) {
				bpNum = ff.getValue();
			}
			if (DimTypesEnum.CURRENCY.getNumber().equals(ff.getName())) {
				crNum = ff.getValue();
			}
		}

		if (bpNum != null && "DC".equals(crNum)) {
			// currency必须得替换
			for (int i = 0; i < info.getFixedDimensions().size(); i++) {
				FixedDimension ff = info.getFixedDimensions().get(i);
				if (DimTypesEnum.CURRENCY.getNumber().equals(ff.getName()) && "DC".equals(ff.getValue())) {
					// The SaveCommandInfo is the cached one, so the replacement persists and later
					// flushes for the same key find the converted currency instead of "DC".
					info.getFixedDimensions().remove(ff);
					// p2 of the returned pair is used as the currency member, resolved for the
					// batch's org, process, year and period.
					Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(cube, orgId, bpNum, "DC", yearId,
							periodId);
					info.addfixedDimension(new String[] { DimTypesEnum.CURRENCY.getNumber(), msg.p2 });
				}
			}
		}
		OlapServiceHelper.saveData(info, cellSet, cube);
	}

	/**
	 * 调整数据采集指定币种
	 * 
	 * @param ctx
	 * @param rowcolLists
	 * @param numberLists
	 * @param currency
	 * @param process
	 * @param org
	 */
	private static void changeCurrencyForCell(OrgDCContext ctx, List<String> rowcolLists, List<String> numberLists,
			String currency, String process, String org) {
		// Other currency codes pass through unchanged. Conversion uses the entity member id and
		// passes 0 for both year and period.
		if ("DC".equals(currency) || "EC".equals(currency)) {
			long orgid = MemberReader.findEntityMemberByNum(ctx.getModelNum(), org).getId();

			Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(ctx.getModelNum(), orgid, process, currency,
					0L, 0L);
			// If the code came from the cell's own members, every element equal to it is replaced.
			// Otherwise the currency was fixed, so the Currency dimension and its converted member
			// are appended.
			if (numberLists.contains(currency)) {
				Collections.replaceAll(numberLists, currency, msg.p2);
			} else {
				rowcolLists.add(DimTypesEnum.CURRENCY.getNumber());
				numberLists.add(msg.p2);
			}
		}
	}

	/**
	 * Each rowCol name must appear in dims at an index below rowcolMemNum.length; each member is
	 * written to the slot of its dimension in dims.
	 */
	private static String[] checkMems(List<String> dims, String[] rowCol, String[] rowcolMemNum) {
		String[] newMems = new String[rowcolMemNum.length];
		for (int i = 0; i < rowCol.length; i++) {
			newMems[dims.indexOf(rowCol[i])] = rowcolMemNum[i];
		}
		return newMems;
	}

	/**
	 * Delegates without business rules; the target always throws, so every call ends in a
	 * KDBizException pointing to DataCollectUtil.easyBatchExecuteDC.
	 */
	public static void excuteDataCollect(StringBuffer msg, DataCollectModel dataCollectModel) {
		excuteDataCollect(msg, dataCollectModel, false);
	}

	public static void excuteDataCollect(StringBuffer msg, DataCollectModel dataCollectModel, boolean excuteBizRules) {
		throw new KDBizException("Please use a new interface : DataCollectUtil.easyBatchExecuteDC");
	}

	private static Map<String, String> getCurrencyByOrgNums(List<String> orgNums, String model, Long yearId,
			Long periodId) {

		// Restricted to the given model and to rows whose storagetype is not "3"; the map is org
		// number to currency number.
		QFilter filter1 = new QFilter(NUMBER, "in", orgNums);
		QFilter filter2 = new QFilter("model.number", "=", model);
		QFilter filter3 = new QFilter(STORAGE_TYPE, "!=", "3");
		DynamicObjectCollection dcs = OrgCurrencyServiceHelper
				.getOrgsCurrency(new QFilter[] { filter1, filter2, filter3 }, yearId, periodId);

		Map<String, String> map = new HashMap<>();
		if (!dcs.isEmpty()) {
			for (DynamicObject dy : dcs) {
				// If a number occurs twice, the later row overwrites the earlier one; orgs with no
				// row are simply absent from the map.
				map.put(dy.getString(NUMBER), dy.getString("currency.number"));
			}
		}
		return map;
	}

	private static Map<String, Long> getOrgIdByOrgNums(List<String> orgNums, String model) {

		QFilter filter1 = new QFilter(NUMBER, "in", orgNums);
		QFilter filter2 = new QFilter("model.number", "=", model);
		QFilter filter3 = new QFilter(STORAGE_TYPE, "!=", "3");
		DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_entitymembertree", "id,number",
				new QFilter[] { filter1, filter2, filter3 });

		Map<String, Long> map = new HashMap<>();
		if (!dcs.isEmpty()) {
			for (DynamicObject dy : dcs) {
				// Maps entity number to its entity member tree id, with the same filters as the
				// currency lookup above.
				map.put(dy.getString(NUMBER), dy.getLong("id"));
			}
		}
		return map;
	}


	/**
	 * 保存多个数据采集记录状态，已执行
	 * 
	 * @param list
	 */
	public static void saveDataCollectsComplete(List<DynamicObject> list) {
		// Every record is first marked EXECUTED. The first record's DynamicObjectType is then
		// compared by reference; matching records are saved in one call, and all others in a
		// second call under the type of their first element.
		if (list == null) {
			return;
		}
		if (list.isEmpty())
			return;
		for (int i = 0; i < list.size(); i++) {
			list.get(i).set("collectstatus", DataCollectRecordEnum.EXECUTED.index);
		}
		List<DynamicObject> updateList = new ArrayList<>();
		List<DynamicObject> newList = new ArrayList<>();
		updateList.add(list.get(0));
		for (int i = 1; i < list.size(); i++) {
			if (list.get(0).getDynamicObjectType() != list.get(i).getDynamicObjectType()) {
				newList.add(list.get(i));
			} else {
				updateList.add(list.get(i));
			}
		}
		if (newList.size() > 0) {
			SaveServiceHelper.save(newList.get(0).getDataEntityType(), newList.toArray());
		}
		if (updateList.size() > 0) {
			SaveServiceHelper.save(updateList.get(0).getDataEntityType(), updateList.toArray());
		}
	}

	/**
	 * 保存多个数据采集记录状态，执行中
	 * 
	 * @param list
	 */
	public static void saveDataCollecting(List<DynamicObject> list) {
		// Unlike the completed variant there is no null check, and all records are saved under the
		// first record's entity type.
		if (list.isEmpty())
			return;
		for (int i = 0; i < list.size(); i++) {
			list.get(i).set("collectstatus", DataCollectRecordEnum.EXCUTING.index);
		}
		SaveServiceHelper.save(list.get(0).getDataEntityType(), list.toArray());

	}



	private static String getCurrency(String cyNumber, String ecNumber, String orgNum, String model, Long yearId,
			Long periodId) {

		// PC resolves to the currency of the org's parent for the given year and period; EC
		// returns the supplied ecNumber, and any other code is returned unchanged.
		if ("PC".equals(cyNumber)) {
			QFilter filter1 = new QFilter(NUMBER, "in", orgNum);
			QFilter filter2 = new QFilter("model.number", "=", model);
			QFilter filter3 = new QFilter(STORAGE_TYPE, "!=", 3);

			DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", "parent.currency",
					new QFilter[] { filter1, filter2, filter3 });

			dy = OrgCurrencyServiceHelper.getOrgModelAndCurrency(dy.getLong("parent.id"), yearId, periodId);
			return dy.getString("currency.number");
		} else if ("EC".equals(cyNumber)) {
			return ecNumber;
		} else {
			return cyNumber;
		}
	}

	/**
	 * 新增采集日志
	 * 
	 * @param msg
	 * @param error
	 * @return
	 */
	public static DynamicObject getLog(OrgDCContext msg, String error) {
		// Builds a log object without saving it; the caller must save it.
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_datacollectlog");
		log.set("model", msg.getModelId());
		log.set("collecttime", TimeServiceHelper.now());
		log.set("collector", msg.getUserId());
		log.set("fy", msg.getFyId());
		log.set("period", msg.getPeriodId());
		log.set("scenario", msg.getScenarioId());
		subLog(error, log);
		return log;
	}

	/**
	 * 新增采集日志
	 * 
	 * @param formula
	 * @param tmpId
	 * @param orgId
	 * @param cellId
	 * @param modelId
	 * @param periodId
	 * @param scenarioId
	 * @param yearId
	 * @param error
	 * @param dims
	 * @return
	 */
	public static DynamicObject getLog(String formula, Long tmpId, Long orgId, Integer cellId, Long modelId,
			Long periodId, Long scenarioId, Long yearId, String error, String dims) {
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_datacollectlog");
		log.set("model", modelId);
		log.set("collecttime", TimeServiceHelper.now());
		log.set("period", periodId);
		log.set("scenario", scenarioId);
		// The collector is the current request user, not a value passed by the caller.
		log.set("collector", RequestContext.get().getUserId());
		log.set("fy", yearId);
		subLog(error, log);

		// These cell-level fields exist only in this overload; the other getLog overloads leave
		// them unset.
		log.set("datafrom", formula);
		log.set("template", tmpId);
		log.set("org", orgId);
		log.set("cellid", cellId);
		log.set("dims", dims);
		return log;
	}

	/**
	 * 写入错误信息，超长时截断
	 * 
	 * @param error
	 * @param log
	 */
	private static void subLog(String error, DynamicObject log) {
		// A null or empty error leaves the field unset. Messages containing "java" or "kd" are
		// wrapped in the localized template with the trace id and cut to 500 characters.
		if (StringUtils.isNotEmpty(error)) {
			if (error.contains("java") || error.contains("kd")) {
				log.set("error",
						String.format(
								ResManager.loadKDString("%1$s接口内部异常：%2$s", "DataCollectServiceHelper_3", "fi-bcm-report",
										new Object[0]),
								"traceId:" + RequestContext.get().getTraceId(),
								error.length() > 500 ? error.substring(0, 500) : error));
			} else {
				// Other messages keep their text when 500 characters or shorter and gain no trace
				// id; a 600-character message becomes "traceId:" plus the id plus its first 500
				// characters.
				log.set("error",
						error.length() > 500 ? "traceId:" + RequestContext.get().getTraceId() + error.substring(0, 500)
								: error);
			}
		}
	}

	/**
	 * 新增采集日志
	 * 
	 * @param msg
	 * @param error
	 * @return
	 */
	public static DynamicObject getLog(DataCollectModel msg, String error) {
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_datacollectlog");
		// Same fields as the context-based overload, read from DataCollectModel getters.
		log.set("model", msg.getModelid());
		log.set("collecttime", TimeServiceHelper.now());
		log.set("collector", msg.getUserId());
		log.set("fy", msg.getFyid());
		log.set("period", msg.getPeriodid());
		log.set("scenario", msg.getScenarioid());
		subLog(error, log);
		return log;
	}

	/**
	 * 获取指定采集对象对应的报表
	 * 
	 * @param dataCollectModel
	 * @param orgId
	 * @param orgNum
	 * @param tmpids
	 * @return
	 */
	public static Map<Long, DynamicObject> getReports(DataCollectModel dataCollectModel, long orgId, String orgNum,
			List<Long> tmpids) {
		// Loads every report of the org for the model's year, period and scenario; tmpids is not
		// used for filtering.
		QFilter qf = QFilter.of("fyear=? and period=? and scene=? and entity=?",
				dataCollectModel.getFyid(), dataCollectModel.getPeriodid(), dataCollectModel.getScenarioid(),
				orgId);
		DynamicObject[] doc = BusinessDataServiceHelper.load("bcm_reportentity",
				"template.id,currency,spreadjson,data,reportstatus,modifier,modifytime,reporttype", qf.toArray());
		Map<Long, DynamicObject> map = new HashMap<>(16);
		if (doc != null) {
			for (DynamicObject d : doc) {

				long tempId = d.getLong("template.id");

				String currency = null;
				// A template's own Currency member takes precedence; an empty or missing one falls
				// back to the org's default currency.
				if (dataCollectModel.getIdMaps().get( tempId + "||" + orgNum ) != null) {
					currency = dataCollectModel.getIdMaps().get( tempId + "||" + orgNum ).get("Currency");
				}
				
				
                if (StringUtils.isEmpty(currency)) {
                	currency = MemberReader.findEntityMemberByNum(dataCollectModel.getModelDy(), orgNum).getCurrency();
                }
	            // 获取报表各自的币种
                if (d.getDynamicObject("currency") != null && currency != null && currency.equals(d.getDynamicObject("currency").getString("number"))) {
                    map.put(d.getLong("template.id"), d);
                }
			}
		}
		return map;
	}

	/**
	 * 获取指定采集对象对应的报表
	 * 
	 * @param ctx
	 * @param orgId
	 * @param orgNum
	 * @param tmpids
	 * @return
	 */
	public static Map<Long, DynamicObject> getReports(OrgDCContext ctx, long orgId, String orgNum, List<Long> tmpids) {
		// Same selection as the DataCollectModel overload, but the template currency comes from
		// the context's common members.
		QFilter qf = QFilter.of("fyear=? and period=? and scene=? and entity=?", ctx.getFyId(),
				ctx.getPeriodId(), ctx.getScenarioId(), orgId);
		DynamicObject[] doc = BusinessDataServiceHelper.load("bcm_reportentity",
				"template.id,currency,spreadjson,data,reportstatus,modifytime,modifier, reporttype", qf.toArray());
		Map<Long, DynamicObject> map = new HashMap<>();
		if (doc != null) {
			for (DynamicObject d : doc) {

				long tempId = d.getLong("template.id");

				String currency = null;
				if (ctx.getComMemMaps().get(tempId) != null) {
					currency = ctx.getCurrency(tempId);
				}
                if (StringUtils.isEmpty(currency)) {
                	currency = MemberReader.findEntityMemberByNum(ctx.getModelNum(), orgNum).getCurrency();
                }
	            // 获取报表各自的币种
                if (d.getDynamicObject("currency") != null && currency != null && currency.equals(d.getDynamicObject("currency").getString("number"))) {
                    map.put(d.getLong("template.id"), d);
                }
			}
		}
		return map;
	}

	/**
	 * Copies the context's scenario, year, period and model onto the status object, and stamps it
	 * with the current user and time without saving it.
	 */
	public static void fixStatusComMsg(DynamicObject status, AbstractContext _ctx) {
		status.set("scenario", _ctx.getScenarioId());
		status.set("fy", _ctx.getFyId());
		status.set("period", _ctx.getPeriodId());
		status.set("model", _ctx.getModelId());
		status.set("modifydate", TimeServiceHelper.now());
		status.set("modifier", RequestContext.get().getUserId());
	}
}
