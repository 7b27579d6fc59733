/*
 * Fills a confirmation dialog from the opener's parameters and, on a click of either registered
 * button, closes it, returning a result only for the OK button.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 维度成员删除确认（bcm_dimensiondeltip）：显示维度列表传入的提示（title）及待删除成员（msg，字节序列化的成员行）；
 * 确定时向维度列表返回 MessageBoxResult.Yes（列表据此删除），取消或直接关闭不返回
 */
public class DimensionDelTipPlugin extends AbstractBaseFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons are handled in click; no other control is registered here.
        addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ((Label) getControl("title")).setText((String) getView().getFormShowParameter().getCustomParam("title"));
        // msg must hold a byte-serialized list of member rows that carry number and name.
        List<DynamicObject> members = deSerializedBytes((String) getView().getFormShowParameter().getCustomParam("msg"));
        for (DynamicObject member : members) {
            // One entry row per member, in list order.
            int row = getModel().createNewEntryRow("entryentity");
            getModel().setValue("number", member.getString("number"), row);
            getModel().setValue("name", member.getString("name"), row);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            getView().returnDataToParent(MessageBoxResult.Yes);
        }
        // Reached for both buttons, so cancel closes without returning data to the parent.
        getView().close();
    }
}
