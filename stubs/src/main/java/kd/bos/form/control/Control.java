// Stand-in for the platform's Control: a keyed part of a view; keeps what the platform would send to the client.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

public class Control {
    private String key;
    private IFormView view;
    private final Map<String, Object> clientState = new LinkedHashMap<>();
    /** The control's lists of listeners: a request's plug-ins fill them; they go with the plug-ins. */
    private final List<List<?>> listenerLists = new ArrayList<>();
    private final List<ClickListener> clickListeners = listeners();

    public Control() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** The data model of the control's view. */
    public IDataModel getModel() {
        return view.getModel();
    }

    /** What the platform would have sent to the client for this control (property -> value), for printing. */
    public Map<String, Object> getClientState() {
        return clientState;
    }

    protected void putClientState(String name, Object value) {
        clientState.put(name, value);
    }

    public void setDraggable(boolean draggable) {
        putClientState("draggable", draggable);
    }

    public void setDroppable(boolean droppable) {
        putClientState("droppable", droppable);
    }

    /** A new list of the control's listeners (emptied by dropListeners). */
    protected final <L> List<L> listeners() {
        List<L> list = new ArrayList<>();
        listenerLists.add(list);
        return list;
    }

    /** A request's plug-ins are gone: the listeners they registered go with them. */
    public void dropListeners() {
        for (List<?> list : listenerLists) {
            list.clear();
        }
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** The user clicks this control: beforeClick (may cancel), then click. */
    public void fireClick() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        EventObject evt = new EventObject(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(evt);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + key + "]" + (clientState.isEmpty() ? "" : " " + clientState);
    }
}
