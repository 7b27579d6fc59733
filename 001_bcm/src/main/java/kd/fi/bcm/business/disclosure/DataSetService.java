/*
 * Resolves the value of a disclosure dataset by loading its fidm_dataset record, turning it into
 * formula text with DataSetTurnFormulaUtil, registering that text on a CalculateService, running
 * batchCalculate and then evaluating the result. Datasets of type "3" go through calCulateDZ
 * instead: their dependent single datasets are calculated first, and those values are handed to
 * DataSetCalculateHelper for the combined calculation. Default dimension members come from the
 * report's own fields first, then from its fidm_report_dim rows, then from template defaults; a
 * later source only fills short numbers that are still missing. getICalContextParams builds a
 * separate context map that holds each member both by number and by id.
 */
package kd.fi.bcm.business.disclosure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.calculate.DataSetCalculateHelper;
import kd.fi.bcm.business.disclosure.template.DefaultDimensionEntry;
import kd.fi.bcm.business.disclosure.template.DiscTemplateModel;
import kd.fi.bcm.business.disclosure.util.DataSetTurnFormulaUtil;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

public class DataSetService {
	/**
	 * Shared logger; getDataByDataSet writes its inputs to it on entry.
	 */
	private static final Log log = LogFactory.getLog(DataSetService.class);
	/**
	 * Keys under which getICalContextParams stores the cube number and the model id, next to the
	 * dimension entries.
	 */
	public static final String KEY_CUBE_NUMBER = "cubeNumber";
	public static final String KEY_MODEL_ID = "modelId";


	/**
	 * Builds the default members from the report through getDefaultMember, then delegates to the
	 * overload that accepts them directly.
	 */
	public Object getDataByDataSet(Long dataSetIds,Long reportId,Map<String,Object> params,boolean isWithName){
		Map<String, String> dimDefaultMembers = getDefaultMember(reportId);
		return getDataByDataSet(dataSetIds, params, isWithName, dimDefaultMembers);
	}


