package kd.fi.bcm.common.constant.invest;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/** Constants of investments. */
public class InvestConstant {

    /** Header texts of an investment sheet: holder, investee and share. */
    public static List<String> getInvSheetHead() {
        return Arrays.asList(ResManager.loadKDString("投资公司", "InvestConstant_0", "fi-bcm-common"),
                ResManager.loadKDString("被投资公司", "InvestConstant_1", "fi-bcm-common"),
                ResManager.loadKDString("持股比例", "InvestConstant_2", "fi-bcm-common"));
    }
}
