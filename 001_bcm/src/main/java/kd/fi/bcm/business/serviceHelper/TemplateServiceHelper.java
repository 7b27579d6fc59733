/*
 * Keeps whole template models in a process-wide concurrent map keyed by template id. The map is
 * filled either on a miss in getTemplateModelById, which loads the bcm_templateentity row and
 * builds the model, or directly by cacheTemplateWholeModel. Callers can split ids into cached
 * models and ids still to load, then cache what they load, and entries leave only through
 * removeTemplateModelCacheByIds. getTemplates bypasses the map and reads plain rows with the
 * simple field list.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Report templates (bcm_templateentity) read whole as models, kept in a cache by id.
 */
public class TemplateServiceHelper {

    private static final String ENTITY = "bcm_templateentity";
    private static final Map<Long, TemplateModel> CACHE = new ConcurrentHashMap<>();

    public static TemplateModel getTemplateModelById(Object templateId) {
        // The map is keyed by long, so ids of any type go through LongUtil.toLong before each
        // lookup or insert.
        long id = LongUtil.toLong(templateId);
        TemplateModel model = CACHE.get(id);
        if (model == null) {
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, ENTITY);
            model = TemplateModel.genTemplateModelBy(dy);
            CACHE.put(id, model);
        }
        return model;
    }

    /** The cached templates of the ids, and the ids not in the cache. */
    public static Pair<List<TemplateModel>, Collection<Object>> getTemplateModelsFromCache(Collection<?> ids) {
        List<TemplateModel> found = new ArrayList<>();
        Collection<Object> missing = new ArrayList<>();
        for (Object id : ids) {
            TemplateModel model = CACHE.get(LongUtil.toLong(id));
            if (model == null) {
                // The id is kept exactly as the caller passed it, not as the converted long, so it
                // can be handed back to a loader unchanged.
                missing.add(id);
            } else {
                found.add(model);
            }
        }
        return Pair.onePair(found, missing);
    }

    public static void cacheTemplateWholeModel(TemplateModel... models) {
        for (TemplateModel model : models) {
            CACHE.put(model.getId(), model);
        }
    }

    public static void removeTemplateModelCacheByIds(long modelId, Object[] ids) {
        for (Object id : ids) {
            CACHE.remove(LongUtil.toLong(id));
        }
    }

    public static boolean isNotFinTemplate(Object id) {
        return !getTemplateModelById(id).isFinTemplate();
    }

    /** Template id -> template. */
    public static Map<Object, DynamicObject> getTemplates(Object[] ids) {
        Map<Object, DynamicObject> map = new HashMap<>();
        for (DynamicObject dy : BusinessDataServiceHelper.load(ENTITY, TemplateModel.getSimpleModelSeleter(),
                new QFilter("id", "in", ids).toArray())) {
            // Entries are keyed by each row's primary key value rather than by the caller's ids,
            // so lookups must use the key type the rows return.
            map.put(dy.getPkValue(), dy);
        }
        return map;
    }
}
