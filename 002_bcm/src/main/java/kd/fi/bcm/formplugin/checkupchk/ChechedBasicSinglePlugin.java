/*
 * Drives a dialog that edits the basic information of a check formula. It loads a ChkFormulaModel
 * passed in the "checkmodel" custom parameter, fills the form from it, and keeps the template,
 * org-view scheme and year/period entry fields consistent as the user edits. On confirm it
 * validates the fields and writes them back into that model for the parent view.
 * afterCreateNewData runs setDefautValue before checkAndBuildEditPage, so a model that carries a
 * name overwrites the defaults taken from the "org" and "temp" parameters. Validation throws
 * KDBizException, which click turns into a tip while the dialog stays open.
 */
package kd.fi.bcm.formplugin.checkupchk;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;
import kd.fi.bcm.business.chkcheck.model.MultiTemplateModel;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.YearScopeEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckTempMatchRuleEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.EffectiveYearPeriodUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 新增校验公式基础信息单
 * 
 */
public class ChechedBasicSinglePlugin extends AbstractBaseFormPlugin {

	/**
	 * Keys of the year, period and year-scope columns in the entry grid named by entryentity;
	 * propertyChanged and beforeF7Select compare changed property names against them.
	 */
	private static final String year = "yearcol";
	private static final String period = "periodcol";
	private static final String yearscope="yearscopecol";
	private static final String entryentity = "entryentity";

	@Override
	public void initialize() {
		super.initialize();
		BasedataEdit template = getControl("template");// 模板
		BasedataEdit multitemplate = getControl("multitemplate");// 多模板
		// One filter serves both template F7s: it limits them to the current model's templates and
		// drops the MSN template type, whose type is compared as a string.
		QFilter filter = new QFilter("model", "=", getModelId());
		filter.and("templatetype", "!=", TemplateTypeEnum.MSN.getType() + "");
		template.setQFilter(filter);
		multitemplate.setQFilter(filter);		
		// Registers the org field as a COMMON single-member F7 before the base class builds the
		// single-member F7s.
		Map<String,SingleF7TypeEnum> map=new HashMap<>(16);
		asMapF7toType(Lists.newArrayList("org"), SingleF7TypeEnum.COMMON, map);
		initSingleMemberF7(map);
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Of these two buttons, click only has a branch for btn_confirm.
		this.addClickListeners("btn_cancel","btn_confirm");
		this.addItemClickListeners("advcontoolbarap");// 插件页面增加行的按钮
		// 添加F7选择前事件
		BasedataEdit yearcol = this.getControl(year);
		yearcol.addBeforeF7SelectListener(this);
		BasedataEdit periodCol = this.getControl(period);
		periodCol.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		setDefautValue();
		checkAndBuildEditPage();// 重启查看单据数据
		Map<String, String> f7Key2Dim = new HashMap<>(16);
		f7Key2Dim.put("org", DimTypesEnum.ENTITY.getNumber());
		// Maps the org field to the entity dimension number and keeps it serialized in the page
		// cache, together with the model id, for later requests of this page.
		getPageCache().put("f7Key2Dim", toByteSerialized(f7Key2Dim));
		getPageCache().put("model", String.valueOf(getModelId()));
		if (isRPT()) {
			getView().setVisible(false, "islink");
		}
	}

	/**
	 * 查看处理
	 */
	private void checkAndBuildEditPage() {
		// 来自于列表的数据
		ChkFormulaModel model = deSerializedBytes(getFormCustomParam("checkmodel"));
		// The number is copied whenever present, even for a model with no name.
		if (model != null && StringUtils.isNotEmpty(model.getNumber()))
			getModel().setValue("number", model.getNumber());
		// 重载入查看的数据
		if (model != null && StringUtils.isNotEmpty(model.getName())) {
			getModel().setValue("number", model.getNumber());
			getModel().setValue("name", model.getName());
			getModel().setValue("allowamount", model.getAllowamount());
			getModel().setValue("chkeffecttype", model.getChkeffecttype());
			// An empty match rule falls back to IGNORE.
			getModel().setValue("tempmatchrule", StringUtils.isEmpty(model.getTempMatchRule()) ? CheckTempMatchRuleEnum.IGNORE.value : model.getTempMatchRule());
			getModel().setValue("org", model.getOrg());
			getModel().setValue("description", model.getDescription());
			getModel().setValue("islink", model.isLink());
			// Three cases: a nonzero single template sets the template and ticks untemp with the
			// match rule hidden; a multitemplate list that setDefautValue already filled ticks
			// untemp and shows the rule; otherwise untemp is off and multitemplate disabled.
			if (model.getTemplate() != 0L) {
				getModel().setValue("template", model.getTemplate());
				getModel().setValue("untemp", true);
				getView().setVisible(false, "tempmatchrule");
			} else if(getModel().getValue("multitemplate")!=null&&((DynamicObjectCollection)getModel().getValue("multitemplate")).size()>0) {
				getModel().setValue("untemp", true);
				getModel().setValue("template", null);
				getView().setVisible(true, "tempmatchrule");
			}else {
				getModel().setValue("untemp", false);
				getView().setEnable(false, "multitemplate");
				getModel().setValue("template", null);
				getView().setVisible(false, "tempmatchrule");
			}
			// When the model's umtemp flag is false, this overrides whatever the branch above
			// chose, clearing and disabling multitemplate.
			if (!model.getUmtemp()){
				getModel().setValue("untemp", false);
				getModel().setValue("multitemplate", null);
				getView().setEnable(false, "multitemplate");
				getModel().setValue("template", null);
				getView().setVisible(false, "tempmatchrule");
			}
		}

	}

