// Stand-in for the platform's administrator check: the users the settings name as superusers.
package kd.bos.permission.cache;

import kd.bos.host.Permissions;

public final class SuperUserCache {
    private SuperUserCache() {
    }

    public static boolean isSuperUser(long userId) {
        return Permissions.isSuperUser(userId);
    }
}
