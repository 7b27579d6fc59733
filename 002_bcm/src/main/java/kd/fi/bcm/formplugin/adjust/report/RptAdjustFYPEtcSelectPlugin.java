/*
 * A dialog that picks a year, period and scenario and returns the chosen year and period ids to
 * the form that opened it. initialize makes the three fields single-member leaf selectors.
 * afterCreateNewData fills them from the parent's parameters. The confirm button validates the two
 * values, hands them back and closes the dialog.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class RptAdjustFYPEtcSelectPlugin extends AbstractBaseFormPlugin {
	//都是非组织类维度
    private static final List<String> dimKeys = Arrays.asList(new String[]{"year", "period", "scenario"});

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        // Each of the three fields only accepts leaf members.
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF ,map);
        this.initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        String[] items = {"toolbarap"};
        addItemClickListeners(items);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Without a "model" parameter the dialog opens with empty fields and nothing is cached.
        String modelCus = (String) formShowParameter.getCustomParam("model");
        if(modelCus == null){
        	return;
        }
        // Caches the model id under the same key the list plugins use for the model id.
        this.getPageCache().put("KEY_MODEL_ID", modelCus);
        IDataModel model = this.getModel();
        model.setValue("model", modelCus);
        model.setValue("year", formShowParameter.getCustomParam("year"));
        model.setValue("period", formShowParameter.getCustomParam("period"));
        // The scenario comes from the parameter named "bcm_scenemember", not "scenario".
        model.setValue("scenario", formShowParameter.getCustomParam("bcm_scenemember"));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if("btn_confirm".equals(itemKey)){
        	IDataModel model = this.getModel();
        	
    		DynamicObject yearDyn = (DynamicObject) model.getValue("year");
    	    DynamicObject periodDyn = (DynamicObject) model.getValue("period");
    	    
    	    IFormView view = this.getView();
    	    // Both year and period must be chosen. The scenario is not checked and is not
    	    // returned.
    	    if(yearDyn == null || periodDyn == null) {
    	    	view.showErrorNotification(ResManager.loadKDString("请选择情景、期间","RptAdjustFYPEtcSelectPlugin_0","fi-bcm-formplugin", new Object[0]));
    	    	return;
    	    }
    	    // The parent receives a map holding only the "year" and "period" member ids.
    	    Map<String,Long> returnData= new HashMap<>(16);
    	    returnData.put("year", yearDyn.getLong("id"));
    	    returnData.put("period", periodDyn.getLong("id"));
    	    
    	    view.returnDataToParent(returnData);
    	    view.close();
        }
    }
}
