package kd.fi.bcm.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The integration parameters of a model (bcm_hwparam: model, type, isview, issrc, istarg, isscheme, isexecuterule).
 */
public class HWModelParamUtil {

    private static DynamicObject param(long modelId) {
        return QueryServiceHelper.queryOne("bcm_hwparam", "type,isview,issrc,istarg,isscheme,isexecuterule", new QFilter("model", "=", modelId).toArray());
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

    /** The kind of the model's integration (the type field), "" when it has no parameters. */
    public static String getModelType(long modelId) {
        DynamicObject p = param(modelId);
        return p == null ? "" : p.getString("type");
    }

    /** Whether the model's first custom dimension is a view ("1") or not ("0"). */
    public static String getFirstCustomDimIsView(long modelId) {
        DynamicObject p = param(modelId);
        return p != null && p.getBoolean("isview") ? "1" : "0";
    }
}
