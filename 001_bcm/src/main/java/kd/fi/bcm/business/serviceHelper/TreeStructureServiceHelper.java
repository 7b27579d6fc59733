/*
 * Reads entity and other dimension member trees, partly through the MemberReader cache and partly
 * through direct queries. Shared entity members, meaning storage type SHARE with a non-zero
 * copyfrom, are resolved to the member they were copied from in one batch query, and the single-id
 * and number variants build on that. getAllMember and getOrgInYearAndPeriod query members ordered
 * by dseq, the latter narrowing entities to the version valid for a year and period, and toNodes
 * turns the rows into MemberTreeNode objects with caller-supplied extra fields.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Reads member trees: all nodes of a model, children, long numbers and the base member of shared entities.
 */
public class TreeStructureServiceHelper {

    private static final String ORG = "bcm_entitymembertree";

    @SuppressWarnings("unchecked")
    public static Map<Long, IDNumberTreeNode> getAllNode(String entity, Object modelId) {
        return MemberReader.getAllNodeFromCache(entity, LongUtil.toLong(modelId));
    }

    public static List<Long> getIds(Collection<IDNumberTreeNode> nodes) {
        List<Long> ids = new ArrayList<>(nodes.size());
        nodes.forEach(n -> ids.add(n.getId()));
        return ids;
    }

    public static List<String> getNumbers(Collection<IDNumberTreeNode> nodes) {
        List<String> numbers = new ArrayList<>(nodes.size());
        nodes.forEach(n -> numbers.add(n.getNumber()));
        return numbers;
    }

    public static String getLongNumber(String entity, long id) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, "longnumber", new QFilter("id", "=", id).toArray());
        // A missing row yields an empty string rather than null.
        return row == null ? "" : row.getString("longnumber");
    }

    public static DynamicObjectCollection getDirectChild(String entity, Object parentId, String selector) {
        // Only direct children are returned, sorted by dseq ascending, with no deeper levels.
        return QueryServiceHelper.query(entity, selector, new QFilter("parent", "=", LongUtil.toLong(parentId)).toArray(), "dseq");
    }

    public static DynamicObject getSelfById(String entity, Long id, String selector) {
        return QueryServiceHelper.queryOne(entity, selector, new QFilter("id", "=", id).toArray());
    }

    /** A shared entity member stands for the member it was copied from; any other member for itself. */
    public static long getEntityBaseMemberId(long orgId) {
        // Example: for a shared member 101 copied from 55 the map holds 101 -> 55, so 55 is
        // returned; if orgId has no row, the default returns orgId itself.
        return getEntityBaseMemberIds(java.util.Collections.singleton(orgId)).getOrDefault(orgId, orgId);
    }

    public static Map<Long, Long> getEntityBaseMemberIds(Collection<Long> orgIds) {
        Map<Long, Long> result = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(ORG, "id,storagetype,copyfrom", new QFilter("id", "in", orgIds).toArray())) {
            long copyFrom = row.getLong("copyfrom");
            boolean share = StorageTypeEnum.SHARE.index.equals(row.getString("storagetype"));
            // A shared member with copyfrom 0 maps to itself, as does every non-shared member; ids
            // with no row are absent from the map.
            result.put(row.getLong("id"), share && copyFrom != 0L ? copyFrom : row.getLong("id"));
        }
        return result;
    }

    /** Number of the base member -> its id, for the given entity members. */
    public static Map<String, Long> getEntityBaseMemberNumbers(Collection<Long> orgIds) {
        Map<Long, Long> baseIds = getEntityBaseMemberIds(orgIds);
        Map<String, Long> result = new LinkedHashMap<>();
        // Two shared members copied from the same base give the same base id, so they collapse
        // into one entry; the result follows the query's row order.
        for (DynamicObject row : QueryServiceHelper.query(ORG, "id,number", new QFilter("id", "in", baseIds.values()).toArray())) {
            result.put(row.getString("number"), row.getLong("id"));
        }
        return result;
    }

    public static String getParentOrgBaseNumber(String modelNumber, String orgNumber) {
        IDNumberTreeNode org = MemberReader.findEntityMemberByNum(modelNumber, orgNumber);
        IDNumberTreeNode parent = org.getParent();
        // A top-level member has no parent and yields an empty string.
        if (parent == null) {
            return "";
        }
        // The parent may itself be a shared copy, so its base member is resolved before its number
        // is read from the cache.
        long baseId = getEntityBaseMemberId(parent.getId());
        return MemberReader.findEntityMemberById(modelNumber, baseId).getNumber();
    }

    public static boolean isRootEntityNodeId(long modelId, long entityId, Object type) {
        DynamicObject row = QueryServiceHelper.queryOne(ORG, "number,parent", new QFilter("id", "=", entityId).toArray());
        // A row counts as a root when its number equals the entity dimension's number or its
        // parent is 0; an id with no row is not a root.
        return row != null && (DimTypesEnum.ENTITY.getNumber().equals(row.getString("number")) || row.getLong("parent") == 0L);
    }

    /** All members of the entity with the extra fields the pair names (selector, row -> properties). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Map<Long, MemberTreeNode> getAllMember(String entity, long modelId, Pair<Supplier<String>, Function<DynamicObject, Map>> extra) {
        // extra.p1 must supply field names ending in a comma, or nothing, because dseq is appended
        // right after it; for example "isleaf," gives "id,number,name,parent,isleaf,dseq".
        return toNodes(QueryServiceHelper.query(entity, "id,number,name,parent," + extra.p1.get() + "dseq",
                new QFilter("model", "=", modelId).toArray(), "dseq"), extra);
    }

    /** The entity members valid in the year and period, with the extra fields the pair names. */
    @SuppressWarnings("rawtypes")
    public static Map<Long, MemberTreeNode> getOrgInYearAndPeriod(long modelId, long schemeId, long yearId, long periodId,
                                                                 Pair<Supplier<String>, Function<DynamicObject, Map>> extra) {
        DynamicObjectCollection orgs = QueryServiceHelper.query(ORG, "id,number,name,parent,isleaf,storagetype," + extra.p1.get() + "dseq",
                new QFilter("model", "=", modelId).toArray(), "dseq");
        // The version filter takes the year member's number rather than its id; if no year row is
        // found, the entities come back unfiltered.
        DynamicObject year = QueryServiceHelper.queryOne("bcm_fymembertree", "number", new QFilter("id", "=", yearId).toArray());
        if (year != null) {
            EntityVersioningUtil.filterVersionOrgTree(orgs, modelId, year.getString("number"), periodId);
        }
        return toNodes(orgs, extra);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Map<Long, MemberTreeNode> toNodes(DynamicObjectCollection rows, Pair<Supplier<String>, Function<DynamicObject, Map>> extra) {
        // Insertion order keeps the query's dseq order, keyed by member id.
        Map<Long, MemberTreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            MemberTreeNode node = new MemberTreeNode(row.getLong("id"), row.getString("number"), row.getString("name"), row.getLong("parent"));
            // The caller's function sees the full row, including the fields named by extra.p1, and
            // its map becomes the node's extra properties.
            node.putProperties(extra.p2.apply(row));
            nodes.put(node.getId(), node);
        }
        return nodes;
    }
}
