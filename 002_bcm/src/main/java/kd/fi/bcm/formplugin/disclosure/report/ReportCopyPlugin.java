/*
 * Save-as dialog: clicking the OK button reads report_name and, if it is non-empty, returns it to
 * the parent form and closes. An empty name keeps the dialog open with no message.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 报告另存为弹框
 *
 */
public class ReportCopyPlugin extends AbstractBaseFormPlugin {
    private final static String btn_save = "btnok";
    private final static String report_name = "report_name";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(btn_save);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (btn_save.equals(key)) {
            Object nameValue = getModel().getValue(report_name);
            // A null field value becomes null, which isNotEmpty rejects.
            String reportName = nameValue == null ? null : nameValue.toString();
            if (StringUtils.isNotEmpty(reportName)) {
                // The name is returned before the view closes, so the parent's close callback
                // receives it.
                this.returnDataToParent(reportName);
                this.getView().close();
            }
        }
    }

}
