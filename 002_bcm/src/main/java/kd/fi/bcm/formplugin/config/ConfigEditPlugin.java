/*
 * Drives the edit form for one bcm_configsetting record. When the parent view passes the custom
 * parameter isBackParam as "true", the value is shown and edited through the text field
 * configtext. There, 1/true and 0/false appear as the localized 是/否 and are turned back into 1/0
 * before save. Otherwise only the config field is shown. On save it blocks a new record whose
 * number already exists for the model. After a successful save it reloads the row, refreshes the
 * cached value, resets the dynamic-computing state for CM006 and writes an operation log. For
 * CM031 switched on, it also creates the model's OC currency member when none exists.
 */
package kd.fi.bcm.formplugin.config;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.olap.dynamic.DynamicOlapHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;

/**
 * 系统参数设置编辑界面：参数禁用、值及其它时文本切换
 */
public class ConfigEditPlugin extends AbstractBaseBasicPlugIn {

    private static final String CONFIGTEXT = "configtext";
    private static final String CONFIG = "config";
    private static final String TRUE = "true";
    private static final String FALSE = "false";
    private static final String BTNSAVE = "btnsave";
    private static final String ISBACKPARAM = "isBackParam";
    private static final String NUMBER = "number";
    private static final String ID = "id";
    private static final String MODEL = "model";
    private static final String MODEL_ID = "model.id";
    private static final String SAVE = "save";

