// Stand-in for the platform's start: reads the registry and settings, loads seed rows, opens the app's home page, then runs typed commands.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.lang.Lang;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.mvc.base.BaseView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * Commands, one a line: open &lt;formId&gt; [app=&lt;app&gt;] [k=v ...], set &lt;field&gt; &lt;value&gt; [row], click &lt;key&gt;,
 * item &lt;toolbar&gt; &lt;item&gt;, node &lt;tree&gt; &lt;nodeId&gt;, row &lt;grid|list&gt; &lt;row&gt;[,&lt;row&gt;...], link &lt;grid|list&gt; &lt;row&gt; &lt;field&gt;,
 * dblclick &lt;grid|list&gt; &lt;row&gt;, expand &lt;tree grid&gt; &lt;row&gt;, tab &lt;tab&gt; &lt;page&gt;, custom &lt;key&gt; &lt;event&gt; [args], spread &lt;key&gt; &lt;action&gt; {json},
 * import &lt;file&gt;, yes, no, op &lt;operationKey&gt;, task &lt;name&gt; [k=v ...], close, quit. They act on the newest open form
 * (open: from it, its parent); a form embedded in a container of its opener leaves the opener the newest, but close
 * closes the newest form opened, an embedded one too. A command naming a control or field the newest form doesn't hold
 * acts on the form embedded in it that holds it.
 */
public final class Start {
    /** A word of a command: a run of non-blanks in which a quoted text may hold blanks (k="a b", {"a b":1}). */
    private static final Pattern WORD = Pattern.compile("(?:[^\\s\"]|\"[^\"]*\")+");
    private static final Map<String, JSONObject> TASKS = new LinkedHashMap<>();
    private static JSONObject home;
    private final PrintStream out;
    private BaseView current;

