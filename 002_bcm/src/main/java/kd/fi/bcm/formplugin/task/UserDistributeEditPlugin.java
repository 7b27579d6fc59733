/*
 * Assigns users and user groups to a task catalog through one entry grid. Toolbar buttons open
 * multi-select F7s on two hidden base-data fields. beforeF7Select gives each F7 a close callback
 * named after its field, so closedCallBack knows whether users or groups came back. It then
 * appends one row per newly picked id, tagged with "bos_user" or "bos_usergroup". After a
 * successful save, a message goes to the parent, the view closes and an operation log is written.
 */
package kd.fi.bcm.formplugin.task;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class UserDistributeEditPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener {

    private static final String BASE_USER = "baseuser";
    private static final String BASE_USER_GROUP = "baseusergroup";
    private String disEntryId = "userdisentry";

    @Override
    public void initialize() {
        super.initialize();
        addListener();
    }

    private void addListener() {
        // Registers the item-click handling for the grid toolbar buttons dispatched in itemClick.
        this.addItemClickListeners("advcontoolbarap");
        BasedataEdit user = (BasedataEdit) this.getControl(BASE_USER);
        // The same plugin handles the F7 opening for both fields, which is where the close
        // callback is attached.
        user.addBeforeF7SelectListener(this);
        BasedataEdit usergroup = (BasedataEdit) this.getControl(BASE_USER_GROUP);
        usergroup.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object catalogid = this.getView().getFormShowParameter().getCustomParam("catalogid");
        String modelid = (String) this.getView().getFormShowParameter().getCustomParam("model");
        // Binds the new distribution record to the catalog and model passed in by the caller.
        this.getModel().setValue("taskcatalog", catalogid);
        this.getModel().setValue("model", modelid);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        final String key = evt.getItemKey();

        switch (key) {
            case "addusergroup":
                MulBasedataEdit userGroup = (MulBasedataEdit) this.getControl(BASE_USER_GROUP);
                // Clicking the field opens its F7; the selection comes back through
                // closedCallBack, not as a field value.
                userGroup.click();
                break;
            case "adduser":
                MulBasedataEdit user = (MulBasedataEdit) this.getControl(BASE_USER);
                user.click();
                break;
            case "delentry":
                deleteEntryRow(disEntryId);
                break;
            default:
        }

    }

    /**
     * Deletes all selected rows in one call; with nothing selected it only shows a tip.
     */
    private void deleteEntryRow(final String entryId) {

        EntryGrid eg = (EntryGrid) this.getControl(entryId);
        int[] rows = eg.getSelectRows();
        if (rows.length > 0) {
            this.getModel().deleteEntryRows(entryId,rows);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "UserDistributeEditPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // The returned data is null when the F7 is closed without confirming, and nothing changes
        // then.
        ListSelectedRowCollection rows = (ListSelectedRowCollection)evt.getReturnData();
        if (rows == null) {
            return;
        }
        // The existing ids are collected before any row is added, so only ids already in the grid
        // are filtered out.
        ArrayList<Object> oids = getOldDisIds();
        final String actionId = evt.getActionId();
        // The action id is the field name set as the callback id in beforeF7Select.
        switch (actionId) {
            case BASE_USER:
                setData2Entry(rows, oids, "bos_user");
                break;
            case BASE_USER_GROUP:
                setData2Entry(rows, oids, "bos_usergroup");break;
            default:
        }

    }

    private void setData2Entry(ListSelectedRowCollection rows, ArrayList<Object> oids, String baseType) {
        rows.forEach(p -> {
            // Duplicates are judged by primary key alone, whatever the row's type. Picking user 5
            // twice adds one row, since the second pick finds 5 in oids.
            if(!oids.contains(p.getPrimaryKeyValue())) {
                int rowIndex = this.getModel().createNewEntryRow(disEntryId);
                this.getModel().setValue("etype", baseType, rowIndex);
                this.getModel().setValue("eusers", p.getPrimaryKeyValue(), rowIndex);
            }
        });
    }

    private ArrayList<Object> getOldDisIds() {
        ArrayList<Object> ids = new ArrayList<>();
        // Reading the key from "eusers" expects every row to have that value set.
        this.getModel().getEntryEntity(disEntryId).forEach(p-> ids.add(p.getDynamicObject("eusers").getPkValue()));
        return ids;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The callback id is the property name, "baseuser" or "baseusergroup", matched in
        // closedCallBack.
        CloseCallBack callBack =new CloseCallBack(this, evt.getProperty().getName());
        evt.getFormShowParameter().setCloseCallBack(callBack);
        evt.getFormShowParameter().setHasRight(true);
    }

    /**
     * 操作成功后
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Deleting an entry needs no reply to the parent and no log.
        if ("deleteentry".equals(e.getOperateKey())) {
            return;
        }
        boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
        if (issuccess && e.getSource() instanceof Save) {
            this.getView().returnDataToParent(new LocaleString(ResManager.loadKDString("分配完成。", "UserDistributeEditPlugin_1", "fi-bcm-formplugin", new Object[0])));
            this.getView().close();
            // The log is written after the view is closed, from the catalog and model still held
            // in the data model.
            saveOpertionLog();
        }
    }

    /**
     * 保存日志
     */
    private void saveOpertionLog() {
        DynamicObject taskcatalog = (DynamicObject) getModel().getValue("taskcatalog");
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        // The message fills in the model's shownumber and the catalog's name, for example "M01
        // Budget 分配成功".
        String log = String.format(ResManager.loadKDString("%1$s %2$s 分配成功", "UserDistributeEditPlugin_3", "fi-bcm-formplugin", new Object[0]), model.get("shownumber"), taskcatalog.get("name"));
        OperationLogUtil.writeOperationLog(ResManager.loadKDString("分配任务列表", "UserDistributeEditPlugin_2", "fi-bcm-formplugin", new Object[0]), log, LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID")), "bcm_userdistribute");
    }

}
