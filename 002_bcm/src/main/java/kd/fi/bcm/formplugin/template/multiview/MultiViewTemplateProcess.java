/*
 * Drives the multi-view report template designer: one spreadsheet control, template_spread, shown
 * through a style tab, a dimensions-and-members tab and a member-combination tab, while two cached
 * models are kept in step: the TemplateModel (area range entries, page and view-point dimensions,
 * settings) and the SpreadManager (cells, area positions, float base points). Spread edits arrive
 * as before and after events, toolbar clicks branch on the current tab, pop-up forms answer
 * through closedCallBack, and many actions first fetch the client's spread JSON into a named
 * callback method such as actionSave. Saving writes the template and its cell formulas in one
 * transaction; a mutex on the template id decides whether the page may edit.
 */
package kd.fi.bcm.formplugin.template.multiview;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.multiview.handle.ViewSwitchers;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.template.util.TemplateExtendModelRefUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.model.StatusBarModel;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.formplugin.util.RegexUtils;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import java.math.BigDecimal;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.MyTemplateProcessPlugin;
import java.util.Objects;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import org.apache.commons.collections4.CollectionUtils;
import java.util.Arrays;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Maps;
import java.util.Base64;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.data.BusinessDataWriter;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.fel.common.ArrayUtils;
import kd.fi.bcm.formplugin.linkagemapping.util.LinkageMappingUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.FreeStyleTemplateFinalBuilder;
import kd.fi.bcm.spread.util.GZIPUtils;
import org.apache.commons.lang3.ObjectUtils;
import com.google.common.collect.Sets;
import java.util.Locale;
import kd.bos.bill.OperationStatus;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integrationnew.provider.formula.FormulaConstant;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.DistrubutionRecordHelper;
import kd.fi.bcm.business.util.SerialSpliter;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.intergration.util.ShowFormulaUtil;
import kd.fi.bcm.formplugin.template.util.TemplateScanMemberService;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.util.DynamicUtils;
import com.google.common.base.Joiner;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.bcm.spread.domain.view.builder.PrintLogger;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.fi.bcm.common.SystemSeparatorChar;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.business.template.model.BaseEntry;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.bos.list.ListShowParameter;
import kd.fi.bcm.business.convert.convertor.CvtInfluenceConvertor;
import kd.fi.bcm.business.template.model.MembSettingBaseDetail;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.json.JacksonUtils;

