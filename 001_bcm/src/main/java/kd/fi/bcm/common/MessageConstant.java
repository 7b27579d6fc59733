/*
 * Each getter loads its tip text through ResManager on every call, by the keys MessageConstant_0
 * to MessageConstant_3 in fi-bcm-common. No text is kept in a field.
 */
package kd.fi.bcm.common;

import kd.bos.dataentity.resource.ResManager;

/** Common tip texts. */
public class MessageConstant {

    public static String getMODEL_NOTEXISTS() {
        return ResManager.loadKDString("请先选择体系。", "MessageConstant_0", "fi-bcm-common");
    }

    public static String getMEMBER_NOINPUT() {
        return ResManager.loadKDString("请选择数据行。", "MessageConstant_1", "fi-bcm-common");
    }

    public static String getMEMBER_NOPERM() {
        return ResManager.loadKDString("没有该成员的权限。", "MessageConstant_2", "fi-bcm-common");
    }

    public static String getNO_DATA() {
        return ResManager.loadKDString("没有数据。", "MessageConstant_3", "fi-bcm-common");
    }
}
