/*
 * Drives the main page for editing one check formula setting. It embeds three child forms (basic
 * info, report spread and formula) and hands each a serialized copy of the working
 * ChkFormulaModel. It keeps that model in the page cache under "checkmodel", plus a snapshot under
 * OLD_CHEKCMODEL that is used to detect unsaved edits. Toolbar clicks become CommandParam messages
 * sent with sendMsg, and replies arrive in dealMsg. The "saveModel" reply leads to saveModel,
 * which builds the bcm_chkformulasetting record, fills its derived formula text, and replaces the
 * stored row inside one transaction.
 */
package kd.fi.bcm.formplugin.checkupchk;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;
import kd.fi.bcm.business.chkcheck.model.MultiTemplateModel;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.formplugin.util.EffectiveYearPeriodUtil;

public class CheckedSetMainPlugin extends AbstractBaseFormPlugin implements MainPage {

	/**
	 * Memo of the working model, filled lazily by getChkFormulaModel. cacheChkFormulaModel writes
	 * only the page cache, so once this field is set it is what getChkFormulaModel returns for the
	 * life of this instance.
	 */
	protected ChkFormulaModel checkmodel;
	
	/**
	 * Page cache key for the serialized model as it was at open time or at the last successful
	 * save. The close logic compares the current serialized model against it; the literal
	 * "oldCheckModel" used in itemClick is the same key.
	 */
	private static final String OLD_CHEKCMODEL="oldCheckModel";
	
	/**
	 * These three localized labels are passed to writeOperationLog in saveModel: one for a new
	 * save, one for a modify save, and one for the success status.
	 */
	private String getOperationSave() {
		return ResManager.loadKDString("新增保存", "CheckedSetMainPlugin_0", "fi-bcm-formplugin", new Object[0]);
	}
	private String getOperationModifySave() {
		return ResManager.loadKDString("修改保存", "CheckedSetMainPlugin_5", "fi-bcm-formplugin", new Object[0]);
	}
	private String getOperationStstusSuccess() {
		return ResManager.loadKDString("成功", "CheckedSetMainPlugin_1", "fi-bcm-formplugin", new Object[0]);
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration, toolbar clicks would not reach itemClick.
		addItemClickListeners("toolbarap");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The three children are shown in their container tabs before the snapshot is taken, so
		// each child receives the model as it was at open time.
		showFromView("base", "bcm_checkedbasicinfo");
		showFromView("spreadpanel", "bcm_chksettingrpt");
		showFromView("formula", "bcm_checkedformula");
		getPageCache().put(OLD_CHEKCMODEL, toByteSerialized(getChkFormulaModel()));
		String operaType = (String) this.getView().getFormShowParameter().getCustomParams().get("operation");
		// For a new setting, adding a level stays disabled until the first successful save
		// re-enables it in saveModel.
		if ("add".equals(operaType))
			this.getView().setEnable(Boolean.valueOf(false), new String[] { "bar_itemaddlevel" });

		// The "org" custom param must be present and parse as a long; otherwise toString or
		// parseLong throws before any checks run.
		String orgId = getFormCustomParam("org").toString();  //获取当前组织
		// A model owned by a different organisation is shown read-only: save and add-level are
		// hidden, and closing skips the unsaved-changes prompt.
		if (!this.checkOrg(getChkFormulaModel().getOrg(), Long.parseLong(orgId))) {
			this.getView().showTipNotification(ResManager.loadKDString("非当前组织创建的勾稽关系，不允许修改。", "CheckedSetMainPlugin_2",
					"fi-bcm-formplugin", new Object[0]));
			// 隐藏按钮
			this.getView().setVisible(false, new String[] { "bar_save", "bar_itemaddlevel" });
		}
	}

