package kd.fi.bcm.business.util;

import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.fi.bcm.common.enums.AggOprtEnum;

/**
 * Builds cube metadata from member settings.
 */
public class OlapUtils {

    /** The factor a child adds into its parent with: 1 adds, 2 subtracts, anything else is skipped. */
    public static AggFactorMetadataItem createAggFactorMetadataItem(String number, int aggoprt) {
        String sign = aggoprt == 1 ? AggOprtEnum.ADD.sign : aggoprt == 2 ? AggOprtEnum.SUBSTRACT.sign : AggOprtEnum.SKIP.sign;
        return new AggFactorMetadataItem(number, sign);
    }
}
