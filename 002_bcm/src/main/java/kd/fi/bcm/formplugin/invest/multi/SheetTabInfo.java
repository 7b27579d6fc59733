/*
 * Holds one tab as a mutable bean in which only the key is fixed; a new tab shows a report and is
 * not selected, and everything else can change after construction. Because equals and hashCode
 * read only the key, collections treat two objects with the same key as one tab, even when their
 * names, ids or selection differ.
 */
package kd.fi.bcm.formplugin.invest.multi;

import java.io.Serializable;
import java.util.Objects;

/** One tab of the investment elimination sheet page: its key and name, what it shows, the sheet and template. Identity is the key. */
public class SheetTabInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Final because equality and the hash depend on it alone, so a tab kept in a hash set stays
     * findable while its other fields change.
     */
    private final String tabKey;
    private String tabName;
    private SheetModelTypeEnum modelType = SheetModelTypeEnum.REPORT;
    private Long reportId;
    private Long templateId;
    private boolean selected;

    public SheetTabInfo(String tabKey, String tabName, Long reportId, Long templateId) {
        this.tabKey = tabKey;
        this.tabName = tabName;
        this.reportId = reportId;
        this.templateId = templateId;
    }

    public String getTabKey() {
        return tabKey;
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public SheetModelTypeEnum getModelType() {
        return modelType;
    }

    public void setModelType(SheetModelTypeEnum modelType) {
        this.modelType = modelType;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        // Two tabs whose keys are both null are equal, since Objects.equals treats two nulls as
        // equal.
        return o instanceof SheetTabInfo && Objects.equals(tabKey, ((SheetTabInfo) o).tabKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(tabKey);
    }
}
