/*
 * Turns dataset records into text data-fetch formulas and then resolves placeholders inside those
 * formulas. getFormulaMapByDataSet loads each dataset and sends it, by type, to a single-line or
 * multi-line builder. Each builder reads the dataset's fidm_dataset_single row and writes a call
 * such as V_DM_V("model","dims",...) or one of its cross-model (_EX) or multi-source (VS_) forms.
 * The finished map then goes through three passes in a fixed order: $name$ variable substitution,
 * $cur replacement with dimension default members, and rewriting DC/EC currency members into
 * concrete currencies. Other public helpers read multi-line items (fidm_dataset_multivalue) to map
 * item numbers to single datasets or to calculation text. The only instance state is the dimension
 * service used when filling missing dimensions.
 */
package kd.fi.bcm.business.disclosure.util;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.DataSetExtService;
import kd.fi.bcm.business.disclosure.DatasetServiceHelper;
import kd.fi.bcm.business.disclosure.FIDMDimService;
import kd.fi.bcm.business.disclosure.calculate.DataSetCalculateHelper;
import kd.fi.bcm.business.disclosure.enums.FormulaExceptionEnum;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.lang.StringUtils;

/**
 * 数据集 -- > 取数公式
 */
public class DataSetTurnFormulaUtil {

    private static final Log log = LogFactory.getLog(DataSetTurnFormulaUtil.class);
    /**
     * Opens a new quoted argument: a comma followed by a quote. The bare separator below stands
     * for an omitted argument.
     */
    private static final String commaSeparator = ",\"";
    private static final String separator = ",";
    public static final String KEY_CUBE_NUMBER = "cubeNumber";


    /**
     * 体系
     */
    public static final String V_DM_V = "V_DM_V";

    /**
     * 体系，多源
     */
    public static final String VS_DM_V = "VS_DM_V";

    /**
     * 清单
     */
    public static final String V_DS = "V_DS";

    /**
     * 清单，多源
     */
    public static final String VS_DS = "VS_DS";

    /**
     * 体系，跨体系
     */
    public static final String V_DM_EX ="V_DM_EX";

    /**
     * 体系，跨体系，多源
     */
    public static final String VS_DM_EX = "VS_DM_EX";

    /**
     * 清单，跨清单
     */
    public static final String V_DS_EX = "V_DS_EX";

    /**
     * 清单，跨清单，多源
     */
    public static final String VS_DS_EX = "VS_DS_EX";

    /**
     * Used by fillMissedParams to get, for a data source, the source model id, the entity name and
     * the map from dimension short number to dimension number.
     */
    private FIDMDimService fidmDimService = new FIDMDimService();

    /**
     * 获得所有的数据集的对应的取数公式
     * @param dataSetIds 数据集ID
     * @param params 变量值
     * @param dimDefaultMembers 维度默认成员，用于替换$cur
     * @param isWithName 是否带名称
     * @return Map中key为数据集ID,value为该数据集对应的公式
     */
    public Map<Long,String> getFormulaMapByDataSet(List<Long> dataSetIds, Map<String, Object> params,
		Map<String, String> dimDefaultMembers, boolean isWithName) {
        // 首先查询数据集对应的数据
        if(CollectionUtils.isEmpty(dataSetIds)) {
            // A null or empty id list returns a new mutable empty map without querying anything.
            return new HashMap<>();
        }
        Map<Long , String> formulaMap = new HashMap<Long , String>(dataSetIds.size());
        QFilter qfilter = new QFilter("id","in",dataSetIds);
        // Loads every field declared on the fidm_dataset metadata by joining all of its field
        // names into the select list.
        DynamicObject[] dyns = BusinessDataServiceHelper.load("fidm_dataset",String.join(",", EntityMetadataCache.getDataEntityType("fidm_dataset").getAllFields().keySet()),new QFilter[]{qfilter});
        String formula = null;
        for(DynamicObject dyn :dyns) {
            // Reset for each row, so a dataset whose type is neither "1" nor "2" is stored with a
            // null formula; each later pass skips null values.
            formula = null;

            if(dyn.getString("type").equalsIgnoreCase("1")) {
				// 模式为单行数据集形式
				formula = getSingleFormulaType(dyn, isWithName, params);

            }else if(dyn.getString("type").equalsIgnoreCase("2")) {
				// 模式为多行数据集
                formula = getMultiLineFormulaType(dyn, isWithName);

            }
            formulaMap.put(dyn.getLong("id"),formula);
        }
        // The order matters. Variables are substituted first, so a variable whose value is $cur is
        // then replaced by the default member. Currency rewriting runs last, on fully resolved
        // dimension lists.
        formulaMap = getFormulaReplaceVars(formulaMap, params);
		handleFormulaCur(formulaMap, dimDefaultMembers);
        formulaMap = handFormulaCurrency(formulaMap);
        // Logs each final dataset id and its formula.
        Set<Map.Entry<Long,String>> entry = formulaMap.entrySet();
        for(Map.Entry<Long,String> longStringEntry :entry){
            log.info(String.format("getFormulaMapByDataSet: dateSetID= %s formula= %s",longStringEntry.getKey(),longStringEntry.getValue()));
        }


        return formulaMap;
    }