	/**
	 * 设置默认值
	 */
	private void setDefautValue() {
		Object orgid = getFormCustomParam("org");
		Object temid = getFormCustomParam("temp");
		ChkFormulaModel cmodel = deSerializedBytes(getFormCustomParam("checkmodel"));
		// With no saved org-view schemes the mulcslscheme field is disabled; otherwise
		// isdistcslscheme is ticked and the saved schemes are loaded.
		if (CollectionUtils.isEmpty(cmodel.getMulCslscheme())) {
			getView().setEnable(false, "mulcslscheme");
		} else {
			getModel().setValue("isdistcslscheme", true);
			getView().setEnable(true, "mulcslscheme");
			getModel().setValue("mulcslscheme", cmodel.getMulCslscheme());
		}
		List<MultiTemplateModel> objects = new ArrayList<>(10);
		// A "temp" value that is neither Long nor Integer is read as a serialized list of
		// MultiTemplateModel.
		if (!(temid instanceof Long) && !(temid instanceof Integer)) {
			objects = deSerializedBytes(temid.toString());
		}
        // When the model has no single template (null or 0) and "temp" gave no list, the model's
        // own multi-template list is used; if that is null, untemp is ticked, template cleared,
        // org set, and the method returns before loading effective periods and the match rule.
        if(!(cmodel.get("template")!=null && (long)cmodel.get("template")!=0L) && objects.size() < 1){
            objects = cmodel.getMultiTemplate();
            if (objects == null) {
                getModel().setValue("template", null);
                getModel().setValue("untemp", true);
                getModel().setValue("org", orgid);
                return;
            }
        }
        // Entered when "temp" is not a Long or a list was found. Example: "temp" is a serialized
        // list of two entries, so the rows are rebuilt; objects is then re-read from the model, so
        // the rows come from the model's list, not from "temp".
        if (!(temid instanceof Long) || objects.size() >= 1) {
            if (temid != null && objects.size() >= 1) {
                DynamicObjectCollection doc = new DynamicObjectCollection();
                objects = cmodel.getMultiTemplate();
                for (MultiTemplateModel model : objects) {
                    // A blank bcm_chkformulasetting object supplies the row type of its
                    // multitemplate entry; each row gets a new global id and a base-data reference
                    // built from the template's base type and id.
                    DynamicObject chkSetting = BusinessDataServiceHelper.newDynamicObject("bcm_chkformulasetting");
                    DynamicObject dynamicObject = new DynamicObject(chkSetting.getDynamicObjectCollection("multitemplate").getDynamicObjectType(), DB.genGlobalLongId());
                    DynamicObject dybase = new DynamicObject(model.getBasetype(), model.getTempId());
                    dynamicObject.set("fbasedataid", dybase);
                    doc.add(dynamicObject);
                }
                // objects is the model's list here, so an empty one clears multitemplate instead
                // of setting the built rows.
                if (objects.size() < 1) {
                    getModel().setValue("multitemplate", null);
                    getModel().setValue("untemp", false);
                    getView().setVisible(false, "tempmatchrule");
                } else {
                    getModel().setValue("multitemplate", doc);
                    getModel().setValue("untemp", true);
                    getView().setVisible(true, "tempmatchrule");
                }
            }
        }else if(Long.parseLong(temid.toString())>1L && (getModel().getValue("multitemplate") == null || (getModel().getValue("multitemplate") != null && objects.size() < 1))){
            getModel().setValue("template", temid);
            getModel().setValue("untemp", true);
        }

		getModel().setValue("org", orgid);
		// 选期
		if (cmodel.get("effectivedata") != null) {
			@SuppressWarnings("unchecked")
			Map<String, Set<Long>> effectiveMap = (Map<String, Set<Long>>) cmodel.get("effectivedata");
			EffectiveYearPeriodUtil.loadEntitymember(getModel(), getPageCache(), effectiveMap);
		} else if ((long) cmodel.get("id") != 0L) {
			EffectiveYearPeriodUtil.loadEntitymember(getModel(), getPageCache(), cmodel.getId(), "bcm_chkformulasetting");
		}
		 getModel().setValue("tempmatchrule", StringUtils.isEmpty(cmodel.getTempMatchRule()) ? CheckTempMatchRuleEnum.IGNORE.value : cmodel.getTempMatchRule());

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if (key.equals("addrow")) {// 添加行
			getModel().createNewEntryRow(entryentity);

		} else if (key.equals("deleterow")) {// 删除行
			EntryGrid entryGrid = getControl(entryentity);
			// Deleting with no row selected only shows a tip.
			if (entryGrid.getSelectRows().length == 0) {
				getView().showTipNotification(ResManager.loadKDString("请选择需要删除的行。", "ChechedBasicSinglePlugin_12", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			getModel().deleteEntryRows(entryentity, entryGrid.getSelectRows());
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("btn_confirm".equals(key)) {
			// The model is deserialized again from the custom parameter; saveBasic fills this
			// copy, which is then passed to the parent before the dialog closes.
			ChkFormulaModel model = deSerializedBytes(getFormCustomParam("checkmodel"));
			try {
				saveBasic(model);
			} catch (KDBizException e) {
				getView().showTipNotification(e.getMessage());
				return;
			}
			returnDataToParent(model);
			getView().close();
		}
	}

	/**
	 * 存放基础单的信息
	 * 
	 * @param model
	 */
	private void saveBasic(ChkFormulaModel model) {
		//校验处理
		String nunmer = checkAndGetValue("number", ResManager.loadKDString("编码", "ChechedBasicSinglePlugin_0", "fi-bcm-formplugin", new Object[0])).toString();
		String name = checkAndGetValue("name", ResManager.loadKDString("名称", "ChechedBasicSinglePlugin_1", "fi-bcm-formplugin", new Object[0])).toString();
		existsFormula("number", nunmer, ResManager.loadKDString("编码", "ChechedBasicSinglePlugin_0", "fi-bcm-formplugin", new Object[0]), model.getId());
		existsFormula("name", name, ResManager.loadKDString("名称", "ChechedBasicSinglePlugin_1", "fi-bcm-formplugin", new Object[0]), model.getId());
		
		String allowamount = checkAndGetValue("allowamount", ResManager.loadKDString("容差", "ChechedBasicSinglePlugin_2", "fi-bcm-formplugin", new Object[0])).toString();
		String chkeffecttype = checkAndGetValue("chkeffecttype", ResManager.loadKDString("校验影响", "ChechedBasicSinglePlugin_3", "fi-bcm-formplugin", new Object[0])).toString();
		
		
		String tempmatchrule = checkAndGetValue("tempmatchrule", ResManager.loadKDString("模板匹配规则", "ChechedBasicSinglePlugin_4", "fi-bcm-formplugin", new Object[0])).toString();

		
		
		//数据存储
		model.setNumber(nunmer);
		model.setName(name);
		// The tolerance is stored as a double parsed from the field's text form.
		model.setAllowamount(Double.parseDouble(allowamount));
		model.setChkeffecttype(chkeffecttype);
		model.setModelId(getModelId());
		DynamicObject org = (DynamicObject) checkAndGetValue("org", ResManager.loadKDString("创建组织", "ChechedBasicSinglePlugin_5", "fi-bcm-formplugin", new Object[0]));
		model.setOrg(org.getLong("id"));
		boolean untemp = (Boolean) getModel().getValue("untemp");
		List<MultiTemplateModel> multitemplate = new ArrayList<>(10);
		// With untemp ticked the multitemplate collection must have at least one row; each row
		// becomes a MultiTemplateModel holding the template's id, number, row type and base-data
		// type.
		if (untemp) {
			DynamicObjectCollection template = (DynamicObjectCollection) checkAndGetValue("multitemplate", ResManager.loadKDString("模板", "ChechedBasicSinglePlugin_6", "fi-bcm-formplugin", new Object[0]));
			for (DynamicObject dy : template) {
				MultiTemplateModel multiTemplateModel = new MultiTemplateModel(dy.getLong("fbasedataid.id"), dy.getString("fbasedataid.number"));
				multiTemplateModel.setType(dy.getDynamicObjectType());
				multiTemplateModel.setBasetype(dy.getDynamicObject("fbasedataid").getDynamicObjectType());
				multitemplate.add(multiTemplateModel);
			}
			getView().getParentView().getFormShowParameter().setCustomParam("aa", 11);
			getView().getFormShowParameter().getCustomParams().put("temp", 0L);
			model.setUmtemp(true);
			model.setTempMatchRule(tempmatchrule);
		} else {
			model.setUmtemp(false);
			model.setTempMatchRule(CheckTempMatchRuleEnum.IGNORE.value);
		}
		model.setMultiTemplate(multitemplate);
		// The single template is always zeroed, so templates are saved only through the
		// multi-template list.
		model.setTemplate(0L);// 单模板重置为0

		boolean isdistcslscheme = (boolean) getModel().getValue("isdistcslscheme");
		// With isdistcslscheme ticked at least one org-view scheme is required; otherwise an empty
		// collection is saved.
		if (isdistcslscheme) {
			model.setIsdistcslscheme(true);
			DynamicObjectCollection mulcslscheme = (DynamicObjectCollection) checkAndGetValue("mulcslscheme", ResManager.loadKDString("适用组织视图", "ChechedBasicSinglePlugin_11", "fi-bcm-formplugin", new Object[0]));
			model.setMulCslscheme(mulcslscheme);
		} else{
			model.setMulCslscheme(new DynamicObjectCollection());
		}
		model.setDescription(getModel().getValue("description").toString());
		model.setIsLink(Boolean.parseBoolean(getModel().getValue("islink").toString()));
		// 保存维度成员
		model.put("effectivedata", EffectiveYearPeriodUtil.saveEffectiveInfo(getModel()));
        // The effective range's string form may not exceed 1000 characters; a longer selection is
        // rejected, and although the model fields were already set, click does not return this
        // model to the parent.
        if (model.get("effectivedata")!=null && model.get("effectivedata").toString().length()>1000){
            throw new KDBizException(ResManager.loadKDString("请总结精简所选范围。", "ChechedBasicSinglePlugin_7", "fi-bcm-formplugin", new Object[0]));
        }
		// 保存期间信息
		model.setPeriodTxt(EffectiveYearPeriodUtil.buildPeriodTxt(getModel(), model.getModelId()));
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// Turning untemp off clears and disables multitemplate and hides the match rule; turning
		// it on enables and shows them.
		if ("untemp".equals(key)) {
			boolean untemp = (boolean) e.getChangeSet()[0].getNewValue();
			if (!untemp) {
				getModel().setValue("multitemplate", null);
				getView().setEnable(false, "multitemplate");
				getView().setVisible(false, "tempmatchrule");
			} else {
				getView().setEnable(true, "multitemplate");
				getView().setVisible(true, "tempmatchrule");
			}
		} else if (period.equals(key)) {
			// The cached "periodIds" map is keyed by entry row index; a period change discards the
			// entry for the current row.
			String periodIdsStr = getPageCache().get("periodIds");
			if (periodIdsStr != null) {
				Map<Integer, Set<Long>> map = deSerializedBytes(periodIdsStr);
				map.remove(getModel().getEntryCurrentRowIndex(entryentity));
				getPageCache().put("periodIds", toByteSerialized(map));
			}
		}else if("isdistcslscheme".equals(key)) {
			// Unticking isdistcslscheme clears the selected schemes and disables the field.
			boolean isdistcslscheme = (boolean) e.getChangeSet()[0].getNewValue();
			if(isdistcslscheme) {
				getView().setEnable(true, "mulcslscheme");
			}else {
				getModel().setValue("mulcslscheme", null);
				getView().setEnable(false, "mulcslscheme");
			}
		}
		// Read for every change but used only by the year and year-scope branches below.
		int index = getModel().getEntryCurrentRowIndex(entryentity);
		if (year.equals(key)) {// 期间、年控制紧缩
			// A year filled into an empty cell sets the scope to THISYEAR; a cleared year sets it
			// to ALLYEAR.
			if (e.getChangeSet()[0].getOldValue() == null) {
				getModel().setValue(yearscope, YearScopeEnum.THISYEAR.getValue(), index);
				getView().updateView(yearscope, index);
			}
			if (e.getChangeSet()[0].getNewValue() == null) {
				getModel().setValue(yearscope, YearScopeEnum.ALLYEAR.getValue(), index);;
				getView().updateView(yearscope, index);
			}

		}
		if (yearscope.equals(key)) {// 期间、年控制紧缩
			// A scope change on a row without a year is forced back to ALLYEAR; choosing ALLYEAR
			// on a row with a year clears the year.
			if (getModel().getEntryRowEntity(entryentity, index).get(year) == null) {
				getModel().setValue(yearscope, YearScopeEnum.ALLYEAR.getValue(), index);;
				getView().updateView(yearscope, index);
			} else if(YearScopeEnum.ALLYEAR.getValue().equals(e.getChangeSet()[0].getNewValue())) {
				getModel().setValue(year, null, index);;
				getView().updateView(year, index);
			}
		}
	}

	/**
	 * 存在校验
	 */
	private void existsFormula(String prop, String value, String name, long id) {
		// Looks for another bcm_chkformulasetting record of the current model with the same value;
		// the id filter excludes the formula itself, and a new formula passes id 0.
		boolean is = QueryServiceHelper.exists("bcm_chkformulasetting", new QFilter[] {
				new QFilter("model", "=", getModelId()),
				new QFilter(prop, "=", value),
				new QFilter("id", "!=", id),
		});
		if (is) {
			throw new KDBizException(String.format(ResManager.loadKDString("当前体系已存在该%s。", "ChechedBasicSinglePlugin_8", "fi-bcm-formplugin", new Object[0]), name));
		}

	}

	/**
	 * 校验和获取值
	 * 
	 * @param sign
	 * @param name
	 */
	private Object checkAndGetValue(String sign, String name) {
		// The name is multilingual: it must have a non-empty value in the current locale with no
		// space, e.g. "Cash check" is rejected; the locale string is returned rather than the
		// whole value.
		if ("name".equals(sign)) {
			OrmLocaleValue nameValue = (OrmLocaleValue) getModel().getValue(sign);
			if (MapUtils.isNotEmpty(nameValue) && StringUtils.isNotEmpty(nameValue.getLocaleValue())) {
				if (nameValue.getLocaleValue().contains(" ")) {
					throw new KDBizException(ResManager.loadKDString("名称中不能包含空格。", "ChechedBasicSinglePlugin_10", "fi-bcm-formplugin", new Object[0]));
				}
				return nameValue.getLocaleValue();
			} else {
				throw new KDBizException(String.format(ResManager.loadKDString("请填写%s。", "ChechedBasicSinglePlugin_9", "fi-bcm-formplugin", new Object[0]), name));
			}

		}
		// Any other field is missing when null or its string form is empty; a Boolean false passes
		// because it prints as "false".
		if (getModel().getValue(sign) == null || StringUtils.isEmpty(getModel().getValue(sign).toString())) {
			throw new KDBizException(String.format(ResManager.loadKDString("请填写%s。", "ChechedBasicSinglePlugin_9", "fi-bcm-formplugin", new Object[0]), name));
		}
		// Collection fields also need at least one row.
		if (getModel().getValue(sign) instanceof DynamicObjectCollection && ((DynamicObjectCollection) getModel().getValue(sign)).size() < 1) {
			throw new KDBizException(String.format(ResManager.loadKDString("请填写%s。", "ChechedBasicSinglePlugin_9", "fi-bcm-formplugin", new Object[0]), name));
		}
		return getModel().getValue(sign);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		super.beforeF7Select(event);
		String name = event.getProperty().getName();
		// Only the year and period columns are delegated; other F7s keep the base behaviour.
		if (year.equals(name) || period.equals(name)) {
			EffectiveYearPeriodUtil.beforeF7Select(event, getModelId(), name, getModel(), getPageCache());
		}
	}

	@Override
	protected void initBasedataEditSingleMemberF7(String f7Key,BasedataEditSingleMemberF7 f7){
		// For the Entity F7 adds isShowCslScheme=false to its custom data, creating the map only
		// when absent so existing entries stay.
		if(f7Key.equals("Entity")) {
			Map<String, Object> customData = f7.getCustomData();
			if(customData == null) {
				customData = new HashMap<>(16);
				f7.setCustomData(customData);
			}
			customData.put("isShowCslScheme", "false");
		}
	}
}
