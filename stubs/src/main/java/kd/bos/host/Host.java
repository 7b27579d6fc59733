// Stand-in for the platform's form host (view side): the form registry, and the open forms with their views, models and plug-ins.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.UnAudit;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.PageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.Copy;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.New;
import kd.bos.form.operate.formop.Close;
import kd.bos.form.operate.formop.CopyEntryRow;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.ExportEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.mvc.base.BaseModel;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.impl.ThreadPoolImpl;

public final class Host {
    private static final Map<String, FormSpec> SPECS = new LinkedHashMap<>();
    private static final Map<String, BaseView> VIEWS = new LinkedHashMap<>();
    private static final AtomicLong PAGES = new AtomicLong();
    /** A list's toolbar: its item clicks reach the list plug-ins. */
    private static final String LIST_TOOLBAR = "toolbarap";
    /** How deep the current thread is in a user's request (a request's forms, clicks and operations nest). */
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);
    /** The open forms the current request has reached: their plug-ins are this request's. */
    private static final ThreadLocal<Set<BaseView>> LOADED = ThreadLocal.withInitial(LinkedHashSet::new);

    /** The application of the page the user's request acts on (the client posts it with each request). */
    private static final ThreadLocal<String> ACTING_APP = new ThreadLocal<>();
    /** The plug-in whose initialize or registerListener runs: the listeners added meanwhile are its own (BillList). */
    private static final ThreadLocal<IFormPlugin> REGISTERING = new ThreadLocal<>();

    private Host() {
    }

    /** The user's next requests act on the page (the start's newest form, or the embedded one a command names). */
    public static void actOn(BaseView view) {
        ACTING_APP.set(view == null ? null : view.getFormShowParameter().getAppId());
    }

    /** Registers a form's spec under its form id (a list of bill form X under "list:X"). */
    public static synchronized void register(FormSpec spec) {
        SPECS.put(spec.getFormId(), spec);
    }

    /** The ids of the registered forms (not the lists registered under "list:X"). */
    public static synchronized List<String> formIds() {
        List<String> ids = new ArrayList<>();
        for (String id : SPECS.keySet()) {
            if (!id.startsWith("list:")) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Whether the form is shown in a container of its opener (it stays part of the opener's page). */
    public static boolean isEmbedded(BaseView view) {
        return view.getParentView() != null && view.getFormShowParameter().getOpenStyle().getShowType() == ShowType.InContainer;
    }

    public static synchronized boolean isRegistered(String formId) {
        return SPECS.containsKey(formId);
    }

    /** The registered spec; a form id not registered is a bare form with no plug-ins, controls or fields. */
    public static synchronized FormSpec spec(String formId) {
        FormSpec spec = SPECS.get(formId);
        return spec != null ? spec : new FormSpec(formId);
    }

    public static synchronized BaseView view(String pageId) {
        return VIEWS.get(pageId);
    }

    public static synchronized List<BaseView> views() {
        return new ArrayList<>(VIEWS.values());
    }

    /**
     * Runs a user's request to a form (null: to none yet); the forms it reaches get their plug-ins anew (load). When
     * the outermost request ends, the plug-ins of the forms it reached are destroyed, the thread cache (it lives for one
     * request) is cleared, and the pages the code activated on the Tabs become their current pages (the client reports them).
     */
    private static <T> T request(BaseView view, Supplier<T> step) {
        DEPTH.get()[0]++;
        try {
            if (view != null) {
                load(view);
            }
            return step.get();
        } finally {
            try {
                if (DEPTH.get()[0] == 1) {
                    for (BaseView reached : new ArrayList<>(LOADED.get())) {
                        for (IFormPlugin plugin : new ArrayList<>(reached.getPlugIns())) {
                            plugin.destory();
                        }
                    }
                }
            } finally {
                endRequest();
            }
        }
    }

    /** Runs a user's request to the form (a client event the start raises on one of its controls, ...). */
    public static void inRequest(BaseView view, Runnable step) {
        request(view, () -> {
            step.run();
            return null;
        });
    }

    /**
     * A request reaches an open form: the first time in the request, the form's plug-ins are made anew, as the
     * platform makes them for each request: the listeners and services of the last ones go, the new ones get
     * initialize and registerListener; the page cache, the data model and the view's state stay.
     */
    public static void load(BaseView view) {
        if (DEPTH.get()[0] == 0 || view.isClosed() || !LOADED.get().add(view)) {
            return;
        }
        List<IFormPlugin> plugins = new ArrayList<>();
        for (IFormPlugin old : view.getPlugIns()) {
            IFormPlugin plugin = (IFormPlugin) newInstance(old.getClass().getName(), view.getFormId());
            plugin.setPluginName(old.getClass().getName());
            plugins.add(plugin);
        }
        view.dropListeners();
        view.renewServices();
        attach(view, plugins);
        for (IFormPlugin plugin : plugins) {
            registering(plugin, plugin::initialize);
        }
        EventObject e = new EventObject(view);
        for (IFormPlugin plugin : plugins) {
            registering(plugin, () -> plugin.registerListener(e));
        }
        if (view instanceof ListView) {
            ((ListView) view).getBillList();
        }
    }

    /** Runs a plug-in's initialize or registerListener, the plug-in known as the one registering. */
    private static void registering(IFormPlugin plugin, Runnable step) {
        IFormPlugin before = REGISTERING.get();
        REGISTERING.set(plugin);
        try {
            step.run();
        } finally {
            REGISTERING.set(before);
        }
    }

    /** The plug-in whose initialize or registerListener runs now, or null. */
    public static IFormPlugin registering() {
        return REGISTERING.get();
    }

    /** The plug-ins join the view (a list's toolbar item clicks reach its list plug-ins). */
    private static void attach(BaseView view, List<IFormPlugin> plugins) {
        for (IFormPlugin plugin : plugins) {
            view.getPlugIns().add(plugin);
        }
        for (IFormPlugin plugin : plugins) {
            plugin.setView(view);
        }
        if (view instanceof ListView) {
            Container bar = view.getControl(LIST_TOOLBAR);
            for (IFormPlugin plugin : plugins) {
                if (plugin instanceof IListPlugin && plugin instanceof ItemClickListener) {
                    bar.addItemClickListener((ItemClickListener) plugin);
                }
            }
        }
    }

    private static void endRequest() {
        if (--DEPTH.get()[0] == 0) {
            LOADED.get().clear();
            ThreadCache.clear();
            for (BaseView view : views()) {
                for (Control c : new ArrayList<>(view.getControls().values())) {
                    if (c instanceof Tab) {
                        ((Tab) c).endRequest();
                    }
                }
            }
        }
    }

    /** Opens a registered form with the show parameter of its kind (a list: of its entity; a bill or base form: new data). */
    public static BaseView open(String formId) {
        return open(showParameter(formId), null);
    }

    /**
     * A custom parameter as the opened form reads it: the platform keeps them in their JSON form, so arrays,
     * collections, maps and filters of plain data arrive as JSONArray/JSONObject (numbers keep their type); a
     * DynamicObject (also in a map or list) as a JSONObject of its properties, a reference nested, with its "id"; any
     * other object (a Tuple, a bean) as what JSON makes of it, a JSONObject of its public fields and properties.
     */
    private static Object handOver(Object v) {
        if (v instanceof DynamicObject) {
            JSONObject o = new JSONObject(true);
            for (Map.Entry<String, Object> e : ((DynamicObject) v).getValues().entrySet()) {
                o.put(e.getKey(), handOver(e.getValue()));
            }
            o.putIfAbsent("id", ((DynamicObject) v).getPkValue());
            return o;
        }
        if (v instanceof Map && !(v instanceof JSON) && !plainData(v)) {
            JSONObject o = new JSONObject(true);
            ((Map<?, ?>) v).forEach((k, x) -> o.put(String.valueOf(k), handOver(x)));
            return o;
        }
        if (v instanceof List && !(v instanceof JSON) && !plainData(v)) {
            JSONArray a = new JSONArray();
            ((List<?>) v).forEach(x -> a.add(handOver(x)));
            return a;
        }
        boolean container = v instanceof Collection || v instanceof Map || v instanceof QFilter
                || v != null && v.getClass().isArray() && !(v instanceof byte[]);
        if (!container && !plainData(v) && !(v instanceof JSON) && !(v instanceof byte[])) {
            return JSON.toJSON(v);
        }
        return container && !(v instanceof JSON) && plainData(v) ? JSON.toJSON(v) : v;
    }

    private static boolean plainData(Object v) {
        if (v == null || v instanceof CharSequence || v instanceof Number || v instanceof Boolean || v instanceof Date
                || v instanceof Enum || v instanceof QFilter && plainData(((QFilter) v).getValue())) {
            return true;
        }
        if (v instanceof Map) {
            return ((Map<?, ?>) v).entrySet().stream().allMatch(e -> plainData(e.getKey()) && plainData(e.getValue()));
        }
        if (v instanceof Collection) {
            return ((Collection<?>) v).stream().allMatch(Host::plainData);
        }
        if (v instanceof Object[]) {
            return Arrays.stream((Object[]) v).allMatch(Host::plainData);
        }
        return v.getClass().isArray() && !(v instanceof byte[]);
    }

    /** The show parameter of a registered form's kind. */
    public static FormShowParameter showParameter(String formId) {
        FormSpec spec = spec(formId);
        FormShowParameter p;
        if ("list".equals(spec.getKind())) {
            p = new ListShowParameter();
            ((ListShowParameter) p).setBillFormId(spec.getEntityId());
        } else if ("bill".equals(spec.getKind())) {
            p = new BillShowParameter();
        } else if ("base".equals(spec.getKind())) {
            p = new BaseShowParameter();
        } else {
            p = new FormShowParameter();
        }
        p.setFormId(formId);
        return p;
    }

    /**
     * Opens a form: its plug-ins get preOpenForm, then (with the view) loadCustomControlMetas, initialize,
     * registerListener, getEntityType, createNewData/afterCreateNewData (or afterLoadData for a pkId), beforeBindData,
     * afterBindData. Returns the view, or null when a plug-in cancelled the opening.
     */
    public static BaseView open(FormShowParameter p, IFormView parent) {
        return request(null, () -> openForm(p, parent));
    }

    private static BaseView openForm(FormShowParameter p, IFormView parent) {
        String pageId = p.getPageId();
        if (pageId != null && view(pageId) != null) {
            view(pageId).activate();
            return view(pageId);
        }
        FormSpec spec = specFor(p);
        List<IFormPlugin> plugins = new ArrayList<>();
        for (String cls : spec.getPlugins()) {
            IFormPlugin plugin = (IFormPlugin) newInstance(cls, spec.getFormId());
            if (plugin != null) {
                plugin.setPluginName(cls);
                plugins.add(plugin);
            }
        }
        if ((p.getAppId() == null || p.getAppId().isEmpty()) && spec.getAppId() != null) {
            p.setAppId(spec.getAppId());
        }
        if (parent != null) {
            p.setParentPageId(parent.getPageId());
            p.setParentFormId(parent.getFormId());
            if (p.getAppId() == null || p.getAppId().isEmpty()) {
                // shown through another page (a parent's), it runs under the application of the page the user acts on
                String app = ACTING_APP.get();
                p.setAppId(app != null && !app.isEmpty() ? app : parent.getFormShowParameter().getAppId());
            }
        }
        for (Map.Entry<String, Object> c : p.getCustomParams().entrySet()) {
            c.setValue(handOver(c.getValue()));
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(p);
        for (IFormPlugin plugin : plugins) {
            plugin.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            if (parent != null && pre.getCancelMessage() != null) {
                parent.showTipNotification(pre.getCancelMessage());
            }
            return null;
        }
        if (pageId == null) {
            pageId = spec.getFormId() + "-" + PAGES.incrementAndGet();
            p.setPageId(pageId);
        }
        BaseView view = "list".equals(spec.getKind()) || p instanceof ListShowParameter
                ? new ListView(spec, p, pageId, parent) : new FormView(spec, p, pageId, parent);
        if (view instanceof ListView) {
            spec.getControls().putIfAbsent(LIST_TOOLBAR, Toolbar.class.getName());
        }
        LOADED.get().add(view);
        AbstractFormDataModel model = "bill".equals(spec.getKind()) ? new BillModel(spec) : new BaseModel(spec);
        view.setModel(model);
        attach(view, plugins);
        synchronized (Host.class) {
            VIEWS.put(pageId, view);
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(view);
        for (IFormPlugin plugin : plugins) {
            plugin.loadCustomControlMetas(metas);
        }
        for (IFormPlugin plugin : plugins) {
            registering(plugin, plugin::initialize);
        }
        EventObject e = new EventObject(view);
        for (IFormPlugin plugin : plugins) {
            registering(plugin, () -> plugin.registerListener(e));
        }
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(view, model.getDataEntityType());
        for (IFormPlugin plugin : plugins) {
            plugin.getEntityType(typeArgs);
        }
        if (typeArgs.getNewEntityType() != null) {
            model.setDataEntityType(typeArgs.getNewEntityType());
        }
        Object pk = p instanceof BaseShowParameter ? ((BaseShowParameter) p).getPkId() : null;
        if (pk != null && !"".equals(pk) && !"0".equals(pk.toString())) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(pk, spec.getEntityId());
            if (stored == null) {
                throw new IllegalStateException("no " + spec.getEntityId() + " with id " + pk);
            }
            model.loadData(stored);
            for (IFormPlugin plugin : plugins) {
                plugin.afterLoadData(e);
            }
        } else {
            model.createNewData();
        }
        if (view instanceof ListView) {
            ((ListView) view).loadList();
            if (p instanceof ListShowParameter && !((ListShowParameter) p).getSelectedRows().isEmpty()) {
                ((ListView) view).getBillList().selectRows(((ListShowParameter) p).getSelectedRows().getPrimaryKeyValues());
            }
        }
        for (String list : spec.getLists().keySet()) {
            view.<BillList>getControl(list).refresh();
        }
        for (IFormPlugin plugin : plugins) {
            plugin.beforeBindData(e);
        }
        for (IFormPlugin plugin : plugins) {
            plugin.afterBindData(e);
        }
        List<String> imports = importPlugins(p);
        if (!imports.isEmpty()) {
            view.show("import: " + String.join(", ", imports) + " into " + p.getCustomParam("BillFormId")
                    + "; `import <file>` runs it");
        }
        return view;
    }

    /** The enabled import plug-ins an import start form is opened with (custom param "plugins": ClassName, Enabled). */
    private static List<String> importPlugins(FormShowParameter p) {
        List<String> classes = new ArrayList<>();
        Object plugins = p.getCustomParam("plugins");
        for (Object o : plugins instanceof List ? (List<?>) plugins : new ArrayList<>()) {
            if (o instanceof Map && !Boolean.FALSE.equals(((Map<?, ?>) o).get("Enabled")) && ((Map<?, ?>) o).get("ClassName") != null) {
                classes.add(String.valueOf(((Map<?, ?>) o).get("ClassName")));
            }
        }
        return classes;
    }

    /** A new plug-in of the class; a class that can't be loaded (not in the build) is skipped with a printed note. */
    private static Object newInstance(String cls, String of) {
        try {
            return Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            System.err.println("note: plug-in " + cls + " of " + of + " skipped: it can't be loaded (" + e + ")");
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("plug-in " + cls + " of " + of, e);
        }
    }

    private static FormSpec specFor(FormShowParameter p) {
        if (p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null) {
            String listKey = "list:" + ((ListShowParameter) p).getBillFormId();
            if (isRegistered(listKey) || !isRegistered(p.getFormId())) {
                FormSpec spec = spec(listKey);
                if (!isRegistered(listKey)) {
                    spec.setEntityId(((ListShowParameter) p).getBillFormId()).setKind("list");
                }
                return spec;
            }
        }
        return spec(p.getFormId());
    }

    /**
     * Closes a form: beforeClosed (a plug-in may cancel), pageRelease; then the parent's (the open page its show
     * parameter names as parent) plug-in named in the close callback hears closedCallBack with the returned data.
     * Returns false when cancelled.
     */
    public static boolean close(BaseView view) {
        return request(view, () -> closeForm(view));
    }

    private static boolean closeForm(BaseView view) {
        if (view.isClosed()) {
            return true;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(view);
        for (IFormPlugin plugin : view.getPlugIns()) {
            plugin.beforeClosed(before);
        }
        if (before.isCancel()) {
            return false;
        }
        EventObject e = new EventObject(view);
        for (IFormPlugin plugin : view.getPlugIns()) {
            plugin.pageRelease(e);
        }
        view.setClosed(true);
        synchronized (Host.class) {
            VIEWS.remove(view.getPageId());
        }
        PageCache.release(view.getPageId());
        IFormView parent = view.getParentView();
        // a page pointed at another open page (setParentPageId, e.g. while closing) calls back to that page
        String parentPageId = view.getFormShowParameter().getParentPageId();
        if (parentPageId != null && view(parentPageId) != null) {
            parent = view(parentPageId);
        }
        kd.bos.form.CloseCallBack cb = view.getFormShowParameter().getCloseCallBack();
        if (cb != null && parent instanceof BaseView) {
            ClosedCallBackEvent evt = new ClosedCallBackEvent(view, cb.getActionId(), view.getReturnData());
            parent.getService(FormViewPluginProxy.class).fireClosedCallBack(cb, evt);
        }
        return true;
    }

    /** The OK of a selection list: the selected rows go back to the parent (its closedCallBack) and the list closes. */
    public static boolean returnSelection(ListView list) {
        list.returnDataToParent(list.getSelectedRows());
        return close(list);
    }

    /**
     * Runs a report form's query: the filter holds the form's header values; the report plug-ins verify it (any
     * false stops, returning null) and see it before and after the spec's report data plug-in queries.
     */
    public static DataSet queryReport(BaseView view) throws Throwable {
        ReportQueryParam param = new ReportQueryParam();
        for (Map.Entry<String, Object> v : view.getModel().getDataEntity().getValues().entrySet()) {
            if (!(v.getValue() instanceof List)) {
                param.getFilter().addFilterItem(v.getKey(), v.getValue());
            }
        }
        for (IFormPlugin plugin : view.getPlugIns()) {
            if (plugin instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) plugin).verifyQuery(param)) {
                return null;
            }
        }
        for (IFormPlugin plugin : view.getPlugIns()) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).beforeQuery(param);
            }
        }
        AbstractReportListDataPlugin data = (AbstractReportListDataPlugin) Class.forName(view.getSpec().getReportDataPlugin())
                .getDeclaredConstructor().newInstance();
        DataSet result = data.query(param, null);
        for (IFormPlugin plugin : view.getPlugIns()) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).afterQuery(param);
            }
        }
        return result;
    }

    /**
     * The user clicks a control (button, label, ...); a button registered as an operation then runs it. A selection
     * list's btnok returns its selected rows; on a form with no plug-ins, btnok returns the form's values to its parent
     * (returndata) and btncancel closes it.
     */
    public static void click(BaseView view, String key) {
        request(view, () -> {
            view.getControl(key).fireClick();
            if (view instanceof ListView && ((ListView) view).getFormShowParameter() instanceof ListShowParameter
                    && ((ListShowParameter) view.getFormShowParameter()).isLookUp() && "btnok".equals(key) && !view.isClosed()) {
                returnSelection((ListView) view);
                return null;
            }
            String op = view.getSpec().getOperations().containsKey(key) ? key : null;
            if (op == null && view.getPlugIns().isEmpty()) {
                op = "btnok".equals(key) ? "returndata" : "btncancel".equals(key) ? "close" : null;
            }
            if (op != null && !view.isClosed()) {
                invokeOperation(view, op);
            }
            return null;
        });
    }

    /** The user clicks an item of a toolbar; an item registered as an operation then runs it. */
    public static void itemClick(BaseView view, String toolbarKey, String itemKey) {
        request(view, () -> {
            String op = view.getSpec().getOperations().containsKey(itemKey) ? itemKey : null;
            Container bar = view.getControl(toolbarKey);
            boolean clicked = bar.fireItemClick(itemKey, op);
            if (clicked && op != null && !view.isClosed()) {
                invokeOperation(view, op);
            }
            return null;
        });
    }

    /** The user enters a value in a field (row -1: a header field or the entry's current row). */
    public static void setValue(BaseView view, String key, Object value, int row) {
        request(view, () -> {
            view.getModel().setValue(key, value, row);
            return null;
        });
    }

    /** The user answers the pending confirmation; its listener's plug-in (or every plug-in) hears confirmCallBack. */
    public static void answer(BaseView view, MessageBoxResult result) {
        request(view, () -> {
            ConfirmCallBackListener listener = view.getPendingConfirm();
            view.clearPendingConfirm();
            MessageBoxClosedEvent evt = new MessageBoxClosedEvent(view, listener == null ? null : listener.getCallBackId(), result);
            view.getService(FormViewPluginProxy.class).fireConfirmedCallBack(listener, evt);
            return null;
        });
    }

    /**
     * The user expands a row of a tree entry grid: the grid expands it and the plug-ins that hear tree node queries
     * get queryTreeNodeChildren (row key = the row).
     */
    public static void expandTreeEntryRow(BaseView view, String gridKey, int row, Object parentNodeId, Object nodeId) {
        request(view, () -> {
            TreeEntryGrid grid = view.getControl(gridKey);
            grid.expandOne(row);
            TreeNodeEvent evt = new TreeNodeEvent(grid, parentNodeId, nodeId, row);
            for (IFormPlugin plugin : view.getPlugIns()) {
                if (plugin instanceof TreeNodeQueryListener) {
                    ((TreeNodeQueryListener) plugin).queryTreeNodeChildren(evt);
                }
            }
            return null;
        });
    }

    /** A custom control raises an event; a formula editor's getText carries the text the user typed, which it keeps. */
    public static void customEvent(BaseView view, String key, String eventName, String eventArgs) {
        request(view, () -> {
            if ("getText".equals(eventName) && view.getControl(key) instanceof CustomControl) {
                view.<CustomControl>getControl(key).typed(eventArgs);
            }
            CustomEventArgs args = new CustomEventArgs(view.getControl(key), key, eventName, eventArgs);
            for (IFormPlugin plugin : view.getPlugIns()) {
                plugin.customEvent(args);
            }
            return null;
        });
    }

    /**
     * The view's spreadsheet posts an action (updateValue, updateFormula, cellSelect, addRow, ...) with its data
     * ({"values": [{"r", "c", "v"}], "selRows", "selCols"}) to the view's ISpreadAction service; a cell action
     * (showFormulaPanel, ...) gets the posted cell ({"r", "c"}, 0-based), as the client raises it for the active cell.
     */
    public static void spreadAction(BaseView view, String spreadKey, String action, Map<String, Object> data) {
        request(view, () -> {
            ISpreadAction service = view.getService(ISpreadAction.class);
            if (service == null) {
                throw new IllegalStateException(view.getFormId() + " has no spreadsheet service for " + spreadKey);
            }
            SpreadPostDataInfo info = new SpreadPostDataInfo();
            Map<String, Object> posted = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : data.entrySet()) {
                posted.put(e.getKey(), plain(e.getValue()));
            }
            info.setValues(posted);
            IClientViewProxy proxy = view.getService(IClientViewProxy.class);
            if (("updateValue".equals(action) || "updateFormula".equals(action)) && proxy instanceof ClientViewProxy
                    && posted.get("values") instanceof List) {
                ((ClientViewProxy) proxy).typed(spreadKey, (List<?>) posted.get("values"));
            }
            try {
                java.lang.reflect.Method method = cellAction(service, action);
                if (method != null) {
                    method.invoke(service, Integer.parseInt(String.valueOf(posted.get("r"))), Integer.parseInt(String.valueOf(posted.get("c"))));
                } else {
                    service.getClass().getMethod(action, SpreadPostDataInfo.class).invoke(service, info);
                }
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("spreadsheet action " + action, e);
            }
            return null;
        });
    }

    /** A cell action of the service (showFormulaPanel, doubleClickLockedCell, spreadF7Click: row, column), or null. */
    private static java.lang.reflect.Method cellAction(ISpreadAction service, String action) {
        try {
            return service.getClass().getMethod(action, int.class, int.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /** Parsed JSON as plain maps and lists (a cell map is a LinkedHashMap, as the platform posts it). */
    private static Object plain(Object v) {
        if (v instanceof Map) {
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> m.put(String.valueOf(k), plain(x)));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            ((List<?>) v).forEach(x -> l.add(plain(x)));
            return l;
        }
        return v;
    }

    /**
     * What the client does after a request, as long as there is something to do: waits for the work the request
     * started on the host's thread pools; answers the text asked of a formula editor (custom event getText) and the
     * spreadsheet's call backs (invokeAction with the method the page named); selects the page the code activated on a
     * Tab whose pages it rebuilt in the same request (tabSelected); polls the started progress bars while
     * their work runs (at most 30 s a request).
     */
    public static void settle() {
        long progressEnd = System.currentTimeMillis() + PROGRESS_WAIT_MILLIS;
        Set<Control> polledBars = new HashSet<>();
        for (int round = 0; round < 20; round++) {
            ThreadPoolImpl.awaitIdle(BACKGROUND_WAIT_MILLIS);
            boolean answered = false;
            for (BaseView view : views()) {
                if (view.isClosed()) {
                    continue;
                }
                for (Control c : new ArrayList<>(view.getControls().values())) {
                    if (c instanceof CustomControl && ((CustomControl) c).takeTextRequest()) {
                        customEvent(view, c.getKey(), "getText", ((CustomControl) c).getText());
                        answered = true;
                    } else if (c instanceof ProgressBar && polledBars.add(c) && pollProgress(view, (ProgressBar) c, progressEnd)) {
                        answered = true;
                    } else if (c instanceof Tab && ((Tab) c).takeClientSelect() != null) {
                        String page = ((Tab) c).getCurrentTab();
                        request(view, () -> {
                            ((Tab) c).selectTab(page);
                            return null;
                        });
                        answered = true;
                    }
                }
                IClientViewProxy proxy = view.getService(IClientViewProxy.class);
                for (Object[] call : proxy instanceof ClientViewProxy ? ((ClientViewProxy) proxy).takeCallBacks() : new ArrayList<Object[]>()) {
                    invokeAction(view, (String) call[0], (Map<?, ?>) call[1], (Object[]) call[2]);
                    answered = true;
                }
            }
            if (!answered) {
                return;
            }
        }
    }

    /** How long a request's output waits for the work it started on the host's threads. */
    private static final long BACKGROUND_WAIT_MILLIS = 60_000;
    /** How long the started progress bars of a request are polled, and how often. */
    private static final long PROGRESS_WAIT_MILLIS = 30_000;
    private static final long PROGRESS_POLL_MILLIS = 100;

    /**
     * Polls a started progress bar (onProgress) until it stops, has shown 100% on two polls running (its work is done),
     * or the time is up; whether it was polled.
     */
    private static boolean pollProgress(BaseView view, ProgressBar bar, long end) {
        boolean polled = false;
        int done = 0;
        while (!view.isClosed() && Boolean.TRUE.equals(bar.getClientState().get("started")) && System.currentTimeMillis() < end
                && done < 2) {
            if (polled) {
                try {
                    Thread.sleep(PROGRESS_POLL_MILLIS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return true;
                }
            }
            request(view, () -> {
                bar.fireProgress();
                return null;
            });
            polled = true;
            Object percent = bar.getClientState().get("percent");
            done = percent instanceof Integer && (Integer) percent >= 100 ? done + 1 : 0;
        }
        return polled;
    }

    /**
     * The spreadsheet calls back: its ISpreadAction service's invokeAction runs the page's method the request named,
     * with what the client hands back (nothing for callBack; the control's spreadsheet JSON for getSpreadJson).
     */
    private static void invokeAction(BaseView view, String spreadKey, Map<?, ?> params, Object[] args) {
        if (!"invokeAction".equals(params.get("callback"))) {
            return;
        }
        request(view, () -> {
            ISpreadAction service = view.getService(ISpreadAction.class);
            if (service == null) {
                return null;
            }
            try {
                service.getClass().getMethod("invokeAction", String.class, Object[].class)
                        .invoke(service, String.valueOf(params.get("invokemethod")), args);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("spreadsheet " + spreadKey + " call back " + params, e);
            }
            return null;
        });
    }

    /** Whether the form is an import start (it is opened with the import plug-ins or the entity to import into). */
    public static boolean isImportStart(BaseView view) {
        return view.getFormShowParameter().getCustomParam("plugins") != null
                || view.getFormShowParameter().getCustomParam("BillFormId") != null;
    }

    /**
     * The client uploads a file into an attachment panel of the view, as its upload does: the file goes into the
     * temporary file cache, and the panel shows it (uid, name, url, size, type, status) and its upload listeners hear
     * of it (afterUpload).
     */
    public static void upload(BaseView view, String panelKey, String file) {
        request(view, () -> {
            String name = Paths.get(file).getFileName().toString();
            Map<String, Object> attachment = new LinkedHashMap<>();
            try {
                attachment.put("uid", "rc-upload-" + PAGES.incrementAndGet());
                attachment.put("name", name);
                attachment.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache()
                        .saveAsUrl(name, Files.readAllBytes(Paths.get(file)), 7200));
                attachment.put("size", Files.size(Paths.get(file)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            attachment.put("type", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
            attachment.put("status", "success");
            view.<AttachmentPanel>getControl(panelKey).fireUpload(new Object[] {attachment});
            return null;
        });
    }

    /**
     * The import start form (its custom params: "plugins", the import plug-ins with ClassName and Enabled;
     * "BillFormId", the entity) imports a file: each enabled BatchImportPlugin reads it and saves its bills; an
     * IImportPlugin (named there or among the entity form's registered plug-ins) gets each bill of its first sheet (as
     * ImportRows reads it) with the option "importtype" ("new" unless given), and the bills it leaves are saved.
     * Returns what was imported and refused.
     */
    public static List<String> runImport(BaseView view, String file) {
        return request(view, () -> importFile(view, file));
    }

    private static List<String> importFile(BaseView view, String file) {
        FormShowParameter p = view.getFormShowParameter();
        String entity = (String) p.getCustomParam("BillFormId");
        String url;
        try (InputStream in = Files.newInputStream(Paths.get(file))) {
            url = FileServiceFactory.getAttachmentFileService()
                    .upload(new FileItem(Paths.get(file).getFileName().toString(), "import/" + Paths.get(file).getFileName(), in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<String> classes = importPlugins(p);
        if (entity != null) {
            classes.addAll(spec(entity).getPlugins());
        }
        List<String> lines = new ArrayList<>();
        for (String cls : classes) {
            Object plugin = newInstance(cls, view.getFormId());
            if (plugin instanceof BatchImportPlugin) {
                ImportContext ctx = new ImportContext();
                ctx.setAppId((String) p.getCustomParam("ServiceAppId"));
                ctx.setBillFormId(entity);
                ctx.getOption().putAll(p.getCustomParams());
                ctx.getOption().putIfAbsent("importtype", ((BatchImportPlugin) plugin).getDefaultImportType());
                ctx.addUrl(url);
                ((BatchImportPlugin) plugin).setContext(RequestContext.get(), ctx, new ArrayList<>()).execute();
                imported(lines, cls, entity, ctx.getBillData(url).size(), ctx.getLogger(url).getFailed(), ctx.getLogger(url).getLogs());
            } else if (plugin instanceof IImportPlugin) {
                Map<String, Object> option = new LinkedHashMap<>(p.getCustomParams());
                option.putIfAbsent("importtype", "new");
                importRows(lines, (IImportPlugin) plugin, cls, entity, url, option);
            }
        }
        if (lines.isEmpty()) {
            lines.add("import: no import plug-in for " + entity);
        }
        return lines;
    }

    private static void importRows(List<String> lines, IImportPlugin plugin, String cls, String entity, String url,
            Map<String, Object> option) {
        List<ImportRows.Bill> bills;
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            bills = ImportRows.read(in, entity);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        plugin.init(option);
        List<ImportLogger.ImportLog> logs = new ArrayList<>();
        List<Object> pkIds = new ArrayList<>();
        int refused = 0;
        for (ImportRows.Bill bill : bills) {
            Map<String, Object> data = bill.data;
            if (!plugin.beforeImportData(data, option, logs)) {
                refused++;
                continue;
            }
            List<Object> ids = plugin.importData(data, option, logs);
            if (ids == null || ids.isEmpty()) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
                ImportRows.fill(row, entity, data);
                SaveServiceHelper.save(new DynamicObject[] {row});
                ids = Arrays.asList(row.getPkValue());
            }
            pkIds.addAll(ids);
        }
        plugin.afterImportData(pkIds, logs);
        imported(lines, cls, entity, pkIds.size() + refused, refused, logs);
    }

    private static void imported(List<String> lines, String cls, String entity, int bills, int refused, List<ImportLogger.ImportLog> logs) {
        lines.add("import: " + cls + " into " + entity + ": " + (bills - refused) + " imported, " + refused + " refused");
        for (ImportLogger.ImportLog log : logs) {
            lines.add("  row " + log.getRowIndex() + ": " + log.getMessage());
        }
    }

    private static AbstractOperate operate(String type) {
        switch (type) {
            case "close":
                return new Close();
            case "refresh":
                return new Refresh();
            case "new":
                return new New();
            case "copy":
                return new Copy();
            case "newentry":
                return new NewEntry();
            case "deleteentry":
                return new DeleteEntry();
            case "copyentryrow":
                return new CopyEntryRow();
            case "exportentry":
                return new ExportEntry();
            case "save":
                return new Save();
            case "delete":
                return new Delete();
            case "audit":
                return new Audit();
            case "unaudit":
                return new UnAudit();
            case "donothing":
                return new Donothing();
            default:
                return new FormOperate();
        }
    }

    /**
     * Runs a form operation: beforeDoOperation (a plug-in may cancel), the operation's plain work by its type
     * (the spec maps key -> "type" or "type:entry"; an unregistered key is its own type; a save of a form whose
     * required fields are empty fails; enable and disable set the stored objects' enable field to "1" or "0"; delete
     * hands the result the bill numbers by id; moveentryup/moveentrydown move the selected entry rows; refresh
     * reloads a form's data and binds it again), afterDoOperation; a list's successful delete refreshes the list.
     */
    public static OperationResult invokeOperation(BaseView view, String key) {
        return request(view, () -> runOperation(view, key));
    }

    private static OperationResult runOperation(BaseView view, String key) {
        String declared = view.getSpec().getOperations().getOrDefault(key, key);
        String type = declared.contains(":") ? declared.substring(0, declared.indexOf(':')) : declared;
        String entry = declared.contains(":") ? declared.substring(declared.indexOf(':') + 1)
                : view.getSpec().getEntries().keySet().stream().findFirst().orElse(null);
        AbstractOperate op = operate(type);
        op.setOperateKey(key);
        op.setOperateType(type);
        op.setView(view);
        ListSelectedRowCollection selected = view instanceof ListView ? ((ListView) view).getSelectedRows()
                : new ListSelectedRowCollection();
        if (op instanceof FormOperate) {
            ((FormOperate) op).setListSelectedData(selected);
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selected);
        for (IFormPlugin plugin : view.getPlugIns()) {
            plugin.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        result.setOperationKey(key);
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        DynamicObject data = model.getDataEntity();
        Object[] pks = view instanceof ListView ? selected.getPrimaryKeyValues() : new Object[] {data.getPkValue()};
        Runnable work = () -> {
            switch (type) {
                case "save":
                    SaveServiceHelper.save(new DynamicObject[] {data});
                    result.addSuccessPkId(data.getPkValue());
                    result.setBillCount(1);
                    model.setDataChanged(false);
                    break;
                case "delete":
                    for (Object pk : pks) {
                        DynamicObject stored = pk == null || "".equals(pk) ? null : BusinessDataServiceHelper.loadSingle(pk, view.getSpec().getEntityId());
                        if (stored != null) {
                            result.getBillNos().put(String.valueOf(pk), stored.getString(stored.containsProperty("billno") ? "billno" : "number"));
                        }
                    }
                    DeleteServiceHelper.delete(view.getSpec().getEntityId(), pks);
                    for (Object pk : pks) {
                        result.addSuccessPkId(pk);
                    }
                    result.setBillCount(pks.length);
                    break;
                case "new":
                    if (view instanceof ListView) {
                        ((ListView) view).showBill(null, OperationStatus.ADDNEW);
                    } else {
                        model.createNewData();
                    }
                    break;
                case "modify":
                    if (view instanceof ListView && ((ListView) view).getBillList().getFocusRowPkId() != null) {
                        ((ListView) view).showBill(((ListView) view).getBillList().getFocusRowPkId(), OperationStatus.EDIT);
                    }
                    break;
                case "copy":
                    if (model instanceof BaseModel && !"0".equals(String.valueOf(data.getPkValue()))) {
                        ((BaseModel) model).copy(data.getPkValue(), true);
                    }
                    break;
                case "refresh":
                    if (view instanceof ListView) {
                        ((ListView) view).loadList();
                    } else if (model instanceof BaseModel && data.getPkValue() != null
                            && BusinessDataServiceHelper.loadSingle(data.getPkValue(), view.getSpec().getEntityId()) != null) {
                        ((BaseModel) model).load(data.getPkValue());
                        EventObject loaded = new EventObject(view);
                        view.getPlugIns().forEach(p -> p.afterLoadData(loaded));
                        view.updateView();
                    }
                    break;
                case "newentry":
                    model.createNewEntryRow(entry);
                    break;
                case "enable":
                case "disable":
                    for (Object pk : pks) {
                        DynamicObject stored = pk == null || "".equals(pk) ? null : BusinessDataServiceHelper.loadSingle(pk, view.getSpec().getEntityId());
                        if (stored != null) {
                            stored.set("enable", "enable".equals(type) ? "1" : "0");
                            SaveServiceHelper.save(new DynamicObject[] {stored});
                            result.addSuccessPkId(pk);
                        }
                    }
                    if (!(view instanceof ListView)) {
                        data.set("enable", "enable".equals(type) ? "1" : "0");
                    }
                    result.setBillCount(pks.length);
                    break;
                case "returndata":
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (String field : view.getSpec().getFields().keySet()) {
                        values.put(field, model.getValue(field));
                    }
                    view.returnDataToParent(values);
                    break;
                case "deleteentry":
                    if (model.getEntryCurrentRowIndex(entry) >= 0) {
                        model.deleteEntryRow(entry, model.getEntryCurrentRowIndex(entry));
                    }
                    break;
                case "moveentryup":
                case "moveentrydown":
                    moveEntryRows(view, model, entry, "moveentryup".equals(type));
                    break;
                case "copyentryrow":
                    if (model.getEntryCurrentRowIndex(entry) >= 0) {
                        model.copyEntryRow(entry, new int[] {model.getEntryCurrentRowIndex(entry)}, false);
                    }
                    break;
                default:
                    break;
            }
        };
        List<AbstractOperationServicePlugIn> opPlugins = new ArrayList<>();
        for (String cls : view.getSpec().getOperationPlugins(key)) {
            AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) newInstance(cls, key);
            if (plugin != null) {
                opPlugins.add(plugin);
            }
        }
        result.setSuccess(true);
        if ("save".equals(type) && !(view instanceof ListView) && !required(view.getSpec(), data, result)) {
            result.setSuccess(false);
        } else if (opPlugins.isEmpty()) {
            work.run();
        } else {
            DynamicObject[] dataEntities = view instanceof ListView
                    ? BusinessDataServiceHelper.load(pks, new kd.bos.entity.MainEntityType(view.getSpec().getEntityId()))
                    : new DynamicObject[] {data};
            OperationPlugIns.run(opPlugins, key, dataEntities, result, work);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, key, result);
        after.setListSelectedData(selected);
        after.setObjectId(data.getPkValue());
        for (IFormPlugin plugin : view.getPlugIns()) {
            plugin.afterDoOperation(after);
        }
        if ("delete".equals(type) && view instanceof ListView && result.isSuccess()) {
            ((ListView) view).loadList();
        }
        if ("close".equals(type) || "returndata".equals(type) && result.isSuccess()) {
            close(view);
        }
        return result;
    }

    /** Moves the entry grid's selected rows (else the current row) one place up or down; the selection follows them. */
    private static void moveEntryRows(BaseView view, AbstractFormDataModel model, String entry, boolean up) {
        DynamicObjectCollection rows = model.getEntryEntity(entry);
        AbstractGrid grid = view.getControl(entry) instanceof AbstractGrid ? view.getControl(entry) : null;
        int[] selected = grid != null && grid.getSelectRows().length > 0 ? grid.getSelectRows().clone()
                : new int[] {model.getEntryCurrentRowIndex(entry)};
        Arrays.sort(selected);
        int[] moved = new int[selected.length];
        for (int n = 0; n < selected.length; n++) {
            int k = up ? n : selected.length - 1 - n;
            int i = selected[k];
            int to = up ? i - 1 : i + 1;
            // a row at the edge, or next to a selected row that stayed there, stays
            boolean stays = i < 0 || i >= rows.size() || to < 0 || to >= rows.size() || n > 0 && moved[up ? k - 1 : k + 1] == to;
            moved[k] = stays ? i : to;
            if (!stays) {
                rows.add(to, rows.remove(i));
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getValues().containsKey("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
        model.setDataChanged(true);
        if (grid != null) {
            grid.selectRows(moved, moved[moved.length - 1]);
        } else {
            model.setEntryCurrentRowIndex(entry, moved[0]);
        }
    }

    /**
     * Whether the form's required header fields are filled; each empty one adds a validation error to the result.
     */
    private static boolean required(FormSpec spec, DynamicObject data, OperationResult result) {
        ValidateResult errors = new ValidateResult();
        for (String field : spec.getRequired()) {
            Object v = data.get(field);
            if (v == null || v.toString().trim().isEmpty()) {
                OperateErrorInfo e = new OperateErrorInfo(field, ErrorLevel.Error, data.getPkValue());
                e.setMessage("请填写“" + field + "”。");
                errors.addErrorInfo(e);
            }
        }
        result.getValidateResult().addValidateError(errors);
        return errors.isSuccess();
    }

    /** The text of what a view shows now (and what it showed since last printed). */
    public static String print(BaseView view) {
        return view.print();
    }
}
