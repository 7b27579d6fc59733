/*
 * Keeps one bcm_taskstatus row per report and copies the report's key fields onto it.
 * synchronizeTaskStatus is the core: it either deletes the rows of the given reports, or loads the
 * existing rows by report id, updates or creates them, and saves them all in one batch. The
 * id-based and model-wide entry points load the reports and call it. completeOrUndo4Report only
 * changes the completion fields of rows that already exist.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Keeps the task status of reports (bcm_taskstatus: report, model, entity, template, scene, fyear,
 * period, reportstatus, iscomplete) in step with the reports (bcm_reportentity).
 */
public class MyTaskStatusHelper {

    private static final String STATUS = "bcm_taskstatus";
    private static final String REPORT = "bcm_reportentity";
    /**
     * Fields copied from report to status; the id and model paths also load reports with just
     * these fields.
     */
    private static final String[] COPIED = {"model", "entity", "template", "scene", "fyear", "period", "reportstatus"};

    /**
     * Reduces a reference field's object to its primary key; plain values pass through unchanged.
     */
    private static Object idOf(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** Writes the status of each report, or removes it when the reports were deleted. */
    public static void synchronizeTaskStatus(DynamicObject[] reports, boolean isDelete) {
        List<Object> ids = new ArrayList<>(reports.length);
        for (DynamicObject r : reports) {
            ids.add(r.getPkValue());
        }
        // Deletion needs only the ids: the status rows of those reports are removed and nothing is
        // written.
        if (isDelete) {
            DeleteServiceHelper.delete(STATUS, new QFilter("report", "in", ids).toArray());
            return;
        }
        Map<Long, DynamicObject> existing = new HashMap<>();
        // Existing status rows are indexed by report id, so each report updates its own row
        // instead of getting a second one.
        for (DynamicObject s : BusinessDataServiceHelper.load(STATUS, "report," + String.join(",", COPIED) + ",modifytime",
                new QFilter("report", "in", ids).toArray())) {
            existing.put(LongUtil.toLong(idOf(s.get("report"))), s);
        }
        List<DynamicObject> toSave = new ArrayList<>(reports.length);
        for (DynamicObject r : reports) {
            DynamicObject s = existing.get(LongUtil.toLong(r.getPkValue()));
            if (s == null) {
                s = BusinessDataServiceHelper.newDynamicObject(STATUS);
                s.set("report", r.getPkValue());
            }
            for (String f : COPIED) {
                // A field the report was loaded without keeps its old value on the status row
                // rather than being cleared.
                if (r.containsProperty(f)) {
                    s.set(f, idOf(r.get(f)));
                }
            }
            s.set("modifytime", new Date());
            toSave.add(s);
        }
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
    }

    public static void synchronizeTaskStatusForPK(Object[] reportIds, boolean isDelete) {
        if (isDelete) {
            DeleteServiceHelper.delete(STATUS, new QFilter("report", "in", reportIds).toArray());
            return;
        }
        // Reports loaded with the copied fields feed the core method, which creates or updates
        // their rows.
        synchronizeTaskStatus(BusinessDataServiceHelper.load(REPORT, String.join(",", COPIED),
                new QFilter("id", "in", reportIds).toArray()), false);
    }

    /** Marks the reports' tasks complete, or not complete again (undo). */
    public static void completeOrUndo4Report(String operation, Long[] reportIds, boolean undo) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(STATUS, "iscomplete,operation,modifytime",
                new QFilter("report", "in", reportIds).toArray());
        for (DynamicObject row : rows) {
            // undo false sets iscomplete to true, and undo true sets it to false; reports with no
            // status row are untouched because only loaded rows change.
            row.set("iscomplete", !undo);
            row.set("operation", operation);
            row.set("modifytime", new Date());
        }
        SaveServiceHelper.save(rows);
    }

    /** Writes the status of every report of the model. */
    public static void refreshTaskStatusRecord4Model(String modelId) {
        DynamicObject[] reports = BusinessDataServiceHelper.load(REPORT, String.join(",", COPIED),
                new QFilter("model", "=", LongUtil.toLong(modelId)).toArray());
        // A model with no reports skips the load of status rows and the save.
        if (reports.length > 0) {
            synchronizeTaskStatus(reports, false);
        }
    }
}
