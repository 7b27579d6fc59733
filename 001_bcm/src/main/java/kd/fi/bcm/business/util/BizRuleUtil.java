/*
 * Helpers for a model's business rules. They check whether rules are enabled for the whole model
 * and whether one rule is enabled, create execution records, submit all of a model's rules as a
 * new version, look up dimension and template ids, and validate a rule number. Rule-level checks
 * load the rule's model and defer to the model-level check, which caches its answer per model in
 * ThreadCache. Submission reads the latest global-enable record and copies each non-deleted rule
 * into a version entity numbered one above it. It then disables that record and saves a newer
 * enabled one.
 */
package kd.fi.bcm.business.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.BizRuleCatalogServiceHelper;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;

public class BizRuleUtil {

    /**
     * 校验业务规则整体启用状态
     *
     * @return true 启用 | false 禁用
     */
    public static boolean checkGlobalEnable(Object bizRuleId) {
        // Only the rule's model is read; the enable decision itself comes from the model-level
        // check.
        QFilter filter = new QFilter("id", "=", bizRuleId);
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("bcm_bizruleentity", "model", new QFilter[]{filter});
        return BizRuleUtil.checkGlobalEnableByModel(obj.getLong("model"));
    }


    /**
     * 校验业务规则整体启用状态
     *
     * @return true 启用 | false 禁用
     */
    public static boolean checkGlobalEnableByModel(Object modelId) {
        // Enabled means a global-enable record exists for the model with globalenable set to true.
        boolean isTrue = true;
        // The answer is kept in ThreadCache under "ruleGlobal_" plus the model id, so later calls
        // with that key reuse it instead of querying again.
        return (Boolean) ThreadCache.get("ruleGlobal_" + modelId, () -> {
            QFilter filter = new QFilter("model", "=", modelId);
            QFilter filter2 = new QFilter("globalenable", "=", isTrue);
            return QueryServiceHelper.exists("bcm_bizruleglobalenable", new QFilter[]{filter, filter2});
        });
    }


    /**
     * 校验业务规则以及整体启用状态
     *
     * @return true 启用 | false 禁用
     */
    public static boolean isBizRuleEnable(Object bizRuleId) {
        QFilter filter = new QFilter("id", "=", bizRuleId);
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("bcm_bizruleentity", "model.id, status", new QFilter[]{filter});
        // A rule is enabled only when its model is enabled as a whole and its own status is true;
        // the non-short-circuit & evaluates both sides.
        return BizRuleUtil.checkGlobalEnableByModel(obj.getLong("model.id")) & obj.getBoolean("status");
    }

    /**
     * 创建业务规则执行记录
     *
     * @param bizRuleIds 规则Id
     * @param modelId    模型id
     * @return DynamicObject[]
     */
    public static DynamicObject[] createExecRecord(Object[] bizRuleIds, Object modelId) {
        // One execution record per rule id, in the same order, all saved in one call whose result
        // is returned.
        DynamicObject[] execInfos = new DynamicObject[bizRuleIds.length];
        for (int i = 0; i < bizRuleIds.length; i++) {
            // 状态为执行中
            execInfos[i] = BusinessDataServiceHelper.newDynamicObject("bcm_brexecuteinfoentity");
            setExecRecord(execInfos[i], modelId, bizRuleIds[i]);
        }
        return SaveServiceHelper.save(execInfos);
    }


    /**
     * 设置执行记录
     */
    private static void setExecRecord(DynamicObject execInfo, Object modelId, Object bizRuleId) {
        // Start time is the current time in milliseconds, status starts as EXECUTING, and the
        // executor is the user of the current request.
        execInfo.set("bizrule", bizRuleId);
        execInfo.set("model", modelId);
        execInfo.set("starttime", System.currentTimeMillis());
        execInfo.set("execstatus", BRExecStatusEnum.EXECUTING.getIndex());
        execInfo.set("executor", RequestContext.get().getUserId());
    }


