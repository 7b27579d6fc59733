/*
 * Shows a collection-log record's error text read-only. It loads the record whose id arrives as
 * the form custom parameter "id", copies its "error" string into the field, then disables the
 * field.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 采集日志 错误信息
 */
public class ISSchemeCollectLogErrorInfoPlugin extends AbstractBaseFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.setErrorInfo();
    }

    private void setErrorInfo() {
        Object id = this.getFormCustomParam("id");
        DynamicObject dot = BusinessDataServiceHelper.loadSingle(id, "bcm_isschemecollectlog");
        this.getModel().setValue("errorinfo", dot.getString("error"));
        // The field is disabled only after its value is set, so users can read the text but not
        // edit it.
        this.getView().setEnable(false, "errorinfo");
    }
}
