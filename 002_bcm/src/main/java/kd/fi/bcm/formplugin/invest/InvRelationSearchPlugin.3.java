package kd.fi.bcm.formplugin.invest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.shareholder.ShareHoldingCalcService;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.util.FormShowUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 投资关系查询
 *
 */
public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener, TabSelectListener, TreeNodeClickListener, IRefreshList, RowClickEventListener {

    /**
     * 计算股权关系
     *
     */
    private boolean calculateShareRela(int calcType, int calcRange, boolean checkCtrlOrgSetting) {
        String model = getPageCache().get("KEY_MODEL_ID");
        Long scenario = ((Long) this.getModel().getValue("scenario_id"));
        Long year = ((Long) this.getModel().getValue("year_id"));
        Long period = ((Long) this.getModel().getValue("period_id"));
        // Long compared with 0 is unboxed, so each of these ids must be non-null here. When any
        // value is missing, calcType 3 returns true without a message, while every other type
        // shows the tip and returns false.
        if (StringUtils.isEmpty(model) || scenario == 0 || year == 0 || period == 0) {
            if (calcType != 3) {
                this.getView().showTipNotification(ResManager.loadKDString("体系，情景，财年，期间不能为空。", "InvRelationSearchPlugin_11", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
            return true;
        }
        String selectedNodeId = this.getPageCache().get("nodeSelected");
        TreeModel<? extends AbstractTreeNode<Object>> treeModel = TreeModel.toTreeModel(this.getPageCache(), "cache_treeentity");
        Set<String> orgShareNodes = new HashSet<>(16);
        Set<Long> orgNodes = new HashSet<>(16);
        // Range 3 takes the whole subtree under the selected node. Other ranges keep only the
        // selected node itself, because the predicate matches its own id.
        if(calcRange == 3) {
            // Share-type members are gathered by number rather than id, since their storage ids
            // are looked up by number below.
            orgShareNodes = treeModel
                    .seekAllChildren(selectedNodeId, p -> StringUtils.isNotEmpty(p.getId()) && StorageTypeEnum.isShare(((OrgTreeNode) p).getStoragetype()))
                    .stream().map(t -> (((OrgTreeNode) t).getNumber())).collect(Collectors.toSet());

            orgNodes = treeModel
                    .seekAllChildren(selectedNodeId, p -> StringUtils.isNotEmpty(p.getId()) && !StorageTypeEnum.isShare(((OrgTreeNode) p).getStoragetype()))
                    .stream().map(t -> (LongUtil.toLong(t.getId()))).collect(Collectors.toSet());
            // Adds the storage ids behind the share members, so orgNodes holds the ids of both
            // plain and share members.
            orgNodes.addAll(InvestServiceHelper.selectStorageIds(orgShareNodes,this.getModelId()));
        }else {
            orgShareNodes = treeModel
                    .seekAllChildren(selectedNodeId, p -> p.getId().equals(selectedNodeId) && StorageTypeEnum.isShare(((OrgTreeNode) p).getStoragetype()))
                    .stream().map(t -> (((OrgTreeNode) t).getNumber())).collect(Collectors.toSet());

            orgNodes = treeModel
                    .seekAllChildren(selectedNodeId, p -> p.getId().equals(selectedNodeId) && !StorageTypeEnum.isShare(((OrgTreeNode) p).getStoragetype()))
                    .stream().map(t -> (LongUtil.toLong(t.getId()))).collect(Collectors.toSet());
            orgNodes.addAll(InvestServiceHelper.selectStorageIds(orgShareNodes,this.getModelId()));
        }


        //控股公司设置为0
        if (checkCtrlOrgSetting && StringUtils.isNotEmpty(selectedNodeId) &&
                QueryServiceHelper.exists("bcm_entitymembertree",
                        QFilter.of("id = ?", Long.valueOf(selectedNodeId))
                                .and("ctrlorg", "=", Long.valueOf(0L))
                                .toArray())) {
            this.getView().showTipNotification(ResManager.loadKDString("当前组织未设置控股公司。", "InvRelationSearchPlugin_10", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        try {
            if (selectedNodeId != null) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(selectedNodeId), "bcm_entitymembertree", "number");
                String parentNumber = dynamicObject.getString("number");
                // Runs only when a node is selected; with no selection nothing is calculated and
                // the method still returns true.
                ShareHoldingCalcService service = new ShareHoldingCalcService((Long.parseLong(model)), scenario, year, period, parentNumber)
                        .setCalcType(calcType)
                        .setCalcRange(calcRange)
                        .setOrgUnitIdLists(orgNodes.stream().map(t -> String.valueOf(t))
                                .collect(Collectors.toList()));
                service.calcShareHolding(this);
            }
        } catch (Throwable e) {
            this.getView().showErrorNotification(ThrowableHelper.toString(e));
            return false;
        }
        return true;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        if ("btn_save".equals(itemKey)) {
            // The proportion check runs before the merge-data check, so an invalid proportion
            // never triggers the reload below.
            if(!validatorProportion()){
                return;
            }
            // Saving is refused once the org's flow is submitted. The merge entry is reloaded from
            // storage, which discards the user's edits to the merge data source.
            if(validatorMergeData()){
                this.getModel().deleteEntryData("mergeentry");
                loadMergeData();
                this.getView().showTipNotification(ResManager.loadKDString("该组织的默认币已提交或已归档，不能修改合并数据来源。", "MergeDataSetListPlugin_3", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // Relations, merge data set and structure info are saved in this order. The list is
            // rebuilt only after all three, and then the dirty flag is cleared.
            saveData();
            saveMergeDataSet();
            saveMergeStructInfo();
            rebuildList();
            getModel().setDataChanged(false);
        } else if ("btn_refresh".equals(itemKey)) {
            if (this.getDataChanged()) {
                String msg = ResManager.loadKDString("有未保存的数据，是否继续操作", "InvRelationSearchPlugin_6", "fi-bcm-formplugin", new Object[0]);
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refreshPage", this));
            } else {
                refreshPage();
            }
        } else if ("btn_recalculate".equals(itemKey)) {
            String selectedNodeId = this.getPageCache().get("nodeSelected");
            TreeModel<? extends AbstractTreeNode<Object>> treeModel = TreeModel.toTreeModel(this.getPageCache(), "cache_treeentity");
            // The tree root cannot be recalculated; a real org node must be selected.
            if(null == selectedNodeId || StringUtils.isEmpty(selectedNodeId) || treeModel.getRoot().getId().equals(selectedNodeId)){
                this.getView().showTipNotification(ResManager.loadKDString("请选择重算的组织。", "InvRelationSearchPlugin_42", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_recalculateform");
            showParameter.setCloseCallBack(new CloseCallBack(this,"bcm_recalculateform"));
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            FormShowUtil.openDynamicPage(this.getView(),"bcm_recalculateform",null,new CloseCallBack(this,"bcm_recalculateform"));
        }else if ("btn_mergemethod".equals(itemKey)) {
            if(null == this.getModel().getValue("model")){
                this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "InvRelationSearchPlugin_57", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("model", getModelId());
            FormShowUtil.openDynamicPage(this.getView(), "bcm_methodsetting", paramMap, new CloseCallBack(this, "bcm_methodsetting"));
        } else if ("btn_import".equals(itemKey)) {
            String str = ResManager.loadKDString("股权关系查询", "InvRelationSearchPlugin_13", "fi-bcm-formplugin", new Object[0]);
            super.invokeOperation("bcm_invrelation", "kd.fi.bcm.formplugin.invest.InvRelationSearchImportPlugin",str,"importdataback");
        } else if ("btn_export".equals(itemKey)) {
            super.exportData("bcm_invrelation", getQFilter());
        }else if ("structimport".equals(itemKey)) {
            String str = ResManager.loadKDString("合并架构信息", "InvRelationSearchPlugin_18", "fi-bcm-formplugin", new Object[0]);
            super.invokeOperation("bcm_mergestructinfo", "kd.fi.bcm.formplugin.invest.MergeStructImportPlugin", str, "importdataback");
        } else if ("structexport".equals(itemKey)) {
            String title = ResManager.loadKDString("合并架构信息导出", "InvRelationSearchPlugin_52", "fi-bcm-formplugin", new Object[0]);
            FormShowUtil.openDynamicPage(this.getView(), title, "bcm_mergeinfoexport", null, new CloseCallBack(this, "structexport_confirm"));
        }else if ("nodeimport".equals(itemKey)) {
            String str = ResManager.loadKDString("合并节点信息", "InvRelationSearchPlugin_50", "fi-bcm-formplugin", new Object[0]);
            super.invokeOperation("bcm_mergesetentity", "kd.fi.bcm.formplugin.invest.MergeNodeImportPlugin", str, "importdataback");
        } else if ("nodeexport".equals(itemKey)) {
            String title = ResManager.loadKDString("合并节点信息导出", "InvRelationSearchPlugin_51", "fi-bcm-formplugin", new Object[0]);
            FormShowUtil.openDynamicPage(this.getView(), title, "bcm_mergeinfoexport", null, new CloseCallBack(this, "nodeexport_confirm"));
        } else if ("btn_exit".equals(itemKey)) {
            // Closes directly only when both the plugin's own change flag and the model's change
            // flag are clear.
            if (!this.getDataChanged() && !getModel().getDataChanged()) {
                this.getView().close();
            } else {
                this.getView().showConfirm(ResManager.loadKDString("有未保存的数据，是否继续操作", "InvRelationSearchPlugin_6", "fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("exitTip", this));
            }
        } else if (itemKey.startsWith("addentry")) {
            checkDim();
            addRow(itemKey);
        } else if (itemKey.startsWith("btn_linktemp")) {
            openTempList(itemKey);
        } else if ("btn_copydata".equals(itemKey)) {
            checkDim();
            DynamicObject dyYear = (DynamicObject) this.getModel().getValue("year");
            DynamicObject dyPeriod = (DynamicObject) this.getModel().getValue("period");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_mergestructcopy");
            String title = String.format(ResManager.loadKDString("从其他期间复制到%1$s%2$s", "InvRelationSearchPlugin_14",
                    "fi-bcm-formplugin", new Object[0]), dyYear.getString("name"), dyPeriod.getString("name"));
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("model", getModelId());
            paramMap.put("scenario", (Long) this.getModel().getValue("scenario_id"));
            paramMap.put("year", (Long) this.getModel().getValue("year_id"));
            paramMap.put("period", (Long) this.getModel().getValue("period_id"));
            FormShowUtil.openDynamicPage(this.getView(), title, "bcm_mergestructcopy", paramMap, new CloseCallBack(this, "bcm_mergestructcopy"));
        } else if (itemKey.startsWith("showdelete")) {
            openDeleteList(itemKey);
        } else if ("bar_invrelation".equals(itemKey)) {
            openInvRelation();
        } else if ("set_invrelation".equals(itemKey)) {
            openInvRelation();
        }
    }

    /**
     * 验证 是否能修改合并数据来源
     */
    private boolean validatorMergeData(){
        // Only checks when the merge data source was changed on the page; otherwise saving goes
        // ahead.
        if(this.getPageCache().get("changedOrgMerge") == null){
            return Boolean.FALSE;
        }
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        if(scenario != null && year!=null && period !=null && modelId != null){
            // The org is taken from the first row of mergeentry, so this assumes that entry has at
            // least one row.
            DynamicObject mergeEntryData = getModel().getEntryRowEntity("mergeentry", 0);
            String orgid = mergeEntryData.getString("orgid");
            McStatus mcStatus =  McStatus.getMcStatus(LongUtil.toLong(modelId),LongUtil.toLong(orgid)
                    ,scenario.getPkValue(),year.getPkValue(),period.getPkValue());
            // True means the default currency flow is submitted or archived, and the caller then
            // blocks the save.
            return mcStatus.getFlow().isSubmit();
        }
        return Boolean.FALSE;
    }

    private void openDeleteList(String itemKey) {
        // The key suffix is the relation type, e.g. "showdelete2" gives invrelatype "2".
        String invrelationType = itemKey.replace("showdelete", "");
        String orgId = this.getPageCache().get("nodeSelected");
        if (StringUtils.isEmpty(orgId)) {
            return;
        }
        IDNumberTreeNode orgTree = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(Long.valueOf(this.getModelId())), Long.valueOf(Long.parseLong(orgId)));
        // The reader returns the NotFoundTreeNode sentinel instead of null for an unknown member.
        if (orgTree.equals(IDNumberTreeNode.NotFoundTreeNode)) {
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("bcm_invrelation");
        QFilter dimQFilter = getDimFilter(false);

        // Narrows the current dimension filter to this org and relation type. The isdelete = "1"
        // condition lists only rows that are marked deleted.
        dimQFilter.and("orgunit.number", "=", orgTree.getNumber());
        dimQFilter.and("invrelatype", "=", invrelationType);
        dimQFilter.and("isdelete", "=", "1");
        showParameter.getListFilterParameter().setFilter(dimQFilter);
        //设置弹窗高度和宽度
        StyleCss css = new StyleCss();
        css.setHeight("500px");
        css.setWidth("800px");
        showParameter.setCaption(ResManager.loadKDString("已删除列表", "InvRelationSearchPlugin_41", "fi-bcm-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setInlineStyleCss(css);
        getView().showForm(showParameter);
    }

    private void exportNodeData(String exportType){
        //查询条件
        String selectedNodeId = this.getPageCache().get("nodeSelected");
        Long selectedOrgId = LongUtil.toLong(selectedNodeId);
        // Needs a selected org and valid dimension values; otherwise the tip below is shown.
        if(!StringUtil.isEmptyString(selectedNodeId) && checkValue() ){
            DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(selectedOrgId, "bcm_entitymembertree");
            String parentNumber = parent.getString("number");
            String parentLongNumber = parent.getString("longnumber");
            Set<String> orgNumbers = new HashSet<>();
            List<DynamicObject> allorgs = new ArrayList<>();
            IDataModel dataModel = getModel();
            DynamicObject model = (DynamicObject) dataModel.getValue("model");
            DynamicObject year = (DynamicObject) dataModel.getValue("year");
            DynamicObject scenario = (DynamicObject) dataModel.getValue("scenario");
            DynamicObject period =  (DynamicObject) dataModel.getValue("period");

            orgNumbers.add(parentNumber);
            allorgs.add(parent);

            // Type "2" also exports every non-leaf descendant of the selected org. Any other type
            // exports only the selected org.
            if("2".equals(exportType)){
                QFBuilder unitOrgQf = new QFBuilder("model", "=", Long.valueOf(getModelId()));
                unitOrgQf.add("isleaf", "=", Boolean.valueOf(false));
                // "!" separates levels in longnumber. For parent "A!B", "A!B!%" matches "A!B!C"
                // but neither "A!B" itself nor a sibling "A!BX".
                unitOrgQf.add("longnumber", "like", parentLongNumber + "!%");
                Collection<DynamicObject> unitOrgs = BusinessDataServiceHelper
                        .loadFromCache("bcm_entitymembertree", "id,number", unitOrgQf.toArray()).values();
                // Keeps only descendants the user can read and write, then drops those not valid
                // for this year and period version.
                allorgs.addAll(unitOrgs.stream()
                        .filter(org -> checkOrgMemberIsReadWrite(String.valueOf(org.get("id"))))
                        .collect(Collectors.toList()));
                String yearNum = ((DynamicObject) this.getModel().getValue("year"))
                        .getString("number");
                EntityVersioningUtil.filterVersionOrgTree(allorgs, Long.valueOf(model.getLong("id")), yearNum,
                        Long.valueOf(period.getLong("id")), getOrgChangeRecords(allorgs));
                Set<String> numbers = allorgs.stream().map(dy -> (String) dy.get("number"))
                        .collect(Collectors.toSet());
                orgNumbers.addAll(numbers);
            }

            // Org numbers are turned into storage ids because bcm_mergesetentity is keyed by those
            // ids.
            Set<Long> orgIds = InvestServiceHelper.selectStorageIds(orgNumbers,this.getModelId());
            String mergedatasource = "1";
            QFBuilder qf = new QFBuilder("org", "in", orgIds);
            qf.add("model", "=", model.getPkValue());
            qf.and("scenario", "=", scenario.getPkValue());
            qf.and("year", "=", year.getPkValue());
            qf.and("period", "=", period.getPkValue());
            DynamicObject[] mergeobj = BusinessDataServiceHelper.load("bcm_mergesetentity",
                    "org, mergedatasource, modifier, modifytime", qf.toArray());

            // Indexed by org number. If two saved rows share a number, the first one loaded wins.
            Map<String, DynamicObject> mcMap = Arrays.stream(mergeobj).
                    collect(Collectors.toMap(m ->  (String) m.getDynamicObject("org").get("number"), t -> t, (t,o) ->t));

            // One export row per org in allorgs, so the array size matches exactly. An index
            // counter is used because a lambda cannot assign a local int.
            DynamicObject[] resultDy = new DynamicObject[allorgs.size()];
            AtomicInteger index = new AtomicInteger();
            allorgs.stream().forEach(org ->{
                String number = (String) org.get("number");
                // Rows are built in memory for export only and are not saved.
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_mergesetentity");
                dynamicObject.set("model", model);
                dynamicObject.set("scenario", scenario);
                dynamicObject.set("year", year);
                dynamicObject.set("period", period);
                dynamicObject.set("org", org);
                // Orgs with a saved setting keep their merge data source; all others are exported
                // with the default "1".
                if(mcMap.containsKey(number)){
                    dynamicObject.set("mergedatasource", mcMap.get(number).getString("mergedatasource"));
                }else{
                    dynamicObject.set("mergedatasource", mergedatasource);
                }
                resultDy[index.get()] = dynamicObject;
                index.getAndIncrement();
            });
            exportAndLog(resultDy, "bcm_mergesetentity");
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("组织或筛选条件不能为空！", "InvRelationSearchPlugin_15", "fi-bcm-formplugin", new Object[0]));
        }
    }
}
