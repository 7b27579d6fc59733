/*
 * Works out the permission a user has on each member of a dimension. Rows given to the user or to
 * any of the user's groups are read on every call and folded by givenPermissions into member id ->
 * value. A member with no row takes the dimension default from getDefaultPermValue. The public
 * lookups build on that pair: they group a dimension's members by value, collect the NOPERM or
 * READONLY members for the request user, or map chosen ids to their value. memberCanShow walks the
 * parent -> children map from BuildPCRelation, so a denied member still shows above a visible
 * descendant; no state is kept between calls.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Member permissions: the permission a user (or a group of the user) is given on members
 * (bcm_memberperm: model, membertype, member, usertype, users, permission); a member with none given
 * takes its dimension's default.
 */
public class MemberPermSpreadLogic {

    private static final String PERM = "bcm_memberperm";

    /**
     * Maps a stored value to its PermEnum by scanning the constants; a value that no constant has,
     * say 99, comes back as READWRITE rather than null.
     */
    private static PermEnum permOf(int value) {
        for (PermEnum p : PermEnum.values()) {
            if (p.getValue() == value) {
                return p;
            }
        }
        return PermEnum.READWRITE;
    }

    /**
     * A row can be given to any of these subjects: every group the user belongs to, plus the user
     * id itself, so the "users in" filter matches both direct rows and group rows.
     */
    private static Set<Long> subjectsOf(long userId) {
        Set<Long> subjects = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
        subjects.add(userId);
        return subjects;
    }

