// Stand-in for the platform's SpreadPostDataInfo: what a spreadsheet control posts (the changed cells under "values", the selection).
package kd.bos.form.spread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SpreadPostDataInfo {
    private Map<String, Object> data = new LinkedHashMap<>();

    public void setValues(Map<String, Object> data) {
        this.data = data;
    }

    /** The posted cells: each a map with "r", "c", "v" and the like. */
    @SuppressWarnings("unchecked")
    public List<LinkedHashMap<String, Object>> getValues() {
        Object v = data.get("values");
        if (v == null) {
            v = new ArrayList<LinkedHashMap<String, Object>>();
            data.put("values", v);
        }
        return (List<LinkedHashMap<String, Object>>) v;
    }

    @SuppressWarnings("unchecked")
    public List<Integer> getSelRows() {
        return (List<Integer>) data.computeIfAbsent("selRows", k -> new ArrayList<Integer>());
    }

    @SuppressWarnings("unchecked")
    public List<Integer> getSelCols() {
        return (List<Integer>) data.computeIfAbsent("selCols", k -> new ArrayList<Integer>());
    }

    public Object get(String key) {
        return data.get(key);
    }

    public void put(String key, Object value) {
        data.put(key, value);
    }
}
