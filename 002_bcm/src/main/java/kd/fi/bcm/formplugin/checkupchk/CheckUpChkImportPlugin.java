/*
 * Validates one imported row for the check-formula setting entity and then saves it by adding,
 * overriding, or overriding-or-adding. beforeImportData runs invalidate, which resolves the model
 * and organization, checks required fields, templates, effective periods, the range text, both
 * formula sides and the consolidation schemes. It stores what it resolved in instance fields
 * (modelId, multitemplates, effectivedate, chinessFormula, mulCslSchemes). importData reads those
 * fields through buildDyn, so validation must run for the same row just before the import call.
 * Each import branch saves inside a transaction and then writes an operation log of success or
 * failure. Per-model dimension, template and scheme lists are memoized in ThreadCache under
 * model-specific keys.
 */
package kd.fi.bcm.formplugin.checkupchk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkMemberRangeLimitTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkMemberTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MemberRangeUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.IOperationLog;

/**
 * 勾稽校验控制规则导入
 * form模式导入插件
 *
 */

public class CheckUpChkImportPlugin implements IImportPlugin, IOperationLog {

    /**
     * Entity number used by every existence query, load, delete and new-object creation in the
     * import branches.
     */
    private String entityName = "bcm_chkformulasetting";

    /**
     * Model resolved from the row's model show-number; 0 means not resolved. Nearly every later
     * lookup, filter and log entry is scoped by it, so it is per-row state set during validation.
     */
    private Long modelId = 0L;

    /**
     * Record found by deleteRepeatData; buildDyn copies its creator and create time when the row
     * replaces an existing setting.
     */
    private DynamicObject  createData;

    /**
     * One map per non-blank effective row, holding applytype, yearscope and the resolved year and
     * period tree nodes; checkeffectivedate fills it and buildEntryentityData turns it into entry
     * rows.
     */
    private List<Map<String, Object>> effectivedate;

    /**
     * Ids of the template versions chosen for the row's template numbers; reset to null at the
     * start of each validation and written to the multitemplate entry by setMultitemplateData.
     */
    private Object[] multitemplates;

    /**
     * Consolidation scheme ids set by checkCslScheme when the row carries scheme numbers; read by
     * setMulCslSchemeData.
     */
    private Object[] mulCslSchemes;

    /**
     * Translated display form of the full comparison formula, produced during validation and saved
     * unchanged as chineseformula.
     */
    private String chinessFormula;

