/*
 * Builds a dialog where the user picks one member per dimension for a sync setting, then hands the
 * picks back to the parent form. afterCreateNewData lays out member pickers in the "flexpanelap"
 * area. For numeric data columns it adds fixed dimensions, the optional dimensions the model has,
 * and the user-defined dimensions. For any other column it adds a dimension combo and at most one
 * member picker. The picker keys are stored in the page cache under "f7key", and setDefaultValue,
 * initF7BasedataEdit, propertyChanged and actionConfirm read them from there, so the cache must be
 * written before any of them run.
 */
package kd.fi.bcm.formplugin.dimensionnew.extend;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.model.SynSetting;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.ComboEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

public class ExtendsSynSettingPlugin extends AbstractBaseFormPlugin implements DynamicPage {

	/**
	 * Dimensions that always get a picker on numeric columns; the lowercased numbers double as
	 * control keys.
	 */
	private static List<String> DIM_LIST = Lists.newArrayList(
			DimTypesEnum.ACCOUNT.getNumber().toLowerCase(),
			DimTypesEnum.CHANGETYPE.getNumber().toLowerCase(),
			DimTypesEnum.INTERCOMPANY.getNumber().toLowerCase());

	/**
	 * Kept in original case for the bcm_dimension query and lowercased only where used as control
	 * keys.
	 */
	private static List<String> DIM_LIST2 = Lists.newArrayList(
			DimTypesEnum.MYCOMPANY.getNumber(), DimTypesEnum.MULTIGAAP.getNumber(), DimTypesEnum.DATASORT.getNumber());

	/**
	 * Dimensions offered by the combo on non-data columns, before the user-defined ones are
	 * appended.
	 */
	private static List<String> UNDATA_DIM_LIST = Lists.newArrayList(
			DimTypesEnum.CHANGETYPE.getNumber().toLowerCase(),
			DimTypesEnum.INTERCOMPANY.getNumber().toLowerCase());

	/**
	 * Datatype values treated as numeric columns; any other value, null included, takes the
	 * non-data branch.
	 */
	private static List<String> NUMBER_TYPES = Lists.newArrayList(
			DataTypeEnum.DEFAULT.getOIndex(),
			DataTypeEnum.UNCURRENCY.getOIndex(),
			DataTypeEnum.CURRENCY.getOIndex(),
			DataTypeEnum.PROPORTION.getOIndex());

