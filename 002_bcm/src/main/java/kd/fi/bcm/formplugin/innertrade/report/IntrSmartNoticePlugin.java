/*
 * A dialog form for sending a notice about intertrade reconciliation differences. When the form
 * opens, it builds a default notice text from the names in IntrConstant.getMessageParam(). If the
 * user has saved a selection for the model, that selection supplies the send-to-seller and
 * send-to-buyer flags and replaces the default text. On OK, the entered values are checked and
 * handed back to the parent view as a map, and the dialog closes. Cancel closes the dialog without
 * returning any data.
 */
package kd.fi.bcm.formplugin.innertrade.report;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.lang3.StringUtils;

public class IntrSmartNoticePlugin extends AbstractBaseFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both buttons must be registered here, or click() never receives their events.
		addClickListeners("btnok", "btncancel");

	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter params = this.getView().getFormShowParameter();
		Map<String,String> messageParam = IntrConstant.getMessageParam();
		// The default text is built from two arguments: the member organisation, year, period and
		// report names joined with no separator, then the counterpart organisation name.
		String content = String.format(ResManager.loadKDString("     你好，你已填报的%1$s的数据与对方%2$s对账存在差异，请确认。", "IntrSmartNoticePlugin_1", "fi-bcm-formplugin", new Object[0]),
                messageParam.get("mcOrg")  + messageParam.get("year") + messageParam.get("period") + messageParam.get("report"), messageParam.get("icOrg"));
		// The model id comes from the caller's custom parameter KEY_MODEL_ID, so the opener must
		// supply it.
		JSONObject noticeUserselect = getUserSelectContent(params.getCustomParam("KEY_MODEL_ID").toString());
		if (noticeUserselect != null) {
			this.getModel().setValue("issendseller", noticeUserselect.getBoolean("isSendSeller"));
			this.getModel().setValue("issendbuyer", noticeUserselect.getBoolean("isSendBuyer"));
			// A saved selection replaces the default text completely; it is not merged with it.
			content = noticeUserselect.getString("content");
		}
		this.getModel().setValue("content", content);
		// The explanation lists the placeholder names the user may type: the first four are joined
		// with "、" and the counterpart organisation is given on its own.
		this.getModel().setValue("explain", String.format(ResManager.loadKDString("说明：其中需按所选底稿内容解析成具体维度成员的请按特定格式填写，目前可支持：%1$s和%2$s。", "IntrSmartNoticePlugin_2", "fi-bcm-formplugin", new Object[0]), String.join("、", messageParam.get("mcOrg"), messageParam.get("year"),messageParam.get("period"),messageParam.get("report")),messageParam.get("icOrg")));

	}
	
	/**
	 * Reads the "config" field of the user's saved selection for this model and application,
	 * parses it as JSON, and returns its "intrNoticeContent" object. Returns null when there is no
	 * saved record, when config is blank, or when that key is absent, and the caller then keeps
	 * its defaults.
	 */
	private JSONObject getUserSelectContent(String modelId) {
		ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
		DynamicObject userSelect = UserSelectUtil.getUserSelectById(modelId, "config", application);
		if (userSelect == null) {
			return null;
		}
		String configJsonStr = userSelect.getString("config");
		if (StringUtils.isNotBlank(configJsonStr)) {
			return JSONObject.parseObject(configJsonStr).getJSONObject("intrNoticeContent");
		}
		return null;
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch (key) {
		case "btnok":
			Boolean isSendSeller = (Boolean) this.getModel().getValue("issendseller");
			Boolean isSendBuyer = (Boolean) this.getModel().getValue("issendbuyer");
			// At least one side must be chosen; with both flags false an error is shown and the
			// dialog stays open.
			if (!isSendSeller && !isSendBuyer) {
				this.getView().showErrorNotification(ResManager.loadKDString("至少选择其中一方发送通知。",
						"IntrSmartNoticePlugin_4", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			Object content = this.getModel().getValue("content");
			// Text that is only whitespace counts as empty.
			if (content == null || StringUtils.isBlank(content.toString())) {
				this.getView()
						.showErrorNotification(ResManager.loadKDString("请输入通知内容。", "IntrSmartNoticePlugin_3", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			// The keys isSendSeller, isSendBuyer and content must match what the parent reads back
			// from the returned data.
			Map<String, Object> returnData = new HashMap<>(3);
			returnData.put("isSendSeller", isSendSeller);
			returnData.put("isSendBuyer", isSendBuyer);
			returnData.put("content", content);
			this.getView().returnDataToParent(returnData);
			this.getView().close();
			break;
		case "btncancel":
			this.getView().close();
			break;
		default:
			break;
		}
	}
}
