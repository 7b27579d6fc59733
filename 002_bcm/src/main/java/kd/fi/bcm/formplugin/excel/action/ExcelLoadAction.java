/*
 * Loads a consolidation report for an Excel client and, through a second entry point, validates
 * and runs formula data collection on it. The constructor captures model, scenario, year, period,
 * entity and currency from the request parameters as id/number pairs. Every report query, relation
 * supplier and formula viewpoint reads these pairs. For loading, the versioned template is
 * resolved and either the saved report or the template itself is turned into a spread. The view
 * filter and FY/period mapping are applied, and the common payload (Base64 workbook, dimension
 * entries, cross info, formulas, extended data) is built. Fixed or floating data is then added
 * according to the template type.
 */
package kd.fi.bcm.formplugin.excel.action;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.formula.rptformula.RptDateFormula;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.business.permission.power.PowerUserServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.serviceHelper.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.excel.AbstractExcelAction;
import kd.fi.bcm.formplugin.excel.dto.ExtendInfoModel;
import kd.fi.bcm.formplugin.excel.dto.MDResultForExcel;
import kd.fi.bcm.formplugin.excel.dto.ReportCellModel;
import kd.fi.bcm.formplugin.excel.dto.ReportTemplate;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.style.adjust.FloatDataProvider;
import kd.fi.bcm.formplugin.util.CurrencyUtil;
import kd.fi.bcm.formplugin.util.DataCollectUtil;
import kd.fi.bcm.spread.datacollect.OrgDCContext;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService;
import kd.fi.bcm.spread.model.dao.Tuple;
import kd.fi.bcm.spread.util.SpreadUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 报表数据加载
 */
public class ExcelLoadAction extends AbstractExcelAction {

	protected WatchLogger log;
	/**
	 * Each pair holds the member id in p1 and its number in p2. The values are set once in the
	 * constructor and are not changed afterwards.
	 */
	protected Pair<Long, String> model;
	protected Pair<Long, String> scene;
	protected Pair<Long, String> year;
	protected Pair<Long, String> period;
	protected Pair<Long, String> currency;
	protected Pair<Long, String> entity;
	protected Long templateid;

	/**
	 * Only the model number is resolved through a service call here. Every other id and number
	 * comes from the superclass getters over the parameter map passed in.
	 */
	public ExcelLoadAction(Map<String, Object> param) {
		super(param);
		log = BcmLogFactory.getWatchLogInstance(this.getClass());
		model = Pair.onePair(getModelId(), QueryDimensionServiceHelper.getModelNumber(getModelId()));
		scene = Pair.onePair(getScenarioId(), getScenarioNumber());
		year = Pair.onePair(getYearId(), getYearNumber());
		period = Pair.onePair(getPeriodId(), getPeriodNumber());
		entity = Pair.onePair(getEntityId(), getEntityNumber());
		currency = Pair.onePair(getCurrencyId(), getCurrencyNumber());
		templateid = getTemplateId();
	}

	/**
	 * Returns null when the action was built with a null parameter map; otherwise it returns the
	 * payload map built by getReportTabInfo.
	 */
	@Override
	public Object execute() {
		/** 打开标签加载页面数据 **/

		return getReportTabInfo();
	}

	/**
	 * 获取当前视图下的报表信息
	 * 
	 * @return key：模板id，value：报表记录
	 */
	public Map<String, Object> getReportDetailInfo() {

		// Uses the same filter as the single-report lookup but without a template condition, so
		// every report row of the current viewpoint is returned. Rows are keyed by template id as
		// a string; if two rows share a template, the later one overwrites the earlier.
		QFBuilder qf = addQFBuilder();
		DynamicObjectCollection report = QueryServiceHelper.query("bcm_reportentity",
				"template_id,id, reportstatus", qf.toArray());
		HashMap<String, Object> result = new HashMap<String, Object>();
		for (DynamicObject dy : report) {
			result.put(dy.getLong("template_id") + "", dy);
		}
		return result;
	}

	/**
	 * 
	 * @return 报表公式计算
	 */

