/*
 * Models one member of the entity tree, holding its own currency (EC) and its parent's currency
 * (PC). A node starts with no children and is expanded on demand from bcm_entitymembertree rows,
 * which are filtered to the version valid for the given year and period. When a scenario is
 * passed, expansion also marks each child with a skip-merge flag and, for non-leaf children, a
 * merge type. The usual order is genOrgNode for a root, then extendDirectChildren or
 * extendAllChildren, then the flattening helpers that turn children into numbers or
 * "parent_number" keys. Jackson annotations let the tree round-trip through toString and
 * cast2Self.
 */
package kd.fi.bcm.business.allinone.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.serviceHelper.MergeControlHelper;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;

public class OrgNode {
    private Object id;
    private String number;
    private Long cslscheme = 0L;// 国别体系

    private boolean isLeaf = false;
    private boolean isShare = false;
    private String EC;
    private String PC;
    /**
     * Set after the first expansion so each node queries its children only once; it is not a
     * constructor argument, so a node rebuilt from JSON starts unexpanded.
     */
    private boolean hasExtend = false;
    private List<OrgNode> directChildren = new ArrayList<>(0);

    private Object parentId;
    private String parent;
    /**
     * Stays false unless expansion or the scenario overload of genOrgNode runs with a scenario.
     */
    @JsonProperty("isSkipMerge")
    private boolean isSkipMerge = false;
    @JsonProperty("mergeType")
    private MergeDataSourceEnum mergeType = MergeDataSourceEnum.SIRpt;

    @JsonCreator
    public OrgNode(@JsonProperty("id") Object id, @JsonProperty("number") String number, @JsonProperty("isLeaf") boolean isLeaf, @JsonProperty("isShare") boolean isShare, @JsonProperty("EC") String EC, @JsonProperty("PC") String PC, @JsonProperty("parentId") Object parentId,
            @JsonProperty("parent") String parent) {
        this.id = id;
        this.number = number;
        this.isLeaf = isLeaf;
        this.isShare = isShare;
        this.EC = EC;
        this.PC = PC;
        this.parentId = parentId;
        this.parent = parent;
    }