	/**
	 * 数据归集数据集业务逻辑处理
	 */
	public Object getDataByDataSet(Long dataSetIds,Map<String,Object> params,boolean isWithName, Map<String,String> dimDefaultMembers){
		log.info(String.format("into getDataByDataSet dataSetIds=%s params=%s isWithName=%s dimDefaultMembers=%s", dataSetIds,params,isWithName,dimDefaultMembers));
		// The CalculateService built here is the one used to add, batch-calculate and evaluate
		// every expression below, because results are read back through the ExpressStatus objects
		// it returned.
		ICalContext ctx = new CalContext("0","0","0","0","0","0");
		CalculateService service = new CalculateService( ctx);
		Map<String, ExpressStatus> es = new HashMap<>(16);
		//通过数据集ID获取DataSet信息
		QFilter qfilter = new QFilter("id","in",dataSetIds);
		// Loads all fields of the dataset, so both its type and its id are available to the
		// branches below.
		DynamicObject dyn = BusinessDataServiceHelper.loadSingle("fidm_dataset",
				String.join(",", EntityMetadataCache.getDataEntityType("fidm_dataset").getAllFields().keySet()),
				new QFilter[] {qfilter});
		// 三张表公式需分步计算
		if (dyn.getString("type").equalsIgnoreCase("3")){
			// Type "3" datasets return the map built by calCulateDZ and skip the single-formula
			// path entirely.
			return calCulateDZ(dyn,service,params,dimDefaultMembers,isWithName);
		}
		//单表或者双表取数，一次计算
		DataSetTurnFormulaUtil util = new DataSetTurnFormulaUtil();

		// Only one id is requested, so the returned map is read back with dataSetIds as its key.
		Map<Long, String> formulaMap = util.getFormulaMapByDataSet(Collections.singletonList(dataSetIds), params, dimDefaultMembers, isWithName);

		// 生成取数公式
		ExpressStatus addCalculateExpress4Book = service.addCalculateExpress4Book(formulaMap.get(dataSetIds), "A1");
		// The status is kept under the id as a string; it is registered for cell "A1" and only has
		// a value after batchCalculate runs.
		es.put(dataSetIds.toString(), addCalculateExpress4Book);
		//批量计算
		service.batchCalculate();
		//单表或者双表处理,取数方式不同，需要区别处理
		if (dyn.getString("type").equalsIgnoreCase("2")){
			// 不带名称，且为扩展取数公式时，对参数执行取数处理
			if (!isWithName && (formulaMap.get(dataSetIds).startsWith("VS_DS_EX") || formulaMap.get(dataSetIds).startsWith("V_DS_EX"))){
				// Evaluation can return a KDException as a value instead of throwing it, so each
				// evaluation checks the result and rethrows it.
				Object evalExpress = service.evalExpress(es.get(dataSetIds.toString()));
				if(evalExpress instanceof KDException) {
					throw (KDException) evalExpress;
				}
				// Taken only for type "2" without names when the formula text starts with
				// "VS_DS_EX" or "V_DS_EX"; the raw list is passed to menberWithoutName.
				return DatasetServiceHelper.menberWithoutName((List)evalExpress);
			}

			// 带有名称的成员ID
			// 带有名称，获取单据体上的字段取出效果
			if (isWithName && !formulaMap.get(dataSetIds).startsWith("VS_DS")){
				// Taken for type "2" with names when the formula does not start with "VS_DS"; for
				// example, a "V_DS_EX..." formula lands here, but a "VS_DS_EX..." one falls
				// through to the raw value below.
				Long datasetId = dyn.getLong("id");
				QFilter dsqfilter = new QFilter("dataset","in",datasetId);
				// Reads the dataset's single-table row, whose datasrcid and extendsmodelid are
				// passed to menberWithName along with the evaluated list.
				DynamicObject multiLineDyn  = BusinessDataServiceHelper.loadSingle("fidm_dataset_single",
						"datasrctype,datasrcid,extendsmodelid,expression,value,defvalue,groupby,orderby,top,asc",
						new QFilter[] {dsqfilter});
				Object evalExpress = service.evalExpress(es.get(dataSetIds.toString()));
				if(evalExpress instanceof KDException) {
					throw (KDException) evalExpress;
				}
				return DatasetServiceHelper.menberWithName((List)evalExpress,multiLineDyn.getLong("datasrcid"),true,multiLineDyn.getLong("extendsmodelid"));
			}
		}

		// Fallback for every other case: types other than "2", or type "2" where neither condition
		// above matched. It returns the evaluated value unchanged.
		Object v = service.evalExpress(es.get(dataSetIds.toString()));
		if(v instanceof KDException) {
			throw (KDException) v;
		}
		return v;
	}
	/**
	 * @Description: 取三张表数据集
	 * @param: dyn 数据集
	 * @param: service 运算服务
	 * @param: params 取数参数
	 * @param: dimDefaultMembers 默认维成员
	 * @param: isWithName 是否展示名称
	 * @return: map
	 */
	public Map<String,Object> calCulateDZ(DynamicObject dyn,CalculateService service,Map<String,Object> params,Map<String, String> dimDefaultMembers,boolean isWithName){
		// 三张表取数计算帮助类
		DataSetCalculateHelper helper = new DataSetCalculateHelper();
		// 所有数据集返回Id A1单值
		Map<String, Object> valueMap = new HashMap<>(16);
		// 三张表数据集返回数据map
		Map<String, Object> returnMap = new HashMap<>(16);
		// 三张表公式处理类
		DataSetTurnFormulaUtil util = new DataSetTurnFormulaUtil();
		// 获取三张表类型
		Map<String, String> cals = util.getCalDataSetFromId(dyn);
		//返回接口使用Map 例如：key test1 value 386485747420189696   key test2 value 386485789067496448
		Map<String, String> returnedNumbers = util.getDataSetNumbers(dyn);
		//依赖A：dsid   依赖B: dsid   依赖C: dsid
		Map<Long, String> mulForSingleId = util.getRelatedSingleDataSetIdFromId(dyn,service,helper,isWithName,params);
		//key:DataSetId value:ExpressStatus
		Map<String, ExpressStatus> es = new HashMap<>(16);

		// The ids of the dependent single datasets are copied into a list because
		// getFormulaMapByDataSet takes a list; the loops below rely on this list holding the same
		// keys as mulForSingleId.
		List<Long> mulList = new ArrayList<>(mulForSingleId.keySet());
		Map<Long, String> formulaMap = util.getFormulaMapByDataSet(mulList, params, dimDefaultMembers, isWithName);

		// Every dependent formula is registered before the single batchCalculate call, so all of
		// them are computed in one pass.
		for (Long dataSetId : mulForSingleId.keySet()) {
			// 生成单值取数公式
			ExpressStatus addCalculateExpress4Book = service.addCalculateExpress4Book(formulaMap.get(dataSetId), "A1");
			es.put(dataSetId.toString(), addCalculateExpress4Book);
		}
		//本组所包含dataSet公式计算
		service.batchCalculate();
		// Each status registered above is found again here, because mulList holds exactly the keys
		// of mulForSingleId.
		for (Long dataSetId : mulList) {
			Object v = service.evalExpress(es.get(dataSetId.toString()));
			if(v instanceof KDException) {
				throw (KDException) v;
			}
			// Values are stored under the label that mulForSingleId maps each id to, not under the
			// numeric id.
			valueMap.put(mulForSingleId.get(dataSetId),v);
		}

		// The helper needs parameters, the pending calculations and the known values before
		// calMultiDataSet runs; this service is handed over so the helper can use it during that
		// calculation.
		helper.initDataSet(params,this,dimDefaultMembers);
		helper.addWaitCals(cals);
		helper.addValue(valueMap);
		//进入计算器开始计算
		Map<String, Object> caled = helper.calMultiDataSet();
		// Calculated results are merged over the dependent values, so a key present in both takes
		// the calculated result.
		valueMap.putAll(caled);

		// 根据三张表返回set,生成最终数据返回Map
		for (Map.Entry<String, String> s : returnedNumbers.entrySet()) {
			// Each output key is resolved first through the dataset id it maps to, then through
			// the key itself. For example, with key "test1" and value "386485747420189696", the
			// value stored under that id is used if present; otherwise whatever is stored under
			// "test1" is used, which may be null.
			if (valueMap.containsKey(s.getValue())){
				returnMap.put(s.getKey(),valueMap.get(s.getValue()));
			}else{
				returnMap.put(s.getKey(),valueMap.get(s.getKey()));
			}
		}

		return returnMap;
	}


