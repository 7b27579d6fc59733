package kd.fi.bcm.formplugin.adjust.importplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.form.plugin.impt.HeartBeat;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.SheetHandler;

/**
 * Reads an adjustment import sheet into bills of the import context. The first row holds the field keys,
 * the second their captions, data follows. A key "f.number" gives a base data {number}, "f.zh_CN" a
 * multi-language text; keys under "entryentity." are entry fields. A row with a header value starts a new
 * bill, a row with entry values only adds an entry row to the current bill. The sheet's keys name what is
 * read, so the entity type and the import options are not consulted.
 */
public class AdjustBatchImportSheetHandler extends SheetHandler {
    private static final String ENTRY = "entryentity";
    private final ImportContext ctx;
    private final String url;
    private final HeartBeat heartBeat;
    private Map<Integer, String> keys = new HashMap<>(16);
    private JSONObject bill;
    private int startIndex;
    private int endIndex;

    public AdjustBatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url,
            Map<String, Object> option, HeartBeat heartBeat) {
        this.ctx = ctx;
        this.url = url;
        this.heartBeat = heartBeat;
    }

    @Override
    public void beginSheet(int sheetIndex, String sheetName) {
        keys = new HashMap<>(16);
        bill = null;
    }

    @Override
    public void handleRow(int rowIndex, Map<Integer, String> cells) {
        if (heartBeat != null) {
            heartBeat.beat();
        }
        if (rowIndex == 0) {
            keys = new HashMap<>(cells);
            return;
        }
        if (rowIndex == 1 || cells.isEmpty()) {
            return;
        }
        JSONObject head = new JSONObject(true);
        JSONObject entryRow = new JSONObject(true);
        for (Map.Entry<Integer, String> cell : cells.entrySet()) {
            String key = keys.get(cell.getKey());
            if (key == null || key.trim().isEmpty()) {
                continue;
            }
            key = key.trim();
            if (key.startsWith(ENTRY + ".")) {
                putValue(entryRow, key.substring(ENTRY.length() + 1), cell.getValue());
            } else {
                putValue(head, key, cell.getValue());
            }
        }
        if (bill == null || !head.isEmpty()) {
            endBill();
            bill = head;
            bill.put(ENTRY, new JSONArray());
            startIndex = rowIndex;
        }
        if (!entryRow.isEmpty()) {
            bill.getJSONArray(ENTRY).add(entryRow);
        }
        endIndex = rowIndex;
    }

    @Override
    public void endSheet(int sheetIndex) {
        endBill();
    }

    private void endBill() {
        if (bill != null) {
            ctx.addBillData(url, new ImportBillData(bill, startIndex, endIndex));
            bill = null;
        }
    }

    /** "f" gives the plain value, "f.p" a base data object {p: value}, "f.xx_YY" a multi-language text. */
    private static void putValue(JSONObject data, String key, String value) {
        int dot = key.indexOf('.');
        if (dot < 0) {
            data.put(key, value);
            return;
        }
        String field = key.substring(0, dot);
        String prop = key.substring(dot + 1);
        if (prop.matches("[a-z]{2}_[A-Z]{2}")) {
            Object text = data.get(field);
            LocaleString locale = text instanceof LocaleString ? (LocaleString) text : new LocaleString();
            locale.put(prop, value);
            data.put(field, locale);
        } else {
            JSONObject base = data.getJSONObject(field);
            if (base == null) {
                base = new JSONObject(true);
                data.put(field, base);
            }
            base.put(prop, value);
        }
    }
}