    /**
     * 将当前体系未删除的业务规则提交为新版本，并禁用业务规则整体启用记录
     * 处于整体禁用状态的业务规则无法提交
     */
    public static void globalDisableBizRule(String modelId, AbstractFormPlugin plugin) {
        boolean isTrue = true;
        boolean isFalse = false;
        QFilter filter = new QFilter("model", "=", Long.parseLong(modelId));
        QFilter filterStatus = new QFilter("deletestatus", "=", isFalse);
        // Only the record with the highest version is loaded.
        DynamicObject[] rec = BusinessDataServiceHelper.load("bcm_bizruleglobalenable", "id, model, version, globalenable", new QFilter[]{filter}, "version desc", 1);
        if (rec == null || rec.length == 0) {
            // With no record yet, preBizRuleGlobalEnable is called for the model before the query
            // below is repeated; rec[0] is then read without a further length check.
            BizRuleCatalogServiceHelper.preBizRuleGlobalEnable(Long.parseLong(modelId));
        }
        rec = BusinessDataServiceHelper.load("bcm_bizruleglobalenable", "id, model, version, globalenable", new QFilter[]{filter}, "version desc", 1);
        // Submission is refused while the latest record is disabled, and nothing is changed.
        if (!rec[0].getBoolean("globalenable")) {
            plugin.getView().showTipNotification(ResManager.loadKDString("当前体系的所有业务规则处于“整体禁用”状态，不可以提交业务规则。", "BizRuleUtil_0", "fi-bcm-business", new Object[0]));
            return;
        }
        // Only rules of this model whose deletestatus is false are submitted.
        DynamicObject[] ruleArray = BusinessDataServiceHelper.load("bcm_bizruleentity",
                "id, name, number, description, generate, catalog, scatalog, status, modifier, model, creator, org, content, modifytime, createtime, executeseq, processcatalog, issyspreset, deletestatus, debug, runstatus",
                new QFilter[]{filter, filterStatus});

        // A model with no such rules gets a tip, and nothing is saved.
        if (ruleArray.length <= 0) {
            plugin.getView().showTipNotification(ResManager.loadKDString("当前体系的无任何业务规则。", "BizRuleUtil_1", "fi-bcm-business", new Object[0]));
            return;
        }
        DynamicObject[] versions = new DynamicObject[ruleArray.length];
        for (int i = 0; i < ruleArray.length; i++) {
            // 1. 提交规则到版本
            versions[i] = BusinessDataServiceHelper.newDynamicObject("bcm_bizruleversion");
            // Each version gets a fresh global id, which is also written into its scatalog entries
            // below.
            long id = GlobalIdUtil.genGlobalLongId();
            versions[i].set("id", id);
            versions[i].set("name", ruleArray[i].get("name"));
            versions[i].set("number", ruleArray[i].get("number"));
            versions[i].set("description", ruleArray[i].get("description"));
            versions[i].set("generate", ruleArray[i].get("generate"));
            // Reference fields are copied as ids, for example catalog.id, while plain fields are
            // copied as values.
            versions[i].set("catalog", ruleArray[i].get("catalog.id"));

            // 方案分录
            DynamicObjectCollection scatalogs = versions[i].getDynamicObjectCollection("scatalog");
            // The scatalog entries are rebuilt as new rows of the version's own entry type,
            // keeping each source entry's fbasedataid_id.
            for (DynamicObject scen : ruleArray[i].getDynamicObjectCollection("scatalog")) {
                DynamicObject object = new DynamicObject(scatalogs.getDynamicObjectType());
                object.set("fbasedataid", id);
                object.set("fbasedataid_id", scen.get("fbasedataid_id"));
                scatalogs.add(object);
            }

            versions[i].set("status", ruleArray[i].get("status"));
            versions[i].set("modifier", ruleArray[i].get("modifier.id"));
            versions[i].set("model", ruleArray[i].get("model.id"));
            versions[i].set("creator", ruleArray[i].get("creator.id"));
            versions[i].set("org", ruleArray[i].get("org.id"));
            versions[i].set("content", ruleArray[i].get("content"));
            versions[i].set("modifytime", ruleArray[i].get("modifytime"));
            versions[i].set("createtime", ruleArray[i].get("createtime"));
            versions[i].set("executeseq", ruleArray[i].get("executeseq"));
            versions[i].set("processcatalog", ruleArray[i].get("processcatalog.id"));
            versions[i].set("issyspreset", ruleArray[i].get("issyspreset"));
            versions[i].set("deletestatus", ruleArray[i].get("deletestatus"));
            versions[i].set("debug", ruleArray[i].get("debug"));
            versions[i].set("runstatus", ruleArray[i].get("runstatus"));
            // Every copy gets the latest record's version plus one; with version 3 the copies are
            // version 4.
            versions[i].set("version", rec[0].getInt("version") + 1);
        }

        // 2. 将当前“业务规则整体启用”记录设置为禁用,新增下一版本的启用记录,并保存
        rec[0].set("globalenable", isFalse);
        DynamicObject recNew = BusinessDataServiceHelper.newDynamicObject("bcm_bizruleglobalenable");
        recNew.set("model", modelId);
        recNew.set("version", rec[0].getInt("version") + 1);
        recNew.set("globalenable", isTrue);
        recNew.set("name", TimeServiceHelper.formatUserNow());
        // The new record is saved before the old one is stored as disabled, and the success tip is
        // shown before the rule versions are saved.
        SaveServiceHelper.save(new DynamicObject[]{recNew});
        SaveServiceHelper.save(rec);
        plugin.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "BizRuleUtil_2", "fi-bcm-business", new Object[0]));
        if (versions.length > 0) {
            // The whole batch is saved under the type of the first version.
            BusinessDataServiceHelper.save(versions[0].getDynamicObjectType(), versions);
        }
    }

    /**
     * 获取期间维度的id
     */
    public static long getPeriodDimensionId(Object modelId) {
        // The period dimension is the model's bcm_dimension row whose number is the PERIOD type's
        // number.
        QFilter filter = new QFilter("number", "=", DimTypesEnum.PERIOD.getNumber());
        filter.and(new QFilter("model", "=", LongUtil.toLong(modelId)));
        return BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", "id", new QFilter[]{filter}).getLong("id");
    }

    /**
     * 获取流程维度的id
     */
    public static long getProcessDimensionId(Object modelId) {
        // Same lookup as the period dimension, matching the PROCESS type's number instead.
        QFilter filter = new QFilter("number", "=", DimTypesEnum.PROCESS.getNumber());
        filter.and(new QFilter("model", "=", LongUtil.toLong(modelId)));
        return BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", "id", new QFilter[]{filter}).getLong("id");
    }

    /**
     * 取所有模板编码和id的map-key为编码value为id
     *
     * @param modelId 模型id
     * @return 模板编码和id的map
     */
    public static Map<String, Long> getAllTemplateNumberAndIdMap(long modelId) {
        Map<String, Long> map = new HashMap<>(16);
        // Only templates with versionnumber 1 and one of the common template types are included.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("versionnumber", "=", 1));
        filter.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());

        DynamicObject[] templates = BusinessDataServiceHelper.load("bcm_templateentity",
                "id,name,number", new QFilter[]{filter});

        for (DynamicObject template : templates) {
            // If two templates share a number, the one loaded later replaces the earlier id.
            map.put(template.getString("number"), template.getLong("id"));
        }
        return map;
    }

    /**
     * 判断业务规则编码是否合法
     *
     * @param number 业务规则编码
     * @return 合法返回空字符串，不合法返回原因
     */
    public static String vailadBizRuleNumber(String number) {

        //  只允许字母、数字、"."、"-"、"_"，小数点不能紧挨着在一起,不能以-和.和_开头
        String regEx = "^(?!_)[-a-zA-Z0-9_.]+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        // Beyond the pattern, which already rejects a leading underscore and any character other
        // than letters, digits, '.', '-' and '_', the number may not start with '.' or '-' or
        // contain "..". Example: "a.b-1" is valid, while "a..b" and "-ab" get the message.
        if (!matcher.matches() || number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
            return ResManager.loadKDString("业务规则编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
                    "BizRuleUtil_3",
                    "fi-bcm-business", new Object[0]);
        }
        // An empty string signals a valid number.
        return "";
    }

}