	/**
	 * Loads the report and its fidm_model row, then chooses member resolution by modeltype.
	 */
	private Map<String, String> getDefaultMember(Long reportId) {
		Map<String, String> dimDefaultMembers = new HashMap<>();
		QFilter reportQF = new QFilter("id", "in", reportId);
		DynamicObject report = BusinessDataServiceHelper.loadSingle("fidm_report",
				String.join(",", EntityMetadataCache.getDataEntityType("fidm_report").getAllFields().keySet()),
				new QFilter[] {reportQF});

		// 取模型ID
		Long dmModelId = report.getLong("model_id");
		QFilter filter = new QFilter("id", "in",dmModelId);
		DynamicObject dmModel  = BusinessDataServiceHelper.loadSingle("fidm_model",
				"model,modeltype,modelsourcetype",
				new QFilter[] {filter});

		// 获取参数
		String modelType  = dmModel.getString("modeltype");

		// Model type "1" resolves members through the BCM member trees and "2" through EPM
		// queries; any other type returns the empty map created above.
		if ("1".equalsIgnoreCase(modelType)){
			dimDefaultMembers = getCMDefaultMember(report, dmModel.getLong("model_id"));
		}
		else if ("2".equalsIgnoreCase(modelType)){
			dimDefaultMembers = getEPMDefaultMember(report, dmModel.getLong("model_id"));
		}

		return dimDefaultMembers;

	}


