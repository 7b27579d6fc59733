/*
 * Binds a grid of permission-assignment records (bcm_auth_info) for one model to a tree of union
 * permission items. Selecting grid rows loads those records and sets the tree's check marks from
 * their entries. Checking a tree node puts the page into edit mode by prefixing the cached row
 * list with "true@". Leaving the rows, changing the model or closing the form while in edit mode
 * asks whether to save. Saving writes the check state of every tree leaf into each edited record's
 * entries, then writes one function-permission log per entry whose check state changed.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.log.FunctionPermLogHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.log.FunctionPermLogMultiLangEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.ModelUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.jetbrains.annotations.NotNull;

/**
 * All state shared between events is kept in the page cache under the "model" and "rowEditing"
 * keys, so each handler reads the current selection and edit mode from there rather than from
 * fields.
 */
public class BcmUnionPermPlugin extends AbstractBaseFormPlugin implements RowClickEventListener, TreeNodeCheckListener {

    // 出现魔法值时定义字符为常量
    private static final String MODEL_FIELD = "model";
    /**
     * Toolbar item key compared in itemClick; only this item triggers the save confirmation.
     */
    private static final String BAR_SAVE = "bar_save";
    /**
     * Resource key paired with the getMsgClassStatic template when a nested constant holder's
     * constructor throws.
     */
    private static final String STATIC_CLASS_DESCRIPTION_CODE = "FormPluginConstant_0";
    /**
     * Toolbar control registered in registerListener so its clicks reach itemClick.
     */
    private static final String TOOLBAR_AP = "toolbarap";
    private static final String TREE_VIEW_AP = "treeviewap";
    /**
     * Key of the grid control and, with the same value, of the entry collection inside each
     * bcm_auth_info record.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    // 保存修改确认
    private static final String SAVE_CHANGE_CONFIRM = "update_tree_confirm";
    // f7变更确认
    private static final String F7_CHANGED_CONFIRM = "f7_changed_confirm";
    // 保存按钮确认
    private static final String BAR_SAVE_CONFIRM = "bar_save_confirm";
    // 退出按钮确认
    private static final String BAR_EXIT_CONFIRM = "bar_exit_confirm";


    /**
     * Custom show parameter that must carry the model id; afterCreateNewData calls toString on it,
     * so a missing value throws there.
     */
    public static final String FORM_SHOW_MODEL_ID = "model_id";


    /**
     * Page cache key holding the selected row indexes joined by commas, e.g. "0,2"; after a tree
     * check it becomes "true@0,2". An empty string means no selection and no edit mode.
     */
    private static final String ROW_SELECT_CACHE = "rowEditing";
    // 标识 开启模式
    private static final String EDITING_FLAG = "true@";

    private static final String CM = "cm";

    /**
     * Entity queried for union permission tree rows when building log names; exposed through
     * BcmUnionPermTree.getEntityName.
     */
    private static final String BCM_UNIONPERMTREE = "bcm_unionpermtree";

    /**
     * Returns a localized template with one %s slot; each nested holder's private constructor
     * passes it back through loadKDString with its own class name as the argument.
     */
    private static String getMsgClassStatic() {
        return ResManager.loadKDString("%s类为常量类，无法继承和实例化。",
                "BcmUnionPermPlugin_6", "fi-bcm-formplugin", new Object[0]);
    }


