/*
 * Maps each view tab key to the class that sets the template design page up for it, creates a
 * fresh handler on every switch and records the tab last set up in the page cache. switchView is
 * the only entry point: it reads the cached key to skip a repeated switch, and writes it only
 * after the handler has returned, so a handler that throws leaves the previous tab recorded.
 */
package kd.fi.bcm.formplugin.template.multiview.handle;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;

/** Switches the template design page between its view tabs, remembering the current one. */
public class ViewSwitchers {

    /**
     * Page cache key shared by all switches on one page; it holds the tab key last set up
     * successfully.
     */
    public static final String TAB_CACHE_KEY = "tab_current_key";
    public static final String TAB_STYLE_VIEW = "tab_style";
    public static final String TAB_MEMB_VIEW = "tab_memb";
    public static final String TAB_CROSS_VIEW = "tab_cross";

    private static final Map<String, Class<? extends IViewHandle>> VIEWS = new HashMap<>();

    static {
        VIEWS.put(TAB_STYLE_VIEW, StyleViewHandle.class);
        VIEWS.put(TAB_MEMB_VIEW, MemberViewHandle.class);
        VIEWS.put(TAB_CROSS_VIEW, MembCrossViewHandle.class);
    }

    /** Sets the page up for the tab, unless it is the current one and the switch is not forced. */
    public void switchView(String tabKey, AbstractTemplateBasePlugin plugin, String spreadKey, boolean isForceExec) {
        // A forced switch re-runs the handler even for the current tab, for example to rebuild the
        // page after its data changed.
        if (!isForceExec && tabKey.equals(plugin.getPageCache().get(TAB_CACHE_KEY))) {
            return;
        }
        Class<? extends IViewHandle> clazz = VIEWS.get(tabKey);
        if (clazz == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("未找到视图%s对应支持的处理方式!", "ViewSwitchers_0", "fi-bcm-formplugin"), tabKey));
        }
        IViewHandle handler;
        try {
            // A new handler is made through its no-argument constructor on every switch, so
            // handlers carry no state from one switch to the next.
            handler = clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new KDBizException(e.getMessage());
        }
        handler.handleView(plugin, spreadKey);
        // Stored only after handleView succeeds, so a failed setup is retried on the next switch
        // to the same tab.
        plugin.getPageCache().put(TAB_CACHE_KEY, tabKey);
    }
}
