/*
 * Static HTTP client for moving a model to another environment. getLoginToken yields a token,
 * which uploadFileToRemoteApp and executeRemoteImportModel send in the access_token header.
 * Replies are JSON and must carry state "success", or checkResult throws KDBizException with the
 * reply's errorMsg. I/O failures, including HTTP status 400 or above on upload, are wrapped as
 * KDBizException with a bcm.modeltransfer error code.
 */
package kd.fi.bcm.formplugin.model.transfer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.HttpClientUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 远程体系转移：登录目标环境、上传数据文件、发起远程导入，及异常信息整理
 */
public class ModelTransferHelper {
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String LOGIN_API = "api/login.do";
    private static final String ACCOUNTS_API = "api/getAllAccounts.do";
    private static final String UPLOAD_API = "api/modeltransfer/upload.do";
    private static final String IMPORT_API = "api/modeltransfer/import.do";
    private static final String TOKEN_HEADER = "access_token";

    /**
     * Holds only static members, so no instances are created.
     */
    private ModelTransferHelper() {
    }

    /** 以账号（手机号）密码登录目标环境数据中心，返回访问令牌 */
    public static String getLoginToken(String siteUrl, String accountId, String userMobile, String password) {
        Map<String, Object> body = new HashMap<>(8);
        body.put("user", userMobile);
        body.put("password", password);
        body.put("accountId", accountId);
        body.put("usertype", "Mobile");
        // The login call carries no token header. Its reply's data object must hold access_token.
        JSONObject data = postJson(siteUrl, LOGIN_API, Collections.emptyMap(), body).getJSONObject("data");
        // A missing data object and a missing token give the same login failure message.
        if (data == null || data.getString(TOKEN_HEADER) == null) {
            throw new KDBizException(ResManager.loadKDString("登录目标环境失败。", "ModelTransferHelper_0", FI_BCM_FORMPLUGIN));
        }
        return data.getString(TOKEN_HEADER);
    }

    /** 目标环境的数据中心列表：（编号，名称） */
    public static List<Pair<String, String>> listSiteAccounts(String siteUrl) {
        JSONObject res = postJson(siteUrl, ACCOUNTS_API, Collections.emptyMap(), Collections.emptyMap());
        JSONArray accounts = res.getJSONArray("data");
        // A reply without a data array yields an empty list instead of an exception.
        List<Pair<String, String>> result = new ArrayList<>(accounts == null ? 0 : accounts.size());
        if (accounts != null) {
            for (int i = 0; i < accounts.size(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                result.add(Pair.onePair(account.getString("accountId"), account.getString("accountName")));
            }
        }
        return result;
    }

    /** 上传数据文件到目标环境，返回其文件地址；isDeleteAfterUpload 时上传后删除本地文件 */
    public static String uploadFileToRemoteApp(String siteUrl, String token, File file, boolean isDeleteAfterUpload) {
        try {
            // The file name is URL-encoded as UTF-8 for the query string, so "a b.zip" is sent as
            // "a+b.zip".
            String url = buildUrl(siteUrl, UPLOAD_API) + "?filename=" + URLEncoder.encode(file.getName(), "UTF-8");
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                conn.setRequestProperty(TOKEN_HEADER, token);
                // The stream is closed by the try block before the response is read, which
                // completes the request body.
                try (OutputStream out = conn.getOutputStream()) {
                    Files.copy(file.toPath(), out);
                }
                JSONObject res = checkResult(readBody(conn));
                // Deletion happens only after checkResult accepts the reply. A failed upload
                // throws first and keeps the local file.
                if (isDeleteAfterUpload) {
                    FileUtils.deleteQuietly(file);
                }
                return res.getString("data");
            } finally {
                // Disconnects on both success and failure.
                conn.disconnect();
            }
        } catch (IOException e) {
            throw new KDBizException(e, new kd.bos.exception.ErrorCode("bcm.modeltransfer.upload", e.getMessage()));
        }
    }

    /** 在目标环境按导入参数执行体系导入 */
    public static void executeRemoteImportModel(String siteUrl, ModelImportParam importParam, String token) {
        Map<String, String> header = new HashMap<>(2);
        header.put(TOKEN_HEADER, token);
        // The reply body is not used. Only a non-success state matters, and it throws through
        // postJson.
        postJson(siteUrl, IMPORT_API, header, importParam);
    }

    /** 下载远程数据文件到临时目录 */
    public static File downloadFile(String fileUrl) {
        // Named by the current time in milliseconds in the JVM temp directory, e.g.
        // model_transfer_<millis>.zip. This method never deletes it.
        File target = new File(FileUtils.getTempDirectory(), "model_transfer_" + System.currentTimeMillis() + ".zip");
        try {
            FileUtils.copyURLToFile(new URL(fileUrl), target);
        } catch (IOException e) {
            throw new KDBizException(e, new kd.bos.exception.ErrorCode("bcm.modeltransfer.download", e.getMessage()));
        }
        return target;
    }

    /** 异常信息：根异常消息及至多 lines 行堆栈；isWithTrace 为否时仅消息 */
    public static String buildExceptionMsg(Throwable e, int lines, boolean isWithTrace) {
        // With isWithTrace false, the line count is forced to 0, so only the message is kept.
        return ThrowableHelper.generateFirstThreadCauseMessageInfo(e, isWithTrace ? lines : 0);
    }

    private static JSONObject postJson(String siteUrl, String api, Map<String, String> header, Object body) {
        try {
            // Any body, whether a map or a ModelImportParam, is turned into JSON by JacksonUtils
            // before posting.
            return checkResult(HttpClientUtils.postjson(buildUrl(siteUrl, api), header, JacksonUtils.toJson(body)));
        } catch (IOException e) {
            throw new KDBizException(e, new kd.bos.exception.ErrorCode("bcm.modeltransfer.remote", e.getMessage()));
        }
    }

    private static JSONObject checkResult(String json) {
        JSONObject res = JSON.parseObject(json);
        // A reply that parses to null is reported as an unreachable target. Any other state,
        // including a missing one, throws the reply's own errorMsg.
        if (res == null || !"success".equals(res.getString("state"))) {
            throw new KDBizException(res == null ? ResManager.loadKDString("目标环境无法访问。", "ModelTransferHelper_1", FI_BCM_FORMPLUGIN) : res.getString("errorMsg"));
        }
        return res;
    }

    private static String buildUrl(String siteUrl, String api) {
        // For example, a site of "s" or "s/" both give "s/api/login.do".
        return siteUrl.endsWith("/") ? siteUrl + api : siteUrl + "/" + api;
    }

    private static String readBody(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        // For status codes of 400 and above, the error stream is read instead. It may be null, and
        // then the body is empty.
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream is = in) {
                byte[] b = new byte[8192];
                // Copies in 8 KB chunks until read signals end of stream.
                for (int n; (n = is.read(b)) > 0; ) {
                    buf.write(b, 0, n);
                }
            }
        }
        String body = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        // The status is checked only after the body is read, so the exception carries it, as in
        // "HTTP 500: <body>".
        if (code >= 400) {
            throw new IOException("HTTP " + code + ": " + body);
        }
        return body;
    }
}
