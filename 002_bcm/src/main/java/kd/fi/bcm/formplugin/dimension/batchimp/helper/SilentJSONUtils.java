/*
 * Parses JSON text into the given class. On a fastjson JSONException it logs the text and the
 * error and returns null instead of throwing.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 不抛异常的 JSON 解析：无法解析时记录日志并返回 null
 */
public class SilentJSONUtils {
    private static final Log LOG = LogFactory.getLog(SilentJSONUtils.class);

    private SilentJSONUtils() {
    }

    public static <T> T cast(String json, Class<T> clazz) {
        try {
            return JSON.parseObject(json, clazz);
        } catch (JSONException e) {
            LOG.error("import_json_parse_failed: " + json, e);
            return null;
        }
    }
}