	@Override
	public void initialize() {
		super.initialize();
		this.addClickListeners("confirm");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Page page = getPage(getView());
		// Falls back to an empty page when none is stored for this view yet.
		page = page == null ? new Page() : page;
		Area area = new Area("flexpanelap");
		area.setShowLabel(true);
		List<String> f7key = Lists.newArrayListWithExpectedSize(16);
		String datatype = (String) getFormCustomParam("datatype");
		Map<String, String> userDefineDim= MemberReader.getUsetDefineDimNumberMapNameById(getModelId());
		if (NUMBER_TYPES.contains(datatype)) {
			// 非自定义维度列
			for (String key : DIM_LIST) {
				BaseEditElement f7 = new BaseEditElement(
						DimTypesEnum.getDimTypesEnumByNumber(key).getName(),
						key.toLowerCase(Locale.ENGLISH), DimEntityNumEnum.getEntieyNumByNumber(key));
				area.addElement(f7);
				f7key.add(key);
			}
			// Limits the existence check to the current model, so a picker is added only if this
			// model defines that dimension.
			QFilter modelQF = new QFilter("model", "=", Long.valueOf(getModelId()));
			for (String dimNum : DIM_LIST2) {
				QFilter qf1 = new QFilter("number", "=", dimNum);
				if (QueryServiceHelper.exists("bcm_dimension",new QFilter[]{modelQF,qf1})) {
					BaseEditElement f7 = new BaseEditElement(
							DimTypesEnum.getDimTypesEnumByNumber(dimNum).getName(),
							dimNum.toLowerCase(Locale.ENGLISH), DimEntityNumEnum.getEntieyNumByNumber(dimNum));
					area.addElement(f7);
					f7key.add(dimNum.toLowerCase(Locale.ENGLISH));
				}
			}
			//自定义维度列
			for(Map.Entry<String,String> dim:userDefineDim.entrySet()){
				BaseEditElement f7 = new BaseEditElement(dim.getValue(),dim.getKey().toLowerCase(Locale.ENGLISH), "bcm_userdefinedmembertree");
				area.addElement(f7);
				f7key.add(dim.getKey().toLowerCase());
			}
		} else {
			// 非数据列
			this.getView().setFormTitle(ResManager.getLocaleString("非数据列同步设置","ExtendsSynSettingPlugin_2","fi-bcm-formplugin"));
			List<ComboItem> items = Lists.newArrayListWithExpectedSize(16);
			for (String key : UNDATA_DIM_LIST) {
				ComboItem item = new ComboItem(new LocaleString(
						DimTypesEnum.getDimTypesEnumByNumber(key).getName()), key.toLowerCase());
				items.add(item);
			}
			//自定义维度列
			for(Map.Entry<String,String> dim:userDefineDim.entrySet()){
				ComboItem item = new ComboItem(
						new LocaleString(dim.getValue()), dim.getKey().toLowerCase());
				items.add(item);
			}
			ComboEditElement combof7 = new ComboEditElement("dimension",
					ResManager.loadKDString("维度", "ExtendsSynSettingPlugin_0", "fi-bcm-formplugin"),
					items);
			area.addElement(combof7);

			// The incoming setting decides which dimension's member picker to show when the dialog
			// opens with a previous choice.
			SynSetting synsetting = (SynSetting) deSerializedBytes((String) getFormCustomParam("synsetting"));
			// Only the first member's dimension is used, so a setting holding members of several
			// dimensions shows one picker.
			if (!CollectionUtils.isEmpty(synsetting.getMemberList())) {
				Dimension dim = synsetting.getMemberList().get(0).getDimension();
				BaseEditElement f7 = new BaseEditElement(ResManager.loadKDString("成员", "ExtendsSynSettingPlugin_1", "fi-bcm-formplugin"),
						dim.getNumber().toLowerCase(Locale.ENGLISH),
						DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()));
				area.addElement(f7);
				f7key.add(dim.getNumber().toLowerCase(Locale.ENGLISH));
			}
		}
		// Label width and vertical label direction are applied after all elements exist, covering
		// both branches alike.
		for (Element element : area.getElementListList()) {
			element.setLabelWidth(new LocaleString("140px"));
			element.setLabelDirection("v");
		}
		// Written before updatePage, initF7BasedataEdit and setDefaultValue, all of which read
		// this key list back.
		getPageCache(getView()).put("f7key", ObjectSerialUtil.toByteSerialized(f7key));
		page.addArea(area);
		setPage(getView(), page);
		page.updatePage(getView());
		initF7BasedataEdit();
		setDefaultValue(datatype);

	}

	/**
	 * 填充默认值
	 */
	private void setDefaultValue(String datatype) {
		// Each cached picker key is looked up as a dimension number in the incoming setting, and a
		// match fills that picker with the member id.
		SynSetting synsetting = (SynSetting) deSerializedBytes((String) getFormCustomParam("synsetting"));
		@SuppressWarnings("unchecked")
		List<String> f7key = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache(getView()).get("f7key"));
		if (!CollectionUtils.isEmpty(synsetting.getMemberList())) {
			for (String key : f7key) {
				Member member = synsetting.getMemberByDimNumber(key);
				if (member != null) {
					this.setValue(key, member.getId());
				}
			}
			// On non-data columns the combo is also set to the first member's dimension, matching
			// the picker built for that dimension.
			if (!NUMBER_TYPES.contains(datatype)) {
				this.setValue("dimension", synsetting.getMemberList().get(0).getDimension().getNumber().toLowerCase());
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// Swaps the single member picker to the newly chosen dimension.
		if (key.equals("dimension")) {
			String newValue = ((String) e.getChangeSet()[0].getNewValue()).toLowerCase();
			// The old combo value is the key of the previous picker; it is null on the first
			// choice, when there is nothing to remove.
			String oldValue = (String) e.getChangeSet()[0].getOldValue();
			// A fresh list replaces the cache, so only the new picker's key is read back on
			// confirm.
			List<String> f7key = Lists.newArrayListWithExpectedSize(16);
			Page page = getPage(getView());
			for (Area area : page.getAreaList()) {
				if (area.getSign().equals("flexpanelap")) {
					if (null != oldValue) {
						area.removeElememt(oldValue);
					}
					BaseEditElement f7 = new BaseEditElement(ResManager.loadKDString("成员", "ExtendsSynSettingPlugin_1", "fi-bcm-formplugin"), newValue,
							DimEntityNumEnum.getEntieyNumByNumber(newValue));
					f7.setLabelDirection("v");
					area.addElement(f7);
					f7key.add(newValue);
					this.addClickListeners(newValue);
				}
			}
			getPageCache(getView()).put("f7key", ObjectSerialUtil.toByteSerialized(f7key));
			setPage(getView(), page);
			page.updatePage(getView());
			// Re-run so the newly added picker key gets its F7 type.
			this.initF7BasedataEdit();
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "confirm":
			this.actionConfirm();
			break;
		}
	}

	/**
	 * button event
	 */
	private void actionConfirm() {
		@SuppressWarnings("unchecked")
		List<String> f7key = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache(getView()).get("f7key"));
		SynSetting synSetting = new SynSetting();
		// 获得成员，如果为空，则不处理
		for (String key : f7key) {
			DynamicObject obj = (DynamicObject) this.getValue(key);
			if (obj == null) {
				continue;
			}
			Member member = new Member();
			member.setId(obj.getLong("id"));
			member.setName(obj.getString("name"));
			member.setNumber(obj.getString("number"));
			Dimension dimension = new Dimension();
			// The member's dimension is read from dimension.* properties of the selected object,
			// not from the picker key.
			dimension.setId(obj.getLong("dimension.id"));
			dimension.setName(obj.getString("dimension.name"));
			dimension.setNumber(obj.getString("dimension.number"));
			member.setDimension(dimension);
			synSetting.addMember(member);
		}
		// The setting is returned before the view closes.
		this.returnDataToParent(synSetting);
		this.getView().close();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		// Passes isShowCslScheme=false to the F7 form opened by these pickers.
		beforeF7SelectEvent.getFormShowParameter().setCustomParam("isShowCslScheme", "false");
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		// Only controls whose key appears in the cached dimension keys get the before-select
		// listener.
		if (getDimKeysFromCache().containsKey(e.getKey())) {
			((BasedataEditSingleMemberF7) e.getControl()).addBeforeF7SelectListener(this::beforeF7Select);
		}
	}

	/**
	 * 初始化F7控件
	 */
	@SuppressWarnings("unchecked")
	private void initF7BasedataEdit() {
		List<String> f7key = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache(getView()).get("f7key"));
		Map<String, SingleF7TypeEnum> map = new HashMap<>();
		// Every cached picker key is mapped to the CUSTOM F7 type before the pickers are
		// initialised.
		asMapF7toType(f7key, SingleF7TypeEnum.CUSTOM, map);
		initSingleMemberF7(map);
	}
	
}
