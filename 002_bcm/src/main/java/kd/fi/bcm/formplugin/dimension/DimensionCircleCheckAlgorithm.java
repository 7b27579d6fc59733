/*
 * Finds cycles in member hierarchies by turning every long number into parent-to-child links and
 * searching those links depth first. Because a shared member appears in several long numbers, its
 * children from all paths are merged under one number, which is how a loop made through sharing
 * becomes visible. staticCheckCycle reports each number that can reach itself; check reports
 * whether placing a source member under a target would close a loop.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成员引用环检查：由各成员长编码（上级!下级）得到编码间的上下级关系，共享成员会使同一编码出现在多处
 */
public class DimensionCircleCheckAlgorithm {
    private static final String SEPARATOR = "!";

    /**
     * Only static methods; no instances.
     */
    private DimensionCircleCheckAlgorithm() {
    }

    /** 处于引用环中的成员编码 */
    public static Collection<String> staticCheckCycle(Collection<String> longNumbers) {
        Map<String, Set<String>> children = buildChildren(longNumbers);
        // Result order follows the HashMap's key order, not the input order.
        Set<String> result = new LinkedHashSet<>(8);
        for (String number : children.keySet()) {
            // skipSelf makes the start count only when it is reached again through its children;
            // e.g. "A!B" and "B!A" give A→{B} and B→{A}, so A and B are both reported.
            if (reachable(children, number, number, true)) {
                result.add(number);
            }
        }
        return result;
    }

    /**
     * 将源成员共享到目标成员下是否形成环：目标是源成员自身或其（含共享路径的）下级时，返回目标编码
     */
    public static Optional<String> check(long modelId, String entityName, Long sourceId, long targetId) {
        DynamicObject source = QueryServiceHelper.queryOne(entityName, "number", new QFilter("id", "=", sourceId).toArray());
        DynamicObject target = QueryServiceHelper.queryOne(entityName, "number", new QFilter("id", "=", targetId).toArray());
        // An id with no row means no cycle is reported.
        if (source == null || target == null) {
            return Optional.empty();
        }
        String sourceNumber = source.getString("number");
        String targetNumber = target.getString("number");
        // Sharing a member under itself is a loop at once.
        if (sourceNumber.equals(targetNumber)) {
            return Optional.of(targetNumber);
        }
        Set<String> longNumbers = new HashSet<>(64);
        // Links come from every long number of the model in this entity; null ones are skipped in
        // buildChildren.
        for (DynamicObject row : QueryServiceHelper.query(entityName, "longnumber", new QFilter("model", "=", modelId).toArray())) {
            longNumbers.add(row.getString("longnumber"));
        }
        // A loop forms when the target is already below the source; e.g. "S!X!T" gives S→{X} and
        // X→{T}, so T is reached from S and returned.
        return reachable(buildChildren(longNumbers), sourceNumber, targetNumber, false) ? Optional.of(targetNumber) : Optional.empty();
    }

    private static Map<String, Set<String>> buildChildren(Collection<String> longNumbers) {
        Map<String, Set<String>> children = new HashMap<>(64);
        for (String longNumber : longNumbers) {
            if (longNumber == null) {
                continue;
            }
            // The separator is not a regex metacharacter, so split matches it literally; e.g.
            // "A!B!C" gives A→{B}, B→{C} and an empty set for C.
            String[] parts = longNumber.split(SEPARATOR);
            for (int i = 0; i < parts.length; i++) {
                // Every part gets an entry, leaves included, so the map's keys cover every number
                // seen.
                Set<String> set = children.computeIfAbsent(parts[i], k -> new HashSet<>(4));
                if (i + 1 < parts.length) {
                    set.add(parts[i + 1]);
                }
            }
        }
        return children;
    }

    /** from 沿下级关系能否到达 to；skipSelf 时不把起点自身算作已到达 */
    private static boolean reachable(Map<String, Set<String>> children, String from, String to, boolean skipSelf) {
        // Starts from the direct children, not from the start itself; an unknown start has no
        // children and finds nothing, unless from equals to without skipSelf.
        Deque<String> stack = new ArrayDeque<>(children.getOrDefault(from, new HashSet<>()));
        if (!skipSelf && from.equals(to)) {
            return true;
        }
        // Each number is expanded once, so a loop that does not pass through the target still
        // ends.
        Set<String> visited = new HashSet<>(64);
        while (!stack.isEmpty()) {
            String current = stack.pop();
            // The target is checked on every pop, before the visited test.
            if (current.equals(to)) {
                return true;
            }
            if (visited.add(current)) {
                stack.addAll(children.getOrDefault(current, new HashSet<>()));
            }
        }
        return false;
    }
}
