// Stand-in for the platform's base view: an open form in the host (controls by key, model, plug-ins, page cache, what it showed).
package kd.bos.mvc.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.PageCache;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.FormSpec;
import kd.bos.host.Host;
import kd.bos.host.ModelEvents;
import kd.bos.list.BillList;
import kd.bos.mvc.form.ClientViewProxy;

/**
 * Records what the view would show (messages, notifications, confirmations, opened forms) as text
 * lines in the `shown` list and keeps visibility and enable states in in-process maps, where the
 * platform's view sends these to its web client.
 */
public abstract class BaseView implements IFormView, ModelEvents {
    private final FormSpec spec;
    private final FormShowParameter parameter;
    private final String pageId;
    private final IFormView parentView;
    private AbstractFormDataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    /** The keys of the controls the plug-ins supplied (onGetControl): they live for one request. */
    private final Set<String> supplied = new HashSet<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    // control keys are case-insensitive, as the platform's are
    private final Map<String, Boolean> visible = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Boolean> enabled = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final List<String> shown = new ArrayList<>();
    private String title;
    private Object returnData;
    private ConfirmCallBackListener pendingConfirm;
    private boolean messageBox;
    private boolean closed;

    protected BaseView(FormSpec spec, FormShowParameter parameter, String pageId, IFormView parentView) {
        this.spec = spec;
        this.parameter = parameter;
        this.pageId = pageId;
        this.parentView = parentView;
        this.title = parameter.getCaption() != null ? parameter.getCaption() : spec.getCaption();
        services.put(IPageCache.class, new PageCache(pageId));
        services.put(IClientViewProxy.class, new ClientViewProxy(this));
        services.put(FormViewPluginProxy.class, new FormViewPluginProxy());
    }

    public FormSpec getSpec() {
        return spec;
    }

    public void setModel(AbstractFormDataModel model) {
        this.model = model;
        model.setEvents(this);
    }

    public List<IFormPlugin> getPlugIns() {
        return getService(FormViewPluginProxy.class).getPlugIns();
    }

    /**
     * A new request's plug-ins are about to come: the listeners the last ones registered on the controls go, and so do
     * the controls they supplied (onGetControl), which the new ones supply again.
     */
    public void dropListeners() {
        controls.keySet().removeAll(supplied);
        supplied.clear();
        for (Control c : new ArrayList<>(controls.values())) {
            c.dropListeners();
        }
    }

    /**
     * A new request's services: the page cache and the plug-in proxy anew, and the services the last request's
     * plug-ins added gone; the client proxy (what the client is still to get) stays.
     */
    public void renewServices() {
        services.keySet().retainAll(Collections.singleton(IClientViewProxy.class));
        services.put(IPageCache.class, new PageCache(pageId));
        services.put(FormViewPluginProxy.class, new FormViewPluginProxy());
    }

    /** What the view showed since last asked (messages, notifications, confirmations, opened forms); the list is emptied. */
    public List<String> drainShown() {
        List<String> out = new ArrayList<>(shown);
        shown.clear();
        return out;
    }

    /** A line of what the view shows (printed with the view). */
    public void show(String line) {
        shown.add(line);
    }

    public ConfirmCallBackListener getPendingConfirm() {
        return pendingConfirm;
    }

    public void clearPendingConfirm() {
        pendingConfirm = null;
        messageBox = false;
    }