	public Map<String, Object> getReportFormulaInfo() {
		// The result holds either "calculateErrors" (a list of messages) or "successCount",
		// "failedCount" and "formulaData" after a collection run.
		Map<String, Object> reportInfo = new HashMap<>();

		List<String> errorInfos = new ArrayList<>();
		Set<Long> tmpIds = new HashSet<>(16);
		// The template is resolved through its versioned id for the current model, year and
		// period. The returned map is keyed by the requested template id.
		tmpIds.add(templateid);
		// 口径版本来源
		TemplateModel template = ModelDataProvider.getTemplateModel(
				TemplateUtil.getRightTplIdByVersioned(model.p1, year.p1, period.p1, tmpIds)
						.get(templateid));

		// The formula run always works on a spread rebuilt from the template's report data, not on
		// the data saved with an existing report.
		SpreadManager currentSpread = JsonSerializerUtil.toSpreadManager(template.getRptData());

		/** 视图 **/
		initSpreadFilter(currentSpread, template);
		/** 过滤Fy Period **/
		initFyPeriod(currentSpread);
		/** 获取维度number **/
		Map<String, Object> numbermap = getCurrentReportCommonParam(currentSpread, "number");
		/** 获取维度id **/
		Map<String, Object> idmap = getCurrentReportCommonParam(currentSpread, "id");

		// A status of "C" or "D" stops at once with only "StatusError"; none of the later checks
		// run.
		DynamicObject report = getReportInfo();
		if (null != report) {
			// 校验报表状态，已计算状态不允许重复执行公式取数
			String status = report.getString("reportstatus");
			if (status.equals("C") || status.equals("D")) {
				errorInfos.add("StatusError");
				reportInfo.put("calculateErrors", errorInfos);
				return reportInfo;
			}
		}
		/** 报表只读检验 **/
		if (template.getIsOnlyRead()) {
			errorInfos.add("OnlyRead");
			reportInfo.put("calculateErrors", errorInfos);
			return reportInfo;
		}

		// Only templates saved by dimension run the checks below. Each failed check appends a
		// message instead of returning, so the user sees every failure together.
		if (template.isSaveByDim()) {
			String processNum = (String) numbermap.get(DimTypesEnum.PROCESS.getNumber());
			// 获取选中维度的number
			String yearNum = (String) numbermap.get(DimTypesEnum.YEAR.getNumber());
			// 年必须与页面选择一致
			if (null == yearNum || "".equals(yearNum)) {
				yearNum = year.p2;
			}
			String entityNum = (String) numbermap.get(DimTypesEnum.ENTITY.getNumber());
			// 组织必须与页面选择一致
			if (null == entityNum || "".equals(entityNum)) {
				entityNum = entity.p2;
			}
			// A zero id is treated as "no member in the filter", and the page selection is used
			// instead. The same fallback is applied to org, year and scenario.
			Long periodId = LongUtil.toLong(idmap.get(DimTypesEnum.PERIOD.getNumber()));
			// 期间必须与页面选择一致
			if (periodId == 0) {
				periodId = period.p1;
			}
			Long orgId = LongUtil.toLong(idmap.get(DimTypesEnum.ENTITY.getNumber()));
			if (orgId == 0) {
				orgId = entity.p1;
			}
			// 组织节点必须是叶子节点
			if (!ConfigServiceHelper.getBoolParam(getModelId(), "isConInputWithOutDim")) {
				OrgNode orgNode = OrgNode.genOrgNode(orgId, yearNum, periodId);
				orgNode.extendDirectChildren(getModelId(), yearNum, periodId);
				if (!orgNode.isLeaf()) {
					errorInfos.add(ResManager.loadKDString("合并节点的报表不可执行公式取数。", "AbstractMultiReportPlugin_71",
							"fi-bcm-formplugin", new Object[0]));

				}
			}

			// 审计线索必须是数据录入
			String auditTrailNum = (String) numbermap.get(DimTypesEnum.AUDITTRIAL.getNumber());
			// The audit trail is checked only when the filter carries that dimension; a missing
			// member adds no error.
			if (auditTrailNum != null && !"EntityInput".equals(auditTrailNum)) {
				errorInfos.add(ResManager.loadKDString("只有审计线索的成员为数据输入才能执行公式取数，请修改审计线索后重新取数！",
						"AbstractMultiReportPlugin_196", "fi-bcm-formplugin", new Object[0]));
			}
			Long yearId = LongUtil.toLong(idmap.get(DimTypesEnum.YEAR.getNumber()));
			if (yearId == 0) {
				yearId = year.p1;
			}
			Long scenarioId = LongUtil.toLong(idmap.get(DimTypesEnum.SCENARIO.getNumber()));

			if (scenarioId == 0) {
				scenarioId = scene.p1;
			}
			String currencyNum = (String) numbermap.get(DimTypesEnum.CURRENCY.getNumber());
			if (null == currencyNum || "".equals(currencyNum)) {
				currencyNum = currency.p2;
			}

			DynamicObject dyOrg = BusinessDataServiceHelper.loadSingle(orgId, "bcm_entitymembertree");
			// A message is added only when the org is set to auto-convert and the currency is none
			// of EC, DC or the org's own currency. For example, with an org currency of CNY, a
			// selected USD and isautoconvert true, this blocks the run.
			if ((Boolean) ExchangeQueryService.queryOrgRate(model.p1, orgId, scenarioId, yearId,
					LongUtil.toLong(periodId)).get("isautoconvert")
					&& !"EC".equals(currencyNum) && !"DC".equals(currencyNum)
					&& !currencyNum.equals(dyOrg.getString("currency.number"))) {
				errorInfos.add(ResManager.loadKDString("折算币不能执行公式取数！", "AbstractMultiReportPlugin_198",
						"fi-bcm-formplugin", new Object[0]));
			}
			boolean isSumbit = false;
			String orgCurrencyNum = dyOrg.getString("currency.number");
			// The flow check applies only when the chosen currency is the org's default currency.
			// In that case a user who is not a power user is blocked once the flow is submitted;
			// a power user is never blocked by it.
			if (currencyNum.equals(orgCurrencyNum)) {
				McStatus.Status flow = McStatus.getMcStatus(getModelId(), orgId, scenarioId, yearId, periodId)
						.getFlow();
				isSumbit = (!PowerUserServiceHelper.isPowerUserThreadCache(getModelId())) && flow.isSubmit();
			}
			if (isSumbit) {
				errorInfos.add(ResManager.loadKDString("当前组织的默认币报表流程状态为“已提交”或“已归档”，不允许公式取数。",
						"AbstractMultiReportPlugin_201", "fi-bcm-formplugin", new Object[0]));
			}
			// As with the audit trail, a missing process member passes; any member other than
			// EIRpt adds an error.
			if (null != processNum && !"EIRpt".equals(processNum)) {
				errorInfos.add(ResManager.loadKDString("只有过程的成员为EIRpt才能执行公式取数！", "AbstractMultiReportPlugin_199",
						"fi-bcm-formplugin", new Object[0]));

			}
			// The period status is checked only when parameter CM012 is on. An error is added if
			// the data status of the org's period is not open.
			boolean isEnable = ConfigServiceHelper.getBoolParam(getModelId(), "CM012");
			boolean isOpen = PeriodSettingHelper.checkPeriodStatus(getModelId(), entityNum, scenarioId, yearId,
					periodId, "datastatus");
			if (isEnable && !isOpen) {
				errorInfos.add(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
						"AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
			}
		}
		// Any collected message prevents calculation, and the whole list is returned.
		if (errorInfos.size() > 0) {
			reportInfo.put("calculateErrors", errorInfos);
			return reportInfo;
		} else {

			// 执行报表公式取数

			/** 计算公式 **/
			OrgDCContext excuteContext = calculateReportFormula(currentSpread, template);

			int succnums = excuteContext.getSuccessacctSum();
			int failnums = excuteContext.getFailacctSum();
			reportInfo.put("successCount", succnums);
			reportInfo.put("failedCount", excuteContext.getFailacctSum());
			// 成功1条，失败2条
			String logs = String.format(ResManager.loadKDString("%1$s %2$s %3$s,%4$s%5$s%6$s条,%7$s%8$s条", // NOCHECK
					"ExcelLoadAction_5", "fi-bcm-formplugin", new Object[0]), entity.p2, template.getNumber(),
					template.getName(), OpItemEnum.DATACOLLECT.getName(), ResultStatusEnum.SUCCESS.getName(), succnums,
					ResultStatusEnum.FAIL.getName(), failnums);
			ExcelActionHelper.writeLog(OpItemEnum.DATACOLLECT.getName(), logs, model.p1, "bcm_report_list");

			Map<String, String> formulaData = new HashMap<>();
			// After collection, sheet 0 is scanned. Only cells with a real formula (not empty, not
			// the text "null") and a non-null value are returned, keyed by their Excel address.
			currentSpread.getBook().getSheet(0).iteratorCells(cell -> {
				if (cell != null) {
					String formlua = cell.getFormula();
					if (formlua != null && !"".equals(formlua) && !"null".equals(formlua)) {
						if (cell.getValue() != null) {
							formulaData.put(cell.getExcelAxis(), cell.getValue().toString());
						}

					}
				}
			});
			reportInfo.put("formulaData", formulaData);

			return reportInfo;
		}

	}

	/**
	 * @return QFBuilder
	 */
	private QFBuilder addQFBuilder() {
		// Builds the report filter for model, scenario, year, period, currency and entity from the
		// captured pairs.
		QFBuilder qf = new QFBuilder();
		qf.add("model_id", "=", model.p1);

		qf.add("scene_id", "=", scene.p1);

		qf.add("fyear_id", "=", year.p1);

		qf.add("period_id", "=", period.p1);

		// For EC and DC, the filter uses the concrete currency found for the entity in the current
		// year and period, not the id of the EC/DC member itself.
		if ("EC".equals(currency.p2) || "DC".equals(currency.p2)) {
			DynamicObject c = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(entity.p1, year.p2,
					period.p1);
			qf.add("currency_id", "=", c.getLong("id"));
		} else {
			qf.add("currency_id", "=", currency.p1);
		}
		IDNumberTreeNode node = MemberReader.findMemberById(model.p1, "bcm_entitymembertree", entity.p1);
		Long baseid = entity.p1;
		// A shared entity member is replaced by the id it was copied from, so a shared copy reads
		// the report stored for its base org.
		if (node.isShare()) {
			baseid = node.getCopyfromId();

		}
		qf.add("entity_id", "=", baseid);
		return qf;
	}

	/**
	 * Adds the template id to the viewpoint filter. Returns the single matching report row, or
	 * null when none has been saved.
	 */
	private DynamicObject getReportInfo() {
		QFBuilder qf = addQFBuilder();
		qf.add("template_id", "=", templateid);
		return QueryServiceHelper.queryOne("bcm_reportentity", "id, reportstatus,spreadjson,data",
				qf.toArray());
	}

	/**
	 * 获取标签数据
	 */
	private Object getReportTabInfo() {
		// Nothing is built without request parameters.
		if (param == null) {
			return null;
		}
		Map<String, Object> reportInfo = new HashMap<>();
		Set<Long> tmpIds = new HashSet<>(16);
		tmpIds.add(templateid);
		TemplateModel template = ModelDataProvider.getTemplateModel(
				TemplateUtil.getRightTplIdByVersioned(model.p1, year.p1, period.p1, tmpIds)
						.get(templateid));
		ReportTemplate reportTemplate = getReportTemplate(template);
		reportInfo.put("template", reportTemplate);

		// Type 0 goes to loadFixReportInfo and type 1 to loadFloatReportInfo. Any other type gets
		// only the common payload.
		if (template != null) {
			SpreadManager currentSpread = loadCommonReportInfo(reportInfo, template);

			// Open-event business rules run after the common payload is built and before data
			// values are loaded into the spread.
			ExcelActionHelper.execBizRuleWhenOpen(template.getId(), currentSpread, model.p2, ApplicationTypeEnum.CM, param);// 执行打开事件

			Integer temType = template.getTemplateType();

			if (temType.intValue() == 0) {
				loadFixReportInfo(reportInfo, currentSpread);
			} else if (temType.intValue() == 1) {
				loadFloatReportInfo(reportInfo, currentSpread);
			}
		}

		return reportInfo;
	}

	/**
	 * 
	 * @param reportInfo
	 * @param template
	 * @return
	 */
	private SpreadManager loadCommonReportInfo(Map<String, Object> reportInfo, TemplateModel template) {
		// Without a saved report, both the spread and the workbook come from the template, and
		// "reportid" is null. With a saved report, the spread comes from its data. For type 0, its
		// saved SpreadJson is used unless empty; for other types, the template workbook is always
		// used.
		SpreadManager currentSpread = null;
		DynamicObject report = getReportInfo();
		if (report == null) {
			currentSpread = JsonSerializerUtil.toSpreadManager(template.getRptData());

			reportInfo.put("reportid", null);
			reportInfo.put("exceldata", getBytes2ExcelB64Data(template.getRptSpreadJson()));

		} else {
			currentSpread = JsonSerializerUtil.toSpreadManager(report.getString("data"));

			Integer temType = template.getTemplateType();
			if (temType.intValue() == 0) {
				String spreadJson = report.getString("SpreadJson");
				if ("".equals(spreadJson) || null == spreadJson) {
					spreadJson = template.getRptSpreadJson();
				}
				reportInfo.put("exceldata", getBytes2ExcelB64Data(spreadJson));
			} else {
				reportInfo.put("exceldata", getBytes2ExcelB64Data(template.getRptSpreadJson()));
			}
			reportInfo.put("reportid", report.get("id"));
			reportInfo.put("reportstatus", report.get("reportstatus"));

		}

		// Puts the model number into the shared parameter map, which is later handed to the
		// open-event rules.
		param.put("modelNumber", model.p2);
		/** 视图 **/
		initSpreadFilter(currentSpread, template);
		// FY and period members are mapped after the view filter is initialized, so the filter
		// members are already in place.
		initFyPeriod(currentSpread);
		/** 新增维度成员 **/
		Map<String, Object> dimesionMember = new HashMap<>();

		// The viewpoint, page and filter dimension lists are each sent as a separate JSON string.
		dimesionMember.put("viewpointmembentry",
				JSON.toJSONString(currentSpread.getFilter().getViewPointDomain().getDimensions()));
		dimesionMember.put("pagemembentry", JSON.toJSONString(currentSpread.getFilter().getPageDomain().getDimensions()));
		dimesionMember.put("filtermembentry",
				JSON.toJSONString(currentSpread.getFilter().getFilterDomain().getDimensions()));
		reportInfo.put("dimesionMember", dimesionMember);

		/** 交叉信息 **/
		boolean isNoReport = report == null;
		// isNoReport tells the cross-info builder whether any saved report row was found.
		List<Map<String, Object>> crossInfo = ExcelActionHelper.buildCrossInfo(currentSpread, template,
				getPeriodRelaMembSupplier(), isNoReport);
		reportInfo.put("crossInfo", JSON.toJSONString(crossInfo));

		/* 公式信息:key=excelAxis,value=formula */
		Map<String, String> formulaData = new HashMap<>();
		Map<String, String> formulaInfo = new HashMap<>();
		Map<String, Object> numbermap = getCurrentReportCommonParam(currentSpread, "number");

		Map<String, Object> namemap = getCurrentReportCommonParam(currentSpread, "name");
		// formulaInfo records every real formula. formulaData receives computed text only for
		// newrptinfo formulas; the match ignores case.
		currentSpread.getBook().getSheet(0).iteratorCells(cell -> {
			if (cell != null) {
				String formlua = cell.getFormula();
				if (formlua != null && !"".equals(formlua) && !"null".equals(formlua)) {
					if (formlua.toLowerCase(Locale.ENGLISH).startsWith("newrptinfo")) {
						// substring(11, length - 1) strips the 11-character prefix "newrptinfo("
						// and the closing bracket. For example, newrptinfo("Unit:","entity.name")
						// yields the parameters "Unit:" and "entity.name" with their quotes still
						// attached.
						String[] formulaParams = formlua.substring(11, formlua.length() - 1).split(",");
						String cellvalue = getNewrptinfoValue(formulaParams, namemap, numbermap);
						formulaData.put(cell.getExcelAxis(), cellvalue);
					}
					formulaInfo.put(cell.getExcelAxis(), formlua);
				}
			}
		});
		reportInfo.put("formulaData", formulaData);
		reportInfo.put("formulaInfo", formulaInfo);
		/* 拓展数据:key=区域对象范围 */

		Map<String, ExtendInfoModel> extendData = new HashMap<>(16);

		// Extended data is queried against the model's show number and the org relation supplier.
		String modelShowNumber = MemberReader.findModelSNumberById(getModelId());
		Map<kd.fi.bcm.spread.domain.view.builder.PositionInfo, EDResultSet> setmap = ExtDataHandleService
				.queryExtData(currentSpread, modelShowNumber, getOrgRelaMembSupplier());
		Set<Map.Entry<kd.fi.bcm.spread.domain.view.builder.PositionInfo, EDResultSet>> setSet = setmap.entrySet();
		// 按报表原文的区域范围（OriginalAreaRange）存放
		for (Map.Entry<kd.fi.bcm.spread.domain.view.builder.PositionInfo, EDResultSet> entry : setSet) {
			// Each result set is read to the end with next() and its rows are copied. Entries are
			// stored under the original area range of their position.
			List<EDRow> rows = new ArrayList<>(16);
			while (entry.getValue().next()) {
				rows.add(entry.getValue().getRow());
			}
			ExtendInfoModel extendInfo = new ExtendInfoModel();
			extendInfo.setMetaData(entry.getValue().getMetaData());
			extendInfo.setRows(rows);

			extendData.put(entry.getKey().getOriginalAreaRange(), extendInfo);
		}

		reportInfo.put("extendData", extendData);

		return currentSpread;
	}

	/**
	 * 
	 * @param reportInfo
	 * @param currentSpread
	 * @return
	 */
	private SpreadManager loadFixReportInfo(Map<String, Object> reportInfo, SpreadManager currentSpread) {
		try {

			/* MDD数据:key=pos,value=mddvalue */
			Set<PositionInfo> positionInfoList = currentSpread.getAreaManager().getPostionInfoSet();
			// The position set is serialized to JSON so the client can place the area data.
			reportInfo.put("positionInfoList", JSON.toJSONString(positionInfoList));

			Map<String, String> MdDate = new HashMap<>();
			IRelaMembSupplier<String, String> s = getOrgRelaMembSupplier();
			// reflesh fills the values of the multidimensional data cells. The loop then keeps
			// only those with a non-null value, keyed as "row|col" (for example "3|5").
			new ReportDataRefleshService().reflesh(currentSpread, model.p2, s, getPeriodRelaMembSupplier());

			for (List<Cell> rows : currentSpread.getBook().getSheet(0).getTable()) {
				for (Cell cell : rows) {
					if (null == cell) {
						continue;
					}
					if (cell.isMdDataDomain() && null != cell.getValue()) {
						MdDate.put(cell.getRow() + "|" + cell.getCol(), cell.getValue().toString());
					}
				}
			}
			reportInfo.put("mddData", MdDate);

			return currentSpread;
		} catch (Exception e) {
			String msg = String.format(ResManager.loadKDString("catalog为 %1$s  mdd数据获取失败，%2$s", "ExcelLoadAction_0",
					"fi-bcm-formplugin", new Object[0]), model.p2, e);
			log.debug(msg);
			reportInfo.put("msg", msg);
			return currentSpread;
		}
	}

	/**
	 * 
	 * @param reportInfo
	 * @param currentSpread
	 * @return
	 */
	private SpreadManager loadFloatReportInfo(Map<String, Object> reportInfo, SpreadManager currentSpread) {

		Set<PositionInfo> positionInfoList = currentSpread.getAreaManager().getPostionInfoSet();
		reportInfo.put("positionInfoList", JSON.toJSONString(positionInfoList));

		Map<String, List<String>> fixMemberPosition = new HashMap<>();

		// For each base point, a list is built whose index is the fixed-member position, and each
		// slot holds "dim!member" pairs joined by ";". For example, keys 0 and 2 give ["D!a", "",
		// "D!b"], because key 2 first pads one empty slot.
		for (PositionInfo position : positionInfoList) {
			for (BasePointInfo basePointInfo : position.getBasePoints()) {
				List<String> dixArr = new ArrayList<>(16);
				for (Map.Entry<Integer, List<IDimMember>> kv : basePointInfo.getFixMemberPosition().entrySet()) {

					if (kv.getKey() > dixArr.size()) {
						int padCount = kv.getKey() - dixArr.size();
						for (int i = 0; i < padCount; i++) {

							dixArr.add("");
						}
					}
					List<String> dimMemberStr = new ArrayList<>(16);
					for (IDimMember member : kv.getValue()) {
						dimMemberStr.add(
								((DimMember) member).getDimension().getNumber() + "!" + ((DimMember) member).getNumber());
					}
					String crossDim = String.join(";", dimMemberStr);
					// If a key is below the current size, the entry is inserted at that index and
					// later slots shift right; otherwise it is appended.
					if (dixArr.size() > kv.getKey()) {
						// 插入到指定位置
						dixArr.add(kv.getKey(), crossDim);
					} else {
						dixArr.add(String.join(";", dimMemberStr));
					}

				}

				fixMemberPosition.put(basePointInfo.getOriginalDynaRange(), dixArr);

			}
		}

		reportInfo.put("fixMemberPosition", fixMemberPosition);

		/* 浮动数据:key=pos,value=MDResult */
		Map<String, MDResultSet> floatMap = FloatDataProvider.queryMDResultSetMapByPageAndView(currentSpread,
				model.p1, true, getOrgRelaMembSupplier(), getPeriodRelaMembSupplier());

		Map<String, MDResultForExcel> MDResultMap = new HashMap<>();

		floatMap.forEach((posStr, MDResult) -> {
			if (null == MDResult) {
				return;
			}

			ArrayList<String> listValues = new ArrayList<>();
			// Each row's text form is collected together with the metadata text, and the whole map
			// is then sent as one JSON string.
			while (MDResult.next()) {
				Row row = MDResult.getRow();
				listValues.add(row.toString());
			}
			MDResultMap.put(posStr, new MDResultForExcel(posStr, MDResult.getMetaData().toString(), listValues));
		});
		reportInfo.put("floatResultMap", JSON.toJSONString(MDResultMap));

		/* 浮动区域中固定维度取数 */
		IRelaMembSupplier<String, String> s = getOrgRelaMembSupplier();
		// After the floating query, the spread is refreshed for its fixed dimensions. Every
		// multidimensional data cell is returned, even one with a null value, unlike the
		// fixed-template path.
		new ReportDataRefleshService().reflesh(currentSpread, model.p2, s, getPeriodRelaMembSupplier());
		List<ReportCellModel> fixDimCells = new ArrayList<>(16);
		for (List<Cell> rows : currentSpread.getBook().getSheet(0).getTable()) {
			for (Cell cell : rows) {
				if (null == cell) {
					continue;
				}
				if (cell.isMdDataDomain()) {
					String address = cell.getRow() + "|" + cell.getCol();
					ReportCellModel cellModel = new ReportCellModel();
					// The member cross is the text of each member from the cell's user object,
					// joined by ";".
					cellModel.setMemberCross(String.join(";", (Iterable<String>) cell.getMemberFromUserObject()
							.stream().map(x -> x.toString()).collect(Collectors.toList())));
					cellModel.setAddress(address);
					cellModel.setValue(cell.getValue());

					fixDimCells.add(cellModel);
				}

			}
		}

		reportInfo.put("fixDimCells", fixDimCells);
		return currentSpread;

	}

	/**
	 * 
	 * @param currentSpread
	 * @param template
	 * @return
	 */
	private OrgDCContext calculateReportFormula(SpreadManager currentSpread, TemplateModel template) {

		// The five page selections are entered first. Filter members are added only for dimensions
		// not already present, so page values win for year, period, entity, currency and scenario.
		Map<String, String> mapViewPoint = new HashMap<>();
		mapViewPoint.put(DimTypesEnum.YEAR.getNumber(), year.p2);
		mapViewPoint.put(DimTypesEnum.PERIOD.getNumber(), period.p2);
		mapViewPoint.put(DimTypesEnum.ENTITY.getNumber(), entity.p2);
		mapViewPoint.put(DimTypesEnum.CURRENCY.getNumber(), currency.p2);
		mapViewPoint.put(DimTypesEnum.SCENARIO.getNumber(), scene.p2);

		Map<String, Object> comPara = getCurrentReportCommonParam(currentSpread, "number");
		for (Map.Entry<String, Object> entry : comPara.entrySet()) {
			if (!mapViewPoint.containsKey(entry.getKey())) {
				mapViewPoint.put(entry.getKey(), entry.getValue().toString());
			}
		}
		// Both lookups receive the page year and period, since those keys were set above. When a
		// mapping exists, the mapped number replaces the page value.
		Optional<String> specificFy = PeriodUtils.trans2SpecificFy(model.p2, year.p2,
				mapViewPoint.get(DimTypesEnum.YEAR.getNumber()));

		Optional<String> trans2SpecificPeriod = PeriodUtils.trans2SpecificPeriod(model.p2, period.p2,
				mapViewPoint.get(DimTypesEnum.PERIOD.getNumber()), true);
		if (specificFy.isPresent()) {
			mapViewPoint.put(DimTypesEnum.YEAR.getNumber(), specificFy.get());
		}
		if (trans2SpecificPeriod.isPresent()) {
			mapViewPoint.put(DimTypesEnum.PERIOD.getNumber(), trans2SpecificPeriod.get());
		}
		// Collection runs against the template, the entity id and model, the merged viewpoint and
		// the template's save-by-dimension flag, on the same spread.
		return DataCollectUtil.doCollect(template.getId(), entity.p1, model.p2, model.p1, mapViewPoint,
				template.isSaveByDim(), currentSpread);

	}

	/**
	 * A new supplier is built on each call from the captured entity and model.
	 */
	private IRelaMembSupplier<String, String> getOrgRelaMembSupplier() {
		return new OrgRelaMembSupplier(entity.p1, entity.p2, model.p1);
	}

	/**
	 * Built from the model, year and period numbers captured at construction.
	 */
	private IRelaMembSupplier<String, String> getPeriodRelaMembSupplier() {
		return new PeriodRelaMembSupplier(model.p2, year.p2, period.p2);
	}

	/**
	 * Data that begins with "base64" is treated as zipped JSON after the prefix is removed; other
	 * data is plain spread JSON. The resulting Excel bytes are Base64-encoded for the client.
	 */
	private String getBytes2ExcelB64Data(String data) {
		String prefix = "base64";
		byte[] datas;
		if (data.startsWith(prefix)) {
			datas = SpreadUtils.transZippedJson2Excel(data.substring(prefix.length()));
		} else {
			datas = SpreadUtils.transJson2Excel(data);
		}
		return Base64.getEncoder().encodeToString(datas);
	}

	/**
	 * Looks up the org's effective currency for a year and period. It is used for the DC case in
	 * newrptinfo, and subclasses can override it.
	 */
	protected DynamicObject getCurrencyDynaObjByOrgId(long orgId, Long yearId, Long periodId) {
		// 根据组织、年、期间获取有效的币种
		return OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId);
	}

