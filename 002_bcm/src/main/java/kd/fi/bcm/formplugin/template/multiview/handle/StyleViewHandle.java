/*
 * Prepares the style tab: it shows the base style, replays cell values cached on sheet 0 under
 * ext_memberviewhandle_updatevalues, then removes that key and re-caches the spread model so this
 * tab replays them once. It passes false where MemberViewHandle passes true to the toolbar and
 * menu calls.
 */
package kd.fi.bcm.formplugin.template.multiview.handle;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;

/**
 * Description:  样式页签：展示样式并回填成员页签缓存的单元格值  <br>
 *
 */
public class StyleViewHandle extends AbstractViewHandle{

    @Override
    public void doHandleView() {
        //1.样式展示 2.控制
        displayStyle();
        controlWholeToolBarItems(false);
        lockOrUnlockSpreadMenuItem(false);
        //绘制标注点
        MarkSpecialCell.drawMarkPoint(plugin.getPageCache(), plugin.getView(), plugin.getSpreadModel(), spreadKey);
    }

    @Override
    protected String getViewTabKey() {
        return "tab_style";
    }

    @Override
    protected String[] getVisibleCtrlKeys() {
        return new String[]{"btn_baseinfo", "btn_weaveexplain", "btn_weaveinfo", "bar_formulaview", "btn_rptparam"};
    }


    @Override
    protected void displayStyle() {
        super.displayStyle();
        Object userObject = plugin.getSpreadModel().getBook().getSheet(0).getUserObject("ext_memberviewhandle_updatevalues");
        if (userObject != null) {
            SpreadClientInvoker.invokeUpdataValueMethod(plugin.getClientViewProxy(), spreadKey,
                (List<Map<String, Object>>) ObjectSerialUtil.deSerializedBytes(userObject.toString()));
            // 回填后移除缓存中的值
            plugin.getSpreadModel().getBook().getSheet(0).getUserObject().remove("ext_memberviewhandle_updatevalues");
            // Caching keeps the removal, so returning to this tab does not replay the same values.
            plugin.cacheSpreadModel();
        }
    }

}
