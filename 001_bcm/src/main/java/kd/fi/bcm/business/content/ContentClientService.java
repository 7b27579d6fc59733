/*
 * Builds the login URL for the content service. getSrc first reads and validates the
 * application-key record for the current tenant and account. It then exchanges the app id and
 * secret for an app token and trades that token for an access token by logging in as the
 * configured user. Last, it appends the current user's details as an AES-encrypted, twice
 * URL-encoded parameter. Every HTTP call goes through postJson, which turns a non-success reply
 * into a KDBizException, and the two token helpers load the configuration themselves, so no state
 * is passed between them.
 */
package kd.fi.bcm.business.content;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.AESUtil;

/**
 * @description: 内容服务客户端
 */
public class ContentClientService {
	/**
	 * Paths that postJson appends to the configured server URL, separated from it by a slash.
	 */
	public static final String APPTOKEN_API = "api/getAppToken.do";
	public static final String LOGIN_API = "api/login.do";
	public static final String USER_TYPE = "UserName";

	private static final Log logger = LogFactory.getLog(ContentClientService.class);

	/**
	 * Keys of the map returned by getServerConfig; SERVER_USERNAME is the fixed value stored under
	 * SERVER_USER and is the user sent in the access-token login.
	 */
	public static final String SERVER_URL = "url";
	public static final String SERVER_APP = "appId";
	public static final String SERVER_SECRET = "appSecret";
	public static final String SERVER_ACCOUNT = "accountId";
	public static final String SERVER_USER = "userName";
	public static final String SERVER_USERNAME = "csp";

	public ContentClientService() {
	}

	/**
	 * Error code for content-service configuration problems; the message text is loaded from
	 * resources each time this is called.
	 */
	public static ErrorCode getErrorCode() {
		return new ErrorCode("bcm.content.client", ResManager.loadKDString("内容服务配置不正确，请检查。",
				"ContentClientService_0", "fi-bcm-business", new Object[0]));
	}

	public static Map<String, String> getServerConfig() {
		String condition = "number,name,publickey,status,fileserver,server_accountid,phone,server_url,tenantid,accountid";
		DynamicObject serverCfg = BusinessDataServiceHelper.loadSingle("iscr_app_apply", condition, new QFilter[0]);
		// A missing record and a record whose status is anything other than "B" both raise the
		// same not-activated message.
		if (serverCfg == null) {
			throw new KDBizException(ResManager.loadKDString("云资源应用未开通，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。","ContentClientService_1", "fi-bcm-business", new Object[0]));
		} else {
			if (!"B".equals(serverCfg.get("status"))) {
				throw new KDBizException(
						ResManager.loadKDString("云资源应用未开通，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。","ContentClientService_1", "fi-bcm-business", new Object[0]));
			}
			// The record must also belong to the tenant and account of the current request,
			// otherwise a separate mismatch message is raised.
			if(!isMatchEnvironment(serverCfg)) {
				throw new KDBizException(
						ResManager.loadKDString("当前环境的租户ID或账套ID与申请信息不匹配，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。","ContentClientService_2", "fi-bcm-business", new Object[0]));
			}
			// Holds the server URL, account id, app id, app secret and fixed user name; callers
			// read it by key.
			Map<String, String> config = new LinkedHashMap<>(16);
			config.put(SERVER_URL, serverCfg.getString("server_url"));
			config.put(SERVER_ACCOUNT, serverCfg.getString("server_accountid"));
			config.put(SERVER_APP, serverCfg.getString("number"));
			config.put(SERVER_SECRET, serverCfg.getString("publickey"));
			config.put(SERVER_USER, SERVER_USERNAME);

			return config;
		}
	}
	
	/**
	 * 校验当前环境的租户ID或账套ID与申请信息是否匹配
	 * 
	 * @param serverCfg 应用密钥信息
	 * @return true匹配，false不匹配
	 */
	private static boolean isMatchEnvironment(DynamicObject serverCfg) {
		// Both ids come from the current request and must equal the stored tenantid and accountid
		// exactly; a mismatch on either one returns false.
		String currTenantId = RequestContext.get().getTenantId();
		String currAccountId = RequestContext.get().getAccountId();
		return currTenantId.equals(serverCfg.getString("tenantid"))
				&& currAccountId.equals(serverCfg.getString("accountid"));
	}

	public static String getSrc() {

		// Configuration is loaded here only for the server URL, and each token helper loads and
		// validates it again.
		Map<String, String> serverConfig = getServerConfig();
		String serverUrl = serverConfig.get(SERVER_URL);
		logger.info("serverUrl: {}", serverUrl);

		String accessToken = "";
		// The app token must be fetched first because the login call sends it as apptoken. Any
		// failure is logged and rethrown as a new KDBizException that keeps only the message.
		try {
			String appToken = getAppToken();
			logger.info("getAppToken Success");
			accessToken = postAccessToken(appToken);
			logger.info("postAccessToken Success");
		} catch (Exception e) {
			logger.error("getSrc Error: ", e);
			throw new KDBizException(e.getMessage());
		}
		// userInfo 字段规则：AES加密，先encode，再encode
		String userInfo = encodeUserInfo();
		logger.info("encodeUserInfo: {}", userInfo);
		// With server URL S this yields
		// S/accessTokenLogin.do?access_token=T&redirect=S/?formId=csp_contentlist&userInfo=U,
		// built by plain concatenation.
		String src = serverUrl + "/accessTokenLogin.do?access_token=" + accessToken + "&redirect=" + serverUrl
				+ "/?formId=csp_contentlist&userInfo=" + userInfo;
		// 日志中不输出access_token
		logger.info("src: {}", src.replace("access_token=" + accessToken, "access_token=***"));
		return src;
	}