	/**
	 * Gets its result in two stages: equal ids match at once; otherwise both ids are loaded from
	 * bcm_entitymembertree and their numbers are compared, with id 0 standing for the number
	 * "Entity". For example, org1 = 0 and org2 = 5 match when member 5 has the number "Entity".
	 */
	private boolean checkOrg(long org1, long org2) {  //组织是否相同，相同直接返回true  不相同 继续根据编码比较
		if(org1 == org2) {
			return true;
		}
		Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "number",
				new QFilter[] { new QFilter("id", "in", new long[] {org1,org2}) });
		if (orgs != null) {
			String number1 = org1 == 0 ? "Entity" : orgs.get(org1).getString("number");
			String number2 = org2 == 0 ? "Entity" : orgs.get(org2).getString("number");
			if (number1.equals(number2)) {
				return true;
			}
		}
		return false;
	}

	private void showFromView(String tab, String form) {
		// The child opens inside the container whose key is tab. It gets this page's custom
		// params, and its "checkmodel" param is set to the current model so that the child starts
		// from the same state.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formShowParameter.getOpenStyle().setTargetKey(tab);
		formShowParameter.setFormId(form);
		formShowParameter.setPageId(getPageIdAndCache(getPageCache(), form));
		formShowParameter.setCustomParams(getView().getFormShowParameter().getCustomParams());
		formShowParameter.setCustomParam("checkmodel", toByteSerialized(getChkFormulaModel()));
		getView().showForm(formShowParameter);
	}

	/**
	 * The modal's close is routed to closedCallBack through the action id "bcm_chkinfosubpage".
	 */
	private void showBaseInfo() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setFormId("bcm_chkinfosubpage");
		formShowParameter.setCustomParams(getView().getFormShowParameter().getCustomParams());
		formShowParameter.setCustomParam("checkmodel", toByteSerialized(getChkFormulaModel()));
		CloseCallBack cb = new CloseCallBack(this, "bcm_chkinfosubpage");
		formShowParameter.setCloseCallBack(cb);
		
		getView().showForm(formShowParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String key = closedCallBackEvent.getActionId();
		// Cancelling the modal returns no data, so nothing changes.
		if (("bcm_chkinfosubpage".equals(key)) && closedCallBackEvent.getReturnData() != null) {
			ChkFormulaModel model = (ChkFormulaModel) getReturnData(closedCallBackEvent);
			// Marks the model as edited, so that saveModel logs a modify save instead of a new
			// save.
			model.setEdit(true);
			// This comparison uses the model still in the cache, which is the state before the
			// modal. Only a real organisation change notifies the basic info child.
			if(model.getOrg() != getChkFormulaModel().getOrg()) {
				CommandParam com=new CommandParam("bcm_checkedmainpage","bcm_checkedbasicinfo","changeOrg",model);
				sendMsg(this.getView(), com);
			}
			if(model.isLink()) {
				CommandParam com=new CommandParam("bcm_checkedmainpage","bcm_checkedbasicinfo","changeLinkProcess",model);
				sendMsg(this.getView(), com);
			}
			// The returned model replaces the cached one before the template change is broadcast
			// to the report child.
			cacheChkFormulaModel(model);
			if(!model.getMultiTemplate().isEmpty()) {
				CommandParam com=new CommandParam("bcm_checkedmainpage","bcm_chksettingrpt","changeTmp",model);
				sendMsg(this.getView(), com);
			}	
		}
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// createTime is set on the memoized model, and the same object is read again for the
		// message. The write itself happens later, when a "saveModel" command arrives in dealMsg.
		if ("bar_save".equals(key)) {
			ChkFormulaModel chkFormulaModel = getChkFormulaModel();
			chkFormulaModel.setCreateTime(TimeServiceHelper.now());
			CommandParam com = new CommandParam("bcm_checkedmainpage", "bcm_checkedbasicinfo",
					"saveModel", getChkFormulaModel());
			sendMsg(getView(), com);
		}
		if ("bar_base".equals(key)) {
			showBaseInfo();
		}
		// The formula child is asked to add a level. Its answer comes back as an "addLevel"
		// command whose first param says whether to save the current setting first.
		if ("bar_itemaddlevel".equals(key)){
			CommandParam com = new CommandParam("bcm_checkedmainpage", "bcm_checkedformula",
					"addLevel");
			sendMsg(getView(), com);
		}	
		if ("bar_close".equals(key)) {
			String orgId = getFormCustomParam("org").toString();  //获取当前组织
			// Foreign-organisation models cannot be saved here, so the view closes without
			// comparing or prompting.
			if (!this.checkOrg(getChkFormulaModel().getOrg(), Long.parseLong(orgId))) {
				this.getView().close();
				return;
			}
			// A change is detected by comparing serialized strings; any difference at all leads to
			// the save prompt.
			if (!toByteSerialized(getChkFormulaModel()).equals(getPageCache().get("oldCheckModel"))) {
				this.getView().showConfirm(ResManager.loadKDString("勾稽公式已变化，是否需要保存？", "CheckedSetMainPlugin_4",
						"fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
						new ConfirmCallBackListener("closedConfirm", this));
			} else {
				// When nothing has changed, the basic info child is told the page is closing.
				CommandParam com = new CommandParam("bcm_checkedmainpage",
						"bcm_checkedbasicinfo", "closed", getChkFormulaModel());
				sendMsg(this.getView(), com);
			}
		}
	}

	/**
	 * Starts a new level that is based on the current setting. If isSaveCur is true, a save
	 * request goes out first. The model then gets an empty name, a fresh number from the code rule
	 * and id 0, so that it no longer points at the saved record. It is cached and the basic info
	 * modal opens for it.
	 */
	private void addLevel(boolean isSaveCur) {
		if(isSaveCur) {
			CommandParam com = new CommandParam("bcm_checkedmainpage", "bcm_checkedbasicinfo",
					"saveModel", getChkFormulaModel());
			sendMsg(getView(), com);
		}
		ChkFormulaModel model = getChkFormulaModel();
		model.setName("");
		model.setNumber(CodeRuleUtil.getCodeRuleNumber("bcm_chkformulasetting","createtime"));
        model.setId(0L);
        cacheChkFormulaModel(model);
        showBaseInfo();
        // This broadcast has no target form.
        CommandParam com = new CommandParam("bcm_checkedmainpage",null,"sureAddLevel");
		sendMsg(getView(), com);
	}

	@Override
	public void dealMsg(CommandParam com) {
		if ("saveModel".equals(com.getOperation())) {
			saveModel(com);
		} else if ("addLevel".equals(com.getOperation())) {
			// Parses the reply text. Any text other than a case-insensitive "true" means the
			// current setting is not saved before the level is added.
			boolean issaveCur = Boolean.parseBoolean(com.getParam().get(0).toString());
			addLevel(issaveCur);
			// Add-level stays disabled until saveModel re-enables it after the next successful
			// save.
			this.getView().setEnable(Boolean.valueOf(false), new String[] { "bar_itemaddlevel" });
		} else if ("closedConfirm".equals(com.getOperation())) {
			// A String param means the prompt is shown again, and the compare below is skipped.
			if(com.getParam().get(0) instanceof String) {
				this.getView().showConfirm(ResManager.loadKDString("勾稽公式已变化，是否需要保存？", "CheckedSetMainPlugin_4",
						"fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
						new ConfirmCallBackListener("closedConfirm", this));
				return;
			}
			// Both sides are compared through toString. Equal text closes the view; otherwise the
			// save prompt is shown.
			String newFormula = com.getParam().get(0).toString();
			String oldFormula = deSerializedBytes(getPageCache().get(OLD_CHEKCMODEL)).toString();
			if (newFormula != null && !newFormula.equals(oldFormula)) {
				this.getView().showConfirm(ResManager.loadKDString("勾稽公式已变化，是否需要保存？", "CheckedSetMainPlugin_4",
						"fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
						new ConfirmCallBackListener("closedConfirm", this));
			} else {
				this.getView().close();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void saveModel(CommandParam com) {
		if(com.getParam().get(0) instanceof String) {  //在基本信息页面中编辑并保存后校验失败，判定本次的保存失败，重新开始保存
			this.getView().showErrorNotification(com.getParam().get(0).toString());
			return;
		}
		
		ChkFormulaModel model = (ChkFormulaModel) com.getParam().get(0);
		// When the dimension combination is too large, the save stops with only a tip, and nothing
		// is written.
		if (ChkCheckServiceHelper.isCheckDimCombOver(model)) {
				getView().showTipNotification(
						ResManager.loadKDString("当前勾稽设置可能产生较多数据，在校验时会花费较长时间，建议缩小或者减少适用维度范围。",
								"CheckedSetMainPlugin_6", "fi-bcm-formplugin", new Object[0]));
				return;
		}
		
		// The "temp" custom param is either a Long template id or a serialized list of
		// MultiTemplateModel; only the list form is deserialized.
		Object temid = getFormCustomParam("temp");
		List<MultiTemplateModel> objects = new ArrayList<>();
		DynamicObjectCollection doc = new DynamicObjectCollection();
		List<MultiTemplateModel> multiTemplateModels = model.getMultiTemplate();
		if (!(temid instanceof Long)) {
			objects = (List<MultiTemplateModel>) deSerializedBytes(temid.toString());
		}
		// The empty statement is intentional: with a single Long template and no multi-templates
		// on the model, doc stays empty.
		if ((temid instanceof Long) && (!(multiTemplateModels != null && multiTemplateModels.size() > 0)))
			;
		else {
			// Templates on the model win over the custom param. Each template id is looked up by
			// number in the current model and falls back to the template's own tempId when no
			// match is found.
			if (multiTemplateModels != null && multiTemplateModels.size() > 0) {
				Map<String, Long> numberToid = this.getTempIdMap(model.getMultiTemplate());
				for (MultiTemplateModel multiTemplateModel : model.getMultiTemplate()) {
					// A blank setting object is created only to get the row type of the
					// multitemplate entry. Each row gets a new global id.
					DynamicObject chkSetting = BusinessDataServiceHelper
							.newDynamicObject("bcm_chkformulasetting");
					DynamicObject dynamicObject = new DynamicObject(
							chkSetting.getDynamicObjectCollection("multitemplate").getDynamicObjectType(),
							Long.valueOf(DB.genGlobalLongId()));
					long tid = numberToid.containsKey(multiTemplateModel.getNumber())
							? numberToid.get(multiTemplateModel.getNumber())
							: multiTemplateModel.getTempId();
					DynamicObject dybase = new DynamicObject(multiTemplateModel.getBasetype(), Long.valueOf(tid));
					dynamicObject.set("fbasedataid", dybase);
					doc.add(dynamicObject);
				}
			} else if (temid != null && objects.size() > 1) {
				for (MultiTemplateModel multiTemplateModel : objects) {
					DynamicObject chkSetting = BusinessDataServiceHelper
							.newDynamicObject("bcm_chkformulasetting");
					DynamicObject dynamicObject = new DynamicObject(
							chkSetting.getDynamicObjectCollection("multitemplate").getDynamicObjectType(),
							Long.valueOf(DB.genGlobalLongId()));
					DynamicObject dybase = new DynamicObject(multiTemplateModel.getBasetype(),
							multiTemplateModel.getTempId());
					dynamicObject.set("fbasedataid", dybase);
					doc.add(dynamicObject);
				}
			}
		}
		DynamicObject oo = model.genDynamicObject();
		// In multi-template mode the single template is cleared only when at least one template
		// row was built. Outside that mode both the single template and the rows are cleared.
		if (model.getUmtemp()) {
			if(doc.size()>0) {  // 启用多模板且已设置模板时，清空单模板
				oo.set("template", Integer.valueOf(0));
			}
			oo.set("multitemplate", doc);
		}else {
			oo.set("template", Integer.valueOf(0));
			oo.set("multitemplate", new DynamicObjectCollection());
		}
		// Each consolidation scheme row is copied with a new id and keeps its fbasedataid
		// reference; when the flag is off, the collection is emptied.
		if(model.isDistcslscheme()) {
			DynamicObjectCollection mulCslscheme = new DynamicObjectCollection();
			model.getMulCslscheme().forEach(c -> {
				DynamicObject dynamicObject = new DynamicObject(
						c.getDynamicObjectType(),
						Long.valueOf(DB.genGlobalLongId()));
				dynamicObject.set("fbasedataid", c.get("fbasedataid"));
				mulCslscheme.add(dynamicObject);
			});
			oo.set("mulcslscheme", mulCslscheme);
		}else {
			oo.set("mulcslscheme", new DynamicObjectCollection());
		}
		// These three steps read the stored record (display settings, effective rows,
		// stageallocate) and must run before the delete inside the transaction below, while the
		// old row still exists.
		this.changeFormula(getModelId(), oo);
		this.saveEffectiveInfo(oo, model);
		this.saveStageallocate(oo);
		oo.set("vrangetxt", ChkCheckServiceHelper.bulidChkScope(model));
		oo.set("vfixdimtxt", ChkCheckServiceHelper.bulidChkSuitDim(model));
		oo.set("modifier", RequestContext.getOrCreate().getUserId());
		oo.set("modifytime", TimeServiceHelper.now());

		// The old row is deleted and the new one saved in one transaction. Any throwable marks it
		// for rollback, so a failed save does not leave the record deleted.
		try (TXHandle tx = TX.required("bcm_chkformulasetting_save")) {
			try {
				BusinessDataWriter.delete(oo.getDataEntityType(), new Object[]{oo.getPkValue()});
				SaveServiceHelper.save(oo.getDataEntityType(), new Object[] { oo });
			} catch (Throwable e) {
				tx.markRollback();
				throw e;
			} 
		}
		// After a successful write, the snapshot is refreshed, so closing right away no longer
		// prompts.
		cacheChkFormulaModel(model);
		getPageCache().put(OLD_CHEKCMODEL,toByteSerialized(getChkFormulaModel()));
		this.getView().setEnable(Boolean.valueOf(true), new String[] { "bar_itemaddlevel" });
		getPageCache().remove("ismodifer");
		// Edited models log a modify save and warn that checks must be rerun; new ones log an add
		// save.
		if(model.isEdit()) {
			writeOperationLog(getOperationModifySave(), oo.getString("number"), oo.getString("name"),
					getOperationStstusSuccess());
			this.getView().showSuccessNotification(ResManager.loadKDString("勾稽公式设置已更新，需要重新执行勾稽检查才能更新检查结果。",
					"CheckedSetMainPlugin_7", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		writeOperationLog(getOperationSave(), oo.getString("number"), oo.getString("name"),
						getOperationStstusSuccess());
		this.getView().showSuccessNotification(
				ResManager.loadKDString("保存成功。", "CheckedSetMainPlugin_3", "fi-bcm-formplugin", new Object[0]));
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		// Only a Yes on the close prompt triggers a save through the basic info child. No, and any
		// other callback id, closes the view.
		if ("closedConfirm".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
			ChkFormulaModel chkFormulaModel = getChkFormulaModel();
			chkFormulaModel.setCreateTime(TimeServiceHelper.now());
			CommandParam com = new CommandParam("bcm_checkedmainpage", "bcm_checkedbasicinfo",
					"saveModel", getChkFormulaModel());
			sendMsg(getView(), com);
		} else {
			this.getView().close();
		}
	}

	/**
	 * Maps template numbers to ids within the current model. Only template types "0" and "1" with
	 * version 1.0 are included. If two templates share a number, the last one loaded wins.
	 */
	private Map<String, Long> getTempIdMap(List<MultiTemplateModel> tmps) {
		List<String> numbers = new ArrayList<>(tmps.size());
		for (MultiTemplateModel multiTemplateModel : tmps) {
			numbers.add(multiTemplateModel.getNumber());
		}
		QFilter ft = new QFilter("model", "=", Long.valueOf(getModelId()))
				.and(new QFilter("number", "in", numbers))
				.and(new QFilter("templatetype", "in", new String[] { "0", "1" })
						.and("versionnumber", "=", new BigDecimal("1.0")));
		Map<Object, DynamicObject> doc = BusinessDataServiceHelper.loadFromCache("bcm_templateentity", "id,number",
				new QFilter[] { ft });
		Map<String, Long> result = new HashMap<>();
		if (doc != null) {
			for (DynamicObject obj : doc.values()) {
				result.put(obj.getString("number"), Long.valueOf(obj.getLong("id")));
			}
		}
		return result;
	}
	
	/**
	 * 保存时，在effectivedata中获取不到数据，则判断是否修改了生效年月，若未修改，则从缓存中获取原生效年月数据到保存对象中
	 */
	@SuppressWarnings("unchecked")
	private void saveEffectiveInfo(DynamicObject oo, ChkFormulaModel model) {
		// A non-null effectivedata map means the user changed the effective periods.
		Map<String, Set<Long>> effectiveMap = (Map<String, Set<Long>>) model.get("effectivedata");
		if (effectiveMap != null) {  //修改了生效年月
			EffectiveYearPeriodUtil.saveEffectiveInfo(oo, effectiveMap);
		} else {
			Object pkValue = oo.getPkValue();
			if (pkValue != null) {
				DynamicObject chkdy = BusinessDataServiceHelper.loadSingleFromCache(pkValue,
						"bcm_chkformulasetting",
						"effective.seq, effective.applytype, effective.yearscope, effective.effectiveyear, effective.effectiveperiod");
				if (chkdy != null) {
					DynamicObjectCollection effectiveDys = chkdy.getDynamicObjectCollection("effective");
					if (!effectiveDys.isEmpty()) {
						DynamicObjectCollection effectives = oo.getDynamicObjectCollection("effective");
						DynamicObjectType effectiveType = effectives.getDynamicObjectType();
						// Each stored effective row is copied, keeping its seq, apply type and
						// year scope, and referencing its year and period by id.
						for (DynamicObject dy : effectiveDys) {
							DynamicObject effective = new DynamicObject(effectiveType);
							effective.set("seq", dy.getInt("seq"));
							effective.set("applytype", dy.getString("applytype"));
							effective.set("yearscope", dy.getString("yearscope"));
							effective.set("effectiveyear", dy.getLong("effectiveyear.id"));
							effective.set("effectiveperiod", dy.getLong("effectiveperiod.id"));
							effectives.add(effective);
						}
					}
				}
			}
		}
	}

	/**
	 * 沿用已保存记录中的stageallocate值
	 */
	private void saveStageallocate(DynamicObject oo) {
		// If no stored record exists, for example for a new setting, stageallocate is left as
		// genDynamicObject set it.
		Object pkValue = oo.getPkValue();
		String filed = "stageallocate";
		DynamicObject chkdy = BusinessDataServiceHelper.loadSingleFromCache(pkValue,
				"bcm_chkformulasetting", filed);
		if (chkdy != null) {
			oo.set(filed, chkdy.get(filed));
		}
	}

	/**
	 * Fills vformula, chineseformula and mformula from the left and right template formulas and
	 * the comparison type. Display settings of type 1 drive the Chinese and mixed forms, and type
	 * 2 drives vformula; if a type has several rows, the last one wins.
	 */
	private void changeFormula(long modelid, DynamicObject oo) {
		QFilter qFilter = new QFilter("model", "=", Long.valueOf(modelid));
		DynamicObjectCollection settings = QueryServiceHelper.query("bcm_chkdisplaysetting", "type,selectdims",
				new QFilter[] { qFilter });
		DynamicObject vSetting = null;
		DynamicObject chineseSettring = null;
		for (DynamicObject dot : settings) {
			if (dot.getInt("type") == 1) {
				chineseSettring = dot;
			}
			if (dot.getInt("type") == 2) {
				vSetting = dot;
			}
		}
		// The selected dimensions of both settings are joined after splitting on ";". With no
		// settings at all, only the account dimension is used.
		List<String> dimList = new ArrayList<>();
		if (chineseSettring != null) {
			dimList.addAll(Arrays.asList(chineseSettring.getString("selectdims").split(";")));
		}
		if (vSetting != null) {
			dimList.addAll(Arrays.asList(vSetting.getString("selectdims").split(";")));
		}
		if (dimList.isEmpty()) {
			dimList.add(DimTypesEnum.ACCOUNT.getNumber());
		}
		DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "number,shortnumber",
				new QFilter[] { qFilter });
		QFilter typeFilter = new QFilter("templatetype", "in", new String[] { "0", "1" });
		DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "number,name",
				new QFilter[] { qFilter, typeFilter });
		Map<String, Map<String, DynamicObject>> allMember = DimensionServiceHelper.queryAllDimMember(dimList, modelid,
				"shortnumber", "number", "name,number,dimension.name");
		// The right side for vformula is translated once, then appended after the left side and
		// the comparison symbol. For example, with left text L, symbol S and right text R, the
		// result is L + S + R.
		String right = ChkFormulaServiceHelper.tranFormulasQuick(oo.getString("rformulatemp"), modelid, 2, vSetting,
				dims, templates, allMember);
		String vFormula = ChkFormulaServiceHelper.tranFormulasQuick(oo.getString("lformulatemp"), modelid, 2, vSetting,
				dims, templates, allMember) + ChkFormulaServiceHelper.changeNum2Symbol(oo.getString("comparetype"))
				+ right;
		String chineseFormula = ChkFormulaServiceHelper.tranFormulasQuick(oo.getString("lformulatemp"), modelid, 1,
				chineseSettring, dims, templates, allMember) + ChkFormulaServiceHelper.changeNum2Symbol(oo.getString("comparetype"))
				+ ChkFormulaServiceHelper.tranFormulasQuick(oo.getString("rformulatemp"), modelid, 1, chineseSettring, dims, templates,
						allMember);
		// The mixed form repeats the Chinese translation with the "mix" option on both sides.
		String mixFormula = ChkFormulaServiceHelper.tranFormulasQuick(oo.getString("lformulatemp"), modelid, 1, chineseSettring, dims,
				templates, allMember, "mix") + ChkFormulaServiceHelper.changeNum2Symbol(oo.getString("comparetype"))
				+ ChkFormulaServiceHelper.tranFormulasQuick(oo.getString("rformulatemp"), modelid, 1, chineseSettring, dims, templates,
						allMember, "mix");
		oo.set("vformula", vFormula);
		oo.set("chineseformula", chineseFormula);
		oo.set("mformula", mixFormula);
	}

	/**
	 * The lookup order is the memo field, then the page cache, then the "checkmodel" custom param,
	 * and finally a new empty model. Whatever comes from the param or is newly created is also
	 * written to the page cache, so later calls find it there.
	 */
	protected ChkFormulaModel getChkFormulaModel() {
		if (this.checkmodel != null) {
			return this.checkmodel;
		}
		String serial = getPageCache().get("checkmodel");
		Predicate<String> p = t -> StringUtils.isEmpty(t);
		if (p.test(serial)) {
			serial = (String) getFormCustomParam("checkmodel");
			if (!p.test(serial)) {
				this.checkmodel = (ChkFormulaModel) deSerializedBytes(serial);
			} else {
				this.checkmodel = new ChkFormulaModel();
			}
			getPageCache().put("checkmodel", toByteSerialized(this.checkmodel));
		} else {
			this.checkmodel = (ChkFormulaModel) deSerializedBytes(serial);
		}
		return this.checkmodel;
	}

	/**
	 * This updates only the page cache and leaves the checkmodel field unchanged.
	 */
	protected void cacheChkFormulaModel(ChkFormulaModel model) {
		getPageCache().put("checkmodel", toByteSerialized(model));
	}
}
