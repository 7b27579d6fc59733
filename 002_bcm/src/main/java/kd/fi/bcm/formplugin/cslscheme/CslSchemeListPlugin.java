/*
 * Runs the list page for organization views (bcm_cslscheme records): a category tree on the left
 * and a bill list on the right showing the views under the focused category. buildLefttree fills
 * the tree and stores the root id in the page cache. setFilter uses that root, or the focused
 * node, to limit the list to rows of the current model under that node, filtered by permission and
 * reduced to one id per number. Toolbar and tree buttons open dialogs or confirm boxes, and their
 * results come back through closedCallBack and confirmCallBack, with page-cache entries carrying
 * state between them. When the page is shown as a bos_listf7 picker, listener setup, initial load,
 * filtering, double-click and hyperlink handling are all skipped.
 */
package kd.fi.bcm.formplugin.cslscheme;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.CslSchemeServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.dimension.OrgStoreStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * @description bcm_cslscheme列表插件类
 */
public class CslSchemeListPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener, MainPage {
    
    /**
     * Key of the model field; getModelId reads its id, and a change to it rebuilds the tree and
     * the list.
     */
    protected static final String ctl_model = "model";
    protected static final String ctl_tree = "templatecatalog";//左侧树
    /**
     * Key of the bill list whose selected rows drive every toolbar operation.
     */
    protected static final String ctl_list = "billlistap";

    /**
     * Keys of the tree buttons; action_add also serves as the close-callback id for both the
     * new-category and edit-category dialogs.
     */
    protected static final String action_add = "btn_addgroup";
    protected static final String action_edit = "btn_editgroup";
    protected static final String action_del = "btn_delgroup";
    protected static final String btn_new = "btn_new";
    protected static final String btn_refresh = "btn_refresh";

    /**
     * btn_delete and btn_delete_share also serve as confirm-box callback ids, which tells
     * confirmCallBack whether the selection was found to be shared.
     */
    protected static final String btn_delete = "btn_del";
    protected static final String btn_view = "btn_view";
    protected static final String btn_delete_share = "btn_delete_share";
    /**
     * Page-cache key for the tree root id written by buildLefttree; it is the fallback focus node
     * and the node that deleteTreeNode refuses to delete.
     */
    private static final String ISENABLECONST = "isenable";
    private static final String cache_root = "cache_root";
    //参数
    private static final String delete="delete";
    /**
     * Operation codes passed to permCheck; getOperation maps them to localized labels for its
     * message.
     */
    private static final String enable="enable";
    private static final String disable="disable";
    
    /**
     * Label getters used to build operation-log entries and messages; each call loads the
     * localized text again.
     */
    private String getOperationDisable() {
        return ResManager.loadKDString("禁用","CslSchemeListPlugin_0","fi-bcm-formplugin");
    }
    
    private String getOperationEnable() {
        return ResManager.loadKDString("启用","CslSchemeListPlugin_1","fi-bcm-formplugin");
    }
    
    private String getOperationView() {
        return ResManager.loadKDString("查看","CslSchemeListPlugin_2","fi-bcm-formplugin");
    }
    private String getOperationDel() {
        return ResManager.loadKDString("删除","CslSchemeListPlugin_3","fi-bcm-formplugin");
    }
    
    /**
     * Status words appended to log text, producing entries such as "number name,EnableSuccess".
     */
    private String getOperationStatusSuccess() {
        return ResManager.loadKDString("成功","CslSchemeListPlugin_4","fi-bcm-formplugin");
    }
    
    private String getOperationStatusFail() {
        return ResManager.loadKDString("失败","CslSchemeListPlugin_5","fi-bcm-formplugin");
    }
    
    private String getOperationDelClass() {
        return ResManager.loadKDString("删除组织视图分类","CslSchemeListPlugin_39","fi-bcm-formplugin");
    }
    
    /**
     * Registers the tree-button clicks and tree-node clicks, except on the F7 picker page, where
     * those controls are not used.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        //弹出窗落地页除外
        if(isFromF7()){
            return;
        }

        // Clicks on these three keys reach click(), and node clicks reach treeNodeClick.
        this.addClickListeners(action_add, action_edit, action_del);
        TreeView treeView = this.getControl(ctl_tree);
        treeView.addTreeNodeClickListener(this);
    }

    /**
     * A "refresh" command sent by another page reloads the tree and then the list; any other
     * operation is ignored.
     */
    @Override
    public void dealMsg(CommandParam com) {
        if ("refresh".equals(com.getOperation())) {
            buildLefttree();
            refreshList();
        }
    }

    /**
     * Refreshing the list makes setFilter read the newly focused node, so the list follows the
     * tree selection.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        if (Objects.nonNull(nodeId)) {
            refreshList();
        }
    }

    /**
     * Initial load: restores the user's saved selection, then builds the tree, then loads the
     * list, so cache_root is set before setFilter needs it as a fallback.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        //弹出窗落地页除外
        if(isFromF7()){
            return;
        }

        refreshBillByUserSelect(Lists.newArrayList(), false);
        buildLefttree();
        refreshList();
    }

    /**
     * True only when the page is shown with the bos_listf7 form id.
     */
    private boolean isFromF7(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return "bos_listf7".equals(formShowParameter.getFormId());
    }

