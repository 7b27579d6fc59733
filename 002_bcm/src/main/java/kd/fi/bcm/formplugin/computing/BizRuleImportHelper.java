/*
 * Imports business rules for one model from a text file. The file is split on a header marker into
 * rule blocks, and each block is split again into a property section and a script section.
 * Properties are parsed into a key/value map and validated, then a rule entity, its process rows
 * and its template allocation rows are built in memory. For configuration-type rules, each JSON
 * logic item is turned into condition, scope and value functions and rendered as script;
 * script-type rules keep their text. Only after every block has been built does one transaction
 * delete the model's existing rules and save the new ones, so a validation failure leaves the
 * database untouched.
 */
package kd.fi.bcm.formplugin.computing;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ImportJsonServiceHelper;
import kd.fi.bcm.business.util.BizRuleUtil;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleTypeEnum;
import kd.fi.bcm.common.enums.rule.CheckMethodEnum;
import kd.fi.bcm.common.enums.rule.LinkSymbolEnum;
import kd.fi.bcm.common.enums.rule.OutputLogEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.logicconfig.expression.BizRuleIfCondition;
import kd.fi.bcm.computing.logicconfig.expression.BizRuleScope;
import kd.fi.bcm.computing.logicconfig.function.BizRuleFunction;
import kd.fi.bcm.computing.logicconfig.function.BizRuleFunctionIf;
import kd.fi.bcm.computing.logicconfig.function.BizRuleFunctionIfCondition;
import kd.fi.bcm.computing.logicconfig.function.BizRuleFunctionRuns;
import kd.fi.bcm.computing.logicconfig.function.BizRuleFunctionScope;
import kd.fi.bcm.computing.logicconfig.function.BizRuleFunctionV;
import kd.fi.bcm.formplugin.util.BizRuleSaveCheckUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 导入业务规则js工具类
 */
public class BizRuleImportHelper {
    /**
     * Regex alternation of the operators +, -, *, / and =. getJsExpressStr splits a formula on it
     * so that each operand can be checked for v( or getRate( calls.
     */
    private static final String OPERATORSTR = "\\+|-|\\*|/|=";

