package kd.fi.bcm.business.reportlist.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.TemplateUsageEnum;

/**
 * The template models a report list shows, from the template cache (templates not cached yet are read
 * and cached).
 */
public class ReportRedisCache {

    /** The templates of the ids; for report weaving only those used for weaving. */
    public static List<TemplateModel> queryTemplateModelFromCache(Collection<Long> ids, boolean isFromReportWeave) {
        Pair<List<TemplateModel>, Collection<Object>> cached = TemplateServiceHelper.getTemplateModelsFromCache(ids);
        List<TemplateModel> models = new ArrayList<>(cached.p1);
        for (Object id : cached.p2) {
            if (QueryServiceHelper.exists("bcm_templateentity", new QFilter[]{new QFilter("id", "=", id)})) {
                models.add(TemplateServiceHelper.getTemplateModelById(id));
            }
        }
        if (isFromReportWeave) {
            models.removeIf(m -> m.getUsage() != null && !TemplateUsageEnum.FORWEAVE.getValue().equals(m.getUsage()));
        }
        return models;
    }
}