    /** Whether a message box that waits for an answer is shown (a confirmation, or a message with a listener). */
    public boolean isMessagePending() {
        return messageBox;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public String getTitle() {
        return title;
    }

    public Map<String, Boolean> getVisibleStates() {
        return visible;
    }

    public Map<String, Boolean> getEnableStates() {
        return enabled;
    }

    /** The controls made so far, by key. */
    public Map<String, Control> getControls() {
        return controls;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return spec.getEntityId();
    }

    @Override
    public String getFormId() {
        return spec.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    /** The parameter lives with the view in process; nothing to write. */
    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    /** The edit a declared field of each type gets when the form names no control for it. */
    private static final Map<String, String> FIELD_EDITS = new HashMap<>();
    static {
        for (String[] e : new String[][] {{"basedata", "BasedataEdit"}, {"mulbasedata", "MulBasedataEdit"},
                {"combo", "ComboEdit"}, {"text", "TextEdit"}, {"date", "DateEdit"}, {"decimal", "DecimalEdit"},
                {"integer", "IntegerEdit"}, {"long", "IntegerEdit"}}) {
            FIELD_EDITS.put(e[0], "kd.bos.form.field." + e[1]);
        }
    }

    /** The control registered for the key (its class from the form's spec, else the edit of a declared field's type, else a plain Control); plug-ins may supply one in onGetControl. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Host.load(this);
        Control c = controls.get(key);
        if (c == null) {
            String cls = spec.getControls().get(key);
            if (cls == null && spec.typeOf(key) != null) {
                cls = FIELD_EDITS.getOrDefault(spec.typeOf(key).split(":")[0], "kd.bos.form.field.FieldEdit");
            }
            try {
                c = cls == null ? new Control() : (Control) Class.forName(cls).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("control " + key + ": " + cls, e);
            }
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
            if (c instanceof Container && spec.getEntries().containsKey(key)) {
                for (String field : spec.getEntries().get(key).keySet()) {
                    ((Container) c).getItems().add(getControl(field));
                }
            }
            if (c instanceof BillList && spec.getLists().containsKey(key)) {
                ((BillList) c).setBillFormId(spec.getLists().get(key));
                ((BillList) c).setEntityId(spec.getLists().get(key));
            }
            if (c instanceof Tab && spec.getTabs().containsKey(key)) {
                for (String page : spec.getTabs().get(key)) {
                    ((Tab) c).getItems().add(getControl(page));
                }
                ((Tab) c).startOn(spec.getTabs().get(key).get(0));
            }
            OnGetControlArgs args = new OnGetControlArgs(this, key, c);
            for (IFormPlugin p : getPlugIns()) {
                p.onGetControl(args);
            }
            if (args.getControl() != null && args.getControl() != c) {
                supplied.add(key);
                c = args.getControl();
                if (c.getView() == null) {
                    c.setView(this);
                }
            }
            controls.put(key, c);
        }
        return (T) c;
    }

    @Override
    public IPageCache getPageCache() {
        return getService(IPageCache.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        Host.load(this);
        return (T) services.get(type);
    }

    @Override
    public <T> void addService(Class<T> type, T service) {
        services.put(type, service);
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public IFormView getMainView() {
        IFormView v = this;
        while (v.getParentView() != null) {
            v = v.getParentView();
        }
        return v;
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.view(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Host.view(pageId);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String k : keys) {
            visible.put(k, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String k : keys) {
            enabled.put(k, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String k : keys) {
            enabled.put(k + "[" + row + "]", value);
        }
    }

    /** The view shows its model's data directly; updating it binds the data again (beforeBindData, afterBindData). */
    @Override
    public void updateView() {
        EventObject e = new EventObject(this);
        for (IFormPlugin p : getPlugIns()) {
            p.beforeBindData(e);
        }
        for (IFormPlugin p : getPlugIns()) {
            p.afterBindData(e);
        }
    }

    /**
     * Empty in this stub, so nothing is refreshed for the key; the platform's view pushes that
     * control's current value to the client.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> meta) {
        show("control " + key + " metadata: " + meta);
        if (meta != null && meta.containsKey("items") && getControl(key) instanceof Tab) {
            ((Tab) getControl(key)).rebuilt();
        }
    }

    @Override
    public void addCustomControls(String... keys) {
        for (String k : keys) {
            getControl(k);
        }
    }

    @Override
    public void setFormTitle(LocaleString title) {
        this.title = title == null ? null : title.getLocaleValue();
    }

    @Override
    public void showForm(FormShowParameter p) {
        show("form shown: " + p.getFormId() + " (" + p.getOpenStyle().getShowType() + ")");
        Host.open(p, this);
    }

    @Override
    public void close() {
        Host.close(this);
    }

    @Override
    public void activate() {
        show("activated");
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void setReturnData(Object data) {
        this.returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    /** In one process a view's actions take effect at once; nothing is sent. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void showMessage(String msg) {
        show("message: " + msg);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        show("message (" + type + "): " + msg + (detail == null ? "" : " | " + detail));
    }

    @Override
    public void showMessage(String msg, MessageTypes type, ConfirmCallBackListener listener) {
        showMessage(msg, null, type);
        pendingConfirm = listener;
        messageBox = true;
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showMessage(msg, detail, type);
        pendingConfirm = listener;
        messageBox = true;
    }

    @Override
    public void showTipNotification(String msg) {
        show("tip: " + msg);
    }

    @Override
    public void showTipNotification(String msg, Integer delay) {
        showTipNotification(msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        show("error: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        show("success: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg, Integer delay) {
        showSuccessNotification(msg);
    }

    @Override
    public void showErrorMessage(String msg, String title) {
        show("error message: " + title + ": " + msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options) {
        showConfirm(msg, null, options, ConfirmTypes.Default, null, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, type, listener, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> buttons) {
        showConfirm(msg, null, options, type, listener, buttons);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, detail, options, type, listener, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> buttons) {
        show("confirm (" + options + (listener == null ? "" : ", " + listener.getCallBackId()) + "): " + msg
                + (detail == null ? "" : " | " + detail) + (buttons == null ? "" : " " + buttons));
        pendingConfirm = listener;
        messageBox = true;
    }

    @Override
    public void showConfirm(String msg, List<MessageBoxLink> links, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        StringBuilder detail = new StringBuilder();
        for (MessageBoxLink link : links) {
            detail.append(detail.length() == 0 ? "" : ", ").append(link.getText()).append(" -> ").append(link.getValue());
        }
        showConfirm(msg, detail.length() == 0 ? null : detail.toString(), options, type, listener, null);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        show("operation result: " + (result.isSuccess() ? "success" : "failed")
                + (result.getMessage() == null ? "" : ": " + result.getMessage()));
    }

    @Override
    public void showLoading(LocaleString text) {
        show("loading: " + (text == null ? "" : text.getLocaleValue()));
    }

    @Override
    public void showLoading(LocaleString text, int delay) {
        showLoading(text);
    }

    /**
     * Does nothing in this stub, and `showLoading` only records a line; the platform's view hides
     * the loading mask it showed on the client.
     */
    @Override
    public void hideLoading() {
    }

    @Override
    public OperationResult invokeOperation(String operationKey) {
        return Host.invokeOperation(this, operationKey);
    }

    @Override
    public void openUrl(String url) {
        show("open url: " + url);
    }

    @Override
    public void download(String url) {
        show("download: " + url);
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        show("client command " + command + ": " + java.util.Arrays.toString(args));
    }

    // the data model's events go to the plug-ins

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        for (IFormPlugin p : getPlugIns()) {
            p.beforePropertyChanged(e);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        for (IFormPlugin p : getPlugIns()) {
            p.propertyChanged(e);
        }
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        for (IFormPlugin p : getPlugIns()) {
            p.createNewData(e);
        }
    }

    @Override
    public void afterCreateNewData() {
        EventObject e = new EventObject(this);
        for (IFormPlugin p : getPlugIns()) {
            p.afterCreateNewData(e);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        for (IFormPlugin p : getPlugIns()) {
            p.afterAddRow(e);
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        for (IFormPlugin p : getPlugIns()) {
            p.beforeDeleteRow(e);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        for (IFormPlugin p : getPlugIns()) {
            p.afterDeleteRow(e);
        }
    }

    /** The text of what the view shows now: title, field values, entries, control states and what it showed. */
    public String print() {
        StringBuilder sb = new StringBuilder();
        sb.append("== ").append(title).append(" [").append(spec.getFormId()).append(", page ").append(pageId).append("]\n");
        if (model != null) {
            DynamicObject data = model.getDataEntity();
            for (Map.Entry<String, Object> v : data.getValues().entrySet()) {
                Object val = v.getValue();
                if (val instanceof java.util.List) {
                    java.util.List<?> rows = (java.util.List<?>) val;
                    sb.append("  ").append(v.getKey()).append(": ").append(rows.size()).append(" rows\n");
                    for (int i = 0; i < rows.size(); i++) {
                        sb.append("    ").append(i).append(": ").append(rowText(rows.get(i))).append('\n');
                    }
                } else {
                    sb.append("  ").append(v.getKey()).append(" = ").append(valueText(val)).append('\n');
                }
            }
        }
        if (!visible.isEmpty()) {
            sb.append("  visible: ").append(visible).append('\n');
        }
        if (!enabled.isEmpty()) {
            sb.append("  enabled: ").append(enabled).append('\n');
        }
        for (Control c : controls.values()) {
            if (!c.getClientState().isEmpty()) {
                sb.append("  ").append(c).append('\n');
            }
        }
        IClientViewProxy proxy = getService(IClientViewProxy.class);
        if (proxy instanceof ClientViewProxy && !((ClientViewProxy) proxy).getActions().isEmpty()) {
            sb.append("  client actions: ").append(((ClientViewProxy) proxy).getActions()).append('\n');
            ((ClientViewProxy) proxy).getActions().clear();
        }
        for (String line : drainShown()) {
            sb.append("  > ").append(line).append('\n');
        }
        return sb.toString();
    }

    /** An entry row's values (its seq left out: the row's index shows its place). */
    private static String rowText(Object row) {
        if (!(row instanceof DynamicObject)) {
            return String.valueOf(row);
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> v : ((DynamicObject) row).getValues().entrySet()) {
            if (!"seq".equals(v.getKey())) {
                sb.append(v.getKey()).append('=').append(valueText(v.getValue())).append("; ");
            }
        }
        return sb.toString();
    }

    private static String valueText(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            Object number = d.get("number");
            return d.getDataEntityType().getName() + ":" + d.getPkValue() + (number == null ? "" : " " + number);
        }
        if (v instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(v);
    }
}