    /**
     * Localized suffix appended after a field label to say the code entered for that field does
     * not exist.
     */
    private String getFieldNumberNull() {
        return ResManager.loadKDString("字段所录编码在系统中不存在", "CheckUpChkImportPlugin_0", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationImport() {
        return ResManager.loadKDString("导入", "CheckUpChkImportPlugin_1", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Status words passed to writeOperationLog; importData picks one by whether any import log
     * entries exist.
     */
    private String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "CheckUpChkImportPlugin_2", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "CheckUpChkImportPlugin_3", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * 数据导入前事件
     *
     * @param data  导入数据
     * @param option  导入参数
     * @param importlogs  导入日志
     * @return
     */
    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        // Returning false rejects the row, and the reason has already been added to importlogs.
        return invalidate(data, importlogs);
    }

    /**
     * 合规性校验
     *
     * @param data 导入数据
     * @param importlogs 导入日志
     * @return
     */
    private boolean invalidate(Map<String, Object> data, List<ImportLog> importlogs) {
        // Checks run in a fixed order and stop at the first failure, and each failing path adds
        // exactly one log message. Later checks rely on earlier ones: modelId must be set before
        // org, templates, formulas and schemes can be resolved.
        String msg = checkFieldNotNull("model", data);
        if (!StringUtils.isEmpty(msg)){
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
        // 判断体系是否存在
        String showNumber = (String)((JSONObject)data.get("model")).get("shownumber");
        // The model column is a JSON object; its shownumber is mapped to the model number and then
        // to its id. The number is also needed below for the organization lookup.
        String modelNum = null;
        // Reset so a model resolved for an earlier row cannot carry over into this one.
        modelId = 0L;
        // A failed lookup throws here; it is swallowed so that modelId stays 0 and the single
        // not-found message below is logged.
        try {
            modelNum = MemberReader.findModelNumberByShowNum(showNumber);
            modelId = MemberReader.findModelIdByNum(modelNum);
        } catch (Exception e){
            // 有可能模型不存在抛异常，让下面return中提示：体系字段所录编码在系统中不存在
        }

        if (modelId == 0L){
            importlogs.add(new ImportLog(ResManager.loadKDString("体系", "CheckTmplImportPlugin_34", "fi-bcm-formplugin", new Object[0]) + getFieldNumberNull()));
            return false;
        }

        msg = checkFieldNotNull("number", data);
        if (!StringUtils.isEmpty(msg)){
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
        // Codes longer than 50 characters are rejected before any database work.
        if(data.get("number").toString().length() > 50){
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("编码长度超过限制，最大长度为50","CheckUpChkImportPlugin_37",
                    "fi-bcm-formplugin",new Object[0])));
            return false;
        }

        msg = checkFieldNotNull("chkeffecttype", data);
        if (!StringUtils.isEmpty(msg)){
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }

        msg = checkFieldNotNull("name", data);
        if (!StringUtils.isEmpty(msg)){
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
        if(data.get("name").toString().length() > 50){
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("名称长度超过限制，最大长度为50","CheckUpChkImportPlugin_38",
                    "fi-bcm-formplugin",new Object[0])));
            return false;
        }

        msg = checkFieldNotNull("org", data);
        if (!StringUtils.isEmpty(msg)){
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }

        // 判断创建组织编码对应的组织是否存在
        String orgNumber  = (String)((JSONObject)data.get("org")).get("number");
        // The creating organization must exist in this model's entity tree; lookups signal absence
        // by returning the NotFoundTreeNode sentinel, which is compared by identity.
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(modelNum,orgNumber);
        if(entityNode == IDNumberTreeNode.NotFoundTreeNode){
            importlogs.add(new ImportLog(ResManager.loadKDString("创建组织", "CheckUpChkImportPlugin_25", "fi-bcm-formplugin", new Object[0]) + getFieldNumberNull()));
            return false;
        }


        // Cleared first so a row with no template column leaves no ids from the previous row.
        multitemplates = null;
        msg = checkFieldNotNull("multitemplate", data);
        // Templates are optional; an empty column skips resolution and leaves multitemplates null.
        if (StringUtils.isEmpty(msg)){
            JSONObject templateJson = (JSONObject)data.get("multitemplate");
            String number = (String)templateJson.get("number");
            if(number != null) {
                // Comma-separated numbers collapse into a set, so "T1,T2,T1" becomes {T1, T2}.
                Set<String> templateNumbers = new HashSet<>(Arrays.asList(number.split(",")));
                // Only templates of this model are matched, and MSN and OTHERWP template types are
                // excluded, so a number that exists only as one of those types is reported as
                // missing.
                List<DynamicObject> dys = getTemplates(templateNumbers, modelId);
                // Every number found is removed; whatever remains is the list of unknown codes
                // shown in the message.
                dys.forEach(dy -> templateNumbers.remove(dy.getString("number")));
                if (!templateNumbers.isEmpty()) {
                    msg = String.format("%s%s%s", ResManager.loadKDString("所属模板", "CheckUpChkImportPlugin_4", "fi-bcm-formplugin", new Object[0]), getFieldNumberNull(),
                        String.format(ResManager.loadKDString("不合格编码为%s", "CheckUpChkImportPlugin_5", "fi-bcm-formplugin", new Object[0]), templateNumbers));
                    importlogs.add(new ImportLog(msg));
                    return false;
                }
                // A template number can have several versions, so one version id is picked per
                // number.
                Map<String, Long> templateNumber2FirstVersionId = templateNumber2FirstVersionId(dys);
                multitemplates = templateNumber2FirstVersionId.values().toArray();
            }
        }

        // 差异值为空或不是数字时取0
        BigDecimal allowamount = convertBigDecimal(data.get("allowamount"));
        // A blank or non-numeric allowed difference is stored back into the row as zero; for
        // example "abc" gives null and then BigDecimal.ZERO, while "12.5" is kept at scale 17.
        data.put("allowamount", ObjectUtils.isEmpty(allowamount)? BigDecimal.ZERO : allowamount);


        // Besides validating, this call rebuilds the effectivedate field used later by
        // buildEntryentityData.
        msg = checkeffectivedate(data);
        if (StringUtils.isNotEmpty(msg)) {
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }

        // Only the shape of the range text is checked here; its dimensions and members are
        // resolved later in setRangeDimData, where bad codes raise exceptions that the import
        // branches log.
        if (!checkRangeAndFixDim((String) data.get("vrangetxt"), importlogs)) {
            return false;
        }

        // Also sets chinessFormula, and for an IF/AND/OR left side it blanks rformulatemp and
        // comparetype in the row.
        if (!checkformulatempRight(data, importlogs)){
            return false;
        }

        // Also sets mulCslSchemes when scheme numbers are present.
        msg = checkCslScheme(data);
        if (StringUtils.isNotEmpty(msg)) {
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }

        return true;
    }

    /**
     * 根据模板编码查询模板数据
     * @param templateNumbers 模板编码
     * @param modelId 体系id
     * @return
     */
    private List<DynamicObject> getTemplates(Set<String> templateNumbers, Long modelId){
        // Filters the per-model cached template list in memory instead of querying by number.
        return getTemplates(modelId)
            .stream().filter(dy ->
                (!String.valueOf(TemplateTypeEnum.MSN.getType()).equals(dy.getString("templatetype")) &&
                !String.valueOf(TemplateTypeEnum.OTHERWP.getType()).equals(dy.getString("templatetype"))) &&
                    templateNumbers.contains(dy.getString("number")))
            .collect(Collectors.toList());

    }

    /**
     * Same in-memory matching for consolidation schemes, with no type filter.
     */
    private List<DynamicObject> getCslschemes(Set<String> cslSchemeNumbers, Long modelId){
        return getCslSchemes(modelId)
            .stream().filter(dy -> cslSchemeNumbers.contains(dy.getString("number")))
            .collect(Collectors.toList());
    }

    /**
     * 获取指定版本
     * @param dys 模板数据
     * @return 指定版本模板数据
     */
    private Map<String, Long> templateNumber2FirstVersionId(List<DynamicObject> dys){
        Map<String, Long> templateNumber2FirstVersionId = new HashMap<>();
        // Groups the matched templates by number so each group holds all versions of one template.
        Map<String, List<DynamicObject>> map = dys.stream()
            .collect(Collectors.groupingBy(dy -> dy.getString("number")));
        // 升序排序
        map.forEach((number, list) -> list.sort(Comparator.comparingInt(dy->dy.getInt("versionnumber"))));
        // 最小版本为1时取该版本，否则取最大版本
        map.forEach((number, list) -> {
            // After ascending sort by versionnumber: if the smallest version is 1 its id is used,
            // otherwise the largest version's id. For example versions [1,2,3] pick version 1 and
            // versions [2,3] pick version 3.
            if(1 == list.get(0).getInt("versionnumber")) {
                templateNumber2FirstVersionId.put(number, list.get(0).getLong("id"));
            }else{
                templateNumber2FirstVersionId.put(number, list.get(list.size() -1 ).getLong("id"));
            }
        });
        return templateNumber2FirstVersionId;
    }

    /**
     * 编码勾稽校验范围中必须包含“情景-S“、“组织适用范围-ValidEntities”或“例外组织范围-InvalidEntities”
     * @param vrangetxt 编码勾稽校验范围
     * @param importlogs 错误日志
     */
    private boolean checkRangeAndFixDim(String vrangetxt, List<ImportLog> importlogs){
        // A missing range text fails with the same message as a range lacking the required
        // dimensions.
        if (StringUtils.isEmpty(vrangetxt)) {
            importlogs.add(new ImportLog(ResManager.loadKDString("编码勾稽校验范围必须包含“情景-S”、“组织适用范围-ValidEntities”或“例外组织范围-InvalidEntities”", "CheckUpChkImportPlugin_29", "fi-bcm-formplugin", new Object[0])));
            return false;
        }
        // 维度 长简码:成员1,成员2,成员3;维度2 长简码:成员1;
        String[] split = vrangetxt.split(";");
        // Segments are separated by ';' and each must contain ':' before its member list. A
        // trailing ';' adds no segment because split drops trailing empty strings, but an empty
        // segment between two separators has no colon and is rejected.
        ArrayList<String> dims = new ArrayList<>(split.length);
        for (String s : split) {
            if (!s.contains(":")) {
                importlogs.add(new ImportLog(ResManager.loadKDString("’编码勾稽校验范围‘不符合规范，请检查！", "CheckUpChkImportPlugin_43", "fi-bcm-formplugin", new Object[0])));
                return false;
            }
            dims.add(s.substring(0,s.indexOf(":")));
        }

        // 必须同时包含情景和组织范围
        if (!(dims.contains(DimTypesEnum.SCENARIO.getShortNumber()) && (dims.contains("InvalidEntities") || dims.contains("ValidEntities")))) {
            // Reached unless the prefixes include the scenario short number and at least one of
            // ValidEntities or InvalidEntities; for example a text with only a scenario segment
            // fails here.
            importlogs.add(new ImportLog(ResManager.loadKDString("编码勾稽校验范围必须包含“情景-S”、“组织适用范围-ValidEntities”或“例外组织范围-InvalidEntities”", "CheckUpChkImportPlugin_29", "fi-bcm-formplugin", new Object[0])));
            return false;
        }
        return true;
    }

    /**
     * 公式录入和公式翻译校验
     */
    private boolean checkformulatempRight(Map<String, Object> data, List<ImportLog> importlogs){
        // Dimension numbers of the model are joined with ';' into a display-setting object that is
        // used only for validating the translation of each side.
        List<String> selectdims = new ArrayList<>(MemberReader.getDimNumberMapNameById(modelId).keySet());
        DynamicObject chineseSettring = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_chkdisplaysetting"));
        chineseSettring.set("selectdims", String.join(";", selectdims));
        // Dimensions, templates and all members keyed by short number are loaded once and shared
        // by the checks on both sides and the final translation.
        DynamicObjectCollection dims = getDimensions(modelId);
        DynamicObjectCollection templates = getTemplates(modelId);
        Map<String, Map<String, DynamicObject>> allMember = DimensionServiceHelper.queryAllDimMember(selectdims, modelId, "shortnumber", "number", "name,number,dimension.name");

        if(ObjectUtils.isEmpty(data.get("lformulatemp"))){
            importlogs.add(new ImportLog(ResManager.loadKDString("公式不能为空","CheckUpChkImportPlugin_11",
                    "fi-bcm-formplugin",new Object[0])));
            return false;
        }
        // 校验左边公式
        String msg = checkformulatemp(data.get("lformulatemp").toString(), chineseSettring, dims, templates, allMember);
        // 拼写模式对比公式
        String formula = data.get("lformulatemp").toString();

        // 左边为数字或普通公式，则右边公式和比较类型必填
        if ("1".equalsIgnoreCase(msg)) {
            // A numeric or plain left side needs a right side and a comparison type; the right
            // side may be either plain or complex.
            if (ObjectUtils.isEmpty(data.get("rformulatemp"))) {
                importlogs.add(new ImportLog(ResManager.loadKDString("公式不能为空", "CheckUpChkImportPlugin_11", "fi-bcm-formplugin", new Object[0])));
                return false;
            }
            // 校验右边公式
            msg = checkformulatemp(data.get("rformulatemp").toString(), chineseSettring, dims, templates, allMember);
            // 错误返回
            if (!StringUtils.equals("1", msg) && !StringUtils.equals("2", msg)) {
                // msg holds the error text returned by checkformulatemp for the right side.
                importlogs.add(new ImportLog(msg));
                return false;
            }

            if (ObjectUtils.isEmpty(data.get("comparetype"))){
                importlogs.add(new ImportLog(ResManager.loadKDString("等式校验类型不能为空","CheckUpChkImportPlugin_6",
                        "fi-bcm-formplugin",new Object[0])));
                return false;
            }

            // The comparison type is turned into its operator symbol between the two sides; for
            // example left "A", a type that maps to "=", and right "B" give "A=B" for translation.
            formula = formula + ChkFormulaServiceHelper.changeNum2Symbol(data.get("comparetype").toString())
                + data.get("rformulatemp").toString();
        } else if ("2".equalsIgnoreCase(msg)) {
            // 左边为IF/AND/OR复杂公式时，清空右边公式和比较类型
            data.put("rformulatemp", "");
            // A complex left side is the whole condition, so the row's right side and comparison
            // type are blanked and buildDyn later stores them empty.
            data.put("comparetype", "");
        } else {
            importlogs.add(new ImportLog(msg));
            return false;
        }
        // 校验翻译公式
        chinessFormula = ChkFormulaServiceHelper.tranFormulasQuick(formula, modelId, 1,
            null, dims, templates, allMember);

        // A translation identical to its input is treated as a parse failure, since no member or
        // template was rewritten.
        if (StringUtils.equals(chinessFormula, formula)){
            importlogs.add(new ImportLog(ResManager.loadKDString("公式解析失败，请检查原因","CheckUpChkImportPlugin_7",
                    "fi-bcm-formplugin",new Object[0])));
            return false;
        }
        return true;
    }

    /**
     * Both list loaders memoize the query in ThreadCache under a key that includes modelId, so
     * rows of the same model handled on one thread share a single query.
     */
    @SuppressWarnings("unchecked")
    private DynamicObjectCollection getDimensions(Long modelId) {
        return (DynamicObjectCollection) ThreadCache.get("chk_importbcm_dimension" + modelId, () ->
                QueryServiceHelper.query("bcm_dimension", "number,shortnumber",
                        new QFilter[]{new QFilter("model", "=", modelId)}));
    }

    /**
     * Carries templatetype, number, versionnumber and id, which the number filter and the version
     * choice both read.
     */
    private DynamicObjectCollection getTemplates(Long modelId) {
        return (DynamicObjectCollection) ThreadCache.get("chk_importbcm_templateentity" + modelId, () ->
                QueryServiceHelper.query("bcm_templateentity", "templatetype,number,name,id,versionnumber",
                        new QFilter[]{new QFilter("model", "=", modelId)}));
    }

    private DynamicObjectCollection getCslSchemes(Long modelId) {
        return (DynamicObjectCollection) ThreadCache.get("chk_importbcm_cslscheme" + modelId, () ->
                QueryServiceHelper.query("bcm_cslscheme", "number,name,id",
                    new QFilter[]{new QFilter("model", "=", modelId)}));
    }

    /**
     * 转为17位小数的BigDecimal
     * @param account 数值
     * @return BigDecimal，为空或不是数字时返回null
     */
    private BigDecimal convertBigDecimal(Object account){
        // Null or empty input returns null instead of zero so callers can tell "missing" from "0".
        if (ObjectUtils.isEmpty(account)){
            return null;
        }
        try {
            // Any parse failure returns null rather than throwing; valid numbers are rounded
            // half-up to 17 decimals, so "1.5" becomes 1.50000000000000000.
            return new BigDecimal(account.toString()).setScale(17, BigDecimal.ROUND_HALF_UP);
        }catch (Exception e){
            // 不是数字时返回null
            return null;
        }

    }

    /**
     * 判断字段是否为空
     * @param fieldName 字段名称
     * @param data 数据
     * @return
     */
    private String checkFieldNotNull(String fieldName, Map<String, Object> data) {
        // Returns null when the field has a value; callers test the result with isEmpty, so null
        // means success. A field name with no label branch still produces the message, with an
        // empty label.
        if (ObjectUtils.isEmpty(data.get(fieldName))) {
            String fieldNameTran = "";
            if ("model".equals(fieldName)) {
                fieldNameTran = ResManager.loadKDString("体系","CheckUpChkImportPlugin_33",
                        "fi-bcm-formplugin",new Object[0]);
            } else if ("number".equals(fieldName)) {
                fieldNameTran = ResManager.loadKDString("编码","CheckUpChkImportPlugin_34",
                        "fi-bcm-formplugin",new Object[0]);
            } else if ("name".equals(fieldName)) {
                fieldNameTran = ResManager.loadKDString("名称","CheckUpChkImportPlugin_35",
                        "fi-bcm-formplugin",new Object[0]);
            } else if ("chkeffecttype".equals(fieldName)) {
                fieldNameTran = ResManager.loadKDString("校验影响","CheckUpChkImportPlugin_36",
                        "fi-bcm-formplugin",new Object[0]);
            } else if ("org".equals(fieldName)) {
                fieldNameTran = ResManager.loadKDString("创建组织","CheckUpChkImportPlugin_25",
                        "fi-bcm-formplugin",new Object[0]);
            }else if ("multitemplate".equals(fieldName)) {
                fieldNameTran = ResManager.loadKDString("所属模板","CheckUpChkImportPlugin_4",
                        "fi-bcm-formplugin",new Object[0]);
            }
            return String.format(ResManager.loadKDString("%s不能为空！", "CheckUpChkImportPlugin_8",
                    "fi-bcm-formplugin",new Object[0]), fieldNameTran);
        }
        return null;
    }

    /**
     * 公式校验
     * @param formula 公式
     * @param chineseSettring 公式显示设置
     * @param dims 维度
     * @param templates 模板
     * @param allMember 所有成员
     * @return "1"为数字或普通公式，"2"为复杂公式，其他为错误信息
     */
    private String checkformulatemp(String formula, DynamicObject chineseSettring, DynamicObjectCollection dims,
                                    DynamicObjectCollection templates, Map<String, Map<String, DynamicObject>> allMember){
        // Results are "1" for a number or plain formula, "2" for a formula containing IF, AND or
        // OR, and any other string is an error message.
        try {
            // 数字过滤
            if (!ObjectUtils.isEmpty(convertBigDecimal(formula))) {
                // A value that parses as a number is accepted as a plain formula without parsing
                // it as an expression.
                return "1";
            }
            //复杂公式
            FormulaPoolManager poolMng = ChkCheckServiceHelper.getPoolMng(formula);
            // IF/AND/OR is tested before ROUND/ABS, so a formula containing both IF and ROUND is
            // classified as complex.
            if (poolMng.pull("IF") != null || poolMng.pull("AND") != null || poolMng.pull("OR") != null) {
                return "2";
            }
            // ROUND or ABS formulas are accepted as plain without the translation check below.
            if (poolMng.pull("ROUND") != null || poolMng.pull("ABS") != null) {
                return "1";
            }
            // 校验公式解析，公式
            ChkFormulaServiceHelper.translateChkformla(formula, modelId, 1);
            // 翻译结果为空视为公式非法
            if (StringUtils.isEmpty(ChkFormulaServiceHelper.tranFormulasQuick(formula, modelId, 0,
                    chineseSettring, dims, templates, allMember))) {
                // An empty translation is turned into an exception so it takes the same catch path
                // as a parse error.
                throw new KDBizException("");
            }
        } catch (Exception e) {
            // Every exception from the steps above is reported with this one generic message, and
            // the cause is not included.
            return ResManager.loadResFormat("体系下不存在维度,公式填写错误。", "CheckUpChkImportPlugin_9", "fi-bcm-formplugin", new Object[0]);
        }
        return "1";
    }

    /**
     *
     * @param data
     * @return 财年期间都为空，也报错
     */
    private String checkeffectivedate(Map<String, Object> data){
        // Rebuilt for every row so entries from an earlier row are not saved with this one.
        effectivedate = new ArrayList<>();
        // A row without an effective array yields an empty list and passes.
        JSONArray effectiveJson = (JSONArray) data.get("effective");
        if(effectiveJson != null) {
            String modelNum = MemberReader.findModelNumberById(modelId);
            for (Object entryJson : effectiveJson) {
                Map<String, Object> effectivedateMap = new HashMap<>();
                Object applytype = ((JSONObject) entryJson).get("applytype");
                Object yearscope = ((JSONObject) entryJson).get("yearscope");
                // A completely blank entry row is skipped, and a row with only one of applytype
                // and yearscope is rejected.
                if (ObjectUtils.isEmpty(applytype) && ObjectUtils.isEmpty(yearscope)) {
                    continue;
                }
                if (ObjectUtils.isEmpty(applytype) || ObjectUtils.isEmpty(yearscope)) {
                    return ResManager.loadKDString("分组名称，财年范围不能为空", "CheckUpChkImportPlugin_12", "fi-bcm-formplugin", new Object[0]);
                }
                effectivedateMap.put("applytype", applytype);
                effectivedateMap.put("yearscope", yearscope);
                JSONObject yearJson = (JSONObject) ((JSONObject) entryJson).get("effectiveyear");
                JSONObject periodJson = (JSONObject) ((JSONObject) entryJson).get("effectiveperiod");
                // 财年编码
                IDNumberTreeNode year = null;
                // 期间编码
                IDNumberTreeNode period = null;

                // Year and period are each optional and each resolved in this model when present;
                // a code that is present but unknown stops validation with its own message.
                if (yearJson != null) {
                    year = MemberReader.findFyMemberByNum(modelNum, yearJson.getString("number"));
                    if (year == IDNumberTreeNode.NotFoundTreeNode) {
                        return ResManager.loadResFormat("财年编码不存在", "CheckUpChkImportPlugin_13", "fi-bcm-formplugin", new Object[0]);
                    }
                    effectivedateMap.put("effectiveyear", year);
                }
                if (periodJson != null) {
                    period = MemberReader.findPeriodMemberByNum(modelNum, periodJson.getString("number"));
                    if (period == IDNumberTreeNode.NotFoundTreeNode) {
                        return ResManager.loadResFormat("期间编码不存在", "CheckUpChkImportPlugin_14", "fi-bcm-formplugin", new Object[0]);
                    }
                    effectivedateMap.put("effectiveperiod", period);
                }
                // At least one of year or period must be given for each non-blank entry row.
                if (ObjectUtils.isEmpty(year) && ObjectUtils.isEmpty(period)) {
                    return ResManager.loadKDString("财年期间不能都为空", "CheckUpChkImportPlugin_15", "fi-bcm-formplugin", new Object[0]);
                }
                effectivedate.add(effectivedateMap);
            }
        }
        // An empty string means success; the caller tests with isNotEmpty.
        return "";
    }

    /**
     * 校验适用组织视图编码在本体系中是否存在
     * @param data
     * @return
     */
    private String checkCslScheme(Map<String, Object> data) {
        JSONObject mulcslschemeJson = (JSONObject) data.get("mulcslscheme");
        if (mulcslschemeJson != null) {
            String number = (String) mulcslschemeJson.get("number");
            // Numbers are comma-split into a set, and any number not found among this model's
            // schemes is listed in the error.
            Set<String> cslSchemeNumbers = new HashSet<>(Arrays.asList(number.split(",")));
            List<DynamicObject> dys = getCslschemes(cslSchemeNumbers, modelId);
            dys.forEach(dy -> cslSchemeNumbers.remove(dy.getString("number")));
            if (!cslSchemeNumbers.isEmpty()) {
                return String.format(ResManager.loadKDString("适用组织视图编码%s不合格，请检查。", "CheckUpChkImportPlugin_39",
                    "fi-bcm-formplugin",new Object[0]), cslSchemeNumbers);
            }
            // Collecting into a set removes duplicate ids; the resulting order is not defined.
            mulCslSchemes = dys.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet()).toArray();
        }
        return "";
    }

    /**
     *
     * 导入数据
     * @param data 导入数据
     * @param option 导入参数
     * @param importlogs 导入日志
     * @return
     */
    @Override
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        // The import type chooses the branch; any value other than the three handled ones returns
        // an empty list and writes no operation log.
        String action = (String) option.get("importtype");

        List list;
        switch (action) {
            case "overridenew":
                list = overridenew(data, option, importlogs);
                break;
            case "override":
                list = override(data, option, importlogs);
                break;
            case "new":
                list = addNew(data, option, importlogs);
                break;
            default:
                return new ArrayList<>(10);
        }
        // Any entry in importlogs at this point, including one added by the chosen branch, marks
        // the whole operation log entry as failed.
        if (importlogs.size() > 0) {
            writeOperationLog(getOperationImport(), getOperationStstusFail());
        } else {
            writeOperationLog(getOperationImport(), getOperationStstusSuccess());
        }
        return list;
    }

