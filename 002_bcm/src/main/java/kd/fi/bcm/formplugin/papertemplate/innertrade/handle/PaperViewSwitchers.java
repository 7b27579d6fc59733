/*
 * Switches the inner-trade paper template between its style and field tabs by mapping a tab key to
 * a handler class, creating a new handler per switch and running it against the plugin and spread
 * control. The key of the tab last shown is kept in the page cache under TAB_CACHE_KEY, so a
 * repeated switch to the same tab is skipped unless forced.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade.handle;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.formplugin.papertemplate.innertrade.InnerTradeTemplatePlugin;

/**
 * description: 内部交易底稿界面切换器
 */
public class PaperViewSwitchers {

    public static final String TAB_CACHE_KEY = "tab_current_key";
    public static final String TAB_STYLE_VIEW = "tab_style";
    public static final String TAB_FIELD_VIEW = "tab_field";

    private String getCurrentTabKey(InnerTradeTemplatePlugin plugin) {
        return plugin.getPageCache().get(TAB_CACHE_KEY);
    }

    /**
     * 界面视图切换
     *
     * @param tabKey      页签标识
     * @param plugin      页面插件
     * @param spreadKey   样式控件key
     * @param isForceExec 是否强制视图切换
     * @see PaperViewFactory 视图处理器工厂
     */
    public void switchView(String tabKey, InnerTradeTemplatePlugin plugin, String spreadKey, boolean isForceExec) {

        // Skip when the requested tab is already current; isForceExec reruns the handler anyway.
        if (!isForceExec && tabKey.equals(this.getCurrentTabKey(plugin))) {
            return;
        }

        IPaperViewHandle handler = PaperViewFactory.getViewInstance(tabKey);
        handler.handleView(plugin, spreadKey);

        // Written only after the handler returns, so a handler that throws leaves the previous tab
        // recorded.
        plugin.getPageCache().put(TAB_CACHE_KEY, tabKey);
    }


    static class PaperViewFactory {

        private static final Map<String, Class<? extends IPaperViewHandle>> views = new HashMap<>();

        static {
            views.put(TAB_STYLE_VIEW, StylePaperViewHandle.class);
            views.put(TAB_FIELD_VIEW, FieldPaperViewHandle.class);
        }

        static IPaperViewHandle getViewInstance(String tabKey) {
            Class<? extends IPaperViewHandle> clazz = views.get(tabKey);
            if (clazz != null) {
                try {
                    // Each call builds a new instance through the no-argument constructor, so
                    // handlers keep no state between switches.
                    return clazz.newInstance();
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new KDBizException(e.getMessage());
                }
            }
            // Unknown keys fail with a business exception naming the key.
            throw new KDBizException(String.format(ResManager.loadKDString("未找到视图%s对应支持的处理方式!", "PaperViewLeftSwitchers_0", "fi-bcm-formplugin", new Object[0]), tabKey));
        }

    }
}
