/*
 * Builds "bcm_datapermlog" records that describe data-permission changes and saves them in
 * batches. The convenience factories each fill only the columns that matter for one kind of
 * change. They then delegate to the fifteen-argument newDataPermLog, passing null for the other
 * columns and taking values such as the current user id from RequestContext. The DataPermLogModel
 * overload sets the same columns from a model object instead. Built records stay unsaved until
 * batchInsertDataPermLog is called, while saveDataPermissionLogs builds and saves in one step for
 * a permission-class distribution change and logs any KDException instead of throwing it.
 */
package kd.fi.bcm.business.log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * Description : 数据权限日志记录helper
 *
 */
public class DataPermLogHelper {

    /**
     * Copies every argument into a new bcm_datapermlog object as given, nulls included, and stamps
     * modifytime with TimeServiceHelper.now(). createUserId is stored as modifierid, and nothing
     * is saved here.
     */
    public static DynamicObject newDataPermLog(Long modelId, String dimensionNumber, String memberNumber,
                                               String memberName, String permission, String permClassNumber, String distributeObject,
                                               String operateName, String range, String userNumber, String userName, long createUserId, String clientType,
                                               String clientAddress, String appNumber) {
        DynamicObject dataPermLog = BusinessDataServiceHelper.newDynamicObject("bcm_datapermlog");
        dataPermLog.set("modelid", modelId);
        dataPermLog.set("dimensionnumber", dimensionNumber);
        dataPermLog.set("membernumber", memberNumber);
        dataPermLog.set("membername", memberName);
        dataPermLog.set("permission", permission);
        dataPermLog.set("range", range);
        dataPermLog.set("permclassnumber", permClassNumber);
        dataPermLog.set("distributeobject", distributeObject);
        dataPermLog.set("operation", operateName);
        dataPermLog.set("usernumber", userNumber);
        dataPermLog.set("username", userName);
        dataPermLog.set("modifierid", createUserId);
        dataPermLog.set("modifytime", TimeServiceHelper.now());
        dataPermLog.set("clienttype", clientType);
        dataPermLog.set("clientaddress", clientAddress);
        dataPermLog.set("appnumber", appNumber);
        return dataPermLog;
    }

    /**
     * Member-permission variant with no permission class. The modifier is the current request
     * user, while client type and address come from the caller.
     */
    public static DynamicObject newMemberPermLog(Long modelId, String dimensionNumber, String memberNumber,
                                                 String memberName, String permission, String distributeObject, String operateName, String range, String userNumber,
                                                 String userName, String clientType, String clientAddress, String appNumber) {
        return newDataPermLog(modelId, dimensionNumber, memberNumber, memberName, permission, null, distributeObject,
                operateName, range, userNumber, userName, RequestContext.get().getCurrUserId(), clientType,
                clientAddress, appNumber);
    }

    /**
     * Reads the row through reference paths such as "model.id", "member.name" and "users.number",
     * so dt must have those references loaded. Permission class and distribute object stay null,
     * and client type and IP come from the request context.
     */
    public static DynamicObject newMemberPermLog(DynamicObject dt, String operateName, String appNumber) {
        return newDataPermLog(dt.getLong("model.id"), dt.getString("dimension.number"), dt.getString("member.number"),
                dt.getString("member.name"), dt.getString("permission"), null, null, operateName, dt.getString("range"),
                dt.getString("users.number"), dt.getString("users.name"), RequestContext.get().getCurrUserId(),
                RequestContext.get().getClient(), RequestContext.get().getLoginIP(), appNumber);
    }

    /**
     * Takes model, permission and range from memberPerm, with model read as a plain long through
     * "model". Dimension, member and user fields come from appendProperty. It goes through the
     * thirteen-argument overload, so the modifier is the current request user.
     */
    public static DynamicObject newMemberPermLog(DynamicObject memberPerm, DynamicObject appendProperty,
                                                 String operateName, String appNumber) {
        return newMemberPermLog(memberPerm.getLong("model"), appendProperty.getString("dimensionnumber"),
                appendProperty.getString("membernumber"), appendProperty.getString("membername"),
                memberPerm.getString("permission"), null, operateName, memberPerm.getString("range"),
                appendProperty.getString("usernumber"), appendProperty.getString("username"),
                RequestContext.get().getClient(), RequestContext.get().getLoginIP(), appNumber);

    }

    /**
     * Permission-control entry. It records model, permission, class and user, and leaves
     * dimension, member, range and distribute object null.
     */
    public static DynamicObject newDataPermControlLog(Long modelId, String permission, String permClassNumber,
                                                       String operateName, String userNumber, String userName, String appNumber) {
        return newDataPermLog(modelId, null, null, null, permission, permClassNumber, null, operateName, null,
                userNumber, userName, RequestContext.get().getCurrUserId(), RequestContext.get().getClient(),
                RequestContext.get().getLoginIP(), appNumber);
    }

    /**
     * Only model, class number, operation and app number are set. All member and user columns stay
     * null.
     */
    public static DynamicObject newPermClassControlLog(Long modelId,  String permClassNumber,
                                                       String operateName,  String appNumber) {
        return newDataPermLog(modelId, null, null, null, null, permClassNumber, null, operateName, null,
                null, null, RequestContext.get().getCurrUserId(), RequestContext.get().getClient(),
                RequestContext.get().getLoginIP(), appNumber);
    }