    /**
     *
     * 新增数据
     * @param data 导入数据
     * @param option 导入参数
     * @param importlogs 导入日志
     * @return
     */
    private List<Object> addNew(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        List<Object> success = new ArrayList<>();
        // The duplicate check runs before the transaction opens and matches any setting in the
        // model with the same name or the same number.
        boolean existSameSetting  = QueryServiceHelper.exists(entityName, getUniqueFilters(data));
        // 新增
        try (TXHandle tx = TX.required()) {
            if (!existSameSetting) {
                DynamicObject newDyn = buildDyn(data, option, importlogs, false);
                DynamicObject[] sucessIds = SaveServiceHelper.save(new DynamicObject[]{newDyn});
                // The saved object's id is the only element of the returned list on success; a
                // duplicate or an exception leaves the list empty.
                success.add(sucessIds[0].get("id"));
            } else {
                String msg = ResManager.loadKDString("本条数据已存在，无法新增", "CheckUpChkImportPlugin_16", "fi-bcm-formplugin", new Object[0]);
                importlogs.add(new ImportLogger.ImportLog(msg));
            }
        } catch (Exception e) {
            // Exceptions from building or saving, such as unknown members in the range text,
            // become an import log entry instead of propagating.
            importlogs.add(new ImportLogger.ImportLog(e.getMessage()));
        }
        return success;
    }

