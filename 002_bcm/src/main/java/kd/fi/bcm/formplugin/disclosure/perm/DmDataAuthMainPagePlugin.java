/*
 * Shows and maintains the data-permission records (entity bcm_auth_info) that belong to the
 * selected disclosure model, in a single grid. The page can refresh, add, edit and save permission
 * levels, batch-set levels, delete, import and export these records. Page setup in
 * afterCreateNewData caches the model id and fills the grid through buildEntry. Save, batch update
 * and delete each finish by calling refreshBillList, so the grid is reloaded from the database
 * rather than patched in place. Deletion takes two steps: del only asks for confirmation, and
 * confirmCallBack removes the records and writes the logs. The model id and model type are kept in
 * the page cache under fixed keys and are loaded on first use by getOriModelId and getModelType.
 */
package kd.fi.bcm.formplugin.disclosure.perm;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.disclosure.perm.FIDMAuthExportStrategy;
import kd.fi.bcm.business.export.strategy.ExportExecuteStrategyContext;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseDMListPlugin;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;
import kd.fi.bcm.formplugin.permissionclass.DataAuthMainPagePlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据权限表单插件<br>
 */

// @formatter:off
@SuppressWarnings("all")
// @formatter:on
public class DmDataAuthMainPagePlugin extends AbstractBaseDMListPlugin
{
    private static final String BAR_REFRESH = "bar_refresh";
    private static final String BAR_DEL = "bar_del";
    private static final String BAR_NEW = "bar_new";
    private static final String BAR_BATCH = "bar_batch";
    private static final String BAR_SAVE = "bar_save";
    private static final String BAR_UNION = "bar_union";
    private static final String ENTRYENTITY = "entryentity";
    private static final String AUTH_NEW = "47156aff000000ac";
    private static final String AUTH_SAVE = "0=KX5+QVF5+R";
    private static final String BAR_IMPORT = "bar_import";
    private static final String BAR_EXPORT = "bar_export";
    /**
     * Page-cache key holding "1" when the last save pass found at least one changed permission
     * level, and "" otherwise. It is reset to "" on page creation, on save and when exit is
     * confirmed.
     */
    private static final String ROW_SELECT_CACHE = "rowEditing";
    private static final String BAR_EXIT_CONFIRM = "bar_exit_confirm";
    /**
     * Page-cache key that is set to "1" only after the exit confirmation is accepted, just before
     * the view closes.
     */
    private static final String EXIT_FLAG = "exit_flag";
    private static final String SAVE = "save";
    private static final String Exit = "exit";
    private static final String MODELTYPE = "modeltype";
    /**
     * Menu item keys for the batch actions; itemClick maps them to the permission codes "1", "2"
     * and "3" passed to batchUpdatePerm.
     */
    private static final String BATCH_MOPERM = "batch_noperm";
    private static final String BATCH_READONLY = "batch_readonly";//批量只读
    private static final String BATCH_READWRITE = "batch_readwrite";//批量读写
    private static final String FIDMMODEL = "fidmmodel";
    private static final String MODEL = "model";

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DataAuthMainPagePlugin.class);

    /**
     * Overrides initialize without calling super, so the parent class's initialize logic does not
     * run for this page.
     */
    @Override
    public void initialize() {
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject model = getDMModel();
        // Without a DM model nothing is filled in and no cache entries are set, so getOriModelId
        // and getModelType must load the model themselves later.
        if(model==null) {
            return;
        }
        Long modelId = getDMModelId();
        // Shows the model in the model field and locks it, so the page stays bound to the one
        // model that filters the grid.
        this.getModel().setValue(this.getModelSign(),modelId);
        this.getView().setEnable(false,this.getModelSign());
        // Caches the model id as a string so getOriModelId can answer without another load.
        this.getPageCache().put("KEY_MODEL_ID", model.getString("id"));
        this.getView().setVisible(false, "id");
        buildPage();
        buildEntry();
        // The page starts with no pending edits and no exit request.
        this.getPageCache().put(ROW_SELECT_CACHE, "");
        this.getPageCache().put(EXIT_FLAG, "");
        
    }
    
    /**
     * Does nothing; both page setup and refreshBillList call it before buildEntry, so any
     * page-level work added here runs on every reload.
     */
    private void buildPage() {
      
    }
    
    /**
     * 刷新列表
     */
    private void buildEntry()
    {
        //先删除
        this.getModel().deleteEntryData(ENTRYENTITY);
        // Loads every bcm_auth_info record whose fidmmodel equals the current DM model id, with
        // only the listed fields.
        QFBuilder modelFilter = new QFBuilder();
        Long modelId = getDMModelId();
        modelFilter.add(new QFilter(FIDMMODEL,QCP.equals,modelId));
        String selectFields = "id,users,username,usertype,data_auth,authclass.number";
        DynamicObject[] authInfo = BusinessDataServiceHelper.load("bcm_auth_info",selectFields, modelFilter.toArray());
        // The grid rows were already removed above, so an empty result leaves the grid empty.
        if (authInfo.length == 0) {
            return;
        }
        // 构建实体行
        this.getModel().batchCreateNewEntryRow(ENTRYENTITY, authInfo.length);
        for (int i = 0; i < authInfo.length; i++) {
            this.getModel().setValue("id", authInfo[i].get("id"), i);
            this.getModel().setValue("user", authInfo[i].get("username"), i);
            this.getModel().setValue("auth_class", authInfo[i].get("authclass.number"), i);
            this.getModel().setValue("data_auth", authInfo[i].get("data_auth"), i);
            // The stored value "bos_user" is shown as the localized "user" label; any other
            // usertype, including null, is shown as "user group".
            if ("bos_user".equals(authInfo[i].get("usertype"))) {
                this.getModel().setValue("usertype", ResManager.loadKDString("用户", "DataAuthMainPagePlugin_7", "fi-bcm-formplugin", new Object[0]), i);
            } else {
                this.getModel().setValue("usertype", ResManager.loadKDString("用户组", "DataAuthMainPagePlugin_8", "fi-bcm-formplugin", new Object[0]), i);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Every toolbar action, including refresh, is blocked until a model is chosen.
        if (this.getValue(MODEL) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "DmDataAuthMainPagePlugin_0", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        switch (key) {
            case BAR_REFRESH :
                //刷新
                refreshBillList();
                break;
            case BAR_NEW:
                //新建
                openNewPage();
                break;
            case BAR_SAVE:
                //保存
                actionSaveOrExit(SAVE);
                break;
            case BAR_EXPORT:
                //导出
                EntryGrid entryentity = this.getControl("entryentity");
                // Checks the whole grid, not the selection; an empty grid gives a tip instead of
                // an export file.
                if (entryentity.getEntryData().getDataEntitys().length == 0) {
                    getView().showTipNotification(ResManager.loadKDString("暂无数据可以引出", "DmDataAuthMainPagePlugin_15", "fi-bcm-formplugin", new Object[0]));
                    return;
                }else {
                	exportDatas();	
                }
                break;
            case BAR_IMPORT:
                //导入
                importDatas();
                break;
            case BAR_DEL:
                del();
                break;
            case BATCH_MOPERM:
                //无权限
                batchUpdatePerm("1");
                break;
            case BATCH_READONLY:
                //只读
                batchUpdatePerm("2");
                break;
            case BATCH_READWRITE:
                //读写
                batchUpdatePerm("3");
                break;
            default:
                break;
        }
    }

    /**
     * 刷新当前页面
     */
    private void refreshBillList(){
        EntryGrid entryentity = this.getControl(ENTRYENTITY);
        // Clears the grid's entry state before the rows are rebuilt, so state tied to the old rows
        // does not carry over.
        entryentity.clearEntryState();
        buildPage();
        buildEntry();
    }

    void openNewPage() {
        // Passes the cached original model id, the DM model id and the model type as custom
        // parameters to the modal form bcm_data_auth_new.
        Long modelId = getOriModelId();
        Long dmModelId = getDMModelId();
        String modeltype = getModelType();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_data_auth_new");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam(MODEL,modelId);
        showParameter.setCustomParam("fidmmodel",dmModelId);
        showParameter.setCustomParam(MODELTYPE,modeltype);
        // Action id "close" is matched in closedCallBack, which reloads the grid once the child
        // form closes.
        showParameter.setCloseCallBack(new CloseCallBack(this, "close"));
        this.getView().showForm(showParameter);
    }
    
    /**
     * Walks every grid row and checks that its record still exists. It then reloads the record,
     * copies the edited data_auth onto it and builds a modify log when the level changed. Records
     * are persisted only for "save"; for "exit" the method only sets ROW_SELECT_CACHE to signal
     * pending changes.
     */
    private void actionSaveOrExit(String operationType) {
        boolean isSave = true;
        // The model type decides the log check below.
        String modelType = getModelType();
        if (StringUtils.equals(Exit, operationType)) {
            isSave = false;
        }
        DynamicObjectCollection data = this.getModel().getEntryEntity(ENTRYENTITY);
        // With an empty grid, nothing is saved, no message is shown and the cache is left
        // untouched.
        if (data.size() == 0) {
            return;
        }
        List<DynamicObject> dataList = new ArrayList<>(10);
        List<DynamicObject> logs = new ArrayList<>(10);
        String bizAppId = this.getBizAppId();
        for (int i = 0; i < data.size(); i++) {
            DynamicObject authData = data.get(i);
            long id = authData.getLong("id");
            QFilter qfilter = new QFilter("id", QCP.equals, id);
            // Runs one existence query per row. If any row's record is gone, the whole save stops
            // before anything is written and a tip asks the user to refresh.
            boolean exists = QueryServiceHelper.exists("bcm_auth_info", new QFilter[] { qfilter });
            if (!exists) {
                this.getView().showTipNotification(ResManager.loadKDString("部分记录已删除，请刷新", "DataAuthAddPlugin_2", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            DynamicObject updateObject = BusinessDataServiceHelper.loadSingle(id, "bcm_auth_info");
            // Compares the grid value with the stored value as strings; a log entry is built only
            // for rows whose level differs.
            if (!StringUtils.equals(authData.getString("data_auth"), updateObject.getString("data_auth"))) {
                // Converts the grid code into the log's permission index: 1 becomes 3 (1+2), 2
                // stays 2, 3 becomes 1 (3-2), and any other value keeps the default 1.
                int permIndex = 1;
                if (authData.getInt("data_auth") == 1) {
                    permIndex = authData.getInt("data_auth") + 2;
                } else if (authData.getInt("data_auth") == 2) {
                    permIndex = authData.getInt("data_auth");
                } else if (authData.getInt("data_auth") == 3) {
                    permIndex = authData.getInt("data_auth") - 2;
                }
                String perm = permIndex + "";
                DynamicObject log = DataPermLogHelper.newDataPermControlLog(getModelId(), perm, updateObject.getString("authclass.number"),
                    DataPermLogMultiLangEnum.DataPerm_MODIFY.getOperateName(),
                    updateObject.getString("users.number"), updateObject.getString("users.name"), bizAppId);
                logs.add(log);
            }
            // Every row is written back, whether changed or not.
            updateObject.set("data_auth", authData.getLong("data_auth"));
            dataList.add(updateObject);
        }
        // A value of "1" means at least one row had a changed level.
        if (logs.size() > 0) {
            this.getPageCache().put(ROW_SELECT_CACHE, "1");
        } else {
            this.getPageCache().put(ROW_SELECT_CACHE, "");
        }
        if (isSave) {
            try {
                // Saving clears the pending-edit flag first, because the changes are about to be
                // stored.
                this.getPageCache().put(ROW_SELECT_CACHE, "");
                // All rows are updated in one call. Logs are inserted afterwards, and only when
                // the model type is "1", so other model types save without a permission log.
                SaveServiceHelper.update(dataList.toArray(new DynamicObject[0]));
                // Logs are inserted only when the model type is "1".
                if (logs.size() > 0 && "1".equals(modelType)) {
                    DataPermLogHelper.batchInsertDataPermLog(logs);
                }
            } catch (KDException e) {
                log.error(e);
                throw e;
            }
            refreshBillList();
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DataAuthMainPagePlugin_11", "fi-bcm-formplugin", new Object[0]));
        }
    }
    
    /**
     * 数据权限批量操作
     * @param perm 要操作的权限
     */
    private void batchUpdatePerm(String perm) {
        // Loads the selected records and sets each data_auth to perm. For each record it builds a
        // text naming the user or group, the name, the permission class and the new level. That
        // text is written through writeLog only when isFIDM is false; all records are then saved
        // in one call and the grid is refreshed.
        List<Long> selectRowsId = getSelectRowsId();
        // With no selection, a tip is shown and nothing is loaded.
        if (selectRowsId.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要批量操作的数据。", "DataAuthMainPagePlugin_9", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String selectField = "usertype,username,authclass,data_auth";
        QFBuilder qfBuilder = new QFBuilder("id", QCP.in, selectRowsId);
        DynamicObject[] updateObjectList = BusinessDataServiceHelper.load("bcm_auth_info", selectField,qfBuilder.toArray());
        for (DynamicObject updateObject : updateObjectList) {
            StringBuilder logs = new StringBuilder();
            Object usertype = updateObject.get("usertype");
            if ("bos_user".equals(usertype)) {
                logs.append(OpItemEnum.USER.getName());
            } else {
                logs.append(OpItemEnum.USERGROUP.getName());
            }
            logs.append(" ");
            logs.append(updateObject.getString("username"));
            logs.append(" ");
            logs.append(OpItemEnum.PERMCLASS.getName());
            logs.append(" ");
            // authclass is loaded as a reference object, and its number is read for the log text.
            DynamicObject authclass = (DynamicObject) updateObject.get("authclass");
            String authClassNumber = authclass.getString("number");
            logs.append(authClassNumber);
            logs.append(" ");
            logs.append(OpItemEnum.DATAPERM.getName());
            // The new code is set before the label is chosen: "2" appends READ, "1" appends WRITE,
            // "3" appends NOPERM, and any other value appends no label.
            updateObject.set("data_auth", perm);
            if ("2".equals(perm)) {
                logs.append(OpItemEnum.READ.getName());
            } else if ("1".equals(perm)) {
                logs.append(OpItemEnum.WRITE.getName());
            } else if ("3".equals(perm)) {
                logs.append(OpItemEnum.NOPERM.getName());
            }
            logs.append(",");
            logs.append(OpItemEnum.BATCH.getName());
            logs.append(ResultStatusEnum.SUCCESS.getName());
            // The log text is built for every record, but it is written only when isFIDM is false.
            if (!isFIDM()) {
                writeLog(OpItemEnum.BATCHPERM.getName(), logs.toString());
            }
        }
        // The update runs after the loop, so the writeLog entries are recorded before the records
        // are persisted.
        SaveServiceHelper.update(updateObjectList);
        refreshBillList();
    }

    /**
     * 获取数据权限表选中行id
     * @return 返回选中行的id集合
     */
    List<Long> getSelectRowsId() {
        // Maps the selected grid row indexes to the hidden id column; the result is empty when
        // nothing is selected and follows the order returned by getSelectRows.
        List<Long> ids = new ArrayList<>(10);
        EntryGrid grid = this.getControl(ENTRYENTITY);
        int[] selectRows = grid.getSelectRows();
        DynamicObjectCollection data = this.getModel().getEntryEntity(ENTRYENTITY);
        for (int i = 0; i < selectRows.length; i++) {
            long id = data.get(selectRows[i]).getLong("id");
            ids.add(id);
        }
        return ids;
    }

    /**
     * 数据权限导出
     */
    private void exportDatas() {
    	// Export needs a bos_importtemplate whose number is "fidm_auth_import_IMPT"; the first
    	// matching primary key is used as the template.
    	String preEntityNameImp = "fidm_auth_import_IMPT";
        QFilter qFilter = new QFilter("number", QCP.equals, preEntityNameImp);
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", new QFilter[] { qFilter }, "", -1);
        if (pkIds.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先在“应用-引入引出”预制导出模板。", "DataAuthMainPagePlugin_2", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        try {
            long modelId = this.getDMModelId();
            FormView view = (FormView) getView();
            String entityName = "bcm_auth_import";
            String appId = view.getFormShowParameter().getServiceAppId();
            HashMap<String, Object> exportDataParms = new HashMap<>(16);
            exportDataParms.put("modelId", modelId);
            EntryGrid entryGrid = (EntryGrid) getControl(ENTRYENTITY);
            int[] selectIndexs = entryGrid.getSelectRows();
            // With a selection, idList limits the export to the selected records; without one,
            // only modelId is passed and the export strategy decides which records to include.
            if (selectIndexs != null && selectIndexs.length > 0) {
                DynamicObject[] dataEntities = entryGrid.getEntryData().getDataEntitys();
                List<Long> ids = Lists.newArrayListWithExpectedSize(16);
                for (int row : selectIndexs) {
                	//记录的id
                    ids.add(dataEntities[row].getLong("id"));
                }
               
                exportDataParms.put("idList", ids);
            }
            ExportExecuteStrategyContext exportExecuteStrategyContext = new ExportExecuteStrategyContext();
            // FIDMAuthExportStrategy does the export; when the returned url is not empty, it is
            // sent to the client as a download action.
            exportExecuteStrategyContext.setExport(new FIDMAuthExportStrategy());
            String url = exportExecuteStrategyContext.export(appId, (Long) pkIds.get(0), entityName, entityName, exportDataParms);
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(url)) {
                getClientViewProxy().addAction("download", url);
            }
        } catch (IOException e) {
            logger.error(e);
        }
    }
    
    /**
     * 数据权限导入
     */
    private void importDatas() {
        // The import runs with close-callback id "importdataback", the import class given by name,
        // getModelId and the application type resolved from the business app id.
        CloseCallBack closeCallBack = new CloseCallBack(this, "importdataback");
        ApplicationTypeEnum typeEnum = ApplicationTypeEnum.getApplication(this.getBizAppId());
        String listName = ResManager.loadKDString("数据权限列表", "DmDataAuthMainPagePlugin_3", "fi-bcm-formplugin", new Object[0]);
        AbsCommonImport.invokeOperation("bcm_auth_import", "kd.fi.bcm.formplugin.disclosure.perm.FidmDataAuthMainImport", closeCallBack, getModelId(), typeEnum, this.getView(), listName);
    }
    
    /**
     * 删除操作
     */
    private void del() {
        EntryGrid grid = this.getControl(ENTRYENTITY);
        int[] selectRows = grid.getSelectRows();
        // del only checks the selection and opens a Yes/No prompt; the delete itself happens in
        // confirmCallBack under id "del_confirm".
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要删除的数据。", "DmDataAuthMainPagePlugin_4", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String msg = ResManager.loadKDString("确认删除选中行吗？", "DmDataAuthMainPagePlugin_5", "fi-bcm-formplugin", new Object[0]);
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener("del_confirm", this));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callId = messageBoxClosedEvent.getCallBackId();
        String name = messageBoxClosedEvent.getResultValue();
        // 删除提示
        if ("del_confirm".equals(callId) && MessageBoxResult.Yes.name().equals(name)) {
            // 获取选中行的id
            List<Long> selectRowsId = getSelectRowsId();
            if (null == selectRowsId || selectRowsId.size() <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据", "DataAuthMainPagePlugin_12", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // 获取选中记录情况
            QFilter qFilter = new QFilter("id", QCP.in, selectRowsId);
            // Reads the display fields before deleting, because the records are gone afterwards;
            // these fields feed the operation log text further down.
            DynamicObjectCollection delObjs = QueryServiceHelper.query("bcm_auth_info",
                    "username,usertype,authclass.number,data_auth,users", new QFilter[]{qFilter});
            // 删除
            try {
                // Loads the full objects before the delete so the permission logs can still read
                // authclass and users fields.
                Collection<DynamicObject> delDy = BusinessDataServiceHelper.loadFromCache("bcm_auth_info", new QFilter[] { qFilter }).values();
                DeleteServiceHelper.delete("bcm_auth_info", new QFilter[]{qFilter});

                if (!isFIDM()) {
                    String bizAppId = this.getBizAppId();
                    List<DynamicObject> logs = new ArrayList<>(delDy.size());
                    for (DynamicObject delObj : delDy) {
                        // Uses the same index conversion as saving: 1 becomes 3, 2 stays 2, 3
                        // becomes 1.
                        int permIndex = 1;
                        if (delObj.getInt("data_auth") == 1) {
                            permIndex = delObj.getInt("data_auth") + 2;
                        } else if (delObj.getInt("data_auth") == 2) {
                            permIndex = delObj.getInt("data_auth");
                        } else if (delObj.getInt("data_auth") == 3) {
                            permIndex = delObj.getInt("data_auth") - 2;
                        }
                        String perm = permIndex + "";
                        DynamicObject log = DataPermLogHelper.newDataPermControlLog(getModelId(), perm, delObj.getString("authclass.number"),
                            DataPermLogMultiLangEnum.DataPerm_DELETE.getOperateName(),
                            delObj.getString("users.number"),delObj.getString("users.name"), bizAppId);
                        logs.add(log);
                    }
                    if (logs.size() > 0) {
                        DataPermLogHelper.batchInsertDataPermLog(logs);
                    }
                }
            } catch (KDException e) {
                log.error(e);
                throw e;
            }
            // Operation log lines are written only for usertype "bos_user" or "bos_usergroup";
            // records of any other type get no entry.
            if (!isFIDM()) {
                String usertype = "";
                String username = "";
                String authnumber = "";
                if (delObjs != null && delObjs.size() > 0) {
                    for (DynamicObject dy : delObjs) {
                        usertype = dy.getString("usertype");
                        username = dy.getString("username");
                        authnumber = dy.getString("authclass.number");
                        if (StringUtils.equals(usertype, "bos_user")) {
                            writeLog(OpItemEnum.DELETE.getName(), OpItemEnum.USER.getName() + username + " " + OpItemEnum.PERMCLASS.getName() + authnumber + " " + OpItemEnum.DATAAUTHDELETE.getName() + ","
                                + ResultStatusEnum.SUCCESS.getName());
                        }
                        if (StringUtils.equals(usertype, "bos_usergroup")) {
                            writeLog(OpItemEnum.DELETE.getName(), OpItemEnum.USERGROUP.getName() + username + " " + OpItemEnum.PERMCLASS.getName() + authnumber + " " + OpItemEnum.DATAAUTHDELETE.getName() + ","
                                + ResultStatusEnum.SUCCESS.getName());
                        }
                    }
                }
            }
            refreshBillList();
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DataAuthMainPagePlugin_13", "fi-bcm-formplugin", new Object[0]));
        } else if (StringUtil.equals(BAR_EXIT_CONFIRM, messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            this.getPageCache().put(ROW_SELECT_CACHE, "");
            this.getPageCache().put(EXIT_FLAG, "1");
            this.getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // After "batch", a success message is shown only when the child form returned data; the
        // grid is refreshed either way.
        if (closedCallBackEvent.getActionId().equals("batch")) {
            Object returnData = this.getView().getReturnData();
            if (null != returnData) {
                this.getView().showSuccessNotification(ResManager.loadKDString("批量操作成功。", "DataAuthMainPagePlugin_1", "fi-bcm-formplugin", new Object[0]));
            }
            refreshBillList();
        } else if(closedCallBackEvent.getActionId().equals("close")) {
            refreshBillList();
        }
        //导入关闭回调
        if (closedCallBackEvent.getActionId().equals("IMPORT_CLOSE")) {
            refreshBillList();
        }
    }
    
    /**
     * Reads the page cache first; on a miss it loads the DM model and caches its id as a string
     * for later calls.
     */
    private Long getOriModelId() {
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        if (modelId != null) {
            return LongUtil.toLong(modelId);
        }
        DynamicObject DMMModel = getDMModel();
        this.getPageCache().put("KEY_MODEL_ID", DMMModel.getString("id"));
        return DMMModel.getLong("id");
    }
    
    /**
     * 根据模型主键id，获取模型的数据类型
     */
    private String getModelType() {
        // Reads the page cache under the MODELTYPE key first. On a miss it reads modeltype from
        // the cached fidm_model for the DM model id and stores it, and the value "1" is what
        // allows the save log to be written.
        String modelType = this.getPageCache().get(MODELTYPE);
        if (modelType != null) {
            return modelType;
        }
        Long modelId = getDMModelId();
        DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "fidm_model");
        modelType = dmmodel.getString("modeltype");
        this.getPageCache().put(MODELTYPE,modelType);
        return modelType;
    }
    
}