	/**
	 * 获取AppToken
	 */
	private static String getAppToken() {
		Map<String, String> serverConfig = getServerConfig();
		String url = serverConfig.get(SERVER_URL);
		String appId = serverConfig.get(SERVER_APP);
		String appSecret = serverConfig.get(SERVER_SECRET);
		String accountId = serverConfig.get(SERVER_ACCOUNT);

		// JSON content type is set explicitly here, while the login call sends an empty header
		// map.
		Map<String, String> header = new HashMap<>();
		header.put("Content-Type", "application/json;charset=UTF-8");

		Map<String, Object> body = new HashMap<>();
		body.put("appId", appId);
		body.put("appSecret", appSecret);
		body.put("accountId", accountId);

		// Any exception from postJson, including a non-success state carrying the server's
		// errorMsg, is replaced by the generic app-token message; the detail stays only in the
		// log.
		try {
			Map<String, Object> data = postJson(url, header, body, APPTOKEN_API);
			// String.valueOf turns a missing app_token into the text "null" instead of throwing.
			return String.valueOf(data.get("app_token"));
		} catch (Exception e) {
			logger.error("getAppToken Error:", e);
			throw new KDBizException(ResManager.loadKDString("获取APPToken异常。","ContentClientService_3", "fi-bcm-business", new Object[0]));
		}
	}

	/**
	 * 获取AccessToken
	 */
	private static String postAccessToken(String appToken) {
		Map<String, String> serverConfig = getServerConfig();
		String url = serverConfig.get(SERVER_URL);
		String accountId = serverConfig.get(SERVER_ACCOUNT);
		String userName = serverConfig.get(SERVER_USER);

		Map<String, String> header = new HashMap<>();

		Map<String, Object> body = new HashMap<>();
		// The login body pairs the fixed user from the configuration with the app token, and
		// usertype is sent as the constant USER_TYPE.
		body.put("user", userName);
		body.put("apptoken", appToken);
		body.put("accountId", accountId);
		body.put("usertype", USER_TYPE);
		try {
			Map<String, Object> data = postJson(url, header, body, LOGIN_API);
			return String.valueOf(data.get("access_token"));
		} catch (Exception e) {
			logger.error("postAccessToken Error:", e);
			throw new KDBizException(ResManager.loadKDString("获取AccessToken异常。","ContentClientService_4", "fi-bcm-business", new Object[0]));
		}

	}

	private static Map<String, Object> postJson(String url, Map<String, String> header, Map<String, Object> body,
			String api) throws IOException {
		// With server URL S and APPTOKEN_API the request goes to S/api/getAppToken.do. The body is
		// serialized with Jackson, while the reply is parsed with fastjson.
		String json = HttpClientUtils.postjson(url + "/" + api, header, JacksonUtils.toJson(body));
		Map<String, Object> res = JSON.parseObject(json, Map.class);
		// A null parse result is reported as the service being unreachable.
		if (res == null) {
			throw new KDBizException(ResManager.loadKDString("服务无法访问，请检查配置。","ContentClientService_5", "fi-bcm-business", new Object[0]));
		}
		// Only a state of exactly "success" is accepted; any other state throws with the server's
		// errorMsg as the message.
		if (!"success".equals(res.get("state"))) {
			throw new KDBizException((String) res.get("errorMsg"));
		}
		// The data object is cast to a map without checking, and callers read the token fields
		// from it.
		return (Map<String, Object>) res.get("data");
	}

	/**
	 * 对当前用户信息加密
	 */
	private static String encodeUserInfo() {
		RequestContext rc = RequestContext.get();
		// Fields are login IP, user id, user name, tenant id and tenant name, in that order; the
		// IPv6 loopback in this bracketed form is replaced by 127.0.0.1.
		String[] userInfo = new String[] {
				"[0:0:0:0:0:0:0:1]".equals(rc.getLoginIP()) ? "127.0.0.1" : rc.getLoginIP(), rc.getCurrUserId() + "",
				rc.getUserName(), rc.getTenantId(), rc.getTenantInfo().getName() };
		String src_encode = "";
		try {
			src_encode = AESUtil.encrypt(JSON.toJSON(Joiner.on('|').useForNull("").join(userInfo)).toString());
			// Each pass escapes the percent signs from the previous pass, so a '/' becomes %2F
			// after the first pass and %252F after the second.
			src_encode = URLEncoder.encode(src_encode, StandardCharsets.UTF_8.toString());
			src_encode = URLEncoder.encode(src_encode, StandardCharsets.UTF_8.toString());
		} catch (UnsupportedEncodingException e) {
			logger.error("encodeUserInfo Error:", e);
		} catch (InvalidAlgorithmParameterException | NoSuchPaddingException | IllegalBlockSizeException
				| NoSuchAlgorithmException | BadPaddingException | InvalidKeyException e) {
			logger.error(e);
		}
		return src_encode;
	}

}
