package kd.fi.bcm.formplugin.invest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.StringJoiner;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OrgServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.spread.common.util.StringUtil;

public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener, TabSelectListener, TreeNodeClickListener, IRefreshList, RowClickEventListener {

    /**
     * Returns null when the change takes effect after lastdata, and the change-type text when it
     * falls inside [firstdata, lastdata]. An earlier change yields a disposal label only for
     * disposal types, and otherwise "no change".
     */
    private String getBizchangetype(Date firstdata, Date lastdata, DynamicObject bizrd, String yearnum) {
        String bizchangetypetext = null;
        // This is evaluated before the early return, so the enum service is called even when the
        // result is null.
        Boolean result = checkOrgbizchangetype(bizrd);
        if (lastdata.getTime() < bizrd.getDate("bizeffdate").getTime()) {
            return null;
        }
        if (firstdata.getTime() <= bizrd.getDate("bizeffdate").getTime() && lastdata.getTime() >= bizrd.getDate("bizeffdate").getTime()) {
            String modelId = getPageCache().get("KEY_MODEL_ID");
            // Without a cached model id, model 0 is passed.
            bizchangetypetext = OrgServiceHelper.getEnumTextByValue(bizrd.getString("changetype"),
                    Optional.ofNullable(modelId).map(model -> Long.valueOf(model)).orElseGet(() -> 0L));
        } else {

            if (result) {
                Calendar c = Calendar.getInstance();
                c.setTime(bizrd.getDate("bizeffdate"));
                int biz_y = c.get(Calendar.YEAR);
                // The first two characters of yearnum are dropped and the rest must be an integer,
                // or parseInt throws NumberFormatException.
                int year = Integer.parseInt(yearnum.substring(2));
                // A year up to and including the effective year counts as disposed in an earlier
                // period. A later year counts as disposed across a fiscal year.
                if (year <= biz_y) {
                    bizchangetypetext = ResManager.loadKDString("以前期间已处置", "InvRelationSearchPlugin_31", "fi-bcm-formplugin", new Object[0]);
                } else {
                    bizchangetypetext = ResManager.loadKDString("处置且已跨财年", "InvRelationSearchPlugin_32", "fi-bcm-formplugin", new Object[0]);
                }
            } else {
                bizchangetypetext = ResManager.loadKDString("无变更", "InvRelationSearchPlugin_29", "fi-bcm-formplugin",  new Object[0]);
            }
        }
        return bizchangetypetext;
    }

    /**
     * TRUE only for liquidation disposal and same-control disposal. An unmapped change type (null
     * value) gives FALSE.
     */
    private Boolean checkOrgbizchangetype(DynamicObject bizrd) {
        String modelId = getPageCache().get("KEY_MODEL_ID");
        String value = OrgServiceHelper.getEnumValueByValue(bizrd.getString("changetype"), Optional.ofNullable(modelId).map(model -> Long.valueOf(model)).orElseGet(() -> 0L));
        if (value != null) {
            if (value.equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue()) || value.equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue())) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    private DynamicObject[] getInvData(QFilter qf) {
        QFilter filter = getDimFilter(false);
        if (qf != null) {
            filter.and(qf);
        }
        QFilter[] qfs = {filter};
        DynamicObject[] collection = BusinessDataServiceHelper.load("bcm_invrelation",
                "id,shareholder,investeecompany,equvscale,confirmscale,invrelatype,minconfirmscale,isusedinvrule,isconfirmed,invelimtemplate", qfs);
        // Member names carry the localized "expired in current period" marker. Everything from its
        // first occurrence on is cut so the grids show the bare name.
        String msg = ResManager.loadKDString("(当前期间已失效)", "InvRelationSearchPlugin_56", "fi-bcm-formplugin", new Object[0]);
        Arrays.stream(collection).forEach(col -> {
            String shareholderName = col.getString("shareholder.name");
            String investeecompanyName = col.getString("investeecompany.name");
            if (!StringUtils.isEmpty(shareholderName) && shareholderName.contains(msg)) {
                // This changes only the loaded objects. Nothing here saves them.
                col.set("shareholder.name", shareholderName.substring(0, shareholderName.indexOf(msg)));
            }
            if (!StringUtils.isEmpty(investeecompanyName) && investeecompanyName.contains(msg)) {
                col.set("investeecompany.name", investeecompanyName.substring(0, investeecompanyName.indexOf(msg)));
            }
        });
        return collection;
    }

    private QFilter getDimFilter(boolean isQueryLastPeriod) {
        String model = getPageCache().get("KEY_MODEL_ID");
        DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        QFilter filter = new QFilter("model", "=", LongUtil.toLong(model));
        QFilter scenari = null;
        QFilter qyear = null;
        QFilter qperiod = null;
        if (scenario != null) {
            scenari = new QFilter("scenario", "=", scenario.get("id"));
        }
        // The last-period query compares year and period numbers as strings, not by id.
        if (isQueryLastPeriod) {
            if (year != null) {
                qyear = new QFilter("year.number", "<=", year.getString("number"));
            }
            // For the first month, quarter or half-year there is no earlier period. qperiod then
            // stays null, and the check below makes the query return no rows.
            if (period != null && !period.getString("number").equals("M_M01")
                    && !period.getString("number").equals("M_Q1")
                    && !period.getString("number").equals("HF_HF1")) {
                qperiod = new QFilter("period.number", "<", period.getString("number"));
            }
        } else {
            if (year != null) {
                qyear = new QFilter("year", "=", year.get("id"));
            }
            if (period != null) {
                qperiod = new QFilter("period", "=", period.get("id"));
            }
        }
        filter.and(scenari).and(qyear).and(qperiod);
        // Match nothing when any dimension condition is missing
        if (scenari == null || qyear == null || qperiod == null) {
            filter.and("1", "!=", 1);
        }
        return filter;
    }

    /**
     * Each relation type has its own entry grid and container, numbered 1 to 8 in the order of the
     * branches below. Records of any other type are skipped.
     */
    private void genEntity(DynamicObject[] collection) {
        int indirect = 0;
        int direct = 0;
        int multi = 0;
        int min = 0;
        int samelevel = 0;
        int relatype1 = 0;
        int relatype2 = 0;
        int relatype3 = 0;
        AdvContainer advContainer1 = this.getControl("advconap1");
        AdvContainer advContainer2 = this.getControl("advconap2");
        AdvContainer advContainer3 = this.getControl("advconap3");
        AdvContainer advContainer4 = this.getControl("advconap4");
        AdvContainer advContainer5 = this.getControl("advconap5");
        AdvContainer advContainer6 = this.getControl("advconap6");
        AdvContainer advContainer7 = this.getControl("advconap7");
        AdvContainer advContainer8 = this.getControl("advconap8");
        // All containers start collapsed. Only those whose type received at least one row are
        // reopened below.
        advContainer1.setCollapse(true);
        advContainer2.setCollapse(true);
        advContainer3.setCollapse(true);
        advContainer4.setCollapse(true);
        advContainer5.setCollapse(true);
        advContainer6.setCollapse(true);
        advContainer7.setCollapse(true);
        advContainer8.setCollapse(true);
        for (DynamicObject dy : collection) {
            String invrelatype = dy.getString("invrelatype");
            if (InvRelaTypeEnum.INDirectRelaType.getType().equals(invrelatype)) {
                // The post-increment passes the count before this record as the row index. It
                // matches the new row only when the grid starts empty, since createNewEntryRow
                // appends.
                fillData(InvRelaTypeEnum.INDirectRelaType.getType(), dy, indirect++);
            } else if (InvRelaTypeEnum.DirectRelaType.getType().equals(invrelatype)) {
                fillData(InvRelaTypeEnum.DirectRelaType.getType(), dy, direct++);
            } else if (InvRelaTypeEnum.MultiRelaType.getType().equals(invrelatype)) {
                fillData(InvRelaTypeEnum.MultiRelaType.getType(), dy, multi++);
            } else if (InvRelaTypeEnum.MinRelaType.getType().equals(invrelatype)) {
                fillData(InvRelaTypeEnum.MinRelaType.getType(), dy, min++);
            } else if (InvRelaTypeEnum.SameLevelRelaType.getType().equals(invrelatype)) {
                fillData(InvRelaTypeEnum.SameLevelRelaType.getType(), dy, samelevel++);
            } else if (InvRelaTypeEnum.CustomRelaType1.getType().equals(invrelatype)) {
                fillData(InvRelaTypeEnum.CustomRelaType1.getType(), dy, relatype1++);
            } else if (InvRelaTypeEnum.CustomRelaType2.getType().equals(invrelatype)) {
                fillData(InvRelaTypeEnum.CustomRelaType2.getType(), dy, relatype2++);
            } else if (InvRelaTypeEnum.CustomRelaType3.getType().equals(invrelatype)) {
                fillData(InvRelaTypeEnum.CustomRelaType3.getType(), dy, relatype3++);
            }

        }
        if (indirect > 0) {
            advContainer1.setCollapse(false);
        }
        if (direct > 0) {
            advContainer2.setCollapse(false);
        }
        if (multi > 0) {
            advContainer3.setCollapse(false);
        }
        if (min > 0) {
            advContainer4.setCollapse(false);
        }
        if (samelevel > 0) {
            advContainer5.setCollapse(false);
        }
        if (relatype1 > 0) {
            advContainer6.setCollapse(false);
        }
        if (relatype2 > 0) {
            advContainer7.setCollapse(false);
        }
        if (relatype3 > 0) {
            advContainer8.setCollapse(false);
        }
        this.getView().updateView("entryentity1");
        this.getView().updateView("entryentity2");
        this.getView().updateView("entryentity3");
        this.getView().updateView("entryentity4");
        this.getView().updateView("entryentity5");
        this.getView().updateView("entryentity6");
        this.getView().updateView("entryentity7");
        this.getView().updateView("entryentity8");
    }

    /**
     * entryKey is the relation type string and must parse as an integer. It also suffixes every
     * field name, so type "3" writes to entryentity3, shareholder3 and so on.
     */
    private void fillData(String entryKey, DynamicObject dy, int rowindex) {
        getModel().createNewEntryRow("entryentity" + entryKey);
        DynamicObject entryentity = getModel().getEntryRowEntity("entryentity" + entryKey, rowindex);
        int key = Integer.parseInt(entryKey);
        entryentity.set("invrelation" + entryKey, dy);
        entryentity.set("shareholder" + entryKey, dy.getDynamicObject("shareholder"));
        entryentity.set("investeecompany" + entryKey, dy.getDynamicObject("investeecompany"));
        // Types above 5 are the custom types. Their minority share is derived as 100 minus
        // confirmscale, e.g. 60 gives 40.
        if (key > 5) {
            entryentity.set("confirmscale" + entryKey, dy.getBigDecimal("confirmscale"));
            entryentity.set("minconfirmscale" + entryKey, BigDecimal.valueOf(100).subtract(dy.getBigDecimal("confirmscale")));
        } else {
            // Indirect and multi-level rows copy all three scales from the relation.
            if (InvRelaTypeEnum.INDirectRelaType.getType().equals(entryKey) || InvRelaTypeEnum.MultiRelaType.getType().equals(entryKey)) {
                BigDecimal confirmscale = dy.getBigDecimal("confirmscale");
                entryentity.set("confirmscale" + entryKey, confirmscale);
                entryentity.set("minconfirmscale" + entryKey, dy.getBigDecimal("minconfirmscale"));
                entryentity.set("equvscale" + entryKey, dy.getBigDecimal("equvscale"));
            } else {
                if (InvRelaTypeEnum.DirectRelaType.getType().equals(entryKey)) {
                    boolean isusedinvrule = dy.getBoolean("isusedinvrule");
                    boolean isconfirmed = dy.getBoolean("isconfirmed");
                    // The literal 2 equals entryKey here, because this branch is reached only for
                    // the direct type.
                    entryentity.set("isusedinvrule"+2, isusedinvrule);
                    entryentity.set("isconfirmed"+2, isconfirmed);
                    entryentity.set("minconfirmscale" + entryKey, dy.getBigDecimal("minconfirmscale"));
                    entryentity.set("equvscale" + entryKey, dy.getBigDecimal("equvscale"));
                    entryentity.set("confirmscale" + entryKey, dy.getBigDecimal("confirmscale"));
                } else {
                    entryentity.set("equvscale" + entryKey, dy.getBigDecimal("equvscale"));
                    entryentity.set("minconfirmscale" + entryKey, dy.getBigDecimal("minconfirmscale"));
                }
            }
        }
        DynamicObjectCollection coll = dy.getDynamicObjectCollection("invelimtemplate");
        StringJoiner nameSb = new StringJoiner(",");
        StringBuilder idSb = new StringBuilder();
        // Each linked template is looked up on its own. Ids with no base record are left out of
        // both strings, so names and ids stay aligned, e.g. "A,B" and "101;102;".
        if (coll.size() > 0) {
            coll.forEach(e -> {
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_invelimtemplatebase",
                        "name", new QFilter("id", "=", e.getLong("fbasedataid_id")).toArray());
                if (!ObjectUtils.isEmpty(dynamicObject)) {
                    nameSb.add(dynamicObject.getString("name"));
                    idSb.append(e.getLong("fbasedataid_id")).append(';');
                }
            });
        }
        // With no templates both fields are set to empty strings.
        entryentity.set("linktemptxt" + entryKey, nameSb.toString());
        entryentity.set("linktempid" + entryKey, idSb.toString());
    }

    private void buildLeftTree(Long modelid) {
        DynamicObjectCollection rootNodecollection = getTreeListORM(modelid);
        // With no org data the tree is cleared and the cached permitted-member list is dropped, so
        // no stale ids remain.
        if (rootNodecollection == null || rootNodecollection.size() == 0) {
            TreeView tree = this.getControl("tree_org");
            tree.deleteAllNodes();
            getPageCache().remove("delOrgMenberPerm");
        } else {
            String showType = getPageCache().get("showorgtype");
            AbstractTreeNode<Object> root = null;
            root = new OrgTreeNode("root", ResManager.loadKDString("全部", "InvRelationSearchPlugin_30", "fi-bcm-formplugin", new Object[0]));
            // The tree built from the query replaces the root created above and is then opened.
            root = TreeBuilder.getOrgCslTree(rootNodecollection, showType, false);
            root = (OrgTreeNode) TreeBuilder.setOpen(root);
            root.SetIsOpened(true);
            initTree(root);
        }
    }

    private void initTree(AbstractTreeNode<Object> root) {
        TreeView tree = this.getControl("tree_org");
        if (root != null) {
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel(root);
            treemodel.buildEntryTree(tree);
            // A root without children is drawn, but no node is focused or cached.
            if (root.getChildren() == null) {
                return;
            }
            TreeNode selectnode = findCacheNode(root);
            tree.focusNode(selectnode);
            getPageCache().put("nodeSelected", selectnode.getId());
            expandAllSelected(treemodel, tree);
            treemodel.ache2page(this.getPageCache(), "cache_treeentity");
        }
    }

    /**
     * Picks the node to focus. A parent-page org comes first, then the last entry of selectorgs
     * over the user's saved selection, then the root.
     */
    private TreeNode findCacheNode(AbstractTreeNode<Object> root) {
        DynamicObject org = this.getParentPageOrg();
        if (org != null) {
            return new TreeNode(
                    org.getString("parent"), org.getString("id"), org.getString("name"));
        }
        String selectnode = GuidePageUtils.getUserSelectOrg(this.getView(), this.getUserId(), this.getModelId(), true, false);
        if (getPageCache().get("selectorgs") != null) {
            List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
            selectnode = selects.get(selects.size() - 1);
        }
        // Breadth-first search of the tree. The root itself is excluded, so a matched node always
        // has a parent.
        if (selectnode != null && !selectnode.equals(root.getId())) {
            Queue<ITreeNode<Object>> queue = new LinkedList<>();
            queue.add(root);
            while (!queue.isEmpty()) {
                ITreeNode<Object> node = queue.poll();
                if (node.getId().equals(selectnode)) {
                    return new TreeNode(
                            node.getParent().getId(), node.getId(), "");
                }
                List<ITreeNode<Object>> children = node.getChildren();
                if (children.size() != 0) {
                    for (ITreeNode<Object> child : children) {
                        queue.add(child);
                    }
                }
            }
        }
        // Falls back to the root with parent id "0" when nothing matches.
        return new TreeNode("0", root.getId(), root.getName());
    }

    /**
     * The parentOrg value is removed once read, so it steers the selection only once.
     */
    private DynamicObject getParentPageOrg() {
        String orgid = getPageCache().get("parentOrg");
        if (orgid == null) return null;
        getPageCache().remove("parentOrg");
        QFilter qf = new QFilter("id", "=", LongUtil.toLong(orgid));
        return QueryServiceHelper.queryOne("bcm_entitymembertree", "id,name,number,parent", qf.toArray());
    }

    /**
     * Returns null when checkValue fails. Otherwise the result holds non-leaf members only, loaded
     * only when both year and period are set.
     */
    private DynamicObjectCollection getTreeListORM(Long modelid){
        if(!checkValue()){
            return null;
        }
        DynamicObjectCollection doc = null;
        if (this.getModel().getValue("year") != null && this.getModel().getValue("period") != null) {
            QFBuilder builder = new QFBuilder();
            builder.add("isleaf", "!=", true);

            doc = getCustomOrgDynamicObjectCollection(modelid,builder);
            if (doc != null) {
                // Member permissions are applied before the ids are cached, so the cache holds
                // only what the tree shows.
                delOrgMenberPerm(doc, modelid);
                if (doc.size() > 0) {
                    this.getPageCache().put("delOrgMenberPerm", ObjectSerialUtil.toByteSerialized(toList(doc, "id")));
                }
            }else {
                this.getPageCache().remove("delOrgMenberPerm");
            }
        } else {
            this.getPageCache().remove("delOrgMenberPerm");
        }
        return doc;
    }

    public String getModelIdCache(){
        return getPageCache().get("KEY_MODEL_ID");
    }

    private List<String> toList(DynamicObjectCollection docs, String param){
        List<String> temp = new ArrayList<>(10);
        for (DynamicObject doc : docs) {
            temp.add(doc.getString(param));
        }
        return temp;
    }

    /**
     * Expands every ancestor of each selected node and of the focused node, up to but not
     * including the root, which stays open anyway.
     */
    private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {
        List<String> selects = new ArrayList<>(10);
        if (getPageCache().get("selectorgs") != null) {
            selects = (List<String>)ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
        }
        if (!StringUtil.isEmptyString(getPageCache().get("nodeSelected"))) {
            selects.add(getPageCache().get("nodeSelected"));
        }
        OrgTreeNode root = (OrgTreeNode) treemodel.getRoot();
        for (String nodeid : selects) {
            OrgTreeNode node = (OrgTreeNode) treemodel.searchByNodeId(nodeid);
            String parentid;
            if (node != null && node.getId() != null && !node.getId().equals(root.getId())) {
                // Climbs the parent chain one level per step until the parent is the root.
                for (parentid = node.getParent().getId(); !parentid.equals(root.getId()); parentid = node.getParent().getId()) {
                    treeView.expand(parentid);
                    node = (OrgTreeNode) node.getParent();
                }
            }
        }
    }


    /**
     * Carries a numeric code from ValidateCode together with the message given at construction.
     */
    static class ValidateException extends RuntimeException {
        private int code;
        private String message;

        ValidateException(int code, String message){
            super(message);
            this.code = code;
            this.message = message;
        }
        public int getCode(){
            return this.code;
        }

        @Override
        public String getMessage() {
            return this.message;
        }
    }

    static class ValidateCode{

        public static final int UNIQUE = 1;
        public static final int DATA_CHANGED = 2;
        public static final int INDEPENDENT = 3;
        public static final int ORG_NOT_FOUND = 4;
        public static final int NULL_ROW = 5;
    }
}
