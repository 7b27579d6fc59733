/*
 * Obtains an access token from another environment by posting the login fields as JSON to its
 * login API and reading the token out of the reply. Any IOException, or a reply without a token,
 * becomes a KDBizException that names the base address.
 */
package kd.fi.bcm.business.integration.util;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.util.HttpClientUtils;

/** Access to another Cosmic (NG) environment whose dimensions are mapped. */
public class DimMappingHelper {
    private static final String LOGIN_API = "/api/login.do";

    private DimMappingHelper() {
    }

    /**
     * Logs in to the environment at userUrl (data center dataSource) with a phone number and password
     * and returns the access token of the session.
     */
    public static String getLoginTokenWithPass(String userUrl, String dataSource, String phoneNumber, String password) {
        // Drops one trailing slash, so a base ending in "/" and the same base without it yield the
        // same login address once LOGIN_API is appended.
        String base = userUrl.endsWith("/") ? userUrl.substring(0, userUrl.length() - 1) : userUrl;
        JSONObject body = new JSONObject();
        body.put("user", phoneNumber);
        body.put("password", password);
        body.put("accountId", dataSource);
        body.put("usertype", "Mobile");
        Map<String, String> header = new HashMap<>(2);
        header.put("Content-Type", "application/json");
        String response;
        try {
            response = HttpClientUtils.postjson(base + LOGIN_API, header, body.toJSONString(), 1000, 60000);
        } catch (IOException e) {
            throw new KDBizException("login to " + base + " failed: " + e.getMessage());
        }
        JSONObject res = JSONObject.parseObject(response);
        JSONObject data = res == null ? null : res.getJSONObject("data");
        // The token is looked up under "data" first. A top-level "access_token" is tried only when
        // the reply has no "data" object, so a "data" object without a token ends in the exception
        // below.
        String token = data != null ? data.getString("access_token") : (res == null ? null : res.getString("access_token"));
        // An empty token counts as missing.
        if (token == null || token.isEmpty()) {
            throw new KDBizException("login to " + base + " returned no access token: " + response);
        }
        return token;
    }
}
