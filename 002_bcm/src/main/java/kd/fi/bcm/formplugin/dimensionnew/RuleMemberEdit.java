/*
 * Form plugin for rule dimension members that keeps the base member editor's behaviour and
 * supplies the entity names bcm_rulemember and bcm_rulemembertree. After data is loaded or
 * created, it clears the model's changed flag.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;

public class RuleMemberEdit extends DimensionMemberBaseEdit {
	
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		IDataModel iDataModel = this.getModel();
		// Runs after the base class has filled the model, so the values it set are not counted as
		// user edits.
		iDataModel.setDataChanged(false);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		IDataModel iDataModel = this.getModel();
		iDataModel.setDataChanged(false);
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
	}
	
	@Override
	public void initialize() {
		super.initialize();
	}
	
	@Override
	protected String getModelType() {
		return "bcm_rulemember";
	}
	
	@Override
	protected String getTreeModelType() {
		return "bcm_rulemembertree";
	}
}
