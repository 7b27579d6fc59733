// Stand-in for the platform's request context: the current user, organisation and account, from the start's settings (kd.bos.host.Settings).
package kd.bos.context;

import java.util.UUID;

import kd.bos.host.Settings;
import kd.bos.lang.Lang;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();

    private String userId;
    private String userName;
    private long orgId;
    private String accountId;
    private String tenantId;
    private Lang lang;
    private String client = "web";
    private String loginIP = "127.0.0.1";
    private String traceId = UUID.randomUUID().toString();

    /** A context for the user of the settings. */
    private static RequestContext fromSettings() {
        RequestContext rc = new RequestContext();
        rc.userId = Long.toString(Settings.getUserId());
        rc.userName = Settings.getUserName();
        rc.orgId = Settings.getOrgId();
        rc.accountId = Settings.getAccountId();
        rc.tenantId = Settings.getTenantId();
        rc.lang = Lang.valueOf(Settings.getLang());
        return rc;
    }

    public static RequestContext get() {
        return getOrCreate();
    }

    public static RequestContext getOrCreate() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = fromSettings();
            CURRENT.set(rc);
        }
        return rc;
    }

    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    public static RequestContext copy(RequestContext source) {
        RequestContext rc = new RequestContext();
        rc.userId = source.userId;
        rc.userName = source.userName;
        rc.orgId = source.orgId;
        rc.accountId = source.accountId;
        rc.tenantId = source.tenantId;
        rc.lang = source.lang;
        rc.client = source.client;
        rc.loginIP = source.loginIP;
        rc.traceId = source.traceId;
        return rc;
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    /** The user's id (the stand-in knows one id per user). */
    public long getUid() {
        return getCurrUserId();
    }

    public TenantInfo getTenantInfo() {
        return new TenantInfo(tenantId, Settings.get("tenant.name", tenantId));
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    public String getTraceId() {
        return traceId;
    }

    /** The web address the client reaches the host at; the stand-in serves no web, so its local file root. */
    public String getClientFullContextPath() {
        return "file:" + Settings.getTempDir() + "/";
    }
}
