// Stand-in for the platform's permission service: answers from the settings (superusers) and the assignments made.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.host.Permissions;
import kd.bos.host.Settings;
import kd.bos.permission.api.HasPermDimObjResult;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /** 1 when the user has the permission item on the entity for the dimension object, else 0. */
    public static int checkPermission(long userId, String dimType, long dimObjId, String appId, String entityNum,
            String permItemId) {
        if (Permissions.isSuperUser(userId)) {
            return 1;
        }
        return Permissions.find(userId, dimType, dimObjId, appId, entityNum, permItemId).isEmpty() ? 0 : 1;
    }

    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        return Permissions.isSuperUser(userId)
                || !Permissions.find(userId, null, null, appId, entityNum, permItemId).isEmpty();
    }

    public static HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum,
            String permItemId) {
        if (Permissions.isSuperUser(userId)) {
            return new HasPermDimObjResult(true, Collections.emptyList());
        }
        return new HasPermDimObjResult(false,
                Permissions.dimObjIds(Permissions.find(userId, null, null, appId, entityNum, permItemId)));
    }

    public static HasPermDimObjResult getUserHasPermDimObjs(long userId, String dimType) {
        if (Permissions.isSuperUser(userId)) {
            return new HasPermDimObjResult(true, Collections.emptyList());
        }
        return new HasPermDimObjResult(false,
                Permissions.dimObjIds(Permissions.find(userId, dimType, null, null, null, null)));
    }

    /** Assigns the user the permission items per app and entity on the dimension object. */
    public static void userDirectAssignPerm(long userId, String dimType, long dimObjId,
            Map<String, Map<String, List<String>>> appEntityPermItems, boolean includeSub) {
        appEntityPermItems.forEach((app, entities) -> entities.forEach((entity, items) -> items
                .forEach(item -> Permissions.grant(userId, dimType, dimObjId, app, entity, item))));
    }

    /** The users with a permission in the app, the superusers included. */
    public static Set<Long> getAppUser(String appId) {
        Set<Long> users = new LinkedHashSet<>();
        for (String s : Settings.getSuperUsers().split(",")) {
            if (!s.trim().isEmpty()) {
                users.add(Long.valueOf(s.trim()));
            }
        }
        List<String[]> grants = new ArrayList<>(Permissions.find(null, null, null, appId, null, null));
        grants.forEach(g -> users.add(Long.valueOf(g[0])));
        return users;
    }
}
