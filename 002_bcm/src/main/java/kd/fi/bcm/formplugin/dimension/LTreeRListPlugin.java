/*
 * Drives a selection form with a member tree on the left and a member list on the right. The tree
 * is built from the member entity's non-leaf rows. Clicking a node stores its id, serialized, in
 * the page cache, and the list's filter listeners read that id back to limit rows to that node.
 * The includesubordinates checkbox switches between all members below the node and only its direct
 * children. Confirming with btnok loads the current row and returns it to the parent view. For a
 * set of adjustment and investment parent forms, it first checks that the row is a leaf and that
 * the user has read-write permission.
 */
package kd.fi.bcm.formplugin.dimension;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.tree.dimension.ICEntityTreeBuilder;

public class LTreeRListPlugin extends AbstractBaseFormPlugin {

    private static final String TREELEFT = "treeleft";

    /**
     * Page-cache key for the focused tree node's id, kept serialized. It is written by tree clicks
     * and buildLeftTree, and read by both filter listeners and addFilter.
     */
    private static final String TREELEFTNODECLICK = "treeleftnodeclick";

    private static final String BILLLISTAP = "billlistap";

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btnok");
        TreeView tree = (TreeView) this.getView().getControl(TREELEFT);
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        String formCustomParam = (String) this.getFormCustomParam("entity");
        // Switches the list to the user-defined member tree entity only when that entity is passed
        // in. Any other value keeps the list's configured form.
        this.setFormId(billList, formCustomParam);

        billList.addSetFilterListener(new SetFilterListener() {

            @Override
            public void setFilter(SetFilterEvent event) {
                // Serialized id of the last focused tree node. When it is absent, the else branch
                // clears every filter and keeps only the model filter.
                String serial = LTreeRListPlugin.this.getPageCache().get(TREELEFTNODECLICK);
                QFilter qFilter;
                if (StringUtils.isNotEmpty(serial)) {
                    long id = (long) LTreeRListPlugin.this.deSerializedBytes(serial);
                    DynamicObject dy = BusinessDataServiceHelper.loadSingle(Long.valueOf(id),
                            LTreeRListPlugin.this.getEntityName(), "number");
                    String number = dy == null ? "" : dy.getString("number");
                    QFilter modelFilter = new QFilter("model", QCP.equals, getModelId());
                    // Matches members whose longnumber contains the node's number followed by '!',
                    // that is, members below that node. For example, node number ICTotal gives the
                    // pattern %ICTotal!%.
                    qFilter = new QFilter("longnumber", QCP.like,
                            (new StringBuilder()).append("%").append(number).append('!').append("%").toString());
                    qFilter.and(new QFilter("storagetype", QCP.not_equals, "3"));

                    String parentFormId = getView().getFormShowParameter().getParentFormId();

                    // When opened from the investment share-change or investment relation search
                    // form, ICNone is dropped and rows are narrowed to the investment IC members.
                    // Otherwise the node itself is OR-ed back in, so it is listed with the members
                    // below it.
                    if(StringUtils.isNotEmpty(parentFormId) && ("bcm_invsharechange".equalsIgnoreCase(parentFormId) || "bcm_invrelation_search".equalsIgnoreCase(parentFormId))) {
                        QFilter invFilter = new QFilter("number", QCP.not_equals, "ICNone");
                        invFilter.and(getInvestICQfilter());
                        qFilter.and(invFilter);
                        // The presence check is on the number custom param, but the org number is
                        // read from the customData map. The independent-organisation filter is
                        // OR-ed onto everything built so far.
                        if (LTreeRListPlugin.this.getView().getFormShowParameter().getCustomParam("number") != null) {
                            Map<String, Object> customParams = (Map<String, Object>) LTreeRListPlugin.this.getView().getFormShowParameter().getCustomParams().get("customData");
                            String orgNum = customParams.get("number").toString();
                            QFilter filter = getIsindependentOrgFilter(orgNum);
                            qFilter.or(filter);
                        }
                    } else {
                        qFilter.or(new QFilter("number", QCP.equals, number));
                    }
                    //排除当前用户无权限的成员
                    Set<Long> memberPermission = getMemberPermission();
                    // An empty set, as returned for users with root permission on the model, adds
                    // no id exclusion.
                    if (!memberPermission.isEmpty()) {
                        qFilter.and(new QFilter("id", QCP.not_in, memberPermission));
                    }
                    event.getQFilters().add(qFilter);
                    // The model filter is added as its own entry rather than joined into qFilter,
                    // so the OR clauses above do not reach it.
                    event.getQFilters().add(modelFilter);
                } else {
                    qFilter = new QFilter("model", QCP.equals, LTreeRListPlugin.this.getModelId());
                    event.getQFilters().clear();
                    event.getQFilters().add(qFilter);
                }
                event.setOrderBy("dseq");
            }
        });

