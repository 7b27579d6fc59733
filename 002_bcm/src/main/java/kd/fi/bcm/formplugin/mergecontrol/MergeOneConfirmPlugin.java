/*
 * Collects the options for running a merge and returns them to the opener as a MergeCondition.
 * Changing the overall merge choice copies its value into the two rule choices and locks them
 * unless it is "1". OK packs seven radio values into the condition, and Close returns one marked
 * unconfirmed.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.common.util.BlackListUtils;

/**
 * 合并前确认插件
 */
public class MergeOneConfirmPlugin extends AbstractFormPlugin {
	@Override
	public void initialize() {
		// CMTra特性下隐藏该面板
		if (BlackListUtils.hasFeatureInCm("CMTra")) {
			getView().setVisible(false, new String[] { "flexpanelap5" });
		}
	}

	@Override
	public void registerListener(EventObject e) {
		// Both buttons are handled in click.
		addClickListeners(new String[] { "btn_close", "btn_ok" });
	}

	@Override
	public void afterCreateNewData(EventObject e) {

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		if ("mergeradiogroup".equals(propName)) {
			// Only the first change entry is read, and its new value is cast to String.
			String newV = (String) e.getChangeSet()[0].getNewValue();
			getModel().setValue("ecradiogroup", newV);
			getModel().setValue("pcradiogroup", newV);
			// With "1" the user can still set the two rule groups one by one; any other value
			// locks them to the copied value.
			getView().setEnable(Boolean.valueOf(newV.equals("1")), new String[] { "ecradiogroup", "pcradiogroup" });
		}
	}

	/**
	 * 从页面给模型赋值
	 */
	private void fillConfirmData(MergeCondition condition) {
		// Each radio group value is read as an int from the data entity.
		condition.setMergeCondition(getModel().getDataEntity().getInt("mergeradiogroup"));
		condition.setEcRuleCondition(getModel().getDataEntity().getInt("ecradiogroup"));
		condition.setPcRuleCondition(getModel().getDataEntity().getInt("pcradiogroup"));
		condition.setInterCheckCondition(getModel().getDataEntity().getInt("chkradiogroup"));
		condition.setInvElimCondition(getModel().getDataEntity().getInt("rightoffsetgroup"));
		condition.setCommonPaperAdjustCondition(getModel().getDataEntity().getInt("commonpapergroup"));
		condition.setIntrElimCondition(getModel().getDataEntity().getInt("intrradiogroup"));
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		// Lowercasing lets the button keys match whatever case the control key has.
		String key = control.getKey().toLowerCase(Locale.ENGLISH);
		MergeCondition condition = new MergeCondition();
		switch (key) {
		// 确认合并
		case "btn_ok":
			this.fillConfirmData(condition);
			getView().returnDataToParent(condition);
			getView().close();
			break;
		// 关闭
		case "btn_close":
			condition.setConfirmed(false);
			getView().returnDataToParent(condition);
			getView().close();
			break;
		default:
			// For any other control the condition is never returned, so the dialog stays open.
			condition.setConfirmed(false);
			break;
		}
	}
}
