package kd.fi.bcm.formplugin.dimensionnew;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;

/**
 * Edit plugin for Entity (organisation) members, the page the member tree opens to add or edit one; it only
 * supplies the Entity member entity names and clears the changed flag after data is loaded or created.
 */
public class EntityMemberEdit extends DimensionMemberBaseEdit {

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		IDataModel iDataModel = this.getModel();
		iDataModel.setDataChanged(false);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel iDataModel = this.getModel();
		iDataModel.setDataChanged(false);
	}

	@Override
	protected String getModelType() {
		return "bcm_entitymember";
	}

	@Override
	protected String getTreeModelType() {
		return "bcm_entitymembertree";
	}
}
