/*
 * Groups a template catalog's identity and parent id with the report templates it holds, so the
 * Excel side can build a tree of catalogs.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * 模板分类及其模板
 */
public class TemplateCatalog {
    private long id;
    private String number;
    private String name;
    /**
     * A primitive long that reads 0 when no parent id has been set.
     */
    private long parentId;
    /**
     * Starts as an empty list, so getTemplates does not return null unless setTemplates(null) is
     * called, and callers can add to the returned list directly.
     */
    private List<ReportTemplate> templates = new ArrayList<>(16);

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public List<ReportTemplate> getTemplates() {
        return templates;
    }

    public void setTemplates(List<ReportTemplate> templates) {
        this.templates = templates;
    }
}
