/*
 * Exports the non-deleted business rules of one model as a downloadable rule-script text file.
 * exportBizRule reads one row per rule-to-process allocation, puts common rules ahead of the
 * others, and builds lookups of each rule's process numbers and execution orders. It then appends
 * a file header and one block per rule with non-empty content: tagged properties, templates and
 * template actions, then either the raw script or, for config-type rules, entries parsed from
 * semicolon- and pipe-delimited stored strings. The text is written to a file and a download
 * action is sent to the client; the returned string is null on success, otherwise an error
 * message.
 */
package kd.fi.bcm.formplugin.computing;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleTypeEnum;
import kd.fi.bcm.common.enums.rule.CheckMethodEnum;
import kd.fi.bcm.common.enums.rule.LinkSymbolEnum;
import kd.fi.bcm.common.enums.rule.OutputLogEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BizConfigRuleUtil;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;

/**
 * @Description 业务规则导出辅助类
 */
public class BizRuleExportHelper {
    private static Log log = LogFactory.getLog(BizRuleExportHelper.class);

    /**
     * 属性定义分割线（旧）
     */
    public static final String propertySplitOld = "//----------------------------规则脚本属性定义----------------------------";
    /**
     * 属性定义分割线
     */
    public static final String propertySplit = "//----------------------------规则属性定义----------------------------";
    /**
     * 脚本内容定义分割线（旧）
     */
    public static final String contentSplitOld = "//------------------------------规则脚本内容------------------------------";
    /**
     * 脚本内容定义分割线
     */
    public static final String contentSplit = "//------------------------------规则内容------------------------------";

    private static final String comTitle = "// Kingdee Cloud Cosmos Consolidation System Rule file";

    /**
     * scopeInclude and scopeExcept select which pipe-separated field of a stored scope segment
     * getScopeByLogicScope reads: field 1 for include, field 2 for except.
     */
    private static final String scopeInclude = "include";

    private static final String scopeExcept = "except";