    /**
     * 将公式中的$cur成员替换为维度默认成员
     */
    private void handleFormulaCur(Map<Long, String> formulaMap, Map<String, String> dimDefaultMembers) {
        // Writing back an existing key only replaces a value, so the map is not structurally
        // changed while its entry set is being iterated.
        for (Map.Entry<Long, String> map : formulaMap.entrySet()) {
            String formula = map.getValue();
            if (formula == null) {
                continue;
            }
            formula = getFormulaFromCur(formula, dimDefaultMembers);
            formulaMap.put(map.getKey(), formula);
        }
    }

    /**
     * Splits on the quote-comma-quote argument separator. For V_DM_V("M1","A.a,C.$cur","","") the
     * parts are V_DM_V("M1, A.a,C.$cur, an empty part, and "). The dimension list is part 1, or
     * part 2 for the cross-model forms, which carry an extra model argument.
     */
    private String getFormulaFromCur(String formula, Map<String, String> memberMap) {
        int expressionIndex = 1;
        String[] formulaStr = formula.split("\",\"");
        String expression = null;
        // 跨体系/跨清单公式的维度表达式在第三个参数，其余在第二个参数
        if(!formulaStr[0].toUpperCase(Locale.US).startsWith(V_DM_EX)
                && !formulaStr[0].toUpperCase(Locale.US).startsWith(VS_DM_EX)
                && !formulaStr[0].toUpperCase(Locale.US).startsWith(V_DS_EX)
                && !formulaStr[0].toUpperCase(Locale.US).startsWith(VS_DS_EX)) {
            // The _EX prefixes are tested first because V_DS_EX also starts with V_DS. A formula
            // with none of the eight prefixes leaves expression null and is returned unchanged.
            if(formulaStr[0].toUpperCase(Locale.US).startsWith(VS_DS)
                    || formulaStr[0].toUpperCase(Locale.US).startsWith(V_DS)
                    || formulaStr[0].toUpperCase(Locale.US).startsWith(V_DM_V)
                    || formulaStr[0].toUpperCase(Locale.US).startsWith(VS_DM_V)) {
                expressionIndex = 1;
                expression = formulaStr[1];
            }
        }else {
            expressionIndex = 2;
            expression = formulaStr[2];
        }
        if(Objects.isNull(expression)) {
            return formula;
        }
        // Each comma-separated item is a dimension.member pair. An item that does not split into
        // at least two parts raises a parameter error that names the item.
        String[] dims = expression.split(",");
        List<String> dimsList = new ArrayList<>(16);
        Boolean needChangFlag = Boolean.FALSE;
        for(String dim : dims) {
            String[] dimMember = VDmFormula.splitDimAndMemb(dim);
            if(dimMember.length < 2) {
                throw new KDException(BosErrorCode.paramError,
                        new Object[]{String.format(FormulaExceptionEnum.FORMULA_EXPRESSION_ERROR.getName(), dim)});
            }
            // The match on $cur ignores case. A $cur dimension with no entry in memberMap raises
            // an error. For example, with memberMap {C: CNY}, the item C.$cur becomes C.CNY.
            if("$cur".equalsIgnoreCase(dimMember[1])) {
                needChangFlag = Boolean.TRUE;
                if(!memberMap.containsKey(dimMember[0])) {
                    throw new KDException(BosErrorCode.paramError,
                            new Object[]{String.format(FormulaExceptionEnum.DIM_NO_DEFAULT_MEMBER.getName(),
                            dimMember[0])});
                }
                dimMember[1] = memberMap.get(dimMember[0]);
                String dimString = dimMember[0] + "." + dimMember[1];
                dimsList.add(dimString);
            }else {
                dimsList.add(dim);
            }
        }
        // The formula is rebuilt only when some $cur was replaced, so formulas without $cur keep
        // their original text exactly. Rejoining with the same separator restores the argument
        // layout.
        if(needChangFlag) {
            formulaStr[expressionIndex] = Joiner.on(",").join(dimsList);
            return StringUtils.join(formulaStr, "\",\"");
        }
        return formula;
    }

    /**
     *
     * 返回指定数据集的所有关联的【单行数据集】的公式
     * @param muldyn 数据集的dyn
     * @param service cube的计算服务
     * @param helper 数据集计算助手
     * @return key为数据集的ID ，value为公式
     */
    public Map<Long, String> getRelatedSingleDataSetIdFromId( DynamicObject muldyn , CalculateService service ,
															  DataSetCalculateHelper helper, boolean isWithName, Map<String, Object> params) {

        // Formula type 1 items point directly at a single-line dataset. Type 2 items are
        // calculation expressions, and the helper resolves the datasets and formulas those
        // expressions need. On a duplicate dataset id, the later entry overwrites the earlier one.
        Map<Long, String> singleIds = new HashMap<Long,String> ();
        // 获得指定id对应的多行数据
        Long mulId = muldyn.getLong("id");
        QFilter qfilter = new QFilter("dataset","=",mulId).and("formulatype", "in", Lists.newArrayList("1", "2"));
        String selectPro = "single,number,formulatype,formulatext,dataset,dataset.discmodel.id";
        DynamicObject[] dyns = BusinessDataServiceHelper.load("fidm_dataset_multivalue",selectPro, new QFilter[]{qfilter});
        for(DynamicObject dyn:dyns) {

            if("1".equals(dyn.getString("formulatype"))) {
                // single_id is the id of the referenced fidm_dataset_single row.
                // getSetIdFromSingleId turns it into the owning dataset id with one query per
                // item.
                Long id = dyn.getLong("single_id");
                String number = dyn.getString("number");
                singleIds.put(getSetIdFromSingleId(id), number);
            }else {
                Map<Long, String> needCals = helper.getExpressionNeeds(dyn.getString("formulatext"),
                        dyn.getLong("dataset.discmodel.id"), service, isWithName,  params);
                singleIds.putAll(needCals);
            }
        }

        return singleIds;
    }

