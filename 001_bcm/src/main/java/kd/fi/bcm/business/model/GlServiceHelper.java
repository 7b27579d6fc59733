/*
 * Sends each query as its toMap result, the only argument, to a named method of the ledger report
 * service, and casts the untyped reply to a map.
 */
package kd.fi.bcm.business.model;

import java.util.Map;

import kd.fi.bcm.common.msservice.MsServiceHelper;

/**
 * Queries of the general ledger (balances and cash flow amounts) through its service.
 */
public class GlServiceHelper {

    /**
     * These cloud, app and service names address the target; both methods share them and differ
     * only in the method name.
     */
    private static final String CLOUD = "fi";
    private static final String APP = "gl";
    private static final String SERVICE = "GLReportService";

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getBalance(BalanceQueryParamApi param) {
        // The cast is unchecked: a reply that is not a Map throws ClassCastException here, and a
        // null reply is returned as null.
        return (Map<String, Object>) MsServiceHelper.invokeService(CLOUD, APP, SERVICE, "getBalance", new Object[]{param.toMap()});
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getCashFlowAmount(CashflowQueryParamApi param) {
        return (Map<String, Object>) MsServiceHelper.invokeService(CLOUD, APP, SERVICE, "getCashFlowAmount", new Object[]{param.toMap()});
    }
}
