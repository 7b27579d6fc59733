// Stand-in for the platform's reading of an import file: the rows of an import template's first sheet as bills' JSON.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Row 1 of the sheet holds the field keys, row 2 the captions, the rest the data. A key {@code f} is a field; a key
 * {@code f.p} is base data field f given by its property p ({"f": {"p": value}}); a key {@code e.f} or {@code e.f.p}
 * is field f of entry e (an entry of the entity in the registry, or a prefix of several columns or of a three-part
 * key). A bill's entry rows are its first row and the rows below it whose bill columns are empty; each entry is a
 * list of its rows. A cell holding a JSON object is that object; a plain value of a field the registry types as base
 * data is {"number": value}, of a multilang field its text by language (a LocaleString).
 */
public final class ImportRows {
    private ImportRows() {
    }

    /** One bill: its data and its first and last row (1-based, as the sheet numbers them). */
    public static final class Bill {
        public final JSONObject data;
        public final int start;
        public int end;

        Bill(JSONObject data, int start) {
            this.data = data;
            this.start = start;
            this.end = start;
        }
    }

    public static List<Bill> read(InputStream in, String entity) {
        Map<Integer, Map<Integer, String>> rows = new LinkedHashMap<>();
        try {
            new ExcelReader().read(in, new SheetHandler() {
                private int sheet;

                @Override
                public void beginSheet(int index, String name) {
                    sheet = index;
                }

                @Override
                public void handleRow(int row, Map<Integer, String> cells) {
                    if (sheet == 0) {
                        rows.put(row, cells);
                    }
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<Integer, String> keys = rows.getOrDefault(0, new LinkedHashMap<>());
        FormSpec spec = Host.spec(entity == null ? "" : entity);
        Set<String> entries = entries(keys.values(), spec);
        List<Bill> bills = new ArrayList<>();
        for (Map.Entry<Integer, Map<Integer, String>> row : rows.entrySet()) {
            if (row.getKey() < 2 || row.getValue().isEmpty()) {
                continue;
            }
            Map<String, JSONObject> entryRows = new LinkedHashMap<>();
            JSONObject header = new JSONObject(true);
            for (Map.Entry<Integer, String> cell : row.getValue().entrySet()) {
                String key = keys.get(cell.getKey());
                if (key == null || key.isEmpty()) {
                    continue;
                }
                int dot = key.indexOf('.');
                if (dot > 0 && entries.contains(key.substring(0, dot))) {
                    JSONObject entryRow = entryRows.computeIfAbsent(key.substring(0, dot), k -> new JSONObject(true));
                    put(entryRow, key.substring(dot + 1), cell.getValue(), spec.getEntries().getOrDefault(key.substring(0, dot), new LinkedHashMap<>()));
                } else {
                    put(header, key, cell.getValue(), spec.getFields());
                }
            }
            Bill bill;
            if (header.isEmpty() && !bills.isEmpty()) {
                bill = bills.get(bills.size() - 1);
                bill.end = row.getKey() + 1;
            } else {
                bill = new Bill(header, row.getKey() + 1);
                bills.add(bill);
            }
            entryRows.forEach((e, r) -> {
                Object list = bill.data.get(e);
                if (!(list instanceof JSONArray)) {
                    list = new JSONArray();
                    bill.data.put(e, list);
                }
                ((JSONArray) list).add(r);
            });
        }
        return bills;
    }

    /**
     * Fills a new object of the entity from a bill the import plug-ins left to the platform: plain values as they are;
     * an object in a field the registry types as base data ("basedata:E") is the E whose property matches it; an entry
     * the registry names gets a row per entry row; other objects are left out.
     */
    public static void fill(DynamicObject target, String entity, Map<String, Object> data) {
        FormSpec spec = Host.spec(entity);
        fill(target, data, spec.getFields());
        for (Map.Entry<String, Object> e : data.entrySet()) {
            if (e.getValue() instanceof JSONArray && spec.getEntries().containsKey(e.getKey())) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(e.getKey());
                for (Object r : (JSONArray) e.getValue()) {
                    fill(rows.addNew(), (JSONObject) r, spec.getEntries().get(e.getKey()));
                }
            }
        }
    }

    private static void fill(DynamicObject target, Map<String, Object> data, Map<String, String> types) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            String type = types.getOrDefault(e.getKey(), "");
            if (e.getValue() instanceof JSONObject && type.startsWith("basedata:") && !((JSONObject) e.getValue()).isEmpty()) {
                Map.Entry<String, Object> by = ((JSONObject) e.getValue()).entrySet().iterator().next();
                target.set(e.getKey(), BusinessDataServiceHelper.loadSingle(type.substring(type.indexOf(':') + 1), "id",
                        new QFilter[] {new QFilter(by.getKey(), "=", by.getValue())}));
            } else if (!(e.getValue() instanceof JSON)) {
                target.set(e.getKey(), e.getValue());
            }
        }
    }

    /** The key prefixes that name entries: the registry's, and those of several columns or of a three-part key. */
    private static Set<String> entries(Iterable<String> keys, FormSpec spec) {
        Map<String, Integer> columns = new LinkedHashMap<>();
        Set<String> entries = new LinkedHashSet<>();
        for (String key : keys) {
            String[] parts = key.split("\\.");
            if (parts.length < 2 || spec.getFields().containsKey(parts[0])) {
                continue;
            }
            columns.merge(parts[0], 1, Integer::sum);
            if (parts.length > 2 || spec.getEntries().containsKey(parts[0]) || columns.get(parts[0]) > 1) {
                entries.add(parts[0]);
            }
        }
        return entries;
    }

    /** Puts a cell into a bill or entry row: f.p as {"f": {"p": value}}, f as its value (typed as above). */
    private static void put(JSONObject target, String key, String text, Map<String, String> types) {
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object o = target.get(key.substring(0, dot));
            JSONObject ref = o instanceof JSONObject ? (JSONObject) o : new JSONObject(true);
            ref.put(key.substring(dot + 1), text);
            target.put(key.substring(0, dot), ref);
            return;
        }
        String type = types.getOrDefault(key, "");
        if (text.trim().startsWith("{") && text.trim().endsWith("}") && JSON.isValidObject(text.trim())) {
            target.put(key, JSON.parseObject(text.trim()));
        } else if ("multilang".equals(type)) {
            target.put(key, new LocaleString(text));
        } else if (type.startsWith("basedata:") || type.startsWith("mulbasedata:")) {
            JSONObject ref = new JSONObject(true);
            ref.put("number", text);
            target.put(key, ref);
        } else {
            target.put(key, text);
        }
    }
}
