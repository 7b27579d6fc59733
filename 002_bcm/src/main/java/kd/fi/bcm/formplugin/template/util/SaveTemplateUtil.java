/*
 * Opens a template model's edit page as a main-window tab. The tab's page id is the calling view's
 * page id followed by the template id, so one list page has at most one tab per template, and a
 * second request only brings that tab forward. A new page receives the model id, the list page id
 * and the serialized template as custom parameters, and reports its closing to the plugin's
 * processClosedCallBack. When the caller has a parent view, the form is shown through that parent.
 */
package kd.fi.bcm.formplugin.template.util;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/** Opening a template's edit page, and the tip for templates of the old style that page cannot edit. */
public class SaveTemplateUtil {

    private static final String DEFAULT_PROCESS_FORM = "bcm_multiviewtemplate";

    public static void showOldTemplateTips(long modelId, IFormView view) {
        view.showTipNotification(ResManager.loadKDString("旧版模板不支持在当前页面打开，请先升级模板。", "SaveTemplateUtil_0", "fi-bcm-formplugin"));
    }

    /** Opens the template in its edit page (formId, or the multi-view template page when null) in a new main tab, or activates the tab already open. */
    public static void openTemplateProcessPage(TemplateModel template, String formId, IFormView view, IFormPlugin plugin) {
        // Example: list page id "abc" and template id 42 give "abc42"; the main view is searched
        // for this id before any parameter is built.
        String pageId = view.getPageId() + template.getId();
        IFormView mainView = view.getMainView();
        if (mainView != null && mainView.getView(pageId) != null) {
            IFormView opened = mainView.getView(pageId);
            opened.activate();
            // The activation is sent to the client as a form action of the current view.
            view.sendFormAction(opened);
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId == null ? DEFAULT_PROCESS_FORM : formId);
        param.setPageId(pageId);
        param.setCustomParam("KEY_MODEL_ID", String.valueOf(template.getModelId()));
        param.setCustomParam("listPageID", view.getPageId());
        param.setCustomParam("isNew", true);
        Object versionNumber = template.get("versionnumber");
        // The version is V followed by the number with one decimal, rounded through float: 2 gives
        // V2.0 and 1.25 gives V1.3. A value that is not a BigDecimal leaves the version empty.
        String version = versionNumber instanceof BigDecimal ? String.format("V%.1f", ((BigDecimal) versionNumber).floatValue()) : "";
        param.setCaption(String.format(ResManager.loadKDString("编辑模板-%1$s %2$s", "TemplateListPlugin_46", "fi-bcm-formplugin"), template.getName(), version));
        param.setCustomParam("template_model", ObjectSerialUtil.toByteSerialized(template));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        param.setCustomParam("List_entry", Boolean.TRUE);
        param.setCloseCallBack(new CloseCallBack(plugin, "processClosedCallBack"));
        IFormView parentView = view.getParentView();
        // Without a parent the form is shown from the calling view itself.
        if (parentView == null) {
            view.showForm(param);
        } else {
            // The parent's page id and form id mark it as the owner of the new page. The action is
            // then sent through the parent, because the parent is the view that showed the form.
            param.setParentPageId(parentView.getPageId());
            param.setParentFormId(parentView.getEntityId());
            parentView.showForm(param);
            view.sendFormAction(parentView);
        }
    }
}