    /**
     * 覆盖
     * @param data 导入数据
     * @param option 导入参数
     * @param importlogs 导入日志
     * @return
     */
    private List<Object> override(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        List<Object> success = new ArrayList<>();
        // The inner try keeps the handle open so markRollback can be called; on any failure the
        // delete and the save are rolled back together.
        try (TXHandle h = TX.required()) {
            try {
                // 未找到已存在的数据时不覆盖
                if (deleteRepeatData(data)) {
                    // 编码或名称相同的数据即为被覆盖数据
                    DynamicObject newDyn = buildDyn(data, option, importlogs, true);
                    // The replacement keeps the deleted record's creator and create time because
                    // isModify is true.
                    DynamicObject[] sucessIds = SaveServiceHelper.save(new DynamicObject[]{newDyn});
                    success.add(sucessIds[0].get("id"));
                } else {
                    String msg = ResManager.loadKDString("本条数据不存在，覆盖失败", "CheckUpChkImportPlugin_17", "fi-bcm-formplugin", new Object[0]);
                    importlogs.add(new ImportLogger.ImportLog(msg));
                }
            } catch (Exception e) {
                // 异常提示
                importlogs.add(new ImportLogger.ImportLog(e.getMessage()));
                // Rolls back the delete done by deleteRepeatData when the build or save fails
                // afterwards.
                h.markRollback();
            }
        }

        return success;
    }

    /**
     *
     * 覆盖并新增
     * @param data 导入数据
     * @param option 导入参数
     * @param importlogs 导入日志
     * @return
     */
    private List<Object> overridenew(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs){
        List<Object> success = new ArrayList<>();
        try (TXHandle tx = TX.required()){
            try {
                // 已存在时先删除，再以修改方式保存
                boolean isModify = deleteRepeatData(data);
                // 增或改
                DynamicObject newDyn = buildDyn(data, option, importlogs, isModify);
                // Saved whether or not an existing record was replaced; isModify only decides
                // whether the original creator data is kept.
                DynamicObject[] sucessIds = SaveServiceHelper.save(new DynamicObject[]{newDyn});
                success.add(sucessIds[0].get("id"));
            }catch (Exception e){
                importlogs.add(new ImportLogger.ImportLog(e.getMessage()));
                tx.markRollback();
            }
        }
        return success;
    }

    /**
     * 删除编码或名称相同的数据
     * @return 是否存在相同的数据
     * */
    public boolean deleteRepeatData(Map<String, Object> data){
        QFilter[] filters = getUniqueFilters(data);
        // createData keeps the one record returned by the load, with creator and create time for
        // buildDyn. The delete uses the same filters, so every record in the model matching the
        // name or the number is removed.
        createData = BusinessDataServiceHelper.loadSingle(entityName, "id,creator,createtime", filters);
        if(createData != null) {
            // 删除编码或名称相同的数据
            DeleteServiceHelper.delete(entityName, filters);
            // True tells the caller that createData is populated and the new record should be
            // treated as a modification.
            return true;
        }
        return false;
    }

    /**
     * 本体系内名称或编码相同的过滤条件
     * @param data
     * @return
     */
    private QFilter[] getUniqueFilters(Map<String, Object> data) {
        // Uniqueness is scoped to the model: name OR number match. For example name "A" or number
        // "N01" within modelId matches any record having either one.
        QFilter modelFilter = new QFilter("model", "=", modelId);
        Object name = data.get("name");
        String nameStr;

        // A localized name map is reduced to its LocaleString text and trimmed, the same way
        // buildDyn stores the name, so the filter compares like with like; the number is compared
        // untrimmed.
        if (name instanceof Map) {
            nameStr = LocaleString.fromMap((Map) name).toString().trim();
        } else {
            nameStr = name.toString().trim();
        }

        QFilter nameQf = new QFilter("name", "=", nameStr).or(new QFilter("number", "=", data.get("number")));
        return new QFilter[] { modelFilter, nameQf };
    }