    /**
     * Shared logger that records the full exception when an import fails, while the user gets a
     * shorter message.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(BizRuleImportHelper.class.getClass());

    // 系统换行符
    private static final String lineSp = System.lineSeparator();

    /**
     * 导入业务规则文件
     *
     * @param formView 业务规则表单
     * @param url      文件路径
     * @return 异常信息
     */
    public static String importBizRule(IFormView formView, String url) {
        // Stays null on success, so a non-null return always means the import did not save.
        String errMsg = null;
        // modelId is cast straight to Long, so the caller must have put it as a Long; userId is
        // parsed from toString and so accepts a number or a numeric string.
        long modelId = (Long) formView.getFormShowParameter().getCustomParam("modelId");
        long userId = Long.parseLong(formView.getFormShowParameter().getCustomParam("userId").toString());

        // The whole file is read into one string before any splitting.
        String json = ImportJsonServiceHelper.loadTextFileString(url);

        // 先根据字符串进行拆分
        String[] data = json.split("//----------------------------规则属性定义----------------------------\n");
        // When the first header marker is absent, split returns the whole text as a single
        // element, so the alternative script-header marker is tried. Element 0 is the text before
        // the first marker and is ignored; each later element is one rule block.
        if (data.length == 1) {
            data = json.split("//----------------------------规则脚本属性定义----------------------------\n");
        }
        // Fewer than two pieces means neither marker was found anywhere in the file.
        if (data.length < 2) {
            // 文件有误
            errMsg = ResManager.loadKDString("文件格式有误。请参考导出的文件格式。", "BizRuleImportHelper_0", "fi-bcm-formplugin", new Object[]{});
        } else {
            // Any exception from building or saving is caught below and turned into the returned
            // message instead of propagating.
            try {
                // One slot per rule block; buildBizRuleObject writes into index order-1, so the
                // array keeps file order.
                DynamicObject[] bizRuleArray = new DynamicObject[data.length - 1];
                // Process assignment rows from every rule are collected into one list so they can
                // be saved in a single call.
                List<DynamicObject> processList = new ArrayList<>(10);
                // Template allocation rows from every rule are collected the same way.
                List<DynamicObject> locateSet = new ArrayList<>(10);
                // 记录本次导入的业务规则编码
                List<String> ruleNumberList = new ArrayList<>(data.length - 1);
                // The existing number-to-id map does two jobs: it lets a rule whose code is
                // already stored keep its id, and it tells saveRuleAndProcess whether anything
                // must be deleted.
                Map<String, Long> exitRuleMap = getExitRuleMap(modelId);

                // Building runs to completion, or throws, before the database is touched.
                buildAllBizRuleAndProcess(modelId, userId, data, bizRuleArray, processList, locateSet, exitRuleMap, ruleNumberList);
                //先删除已经存在的数据，再保存导入的数据
                saveRuleAndProcess(modelId, bizRuleArray, processList, locateSet, exitRuleMap);
            } catch (Exception e) {
                // The full exception goes to the log, while the message returned to the user is
                // built from the cause chain by ThrowableHelper.
                log.error(String.format(ResManager.loadKDString("导入业务规则异常：%s", "BizRuleImportHelper_22", "fi-bcm-formplugin", new Object[]{}), e));
                errMsg = String.format(ResManager.loadKDString("导入业务规则异常：%s", "BizRuleImportHelper_22", "fi-bcm-formplugin", new Object[]{}), ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 10));
            }
        }
        // Null when everything was saved, otherwise a localized message.
        return errMsg;
    }

    /**
     * 获取数据库中已经存在的
     */
    private static Map<String, Long> getExitRuleMap(long modelId) {
        // Loads the id and number of every rule in the model.
        DynamicObjectCollection allExitRuleArray = getAllBizRuleFromDB(modelId);
        Map<String, Long> exitRuleMap = new HashMap<>(allExitRuleArray.size());
        for (DynamicObject rule : allExitRuleArray) {
            // If two stored rows share a number, the later row's id wins.
            exitRuleMap.put(rule.getString("number"), rule.getLong("id"));
        }
        return exitRuleMap;
    }

    /**
     * Reads only id and number from the rule entity, filtered by model.
     */
    private static DynamicObjectCollection getAllBizRuleFromDB(long modelId) {
        String selectField = "id,number";
        QFBuilder ruleBuilder = new QFBuilder();
        ruleBuilder.add("model", "=", modelId);
        return QueryServiceHelper.query("bcm_bizruleentity", selectField, ruleBuilder.toArray());
    }

    /**
     * Walks the rule blocks in file order. ruleNumberList and ruleNameList are shared across
     * iterations to catch duplicates within the file, and the block index i becomes the rule's
     * execution sequence.
     */
    private static void buildAllBizRuleAndProcess(long modelId, long userId, String[] data, DynamicObject[] bizRuleArray, List<DynamicObject> processList, List<DynamicObject> locateList, Map<String, Long> exitRuleMap, List<String> ruleNumberList) {
        //process
        long processDimensionId = BizRuleUtil.getProcessDimensionId(modelId);
        //分配模板
        Map<String, Long> templateNumberAndIdMap = BizRuleUtil.getAllTemplateNumberAndIdMap(modelId);

        //校验规则名称是否重复
        List<String> ruleNameList = new ArrayList<>(data.length - 1);
        // Process member number-to-id map, used to resolve every Process code in the file.
        Map<String, Long> processMap = getAllProcess(modelId);
        // Starts at 1 because data[0] is the text before the first header.
        for (int i = 1; i < data.length; i++) {

            // 获取规则属性和规则脚本
            String[] rule = data[i].split("//------------------------------规则内容------------------------------\n");
            // Same fallback as the header: the alternative content marker is tried when the first
            // one is absent.
            if (rule.length == 1) {
                rule = data[i].split("//------------------------------规则脚本内容------------------------------\n");
            }
            // Exactly two parts are required. A script that contains the content marker again
            // gives three parts and is rejected.
            if (rule.length != 2) {
                // 脚本规则格式有误。
                throw new KDBizException(String.format(ResManager.loadKDString("脚本规则格式有误：%s", "BizRuleImportHelper_1", "fi-bcm-formplugin", new Object[]{}), data[i]));
            }

            // 校验规则参数
            Map<String, String> paramMap = new HashMap<>(8);
            // Fills paramMap or throws, so the calls below can rely on RuleCode, RuleName, Process
            // and Order being non-empty.
            validateRuleParam(paramMap, rule[0]);
            // Reuses the stored id for a code that already exists, so the re-saved rule keeps its
            // identity.
            long ruleId = getRuleId(exitRuleMap, paramMap);
            buildBizRuleObject(ruleId, modelId, userId, ruleNumberList, paramMap, rule[1], i, bizRuleArray, ruleNameList);
            // Process rows get the same ruleId, which links them to the rule built just above.
            setProcessAndOrder(paramMap, paramMap.get("RuleCode"), processList, processDimensionId, processMap, ruleId, modelId);
            //构建定位
            if (StringUtils.isNotEmpty(paramMap.get("Templates")) && StringUtils.isNotEmpty(paramMap.get("TemplateAction"))) {
                // Allocations are built only when both Templates and TemplateAction are present;
                // validateRuleParam has already checked that their counts match.
                setRuleTemplateAllocation(paramMap.get("Templates"), paramMap.get("TemplateAction"), templateNumberAndIdMap, locateList, ruleId, modelId, userId);
            }
        }
    }

    /**
     * Pairs templates with actions by position. For example, Templates "T1;T2" with TemplateAction
     * "Save,Open;Open" gives a T1 row with both flags true and a T2 row with only execwhenopen
     * true.
     */
    private static void setRuleTemplateAllocation(String templates, String templateAction, Map<String, Long> templateNumberAndIdMap, List<DynamicObject> locateList, long ruleId, long modelId, long userId) {
        String[] templateArray = templates.split(";");
        String[] templateActionArray = templateAction.split(";");
        for (int i = 0; i < templateArray.length; i++) {
            String tmpNumber = templateArray[i];
            Long tmpId = templateNumberAndIdMap.get(tmpNumber);
            // An unknown template number, or a non-positive id, is skipped silently rather than
            // rejected.
            if (tmpId == null || tmpId <= 0) {
                continue;
            }
            String currentTmpAction = templateActionArray[i];
            // Actions are comma-separated and trimmed. Only the exact, case-sensitive words Save
            // and Open set a flag; any other word is ignored.
            Set<String> actionSet = new HashSet<>(16);
            if (StringUtils.isNotEmpty(currentTmpAction)) {
                String[] split = currentTmpAction.split(",");
                for (String action : split) {
                    actionSet.add(action.trim());
                }
            }

            // One allocation row is created per resolved template, all pointing at the same rule.
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_brallocateentity");
            dynamicObject.set("model", modelId);
            dynamicObject.set("creator", userId);
            dynamicObject.set("createdate", TimeServiceHelper.now());
            dynamicObject.set("modifier", userId);
            dynamicObject.set("modifydate", TimeServiceHelper.now());
            // The execution sequence is fixed at "1" for every imported allocation.
            dynamicObject.set("execseq", "1");
            dynamicObject.set("template", tmpId);
            dynamicObject.set("bizrule", ruleId);
            dynamicObject.set("execwhensave", actionSet.contains("Save") ? Boolean.TRUE : Boolean.FALSE);
            dynamicObject.set("execwhenopen", actionSet.contains("Open") ? Boolean.TRUE : Boolean.FALSE);
            locateList.add(dynamicObject);
        }
    }

    private static long getRuleId(Map<String, Long> exitRuleMap, Map<String, String> paramMap) {
        // A code that already exists in the model keeps its stored id.
        if (exitRuleMap.get(paramMap.get("RuleCode")) != null) {
            return exitRuleMap.get(paramMap.get("RuleCode"));
        } else {
            // A code new to the model gets a freshly generated global id.
            return GlobalIdUtil.genGlobalLongId();
        }
    }

    /**
     * Runs the deletes and saves in one transaction. Any failure marks a rollback and is rethrown
     * as KDBizException, which importBizRule turns into its returned message.
     */
    private static void saveRuleAndProcess(long modelId, DynamicObject[] bizRuleArray, List<DynamicObject> processList, List<DynamicObject> locateList, Map<String, Long> exitRuleMap) {
        // 增加事务删除业务规则以及分配定义数据
        try (TXHandle tx = TX.required()) {
            try {
                // Deletes only when the model already had rules.
                if (exitRuleMap.size() > 0) {
                    QFilter modelFilter = new QFilter("model", "=", modelId);
                    // Process rows are limited to the ids of the model's existing rules.
                    QFilter qFilter = new QFilter("bizrule", "in", exitRuleMap.values());
                    DeleteServiceHelper.delete("bcm_bizrulealloprocess", new QFilter[]{modelFilter, qFilter});
                    // Every allocation row of the model is removed, not only those of rules named
                    // in the file.
                    DeleteServiceHelper.delete("bcm_brallocateentity", modelFilter.toArray());
                    // Every rule of the model is removed, including rules whose codes do not
                    // appear in the file. The rules that survive are therefore exactly those in
                    // the file.
                    DeleteServiceHelper.delete("bcm_bizruleentity", new QFilter[]{modelFilter});
                }

                //数组有些信息对象是空的
                List<DynamicObject> list = new ArrayList<>();
                for (DynamicObject dynamicObject : bizRuleArray) {
                    // Null slots are dropped so that only built rule objects are saved.
                    if (dynamicObject != null) {
                        list.add(dynamicObject);
                    }
                }
                if (CollectionUtils.isNotEmpty(list)) {
                    // The entity type is taken from the first element, so all elements must be
                    // rule entities.
                    SaveServiceHelper.save(list.get(0).getDataEntityType(), list.toArray());
                }
                // The entity type comes from the first process row, which requires at least one
                // process row to have been built across all rules.
                SaveServiceHelper.save(processList.get(0).getDataEntityType(), processList.toArray());
                // Allocations are optional, so this save is guarded by a size check.
                if (locateList.size() > 0) {
                    SaveServiceHelper.save(locateList.get(0).getDataEntityType(), locateList.toArray());
                }
                // The model's calculation status is refreshed inside the same transaction, after
                // the new data is saved.
                BizRuleHelper.updateCalculateStatus(String.valueOf(modelId));
            } catch (Exception e) {
                // Rolls back the deletes together with any partial saves.
                tx.markRollback();
                throw new KDBizException(ThrowableHelper.toString(e));
            }
        }
    }

    /**
     * Runs the duplicate checks before the grammar check. The code and name are added to the
     * shared lists even when the grammar check then fails, but that failure throws and ends the
     * whole import.
     */
    private static void buildBizRuleObject(long ruleId, long modelId, long userId, List<String> ruleNumberList, Map<String, String> paramMap, String ruleContent, int order, DynamicObject[] bizRuleArray, List<String> ruleNameList) {
        DynamicObject bizRule = BusinessDataServiceHelper.newDynamicObject("bcm_bizruleentity");

        // 校验规则编码是否重复
        checkRuleCodeIsExit(ruleNumberList, paramMap, bizRule);

        // 校验规则名称是否重复
        checkRuleNameIsExit(ruleNameList, paramMap);

        // 校验规则脚本语法。
        String errMsg = BizRuleSaveCheckUtil.checkScriptGrammar(ruleContent);
        // An empty result from the grammar check means the raw content passed; a non-empty one
        // becomes the error thrown in the else branch.
        if (StringUtils.isEmpty(errMsg)) {
            bizRule.set("id", ruleId);
            bizRule.set("number", paramMap.get("RuleCode"));
            bizRule.set("name", paramMap.get("RuleName"));
            // The execution sequence is the block's position in the file, starting at 1.
            bizRule.set("executeseq", order);
            bizRule.set("description", paramMap.get("Description"));
            // A rule is marked common only when Process is exactly None, ignoring case.
            bizRule.set("iscommon", "None".equalsIgnoreCase(paramMap.get("Process")));
            bizRule.set("deletestatus", false);
            // Status has already been checked to be Y or N, so Y maps to "1" and N to "2".
            bizRule.set("status", "Y".equalsIgnoreCase(paramMap.get("Status")) ? "1" : "2");
            bizRule.set("model", modelId);
            bizRule.set("runstatus", "3");
            bizRule.set("priority", 1);
            bizRule.set("creator", userId);
            bizRule.set("modifier", userId);
            bizRule.set("createtime", TimeServiceHelper.now());
            bizRule.set("modifytime", TimeServiceHelper.now());
            // AutoImported has been checked to be Y or N; Y is accepted only when Process is None.
            bizRule.set("defaultimport", "Y".equalsIgnoreCase(paramMap.get("AutoImported")));

            // RuleType is trimmed and compared with the configuration type's show number. A
            // missing RuleType, or any other value, falls through to the script branch.
            if (paramMap.get("RuleType") != null && BizRuleTypeEnum.CONFIG.getShowNumber().equals(paramMap.get("RuleType").trim())) {
                // For configuration rules the content is a JSON array of logic items, parsed with
                // fastjson.
                List<BizRuleConfigImportAndExport> list = JSON.parseObject(ruleContent, new TypeReference<List<BizRuleConfigImportAndExport>>() { }, new Feature[0]);

                List<DynamicObject> entryentityList = new ArrayList<>(list.size());
                for (BizRuleConfigImportAndExport importAndExport : list) {
                    String logicNumber = importAndExport.getLogicCode();
                    String logicName = importAndExport.getLogicName();
                    // The item's English log tag is mapped to the stored log type through
                    // OutputLogEnum.
                    String logicLog = OutputLogEnum.getEnumByengDesc(importAndExport.getLogTag()).getType();
                    // Each row is created from the entry collection's own type, so it matches the
                    // rule's entryentity schema.
                    DynamicObject dyo = new DynamicObject(bizRule.getDynamicObjectCollection("entryentity").getDynamicObjectType());

                    dyo.set("logic_number", logicNumber);
                    dyo.set("logic_name", logicName);
                    dyo.set("logic_log", logicLog);

                    // The condition list becomes a condition function, and its string form is
                    // stored on the row.
                    BizRuleFunction bizRuleFunctionIfCondition = new BizRuleFunctionIfCondition(getLogicConditionByStr(importAndExport.getCondition(), modelId));
                    dyo.set("logic_condition", bizRuleFunctionIfCondition.toString());

                    // The include and except lists are merged into scopes and bound to the model.
                    BizRuleFunction bizRuleFunctionScope = new BizRuleFunctionScope(getScopeByStr(importAndExport.getInclude(), importAndExport.getExcept()), modelId);

                    dyo.set("logic_scope", bizRuleFunctionScope.toString());
                    // Single quotes become double quotes before the expression is stored and
                    // converted. For example, v('A') becomes v("A"), which getVFormulaByStr later
                    // strips back to bare text.
                    String logic_expression = importAndExport.getExps().replaceAll("'", "\"");
                    dyo.set("logic_expression", logic_expression);
                    // The value function receives both the stored expression and its converted
                    // script form.
                    BizRuleFunction bizRuleFunctionV = new BizRuleFunctionV(logic_expression, getLogicJsByExpression(logic_expression));

                    BizRuleFunction bizRuleFunctionRuns = new BizRuleFunctionRuns(bizRuleFunctionScope, bizRuleFunctionV);

                    // The pieces nest as: if the condition holds, run the value within the scope.
                    // The log type, name and number are passed in for the generated script.
                    BizRuleFunction bizRuleFunctionIf = new BizRuleFunctionIf(bizRuleFunctionIfCondition, bizRuleFunctionRuns,
                            logicLog, logicName, logicNumber);
                    dyo.set("logic_js", bizRuleFunctionIf.generateScript());
                    entryentityList.add(dyo);
                }
                bizRule.set("entryentity", entryentityList);
                bizRule.set("type", BizRuleTypeEnum.CONFIG.getType());

                // The script is a comment header holding the rule's code, name, process and
                // description, followed by each row's generated script, separated by blank lines.
                StringBuilder sb = new StringBuilder();
                String script;

                sb.append("/**").append(lineSp).append(" * ").append(ResManager.loadKDString("配置规则编码 ", "BizRuleConfigSaveOp_0", "fi-bcm-opplugin", new Object[0])).append(bizRule.getString("number"));
                sb.append(lineSp).append(" * ").append(ResManager.loadKDString("配置规则名称 ", "BizRuleConfigSaveOp_1", "fi-bcm-opplugin", new Object[0])).append(bizRule.getString("name"));
                sb.append(lineSp).append(" * ").append(ResManager.loadKDString("分配过程 ", "BizRuleConfigSaveOp_2", "fi-bcm-opplugin", new Object[0])).append(bizRule.getString("alloprocessname"));
                sb.append(lineSp).append(" * ").append(ResManager.loadKDString("说明 ", "BizRuleConfigSaveOp_3", "fi-bcm-opplugin", new Object[0])).append(bizRule.getString("description")).append(lineSp).append(" */").append(lineSp).append(lineSp);

                for (DynamicObject lg : entryentityList) {
                    sb.append(lg.get("logic_js")).append(lineSp).append(lineSp);
                }
                script = sb.toString();

                // The same generated script is stored as both content and debug text.
                bizRule.set("content", script);

                bizRule.set("debug", script);
            } else {
                // Script rules store the imported text unchanged as both content and debug.
                bizRule.set("content", ruleContent);
                bizRule.set("debug", ruleContent);
                bizRule.set("type", BizRuleTypeEnum.SCRIPT.getType());
            }
            // The raw Templates string is kept on the rule as given in the file.
            bizRule.set("templatename", paramMap.get("Templates"));
            // ExecuteType is looked up by its show number, and the matching enum's code is stored.
            bizRule.set("executetype", BizRuleExecuteTypeEnum.getEnumByShowNumber(paramMap.get("ExecuteType")).getCode());

            // order starts at 1, so block i fills slot i-1.
            bizRuleArray[order - 1] = bizRule;
        } else {
            //脚本语法有错误：规则编码：%s
            throw new KDBizException(String.format(ResManager.loadKDString("规则编码：%1$s，%2$s", "BizRuleImportHelper_2", "fi-bcm-formplugin", new Object[]{}), paramMap.get("RuleCode"), errMsg));
        }
    }

    /**
     * Converts each imported condition into a BizRuleIfCondition. The INCLUDE and NOT_INCLUDE
     * methods take the multi-value list; every other method takes the single value.
     */
    private static List<BizRuleIfCondition> getLogicConditionByStr(List<BizRuleConfigImportAndExport.ConfigCondition> condition, long modelId) {
        List<BizRuleIfCondition> list = new ArrayList<>(10);
        for (BizRuleConfigImportAndExport.ConfigCondition configCondition : condition) {
            BizRuleIfCondition bizRuleIfCondition = new BizRuleIfCondition();
            bizRuleIfCondition.setLinkSymbol(LinkSymbolEnum.getEnumByEngDes(configCondition.getConn()));
            bizRuleIfCondition.setDimension(SysDimensionEnum.getEnumByNumber(configCondition.getDim()));
            bizRuleIfCondition.setConditionNumber(configCondition.getType());
            if (CheckMethodEnum.INCLUDE.getExpress().equals(configCondition.getMethod()) || CheckMethodEnum.NOT_INCLUDE.getExpress().equals(configCondition.getMethod())) {
                bizRuleIfCondition.setMultiConditionContentNumber(configCondition.getValues());
            } else {
                bizRuleIfCondition.setConditionContentNumber(configCondition.getValue());
            }
            bizRuleIfCondition.setMethod(CheckMethodEnum.getEnumByExpress(configCondition.getMethod()));
            // prior must parse as an integer; a non-numeric value throws NumberFormatException,
            // which aborts the import through importBizRule's catch.
            bizRuleIfCondition.setPriority(Integer.parseInt(configCondition.getPrior()));
            bizRuleIfCondition.setModelId(modelId);

            list.add(bizRuleIfCondition);
        }
        return list;
    }

    /**
     * 从规则公式（可能为一条或多条公式）中拼装成js
     */
    private static String getLogicJsByExpression(String logic_expression) {
        // Splits on ";", converts each formula and rejoins with ";". Trailing empty pieces are
        // dropped by split, so "A=v(B);" yields a single formula with no trailing separator.
        String[] formulaStrs = logic_expression.split(";");
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (String formulaStr : formulaStrs) {
            sb.append(getJsExpressStr(formulaStr));
            // The separator is added between formulas only, never after the last one.
            if (count != formulaStrs.length - 1) {
                sb.append(";");
            }
            count++;
        }
        return sb.toString();
    }

    /**
     * Splits the formula on operators and maps each operand that contains getRate( or v( to its
     * rewritten form; when an operand contains both, the v( rewrite overwrites the other. Each key
     * is then replaced literally throughout the formula. For example, v("A")+v("B") splits into
     * v("A") and v("B"), which become v('A') and v('B'), giving v('A')+v('B').
     */
    private static String getJsExpressStr(String formulaStr) {
        // 以运算符号对公式进行拆分，并把字符和公式对应起来
        Map<String, String> replaceMap = new HashMap<>(16);

        String[] strs = formulaStr.split(OPERATORSTR);
        for (String str : strs) {
            if (str.contains("getRate(")) {
                replaceMap.put(str, BizRuleConfigPlugin.getTemporaryStr(str));
            }
            if (str.contains("v(")) {
                replaceMap.put(str, getVFormulaByStr(str));
            }
        }

        for (Map.Entry<String, String> entry : replaceMap.entrySet()) {
            String k = entry.getKey();
            String v = entry.getValue();
            // Keys can only be operands that matched one of the checks above, and String.replace
            // swaps every literal occurrence of the key.
            if (k.contains("v(") || k.contains("getRate(") || k.contains("V(")) {
                formulaStr = formulaStr.replace(k, v);
            }
        }

        return formulaStr;

    }

    /**
     * 获取v(  )表达式
     */
    private static String getVFormulaByStr(String str) {
        // 去掉双引号
        str = str.replaceAll("\"", "");

        StringBuilder sb = new StringBuilder();
        // When the operand refers to the last year end, last year or last period, the quoted part
        // runs from just after v( up to and including the first "()" that is followed by ")".
        if (str.contains("getLastYearEnd()") || str.contains("FY@ctx.FY.lastYear()") || str.contains("getLastPeriod()")) {
            sb.append(str, 0, str.indexOf("v(") + 2).append("'").append(str, str.indexOf("v(") + 2, str.indexOf("())") + 2).append("'");
        } else {
            // Otherwise the quoted part stops at the first ")". For example, after the quotes are
            // removed, v(A@B) becomes v('A@B'). Text before v( is kept as is.
            sb.append(str, 0, str.indexOf("v(") + 2).append("'").append(str, str.indexOf("v(") + 2, str.indexOf(")")).append("')");
        }
        return sb.toString();
    }

    /**
     * Each include entry becomes a scope. Each except entry sets the exclude members on every
     * scope with the same dimension; if no scope matches, an exclude-only scope is appended. For
     * example, include Entity plus except Entity and Account gives an Entity scope with both
     * include and exclude members, and an Account scope with exclude members only.
     */
    private static List<BizRuleScope> getScopeByStr(List<BizRuleConfigImportAndExport.ConfigInclude> include, List<BizRuleConfigImportAndExport.ConfigExcept> except) {
        List<BizRuleScope> list = new ArrayList<>(10);
        for (BizRuleConfigImportAndExport.ConfigInclude configInclude : include) {
            BizRuleScope bizRuleScope = new BizRuleScope();
            bizRuleScope.setDimension(configInclude.getDim());
            bizRuleScope.setIncludeNumber(getMemberByConfigStr(configInclude.getMember()));
            list.add(bizRuleScope);
        }

        // resultList is the same list object, so exclude-only scopes appended here are also seen
        // by later except entries in the inner loop.
        List<BizRuleScope> resultList = list;
        for (BizRuleConfigImportAndExport.ConfigExcept configExcept : except) {
            // Stays TRUE only when no existing scope had the except entry's dimension.
            Boolean flag = Boolean.TRUE;
            for (BizRuleScope bizRuleScope : list) {
                if (bizRuleScope.getDimension().equals(configExcept.getDim())) {
                    bizRuleScope.setExcludeNumber(getMemberByConfigStr(configExcept.getMember()));
                    flag = Boolean.FALSE;
                }
            }
            if (flag) {
                BizRuleScope exceptBizRuleScop = new BizRuleScope();
                exceptBizRuleScop.setDimension(configExcept.getDim());
                exceptBizRuleScop.setExcludeNumber(getMemberByConfigStr(configExcept.getMember()));
                resultList.add(exceptBizRuleScop);
            }
        }

        return resultList;
    }

    /**
     * Converts each comma-separated member and rejoins them with commas. For example,
     * "A.children(),B" becomes "A@20,B".
     */
    private static String getMemberByConfigStr(String member) {
        String[] members = member.split(",");
        //需要把member拼接成逻辑脚本的格式
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (String str : members) {
            sb.append(changeToLogicScopeMember(str));
            if (count < members.length - 1) {
                sb.append(",");
            }
            count++;
        }
        return sb.toString();
    }

    private static String changeToLogicScopeMember(String str) {
        // Splitting on "." means a member number that itself contains a dot gives more than two
        // parts and is rejected below.
        String[] strs = str.split("\\.");
        StringBuilder sb = new StringBuilder();
        // Number.function form: children(), base() and hierarchy() each get their own suffix, and
        // any other function text gets "@40".
        if (strs.length == 2) {
            if (strs[1].equals("children()")) {
                return sb.append(strs[0]).append("@20").toString();
            } else if (strs[1].equals("base()")) {
                return sb.append(strs[0]).append("@90").toString();
            } else if (strs[1].equals("hierarchy()")) {
                return sb.append(strs[0]).append("@50").toString();
            } else {
                return sb.append(strs[0]).append("@40").toString();
            }
        } else if (strs.length == 1) {
            // A plain member number passes through unchanged.
            return str;
        } else {
            //导入的配置类规则范围格式错误。
            throw new KDBizException(ResManager.loadKDString("导入的配置类规则范围格式错误。", "BizRuleImportHelper_23", "fi-bcm-formplugin", new Object[]{}));
        }
    }

    private static Map<String, Long> getAllProcess(long modelId) {
        // 校验process在系统中是否存在。
        QFilter qFilterProcess = new QFilter("model", "=", modelId);
        // Processes are limited to the model and exclude members whose storagetype is "3".
        qFilterProcess.and(new QFilter("storagetype", "!=", "3"));

        DynamicObjectCollection processDynamicList = QueryServiceHelper.query("bcm_processmembertree", "id,number", qFilterProcess.toArray());
        Map<String, Long> processMap = new HashMap<>(processDynamicList.size());
        for (DynamicObject process : processDynamicList) {
            // A duplicate number keeps the later row's id.
            processMap.put(process.getString("number"), process.getLong("id"));
        }
        return processMap;
    }

    /**
     * 设置业务规则的过程定义以及执行顺序
     *
     * @param paramMap          业务规则所有属性
     * @param ruleCode          规则编码
     * @param processList       所有过程定义
     * @param processDimensionId 过程的维度id
     * @param processMap        系统中所有的过程定义
     * @param ruleId            业务规则id
     * @param modelId           模型id
     */
    private static void setProcessAndOrder(Map<String, String> paramMap, String ruleCode, List<DynamicObject> processList, long processDimensionId, Map<String, Long> processMap, long ruleId, long modelId) {
        // 校验。process和order是否对应。以及是否小于0
        String process = paramMap.get("Process");
        // Both values have been checked non-empty by validateRuleParam, so the splits below do not
        // run on null.
        String order = paramMap.get("Order");

        // 过程存在None时，只能单独存在。
        if (!"None".equalsIgnoreCase(process)) {
            // The contains check is case-sensitive and matches substrings. "None,P1" is rejected
            // here, while "none,P1" passes and its "none" element becomes member -1 later.
            if (process.contains("None")) {
                // Process里None与其他过程不能共存。出错的业务规则编码：%s
                throw new KDBizException(String.format(ResManager.loadKDString("Process里None与其他过程不能共存。出错的业务规则编码：%s", "BizRuleImportHelper_3", "fi-bcm-formplugin", new Object[]{}), ruleCode));
            }
        }

        // Process and Order pair by position. For example, Process "P1,P2" with Order "2,1" gives
        // P1 with execsort "2" and P2 with execsort "1".
        String[] processArray = process.split(",");
        String[] orderArray = order.split(",");

        if (processArray.length != orderArray.length) {
            // Process和Order的个数不相等。出错的业务规则编码：%s
            throw new KDBizException(String.format(ResManager.loadKDString("Process和Order的个数不相等。出错的业务规则编码：%s", "BizRuleImportHelper_4", "fi-bcm-formplugin", new Object[]{}), ruleCode));
        }

        // Validates the orders and rejects duplicate processes before any row is built, so a bad
        // rule adds no rows.
        checkProcessOrder(ruleCode, processArray, orderArray);
        // 构建业务规则过程定义对象
        buildRuleProcessObject(processList, processDimensionId, processMap, ruleId, modelId, processArray, orderArray, ruleCode);
    }

    /**
     * 设置删除且需要分配的业务规则Id。
     *
     * @param ruleId               业务规则id
     * @param delAllocateIdList    删除且需要分配处理的业务规则Id清单
     * @param processArray 过程定义数组
     */
    private static void setDelAllocateIdList(long ruleId, List<Long> delAllocateIdList, String[] processArray) {
        // Adds the rule id unless any process equals EIRpt or ERAdj, ignoring case.
        boolean hasSpecialProcess = false;
        for (String pro : processArray) {
            if ("EIRpt".equalsIgnoreCase(pro) || "ERAdj".equalsIgnoreCase(pro)) {
                hasSpecialProcess = true;
                break;
            }
        }

        //规则的过程包含EIRpt或者ERAdj时，不加入清单
        if (!hasSpecialProcess) {
            delAllocateIdList.add(ruleId);
        }
    }

    private static void checkProcessOrder(String ruleCode, String[] processArray, String[] orderArray) {
        // The explicit throw and any NumberFormatException both land in the catch below, which
        // rethrows the same message. Values such as "0", "-1" and "x" are therefore all reported
        // the same way.
        try {
            for (String o : orderArray) {
                if (Integer.parseInt(o) < 1) {
                    // Order的值必须是大于0的数字。出错的业务规则编码：%s
                    throw new KDBizException(String.format(ResManager.loadKDString("Order的值必须是大于0的数字。出错的业务规则编码：%s", "BizRuleImportHelper_5", "fi-bcm-formplugin", new Object[]{}), ruleCode));
                }
            }
        } catch (Exception e) {
            // Order的值必须是大于0的数字。出错的业务规则编码：%s
            throw new KDBizException(String.format(ResManager.loadKDString("Order的值必须是大于0的数字。出错的业务规则编码：%s", "BizRuleImportHelper_5", "fi-bcm-formplugin", new Object[]{}), ruleCode));
        }

        // Duplicates are found by exact string match, so "P1" and "p1" count as different
        // processes. Repeated Order values are not checked.
        Set<String> processSet = new HashSet<>(processArray.length);
        for (String pro : processArray) {
            processSet.add(pro);
        }

        if (processArray.length != processSet.size()) {
            // Process中有重复的过程编码。出错的业务规则编码：%s
            throw new KDBizException(String.format(ResManager.loadKDString("Process中有重复的过程编码。出错的业务规则编码：%s", "BizRuleImportHelper_6", "fi-bcm-formplugin", new Object[]{}), ruleCode));
        }
    }


    private static void buildRuleProcessObject(List<DynamicObject> processList, long processDimensionId, Map<String, Long> processMap, long ruleId, long modelId, String[] processArray, String[] orderArray, String ruleCode) {
        for (int i = 0; i < processArray.length; i++) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_bizrulealloprocess");
            obj.set("bizrule", ruleId);
            obj.set("dimension", processDimensionId);
            // None, in any case, is stored as member -1 instead of being looked up.
            if ("None".equalsIgnoreCase(processArray[i])) {
                obj.set("member", -1);
            } else {
                // A process code absent from the model's non-excluded process members stops the
                // import.
                if (processMap.get(processArray[i]) == null) {
                    // 过程编码不存在。出错的业务规则编码：%s
                    throw new KDBizException(String.format(ResManager.loadKDString("过程编码不存在。出错的业务规则编码：%s", "BizRuleImportHelper_7", "fi-bcm-formplugin", new Object[]{}), ruleCode));
                } else {
                    obj.set("member", processMap.get(processArray[i]));
                }
            }
            obj.set("model", modelId);
            // The order is stored as the text from the file, already checked to parse as an
            // integer of at least 1.
            obj.set("execsort", orderArray[i]);
            processList.add(obj);
        }
    }

    /**
     * 校验规则编号是否重复
     *
     * @param ruleNumberList  编码清单
     */
    private static void checkRuleCodeIsExit(List<String> ruleNumberList, Map<String, String> paramMap, DynamicObject bizRule) {
        // Compares only against codes seen earlier in this file; codes already stored in the
        // database are handled by id reuse.
        String ruleCode = paramMap.get("RuleCode");
        if (ruleNumberList.contains(ruleCode)) {
            // 编码重复：%s
            throw new KDBizException(String.format(ResManager.loadKDString("编码重复：%s", "BizRuleImportHelper_8", "fi-bcm-formplugin", new Object[]{}), ruleCode));
        }
        // The code is recorded only after it passes, so the first block with a given code wins and
        // later ones throw.
        ruleNumberList.add(ruleCode);
    }

    /**
     * 校验规则名称是否重复
     *
     * @param ruleNameList     名称清单
     */
    private static void checkRuleNameIsExit(List<String> ruleNameList, Map<String, String> paramMap) {
        // Names are compared exactly and only within this file.
        String ruleName = paramMap.get("RuleName");
        if (ruleNameList.contains(ruleName)) {
            // 名称重复。出错的业务规则编码：%s
            throw new KDBizException(String.format(ResManager.loadKDString("名称重复。出错的业务规则编码：%s", "BizRuleImportHelper_9", "fi-bcm-formplugin", new Object[]{}), paramMap.get("RuleCode")));
        }
        ruleNameList.add(ruleName);
    }

    /**
     * 校验业务规则属性
     *
     * @param paramMap 属性参数
     * @param paramStr 属性字符串。根据"\n"拆分
     */
    private static void validateRuleParam(Map<String, String> paramMap, String paramStr) {
        // Each property line has the form {Key}value. For example, "{RuleCode} R001" gives key
        // "RuleCode" and value "R001".
        String errMsg = null;
        try {
            // Lines are split on "\n" only; a trailing "\r" is removed from values by the trim
            // below.
            String[] params = paramStr.split("\n");

            for (String param : params) {
                int pos = param.indexOf("}");
                // A line without "}" gives -1 and fails this check, so a blank line inside the
                // property section is an error. A key shorter than two characters also fails.
                if (pos <= 2) {
                    // The empty string only flags a failure; the real message is built at the end
                    // from the whole property text.
                    errMsg = "";
                    break;
                } else {
                    // A key that appears twice keeps its last value, and keys not checked below
                    // are kept but never read.
                    paramMap.put(param.substring(1, pos), param.substring(pos + 1).trim());
                }
            }
        } catch (Exception e) {
            errMsg = "";
        }

        // At least nine distinct keys are required. Even after a bad line, the field checks still
        // run if nine keys were already parsed, and the generic error is thrown only after them.
        if (paramMap.size() < 9) {
            errMsg = "";
        } else {
            // RuleCode
            String ruleCode = paramMap.get("RuleCode");
            // The whole property text goes into this message because there is no code to name yet.
            if (StringUtils.isEmpty(ruleCode)) {
                // RuleCode属性不存在或值为空：%s
                throw new KDBizException(String.format(ResManager.loadKDString("RuleCode属性不存在或值为空：%s", "BizRuleImportHelper_10", "fi-bcm-formplugin", new Object[]{}), paramStr));
            }

            // RuleName
            if (StringUtils.isEmpty(paramMap.get("RuleName"))) {
                // RuleName属性不存在或值为空。出错的业务规则编码：%s
                throw new KDBizException(String.format(ResManager.loadKDString("RuleName属性不存在或值为空。出错的业务规则编码：%s", "BizRuleImportHelper_11", "fi-bcm-formplugin", new Object[]{}), ruleCode));
            }

            // Process
            if (StringUtils.isEmpty(paramMap.get("Process"))) {
                // Process属性不存在或值为空。出错的业务规则编码：%s
                throw new KDBizException(String.format(ResManager.loadKDString("Process属性不存在或值为空。出错的业务规则编码：%s", "BizRuleImportHelper_12", "fi-bcm-formplugin", new Object[]{}), ruleCode));
            }

            // Order
            if (StringUtils.isEmpty(paramMap.get("Order"))) {
                // Order属性不存在或值为空。出错的业务规则编码：%s
                throw new KDBizException(String.format(ResManager.loadKDString("Order属性不存在或值为空。出错的业务规则编码：%s", "BizRuleImportHelper_13", "fi-bcm-formplugin", new Object[]{}), ruleCode));
            }

            // Description
            if (paramMap.get("Description") == null) {
                // Description属性不存在。出错的业务规则编码：%s
                throw new KDBizException(String.format(ResManager.loadKDString("Description属性不存在。出错的业务规则编码：%s", "BizRuleImportHelper_14", "fi-bcm-formplugin", new Object[]{}), ruleCode));
            }

            // AutoImported
            if (paramMap.get("AutoImported") == null || !("Y".equalsIgnoreCase(paramMap.get("AutoImported")) || "N".equalsIgnoreCase(paramMap.get("AutoImported")))) {
                // AutoImported属性的值必须是"Y"或者"N"。出错的业务规则编码：%s
                throw new KDBizException(String.format(ResManager.loadKDString("AutoImported属性的值必须是\"Y\"或者\"N\"。出错的业务规则编码：%s", "BizRuleImportHelper_15", "fi-bcm-formplugin", new Object[]{}), ruleCode));
            }

            // Status
            if (paramMap.get("Status") == null || !("Y".equalsIgnoreCase(paramMap.get("Status")) || "N".equalsIgnoreCase(paramMap.get("Status")))) {
                // Status属性的值必须是"Y"或者"N"。出错的业务规则编码：%s
                throw new KDBizException(String.format(ResManager.loadKDString("Status属性的值必须是\"Y\"或者\"N\"。出错的业务规则编码：%s", "BizRuleImportHelper_18", "fi-bcm-formplugin", new Object[]{}), ruleCode));
            }
            //Templates和TemplateAction都不为空时，两者的个数必须一致
            if (StringUtils.isNotEmpty(paramMap.get("Templates")) && StringUtils.isNotEmpty(paramMap.get("TemplateAction"))) {
                // Compares counts after splitting on ";"; the same index pairing is used in
                // setRuleTemplateAllocation.
                String templates = paramMap.get("Templates");
                String templateAction = paramMap.get("TemplateAction");
                String[] temArray = templates.split(";");
                String[] temActionArray = templateAction.split(";");
                if (temArray.length != temActionArray.length) {
                    //Templates和TemplateAction属性映射关系不一致 。出错的业务规则编码：%s
                    throw new KDBizException(String.format(ResManager.loadKDString("Templates和TemplateAction属性映射关系不一致 。出错的业务规则编码：%s", "BizRuleImportHelper_21", "fi-bcm-formplugin", new Object[]{}), ruleCode));
                }
            }
            // Process为None时，AutoImported属性的值由业务规则决定
            // Process不为None时，AutoImported值只能为"N"
            if (!"None".equalsIgnoreCase(paramMap.get("Process")) && "Y".equalsIgnoreCase(paramMap.get("AutoImported"))) {
                // Process不为None时，AutoImported值只能为"N"。出错的业务规则编码：%s
                throw new KDBizException(String.format(ResManager.loadKDString("Process不为None时，AutoImported值只能为\"N\"。出错的业务规则编码：%s", "BizRuleImportHelper_16", "fi-bcm-formplugin", new Object[]{}), ruleCode));
            }
        }

        // Reached with errMsg set only by a parse failure or by too few keys; every field-specific
        // problem has already thrown.
        if (errMsg != null) {
            // 规则脚本属性定义有误：%s
            throw new KDBizException(String.format(ResManager.loadKDString("规则脚本属性定义有误：%s", "BizRuleImportHelper_17", "fi-bcm-formplugin", new Object[]{}), paramStr));
        }
    }
}
