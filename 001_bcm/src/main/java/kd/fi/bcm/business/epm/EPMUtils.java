package kd.fi.bcm.business.epm;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.alibaba.fastjson.JSONObject;

/**
 * Links that open reports in the EPM office client.
 */
public class EPMUtils {

    private static final String SCHEME = "kdepm://openreport";

    /** The link opening the reports described by reportObject in the client, for the application and model. */
    public static String getEPMUrl(String appIndex, long modelId, JSONObject reportObject) {
        try {
            return SCHEME + "?app=" + URLEncoder.encode(appIndex, "UTF-8") + "&model=" + modelId + "&report="
                    + URLEncoder.encode(reportObject.toJSONString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