	/**
	 * EPM variant: entity, version and budget period come from report fields under the fixed short
	 * numbers "E", "V" and "BP".
	 */
	private Map<String, String> getEPMDefaultMember(DynamicObject report, Long epmModelID) {
		// 参数
		Map<String, String> dimDefaultMembers = new HashMap<>(4);

		Long epmEntityMemberID = report.getLong("epmentity_id"); // 主体
		// An id of 0 marks an unset field, so that dimension is left for the report dimension rows
		// or the template to supply.
		if (epmEntityMemberID != 0) {
			String memberNumber = getEPMDimMember(epmModelID,"epm_entitymembertree", epmEntityMemberID);
			dimDefaultMembers.put("E", memberNumber);
		}

		Long versionMemberID = report.getLong("version_id"); //版本
		if (versionMemberID != 0) {
			String  memberNumber = getEPMDimMember(epmModelID,"epm_versionmembertree", versionMemberID);
			dimDefaultMembers.put("V", memberNumber);
		}



		Long budgetPeriodMemberID = report.getLong("budgetperiod_id"); // 预算期间
		if (budgetPeriodMemberID != 0) {
			String memberNumber = getEPMDimMember(epmModelID,"epm_bperiodmembertree", budgetPeriodMemberID);
			dimDefaultMembers.put("BP", memberNumber);
		}

		// 自定义
		QFilter reportFilter = new QFilter("report", "in",  report.getLong("id"));
		// Loads every report dimension row for this report; each row supplies a dimension id and a
		// member id.
		DynamicObject[] reportDims =  BusinessDataServiceHelper.load("fidm_report_dim",
				String.join(",", EntityMetadataCache.getDataEntityType("fidm_report_dim").getAllFields().keySet()),
				new QFilter[] {reportFilter});

		for(DynamicObject dim : reportDims) {
			String dimensionShortNumber =getEPMDimensionShortNumById(dim.getLong("dimid_id"));
			String memberNumber = getEPMDimMember(epmModelID,getEPMDimensionModelById(dim.getLong("dimid_id")),dim.getLong("dimmemberid"));
			// A row only fills a short number that is still missing, so the report fields above
			// take priority, and among rows the first one for a dimension wins.
			if (!dimDefaultMembers.containsKey(dimensionShortNumber)) {
				dimDefaultMembers.put(dimensionShortNumber, memberNumber);
			}
		}


		//取模板中所有的默认值
		DiscTemplateModel discTemplateModel = DiscTemplateModel.genTemplateModelById(report.getLong("template_id"));
		// Template defaults have the lowest priority and only fill dimensions that are still
		// missing after the fields and rows.
		for (DefaultDimensionEntry d : discTemplateModel.getDefaultDimensionEntries()) {
			if (dimDefaultMembers.containsKey(getEPMDimensionShortNumById(d.getDimension().getId()))) {
				continue;
			}
			String dimensionShortNumber = getEPMDimensionShortNumById(d.getDimension().getId());
			dimDefaultMembers.put(dimensionShortNumber, d.getMember().getNumber());
		}

		return dimDefaultMembers;
	}

	/**
	 * Looks up a member by id within the given model in the named member entity and returns its
	 * number field.
	 */
	public String getEPMDimMember(Long  modelId,String entity, Long memberID){
		String selectFields = "number";
		QFilter fmodelid  = new QFilter("model","=",modelId);
		QFilter fnumber  = new QFilter("id","=",memberID);
		QFilter[] filters = {fmodelid,fnumber};
		DynamicObject member = QueryServiceHelper.queryOne(entity,selectFields,filters);
		return member.getString("number");
	}


	/**
	 * BCM variant: entity, year, period and scenario are resolved through MemberReader and stored
	 * under the SysDimensionEnum short numbers; each is skipped when its id is 0.
	 */
	private Map<String, String> getCMDefaultMember(DynamicObject report, Long bcmModelID) {
		// 参数
		Map<String, String> dimDefaultMembers = new HashMap<>(4);

		if (report.getLong("bcmentity_id") != 0 ) {
			IDNumberTreeNode memberNumber = 	MemberReader.findMemberById(bcmModelID, "bcm_entitymembertree", report.getLong("bcmentity_id"));
			dimDefaultMembers.put(SysDimensionEnum.Entity.getShortnumber(), memberNumber.getNumber());
		}

		if (report.getLong("year_id") != 0 ) {
			IDNumberTreeNode memberNumber =	MemberReader.findMemberById(bcmModelID, "bcm_fymembertree",  report.getLong("year_id"));
			dimDefaultMembers.put(SysDimensionEnum.Year.getShortnumber(), memberNumber.getNumber());
		}

		if (report.getLong("period_id") != 0 ) {
			IDNumberTreeNode memberNumber = MemberReader.findMemberById(bcmModelID, "bcm_periodmembertree",  report.getLong("period_id"));
			dimDefaultMembers.put(SysDimensionEnum.Period.getShortnumber(), memberNumber.getNumber());
		}

		if (report.getLong("scenario_id") != 0 ) {
			IDNumberTreeNode memberNumber =  MemberReader.findMemberById(bcmModelID, "bcm_scenemembertree",  report.getLong("scenario_id"));
			dimDefaultMembers.put(SysDimensionEnum.Scenario.getShortnumber(), memberNumber.getNumber());
		}

		QFilter reportFilter = new QFilter("report", "in",  report.getLong("id"));
		DynamicObject[] reportDims =  BusinessDataServiceHelper.load("fidm_report_dim",
				String.join(",", EntityMetadataCache.getDataEntityType("fidm_report_dim").getAllFields().keySet()),
				new QFilter[] {reportFilter});
		// Same priority rules as the EPM variant: rows only fill missing short numbers, and
		// template defaults come after them.
		for(DynamicObject dim : reportDims) {
			String dimensionShortNumber =getDimensionShortNumById(dim.getLong("dimid_id"));
			IDNumberTreeNode memberNumber = MemberReader.findMemberById(bcmModelID, getDimensionModelById(dim.getLong("dimid_id")), dim.getLong("dimmemberid"));
			if (!dimDefaultMembers.containsKey(dimensionShortNumber)) {
				dimDefaultMembers.put(dimensionShortNumber, memberNumber.getNumber());
			}
		}

		//取模板中所有的默认值
		DiscTemplateModel discTemplateModel = DiscTemplateModel.genTemplateModelById(report.getLong("template_id"));
		for (DefaultDimensionEntry d : discTemplateModel.getDefaultDimensionEntries()) {
			if (dimDefaultMembers.containsKey(getDimensionShortNumById(d.getDimension().getId()))) {
				continue;
			}
			String dimensionShortNumber = getDimensionShortNumById(d.getDimension().getId());
			dimDefaultMembers.put(dimensionShortNumber, d.getMember().getNumber());
		}

		return dimDefaultMembers;
	}


