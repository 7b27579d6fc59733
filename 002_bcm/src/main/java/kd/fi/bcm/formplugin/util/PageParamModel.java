/*
 * Holds, unchanged after construction, the values needed together to open a form: the calling
 * view, whether to open in a new tab, the model, app page and entity ids, and the show parameter.
 * The full constructor also stamps the model id onto the show parameter, so the id travels with
 * it.
 */
package kd.fi.bcm.formplugin.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/** What opening a menu's form from a page needs: the page, the app's home page, the form and its parameter. */
public class PageParamModel {
    private final IFormView thisView;
    private final boolean newTab;
    private final String modelId;
    private final String appPageId;
    private final String entityId;
    private final FormShowParameter param;

    public PageParamModel(IFormView thisView, boolean newTab, String modelId, String appPageId, String entityId, FormShowParameter param) {
        this.thisView = thisView;
        this.newTab = newTab;
        this.modelId = modelId;
        this.appPageId = appPageId;
        this.entityId = entityId;
        this.param = param;
        // Only a non-null model id is written, under KEY_MODEL_ID. The five-argument constructor
        // passes null, so it leaves the parameter untouched. The passed parameter object itself is
        // changed, so param must not be null when a model id is given.
        if (modelId != null) {
            param.setCustomParam("KEY_MODEL_ID", modelId);
        }
    }

    public PageParamModel(IFormView thisView, boolean newTab, String appPageId, String entityId, FormShowParameter param) {
        this(thisView, newTab, null, appPageId, entityId, param);
    }

    public IFormView getThisView() {
        return thisView;
    }

    public boolean isNewTab() {
        return newTab;
    }

    public String getModelId() {
        return modelId;
    }

    public String getAppPageId() {
        return appPageId;
    }

    public String getEntityId() {
        return entityId;
    }

    public FormShowParameter getParam() {
        return param;
    }
}
