package kd.fi.bcm.common.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

public class JSONObjectUtil {

    /** Parses a JSON object keeping the order of its keys. */
    public static com.alibaba.fastjson.JSONObject parseObjectOrder(String json) {
        return JSON.parseObject(json, Feature.OrderedField);
    }
}
