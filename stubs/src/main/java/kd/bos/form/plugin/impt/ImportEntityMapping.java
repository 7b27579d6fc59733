// Stand-in for an import bill's column mapping: the sheet's columns (field key -> column settings).
package kd.bos.form.plugin.impt;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportEntityMapping {
    private final Map<String, Object> cols = new LinkedHashMap<>();

    public Map<String, Object> getCols() {
        return cols;
    }
}