    /**
     * 获得多行数据集各取数项对应的单行数据集编码
     * @param muldyn 多行数据集的dyn
     * @return 返回的是map的key是提供数据的公式的编码，value是单行数据集的编码
     */
    public Map<String,String> getDataSetNumbers(  DynamicObject muldyn ) {
        // Reads every item of the multi-line dataset. Items whose formula type is not "1" map to
        // an empty string, because they have no single-line dataset behind them.
        Map<String,String> numbers = new HashMap<>(8);
        // 获得指定id对应的多行数据
        Long mulId = muldyn.getLong("id");
        QFilter qfilter = new QFilter("dataset","=",mulId);
        String selectPro = "single,single.dataset.number,number,formulatype,formulatext,dataset,dataset.discmodel.id";
        DynamicObject[] dyns = BusinessDataServiceHelper.load("fidm_dataset_multivalue",selectPro, new QFilter[]{qfilter});
        for(DynamicObject dyn:dyns) {
            if("1".equals(dyn.getString("formulatype"))) {
                numbers.put(dyn.getString("number"),dyn.getString("single.dataset.number"));
            }else {
                numbers.put(dyn.getString("number"),"");
            }
        }
        return numbers;
    }

    /**
     * 获得多行数据集中公式类型为2的取数项
     * @return map的key是number ， value是公式文本
     */
    public Map<String,String> getCalDataSetFromId( DynamicObject muldyn ) {
        // Only items with formula type "2" are read. When two items share a number, the later one
        // overwrites the earlier.
        Map<String,String> cals = new HashMap<>(16);
        // 获得指定id对应的多行数据
        Long mulId = muldyn.getLong("id");
        QFilter qfilter = new QFilter("dataset","=",mulId);
        QFilter typefilter = new QFilter("formulatype","=","2");
        String selectPro = "formulatext,number,id,";
        DynamicObject[] dyns = BusinessDataServiceHelper.load("fidm_dataset_multivalue",selectPro,new QFilter[]{qfilter,typefilter});

        for(DynamicObject dyn :dyns) {
            String number = dyn.getString("number");
            cals.put(number, dyn.getString("formulatext"));
        }

        return cals;
    }

    //返回的结果为单行数据集的数据id
    private Long getSetIdFromSingleId(Long singleId) {
        // One query per call. It loads only the dataset reference of the single-line row and
        // returns that reference's id.
        QFilter qfilter = new QFilter("id","=",singleId);
        String selectPro = "dataset";
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle("fidm_dataset_single", selectPro, new QFilter[] {qfilter});
        return dyn.getLong("dataset_id");
    }

    /**
     * 处理单行数据集的结构化数据并且返回结构化的公式
     * @param dyn 数据集的dyn
     * @return 取数公式
     */
    public String getSingleFormulaType( DynamicObject dyn, boolean isWithName, Map<String, Object> params) {

        // Expects one fidm_dataset_single row for the dataset. Per the data-source note below,
        // source type 1 is a model (体系) and 3 is a list (清单).
        Long datasetId = dyn.getLong("id");
        QFilter qfilter = new QFilter("dataset","in",datasetId);
        DynamicObject singleDyn = BusinessDataServiceHelper.loadSingle("fidm_dataset_single",
                "datasrctype,datasrcid,extendsmodelid,extendsmodelnumber,expression,value,defvalue,orderby,groupby,top,dataset.id,asc",new QFilter[] {qfilter});

        String dataSrcType = singleDyn.getString("datasrctype");

        if("1".equalsIgnoreCase(dataSrcType)) {

            Long extendsmodelid = singleDyn.getLong("extendsmodelid");
            // A valid extends-model id switches to the cross-model form. That form embeds the
            // stored expression as is; variables in it are substituted later, in
            // getFormulaMapByDataSet.
            if (LongUtil.isvalidLong(extendsmodelid)) {
                return createVEXFormulaString(dataSrcType, V_DM_EX, singleDyn);
            }

            //处理变量后的表达式
            String originExp = getReplacedVar(singleDyn.getString("expression"), datasetId,
                    params);

            //如果有缺省的维度进行合并
            String expression = fillMissedParams(singleDyn.getString("datasrctype"), originExp,
                    singleDyn.getString("defvalue"),
                    singleDyn.getLong("datasrcid"));

            // Here the expression has already had its variables replaced and its missing
            // dimensions filled. For example, with model short number S it becomes
            // V_DM_V("S","A.a,B.b","","").
            return createVDMORVDSFormulaString(singleDyn, expression, V_DM_V, isWithName);

        }else if ("3".equalsIgnoreCase(dataSrcType)) {

            Long extendsmodelid = singleDyn.getLong("extendsmodelid");
            if (LongUtil.isvalidLong(extendsmodelid)) {
                return createVEXFormulaString(dataSrcType, V_DS_EX, singleDyn);
            }

            //处理变量后的表达式
            String originExp = getReplacedVar(singleDyn.getString("expression"), datasetId,
                    params);

            //如果有缺省的维度进行合并
            String expression = fillMissedParams(singleDyn.getString("datasrctype"), originExp,
                    singleDyn.getString("defvalue"),
                    singleDyn.getLong("datasrcid"));

            return createVDMORVDSFormulaString(singleDyn, expression, V_DS, isWithName);
        }else {
            // Any other source type yields null. getFormulaMapByDataSet stores that null and every
            // later pass skips it.
            return null;
        }
    }

