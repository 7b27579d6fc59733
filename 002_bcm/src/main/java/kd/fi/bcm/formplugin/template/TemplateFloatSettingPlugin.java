/*
 * Edits how the float (row or column expansion) ranges of one data area of a spreadsheet template
 * are set up. When the form opens, it fills a data-area combo and loads that area's base points
 * into an entry grid, one row per dimension per float range. It also stores the whole spread model
 * as JSON in the page cache under "positioncache". Later edits live in page-cache keys: the list
 * of chosen ranges, a member list per range plus dimension number, and a top-sort setting per
 * range. Most handlers read the cached spread JSON, change it and write it back, so a change only
 * lasts once it is stored again. saveModel rebuilds the base points from the grid rows and those
 * cache keys, then hands the result to the parent view.
 */
package kd.fi.bcm.formplugin.template;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.MembSettingBaseDetail;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MembAddPositionEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SelectPageType;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.SpreadSelectTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.DynamicEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.formplugin.report.floatreport.SeqLogicImpl;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.DimensionUtil;
import kd.fi.bcm.formplugin.util.ModelUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 模板插件-浮动设置
 */
public class TemplateFloatSettingPlugin extends AbstractTemplateBasePlugin
		implements BeforeF7SelectListener, BasedataFuzzySearchListener, SubPage {

	/**
	 * Key of the display-pattern combo; setConfigInfo and setInfo read "5" as NAME, "6" as
	 * NAMEANDNUMBER and any other value as NUMBER, and the loaders write ordinal plus five.
	 */
	public static final String DISPLAYPATTERN = "displaypattern";

	private static final String PAGEID = "pageId";
	/**
	 * Key of the entry grid; each grid row is one dimension of one float range, and rows of the
	 * same range share the same selectarea value.
	 */
	private static final String entryentity = "entryentity";
	private static final String PAFETYPE = "pagetype";
	/**
	 * Page-cache key holding a JSON list of the float ranges already taken, which put2SelectAreas
	 * uses to reject overlaps.
	 */
	private static final String SELECTAREAS = "selectareas";
	private static final String SELECTAREA = "selectarea";
	/**
	 * Page-cache key holding "row" or "col"; one page supports only one float direction, and many
	 * methods pick the row or column axis from it.
	 */
	private static final String FLOATTYPE = "floattype";
	private static final String FLOATMEMTEXT = "floatmemtext";
	private static final String NEWMEMBAS = "newmembas";
	private static final String ISSEQ = "isseq";
	private static final String NEWMEMAREA = "newmemarea";
	private static final String UNFLOATMEM = "unfloatmem";
	private static final String FLOATAREA = "showfloatarea";
	private static final String FLOATAREAINDEX = "floatareaindex";
	private static final String DELETEFLOATAREA = "deletefloatarea";
	private static final String AREALISTEDIT = "arealistedit";
	private static final String ORGINDEX = "orgindex";
	private static final String ISHIDE = "ishide";
	private static final String NUMBERFROM = "numberfrom";
	private static final String ISSHOWTEXT = "isshowtext";
	private static final String ISSHOWNULL = "isshownull";

	/**
	 * Also used as a suffix: the cache key range + "sorttopsetting" holds the serialized top-sort
	 * list of that float range.
	 */
	private static final String SORTTOPSETTING = "sorttopsetting";
	private static final String ISSHOWFLOATMEMBER = "isshowfloatmember";
	private static final String FLOATCONFIGSETTING = "floatconfigsetting";

	/**
	 * Page-cache key of the working copy of the spread manager as JSON; readers must deserialize
	 * it, change the copy and put it back.
	 */
	private static final String POSITIONCACHE = "positioncache";
	/**
	 * Flag set by getSeqMem when more than one member is marked as sequence; showTipsForIsseq
	 * shows the tip once and clears it.
	 */
	private static final String SHOWTIPSISSEQ = "showtipsisseq";

	/**
	 * Sequence member memoized by getSeqMem; stays null when no member or several members are
	 * marked, so the query is repeated in those cases.
	 */
	private DimMember member;

	

	/**
	 * 初始化
	 */
	@Override
	public void initialize() {
		// The base class sets up its own state first; this class then adds listeners to controls
		// of the form.
		super.initialize();
		BasedataEdit unfloatmem = this.getControl(UNFLOATMEM);
		// Routes F7 opening on the non-float member field through beforeF7Select, which swaps in
		// the custom single-member picker.
		unfloatmem.addBeforeF7SelectListener(this);
		EntryGrid treeEntry = (EntryGrid)this.getControl(entryentity);
		// A row click decides whether the config panel can show one common setting for the
		// selected ranges.
		treeEntry.addRowClickListener(new RowClickEventListener() {

			@Override
			public void entryRowClick(RowClickEvent evt) {
				checkSelectRow(evt);	
			}
		});
		
	}
	
	/**
	 * 检查单元格选择情况,确定选中的是否是规则相同的单元格
	 * 
	 * @param evt 行选事件
	 */
	private void checkSelectRow(RowClickEvent evt) {
		// 获取单元格选择信息
		int[] rows = ((EntryGrid) evt.getSource()).getSelectRows();
		// Row indexes from getSelectRows index straight into this array, so both must come from
		// the same grid.
		DynamicObject[] dataEntities = ((EntryGrid) evt.getSource()).getEntryData().getDataEntitys();

		// With matching configs, the panel shows the first selected row, else the first grid row,
		// else the area defaults; for example, no selection and three rows shows row 0.
		if (this.checkSelectSameConfig(rows, dataEntities)) {
			if (rows.length >= 1) {
				this.updateFloatConfigSetting(dataEntities[rows[0]], null);
			} else if (dataEntities.length > 0) {
				this.updateFloatConfigSetting(dataEntities[0], null);
			} else {
				// 什么都不选
				this.updateFloatConfigSetting(null, null);
			}

		} else {
			// The selected ranges disagree, so the editable panel is swapped for the alternate
			// panel instead of showing one range's values as if they were shared.
			getView().setVisible(true, "flexpanelap11");
			getView().setVisible(false, "flexpanelap1");
		}

	}
	/**
	 * 更新浮动配置信息
	 * 
	 * @param dataEntity
	 * @param fcs        工具栏点击，用于选中全局设置时参数设置
	 */
	private void updateFloatConfigSetting(DynamicObject dataEntity, PositionInfo.FloatConfigSetting fcs) {
		getView().setVisible(false, "flexpanelap11");
		getView().setVisible(true, "flexpanelap1");
		// Fields are filled between beginInit and endInit, the same pattern confirmCallBack uses
		// when it restores values, so the loading is not handled as a user edit.
		getView().getModel().beginInit();
		showFloatAreaInfo(dataEntity, fcs);
		getView().getModel().endInit();
		// The panel is refreshed after endInit so the client sees the values set while init was
		// on.
		getView().updateView("flexpanelap1");
		getView().setVisible(true, "flexpanelap1");
	}

	/**
	 * 判断所选的行浮动配置是否相同，动态浮动区域需要
	 * 
	 * @param rows        所选单元格的行号
	 * @param dataEntities 表格实体
	 * @return
	 */
	private boolean checkSelectSameConfig(int[] rows, DynamicObject[] dataEntities) {
		// Works on a fresh copy from the cache, so nothing read here changes the stored settings.
		String spreadSerial = getPageCache().get(POSITIONCACHE);
		SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(spreadSerial);
		Set<PositionInfo> psSets = spreadManager.getAreaManager().getPostionInfoSet();
		List<Integer> floatConfigSetting = new ArrayList<Integer>(1);
		List<Integer> displayPattern = new ArrayList<Integer>(1);
		List<Boolean> isShowText = new ArrayList<Boolean>(1);
		List<Boolean> isShowNull = new ArrayList<Boolean>(1);
		List<Boolean> isShowFloatMember = new ArrayList<Boolean>(1);

		// The combo value is the index string ("1", "2", ...) that setDataList mapped to an area
		// range in "dataareamap".
		String areaRang = getModel().getValue("dataarea").toString();
		String ca = getPageCache().get("dataareamap");
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(ca, Map.class);
		// Only the PositionInfo of the current data area is checked; the others are skipped by the
		// range match.
		for (PositionInfo ps : psSets) {
			if (ps == null || !map.get(areaRang).equals(ps.getAreaRange())) {
				continue;
			}

			List<BasePointInfo> bps = ps.getBasePoints();
			// An area without base points has only its area-level settings, which count as one
			// shared config.
			if (bps == null || bps.isEmpty()) {
				return true;
			}
			// 获取动态区域信息
			if (rows != null && rows.length >= 1) {
				// 单元格选中
				for (int i = 0; i < rows.length; i++) {
					// 获取浮动区域信息
					for (BasePointInfo basePointInfo : bps) {
						// Rows whose range has no base point in the cache add nothing; if no
						// selected row matches, the lists stay empty and hasSame returns false.
						if (basePointInfo.getDynaRange().equals(dataEntities[rows[i]].getString("selectarea"))) {

							floatConfigSetting.add(basePointInfo.getFloatConfigSetting(ps).getIndex());
							displayPattern.add(basePointInfo.getFloatMemDisplayPattern(ps).getIndex());
							isShowFloatMember.add(basePointInfo.getShowFloatMember(ps));
							isShowText.add(basePointInfo.getShowFloatText(ps, false));
							isShowNull.add(basePointInfo.getShowFloatNullOrZero(ps, false));

						}
					}
				}
			} else {
				// 未选中行时取全部浮动范围
				for (BasePointInfo basePointInfo : bps) {
					floatConfigSetting.add(basePointInfo.getFloatConfigSetting(ps).getIndex());
					displayPattern.add(basePointInfo.getFloatMemDisplayPattern(ps).getIndex());
					isShowFloatMember.add(basePointInfo.getShowFloatMember(ps));
					isShowText.add(basePointInfo.getShowFloatText(ps, false));
					isShowNull.add(basePointInfo.getShowFloatNullOrZero(ps, false));
				}
			}

			// All five settings must agree; a single differing value, such as one range showing
			// NAME and another NUMBER, makes the method fall through and return false.
			if (hasSame(floatConfigSetting) && hasSame(displayPattern) && hasSame(isShowFloatMember)
					&& hasSame(isShowNull) && hasSame(isShowText)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 列表中所有值是否相同
	 * 
	 * @param list
	 * @return
	 */
	private static boolean hasSame(List<? extends Object> list) {
		// Null means no values, which is treated as not all equal.
		if (null == list) {
			return false;
		}
		// Exactly one distinct value is needed, so an empty list (zero distinct values) also gives
		// false.
		return 1 == new HashSet<Object>(list).size();
	}

	/**
	 * 进入页面显示浮动区域信息
	 * 
	 * @param entryData
	 * @param configSetting
	 */
	private void showFloatAreaInfo(DynamicObject entryData, PositionInfo.FloatConfigSetting configSetting) {

		// 获取单元格信息
		String spreadSerial = getPageCache().get(POSITIONCACHE);
		// Reads the area's stored settings from the cached copy and fills the form fields from
		// them.
		SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(spreadSerial);
		Set<PositionInfo> psSets = spreadManager.getAreaManager().getPostionInfoSet();
		String areaRang = getModel().getValue("dataarea").toString();
		String ca = getPageCache().get("dataareamap");
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(ca, Map.class);
		for (PositionInfo posio : psSets) {
			if (posio == null || !map.get(areaRang).equals(posio.getAreaRange())) {
				continue;
			}

			// 获取动态区域信息
			List<BasePointInfo> bps = posio.getBasePoints();
			// A null base-point list ends the search, leaving the fields as they were.
			if (bps == null) {
				break;
			}
			// With no float ranges the area-level values are shown; the loop below then has
			// nothing to do.
			if (bps.isEmpty()) {
				// 缺省配置
				this.setDefaultFloatConfigSetting(posio);
			}

			for (BasePointInfo basePointInfo : bps) {

				// A given setting replaces each base point's setting on this copy before its combo
				// value is written, so the combo shows the forced mode.
				if (configSetting != null) {
					// 如果是全局
					basePointInfo.setFloatConfigSetting(configSetting);
				}
				// The combo value is the enum ordinal plus one; setConfigInfo and setInfo read "1"
				// as TOTAL and any other value as PART.
				getModel().setValue(FLOATCONFIGSETTING, basePointInfo.getFloatConfigSetting().ordinal() + 1);
				// 获取浮动区域信息
				setOffsetCombox(posio);
				
				// With no grid row to show, the area defaults fill the panel and only the first
				// base point's setting reaches the combo.
				if (entryData == null) {
					this.setDefaultFloatConfigSetting(posio);
					break;
				}
				// Only the base point of the given grid row's range supplies values; other ranges
				// are skipped.
				if (!basePointInfo.getDynaRange().equals(entryData.getString("selectarea"))) {
					continue;
				}

				// A range in TOTAL mode has no values of its own, so the area-level values are
				// shown.
				if (basePointInfo.getFloatConfigSetting().getIndex() == PositionInfo.FloatConfigSetting.TOTAL
						.getIndex()) {
					// 缺省配置
					this.setDefaultFloatConfigSetting(posio);
					break;
				}

				// 赋值
				if (basePointInfo.getFloatMemDisplayPattern() != null)
					this.getModel().setValue(DISPLAYPATTERN, basePointInfo.getFloatMemDisplayPattern().ordinal() + 5);
				this.getModel().setValue(ISSHOWTEXT, basePointInfo.getShowFolatText());
				this.getModel().setValue(ISSHOWNULL, basePointInfo.getShowFolatNullOrZero());
				this.getModel().setValue(ISSHOWFLOATMEMBER, basePointInfo.getShowFloatMember());
				// Showing every float member makes the text and null-or-zero toggles meaningless,
				// so they are locked while it is on.
				if(basePointInfo.getShowFloatMember()) {
					this.getView().setEnable(false, ISSHOWTEXT,ISSHOWNULL);
				}else {
					this.getView().setEnable(true, ISSHOWTEXT,ISSHOWNULL);
				}
				
				//非引擎获取不让修改，引擎打开放开
				this.getView().setEnable(false, "offset");
				// Only the matching base point is shown; the outer break then stops after the
				// current area.
				break;
			}
			break;
		}
	}

	/**
	 * 设置默认浮动配置信息
	 * 
	 * @param posio PositionInfo位置信息
	 */
	private void setDefaultFloatConfigSetting(PositionInfo posio) {
		// The summary-way combo stores ordinal plus one, matching setInfo, where "1" means
		// SUPPORT.
		if (posio.getFloatSummaryWay() != null) {
			this.getModel().setValue("summaryway", posio.getFloatSummaryWay().ordinal() + 1);
			// Supporting summary makes the organization row or column and its range meaningless,
			// so both fields are locked.
			if (posio.getFloatSummaryWay() == PositionInfo.FloatSummaryWay.SUPPORT) {
				this.getView().setEnable(false, "orgrange", AREALISTEDIT);
			} else {
				// Without summary support the org position text is rebuilt from the stored index,
				// but only once a float type is known.
				buildAreaeditString();
			}
		} else {
			this.getView().setEnable(false, "orgrange", AREALISTEDIT);
		}

		if (posio.getFloatOrgRange() != null)
			this.getModel().setValue("orgrange", posio.getFloatOrgRange().ordinal() + 3);
		if (posio.getFloatMemDisplayPattern() != null)
			this.getModel().setValue(DISPLAYPATTERN, posio.getFloatMemDisplayPattern().ordinal() + 5);
		if (posio.getOffsetIndex() != null) {
			// Offset indexes become a comma list, e.g. [0, 2] gives "0,2", which setInfo splits
			// back into integers.
			String value = Joiner.on(",").join(posio.getOffsetIndex());
			this.getModel().setValue("offset", value);
		}
		this.getModel().setValue(ISSHOWTEXT, posio.getShowFolatText());
		this.getModel().setValue(ISSHOWNULL, posio.getShowFolatNullOrZero());
		this.getModel().setValue(ISSHOWFLOATMEMBER, posio.getShowFloatMember());
		// Same lock as in showFloatAreaInfo: with all float members shown, the text and null
		// toggles are disabled.
		if(posio.getShowFloatMember()) {
			this.getView().setEnable(false, ISSHOWTEXT,ISSHOWNULL);
		}else {
			this.getView().setEnable(true, ISSHOWTEXT,ISSHOWNULL);
		}
		// 非引擎获取不让修改，引擎打开放开
		boolean isAc = MemberReader.isExistMember(MemberReader.findModelNumberById(getModelId()), DimTypesEnum.AUDITTRIAL.getNumber(), "AutoCWP");
		this.getView().setEnable(isAc, "offset");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Drops any stale working copy so nothing from a previous session is read before the fresh
		// snapshot below.
		this.getPageCache().remove(POSITIONCACHE);
		getView().setVisible(true, "showpanel");
		getView().setVisible(false, "areapanel");
		getView().setVisible(false, "combopanel");
		getView().setVisible(false, "orglocal");
		getView().setVisible(false, "orglocal");
		this.getModel().setValue("textfield1",
				ResManager.loadKDString("浮动参数设置", "TemplateFloatSettingPlugin_33", "fi-bcm-formplugin"));
		this.getModel().setValue("textfield2", ResManager.loadKDString("浮动参数设置，可选浮动范围后，进行其设置",
				"TemplateFloatSettingPlugin_34", "fi-bcm-formplugin"));
		// "show" marks the main panel as current; beforeClosed only intercepts closing when a sub
		// panel is marked.
		this.getPageCache().put(PAFETYPE, "show");
		// The caller's selected cell range prefills the area field used when adding a float range.
		String select = (String) this.getFormCustomParam("select");
		this.getModel().setValue("area", select);

		// setDataList must run first, because loadFloatArea and checkSelectSameConfig rely on
		// "dataareamap" and the selected data-area value.
		setDataList();
		loadFloatArea();

		this.setValue("isshowseq", ConfigServiceHelper.getBoolParam(getModelId(), "CM007"));

		// 恢复初始位置单元格位置信息状态
		this.getView().setVisible(false, "flexpanelap1");
		// The snapshot is taken after loadFloatArea, and checkSelectSameConfig below reads it, so
		// this order is needed.
		this.getPageCache().put(POSITIONCACHE, JsonSerializerUtil.toJson(getSpreadModel()));

		// The config panel is only shown when the area already has a float type and its ranges
		// share one config.
		if (this.checkSelectSameConfig(null, null) && this.getPageCache().get(FLOATTYPE) != null) {
			EntryGrid treeEntry = (EntryGrid)this.getControl(entryentity);
			if (treeEntry.getEntryData().getDataEntitys().length > 0) {
				this.updateFloatConfigSetting(treeEntry.getEntryData().getDataEntitys()[0], null);
			} else {
				this.updateFloatConfigSetting(null, null);
			}
		}
		// Global switch: when off, the show-all-float-members option is hidden entirely.
		if (!ConfigServiceHelper.getGlobalBoolParam("isShowAllFloatMember")) {
			this.getView().setVisible(false, ISSHOWFLOATMEMBER);
		}

		// Loading fires no real edits, so any change mark left in the cache is cleared.
		if (this.getPageCache().get("ischanged") != null) {
			this.getPageCache().remove("ischanged");
		}
		//非引擎获取不让设置起始偏移，引擎打开放开
		if (!MemberReader.isExistMember(MemberReader.findModelNumberById(getModelId()), DimTypesEnum.AUDITTRIAL.getNumber(), "AutoCWP")) {
			this.getView().setEnable(false, "offset");
		}

	}

	/**
	 * 下拉选择框初始化
	 */
	private void setDataList() {

		// Maps the combo value ("1", "2", ...) to an area range string; it is cached as
		// "dataareamap" for all later lookups.
		Map<String, String> map = new HashMap<>(16);
		String pssch = (String) this.getView().getFormShowParameter().getCustomParam("ps");
		// The parent passes the current area as a serialized PositionInfo in the custom parameter
		// "ps".
		PositionInfo ps = (PositionInfo) deSerializedBytes(pssch);
		ComboEdit comboEdit = (ComboEdit) this.getControl("dataarea");

		List<ComboItem> items = new ArrayList<>(10);
		List<String[]> keysAndValues = new ArrayList<>(10);

		int i = 1;
		int val = 1;
		// Values are numbered in the set's iteration order; the area equal to the passed one
		// becomes the selected value, and 1 is kept when none matches.
		for (PositionInfo e : getSpreadModel().getAreaManager().getPostionInfoSet()) {
			String[] keysAndValue = new String[2];
			keysAndValue[0] = e.getAreaRange();
			keysAndValue[1] = String.valueOf(i);
			map.put(keysAndValue[1], keysAndValue[0]);
			keysAndValues.add(keysAndValue);
			if (ps.getAreaRange().equals(e.getAreaRange())) {
				val = i;
			}
			i++;
		}
		// DynamicEnum turns each [caption, value] pair into a combo item added to items.
		keysAndValues.forEach(new DynamicEnum(items));
		comboEdit.setComboItems(items);
		this.getPageCache().put("dataareamap", SerializationUtils.toJsonString(map));
		this.getModel().setValue("dataarea", val);
		// i ends one past the number of areas, so the note is shown only when there are at least
		// two areas (i = 3 for two).
		this.getView().setVisible(i > 2, new String[] { "lab_datanoti" });
	}

	/**
	 * 从模型中获取浮动区域类型.
	 * @return 浮动区域类型：row 或 col
	 */
	private String getFloatTypeFromModel() {
		// The first area that has extend info or a base point decides; areas with neither are
		// skipped, and null means no float has been set up yet.
		for (PositionInfo p : getSpreadModel().getAreaManager().getPostionInfoSet()) {
			if (p.getExtendInfo() != null) {
				return "row";
			}
			for (BasePointInfo bs : p.getBasePoints()) {
				// Direction 1 is column float and anything else row float, the same coding
				// addFloatArea and loadFloatArea use.
				if (1 == bs.getDirect()) {
					return "col";
				} else {
					return "row";
				}
			}
		}

		return null;
	}

	/**
	 * 添加浮动区域到单元格选择框
	 * 
	 * @param select 区域范围
	 */
	@SuppressWarnings("unchecked")
	public void addFloatArea(String select) {
		// 检查单元格输入
		checkCell(select);
		// 检查浮动范围是否在可选范围内，并设置浮动区域是行浮动还是列浮动
		String spreadSerial = getPageCache().get(POSITIONCACHE);
		SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(spreadSerial);
		Set<PositionInfo> psSets = spreadManager.getAreaManager().getPostionInfoSet();
		String areaRang = getModel().getValue("dataarea").toString();
		String ca = getPageCache().get("dataareamap");
		Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(ca, Map.class);
		for (PositionInfo ps : psSets) {
			if (ps == null || !map.get(areaRang).equals(ps.getAreaRange())) {
				continue;
			}

			SpreadSelectTypeEnum type0 = SpreadAreaUtil.selectedInCanFloatArea(select, ps.getStartPosition(),
					ps.getAreaRange());
			// The cached type may be out of date, so it is ignored when the grid is empty and the
			// first range can choose its direction.
			String floattype = getPageCache().get(FLOATTYPE);
			DynamicObjectCollection dcs = getModel().getEntryEntity(entryentity);
			int index = dcs.size();
			if (index == 0) {
				floattype = null;
			}
			// 如果从页面缓存中拿不出浮动配置信息(因为第一次会清空缓存)，就从模型上取
			if (floattype == null) {
				// Used when the cache has no type, for example right after the page cleared it, so
				// an existing model still fixes the direction.
				floattype = getFloatTypeFromModel();
			}
			// The selection's position against the area decides the direction: below the start
			// gives row float, to the right gives column float, and anything else is refused.
			switch (type0) {
			case LEFT_BOTTOM:
				// A page can float in one direction only, so a row range is refused once columns
				// float.
				if (StringUtils.isNotEmpty(floattype) && "col".equals(floattype)) {
					throw new KDBizException(
							ResManager.loadKDString("当前页面已经设置列浮动，只可支持列浮动。", "TemplateFloatSettingPlugin_0", "fi-bcm-formplugin"));
				}
				// 检查是否为纯上下结构
				if (TemplateFloatUtil.isCanFloatSet(2, select, ps.getAreaRange(),
						this.getSpreadModel().getAreaManager().getPostionInfoSet())) {
					getPageCache().put(FLOATTYPE, "row");
				} else {
					throw new KDBizException(ResManager.loadKDString("不是纯上下结构，不支持行浮动。", "TemplateFloatSettingPlugin_1",
							"fi-bcm-formplugin"));
				}
				break;
			case RIGHT_TOP:
				if (StringUtils.isNotEmpty(floattype) && "row".equals(floattype)) {
					throw new KDBizException(
							ResManager.loadKDString("当前页面已经设置行浮动，只可支持行浮动。", "TemplateFloatSettingPlugin_2", "fi-bcm-formplugin"));
				}
				// Direction 1 asks for a pure left-right layout before "col" is stored.
				if (TemplateFloatUtil.isCanFloatSet(1, select, ps.getAreaRange(),
						this.getSpreadModel().getAreaManager().getPostionInfoSet())) {
					getPageCache().put(FLOATTYPE, "col");
				} else {
					throw new KDBizException(ResManager.loadKDString("不是纯左右结构，不支持列浮动。", "TemplateFloatSettingPlugin_3",
							"fi-bcm-formplugin"));
				}

				break;
			default:
				throw new KDBizException(
						ResManager.loadKDString("所选范围不可设置当前区域的浮动。", "TemplateFloatSettingPlugin_4", "fi-bcm-formplugin"));
			}

			// 加入已选范围并检查重叠
			put2SelectAreas(select);
			MainEntityType maintype = this.getModel().getDataEntityType();
			EntryType entityType = (EntryType) maintype.getAllEntities().get(entryentity);
			// Read again because the switch above may have just stored the type.
			floattype = getPageCache().get(FLOATTYPE);
			Object list = null;
			AreaRangeEntry are = getAreaRangeEntryBySelectArea(ps.getAreaRange());

			// Row float takes the area's row dimensions, column float its column dimensions, each
			// becoming an entry row for this range.
			if ("row".equals(floattype)) {
				list = are.getRowDimEntries();
			} else {
				list = are.getColDimEntries();
			}

			// New rows are inserted from the old row count on, so they follow the existing ones;
			// index advances so checkEnable sets the right row.
			for (MembSettingBaseDetail dim : (List<MembSettingBaseDetail>) list) {
				DynamicObject rowObj = new DynamicObject(entityType);
				rowObj.set(SELECTAREA, select);
				rowObj.set("dim", dim.getDimension().getMemberEntityNumber());

				rowObj.set("muldim", dim.getDimension().getMemberEntityNumber());

				rowObj.set("showdim", dim.getDimension().getName());
				rowObj.set("dimnumber", dim.getDimension().getNumber());
				this.getModel().createNewEntryRow(entryentity, index, rowObj);
				checkEnable(dim.getDimension().getMemberEntityNumber(), dim.getDimension().getNumber(), index);
				index++;
			}

			// 设置页签组织浮动示例

			setOffsetCombox(ps);

			// Same direction coding as getFloatTypeFromModel: 2 for row, 1 for column.
			int direct = "row".equals(floattype) ? 2 : 1;
			BasePointInfo basePointInfo = new BasePointInfo(select, direct);
			List<BasePointInfo> basePoints = ps.getBasePoints();
			basePoints.add(basePointInfo);
			ps.setBasePoints(basePoints);
			// The new base point gets the display config of the first cached area before
			// setEntryData stores this area back into the cache.
			setNewAddFloatConfigSetting(ps);
			setEntryData(ps);
		}
		showTipsForIsseq();
	}

	/**
	 * Copies the five display settings of the first non-null PositionInfo the cached set yields
	 * into ps; a null ps copies nothing.
	 */
	private void setNewAddFloatConfigSetting(PositionInfo ps) {
		String spreadSerial = getPageCache().get(POSITIONCACHE);
		SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(spreadSerial);
		Set<PositionInfo> psSets = spreadManager.getAreaManager().getPostionInfoSet();
		for (PositionInfo positionInfo : psSets) {
			if (positionInfo == null || ps == null) {
				continue;
			}
			setPositionInfoConfig(ps, positionInfo);
			break;
		}
	}

	/**
	 * Returns the first template area-range entry whose range contains the given range; none found
	 * is a business error.
	 */
	private AreaRangeEntry getAreaRangeEntryBySelectArea(String selectarea) {
		// 找到合适的区域
		AreaRangeEntry are = null;
		for (AreaRangeEntry entity : getTemplateModel().getAreaRangeEntries()) {
			if (SpreadAreaUtil.isInArea(selectarea, entity.getAreaRange())) {
				are = entity;
				break;
			}
		}
		if (are == null) {
			throw new KDBizException(
					ResManager.loadKDString("找不到符合的区域", "TemplateFloatSettingPlugin_5", "fi-bcm-formplugin"));
		}

		return are;
	}

	/**
	 * 根据维度设置分录行内字段的可用状态
	 * 
	 * @param entity  维度实体
	 * @param dimnum  维度编码
	 * @param rownum  要设置的第几行
	 */
	private void checkEnable(String entity, String dimnum, int rownum) {
		// Adding new members is allowed only on user-defined and intercompany dimensions, and for
		// intercompany only when the template allows it.
		if (!"bcm_userdefinedmembertree".equals(entity) && !"bcm_icmembertree".equals(entity)) {
			this.getView().setEnable(false, rownum, NEWMEMBAS);
		} else if (!this.getTemplateModel().isAllowaddic() && "bcm_icmembertree".equals(entity)) {
			this.getView().setEnable(false, rownum, NEWMEMBAS);
		} else {
			this.getView().setEnable(true, rownum, NEWMEMBAS);
		}

		// May set the duplicate-sequence flag as a side effect when several members are marked as
		// sequence.
		DimMember member = this.getSeqMem();
		if (dimnum != null && member != null) {
			// Only the dimension that holds the sequence member can be marked as sequence; other
			// rows lose both the sequence and hide options.
			if (dimnum.equals(member.getDimension().getNumber())) {
				this.getView().setEnable(true, rownum, ISSEQ);
			} else {
				this.getView().setEnable(false, rownum, ISSEQ);
				this.getView().setEnable(false, rownum, ISHIDE);
			}
		} else {
			this.getView().setEnable(false, rownum, ISSEQ);
			this.getView().setEnable(false, rownum, ISHIDE);
		}
		// Hiding applies only to floating dimensions, so a non-floating row always has it
		// disabled.
		if (!(Boolean) this.getModel().getValue("isfloat", rownum))
			this.getView().setEnable(false, rownum, ISHIDE);
	}

	/**
	 * 事件监听
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Toolbar clicks reach itemClick and button or field clicks reach click.
		this.addItemClickListeners("advcontoolbarap", "toolbarap", "toolbarap1", "toolbaraporg");
		this.addClickListeners("btn-cancel", "btn-confirm", AREALISTEDIT);
		this.addClickListeners(NEWMEMBAS, FLOATMEMTEXT, FLOATAREA, SORTTOPSETTING);
		BasedataEdit numberfrom = this.getControl(NUMBERFROM);
		// The number-source picker is limited to this model's dimension with the entity
		// dimension's number.
		numberfrom.addBeforeF7SelectListener(new BeforeF7SelectListener() {

			@Override
			public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
				QFBuilder qb = new QFBuilder("model", "=", getModelId());
				qb.add("number", "=", DimTypesEnum.ENTITY.getNumber());
				beforeF7SelectEvent.getCustomQFilters().addAll(qb.toList());

			}

		});

	}

	/**
	 * itemClick监听
	 * */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();

		switch (itemKey) {
		// Switches to the range-entry panel and marks a sub page so closing goes back to the main
		// panel.
		case "bar-add":
			// 新增
			getView().setVisible(false, "showpanel");
			getView().setVisible(true, "areapanel");
			this.getPageCache().put(PAFETYPE, SelectPageType.FLOAT.getName());
			break;

		case "bar-confirm":
			// 确定
			String select = (String) this.getModel().getValue("area");
			// Throws on a bad or overlapping range, which keeps the range panel open for another
			// try.
			addFloatArea(select);
			getView().setVisible(true, "showpanel");
			getView().setVisible(false, "areapanel");
			this.getPageCache().put(PAFETYPE, "show");
			getView().setVisible(false, "flexpanelap11");
			getView().setVisible(true, "flexpanelap1");

			// Refreshes the config panel because the new range may make the selected configs
			// differ.
			showFloatConfigInfo();
			break;
		case "bar-confirmfloat":
			// 多选择框点击确定
			EntryGrid eg = (EntryGrid)this.getControl(entryentity);
			List<String> list = getSelectRowFloatRowOrCol();
			if (StringUtils.isNotEmpty((String) this.getModel().getValue("combofield"))) {
				// The combo value is the position in the axis list that getSelectRowFloatRowOrCol
				// returns for the selected row, e.g. "2" is the third column of a row float range.
				int index = Integer.parseInt((String) this.getModel().getValue("combofield"));
				getModel().setValue(FLOATAREAINDEX, index, eg.getSelectRows()[0]);
				String showtext = buildComboShowName(list.get(index));
				getModel().setValue(FLOATAREA, showtext, eg.getSelectRows()[0]);
			}

			getView().setVisible(true, "showpanel");
			getView().setVisible(false, "combopanel");
			this.getPageCache().put(PAFETYPE, "show");
			break;
		case "bar-del":
			// 删除
			EntryGrid entry = (EntryGrid)this.getControl(entryentity);
			// A float range spans several grid rows, so deleting works on ranges: each selected
			// row names its range once in the set.
			int[] selectrows = entry.getEntryState().getSelectedRows();
			if (selectrows.length < 1) {
				this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行数据。",
						"TemplateFloatSettingPlugin_6", "fi-bcm-formplugin"));
				return;
			}
			StringBuilder sb = new StringBuilder();
			Set<String> areas = new HashSet<>(selectrows.length);
			for (int selectttt : selectrows) {
				DynamicObjectCollection dcs = getModel().getEntryEntity(entryentity);
				String area = dcs.get(selectttt).getString(SELECTAREA);
				areas.add(area);
			}
			for (String area : areas) {
				sb.append(area).append(",");
			}
			// The prompt lists the ranges joined by commas with the last comma swapped for "?";
			// the actual delete runs in confirmCallBack.
			this.getView().showConfirm(
					String.format(
							ResManager.loadKDString("是否删除浮动范围：%s",
									"TemplateFloatSettingPlugin_7", "fi-bcm-formplugin"),
							sb.substring(0, sb.length() - 1) + "?"),
					MessageBoxOptions.YesNo, new ConfirmCallBackListener(DELETEFLOATAREA, this));
			break;
		case "bar-confirmorg":
			// "select" holds the org position text built when the area field changed; it must not
			// match a position already used as a float offset.
			if (StringUtils.isNotEmpty(this.getModel().getValue("select").toString())) {
				String orgindex = this.getModel().getValue("select").toString();
				if (checkOrgIndex(orgindex)) {
					this.getModel().setValue(AREALISTEDIT, this.getModel().getValue("select"));
				}else {
					this.getView().showTipNotification(ResManager.loadKDString("请选择没有设置浮动的位置。", "TemplateFloatSettingPlugin_8", "fi-bcm-formplugin"));
					break;
				}
				this.getView().setVisible(true, "showpanel");
				this.getView().setVisible(false, "orglocal");
				this.getPageCache().put(PAFETYPE, "show");
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("请选择行列。", "TemplateFloatSettingPlugin_9", "fi-bcm-formplugin"));
			}

			break;
		default:
			break;
		}

	}

	/**
	 * Same decision as checkSelectRow, using the grid's current selection; used after adding a
	 * range and after the sort-setting dialog.
	 */
	private void showFloatConfigInfo() {
		EntryGrid treeEntry = (EntryGrid)this.getControl(entryentity);
		int[] rows = treeEntry.getSelectRows();
		DynamicObject[] dataEntities = treeEntry.getEntryData().getDataEntitys();

		if (this.checkSelectSameConfig(rows, dataEntities)) {
			if (rows.length >= 1) {
				this.updateFloatConfigSetting(dataEntities[rows[0]], null);
			} else if (dataEntities.length > 0) {
				this.updateFloatConfigSetting(dataEntities[0], null);
			} else {
				// 什么都不选
				this.updateFloatConfigSetting(null, null);
			}

		} else {
			getView().setVisible(true, "flexpanelap11");
			getView().setVisible(false, "flexpanelap1");
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callback = messageBoxClosedEvent.getCallBackId();

		switch (callback) {

		case DELETEFLOATAREA:
			if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
				deleteFloatArea();
			}
			break;

		// The intercompany dimension adds new members under the model's ICOEntity member, with
		// scope 1, which saveModel turns into DirectChild.
		case "ICADDAS":
			if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
				EntryGrid eg = (EntryGrid)this.getControl(entryentity);
				DynamicObject ic = QueryServiceHelper.queryOne("bcm_icmembertree", "id,name",
						new QFilter[] { new QFilter("model", "=", getModelId()),
								new QFilter("number", "=", "ICOEntity") });
				String showtext = buildNewmembasShowname(ic.getString("name"), 1);
				this.getModel().setValue(NEWMEMBAS, showtext, eg.getSelectRows()[0]);
				this.getModel().setValue(NEWMEMAREA, ic.get("id"), eg.getSelectRows()[0]);
				this.getModel().setValue("scope", 1, eg.getSelectRows()[0]);
			}
			break;

		// Switching to per-range mode: Yes resets the selected ranges' display options and shows
		// them in PART mode; No puts the combo back to TOTAL.
		case "floatconfigsettingpart":
			if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
				EntryGrid eg = (EntryGrid)this.getControl(entryentity);
				this.getPageCache().put("ischanged", "true");

				this.getModel().beginInit();
				// The reset and reload run inside init so the values written do not fire further
				// change handling.
				resetFloatConfig(eg.getSelectRows(), eg.getEntryData().getDataEntitys(),
						PositionInfo.FloatConfigSetting.TOTAL);
				if (eg.getSelectRows().length > 0) {
					showFloatAreaInfo(eg.getEntryData().getDataEntitys()[eg.getSelectRows()[0]],
							PositionInfo.FloatConfigSetting.PART);
				} else {
					// 其实不可能走到这一步，因为前面判断了浮动区域为空的情况
					showFloatAreaInfo(null, PositionInfo.FloatConfigSetting.PART);
				}
				this.getModel().endInit();
				//非引擎获取不让设置起始偏移，引擎打开放开
				this.getView().setEnable(false, "offset");
				getView().updateView("flexpanelap1");
			} else {
				this.getModel().beginInit();
				this.getModel().setValue(FLOATCONFIGSETTING, PositionInfo.FloatConfigSetting.TOTAL.getIndex());
				this.getModel().endInit();
				getView().updateView("flexpanelap1");
			}
			// Writes the current form values into the cached spread whether the user said Yes or
			// No.
			this.updatePageCache();
			break;

		// Switching to global mode: Yes shows the selected range in TOTAL mode and marks the page
		// changed; No puts the combo back to PART.
		case "floatconfigsettingtotal":
			if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
				EntryGrid eg = (EntryGrid)this.getControl(entryentity);
				if (eg.getSelectRows().length > 0) {
					DynamicObject obj = this.getModel().getEntryRowEntity(entryentity,
							eg.getSelectRows()[0]);
					showFloatAreaInfo(obj, PositionInfo.FloatConfigSetting.TOTAL);
				} else {
					// 其实不可能走到这一步，因为前面判断了浮动区域为空的情况
					showFloatAreaInfo(null, PositionInfo.FloatConfigSetting.TOTAL);
				}
				this.getPageCache().put("ischanged", "true");
			} else {
				this.getModel().beginInit();
				this.getModel().setValue(FLOATCONFIGSETTING, PositionInfo.FloatConfigSetting.PART.getIndex());
				this.getModel().endInit();
				getView().updateView("flexpanelap1");
			}

			this.updatePageCache();

			break;
		default:
			break;
		}
	}

	/**
	 * 重置所选浮动范围的展示配置
	 * 
	 * @param selectRows
	 * @param dataEntitys
	 * @param configSetting
	 */
	private void resetFloatConfig(int[] selectRows, DynamicObject[] dataEntitys,
			PositionInfo.FloatConfigSetting configSetting) {
		// Resets display options of the selected ranges in the current area and stores the spread
		// back into the cache.
		String spreadSerial = getPageCache().get(POSITIONCACHE);
		SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(spreadSerial);
		Set<PositionInfo> psSets = spreadManager.getAreaManager().getPostionInfoSet();
		String areaRang = getModel().getValue("dataarea").toString();
		String ca = getPageCache().get("dataareamap");
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(ca, Map.class);
		for (PositionInfo ps : psSets) {
			if (ps == null || !map.get(areaRang).equals(ps.getAreaRange())) {
				continue;
			}
			// Nothing is reset without a selection or when the given setting's index is not 1.
			if (selectRows.length <= 0 || configSetting.getIndex() != 1) {
				continue;
			}
			// 获取单元格中的行的单元格位置
			Set<String> selectArea = new HashSet<>(selectRows.length);

			for (int i = 0; i < selectRows.length; i++) {
				selectArea.add(dataEntitys[selectRows[i]].getString("selectarea"));
			}
			// 获取浮动区域信息
			List<BasePointInfo> basePointInfos = ps.getBasePoints();
			if (basePointInfos == null || basePointInfos.isEmpty()) {
				continue;
			}
			for (BasePointInfo basePointInfo : basePointInfos) {
				if (!selectArea.contains(basePointInfo.getDynaRange())) {
					continue;
				}
				// Defaults: name display, text shown, null and zero hidden, and not all float
				// members shown.
				basePointInfo.setFloatMemDisplayPattern(PositionInfo.FloatMemDisplayPattern.NAME);
				basePointInfo.setShowFolatText(true);
				basePointInfo.setShowFolatNullOrZero(false);
				basePointInfo.setShowFloatMember(false);
			}
		}
		this.getPageCache().put(POSITIONCACHE, JsonSerializerUtil.toJson(spreadManager));

	}

	private void deleteFloatArea() {
		EntryGrid entry = (EntryGrid)this.getControl(entryentity);
		// The selection may hold several rows of one range; each row's whole range is removed.
		int[] selectrows = entry.getEntryState().getSelectedRows();
		DynamicObjectCollection dcs = getModel().getEntryEntity(entryentity);
		Set<Integer> deleteset = new HashSet<>(16);
		for (int selectttt : selectrows) {
			String area = dcs.get(selectttt).getString(SELECTAREA);
			for (int i = 0; i < dcs.size(); i++) {
				// Every row of the same range is collected, e.g. selecting row 1 of rows 0 to 2 of
				// "A5:D5" deletes 0, 1 and 2.
				if (area.equals(dcs.get(i).getString(SELECTAREA))) {
					String selectarea = dcs.get(i).getString(SELECTAREA);
					// 移除
					this.removeFromSelectAreas(selectarea);
					deleteset.add(i);
				}
				// Drops the range's top-sort setting so a later range with the same cells does not
				// inherit it.
				this.getPageCache().remove(area + SORTTOPSETTING);
				
			}
		}

		// All indexes go in one call, so deleting earlier rows cannot shift the later indexes; the
		// set removes duplicates.
		int[] focus = ArrayUtils.toPrimitive(deleteset.toArray(new Integer[deleteset.size()]));
		getModel().deleteEntryRows(entryentity, focus);
	}

	@SuppressWarnings("unchecked")
	private void loadFloatArea() {
		// 清空浮动区域
		getModel().deleteEntryData(entryentity);
		String pssch = (String) this.getView().getFormShowParameter().getCustomParam("ps");
		PositionInfo ps = (PositionInfo) deSerializedBytes(pssch);
		// Looks up the stored PositionInfo matching the passed one; when none is found the grid
		// stays empty.
		PositionInfo posio = getSpreadModel().getAreaManager().searchStorePositionInfodev(ps);

		DimensionMsgCache dmc = new DimensionMsgCache(this.getModelId());
		Map<String, Map<String, Map<String, List<IDimMember>>>> notExitMember = new HashMap<>(16);
		String modelNumber = MemberReader.findModelNumberById(this.getModelId());
		String templateNumber = this.getTemplateModel().getNumber();

		if (posio != null) {

			// 获取动态区域信息
			List<BasePointInfo> bps = posio.getBasePoints();
			if (bps == null) {
				return;
			}

			for (BasePointInfo basePointInfo : bps) {
				List<BasePointInnerLineInfo> lines = basePointInfo.getBasePointInnerLineInfo();
				String floatRange = basePointInfo.getDynaRange();
				int direct = basePointInfo.getDirect();
				// The page type is set from each base point; with a consistent page all give the
				// same value.
				String floattype = direct == 1 ? "col" : "row";
				this.getPageCache().put(FLOATTYPE, floattype);

				List<Map<String, Object>> settingOrder = basePointInfo.getTopSettingOrder();
				// Saved per range so saveModel's dealTopSetting and the sort dialog can read it.
				if (settingOrder != null && !settingOrder.isEmpty()) {
					this.getPageCache().put(basePointInfo.getDynaRange() + SORTTOPSETTING,
							ObjectSerialUtil.toByteSerialized(settingOrder));
				}
				for (BasePointInnerLineInfo basePointInnerLineInfo : lines) {
					int newrow = getModel().createNewEntryRow(entryentity);

					DynamicObject rowObj = this.getModel().getEntryRowEntity(entryentity, newrow);
					rowObj.set(SELECTAREA, basePointInfo.getDynaRange());
					// The member entity is derived from the dimension number, and checkEnable
					// later uses it to decide which options apply.
					String entity = DimensionUtil
							.getDimMembEntityNumByDimNum(basePointInnerLineInfo.getDimension().getNumber());
					rowObj.set("dim", entity);

					rowObj.set("muldim", entity);

					rowObj.set("showdim", basePointInnerLineInfo.getDimension().getName());
					rowObj.set("dimnumber", basePointInnerLineInfo.getDimension().getNumber());
					rowObj.set("isfloat", basePointInnerLineInfo.isFloated());
					rowObj.set(ISSEQ, basePointInnerLineInfo.isSeq());
					rowObj.set(ISHIDE, basePointInnerLineInfo.isIshide());

					// A hidden row takes its numbers from another dimension, loaded by id from the
					// dimension cache.
					if (basePointInnerLineInfo.isIshide()) {
						DynamicObject numberfrom = BusinessDataServiceHelper
								.loadSingle(dmc.getDimId(basePointInnerLineInfo.getNumberfrom()), "bcm_dimension");
						rowObj.set(NUMBERFROM, numberfrom);
					}
					if (basePointInnerLineInfo.isFloated()) {

						// 顶端取值设置
						if (settingOrder != null && !settingOrder.isEmpty()) {
							rowObj.set(SORTTOPSETTING, creatSortTopSettingStr(settingOrder, basePointInfo.getDynaRange(),
									posio.getAreaRange()));
						}

						if (basePointInnerLineInfo.getMemberAddOf() != null) {
							// 新增成员
							IDimMember memberAddOf = basePointInnerLineInfo.getMemberAddOf();
							DynamicObject newmemarea = null;
							// A stored new-member anchor that cannot be loaded is recorded as
							// missing and the field is left empty.
							try {
								newmemarea = BusinessDataServiceHelper
										.loadSingle(((DimMember) memberAddOf).getId(), entity);
								rowObj.set(NEWMEMAREA, newmemarea);
								rowObj.set(NEWMEMBAS, buildNewmembasShowname(newmemarea.getString("name"),
										basePointInnerLineInfo.getAddPositionEnum().getVal()));
								rowObj.set("scope", basePointInnerLineInfo.getAddPositionEnum().getVal());
							} catch (Exception e) {
								TemplateFloatUtil.collectNotExitMemForFLoat(floatRange, memberAddOf, NEWMEMBAS,
										notExitMember, templateNumber);
							}

						}
						// 浮动区域索引
						List<String> roclist;
						// Row float offsets index into the range's columns, column float offsets
						// into its rows.
						if ("row".equals(floattype)) {
							roclist = (List) SpreadAreaUtil.getCol(basePointInfo.getDynaRange());
						} else {
							roclist = (List) SpreadAreaUtil.getRow(basePointInfo.getDynaRange());
						}
						if (!basePointInnerLineInfo.isSeq() && !basePointInnerLineInfo.isIshide()) {
							// A stored offset past the end of the axis falls back to 0, e.g.
							// offset 3 on a two-column range shows the first column.
							if (roclist.size() <= basePointInnerLineInfo.getOffset()) {
								basePointInnerLineInfo.setOffset(0);
							}
							rowObj.set(FLOATAREAINDEX, basePointInnerLineInfo.getOffset());
							rowObj.set(FLOATAREA, buildComboShowName(roclist.get(basePointInnerLineInfo.getOffset())));
						}

						List<DynaMembScopeInfo> ds = basePointInnerLineInfo.getDynaMembScopes();
						List<Map<String, String>> list = new ArrayList<Map<String, String>>(ds.size());
						StringBuilder sb = new StringBuilder();

						// Builds the same map shape (id, scope, number, name, pid) that
						// closedCallBack stores and dealMemRange reads.
						for (DynaMembScopeInfo dynaMembScopeInfo : ds) {
							Map<String, String> map = new HashMap<>(16);
							if (dynaMembScopeInfo.isCustom()) {
								// The system "none" value gets pid "10", which later marks it as a
								// custom scope.
								if (SystemVarsEnum.PR_NONE.getNumber().equals(dynaMembScopeInfo.getMember().getNumber())) {
									// 不填写
									map.put("pid", "10");
								} else {
									// 自定义属性值
									DynamicObject property = QueryServiceHelper.queryOne("bcm_definedpropertyvalue",
											"propertyid", new QFilter[] { new QFilter("id", "=", ((DimMember) dynaMembScopeInfo.getMember()).getId()) });
									// A custom value whose property cannot be found is left out of
									// both the list and the shown text.
									if (property == null) {
										continue;
									}
									map.put("pid", property.getString("propertyid"));
									rowObj.set("muldim", "bcm_definedpropertyvalue");
									// Later rows of this range and checkEnable now see the
									// property-value entity, which turns off new-member adding on
									// this row.
									entity = "bcm_definedpropertyvalue";
								}
							} else if (dynaMembScopeInfo.getMember() != null) {

								IDimMember member = dynaMembScopeInfo.getMember();
								// A member missing from the model's member cache is only reported;
								// it stays in the list.
								if (MemberReader.findMemberByNumber(modelNumber, member.getDimension().getNumber(),
										member.getNumber()) == IDNumberTreeNode.NotFoundTreeNode) {
									TemplateFloatUtil.collectNotExitMemForFLoat(floatRange, member, FLOATMEMTEXT,
											notExitMember, templateNumber);
								}
							}
							map.put("id", String.valueOf(((DimMember) dynaMembScopeInfo.getMember()).getId()));
							map.put("scope", String.valueOf(dynaMembScopeInfo.getRangeId()));
							map.put("number", dynaMembScopeInfo.getMember().getNumber());
							map.put("name", dynaMembScopeInfo.getMember().getName());
							sb.append(buildFloatMemShowname(dynaMembScopeInfo.getMember().getName(),
									dynaMembScopeInfo.getRangeId())).append(',');
							list.add(map);
						}
						if (sb.length() > 0) {
							rowObj.set(FLOATMEMTEXT, sb.substring(0, sb.length() - 1));
						}
						// 置入暂存
						put2FloatMemMap(basePointInfo.getDynaRange(), basePointInnerLineInfo.getDimension().getNumber(),
								list);
					} else {

						// 非浮动
						if (!basePointInnerLineInfo.getDynaMembScopes().isEmpty()) {
							// A non-floating row holds one fixed member, the first scope entry.
							DynaMembScopeInfo ms = basePointInnerLineInfo.getDynaMembScopes().get(0);
							try {
								DynamicObject unfloatmem = BusinessDataServiceHelper
										.loadSingle(((DimMember) ms.getMember()).getId(), entity);
								rowObj.set(UNFLOATMEM, unfloatmem);
							} catch (Exception e) {
								TemplateFloatUtil.collectNotExitMemForFLoat(floatRange, ms.getMember(), UNFLOATMEM,
										notExitMember, templateNumber);
							}

							List<String> roclist;
							if ("row".equals(floattype)) {
								roclist = (List) SpreadAreaUtil.getCol(basePointInfo.getDynaRange());
							} else {
								roclist = (List) SpreadAreaUtil.getRow(basePointInfo.getDynaRange());
							}
							// Offset -1 marks a row with no position, as saveModel sets for
							// sequence rows, so it is shown only when it is valid.
							if (!basePointInnerLineInfo.isSeq() && !basePointInnerLineInfo.isIshide()
									&& basePointInnerLineInfo.getOffset() != -1
									&& roclist.size() > basePointInnerLineInfo.getOffset()) {
								rowObj.set(FLOATAREAINDEX, basePointInnerLineInfo.getOffset());
								rowObj.set(FLOATAREA,
										buildComboShowName(roclist.get(basePointInnerLineInfo.getOffset())));
							}
						}

					}
					checkEnable(entity, basePointInnerLineInfo.getDimension().getNumber(), newrow);
				}
				// Recording the range also checks it against ranges already recorded and throws on
				// overlap.
				this.put2SelectAreas(basePointInfo.getDynaRange());
			}

			// 设置页签组织浮动示例
			setOffsetCombox(posio);
			if (posio.getFloatSummaryWay() != null) {
				this.getModel().setValue("summaryway", posio.getFloatSummaryWay().ordinal() + 1);
				if (posio.getFloatSummaryWay() == PositionInfo.FloatSummaryWay.SUPPORT) {
					this.getView().setEnable(false, "orgrange", AREALISTEDIT);
				} else {
					buildAreaeditString();
				}
			} else {
				this.getView().setEnable(false, "orgrange", AREALISTEDIT);
			}

			if (posio.getFloatOrgRange() != null)
				this.getModel().setValue("orgrange", posio.getFloatOrgRange().ordinal() + 3);
			if (posio.getFloatMemDisplayPattern() != null)
				this.getModel().setValue(DISPLAYPATTERN, posio.getFloatMemDisplayPattern().ordinal() + 5);
			if (posio.getOffsetIndex() != null) {
				String value = Joiner.on(",").join(posio.getOffsetIndex());
				this.getModel().setValue("offset", value);
			}
			this.getModel().setValue(ISSHOWTEXT, posio.getShowFolatText());
			this.getModel().setValue(ISSHOWNULL, posio.getShowFolatNullOrZero());
		}
		showTipsForIsseq();
		if (!notExitMember.isEmpty()) {
			// All missing members go into one tip shown for 7000 milliseconds.
			this.getView().showTipNotification(TemplateFloatUtil.getTipsForNotExitMember(notExitMember, false), 7000);
		}

	}

	/**
	 * Shows the duplicate-sequence tip at most once per flag, clearing it right away.
	 */
	private void showTipsForIsseq() {
		if (this.getPageCache().get(SHOWTIPSISSEQ) != null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("作为序号的成员不唯一。", "TemplateFloatSettingPlugin_23", "fi-bcm-formplugin"));
			this.getPageCache().remove(SHOWTIPSISSEQ);
		}
	}

	private void buildAreaeditString() {
		// 构造orgindex字符串
		if (this.getPageCache().get(FLOATTYPE) != null) {
			String pssch = (String) this.getView().getFormShowParameter().getCustomParam("ps");
			PositionInfo ps = (PositionInfo) deSerializedBytes(pssch);
			String stpo = ps.getStartPosition();
			String type = this.getPageCache().get(FLOATTYPE);
			String val = "";
			if ("col".equals(type)) {
				// The stored index is relative to the area start, e.g. index 2 with a start row of
				// 4 from pos2Y gives row label 7.
				val = String.format(
						ResManager.loadKDString("第%s行", "TemplateFloatSettingPlugin_36", "fi-bcm-formplugin"),
						ps.getOrgMemColIndex() + ExcelUtils.pos2Y(stpo) + 1);
			} else {
				// For row float the index is added to the start column and turned into a column
				// letter.
				val = String.format(
						ResManager.loadKDString("第%s列", "TemplateFloatSettingPlugin_37", "fi-bcm-formplugin"),
						ExcelUtils.int2pos(ps.getOrgMemColIndex() + ExcelUtils.pos2X(stpo)));

			}
			this.getModel().setValue(ORGINDEX, ps.getOrgMemColIndex());
			this.getModel().setValue(AREALISTEDIT, val);
		}

	}

	/**
	 * 保存 浮动的内容到ps里
	 */
	private void saveModel() {
		// Runs on confirm and before switching data area; throws on incomplete rows, which stops
		// the close or switch.
		String pssch = (String) this.getView().getFormShowParameter().getCustomParam("ps");
		PositionInfo ps = (PositionInfo) deSerializedBytes(pssch);
		PositionInfo posio = getSpreadModel().getAreaManager().searchStorePositionInfodev(ps);
		DynamicObjectCollection doc = this.getModel().getEntryEntity(entryentity);
		EntryGrid entryen = (EntryGrid)this.getControl(entryentity);
		int[] selectrows = entryen.getEntryState().getSelectedRows();
		Set<String> selectArea = new HashSet<>(selectrows.length);

		for (int i = 0; i < selectrows.length; i++) {
			selectArea.add(entryen.getEntryData().getDataEntitys()[selectrows[i]].getString("selectarea"));
		}

		// Groups grid rows by range in first-seen order, so base points keep the order of the
		// grid.
		Map<String, List<DynamicObject>> map = new LinkedHashMap<String, List<DynamicObject>>(16);
		// 根据浮动范围把doc转换map
		for (DynamicObject obj : doc) {
			String select = obj.getString(SELECTAREA);
			List<DynamicObject> list;
			if (map.get(select) == null) {
				list = new ArrayList<DynamicObject>(10);
			} else {
				list = map.get(select);
			}
			list.add(obj);
			map.put(select, list);
		}

		Set<Map.Entry<String, List<DynamicObject>>> set = map.entrySet();

		List<BasePointInfo> basePoints = new ArrayList<>(set.size());

		Set<String> emptyRangeAreaSet = Sets.newHashSetWithExpectedSize(16);

		for (Map.Entry<String, List<DynamicObject>> entry : set) {
			String floattype = this.getPageCache().get(FLOATTYPE);
			// Every range on the page gets the same direction from the cached page type.
			int direct = "row".equals(floattype) ? 2 : 1;
			BasePointInfo bp = new BasePointInfo(entry.getKey(), direct);
			dealTopSetting(bp);
			List<DynamicObject> list = entry.getValue();

			// 必须有浮动维度
			boolean present =
					list.stream().filter(dynamicObject -> dynamicObject.getBoolean("isfloat")).findAny().isPresent();
			// A range with no floating dimension cannot expand, so save is refused.
			if (!present) {
				noFloatDataWarning();
			}

			for (DynamicObject obj : list) {
				boolean isFloated = obj.getBoolean("isfloat");
				boolean isSeq = obj.getBoolean(ISSEQ);
				boolean ishide = obj.getBoolean(ISHIDE);
				DynamicObject numberfrom = obj.getDynamicObject(NUMBERFROM);
				String name = obj.getString("showdim");
				String number = obj.getString("dimnumber");
				String dimentity = obj.getString("dim");

				Dimension dimension = new Dimension(name, number, dimentity);
				BasePointInnerLineInfo bpl = new BasePointInnerLineInfo(bp, dimension, isFloated);
				if (isFloated) {
					// 浮动的维度
					if (!ishide) {
						// 从缓存取成员范围
						String message = dealMemRange(bpl, obj, dimension);
						if (StringUtils.isNotEmpty(message)) {
							emptyRangeAreaSet.add(message);
						}
					}

					DynamicObject memto = obj.getDynamicObject(NEWMEMAREA);
					// A sequence row does not add members, so any anchor on it is ignored.
					if (memto != null && !isSeq) {
						// 新增成员
						DimMember memberAddOf = (DimMember) ObjectConvertUtils.toDimMember(memto, dimension);
						memberAddOf.setId(memto.getLong("id"));
						bpl.setMemberAddOf(memberAddOf);
						int scope = obj.getInt("scope");
						// Scope 1 means adding as direct child; any other value adds as sibling.
						if (scope == 1) {
							bpl.setAddPositionEnum(MembAddPositionEnum.DirectChild);
						} else {
							bpl.setAddPositionEnum(MembAddPositionEnum.Brother);
						}
					}

					if (!isSeq && !ishide) {
						// A floating row that is not sequence or hidden must have a position;
						// noDataWarning throws, so the line after it only runs with a value.
						if (StringUtils.isEmpty(obj.getString(FLOATAREAINDEX))) {
							noDataWarning();
						}
						int offset = obj.getInt(FLOATAREAINDEX);
						bpl.setOffset(offset);
					}
					// A hidden row needs both a number source and a new-member anchor; each
					// missing one throws.
					if (ishide) {
						bpl.setIshide(true);
						if (numberfrom == null) {
							noDataWarning();
						}
						if (memto == null) {
							noDataWarning(obj.getInt("seq"), "新增成员");
						}
						bpl.setNumberfrom(numberfrom.getString("number"));
					}
				} else {
					// 按值维度
					List<DynaMembScopeInfo> ds = new ArrayList<>(1);
					DynamicObject unfloatmem = obj.getDynamicObject(UNFLOATMEM);
					// A fixed member is required; the throw keeps the null from reaching the
					// conversion below.
					if (unfloatmem == null) {
						noDataWarning();
					}

					DimMember member = (DimMember) ObjectConvertUtils.toDimMember(unfloatmem, dimension);
					member.setId(unfloatmem.getLong("id"));
					// A fixed member is stored as one scope of VALUE_10, the same scope
					// buildFloatMemShowname shows as the bare name.
					DynaMembScopeInfo ms = new DynaMembScopeInfo(member, RangeEnum.VALUE_10.getValue());
					ds.add(ms);
					bpl.setDynaMembScopes(ds);
					if (!isSeq && !ishide && StringUtils.isNotEmpty(obj.getString(FLOATAREAINDEX))) {
						int offset = obj.getInt(FLOATAREAINDEX);
						bpl.setOffset(offset);
					}
				}

				if (isSeq) {
					// 序号维度
					bpl.setSeq(true);
					// Sequence rows have no position, marked by -1, which loadFloatArea's offset
					// check knows.
					bpl.setOffset(-1);
				}
				bp.addBasePointInnerLineInfo(bpl);
			}

			// 选中的浮动范围配置相同时，取页面上的配置
			if (selectrows.length > 0 && checkSelectSameConfig(selectrows, entryen.getEntryData().getDataEntitys())
					&& selectArea.contains(bp.getDynaRange())) {
				setConfigInfo(bp);
			} else {
				setConfigInfo(bp, posio);
			}
			basePoints.add(bp);
		}

		String areaRange = posio.getAreaRange();
		StringBuilder sb = new StringBuilder();
		if (CollectionUtils.isNotEmpty(emptyRangeAreaSet)) {
			for (String message : emptyRangeAreaSet) {
				// Builds one notice per empty range, e.g. "数据区域A1:F9、浮动范围A5:D5，"; the text goes to
				// the parent even when empty.
				sb.append(ResManager.loadKDString("数据区域", "TemplateFloatSettingPlugin_38", "fi-bcm-formplugin")).append(areaRange)
						.append('、').append(ResManager.loadKDString("浮动范围", "TemplateFloatSettingPlugin_39", "fi-bcm-formplugin")).append(message)
						.append('，');
			}
		}
		this.getView().returnDataToParent(sb.toString());
		// PositionInfo 浮动部分参数
		posio.setBasePoints(basePoints);
		// Area-level settings come from the form only with no selection or in global mode ("1").
		if (selectrows.length == 0 || this.getModel().getValue(FLOATCONFIGSETTING).equals("1")) {
			this.setInfo(posio);
		}
		// Copies the cached display config onto posio before it is written back.
		setAreaFloatConfigSetting(posio);
		setEntryData(posio);
		// The parent reads the finished spread JSON from its own cache under "returnpositioninfo".
		IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
		pageCache.put("returnpositioninfo", this.getPageCache().get(POSITIONCACHE));
		String spreadSerial = this.getPageCache().get(POSITIONCACHE);
		SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(spreadSerial);
		cacheSpreadModel(spreadManager);
	}

	/**
	 * 更新单元格设置数据
	 * 
	 * @param posio 位置信息
	 */
	private void setEntryData(PositionInfo posio) {
		// Merges posio into the cached spread; the area is matched by range, and the config fields
		// copied here do not include the display options.
		String spreadSerial = this.getPageCache().get(POSITIONCACHE);
		SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(spreadSerial);
		Set<PositionInfo> psSets = spreadManager.getAreaManager().getPostionInfoSet();
		boolean isExist = false;
		for (PositionInfo ps : psSets) {
			if (ps == null || !posio.getAreaRange().equals(ps.getAreaRange())) {
				continue;
			}
			ps.setBasePoints(posio.getBasePoints());
			ps.setFloatSummaryWay(posio.getFloatSummaryWay());
			ps.setFloatOrgRange(posio.getFloatOrgRange());
			ps.setOrgMemColIndex(posio.getOrgMemColIndex());
			ps.setOffsetIndex(posio.getOffsetIndex());
			isExist = true;
			break;

		}
		// An area missing from the cache is added as is.
		if (!isExist) {
			psSets.add(posio);
		}
		// Clears the area change mark now that the area has been stored.
		this.getPageCache().remove("ischanged_area");
		this.getPageCache().put(POSITIONCACHE, JsonSerializerUtil.toJson(spreadManager));
	}

	/**
	 * 将缓存中同一数据区域的浮动配置同步到posio
	 * 
	 * @param posio 位置信息
	 */
	private void setAreaFloatConfigSetting(PositionInfo posio) {

		// Copies display settings from the cached copy onto posio and its base points, so the
		// cached values replace those set on posio earlier.
		String spreadSerial = getPageCache().get(POSITIONCACHE);
		SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(spreadSerial);

		Set<PositionInfo> psSets = spreadManager.getAreaManager().getPostionInfoSet();
		for (PositionInfo ps : psSets) {
			if (ps == null || posio == null) {
				continue;
			}

			// 获取动态区域信息
			if (posio.getAreaRange().equals((ps.getAreaRange()))) {
				List<BasePointInfo> bps = ps.getBasePoints();
				List<BasePointInfo> bp = posio.getBasePoints();
				if (bps != null && bp != null) {
					for (BasePointInfo basePointInfo : bps) {
						for (BasePointInfo basePoint : bp) {
							// Base points are paired by range; a range with no cached copy keeps
							// its values.
							if (basePoint.getDynaRange().equals(basePointInfo.getDynaRange())) {
								setBasePointInfoConfig(basePointInfo, basePoint);
								break;
							}
						}

					}
				}
				setPositionInfoConfig(posio, ps);
			}

		}
	}

	/**
	 * 将source的浮动配置复制到dest
	 * 
	 * @param dest   目标位置信息
	 * @param source 来源位置信息
	 */
	private void setPositionInfoConfig(PositionInfo dest, PositionInfo source) {
		// Copies the five display settings; note that the destination comes first here, while
		// setBasePointInfoConfig takes the source first.
		dest.setFloatConfigSetting(source.getFloatConfigSetting());
		dest.setFloatMemDisplayPattern(source.getFloatMemDisplayPattern());
		dest.setShowFloatMember(source.getShowFloatMember());
		dest.setShowFolatNullOrZero(source.getShowFolatNullOrZero());
		dest.setShowFolatText(source.getShowFolatText());

	}

	/**
	 * 将configSource的浮动配置复制到ps
	 * 
	 * @param configSource 来源浮动范围
	 * @param ps           目标浮动范围
	 */
	private void setBasePointInfoConfig(BasePointInfo configSource, BasePointInfo ps) {
		// Copies the five display settings from the first argument to the second.
		ps.setFloatConfigSetting(configSource.getFloatConfigSetting());
		ps.setFloatMemDisplayPattern(configSource.getFloatMemDisplayPattern());
		ps.setShowFloatMember(configSource.getShowFloatMember());
		ps.setShowFolatNullOrZero(configSource.getShowFolatNullOrZero());
		ps.setShowFolatText(configSource.getShowFolatText());

	}

	/**
	 * 设置浮动配置信息，取位置信息中同一浮动范围的配置
	 * 
	 * @param bp    浮动范围
	 * @param posio 位置信息
	 */
	private void setConfigInfo(BasePointInfo bp, PositionInfo posio) {

		// Copies the stored config of the same range; with no match bp keeps the defaults it was
		// built with.
		List<BasePointInfo> basePointInfos = posio.getBasePoints();
		for (BasePointInfo basePointInfo : basePointInfos) {
			if (bp.getDynaRange().equals(basePointInfo.getDynaRange())) {
				setBasePointInfoConfig(basePointInfo, bp);
				break;
			}
		}

	}

	/**
	 * 设置浮动配置信息，取页面上的浮动配置
	 * 
	 * @param bp  浮动范围
	 */
	private void setConfigInfo(BasePointInfo bp) {
		// Reads the panel values; the combos arrive as strings, hence the checks against "1", "5"
		// and "6".
		Object floatConfigSetting = this.getModel().getValue(FLOATCONFIGSETTING);
		Object isShowFloatMember = this.getModel().getValue(ISSHOWFLOATMEMBER);

		Object displayPattern = this.getModel().getValue(DISPLAYPATTERN);
		Boolean isshowtext = (Boolean) this.getModel().getValue(ISSHOWTEXT);
		Boolean isshownull = (Boolean) this.getModel().getValue(ISSHOWNULL);
		bp.setShowFolatText(isshowtext);
		bp.setShowFolatNullOrZero(isshownull);
		if (floatConfigSetting.equals("1")) {
			bp.setFloatConfigSetting(PositionInfo.FloatConfigSetting.TOTAL);
		} else {
			bp.setFloatConfigSetting(PositionInfo.FloatConfigSetting.PART);
		}
		if (isShowFloatMember != null)
			bp.setShowFloatMember((Boolean) isShowFloatMember);

		if (displayPattern.equals("5")) {
			bp.setFloatMemDisplayPattern(PositionInfo.FloatMemDisplayPattern.NAME);
		} else if (displayPattern.equals("6")) {
			bp.setFloatMemDisplayPattern(PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER);
		} else {
			bp.setFloatMemDisplayPattern(PositionInfo.FloatMemDisplayPattern.NUMBER);
		}

	}

	/**
	 * 从缓存中获取顶端设置
	 */
	@SuppressWarnings("unchecked")
	private void dealTopSetting(BasePointInfo basePointInfo) {
		// Same key format loadFloatArea and showSortTopSetting store, range followed by
		// "sorttopsetting".
		String key = basePointInfo.getDynaRange() + SORTTOPSETTING;

		String memsc = this.getPageCache().get(key);
		if (StringUtils.isEmpty(memsc)) {
			return;
		}
		List<Map<String, Object>> list = (List<Map<String, Object>>) ObjectSerialUtil.deSerializedBytes(memsc);
		basePointInfo.setTopSettingOrder(list);
	}

	/**
	 * 添加从缓存中拿到的选中范围到BasePointInnerLineInfo
	 * 
	 * @param bpl       浮动坐标
	 * @param obj       选中的行实体
	 * @param dimension 维度
	 */
	@SuppressWarnings("unchecked")
	private String dealMemRange(BasePointInnerLineInfo bpl, DynamicObject obj, Dimension dimension) {
		// Key is range + dimension number, e.g. "A5:D5" followed by the number; the same key
		// put2FloatMemMap writes.
		String key = obj.getString(SELECTAREA) + obj.getString("dimnumber");
		String memsc = this.getPageCache().get(key);
		// Missing or "[]" means no members were chosen; the range is returned as the warning text.
		if (StringUtils.isEmpty(memsc) || "[]".equals(memsc)) {
			return obj.getString(SELECTAREA);
		}
		List<Map<String, String>> list = (List<Map<String, String>>) SerializationUtils.fromJsonString(memsc,
				List.class);
		List<DynaMembScopeInfo> ds = new ArrayList<DynaMembScopeInfo>(list.size());
		for (Map<String, String> map : list) {

			DimMember member = new DimMember(map.get("name"), map.get("number"), null, dimension);
			member.setId(Long.parseLong(map.get("id")));

			String scope = map.get("scope");

			DynaMembScopeInfo ms;

			// A non-empty pid marks a custom property scope, built with the extra true flag.
			if (StringUtils.isEmpty(map.get("pid"))) {
				ms = new DynaMembScopeInfo(member, Integer.parseInt(scope));
			} else {
				ms = new DynaMembScopeInfo(member, Integer.parseInt(scope), true);
			}

			ds.add(ms);
		}
		bpl.setDynaMembScopes(ds);
		return null;
	}

	/**
	 * 表格控件事件
	 * */
	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		// saveModel throws on incomplete data, which keeps the form open; the change mark and
		// return only happen after a full save.
		case "btn-confirm":
			// 保存数据到PositionInfo
			this.saveModel();
			CommandParam com = new CommandParam("bcm_template_floatsetting", null, "changeMark", getSpreadModel());
			sendMsg(this.getView(), com);
			// Only the report application also gets the spread model back directly.
			if (ModelUtil.queryApp(getView()) == ApplicationTypeEnum.RPT)
				getView().returnDataToParent(getSpreadModel());
			this.getView().close();
			break;
		case AREALISTEDIT:
			// The org-position panel needs a float direction, which exists only after a range was
			// added or loaded.
			if (this.getPageCache().get(FLOATTYPE) != null) {
				this.getView().setVisible(false, "showpanel");
				this.getView().setVisible(true, "orglocal");
				this.getPageCache().put(PAFETYPE, SelectPageType.FLOAT.getName());
			} else {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先新增浮动范围", "TemplateFloatSettingPlugin_13", "fi-bcm-formplugin"));
			}
			break;
		case NEWMEMBAS:
			EntryGrid eg = (EntryGrid)this.getControl(entryentity);
			DynamicObject obj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
			// The intercompany dimension first asks whether adding new children is allowed; the
			// answer is handled under "ICADDAS".
			if (DimTypesEnum.INTERCOMPANY.getNumber().equals(obj.getString("dimnumber"))) {
				this.getView().showConfirm(
						ResManager.loadKDString("往来组织确认要允许新增下级？", "TemplateFloatSettingPlugin_14", "fi-bcm-formplugin"),
						ResManager.loadKDString("往来组织只能选择外部组织及其下级作为新增成员位置。",
								"TemplateFloatSettingPlugin_15", "fi-bcm-formplugin"),
						MessageBoxOptions.YesNo, ConfirmTypes.Default,
						new ConfirmCallBackListener("ICADDAS", this));
				break;
			}
			showSingleF7(key, SingleF7TypeEnum.COMMON);
			break;

		case FLOATMEMTEXT:
			int[] selectrows;
			EntryGrid eg1 = (EntryGrid)this.getControl(entryentity);
			selectrows = eg1.getSelectRows();
			DynamicObject memberRow = this.getModel().getEntryRowEntity(entryentity, selectrows[0]);
			DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumber(this.getTemplateModel().getModelId(),
					memberRow.getString("dimnumber"));
			FormShowParameter para = null;

			para = new FormShowParameter();
			// The intercompany dimension uses its own multi-member picker form.
			if (dim.getString("number").equals(DimTypesEnum.INTERCOMPANY.getNumber())) {
				para.setFormId("bcm_mulmemberf7_tem_ic");
			} else {
				para.setFormId("bcm_mulmemberf7base_tem");
			}
			para.getOpenStyle().setShowType(ShowType.Modal);
			this.getPageCache().put("KEY_MODEL_ID", getTemplateModel().getModelId() + "");

			Map<String, Object> params = new HashMap<>(16);

			params.put("dimension", dim.getInt("dseq") + "");
			// "sign" is the same range + dimension number key the chosen members are cached under.
			params.put("sign", memberRow.getString(SELECTAREA) + memberRow.getString("dimnumber"));
			params.put("memrangdecombo", RangeEnum.VALUE_90.getValue());

			if (dim.getString("number").equals(DimTypesEnum.ENTITY.getNumber())) {
				params.put("disableRateCls", true);
			}
			
			//是否需要系统变量
			List<String> dimList = getFormCustomParam("FilterDimensions", new ArrayList(16));
			// System variables are offered only for dimensions the caller listed in
			// "FilterDimensions".
			params.put("isShowSystemVariables", Boolean.toString(dimList.contains(dim.getString("number"))));

			para.setCustomParams(params);
			para.setCaption(String.format(
					ResManager.loadKDString("%s - 成员选择", "TemplateFloatSettingPlugin_16", "fi-bcm-formplugin"), dim.getString("name")));

			CloseCallBack closeCallBack = new CloseCallBack(this, FLOATMEMTEXT);
			para.setCloseCallBack(closeCallBack);
			this.getView().showForm(para);
			break;
		case FLOATAREA:
			// 获取行或列
			List<String> list = getSelectRowFloatRowOrCol();

			// 赋给下拉框
			ComboEdit comboEdit = (ComboEdit) this.getControl("combofield");

			List<ComboItem> items = new ArrayList<>(10);
			List<String[]> keysAndValues = new ArrayList<>(list.size());
			for (int i = 0; i < list.size(); i++) {
				String[] keysAndValue = new String[2];
				keysAndValue[0] = buildComboShowName(list.get(i));
				keysAndValue[1] = String.valueOf(i);
				keysAndValues.add(keysAndValue);
			}
			keysAndValues.forEach(new DynamicEnum(items));
			comboEdit.setComboItems(items);
			this.getView().setVisible(false, "showpanel");
			this.getView().setVisible(true, "combopanel");
			// Preselects the first entry so the combo is never empty when confirmed.
			this.getModel().setValue("combofield", 0);

			this.getPageCache().put(PAFETYPE, SelectPageType.FLOAT.getName());

			break;
		case SORTTOPSETTING:
			EntryGrid eg2 = (EntryGrid)this.getControl(entryentity);
			DynamicObject sortRow = this.getModel().getEntryRowEntity(entryentity, eg2.getSelectRows()[0]);
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("bcm_float_sortsetting");

			parameter.getOpenStyle().setShowType(ShowType.Modal);

			Map<String, Object> paramMap = new HashMap<>(16);
			String dataarea = (String) this.getValue("dataarea");
			String ca = this.getPageCache().get("dataareamap");
			@SuppressWarnings("unchecked")
			Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(ca, Map.class);
			
			
			String s = sortRow.getString(SELECTAREA);
			paramMap.put(SELECTAREA, sortRow.getString(SELECTAREA));
			paramMap.put("dataarea", map.get(dataarea));
			paramMap.put(FLOATTYPE, this.getPageCache().get(FLOATTYPE));
			// Passes the current sort setting of the row's range so the dialog opens with it.
			paramMap.put(SORTTOPSETTING, this.getPageCache().get(s + SORTTOPSETTING));
			

			parameter.setCustomParams(paramMap);
			CloseCallBack callBack = new CloseCallBack(this, SORTTOPSETTING);

			parameter.setCloseCallBack(callBack);
			this.getView().showForm(parameter);
			break;
			
		default:
			break;
		}

	}
	
	/**
	 * Labels an axis entry with the word for the offset axis, columns for row float and rows for
	 * column float, e.g. "C" under row float gives "第C列".
	 */
	private String buildComboShowName(String in) {
		String name;
		String floattype = this.getPageCache().get(FLOATTYPE);
		if (("row".equals(floattype))) {
			name = ResManager.loadKDString("列", "TemplateFloatSettingPlugin_12", "fi-bcm-formplugin");
		} else
			name = ResManager.loadKDString("行", "TemplateFloatSettingPlugin_11", "fi-bcm-formplugin");
		return String.format(ResManager.loadKDString("第%1$s%2$s", "TemplateFloatSettingPlugin_35", "fi-bcm-formplugin"), in, name);

	}

	/**
	 * 获取浮动行或列的单元格范围
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private List<String> getSelectRowFloatRowOrCol() {
		// 获取行或列
		EntryGrid eg = (EntryGrid)this.getControl(entryentity);
		// Needs a selected grid row; the range of the first selected row decides the list.
		DynamicObject obj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
		String floattype = this.getPageCache().get(FLOATTYPE);
		List<String> list = new ArrayList<>(10);
		if (("row".equals(floattype))) {
			list = (List) SpreadAreaUtil.getCol(obj.getString(SELECTAREA));
		} else
			list = (List) SpreadAreaUtil.getRow(obj.getString(SELECTAREA));
		return list;

	}

	/**
	 * 展示实体F7
	 * 
	 * @param key
	 * @param typeEnum
	 */
	private void showSingleF7(String key, SingleF7TypeEnum typeEnum) {
		EntryGrid eg = (EntryGrid)this.getControl(entryentity);
		DynamicObject obj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
		// Finds the dimension by number within the template's model to open the member picker on
		// it.
		QFilter numberFilter = new QFilter("number", "=", obj.get("dimnumber"));
		DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[] { new QFilter("model", "=", this.getTemplateModel().getModelId()), numberFilter });
		BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(), this.getTemplateModel().getModelId(), dimObj.getLong("id"), key, null,
				true, typeEnum);
		f7.setF7title(ResManager.loadKDString("成员选择", "TemplateFloatSettingPlugin_17", "fi-bcm-formplugin"));
		// The new-member picker uses its own form and a flag in the custom data so it can tell
		// this use apart.
		if (NEWMEMBAS.equals(key)) {
			f7.setFormId("bcm_singlemember_float");
			Map<String, Object> customData = f7.getCustomData();
			if (MapUtils.isEmpty(customData)) {
				customData = Maps.newHashMap();
			}
			customData.put(NEWMEMBAS, Boolean.TRUE);
			f7.setCustomData(customData);
		}
		f7.setCallBackClassName(getClass().getName());
		f7.setStatus(OperationStatus.EDIT);
		// The row's saved scope is passed so the picker opens with it.
		f7.setScope(obj.getInt("scope"));
		f7.click();
	}

	/**
	 * 监听关闭事件
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// While a sub panel is open, closing only goes back to the main panel instead of closing
		// the form.
		String pagetype = this.getPageCache().get(PAFETYPE);
		if (SelectPageType.FLOAT.getName().equals(pagetype)) {
			e.setCancel(true);
			this.getView().setVisible(true, "showpanel");
			this.getView().setVisible(false, "areapanel", "combopanel", "orglocal");
			this.getPageCache().put(PAFETYPE, "show");
		}
	}

	/**
	 * 检查浮动区域单元格输入
	 * @param area 选择的区域坐标
	 */
	private boolean checkCell(String area) {
		try {
			// Expects "start:end"; a missing colon or unreadable cell throws and becomes the same
			// message.
			int[] rangeSxy = ExcelUtils.pos2XY(area.split(":")[0]);
			int[] rangeExy = ExcelUtils.pos2XY(area.split(":")[1]);
			// Counts are end minus start plus one, e.g. "A1:C2" gives 3 columns and 2 rows; a zero
			// count is refused.
			int cc = rangeExy[0] - rangeSxy[0] + 1;
			int rc = rangeExy[1] - rangeSxy[1] + 1;

			if (cc == 0 || rc == 0) {
				throw new NumberFormatException();
			}
		} catch (Exception e3) {
			throw new KDBizException(ResManager.loadKDString("请输入正确的单元格范围。", "TemplateFloatSettingPlugin_18", "fi-bcm-formplugin"));
		}
		return true;
	}

	/**
	 * 数据不完整提示
	 */
	private void noDataWarning() {
		// Throws, so callers never go on with the missing value.
		throw new KDBizException(ResManager.loadKDString("请完整填写每一行。", "TemplateFloatSettingPlugin_19", "fi-bcm-formplugin"));
	}

	/**
	 * 未选择浮动维度提示
	 */
	private void noFloatDataWarning() {
		throw new KDBizException(ResManager.loadKDString("请至少选择一个浮动维度。", "TemplateFloatSettingPlugin_24", "fi-bcm-formplugin"));
	}

	/**
	 * 数据不完整提示，包括行号
	 * @param row 第几行
	 * @param value 缺数据的内容
	 */
	private void noDataWarning(int row, String value) {
		// The row number is the grid row's seq value and value names the missing field.
		String msg = String
				.format(ResManager.loadKDString("请完整填写第%1$s行的%2$s", "TemplateFloatSettingPlugin_20", "fi-bcm-formplugin"), row, value);
		throw new KDBizException(msg);
	}

	/**
	 * 展示成员F7之前
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		BasedataEdit bs = (BasedataEdit) evt.getSource();
		String methodName = PlatUtil.getOpMethod();
		// A click cancels the platform F7 and opens the custom single-member picker in leaf mode.
		if ("click".equalsIgnoreCase(methodName)) {
			evt.setCancel(true);
			showSingleF7(bs.getKey(), SingleF7TypeEnum.LEAF);
		} else if ("getLookupList".equalsIgnoreCase(methodName) || "showMore".equalsIgnoreCase(methodName)) {
			EntryGrid eg = (EntryGrid)this.getControl(entryentity);
			DynamicObject obj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
			String dimNumber = obj.getString("dimnumber");

			QFilter numberFilter = new QFilter("number", "=", dimNumber);
			DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel", 
					new QFilter[] { this.getQFilterByModelID(), numberFilter });
			long dimId = dimObj.getLong("id");
			QFilter filter = new QFilter("dimension", "=", dimId);

			ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
			List<QFilter> qFilters = new ArrayList<>(10);
			qFilters.add(filter);
			qFilters.add(SingleMemberF7Util.getPermissonFilter(DimEntityNumEnum.getEntieyNumByNumber(dimNumber), dimId,
					getTemplateModel().getModelId()));
			showParameter.setListFilterParameter(new ListFilterParameter(qFilters, (String) null));

		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// Multi-member picker result: a null return means cancel and leaves everything as it was.
		if (FLOATMEMTEXT.equals(actionId)) {
			DynamicObjectCollection doc = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
			EntryGrid eg = (EntryGrid)this.getControl(entryentity);
			DynamicObject selobj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);

			List<Map<String, String>> list = new ArrayList<Map<String, String>>(10);
			// 返回空表示点了取消
			if (doc == null) {
				return;
			}

			if (!doc.isEmpty()) {
				// Column 6 of the result is the property id; a non-blank value in the first row
				// switches the row to the property-value entity.
				if (doc.get(0).get(6) != null
						&& !StringUtils.isEmpty(doc.get(0).getString(6).trim())) {
					// 自定义属性的情况
					this.getModel().setValue("muldim", "bcm_definedpropertyvalue", eg.getSelectRows()[0]);
				} else {
					this.getModel().setValue("muldim", this.getModel().getValue("dim"), eg.getSelectRows()[0]);
				}
				StringBuilder sb = new StringBuilder();
				Object[] ids = new Object[doc.size()];
				// Result columns: 2 number, 3 name, 4 id, 5 scope, 6 property id; each row becomes
				// one map in the cached list.
				for (int i = 0; i < doc.size(); i++) {
					ids[i] = doc.get(i).get(4);
					Map<String, String> map = new HashMap<>(16);
					map.put("id", doc.get(i).get(4).toString());
					map.put("scope", doc.get(i).get(5).toString());
					map.put("number", doc.get(i).get(2).toString());
					map.put("name", doc.get(i).get(3).toString());
					map.put("pid", doc.get(i).get(6).toString());
					sb.append(buildFloatMemShowname(doc.get(i).get(3).toString(), doc.get(i).getInt(5))).append(',');
					list.add(map);
				}
				this.getModel().setValue(actionId, sb.substring(0, sb.length() - 1), eg.getSelectRows()[0]);
			} else {
				// An empty result clears the text, and the empty list cached below reads as "no
				// members" in dealMemRange.
				this.getModel().setValue(actionId, null, eg.getSelectRows()[0]);
			}
			put2FloatMemMap(selobj.getString(SELECTAREA), selobj.getString("dimnumber"), list);

		} else if (NEWMEMBAS.equals(actionId)) {
			if (closedCallBackEvent.getReturnData() == null)
				return;

			DynamicObject result = (DynamicObject) closedCallBackEvent.getReturnData();
			EntryGrid eg = (EntryGrid)this.getControl(entryentity);
			// The picker returns the anchor member and "scopeval", which becomes the row's scope.
			String showtext = buildNewmembasShowname(result.getString("name"), result.getInt("scopeval"));
			this.getModel().setValue(actionId, showtext, eg.getSelectRows()[0]);
			this.getModel().setValue(NEWMEMAREA, result.get("id"), eg.getSelectRows()[0]);
			this.getModel().setValue("scope", result.get("scopeval"), eg.getSelectRows()[0]);
		} else if (SORTTOPSETTING.equals(actionId)) {

			if (closedCallBackEvent.getReturnData() == null) {
				return;
			}
			// The returned pair holds the range (p1) and its sort-setting list (p2).
			Pair pair = (Pair) ObjectSerialUtil.deSerializedBytes(closedCallBackEvent.getReturnData().toString());
			this.getPageCache().put("ischanged", "true");
			showSortTopSetting(pair);
			this.getPageCache().put(pair.p1.toString() + SORTTOPSETTING, ObjectSerialUtil.toByteSerialized(pair.p2));
			showFloatConfigInfo();

		} else {
			// Any other picker writes the chosen id into the field named by the action id.
			if (closedCallBackEvent.getReturnData() == null)
				return;
			DynamicObject result = (DynamicObject) closedCallBackEvent.getReturnData();
			EntryGrid eg = (EntryGrid)this.getControl(entryentity);
			this.getModel().setValue(actionId, result.get("id"), eg.getSelectRows()[0]);
		}
	}

	/**
	 * 展示顶端设置情况
	 * 
	 * @param pair 选中的行Map集合, key是单元格范围，val是顶端设置的情况
	 */
	private void showSortTopSetting(Pair pair) {

		String floatArea = (String) pair.p1;
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> p2 = (List<Map<String, Object>>) pair.p2;
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryentity);
		// The data area of the range is looked up; if none is found the range itself is used as
		// the area.
		PositionInfo position = getMappingFloatPosition(floatArea);
		String areaRange = floatArea;
		if (position != null) {
			areaRange = position.getAreaRange();
		}
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject dynamicObject = entryEntity.get(i);

			// Every row of the range shows the same sort text.
			if (dynamicObject.getString(SELECTAREA).equals(floatArea)) {
				// 构建展示字符串
				this.getModel().setValue(SORTTOPSETTING, creatSortTopSettingStr(p2, floatArea, areaRange), i);
				this.getView().updateView(SORTTOPSETTING, i);
			}
		}
		getPageCache().put(floatArea + SORTTOPSETTING, ObjectSerialUtil.toByteSerialized(p2));
	}

	/**
	 * 从行列中获取下标
	 * @param floatArea 浮动范围
	 * @param i 下标
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private String getOrderBy(String floatArea, String areaRange, int i) {
		// Sort columns are counted over the float range's axis first and then the data area's, so
		// i indexes into that joined list.
		String type = this.getPageCache().get(FLOATTYPE);
		List<String> list = new ArrayList<>(10);
		String temp = "";
		if ((("row".equals(type)))) {
			list = (List) SpreadAreaUtil.getCol(floatArea);
			list.addAll((List) SpreadAreaUtil.getCol(areaRange));

			temp = ResManager.loadKDString("列", "TemplateFloatSettingPlugin_12", "fi-bcm-formplugin");

		} else {
			list = (List) SpreadAreaUtil.getRow(floatArea);
			list.addAll((List) SpreadAreaUtil.getRow(areaRange));
			temp = ResManager.loadKDString("行", "TemplateFloatSettingPlugin_11", "fi-bcm-formplugin");
		}

		// E.g. a row float range with 2 columns and i = 3 picks the second column of the data
		// area, followed by "列".
		return list.get(i) + temp;
	}

	/**
	 * 构建顶端设置的展示字符串
	 * @param p2        顶端设置
	 * @param floatArea 浮动范围
	 * @param areaRange 数据区域
	 * @return
	 */
	private String creatSortTopSettingStr(List<Map<String, Object>> p2, String floatArea, String areaRange) {
		StringBuilder stringBuffer = new StringBuilder();
		for (Map<String, Object> map : p2) {
			// sortorder 0 is ascending, 1 descending and anything else member order.
			int sortorder = Integer.parseInt(map.get("sortorder").toString());
			stringBuffer.append(getOrderBy(floatArea, areaRange, Integer.parseInt(map.get("orderby").toString())))
					.append(",").append(sortorder == 0
							? ResManager.loadKDString("升序", "TemplateFloatSettingPlugin_30", "fi-bcm-formplugin")
							: sortorder == 1 ? ResManager.loadKDString("降序", "TemplateFloatSettingPlugin_31", "fi-bcm-formplugin")
									: ResManager.loadKDString("成员顺序", "TemplateFloatSettingPlugin_32", "fi-bcm-formplugin"));
			int top = Integer.parseInt(map.get("top").toString());
			// A top of 0 means no limit and adds nothing; each entry ends with ";" and a line
			// break.
			if (top != 0)
				stringBuffer.append(",TOP:").append(top);
			stringBuffer.append(";").append("\n");
		}
		return stringBuffer.toString();

	}

	@Override
	public void handleData(BasedataFuzzySearchEvent evt) {
	}

	/**
	 * 添加浮动区域到缓存中已选中集合
	 * @param select 范围
	 */
	@SuppressWarnings("unchecked")
	private void put2SelectAreas(String select) {

		// Stored as a JSON list; empty means no range has been taken yet.
		String selectarea = this.getPageCache().get(SELECTAREAS);
		List<String> alist;
		if (StringUtils.isEmpty(selectarea)) {
			alist = new ArrayList<>(10);
		} else {
			alist = (List<String>) SerializationUtils.fromJsonString(selectarea, List.class);
		}
		String floattype = this.getPageCache().get(FLOATTYPE);
		SpreadSelectTypeEnum areainwhere;
		// The overlap test uses the current float type's axis: columns for "col", rows otherwise.
		if ("col".equals(floattype)) {
			areainwhere = SpreadSelectTypeEnum.RIGHT_TOP;
		} else {
			// row
			areainwhere = SpreadSelectTypeEnum.LEFT_BOTTOM;
		}

		if (SpreadAreaUtil.Area_contains_xy(select, alist, areainwhere)) {
			throw new KDBizException(ResManager.loadKDString("该区域和已选择的范围重叠，请重新选择。", "TemplateFloatSettingPlugin_21", "fi-bcm-formplugin"));
		}
		alist.add(select);
		this.getPageCache().put(SELECTAREAS, SerializationUtils.toJsonString(alist));
	}

	/**
	 * 从缓存中已选中集合中减去删除的区域
	 * 
	 * @param select 范围
	 */
	@SuppressWarnings("unchecked")
	private void removeFromSelectAreas(String select) {

		String selectarea = this.getPageCache().get(SELECTAREAS);
		if (StringUtils.isNotEmpty(selectarea)) {
			List<String> alist = (List<String>) SerializationUtils.fromJsonString(selectarea, List.class);
			// Removes the first equal entry; nothing happens when the range is not listed.
			alist.remove(select);
			this.getPageCache().put(SELECTAREAS, SerializationUtils.toJsonString(alist));
		}

	}

	/**
	 * 维度成员选中放入相应浮动区域和维度key内
	 * 
	 * @param select 区域
	 * @param dimnum 维度编码
	 * @param doc    维度成员集合
	 */
	private void put2FloatMemMap(String select, String dimnum, List<Map<String, String>> doc) {
		// Overwrites any earlier list for the same range and dimension.
		String key = select + dimnum;
		this.getPageCache().put(key, SerializationUtils.toJsonString(doc));
	}

	/**
	 * 字段值改变
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		
		// "change" is "false" while switchDataArea reloads the grid, so the changes it makes are
		// ignored here.
		if (getPageCache() == null || "false".equals(getPageCache().get("change"))) {
			return;
		}
		if (FLOATMEMTEXT.equals(key)) {

			Object value = e.getChangeSet()[0].getNewValue();
			if (value == null || StringUtils.isEmpty(value.toString())) {
				EntryGrid eg = (EntryGrid)this.getControl(entryentity);
				DynamicObject selobj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
				String cakey = selobj.getString(SELECTAREA)
						+ selobj.getString("dimnumber");
				// Clearing the member text drops the cached member list so saveModel treats the
				// range as empty.
				this.getPageCache().put(cakey, null);
			}
		}
		if ("summaryway".equals(key)) {
			// Summary supported ("1") locks the org fields and clears the org position.
			if (this.getModel().getValue("summaryway").equals("1")) {
				this.getView().setEnable(false, "orgrange", AREALISTEDIT);
				this.getModel().setValue(AREALISTEDIT, "");
			} else {
				this.getView().setEnable(true, "orgrange", AREALISTEDIT);
			}
		}
		if ("area".equals(key)) {
			String area = e.getChangeSet()[0].getNewValue().toString();
			// Only the first cell of the typed range sets the org position.
			String cell = area.split(":")[0];
			if (this.getPageCache().get(FLOATTYPE) != null) {
				String pssch = (String) this.getView().getFormShowParameter().getCustomParam("ps");
				PositionInfo ps = (PositionInfo) deSerializedBytes(pssch);
				String stpo = ps.getStartPosition();
				String type = this.getPageCache().get(FLOATTYPE);
				String val = "";
				if ("col".equals(type)) {
					ExcelUtils.pos2Y(stpo);
					val = String.format(
							ResManager.loadKDString("第%s行", "TemplateFloatSettingPlugin_36", "fi-bcm-formplugin"),
							ExcelUtils.pos2Y(cell) + 1);
					// The stored index is relative to the area start, e.g. pos2Y 7 for the cell
					// and 4 for the start stores 3 and shows row 8.
					this.getModel().setValue(ORGINDEX, ExcelUtils.pos2Y(cell) - ExcelUtils.pos2Y(stpo));
				} else {
					val = String.format(
							ResManager.loadKDString("第%s列", "TemplateFloatSettingPlugin_37", "fi-bcm-formplugin"),
							ExcelUtils.int2pos(ExcelUtils.pos2X(cell)));
					this.getModel().setValue(ORGINDEX, ExcelUtils.pos2X(cell) - ExcelUtils.pos2X(stpo));
				}
				this.getModel().setValue("select", val);
			}
		}
		if ("dataarea".equals(key)) {

			// 切换数据区处理逻辑

			String area = e.getChangeSet()[0].getNewValue().toString();
			// 当前区域
			String oldArea = e.getChangeSet()[0].getOldValue().toString();
			this.getPageCache().put("ischanged_oldarea", oldArea);

			// 保存数据
			saveModel();
			String ca = this.getPageCache().get("dataareamap");
			@SuppressWarnings("unchecked")
			Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(ca, Map.class);

			switchDataArea(map.get(area));
		}
		if ("isfloat".equals(key)) {
			if (e.getChangeSet()[0].getNewValue().equals(true)) {
				List<String> list = getSelectRowFloatRowOrCol();
				// A single-entry axis needs no choice, so position 0 is filled in.
				if (list.size() == 1) {
					EntryGrid eg = (EntryGrid)this.getControl(entryentity);
					getModel().setValue(FLOATAREAINDEX, 0, eg.getSelectRows()[0]);
					getModel().setValue(FLOATAREA, buildComboShowName(list.get(0)), eg.getSelectRows()[0]);
				}
				String dimnum = (String) this.getModel().getValue("dimnumber", e.getChangeSet()[0].getRowIndex());
				// Hiding is only offered on floating user-defined dimensions.
				if ("bcm_userdefinedmembertree".equals(DimEntityNumEnum.getEntieyNumByNumber(dimnum))) {
					this.getView().setEnable(true, e.getChangeSet()[0].getRowIndex(), ISHIDE);
				} else {
					this.getView().setEnable(false, e.getChangeSet()[0].getRowIndex(), ISHIDE);
				}

			} else {
				this.getView().setEnable(false, e.getChangeSet()[0].getRowIndex(), ISHIDE);
			}
		}
		// 设置为序号
		if (ISSEQ.equals(key)) {
			if (e.getChangeSet()[0].getNewValue().equals(true)) {
				// A sequence row floats over the parent sequence member with scope VALUE_90 and
				// cannot add members.
				DimMember mem = SeqLogicImpl.getParentSeqMem(getModelId());
				StringBuilder sb = new StringBuilder();
				List<Map<String, String>> list = new ArrayList<Map<String, String>>(10);
				EntryGrid eg = (EntryGrid)this.getControl(entryentity);
				DynamicObject selobj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
				Map<String, String> map = new HashMap<>(16);
				map.put("id", String.valueOf(mem.getId()));
				map.put("scope", String.valueOf(RangeEnum.VALUE_90.getValue()));
				map.put("number", mem.getNumber());
				map.put("name", mem.getName());
				map.put("pid", "");
				sb.append(buildFloatMemShowname(mem.getName(), RangeEnum.VALUE_90.getValue())).append(",");
				list.add(map);
				this.getModel().setValue(FLOATMEMTEXT, sb.substring(0, sb.length() - 1), eg.getSelectRows()[0]);
				this.getModel().setValue(NEWMEMBAS, null, eg.getSelectRows()[0]);
				this.getModel().setValue(NEWMEMAREA, null, eg.getSelectRows()[0]);
				this.getModel().setValue("scope", null, eg.getSelectRows()[0]);
				put2FloatMemMap(selobj.getString(SELECTAREA), selobj.getString("dimnumber"), list);
			} else {
				EntryGrid eg = (EntryGrid)this.getControl(entryentity);
				// Unchecking sequence also takes the row out of floating.
				this.getModel().setValue("isfloat", false, eg.getSelectRows()[0]);
			}

		}
		if (NEWMEMBAS.equals(key)) {
			if (e.getChangeSet()[0].getNewValue() == null
					|| StringUtils.isEmpty(e.getChangeSet()[0].getNewValue().toString())) {
				// Clearing the new-member text also drops its anchor member.
				this.getModel().setValue(NEWMEMAREA, null, e.getChangeSet()[0].getRowIndex());
			}
		}

		if (SORTTOPSETTING.equals(key)) {
			if (e.getChangeSet()[0].getNewValue() == null
					|| StringUtils.isEmpty(e.getChangeSet()[0].getNewValue().toString())) {
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryentity);
				DynamicObject dynamicObject = entryEntity.get(e.getChangeSet()[0].getRowIndex());
				String floatArea = dynamicObject.getString(SELECTAREA);
				// The sort setting belongs to the range, so every row of it is cleared together
				// with the cache key.
				for (int i = 0; i < entryEntity.size(); i++) {

					if (entryEntity.get(i).getString(SELECTAREA).equals(floatArea)) {
						this.getModel().setValue(SORTTOPSETTING, null, i);
					}
				}
				getPageCache().remove(floatArea + SORTTOPSETTING);
			}
		}
		if (FLOATCONFIGSETTING.equals(key)) {
			// 除了全局设置，其他的都只有选择浮动区域的时候，才能生效
			EntryGrid eg = (EntryGrid)this.getControl(entryentity);
			// With no selected range the combo is put back straight on the data entity, inside
			// init, and marked unchanged, so no confirm is shown.
			if (eg.getSelectRows().length == 0) {
				this.getView().showMessage(
						ResManager.loadKDString("浮动参数切换，需要选择浮动范围后设置", "TemplateFloatSettingPlugin_28", "fi-bcm-formplugin"));

				String oldValue = e.getChangeSet()[0].getOldValue().toString();
				this.getModel().beginInit();
				this.getModel().setDataChanged(false);
				this.getModel().getDataEntity().set(FLOATCONFIGSETTING, Integer.valueOf(oldValue));
				getView().updateView("flexpanelap1");
				this.getModel().endInit();
				return;
			}
			if (this.getModel().getValue(FLOATCONFIGSETTING).equals("1")) {
				// 全局设置
				this.getView().showConfirm(
						ResManager.loadKDString("按区域参数无效，如果继续，参数重置为默认值", "TemplateFloatSettingPlugin_25", "fi-bcm-formplugin"),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener("floatconfigsettingtotal", this));
			} else {
				this.getView().showConfirm(
						ResManager.loadKDString("按全局参数无效，如果继续，参数重置为默认值", "TemplateFloatSettingPlugin_26", "fi-bcm-formplugin"),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener("floatconfigsettingpart", this));
			}
		}
		if (ISSHOWFLOATMEMBER.equals(key)) {
			if (e.getChangeSet()[0].getNewValue().equals(true)) {
				// Warns about large reports and locks the text and null toggles while all members
				// are shown.
				this.getView().showMessage(ResManager.loadKDString("谨慎开启！仅适用浮动范围内成员较少，预估现在和未来整张报表行数在一千以内。如果浮动成员过多，根据PC、网络等情况，可能会终止打开报表。", "TemplateFloatSettingPlugin_29", "fi-bcm-formplugin"));
				this.getView().setEnable(false, ISSHOWNULL, ISSHOWTEXT);

			} else {
				this.getView().setEnable(true, ISSHOWNULL, ISSHOWTEXT);

			}
		}
		if(key != null) {
			// Any display option edit marks the page as changed.
			if (ISSHOWFLOATMEMBER.equals(key) || ISSHOWTEXT.equals(key) || ISSHOWNULL.equals(key)
					|| DISPLAYPATTERN.equals(key)) {
				this.getPageCache().put("ischanged", "true");
			}
		}
		if (key != null) {
			if (ISSHOWFLOATMEMBER.equals(key)) {
				//为了底部配置信息刷新不跳焦
				this.getModel().setValue(ISSHOWFLOATMEMBER, e.getChangeSet()[0].getNewValue());
			}
			if (ISSHOWTEXT.equals(key)) {
				//为了底部配置信息刷新不跳焦
				this.getModel().setValue(ISSHOWTEXT, e.getChangeSet()[0].getNewValue());
			}
			if (ISSHOWNULL.equals(key)) {
				//为了底部配置信息刷新不跳焦
				this.getModel().setValue(ISSHOWNULL, e.getChangeSet()[0].getNewValue());
			}
			if (DISPLAYPATTERN.equals(key)) {
				//为了底部配置信息刷新不跳焦
				this.getModel().setValue(DISPLAYPATTERN, e.getChangeSet()[0].getNewValue());
			}
			if (ISSHOWFLOATMEMBER.equals(key) || ISSHOWTEXT.equals(key) || ISSHOWNULL.equals(key)
					|| DISPLAYPATTERN.equals(key)) {
				// Writes the edited display options into the cached spread right away.
				updatePageCache();
			}
		}
		
	}

	/**
	 * 更新缓存中的展示配置信息
	 */
	private void updatePageCache() {
		// Writes the panel values into the cached spread for the current data area.
		String spreadSerial = this.getPageCache().get(POSITIONCACHE);
		SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(spreadSerial);
		Set<PositionInfo> psSets = spreadManager.getAreaManager().getPostionInfoSet();
		String areaRang = getModel().getValue("dataarea").toString();
		String ca = this.getPageCache().get("dataareamap");
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(ca, Map.class);
		EntryGrid eg = (EntryGrid)this.getControl(entryentity);
		int[] selectRows = eg.getSelectRows();
		Set<String> selectArea = new HashSet<>(selectRows.length);

		for (int i = 0; i < selectRows.length; i++) {
			selectArea.add(eg.getEntryData().getDataEntitys()[selectRows[i]].getString("selectarea"));
		}
		
		for (PositionInfo ps : psSets) {
			if (ps != null && map.get(areaRang).equals(ps.getAreaRange())) {
				List<BasePointInfo> bps = ps.getBasePoints();
				if (bps != null) {
					for (BasePointInfo basePointInfo : bps) {
						// 按单元格单独配置
						if (this.getModel().getValue(FLOATCONFIGSETTING).equals("2")) {
							if (!selectArea.isEmpty() && selectArea.contains(basePointInfo.getDynaRange())) {
								setConfigInfo(basePointInfo);
							}
							
							// 全局就不需要其他判断了
							if (selectArea.isEmpty()) {
								setConfigInfo(basePointInfo);
							}
						} else {
							// 只写入全局设置
							if (!selectArea.isEmpty() && selectArea.contains(basePointInfo.getDynaRange())) {
								// In global mode the selected ranges only switch to TOTAL; their
								// own values stay as they are.
								basePointInfo.setFloatConfigSetting(PositionInfo.FloatConfigSetting.TOTAL);
							}
						}
					}
				}
			}
			//全局设置
			if (ps == null || !map.get(areaRang).equals(ps.getAreaRange())
					|| !this.getModel().getValue(FLOATCONFIGSETTING).equals("1")) {
				continue;
			}
			// In global mode the area-level fields take the form values too.
			setInfo(ps);		
			
		}
		this.getPageCache().remove(POSITIONCACHE);
		this.getPageCache().put(POSITIONCACHE,  JsonSerializerUtil.toJson(spreadManager));
	}

	/**
	 * 切换数据区
	 * @param area 要切换的相应的数据区 A1:E5这个格式的
	 */
	private void switchDataArea(String area) {
		PositionInfo p = null;
		for (PositionInfo e : getSpreadModel().getAreaManager().getPostionInfoSet()) {
			if (e.getAreaRange().equals(area)) {
				p = e;
				break;
			}
		}
		if (p != null) {
			// The new area replaces "ps" and the parameter is cached again so later reads of "ps"
			// see the new area.
			getView().getFormShowParameter().setCustomParam("ps", toByteSerialized(p));
			getView().cacheFormShowParameter();
			getPageCache().put("change", "false");
			// The chosen-range list starts empty because loadFloatArea records the new area's
			// ranges again.
			getPageCache().put(SELECTAREAS, null);
			loadFloatArea();
			getView().updateView(entryentity);
			getPageCache().put("change", "true");
			EntryGrid treeEntry = (EntryGrid)this.getControl(entryentity);
			// The config panel shows the first range only when the new area's ranges agree;
			// otherwise the alternate panel is shown.
			if (treeEntry.getEntryData().getDataEntitys() != null && treeEntry.getEntryData().getDataEntitys().length > 0
					&& this.checkSelectSameConfig(null, null)) {
				this.updateFloatConfigSetting(treeEntry.getEntryData().getDataEntitys()[0], null);
			} else {
				getView().setVisible(false, "flexpanelap1");
				getView().setVisible(true, "flexpanelap11");
			}
		}
	}

	/**
	 * 设置浮动配置信息
	 * 
	 * @param posio PositionInfo 设置了全局，选中了浮动配置设置
	 */
	private void setInfo(PositionInfo posio) {

		// Reads area-level settings from the form; combos arrive as strings.
		Object floatConfigSetting = this.getModel().getValue(FLOATCONFIGSETTING);
		Object isShowFloatMember = this.getModel().getValue(ISSHOWFLOATMEMBER);
		Object summaryWay = this.getModel().getValue("summaryway");
		Object orgRange = this.getModel().getValue("orgrange");
		Object displayPattern = this.getModel().getValue(DISPLAYPATTERN);
		Boolean isshowtext = (Boolean) this.getModel().getValue(ISSHOWTEXT);
		Boolean isshownull = (Boolean) this.getModel().getValue(ISSHOWNULL);
		posio.setShowFolatText(isshowtext);
		posio.setShowFolatNullOrZero(isshownull);
		if (floatConfigSetting.equals("1")) {
			posio.setFloatConfigSetting(PositionInfo.FloatConfigSetting.TOTAL);
		} else {
			posio.setFloatConfigSetting(PositionInfo.FloatConfigSetting.PART);
		}
		if (isShowFloatMember != null)
			posio.setShowFloatMember((Boolean) isShowFloatMember);

		// 1-支持汇总
		if (summaryWay != null && summaryWay.equals("1")) {
			// With summary support there is no org position, marked by -1.
			posio.setOrgMemColIndex(-1);
			posio.setFloatSummaryWay(PositionInfo.FloatSummaryWay.SUPPORT);
		} else {
			if (StringUtils.isNotEmpty(this.getModel().getValue(AREALISTEDIT).toString())) {
				// An org index is kept only when an org position text and index are both filled.
				if (StringUtils.isNotEmpty(this.getModel().getValue(ORGINDEX).toString())) {
					posio.setOrgMemColIndex(Integer.parseInt((String) this.getModel().getValue(ORGINDEX)));
				}
			}
			posio.setFloatSummaryWay(PositionInfo.FloatSummaryWay.NONSUPPORT);
		}

		// "3" matches the ordinal plus three written by the loaders.
		if (orgRange.equals("3")) {
			posio.setFloatOrgRange(PositionInfo.FloatOrgRange.LEAF);
		} else {
			posio.setFloatOrgRange(PositionInfo.FloatOrgRange.DIRECT);
		}

		if (displayPattern.equals("5")) {
			posio.setFloatMemDisplayPattern(PositionInfo.FloatMemDisplayPattern.NAME);
		} else if (displayPattern.equals("6")) {
			posio.setFloatMemDisplayPattern(PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER);
		} else {
			posio.setFloatMemDisplayPattern(PositionInfo.FloatMemDisplayPattern.NUMBER);
		}

		// 保存offsetindex
		if (this.getModel().getValue("offset") != null) {
			String offset = this.getModel().getValue("offset").toString();
			List<Integer> offsetindex = new ArrayList<>(10);
			// E.g. "0, 2," gives [0, 2]: parts are trimmed and empty parts dropped; a non-number
			// throws.
			Splitter.on(',').trimResults().omitEmptyStrings().split(offset)
					.forEach(i -> offsetindex.add(Integer.valueOf(i)));
			posio.setOffsetIndex(offsetindex);
		} else {
			posio.setOffsetIndex(null);
		}
	}

	/**
	 * 设置组织范围内浮动示例显示
	 * @param info PositionInfo位置信息
	 */
	private void setOffsetCombox(PositionInfo info) {
		String floattype = this.getPageCache().get(FLOATTYPE);
		// Without a float type there is no axis to list, so the combo is left as it was.
		if (StringUtils.isEmpty(floattype)) {
			return;
		}
		MulComboEdit mce = (MulComboEdit) this.getControl("offset");

		List<ComboItem> items = new ArrayList<>(10);

		// The listed span runs from the area's start cell to the area's end cell.
		String arearange = info.getStartPosition() + ":" + info.getAreaRange().split(":")[1];
		String[] colnums = ExcelUtils.calColAxisSerial(arearange);

		String name = ResManager.loadKDString("列", "TemplateFloatSettingPlugin_12", "fi-bcm-formplugin");
		// Row float offers columns of the span and column float offers rows; each item's value is
		// its position from "0" on.
		if ("col".equals(floattype)) {
			colnums = ExcelUtils.calRowAxisSerial(arearange);
			name = ResManager.loadKDString("行", "TemplateFloatSettingPlugin_11", "fi-bcm-formplugin");
		}
		int i = 0;
		for (String col : colnums) {
			items.add(new ComboItem(new LocaleString(
					String.format(ResManager.loadKDString("第%1$s%2$s", "TemplateFloatSettingPlugin_35", "fi-bcm-formplugin"), col, name)), String.valueOf(i++)));
		}
		// Stores the last item index, or 0 when there are no items.
		this.getPageCache().put("listsize", String.valueOf(i > 0 ? i - 1 : 0));
		mce.setComboItems(items);
	}

	private String buildNewmembasShowname(String name, int scope) {
		// E.g. name "X" with a direct-child scope gives "\"X\"的" followed by that position's name.
		String showtext = String.format(
				ResManager.loadKDString("\"%1$s\"的%2$s", "TemplateFloatSettingPlugin_22", "fi-bcm-formplugin"), name,
				MembAddPositionEnum.getMembAddPositionEnumByVal(scope).getName());
		return showtext;
	}

	private String buildFloatMemShowname(String name, int scope) {
		String showtext;
		// A plain value scope shows the bare name; other scopes show the name in quotes followed
		// by the scope's name.
		if (RangeEnum.getRangeByVal(scope) == RangeEnum.VALUE_10) {
			showtext = name;
		} else {
			showtext = String.format(
					ResManager.loadKDString("“%1$s”的%2$s", "TemplateFloatSettingPlugin_22", "fi-bcm-formplugin"), name,
					RangeEnum.getRangeByVal(scope).getName());
		}
		return showtext;
	}

	private boolean checkOrgIndex(String orgindex) {
		DynamicObjectCollection doc = this.getModel().getEntryEntity(entryentity);

		// False when any row already uses this text as its float position.
		for (DynamicObject obj : doc) {
			String select = obj.getString(FLOATAREA);
			if (orgindex.equals(select)) {
				return false;
			}
		}
		return true;
	}

	private DimMember getSeqMem() {
		if (this.member != null) {
			return this.member;
		}
		QFBuilder qb = new QFBuilder();
		qb.add(new QFilter("model", "=", getModelId()));
		qb.add(new QFilter("isseq", "=", "1"));
		// Looks for user-defined members of this model marked as sequence.
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_userdefinedmembertree", "dimension.number,number", qb.toArray());
		if (doc != null && doc.size() > 0) {
			// Exactly one match is memoized as a member holding only numbers.
			if (doc.size() == 1) {
				String dimnum = doc.get(0).getString("dimension.number");
				String memnum = doc.get(0).getString("number");
				Dimension dim = new Dimension(null, dimnum, null);
				DimMember member = new DimMember(null, memnum, null, dim);
				this.member = member;
				return member;
			}
			// Several matches set the one-shot tip flag and return null, so no row can be marked
			// as sequence.
			if (this.getPageCache().get(SHOWTIPSISSEQ) == null) {
				this.getPageCache().put(SHOWTIPSISSEQ, "true");
			}
		}
		return null;

	}

}