    private static final Log LOG = LogFactory.getLog(ConfigEditPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTNSAVE});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Exactly one of config and configtext stays visible: configtext only when the parent view
        // passes isBackParam as "true", config in every other case, including when there is no
        // parent view.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String isBackParam = (String) parentView.getFormShowParameter().getCustomParam(ISBACKPARAM);
            if (isBackParam != null && TRUE.equals(isBackParam)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{CONFIG});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{CONFIGTEXT});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{CONFIGTEXT});
        }
        // In view status the save button is hidden.
        if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            this.getView().setVisible(Boolean.FALSE, new String[]{BTNSAVE});
        }

        // For parameters CM01 and P003 the model field is hidden.
        List<String> configs = Arrays.asList("CM01", "P003");
        String configNumber = (String) this.getValue(NUMBER);
        if (configs.contains(configNumber)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{MODEL});
        }
        // CM006：动态计算开关，需OLAP服务支持动态计算
        if (configNumber.equalsIgnoreCase("CM006")) {
            // getModelId comes from the base plugin; only the model's number is loaded, to pass to
            // the OLAP check.
            DynamicObject model = BusinessDataServiceHelper.loadSingle(getModelId(), "bcm_model", "number");
            try {
                Boolean isDy = OlapServiceHelper.checkCubeIsEnableDynamic(model.getString("number"));
                // A null result shows no tip; only an explicit false disables the parameter.
                if (isDy != null && !isDy) {
                    showTipInfo(ResManager.loadKDString("当前体系关联的OLAP服务没有配置动态计算，请联系系统管理员。", "ConfigEditPlugin_0", "fi-bcm-formplugin", new Object[0]));
                }
            } catch (Exception exception) {
                // Any failure of the check also disables the form, with the exception message as
                // the tip.
                showTipInfo(exception.getMessage());
                LOG.error("ConfigEditPlugin afterBindData, error:" + exception.getMessage(), exception);
            }
        }
    }

    /**
     * Resets config to 0, disables config, configtext and the save button, then shows the tip. A
     * CM006 record that fails the OLAP check therefore cannot be switched on from this form.
     */
    private void showTipInfo(String info) {
        this.getModel().setValue(CONFIG, 0);
        this.getView().setEnable(Boolean.FALSE, new String[]{CONFIG, CONFIGTEXT, BTNSAVE});
        this.getView().showTipNotification(info);
    }

    /**
     * Acts only when the record is CM006 and has a model. A config value of "1" sets the
     * dynamic-computing lock for the model and marks it dynamic; any other value marks it not
     * dynamic. afterDoOperation calls it once a save has succeeded.
     */
    private void changeCM006() {
        // CM006：动态计算开关
        if (getValue(NUMBER).toString().equalsIgnoreCase("CM006")) {
            DynamicObject modelObj = (DynamicObject) getValue(MODEL);
            if (modelObj != null) {
                long modelId = modelObj.getLong(ID);
                if (getValue(CONFIG).toString().equalsIgnoreCase("1")) {
                    // 设置动态计算锁
                    DynamicComputingServiceHelper.lockUpgradeModelForChangeCM006(modelObj.getLong("id"));
                    // 重置动态模型标记
                    DynamicOlapHelper.setDynamicModel(modelId, null, true);
                } else {
                    // 重置动态模型标记
                    DynamicOlapHelper.setDynamicModel(modelId, null, false);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // The source is cast to AbstractOperate to read its operate key; only the save key is
        // handled.
        final AbstractOperate operate = (AbstractOperate) args.getSource();
        if (SAVE.equals(operate.getOperateKey())) {
            Boolean checkRepeatNum = checkRepeatNum();
            if (checkRepeatNum) {
                this.getView().showTipNotification(ResManager.loadKDString("体系对应的参数编码已存在", "ConfigEditPlugin_8", "fi-bcm-formplugin", new Object[0]));
                // Cancelling here stops the save before anything is written.
                args.setCancel(true);
                return;
            }
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                String isBackParam = (String) parentView.getFormShowParameter().getCustomParam(ISBACKPARAM);
                if (isBackParam != null && TRUE.equals(isBackParam)) {
                    // The localized 是 becomes "1" and 否 becomes "0", so text 是 saves config "1".
                    // Any other non-empty text is copied into config unchanged, and empty text
                    // leaves config as it is.
                    String configTextVal = (String) this.getModel().getValue(CONFIGTEXT);
                    if (StringUtils.isNotEmpty(configTextVal)) {
                        if (ResManager.loadKDString("是", "ConfigEditPlugin_6", "fi-bcm-formplugin", new Object[0]).equals(configTextVal)) {
                            configTextVal = "1";
                        } else if (ResManager.loadKDString("否", "ConfigEditPlugin_7", "fi-bcm-formplugin", new Object[0]).equals(configTextVal)) {
                            configTextVal = "0";
                        }
                        this.getModel().setValue(CONFIG, configTextVal);
                    }
                }
            }
        }
    }

    /**
     * Returns TRUE only for a new record whose number already exists in bcm_configsetting for the
     * same model; edits of existing records always pass. With no model selected the id stays 0, so
     * the lookup is made against model 0.
     */
    private Boolean checkRepeatNum() {
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(operationStatus)) {
            Long modelId = 0L;
            DynamicObject modelObj = (DynamicObject) this.getValue(MODEL);
            if (modelObj != null) {
                modelId = modelObj.getLong(ID);
            }
            String configNumber = (String) this.getValue(NUMBER);
            if (StringUtils.isNotEmpty(configNumber) && modelId != null) {
                QFilter q1 = new QFilter(NUMBER, "=", configNumber);
                QFilter q2 = new QFilter(MODEL, "=", modelId);
                QFilter[] filters = new QFilter[]{q1, q2};
                boolean exists = QueryServiceHelper.exists("bcm_configsetting", filters);
                if (exists) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Returns TRUE exactly when config holds "1" or "0"; any other text gives FALSE.
     * afterDoOperation uses the result to decide whether to cache the saved value as a boolean.
     */
    private Boolean notTextParam() {
        Boolean isTextParam = Boolean.FALSE;
        String configVal = (String) this.getModel().getValue(CONFIG);
        if ("1".equals(configVal) || "0".equals(configVal)) {
            isTextParam = Boolean.TRUE;
        }
        return isTextParam;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        if (isSuccess && SAVE.equals(e.getOperateKey())) {
            // The first successful primary key is the saved record, which is reloaded to read its
            // stored values.
            QFBuilder qfBuilder = new QFBuilder(ID, "=", e.getOperationResult().getSuccessPkIds().get(0));
            DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_configsetting", "config,model,number,name", qfBuilder.toArray());
            boolean open = dy.getBoolean("config");
            // Reads the model's CM006 setting from ConfigServiceHelper before the cache is updated
            // below, whatever the number of the saved record.
            boolean oldOpenStatus = ConfigServiceHelper.getBoolParam(dy.getLong(MODEL_ID), "CM006");
            // When config is on and CM006 was off, the cache is written before changeCM006; in
            // every other case changeCM006 runs first. For example, switching CM006 from off to on
            // first caches true for CM006, then sets the lock.
            if (open && !oldOpenStatus) {
                if (notTextParam()) {
                    ConfigServiceHelper.cacheIt(dy.getLong(MODEL_ID), dy.getString(NUMBER), dy.getBoolean("config"));
                }
                this.changeCM006();
            } else {
                this.changeCM006();
                if (notTextParam()) {
                    ConfigServiceHelper.cacheIt(dy.getLong(MODEL_ID), dy.getString(NUMBER), dy.getBoolean("config"));
                }
            }
            String number = dy.getString(NUMBER);
            String name = dy.getString("name");
            // The message names the record as number, a space, the name and a comma, followed by 是
            // or 否 according to the saved boolean.
            if (open) {
                this.writeLog(ResManager.loadKDString("修改参数值", "ConfigEditPlugin_3", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%s修改参数值为\"是\"成功", "ConfigEditPlugin_4", "fi-bcm-formplugin", new Object[0]), number + " " + name + ","));
            } else{
                this.writeLog(ResManager.loadKDString("修改参数值", "ConfigEditPlugin_3", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%s修改参数值为\"否\"成功", "ConfigEditPlugin_5", "fi-bcm-formplugin", new Object[0]), number + " " + name + ","));
            }
            // Called after every successful save; it only acts for CM031 switched on.
            initOriginalCurMember(dy);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        setParamText();
    }

    /**
     * 参数值为0/1(或true/false)时，文本显示为"是"/"否"，其它值原样显示
     */
    private void setParamText() {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String isBackParam = (String) parentView.getFormShowParameter().getCustomParam(ISBACKPARAM);
            if (isBackParam != null && TRUE.equals(isBackParam)) {
                // The stored value is loaded through the cache by model and number rather than
                // taken from the form.
                String configNumber = this.getValue(NUMBER).toString();
                QFBuilder qf = new QFBuilder();
                qf.add(MODEL, "=", this.getModelId());
                qf.add(NUMBER, "=", configNumber);
                DynamicObject configModel = BusinessDataServiceHelper.loadSingleFromCache("bcm_configsetting", "config", qf.toArray());
                String configVal = configModel.getString(CONFIG);
                // true or "1" shows 是, false or "0" shows 否, and anything else, such as "3", is
                // shown as it is.
                if (TRUE.equals(configVal) || "1".equals(configVal)) {
                    this.getModel().setValue(CONFIGTEXT, ResManager.loadKDString("是", "ConfigEditPlugin_6", "fi-bcm-formplugin", new Object[0]));
                } else {
                    if (FALSE.equals(configVal) || "0".equals(configVal)) {
                        this.getModel().setValue(CONFIGTEXT, ResManager.loadKDString("否", "ConfigEditPlugin_7", "fi-bcm-formplugin", new Object[0]));
                    } else {
                        this.getModel().setValue(CONFIGTEXT, configVal);
                    }
                }
                // Filling configtext changed the data model, so it is marked unchanged again and
                // loading alone does not count as an edit.
                this.getModel().setDataChanged(false);
                // Once CM031 holds "1" its value cannot be changed here: configtext is disabled in
                // this branch and config below, with or without a parent view.
                if ("CM031".equals(this.getModel().getValue(NUMBER))) {
                    if ("1".equals(this.getModel().getValue(CONFIG))) {
                        this.getView().setEnable(Boolean.FALSE, new String[]{CONFIGTEXT});
                    }
                }
            }
        }
        if ("CM031".equals(this.getModel().getValue(NUMBER))) {
            if ("1".equals(this.getModel().getValue(CONFIG))) {
                this.getView().setEnable(Boolean.FALSE, new String[]{CONFIG});
            }
        }
    }

    /**
     * Acts only for CM031 switched on. It checks the model's currency member tree for long number
     * Currency!OC and, if there is none, creates the OC member. The number passed for creation
     * comes from the bcm_model row with the model's show number, and this class's name is passed
     * along.
     */
    private void initOriginalCurMember(DynamicObject dy){
        if ("CM031".equals(dy.getString(NUMBER))
                && dy.getBoolean(CONFIG)) {
            DynamicObject modelDy = (DynamicObject) dy.get("model");
            QFilter modelId = new QFilter("model", "=", modelDy.getLong(ID));
            QFilter curNum = new QFilter("longnumber", "=", "Currency!OC");
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_currencymembertree", "id", new QFilter[]{modelId, curNum});
            if(dynamicObject == null){
                // 体系下不存在原币成员时创建
                QFilter showNumber = new QFilter("shownumber", "=", modelDy.getString("shownumber"));
                DynamicObject cubeDy = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter[]{showNumber});
                DimensionServiceHelper.createCurrencyMember(modelDy.getLong(ID), cubeDy.getString(NUMBER), CurrencyEnum.OC.getNumber(), CurrencyEnum.OC.getName(), this.getClass().getName());
            }
        }
    }
}
