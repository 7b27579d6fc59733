/*
 * Shows a message text handed over by the opening form: afterCreateNewData copies the message
 * custom parameter into the textmessage field, and the close button closes the view.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 查看报错信息
 */
public class ShowMessagePlugin extends AbstractBaseListPlugin {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // MergeProgressPlugin fills message with a failed merge record's failedlog.
        getModel().setValue("textmessage", this.getView().getFormShowParameter().getCustomParam("message"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("close");
    }

    @Override
    public void click(EventObject evt) {
        // Any key other than close is ignored.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "close":
                getView().close();
                break;
            default:
                break;
        }
    }
}