    /**
     * Builds a fresh object from the row and from the instance fields set during validation, and
     * never reuses the loaded record. It also rewrites range text in the row, so the order of
     * steps matters.
     */
    private DynamicObject buildDyn(Map<String, Object> data,  Map<String, Object> option,
                                   List<ImportLogger.ImportLog> importlogs, boolean isModify) {
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject(entityName);

        Object name = data.get("name");
        // 国际化支持
        if (name instanceof Map) {
            dyn.set("name", LocaleString.fromMap((Map) name).toString().trim());
        } else {
            dyn.set("name", name.toString().trim());
        }

        // Status defaults to 1 and islink to 0 when the row leaves them out.
        dyn.set("number", data.get("number"));

        dyn.set("model", modelId);
        dyn.set("status", data.get("status") == null ? 1 : data.get("status"));
        dyn.set("description", data.get("description"));
        JSONObject orgJson = ( JSONObject) data.get("org");
        // The organization is looked up again by number in the current model; validation has
        // already confirmed it exists.
        IDNumberTreeNode org = getDynamicObjectByNumber("bcm_entitymembertree", (String) orgJson.get("number"));
        dyn.set("org", org.getId());
        dyn.set("comparetype", data.get("comparetype"));
        dyn.set("allowamount", data.get("allowamount"));
        dyn.set("chkeffecttype", data.get("chkeffecttype"));
        // 文本类型存0-否1-是
        dyn.set("islink", data.get("islink") == null ? 0 : data.get("islink"));

        // 所属模板
        if (!ObjectUtils.isEmpty(data.get("multitemplate"))) {
            // Template and scheme entries are filled only when the row had the column, using ids
            // resolved during validation rather than the raw numbers.
            setMultitemplateData(dyn);
        }

        // 适用组织视图
        if (!ObjectUtils.isEmpty(data.get("mulcslscheme"))) {
            setMulCslSchemeData(dyn);
        }

        // 勾稽校验范围相关维度成员
        setRangeDimData(data, dyn, org);

        // setRangeDimData runs first because it rewrites rangetxt, fixdimtxt and vrangetxt in the
        // row; these lines then store the rewritten text.
        dyn.set("rangetxt", data.get("rangetxt"));

        dyn.set("fixdimtxt", data.get("fixdimtxt"));
        dyn.set("vrangetxt", data.get("vrangetxt"));
        dyn.set("vfixdimtxt", data.get("vfixdimtxt"));

        // Effective entries and periodtxt come from the effectivedate list built in
        // checkeffectivedate.
        buildEntryentityData(dyn);
        //公式模板处理
        String leftformula = cutTmp((String) data.get("lformulatemp"));
        // Both sides have their "@TMP." variables removed. For a complex left side the right side
        // and comparison type were blanked during validation, so vformula is the left side
        // followed by whatever symbol changeNum2Symbol returns for an empty type.
        String rightformula = cutTmp((String) data.get("rformulatemp"));
        String vformula = leftformula + ChkFormulaServiceHelper.changeNum2Symbol(data.get("comparetype").toString()) + rightformula;

        dyn.set("vformula", vformula);

        // Uses the translation made during validation for this row, not a fresh one.
        dyn.set("chineseformula", chinessFormula);
        dyn.set("leftformula", leftformula);
        dyn.set("lformulatemp", data.get("lformulatemp"));
        dyn.set("rightformula", rightformula);
        dyn.set("rformulatemp", data.get("rformulatemp"));

        // 字段处理
        if (isModify) {
            // createData is the record loaded by deleteRepeatData in the same import call; for new
            // records the current user and time are used instead.
            dyn.set("creator", createData.get("creator.id"));
            dyn.set("createtime", createData.get("createtime"));
        } else {
            dyn.set("creator", Long.valueOf(RequestContext.get().getUserId()));
            dyn.set("createtime", TimeServiceHelper.now());
        }

        // The modifier and modify time are the current user and time in every branch.
        dyn.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
        dyn.set("modifytime", TimeServiceHelper.now());
        return dyn;
    }

