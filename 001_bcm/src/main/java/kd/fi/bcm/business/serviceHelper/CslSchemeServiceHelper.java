/*
 * Reads and maintains consolidation schemes and the organisation members assigned to them.
 * QueryOrgParam gathers the query conditions in a map and passes itself to
 * getOrgDynamicObjectCollection. That method builds one filter from the model, the scheme, extra
 * builder filters and the year and period. The tree builder reads a model's schemes in longnumber
 * order and hangs each one under its parent node or under a synthetic root. Deletion first
 * collects the organisations and their shared copies, then drops the organisation numbers from
 * each model's cube, and deletes the organisation rows before the scheme rows.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Consolidation schemes (organisation views, bcm_cslscheme: model, number, name, parent, longnumber)
 * and the entity members each of them holds (bcm_entitymembertree.cslscheme).
 */
public class CslSchemeServiceHelper {

    private static final String SCHEME = "bcm_cslscheme";
    private static final String ORG = "bcm_entitymembertree";
    /**
     * The only columns on the rows getOrgDynamicObjectCollection returns; a caller that needs
     * another field of an organisation must add it here.
     */
    private static final String ORG_FIELDS = "id,number,name,parent,parent.id,parent.number,longnumber,isleaf,level,dseq,"
            + "storagetype,copyfrom,cslscheme,currency.number,model";

    /** The conditions of an organisation query: model, year, period, scheme and extra filters. */
    public static class QueryOrgParam extends HashMap<String, Object> {

        private static final long serialVersionUID = 1L;

        /**
         * Defaults to true, so a scheme that has been set narrows the query unless the caller
         * turns this off. It is a field, not a map entry, so map access cannot see it.
         */
        private boolean needSchemeFilter = true;
        /**
         * Transient, so it is not serialised with the map; after deserialisation it is null and
         * the extra filters are lost.
         */
        private transient QFBuilder builder;

        public static QueryOrgParam of(String key, Object value) {
            QueryOrgParam param = new QueryOrgParam();
            param.put(key, value);
            return param;
        }

        public void set(String key, Object value) {
            put(key, value);
        }

        /**
         * Only a commons-lang Pair under this key is recognised by the query; any other value
         * stored under "cslscheme" through set is ignored there.
         */
        public void setCslScheme(org.apache.commons.lang3.tuple.Pair<Long, String> scheme) {
            put("cslscheme", scheme);
        }

        public void setNeedSchemeFilter(boolean needSchemeFilter) {
            this.needSchemeFilter = needSchemeFilter;
        }

        public void setPeriodId(String periodId) {
            put("period", periodId);
        }

        public void setYearNum(String yearNum) {
            put("year", yearNum);
        }

        public void setBuilder(QFBuilder builder) {
            this.builder = builder;
        }

        public DynamicObjectCollection getOrgDynamicObjectCollection() {
            return CslSchemeServiceHelper.getOrgDynamicObjectCollection(this);
        }
    }

    /** The organisations of the model (of the scheme, when one is set, with the root that belongs to none), as valid in the year and period when given. */
    @SuppressWarnings("unchecked")
    public static DynamicObjectCollection getOrgDynamicObjectCollection(QueryOrgParam param) {
        // Kept raw because it is converted for the filter but passed unconverted to the versioning
        // step.
        Object modelId = param.get("model");
        QFilter filter = new QFilter("model", "=", LongUtil.toLong(modelId));
        Object scheme = param.get("cslscheme");
        // The scheme id is paired with 0 so that organisations belonging to no scheme, such as the
        // root, stay in the result. For example, scheme 5 gives cslscheme in (5, 0).
        if (param.needSchemeFilter && scheme instanceof org.apache.commons.lang3.tuple.Pair) {
            filter.and("cslscheme", "in", java.util.Arrays.asList(((org.apache.commons.lang3.tuple.Pair<Long, String>) scheme).getLeft(), 0L));
        }
        if (param.builder != null) {
            for (QFilter f : param.builder.toArray()) {
                filter.and(f);
            }
        }
        // Rows come back in dseq order, which is the order the tree shows them in.
        DynamicObjectCollection orgs = QueryServiceHelper.query(ORG, ORG_FIELDS, filter.toArray(), "dseq");
        // Versioning applies only when both year and period are present; with just one of them
        // every organisation of the filter is returned. The year is passed in its string form.
        if (param.get("year") != null && param.get("period") != null) {
            EntityVersioningUtil.filterVersionOrgTree(orgs, modelId, String.valueOf(param.get("year")), param.get("period"));
        }
        return orgs;
    }

