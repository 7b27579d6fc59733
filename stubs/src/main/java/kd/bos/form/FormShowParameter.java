// Stand-in for the platform's FormShowParameter: which form to open, how, with which custom params and callback.
package kd.bos.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.list.ListShowParameter;

public class FormShowParameter implements Serializable {
    private String formId;
    private String pageId;
    private String parentPageId;
    private String parentFormId;
    private String rootPageId;
    private String appId;
    private String serviceAppId;
    private String caption;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private FormConfig formConfig;
    private boolean showTitle = true;
    private boolean hasRight;
    private boolean hideAddressBar;
    private boolean showClose = true;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceAppId() {
        return serviceAppId != null ? serviceAppId : appId;
    }

    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.clear();
        if (params != null) {
            customParams.putAll(params);
        }
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public FormConfig getFormConfig() {
        return formConfig;
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public boolean isHideAddressBar() {
        return hideAddressBar;
    }

    public void setHideAddressBar(boolean hideAddressBar) {
        this.hideAddressBar = hideAddressBar;
    }

    public boolean isShowClose() {
        return showClose;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    /**
     * Makes the parameter of the kind the map's "type" names (base, bill, list or form; none: the kind of the registered
     * form), with its formId and pkId; "customParams" and the map's other keys (pkId too) become custom params.
     */
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        String type = map.get("type") == null ? "" : map.get("type").toString();
        FormShowParameter p;
        if (type.isEmpty() && map.get("formId") != null) {
            p = kd.bos.host.Host.showParameter(map.get("formId").toString());
        } else if ("bill".equals(type)) {
            p = new BillShowParameter();
        } else if ("base".equals(type)) {
            p = new BaseShowParameter();
        } else if ("list".equals(type)) {
            p = new ListShowParameter();
        } else {
            p = new FormShowParameter();
        }
        if (map.get("formId") != null) {
            p.setFormId(map.get("formId").toString());
        }
        if (map.get("caption") != null) {
            p.setCaption(map.get("caption").toString());
        }
        if (map.get("pkId") != null && p instanceof BaseShowParameter) {
            ((BaseShowParameter) p).setPkId(map.get("pkId"));
        }
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (!java.util.Arrays.asList("type", "formId", "caption", "customParams").contains(e.getKey())) {
                p.setCustomParam(e.getKey(), e.getValue());
            }
        }
        Object params = map.get("customParams");
        if (params instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) params).entrySet()) {
                p.setCustomParam(String.valueOf(e.getKey()), e.getValue());
            }
        }
        return p;
    }

    /** Reads a parameter from its JSON form: the keys of createFormShowParameter. */
    public static FormShowParameter fromJsonString(String json) {
        JSONObject obj = JSON.parseObject(json);
        return createFormShowParameter(obj);
    }
}
