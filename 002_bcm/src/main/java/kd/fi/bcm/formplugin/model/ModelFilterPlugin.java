/*
 * Restricts model pickers and model lists to the models that ModelUtil.getModelFilter allows for
 * the view that owns the control.
 */
package kd.fi.bcm.formplugin.model;

import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.formplugin.AbstractBCMIndividuationPlugin;

public class ModelFilterPlugin extends AbstractBCMIndividuationPlugin{

	/**
     * 通用-过滤体系 
     */
	@Override
	protected void addCustomF7Filter(BaseDataCustomControllerEvent event) {
	   // A list source resolves to its parent view and a base data field to its own view; any
	   // other source gives null.
	   IFormView view = getParentView(event);
 	   QFilter[] qfs =	ModelUtil.getModelFilter(view).toArray(new QFilter[0]);
 	   event.addQFilters(qfs);
	}

	private IFormView getParentView(BaseDataCustomControllerEvent event) {
		Object source = event.getSource();
		if(source instanceof BillList){
			BillList temp = (BillList) source;
			return temp.getView().getParentView();
		}else if(source instanceof BasedataEdit){
			BasedataEdit temp = (BasedataEdit) source;
			return temp.getView();
		}
		return null;
	}
	
}