	/**
	 * 从点上获取viewfilter里的所有维度成员
	 * 
	 * @param spread
	 * @param field 取值字段：id、number或name
	 */
	private Map<String, Object> getCurrentReportCommonParam(SpreadManager spread, String field) {
		// Merges page and viewpoint dimensions and takes the chosen field of each dimension's
		// first member. When a dimension number appears twice, the first one reached in the
		// union's iteration order is kept. An unknown field name gives an empty map.
		Map<String, Object> commonParam = new HashMap<>();

		List<IDimension> pageDims = spread.getFilter().getPageDomain().getDimensions();
		List<IDimension> viewDims = spread.getFilter().getViewPointDomain().getDimensions();

		Collection<IDimension> allDims = CollectionUtils.union(pageDims, viewDims);
		if ("id".equals(field)) {
			allDims.forEach(dim -> {
				if (null != dim.getMembers().get(0) && !commonParam.containsKey(dim.getNumber())) {
					commonParam.put(dim.getNumber(), dim.getMembers().get(0).getId());
				}
			});
		} else if ("number".equals(field)) {
			allDims.forEach(dim -> {
				if (null != dim.getMembers().get(0) && !commonParam.containsKey(dim.getNumber())) {
					commonParam.put(dim.getNumber(), dim.getMembers().get(0).getNumber());
				}
			});
		} else if ("name".equals(field)) {
			allDims.forEach(dim -> {
				if (null != dim.getMembers().get(0) && !commonParam.containsKey(dim.getNumber())) {
					commonParam.put(dim.getNumber(), dim.getMembers().get(0).getName());
				}
			});
		}
		return commonParam;
	}