    /**
     * Runs once when the form opens: hides the id column, stores the model id passed by the
     * caller, then fills the grid and tree.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getView().setVisible(Boolean.FALSE, BcmAuthInfo.ID);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object modelIdObj = formShowParameter.getCustomParam(FORM_SHOW_MODEL_ID);
        getModel().setValue(MODEL_FIELD, modelIdObj.toString());
        // A second copy in the page cache lets initPage fall back to the raw id when the model
        // field reads back as null.
        getPageCache().put(MODEL_FIELD, modelIdObj.toString());
        // initPage also stores an empty string under ROW_SELECT_CACHE, so isEditing finds the key
        // set before any user event arrives.
        initPage();
    }

    /**
     * Wires the three event sources this plugin handles: toolbar clicks, grid row clicks and tree
     * node checks.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 此处用于注册itemClick，如（ap）等各类info
        this.addItemClickListeners(TOOLBAR_AP);
        EntryGrid control = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
        control.addRowClickListener(this);
        TreeView tree = (TreeView) this.getView().getControl(TREE_VIEW_AP);
        tree.addTreeNodeCheckListener(this);
    }

    /**
     * getTip reads the cached rows, so the prompt names the rows being edited, not the newly
     * clicked ones. After the answer, confirmCallBack calls updateTreeView, which reads the grid's
     * current selection.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        if (isEditing()) {
            this.getView().showConfirm(ResManager.loadKDString("数据发生了变化，是否保存%s", "BcmUnionPermPlugin_1", "fi-bcm-formplugin", getTip()),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(SAVE_CHANGE_CONFIRM, this));

        } else {
            // Not editing, so the tree can be reloaded for the new selection at once without
            // losing changes.
            updateTreeView();
        }
    }


    /**
     * Each check adds another prefix, e.g. "0,2" becomes "true@0,2" and then "true@true@0,2".
     * selectRowInCache keeps only the text after the last "@", so repeated prefixes leave the row
     * list unchanged.
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        IPageCache pageCache = getPageCache();
        String rowSelectCache = pageCache.get(ROW_SELECT_CACHE);
        // 在缓存前面加上 true@，标识开启编辑模式。
        rowSelectCache = EDITING_FLAG + rowSelectCache;
        pageCache.put(ROW_SELECT_CACHE, rowSelectCache);
    }

    /**
     * Only a change of the model field is handled. The save offered here runs before initPage, so
     * it writes against the rows still cached for the previous model.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (MODEL_FIELD.equals(name)) {
            if (isEditing()) {
                this.getView().showConfirm(ResManager.loadKDString("数据发生了变化，是否保存%s", "BcmUnionPermPlugin_1",
                                "fi-bcm-formplugin", getTip()), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(F7_CHANGED_CONFIRM, this));
            } else {
                initPage();
            }

        }
    }


    /**
     * The save button asks for confirmation even when nothing was checked; saveUnionPerm itself
     * stops when no rows are cached.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (BAR_SAVE.equals(itemKey)) {
            this.getView().showConfirm(ResManager.loadKDString("是否保存%s", "BcmUnionPermPlugin_2",
                            "fi-bcm-formplugin", getTip()),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(BAR_SAVE_CONFIRM, this));
        }
    }

    /**
     * When not editing, the event is left alone and the form closes normally.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        if (isEditing()) {
            // 取消退出事件,并弹出提示
            e.setCancel(true);
            this.getView().showConfirm(ResManager.loadKDString("数据发生了变化，是否退出", "BcmUnionPermPlugin_3",
                            "fi-bcm-formplugin"), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(BAR_EXIT_CONFIRM, this));
        }
    }

    /**
     * Dispatches on the callback id given to each showConfirm; each branch ends in a reload, which
     * also clears edit mode.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        // initPage rebuilds the tree unchecked and empties the row cache, so after saving the user
        // must select rows again to see their state.
        if (StringUtil.equals(BAR_SAVE_CONFIRM, messageBoxClosedEvent.getCallBackId()) &&
                messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            // 是否保存
            saveUnionPerm();
            // 无论保存失败或者保存成功都要 刷新页面
            initPage();
        }

        // Clearing the cache first makes isEditing false, so the close issued next passes
        // beforeClosed without prompting again.
        if (StringUtil.equals(BAR_EXIT_CONFIRM, messageBoxClosedEvent.getCallBackId()) &&
                messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                getPageCache().put(ROW_SELECT_CACHE, "");
                this.getView().close();
        }

        // Answering No discards the tree edits: updateTreeView rebuilds the tree from the stored
        // records for the grid's current selection.
        if (StringUtil.equals(SAVE_CHANGE_CONFIRM, messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                // 是否保存
                saveUnionPerm();
            }
            // 无论保存失败或者保存成功都要 刷新页面
            updateTreeView();
        }

        // Either answer ends in initPage, which loads the grid and tree for the newly chosen
        // model.
        if (StringUtil.equals(F7_CHANGED_CONFIRM, messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                // 是否保存
                saveUnionPerm();
            }
            // 无论保存失败或者保存成功都要 刷新页面
            initPage();
        }

    }


    /**
     * Sets the tree's check marks to reflect the records in the selected rows. Every leaf starts
     * checked, and a leaf is unchecked only when every selected record holds an unchecked entry
     * for it. Example: with rows 0 and 2 selected, a leaf unchecked in both is unchecked, while
     * one unchecked in only one record stays checked.
     */
    private void updateTreeView() {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        TreeView treeview = (TreeView) this.getView().getControl(TREE_VIEW_AP);
        // With no selection the tree goes back to single-select, and the cache is cleared so edit
        // mode ends.
        if (selectRows.length == 0) {
            treeview.setMulti(false);
            getPageCache().put(ROW_SELECT_CACHE, "");
            return;
        }
        StringJoiner rowIndexes = new StringJoiner(",");
        for (int selectRow : selectRows) {
            rowIndexes.add(String.valueOf(selectRow));
        }
        // Overwrites any "true@" prefix, so reloading the tree also leaves edit mode.
        getPageCache().put(ROW_SELECT_CACHE, rowIndexes.toString());

        // Rebuilding replaces any marks the user left on the old tree before the stored state is
        // applied.
        TreeNode root = initTree();
        // The tree starts from a checked root, and the loop below then removes marks only where
        // all selected records agree.
        treeview.checkNode(root);
        treeview.setMulti(true);
        Set<Long> idSet = idCollectionByRowIndexes(entryGrid, selectRows);

        MainEntityType entityType = EntityMetadataCache.getDataEntityType("bcm_auth_info");

        DynamicObject[] load = BusinessDataServiceHelper.load(idSet.toArray(), entityType);

        // 统计取消
        Map<String, Integer> uncheckMap = new HashMap<>();
        for (DynamicObject dynamicObject : load) {
            DynamicObjectCollection entryEntities = (DynamicObjectCollection) dynamicObject.get(ENTRY_ENTITY);
            for (DynamicObject entryEntity : entryEntities) {
                boolean check = (boolean) entryEntity.get(BcmAuthEntry.CHECK_PERM);
                if (!check) {
                    String unionPermId = String.valueOf(entryEntity.get(BcmAuthEntry.UNION_PERM_ID));
                    // putIfAbsent followed by computeIfPresent makes the first unchecked entry
                    // count 1, and each further one adds 1.
                    uncheckMap.putIfAbsent(unionPermId, 0);
                    uncheckMap.computeIfPresent(unionPermId, (k, v) -> v + 1);
                }
            }
        }

        List<String> uncheckNodes = new ArrayList<>();

        uncheckMap.forEach((nodeId, count) -> {
            // The count equals the number of selected records only when every one of them holds an
            // unchecked entry for the node. A leaf that has no entry in any record is never
            // counted, so it stays checked.
            if (count - idSet.size() == 0) {
                uncheckNodes.add(nodeId);
            }
        });

        treeview.uncheckNodes(uncheckNodes);
    }

