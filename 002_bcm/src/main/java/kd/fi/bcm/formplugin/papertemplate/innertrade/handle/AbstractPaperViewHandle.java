/*
 * Sets up the spread and page controls of an inner trade paper for one view tab. handleView keeps
 * the plugin and spread key, then runs the subclass's doHandleView, which combines the protected
 * helpers below. Every helper but the two button ones sends a command through the plugin's client
 * view proxy to the spread named by spreadKey. The helpers therefore rely on handleView having run
 * first.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade.handle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.papertemplate.innertrade.InnerTradeTemplatePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/** The common steps of the paper view handlers: spread style, toolbar, context menu and buttons. */
public abstract class AbstractPaperViewHandle implements IPaperViewHandle {

    /**
     * Shared with every helper and set only by handleView; it is null before then.
     */
    protected InnerTradeTemplatePlugin plugin;

    protected String spreadKey;

    @Override
    public void handleView(InnerTradeTemplatePlugin plugin, String spreadKey) {
        this.plugin = plugin;
        this.spreadKey = spreadKey;
        // Runs after both fields are assigned, because the helpers that doHandleView calls read
        // them.
        doHandleView();
    }

    /** The key of the view's tab. */
    protected abstract String getViewTabKey();

    protected abstract void doHandleView();

    /** Shows the paper's stored spread, else its book. */
    protected void displayStyle() {
        // The stored spread JSON wins whenever it is non-null; only a null falls back to
        // serializing the spread model's book.
        String json = plugin.getTemplateModel().getSpreadJson() != null ? plugin.getTemplateModel().getSpreadJson()
                : plugin.getSpreadModel().getBook().toJSon();
        SpreadClientInvoker.invokeSetSpreadJsonMethod(plugin.getClientViewProxy(), spreadKey, json);
    }

    protected void controlWholeToolBarItems(boolean isLock) {
        SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(plugin.getClientViewProxy(), spreadKey, isLock);
    }

    protected void showWholeContextMenuItem() {
        // Shows and hides the whole menu through the same client call, with only the isHide flag
        // differing.
        SpreadClientInvoker.invokeHideContextMenuItems(plugin.getClientViewProxy(), spreadKey, MapInitHelper.ofMap("isHide", false));
    }

    protected void hideWholeContextMenuItem() {
        SpreadClientInvoker.invokeHideContextMenuItems(plugin.getClientViewProxy(), spreadKey, MapInitHelper.ofMap("isHide", true));
    }

    /** Locks the spread's own menu items (the editing ones), keeping the rest of the context menu. */
    protected void hidePartContextMenuItem() {
        SpreadClientInvoker.invokeLockOrHideSpreadMenuItems(plugin.getClientViewProxy(), spreadKey);
    }

    protected void hideToolButton(String... keys) {
        // Acts on page controls by key, not on the spread, so these buttons sit outside the
        // spread.
        plugin.getView().setVisible(false, keys);
    }

    protected void showToolButton(String... keys) {
        plugin.getView().setVisible(true, keys);
    }

    /** Locks every cell of the sheet. */
    protected void lockSheet() {
        Sheet sheet = getEffectiveSheet();
        List<Map<String, Object>> cells = new ArrayList<>();
        Map<String, Object> cell = new HashMap<>();
        // Builds a single range entry from origin 0,0, carrying the effective sheet's maximum row
        // and column counts as read at call time. For example, a 100 by 20 sheet sends 0, 0, 100,
        // 20.
        cell.put(SpreadProperties.LockCellMethod.R.k(), 0);
        cell.put(SpreadProperties.LockCellMethod.C.k(), 0);
        cell.put(SpreadProperties.LockCellMethod.RC.k(), sheet.getMaxRowCount());
        cell.put(SpreadProperties.LockCellMethod.CC.k(), sheet.getMaxColumnCount());
        cells.add(cell);
        SpreadClientInvoker.invokeLockCellMethod(plugin.getClientViewProxy(), spreadKey, cells);
    }

    /**
     * Always the book's first sheet unless a subclass overrides it; lockSheet takes its sizes from
     * here.
     */
    protected Sheet getEffectiveSheet() {
        return plugin.getSpreadModel().getBook().getSheet(0);
    }
}
