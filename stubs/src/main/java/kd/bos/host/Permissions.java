// Stand-in helper: the permission table; a user named in the settings' superusers has every permission, others what was assigned.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public final class Permissions {
    /** One assignment: user, dimension type, dimension object, app, entity, permission item. */
    private static final List<String[]> GRANTS = new ArrayList<>();

    private Permissions() {
    }

    public static boolean isSuperUser(long userId) {
        return Arrays.stream(Settings.getSuperUsers().split(",")).map(String::trim)
                .anyMatch(s -> s.equals(Long.toString(userId)));
    }

    public static synchronized void grant(long userId, String dimType, long dimObjId, String appId, String entity,
            String permItem) {
        GRANTS.add(new String[] {Long.toString(userId), dimType, Long.toString(dimObjId), appId, entity, permItem});
    }

    /** The assignments matching the given values (a null value matches any). */
    public static synchronized List<String[]> find(Long userId, String dimType, Long dimObjId, String appId,
            String entity, String permItem) {
        String[] want = {userId == null ? null : userId.toString(), dimType,
                dimObjId == null ? null : dimObjId.toString(), appId, entity, permItem};
        return GRANTS.stream().filter(g -> {
            for (int i = 0; i < want.length; i++) {
                if (want[i] != null && !want[i].equals(g[i])) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());
    }

    public static Set<Long> dimObjIds(List<String[]> grants) {
        return grants.stream().map(g -> Long.valueOf(g[2])).collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
