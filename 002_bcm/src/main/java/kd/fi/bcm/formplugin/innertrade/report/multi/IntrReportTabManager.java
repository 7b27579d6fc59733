package kd.fi.bcm.formplugin.innertrade.report.multi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The open tabs of the inner trade report page, in opening order, one of them selected. */
public class IntrReportTabManager implements Serializable, Iterable<IntrReportTabInfo> {
    private static final long serialVersionUID = 1L;
    private final List<IntrReportTabInfo> tabs = new ArrayList<>(8);

    public List<IntrReportTabInfo> getTabs() {
        return tabs;
    }

    @Override
    public Iterator<IntrReportTabInfo> iterator() {
        return tabs.iterator();
    }

    public int getTabCount() {
        return tabs.size();
    }

    /** Adds the tab unless one with its key is open; returns whether it was added. */
    public boolean addReportTabInfo4List(IntrReportTabInfo tab) {
        if (tabs.contains(tab)) {
            return false;
        }
        return tabs.add(tab);
    }

    public IntrReportTabInfo getFirstReportTabInfo() {
        return tabs.isEmpty() ? null : tabs.get(0);
    }

    /** The selected tab; the first one when none is selected. */
    public IntrReportTabInfo getCurrSelectReportTabInfo() {
        for (IntrReportTabInfo tab : tabs) {
            if (tab.isSelected()) {
                return tab;
            }
        }
        return getFirstReportTabInfo();
    }

    public void setSelectReportTabInfo(String tabKey) {
        for (IntrReportTabInfo tab : tabs) {
            tab.setSelected(tab.getTabKey().equals(tabKey));
        }
    }

    public void releaseByKey(String tabKey) {
        tabs.removeIf(tab -> tab.getTabKey().equals(tabKey));
    }

    public void releaseAll() {
        tabs.clear();
    }

    /** The key of the last open tab, null when none is open. */
    public String getLastTabKey() {
        return tabs.isEmpty() ? null : tabs.get(tabs.size() - 1).getTabKey();
    }
}
