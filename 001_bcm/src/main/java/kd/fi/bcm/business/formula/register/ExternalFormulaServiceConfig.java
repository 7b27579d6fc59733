package kd.fi.bcm.business.formula.register;

/**
 * The service that calculates a group of external functions: cloud, app, service, method (single and
 * batch) and the class path it may be called by.
 */
public class ExternalFormulaServiceConfig {

    private String cloudId;
    private String appId;
    private String service;
    private String method;
    private String batchMethod;
    private String clazzPath;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getBatchMethod() {
        return batchMethod;
    }

    public void setBatchMethod(String batchMethod) {
        this.batchMethod = batchMethod;
    }

    public String getClazzPath() {
        return clazzPath;
    }

    public void setClazzPath(String clazzPath) {
        this.clazzPath = clazzPath;
    }
}
