// Stand-in for the platform's Tab: tab pages by key, the current one, and tab select listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private String currentTab;
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    public Tab() {
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** The page the Tab shows when its form opens (for the host). */
    public void startOn(String tabKey) {
        currentTab = tabKey;
    }

    /** Shows the page (no event, as on the platform). */
    public void activeTab(String tabKey) {
        currentTab = tabKey;
        putClientState("activeTab", tabKey);
    }

    /** Selects the page and tells the tab select listeners. */
    public void selectTab(String tabKey) {
        activeTab(tabKey);
        TabSelectEvent evt = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) {
            l.tabSelected(evt);
        }
    }

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    /** The user selects a page (for the host). */
    public void fireTabSelect(String tabKey) {
        selectTab(tabKey);
    }
}
