/*
 * Looks up organization members of bcm_entitymembertree for a model, and hides or relabels members
 * that do not take part in consolidation for a given scenario, year and period. Consolidation
 * status comes from MergeControlHelper.getOrgsIsMerge, keyed by "parentNumber!childNumber", and
 * isMerge treats a missing key as merging. The model parameter CM030 picks the treatment: when it
 * is true, non-merging members get a "(不参与合并)" suffix on their name; otherwise
 * delNoMergeOrgListAll removes them from the passed collection. Parent links, long numbers and
 * descendants come from the cached member tree in MemberReader. Other methods filter a list by
 * organization version validity or look up change types.
 */
package kd.fi.bcm.business.serviceHelper;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.mergecontrol.MergeConstant;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 组织服务类
 **/
public class OrgServiceHelper {
    private static final String LONGNUMBER = "longnumber";
    private static final String ID = "id";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    /**
     * Joins a parent number and child number into the consolidation key, and follows a long number
     * as the prefix of its descendants' long numbers.
     */
    private static final String SEPARATOR = "!";

    /**
     * Throws so the class is used only through its static methods.
     */
    private OrgServiceHelper() {
        throw new IllegalStateException("Illegal Class Constructor");
    }

    /**
     * 根据模型获取对应的组织视图根节点
     *
     * @param modelId 模型id
     * @return 获取对应的组织视图根节点id
     */
    public static Long getEntityRoot(Long modelId) {
        // The model's root member is the one at level 1; with no such row the method returns null.
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", LongUtil.toLong(modelId));
        qf.add("level", "=", 1);
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_entitymembertree", ID, qf.toArray());
        return dy == null ? null : dy.getLong(ID);
    }


    /**
     * 获取组织
     *
     * @param modelId 模型id
     * @param orgId   组织id
     * @return 单个组织信息
     */
    public static DynamicObject getOrg(Long modelId, long orgId) {
        // Filtering on the model as well as the id makes an id from another model yield null.
        QFilter qcs = new QFilter("model", "=", modelId);
        qcs.and(ID, "=", orgId);
        return QueryServiceHelper.queryOne("bcm_entitymembertree", MergeConstant.getOrgSelectFields(), new QFilter[]{qcs});
    }

    /**
     * 获取组织列表
     *
     * @param modelId 模型id
     * @param orgIds  所有组织id
     * @return 组织列表
     */
    public static DynamicObjectCollection getOrgList(Long modelId, List<Long> orgIds) {
        // Exchange-rate members are excluded, and rows come back shallower levels first, then by
        // dseq within a level.
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and(ID, "in", orgIds);
        qf.and("isexchangerate", "=", "0");
        return QueryServiceHelper.query("bcm_entitymembertree", MergeConstant.getOrgSelectFields(), new QFilter[]{qf}, "level,dseq");
    }

    /**
     * 获取组织子列表
     *
     * @param modelId 模型id
     * @param pid     组织父id
     * @return 组织子列表
     */
    public static DynamicObjectCollection getOrgChildren(Long modelId, long pid) {
        // Matches only direct children through parent.id, not deeper descendants.
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("parent.id", "=", pid);
        qf.and("isexchangerate", "=", "0");
        return QueryServiceHelper.query("bcm_entitymembertree", MergeConstant.getOrgSelectFields(), new QFilter[]{qf}, "level,dseq");
    }

    /**
     * 获取所有下级组织
     *
     * @param modelId 模型id
     * @param pid     父组织id
     * @return 所有下级组织
     */
    public static DynamicObjectCollection getAllOrgChildren(Long modelId, long pid) {
        // Leaves out the parent itself; only its descendants are returned.
        return getAllOrgChildren(modelId, pid, false);
    }

