/*
 * Collects a member subtree with one query over the whole model, then walks down an in-memory
 * parent-to-children map breadth-first from the members whose numbers were asked for.
 */
package kd.fi.bcm.formplugin.checkupchk.util;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Member queries of a dimension's member tree. */
public class DimMemberQueryUtil {

    /** The ids of the members with the given numbers and of all the members below them. */
    public static Set<Object> findDimAllSonMembs(long modelId, String memberEntity, Collection<String> numbers) {
        // Children by parent id, built from every member of the model so the walk needs no further
        // query.
        Map<Long, List<Long>> children = new HashMap<>(16);
        Deque<Long> todo = new ArrayDeque<>();
        for (DynamicObject m : QueryServiceHelper.query(memberEntity, "id,number,parent.id",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            long id = m.getLong("id");
            children.computeIfAbsent(m.getLong("parent.id"), k -> new java.util.ArrayList<>()).add(id);
            // Each member with a matching number seeds the walk; an empty collection of numbers
            // gives an empty result.
            if (numbers.contains(m.getString("number"))) {
                todo.add(id);
            }
        }
        Set<Object> result = new HashSet<>(16);
        while (!todo.isEmpty()) {
            Long id = todo.poll();
            // add is false for an id already taken, so a member reached twice is expanded only
            // once.
            if (result.add(id)) {
                todo.addAll(children.getOrDefault(id, java.util.Collections.emptyList()));
            }
        }
        return result;
    }
}
