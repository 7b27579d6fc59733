package kd.fi.bcm.business.serviceHelper;

import kd.fi.bcm.common.util.LongUtil;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Users and user groups (bos_usergroupstaff: usergroup, user).
 */
public class UserDistributeServiceHelper {

    private static final String STAFF = "bos_usergroupstaff";

    /** The groups the user belongs to. */
    public static Set<Long> queryAllGroupByUserId(long userId) {
        Set<Long> groups = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(STAFF, "usergroup.id", new QFilter("user", "=", userId).toArray())) {
            groups.add(row.getLong("usergroup.id"));
        }
        return groups;
    }

    /** The users of the group: user (id), number, name, phone and email. */
    public static DynamicObjectCollection queryAllUsersByGroupId(Object groupId) {
        return QueryServiceHelper.query(STAFF,
                "user,user.number as number,user.name as name,user.phone as phone,user.email as email",
                new QFilter("usergroup", "=", LongUtil.toLong(groupId)).toArray());
    }
}
