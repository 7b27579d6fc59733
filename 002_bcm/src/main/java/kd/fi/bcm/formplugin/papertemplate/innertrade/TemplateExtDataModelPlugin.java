/*
 * Lets the user pick the three extend data models of an inner-trade template (merge node, seller
 * and purchaser) and returns them to the parent view. Initial values and the model id come from
 * form parameters, and a noModify parameter of "true" disables saving. Each picker lists only
 * enabled transaction-group extend models of the current model, and the merge-node picker also
 * leaves out models already used as merge node by an inner-trade template. Saving asks whether to
 * reset the field area when the area start point has changed. It then checks that the chosen
 * models hold the required business-type and difference fields before returning their ids.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

public class TemplateExtDataModelPlugin extends AbstractBaseFormPlugin {

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("btn_save");

		// The three pickers share one beforeF7Select handler, which tells them apart by control
		// key.
		BasedataEdit mergeNode = this.getView().getControl("mergenode");
		BasedataEdit seller = this.getView().getControl("seller");
		BasedataEdit purchaser = this.getView().getControl("purchaser");
		mergeNode.addBeforeF7SelectListener(this);
		seller.addBeforeF7SelectListener(this);
		purchaser.addBeforeF7SelectListener(this);

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The cast unboxes the parameter, so KEY_MODEL_ID must arrive as a long; it is cached only
		// when positive.
		long modelId = (long) getFormCustomParam("KEY_MODEL_ID");
		if (modelId > 0) {
			this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
		}

		this.getModel().setValue("mergenode", this.getFormCustomParam("mergenode"));
		this.getModel().setValue("seller", this.getFormCustomParam("seller"));
		this.getModel().setValue("purchaser", this.getFormCustomParam("purchaser"));
		// Compared with the string "true"; any other value, including null, leaves saving enabled.
		if (Objects.equals(this.getFormCustomParam("noModify"),"true")){
			this.getView().setEnable(false,"btn_save");
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if ("btn_save".equals(key)) {
			// Both start-point parameters are read with toString, so both must be passed to the
			// form.
			String newAreaPointStart = this.getFormCustomParam("newAreaPointStart").toString();
			String oldAreaPointStart = this.getFormCustomParam("oldAreaPointStart").toString();
			// With no earlier start point, or an unchanged one, saving happens at once; only a
			// changed start point asks for confirmation.
			if (StringUtil.isEmptyString(oldAreaPointStart)
					|| newAreaPointStart.equals(oldAreaPointStart)) {
				setDataModel();
				return;
			}
			this.getView().showConfirm(ResManager.loadKDString("已设置字段区域，是否重置当前字段区域？",
					"TemplateExtDataModelPlugin_1", "fi-bcm-formplugin"),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener("reset_filed_area", this));
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		// Reads the model id from the form parameter again rather than from the page cache written
		// at creation.
		long modelId = (long) getFormCustomParam("KEY_MODEL_ID");
		QFBuilder filter = new QFBuilder("model", "=", modelId);
		filter.add("enable", "=", true);
		filter.add("extendsgroup.grouptype", "=", ExtendDimGroupType.TRANSACTION.getIndex());
		BasedataEdit source = (BasedataEdit) beforeF7SelectEvent.getSource();
		// Only the merge-node picker gets the extra exclusion; seller and purchaser models may be
		// shared between templates.
		if ("mergenode".equals(source.getKey())){
			Set<Long> catalogIds = TemplateCatalogEnum.getInnerTemplateCatalogIds(modelId);
			QFBuilder qfBuilder = new QFBuilder("model","=",modelId);
			qfBuilder.add("templatecatalog", "in", catalogIds);
			DynamicObjectCollection templateList = QueryServiceHelper.query("bcm_papertemplate", "id,number,seller,purchaser,mergenode", qfBuilder.toArray());
			Set<Long> usedExtDataModelIdSet = new HashSet<>(templateList.size());
			for (DynamicObject template : templateList) {
				// A template without a merge node stores zero here and is skipped.
				if (template.getLong("mergenode")>0) {
					usedExtDataModelIdSet.add(template.getLong("mergenode"));
				}
			}
			// Skipped when nothing is in use, so the filter never gets an empty not-in list.
			if (!usedExtDataModelIdSet.isEmpty()){
					filter.add("id","not in",usedExtDataModelIdSet);
			}
		}
		beforeF7SelectEvent.getCustomQFilters().addAll(filter.toList());
	}
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Any result other than Yes leaves the dialog open with nothing saved.
		if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			setDataModel();
		}
	}

	private void setDataModel() {
		DynamicObject mergeNode = (DynamicObject) this.getModel().getValue("mergenode");
		DynamicObject seller = (DynamicObject) this.getModel().getValue("seller");
		DynamicObject purchaser = (DynamicObject) this.getModel().getValue("purchaser");
		// All three models are required before any field check runs.
		if (mergeNode == null || seller == null || purchaser == null) {
			this.getView().showTipNotification(ResManager.loadKDString("必选数据模型不能为空。", "TemplateExtDataModelPlugin_2", "fi-bcm-formplugin"));
			return;
		}
		Map<String, Object> dataModelInfo = new HashMap<>();
		dataModelInfo.put("mergenode", mergeNode.getLong("id"));
		dataModelInfo.put("seller", seller.getLong("id"));
		dataModelInfo.put("purchaser", purchaser.getLong("id"));

		//1 校验采购方数据模型是否有INTR_001
		if (!checkBizTypeFieldInDataModel(purchaser.getLong("id"))) {
			// Checks run in order: purchaser for INTR_001, merge node for INTR_001, then merge
			// node for INTR_000. The first failure shows its message and returns, so the user sees
			// one problem at a time.
			this.getView().showTipNotification(ResManager.loadKDString("采购方数据模型未包含“INTR_001 业务类型”成员，请先在拓展维中添加该成员到采购方数据模型或重新选择包含该成员的数据模型。",
										"TemplateExtDataModelPlugin_0", "fi-bcm-formplugin"));
			return;
		}

		//2 校验内部交易合并表 合并方拓展数据模型 是否有INTR_001
		if (!checkBizTypeFieldInDataModel(mergeNode.getLong("id"))) {
			this.getView().showTipNotification(ResManager.loadKDString("合并方数据模型未包含“INTR_001 业务类型”成员，请先在拓展维中添加该成员到合并方数据模型或重新选择包含该成员的数据模型。",
									"TemplateExtDataModelPlugin_3", "fi-bcm-formplugin"));
			return;
		}

		//3 校验 内部交易合并表 合并方拓展数据模型是否有INTR_000
		if (!checkDiffFieldInDataModel(mergeNode.getLong("id"))) {
			this.getView().showTipNotification(ResManager.loadKDString("合并方数据模型未包含“INTR_000 交易差额项”成员，请先在拓展维中添加该成员到合并方数据模型或重新选择包含该成员的数据模型。",
								"TemplateExtDataModelPlugin_4", "fi-bcm-formplugin"));
			return;
		}

		// The new area start point goes back to the parent together with the three ids.
		dataModelInfo.put("newAreaPointStart",this.getFormCustomParam("newAreaPointStart"));
		this.returnDataToParent(dataModelInfo);
		this.getView().close();
	}

	private boolean checkBizTypeFieldInDataModel(long purchaser) {
		// Looks for a bcm_extmodelfield row linking the given extend model to a field numbered
		// INTR_001; whatever its parameter is called, it is also used for the merge node.
		QFilter filter = new QFilter("extmodelid", "=", purchaser).and("extfield.number", "=", "INTR_001");
		return QueryServiceHelper.exists("bcm_extmodelfield", filter.toArray());
	}

	private boolean checkDiffFieldInDataModel(long mergeNode) {
		// Same lookup for INTR_000; only the merge node is checked for this field.
		QFilter filter = new QFilter("extmodelid", "=", mergeNode).and("extfield.number", "=", "INTR_000");
		return QueryServiceHelper.exists("bcm_extmodelfield", filter.toArray());
	}
}
