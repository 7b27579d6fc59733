/*
 * Writes change logs for dimension members. Each public entry point turns members into unsaved log
 * objects through logOf and newMemberModifyLog, then passes the list to
 * batchInsertDimMemberModifyLog, which saves them together. saveLog works on members already
 * loaded. The delete, single and paste entry points first query the members by id through load, so
 * ids that match no row produce no log. Logs built through logOf record client type 1 and the
 * login IP of the current request.
 */
package kd.fi.bcm.business.log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;

/**
 * Logs of changes to dimension members (bcm_dimensionmodifylog): model, dimension, member, operation,
 * name before and after, who, when and from where.
 */
public class SaveDimMemberHelper {

    private static final String LOG = "bcm_dimensionmodifylog";
    /**
     * Used as both the operate type and the operate name for deletions, as PASTE is for pastes.
     */
    private static final String DELETE = "delete";
    private static final String PASTE = "paste";

    public static DynamicObject newMemberModifyLog(long modelId, long dimensionId, Object dimensionName, String number, String name,
            String operateType, String operateName, String beforeName, String afterName, long userId, int clientType, String ip) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG);
        log.set("model", modelId);
        log.set("dimension", dimensionId);
        // The dimension name arrives as any object and is stored as its text, or as null.
        log.set("dimensionname", dimensionName == null ? null : dimensionName.toString());
        log.set("membernumber", number);
        log.set("membername", name);
        log.set("operatetype", operateType);
        log.set("operatename", operateName);
        log.set("beforename", beforeName);
        log.set("aftername", afterName);
        log.set("modifier", userId);
        log.set("modifytime", TimeServiceHelper.now());
        log.set("clienttype", clientType);
        log.set("clientip", ip);
        return log;
    }

    public static void batchInsertDimMemberModifyLog(List<DynamicObject> logs) {
        if (!logs.isEmpty()) {
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        }
    }

    /** Logs the operation on each of the members. */
    public static void saveLog(List<DynamicObject> members, DimMemberOperateTypeEnum type) {
        List<DynamicObject> logs = new ArrayList<>(members.size());
        // Read once from the request context, so every log of the call carries the same modifier.
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject member : members) {
            // Logs no name before and the member's current name as the name after.
            logs.add(logOf(member, type.getValue(), type.getName(), null, member.getString("name"), userId));
        }
        batchInsertDimMemberModifyLog(logs);
    }

    /** Logs the deletion of the members of the entity with those ids. */
    public static void saveDeleteLog(String entity, Collection<String> memberIds, long userId) {
        List<Long> ids = new ArrayList<>(memberIds.size());
        // Each id must parse as a long; a non-numeric one throws NumberFormatException before
        // anything is saved.
        memberIds.forEach(id -> ids.add(Long.valueOf(id)));
        List<DynamicObject> logs = new ArrayList<>(ids.size());
        for (DynamicObject member : load(entity, ids)) {
            // Deletion logs keep the name as before and leave after null, the reverse of saveLog.
            logs.add(logOf(member, DELETE, DELETE, member.getString("name"), null, userId));
        }
        batchInsertDimMemberModifyLog(logs);
    }

    public static void saveSingleMemberOperateLog(String entity, long memberId, long userId, DimMemberOperateTypeEnum type) {
        List<DynamicObject> logs = new ArrayList<>(1);
        for (DynamicObject member : load(entity, java.util.Collections.singletonList(memberId))) {
            // Before and after are both the current name, since the member is loaded only once.
            logs.add(logOf(member, type.getValue(), type.getName(), member.getString("name"), member.getString("name"), userId));
        }
        batchInsertDimMemberModifyLog(logs);
    }

    /** Logs that the cut member is pasted under the target member (the target's number as "after"). */
    public static void savePasteMemberOperateLog(String entity, long cutMemberId, long pasteTargetId, long userId) {
        List<DynamicObject> target = load(entity, java.util.Collections.singletonList(pasteTargetId));
        // If no row has the target id, the after field gets that id as text; for example, a
        // missing target 42 gives "42".
        String targetNumber = target.isEmpty() ? String.valueOf(pasteTargetId) : target.get(0).getString("number");
        List<DynamicObject> logs = new ArrayList<>(1);
        for (DynamicObject member : load(entity, java.util.Collections.singletonList(cutMemberId))) {
            logs.add(logOf(member, PASTE, PASTE, member.getString("name"), targetNumber, userId));
        }
        batchInsertDimMemberModifyLog(logs);
    }

    private static List<DynamicObject> load(String entity, Collection<Long> ids) {
        // Selects the fields that logOf and idOf read, including dimension.name so the log can
        // carry the dimension's name.
        return QueryServiceHelper.query(entity, "id,number,name,model,dimension,dimension.name",
                new QFilter[]{new QFilter("id", "in", ids)});
    }

    private static DynamicObject logOf(DynamicObject member, String type, String typeName, String before, String after, long userId) {
        return newMemberModifyLog(idOf(member, "model"), idOf(member, "dimension"),
                member.containsProperty("dimension.name") ? member.getString("dimension.name") : null,
                member.getString("number"), member.getString("name"), type, typeName, before, after, userId, 1,
                RequestContext.get().getLoginIP());
    }

    /**
     * Returns 0 when the field is absent or null. A loaded reference gives its id, and anything
     * else is parsed from its text; for example, "1001" gives 1001.
     */
    private static long idOf(DynamicObject member, String field) {
        if (!member.containsProperty(field)) {
            return 0L;
        }
        Object v = member.get(field);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        return v == null ? 0L : Long.parseLong(v.toString());
    }
}
