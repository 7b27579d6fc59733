package kd.fi.bcm.formplugin.report.export;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One exported file. Its sheets are keyed "year|period|orgId|templateId": the weavings have a compiled report
 * (the report record), the unweavings have none; the sheets to write are in key order.
 */
public class ReportExportInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String fileName;
    private final Map<String, DynamicObject> weavings = new LinkedHashMap<>(16);
    private final Set<String> unweavings = new LinkedHashSet<>(16);
    private final List<SheetInfo> sheets = new ArrayList<>(16);

    public ReportExportInfo(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public Map<String, DynamicObject> getWeavings() {
        return weavings;
    }

    public Set<String> getUnweavings() {
        return unweavings;
    }

    public int getWeavingSize() {
        return weavings.size();
    }

    public int getUnWeavingSize() {
        return unweavings.size();
    }

    public List<SheetInfo> getSheets() {
        return sheets;
    }
}
