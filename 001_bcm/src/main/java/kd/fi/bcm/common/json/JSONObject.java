package kd.fi.bcm.common.json;

/** A JSON object (fastjson's), for the application's callers. */
public class JSONObject extends com.alibaba.fastjson.JSONObject {
    private static final long serialVersionUID = 1L;
}
