// Stand-in for the platform's ComboProp: a field choosing one of its items; see HOST.md "Data".
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp implements Cloneable {
    private List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    /** The display name of the item with that value. */
    public String getItemByName(String value) {
        for (ValueMapItem item : comboItems) {
            if (item.getValue() != null && item.getValue().equals(value)) {
                return item.getName() == null ? null : item.getName().getLocaleValue();
            }
        }
        return "";
    }

    @Override
    public Object clone() {
        ComboProp c = new ComboProp();
        c.setName(getName());
        c.setPropertyType(getPropertyType());
        c.setComboItems(new ArrayList<>(comboItems));
        return c;
    }
}
