package kd.fi.bcm.business.util;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Versions of a template: the rows of bcm_templateentity of the same model and number, told apart by
 * versionnumber and valid from effectivedate until expiringdate.
 */
public class TemplateUtils {

    private static final String ENTITY = "bcm_templateentity";
    private static final String FIELDS = "id,model,number,versionnumber,effectivedate,expiringdate";

    private static List<DynamicObject> versionsOf(DynamicObject template) {
        return QueryServiceHelper.query(ENTITY, FIELDS, new QFilter("model", "=", template.getLong("model"))
                .and("number", "=", template.getString("number")).toArray(), "versionnumber");
    }

    /** The id of the template's first version. */
    public static long getTemplateFirstVersionId(Long templateId) {
        DynamicObject t = QueryServiceHelper.queryOne(ENTITY, FIELDS, new QFilter("id", "=", templateId).toArray());
        if (t == null) {
            return templateId;
        }
        List<DynamicObject> versions = versionsOf(t);
        return versions.isEmpty() ? templateId : versions.get(0).getLong("id");
    }

    /** Template id -> id of its version valid on the first day of the year and period. */
    public static Map<Long, Long> getRightTplIdByVersioned(long modelId, long fyId, long periodId, Collection<Long> templateIds) {
        Date day = EntityVersioningUtil.getRealDay(modelId, fyId, periodId);
        Map<Long, Long> result = new HashMap<>();
        for (DynamicObject t : QueryServiceHelper.query(ENTITY, FIELDS, new QFilter("id", "in", templateIds).toArray())) {
            long right = t.getLong("id");
            for (DynamicObject v : versionsOf(t)) {
                Date eff = v.getDate("effectivedate");
                Date exp = v.getDate("expiringdate");
                if ((eff == null || !eff.after(day)) && (exp == null || exp.after(day))) {
                    right = v.getLong("id");
                }
            }
            result.put(t.getLong("id"), right);
        }
        return result;
    }

    /** The ids of every version of the templates. */
    public static Set<Long> getAllVersionTemplateIds(Set<Long> templateIds) {
        Set<Long> ids = new HashSet<>(templateIds);
        for (DynamicObject t : QueryServiceHelper.query(ENTITY, FIELDS, new QFilter("id", "in", templateIds).toArray())) {
            versionsOf(t).forEach(v -> ids.add(v.getLong("id")));
        }
        return ids;
    }
}
