/*
 * Drives a batch export of consolidation reports: the form collects scenario, year and period
 * range, currency, a report-data scheme, report statuses, template and organization entries and
 * file and sheet naming rules, and can store them as plan details and per-user naming rules, where
 * plan -1 means no plan. The page cache carries state between events, such as planId,
 * planDetailId, ruleId, the rule selections and the downloaded flag. On confirm,
 * initAndRefreshSpeadReport validates the form and copies it into fields. ExportServiceConstructor
 * then builds a ReportMultiExportService from this plugin through its getters. The service runs as
 * a realtime job whose close callback reaches taskCompleteCallback.
 */
package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.FileInfo;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;

/**
 * Relies on inherited members that are not declared in this class, such as getModelId, getUserId,
 * toByteSerialized, deSerializedBytes, addClickListeners, initSingleMemberF7, asMapF7toType, isRPT
 * and writeLog. Rule lists kept in the page cache are written with toByteSerialized and read back
 * with deSerializedBytes, so both sides must use the same pair.
 */
public class ReportMultiExportPlugin extends AbstractBaseFormPlugin {

	/**
	 * Separator for year-period keys. initAllFYPeriodPair writes the same character literally when
	 * it builds keys such as yearNumber|periodNumber, so both must change together.
	 */
	protected static final String SPLITSTR = "|";
	/**
	 * Page cache keys. SHEETRULE and FILERULE hold the chosen rule numbers joined with the joiner,
	 * for example yearname_periodname_orgnumber. The two SELECT keys hold the same list
	 * serialized, so the rule dialog and bindUserSelectData can restore it as a List.
	 */
	protected static final String SHEETRULE = "sheetrule";
	protected static final String FILERULE = "filerule";
	protected static final String SHEETRULESELECT = "sheetruleselect";
	protected static final String FILERULESELECT = "fileruleselect";
	protected static final String EXPORTSETTING = "EXPORTSETTING";
	/**
	 * Page cache key for the integration scheme chosen in the schemename combo. propertyChanged
	 * writes it and getIsSchemeId reads it back.
	 */
	protected static final String ISSCHEMEID = "isschemeid";
	protected static final String CURRENCY = "currency";
	protected static final String START_YEAR = "startyear";
	protected static final String END_YEAR = "endyear";
	/**
	 * Key of the period control most recently fetched through onGetControl, either startperiod or
	 * endperiod. getPeriodLogo returns it, so the value follows whichever period control was
	 * requested last.
	 */
	protected String periodKey = "startperiod";
	/**
	 * F7 keys that initialize registers as single-member selectors of type LEAF. initDataModel
	 * maps the same keys to their dimension numbers in the f7Key2Dim cache entry.
	 */
	protected static final List<String> dimKeys = Lists.newArrayList(new String[] { "scenario",
			START_YEAR, "startperiod", END_YEAR, "endperiod", CURRENCY });
	/**
	 * Checkbox fields for report statuses. setAllCheckbox builds its keys as box_ plus each
	 * ReportStatusEnum number, so these names and the enum numbers must stay aligned. setCheckbox
	 * silently skips any key the entity does not have.
	 */
	protected static final String BOX_UNWEAVE = "box_unweave";
	protected static final String BOX_WEAVING = "box_weaving";
	protected static final String BOX_COMPLETE = "box_complete";
	protected static final String BOX_COMMIT = "box_commit";
	protected static final String BOX_BACK = "box_back";
	protected static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	protected static final String MODEL = "model";
	protected static final String NUMBER = "number";
	protected static final String FORMULA = "formula";
	protected static final String VALUE = "value";
	protected static final String ORG_ENTRY = "orgentry";
	protected static final String ORG_NUMBER = "org_number";
	/**
	 * Used three ways: as label control keys, as page cache keys for the label text that plans
	 * store as sheetname and filename, and as close-callback action ids that closedCallBack routes
	 * to setClickLable.
	 */
	protected static final String SHEET_CLICK = "sheetclick";
	protected static final String FILE_CLICK = "fileclick";

	protected static final String CONNECT_STR = "connectstr";
	protected static final String REPORT_ENTRY = "reportentry";

	protected static final String SCHEME_NAME_COMBOITEM = "schemename";

	protected static final String FILE_ADDRESS = "fileaddress";

	/**
	 * Audit trail and process members resolved for each export by initAuditMember and
	 * initProcessMember, and read through getAudittrial and getProcess.
	 */
	protected DynamicObject audittrial;
	protected DynamicObject process;

	/**
	 * Scenario member resolved by initSceneDy. It is loaded from scene_view only while still null,
	 * so a later export on the same plugin instance reuses it unless the report-data scheme
	 * supplies a scenario.
	 */
	protected DynamicObject scene;
	protected DynamicObject cyDy;
	
	/**
	 * Maps currency number to member and is filled by initCurrencyDy on every export. put
	 * overwrites entries with the same number, so repeated exports do not add duplicates.
	 */
	protected Map<String, DynamicObject> cyNumber2Dy = new HashMap<>(16);

	protected boolean isFloat = false;
	
	protected boolean isSaveByDim = false;

	/**
	 * Fallback naming rules, used when no rule is saved or its rule field is empty.
	 * bindUserSelectData joins the sheet default with an empty joiner, giving reportname, and the
	 * file default with an underscore, giving yearname_periodname_orgnumber.
	 */
	protected List<String> sheetDefaultRuleNumbers = Lists.newArrayList(new String[] { "reportname" });

	protected List<String> fileDefaultRuleNumbers = Lists.newArrayList(new String[] { "yearname", "periodname",
			"orgnumber" });

	protected Table<String, Long, Long> srcTmp2RightId = HashBasedTable.create();

	/**
	 * Target directory for integration-scheme exports. It is set only when excelfiletype is 3, and
	 * only after it passes the Windows path check in initAndRefreshSpeadReport.
	 */
	protected String fileAddress;
	
	/**
	 * Whether the exported files are packed into one download.
	 */
	public boolean isPackDownload = false;

	/**
	 * Whether the export targets a JQ integration scheme.
	 */
	protected boolean isExportINI = false;

	/**
	 * Page cache flag that keeps a finished task from being handled twice.
	 */
	private static final String DOWNLOADED = "downloaded";

	/**
	 * Registers click listeners for the two naming labels, the confirm button, the
	 * filter-dimension field and the scheme combo. click sends every key other than bar_confirm
	 * and filterdim to the naming-rule dialog. Toolbar items go to itemClick.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(SHEET_CLICK, FILE_CLICK, "bar_confirm", "filterdim", SCHEME_NAME_COMBOITEM);
		addItemClickListeners("toolbarap");

	}

	/**
	 * Maps an excel file type index to a file suffix. getSuffix(1) returns xlsx and getSuffix(0)
	 * returns xls. Any index without a match, such as 5, also falls back to xls.
	 */
	public enum FileSuffixEnum {
		XLS("xls", 0), XLSX("xlsx", 1);

		String suffix;
		int index;

		private FileSuffixEnum(String suffix, int index) {
			this.suffix = suffix;
			this.index = index;
		}

		public static String getSuffix(int index) {
			for (FileSuffixEnum value : FileSuffixEnum.values()) {
				if (value.index == index) {
					return value.suffix;
				}
			}
			return FileSuffixEnum.XLS.suffix;
		}

	}

	/**
	 * Registers SpreadDataModel as the view's ISpreadAction service. Also sets up a single-member
	 * F7 selector for every key in dimKeys, each typed LEAF.
	 */
	@Override
	public void initialize() {
		super.initialize();

		this.getView().addService(ISpreadAction.class, new SpreadDataModel(this));

		Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
		asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);

