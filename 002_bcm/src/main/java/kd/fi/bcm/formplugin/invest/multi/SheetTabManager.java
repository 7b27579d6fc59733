package kd.fi.bcm.formplugin.invest.multi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The open tabs of the investment elimination sheet page, in opening order, one of them selected. */
public class SheetTabManager implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<SheetTabInfo> tabs = new ArrayList<>(8);

    public List<SheetTabInfo> getTabs() {
        return tabs;
    }

    /** Adds the tab unless one with its key is open; returns whether it was added. */
    public boolean addSheetTabInfo(SheetTabInfo tab) {
        return !tabs.contains(tab) && tabs.add(tab);
    }

    /** The selected tab; the first one when none is selected, null when none is open. */
    public SheetTabInfo getCurrSelectSheetTabInfo() {
        for (SheetTabInfo tab : tabs) {
            if (tab.isSelected()) {
                return tab;
            }
        }
        return tabs.isEmpty() ? null : tabs.get(0);
    }

    public void setSelectSheetTabInfo(String tabKey) {
        for (SheetTabInfo tab : tabs) {
            tab.setSelected(tab.getTabKey().equals(tabKey));
        }
    }

    public void releaseByKey(String tabKey) {
        tabs.removeIf(tab -> tab.getTabKey().equals(tabKey));
    }
}
