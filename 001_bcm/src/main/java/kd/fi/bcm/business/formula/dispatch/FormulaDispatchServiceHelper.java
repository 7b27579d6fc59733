package kd.fi.bcm.business.formula.dispatch;

import java.util.Map;

import kd.fi.bcm.business.formula.register.ExternalFormulaLoader;
import kd.fi.bcm.business.formula.register.ExternalFormulaServiceConfig;
import kd.fi.bcm.common.msservice.MsServiceHelper;

/**
 * Hands the calculation of an external function to the service registered for it.
 */
public class FormulaDispatchServiceHelper {

    /** The service's answer (function uuid -> value) for the parameters given as JSON; batch calls use the batch method. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> dispatchCalculate2MService(String formulaName, String paramsJson, boolean isBatch) {
        ExternalFormulaServiceConfig cfg = ExternalFormulaLoader.getInstance().getFormulaServiceConfig(formulaName);
        String method = isBatch && cfg.getBatchMethod() != null ? cfg.getBatchMethod() : cfg.getMethod();
        Object result = cfg.getClazzPath() == null || cfg.getClazzPath().isEmpty()
                ? MsServiceHelper.invokeService(cfg.getCloudId(), cfg.getAppId(), cfg.getService(), method, new Object[]{paramsJson})
                : MsServiceHelper.invokeBizServiceByGivenClassPath(cfg.getCloudId(), cfg.getAppId(), cfg.getClazzPath(),
                        cfg.getService(), method, new Object[]{paramsJson});
        return (Map<String, Object>) result;
    }
}
