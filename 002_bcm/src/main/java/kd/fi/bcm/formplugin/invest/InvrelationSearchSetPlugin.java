/*
 * Backs a settings form for the investment-relation query of one model. It loads the model's
 * stored relation flags and three custom joint-holding definitions from bcm_invrelationset into
 * the form. It also fills the ctrlpeeksetting grid with control-org peek settings for the selected
 * cslscheme. Changing the model or cslscheme reloads these parts, and saving replaces the model's
 * bcm_invrelationset record and the cslscheme's bcm_ctrlorgsetting rows. A confirm-driven upgrade,
 * and the static saveInverlationParam, build default records without reading the form. The changed
 * flag is cleared after loads and saves, so beforeClosed only asks about edits the user made.
 */
package kd.fi.bcm.formplugin.invest;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.fi.bcm.business.invest.model.CtrlHoldingCompanyScheme;
import kd.fi.bcm.business.invest.model.CtrlOrgPeekPool;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * 投资关系查询设置
 */
public class InvrelationSearchSetPlugin extends AbstractBaseListPlugin {

    /**
     * Resource project name passed to every ResManager.loadKDString and LanguageUtil lookup in
     * this class.
     */
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String MODEL = "model";

    @Override
    public void initialize() {
        super.initialize();
        // Hides the panel flexpanelap2 whenever BlackListUtils reports the CMOther feature.
        if (BlackListUtils.hasFeatureInCm("CMOther")) {
            getView().setVisible(false, "flexpanelap2");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id comes from the user's earlier selection. An empty id means no model, so
        // every field keeps its default and the grid stays empty.
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL);
        if (StringUtils.isNotEmpty(modelId)) {
            this.getModel().setValue(MODEL, modelId);
            fillInvrelationSearchParam(Long.parseLong(modelId));
            // initCslschemeValue runs before loadCtrlOrgSetting because the latter reads
            // cslscheme_id to choose its rows.
            initCslschemeValue(this.getModelId() + "", false);
            loadCtrlOrgSetting();
        }
        // The view log entry is written even when no model was found.
        this.writeLog(ResManager.loadKDString("查看", "InvrelationSearchSetPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]),
                ResManager.loadKDString("查看成功", "InvrelationSearchSetPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
    }

    /**
     * Rebuilds the ctrlpeeksetting grid from CtrlHoldingCompanyScheme for the current model and
     * cslscheme. The grid is cleared first so rows from an earlier model or scheme never remain,
     * and it stays empty when no scheme is set.
     */
    private void loadCtrlOrgSetting() {
        this.getModel().deleteEntryData("ctrlpeeksetting");
        Long cslId = (Long) this.getModel().getValue("cslscheme_id");
        if (cslId == null) {
            return;
        }
        CtrlHoldingCompanyScheme ctrlHoldingCompanyScheme = new CtrlHoldingCompanyScheme(getModelId(), cslId);
        Map<String, CtrlOrgPeekPool> ctrl2MergePoolMap = ctrlHoldingCompanyScheme.getCtrlPeekConfigSetting();
        // The row index lives in an AtomicInteger because the nested lambdas cannot reassign a
        // local. There is one row per (ctrl org, merge number) pair, so two ctrl orgs with 3 and 2
        // merge numbers give rows 0 to 4, in map iteration order.
        AtomicInteger row = new AtomicInteger(0);
        ctrl2MergePoolMap.forEach((ctrlorg, peekPool) -> {
            peekPool.getNum2peekMap().forEach((mergeNum, isPeek) -> {
                this.getModel().insertEntryRow("ctrlpeeksetting", row.get());
                this.getModel().setValue("ctrlorg", ctrlorg, row.get());
                this.getModel().setValue("mergeorg", mergeNum, row.get());
                this.getModel().setValue("ispeek", isPeek, row.get());
                row.incrementAndGet();
            });
        });
    }


    /**
     * Copies the stored flags and the three custom definitions of a model into the form, or writes
     * defaults when the model has no record.
     */
    private void fillInvrelationSearchParam(Long modelId) {
        // Entry fields are selected alongside header fields, so the code takes the header flags
        // from row 0 and the i-th custom definition from row i.
        DynamicObjectCollection invParams = QueryServiceHelper.query("bcm_invrelationset",
                "directeown,indireownsum,indireownmul,inshareeown,intrashareeown,showinvalidentity,invrelationdefine.defineeown,invrelationdefine.name,invrelationdefine.isselected,totalscore",
                new QFilter[] {new QFilter("model", "=", modelId)});
        // A null or empty result means the model has no record, and every flag, totalscore
        // included, becomes false.
        boolean isEmpty = invParams == null || invParams.size() == 0;
        IDataModel iDataModel = this.getModel();
        iDataModel.setValue("directeown",
                isEmpty ? Boolean.FALSE : invParams.get(0).getBoolean("directeown"));
        iDataModel.setValue("indireownsum", isEmpty ? Boolean.FALSE : invParams.get(0).getBoolean("indireownsum"));
        iDataModel.setValue("indireownmul", isEmpty ? Boolean.FALSE : invParams.get(0).getBoolean("indireownmul"));
        iDataModel.setValue("inshareeown", isEmpty ? Boolean.FALSE : invParams.get(0).getBoolean("inshareeown"));
        iDataModel.setValue("intrashareeown", isEmpty ? Boolean.FALSE : invParams.get(0).getBoolean("intrashareeown"));
        iDataModel.setValue("showinvalidentity",
                isEmpty ? Boolean.FALSE : invParams.get(0).getBoolean("showinvalidentity"));
        iDataModel.setValue("totalscore", isEmpty ? Boolean.FALSE : invParams.get(0).getBoolean("totalscore"));
        for (int i = 0; i < 3; i++) {
            // With a record, the target key is the stored defineeown value: a row holding
            // defineeown2 fills defineeown2 and defineeown2name. Without a record, keys
            // defineeown1 to defineeown3 are used in order.
            String fieldKey = isEmpty ? "defineeown" + (i + 1) : invParams.get(i).getString("invrelationdefine.defineeown");
            getModel().setValue(fieldKey,
                    isEmpty ? Boolean.FALSE : invParams.get(i).getBoolean("invrelationdefine.isselected"));
            // Default names are the localized pattern with i + 1 formatted in, which gives
            // suffixes 1, 2 and 3.
            getModel().setValue(fieldKey + "name",
                    isEmpty ? String.format(ResManager.loadKDString("自定义联合持股C%s", "InvrelationSearchSetPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]), i + 1) : invParams.get(i).getString("invrelationdefine.name"));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks reach itemClick. The cslscheme F7 listener is added only when that
        // control exists on the form.
        this.addItemClickListeners("toolbarap");
        BasedataEdit cslscheme = this.getControl("cslscheme");
        if (cslscheme != null) {
            cslscheme.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_save":
                long model = getModelId();
                // A model id of 0 means no model is chosen, so saving is refused.
                if (model == 0) {
                    getView().showTipNotification(ResManager.loadKDString("体系不能为空", "InvrelationSearchSetPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
                    break;
                }
                IDataModel iDataModel = this.getModel();
                Boolean directeown = (Boolean) iDataModel.getValue("directeown");
                Boolean indireownsum = (Boolean) iDataModel.getValue("indireownsum");
                Boolean indireownmul = (Boolean) iDataModel.getValue("indireownmul");
                Boolean inshareeown = (Boolean) iDataModel.getValue("inshareeown");
                Boolean intrashareeown = (Boolean) iDataModel.getValue("intrashareeown");
                Boolean showinvalidentity = (Boolean) iDataModel.getValue("showinvalidentity");
                Boolean totalscore = (Boolean) iDataModel.getValue("totalscore");
                Boolean[] defineDimIsSelected = new Boolean[3];
                Boolean defineDimSelected = false;
                // Checks each custom definition in turn. A ticked definition needs a non-empty
                // name, and the first missing name stops the save without a log entry. The OR
                // records whether any definition is ticked.
                for (int i = 1; i <= 3; i++) {
                    boolean isSelected = (Boolean) iDataModel.getValue("defineeown" + i);
                    defineDimSelected = defineDimSelected || isSelected;
                    defineDimIsSelected[i - 1] = isSelected;
                    String name = this.getModel().getValue("defineeown" + i + "name").toString();
                    if (isSelected && StringUtils.isEmpty(name)) {
                        getView().showTipNotification(ResManager.loadKDString("请填写名称。", "InvrelationSearchSetPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
                        return;
                    }
                }
                // At least one of the five relation flags or one custom definition must be ticked.
                // showinvalidentity and totalscore do not count, so ticking only those is rejected
                // and logged as a failed save.
                if (!directeown && !indireownsum && !indireownmul && !inshareeown && !intrashareeown && !defineDimSelected) {
                    getView().showTipNotification(ResManager.loadKDString("不允许全空，至少需勾选1项", "InvrelationSearchSetPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
                    this.writeLog(ResManager.loadKDString("保存", "InvrelationSearchSetPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]),
                            ResManager.loadKDString("保存失败", "InvrelationSearchSetPlugin_8", FI_BCM_FORMPLUGIN, new Object[0]));
                    break;
                }
                // EDIT status makes saveinvParamData take the custom names from the form.
                // totalscore is not one of its parameters, so it is set on the returned object.
                DynamicObject invParam = saveinvParamData(getModelId(),
                        directeown, indireownsum, indireownmul, inshareeown, intrashareeown, showinvalidentity, defineDimIsSelected, OperationStatus.EDIT);
                invParam.set("totalscore", totalscore);
                // Existing records for the model are deleted before the new one is saved, so the
                // model keeps a single record.
                DeleteServiceHelper.delete("bcm_invrelationset",
                        new QFilter[] {new QFilter("model", "=", getModelId())});
                SaveServiceHelper.save(invParam.getDataEntityType(), new DynamicObject[] {invParam});

                // Peek settings are saved after the main record. The changed flag is cleared only
                // afterwards, so closing the form raises no unsaved-data prompt.
                saveInverlationPeekParam();
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "InvrelationSearchSetPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
                getModel().setDataChanged(false);
                this.writeLog(ResManager.loadKDString("保存", "InvrelationSearchSetPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]),
                        ResManager.loadKDString("保存成功。", "InvrelationSearchSetPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
                break;
            case "btn_update":
                // The upgrade runs only after the user confirms; confirmCallBack matches the
                // callback id btn_update.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btn_update");
                getView().showConfirm(ResManager.loadKDString("确认要对原有体系进行升级吗？", "InvrelationSearchSetPlugin_9", FI_BCM_FORMPLUGIN, new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
                break;
            default:
                break;
        }
    }

    /**
     * Writes the ctrlpeeksetting grid to bcm_ctrlorgsetting for the current model and cslscheme.
     */
    private void saveInverlationPeekParam() {
        Long cslId = (Long) this.getModel().getValue("cslscheme_id");
        // When no scheme is set, or its id is 0, nothing is written.
        if (cslId == null || cslId == 0) {
            return;
        }

        DynamicObjectCollection configsettings = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("ctrlpeeksetting");

        // An empty grid returns here, before the delete, so stored rows for that scheme are left
        // as they are.
        if (configsettings.isEmpty()) {
            return;
        }

        List<DynamicObject> toAddNewList = new ArrayList<>(configsettings.size());
        for (DynamicObject config : configsettings) {
            DynamicObject ctrlConfig = BusinessDataServiceHelper.newDynamicObject("bcm_ctrlorgsetting");
            ctrlConfig.set("model", getModelId());
            ctrlConfig.set("cslscheme", cslId);
            ctrlConfig.set("ctrlorg", config.get("ctrlorg"));
            ctrlConfig.set("mergeorg", config.get("mergeorg"));
            ctrlConfig.set("ispeek", config.get("ispeek"));
            toAddNewList.add(ctrlConfig);
        }
        // 在新事务中先删除该体系、合并方案下的旧设置，再保存新设置
        PlatUtil.executeWithTXNew(tx -> {
            QFBuilder ctrlOrgQb = new QFBuilder("model", "=", this.getModelId());
            ctrlOrgQb.add("cslscheme", "=", cslId);
            DeleteServiceHelper.delete("bcm_ctrlorgsetting", ctrlOrgQb.toArray());
            if (toAddNewList.size() > 0) {
                SaveServiceHelper.save(toAddNewList.toArray(new DynamicObject[0]));
            }
        });
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        Object resultObj = messageBoxClosedEvent.getResult();
        // 存量数据升级
        if ("btn_update".equals(callBackId) && !"No".equals(messageBoxClosedEvent.getResultValue())) {
            // Loads bcm_invrelationset records with an empty filter, across all models, to collect
            // the ids of models that already have one.
            DynamicObject[] newmodelmembers = BusinessDataServiceHelper.load("bcm_invrelationset", "model.id", new QFilter[0]);
            Set<Long> models = new HashSet<>(16);
            for (DynamicObject newmodelmember : newmodelmembers) {
                models.add(newmodelmember.getLong("model.id"));
            }
            // Only models missing from that set receive a record, so running the upgrade again
            // adds nothing for models handled earlier.
            DynamicObject[] modelmembers = BusinessDataServiceHelper.load("bcm_model", "id", new QFilter[] {new QFilter("id", "not in", models)});
            List<DynamicObject> invParams = new ArrayList<>(10);
            Boolean[] defineDim = new Boolean[] {false, false, false};
            for (DynamicObject modelmember : modelmembers) {
                long modelId = modelmember.getLong("id");
                // Defaults turn on directeown, indireownsum and intrashareeown and turn the rest
                // off. ADDNEW leaves the custom names empty, and all new records are saved in one
                // call.
                invParams.add(saveinvParamData(modelId, true, true, false, false, true, false, defineDim, OperationStatus.ADDNEW));
            }
            SaveServiceHelper.save(invParams.toArray(new DynamicObject[invParams.size()]));
            getView().showSuccessNotification(ResManager.loadKDString("数据升级成功。", "InvrelationSearchSetPlugin_10", FI_BCM_FORMPLUGIN, new Object[0]));
            this.writeLog(ResManager.loadKDString("历史数据升级", "InvrelationSearchSetPlugin_11", FI_BCM_FORMPLUGIN, new Object[0]),
                    ResManager.loadKDString("历史数据升级成功", "InvrelationSearchSetPlugin_12", FI_BCM_FORMPLUGIN, new Object[0]));
            // The open form is refilled for its model, since the upgrade may have just created
            // that model's record.
            long modelId = this.getModelId();
            if (modelId != 0) {
                fillInvrelationSearchParam(modelId);
            }
        }
        // This is the answer to the unsaved-data prompt from beforeClosed. The changed flag is
        // cleared before close so that beforeClosed does not cancel the close again.
        if ("beforeClosed".equals(callBackId)) {
            if (MessageBoxResult.Yes == resultObj) {
                this.getModel().setDataChanged(false);
                this.getView().close();
            }
        }
    }

    /**
     * Builds a new, unsaved bcm_invrelationset object from the given flags. It appends three
     * custom-definition entries with keys defineeown1 to defineeown3 and seq 1 to 3, and callers
     * save it.
     */
    private DynamicObject saveinvParamData(long modelId, Boolean directeown, Boolean indireownsum, Boolean indireownmul, Boolean inshareeown,
                                           Boolean intrashareeown, Boolean showinvalidentity, Boolean[] defineDimIsSelected, OperationStatus opStatus) {
        DynamicObject invParam = getDimmembMappingDynamicObject("bcm_invrelationset");
        invParam.set("model", modelId);
        invParam.set("directeown", directeown);
        invParam.set("indireownsum", indireownsum);
        invParam.set("indireownmul", indireownmul);
        invParam.set("inshareeown", inshareeown);
        invParam.set("intrashareeown", intrashareeown);
        invParam.set("showinvalidentity", showinvalidentity);
        DynamicObjectCollection invParamDefine = invParam.getDynamicObjectCollection("invrelationdefine");
        DynamicObjectType invParamDefineType = invParamDefine.getDynamicObjectType();
        for (int i = 1; i <= 3; i++) {
            // defineDimIsSelected must hold at least three non-null values, because each one is
            // unboxed here.
            boolean isSelected = defineDimIsSelected[i - 1];
            DynamicObject defineDim = new DynamicObject(invParamDefineType);
            defineDim.set("defineeown", "defineeown" + i);
            String invName = "自定义联合持股C" + i;
            // opStatus only picks where the name comes from: any status but ADDNEW reads
            // defineeownNname from the form, and ADDNEW uses an empty string.
            if (OperationStatus.ADDNEW != opStatus) {
                invName = (String) getModel().getValue("defineeown" + i + "name");
            } else {
                invName = "";
            }
            // The resource key is InvrelationSearchSetPlugin_9 with the index appended, for
            // example InvrelationSearchSetPlugin_92 for the second entry.
            defineDim.set("name", LanguageUtil.getValue(invName, "InvrelationSearchSetPlugin_9" + i, FI_BCM_FORMPLUGIN));
            defineDim.set("isselected", isSelected);
            defineDim.set("seq", i);
            invParamDefine.add(defineDim);
        }
        return invParam;
    }

    /**
     * Builds and saves the default record for one model without an open form. The new plugin
     * instance has no view, which works because the ADDNEW path never reads the form model.
     */
    public static void saveInverlationParam(long modelId) {
        Boolean[] defineDim = new Boolean[] {false, false, false};
        InvrelationSearchSetPlugin invrelation = new InvrelationSearchSetPlugin();
        DynamicObject inv = invrelation.saveinvParamData(modelId, true, true, false, false, true, false, defineDim, OperationStatus.ADDNEW);
        SaveServiceHelper.save(new DynamicObject[] {inv});
    }

    private DynamicObject getDimmembMappingDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // On a model change, the new id replaces the user's setting under bcm_invrelation_set by
        // clearing and then setting it. The scheme, flags and grid are then reloaded for that
        // model.
        if (MODEL.equals(fieldKey)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                String modelId = newValue.getString("id");
                UserConfigServiceHelper.clearSetting(Long.parseLong(RequestContext.get().getUserId()), "bcm_invrelation_set");
                UserConfigServiceHelper.setSetting(Long.parseLong(RequestContext.get().getUserId()), "bcm_invrelation_set", newValue.getString("id"));
                // getModelId reads model_id, which already holds the value that was just chosen.
                initCslschemeValue(getModelId() + "", false);
                fillInvrelationSearchParam(Long.valueOf(modelId));
                loadCtrlOrgSetting();
                // The reloads go through setValue, so the changed flag is cleared to keep them
                // from counting as user edits.
                getModel().setDataChanged(false);
            } else {
                // Clearing the model is undone by writing the old value back, so the field never
                // stays empty.
                this.getModel().setValue(MODEL, e.getChangeSet()[0].getOldValue());
            }
        } else if("cslscheme".equals(fieldKey)) {
            // A scheme change rebuilds only the grid; the flags belong to the model and stay
            // untouched.
            loadCtrlOrgSetting();
        }
    }

    @Override
    public long getModelId() {
        // Unboxes model_id, the id of the selected model. The save and upgrade paths treat 0 as no
        // model.
        return (long) this.getModel().getValue("model_id");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Unsaved changes cancel this close and ask first. The confirm uses callback id
        // beforeClosed and is answered in confirmCallBack.
        boolean ischanged = this.getModel().getDataChanged();
        if (ischanged) {
            e.setCancel(true);
            String msg = ResManager.loadKDString("有未保存的数据，是否继续退出操作？", "InvrelationSearchSetPlugin_13", FI_BCM_FORMPLUGIN, new Object[0]);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("beforeClosed", this));
        }
    }
}
