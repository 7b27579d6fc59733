/*
 * Drives a list page of disclosure datasets: a fixed category tree on the left filters a bill list
 * on the right by dataset type, and toolbar buttons create, edit, copy, preview, enable, disable
 * and delete datasets. Shared state lives in the page cache: the focused tree node, the root node
 * id, the current model id, and a cached list of read-only dataset ids. Tree clicks, model
 * changes, toolbar actions and closed child forms all end in refreshBillList, which rebuilds the
 * list filter from that cached state. Deletion runs a chain of reference checks first and asks for
 * confirmation; the delete itself happens in confirmCallBack.
 */
package kd.fi.bcm.formplugin.disclosure.dataconfig;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseDMListPlugin;

public class DatasetListPlugin extends AbstractBaseDMListPlugin {
    private static final String BILLLISTAP = "billlistap";
    private static final String TREE_KEY = "treeview_group";
    /**
     * Field key of the model selector; afterCreateNewData fills and locks it, and propertyChanged
     * watches it to keep the cached model id current.
     */
    private static final String ctl_discmodel = "dmmodel";

    /**
     * Shared close-callback id for the new, edit and copy forms, so closedCallBack refreshes the
     * list after any of them returns data.
     */
    private static final String DATASET_NEW_CLOSE = "dataset_new_close";
    private static final String DATASET_DELETE_CONFIRM = "delete_dataset_confirm";
    /**
     * Used both as a page-cache key and as the custom parameter name passed to the edit form; it
     * holds "true" or "false" as set by listRowClick.
     */
    private static final String ISDATASETREADONLY = "dataset";

    /**
     * Page-cache key for the JSON list of read-only dataset ids; btn_refresh removes it so
     * getReadOnlyIds reloads it from the permission helper.
     */
    private static final String READONLYDATASET = "readonlydataset";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The tree must be built first, because initTree stores the root id and the focused node
        // id that refreshBillList reads.
        initTree();

