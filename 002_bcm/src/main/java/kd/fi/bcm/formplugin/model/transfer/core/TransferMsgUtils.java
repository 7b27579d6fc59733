/*
 * Builds the localized user messages for model transfer. Each method loads a resource string by
 * key from the fi-bcm-formplugin project through ResManager, and some fill in caller values with
 * String.format.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.Collection;

import kd.bos.dataentity.resource.ResManager;

/**
 * 体系转移提示信息
 */
public class TransferMsgUtils {
    /**
     * Resource project passed to every ResManager lookup here; together with the key it locates
     * the translated text.
     */
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    private TransferMsgUtils() {
    }

    public static String noOlapData() {
        return ResManager.loadKDString("多维数据导出失败，未生成数据文件。", "TransferMsgUtils_0", FI_BCM_FORMPLUGIN);
    }

    public static String systemError(String msg) {
        return String.format(ResManager.loadKDString("系统错误：%s", "TransferMsgUtils_1", FI_BCM_FORMPLUGIN), msg);
    }

    public static String missingEntityNames(Collection<String> entityNames) {
        // Joins the entity numbers with commas into the single %s placeholder.
        return String.format(ResManager.loadKDString("目标环境不存在实体：%s", "TransferMsgUtils_2", FI_BCM_FORMPLUGIN), String.join(",", entityNames));
    }

    public static String missingEntityProp(String entityName, String propName) {
        // Positional %1$s and %2$s let a translation reorder entity and field without changing the
        // arguments.
        return String.format(ResManager.loadKDString("目标环境实体%1$s不存在字段：%2$s", "TransferMsgUtils_3", FI_BCM_FORMPLUGIN), entityName, propName);
    }

    public static String loginRemoteFailed() {
        return ResManager.loadKDString("登录目标服务器失败，请检查地址、账套及账号信息。", "TransferMsgUtils_4", FI_BCM_FORMPLUGIN);
    }
}