/**
 * Plugs into the spread event system (IAfterEventHandle), answers the area pop-up through
 * communicateMsg (ICommunicateBtwForm) and receives main-page commands through dealMsg and
 * zoomChange (MainPage). Many steps hand state to later requests through page-cache string keys
 * such as dosave, tab_current_key, pageId, areasetting and the two mutex keys, next to the cached
 * template and spread models.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {


	// Watch logger; it records a failed custom-formula registration in afterCreateNewData and is
	// handed to the data-permission log helper after a successful save.
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(MultiViewTemplateProcess.class);
	// Same text as the page-cache key under which the page id of an open floating pop-up (area or
	// float setting) is kept, so sendMsg can reach that pop-up.
	private static final String PAGEID = "pageId";
	// Key of the tab control whose pages are tab_style, tab_memb and tab_cross; its metadata is
	// built at runtime by contructReportTab.
	protected static final String TAB_VIEW = "tab_view";
	// Page-cache key holding the template's var JSON; afterCreateNewData fills it from the
	// template and actionSave writes it back with setVarJson.
	protected static final String MAPPOS = "mapposforeb";
	// Page-cache key for the id of the scenario member taken from the view-point or page entries;
	// its presence tells reportTabSelected to swap the two scenario fields.
	private static final String convert2scenarioid = "convert2scenarioid";
	// Page-cache key for the number of that scenario member, cached and removed together with the
	// id.
	private static final String convert2scenarionumber = "convert2scenarionumber";
	// Page-cache key diminfo; area setting, area reset and area deletion remove it so stale
	// dimension data is not reused.
	private static final String DIM_CACHE_KEY = "diminfo";
	// Page-cache key for the mutex holder: this page's id after a granted lock, or the text P001
	// when the global parameter of that name is off.
	private static final String PAGECACHE_OLD_MUTEX_KEY = "pageCache_oldMutexKey";
	// Page-cache key set to "true" when the lock request failed because another user holds the
	// template.
	private static final String PAGECACHE_LOCKED = "pageCache_locked";
	// Page-cache key for the row of the cell whose formula panel was opened; handleCallBackFormula
	// writes the returned formula there even if the selection has moved.
	private static final String sfr = "sfr";
	// Page-cache key for the column paired with sfr.
	private static final String sfc = "sfc";

	// Localized operation name written to the operation log for both the failed and the successful
	// outcome of a save.
	private static String getOperationSave() {
		return ResManager.loadKDString("新增保存", "MultiViewTemplateProcess_1", "fi-bcm-formplugin", new Object[0]);
	}

	// Runs when the plugin is set up; old templates are normalized before the page-view F7
	// properties are bound, because binding reads the template's view-point and page entries.
	@Override
	public void initialize() {
		super.initialize();
		dealOldHistoryTemplate();

		// The thread-scoped unbind flag, when present in this request, skips adding the dynamic
		// dimension F7 properties to the entity type.
		if (ThreadCache.get("unbind") == null) {
			bindCtrlMapping();
		}

		getView().setVisible(false, new String[]{"btn_stylefill"});
		getView().setVisible(false, new String[]{"btn_yearvar"});
		// Feature blacklist checks: CMTra hides the formula tab, CMMerge hides the extension-area
		// and extension calculation buttons.
		if (BlackListUtils.hasFeatureInCm("CMTra")) {
			getView().setVisible(false, new String[]{"tab_formula"});
		}
		if (BlackListUtils.hasFeatureInCm("CMMerge")) {
			getView().setVisible(false, new String[]{"btn_extdatacalsetting", "btn_extendareasetting"});
		}
	}

	// Checks templates not saved by dimension. The page, page-property and view-point entries are
	// compared with the model's dimensions: the layout stays only when exactly two model
	// dimensions are unlisted and neither Account nor ChangeType is listed. Example: 12 model
	// dimensions with 10 listed, none of them Account or ChangeType, stays; 9 listed, or Account
	// listed, drops allPoint from the page cache, rebuilds default values, fills them back into
	// the template and caches it.
	private void dealOldHistoryTemplate() {
		TemplateModel template = getTemplateModel();
		if (!template.isSaveByDim()) {
			int oldDimSize = template.getPageDimensionEntries().size() + template.getPagePropEntries().size() + template.getViewPointDimensionEntries().size();
			Set<String> oldDimNumber = new HashSet<>(16);
			template.getPageDimensionEntries().forEach(dim -> {
				oldDimNumber.add(dim.getDimension().getNumber());
			});
			template.getViewPointDimensionEntries().forEach(dim -> {
				oldDimNumber.add(dim.getDimension().getNumber());
			});
			template.getPagePropEntries().forEach(dim -> {
				oldDimNumber.add(dim.getDimension().getNumber());
			});
			// Count of dimensions of the template's model, compared with the number of entries
			// counted above.
			int dimSize = MemberReader.getDimNumberMapNameById(template.getModelId()).size();
			if (!(dimSize - oldDimSize == 2 && !oldDimNumber.contains(DimTypesEnum.ACCOUNT.getNumber()) && !oldDimNumber.contains(DimTypesEnum.CHANGETYPE.getNumber()))) {
				getPageCache().remove("allPoint");
				TemplateDimSettingUtil.setDefaultValue(this, template, getView(), false);
				TemplateDimSettingUtil.fillBack2TemplateModel(this, template, false);
				cacheTemplateModel(template);
			}
		}
	}

	// Adds toolbar click handling, the tab-select listener that drives view switches and saves
	// started from other tabs, and the spread before/after event handlers.
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("toolbarap");

		Tab reporttab = getControl(TAB_VIEW);
		reporttab.addTabSelectListener(this::reportTabSelected);
		initSpreadListener();
	}

	// Reacts to a tab pick. The event's tabKey names the chosen tab, while the style check below
	// reads the view key kept in the page cache under tab_current_key, so the two can differ
	// during the switch.
	protected void reportTabSelected(TabSelectEvent evt) {
		String tabKey = evt.getTabKey();
		// When a scenario entry exists (its id is cached), the formula tab shows the single-select
		// scenario twin whose key ends in 4formula and hides the main scenario field; every other
		// tab shows the main field and hides the twin.
		if (this.getPageCache().get(convert2scenarioid) != null) {
			String scenarioKey = this.getPageCache().get("scenariof7key");
			if ("tab_formula".equals(tabKey)) {
				this.getView().setVisible(true, new String[]{(scenarioKey + "4formula")});
				this.getView().setVisible(false, new String[]{scenarioKey});
			} else {
				this.getView().setVisible(false, new String[]{(scenarioKey + "4formula")});
				this.getView().setVisible(true, new String[]{scenarioKey});
			}
		}
		// With the style view cached as current, the switch waits for the client: the spread JSON
		// is requested with syncroStyle2Model as callback, and that method stores the JSON in the
		// template before switching, so style edits reach the model before another view is built.
		// Float marks are cached first so they can be redrawn.
		if ("tab_style".equals(getCurrentViewTab())) {
			MarkSpecialCell.cacheOldFloat(getPageCache(), getSpreadModel());

			Map<String, String> params = new HashMap<String, String>();
			params.put("callback", "invokeAction");
			params.put("invokemethod", "syncroStyle2Model");
			SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params);
		} else {
			// Other cached views switch at once; a dosave flag left by a save started outside the
			// style view makes the save continue here, now that the style view is active.
			new ViewSwitchers().switchView(tabKey, this, "template_spread", false);
			if (isTrueFlagInCache("dosave")) {
				this.invokeSaveEvent();
			}
		}

		// isIncludeViewsOnCurrView asks the Tab control, so these checks see the newly chosen tab.
		// The member view gets an empty status bar model.
		if (isIncludeViewsOnCurrView("tab_memb")) {
			StatusBarModel statusBarModel = new StatusBarModel();
			SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), "template_spread", statusBarModel);
		}
		// The style view re-adds its context menu settings and, unless a save is pending, clears
		// stray values typed into data areas; during a save actionSave clears them in the fetched
		// JSON instead.
		if (isIncludeViewsOnCurrView("tab_style")) {
			setViewSpreadJs();
			if (!(isTrueFlagInCache("dosave"))) {
				new TemplateVerification(this, "template_spread").clearValueOfDataArea(null);
			}
		}
		// dosave is consumed once here; mutexControl then reapplies read-only locking to the
		// freshly switched view.
		this.getPageCache().remove("dosave");
		mutexControl();
	}

	public void syncroStyle2Model(String spreadJson) {
		// Callback named by reportTabSelected: stores the client JSON in the template, caches it,
		// then switches to the tab now current in the Tab control and reapplies mutex locking.
		getTemplateModel().setSpreadJson(spreadJson);
		cacheTemplateModel();
		Tab reporttab = getControl(TAB_VIEW);
		new ViewSwitchers().switchView(reporttab.getCurrentTab(), this, "template_spread", false);
		mutexControl();
	}

	// Registers the spread handlers. Before-handlers may cancel an edit with setCancel;
	// after-handlers update the models once it is accepted. Refusals set a page-cache flag per
	// cell, and the matching multi-cell after-event shows one tip and removes the flag.
	protected void initSpreadListener() {
		// Before a value update on the style view: a data-area cell may hold a formula but not a
		// typed value, and an extension data area holds neither. A refused value is removed from
		// the model cell and the client cell, the update is cancelled and update_value_fail is
		// left for UPDATE_MULVALUE.
		registerBeforeEvent(ActionName.UPDATE_VALUE, e -> {
			if (isIncludeViewsOnCurrView("tab_style")) {
				Cell cell = (Cell) e.getSource();
				Object result = e.getParam();

				// 激活禁止填写数值
				if ((new TemplateVerification(this, "template_spread").isOnDataAreaRange(cell.getRow(), cell.getCol()) && null != result && !cell.hasFormula()) || new TemplateVerification(this, "template_spread").isExtDataAreaRanage(cell.getRow(), cell.getCol())) {
					cell.setValue(null);
					SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "template_spread", Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
					e.setCancel(true);// 取消补录
					getPageCache().put("update_value_fail", "true");
				}
			}
		});
		// After a value update: on the member view typed text is parsed into dimension members; on
		// the style view emptying a cell's text also drops its formula.
		registerAfterEvent(ActionName.UPDATE_VALUE, e -> {
			Cell cell = (Cell) e.getSource();
			if (isIncludeViewsOnCurrView("tab_memb")) {
				handleUpdateValueEvent(cell);
			}
			if (isIncludeViewsOnCurrView("tab_style") && (cell.getValue() == null || StringUtils.isEmpty(cell.getValue().toString()))) {
				cell.setFormula(null);
			}
		});
		// Multi-cell updates end with this event, so the tip about data areas shows once even when
		// many cells were refused.
		registerAfterEvent(ActionName.UPDATE_MULVALUE, e -> {
			if (getPageCache().get("update_value_fail") != null) {
				this.getView().showTipNotification(ResManager.loadKDString("报表模板中数据区域不可填写数值！", "MultiViewTemplateProcess_4", "fi-bcm-formplugin", new Object[0]));
				getPageCache().remove("update_value_fail");
			}
		});


		// On selection: sendMsg pushes the new range into an open floating pop-up, and the style
		// and cross views show the selected cell's dimension members.
		registerAfterEvent(ActionName.CELL_SELECT, e -> {
			sendMsg();
			if (isIncludeViewsOnCurrView("tab_style", "tab_cross")) {
				showdiplayCellDimMember();
			}
		});
		// Before a formula update: extension data areas refuse formulas outright. Elsewhere the
		// formula is taken from the cell, or from the event parameter when the cell has none, and
		// refused when checkCanAddFormula returns a message about the cell's dimension
		// combination. Each refusal resets the client cell, cancels and sets a flag for
		// UPDATE_MULFORMULA.
		registerBeforeEvent(ActionName.UPDATE_FORMULA, e -> {
			Cell cell = (Cell) e.getSource();
			if (new TemplateVerification(this, "template_spread").isExtDataAreaRanage(cell.getRow(), cell.getCol())) {
				cell.setFormula(null);
				SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(), "template_spread", Lists.newArrayList(packedSetFormulaCellMap(cell.getRow(), cell.getCol(), null)));
				e.setCancel(true);
				getPageCache().put("update_formula_fail", "true");
				return;
			}
			String value = cell.getFormula();
			if (StringUtils.isEmpty(value)) {
				// String.valueOf turns a null parameter into the text "null", which is not empty,
				// so the check below still runs in that case.
				value = String.valueOf((Object) e.getParam());
			}
			if (StringUtils.isNotEmpty(value)) {
				String msg = checkCanAddFormula(cell.getRow(), cell.getCol());
				if (StringUtils.isNotEmpty(msg)) {
					getPageCache().put("set_formula_fail", "true");
					SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(), "template_spread", Lists.newArrayList(packedSetFormulaCellMap(cell.getRow(), cell.getCol(), null)));
					e.setCancel(true);
				}
			}
			// Marks the cell as formula-changed (c_f); on save getAllCellFormulas turns these
			// marks into the changed cell ids and isChangeOrgTemCell tests them. The mark is
			// written whenever the extension-area branch did not return, including after the
			// combination check cancelled.
			cell.getUserObject().put("c_f", true);
		});
		// The extension-area refusal is reported in preference to the combination refusal; at most
		// one tip shows per update.
		registerAfterEvent(ActionName.UPDATE_MULFORMULA, e -> {
			if (getPageCache().get("update_formula_fail") != null) {
				this.getView().showTipNotification(ResManager.loadKDString("报表模板中拓展数据区域不可填写公式。", "MultiViewTemplateProcess_91", "fi-bcm-formplugin", new Object[0]));
				getPageCache().remove("update_formula_fail");
			} else if (getPageCache().get("set_formula_fail") != null) {
				this.getView().showTipNotification(ResManager.loadKDString("单元格维度组合不可填写公式。", "MultiViewTemplateProcess_99", "fi-bcm-formplugin", new Object[0]));
				getPageCache().remove("set_formula_fail");
			}
		});
		// Row and column changes are checked before they run and followed up after; copied-cell
		// insertion needs only the follow-up.
		registerBeforeEvent(ActionName.ADD_ROW, this::operationCheck);
		registerBeforeEvent(ActionName.REMOVE_ROW, this::operationCheck);
		registerBeforeEvent(ActionName.ADD_COL, this::operationCheck);
		registerBeforeEvent(ActionName.REMOVE_COL, this::operationCheck);

		registerAfterEvent(ActionName.ADD_ROW, this::invokeAddOrRemove);
		registerAfterEvent(ActionName.REMOVE_ROW, this::invokeAddOrRemove);
		registerAfterEvent(ActionName.ADD_COL, this::invokeAddOrRemove);
		registerAfterEvent(ActionName.REMOVE_COL, this::invokeAddOrRemove);
		registerAfterEvent(ActionName.INSERT_COPIED_CELL, this::invokeAddOrRemove);
	}

	// True when the Tab control's current tab equals any of the given keys. Example: current
	// tab_cross with arguments tab_style and tab_cross gives true; with no arguments the result is
	// false.
	public boolean isIncludeViewsOnCurrView(String... views) {
		Tab reporttab = getControl(TAB_VIEW);
		String currView = reporttab.getCurrentTab();
		for (String view : views) {
			if (currView.equals(view)) {
				return true;
			}
		}
		return false;
	}

	private void operationCheck(NotifyEvent notifyEvent) {
		// Float marks are cached before the change so they can be redrawn afterwards. Operation 1
		// is paired with column methods and 0 with row methods. Deleting columns first removes
		// each deleted column's field from any extension area that holds it; deleting rows is
		// refused with a tip when an extension area would keep fewer than two rows.
		MarkSpecialCell.cacheOldFloat(getPageCache(), getSpreadModel());
		AskExcuteInfo info = (AskExcuteInfo) notifyEvent.getSource();
		if (info.getOperation() == 1 && info.getMethod() == RowColExcuteEnum.DELETECOL) {
			Set<PositionInfo> postionInfoSet = getSpreadModel().getAreaManager().getPostionInfoSet();
			if (!postionInfoSet.isEmpty()) {
				List<Integer> operationdata = info.getOperationdata();
				postionInfoSet.forEach(ps -> {
					if (ps != null) {
						operationdata.forEach(index -> deleteExtColField(ps, index));
					}
				});
			}
		} else if (info.getOperation() == 0 && info.getMethod() == RowColExcuteEnum.DELETEROW && isNotAllowDeleteRow(info)) {
			// Cancelling the before-event stops the client deletion, so invokeAddOrRemove does not
			// run for it.
			notifyEvent.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("删行失败，拓展数据区域至少保留两行", "MultiViewTemplateProcess_87", "fi-bcm-formplugin", new Object[0]));
			return;
		}
	}

	// True when some extension position would drop under two rows; positions without extension
	// info are ignored and an empty set gives false.
	private boolean isNotAllowDeleteRow(AskExcuteInfo info) {
		Set<PositionInfo> postionInfoSet = getSpreadModel().getAreaManager().getPostionInfoSet();
		if (postionInfoSet.isEmpty()) {
			return false;
		}
		return postionInfoSet.stream().anyMatch(positionInfo -> {
			return positionInfo.getExtendInfo() != null && isDoExtAreaRange(positionInfo, info.getOperationdata(), true);
		});
	}

	// Row case: calRowAxisSerial yields one-based row numbers while operation indices are
	// zero-based, hence the minus one. Example: area rows 5 to 7, deleting indices 4 and 5 removes
	// two of three rows, leaving 1, so true. Column case: true when the first and last operation
	// indices span the area's whole column range; only those two indices are read.
	private boolean isDoExtAreaRange(PositionInfo ps, List<Integer> operationdata, boolean isDoRow) {
		if (isDoRow) {
			String[] rows = ExcelUtils.calRowAxisSerial(ps.getAreaRange());
			int count = 0;
			for (String row : rows) {
				if (operationdata.contains(Integer.parseInt(row) - 1)) {
					count++;
				}
			}
			return rows.length - count < 2;
		} else {
			String[] split = ps.getAreaRange().split(":");
			int minCol = ExcelUtils.pos2X(split[0]);
			int maxCol = ExcelUtils.pos2X(split[1]);
			// 大于等于扩展数据区域的列范围，不允许删除
			return minCol <= operationdata.get(0) && maxCol >= operationdata.get(operationdata.size() - 1);
		}
	}

	// Follow-up to a row or column change: the change is confirmed to the client, then area
	// positions, float cells and extension areas are corrected, the template cached, area marks
	// redrawn, client formulas re-read, float offsets capped and copied cells pasted, in that
	// order.
	private void invokeAddOrRemove(NotifyEvent notifyEvent) {
		MarkSpecialCell.cacheOldFloat(getPageCache(), getSpreadModel());
		AskExcuteInfo info = (AskExcuteInfo) notifyEvent.getSource();
		// Undo needs the model parameter isSupportUndo and a change outside every area.
		// isMatchArea starts true, so with no area positions at all the change is confirmed
		// without undo; the loop stops at the first area the indices fall in.
		boolean isSupportUndo = ConfigServiceHelper.getBoolParam(getModelId(), "isSupportUndo");
		// 扩展属性区域取消支持增删行列撤销
		boolean isMatchArea = true;
		for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
			if (RowColExcuteEnum.DELETECOL == info.getMethod() || RowColExcuteEnum.INSERTCOL == info.getMethod()) {
				isMatchArea = SpreadAreaUtil.matchColsInArea(info.getOperationdata(), positionInfo);
			} else if (RowColExcuteEnum.DELETEROW == info.getMethod() || RowColExcuteEnum.INSERTROW == info.getMethod()) {
				isMatchArea = SpreadAreaUtil.matchRowsInArea(info.getOperationdata(), positionInfo);
			}
			if (isMatchArea) {
				break;
			}
		}

		// 老模板不支持撤销相关的操作指令
		if (!getTemplateModel().isSaveByDim()) {
			// Templates not saved by dimension skip the area test and get undo whenever the
			// parameter allows it.
			isMatchArea = false;
		}
		// First confirmation with undo: the request is marked undo before sending, so
		// adjustPosition below treats it as undoable. Without undo the change is confirmed as it
		// is; a request that arrived already marked as undo is not sent back to the client.
		if (isSupportUndo && !info.isUndo() && !isMatchArea) {
			info.setUndo(true);
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("status", true);
			map.put("data", info.getOperationdata());
			map.put("isUndo", info.isUndo());
			// 高级能力增加是否进行样式复制参数
			if (ActionName.INSERT_COPIED_CELL == info.getActionname()) {
				map.put("copyStyle", false);
			}
			// The client method name comes from the row/column enum, so this one call confirms
			// inserts and deletes of both rows and columns.
			getView().getService(IClientViewProxy.class).invokeControlMethod("template_spread", info.getMethod().getMethod(), new Object[]{map});
		} else if (!info.isUndo()) {
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("status", true);
			map.put("data", info.getOperationdata());
			map.put("isUndo", info.isUndo());
			if (ActionName.INSERT_COPIED_CELL == info.getActionname()) {
				map.put("copyStyle", false);
			}
			getView().getService(IClientViewProxy.class).invokeControlMethod("template_spread", info.getMethod().getMethod(), new Object[]{map});
		}
		// 调整位置
		adjustPosition(info);
		// 调整浮动格
		TemplateFloatUtil.setRightFloatModel(getSpreadModel(), getTemplateModel());
		// 调整拓展范围
		adjustExtRange();
		// 刷新模型
		cacheTemplateModel();
		// Old area marks are cleared before drawing so moved areas do not keep marks at their
		// former cells.
		MarkSpecialCell.clearAreaMarkPoint(getSpreadModel(), getView(), "template_spread");
		MarkSpecialCell.drawMarkPoint(getPageCache(), getView(), getSpreadModel(), "template_spread");
		// Inserting or removing lines rewrites cell references on the client, so every formula is
		// read back through updateFormula.
		updateFrontFormulaToData();

		// 偏离位移
		uodateOffset(notifyEvent);
		// Copied cells are pasted only after positions, floats and marks are settled.
		copyCellsTo(info);
	}

	// Drops extension positions that can no longer show data: those whose extension model has no
	// fields, and those none of whose configured columns is a field of that model. Example:
	// columns a and b where the model only has field c lead to removal. An empty position set or
	// one without extension positions is left untouched.
	private void adjustExtRange() {
		Set<PositionInfo> postionInfoSet = getSpreadModel().getAreaManager().getPostionInfoSet();
		if (postionInfoSet.isEmpty()) {
			return;
		}
		// 如果拓展数据没有维度明细行，则需要让其从模型面板删除
		if (postionInfoSet.stream().anyMatch(ps -> ps.getExtendInfo() != null)) {
			Map<String, Long> allExtendDataModel = TemplateExtendModelRefUtil.getAllExtendDataModel(getModelId());
			Set<PositionInfo> removeList = new HashSet<>(16);
			postionInfoSet.forEach(ps -> {
				ExtendInfo extendInfo = ps.getExtendInfo();
				if (extendInfo != null) {
					String extModelNumber = extendInfo.getExtModelNumber();
					// The position's model number is resolved through the model's extension models
					// to an id, from which the full extension model is loaded.
					ExtendsModel extendsModel = new ExtendsModel().getExtendsModel(allExtendDataModel.get(extModelNumber));
					List<ExtFieldEntry> extFieldEntry = extendsModel.getExtFieldEntry();
					if (extFieldEntry.isEmpty()) {
						removeList.add(ps);
						return;
					}
					List<String> cols = extendInfo.getCols();
					if (cols == null || cols.isEmpty() || cols.stream().noneMatch(col -> extFieldEntry.stream().anyMatch(extField -> extField.getExtField().getNumber().equals(col)))) {
						removeList.add(ps);
					}
				}
			});
			// Removed from the spread side first; then for each removed position the header row
			// above it is cleared on the client and its area entry, matched by range text, is
			// collected and dropped from the template.
			getSpreadModel().getAreaManager().getPostionInfoSet().removeAll(removeList);

			List<AreaRangeEntry> removetmplist = new ArrayList<>(16);
			getTemplateModel().getAreaRangeEntries().forEach(areaRangeEntry -> {
				removeList.forEach(postionInfo -> {
					setExtDataModelToSpread(postionInfo, false, true);
					if (postionInfo.getAreaRange().equals(areaRangeEntry.getAreaRange())) {
						removetmplist.add(areaRangeEntry);
					}
				});
			});
			getTemplateModel().getAreaRangeEntries().removeAll(removetmplist);
		}
	}

	// Only for copied-cell insertion: asks the client to copy the source range into the inserted
	// cells of sheet 0, type 0; the source coordinates come from adjustRange because the insertion
	// may have moved them.
	private void copyCellsTo(AskExcuteInfo info) {
		if (EventConstant.ActionName.INSERT_COPIED_CELL == info.getActionname()) {
			Map<String, Object> data = new HashMap<>(10);
			List<Map<String, Object>> rangeList = new ArrayList<>(10);
			rangeList.add(adjustRange(info));
			data.put(SpreadProperties.CopyCellsToMethod.RANGE.k(), rangeList);
			data.put(SpreadProperties.CopyCellsToMethod.SI.k(), 0);
			data.put(SpreadProperties.CopyCellsToMethod.TYPE.k(), 0);
			SpreadClientInvoker.invokecopyCellsToMethod(getClientViewProxy(), "template_spread", data);
		}
	}

	// Builds the copy range from the request data with its area key removed. A row insertion at or
	// above the source row moves the source down by the number of inserted lines; otherwise, when
	// the first index is at or left of the source column, the source moves right. Example: source
	// row 8 with two rows inserted at index 3 gives from-row 10.
	private Map<String, Object> adjustRange(AskExcuteInfo info) {
		Map<String, Object> operationDataMap = info.getOperationDataMap();
		operationDataMap.remove("area");
		List<Integer> operationdata = info.getOperationdata();
		// The request map carries the source start as integers under the copy-method keys; a
		// missing key would fail this cast.
		int fromRow = (int) operationDataMap.get(SpreadProperties.CopyCellsToMethod.FROMROW.k());
		int fromCol = (int) operationDataMap.get(SpreadProperties.CopyCellsToMethod.FROMCOL.k());
		if (0 == info.getOperation() && operationdata.get(0) <= fromRow) {
			operationDataMap.put(SpreadProperties.CopyCellsToMethod.FROMROW.k(), fromRow + operationdata.size());
		} else if (operationdata.get(0) <= fromCol) {
			operationDataMap.put(SpreadProperties.CopyCellsToMethod.FROMCOL.k(), fromCol + operationdata.size());
		}
		return operationDataMap;
	}
	
	// After a row or column removal a float base point's dynamic range may have shrunk; any
	// inner-line offset no longer inside it is reset to 0. Direction 1 is measured against the
	// range's rows, other directions against its columns. Example: a range now three rows long
	// turns offset 3 into 0 and keeps offset 2.
	private void uodateOffset(final NotifyEvent notifyEvent) {
		if (notifyEvent.getActionName() == EventConstant.ActionName.REMOVE_COL || notifyEvent.getActionName() == EventConstant.ActionName.REMOVE_ROW) {
			for (final PositionInfo p : getSpreadModel().getAreaManager().getPostionInfoSet()) {
				for (final BasePointInfo basePointInfo : p.getBasePoints()) {
					List<String> rows = (List) SpreadAreaUtil.getRow(basePointInfo.getDynaRange());
					List<String> cols = (List) SpreadAreaUtil.getCol(basePointInfo.getDynaRange());
					for (final BasePointInnerLineInfo basePointInnerLineInfo : basePointInfo.getBasePointInnerLineInfo()) {
						if (basePointInfo.getDirect() == 1) {
							if (rows.size() <= basePointInnerLineInfo.getOffset()) {
								basePointInnerLineInfo.setOffset(0);
							}
						} else {
							if (cols.size() <= basePointInnerLineInfo.getOffset()) {
								basePointInnerLineInfo.setOffset(0);
							}
						}
					}
				}
			}
		}
	}

	// Requests every formula of sheet 0 from the client; the answer arrives in updateFormula.
	private void updateFrontFormulaToData() {
		Map<String, String> params = new HashMap<String, String>();
		params.put(SpreadProperties.SetUpdateFrontFormula.SI.k(), "0");
		params.put(SpreadProperties.SetUpdateFrontFormula.OPTIONS.k(), "all");
		params.put(SpreadProperties.SetUpdateFrontFormula.CALLBACK.k(), "invokeAction");
		params.put(SpreadProperties.SetUpdateFrontFormula.INVOKEMETHOD.k(), "updateFormula");
		SpreadClientInvoker.invokeGetFormulaMethod(getClientViewProxy(), "template_spread", params);
	}

	/**
	 * 更新公式至后台
	 *
	 * @param formulaJson
	 */
	public void updateFormula(Object formulaJson) {
		// Payload is a compressed JSON array of entries holding r, c and f; each formula is
		// written to that cell of sheet 0 and the spread model is cached once at the end.
		// Non-string or empty input changes nothing.
		if (formulaJson instanceof String && StringUtils.isNotEmpty(formulaJson.toString())) {
			JSONArray objArray = JSON.parseArray(ObjectSerialUtil.uncompress(formulaJson.toString()));
			Sheet sheet = getSpreadModel().getBook().getSheet(0);
			for (int i = 0; i < objArray.size(); i++) {
				JSONObject json = objArray.getJSONObject(i);
				int r = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.R.k());
				int c = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.C.k());
				String f = json.getString(SpreadProperties.SetUpdateFrontFormula.F.k());
				sheet.getCell(r, c).setFormula(f);
			}
			cacheSpreadModel();
		}
	}

	// Shifts every area by one line per changed index, -1 for deletion and +1 for insertion, and
	// writes each new range and start back into its area entry so template and spread models
	// agree. Start and end are read before shifting. Inserting at an area's start line, other than
	// as undo of that first line, moves shifted header members back once the last index is
	// handled, with count as offset: two rows inserted at the start row give offset 2.
	private void adjustPosition(AskExcuteInfo info) {
		final boolean isDelete = info.getMethod() == RowColExcuteEnum.DELETECOL || info.getMethod() == RowColExcuteEnum.DELETEROW;
		final List<Integer> list = info.getOperationdata();
		final AtomicInteger count = new AtomicInteger(1);
		final AtomicBoolean flag = new AtomicBoolean(Boolean.FALSE);
		list.forEach(dealdata -> {
			// One adjust event per index, carrying the undo state so the position can treat the
			// change as undoable.
			AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata, info.getOperation(), isDelete ? -1 : 1);
			if(info.isUndo()) {
				adjust.setUndo(true);
			}
			getTemplateModel().getAreaRangeEntries().forEach(areaRangeEntry -> {
				PositionInfo pos = getSpreadModel().getAreaManager().findPositionInfo(areaRangeEntry.getStartPosition(),
						areaRangeEntry.getAreaRange());
				if (pos != null) {
					final Point startPoint = ExcelUtils.pos2Point(pos.getStartPosition());
					final Point endPoint = ExcelUtils.pos2Point(pos.getAreaRange().split(":")[1]);
					pos.adjustRange(adjust);
					areaRangeEntry.setAreaRange(pos.getAreaRange());
					areaRangeEntry.setStartPosition(pos.getStartPosition());
					// Undo of an insertion at the first row or column is excluded from the member
					// correction below.
					boolean isUndoFirstRC = info.isUndo() && (info.getOperation() == 0 ? startPoint.y == dealdata : startPoint.x == dealdata);
					if(!isUndoFirstRC && !isDelete && (info.getOperation() == 0 ? startPoint.y == dealdata : startPoint.x == dealdata)) {
						if(list.size() == count.get()) {
							correctCellUserObject(pos, info.getOperation(), areaRangeEntry, count.get());
						}
					}
					// Any changed index inside an area's span as it was before shifting raises the
					// tip that the area's dimensions and members need maintaining.
					if (info.getOperation() == 0 ? (dealdata >= startPoint.y && dealdata <= endPoint.y) : (dealdata >= startPoint.x && dealdata <= endPoint.x)) {
						flag.set(Boolean.TRUE);
					}
				}
			});
			count.incrementAndGet();
		});
		if (flag.get()) {
			this.getView().showTipNotification(ResManager.loadKDString("数据区域已经变动，需维护维度及成员。", "MultiViewTemplateProcess_75", "fi-bcm-formplugin", new Object[0]));
		}
	}

	// If the column lies in the area, the header cell one row above the area start holds the
	// extension column number in ext_col; Entity there turns off the data-source organisation
	// column, and any other number is removed from the extension's columns before the info is
	// stored back.
	private void deleteExtColField(PositionInfo pos, int colIndex) {
		final String[] splitArr = pos.getAreaRange().split(":");
		int startcol = ExcelUtils.pos2X(splitArr[0]);
		int startrow = ExcelUtils.pos2Y(splitArr[0]);
		int endcol = ExcelUtils.pos2X(splitArr[1]);
		if (startcol <= colIndex && endcol >= colIndex) {
			final ExtendInfo extendInfo = pos.getExtendInfo();
			if (extendInfo != null) {
				Cell cell = this.getEffectiveSheet().getCell(startrow - 1, colIndex);
				if (cell.getUserObject("ext_col") != null) {
					final String colNumber = (String) cell.getUserObject("ext_col");
					if (DimTypesEnum.ENTITY.getNumber().equals(colNumber)) {
						extendInfo.setShowDataSourceOrg(false);
					} else {
						extendInfo.removeColField(colNumber);
					}
					pos.setExtendInfos(extendInfo);
				}
			}
		}
	}

	/**
	 * 调整完区域，移除该区域下的数据
	 */
	public void correctCellUserObject(PositionInfo pos, int operation, AreaRangeEntry areaRangeEntry, int offset) {
		// Moves members that an insertion at the start line pushed offset lines away back onto the
		// start line. With dealRow the shifted row is walked column by column, otherwise the
		// shifted column row by row. At the corner cell only members whose dimension is not in
		// getDimNumber's list move and they are removed from the shifted cell; elsewhere all
		// members are cloned and the shifted cell's members cleared. Each shifted cell loses its
		// value.
		final Point endPoint = ExcelUtils.pos2Point(pos.getAreaRange().split(":")[1]);
		final Point point = ExcelUtils.pos2Point(pos.getAreaRange().split(":")[0]);
		final boolean dealRow = operation == 0;
		List<String> dimNumbers = getDimNumber(areaRangeEntry, dealRow);
		// 从右至左进行校验，避免校验不通过的单元格移出并且无法校验后面的
		int end = dealRow ? endPoint.x : endPoint.y;
		int start = dealRow ? point.x : point.y;
		for (int i = end; i >= start; i--) {
			Cell cell = dealRow ? this.getEffectiveSheet().getCell(point.y + offset, i) : this.getEffectiveSheet().getCell(i, point.x + offset);
			List<DimMember> userObject = (List<DimMember>) cell.getUserObject("KEY_DIM_FLAG");
			if (userObject != null) {
				List<DimMember> dimMembers = new ArrayList<>(10);
				if ((dealRow && i == point.x) || (i == point.y && !dealRow)) {
					Iterator<DimMember> iterator = userObject.iterator();
					while (iterator.hasNext()) {
						DimMember dimMember = iterator.next();
						if (!dimNumbers.contains(dimMember.getDimension().getNumber())) {
							dimMembers.add(dimMember);
							iterator.remove();
						}
					}
				} else {
					//克隆内存中的数据
					dimMembers = cloneDimMemberList(userObject);
					//模型上移除
					cell.clearMembersOfUserObject();
				}
				cell.setValue(null);
				// Target on the original start row or column; its member list is replaced, not
				// merged.
				Cell cell1 = dealRow ? this.getEffectiveSheet().getCell(point.y, i) : this.getEffectiveSheet().getCell(i, point.x);
				cell1.setUserObject("KEY_DIM_FLAG", dimMembers);
			}
		}
	}

	/**
	 * 处理输入内容改变事件
	 */
	private void handleUpdateValueEvent(Cell cell) {
		// Parses text typed on an area's header line into dimension members; earlier members are
		// cleared first. Cells off the header lines keep their text with no members. Valid header
		// input is rewritten on client and model in canonical form, invalid input is erased from
		// both.
		cell.clearMembersOfUserObject();
		String input = cell.getValue() == null ? "" : cell.getValue().toString();
		boolean isOnRowOrColSetting = isOnRowOrColSetting(cell.getRow(), cell.getCol());
		String[] membArrs = RegexUtils.resolveInput(input);
		boolean isValidate = true;
		if (isOnRowOrColSetting) {
			String[] entitys = findEntityNumFromTemplateModel(cell.getRow(), cell.getCol());
			String[] dimNums = getDimensionNumberOnRowOrColDim(cell.getRow(), cell.getCol());
			// Multi-dimension form, recognised by RegexUtils: one entry per header dimension, each
			// as dimensionName!memberName|memberNumber. Entries are keyed by dimension name, so a
			// repeated name keeps only its last entry, and every name must be a dimension name of
			// the template's model.
			if (entitys.length > 0 && membArrs.length > 0 && entitys.length == membArrs.length && StringUtils.isNotEmpty(input) && RegexUtils.isMatches(input)) {
				// 1、校验维度是否正确
				Map<String, String> cellMap = new HashMap<String, String>(16);
				Map<String, String> numMapName = MemberReader.getDimNumberMapNameById(getTemplateModel().getModelId());
				Collection<String> allDimNames = numMapName.values();
				for (String m : membArrs) {
					String[] tmp = m.split("!");
					cellMap.put(tmp[0], m);
				}
				// 维度名称不正确，直接不合法(名称不是当前模型下维度)
				for (Map.Entry<String, String> cMap : cellMap.entrySet()) {
					if (!allDimNames.contains(cMap.getKey())) {
						isValidate = false;
						break;
					}
				}
				// Entries are reordered to the header's dimension order. Example: header
				// dimensions A then B with input naming B first gives A's entry at index 0 and B's
				// at index 1.
				if (isValidate) {
					// 维度顺序不对的情形要考虑(维度不丢，但是顺序变了)--》改为按照维度编码顺序
					int idx = 0;
					String[] tmp = new String[membArrs.length];
					for (String dimNum : dimNums) {
						tmp[idx++] = cellMap.get(numMapName.get(dimNum));
					}
					membArrs = tmp;
					idx = 0;
					// 2、校验成员是否正确
					for (String entity : entitys) {
						// Each entry must split into exactly a dimension part and a name|number
						// part; the member must match both name and number within that dimension,
						// and the first failure stops the loop with the cell left invalid.
						String combine = membArrs[idx++];
						String[] prop = combine.split("!");
						if (prop.length != 2) {
							isValidate = false;
							break;
						}
						String[] membArr = prop[1].split("\\|");
						if (membArr.length != 2) {
							isValidate = false;
							break;
						}
						isValidate = buildDimMemberGroup(
								() -> new QFilter("name", "=", prop[0]).and(getQFilterByModelID()),
								() -> new QFilter("number", "=", membArr[1]).and("name", "=", membArr[0])
										.and(getQFilterByModelID()), entity, cell);
						if (!isValidate) {
							break;
						}
					}
				}
			} else if (entitys.length == 1 && StringUtils.isNotEmpty(input) && !RegexUtils.isMatches(input)) {
				// Single-dimension form: plain text not matching the pattern is looked up as a
				// member name or number in the header's only dimension; the client shows
				// displayDimMsg's result, which the invalid branch below overwrites with empty.
				isValidate = buildDimMemberGroup(
						() -> new QFilter("number", "=", dimNums[0]).and(getQFilterByModelID()),
						() -> new QFilter("name", "=", input)
								.or(new QFilter("number", "=", input)).and(getQFilterByModelID()), entitys[0],
						cell);
				// mergeInvokeUpdateValueCommands collects client updates instead of sending each
				// at once.
				mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.displayDimMsg())));
			} else {
				isValidate = false;
			}
		}
		// 非法的
		if (!isValidate) {
			// Invalid or unrecognised header text is removed from client and model; the cell's
			// members were cleared at the start.
			mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
			cell.setValue(null);
		} else if (isOnRowOrColSetting && membArrs.length > 0) {
			// 处理 cell.getValue()，始终是合法的，但是可能带空格或当前环境环境语言的维度名称
			StringBuilder sb = new StringBuilder("[");
			int len = membArrs.length;
			sb.append(membArrs[0]);
			for (int i = 1; i < len; i++) {
				sb.append(";");
				sb.append(membArrs[i]);
			}
			sb.append("]");
			mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), sb.toString())));
			cell.setValue(sb.toString());
		}
	}

	/**
	 * 组装维度成员并展示维度值
	 */
	private boolean buildDimMemberGroup(Supplier<QFilter> dimFilter, Supplier<QFilter> membFilter, String entityNum,
			Cell cell) {
		// Adds one member to the cell when the dimension filter finds exactly one dimension and
		// the member filter finds exactly one non-shared member of it; for the entity tree
		// exchange-rate members are excluded. Zero or several hits clear the cell's members and
		// return false. The member filter is built only when the dimension was found.
		boolean isValidate = true;
		// 获取维度
		DynamicObject[] dimDyna = BusinessDataServiceHelper.load("bcm_dimension", "id,number,name",
				new QFilter[] { dimFilter.get() });
		QFilter filtdetail = null;
		if (dimDyna != null && dimDyna.length == 1) {
			if ("bcm_entitymembertree".equals(entityNum)) {
				filtdetail = new QFilter("isexchangerate", "!=", "1");
			}
			// Three conditions are applied together: the supplied member filter without shared
			// storage, the dimension id, and the optional exchange-rate exclusion.
			DynamicObject[] membDyna = BusinessDataServiceHelper.load(entityNum, "id,number,name",
					new QFilter[] { membFilter.get()
							.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex())),
							new QFilter("dimension.id", "=", dimDyna[0].get("id")), filtdetail });
			if (membDyna != null && membDyna.length == 1) {
				IDimension dim = ObjectConvertUtils.toIDimension(dimDyna[0]);
				IDimMember memb = ObjectConvertUtils.toDimMember(membDyna[0], dim);
				cell.addDim2UserObject(memb);
			} else {
				isValidate = false;
				cell.clearMembersOfUserObject();
			}
		} else {
			isValidate = false;
			cell.clearMembersOfUserObject();
		}
		return isValidate;
	}
	
	/**
	 * 获取行列上的维度，根据入参位置判断，cross、row、列
	 */
	private String[] getDimensionNumberOnRowOrColDim(int r, int c) {
		// Dimension numbers of the header the cell sits on: the start cell gives row then column
		// dimensions, the start column row dimensions, any other area cell column dimensions. The
		// order matches findEntityNumFromTemplateModel, so index i names the same dimension in
		// both. judgeDimOnSelectCellPositionType throws for a cell outside every area.
		String tarArea = ExcelUtils.xy2Pos(c, r) + ":" + ExcelUtils.xy2Pos(c, r);
		List<String> dimNums = new ArrayList<>();
		PositionTypeEnum positionType = judgeDimOnSelectCellPositionType(r, c);
		AreaRangeEntry areaRange = getOverlapAreaRange(tarArea);
		if (areaRange != null) {
			switch (positionType) {
			case ONCROSS:
				areaRange.getRowDimEntries().forEach(e -> dimNums.add(e.getDimension().getNumber()));
				areaRange.getColDimEntries().forEach(e -> dimNums.add(e.getDimension().getNumber()));
				break;
			case ONROW:
				areaRange.getRowDimEntries().forEach(e -> dimNums.add(e.getDimension().getNumber()));
				break;
			case ONCOL:
				areaRange.getColDimEntries().forEach(e -> dimNums.add(e.getDimension().getNumber()));
				break;
			default:
				break;
			}
		}
		return dimNums.toArray(new String[0]);
	}

	// Adds three spread shortcuts on keys R, C and Z with all three flags set; each names a public
	// method of this class, syncFormulas, lookBackgroundConfig and showDiff, to run.
	@Override
	protected void registSpreadShortcutKey() {
		super.registSpreadShortcutKey();
		SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "template_spread",
				"syncFormulas", "R", true, true, true);
		SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "template_spread",
				"lookBackgroundConfig", "C", true, true, true);
		SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "template_spread",
				"showDiff", "Z", true, true, true);
	}
	
	/**
	 * 展示樣式差異
	 */
	public void showDiff() {
		// Fetches the spread JSON with showDiff as callback, which lands in the String overload.
		Map<String, String> params = new HashMap<String, String>(16);
		params.put("callback", "invokeAction");
		params.put("invokemethod", "showDiff");
		SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params);
	}

	/**
	 * 差异表
	 *
	 */
	public void showDiff(String json) {
		// Opens the cell difference form as a floating window with an empty difference list; for
		// templates saved by dimension the serialized template and spread models are passed as
		// well. Closing returns bcm_celldifference to closedCallBack, which only reaches its
		// default case.
		List<Map<String, Object>> maps = new ArrayList<>(16);
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_celldifference");
		param.setCustomParam("celldifference", ObjectSerialUtil.toByteSerialized(maps));
		if (getTemplateModel().isSaveByDim()) {
			param.setCustomParam("template_model", ObjectSerialUtil.toByteSerialized(getTemplateModel()));
			param.setCustomParam("KEY_SPREAD_MODEL", ObjectSerialUtil.toByteSerialized(getSpreadModel()));
		}
		param.setCloseCallBack(new CloseCallBack(this, "bcm_celldifference"));
		param.getOpenStyle().setShowType(ShowType.Floating);
		getView().showForm(param);
	}

    // Set by changePageViewDim around createNewData so afterCreateNewData returns before its page
    // set-up.
    private boolean isMockCreateNewData = false;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (isMockCreateNewData) {
            return;
        }
        // A read custom parameter opens the page for viewing; saving is refused later in
        // beforeItemClick and itemClick.
        if (getFormCustomParam("read") != null) {
            getView().showTipNotification(ResManager.loadKDString("当前只有查询权限无法保存。", "MultiViewTemplateProcess_5", "fi-bcm-formplugin", new Object[0]));
        }
        getPageCache().put("rank", getFormCustomParam("rank"));
        contructReportTab();
        rebuildPageViewPanel();
        // A page opened from the list passes the serialized template model, which is put under the
        // template model cache key.
        Boolean isListEntry = (Boolean) getFormCustomParam("List_entry");
        if (isListEntry == null) {
            isListEntry = Boolean.FALSE;
        }
        if (isListEntry) {
            getPageCache().put(KEY_TEMPLATE_MODEL, (String) getFormCustomParam(KEY_TEMPLATE_MODEL));
        }
        try {
            registerFormula();
        } catch (Exception ex) {
            log.error("table template register formula error:" + ex.getMessage());
        }
        // 切换tab
        new ViewSwitchers().switchView("tab_style", this, "template_spread", false);
        // 有必要才设置
        initUnitInfo();
        intBtnSaveState();
        // Var JSON kept under mapposforeb until actionSave writes it back to the template.
        this.getPageCache().put("mapposforeb", this.getTemplateModel().getVarJson());
        setButtonVisible();
        // Templates not saved by dimension hide the view tabs and stay on the style view.
        if (!this.getTemplateModel().isSaveByDim()) {
            this.getView().setVisible(false, new String[]{"tab_view"});
        }
        // spread注册快捷键
        registSpreadShortcutKey();
        setViewSpreadJs();
        // 设置只读/可编辑
        lockToolbarItemsIfOnlyRead();
        // 互斥控制
        mutexControl();
        setSheetStyle();
    }

    private void setSheetStyle() {
        // New templates only: zoom 0.9 and a default row height of 14 on sheet 0.
        if (getFormCustomParam("isNew") != null) {
            Map<String, Object> params = new HashMap<>(16);
            params.put("zoom", "0.9");
            SpreadClientInvoker.invokeZoomSetChange(this.getClientViewProxy(), getSpreadKey(), params);
            Map<String, Object> setting = new HashMap<>(2);
            setting.put(SpreadProperties.SetSheetDefaultsMethod.ROWHEIGHT.k(), "14");
            Map<String, Object> data = new HashMap<>(2);
            data.put(SpreadProperties.SetSheetDefaultsMethod.SI.k(), Integer.valueOf(0));
            data.put(SpreadProperties.SetSheetDefaultsMethod.SETTING.k(), setting);
            SpreadClientInvoker.invokeSetSheetDefaultsMethod(this.getClientViewProxy(), "template_spread", data);
        }
    }

    @Override
    public void zoomChange(BigDecimal zoomChange) {
        CommandParam com = new CommandParam("bcm_multiviewtemplate", "bcm_multiviewtemplate", "zoomChange", zoomChange);
        this.sendMsg(this.getView(), com);
    }

    /**
     * 获取设置了组织编码的单元格公式的单元格ID，并放入页面缓存
     *
     * @return 单元格ID集合
     */

    private Set<Integer> getDifferFormulaCellIds() {
        // Ids of template cells that have an organisation-specific formula, i.e. a bcm_cellformula
        // row of this model and template whose orgnumber is not the single space used for
        // base-template rows.
        QFilter qFilter = new QFilter("model", "=", Long.valueOf(getModelId()));
        qFilter.and("template", "=", Long.valueOf(getTemplateModel().getId()));
        QFilter myTemOrgFilter = new QFilter("orgnumber", "!=", " ");

        DynamicObject[] myTemCellFormulas = BusinessDataServiceHelper.load("bcm_cellformula", "formula, cell, coordinate", new QFilter[]{qFilter, myTemOrgFilter});
        Set<Integer> cellIds = new HashSet<>(16);
        for (DynamicObject myTemCellFormula : myTemCellFormulas) {
            int myTCellID = myTemCellFormula.getInt("cell");
            cellIds.add(myTCellID);
        }
        // Cached under cellIds; actionSave intersects it with the ids of edited formula cells to
        // decide which organisation formulas a recovery deletes.
        getPageCache().put("cellIds", toByteSerialized(cellIds));
        return cellIds;
    }

    // Sets the spread context menu: adds a clear-formula item named clearCellFormula, like the
    // public method of that name, unhides all items, then hides the paste variants, filter, sort
    // and clear contents while showing insert comment. Hiding and unhiding rows and columns is
    // hidden for dimension-saved templates; copied row and column insertion is offered only on the
    // style view outside the my-template plugin.
    private void setViewSpreadJs() {
        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(this.getClientViewProxy(), "template_spread");
        spreadEasyInvoker.addContextMenuItem("clearCellFormula",
                ResManager.loadKDString("清除公式", "AbstractMultiReportPlugin_222", "fi-bcm-formplugin", new Object[0]),
                new String[]{"viewport"});
        SpreadClientInvoker.invokeHideContextMenuItems(this.getClientViewProxy(), "template_spread", MapInitHelper.ofMap("isHide", Boolean.FALSE));
        List<Map<String, Object>> MenuItems = new ArrayList<>();
        // 存放的是右键菜单item的隐藏设置
        // 隐藏全部粘贴
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteAll, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
        // 隐藏粘贴公式
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormula, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
        // 隐藏粘贴格式
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
        // 隐藏粘贴公式和格式
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormulaFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
        // 显示插入批注
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertComment, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.FALSE));
        // 隐藏筛选
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.filter, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
        // 隐藏排序
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.sort, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
        // 按维度保存时，隐藏【隐藏行列】和【取消隐藏行列】
        if (getTemplateModel().isSaveByDim()) {
            // 隐藏行
            MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.hideRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
            // 取消隐藏行
            MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.unhideRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
            // 隐藏列
            MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.hideColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
            // 取消隐藏列
            MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.unhideColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
        }
        /*
          样式模板且在多视图模板新建的，才能放开按钮。
         */
        if ("tab_style".equalsIgnoreCase(this.getCurrentViewTab()) && !(this.getPlugin() instanceof MyTemplateProcessPlugin)) {
            MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertCopiedRow, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.FALSE));
            MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertCopiedCol, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.FALSE));
        }
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.clearContents, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));

        SpreadClientInvoker.invokeHideContextMenuItems(this.getClientViewProxy(), this.getSpreadKey(), MenuItems);
    }

    private void lockToolbarItemsIfOnlyRead() {
        List<Map<String, Object>> toolbarItems = new ArrayList<>(10);
        // 只读时锁定【锁定单元格】工具栏按钮
        if (this.getTemplateModel().getIsOnlyRead()) {
            // Both branches send one LockCells entry, locked for read-only templates and released
            // otherwise, so the toolbar item always follows the current flag.
            toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.LockCells,
                    SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), Boolean.TRUE));
            SpreadClientInvoker.invokeLockToolbarItems(getClientViewProxy(), "template_spread",
                    toolbarItems);
            // 可编辑时放开【锁定单元格】工具栏按钮
        } else {
            toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.LockCells,
                    SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), Boolean.FALSE));
            SpreadClientInvoker.invokeLockToolbarItems(getClientViewProxy(), "template_spread",
                    toolbarItems);
        }
    }

    private void setButtonVisible() {
        // cm应用中隐藏样式填充按钮
        ApplicationTypeEnum sign = ModelUtil.queryApp(this.getView());
        // Hides style fill for the CM application, on top of initialize hiding it for every
        // application.
        if (ApplicationTypeEnum.CM == sign) {
            this.getView().setVisible(false, new String[]{"btn_stylefill"});
        }
    }

    private void contructReportTab() {
        // Builds the tab control's metadata at runtime with the three view pages and a busy tip,
        // then pushes it to the client with updateControlMetadata.
        TabAp tabap = new TabAp();
        tabap.setKey("tab_view");
        tabap.setName(new LocaleString("tab_view"));
        tabap.setGrow(0);
        PairList<String, String> tabs = new PairList<>();
        tabs.addPair("tab_style", ResManager.loadKDString("报表表样", "MultiViewTemplateProcess_6", "fi-bcm-formplugin", new Object[0]));
        tabs.addPair("tab_memb", ResManager.loadKDString("维度及成员", "MultiViewTemplateProcess_7", "fi-bcm-formplugin", new Object[0]));
        tabs.addPair("tab_cross", ResManager.loadKDString("成员组合", "MultiViewTemplateProcess_8", "fi-bcm-formplugin", new Object[0]));
        tabs.forEach((p) -> {
            TabPageAp page = new TabPageAp();
            page.setKey(p.p1);
            page.setName(new LocaleString(p.p2));
            tabap.getItems().add(page);
        });

        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<>(1);
        // The busy tip map holds only the zh_CN key; its text is the localized string of the
        // current language.
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "MultiViewTemplateProcess_10", "fi-bcm-formplugin", new Object[0]));
        features.put("busyTip", busyTips);
        getView().updateControlMetadata("tab_view", features);
    }

    private void initUnitInfo() {
        // An existing data unit is kept. Otherwise the sheet's dataunit user object is used,
        // defaulting to "0"; actionSave later parses the unit with Integer.parseInt, so it has to
        // be numeric text.
        if (getTemplateModel().getDataUnit() != null) {
            return;
        }
        Object dataUnit = getSpreadModel().getBook().getSheet(0).getUserObject("dataunit");
        if (dataUnit == null) {
            dataUnit = "0";
        }
        getTemplateModel().setDataUnit(String.valueOf(dataUnit));
        cacheTemplateModel();
    }

    /**
     * 注册自定义公式；v公式的参数个数按当前模型的维度数设置，
     * 描述按 维度简码:维度名称 间隔拼起来
     */
    private void registerFormula() {

        // One client call per configured formula with its name, parameter count, return type 1 and
        // minArgs when set. For v the parameter list collapses to one descriptive entry while the
        // count becomes the model's dimension count, e.g. 14 arguments for a model of 14
        // dimensions, and the description lists shortnumber:name pairs.
        QFilter qf = QFilter.of("model =?", new Object[]{getModelId()});
        DynamicObject[] dcs = BusinessDataServiceHelper.load("bcm_dimension",
                "name,shortnumber", new QFilter[]{qf});
        int dimnum = dcs.length;
        // FormulaConfig supplies the formula numbers; each is resolved to its Formula definition
        // by number.
        for (Map<String, String> fm : FormulaConfig.getInstance().getFormulaList()) {
            Formula f = ResourcesLoaderUtil.getFormulaByNumber(fm.get("number"));
            Map<String, Object> formula = new HashMap<>();
            formula.put(SpreadProperties.RegisterCustomFormulaMethod.FORMULANAME.k(), f.getNumber());
            formula.put(SpreadProperties.RegisterCustomFormulaMethod.ARGSNUM.k(), f.getParam().size());
            formula.put(SpreadProperties.RegisterCustomFormulaMethod.RETURENTYPE.k(), 1);
            if (f.getMinArgs() != null) {
                formula.put("minArgs", f.getMinArgs());
            }
            Map<String, Object> description = new HashMap<>();
            description.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTION.k(), f.getName());
            description.put(SpreadProperties.RegisterCustomFormulaMethod.PARAMETERS.k(), f.getParam());
            if ("v".equalsIgnoreCase(f.getNumber())) {
                formula.put(SpreadProperties.RegisterCustomFormulaMethod.ARGSNUM.k(), dimnum);
                List<Map<String, String>> params = new ArrayList<>(dimnum);
                params.add(MapInitHelper.ofMap(SpreadProperties.RegisterCustomFormulaMethod.NAME.k(),
                        ResManager.loadKDString("维度简码.维度成员编码,...", "MultiViewTemplateProcess_76", "fi-bcm-formplugin", new Object[0])));
                description.put(SpreadProperties.RegisterCustomFormulaMethod.PARAMETERS.k(),
                        params);
                StringBuilder sb = new StringBuilder();
                for (DynamicObject dimension : dcs) {
                    sb.append(dimension.getString("shortnumber")).append(":").
                            append(dimension.getLocaleString("name")).append("  ");
                }
                description.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTION.k(), sb.toString());
            }
            formula.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k(), description);
            SpreadClientInvoker.invokeRegisterCustomFormulaMethod(this.getClientViewProxy(), "template_spread",
                    Lists.newArrayList(new Map[]{formula}));
        }
    }

    private void intBtnSaveState() {
    }

    /**
     * 重建视图面板
     */
    private void rebuildPageViewPanel() {
        // 绑定控件映射关系
        bindCtrlMapping();
        // The panel metadata and values follow the binding, because setting values needs the F7
        // properties it adds to the entity type.
        buildPageViewPanel();
        initPageviewPanelValues();
    }

    // Reads the view key kept in the page cache under tab_current_key, not the Tab control that
    // isIncludeViewsOnCurrView asks.
    private String getCurrentViewTab() {
        return this.getPageCache().get("tab_current_key");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        String currentViewKey = getCurrentViewTab();
        // Save, formula view and component are handled the same on every view; any other item goes
        // to the current view's handler, and an unknown view key raises an error.
        switch (itemKey) {
            case "btn_save":
                // Read-only pages (read custom parameter) cannot save; beforeItemClick has the
                // same guard.
                if (null != getFormCustomParam("read")) {
                    throw new KDBizException(ResManager.loadKDString("您没有此模板编辑权限。", "MultiViewTemplateProcess_12", "fi-bcm-formplugin", new Object[0]));
                }
                // Before saving, organisation copies are weighed. Each warning below asks for
                // confirmation and returns; confirmCallBack starts the save again through
                // handleSaveEvent on Yes. The checks run in order, so only the first that applies
                // is shown.
                boolean supportNewMytemplate = ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "isSupportNewMytemplate");
                boolean isNewMytemplate = supportNewMytemplate && MyTemplateUtil.isExitNewOrgTemplate(getTemplateModel(), "bcm_orgrpttemplate");
                boolean exitOrgTemplateOrReport = MyTemplateUtil.isExitOrgTemplateOrReport(getTemplateModel(), "bcm_orgrpttemplate");
                // Old-style organisation templates or reports exist and this is the base designer:
                // edits here do not reach those copies.
                if (exitOrgTemplateOrReport && !isNewMytemplate && !(getPlugin() instanceof MyTemplateProcessPlugin)) {
                    getView().showConfirm(ResManager.loadKDString("该模板已经按照组织生成了我的模板，修改报表模板不会同步到我的模板，是否仍要修改报表模板？", "MultiViewTemplateProcess_70", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("exitorgtemplate_comfirm", this));
                    return;
                }
                // isChange on the inherited template field marks row or column dimension changes;
                // with the new my-template mode and organisation templates present, saving clears
                // personalised content.
                if (null != template.get("isChange") && ((Boolean) template.get("isChange")).booleanValue() && supportNewMytemplate && exitOrgTemplateOrReport) {
                    getView().showConfirm(ResManager.loadKDString("该模板有行列维调整，保存会清除个性化模板内容，是否仍要修改报表模板？", "MultiViewTemplateProcess_79", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("exitorgtemplate_comfirm", this));
                    return;
                } else if (isNewMytemplate && !(getPlugin() instanceof MyTemplateProcessPlugin) && isChangeOrgTemCell()) {
                    // New mode in the base designer with an edited formula cell that also has
                    // organisation formulas: Yes overwrites them, No keeps them, Cancel stops.
                    getView().showConfirm(ResManager.loadKDString("是否覆盖修改内容到个性化模板?", "MultiViewTemplateProcess_78", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, new ConfirmCallBackListener("recoverOrgTemplate_comfirm", this));
                    return;
                } else if (MyTemplateUtil.isExitOrgTemplateOrReport(getTemplateModel(), "bcm_reportentity") && getPlugin() instanceof MyTemplateProcessPlugin) {
                    // In the my-template designer with reports already generated from it, changes
                    // reach those reports only after a status reset.
                    getView().showConfirm(ResManager.loadKDString("已经按照我的模板生成了报表记录，如要在报表编制获取最新的模板，需状态重置，是否仍要修改我的模板？", "MultiViewTemplateProcess_71", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("exitorgtemplate_comfirm", this));
                    return;
                } else {
                    // No warning applies: record the save entry and refresh the toolbar lock
                    // before saving.
                    getPageCache().put("isSaveEntry", Boolean.TRUE.toString());
                    lockToolbarItemsIfOnlyRead();
                }
                handleSaveEvent();
                break;
            case "bar_formulaview":
                beforeShowFormulaView();
                break;
            case "btn_component":
                showComponentView();
                break;
            default:
                switch (currentViewKey) {
                        case "tab_style":
                            handleStyleViewItemClickEvent(itemKey);
                            break;
                        case "tab_memb":
                            handleMemberViewItemClickEvent(itemKey);
                            break;
                        case "tab_cross":
                            handleCrossViewItemClickEvent(itemKey);
                            break;
                        default:
                            throw new KDBizException(String.format(ResManager.loadKDString("未支持的模板视图%s!", "MultiViewTemplateProcess_13", "fi-bcm-formplugin", new Object[0]), currentViewKey));
                }
        }
    }

    private void showComponentView() {
        // Saving as a component needs a range of more than one cell and an enabled disclosure
        // model. The form gets a sheet holding the range's values outside data areas, the template
        // id, the range, the page dimensions as JSON and the model id; component_confirm reports
        // success.
        String area = getSpreadSelector().getRect();
        String[] split = area.split(":");
        // A single-cell selection has the same text before and after the colon.
        if (split[0].equals(split[1])) {
            getView().showTipNotification(ResManager.loadKDString("保存为组件功能需要先选中报表表样的一个区域，请先选中一个区域再执行此操作。", "MultiViewTemplateProcess_96", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Long fidmmodelId = getFidmmodel();
        if (Objects.isNull(fidmmodelId)) {
            getView().showTipNotification(ResManager.loadKDString("当前体系未启用披露管理应用，请启用披露管理应用后使用该功能。", "MultiViewTemplateProcess_100", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_component_info");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("sheet", ObjectSerialUtil.toByteSerialized(generateSheetObj(split)));
        formShowParameter.setCustomParam("templateId", getTemplateModel().getId());
        formShowParameter.setCustomParam("selectedarea", area);
        formShowParameter.setCustomParam("pageDimension", getPageDimension());
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "component_confirm");
        formShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(formShowParameter);
    }

    /**
     * 获取披露管理应用启用状态
     *
     * @return 应用主键id/null
     */
    private Long getFidmmodel() {
        // Id of the first fidm_model row for this model, or null when there is none.
        Long fidmmodelId = null;
        QFilter filter = new QFilter("model", "=", getModelId());
        DynamicObjectCollection fidmmodelList = QueryServiceHelper.query("fidm_model", "id,number,name", new QFilter[]{filter});
        if (CollectionUtils.isNotEmpty(fidmmodelList)) {
            fidmmodelId = fidmmodelList.get(0).getLong("id");
        }
        return fidmmodelId;
    }

    private Object generateSheetObj(String[] area) {
        // Copies the selected range into a new Sheet rebased to its top-left cell, keeping only
        // values of cells outside every data area. Example: selection C5:E8 maps D6 to row 1,
        // column 1.
        int[] startXY = ExcelUtils.pos2XY(area[0]);
        int[] endXY = ExcelUtils.pos2XY(area[1]);
        Sheet sheet = new Sheet();
        getEffectiveSheet().iteratorRangeCells(startXY[1], endXY[1], startXY[0], endXY[0], c -> {
            Cell cell = sheet.getCell(c.getRow() - startXY[1], c.getCol() - startXY[0]);
            String position = ExcelUtils.xy2Pos(c.getCol(), c.getRow());
            PositionInfo pos = getOverlapPosition(position);
            if ((null == pos) || !ExcelUtils.isWithInScope(pos.getAreaRange(), position)) {
                cell.setValue(c.getValue());
            }
        });
        return sheet;
    }

    private boolean isChangeOrgTemCell() {
        // True when a cell marked c_f carries a template cell id that also has organisation
        // formulas. The id set is reloaded from the database and cached on every call.
        Sheet sheet = getSpreadModel().getBook().getSheet(0);
        Set<Integer> cellIds = getDifferFormulaCellIds();
        AtomicBoolean result = new AtomicBoolean(false);
        if (cellIds == null) {
            return result.get();
        }
        // The return inside the lambda ends only the visit of that cell; the result flag carries
        // the outcome out.
        sheet.iteratorCells(cell -> {
            Object isChangeFormula = cell.getUserObject().get("c_f");
            if (isChangeFormula != null && Boolean.parseBoolean(isChangeFormula.toString())) {
                Object templateCellId = cell.getUserObject().get("cid");
                if (templateCellId != null && cellIds.contains(templateCellId)){
                    result.set(true);
                    return;
                }
            }
        });
        return result.get();
    }

    private void beforeShowFormulaView() {
        // Fetches the spread JSON with showFormulaView as callback.
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "showFormulaView");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params);
    }

    public void showFormulaView(String json) {
        // Opens the formula view modally with the serialized spread model, the client JSON, the
        // template id and the model id.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_tempformula_view");
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("sm", JsonSerializerUtil.toJson(getSpreadModel()));
        formShowParameter.setCustomParam("json", json);
        formShowParameter.setCustomParam("templateId", getTemplateModel().getId());
        // 设计的是基础模板（组织 0），公式视图按组织编码解析 orgId
        formShowParameter.setCustomParam("orgId", "0");
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        getView().showForm(formShowParameter);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Permission gate for saving: users without root permission on the model need the save
        // operation permission of the entity's permission item, bcm_mytemplate for the my-template
        // view and bcm_templatelist otherwise. Read-only pages are refused.
        String itemKey = evt.getItemKey();
        if (itemKey.equals("btn_save")){
            String entityId = getView().getEntityId();
            String perId = "bcm_templatelist";
            //我的模板视图使用我的模板的权限项
            if ("bcm_mytemplatemulview".equals(entityId)){
                perId = "bcm_mytemplate";
            }
            if(!MemberPermHelper.ifUserHasRootPermByModel(getUserId(), String.valueOf(getModelId()))){
                // 校验子系统分配的操作权限
                int is = BcmBasePluginUtil.checkPermission(getUserId(), getModelId(),
                        AppMetadataCache.getAppInfo(getBizAppId()).getId(), perId, "4715a0df000000ac");
                if (is == 0) {
                    throw new KDBizException(ResManager.loadKDString("您没有此操作权限！", "AbstractBaseFormPlugin_14", "fi-bcm-formplugin", new Object[0]));
                }
            }
            if (null != getFormCustomParam("read")) {
                throw new KDBizException(ResManager.loadKDString("您没有此模板编辑权限。", "MultiViewTemplateProcess_12", "fi-bcm-formplugin", new Object[0]));
            }
            // Not on the style view: the style tab is activated, and the click is cancelled with
            // dosave set so the tab-select handler runs the save. The click goes through only for
            // a template with dimension changes, new my-template mode on and an organisation
            // template present, letting itemClick show its warning.
            if (!"tab_style".equals(getPageCache().get("tab_current_key"))) {
                Tab reporttab = getControl("tab_view");
                reporttab.activeTab("tab_style");
                if (template.get("isChange") == null || !(Boolean) template.get("isChange") || !ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "isSupportNewMytemplate") || !MyTemplateUtil.isExitNewOrgTemplate(getTemplateModel(), "bcm_orgrpttemplate")) {
                    evt.setCancel(true);
                    cacheTrueOrFalseFlag("dosave", true);
                }
            }
        }
    }

    private void handleStyleViewItemClickEvent(String itemKey) {
        // Style view items open their setting forms through openFormPage; weave info first
        // requires a selection outside every data area.
        switch (itemKey) {
            case "btn_baseinfo":
                openFormPage("bcm_templateentity", "callBack4BaseSetting");
                break;
            case "btn_weaveexplain":
                openFormPage("bcm_templateentity", "callBack4BaseweaveSetting");
                break;
            case "btn_weaveinfo":
                // checkDataPositionSettingCondition2 has already shown the tip when it returns
                // false.
                if(!checkDataPositionSettingCondition2()) {
                    return;
                }
                openFormPage("bcm_weaveinfoentity", "callBackweaveinfo");
                break;
            case "btn_rptparam":
                openFormPage("bcm_reportparam", "callBack4paramSetting");
                break;
            default:
                break;
        }
    }


    private void handleMemberViewItemClickEvent(String itemKey) {
        // Member view items. Member setting opens the extension column form when the selected area
        // is an extension area, otherwise the row and column member form.
        switch (itemKey) {
            case "btn_areasetting":
                confirmSettingArea(false);
                break;
            case "btn_dimsetting":
                openFormPage("bcm_template_dimsetting", "callBack4DimSetting");
                break;
            case "btn_membsetting":
                if(!checkMembSettingConditional()) {
                    return;
                }
                AreaRangeEntry e = getOverlapAreaRange(getSpreadSelector().getRect());
                if(e != null) {
                    PositionInfo positionInfo = getSpreadModel().getAreaManager().searchStorePositionInfo(e.getAreaRange());
                    // An extension area is recognised by extension info on the stored position of
                    // the overlapping entry.
                    if (positionInfo != null && positionInfo.getExtendInfo() != null) {
                        TemplateExtendModelRefUtil.isExtTemplateCheckDimension(getTemplateModel(),
                                ResManager.loadKDString("设置拓展数据区域失败", "MultiViewTemplateProcess_92", "fi-bcm-formplugin", new Object[0]));
                        openFormPage("bcm_extarea_ranksetting", "callBack4ExtendMembSetting");
                        break;
                    }
                }
                openFormPage("bcm_template_ranksetting", "callBack4MembSetting");
                break;
            case "btn_floatsetting":
                openFloatSetting();
                break;
            case "btn_deletearea":
                handleDeleteAreaEvent();
                break;
            case "btn_extendareasetting":
                TemplateExtendModelRefUtil.isExtTemplateCheckDimension(getTemplateModel(),
                        ResManager.loadKDString("设置拓展数据区域失败", "MultiViewTemplateProcess_92", "fi-bcm-formplugin", new Object[0]));
                confirmSettingArea(true);
                break;
            case "btn_extendmembsetting":
                openFormPage("bcm_extarea_ranksetting", "callBack4ExtendMembSetting");
                break;
            case "btn_extdatacalsetting":
                if(!checkMembSettingConditional()) {
                    return;
                }
                // Calculation settings need a selection inside an extension area; a plain area
                // only gets a tip.
                AreaRangeEntry e2 = getOverlapAreaRange(getSpreadSelector().getRect());
                if(e2 != null) {
                    PositionInfo positionInfo = getSpreadModel().getAreaManager().searchStorePositionInfo(e2.getAreaRange());
                    if (positionInfo != null && positionInfo.getExtendInfo() != null) {
                        openFormPage("bcm_extarea_calsetting", "callBack4ExtDataCalSetting");
                    } else {
                        getView().showTipNotification(ResManager.loadKDString("请先设置拓展数据区域。","MultiViewTemplateProcess_81", "fi-bcm-formplugin", new Object[0]));
                    }
                }
                break;
            default:
                break;
        }
    }

    private void confirmSettingArea(boolean isExtArae) {
        // Area setting for the selection: with no overlap opens the area pop-up, or the extension
        // model picker for an extension area; with an overlap asks before replacing the existing
        // area, continuing in confirmCallBack. diminfo is dropped first.
        String selectorRect = getSelectorRect();
        PositionInfo pos = getOverlapPosition(selectorRect);
        getPageCache().remove("diminfo");
        if (null == pos) {
            if (isExtArae) {
                openFormPage("bcm_extdatamodel_select", "callBack4ExtendAreaSetting");
                return;
            }
            openFloat("area");
        } else {
            // Separate callback ids let confirmCallBack reopen the right setting form after the
            // old area is removed.
            String callBackId = isExtArae ? "resetextarea_comfirm" : "resetarea_comfirm";
            getView().showConfirm(
                    String.format(ResManager.loadKDString("已存在数据区域(%1$s),是否修改为新数据区域(%2$s),且将清空已有数据？", "MultiViewTemplateProcess_15", "fi-bcm-formplugin", new Object[0]), pos.getAreaRange(), selectorRect),
                    String.format(ResManager.loadKDString("已存在数据区域(%1$s),是否修改为新数据区域(%2$s),且将清空已有数据？", "MultiViewTemplateProcess_15", "fi-bcm-formplugin", new Object[0]), pos.getAreaRange(), selectorRect),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(callBackId, this));
        }
    }

	private void handleCrossViewItemClickEvent(String itemKey) {
		// Cross view items. Extension data areas refuse combination edits. The selection is
		// captured first and re-applied to the client after the handler runs.
		SpreadSelector spreadSelector = getSpreadSelector();
		if (isExtDataAreaRanage(spreadSelector.getRangePosition())
				&& Arrays.asList("btn_clearcross", "btn_restorecross",
				"btn_modifycross").contains(itemKey)) {
			throw new KDBizException(ResManager.loadKDString("所选单元格在拓展数据区域内，不支持修改成员组合。",
					"MultiViewTemplateProcess_101", "fi-bcm-formplugin", new Object[0]));
		}
		Map<String, Object> params = new HashMap<>();
		params.put(SpreadProperties.FieldInsertMethod.R.k(), spreadSelector.getStartRow());
		params.put(SpreadProperties.FieldInsertMethod.C.k(), spreadSelector.getStartCol());
		params.put(SpreadProperties.FieldInsertMethod.RC.k(), spreadSelector.getEndRow() - spreadSelector.getStartRow() + 1);
		params.put(SpreadProperties.FieldInsertMethod.CC.k(), spreadSelector.getEndCol() - spreadSelector.getStartCol() + 1);
		switch (itemKey) {
		case "btn_clearcross":
			checkIsInDynaScopeModify(); // 不能有动态范围
			handleDimCrossSetting(true);
			break;
		case "btn_restorecross":
			checkIsInDynaScopeModify(); // 不能有动态范围
			handleDimCrossSetting(false);
			break;
		case "btn_modifycross":
			// Changing a combination is refused where the start cell belongs to a float setting.
			boolean can = TemplateFloatUtil.checkIfCanChangeMember(
					TemplateFloatUtil.getPositionInfobyCell(this.getSpreadModel(),spreadSelector.getStartPosition()),
					spreadSelector.getStartPosition());
			if(!can) {
				this.getView().showTipNotification(ResManager.loadKDString("当前范围设置了浮动，不允许修改组合。",
						"MultiViewTemplateProcess_16", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			handleModifyCrossSetting();
			break;
		default:
			break;
		}
		// Re-selects the same range on the client after the handler.
		SpreadClientInvoker.invokeSetSelectionsMethod(getClientViewProxy(), "template_spread", params);
	}

	/**
	 * 选中动态范围的交叉范围，不支持交叉设置
	 */
	private void checkIsInDynaScopeModify() {
		// Refuses when any selected cell inside an area also lies in a float base point's dynamic
		// span: columns for horizontal expansion, rows for vertical, so a whole column or row band
		// of the range counts. Positions without base points are skipped.
		checkSelectedPositionOnArea();
		String[] area = getSelectorRect().split(":");
		int[] startXY = ExcelUtils.pos2XY(area[0]);
		int[] endXY = ExcelUtils.pos2XY(area[1]);
		List<PositionInfo> poss = getOverlapPositions(getSelectorRect());
		poss.forEach(pos -> {
			if(pos.getBasePoints().isEmpty()) {
				return;
			}
			pos.getBasePoints().forEach(bp -> {
				String[] dynaRange = bp.getDynaRange().split(":");
				int[] fromXY = ExcelUtils.pos2XY(dynaRange[0]);
				int[] toXY = ExcelUtils.pos2XY(dynaRange[1]);
				this.getEffectiveSheet().iteratorRangeCells(startXY[1], endXY[1], startXY[0], endXY[0], true, cell -> {
					String position = ExcelUtils.xy2Pos(cell.getCol(), cell.getRow());
					if (ExcelUtils.isOverlap(pos.getAreaRange(), String.join(":", position, position))) {
						boolean isInnerRange = false;
						if (bp.isDirectHoriz()) {  // 横向扩展，按列判断
							if(cell.getCol() >= fromXY[0] && cell.getCol() <= toXY[0]) {
								isInnerRange = true;
							}
						} else { // 纵向扩展  按行判断
							if(cell.getRow() >= fromXY[1] && cell.getRow() <= toXY[1]) {
								isInnerRange = true;
							}
						}
						if(isInnerRange) {
							throw new KDBizException(ResManager.loadKDString("选中范围包含浮动单元格，不可执行该操作。",
									"MultiViewTemplateProcess_19", "fi-bcm-formplugin", new Object[0]));

						}
					}
				});
			});
		});
	}

	/**
	 * 确认后删除区域的关联设置信息，如浮动 交叉设置
	 */
	private void handleDeleteAreaEvent() {
		// Asks before deleting the area overlapping the selection; Yes runs deleteAreaRelaSetting.
		checkSelectedPositionOnArea();
		PositionInfo pos = getOverlapPosition(getSelectorRect());
		getView().showConfirm(
				String.format(ResManager.loadKDString(
						"是否确定删除数据区域%s？如确认将删除该区域内所有维度成员相关设置信息。", "MultiViewTemplateProcess_21", "fi-bcm-formplugin", new Object[0]),
						pos.getAreaRange()),
				MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deletearea_comfirm", this));
	}

	/**
	 * 实际删除动作执行方法 删除区域收集的信息和区域内的单元格信息
	 */
	private void deleteAreaRelaSetting() {
		// Extension headers are cleared while the position is still known; then the position, its
		// area entry and all cell settings in the range go, both models are cached and the current
		// view is rebuilt.
		PositionInfo pos = getOverlapPosition(getSelectorRect());
		// 移除area时，删除拓展区域的Colheader
		if(pos.getExtendInfo() != null) {
			setExtDataModelToSpread(pos, false, true);
			cleanExtColHeader(pos);
		}
		this.getSpreadModel().getAreaManager().removeArea(pos);
		this.getTemplateModel().getAreaRangeEntries().remove(this.getTemplateModel().findAreaByArea(pos.getAreaRange()));
		cleanCrossCellInfo(pos.getAreaRange()); // 删除区域内的单元格信息
		cacheSpreadModel();
		cacheTemplateModel();
		// 重新刷新当前视图
		ViewSwitchers vs = new ViewSwitchers();
		Tab reporttab = this.getControl("tab_view");
		vs.switchView(reporttab.getCurrentTab(), this, "template_spread", true);
		this.getView()
				.showSuccessNotification(String.format(ResManager.loadKDString("成功删除区域%s", "MultiViewTemplateProcess_22", "fi-bcm-formplugin", new Object[0]),
						pos.getAreaRange()));
		// 删除缓存信息
		this.getPageCache().remove("diminfo");
	}

	/**
	 * 判断选择区域是否有数据区域
	 */
	private void checkSelectedPositionOnArea() {
		// Throws when the selection overlaps no area; guards cross and delete operations.
		PositionInfo pos = getOverlapPosition(getSelectorRect());
		if (pos == null) {
			throw new KDBizException(
					ResManager.loadKDString("请选择数据区域内的单元格进行该操作。", "MultiViewTemplateProcess_23", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * 修改单元格交叉设置
	 */
	private void handleModifyCrossSetting() {
		// 所选单元格不在数据区域内时提示
		String[] entityNums = findEntityNumBySpecifiedArea(this.getSpreadSelector().getStartPosition());
		// The start cell must lie in some area before the member picker opens.
		if(entityNums == null) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("所选单元格%s未在任何数据区域内。", "MultiViewTemplateProcess_24", "fi-bcm-formplugin", new Object[0]),
							this.getSpreadSelector().getStartPosition()));
		}
		openFormPage("bcm_template_membsetlist", "modifyCrossCellF7");
	}


	/**
	 * 解除或恢复所选单元格的交叉关系
	 */
	private void handleDimCrossSetting(boolean isClear) {
		// Clears or restores combinations of the selected cells. The selection must start inside
		// the area.
		checkSelectedPositionOnArea();
		PositionInfo pos = getOverlapPosition(getSelectorRect(), false);
		if (pos == null) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("所选单元格%s未在任何数据区域内。", "MultiViewTemplateProcess_24", "fi-bcm-formplugin", new Object[0]),
							this.getSpreadSelector().getStartPosition()));
		}
		if (!ExcelUtils.isWithInScope(pos.getAreaRange(), this.getSpreadSelector().getStartPosition())
				) { // 判断开始位置在数据区域内
			throw new KDBizException(
					String.format(ResManager.loadKDString("选择区域%1$s部分单元格在数据区域%2$s之外。", "MultiViewTemplateProcess_25", "fi-bcm-formplugin", new Object[0]),
							getSelectorRect(), pos.getAreaRange()));
		}
		String[] splitArr = getSelectorRect().split(":");
		int[] startXY = ExcelUtils.pos2XY(splitArr[0]);
		int[] endXY = ExcelUtils.pos2XY(splitArr[1]);
		// Every selected cell gets not_cross set to the flag and loses edit_cross; clearing also
		// removes cross_nums and cross_name, the data-domain mark and the value. The cross view is
		// then rebuilt and the spread cached.
		this.getEffectiveSheet().iteratorRangeCells(startXY[1], endXY[1], startXY[0], endXY[0], true, cell -> {
			cell.setUserObject("not_cross", isClear);
			cell.removeUserObject("edit_cross");
			if(isClear) {
				cell.removeUserObject("cross_nums");
				cell.removeUserObject("cross_name");
				cell.setMdDataDomain(false);
				cell.setValue(null);
			}
		});
		ViewSwitchers vs = new ViewSwitchers();
		vs.switchView("tab_cross", this, "template_spread", true);
		cacheSpreadModel();
	}

	/**
	 * 打开浮动设置
	 */
	private void openFloatSetting() {
		// 打开浮动设置弹窗
		String select = getSpreadSelector().getRect();
		// 获得映射的业务范围
		PositionInfo ps0 = getMappingFloatPosition(select);
		// checkAreaSetting validates the area mapped from the selection before the pop-up opens.
		PositionInfo ps = checkAreaSetting(ps0, true);
		FormShowParameter formShowParameter = new FormShowParameter();
		TemplateModel template = getTemplateModel();
		formShowParameter.setFormId("bcm_template_floatsetting");
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		// The template carries the current spread data so the pop-up sees unsaved edits.
		template.setData(this.getSpreadModelSerial());
		List<String> filterDimList = new ArrayList<String>(16);
		// 获取视图过滤维度信息发送给弹窗作为可选浮动维度
		template.getFilterDimensionEntries().forEach(filterDimensionEntry -> {
			filterDimList.add(filterDimensionEntry.getDimension().getNumber());
		});
		formShowParameter.setCustomParam("FilterDimensions", filterDimList);
		formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, this.getTemplateModelSerial());
		formShowParameter.setCustomParam("ps", toByteSerialized(ps));
		formShowParameter.setCustomParam("select", select);
		formShowParameter.setCaption(ResManager.loadKDString("浮动设置", "MultiViewTemplateProcess_26", "fi-bcm-formplugin", new Object[0]));
		// The pop-up's page id is also cached under pageId, so selection changes reach it through
		// sendMsg.
		formShowParameter.setPageId(getPageIdAndCache(this.getPageCache(), "bcm_template_floatsetting"));
		CloseCallBack closeCallBack = new CloseCallBack(this, "callBack4FloatSetting");
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getPageCache().put("pageId", formShowParameter.getPageId());
		this.getView().showForm(formShowParameter);
		// Buttons stay disabled while the pop-up is open; callBack4FloatSetting enables them
		// again.
		this.getView().setEnable(false, getVisibleCtrlKeys());
	}

	protected void handleSaveEvent() {
		// actionSave works only on the style view. From another view the style tab is activated
		// with dosave set, and the tab-select handler calls invokeSaveEvent after switching.
		if("tab_style".equals(this.getPageCache().get("tab_current_key"))) {
			invokeSaveEvent();
		} else {
			Tab reporttab = this.getControl("tab_view");
			reporttab.activeTab("tab_style");
			cacheTrueOrFalseFlag("dosave", true);
		}
	}

	private void invokeSaveEvent() {
		// Saving starts by fetching the client spread JSON; actionSave receives it.
		Map<String, String> params = new HashMap<>();
		params.put("callback", "invokeAction");
		params.put("invokemethod", "actionSave");
		SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params);
	}

	/**
	 * 弹窗交互信息回传
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		// Confirmation results. Reset dialogs remove the old area from both models and reopen the
		// matching setting form; the exit and recover dialogs resume handleSaveEvent.
		String key = e.getCallBackId();
		switch (key) {
			case "deletearea_comfirm":
				if (e.getResult().equals(MessageBoxResult.Yes)) {
					deleteAreaRelaSetting();
				}
				break;
			case "save_comfirm":
				// Closing prompt: close_window makes a successful save close the page; No closes
				// without saving.
				cacheTrueOrFalseFlag("close_window", true); // 标记关闭页面
				this.getPageCache().remove("formulaedit");// 清除公式编辑器缓存
				if (e.getResult().equals(MessageBoxResult.Yes)) {
					// This save comes from the closing prompt, not a toolbar click, so the
					// btn_save permission is checked here.
					checkPerm("btn_save");
					handleSaveEvent();
				} else {
					this.getView().close();
				}
				break;
			case "resetarea_comfirm":
				if (e.getResult().equals(MessageBoxResult.Yes)) {
					// Extension headers are cleared before removing the position, because the
					// header location comes from the position's range.
					PositionInfo pos = getOverlapPosition(getSelectorRect());
					// 移除area时，删除拓展区域的ColHeader
					if(pos.getExtendInfo() != null) {
						setExtDataModelToSpread(pos, false, true);
						cleanExtColHeader(pos);
					}
					this.getSpreadModel().getAreaManager().removeArea(pos);
					this.getTemplateModel().getAreaRangeEntries().remove(
							this.getTemplateModel().findAreaByArea(pos.getAreaRange()));
					cacheSpreadModel();
					cacheTemplateModel();
					openFloat("area");
				}
				break;
			case "resetextarea_comfirm":
				if (e.getResult().equals(MessageBoxResult.Yes)) {
					PositionInfo pos = getOverlapPosition(getSelectorRect());
					// 移除area时，删除拓展区域的ColHeader
					if (pos.getExtendInfo() != null) {
						setExtDataModelToSpread(pos, false, true);
						cleanExtColHeader(pos);
					}
					this.getSpreadModel().getAreaManager().removeArea(pos);
					this.getTemplateModel().getAreaRangeEntries().remove(this.getTemplateModel()
							.findAreaByArea(pos.getAreaRange()));
					cacheSpreadModel();
					cacheTemplateModel();
					openFormPage("bcm_extdatamodel_select", "callBack4ExtendAreaSetting");
				}
				break;
			case "exitorgtemplate_comfirm":
				if (e.getResult().equals(MessageBoxResult.Yes)) {
					// isSaveEntry records that the save was confirmed.
					this.getPageCache().put("isSaveEntry", Boolean.TRUE.toString());
					this.handleSaveEvent();
				}
				break;
			case "recoverOrgTemplate_comfirm":
				// Cancel stops. Yes sets recoverOrgTemplate, telling actionSave to delete
				// organisation formulas of changed cells; No saves and keeps them.
				if (e.getResult().equals(MessageBoxResult.Cancel)) {
					break;
				}
				if (e.getResult().equals(MessageBoxResult.Yes)) {
					this.getPageCache().put("recoverOrgTemplate", Boolean.TRUE.toString());
				}
				this.handleSaveEvent();
				break;
			default:
				break;
		}
	}

	/**
	 * 数据区域设置事件处理方法
	 */
	private void handleAreaSettingEvent() {
		// Applies the range set in the area pop-up (see communicateMsg). Several overlapping areas
		// merge into one new area, none gives a new area, one is reset to the selection. The
		// outcome is kept under areasetting.
		if (this.getSpreadSelector() == null) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请先选择单元格范围，再进行设置。", "MultiViewTemplateProcess_28", "fi-bcm-formplugin", new Object[0]));
			this.getPageCache().put("areasetting", "false");
		} else {
			List<AreaRangeEntry> entries = this.getTemplateModel().findOverlapAreaByAreas(getSelectorRect());
			boolean isMoreOne = entries.size() > 1;

			if (isMoreOne) {
				// 移除所有重叠区域，合并为一个新区域
				entries.forEach(area -> {
					// The stored position replaces the freshly built one; each removed area also
					// loses its cross cell data.
					PositionInfo ps = new PositionInfo(area.getStartPosition(),
							area.getAreaRange());
					ps = this.getSpreadModel().getAreaManager().findPositionInfo(area.getStartPosition(),
							area.getAreaRange());
					if (ps != null) {
						this.getSpreadModel().getAreaManager().removeArea(ps);
						cleanCrossCellInfo(ps.getAreaRange());
					}
					this.getTemplateModel().getAreaRangeEntries().remove(area);
				});
				// The merged area is marked split and added to both models.
				AreaRangeEntry newArea = addArea2TemplateModel();
				PositionInfo newps = new PositionInfo(newArea.getStartPosition(), newArea.getAreaRange());
				newps.setSplit(true);
				this.getSpreadModel().getAreaManager().addArea(newps, null, null);
				this.getTemplateModel().getAreaRangeEntries().add(newArea);
			} else {
				PositionInfo ps = getOverlapPosition(getSelectorRect());
				if (ps == null) {
					// A new area enters the template and the spread model.
					AreaRangeEntry areaEntry = addArea2TemplateModel();
					this.getTemplateModel().getAreaRangeEntries().add(areaEntry);
					// 新增区域时，将区域新增到spreadModel中
					PositionInfo newps = new PositionInfo(areaEntry.getStartPosition(), areaEntry.getAreaRange());
					newps.setSplit(true);
					this.getSpreadModel().getAreaManager().addArea(newps, null, null);
				} else { // 重设已有区域
					String area = getSelectorRect();
					int[] startPosXY = ExcelUtils.pos2XY(getSpreadSelector().getStartPosition());
					// Cells not on the new start row or column, or marked not_cross, lose all
					// settings, while header cells keep members. Example: a new start of C5 keeps
					// C5 to C10 and C5 to F5 but clears D6.
					SpreadUtils.cleanCellInfoBySpecifiedArea(this.getEffectiveSheet(), area, cell -> {
						// 重新设置区域不是开始位置 但与之前的区域属性交集仍然是数据设置，清空设置
						if ((cell.getRow() != startPosXY[1] && cell.getCol() != startPosXY[0]
								&& ExcelUtils.isOverlap(getSelectorRect(), String.join(":", cell.getExcelAxis(), cell.getExcelAxis())))
								|| (boolean) cell.getUserObject("not_cross", false)) {
							cell.clearAllUserObject();
							cell.setValue(null);
							cell.setMdDataDomain(false);
						}
					});
					// Float base points refer to the old range, so they are dropped.
					ps.getBasePoints().clear();
					ps.setStartPosition(this.getSpreadSelector().getStartPosition());
					ps.setAreaRange(area);
					ps.setSplit(true);
					// The first overlapping entry is moved to the same start and range as the
					// position.
					AreaRangeEntry areaEntry = entries.get(0);
					areaEntry.setStartPosition(this.getSpreadSelector().getStartPosition());
					areaEntry.setAreaRange(getSelectorRect());
				}
			}
			cacheSpreadModel();
			cacheTemplateModel();
			this.getView()
					.showSuccessNotification(String.format(ResManager.loadKDString("数据开始位置[%s]设置成功。", "MultiViewTemplateProcess_29", "fi-bcm-formplugin", new Object[0]),
							this.getSpreadSelector().getStartPosition()));
			this.getPageCache().put("areasetting", "true");
		}
	}

	/**
	 * 清除区域开始位置上一行的拓展列头
	 */
	private void cleanExtColHeader(PositionInfo ps) {
		// The header row is one above the area start; each of the area's columns loses its ext_col
		// tag and value there.
		ExtendInfo extendInfo = ps.getExtendInfo();
		if(extendInfo == null) {
			return;
		}
		String areaRange = ps.getAreaRange();
		Point startPoint = ExcelUtils.pos2Point(areaRange.split(":")[0]);
		Point endPoint = ExcelUtils.pos2Point(areaRange.split(":")[1]);
		for (int i = startPoint.x; i <= endPoint.x; i++) {  // 列
			Cell cell = this.getEffectiveSheet().getCell(startPoint.y - 1, i);  // 需要在startPoint的上一行
			cell.removeUserObject("ext_col");
			cell.setValue(null);
		}
	}

	/**
	 * 清除交叉设置的结果信息
	 */
	private void cleanCrossCellInfo(String area) {
		// Erases the value, the data-domain mark and every user object of each cell in the range.
		SpreadUtils.cleanCellInfoBySpecifiedArea(this.getEffectiveSheet(), area, cell -> {
			cell.setValue(null);
			cell.setMdDataDomain(false);
			cell.clearAllUserObject();
		});
	}

	private AreaRangeEntry addArea2TemplateModel() {
		// New entry from the current selection; callers add it to the template themselves.
		AreaRangeEntry area = new AreaRangeEntry(this.getTemplateModel());
		area.setAreaRange(getSpreadSelector().getRect());
		area.setStartPosition(getSpreadSelector().getStartPosition());
		return area;
	}

	/**
	 * 所选范围不与任何区域重叠时返回true，否则提示并返回false
	 */
	private boolean checkDataPositionSettingCondition2() {
		AreaRangeEntry e = getOverlapAreaRange(this.getSpreadSelector().getRect());
		boolean isOverlap = false;
		if (e != null) {
			isOverlap = true;
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择区域外的单元格后重试。", "MultiViewTemplateProcess_31", "fi-bcm-formplugin", new Object[0]));
		}
		return !isOverlap;
	}


	/**
	 * 校验成员选择条件
	 *
	 * @return
	 */
	private boolean checkMembSettingConditional() {

		// Same three checks as the callBack4MembSetting branch of openFormPage: some area exists,
		// the selection overlaps one, and that one has a start position.
		if (getTemplateModel().getAreaRangeEntries().size() == 0) {
			getView().showTipNotification(ResManager.loadKDString("请先设置区域。", "MultiViewTemplateProcess_32", "fi-bcm-formplugin"));
			return false;
		}
		AreaRangeEntry e = getOverlapAreaRange(getSpreadSelector().getRect());
		if (e == null) {
			getView().showTipNotification(ResManager.loadKDString("选择位置未设置区域信息。", "MultiViewTemplateProcess_33", "fi-bcm-formplugin"));
			return false;
		}
		if (StringUtils.isEmpty(e.getStartPosition())) {
			getView().showTipNotification(ResManager.loadKDString("未设置数据开始位置，请设置。", "MultiViewTemplateProcess_34", "fi-bcm-formplugin"));
			return false;
		}
		return true;
	}

	// True when the cell sits on the start column between start and end rows, or on the start row
	// between start and end columns. Example: area B3:F10 starting at B3 gives true for B7 and E3,
	// false for C4.
	private boolean isOnRowOrColSetting(int r, int c) {
		String area = ExcelUtils.xy2Pos(c, r) + ":" + ExcelUtils.xy2Pos(c, r);
		PositionInfo p = getOverlapPosition(area);
		if (p != null) {
			int[] startXY = ExcelUtils.pos2XY(p.getStartPosition());
			int[] endXY = ExcelUtils.pos2XY(p.getAreaRange().split(":")[1]);
			if ((startXY[0] == c && startXY[1] <= r && endXY[1] >= r) || (startXY[1] == r && c >= startXY[0] && c <= endXY[0])) {
				return true;
			}
		}
		return false;
	}


	/**
	 * 保存模板
	 *
	 * @param spreadJson
	 */
	public void actionSave(String spreadJson) {
		// Save callback with the client JSON. Off the style view the pending dosave flag is
		// dropped and nothing is saved.
		if (!"tab_style".equals(getCurrentViewTab())) {
			getPageCache().remove("dosave");
			return;
		}

		TemplateModel template = getTemplateModel();

		// Dimension-saved templates with areas, other than single extension templates, need
		// members for every model dimension before saving.
		if (template.isSaveByDim()
			&& !template.getAreaRangeEntries().isEmpty()
			&& !TemplateExtendModelRefUtil.isSingleExtTemplate(getSpreadModel(), template)
			&& !TemplateDimSettingUtil.checkDimension(this, template)) {
			getView().showTipNotification(ResManager.loadKDString("出现新增的维度，请查看维度设置选择新维度成员。", "MultiViewTemplateProcess_35", "fi-bcm-formplugin"));
			return;
		}

		// 传单位数据
		this.getEffectiveSheet().putUserObject("dataunit", Integer.parseInt(template.getDataUnit()));
		template.setModifierId(this.getUserId());
		template.setModifyTime(this.getCurrentSysTime());

		// 清除数据区域的值
		spreadJson = new TemplateVerification(this, "template_spread").clearValueOfDataArea(spreadJson);
		// An empty cleaned JSON keeps the previous spread JSON in the template.
		if (StringUtils.isNotEmpty(spreadJson)) {
			template.setSpreadJson(spreadJson);
		}

		// 取最新的sheet页内容
		// 设置sheet页名称等于模板名称
		// 获取页面中所有的sheet

		JSONObject object = toJsonObject(spreadJson);
		// toJsonObject returns null only for null input; the assert runs only with assertions
		// enabled.
		assert object != null;
		JSONObject sheets = (JSONObject) object.get("sheets");

		String temName = this.getTemplateModel().getName();
		// Each sheet is keyed and named by the template name, cut to 31 characters, the sheet name
		// limit of the spreadsheet format; locked flags of its cells are copied into the model
		// first.
		for (Map.Entry<String, Object> entry : sheets.entrySet()) {
			String k = entry.getKey();
			JSONObject sheet = (JSONObject) entry.getValue();
			JSONObject data = (JSONObject) sheet.get("data");
			JSONObject dataTable = (JSONObject) data.get("dataTable");
			setTemplateLockedCellStatus(dataTable);
			if (temName.length() > 31) {
				temName = temName.substring(0, 31);
			}

			if (!k.equals(temName)) {
				sheets.put(temName, ObjectUtils.clone(sheets.get(k)));
				sheets.remove(k);
			}

			JSONObject name = (JSONObject) sheets.get(temName);
			name.put("name", temName);
		}

		// Client formulas in the sheets are synchronised into the model before checks and
		// building.
		new TemplateVerification(this, "template_spread").sycFormulas(sheets);
		// 同步spreadModel中的sheetname
		this.getSpreadModel().getBook().getSheet(0).setSheetName(temName);

		// 校验未设置成员的浮动单元格
		SpreadManager spreadManager = this.getSpreadModel();
		// Visible float lines without member scopes are only reported; the save continues. One
		// entry per dynamic range per area, e.g. area B3:F10 with range B5:F5.
		Set<PositionInfo> postionInfoSet = spreadManager.getAreaManager().getPostionInfoSet();
		HashMap<String, List<String>> messageMap = Maps.newHashMapWithExpectedSize(16);
		for (PositionInfo positionInfo : postionInfoSet) {
			String areaRange = positionInfo.getAreaRange();
			List<String> messageList = Lists.newArrayListWithExpectedSize(16);
			for (BasePointInfo basePoint : positionInfo.getBasePoints()) {
				String dynaRange = basePoint.getDynaRange();
				for (BasePointInnerLineInfo basePointInnerLineInfo : basePoint.getBasePointInnerLineInfo()) {
					if (!basePointInnerLineInfo.isIshide() && kd.bos.orm.util.CollectionUtils.isEmpty(basePointInnerLineInfo.getDynaMembScopes())) {
						messageList.add(dynaRange);
						break;
					}
				}
			}

			if (!kd.bos.orm.util.CollectionUtils.isEmpty(messageList)) {
				messageMap.put(areaRange, messageList);
			}
		}
		StringBuilder sb = new StringBuilder();
		if (!kd.bos.orm.util.CollectionUtils.isEmpty(messageMap)) {
			for (Map.Entry<String, List<String>> entry : messageMap.entrySet()) {
				for (String message : entry.getValue()) {
					sb.append(ResManager.loadKDString("数据区域", "TemplateFloatSettingPlugin_38", "fi-bcm-formplugin")).append(entry.getKey()).append('、').append(ResManager.loadKDString("浮动范围", "TemplateFloatSettingPlugin_39", "fi-bcm-formplugin")).append(message).append('，');
				}

			}
			getView().showTipNotification(String.format(ResManager.loadKDString("%s未设置浮动成员范围", "MultiViewTemplateProcess_97", "fi-bcm-formplugin"), sb.toString()));
		}

		//自定义模板保存，将数据区域公式先暂时存起来，最后再保存
		//获取单元格公式
		List<Integer> changeFormulaCellIds = new ArrayList<>(10);
		// Stays null when the new my-template mode is off; the transaction then writes no formula
		// rows.
		DynamicObject[] allCellFormulas = null;
		//支持新自定义模板时才计算需要保存的单元格公式
		if (ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "isSupportNewMytemplate")) {
			// Numbers formula cells, records edited ones in changeFormulaCellIds and builds base
			// rows with org number space.
			allCellFormulas = getAllCellFormulasDy(spreadManager, template.getId(), " ", changeFormulaCellIds);
		}
        // 移除科目成员公式
		String rptjson = TempFormulaUtil.removeAccFormula(this.getSpreadModel(), object);
		// The account-formula-free JSON becomes the report spread JSON.
		template.setRptSpreadJson(rptjson);

		// --保存一份当前填报页面的spread
		String serial = getSpreadModelSerial();
		// A copy made through serialization is what the builder changes, so the edited model stays
		// as the user left it.
		SpreadManager spreadCopy = JsonSerializerUtil.toSpreadManager(serial);

		FreeStyleTemplateFinalBuilder builder = new FreeStyleTemplateFinalBuilder(spreadCopy, template);
		// 模板报表样式重算区域大小和布局
		builder.doBuildReport(true, false);

		// 保存空间属性关联
		template.setVarJson(this.getPageCache().get("mapposforeb"));
		template.setVarBase(this.getTemplateModel().getVarBase());

		// No effective date: a version other than 1 only gets a tip and saves without a date;
		// version 1 or none takes the model's begin date and status 1. With a date, the status is
		// reloaded from the stored template when found.
		if (template.getEffectiveDate() == null) {
			if (template.getVersionNumber() != null && template.getVersionNumber().compareTo(new BigDecimal(1)) != 0) {
				getView().showTipNotification(ResManager.loadKDString("模板需要维护版本生效日期，请点击版本化按钮进行维护。", "MultiViewTemplateProcess_94", "fi-bcm-formplugin"));
			} else {
				template.setEffectiveDate(EntityVersioningUtil.getModelBeginDate(Long.valueOf(getModelId())));
				template.setStatus("1");
			}
		} else {
			long id = template.getId();
			DynamicObject doj = QueryServiceHelper.queryOne("bcm_templateentity", "status", new QFilter("id", "=", Long.valueOf(id)).toArray());
            if(doj!=null){
                String status = doj.getString("status");
                template.setStatus(status);
            }
		}
 
		// When the check cleared formulas it has already sent a new save through invokeSaveEvent,
		// so this pass stops.
		if (this.correctAcctCellLeaf(spreadCopy))
			return;

		// 拼装查询条件（查询重复编码的模板，重复条件包括体系、编码，剔除自身、分组一致的）
		QFilter filter = new QFilter("model", "=", Long.valueOf(template.getModelId()));
		// Template numbers must be unique in the model across groups; versions in the same group
		// share a number. Only common template types are compared.
		filter = filter.and(new QFilter("number", "=", template.getNumber())).and(new QFilter("group", "!=", Long.valueOf(template.getGroup())));
		// 获取所有的常规模板（剔除助记模板）
		filter = filter.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
		// Otherwise members are scanned, the template data and type set, and report data taken
		// from the rebuilt copy for dimension-saved templates or from the pre-build serial
		// otherwise, before the snapshot and cache update.
		if (QueryServiceHelper.exists("bcm_templateentity", new QFilter[] { filter })) {
			getView().showTipNotification(
					String.format(ResManager.loadKDString("同一体系下已经存在编码为%s的模板!", "MultiViewTemplateProcess_36", "fi-bcm-formplugin"), template.getNumber()));
		} else {
			// 扫描模板成员并填充到模板对象
			this.ScanSpreadMemberFill2TemplateModel(this.getSpreadModel(), spreadCopy, template);



			// 此时需要将页面上的模板归集到模板对象中
			template.setData(this.getSpreadModelSerial());
			// 保存模板类型
			template.setTemplateType(this.findTemplateType(spreadCopy).getType());


			// 按维度保存时使用副本的序列化数据
			if (template.isSaveByDim())
				template.setRptData(this.getSpreadModelSerial(spreadCopy));
			else
				template.setRptData(serial);



			// 封装模型DynamicObject，给后面备份用
			DynamicObject t = template.genDynamicObject();

			// 更新templateModel的缓存
			TemplateServiceHelper.cacheTemplateWholeModel(new TemplateModel[] { template });
			//获取需要删除的机构的模板单元格
			Set<Integer> deleteCellIds = new HashSet<>(16);
			// Changed cells that have organisation formulas; the id set was cached by
			// isChangeOrgTemCell. Without that cache the set stays empty.
			if (getPageCache().get("cellIds") != null) {
				Set<Integer> cellIds = (Set) deSerializedBytes(getPageCache().get("cellIds"));
				deleteCellIds = changeFormulaCellIds.stream().filter(e -> cellIds.contains(e)).collect(Collectors.toSet());
			}
			// Base-template formula rows, org number a single space, are replaced as a whole.
			QFilter delFilter = new QFilter("model", "=", Long.valueOf(this.getModelId()));
			delFilter.and("template", "=", Long.valueOf(template.getId()));
			delFilter.and("orgnumber", "=", " ");
			//获取当前模板的权限组
			QFilter permClassFilter = new QFilter("model", "=", Long.valueOf(template.getModelId()));
			// The permission class is read before the transaction for the data-permission log.
			permClassFilter = permClassFilter.and(new QFilter("entityname", "=", "bcm_templateentity"));
			permClassFilter.and(new QFilter("entityid", "=", Long.valueOf(template.getId())));
			DynamicObject dynamicObject=QueryServiceHelper.queryOne("bcm_permclass_entity", "permclass.id,permclass.number", new QFilter[] { permClassFilter });
			// Whether the template existed before this save; first saves may get an automatic
			// distribution below.
			boolean exists=QueryServiceHelper.exists("bcm_templateentity", Long.valueOf(getTemplateModel().getId()));
			// All writes share one required transaction; any throwable marks rollback, logs a
			// failed save and is rethrown.
			try (TXHandle tx = TX.required("bcm_template_save")) {
				try {
					// 删除模板单元格
					BusinessDataWriter.delete("bcm_cellformula", delFilter.toArray());

					// 保存模板单元格
					if (!ArrayUtils.isEmpty(allCellFormulas)) {
						BusinessDataWriter.save(allCellFormulas[0].getDataEntityType(), allCellFormulas);
					}
					//恢复机构模板时，删除已变更单元格的机构公式
					if (deleteCellIds.size() > 0 && Boolean.parseBoolean(this.getPageCache().get("recoverOrgTemplate"))) {
						// Only organisation rows of changed cells go; recoverOrgTemplate is
						// consumed here.
						QFilter qFilter = new QFilter("template", "=", Long.valueOf(template.getId()));
						qFilter.and("cell", "in", deleteCellIds).and("orgnumber", "!=", " ");
						BusinessDataWriter.delete("bcm_cellformula", qFilter.toArray());
						this.getPageCache().remove("recoverOrgTemplate");
					}
					//模板有变更时，清除自定义模板参数公式
					if (template.get("isChange") != null
							&& (Boolean) template.get("isChange")
							&& ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "isSupportNewMytemplate")) {
						// Changed dimensions invalidate personalised formulas and organisation
						// templates; the mark is reset after clearing.
						clearMytemplateFormula(template.getId());
						//重置变更标记
						template.put("isChange", false);
					}
					//添加外部模型引用
					TemplateExtendModelRefUtil.saveExtModelRefTemplate(spreadManager, this.getTemplateModel());
					// 删除原模板记录
					long templateid = t.getLong("id");
					BusinessDataWriter.delete(t.getDataEntityType(), new Object[] { t.getPkValue() });
					// 自动下发
					autoDispenseTemplateRecord(templateid);
					// 保存本版改动
					template.setData(JsonSerializerUtil.toJson(spreadManager));

					BusinessDataWriter.save(t.getDataEntityType(), new Object[] { template.genDynamicObject() });

					// 保存基期
					this.saveBopOfTemplate(templateid);

					//更新默认授权
					String isChangeDefault = this.getPageCache().get("isChangeDefault");
					// Default authorisation changes (isChangeDefault from the parameter form) are
					// written to every version of the group, but only when this version is the
					// highest.
					if (isChangeDefault != null && isChangeDefault.equals(Boolean.TRUE.toString())) {
						String sql = "SELECT MAX(fversionnumber) AS version FROM T_BCM_Template WHERE fgroup=?";
						DataSet dataSet = DB.queryDataSet("version", BCMConstant.DBROUTE, sql, new Object[] { Long.valueOf(template.getGroup()) } );
						BigDecimal maxVersion = template.getVersionNumber();
						if (dataSet.hasNext()) {
							maxVersion = dataSet.next().getBigDecimal("version");
						}
						dataSet.close();
						// A group with no rows keeps this version as the maximum.
						if (maxVersion.compareTo(template.getVersionNumber()) == 0) {
							sql = "update T_BCM_Template SET fhasdefaultauth=? WHERE fgroup=?";
							DB.update(BCMConstant.DBROUTE, sql, new Object[] { Boolean.valueOf(template.getIsDefaultHasAuth()), Long.valueOf(template.getGroup())});
						}
					}
					// Member information is saved from the rebuilt copy.
					TemplateUtil.saveTemplateMemberInfo(template, spreadCopy);
					//保存权限组
					PermClassEntityHelper.savePermClass(t);
					Set<Long> tmplids = new HashSet<>();
					tmplids.add(getTemplateModel().getId());
					LinkageMappingUtil.setLinkTag(getModelId(), tmplids);
					// Templates not saved by dimension: with parameter CM016 on and a first save,
					// a default distribution is created and the distribution cache of the model
					// cleared.
					if(!template.isSaveByDim()) {
					//自动下发
						boolean flag=ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM016");
						if(flag && !exists) {
						   //开启自动下发
							defautDistribu();
							// 清除缓存
							AppCacheServiceHelper.removeTemplateDispenseCache(MemberReader.findModelNumberById(getModelId()));
						}
					}
				} catch (final Throwable e) {
					tx.markRollback();
					writeOperationLog(getOperationSave(), template.getNumber(), template.getName(), ResultStatusEnum.FAIL.getName());
					throw e;
				}
			}

			// After commit the book's cells are set back to unchanged and both models cached.
			SpreadUtils.updateCellOnUnchangeState(spreadManager.getBook(), false);

			// 清除公式编辑缓存
			this.getPageCache().remove("formulaedit");
			// 缓存最新编辑区上下文环境
			cacheTemplateModel();
			cacheSpreadModel();

			// 写入日志
			writeOperationLog(getOperationSave(), template.getNumber(), template.getName(), ResultStatusEnum.SUCCESS.getName());
			// 记录数据权限日志
			String bizAppId = this.getBizAppId();


			// The data-permission log gets the permission class read before the transaction.
			DataPermLogHelper.saveDataPermissionLogs(template.getModelId(), template.getNumber(), (DynamicObject) template.getPermClass(),dynamicObject, DataPermLogMultiLangEnum.DistributeObject_TEMPLATE,log,bizAppId);

			getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "MultiViewTemplateProcess_38", "fi-bcm-formplugin"));
			// close_window was set by the closing prompt.
			if (isTrueFlagInCache("close_window")) {
				this.getView().close();
			}
		}
	}
	/**
	 * 自定义模板保存时，清除机构参数公式和机构模板
	 * @param templateId  模板Id
	 */
	private void clearMytemplateFormula(long templateId){
		// Deletes this template's organisation formula rows (org number not a space) and its
		// organisation report templates.
		QFilter qFilter=new QFilter("template", "=", Long.valueOf(templateId));
		QFilter orgFilter=new QFilter("orgnumber", "!=", " ");
		DeleteServiceHelper.delete("bcm_cellformula",new QFilter[]{qFilter,orgFilter});
		DeleteServiceHelper.delete("bcm_orgrpttemplate",qFilter.toArray());
	}
	public JSONObject toJsonObject(String spreadJson) {
		// Decodes the client's spread JSON: the first six characters are skipped, the rest is
		// Base64 of GZIP data read as UTF-8 and parsed with field order kept, so sheets stay in
		// client order. Null gives null.
		JSONObject object;
		if (spreadJson == null) {
			object = null;
		} else {
			spreadJson = spreadJson.substring(6);
			String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadJson)), StandardCharsets.UTF_8);
			LinkedHashMap<String, Object> orderedJsonObject = (LinkedHashMap<String, Object>) JSON.parseObject(ssjson, LinkedHashMap.class,
					Feature.OrderedField);
			object = new JSONObject(true);
			object.putAll(orderedJsonObject);
		}

		return object;
	}

	public void setTemplateLockedCellStatus(JSONObject dataTable) {

		// For dimension-saved templates, copies each cell's style.locked from the client data
		// table into the cell's locked user object. The table is keyed by row index text, then
		// column index text; cells without an object style or a locked value are skipped. Example:
		// dataTable entry 3 then 2 with locked true marks cell (3, 2).
		if (!getTemplateModel().isSaveByDim()) {
			return;
		}

		if (dataTable == null) {
			return;
		}
		getSpreadModel().getBook().getSheet(0).iteratorCells(c -> {
			if (c == null) {
				return;
			}

			JSONObject rowCells = (JSONObject) dataTable.get(c.getRow() + "");
			if (rowCells == null || rowCells.get(c.getCol() + "") == null) {
				return;
			}

			JSONObject cell = (JSONObject) rowCells.get(c.getCol() + "");
			if (cell == null || cell.get("style") == null) {
				return;
			}

			if (cell.get("style") instanceof JSONObject) {
				JSONObject style = (JSONObject) cell.get("style");
				if (style == null || style.get("locked") == null) {
					return;
				}

				boolean locked = (Boolean) style.get("locked");
				c.getUserObject().put("locked", locked);
			}

		});

		cacheSpreadModel();
	}

	private void defautDistribu() {
		// Creates a distribution record for the root member numbered Entity with range VALUE_40
		// and a localized name, unless the template already has one or the model lacks that
		// member.
		QFilter qf = new QFilter("model", "=", Long.valueOf(getModelId())).and("template", "=", template.getId());
		DynamicObject dis = QueryServiceHelper.queryOne("bcm_distributionentity", "id", new QFilter[] { qf });
		if (dis == null) {
			QFilter orgqf = new QFilter("model", "=", Long.valueOf(getModelId())).and("number", "=", "Entity");
			DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id", new QFilter[] { orgqf });
			if (org != null) {
				DynamicObject dd = BusinessDataServiceHelper.newDynamicObject("bcm_distributionentity");
				dd.set("model", Long.valueOf(getModelId()));
				dd.set("template", template.getId());
				dd.set("entity", org.get("id"));
				dd.set("memrangdecombo", RangeEnum.VALUE_40.getValue());
				dd.set("textname", ResManager.loadKDString("组织", "MultiViewTemplateProcess_39", "fi-bcm-formplugin", new Object[0]));
				SaveServiceHelper.save(new DynamicObject[] { dd });
			}
		}
	}


	/**
	 * 保存置受影响的返回true, 否则false
	 */
	private boolean correctAcctCellLeaf(SpreadManager spreadCopy) {
		// Removes formulas from area cells that may not hold them and returns true if any went.
		// Formulas go when view dimensions forbid them, when a cell with a full row and column
		// member set has a forbidden combination, and when a float cell is not an anchor. Cleared
		// cells are updated in both models and the client, and a new save is requested.
		Set<PositionInfo> infos = spreadCopy.getAreaManager().getPostionInfoSet();
		if (infos.isEmpty()) {
			return false;
		}

		// 检查是否需要保存
		Recorder<Boolean> rtFlag = new Recorder<>(false);

		// firstfloatCells are float anchor cells whose formulas stay; floatCells are float cells
		// whose formulas go.
		Set<Point> firstfloatCells = Sets.newHashSet();
		Set<Point> floatCells = Sets.newHashSet();

		long modelId = getTemplateModel().getModelId();
		int pSize = getTemplateModel().getPagePropEntries().size() + getTemplateModel().getPageDimensionEntries().size();
		int vSize = getTemplateModel().getViewPointDimensionEntries().size();
		int dimSize = DimensionServiceHelper.getDimensionNumListByModel(getModelId()).size();

		// flag means view dimensions forbid formulas anywhere. rowColSize is model dimensions
		// minus page, page-property and view-point entries, e.g. 12 − 3 − 2 = 7.
		boolean flag = StringUtils.isNotEmpty(checkCanAddFormulaForView());
		// 行列维度数量，（不包括页维度和视图维度）
		Recorder<Integer> rowColSize = new Recorder<>(dimSize - pSize - vSize);

		// 收集所有区域范围及浮动区域的信息
		List<String> areas = new ArrayList<>(infos.size());
		for (PositionInfo info : infos) {
			areas.add(info.getAreaRange());
			// Only float positions contribute to the two sets; every position's range is kept for
			// the area test.
			if (!info.isFloatPosition()) {
				continue;
			}
			String[] parea = info.getAreaRange().split(":");
			int[] pstartXY = ExcelUtils.pos2XY(parea[0]);
			int[] pendXY = ExcelUtils.pos2XY(parea[1]);

			// 1.从锚点开始遍历
			for (BasePointInfo baseInfo : info.getBasePoints()) {

				// Fixed member combinations keyed by line offset from the area's start row or
				// column.
				Map<Integer, List<IDimMember>> rcMems = baseInfo.getFixMemberPosition();// 锚点开始,获取前面的维度组合

				// 获得锚点数据区的范围
				String dynaRange = baseInfo.getDynaRange();
				String[] area = dynaRange.split(":");
				int[] startXY = ExcelUtils.pos2XY(area[0]);

				// 检测判断每一行每一列，是否有需要禁用的组合的单元格
				// 如果有则判重，并记录
				// 禁用公式
				if (baseInfo.getDirect() == 1) {// 行方向
					// Direction 1 walks the area's rows at the dynamic range's first column; other
					// directions walk columns at its first row. A line is an anchor unless it has
					// no fixed combinations at all or one of its members forbids formulas.
					for (int i = pstartXY[1]; i <= pendXY[1]; i++) {
						boolean isClear = false;

						// 没有固定成员组合时清除
						if (rcMems.size() == 0) {
							isClear = true;
						}

						// 固定成员中存在禁用公式的组合时清除
						if (rcMems.get(i - pstartXY[1]) != null) {
							for (IDimMember iDimMember : rcMems.get(i - pstartXY[1])) {
								String dimNum = iDimMember.getDimension().getNumber();
								String memNum = iDimMember.getNumber();
								if (StringUtils.isNotEmpty(TempFormulaUtil.checkDimCombinationForFormula(dimNum, memNum, modelId))) {
									isClear = true;
									break;
								}
							}
						}
						if (!isClear) {
							// 只判重
							firstfloatCells.add(new Point(startXY[0], i));
						} else {
							// 清除
							floatCells.add(new Point(startXY[0], i));
						}
					}
				} else {// 列方向
					for (int i = pstartXY[0]; i <= pendXY[0]; i++) {

						// 没有固定成员组合时清除
						boolean isClear = false;
						if (rcMems.size() == 0) {
							isClear = true;
						}

						// 固定成员中存在禁用公式的组合时清除
						if (rcMems.get(i - pstartXY[0]) != null) {
							for (IDimMember iDimMember : rcMems.get(i - pstartXY[0])) {
								String dimNum = iDimMember.getDimension().getNumber();
								String memNum = iDimMember.getNumber();
								if (StringUtils.isNotEmpty(TempFormulaUtil.checkDimCombinationForFormula(dimNum, memNum, modelId))) {
									isClear = true;
									break;
								}
							}
						}
						if (!isClear) {
							// 只判重
							firstfloatCells.add(new Point(i, startXY[1]));
						} else {
							// 清除
							floatCells.add(new Point(i, startXY[1]));
						}
					}
				}

				// 检测判断内部影响单元格，如果有则清除

				Point pstartPoint = ExcelUtils.pos2Point(parea[0]);
				// Cells of the area after the range's first column (direction 1) or first row, up
				// to its last, are float cells.
				Point pendPoint = ExcelUtils.pos2Point(parea[1]);
				Point startPoint = ExcelUtils.pos2Point(area[0]);
				Point endPoint = ExcelUtils.pos2Point(area[1]);
				for (int y = pstartPoint.y; y <= pendPoint.y; y++) {
					for (int x = pstartPoint.x; x <= pendPoint.x; x++) {
						if (baseInfo.getDirect() == 1) {
							if (x <= endPoint.x && x > startPoint.x) {
								floatCells.add(new Point(x, y));
							}
						} else if (y <= endPoint.y && y > startPoint.y) {
							floatCells.add(new Point(x, y));
						}
					}
				}
			}
		}

		// 更新ui公式
		Set<Point> clearCells = Sets.newHashSet();
		List<Map<String, Object>> fCellValues = new ArrayList<>();
		List<Map<String, Object>> vCellValues = new ArrayList<>();
		// Each formula cell inside some area is tested in turn: view-dimension ban, anchor skip,
		// full member set check, then float cell check.
		spreadCopy.getBook().getSheet(0).iteratorCells(cell -> {
			// 存在公式
			if (!StringUtils.isEmpty(cell.getFormula())) {

				boolean isInarea = false;
				for (String a : areas) {
					if (ExcelUtils.isOverlap(a, ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()))) {
						isInarea = true;
					}
				}
				if (!isInarea) {
					return;
				}

				Point p = new Point(cell.getCol(), cell.getRow());

				// 视图维度不允许设置公式
				if (flag) {
					clearCells.add(new Point(cell.getCol(), cell.getRow()));
					formulaSetting(cell.getRow(), cell.getCol(), null, fCellValues);
					vCellValues.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
					cell.setFormula(null);
					cell.setValue(null);
					rtFlag.setRecord(true);
					return;
				}

				// 锚点单元格跳过
				if (firstfloatCells.contains(p)) {
					return;
				}

				// 行列项完整
				if (cell.getMemberFromUserObject() != null && cell.getMemberFromUserObject().size() == rowColSize.getRecord()) {
					// A complete cell is judged by its members only; the float check does not
					// apply to it.
					for (IDimMember member : cell.getMemberFromUserObject()) {
						String dimNum = member.getDimension().getNumber();
						String memNum = member.getNumber();
						if (StringUtils.isNotEmpty(TempFormulaUtil.checkDimCombinationForFormula(dimNum, memNum, modelId))) {
							clearCells.add(new Point(cell.getCol(), cell.getRow()));
							formulaSetting(cell.getRow(), cell.getCol(), null, fCellValues);
							vCellValues.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
							cell.setFormula(null);
							cell.setValue(null);
							rtFlag.setRecord(true);
							return;
						}
					}
					return;
				}

				// 如果影响到锚点的单元格，则清除
				if (floatCells.contains(p) && !firstfloatCells.contains(p)) {
					clearCells.add(new Point(cell.getCol(), cell.getRow()));
					formulaSetting(cell.getRow(), cell.getCol(), null, fCellValues);
					vCellValues.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
					cell.setFormula(null);
					cell.setValue(null);
					rtFlag.setRecord(true);
				}
			}
		});

		// Same cells cleared in the edited model, then formulas and values sent to the client,
		// then a fresh save requested.
		if (!fCellValues.isEmpty()) {
			getSpreadModel().getBook().getSheet(0).iteratorCells(cell -> {
				Point p = new Point(cell.getCol(), cell.getRow());
				if (clearCells.contains(p)) {
					cell.setFormula(null);
					cell.setValue(null);
				}
			});

			cacheSpreadModel();
			SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "template_spread", fCellValues);
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(vCellValues));
			invokeSaveEvent();
		}
		return rtFlag.getRecord();
	}

	private TemplateTypeEnum findTemplateType(SpreadManager spread) {
		// DYNA when the edited spread model is dynamic, FIX otherwise.
		TemplateTypeEnum type = TemplateTypeEnum.FIX;
		if (DynamicUtils.isDynamicReport(getSpreadModel())) {
			type = TemplateTypeEnum.DYNA;
		}
		return type;
	}


	/**
	 * 为视点维度上的组织成员记录模板分配
	 */
	private void autoDispenseTemplateRecord(long templateid) {
		// Records a distribution for each view-point member of the entity tree.
		getTemplateModel().getViewPointDimensionEntries().forEach(e -> {
			if ("bcm_entitymembertree".equals(e.getDimension().getMemberEntityNumber())) {
				DistrubutionRecordHelper.saveRecordForTemplateSetting(getModelId(), templateid, e.getMember().getId(), e.getMember().getName());
			}
		});
	}

	private void ScanSpreadMemberFill2TemplateModel(SpreadManager spread, SpreadManager spreadCopy, TemplateModel temp) {
		// Scans the edited models for members, then deletes integration entity rows of this
		// template with org 0.
		TemplateScanMemberService service = new TemplateScanMemberService(getSpreadModel(), getTemplateModel());
		service.scan();

		QFilter qf1 = new QFilter("template", "=", getTemplateModel().getId());
		QFilter qf2 = new QFilter("org", "=", 0);
		DeleteServiceHelper.delete("bcm_intergration_entity", new QFilter[] { qf1, qf2 });
	}

	public void spreadF7Click(int row, int col) {
		// A single-dimension header opens a single-member F7 for that dimension with every fiscal
		// year and period shown and this plugin as callback class; the entity tree disables
		// exchange-rate classes. Several dimensions open the member list form through cellF7.
		String[] entityNums = findEntityNumFromTemplateModel(row, col);

		if (entityNums.length == 1) {
			String[] dimNums = getDimensionNumberOnRowOrColDim(row, col);
			QFilter numberFilter = new QFilter("number", "=", dimNums[0]);
			DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension",
					"id,number,name,dseq,membermodel", new QFilter[] { getQFilterByModelID(), numberFilter });

			BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(getView(), this.getModel(),
					Long.valueOf(getModelId()), Long.valueOf(dimObj.getLong("id")), "cellF7", null, true);

			// 设置回调类的类名，处理回调时就不会报错。
			f7.setCallBackClassName(this.getClass().getName());
			f7.setDisplayAllFyOrPeriodMemb(true);
			// 设置自定义参数,标记为单元格F7点击
			Map<String, Object> customData = new HashMap<>();
			customData.put("f7Click", "true");
			f7.setCustomData(customData);

			if (entityNums[0].equals("bcm_periodmembertree")) {
			}

			if (entityNums[0].equals("bcm_entitymembertree")) {
				customData.put("disableRateCls", true);
			}
			// customData is shared with the F7, so the entity flag added after setCustomData still
			// reaches it.
			f7.click();
		} else {
			openFormPage("bcm_template_membsetlist", "cellF7");
		}

	}


	@Override
	public void showFormulaPanel(int row, int col) {
		// Single cell only. The page must hold the mutex (pageCache_oldMutexKey set); a locked
		// page or one with neither key returns silently. Only the style view edits formulas.
		if (getSpreadSelector().getSelections() != null && getSpreadSelector().getSelections().size() > 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择单个单元格", "MultiViewTemplateProcess_74", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		boolean success = false;
		String locked = getPageCache().get("pageCache_locked");
		String mutexKey = getPageCache().get("pageCache_oldMutexKey");
		if (locked != null || mutexKey != null) {
			success = mutexKey != null;
		}
		if (!success) {
			return;
		}

		// 只有“样式” 视图支持公式编辑
		String tab = getCurrentViewTab();
		if (!"tab_style".equals(tab)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("当前页签不支持公式编辑。", "MultiViewTemplateProcess_40", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		if (getEffectiveSheet() == null || row < 0 || col < 0) {
			return;
		}
		Cell cell = getEffectiveSheet().getCell(row, col);

		// A cell that may not hold a formula loses its formula and value in model and client, with
		// the reason shown.
		String msg = checkCanAddFormula(row, col);
		if (StringUtils.isNotEmpty(msg)) {
			cell.setFormula(null);
			cell.setValue(null);
			SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "template_spread",
					Lists.newArrayList(packedSetFormulaCellMap(cell.getRow(), cell.getCol(), null)));
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread",
					Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
			getView().showTipNotification(msg);
			cacheSpreadModel();
			return;
		}

		// 打开公式编辑向导
		String formula = cell.getFormula();

		// Empty cells open the formula picker; others are parsed to choose a guide.
		if (StringUtils.isEmpty(formula)) {
			// 首次及无公式则弹出公式列表
			showFormulaList(formula);
		} else {
			try {
				// 解析公式
				// 去除不可见字符，防止解析失败
				formula = formula.replaceAll("\\p{C}", "");
				// A parse failure shows its message; sfr and sfc are still cached below.
				Expression e = ExcelFormulaPaserHelper.parse(formula);
				// 向导展示
				openFormulaEdit(e, formula);
			} catch (Exception ee) {
				getView().showErrorNotification(ee.getMessage());
			}
		}
		// 暂存行列索引，等待关闭公式控件时使用
		getPageCache().put("sfr", String.valueOf(row));
		getPageCache().put("sfc", String.valueOf(col));
	}


	/**
	 * 弹出公式列表界面
	 *
	 * @param formula
	 *            当前单元格已有的公式
	 */
	public void showFormulaList(String formula) {

		// Formula picker in edit mode with the current text; the answer comes back as
		// selectFormula.
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bcm_formulapicker");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setStatus(OperationStatus.EDIT);
		parameter.setCustomParam("KEY_MODEL_ID", getModelId());
		parameter.setCustomParam("txtadvance", formula);
		CloseCallBack closeCallBack = new CloseCallBack(this, "selectFormula");
		parameter.setCloseCallBack(closeCallBack);
		getView().showForm(parameter);
	}

	/**
	 * 根据公式节点打开相应的向导控件
	 *
	 * @param e
	 *            生成的公式树
	 * @param formula 原始公式字符串
	 */
	private void openFormulaEdit(Expression e, String formula) {
		// 节点为公式节点
		if (e instanceof BinaryOperationExpr) {
			// A binary expression at the root has no single guide, so the formula list opens.
			showFormulaList(formula);
		} else if (e instanceof FunctionExpr) {
			// Known function names open their own guide with the formula lowercased and setFormula
			// as callback; unknown or ignored ones fall back to the list.
			String selectedNodeNumber = ((FunctionExpr) e).getFuncionName().toLowerCase(Locale.ENGLISH);

			boolean exitformula = FormulaConfig.getInstance().getFormulaList().stream()
					.anyMatch(f -> selectedNodeNumber.equals(f.get("number").toLowerCase(Locale.ENGLISH)));
			if (!exitformula || FormulaConstant.IGNORFORMULAS.contains(selectedNodeNumber)) {
				showFormulaList(formula);
			} else {
				FormShowParameter parameter = new FormShowParameter();
				ShowFormulaUtil.selectGuidePage(ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber), parameter, getModelId());
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				parameter.setStatus(OperationStatus.EDIT);
				parameter.setCustomParam("accttype", selectedNodeNumber);
				parameter.setCustomParam("KEY_MODEL_ID", getModelId());
				if (formula != null) {
					parameter.setCustomParam("formula", ShowFormulaUtil.formula2LowerCase(formula));
				}
				CloseCallBack closeCallBack = new CloseCallBack(this, "setFormula");
				parameter.setCloseCallBack(closeCallBack);
				getView().showForm(parameter);
			}
		} else {
			showFormulaList(formula);
		}
	}

	/**
	 * 获取当前选中单元格的成员ID数组
	 */
	private Long[] getSelectCellMemberIDs(String[] entityNums, boolean isOnCross) {
		// Member ids for the F7 preselection. Members on the cell are used when an area entry has
		// exactly the selected range and this is not a cross edit, each matched against row
		// entries, then column entries. Otherwise cross_nums is split into one pair per entity
		// number. Returns null when neither applies.
		List<IDimMember> members = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol())
				.getMemberFromUserObject();
		String serial = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol())
				.getUserObject("cross_nums", "");

		AreaRangeEntry areaEntry = getTemplateModel().findAreaByArea(getSelectorRect());
		// 如果在交叉点或areaEntry为null时，用serial代替members
		if (areaEntry != null && members != null && !isOnCross) {
			// 优先使用MemberFromUserObject，如果存在则直接返回，否则使用TemplateModel的serial
			List<Long> ids = new ArrayList<>();

			for (IDimMember m : members) {
				areaEntry.getRowDimEntries().stream().anyMatch(r -> {
					if (r.getDimension().getNumber().equals(m.getDimension().getNumber())) {
						DynamicObject dynaObj = getMemberInfo(r.getDimension().getMemberEntityNumber(), m.getDimension().getNumber(),
								m.getNumber());
						ids.add(dynaObj.getLong("id"));
						return true;
					}
					return false;
				});
				areaEntry.getColDimEntries().stream().anyMatch(c -> {
					if (c.getDimension().getNumber().equals(m.getDimension().getNumber())) {
						DynamicObject dynaObj = getMemberInfo(c.getDimension().getMemberEntityNumber(), m.getDimension().getNumber(),
								m.getNumber());
						if (dynaObj != null) {
							ids.add(dynaObj.getLong("id"));
							return true;
						} else {
							return false;
						}
					}
					return false;
				});
			}
			return ids.toArray(new Long[] {});
		} else if (StringUtils.isNotEmpty(serial) && serial.split(String.valueOf('#')).length == entityNums.length) {
			SerialSpliter spliter = new SerialSpliter(serial);

			Long[] ids = new Long[entityNums.length];
			if (spliter.getPairs().size() == entityNums.length) {
				ids = new Long[entityNums.length];
				for (int i = 0; i < entityNums.length; i++) {
					DynamicObject dynaObj = getMemberInfo(entityNums[i], spliter.getPairs().getPair(i).p1,
							spliter.getPairs().getPair(i).p2);
					ids[i] = dynaObj.getLong("id");
				}
				return ids;
			}
		}
		return null;
	}


    // Set when communicateMsg opens member setting after an area change, and passed to that form.
    private boolean isFromChangeArea = false;


    /**
     * F7选择后回填单元格成员
     *
     * @param arg 回填参数
     */
    @Override
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        // Writes the F7 pick as the cell's only member: the dimension is found by member entity,
        // model and the header's dimension number. An empty number leaves the cell with no
        // members. The client cell and spread cache are refreshed.
        String[] entityNums = findEntityNumFromTemplateModel(arg.getR(), arg.getC());
        checkEntityExists(entityNums);
        String[] dimNums = getDimensionNumberOnRowOrColDim(arg.getR(), arg.getC());
        //查询维度
        DynamicObject dynaObj = QueryServiceHelper.queryOne("bcm_dimension", "id,name,number", new QFilter[]{new QFilter("membermodel", "=", entityNums[0]), getQFilterByModelID(), new QFilter("number", "=", dimNums[0])});
        IDimension dimension = ObjectConvertUtils.toIDimension(dynaObj);
        IDimMember member = new DimMember(arg.getName(), arg.getNumber(), arg.getName(), dimension);
        getEffectiveSheet().getCell(arg.getR(), arg.getC()).clearMembersOfUserObject();
        if (!StringUtils.isEmpty(member.getNumber())) {
            getEffectiveSheet().getCell(arg.getR(), arg.getC()).addDim2UserObject(member);
        }
        invokeJsupdateCellValues(arg.getR(), arg.getC());

        cacheSpreadModel();   //Cache the spreadModel
    }

    /**
     * 单元格F7查找数据
     *
     * @param args 查找参数
     */
    public void spreadF7LookUpData(LookUpDataArgs args) {
        // Lookup needs a header with exactly one dimension; otherwise the entity numbers found are
        // shown in an error.
        String[] entityNum = findEntityNumFromTemplateModel(args.getR(), args.getC());
        String[] dimNums = getDimensionNumberOnRowOrColDim(args.getR(), args.getC());
        if (entityNum != null && entityNum.length == 1) {
            SpreadUtils.spreadF7lookUpData(getClientViewProxy(), "template_spread", entityNum[0], dimNums[0], args, getModelId());
        } else {
            getView().showErrorNotification(String.format(ResManager.loadKDString("找不到维度实体或存在多个维度的情况。%s", "MultiViewTemplateProcess_46", "fi-bcm-formplugin", new Object[0]), Arrays.toString(entityNum)));
        }
    }


    /**
     * 打开表单页
     *
     * @param formId     表单ID
     * @param callBackId 回调标识
     */
    private void openFormPage(String formId, String callBackId) {

        // Shared launcher: modal, with parent page, model id, f7keys when cached, and the template
        // serialized with the current spread data. Some branches add parameters or switch to
        // floating; those failing a check return without opening.
        TemplateModel template = getTemplateModel();

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setParentPageId(this.getView().getPageId());

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        boolean flag;
        switch (callBackId) {
            case "callBack4DimSetting":
                formShowParameter.setCustomParam("hasSplit", hasSplit());
                formShowParameter.setCaption(ResManager.loadKDString("维度设置", "MultiViewTemplateProcess_47", "fi-bcm-formplugin",
                        new Object[0]));
                break;
            case "callBack4BaseSetting":
                TemplateModel templateModel = getTemplateModel();
                QFilter filter2 = new QFilter("id", "!=", Long.valueOf(templateModel.getId()));
                QFilter filter = new QFilter("group", "=", Long.valueOf(templateModel.getGroup()));
                QFilter[] filters = {filter2, filter};
                flag = QueryServiceHelper.exists("bcm_templateentity", filters);
                formShowParameter.setStatus(OperationStatus.EDIT);
                // exist is true when no other template shares the group.
                formShowParameter.setCustomParam("exist", !flag);
                formShowParameter.setCaption(ResManager.loadKDString("基本信息", "MultiViewTemplateProcess_48", "fi-bcm-formplugin",
                        new Object[0]));
                break;
            case "callBack4BaseweaveSetting":
                formShowParameter.setCustomParam("weave", "isweave");
                formShowParameter.setStatus(OperationStatus.EDIT);
                formShowParameter.setCaption(ResManager.loadKDString("编制说明", "MultiViewTemplateProcess_49", "fi-bcm-formplugin",
                        new Object[0]));
                break;
            case "callBack4MembSetting":
                if (template.getAreaRangeEntries().size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请先设置区域!", "MultiViewTemplateProcess_32", "fi-bcm-formplugin",
                            new Object[0]));
                    return;
                }
                AreaRangeEntry e = getOverlapAreaRange(this.getSpreadSelector().getRect());
                if (e == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("选择位置未设置区域信息。",
                            "MultiViewTemplateProcess_33", "fi-bcm-formplugin",
                            new Object[0]));
                    return;
                }
                if (StringUtils.isEmpty(e.getStartPosition())) {
                    this.getView().showTipNotification(ResManager.loadKDString("未设置数据开始位置，请设置。",
                            "MultiViewTemplateProcess_34", "fi-bcm-formplugin",
                            new Object[0]));
                    return;
                }
                formShowParameter.setCaption(String.format(ResManager.loadKDString("行列维位置 - %s", "MultiViewTemplateProcess_50", "fi-bcm-formplugin",
                        new Object[0]), e.getAreaRange()));

                formShowParameter.setCustomParam("areaRange", e.getAreaRange());
                formShowParameter.setCustomParam("startPosition", e.getStartPosition());
                formShowParameter.setCustomParam("isFromChangeArea", isFromChangeArea);
                break;
            //填列类为Cell F7 选择的统一回调
            case "cellF7":
                // Needs entity numbers for the selected cell, i.e. a cell on an area header.
                String[] entityNums = findEntityNumFromTemplateModel(this.getSelectorStartRow(), this.getSelectorStartCol());
                if (entityNums == null || entityNums.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("无效的F7选择，因所选单元格F7不在有效的数据区域内，请检查！",
                            "MultiViewTemplateProcess_51", "fi-bcm-formplugin",
                            new Object[0]));
                    return;
                }
                // Current member ids preselect the form; positionType, lock and lockDim tell it
                // which header the cell is on.
                Long[] ids = getSelectCellMemberIDs(entityNums, false);
                PositionInfo e1 = getOverlapPosition(this.getSpreadSelector().getRect());
                formShowParameter.setCustomParam("areaRange", e1.getAreaRange());

                if (ids != null) {
                    formShowParameter.setCustomParam("ids", Joiner.on(";").join(ids));
                }
                formShowParameter.setCustomParam("positionType", judgeDimOnSelectCellPositionType(this.getSelectorStartRow(), this.getSelectorStartCol()).getValue());
                String lock = getLockType(e1);
                if (StringUtils.isNotEmpty(lock)) {
                    formShowParameter.setCustomParam("lock", lock);
                }
                String lockDim = getLockDim();
                if (StringUtils.isNotEmpty(lockDim)) {
                    formShowParameter.setCustomParam("lockDim", lockDim);
                }
                break;
            //交叉单元格F7
            case "modifyCrossCellF7":
                String[] entity = findEntityNumBySpecifiedArea(this.getSpreadSelector().getStartPosition());
                Long[] mids = getSelectCellMemberIDs(entity, true);
                PositionInfo e2 = getOverlapPosition(this.getSpreadSelector().getRect());
                formShowParameter.setCustomParam("areaRange", e2.getAreaRange());
                if (mids != null) {
                    formShowParameter.setCustomParam("ids", Joiner.on(";").join(mids));
                }
                // Cross edits are always on the cross position and must fill every dimension.
                formShowParameter.setCustomParam("positionType", PositionTypeEnum.ONCROSS.getValue());
                formShowParameter.setCustomParam("checkAllFill", true);
                break;
            case "callBackweaveinfo":
                formShowParameter.setCaption(ResManager.loadKDString("请填入编制信息", "MultiViewTemplateProcess_52",
                        "fi-bcm-formplugin",
                        new Object[0]));
                formShowParameter.setCustomParam("selectrow", this.getSelectorStartRow());
                formShowParameter.setCustomParam("selectcol", this.getSelectorStartCol());
                break;
            case "callBack4FloatSetting":
                formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                // Buttons are disabled until the pop-up answers.
                this.getView().setEnable(Boolean.valueOf(false), getVisibleCtrlKeys());
                break;
            case "callBack4paramSetting":
                // The current report parameters prefill the parameter form; the callback writes
                // them back.
                formShowParameter.setCustomParam("isallowaddic", getTemplateModel().isAllowaddic());
                formShowParameter.setCustomParam("isautocalculate", getTemplateModel().isAutoCalculate());
                formShowParameter.setCustomParam("accountreclass", getTemplateModel().getAccountreclass());
                formShowParameter.setCustomParam("issavebydim", getTemplateModel().isSaveByDim());
                formShowParameter.setCustomParam("ischeckstatus", getTemplateModel().getIsCheckStatus());
                formShowParameter.setCustomParam("uncheckentity", getTemplateModel().getUnCheckEntity());
                formShowParameter.setCustomParam("isdefaulthasauth", getTemplateModel().getIsDefaultHasAuth());
                break;
            case "callBack4ExtendAreaSetting":
                // The extension area's placement is checked before the model picker opens.
                if (!this.checkAreaForExt(null)) {
                    return;
                }
                formShowParameter.setCustomParam("area", this.getSpreadSelector().getRect());
                formShowParameter.setCustomParam("templatenumber", getTemplateModel().getNumber());
                // 是否是编制底稿模板
                formShowParameter.setCustomParam("isweavetemplate", !getTemplateModel().getIsOnlyRead() && getTemplateModel().getUsage().equals(TemplateUsageEnum.FORWEAVE.getValue()));
                // Floating, with buttons disabled until callBack4ExtendAreaSetting.
                formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                this.getView().setEnable(Boolean.valueOf(false), getVisibleCtrlKeys());
                break;
            case "callBack4ExtendMembSetting":
                AreaRangeEntry e5 = getOverlapAreaRange(this.getSpreadSelector().getRect());
                String areaStr = "";
                Long extId = 0L;
                PositionInfo positionInfo = null;
                // Selection on an existing area: it must be an extension area, and its model id is
                // looked up by number. Otherwise the selection becomes the new range and the model
                // id comes from the extenddatamodel form parameter.
                if (e5 != null) {
                    positionInfo = this.getSpreadModel().getAreaManager().searchStorePositionInfo(e5.getAreaRange());
                    if (positionInfo != null) {
                        ExtendInfo extendInfo = positionInfo.getExtendInfo();
                        areaStr = positionInfo.getAreaRange();
                        if (extendInfo == null) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("当前拓展数据区域和数据区域%s重叠，设置拓展数据区域失败。", "MultiViewTemplateProcess_95", "fi-bcm-formplugin",
                                    new Object[0]), areaStr));
                            return;
                        }
                        String extModelNumber = extendInfo.getExtModelNumber();
                        QFilter qFilter = new QFilter("number", "=", extModelNumber);
                        qFilter.and("model", "=", Long.valueOf(getModelId()));
                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", qFilter.toArray());
                        if (dynamicObject == null) {
                            return;
                        }
                        extId = dynamicObject.getLong("id");
                    }
                } else {
                    areaStr = this.getSpreadSelector().getRect();
                    extId = (Long) getFormCustomParam("extenddatamodel");
                }
                ExtendsModel extendsModel = new ExtendsModel().getExtendsModel(extId);
                String message = String.format(ResManager.loadKDString("拓展数据模型编码：%1$s | 业务分组编码：%2$s", "MultiViewTemplateProcess_90", "fi-bcm-formplugin",
                        new Object[0]), extendsModel.getNumber(), extendsModel.getExtendsGroupNumber());
                formShowParameter.setCaption(String.format(ResManager.loadKDString("拓展数据区域 - 行列设置 | %s", "MultiViewTemplateProcess_80", "fi-bcm-formplugin",
                        new Object[0]), message));
                formShowParameter.setCustomParam("templatenumber", getTemplateModel().getNumber());
                formShowParameter.setCustomParam("extenddatamodel", extId);
                formShowParameter.setCustomParam("area", areaStr);
                formShowParameter.setCustomParam("ps", positionInfo == null ? null : ObjectSerialUtil.toByteSerialized(positionInfo));
                break;
            case "callBack4ExtDataCalSetting":
                AreaRangeEntry e6 = getOverlapAreaRange(this.getSpreadSelector().getRect());
                if (e6 == null) {
                    return;
                }
                PositionInfo positionInfo1 = this.getSpreadModel().getAreaManager().searchStorePositionInfo(e6.getAreaRange());
                ExtendInfo extendInfo = positionInfo1 == null ? null : positionInfo1.getExtendInfo();
                if (positionInfo1 != null && extendInfo != null) {
                    String extModelNumber = extendInfo.getExtModelNumber();
                    QFilter qFilter = new QFilter("number", "=", extModelNumber);
                    qFilter.and("model", "=", Long.valueOf(getModelId()));
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", qFilter.toArray());
                    if (dynamicObject == null) {
                        throw new KDBizException(String.format(ResManager.loadKDString("数据模型%s在当前体系不存在。", "MultiViewTemplateProcess_88", "fi-bcm-formplugin",
                                new Object[0]), extModelNumber));
                    }
                    // Throws when no configured column is numeric.
                    isCanSetCal(extendInfo, dynamicObject.getLong("id"));
                    formShowParameter.setCustomParam("extenddatamodel", dynamicObject.getLong("id"));
                }
                formShowParameter.setCustomParam("ps", positionInfo1 == null ? null : ObjectSerialUtil.toByteSerialized(positionInfo1));
                formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
                List<String> rank = getTemplateModel().getRank();
                formShowParameter.setCustomParam("mustinput", rank);
                break;
        }

        if (this.getPageCache().get("f7keys") != null) {
            formShowParameter.setCustomParam("f7keys", this.getPageCache().get("f7keys"));
        }

        // 将表格模型写入模板模型
        template.setData(getSpreadModelSerial());

        // The template serial is taken after setData, so the form sees the current spread.
        formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, this.getTemplateModelSerial());//模板模型
        if (StringUtils.isNotEmpty(callBackId)) {
            CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
            formShowParameter.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(formShowParameter);
    }

    // Passes when a configured column maps to an extension field whose mapping contains numext;
    // throws the given message otherwise. Dimension fields are mapped first and keep their number
    // even if an extension field shares it.
    private void isCanSetCal(ExtendInfo extendInfo, long extId) {
        String message = String.format(ResManager.loadKDString("拓展数据区域中，没有数值、货币或比例类型的列字段成员，不能进行计算设置。", "MultiViewTemplateProcess_89", "fi-bcm-formplugin",
                new Object[0]), extendInfo.getExtModelNumber());
        ExtendsModel extendsModel = new ExtendsModel().getExtendsModel(extId);
        List<DimFieldEntry> dimFieldEntryList = extendsModel.getDimFieldEntry();
        Map<String, DynaEntityObject> map = new HashMap<>(16);
        dimFieldEntryList.forEach(dimFieldEntry -> {
            String number = dimFieldEntry.getDimension().getNumber();
            if (!map.containsKey(number)) {
                map.put(number, dimFieldEntry);
            }
        });
        List<ExtFieldEntry> extFieldEntrys = extendsModel.getExtFieldEntry();
        extFieldEntrys.forEach(extFieldEntry -> {
            String number = extFieldEntry.getExtField().getNumber();
            if (!map.containsKey(number)) {
                map.put(number, extFieldEntry);
            }
        });
        List<String> cols = extendInfo.getCols();
        if (cols != null && !cols.isEmpty() && cols.stream().anyMatch(col -> map.get(col) instanceof ExtFieldEntry && ((ExtFieldEntry) map.get(col)).getExtField().getMapped().contains("numext"))) {
            return;
        }
        throw new KDBizException(message);
    }

    // Number-to-name map of the extension model's dimension and extension fields; an extension
    // field overwrites a dimension of the same number.
    private Map<String, String> getExtModelForNumber(String extModelNumber) {
        QFilter qFilter = new QFilter("number", "=", extModelNumber);
        qFilter.and("model", "=", Long.valueOf(getModelId()));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", qFilter.toArray());
        ExtendsModel extendsModel = new ExtendsModel().getExtendsModel(dynamicObject.getLong("id"));
        Map<String, String> map = new HashMap<>(16);
        List<DimFieldEntry> dimFieldEntryList = extendsModel.getDimFieldEntry();
        dimFieldEntryList.forEach(dimFieldEntry -> map.put(dimFieldEntry.getDimension().getNumber(), dimFieldEntry.getDimension().getName()));
        List<ExtFieldEntry> extFieldEntrys = extendsModel.getExtFieldEntry();
        extFieldEntrys.forEach(extFieldEntry -> map.put(extFieldEntry.getExtField().getNumber(), extFieldEntry.getExtField().getName()));
        return map;
    }

	// Checks where an extension area may go. A new one (ps null) is taken as the start cell's
	// column down ten more rows. It is allowed with no areas, when ps matches an existing range,
	// or when its original range is an extension area. Other areas may not overlap it, share any
	// of its rows, or have horizontal floats. Example: a new area at row 3 spans rows 3 to 13, so
	// an area on rows 10 to 20 refuses it.
	private boolean checkAreaForExt(PositionInfo ps) {
		int minRow, maxRow;
		String areRange;
		if (null == ps) {
			String startPosition = getSpreadSelector().getStartPosition();
			Point point = ExcelUtils.pos2Point(startPosition);
			minRow = point.y;
			maxRow = point.y + 10;
			int maxCol = point.x;
			areRange = startPosition + ":" + ExcelUtils.xy2Pos(maxCol, maxRow);
		} else {
			areRange = ps.getAreaRange();
			String[] split = areRange.split(":");
			minRow = ExcelUtils.pos2Y(split[0]);
			maxRow = ExcelUtils.pos2Y(split[1]);
		}

		Set<PositionInfo> postionInfoSet = getSpreadModel().getAreaManager().getPostionInfoSet();
		if (postionInfoSet.isEmpty()) {
			return true;
		}

		if (null != ps &&  postionInfoSet.stream().anyMatch(pos -> ps.getAreaRange().equals(pos.getAreaRange()))) {
			return true;
		}

		for (PositionInfo positionInfo : postionInfoSet) {

			// The edited extension area's original range is accepted when met in the loop, before
			// its overlap test.
			if (null != ps && positionInfo.getAreaRange().equals(ps.getOriginalAreaRange()) && positionInfo.getExtendInfo() != null)
				return true;

			if (ExcelUtils.isOverlap(positionInfo.getAreaRange(), areRange)) {
				getView().showTipNotification(ResManager.loadKDString("数据区域存在重叠，不允许设置扩展数据区域。", "MultiViewTemplateProcess_83", "fi-bcm-formplugin", new Object[0]));
				return false;
			}

			String[] arr = positionInfo.getAreaRange().split(":");
			Point psstartPoint = ExcelUtils.pos2Point(arr[0]);
			Point psendPoint = ExcelUtils.pos2Point(arr[1]);

			if (minRow <= psendPoint.y && maxRow >= psstartPoint.y) {
				getView().showTipNotification(ResManager.loadKDString("拓展区域的左边或者右边已经存在数据区域，不允许设置拓展数据区域。", "MultiViewTemplateProcess_93", "fi-bcm-formplugin", new Object[0]));
				return false;

			}

			List<BasePointInfo> basePoints = positionInfo.getBasePoints();
			if (!basePoints.isEmpty()) {
				for (BasePointInfo basePointInfo : basePoints) {
					if (basePointInfo.isDirectHoriz()) {
						getView().showTipNotification(ResManager.loadKDString("当前模板存在列浮动，不允许设置扩展数据区域。", "MultiViewTemplateProcess_84", "fi-bcm-formplugin", new Object[0]));
						return false;
					}
				}
			}
		}
		return true;
	}

	// Only at the area start: col when a horizontal base point begins at the start column, row
	// when a vertical one begins at the start row; empty otherwise.
	private String getLockType(PositionInfo posInfo) {
		// 根据返回值确定锁维度的类型
		String lock = "";
		if (ExcelUtils.xy2Pos(getSelectorStartCol(), getSelectorStartRow()).equals(posInfo.getStartPosition())) {
			int sx = ExcelUtils.pos2X(posInfo.getStartPosition().split(":")[0]);
			int sy = ExcelUtils.pos2Y(posInfo.getStartPosition().split(":")[0]);
			for (BasePointInfo b : posInfo.getBasePoints()) {
				if (b.isDirectHoriz()) {
					int x = ExcelUtils.pos2X(b.getDynaRange().split(":")[0]);
					if (x == sx) {
						lock = "col";
						break;
					}
				} else {
					int y = ExcelUtils.pos2Y(b.getDynaRange().split(":")[0]);
					if (y == sy) {
						lock = "row";
						break;
					}
				}
			}
		}
		return lock;
	}

	// vardim user object of the selected cell, or null.
	private String getLockDim() {
		Cell cell = getSpreadModel().getBook().getSheet(0).getCell(getSelectorStartRow(), getSelectorStartCol());
		if (cell.getUserObject("vardim") != null)
			return (String) cell.getUserObject("vardim");
		return null;

	}

	// True when any area has row dimensions.
	private boolean hasSplit() {
		for (AreaRangeEntry entry : getTemplateModel().getAreaRangeEntries()) {
			if (entry.getRowDimEntries() != null && entry.getRowDimEntries().size() > 0)
				return true;
		}
		return false;
	}


	/**
	 * 找到点击的单元格所属的维度信息,并返回单元格类型
	 */
	private PositionTypeEnum judgeDimOnSelectCellPositionType(int r, int c) {
		// The first area whose spread range holds the cell decides: start cell ONCROSS, start
		// column ONROW, any other cell ONCOL. Outside every area it throws.
		for (AreaRangeEntry entry : getTemplateModel().getAreaRangeEntries()) {
			String position = ExcelUtils.xy2Pos(c, r);
			PositionInfo spreadPositionInfo = getSpreadModel().getAreaManager().findPositionInfo(entry.getStartPosition(), entry.getAreaRange());
			String spreadArea = spreadPositionInfo.getAreaRange();

			if (ExcelUtils.isWithInScope(spreadArea, position)) {
				int[] xy = ExcelUtils.pos2XY(spreadPositionInfo.getStartPosition());
				if (c == xy[0] && r == xy[1]) {
					return PositionTypeEnum.ONCROSS;
				} else if (c == xy[0]) {
					return PositionTypeEnum.ONROW;
				} else {
					return PositionTypeEnum.ONCOL;
				}
			}
		}
		throw new KDBizException(ResManager.loadKDString("找不到对应的维度信息!", "MultiViewTemplateProcess_53", "fi-bcm-formplugin", new Object[0]));
	}

	// Pop-up results; every case that does not return ends with destory.
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
		case "areafloat":
			// Area pop-up closed: its page id is forgotten and buttons enabled again.
			getPageCache().put("pageId", null);
			getView().setEnable(true, getVisibleCtrlKeys());
			break;
		case "callBack4DimSetting":
			cacheReturnTemplateSerial(closedCallBackEvent);
			if (closedCallBackEvent.getReturnData() != null) {
				changePageViewDim();
			}
			break;
		case "callBack4MembSetting":
			cacheReturnTemplateSerial(closedCallBackEvent);
			if (closedCallBackEvent.getReturnData() != null) {
				// When the member form changed row or column dimensions, float base points and
				// cross data of the selected area are reset.
				boolean isChange = getTemplateModel().containsKey("isChange") ? (Boolean) getTemplateModel().get("isChange") : false;
				if(isChange){
					PositionInfo ps = getOverlapPosition(getSelectorRect());
					ps.getBasePoints().clear();
					cleanCrossCellInfo(ps.getAreaRange());
					ps.setSplit(true);
				}
				// 重新加载页面
				ViewSwitchers switchers = new ViewSwitchers();
				switchers.switchView("tab_memb", this, "template_spread", true);
				cacheSpreadModel();
				// Writes the sheet to the print logger for diagnosis.
				PrintLogger.outputLogFile(getEffectiveSheet());
			}
			break;
		case "callBack4BaseSetting":
			// Save mode before the basic-info form, to detect a switch.
			boolean oldDim = getTemplateModel().isSaveByDim();
			cacheReturnTemplateSerial(closedCallBackEvent);
			if (getTemplateModel().isSaveByDim()) {
				getView().setVisible(true, new String[] { "tab_view" });
			} else {
				// Not saved by dimension: view tabs hidden, defaults rebuilt, all areas and
				// positions removed with their extension headers, and values and members synced
				// from the JSON when coming from dimension mode. A changed mode also resets page
				// and view-point entries, the allPoint cache and entity properties, then rebuilds
				// the page view.
				getView().setVisible(false, new String[] { "tab_view" });
				// 所选模板方式变化后,原数据清空
				TemplateDimSettingUtil.setDefaultValue(this, getTemplateModel(), this.getView(), false);
				TemplateDimSettingUtil.fillBack2TemplateModel(this, getTemplateModel(), false);
				if (getTemplateModel().getAreaRangeEntries().size() > 0) {
					getTemplateModel().getAreaRangeEntries().clear();
					getSpreadModel().getAreaManager().getPostionInfoSet().forEach(posInfo ->{
						if (posInfo.getExtendInfo() != null) {
							setExtDataModelToSpread(posInfo, false, true);
						}
					});
					getSpreadModel().getAreaManager().getPostionInfoSet().clear();
					cacheSpreadModel();
				}

				if (getTemplateModel().getSpreadJson() != null && oldDim) {
					String json = getTemplateModel().getSpreadJson();
					doSyncValueAndMember(json);
				}
				cacheTemplateModel(getTemplateModel());
				TemplateModel template = getTemplateModel();
				if (getTemplateModel().isSaveByDim() != oldDim) {
					template.getViewPointDimensionEntries().clear();
					template.getPagePropEntries().clear();
					template.getPageDimensionEntries().clear();
					getPageCache().remove("allPoint");
					clearProps();
					TemplateDimSettingUtil.setDefaultValue(this, template, this.getView(), false);
					TemplateDimSettingUtil.fillBack2TemplateModel(this, template, false);

					changePageViewDim();
				}
			}
			break;
		case "cellF7":
			handleCellF7ReturnValues(closedCallBackEvent, false);
			cacheSpreadModel();
			break;
		case "modifyCrossCellF7":
			handleCellF7ReturnValues(closedCallBackEvent, true);
			cacheSpreadModel();
			break;
		case "callBackweaveinfo":
			handleCallBackWeaveInfo(closedCallBackEvent);
			break;
		case "callBack4BaseweaveSetting":
			cacheReturnTemplateSerial(closedCallBackEvent);
			break;
		case "setFormula":
			if (closedCallBackEvent.getReturnData() != null) {
				handleCallBackFormula(closedCallBackEvent.getReturnData().toString());
			}
			break;
		case "selectFormula":
			if (closedCallBackEvent.getReturnData() != null) {
				handleCallBackFormula(closedCallBackEvent.getReturnData().toString());
			}
			break;
		case "callBack4FloatSetting":
			if (closedCallBackEvent.getReturnData() != null && String.class.isAssignableFrom(closedCallBackEvent.getReturnData().getClass())) {
				String meassage = (String) closedCallBackEvent.getReturnData();
				if (StringUtils.isNotEmpty(meassage)) {
					getView().showTipNotification(String.format(ResManager.loadKDString("%s未设置浮动成员范围", "MultiViewTemplateProcess_97", "fi-bcm-formplugin", new Object[0]), meassage));
				}
			}
			getPageCache().put("pageId", null);
			getView().setEnable(true, getVisibleCtrlKeys());
			break;
		case "callBack4paramSetting":
			if (closedCallBackEvent.getReturnData() != null) {
				Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
				getTemplateModel().setAccountreclass((String) map.get("accountreclass"));
				getTemplateModel().setAutoCalculate((Boolean) map.get("isautocalculate"));
				getTemplateModel().setAllowaddic((Boolean) map.get("isallowaddic"));
				getTemplateModel().setIsCheckStatus((Boolean) map.get("ischeckstatus"));
				getTemplateModel().setUnCheckEntity((String) map.get("uncheckentity"));
				boolean oldDefault = getTemplateModel().getIsDefaultHasAuth();
				// isChangeDefault tells actionSave to write default authorisation.
				if (oldDefault != Boolean.parseBoolean(map.get("isdefaulthasauth").toString())) {
					getPageCache().put("isChangeDefault",Boolean.TRUE.toString());
				}
				getTemplateModel().setIsDefaultHasAuth((Boolean) map.get("isdefaulthasauth"));
				cacheTemplateModel();
			}
			break;
		case "bcm_sync_template":
			// 1 syncs formulas from a sample and 2 values and members, both through the client
			// JSON; 3 syncs areas from the model.
			Integer returnData = (Integer) closedCallBackEvent.getReturnData();
			if (null == returnData)
				return;

			switch (returnData) {
			case 2:
				Map<String, String> valueParams = new HashMap<>();
				valueParams.put("callback", "invokeAction");
				valueParams.put("invokemethod", "doSyncValueAndMember");
				SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", valueParams);
				break;
			case 1:
				Map<String, String> params = new HashMap<>(16);
				params.put("callback", "invokeAction");
				params.put("invokemethod", "doSyncFormulasBySample");
				SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params);
				break;

			case 3:
				doSyncByModel();

			default:
				break;
			}
			getView().setEnable(true, getVisibleCtrlKeys());
			break;
		case "callBack4ExtendAreaSetting":
			getView().setEnable(true, getVisibleCtrlKeys());
			break;
		case "callBack4ExtendMembSetting":
			if (closedCallBackEvent.getReturnData() != null) {
				// An edited extension area, found by its original start and range, has its entry
				// and position moved, with the old header cleared before the range changes; a new
				// one is added to both models. The header is then written and marked.
				PositionInfo positionInfo = (PositionInfo) closedCallBackEvent.getReturnData();

				if (!checkAreaForExt(positionInfo)) {
					return;
				}

				PositionInfo oldInfo = getSpreadModel().getAreaManager().findPositionInfo(positionInfo.getOriginalStartPosition(), positionInfo.getOriginalAreaRange());
				if (null != oldInfo) {
					getTemplateModel().getAreaRangeEntries().forEach(entry -> {
						if (entry.getAreaRange().equals(oldInfo.getAreaRange()) && entry.getStartPosition().equals(oldInfo.getStartPosition())) {
							entry.setStartPosition(positionInfo.getStartPosition());
							entry.setAreaRange(positionInfo.getAreaRange());
						}
					});

					setExtDataModelToSpread(oldInfo, false, true);
					oldInfo.setAreaRange(positionInfo.getAreaRange());
					oldInfo.setExtendInfos(positionInfo.getExtendInfo());
				} else {
					getSpreadModel().getAreaManager().addArea(positionInfo, null, null);
					AreaRangeEntry areaRangeEntry = new AreaRangeEntry(getTemplateModel());
					areaRangeEntry.setAreaRange(positionInfo.getAreaRange());
					areaRangeEntry.setStartPosition(positionInfo.getStartPosition());
					getTemplateModel().getAreaRangeEntries().add(areaRangeEntry);
				}
				setExtDataModelToSpread(positionInfo, true, false);
				cacheSpreadModel();
				cacheTemplateModel();
			}
			break;

		case "callBack4ExtDataCalSetting":
			if (closedCallBackEvent.getReturnData() != null) {
				PositionInfo positionInfo = (PositionInfo) closedCallBackEvent.getReturnData();

				// Copies the returned calculation settings into the stored extension info.
				PositionInfo info = getSpreadModel().getAreaManager().searchStorePositionInfo(positionInfo.getAreaRange());
				info.getExtendInfo().setCalculateInfos(positionInfo.getExtendInfo().getCalculateInfos());
				cacheSpreadModel();
			}
			break;

		case "component_confirm":
			if (closedCallBackEvent.getReturnData() != null && "true".equals(closedCallBackEvent.getReturnData())) {
				getView().showSuccessNotification(ResManager.loadKDString("组件保存成功", "MultiViewTemplateProcess_98", "fi-bcm-formplugin", new Object[0]));
			}

			break;

		default:
			break;
		}
		destory();
	}

	// Writes or clears the extension header one row above the area and tags the area's first and
	// last cells, pos 0 and 2, with st set to isNeedMark. Names are written only when columns
	// changed: entity name first if organisation is shown, then configured column names. Updates
	// are also appended to the serialized ext_memberviewhandle_updatevalues list. Areas starting
	// in row 0 are skipped.
	private void setExtDataModelToSpread(PositionInfo positionInfo, boolean isNeedMark, boolean isClean) {
		String areaRange = positionInfo.getAreaRange();
		Point startPoint = ExcelUtils.pos2Point(areaRange.split(":")[0]);
		Point endPoint = ExcelUtils.pos2Point(areaRange.split(":")[1]);


		ExtendInfo extendInfo = positionInfo.getExtendInfo();
		if (null == extendInfo) {
			return;
		}

		int row = startPoint.y - 1;

		if (row < 0) {
			return;
		}
		int count = 0;

		boolean showDataSourceOrg = extendInfo.isShowDataSourceOrg();


		List<Map<String, Object>> cellValues = new ArrayList<>(16);
		Map<String, String> map = getExtModelForNumber(extendInfo.getExtModelNumber());

		// Example: area B5:E9 with organisation shown and three columns puts the entity name in B4
		// and the three column names in C4 to E4.
		for (int i = startPoint.x; i <= endPoint.x; i++) {

			Cell cell = getEffectiveSheet().getCell(row, i);
			if (isClean) {
				cellValues.add(packedUpdateCellMap(row, i, null));
				cell.setValue(null);
			} else {
				if (showDataSourceOrg && extendInfo.isColChange()) {
					cellValues.add(packedUpdateCellMap(row, i, DimTypesEnum.ENTITY.getName()));
					cell.setValue(DimTypesEnum.ENTITY.getName());
					showDataSourceOrg = false;
				} else if (extendInfo.isColChange()) {
					cellValues.add(packedUpdateCellMap(row, i, map.get(extendInfo.getCols().get(count))));
					cell.setValue(map.get(extendInfo.getCols().get(count)));
					count++;
				}
			}

		}
		Map<String, Object> startFeatures = new HashMap<>();
		startFeatures.put("r", startPoint.y);
		startFeatures.put("c", startPoint.x);
		startFeatures.put("st", isNeedMark);
		startFeatures.put("pos", Lists.newArrayList(0));
		SpreadClientInvoker.invokeMethod(getClientViewProxy(), "setCellTag", "template_spread", Lists.newArrayList(startFeatures));

		Map<String, Object> endFeatures = new HashMap<>();
		endFeatures.put("r", endPoint.y);
		endFeatures.put("c", endPoint.x);
		endFeatures.put("st", isNeedMark);
		endFeatures.put("pos", Lists.newArrayList(2));
		SpreadClientInvoker.invokeMethod(getClientViewProxy(), "setCellTag", "template_spread", Lists.newArrayList(endFeatures));

		if (!cellValues.isEmpty()) {
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread", cellValues);

			Object userObject = getEffectiveSheet().getUserObject("ext_memberviewhandle_updatevalues");
			List<Map<String, Object>> mapList;
			if (null != userObject) {
				mapList = (List<Map<String, Object>>) ObjectSerialUtil.deSerializedBytes(userObject.toString());
			} else {
				mapList = new ArrayList<>(16);
			}

			mapList.addAll(cellValues);

			getEffectiveSheet().putUserObject("ext_memberviewhandle_updatevalues", ObjectSerialUtil.toByteSerialized(mapList));
		}
		setCellFlag(extendInfo, startPoint.y - 1, startPoint.x, isClean);
	}
	// Cached result of checkIcEnt; valid once hasInitIcEnt is true.
	private boolean needDisplayIcF7=true;

	/**
	 * 他设置的是分割出来的栏位（如账号，公司等）所在列为需要隐藏属性
	 */
	private void setCellFlag(ExtendInfo extendInfo, int row, int col, boolean isclean) {
		// Header cells get ext_col numbers in column order, Entity first when organisation is
		// shown, matching the names setExtDataModelToSpread writes; deleteExtColField reads them
		// back.
		List<String> cols = extendInfo.getCols();
		if (extendInfo.isShowDataSourceOrg()) {
			if (isclean) {
				this.getEffectiveSheet().getCell(row, col).removeUserObject("ext_col");
			} else {
				// 值为所在column的维度的编码
				this.getEffectiveSheet().getCell(row, col).setUserObject("ext_col", DimTypesEnum.ENTITY.getNumber());
			}
			col++;
		}
		for (int i = 0; i < cols.size(); i++) {
			if (isclean) {
				this.getEffectiveSheet().getCell(row, col).removeUserObject("ext_col");
			} else {
				// 值为所在column的维度的编码
				this.getEffectiveSheet().getCell(row, col).setUserObject("ext_col", cols.get(i));
			}
			col++;
		}
	}

	private void clearProps() {

		// Restores the entity properties captured in getEntityType, dropping F7 properties added
		// since, so binding can start again.
		String pc = this.getPageCache().get("mainProp");
		if (StringUtils.isNotEmpty(pc)) {
			DataEntityPropertyCollection curpro = this.getView().getModel().getDataEntityType().getProperties();
			curpro.clear();
			DataEntityPropertyCollection pro = (DataEntityPropertyCollection) ObjectSerialUtil.deSerializedBytes(pc);
			curpro.addAll(pro);
		}
	}

	/**
	 * 视点页面维数变化
	 */
	private void changePageViewDim() {
		// 只能创建一个空模型，这样只创建了维和维属性，否则旧值就带进来了
		isMockCreateNewData = true;
		// The mock flag makes afterCreateNewData skip its set-up; noChangeType is set for this
		// request before rebuilding.
		this.getModel().createNewData();
		ThreadCache.put("noChangeType", true);
		rebuildPageViewPanel();
	}

	/**
	 * 编制信息回调，写入单元格公式和显示值
	 */
	private void handleCallBackWeaveInfo(ClosedCallBackEvent closedCallBackEvent) {

		// Returned array: formula at 0 and display text at 1. The cell value is the text plus a
		// localized suffix chosen by the formula's unit, date or currency prefix; other formulas
		// leave no value.
		if (closedCallBackEvent.getReturnData() != null) {
			String[] returndata = (String[]) closedCallBackEvent.getReturnData();
			kd.fi.bcm.spread.domain.Cell cell = this.getEffectiveSheet().getCell(this.getSelectorStartRow(),
					this.getSelectorStartCol());
			String cellvalue = null;
			String formula = returndata[0];
			cell.setFormula(formula);
			if (formula == null) {
				cellvalue = null;
			} else if (formula.startsWith(WeaveInfoEnum.UNIT.getFormlua())) {

				cellvalue = returndata[1] + " "
						+ ResManager.loadKDString("\u7f16\u5236\u5355\u4f4d", "MultiViewTemplateProcess_54", "fi-bcm-formplugin",
								new Object[0]);
			} else if (formula.startsWith(WeaveInfoEnum.DATE.getFormlua())) {
				cellvalue = returndata[1] + " "
						+ ResManager.loadKDString("\u7f16\u5236\u65e5\u671f", "MultiViewTemplateProcess_55", "fi-bcm-formplugin",
								new Object[0]);
			} else if (formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
				cellvalue = returndata[1] + " "
						+ ResManager.loadKDString("\u91d1\u989d\u5355\u4f4d", "MultiViewTemplateProcess_56", "fi-bcm-formplugin",
								new Object[0]);
			}
			cell.setValue(cellvalue);
			invokeSpreadUpdateValueMethod(Lists.newArrayList(
					packedUpdateCellMap(this.getSelectorStartRow(), this.getSelectorStartCol(), cellvalue)));

			cacheSpreadModel();
		}

	}

	/**
	 * 公式 f7 标识
	 */
	private void handleCallBackFormula(String returndata) {

		// Target cell: the one cached by showFormulaPanel under sfr and sfc if present, else the
		// selection start. The formula is sent with isUndo true.
		kd.fi.bcm.spread.domain.Cell cell = this.getEffectiveSheet().getCell(this.getSelectorStartRow(),
				this.getSelectorStartCol());
		if (this.getPageCache().get("sfr") != null) {
			int row = Integer.parseInt(this.getPageCache().get("sfr"));
			int col = Integer.parseInt(this.getPageCache().get("sfc"));
			cell = this.getEffectiveSheet().getCell(row, col);
		}
		cell.setFormula(returndata);
		Map<String, Object> formula = new HashMap<>();
		formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
		formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
		formula.put(SpreadProperties.SetFormulaMethod.F.k(), returndata);
		formula.put(SpreadProperties.SetFormulaMethod.isUndo.k(), true);
		SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(),
 "template_spread",
				Lists.newArrayList(formula));
		cacheSpreadModel();

	}

	private void checkEntityExists(String[] entityNums) {
		// No entity numbers means the selected cell is on no area header.
		if (entityNums.length == 0) {
			throw new RuntimeException(
					String.format(
							ResManager.loadKDString("\u627e\u4e0d\u5230\u5bf9\u5e94\u7684\u7ef4\u5ea6\u6210\u5458\u5b9e\u4f53\u7f16\u7801\uff0cr:%1$s c:%2$s",
									"MultiViewTemplateProcess_57", "fi-bcm-formplugin", new Object[0]),
							this.getSelectorStartRow(), this.getSelectorStartCol()));

		}
	}

	// F7 result handling for header cells and, with isOnCross, cross cells.
	private void handleCellF7ReturnValues(ClosedCallBackEvent closedCallBackEvent, boolean isOnCross) {

		if (closedCallBackEvent.getReturnData() == null)
			return;
		String[] entityNums = isOnCross ? findEntityNumBySpecifiedArea(this.getSpreadSelector().getStartPosition())
				: findEntityNumFromTemplateModel(this.getSelectorStartRow(), this.getSelectorStartCol());

		checkEntityExists(entityNums);
		Object result = closedCallBackEvent.getReturnData();
		int positionType = -1;
		// A single DynamicObject becomes a one-row selection; a map carries positionType and the
		// result.
		if (result instanceof DynamicObject) {
			ListSelectedRowCollection rows = new ListSelectedRowCollection();
			rows.add(new ListSelectedRow(((DynamicObject) result).get("id")));
			result = rows;
		} else if (result instanceof Map) {
			Map<String, Object> ret = (Map<String, Object>) result;
			positionType = (Integer) ret.get("positionType");
			result = ret.get("result");
		}

		if (result instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection coll = (ListSelectedRowCollection) result;
			List<IDimMember> members = new ArrayList<>();
			// An empty selection clears members and, for cross cells, restores cross behaviour.
			if (coll.size() == 0) {
				// 清除用户对象
				this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol())
						.clearMembersOfUserObject();
				// 修改单元格显示为全局维度，而非“用户自定义内容”
				invokeJsupdateCellValues(this.getSelectorStartRow(), this.getSelectorStartCol());
				if (isOnCross) {
					this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol())
							.setUserObject("not_cross", false);
				}
			} else {

				// 判断当前区域的维度与返回的成员是否一致
				if (positionType != -1 && entityNums.length != coll.size()) {
					// If the count differs from the expected dimensions, entity numbers come from
					// the row or column entries of the area matching the selection, by
					// positionType.
					AreaRangeEntry areaEntry = getTemplateModel().findAreaByArea(this.getSelectorRect());
					entityNums = (positionType == PositionTypeEnum.ONROW.getValue()
							? collectEntityNumbers(areaEntry.getRowDimEntries())
							: collectEntityNumbers(areaEntry.getColDimEntries())).toArray(new String[0]);
				}

				// Row i of the selection is read with entity number i, so both must follow the
				// same dimension order.
				for (int i = 0; i < entityNums.length; i++) {
					// 查找维度的id,name,number
					DynamicObject dynaObj = QueryServiceHelper.queryOne(entityNums[i],
							"dimension.id,dimension.name,dimension.number",
							new QFilter[] { new QFilter("id", "=", coll.get(i).getPrimaryKeyValue()) });
					IDimension dimension = ObjectConvertUtils.toIDimension(dynaObj);
					dynaObj = QueryServiceHelper.queryOne(entityNums[i], "id,name,number",
							new QFilter[] { new QFilter("id", "=", coll.get(i).getPrimaryKeyValue()) });

					IDimMember member = ObjectConvertUtils.toDimMember(dynaObj, dimension);

					if (dimension.getNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
						// 如果是公司维设置父子编码
						IDNumberTreeNode mem = MemberReader.findMemberById(this.getModelId(), entityNums[i],
								Long.valueOf(dynaObj.getLong("id")));
						// Entity members get a parent_child number, e.g. E00_E01.
						String num = mem.getParent().getNumber() + "_" + mem.getNumber();
						((DimMember) member).setPar_SonNum(num);
					}
					members.add(member);
				}
				if (!members.isEmpty()) {
					if (isOnCross)
						invokeJsupdateCellValues(this.getSelectorStartRow(), this.getSelectorStartCol(), members);
					else {
						this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol())
								.clearMembersOfUserObject();
						this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol())
								.addDims2UserObject(members);
						// 修改单元格显示为“用户自定义数据”
						invokeJsupdateCellValues(this.getSelectorStartRow(), this.getSelectorStartCol());
					}

					// Cross cells get not_cross, the data-domain mark, cross_nums as dimension and
					// member pairs joined with separators, the trailing one removed, and
					// edit_cross.
					if (isOnCross) {
						this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol())
								.setUserObject("not_cross", true);
						this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol())
								.setMdDataDomain(true);
						StringBuilder sb = new StringBuilder();
						members.forEach(
								m -> sb.append(m.getDimension().getNumber()).append(SystemSeparatorChar.COLON_SPLIT)
										.append(m.getNumber()).append(SystemSeparatorChar.S_SPLIT));
						sb.deleteCharAt(sb.length() - 1);
						// cross_nums为用户选中/输入的维度成员,由维度编码和成员编码拼接而成
						this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol())
								.setUserObject("cross_nums", sb.toString());

						this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol())
								.setUserObject("edit_cross", true);
					}
				}
			}
		}
		if (isOnCross)
			new ViewSwitchers().switchView("tab_cross", this, "template_spread", true);
	}

	/**
	 * 获取该单元格的纬度成员实体
	 */
	private String[] findEntityNumFromTemplateModel(int r, int c) {
		// Member entity numbers of the header at the cell, from the first area holding it: start
		// cell row then column entries, start column row entries, else column entries. Empty
		// outside every area.
		List<String> items = new ArrayList<>();
		for (AreaRangeEntry e : getTemplateModel().getAreaRangeEntries()) {

			String position = ExcelUtils.xy2Pos(c, r);
			PositionInfo spreadPositionInfo = getSpreadModel().getAreaManager().findPositionInfo(e.getStartPosition(),
					e.getAreaRange());
			String spreadArea = spreadPositionInfo.getAreaRange();

			if (ExcelUtils.isWithInScope(spreadArea, position)) {

				int[] xy = ExcelUtils.pos2XY(spreadPositionInfo.getStartPosition());
				if (c == xy[0] && r == xy[1]) {
					items.addAll(collectEntityNumbers(e.getRowDimEntries()));
					items.addAll(collectEntityNumbers(e.getColDimEntries()));
				} else if (c == xy[0]) {
					items.addAll(collectEntityNumbers(e.getRowDimEntries()));
				} else {
					items.addAll(collectEntityNumbers(e.getColDimEntries()));
				}
				break;
			}
		}
		return items.toArray(new String[0]);
	}

	/**
	 * 模板返回
	 */
	private void cacheReturnTemplateSerial(ClosedCallBackEvent closedCallBackEvent) {
		// The returned template replaces both the cached one and the inherited template field.
		if (closedCallBackEvent.getReturnData() == null) {
			return;
		}
		TemplateModel template = (TemplateModel) getReturnData(closedCallBackEvent);
		if (template != null) {
			cacheTemplateModel(template);
			this.template = template;
		}
	}

	// Page view panel metadata: view-point fields single-select, page dimensions and page
	// properties multi-select, in a fieldset with 1px margins.
	private void buildPageViewPanel() {
		FlexPanelAp pageviewpanel = new FlexPanelAp();

		pageviewpanel.setKey("dimpanel");
		pageviewpanel.setTextAlign(ResManager.loadKDString("\u89c6\u70b9\u9875\u9762\u7ef4", "MultiViewTemplateProcess_58", "fi-bcm-formplugin", new Object[0]));
		FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp(); // 作一个容器，把各f7加进去
		fieldsetpanelap.setKey("fieldsetpanelap");
		pageviewpanel.getItems().add(fieldsetpanelap);
		Style style = new Style();
		Margin margin = new Margin();
		margin.setTop("1px");
		margin.setBottom("1px");
		style.setMargin(margin);
		fieldsetpanelap.setStyle(style);
		pageviewpanel.setStyle(style);
		addF7Items((ContainerAp) fieldsetpanelap, getTemplateModel().getViewPointDimensionEntries(), true);
		addF7Items((ContainerAp) fieldsetpanelap, getTemplateModel().getPageDimensionEntries(), false);
		// 前端UI展示页面属性
		addF7Items((ContainerAp) fieldsetpanelap, getTemplateModel().getPagePropEntries(), false);
		getView().updateControlMetadata("dimpanel", pageviewpanel.createControl());
	}