    /**
     * For V_DM_V, the first argument is the model short number; a null model id is logged and then
     * thrown. For V_DS, it is the connect tag of the bcm_isngmodel row. For example, tag T,
     * expression A.a, value F and isWithName true give V_DS("T","A.a","F","1","").
     */
    private String createVDMORVDSFormulaString(DynamicObject singleDyn, String expression, String formulaType,
											   boolean isWithName) {
        String formulaName=null;
        if(V_DM_V.equalsIgnoreCase(formulaType)) {

            Long bcmModelId = singleDyn.getLong("datasrcid");

            if(bcmModelId == null){
                log.error(ResManager.loadKDString("根据体系id找不到体系名称。", "DataSetTurnFormulaUtil_1", "fi-bcm-business", new Object[0]));
                throw new KDException(BosErrorCode.fulltextException, ResManager.loadKDString("根据体系id找不到体系名称。", "DataSetTurnFormulaUtil_1", "fi-bcm-business", new Object[0]));
            }
            formulaName = MemberReader.findModelSNumberById(bcmModelId);

        }else if(V_DS.equalsIgnoreCase(formulaType)) {

            Long ngModelID = singleDyn.getLong("datasrcid");
            formulaName = findConnectTagById(ngModelID);
        }

		StringBuilder sb = new StringBuilder();
		sb.append(formulaType);
		sb.append("(\"");
        sb.append(formulaName);
        sb.append("\",\"");
        String[] expressionList = expression.split("\\,");
        sb.append(org.apache.commons.lang3.StringUtils.join(expressionList, ","));

        if(V_DM_V.equalsIgnoreCase(formulaType)) {
            sb.append("\",\"\",\"\")");
        }else if(V_DS.equalsIgnoreCase(formulaType)) {
            sb.append("\",\"");
            sb.append(singleDyn.getString("value"));
            sb.append("\",\"");
            sb.append(isWithName? "1" : "0");
            sb.append("\",\"\")");
        }

        return sb.toString();

    }

