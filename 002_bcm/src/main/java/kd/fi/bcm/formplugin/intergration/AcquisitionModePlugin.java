/*
 * Shows a confirmation dialog whose two labels take their text from the form custom parameters
 * "msg1" and "msg2", filled once the new data exists. OK hands the parent the integer chosen in
 * "radiogroupfield"; close hands back false. Either button then closes the view.
 */
package kd.fi.bcm.formplugin.intergration;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class AcquisitionModePlugin extends AbstractBaseFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btn_close", "btn_ok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Label lblTip1 = (Label) getControl("labelap1");
		lblTip1.setText((String) getFormCustomParam("msg1"));
		Label lblTip2 = (Label) getControl("labelap2");
		lblTip2.setText((String) getFormCustomParam("msg2"));
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Lower-casing with Locale.ENGLISH keeps the key match independent of the server's default
		// locale.
		String key = ((Control) evt.getSource()).getKey().toLowerCase(Locale.ENGLISH);
		switch (key) {
		case "btn_ok":
			Integer modeType = fillConfirmData();
			// The parent gets an Integer here but a Boolean on close, so its callback has to check
			// the type before using the value.
			getView().returnDataToParent(modeType);
			getView().close();
			break;
		case "btn_close":
			getView().returnDataToParent(false);
			getView().close();
			break;
		}
	}

	private Integer fillConfirmData() {
		return getModel().getDataEntity().getInt("radiogroupfield");
	}
}
