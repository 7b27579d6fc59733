/*
 * Edit page for version dimension members, bound to bcm_eb_versionmember and its tree entity. It
 * clears the dirty flag after data is loaded or created. For BGBD, EB and BGMD applications it
 * replaces the aggregation operator combo with one that has no multiply or divide. The combo
 * values are positions 1 to 5 in getAggoprtList, so removing "3" and "4" leaves add, subtract and
 * ignore.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.util.ModelUtil;

/**
 * 版本维成员编辑页
 */
public class VersionMemberEdit extends DimensionMemberBaseEdit {

	/**
	 * The array order fixes the combo values: index plus one, so add is "1" and ignore is "5".
	 */
	private static String[] getAggoprtList() {
		return new String[]{
				ResManager.loadKDString("加（+）", "VersionMemberEdit_0", "fi-bcm-formplugin", new Object[0]),
				ResManager.loadKDString("减（-）", "VersionMemberEdit_1", "fi-bcm-formplugin", new Object[0]),
				ResManager.loadKDString("乘（*）", "VersionMemberEdit_2", "fi-bcm-formplugin", new Object[0]),
				ResManager.loadKDString("除（/）", "VersionMemberEdit_3", "fi-bcm-formplugin", new Object[0]),
				ResManager.loadKDString("忽略（~）", "VersionMemberEdit_4", "fi-bcm-formplugin", new Object[0])};
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		IDataModel dataModel = getModel();
		// Marks the data as unchanged after loading, so whatever the base class sets at that point
		// does not count as an unsaved edit.
		dataModel.setDataChanged(false);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel dataModel = getModel();
		dataModel.setDataChanged(false);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String appNum=ModelUtil.queryApp(this.getView()).getAppnum();
		//预算类应用不提供乘、除运算
		if(appNum.equals(ApplicationTypeEnum.BGBD.getAppnum()) || appNum.equals(ApplicationTypeEnum.EB.getAppnum())
				|| appNum.equals(ApplicationTypeEnum.BGMD.getAppnum())){
			ComboEdit comb = (ComboEdit)this.getControl("aggoprt");
			// By the order in getAggoprtList, "3" and "4" are multiply and divide.
			List<String> removeNums = Arrays.asList("3","4");
			comb.setComboItems(createAggoprtList(removeNums));
		}
	}


	/**
	 * Builds combo items for every operator whose value is not in removeNums; given "3" and "4" it
	 * returns the items "1", "2" and "5" with their captions.
	 */
	public List<ComboItem> createAggoprtList(List<String> removeNums){
		List<ComboItem> items = new ArrayList<ComboItem>();
		for(int i=0; i<getAggoprtList().length; ++i){
			if(!removeNums.contains(String.valueOf(i+1))){
				ComboItem item = new ComboItem();
				item.setCaption(new LocaleString(getAggoprtList()[i]));
				item.setValue(String.valueOf(i+1));
				items.add(item);
			}
		}
		return items;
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
		return "bcm_eb_versionmember";
	}

	@Override
	protected String getTreeModelType() {
		return "bcm_eb_versionmembertree";
	}
}
