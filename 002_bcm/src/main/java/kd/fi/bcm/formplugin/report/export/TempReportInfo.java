package kd.fi.bcm.formplugin.report.export;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** What a batch export covers: its files, the organisations (by id) and the templates (by id) they use. */
public class TempReportInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<ReportExportInfo> exportInfos = new ArrayList<>(16);
    private final Map<Long, DynamicObject> id2OrgDys = new LinkedHashMap<>(16);
    private final Map<Long, DynamicObject> allTemps = new LinkedHashMap<>(16);

    public List<ReportExportInfo> getExportInfos() {
        return exportInfos;
    }

    public Map<Long, DynamicObject> getId2OrgDys() {
        return id2OrgDys;
    }

    public Map<Long, DynamicObject> getAllTemps() {
        return allTemps;
    }

    /** The number of sheets of all files. */
    public int getSize() {
        int size = 0;
        for (ReportExportInfo info : exportInfos) {
            size += info.getWeavingSize() + info.getUnWeavingSize();
        }
        return size;
    }
}
