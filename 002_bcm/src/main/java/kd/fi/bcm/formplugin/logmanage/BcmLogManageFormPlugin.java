/*
 * Backs a per-model log settings form with a model picker, an audit-log checkbox, one checkbox per
 * TransactionTypeEnum constant and a select-all checkbox. Picking a model loads its bcm_logsetting
 * record into the checkboxes through buildFormData, and markAll keeps select-all in step with the
 * transaction boxes, while ticking select-all pushes its value onto every one of them. Saving
 * builds a new record from the form and, inside a transaction, replaces the stored one; if
 * anything is enabled but the log service is not connected, everything is stored and shown as off
 * instead. Closing with unsaved edits asks first.
 */
package kd.fi.bcm.formplugin.logmanage;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.common.OlapEnhancementHelper;
import kd.fi.bcm.common.auditlog.ESConnectHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * 日志设置
 * @class: BcmLogManageFormPlugin
 */
public class BcmLogManageFormPlugin extends AbstractBaseFormPlugin {
    private static final String MODEL = "model";
    /**
     * Field key of the select-all checkbox; it is also a case label in propertyChanged, so it must
     * stay a compile-time constant.
     */
    private static final String all = "all";

    // 业务交易类型字段类型
    private static final Map<String, String> transactionTypeFieldList = new HashMap<>();
    static {
        // Keys are each constant's number, which serves as the form checkbox key and as the entry
        // number saved in bcm_logsetting; values are the type code, so executerule maps to "6".
        // Being a HashMap, its iteration order, and so the order of saved entries, is not the enum
        // order.
        for (TransactionTypeEnum transactionType : TransactionTypeEnum.values()) {
            transactionTypeFieldList.put(transactionType.number, transactionType.type);
        }
    }

    public enum TransactionTypeEnum {
        DIMENSIONCREATEORIMPORT(new MultiLangEnumBridge("维度创建/导入","BcmLogManageFormPlugin_0","fi-bcm-formplugin"), "1", "dimensioncreate"),
        MERGE(new MultiLangEnumBridge("智能合并","BcmLogManageFormPlugin_1","fi-bcm-formplugin"), "2", "merge"),
        REPORTEDIT(new MultiLangEnumBridge("报表编制","BcmLogManageFormPlugin_2","fi-bcm-formplugin"), "3", "reportedit"),
        ADJUSTENTRY(new MultiLangEnumBridge("调整抵消分录","BcmLogManageFormPlugin_3","fi-bcm-formplugin"), "4", "adjustentry"),
        COLLECT(new MultiLangEnumBridge("业务集成","BcmLogManageFormPlugin_4","fi-bcm-formplugin"), "5", "collect"),
        EXECUTERULE(new MultiLangEnumBridge("执行规则","BcmLogManageFormPlugin_5","fi-bcm-formplugin"), "6", "executerule"),
        ;
        MultiLangEnumBridge bridge;
        String type;
        String number;
        /**
         * Arguments come in the order bridge, type, number, so "1" is the type and
         * "dimensioncreate" the number.
         */
        TransactionTypeEnum(MultiLangEnumBridge bridge, String type, String number){
            this.bridge = bridge;
            this.type = type;
            this.number = number;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // An empty id or "0" means no model is remembered, so the first model matching
        // ModelUtil.getModelFilter is taken and remembered; with none, form creation fails with a
        // business exception.
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), MODEL);
        if (StringUtils.isEmpty(modelId) || modelId.equals("0")) {
            DynamicObject modelDy = QueryServiceHelper.queryOne("bcm_model", "id", ModelUtil.getModelFilter(getView()).toArray(new QFilter[0]));
            if (modelDy == null) {
                throw new KDBizException(ResManager.loadKDString("请选择有效体系后进行操作。","BcmLogManageFormPlugin_6","fi-bcm-formplugin"));
            }
            modelId = modelDy.getString("id");
            UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
        }
        getModel().setValue(MODEL, Long.valueOf(modelId));
        changeModel();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        switch (key) {
            case "save":
                save();
                break;
            case "reset":
                reset();
                break;
            case "close":
                this.getView().close();
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The close is cancelled and a confirm shown; confirmCallBack clears the changed flag
        // before closing again, so this check passes the second time.
        if (getModel().getDataChanged()) {
            getView().showConfirm(ResManager.loadKDString("数据已修改，退出会丢失修改的内容，是否确认退出？","BcmLogManageFormPlugin_11","fi-bcm-formplugin"), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("close_Confirm", this));
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mcEvt) {
        super.confirmCallBack(mcEvt);
        String callBackId = mcEvt.getCallBackId();
        if (StringUtils.equals(callBackId, "close_Confirm") && MessageBoxResult.Yes.equals(mcEvt.getResult())) {
            getModel().setDataChanged(false);
            getView().close();
        }
    }

    /**
     * A cleared model unchecks everything and warns. A model with no stored record is reset to all
     * off; a record whose entries cover only some types leaves the other boxes as they were.
     */
    private void changeModel() {
        DynamicObject modelDy = (DynamicObject) getModel().getValue(MODEL);
        if (modelDy == null) {
            reset();
            this.getView().showTipNotification(ResManager.loadKDString("请选择有效体系后进行操作。","BcmLogManageFormPlugin_6","fi-bcm-formplugin"));
            return;
        }
        UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelDy.getString("id"));
        Map<String, Boolean> logSetMap = buildFormData(modelDy);

        if (logSetMap.size() == 0) {
            reset();
        }
        for (Map.Entry<String, Boolean> entry : logSetMap.entrySet()) {
            getModel().setValue(entry.getKey(), entry.getValue());
        }
        markAll();
    }

