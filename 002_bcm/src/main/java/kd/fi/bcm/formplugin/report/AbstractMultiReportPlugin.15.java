package kd.fi.bcm.formplugin.report;

import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.template.model.BaseEntry;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.IDimension;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab,
		BeforeF7SelectListener {

	private void initEntryFieldStyle(FieldAp f7Field) {

		// BGM forms get their own margins and no fixed label width; all other apps use an 80px
		// label and the default style.
		if (ApplicationTypeEnum.BGM.getAppnum().equals(getView().getFormShowParameter().getAppId())) {
			f7Field.setFieldTextAlign("left");
			f7Field.setTextAlign("left");
			f7Field.setAlignSelf("center");
			f7Field.setWidth(new LocaleString("250px"));
			Style style = new Style();
			Margin margin = new Margin();
			margin.setLeft("30px");
			margin.setBottom("22px");
			style.setMargin(margin);
			f7Field.setStyle(style);
		} else {
			// 设置布局样式
			f7Field.setFieldTextAlign("left");
			f7Field.setTextAlign("left");
			f7Field.setAlignSelf("center");
			f7Field.setLabelWidth(new LocaleString("80px"));
			f7Field.setWidth(new LocaleString("250px"));
			f7Field.setStyle(getDefaultStyle());
		}

	}

	private void addF7Items(List<? extends BaseEntry> entries, boolean locked, Consumer<EntryFieldAp> consumer) {
		BasedataField basedata = new BasedataField();
		for (BaseEntry entry : entries) {

			EntryFieldAp f7Field = new EntryFieldAp();
			f7Field.setQuickAddNew(false);

			basedata = new BasedataField();
			basedata.setViewDetail(false);

			f7Field.setName(new LocaleString(entry.getDimension().getName()));
			f7Field.setLabelDirection("h");
			f7Field.setKey(sugarF7Key(entry.getDimension().getMemberEntityNumber(),entry.getDimension().getNumber()));

			initEntryFieldStyle(f7Field);
			if (locked) {
				f7Field.setLock("new,edit,view");
			}
			// Under CSTE the currency and process fields are always locked, even when locked is
			// false.
			if (isCSTE() && (DimTypesEnum.CURRENCY.getNumber().equals(entry.getDimension().getNumber())
					|| DimTypesEnum.PROCESS.getNumber().equals(entry.getDimension().getNumber()))) {
				f7Field.setLock("new,edit,view");
			}
			basedata.setKey(entry.getDimension().getMemberEntityNumber());

			basedata.setBaseEntityId(entry.getDimension().getMemberEntityNumber());
			f7Field.setField(basedata);
			consumer.accept(f7Field);
		}
	}

	private void addF72defaultDisplayField(TreeMap<Integer, EntryFieldAp> defaultDisplayField) {
		Set<PositionInfo> infos = getSpreadModel().getAreaManager().getPostionInfoSet();
		// Only the first position that has a variable dimension adds a field. Its key, size + 1,
		// puts it after the fields already in the map.
		for (PositionInfo positionInfo : infos) {

			if (positionInfo.getVarDimension() != null) {
				defaultDisplayField.put(defaultDisplayField.size() + 1,
						createVarDim(positionInfo.getVarDimension()));
				break;
			}

		}
	}

	private EntryFieldAp createVarDim(IDimension dimension) {
		String memberEntity = DimEntityNumEnum.getEntieyNumByNumber(dimension.getNumber());
		// Side effect: the page cache records the variable dimension's member entity, and a later
		// call overwrites it.
		getPageCache().put("vardimension", memberEntity);
		EntryFieldAp f7Field = new EntryFieldAp();
		f7Field.setQuickAddNew(false);

		BasedataField basedata = new BasedataField();
		basedata.setViewDetail(false);

		f7Field.setName(new LocaleString(dimension.getName()));
		f7Field.setLabelDirection("h");
		f7Field.setKey(sugarF7Key(memberEntity, dimension.getNumber()));

		initEntryFieldStyle(f7Field);
		basedata.setKey(memberEntity);

		basedata.setBaseEntityId(memberEntity);
		f7Field.setField(basedata);

        return f7Field;
	}

	@Override
	public void onGetControl(OnGetControlArgs args) {
		String ctrlKey = args.getKey();
		// Keys ending in "_id" are skipped so only the visible member field of a dimension gets a
		// runtime F7 control.
		if (checkControlKeyPrefix(getView(), ctrlKey) && !ctrlKey.endsWith("_id")) {
			// The intercompany field gets a plain base-data F7 limited to this model and its
			// member range, not the single-member F7 the other dimensions use.
			if (DimEntityNumEnum.INTERCOMPANY.getEntityNum().equals(ctrlKey)) {
				BasedataEdit bsEdit = getBosF7(ctrlKey);
				bsEdit.addBeforeF7SelectListener(beforeEvt -> {
					// Same save-before-switch rule as commonSelect: if there are unsaved changes
					// and auto-save applies, the first open is cancelled and a save prompt is
					// shown. The flag lets the next open go through and is then cleared.
					if (isTrueFlagInCache("isIgnoreChangeSaved") || !(isModified())) {
						beforeEvt.getFormShowParameter().setCaption(getDimName(ctrlKey));
						removeCache("isIgnoreChangeSaved");
					} else if (needAutoSave()) {
						showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16", "fi-bcm-formplugin", new Object[0]),
								"beforeChangeMember_confirmSave");
						beforeEvt.setCancel(true);
						cacheTrueOrFalseFlag("isIgnoreChangeSaved", true);
					}
				});
				args.setControl(bsEdit);
				return;
			}
			String dimNumber = getDimNumberByCtrlKey(ctrlKey);
			BasedataEdit bsEdit = updateBasedataEdit(ctrlKey, dimNumber);
			args.setControl(bsEdit);
		} else if ("show_more".equals(ctrlKey) || "show_less".equals(ctrlKey)) {
			ButtonAp btnMore = new ButtonAp();
			btnMore.setKey(ctrlKey);
			btnMore.setForeColor("#0000ff");
			btnMore.setButtonStyle(1);
			args.setControl(btnMore.buildRuntimeControl());
		} else if ("shortcut_select".equals(ctrlKey)) {
			ComboEdit combo = new ComboEdit();
			combo.setFieldKey("shortcut_select");
			combo.setKey(ctrlKey);
			combo.setModel(getModel());
			combo.setView(getView());
			combo.setFieldKey(ctrlKey);
			args.setControl(combo);
		}
	}

	private BasedataEdit getBosF7(String ctrlKey) {
		BasedataEdit bsEdit = new BasedataEdit();
		bsEdit.setKey(ctrlKey);
		bsEdit.setModel(getModel());
		bsEdit.setView(getView());
		bsEdit.setFieldKey(ctrlKey);
		QFilter qFilter = new QFilter("model", "=", getModelId());
		Set<Long> range = getAllMemberByRange(ctrlKey);
		qFilter.and(new QFilter("id", "in", range));
		bsEdit.setQFilter(qFilter);
		return bsEdit;
	}

	private String getDimNumberByCtrlKey(String ctrlKey) {
		String dimNumber = SysDimensionEnum.getDimNumberByMemberTreefrom(ctrlKey);
		// Falls back to the text after the last underscore, e.g. "a_b" gives "b"; a key with no
		// underscore is returned whole.
		return dimNumber != null ? dimNumber : ctrlKey.substring(ctrlKey.lastIndexOf("_") + 1);
	}



    /**
     * Runs before each member F7 opens. It asks about saving unsaved data, then narrows the
     * selectable members by dimension.
     */
    private void commonSelect(BeforeF7SelectEvent event, String ctrlKey) {
		// If the data is modified but needAutoSave() is false, neither branch runs and the F7
		// opens without a prompt.
		if (isTrueFlagInCache("isIgnoreChangeSaved") || !(isModified())) {
			event.getFormShowParameter().setCaption(getDimName(ctrlKey));
			removeCache("isIgnoreChangeSaved");
		} else if (needAutoSave()) {
			showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16", "fi-bcm-formplugin", new Object[0]),
					"beforeChangeMember_confirmSave");
			event.setCancel(true);
			cacheTrueOrFalseFlag("isIgnoreChangeSaved", true);
		}

		FormShowParameter formShowParameter = event.getFormShowParameter();
		// This caption replaces any dimension-name caption set above.
		formShowParameter.setCaption(ResManager.loadKDString("成员选择", "AbstractMultiReportPlugin_70", "fi-bcm-formplugin", new Object[0]));
		BasedataEditSingleMemberF7 bdEdit = (BasedataEditSingleMemberF7) event.getSource();
		QFilter modelFilter = new QFilter("model", "=", bdEdit.getModelId());
		QFilter numberFilter = new QFilter("number", "=",
				QueryDimensionServiceHelper.getDimNumberEgnoreCase(bdEdit.getDimNumber(), bdEdit.getModelId()));
		DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,memberform",
				new QFilter[] { modelFilter, numberFilter });
		// If no dimension matches the number in this model, the F7 keeps its prior id, dseq and
		// entity.
		if (dimObj != null) {
			bdEdit.setDimId(dimObj.getLong("id"));
			bdEdit.setF7Value(dimObj.getInt("dseq"));
			bdEdit.setEntity(dimObj.getString("memberform"));
		}
		if (isVarDimension(ctrlKey)) {
			bdEdit.setQFilter(new QFilter("model", "=", getModelId()));
		} else if ("bcm_entitymembertree".equals(ctrlKey)) {
			Set<Long> range = getAllMemberByRange(ctrlKey);
			Set<Long> orgIdsByTemplate = QueryMemberDetailsHelper.getOrgIdsByTemplate(getTemplateId(),
					String.valueOf(getTemplateModel().getModelId()));
			// Entity choices are the members in range that are also organisations of the current
			// template.
			range.retainAll(orgIdsByTemplate);
			// Exchange-rate members are never offered; under CSTE only members with isleaf '0' are
			// offered as well.
			QFilter dis = new QFilter("id", "in", range).and(new QFilter("isexchangerate", "=", '0'));
			if (isCSTE()) {
				dis.and(new QFilter("isleaf", "=", '0'));
			}
			QFilter customFilter = bdEdit.getCustomFilter();
			customFilter.and(dis);
		} else {
			Set<Long> range = getAllMemberByRange(ctrlKey);
			QFilter customFilter = bdEdit.getCustomFilter();
			customFilter.and(new QFilter("id", "in", range));
			if ("bcm_periodmembertree".equals(ctrlKey)) {
				// The relative period members are left out, so only concrete periods can be
				// picked.
				customFilter.and(new QFilter("number", "<>", "CurrentPeriod"));
				customFilter.and(new QFilter("number", "<>", "LastPeriod"));
			} else if ("bcm_currencymembertree".equals(ctrlKey)) {
				DynamicObject org = getRealOrg(getCurrentOrgInfo().p1);
				// PC is hidden for real orgs whose level is 1 or 2; it stays hidden if the org
				// cannot be resolved.
				if (org != null && org.getInt("level") < 3) {
					customFilter.and(new QFilter("number", "!=", "PC"));
				}
			}
		}
	}

	private BasedataEdit updateBasedataEdit(String f7Key, String dimNumber) {
		// Entity uses the CUSTOM single-F7 type; every other dimension uses ROOT.
		SingleF7TypeEnum type = DimTypesEnum.ENTITY.getNumber().equals(dimNumber) ? SingleF7TypeEnum.CUSTOM
				: SingleF7TypeEnum.ROOT;
		BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(getView(), getModel(),
				getModelId(), dimNumber, f7Key, selectEvt -> commonSelect(selectEvt, f7Key), false, type);
		QFilter qFilter = new QFilter("model", "=", getModelId());
		// The custom filter and the query filter start as the same model filter object.
		f7.setCustomFilter(qFilter);
		f7.setQFilter(qFilter);
		f7.setEntity(f7Key);
		f7.addAfterF7SelectListener(new AfterF7SelectListener() {
			@Override
			public void afterF7Select(AfterF7SelectEvent evt) {
				// Runs after every member pick made through this F7.
				AbstractMultiReportPlugin.this.destory();
			}
		});
		return f7;
	}

	protected void specialFilter(String ctrlKey, ListShowParameter param) {
	}

	@Override
	public void click(EventObject evt) {
		String itemKey = ((Button) evt.getSource()).getKey();
		switch (itemKey) {
		case "taskcomplete": {
			markTaskComplete(true);
			break;
		}
		case "taskcancelcomplete": {
			markCancelTaskComplete(true);
			break;
		}
		case "show_more": {
			getView().setVisible(true, "morefieldsetpanel", "show_less");
			getView().setVisible(false, "show_more");
			// The cache flag and the saved user choice record whether the extra fields panel is
			// open.
			cacheTrueOrFalseFlag("has_display_more", true);
			saveUserSelect("isShowMore",true);
			break;
		}
		case "show_less": {
			getView().setVisible(false, "morefieldsetpanel", "show_less");
			getView().setVisible(true, "show_more");
			cacheTrueOrFalseFlag("has_display_more", false);
			saveUserSelect("isShowMore",false);
			break;
		}
		default:
			break;
		}
	}

}
