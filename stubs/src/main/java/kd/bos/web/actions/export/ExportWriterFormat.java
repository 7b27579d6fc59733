// Stand-in for the platform's ExportWriterFormat: the columns of an export in order, and each field's settings (e.g. "DataKey").
package kd.bos.web.actions.export;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExportWriterFormat {
    /** The exported field keys, in column order. */
    public final List<String> fields = new ArrayList<>();
    /** Settings by field key. */
    public final Map<String, Object> properties = new LinkedHashMap<>();
}
