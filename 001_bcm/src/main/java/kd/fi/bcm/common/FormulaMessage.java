/*
 * Each method returns a formula error text, loaded through ResManager by its key in the
 * fi-bcm-common resource project.
 */
package kd.fi.bcm.common;

import kd.bos.dataentity.resource.ResManager;

/** Texts of formula errors. */
public class FormulaMessage {

    public static String getYtdMseeage() {
        return ResManager.loadKDString("损益类和现金流量类科目只能取本年累计数。", "FormulaMessage_0", "fi-bcm-common");
    }

    public static String getCurrentperiodMseeage() {
        return ResManager.loadKDString("损益类和现金流量类科目只能取本期数。", "FormulaMessage_1", "fi-bcm-common");
    }
}