    /**
     * 构建公式适用维度字段字符串
     * @param dimMap
     * @return
     */
    private String buildMtxt(Map<Long, Map<Long, Map<String, Object>>> dimMap) {
        // Builds one block per fixed dimension, shaped
        // "dimNumber-dimName@{member-name@range-rangeName;...}; ". The entity dimension uses the
        // enum's short number and name instead of the model's own.
        StringBuilder rangeTxt = new StringBuilder();
        dimMap.forEach((dimensionId, dimPropertyMap) -> {
            String dimNum = MemberReader.getDimensionNumById(dimensionId);
            String dimName = MemberReader.getDimensionNameById(dimensionId);
            if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
                rangeTxt.append(DimTypesEnum.ENTITY.getShortNumber()).append("-").append(DimTypesEnum.ENTITY.getName()).append("@{");
            } else {
                rangeTxt.append(dimNum).append("-").append(dimName).append("@{");
            }
            dimPropertyMap.forEach((k, v) -> {
                String number = v.get("number").toString();
                String name = v.get("name").toString();
                // The "id" key holds the range code that parseVDimStr2MemMap stored, not a member
                // id.
                int scope = Integer.parseInt(v.get("id").toString());
                RangeEnum rangeEnum = RangeEnum.getRangeByVal(scope);
                // Range VALUE_10, or a range whose number is empty, is written as number-name
                // only; for example one such member M1 named N1 in dimension D gives
                // "D-DName@{M1-N1}; ".
                if (scope == RangeEnum.VALUE_10.getValue() || "".equals(rangeEnum.getNumber())){
                    rangeTxt.append(number).append("-").append(name);
                }else{
                    rangeTxt.append(number).append("-").append(name).append("@").append(rangeEnum.getNumber()).append("-").append(rangeEnum.getName());
                  }
                rangeTxt.append(";");
                });
                // Replaces the last ';' of the member list with "};" and a space before the next
                // dimension.
                if (rangeTxt.length() > 0) {
                    rangeTxt.deleteCharAt(rangeTxt.length() - 1).append("};").append(' ');
                }
        });
        return rangeTxt.toString();
    }

    /**
     * 构建勾稽适用范围txt
     * @param rangMemList
     * @return
     */
    private String buildRangeTxt(List<Map<String, Object>> rangMemList) {
        // Members are grouped by dimension id concatenated with limittype, and each group becomes
        // "label:member,member;". Group order follows HashMap iteration.
        StringBuilder rangetxt = new StringBuilder();
        // 根据dimension +limittype，字符串分类
        Map<String, List<Map<String, Object>>> dim2RangListMap = rangMemList.stream().collect(Collectors.groupingBy(m -> m.get("dimension") + (String) m.get("limittype")));
        dim2RangListMap.forEach((k, rangeMap) -> {
            // The key is split assuming limittype is one character; for example dimension 123 with
            // limittype "2" gives key "1232", which splits back into 123 and 2.
            long dimensionId = Long.parseLong(k.substring(0, k.length() - 1));
            int limitType = Integer.parseInt(k.substring(k.length() - 1));
            String dimNum = MemberReader.getDimensionNumById(dimensionId);

            // The label depends on both dimension and limit type, so included and excluded
            // organizations form separate segments.
            rangetxt.append(convertDim2ChkRange(dimNum, limitType)).append(":");
            List<String> membList = new ArrayList<>(rangeMap.size());
            rangeMap.forEach(r -> {
                String membstr = r.get("membname") + MemberRangeUtil.getMemberRangeStr(((Integer) r.get("membbound")));
                membList.add(membstr);
            });
            rangetxt.append(String.join(",", membList)).append(";");
        });
        return rangetxt.toString();
    }

    /**
     * Builds "dimensionName:memberName+rangeText,...;" for each fixed dimension; the "id" entry is
     * the range code passed to getMemberRangeStr.
     */
    private String bulidFixDimTxt(Map<Long, Map<Long, Map<String, Object>>> dimMap) {
        StringBuilder fixdimTxt = new StringBuilder();
        dimMap.forEach((dimensionId, membMap) -> {
            String dimName = MemberReader.getDimensionNameById(dimensionId);
            fixdimTxt.append(dimName).append(":");
            List<String> membList = new ArrayList<>(membMap.size());
            membMap.forEach((k, v) -> {
                String membstr = v.get("name") + MemberRangeUtil.getMemberRangeStr(((Integer) v.get("id")));
                membList.add(membstr);
            });
            fixdimTxt.append(String.join(",", membList)).append(";");
        });
        return fixdimTxt.toString();
    }

    /**
     * 维度&范围转勾稽错误范围适用范围txt
     * @param dimNumber 维度
     * @param limitType 范围
     * @return
     */
    private String convertDim2ChkRange(String dimNumber, int limitType) {
        // Entity with limit type 2 gets the exception-range label, any other entity gets the
        // valid-range label, and scenario and process get their own labels. Other dimensions get
        // an empty label, so their segment starts with ':'. changeTxt searches for the scenario
        // and process labels.
        if (DimTypesEnum.ENTITY.getNumber().equals(dimNumber) && limitType == 2) {
            return ResManager.loadKDString("例外组织范围", "CheckUpChkImportPlugin_30", "fi-bcm-formplugin", new Object[0]);
        }
        if (DimTypesEnum.ENTITY.getNumber().equals(dimNumber)) {
            return ResManager.loadKDString("组织适用范围", "CheckUpChkImportPlugin_27", "fi-bcm-formplugin", new Object[0]);
        }
        if (DimTypesEnum.SCENARIO.getNumber().equals(dimNumber)) {
            return ResManager.loadKDString("情景", "CheckUpChkImportPlugin_26", "fi-bcm-formplugin", new Object[0]);
        }
        if (DimTypesEnum.PROCESS.getNumber().equals(dimNumber)) {
            return ResManager.loadKDString("过程", "CheckUpChkImportPlugin_28", "fi-bcm-formplugin", new Object[0]);
        }
        return "";
    }

    /**
     * 保存分组名称财年范围列表
     * @param dyn
     */
    private void buildEntryentityData(DynamicObject dyn) {
        DynamicObjectCollection entry = dyn.getDynamicObjectCollection("effective");
        StringBuilder sb = new StringBuilder();
        // Group counter starting at 0; it is bumped on the first row, so seq values start at 1.
        int i = 0;
        String seqKey = "";
        String newSeqKey = "";
        for (Map<String, Object> p : effectivedate) {
            DynamicObject newEntryObj = entry.addNew();

            newEntryObj.set("applytype", p.get("applytype"));
            // applytype "1" adds the "applies" text and any other value adds "does not apply"; the
            // pieces accumulate into periodtxt.
            sb.append("1".equals(p.get("applytype").toString()) ? ResManager.loadKDString("适用", "CheckUpChkImportPlugin_18",
                "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("不适用", "CheckUpChkImportPlugin_19", "fi-bcm-formplugin", new Object[0]));

            IDNumberTreeNode year = (IDNumberTreeNode) p.get("effectiveyear");
            if (!ObjectUtils.isEmpty(year) && year != IDNumberTreeNode.NotFoundTreeNode) {
                newEntryObj.set("effectiveyear", year.getId());
                sb.append(year.getName());
            }

            // An empty yearscope is saved as 2, though validation already requires a value.
            newEntryObj.set("yearscope", ObjectUtils.isEmpty(p.get("yearscope")) ? 2 : p.get("yearscope"));
            // 财年范围：3-已选及之前财年，4-已选及之后财年，其余-仅已选财年
            switch (p.get("yearscope") + "") {
                // The switch compares yearscope as a string, so it matches the same whether the
                // value arrived as a number or as text.
                case "3" :
                    sb.append(ResManager.loadKDString("已选及之前财年", "CheckUpChkImportPlugin_20", "fi-bcm-formplugin", new Object[0]));
                    break;
                case "4" :
                    sb.append(ResManager.loadKDString("已选及之后财年", "CheckUpChkImportPlugin_21", "fi-bcm-formplugin", new Object[0]));
                    break;
                default :
                    sb.append(ResManager.loadKDString("仅已选财年", "CheckUpChkImportPlugin_22", "fi-bcm-formplugin", new Object[0]));
                    break;
            }

            IDNumberTreeNode period = (IDNumberTreeNode) p.get("effectiveperiod");
            if (!ObjectUtils.isEmpty(period) && period != IDNumberTreeNode.NotFoundTreeNode) {
                newEntryObj.set("effectiveperiod", period.getId());
                sb.append(period.getName());
            }
            sb.append(';');

            // 适用类型、财年、财年范围相同的连续行共用一个分组序号
            newSeqKey = "" + p.get("applytype") + "@" + (!ObjectUtils.isEmpty(year) ? year.getId() : "")
                    + "@" + p.get("yearscope");
            // Only the previous row's key is compared. For example keys (1,Y1,3), (1,Y1,3),
            // (2,Y1,3), (1,Y1,3) get seq 1, 1, 2, 3.
            if (!seqKey.equals(newSeqKey)) {
                i++;
                seqKey = newSeqKey;
            }
            newEntryObj.set("seq", i);
        }
        // periodtxt is a ';'-terminated summary of all entry rows, in list order.
        dyn.set("periodtxt", sb.toString());
    }

    /**
     * 体系
     * @param data 导入数据
     * @return
     */
    private DynamicObject getModelData(Map<String, Object> data) {
        // Loads only the id of the current model's record, or null when it is absent.
        QFilter filter = new QFilter("id", "=", modelId);
        DynamicObject model = BusinessDataServiceHelper.loadSingle("bcm_model", "id", new QFilter[]{filter});
        if (model != null) {
            return model;
        }
        return null;
    }

    /**
     * 根据编码获取组织成员
     * @param entityName
     * @param number
     * @return
     */
    private IDNumberTreeNode getDynamicObjectByNumber(String entityName, String number) {
        // The entityName argument plays no part; the lookup always uses the entity tree of the
        // current model.
        return MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), number);
    }

    /**
     * 去掉变量
     * @param rightFormular
     * @return
     */
    private String cutTmp(String rightFormular) {
        // Calls cutStr until the marker no longer appears; cutStr itself also recurses while the
        // marker remains.
        while (rightFormular.contains("\"@TMP.")) {
            rightFormular = cutStr(rightFormular, "\"@TMP.");
        }
        return rightFormular;
    }

    private String cutStr(String r, String string) {
        // i points at the opening quote of the variable; j scans to its closing quote and then one
        // past it.
        if (r.contains(string)) {
            int i = r.indexOf(string);
            int j = i + 1;
            while (j < r.length() && r.charAt(j) != '"' ) {
                j++;
            }
            j++;
            // If a comma follows the closing quote it is removed with the variable; otherwise the
            // character before the opening quote goes instead. For example F(A,"@TMP.x",B) becomes
            // F(A,B), and F(A,"@TMP.x") becomes F(A).
            if (r.charAt(j) != ',') {
                i--;
            } else {
                j++;
            }
            r.substring(i + string.length(), j - 2);
            // Keeps the text before i and from j onward, dropping the variable and one adjacent
            // separator.
            String tmp = r.substring(0, i) + r.substring(j, r.length());
            if (tmp.contains(string)) {
                return cutStr(tmp, string);
            }
            return tmp;
        } else {
            return r;
        }
    }

    private void setMultitemplateData(DynamicObject dyn) {
        // Adds one multi-basedata row per chosen template version id.
        if (!ObjectUtils.isEmpty(multitemplates) && multitemplates.length != 0) {
            DynamicObjectCollection entry = dyn.getDynamicObjectCollection("multitemplate");
            Arrays.stream(multitemplates).forEach(multitemplate -> {
                DynamicObject newEntryObj = entry.addNew();
                newEntryObj.set("fbasedataid_id", multitemplate);
            });
        }
    }

    private void setMulCslSchemeData(DynamicObject dyn) {
        // Adds one multi-basedata row per resolved scheme id, the same way as templates.
        if (!ObjectUtils.isEmpty(mulCslSchemes) && mulCslSchemes.length != 0) {
            DynamicObjectCollection entry = dyn.getDynamicObjectCollection("mulcslscheme");
            Arrays.stream(mulCslSchemes).forEach(mulCslScheme -> {
                DynamicObject newEntryObj = entry.addNew();
                newEntryObj.set("fbasedataid_id", mulCslScheme);
            });
        }
    }


    /**
     * 勾稽校验范围字段对应相关成员入库
     * @param data
     * @param dyn
     * @param org
     */
    private void setRangeDimData(Map<String, Object> data, DynamicObject dyn, IDNumberTreeNode org) {
        // 构建动态实体成员
        DynamicObjectCollection mem = dyn.getDynamicObjectCollection("memberrange");
        // 获取适用范围和固定维度
        String vrangetxt = (String) data.get("vrangetxt");
        // Parses the range text into a member list and the fixed-dimension text into a map of
        // dimension to member properties. Both parsers throw KDBizException on unknown dimensions
        // or members, which the import branches log. It fills the memberrange entry and rewrites
        // rangetxt, fixdimtxt and vrangetxt in the row.
        String vfixdimtxt = (String) data.get("vfixdimtxt");
        // 维度id - 成员id - number，name，范围
        List<Map<String, Object>> vrangeDimList = new ArrayList<>(10);
        Map<Long, Map<Long, Map<String, Object>>> vfixDimMap = new HashMap<>();
        // txt解析
        parseVRangeStr2MemList(vrangetxt, vrangeDimList);
        // A row without fixed-dimension text yields an empty map.
        parseVDimStr2MemMap(vfixdimtxt, vfixDimMap);
        // 适用范围是否含组织，不含补足
        AtomicBoolean hasOrg = new AtomicBoolean(false);
        // 是否含过程维度，不含补足
        AtomicBoolean hasBp = new AtomicBoolean(false);
        // Dimension ids are looked up by number in this model so parsed entries can be matched by
        // id.
        long orgDimId = MemberReader.getDimensionIdByNum(modelId, "Entity");
        long scenDimId = MemberReader.getDimensionIdByNum(modelId, "Scenario");
        long bpDimId =  MemberReader.getDimensionIdByNum(modelId, "Process");
        // 适用范围赋值
        vrangeDimList.forEach(memEntry ->{
            // Each parsed range member becomes one memberrange row, keeping its own limit type.
            DynamicObject mementry1 = mem.addNew();
            mementry1.set("memberid", memEntry.get("memberid"));
            mementry1.set("membbound", memEntry.get("membbound"));
            mementry1.set("dimension", memEntry.get("dimension"));
            // 维度
            mementry1.set("membboundtype", ChkMemberTypeEnum.DIMENSION.getMemberType());
            mementry1.set("limittype",memEntry.get("limittype"));
            // 判断是否包含过程维度
            if (LongUtil.toLong(memEntry.get("dimension")) == bpDimId) {
                // AtomicBoolean flags are used because they are set from inside lambdas.
                hasBp.set(true);
            }
            // 只有包含类型的组织范围才算已含组织
            if (LongUtil.toLong(memEntry.get("dimension")) == orgDimId && ChkMemberRangeLimitTypeEnum.INBOUND.getLimitType().equals(memEntry.get("limittype"))) {
                // Only an included organization counts, so a range with only InvalidEntities still
                // receives the default organization entry below.
                hasOrg.set(true);
            }
        });

        // 未包含组织范围时，以创建组织及其下级补充包含范围
        if (!hasOrg.get()) {
            // The default organization entry is the creating organization with bound code 40 and
            // limit type INBOUND, and the same range is prefixed to vrangetxt. For example org E01
            // and "X:[M1];" become "ValidEntities:idescendants[E01];X:[M1];".
            DynamicObject mementry = mem.addNew();
            mementry.set("memberid", org.getId());
            mementry.set("membbound", 40);
            mementry.set("dimension", orgDimId);
            // 维度
            mementry.set("membboundtype", ChkMemberTypeEnum.DIMENSION.getMemberType());
            mementry.set("limittype", ChkMemberRangeLimitTypeEnum.INBOUND.getLimitType());
            vrangetxt = String.format("ValidEntities:idescendants[%s];", org.getNumber()) + vrangetxt;
            data.put("vrangetxt", vrangetxt);
        }
        // 覆盖字段
        // 根据范围构建适用范围txt
        data.put("rangetxt", buildRangeTxt(vrangeDimList));
        // 根据固定维度构建固定维度txt
        data.put("fixdimtxt", bulidFixDimTxt(vfixDimMap));
        // 适用维度处理
        vfixDimMap.forEach((key, value) -> {
            // Scenario or process given as a fixed dimension overrides the range: its range
            // members are removed from the entry and its text segment is moved by changeTxt, which
            // reads the rangetxt and fixdimtxt just written into the row.
            if (key == scenDimId || key == bpDimId) {
                // 情景、过程 固定维度移除范围维度
                mem.removeIf(e -> e.getLong("dimension") == key);
                // 更新范围字段、适用维度字段
                changeTxt(data, key == scenDimId? 0 : 1);
                // 固定维度含过程时不再补默认过程
                if (key == bpDimId) {
                    hasBp.set(true);
                }
            }
            // Fixed scenario and process members are stored as INBOUND and other fixed members as
            // COMMON; membbound takes the range code held under "id".
            value.forEach((id, propertyMap) -> {
                DynamicObject mementry1 = mem.addNew();
                if (key == scenDimId || key == bpDimId) {
                    mementry1.set("limittype", ChkMemberRangeLimitTypeEnum.INBOUND.getLimitType());
                } else {
                    mementry1.set("limittype", ChkMemberRangeLimitTypeEnum.COMMON.getLimitType());
                }
                mementry1.set("memberid", id);
                mementry1.set("membbound", propertyMap.get("id"));
                mementry1.set("dimension", key);
                // 维度
                mementry1.set("membboundtype", ChkMemberTypeEnum.DIMENSION.getMemberType());
            });
        });
        // 未指定过程时默认ERpt
        if (!hasBp.get()) {
            // Without a process in either text, the model's ERpt process member is added with
            // bound code 10 and limit type INBOUND, and "BP:[ERpt];" is appended to vrangetxt.
            DynamicObject mementry = mem.addNew();
            mementry.set("memberid", MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(modelId), "ERpt").getId());
            mementry.set("membbound", 10);
            mementry.set("dimension", bpDimId);
            // 维度
            mementry.set("membboundtype", ChkMemberTypeEnum.DIMENSION.getMemberType());
            // 补入库范围字段都是包含
            mementry.set("limittype", ChkMemberRangeLimitTypeEnum.INBOUND.getLimitType());
            vrangetxt = String.format("%sBP:[ERpt];", vrangetxt);
            data.put("vrangetxt", vrangetxt);
        }
        // rangetxt and fixdimtxt were rebuilt before the fixed-dimension loop from vrangeDimList and
        // vfixDimMap, the parsed entries only. The creating organization and ERpt entries added by default
        // therefore show up in vrangetxt but not in rangetxt.
        dyn.set("mfixdimtxt", buildMtxt(vfixDimMap));
    }

    @Override
    public String getBizEntityNumber() {
        return null;
    }

    @Override
    public String getBizAppId() {
        return null;
    }

    /**
     * 过程+情景从适用范围到固定维度转换处理
     * @param data 控制规则数据
     * @param type 0为情景，1为过程
     */
    private void changeTxt(Map<String, Object> data,int type){
        // Moves the scenario (type 0) or process (type 1) segment from the fixed-dimension text
        // into the range text, replacing any segment already there. Segments are found by the
        // localized label, so the dimension names written by bulidFixDimTxt must contain the same
        // label.
        String rangetxt = (String) data.get("rangetxt"),fixdimtxt = (String) data.get("fixdimtxt");
        String dimName = "";
        if (type == 0) {
            dimName = ResManager.loadKDString("情景", "CheckUpChkImportPlugin_26", "fi-bcm-formplugin", new Object[0]);
        }else{
            dimName = ResManager.loadKDString("过程", "CheckUpChkImportPlugin_28", "fi-bcm-formplugin", new Object[0]);
        }
        // 范围取值
        int rgBegin = rangetxt.indexOf(dimName), nextDimIndex = rangetxt.indexOf(":", rgBegin + dimName.length() +1) + 1;
        // nextDimIndex is one past the first ':' after the label's own colon, that is, the colon
        // ending the next segment's label.
        int rgEnd;
        // With no later segment the segment runs to the end of the text; a label at position 0 is
        // handled as if the label were absent.
        if (rgBegin > 0 && nextDimIndex > 0) {
            // 获取结束位置，计算后一个维度尾巴:前面有多少个; 还要减去冒号前面多少个; 多余部分为维度名称
            String subTxt = rangetxt.substring(rgBegin, nextDimIndex);
            // The gap between the last ':' and the last ';' equals the next label's length plus
            // one, so subtracting it ends the range just after this segment's ';'. For example
            // "L:x;SC:a;PR:b;" with label "SC" gives begin 4, nextDimIndex 12, offset 3, end 9, so
            // the segment is "SC:a;".
            int offset = subTxt.lastIndexOf(":") - subTxt.lastIndexOf(";");
            rgEnd = nextDimIndex -offset;
        } else {
            rgEnd = rangetxt.length();
        }
        // 固定维度取值
        int fdBegin = fixdimtxt.indexOf(dimName);
        // The same end calculation is applied to the fixed-dimension text.
        nextDimIndex = fixdimtxt.indexOf(":", fdBegin + dimName.length() +1) + 1;
        int fdEnd;
        if(nextDimIndex>0){
            String subTxt = fixdimtxt.substring(fdBegin, nextDimIndex);
            int offset = subTxt.lastIndexOf(":") - subTxt.lastIndexOf(";");
            fdEnd = nextDimIndex -offset;
        } else {
            fdEnd = fixdimtxt.length();
        }
     // Any existing range segment for the dimension is replaced by the fixed segment; otherwise
     // the fixed segment is appended to the range text.
     if (rgBegin > 0) {
            // 范围和固定维度都存在情景
            rangetxt = rangetxt.replace(rangetxt.substring(rgBegin, rgEnd), fixdimtxt.substring(fdBegin, fdEnd));
        } else {
            // 范围没有并且固定维度有，需要在范围中补
            rangetxt = rangetxt + fixdimtxt.substring(fdBegin, fdEnd);
        }
        // 删掉固定维度
        fixdimtxt = fixdimtxt.replace(fixdimtxt.substring(fdBegin, fdEnd), "");
        // The fixed segment is removed from fixdimtxt, so the dimension appears only in the range
        // text afterwards.
        data.put("rangetxt", rangetxt);
        data.put("fixdimtxt", fixdimtxt);
    }

    /**
     * 适用范围为范围txt
     * @param vrangetxt 适用范围范围txt
     * @param rangeDimList 范围成员列表
     */
    private void parseVRangeStr2MemList(String vrangetxt, List<Map<String, Object>> rangeDimList) {
        // Empty text or text without ':' parses to nothing; validation has already required a
        // well-formed range.
        if (StringUtils.isEmpty(vrangetxt)) {
            return;
        }
        int index = vrangetxt.indexOf(':');
        if (index == -1) {
            return;
        }
        // 维度
        Map<String, DynamicObject> dimNum2DimMap = MemberReader.getDimDyoByModelId(modelId);
        // Short numbers map to dimension numbers, which map to dimension records, so each segment
        // prefix resolves to a dimension id.
        String modelnum = MemberReader.findModelNumberById(modelId);
        // 获取简码与维度的映射关系 维度简码-维度编码
        Map<String, String> dimShortNum2NumMap = MemberReader.getDimensionShortNumber2NumberMap(modelnum);
        // 维度 长简码:成员1,成员2,成员3;维度2 长简码:成员1;
        String[] dimArray = vrangetxt.split(";");
        // Any segment without a colon aborts the whole import of the row with an exception.
        for (String dimstr : dimArray) {
            int indexOf = dimstr.indexOf(":");
            if (indexOf == -1) {
                throw new KDBizException(ResManager.loadKDString("\u2019编码勾稽校验范围\u2018不符合规范，请检查！","CheckUpChkImportPlugin_43",
                        "fi-bcm-formplugin",new Object[0]));
            }
            String dimShortnumber = dimstr.substring(0, indexOf);
            // ValidEntities/InvalidEntities 特殊处理为组织维度
            String limitType = "InvalidEntities".equals(dimShortnumber)? "2" : "1";
            // InvalidEntities gives limit type "2" and every other prefix gives "1"; both
            // ValidEntities and InvalidEntities then resolve to the entity dimension.
            if ("ValidEntities".equals(dimShortnumber) || "InvalidEntities".equals(dimShortnumber)) {
                dimShortnumber = DimTypesEnum.ENTITY.getShortNumber();
            }
            // An unknown short number aborts with a message naming it.
            if (!dimShortNum2NumMap.containsKey(dimShortnumber)) {
                throw new KDBizException(String.format(ResManager.loadKDString("体系中不存在维度简码为%s的维度！",
                        "CheckUpChkImportPlugin_40",
                        "fi-bcm-formplugin", new Object[0]), dimShortnumber));
            }
            // 冒号后的成员部分：成员1,成员2,成员3
            String dimMemberStr = dimstr.substring(dimstr.indexOf(":") + 1);
            // Each member is written as rangeText[number]; for example "idescendants[E01]" gives
            // range text "idescendants" for covertRangeNumber and member number E01.
            String[] memberArray = dimMemberStr.split(",");
            // 依次校验成员
            for (String memberStr : memberArray) {
                Map<String,Object> chkMemEntry = new HashMap<>(16);
                // 维度对象 通过维度简码获取维度对象
                DynamicObject dimension = dimNum2DimMap.get(dimShortNum2NumMap.get(dimShortnumber));
                // 取[]内的成员编码
                String memberNumber = memberStr.substring(memberStr.indexOf("[") + 1, memberStr.indexOf("]"));
                chkMemEntry.put("dimension", dimension.get("id"));
                IDNumberTreeNode member = MemberReader.findMemberByNumber(modelnum, dimension.getString("number"), memberNumber);
                // The member lookup signals a missing member with id -1.
                if (member.getId() == -1L) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s维度中不存在编码为%2$s的维度成员！",
                            "CheckUpChkImportPlugin_41",
                            "fi-bcm-formplugin", new Object[0]), dimension.get("number"), memberNumber));
                }
                // 维度成员id
                chkMemEntry.put("memberid", member.getId());
                // 取[]前的范围
                chkMemEntry.put("membbound", MemberRangeUtil.covertRangeNumber(memberStr.substring(0, memberStr.indexOf("["))));
                // The limit type is kept as a string because buildRangeTxt concatenates it into
                // its grouping key.
                chkMemEntry.put("limittype", limitType);
                //成员名称
                chkMemEntry.put("membname",member.getName());
                //成员编号
                chkMemEntry.put("membnumber",member.getName());
                rangeDimList.add(chkMemEntry);
            }
        }
    }

    /**
     * Parses fixed-dimension text of the form "shortNumber:range[number],...;" into dimension id,
     * then member id, then number, name and range code.
     */
    private void parseVDimStr2MemMap(String vfixdimtxt, Map<Long, Map<Long, Map<String, Object>>> vfixDimMap) {
        // Null or colon-less text parses to nothing; a segment without a colon aborts with an
        // exception.
        if (vfixdimtxt == null) {
            return;
        }
        int indexOf = vfixdimtxt.indexOf(':');
        if (indexOf == -1) {
            return;
        }
        // 维度
        Map<String, DynamicObject> dimNum2DimMap = MemberReader.getDimDyoByModelId(modelId);
        String modelnum = MemberReader.findModelNumberById(modelId);
        // 获取简码与维度的映射关系 维度简码-维度编码
        Map<String, String> dimShortNum2NumMap = MemberReader.getDimensionShortNumber2NumberMap(modelnum);
        // 维度简码:成员1,成员2,成员3;维度2:成员1,成员2;
        String[] dimArray = vfixdimtxt.split(";");
        for (String dimstr : dimArray) {
            int index = dimstr.indexOf(":");
            if (index == -1) {
                throw new KDBizException(ResManager.loadKDString("\u2019编码公式适用维度\u2018不符合规范，请检查！","CheckUpChkImportPlugin_42",
                        "fi-bcm-formplugin",new Object[0]));
            }
            // Only the plain short number is accepted here; the ValidEntities and InvalidEntities
            // aliases apply only to the range text.
            String dimShortnumber = dimstr.substring(0, index);
            if (!dimShortNum2NumMap.containsKey(dimShortnumber)) {
                throw new KDBizException(String.format(ResManager.loadKDString("体系中不存在维度简码为%s的维度！",
                        "CheckUpChkImportPlugin_40",
                        "fi-bcm-formplugin", new Object[0]), dimShortnumber));
            }
            // 成员1,成员2
            String dimMemberStr = dimstr.substring(dimstr.indexOf(":") + 1);
            // 维度 成员
            DynamicObject dimension = dimNum2DimMap.get(dimShortNum2NumMap.get(dimShortnumber));
            String[] memberArray = dimMemberStr.split(",");
            // Keyed by member id, so a member listed twice keeps its last range code.
            HashMap<Long, Map<String, Object>> map = new HashMap<>();
            for (String memberStr : memberArray) {
                Map<String, Object> chkMemEntry = new HashMap<>(16);
                // 取[]内的成员编码
                String memberNumber = memberStr.substring(memberStr.indexOf("[") + 1, memberStr.indexOf("]"));
                // 返回成员 -1标识不存在
                IDNumberTreeNode member = MemberReader.findMemberByNumber(modelnum, dimension.getString("number"), memberNumber);
                if (member.getId() == -1L) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s维度中不存在编码为%2$s的维度成员！",
                            "CheckUpChkImportPlugin_41",
                            "fi-bcm-formplugin", new Object[0]), dimension.get("number"), memberNumber));
                }
                chkMemEntry.put("number", member.getNumber());
                chkMemEntry.put("name", member.getName());
                // 维度范围
                chkMemEntry.put("id", MemberRangeUtil.covertRangeNumber(memberStr.substring(0, memberStr.indexOf("["))));
                // The range code is stored under "id", which buildMtxt, bulidFixDimTxt and
                // setRangeDimData read as the bound.
                map.put(member.getId(), chkMemEntry);
            }
            // A dimension repeated in a later segment replaces the earlier segment's member map.
            vfixDimMap.put(dimension.getLong("id"), map);
        }
    }

    /**
     * Builds the log entry for the current model under the bcm_checkuplist form and hands it to
     * the platform log service.
     */
    @Override
    public void writeLog(String opName, String opDescriotion) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, modelId, "bcm_checkuplist");
        logService.addLog(logInfo);
    }

    /**
     * The description is the operation name followed by the status, for example the localized
     * "import" followed by "success".
     */
    public void writeOperationLog(String opName, String result) {
    writeLog(opName, opName + result);
    }

}
