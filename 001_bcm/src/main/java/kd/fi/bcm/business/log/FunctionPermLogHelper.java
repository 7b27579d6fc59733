/*
 * Builds and saves function permission log records. newFunctionPermLog fills a new
 * bcm_functionpermlog object from its arguments. It stamps the object with the current user, the
 * server time, and the client type and login IP from the request context, but does not save it.
 * Callers collect the objects and pass them to batchInsertFunctionPermLog, which saves them in one
 * call.
 */
package kd.fi.bcm.business.log;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Logs of function permission changes (bcm_functionpermlog).
 */
public class FunctionPermLogHelper {

    /** A log of a permission item given to or taken from a user on a form, by the current user. */
    public static DynamicObject newFunctionPermLog(long modelId, String userNumber, String userName, String entityName,
            String permItemName, String permClassNumber, String operation, String appId) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_functionpermlog");
        log.set("modelid", modelId);
        log.set("usernumber", userNumber);
        log.set("username", userName);
        log.set("entityname", entityName);
        log.set("permitemname", permItemName);
        log.set("permclassnumber", permClassNumber);
        log.set("operation", operation);
        // The appId argument goes into the appnumber field as given.
        log.set("appnumber", appId);
        log.set("modifierid", RequestContext.get().getCurrUserId());
        log.set("modifytime", TimeServiceHelper.now());
        log.set("clienttype", RequestContext.get().getClient());
        log.set("clientaddress", RequestContext.get().getLoginIP());
        return log;
    }

    public static void batchInsertFunctionPermLog(List<DynamicObject> logs) {
        // An empty list saves nothing, so no save call is made without objects.
        if (!logs.isEmpty()) {
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        }
    }
}
