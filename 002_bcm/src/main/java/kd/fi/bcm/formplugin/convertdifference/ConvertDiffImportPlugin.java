/*
 * Imports rows of the convert-difference algorithm table into the bcm_convertdiffentity entity.
 * beforeImportData checks each row and stores what it resolves in instance fields: model id,
 * scenario id, template ids, effective-date entries and the translated formula. importData then
 * reads those same fields to build and save the record. For that reason the check must run for a
 * row before that row is imported. The "override" and "overridenew" types first delete existing
 * records that match on model plus name or number. The row loaded before that delete supplies the
 * creator and create time that the new record keeps.
 */
package kd.fi.bcm.formplugin.convertdifference;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.ImportExportUtils;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 折算差额算法表导入插件
 *
 */
public class ConvertDiffImportPlugin implements IImportPlugin {

    /**
     * Entity used for every lookup, delete and save of convert-difference records in this plugin.
     */
    private String entityName = "bcm_convertdiffentity";
    /**
     * Model id resolved from the row's model shownumber in invalidate; every later query filters
     * by it.
     */
    private Long modelId = 0L;
    /**
     * Id of the scenario member found for the current row; buildDyn writes it to the scenario
     * field.
     */
    private Long scenId = 0L;
    /**
     * Record loaded by deleteRepeatData just before it deletes matches; buildDyn reads its creator
     * and createtime when isModify is true.
     */
    private DynamicObject createData;
    /**
     * Effective-date entries built by checkeffectivedate, each with applytype and yearscope, plus
     * the optional year and period objects found in the model.
     */
    private List<Map<String, Object>> effectivedate;
    /**
     * Ids of the row's allowed templates, or null when the row names none; reset on every
     * invalidate call.
     */
    private Object[] multitemplates;
    /**
     * Translation of "left=right" made by checkformulatempRight; buildDyn stores it in full and
     * cut to 255 characters.
     */
    private String chinessFormula;

    /**
     * Shared "code does not exist in system" suffix, used after the model label and inside the
     * template error message.
     */
    private String getFieldNumberNull() {
        return ResManager.loadKDString("字段所录编码在系统中不存在", "ConvertDiffImportPlugin_0", "fi-bcm-formplugin");
    }