    public Start(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        String registry = null;
        String seed = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--settings".equals(args[i])) {
                Settings.load(args[i + 1]);
            } else if ("--seed".equals(args[i])) {
                seed = args[i + 1];
            } else if ("--registry".equals(args[i])) {
                registry = args[i + 1];
            }
        }
        try (Reader r = registry != null ? Files.newBufferedReader(Paths.get(registry), StandardCharsets.UTF_8)
                : new InputStreamReader(resource("registry.json"), StandardCharsets.UTF_8)) {
            loadRegistry(r);
        }
        if (seed != null) {
            try (Reader r = Files.newBufferedReader(Paths.get(seed), StandardCharsets.UTF_8)) {
                Store.loadJson(r);
            }
        }
        seedMenus();
        Start start = new Start(System.out);
        start.openHome();
        start.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        System.out.flush();
        System.exit(0);
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = Start.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name + " is not on the class path");
        }
        return in;
    }

    /**
     * Registers the forms and tasks of a registry: { "home": {"formId", "appId"}, "forms": [ {"id", "kind", "entity",
     * "plugins": [...], "controls": {key: class}, "fields": {key: type}, "entries": {entry: {key: type}},
     * "ops": {key: type}, "opplugins": {key: [...]}, "reportdata": class, "defaults": {key: value},
     * "columns": {list field key: type}, "tabs": {tab key: [page key, ...]}, "lists": {bill list key: entity},
     * "app": the application it opens under when its opener names none, "required": [header field a save requires
     * filled, ...]} ], "tasks": [ {"name", "class", "plan"} ] };
     * the home may name each application's menus: "menus": {app: [formId, ...]}.
     */
    public static void loadRegistry(Reader reader) throws IOException {
        StringBuilder b = new StringBuilder();
        char[] buf = new char[8192];
        for (int n; (n = reader.read(buf)) > 0;) {
            b.append(buf, 0, n);
        }
        JSONObject reg = JSON.parseObject(b.toString(), Feature.OrderedField);
        home = reg.getJSONObject("home");
        JSONArray forms = reg.getJSONArray("forms");
        for (int i = 0; forms != null && i < forms.size(); i++) {
            JSONObject f = forms.getJSONObject(i);
            FormSpec spec = new FormSpec(f.getString("id")).setKind(f.getString("kind") == null ? "form" : f.getString("kind"));
            spec.setEntityId(f.getString("entity")).setCaption(f.getString("caption")).setReportDataPlugin(f.getString("reportdata"));
            for (Object p : list(f.getJSONArray("plugins"))) {
                spec.addPlugin((String) p);
            }
            for (Map.Entry<String, Object> c : map(f.getJSONObject("controls")).entrySet()) {
                spec.addControl(c.getKey(), (String) c.getValue());
            }
            for (Map.Entry<String, Object> c : map(f.getJSONObject("fields")).entrySet()) {
                spec.addField(c.getKey(), (String) c.getValue());
            }
            for (Map.Entry<String, Object> e : map(f.getJSONObject("entries")).entrySet()) {
                spec.getEntries().put(e.getKey(), new LinkedHashMap<>());
                for (Map.Entry<String, Object> c : map((JSONObject) e.getValue()).entrySet()) {
                    spec.addEntryField(e.getKey(), c.getKey(), (String) c.getValue());
                }
            }
            for (Map.Entry<String, Object> c : map(f.getJSONObject("defaults")).entrySet()) {
                spec.addDefault(c.getKey(), c.getValue());
            }
            for (Map.Entry<String, Object> c : map(f.getJSONObject("columns")).entrySet()) {
                spec.addListColumn(c.getKey(), (String) c.getValue());
            }
            for (Object r : list(f.getJSONArray("required"))) {
                spec.addRequired((String) r);
            }
            spec.setAppId(f.getString("app"));
            for (Map.Entry<String, Object> c : map(f.getJSONObject("lists")).entrySet()) {
                spec.addList(c.getKey(), (String) c.getValue());
            }
            for (Map.Entry<String, Object> t : map(f.getJSONObject("tabs")).entrySet()) {
                for (Object page : (JSONArray) t.getValue()) {
                    spec.addTabPage(t.getKey(), (String) page);
                }
            }
            for (Map.Entry<String, Object> c : map(f.getJSONObject("ops")).entrySet()) {
                spec.addOperation(c.getKey(), (String) c.getValue());
            }
            for (Map.Entry<String, Object> c : map(f.getJSONObject("opplugins")).entrySet()) {
                for (Object p : (JSONArray) c.getValue()) {
                    spec.addOperationPlugin(c.getKey(), (String) p);
                }
            }
            Host.register(spec);
        }
        JSONArray tasks = reg.getJSONArray("tasks");
        for (int i = 0; tasks != null && i < tasks.size(); i++) {
            TASKS.put(tasks.getJSONObject(i).getString("name"), tasks.getJSONObject(i));
        }
        seedApp();
    }

    /**
     * Stores the home's application as a bos_devportal_bizapp row (its number and home page), and each other
     * application of the registry's home (its number), unless one is stored.
     */
    private static void seedApp() {
        String number = appId();
        if (number == null) {
            return;
        }
        seedApp(number, home.getString("formId"));
        for (Object other : list(home.getJSONArray("apps"))) {
            seedApp((String) other, null);
        }
    }

    private static void seedApp(String number, String homeNum) {
        if (Store.all("bos_devportal_bizapp").stream().anyMatch(a -> number.equals(a.getString("number")))) {
            return;
        }
        DynamicObject app = Store.newObject("bos_devportal_bizapp");
        app.set("number", number);
        app.set("homenum", homeNum);
        Store.save(app);
    }

    /**
     * Stores a bos_formmeta row (its number) for each registered form unless one is stored, and gives each application
     * named in the registry home's "menus" ({app: [formId, ...]}) a menu for each of its forms, unless it has one.
     */
    public static void seedMenus() {
        Map<String, String> metaIds = new LinkedHashMap<>();
        for (DynamicObject m : Store.all("bos_formmeta")) {
            metaIds.putIfAbsent(m.getString("number"), m.getString("id"));
        }
        List<String> forms = Host.formIds();
        for (Object menus : map(home == null ? null : home.getJSONObject("menus")).values()) {
            forms.addAll(list((JSONArray) menus).stream().map(String::valueOf).collect(Collectors.toList()));
        }
        for (String form : forms) {
            if (!metaIds.containsKey(form)) {
                DynamicObject meta = Store.newObject("bos_formmeta");
                meta.set("number", form);
                metaIds.put(form, Store.save(meta).getString("id"));
            }
        }
        for (Map.Entry<String, Object> app : map(home == null ? null : home.getJSONObject("menus")).entrySet()) {
            DynamicObject row = Store.all("bos_devportal_bizapp").stream().filter(a -> app.getKey().equals(a.getString("number")))
                    .findFirst().orElse(null);
            if (row == null) {
                continue;
            }
            AppMetadata meta = AppMetaServiceHelper.loadAppMetadataById(row.getString("id"));
            for (Object form : list((JSONArray) app.getValue())) {
                String metaId = metaIds.get(String.valueOf(form));
                if (meta.getAppMenus().stream().noneMatch(m -> metaId.equals(m.getFormId()))) {
                    AppMenuElement menu = new AppMenuElement();
                    menu.setId(app.getKey() + "_" + form);
                    menu.setNumber(String.valueOf(form));
                    menu.setFormId(metaId);
                    menu.setFormNumber(String.valueOf(form));
                    meta.getAppMenus().add(menu);
                }
            }
        }
    }

    private static List<Object> list(JSONArray a) {
        return a == null ? new ArrayList<>() : a;
    }

    private static Map<String, Object> map(JSONObject o) {
        return o == null ? new LinkedHashMap<>() : o;
    }

    /** The application the user names in the settings (app), else the registry's. */
    private static String app() {
        return Settings.get("app", appId());
    }

    /** The id of the application the registry serves (its home's appId). */
    public static String appId() {
        return home == null ? null : home.getString("appId");
    }

    /** Opens the application's home page named by the registry. */
    public void openHome() {
        if (home != null) {
            FormShowParameter p = Host.showParameter(home.getString("formId"));
            p.setAppId(home.getString("appId"));
            show(() -> Host.open(p, null));
        }
    }

    /** Runs the commands until quit or the end of input. */
    public void run(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null;) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            if ("quit".equals(line)) {
                return;
            }
            List<String> words = new ArrayList<>();
            Matcher m = WORD.matcher(line);
            while (m.find()) {
                words.add(m.group());
            }
            String[] w = words.toArray(new String[0]);
            show(() -> command(w));
        }
    }

    /**
     * Runs a step as a request of the registry's application (its id is the thread's current_app_id), then prints the
     * newest open form and what the other open forms showed; clears the thread cache.
     */
    private void show(Runnable step) {
        try {
            if (app() != null) {
                ThreadCache.put("current_app_id", app());
            }
            step.run();
        } catch (RuntimeException | LinkageError e) {
            out.println("error: " + e);
            e.printStackTrace();
        } finally {
            try {
                Host.settle();
            } catch (RuntimeException | LinkageError e) {
                out.println("error: " + e);
                e.printStackTrace();
            }
            List<BaseView> views = Host.views();
            views.removeIf(Host::isEmbedded);
            current = views.isEmpty() ? null : views.get(views.size() - 1);
            views = Host.views();
            for (BaseView v : views) {
                if (v != current) {
                    for (String s : v.drainShown()) {
                        out.println("  [" + v.getPageId() + "] > " + s);
                    }
                }
            }
            out.print(current == null ? "(no open form)\n" : Host.print(current));
            for (BaseView v : views) {
                if (v != current && Host.isEmbedded(v) && v.getParentView() == current) {
                    out.print(Host.print(v));
                }
            }
            ThreadCache.clear();
        }
    }

    private void command(String[] w) {
        String c = w[0];
        Host.actOn(current == null || w.length < 2 || "op".equals(c) || "import".equals(c) ? current : holder(current, w[1]));
        if ("open".equals(c)) {
            Map<String, Object> params = params(w, 2);
            Object app = params.containsKey("app") ? params.remove("app") : Settings.get("app", null);
            if (!Host.isRegistered(w[1]) && clientClass(w[1]) != null) {
                runClient(clientClass(w[1]), w[1], params);
                return;
            }
            FormShowParameter p = Host.showParameter(w[1]);
            if (params.containsKey("pkId") && !(p instanceof ListShowParameter)) {
                // the stored record opens for edit, as a list's row opens it
                BaseShowParameter record = p instanceof BaseShowParameter ? (BaseShowParameter) p : new BillShowParameter();
                record.setFormId(w[1]);
                record.setPkId(params.remove("pkId"));
                record.setStatus(OperationStatus.EDIT);
                p = record;
            }
            p.setCustomParams(params);
            if (app != null) {
                p.setAppId(app.toString());
            }
            if (Host.open(p, current) == null) {
                out.println("(the opening was cancelled)");
            }
            return;
        }
        if ("task".equals(c)) {
            if (clientClass(w[1]) != null) {
                runClient(clientClass(w[1]), w[1], params(w, 2));
            } else {
                runTask(w[1], params(w, 2));
            }
            return;
        }
        if (current == null) {
            throw new IllegalStateException("no open form");
        }
        BaseView current = w.length > 1 && !"op".equals(c) && !"import".equals(c) ? holder(this.current, w[1]) : this.current;
        switch (c) {
            case "set":
                String type = current.getSpec().typeOf(w[1]);
                if (type == null) {
                    // a field a plug-in added to the view's entity type: typed by its property
                    kd.bos.dataentity.metadata.IDataEntityProperty p = current.getModel().getProperty(w[1]);
                    type = p instanceof MulBasedataProp ? "mulbasedata:" + ((MulBasedataProp) p).getBaseEntityId()
                            : p instanceof BasedataProp ? "basedata:" + ((BasedataProp) p).getBaseEntityId() : null;
                }
                Host.setValue(current, w[1], value(type, w.length > 2 ? w[2] : null), w.length > 3 ? Integer.parseInt(w[3]) : -1);
                break;
            case "click":
                Host.click(current, w[1]);
                break;
            case "item":
                Host.itemClick(current, w[1], w[2]);
                break;
            case "node":
                Host.inRequest(current, () -> current.<TreeView>getControl(w[1]).fireTreeNodeClick(null, w[2]));
                break;
            case "row":
            case "dblclick":
                // the control is taken in the request (a plug-in may supply it anew for each request)
                boolean list = current.getControl(w[1]) instanceof BillList;
                boolean twice = "dblclick".equals(c);
                if (list && twice) {
                    // a user's double click is two requests: the row click (its error printed), then the double click
                    try {
                        Host.inRequest(current, () -> current.<BillList>getControl(w[1]).fireRowClick(Integer.parseInt(w[2])));
                    } catch (RuntimeException e) {
                        out.println("error: " + e);
                        e.printStackTrace();
                    }
                    Host.inRequest(current, () -> current.<BillList>getControl(w[1]).fireRowDoubleClick(Integer.parseInt(w[2])));
                } else if (list) {
                    // row 0,2 ticks several rows
                    Host.inRequest(current, () -> current.<BillList>getControl(w[1])
                            .fireRowClick(Arrays.stream(w[2].split(",")).mapToInt(Integer::parseInt).toArray()));
                } else if (twice) {
                    Host.inRequest(current, () -> current.<AbstractGrid>getControl(w[1]).fireRowDoubleClick(Integer.parseInt(w[2])));
                } else {
                    Host.inRequest(current, () -> current.<AbstractGrid>getControl(w[1]).fireRowClick(Integer.parseInt(w[2])));
                }
                break;
            case "expand":
                DynamicObject node = current.getModel().getEntryRowEntity(w[1], Integer.parseInt(w[2]));
                Host.expandTreeEntryRow(current, w[1], Integer.parseInt(w[2]),
                        node != null && node.containsProperty("pid") ? node.get("pid") : null, node == null ? null : node.getPkValue());
                break;
            case "link":
                Host.inRequest(current, () -> {
                    Control linked = current.getControl(w[1]);
                    if (linked instanceof BillList) {
                        ((BillList) linked).fireHyperLinkClick(Integer.parseInt(w[2]), w[3]);
                    } else {
                        ((EntryGrid) linked).fireHyperLinkClick(Integer.parseInt(w[2]), w[3]);
                    }
                });
                break;
            case "tab":
                Host.inRequest(current, () -> current.<Tab>getControl(w[1]).fireTabSelect(w[2]));
                break;
            case "custom":
                String args = w.length > 3 ? String.join(" ", Arrays.copyOfRange(w, 3, w.length)) : "";
                Host.customEvent(current, w[1], w[2], (String) value("text", args));
                break;
            case "spread":
                Host.spreadAction(current, w[1], w[2], w.length > 3 ? JSON.parseObject(w[3]) : new JSONObject());
                break;
            case "import":
                String[] panel = Host.isImportStart(current) ? null : attachmentPanel(current, w.length > 2 ? w[2] : null);
                if (panel != null) {
                    Host.upload(Host.view(panel[0]), panel[1], w[1]);
                    break;
                }
                for (String line : Host.runImport(current, w[1])) {
                    out.println(line);
                }
                break;
            case "yes":
            case "no":
                if (current.getPendingConfirm() == null && !current.isMessagePending()) {
                    out.println("(no message box to answer)");
                } else {
                    Host.answer(current, "yes".equals(c) ? MessageBoxResult.Yes : MessageBoxResult.No);
                }
                break;
            case "op":
                if (current.getSpec().getReportDataPlugin() != null && current.getSpec().getOperations()
                        .getOrDefault(w[1], w[1]).matches("query|refresh")) {
                    Host.inRequest(current, () -> printReport(current));
                    break;
                }
                OperationResult r = Host.invokeOperation(current, w[1]);
                out.println("operation " + w[1] + ": " + (r.isSuccess() ? "success" : "failed")
                        + (r.getMessage() == null ? "" : ": " + r.getMessage()));
                for (OperateErrorInfo e : r.getValidateResult().getAllErrorInfo()) {
                    out.println("  validation: " + e.getMessage());
                }
                break;
            case "close":
                List<BaseView> open = Host.views();
                BaseView newest = open.get(open.size() - 1);
                if (newest.getParentView() == null && home != null && newest.getFormId().equals(home.getString("formId"))) {
                    out.println("(the home page stays open)");
                } else if (!Host.close(newest)) {
                    out.println("(the closing was cancelled)");
                }
                break;
            default:
                throw new IllegalArgumentException("unknown command " + c);
        }
    }

    /**
     * The form a command that names a control or field acts on: the newest form, or, when it doesn't hold the key and a
     * form embedded in it (at any depth) does, that form.
     */
    private static BaseView holder(BaseView view, String key) {
        if (holds(view, key)) {
            return view;
        }
        for (BaseView v : Host.views()) {
            if (v != view && Host.isEmbedded(v) && v.getParentView() == view) {
                BaseView found = holder(v, key);
                if (holds(found, key)) {
                    return found;
                }
            }
        }
        return view;
    }

    /**
     * The page id and key of the attachment panel (the one named, or the first) of the form or of a form embedded in
     * it, or null.
     */
    private static String[] attachmentPanel(BaseView view, String key) {
        for (Map.Entry<String, String> c : view.getSpec().getControls().entrySet()) {
            if (AttachmentPanel.class.getName().equals(c.getValue()) && (key == null || key.equals(c.getKey()))) {
                return new String[] {view.getPageId(), c.getKey()};
            }
        }
        for (BaseView v : Host.views()) {
            String[] found = v != view && Host.isEmbedded(v) && v.getParentView() == view ? attachmentPanel(v, key) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Whether the form has the control, field, entry, list or Tab of the key (registered, or a field its model has). */
    private static boolean holds(BaseView view, String key) {
        FormSpec spec = view.getSpec();
        return spec.getControls().containsKey(key) || spec.typeOf(key) != null || spec.getEntries().containsKey(key)
                || spec.getLists().containsKey(key) || spec.getTabs().containsKey(key) || view.getModel().getProperty(key) != null;
    }

    /**
     * Runs a scheduled task by its registry name (or class name); a plan operator runs inside its plan, so its name
     * runs the plan given by planId.
     */
    private void runTask(String name, Map<String, Object> params) {
        JSONObject t = TASKS.get(name);
        String cls = t == null ? name : t.getString("class");
        if (t != null && t.getString("plan") != null) {
            try {
                Object plan = Class.forName(t.getString("plan")).getDeclaredConstructor().newInstance();
                plan.getClass().getMethod("process", Long.class, boolean.class, Lang.class)
                        .invoke(plan, params.get("planId"), true, RequestContext.get().getLang());
                out.println("task " + name + ": plan " + params.get("planId") + " ran");
            } catch (ClassNotFoundException e) {
                out.println("note: task " + name + " skipped: its plan can't be loaded (" + e + ")");
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("plan of " + name, e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plan of " + name, e);
            }
            return;
        }
        TaskInfo info = Tasks.run(cls, name, params, RequestContext.get());
        out.println("task " + name + ": " + info.getStatus() + (info.getDesc() == null ? "" : " " + info.getDesc()));
        Object data = info.getData() == null || !info.getData().trim().startsWith("{") ? null : JSON.parseObject(info.getData()).get("fileUrl");
        if (data != null) {
            // the file the task hands back is downloaded, as the client does with a task's file
            out.println("  download: " + data);
        }
    }

    /**
     * A web API plug-in or the Excel client's service (the class whose checkLicense the add-in calls first) that a
     * task or open names (by registry task name or class name), else null.
     */
    private static Class<?> clientClass(String name) {
        JSONObject t = TASKS.get(name);
        try {
            Class<?> k = Class.forName(t == null ? name : t.getString("class"));
            return AbstractBillWebApiPlugin.class.isAssignableFrom(k) || excelService(k) ? k : null;
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    private static boolean excelService(Class<?> k) {
        try {
            return k.getMethod("checkLicense").getReturnType() == LicenseCheckResult.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Calls a web API plug-in with the k=v as its data and prints its ApiResult; or does what the Excel add-in does:
     * checkLicense first, and refused, prints the refusal and calls nothing else; granted, the service's method named by
     * method= gets the other k=v.
     */
    private void runClient(Class<?> k, String name, Map<String, Object> params) {
        try {
            Object client = k.getDeclaredConstructor().newInstance();
            if (client instanceof AbstractBillWebApiPlugin) {
                WebApiContext ctx = new WebApiContext();
                ctx.setData(params);
                ApiResult r = ((AbstractBillWebApiPlugin) client).doCustomService(ctx);
                out.println("web api " + name + ": " + (r.getSuccess() ? "success" : "failed " + r.getErrorCode())
                        + (r.getMessage() == null ? "" : ": " + r.getMessage()));
                out.println("  data: " + JSON.toJSONString(r.getData()));
                return;
            }
            LicenseCheckResult licence = (LicenseCheckResult) k.getMethod("checkLicense").invoke(client);
            if (!licence.getHasLicense()) {
                out.println("excel " + name + ": refused: " + licence.getMsg());
                return;
            }
            out.println("excel " + name + ": licensed");
            Object method = params.remove("method");
            if (method != null) {
                out.println("  " + method + ": " + JSON.toJSONString(k.getMethod(method.toString(), Map.class).invoke(client, params)));
            }
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(name, e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
        }
    }

    /** Runs a report form's query and prints its rows, one a line. */
    private void printReport(BaseView view) {
        DataSet rows;
        try {
            rows = Host.queryReport(view);
        } catch (Throwable e) {
            throw new IllegalStateException("report query of " + view.getFormId(), e);
        }
        if (rows == null) {
            out.println("report query refused");
            return;
        }
        String[] fields = rows.getRowMeta().getFieldNames();
        int n = 0;
        for (Row row : rows) {
            StringBuilder sb = new StringBuilder("  row " + n++ + ":");
            for (String f : fields) {
                sb.append(' ').append(f).append('=').append(row.get(f)).append(';');
            }
            out.println(sb);
        }
        out.println("report query: " + n + " rows");
    }

    /**
     * k=v words from the index on: whole numbers are Long (the platform's ids never fit an int); true/false Boolean;
     * [..] and {..} a JSON list or object (numbers in them as JSON gives them); a quoted value is text.
     */
    private static Map<String, Object> params(String[] w, int from) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String s : Arrays.copyOfRange(w, Math.min(from, w.length), w.length)) {
            int eq = s.indexOf('=');
            String v = s.substring(eq + 1);
            m.put(s.substring(0, eq), v.startsWith("[") || v.startsWith("{") ? JSON.parse(v) : value(null, v));
        }
        return m;
    }

    /** A typed value as the field's registered type takes it (base data: its id; multi base data: [id, ...]). */
    private static Object value(String type, String s) {
        if (s == null || "null".equals(s)) {
            return null;
        }
        if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        if ("integer".equals(type)) {
            return Integer.valueOf(s);
        }
        if ("boolean".equals(type) || type == null && ("true".equals(s) || "false".equals(s))) {
            return Boolean.valueOf(s);
        }
        if ("date".equals(type)) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse(s);
            } catch (ParseException e) {
                throw new IllegalArgumentException("date yyyy-MM-dd: " + s, e);
            }
        }
        if (("long".equals(type) || type == null || type.startsWith("basedata:")) && s.matches("-?\\d{1,18}")) {
            return Long.valueOf(s);
        }
        if (type != null && type.startsWith("mulbasedata:") && s.matches("\\[[-\\d, ]*]")) {
            return JSON.parseArray(s, Long.class).toArray();
        }
        return s;
    }
}
