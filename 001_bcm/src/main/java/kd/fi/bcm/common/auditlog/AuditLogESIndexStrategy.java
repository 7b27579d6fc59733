package kd.fi.bcm.common.auditlog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/** Names of the audit log indices: one per model cube, kind and month, e.g. bcm_auditlog_summary_c1_202401. */
public class AuditLogESIndexStrategy {

    public enum AuditLogIndexType {
        summary, data
    }

    public static String indexName(Object cubeId, AuditLogIndexType type, Date month) {
        return "bcm_auditlog_" + type + "_" + String.valueOf(cubeId).toLowerCase() + "_" + new SimpleDateFormat("yyyyMM").format(month);
    }

    /** The indices of the months from start to end, comma separated. */
    public static String decideSearchIndexName(Object cubeId, AuditLogIndexType type, Date start, Date end) {
        Set<String> names = new LinkedHashSet<>();
        Calendar c = Calendar.getInstance();
        c.setTime(start);
        c.set(Calendar.DAY_OF_MONTH, 1);
        while (!c.getTime().after(end)) {
            names.add(indexName(cubeId, type, c.getTime()));
            c.add(Calendar.MONTH, 1);
        }
        names.add(indexName(cubeId, type, end));
        return String.join(",", names);
    }
}
