package kd.fi.bcm.formplugin.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/** Opens a form or a list from a page, in a modal window or a new tab. */
public class FormShowUtil {

    private FormShowUtil() {
    }

    /** Opens the form as a modal window with those parameters; its result goes to the callback. */
    public static void openDynamicPage(IFormView view, String formId, Map<String, Object> params, CloseCallBack callBack) {
        openDynamicPage(view, null, formId, params, callBack);
    }

    public static void openDynamicPage(IFormView view, String caption, String formId, Map<String, Object> params, CloseCallBack callBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        if (caption != null) {
            parameter.setCaption(caption);
        }
        if (params != null) {
            params.forEach(parameter::setCustomParam);
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(callBack);
        view.showForm(parameter);
    }

    /** Opens the list of the entity in a new tab with those parameters. */
    public static void openListPage(IFormView view, String billFormId, Map<String, Object> params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setFormId("bos_list");
        if (params != null) {
            params.forEach(parameter::setCustomParam);
        }
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