    /**
     * Does nothing after the first call. periodId must parse as a long. A non-leaf node loads its
     * own children. A leaf that is a shared member loads the children of its base tree node
     * instead, then sets isLeaf to whether any children were found. If the base node has no
     * children, no query runs and the node stays a leaf. A null scenarioId skips the merge
     * marking.
     */
    @JsonIgnore
    public void extendDirectChildren(Object modelId, String yearNum, Object periodId, Object scenarioId) {
        if (!this.hasExtend) {
            Long periodIdL = Long.parseLong(periodId.toString());
            Object id = this.id;
            if (!this.isLeaf) {
                // 查询当前节点的子
                queryDirectChildren(id, modelId, yearNum, periodIdL, scenarioId);
            }
            if (this.isLeaf && this.isShare) {
                // 查询ref的子
                IDNumberTreeNode currOrg = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), Long.valueOf(Long.parseLong(this.id.toString())));
                if (!currOrg.getBaseTreeNode().getChildren().isEmpty()) {
                    queryDirectChildren(currOrg.getBaseTreeNode().getId(), modelId, yearNum, periodIdL, scenarioId);
                }
                // isLeaf再次修正
                this.isLeaf = this.directChildren.isEmpty();
            }
            this.hasExtend = true;
        }
    }

    /**
     * Passes no scenario, so the children keep isSkipMerge false and the default merge type.
     */
    public void extendDirectChildren(Object modelId, String yearNum, Object periodId) {
        this.extendDirectChildren(modelId, yearNum, periodId, null);
    }

    /**
     * The version filter runs on the collection before any conversion, so dropped members never
     * become nodes; children are appended to directChildren.
     */
    private void queryDirectChildren(Object pid, Object modelId, String yearNum, Long periodId, Object scenarioId) {
        DynamicObjectCollection orgs = TreeStructureServiceHelper.getDirectChild("bcm_entitymembertree", pid, getSelector());
        // 筛选版本
        EntityVersioningUtil.filterVersionOrgTree(orgs, modelId, yearNum, periodId);
        // An empty map without a scenario means no child is looked up for cancellation.
        Map<String, Boolean> isMerge = new HashMap<>();
        if (scenarioId != null) {
            isMerge = MergeControlHelper.getCancelMergeDataByUnitOrg(modelId, scenarioId, yearNum, periodId, pid);
        }
        long fyId = MemberReader.findFyMemberByNum(MemberReader.findModelNumberById(modelId), yearNum).getId();
        // Currencies are resolved as of the last date of the period.
        Date periodLastDate = PeriodUtils.getPeriodLastDate(yearNum, periodId);
        List<OrgNode> orgNodes = convert2OrgNode(orgs, periodLastDate, this);
        for (OrgNode org : orgNodes) {
            if (scenarioId != null) {
                // A false value in the map marks the child as skipped, while true or a missing
                // entry keeps it. With {"E1": false}, E1 gets isSkipMerge true.
                org.isSkipMerge = isMerge.get(org.number) != null ? !isMerge.get(org.number) : false;
                if (!org.isLeaf) {
                    org.mergeType = MergeControlHelper.getMergeDataSet(modelId, scenarioId, Long.valueOf(fyId), periodId, org.getId());
                }
            }
            directChildren.add(org);
        }
    }

    /**
     * Builds a node from a single record: EC is the record's own currency at the date, and PC is
     * the currency of the record's parent at that date. PC is null when the parent has no currency
     * row.
     */
    private static OrgNode convert2OrgNode(DynamicObject d, Date date) {
        String currencyNumber = OrgCurrencyServiceHelper.getTheDateCurrency(Long.valueOf(d.getLong("id")), date).getString("currency.number");
        DynamicObject parent = OrgCurrencyServiceHelper.getTheDateCurrency(Long.valueOf(d.getLong("parent.id")), date);
        OrgNode orgNode =
                new OrgNode(d.get("id"), d.getString("number"), d.getBoolean("isleaf"), StorageTypeEnum.isShare(d.getString("storagetype")), currencyNumber, (parent == null) ? null : parent.getString("currency.number") != null ? parent.getString("currency.number") : null, d.get("parent.id"), d.getString("parent.number"));
        orgNode.setCslscheme(d.getLong("cslscheme.id"));
        return orgNode;
    }

    public void setCslscheme(Long cslscheme) {
        this.cslscheme = cslscheme;
    }

    public Long getCslscheme() {
        return cslscheme;
    }

    /**
     * Batch form: one currency query covers all rows, and a row with no currency result gets a
     * null EC. PC is copied from the parent node's EC rather than queried, so it matches what the
     * parent was built with.
     */
    private static List<OrgNode> convert2OrgNode(DynamicObjectCollection orgs, Date date, OrgNode parent) {
        // 查询币种
        Set<Long> orgIds = new HashSet<>();
        for (DynamicObject org : orgs) {
            orgIds.add(org.getLong("id"));
        }
        DynamicObjectCollection orgsCurrency = OrgCurrencyServiceHelper.getTheDateCurrency(orgIds, date);
        Map<Long, String> currencyMap = new HashMap<>(orgsCurrency.size());
        for (DynamicObject orgCur : orgsCurrency) {
            currencyMap.put(orgCur.getLong("id"), orgCur.getString("currency.number"));
        }
        List<OrgNode> orgNodes = new ArrayList<>(10);
        for (DynamicObject org : orgs) {
            Long orgId = org.getLong("id");
            OrgNode orgNode = new OrgNode(orgId, org.getString("number"), org.getBoolean("isleaf"), StorageTypeEnum.isShare(org.getString("storagetype")), currencyMap.get(orgId), (parent.EC != null) ? parent.EC : null, org.get("parent.id"), org.getString("parent.number"));
            orgNode.setCslscheme(org.getLong("cslscheme.id"));
            orgNodes.add(orgNode);
        }
        return orgNodes;
    }

    /**
     * The same columns are used for single and child queries, so both conversion paths can read
     * id, number, isleaf, storagetype, parent and cslscheme.
     */
    private static String getSelector() {
        return "id,number,isleaf,storagetype,currency.number,parent.id,parent.number,aggoprt,cslscheme.id";
    }

    @JsonProperty("id")
    public Object getId() {
        return this.id;
    }

    @JsonProperty("number")
    public String getNumber() {
        return this.number;
    }

    @JsonProperty("isLeaf")
    public boolean isLeaf() {
        return this.isLeaf;
    }

    @JsonProperty("children")
    public List<OrgNode> getChildren() {
        return this.directChildren;
    }

    public void setChildren(List<OrgNode> children) {
        this.directChildren = children;
    }

    @JsonProperty("isShare")
    public boolean isShare() {
        return this.isShare;
    }

    @JsonProperty("EC")
    public String getEC() {
        return EC;
    }

    @JsonProperty("PC")
    public String getPC() {
        return PC;
    }

    /**
     * Prefers the parent's currency and falls back to the node's own currency; with PC null and EC
     * "USD" it returns "USD".
     */
    @JsonIgnore
    public String getCslCurrency() {
        return (this.PC == null) ? this.EC : this.PC;
    }

    /**
     * With parent "P1" and number "E1" this gives "P1_E1"; a null parent yields "null_E1" through
     * string concatenation.
     */
    @JsonIgnore
    public String getRelaWithParent() {
        return this.parent + "_" + this.number;
    }

    @JsonIgnore
    public String[] getChidrenRelaWithParent() {
        // Lists.transform returns a lazy view, and toArray copies it into a new array.
        return Lists.transform(this.directChildren, OrgNode::getRelaWithParent).toArray(new String[0]);
    }

    /**
     * Keeps the children that are not skipped, pairing each id with its "parent_number" key in
     * child order; the id must be a Long for the cast to succeed.
     */
    @JsonIgnore
    public PairList<Long, String> getMergeChildrenRelaWithParentPair() {
        PairList<Long, String> plist = new PairList<>();
        for (OrgNode n : this.directChildren) {
            if (!n.isSkipMerge()) {
                plist.addPair((Long)n.getId(), n.getRelaWithParent());
            }
        }
        return plist;
    }

    /**
     * Same filter as the pair list, but it returns only the keys.
     */
    @JsonIgnore
    public String[] getNoSkipAggOprtChildrenRelaWithParent() {
        List<String> pNumbers = new ArrayList<>();
        this.directChildren.forEach(c -> {
            if (!c.isSkipMerge) {
                pNumbers.add(c.getRelaWithParent());
            }
        });
        return pNumbers.toArray(new String[0]);
    }

    @JsonIgnore
    public String[] getChidrenNums() {
        return Lists.transform(this.directChildren, OrgNode::getNumber).toArray(new String[0]);
    }

    /**
     * Returns the numbers of the children that are not skipped, in child order.
     */
    @JsonIgnore
    public String[] getNoSkipAggOprtChidrenNums() {
        List<String> pNumbers = new ArrayList<>();
        this.directChildren.forEach(c -> {
            if (!c.isSkipMerge) {
                pNumbers.add(c.getNumber());
            }
        });
        return pNumbers.toArray(new String[0]);
    }

    /**
     * Depth-first and pre-order. It excludes currentNode itself and recurses only into non-leaf
     * children. It visits only children already loaded by an extend call.
     */
    public static void iterateAllChildren(OrgNode currentNode, Consumer<OrgNode> c) {
        currentNode.directChildren.forEach(e -> {
            c.accept(e);
            if (!e.isLeaf()) {
                iterateAllChildren(e, c);
            }
        });
    }

    /**
     * Loads the fiscal-year record only to read its number, then builds the node from that number.
     */
    public static OrgNode genOrgNode(Object id, Long yearId, Object periodId) {
        DynamicObject yearDyn = BusinessDataServiceHelper.loadSingle(yearId, "bcm_fymembertree");
        String yearNum = yearDyn.getString("number");
        return genOrgNode(id, yearNum, periodId);
    }

    /**
     * Returns a node without children and with hasExtend false; any later extend call loads its
     * children.
     */
    public static OrgNode genOrgNode(Object id, String yearNum, Object periodId) {
        DynamicObject orgdyna = TreeStructureServiceHelper.getSelfById("bcm_entitymembertree", Long.valueOf(id.toString()), getSelector());
        Date periodLastDate = PeriodUtils.getPeriodLastDate(yearNum, Long.valueOf(Long.parseLong(periodId.toString())));
        return convert2OrgNode(orgdyna, periodLastDate);
    }

    /**
     * Applies the same skip and merge-type marking to the root that expansion applies to children;
     * the fiscal-year id is looked up by model and year number.
     */
    public static OrgNode genOrgNode(Object id, Object modelId, String yearNum, Object periodId, Object scenarioId) {
        OrgNode org = genOrgNode(id, yearNum, periodId);
        org.isSkipMerge = MergeControlHelper.isCancelMergeData(modelId, scenarioId, yearNum, periodId, org);
        if (!org.isLeaf) {
            DynamicObject fy = BusinessDataServiceHelper
                    .loadSingleFromCache("bcm_fymembertree", "id", new QFBuilder().add("model", "=", modelId).add("number", "=", yearNum).toArray());
            org.mergeType = MergeControlHelper.getMergeDataSet(modelId, scenarioId, fy.get("id"), periodId, org.getId());
        }
        return org;
    }

    @JsonProperty("parent")
    public String getParent() {
        return parent;
    }

    public void setParent(String parentNum) {
        this.parent = parentNum;
    }

    @JsonProperty("parentId")
    public Object getParentId() {
        return parentId;
    }

    @JsonProperty("isSkipMerge")
    public boolean isSkipMerge() {
        return isSkipMerge;
    }

    public MergeDataSourceEnum getMergeType() {
        return mergeType;
    }

    public void setMergeType(MergeDataSourceEnum mergeType) {
        this.mergeType = mergeType;
    }

    @Override
    public String toString() {
        try {
            return JSONUtils.toString(this);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static OrgNode cast2Self(String json) {
        try {
            return JSONUtils.cast(json, OrgNode.class);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Expands this node first, then recurses into each child it loaded, so the whole subtree below
     * root is fetched. Each node issues its own queries.
     */
    public static void extendAllChildren(OrgNode root, Object modelId, String yearNum, Object periodId, Object scenarioId) {
        root.extendDirectChildren(modelId, yearNum, periodId, scenarioId);
        root.directChildren.forEach(node -> extendAllChildren(node, modelId, yearNum, periodId, scenarioId));
    }

    /**
     * Without a scenario no node in the subtree is marked as skipped or given a merge type.
     */
    public static void extendAllChildren(OrgNode root, Object modelId, String yearNum, Object periodId) {
        extendAllChildren(root, modelId, yearNum, periodId, null);
    }

}
