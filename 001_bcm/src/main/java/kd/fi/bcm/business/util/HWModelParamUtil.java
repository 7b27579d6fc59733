package kd.fi.bcm.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The integration parameters of a model (bcm_hwparam: model, issrc, istarg, isscheme, isexecuterule).
 */
public class HWModelParamUtil {

    private static DynamicObject param(long modelId) {
        return QueryServiceHelper.queryOne("bcm_hwparam", "issrc,istarg,isscheme,isexecuterule", new QFilter("model", "=", modelId).toArray());
    }

    private static Long field(long modelId, String field) {
        DynamicObject p = param(modelId);
        return p == null ? null : p.getLong(field);
    }

    public static Long getModelSrc(long modelId) {
        return field(modelId, "issrc");
    }

    public static Long getModelTarget(long modelId) {
        return field(modelId, "istarg");
    }

    public static Long getModelScheme(long modelId) {
        return field(modelId, "isscheme");
    }

    public static boolean getIsExecuteRule(long modelId) {
        DynamicObject p = param(modelId);
        return p != null && p.getBoolean("isexecuterule");
    }
}
