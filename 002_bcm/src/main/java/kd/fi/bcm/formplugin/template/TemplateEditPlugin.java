/*
 * Drives the template edit form. When new data is created, it takes the model id and the next
 * sequence from the custom parameters. It hides fields according to those parameters and the
 * parent form. It then either initializes a new template model or fills the fields from an
 * existing one. Field changes link usage to read-only, the description to its auto-show flag, and
 * save-by-dimension to auto calculation. On the confirm operation, the name is checked and the
 * field values are copied back into the template model, with an extra duplicate-number check for
 * non-financial templates. The model then goes back to the parent form, which closes this one.
 */
package kd.fi.bcm.formplugin.template;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.TemplateCatalog;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;

/**
 * 模板编辑页面
 */
public class TemplateEditPlugin extends AbstractTemplateBasePlugin {

	/**
	 * Key of both a custom parameter and a page-cache entry; only the value "yes" changes
	 * behavior, by hiding fields and enabling the extra duplicate-number check on confirm.
	 */
	private static final String IS_NO_FINANCIAL = "isnofinancial";
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	private static final String NUMBER = "number";
	private static final String USAGE = "usage";
	private static final String DATA_UNIT = "dataunit";
	private static final String IS_ONLY_READ = "isonlyread";
	private static final String IS_SAVE_BY_DIM = "issavebydim";
	private static final String IS_SHOW_DESCRIPTION = "isshowdescription";

	/**
	 * Page-cache guard for the description check: absent or "true" lets the check run, and "false"
	 * suppresses it while showTips resets the auto-show field itself.
	 */
	private static final String IS_CHANGE = "ischange";
	private static final String MODEL = "model";
	private static final String SEQUENCE = "sequence";
	private static final String IS_CIRCULAR_DEFINE = "iscirculardefine";
	private static final String CONFIRM = "confirm";
	private static final String TEMPLATE_CATALOG = "templateCatalog";
	private static final String FALSE = "false";
	// @formatter:off
	private static final String getOperationCreateNew() {return ResManager.loadKDString("新增", "TemplateEditPlugin_0", "fi-bcm-formplugin", new Object[0]);}
	private static final String getOperationStstusSuccess() {return ResManager.loadKDString("成功", "TemplateEditPlugin_1", "fi-bcm-formplugin", new Object[0]);}
	/**
	 * Status text for the operation log; together with the create-new text it is written only when
	 * the confirm operation fails.
	 */
	private static final String getOperationStstusFail() {return ResManager.loadKDString("失败", "TemplateEditPlugin_2", "fi-bcm-formplugin", new Object[0]);}
	// @formatter:on
	private static final String RICH_TEXTEDITOR_AP = "richtexteditorap";

	@Override
	public void initialize() {
		super.initialize();
		// Without this registration, toolbar clicks would not reach itemClick.
		addItemClickListeners("toolbarap");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The catalog control may be absent from the layout, so the listener is added only when it
		// exists; it is what lets beforeF7Select swap the standard list for the catalog tree.
		BasedataEdit basedataEdit = this.getControl("templatecatalog");
		if (basedataEdit != null) {
			basedataEdit.addBeforeF7SelectListener(this);
		}
	}

	private String[] getBaseSign() {
		return new String[] { NUMBER, "name", TEMPLATE_CATALOG, USAGE, DATA_UNIT, IS_ONLY_READ, IS_SAVE_BY_DIM };
	}

	private String[] getParamsSign() {
		return new String[] { "isautocalculate", "isallowaddic", "accountreclass" };
	}