    /**
     * Select-all ends checked only when every transaction box is: with six types and five checked,
     * cnt is 5, not 6, so it stays false. The audit-log box does not count.
     */
    private void markAll() {
        int cnt = 0;
        IDataModel model = this.getModel();
        for (String transactionType : transactionTypeFieldList.keySet()) {
            if (Boolean.parseBoolean(String.valueOf(model.getValue(transactionType)))) {
                cnt++;
            }
        }
        // Writing in init mode keeps this from running the all branch of propertyChanged and
        // overwriting the transaction boxes; updateView then pushes the value to the client.
        model.beginInit();
        model.setValue(all, Boolean.valueOf(false));
        if (cnt == transactionTypeFieldList.size()) {
            model.setValue(all, Boolean.valueOf(true));
        }
        model.endInit();
        this.getView().updateView(all);
    }

    /**
     * Returns an empty map when the model has no record; otherwise isopenauditlog plus one entry
     * per stored row with a known number. Null rows and unknown numbers are skipped, and a
     * repeated number keeps the last row's value.
     */
    private Map<String, Boolean> buildFormData(DynamicObject modelDy) {
        Long modelId = modelDy.getLong("id");
        DynamicObject logSetting = BusinessDataServiceHelper.loadSingle("bcm_logsetting", "isopenauditlog,transactionlogsetting.number,transactionlogsetting.isenable", new QFilter("model", "=", modelId).toArray());
        Map<String, Boolean> logSetMap = new HashMap<>();
        if (logSetting == null) {
            return logSetMap;
        }

        logSetMap.put("isopenauditlog", logSetting.getBoolean("isopenauditlog"));

        DynamicObjectCollection transactionLogSet = logSetting.getDynamicObjectCollection("transactionlogsetting");
        transactionLogSet.forEach(x -> {
            if (x != null && transactionTypeFieldList.containsKey(x.getString("number"))) {
                logSetMap.put(x.getString("number"), x.getBoolean("isenable"));
            }
        });

        return logSetMap;
    }

    private void reset() {
        IDataModel model = this.getModel();
        model.beginInit();
        model.setValue("isopenauditlog", Boolean.valueOf(false));
        for (String transactionType : transactionTypeFieldList.keySet()) {
            getModel().setValue(transactionType, Boolean.valueOf(false));
        }
        model.setValue(all, Boolean.valueOf(false));
        model.endInit();
        this.getView().updateView();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        switch (key) {
            case all:
                model.beginInit();
                // A null new value becomes the string "null" and parses to false.
                Boolean flag = Boolean.valueOf(String.valueOf(e.getChangeSet()[0].getNewValue()));

                for (String transactionType : transactionTypeFieldList.keySet()) {
                    getModel().setValue(transactionType, flag);
                    this.getView().updateView(transactionType);
                }
                model.endInit();
                break;
            case MODEL:
                changeModel();
                break;
            // Any other field, the audit-log box included, recomputes select-all.
            default:
                markAll();
        }
    }


