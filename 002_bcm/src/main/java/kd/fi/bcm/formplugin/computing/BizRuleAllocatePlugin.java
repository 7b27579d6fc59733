/*
 * Runs a form that assigns business rules to report templates within one model and keeps each
 * assignment's execution order and run-on-open/run-on-save flags. On creation the form caches the
 * model id, fills the template grid, and builds a rule tree whose catalog nodes come from process
 * members and whose leaves are rules. Picking a template narrows the allocation list to that
 * template and copies the first record's two flags into the form's checkboxes. Allocating,
 * de-allocating, reordering and flag changes each write allocation records and operation logs,
 * then re-filter the list. The page cache shares the model id, the tree's rule ids and catalog
 * ids, and the template search position between calls.
 */
package kd.fi.bcm.formplugin.computing;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.IsFinTemplateEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.common.enums.TemplateVersionStatusEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.formplugin.util.SearchUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class BizRuleAllocatePlugin extends AbstractBaseFormPlugin {

    private static final String toolbarap = "toolbarap";
    private static final String bizrule_tree = "treeviewap";
    private static final String btn_moveup = "btn_moveup";
    private static final String btn_movedown = "btn_movedown";
    private static final String btn_antiallocate = "btn_antiallocate";
    private static final String bar_allocate = "bar_allocate";
    private static final String allocate_billlist = "allocate_billlist";
    private static final String exec_when_save = "execwhensave";
    private static final String exec_when_open = "execwhenopen";
    /**
     * Page cache key for the model id; refreshBillList, allocateBizRule, initTree and
     * backSendOpLog all parse this value, so it must be cached before any of them runs.
     */
    private static final String modelid_cachekey = "MODELID";
    /**
     * Page cache key for the serialized list of rule ids in the tree; refreshBillList unchecks
     * exactly these nodes after every refresh.
     */
    private static final String bizrule_id_list = "BIZRULE_ID_LIST";
    /**
     * Entity holding one record per template and rule pair, with its execseq and the two execution
     * flags.
     */
    private static final String allocate_entity = "bcm_brallocateentity";
    /**
     * Page cache key for the serialized ids of catalog nodes, which allocateBizRule strips from
     * the checked tree nodes so only rule ids are allocated.
     */
    private static final String catalog_id_list = "CATALOG_LIST";
    private static final String template_entry = "template_entryentity";

    private static String getNo_selected_template_msg() {
        return ResManager.loadKDString("请选择需要分配的报表模板。", "BizRuleAllocatePlugin_2", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getNo_selected_allocate_msg() {
        return ResManager.loadKDString("请选择已分配的业务规则。", "BizRuleAllocatePlugin_3", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getNo_selected_bizrule_msg() {
        return ResManager.loadKDString("请选择需要分配的业务规则。", "BizRuleAllocatePlugin_4", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getAnti_allocate_success_msg() {
        return ResManager.loadKDString("反分配成功。", "BizRuleAllocatePlugin_5", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getAllocate_success_msg() {
        return ResManager.loadKDString("分配成功。", "BizRuleAllocatePlugin_6", "fi-bcm-formplugin", new Object[0]);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addListeners();
    }

    /**
     * Wires buttons, toolbar, grid row clicks and both search boxes; handlers then reach the grid,
     * list and tree through getControl each time.
     */
    private void addListeners() {
        this.addClickListeners(btn_moveup, btn_movedown, btn_antiallocate);
        this.addClickListeners("searchbefore", "searchnext", "tempbefore", "tempnext");
        this.addItemClickListeners(toolbarap);
        TreeView tree = this.getControl("treeviewap");
        tree.addTreeNodeCheckListener((TreeNodeCheckEvent evt) -> {

        });
        // Clicking a template row re-filters the allocation list first and then reads the flags
        // from the list's first row, so the checkboxes follow the newly chosen template.
        EntryGrid templateEntry = this.getControl(template_entry);
        templateEntry.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                refreshBillList();
                loadDynamicData();
            }
        });
        // View and cache are captured here so the rule-tree search lambda can hand them to
        // SearchUtil.
        IFormView view = getView();
        IPageCache pageCache = getPageCache();
        Search search = this.getControl("searchap");
        search.addEnterListener((SearchEnterEvent event) -> {
            // Search text is lower-cased and trimmed before matching; empty input clears the
            // cached result list so the before/next buttons have nothing stale to step through.
            if (event.getText() != null && !"".equals(event.getText())) {
                SearchUtil.searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(), false, view, pageCache, tree,
                    bizrule_tree);
            } else {
                getPageCache().put("resultlist", null);
                getView().showTipNotification(
                    ResManager.loadKDString("请输入编码或名称后按回车键。", "BizRuleAllocatePlugin_7", "fi-bcm-formplugin", new Object[0]));
            }
        });

        // The template search box is handled locally by scanning grid rows rather than through
        // SearchUtil.
        Search searchTemp = this.getControl("tempap");
        searchTemp.addEnterListener((SearchEnterEvent event) -> {
            if (event.getText() != null && !"".equals(event.getText())) {
                searchTemplate(event.getText().toLowerCase(Locale.ENGLISH).trim());
            } else {
                getView().showTipNotification(
                    ResManager.loadKDString("请输入编码或名称后按回车键。", "BizRuleAllocatePlugin_7", "fi-bcm-formplugin", new Object[0]));
            }
        });
    }

    /**
     * Scans the grid from row 0 until getEntryRowEntity returns null, matching a case-insensitive
     * substring of number or name; the first hit is selected and clicked, and the text and row
     * index are cached for the before/next buttons. With rows "R01 Balance" and "R02 Profit", text
     * "pro" stops at index 1. When nothing matches, no message is shown and the cache is left
     * unchanged.
     */
    private void searchTemplate(String text) {
        EntryGrid templateEntry = this.getControl(template_entry);
        boolean flag = true;
        int i = 0;
        while (flag) {
            DynamicObject row = this.getModel().getEntryRowEntity(template_entry, i);
            if (row == null) {
                flag = false;
            } else {
                if (row.getString("number").toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH))
                    || row.getString("name").toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH))) {
                    templateEntry.selectRows(i);// 定位到这行
                    // Firing the row click as well as selecting runs the row click listener, so
                    // the allocation list and checkboxes switch to the found template.
                    templateEntry.entryRowClick(i);// 鼠标点击到这行，处理自定义属性正常
                    this.getPageCache().put("temp_search_text", text);
                    this.getPageCache().put("temp_search_index", String.valueOf(i));
                    return;
                }
            }
            i++;
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        // Button keys passed to SearchUtil for stepping through rule tree matches.
        String[] btns = new String[] {"searchbefore", "searchnext"};
        switch (control.getKey()) {
            case btn_moveup:
                this.moveUp();
                break;
            case btn_movedown:
                this.moveDown();
                break;
            case btn_antiallocate:
                this.antiAllocate();
                break;
            case "searchbefore":
                SearchUtil.getLeftOrRight(getPageCache(), getView(), "searchbefore",
                    (TreeView)this.getControl("treeviewap"), btns, "treeviewap");
                break;
            case "searchnext":
                SearchUtil.getLeftOrRight(getPageCache(), getView(), "searchnext",
                    (TreeView)this.getControl("treeviewap"), btns, "treeviewap");
                break;
            case "tempbefore":
                this.searchTemplateBefore();
                break;
            case "tempnext":
                this.searchTemplateNext();
                break;
            default:
                break;
        }
    }

    /**
     * Continues the template search from the row after the cached index and walks forward until a
     * row matches or the grid ends. The index starts at 0 when none is cached, so the first row
     * checked is 1. On a match the new index is cached; when the end is reached the no-data tip is
     * shown and the cached index stays put.
     */
    private void searchTemplateNext() {
        String searchIndex = getPageCache().get("temp_search_index");
        String text = getPageCache().get("temp_search_text");
        if (StringUtils.isEmpty(text)) {
            getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。", "BizRuleAllocatePlugin_7", "fi-bcm-formplugin", new Object[0]), 3000);
            return;
        }
        int index = 0;
        if (StringUtils.isNotEmpty(searchIndex)) {
            index = Integer.parseInt(searchIndex);
        }
        EntryGrid templateEntry = this.getControl(template_entry);
        boolean flag = true;
        while (flag) {
            index++;
            DynamicObject row = this.getModel().getEntryRowEntity(template_entry, index);
            if (row == null) {
                flag = false;
            } else {
                if (row.getString("number").toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH))
                        || row.getString("name").toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH))) {
                    templateEntry.selectRows(index);// 定位到这行
                    templateEntry.entryRowClick(index);// 鼠标点击到这行，处理自定义属性正常
                    this.getPageCache().put("temp_search_index", String.valueOf(index));
                    return;
                }
            }
        }
        getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "BizRuleAllocatePlugin_8", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * Walks backward from the row before the cached index down to row 0 looking for the cached
     * text. With index 3 cached it checks rows 2, 1 and 0; with index 0 the loop does not run and
     * the no-data tip appears at once.
     */
    private void searchTemplateBefore() {
        String searchIndex = getPageCache().get("temp_search_index");
        String text = getPageCache().get("temp_search_text");
        if (StringUtils.isEmpty(text)) {
            getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。", "BizRuleAllocatePlugin_7", "fi-bcm-formplugin", new Object[0]), 3000);
            return;
        }
        int index = 0;
        if (StringUtils.isNotEmpty(searchIndex)) {
            index = Integer.parseInt(searchIndex);
        }
        EntryGrid templateEntry = this.getControl(template_entry);
        for (int i = index - 1; i >= 0; i--) {
            DynamicObject row = this.getModel().getEntryRowEntity(template_entry, i);
            if (row.getString("number").toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH))
                    || row.getString("name").toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH))) {
                templateEntry.selectRows(i);// 定位到这行
                templateEntry.entryRowClick(i);// 鼠标点击到这行，处理自定义属性正常
                this.getPageCache().put("temp_search_index", String.valueOf(i));
                return;
            }
        }
        getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "BizRuleAllocatePlugin_8", "fi-bcm-formplugin", new Object[0]));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Records are loaded for every property change, but only the two execution flags lead to a
        // log entry and a save.
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        DynamicObject[] records = getAllocateRecords();
        switch (propName) {
            case exec_when_open:
            case exec_when_save:
                // Logging runs before the save because it compares the stored value with the form
                // value; after updateRecords they would match and nothing would be logged.
                this.writeOperationLog(propName, records);
                this.updateRecords(records);
                break;
            default:
                break;
        }
    }

    /**
     * Uses the first record as the stored value for all of them, since updateRecords writes the
     * same two flags to every record of the list. A log entry is written only if the stored flag
     * differs from the form's new value; with no records nothing is logged. Exceptions raised here
     * are caught and dropped, so the save in propertyChanged still follows.
     */
    private void writeOperationLog(String propName, DynamicObject[] records) {
        try {
            if (ArrayUtils.isNotEmpty(records)) {
                DynamicObject record = records[0];
                boolean value = (boolean)this.getModel().getValue(propName);
                if (record.getBoolean(propName) != value) {
                    this.writeAllocateExecOperation(propName, value);
                }
            }
        } catch (Exception e) {}
    }

    private void writeAllocateExecOperation(String propName, Boolean newValue) {
        // The logged object label joins the model number looked up from the form parameter with
        // the form's number and name fields.
        String objNumber = String.format("%s %s %s", MemberReader.findModelSNumberById(this.getFormCustomParam("modelid")),
            this.getModel().getValue("number"), this.getModel().getValue("name"));
        if (exec_when_open.equals(propName)) {
            this.writeOperationLog(OpItemEnum.SEND.getName(), objNumber,
                this.getExecWhenOpenDesc(newValue), ResultStatusEnum.SUCCESS.getName());
        }
        if (exec_when_save.equals(propName)) {
            this.writeOperationLog(OpItemEnum.SEND.getName(), objNumber,
                this.getExecWhenSaveDesc(newValue), ResultStatusEnum.SUCCESS.getName());
        }
    }

    /**
     * Loads the full records behind every row currently shown in the allocation list, selected or
     * not.
     */
    private DynamicObject[] getAllocateRecords() {
        BillList allocateBillList = this.getControl(allocate_billlist);
        ListSelectedRowCollection rows = allocateBillList.getCurrentListAllRowCollection();
        List<Object> ids = new ArrayList<>();
        rows.forEach(e -> {
            ids.add(e.getPrimaryKeyValue());
        });
        return BusinessDataServiceHelper.load(ids.toArray(), allocateBillList.getEntityType());
    }

    /**
     * Moves each selected allocation one place down and renumbers execseq for the whole list. Row
     * keys are treated as list positions, and the boundary check looks only at the last selected
     * key, so the keys are expected in ascending order. Swaps run from the bottom selection upward
     * so a lower selected row moves out of the way before the one above it moves in: with ids
     * [A,B,C,D] and keys 1 and 2, key 2 gives [A,B,D,C] and then key 1 gives [A,D,B,C].
     */
    private void moveDown() {
        BillList allocateBillList = this.getControl(allocate_billlist);
        ListSelectedRowCollection selectedRows = allocateBillList.getSelectedRows();
        if (selectedRows.isEmpty()) {
            this.getView().showTipNotification(getNo_selected_allocate_msg(), 3000);
            return;
        }
        int[] rowIdx = new int[selectedRows.size()];
        for (int i = 0; i < rowIdx.length; i++) {
            rowIdx[i] = selectedRows.get(i).getRowKey();
        }
        ListSelectedRowCollection rows = allocateBillList.getCurrentListAllRowCollection();
        if (rowIdx[rowIdx.length - 1] == rows.size() - 1) {
            this.getView().showTipNotification(
                ResManager.loadKDString("已经到最下面行。", "BizRuleAllocatePlugin_9", "fi-bcm-formplugin", new Object[0]), 3000);
            return;
        }
        // 交换
        List<Object> idList = new LinkedList<>();
        rows.forEach(e -> {
            idList.add(e.getPrimaryKeyValue());
        });
        for (int j = rowIdx.length - 1; j >= 0; j--) {
            int idx = rowIdx[j];
            Object preValue = idList.set(idx + 1, idList.get(idx));
            idList.set(idx, preValue);
        }
        // New positions are 1-based, so after the swap above A gets execseq 1 and C gets 4.
        Map<Object, Integer> idxMap = new HashMap<>(idList.size());
        for (int i = 0; i < idList.size(); i++) {
            idxMap.put(idList.get(i), i + 1);
        }
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idList.toArray(), allocateBillList.getEntityType());
        // Each loaded record takes its execseq from its position in the swapped id list, looked up
        // by its Long id.
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("execseq", idxMap.get(dynamicObject.getLong("id")));
        }
        // updateRecords also writes the form's current flags and the modifier to every record
        // before saving.
        this.updateRecords(dynamicObjects);
        this.refreshBillList();
    }

    /**
     * Moves each selected allocation one place up and renumbers execseq. Only the first selected
     * key is checked against the top, so keys are expected in ascending order. Swaps run top-down
     * so each selected row steps over the unselected row above it: with ids [A,B,C,D] and keys 1
     * and 2, key 1 gives [B,A,C,D] and key 2 gives [B,C,A,D], which becomes execseq B=1, C=2, A=3,
     * D=4.
     */
    private void moveUp() {
        BillList allocateBillList = this.getControl(allocate_billlist);
        ListSelectedRowCollection selectedRows = allocateBillList.getSelectedRows();
        if (selectedRows.isEmpty()) {
            this.getView().showTipNotification(getNo_selected_allocate_msg(), 3000);
            return;
        }
        int[] rowIdx = new int[selectedRows.size()];
        for (int i = 0; i < rowIdx.length; i++) {
            rowIdx[i] = selectedRows.get(i).getRowKey();
        }
        if (rowIdx[0] == 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("已经到最上面行。", "BizRuleAllocatePlugin_10", "fi-bcm-formplugin", new Object[0]), 3000);
            return;
        }
        // 交换
        List<Object> idList = new LinkedList<>();
        ListSelectedRowCollection rows = allocateBillList.getCurrentListAllRowCollection();
        rows.forEach(e -> {
            idList.add(e.getPrimaryKeyValue());
        });
        for (int idx : rowIdx) {
            Object preValue = idList.set(idx - 1, idList.get(idx));
            idList.set(idx, preValue);
        }
        Map<Object, Integer> idxMap = new HashMap<>(idList.size());
        for (int i = 0; i < idList.size(); i++) {
            idxMap.put(idList.get(i), i + 1);
        }
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idList.toArray(), allocateBillList.getEntityType());
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("execseq", idxMap.get(dynamicObject.getLong("id")));
        }
        this.updateRecords(dynamicObjects);
        this.refreshBillList();
    }

    /**
     * Deletes the selected allocation records, logs one entry per removed rule, renumbers what
     * remains and refreshes the list.
     */
    private void antiAllocate() {
        BillList allocateBillList = this.getControl(allocate_billlist);
        ListSelectedRowCollection rows = allocateBillList.getSelectedRows();
        if (rows.isEmpty()) {
            this.getView().showTipNotification(getNo_selected_allocate_msg(), 3000);
            return;
        }
        List<Object> ids = new ArrayList<>();
        List<Integer> deletedIndex = new ArrayList<>();
        rows.forEach(e -> {
            ids.add(e.getPrimaryKeyValue());
            deletedIndex.add(e.getRowKey());
        });
        // Rule numbers and names are read before the delete, because once the records are gone
        // this query would return nothing to put in the logs.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(allocate_entity,
            "id, template, bizrule.id, bizrule.number,bizrule.name",
            new QFilter[] {
                new QFilter("id", "in", ids)});
        DeleteServiceHelper.delete(allocateBillList.getEntityType(), ids.toArray());
        this.backSendOpLog(dynamicObjects, ResultStatusEnum.SUCCESS.getName());
        // Renumbering reads the rows the list still shows; load returns only records that still
        // exist, so the deleted ones drop out and the rest get consecutive execseq values from 1.
        this.updateAllocateRecord();
        this.getView().showSuccessNotification(getAnti_allocate_success_msg(), 3000);
        this.refreshBillList();
        allocateBillList.clearSelection();
    }

    /**
     * Writes one back-send log entry per deleted allocation as "number name,action status" against
     * the cached model id.
     */
    private void backSendOpLog(DynamicObjectCollection dynamicObjects, String status) {
        String modelId = this.getPageCache().get(modelid_cachekey);
        for (DynamicObject dy : dynamicObjects) {
            String name = dy.getString("bizrule.name");
            String number = dy.getString("bizrule.number");
            String logs = String.format("%s %s,%s%s", number, name, OpItemEnum.BACKSEND.getName(), status);
            OperationLogUtil.writeOperationLog(this.getView(), OpItemEnum.BACKSEND.getName(), logs,
                Long.parseLong(modelId));
        }

    }

    /**
     * Sorts the loaded records back into the list's display order, because load does not have to
     * return them in the order of the id array, then numbers them 1..n in that order and saves.
     * With displayed ids [7,3,9] the records get execseq 1, 2, 3 respectively.
     */
    private void updateAllocateRecord() {
        BillList allocateBillList = this.getControl(allocate_billlist);
        ListSelectedRowCollection rows = allocateBillList.getCurrentListAllRowCollection();
        List<Object> ids = new ArrayList<>();
        rows.forEach(e -> {
            ids.add(e.getPrimaryKeyValue());
        });
        DynamicObject[] records = BusinessDataServiceHelper.load(ids.toArray(), allocateBillList.getEntityType());
        // indexOf compares against the list's primary key objects, so the Long from getLong
        // matches only when those keys are Long values.
        Arrays.sort(records, (a, b) -> Integer.compare(ids.indexOf(a.getLong("id")), ids.indexOf(b.getLong("id"))));
        for (int i = 0; i < records.length; i++) {
            records[i].set("execseq", i + 1);
        }
        this.updateRecords(records);
    }

    /**
     * Stamps every record with the form's two checkbox values, the current user and the current
     * time, and saves the batch in one call. Because every save path goes through here, all
     * records of a template end up with the same flags. An empty array skips the save.
     */
    private void updateRecords(DynamicObject[] records) {
        boolean execWhenOpen = (boolean)this.getModel().getValue(exec_when_open);
        boolean execWhenSave = (boolean)this.getModel().getValue(exec_when_save);
        for (DynamicObject record : records) {
            record.set("execwhenopen", execWhenOpen);
            record.set("execwhensave", execWhenSave);
            record.set("modifier", RequestContext.get().getUserId());
            record.set("modifydate", System.currentTimeMillis());
        }
        if (records.length > 0) {
            SaveServiceHelper.save(EntityMetadataCache.getDataEntityType(allocate_entity), records);
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // Allocation uses the checked tree nodes, which mix catalog ids and rule ids;
            // allocateBizRule strips the catalogs.
            case bar_allocate:
                TreeView treeView = this.getControl(bizrule_tree);
                List<String> bizRuleIdList = treeView.getTreeState().getSelectedNodeId();
                if (bizRuleIdList.isEmpty()) {
                    this.getView().showTipNotification(getNo_selected_bizrule_msg(), 3000);
                    return;
                }
                // allocateBizRule changes bizRuleIdList in place, removing catalog ids and adding
                // ids already allocated to the template, so the later emptiness check sees that
                // changed list.
                this.allocateBizRule(bizRuleIdList);
                // With no template selected allocateBizRule has already shown its tip, so this
                // returns without refreshing or a success message.
                int[] selectedTemps = ((EntryGrid)this.getControl(template_entry)).getSelectRows();
                if (selectedTemps == null || selectedTemps.length == 0) {
                    return;
                }
                if (bizRuleIdList.isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("没有可以分配的规则", "BizRuleAllocatePlugin_13", "fi-bcm-formplugin", new Object[0]), 3000);
                    return;
                }
                this.refreshBillList();
                this.getView().showSuccessNotification(getAllocate_success_msg(), 3000);
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the full allocation set of the first selected template. Catalog ids are dropped
     * from the checked nodes, ids already allocated to that template are added, the old records
     * are deleted, and one new record per rule is created with execseq following the rules'
     * priority order. A rule both checked and already allocated appears twice in the id list, but
     * the "in" filter loads it once, so it gets a single record. A SEND log is written for every
     * rule in the rebuilt set, including those that were already allocated.
     */
    private void allocateBizRule(List<String> bizRuleIdList) {
        String modelId = this.getPageCache().get(modelid_cachekey);
        String catalogStr = this.getPageCache().get(catalog_id_list);
        List<String> catalogList = (List<String>)ObjectSerialUtil.deSerializedBytes(catalogStr);
        bizRuleIdList.removeAll(catalogList);
        EntryGrid tempEntry = this.getControl(template_entry);
        int[] idxs = tempEntry.getSelectRows();
        if (idxs != null && idxs.length > 0) {
            DynamicObject row = this.getModel().getEntryRowEntity(template_entry, idxs[0]);
            // The grid's oid column holds the template id; the visible number and name are for
            // display and search only.
            long templateId = row.getLong("oid");
            QFilter filter1 = new QFilter("template", "=", templateId);
            QFilter filter2 = new QFilter("model", "=", Long.parseLong(modelId));
            DynamicObjectCollection records = QueryServiceHelper.query(allocate_entity, "id, template, bizrule.id",
                new QFilter[] {
                    filter1, filter2});
            if (records != null) {
                List<String> allocatedIdList = new ArrayList<>();
                List<Long> idList = new ArrayList<>();
                records.forEach((e) -> {
                    allocatedIdList.add(e.getString("bizrule.id"));
                    idList.add(e.getLong("id"));
                });
                // Merging existing allocations before deleting them means re-allocation keeps
                // earlier rules and reorders the whole set by priority instead of appending to it.
                bizRuleIdList.addAll(allocatedIdList);
                DeleteServiceHelper.delete(allocate_entity, new QFilter[] {
                    new QFilter("id", "in", idList.toArray())});
            }

            List<Long> tempList = bizRuleIdList.stream().map(Long::parseLong).collect(Collectors.toList());
            // Sorting by priority makes array position the execution order: rules with priorities
            // 10, 20 and 30 get execseq 1, 2 and 3.
            DynamicObject[] bizRules = BusinessDataServiceHelper.load("bcm_bizruleentity", "id, number, executeseq, priority,name",
                new QFilter[] {new QFilter("id", "in", tempList)}, "priority");
            // New records take the flags currently shown on the form, matching what updateRecords
            // writes elsewhere.
            boolean openExec = (boolean)this.getModel().getValue(exec_when_open);
            boolean saveExec = (boolean)this.getModel().getValue(exec_when_save);
            DynamicObject[] allocateEntity = new DynamicObject[bizRules.length];
            for (int i = 0; i < bizRules.length; i++) {
                allocateEntity[i] = BusinessDataServiceHelper.newDynamicObject(allocate_entity);
                allocateEntity[i].set("template", templateId);
                allocateEntity[i].set("bizrule", bizRules[i].getLong("id"));
                allocateEntity[i].set("model", modelId);
                allocateEntity[i].set("execseq", i + 1);
                allocateEntity[i].set("execwhenopen", openExec);
                allocateEntity[i].set("execwhensave", saveExec);
                allocateEntity[i].set("modifier", RequestContext.get().getUserId());
                allocateEntity[i].set("modifydate", System.currentTimeMillis());
                String logs = String.format("%s %s,%s%s", bizRules[i].getString("number"), bizRules[i].getString("name"),
                    OpItemEnum.SEND.getName(),
                    ResultStatusEnum.SUCCESS.getName());
                OperationLogUtil.writeOperationLog(this.getView(), OpItemEnum.SEND.getName(), logs,
                    Long.parseLong(modelId));
            }
            // The entity type is taken from the first new record, so the save is skipped when no
            // rule was loaded.
            if (allocateEntity.length > 0) {
                BusinessDataWriter.save(allocateEntity[0].getDataEntityType(), allocateEntity);
            }
        } else {
            this.getView().showTipNotification(getNo_selected_template_msg(), 3000);
        }
    }

    /**
     * Clears the tree and rebuilds it, which also rewrites the cached rule and catalog id lists.
     */
    private void refreshTree() {
        TreeView tree = this.getControl(bizrule_tree);
        tree.deleteAllNodes();
        this.initTree();
    }

    /**
     * Builds the rule tree from process members with fixed numbers for the model, then hangs each
     * allocated rule under its member. The root id joins the parent ids of the RAdj, EIRpt and
     * CSTE members as strings; with parents 11, 22 and 33 it is "112233". If no such members exist
     * the method returns before anything is added or cached. The rule ids, catalog ids and the
     * tree JSON are written to the page cache for refreshBillList, allocateBizRule and the search
     * helpers.
     */
    private void initTree() {
        long modelId = Long.parseLong(this.getPageCache().get(modelid_cachekey));
        TreeNode rootNode = new TreeNode();
        String rootNodeId = "";
        List<Map<String, String>> treeList = new ArrayList<>();
        List<String> bizRuleList = new ArrayList<>();
        List<String> catalogList = new ArrayList<>();
        String selectFields = "id,name,number,parent";
        List<String> memberList = new ArrayList<>(4);
        memberList.add("IRpt");
        memberList.add("RAdj");
        memberList.add("EIRpt");
        memberList.add("ERAdj");
        memberList.add("CSTE");
        String orderBys = "dseq";
        QFilter fmodelid = new QFilter("model", "=", modelId);
        QFilter numberId = new QFilter("number", "in", memberList);
        QFilter fstoragetype = new QFilter("storagetype", "=", "4");
        QFilter[] filters = {fmodelid, numberId, fstoragetype};
        DynamicObjectCollection processItems = QueryServiceHelper.query("bcm_processmembertree", selectFields, filters, orderBys);
        if (processItems.size() == 0) {
            return;
        }
        List processIds = new ArrayList<>(4);
        processItems.forEach(e -> {
            processIds.add(e.get("id"));
        });
        // 查询所有的成员的所有规则
        QFilter fmodel = new QFilter("model", "=", modelId);
        QFilter fdeleteStatus = new QFilter("bizrule.deletestatus", "=", false);
        QFilter fmember = new QFilter("member", "in", processIds);
        // Loads the rule-to-member links of non-deleted rules in execsort order, which becomes the
        // order of leaves under each member.
        DynamicObject[] bizrules =
            BusinessDataServiceHelper.load("bcm_bizrulealloprocess", "id,bizrule,member", new QFilter[] {
                    fmodel,
                    fdeleteStatus,
                    fmember},
                "execsort");
        if (null != processItems && !processItems.isEmpty()) {
            Long rptId = 0L;
            Long erptId = 0L;
            Long csteId = 0L;
            // Any of the three parent ids stays 0 when its member number is missing, and that 0
            // still becomes part of the root id.
            for (DynamicObject item : processItems) {
                String itemNum = item.getString("number");
                if ("RAdj".equals(itemNum)) {
                    rptId = item.getLong("parent");
                } else if ("EIRpt".equals(itemNum)) {
                    erptId = item.getLong("parent");
                } else if ("CSTE".equals(itemNum)) {
                    csteId = item.getLong("parent");
                }
            }
            Long finalRptId = rptId;
            Long finalCsteId = csteId;
            // Items sharing a parent compare equal; otherwise o1 goes first when its parent is the
            // RAdj parent or o2's parent is the CSTE parent, which puts the RAdj group ahead and
            // the CSTE group at the end.
            Collections.sort(processItems, (o1, o2) -> {
                if (o1.getLong("parent") == o2.getLong("parent")) {
                    return 0;
                } else {
                    return o1.getLong("parent") == finalRptId
                        || o2.getLong("parent") == finalCsteId ? -1 : 1;
                }
            });
            rootNodeId = rptId.toString() + erptId + csteId;
            rootNode.setId(rootNodeId);
            rootNode.setText(ResManager.loadKDString("规则分类", "BizRuleAllocatePlugin_11", "fi-bcm-formplugin", new Object[0]));
            rootNode.setParentid("");
            // Without any rule links only the root is recorded as a catalog, and the tree shows
            // the root alone.
            if (bizrules != null && bizrules.length > 0) {
                this.generateTree(rootNode, bizrules, processItems, treeList, bizRuleList, catalogList);
            } else {
                catalogList.add(rootNodeId);
            }
        }
        // setEntryNode turns the flat id/parentid maps into child nodes under the root;
        // spreadAllNode expands them.
        BCMTreeUtils.setEntryNode(rootNode, treeList, rootNodeId);
        BCMTreeUtils.spreadAllNode(rootNode);
        this.getPageCache().put(bizrule_id_list, ObjectSerialUtil.toByteSerialized(bizRuleList));
        this.getPageCache().put(catalog_id_list, ObjectSerialUtil.toByteSerialized(catalogList));
        TreeView tree = this.getControl(bizrule_tree);
        tree.addNode(rootNode);
        this.getPageCache().put(bizrule_tree, SerializationUtils.toJsonString(rootNode));
    }

    /**
     * Recursively collects tree entries for one node: the rules linked to this node come first,
     * then each process item whose parent id appears as a substring of the node's id becomes a
     * catalog child and is expanded in turn. For the root "112233", an item with parent 22
     * matches; a child node then uses its own id, so only items whose parent id is contained in
     * that id go under it. Every visited node id is recorded in catalogList, and each matched rule
     * id in bizRuleList.
     */
    private void generateTree(TreeNode rootNode, DynamicObject[] bizrules, DynamicObjectCollection processItems,
        List<Map<String, String>> treeList, List<String> bizRuleList, List<String> catalogList) {
        catalogList.add(rootNode.getId());
        for (DynamicObject bizrule : bizrules) {
            if (this.isIncludeProcessCatalog(rootNode, bizrule)) {
                treeList.add(this.convertProcessBizRule2Map(bizrule, rootNode.getId()));
                bizRuleList.add(bizrule.getString("bizrule.id"));
            }
        }
        for (DynamicObject process : processItems) {
            // Catalog children carry their parent as this node's id, so under the root they point
            // at the joined root id rather than their own stored parent.
            if (rootNode.getId().contains(process.getString("parent"))) {
                treeList.add(this.convertCatalog2Map(process, rootNode.getId()));
                catalogList.add(process.getString("id"));
                TreeNode node = new TreeNode();
                node.setId(process.getString("id"));
                this.generateTree(node, bizrules, processItems, treeList, bizRuleList, catalogList);
            }
        }
    }

    /**
     * Matches a rule link to a node by comparing the link's member value, as a string, with the
     * node id.
     */
    private boolean isIncludeProcessCatalog(TreeNode rootNode, DynamicObject bizrule) {
        if (String.valueOf(bizrule.get("member")).equals(rootNode.getId())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Leaves use the rule's id as node id, which is why checked tree ids can be parsed as rule ids
     * once catalog ids are removed.
     */
    private Map<String, String> convertProcessBizRule2Map(DynamicObject dynaObj, String parentId) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("id", dynaObj.getString("bizrule.id"));
        map.put("name",
            dynaObj.getString("bizrule.number") + " " + dynaObj.getString("bizrule.name"));
        map.put("number", dynaObj.getString("bizrule.number"));
        map.put("parentid", parentId);
        return map;
    }

    /**
     * The stored parent is written first and replaced by the given parent whenever one is passed,
     * which generateTree always does.
     */
    private Map<String, String> convertCatalog2Map(DynamicObject dynaObj, String parent) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("id", dynaObj.getString("id"));
        map.put("name", dynaObj.getString("number") + " " + dynaObj.getString("name"));
        map.put("number", dynaObj.getString("number"));
        map.put("parentid", dynaObj.getString("parent"));
        if (parent != null) {
            map.put("parentid", parent);
        }
        return map;
    }

    /**
     * Narrows the allocation list to the model and the first selected template and reloads it.
     * After the reload every rule node in the tree is unchecked, so checks left from the previous
     * template are not carried into the next allocation. When no template row is selected the list
     * keeps its old filter and a tip is shown.
     */
    private void refreshBillList() {
        String modelId = this.getPageCache().get(modelid_cachekey);
        QFilter fmodel = new QFilter("model", "=", Long.parseLong(modelId));
        EntryGrid tempEntry = this.getControl(template_entry);
        int[] idxs = tempEntry.getSelectRows();
        if (idxs != null && idxs.length != 0) {
            DynamicObject row = this.getModel().getEntryRowEntity(template_entry, idxs[0]);
            if (row != null) {
                long templateId = row.getLong("oid");
                QFilter ftemp = new QFilter("template", "=", templateId);
                BillList allocateBillList = this.getControl(allocate_billlist);
                FilterParameter fp = new FilterParameter();
                fp.setFilter(fmodel.and(ftemp));
                allocateBillList.setFilterParameter(fp);
                allocateBillList.refresh();
                String bizRuleStr = this.getPageCache().get(bizrule_id_list);
                if (bizRuleStr != null) {
                    List<String> bizRuleIdList = (List<String>)ObjectSerialUtil.deSerializedBytes(bizRuleStr);
                    TreeView tree = this.getControl(bizrule_tree);
                    tree.uncheckNodes(bizRuleIdList);
                }
            }
        } else {
            this.getView().showTipNotification(getNo_selected_template_msg(), 3000);
        }
    }

    /**
     * Binding of the form itself selects the first template and filters the list to it; when the
     * bill list is the event source that step is skipped, but the checkbox values are reloaded in
     * both cases.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (!(e.getSource() instanceof BillList)) {
            EntryGrid templateEntry = this.getControl(template_entry);
            templateEntry.selectRows(0);// 定位到这行
            this.refreshBillList();
        }
        this.loadDynamicData();
    }

    /**
     * Copies the execution flags of the first allocation row into the form's checkboxes. With an
     * empty list the defaults are run-on-open off and run-on-save on, so a template with no
     * allocations shows those values, and allocating from that state stores them on the new
     * records.
     */
    private void loadDynamicData() {
        BillList allocateBillList = this.getControl(allocate_billlist);
        ListSelectedRowCollection rows = allocateBillList.getCurrentListAllRowCollection();
        if (rows == null || rows.isEmpty()) {
            this.getModel().setValue(exec_when_open, false);
            this.getModel().setValue(exec_when_save, true);
        } else {
            Object recordId = rows.get(0).getPrimaryKeyValue();
            DynamicObject record = BusinessDataReader.loadSingle(recordId, allocateBillList.getEntityType());
            boolean execOpen = record.getBoolean(exec_when_open);
            this.getModel().setValue(exec_when_open, execOpen);
            boolean execSave = record.getBoolean(exec_when_save);
            this.getModel().setValue(exec_when_save, execSave);
        }
        this.getView().updateView(exec_when_open);
        this.getView().updateView(exec_when_save);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id arrives as a custom form parameter; without it nothing is loaded and only
        // an error is shown.
        String modelId = (String)this.getView().getFormShowParameter().getCustomParam("modelid");
        if (StringUtils.isNotEmpty(modelId)) {
            this.getPageCache().put(modelid_cachekey, modelId);
            this.loadTemplateData(modelId);
            // The extra id = 0 condition holds the list on an empty filter until refreshBillList
            // replaces it with the template filter.
            this.setAllocateFilter(modelId);
            this.refreshTree();
        } else {
            this.getView().showErrorNotification(
                ResManager.loadKDString("没有体系参数，页面访问出错。", "BizRuleAllocatePlugin_12", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Fills the template grid with templates of the model that pass the usage, financial-template,
     * version status and version number 1 filters, ordered by number. Users whose model is not in
     * their limited model list are further restricted to templates not marked as no-permission and
     * to catalogs they may see, including their reachable sub-catalogs. Only the first template of
     * each group gets a grid row, so a group with templates "T01" and "T02" appears once as "T01".
     */
    private void loadTemplateData(String modelId) {
        QFilter filter1 = new QFilter("model", "=", Long.parseLong(modelId));
        QFilter filter2 = new QFilter("usage", "=", TemplateUsageEnum.FORWEAVE.getValue());
        QFilter filter3 = new QFilter("isfintemplate", "!=", IsFinTemplateEnum.NOTFINTEMPLATE.getValue());
        filter3.and(new QFilter("versionstatus", "=", TemplateVersionStatusEnum.NEW.getIndex()));
        if (!MemberPermHelper.getLimitedModelListByUser().contains(Long.parseLong(modelId))) {
            ArrayListMultimap<String, Long> map =
                PermClassEntityHelper.getPermissionMap("bcm_templateentity", modelId, String.valueOf(this.getUserId()));
            List<Long> noPermIds = map.get("1");
            filter3.and("id", "not in", noPermIds);
            QFilter filterType = TemplateCatalogTypeEnum.getTemplateCalcog();
            PermClassCache.cachePermission(getPageCache(), "bcm_templatecatalog", modelId);
            List<Long> noPerms = PermClassCache.getPermissionMap(getPageCache(), DataTypeEnum.NO.getIndex());
            filterType.and("id", "not in", noPerms);
            DynamicObjectCollection doc =
                ReportListUtil.getCollection("bcm_templatecatalog", new QFilter[] {filter1, filterType}, "sequence");
            Set<Long> catalogIds = this.getCatalog(doc);
            filter3.and("templatecatalog_id", "in", catalogIds);
        }
        QFilter versionFilter = new QFilter("versionnumber", "=", Integer.valueOf(1));
        DynamicObject[] temps = BusinessDataServiceHelper.load("bcm_templateentity", "id, name, number, group", new QFilter[] {filter1,
            filter2, filter3, versionFilter}, "number, versionnumber");
        Set<Long> groups = Sets.newHashSet();
        for (DynamicObject temp : temps) {
            if (!groups.contains(temp.getLong("group"))) {
                groups.add(temp.getLong("group"));
                int index = this.getModel().createNewEntryRow(template_entry);
                this.getModel().setValue("oid", temp.getLong("id"), index);
                this.getModel().setValue("number", temp.getString("number"), index);
                this.getModel().setValue("name", temp.getString("name"), index);
            }
        }
    }

    /**
     * Uses 0 as the root marker so catalogs with parent 0 are taken first, then removes it so 0 is
     * never used as a catalog id in the filter.
     */
    private Set<Long> getCatalog(DynamicObjectCollection doc) {
        Set<Long> ids = new HashSet<Long>();
        ids.add(0L);
        this.getIds(ids, doc);
        ids.remove(0L);
        return ids;
    }

    /**
     * Each pass adds catalogs whose parent is already in the set and keeps the rest for the next
     * pass; recursion stops when a pass adds nothing. With A (parent 0), B (parent A) and C
     * (parent 99), A and then B are added and C is left out because its parent never appears.
     * Within one pass a child listed after its parent is added in that same pass.
     */
    private void getIds(Set<Long> ids, DynamicObjectCollection doc) {
        Long id = null;
        Long parent = null;
        DynamicObjectCollection newDoc = new DynamicObjectCollection();
        for (DynamicObject obj : doc) {
            id = obj.getLong("id");
            parent = obj.getLong("parent");
            if (ids.contains(parent)) {
                ids.add(id);
            } else {
                newDoc.add(obj);
            }
        }
        if (doc.size() == newDoc.size()) {
            return;
        }
        getIds(ids, newDoc);
    }

    private void setAllocateFilter(String modelId) {
        FilterParameter fp = new FilterParameter();
        QFilter filter1 = new QFilter("model", "=", Long.parseLong(modelId));
        QFilter filter2 = new QFilter("id", "=", 0);
        fp.setFilter(filter1.and(filter2));
        BillList allocateBillList = this.getControl(allocate_billlist);
        allocateBillList.setFilterParameter(fp);
    }

    /**
     * Log text for turning run-on-open on or off, chosen by the new value.
     */
    private String getExecWhenOpenDesc(Boolean newValue) {
        return newValue ? ResManager.loadKDString("勾选打开报表时执行", "BizRuleListPlugin_57", "fi-bcm-formplugin", new Object[0])
            : ResManager.loadKDString("取消勾选打开报表时执行", "BizRuleListPlugin_58", "fi-bcm-formplugin", new Object[0]);
    }

    private String getExecWhenSaveDesc(Boolean newValue) {
        return newValue ? ResManager.loadKDString("勾选保存报表时执行", "BizRuleListPlugin_59", "fi-bcm-formplugin", new Object[0])
            : ResManager.loadKDString("取消勾选保存报表时执行", "BizRuleListPlugin_60", "fi-bcm-formplugin", new Object[0]);
    }
}