/**
	 * 绑定视点，页面相关的维，页面属性与单据头相关类型映射
	 */
	private void bindCtrlMapping() {

		// Adds missing F7 properties for view-point and page dimensions to this page's entity
		// type.
		bindViewPointDimCtrlMapping();
		bindPageDimCtrlMapping();
	}

	/**
	 * 初始化页面相关维，视点相关维及页面属性相关栏位的值
	 */
	private void initPageviewPanelValues() {

		// Fills page-view fields from the template. Scenario also fills and hides the 4formula
		// twin and caches the scenario id and number; if no entry is Scenario those keys are
		// removed. RPT hides audit trail, entity and process fields; EB, BGMD and BGM hide
		// view-point fields but show page fields.
		ApplicationTypeEnum appType = ModelUtil.queryApp(getView());

		// 记录场景维是否未出现在视点维和页面维中
		final Recorder<Boolean> scenarioInRank = new Recorder<Boolean>(true);
		getTemplateModel().getViewPointDimensionEntries().forEach(e -> {
			// 往来公司维按需显示
			if (DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber())) {
				if (!needDisplayIcF7())
					return;
			}

			String f7Key = sugarKey(e.getDimension().getNumber());
			// 场景维键值单独处理
			if (DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())) {
				
				String f7Key4Formula = f7Key + "4formula";
				this.getModel().setValue(f7Key4Formula, e.getMember().convert2SimpleDynamicObject());
				this.getPageCache().put("convert2scenarioid", String.valueOf(e.getMember().getId()));
				this.getPageCache().put("convert2scenarionumber", e.getMember().getNumber());
				this.getView().setVisible(false, f7Key4Formula);
				scenarioInRank.setRecord(false);
			}

			this.getModel().setValue(f7Key, e.getMember().convert2SimpleDynamicObject());

			// 报告应用下隐藏审计轨迹、实体、流程维控件
			hideRptAppCtrl(e.getDimension().getNumber(), f7Key, appType);

			// EB、BGMD、BGM应用下隐藏视点维控件
			if ( ApplicationTypeEnum.EB == ModelUtil.queryApp(getView())
	        		|| ApplicationTypeEnum.BGMD == ModelUtil.queryApp(getView())
	        		||ApplicationTypeEnum.BGM == ModelUtil.queryApp(getView()))
			{
				this.getView().setVisible(false, f7Key);
			}

		});

		getTemplateModel().getPageDimensionEntries().forEach(e -> {

			String f7Key = sugarKey(e.getDimension().getNumber());

			List<Object> ids = new ArrayList<>();

			e.getMembers().forEach(m -> {
				ids.add(m.getId());
			});

			// 场景维键值单独处理
			if (DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())) {
				
				String f7Key4Formula = f7Key + "4formula";
				this.getModel().setValue(f7Key4Formula, ids.get(0));
				this.getPageCache().put("convert2scenarioid", String.valueOf(ids.get(0)));
				this.getPageCache().put("convert2scenarionumber", e.getMembers().get(0).getNumber());
				this.getView().setVisible(false, f7Key4Formula);
				scenarioInRank.setRecord(false);
			}

			this.getView().updateView(f7Key);
			// An empty bcm_scenario field is left unset and the rest of this entry skipped.
			if (this.getModel().getValue(f7Key) == null) {
				if (f7Key.equals("bcm_scenario")) {
					return;
				}
			}

			this.getModel().setValue(f7Key, ids.toArray());

			// 报告应用下隐藏审计轨迹、实体、流程维控件
			hideRptAppCtrl(e.getDimension().getNumber(), f7Key, appType);
			 // EB、BGMD、BGM应用下显示页面维控件
             if ( ApplicationTypeEnum.EB == ModelUtil.queryApp(getView())
                     || ApplicationTypeEnum.BGMD == ModelUtil.queryApp(getView())
                     ||ApplicationTypeEnum.BGM == ModelUtil.queryApp(getView()))
              this.getView().setVisible(true, f7Key);
		});

		getTemplateModel().getPagePropEntries().forEach(e -> {
			String f7Key = sugarKey(e.getDimension().getNumber());
			List<Object> ids = new ArrayList<>();
			e.getAllMembProperties().forEach(p -> {
				ids.add(p.getId());
			});

			// 场景维键值单独处理，这里隐藏公式用的场景控件
			this.getModel().setValue(f7Key, ids.toArray());
			
			if (DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())) {
				
				String f7Key4Formula = f7Key + "4formula";
				this.getView().setVisible(false, f7Key4Formula);
			}
		});

		if (scenarioInRank.getRecord()) {
			this.getPageCache().remove("convert2scenarioid");
			this.getPageCache().remove("convert2scenarionumber");
		}
	}

	// Under RPT hides the audit trail, entity and process fields.
	private void hideRptAppCtrl(String dimNum, String f7Key, ApplicationTypeEnum appType) {
		// 报告应用下隐藏审计轨迹、实体、流程维控件
		if (ApplicationTypeEnum.RPT == ModelUtil.queryApp(getView())) {
			if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimNum)
					|| DimTypesEnum.ENTITY.getNumber().equals(dimNum)
					|| DimTypesEnum.PROCESS.getNumber().equals(dimNum)) {
				this.getView().setVisible(false, f7Key);
			}
		}
	}

	// Single-select F7 per view-point dimension not yet bound, plus the scenario twin;
	// intercompany only when needed.
	private void bindViewPointDimCtrlMapping() {

		MainEntityType mainEntityType = this.getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();

		getTemplateModel().getViewPointDimensionEntries().forEach(e -> {

			String membEntityNum = e.getDimension().getMemberEntityNumber();
			String f7Key = sugarKey(e.getDimension().getNumber());
			if (!props.containsKey(f7Key)) {
				// 往来公司维按需显示
				if (DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber())) {
					if (!needDisplayIcF7())
						return;
				}
				// 场景维键值单独处理
				if (DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())) {
					
					String f7Key4Formula = f7Key + "4formula";
					DataEntityUtils.addBasedataF7ToMainEntity((Container)getControl("dimpanel"), mainEntityType, f7Key4Formula, membEntityNum, this.getModel(),
							this.getView());
					
				}
				DataEntityUtils.addBasedataF7ToMainEntity((Container)getControl("dimpanel"), mainEntityType, f7Key, membEntityNum, this.getModel(),
						this.getView());

			}
		});
	}

    // Multi-select F7 per page dimension over its member entity and per page property over
    // bcm_definedpropertyvalue; scenario also gets a single-select twin.
    private void bindPageDimCtrlMapping() {
        MainEntityType mainEntityType = this.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        this.getTemplateModel().getPageDimensionEntries().forEach(e -> {
            String membEntityNum = e.getDimension().getMemberEntityNumber();
            String f7Key = sugarKey(e.getDimension().getNumber());
            if (!props.containsKey(f7Key)) {
                DataEntityUtils.addMultiBasedataF7ToMainEntity(this.getControl("dimpanel"), mainEntityType, f7Key, membEntityNum, this.getModel(), this.getView());
                if (DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())) {
                    String f7Key4Formula = f7Key + "4formula";
                    DataEntityUtils.addBasedataF7ToMainEntity(this.getControl("dimpanel"), mainEntityType, f7Key4Formula, membEntityNum, this.getModel(), this.getView());
                }
            }
        });
        this.getTemplateModel().getPagePropEntries().forEach(e -> {
            String f7Key = sugarKey(e.getDimension().getNumber());
            String membEntityNum = e.getDimension().getMemberEntityNumber();
            if (!props.containsKey(f7Key)) {
                DataEntityUtils.addMultiBasedataF7ToMainEntity(this.getControl("dimpanel"), mainEntityType, f7Key, "bcm_definedpropertyvalue", this.getModel(), this.getView());
                if (DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())) {
                    String f7Key4Formula = f7Key + "4formula";
                    DataEntityUtils.addBasedataF7ToMainEntity(this.getControl("dimpanel"), mainEntityType, f7Key4Formula, membEntityNum, this.getModel(), this.getView());
                }
            }
        });
    }

    // Controls for dynamic F7 fields: keys starting bcm_ and not ending _id. Page dimension and
    // property keys get a multi-select edit, others single; both filter on model. The 4formula
    // twin is limited to scenario members of view-point and page entries, e.g. S1 and S2.
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String ctrlKey = e.getKey();
        if (!ctrlKey.startsWith("bcm_") || ctrlKey.endsWith("_id")) return;
        if (isMultiF7(ctrlKey)) {
            MulBasedataEdit bsEdit = new MulBasedataEdit();
            bsEdit.setKey(ctrlKey);
            bsEdit.setModel(this.getModel());
            bsEdit.setView(this.getView());
            bsEdit.setQFilter(getQFilterByModelID());
            bsEdit.setFieldKey(ctrlKey);
            bsEdit.setDisplayProp("name");
            e.setControl(bsEdit);
        } else {
            BasedataEdit bsEdit = new BasedataEdit();
            bsEdit.setKey(ctrlKey);
            bsEdit.setModel(this.getModel());
            bsEdit.setView(this.getView());
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(getQFilterByModelID());
            if (ctrlKey.endsWith("4formula")) {
                List<Object> ids = new ArrayList<>();
                this.getTemplateModel().getViewPointDimensionEntries().forEach(m -> {
                    if (DimTypesEnum.SCENARIO.getNumber().equals(m.getDimension().getNumber())) {
                        ids.add(Long.valueOf(m.getMember().getId()));
                    }
                });
                this.getTemplateModel().getPageDimensionEntries().forEach(m -> {
                    if (DimTypesEnum.SCENARIO.getNumber().equals(m.getDimension().getNumber())) {
                        m.getMembers().forEach(n -> ids.add(Long.valueOf(n.getId())));
                    }
                });
                qFilters.add(new QFilter("id","in",ids));
            }
            bsEdit.setQFilters(qFilters);
            bsEdit.setFieldKey(ctrlKey);
            bsEdit.setDisplayProp("name");
            e.setControl(bsEdit);
        }
    }

    // True for keys of page dimensions or page properties.
    private boolean isMultiF7(String ctrlKey) {
        return this.getTemplateModel().getPageDimensionEntries().stream().anyMatch(p -> sugarKey(p.getDimension().getNumber()).equals(ctrlKey))
                || this.getTemplateModel().getPagePropEntries().stream().anyMatch(p -> sugarKey(p.getDimension().getNumber()).equals(ctrlKey));
    }

    // Clones the entity type for this page so runtime F7 fields go into the copy, and caches the
    // copy's properties for clearProps.
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType copy;
        try {
            copy = e.getOriginalEntityType().clone();
            e.setNewEntityType(copy);
            getPageCache().put("mainProp", ObjectSerialUtil.toByteSerialized(copy.getProperties()));
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }

    }

    // One F7 field per entry, single-select when locked, multi-select otherwise; intercompany only
    // when needed. Fields are locked in new, edit and view states. Scenario also gets a
    // single-select twin, its base key cached as scenariof7key.
    private void addF7Items(ContainerAp<Container> pageviewpanel, List<? extends BaseEntry> entries, boolean locked) {
        for (BaseEntry e : entries) {

            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber()) && !this.needDisplayIcF7()) continue;

            EntryFieldAp f7Field = new EntryFieldAp();
            if(locked) {
                BasedataField basedata = new BasedataField();
                basedata.setViewDetail(false);
                f7Field.setField(basedata);
            }else {
                MulBasedataField basedata = new MulBasedataField();
                f7Field.setField(basedata);
            }

            f7Field.setName(new LocaleString(e.getDimension().getName()));
            f7Field.setKey(sugarKey(e.getDimension().getNumber()));

            //设置基本布局属性
            f7Field.setFieldTextAlign("center");
            f7Field.setTextAlign("right");
            f7Field.setAlignSelf("center");
            Style style = new Style();
            Margin margin = new Margin();
            margin.setRight("1px");
            margin.setTop("1px");
            margin.setBottom("10px");
            style.setMargin(margin);
            f7Field.setStyle(style);
            //设置展现方向
            f7Field.setLabelDirection("h");
            f7Field.setLock("new,edit,view");
            pageviewpanel.getItems().add(f7Field);

            //公式编辑 场景维专用
            if (DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())) {
                EntryFieldAp f7Field4Formula = new EntryFieldAp();
                f7Field4Formula.setName(new LocaleString(e.getDimension().getName()));
                f7Field4Formula.setKey(sugarKey(e.getDimension().getNumber()) + "4formula");
                getPageCache().put("scenariof7key", sugarKey(e.getDimension().getNumber()));
                //设置基本布局属性
                f7Field4Formula.setFieldTextAlign("center");
                f7Field4Formula.setTextAlign("right");
                f7Field4Formula.setAlignSelf("center");
                f7Field4Formula.setStyle(style);
                //设置展现方向
                f7Field4Formula.setLabelDirection("h");
                //单选
                BasedataField field4Formula = new BasedataField();
                field4Formula.setViewDetail(false);
                f7Field4Formula.setField(field4Formula);
                pageviewpanel.getItems().add(f7Field4Formula);
            }

        }
    }

    private boolean hasInitIcEnt = false;

    // Checks the model for intercompany entities once per plugin instance.
    private boolean needDisplayIcF7() {
        if (!hasInitIcEnt) {
            this.needDisplayIcF7 = QueryDimensionServiceHelper.checkIcEnt(this.getModelId());
            this.hasInitIcEnt = true;
        }
        return needDisplayIcF7;
    }

    private void sendMsg() {
        // Pushes the current selection into the area field of the open floating pop-up and sends
        // its form action; does nothing without a cached page id or main view.
        String pageId = getPageCache().get("pageId");
        if (pageId == null) return;
        String area = this.getSpreadSelector().getRect();
        IFormView mainPageView = this.getView().getMainView();
        if (mainPageView == null) return;
        IFormView childFormView = mainPageView.getView(pageId);
        IDataModel imodel = childFormView.getModel();
        imodel.setValue("area", area);
        this.getView().sendFormAction(childFormView);
    }

    // Called by the area pop-up. With an extension model parameter it opens the extension column
    // form. Otherwise the typed range is validated and selected, refused near extension areas,
    // applied, and member setting opened. Returns false only for invalid text.
    @Override
    public boolean communicateMsg() {
        String area = (String) this.getFormCustomParam("area");
        if (this.getFormCustomParam("extenddatamodel") != null) {// 判断是否是自定义数据模型列定义
            openFormPage("bcm_extarea_ranksetting", "callBack4ExtendMembSetting");
            this.getPageCache().put("areasetting", "true");
            return true;
        }
        if (!checkCell(area)) return false;

        // 校验选中区域是否与拓展区域重叠
        if (checkAreaForPos(area)) {
            //更新缓存的region
            this.handleAreaSettingEvent();
            isFromChangeArea = true;
            openFormPage("bcm_template_ranksetting", "callBack4MembSetting");
        }
        this.getPageCache().put("areasetting", "true");
        return true;
    }

    // False when the range meets an extension area or its header row above. Example: extension
    // area B5:D9 blocks C4:E6, because row 4 is its header.
    private boolean checkAreaForPos(String area) {
        Set<PositionInfo> postionInfoSet = getSpreadModel().getAreaManager().getPostionInfoSet();
        if (!postionInfoSet.isEmpty()) {
            String[] arr = area.split(":");
            Point psstartPoint = ExcelUtils.pos2Point(arr[0]);
            Point psendPoint = ExcelUtils.pos2Point(arr[1]);
            for (PositionInfo ps : postionInfoSet) {
                if (ps.getExtendInfo() != null) {
                    String[] split = ps.getAreaRange().split(":");
                    Point startPoint = ExcelUtils.pos2Point(split[0]);
                    Point endPoint = ExcelUtils.pos2Point(split[1]);
                    // 拓展区域（含其上方的列头行）与选中区域相交
                    if (startPoint.x <= psendPoint.x && endPoint.x >= psstartPoint.x
                            && startPoint.y - 1 <= psendPoint.y && endPoint.y >= psstartPoint.y) {
                        this.getView().showTipNotification(ResManager.loadKDString("选中行存在拓展区域或拓展区域列头行，不支持设置数据区域。", "MultiViewTemplateProcess_85", "fi-bcm-formplugin", new Object[0]));
                        return false;
                    }
                }
            }
        }
        return true;

    }

    // 校验单元格区域并设置为当前选区
    private boolean checkCell(String area) {
        // Validates the text as a range containing a colon (char 58), selects it on client and
        // server and caches the selector. Empty, colon-less or unparsable text shows a tip, sets
        // areasetting false and returns false.
        String msg = "";
        if (StringUtils.isEmpty(area)) {
            msg = ResManager.loadKDString("区域不能为空。", "MultiViewTemplateProcess_59", "fi-bcm-formplugin", new Object[0]);
        } else if (area.indexOf(58) == -1) {
            msg = ResManager.loadKDString("请输入正确的单元格范围。", "MultiViewTemplateProcess_60", "fi-bcm-formplugin", new Object[0]);
        }

        if (StringUtils.isNotEmpty(msg)) {
            this.getView().showTipNotification(msg);
            this.getPageCache().put("areasetting", "false");
            return false;
        }

        int c, r, cc, rc;

        try {
            int[] rangeSxy = ExcelUtils.pos2XY(area.split(":")[0]);
            int[] rangeExy = ExcelUtils.pos2XY(area.split(":")[1]);

            c = rangeSxy[0];
            r = rangeSxy[1];
            cc = rangeExy[0] - rangeSxy[0] + 1;
            rc = rangeExy[1] - rangeSxy[1] + 1;
            // Counts are end minus start plus one, e.g. B2:D5 gives 3 columns and 4 rows.
            if (cc == 0 || rc == 0) {
                throw new NumberFormatException();
            }

            Map<String, Object> params = new HashMap<>();
            params.put(SpreadProperties.FieldInsertMethod.R.k(), r);
            params.put(SpreadProperties.FieldInsertMethod.C.k(), c);
            params.put(SpreadProperties.FieldInsertMethod.RC.k(), rc);
            params.put(SpreadProperties.FieldInsertMethod.CC.k(), cc);
            SpreadClientInvoker.invokeSetSelectionsMethod(getClientViewProxy(), "template_spread", params);
            SpreadSelector selector = new SpreadSelector(rangeSxy[1], rangeSxy[0], rangeExy[1], rangeExy[0]);
            setSelector(selector);
            this.getPageCache().put("spread_selector", ObjectSerialUtil.toByteSerialized(selector));
        } catch (IllegalArgumentException e) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入正确的单元格范围。", "MultiViewTemplateProcess_60", "fi-bcm-formplugin", new Object[0]));
            this.getPageCache().put("areasetting", "false");
            return false;
        }


        return true;
    }


    // Buttons disabled while a floating pop-up is open. Circular templates use a fixed list; CM
    // adds the extension buttons.
    private String[] getVisibleCtrlKeys() {
        if(getTemplateModel().getIsCircularDefine()) {
            return new String[]{"btn_dimsetting", "btn_areasetting","btn_membsetting", "btn_floatsetting",  "btn_circularsetting","btn_save", "btn_close", "btn_more"};
        }
        List<String> list = Lists.newArrayList("btn_dimsetting", "btn_areasetting", "btn_membsetting", "btn_floatsetting", "btn_deletearea","btn_save", "btn_close", "btn_more");
        if(isCM()) {
            list.add("btn_extendareasetting");
            list.add("btn_extdatasetting");
            list.add("btn_extdatacalsetting");
        }
        return list.toArray(new String[0]);
    }

    // Area pop-up, floating, with range and spread model; its page id is cached for sendMsg and
    // buttons are disabled until areafloat closes it.
    private void openFloat(String pageType) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_template_areasetting");
        formShowParameter.setCustomParam("type", pageType);
        formShowParameter.setCustomParam("area", this.getSpreadSelector().getRect());
        formShowParameter.setCustomParam(KEY_SPREAD_MODEL,getSpreadModelSerial());
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        CloseCallBack closeCallBack = new CloseCallBack(this, "areafloat");
        formShowParameter.setCloseCallBack(closeCallBack);
        getPageCache().put("pageId", formShowParameter.getPageId());
        this.getView().showForm(formShowParameter);
        // 弹出框弹出后，禁用其他按钮
        this.getView().setEnable(false, getVisibleCtrlKeys());
    }

    // Read-only pages close freely. The lock holder is asked to save when the spread was modified
    // and no close was already requested, or when formula edits are pending; otherwise the opening
    // list is refreshed through plugins implementing IRefreshList.
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        if(getFormCustomParam("read") != null)
            return;
        if (getPageCache().get("pageCache_oldMutexKey") != null && (this.getSpreadModel().hasModified(false) && !isTrueFlagInCache("close_window")
                || getPageCache().get("formulaedit") != null)) {
            this.getView().showConfirm(ResManager.loadKDString("模板发生了变化，是否进行保存？", "MultiViewTemplateProcess_61", "fi-bcm-formplugin", new Object[0])
                    , MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_comfirm", this));
            e.setCancel(true);
        } else {
            String listPageID = (String) getFormCustomParam("listPageID");
            if (StringUtils.isNotEmpty(listPageID)) {
                IFormView listView = this.getView().getMainView().getView(listPageID);
                if (listView != null) {
                    FormViewPluginProxy pluginProxy = listView.getService(FormViewPluginProxy.class);
                    pluginProxy.getPlugIns().forEach((p) -> {
                        if (IRefreshList.class.isAssignableFrom(p.getClass())) {
                            IRefreshList.class.cast(p).refreshList();
                        }
                    });
                    this.getView().sendFormAction(listView);
                }
            }
        }

    }

    // Editing lock. With global parameter P001 off, the page marks itself holder without asking.
    // The lock is requested only when neither key is cached; later calls reuse the cached outcome.
    // Without the lock, toolbar, spread toolbar and all cells are locked.
    public void mutexControl() {
        boolean success;
        if (!ConfigServiceHelper.getGlobalBoolParam("P001")) {
            getPageCache().put("pageCache_oldMutexKey", "P001");
        }
        String locked = getPageCache().get("pageCache_locked");
        String mutexKey = getPageCache().get("pageCache_oldMutexKey");
        if (locked == null && mutexKey == null) {
            success = requestMutex();
        } else {
            success = mutexKey != null;
        }
        if (!success) {
            lockToolbar(false);
            SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(getClientViewProxy(), "template_spread", true);
            lockSheet();
        }
    }

    // Requests the lock keyed by template id on bcm_templateentity. Failure caches
    // pageCache_locked and shows the holder's name for 3000 ms; success caches this page id as
    // holder.
    private boolean requestMutex() {
        String opDesc = ResManager.loadKDString("修改", "MultiViewTemplateProcess_62", "fi-bcm-formplugin", new Object[0]);
        String mutexKey = this.getMutexKey();
        boolean mutex = MutexServiceHelper.request(mutexKey, "bcm_templateentity", opDesc);
        if (!mutex) {
            getPageCache().put("pageCache_locked", "true");
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(mutexKey, "bcm_templateentity", opDesc);
            if (lockInfo != null) {
                String tips = String.format(ResManager.loadKDString("已被 %s 锁定，只能查看", "MultiViewTemplateProcess_63", "fi-bcm-formplugin", new Object[0]), UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")));
                this.getView().showTipNotification(tips, 3000);
            }
        } else {
            getPageCache().put("pageCache_oldMutexKey", getView().getPageId());
        }

        return mutex;
    }

    public String getMutexKey() {
        return this.getTemplateModel().getId() + "";
    }

    // Locks every cell of the sheet on the client.
    private void lockSheet() {
        Sheet sheet = this.getEffectiveSheet();
        new SpreadEasyInvoker(getClientViewProxy(), "template_spread").lockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
    }

    // Enables or disables the editing buttons together.
    private void lockToolbar(boolean success) {
        this.getView().setEnable(success, new String[]{"btn_save", "btn_baseinfo", "btn_rptparam", "btn_weaveexplain", "btn_weaveinfo", "btn_dimsetting", "btn_areasetting", "btn_deletearea", "btn_membsetting", "btn_floatsetting", "btn_circularsetting", "btn_clearcross", "btn_restorecross", "btn_modifycross", "btn_clearformula", "btn_restoreformula", "btn_modifyformula", "btn_yearvar", "btn_stylefill", "bar_formulaview", "btn_restacctformula", "btn_extdatacalsetting", "btn_extendareasetting"});
    }

    // Releases the template lock when any holder value is cached.
    private void releaseOldMutexLock() {
        String mutexHolder = getPageCache().get("pageCache_oldMutexKey");
        if (mutexHolder != null) {
            String opDesc = ResManager.loadKDString("修改", "MultiViewTemplateProcess_62", "fi-bcm-formplugin", new Object[0]);
            MutexServiceHelper.release(this.getMutexKey(), "bcm_templateentity", opDesc);
        }

    }

    // Page release frees the template lock.
    @Override
    public void pageRelease(EventObject e) {
        this.releaseOldMutexLock();
    }

    @Override
    public IClientViewProxy getClientViewProxy() {
        return this.getView().getService(IClientViewProxy.class);
    }

    /**
     * 处理标记（取消标记）变动的数据。
     */
    @Override
    public void dealMsg(CommandParam com) {
        // changeMark message: each position from the returnpositioninfo cache is compared with the
        // equal position of the current model; locks and marks move from old to new, members in
        // the new area are cleared except start-cell members, which are removed along the float
        // direction, and the message's spread model is cached.
        if("changeMark".equals(com.getOperation())) { //取消标记
            String returnpositioninfo = getPageCache().get("returnpositioninfo");
            SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(returnpositioninfo);
            // 找到区域对应的 PositionInfo 及其上一次的 PositionInfo
            PositionInfo current_positioninfo;
            PositionInfo last_positioninfo;
            for (PositionInfo ps : spreadManager.getAreaManager().getPostionInfoSet()) {
                current_positioninfo = null;
                last_positioninfo = null;
                if (null != ps) {
                    current_positioninfo = ps;
                }
                SpreadManager lastsm = getSpreadModel();
                for (PositionInfo pif : lastsm.getAreaManager().getPostionInfoSet()) {
                    if (null != pif && pif.equals(current_positioninfo)) {
                        last_positioninfo = pif;
                        break;
                    }
                }

                // 去除锁定
                TemplateFloatUtil.setFloatAreaCellLock(getView(), "template_spread", current_positioninfo, last_positioninfo);

                //上一次的区域，把标记去掉
                if(last_positioninfo != null) {
                    MarkSpecialCell.markSpecialCells(last_positioninfo, false, getView(), "template_spread");
                }
                SpreadManager sm = (SpreadManager) com.getParam().get(0);

                if (null != current_positioninfo) { // 标记当前区域，并移除区域内单元格对应的成员
                    MarkSpecialCell.markSpecialCells(current_positioninfo, true, getView(), "template_spread");
                    List<Map<String, Object>> lockCells = TemplateFloatUtil.getAbountCells(current_positioninfo);
                    Sheet sheet = sm.getBook().getSheet(0);
                    String startpoint = current_positioninfo.getStartPosition();
                    for (Map<String, Object> m : lockCells) {
                        int r = (int) m.get("r");
                        int c = (int) m.get("c");
                        String point = ExcelUtils.xy2Pos(c, r);
                        if (startpoint.equals(point)) { // 找到开始格，移除掉该格子里面对应的成员。
                            TemplateFloatUtil.removeStartPointMem(sheet.getCell(r, c), getAreaByStratpoint(startpoint), current_positioninfo.getBasePoints().get(0).isDirectHoriz());
                            sheet.getCell(r, c).removeUserObject("cross_nums");
                            continue;
                        } else if (null != sheet.getCell(r, c).getMemberFromUserObject()) {
                            sheet.getCell(r, c).getMemberFromUserObject().clear();
                            sheet.getCell(r, c).removeUserObject("cross_nums");
                        }
                    }
                }
                cacheSpreadModel(sm);
            }
        }
    }

    // Area entry whose start equals the text; throws if none.
    private AreaRangeEntry getAreaByStratpoint(String sp) {
        for (AreaRangeEntry ar : getTemplateModel().getAreaRangeEntries()) {
            if (ar.getStartPosition().equals(sp)) {
                return ar;
            }
        }
        throw new KDBizException(ResManager.loadKDString("找不到区域","MultiViewTemplateProcess_64","fi-bcm-formplugin",new Object[0]));
    }

    /**
     * 将模板中期初维度设置保存到DB
     */
    private void saveBopOfTemplate(long templateId) {
        // Replaces the template's beginning-period rows: per area, every change-type category
        // times every account from row and column entries gives one row. Example: 2 categories and
        // 3 accounts give 6 rows.
        QFilter filter = new QFilter("model", "=", getModelId());
        filter.and(new QFilter("template", "=", templateId));
        DeleteServiceHelper.delete("bcm_beginperioddims", new QFilter[]{filter});
        getTemplateModel().getAreaRangeEntries().forEach(
                e -> {
                    Set<String> changeTypes = new HashSet<>();
                    Set<Long> accountIds = new HashSet<>();
                    e.getRowDimEntries().forEach(r -> {setAreaRangeValue(changeTypes, accountIds, r);});
                    e.getColDimEntries().forEach(c -> {setAreaRangeValue(changeTypes, accountIds, c);});
                    if(changeTypes.size() > 0 && accountIds.size() > 0) {
                        List<DynamicObject> beginPeriodDims = new ArrayList<>();
                        changeTypes.forEach(changeTyp -> accountIds.forEach(accountId -> {
                            DynamicObject beginPeriodDim = BusinessDataServiceHelper.newDynamicObject("bcm_beginperioddims");
                            beginPeriodDim.set("model", getModelId());
                            beginPeriodDim.set("template", templateId);
                            beginPeriodDim.set("changetype", changeTyp);
                            beginPeriodDim.set("account", accountId);
                            beginPeriodDims.add(beginPeriodDim);
                        }));
                        SaveServiceHelper.save(beginPeriodDims.toArray(new DynamicObject[0]));
                    }
                }
        );
    }

    // Account members add ids; change-type members map to BOP, current-period or full-year
    // categories when the model has a change-type dimension; other members are ignored.
    private void setAreaRangeValue(Set<String> changeTypes, Set<Long> accountIds, MembSettingBaseDetail cell) {
        String dimNum = cell.getDimension().getNumber();
        if(PresetConstant.ACCOUNT_DIM.equals(dimNum)) {
            cell.getMembers().forEach(m -> accountIds.add(m.getId()));
        }
        else if (PresetConstant.CHANGETYPE_DIM.equals(dimNum)) {
            cell.getMembers().forEach(m -> {
                if(MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(getModelId()))) {
                    if("BOP".equals(m.getNumber()))
                        changeTypes.add(CvtInfluenceConvertor.ChangeTypeSort.BOP.getValue());
                    else if("CPIncrease".equals(m.getNumber()) || "CPDecrease".equals(m.getNumber()) || "CPTraDif".equals(m.getNumber()))
                        changeTypes.add(CvtInfluenceConvertor.ChangeTypeSort.CPCHANGES.getValue());
                    else if("FYIncrease".equals(m.getNumber()) || "FYDecrease".equals(m.getNumber()) || "FYTraDif".equals(m.getNumber()))
                        changeTypes.add(CvtInfluenceConvertor.ChangeTypeSort.FYCHANGES.getValue());
                }
            });
        }
    }



    // Sets the model cell's formula and queues the same change for one client call.
    private void formulaSetting(int r, int c, String formula, List<Map<String, Object>> cellValues) {
        Cell cell = getEffectiveSheet().getCell(r, c);
        cell.setFormula(formula);

        Map<String, Object> formulaPackage = new HashMap<>();
        formulaPackage.put(SpreadProperties.SetFormulaMethod.R.k(), r);
        formulaPackage.put(SpreadProperties.SetFormulaMethod.C.k(), c);
        formulaPackage.put(SpreadProperties.SetFormulaMethod.F.k(), formula);
        cellValues.add(formulaPackage);
    }

    // Shortcut target: opens template sync; the chosen mode returns to closedCallBack.
    public void syncFormulas() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_sync_template");
        param.setCaption(ResManager.loadKDString("模板同步","MultiViewTemplateProcess_72","fi-bcm-formplugin",new Object[0]));
        param.setCloseCallBack(new CloseCallBack(this, "bcm_sync_template"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }

    public void doSyncByModel() {
        new TemplateVerification(this, "template_spread").syncAreaRangeByModel();
    }

    public void doSyncFormulasBySample(String json) {
        new TemplateVerification(this, "template_spread").syncFormulasBySample(json);
    }

    public void doSyncValueAndMember(String json) {
        new TemplateVerification(this, "template_spread").doSyncValueAndMember(json);
    }

    // Shortcut target: opens the configuration list in a new main tab.
    public void lookBackgroundConfig() {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("bcm_configsetting");
        param.setShowTitle(true);
        param.setCustomParam("isBackParam", "true");
        param.setCaption(ResManager.loadKDString("后台参数设置列表","AbstractMultiReportPlugin_4","fi-bcm-formplugin",new Object[0]));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

    /**
     * 添加单元格公式之前，给sheet里带公式的单元格添加唯一标识
     * 将新添加的单元格公式信息转化为dy返回
     */
    protected DynamicObject[] addSpreadManageCellId(SpreadManager sm, long templateId){
        //map的key是cellId，value是单元格坐标和单元格公式内容组成的Pair
        Map<Integer, Pair<String, String>> cellAndFormula = new HashMap<>();
        // Numbers formula cells only when the sheet has no mcid yet: ids from 1 in iteration
        // order, highest kept as mcid, e.g. three cells give 1 to 3. An already numbered sheet
        // returns an empty array.
        Sheet sheet = sm.getBook().getSheet(0);
        AtomicInteger cellId = new AtomicInteger();
        //添加cellId标识
        if(sheet.getUserObject().get("mcid") == null){
            sheet.iteratorCells(cell -> {
                if (cell.hasFormula()){
                    String coordinate = cell.getRow() + "|" + cell.getCol();
                    cell.getUserObject().put("cid",cellId.incrementAndGet());
                    Pair<String, String> pair = new Pair<>(coordinate, cell.getFormula());
                    cellAndFormula.put((Integer) cell.getUserObject().get("cid"),pair);
                }
            });
            sheet.putUserObject("mcid", cellId.get());
        }
        if(cellAndFormula.size() == 0){
            return new DynamicObject[0];
        }
        //将信息添加到dy
        long modelId = getModelId();
        DynamicObject[] cellFormulas = new DynamicObject[cellAndFormula.size()];
        int index = 0;
        long userId = getUserId();
        for (Integer cell : cellAndFormula.keySet()) {
            createCellFormulaDy(templateId, " ", cellAndFormula, modelId, index, userId,
                    cellFormulas, cell);
            index ++;
        }
        return cellFormulas;
    }

    /**
     * 获取所有需要生成的单元格公式的数据对象。
     */
    protected DynamicObject[] getAllCellFormulasDy(SpreadManager sm, long templateId, String orgNumber,
                                                   List<Integer> changeFormulaCellIds) {
        // Builds rows for every formula cell and caches the spread, since numbering changed cell
        // user objects.
        Sheet sheet = sm.getBook().getSheet(0);
        //添加cell标识并缓存起来
        Map<Integer, Pair<String, String>> allCellAndFormulas =
                getAllCellFormulas(sheet, changeFormulaCellIds);
        //将信息添加到dy
        long modelId = getModelId();
        DynamicObject[] allCellFormulasDy = new DynamicObject[allCellAndFormulas.size()];
        int index = 0;
        long userId = getUserId();
        for (Integer id : allCellAndFormulas.keySet()) {
            createCellFormulaDy(templateId, orgNumber, allCellAndFormulas, modelId, index, userId,
                    allCellFormulasDy, id);
            index ++;
        }
        cacheSpreadModel(sm);
        return allCellFormulasDy;
    }

    /**
     * 获取所有带公式的cell，并记录带 c_f 标识（公式被修改）的已有cell的id
     */
    private Map<Integer, Pair<String, String>> getAllCellFormulas(Sheet sheet,
                                                                 List<Integer> changeFormulaCellIds){
        // First save numbers formula cells from 1. Later saves continue from mcid: new formula
        // cells get the next id, e.g. mcid 5 gives 6; existing ones keep theirs and, if marked
        // c_f, join changeFormulaCellIds. c_f is then removed and mcid updated. Coordinates are
        // row|col.
        Map<Integer, Pair<String, String>> allCellAndFormula = new HashMap<>();
        AtomicInteger cellId = new AtomicInteger();
        if(sheet.getUserObject().get("mcid") == null){// 首次保存单元格公式
            sheet.iteratorCells(cell -> {
                if (cell.hasFormula()){
                    String coordinate = cell.getRow() + "|" + cell.getCol();
                    cell.getUserObject().put("cid", cellId.incrementAndGet());
                    Pair<String, String> pair = new Pair<>(coordinate, cell.getFormula());
                    allCellAndFormula.put((Integer) cell.getUserObject().get("cid"), pair);
                    cell.getUserObject().remove("c_f");
                }
            });
        }else{// 非首次保存单元格公式
            cellId.set(Integer.parseInt(sheet.getUserObject().get("mcid").toString()));
            sheet.iteratorCells(cell -> {
                if (cell.hasFormula()){
                    Object templateCellId = cell.getUserObject().get("cid");
                    Pair<String, String> pair = new Pair<>(cell.getRow() + "|" + cell.getCol(), cell.getFormula());
                    if(templateCellId == null){// 新增的cell
                        cell.getUserObject().put("cid", cellId.incrementAndGet());
                        allCellAndFormula.put(cellId.get(),pair);
                    }else{
                        allCellAndFormula.put((Integer) templateCellId, pair);
                        Object isChangeFormula = cell.getUserObject().get("c_f");
                        if(isChangeFormula != null && Boolean.parseBoolean(isChangeFormula.toString())){
                            //记录被修改了单元格公式的id
                            changeFormulaCellIds.add((Integer)templateCellId);
                        }
                    }
                }
                cell.getUserObject().remove("c_f");
            });
        }
        sheet.putUserObject("mcid", cellId.get());
        return allCellAndFormula;
    }

    /**
     * dy单元格公式信息
     */
    private void createCellFormulaDy(long templateId, String orgNumber, Map<Integer, Pair<String, String>> addCellAndFormula, long modelId, int index, long userId, DynamicObject[] addCellFormulas, Integer id) {
        // Fills slot index with a bcm_cellformula row: cell id, formula, org number, model,
        // template, coordinate and modifier.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_cellformula");
        dynamicObject.set("cell", id);
        dynamicObject.set("formula", addCellAndFormula.get(id).p2);
        dynamicObject.set("orgnumber", orgNumber);
        dynamicObject.set("model", modelId);
        dynamicObject.set("template", templateId);
        dynamicObject.set("coordinate", addCellAndFormula.get(id).p1);
        // 存储修改人id
        dynamicObject.set("modifier", userId);
        addCellFormulas[index] = dynamicObject;
    }

    /**
     * 清空单元格公式。
     */
    public void clearCellFormula() {
        // Context-menu target: clears selected formulas that JudgeNeedClearFormula returns,
        // updates client and cache, and flags formulaedit so closing asks to save.
        if(getFormCustomParam("read") == null) { //区分只读非只读
            Sheet sheet = getEffectiveSheet();
            SpreadSelector selector = getSpreadSelector();
            List<Map<String, Integer>> selections = selector.getSelections();
            List<Map<String, Object>> cellFormulas = JudgeNeedClearFormula(sheet, selector, selections, null);
            if (cellFormulas.size() > 0) {
                SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "template_spread", cellFormulas);
                cacheSpreadModel();
                //设置修改公式后缓存标识
                getPageCache().put("formulaedit", "true");
            }
        }
    }

    /**
     * 获取页面维度信息
     */
    public String getPageDimension() {
        // Page dimensions as a JSON list of id, number, member entity and data entity; an empty
        // list when none.
        List<PageDimensionEntry> list = getTemplateModel().getPageDimensionEntries();
        List<Map<String, String>> pageDimensions = new ArrayList<>();
        if(kd.bos.orm.util.CollectionUtils.isEmpty(list)){
            return JacksonUtils.toJson(pageDimensions);
        }
        list.forEach(e->{
            Map<String, String> map = new HashMap<>();
            map.put("dim_id", String.valueOf(e.getDimension().getId()));
            map.put("dim_number", e.getDimension().getNumber());
            map.put("memberentitynumber", e.getDimension().getMemberEntityNumber());
            map.put("dataentitynumber", e.getDimension().getDataEntityNumber());
            pageDimensions.add(map);
        });
        return JacksonUtils.toJson(pageDimensions);
    }
}
