// Stand-in for the platform's ClientViewProxy: the actions a view would send to its client, recorded so the start can print them.
package kd.bos.mvc.form;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;

public class ClientViewProxy implements IClientViewProxy {
    private final IFormView view;
    private final Map<String, List<Object>> actions = new LinkedHashMap<>();
    /** The controls' call backs asked for: {control key, its parameters (callback, invokemethod), the arguments handed back}. */
    private final List<Object[]> callBacks = new ArrayList<>();
    /** The spreadsheet JSON the page last set on each control (setSpreadJson). */
    private final Map<String, Object> spreadJson = new LinkedHashMap<>();

    public ClientViewProxy(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    @Override
    public void addAction(String action, Object param) {
        actions.computeIfAbsent(action, k -> new ArrayList<>()).add(param);
    }

    @Override
    public void removeAction(String action) {
        actions.remove(action);
    }

    @Override
    public void invokeControlMethod(String key, String method, Object... args) {
        addAction("invokeControlMethod", key + "." + method + Arrays.deepToString(args));
        if ("setSpreadJson".equals(method) && args.length > 0) {
            spreadJson.put(key, args[0]);
        } else if ("callBack".equals(method) && args.length > 0 && args[0] instanceof Map) {
            callBacks.add(new Object[] {key, args[0], new Object[0]});
        } else if ("getSpreadJson".equals(method) && args.length > 0 && args[0] instanceof Map) {
            callBacks.add(new Object[] {key, args[0], new Object[] {spreadJson.get(key) == null ? null : clientForm(sheetsWithData(key))}});
        } else if ("getFormula".equals(method) && args.length > 0 && args[0] instanceof Map) {
            callBacks.add(new Object[] {key, args[0], new Object[] {formulas(key, (Map<?, ?>) args[0])}});
        } else if (("setFormula".equals(method) || "updataValue".equals(method)) && args.length > 0 && args[0] instanceof List) {
            typed(key, (List<?>) args[0]);
        }
    }

    /**
     * The client's answer to getFormula ({"si": sheet index, ...}): the formulas of that sheet of the client's JSON as a
     * JSON list of {r, c, f}, GZIP-compressed and in Base64.
     */
    private String formulas(String key, Map<?, ?> params) {
        JSONObject sheets = book(key).getJSONObject("sheets");
        int si = params.get("si") == null ? 0 : Integer.parseInt(String.valueOf(params.get("si")));
        List<Object> found = new ArrayList<>();
        if (sheets != null && si < sheets.size()) {
            JSONObject sheet = sheets.getJSONObject(new ArrayList<>(sheets.keySet()).get(si));
            JSONObject data = sheet == null ? null : sheet.getJSONObject("data");
            JSONObject table = data == null ? null : data.getJSONObject("dataTable");
            for (Map.Entry<String, Object> row : table == null ? new JSONObject().entrySet() : table.entrySet()) {
                for (Map.Entry<String, Object> cell : ((JSONObject) row.getValue()).entrySet()) {
                    Object f = cell.getValue() instanceof JSONObject ? ((JSONObject) cell.getValue()).get("formula") : null;
                    if (f != null) {
                        JSONObject one = new JSONObject(true);
                        one.put("r", Integer.parseInt(row.getKey()));
                        one.put("c", Integer.parseInt(cell.getKey()));
                        one.put("f", f);
                        found.add(one);
                    }
                }
            }
        }
        return compressed(JSON.toJSONString(found));
    }

    /** The client's JSON of its sheets: each sheet's data.dataTable holds the cells it holds (none: empty), as the client writes it. */
    private String sheetsWithData(String key) {
        JSONObject book = book(key);
        JSONObject sheets = book.getJSONObject("sheets");
        for (Object sheet : sheets == null ? new ArrayList<>() : sheets.values()) {
            JSONObject data = ((JSONObject) sheet).getJSONObject("data");
            if (data == null) {
                data = new JSONObject(true);
                ((JSONObject) sheet).put("data", data);
            }
            if (data.getJSONObject("dataTable") == null) {
                data.put("dataTable", new JSONObject(true));
            }
        }
        return book.toJSONString();
    }

    /** The client's sheet JSON of a control, parsed (an empty book when none was set). */
    private JSONObject book(String key) {
        Object json = spreadJson.get(key);
        String text = json == null || json instanceof String ? (String) json : JSON.toJSONString(json);
        return text == null ? new JSONObject() : JSON.parseObject(fromClientForm(text), Feature.OrderedField);
    }

    /** The spreadsheet client hands its JSON back as the text "base64" then Base64 of the GZIP-compressed JSON. */
    private static String clientForm(String json) {
        if (json == null || json.startsWith("base64")) {
            return json;
        }
        return "base64" + compressed(json);
    }

    /** Base64 of the GZIP-compressed text. */
    private static String compressed(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * The user types cells into a control's spreadsheet (r, c, v as posted with updateValue; r, c, f with
     * updateFormula), or the page sets formulas (setFormula [{r, c, f}]) or values (updataValue [{r, c, v}]): the
     * client's sheet JSON (its first sheet's dataTable) holds them, as a spreadsheet does; a null f removes the cell's
     * formula.
     */
    public void typed(String key, List<?> values) {
        JSONObject book = book(key);
        JSONObject sheets = book.getJSONObject("sheets");
        if (sheets == null || sheets.isEmpty()) {
            sheets = new JSONObject(true);
            sheets.put("Sheet1", new JSONObject(true));
            book.put("sheets", sheets);
            book.put("sheetCount", 1);
        }
        JSONObject sheet = sheets.getJSONObject(sheets.keySet().iterator().next());
        JSONObject data = sheet.getJSONObject("data");
        if (data == null) {
            data = new JSONObject(true);
            sheet.put("data", data);
        }
        JSONObject table = data.getJSONObject("dataTable");
        if (table == null) {
            table = new JSONObject(true);
            data.put("dataTable", table);
        }
        for (Object o : values) {
            Map<?, ?> cell = (Map<?, ?>) o;
            int r = Integer.parseInt(String.valueOf(cell.get("r")));
            int c = Integer.parseInt(String.valueOf(cell.get("c")));
            JSONObject row = table.getJSONObject(String.valueOf(r));
            if (row == null) {
                row = new JSONObject(true);
                table.put(String.valueOf(r), row);
            }
            JSONObject target = row.getJSONObject(String.valueOf(c));
            if (target == null) {
                target = new JSONObject(true);
                row.put(String.valueOf(c), target);
            }
            if (cell.containsKey("v")) {
                target.put("value", cell.get("v"));
            }
            if (cell.containsKey("f") && cell.get("f") != null) {
                target.put("formula", cell.get("f"));
            } else if (cell.containsKey("f")) {
                target.remove("formula");
            }
            sheet.put("rowCount", Math.max(sheet.getIntValue("rowCount"), r + 1));
            sheet.put("columnCount", Math.max(sheet.getIntValue("columnCount"), c + 1));
        }
        spreadJson.put(key, book.toJSONString());
    }

    private static String fromClientForm(String text) {
        if (!text.startsWith("base64")) {
            return text;
        }
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text.substring(6))))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** For the host: the call backs asked for since last taken. */
    public List<Object[]> takeCallBacks() {
        List<Object[]> taken = new ArrayList<>(callBacks);
        callBacks.clear();
        return taken;
    }

    @Override
    public Object getViewState(String key) {
        Map<String, Object> state = view.getControl(key).getClientState();
        return state.containsKey("value") ? state.get("value") : state.get("text");
    }

    @Override
    public Object getControlMetaState(String key) {
        Map<String, Object> meta = new LinkedHashMap<>(view.getControl(key).getClientState());
        Object items = meta.get("comboItems");
        if (items instanceof List) {
            List<Object> st = new ArrayList<>();
            for (Object item : (List<?>) items) {
                ComboItem ci = (ComboItem) item;
                st.add(Arrays.asList(ci.getValue(), ci.getCaption() == null ? null : ci.getCaption().toString()));
            }
            meta.put("st", st);
        }
        return meta;
    }

    public Map<String, List<Object>> getActions() {
        return actions;
    }
}