    /**
     * Reads connecttag through the cached loader. The id is parsed from its string form, so it
     * must be a numeric value.
     */
    public static String findConnectTagById(Object id){
        DynamicObject dyna=BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(id.toString()),"bcm_isngmodel","connecttag");
        return dyna.getString("connecttag");
    }

    /**
     * The first argument is the bcm_model shownumber for source type 1, or the list connect tag
     * for any other type. The remaining arguments always follow in this order: extends model
     * number, expression, value, groupby, orderby, asc, top. StringBuilder appends a null field as
     * the text null.
     */
    private String createVEXFormulaString(String dataSrcType, String formula, DynamicObject dyn) {

        String shownumber = "";
        if ("1".equals(dataSrcType)) {
            QFilter idf = new QFilter("id","=",dyn.getLong("datasrcid"));
            // Looks up the model by the row's datasrcid and uses its shownumber as the formula's
            // first argument.
            DynamicObject model = BusinessDataServiceHelper.loadSingle("bcm_model","id,name,number,shownumber", new QFilter[]{idf});
            shownumber = model.getString("shownumber");
        } else {
            Long ngModelID = dyn.getLong("datasrcid");
            shownumber = findConnectTagById(ngModelID);
        }

		StringBuilder sb = new StringBuilder();
		sb.append(formula);
		sb.append("(\"");
        sb.append(shownumber);
		sb.append("\",\"");
        // Example output: V_DM_EX("S","M2","A.a,B.b","X","G","O","1","10").
        sb.append(dyn.getString("extendsmodelnumber"));//bcm_modelnumber
		sb.append("\",\"");
        sb.append(dyn.getString("expression"));//以dmnumber.membnumber/...为格式
		sb.append("\",\"");
        sb.append(dyn.getString("value"));//以dsnumber.fieldnumber的形式
		sb.append("\",\"");
        sb.append(dyn.getString("groupby"));//数据集口径groupby
		sb.append("\",\"");
        sb.append(dyn.getString("orderby"));//数据集口径orderby
		sb.append("\",\"");
        sb.append(dyn.getString("asc"));//数据集口径asc
		sb.append("\",\"");
        sb.append(dyn.getString("top"));//数据集口径top
        sb.append("\")");

        return sb.toString();
    }

    private String getMultiLineFormulaType(DynamicObject dyn, boolean isWithName) {

        // 首先取出多行的数据集item集合
		//数据源类型：1：体系，3：清单
        Long datasetId = dyn.getLong("id");
        QFilter qfilter = new QFilter("dataset" ,"in" ,datasetId);
        // The multi-line dataset reads the same fidm_dataset_single row shape as the single-line
        // one. It adds groupby, orderby, top and asc, which the VS_ forms carry as extra
        // arguments.
        DynamicObject muiDyn = BusinessDataServiceHelper.loadSingle("fidm_dataset_single",
				"datasrctype,datasrcid,extendsmodelid,extendsmodelnumber,expression,value,defvalue,groupby,orderby,top,asc",
                new QFilter[] {qfilter});

        String dataSrcType = muiDyn.getString("datasrctype");
        Long extendsmodelid = muiDyn.getLong("extendsmodelid");
		if ("1".equalsIgnoreCase(dataSrcType)) {

			Long fModelId = dyn.getLong("discmodel_id");
			QFilter filter = new QFilter("id", "in", fModelId);
			BusinessDataServiceHelper.loadSingle("fidm_model", "model,modeltype,model.id,modelsourcetype", new QFilter[] {filter});
			// For a model source, a valid extends-model id selects VS_DM_EX; otherwise the
			// multi-source VS_DM_V form is built.
			if (LongUtil.isvalidLong(extendsmodelid)) {
				return createVEXFormulaString(dataSrcType, VS_DM_EX, muiDyn);
			}
			return createVSDMFormulaString(muiDyn, VS_DM_V, isWithName);

		} else if ("2".equalsIgnoreCase(dataSrcType) || !"3".equalsIgnoreCase(dataSrcType)) {
			return null;
		}

		// For a list source, a valid extends-model id selects VS_DS_EX; otherwise VS_DS is built.
		if (LongUtil.isvalidLong(extendsmodelid)) {
			return createVEXFormulaString(dataSrcType, VS_DS_EX, muiDyn);
		}
		return createVSDMFormulaString(muiDyn, VS_DS, isWithName);
    }


	/**
	 * Null optional fields are written as a bare comma instead of a quoted value, and a null top
	 * writes nothing, or a bare comma before the VS_DS name flag. VS_DS adds the name flag as its last argument. For example, value X, null
	 * groupby and orderby, asc 1 and top 10 give VS_DM_V("SN","exp","X",,,"1","10").
	 */
	private String createVSDMFormulaString(DynamicObject multiLineDyn, String formulaType, boolean isWithName) {
        // Unlike the single-line builder, a null model id for VS_DM_V is only logged and does not
        // throw; formulaName then stays null.
        String formulaName=null;
        if(VS_DM_V.equalsIgnoreCase(formulaType)) {

            Long bcmModelId = multiLineDyn.getLong("datasrcid");

            if (bcmModelId != null) {
                formulaName = MemberReader.findModelSNumberById(bcmModelId);
            }else {
                log.error(ResManager.loadKDString("根据体系id找不到体系名称。", "DataSetTurnFormulaUtil_1", "fi-bcm-business", new Object[0]));
            }

        }else if(VS_DS.equalsIgnoreCase(formulaType)) {

            Long ngModelID = multiLineDyn.getLong("datasrcid");
            formulaName = findConnectTagById(ngModelID);
        }

        String expression = multiLineDyn.getString("expression");
        String queryField = multiLineDyn.getString("value");//以dsnumber.fieldnumber的形式
        String groupBy = multiLineDyn.getString("groupby");//数据集口径groupby
        String orderBy = multiLineDyn.getString("orderby");//数据集口径orderBy
        String OneOrZero = multiLineDyn.getString("asc");//数据集口径asc
        String top = multiLineDyn.getString("top");//数据集口径top

        // The expression is written as one quoted argument, whatever number of dimension items it
        // holds.
        String[] expressionList = expression.split("\\,");
        StringBuilder sb = new StringBuilder();
        sb.append(formulaType);
        sb.append("(\"");
        sb.append(formulaName);
        sb.append("\"");
        sb.append(commaSeparator);
        sb.append(org.apache.commons.lang3.StringUtils.join(expressionList, ","));
        sb.append("\"");

        if(queryField != null) {
            sb.append(commaSeparator);
            sb.append(queryField);
            sb.append("\"");
        }else {
            sb.append(separator);
        }
        if(groupBy != null) {
            sb.append(commaSeparator);
            sb.append(groupBy);
            sb.append("\"");
        }else {
            sb.append(separator);
        }
        if(orderBy != null) {
            sb.append(commaSeparator);
            sb.append(orderBy);
            sb.append("\"");
        }else {
            sb.append(separator);
        }
        if(OneOrZero != null) {
            sb.append(commaSeparator);
            sb.append(OneOrZero);
            sb.append("\"");
        }else {
            sb.append(separator);
        }

        if(!Objects.isNull(top)) {
            sb.append(commaSeparator);
            sb.append(top);
            sb.append("\"");
        } else if (VS_DS.equalsIgnoreCase(formulaType)) {
            sb.append(separator);
        }

		// VS_DS always ends with the name flag, "1" when names are wanted and "0" otherwise.
		if (VS_DS.equalsIgnoreCase(formulaType)) {
			sb.append(commaSeparator);
			sb.append(isWithName ? "1" : "0");
			sb.append("\"");
		}

        sb.append(")");
        return sb.toString();
    }

    /**
     * 返回当前公式以逗号连接的各个维度成员键值对
     * @param formulatext 公式
     * @return 维度到成员的映射，解析异常时返回空集合
     */
    public static Map<String, String> getDimMapbyFormula(String formulatext) {
		// A LinkedHashMap keeps dimensions in their written order, so fillMissedParams rebuilds
		// the expression in that order and appends the filled defaults after it. When a dimension
		// repeats, its last member wins. Items that do not split into exactly two parts are
		// dropped.
		Map<String, String> formulaDim2member = new LinkedHashMap<>(16);

        String[] dim2MemArr = formulatext.split(",");

        try {
            for(String item : dim2MemArr) {
                // splitDim[0]是维度编码，splitDim[1]是成员编码
                String[] splitArr = VDmFormula.splitDimAndMemb(item);
                if(splitArr.length == 2){
					formulaDim2member.put(splitArr[0], splitArr[1]);
                }

            }
		} catch (Exception e) {
			return new HashMap<>(0);
		}

        return formulaDim2member;

    }

    /**
     * 对数据集的表达式进行缺失维度的补全操作
     * @param datasrctype 数据源类型
     * @param expression 数据集原始表达式
     * @param type 缺省值类型
     * @param modelId 模型id
     * @return 处理后的表达式
     */
    private String fillMissedParams(String datasrctype, String expression, String type, Long modelId) {
        
        // Example: expression A.a, a short-number map {A: Account, B: Entity}, source model id 0
        // and type "1" give A.a,B.BNone.
        Map<String, String> formulaDim2member = getDimMapbyFormula(expression);
        Set<String> dimKeys = formulaDim2member.keySet();
        // p1 is the source model id, p2 the entity name, and p3 the map from short number to
        // dimension number.
        Tuple<Long, String, Map<String, String>> result = fidmDimService.getShortNumbers(datasrctype,
                modelId, "");
        Map<String, String> shortNumber2Num = result.p3;
        String entityname = result.p2;
        Long sourceModelId = result.p1;
        for(Map.Entry<String, String> num :  shortNumber2Num.entrySet()){
            String shortnumber = num.getKey();
            // Only dimensions absent from the expression receive defaults. When no default is
            // found, the empty result is skipped and the dimension stays out of the expression.
            if(!dimKeys.contains(shortnumber)){
                String number = getDefaultMemberNumber(sourceModelId, type,shortnumber, num.getValue(), entityname);
                if (kd.bos.util.StringUtils.isNotEmpty(number)) {
                    formulaDim2member.put(shortnumber, number);
                }
            }
        }
        // Rebuilds the expression as short.member items joined by commas.
        return formulaDim2member.entrySet().stream().map(s -> s.getKey() + "." + s.getValue()).collect(Collectors.joining(","));
    }

    /**
     * Chooses a default member number for one dimension. Type "1" prefers the shortnumber+"None"
     * member; any other type prefers the dimension's root member. Each falls back to the other
     * choice, and returns an empty string when neither exists.
     */
    public String getDefaultMemberNumber(Long modelId, String type, String shortnumber, String dimnumber, String entityname){
        // A model id of 0 skips every lookup. Type "1" returns shortnumber+"None", and any other
        // type returns the dimension number itself.
        if (modelId.longValue() == 0) {
            //根据模板类型生成默认成员编码
            if("1".equals(type)){
                return shortnumber + "None";
            } else {
                return dimnumber;
            }
        }
        // The member entity comes from the dimension number and from whether the entity name
        // starts with bcm. The dimension record supplies the id used in each member query.
        String entity = DatasetServiceHelper.getDimMembEntityNumByDimNum(dimnumber, entityname.startsWith("bcm"));

        DynamicObject dim = QueryDimensionServiceHelper.getDMDimByNumber(dimnumber, modelId, entityname);
        if("1".equals(type)){
            String number = shortnumber + "None";
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model.id", "=", modelId);
            qfBuilder.add("number", "=", number);//给定默认编码None
            qfBuilder.add("dimension", "=", dim.getLong("id"));
            if(QueryServiceHelper.exists(entity, qfBuilder.toArray())){
                return  number;
            }else {
                qfBuilder = new QFBuilder();
                qfBuilder.add("model.id", "=", modelId);
                qfBuilder.add("dimension", "=", dim.getLong("id"));
                // A member with parent 0 is treated as the dimension's root member.
                qfBuilder.add("parent", "=", 0L);
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(entity, "id,number", qfBuilder.toArray());
                if(Objects.nonNull(obj)){
                    return obj.getString("number");
                }else {
                    return "";
                }
            }
        }else {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model.id", "=", modelId);
            qfBuilder.add("dimension", "=", dim.getLong("id"));
            qfBuilder.add("parent", "=", 0L);
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(entity, "id,number", qfBuilder.toArray());
            if(Objects.nonNull(obj)){
                return obj.getString("number");
            }else {
                String number = shortnumber + "None";
                qfBuilder = new QFBuilder();
                qfBuilder.add("model.id", "=", modelId);
                qfBuilder.add("dimension", "=", dim.getLong("id"));
                qfBuilder.add("number", "=", number);//给定默认编码None
                if(QueryServiceHelper.exists(entity, qfBuilder.toArray())){
                    return number;
                }else{
                    return "";
                }
            }
        }
    }


    /**
     * For each formula, getParamIndex picks the quoted argument holding the model and the one
     * holding the dimension list. getParamIndexExp collects all quoted arguments, and
     * handleFormulaExp rewrites the list. The rewritten list then replaces the original list text
     * inside the formula.
     */
    public Map<Long, String> handFormulaCurrency(Map<Long, String> formulaMap) {
        String formula=null;
        String formulaExp=null;
        // A single list is reused across formulas, so it is cleared at the start of each entry.
        List<String> formulaPartList=new LinkedList<>();
        Pair<Integer, Integer> pair;

        for (Map.Entry<Long, String> map : formulaMap.entrySet()) {
            formulaPartList.clear();
            formula=map.getValue();
            if (formula == null) {
                continue;
            }

            pair = getParamIndex(formula);
            // -1 marks the plain list forms and any unrecognised formula, which are left
            // untouched.
            if(pair.p2==-1) {
                continue;
            }
            // Example: V_DM_EX("S","M2","A.a,C.DC,E.e1,BP.p") yields [S, M2, A.a,C.DC,E.e1,BP.p]
            // with indexes (0,2), so S is the model and the third part is the dimension list.
            getParamIndexExp(formula, formulaPartList);
            formulaExp = handleFormulaExp(formula, formulaPartList.get(pair.p1), formulaPartList.get(pair.p2));

            formulaMap.put(map.getKey(),formula.replace(formulaPartList.get(pair.p2), formulaExp));
        }

        return formulaMap;
    }

    private String handleFormulaExp(String formula, String modelShowNumber, String formulaExp) {

        String[] split= formulaExp.split(",");
        // Returns a cube number only for the V_DM_ and VS_DM_ families. List formulas get null and
        // pass through unchanged.
        String cubeNumber =getCubeNumber(modelShowNumber,formula);

        String[] curOrgProArr= getCurOrgProArr(split);
        if (Objects.isNull(cubeNumber) || curOrgProArr[0]==null) {
            //1.当前取数公式不是体系取数公式
            //2.当前表达式未包含币种维度
            return formulaExp;
        }

        String currencyPart=getMemPart(curOrgProArr[0]);
        // Only currency members DC and EC, in any case, are converted. Both need an entity (E.)
        // item and a process (BP.) item in the same list; otherwise an error is thrown.
        if(currencyPart.equalsIgnoreCase("DC")|| currencyPart.equalsIgnoreCase("EC")){
            //处理币种维度口径
            if(curOrgProArr[1]==null||curOrgProArr[2]==null){
                throw new KDBizException(FormulaExceptionEnum.DC_EC_NOBPORG.getName());
            }
            String entiryNumber=getMemPart(curOrgProArr[1]);
            // An id of -1 means the entity member number was not found in the cube, which raises
            // an error naming that member.
            IDNumberTreeNode entityNode= MemberReader.findEntityMemberByNum(cubeNumber,entiryNumber);
            if(entityNode.getId()==-1)
                throw new KDBizException(String.format(FormulaExceptionEnum.MODEL_NO_ENTITYR.getName(),entiryNumber));
            // Converts using the cube, the entity id, the process member and the upper-cased DC or
            // EC. The second value of the result becomes the new currency member.
            Pair<String, String> transCur = TransMemberUtil.transOrgAndCurbyOrgId(cubeNumber, entityNode.getId()
                    , getMemPart(curOrgProArr[2]),
                    currencyPart.toUpperCase(Locale.ENGLISH), 0L, 0L);
            //改为C.成员
            return formulaExp.replace(curOrgProArr[0],"C."+transCur.p2);
        }
        return formulaExp;
    }

    /**
     * 获取维度成员表达式中的成员编码
     * 如C.DC中的DC
     * @param str 维度成员表达式
     * @return 成员编码
     */
    private String getMemPart(String str) {
        // Takes the second part of a dimension.member split, so C.DC gives DC.
        return VDmFormula.splitDimAndMemb(str)[1];
    }

    /**
     * Finds the currency (c.), entity (e.) and process (bp.) items by prefix, ignoring case. Until
     * all three are found, a later match replaces an earlier one; the loop stops at the item that
     * completes the set. Absent items stay null.
     */
    private String[] getCurOrgProArr(String[] split) {
        String currency=null,org=null,process=null,index=null;

        for (int i = 0; i < split.length; i++) {
            if (split[i].toLowerCase(Locale.ENGLISH).startsWith("c.")) {
                currency=split[i];
                index=i+"";
                if(process != null&&org != null)
                    break;
            }else if(split[i].toLowerCase(Locale.ENGLISH).startsWith("bp.")) {
                process=split[i];
                if(currency != null&&org != null)
                    break;
            }else if(split[i].toLowerCase(Locale.ENGLISH).startsWith("e.")) {
                org=split[i];
                if(currency != null&&process != null)
                    break;
            }
        }
        return new String[] {currency,org,process,index};
    }

    /**
     * 根据取数格式返回体系编码
     * 非体系取数公式返回null
     * @param modelShowNumber 初始体系编码
     * @param formula 取数格式
     * @return 体系编码
     */
    private String getCubeNumber(String modelShowNumber, String formula) {

        // Turns the model show number into the cube number through MemberReader; the prefix test
        // ignores case.
        if(formula.toUpperCase(Locale.ENGLISH).startsWith("V_DM_V(")
                || formula.toUpperCase(Locale.ENGLISH).startsWith("VS_DM_V(")
                || formula.toUpperCase(Locale.ENGLISH).startsWith("V_DM_EX(")
                || formula.toUpperCase(Locale.ENGLISH).startsWith("VS_DM_EX("))
            return MemberReader.findModelNumberByShowNum(modelShowNumber);
        else
            return null;
    }

    /**
     * Non-greedy matching takes each pair of quotes in turn and strips the quotes. An empty
     * argument "" therefore adds an empty string, keeping the argument indexes aligned with their
     * positions.
     */
    private void getParamIndexExp(String formula,List<String> formulaPartList) {
        String pattern="\"([^\"]*?)\"";
        Pattern r=Pattern.compile(pattern);
        Matcher m=r.matcher(formula);
        while (m.find()) {
            formulaPartList.add(m.group().replaceAll("\"", ""));
        }
    }

    /**
     * p1 is the index of the model argument and p2 the index of the dimension list. Cross-model
     * forms carry the extends model number at index 1, so their dimension list sits at index 2.
     */
    private Pair<Integer,Integer> getParamIndex(String formula) {
        if(formula.toUpperCase(Locale.ENGLISH).startsWith("V_DM_V(")
                || formula.toUpperCase(Locale.ENGLISH).startsWith("VS_DM_V(")) {
            return Pair.onePair(0, 1);
        } else if(formula.toUpperCase(Locale.ENGLISH).startsWith("V_DM_EX(")
                || formula.toUpperCase(Locale.ENGLISH).startsWith("VS_DM_EX(")
                || formula.toUpperCase(Locale.ENGLISH).startsWith("V_DS_EX(")
                || formula.toUpperCase(Locale.ENGLISH).startsWith("VS_DS_EX(")){
            return Pair.onePair(0, 2);
        } else
            return Pair.onePair(0, -1);
    }


    /**
     * 处理取数公式中的变量
     *
     * @param formulaMap 含有变量的取数公式集合
     * @return 去掉变量后的取数公式集合
     */
    public Map<Long, String> getFormulaReplaceVars(Map<Long, String> formulaMap, Map<String, Object> params) {
        if(CollectionUtils.isEmpty(formulaMap)){
            return formulaMap;
        }
        // Variables are written as $name$ using letters, digits and underscores, so $year$ looks
        // up key year. Given params replace the dataset's stored variables entirely. Names with
        // no value stay as written.
        final Pattern VARIABLE_REGEX = Pattern.compile("\\$[a-zA-Z0-9_]+\\$");
        // When params is empty, the stored variables of every dataset in the map are loaded at
        // once. The result is keyed by variable name only, so a name resolves to the same value in
        // every formula.
        boolean replaceFlag = !CollectionUtils.isEmpty(params);
        Map<String, Object> dsVars = null;
        if (CollectionUtils.isEmpty(params)) {
            DataSetExtService dataSetExtService=new DataSetExtService();
            dsVars = dataSetExtService.getDataSetVars(formulaMap.keySet());
        } else {
           dsVars = params;
        }
        for(Map.Entry<Long, String> formula : formulaMap.entrySet()){
            if (formula.getValue() == null) {
                continue;
            }
            // Matches are found on the original text while replacements pile up in
            // replacedFormula. String.replace replaces every occurrence, so in A.$y$,B.$y$ with
            // y=FY1 both are replaced at the first match, and the second match changes nothing.
            Matcher m = VARIABLE_REGEX.matcher(formula.getValue());
            String originFormula = formula.getValue();
            String replacedFormula = originFormula;
            while (m.find()) {
                String originNumber = formula.getValue().substring(m.start(), m.end());
                String replacedString = originNumber;
                // Strips the surrounding dollar signs, so $y$ looks up the key y.
                String varNumber = formula.getValue().substring(m.start() + 1, m.end() - 1);
                if (replaceFlag && params.get(varNumber) != null) {
                    replacedFormula = replacedFormula.replace(replacedString,
                            params.get(varNumber).toString());
                } else if (dsVars.get(varNumber) != null) {
                    replacedFormula = replacedFormula.replace(replacedString,
                            dsVars.get(varNumber).toString());
                }
            }
            // Replacing the value of an existing key during iteration does not structurally change
            // the map.
            formulaMap.put(formula.getKey(),replacedFormula);
        }


        return formulaMap;
    }

    /**
     * 处理单个取数公式中的变量
     * @param formula 含有变量的取数公式
     * @param datasetId 数据集ID
     * @return 去掉变量后的取数公式
     */
    public String getReplacedVar(String formula, Long datasetId, Map<String, Object> params){
        // A null or empty formula is returned as is, without loading any variables.
        if(org.apache.commons.lang3.StringUtils.isEmpty(formula)){
            return formula;
        }
        final Pattern VARIABLE_REGEX = Pattern.compile("\\$[a-zA-Z0-9_]+\\$");
        boolean replaceFlag = !CollectionUtils.isEmpty(params);
        Map<String, Object> dsVars = null;
        if (CollectionUtils.isEmpty(params)) {
            DataSetExtService dataSetExtService=new DataSetExtService();
            // With no params given, only this dataset's stored variables are used.
            dsVars = dataSetExtService.getDataSetVars(Collections.singleton(datasetId));
        } else {
            dsVars = params;
        }

        Matcher m = VARIABLE_REGEX.matcher(formula);
        String originFormula = formula;
        String replacedFormula = originFormula;

        // Follows the same matching and replacement rules as getFormulaReplaceVars, applied to one
        // expression before the formula is built.
        while (m.find()) {
            String originNumber = formula.substring(m.start(), m.end());
            String replacedString = originNumber;
            String varNumber = formula.substring(m.start() + 1, m.end() - 1);
            if (replaceFlag && params.get(varNumber) != null) {
                replacedFormula = replacedFormula.replace(replacedString,
                        params.get(varNumber).toString());
            } else if (dsVars.get(varNumber) != null) {
                replacedFormula = replacedFormula.replace(replacedString,
                        dsVars.get(varNumber).toString());
            }
        }
        return replacedFormula;

    }

}
