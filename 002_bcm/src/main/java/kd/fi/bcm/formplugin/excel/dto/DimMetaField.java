/*
 * Describes one member field for display and editing: its internal and display names, visibility,
 * sort order, whether null is allowed, read-only state, the display property and the dropdown
 * choices.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.List;

/**
 * 维度成员字段元数据
 */
public class DimMetaField {
    private String name;
    private String displayName;
    /**
     * visible, enableNull and readonly all start false until set; the class neither combines nor
     * checks them.
     */
    private boolean visible;
    /**
     * An int with no check on range or on repeated values.
     */
    private int sequ;
    private boolean enableNull;
    private boolean readonly;
    private String displayProp;
    /**
     * Null until setComboItems is called, and the getter returns the stored list itself.
     */
    private List<ComboItem> comboItems;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getSequ() {
        return sequ;
    }

    public void setSequ(int sequ) {
        this.sequ = sequ;
    }

    public boolean isEnableNull() {
        return enableNull;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
