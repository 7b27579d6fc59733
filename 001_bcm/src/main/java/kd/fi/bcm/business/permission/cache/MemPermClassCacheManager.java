/*
 * Looks up a member by dimension and number, finds the permission class assigned to it, and turns
 * the user's data permission on that class into a PermEnum. The result is cached per class id for
 * as long as this instance lives, so members that share a class cost one permission query. Member
 * and class lookups are repeated on every call.
 */
package kd.fi.bcm.business.permission.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * The current user's permission on members through their permission class in one model, cached per
 * permission class.
 */
public class MemPermClassCacheManager {

    private final Long modelId;
    /**
     * Class id -> permission, filled lazily by getMemPermClassType; a class whose permission value
     * matched no known constant is held as NOPERM.
     */
    private final Map<Long, PermEnum> classPerms = new HashMap<>();

    public MemPermClassCacheManager(Object modelId) {
        this.modelId = LongUtil.toLong(modelId);
    }

    /** The permission the member's class gives the user, or null when the member has no class. */
    public PermEnum getMemPermClassType(String dimNumber, String memNumber) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelId, dimNumber, memNumber);
        if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        }
        String entity = MemberReader.getEntityNumberByDim(modelId, dimNumber);
        DynamicObject permClass = PermClassEntityHelper.getBasePermissionClassEntity(entity, node.getId(), modelId);
        // A class id of 0 is treated the same as no class row.
        if (permClass == null || permClass.getLong("permclass.id") == 0L) {
            return null;
        }
        return classPerms.computeIfAbsent(permClass.getLong("permclass.id"), classId -> {
            // Runs only the first time a class id is seen; later members of the same class reuse
            // the stored result.
            String value = PermClassEntityHelper.getDataPermission(RequestContext.get().getUserId(), 1,
                    String.valueOf(classId), String.valueOf(modelId));
            for (PermClassEntityHelper.PermClassEnum p : PermClassEntityHelper.PermClassEnum.values()) {
                // The matching PermClassEnum constant is turned into the PermEnum constant of the
                // same name; valueOf throws IllegalArgumentException if PermEnum lacks that name.
                if (p.getValue().equals(value)) {
                    return PermEnum.valueOf(p.name());
                }
            }
            // Any value that matches no constant, null included, counts as no permission.
            return PermEnum.NOPERM;
        });
    }
}
