// Stand-in for the platform's user service: users are the store's bos_user rows; the current user is the settings'.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Settings;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class UserServiceHelper {
    private static final Set<Long> LOGGED_IN = ConcurrentHashMap.newKeySet();

    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The users' id, number and name. */
    public static List<Map<String, Object>> get(List<Long> userIds) {
        List<Map<String, Object>> users = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "id, number, name",
                new QFilter[] {new QFilter("id", "in", userIds)})) {
            Map<String, Object> user = new HashMap<>();
            user.put("id", row.get("id"));
            user.put("number", row.get("number"));
            user.put("name", row.get("name"));
            users.add(user);
        }
        return users;
    }

    /** The user's name from the store; the settings' user is named by the settings when the store lacks it. */
    public static String getUsernameByUserid(Object userId) {
        long id = Long.parseLong(String.valueOf(userId));
        DynamicObject row = QueryServiceHelper.queryOne("bos_user", "name", new QFilter[] {new QFilter("id", "=", id)});
        if (row != null) {
            return row.getString("name");
        }
        return id == Settings.getUserId() ? Settings.getUserName() : null;
    }

    public static Boolean isFirstLogin(Long userId) {
        return !LOGGED_IN.contains(userId);
    }

    public static void updateFirstLoginFlag(Long userId) {
        LOGGED_IN.add(userId);
    }
}