    /** Member id -> permission value given to the user or the user's groups (the strictest one wins). */
    private Map<Long, Integer> givenPermissions(String entityName, Object modelId, long userId) {
        QFilter filter = new QFilter("model", "=", LongUtil.toLong(modelId)).and("membertype", "=", entityName)
                .and("users", "in", subjectsOf(userId));
        Map<Long, Integer> given = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(PERM, "member,permission", filter.toArray())) {
            // permission is stored as text; a value that is not a whole number makes parseInt
            // throw.
            int value = Integer.parseInt(row.getString("permission"));
            // Several rows for one member are folded with Math::max: a user row of 1 and a group
            // row of 3 leave 3.
            given.merge(row.getLong("member"), value, Math::max);
        }
        return given;
    }

    public int getDefaultPermValue(long dimensionId) {
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "defaultperm", new QFilter("id", "=", dimensionId).toArray());
        String v = dim == null ? null : dim.getString("defaultperm");
        // A missing dimension, or a null or empty defaultperm, gives READWRITE's value.
        return v == null || v.isEmpty() ? PermEnum.READWRITE.getValue() : Integer.parseInt(v);
    }

    /** Permission value -> members of the dimension with it (an empty set when none), for the permissions asked. */
    public Map<Integer, Set<Long>> getCommonPermissions(String entityName, long dimensionId, Object modelId, List<PermEnum> perms, long userId) {
        // Example: perms [NOPERM], member 7 has a NOPERM row, and member 8 has no row under a
        // READWRITE default; the result is NOPERM -> {7}, and member 8 appears nowhere because
        // READWRITE was not asked for.
        Map<Long, Integer> given = givenPermissions(entityName, modelId, userId);
        int def = getDefaultPermValue(dimensionId);
        Set<Integer> wanted = new HashSet<>();
        Map<Integer, Set<Long>> result = new HashMap<>();
        // Each asked value gets an empty set up front, so the map has a key for every requested
        // permission even when no member has it.
        perms.forEach(p -> {
            wanted.add(p.getValue());
            result.put(p.getValue(), new HashSet<>());
        });
        QFilter filter = new QFilter("model", "=", LongUtil.toLong(modelId)).and("dimension", "=", dimensionId);
        for (DynamicObject m : QueryServiceHelper.query(entityName, "id", filter.toArray())) {
            // A member without a row for the user or the user's groups takes the dimension
            // default.
            int value = given.getOrDefault(m.getLong("id"), def);
            if (wanted.contains(value)) {
                result.computeIfAbsent(value, k -> new HashSet<>()).add(m.getLong("id"));
            }
        }
        return result;
    }

    /**
     * When no dimension of the model has this membermodel the result is 0, so getDefaultPermValue
     * finds no row and falls back to READWRITE.
     */
    private long dimensionOf(String entityName, Object modelId) {
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id",
                new QFilter("model", "=", LongUtil.toLong(modelId)).and("membermodel", "=", entityName).toArray());
        return dim == null ? 0L : dim.getLong("id");
    }

    /**
     * Union of the member sets for the asked permissions, for the user of the current request.
     */
    private Set<Long> membersWith(String entityName, Object modelId, List<PermEnum> perms) {
        Set<Long> ids = new HashSet<>();
        getCommonPermissions(entityName, dimensionOf(entityName, modelId), modelId, perms,
                RequestContext.get().getCurrUserId()).values().forEach(ids::addAll);
        return ids;
    }

    public Set<Long> getNoPermtMembers(Object dimensionId) {
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "model,membermodel",
                new QFilter("id", "=", LongUtil.toLong(dimensionId)).toArray());
        // An unknown dimension id gives an empty set without querying any member entity.
        if (dim == null) {
            return new HashSet<>();
        }
        return membersWith(dim.getString("membermodel"), dim.getLong("model"), java.util.Collections.singletonList(PermEnum.NOPERM));
    }

    public Set<Long> getNoPermtMembers(String entityName, Object modelId) {
        return membersWith(entityName, modelId, java.util.Collections.singletonList(PermEnum.NOPERM));
    }

    public Set<Long> getNoPermtMembersIds(String entityName, Object modelId) {
        return getNoPermtMembers(entityName, modelId);
    }

    public Set<Long> getNoPermtReanOnlyMembers(String entityName, Object modelId) {
        return membersWith(entityName, modelId, java.util.Collections.singletonList(PermEnum.READONLY));
    }

    /**
     * Each asked id is mapped, even one with no row or one outside the dimension, and takes the
     * default when needed; permOf turns the number into the enum.
     */
    public Map<Long, PermEnum> getPermByMemberIds(String entityName, Object modelId, Set<Long> memberIds, long dimensionId) {
        Map<Long, Integer> given = givenPermissions(entityName, modelId, RequestContext.get().getCurrUserId());
        int def = getDefaultPermValue(dimensionId);
        Map<Long, PermEnum> result = new HashMap<>();
        for (Long id : memberIds) {
            result.put(id, permOf(given.getOrDefault(id, def)));
        }
        return result;
    }

    /** Permission value of each of the given members of a consolidation scheme tree. */
    public Map<Long, Integer> getCslMemberPermission(String entityName, Long modelId, DynamicObjectCollection nodes) {
        Map<Long, Integer> given = givenPermissions(entityName, modelId, RequestContext.get().getCurrUserId());
        // No dimension id is passed, so the default comes from the dimension found by entity and
        // model.
        int def = getDefaultPermValue(dimensionOf(entityName, modelId));
        Map<Long, Integer> result = new HashMap<>();
        for (DynamicObject node : nodes) {
            long id = node.getLong("id");
            result.put(id, given.getOrDefault(id, def));
        }
        return result;
    }

    /** A member shows when it is not denied, or when one of its descendants shows. */
    public boolean memberCanShow(Object memberId, Map<Long, Integer> permMap, Map<Long, List<Long>> relationMap) {
        Long id = LongUtil.toLong(memberId);
        Integer perm = permMap.get(id);
        // Only an explicit NOPERM hides a member: an id missing from permMap, or holding any other
        // value, shows at once.
        if (perm == null || perm != PermEnum.NOPERM.getValue()) {
            return true;
        }
        // A NOPERM member still shows when any descendant does, searched depth first: A at NOPERM
        // with child B at READONLY shows, while A with no children or an all-NOPERM subtree does
        // not.
        List<Long> children = relationMap.get(id);
        if (children != null) {
            for (Long child : children) {
                if (memberCanShow(child, permMap, relationMap)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Parent id -> child ids, from rows with id and parent. */
    public Map<Long, List<Long>> BuildPCRelation(DynamicObjectCollection doc) {
        Map<Long, List<Long>> relation = new HashMap<>();
        for (DynamicObject row : doc) {
            // Flat query rows carry the parent as "parent.id"; loaded objects carry "parent",
            // which may be the parent object or its id, and both forms are reduced to a long.
            Object parent = row.containsProperty("parent.id") ? row.get("parent.id") : row.get("parent");
            long pid = parent instanceof DynamicObject ? ((DynamicObject) parent).getLong("id") : LongUtil.toLong(parent);
            // Children are appended under their parent id in row order.
            relation.computeIfAbsent(pid, k -> new ArrayList<>()).add(row.getLong("id"));
        }
        return relation;
    }

    /** Parent id -> child ids, from maps with "id" and "parentid". */
    public Map<Long, List<Long>> BuildPCRelation(List<Map<String, String>> treeList) {
        Map<Long, List<Long>> relation = new HashMap<>();
        for (Map<String, String> node : treeList) {
            relation.computeIfAbsent(LongUtil.toLong(node.get("parentid")), k -> new ArrayList<>()).add(LongUtil.toLong(node.get("id")));
        }
        return relation;
    }

    public Map<Long, List<Long>> getPCRelationByEntity(String entityName, Object dimensionId) {
        // Reads the id and parent of every member of the dimension and groups them with the
        // row-based BuildPCRelation.
        return BuildPCRelation(QueryServiceHelper.query(entityName, "id,parent",
                new QFilter("dimension", "=", LongUtil.toLong(dimensionId)).toArray()));
    }

    /** The model administrator rows (bcm_modelperm) the filters select. */
    public DynamicObjectCollection getFidmModelAdmin(QFilter[] filters) {
        return QueryServiceHelper.query("bcm_modelperm", "id,fidmmodel.id,modelpermentry.eusers", filters);
    }

    public DynamicObject[] getFidmModelAdmin(Set<Long> modelIds) {
        return BusinessDataServiceHelper.load("bcm_modelperm", "id,fidmmodel,modelpermentry.eusers",
                new QFilter("fidmmodel", "in", modelIds).toArray());
    }
}
