package kd.fi.bcm.business.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * Facts about a model (bcm_model): the application it belongs to and whether it calculates dynamically.
 */
public class ModelServiceHelper {

    public static ApplicationTypeEnum getModelApp(long modelId) {
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "reporttype", new QFilter("id", "=", modelId).toArray());
        return model == null ? null : ApplicationTypeEnum.getEnumByIndex(model.getString("reporttype"));
    }

    /** Dynamic calculation is on when the model's CM006 parameter is. */
    public static boolean isDynamicComputing(long modelId) {
        return ConfigServiceHelper.getBoolParam(modelId, "CM006");
    }
}
