/*
 * Edits a cycle-table catalog record in bcm_cycletable. On create and on bind it fills model,
 * parent and scenario from the opener's parameters and puts the record after its last sibling.
 * Save is cancelled when another record in the same model already uses the number. After a
 * successful save it stores the permission class, returns the saved ids to the opener, closes the
 * form and writes an operation log. The model id always comes from the "model" show parameter, not
 * from the record.
 */
package kd.fi.bcm.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.IOperationLog;

public class CycleTableEditPlugin extends AbstractBaseFormPlugin implements IOperationLog {

	private static final String MODEL ="model";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String PARENT = "parent";
    private static final String SEQUENCE = "sequence";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Limits the permission-class selector to the model from the show parameters.
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"), getModelId());

        BasedataEdit multitemplate = (BasedataEdit) this.getControl("scenario");
        // This plugin's beforeF7Select narrows the scenario choices.
        multitemplate.addBeforeF7SelectListener(this);


    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only leaf scenario members of the current model can be picked.
        beforeF7SelectEvent.addCustomQFilter(new QFilter("model","=",this.getModelId()).and(new QFilter("isleaf","=",true)));
    }

    private void setBtnEnable() {
        long modelId = getModelId();
        Long id = (Long) getModel().getValue("id");
        // A new record has id 0 and is skipped. For a saved one, scenario stays editable only
        // while isExitTmplDisCycleTables returns false for this model and id.
        if (id != 0L) {
            boolean exitTmplDisCycleTables = CycleTablesServiceHelper.isExitTmplDisCycleTables(modelId,id);
            getView().setEnable(!exitTmplDisCycleTables,new String[]{"scenario"});
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        dealIsRPT();
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        Object parent = map.get(PARENT);
        Object scene = map.get("scenario");
        this.getModel().setValue(MODEL, getModelId());
        if (!ObjectUtils.isEmpty(scene)) {
            this.getModel().setValue("scenario", scene);
        }
        this.getModel().setValue(PARENT, parent);
        if ("add".equals(map.get("type"))) {
            // A "parent" parameter must be present whenever type is "add", because toString is
            // called on it.
            int seq = getCurNodeSequence(map.get("parent").toString());
            this.getModel().setValue("sequence", seq);
        }
        // Marks the prefilled values as unchanged, so they do not count as user edits to the
        // loaded record.
        this.getModel().setDataChanged(false);
        setBtnEnable();
    }

    private void dealIsRPT() {
        // In RPT mode, belongtask offers exactly two choices, 0 and 1, replacing its configured
        // items.
        if (isRPT()) {
            ComboEdit  belongtask = (ComboEdit) this.getControl("belongtask");
            belongtask.hideTips();
            List<ComboItem> items = new ArrayList<>(10);
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("无", "CycleTableEditPlugin_3", "fi-bcm-formplugin", new Object[0])), "0"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("报表任务", "CycleTableEditPlugin_4", "fi-bcm-formplugin", new Object[0])), "1"));
            belongtask.setComboItems(items);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        Object parent = map.get(PARENT);
        Object scene = map.get("scenario");
        this.getModel().setValue(MODEL, getModelId());
        if (!ObjectUtils.isEmpty(scene)) {
            this.getModel().setValue("scenario", scene);
        }
        this.getModel().setValue(PARENT, parent);
        // Here the sequence is always computed, so a "parent" parameter holding a numeric id is
        // required for every new record.
        int seq = getCurNodeSequence(map.get("parent").toString());
        this.getModel().setValue("sequence", seq);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            // Number must be non-null at save time, because toString is called on it.
            String number = getModel().getValue(NUMBER).toString();
            QFilter mqFilter = new QFilter(MODEL, "=", LongUtil.toLong(getModelId()));
            QFilter nqFilter = new QFilter(NUMBER, "=", number);
            Long id = (Long) getModel().getValue("id");
            if(id!=0L){
                nqFilter.and("id", "!=", id);
            }
            boolean exists = QueryServiceHelper.exists("bcm_cycletable", new QFilter[]{mqFilter, nqFilter});
            if (exists) {
                getView().showTipNotification(ResManager.loadKDString("编码已存在。", "CycleTableEditPlugin_1", "fi-bcm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Only a successful save runs the steps below. The permission class is saved before the
        // ids go back to the opener and the form closes, and the log is written last.
        boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        Object number = getModel().getValue(NUMBER);
        Object name = getModel().getValue(NAME);
        if (e.getSource() instanceof Save && issuccess) {
            PermClassEntityHelper.savePermClass(getModel().getDataEntity(), ConvertUtil.convertObjToLong(getModelId()));
            this.getView().returnDataToParent(ids);
            this.getView().close();
            OperationLogUtil.writeOperationLog(this.getView(),
                    ResManager.loadKDString("新增套表分类", "CycleTableEditPlugin_2", "fi-bcm-formplugin", new Object[0]),
                    String.format(ResManager.loadKDString("%1$s %2$s,新增成功", "CycleTableEditPlugin_5", "fi-bcm-formplugin", new Object[0]), number.toString(), name.toString()),
                    ConvertUtil.convertObjToLong(getModelId()));
        }
    }

    /**
     * The first row of a descending sort by sequence is the current maximum under the parent, and
     * one is added to it. Example: siblings 1, 2 and 5 give 6; no siblings, or an empty maximum,
     * gives 1.
     */
    private int getCurNodeSequence(String parentId) {
        QFilter model = new QFilter(MODEL, "=", getModelId());
        QFilter parent = new QFilter(PARENT, "=", Long.valueOf(parentId));
        QFilter[] filters = {model, parent};
        // Queries the entity named by getBizEntityNumber, limited to the same model and parent.
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),getBizEntityNumber(), "sequence", filters, "sequence desc");
        if (dcs != null && dcs.size() > 0) {
            DynamicObject dyMaxSeq = dcs.iterator().next();
            String strSeq = dyMaxSeq.getString(SEQUENCE);
            int iseq = strSeq.isEmpty() ? 0 : Integer.parseInt(strSeq);
            return iseq + 1;
        }
        return 1;
    }

    @Override
    public String getBizEntityNumber() {
        return "bcm_cycletable";
    }

    @Override
    public void writeLog(String opName, String opDescriotion) {
        ILogService service = ServiceFactory.getService(ILogService.class);
        // Builds the log entry from this form's model and entity, then sets the business object id
        // to the entity number before handing it to the log service.
        AppLogInfo loginfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, getModelId(), getBizEntityNumber());
        loginfo.setBizObjID("bcm_cycletable");
        service.addLog(loginfo);
    }

    /**
     * 获取模型Id
     */
    @Override
    public long getModelId() {
        // Reads the model from the opener's parameters, so the MODEL value stored on the record is
        // whatever the caller passed, converted by LongUtil.
        Map <String,Object> map = this.getView().getFormShowParameter().getCustomParams();
        return LongUtil.toLong(map.get("model"));
    }
}