        tree.addTreeNodeClickListener(new TreeNodeClickListener() {

            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                // Stores the clicked node's id and reapplies the filter before the list refresh.
                LTreeRListPlugin.this.treenodeClick(tree);
                billList.refresh();
            }
        });

    }

    private void setFormId(BillList billList, String entityId) {
        if ("bcm_userdefinedmembertree".equalsIgnoreCase(entityId)) {
            billList.setBillFormId("bcm_userdefinedmembertree");
            billList.getContext().getEntryEntityDtos().clear();
            billList.setEntityId("bcm_userdefinedmembertree");
            billList.setEntryEntity("bcm_userdefinedmembertree");

        }
    }

    private String getEntityName() {
        // The entity custom param chooses the member entity. Without it, the IC member tree is
        // used.
        if (StringUtils.isNotEmpty((String) this.getFormCustomParam("entity"))) {
            return (String) this.getFormCustomParam("entity");
        }
        return "bcm_icmembertree";

    }


    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        billList.addSetFilterListener(event -> {
            Object hasIncludesubordinates = this.getModel().getProperty("includesubordinates");
            // A form without an includesubordinates property behaves as if the box were checked.
            boolean includeSubordinates = hasIncludesubordinates == null ? true : (Boolean) this.getModel().getValue("includesubordinates");
            QFilter qFilter = addFilter(includeSubordinates);
            event.getQFilters().add(qFilter);
            event.setOrderBy("dseq");
        });
    }

    /**
     * 获取受权限管控的成员的id
     *
     * @return
     */
    private Set<Long> getMemberPermission(){
        Set<Long> noPerm = new HashSet<>();
        //是否拥有体系的根权限
        boolean isManager = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
        // A user with root permission on the model sees every member, so an empty exclusion set is
        // returned.
        if (isManager) {
            return noPerm;
        }
        //获取当前成员模型对应的维度
        QFilter qFilter = new QFilter("model", QCP.equals, getModelId());
        qFilter.and(new QFilter("membermodel", QCP.equals, getEntityName()));
        String selectField = "id";
        // Looks up the dimension whose member model is this form's entity in the current model.
        // The next line reads its id directly, so a matching dimension row must exist.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_dimension", selectField, qFilter.toArray());
        long dimensionId = dynamicObject.getLong(selectField);
        //无权限的成员ids
        noPerm = MemberPermHelper.getNoPermissionIds(getEntityName(), dimensionId, getModelId());
        return noPerm;


    }

    @Override
    public void click(EventObject evt) {
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        // Does nothing until at least one row is selected.
        if (billList.getSelectedRows() == null || billList.getSelectedRows().size() < 1) {
            return;
        }
        // Only the current row is returned, even when several rows are selected.
        ListSelectedRow selectRow = billList.getCurrentSelectedRowInfo();
        long id = (long) selectRow.getPrimaryKeyValue();
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), this.getEntityName());
        //手工调整时选择明细成员校验
        if (this.isNeedClickleaf()) {
            if (!dy.getBoolean("isleaf")) {
                getView().showTipNotification(ResManager.loadKDString("请选择明细成员。", "LTreeRListPlugin_0", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // Only READWRITE passes. Any other permission shows a tip and keeps the form open.
            PermEnum permByMemberId = MemberPermHelper.getPermByMemberId(getEntityName(), dy.getLong("model.id"), id, dy.getLong("dimension.id"));
            if (PermEnum.READWRITE.getValue() != permByMemberId.getValue()) {
                getView().showTipNotification(ResManager.loadKDString("您没有当前成员的操作权限，请重新选择。", "LTreeRListPlugin_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        }
        // The loaded member object is given both as return data and to the parent before the form
        // closes.
        this.getView().setReturnData(dy);

        this.getView().returnDataToParent(dy);
        this.getView().close();
    }

    /**
     * True when the parent view's entity is one of six adjustment draft, investment template or
     * adjust-offset entry forms. Only these parents get the leaf and permission checks in click.
     */
    private boolean isNeedClickleaf() {
        //只有需要校验成员仓权限时，才对手动选择明细成员进行校验
        return "bcm_rptadjustdraft_merge".equals(getView().getParentView().getEntityId())
            || "bcm_rptadjustdraft_offset".equals(getView().getParentView().getEntityId())
            || "bcm_rptadjustdraft_adjust".equals(getView().getParentView().getEntityId())
            || "bcm_invsheetttplentrys".equals(getView().getParentView().getEntityId())
            || "bcm_invelimtemplate".equals(getView().getParentView().getEntityId())
            || "bcm_adjustoffset_entry".equals(getView().getParentView().getEntityId());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Checks includesubordinates before the tree is built, so the first filter on the root
        // covers its whole subtree.
        this.getModel().setValue("includesubordinates", true);
        this.initLeftTree();
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

    }

    private void treenodeClick(TreeView tree) {
        TreeView.TreeState state = tree.getTreeState();
        if (state.getFocusNode() != null) {
            // Tree node ids are strings and are parsed to long. With no focused node, the
            // previously cached id stays and is reused by treeRefresh.
            long id = Long.parseLong((String) state.getFocusNode().get("id"));
            this.getPageCache().put(TREELEFTNODECLICK, this.toByteSerialized(id));
        }
        this.treeRefresh();
    }

    /**
     * Loads the model's parent members, optionally limited to one dimension, and excludes
     * storagetype 3. For the IC member tree it also adds ICOEntity and ICNone. Rows are ordered by
     * level and then dseq and handed to the tree builder.
     */
    public void initLeftTree() {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", QCP.equals, getModelId()));
        Long dimId = (Long) this.getFormCustomParam("dimId");
        if (dimId != null) {
            qfBuilder.add(new QFilter("dimension.id", QCP.equals, dimId));
        }
        qfBuilder.and(new QFilter("storagetype", QCP.not_equals, "3"));
        // isleaf = '0' keeps only parent members in the tree. Leaves appear only in the right-hand
        // list.
        QFilter filter = new QFilter("isleaf", QCP.equals, "0");
        if ("bcm_icmembertree".equalsIgnoreCase(getEntityName())) {
            filter.or(new QFilter("number", QCP.in, new String[]{"ICOEntity", "ICNone"}));
        }
        qfBuilder.add(filter);
        DynamicObjectCollection doc = QueryServiceHelper.query(this.getEntityName(),
                "id,name,number,longnumber,parent,isleaf,storagetype,level,dseq", qfBuilder.toArray(), "level,dseq");
        AbstractTreeNode root = ICEntityTreeBuilder.getICEntityTreeNode(doc);
        // When no root can be built, the existing tree nodes are left in place.
        if (root != null) {
            TreeView tree = (TreeView) this.getControl(TREELEFT);
            tree.deleteAllNodes();
            this.buildLeftTree(root);
        }
    }

    private void buildLeftTree(AbstractTreeNode<Object> root) {
        TreeView tree = (TreeView) this.getControl(TREELEFT);
        if (root != null) {
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel(root);
            TreeNode nodeRoot = treemodel.buildEntryTree(tree);
            // Closes nodes up to 999 levels deep, then reopens the top level, so the root starts
            // expanded one level.
            nodeRoot.iterate(999, v -> v.setIsOpened(false));
            nodeRoot.iterate(1, v -> v.setIsOpened(true));
            // A root without children gets no cached id and no click.
            if (root.getChildren() == null) {
                return;
            }
            // Caches the root's id and clicks it, so the list starts filtered to the root.
            this.getPageCache().put(TREELEFTNODECLICK, this.toByteSerialized(root.getId()));
            tree.treeNodeClick("", root.getId());
        }
    }

    /**
     * Collects the numbers of every non-shared entity member in the model. getInvestICQfilter
     * matches IC members under ICEntity against these numbers.
     */
    private Set<String> getOrgLeafBaseMemberNumbers() {
        QFBuilder qfBuilder = new QFBuilder("model", QCP.equals, getModelId());
        qfBuilder.and("storagetype", QCP.not_equals, StorageTypeEnum.SHARE.index);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree",
                "number", qfBuilder.toArray());
        Set<String> numbers = Sets.newHashSet();
        for (DynamicObject dy : doc) {
            numbers.add(dy.getString("number"));
        }
        return numbers;
    }

    private QFilter getInvestICQfilter() {
        // Keeps members under InternalCompany!ICTotal!ICOEntity, plus members under
        // ICTotal!ICEntity whose number is also an entity member number, and then excludes the
        // ICOEntity node itself.
        QFilter qFilter1 = new QFilter("longnumber", QCP.like, "InternalCompany!ICTotal!ICOEntity%");
        QFilter qFilter2 = new QFilter("number", QCP.in, getOrgLeafBaseMemberNumbers());
        qFilter2.and("longnumber", QCP.like, "InternalCompany!ICTotal!ICEntity%");
        qFilter1.or(qFilter2);
        return qFilter1.and("number", QCP.not_equals, "ICOEntity");
    }

    private QFilter getIsindependentOrgFilter(String orgNum) {
        // The org must exist in the entity tree, because its parent's longnumber is read without a
        // null check.
        DynamicObject dot = QueryDimensionServiceHelper.getMemberMsgByNumber(getModelId(), orgNum, "bcm_entitymembertree");
        String longnumber = dot.getDynamicObject("parent").getString("longnumber");
        // When the org's parent is the Entity root, the org's own longnumber is used, so a
        // top-level org searches below itself.
        if ("Entity".equals(longnumber)) {
            longnumber = dot.getString("longnumber");
        }
        QFilter filter = new QFilter("model", QCP.equals, getModelId());
        filter.and("longnumber", QCP.like, longnumber + "!%");
        filter.and("isindependentorg", QCP.equals, 1);
        filter.and("longnumber", QCP.not_equals, longnumber);
        // Returns an IN filter on the numbers of independent organisations below the base
        // longnumber. If none are found, the list is empty.
        DynamicObjectCollection collection = QueryServiceHelper.query("bcm_entitymembertree", "number", new QFilter[]{filter});
        List<String> numbers = new ArrayList<>();
        collection.forEach(e -> numbers.add(e.getString("number")));
        return new QFilter("number", QCP.in, numbers);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Toggling includesubordinates reapplies the filter for the focused node.
        if ("includesubordinates".equals(e.getProperty().getName())) {
            TreeView tree = (TreeView) this.getView().getControl(TREELEFT);
            this.treenodeClick1(tree);
        }
    }


    /**
     * Builds the filter used by the registerListener listener and by treeRefresh. It combines
     * model, non-shared storage type and the optional dimension. With subordinates, it adds the
     * node plus members whose longnumber starts with the node's longnumber and '!', so node A!B
     * gives A!B!%. Without subordinates, it adds the node's direct children, with the node's own
     * id OR-ed on.
     */
    private QFilter addFilter(boolean includeSubordinates) {
        String serial = getPageCache().get(TREELEFTNODECLICK);
        QFilter qFilter = new QFilter("model", QCP.equals, getModelId());
        qFilter.and("storagetype", QCP.not_equals, StorageTypeEnum.SHARE.index);
        Long dimId = (Long) this.getFormCustomParam("dimId");
        if (dimId != null) {
            qFilter.and(new QFilter("dimension.id", QCP.equals, dimId));
        }
        if (StringUtils.isNotEmpty(serial)) {
            long id = (long) deSerializedBytes(serial);
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), getEntityName(), "id,number,longnumber");
            // If the node row cannot be loaded, the direct-children branch is used even when the
            // box is checked.
            if (includeSubordinates && dy != null) {
                qFilter.and(new QFilter("longnumber", QCP.like, (new StringBuilder()).append(dy.getString("longnumber"))
                        .append('!').append("%").toString()).or(new QFilter("number", QCP.equals, dy.getString("number"))));
            } else {
                qFilter.and(new QFilter("parent.id", QCP.equals, id)).or(new QFilter("id", QCP.equals, id));
            }
        }
        return qFilter;

    }

    /**
     * Repeats treenodeClick for checkbox changes from propertyChanged.
     */
    private void treenodeClick1(TreeView tree) {
        TreeView.TreeState state = tree.getTreeState();
        if (state.getFocusNode() != null) {
            long id = Long.parseLong((String) state.getFocusNode().get("id"));
            this.getPageCache().put(TREELEFTNODECLICK, toByteSerialized(id));
        }
        this.treeRefresh();
    }

    private void treeRefresh() {
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        Object hasIncludesubordinates = this.getModel().getProperty("includesubordinates");
        // Reads includesubordinates fresh each time, as the listener registered in registerListener does.
        boolean includeSubordinates = hasIncludesubordinates == null ? true : (Boolean) this.getModel().getValue("includesubordinates");
        QFilter qFilter = addFilter(includeSubordinates);
        billList.setFilter(qFilter);
        // Sets longnumber ordering on the list directly, while each filter event sets dseq.
        billList.setOrderBy("longnumber");
        billList.refresh();
    }
}
