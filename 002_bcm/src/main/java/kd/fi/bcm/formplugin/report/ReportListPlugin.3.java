package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * Report list plugin that reacts to tree clicks, tab selection and filter field changes. Per-tree
 * selections and tree state live in the page cache, keyed by "treeEntity" and the tree cache keys.
 */
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList {

    /**
     * Property names handled as dimension changes; "model" has its own branch. The set has no
     * fixed order, so propertyChangedModelUse gets these keys in no set order.
     */
    private static final Set<String> dimKeys = Sets.newHashSet("scenario",
            "year",
            "period",
            "currency",
            "entity");

    private boolean withoutOrgTree = false;

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String selectedNodeId = (String) e.getNodeId();
        if (selectedNodeId.isEmpty()) {
            // The filter "1" = 0 matches no rows, so an empty node id empties the list instead of
            // showing it unfiltered.
            doRefreshBillList(new QFilter("1", "=", 0));
            return;
        }
        String treeviewId = getPageCache().get("treeEntity");
        // Only the entity tree checks member permission; template and cycle tables clicks skip it.
        if ("treeview_entity".equals(treeviewId) && !isOrgMemberHavePerm(selectedNodeId)) {
            doRefreshBillList(new QFilter("1", "=", 0));
            this.getView().showTipNotification(ResManager.loadKDString("\u60a8\u6ca1\u6709\u5f53\u524d\u64cd\u4f5c\u5bf9\u5e94\u7684\u6210\u5458\u6743\u9650\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", "ReportListPlugin_6", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if ("treeview_entity".equals(treeviewId)) {
            // 记录选中过的组织节点
            TreeModel<AbstractTreeNode<Object>> orgTreeModel = (TreeModel) TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
            List<String> selectnodes = new ArrayList<>();
            if (this.getPageCache().get("selectorgs") != null) {
                selectnodes = (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selectorgs"));
            }
            // Removing before adding keeps each id once and moves the latest click to the end,
            // e.g. [A, B] then clicking A gives [B, A].
            selectnodes.remove(selectedNodeId);
            selectnodes.add(selectedNodeId);
            // Saved before the tree model check, so the click is recorded even when the tree cache
            // is missing.
            getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selectnodes));
            // Without a cached tree model, this returns before the selected id is stored and
            // before the list refreshes.
            if (orgTreeModel == null) {
                return;
            }

            OrgTreeNode orgNode = (OrgTreeNode) orgTreeModel.searchByNodeId(selectedNodeId);
            // An unknown or root node zeroes the counts, but processing goes on.
            if (orgNode == null || orgNode.getParent() == null) {
                setAllLabelZero();
            }

            UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectedNodeId);
            String identification = this.getView().getEntityId();

            if ("bcm_report_list".equals(identification) && orgNode != null) {
                // The merge button shows only for nodes with children; data import stays enabled
                // either way.
                if (orgNode.getChildSize() > 0) {
                    getView().setVisible(true, "btn_report_merge");
                    getView().setEnable(true, "onekeymerge");
                    getView().setEnable(true, "btn_rpadataimport");
                } else {
                    getView().setVisible(false, "btn_report_merge");
                    getView().setEnable(false, "onekeymerge");
                    getView().setEnable(true, "btn_rpadataimport");
                }
            }
            getPageCache().put("entityselectedNodeId", selectedNodeId);
        } else if ("treeview_template".equals(treeviewId)) {
            getPageCache().put("templateselectedNodeId", selectedNodeId);
        } else { // 套表树
            getPageCache().put("ctselectedNodeId", selectedNodeId);
        }

        // Runs only after the selected id for the clicked tree is cached.
        treeNodeClickCache(selectedNodeId, treeviewId);
        this.refreshTreeAndBillList();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        HashMap<String, Long> dimensionMap = new HashMap<>(16);
        // 无组织树时组织也作为过滤维度
        List<String> otherDim = null;
        // These dimensions must all be set before the list can be filtered. Entity is included
        // only when no org tree supplies it.
        if (withoutOrgTree) {
            otherDim = Lists.newArrayList(
                    "model",
                    "scenario",
                    "year",
                    "period",
                    "currency",
                    "entity");
        } else {
            otherDim = Lists.newArrayList(
                    "model",
                    "scenario",
                    "year",
                    "period", "currency");
        }
        String propertyName = e.getProperty().getName();

        // A new model invalidates every per-model cache: permissions, trees, tab info and selected
        // orgs.
        if ("model".equals(propertyName)) {
            this.getPageCache().remove("permMap");
            this.getPageCache().remove("distributemap");
            this.getPageCache().remove("selectorgs");
            this.getPageCache().remove("cache_treetemplate");
            this.getPageCache().remove("cache_treeentity");
            this.getPageCache().remove("tempTabInfo");
            this.getPageCache().remove("orgTabInfo");
            this.getPageCache().remove("cache_treecycletables");
            this.getPageCache().remove("ctTabInfo");
            this.getPageCache().remove("showorgtype");
            this.getPageCache().remove("entityselectedNodeId");

            // Values set between beginInit and endInit do not fire propertyChanged, so resetting
            // these fields does not re-enter this handler. That is why updateView is called
            // explicitly after endInit.
            this.getModel().beginInit();
            this.getModel().setValue("combofield", "me");
            this.getModel().setValue("showorgtype", 4);
            Label orgLabel = (Label) this.getView().getControl("orglabel");
            orgLabel.setText("");
            this.getModel().endInit();

            this.getView().updateView("combofield");
            this.getView().updateView("showorgtype");

            this.getView().updateView("flexpanelap24");

            // Only the first change row is read.
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // Runs before the null check, so it also runs when the model is cleared.
            propertyChangedModelUse(new ArrayList<>(dimKeys));
            if (newValue != null) {
                // Later calls in this request read the model id from this thread cache entry.
                ThreadCache.put("getModelId", newValue.getLong("id"));

                // Without a default currency, the handler stops before the trees are cleared.
                if (!dealCurrencyF7()) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u4f53\u7cfb\u6ca1\u6709\u9ed8\u8ba4\u5e01, \u8bf7\u5347\u7ea7\u4f53\u7cfb\u3002", "ReportListPlugin_5", "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                initCslschemeValue(newValue.getString("id"), false);
                TreeView tree = (TreeView) this.getControl("treeview_entity");
                tree.deleteAllNodes();
                // Only one of the template and cycle tables trees is cleared, depending on the
                // current view.
                tree = (TreeView) this.getControl(isCycleTablesView() ? "treeview_cycletables" : "treeview_template");
                tree.deleteAllNodes();
                this.getPageCache().put("tabSelected", "tabpageap_entity");
                String currentTab = "tabpageap_entity";
                refreshNoSelectedTabTreeCache(currentTab);
                // 用户已选维度齐全时切到组织页签
                if (checkDimOfUserSelected(false)) {
                    Tab tab = (Tab) this.getControl("tabap");
                    tab.selectTab("tabpageap_entity");
                    tab.activeTab("tabpageap_entity");
                    dimensionMap = getF7id(null);
                    // A pending search is reapplied, trimmed and lower-cased, and then the
                    // "noData" flag is dropped.
                    if (this.getPageCache().get("searchValue") != null && !"".equals(this.getPageCache().get("searchValue"))) {
                        searchMember(this.getPageCache().get("searchValue").toLowerCase(Locale.ENGLISH).trim(), true);
                        getPageCache().remove("noData");
                    }
                }
            } else {
                // A cleared model leaves the map null, so the fallback branch below empties the
                // list and zeroes the counts.
                dimensionMap = null;
            }
        } else if (dimKeys.contains(propertyName)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // 维度使用范围
            Boolean isSureReturn = propertyChangedDimUse(propertyName, newValue, false, true);
            // A false result stops all further refreshing.
            if (!isSureReturn) {
                return;
            }
            if (newValue == null) {
                dimensionMap = null;
            } else {
                // The changed dimension comes from newValue, so it is dropped from the list of
                // dimensions still read from the model.
                otherDim.remove(propertyName);
                // F7 id 及对应的维度 id
                dimensionMap = doPrepareDimensionAndMemberId(propertyName, newValue, otherDim);
            }
            // 切换年或期间时刷新公共维度和树
            if (("year".equals(propertyName) || "period".equals(propertyName))
                    && this.getModel().getValue("model") != null && this.getModel().getValue("year") != null && this.getModel().getValue("period") != null) {
                String currentTab = this.getPageCache().get("tabSelected");
                refreshCommonDim();
                refreshNoSelectedTabTreeCache(StringUtil.isEmptyString(currentTab) ? "tabpageap_entity" : currentTab);
                this.refreshTree(null);
            }

            // An entity change replaces the map with the full F7 ids.
            if ("entity".equals(propertyName)) {
                dimensionMap = getF7id(null);
            }

            refreshBillList(dimensionMap);
            // After any dimension change, every status box and "box_all" is checked again.
            setAllCheckbox(true);
            setCheckbox("box_all", true);
        } else if ("box_unweave".equals(propertyName) || "box_weaving".equals(propertyName) || "box_complete".equals(propertyName)
                || "box_commit".equals(propertyName) || "box_back".equals(propertyName)) {

            // "box_all" is true only when all five status boxes are true; each box must hold a
            // non-null Boolean. It is set inside beginInit so its own handler does not fire.
            boolean value = (boolean) this.getModel().getValue("box_unweave") && (boolean) this.getModel().getValue("box_weaving")
                    && (boolean) this.getModel().getValue("box_complete") && (boolean) this.getModel().getValue("box_commit") && (boolean) this.getModel().getValue("box_back");
            this.getModel().beginInit();

            setCheckbox("box_all", value);

            this.getModel().endInit();
            // This is null when any dimension is unset, and the fallback branch then empties the
            // list.
            dimensionMap = getCurrentFilterParam(otherDim);

        } else if ("box_all".equals(propertyName)) {
            // 选择全部的时候，选上所有的
            boolean value = (boolean) this.getModel().getValue("box_all");
            this.getModel().beginInit();
            setAllCheckbox(value);
            this.getModel().endInit();
            dimensionMap = getCurrentFilterParam(otherDim);
        } else if ("cslscheme".equals(propertyName)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // 记录用户选择的体系
            saveUserChangedCslscheme(newValue);
            // Without an org tree, the entity is a filter dimension, so a scheme change clears it.
            if (withoutOrgTree) {
                this.getModel().setValue("entity", null);
            }
            // A cleared scheme falls through to the fallback branch, which empties the list.
            if (newValue != null) {
                refreshTree(null);
                refreshBillList(getF7id(null));
                return;
            }
        }
        // With no complete filter map, only display options are handled here. Any other property
        // empties the list.
        if (dimensionMap == null || dimensionMap.size() == 0) {
            if ("combofield_ct".equals(propertyName)) {
                ChangeData[] changeSet = e.getChangeSet();
                String newValue = (String) changeSet[0].getNewValue();
                this.getPageCache().put("showcttype", newValue);
                refreshBillList(getF7id(null));
            } else if ("combofield".equals(propertyName)) { // 下属组织入口
                ChangeData[] changeSet = e.getChangeSet();
                String newValue = (String) changeSet[0].getNewValue();
                String oldValue = (String) changeSet[0].getOldValue();
                // The old value is cached before asking for confirmation.
                this.getPageCache().put("oldValue", oldValue);
                // The level options take effect only in their confirmation callbacks; "me"
                // refreshes at once.
                if ("alllevel".equals(newValue)) { // 所有下级
                    checkmodel();
                    this.getView().showConfirm(ResManager.loadKDString("\u542f\u7528\u5305\u542b\u6240\u6709\u4e0b\u7ea7\u7684\u9009\u9879\u53ef\u80fd\u4f1a\u7b49\u5f85\u8f83\u957f\u65f6\u95f4\uff0c\u786e\u5b9a\u542f\u7528\uff1f", "ReportListPlugin_7", "fi-bcm-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("allsubordinate_comfirm", this));

                } else if ("directlevel".equals(newValue)) { // 直接下级
                    checkmodel();
                    this.getView().showConfirm(ResManager.loadKDString("\u542f\u7528\u5305\u542b\u76f4\u63a5\u4e0b\u7ea7\u7684\u9009\u9879\u53ef\u80fd\u4f1a\u7b49\u5f85\u8f83\u957f\u65f6\u95f4\uff0c\u786e\u5b9a\u542f\u7528\uff1f", "ReportListPlugin_8", "fi-bcm-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("directLevel_comfirm", this));

                } else if ("allleaf".equals(newValue)) { // 所有末级
                    checkmodel();
                    this.getView().showConfirm(ResManager.loadKDString("\u542f\u7528\u5305\u542b\u6240\u6709\u672b\u7ea7\u7684\u9009\u9879\u53ef\u80fd\u4f1a\u7b49\u5f85\u8f83\u957f\u65f6\u95f4\uff0c\u786e\u5b9a\u542f\u7528\uff1f", "ReportListPlugin_85", "fi-bcm-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("allleaf_comfirm", this));

                } else if ("me".equals(newValue)) {
                    refreshBillList(getF7id(null));
                }
            } else if ("showorgtype".equals(propertyName)) { // 组织显示类型
                String showType = (String) this.getModel().getValue("showorgtype");
                this.getPageCache().put("showorgtype", showType);
                this.refreshTree(null);
            } else if ("showtmptype".equals(propertyName) || "showcttype".equals(propertyName)) { // 模板显示类型
                ChangeData[] changeSet = e.getChangeSet();
                String showType = (String) changeSet[0].getNewValue();
                this.getPageCache().put(propertyName, showType);
                this.refreshTree(null);
            } else {
                BillList billList = (BillList) this.getView().getControl("billlistap");
                billList.setFilter(new QFilter("1", "=", 0));
                billList.refresh();
                setAllLabelZero();
            }
        } else {
            refreshBillList(dimensionMap);
        }
    }

    /**
     * 按当前页签刷新标签文本和当前树标识
     *
     * @param currentTab tabpageap_entity表示组织页签,否则为模板或套表页签
     */
    private void refreshTabInfo(String currentTab) {

        // 更新组织或者模板标签
        if ("tabpageap_entity".equals(currentTab)) {
            // On the entity tab, this label shows the template or cycle tables selection from the
            // other tab.
            Label orgLabel = (Label) this.getView().getControl("templatelabel");
            if (orgLabel != null) {
                String tempMessage = ResManager.loadKDString("\u6a21\u677f\uff1a", "ReportListPlugin_9", "fi-bcm-formplugin", new Object[0]);
                String ctMessage = ResManager.loadKDString("\u5957\u8868", "ReportListPlugin_112", "fi-bcm-formplugin", new Object[0]);
                orgLabel.setText((isCycleTablesView() ? ctMessage : tempMessage) + getTabInfo(isCycleTablesView() ? "ctTabInfo" : "tempTabInfo").name);
            }
            getPageCache().put("treeEntity", "treeview_entity");
            getView().setEnable(true, "onekeymerge");
        } else if ("tabpageap_template".equals(currentTab) || "tabpageap_cycletables".equals(currentTab)) {
            Label orgLabel = (Label) this.getView().getControl(isCycleTablesView() ? "orglabel_ctview" : "orglabel");
            if (orgLabel != null) {
                orgLabel.setText(String.format(ResManager.loadKDString("\u7ec4\u7ec7\uff1a%s", "ReportListPlugin_113", "fi-bcm-formplugin", new Object[0]), getTabInfo("orgTabInfo").name));
            }
            // "treeEntity" picks which branch treeNodeClick takes.
            getPageCache().put("treeEntity", isCycleTablesView() ? "treeview_cycletables" : "treeview_template");
            getView().setEnable(false, "onekeymerge");
        }
    }

    /**
     * Box keys are "box_" plus each status number; setCheckbox skips keys with no matching
     * property.
     */
    private void setAllCheckbox(boolean value) {
        for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
            setCheckbox("box_" + reportStatusEnum.number(), value);
        }
    }

    private void setCheckbox(String key, boolean value) {
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        IDataEntityProperty iDataEntityProperty = properties.get(key);
        // A status with no checkbox property is ignored.
        if (iDataEntityProperty == null) {
            return;
        }
        this.getModel().setValue(key, value);
        this.getView().updateView(key);
    }

    /**
     * 所有标签显示为0
     */
    private void setAllLabelZero() {
        for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
            setCount("lab_" + reportStatusEnum.number(), 0);
        }
        // The total label is zeroed along with the per-status labels.
        setCount("lab_all", 0);
    }


    /**
     * 获取当前过滤维度的成员ID及维度ID
     */
    protected HashMap<String, Long> getCurrentFilterParam(List<String> filters) {

        // Returns null as soon as any listed dimension is unset, and the partial map is discarded.
        // Member ids go under "<key>f7id". Dimension ids go under "bcm_<key>membertree", except
        // year, which uses "bcm_fymembertree". For example, period gives "periodf7id" and
        // "bcm_periodmembertree", while model gives only "modelf7id".
        HashMap<String, Long> map = new HashMap<>(16);
        for (String key : filters) {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(key);
            if (dynamicObject == null) {
                return null;
            } else {
                map.put(key + "f7id", dynamicObject.getLong("id"));//成员ID
                if ("year".equals(key)) {
                    map.put("bcm_fymembertree", dynamicObject.getLong("dimension.id"));
                } else if (!"model".equals(key)) {
                    map.put("bcm_" + key + "membertree", dynamicObject.getLong("dimension.id"));//维度ID
                } else {
                    if ("version".equals(key)) {
                        map.put("bcm_eb_" + key + "membertree", dynamicObject.getLong("dimension.id"));//维度ID
                    }
                }
            }
        }

        return map;
    }

    /**
     * 获取当前参数的某个属性值，如编码+名称
     */
    protected HashMap<String, String> getCurrentFilterParam(List<String> filters, String filtField) {
        // Same null rule; values are the named field's string for each dimension.
        HashMap<String, String> map = new HashMap<>();
        for (String key : filters) {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(key);
            if (dynamicObject == null) {
                return null;
            } else {
                map.put(key, dynamicObject.getString(filtField));
            }
        }
        return map;
    }

    /**
     * 获取当前参数的id值
     */
    private Map<String, Long> getCurrentFilterParamId(List<String> filters) {

        // Same null rule; member ids are keyed by the plain property name.
        Map<String, Long> map = new HashMap<>(16);
        for (String key : filters) {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(key);
            if (dynamicObject == null) {
                return null;
            } else {
                map.put(key, dynamicObject.getLong("id"));//成员ID
            }
        }
        return map;
    }

}
