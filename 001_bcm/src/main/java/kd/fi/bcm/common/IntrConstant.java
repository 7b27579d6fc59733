package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.DataTypeEnum;

/** Constants of internal trade reports. */
public class IntrConstant {
    /** Currency members that are not real currencies. */
    public static final List<String> CURRENCYNUM = Collections.unmodifiableList(Arrays.asList("DC", "EC", "PC", "OC", "Currency"));
    /** Data types holding numbers. */
    public static final List<String> DIGITAL_DATA_TYPE = Collections.unmodifiableList(Arrays.asList(
            DataTypeEnum.CURRENCY.index, DataTypeEnum.UNCURRENCY.index, DataTypeEnum.PROPORTION.index));
    /** Data types stored as numbers (the default type is a number too). */
    public static final List<String> DB_DIGITAL_DATA_TYPE = Collections.unmodifiableList(Arrays.asList(
            DataTypeEnum.DEFAULT.index, DataTypeEnum.CURRENCY.index, DataTypeEnum.UNCURRENCY.index, DataTypeEnum.PROPORTION.index));
    /** Processes holding the data of sellers and buyers. */
    public static final List<String> SELLER_BUYER_DATA_PROCESS = Collections.unmodifiableList(Arrays.asList("IRpt", "EIRpt"));
    /** Rows a new internal trade sheet starts with. */
    public static final int TMP_INIT_ROW_COUNT = 50;

    /** The text of a difference row. */
    public static String getDiffText() {
        return ResManager.loadKDString("差异", "IntrConstant_0", "fi-bcm-common");
    }

    public static String getSellerName() {
        return ResManager.loadKDString("销售方", "IntrConstant_1", "fi-bcm-common");
    }

    public static String getBuyerName() {
        return ResManager.loadKDString("采购方", "IntrConstant_2", "fi-bcm-common");
    }

    /** Placeholders of a notice text, by the value they stand for. */
    public static Map<String, String> getMessageParam() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("mcOrg", ResManager.loadKDString("{合并组织}", "IntrConstant_3", "fi-bcm-common"));
        map.put("year", ResManager.loadKDString("{财年}", "IntrConstant_4", "fi-bcm-common"));
        map.put("period", ResManager.loadKDString("{期间}", "IntrConstant_5", "fi-bcm-common"));
        map.put("report", ResManager.loadKDString("{报表}", "IntrConstant_6", "fi-bcm-common"));
        map.put("icOrg", ResManager.loadKDString("{对方组织}", "IntrConstant_7", "fi-bcm-common"));
        return map;
    }
}
