/*
 * Maps each dimension's member entity to its member tree entity. Callers can then treat a member
 * as a slave of the tree and use the tree's name in its place.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.HashMap;
import java.util.Map;

/**
 * 共用一张表的实体组：从属实体（成员）的数据随其主实体（成员树）转移，主键按主实体交换
 */
public class EntityGroup {
    private static final Map<String, String> SLAVE_REPLACERS = new HashMap<>(16);

    static {
        // For example, "account" yields the pair bcm_accountmember -> bcm_accountmembertree.
        // Fourteen dimension codes are mapped.
        for (String dim : new String[]{"entity", "account", "fy", "period", "scene", "process", "currency", "ic",
                "audittrial", "changetype", "rule", "userdefined", "datasort", "mycompany"}) {
            SLAVE_REPLACERS.put("bcm_" + dim + "member", "bcm_" + dim + "membertree");
        }
    }

    private EntityGroup() {
    }

    public static boolean isSalveEntity(String entityName) {
        return SLAVE_REPLACERS.containsKey(entityName);
    }

    public static String getEntityReplacer(String entityName) {
        // A name that is not a slave comes back unchanged.
        return SLAVE_REPLACERS.getOrDefault(entityName, entityName);
    }
}
