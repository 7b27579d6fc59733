package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.serviceHelper.CslSchemeServiceHelper;
import kd.fi.bcm.business.upgrade.StoredMemberFetch;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.DimShowPropertyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.ebApproveFlow.TreeSearchUtil;
import kd.fi.bcm.formplugin.util.TreeEntryNewUtil;

public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener {

    private static final WatchLogger log                = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);
    /**
     * Page-cache key holding the id of the selected dimension.
     */
    protected static String          dimensionCacheKey  = "select";

    /**
     * Page-cache key holding the member entity id of the current dimension, such as
     * "bcm_accountmembertree".
     */
    protected static String          memberformCacheKey = "memberformCache";

    private static String            userDefineDimNums  = "userDefineDimNums";

    /**
     * The list is built once per page and kept serialized in the page cache. Later calls
     * deserialize the cached value without querying again. Order follows dseq.
     */
    private List<String> getUserDimNums() {
        String str = getPageCache().get(userDefineDimNums);
        List<String> userDimNums = new ArrayList<>();
        if (str == null) {
            QFilter isSys = new QFilter("issysdimension", "=", false);// 用户维度
            QFilter qModel = new QFilter("model", "=", getPageCache().get("KEY_MODEL_ID"));
            DynamicObjectCollection userDefines = QueryServiceHelper.query("bcm_dimension", "number,dseq,issysdimension", new QFilter[] { qModel, isSys }, "dseq");

            str = cacheUserDimNums(userDefines);
        }
        userDimNums = (List<String>) ObjectSerialUtil.deSerializedBytes(str);
        return userDimNums;

    }

    private String cacheUserDimNums(DynamicObjectCollection userDefines) {
        List<String> userDimNums = new ArrayList<>();
        for (DynamicObject dy : userDefines) {
            // Excludes the "Extends" dimension and, again, any system dimension, whatever the
            // query filter returned.
            if (!"Extends".equals(dy.get("number")) && !dy.getBoolean("issysdimension")) {
                userDimNums.add(dy.getString("number"));
            }
        }
        getPageCache().put(userDefineDimNums, ObjectSerialUtil.toByteSerialized(userDimNums));// 用户自定义维度
        return ObjectSerialUtil.toByteSerialized(userDimNums);
    }

    private void sychDimMember() {
        FormShowParameter formShow = new FormShowParameter();
        formShow.setFormId("bcm_sycndimensionmember");
        formShow.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShow.getOpenStyle().setTargetKey("_submaintab_");
        getView().showForm(formShow);
    }

    private void dimensionOrgView() {
        String dimensionID = getPageCache().get(dimensionCacheKey);
        String modelID = getPageCache().get("KEY_MODEL_ID");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_dimensionorgview");
        showParameter.setCustomParam("membermodel", "bcm_entitymembertree");
        showParameter.setCustomParam("dimensionId", dimensionID);
        showParameter.setCustomParam("KEY_MODEL_ID", modelID);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * Returns an empty string only when at least one member is found, none has the number
     * "ICOEntity", and no entity-tree member of the current model shares a number with them. Any
     * other result is the message to show, including when the query finds no members.
     */
    private String checkIcmember(List<Long> memberIds, String entityId) {
        String selectFields = "number,storagetype,parent,level";
        QFilter filter = new QFilter("id", "in", memberIds);
        QFilter[] filters = {filter};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entityId, selectFields, filters, "");
        if (dcs.size() > 0) {
            Set<String> numbers = dcs.stream().map(doc -> doc.getString("number")).collect(Collectors.toSet());
            if (numbers.contains("ICOEntity")) {
                return ResManager.loadKDString("不可删除预置成员。", "DimensionDisplayList_151", "fi-bcm-formplugin");
            }
            QFilter orgFilter = new QFilter("number", "in", numbers).and("model", "=", getModelId());
            boolean existOrg = QueryServiceHelper.exists("bcm_entitymembertree", orgFilter.toArray());
            if (!existOrg) {
                return "";
            }
        }
        return ResManager.loadKDString("已与组织关联，不允许删除。", "DimensionDisplayList_156", "fi-bcm-formplugin");
    }

    /**
     * The model with report type "9" holds the preset public dimensions. Its absence is a business
     * error, not a null return.
     */
    private String getGloableModel() {
        QFilter qf = new QFilter("reporttype", "=", "9");
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter[] { qf });
        if (model != null)
            return model.getString("id");
        else
            throw new KDBizException(ResManager.loadKDString("无预置公有维度, 请检查。", "DimensionDisplayList_157", "fi-bcm-formplugin"));
    }

    /**
     * Only acts for account members. For each loaded member whose storage type is STORAGE, it
     * deletes the bcm_structofaccountp record named by its accountpart_id. Members of other
     * storage types keep theirs.
     */
    private void deleteAccountpart(Object[] pks) {
        if (pks != null && pks.length > 0) {
            String menberentityid = getPageCache().get(memberformCacheKey);
            if ("bcm_accountmembertree".equals(menberentityid)) {
                DynamicObjectType dtType = BusinessDataServiceHelper.newDynamicObject(menberentityid).getDataEntityType();
                Object[] pksLong = Arrays.stream(pks).map(x -> LongUtil.toLong(x)).toArray();
                DynamicObject[] records = BusinessDataServiceHelper.load(pksLong, dtType);
                pks = Arrays.asList(records).stream().filter(x -> StorageTypeEnum.STORAGE.index.equals(x.getString("storagetype"))).map(item -> item.get("accountpart_id")).collect(Collectors.toList()).toArray();
                DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject("bcm_structofaccountp").getDataEntityType(), pks);
            }
        }
    }

    /**
     * Applies only to the entity dimension. Adding a child is refused when any entity member of
     * this model names the selected member as its control organization.
     */
    private void checkCtrlOrgNumber(String dimensionID, String selectMemberId) {
        DynamicObject dimension = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(dimensionID), "bcm_dimension");
        String dimensionNum = dimension.getString("number");
        if (dimensionNum.equals(DimTypesEnum.ENTITY.getNumber())) {
            DynamicObject member = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(selectMemberId), "bcm_entitymembertree");
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model.id", "=", getModelId());
            qfBuilder.add("ctrlorg", "=", member.getLong("id"));
            DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "ctrlorg", qfBuilder.toArray());
            if (org != null) {
                throw new KDBizException(ResManager.loadKDString("当前组织已被其他组织成员设置为控股组织，不可新增该组织成员的下级。", "DimensionDisplayList_158", "fi-bcm-formplugin"));
            }
        }
    }

    /**
     * Builds the scheme tree and selects a node. The page-cache click wins, then the "cslschemeId"
     * form parameter. With neither, the first enabled node of type 1 is chosen, or the root, and
     * remembered in the page cache. A KDBizException disables adding schemes and is shown instead
     * of thrown.
     */
    protected void buildCslTree() {
        TreeView treeView = this.getControl("cslschemetree");
        long modelId = getModelId();
        // Model id 0 means no model is chosen, so the tree is left empty.
        if (modelId == 0L) {
            return;
        }
        try {
            TreeNode root = CslSchemeServiceHelper.addTreeNode2TreeView(modelId, true, treeView);
            IPageCache pageCache = this.getPageCache();
            String schemeId = pageCache.get("csltreenodeclick");
            pageCache.put("cache_root", root.getId());
            if (StringUtils.isEmpty(schemeId)) {
                schemeId = (String) getFormCustomParam("cslschemeId");
            }
            TreeNode node = root;
            List<TreeNode> nodeList = TreeSearchUtil.getNodeList(root);
            if (schemeId == null) {
                for (TreeNode tn : nodeList) {
                    DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(tn.getId()), "bcm_cslscheme");
                    if (scheme != null && scheme.getBoolean("isenable") && scheme.getInt("nodetype") == 1) {
                        node = tn;
                        break;
                    }
                }
                pageCache.put("csltreenodeclick", node.getId());
            } else {
                // An id that matches no node leaves the root selected.
                for (TreeNode tn : nodeList) {
                    if (tn.getId().equals(schemeId)) {
                        node = tn;
                        break;
                    }
                }
            }
            treeView.expand(root.getId());
            treeView.focusNode(node);
            // Simulates a click so the member grid loads for the chosen node.
            treeView.treeNodeClick(node.getParentid(), node.getId());
            this.getView().setEnable(true, "baritemaddscheme");
        } catch (KDBizException ex) {
            this.getView().setEnable(false, "baritemaddscheme");
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    private void addCslSchemeGroup() {
        if (StringUtils.isEmpty(getPageCache().get("KEY_MODEL_ID")) || getPageCache().get("KEY_MODEL_ID").equals("0")) {
            getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return;
        }
        TreeView treeView = this.getControl("cslschemetree");
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        if (Objects.isNull(focusNodeId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择组织视图分类。", "DimensionDisplayList_159", "fi-bcm-formplugin"));
            return;
        }
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(focusNodeId, "bcm_cslscheme");
        // Node type 1 is an organization view, and categories cannot be nested under it. Every
        // other type opens the category form with the focused node as parent.
        if (scheme.getInt("nodetype") == 1) {
            getView().showTipNotification(ResManager.loadKDString("组织视图下不可新增分类。", "DimensionDisplayList_160", "fi-bcm-formplugin"));
        } else {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCaption(ResManager.loadKDString("组织视图分类", "CslSchemeListPlugin_161", "fi-bcm-formplugin"));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("bcm_cslscheme");
            parameter.setCustomParam("parent", focusNodeId);
            parameter.setCustomParam("model", getModelId());
            parameter.setCloseCallBack(new CloseCallBack(this, "btnaddgroup"));
            getView().showForm(parameter);
        }

    }

    private void editCslSchemeGroup() {
        TreeView treeView = this.getControl("cslschemetree");
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        if (Objects.isNull(focusNodeId)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择需要修改的组织视图或分类", "DimensionDisplayList_162", "fi-bcm-formplugin"));
            return;
        }
        // The tree can be stale, so the record is checked to still exist before it is opened for
        // editing.
        if (!QueryServiceHelper.exists("bcm_cslscheme", focusNodeId)) {
            getView().showTipNotification(ResManager.loadKDString("该组织视图或分类已经不存在，请刷新或重新打开维度管理。", "DimensionDisplayList_163", "fi-bcm-formplugin"));
            return;
        }
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("bcm_cslscheme");
        baseShowParameter.setPkId(focusNodeId);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "btneditgroup"));
        baseShowParameter.setStatus(OperationStatus.EDIT);
        this.getView().showForm(baseShowParameter);
    }

    private void delCslSchemeGroup() {
    }

    private void cslTreeNodeClick(TreeView cslTree) {
        // Entries are cleared first so rows from the previously clicked node never remain when the
        // new query returns fewer or no rows.
        this.getModel().deleteEntryData("treeentryentity");
        TreeView.TreeState state = cslTree.getTreeState();

        if (state.getFocusNode() != null) {
            TreeView dimTree = this.getView().getControl("treeviewap");
            String dimensionID = getSelectDimensionId(dimTree);
            String menberentity = "bcm_entitymembertree";
            QFBuilder memberFilters = new QFBuilder();
            memberFilters.add("model", "=", LongUtil.toLong(getPageCache().get("KEY_MODEL_ID")));
            memberFilters.add("status", "!=", "A");
            QFilter qcd = new QFilter("dimension", "=", LongUtil.toLong(dimensionID));
            memberFilters.add(qcd);
            // Keeps only members with no business-change expiry date. Status "A" members are
            // excluded as well.
            memberFilters.add(QFilter.isNull("bizchangerds.bizexpdate"));

            QFilter membersCurfilter = new QFilter("id", "=", state.getFocusNode().get("id"));

            // A focus node with an empty or "0" parent is the tree root. The root shows levels 1
            // and 2 across every enabled scheme the user may see. A child node shows levels 2 and
            // 3 of that one scheme only.
            if (StringUtils.isEmpty(state.getFocusNode().get("parentid").toString()) || "0".equals(state.getFocusNode().get("parentid").toString())) {
                memberFilters.add("level", "in", Arrays.asList(1, 2));
                QFilter qFilter = new QFilter("model", "=", LongUtil.toLong(getPageCache().get("KEY_MODEL_ID")));
                qFilter.and("isenable", "=", "1");
                DynamicObjectCollection dyc = QueryServiceHelper.query("bcm_cslscheme", "id", qFilter.toArray());

                // Filtering by permission happens before the ids are collected, so schemes the
                // user cannot see contribute no members.
                CslSchemeServiceHelper.filterByPerm(dyc, LongUtil.toLong(getPageCache().get("KEY_MODEL_ID")));

                List<Long> cslschemeIds = dyc.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                // Id 0 also brings in members not bound to any scheme. Without it those members
                // would disappear from the root view.
                cslschemeIds.add(0L);
                memberFilters.add("cslscheme", "in", cslschemeIds);
            } else {
                memberFilters.add("level", "in", Arrays.asList(2, 3));
                memberFilters.add("cslscheme", "=", ConvertUtil.convertStrToLong(state.getFocusNodeId()));
            }

            getPageCache().put("csltreenodeclick", state.getFocusNodeId());

            String selectMemberFields = getSelectMemberFields(menberentity);
            DynamicObjectCollection members = QueryServiceHelper.query(menberentity, selectMemberFields, memberFilters.toArray(), "dseq");
            setRateEntityLast(members);

            // Loads extra members by id with the same fields as the main query, so rows fetched
            // later have the same columns.
            StoredMemberFetch fetch = ids -> {
                QFilter[] filters = { new QFilter("id", "in", ids) };
                return QueryServiceHelper.query(menberentity, selectMemberFields, filters, null).toArray(new DynamicObject[0]);
            };

            // With no members, the row-editing buttons are disabled and the method returns early.
            // This also skips the updateView call at the end.
            if (members.size() == 0) {
                this.getView().setEnable(false, "baritemdel", "baritemcut", "baritempaste", "baritemup", "baritemdowm");
                return;
            } else {
                this.getView().setEnable(true, "baritemdel", "baritemcut", "baritempaste", "baritemup", "baritemdowm");
            }

            String appId = this.getView().getFormShowParameter().getAppId();
            List<String> properties = getProperties(menberentity, appId);
            TreeEntryGrid treeEntry = this.<TreeEntryGrid> getControl("treeentryentity");

            String keepTree = getPageCache().get("keepTree");
            Long parentId = 0L;

            String id = state.getFocusNode().get("parentid").toString();
            if (!StringUtils.isEmpty(id) && !"0".equals(id)) {
                // For a scheme node, the parent of the first level-2 member is taken as the
                // subtree root. A result of 0 means no level-2 member carries a parent, so the
                // members are logged and loading stops before the grid is rebuilt.
                Optional<Long> first = members.stream().filter(x -> x.getInt("level") == 2).map(x -> x.getLong("parent")).findFirst();
                parentId = first.orElse(0L);
                if (0L == parentId) {
                    log.error(members.toString());
                    this.getView().showTipNotification(ResManager.loadKDString("数据错误：找不到根节点。", "DimensionDisplayList_169", "fi-bcm-formplugin"));
                    return;
                }
            }

            updateMember(menberentity, memberFilters.toArray(), selectMemberFields);

            TreeEntryNewUtil.newTreeEntry(getModel(), members, properties, fetch);

            treeEntry.setCollapse(true);
            treeEntry.expandOne(0);
            // 组织成员
            DimShowPropertyEnum showpro = DimShowPropertyEnum.getEnumBySign(menberentity, appId);
            DimShowPropertyEnum allp = DimShowPropertyEnum.getEnumBySign("all", appId);
            this.getView().setVisible(false, allp.getShowlist());
            this.getView().setVisible(true, showpro.getShowlist());

            // The expanded-node list survives only when "keepTree" is exactly "true"; any other
            // value resets it.
            if (!"true".equals(keepTree)) {
                getPageCache().put("expendIds", null);
            }

            List<String> list = new ArrayList<>();
            // Hides the "cycle" field through a client action after the server-side visibility
            // switch above.
            list.add("cycle");
            Map<String, Object> visableMap = new HashMap<>();
            visableMap.put("visible", false);
            visableMap.put("keys", list.toArray());
            getClientViewProxy().addAction("setVisible", visableMap);
            treeEntry.selectRows(0);
        }
        this.getView().updateView("treeentryentity");
    }

    private void addScheme() {
        if (StringUtils.isEmpty(getPageCache().get("KEY_MODEL_ID")) || getPageCache().get("KEY_MODEL_ID").equals("0")) {
            getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return;
        }
        TreeView treeView = this.getControl("cslschemetree");
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        // When the focused node is a view or no longer exists, the parent is cleared so the new
        // view is created without a category.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(focusNodeId), "bcm_cslscheme", "nodetype");
        if (scheme == null || scheme.getInt("nodetype") == 1) {
            focusNodeId = null;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(ResManager.loadKDString("组织视图基本信息", "DimensionDisplayList_170", "fi-bcm-formplugin"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bcm_cslscheme");
        parameter.setCustomParam("parent", focusNodeId);
        parameter.setCustomParam("model", getModelId());
        parameter.setCustomParam("isScheme", true);
        // Shares the "btneditgroup" callback key with editing, so both closings are handled the
        // same way.
        parameter.setCloseCallBack(new CloseCallBack(this, "btneditgroup"));
        getView().showForm(parameter);
    }
}
