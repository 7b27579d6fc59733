/*
 * Compares the selected model's dimension members in the relational store with those in its OLAP
 * cube and lists the differences in the "entryentity" grid. It can push the selected members into
 * the cube, together with the entity parent structure and short codes, and can re-sync dynamic
 * computing logic for the whole model or for chosen dimensions. State passes between events
 * through the page cache. KEY_MODEL_CUBE holds the model number, which every cube call reads.
 * entryParent holds entity child-to-parent numbers, which reflashPageDate writes and
 * getNeededSycnMembers reads. syncfactorbydim holds a dimension selection, which closedCallBack
 * writes and confirmCallBack reads.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.dimension.DimensionCircleCheckAlgorithm;

/**
 * 维度同步
 */
public class DimMemberSycnPlugin extends AbstractBaseListPlugin {
    /**
     * Used only to log cycle-risk account members and the time each per-dimension repair takes.
     */
    private static final Log LOG = LogFactory.getLog(DimMemberSycnPlugin.class);
    private static String getOperationSyn() {
        return ResManager.loadKDString("同步", "DimMemberSycnPlugin_0", "fi-bcm-formplugin");
    }
    private static String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "DimMemberSycnPlugin_1", "fi-bcm-formplugin");
    }
    private static String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "DimMemberSycnPlugin_2", "fi-bcm-formplugin");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refreshBillByUserSelect(new ArrayList<>(10), false);
        // With no model chosen, the cube key is not cached and the grid is not loaded, so later
        // toolbar actions have no cube name.
        if (getModel().getValue("model") != null) {
            // The cube name is the model's number, and every OLAP call in this plugin reads it
            // back from the page cache.
            getPageCache().put("KEY_MODEL_CUBE", ((DynamicObject) getModel().getValue("model")).getString("number"));
            reflashPageDate();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "bar_search":
                checkModelExists();
                reflashPageDate();
                writeLog(OpItemEnum.QUERY.getName(), OpItemEnum.QUERY.getName() + ResultStatusEnum.SUCCESS.getName());
                break;
            // The full sync runs in a fixed order: short codes, entity structure, selected grid
            // members, then shared-node structure. If any step throws, the later steps, the
            // success notice and the success log are all skipped.
            case "bar_sycn":// 同步
                // This throws before any cube work when no model is selected, so a failed check
                // changes nothing.
                checkModelExists();
                syncDimensionShortNumber2Cube();
                sycnOrgs();
                sycnMemberOnDateBase();
                ShareNodeStructSyncHelper.resyncShareNodeStructureForAllDimensions(getModelId());
                getView().showSuccessNotification(ResManager.loadKDString("同步成功。", "DimMemberSycnPlugin_3", "fi-bcm-formplugin"));
                writeOperationLog(getOperationSyn(), getOperationStstusSuccess());
                break;
            case "bar_syncfactor":
                // This only asks for confirmation. The model-wide factor sync runs in
                // confirmCallBack under the callback id "bar_syncfactor", and only when the user
                // answers Yes.
                getView().showConfirm(ResManager.loadKDString("快速同步", "DimMemberSycnPlugin_4", "fi-bcm-formplugin"),
                        ResManager.loadKDString("将当前体系的所有维度的存储类型为“动态计算”的成员的动态计算逻辑同步到对应的多维数据库中，" +
                                        "该操作仅修复多维数据库的存储类型为“动态计算”的成员的计算逻辑，不会改变成员的任何属性和内容。确定同步？", "DimMemberSycnPlugin_5", "fi-bcm-formplugin"),
                        MessageBoxOptions.YesNo, ConfirmTypes.Wait,
                        new ConfirmCallBackListener("bar_syncfactor", this));
                break;
            case "bar_syncfactorbydim":
                // Opens the dimension list limited to the current model. The chosen rows come back
                // through closedCallBack under the action id "syncfactorbydim", not here.
                ListShowParameter lsp = ShowFormHelper.createShowListForm("bcm_dimension",
                        true);
                QFilter filter = QFilter.of("model = ?", getModelId());
                lsp.getListFilterParameter().setFilter(filter);
                CloseCallBack closeCallBack = new CloseCallBack(this, "syncfactorbydim");
                lsp.setCloseCallBack(closeCallBack);
                this.getView().showForm(lsp);
                break;
            // "bar_export" falls through to default and does nothing.
            case "bar_export":
            default:
                break;
        }
    }

    private void syncDimensionShortNumber2Cube() {
        String modelCUBE = getPageCache().get("KEY_MODEL_CUBE");
        // 同步维度短编码到Cube
        OlapServiceHelper.syncDimensionShortNumber2Cube(modelCUBE);
    }

    /**
     * 同步组织架构中已有的组织
     */
    private void sycnOrgs() {
        // Root members are left out by the parent filter, which rejects a null or 0 parent, so
        // only rows that have a parent are sent to the cube.
        long modelId = getModelId();
        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter parentFilter = QFilter.isNotNull("parent").and(new QFilter("parent", "!=", 0L));

        QFilter[] filters = {
                modelFilter, statusFilter, parentFilter
        };

        DynamicObjectCollection query = QueryServiceHelper.query("bcm_entitymembertree", "number,aggoprt,parent.number,storagetype", filters);
        Set<Object> set = new HashSet<>(10);
        for (DynamicObject dyn : query) {
            String number = dyn.getString("number");
            String pNumber = dyn.getString("parent.number");
            String storagetype = dyn.getString("storagetype");
            // A non-shared member adds its own number, and every member adds a "parent_child" key.
            // For example, E01 under E00 gives E01 and E00_E01, while a shared copy of E01 under
            // E05 adds only E05_E01. The set removes repeated numbers when one member appears more
            // than once.
            if (!StorageTypeEnum.SHARE.getOIndex().equals(storagetype)) {
                set.add(number);
            }
            set.add(pNumber + "_" + number);
        }
        //执行批量创建成员
        String modelCUBE = getPageCache().get("KEY_MODEL_CUBE");
        OlapServiceHelper.batchCreateDimensionMembers(modelCUBE, "Entity", set.toArray(new String[0]));
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        if ("bar_syncfactor".equals(key)) {
            // Any answer other than Yes closes the box without syncing.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                getView().showLoading(new LocaleString(ResManager.loadKDString("同步中。。。", "DimMemberSycnPlugin_6", "fi-bcm-formplugin")));
                // The finally block hides the loading mask even when the sync throws, so the page
                // is never left blocked.
                try{
                    syncMemberFactor();
                }finally{
                    getView().hideLoading();
                }
            }
        } else if ("bar_syncfactorbydim".equals(key)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                getView().showLoading(new LocaleString(ResManager.loadKDString("同步中。。。", "DimMemberSycnPlugin_6", "fi-bcm-formplugin")));
                try{
                    // This branch reads the cube number from the model record itself instead of
                    // the KEY_MODEL_CUBE page-cache entry.
                    DynamicObject model = BusinessDataServiceHelper.loadSingle(getModelId(), "bcm_model", "number");
                    String cube = model.getString("number");
                    // The selection was stored by closedCallBack before the confirm box opened,
                    // because this callback receives only the message box result.
                    ListSelectedRowCollection lsp = SerializationUtils.fromJsonString(getPageCache().get("syncfactorbydim"), ListSelectedRowCollection.class);
                    List<String> syncDimNums = new ArrayList<>(5);
                    StringBuilder sb = new StringBuilder();
                    // Dimension numbers drive the repair, and the names are joined with spaces for
                    // the notice. For example, picking Account and Entity gives "Account Entity ".
                    lsp.forEach(l -> {
                        String dimNum = l.getNumber();
                        sb.append(l.getName());
                        sb.append(' ');
                        syncDimNums.add(dimNum);
                    });
                    BatchProcessHelper.handle(syncDimNums, dimNum -> {
                        long tick = System.currentTimeMillis();
                        // Only the Account dimension gets a cycle check, run on the long numbers
                        // of its members whose status is not A. Members found at risk are only
                        // logged, and the repair below still runs.
                        if ("Account".equals(dimNum)) {
                            //检查科目成员是否存在循环引用
                            String memberform = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
                            DynamicObjectCollection allLongNums = QueryServiceHelper.query(memberform, "longnumber",
                                    new QFilter("model.number","=",cube).and(new QFilter("dimension.number","=",dimNum)).and(new QFilter("status","!=","A"))
                                    .toArray());
                            Collection<String> riskMembers = DimensionCircleCheckAlgorithm.staticCheckCycle(allLongNums.stream().map(x -> x.getString("longnumber")).collect(Collectors.toList()));
                            riskMembers.stream().forEach(x->{
                                LOG.info("member_cycle_risk member:"+x);
                            });
                        }
                        // Every selected dimension is repaired, whether or not the account check
                        // found a cycle.
                        DynamicComputingServiceHelper.repairModelByDim(cube, dimNum, true);
                        // Logs the elapsed milliseconds for this dimension's check and repair.
                        LOG.info(String.format("update_model for entity: %s %s cost time: %s", cube, dimNum, System.currentTimeMillis() - tick));
                        return null;
                    }, 500);
                    // The notice text is fixed here, before the log suffix is appended to sb, so
                    // the user sees only dimension names while the log gets names plus the
                    // operation and status words.
                    String msg = String.format(ResManager.loadKDString("已完成%1$s维度的计算因子同步。", "DimMemberSycnPlugin_7", "fi-bcm-formplugin"), sb.toString());
                    sb.append(OpItemEnum.DIMENSION.getName());
                    sb.append(",");
                    sb.append(OpItemEnum.SYNC.getName());
                    sb.append(ResultStatusEnum.SUCCESS.getName());
                    writeLog(OpItemEnum.ALLSYNC.getName(), sb.toString());
                    getView().showSuccessNotification(msg);
                }finally{
                    getView().hideLoading();
                }

            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if ("syncfactorbydim".equals(key)) {
            // Null return data means the list closed without a selection, so no confirm box is
            // shown and the earlier cached selection is left in place.
            if (closedCallBackEvent.getReturnData() == null){
                return;
            }
            ListSelectedRowCollection lsp = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // The selection is stored as JSON so confirmCallBack can rebuild it after the user
            // answers.
            getPageCache().put("syncfactorbydim", SerializationUtils.toJsonString(lsp));
            StringBuilder sb = new StringBuilder();
            lsp.forEach(l->{
                sb.append(l.getName());
                sb.append(' ');
            });
            // The dialog title lists the chosen dimension names, and the callback id
            // "bar_syncfactorbydim" routes the answer to the per-dimension branch of
            // confirmCallBack.
            getView().showConfirm(String.format(ResManager.loadKDString("%s全量同步", "DimMemberSycnPlugin_8", "fi-bcm-formplugin"), sb.toString()),
                    ResManager.loadKDString("将当前体系的选择维度的所有成员的动态计算逻辑同步到对应的多维数据库中，" +
                            "该操作将修复多维数据库的选择维度的所有成员的计算逻辑，不会改变成员的任何属性和内容。确定同步？", "DimMemberSycnPlugin_9", "fi-bcm-formplugin"),
                    MessageBoxOptions.YesNo, ConfirmTypes.Wait,
                    new ConfirmCallBackListener("bar_syncfactorbydim", this));
        }

    }

    private void syncMemberFactor() {
        // Syncs dynamic computing logic for the whole model by id. The notice and the log entry
        // follow only if this call returns normally.
        DynamicComputingServiceHelper.syncModel(getModelId());
        getView().showSuccessNotification(ResManager.loadKDString("同步成功。", "DimMemberSycnPlugin_3", "fi-bcm-formplugin"));
        writeLog(OpItemEnum.QUICKSYNC.getName(), OpItemEnum.SYNC.getName() + ResultStatusEnum.SUCCESS.getName());
    }


    /**
     * 判断体系是否存在
     */
    private void checkModelExists() {
        // A model id of 0 means no model is selected. The exception carries the localized prompt
        // and aborts the toolbar action.
        if (getModelId() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "DimMemberSycnPlugin_10", "fi-bcm-formplugin"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Changing the model resets the page, and only a non-null model re-caches its cube name
        // and reloads the grid.
        if (propName.equals("model")) {
            propertyChangedModelUse(new ArrayList<>(10));
            if (getModel().getValue("model") != null) {
                getPageCache().put("KEY_MODEL_CUBE", ((DynamicObject) getModel().getValue("model")).getString("number"));
                reflashPageDate();
            }
        }
    }

    public void reflashPageDate() {
        IDataModel dataModel = getModel();
        // Old rows are removed first, so when no differences are found the grid ends up empty.
        dataModel.deleteEntryData("entryentity");
        String modelCUBE = getPageCache().get("KEY_MODEL_CUBE");
        List<Map<String, String>> notSycnRecord = DimensionServiceHelper.getNotSyncDimensionMember(modelCUBE, getModelId());
        // A null result means the cube and the relational store agree, so only a tip is shown and
        // entryParent is not rewritten.
        if (notSycnRecord == null) {
            getView().showTipNotification(ResManager.loadKDString("当前体系在OLAP的成员与关系库的成员一致，无需同步。"
                                                                , "DimMemberSycnPlugin_11", "fi-bcm-formplugin"));
        } else {
            // Rows are created in one batch and then filled by index, so row i of the grid always
            // matches record i of notSycnRecord.
            dataModel.beginInit();
            dataModel.batchCreateNewEntryRow("entryentity", notSycnRecord.size());
            dataModel.endInit();
            DynamicObjectCollection entryRows = dataModel.getEntryEntity("entryentity");
            Map<String, String> entryParent = new HashMap<>(16);
            for (int rowIndex = 0 ; rowIndex < entryRows.size() ; rowIndex++) {
                DynamicObject rowEntry = entryRows.get(rowIndex);
                Map<String, String> record = notSycnRecord.get(rowIndex);
                String dimsion = record.get("dimensionNum");

                rowEntry.set("dimensionname", record.get("dimensionName"));
                rowEntry.set("dimensionnum", dimsion);
                rowEntry.set("sycnresult", ResManager.loadKDString("未同步", "DimMemberSycnPlugin_12", "fi-bcm-formplugin"));
                String olapMember = record.get("olapMember");
                // A row with olapMember is a member found only in the cube. Any other row is a
                // relational member missing from the cube and gets relationmembernum, which
                // getNeededSycnMembers and reflashRecordState use to tell the two kinds of row
                // apart.
                if (olapMember != null) {
                    rowEntry.set("olapmembernum", olapMember);
                } else {
                    // For entity rows the parent number is remembered so the "parent_child" key
                    // can be rebuilt when the row is synced.
                    if (dimsion.equals(DimTypesEnum.ENTITY.getNumber())) {
                        entryParent.put(record.get("relationMemberNum"), record.get("parentNum"));
                    }
                    rowEntry.set("relationmembernum", record.get("relationMemberNum"));
                    rowEntry.set("relationmembername", record.get("relationMemberName"));
                }
            }
            //写进缓存
            getPageCache().put("entryParent", ObjectSerialUtil.toByteSerialized(entryParent));
        }

        //刷新表格
        EntryGrid grid = (EntryGrid) getView().getControl("entryentity");
        // Going back to the first page and clearing the entry state keeps paging and row state
        // from the previous load off the new rows.
        grid.setPageIndex(1);
        grid.clearEntryState();
        getView().updateView("entryentity");
    }

    /**
     * 同步未同步的成员
     */
    public void sycnMemberOnDateBase() {
        // The selection is taken from the grid as it stands, so reflashPageDate must have filled
        // it and cached entryParent before this runs. With nothing selected, only the grid reload
        // happens.
        Map<String, List<String>> allNeededSycnMember = getNeededSycnMembers();
        if (!allNeededSycnMember.isEmpty()) {
            String modelCUBE = getPageCache().get("KEY_MODEL_CUBE");
            try {
                allNeededSycnMember.keySet().stream().forEach(p -> {
                    // Each dimension number is mapped to its member entity, which is then queried
                    // for the selected numbers within this model and dimension.
                    String entityNum = DimEntityNumEnum.getEntieyNumByNumber(p);
                    QFilter filter = new QFilter("number", "in", allNeededSycnMember.get(p).toArray())
                            .and(new QFilter("model", "=", getModelId())).and(new QFilter("dimension.number", "=", p));
                    DynamicObjectCollection collection = QueryServiceHelper.query(entityNum, "number, aggoprt, parent.number", new QFilter[]{filter});
                    List<Tuple<String, Integer, String>> list = new ArrayList<>(10);
                    if (collection != null) {
                        Set<String> set = new HashSet<>(16);
                        for (DynamicObject dynamicObject : collection) {
                            // When a number occurs on several rows, for example under different
                            // parents, only the first row's aggregation operator and parent are
                            // sent.
                            if (set.contains(dynamicObject.getString("number"))) {
                                continue;
                            }
                            list.add(Tuple.create(dynamicObject.getString("number"),
                                    dynamicObject.getInt("aggoprt"), dynamicObject.getString("parent.number")));
                            set.add(dynamicObject.getString("number"));
                        }
                    }
                    // Creation runs per dimension, so a failure in a later dimension leaves the
                    // earlier dimensions already created in the cube.
                    OlapServiceHelper.batchCreateDimensionMembers(modelCUBE, p, list);
                });

            } catch (Exception e) {
                // Any failure is logged as a failed sync and rethrown with its message, so the
                // grid reload below is skipped and the user must query again.
                writeOperationLog(getOperationSyn(), getOperationStstusFail());
                throw new KDBizException(String.format(ResManager.loadKDString("同步失败：%s。请重新查询", "DimMemberSycnPlugin_13", "fi-bcm-formplugin"), e.getMessage()));
            }
        }
        //重新刷新表格
        reflashPageDate();
    }

    /**
     * 获取需要同步的成员，key为维度编码，value为该维度损坏的成员集合
     */
    @SuppressWarnings("unchecked")
    public Map<String, List<String>> getNeededSycnMembers() {

        // The selected indexes point into the current grid rows, so the grid must not have been
        // reloaded between the user's selection and this call.
        DynamicObjectCollection entryData = getModel().getEntryEntity("entryentity");
        int[] selects = ((EntryGrid) getView().getControl("entryentity")).getSelectRows();
        Map<String, List<String>> allNeededSycnMember = new HashMap<>(16);
        if (selects != null && selects.length > 0) {
            // This is read only when rows are selected. It holds the child-to-parent numbers that
            // reflashPageDate wrote for entity rows.
            Map<String, String> entryParent = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("entryParent"));
            Arrays.stream(selects).forEach(p -> {
                DynamicObject record = entryData.get(p);
                List<String> members = null;
                String relationmembernum = record.getString("relationmembernum");
                // Rows without a relational member number are cube-only members and are skipped,
                // because there is nothing in the relational store to create them from.
                if (StringUtils.isNotEmpty(relationmembernum)) {
                    String dimensionnum = record.getString("dimensionnum");
                    // The list for a dimension is fetched or created and then put back, so all
                    // selected rows of one dimension share one list.
                    members = allNeededSycnMember.get(dimensionnum);
                    if (members == null) {
                        members = new ArrayList<>(10);
                    }
                    members.add(relationmembernum);
                    // An entity row also adds its "parent_child" key. For example, E01 under E00
                    // gives the list [E01, E00_E01], and a missing or empty parent adds nothing
                    // more.
                    if (dimensionnum.equals(DimTypesEnum.ENTITY.getNumber())) {
                        String parentNum = entryParent.get(relationmembernum);
                        if (parentNum != null && !parentNum.equals("")) {
                            members.add(parentNum + "_" + relationmembernum);
                        }
                    }
                    allNeededSycnMember.put(dimensionnum, members);
                }
            });
        }
        return allNeededSycnMember;
    }


    /**
     * 修改表格中成员的同步情况
     */
    public void reflashRecordState() {
        DynamicObjectCollection allRecord = getModel().getEntryEntity("entryentity");
        allRecord.forEach(record -> {
            String relationmembernum = record.getString("relationmembernum");
            // Rows that have a relational member number are marked as created in OLAP. Rows
            // without one, which are cube-only members, are marked as failed and must be added by
            // hand.
            if (relationmembernum != null && !relationmembernum.trim().isEmpty()) {
                record.set("sycnresult", ResManager.loadKDString("成功，已在OLAP中自动创建", "DimMemberSycnPlugin_15", "fi-bcm-formplugin"));
            } else {
                record.set("sycnresult", ResManager.loadKDString("失败，如需使用该成员，请在维度管理中手工新增", "DimMemberSycnPlugin_16", "fi-bcm-formplugin"));
            }
        });
        //刷新表格
        getView().updateView("entryentity");
    }
}
