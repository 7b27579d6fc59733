// Stand-in for the platform's Container: a control holding other controls, with item clicks (toolbar, tab, menu items).
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = listeners();

    public Container() {
    }

    public List<Control> getItems() {
        return items;
    }

    public void setCollapse(boolean collapse) {
        putClientState("collapse", collapse);
    }

    /** A listener added twice (the host adds a list's plug-ins to its toolbar, a plug-in may add itself too) hears a click once. */
    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    /** An item of this container is clicked: beforeItemClick (may cancel), then itemClick. */
    public void itemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.beforeItemClick(before);
        }
        lastClickCancelled = before.isCancel();
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent evt = new ItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(evt);
        }
    }

    private boolean lastClickCancelled;

    /** The user clicks an item (for the host); false when a plug-in cancelled the click. */
    public boolean fireItemClick(String itemKey, String operationKey) {
        itemClick(itemKey, operationKey);
        return !lastClickCancelled;
    }
}