    /**
     * On the picker page the double-click is left to that page and not passed to the base list
     * handling.
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {

        if(isFromF7()){
            return;
        }

        super.listRowDoubleClick(evt);
    }

    /**
     * Routes toolbar clicks; the enable, disable, move and close keys are compared as literals and
     * not through constants.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        if (btn_new.equals(itemKey)) {
            this.newScheme();
        } else if (btn_refresh.equals(itemKey)) {
            buildLefttree();
            refreshList();
        } else if (btn_delete.equals(itemKey)) {
            batchDeleteScheme();
        } else if (btn_view.equals(itemKey)) {
            viewScheme();
        } else if ("btn_enable".equals(itemKey)) {
            batchEnableScheme();
        } else if ("btn_disable".equals(itemKey)) {
            batchDisableScheme();
        } else if ("btn_move".equals(itemKey)) {
            moveScheme();
        }else if ("btn_close".equals(itemKey)) {
            // hasdisableflag is written by queryListData on each list load; "true" makes closing
            // ask for confirmation through the exitTip callback.
            String hasdisableflag = getPageCache().get("hasdisableflag");
            if("true".equals(hasdisableflag)){
                getView().showConfirm(ResManager.loadKDString("存在没有启用的组织视图，是否继续退出","CslSchemeListPlugin_35","fi-bcm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("exitTip", this));
            }else {
                getView().close();
            }
        }
    }

    /**
     * Works on the first selected row only, and only if that view is enabled; the modal move
     * dialog receives the model and view ids, and its close refreshes the list.
     */
    private void moveScheme() {
        Long selectId = getSelectId(ResManager.loadKDString("移动","CslSchemeListPlugin_10","fi-bcm-formplugin"));
        if (selectId == null) {
            return;
        }
        // Loads only the isenable field of the selected view from the cache.
        DynamicObject cslscheme = BusinessDataServiceHelper.loadSingleFromCache(selectId, "bcm_cslscheme", "isenable");
        if(!cslscheme.getBoolean("isenable")) {
            getView().showTipNotification(ResManager.loadKDString("未启用的组织不允许移动。","CslSchemeListPlugin_32","fi-bcm-formplugin"));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bcm_cslschememove");
        parameter.setCustomParam("KEY_MODEL_ID", getModelId());
        parameter.setCustomParam("cslschemeId", selectId);
        CloseCallBack closeCallBack = new CloseCallBack(this, "callback_moveScheme");
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
        // The first selected row's name and number are stored after the dialog is opened.
        getPageCache().put("name",getSelectInfo().get(0).getName());
        getPageCache().put("number",getSelectInfo().get(0).getNumber());
    }

    /**
     * Returns the first selected primary key as a Long, or null after showing a tip naming the
     * operation; with three rows selected, only the first id is returned.
     */
    private Long getSelectId(String op) {
        BillList billList = this.getControl(ctl_list);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() <= 0) {
            getView().showTipNotification(String.format(ResManager.loadKDString("请选择需要%s的数据。","CslSchemeListPlugin_11","fi-bcm-formplugin"), op));
            return null;
        }
        return Long.valueOf(selectedRows.getPrimaryKeyValues()[0].toString());
    }

    private ListSelectedRowCollection getSelectInfo() {
        BillList billList = this.getControl(ctl_list);
        return billList.getSelectedRows();
    }
    
    /**
     * Enables the selected views in two groups. Legal-org views that have an audited member tree
     * go into noFirstDys and are enabled at once; every other view goes into firstList and needs
     * an enable date from the bcm_cslschemesetdate dialog. The map is serialized into the page
     * cache under firstEnableId so that closedCallBack can finish the job. Example: A is a legal
     * view with an audited tree and B has none, so noFirstDys is [A], firstList is [B], and the
     * date dialog opens.
     */
    private void batchEnableScheme() {
        String op = ResManager.loadKDString("启用","CslSchemeListPlugin_1","fi-bcm-formplugin");
        BillList billList = this.getControl(ctl_list);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() <= 0) {
            getView().showTipNotification(String.format(ResManager.loadKDString("请选择需要%s的数据。","CslSchemeListPlugin_11","fi-bcm-formplugin"), op));
            return;
        }
        
        // The two list keys must match those read back in closedCallBack.
        Map<String, List<DynamicObject>> map =new HashMap<>();
        List<DynamicObject> list=new ArrayList<>();
        map.put("firstList",list);
        List<DynamicObject> dyList=new ArrayList<>();
        map.put("noFirstDys",dyList);
        
        
        Set<Long> set=new HashSet<>();
        // The Set drops duplicate ids; the load is also limited to the current model.
        selectedRows.stream().mapToLong(row -> LongUtil.toLong((Object) row.getPrimaryKeyValue())).forEach(set::add);
        QFilter qFilter = new QFilter("id", "in", set).and("model", "=", getModelId());
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_cslscheme", "id,isenable, islegalorgview,number,name", qFilter.toArray());
        // Mutable copy of the loaded rows; after noFirstDys is removed from it, it holds the views
        // that need an enable date.
        List<DynamicObject> list1 = new ArrayList<>(Arrays.asList(load));
        for (DynamicObject dy : load) {
            // A single already-enabled view aborts the whole batch before anything changes.
            if(dy.getBoolean(ISENABLECONST)) {
                list1.remove(dy);
                getView().showTipNotification(ResManager.loadKDString("存在已经启用的组织视图","CslSchemeListPlugin_36","fi-bcm-formplugin"));
                refreshList();
                return;
            }
            getNoFirstEnable(dy,map);
        }
        // The permission check runs only after the grouping, so read-only views stop the batch
        // before the cache is written.
        List<Long> entityIds = Arrays.stream(load).map(x -> x.getLong("id")).collect(Collectors.toList());
        if (!permCheck(entityIds, enable)) {
            return;
        }
        list1.removeAll(map.get("noFirstDys"));
        map.get("firstList").addAll(list1);
        getView().getPageCache().put("firstEnableId", SerializationUtils.serializeToBase64(map));
        
