// Stand-in for the platform's entry grid state: what the client holds for a grid (selRows, focusRow, pageIndex, ...) by name.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntryState {
    private final Map<String, Object> state = new LinkedHashMap<>();

    public Map<String, Object> getState() {
        return state;
    }

    public void put(String key, Object value) {
        state.put(key, value);
    }

    public int getFocusRow() {
        Object row = state.get("focusRow");
        return row == null ? -1 : ((Number) row).intValue();
    }

    public int[] getSelectedRows() {
        Object rows = state.get("selRows");
        return rows == null ? new int[0] : ((List<?>) rows).stream().mapToInt(r -> Integer.parseInt(String.valueOf(r))).toArray();
    }

    public int getCurrentPageIndex() {
        Object index = state.get("pageIndex");
        return index == null ? 1 : ((Number) index).intValue();
    }

    void select(int[] rows, int focus) {
        List<Object> selRows = new ArrayList<>();
        for (int row : rows) {
            selRows.add(row);
        }
        state.put("selRows", selRows);
        state.put("focusRow", focus);
    }

    @Override
    public String toString() {
        return state.toString();
    }
}