    /**
     * 是否是编辑模式：勾选树节点后缓存带有 true@ 前缀，直到保存或者切换到其他行时清除
     *
     * @return 是否是编辑模式
     */
    private boolean isEditing() {
        // The key is expected to be set; initPage and updateTreeView store an empty string, which
        // yields false.
        String rowSelectCache = getPageCache().get(ROW_SELECT_CACHE);
        return rowSelectCache.contains(EDITING_FLAG);
    }


    /**
     * 获取行索引数据对应的id集合
     *
     * @param entryGrid  entryGrid
     * @param selectRows 行索引
     * @return id集合
     */
    @NotNull
    private Set<Long> idCollectionByRowIndexes(EntryGrid entryGrid, int[] selectRows) {
        Set<Long> idSet = new HashSet<>(selectRows.length);
        DynamicObject[] dataEntities = entryGrid.getEntryData().getDataEntitys();
        for (int selectRow : selectRows) {
            DynamicObject dataEntity = dataEntities[selectRow];
            String id = (String) dataEntity.get(EntryEntity.ID);
            idSet.add(Long.valueOf(id));
        }
        return idSet;
    }

    /**
     * Full reset: rebuilds grid and tree for the current model and leaves both selection and edit
     * mode cleared.
     */
    private void initPage() {
        Object modelValue = getModel().getValue(MODEL_FIELD);
        String modelId;
        // The F7 field holds a DynamicObject when set; otherwise the id cached in
        // afterCreateNewData is used.
        if (Objects.nonNull(modelValue)) {
            DynamicObject modelDy = (DynamicObject) modelValue;
            modelId = modelDy.getString("id");
        } else {
            modelId = getPageCache().get(MODEL_FIELD);
        }
        // 根据模型过滤全体数据
        initEntity(modelId);
        // 加载模型下树
        initTree();

        // 清空缓存
        getPageCache().put(ROW_SELECT_CACHE, "");
    }

    /**
     * 保存树形关联关系
     */
    private void saveUnionPerm() {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("bcm_auth_info");
        // 权限组分录
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
        // Uses the cached rows rather than the grid's selection, because when the save is offered
        // from a row click the grid selection has already moved to the new row.
        int[] selectRows = selectRowInCache();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一个操作内容。", "BcmUnionPermPlugin_0", "fi-bcm-formplugin"));
            return;
        }

        // 选择行索引对应的id
        Set<Long> idSet = idCollectionByRowIndexes(entryGrid, selectRows);
        // An empty result means none of the ids resolved to a record, so nothing is saved and
        // nothing is logged.
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(idSet.toArray(), entityType);
        if (objectDynamicObjectMap.size() == 0) {
            return;
        }

        // id集合(包括分录)
        HashMap<String, List<String>> idForMap = new HashMap<>();
        objectDynamicObjectMap.forEach((k, v) -> {
            DynamicObjectCollection entryEntity = v.getDynamicObjectCollection(ENTRY_ENTITY);
            List<String> dynamicObjects = new ArrayList<>();
            for (DynamicObject dy : entryEntity) {
                String s = dy.toString();
                dynamicObjects.add(s);

            }
            idForMap.put(k + "", dynamicObjects);
        });

        // 树形关系里所有的数据
        Set<String> allLeafNode = getAllNode();
        // 选中的数据
        HashSet<String> checkLeafNode = getCheckNode();

        // 填补全数据,待保存的date集合
        List<DynamicObject> mainDataList = new ArrayList<>(objectDynamicObjectMap.size());

