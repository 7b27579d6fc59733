// Stand-in for the platform's ComboEdit: a combo field with the choices the code sets.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private final List<ComboItem> comboItems = new ArrayList<>();

    public ComboEdit() {
    }

    public void setComboItems(List<ComboItem> items) {
        comboItems.clear();
        comboItems.addAll(items);
        putClientState("comboItems", comboItems);
    }

    /** Shows the item as the chosen one. */
    public void selectedStore(ComboItem item) {
        putClientState("selected", item.getValue());
    }
}
