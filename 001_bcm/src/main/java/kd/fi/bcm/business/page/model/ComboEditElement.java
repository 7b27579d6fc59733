/*
 * A drop-down element. The items given are kept in props, so they also appear in the control
 * metadata. Both the editor and the ComboProp are built from the ComboItem entries among them.
 * Note that the constructor takes the sign before the name.
 */
package kd.fi.bcm.business.page.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

/**
 * A drop-down field with its items.
 */
public class ComboEditElement extends Element {

    private static final long serialVersionUID = 1L;

    public ComboEditElement(String sign, String name, List<?> items) {
        super(name, sign, "combo");
        props.put("items", items);
    }

    /** The items given as combo items (others are left out). */
    private List<ComboItem> comboItems() {
        List<ComboItem> items = new ArrayList<>();
        Object given = props.get("items");
        // A missing or non-list items value gives an empty list, and entries of other types are
        // skipped; for example, items [comboItemA, "b"] give only comboItemA.
        if (given instanceof List) {
            for (Object item : (List<?>) given) {
                if (item instanceof ComboItem) {
                    items.add((ComboItem) item);
                }
            }
        }
        return items;
    }

    @Override
    protected Control newControl() {
        ComboEdit edit = new ComboEdit();
        edit.setComboItems(comboItems());
        return edit;
    }

    @Override
    protected IDataEntityProperty newProperty() {
        ComboProp prop = new ComboProp();
        prop.setName(getSign());
        List<ValueMapItem> values = new ArrayList<>();
        for (ComboItem item : comboItems()) {
            // Each combo item becomes a value map item with the same value and caption, in the
            // same order, so the property's values match the editor's.
            values.add(new ValueMapItem("", item.getValue(), item.getCaption()));
        }
        prop.setComboItems(values);
        return prop;
    }
}