	/**
	 * Each of these four cached lookups returns the empty string when no dimension record exists
	 * for the id.
	 */
	public String getDimensionShortNumById(long dimId) {
		DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(dimId, "bcm_dimension", "shortnumber");
		return dy != null ? dy.getString("shortnumber") : "";
	}

	public String getEPMDimensionShortNumById(long dimId) {
		DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(dimId, "epm_dimension", "shortnumber");
		return dy != null ? dy.getString("shortnumber") : "";
	}

	public String getEPMDimensionModelById(long dimId) {
		DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(dimId, "epm_dimension", "membermodel");
		return dy != null ? dy.getString("membermodel") : "";
	}

	public String getDimensionModelById(long dimId) {
		DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(dimId, "bcm_dimension", "membermodel");
		return dy != null ? dy.getString("membermodel") : "";
	}



	/**
	 * Builds the parameters of a calculation context for a report: entity, year, period, scenario
	 * and currency, plus the cube number and the model id.
	 */
	public Map<String,String> getICalContextParams(Long reportId){

		// 返回参数
		Map<String, String> IContextParams = new HashMap<>();
		// 获取报表信息
		QFilter reportQF = new QFilter("id", "in", reportId);
		DynamicObject report = BusinessDataServiceHelper.loadSingle("fidm_report",
				String.join(",", EntityMetadataCache.getDataEntityType("fidm_report").getAllFields().keySet()),
				new QFilter[] {reportQF});
		// 取模型ID
		Long dmModelId = report.getLong("model_id");
		QFilter filter = new QFilter("id", "in",dmModelId);
		DynamicObject dmModel  = BusinessDataServiceHelper.loadSingle("fidm_model",
				"model,modeltype,modelsourcetype",
				new QFilter[] {filter});
		// 获取模型Id
		Long bcmModelId = dmModel.getLong("model.id");
		// The cube number is looked up from the model id read through the model reference on the
		// fidm_model row.
		String cubeNumber = MemberReader.findModelNumberById(bcmModelId); // 模型编码
		// AtomicReference holders let the lambda over the template entries below assign currency
		// and scenario.
		AtomicReference<Long> currencyReference = new AtomicReference<>();
		AtomicReference<Long> scenarioReference = new AtomicReference<>();
		// 获取自定义维度
		QFilter reportFilter = new QFilter("report", "in",  reportId);
		DynamicObject[] reportDims =  BusinessDataServiceHelper.load("fidm_report_dim",
				String.join(",", EntityMetadataCache.getDataEntityType("fidm_report_dim").getAllFields().keySet()),
				new QFilter[] {reportFilter});
		// Only rows of type bcm_dimension are checked; if several rows match the same dimension,
		// the last one wins.
		for(DynamicObject dims : reportDims) {
			if (dims.getString("dimtype").equals("bcm_dimension")){
				Long dimensionId = dims.getLong("dimid_id");
				if (SysDimensionEnum.Currency.getNumber().equals(MemberReader.getDimensionNumById(dimensionId))){
					currencyReference.set(dims.getLong("dimmemberid")); // 币别
				}
				if (SysDimensionEnum.Scenario.getNumber().equals(MemberReader.getDimensionNumById(dimensionId))){
					scenarioReference.set(dims.getLong("dimmemberid")); // 场景
				}
			}
		}
		// The template is read only when a value is still missing. The null checks inside keep a
		// value found in the rows and take the first matching template entry otherwise.
		if (currencyReference.get() == null || scenarioReference.get() ==null){
			Long templateId = report.getLong("template_id");
			DiscTemplateModel discTemplateModel = DiscTemplateModel.genTemplateModelById(templateId);
			discTemplateModel.getDefaultDimensionEntries().forEach(d->{
				if (currencyReference.get() ==null && "bcm_currencymembertree".equals(d.getMember().getDataEntityNumber())){
					currencyReference.set(d.getMember().getId());
				}
				if (scenarioReference.get() ==null && "bcm_scenemembertree".equals(d.getMember().getDataEntityNumber())){
					scenarioReference.set(d.getMember().getId());
				}
			});
		}
		// Entity, year and period are looked up unconditionally using the report's ids.
		IDNumberTreeNode orgNode = MemberReader.findMemberById(bcmModelId, "bcm_entitymembertree", report.getLong("bcmentity_id"));
		String org = orgNode.getNumber();

		IDNumberTreeNode yearNode = MemberReader.findMemberById(bcmModelId, "bcm_fymembertree",  report.getLong("year_id"));
		String year =yearNode.getNumber();

		IDNumberTreeNode periodNode = MemberReader.findMemberById(bcmModelId, "bcm_periodmembertree",  report.getLong("period_id"));
		String period = periodNode.getNumber();

		String scenario = null;
		IDNumberTreeNode scenarioNode = null;
		// The report's own scenario field wins; otherwise the scenario found in the rows or the
		// template is used; with neither, scenario stays null.
		if (report.getLong("scenario_id") != 0L){
			scenarioNode = MemberReader.findMemberById(bcmModelId, "bcm_scenemembertree",  report.getLong("scenario_id"));
			scenario = scenarioNode.getNumber();
		}else if (scenarioReference.get() != null){
			scenarioNode = MemberReader.findMemberById(bcmModelId, "bcm_scenemembertree",  scenarioReference.get());
			scenario = scenarioNode.getNumber();
		}

		// Currency has no report field, so it comes only from the rows or the template and is null
		// if neither supplied it.
		IDNumberTreeNode currencyNode = currencyReference.get() == null ? null : MemberReader.findMemberById(bcmModelId, "bcm_currencymembertree", currencyReference.get());
		String currency= currencyNode == null ? null : currencyNode.getNumber();

		/** 编码格式*/
		IContextParams.put(SysDimensionEnum.Entity.getNumber(), org);
		IContextParams.put(SysDimensionEnum.Year.getNumber(),year);
		IContextParams.put(SysDimensionEnum.Scenario.getNumber(), scenario);
		IContextParams.put(SysDimensionEnum.Period.getNumber(), period);
		IContextParams.put(SysDimensionEnum.Currency.getNumber(), currency);
		IContextParams.put(KEY_CUBE_NUMBER, cubeNumber);

		/** 老数据格式 */
		IContextParams.put(SysDimensionEnum.Entity.getSign(), Objects.nonNull(orgNode) ? orgNode.getId().toString() : "0");
		IContextParams.put(SysDimensionEnum.Year.getSign(),Objects.nonNull(yearNode) ? yearNode.getId().toString() : "0");
		IContextParams.put(SysDimensionEnum.Scenario.getSign(), Objects.nonNull(scenarioNode) ? scenarioNode.getId().toString() : "0");
		IContextParams.put(SysDimensionEnum.Period.getSign(), Objects.nonNull(periodNode) ? periodNode.getId().toString() : "0");
		IContextParams.put(SysDimensionEnum.Currency.getSign(), Objects.nonNull(currencyNode) ? currencyNode.getId().toString() : "0");
		// The model id is stored as a string, like every other value in this map.
		IContextParams.put(KEY_MODEL_ID, bcmModelId.toString());

		return IContextParams;
	}
}