    /**
     * Entry point. Returns null when a file was produced and a download action sent, or a
     * localized message when no rule qualifies or any exception occurs. Callers therefore detect
     * failure by a non-null result, not by an exception.
     */
    public static String exportBizRule(IClientViewProxy clientViewProxy, long modelId, String modelNum, long userId) {
        DataSet ruleDataSet = null;
        String errMsg = null;
        try {
            ruleDataSet = getAllBizRuleFromDB(modelId);
            // Common rules are kept as queried, in execsort order, and are not grouped.
            DataSet commonRule = ruleDataSet.where("iscommon = true");
            //排序
            DataSet otherRule = ruleDataSet.where("iscommon = false")
                    .groupBy(new String[]
                            {"id", "number", "name", "executeseq", "description", "iscommon", "content",
                                    "catalog", "defaultimport", "status", "type", "executetype"}).min("execsort").finish()
                    .orderBy(new String[]{"number"});
            // The union places common rules before the other rules in the exported file.
            final DataSet newRuleDataSet = commonRule.union(otherRule);
            // The ids are collected from a copy, and collectBizRuleId closes that copy, so
            // newRuleDataSet can still be iterated below.
            Set<Long> ruleIdSet = collectBizRuleId(newRuleDataSet.copy());
            if (ruleIdSet.size() > 0) {
                // Empty here; getRuleIdProcessNumberMap fills it as an out parameter with
                // comma-joined execsort values per rule.
                Map<Long, String> idOrderMap = new HashMap(ruleIdSet.size());
                Map<Long, String> idProNumMap = getRuleIdProcessNumberMap(modelId, ruleIdSet, idOrderMap);
                StringBuilder fileContent = buildFileHeadContent(userId);
                Iterator<Row> iterator = newRuleDataSet.iterator();
                int ruleCount = 0;
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    // Rules with empty content are skipped and not counted. If every rule is
                    // skipped, no file is written and the no-rule message is returned.
                    if (StringUtils.isNotEmpty(row.getString("content"))) {
                        fileContent.append(buildOneRuleContent(idProNumMap, idOrderMap, row, modelId));
                        ruleCount++;
                    }
                }
                if (ruleCount > 0) {
                    downloadRuleContent(clientViewProxy, modelNum, fileContent);
                }else {
                    errMsg = ResManager.loadKDString("没有符合条件的业务规则。", "BizRuleExportHelper_0", "fi-bcm-formplugin");
                }
            }else {
                errMsg = ResManager.loadKDString("没有符合条件的业务规则。", "BizRuleExportHelper_0","fi-bcm-formplugin");
            }
        } catch (Exception e) {
            // Any exception, including the KDBizException thrown for a scope-format or file-output
            // error, is turned into the returned message instead of propagating.
            errMsg = String.format(ResManager.loadKDString("导出失败：%s", "BizRuleExportHelper_1", "fi-bcm-formplugin"), e.getMessage());
            log.error(e.getMessage());
        } finally {
            // Only the root DataSet is closed here; the copy used for id collection was already
            // closed in collectBizRuleId.
            if (ruleDataSet != null) {
                ruleDataSet.close();
            }
        }
        return errMsg;
    }

    /**
     * 业务规则内容下载
     *
     * @param clientViewProxy
     * @param modelNum
     * @param fileContent
     */
    private static void downloadRuleContent(IClientViewProxy clientViewProxy, String modelNum, StringBuilder fileContent) {
        // The timestamp is precise to the second, so two exports of the same model in the same
        // second get the same base file name.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String fileName = "RuleScript_" + modelNum + "_" + simpleDateFormat.format(new Date());
        try {
            // ImportAndExportUtil writes the text with the "kdrle" extension and returns a URL. If
            // that URL is empty, no download action is sent and no error is reported.
            String url = ImportAndExportUtil.writeJsFile(fileContent.toString(), fileName, "kdrle");
            if (StringUtils.isNotEmpty(url)) {
                clientViewProxy.addAction("download", url);
            }
        } catch (IOException e) {
            log.error(e.getMessage());
            throw new KDBizException(String.format(ResManager.loadKDString("文件输出失败：%s", "BizRuleExportHelper_2", "fi-bcm-formplugin"), e.getMessage()));
        }

    }

    /**
     * 构建一条业务规则信息文件内容
     *
     * @param idProNumMap
     * @param row
     * @param modelId
     * @return
     */
    private static StringBuilder buildOneRuleContent(Map<Long, String> idProNumMap, Map<Long, String> idOrderMap, Row row, long modelId) {
        // Builds one rule block: the property separator, nine tagged property lines, the Templates
        // and TemplateAction lines, the content separator, then the body followed by a blank line.
        StringBuilder content = new StringBuilder();
        //规则属性定义
        content.append(propertySplit).append("\n");
        content.append("{RuleCode} ").append(row.getString("number")).append("\n");
        content.append("{RuleName} ").append(row.getString("name")).append("\n");
        content.append("{RuleType} ").append(BizRuleTypeEnum.getEnumByType(row.getString("type")).getShowNumber()).append("\n");
        // Process and Order come from the maps built in getRuleIdProcessNumberMap. A rule
        // allocated to several processes gets comma-joined values in matching positions, for
        // example "P1,P2" with "3,7".
        content.append("{Process} ").append(idProNumMap.get(row.getLong("id"))).append("\n");
        content.append("{Order} ").append(idOrderMap.get(row.getLong("id"))).append("\n");
        content.append("{Description} ").append(row.getString("description")).append("\n");
        content.append("{AutoImported} ").append(row.getBoolean("defaultimport") ? "Y" : "N").append("\n");
        content.append("{Status} ").append(row.getBoolean("status") ? "Y" : "N").append("\n");
        content.append("{ExecuteType} ").append(BizRuleExecuteTypeEnum.getEnumByCode(row.getString("executetype")).getShowNumber()).append("\n");

        long id = row.getLong("id");
        //选择的模板
        QFilter filter = new QFilter("bizrule", QCP.equals, id);
        filter.and(new QFilter("model", QCP.equals, modelId));
        // Finds the allocation entries that link this rule to templates within the model.
        Collection<DynamicObject> brallocateCollection = BusinessDataServiceHelper.loadFromCache("bcm_brallocateentity", "template", new QFilter[]{filter}).values();
        StringBuilder templatesSb= new StringBuilder();
        StringBuilder templateActionSb= new StringBuilder();
        if (!brallocateCollection.isEmpty()){
            // Collectors.toMap throws IllegalStateException on a repeated key, so each template
            // must appear at most once for a given rule and model.
            Map<Long, String> templateMap = brallocateCollection.stream().collect(Collectors.toMap(tem -> tem.getLong("template.id"), tem -> tem.getString("template.number")));
            //模板和执行动作对应关系
            List<Long> templateIds = brallocateCollection.stream().map(rule -> rule.getLong("template.id")).collect(Collectors.toList());
            QFilter templateActionFilter = new QFilter("template", QCP.in, templateIds);
            templateActionFilter.and("model", QCP.equals, modelId);
            templateActionFilter.and("bizrule", QCP.equals, id);
            // This reloads the same entity with the two action flags added, filtered to the
            // templates found above.
            Collection<DynamicObject> templateActionCollection = BusinessDataServiceHelper.loadFromCache("bcm_brallocateentity", "template,execwhenopen,execwhensave",templateActionFilter.toArray()).values();
            // Each value is "<open>,<save>", where each part is either its word or empty. The four
            // possible results are "Open,Save", "Open,", ",Save" and ",".
            Map<Long, String> templateActionMap=templateActionCollection.stream().collect(Collectors.toMap(temA -> temA.getLong("template.id"), temA -> ((Boolean) temA.get("execwhenopen")?"Open":"")+","+((Boolean) temA.get("execwhensave")? "Save" : "")));
            for (Map.Entry<Long,String> m: templateMap.entrySet()){
                templatesSb.append(m.getValue()).append(';');
                //如果当前模板设置了执行动作，则拼接后面的模板动作
                if (templateActionMap.containsKey(m.getKey())){
                    String actionStr = templateActionMap.get(m.getKey());
                    // Only "Open,Save" has 9 characters, so both actions keep the comma. Otherwise
                    // the comma is stripped: "Open," becomes "Open", ",Save" becomes "Save", and
                    // "," becomes the empty string, which is written as "None".
                    if (actionStr.length()==9){
                        templateActionSb.append(actionStr).append(";");
                    } else {
                        String action = actionStr.replace(",","");
                        if("".equals(action)){
                            action = "None";
                        }
                        templateActionSb.append(action).append(";");
                    }
                }
            }
        }
        // Each template number is followed by ';'. The map is a HashMap, so template order follows
        // hash order, not the stored order.
        content.append("{Templates} ").append(templatesSb).append("\n");
        content.append("{TemplateAction} ").append(templateActionSb).append("\n");


        //规则内容
        content.append(contentSplit).append("\n");
        // Config-type rules are exported from their entry rows rather than from the content
        // column. Every other type writes the stored content verbatim.
        if (row.getString("type").equals(BizRuleTypeEnum.CONFIG.getType())) {
            DynamicObject dyo = BusinessDataServiceHelper.loadSingle(row.getLong("id"), "bcm_bizruleentity");
            DynamicObjectCollection entries = dyo.getDynamicObjectCollection("entryentity");
            content.append("[\n\t");
            int count = 0;
            for (DynamicObject logicRuel : entries) {
                StringBuilder sb = new StringBuilder();
                if (count != 0) {
                    sb.append("\n");
                }
                BizRuleConfigImportAndExport ruleInfoBean = getRuleInfoBean(logicRuel);
                sb.append(ruleInfoBean);
                // Each newline inside an entry's text becomes newline plus tab, so every line sits
                // one tab deeper inside the brackets. The leading "\n" added for entries after the
                // first also picks up the tab, which separates the entries.
                String newStr = sb.toString().replace("\n", "\n\t");
                content.append(newStr);
                count++;
            }
            content.append("\n]").append("\n");
            content.append("\n");
        } else {
            content.append(row.getString("content")).append("\n");
            content.append("\n");
        }

        return content;
    }

    /**
     * 获取配置规则信息bean
     *
     * @param logicRuel
     * @return
     */
    private static BizRuleConfigImportAndExport getRuleInfoBean(DynamicObject logicRuel) {
        BizRuleConfigImportAndExport bizRuleConfigImportAndExport = new BizRuleConfigImportAndExport();
        bizRuleConfigImportAndExport.setLogicCode(logicRuel.getString("logic_number"));
        bizRuleConfigImportAndExport.setLogicName(logicRuel.getString("logic_name"));
        // The stored log code is mapped to its English description through OutputLogEnum.
        bizRuleConfigImportAndExport.setLogTag(OutputLogEnum.getEnumByType(logicRuel.getString("logic_log")).getEngDesc());
        String conditionStrs = logicRuel.getString("logic_condition");
        List<BizRuleConfigImportAndExport.ConfigCondition> conditions = getConditionByLogicCon(conditionStrs);
        bizRuleConfigImportAndExport.setCondition(conditions);
        String scopeStrs = logicRuel.getString("logic_scope");

        // The same scope string is parsed twice. For a segment "D|a@2,b|c", include yields member
        // list "a.<fn>,b" and except yields "c", both with dimension D.
        List<Object> includes = getScopeByLogicScope(scopeStrs, scopeInclude);
        List<Object> excepts = getScopeByLogicScope(scopeStrs, scopeExcept);
        bizRuleConfigImportAndExport.setInclude(includes.stream().map(ob -> (BizRuleConfigImportAndExport.ConfigInclude) ob).collect(Collectors.toList()));
        bizRuleConfigImportAndExport.setExcept(excepts.stream().map(ob -> (BizRuleConfigImportAndExport.ConfigExcept) ob).collect(Collectors.toList()));
        bizRuleConfigImportAndExport.setExps(logicRuel.getString("logic_expression"));
        return bizRuleConfigImportAndExport;
    }

    /**
     * 通过逻辑范围List获取范围对象List
     *
     * @param scopeStrs
     * @param scopeType
     * @return
     */
    private static List<Object> getScopeByLogicScope(String scopeStrs, String scopeType) {
        // scopeStrs is a ';'-separated list of segments. Each segment must have at least two pipe
        // fields for include and at least three for except, or the array index fails.
        List<Object> scopeList = new ArrayList<>(10);
        if (StringUtils.isNotEmpty(scopeStrs)) {
            String[] scopeStr = scopeStrs.split(";");
            for (String str : scopeStr) {
                // String.split drops trailing empty strings, so a segment ending in '|' has fewer
                // fields than its pipes suggest.
                String[] strs = str.split("\\|");
                if (scopeInclude.equals(scopeType)) {
                    BizRuleConfigImportAndExport.ConfigInclude configInclude = new BizRuleConfigImportAndExport.ConfigInclude();
                    configInclude.setDim(strs[0]);
                    String includeMember = getScopeMember(strs[1]);
                    configInclude.setMember(includeMember);
                    scopeList.add(configInclude);
                } else {
                    BizRuleConfigImportAndExport.ConfigExcept configExcept = new BizRuleConfigImportAndExport.ConfigExcept();
                    configExcept.setDim(strs[0]);
                    String exceptMember = getScopeMember(strs[2]);
                    configExcept.setMember(exceptMember);
                    scopeList.add(configExcept);
                }
            }
        }
        return scopeList;
    }

    /**
     * 通过数据库范围格式1转换为范围格式2
     *
     * @param str
     * @return
     */
    private static String getScopeMember(String str) {
        // Converts every comma-separated member and rejoins the results with commas. For example,
        // "A@1,B" becomes "A.<fn1>,B", and a value with no comma is converted as one member.
        if (str.contains(",")) {
            String[] members = str.split(",");
            StringBuilder sb = new StringBuilder();
            int count = 0;
            for (String member : members) {
                sb.append(getShowMember(member));
                if (count < members.length - 1) {
                    sb.append(",");
                }
                count++;
            }
            return sb.toString();
        } else {
            return getShowMember(str);
        }
    }

    /**
     * 将存储的范围成员（成员@范围）转换为显示格式（成员.范围函数名）
     *
     * @param str
     * @return
     */
    private static String getShowMember(String str) {
        // "member@scope" becomes "member." plus the function name that BizConfigRuleUtil maps to
        // the scope number. A value with no '@' is returned unchanged. Two or more '@' throw, and
        // a non-numeric scope throws NumberFormatException.
        String[] strs = str.split("@");
        if (strs.length == 2) {
            StringBuilder sb = new StringBuilder();
            sb.append(strs[0]).append(".").append(BizConfigRuleUtil.getFunctionNameByScope(Integer.parseInt(strs[1])));
            return sb.toString();
        } else if (strs.length == 1) {
            return str;
        } else {
            throw new KDBizException(ResManager.loadKDString("导出配置类规则范围格式错误。", "BizRuleExportHelper_3", "fi-bcm-formplugin"));
        }
    }

    /**
     * 通过逻辑条件List转换为逻辑条件对象List
     *
     * @param conditionStrs
     * @return
     */
    private static List<BizRuleConfigImportAndExport.ConfigCondition> getConditionByLogicCon(String conditionStrs) {
        List<BizRuleConfigImportAndExport.ConfigCondition> configConditionList = new ArrayList<>(10);
        if (StringUtils.isNotEmpty(conditionStrs)) {
            // Each ';'-separated condition is a '|'-separated record of five fields, or six when
            // it starts with a connector.
            String[] conditionStr = conditionStrs.split(";");
            for (String str : conditionStr) {
                String[] strs = str.split("\\|");
                BizRuleConfigImportAndExport.ConfigCondition condition = new BizRuleConfigImportAndExport.ConfigCondition();
                int firstCount = 0;
                // A one-character first field is read as a link symbol, so the record's real
                // fields start at index 1. Otherwise the record has no connector, and its fields
                // start at index 0.
                if (strs[0].length() == 1) {
                    condition.setConn(LinkSymbolEnum.getEnumByValue(strs[0]).getEngDes());
                    firstCount = 1;
                } else {
                    condition.setConn("");
                    condition.setDim(SysDimensionEnum.getDimNumberByMemberTreefrom(strs[0]));
                }
                configConditionList.add(dealCondition(firstCount, condition, strs));
            }
        }
        return configConditionList;
    }

    /**
     * 处理条件
     *
     * @param firstCount
     * @param condition
     * @param strs
     * @return
     */
    private static BizRuleConfigImportAndExport.ConfigCondition dealCondition(int firstCount, BizRuleConfigImportAndExport.ConfigCondition condition, String[] strs) {
        // The shared cursor advances through dimension, type, method, value and prior. With
        // firstCount 1, those are read from indexes 1 to 5; with firstCount 0, from 0 to 4.
        condition.setDim(SysDimensionEnum.getDimNumberByMemberTreefrom(strs[firstCount++]));
        condition.setType(strs[firstCount++]);
        int methodInt = firstCount++;
        condition.setMethod(CheckMethodEnum.getEnumByValue(strs[methodInt]).getExpress());
        // Method codes "3" and "4" store their operand in values and leave value empty. All other
        // codes do the reverse.
        if ("3".equals(strs[methodInt]) || "4".equals(strs[methodInt])) {
            condition.setValue("");
            condition.setValues(strs[firstCount++]);
        } else {
            condition.setValue(strs[firstCount++]);
            condition.setValues("");
        }
        condition.setPrior(strs[firstCount++]);
        return condition;
    }

    /**
     * 构建id和流程编码Map
     *
     * @param modelId
     * @param ruleIdSet
     * @return
     */
    private static Map<Long, String> getRuleIdProcessNumberMap(long modelId, Set<Long> ruleIdSet, Map<Long, String> idOrderMap) {
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        qFilter.and("bizrule", QCP.in, ruleIdSet.toArray());
        // Rows are sorted only by bizrule. Within one rule, the order of process numbers and
        // execsort values follows whatever order the query returns, and the two lists stay aligned
        // because they are appended in the same step.
        DynamicObjectCollection proCol = QueryServiceHelper.query("bcm_bizrulealloprocess", "member,bizrule,execsort", qFilter.toArray(), "bizrule");
        Map<Long, String> processMap = getAllProcess(modelId);
        Map<Long, String> idProNumMap = new HashMap(8);
        for (DynamicObject pro : proCol) {
            long ruleId = pro.getLong("bizrule");
            String proNumber = processMap.get(pro.getLong("member"));
            String order = pro.getString("execsort");
            // An allocation whose member is not among the model's process tree nodes is exported
            // as "None". Its execsort is still appended, so the positions stay aligned.
            if (proNumber == null) {
                proNumber = "None";
            }
            // The first row for a rule starts both strings, and later rows append ",value". For
            // example, rule 5 with rows (P1, 2) then (unknown, 4) yields Process "P1,None" and
            // Order "2,4".
            if (idProNumMap.get(ruleId) == null) {
                idProNumMap.put(ruleId, proNumber);
                idOrderMap.put(ruleId, order);
            } else {
                idProNumMap.put(ruleId, idProNumMap.get(ruleId) + "," + proNumber);
                idOrderMap.put(ruleId, idOrderMap.get(ruleId) + "," + order);
            }
        }
        return idProNumMap;
    }

    /**
     * 收集业务规则ID
     *
     * @param tempSet
     * @return
     */
    private static Set<Long> collectBizRuleId(DataSet tempSet) {
        // The Set removes the repeated ids produced by common rules that have several allocation
        // rows.
        Set<Long> idSet = new HashSet<>(8);
        try {
            Iterator<Row> it = tempSet.iterator();

            while (it.hasNext()) {
                Row next = it.next();
                idSet.add(next.getLong("id"));
            }
        } finally {
            // The passed DataSet is closed even if iteration fails, so the caller must pass a copy
            // it no longer needs.
            tempSet.close();
        }
        return idSet;
    }

    /**
     * 获得所有流程
     *
     * @param modelId
     * @return
     */
    private static Map<Long, String> getAllProcess(long modelId) {
        // Builds an id-to-number lookup of the model's process tree nodes, used to turn allocation
        // member ids into process numbers.
        QFilter qFilterProcess = new QFilter("model", QCP.equals, modelId);
        DynamicObjectCollection processDynamicList = QueryServiceHelper.query("bcm_processmembertree", "id,number", qFilterProcess.toArray());
        Map<Long, String> processMap = new HashMap<Long, String>(processDynamicList.size());
        for (DynamicObject process : processDynamicList) {
            processMap.put(process.getLong("id"), process.getString("number"));
        }
        return processMap;
    }

    /**
     * 获得所有业务规则
     *
     * @param modelId
     * @return
     */
    private static DataSet getAllBizRuleFromDB(long modelId) {
        // The query starts from the allocation entity, so a rule with no allocation row is never
        // exported. Rule columns are aliased so later DataSet operations can refer to them by
        // plain names.
        String selectField = "bizrule.id as id,bizrule.number as number,bizrule.name as name,bizrule.executeseq as executeseq,bizrule.description as description," +
                "bizrule.iscommon as iscommon,bizrule.content as content,bizrule.catalog as catalog,bizrule.defaultimport as defaultimport," +
                "bizrule.status as status,bizrule.type as type,bizrule.executetype as executetype,execsort";
        QFBuilder ruleBuilder = new QFBuilder();
        ruleBuilder.add("bizrule.model", QCP.equals, modelId);
        ruleBuilder.and("bizrule.deletestatus", QCP.equals, false);
        // Sorting by execsort gives common rules, which are not regrouped later, their export
        // order.
        return QueryServiceHelper.queryDataSet("BizRuleExportHelper", "bcm_bizrulealloprocess", selectField, ruleBuilder.toArray(), "execsort");

    }

    /**
     * 构建文件头内容
     *
     * @param userId
     * @return
     */
    private static StringBuilder buildFileHeadContent(long userId) {
        // The header is the fixed title line, a line with the export time and user name, and a
        // blank line. The rule blocks are appended after it.
        String userName = UserServiceHelper.getUsernameByUserid(userId);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentTime = dateFormat.format(new Date());
        String exportTimeAndUser = "// Exported at " + currentTime + " , by " + userName;
        StringBuilder head = new StringBuilder();
        head.append(comTitle).append("\n");
        head.append(exportTimeAndUser).append("\n");
        head.append("\n");
        return head;
    }
}