        Long modelId = getDMModelId();
        // The base-class model id is written to the locked field and to the page cache, which
        // getModelId reads before falling back to getDMModelId.
        getModel().setValue(ctl_discmodel, modelId);
        getPageCache().put("dmmodelid", String.valueOf(modelId));
        getView().setEnable(Boolean.FALSE, ctl_discmodel);
        refreshBillList();
    }



    /**
     * 为树和列表注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        TreeView treeView = this.getControl(TREE_KEY);
        treeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                // The clicked node id is the dataset type code ("1", "2", "3") or "root", so
                // refreshBillList can filter on it directly.
                getPageCache().put("focusnodeid", evt.getNodeId().toString());
                refreshBillList();
            }
        });
        BillList billList = (BillList) getView().getControl(BILLLISTAP);
        // 超链打开编辑界面
        billList.addHyperClickListener(this::billListHyperLinkClick);
        // 行点击控制按钮可用性
        billList.addListRowClickListener(this);
    }

    /**
     * 按创建时间倒序排列
     */
    @Override
    public void setFilter(SetFilterEvent e) {

        super.setFilter(e);
        // Newest datasets come first; refreshBillList sets the same order again when it rebuilds
        // the filter.
        e.setOrderBy("createtime DESC");
    }

    /**
     * Ids listed under key "1" of the permission map for the base model and current user are
     * excluded from the list. ArrayListMultimap.get returns an empty list when the key is absent,
     * and the "not in" clause is then added with an empty set.
     */
    private void addPermClassFilter(QFilter qFilter) {
        // 排除无权限的数据集
        Set<Long> noPermId = new HashSet<>(16);
        noPermId.addAll(PermClassEntityHelper.getFIDMPermissionMap("fidm_dataset",getDMModelId(),getUserId()).get("1"));
        qFilter.and(new QFilter("id", "not in", noPermId));
    }

    private void refreshBillList() {
        // The always-true "1 = 1" clause gives a QFilter that the model, scope, type and
        // permission conditions can be chained onto.
        QFilter qFilter = new QFilter("1", "=", 1);
        long modelId = this.getModelId();
        qFilter.and("discmodel", "=", modelId);
        qFilter.and("scope", "=", "1");
        String focusNodeId = getPageCache().get("focusnodeid");
        // Under the root node every type is shown. Under a category node only datasets whose type
        // equals the node id are shown, e.g. node "3" lists the datasets created through the
        // multi-value form.
        if (!isRootNode(focusNodeId)) {
            qFilter.and("type", "=", focusNodeId);
        }

        addPermClassFilter(qFilter);

        BillList billList = getControl(BILLLISTAP);

        // 清除billlist中的勾选
        billList.clearSelection();

        FilterParameter fp = new FilterParameter();
        fp.getQFilters().add(qFilter);
        billList.setFilterParameter(fp);
        billList.setOrderBy("createtime DESC");
        billList.refresh();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propertyName = e.getProperty().getName();
        if (!ctl_discmodel.equals(propertyName)) {
            return;
        }

        DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
        DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();

        // Reselecting the same model, compared by primary key, neither touches the cache nor
        // refreshes the list.
        if (newValue != null && oldValue != null && newValue.getPkValue().equals(oldValue.getPkValue())) {
            //同一模型
            return;
        }

        // Clearing the field removes the cache entry, so getModelId falls back to getDMModelId
        // instead of keeping the old model.
        if (newValue == null) {
            getPageCache().remove("dmmodelid");
        } else {
            getPageCache().put("dmmodelid", newValue.getString("id"));
        }
        refreshBillList();
    }

    /**
     * 工具栏制定交互
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        switch (key) {
            case "btn_new":
                actionNew();
                break;
            case "btn_refresh":
                // Removing the cached read-only ids and re-enabling the buttons resets what
                // listRowClick set, so permissions are read again on the next row click.
                getPageCache().remove(READONLYDATASET);
                setButtonEnable(true);
                refreshBillList();
                break;
            case "btn_edit":
                actionEdit();
                break;
            case "btn_del":
                actionDel();
                break;
            case "btn_copy":
                actionCopy();
                break;
            case "btn_enable":
                actionEnable(true);
                break;
            case "btn_disable":
                actionEnable(false);
                break;
            case "btn_preview":
                openPreviewPage();
                break;
            default:
                break;
        }

    }

    /**
     * 新建窗口关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case DATASET_NEW_CLOSE:
                // A child form that closes without return data leaves the list unchanged.
                if (evt.getReturnData() != null) {
                    refreshBillList();
                }
                break;
            default:
                break;
        }

    }

    /**
     * 删除操作确认回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case DATASET_DELETE_CONFIRM:
                if (!MessageBoxResult.Yes.equals(evt.getResult())) {
                    return;
                }

                // The selection is read again at confirm time. If nothing is selected,
                // getSelectedRowIds shows its own tip and nothing is deleted.
                Set<Long> selectedRowIds = getSelectedRowIds();
                if (selectedRowIds == null || selectedRowIds.size() <= 0) {
                    return;
                }

                // The list is refreshed whether deletion succeeds or fails, so it always shows the
                // current rows.
                boolean res = DatasetServiceHelper.deleteDataSet(selectedRowIds);
                if (res) {
                    getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DatasetListPlugin_0", "fi-bcm-formplugin"));
                } else {
                    getView().showErrorNotification(ResManager.loadKDString("删除失败。", "DatasetListPlugin_11", "fi-bcm-formplugin"));
                }
                //刷新列表
                refreshBillList();
                break;
            default:
                break;
        }
    }

    /**
     * 新建数据集
     */
    private void actionNew() {
        String focusNodeId = getPageCache().get("focusnodeid");

        // An empty focus id is treated as "0" and rejected by the check below along with the root
        // node.
        if (StringUtils.isEmpty(focusNodeId)) {
            focusNodeId = "0";
        }


        // Only a category node fixes the type of the new dataset, and that type is passed on to
        // the form below.
        if (isRootNode(focusNodeId) || "0".equals(focusNodeId)) {
            getView().showTipNotification(ResManager.loadKDString("根节点下不能新增。", "DatasetListPlugin_1", "fi-bcm-formplugin"));
            return;
        }

        long modelId = this.getModelId();
        if (modelId == 0) {
            getView().showTipNotification(ResManager.loadKDString("“体系”不能为空。", "DatasetListPlugin_2", "fi-bcm-formplugin"));
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setParentPageId(getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, DATASET_NEW_CLOSE));
        fsp.setStatus(OperationStatus.ADDNEW);
        fsp.setCaption(ResManager.loadKDString("新增数据集", "DatasetListPlugin_3", "fi-bcm-formplugin"));

        // Node ids "1" and "2" open the single-value editor and "3" opens the multi-value editor;
        // openEditPage picks forms the same way from the stored type.
        if ("1".equals(focusNodeId) || "2".equals(focusNodeId)) {
            fsp.setFormId("fidm_dataset_single_edit");
        } else if ("3".equals(focusNodeId)) {
            fsp.setFormId("fidm_dataset_multivalue_n");
        }

        fsp.setCustomParam("dmmodelid", "" + modelId);
        fsp.setCustomParam("type", focusNodeId);
        getView().showForm(fsp);
    }

    /**
     * 编辑数据集
     */
    private void actionEdit() {
        BillList billList = (BillList) getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "DatasetListPlugin_14", "fi-bcm-formplugin"));
            return;
        }
        // Edit and copy both open the existing dataset; isCopy=false keeps the edit caption.
        openEditPage(Long.valueOf(selectedRows.get(0).toString()), "fidm_dataset", false);
    }

    /**
     * 删除数据集
     */
    private void actionDel() {
        // loadSelectedRows returns null after it has already shown a tip or error, so a silent
        // return here is enough.
        DynamicObject[] dyns = loadSelectedRows();
        if (dyns == null || dyns.length <= 0) {
            return;
        }

        //增加可视化组件引用校验
        List<DynamicObject> tempdns = Arrays.asList(dyns);
        List<Long> ids = tempdns.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
        // Any selected dataset referenced by a fidm_modulerepository row blocks the whole deletion
        // before status or type are checked.
        boolean isExists = QueryServiceHelper.exists("fidm_modulerepository", new QFilter[]{new QFilter("datasetid", "in", ids)});
        if (isExists) {
            getView().showTipNotification(ResManager.loadKDString("该章节数据集，已被可视化组件引用，暂无法删除。", "DatasetListPlugin_18", "fi-bcm-formplugin"));
            return;
        }

        int capacity = dyns.length;
        List<Long> singleIds = new ArrayList<>(capacity);
        List<Long> multiValueIds = new ArrayList<>(capacity);

        for (DynamicObject dyn : dyns) {
            // Rows with a null status are skipped entirely, so they are neither blocked nor sorted
            // by type.
            String status = dyn.getString("status");
            if (status == null) {
                continue;
            }

            // Status "1" is the value actionEnable writes when enabling, so a single enabled
            // dataset in the selection aborts the whole deletion with an exception.
            if ("1".equals(status)) {
                throw new KDBizException(ResManager.loadKDString("请先设置为禁用状态，再执行删除操作。",
                        "DatasetListPlugin_23", "fi-bcm-formplugin"));
            }

            String type = dyn.getString("type");
            if ("1".equals(type) || "2".equals(type)) {
                singleIds.add(dyn.getLong("id"));
            } else if ("3".equals(type)) {
                multiValueIds.add(dyn.getLong("id"));
            }
        }

        // With no single-value or multi-row datasets selected there are no single rows that could
        // be referenced, so confirmation is asked for at once.
        if (singleIds.isEmpty()) {
            showConfirmOnActionDel();
            return;
        }

        DynamicObjectCollection singleDyns = QueryServiceHelper.query("fidm_dataset_single", "id,dataset",
                new QFilter("dataset", "in", singleIds).toArray());

        // These are ids of the fidm_dataset_single rows that belong to the selected datasets, not
        // dataset ids; references elsewhere point to these row ids.
        Set<Long> singleDynIds = singleDyns.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

        //单个数值作为维度取值公式，无需校验引用
        Set<Long> multiValueSingleIds = new HashSet<>(32);

        if (!multiValueIds.isEmpty()) {
            DynamicObjectCollection multiValueDyns = QueryServiceHelper.query("fidm_dataset_multivalue", "formulatype,single",
                    new QFilter("dataset", "in", multiValueIds).toArray());
            if (multiValueDyns != null && multiValueDyns.size() > 0) {
                for (DynamicObject multiValueDyn : multiValueDyns) {
                    // Only multi-value rows with formula type "1" point to a single row through
                    // their "single" field; rows of other formula types are ignored.
                    if ("1".equals(multiValueDyn.getString("formulatype"))) {
                        multiValueSingleIds.add(multiValueDyn.getLong("single"));
                    }
                }
            }

            // When every single row being deleted is referenced only from multi-value datasets
            // that are also being deleted, no outside reference can remain. Example: deleting
            // single dataset A (row 10) together with multi dataset M whose formula row uses
            // single 10 gives {10} contains {10}, so confirmation is asked for straight away.
            if (multiValueSingleIds.containsAll(singleDynIds)) {
                showConfirmOnActionDel();
                return;
            }
        }

        //引用校验
        singleDynIds = singleDynIds.stream().filter(e -> !multiValueSingleIds.contains(e)).collect(Collectors.toSet());

        QFilter filter = new QFilter("formulatype", "=", "1");
        filter.and("single", "in", singleDynIds);
        DynamicObjectCollection queryDyns = QueryServiceHelper.query("fidm_dataset_multivalue",
                "single,dataset,formulatext", filter.toArray());
        if (queryDyns == null || queryDyns.size() <= 0) {
            showConfirmOnActionDel();
            return;
        }
        // One referencing row is kept per single id; when several rows point to the same single
        // row, the last one returned is kept.
        Map<Long, DynamicObject> allQueryDynMap = new HashMap<>(32);
        for (DynamicObject queryDyn : queryDyns) {
            allQueryDynMap.put(queryDyn.getLong("single"), queryDyn);
        }

        for (Long singleId : singleDynIds) {
            if (allQueryDynMap.containsKey(singleId)) {
                // The first remaining single row with a referencing dataset that still loads stops
                // the delete, naming the formula text and the referencing dataset's number.
                DynamicObject dataset = DatasetServiceHelper.getDataSetById(allQueryDynMap.get(singleId).getLong("dataset"));
                if (dataset == null) {
                    continue;
                }
                String msg = String.format(ResManager.loadKDString("数据集 %1$s 被 %2$s 引用，无法删除。", "DatasetListPlugin_24",
                        "fi-bcm-formplugin"), allQueryDynMap.get(singleId).getString("formulatext"), dataset.getString("number"));
                throw new KDBizException(msg);
            }
        }

        showConfirmOnActionDel();
    }

    private void showConfirmOnActionDel() {
        // The confirmation only opens the dialog; confirmCallBack does the deletion when
        // DATASET_DELETE_CONFIRM comes back with Yes.
        getView().showConfirm(ResManager.loadKDString("确认是否删除？", "DatasetListPlugin_5", "fi-bcm-formplugin"),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DATASET_DELETE_CONFIRM, this));
    }

    /**
     * 复制
     */
    private void actionCopy() {
        BillList billList = (BillList) getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "DatasetListPlugin_14", "fi-bcm-formplugin"));
            return;
        }
        // isCopy=true gives the copy caption and passes the flag on, while the form still opens in
        // EDIT status on the source dataset.
        openEditPage(Long.valueOf(selectedRows.get(0).toString()), "fidm_dataset", true);
    }

    /**
     * 预览
     */
    private void openPreviewPage() {
        BillList billList = (BillList) getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "DatasetListPlugin_14", "fi-bcm-formplugin"));
            return;
        }

        // The preview uses the cached model id through getModelId and the single selected dataset
        // id.
        DatasetServiceHelper.openPreviewPage(this, getModelId(), Long.parseLong(selectedRows.get(0).toString()));
    }

    /**
     * 启用禁用
     *
     * @param enable true-启用; false-禁用
     */
    private void actionEnable(boolean enable) {
        DynamicObject[] dyns = loadSelectedRows();
        if (dyns == null || dyns.length <= 0) {
            return;
        }

        for (DynamicObject dyn : dyns) {
            // "1" means enabled and "0" disabled, the same codes actionDel checks before it allows
            // a delete.
            dyn.set("status", enable ? "1" : "0");
            // The modifier is the current request's user id parsed as a long; every selected row
            // is stamped and then saved in one call.
            dyn.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
            dyn.set("modifytime", TimeServiceHelper.now());
        }

        SaveServiceHelper.save(dyns);
        if (enable) {
            getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "DatasetListPlugin_16", "fi-bcm-formplugin"));
        } else {
            getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "DatasetListPlugin_17", "fi-bcm-formplugin"));
        }
        refreshBillList();


    }

    /**
     * 查询选中行数据
     *
     * @return 包含id、number、status、type、modifier、modifytime字段
     */
    private DynamicObject[] loadSelectedRows() {
        Set<Long> selectedRowIds = getSelectedRowIds();
        if (selectedRowIds == null || selectedRowIds.size() <= 0) {
            return null;
        }

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "in", selectedRowIds);


        // Only the fields named here are loaded, which are enough for the status and type checks
        // in actionDel and for the updates in actionEnable.
        DynamicObject[] dyns = BusinessDataServiceHelper.load("fidm_dataset",
                "id,number,status,type,modifier,modifytime", qfBuilder.toArray());
        // Selected ids that match no stored dataset give an error and a null result, so callers
        // stop.
        if (dyns == null || dyns.length <= 0) {
            getView().showErrorNotification(ResManager.loadKDString("数据错误。", "DatasetListPlugin_6", "fi-bcm-formplugin"));
            return null;
        }


        return dyns;
    }

    /**
     * 获取billList中选中的行
     */
    private Set<Long> getSelectedRowIds() {
        BillList billList = (BillList) getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Shows the tip itself and returns null on an empty selection, so callers only need to
        // check for null.
        if (selectedRows == null || selectedRows.size() <= 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "DatasetListPlugin_4", "fi-bcm-formplugin"));
            return null;
        }

        Set<Long> idList = new HashSet<>(selectedRows.size());
        for (ListSelectedRow selectedRow : selectedRows) {
            // Each row's string form is parsed as the numeric primary key; a duplicated id
            // collapses into one entry of the set.
            idList.add(Long.valueOf(selectedRow.toString()));
        }
        return idList;
    }

    /**
     * 设置按钮可用性
     */
    protected void setButtonEnable(Boolean status) {
        // Only copy, delete, enable and disable are switched; edit, new, refresh and preview stay
        // as they are.
        this.getView().setEnable(status, new String[]{"btn_copy"});
        this.getView().setEnable(status,new String[]{"btn_del"});
        this.getView().setEnable(status,new String[]{"btn_enable"});
        this.getView().setEnable(status,new String[]{"btn_disable"});
    }


    /**
     * 初始化树列表
     */
    private void initTree() {
        TreeNode root = new TreeNode();
        String rootId = "root";
        List<Map<String, String>> treeList = buildTreeList();

        root.setId(rootId);
        // Storing the root id as both the focused node and rootNodeId makes the first
        // refreshBillList show all types, and lets isRootNode recognise the root later.
        getPageCache().put("focusnodeid", rootId);
        getPageCache().put("rootNodeId", rootId);

        root.setParentid("");
        root.setText(ResManager.loadKDString("数据集分组", "DatasetListPlugin_7", "fi-bcm-formplugin"));
        // The flat node list is cached as JSON under "treelist" before BCMTreeUtils.setEntryNode
        // builds the child nodes under the root.
        getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
        BCMTreeUtils.setEntryNode(root, treeList, rootId);
        // 展开根节点
        BCMTreeUtils.spreadAllNode(root);

        // 设置树
        TreeView tree = getControl(TREE_KEY);
        tree.addNode(root);
        tree.focusNode(root);
    }

    /**
     * 构建树数据
     *
     * @return List<Map < String, String>>，每个子项含有Name、number、id、parentid，交由TreeBuilder构建树行列表
     */
    private List<Map<String, String>> buildTreeList() {
        List<Map<String, String>> treeList = new ArrayList<>(8);
        // 根节点
        Map<String, String> root = new HashMap<>(8);
        // The root map has parentid "0", while each category map has parentid "root", which ties
        // them to the root.
        root.put("id", "root");
        root.put("name", ResManager.loadKDString("数据集分组", "DatasetListPlugin_7", "fi-bcm-formplugin"));
        root.put("number", "root");
        root.put("parentid", "0");
        treeList.add(root);
        //单个值
        Map<String, String> dz = new HashMap<>(8);
        // Category node ids match the dataset "type" codes, so a tree click filters the list by
        // type without any mapping; "1" is the single-value group.
        dz.put("id", "1");
        dz.put("name", ResManager.loadKDString("单个数值", "DatasetListPlugin_20", "fi-bcm-formplugin"));
        dz.put("number", "DZ");
        dz.put("parentid", "root");
        treeList.add(dz);
        //多个值
        Map<String, String> mz = new HashMap<>(8);
        // Id "3" opens the multi-value form in actionNew and in openEditPage.
        mz.put("id", "3");
        mz.put("name", ResManager.loadKDString("多个数值", "DatasetListPlugin_21", "fi-bcm-formplugin"));
        mz.put("number", "MZ");
        mz.put("parentid", "root");
        treeList.add(mz);
        //多行值
        Map<String, String> dh = new HashMap<>(8);
        // Id "2" shares the single-value form with id "1" in actionNew and openEditPage.
        dh.put("id", "2");
        dh.put("name", ResManager.loadKDString("多行数据", "DatasetListPlugin_22", "fi-bcm-formplugin"));
        dh.put("number", "DH");
        dh.put("parentid", "root");
        treeList.add(dh);
        return treeList;
    }

    /**
     * 判断是否是根节点
     */
    private boolean isRootNode(String nodeId) {
        // Compares with the root id saved by initTree; "0" is not equal to it, which is why
        // actionNew checks "0" separately.
        return nodeId.equals(getPageCache().get("rootNodeId"));
    }

    /**
     * 超链表超链接打开相应的明细页面
     **/
    private void billListHyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        BillList list = (BillList) hyperLinkClickEvent.getSource();
        // The focused row's primary key is used here, not the checkbox selection, so a hyperlink
        // opens its own row whatever else is selected.
        Long selectId = (Long) list.getFocusRowPkId();
        openEditPage(selectId, list.getEntityType().getName(), false);
    }

    private void openEditPage(Long datasetId, String entityName, boolean isCopy) {
        // Loads the model id and type of the dataset so the right form opens and the form gets the
        // dataset's own model rather than the list's.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(datasetId, entityName, "discmodel.id,type");
        FormShowParameter fsp = new FormShowParameter();
        String type = obj.getString("type");
        // Types "1" and "2" use the single-value editor; any other type, including "3", falls to
        // the multi-value editor.
        if ("1".equals(type) || "2".equals(type)) {
            fsp.setFormId("fidm_dataset_single_edit");
        } else{
            fsp.setFormId("fidm_dataset_multivalue_n");
        }

        fsp.setParentPageId(getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        if (isCopy) {
            fsp.setCaption(ResManager.loadKDString("复制数据集", "DatasetListPlugin_15", "fi-bcm-formplugin"));
        } else {
            fsp.setCaption(ResManager.loadKDString("编辑数据集", "DatasetListPlugin_8", "fi-bcm-formplugin"));
        }
        fsp.setCloseCallBack(new CloseCallBack(this, DATASET_NEW_CLOSE));
        fsp.setStatus(OperationStatus.EDIT);
        fsp.setCustomParam("dataset_id", "" + datasetId);
        fsp.setCustomParam("dmmodelid", "" + obj.getString("discmodel.id"));
        fsp.setCustomParam("scope", "1");
        fsp.setCustomParam("type", type);
        fsp.setCustomParam("isCopy", isCopy);
        // Passes the read-only flag last cached by listRowClick; it is absent until a row has been
        // clicked.
        fsp.setCustomParam(ISDATASETREADONLY,getPageCache().get(ISDATASETREADONLY));
        getView().showForm(fsp);
    }

    @Override
    public long getModelId() {
        // The value cached by afterCreateNewData or propertyChanged wins; an empty cache falls
        // back to the base-class model id.
        String modelId = getPageCache().get("dmmodelid");
        if (StringUtils.isEmpty(modelId)) {
            return getDMModelId();
        }

        return Long.parseLong(modelId);
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        this.checkPerm("btn_edit");
        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        // With no selection the buttons are re-enabled, but the cached read-only flag keeps its
        // previous value.
        if (billList.getSelectedRows().size()>0){
            Object[]  selectNodeIds= billList.getSelectedRows().getPrimaryKeyValues();
            List<Long> readOnlyIds = getReadOnlyIds();
            boolean hasOnlyReadNode = false;
            for (Object selectNode : selectNodeIds){
                // Selected keys are converted with LongUtil.toLong before the lookup; one
                // read-only dataset in the selection is enough to disable the buttons for the
                // whole selection.
                if (readOnlyIds.contains(LongUtil.toLong(selectNode))){
                    hasOnlyReadNode = true;
                    break;
                }
            }
            if(hasOnlyReadNode){
                setButtonEnable(false);
                getPageCache().put(ISDATASETREADONLY,"true");
            }else{
                setButtonEnable(true);
                getPageCache().put(ISDATASETREADONLY,"false");
            }
        }else{
            setButtonEnable(true);
        }
    }


    private List<Long> getReadOnlyIds() {
        // The first call asks the permission helper for ids under key "2" and caches them as JSON;
        // later calls deserialize that cache until btn_refresh removes it.
        if (getPageCache().get(READONLYDATASET)==null){
            ArrayListMultimap<String, Long> permMap = PermClassEntityHelper.getFIDMPermissionMap("fidm_dataset", getDMModelId(), getUserId());
            List<Long> onlyReadIds= permMap.get("2");
            getPageCache().put(READONLYDATASET,SerializationUtils.toJsonString(onlyReadIds));
            return onlyReadIds;
        }
        String readOnlyListSeriallize =getPageCache().get(READONLYDATASET);
        return (List<Long>) SerializationUtils.fromJsonString(readOnlyListSeriallize,List.class);
    }
}