        // With no view needing a date, the noFirstDys views are enabled directly and no dialog
        // opens.
        if(list1.isEmpty()) {
            List<DynamicObject> list2 = map.get("noFirstDys");
            list2.forEach(this::enableCsls);
            refreshList();
            getView().showSuccessNotification(ResManager.loadKDString("启用成功。","CslSchemeListPlugin_7","fi-bcm-formplugin"));
        }else {
            // Only the first view in firstList decides whether the dialog shows the effective-date
            // prompt text.
            Long selectId = list1.get(0).getLong("id");
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCaption(ResManager.loadKDString("操作确认","CslSchemeListPlugin_8","fi-bcm-formplugin"));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("bcm_cslschemesetdate");
            // The prompt is added when that view already has an audited member tree.
            if(QueryServiceHelper.exists("bcm_entitymembertree", new QFBuilder("cslscheme", "=", selectId).add("status", "=", OrgStoreStatusEnum.AUDIT.getValue()).toArray())) {
                parameter.setCustomParam("text", ResManager.loadKDString("请确认组织变更的生效日期","CslSchemeListPlugin_9","fi-bcm-formplugin"));
            }
            CloseCallBack closeCallBack = new CloseCallBack(this, "callback_setEnableDate");
            parameter.setCloseCallBack(closeCallBack);
            getView().showForm(parameter);
        }
    }
    
    /**
     * Sets the status to enabled directly, without handleEnable or a date, then writes a success
     * log for the view.
     */
    private void enableCsls(DynamicObject cslscheme) {

        Long selectId = cslscheme.getLong("id");
        // The two trailing nulls are passed through as given; only the id and the enabled flag
        // come from this caller.
        CslSchemeUtils.updateCslSchemeStatus(selectId, true, null, null);

        String number = cslscheme.getString("number");
        String name = cslscheme.getString("name");
        String log = String.format("%s %s,%s%s", number, name, getOperationEnable(), getOperationStatusSuccess());
        OperationLogUtil.writeOperationLog(getOperationEnable(), log, getModelId(), "bcm_cslscheme");    
    }

    /**
     * Adds the view to noFirstDys when it is a legal-org view and an audited bcm_entitymembertree
     * row exists for it; every other view is left for firstList.
     */
    private void getNoFirstEnable(DynamicObject cslscheme ,Map<String, List<DynamicObject>> map) {
        Long selectId = cslscheme.getLong("id");
        boolean exists = QueryServiceHelper.exists("bcm_entitymembertree", new QFBuilder("cslscheme", "=", selectId).add("status", "=", OrgStoreStatusEnum.AUDIT.getValue()).toArray());
        // Both conditions must hold; a legal view without an audited tree still needs an enable
        // date.
        boolean bol = cslscheme.getBoolean("islegalorgview") && exists;
        if(bol) {
            map.get("noFirstDys").add(cslscheme);
        }
    }

    /**
     * Disables the selected views of the current model as a batch, all or nothing: any view that
     * is already disabled, or any read-only permission, stops the batch before any status changes.
     */
    private void batchDisableScheme() {
        String op = ResManager.loadKDString("禁用","CslSchemeListPlugin_0","fi-bcm-formplugin");
        BillList billList = this.getControl(ctl_list);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() <= 0) {
            getView().showTipNotification(String.format(ResManager.loadKDString("请选择需要%s的数据。","CslSchemeListPlugin_11","fi-bcm-formplugin"), op));
            return;
        }

        Set<Long> set=new HashSet<>();
        // Duplicate ids collapse in the Set before the query is built.
        selectedRows.stream().mapToLong(row -> LongUtil.toLong((Object) row.getPrimaryKeyValue())).forEach(set::add);
        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and("id", "in", set);
        // loadFromCache returns a map keyed by primary key; both loops below walk the same
        // entries.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bcm_cslscheme", "id,isenable,number,name", qFilter.toArray());
        Set<Map.Entry<Object, DynamicObject>> entries = dynamicObjectMap.entrySet();
        for (Map.Entry<Object, DynamicObject> entity : entries) {
            DynamicObject value = entity.getValue();
            // The first loop only checks the rows; no status is changed until every row is known
            // to be enabled.
            boolean bol = value.getBoolean(ISENABLECONST);
            if(!bol) {
                getView().showTipNotification(ResManager.loadKDString("存在已经禁用的组织视图","CslSchemeListPlugin_37","fi-bcm-formplugin"));
                return;
            }
        }
        // The permission check covers the ids that were actually loaded for this model.
        List<Long> entityIds = dynamicObjectMap.values().stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        if (!permCheck(entityIds, disable)) {
            return;
        }
        // Each view is disabled and logged one at a time, so a failure part-way leaves the earlier
        // views already disabled.
        for (Map.Entry<Object, DynamicObject> entity : entries) {
            DynamicObject value =  entity.getValue();
            long selectId = value.getLong("id");
            String number = value.getString("number");
            String name = value.getString("name");
            CslSchemeUtils.updateCslSchemeStatus(selectId, false, null, null);
            String log = String.format("%s %s,%s%s", number, name, getOperationDisable(), getOperationStatusSuccess());
            OperationLogUtil.writeOperationLog(getOperationDisable(), log, getModelId(), "bcm_cslscheme");
        }

        getView().showSuccessNotification(ResManager.loadKDString("禁用成功。","CslSchemeListPlugin_12","fi-bcm-formplugin"));
        refreshList();
    }

    /**
     * Enables one view with a date through handleEnable. A null result counts as success: a
     * success log is written, the status is set to enabled, and the list is refreshed. A non-null
     * result only writes a failure log. booleanList collects one flag per view for the summary
     * message in closedCallBack.
     */
    private void enableScheme(DynamicObject dynamicObject,Date enableDate,List<Boolean> booleanList){

        long cslschemeId =dynamicObject.getLong("id");
        // The plugin class name and the chosen date are passed along with the view id.
        String result = CslSchemeUtils.handleEnable(cslschemeId, this.getClass().getName(), enableDate);

        BillList billList = this.getControl(ctl_list);
        billList.getSelectedRows();

        String number = dynamicObject.getString("number");
        String name = dynamicObject.getString("name");
        String log = null;

        // The added flag is true when result is null or empty.
        boolean notEmpty = StringUtils.isEmpty(result);
        booleanList.add(notEmpty);

        // Success here is decided by result being null, not by the flag added above.
        if (result != null) {
            log = String.format("%s %s,%s%s", number, name, getOperationEnable(), getOperationStatusFail());
            OperationLogUtil.writeOperationLog(getOperationEnable(), log, getModelId(), "bcm_cslscheme");
        } else {
            log = String.format("%s %s,%s%s", number, name, getOperationEnable(), getOperationStatusSuccess());
            OperationLogUtil.writeOperationLog(getOperationEnable(), log, getModelId(), "bcm_cslscheme");
            CslSchemeUtils.updateCslSchemeStatus(cslschemeId, true, null, null);
            refreshList();
        }
    }

    /**
     * Opens a read-only view of one scheme in a new main tab; more than one selected row is
     * refused, and no selection is handled by getSelectId.
     */
    private void viewScheme() {
        BillList billList = this.getControl(ctl_list);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // The multi-row check runs before getSelectId, which would otherwise silently take the
        // first row.
        if (selectedRows.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("该操作暂不支持多行。","CslSchemeListPlugin_34","fi-bcm-formplugin"));
            return;
        }
        Long selectId = getSelectId(ResManager.loadKDString("查看","CslSchemeListPlugin_2","fi-bcm-formplugin"));
        if (selectId == null) {
            return;
        }

        IFormView view = this.getView();
        IFormView mainPageView = view.getMainView();
        IFormView parentView = view.getParentView();
        // The tab id is derived from this page id plus the scheme id, e.g. page "p1" and id 42
        // give "p142view", so reopening the same scheme reuses its tab.
        String pageId = view.getPageId() + selectId + "view";

        // An open tab is brought to the front instead of being opened a second time.
        if (mainPageView != null  && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();// 激活到最前
            view.sendFormAction(childFormView);
        }else{
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_cslschemeview");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
            showParameter.setCustomParam("cslschemeId",selectId);
            showParameter.setPageId(pageId);
            // When a parent view exists, the tab is opened through it and the parent is sent the
            // form action.
            if(parentView != null){
                parentView.showForm(showParameter);
                view.sendFormAction(parentView);
            }else{
                view.showForm(showParameter);
            }
        }
        // The view log is written in both branches, using the first selected row.
        String log = null;
        log = String.format("%s %s,%s%s", selectedRows.get(0).getNumber(), selectedRows.get(0).getName(), getOperationView(), getOperationStatusSuccess());
        OperationLogUtil.writeOperationLog(getOperationView(), log, getModelId(), "bcm_cslscheme");
    }

    /**
     * Checks the selected views of the current model before deleting: the preset DefaultRateScheme
     * or DefaultScheme, or any enabled view, stops the whole batch. The confirm box then depends
     * on the data: shared views use the btn_delete_share id; otherwise views with multidimensional
     * data or plain views use btn_delete with different texts. The actual deletion happens in
     * confirmCallBack after the user confirms.
     */
    private void batchDeleteScheme() {
        String op = ResManager.loadKDString("删除","CslSchemeListPlugin_3","fi-bcm-formplugin");
        BillList billList = this.getControl(ctl_list);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() <= 0) {
            getView().showTipNotification(String.format(ResManager.loadKDString("请选择需要%s的数据。","CslSchemeListPlugin_11","fi-bcm-formplugin"), op));
            return;
        }

        long modelId = this.getModelId();

        Set<Long> longs = new HashSet<>();
        selectedRows.stream().mapToLong(row -> LongUtil.toLong(row.getPrimaryKeyValue().toString())).forEach(longs::add);
        // These two numbers mark the preset views that may never be deleted.
        List<String> list = Arrays.asList("DefaultRateScheme", "DefaultScheme");
        //查询出汇率和默认存在的组织，不允许删除
        QFilter qf = new QFilter("number", "in", list).and("model", "=", modelId);
        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_cslscheme", "id,number", new QFilter[]{qf});

        QFilter qFilter = new QFilter("id", "in", longs).and("model", "=", modelId);
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_cslscheme", "id,number,isenable", qFilter.toArray());

        // deleteIds only decides which confirm text is shown; confirmCallBack rebuilds the ids
        // from the current selection.
        List<Long> deleteIds = new ArrayList<>(4);
        for (Long selectId: longs) {
            // The preset check compares by id, so any selected id matching a preset row stops the
            // batch with that preset's message.
            if (!dys.isEmpty()) {
                for (DynamicObject dy : dys) {
                    Long id = dy.getLong("id");
                    if (id.compareTo(selectId) == 0) {
                        String number = dy.getString("number");
                        if ("DefaultRateScheme".equals(number)) {
                            getView().showTipNotification(ResManager.loadKDString("汇率组织视图不可删除。","CslSchemeListPlugin_15","fi-bcm-formplugin"));
                            return;
                        } else if ("DefaultScheme".equals(number)) {
                            getView().showTipNotification(ResManager.loadKDString("系统预置默认组织视图不可删除。","CslSchemeListPlugin_38","fi-bcm-formplugin"));
                            return;
                        }
                    }
                }
            }

            // Enabled views must be disabled before they can be deleted.
            if (!query.isEmpty()) {
                for (DynamicObject dy : query) {
                    long dyId = dy.getLong("id");
                    if (selectId.compareTo(dyId) == 0) {
                        boolean isenable = dy.getBoolean("isenable");
                        if (isenable) {
                            getView().showTipNotification(ResManager.loadKDString("组织视图启用状态无法删除。","CslSchemeListPlugin_16","fi-bcm-formplugin"));
                            return;
                        }
                    }
                }
            }

            deleteIds.add(selectId);

        }
        // The permission check uses the ids found in the current model, taken from the query.
        List<Long> entityIds = query.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        if (!permCheck(entityIds, delete)) {
            return;
        }
        // The sharing check comes first, so a shared selection gets the shared warning even if it
        // also has multidimensional data; that question is asked afterwards in confirmCallBack.
        if (CslSchemeServiceHelper.getAllShareId(deleteIds, Sets.newHashSet()).size() > 0) {
            getView().showConfirm(ResManager.loadKDString("组织已经被共享，继续删除将同时删除共享成员及数据，是否继续？","CslSchemeListPlugin_17","fi-bcm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(btn_delete_share, this));
        } else {
            // The "force delete" wording is used when multidimensional data exists for the ids.
            if (CslSchemeServiceHelper.checkExistMDData(deleteIds)) {
                getView().showConfirm(ResManager.loadKDString("存在多维数据，是否强制删除？","CslSchemeListPlugin_18","fi-bcm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(btn_delete, this));
            } else {
                getView().showConfirm(ResManager.loadKDString("将删除组织视图下所有成员，是否继续删除？","CslSchemeListPlugin_19","fi-bcm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(btn_delete, this));
            }
        }
    }
    
    /**
     * Returns false, after a tip naming the operation, when any of the given views has read-only
     * permission in the current model; otherwise returns true.
     */
    private boolean permCheck(List<Long> entityIds,String Operation) {
        //选择的组织视图存在只读权限时，不允许执行当前操作
        
        if (PermClassEntityHelper.isHasReadPerm("bcm_cslscheme", getModelId(), entityIds)) {
            // getOperation turns the code into a localized label for the message.
            getView().showTipNotification(String.format(ResManager.loadKDString("存在为[只读]权限的组织视图，不允许%s","CslSchemeListPlugin_33","fi-bcm-formplugin"),getOperation(Operation) ));
            return false;
        }
        return true;
    }
    
    /**
     * Maps the operation codes to labels; any other code gives an empty label.
     */
    private String getOperation(String operation) {
        switch(operation) {
            case "delete":
                return getOperationDel();
            case "enable":
                return getOperationEnable();
            case "disable":
                return getOperationDisable();
            default:
                return "";
        }
    }
    /**
     * Opens the bcm_cslscheme form in add mode to create a view under the focused category. It
     * needs both a model and a focused tree node; the btn_new callback refreshes the list when the
     * dialog closes.
     */
    public void newScheme() {
        DynamicObject modelDyn = (DynamicObject) this.getModel().getValue(ctl_model);
        if (modelDyn == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系","CslSchemeListPlugin_20","fi-bcm-formplugin"));
            return;
        }

        TreeView treeView = this.getControl(ctl_tree);
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        // Unlike newTreeNode, there is no fallback to the cached root here, so an unfocused tree
        // stops the action.
        if (Objects.isNull(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择组织视图分类","CslSchemeListPlugin_21","fi-bcm-formplugin"));
            return;
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(ResManager.loadKDString("组织视图基本信息","CslSchemeListPlugin_22","fi-bcm-formplugin"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        parameter.setFormId("bcm_cslscheme");
        // The focused category id becomes the new view's parent, and isScheme marks the dialog as
        // creating a view and not a category.
        parameter.setCustomParam("parent", focusNodeId);
        parameter.setCustomParam("model", modelDyn.getLong("id"));
        parameter.setCustomParam("isScheme", true);
        parameter.setStatus(OperationStatus.ADDNEW);

        parameter.setCloseCallBack(new CloseCallBack(this, btn_new));
        this.getView().showForm(parameter);
    }

    /**
     * A change of model rebuilds the tree and the list for the new model, then saves the choice as
     * the user's selection.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (ctl_model.equals(name)) {
            buildLefttree();
            refreshList();
            // The model id is saved as text.
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), String.valueOf(getModelId()));
        }
    }

    /**
     * Cancels the list's default bill form; opening a view goes through viewScheme or the
     * hyperlink handler instead.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        e.setCancel(true);//取消打开单据界面
    }

    /**
     * Clears the selection before reloading, so ids selected under the old filter do not carry
     * over; the reload runs setFilter again.
     */
    protected void refreshList() {
        BillList billList = this.getControl(ctl_list);
        // Selected rows are read by every toolbar action, so a stale selection would act on rows
        // that are no longer shown.
        billList.clearSelection();//清除选中行
        billList.refresh();
    }

    /**
     * Fills the tree for the current model, focuses its root and caches the root id under
     * cache_root. With no model (id 0) it returns and leaves the tree and cache unchanged.
     */
    protected void buildLefttree() {
        TreeView treeView = this.getControl(ctl_tree);
        long modelId = this.getModelId();
        // getModelId returns 0 when the model control or its value is missing.
        if (modelId == 0L) {
            return;
        }

        try {
            // The helper adds the nodes to the given tree view and returns the root node.
            TreeNode root = CslSchemeServiceHelper.addTreeNode2TreeView(modelId, false, treeView);
            treeView.focusNode(root);

            getPageCache().put(cache_root, root.getId());
        } catch (KDBizException ex) {
            // When building fails with a business exception, panel flexpanelap3 is disabled and
            // the error is shown, and cache_root is not updated.
            this.getView().setEnable(false, new String[]{"flexpanelap3"});
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * Routes the tree-button clicks; deleting a category also refreshes the list, because the
     * filter may then fall back to another node.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (action_del.equals(key)) {
            deleteTreeNode(evt);
            refreshList();
        } else if (action_edit.equals(key)) {
            modifyTreeNode(evt);
        } else if (action_add.equals(key)) {
            newTreeNode(evt);
        }
    }

    /**
     * Opens the bcm_cslscheme form in add mode as a category (isSchemeClass) under the focused
     * node, falling back to the cached root when nothing is focused. The action_add callback
     * rebuilds the tree when data comes back.
     */
    protected void newTreeNode(EventObject evt) {
        DynamicObject modelDyn = (DynamicObject) this.getModel().getValue(ctl_model);
        if (modelDyn == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系","CslSchemeListPlugin_20","fi-bcm-formplugin"));
            return;
        }

        // getFocusNodeId may still return null when the tree was never built.
        String focusNodeId = getFocusNodeId();

        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(ResManager.loadKDString("组织视图分类","CslSchemeListPlugin_23","fi-bcm-formplugin"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss stylecss = new StyleCss();
        stylecss.setHeight("350px");
        parameter.getOpenStyle().setInlineStyleCss(stylecss);
        parameter.setFormId("bcm_cslscheme");
        parameter.setCustomParam("parent", focusNodeId);
        parameter.setCustomParam("model", modelDyn.getLong("id"));
        parameter.setCustomParam("isSchemeClass", true);
        parameter.setStatus(OperationStatus.ADDNEW);

        parameter.setCloseCallBack(new CloseCallBack(this, action_add));
        this.getView().showForm(parameter);
    }

    /**
     * Opens the focused category's record by primary key in edit mode; no focus means a tip and no
     * dialog.
     */
    protected void modifyTreeNode(EventObject evt) {
        TreeView treeView = this.getControl(ctl_tree);
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        if (Objects.isNull(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要修改的组织视图分类。","CslSchemeListPlugin_24","fi-bcm-formplugin"));
            return;
        }
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setCaption(ResManager.loadKDString("组织视图分类","CslSchemeListPlugin_23","fi-bcm-formplugin"));
        baseShowParameter.setFormId("bcm_cslscheme");
        baseShowParameter.setPkId(focusNodeId);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss stylecss = new StyleCss();
        stylecss.setHeight("300px");
        baseShowParameter.getOpenStyle().setInlineStyleCss(stylecss);
        baseShowParameter.setStatus(OperationStatus.EDIT);
        
        // Reuses the action_add callback id, so returned data rebuilds the tree and the list just
        // as after adding a category.
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, action_add));
        this.getView().showForm(baseShowParameter);
    }

    /**
     * Deletes the focused category and its descendants, except the root and categories that still
     * contain views. It rebuilds the tree at the end whether or not anything was deleted.
     */
    protected void deleteTreeNode(EventObject evt) {
        TreeView treeView = this.getControl(ctl_tree);
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        if (Objects.isNull(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要删除的组织视图分类。","CslSchemeListPlugin_25","fi-bcm-formplugin"));
            return;
        }

        // The comparison ignores case against the root id cached by buildLefttree.
        if (focusNodeId.equalsIgnoreCase(getPageCache().get(cache_root))) {
            this.getView().showTipNotification(ResManager.loadKDString("组织视图分类根节点不允许删除。","CslSchemeListPlugin_26","fi-bcm-formplugin"));
            return;
        }

        // A category with views under it is kept, so no view loses its parent.
        if (CslSchemeServiceHelper.existScheme(Long.valueOf(focusNodeId))) {
            this.getView().showTipNotification(ResManager.loadKDString("分类下存在组织视图，不允许删除。","CslSchemeListPlugin_27","fi-bcm-formplugin"));
            return;
        }

        // No row for the id means the category was already removed; that case only shows a tip.
        DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_cslscheme", "id, longnumber,number,name",
                QFilter.of("id = ?", Long.valueOf(focusNodeId)).toArray());
        if (queryOne != null) {
            // Deletes within the model the node itself by id and every record whose longnumber
            // starts with the node's longnumber plus a dot; for "A.B" that removes "A.B.C" and
            // "A.B.C.D" but not "A.BX".
            DeleteServiceHelper.delete("bcm_cslscheme", QFilter.of("model = ?", this.getModelId())
                    .and(new QFilter("longnumber", "like", queryOne.getString("longnumber") + ".%")
                            .or(QFilter.of("id = ?", Long.valueOf(queryOne.getLong("id")))))
                    .toArray());

            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。","CslSchemeListPlugin_28","fi-bcm-formplugin"));

            String log = String.format("%s %s,%s%s", queryOne.getString("number"), queryOne.getString("name"), getOperationDel(), getOperationStatusSuccess());
            OperationLogUtil.writeOperationLog(getOperationDelClass(), log, getModelId(), "bcm_cslscheme");

        } else {
            this.getView().showTipNotification(ResManager.loadKDString("组织视图分类已被删除。","CslSchemeListPlugin_29","fi-bcm-formplugin"));
        }
        // The rebuild also resets the focus to the root.
        buildLefttree();
    }

    /**
     * Handles dialog returns by action id. Category dialogs rebuild the tree and list only when
     * they return data. The add-view and move dialogs always refresh the list. The enable-date
     * dialog finishes the enable started in batchEnableScheme.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (action_add.equals(actionId)) {
            // A null return, as when the dialog is closed without saving, leaves the tree and list
            // unchanged.
            if (closedCallBackEvent.getReturnData() != null) {
                buildLefttree();
                refreshList();
            }
        } else if (btn_new.equals(actionId) ||"callback_moveScheme".equals(actionId)) {
            refreshList();
        }else if ("callback_setEnableDate".equals(actionId)) {
            // A null date leaves the firstEnableId cache entry in place and only refreshes the
            // list.
            Date enableDate = (Date) closedCallBackEvent.getReturnData();
            if(enableDate != null) {
                String firstEnableId = getView().getPageCache().get("firstEnableId");
                if(StringUtils.isNotEmpty(firstEnableId)) {
                    // Reads back the map written by batchEnableScheme, keyed by firstList and
                    // noFirstDys.
                    Map<String, List<DynamicObject>> map = ( Map<String, List<DynamicObject>>)SerializationUtils.deSerializeFromBase64(firstEnableId);
                    List<DynamicObject> list = map.get("firstList");
                    List<Boolean> booleanList=new ArrayList<>();
                    if(!list.isEmpty()) {
                        // Each dated view goes through enableScheme; one success among them is
                        // enough for the success message.
                        list.forEach(firstDy->this.enableScheme(firstDy,enableDate,booleanList));       
                        if(booleanList.contains(true)) {
                            getView().showSuccessNotification(ResManager.loadKDString("启用成功。","CslSchemeListPlugin_7","fi-bcm-formplugin"));
                        }else {
                            getView().showMessage(ResManager.loadKDString("启用失败。","CslSchemeListPlugin_14","fi-bcm-formplugin"));
                        }
                    }
                    // The noFirstDys views are enabled after the dated ones, without a date and
                    // without changing the message shown.
                    List<DynamicObject> dyList = map.get("noFirstDys");
                    if(!dyList.isEmpty()) {
                        dyList.forEach(this::enableCsls);
                    }
                }
                // The entry is removed once the date is handled, so a later dialog return cannot
                // replay it.
                getView().getPageCache().remove("firstEnableId");
            }
            // Refreshes in every branch of this callback, including a cancelled date dialog.
            refreshList();
        }
    }

    /**
     * Returns the selected model's id, or 0 when the model control or its value is absent; callers
     * treat 0 as "no model".
     */
    @Override
    public long getModelId() {
        if (this.getControl(ctl_model) == null) {
            return 0L;
        }
        
        DynamicObject modelDyn = (DynamicObject) this.getModel().getValue(ctl_model);
        if (modelDyn == null) {
            return 0L;
        }
        return modelDyn.getLong("id");
    }

    /**
     * Builds the list filter in three steps: rows of node type 1 under the focused category in the
     * current model, filtered by permission, then one id per number; the list is then limited to
     * exactly those ids.
     */
    @Override
    public void setFilter(SetFilterEvent e) {

        //弹出窗落地页除外
        if(isFromF7()){
            return;
        }

        // The value "1" is compared as given to nodetype, which keeps categories out of the list.
        QFilter filters = QFilter.of("nodetype = ?", "1");
        DynamicObjectCollection queryDatas = queryListData(filters);

        // The helper works on the queried collection in place; only the rows left in it afterwards
        // are used.
        CslSchemeServiceHelper.filterByPerm(queryDatas, this.getModelId());
        // Keeps the first id of each number, so a view with several versions shows one row.
        Collection<Long> needQueryId = filterVersionData(queryDatas);
        //在过滤这边全部采用内码id过滤
        filters = new QFilter("id", "in", needQueryId);

        // The custom filter replaces the earlier conditions by an id list, so the list query
        // itself needs no knowledge of tree paths.
        e.addCustomQFilter(filters);
    }

    /**
     * Queries id, number and isenable of the rows under the focused node and records in
     * hasdisableflag whether any disabled row appears.
     */
    private DynamicObjectCollection queryListData(QFilter filters) {
        String focusNodeId = getFocusNodeId();
        // This default prefix is used when no usable focus node exists.
        String longNumber = "aaa@aaa";
        long modelId = getModelId();
        filters = filters.and(QFilter.of("model = ?", modelId));

        // A null, empty or "0" focus id keeps the default prefix.
        if (isFocusNodeIdNotEmpty(focusNodeId)) {
            longNumber = getNodeLongNumber(focusNodeId);
        }

        // Matching the longnumber plus a dot selects descendants only, never the focused node
        // itself.
        filters = filters.and(new QFilter("longnumber", "like", longNumber + ".%"));
        // The flag is removed and set to "false" before the query result is checked, so each load
        // starts fresh.
        getPageCache().remove("hasdisableflag");
        // The order by version makes filterVersionData keep the first version of each number.
        DynamicObjectCollection queryDatas = QueryServiceHelper.query("bcm_cslscheme", "id, number, isenable", filters.toArray(), "version", -1);
        getPageCache().put("hasdisableflag","false");
        // The flag turns "true" when the text form of the result contains "false".
        if(queryDatas.toString().contains("false")) {
            getPageCache().put("hasdisableflag","true");
        }
        return queryDatas;
    }

    /**
     * Returns the tree's focused node id, or the cached root id when nothing is focused; it can be
     * null before the tree has been built.
     */
    private String getFocusNodeId() {
        TreeView treeView = this.getControl(ctl_tree);
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        if (Objects.isNull(focusNodeId)) {
            focusNodeId = getPageCache().get(cache_root);
        }
        return focusNodeId;
    }

    /**
     * "0" is treated like an empty id.
     */
    private boolean isFocusNodeIdNotEmpty(String focusNodeId) {
        return StringUtils.isNotEmpty(focusNodeId) && !StringUtils.equals("0", focusNodeId);
    }

    /**
     * Reads the longnumber of one node, or returns an empty string when the id has no row.
     */
    private String getNodeLongNumber(String focusNodeId) {
        String longNumber = "";
        // The last argument limits the query to one row, and try-with-resources closes the DataSet
        // afterwards.
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.fi.bcm.formplugin.cslscheme.CslSchemeListPlugin.refreshList()", "bcm_cslscheme", "id, number, longnumber",
                QFilter.of("id = ?", Long.valueOf(focusNodeId)).toArray(), null, 1)) {
            Iterator<Row> iterator = queryDataSet.iterator();
            // With no row, the empty default makes the like filter in queryListData the prefix
            // ".%".
            longNumber = iterator.hasNext() ? iterator.next().getString("longnumber") : longNumber;
        }

        return longNumber;
    }

    //同一编码存在多个版本时，只保留首条记录的id
    private Collection<Long> filterVersionData(DynamicObjectCollection queryDatas) {
        // Rows (10,"S1"), (11,"S1"), (12,"S2"), in that order, give {S1:10, S2:12}; which id
        // survives depends on the query order.
        Map<String, Long> needQueryNumber2IdMapping = Maps.newHashMap();
        queryDatas.forEach(q -> {
            String number = q.getString("number");
            // A later row with a number already seen is skipped.
            if (needQueryNumber2IdMapping.containsKey(number)) {
                return;
            }
            needQueryNumber2IdMapping.put(number, q.getLong("id"));
        });
        return needQueryNumber2IdMapping.values();
    }

    /**
     * Clicking a number opens the view's edit form through CslSchemeUtils instead of the default
     * link; the picker page keeps the default link.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

        //弹出窗落地页除外
        if(isFromF7()){
            return;
        }

        super.billListHyperLinkClick(args);

        // Cancelling the default jump stops the standard bill form from opening as well.
        args.setCancel(true);//禁用掉编号超链接跳转
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        // The focused row's primary key, the current model and a false flag are passed to the edit
        // form.
        CslSchemeUtils.showCslSchemeEditForm(this.getView(), list.getFocusRowPkId().toString(), getModelId(), false);
    }

    /**
     * Handles the exit and delete confirm boxes. Exit closes the page on Yes. A confirmed delete
     * takes the ids from the current selection. A shared selection that also has multidimensional
     * data asks again under btn_delete; any other confirmed delete force-deletes the ids, logs it
     * and refreshes the list.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // The exit box is handled on its own, so the delete logic below never sees it.
        if ("exitTip".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                getView().close();
            }
            return;
        }

        BillList billList = this.getControl(ctl_list);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        // Only a Yes answer on one of the two delete callback ids continues.
        if (isDeleteConfirmYes(messageBoxClosedEvent)) {
            if (selectedRows.size() <= 0) {
                return;
            }
            
            List<Long> deleteIds = Lists.newArrayList();
            selectedRows.forEach(row -> deleteIds.add((Long) row.getPrimaryKeyValue()));
            // The second question appears only after the shared warning; a "Yes" to it comes back
            // here under btn_delete and then deletes.
            boolean forceDeleteConfirmFlag = btn_delete_share.equals(messageBoxClosedEvent.getCallBackId()) && CslSchemeServiceHelper.checkExistMDData(deleteIds);
            if (forceDeleteConfirmFlag) {
                getView().showConfirm(ResManager.loadKDString("存在多维数据，是否强制删除？","CslSchemeListPlugin_18","fi-bcm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(btn_delete, this));
            } else {
                // Deletes every selected id; the preset, enabled and permission checks ran earlier
                // in batchDeleteScheme on the selection of that time.
                CslSchemeServiceHelper.forceDeleteScheme(deleteIds);

                String log = null;
                // Only the first selected row's number and name go into the log entry, even for a
                // multi-row delete.
                log = String.format("%s %s,%s%s", selectedRows.get(0).getNumber(), selectedRows.get(0).getName(), getOperationDel(), getOperationStatusSuccess());
                OperationLogUtil.writeOperationLog(getOperationDel(), log, getModelId(), "bcm_cslscheme");
                refreshList();
                getView().showSuccessNotification(ResManager.loadKDString("删除成功。","CslSchemeListPlugin_28","fi-bcm-formplugin"));
            }
        }
    }

    /**
     * True when the answer is Yes and the callback id is either btn_delete_share or btn_delete.
     */
    private boolean isDeleteConfirmYes(MessageBoxClosedEvent messageBoxClosedEvent) {
        return messageBoxClosedEvent.getResult() == MessageBoxResult.Yes && (btn_delete_share.equals(messageBoxClosedEvent.getCallBackId()) || btn_delete.equals(messageBoxClosedEvent.getCallBackId()));
    }
}
