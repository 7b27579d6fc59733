// Stand-in for the platform's ListColumn: a list column (field key, caption, width, order, visibility).
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Holds a list column's settings as plain fields that setters store and getters return unchanged,
 * with no checks; the visible value starts at 11, and toString gives the list field key.
 */
public class ListColumn implements IListColumn {
    private String key;
    private String listFieldKey;
    private String fieldName;
    private LocaleString caption;
    private LocaleString width;
    private int seq;
    private int visible = 11;
    private boolean hyperlink;
    private boolean columnOrderAndFilter;
    private ListColumnContext context;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public LocaleString getCaption() {
        return caption;
    }

    @Override
    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public LocaleString getWidth() {
        return width;
    }

    @Override
    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    @Override
    public int getVisible() {
        return visible;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    @Override
    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public boolean isColumnOrderAndFilter() {
        return columnOrderAndFilter;
    }

    public void setColumnOrderAndFilter(boolean columnOrderAndFilter) {
        this.columnOrderAndFilter = columnOrderAndFilter;
    }

    @Override
    public ListColumnContext getContext() {
        return context;
    }

    public void setContext(ListColumnContext context) {
        this.context = context;
    }

    @Override
    public String toString() {
        return listFieldKey;
    }
}