    /**
     * 获取所有下级组织列表
     *
     * @param modelId   模型id
     * @param pid       所属组织id
     * @param inInclude 包含自己
     * @return 所有下级组织列表
     */
    public static DynamicObjectCollection getAllOrgChildren(Long modelId, long pid, boolean inInclude) {
        // Descendant ids come from the cached tree. The full rows are then queried again, so
        // exchange-rate members are dropped even when pid itself was added through inInclude.
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, pid);
        List<Long> ids = new ArrayList<>();
        if (inInclude) {
            ids.add(pid);
        }

        ids.addAll(orgNode.getAllChildren().stream().map(IDNumberTreeNode::getId).collect(Collectors.toList()));
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and(ID, "in", ids);
        qf.and("isexchangerate", "=", "0");
        return QueryServiceHelper.query("bcm_entitymembertree", MergeConstant.getOrgSelectFields(), new QFilter[]{qf}, "level,dseq");
    }

    /**
     * 控制组织列表中不参与合并的组织隐藏显示
     *
     * @param doc        组织
     * @param scenarioId 场景
     * @param modelId    模型
     * @param yearId     年
     * @param periodId   期间
     * @return 当前合并层级不显示下级不合并的节点
     */
    public static DynamicObjectCollection dealNoMergeOrgList(DynamicObjectCollection doc, String modelId, String scenarioId, String yearId, String periodId) {

        // If any argument is null, doc comes back untouched. A non-numeric id makes Long.parseLong
        // throw NumberFormatException.
        if (modelId == null || yearId == null || scenarioId == null || periodId == null) {
            return doc;
        }
        Long modelId2 = Long.parseLong(modelId);
        Long scenarioId2 = Long.parseLong(scenarioId);
        Long yearId2 = Long.parseLong(yearId);
        Long periodId2 = Long.parseLong(periodId);

        return dealNoMergeOrgList(doc, modelId2, scenarioId2, yearId2, periodId2);
    }


    /**
     * 控制组织列表中不参与合并的组织隐藏显示
     *
     * @param scenarioId 场景
     * @param yearId     年
     * @param periodId   期间
     * @return 当前合并层级不显示下级不合并的节点
     */
    public static DynamicObjectCollection dealNoMergeOrgList(DynamicObjectCollection doc, Long modelId, Long scenarioId, Long yearId, Long periodId) {
        if (modelId == null || yearId == null || scenarioId == null || periodId == null) {
            return doc;
        }
        // CM030 true keeps every row and marks non-merging ones by name; false removes rows
        // according to delNoMergeOrgListAll.
        if (ConfigServiceHelper.getBoolParam(modelId, "CM030")) {
            List<String> mergeOrgListIds = getNoMergeOrgIds(doc, modelId, scenarioId, yearId, periodId);
            for (DynamicObject dy : doc) {
                // Ids are compared as strings because getNoMergeOrgIds returns them as strings.
                if (mergeOrgListIds.contains(dy.getString("id"))) {
                    // For example, a row named "Sub A" becomes "Sub A(不参与合并)", using the localized
                    // template.
                    dy.set(NAME, String.format(ResManager.loadKDString("%s(不参与合并)", "OrgServiceHelper_1", "fi-bcm-business"), dy.getString(NAME)));
                }
            }
        } else {
            delNoMergeOrgListAll(doc, modelId, scenarioId, yearId, periodId);
        }

        return doc;
    }

    /**
     * 隐藏树型组织所有不需要显示的不参与合并的组织
     * <p>
     * 规则：
     * 查询所有不参与合并的节点，然后查询其下级是否有参与合并的节点
     * 不参与合并的叶节点隐藏
     * 不参与合并的非叶节点，如下级全部不参与合并，隐藏
     */
    public static DynamicObjectCollection delNoMergeOrgListAll(DynamicObjectCollection doc, Long modelId, Long scenarioId, Long yearId, Long periodId) {
        // An empty or null input returns a new empty collection, not the one passed in.
        if (doc == null || doc.isEmpty()) {
            return new DynamicObjectCollection();
        }

        // Non-merging status is worked out over every member of the model, not only the rows in
        // doc, so descendants absent from doc still count.
        Map<Long, IDNumberTreeNode> allOrgNodes = MemberReader.getAllNodeFromCache("bcm_entitymembertree", modelId);
        Collection<IDNumberTreeNode> orgMembersCol = allOrgNodes.values();
        List<Long> hideOrgIds = new ArrayList<>(orgMembersCol.size());
        Set<Long> noMergeOrgIds = getAllNoMergeOrgIds(allOrgNodes, modelId, scenarioId, yearId, periodId);
        // With no non-merging members, doc is returned unchanged.
        if (noMergeOrgIds.isEmpty()) {
            return doc;
        }
        for (long orgId : noMergeOrgIds) {
            IDNumberTreeNode orgNode = allOrgNodes.get(orgId);
            // A non-merging leaf is always hidden.
            if (orgNode.isLeaf()) {
                hideOrgIds.add(orgId);
            } else {
                // Appending "!" keeps the prefix test to real descendants: with long number "E1",
                // the prefix "E1!" matches "E1!E11" but not "E10".
                String longNumber = orgNode.getLongNumber() + SEPARATOR;

                // Collects descendants that still merge. A non-merging parent with at least one of
                // these stays visible, so the path to them is kept.
                Set<IDNumberTreeNode> collect = orgMembersCol.stream().filter(x -> x.getLongNumber().contains(longNumber)
                        && !noMergeOrgIds.contains(x.getId())).collect(Collectors.toSet());
                if (collect.isEmpty()) {
                    hideOrgIds.add(orgId);
                }
            }
        }
        if (!hideOrgIds.isEmpty()) {
            // Removes every row of doc whose id was chosen for hiding, and changes the caller's
            // collection in place.
            Set<DynamicObject> collect = doc.stream().filter(x -> hideOrgIds.contains(x.getLong(ID))).collect(Collectors.toSet());
            doc.removeAll(collect);
            return doc;
        }
        return doc;
    }


    /**
     * Returns a new collection with the rows of doc whose link to their cached parent is flagged
     * as not merging. Rows missing from the cache, and the root, which has no parent, are never
     * included. Only the numbers in doc are passed to the merge lookup.
     */
    public static DynamicObjectCollection getNoMergeOrgList(DynamicObjectCollection doc, Long modelId, Long scenarioId, Long yearId, Long periodId) {
        DynamicObjectCollection noMergeDoc = new DynamicObjectCollection();
        if (doc == null || doc.isEmpty()) {
            return noMergeDoc;
        }
        Set<String> orgnums = doc.stream().map(x -> x.getString(NUMBER)).collect(Collectors.toSet());
        Map<Long, IDNumberTreeNode> allNodeFromCache = MemberReader.getAllNodeFromCache("bcm_entitymembertree", modelId);
        Map<String, Boolean> isMergeMap = MergeControlHelper.getOrgsIsMerge(modelId, scenarioId, yearId, periodId, orgnums);
        for (DynamicObject dy : doc) {
            Long orgId = dy.getLong(ID);
            IDNumberTreeNode orgTreeNode = allNodeFromCache.get(orgId);
            if (orgTreeNode != null) {
                String number = orgTreeNode.getNumber();
                IDNumberTreeNode parentOrgTreeNode = orgTreeNode.getParent();
                if (parentOrgTreeNode != null) {
                    String parentNumber = parentOrgTreeNode.getNumber();
                    // For example, a member "S01" under "P01" is included only when the map holds
                    // "P01!S01" mapped to false. Empty numbers skip the check.
                    if (StringUtils.isNotEmpty(parentNumber) && StringUtils.isNotEmpty(number) && !isMerge(parentNumber + SEPARATOR + number, isMergeMap)) {
                        noMergeDoc.add(dy);
                    }
                }
            }
        }
        return noMergeDoc;
    }

    /**
     * 获取父级下不合并的所有组织id
     *
     * @param allOrgNodes  全部组织节点
     * @param modelId      模型id
     * @param scenarioId   场景id
     * @param yearId       年度id
     * @param periodId     期间id
     */
    public static Set<Long> getAllNoMergeOrgIds(Map<Long, IDNumberTreeNode> allOrgNodes, Long modelId, Long scenarioId, Long yearId, Long periodId) {
        // Applies the same parent!child rule as getNoMergeOrgList, but to every cached node, and
        // returns ids instead of rows.
        Set<Long> noMergeIds = new HashSet<>(10);
        Set<String> orgNumbers = allOrgNodes.values().stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
        Map<String, Boolean> isMergeMap = MergeControlHelper.getOrgsIsMerge(modelId, scenarioId, yearId, periodId, orgNumbers);
        for (IDNumberTreeNode node : allOrgNodes.values()){
            Long orgId = node.getId();
            String number = node.getNumber();
            IDNumberTreeNode parentOrgTreeNode = node.getParent();
            if (parentOrgTreeNode != null) {
                String parentNumber = parentOrgTreeNode.getNumber();
                if (StringUtils.isNotEmpty(parentNumber) && StringUtils.isNotEmpty(number) && !isMerge(parentNumber + SEPARATOR + number, isMergeMap)) {
                    noMergeIds.add(orgId);
                }
            }
        }
        return noMergeIds;
    }

    /**
     * 获取在当前场景、当前年度、当前期间下，给到的组织（父组织，子组织）中不参与合并的子组织的id列表
     *
     * @return list
     */
    public static List<String> getNoMergeOrgIds(DynamicObjectCollection doc, Long modelId, Long scenarioId, Long yearId, Long periodId) {

        // Turns the non-merging rows into their ids as strings, matching how callers compare them
        // against row and tree-node ids.
        DynamicObjectCollection noMergeDoc = getNoMergeOrgList(doc, modelId, scenarioId, yearId, periodId);
        List<String> selectIds = new ArrayList<>(noMergeDoc.size());
        for (DynamicObject dy : noMergeDoc) {
            selectIds.add(dy.getString(ID));
        }
        return selectIds;
    }


    /**
     * Only an explicit false means not merging; an absent key or true counts as merging.
     */
    private static boolean isMerge(String key, Map<String, Boolean> isMergeMap) {
        // map的value为true/1表示参与合并，为false/0表示不参与合并
        return isMergeMap.get(key) == null || isMergeMap.get(key);
    }


    /**
     * 对actSelectIds中的id的名称进行修改
     *
     * @param actSelectIds 组织id
     * @param children     树型节点
     */
    public static void setLeftTreeNoteChange(List<String> actSelectIds, OrgTreeNode children) {
        // Walks the tree depth-first from the given node and relabels each node whose id is
        // listed. A null node ends that branch, and every child is cast to OrgTreeNode.
        if (children != null) {
            String id = children.getId();
            if (actSelectIds.contains(id)) {
                children.setName(String.format(ResManager.loadKDString("%s(不参与合并)", "OrgServiceHelper_1", "fi-bcm-business"), children.getName()));
            }
            if (children.getChildren() != null && children.getChildSize() > 0) {
                for (ITreeNode<Object> tn : children.getChildren()) {
                    setLeftTreeNoteChange(actSelectIds, (OrgTreeNode) tn);
                }
            }
        }
    }

    /**
     * 按模型、合并方案及组织版本有效期过滤组织列表，移除不在有效组织中的组织
     *
     * @param doc     组织列表
     * @param modelId 模型id
     */
    public static DynamicObjectCollection getMergeOrgListByParentDisable(DynamicObjectCollection doc, Object modelId, String yearNum, Object periodId, String cslschemeId) {
        // longNumber and the change and name-change records are loaded so the version filter below
        // has the fields it reads.
        String selectField ="id,name,number,longNumber,isleaf,bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate, namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate";
        QFBuilder qfBuilder = new QFBuilder().add("model", "=", LongUtil.toLong(modelId));
        //方案不为空,Entity作为一级节点需要显示
        if (cslschemeId != null) {
            qfBuilder.add("cslscheme", "=", LongUtil.toLong(cslschemeId));
            // The Entity member is let through alongside the scheme's members so it can stay
            // visible as the first-level node.
            qfBuilder.or("number", "=", "Entity");
        }
        Map<Object, DynamicObject> orgMembers = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", selectField, qfBuilder.toArray());
        Collection<DynamicObject> orgMembersCol = orgMembers.values();
        DynamicObjectCollection memberColls = new DynamicObjectCollection();
        memberColls.addAll(orgMembersCol);
        // orgMap is built from memberColls after it has gone through filterVersionOrgTree for the
        // given year and period.
        EntityVersioningUtil.filterVersionOrgTree(memberColls, modelId, yearNum, periodId, Maps.newHashMap());
        Map<Long, Boolean> orgMap = Maps.newHashMap();
        for (DynamicObject memberColl : memberColls) {
            orgMap.put(memberColl.getLong("id"), Boolean.TRUE);
        }
        // Iterating backwards keeps the indexes of rows not yet visited stable while rows are
        // removed. Rows whose id is absent from orgMap are dropped from doc in place.
        for (int i = doc.size() - 1; i >= 0; i--) {
            DynamicObject dy = doc.get(i);
            Long entityId = dy.getLong(ID);
            if (null == orgMap.get(entityId)){
                doc.remove(dy);
            }
        }
        return doc;
    }

    /***
     * 隐藏树形/平铺（存储）组织列表中不参与合并的组织显示
     *
     * @param doc        组织
     * @param scenarioId 场景
     * @param modelId    模型
     * @param yearId     年
     * @param periodId   期间
     * @param root       根节点（组织）
     */
    public static void dealNoMergeOrgs(DynamicObjectCollection doc, Long modelId, Long scenarioId, Long yearId, Long periodId,
                                       OrgTreeNode root) {

        // If any id is null, nothing is changed.
        if (modelId == null || yearId == null || scenarioId == null || periodId == null) {
            return;
        }

        if (ConfigServiceHelper.getBoolParam(modelId, "CM030")) {
            // With CM030 set, only the tree under root is relabelled and doc is left as it is; a
            // null root means nothing happens.
            if (root != null) {
                List<String> mergeOrgListIds = getNoMergeOrgIds(doc, modelId, scenarioId, yearId, periodId);
                setLeftTreeNoteChange(mergeOrgListIds, root);
            }
        } else {
            // The return value is not needed because delNoMergeOrgListAll removes rows from doc
            // directly.
            delNoMergeOrgListAll(doc, modelId, scenarioId, yearId, periodId);
        }
    }

    public static String getEnumValueByValue(String changetype, Long modelId){
        // Accepts a change type that exists in bcm_invchangetype for this model or for model 0,
        // and returns it unchanged. Otherwise it throws KDBizException.
        QFilter qf = new QFilter(NUMBER, "=",changetype);
        qf.and(new QFilter("model", "=", modelId).or(new QFilter("model", "=", 0L)));
        if (QueryServiceHelper.exists("bcm_invchangetype",qf.toArray())) {
            return changetype;
        }
        throw new KDBizException(String.format("not fount OrgBizChangeTypeEnum value %s", changetype));
    }

    public static String getEnumTextByValue(String changetype, Long modelId){
        // Uses the same model-or-model-0 match as getEnumValueByValue, but returns the name of the
        // first match instead of the value itself.
        QFilter qf = new QFilter(NUMBER, "=",changetype);
        qf.and(new QFilter("model", "=", modelId).or(new QFilter("model", "=", 0L)));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_invchangetype", "name", qf.toArray());
        if (dynamicObject != null) {
            return dynamicObject.getString("name");
        }
        throw new KDBizException(String.format("not fount OrgBizChangeTypeEnum value %s", changetype));
    }
}