	/**
	 * 通过成员id获取name @Param entryName 实体表名 @Param memberId 成员id @Param
	 * modelId 模型id
	 */
	private String getEntryNameByNumber(String entryName, long memberId, long modelId) {
		// Looks the member up by id and model, not by number. Returns null when no row matches.
		QFilter qf = new QFilter("model", "=", modelId);
		QFilter qf2 = new QFilter("id", "=", memberId);
		DynamicObject dobject = QueryServiceHelper.queryOne(entryName, "name", new QFilter[] { qf, qf2 });
		if (dobject == null) {
			return null;
		}
		return dobject.getString("name");
	}

	/**
	 * 获取格式化后的日期
	 * 
	 * @param dateFormat
	 * @param periodId
	 * @param numbermap
	 * @return
	 */
	private String getDateFormat(String dateFormat, long periodId, Map<String, Object> numbermap) {
		// The year comes from the filter's year number with "FY" removed. Month and day come from
		// the period's expmonth and expday. The day is the period's last day, found with the month
		// passed zero-based (expmonth - 1). Any unlisted format returns an empty string.
		String dateFormatResult = "";
		switch (dateFormat) {
		case "YYYYMMDD":
		case "YYYY-MM-DD":
		case "YYYY年MM月DD日":
			DynamicObject periodDyn = BusinessDataServiceHelper.loadSingle(periodId, "bcm_periodmembertree",
					"expday, expmonth");
			dateFormatResult = dateFormat
					.replace("YYYY", numbermap.get(DimTypesEnum.YEAR.getNumber()).toString().replace("FY", ""))
					.replace("MM", periodDyn.getString("expmonth"))
					.replace("DD",
							Integer.toString(RptDateFormula.getPeriodLastDay(
									Integer.parseInt(numbermap.get(DimTypesEnum.YEAR.getNumber()).toString().replace("FY", "")),
									periodDyn.getInt("expmonth") - 1, periodDyn.getInt("expday"))));
			break;

		case "YYYYMM":
		case "YYYY-MM":
		case "YYYY年MM月":
			DynamicObject periodDyna = BusinessDataServiceHelper.loadSingle(periodId, "bcm_periodmembertree",
					"expday, expmonth");
			dateFormatResult = dateFormat
					.replace("YYYY", numbermap.get(DimTypesEnum.YEAR.getNumber()).toString().replace("FY", ""))
					.replace("MM", periodDyna.getString("expmonth"));
			break;
		case "YYYYQ":
		case "YYYY-Q":
		case "YYYY年Q季":
			// For quarter formats, "Q_Q" is removed from the period number. A month number such as
			// "M_M05" becomes 5 and then ceil(5/3) = 2; month 13 maps to quarter 4.
			String qnum = numbermap.get(DimTypesEnum.PERIOD.getNumber()).toString().replace("Q_Q", "");
			if (qnum.contains("M_M")) {
				int num = Integer.parseInt(qnum.replace("M_M", ""));
				int periodNum = (num == 13) ? 4 : (int) Math.ceil(num / 3d);
				qnum = Integer.toString(periodNum);
			}
			dateFormatResult = dateFormat.replace("YYYY", numbermap.get(DimTypesEnum.YEAR.getNumber()).toString().replace("FY", ""))
					.replace("Q", qnum);
			// 月份期间换算成季度
			break;
		default:

			break;
		}
		return dateFormatResult;
	}