	/**
	 * Copies the non-financial flag into the page cache so afterDoOperation can read it later; for
	 * "yes", the usage and read-only fields are hidden.
	 */
	private void hideparams() {
		String isnofinancial = (String) getView().getFormShowParameter().getCustomParam(IS_NO_FINANCIAL);
		getPageCache().put(IS_NO_FINANCIAL, isnofinancial);

		if ("yes".equals(isnofinancial)) {
			getView().setVisible(false, new String[] { USAGE, IS_ONLY_READ });
			getPageCache().put(IS_NO_FINANCIAL, "yes");
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		// Query usage forces read-only on and locks the checkbox; any other usage unlocks it and
		// resets it to false, so an earlier manual choice is dropped.
		if (USAGE.equals(e.getProperty().getName())) {
			String usage = (String) e.getChangeSet()[0].getNewValue();
			if (TemplateUsageEnum.FORQUERY.getValue().equals(usage)) {
				this.setValueOnModel("isonlyread", true);
				this.getView().setEnable(false, new String[] { "isonlyread" });
			} else {
				this.getView().setEnable(true, new String[] { "isonlyread" });
				this.setValueOnModel("isonlyread", false);
			}
		}

		if (IS_SHOW_DESCRIPTION.equals(e.getProperty().getName())) {
			// The guard is missing on the first change and "true" afterwards, so this check is
			// skipped only while showTips is resetting the field to false.
			if ((getPageCache().get(IS_CHANGE) == null || getPageCache().get(IS_CHANGE).equals("true"))) {
				isEmptyDescription();
			}
		}

		if (IS_SAVE_BY_DIM.equals(e.getProperty().getName())) {
			// Turning save-by-dimension off on an existing template that already has area range
			// entries asks for confirmation, because the selected dimension members would be
			// cleared. The comparison goes through toString, so both Boolean false and the string
			// "false" match.
			if (!isAddNewStatus()
					&& e.getChangeSet()[0].getNewValue() != null
					&& FALSE.equals(e.getChangeSet()[0].getNewValue().toString())
					&& getTemplateModel().getAreaRangeEntries().size() > 0) {
				// @formatter:off
				this.getView().showConfirm(ResManager.loadKDString("将会清除已选择的维度成员等信息，确定不按维度存储数据？", "TemplateEditPlugin_3", "fi-bcm-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener(IS_SAVE_BY_DIM, this));
				// @formatter:on
			}
			// Whenever save-by-dimension becomes false, auto calculation is switched on. This
			// happens right away, whether or not the dialog above is shown or later cancelled.
			if (e.getChangeSet()[0].getNewValue() != null
					&& FALSE.equals(e.getChangeSet()[0].getNewValue().toString())) {
				getModel().setValue("isautocalculate", true);
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String key = e.getCallBackId();
		switch (key) {
		// On Cancel, save-by-dimension is set back to true. That change re-enters propertyChanged,
		// but a true value matches neither save-by-dimension branch, so no new dialog appears.
		case IS_SAVE_BY_DIM:
			if (e.getResult().equals(MessageBoxResult.Cancel)) {
				getModel().setValue(IS_SAVE_BY_DIM, true);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 获取父页面增加初始值
		String modelID = (String) getView().getFormShowParameter().getCustomParam("modelId");
		if (modelID != null) {
			getModel().setValue(MODEL, modelID);
			int seq = getCurrMaxSequence(Long.parseLong(modelID));
			getModel().setValue(SEQUENCE, seq);
		}

		// 隐藏tab参数
		checkTypeAndhide();
		hideparams();
		// New templates receive the default initialization, while existing ones have their stored
		// values copied into the fields.
		if (isAddNewStatus()) {
			iniatialTemplate();
		} else {
			fillBackWebPage();
		}
		QFBuilder qf = new QFBuilder(MODEL, "=", getModelId());
		qf.and(NUMBER, "=", getTemplateModel().getNumber());

		// For the merged working-paper catalog type, the template type field is set to the MSN
		// type.
		if (TemplateCatalogEnum.MERGE_WP.getNumber()
				.equals(getFormCustomParam("templatetype"))) {
			getModel().setValue("templatetype", TemplateTypeEnum.MSN.getType());
		}
		Object existOtherVersion = getView().getFormShowParameter().getCustomParam("exist");
		// && binds tighter than ||, so the number is editable when the template is new, or when
		// the "exist" parameter is present and true.
		boolean canEditNumber = isAddNewStatus() || existOtherVersion != null && (boolean) existOtherVersion;
		getView().setEnable(canEditNumber,NUMBER);
		// When opened from a working paper, circular definition is forced on and the storage and
		// usage fields are hidden.
		if(getFormCustomParam("fromWorkPaper") != null){
			getModel().setValue(IS_CIRCULAR_DEFINE, true);
			getView().setVisible(false, new String[] { USAGE, DATA_UNIT, IS_ONLY_READ, IS_SAVE_BY_DIM,IS_CIRCULAR_DEFINE });
		}
		// 根据父页面隐藏字段
	    String formid = getView().getParentView().getFormShowParameter().getFormId();
	    if("bcm_papertmpl_process".equals(formid)) {
	    	getView().setVisible(false, new String[] { USAGE,IS_ONLY_READ, IS_SAVE_BY_DIM,IS_CIRCULAR_DEFINE});
	    }
		getView().setVisible(false, new String[] { "flexpanelap10" });
		
		// 循环定义
		getView().setVisible(false, new String[] { IS_CIRCULAR_DEFINE });
		setVisibleByIsHwApp();
	}

	@Override
	public void beforeF7Select(final BeforeF7SelectEvent evt) {
		String key = ((BasedataEdit) evt.getSource()).getKey();
		// The standard F7 list is cancelled and the catalog tree opens as a modal form for this
		// model; its selection comes back through closedCallBack under the same action id.
		if ("templatecatalog".equals(key)) {
			evt.setCancel(true);
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_filelistentitytree");
			// @formatter:off
			showParameter.setCaption(ResManager.loadKDString("分类", "TemplateEditPlugin_8", "fi-bcm-formplugin", new Object[0]));
			// @formatter:on
			showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
			// 设置弹窗模式
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_filelistentitytree");
			showParameter.setCloseCallBack(closeCallBack);
			getView().showForm(showParameter);
		}
		super.beforeF7Select(evt);
	}

	private void setVisibleByIsHwApp() {
		ConfigServiceHelper.isHwApp();
	}

	private void iniatialTemplate() {
		TemplateModel template = getTemplateModel();
		// The catalog parameter is JSON with an "id". The catalog entity is loaded by that id, its
		// id and name go into the template model, and the loaded object is written straight into
		// the data entity rather than through getModel().setValue.
		if (StringUtils.isNotEmpty((String) getFormCustomParam("catalog"))) {
			JSONObject obj = JSONObject.parseObject((String) getFormCustomParam("catalog"));
			TemplateCatalog catalog = new TemplateCatalog();
			DynamicObject dyna = BusinessDataServiceHelper.loadSingle(Long.valueOf(obj.getLongValue("id")),
					catalog.getDataEntityNumber());
			catalog.setId(obj.getLongValue("id"));
			catalog.setName(dyna.getString("name"));
			template.setTemplateCatalog(catalog);
			getModel().getDataEntity().set(TEMPLATE_CATALOG, dyna);
		}

		// 设置当前模板为新增模式
		template.setIsOldTemplate(false);
		// Report templates start with save-by-dimension off, in both the template model and the
		// field.
		if (isRPT()) {
			template.setSaveByDim(false);
			setValueOnModel(IS_SAVE_BY_DIM, false);
		}
		// The initialized model is serialized back into the page cache, so the new-template flag
		// and catalog are kept for later requests.
		getPageCache().put(KEY_TEMPLATE_MODEL, this.getTemplateModelSerial());
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		String key = evt.getItemKey();
		switch (key) {

		case CONFIRM:

			break;
		default:
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		if ("bcm_filelistentitytree".equals(evt.getActionId())) {
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>) evt.getReturnData();
			// A null return means the tree closed without a choice, so the field is left
			// unchanged; an id of 0 clears the catalog.
			if (result == null) {
				return;
			}
			long catalogId = Long.parseLong(result.get("id").toString());
			if (catalogId == 0) {
				getModel().setValue("templatecatalog", null);
				return;
			}

			DynamicObject dy = BusinessDataServiceHelper.loadSingle(Long.valueOf(catalogId), "bcm_templatecatalog");
			getModel().setValue("templatecatalog", dy);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {

		super.beforeDoOperation(args);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		super.afterDoOperation(eventArgs);
		String objectId = eventArgs.getOperateKey();

		switch (objectId) {
		case CONFIRM:	
			// @formatter:off
			String name = getModel().getValue("name").toString();
			// Matches any name containing / : * ? ! < > [ ] or a backslash; for example "A/B" is
			// rejected and the form stays open, while "A-B" passes.
			String regex = ".*[/:\\*\\?\\!<>\\[\\]\\\\].*";  
			if(name.matches(regex)) {
			    getView().showErrorNotification(ResManager.loadKDString("模板名称不能含有/\\\\:*?!<>[]等字符", "TemplateEditPlugin_4", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			// @formatter:on
			TemplateModel templatemodel = this.fillBackTemplateModelAndReturn();
			if (eventArgs.getOperationResult().isSuccess()) {
				// For non-financial templates, a query looks for another template (different id)
				// in the same model with the same number. If one exists, a tip is shown and the
				// form is not closed.
				String isnofinancial = getPageCache().get(IS_NO_FINANCIAL);
				if ("yes".equals(isnofinancial)) {
					// 判断同一体系下不允许有相同的模板number，做额外的校验
					QFilter filter = new QFilter(MODEL, "=", templatemodel.getModelId());
					filter = filter.and(new QFilter(NUMBER, "=", templatemodel.getNumber()));
					filter.and(new QFilter("id", "<>", templatemodel.getId()));
					if (QueryServiceHelper.exists("bcm_templateentity", new QFilter[] { filter })) {
						// @formatter:off
						getView().showTipNotification(String.format(ResManager.loadKDString("同一体系下已经存在编码为‘%s’的模板!", "TemplateEditPlugin_5", "fi-bcm-formplugin", new Object[0]),templatemodel.getNumber()));
						// @formatter:on
						return;
					}
				}
				returnDataToParent(templatemodel);
				getView().close();
			} else {
				eventArgs.getOperationResult().getAllErrorOrValidateInfo();
				// A failed operation is logged as a create-new attempt with failure status, and
				// the form stays open.
				writeOperationLog(getOperationCreateNew(), templatemodel.getNumber(), templatemodel.getName(), getOperationStstusFail());
			}
			break;
		default:
		}
	}

	/**
	 * Copies an existing template into the fields. The rich text editor is fed from the
	 * description field after that field is set, so both show the same text.
	 */
	private void fillBackWebPage() {
		TemplateModel template = getTemplateModel();
		setValueOnModel("description", template.getDescription());
		// @formatter:off
		RichTextEditor rap = this.getControl("richtexteditorap");
		rap.setText(String.valueOf(getModel().getValue("description")));
		// @formatter:on
		setValueOnModel(DATA_UNIT, template.getDataUnit());
		setValueOnModel("name", template.getName());
		setValueOnModel(NUMBER, template.getNumber());
		setValueOnModel(IS_SHOW_DESCRIPTION, template.getIsShowDescription());
		setValueOnModel(USAGE, template.getUsage());
		setValueOnModel(IS_ONLY_READ, template.getIsOnlyRead());
		setValueOnModel(IS_CIRCULAR_DEFINE, template.getIsCircularDefine());

		/* 模板权限 */
		setValueOnModel("permclass", template.getPermClass());

		diffBackWebPage(template);
		// The catalog becomes a bcm_templatecatalog object holding only id, number and name; a
		// null catalog leaves the field null.
		setValueOnModel(TEMPLATE_CATALOG,
				defaultIfNull(t -> t == null, template.getTemplateCatalog(), null, v -> {
					TemplateCatalog cata = (TemplateCatalog) v;
					DynamicObject d = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_templatecatalog"));
					d.set("id", Long.valueOf(cata.getId()));
					d.set(NUMBER, cata.getNumber());
					d.set("name", cata.getName());
					return d;
				}));
	}

	// 子类可覆盖，回填差异字段到页面
	protected void diffBackWebPage(TemplateModel template) {

	}

	/**
	 * The "weave" parameter picks which panel stays: without it, panel 7 and the show-description
	 * field are hidden; with it, panel 6 is hidden.
	 */
	private void checkTypeAndhide() {

		String type = (String) getFormCustomParam("weave");

		if (type == null) {
			getView().setVisible(false, new String[] { "flexpanelap7", IS_SHOW_DESCRIPTION });
		} else {
			getView().setVisible(false, new String[] { "flexpanelap6" });
		}

	}

	/**
	 * New templates are also stamped with creating org, time, user, version number, version status
	 * and model id, and get the default dimension settings; shared fields are copied in both
	 * cases.
	 */
	private TemplateModel fillBackTemplateModelAndReturn() {

		TemplateModel template = this.getTemplateModel();
		Predicate<Object> p = (t) -> t == null;
		if (isAddNewStatus()) {
			template.setCreateOrgId(getOrgId());
			template.setCreateTime(getCurrentSysTime());
			template.setCreatorId(getUserId());
			template.setVersionNumber((BigDecimal) getValueOnModel("versionNumber"));
			// 版本状态属性
			template.setVersionStatus((String) getValueOnModel("versionStatus"));
			template.setModelId(this.getModelId());

			fillBackCommonPart(p, template, true);
			
			initViewAndPage(template);

		} else {

			fillBackCommonPart(p, template, false);

		}
		template.setDataUnit((String) getValueOnModel(DATA_UNIT));
		// 父页面为底稿模板流程时回填描述
		String formid = getView().getParentView().getFormShowParameter().getFormId();
		if("bcm_papertmpl_process".equals(formid)) {
			template.setDescription(getModel().getValue("description").toString());
		}

		return template;
	}
	
	/**
	 * Default dimension values are applied first and then written back into the template model,
	 * with the working-paper flag passed to both steps.
	 */
	private void initViewAndPage(TemplateModel template) {
		boolean fromWP = getFormCustomParam("fromWorkPaper") != null;
		// 预制维度
		TemplateDimSettingUtil.setDefaultValue(this, template, getView(), fromWP);
		
		TemplateDimSettingUtil.fillBack2TemplateModel(this, template, fromWP);
	}

	private void fillBackCommonPart(Predicate<Object> p, TemplateModel template, boolean isNew) {
		RichTextEditor rap = getControl(RICH_TEXTEDITOR_AP);
		template.setUsage((String) getValueOnModel(USAGE));
		template.setName((String) getValueOnModel("name"));
		template.setNumber((String) getValueOnModel(NUMBER));
		// A null editor text keeps the template's existing description, and the merged
		// working-paper type then overrides it with the description field.
		if (rap.getText() != null) {
			template.setDescription(rap.getText());
		}
		// 合并底稿模板取描述字段的值
		if (TemplateCatalogEnum.MERGE_WP.getNumber().equals(getFormCustomParam("templatetype"))) {
			template.setDescription((String) getValueOnModel("description"));
		}
		template.setIsShowDescription((Boolean) getModel().getValue(IS_SHOW_DESCRIPTION));
		template.setIsOnlyRead((Boolean) getValueOnModel(IS_ONLY_READ));
		template.setIsCircularDefine((Boolean) getValueOnModel(IS_CIRCULAR_DEFINE));

		/* 模板权限 */
		template.setPermClass(getValueOnModel("permclass"));

		diffBackCommonPart(template, isNew);
		// The selected catalog becomes a TemplateCatalog holding just id and name; an empty field
		// yields null.
		template.setTemplateCatalog(
				defaultIfNull(
						p, getValueOnModel(TEMPLATE_CATALOG), null, (value) -> {
							TemplateCatalog catalog = new TemplateCatalog();
							DynamicObject v = (DynamicObject) value;
							catalog.setId(v.getLong("id"));
							catalog.setName(v.getString("name"));
							return catalog;
						}));
	}

	// 子类可覆盖，回填差异字段到模板
	protected void diffBackCommonPart(TemplateModel template, boolean isNew) {

	}

	/**
	 * Returns defaultValue when p accepts obj, and otherwise applies f, so f never sees a value p
	 * accepts; for example, a null catalog with a null test yields the null default.
	 */
	private <R> R defaultIfNull(Predicate<Object> p, Object obj, R defaultValue, Function<Object, R> f) {
		if (p.test(obj)) {
			return defaultValue;
		} else {
			return f.apply(obj);
		}
	}

	/**
	 * Editor text and description are reduced by stripping <br>, <p>, </p> and surrounding
	 * whitespace; "<p><br></p>" reduces to empty. A blank or null editor gives a tip when the
	 * stored description is null or blank. When the stored description has text, only a blank,
	 * non-null editor gives a tip.
	 */
	public void isEmptyDescription() {
		RichTextEditor rap = this.getControl(RICH_TEXTEDITOR_AP);
		TemplateModel template = this.getTemplateModel();
		if (template.getDescription() == null) {
			if (rap.getText() == null) {
				showTips();
			} else if (StringUtils.isEmpty(rap.getText().replaceAll("<br>", "")
					.replaceAll("<p>", "").replaceAll("</p>", "").trim())) {
				showTips();
			}

		} else {
			if ("".equals(template.getDescription().replaceAll("<br>", "")
					.replaceAll("<p>", "").replaceAll("</p>", "").trim())) {

				if (rap.getText() == null) {
					showTips();
				} else {
					String text = rap.getText().replaceAll("<br>", "").replaceAll("<p>", "").replaceAll("</p>", "").trim();
					if (StringUtils.isEmpty(text)) {
						showTips();
					}

				}
			} else {
				if (rap.getText() != null) {
					if (StringUtils.isEmpty(rap.getText().replaceAll("<br>", "").replaceAll("<p>", "")
							.replaceAll("</p>", "").trim())) {
						showTips();
					}

				}

			}

		}
	}

	/**
	 * The guard is set to "false" around the reset, so the resulting property change does not run
	 * the description check again; it is then restored to "true".
	 */
	public void showTips() {
		// @formatter:off
		getView().showTipNotification(ResManager.loadKDString("编制说明为空,不能设置为自动显示", "TemplateEditPlugin_7", "fi-bcm-formplugin", new Object[0]));
		// @formatter:on
		getPageCache().put(IS_CHANGE, FALSE);
		this.getModel().setValue(IS_SHOW_DESCRIPTION, false);
		getPageCache().put(IS_CHANGE, "true");
	}

	/**
	 * Reads the model's template sequences in descending order and takes the first row. A blank
	 * value counts as 0, so a maximum of 7 gives 8, a blank gives 1, and no rows gives 1.
	 */
	public int getCurrMaxSequence(long modelId) {
		QFilter model = new QFilter(MODEL, "=", modelId);
		QFilter[] filters = { model };
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_templateentity", SEQUENCE, filters,
				"sequence desc");
		if (dcs != null && dcs.size() > 0) {
			DynamicObject dyMaxSeq = dcs.iterator().next();
			String strSeq = dyMaxSeq.getString(SEQUENCE);
			int maxSeq = strSeq.trim().isEmpty() ? 0 : Integer.parseInt(strSeq);
			return maxSeq + BigDecimal.ONE.intValue();
		} else {
			return BigDecimal.ONE.intValue();
		}
	}
}
