package kd.fi.bcm.common.msservice;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.csl.UnitOrgCslExecuteService;
import kd.fi.bcm.business.allinone.service.mc.McCalculateExecuteService;
import kd.fi.bcm.business.allinone.service.mc.McConvertExecuteService;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.common.util.ThrowableHelper;

/** Calls the application's services; they run in this process. */
public class MsServiceHelper {

    /** Consolidates one org node with the context (both as JSON). */
    public static void invokeCslService(String ctx, String node) {
        new UnitOrgCslExecuteService(OrgNode.cast2Self(node)).executeService(ExecuteContext.cast2Self(ctx));
    }

    /** Converts the org of the context; "" when done, else what failed. */
    public static String invokeMcConvertService(String ctx) {
        try {
            new McConvertExecuteService().executeService(ExecuteContext.cast2Self(ctx));
            return "";
        } catch (RuntimeException e) {
            return ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 10);
        }
    }

    public static void invokeMcCalculateService(String ctx) {
        new McCalculateExecuteService().executeService(ExecuteContext.cast2Self(ctx));
    }

    /** Drops what a run (by its progress id) cached. */
    public static void invokeInvalidateOutlineCache(String progressId) {
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey(progressId);
    }

    public static void invalidateAllCurrOutlineCache(String progressId) {
        GlobalCacheServiceHelper.getBizStatusCache().invalidateStartsWithKey(progressId);
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey(progressId);
    }

    public static Object invokeService(String cloudId, String appId, String serviceName, String methodName, Object[] params) {
        return DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, params);
    }

    /** Calls the method of the named class (the service of the app). */
    public static Object invokeBizServiceByGivenClassPath(String cloudId, String appId, String classPath, String serviceName,
                                                          String methodName, Object[] params) {
        return InvokeUtils.invoke(classPath, methodName, params, false);
    }
}