	/** 替换视图里面的可映射的维度 **/
	private void initFyPeriod(SpreadManager sm) {
		// Every area's key and value domains are mapped, so each period and FY member shows the
		// specific value for the current page.
		sm.getAreaManager().forEach(e -> {
			transPeriodOrFy2SpecificVal(e.getValue().k);
			transPeriodOrFy2SpecificVal(e.getValue().v);
		});
	}

	private void transPeriodOrFy2SpecificVal(Domain dom) {
		// When a mapping exists, the old number is kept as the original number before it is
		// overwritten. Members without a mapping stay unchanged.
		dom.getAllMembers().forEach(m -> {
			if (m.getDimension().getNumber().equals(PresetConstant.PERIOD_DIM)) {
				// model, cataPeriod, viewPeriod,是否是年初个性化
				Optional<String> temp = PeriodUtils.trans2SpecificPeriod(model.p2, period.p2,
						m.getNumber(), false);
				temp.ifPresent(v -> {
					((DimMember) m).setOriNumber(m.getNumber());
					m.setNumber(v);
				});
			} else if (m.getDimension().getNumber().equals(PresetConstant.FY_DIM)) {
				Optional<String> temp = PeriodUtils.trans2SpecificFy(model.p2, year.p2, m.getNumber());
				temp.ifPresent(v -> {
					((DimMember) m).setOriNumber(m.getNumber());
					m.setNumber(v);
				});
			}

		});
	}

