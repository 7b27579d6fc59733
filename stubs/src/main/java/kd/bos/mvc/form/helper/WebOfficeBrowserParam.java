// Stand-in for the platform's WebOfficeBrowserParam: the form and params of a document page opened in a browser window.
package kd.bos.mvc.form.helper;

import java.util.LinkedHashMap;
import java.util.Map;

public class WebOfficeBrowserParam {
    private final String formId;
    private Map<String, Object> params = new LinkedHashMap<>();
    private boolean hideAddressBar;
    private int browserWidth;
    private int browserHeight;

    public WebOfficeBrowserParam(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public boolean isHideAddressBar() {
        return hideAddressBar;
    }

    public void setHideAddressBar(boolean hideAddressBar) {
        this.hideAddressBar = hideAddressBar;
    }

    public int getBrowserWidth() {
        return browserWidth;
    }

    public int getBrowserHeight() {
        return browserHeight;
    }

    public void setBrowserSize(int width, int height) {
        this.browserWidth = width;
        this.browserHeight = height;
    }
}
