// Stand-in for the platform's Tab: tab pages by key, the current one, and tab select listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private String currentTab;
    /** The page the code asked the client to show; the client reports it as current once the request ends. */
    private String activatedTab;
    /** Whether the code rebuilt the pages (metadata items) in this request; the client then selects the activated page. */
    private boolean rebuilt;
    private String clientSelect;
    private final List<TabSelectListener> tabSelectListeners = listeners();

    public Tab() {
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** The page the Tab shows when its form opens (for the host). */
    public void startOn(String tabKey) {
        currentTab = tabKey;
    }

    /** Shows the page (no event, as on the platform); it is the current page from the next request on. */
    public void activeTab(String tabKey) {
        activatedTab = tabKey;
        putClientState("activeTab", tabKey);
    }

    /** For the host, when a request ends: the page the code activated becomes the current one. */
    public void endRequest() {
        if (activatedTab != null) {
            currentTab = activatedTab;
            clientSelect = rebuilt ? activatedTab : null;
            activatedTab = null;
        }
        rebuilt = false;
    }

    /** For the host: the code sent the Tab new pages (metadata items). */
    public void rebuilt() {
        rebuilt = true;
    }

    /** For the host: the page the client selects after a request that rebuilt the pages and activated one (once). */
    public String takeClientSelect() {
        String page = clientSelect;
        clientSelect = null;
        return page;
    }

    /** Selects the page and tells the tab select listeners. */
    public void selectTab(String tabKey) {
        currentTab = tabKey;
        activatedTab = null;
        putClientState("activeTab", tabKey);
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
