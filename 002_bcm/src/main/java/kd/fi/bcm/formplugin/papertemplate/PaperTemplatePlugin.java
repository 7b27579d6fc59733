/*
 * Backs the paper template base-info dialog, which runs in one of two modes chosen by the
 * "explain" custom parameter: a description editor or a base-info editor. On creation it copies
 * the caller's custom parameters into the model and page cache. In base-info mode it also limits
 * the catalog lookup to the current model and branch and shows adjustment fields for type "3"
 * catalogs. Before an operation it checks the template number for INVELIM catalogs and, in explain
 * mode, copies the rich text into "description". After a confirm that changed data, it sends name,
 * number, catalog, permission class and description back through returnDataToParent.
 */
package kd.fi.bcm.formplugin.papertemplate;

import com.google.common.collect.ArrayListMultimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustTemplateControlEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;

public class PaperTemplatePlugin extends AbstractBaseFormPlugin {

	private static final String ctl_templatecatalog = "templatecatalog";
	private static final String ctl_model = "model";
	private static final String ctl_scenario = "scenario";
	private static final String IS_SHOW_DESCRIPTION = "isshowdescription";
	private static final String IS_ONLY_READ = "isonlyread";
	private static final String OPERATION_CONFIRM = "confirm";
	private static final String CTL_RICH_TEXTEDITOR_AP = "richtexteditorap";
	private static final String ctl_checkbox_descpriton = "isshowdescription";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers this plugin for the catalog F7 event, adds click listeners for the close and
		// confirm buttons, and filters the permission-class lookup by the current model.
		BasedataEdit tplcatalog = this.getControl(ctl_templatecatalog);
		tplcatalog.addBeforeF7SelectListener(this);
		addClickListeners("btn_close", "btn_confirm");
		PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"), this.getModelId());
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String description = (String) this.getView().getFormShowParameter().getCustomParam("description");
		OperationStatus isNew = formShowParameter.getStatus();
		// get explain
		this.getPageCache().remove("explain");
		buildFromCusParameter();
		// Explain mode hides the base-info panel and shows only the description editor and its
		// checkbox.
		if (Objects.equals(this.getFormCustomParam("explain"), "isexplain")) {
			this.getView().setVisible(false, "baseinfoflex");
			this.getView().setVisible(true, "explainflex", "isshowdescription");
			RichTextEditor rap = this.getControl(CTL_RICH_TEXTEDITOR_AP);
			if (StringUtils.isNotEmpty(description)) {
				// The description parameter arrives in serialized form, so it is deserialized to a
				// String before it goes into the editor.
				String dec = (String) ObjectSerialUtil.deSerializedBytes(description);
				rap.setText(dec);
			}
			this.getPageCache().put("explain", "isexplain");
			if (Objects.equals(this.getFormCustomParam("noModify"), "true")) {
				this.getView().setEnable(false, "btn_confirm");
			}
			// Returning here skips the version default and the catalog filter, which only the
			// base-info layout needs.
			return;
		}
		// 如果是新增的情况
		if (OperationStatus.ADDNEW.equals(isNew)) {
			// A newly added template starts at version 1.
			this.setValue("versionnumber", new BigDecimal(1));
		}
		this.getView().setVisible(false, "explainflex", "isshowdescription");
		if (Objects.equals(this.getFormCustomParam("noModify"), "true")) {
			this.getView().setEnable(false, "btn_confirm");
		}
		buildTemplateCatalogFilter(isAddNewStatus());
	}

	/**
	 * Each id-typed parameter is written to the model only when LongUtil accepts it as a valid
	 * long; name and number are written only when they are non-null. Model and scenario ids are
	 * also cached as strings for later lookups.
	 */
	private void buildFromCusParameter() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String name = (String) formShowParameter.getCustomParam("name");
		String number = (String) formShowParameter.getCustomParam("number");
		if (LongUtil.isvalidLong(formShowParameter.getCustomParam("KEY_MODEL_ID"))) {
			Long modelId = (Long) formShowParameter.getCustomParam("KEY_MODEL_ID");
			this.getModel().setValue(ctl_model, modelId);
			this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
		}
		if (LongUtil.isvalidLong(formShowParameter.getCustomParam("KEY_SCENARIO_ID"))) {
			Long senarioId = (Long) formShowParameter.getCustomParam("KEY_SCENARIO_ID");
			this.getModel().setValue(ctl_scenario, senarioId);
			this.getPageCache().put("KEY_SCENARIO_ID", String.valueOf(senarioId));
		}
		if (LongUtil.isvalidLong(formShowParameter.getCustomParam(ctl_templatecatalog))) {
			Long catalogId = (Long) formShowParameter.getCustomParam(ctl_templatecatalog);
			this.getModel().setValue(ctl_templatecatalog, catalogId);
			//显示调整
			showAdjustControl(PaperTemplateService.getTemplateType(String.valueOf(catalogId)));
		}
		if (LongUtil.isvalidLong(formShowParameter.getCustomParam("permclass"))) {
			Long permclassId = (Long) formShowParameter.getCustomParam("permclass");
			this.getModel().setValue("permclass", permclassId);
		}
		if (Objects.nonNull(name)) {
			this.setValueOnModel("name", name);
		}
		if (Objects.nonNull(number)) {
			this.setValueOnModel("number", number);
			Long group = (Long) formShowParameter.getCustomParam("group");
			if (Objects.nonNull(group)) {
				// A template group with more than one row in bcm_papertemplate has several
				// versions, so its number is locked to keep the versions under one code.
				if (checkTemplateHaveMultiVersion(group)) {
					// 已有多版本的模板不允许修改模板编码
					this.getView().setEnable(Boolean.FALSE, new String[]{"number"});
				}
			}

		}
		if (LongUtil.isvalidLong(formShowParameter.getCustomParam("id"))) {
			Long id = (Long) formShowParameter.getCustomParam("id");
			this.setValueOnModel("id", id);
		}
		if (LongUtil.isvalidLong(formShowParameter.getCustomParam("group"))) {
			Long group = (Long) formShowParameter.getCustomParam("group");
			this.setValueOnModel("group", group);
		}

	}

	private Map<String, Object> returnBaseInfoFromDM() {
		Map<String, Object> params = new HashMap<>(8);
		DynamicObject data = this.getModel().getDataEntity();
		params.put("name", data.getString("name"));
		params.put("number", data.getString("number"));
		// Permission class is included only when one is set (id greater than 0); the description
		// is included only when the editor holds text.
		if (data.getLong("permclass.id") > 0) {
			params.put("permclass", data.getLong("permclass.id"));
		}
		params.put(ctl_templatecatalog, data.getLong(ctl_templatecatalog + ".id"));
		RichTextEditor rap = this.getControl(CTL_RICH_TEXTEDITOR_AP);
		if (Objects.nonNull(rap)) {
			if (StringUtils.isNotEmpty(rap.getText())) {
				params.put("description", rap.getText());
			}
		}
		return params;
	}

	/**
	 * The lookup gets three base filters: same model, paper-template catalogs, and a longnumber
	 * prefix taken from the currently set catalog, so only catalogs in that branch can be picked.
	 * A current catalog must already be set, because its longnumber is read without a null check.
	 */
	private void buildTemplateCatalogFilter(boolean isNew) {
		BasedataEdit templatecatalog = (BasedataEdit) this.getControl("templatecatalog");
		DynamicObject catalog = (DynamicObject) this.getModel().getValue(ctl_templatecatalog);
		// 过滤长编码
		List<QFilter> qFilters = new ArrayList<>(4);
		QFilter filter1 = new QFilter(ctl_model, "=", this.getModelId());
		QFilter filter2 = TemplateCatalogTypeEnum.getPaperTemplateCatalogFilter();
		qFilters.add(filter1);
		qFilters.add(filter2);
		qFilters.add(new QFilter("longnumber", "like", PaperTemplateService.getCatalogPrefixByLongnumber(catalog.getString("longnumber")) + "%"));

		// Users with root permission on the model see every catalog; other users also lose the
		// catalogs listed under the NOPERM key for the current user.
		boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(this.getModelId()));
		if (!adminUserBol) {
			ArrayListMultimap<String, Long> catalogPerm = PermClassEntityHelper.getPermissionMapBatch("bcm_papertemplatecatalog",
					String.valueOf(this.getModelId()), String.valueOf(RequestContext.get().getCurrUserId()));
			if (!CollectionUtils.isEmpty(catalogPerm.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()))) {
				qFilters.add(new QFilter("id", "not in", catalogPerm.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue())));
			}
		}

		templatecatalog.setQFilters(qFilters);
	}

	/**
	 * 是否显示调整
	 */
	private void showAdjustControl(String templatetype) {
		// Type "3" shows every AdjustTemplateControlEnum combo and makes each one mandatory. The
		// business type defaults to the first item that AdjustModelUtil returns, and is left unset
		// when the list is empty. Any other type hides the same controls.
		if (Objects.equals(templatetype, "3")) {
			List<String> inputNumbers = AdjustTemplateControlEnum.getNumbers();
			this.getView().setVisible(true, inputNumbers.toArray(new String[0]));
			//必输
			inputNumbers.forEach(e -> {
				((ComboEdit) this.getControl(e)).setMustInput(true);
			});
			//默认业务类型
			List<ComboItem> bussnesstypeinput = AdjustModelUtil.setBusinessType(this.getModel(), (ComboEdit) this.getControl(AdjustTemplateControlEnum.BUSSINESS_TYPE.getNumber()),
					getModelId(), false, true, null, false);
			if (!CollectionUtils.isEmpty(bussnesstypeinput)) {
				getModel().setValue(AdjustTemplateControlEnum.BUSSINESS_TYPE.getNumber(), bussnesstypeinput.get(0).getValue());
			}
		} else {
			this.getView().setVisible(false, AdjustTemplateControlEnum.getNumbers().toArray(new String[0]));
		}
	}

	/**
	 * 是否报表调整
	 */
	private boolean isRptAdjust() {
		// Reads the focused catalog node id from the page cache and loads that catalog's
		// longnumber. It is a report-adjust catalog when the longnumber starts with "root!"
		// followed by the PRTADJUST number; with no cached node or no catalog found, the result is
		// false.
		String focusnodeid = this.getPageCache().get("focusnodeid");
		if (StringUtils.isNotEmpty(focusnodeid)) {
			DynamicObject catalogDy = BusinessDataServiceHelper.loadSingleFromCache(LongUtil.toLong(focusnodeid), "bcm_papertemplatecatalog", "longnumber");
			if (catalogDy != null && catalogDy.getString("longnumber").startsWith("root!".concat(TemplateCatalogEnum.PRTADJUST.getNumber()))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operation = afterDoOperationEventArgs.getOperateKey();
		switch (operation) {
			case OPERATION_CONFIRM:
				//获得数据模型上的变更标记，有变更标志则获取数据传给父页面
				if (this.getModel().getDataChanged()) {
					Map<String, Object> templatemodel = returnBaseInfoFromDM();
					returnDataToParent(templatemodel);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();

		// The number check uses the catalog from the custom parameter, not the model value, and
		// runs for every operation key, not only confirm. A failing INVELIM number shows the tip
		// and cancels the operation.
		String number = (String) this.getValueOnModel("number");
		// 模板编码校验：不能包含小数点、和下划线，特殊字符；但是可以中间含
		Long catalogId = (Long) this.getFormCustomParam(ctl_templatecatalog);
		String templateType = PaperTemplateService.getTemplateType(String.valueOf(catalogId));
		if (TemplateCatalogEnum.INVELIM.getTemplatetype().equals(templateType)
				&& kd.bos.util.StringUtils.isNotEmpty(number) && !BCMNumberRule.checkNumber(number)) {
			this.getView().showTipNotification(ResManager.loadKDString("模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "TemplateBaseInfoConfirmValidator_00", "fi-bcm-opplugin"));
			args.setCancel(true);
		}
		// In explain mode the editor's text is stored in the model's "description" before the
		// confirm runs; empty text leaves the model value as it is.
		if (Objects.equals(operateKey, OPERATION_CONFIRM)
				&& Objects.equals(this.getPageCache().get("explain"), "isexplain")) {
			RichTextEditor rap = this.getControl(CTL_RICH_TEXTEDITOR_AP);
			if (Objects.nonNull(rap)) {
				if (StringUtils.isNotEmpty(rap.getText())) {
					this.setValueOnModel("description", rap.getText());
				}
			}
		}
	}

	/**
	 * Counts the template rows that share the group id; a count above 1 means several versions
	 * exist. The try-with-resources closes the DataSet even when count throws.
	 */
	private boolean checkTemplateHaveMultiVersion(long groupId) {
		QFilter filter = new QFilter("group", "=", groupId);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("paper_template_count", "bcm_papertemplate", "id,group", filter.toArray(), null);) {
			return dataSet.count("group", false) > 1;
		}
	}

}
