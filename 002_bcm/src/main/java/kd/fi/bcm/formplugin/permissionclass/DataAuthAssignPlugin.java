/*
 * Sets data permission and approval levels in one batch for existing bcm_auth_info records. On
 * creation it loads the model's approval entries, hides unused level fields and labels the rest,
 * with the last two entries on label11 and label12. On confirm, each record whose id is in the
 * "ids" parameter is loaded, given the chosen data permission and level values, and logged. All
 * records are then updated together, the parent view gets true as return data and the form closes.
 */
package kd.fi.bcm.formplugin.permissionclass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.DataAuthUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class DataAuthAssignPlugin extends AbstractBaseListPlugin {

	public static final String BTN_CONFIRM = "confirm";
	private static final String RADIOGROUP = "radiogroup";
	private static final String NAME = "name";
	private static final String NUMBER = "number";
	private static final String ID = "id";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		DynamicObject[] approvalInfo = DataAuthUtil.getApprovalInfo((Long) getFormCustomParam("model"));
		// With n entries, the first n - 2 are ordinary levels; e.g. n = 5 hides level4 to level10.
		// Outside 2 to 12 entries nothing is hidden.
		if (approvalInfo.length >= 2 && approvalInfo.length <= 12) {
			for (int i = approvalInfo.length - 2; i < 10; i++) {
				getView().setVisible(false, new String[] { "level" + (i + 1) });
			}
		}
		getPageCache().put("data", Arrays.toString(approvalInfo));
		// buildPage reads the last two entries, so it needs at least two.
		if (approvalInfo.length >= 2) {
			buildPage();
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(BTN_CONFIRM);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Button) evt.getSource()).getKey();
		switch (key) {
		case BTN_CONFIRM:
			actionSave();
			break;
		}
	}


	private void buildPage() {
		DynamicObject[] approvalInfo = DataAuthUtil.getApprovalInfo((Long) getFormCustomParam("model"));
		// E.g. n = 5: label1 to label3 take entries 0 to 2, label11 takes entry 3 and label12
		// entry 4.
		for (int i = 1; i <= approvalInfo.length - 2; i++) {
			Label label = getView().getControl("label" + i);
			label.setText(approvalInfo[i - 1].getString("name"));
		}
		Label commit = getView().getControl("label11");
		commit.setText(approvalInfo[approvalInfo.length - 2].getString("name"));
		Label repulse = getView().getControl("label12");
		repulse.setText(approvalInfo[approvalInfo.length - 1].getString("name"));
	}

	private void actionSave() {
		@SuppressWarnings("unchecked")
		List<Long> ids = (List<Long>) getFormCustomParam("ids");
		DynamicObject[] approvalInfo = DataAuthUtil.getApprovalInfo((Long) getFormCustomParam("model"));
		List<DynamicObject> dataList = new ArrayList<>(10);
		// 修改审批权限
		for (int i = 0; i < ids.size(); i++) {
			StringBuilder logs = new StringBuilder();
			DynamicObject updateObject = BusinessDataServiceHelper.loadSingle(ids.get(i),
					"bcm_auth_info");
			Object usertype = updateObject.get("usertype");
			if ("bos_user".equals(usertype)) {
				logs.append(OpItemEnum.USER.getName());
			} else {
				logs.append(OpItemEnum.USERGROUP.getName());
			}
			logs.append(" ");
			logs.append(updateObject.getString("username"));
			logs.append(" ");
			logs.append(OpItemEnum.PERMCLASS.getName());
			logs.append(" ");
			// The loaded record's authclass is read as an object; its number goes into the log
			// text.
			DynamicObject authclass = (DynamicObject) updateObject.get("authclass");
			String authClassNumber = authclass.getString(NUMBER);
			logs.append(authClassNumber);
			logs.append(" ");
			logs.append(OpItemEnum.DATAPERM.getName());
			// The same radiogroup value is written to every record; only "1", "2" and "3" add a
			// term to the log.
			String dataAuth = (String) getValue(RADIOGROUP);
			updateObject.set("data_auth", dataAuth);
			if ("2".equals(dataAuth)) {
				logs.append(OpItemEnum.READ.getName());
			} else if ("1".equals(dataAuth)) {
				logs.append(OpItemEnum.WRITE.getName());
			} else if ("3".equals(dataAuth)) {
				logs.append(OpItemEnum.NOPERM.getName());
			}
			// Entry n - 2 maps to level11, entry n - 1 to level12, entry j to level(j+1). Radio
			// value 2 stores the entry's id, 1 leaves the field as loaded, anything else clears
			// it. A null or non-numeric value makes parseInt throw.
			for (int j = 0; j < approvalInfo.length; j++) {
				logs.append(" ");
				logs.append(approvalInfo[j].getString(NAME));
				if (j == approvalInfo.length - 2) {
					String value = (String) getValue("radiogroup11");
					if (2 == Integer.parseInt(value)) {
						updateObject.set("level11", approvalInfo[j].getLong(ID));
						logs.append(OpItemEnum.SELECT.getName());
					} else if (1 == Integer.parseInt(value)) {
						logs.append(OpItemEnum.IGNORE.getName());
					} else {
						updateObject.set("level11", null);
						logs.append(OpItemEnum.NOSELECT.getName());
					}
				} else if (j == approvalInfo.length - 1) {
					String value = (String) getValue("radiogroup12");
					if (2 == Integer.parseInt(value)) {
						updateObject.set("level12", approvalInfo[j].getLong(ID));
						logs.append(OpItemEnum.SELECT.getName());	
					} else if (1 == Integer.parseInt(value)) {
						logs.append(OpItemEnum.IGNORE.getName());
					} else {
						updateObject.set("level12", null);
						logs.append(OpItemEnum.NOSELECT.getName());
					}
				} else {
					String value = (String) getValue("radiogroup" + (j + 1));
					if (2 == Integer.parseInt(value)) {
						updateObject.set("level" + (j + 1), approvalInfo[j].getLong(ID));
						logs.append(OpItemEnum.SELECT.getName());
					} else if (1 == Integer.parseInt(value)) {
						logs.append(OpItemEnum.IGNORE.getName());
					} else {
						updateObject.set("level" + (j + 1), null);
						logs.append(OpItemEnum.NOSELECT.getName());
					}
				}
			}
			// Clears level(n-1) to level10, the ordinary slots no entry uses, e.g. n = 5 clears
			// level4 to level10; fewer than two entries clear all ten.
			for (int j = Math.max(approvalInfo.length - 2, 0); j < 10; j++) {
				updateObject.set("level" + (j + 1), null);
			}
			dataList.add(updateObject);
			logs.append(",");
			logs.append(OpItemEnum.BATCH.getName());
			logs.append(ResultStatusEnum.SUCCESS.getName());
			writeLog(OpItemEnum.BATCHPERM.getName(), logs.toString());

		}
		// One update call saves all records; true is set on the parent view before the form
		// closes.
		SaveServiceHelper.update(dataList.toArray(new DynamicObject[0]));
		getView().getParentView().setReturnData(true);
		getView().close();
	}

}