		initSingleMemberF7(map);
	}

	/**
	 * Loads the current user's default plan for this model and export type. The export type is 1
	 * when the form is opened from a workpaper and 0 otherwise. The form is then filled either
	 * from that plan or from defaults and the caller's parameters.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.getView().setVisible(Boolean.FALSE, new String[] { SCHEME_NAME_COMBOITEM });
		this.getPageCache().put("KEY_MODEL_ID", String.valueOf(getModelId()));
		this.getModel().setValue(MODEL, getModelId());
		QFilter filter = new QFilter(MODEL, QCP.equals, getModelId());
		filter.and(new QFilter("user", QCP.equals, LongUtil.toLong(RequestContext.get().getUserId())));
		filter.and(new QFilter("isdefaultplan", QCP.equals, Boolean.TRUE));
		filter.and(new QFilter("exporttype", QCP.equals, this.isFromWorkPaper() ? "1" : "0"));
		DynamicObject defaultPlan = BusinessDataServiceHelper.loadSingle("bcm_batchexportplan", "id,plan",
				new QFilter[] { filter });

		// Runs before any plan data is applied, so the reportdata combo items, the cached
		// report-data scheme and the default currency already exist. initData then overwrites
		// currency and reportdata with the plan's values.
		initDataScheme();

		if (defaultPlan != null) {
			// planId identifies the plan header and later decides in openBillShowView whether
			// bar_plansave edits that header. The detail id goes to initData, which caches it as
			// planDetailId.
			this.getPageCache().put("planId", String.valueOf(defaultPlan.getPkValue()));
			String planDetailId = String.valueOf(defaultPlan.getDynamicObject("plan").getPkValue());
			initData(planDetailId);
			this.getView().updateView();
		} else {
			// Without a default plan: scenario, year and period come from the caller's parameters,
			// and every status box is checked. Data unit defaults to 1 with scale disabled. The
			// entries come from the org and selecttemplate parameters, and the naming rules stored
			// for plan -1 are restored.
			initFilterControl();
			this.getModel().setValue("dataunit", Character.valueOf('1'));
			this.getView().setEnable(Boolean.FALSE, new String[] { "scale" });
			initEntry();
			bindUserSelectData();
		}

		// The defined number and defined name columns of the report entry are shown only on the
		// bcm_reportlistmultiexport form.
		if (!this.getView().getFormShowParameter().getFormId().equalsIgnoreCase("bcm_reportlistmultiexport")) {
			this.getView().setVisible(false, new String[] { "definednumber", "definedname" });
		}

		// For workpaper and RPT exports, option 3 (the integration-scheme export) is removed from
		// excelfiletype, so type 3 handling in propertyChanged and initAndRefreshSpeadReport
		// cannot be reached from here. Workpaper exports also hide style, filter and several
		// panels.
		if (this.isFromWorkPaper() || isRPT()) {

			ComboEdit comboEdit = (ComboEdit) this.getControl("excelfiletype");
			List<ValueMapItem> comboItems = ((ComboProp) comboEdit.getProperty()).getComboItems();
			List<ComboItem> items = new ArrayList<>(comboItems.size());
			for (ValueMapItem item : comboItems) {
				if (!item.getValue().equals("3")) {
					items.add(new ComboItem(item.getName(), item.getValue()));
				}
			}
			comboEdit.setComboItems(items);
			this.getView().updateView("excelfiletype");
			if (this.isFromWorkPaper()) {
				this.getView().setVisible(Boolean.FALSE, new String[] { "flexpanelap4", "flexpanelap6",
						"stylesource", "flexpanelap711", "filterdim" });
			}

		}

	}

	/**
	 * True only when the isFromWorkPaper custom parameter equals the string 1. This flag chooses
	 * export type 1 or 0 for plans and download lists, filters template types, and picks log item
	 * names.
	 */
	public boolean isFromWorkPaper() {
		return this.getFormCustomParam("isFromWorkPaper") != null
				&& "1".equals(this.getFormCustomParam("isFromWorkPaper"));
	}

	public Long getSchemeId() {
		return (Long) this.getView().getFormShowParameter().getCustomParam("cslscheme");
	}

	/**
	 * Returns the cached integration scheme id, or 0 when no scheme has been chosen.
	 */
	public Long getIsSchemeId() {
		return this.getView().getPageCache().get(ISSCHEMEID) == null ? 0
				: Long.parseLong(this.getView().getPageCache().get(ISSCHEMEID));

	}

	/**
	 * Loads a saved export plan detail into the form.
	 * 
	 * @param planDetailId
	 */
	private void initData(String planDetailId) {
		// Scenario, years and periods come from the caller's parameters through initDataModel, not
		// from the plan. The plan supplies currency, report data, status boxes, format options,
		// naming rules and both entries. planDetailId is cached before bindUserSelectData runs,
		// because that method selects the naming rule by it.
		initDataModel();
		this.getPageCache().put("planDetailId", planDetailId);
		IDataModel model = this.getModel();
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(planDetailId, "bcm_batchexportplandetail");
		model.setValue("currentplan", dynamicObject.get("name"));
		model.setValue(CURRENCY, dynamicObject.get(CURRENCY));

		// The bare codes 0, 1 and 2 are shown as ERpt#ATTotal, the same value initDataScheme
		// prefers. Any other stored value is used unchanged.
		if (dynamicObject.get("reportdata").equals("0") || dynamicObject.get("reportdata").equals("1")
				|| dynamicObject.get("reportdata").equals("2")) {
			model.setValue("reportdata", "ERpt#ATTotal");
		} else {
			model.setValue("reportdata", dynamicObject.get("reportdata"));
		}

		model.setValue("box_all", dynamicObject.get("box_all"));
		model.setValue(BOX_UNWEAVE, dynamicObject.get(BOX_UNWEAVE));
		model.setValue(BOX_WEAVING, dynamicObject.get(BOX_WEAVING));
		model.setValue(BOX_COMPLETE, dynamicObject.get(BOX_COMPLETE));
		model.setValue(BOX_COMMIT, dynamicObject.get(BOX_COMMIT));
		model.setValue(BOX_BACK, dynamicObject.get(BOX_BACK));
		model.setValue("excelfiletype", dynamicObject.get("excelfiletype"));
		model.setValue("dataunit", dynamicObject.get("dataunit"));
		model.setValue("scale", dynamicObject.get("scale"));
		// The stored boolean becomes the radio value 1 (apply scale) or 2 (do not), matching
		// isDealScale. The scale field is enabled only when scale is applied.
		model.setValue("isdealscalegroup", dynamicObject.getBoolean("isdealscale") ? "1" : "2");
		model.setValue("pack_download", dynamicObject.get("pack_download"));
		model.setValue("stylesource", dynamicObject.get("stylesource"));
		model.setValue("floatdisplay", dynamicObject.get("floatdisplay"));
		this.getView().setEnable(dynamicObject.getBoolean("isdealscale"), new String[] { "scale" });
		bindUserSelectData();

		DynamicObjectCollection reportEntry = dynamicObject.getDynamicObjectCollection(REPORT_ENTRY);
		DynamicObjectCollection orgEntry = dynamicObject.getDynamicObjectCollection(ORG_ENTRY);

		bindEntry(dynamicObject, reportEntry, REPORT_ENTRY, "report_number");
		bindEntry(dynamicObject, orgEntry, ORG_ENTRY, ORG_NUMBER);

	}

	/**
	 * Caches the F7-key-to-dimension map, serialized, under f7Key2Dim. Then presets scenario,
	 * start and end year, and start and end period from the caller's custom parameters. A
	 * parameter is used only when it is a Long, so other types leave the field untouched. Start
	 * and end receive the same member, which gives a one-period range.
	 */
	private void initDataModel() {
		Map<String, String> f7Key2Dim = new HashMap<>();
		f7Key2Dim.put(START_YEAR, DimTypesEnum.YEAR.getNumber());
		f7Key2Dim.put("startperiod", DimTypesEnum.PERIOD.getNumber());
		f7Key2Dim.put(END_YEAR, DimTypesEnum.YEAR.getNumber());
		f7Key2Dim.put("endperiod", DimTypesEnum.PERIOD.getNumber());
		f7Key2Dim.put("scenario", "scenario");
		f7Key2Dim.put(CURRENCY, DimTypesEnum.CURRENCY.getNumber());
		this.getPageCache().put("f7Key2Dim", toByteSerialized(f7Key2Dim));
		String selectProperties = "id,number,name,dimension.membermodel";
		Object sceneId = this.getView().getFormShowParameter().getCustomParam("scenario");
		Object yearId = this.getView().getFormShowParameter().getCustomParam("year");
		Object periodId = this.getView().getFormShowParameter().getCustomParam("period");
		if (sceneId instanceof Long) {
			DynamicObject scene = BusinessDataServiceHelper.loadSingle(sceneId, "bcm_scenemembertree", selectProperties);
			this.getModel().setValue("scenario", scene);
		}

		if (yearId instanceof Long) {
			DynamicObject year = BusinessDataServiceHelper.loadSingle(yearId, "bcm_fymembertree", selectProperties);
			this.getModel().setValue(START_YEAR, year);
			this.getModel().setValue(END_YEAR, year);
		}
		if (periodId instanceof Long) {
			DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bcm_periodmembertree",
					selectProperties);
			this.getModel().setValue("startperiod", period);
			this.getModel().setValue("endperiod", period);
		}
	}

	/**
	 * Whether the chosen decimal scale is applied.
	 * 
	 * @return
	 */
	private boolean isDealScale() {
		String key = (String) this.getModel().getValue("isdealscalegroup");
		return "1".equals(key);
	}

	/**
	 * Replaces the rows of entryName with those stored in dynamicObject. Values are written inside
	 * beginInit and endInit, and the grid is refreshed once. For report rows, the stored filterdim
	 * JSON is kept in filterdimdata and turned into readable text for the filterdim column.
	 */
	private void bindEntry(DynamicObject dynamicObject, DynamicObjectCollection entryEntity, String entryName,
			String entryNumber) {
		IDataModel model = this.getModel();
		DynamicObjectCollection entryNews = dynamicObject.getDynamicObjectCollection(entryName);
		model.deleteEntryData(entryName);
		if (entryNews.size() > 0) {
			model.beginInit();
			model.batchCreateNewEntryRow(entryName, entryNews.size());
			for (int j = 0; j < entryNews.size(); j++) {
				model.setValue(entryNumber, entryNews.get(j).get(entryNumber), j);
				if (ORG_ENTRY.equals(entryName)) {
					model.setValue("membrange", entryNews.get(j).get("membrange"), j);
				} else if (REPORT_ENTRY.equals(entryName)) {
					model.setValue("definednumber", entryNews.get(j).get("definednumber"), j);
					model.setValue("definedname", entryNews.get(j).get("definedname"), j);
					model.setValue("filterdimdata", entryNews.get(j).getString("filterdim"), j);
					// Each dimension becomes its name, a colon, then each member name followed by
					// a comma; the last character is then replaced with a semicolon. Example:
					// [{name:Account, members:[{name:A},{name:B}]}] gives Account:A,B; while a
					// dimension with no members gives Account; because the colon is the character
					// replaced.
					JSONArray dims = (JSONArray) JSONObject.parse(String.valueOf(entryNews.get(j).getString("filterdim")));
					StringBuilder sb = new StringBuilder();
					if (dims != null) {
						for (Object dim : dims) {
							JSONObject dimObj = (JSONObject) dim;
							sb.append(dimObj.getString("name"));
							sb.append(":");
							JSONArray membs = dimObj.getJSONArray("members");
							if (membs != null) {
								for (Object memb : membs) {
									JSONObject membObj = (JSONObject) memb;
									sb.append(membObj.getString("name"));
									sb.append(",");
								}
							}
							sb.setCharAt(sb.length() - 1, ';');
						}
					}
					this.getModel().setValue("filterdim", sb.toString(), j);

				}

			}
			model.endInit();
			this.getView().updateView(entryName);
		}

	}

	/**
	 * Restores the file and sheet naming rules saved for the current user and plan.
	 */
	public void bindUserSelectData() {

		// Finds the naming rule by the cached ruleId when there is one, otherwise by user and plan
		// detail, using plan -1 when no plan is loaded. A found rule fills the page cache and both
		// labels. Without one, the default rules and default label texts are cached.
		String userId = RequestContext.getOrCreate().getUserId();
		String planDetailId = this.getPageCache().get("planDetailId");
		String ruleId = this.getPageCache().get("ruleId");
		QFilter filter = new QFilter("user", QCP.equals, Long.parseLong(userId));
		if (planDetailId != null) {
			filter.and(new QFilter("plan", QCP.equals, LongUtil.toLong(planDetailId)));
		} else {
			filter.and(new QFilter("plan", QCP.equals, -1));
		}

		DynamicObject dy = null;
		if (ruleId == null) {
			dy = BusinessDataServiceHelper.loadSingle("bcm_exportfilenamerule",
					"user,excelfiletype,filerule,sheetrule,filename,sheetname,fixvalue,sheetfixvalue,connectstr,sheetconnectstr,plan", new QFilter[] { filter });
		} else {
			dy = BusinessDataServiceHelper.loadSingle(ruleId, "bcm_exportfilenamerule");
		}

		Label sheetclicklabel = this.getView().getControl(SHEET_CLICK);
		Label fileclicklabel = this.getView().getControl(FILE_CLICK);

		if (dy != null) {
			Map<String, String> map = new HashMap<>(16);
	
			String filerule = dy.getString(FILERULE);
			String sheetrule = dy.getString(SHEETRULE);
	
			String joiner = dy.getString(CONNECT_STR);
			String sheetjoiner = dy.getString("sheetconnectstr");
			// A saved rule stores its rule numbers as a serialized list, and an empty field falls
			// back to the defaults. Example: numbers [yearname, orgnumber] with joiner - are
			// cached as yearname-orgnumber, and the serialized list goes under the SELECT key.
			List<String> filerules = StringUtils.isEmpty(filerule) ? fileDefaultRuleNumbers
					: (List<String>) deSerializedBytes(filerule);
	
			List<String> sheetrules = StringUtils.isEmpty(sheetrule) ? sheetDefaultRuleNumbers
					: (List<String>) deSerializedBytes(sheetrule);
	
			map.put(FILERULE,
					StringUtils.isEmpty(filerule) ? String.join("_", fileDefaultRuleNumbers) : String.join(joiner, filerules));
			map.put(SHEETRULE,
					StringUtils.isEmpty(sheetrule) ? String.join("", sheetDefaultRuleNumbers) : String.join(sheetjoiner, sheetrules));
			
			map.put("fileruletxt", StringUtils.isEmpty(dy.getString("fixvalue")) ?"":dy.getString("fixvalue"));
			map.put("sheetruletxt", StringUtils.isEmpty(dy.getString("sheetfixvalue")) ?"":dy.getString("sheetfixvalue"));

			map.put(FILERULESELECT,
					StringUtils.isEmpty(filerule) ? toByteSerialized(fileDefaultRuleNumbers) : toByteSerialized(filerules));
			map.put(SHEETRULESELECT,
					StringUtils.isEmpty(sheetrule) ? toByteSerialized(sheetDefaultRuleNumbers) : toByteSerialized(sheetrules));
	
			map.put(CONNECT_STR, joiner);
			map.put("sheetconnectstr", sheetjoiner);
	
			this.getPageCache().put(map);
			
			// Written inside beginInit and endInit, like the other programmatic updates here.
			// Setting excelfiletype this way does not run the propertyChanged branch that would
			// reset and save the default rules through setLabelName.
			this.getModel().beginInit();
			this.getModel().setValue("excelfiletype", dy.getString("excelfiletype"));
			fileclicklabel.setText(StringUtils.isEmpty(filerule)
					? ResManager.loadKDString("\u8d22\u5e74\u540d\u79f0_\u671f\u95f4\u540d\u79f0_\u7ec4\u7ec7\u7f16\u7801", "ReportMultiExportPlugin_0",
							FI_BCM_FORMPLUGIN, new Object[0])
					: dy.getString("filename"));
			sheetclicklabel.setText(StringUtils.isEmpty(sheetrule)
					? ResManager.loadKDString("\u62a5\u8868\u540d\u79f0", "ReportMultiExportPlugin_1",
							FI_BCM_FORMPLUGIN, new Object[0])
					: dy.getString("sheetname"));
			// The label texts are cached too, because getBatchExportPlanDetail and updatePlan
			// store them in plans as sheetname and filename.
			this.getPageCache().put(SHEET_CLICK,
					StringUtils.isEmpty(sheetrule)
							? ResManager.loadKDString("\u62a5\u8868\u540d\u79f0", "ReportMultiExportPlugin_1",
									FI_BCM_FORMPLUGIN, new Object[0])
							: dy.getString("sheetname"));
			this.getPageCache().put(FILE_CLICK,
					StringUtils.isEmpty(filerule)
							? ResManager.loadKDString("\u8d22\u5e74\u540d\u79f0_\u671f\u95f4\u540d\u79f0_\u7ec4\u7ec7\u7f16\u7801", "ReportMultiExportPlugin_0",
									FI_BCM_FORMPLUGIN, new Object[0])
							: dy.getString("filename"));
			this.getModel().endInit();
		} else {
			fileclicklabel.setText(ResManager.loadKDString("\u8d22\u5e74\u540d\u79f0_\u671f\u95f4\u540d\u79f0_\u7ec4\u7ec7\u7f16\u7801", "ReportMultiExportPlugin_0",
					FI_BCM_FORMPLUGIN, new Object[0]));
			sheetclicklabel.setText(ResManager.loadKDString("\u62a5\u8868\u540d\u79f0", "ReportMultiExportPlugin_1",
					FI_BCM_FORMPLUGIN, new Object[0]));
			this.getPageCache().put(FILERULE, String.join("_", fileDefaultRuleNumbers));
			this.getPageCache().put(SHEETRULE, String.join("", sheetDefaultRuleNumbers));

			this.getPageCache().put("fileruletxt", "");
			this.getPageCache().put("sheetruletxt", "");
			this.getPageCache().put(FILERULESELECT, toByteSerialized(fileDefaultRuleNumbers));
			this.getPageCache().put(SHEETRULESELECT, toByteSerialized(sheetDefaultRuleNumbers));

		}

	}

	/**
	 * Fills the report and organization entries from the parameters passed by the caller.
	 */
	public void initEntry() {

		Long[] orgIds = ((JSONArray) this.getView().getFormShowParameter().getCustomParam("org")).toArray(new Long[0]);
		Object[] tempIds = ((JSONArray) this.getView().getFormShowParameter().getCustomParam("selecttemplate"))
				.toArray();

		Map<Object, DynamicObject> map = TemplateServiceHelper.getTemplates(tempIds);
		if (map.size() > 0) {
			Map<Object, DynamicObject> sortMap = new LinkedHashMap<>(16);
			for (Object id : tempIds) {
				sortMap.put(id, map.get(id));
			}

			EntryGrid reportEntryGrid = this.getView().getControl(REPORT_ENTRY);
			reportEntryGrid.getModel().deleteEntryData(REPORT_ENTRY);
			reportEntryGrid.getModel().batchCreateNewEntryRow(REPORT_ENTRY, sortMap.size());
			initEntryModel("report_number", reportEntryGrid, sortMap.size(), sortMap, null);

		}

		if (orgIds != null && orgIds.length > 0) {

			Map<Object, DynamicObject> orgMap = getBaseOrgMap(orgIds);

			this.getView().setVisible(Boolean.TRUE, new String[] { "cynumber" });
			this.getView().setVisible(Boolean.TRUE, new String[] { "org_ec" });

			EntryGrid orgEntryGrid = this.getView().getControl(ORG_ENTRY);
			orgEntryGrid.getModel().deleteEntryData(ORG_ENTRY);
			orgEntryGrid.getModel().batchCreateNewEntryRow(ORG_ENTRY, orgMap.size());
			initEntryModel(ORG_NUMBER, orgEntryGrid, orgMap.size(), orgMap, null);
			DynamicObjectCollection doc = this.getModel().getEntryEntity(ORG_ENTRY);
			for (DynamicObject value : doc) {
				if(value.getDynamicObject(ORG_NUMBER).getDynamicObject(CURRENCY) == null) {
					continue;
				}
				String cyNumber = value.getDynamicObject(ORG_NUMBER).getDynamicObject(CURRENCY).getString(NUMBER);
				value.set("cynumber", cyNumber);
			}
			this.getView().updateView(ORG_ENTRY);

		}

	}

	/**
	 * Loads organization members by id from the entity member tree, together with their currency
	 * number. Used both for the caller's orgs and for the base member in refreshTempWithJQ.
	 */
	private Map<Object, DynamicObject> getBaseOrgMap(Object[] ids) {
		String selectField = "number,name,isleaf,currency.number";
		return BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", selectField,
				new QFilter[] { new QFilter("id", QCP.in, ids) });
	}

	/**
	 * Sets the default filter state: the caller's scenario, year and period, every status box
	 * checked including box_all, and pack_download off.
	 */
	public void initFilterControl() {

		initDataModel();
		setAllCheckbox(true);
		setCheckbox("box_all", true);
		setCheckbox("pack_download", false);

	}

	/**
	 * Records which period control was requested before the base class handles the request, so
	 * getPeriodLogo returns startperiod or endperiod to match.
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		String key = e.getKey();
		if (key.equals("startperiod") || key.equals("endperiod")) {
			periodKey = key;
		}
		super.onGetControl(e);
	}

	@Override
	public String getPeriodLogo() {
		return this.periodKey;
	}

	/**
	 * Toolbar actions: confirm starts the export, the plan buttons save or list plans once a model
	 * is present, and bar_download opens the list of exported files.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		String planDeatilId = "";

		switch (key) {
		case "bar_confirm":
			// Display settings for numbers: divisor is 10 raised to the data unit, and scaleStr
			// gets one zero per decimal place. Example: dataunit 4 with scale 2 gives divisor
			// 10000 and scaleStr .00. When scale is not applied, scale becomes -1 and scaleStr is
			// not rebuilt.
			viewDataunit = Integer.parseInt(this.getModel().getValue("dataunit").toString());

			boolean isDealScale = isDealScale();
			scale = isDealScale ? ((BigDecimal) this.getModel().getValue("scale")).intValue() : -1;
			divisor = BigDecimal.valueOf(Math.pow(10d, viewDataunit));
			if (scale > 0) {
				scaleStr = ".";
				for (int i = 0; i < scale; i++) {
					scaleStr += "0";
				}
			}
			initAndRefreshSpeadReport();
			IFormView parentView = this.getView().getParentView();
			// A success entry is written to the parent view's operation log only for the print
			// variant of the form.
			if (parentView != null && this.getView().getEntityId().equals("bcm_reportlistmultiprint")) {
				OperationLogUtil.writeOperationLog(parentView, OpItemEnum.MULTIEXPORT.getName(),
						OpItemEnum.PRINTSUCCESS.getName(), getModelId());
			}
			break;
		case "bar_plansave":
			if (!checkData()) {
				return;
			}
			// Save updates the loaded plan detail when there is one, otherwise it saves a new
			// detail. Either way, the plan header form opens with the detail id.
			planDeatilId = this.getPageCache().get("planDetailId");
			if (planDeatilId != null) {
				updatePlan(planDeatilId);
			} else {
				planDeatilId = getNewPlanDetailId();
			}
			openBillShowView("bcm_batchexportplan", "bar_plansave", planDeatilId, true);
			break;
		case "bar_plansaveas":
			if (!checkData()) {
				return;
			}
			// Save as always stores a new detail, even when one is loaded, so the previously
			// loaded plan keeps its own detail.
			planDeatilId = getNewPlanDetailId();
			openBillShowView("bcm_batchexportplan", "bar_plansaveas", planDeatilId, false);
			break;
		case "bar_planlist":
			if (!checkData()) {
				return;
			}
			openListShowView("bcm_planlist", "bar_planlist");
			break;

		case "bar_download":
			// Shows the user's exported files for this model, filtered by creator and by page
			// source type (workpaper or default), so the two kinds of export keep separate lists.
			ListShowParameter showParameter = new ListShowParameter();
			showParameter.setBillFormId("bcm_exporturllist");
			OpenStyle openStyle = showParameter.getOpenStyle();
			openStyle.setShowType(ShowType.Modal);
			StyleCss css = new StyleCss();
			css.setWidth("960");
			css.setHeight("580");
			openStyle.setInlineStyleCss(css);
			showParameter.setMultiSelect(true);
			showParameter.setShowTitle(true);
			showParameter.setLookUp(false);
			showParameter.setCustomParam("modelId", getModelId());
			ArrayList<QFilter> filters = Lists
					.newArrayList(new QFilter[] { new QFilter(MODEL, "=", getModelId()) });
			filters.add(new QFilter("creater", QCP.equals, getUserId()));
			int type = this.isFromWorkPaper() ? ExportPageSourceEnum.WORKPAPER.getIndex() : ExportPageSourceEnum.DEFAULT.getIndex();
			filters.add(new QFilter("type", QCP.equals, Integer.toString(type)));
			showParameter.setCustomParam("ExportPageSource", Integer.toString(type));
			
			showParameter.getListFilterParameter().setQFilters(filters);
			this.getView().showForm(showParameter);
			break;

		default:
			break;
		}
	}

	/**
	 * Saves the form as a new plan detail and caches its id before handling the naming rule. When
	 * no rule is cached, setLabelName reaches saveFileNameRule, which then stores the default
	 * rules under the new plan detail.
	 */
	private String getNewPlanDetailId() {
		String planDetailId = savePlan();
		this.getPageCache().put("planDetailId", planDetailId);
		String ruleId = this.getPageCache().get("ruleId");
		if (ruleId != null) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ruleId, "bcm_exportfilenamerule");
			if (dynamicObject != null) {
				// A rule saved before any plan existed is attached to the new plan, while a rule
				// of another saved plan is copied so that plan keeps its own. ruleId is then
				// dropped so later lookups go by user and plan.
				if (dynamicObject.getLong("plan") > 0) {
					DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("bcm_exportfilenamerule");
					for (String field : "user,excelfiletype,filerule,sheetrule,filename,sheetname,fixvalue,sheetfixvalue,connectstr,sheetconnectstr".split(",")) {
						copy.set(field, dynamicObject.get(field));
					}
					copy.set("plan", planDetailId);
					SaveServiceHelper.save(new DynamicObject[] { copy });
				} else {
					dynamicObject.set("plan", planDetailId);
					SaveServiceHelper.update(dynamicObject);
				}
				this.getPageCache().remove("ruleId");
			}
		} else {
			setLabelName(String.valueOf(this.getModel().getValue("excelfiletype")));
		}
		return planDetailId;
	}

	/**
	 * Checks only that a model is selected. If not, shows an error notification and returns false.
	 */
	private boolean checkData() {
		boolean result = true;
		DynamicObject obj = (DynamicObject) this.getModel().getValue("model");
		if (obj == null) {
			result = false;
			this.getView().showErrorNotification(ResManager.loadKDString(
					"\u8bf7\u5148\u9009\u62e9\u4f53\u7cfb", "ReportMultiExportPlugin_2",
					FI_BCM_FORMPLUGIN, new Object[0]));
		}

		return result;
	}

	/**
	 * Opens the plan header bill modally, passing model, detail id, user, export type and a save
	 * flag. For bar_plansave, a cached planId that still exists is opened for editing. When it no
	 * longer exists, or for save as, a new header is created. The close callback carries the
	 * action id back to closedCallBack.
	 */
	private void openBillShowView(String formId, String actionId, String planDeatilId, boolean isSave) {
		BillShowParameter formShowParameter = new BillShowParameter();
		formShowParameter.setParentPageId(getView().getPageId());
		formShowParameter.setFormId(formId);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCaption(
				ResManager.loadKDString("\u6279\u91cf\u5bfc\u51fa\u65b9\u6848", "ReportMultiExportPlugin_3",
						FI_BCM_FORMPLUGIN, new Object[0]));
		formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
		formShowParameter.setCustomParam(MODEL, getModelId());
		formShowParameter.setCustomParam("planDeatilId", planDeatilId);
		formShowParameter.setCustomParam("userId", RequestContext.get().getUserId());
		formShowParameter.setCustomParam("exporttype", this.isFromWorkPaper() ? "1" : "0");
		formShowParameter.setCustomParam("isSave", isSave ? "1" : "0");

		formShowParameter.setShowTitle(true);
		switch (actionId) {
		case "bar_plansave":
			Object planId = this.getPageCache().get("planId");
			boolean flag = QueryServiceHelper.exists("bcm_batchexportplan", planId);
			if (flag) {
				formShowParameter.setPkId(planId);
				formShowParameter.setStatus(OperationStatus.EDIT);
				formShowParameter.setCustomParam("status", OperationStatus.EDIT);
			} else {
				formShowParameter.setStatus(OperationStatus.ADDNEW);
				formShowParameter.setCustomParam("status", OperationStatus.ADDNEW);
			}
			break;
		case "bar_plansaveas":
			formShowParameter.setStatus(OperationStatus.ADDNEW);
			formShowParameter.setCustomParam("status", OperationStatus.ADDNEW);
			break;
		default:
			break;
		}
		this.getView().showForm(formShowParameter);

	}

	/**
	 * Opens the plan list with the current planId. Choosing a plan returns planDetailId and planId
	 * to the bar_planlist branch of closedCallBack.
	 */
	private void openListShowView(String formId, String actionId) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setParentPageId(getView().getPageId());
		formShowParameter.setFormId(formId);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCaption(ResManager.loadKDString(
				"\u65b9\u6848\u5217\u8868", "ReportMultiExportPlugin_4",
				FI_BCM_FORMPLUGIN, new Object[0]));
		formShowParameter.setCustomParam(MODEL, getModelId());
		formShowParameter.setCustomParam("userId", RequestContext.get().getUserId());
		formShowParameter.setCustomParam("planId", this.getPageCache().get("planId"));
		formShowParameter.setCustomParam("exporttype", this.isFromWorkPaper() ? "1" : "0");
		formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
		formShowParameter.setShowTitle(true);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Builds an unsaved plan detail from the current form. Creator and modifier are the current
	 * user, and both times are now. isdealscale is stored as a boolean derived from the radio
	 * group, and the label texts come from the page cache.
	 */
	private DynamicObject getBatchExportPlanDetail() {
		IDataModel model = this.getModel();
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_batchexportplandetail");
		dynamicObject.set("creator", RequestContext.get().getUserId());
		dynamicObject.set("createtime", new Date());
		dynamicObject.set("modifier", RequestContext.get().getUserId());
		dynamicObject.set("modifytime", new Date());
		dynamicObject.set("name", "kingdee");
		dynamicObject.set("status", "A");
		dynamicObject.set("enable", "1");

		dynamicObject.set(START_YEAR, model.getValue(START_YEAR));
		dynamicObject.set("startperiod", model.getValue("startperiod"));
		dynamicObject.set(END_YEAR, model.getValue(END_YEAR));
		dynamicObject.set("endperiod", model.getValue("endperiod"));

		dynamicObject.set("scenario", model.getValue("scenario"));

		dynamicObject.set(CURRENCY, model.getValue(CURRENCY));
		dynamicObject.set("reportdata", model.getValue("reportdata"));

		dynamicObject.set("box_all", model.getValue("box_all"));
		dynamicObject.set(BOX_UNWEAVE, model.getValue(BOX_UNWEAVE));
		dynamicObject.set(BOX_WEAVING, model.getValue(BOX_WEAVING));
		dynamicObject.set(BOX_COMPLETE, model.getValue(BOX_COMPLETE));
		dynamicObject.set(BOX_COMMIT, model.getValue(BOX_COMMIT));
		dynamicObject.set(BOX_BACK, model.getValue(BOX_BACK));

		dynamicObject.set("excelfiletype", model.getValue("excelfiletype"));
		dynamicObject.set("dataunit", model.getValue("dataunit"));
		dynamicObject.set("scale", model.getValue("scale"));
		dynamicObject.set("stylesource", model.getValue("stylesource"));

		dynamicObject.set("floatdisplay", model.getValue("floatdisplay"));

		dynamicObject.set("isdealscale", isDealScale());
		dynamicObject.set("pack_download", model.getValue("pack_download"));
		dynamicObject.set("sheetname", this.getPageCache().get("sheetclick"));
		dynamicObject.set("filename", this.getPageCache().get("fileclick"));
		
		DynamicObjectCollection reportEntry = model.getEntryEntity(REPORT_ENTRY);
		DynamicObjectCollection orgEntry = model.getEntryEntity(ORG_ENTRY);

		buildEntry(dynamicObject, reportEntry, REPORT_ENTRY, "report_number");
		buildEntry(dynamicObject, orgEntry, ORG_ENTRY, ORG_NUMBER);

		return dynamicObject;

	}

	/**
	 * Appends one new entry row to the plan detail for each form row, copying the base-data value
	 * and seq. Report rows store the filter JSON from filterdimdata under filterdim, which
	 * bindEntry later reads back. An empty form entry adds nothing.
	 */
	private void buildEntry(DynamicObject dynamicObject, DynamicObjectCollection entryEntity, String entryName,
			String entryNumber) {
		if (entryEntity.size() > 0) {

			DynamicObjectCollection reportEntryNews = dynamicObject.getDynamicObjectCollection(entryName);
			for (DynamicObject obj : entryEntity) {
				DynamicObject entryObj = new DynamicObject(reportEntryNews.getDynamicObjectType());
				entryObj.set(entryNumber, obj.get(entryNumber));
				entryObj.set("seq", obj.get("seq"));
				if (ORG_ENTRY.equals(entryName)) {
					entryObj.set("membrange", obj.get("membrange"));
				} else if (REPORT_ENTRY.equals(entryName)) {
					entryObj.set("definednumber", obj.get("definednumber"));
					entryObj.set("definedname", obj.get("definedname"));
					entryObj.set("filterdim", obj.get("filterdimdata"));

				}
				reportEntryNews.add(entryObj);
			}
		}
	}

	/**
	 * Saves the current settings as a new plan detail.
	 * 
	 * @return id of the saved plan detail
	 */
	private String savePlan() {
		String id = null;
		DynamicObject obj = getBatchExportPlanDetail();
		DynamicObject[] ids = SaveServiceHelper.save(new DynamicObject[] { obj });
		int len = ids.length;
		if (len > 0) {
			id = String.valueOf(ids[0].getPkValue());
		}
		return id;
	}

	/**
	 * Writes the current form values into the stored detail. Then removes its stored report and
	 * organization entry rows, found by querying their ids, and rebuilds both entries from the
	 * form before one final save.
	 */
	private void updatePlan(String planDetailId) {
		IDataModel model = this.getModel();
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(planDetailId, "bcm_batchexportplandetail");
		dynamicObject.set("modifier", RequestContext.get().getUserId());
		dynamicObject.set("modifytime", new Date());

		dynamicObject.set(START_YEAR, model.getValue(START_YEAR));
		dynamicObject.set("startperiod", model.getValue("startperiod"));
		dynamicObject.set(END_YEAR, model.getValue(END_YEAR));
		dynamicObject.set("endperiod", model.getValue("endperiod"));

		dynamicObject.set("scenario", model.getValue("scenario"));
		dynamicObject.set(CURRENCY, model.getValue(CURRENCY));
		dynamicObject.set("reportdata", model.getValue("reportdata"));

		dynamicObject.set("box_all", model.getValue("box_all"));
		dynamicObject.set(BOX_UNWEAVE, model.getValue(BOX_UNWEAVE));
		dynamicObject.set(BOX_WEAVING, model.getValue(BOX_WEAVING));
		dynamicObject.set(BOX_COMPLETE, model.getValue(BOX_COMPLETE));
		dynamicObject.set(BOX_COMMIT, model.getValue(BOX_COMMIT));
		dynamicObject.set(BOX_BACK, model.getValue(BOX_BACK));

		dynamicObject.set("excelfiletype", model.getValue("excelfiletype"));
		dynamicObject.set("dataunit", model.getValue("dataunit"));
		dynamicObject.set("scale", model.getValue("scale"));
		dynamicObject.set("isdealscale", isDealScale());
		dynamicObject.set("stylesource", model.getValue("stylesource"));
		dynamicObject.set("floatdisplay", model.getValue("floatdisplay"));

		dynamicObject.set("pack_download", model.getValue("pack_download"));
		dynamicObject.set("sheetname", this.getPageCache().get("sheetclick"));
		dynamicObject.set("filename", this.getPageCache().get("fileclick"));

		DynamicObjectCollection reportEntry = model.getEntryEntity(REPORT_ENTRY);
		DynamicObjectCollection orgEntry = model.getEntryEntity(ORG_ENTRY);

		QFilter filters = new QFilter("id", QCP.equals, LongUtil.toLong(planDetailId));

		// replace the stored entry rows with the current ones
		List<Object> entryIds = QueryServiceHelper
				.query("bcm_batchexportplandetail", "reportentry.id", new QFilter[] { filters }).stream()
				.map(id -> id.get("reportentry.id")).collect(Collectors.toList());
		if (entryIds.size() > 0) {
			DeleteServiceHelper.delete(dynamicObject.getDynamicObjectCollection(REPORT_ENTRY).getDynamicObjectType(),
					entryIds.toArray());
		}
		buildEntry(dynamicObject, reportEntry, REPORT_ENTRY, "report_number");

		List<Object> orgEntryIds = QueryServiceHelper
				.query("bcm_batchexportplandetail", "orgentry.id", new QFilter[] { filters }).stream()
				.map(id -> id.get("orgentry.id")).collect(Collectors.toList());

		if (orgEntryIds.size() > 0) {
			DeleteServiceHelper.delete(dynamicObject.getDynamicObjectCollection(ORG_ENTRY).getDynamicObjectType(),
					orgEntryIds.toArray());
		}
		buildEntry(dynamicObject, orgEntry, ORG_ENTRY, ORG_NUMBER);
		SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
	}

	/**
	 * Adding a row to either entry is cancelled and replaced by a selector: reportnewentry opens
	 * the template list, and orgnewentry opens the organization member selector. The selection
	 * comes back through closedCallBack.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();

		if (args.getSource() instanceof NewEntry) {

			args.setCancel(true);
			if ("reportnewentry".equals(operateKey)) {
				showMultiF7("bcm_templateentity", "reportnewentry");
			} else if ("orgnewentry".equals(operateKey)) {
				showSelectOrgView();
			}
		}
	}


	/**
	 * Opens the organization member selector.
	 */
	private void showSelectOrgView() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_mulmemberf7base_tem");
		formShowParameter.setCustomParam("dimension", "1");
		formShowParameter
				.setCaption(ResManager.loadKDString("\u6210\u5458\u9009\u62e9 - \u7ec4\u7ec7", "DistributionPlugin_15", FI_BCM_FORMPLUGIN, new Object[0]));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("sign", "Entity");
		formShowParameter.setCustomParam("isUpDownBtn", true);

		List<Map<String, String>> orgList = getOrgList();
		if (orgList != null) {
			formShowParameter.setCustomParam("Entity", SerializationUtils.toJsonString(orgList));
		} else {
			formShowParameter.setCustomParam("Entity", SerializationUtils.toJsonString(new ArrayList<>(10)));
		}

		formShowParameter.setParentFormId(this.getView().getFormShowParameter().getFormId());
		CloseCallBack closeCallBack = new CloseCallBack(this, "selectmember");
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Organizations already in the entry, for preselection in the member selector.
	 * 
	 * @return null when the entry is empty
	 */
	private List<Map<String, String>> getOrgList() {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ORG_ENTRY);
		if (entryEntity.size() > 0) {
			List<Map<String, String>> maps = new ArrayList<>(entryEntity.size());
			for (DynamicObject object : entryEntity) {
				Map<String, String> m = new HashMap<>(10);
				m.put("id", Long.toString(object.getLong("org_number_id")));
				m.put("scope", object.getString("membrange"));
				m.put("number", object.getString("org_number.number"));
				m.put("name", object.getString("org_number.name"));
				maps.add(m);
			}
			return maps;
		}
		return null;
	}

	/**
	 * Opens a multi-select list F7 for entityForm, restricted to the model. Entity trees exclude
	 * system and exchange-rate members and keep only stored ones. Templates are limited to MSN
	 * type from a workpaper and to the common template types otherwise. Rows already in the entry
	 * are preselected. Users who are not model managers lose the ids the permission map lists
	 * under key 1.
	 */
	private void showMultiF7(String entityForm, String closeCallbackkey) {
		ListShowParameter param = new ListShowParameter();
		param.setFormId("bos_listf7");
		param.setBillFormId(entityForm);
		ListFilterParameter listFilter = new ListFilterParameter();
		List<QFilter> filters = new ArrayList<>(10);
		filters.add(new QFilter(MODEL, QCP.equals, getModelId()));
		List<Long> ids = new ArrayList<>(16);
		String key = "";
		DynamicObjectCollection entryEntity;
		if ("bcm_entitymembertree".equals(entityForm)) {
			filters.add(new QFilter("IsSysMember", QCP.not_equals, 1));
			filters.add(new QFilter("IsExchangeRate", QCP.not_equals, "1"));
			filters.add(new QFilter("storagetype", QCP.equals, StorageTypeEnum.STORAGE.index));
			
			entryEntity = this.getModel().getEntryEntity(ORG_ENTRY);
			key = "org_number_id";
		} else {
			filters.add(this.isFromWorkPaper()
					? new QFilter("templatetype", QCP.equals, TemplateTypeEnum.MSN.getType() + "")
					: new QFilter("templatetype", QCP.in, TemplateTypeEnum.getCommonTemplateType()));
			entryEntity = this.getModel().getEntryEntity(REPORT_ENTRY);
			key = "report_number_id";
		}

		for (DynamicObject object : entryEntity) {
			ids.add(object.getLong(key));
		}

		param.setSelectedRows(ids.toArray());

		boolean modelManager = MemberPermHelper.isModelManager(getModelId());
		if (!modelManager) {
			ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap(entityForm,
					String.valueOf(getModelId()), String.valueOf(getUserId()));
			List<Long> noPermIds = map.get("1");
			if (!CollectionUtils.isEmpty(noPermIds)) {
				filters.add(new QFilter("id", "not in", noPermIds));
			}
		}

		listFilter.setQFilters(filters);
		param.setListFilterParameter(listFilter);
		param.setShowApproved(true);
		param.setShowUsed(true);
		param.setLookUp(true);
		param.setShowFilter(false);
		param.setShowQuickFilter(false);
		param.setShowTitle(false);
		param.setMultiSelect(true);
		param.setCaption(ResManager.loadKDString("", "ReportMultiExportPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));

		param.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss css = new StyleCss();
		css.setWidth("960px");
		css.setHeight("580px");
		param.getOpenStyle().setInlineStyleCss(css);
		param.setCloseCallBack(new CloseCallBack(this, closeCallbackkey));
		this.getView().showForm(param);
	}

	/**
	 * Routes each dialog result by its action id. Every branch returns early, or does nothing,
	 * when the dialog closed without data.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionKey = e.getActionId();
		if ("reportnewentry".equals(actionKey)) {
			fillBackReportEntrys(e);
		} else if ("orgnewentry".equals(actionKey)) {
			// Result of a plain list F7 for organizations. setEntryGrid appends only members not
			// already in the entry.
			setEntryGrid(e, ORG_ENTRY, ORG_NUMBER, "bcm_entitymembertree", "number,name,isleaf,currency.number");
		} else if ("selectmember".equals(actionKey)) {
			fillBackOrgEntrys(e);
		} else if (SHEET_CLICK.equals(actionKey)) {
			setClickLable(e, SHEET_CLICK, SHEETRULE);
		} else if (FILE_CLICK.equals(actionKey)) {
			setClickLable(e, FILE_CLICK, FILERULE);
		} else if ("bar_plansave".equals(actionKey) || "bar_plansaveas".equals(actionKey)) {
			// After the plan header form closes, the returned planId is cached and the detail's
			// name is reloaded into currentplan. planDetailId was cached before the form opened.
			String planDetailId = this.getPageCache().get("planDetailId");
			@SuppressWarnings("unchecked")
			Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
			if (returnData == null) {
				return;
			}

			String planId = String.valueOf(returnData.get("planId"));
			if (planId != null) {
				this.getPageCache().put("planId", planId);
			}
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(planDetailId,
					"bcm_batchexportplandetail");
			this.getModel().setValue("currentplan", dynamicObject.getString("name"));

			this.getView().showSuccessNotification(ResManager.loadKDString(
					"\u4fdd\u5b58\u6210\u529f\u3002", "ReportMultiExportPlugin_6",
					FI_BCM_FORMPLUGIN, new Object[0]));

		} else if ("bar_planlist".equals(actionKey)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
			if (returnData != null) {
				Object planDetailId = returnData.get("planDetailId");
				Object planId = returnData.get("planId");
				// Choosing a plan from the list drops the cached ruleId and looks up the rule
				// saved for the chosen detail. initData and its bindUserSelectData call then
				// restore that plan's naming rules instead of the previous ones.
				this.getPageCache().put("planId", String.valueOf(planId));
				this.getPageCache().remove("ruleId");
				if (planId != null) {
					DynamicObject planDy = QueryServiceHelper.queryOne("bcm_exportfilenamerule", "id",
							new QFilter[] { new QFilter("plan", QCP.equals, planDetailId) });
					if (planDy != null) {
						this.getPageCache().put("ruleId", planDy.getString("id"));
					}
				}

				initData(String.valueOf(planDetailId));
				this.getView().updateView();
			}
		} else if ("taskcloseback".equals(actionKey)) {
			taskCompleteCallback(e);
		} else if (("filterdim").equals(actionKey)) {
			Object returnData = e.getReturnData();
			if (returnData == null) {
				return;
			}
			// Builds the same name:members; text as bindEntry. Writes both the text and the JSON
			// to the first selected report row, which is the row the click handler opened the
			// dialog for.
			JSONArray dims = (JSONArray) JSONObject.parse(String.valueOf(returnData));
			StringBuilder sb = new StringBuilder();
			if (dims != null) {
				for (Object dim : dims) {
					JSONObject dimObj = (JSONObject) dim;
					sb.append(dimObj.getString("name"));
					sb.append(":");
					JSONArray membs = dimObj.getJSONArray("members");
					if (membs != null) {
						for (Object memb : membs) {
							JSONObject membObj = (JSONObject) memb;
							sb.append(membObj.getString("name"));
							sb.append(",");
						}
					}
					sb.setCharAt(sb.length() - 1, ';');
				}
			}
			int[] selectIndexs = ((EntryGrid) this.getView().getControl(REPORT_ENTRY)).getSelectRows();
			this.getModel().setValue("filterdim", sb.toString(), selectIndexs[0]);
			this.getModel().setValue("filterdimdata", JSONObject.toJSONString(dims), selectIndexs[0]);
		}
	}

	/**
	 * Handles each export's job result once: the downloaded flag is set before any other work and
	 * cleared only when a new export starts. The task data is JSON holding a data array of file
	 * URLs, an optional message and an optional noEffOrgs. A message logs a failure and shows a
	 * tip, but the URLs are still processed. Each URL is previewed as PDF when the form has a
	 * checked ispreview field, otherwise downloaded.
	 */
	public void taskCompleteCallback(ClosedCallBackEvent e) {

		if (e.getReturnData() != null) {
			Object returnData = e.getReturnData();
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>) returnData;
			if (result.containsKey("taskinfo")) {
				String taskInfoStr = (String) result.get("taskinfo");
				if (StringUtils.isNotEmpty(taskInfoStr)) {
					TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
					if (taskInfo.isTaskEnd() && getPageCache().get(DOWNLOADED) == null) {
						String data = taskInfo.getData();
						JSONObject dataObj = (JSONObject) JSONObject.parse(data);
						JSONArray urls = dataObj.getJSONArray("data");
						String message = (String) dataObj.get("message");
						getPageCache().put(DOWNLOADED, "1");
						if (StringUtils.isNotEmpty(message)) {
							if (isFromWorkPaper()) {
								writeLog(OpItemEnum.EXPORT_FROM_WORKPAPER.getName(),
										OpItemEnum.EXPORT_FROM_WORKPAPER.getName() + ResultStatusEnum.FAIL.getName());
							} else {
								writeLog(OpItemEnum.EXPORT.getName(),
										OpItemEnum.EXPORT.getName() + ResultStatusEnum.FAIL.getName());
							}
							getView().showTipNotification(message);
						} else {
							if (isFromWorkPaper()) {
								writeLog(OpItemEnum.EXPORT_FROM_WORKPAPER.getName(),
										OpItemEnum.EXPORT_FROM_WORKPAPER.getName() + ResultStatusEnum.SUCCESS.getName());
							} else {
								writeLog(OpItemEnum.EXPORT.getName(),
										OpItemEnum.EXPORT.getName() + ResultStatusEnum.SUCCESS.getName());
							}
						}
						for (Object o : urls.toArray()) {
							if (getModel().getDataEntityType().getProperties().containsKey("ispreview") && (Boolean) getModel().getValue("ispreview")) {
								previewPDF(o);
							} else {
								getView().getService(IClientViewProxy.class).addAction("download", o.toString());
							}
						}

						// A non-empty noEffOrgs value adds a further localized tip after the files
						// have been handled.
						String orgs = (String) dataObj.get("noEffOrgs");
						if (StringUtils.isNotEmpty(orgs)) {
							getView().showTipNotification(ResManager.loadKDString("\u6267\u884c\u5b8c\u6bd5\uff0c\u90e8\u5206\u7ec4\u7ec7\u201c\u672a\u5206\u914d\u96c6\u6210\u65b9\u6848\u201d\u6216\u8005\u201c\u672a\u5728\u96c6\u6210\u65b9\u6848\u7ef4\u5ea6\u7ec4\u5408\u6620\u5c04\u4e2d\u7ef4\u62a4\u201d\u672a\u5bfc\u51fa\u3002", "ReportMultiExportPlugin_38", FI_BCM_FORMPLUGIN, new Object[0]));
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the file behind the temp-cache URL and uploads it to the attachment file service under
	 * a unique export name with a pdf suffix. Then opens its preview URL in bcm_printpreview on a
	 * new main tab. An IOException becomes a KDBizException.
	 */
	private void previewPDF(Object o) {
		RequestContext rc = RequestContext.getOrCreate();
		String path = FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(),
				getView().getFormShowParameter().getAppId(), getView().getFormShowParameter().getFormId()+ UUID.randomUUID(), "preview");
		FileService service = FileServiceFactory.getAttachmentFileService();
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		String pdfURL;
		try (InputStream inputStream = cache.getInputStream(o.toString())) {
			pdfURL =  service.upload(new FileItem("preview", path + ".pdf", inputStream));
		} catch (IOException ex) {
			throw new KDBizException(ex.getMessage());
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_printpreview");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setShowTitle(false);
		showParameter.getCustomParams().put("src", UrlService.getAttachmentPreviewUrl(pdfURL));
		getView().showForm(showParameter);
	}

	/**
	 * Replaces the report entry with the templates chosen in the F7, in selection order. Filter
	 * dimensions are kept for any template already in the entry, matched by template number.
	 * Existing rows must have distinct template numbers, because Collectors.toMap throws on a
	 * duplicate key.
	 */
	public void fillBackReportEntrys(ClosedCallBackEvent e) {
		if (e.getReturnData() != null) {
			ListSelectedRowCollection lsc = (ListSelectedRowCollection) e.getReturnData();

			List<Long> ids = DynamicObjectCollectionUtil.getMultiF7DyIds(lsc);
			QFBuilder qf = new QFBuilder("id", QCP.in, ids);
			Map<Object, DynamicObject> id2newDys = BusinessDataServiceHelper.loadFromCache("bcm_templateentity",
					"name,templatecatalog.name", qf.toArray());
			int newSize = ids.size();
			DynamicObjectCollection doc = this.getModel().getEntryEntity(REPORT_ENTRY);
			Map<String, DynamicObject> oldEntry = doc.stream().collect(Collectors.toMap(k -> k.getDynamicObject("report_number").getString("number"), v -> v));
			this.getModel().deleteEntryData(REPORT_ENTRY);

			if (newSize > 0 && id2newDys != null && !id2newDys.isEmpty()) {
				int[] rows = this.getModel().batchCreateNewEntryRow(REPORT_ENTRY, newSize);
				int i = 0;
				for (Long id : ids) {
					DynamicObject object = id2newDys.get(id);
					if (object != null) {
						DynamicObject oldObj = oldEntry.get(object.getString(NUMBER));
						this.getModel().setValue("report_number", object, rows[i]);
						if(oldObj != null) {
							this.getModel().setValue("filterdim", oldObj.getString("filterdim"), rows[i]);
							this.getModel().setValue("filterdimdata", oldObj.getString("filterdimdata"), rows[i]);							
						}
						i++;
					}

				}
				this.getView().updateView(REPORT_ENTRY);
			}

		}

	}

	/**
	 * Replaces the organization entry with the members chosen in the selector, in selection order.
	 * Each row gets the member, its id, the chosen range and the currency number. Each mid1 must
	 * be unique, because Collectors.toMap throws on a duplicate key.
	 */
	public void fillBackOrgEntrys(ClosedCallBackEvent e) {
		if (e.getReturnData() != null) {
			DynamicObjectCollection newdoc = (DynamicObjectCollection) e.getReturnData();
			List<Long> ids = DynamicObjectCollectionUtil.getPKList(newdoc, "mid1");

			// member id -> selected range
			Map<Long, String> id2Ranges = newdoc.stream()
					.collect(Collectors.toMap(k -> k.getLong("mid1"), v -> v.getString("filltypevalue1")));

			QFBuilder qf = new QFBuilder("id", QCP.in, ids);
			Map<Object, DynamicObject> id2newDys = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree",
					"number,name,isleaf,currency.number", qf.toArray());

			int newSize = ids.size();
			//单据体置空，重新读取数据
			this.getModel().deleteEntryData(ORG_ENTRY);

			if (newSize > 0 && id2newDys != null && !id2newDys.isEmpty()) {
				int[] rows = this.getModel().batchCreateNewEntryRow(ORG_ENTRY, newSize);
				this.getModel().beginInit();
				int i = 0;

				for (Long id : ids) {
					DynamicObject object = id2newDys.get(id);
					if (object != null) {
						this.getModel().setValue(ORG_NUMBER, object, rows[i]);
						this.getModel().setValue(ORG_NUMBER + "_id", object.getLong("id"), rows[i]);
						this.getModel().setValue("membrange", id2Ranges.get(id), rows[i]);
						this.getModel().setValue("cynumber", object.getString(CURRENCY + "." + NUMBER), rows[i]);
						i++;
					}

				}
				this.getModel().endInit();
				this.getView().updateView(ORG_ENTRY);

			}

		}

	}

	/**
	 * Merge variant of fillBackOrgEntrys: rows already present stay, and their range is updated
	 * only when they are selected again. Members not yet present are appended with their range, in
	 * the iteration order of the loaded map.
	 */
	public void fillBackOrgEntry(ClosedCallBackEvent e) {
		if (e.getReturnData() != null) {
			DynamicObjectCollection newdoc = (DynamicObjectCollection) e.getReturnData();
			DynamicObjectCollection selectedDoc = this.getModel().getEntryEntity(ORG_ENTRY);

			// member id -> selected range
			Map<Long, String> id2Ranges = newdoc.stream()
					.collect(Collectors.toMap(k -> k.getLong("mid1"), v -> v.getString("filltypevalue1")));

			List<Long> ids = DynamicObjectCollectionUtil.getPKList(newdoc, "mid1");
			QFBuilder qf = new QFBuilder("id", QCP.in, ids);
			Map<Object, DynamicObject> id2newDys = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree",
					"number,name,isleaf,currency.number", qf.toArray());

			List<Long> sel_ids = DynamicObjectCollectionUtil.getPKList(selectedDoc, "org_number_id");
			ids.removeAll(sel_ids);
			for (Long sel_id : sel_ids) {
				id2newDys.remove(sel_id);
			}

			int selSize = sel_ids.size();
			int newSize = ids.size();
			EntryGrid entry = (EntryGrid) this.getView().getControl(ORG_ENTRY);
			
			int sumSize = newSize + selSize;

			for (int i = 0; i < sumSize; i++) {
				Object obj = this.getModel().getValue(ORG_NUMBER, i);
				if (obj != null) {
					long id = ((DynamicObject) obj).getLong("id");
					if (id2Ranges.get(id) != null) {
						this.getModel().setValue("membrange", id2Ranges.get(id), i);
					}
				}
			}
			if (newSize > 0) {
				int[] rows = entry.getModel().batchCreateNewEntryRow(ORG_ENTRY, newSize);
				int i = 0;
				for (Map.Entry<Object, DynamicObject> objectEntry : id2newDys.entrySet()) {
					this.getModel().setValue(ORG_NUMBER, objectEntry.getValue(), rows[i]);
					this.getModel().setValue(ORG_NUMBER + "_id", objectEntry.getKey(), rows[i]);
					this.getModel().setValue("membrange", id2Ranges.get(objectEntry.getKey()), rows[i]);
					i++;
				}
			}
		}
	}

	// data unit exponent chosen on the form
	int viewDataunit = 0;
	// 10 raised to viewDataunit
	BigDecimal divisor = BigDecimal.ONE;
	// decimal part of the number pattern, such as ".00"
	String scaleStr = "";
	/**
	 * Decimal places for display, set from the form on toolbar confirm. -1 means scale is not
	 * applied; the value 2 holds until the first confirm.
	 */
	int scale = 2;

	/**
	 * Takes the naming-rule dialog result: joiner, rule numbers, rule names and fixed text.
	 * Numbers and names are each joined with the joiner, so names A and B with joiner _ give the
	 * label A_B. The fixed text goes under the cache key plus txt, such as fileruletxt, and the
	 * joiner goes under the file or sheet connect key. The rule is then saved.
	 */
	private void setClickLable(ClosedCallBackEvent e, String ctrlKey, String cacheKey) {
		@SuppressWarnings("unchecked")
		Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
		if (returnData == null)
			return;
		String joiner = (String) returnData.get("joiner");
		List<String> ruleNumbers = (List<String>) returnData.get("ruleNumbers");
		List<String> ruleNames = (List<String>) returnData.get("ruleNames");
		String fixvalue = (String) returnData.get("txt");
		this.getPageCache().put(cacheKey, String.join(joiner, ruleNumbers));
		this.getPageCache().put(SHEET_CLICK.equals(ctrlKey) ? SHEETRULESELECT : FILERULESELECT,
				toByteSerialized(ruleNumbers));
		
		this.getPageCache().put(cacheKey+"txt", fixvalue);
		
		Label label = this.getView().getControl(ctrlKey);
		label.setText(String.join(joiner, ruleNames));
		this.getPageCache().put(ctrlKey, String.join(joiner, ruleNames));
		if(FILE_CLICK.equals(ctrlKey)) {
			this.getPageCache().put(CONNECT_STR, joiner);
		} else {
			this.getPageCache().put("sheetconnectstr", joiner);
		}
		saveFileNameRule(cacheKey, joiner, ruleNumbers, fixvalue, String.join(joiner, ruleNames));
	}
	
	
	
	/**
	 * Saves the file or sheet naming rule for the current user and plan.
	 * @param cacheKey
	 * @param joiner
	 * @param ruleNumbers
	 * @param fixvalue
	 * @param clickName
	 */
	private void saveFileNameRule(String cacheKey, String joiner, List<String> ruleNumbers, String fixvalue, String clickName) {
		Long userId = LongUtil.toLong(RequestContext.getOrCreate().getUserId());
		QFilter filter = new QFilter("user.id", QCP.equals, userId);
		String planDetailId = this.getPageCache().get("planDetailId");
		String ruleId = this.getPageCache().get("ruleId");
		if (planDetailId != null) {
			filter.and(new QFilter("plan", QCP.equals, LongUtil.toLong(planDetailId)));
		} else {
			filter.and(new QFilter("plan", QCP.equals, -1));
		}

		DynamicObject ruleDy = null;
		if (ruleId == null) {
			ruleDy = BusinessDataServiceHelper.loadSingle("bcm_exportfilenamerule",
					"user,excelfiletype,filerule,sheetrule,filename,sheetname,fixvalue,sheetfixvalue,connectstr,sheetconnectstr,plan", new QFilter[] { filter });
		} else {
			ruleDy = BusinessDataServiceHelper.loadSingle(ruleId, "bcm_exportfilenamerule");

		}

		if (ruleDy == null) {
			ruleDy = BusinessDataServiceHelper.newDynamicObject("bcm_exportfilenamerule");
			ruleDy.set("user", userId);
			ruleDy.set("plan", planDetailId == null ? -1L : LongUtil.toLong(planDetailId));
		}

		ruleDy.set("excelfiletype", this.getModel().getValue("excelfiletype"));
		ruleDy.set(FILERULE, FILERULE.equals(cacheKey) ? toByteSerialized(ruleNumbers) : ruleDy.get(FILERULE));
		ruleDy.set(SHEETRULE, SHEETRULE.equals(cacheKey) ? toByteSerialized(ruleNumbers) : ruleDy.get(SHEETRULE));
		ruleDy.set("filename", FILERULE.equals(cacheKey) ? clickName : ruleDy.get("filename"));
		ruleDy.set("sheetname", SHEETRULE.equals(cacheKey) ? clickName : ruleDy.get("sheetname"));
		ruleDy.set("fixvalue", FILERULE.equals(cacheKey) ? fixvalue : ruleDy.get("fixvalue"));
		ruleDy.set("sheetfixvalue", SHEETRULE.equals(cacheKey) ? fixvalue : ruleDy.get("sheetfixvalue"));
		ruleDy.set("connectstr", FILERULE.equals(cacheKey) ? joiner : ruleDy.get("connectstr"));
		ruleDy.set("sheetconnectstr", SHEETRULE.equals(cacheKey) ? joiner : ruleDy.get("sheetconnectstr"));
		DynamicObject[] save = SaveServiceHelper.save(new DynamicObject[] { ruleDy });
		this.getPageCache().put("ruleId", String.valueOf(save[0].getPkValue()));
	}

	/**
	 * Appends rows for selected base data whose ids are not yet in the entry, and returns when
	 * nothing new is left. For the organization entry, every row's cynumber is filled from the
	 * org's currency number while that column is hidden and org_ec is shown.
	 */
	private void setEntryGrid(ClosedCallBackEvent e, String entryGridKey, String baseDataKey, String entityForm,
			String entryFiled) {
		if (e.getReturnData() != null) {
			ListSelectedRowCollection lsc = (ListSelectedRowCollection) e.getReturnData();
			DynamicObjectCollection selectedDoc = this.getModel().getEntryEntity(entryGridKey);
			EntryGrid reportentry = this.getView().getControl(entryGridKey);
			Set<Object> idSet = DynamicObjectCollectionUtil.getFieldSet(selectedDoc,
					ORG_ENTRY.equals(entryGridKey) ? ORG_NUMBER + "_id" : "report_number_id");
			Predicate<ListSelectedRow> iscontain = listSelectedRow -> idSet
					.contains(listSelectedRow.getPrimaryKeyValue());
			lsc.removeIf(iscontain);
			int size = lsc.size();
			if (size == 0) {
				return;
			}
			int[] newRowIndex = reportentry.getModel().batchCreateNewEntryRow(entryGridKey, size);
			Map<Object, DynamicObject> tempMap = getSelectedBaseData(lsc, entityForm, entryFiled);
			initEntryModel(baseDataKey, reportentry, size, tempMap, newRowIndex);
			if (entryGridKey.equals(ORG_ENTRY)) {
				this.getView().setVisible(Boolean.FALSE, new String[] { "cynumber" });
				this.getView().setVisible(Boolean.TRUE, new String[] { "org_ec" });
				DynamicObjectCollection doc = this.getModel().getEntryEntity(entryGridKey);
				for (DynamicObject value : doc) {
					String cyNumber = value.getDynamicObject(ORG_NUMBER).getDynamicObject(CURRENCY)
							.getString(NUMBER);
					value.set("cynumber", cyNumber);
				}
			}
		}

	}

	/**
	 * Two modes. With newRowIndex, each map entry writes its value and id into the matching new
	 * row, so the map must not hold more entries than rows. Without it, rows 0 to size-1 receive
	 * the values in map iteration order, and entries beyond size are skipped.
	 */
	private void initEntryModel(String baseDataKey, EntryGrid reportentry, int size,
			Map<Object, DynamicObject> tempMap, int[] newRowIndex) {
		if (newRowIndex != null) {
			int i = 0;
			for (Map.Entry<Object, DynamicObject> objectEntry : tempMap.entrySet()) {
				this.getModel().setValue(baseDataKey, objectEntry.getValue(), newRowIndex[i]);
				this.getModel().setValue(ORG_NUMBER.equals(baseDataKey) ? ORG_NUMBER + "_id" : "report_number_id",
						objectEntry.getKey(), newRowIndex[i]);
				i++;
			}
		} else {
			int i = 0;
			for (Map.Entry<Object, DynamicObject> objectEntry : tempMap.entrySet()) {
				if (i < size) {
					reportentry.getModel().setValue(baseDataKey, objectEntry.getValue(), i);
					i++;
				}
			}
		}
	}

	private Map<Object, DynamicObject> getSelectedBaseData(ListSelectedRowCollection lsc, String entityForm,
			String entryFiled) {
		List<Long> ids = DynamicObjectCollectionUtil.getMultiF7DyIds(lsc);
		QFBuilder qf = new QFBuilder("id", QCP.in, ids);
		return BusinessDataServiceHelper.loadFromCache(entityForm, entryFiled, qf.toArray());
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
	}

	/**
	 * Reacts to field changes: the file type switches between file export and integration export,
	 * the status boxes keep box_all in step, and the scheme, report data and filter fields update
	 * the values that depend on them.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();

		if ("excelfiletype".equals(propertyName)) {
			String excelfiletype = (String) e.getChangeSet()[0].getNewValue();
			// Type 3 is the integration export: naming labels and pack_download are hidden, scheme
			// and file address become visible and required, the JQ schemes are loaded, and the
			// user's rules are reset to the type 0 defaults. Any other type resets the rules to
			// that type's defaults, so changing the type overwrites a custom rule.
			if (this.getModel().getValue("excelfiletype").equals("3")) {
				this.getView().setVisible(Boolean.FALSE, new String[] { "sheetclick", "fileclick", "labelap2122",
						"labelap21221", "pack_download" });
				this.getView().setVisible(Boolean.TRUE, new String[] { SCHEME_NAME_COMBOITEM, FILE_ADDRESS });
				ComboEdit scheme_name = this.getControl(SCHEME_NAME_COMBOITEM);
				TextEdit fileaddress = this.getControl(FILE_ADDRESS);
				scheme_name.setMustInput(true);
				fileaddress.setMustInput(true);
				setSchemeComboItem();
				setLabelName("0");
			} else {
				if (this.getView().getFormShowParameter().getFormId().equals("bcm_reportlistmultiprint")) {
					this.getView().setVisible(Boolean.FALSE, new String[] { "pack_download" });
					this.getView().setVisible(Boolean.TRUE,
							new String[] { "sheetclick", "fileclick", "labelap2122", "labelap21221" });
				} else {
					this.getView().setVisible(Boolean.TRUE, new String[] { "sheetclick", "fileclick", "labelap2122",
							"labelap21221", "pack_download" });
				}
				this.getView().setVisible(Boolean.FALSE, new String[] { SCHEME_NAME_COMBOITEM, FILE_ADDRESS });
				setLabelName(excelfiletype);
			}
		} else if (BOX_UNWEAVE.equals(propertyName) || BOX_WEAVING.equals(propertyName)
				|| BOX_COMPLETE.equals(propertyName) || BOX_COMMIT.equals(propertyName)
				|| BOX_BACK.equals(propertyName)) {

			// box_all is the AND of the five status boxes. It is set inside beginInit and endInit,
			// so the box_all branch does not run and reset all five boxes.
			boolean value = (boolean) this.getModel().getValue(BOX_UNWEAVE) && (boolean) this.getModel().getValue(
				BOX_WEAVING) && (boolean) this.getModel().getValue(BOX_COMPLETE) && (boolean) this.getModel()
			.getValue(
				BOX_COMMIT) && (boolean) this.getModel().getValue(BOX_BACK);

			this.getModel().beginInit();
			setCheckbox("box_all", value);
			this.getModel().endInit();

		} else if ("box_all".equals(propertyName)) {
			// Checking or clearing box_all sets every status box the entity has. This also happens
			// inside beginInit, so the status branches do not recompute box_all.
			boolean value = (boolean) this.getModel().getValue("box_all");
			this.getModel().beginInit();
			setAllCheckbox(value);
			this.getModel().endInit();
		} else if ("isdealscalegroup".equals(propertyName)) {
			String excelfiletype = (String) e.getChangeSet()[0].getNewValue();

			this.getView().setEnable("2".equals(excelfiletype) ? false : true, new String[] { "scale" });

		} else if ("pack_download".equals(propertyName)) {
			// Writes the new value back through setCheckbox, which also refreshes the control.
			boolean value = (Boolean) e.getChangeSet()[0].getNewValue();
			setCheckbox("pack_download", value);
		} else if (SCHEME_NAME_COMBOITEM.equals(propertyName)) {
			// Caches the chosen scheme id. When the id is not empty, rebuilds the report entry
			// from the templates of the scheme's active and effective sheet mappings, in seqnum
			// order. The organization entry is rebuilt from the caller's first org.
			String scheme = (String) e.getChangeSet()[0].getNewValue();
			this.getPageCache().put(ISSCHEMEID, scheme);
			if (StringUtils.isNotEmpty(scheme)) {
				// templates of the effective sheet mappings of the scheme, in mapping order
				DynamicObjectCollection sheetMappings = QueryServiceHelper.query("bcm_issheetmapping", "id,template",
						new QFilter[] { new QFilter("scheme", QCP.equals, Long.parseLong(scheme)),
								new QFilter("mappingstatus", QCP.equals, "1"),
								new QFilter("effectstatus", QCP.equals, "1") },
						"seqnum");
				List<Object> templateIds = new ArrayList<>(sheetMappings.size());
				sheetMappings.forEach(dyn -> templateIds.add(dyn.get("template")));
				refreshTempWithJQ(templateIds);
			}
		} else if ("reportdata".equals(propertyName)) {
			// A report-data scheme may pin a currency or scenario member. When it does, those
			// fields follow the scheme; otherwise they keep their values. The scheme object comes
			// from the page cache filled by getShortcutSelectItems.
			String reportDataType = (String) e.getChangeSet()[0].getNewValue();
			ReportDataSelectScheme rdss = ReportDataSelectScheme.getReportDataSelectScheme(this.getPageCache());
			Map<String, DynamicObject> dimNum2Items = rdss.searchSchemeByNumber(reportDataType);
			if (dimNum2Items.get(DimTypesEnum.CURRENCY.getNumber()) != null) {
				this.getModel().setValue(CURRENCY, dimNum2Items.get(DimTypesEnum.CURRENCY.getNumber()));
			}
			if (dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber()) != null) {
				this.getModel().setValue("scenario", dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber()));
			}

		} else if (propertyName.equals("filterdim")) {
			// Clearing the filter text also clears the stored JSON of the first selected row, so a
			// plan does not keep a filter that is no longer shown.
			String newValue = (String) e.getChangeSet()[0].getNewValue();
			if (StringUtils.isEmpty(newValue)) {
				int[] selectIndexs = ((EntryGrid) this.getView().getControl(REPORT_ENTRY)).getSelectRows();
				this.getModel().beginInit();
				this.getModel().setValue("filterdimdata", null, selectIndexs[0]);
				this.getModel().endInit();
				this.getView().updateView("filterdimdata", selectIndexs[0]);
			}
		}

	}

	/**
	 * Fills the scheme combo with active schemes of this model whose source product has number JQ;
	 * when no such product exists, the combo is left as it is. Each caption is number-name-V plus
	 * version, so number S1, name Main and version 2 give S1-Main-V2. The item value is the scheme
	 * id.
	 */
	private void setSchemeComboItem() {
		DynamicObject JQSource = QueryServiceHelper.queryOne("bcm_isproduct", "id",
				new QFilter[] { new QFilter("number", QCP.equals, "JQ") });
		if (JQSource == null) {
			return;
		}
		long id = JQSource.getLong("id");
		List<ComboItem> comboItems = new ArrayList<>();
		DynamicObjectCollection schemeList = QueryServiceHelper.query("bcm_isscheme",
				"id,number,name,versionnumber",
				new QFilter[] { new QFilter("model", QCP.equals, getModelId()),
						new QFilter("issrc", QCP.equals, id), new QFilter("status", QCP.equals, "1") });
		for (DynamicObject dynObj : schemeList) {
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(
					dynObj.get("number") + "-" + dynObj.get("name") + "-V" + dynObj.get("versionnumber")));
			comboItem.setValue(dynObj.get("id").toString());
			comboItems.add(comboItem);
		}
		ComboEdit comboEdit = (ComboEdit) this.getControl(SCHEME_NAME_COMBOITEM);
		comboEdit.setComboItems(comboItems);

	}

	/**
	 * Rebuilds the report entry from tempList in its order. Then replaces the organization entry
	 * with a single row: the base member of the first id in the caller's org parameter, with its
	 * currency number.
	 */
	private void refreshTempWithJQ(List<Object> tempList) {
		Long[] orgIds = ((JSONArray) this.getView().getFormShowParameter().getCustomParam("org")).toArray(new Long[0]);

		Object[] tempIds = tempList.toArray();

		Map<Object, DynamicObject> map = TemplateServiceHelper.getTemplates(tempIds);
		if (map.size() > 0) {
			Map<Object, DynamicObject> sortMap = new LinkedHashMap<>(16);
			for (Object id : tempIds) {
				sortMap.put(id, map.get(id));
			}

			EntryGrid reportEntryGrid = this.getView().getControl(REPORT_ENTRY);
			reportEntryGrid.getModel().deleteEntryData(REPORT_ENTRY);
			reportEntryGrid.getModel().batchCreateNewEntryRow(REPORT_ENTRY, sortMap.size());
			initEntryModel("report_number", reportEntryGrid, sortMap.size(), sortMap, null);

		}

		if (orgIds != null && orgIds.length > 0) {
			long entityBaseMemberId = TreeStructureServiceHelper.getEntityBaseMemberId(orgIds[0]);
			Map<Object, DynamicObject> orgMap = getBaseOrgMap(new Object[] { entityBaseMemberId });

			this.getView().setVisible(Boolean.TRUE, new String[] { "cynumber" });
			this.getView().setVisible(Boolean.TRUE, new String[] { "org_ec" });

			EntryGrid orgEntryGrid = this.getView().getControl(ORG_ENTRY);
			orgEntryGrid.getModel().deleteEntryData(ORG_ENTRY);
			orgEntryGrid.getModel().batchCreateNewEntryRow(ORG_ENTRY, orgMap.size());
			initEntryModel(ORG_NUMBER, orgEntryGrid, orgMap.size(), orgMap, null);
			DynamicObjectCollection doc = this.getModel().getEntryEntity(ORG_ENTRY);
			for (DynamicObject value : doc) {
				if(value.getDynamicObject(ORG_NUMBER).getDynamicObject(CURRENCY) == null) {
					continue;
				}
				String cyNumber = value.getDynamicObject(ORG_NUMBER).getDynamicObject(CURRENCY).getString(NUMBER);
				value.set("cynumber", cyNumber);
			}
			this.getView().updateView(ORG_ENTRY);

		}
	}

	/**
	 * Sets the checkbox named box_ plus each ReportStatusEnum number. setCheckbox skips keys the
	 * entity lacks.
	 */
	private void setAllCheckbox(boolean value) {
		for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
			String key = "box_" + reportStatusEnum.number();
			setCheckbox(key, value);
		}

	}

	/**
	 * Writes and refreshes the field only when the entity has a property with that key, so the
	 * same calls work on form variants that lack some checkboxes.
	 */
	private void setCheckbox(String key, boolean value) {
		DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
		IDataEntityProperty iDataEntityProperty = properties.get(key);
		if (iDataEntityProperty != null) {
			this.getModel().setValue(key, value);
			this.getView().updateView(key);
		}
	}

	/**
	 * Resets the naming rules to the preset for the file type, sets both labels to localized
	 * texts, caches the rules and saves them with empty fixed text. Type 0 gives file
	 * yearname_periodname_orgnumber and sheet reportname. Type 1 gives
	 * yearname_periodname_reportname and orgnumber. Type 2 gives orgnumber_reportname and
	 * yearnameperiodname, because sheet rules are joined with an empty string. Other values change
	 * nothing.
	 */
	private void setLabelName(String excelfiletype) {
		Label sheetclicklabel = this.getView().getControl(SHEET_CLICK);
		Label fileclicklabel = this.getView().getControl(FILE_CLICK);
		if ("0".equals(excelfiletype)) {
			List<String> sheetRuleNumbers = Lists.newArrayList(new String[] { "reportname" });
			List<String> fileRuleNumbers = Lists
					.newArrayList(new String[] { "yearname", "periodname", "orgnumber" });
			Map<String, String> caches = new HashMap<>(16);
			caches.put(FILERULESELECT, toByteSerialized(fileRuleNumbers));
			caches.put(SHEETRULESELECT, toByteSerialized(sheetRuleNumbers));
			caches.put(FILERULE, String.join("_", fileRuleNumbers));
			caches.put(SHEETRULE, String.join("", sheetRuleNumbers));
			this.getPageCache().put(caches);

			String fileClick = ResManager.loadKDString("\u8d22\u5e74\u540d\u79f0_\u671f\u95f4\u540d\u79f0_\u7ec4\u7ec7\u7f16\u7801", "ReportMultiExportPlugin_0",
					FI_BCM_FORMPLUGIN, new Object[0]);
			String sheetClick = ResManager.loadKDString("\u62a5\u8868\u540d\u79f0", "ReportMultiExportPlugin_1",
					FI_BCM_FORMPLUGIN, new Object[0]);
			fileclicklabel.setText(fileClick);
			sheetclicklabel.setText(sheetClick);
			saveFileNameRule(FILERULE, "_", fileRuleNumbers, "", fileClick);
			saveFileNameRule(SHEETRULE, "", sheetRuleNumbers, "", sheetClick);
		} else if ("1".equals(excelfiletype)) {
			List<String> sheetRuleNumbers = Lists.newArrayList(new String[] { "orgnumber" });
			List<String> fileRuleNumbers = Lists
					.newArrayList(new String[] { "yearname", "periodname", "reportname" });
			Map<String, String> caches = new HashMap<>(16);
			caches.put(FILERULESELECT, toByteSerialized(fileRuleNumbers));
			caches.put(SHEETRULESELECT, toByteSerialized(sheetRuleNumbers));
			caches.put(FILERULE, String.join("_", fileRuleNumbers));
			caches.put(SHEETRULE, String.join("", sheetRuleNumbers));
			this.getPageCache().put(caches);
			String fileClick = ResManager.loadKDString("\u8d22\u5e74\u540d\u79f0_\u671f\u95f4\u540d\u79f0_\u62a5\u8868\u540d\u79f0", "ReportMultiExportPlugin_8",
					FI_BCM_FORMPLUGIN, new Object[0]);
			String sheetClick = ResManager.loadKDString("\u7ec4\u7ec7\u7f16\u7801", "ReportMultiExportPlugin_9",
					FI_BCM_FORMPLUGIN, new Object[0]);
			fileclicklabel.setText(fileClick);
			sheetclicklabel.setText(sheetClick);
			saveFileNameRule(FILERULE, "_", fileRuleNumbers, "", fileClick);
			saveFileNameRule(SHEETRULE, "", sheetRuleNumbers, "", sheetClick);
		} else if ("2".equals(excelfiletype)) {
			List<String> sheetRuleNumbers = Lists
					.newArrayList(new String[] { "yearname", "periodname" });
			List<String> fileRuleNumbers = Lists
					.newArrayList(new String[] { "orgnumber", "reportname" });
			Map<String, String> caches = new HashMap<>(16);
			caches.put(FILERULESELECT, toByteSerialized(fileRuleNumbers));
			caches.put(SHEETRULESELECT, toByteSerialized(sheetRuleNumbers));
			caches.put(FILERULE, String.join("_", fileRuleNumbers));
			caches.put(SHEETRULE, String.join("", sheetRuleNumbers));
			this.getPageCache().put(caches);
			String fileClick = ResManager.loadKDString("\u7ec4\u7ec7\u7f16\u7801_\u62a5\u8868\u540d\u79f0", "ReportMultiExportPlugin_10",
					FI_BCM_FORMPLUGIN, new Object[0]);
			String sheetClick = ResManager.loadKDString("\u8d22\u5e74\u540d\u79f0\u671f\u95f4\u540d\u79f0", "ReportMultiExportPlugin_11",
					FI_BCM_FORMPLUGIN, new Object[0]);
			fileclicklabel.setText(fileClick);
			sheetclicklabel.setText(sheetClick);
			saveFileNameRule(FILERULE, "_", fileRuleNumbers, "", fileClick);
			saveFileNameRule(SHEETRULE, "", sheetRuleNumbers, "", sheetClick);
		}
	}

	/**
	 * bar_confirm runs the export while a loading indicator is shown. filterdim opens the
	 * filter-dimension dialog for the first selected report row, passing its template id and
	 * current JSON. Every other registered key opens the naming-rule dialog.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("bar_confirm".equals(key)) {

			this.getView().showLoading(
				new LocaleString(ResManager.loadKDString("\u5bfc\u51fa\u4e2d", "ReportMultiExportPlugin_7",
					FI_BCM_FORMPLUGIN, new Object[0])));
			initAndRefreshSpeadReport();
			this.getView().hideLoading();

		} else if ("filterdim".equals(key)) {
			int[] selectIndexs = ((EntryGrid) this.getView().getControl(REPORT_ENTRY)).getSelectRows();
			long tempId = (this.getModel().getEntryEntity(REPORT_ENTRY).get(selectIndexs[0]))
					.getLong("report_number.id");
			String filterdimdata = (this.getModel().getEntryEntity(REPORT_ENTRY).get(selectIndexs[0]))
					.getString("filterdimdata");
			FormShowParameter fp = new FormShowParameter();
			fp.setFormId("bcm_rptfilterdimsetting");
			fp.setCustomParam("KEY_MODEL_ID", this.getModelId());
			fp.setCustomParam("tempid", tempId);
			fp.setCustomParam("filterdimdata", filterdimdata);
			fp.getOpenStyle().setShowType(ShowType.Modal);
			CloseCallBack closeCallBack = new CloseCallBack(this, key);
			fp.setCloseCallBack(closeCallBack);
			this.getView().showForm(fp);
		} else {
			showFileSheetNameRuleView(key);
		}
	}

	/**
	 * Opens the naming-rule dialog with the file style plus the current joiner, fixed text and
	 * serialized selection for the file or sheet side. The key is used as the callback action id,
	 * so the result reaches setClickLable for that side.
	 */
	public void showFileSheetNameRuleView(String key) {
		FormShowParameter fp = new FormShowParameter();
		fp.setFormId("bcm_filesheetnamerule");
		fp.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, key);
		fp.setCloseCallBack(closeCallBack);
		Map<String, Object> params = new HashMap<>(16);
		params.put("filestyle", this.getModel().getValue("excelfiletype"));
		if (FILE_CLICK.equals(key)) {
			params.put(CONNECT_STR, this.getPageCache().get(CONNECT_STR));
			params.put("txt", this.getPageCache().get("fileruletxt"));
			params.put("defaultruleselect", this.getPageCache().get(FILERULESELECT));
			params.put("issheetclick", Boolean.FALSE);
			fp.setCaption(ResManager.loadKDString("\u6587\u4ef6\u547d\u540d\u89c4\u5219-\u6587\u4ef6\u540d", "ReportMultiExportPlugin_12",
					FI_BCM_FORMPLUGIN, new Object[0]));
		} else if (SHEET_CLICK.equals(key)) {
			params.put(CONNECT_STR, this.getPageCache().get("sheetconnectstr"));
			params.put("txt", this.getPageCache().get("sheetruletxt"));
			params.put("defaultruleselect", this.getPageCache().get(SHEETRULESELECT));
			params.put("issheetclick", Boolean.TRUE);
			fp.setCaption(ResManager.loadKDString("\u6587\u4ef6\u547d\u540d\u89c4\u5219-\u6587\u4ef6\u5185sheet\u5de5\u4f5c\u8868\u540d", "ReportMultiExportPlugin_13", FI_BCM_FORMPLUGIN, new Object[0]));
		}
		fp.setCustomParams(params);
		this.getView().showForm(fp);

	}

	/**
	 * Hides the currency field and presets it to the model's DC currency member, or EC when DC is
	 * missing. The reportdata combo gets the scheme items and selects ERpt#ATTotal when offered,
	 * otherwise the first item. An empty list leaves reportdata unset.
	 */
	public void initDataScheme() {
		this.getView().setVisible(false, new String[] { CURRENCY });
		QFBuilder qfBuilder = new QFBuilder(MODEL, QCP.equals, this.getModelId());
		qfBuilder.add(NUMBER, QCP.equals, "DC");
		DynamicObject cyDy = BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,number,name",
				qfBuilder.toArray());

		if (cyDy == null) {
			qfBuilder = new QFBuilder(MODEL, QCP.equals, this.getModelId());
			qfBuilder.add(NUMBER, QCP.equals, "EC");
			cyDy = BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,number,name",
					qfBuilder.toArray());
		}

		this.getModel().setValue(CURRENCY, cyDy);

		ComboEdit combo = (ComboEdit) this.getView().getControl("reportdata");
		List<ComboItem> comboItems = getShortcutSelectItems();
		combo.setComboItems(comboItems);
		this.getView().updateView("reportdata");
		boolean hasDefaultScheme = comboItems.stream()
				.anyMatch(item -> item.getValue().equals("ERpt#ATTotal"));
		if (hasDefaultScheme) {
			this.getModel().setValue("reportdata", "ERpt#ATTotal");
		} else {
			if (!comboItems.isEmpty()) {
				this.getModel().setValue("reportdata", comboItems.get(0).getValue());
			}
		}
	}

	/**
	 * Builds the export combo items of this model's report-data schemes and caches the scheme
	 * object in the page cache. propertyChanged, initAuditMember, getRealProcess and initSceneDy
	 * later read it from there.
	 */
	private List<ComboItem> getShortcutSelectItems() {
		List<ComboItem> list = new ArrayList<>();
		ReportDataSelectScheme rdss = new ReportDataSelectScheme(new SchemeContext(this.getModelId()), "2");
		list.addAll(rdss.getExportComboItems());
		rdss.cacheReportDataSelectScheme(this.getPageCache());
		return list;
	}

	/**
	 * Export snapshot fields, filled by initAndRefreshSpeadReport and read through the getters
	 * when the service is built.
	 */
	public boolean isReport = false;
	String excelfiletype;
	List<FYPeriodPair> fyPeriodPairs;

	Map<String, DynamicObject> auditMap = new HashMap<>(16);
	Map<String, DynamicObject> processMap = new HashMap<>(16);
	String rptType = null;

	protected DynamicObject startYear;

	protected DynamicObject endYear;

	protected DynamicObject startPeriod;

	protected DynamicObject endPeriod;

	protected DynamicObjectCollection tempDoc;

	protected DynamicObjectCollection orgDoc;

	protected String sourcestyle = "1";

	protected String floatdisplay = "0";

	protected String filetype = "3";

	/**
	 * Report data value used until the form value is read on export. It is also the value
	 * initDataScheme prefers.
	 */
	protected static final String defalutDataType = "ERpt#ATTotal";
	protected String reportDataType = defalutDataType;

	/**
	 * Runs one export, and the order matters. The downloaded flag is cleared so the new result
	 * gets handled. Year, period, currency and organizations are validated, then the year-period
	 * pairs are built. Form values, members and rules are captured before ExportServiceConstructor
	 * reads them. Each failed check hides the loading indicator and throws KDBizException with a
	 * localized message.
	 */
	public void initAndRefreshSpeadReport() {

		this.getPageCache().remove(DOWNLOADED);

		orgDoc = checkCommonFilterNullValue();

		filetype = (String) this.getModel().getValue("filetype");

		// An empty list means no year and period of the scenario fall in the chosen range, for
		// example when the end year comes before the start year.
		fyPeriodPairs = initAllFYPeriodPair();
		if (fyPeriodPairs == null || fyPeriodPairs.size() == 0) {
			this.getView().hideLoading();
			throw new KDBizException(ResManager.loadKDString(
					"\u6ca1\u6709\u6709\u6548\u8d22\u5e74\u671f\u95f4\u8303\u56f4\u3002", "ReportMultiExportPlugin_17",
					FI_BCM_FORMPLUGIN, new Object[0]));
		}

		tempDoc = this.getModel().getEntryEntity(REPORT_ENTRY);
		if (orgDoc.size() == 0) {
			this.getView().hideLoading();
			throw new KDBizException(ResManager.loadKDString(
					"\u7ec4\u7ec7\u4e0d\u53ef\u4e3a\u7a7a\u3002", "ReportMultiExportPlugin_16",
					FI_BCM_FORMPLUGIN, new Object[0]));
		}

		if (tempDoc.size() == 0) {
			this.getView().hideLoading();
			throw new KDBizException(ResManager.loadKDString(
					"\u6a21\u677f\u4e0d\u53ef\u4e3a\u7a7a\u3002", "ReportMultiExportPlugin_32",
					FI_BCM_FORMPLUGIN, new Object[0]));
		}

		startYear = (DynamicObject) this.getModel().getValue(START_YEAR);

		endYear = (DynamicObject) this.getModel().getValue(END_YEAR);

		startPeriod = (DynamicObject) this.getModel().getValue("startperiod");

		endPeriod = (DynamicObject) this.getModel().getValue("endperiod");

		excelfiletype = (String) this.getModel().getValue("excelfiletype");

		reportDataType = (String) this.getModel().getValue("reportdata");

		// Read from the form here, but forced to true for integration exports below.
		isPackDownload = (Boolean) this.getModel().getValue("pack_download");

		// export to an integration scheme
		if ("3".equals(excelfiletype)) {

			if (StringUtils.isEmpty((String) this.getModel().getValue(SCHEME_NAME_COMBOITEM))) {
				this.getView().hideLoading();
				throw new KDBizException(
						ResManager.loadKDString(
								"\u8bf7\u9009\u62e9\u96c6\u6210\u65b9\u6848\u3002",
								"ReportMultiExportPlugin_34",
								FI_BCM_FORMPLUGIN,
								new Object[0]));
			}

			// Reloads the chosen scheme. Status 0 stops the export with a localized message.
			DynamicObject isscheme = BusinessDataServiceHelper.loadSingle(this.getModel().getValue(SCHEME_NAME_COMBOITEM), "bcm_isscheme");
			if ("0".equals(isscheme.getString("status"))) {
				this.getView().hideLoading();
				throw new KDBizException(
						ResManager.loadKDString("\u9009\u62e9\u7684\u96c6\u6210\u65b9\u6848\u5df2\u7ecf\u7981\u7528\uff0c\u8bf7\u68c0\u67e5\u3002",
								"ReportMultiExportPlugin_37",
								FI_BCM_FORMPLUGIN, new Object[0]));
			}

			fileAddress = (String) this.getModel().getValue(FILE_ADDRESS);
			// local Windows directory such as D:\RPA, without a trailing backslash
			String pattern = "^[A-z]:(\\\\[^|><?*\":\\/]*)*(?<!\\\\)$";

			if (StringUtils.isEmpty(fileAddress)) {
				this.getView().hideLoading();
				throw new KDBizException(
						ResManager.loadKDString("\u8bf7\u8f93\u5165\u6587\u4ef6\u4fdd\u5b58\u5730\u5740\u3002",
								"ReportMultiExportPlugin_35",
								FI_BCM_FORMPLUGIN, new Object[0]));
			}
			// Examples: D:\RPA and D:\RPA\sub pass. D:\RPA\ fails on the trailing backslash, RPA
			// fails for lack of a drive letter, and D:\a|b fails on the excluded character.
			if (!fileAddress.matches(pattern)) {
				this.getView().hideLoading();
				throw new KDBizException(
						ResManager.loadKDString("\u6587\u4ef6\u4fdd\u5b58\u5730\u5740\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u53ef\u4ee5\u53c2\u7167\u4f8b\u5b50\uff0c\u4f8b\u5982\uff1aD:\\RPA\u3002",
								"ReportMultiExportPlugin_36",
								FI_BCM_FORMPLUGIN, new Object[0]));
			}

			// Stops the export when none of the chosen organizations is both mapped and assigned
			// in the scheme. After that, pack download is forced, and isExportINI records whether
			// the scheme's source product number is JQ.
			checkOrgForJQ(orgDoc);
			isPackDownload = true;
			Long isSchemeId = getIsSchemeId();
			DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(isSchemeId, "bcm_isscheme");
			this.isExportINI = "JQ".equals(scheme.get("issrc.number"));
		}
		cyObj_view = (DynamicObject) this.getModel().getValue(CURRENCY);

		scene_view = (DynamicObject) this.getModel().getValue("scenario");

		unweave = (Boolean) this.getModel().getValue(BOX_UNWEAVE);

		rptType = String.valueOf(this.getModel().getValue("reportdata"));

		// True only when the parent form is bcm_cslreport_list.
		isCsl = isCsl("bcm_cslreport_list", this.getView().getFormShowParameter().getParentFormId());

		// isCsl, cyObj_view and rptType must be set before initProcessMember, which picks CSTE for
		// the bcm_cslreport_list parent and otherwise derives the process from rptType and the
		// currency number.
		initCurrencyDy();
		initAuditMember(auditMap);
		initProcessMember(processMap);
		// Rule strings and fixed texts come from the page cache, as last set by
		// bindUserSelectData, setClickLable or setLabelName.
		fileruleStr = this.getPageCache().get(FILERULE);
		sheetruleStr = this.getPageCache().get(SHEETRULE);
		filetxt = this.getPageCache().get("fileruletxt");
		sheettxt = this.getPageCache().get("sheetruletxt");

		this.floatdisplay = (String) this.getModel().getValue("floatdisplay");

		this.sourcestyle = (String) this.getModel().getValue("stylesource");
		// setKeepSomeSetting(false) is applied before buildService. The report numbers are set
		// after it, in entry order.
		ReportMultiExportService service = getTaskComsumerService();
		service.setKeepSomeSetting(false);
		ExportServiceConstructor.buildService(service, this);

		DynamicObjectCollection reportDoc = this.getModel().getEntryEntity(REPORT_ENTRY);
		service.setrNumbers(
				reportDoc.stream().map(r -> r.getDynamicObject("report_number").getString(NUMBER)).collect(Collectors.toList()));

		dispatch(service);
		
	}

	/**
	 * Public hooks for variants: overriding them changes the service class, the task class named
	 * in the job, and the job name.
	 */
	public ReportMultiExportService getTaskComsumerService() {
		return new NewReportMultiExportService();

	}

	public String getTaskClassName() {
		return "kd.fi.bcm.formplugin.report.ReportMultiExportTask";
	}

	public String getTaskJobInfoName() {
		return "report_multiexport";
	}

	/**
	 * Packs the service into a realtime job with a random id. params hold time 100 and the service
	 * serialized with toByteSerialized, so all state the task needs must be inside the service.
	 * The job runs in the current language as the current user, and its close callback is
	 * taskcloseback.
	 */
	private void dispatch(ReportMultiExportService service) {

		JobInfo jobInfo = new JobInfo();
		jobInfo.setAppId(getView().getFormShowParameter().getServiceAppId());
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setName(getTaskJobInfoName());
		jobInfo.setId(UUID.randomUUID().toString());
		jobInfo.setTaskClassname(getTaskClassName());
		Map<String, Object> params = new HashMap<>();
		params.put("time", 100);
		params.put("service", toByteSerialized(service));
		jobInfo.setParams(params);
		jobInfo.setRunByLang(Lang.get());
		jobInfo.setRunByUserId(getUserId());
		CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
		dispatch(jobInfo, getView(), closeCallBack);
	}

	/**
	 * Shows the job progress form on the given view with timeout 3600. The job may move to the
	 * background, and closeCallBack fires when the form closes.
	 */
	public void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) {
		JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
		clientJobInfo.setCloseCallBack(closeCallBack);
		clientJobInfo.setCanBackground(true);
		clientJobInfo.setTimeout(3600);

		clientJobInfo.setParentPageId(getView().getPageId());
		JobForm.dispatch(clientJobInfo, view);
	}

	/**
	 * Collects three id sets for the scheme: targets of its single maps, organizations assigned to
	 * it with their ranges expanded by MembRangeItem, and the chosen organizations expanded the
	 * same way. All three are mapped to base member ids, and a chosen org survives only if it is
	 * in both other sets. Example: chosen {A, B}, mapped {A}, assigned {A, B} leaves {A}, so the
	 * export continues. An empty result throws.
	 */
	private void checkOrgForJQ(DynamicObjectCollection orgs) {
		Long isSchemeId = getIsSchemeId();
		Set<Long> mappingOrgs = new HashSet<>(10);
		Set<Long> assignIds = new HashSet<>(10);
		Set<Long> selectOrgs = new HashSet<>(10);
		QueryServiceHelper.query("bcm_issinglemap", "targmembid", new QFilter[] { new QFilter("schemeid", QCP.equals, isSchemeId) })
				.forEach(dyn -> mappingOrgs.add(dyn.getLong("targmembid")));
		DynamicObjectCollection assignOrgs = QueryServiceHelper.query("bcm_isschemeassignentity",
				"entity.id,entity.number,range",
				new QFilter[] { new QFilter(MODEL, "=", getModelId()), new QFilter("scheme", QCP.equals, isSchemeId) });
		for (DynamicObject dyn : assignOrgs) {
			new MembRangeItem("bcm_entitymembertree", dyn.getLong("entity.id"), dyn.getString("entity.number"),
					dyn.getInt("range"), false, getModelId()).matchItems(item -> assignIds.add(LongUtil.toLong(item.id)));
		}
		for (DynamicObject orgentry : orgs) {
			DynamicObject org = orgentry.getDynamicObject("org_number");
			new MembRangeItem("bcm_entitymembertree", org.getLong("id"), org.getString(NUMBER), orgentry.getInt("membrange"),
					false, getModelId()).matchItems(item -> selectOrgs.add(LongUtil.toLong(item.id)));
		}
		
		// compare on base member ids
		Set<Long> newSelectOrgs = getBaseIdSet(selectOrgs);
		Set<Long> newMappingOrgs = getBaseIdSet(mappingOrgs);
		Set<Long> newAssignIds = getBaseIdSet(assignIds);
		// keep only organizations that are both mapped and assigned to the scheme
		newSelectOrgs.removeIf(id -> (!newMappingOrgs.contains(id)) || (!newAssignIds.contains(id)));
		if (newSelectOrgs.isEmpty()) {
			this.getView().hideLoading();
			throw new KDBizException(ResManager.loadKDString("\u6240\u9009\u7ec4\u7ec7\u5168\u90e8\u201c\u672a\u5206\u914d\u96c6\u6210\u65b9\u6848\u201d\u6216\u8005\u201c\u672a\u5728\u96c6\u6210\u65b9\u6848\u7ef4\u5ea6\u7ec4\u5408\u6620\u5c04\u4e2d\u7ef4\u62a4\u201d\uff0c\u8bf7\u68c0\u67e5\u3002",
					"ReportMultiExportPlugin_39", FI_BCM_FORMPLUGIN, new Object[0]));
		}
	}

	// maps entity member ids to their base member ids
	private Set<Long> getBaseIdSet(Set<Long> selectOrgs) {
		String modelCube = MemberReader.findModelNumberById(getModelId());
		Set<Long> newSet = new HashSet<>(10);
		if (selectOrgs.size() == 0)
			return newSet;
		for (Long id : selectOrgs) {
			IDNumberTreeNode entityMemberById = MemberReader.findEntityMemberById(modelCube, id);
			if (entityMemberById.getId() != -1L) {
				newSet.add(entityMemberById.getBaseTreeNode().getId());
			}
		}
		return newSet;
	}

	/**
	 * Captured from the unweave status box on export. getReportStatus does not include that box.
	 */
	boolean unweave = false;

	
	protected List<String> rNumbers = new ArrayList<>(16);

	

	/**
	 * Stores the bytes in the temp file cache as the file name plus .zip, then sends the client a
	 * download action for the returned URL.
	 */
	public void downloadFile(ByteArrayOutputStream oo, FileInfo fileInfo) {
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		String zipUrl = cache.saveAsUrl(fileInfo.getFileName() +".zip", oo.toByteArray(), 100);
		this.getView().getService(IClientViewProxy.class).addAction("download", zipUrl);

	}

	/**
	 * Guards the common filters and returns the organization rows copied into a new collection.
	 * Start and end year, start and end period, and currency must be set, and each missing one is
	 * reported with the same localized message. An empty organization entry also throws.
	 */
	public DynamicObjectCollection checkCommonFilterNullValue() {

		if (this.getModel().getValue(START_YEAR) == null) {
			this.getView().hideLoading();
			throw new KDBizException(ResManager.loadKDString(
					"\u8d22\u5e74\u671f\u95f4\u4e0d\u53ef\u4e3a\u7a7a\u3002", "ReportMultiExportPlugin_15",
					FI_BCM_FORMPLUGIN, new Object[0]));
		}

		if (this.getModel().getValue(END_YEAR) == null) {
			this.getView().hideLoading();
			throw new KDBizException(ResManager.loadKDString(
					"\u8d22\u5e74\u671f\u95f4\u4e0d\u53ef\u4e3a\u7a7a\u3002", "ReportMultiExportPlugin_15",
					FI_BCM_FORMPLUGIN, new Object[0]));
		}

		if (this.getModel().getValue("startperiod") == null) {
			this.getView().hideLoading();
			throw new KDBizException(ResManager.loadKDString(
					"\u8d22\u5e74\u671f\u95f4\u4e0d\u53ef\u4e3a\u7a7a\u3002", "ReportMultiExportPlugin_15",
					FI_BCM_FORMPLUGIN, new Object[0]));
		}

		if (this.getModel().getValue("endperiod") == null) {
			this.getView().hideLoading();
			throw new KDBizException(ResManager.loadKDString(
					"\u8d22\u5e74\u671f\u95f4\u4e0d\u53ef\u4e3a\u7a7a\u3002", "ReportMultiExportPlugin_15",
					FI_BCM_FORMPLUGIN, new Object[0]));
		}

		if (this.getModel().getValue(CURRENCY) == null) {
			this.getView().hideLoading();
			throw new KDBizException(ResManager.loadKDString(
					"\u8d22\u5e74\u671f\u95f4\u4e0d\u53ef\u4e3a\u7a7a\u3002", "ReportMultiExportPlugin_15",
					FI_BCM_FORMPLUGIN, new Object[0]));
		}

		DynamicObjectCollection orgDoc_entry = this.getModel().getEntryEntity(ORG_ENTRY);
		DynamicObjectCollection orgDoc = new DynamicObjectCollection();
		for (DynamicObject org : orgDoc_entry) {
			orgDoc.add(org);
		}

		if (orgDoc.size() == 0) {
			this.getView().hideLoading();
			throw new KDBizException(ResManager.loadKDString(
					"\u7ec4\u7ec7\u4e0d\u53ef\u4e3a\u7a7a\u3002", "ReportMultiExportPlugin_16",
					FI_BCM_FORMPLUGIN, new Object[0]));
		}

		return orgDoc;

	}

	private final HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);

	/**
	 * Maps reportdata codes 0, 1 and 2 to EntityInput, ADJE and ATTotal; any other value, such as
	 * ERpt#ATTotal, uses ATTotal. The member is cached in map by number. When the model has no
	 * audit trail dimension, an unsaved member object holding only the number is used. An audit
	 * trail member pinned by the report-data scheme replaces the result, but is not put in the
	 * map.
	 */
	public void initAuditMember(Map<String, DynamicObject> map) {
		String number = null;
		String reportdata = (String) this.getModel().getValue("reportdata");
		
		switch (reportdata) {
		case "0":
			number = "EntityInput";
			break;
		case "1":
			number = "ADJE";
			break;
		case "2":
			number = "ATTotal";
			break;
		default:
			number = "ATTotal";
			break;
		}

		DynamicObject dy = map.get(number);
		if (dy == null) {
			boolean existAuditTrailDimension = MemberReader.isExistAuditTrailDimension(this.getModelId());
			if (existAuditTrailDimension) {
				QFilter filter1 = new QFilter(MODEL, QCP.equals, this.getModelId());
				QFilter filter2 = new QFilter(NUMBER, QCP.equals, number);
				DynamicObject memDy = BusinessDataServiceHelper.loadSingleFromCache(
						"bcm_audittrialmembertree", new QFilter[] { filter1, filter2 });
				audittrial = memDy;
			} else {
				audittrial = BusinessDataServiceHelper.newDynamicObject("bcm_audittrialmembertree");
				audittrial.set(NUMBER, number);
			}
			map.put(number, audittrial);
		} else {
			audittrial = dy;
		}

		ReportDataSelectScheme rdss = ReportDataSelectScheme.getReportDataSelectScheme(this.getPageCache());
		Map<String, DynamicObject> dimNum2Items = rdss
				.searchSchemeByNumber(this.getModel().getValue("reportdata").toString());
		if (dimNum2Items.get(DimTypesEnum.AUDITTRIAL.getNumber()) != null) {
			audittrial = dimNum2Items.get(DimTypesEnum.AUDITTRIAL.getNumber());
		}

	}

	/**
	 * true until initAndRefreshSpeadReport sets it from the parent form id.
	 */
	boolean isCsl = true;

	/**
	 * Uses CSTE when isCsl is set, otherwise getRealProcess, and caches the loaded member in map
	 * by number. A number that is not found caches null, so the next call looks it up again.
	 */
	public void initProcessMember(Map<String, DynamicObject> map) {
		String number = null;
		if (isCsl) {
			number = "CSTE";
		} else {
			number = getRealProcess();
		}
		DynamicObject dy = map.get(number);
		if (dy == null) {
			QFilter filter1 = new QFilter(MODEL, QCP.equals, this.getModelId());
			QFilter filter2 = new QFilter(NUMBER, QCP.equals, number);
			DynamicObject memDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree",
					new QFilter[] { filter1, filter2 });
			map.put(number, memDy);
			process = memDy;
		} else {
			process = dy;
		}
	}

	/**
	 * Currency member chosen on the form, captured on export. getRealProcess reads its number.
	 */
	DynamicObject cyObj_view = null;

	/**
	 * Derives the process number from rptType and the currency number. Example: rptType 1 gives
	 * ERAdj for EC, ERpt for DC and RAdj otherwise; rptType 2 gives ERpt for EC and DC and Rpt
	 * otherwise. Values other than 0, 1 and 2 give null unless the report-data scheme pins a
	 * process member, whose number always wins. cyObj_view must be set first.
	 */
	private String getRealProcess() {
		String processNumber = null;
		String cyNum = cyObj_view.getString(NUMBER);
		switch (rptType) {
		case "0":
			if ("EC".equals(cyNum)) {
				processNumber = "EIRpt";
			} else if ("DC".equals(cyNum)) {
				processNumber = "ERpt";
			} else {
				processNumber = "IRpt";
			}
			break;
		case "1":
			if ("EC".equals(cyNum)) {
				processNumber = "ERAdj";
			} else if ("DC".equals(cyNum)) {
				processNumber = "ERpt";
			} else {
				processNumber = "RAdj";
			}
			break;
		case "2":
			if ("EC".equals(cyNum)) {
				processNumber = "ERpt";
			} else if ("DC".equals(cyNum)) {
				processNumber = "ERpt";
			} else {
				processNumber = "Rpt";
			}

			break;

		default:
			break;
		}
		ReportDataSelectScheme rdss = ReportDataSelectScheme.getReportDataSelectScheme(this.getPageCache());
		Map<String, DynamicObject> dimNum2Items = rdss
				.searchSchemeByNumber(this.getModel().getValue("reportdata").toString());
		if (dimNum2Items.get(DimTypesEnum.PROCESS.getNumber()) != null) {
			return dimNum2Items.get(DimTypesEnum.PROCESS.getNumber()).getString(NUMBER);
		}
		return processNumber;
	}

	public boolean isCsl(String formBcmCslreportList, String parentFormId) {
		return formBcmCslreportList.equals(parentFormId);
	}

	public void refreshSpread(String fileName, byte[] bytes) {

	}

	/**
	 * Shared number format; grouping is switched on in the static block below.
	 */
	private static final NumberFormat format = NumberFormat.getInstance();
	String fileruleStr = null;
	String sheetruleStr = null;
	String filetxt = null;
	String sheettxt = null;
	DynamicObject scene_view;

	static {

		format.setGroupingUsed(true);
	}

	/**
	 * Years between the selected start and end year.
	 * 
	 * @return
	 */
	private List<DynamicObject> getEffectiveYear() {

		String selectProperties = "id,number,name,dimension.membermodel";
		DynamicObject startYear = (DynamicObject) this.getModel().getValue(START_YEAR);
		DynamicObject endYear = (DynamicObject) this.getModel().getValue(END_YEAR);
		QFilter filter3 = new QFilter(MODEL, QCP.equals, this.getModelId());
		QFilter filter1 = new QFilter(NUMBER, QCP.large_equals, startYear.getString(NUMBER));
		QFilter filter2 = new QFilter(NUMBER, QCP.less_equals, endYear.getString(NUMBER));
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_fymembertree", selectProperties,
				new QFilter[] { filter3, filter1, filter2 });

		return Lists.newArrayList(map.values());
	}

	/**
	 * Periods of the selected scenario, ordered by dseq.
	 * 
	 */
	public List<DynamicObject> getEffectivePeriod() {
		String selectProperties = "id,number,name,dimension.membermodel,effmonth,effday,expmonth,expday";
		DynamicObject scenarioDy = (DynamicObject) this.getModel().getValue("scenario");
		DynamicObjectCollection coll = DimensionServiceHelper.getScenePeriod(this.getModelId(),scenarioDy.getLong("id"));

		Long[] periodIds = DynamicObjectCollectionUtil.getFieldPKArray(coll, "fbasedataid");
		QFilter filter3 = new QFilter(MODEL, QCP.equals, this.getModelId());
		QFilter filter0 = new QFilter("id", QCP.in, periodIds);
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_periodmembertree",
				selectProperties, new QFilter[] { filter3, filter0 }, "dseq");
		return Lists.newArrayList(map.values());
	}

	/**
	 * Periods whose number is not before the start period.
	 * 
	 * @param dys
	 * @return
	 */
	public List<DynamicObject> getLargeEffectivePeriod(Collection<DynamicObject> dys) {
		DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
		String startPNumber = startPeriod.getString(NUMBER);

		List<DynamicObject> speriods = new ArrayList<>(dys.size());
		for (DynamicObject dy : dys) {
			if (startPNumber.compareTo(dy.getString(NUMBER)) <= 0) {
				speriods.add(dy);
			}

		}

		return speriods;
	}

	/**
	 * Periods whose number is not after the end period.
	 * 
	 * @param dys
	 * @return
	 */
	public List<DynamicObject> getLessEffectivePeriod(Collection<DynamicObject> dys) {

		DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");

		String endPNumber = endPeriod.getString(NUMBER);

		List<DynamicObject> endperiods = new ArrayList<>(dys.size());
		for (DynamicObject dy : dys) {
			if (endPNumber.compareTo(dy.getString(NUMBER)) >= 0) {
				endperiods.add(dy);
			}
		}

		return endperiods;
	}

	/**
	 * Report statuses checked on the form.
	 * 
	 * @return
	 */
	public List<String> getReportStatus() {
		List<String> status = new ArrayList<>(10);
		if ((Boolean) this.getModel().getValue(BOX_WEAVING)) {
			status.add(ReportStatusEnum.WEAVING.status());
		}

		if ((Boolean) this.getModel().getValue(BOX_COMPLETE)) {
			status.add(ReportStatusEnum.COMPLETE.status());
		}

		if ((Boolean) this.getModel().getValue(BOX_COMMIT)) {
			status.add(ReportStatusEnum.COMMIT.status());
		}

		if ((Boolean) this.getModel().getValue(BOX_BACK)) {
			status.add(ReportStatusEnum.BACK.status());
		}
		return status;
	}

	/**
	 * Expands the range into year-period pairs keyed yearNumber|periodNumber. Example with periods
	 * 01 to 12, start Y1/10 and end Y3/02: Y1 gives 10 to 12, Y2 gives all twelve, and Y3 gives 01
	 * and 02. When start and end year are the same, only periods from start to end are taken. Pair
	 * order follows the loaded years and the dseq order of periods.
	 */
	public List<FYPeriodPair> initAllFYPeriodPair() {

		List<DynamicObject> years = getEffectiveYear();
		List<DynamicObject> periods = getEffectivePeriod();

		DynamicObject startYear = (DynamicObject) this.getModel().getValue(START_YEAR);

		String startYearNumber = startYear.getString(NUMBER);

		DynamicObject endYear = (DynamicObject) this.getModel().getValue(END_YEAR);

		String endYearNumber = endYear.getString(NUMBER);

		boolean isOneYear = startYearNumber.equals(endYearNumber);

		DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");

		String endPeriodNumber = endPeriod.getString(NUMBER);

		DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
		String startPeriodNumber = startPeriod.getString(NUMBER);

		List<DynamicObject> lessPs = getLessEffectivePeriod(periods);
		List<DynamicObject> largePs = getLargeEffectivePeriod(periods);

		List<FYPeriodPair> fyPeriodKeys = new ArrayList<>(10);

		for (DynamicObject year : years) {

			String yearStr = year.getString(NUMBER);
			if (startYearNumber.equals(yearStr)) {
				for (DynamicObject largeP : largePs) {
					String periodNumber = largeP.getString(NUMBER);
					if (isOneYear && periodNumber.compareTo(startPeriodNumber) >= 0
							&& periodNumber.compareTo(endPeriodNumber) <= 0) {
						// single year: periods between start and end
						FYPeriodPair fyPeriodPair = new FYPeriodPair(startYearNumber + "|" + largeP.getString(NUMBER), year, largeP);
						fyPeriodKeys.add(fyPeriodPair);
						continue;
					} else if (!isOneYear && periodNumber.compareTo(startPeriodNumber) >= 0) {
						// first of several years: periods from the start period on
						FYPeriodPair fyPeriodPair = new FYPeriodPair(startYearNumber + "|" + largeP.getString(NUMBER), year, largeP);
						fyPeriodKeys.add(fyPeriodPair);
					}
				}
			} else if (endYearNumber.equals(yearStr)) {

				for (DynamicObject lessP : lessPs) {
					String periodNumber = lessP.getString(NUMBER);
					if (periodNumber.compareTo(endPeriodNumber) <= 0) {
						FYPeriodPair fyPeriodPair = new FYPeriodPair(endYearNumber + "|" + lessP.getString(NUMBER), year, lessP);
						fyPeriodKeys.add(fyPeriodPair);
					}

				}

			} else {

				for (DynamicObject period : periods) {
					FYPeriodPair fyPeriodPair = new FYPeriodPair(yearStr + "|" + period.getString(NUMBER), year, period);
					fyPeriodKeys.add(fyPeriodPair);
				}

			}

		}

		return fyPeriodKeys;
	}

	/**
	 * Caches the model's currency members by number.
	 */
	protected void initCurrencyDy() {
		String selectProperties = "id,number,name,dimension,dimension.membermodel";
		QFilter f = new QFilter(MODEL, QCP.equals, this.getModelId());

		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_currencymembertree",
				selectProperties, new QFilter[] { f });
		for (DynamicObject value : map.values()) {
			cyNumber2Dy.put(value.getString(NUMBER), value);
		}

	}

	/**
	 * Resolves the scenario member used for the export.
	 */
	protected void initSceneDy() {
		String selectProperties = "id,number,name,dimension,dimension.membermodel";

		// Requires scene_view, which initAndRefreshSpeadReport captures. A scenario pinned by the
		// report-data scheme overrides the loaded one on every call.
		if (scene == null) {
			scene = BusinessDataServiceHelper.loadSingleFromCache(scene_view.getLong("id"), "bcm_scenemembertree",
					selectProperties);
		}

		ReportDataSelectScheme rdss = ReportDataSelectScheme.getReportDataSelectScheme(this.getPageCache());
		Map<String, DynamicObject> dimNum2Items = rdss
				.searchSchemeByNumber(this.getModel().getValue("reportdata").toString());
		if (dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber()) != null) {
			scene = dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber());
		}

	}

	/**
	 * Hides the loading indicator before the base teardown.
	 */
	@Override
	public void destory() {
		this.getView().hideLoading();
		super.destory();
	}

	
	/**
	 * Accessors for the export snapshot. Most values are current only after
	 * initAndRefreshSpeadReport has run.
	 */
	public String getPeriodKey() {
		return periodKey;
	}

	public DynamicObject getAudittrial() {
		return audittrial;
	}

	public DynamicObject getProcess() {
		return process;
	}

	public DynamicObject getScene() {
		return scene;
	}

	public Map<String, DynamicObject> getCyNumber2Dy() {
		return cyNumber2Dy;
	}

	public boolean isFloat() {
		return isFloat;
	}

	public boolean isSaveByDim() {
		return isSaveByDim;
	}

	public List<String> getSheetDefaultRuleNumbers() {
		return sheetDefaultRuleNumbers;
	}

	public List<String> getFileDefaultRuleNumbers() {
		return fileDefaultRuleNumbers;
	}

	/**
	 * viewDataunit, divisor, scaleStr and scale are computed only in the toolbar bar_confirm
	 * branch of itemClick. The bar_confirm path in click leaves them at their previous or initial
	 * values.
	 */
	public int getViewDataunit() {
		return viewDataunit;
	}

	public BigDecimal getDivisor() {
		return divisor;
	}

	public String getScaleStr() {
		return scaleStr;
	}

	public int getScale() {
		return scale;
	}

	public boolean isReport() {
		return isReport;
	}

	public String getExcelfiletype() {
		return excelfiletype;
	}

	public List<FYPeriodPair> getFyPeriodPairs() {
		return fyPeriodPairs;
	}

	public Map<String, DynamicObject> getAuditMap() {
		return auditMap;
	}

	public Map<String, DynamicObject> getProcessMap() {
		return processMap;
	}

	public boolean isUnweave() {
		return unweave;
	}

	public HashMap<String, DataTypeAcctCacheInfo> getDataTypeMap() {
		return dataTypeMap;
	}

	public boolean isCsl() {
		return isCsl;
	}

	public DynamicObject getCyObj_view() {
		return cyObj_view;
	}

	public String getRptType() {
		return rptType;
	}

	public String getFileruleStr() {
		return fileruleStr;
	}

	public String getSheetruleStr() {
		return sheetruleStr;
	}

	public String getFiletxt() {
		return filetxt;
	}

	public String getSheettxt() {
		return sheettxt;
	}

	public DynamicObject getScene_view() {
		return scene_view;
	}

	public DynamicObject getStartYear() {
		return startYear;
	}

	public void setStartYear(DynamicObject startYear) {
		this.startYear = startYear;
	}

	public DynamicObject getEndYear() {
		return endYear;
	}

	public void setEndYear(DynamicObject endYear) {
		this.endYear = endYear;
	}

	public DynamicObject getStartPeriod() {
		return startPeriod;
	}

	public void setStartPeriod(DynamicObject startPeriod) {
		this.startPeriod = startPeriod;
	}

	public DynamicObject getEndPeriod() {
		return endPeriod;
	}

	public void setEndPeriod(DynamicObject endPeriod) {
		this.endPeriod = endPeriod;
	}

	public DynamicObjectCollection getTempDoc() {
		return tempDoc;
	}

	public void setTempDoc(DynamicObjectCollection tempDoc) {
		this.tempDoc = tempDoc;
	}

	public DynamicObjectCollection getOrgDoc() {
		return orgDoc;
	}

	public void setOrgDoc(DynamicObjectCollection orgDoc) {
		this.orgDoc = orgDoc;
	}

	public boolean isPackDownload() {
		return isPackDownload;
	}

	public void setPackDownload(boolean packDownload) {
		isPackDownload = packDownload;
	}

	public boolean isExportINI() {
		return isExportINI;
	}

	public void setExportINI(boolean exportINI) {
		isExportINI = exportINI;
	}

	public String getSourcestyle() {
		return sourcestyle;
	}

	public String getFloatdisplay() {
		return floatdisplay;
	}

	public String getFileAddress() {
		return fileAddress;
	}

	public void setFileAddress(String fileAddress) {
		this.fileAddress = fileAddress;
	}

	public String getReportDataType() {
		return reportDataType;
	}

	public String getFiletype() {
		return filetype;
	}

	public void setFiletype(String filetype) {
		this.filetype = filetype;
	}

}
