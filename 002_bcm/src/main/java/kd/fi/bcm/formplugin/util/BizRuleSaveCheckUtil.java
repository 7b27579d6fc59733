/*
 * Checks a business rule before save and returns one message string, empty when all checks pass.
 * validate first needs a non-empty number and name. If both are present, it looks for other
 * undeleted rules in the same model with the same number or name. The script grammar result is
 * always appended last. checkAllProcessBeforeSave is a separate check.
 */
package kd.fi.bcm.formplugin.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.BizRuleScriptAnalyzer;

/**
 * 业务规则保存时 前台校验
 *
 */
public class BizRuleSaveCheckUtil {

    /**
     * 校验业务规则信息。
     *
     * @param name
     * 名称
     * @param number
     * 编码
     * @param debug
     * 脚本
     * @param id
     * 当前业务规则id
     * @return 错误信息
     */
    public static String validate(String name, String number, String debug, String id, Long modelId) {
        // msgFlag adds 1 for a duplicate number and 2 for a duplicate name. For example, both
        // duplicates give 1 + 2 = 3, which selects the combined message.
        int msgFlag = 0;
        StringBuilder msg = new StringBuilder();
        // 编码与名称非空校验
        String result = checkNumberAndName(name, number);
        if (StringUtils.isNotEmpty(result)) {
            msg.append(result);
        } else {
            /* 编码一致性校验 */
            QFilter filter1 = new QFilter("number", "=", number);
            QFilter filter2 = new QFilter("name", "=", name);
            /* 模型过滤 */
            QFilter filter3 = new QFilter("model", "=", modelId);
            // The current rule is excluded from the duplicate search; id must be a decimal long
            // string, otherwise Long.parseLong throws NumberFormatException.
            QFilter filter4 = new QFilter("id", "!=", Long.parseLong(id));
            // Rules whose deletestatus is true are ignored when looking for duplicates.
            QFilter filter5 = new QFilter("deletestatus", "!=", true);
            QFilter[] qFilters1 = new QFilter[]{filter1, filter3, filter4, filter5};
            boolean numberFlag = QueryServiceHelper.exists("bcm_bizruleentity", qFilters1);
            if (numberFlag) {
                msgFlag = 1;
            }

            QFilter[] qFilters2 = new QFilter[]{filter2, filter3, filter4, filter5};
            boolean nameFlag = QueryServiceHelper.exists("bcm_bizruleentity", qFilters2);
            if (nameFlag) {
                msgFlag += 2;
            }

            switch (msgFlag) {
                case 1:
                    msg.append(
                            ResManager.loadKDString("编码重复。", "BizRuleSaveCheckUtil_0", "fi-bcm-formplugin", new Object[0]));
                    break;
                case 2:
                    msg.append(
                            ResManager.loadKDString("名称重复。", "BizRuleSaveCheckUtil_1", "fi-bcm-formplugin", new Object[0]));
                    break;
                case 3:
                    msg.append(ResManager.loadKDString("编码和名称重复。", "BizRuleSaveCheckUtil_2", "fi-bcm-formplugin",
                            new Object[0]));
                    break;
                default:
                    break;
            }
        }
        // The grammar check runs even when number or name was missing, so one message can report
        // both problems.
        msg.append(checkScriptGrammar(debug));
        return msg.toString();
    }

    /**
     * 校验脚本语法
     *
     * @param script 脚本
     * @return 结果
     */
    public static String checkScriptGrammar(String script) {
        //校验前去掉双引号中的内容
        if (script != null) {
            // Each double-quoted segment, quotes included, is removed. For example, set("a;b")
            // becomes set(). An unmatched trailing quote is left in place.
            script = script.replaceAll("\"([^\"]*)\"", "");
        }
        return new BizRuleScriptAnalyzer(script).checkValidate();
    }

    /**
     * 业务规则名称和编码的校验。
     *
     * @param name   名称
     * @param number 编码
     * @return 结果
     */
    private static String checkNumberAndName(String name, String number) {
        // number is checked before name, so when both are empty only the number message is
        // returned.
        if (StringUtils.isEmpty(number)) {
            return ResManager.loadKDString("编码不能为空。", "BizRuleSaveCheckUtil_3", "fi-bcm-formplugin", new Object[0]);
        }
        if (StringUtils.isEmpty(name)) {
            return ResManager.loadKDString("名称不能为空。", "BizRuleSaveCheckUtil_4", "fi-bcm-formplugin", new Object[0]);
        }
        return "";
    }

    /**
     * 保存前检查
     *
     * @param isCommon        本模型
     * @param alloprocess     过程
     * @param alloprocessname 过程名称
     * @return 结果
     */
    public static boolean checkAllProcessBeforeSave(boolean isCommon, String alloprocess, String alloprocessname) {
        // Returns true only when the rule is not common and either the process id or the process
        // name is empty; a common rule always gives false.
        if (isCommon) {//不关联过程
            return false;
        } else {//关联过程
            if (!StringUtils.isNotEmpty(alloprocess) || !StringUtils.isNotEmpty(alloprocessname)) {
                return true;//关联过程为空 则返回true
            }
            return false;
        }
    }

}