    /**
     * Distribution of a permission class, so the permission, range and user columns stay null.
     */
    public static DynamicObject newPermClassDistributeLog(Long modelId, String dimensionNumber, String memberNumber,
                                                          String memberName, String permClassNumber, String distributeObject, String operateName, String appNumber){

        return newDataPermLog(modelId, dimensionNumber, memberNumber, memberName, null,
                permClassNumber, distributeObject, operateName, null, null,
                null, RequestContext.get().getCurrUserId(), RequestContext.get().getClient(),
                RequestContext.get().getLoginIP(), appNumber);
    }

    /**
     * Uses the same columns as the long overload, taken from the model. Modifier, client type and
     * client address always come from RequestContext, never from the model.
     */
    public static DynamicObject newDataPermLog( DataPermLogModel dataPermLogModel){
        DynamicObject dataPermLog = BusinessDataServiceHelper.newDynamicObject("bcm_datapermlog");
        dataPermLog.set("modelid", dataPermLogModel.getModelId());
        dataPermLog.set("dimensionnumber", dataPermLogModel.getDimensionNumber());
        dataPermLog.set("membernumber", dataPermLogModel.getMemberNumber());
        dataPermLog.set("membername", dataPermLogModel.getMemberName());
        dataPermLog.set("permission", dataPermLogModel.getPermission());
        dataPermLog.set("range", dataPermLogModel.getRange());
        dataPermLog.set("permclassnumber", dataPermLogModel.getPermClassNumber());
        dataPermLog.set("distributeobject", dataPermLogModel.getDistributeObject());
        dataPermLog.set("operation", dataPermLogModel.getOperation());
        dataPermLog.set("usernumber", dataPermLogModel.getUserNumber());
        dataPermLog.set("username", dataPermLogModel.getUserName());
        dataPermLog.set("modifierid", RequestContext.get().getCurrUserId());
        dataPermLog.set("modifytime", TimeServiceHelper.now());
        dataPermLog.set("clienttype", RequestContext.get().getClient());
        dataPermLog.set("clientaddress", RequestContext.get().getLoginIP());
        dataPermLog.set("appnumber", dataPermLogModel.getAppNumber());
        return dataPermLog;
    }

    /**
     * Saves through BusinessDataWriter.save with the type of the first log, so every element must
     * share that type. An empty list does nothing, and fewer than 999 records are saved in one
     * call. Larger lists go in chunks of 999; for example, 2500 logs give saves of 999, 999 and
     * 502.
     */
    public static void batchInsertDataPermLog(List<DynamicObject> logs) {
        if (logs.size() > 0) {
            DynamicObjectType objectType = logs.get(0).getDynamicObjectType();
            int batchSize = 999;
            if (logs.size() < batchSize) {
                BusinessDataWriter.save(objectType, logs.toArray(new DynamicObject[0]));
            } else {
                // 批量
                List<DynamicObject> batch = new ArrayList<>(batchSize);
                Iterator<DynamicObject> logIter = logs.iterator();
                while (logIter.hasNext()) {
                    DynamicObject log = logIter.next();
                    batch.add(log);
                    if (batch.size() >= batchSize) {
                        BusinessDataWriter.save(objectType, batch.toArray(new DynamicObject[0]));
                        batch.clear();
                    }
                }
                // Flushes what is left after the last full chunk. It is skipped when the count is
                // an exact multiple of 999, e.g. exactly 999 logs are saved once inside the loop.
                if (!batch.isEmpty()) {
                    BusinessDataWriter.save(objectType, batch.toArray(new DynamicObject[0]));
                    batch.clear();
                }
            }
        }
    }

    /**
     * Compares the stored distribution row (dynamicObject) with the newly chosen permClass and
     * writes at most one log. Only permClass present means add, and only the old row present means
     * delete. Both present with different class numbers means modify. Both null, or equal numbers,
     * write nothing. The distribute-object text joins the enum's operate name and number with "_",
     * e.g. name A and number 001 give "A_001".
     */
    public static void saveDataPermissionLogs(Long modelId, String number, DynamicObject permClass, DynamicObject dynamicObject,
                                              DataPermLogMultiLangEnum dataPermLogMultiLangEnum, WatchLogger log, String bizAppId) {

        List<DynamicObject> logs = new ArrayList<>(1);

        try {
            String operateName = null;
            String permClassNumber = null;
            if (dynamicObject == null && permClass != null) {
                operateName = DataPermLogMultiLangEnum.PermCLASS_Distribute_AddNew.getOperateName();
                permClassNumber = permClass.getString("number");
            } else if (permClass == null && dynamicObject != null) {
                operateName = DataPermLogMultiLangEnum.PermCLASS_Distribute_DELETE.getOperateName();
                // The delete case takes the class number through the old row's permclass
                // reference, since no new class exists.
                permClassNumber = dynamicObject.getString("permclass.number");
            } else if (dynamicObject != null && permClass != null && !permClass.getString("number").equals(dynamicObject.getString("permclass.number"))) {
                operateName = DataPermLogMultiLangEnum.PermCLASS_Distribute_MODIFY.getOperateName();
                // The modify case records the new class number, not the old one.
                permClassNumber = permClass.getString("number");
            }
            if (operateName != null) {
                // 记录日志
                DynamicObject permLog = DataPermLogHelper.newPermClassDistributeLog(modelId, null,
                        null, null, permClassNumber, dataPermLogMultiLangEnum.getOperateName() + "_" + number, operateName, bizAppId);
                logs.add(permLog);
                if (logs.size() > 0) {
                    DataPermLogHelper.batchInsertDataPermLog(logs);
                }
            }
        } catch (KDException e) {
            // Only KDException is caught. It is logged, the save is not retried and the caller is
            // not told; other runtime exceptions still propagate.
            log.error(e);
        }

    }
}
