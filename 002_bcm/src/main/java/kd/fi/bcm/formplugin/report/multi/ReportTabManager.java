package kd.fi.bcm.formplugin.report.multi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/** The open report tabs of a page, in opening order, one of them selected. */
public class ReportTabManager implements Serializable, Iterable<ReportTabInfo> {
    private static final long serialVersionUID = 1L;
    private final List<ReportTabInfo> tabs = new ArrayList<>(8);
    private int releasedIndex = -1;

    public List<ReportTabInfo> getTabs() {
        return tabs;
    }

    @Override
    public Iterator<ReportTabInfo> iterator() {
        return tabs.iterator();
    }

    public int getTabCount() {
        return tabs.size();
    }

    /** Adds the tab unless one with its key is open; returns whether it was added. */
    public boolean addReportTabInfo4List(ReportTabInfo tab) {
        if (searchTab(tab.getTabKey()) != null) {
            return false;
        }
        return tabs.add(tab);
    }

    /** Adds the tab, replacing an open one of the same key. */
    public void addReportTabInfo(ReportTabInfo tab) {
        tabs.removeIf(t -> t.getTabKey().equals(tab.getTabKey()));
        tabs.add(tab);
    }

    public ReportTabInfo searchTab(String tabKey) {
        for (ReportTabInfo tab : tabs) {
            if (tab.getTabKey().equals(tabKey)) {
                return tab;
            }
        }
        return null;
    }

    /** The tab of that template; the first tab when no template is named (null). */
    public ReportTabInfo searchTabByTemplateId(Object templateId) {
        if (templateId == null) {
            return getFirstReportTabInfo();
        }
        for (ReportTabInfo tab : tabs) {
            if (Objects.equals(String.valueOf(tab.getTemplateId()), String.valueOf(templateId))) {
                return tab;
            }
        }
        return null;
    }

    public ReportTabInfo getFirstReportTabInfo() {
        return tabs.isEmpty() ? null : tabs.get(0);
    }

    /** The selected tab; the first one when none is selected. */
    public ReportTabInfo getCurrSelectReportTabInfo() {
        for (ReportTabInfo tab : tabs) {
            if (tab.isSelected()) {
                return tab;
            }
        }
        return getFirstReportTabInfo();
    }

    public void setSelectReportTabInfo(String tabKey) {
        for (ReportTabInfo tab : tabs) {
            tab.setSelected(tab.getTabKey().equals(tabKey));
        }
    }

    public void releaseByKey(String tabKey) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).getTabKey().equals(tabKey)) {
                tabs.remove(i);
                releasedIndex = i;
                return;
            }
        }
    }

    public void releaseAll() {
        tabs.clear();
    }

    /**
     * The tab to show once the tab of that key is closed: the one before it (the first when it was
     * the first); null when no tab is left.
     */
    public String getLastTabKey(String closedKey) {
        if (tabs.isEmpty()) {
            return null;
        }
        ReportTabInfo open = searchTab(closedKey);
        int index = open != null ? tabs.indexOf(open) : releasedIndex;
        index = Math.max(0, Math.min(index - 1, tabs.size() - 1));
        return tabs.get(index).getTabKey();
    }
}
