/*
 * Creates or copies the parameter record (year, period, currency) of a task catalog and keeps the
 * catalog's parameter task-config name in sync. initialize renames the three member F7 captions
 * from the model's dimensions and limits them to leaf members. afterCreateNewData branches on the
 * "actionname" parameter. In copy mode it derives the next period from the source catalog's
 * parameters; otherwise it only binds the catalog. After a successful Save, afterDoOperation
 * rewrites the config name, reports "copysuccess" or "savesuccess" to the parent and closes the
 * view.
 */
package kd.fi.bcm.formplugin.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.TaskTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.TaskUtil;

/**
 * 任务参数 创建
 *
 */
public class TaskParamEdit extends AbstractBaseFormPlugin {

    private static final String YEAR = "year";
    private static final String PERIOD = "period";
    private static final String CURRENCY = "currency";
    /**
     * These dimension fields all get single-member F7s that allow only leaf members.
     */
    private static final List<String> dimKeys = Lists.newArrayList("scenario", YEAR, PERIOD, CURRENCY);
    private static final String ACTION_NAME = "actionname";
    private static final String TASK_CATALOG = "taskcatalog";

    @Override
    public void initialize() {
        super.initialize();
        String modelid = (String) this.getView().getFormShowParameter().getCustomParam("model");
        if (modelid != null) {
            alterF7Name();
            // The model id is kept in the page cache under KEY_MODEL_ID for later requests of this
            // page.
            this.getPageCache().put("KEY_MODEL_ID", modelid);
            Map<String, SingleF7TypeEnum> map = new HashMap<>();
            asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
            initSingleMemberF7(map);
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // In copy mode the new record belongs to copycatalogid, while its values are read from
        // catalogid's existing parameter record.
        if ("copy".equals(this.getView().getFormShowParameter().getCustomParam(ACTION_NAME))) {
            long modelId = getModelId();
            Object copycatalogid = this.getView().getFormShowParameter().getCustomParam("copycatalogid");
            Object catalogid = this.getView().getFormShowParameter().getCustomParam("catalogid");
            this.getModel().setValue(TASK_CATALOG, copycatalogid);
            QFilter filter = new QFilter(TASK_CATALOG, "=", catalogid);
            DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_taskparam", MyTaskServiceHelper.getTaskParamSelector(), new QFilter[]{filter});
            if (dy != null) {
                // If no next period is returned, the source period is reused unchanged.
                String periodStr = TaskUtil.getNextPeriod(dy.getString("period.number"));
                if (periodStr.isEmpty())
                    periodStr = dy.getString("period.number");
                // A result whose first four characters are "year" marks a roll into the next year.
                // The year is then advanced and the remainder is the period number.
                if (YEAR.equals(periodStr.substring(0, 4))) {  //period是年那么就根据上年month获取下期month
                    String number = dy.getString("year.number");
                    // Only numbers with an "FY" prefix are advanced, for example "FY2023" becomes
                    // "FY2024"; any other number is looked up unchanged.
                    if (number.startsWith("FY")) {
                        String yearStr = number.substring(2);
                        int fy = Integer.parseInt(yearStr) + 1;
                        number = "FY" + fy;
                    }
                    DynamicObject fyYear = TaskUtil.getIdByNumAndModel(number, modelId, "bcm_fymembertree");
                    // If the advanced year is not a member of this model, the source year is kept.
                    if (fyYear == null) {
                        this.getModel().setValue(YEAR, dy.getLong("year.id"));
                    } else {
                        this.getModel().setValue(YEAR, fyYear.getLong("id"));
                    }
                    DynamicObject periodDy = TaskUtil.getIdByNumAndModel(periodStr.substring(4), modelId, "bcm_periodmembertree");
                    this.getModel().setValue(PERIOD, periodDy.getLong("id"));
                } else {
                    this.getModel().setValue(YEAR, dy.getLong("year.id"));
                    DynamicObject periodDy = TaskUtil.getIdByNumAndModel(periodStr, modelId, "bcm_periodmembertree");
                    this.getModel().setValue(PERIOD, periodDy.getLong("id"));
                }
                // The currency is copied as is, resolved by number within the target model.
                DynamicObject currencyDy = TaskUtil.getIdByNumAndModel(dy.getString("currency.number"), modelId, "bcm_currencymembertree");
                this.getModel().setValue(CURRENCY, currencyDy.getLong("id"));

            }
        } else {
            // Outside copy mode, the caller must supply a non-null "taskcatalogid".
            long taskcatalogid = (Long) this.getView().getFormShowParameter().getCustomParam("taskcatalogid");
            this.getModel().setValue(TASK_CATALOG, taskcatalogid);
        }

    }

    /**
     * 更新信息
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
        if (e.getSource() instanceof Save && issuccess) {
            // The catalog to update is the one the new record was bound to in afterCreateNewData.
            long taskcatalogid = 0L;
            if ("copy".equals(this.getView().getFormShowParameter().getCustomParam(ACTION_NAME))) {
                taskcatalogid = (Long) this.getView().getFormShowParameter().getCustomParam("copycatalogid");
            } else {
                taskcatalogid = (Long) this.getView().getFormShowParameter().getCustomParam("taskcatalogid");
            }
            QFilter qf1 = new QFilter(TASK_CATALOG, "=", taskcatalogid);
            QFilter qf2 = new QFilter("tasktype", "=", TaskTypeEnum.PARAM.getValue());
            // Only the first parameter row of the catalog is used to build the name.
            DynamicObjectCollection paramTab = QueryServiceHelper.query("bcm_taskparam", MyTaskServiceHelper.getTaskParamNameSelector(), new QFilter[]{qf1});
            if (paramTab != null && paramTab.size() != 0) {
                String year = paramTab.get(0).getString("year.name");
                String period = paramTab.get(0).getString("period.name");
                String currency = paramTab.get(0).getString("currency.name");
                StringBuilder sb = new StringBuilder();
                // The name joins the prefix with the year, period and currency names using
                // full-width commas, for example "任务参数：FY2024，M01，CNY".
                sb.append(ResManager.loadKDString("任务参数：", "TaskParamEdit_0", "fi-bcm-formplugin", new Object[0])).append(year).append('，')
                        .append(period).append('，').append(currency);
                // Only the catalog's config entry of the parameter task type is renamed and
                // stamped with the current time and user.
                DynamicObject dt = BusinessDataServiceHelper.loadSingle("bcm_taskconfig", "name,modifytime,modifier", new QFilter[]{qf1, qf2});
                if (dt != null) {
                    dt.set("name", sb.toString());
                    dt.set("modifytime", TimeServiceHelper.getCurrentSystemTime());
                    dt.set("modifier", RequestContext.get().getUserId());
                    Object[] dataEntities = {dt};
                    BusinessDataServiceHelper.save(dt.getDataEntityType(), dataEntities);
                }
            }
            // The returned string tells the parent which action finished, so it can react
            // differently to copy and save.
            if ("copy".equals(this.getView().getFormShowParameter().getCustomParam(ACTION_NAME))) {
                this.getView().returnDataToParent("copysuccess");
            } else {
                this.getView().returnDataToParent("savesuccess");
            }
            this.getView().close();
        }

    }

    /**
     * 改变成员F7的名字
     */

    private void alterF7Name() {
        String modelid = (String) this.getView().getFormShowParameter().getCustomParam("model");
        if (modelid != null) {
            List<String> listnumber = new ArrayList<>();
            listnumber.add(DimTypesEnum.YEAR.getNumber());
            listnumber.add(DimTypesEnum.PERIOD.getNumber());
            listnumber.add(DimTypesEnum.CURRENCY.getNumber());
            // The code takes results 0, 1 and 2 as year, period and currency, so it relies on them
            // coming back in the order of listnumber.
            DynamicObject[] namecol = QueryDimensionServiceHelper.getMoreMsgByNumber(Long.parseLong(modelid), listnumber);
            if (namecol != null) {
                BasedataEdit bdeyear = (BasedataEdit) this.getControl(YEAR);
                BasedataEdit bdeperiod = (BasedataEdit) this.getControl(PERIOD);
                BasedataEdit bdecurrency = (BasedataEdit) this.getControl(CURRENCY);
                bdeyear.setCaption(new LocaleString(namecol[0].getString("name")));
                bdeperiod.setCaption(new LocaleString(namecol[1].getString("name")));
                bdecurrency.setCaption(new LocaleString(namecol[2].getString("name")));


            }


        }
    }
}