        // For each record: index existing entries by union permission id, add an entry for any
        // tree leaf that lacks one, then set each leaf's entry to checked or unchecked. Example:
        // leaves {A, B, C}, existing entries A and B, only C checked in the tree; A and B become
        // "0", and a new C entry is added with "1". Entries whose id is not a tree leaf are left
        // untouched.
        objectDynamicObjectMap.forEach((k, v) -> {
            DynamicObjectCollection entryEntity = v.getDynamicObjectCollection(ENTRY_ENTITY);
            DynamicObjectType dynamicObjectType = entryEntity.getDynamicObjectType();
            Map<String, DynamicObject> sub = new HashMap<>();
            // 获取已经保存在数据库中的分录
            for (DynamicObject dynamicObject : entryEntity) {
                sub.put(String.valueOf(dynamicObject.get(BcmAuthEntry.UNION_PERM_ID)), dynamicObject);
            }
            // 所有树节点遍历，缺啥补啥
            allLeafNode.forEach(key -> {
                DynamicObject entryObject = sub.get(key);
                // 空则补充
                if (entryObject == null) {
                    entryObject = new DynamicObject(dynamicObjectType);
                    entryObject.set(BcmAuthEntry.UNION_PERM_ID, key);
                    entryEntity.add(entryObject);
                }
                // 默认都是不选中
                entryObject.set(BcmAuthEntry.CHECK_PERM, BcmAuthEntry.CheckPerm.UNCHECK);
                // 树中标记的 设置成选中
                if (checkLeafNode.contains(key)) {
                    entryObject.set(BcmAuthEntry.CHECK_PERM, BcmAuthEntry.CheckPerm.CHECK);
                }
            });

            mainDataList.add(v);
        });

