/*
 * Prepares the exchange-rate plan edit form when it opens and hands the result back after a
 * successful save. On creation it copies the model id from the form's custom parameters and looks
 * up that model's entity dimension in bcm_dimension. For an existing row it loads number and name
 * from bcm_entitymembertree and locks the number field. After save, the parent receives the view
 * status once validation and the operation both succeed, and the dialog then closes.
 */
package kd.fi.bcm.formplugin.exchangeRate;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * @desc 汇率方案维护页面插件
 */
public class ExchangeRatePlanEditPlugin extends AbstractBaseFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String modelId = (String) this.getFormCustomParam("KEY_MODEL_ID");
        this.getModel().setValue("model", modelId);
        // The model id arrives as a String; it is stored on the form as given but converted to
        // long for the query filter.
        QFilter filter1 = new QFilter("model", "=", LongUtil.toLong(modelId));
        QFilter filter2 = new QFilter("number", "=", DimTypesEnum.ENTITY.getNumber());
        // 查询实体维度
        Object dimId= QueryServiceHelper.queryOne("bcm_dimension",
               "id",
                    new QFilter[]{filter1,filter2}).getString("id");
        this.getModel().setValue("dimension",dimId);
        // The "ids" parameter must be a Number; its long value is compared against 0.
        Long id = ((Number)this.getFormCustomParam("ids")).longValue();//进入方式：0为新增，其他值为所选行id
        if(id != 0L) {
            QFilter filter = new QFilter("id", "=", id);
            //如果id为0则是新增、否则为编辑
            DynamicObject org =QueryServiceHelper.queryOne("bcm_entitymembertree", "number,name",
                    new QFilter[]{filter});
            this.getModel().setValue("number",org.getString("number"));
            // Setting the data entity id to the selected row's id ties the form to that existing
            // member instead of a new one.
            this.getModel().getDataEntity().set("id", id);
            this.getModel().setValue("name",org.get("name"));
            this.getView().setEnable(false, "number");//编辑编码不可编辑
        }else {
            //新增设置为0
            this.getModel().getDataEntity().set("id",0);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        if("save".equals(key)) {
            // Both the validation result and the operation result must report success; either
            // failing keeps the dialog open.
            boolean issuccess = e.getOperationResult().getValidateResult().isSuccess() && e.getOperationResult().isSuccess();
            if(issuccess) {
                // The show parameter's status, such as add or edit, is what the parent form
                // receives.
                this.getView().returnDataToParent(this.getView().getFormShowParameter().getStatus());
                this.getView().close();
            }
        }
    }
}