    /**
     * Returning false makes the row be skipped with the logged message; on true, the fields needed
     * by importData have been filled.
     */
    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        return invalidate(data, importlogs);
    }

    /**
     * 必录字段校验非空
     *
     * @param fieldName
     * @param data
     * @return 校验通过返回null，否则返回给用户的日志信息提示语
     */
    private String checkFieldNotNull(String fieldName, Map<String, Object> data) {
        // ObjectUtils.isEmpty counts both null and empty values as missing, so a blank cell fails
        // the same way as an absent one.
        if (ObjectUtils.isEmpty(data.get(fieldName))) {
            String fieldNameTran = StringUtils.EMPTY;
            if ("model".equals(fieldName)) {
                fieldNameTran = ResManager.loadKDString("体系", "ConvertDiffImportPlugin_20", "fi-bcm-formplugin");
            } else if ("number".equals(fieldName)) {
                fieldNameTran = ResManager.loadKDString("编码", "ConvertDiffImportPlugin_21", "fi-bcm-formplugin");
            } else if ("lformulatemp".equals(fieldName)) {
                fieldNameTran = ResManager.loadKDString("左等式带模板", "ConvertDiffImportPlugin_22", "fi-bcm-formplugin");
            } else if ("rformulatemp".equals(fieldName)) {
                fieldNameTran = ResManager.loadKDString("右等式带模板", "ConvertDiffImportPlugin_23", "fi-bcm-formplugin");
            }
            // The localized label is put into the "cannot be empty" message; a field name not
            // listed above gets an empty label.
            return String.format(ResManager.loadKDString("%s不能为空！", "ConvertDiffImportPlugin_5", "fi-bcm-formplugin"), fieldNameTran);
        }
        return null;
    }

    /**
     * 检查引用维度成员
     *
     * @param data
     * @param dimensionnumber
     * @return
     */
    private DynamicObject checkDimensionMember(Map<String, Object> data, String dimensionnumber) {
        // The dimension cell arrives as a JSON object carrying a number; a null or empty object
        // returns null, which invalidate reports as an unknown scenario.
        JSONObject scenJson = (JSONObject) data.get(dimensionnumber);
        if (scenJson != null && !scenJson.isEmpty()) {
            // The intercompany dimension is looked up under the number InternalCompany; every
            // other dimension number is passed as given to find its member entity.
            String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum("intercompany".equalsIgnoreCase(dimensionnumber) ? "InternalCompany" : dimensionnumber);
            //用户自定义 entity额外处理
            String select = "id,isleaf,name,number" + ("bcm_userdefinedmembertree".equalsIgnoreCase(entity) ? "dimension" : StringUtils.EMPTY);
            // The member must belong to the current model, so modelId has to be set before this is
            // called.
            return BusinessDataServiceHelper.loadSingleFromCache(entity, select,
                    new QFilter("model", QCP.equals, modelId)
                            .and("number", QCP.equals, scenJson.get("number")).toArray()
            );
        }
        return null;
    }

    /**
     * 校验数据合法性
     *
     * @param data
     * @return 校验通过返回true，否则记录日志并返回false
     */
    private boolean invalidate(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs) {
        // Required fields are checked in order model, number, left formula, right formula; the
        // first one missing logs one message and stops.
        String msg = checkFieldNotNull("model", data);
        if (!StringUtils.isEmpty(msg)) {
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
        String msgnumber = checkFieldNotNull("number", data);
        if (!StringUtils.isEmpty(msgnumber)) {
            importlogs.add(new ImportLogger.ImportLog(msgnumber));
            return false;
        }
        String lformulatempmsg = checkFieldNotNull("lformulatemp", data);
        if (!StringUtils.isEmpty(lformulatempmsg)) {
            importlogs.add(new ImportLogger.ImportLog(lformulatempmsg));
            return false;
        }
        String rformulatempmsg = checkFieldNotNull("rformulatemp", data);
        if (!StringUtils.isEmpty(rformulatempmsg)) {
            importlogs.add(new ImportLogger.ImportLog(rformulatempmsg));
            return false;
        }
        // The model is matched by its shownumber; at most one primary key is fetched.
        String fieldnumber = (String) ((JSONObject) data.get("model")).get("shownumber");
        List<Object> pkid = QueryServiceHelper.queryPrimaryKeys("bcm_model", new QFilter("shownumber", QCP.equals, fieldnumber).toArray(), null, 1);
        if (StringUtils.isEmpty(fieldnumber) || pkid.isEmpty()) {
            importlogs.add(new ImportLogger.ImportLog("体系" + getFieldNumberNull()));
            return false;
        } else {
            // From here on modelId holds the resolved model, which the scenario, template, formula
            // and date checks all depend on.
            modelId = Long.parseLong(pkid.get(0).toString());
        }
        // A scenario is required, and its number must exist in this model's scenario members.
        DynamicObject scen = checkDimensionMember(data, "scenario");
        if (scen == null) {
            msg = ResManager.loadKDString("系统中不存在导入的情景编码", "DimMemberMappingImport_12", "fi-bcm-formplugin");
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }

        scenId = scen.getLong("id");
        // Cleared first so that template ids from an earlier call are not carried over when this
        // row has no multitemplate cell.
        multitemplates = null;
        JSONObject templateJson = (JSONObject) data.get("multitemplate");
        if(templateJson != null) {
            String number = (String) templateJson.get("number");
            // The cell holds comma-separated template numbers; the Set drops duplicates, so
            // "T1,T1" is checked once.
            Set<Object> templateNumbers = new HashSet<>(Arrays.asList(number.split(",")));
            //可用于分配的模板类型
            Map<Object, DynamicObject> tempMap = BusinessDataServiceHelper.loadFromCache("bcm_templateentity", new QFilter("number", QCP.in, templateNumbers).and("model", QCP.equals, modelId)
                    .and("templatetype", QCP.in, new String[]{String.valueOf(TemplateTypeEnum.FIX.getType()), String.valueOf(TemplateTypeEnum.DYNA.getType()), String.valueOf(TemplateTypeEnum.DYNAMICREPORT.getType())}).toArray());
            Collection<DynamicObject> templates = tempMap.values();
            //去除引用版本父模板
            TemplateUtil.filterVersionTemplateTree(templates);

            // Each number found is removed from the set, so whatever is left was not matched; for
            // "T1,T2" with only T1 found, the error lists [T2].
            templates.forEach(p -> templateNumbers.remove(p.getString("number")));
            if (!templateNumbers.isEmpty()) {
                msg = String.format(ResManager.loadKDString("所属模板%1$s不合格编码为%2$s", "ConvertDiffImportPlugin_3", "fi-bcm-formplugin"), getFieldNumberNull(), templateNumbers.toString());
                importlogs.add(new ImportLogger.ImportLog(msg));
                return false;
            }
            // The remaining templates' ids are kept for setMultitemplateData when the record is
            // built.
            multitemplates = templates.stream().map(t -> t.getLong("id")).toArray();
        }
        // Formula checks run after model resolution because the dimension, template and member
        // lookups use modelId.
        if (!checkformulatempRight(data, importlogs)) {
            return false;
        }
        // Valid effective year and period
        msg = checkeffectivedate(data);
        // checkeffectivedate returns an empty string on success and a message on the first bad
        // entry.
        if (StringUtils.isNotEmpty(msg)) {
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
        return true;
    }

    /**
     * Checks the left and right formulas one at a time, then translates the whole equation and
     * keeps the result in chinessFormula.
     */
    private boolean checkformulatempRight(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        // Dimension numbers are lower-cased with the English locale so that removing "currency"
        // matches no matter how the number is cased.
        List<String> selectdims = QueryServiceHelper.query("bcm_dimension", "number", qFilter.toArray()).stream().map(p -> p.getString("number").toLowerCase(Locale.ENGLISH)).collect(Collectors.toList());
        DynamicObject chineseSettring = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_chkdisplaysetting"));
        String lowerCaseStr = "currency";
        selectdims.remove(lowerCaseStr);
        // The display setting receives the model's dimensions except currency, joined by ';', and
        // is passed to each formula translation.
        chineseSettring.set("selectdims", String.join(";", selectdims));
        // Dimensions, templates and all members are queried once here and shared by both side
        // checks and the final translation.
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "number,shortnumber", new QFilter[]{qFilter});
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "number,name", new QFilter[]{qFilter});
        Map<String, Map<String, DynamicObject>> allMember = DimensionServiceHelper.queryAllDimMember(selectdims, modelId, "shortnumber", "number", "name,number,dimension.name");
        String formula = data.get("lformulatemp").toString(), msg;
        msg = checkformulatemp(formula, chineseSettring, dims, templates, allMember);
        // checkformulatemp returns "1" on success; any other value is the message to log.
        if (!"1".equalsIgnoreCase(msg)) {
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }

        formula = data.get("rformulatemp").toString();
        msg = checkformulatemp(formula, chineseSettring, dims, templates, allMember);
        if (!"1".equalsIgnoreCase(msg)) {
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
        // The two sides are joined as "left=right" and translated without the display setting.
        formula = data.get("lformulatemp").toString() + "=" + data.get("rformulatemp").toString();
        chinessFormula = ChkFormulaServiceHelper.tranFormulasQuick(formula, modelId, 1, null, dims, templates, allMember);
        // An output equal to the input means nothing was translated, which is treated as a parse
        // failure.
        if (StringUtils.equals(chinessFormula, formula)) {
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("公式解析失败，请检查原因", "CheckUpChkImportPlugin_0", "fi-bcm-formplugin")));
            return false;
        }
        return true;
    }


    /**
     * 导入时校验生效日期
     *
     * @param data
     * @return
     */
    private String checkeffectivedate(Map<String, Object> data) {
        // Recreated on each call so that entries from an earlier row are not mixed in.
        effectivedate = new ArrayList<>();

        JSONArray effectiveJson = (JSONArray) data.get("effective");
        if (effectiveJson != null) {
            for (Object entryJson : effectiveJson) {
                Map<String, Object> effectivedateMap = new HashMap<>();
                Object applytype = ((JSONObject) entryJson).get("applytype");
                Object yearscope = ((JSONObject) entryJson).get("yearscope");
                // An entry with neither group type nor year scope is skipped; one with only one of
                // them fails the row.
                if (ObjectUtils.isEmpty(applytype) && ObjectUtils.isEmpty(yearscope)) {
                    continue;
                } else if (ObjectUtils.isEmpty(applytype) || ObjectUtils.isEmpty(yearscope)) {
                    return ResManager.loadKDString("分组名称，财年范围不能为空", "CheckUpChkImportPlugin_3",  "fi-bcm-formplugin");
                }
                effectivedateMap.put("applytype", applytype);
                effectivedateMap.put("yearscope", yearscope);
                JSONObject yearJson = (JSONObject) ((JSONObject) entryJson).get("effectiveyear");
                // The effective year is optional; when given, its number must exist among this
                // model's fiscal-year members.
                if (yearJson != null) {
                    QFilter q = new QFilter("number", QCP.equals, yearJson.getString("number"));
                    QFilter f = new QFilter("model", QCP.equals, modelId);
                    DynamicObject year = BusinessDataServiceHelper.loadSingleFromCache("bcm_fymembertree", new QFilter[]{q, f});
                    if (year == null) {
                        return ResManager.loadResFormat("财年编码不存在", "LinkageMappingImport_4", "fi-bcm-formplugin");
                    }
                    effectivedateMap.put("effectiveyear", year);
                }
                JSONObject periodJson = (JSONObject) ((JSONObject) entryJson).get("effectiveperiod");
                // The effective period is optional as well and is looked up by number among this
                // model's period members.
                if (periodJson != null) {
                    QFilter q = new QFilter("number", QCP.equals, periodJson.getString("number"));
                    QFilter f = new QFilter("model", QCP.equals, modelId);
                    DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree", new QFilter[]{q, f});
                    if (period == null) {
                        return ResManager.loadResFormat("期间编码不存在", "LinkageMappingImport_5", "fi-bcm-formplugin");
                    }
                    effectivedateMap.put("effectiveperiod", period);
                }
                // Only entries that passed every check are added; the first failure returns its
                // message.
                effectivedate.add(effectivedateMap);
            }
        }
        return StringUtils.EMPTY;
    }

    /**
     * Valid is correct formula check
     *
     * @param formula
     * @param chineseSettring
     * @param dims
     * @param templates
     * @param allMember
     * @return 1 ok, fail check string tips
     */
    private String checkformulatemp(String formula, DynamicObject chineseSettring, DynamicObjectCollection dims,
                                    DynamicObjectCollection templates, Map<String, Map<String, DynamicObject>> allMember) {
        // An empty formula is rejected at once; any exception inside the try becomes one generic
        // "formula written wrongly" message.
        if (StringUtils.isNotEmpty(formula)) {
            try {
                // A side that is only a number passes without parsing; for example "100" parses
                // and returns "1".
                if (!ObjectUtils.isEmpty(convertBigDecimal(formula))) {
                    return "1";
                }
                // The test is case-insensitive, so "Round(" and "ROUND(" are both rejected.
                if (formula.toLowerCase().contains("round")) {
                    return ResManager.loadKDString("右公式不能出现IF,AND,OR,ROUND", "ConvertDiffImportPlugin_8", "fi-bcm-formplugin");
                }
                // Any exception thrown here is caught below and turned into the generic message.
                ChkFormulaServiceHelper.translateChkformla(formula, modelId, 1);
                FormulaPoolManager poolMng = ChkCheckServiceHelper.getPoolMng(formula);
                // A formula that uses IF, AND or OR, found through the formula pool, is rejected
                // with the same message as ROUND.
                if (poolMng.pull("IF") != null || poolMng.pull("AND") != null || poolMng.pull("OR") != null) {
                    return ResManager.loadKDString("右公式不能出现IF,AND,OR,ROUND", "ConvertDiffImportPlugin_8", "fi-bcm-formplugin");
                }
                // The result goes into a local variable of the same name, so the chinessFormula
                // field is not changed here.
                String chinessFormula = ChkFormulaServiceHelper.tranFormulasQuick(formula, modelId, 1, chineseSettring,
                        dims, templates, allMember);
                if (StringUtils.isEmpty(chinessFormula)) {
                    // An empty translation is thrown on purpose so that the catch below returns
                    // the generic error.
                    throw new KDBizException(StringUtils.EMPTY);
                }
                return "1";
            } catch (Exception e) {
                return String.format(ResManager.loadResFormat("体系下不存在维度,公式填写错误。", "ConvertDiffImportPlugin_9", "fi-bcm-formplugin"));
            }
        } else {
            return ResManager.loadKDString("公式不能为空", "ConvertDiffImportPlugin_11", "fi-bcm-formplugin");
        }
    }

    /**
     * Convert to big decimal
     *
     * @param account
     * @return account to big decimal
     */
    private BigDecimal convertBigDecimal(Object account) {
        // Null or empty input returns null, which checkformulatemp reads as "not a plain number".
        if (ObjectUtils.isEmpty(account)) {
            return null;
        }
        try {
            // Parsable text is scaled to 17 decimals rounding half up, e.g. "1.5" becomes
            // 1.50000000000000000; text that cannot be parsed returns null.
            return new BigDecimal(account.toString()).setScale(17, BigDecimal.ROUND_HALF_UP);
        } catch (Exception e) {
            return null;
        }
    }


    @Override
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        // The import type comes from the options; any value other than the three cases below saves
        // nothing and returns an empty list.
        String action = (String) option.get("importtype");
        switch (action) {
            case "overridenew":
                return overridenew(data, option, importlogs);
            case "override":
                return override(data, option, importlogs);
            case "new":
                return addNew(data, option, importlogs);
            default:
                return new ArrayList<>();
        }
    }

    /**
     * 新增
     *
     * @param data
     * @param option
     * @param importlogs
     * @return
     */
    private List<Object> addNew(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        // Holds the id of the saved record; an empty list means the row was not imported.
        List<Object> success = new ArrayList<>();
        // Matching uses model plus name or number, so a clash on either field blocks the new
        // record.
        DynamicObjectCollection temp = QueryServiceHelper.query(entityName, "id", getUniqueFilters(data));
        try (TXHandle tx = TX.required()) {
            if (temp != null && !temp.isEmpty()) {
                String msg = ResManager.loadKDString("本条数据已存在，无法新增", "InvShareRelaImportPlugin_20", "fi-bcm-formplugin");
                importlogs.add(new ImportLogger.ImportLog(msg));
            } else {
                // isModify is false, so the creator and create time come from the current user and
                // the current time.
                DynamicObject newDyn = buildDyn(data, option, importlogs, false);
                DynamicObject[] sucessIds = SaveServiceHelper.save(new DynamicObject[]{newDyn});
                success.add(sucessIds[0].get("id"));
            }
        } catch (Exception e) {
            // Exceptions from building or saving, such as a missing template in a formula, are
            // logged with their message.
            importlogs.add(new ImportLogger.ImportLog(e.getMessage()));
        }

        return success;
    }

    /**
     * 覆盖
     *
     * @param data
     * @param option
     * @param importlogs
     * @return
     */
    private List<Object> override(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        // Replaces an existing record: matches are deleted, then a new record is saved that keeps
        // the old creator data.
        List<Object> success = new ArrayList<>();
        try (TXHandle tx = TX.required()) {
            try {
                // deleteRepeatData loads createData before deleting, and buildDyn with isModify
                // true reads it.
                if (deleteRepeatData(data)) {
                    DynamicObject newDyn = buildDyn(data, option, importlogs, true);
                    DynamicObject[] sucessIds = SaveServiceHelper.save(new DynamicObject[]{newDyn});
                    success.add(sucessIds[0].get("id"));
                } else {
                    String msg = ResManager.loadKDString("本条数据不存在，覆盖失败", "InvShareRelaImportPlugin_23", "fi-bcm-formplugin");
                    importlogs.add(new ImportLogger.ImportLog(msg));
                }
            } catch (Exception e) {
                importlogs.add(new ImportLogger.ImportLog(e.getMessage()));
                // Marking rollback undoes the delete as well when the build or save fails.
                tx.markRollback();
            }
        }
        return success;
    }


    /**
     * 覆盖并新增
     *
     * @param data
     * @param option
     * @param importlogs
     * @return
     */
    private List<Object> overridenew(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        // Saves the row in every case, deleting matching records first when there are any.
        List<Object> success = new ArrayList<>();
        try (TXHandle tx = TX.required()) {
            try {
                // The delete result decides whether the creator fields are copied from the deleted
                // record or set to the current user.
                boolean isModify = deleteRepeatData(data);
                DynamicObject newDyn = buildDyn(data, option, importlogs, isModify);
                DynamicObject[] sucessIds = SaveServiceHelper.save(new DynamicObject[]{newDyn});
                success.add(sucessIds[0].get("id"));
            } catch (Exception e) {
                importlogs.add(new ImportLogger.ImportLog(e.getMessage()));
                // Rolling back here keeps the old records when the replacement could not be saved.
                tx.markRollback();
            }
        }
        return success;
    }

    /**
     * 根据编码或名称删除重复数据
     *
     * @param data
     */
    public boolean deleteRepeatData(Map<String, Object> data) {
        // Loads one matching record for its creator data, then deletes every record matching model
        // and name-or-number, which may be more than one.
        QFilter[] filters = getUniqueFilters(data);
        createData = BusinessDataServiceHelper.loadSingle(entityName, "id,creator,createtime", filters);
        if (createData != null) {
            DeleteServiceHelper.delete(entityName, filters);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 唯一性校验条件组装
     * @param data
     * @return
     */
    private QFilter[] getUniqueFilters(Map<String, Object> data) {
        // Records are unique within a model by name or by number.
        QFilter modelFilter = new QFilter("model", QCP.equals, modelId);
        String nameStr;
        Object name = data.get("name");
        if(name instanceof Map ){
            // A multilingual name comes as a map and is turned into a LocaleString first; both
            // kinds are trimmed before comparing.
            nameStr = LocaleString.fromMap((Map) name).toString().trim();
        } else {
            nameStr = name.toString().trim();
        }
        // The OR means a record with the same name or the same number counts as the same record.
        QFilter nameQf = new QFilter("name", QCP.equals, nameStr).or(new QFilter("number", QCP.equals, data.get("number")));
        return new QFilter[]{modelFilter, nameQf};
    }

    /**
     * 动态填充数据
     *
     * @param data
     * @param option
     * @param isModify
     * @return
     */
    private DynamicObject buildDyn(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs, boolean isModify) {
        // Builds a new unsaved record from the row and the fields that invalidate filled; nothing
        // is saved here.
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject(entityName);
        dyn.set("model", getModelData(data));
        //处理多语言 名称
        Object name = data.get("name");
        if(name instanceof Map ){
            dyn.set("name", LocaleString.fromMap((Map) name).toString().trim());
        } else {
            dyn.set("name", name.toString().trim());
        }
        dyn.set("number", data.get("number"));
        // Defaults when the cell is absent: status 0, and priority and unbizrule 1.
        dyn.set("status", data.get("status") != null ? data.get("status") : 0);
        dyn.set("description", data.get("description"));
        dyn.set("scenario", scenId);
        setMultitemplateData(dyn);
        dyn.set("priority", data.get("priority") != null ? data.get("priority") : 1);
        dyn.set("unbizrule", data.get("unbizrule") != null ? data.get("unbizrule") : 1);
        // The range rows come from parsing rangetxt against the current model.
        setRangeDimData(data, dyn);
        if (data.get("rangetxt") != null) {
            String range = data.get("rangetxt").toString();
            dyn.set("rangetxt", range);
            // The short copy fits 255 characters: longer text keeps its first 252 characters plus
            // "...", so 300 characters become 255.
            dyn.set("scopetxt", range.length() > 255 ? range.substring(0, 252) + "..." : range);
        }
        buildEntryentityData(dyn);
        // Template references are removed from both sides, and each referenced template must exist
        // in the model or cutStr throws.
        String leftformula = cutTmp((String) data.get("lformulatemp")), rightformula = cutTmp((String) data.get("rformulatemp"));
        // vformula stores the stripped sides as "left=right", while the lformulatemp and
        // rformulatemp fields keep the text with templates.
        String vformula = leftformula + "=" + rightformula;
        dyn.set("vformula", vformula);
        dyn.set("chineseformula", chinessFormula);
        // Shortened by the same 252-plus-"..." rule as scopetxt.
        dyn.set("chformula", chinessFormula.length() > 255 ? chinessFormula.substring(0, 252) + "..." : chinessFormula);
        dyn.set("leftformula", leftformula);
        dyn.set("lformulatemp", data.get("lformulatemp"));
        dyn.set("rightformula", rightformula);
        dyn.set("rformulatemp", data.get("rformulatemp"));
        if (isModify) {
            // On replacement the deleted record's creator and create time are kept; only the
            // modifier fields show this import.
            dyn.set("creator", createData.get("creator.id"));
            dyn.set("createtime", createData.get("createtime"));
        } else {
            dyn.set("creator", RequestContext.get().getCurrUserId());
            dyn.set("createtime", TimeServiceHelper.now());
        }
        dyn.set("modifier", RequestContext.get().getCurrUserId());
        dyn.set("modifytime", TimeServiceHelper.now());
        return dyn;
    }

    /**
     * 构建生效日期
     *
     * @param dyn
     */
    private void buildEntryentityData(DynamicObject dyn) {
        // Adds one effective-date row for each checked entry and builds a readable summary that is
        // saved to periodtxt.
        DynamicObjectCollection entry = dyn.getDynamicObjectCollection("effective");
        StringBuilder sb = new StringBuilder();
        effectivedate.forEach(p -> {
            DynamicObject newEntryObj = entry.addNew();
            newEntryObj.set("applytype", p.get("applytype"));
            // Group type "1" adds the "applies" label and any other value adds "does not apply".
            sb.append("1".equals(p.get("applytype").toString()) ? ResManager.loadKDString("适用", "ConvertDiffImportPlugin_14", "fi-bcm-formplugin") : ResManager.loadKDString("不适用", "ConvertDiffImportPlugin_15", "fi-bcm-formplugin"));
            DynamicObject year = (DynamicObject) p.get("effectiveyear");
            if (year != null) {
                // The year row stores the member's primary key, while the period below is stored
                // as the loaded object.
                newEntryObj.set("effectiveyear", year.getPkValue());
                sb.append(year.get("name"));
            }
            // An empty year scope is saved as 2.
            newEntryObj.set("yearscope", (!ObjectUtils.isEmpty(p.get("yearscope")) ? p.get("yearscope") : 2));
            // Scope 3 means the selected year and earlier and 4 the selected year and later; any
            // other value shows "selected year only". For type 1, year named Y1, scope 4 and
            // period P1 the text is the applies label, Y1, the later-years label, P1 and ';'.
            switch (p.get("yearscope") + StringUtils.EMPTY) {
                case "3":
                    sb.append(ResManager.loadKDString("已选及之前财年", "ConvertDiffImportPlugin_16", "fi-bcm-formplugin"));
                    break;
                case "4":
                    sb.append(ResManager.loadKDString("已选及之后财年", "ConvertDiffImportPlugin_17", "fi-bcm-formplugin"));
                    break;
                default:
                    sb.append(ResManager.loadKDString("仅已选财年", "ConvertDiffImportPlugin_18", "fi-bcm-formplugin"));
                    break;
            }
            DynamicObject period = (DynamicObject) p.get("effectiveperiod");
            if (period != null) {
                newEntryObj.set("effectiveperiod", period);
                sb.append(period.get("name"));
            }
            sb.append(';');
        });
        dyn.set("periodtxt", sb.toString());
    }


    /**
     * Loads the model by shownumber and name from the model JSON; a filter is left null when its
     * value is missing.
     */
    private DynamicObject getModelData(Map<String, Object> data) {
        JSONObject modelJson = (JSONObject) data.get("model");
        String number = (String) modelJson.get("number");
        String name = (String) modelJson.get("name");
        QFilter numberFilter = null;
        QFilter nameFilter = null;
        if (number != null) {
            numberFilter = new QFilter("shownumber", QCP.equals, number);
        }

        if (name != null) {
            nameFilter = new QFilter("name", QCP.equals, name);
        }
        return BusinessDataServiceHelper.loadSingle("bcm_model", "id", new QFilter[]{numberFilter, nameFilter});
    }

    /**
     * 设置多模版数据
     */
    private void setMultitemplateData(DynamicObject dyn) {
        // With no template ids, as when the row has no multitemplate cell, no template rows are
        // added.
        if (ObjectUtils.isEmpty(multitemplates) || multitemplates.length == 0) {
            return;
        }
        DynamicObjectCollection entry = dyn.getDynamicObjectCollection("multitemplate");
        Arrays.stream(multitemplates).forEach(multitemplate -> {
            DynamicObject newEntryObj = entry.addNew();
            // One multitemplate row per template id, each linked through fbasedataid_id.
            newEntryObj.set("fbasedataid_id", multitemplate);
        });
    }

    /**
     * 填充维度成员值域数据
     *
     * @param data
     * @param dyn
     */
    private void setRangeDimData(Map<String, Object> data, DynamicObject dyn) {
        DynamicObjectCollection mem = dyn.getDynamicObjectCollection("entryentity");
        String rangetxt = (String) data.get("rangetxt");
        // cutDimStr fills a map from dimension id to member id to member data.
        Map<Long, Map<Long, Map<String, Object>>> dimMap = new HashMap(16);
        new ImportExportUtils(modelId).cutDimStr(rangetxt, dimMap);
        for (Map.Entry<Long, Map<Long, Map<String, Object>>> en : dimMap.entrySet()) {
            // One entryentity row per dimension; each inner pass sets the same row, so it ends
            // with the values of the last member seen.
            DynamicObject mementry = mem.addNew();
            for (Map.Entry<Long, Map<String, Object>> en2 : en.getValue().entrySet()) {
                mementry.set("memberid", en2.getKey());
                mementry.set("membbound", en2.getValue().get("id"));
                mementry.set("dimension", en.getKey());
            }
        }
    }

    private String cutTmp(String rightFormular) {
        while (rightFormular.contains("\"@TMP.")) {
            rightFormular = cutStr(rightFormular, "\"@TMP.");
        }
        return rightFormular;
    }

    /**
     * Cuts out the first reference to the marker, which begins with a double quote, together with
     * one neighbouring comma, then recurses while more remain.
     */
    private String cutStr(String r, String string) {
        if (r.contains(string)) {
            int i = r.indexOf(string);//i为模板引用的起始位置
            int j = i + 1;
            // Scans to the closing quote of the reference; the j++ below moves past it.
            while (j < r.length() && r.charAt(j) != '"') {
                j++;
            }
            j++;//包含最后一个"
            // The template number is the text between the marker and the closing quote, e.g. T1 in
            // "@TMP.T1".
            String tmpNum = r.substring(i + string.length(), j - 1);
            // A following comma is removed with the reference; otherwise the character before it
            // goes. X("@TMP.T1",Y) gives X(Y), and X(Y,"@TMP.T1") also gives X(Y).
            if (r.charAt(j) != ',') {
                i--;
            } else {
                j++;
            }
            // The template must exist in the current model; otherwise the exception reaches the
            // import method's catch and is logged.
            boolean exists = QueryServiceHelper.exists("bcm_templateentity", new QFilter("model", QCP.equals, modelId).and("number", QCP.equals, tmpNum).toArray());
            if (!exists) {
                throw new KDBizException(ResManager.loadKDString("%s模板不存在", "ConvertDiffImportPlugin_10", "fi-bcm-formplugin", tmpNum));
            }
            String tmp = r.substring(0, i) + r.substring(j);
            if (tmp.contains(string)) {
                return cutStr(tmp, string);
            } else {
                return tmp;
            }
        }
        return r;
    }

}