    public static long getRptDefaultSchemeId(long modelId) {
        // Looks up the scheme numbered as CslSchemeEnum.Default in the model; 0 means the model
        // has none.
        DynamicObject s = QueryServiceHelper.queryOne(SCHEME, "id",
                new QFilter("model", "=", modelId).and("number", "=", CslSchemeEnum.Default.getNumber()).toArray());
        return s == null ? 0L : s.getLong("id");
    }

    /** True when a scheme (not a category) lies below the category, at any depth. */
    public static boolean existScheme(Long categoryId) {
        // A missing category yields false. A match needs the same model, a longnumber that starts
        // with the category's longnumber plus ".", and nodetype "1". For example, "A.B" matches
        // "A.B.C" and "A.B.C.D" but not "A.BX".
        DynamicObject category = QueryServiceHelper.queryOne(SCHEME, "model, longnumber", new QFilter("id", "=", categoryId).toArray());
        return category != null && QueryServiceHelper.exists(SCHEME, new QFilter("model", "=", category.getLong("model"))
                .and("longnumber", "like", category.getString("longnumber") + ".%").and("nodetype", "=", "1").toArray());
    }

    /** The schemes of the model other than the rate scheme (only the enabled ones when asked). */
    public static Set<Long> getCurrUserHavePermCslSchemeIdNotRateScheme(String modelId, boolean onlyEnabled) {
        // The filter holds only the model and the exclusion of the DefaultRate number, plus
        // isenable when asked; no per-user condition is added here.
        QFilter filter = new QFilter("model", "=", LongUtil.toLong(modelId)).and("number", "!=", CslSchemeEnum.DefaultRate.getNumber());
        if (onlyEnabled) {
            filter.and("isenable", "=", true);
        }
        Set<Long> ids = new HashSet<>();
        QueryServiceHelper.query(SCHEME, "id", filter.toArray()).forEach(r -> ids.add(r.getLong("id")));
        return ids;
    }

    /** Removes the schemes the current user may not see (neither they nor any scheme below them). */
    public static void filterByPerm(DynamicObjectCollection schemes, long modelId) {
        // MemberPermHelper works out each scheme's permission and the parent-child links between
        // the rows, and memberCanShow decides from both whether to keep a row.
        Map<Long, Integer> perms = MemberPermHelper.getCslSchemePermission(SCHEME, modelId, schemes);
        Map<Long, List<Long>> relation = MemberPermHelper.BuildPCRelation(schemes);
        schemes.removeIf(s -> !MemberPermHelper.memberCanShow(s.getLong("id"), perms, relation));
    }

    /** Shows the schemes of the model as a tree below a root; the root is returned. */
    public static TreeNode addTreeNode2TreeView(long modelId, boolean withoutRateScheme, TreeView treeView) {
        return addTreeNode2TreeView(modelId, withoutRateScheme, treeView, false);
    }