    /**
     * One entry is written for every known transaction type, with its number, type code and
     * checkbox state; hasOpen ends true if the audit box or any transaction box is checked.
     */
    private void save() {
        IDataModel model = this.getModel();
        DynamicObject modelDy = (DynamicObject) model.getValue(MODEL);
        if (modelDy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择有效体系后进行操作。","BcmLogManageFormPlugin_6","fi-bcm-formplugin"));
            return;
        }
        boolean hasOpen = false;
        Boolean isOpenAuditlog = Boolean.valueOf(String.valueOf(model.getValue("isopenauditlog")));
        Long modelId = modelDy.getLong("id");

        DynamicObject logSettingDy = BusinessDataServiceHelper.newDynamicObject("bcm_logsetting");

        // 赋值启用日志集，并查询出是否有启用
        logSettingDy.set("model", modelId);
        logSettingDy.set("isopenauditlog", isOpenAuditlog);
        hasOpen = hasOpen || isOpenAuditlog;

        // 事务日志设置分录
        DynamicObjectCollection transactionLogManageEntry = logSettingDy.getDynamicObjectCollection("transactionlogsetting");
        for (Map.Entry<String, String> transactionType : transactionTypeFieldList.entrySet()) {
            DynamicObject cur = transactionLogManageEntry.addNew();
            cur.set("number", transactionType.getKey());
            cur.set("type", transactionType.getValue());
            boolean isOpenTranslog = Boolean.parseBoolean(String.valueOf(model.getValue(transactionType.getKey())));
            cur.set("isenable", Boolean.valueOf(isOpenTranslog));
            hasOpen = hasOpen || isOpenTranslog;
        }

        // The log service is checked only when something is enabled, since && short-circuits; with
        // everything off the record is saved as built.
        boolean switchedOff = hasOpen && !ESConnectHelper.isConnecting();
        try (TXHandle tx = TX.required()) {
            try {
                // Both the record and the form are forced to all off, so what is stored matches
                // what is shown.
                if (switchedOff) {
                    logSettingDy.set("isopenauditlog", Boolean.FALSE);
                    model.setValue("isopenauditlog", Boolean.FALSE);
                    transactionLogManageEntry.forEach(cur -> {
                        cur.set("isenable", Boolean.FALSE);
                        model.setValue(cur.getString("number"), Boolean.FALSE);
                    });
                }
                // Delete-then-insert leaves a single record for the model; if either step throws,
                // markRollback undoes the delete and the exception propagates.
                DeleteServiceHelper.delete("bcm_logsetting", new QFilter("model", "=", modelId).toArray());
                SaveServiceHelper.save(new DynamicObject[] {logSettingDy});
                // Clearing the flag stops beforeClosed from asking again, even after the forced
                // values above.
                getModel().setDataChanged(false);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
        // This uses the result of the check made before the transaction. On the switched-off path an error is
        // shown, and cache invalidation, the cube audit update and the operation log are all
        // skipped.
        if (switchedOff) {
            String msg = ResManager.loadKDString("日志服务连接异常，已自动关闭审计日志与关键事务日志","BcmLogManageFormPlugin_10","fi-bcm-formplugin");
            this.getView().showErrorNotification(msg);
            return;
        }

        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","TaskConfigPlugin_0","fi-bcm-formplugin"));
        // 日志设置清除缓存
        GlobalCacheServiceHelper.getCommonCache().invalidateByKeys(new String[] {"bcm_logsetting-OpLogHelper"});
        // isOpenAuditlog was read before the transaction; this line runs only when nothing was
        // switched off, so it matches what was saved.
        OlapEnhancementHelper.updateCubeEnableAudit(modelDy.getString("number"), isOpenAuditlog);
        writeOplog(modelDy.getString("shownumber"));
    }

    private void writeOplog(String modelShowNumber) {
        writeSuccessLog(OpItemEnum.SAVE.getName(), modelShowNumber + " "+ ResManager.loadKDString("日志设置","BcmLogManageFormPlugin_9","fi-bcm-formplugin"));
    }
}