        // A failed save is logged and shown to the user. The confirm callback still reloads the
        // page, so unsaved tree edits are lost either way.
        try {
            // Logs are written only after a successful save, so a failed save produces no log
            // rows.
            SaveServiceHelper.save(mainDataList.toArray(new DynamicObject[mainDataList.size()]));
            writeFunPermLogs(mainDataList, idForMap);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BcmUnionPermPlugin_5", "fi-bcm-formplugin"));
        } catch (KDException e) {
            log.error(e);
            this.getView().showErrorNotification(e.getMessage());
        }

    }



    /**
     * Builds one log row per entry whose check state changed. Entries present before the save are
     * compared with their snapshot text. For a record that had no entries before, every checked
     * entry is logged as a grant. Log insertion failures are recorded in the error log and do not
     * undo the save or its success message.
     */
    private void writeFunPermLogs(List<DynamicObject> mainDataList,HashMap<String, List<String>> idForMap) {
        ArrayList<DynamicObject> logs = new ArrayList<>();
        Map<String, String> allNodeMap = getAllNodeMap();
        String bizAppId = getBizAppId();
        Map<String, String> nodeEntityMap = getNodeItemsParentNodeMap();
        for (DynamicObject dy : mainDataList) {
            // The record id string must match the key written into idForMap in saveUnionPerm.
            String id = dy.getString("id");
            String usernumber= dy.getString("users.number");
            String username = dy.getString("users.name");
            String authPermClassNumber = dy.getString("authclass.number");
            Map<String, DynamicObject> newMap = getNewMap(dy);
          List<String> list = idForMap.get(id);
          // The non-empty branch walks only the old entries, so entries created during this save
          // are not logged for records that already had entries.
          if (list.size()>0){
              for (String entryentity : list) {
                  Map<String, String>  oldMap = getOldMap(entryentity);
                  String permId = oldMap.get("id");
                  // Old and new entries are paired by entry id; the entry objects are the same
                  // ones that were saved, so existing entries keep their ids.
                  DynamicObject newdy = newMap.get(permId);
                  String unionPermId = newdy.getString("unionpermid");
                  // The item name comes from the leaf's tree data; the group name comes from
                  // getNodeItemsParentNodeMap via the same union permission id.
                  String permItemName = allNodeMap.get(newdy.getString("unionpermid"));
                  String nodeEntityName = nodeEntityMap.get(unionPermId);
                  // Unchecked before and checked now is logged with the distribute operation name.
                  if (!isCheckPerm(oldMap.get("ischeck")) && newdy.getBoolean("ischeck")){
                          DynamicObject log = FunctionPermLogHelper.newFunctionPermLog(getModelId(), usernumber, username, nodeEntityName, permItemName, authPermClassNumber, FunctionPermLogMultiLangEnum.UnionPerm_Distribute.getOperateName(), bizAppId);
                          logs.add(log);
                   }
                  // Checked before and unchecked now is logged with the remove-distribute
                  // operation name; unchanged entries produce no log.
                  if (isCheckPerm(oldMap.get("ischeck")) && !newdy.getBoolean("ischeck")){
                      DynamicObject log = FunctionPermLogHelper.newFunctionPermLog(getModelId(), usernumber, username, nodeEntityName, permItemName, authPermClassNumber, FunctionPermLogMultiLangEnum.UnionPerm_DelDistribute.getOperateName(), bizAppId);
                      logs.add(log);
                  }
              }
          }  else {
              DynamicObjectCollection entryentitys = (DynamicObjectCollection) dy.get("entryentity");
              for (DynamicObject entryentity : entryentitys) {
                  if(entryentity.getBoolean("ischeck")){
                          String unionPermId = entryentity.getString("unionpermid");
                          String permItemName = allNodeMap.get(entryentity.getString("unionpermid"));
                          String nodeEntityName = nodeEntityMap.get(unionPermId);
                          DynamicObject log = FunctionPermLogHelper.newFunctionPermLog(getModelId(), usernumber, username, nodeEntityName, permItemName, authPermClassNumber, FunctionPermLogMultiLangEnum.UnionPerm_Distribute.getOperateName(), bizAppId);
                          logs.add(log);
                      }
              }
          }
        }
        // Skips the batch insert when no entry changed.
        if (logs.size()>0){
            try {
                FunctionPermLogHelper.batchInsertFunctionPermLog(logs);
            } catch (KDException e) {
                log.error(e);
            }
        }
    }

    /**
     * Maps every union permission tree row id of the current app to the name of its group row, the
     * row with permitemid 0 that shares its entitynumber. Example: row 101 with entitynumber X
     * maps to the nodename of the group row for X. Rows whose entitynumber has no group row are
     * left out, so their log group name is null.
     */
    private Map<String, String> getNodeItemsParentNodeMap() {
        Map<String, String> nodeEntityMap = getNodeEntityMap();
        String appNumber = this.getBizAppId();
        QFilter qFilter = new QFilter("appnumber", "=", appNumber);
        HashMap<String, String> map = new HashMap<>(100);
        BusinessDataServiceHelper.loadFromCache(BcmUnionPermTree.getEntityName(), "id,entitynumber", new QFilter[]{qFilter}).values().forEach(v ->{
            String entitynumber = v.getString("entitynumber");
            String id= v.getString("id");
            String entityName = nodeEntityMap.get(entitynumber);
            if (entityName != null) {
                map.put(id, entityName);
            }
        });

        return map;
    }


    /**
     * Indexes a record's current entries by entry id, for pairing with the parsed snapshot ids.
     */
    private Map<String, DynamicObject> getNewMap(DynamicObject dynamicObject) {
        Map<String, DynamicObject> map = new HashMap<>(12);
            DynamicObjectCollection dc = (DynamicObjectCollection)dynamicObject.get("entryentity");
         for (DynamicObject dy : dc) {
            map.put(dy.getString("id"), dy);
        }
        return map;
    }

    /**
     * The snapshot text is split on the word "entryentity" and the part after its first occurrence
     * is used. The first and last characters of that part are stripped, and the rest is split on
     * commas. Positions 0, 2 and 3 are taken as id, ischeck and unionpermid, and position 1 is
     * skipped. Example: a remainder "[7, x, true, 9]" gives id 7, ischeck true, unionpermid 9. The
     * result depends on the field order in that text.
     */
    private Map<String, String> getOldMap(String entryentity) {
        // 从分录对象的 toString() 文本中解析出 id、ischeck、unionpermid
        String[] entryentities = entryentity.split("entryentity");
        String substring = entryentities[1].substring(1, entryentities[1].length()-1);
        String[] values = substring.split(",");
        Map<String,String> map = new HashMap<>(4);
        map.put("id",values[0].trim());
        map.put("ischeck",values[2].trim());
        map.put("unionpermid",values[3].trim());
        return map;
    }

    /**
     * Reads the parsed text form: null, the text "null" and "false" count as unchecked; any other
     * text counts as checked.
     */
    private boolean isCheckPerm(String perm) {
        if (perm== null) {
            return false;
        }
        if (StringUtils.equals("null", perm)) {
            return false;
        }
        if (StringUtils.equals("false", perm)) {
            return false;
        }
        return true;
    }

    /**
     * Loads only group rows (permitemid 0) of the current app and maps entitynumber to nodename.
     * When two group rows share an entitynumber, the one loaded later wins.
     */
    private Map<String, String> getNodeEntityMap() {
        String appNumber = this.getBizAppId();
        QFilter qFilter = new QFilter("appnumber", "=", appNumber);
        QFilter qFilter1 = new QFilter("permitemid", "=", "0");
        HashMap<String, String> map = new HashMap<>(12);
        BusinessDataServiceHelper.loadFromCache(BcmUnionPermTree.getEntityName(), "entitynumber,nodename,permitemid", new QFilter[]{qFilter,qFilter1}).values().forEach(v ->{
            String entitynumber = v.getString("entitynumber");
            String nodename= v.getString("nodename");
            map.put(entitynumber, nodename);
        });

        return map;
    }

    /**
     * Same traversal as getAllNode, but keeps each leaf's display name for log rows.
     */
    @NotNull
    private Map<String,String> getAllNodeMap() {
        Map<String, String> allNode = new HashMap<>();
        TreeNode cacheNode = getTreeNode();
        getLeafKeyValue(allNode, cacheNode);
        return allNode;
    }

    /**
     * A node whose data is neither null nor a Boolean is taken as a permission item holding its
     * DynamicObject; its id and nodename are recorded and its children are not visited. Every
     * other node is only descended through.
     */
    private void getLeafKeyValue(Map<String,String> allNode, TreeNode treeNode) {
        Object data = treeNode.getData();
        if (data != null && !(data instanceof Boolean)) {
            allNode.put(String.valueOf(((DynamicObject) data).get("id")), String.valueOf(((DynamicObject) data).get("nodename")));
            return;
        }
        List<TreeNode> children = treeNode.getChildren();
        for (TreeNode child : children) {
            getLeafKeyValue(allNode, child);
        }
    }


    /**
     * 获取树中已经勾选的叶子节点
     *
     * @return 选中叶子节点的 id 集合
     */
    @NotNull
    private HashSet<String> getCheckNode() {
        // Reads checks from the tree's client state, so it sees what the user marked, not what was
        // stored.
        HashSet<String> checkNode = new HashSet<>();
        TreeView treeview = (TreeView) this.getView().getControl(TREE_VIEW_AP);
        List<Map<String, Object>> selectedNodes = treeview.getTreeState().getSelectedNodes();
        for (Map<String, Object> selectedNode : selectedNodes) {
            Object isParent = selectedNode.get("isParent");
            // Nodes without an isParent flag, or flagged as parents, are skipped, so only checked
            // leaves count; a checked group alone adds nothing.
            if (isParent != null && !Boolean.parseBoolean(isParent.toString())) {
                String id = selectedNode.get("id").toString();
                checkNode.add(id);
            }
        }
        return checkNode;
    }

    /**
     * 缓存中分录选中的数据，
     *
     * @return 选中的行索引
     */
    private int[] selectRowInCache() {
        String rowSelectCache = getPageCache().get(ROW_SELECT_CACHE);
        if (StringUtil.equals("", rowSelectCache)) {
            return new int[0];
        }
        String[] cache = rowSelectCache.split("@");
        String rows = cache[cache.length - 1];
        String[] stringRows = rows.split(",");
        int[] intRows = new int[stringRows.length];
        for (int i = 0; i < stringRows.length; i++) {
            intRows[i] = Integer.parseInt(stringRows[i]);
        }
        return intRows;
    }

    /**
     * 获取所有叶子节点
     *
     * @return 叶子节点集合
     */
    @NotNull
    private Set<String> getAllNode() {
        Set<String> allNode = new HashSet<>();
        TreeNode cacheNode = getTreeNode();
        getLeaf(allNode, cacheNode);
        return allNode;
    }

    /**
     * 递归遍历节点，获取叶子节点
     *
     * @param allNode  所有的子节点
     * @param treeNode 父节点
     */
    private void getLeaf(Set<String> allNode, TreeNode treeNode) {
        Object data = treeNode.getData();
        // Non-null, non-Boolean data marks a permission item; its id is taken and recursion stops
        // there.
        if (data != null && !(data instanceof Boolean)) {
            allNode.add(String.valueOf(((DynamicObject) data).get("id")));
            return;
        }
        List<TreeNode> children = treeNode.getChildren();
        for (TreeNode child : children) {
            getLeaf(allNode, child);
        }
    }


    /**
     * Resets the tree control to the app's cached tree: single-select, old nodes removed, root
     * added and expanded. No node is checked here. The root is returned so updateTreeView can
     * check it.
     */
    private TreeNode initTree() {
        TreeNode cacheNode = getTreeNode();
        TreeView view = (TreeView) this.getView().getControl(TREE_VIEW_AP);
        view.setMulti(false);
        view.deleteAllNodes();
        view.addNode(cacheNode);
        view.expand(cacheNode.getId());
        return cacheNode;
    }

    /**
     * The tree is chosen by the application type of the current view, so getAllNode, getAllNodeMap
     * and initTree all walk the same structure.
     */
    private TreeNode getTreeNode() {
        ApplicationTypeEnum applicationTypeEnum = ModelUtil.queryApp(getView());
        return UnionPermCommon.getTreeNodeForCache(applicationTypeEnum);
    }

    /**
     * Fills one grid row per permission-assignment record of the model, adding the org numbers of
     * each record's permission class. An empty id returns before the grid is cleared, so the old
     * rows stay. A model with no records leaves the grid empty.
     */
    private void initEntity(String modelIdObj) {

        if (StringUtils.isEmpty(modelIdObj)) {
            return;
        }

        Long modelId = Long.valueOf(modelIdObj);
        QFilter baseFilter = new QFilter(BcmAuthInfo.MODEL, "=", modelId);
        StringJoiner selectFieldJoiner = new StringJoiner(",")
                .add(BcmAuthInfo.ID)
                .add(BcmAuthInfo.USER_NAME)
                .add(BcmAuthInfo.USER_TYPE)
                .add(BcmAuthInfo.AUTH_CLASS)
                .add(BcmAuthInfo.ENTRY_ENTITY);
        DynamicObject[] authDyna = BusinessDataServiceHelper.load("bcm_auth_info", selectFieldJoiner.toString(), baseFilter.toArray());
        getModel().deleteEntryData(ENTRY_ENTITY);
        if (authDyna.length == 0) {
            return;
        }

        // Permission class ids of all records, used to fetch their org members in one query.
        Set<Long> set = new HashSet<>(authDyna.length);
        for (DynamicObject dy : authDyna) {
            // 获取权限组id
            set.add(dy.getDynamicObject("authclass").getLong("id"));
        }

        QFilter permEntityFilter = new QFilter(BcmPermClassEntity.PERM_CLASS, "in", set);
        permEntityFilter.and(BcmPermClassEntity.ENTITY_NAME, "=", "bcm_entitymembertree");
        // Reuses the model filter; both entities name their model field "model".
        permEntityFilter.and(baseFilter);

        StringJoiner permFieldJoiner = new StringJoiner(",")
                .add(BcmPermClassEntity.ENTITY_ID)
                .add(BcmPermClassEntity.PERM_CLASS);

        DynamicObjectCollection permClassEntityDy = QueryServiceHelper.query("bcm_permclass_entity", permFieldJoiner.toString(), permEntityFilter.toArray());

        // key 数据权限组的id， value 是 一串组织id, 根据权限组映射 组织id
        Map<String, Set<Long>> entityIdSetMap = new HashMap<>(permClassEntityDy.size());
        permClassEntityDy.forEach(dy -> {
            // key = 权限组的id , value=组织id
            Set<Long> permClass = entityIdSetMap.getOrDefault(dy.getString(BcmPermClassEntity.PERM_CLASS), new HashSet<>());
            permClass.add(dy.getLong(BcmPermClassEntity.ENTITY_ID));
            entityIdSetMap.put(dy.getString(BcmPermClassEntity.PERM_CLASS), permClass);
        });

        // 获取所有机构id
        Set<Long> sets = new HashSet<>();
        entityIdSetMap.values().forEach(sets::addAll);

        QFilter orgFilter = new QFilter("id", "in", sets);
        String orgField = "id,number";
        DynamicObjectCollection orgEntityDy = QueryServiceHelper.query("bcm_entitymembertree", orgField, orgFilter.toArray());

        Map<String, String> numbersMap = new HashMap<>(entityIdSetMap.size());

        Set<Map.Entry<String, Set<Long>>> entries = entityIdSetMap.entrySet();
        for (Map.Entry<String, Set<Long>> entry : entries) {
            // Orgs are collected into a HashSet, so the order of numbers in the joined text is not
            // defined. Example: class 5 with orgs 11 and 12 yields both numbers joined by a comma.
            Set<DynamicObject> collect = orgEntityDy.stream().filter(dy -> entry.getValue().contains(dy.getLong("id"))).collect(Collectors.toSet());
            StringJoiner numberJoiner = new StringJoiner(",");
            collect.forEach(dy -> numberJoiner.add(dy.getString("number")));
            numbersMap.put(entry.getKey(), numberJoiner.toString());
        }

        // 保存row
        getModel().batchCreateNewEntryRow(ENTRY_ENTITY, authDyna.length);
        for (int i = 0; i < authDyna.length; i++) {
            getModel().setValue(EntryEntity.ID, authDyna[i].getString(BcmAuthInfo.ID), i);
            getModel().setValue(EntryEntity.USER, authDyna[i].getString(BcmAuthInfo.USER_NAME), i);
            getModel().setValue(EntryEntity.AUTH_CLASS, authDyna[i].getString(new StringJoiner(".").add(BcmAuthInfo.AUTH_CLASS).add("number").toString()), i);
            // The "bos_user" type shows the user label; any other type shows the user group label.
            if ("bos_user".equals(authDyna[i].get(BcmAuthInfo.USER_TYPE))) {
                getModel().setValue(EntryEntity.USERTYPE, ResManager.loadKDString("用户", "DataAuthMainPagePlugin_7", "fi-bcm-formplugin", new Object[0]), i);
            } else {
                getModel().setValue(EntryEntity.USERTYPE, ResManager.loadKDString("用户组", "DataAuthMainPagePlugin_8", "fi-bcm-formplugin", new Object[0]), i);
            }
            // A class with no org rows has no map entry, so the org number field is set to null.
            getModel().setValue(EntryEntity.ORG_NUMBER, numbersMap.get(authDyna[i].getDynamicObject(BcmAuthInfo.AUTH_CLASS).getString("id")), i);
        }
    }

    /**
     * Row numbers are shown one-based: cached rows [0, 2] become "1,3" in the row message; with no
     * cached rows the tip is empty.
     */
    private String getTip() {
        int[] selectRows = selectRowInCache();
        String rowTip = "";
        if (selectRows.length > 0) {
            String selectRowNums = Arrays.stream(selectRows).mapToObj(a -> String.valueOf(a + 1)).collect(Collectors.joining(",", "", ""));
            rowTip = ResManager.loadKDString("：第%s行", "BcmUnionPermPlugin_4", "fi-bcm-formplugin", selectRowNums);
        }
        return rowTip;
    }

    /**
     * Field keys of the grid rows filled by initEntity; the private constructor always throws, so
     * the holder cannot be instantiated.
     */
    static class EntryEntity {

        public static final String ID = "id";
        public static final String USER = "user";
        public static final String USERTYPE = "usertype";
        public static final String AUTH_CLASS = "auth_class";
        public static final String ORG_NUMBER = "orgnumber";

        private EntryEntity() {
            // Formats the getMsgClassStatic template with the holder's name for the exception
            // message.
            throw new IllegalStateException(ResManager.loadKDString(getMsgClassStatic(), STATIC_CLASS_DESCRIPTION_CODE, "fi-bcm-formplugin", "EntryEntity"));
        }
    }

    /**
     * 数据权限式图对象
     */
    public static class BcmAuthInfo {
        public static final String ID = "id";
        public static final String USER_NAME = "username";
        public static final String USERS = "users";
        public static final String USER_TYPE = "usertype";
        public static final String MODEL = "model";
        // f7权限组
        public static final String AUTH_CLASS = "authclass";
        public static final String DATA_AUTH = "data_auth";
        public static final String LEVEL1 = "level1";
        public static final String LEVEL2 = "level2";
        public static final String LEVEL3 = "level3";
        public static final String LEVEL4 = "level4";
        public static final String LEVEL5 = "level5";
        public static final String LEVEL6 = "level6";
        public static final String LEVEL7 = "level7";
        public static final String LEVEL8 = "level8";
        public static final String LEVEL9 = "level9";
        public static final String LEVEL10 = "level10";
        public static final String LEVEL11 = "level11";
        public static final String LEVEL12 = "level12";
        public static final String LEVEL13 = "level13";
        public static final String LEVEL14 = "level14";

        /**
         * Same key as the outer ENTRY_ENTITY constant, naming each record's entry collection.
         */
        public static final String ENTRY_ENTITY = "entryentity";

        private BcmAuthInfo() {
            throw new IllegalStateException(ResManager.loadKDString(getMsgClassStatic(), STATIC_CLASS_DESCRIPTION_CODE, "fi-bcm-formplugin", "BcmAuthInfo"));
        }
    }


    /**
     * Field keys of the union permission tree entity; getEntityName supplies the entity name used
     * by the log lookups.
     */
    public static class BcmUnionPermTree {

        public static final String ID = "id";
        public static final String APP_NUMBER = "appnumber";
        public static final String NODE_NAME = "nodename";
        public static final String ENTITY_NUMBER = "entitynumber";
        public static final String PERM_ITEM_ID = "permitemid";

        private BcmUnionPermTree() {
            throw new IllegalStateException(ResManager.loadKDString(getMsgClassStatic(), STATIC_CLASS_DESCRIPTION_CODE, "fi-bcm-formplugin", "BcmUnionPermTree"));
        }

        public static String getEntityName() {
            return BCM_UNIONPERMTREE;
        }
    }


    /**
     * Field keys of each record's entries; every save rewrites CHECK_PERM on every leaf's entry.
     */
    public static class BcmAuthEntry {

        private BcmAuthEntry() {
            throw new IllegalStateException(ResManager.loadKDString(getMsgClassStatic(), STATIC_CLASS_DESCRIPTION_CODE, "fi-bcm-formplugin", "BcmAuthEntry"));
        }

        public static final String ID = "id";
        public static final String ENTITY_ID = "entityid";
        public static final String UNION_PERM_ID = "unionpermid";
        public static final String CHECK_PERM = "ischeck";


        /**
         * Values written to CHECK_PERM by saveUnionPerm: "0" for an unchecked leaf, "1" for a
         * checked one.
         */
        public static class CheckPerm {
            public static final String UNCHECK = "0";
            public static final String CHECK = "1";

            private CheckPerm() {
                throw new IllegalStateException(ResManager.loadKDString(getMsgClassStatic(), STATIC_CLASS_DESCRIPTION_CODE, "fi-bcm-formplugin", "CheckPerm"));
            }
        }

    }

    /**
     * Field keys of bcm_permclass_entity, which initEntity queries to link permission classes to
     * org members of a model.
     */
    public static class BcmPermClassEntity {

        public static final String ID = "id";
        public static final String ENTITY_ID = "entityid";
        public static final String PERM_CLASS = "permclass";
        public static final String MODEL = "model";
        public static final String ENTITY_NAME = "entityname";


        private BcmPermClassEntity() {
            throw new IllegalStateException(ResManager.loadKDString(getMsgClassStatic(), STATIC_CLASS_DESCRIPTION_CODE, "fi-bcm-formplugin", "BcmPermClassEntity"));
        }

    }
}