    public static TreeNode addTreeNode2TreeView(long modelId, boolean withoutRateScheme, TreeView treeView, boolean expandAll) {
        QFilter filter = new QFilter("model", "=", modelId);
        if (withoutRateScheme) {
            filter.and("number", "!=", CslSchemeEnum.DefaultRate.getNumber());
        }
        DynamicObjectCollection schemes = QueryServiceHelper.query(SCHEME, "id,number,name,parent", filter.toArray(), "longnumber");
        // A synthetic root with id "0" and no parent; its text is the entity dimension number.
        TreeNode root = new TreeNode("", "0", DimTypesEnum.ENTITY.getNumber());
        Map<String, TreeNode> nodes = new HashMap<>();
        nodes.put("0", root);
        // Every node is created before any is attached, so a child can find its parent whatever
        // order the rows come in. The parent id is taken as text of the long, so a row with no
        // parent gets "0" and lands on the root.
        for (DynamicObject s : schemes) {
            nodes.put(s.getString("id"), new TreeNode(String.valueOf(s.getLong("parent")), s.getString("id"), s.getString("name")));
        }
        for (DynamicObject s : schemes) {
            TreeNode node = nodes.get(s.getString("id"));
            // A parent that is not among the queried rows, for example a rate scheme left out by
            // withoutRateScheme, makes the child hang directly under the root.
            nodes.getOrDefault(node.getParentid(), root).addChild(node);
            node.setIsOpened(expandAll);
        }
        root.setIsOpened(true);
        // Clears the nodes already in the view so that a repeated call does not stack a second
        // tree.
        treeView.deleteAllNodes();
        treeView.addNode(root);
        return root;
    }

    private static DynamicObjectCollection orgsOf(Collection<Long> schemeIds) {
        return QueryServiceHelper.query(ORG, "id,number,model.number", new QFilter("cslscheme", "in", schemeIds).toArray());
    }

    /** Adds to acc the shared members copied from the organisations of the schemes, and returns acc. */
    public static Set<Object> getAllShareId(List<Long> schemeIds, Set<Object> acc) {
        List<Long> orgIds = new ArrayList<>();
        orgsOf(schemeIds).forEach(o -> orgIds.add(o.getLong("id")));
        // Shared members are the rows that copy one of the schemes' organisations and whose
        // storage type is SHARE.
        QFilter filter = new QFilter("copyfrom", "in", orgIds).and("storagetype", "=", StorageTypeEnum.SHARE.index);
        QueryServiceHelper.query(ORG, "id", filter.toArray()).forEach(o -> acc.add(o.getLong("id")));
        return acc;
    }

    /** True when the cube holds data of an organisation of the schemes. */
    public static boolean checkExistMDData(List<Long> schemeIds) {
        Map<String, List<String>> byModel = new HashMap<>();
        // Member numbers are grouped by model number, because the cube is addressed by model.
        orgsOf(schemeIds).forEach(o -> byModel.computeIfAbsent(o.getString("model.number"), k -> new ArrayList<>()).add(o.getString("number")));
        for (Map.Entry<String, List<String>> e : byModel.entrySet()) {
            // Stops at the first model whose cube holds data for these entity members.
            if (OlapServiceHelper.hasOlapData(e.getKey(), e.getValue(), DimTypesEnum.ENTITY.getNumber())) {
                return true;
            }
        }
        return false;
    }

    /** Deletes the schemes, their organisations with the shares of them, and their data in the cube. */
    public static void forceDeleteScheme(List<Long> schemeIds) {
        // Both reads must run before anything is deleted. Only the schemes' own organisation
        // numbers go to the cube; the shared copies are removed from the table alone.
        Set<Object> orgIds = getAllShareId(schemeIds, new HashSet<>());
        Map<String, List<String>> byModel = new HashMap<>();
        for (DynamicObject o : orgsOf(schemeIds)) {
            orgIds.add(o.getLong("id"));
            byModel.computeIfAbsent(o.getString("model.number"), k -> new ArrayList<>()).add(o.getString("number"));
        }
        byModel.forEach((cube, numbers) -> OlapServiceHelper.batchDropDimensionMembersForce(cube, DimTypesEnum.ENTITY.getNumber(), numbers));
        // Organisation rows are deleted before the schemes they point to.
        DeleteServiceHelper.delete(ORG, new QFilter("id", "in", orgIds).toArray());
        DeleteServiceHelper.delete(SCHEME, new QFilter("id", "in", schemeIds).toArray());
    }
}
