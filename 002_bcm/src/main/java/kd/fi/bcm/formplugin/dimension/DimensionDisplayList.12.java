package kd.fi.bcm.formplugin.dimension;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.log.SaveDimMemberHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapPresetHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryTreenodeHelper;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class DimensionDisplayList extends AbstractBaseFormPlugin
        implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener,
        TreeNodeQueryListener, SelectRowsEventListener {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);
    /**
     * Action id for closing the dimension edit forms, the extension dimension form included.
     */
    protected static String dimenRefreshKey = "research";

    /**
     * Action id for closing the member form.
     */
    protected static String dimenMemRefreshKey = "memresearch";
    /**
     * Page-cache key holding the selected dimension id.
     */
    protected static String dimensionCacheKey = "select";
    /**
     * Page-cache key whose value the share-delete path uses as the member entity name.
     */
    protected static String memberformCacheKey = "memberformCache";

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Computed for every callback but used only by the delete branches.
        String appNum = ModelUtil.queryApp(this.getView()).getAppnum();

        if (dimenRefreshKey.equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            // In table mode the member list is rebuilt instead of the tree.
            if (!"show_table".equals(this.getPageCache().get("pageItem"))) {
                TreeView tree = (TreeView) this.getView().getControl("treeviewap");
                tree.deleteAllNodes();
                // Null return data becomes "", which takes the edit path.
                String returnString = closedCallBackEvent.getReturnData() != null ? closedCallBackEvent.getReturnData().toString() : "";
                if ("addNew".equals(returnString)) { //新增维度
                    this.searchDimension(DimensionDisplayList.EnumTime.C, null);
                    switchExtendsModelBtnMode();
                } else {//编辑维度，刷新树
                    this.searchDimension(DimensionDisplayList.EnumTime.E, null);
                    this.refreshMembers();
                }
            } else {
                this.buildMemberList();
            }
        } else if (dimenMemRefreshKey.equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            if (!"show_table".equals(this.getPageCache().get("pageItem"))) {
                TreeView tree = (TreeView) this.getView().getControl("treeviewap");
                tree.deleteAllNodes();
                this.searchDimension(DimensionDisplayList.EnumTime.E, null);
                // 新增节点的话需要刷新树
                String memberId = this.getPageCache().get(memberformCacheKey);
                // Because && binds tighter than ||, this reads as an exact-case action id match,
                // or (non-null return data equal to the cached member value). The outer test
                // ignores case, so only the second half matters when the case differs.
                if (dimenMemRefreshKey.equals(closedCallBackEvent.getActionId())
                        || (closedCallBackEvent.getReturnData() != null)
                        && memberId.equals(closedCallBackEvent.getReturnData().toString())) {// 新增修改
                    this.refreshMembers();
                    this.getView().setEnable(true, "baritemaddsub");
                }
                // For the Entity dimension, a single selected shared node (SHARE_V) keeps editing
                // disabled after the refresh.
                DynamicObject selectDimensionDynamicObject = getSelectDimensionDynamicObject();
                if (selectDimensionDynamicObject != null && SysDimensionEnum.Entity.getNumber().equals(selectDimensionDynamicObject.getString("number"))) {
                    TreeEntryGrid control = this.getControl("treeentryentity");
                    int[] selectRows = control.getSelectRows();
                    // The end-index check skips the row lookup when the grid holds no data.
                    if (selectRows.length == 1 && control.getEntryData().getEndIndex() != 0) {
                        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("treeentryentity", selectRows[0]);
                        if (entryRowEntity != null && DimNodeType.SHARE_V.getValue().equals(entryRowEntity.getString("nodetype"))) {
                            editEnable(false);
                        }
                    }
                }
            } else {
                this.buildMemberList();
            }
        } else if ("bdcurrency".equals(closedCallBackEvent.getActionId())) {
            // Null means the currency F7 was closed without a selection, so nothing is imported.
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            //新增币别。
            try (TXHandle tx = TX.required("bcm_CYImp")) {
                try {
                    ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
                    List<ListSelectedRow> collect = selectedRows.stream().collect(Collectors.toList());
                    List<String> opDescriotions = new ArrayList<>();
                    for (ListSelectedRow bdCY : collect) {
                        DynamicObject curr =  null;
                        // BGBD uses the WithoutOlap creation; every other app uses
                        // createCurrencyMember.
                        if (ApplicationTypeEnum.BGBD.getAppnum().equals(this.getBizAppId())){
                            curr = DimensionServiceHelper.createCurrencyMemberWithoutOlap(this.getModelId(),
                                    ((DynamicObject)getModel().getValue("model")).getString("number"),
                                    bdCY.getNumber(), bdCY.getName(), this.getClass().getName());
                        }else {
                            // 创建币别。
                            curr = DimensionServiceHelper.createCurrencyMember(this.getModelId(),
                                    ((DynamicObject) this.getModel().getValue("model")).getString("number"),
                                    bdCY.getNumber(), bdCY.getName(), this.getClass().getName());
                        }
                        // 当统一应用是合并或者年报时，币别作为组成项，需要生成一个币别的组成项子节点。
                        if (!(curr == null || !ApplicationTypeEnum.CM.getAppnum().equals(this.getBizAppId()) && !ApplicationTypeEnum.RPT.getAppnum().equals(this.getBizAppId()))) {
                            // Runs only when a member was created and the app is CM or RPT; the
                            // negated condition is that rule.
                            DimensionServiceHelper.createProcessMember(this.getModelId(), curr,
                                    ((DynamicObject)this.getModel().getValue("model")).getString("number"),
                                    this.getClass().getName());
                        }
                        // A null result adds nothing to the operation log.
                        if (curr != null) {
                            curr.set("dimension.number", "Currency");
                            opDescriotions.add(curr.getString("number") + "  " + curr.getString("name"));
                        }
                    }
                    // A modify log row is written for every selected currency, including ones
                    // where creation returned null. Failures inside are logged, not thrown, so
                    // they never roll back the import.
                    batchCurrencyModifyLog(selectedRows);
                    //成员修改记录写入操作流水
                    if (opDescriotions.size() > 0) {
                        // Each entry is wrapped in the localized suffix, e.g. "USD  US Dollar"
                        // becomes "USD  US Dollar 系统引入成功".
                        opDescriotions = opDescriotions.stream().map(desc ->
                                String.format(ResManager.loadKDString("%1$s 系统引入成功",
                                        "DimensionDisplayList_106", "fi-bcm-formplugin",
                                        new Object[0]), desc)).collect(Collectors.toList());
                        OperationLogUtil.batchWriteOperationLog(this.getView(),
                                ResManager.loadKDString("系统引入",
                                        "DimensionDisplayList_107", "fi-bcm-formplugin",
                                        new Object[0]),
                                opDescriotions, this.getModelId());
                    }
                } catch (Throwable e) {
                    tx.markRollback();
                    log.error("error", e);
                    throw new KDBizException(e.getMessage());
                }
            }
            this.refreshMembers();
        } else if ("importPage".equals(closedCallBackEvent.getActionId())) {//导入回调
            this.refreshMembers();
        } else if ("btnaddgroup".equals(closedCallBackEvent.getActionId()) ||
                "btneditgroup".equals(closedCallBackEvent.getActionId())) {
            buildCslTree();
        }else if ("isfileimport".equals(closedCallBackEvent.getActionId())) {
            return;
        } else if("dimension_quote_report".equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() !=null){
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("bcm_dimensionreport");
			parameter.setCaption(ResManager.loadKDString("维度引用报告", "DimensionDisplayList_110", "fi-bcm-formplugin", new Object[0]));
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			if(this.getPageCache().get("reportTemplate")!=null){
				parameter.setCustomParam("reportTemplate", SerializationUtils.fromJsonString(this.getPageCache().get("reportTemplate"),Map.class));
			}
			if(this.getPageCache().get("bizRule")!=null){
				parameter.setCustomParam("bizRule", SerializationUtils.fromJsonString(this.getPageCache().get("bizRule"),Map.class));
			}
			if(this.getPageCache().get("convertDiff")!=null){
				parameter.setCustomParam("convertDiff", SerializationUtils.fromJsonString(this.getPageCache().get("convertDiff"),Map.class));
			}
			if(this.getPageCache().get("convertSetting")!=null){
				parameter.setCustomParam("convertSetting", SerializationUtils.fromJsonString(this.getPageCache().get("convertSetting"),Map.class));
			}
			this.getView().showForm(parameter);

		}else if ("delete_close".equals(closedCallBackEvent.getActionId())) {// 删除事件
            // Only an explicit Yes deletes; any other answer leaves data untouched.
            if (MessageBoxResult.Yes.equals(closedCallBackEvent.getReturnData())) {

                ThreadCache.put("isDeleteForce", false);
                this.deleteMember(appNum);
                this.getView().setEnable(true, "baritemaddsub", "baritemaddlevel");
                String entityId = this.getPageCache().get(memberformCacheKey);
                // KEY_MODEL_ID and the selected-dimension key must hold numeric ids here, or
                // parseLong throws after deleteMember has already run.
                long modelId = Long.parseLong(this.getPageCache().get("KEY_MODEL_ID"));
                long dimensionID = Long.parseLong(this.getPageCache().get(dimensionCacheKey));
                ShareNodeStructSyncHelper.resyncShareNodeStructure(entityId, modelId, dimensionID);
                // alldimmember is a JSON list of id strings, converted to Long before the
                // permission-class entities are removed.
                List<String> list = SerializationUtils.fromJsonString(this.getPageCache().get("alldimmember"), List.class);
                List<Long> listLong = list.stream().map(Long::valueOf).collect(Collectors.toList());
                PermClassEntityHelper.deleteEntities(listLong, Long.parseLong(this.getPageCache().get("KEY_MODEL_ID")));

            }
        } else if ("delete_close_share".equals(closedCallBackEvent.getActionId())) {// 删除共享事件
            if (MessageBoxResult.Yes.equals(closedCallBackEvent.getReturnData())) {
                String entityId = this.getPageCache().get(memberformCacheKey);
                String dimensionID = this.getPageCache().get(dimensionCacheKey);
                Set<String> deleteTreeMember = new HashSet<>(16);
                Map<String, Map<String, String>> treesMap = QueryTreenodeHelper.getallnodeAndCopy(entityId,
                        dimensionID, this.getPageCache().get("KEY_MODEL_ID"));
                //找到选择所有的共享指定的子节点
                Set<String> setchild = new HashSet<>(16);
                // currentSelectMember holds a JSON list of the selected node ids. Copies beneath
                // each one are gathered from the preloaded tree map.
                List<Long> nodeIds = SerializationUtils.fromJsonString(this.getPageCache().get("currentSelectMember"), List.class);
                nodeIds.forEach(nodeId -> {
                    setchild.addAll(QueryTreenodeHelper.queryChildNodeCopy(nodeId.toString(), treesMap, new HashSet<>()));
                });
                Set<String> setParent = new HashSet<>(16);
                // The whole share deletion (descriptions, account parts, change log, rows, leaf
                // flags, OLAP aggregation factors) commits or rolls back together. On failure the
                // cache and tree refresh below never run.
                try (TXHandle tx = TX.required("bcm_delete_comfirm_share")) {
                    try {
                        String modelNum = this.getPageCache().get("modelNum");
                        String dimNum = this.getPageCache().get("dimensionNum");
                        Multimap<String, Pair<String, Integer>> multimap = ArrayListMultimap.create();
                        List<String> opDescriotions = new ArrayList<>(10);
                        //数据删除
                        for (String s : setchild) {
                            // Each share child's full subtree is added. The HashSet keeps
                            // overlapping subtrees from being deleted twice.
                            deleteTreeMember.addAll(QueryTreenodeHelper.queryAllChildNodeSet(s, treesMap.values(), new HashSet<>()));
                            DynamicObject current = BusinessDataServiceHelper.loadSingle(s, entityId,
                                    "id,number,name,parent.id,parent.number,aggoprt");
                            opDescriotions.add(String.format(ResManager.loadKDString("(共享)   ",
                                    "DimensionDisplayList_93", "fi-bcm-formplugin",
                                    new Object[0]), current.getString("number"), current.getString("name")));
                            // Parent ids are collected so leaf flags can be recomputed after the
                            // delete.
                            setParent.add(current.getString("parent.id"));
                            String parentNumber = current.getString("parent.number");
                            // The OLAP member is dropped immediately only for the entity tree, and
                            // never in BGBD.
                            if ("bcm_entitymembertree".equals(entityId) && !appNum.equals(
                                    ApplicationTypeEnum.BGBD.appnum)) {
                                if (s.equals(this.getPageCache().get("currentSelectMember"))) {
                                    OlapServiceHelper.dropDimensionMemberForce(modelNum,
                                            dimNum, OlapPresetHelper.getDeriveNum(current,
                                                    parentNumber));
                                }
                            }
                            int aggOprt = current.getInt("aggoprt");
                            // One parent number can map to many children, each as (child number,
                            // aggoprt). The aggregation factors are dropped from this map once the
                            // rows are gone.
                            multimap.put(parentNumber, Pair.onePair(current.getString("number"), aggOprt));
                        }
                        if (opDescriotions.size() > 0) {
                            opDescriotions = opDescriotions.stream().map(desc ->
                                    String.format(ResManager.loadKDString("%1$s 删除成功",
                                            "DimensionDisplayList_94", "fi-bcm-formplugin",
                                            new Object[0]), desc)).collect(Collectors.toList());
                            OperationLogUtil.batchWriteOperationLog(this.getView(),
                                    ResManager.loadKDString("删除",
                                            "DimensionDisplayList_95", "fi-bcm-formplugin",
                                            new Object[0]),
                                    opDescriotions, this.getModelId());
                        }
                        // Account parts and the change log are handled before DeleteServiceHelper
                        // removes the rows, while the collected ids still exist.
                        deleteAccountpart(deleteTreeMember.toArray());
                        this.addDimensionChangeLog(deleteTreeMember);
                        DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject(entityId).getDataEntityType(), deleteTreeMember.toArray());
                        // Leaf flags are recomputed only after the delete, so each parent is
                        // judged on its remaining children. Null parent ids, which top-level nodes
                        // give, are skipped.
                        for (String s : setParent) {
                            if (s != null) {
                                UpdateParentIsLeafByParent(Long.parseLong(s), entityId);
                            }
                        }
                        OlapServiceHelper.batchDropAggFactor(modelNum, dimNum, multimap);
                    } catch (Throwable e) {
                        tx.markRollback();
                        throw new KDBizException(e.getMessage());
                    }
                }
                // The cache and tree are rebuilt after the transaction has closed.
                this.DeleteSearchCache();
                TreeView tree = (TreeView) this.getView().getControl("treeviewap");
                tree.deleteAllNodes();
                this.searchDimension(DimensionDisplayList.EnumTime.E, null);
                this.refreshMembers();
            }
        } else if (closedCallBackEvent.getActionId().equals("addNewDim")) {
            // "2" means an extension dimension; any other non-empty choice goes to the
            // standard/public dimension confirmation.
            String dimChoice = (String) closedCallBackEvent.getReturnData();
            if (dimChoice == null || dimChoice.isEmpty()) {
                return;
            }

            if (dimChoice.equals("2")) {//拓展维度
                QFilter qf = new QFilter("model", "=", getModelId());
                // A model may hold at most one extension dimension; a second attempt only shows a
                // message.
                boolean exists = QueryServiceHelper.exists("bcm_dimension_ext", qf.toArray());
                if (exists) {
                    this.getView().showMessage(ResManager.loadKDString("一个体系里面只能创建一个拓展维",
                            "ExtDimEditPlugin_179", "fi-bcm-formplugin",
                            new Object[0]));
                } else {
                    FormShowParameter param = new FormShowParameter();
                    param.setStatus(OperationStatus.ADDNEW);//新增
                    param.getOpenStyle().setShowType(ShowType.Modal);
                    param.getOpenStyle().setTargetKey("_submaintab_");
                    param.setCaption(ResManager.loadKDString("拓展维度-新增",
                            "ExtDimEditPlugin_181", "fi-bcm-formplugin",
                            new Object[0]));
                    param.setFormId("bcm_extdimedit");
                    param.setCustomParam("model", getModelId());
                    // Reusing dimenRefreshKey makes closing this form refresh the dimension tree
                    // like an ordinary dimension edit.
                    CloseCallBack closeCallBack = new CloseCallBack(this, dimenRefreshKey);
                    param.setCloseCallBack(closeCallBack);
                    this.getView().showForm(param);
                }
            } else {//标准维度，公共维度
                addNewDimConfirm("addnewdim_confirm_two");
            }
        }else if (closedCallBackEvent.getActionId().equals("show_config_callback")) {
            String dimChoice =(String)   closedCallBackEvent.getReturnData();
            if (dimChoice == null || dimChoice.isEmpty()) {
                return;
            }
            //获取选中的体系维度
            String dimensionID = this.getPageCache().get(dimensionCacheKey);
            // A member view cannot be built without a selected dimension.
            if(StringUtils.isEmpty(dimensionID)){
                throw new KDBizException(ResManager.loadKDString("请选择体系。",
                        "ICEntityDisplayList_1", "fi-bcm-formplugin",
                        new Object[0]));
            }
            DynamicObject dimension = getDimension(dimensionID);
            String dimensionNumber = dimension.getString("number");
            // pageItem is stored before building, so later callbacks can tell table mode
            // ("show_table") from tree mode.
            this.getPageCache().put("pageItem" ,dimChoice);
            this.buildMembersData(dimensionNumber);
        }
    }

    /**
     * Writes one system-import modify log per selected row. Any exception, such as a missing
     * Currency dimension or a non-Long primary key, is only logged, and no logs are inserted.
     */
    private void batchCurrencyModifyLog(ListSelectedRowCollection listSelectedRows) {
        try {
            List<DynamicObject> logs = new ArrayList<>(listSelectedRows.size());
            // If the model has no Currency dimension this is null, and the resulting exception is
            // swallowed by the catch below.
            DynamicObject bizDimension = BusinessDataServiceHelper.loadSingleFromCache(
                    "bcm_dimension",
                    "id",
                    new QFilter[]{new QFilter("model", "=", getModelId()).and(new QFilter("number", "=", "Currency"))});
            // memberId holds the id of this model's Currency dimension, not of a currency member.
            long memberId = bizDimension.getLong("id");
            for (ListSelectedRow listSelectedRow : listSelectedRows) {
                DynamicObject modifyLog = SaveDimMemberHelper.newMemberModifyLog(this.getModelId(), memberId,
                        (Long) listSelectedRow.getPrimaryKeyValue(),
                        listSelectedRow.getNumber(),
                        listSelectedRow.getName(),
                        DimMemberOperateTypeEnum.SYSTEM_IMPORT.getValue(),
                        DimMemberOperateTypeEnum.SYSTEM_IMPORT.getName(),
                        null, null,
                        RequestContext.get().getCurrUserId(),
                        1, RequestContext.get().getLoginIP());
                logs.add(modifyLog);
            }
            SaveDimMemberHelper.batchInsertDimMemberModifyLog(logs);
        } catch (Exception e) {
            log.error("system_import:" + e.getMessage());
        }
    }

    /**
     * The first call on a page returns B and marks the page initialized; every later call returns
     * A.
     */
    private EnumTime getTimer() {
        if (StringUtils.isNotEmpty(this.getPageCache().get("isAlreadyInit"))) {
            return EnumTime.A;
        } else {
            this.getPageCache().put("isAlreadyInit", "1");
            return EnumTime.B;
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        String key = e.getProperty().getName();
        if (!key.equals("bdcurrency")) {
            super.beforeF7Select(e);
        }
        //此处过滤币别只取生效状态的币别。
        if (key.equals("bdcurrency")) {
            QFilter qf = new QFilter("status", "=", "C");
            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            param.getListFilterParameter().setFilter(qf);
            // Routes the selected currencies back to the bdcurrency branch of closedCallBack.
            CloseCallBack callBack = new CloseCallBack(this, key);
            e.getFormShowParameter().setCloseCallBack(callBack);
        }
        // In RPT apps the model F7 lists only RPT and PUB report types.
        if (ApplicationTypeEnum.RPT == ModelUtil.queryApp(this.getView()) && "model".equals(key)) {
            QFilter qf = new QFilter("ReportType", "in", new String[]{ApplicationTypeEnum.RPT.getOIndex(), ApplicationTypeEnum.PUB.getOIndex()});
            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            param.getListFilterParameter().setFilter(qf);
        }
    }

    /**
     * E is the value passed to searchDimension when the tree is rebuilt after an edit, member
     * change or share deletion.
     */
    public enum EnumTime {
        A,//不做任何初始化
        B,//需要进行初始化第一次打开窗口
        C,//系统进行加载树读后台数据
        D,//系统进行加载过程但不读后台数据
        E
    }
}
