/*
 * Shows a three-step guide for setting up a report sample the first time a user logs in.
 * startNoviceGuide asks the user service whether this login is the user's first and, if so, clears
 * that flag. It then builds the guide payload, adds the current page id and sends it to the client
 * as a "showGuide" action. Because the flag is cleared first, the guide is shown at most once per
 * user.
 */
package kd.fi.bcm.business.noviceguidance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bcm.business.model.GuideItemModel;

public class NoviceGuideServiceHelper {
    public static void startNoviceGuide(IFormView view) {
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);

        // The returned Boolean is unboxed by the if below.
        Boolean isFirstLogin = UserServiceHelper.isFirstLogin(Long.valueOf(RequestContext.get().getUserId()));
        if (isFirstLogin) {
            // The flag is cleared before the action is sent, so a later call skips the guide even
            // if the client never shows it.
            UserServiceHelper.updateFirstLoginFlag(Long.valueOf(RequestContext.get().getUserId()));
            Map<String, Object> guideItems = getHomepageGuideData(view);
            // The page id is added under "closePageId" next to "guideItems" in the same map.
            guideItems.put("closePageId", view.getPageId());
            proxy.addAction("showGuide", guideItems);
        }
    }

    /**
     * Returns a map whose only key, "guideItems", holds the step maps in display order. Each step
     * has an icon path, a localized title and text, a step number as a string ("1" to "3") and the
     * key of the control it points to: "spreadpanel", "btn_dimsetting" or "btn_areasetting".
     */
    private static Map<String, Object> getHomepageGuideData(IFormView view) {
        Map<String, Object> guideItemsData = new HashMap<String, Object>();
        List<Map<String, Object>> guideItems = new ArrayList<Map<String, Object>>();

        //第一引导项
        Map<String, Object> guideItemfirst = new GuideItemModel("/icons/pc/application/hebingbaobiao_48_48.png",
            ResManager.loadKDString("报表表样设置", "NoviceGuideServiceHelper_0", "fi-bcm-business", new Object[0]),
            ResManager.loadKDString("在表格内，手工编辑或从外部文件导入生成报表表样。", "NoviceGuideServiceHelper_1", "fi-bcm-business", new Object[0]), "1",
            14, 0, view.getPageId(), "spreadpanel", 0, null, 300, 100, -150).getGuideItemData();
        // The list order sets the step order the client receives.
        guideItems.add(guideItemfirst);
        //第二引导项
        Map<String, Object> guideItemSecond = new GuideItemModel("/images/pc/emotion/hesuantixi.png",
            ResManager.loadKDString("维度设置", "NoviceGuideServiceHelper_2", "fi-bcm-business", new Object[0]),
            ResManager.loadKDString("拖拽维度完成视点维、页面维、行列维的布局。", "NoviceGuideServiceHelper_3", "fi-bcm-business", new Object[0]), "2",
            14, 0, view.getPageId(), "btn_dimsetting", 3, "", 0, 0, -20).getGuideItemData();
        guideItems.add(guideItemSecond);

        //第三引导项
        Map<String, Object> guideItemThird = new GuideItemModel("/images/pc/emotion/kemubiao.png",
            ResManager.loadKDString("区域设置", "NoviceGuideServiceHelper_4", "fi-bcm-business", new Object[0]),
            ResManager.loadKDString("在表格内选中单元格，定义区域范围及数据开始位置，拖拽维度完成行  维和列维的布局，支持定义多个区域。",
                "NoviceGuideServiceHelper_5", "fi-bcm-business", new Object[0]),
            "3", 14, 0, view.getPageId(), "btn_areasetting", 3, "", 0, 0, -20).getGuideItemData();
        guideItems.add(guideItemThird);

        // The client reads the steps from this key.
        guideItemsData.put("guideItems", guideItems);
        return guideItemsData;
    }

}
