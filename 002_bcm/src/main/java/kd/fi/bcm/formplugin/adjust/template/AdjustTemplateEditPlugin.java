/*
 * Backs the dialog that edits an adjust template's basic fields and hands the result back to the
 * caller. When opened, it either copies fields from a serialized template passed as the model
 * parameter, remembering the original number, or, for a new template, takes the business type from
 * the parameters. The model id is set in both cases. On confirm it rejects a number already used
 * in the same model unless the number is unchanged, then returns a new bcm_adjusttemplate object
 * built from the form values and closes.
 */
package kd.fi.bcm.formplugin.adjust.template;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.AdjustTemplateModel;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;

/**
 * 调整模板基础信息插件
 * */

public class AdjustTemplateEditPlugin extends AbstractBaseBasicPlugIn implements BeforeF7SelectListener {

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        // Only ownerorg is mapped, as a common single-member F7.
        asMapF7toType(Lists.newArrayList("ownerorg"), SingleF7TypeEnum.COMMON, map);
        initSingleMemberF7(map);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String model = (String) getFormCustomParam("model");
        if (StringUtils.isNotEmpty(model)) {
            setOldValue(model);
        } else {
            String bussnesstype = (String) getFormCustomParam("bussnesstype");
            getModel().setValue("bussnesstype", bussnesstype);
        }
        this.getModel().setValue("model", getModelId());
    }

    private void setOldValue(String model) {
        AdjustTemplateModel template = (AdjustTemplateModel) ObjectSerialUtil.deSerializedBytes(model);
        // The original number is cached so checkNumber can accept it unchanged instead of finding
        // the template itself as a duplicate.
        getPageCache().put("oldnumber", template.getNumber());
        this.getModel().setValue("number", template.getNumber());
        this.getModel().setValue("name", template.getName());
        this.getModel().setValue("journaltype", template.getJournaltype());
        this.getModel().setValue("bussnesstype", template.getBussnesstype());
        this.getModel().setValue("description", template.getDescription());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_confirm");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_confirm".equals(key)) {

            // checkNumber returns true when the number is taken and has already shown the tip, so
            // the dialog stays open.
            if(checkNumber())
                return;

            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_adjusttemplate");
            // Only these seven fields are copied. The returned object is newly created and not
            // saved here, so the parent must handle persistence.
            List<String> fileds = Arrays.asList("model","number","name","journaltype","bussnesstype","description","status");
            for (String filed : fileds){
                obj.set(filed,this.getModel().getValue(filed));
            }
            this.getView().returnDataToParent(obj);
            this.getModel().setDataChanged(false);
            this.getView().close();
        }
    }

    private boolean checkNumber() {
        String oldnumber = getPageCache().get("oldnumber");
        String number = this.getModel().getValue("number").toString();
        // An edited template that keeps its number skips the query; for example, oldnumber ABC and
        // number ABC returns false. For a new template oldnumber is null, so the query always
        // runs.
        if (number.equals(oldnumber)) {
            return false;
        }
        boolean exit = QueryServiceHelper.exists("bcm_adjusttemplate", new QFilter[]{new QFilter("model", "=", this.getModelId()), new QFilter("number","=",number)});
        if (exit){
            this.getView().showTipNotification(ResManager.loadKDString("\"编码\"已经存在，请修改后重试。", "AdjustTemplateEditPlugin_0", "fi-bcm-formplugin"));
        }
        return exit;
    }
}
