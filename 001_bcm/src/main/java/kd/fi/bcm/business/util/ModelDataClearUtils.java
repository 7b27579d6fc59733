package kd.fi.bcm.business.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;

/**
 * Removing the data of models.
 */
public class ModelDataClearUtils {

    private static final String[] MODEL_ENTITIES = {"bcm_reportentity", "bcm_templateentity", "bcm_templatecatalog",
        "bcm_configsetting", "bcm_entitymembertree", "bcm_accountmembertree", "bcm_fymembertree", "bcm_periodmembertree",
        "bcm_scenemembertree", "bcm_processmembertree", "bcm_currencymembertree", "bcm_audittrialmembertree",
        "bcm_changetypemembertree", "bcm_icmembertree", "bcm_rulemembertree", "bcm_datasortmembertree",
        "bcm_userdefinedmembertree", "bcm_dimension"};

    /** Drops the cached catalog tree of the model's templates. */
    public static void reMoveCatalogCache(String modelNumber) {
        AppCacheServiceHelper.removeTemplateDispenseCache(modelNumber);
    }

    /** Deletes what belongs to the models: reports, templates, parameters, members and dimensions. */
    public static void clearModels(Object[] modelIds) {
        for (String entity : MODEL_ENTITIES) {
            DeleteServiceHelper.delete(entity, new QFilter("model", "in", modelIds).toArray());
        }
    }
}