	/**
	 * 获取newrptinfo公式值
	 * 
	 * @param formulaParams 公式参数
	 * @param namemap   维度名称
	 * @param numbermap 维度number
	 * @return
	 */
	private String getNewrptinfoValue(String[] formulaParams, Map<String, Object> namemap, Map<String, Object> numbermap) {
		// Quotes are stripped from each parameter. The second parameter selects the value, and the
		// first is a label placed before it with a space. "modifytime" also reads a date format
		// from the third parameter. Any other key gives an empty string.
		String cellvalue = "";
		// 处理组织名称
		if ("entity.name".equals(formulaParams[1].replace("\"", ""))) {
			String entryName = getEntryNameByNumber("bcm_entitymembertree", entity.p1, model.p1);
			cellvalue = formulaParams[0].replace("\"", "") + " " + entryName;

		} else if ("modifytime".equals(formulaParams[1].replace("\"", ""))) {

			String dateFormat = getDateFormat(formulaParams[2].replace("\"", ""), period.p1, numbermap);

			cellvalue = formulaParams[0].replace("\"", "") + " " + dateFormat;

		} else if ("template.data".equals(formulaParams[1].replace("\"", ""))) {
			// 处理币种

			String curname = namemap.get(DimTypesEnum.CURRENCY.getNumber()).toString();
			// The currency name defaults to the filter member's name. For DC, EC and PC, the
			// actual currency of the org is looked up instead. If that name equals the localized
			// text for RMB, it is shown as the localized yuan unit.
			String curnumber = numbermap.get(DimTypesEnum.CURRENCY.getNumber()).toString();
			DynamicObject cur = null;
			if ("DC".equals(curnumber)) {
				cur = getCurrencyDynaObjByOrgId(entity.p1, year.p1, period.p1);
			} else if ("EC".equals(curnumber)) {
				cur = CurrencyUtil.getECCurrencyByOrgId(entity.p1, model.p1);
			} else if ("PC".equals(curnumber)) {
				cur = CurrencyUtil.getPCCurrencyByOrgId(entity.p1, model.p1);
			}

			if (null != cur) {
				curname = cur.getString("name");
			}
			if (ResManager.loadKDString("人民币", "ExcelLoadAction_3", "fi-bcm-formplugin", new Object[0]).equals(curname)) {
				curname = ResManager.loadKDString("元", "ExcelLoadAction_4", "fi-bcm-formplugin", new Object[0]);
			}
			cellvalue = formulaParams[0].replace("\"", "") + " " + curname;
		}
		return cellvalue;
	}

}
