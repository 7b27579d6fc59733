/*
 * Runs a report-template list page with a category tree on the left, switching between a template
 * view and a cycle-table view according to the page-cache key "currentview". The page cache holds
 * the state shared by every handler: the current model id, the view, the focused and parent tree
 * nodes, the hide-history flag and a serialized template for the non-financial form. Toolbar
 * clicks go through itemClick to copy, delete, export, import, versioning, enable/disable,
 * distribution and formula-sync routines, and the dialogs those open report back through
 * closedCallBack or confirmCallBack. Deletion takes two steps: deleteTemplate checks and asks for
 * confirmation, then confirmCallBack runs comfirmDeleteTemplate. Formula sync hands one task per
 * template to a thread pool, and each task records its outcome in a sync report row.
 */
package kd.fi.bcm.formplugin.template;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateSyncFormulaStatusEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.template.util.SaveTemplateUtil;
import kd.fi.bcm.formplugin.template.util.TemplateExportPlugin;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.formplugin.util.TemplateDeleteUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.util.GZIPUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 报表模板管理列表
 */
public class TemplateListPlugin extends AbstractTemplateListPlugin implements IRefreshList {
	/**
	 * Close-callback id for the import dialog; closedCallBack only refreshes the list when it
	 * fires.
	 */
	private static final String IMPORTDATABACK = "importdataback";

	/**
	 * Close-callback id for the move dialog; on return, closedCallBack writes one move log entry
	 * per row of the selection serialized under the page-cache key "selectData".
	 */
	private static final String MOVEBACK = "bcm_templatemove";

	/**
	 * Used both as the toolbar item key and as the close-callback id of the version list dialog,
	 * so itemClick and closedCallBack both switch on it.
	 */
	private static final String BTN_VERSION = "btn_version";
	private static final String MODEL = "model";
	private static final String MODELBD = "modelbd";
	private static final String SEQUENCE = "sequence";
	private static final String NUMBER = "number";
	private static final String NAME = "name";
	private static final String TEMPLATE = "template";
	private static final String BILL_LIST_AP = "billlistap";
	private static final String GROUP = "group";
	private static final String VERSION_NUMBER = "versionnumber";
	private static final String BTN_HIDEHISTORY="btn_hidehistory"; 
	/**
	 * Page-cache key whose presence alone means history versions are hidden; showBtnhistory sets
	 * or removes it and getTemplateIdsQFilter tests it for null.
	 */
	private static final String IS_HIDEHISTORY = "isHideHistory";
	/**
	 * One callback id shared by all four delete confirmations, so confirmCallBack needs no case
	 * for which warning was shown.
	 */
	private static final String DELETE_TEMPLATE_CONFIRM = "deletetemplate_comfirm";
	private static final String CACHE_TEMPLATE_DIS_CYCLETABLE = "templatediscycletable";

	/**
	 * Each operation label is loaded when called, not held in a constant, so log entries and tips
	 * use the language of the current request.
	 */
	private static final String getOperationDel() {
		return ResManager.loadKDString("\u5220\u9664", "TemplateListPlugin_0", "fi-bcm-formplugin");
	}
	private static final String getOperationViewe() {
		return ResManager.loadKDString("\u67e5\u770b", "TemplateListPlugin_1", "fi-bcm-formplugin");
	}
	private static final String getOperationCopy() {
		return ResManager.loadKDString("\u590d\u5236", "TemplateListPlugin_2", "fi-bcm-formplugin");
	}

	private static final String getOperationExport() {
		return ResManager.loadKDString("\u5bfc\u51fa", "TemplateListPlugin_3", "fi-bcm-formplugin");
	}
	private static final String getOperationVersion() {
		return ResManager.loadKDString("\u7248\u672c\u5316", "TemplateListPlugin_4", "fi-bcm-formplugin");
	}
	private static final String getOperationReset() {
		return ResManager.loadKDString("\u72b6\u6001\u91cd\u7f6e", "TemplateListPlugin_5", "fi-bcm-formplugin");
	}
	/**
	 * Result labels passed as the status argument of writeOperationLog: success here, failure in
	 * the next getter.
	 */
	private static final String getOperationStstusSuccess() {
		return ResManager.loadKDString("\u6210\u529f", "TemplateListPlugin_6", "fi-bcm-formplugin");
	}
	private static final String getOperationStstusFail() {
		return ResManager.loadKDString("\u5931\u8d25", "TemplateListPlugin_7", "fi-bcm-formplugin");
	}
	private static final String getOperationDisadle() {
		return ResManager.loadKDString("\u7981\u7528", "TemplateListPlugin_8", "fi-bcm-formplugin");
	}
	private static final String getOperationAdle() {
		return ResManager.loadKDString("\u542f\u7528", "TemplateListPlugin_9", "fi-bcm-formplugin");
	}
	private static final String getOperationMove() {
		return ResManager.loadKDString("\u79fb\u52a8", "TemplateListPlugin_10", "fi-bcm-formplugin");
	}
	private static String getOperationAnalysisLink() {
		return ResManager.loadKDString("\u89e3\u6790V\u516c\u5f0f\u8054\u67e5\u6210\u5458", "TemplateListPlugin_71", "fi-bcm-formplugin");
	}


	/**
	 * Root caption of the category tree follows the current view; any value of "currentview" other
	 * than the cycle-table one, including none, gives the template-catalog caption.
	 */
	@Override
	protected String getRootName() {
		if (Objects.equals("cycletableview", this.getPageCache().get("currentview"))) {

			return ResManager.loadKDString("\u5957\u8868", "TemplateListPlugin_66", "fi-bcm-formplugin");
		} else {

			return ResManager.loadKDString("\u6a21\u677f\u5206\u7c7b", "AbstractTemplateTreePlugin_0", "fi-bcm-formplugin");
		}

	}

	/**
	 * The cycle-table view gets a filter that is true for every row, so its tree ignores catalog
	 * type; the template view widens the inherited filter to also take top-level nodes whose
	 * parent id is 0.
	 */
	@Override
	protected QFilter getCatalogtypeQFilter() {
		if (Objects.equals("cycletableview", this.getPageCache().get("currentview"))) {
			return new QFilter("1", "=", 1);
		} else {
			return super.getCatalogtypeQFilter().or("parent.id", "=", 0);
		}

	}

	/**
	 * Entity the tree nodes are read from: cycle tables in one view, template catalogs in the
	 * other.
	 */
	@Override
	protected String getTemplateCataLogEntryEntity() {
		if (Objects.equals("cycletableview", this.getPageCache().get("currentview"))) {
			return "bcm_cycletable";
		} else {
			return "bcm_templatecatalog";
		}

	}

	/**
	 * Order is set after super.setFilter, so this sequence/number/name/catalog/creation-time
	 * ordering is the last one placed on the event.
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		e.setOrderBy("sequence,number,name,templatecatalog.longnumber,createtime");
	}

	/**
	 * Tree-node fields read per view; cycle-table nodes carry a scenario, catalog nodes carry
	 * their catalog type.
	 */
	@Override
	protected String getSelectFields() {
		if (Objects.equals("cycletableview", this.getPageCache().get("currentview"))) {

			return "id,name,number,scenario,parent";

		} else {

			return "id,name,number,parent,catalogtype";

		}

	}

	/**
	 * Picks the model first from the custom parameter, then from the user's last saved choice;
	 * when both give null, empty or "0", the list gets the filter 1 != 1 so it shows no rows, and
	 * the method returns before super.afterCreateNewData and modelChange run, so no tree is built.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		Object modelId = this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		if (modelId == null || StringUtils.isEmpty(modelId.toString()) || "0".equals(modelId.toString())) {
			modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODELBD);
		} else {
			// A model passed in by the caller is stored as the user's choice, so it becomes the
			// fallback the next time the page opens without one.
			UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId.toString());
		}
		if (modelId == null || StringUtils.isEmpty(modelId.toString()) || "0".equals(modelId.toString())) {
			BillList billList = this.getView().getControl(BILL_LIST_AP);
			billList.setFilter(new QFilter("1", "!=", 1));
			this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
			showOrHideBtn();
			return;
		}
		// The model field is filled before the base handler runs; modelChange then ties the list
		// filter, the cycle-table root and the tree to this model.
		this.getModel().setValue(MODELBD, modelId);
		super.afterCreateNewData(e);
		modelChange(modelId.toString());
		showOrHideBtn();
	}

	/**
	 * 根据参数和视图显示或隐藏按钮
	 */
	private void showOrHideBtn() {
		// Formula-sync buttons depend on one global flag; the later calls set view-specific
		// buttons, the HW-app button, and start with history hidden without writing a log entry.
		this.getView().setVisible(ConfigServiceHelper.getGlobalBoolParam("isShowSynscFormulas"),
				new String[] { "btn_sync_formulas", "btn_sync_formulas_report" });
		showBtnofView();
		setVisibleByIsHwApp();
		showBtnhistory(true, false);
	}

	private void showBtnofView() {
		// The two button groups are shown with opposite flags, so only the buttons of the current
		// view are visible at any time.
		this.getView().setVisible(isCycleTableView(),
				new String[] { "btn_distocycletable", "btn_distoentity", "template_view" });
		this.getView().setVisible(!isCycleTableView(),
				new String[] { "btn_movetemplate", "btn_distribution", "cycletable_view" });
	}

	private boolean isCycleTableView() {
		// True only for the exact cache value "cycletableview"; a missing value counts as the
		// template view.
		if ("cycletableview".equals(this.getPageCache().get("currentview"))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Add, modify, delete and reorder are refused with a business exception whenever
	 * "categoryReadOnly" is cached with any value; the message names a cycle table or a template
	 * category according to the view, and all other keys go straight to the base check.
	 */
	@Override
	public void checkPerm(String opkey) {
		if ((opkey.equals("btn_addnew") || opkey.equals("btn_modify") || opkey.equals("btn_delete")
				|| opkey.equals("btn_up") || opkey.equals("btn_down")) && this.getPageCache().get("categoryReadOnly") != null) {
			String tips =ResManager.loadKDString("\u5f53\u524d\u6a21\u677f\u5206\u7c7b\u60a8\u4ec5\u6709\u201c\u53ea\u8bfb\u201d\u6743\u9650\uff0c\u4e0d\u80fd\u8fdb\u884c\u6b64\u64cd\u4f5c\u3002",
					"AbstractBaseListPlugin_12", "fi-bcm-formplugin");
			if (isCycleTableView()) {
				tips =ResManager.loadKDString("\u5f53\u524d\u5957\u8868\u60a8\u4ec5\u6709\u201c\u53ea\u8bfb\u201d\u6743\u9650\uff0c\u4e0d\u80fd\u8fdb\u884c\u6b64\u64cd\u4f5c\u3002", "AbstractBaseListPlugin_14",
						"fi-bcm-formplugin");
			}

			throw new KDBizException(tips);
		}
		super.checkPerm(opkey);
	}

	/**
	 * Maps list buttons onto the permission items that guard them; for example btn_up is checked
	 * as btn_version, and keys not listed pass through unchanged.
	 */
	@Override
	public String getPermOpKey(String opKey) {
		if (opKey.equals("btn_addnew")) {
			opKey = "btn_addcustomtemplate";
		} else if (opKey.equals("btn_delete")) {
			opKey = "btn_deltemplate";
		} else if (opKey.equals("btn_modify") || opKey.equals("btn_up") || opKey.equals("btn_down")) {
			opKey = "btn_version";
		}
		return opKey;
	}

	@Override
	protected QFilter getCatalogqFilter(boolean isContainNull) {
		// When a tree node is focused, the node is looked up in the tree list cached as JSON; a
		// user who is not a model manager loses the buttons in btnAuth when the node cannot be
		// found or a parent is read-only.
		QFilter qf = super.getCatalogqFilter(isContainNull);
		if (this.getPageCache().get("focusnodeid") != null) {
			List<Map<String, String>> treeList = SerializationUtils
					.fromJsonString(this.getPageCache().get("treelist"), List.class);
			String nodeid = this.getPageCache().get("focusnodeid");
			Map<String, String> treeNode = getCurTreeNode(treeList, nodeid);
			boolean modelManager = MemberPermHelper.isModelManager(this.getModelId());
			if (!modelManager && (treeNode == null || findReadParentNode(treeList, treeNode))) {
				this.getView().setEnable(Boolean.valueOf(false), btnAuth);
				// Marks the category read-only for later checks; this method sets the field to
				// "true" but never sets it back.
				isCategoryReadOnly = "true";
			} else {
				this.getView().setEnable(Boolean.valueOf(true), btnAuth);
			}
		}
		return qf;
	}

	private void setVisibleByIsHwApp() {
		// The new-dynamic-template button stays visible only when the app is an HW app; otherwise
		// it is hidden.
		boolean isHwApp = ConfigServiceHelper.isHwApp();
		if (!isHwApp) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "barnewdytemp" });
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// validator() gates every property reaction; when it fails, the change is left as it is.
		if (!validator()) {
			return;
		}
		String key = e.getProperty().getName();
		switch (key) {
			case MODELBD:
				// A cleared model F7 gives a null id, so the previous model from the cache is
				// written back instead of emptying the list.
				String modelId = UserSelectUtil.getF7SelectId(this.getView(), MODELBD);
				if (modelId == null) {
					this.getModel().setValue("modelbd", this.getPageCache().get("KEY_MODEL_ID"));
					break;
				}
				// Choosing the model already in force returns at once, so the tree and list are
				// not rebuilt and treecheckbox is not touched.
				if (modelId.equals(this.getPageCache().get("KEY_MODEL_ID"))) {
					return;
				}
				UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
				this.modelChange(modelId);
				// After a real switch the tree checkbox is ticked, which makes the head node list
				// templates across the whole model (see getTemplateIdsQFilter).
				this.getModel().setValue("treecheckbox", Boolean.valueOf(true));
				break;
			default:
				break;
		}
	}

	private void modelChange(String modelid) {
		// The model id is cached first because the refresh calls below and most handlers read it
		// back from KEY_MODEL_ID; the cached permission class is dropped so it is not reused for
		// the new model.
		this.getPageCache().put("KEY_MODEL_ID", modelid);
		this.getPageCache().remove("permClass");
		FilterParameter fp = new FilterParameter();
		QFilter filter = new QFilter(MODEL, "=", LongUtil.toLong(modelid));
		fp.setFilter(filter);
		BillList billList = this.getControl(BILL_LIST_AP);
		billList.setFilterParameter(fp);
		// 重新加载树形列表
		String istemplateview = this.getPageCache().get("currentview");
		// Makes sure the new model has its cycle-table root before the tree is reloaded.
		addNewRoot(modelid);
		// The cycle-table view clears its focused and parent nodes, since they belong to the
		// previous model's tree; any other view, including none, becomes the template view.
		if ("cycletableview".equals(istemplateview)) {
			this.getPageCache().put("currentview", "cycletableview");
			// 重新加载列表前先重置缓存中缓存的节点
			this.getPageCache().remove("focusnodeid");
			this.getPageCache().remove("parent");
		} else {
			this.getPageCache().put("currentview", "templateview");
		}
		// The tree is reloaded before the bill list.
		refrushTree();
		refrushBillList();
	}

	private void addNewRoot(String modelid) {
		// Creates the cycle-table root for a model only when no row with number "root" exists, so
		// calling it on every model change adds at most one root per model in a single run.
		QFilter mqFilter = new QFilter(MODEL, "=", LongUtil.toLong(modelid));
		QFilter nqFilter = new QFilter("number", "=", "root");
		boolean exists = QueryServiceHelper.exists("bcm_cycletable", new QFilter[] { mqFilter, nqFilter });
		if (!exists) {
			DynamicObject cycleTable = BusinessDataServiceHelper.newDynamicObject("bcm_cycletable");
			cycleTable.set(MODEL, modelid);
			cycleTable.set("number", "root");
			cycleTable.set(NAME,
					ResManager.loadKDString("\u5957\u8868", "TemplateListPlugin_66", "fi-bcm-formplugin"));
			// The root is saved as a non-leaf so cycle tables can be added under it.
			cycleTable.set("isleaf", false);
			SaveServiceHelper.save(cycleTable.getDynamicObjectType(), new Object[] { cycleTable });
		}

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if (!validator()) {
			return;
		}
		String key = evt.getItemKey();
		switch (key) {
			// Adding, importing and copying are refused in the cycle-table view with a tip telling
			// the user to switch views.
			case "btn_addcustomtemplate":
				if ("cycletableview".equals(this.getPageCache().get("currentview"))) {
					this.getView().showTipNotification(
							ResManager.loadKDString("\u8bf7\u5207\u6362\u5230\u6a21\u677f\u89c6\u56fe\u540e\u518d\u64cd\u4f5c\u3002", "TemplateListPlugin_61", "fi-bcm-formplugin"));
					return;
				}
				// The last two flags mean a financial template opened as new; the form's close
				// callback id is the form id, which closedCallBack handles.
				openFormPage("bcm_templateentity", false, false);
				break;
			case "btn_template_order":
				showTemplateOrderView();
				break;
			case "btn_deltemplate":
				deleteTemplate();
				break;
			case "btn_refrush":
				// The list is refreshed before the tree here, the reverse of the order used on a
				// view or model switch.
				refrushBillList();
				refrushTree();
				break;
			case "btn_export":
				barexport();
				break;
			case "btn_import":
				if ("cycletableview".equals(this.getPageCache().get("currentview"))) {
					this.getView().showTipNotification(
							ResManager.loadKDString("\u8bf7\u5207\u6362\u5230\u6a21\u677f\u89c6\u56fe\u540e\u518d\u64cd\u4f5c\u3002", "TemplateListPlugin_61", "fi-bcm-formplugin"));
					return;
				}
				importTemplate();
				break;
			case "btn_setorder":
				setDataCollectOrder();
				break;
			case "btn_distribution":
				showDistributionView("bcm_template_distribution");
				break;
			case "baritemnofinancial":
				openFormPage("bcm_templateentity", true, false);
				break;
			case "barcopy":
				if ("cycletableview".equals(this.getPageCache().get("currentview"))) {
					this.getView().showTipNotification(
							ResManager.loadKDString("\u8bf7\u5207\u6362\u5230\u6a21\u677f\u89c6\u56fe\u540e\u518d\u64cd\u4f5c\u3002", "TemplateListPlugin_61", "fi-bcm-formplugin"));
					return;
				}
				copyReportTemp();
				break;
			case "btn_reset":
				// The name is as in the code; it opens the report-status reset dialog, and the
				// deletion itself happens in deleteReportData.
				deleteRoport();
				break;
			case BTN_VERSION:
				versionReportTpl();
				break;
			case "btn_enable":
			case "btn_disable":
				statusControl(key);
				break;
			case "btn_showhistory":
			case "btn_hidehistory":
				// Clicking btn_hidehistory passes true, which caches IS_HIDEHISTORY and shows
				// btn_showhistory; clicking btn_showhistory passes false and removes the flag. The
				// list refresh then re-runs the id filter with the new flag.
				boolean isShowHistory = StringUtil.equals(BTN_HIDEHISTORY, key);
				showBtnhistory(isShowHistory, true);
				refrushBillList();
				break;
			case "btn_setreportdata":
				// Opens the default page-dimension member settings as a modal dialog for the
				// current model; no close callback is registered.
				FormShowParameter para = new FormShowParameter();
				para.setFormId("bcm_reportdata_seting");
				para.setCaption(
						ResManager.loadKDString("\u9ed8\u8ba4\u9875\u9762\u7ef4\u6210\u5458\u8bbe\u7f6e", "TemplateListPlugin_14", "fi-bcm-formplugin"));
				para.getOpenStyle().setShowType(ShowType.Modal);
				para.setCustomParam(MODEL, this.getModelId());
				this.getView().showForm(para);
				break;
			// 报表公式同步
			case "btn_sync_formulas":
				repairTemplateFormulas(this.getModelId());
				break;
			case "btn_sync_formulas_report":
				// The sync report list opens in a new main tab under the parent's root page when
				// there is a parent view.
				ListShowParameter param = new ListShowParameter();
				param.setFormId("bcm_formulasreport_list");
				if (this.getView().getParentView() != null) {
					param.setRootPageId(this.getView().getParentView().getPageId());
				}
				param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				param.getOpenStyle().setTargetKey("_submaintab_");
				param.setCustomParam("KEY_MODEL_ID", this.getModelId());
				param.setCaption(ResManager.loadKDString("\u6a21\u677f\u516c\u5f0f\u540c\u6b65\u62a5\u544a\u8be6\u60c5\u5217\u8868", "TemplateListPlugin_51",
						"fi-bcm-formplugin"));
				this.getView().showForm(param);
				break;
			case "template_view":
				// Switching to the template view clears the permission class, the focused node and
				// the parent node so the tree picks its focus afresh.
				this.getPageCache().remove("permClass");
				this.getPageCache().put("currentview", "templateview");
				this.getPageCache().remove("focusnodeid");
				this.getPageCache().remove("parent");

				this.showBtnofView();
				// 重新加载树形列表
				refrushTree();
				refrushBillList();
				break;
			case "cycletable_view":
				// Switching to the cycle-table view clears only the permission class; the focused
				// and parent nodes stay in the cache.
				this.getPageCache().remove("permClass");
				this.getPageCache().put("currentview", "cycletableview");
				this.showBtnofView();
				// 重新加载树形列表
				refrushTree();
				refrushBillList();
				break;

			case "btn_distocycletable":
				showDistributionView("bcm_tempdis_cycletable");
				break;
			case "btn_distoentity":
				showDistributionView("bcm_cycletabledis_entity");
				break;
			case "btn_analysis_link_member":
				// Starts the V-formula linked-member analysis for the selected templates.
				updateLinkInfo();
				break;
			default:
				break;
		}
	}

	private void statusControl(String key) {
		// Throws when nothing is selected; otherwise the update helper records which selected ids
		// succeeded in the operation result.
		BillList billList = (BillList) this.getControl(BILL_LIST_AP);
		ListSelectedRowCollection dys = billList.getSelectedRows();
		if (dys == null || dys.size() == 0) {
			throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5177\u4f53\u884c\u3002", "CheckUpChkListPlugin_40",
					"fi-bcm-formplugin"));
		}
		OperationResult operationResult = new OperationResult();
		operationResult.setBillCount(dys.size());
		// One routine serves both buttons; any key other than btn_enable disables.
		TemplateModel.TplStatus enable = StringUtil.equals("btn_enable", key) ? TemplateModel.TplStatus.ENABLE
				: TemplateModel.TplStatus.DISABLE;
		// 修改状态
		Map<Long, DynamicObject> templateStatus = TemplateUtil.getTemplateStatus(dys.getPrimaryKeyValues());
		TemplateUtil.updateReportStatus(enable, templateStatus, operationResult, false, this.getModelId());
		// 记日志
		if (!templateStatus.isEmpty()) {
			List<Object> successPkIds = operationResult.getSuccessPkIds();
			String operation = StringUtil.equals("btn_enable", key) ? getOperationAdle() : getOperationDisadle();
			// Each template in the map is logged as success when its key is among the success ids
			// and as failure otherwise.
			templateStatus.forEach((k, v) -> {
				writeOperationLog(operation, v.getString(NUMBER), v.getString(NAME),
						successPkIds.contains(k) ? getOperationStstusSuccess() : getOperationStstusFail());
			});
		}
		// 显示成功的个数
		ShowOperationMsgUtil.showOperationResultMulti(operationResult, this.getView());
		refrushBillList();

	}

	/**
	 * 修复模板中和模板公式相关的
	 * @param modelId
	 */
	public void repairTemplateFormulas(Long modelId) {

		// 准备同步的模板主键集合
		List<Object> ids = QueryServiceHelper.queryPrimaryKeys(
				"bcm_templateentity",
				new QFilter(MODEL, "=", modelId)
						.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType())
						.and("isOldTemplate", "=", "0")
						.toArray(), null, -1);
		// Candidates are the model's common-type templates with isOldTemplate "0"; with none found
		// the user gets a notice and no sync status is changed.
		if (ids.isEmpty()) {
			this.getView().showSuccessNotification(ResManager.loadKDString("\u6ca1\u6709\u53ef\u4ee5\u6267\u884c\u516c\u5f0f\u540c\u6b65\u7684\u65b0\u6a21\u677f\uff0c\u4e0d\u9700\u8981\u540c\u6b65\u3002", "TemplateListPlugin_55", "fi-bcm-formplugin"));
			return;
		}

		// 排除正在同步和等待同步的模板
		ids = getTemplateId(ids);

		// 更新同步状态为预执行
		TemplateUtil.updateSyncFormulasStatus(ids, modelId, TemplateSyncFormulaStatusEnum.READYTOEXECUTE);
		// Each template is loaded on the calling thread and then handed to the pool; the task
		// marks its own id as executing, runs the sync, and on any exception saves the error into
		// the report row.
		ids.forEach(object -> {
			DynamicObject template = BusinessDataServiceHelper.loadSingle(object, "bcm_templateentity");
			ThreadPoolService.runTemplateFormularsSyncThread(() -> {
				try {
					TemplateUtil.updateSyncFormulasStatus(Collections.singletonList(object), modelId, TemplateSyncFormulaStatusEnum.INEXECUTION);
					syncSingleTempFormulas(template);
				} catch (Exception e) {
					DynamicObject errorLog = this.getErrorLog(template,
							String.format(ResManager.loadKDString("\u516c\u5f0f\u540c\u6b65\u5931\u8d25\uff1a%s", "TemplateListPlugin_56", "fi-bcm-formplugin"),
									DataCollectUtil.getErrorMsg(e)));
					SaveServiceHelper.save(new DynamicObject[]{errorLog});
				}

			});
		});
		// Shown as soon as the tasks are queued, before any of them finishes; outcomes appear in
		// the sync report list.
		this.getView().showSuccessNotification(ResManager.loadKDString("\u6a21\u677f\u516c\u5f0f\u6279\u91cf\u540c\u6b65\u4fee\u590d\u4e2d\uff0c\u8bf7\u7a0d\u540e\u67e5\u770b\u7ed3\u679c\u3002", "TemplateListPlugin_50", "fi-bcm-formplugin"));
	}

	private DynamicObject getErrorLog(DynamicObject template, String error) {
		// Reuses the model's existing report row for this template instead of creating one, marks
		// it executed and stamps the current user and time; returns null when no such row exists.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_sync_formulas_report",
				 "reportdetails,status,creator,createtime",
				new QFilter(MODEL, "=", getModelId())
						.and(TEMPLATE, "=", template.getLong("id"))
						.toArray());
		if (dynamicObject != null) {
			dynamicObject.set("status", TemplateSyncFormulaStatusEnum.EXECUTED.index);
			dynamicObject.set("creator", LongUtil.toLong(RequestContext.get().getUserId()));
			dynamicObject.set("createtime", TimeServiceHelper.now());
			if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(error)) {
				// Errors over 500 characters keep only their first 500, prefixed with "traceId:"
				// and the request trace id; an 800-character error becomes "traceId:" + trace id +
				// characters 0–499, while 500 or fewer are stored as they are.
				dynamicObject.set("reportdetails",
						error.length() > 500 ? "traceId:" + RequestContext.get().getTraceId() + error.substring(0,500) : error);
			}
		}
		return dynamicObject;
	}

	// 检查模板公式是否正在同步和等待同步
	private List<Object> getTemplateId(List<Object> ids) {
		// Removes from the given list, in place, each template whose report row is executing or
		// ready to execute, and returns that same list; removal uses equals, so template values
		// must match the id objects.
		DynamicObjectCollection query = QueryServiceHelper.query("bcm_sync_formulas_report", "template,status"
				, new QFilter(MODEL, "=", getModelId())
						.and("status", "in", Arrays.asList(TemplateSyncFormulaStatusEnum.INEXECUTION.getIndex(), TemplateSyncFormulaStatusEnum.READYTOEXECUTE.getIndex())).toArray());
		if (query != null && !query.isEmpty()) {
			query.forEach(dynamicObject -> {
				ids.remove(dynamicObject.get(TEMPLATE));
			});
		}
		return ids;
	}

	// 同步模板公式
	private void syncSingleTempFormulas(DynamicObject template) {
		boolean flag = Boolean.FALSE;
		// spreadJson is decompressed into an order-keeping JSON object whose "sheets" is the
		// reference that both stored spread models are checked against.
		JSONObject obj = JSONObjectUtil.parseObjectOrder(JsonSerializerUtil.uncompress(template.getString("spreadJson")));
		// The same verifier runs twice: first on "data", then, with its spread manager swapped, on
		// "rptdata"; isRepair is read after each run.
		TemplateVerification verification = new TemplateVerification(
				JsonSerializerUtil.toSpreadManager(template.getString("data")), true);
		verification.sycFormulas((JSONObject) obj.get("sheets"));

		if (verification.isRepair()) {
			template.set("data", JsonSerializerUtil.toJson(verification.getSpreadManager()));
			// flag records whether either field was rewritten; it decides both the template update
			// and the report text.
			flag = Boolean.TRUE;
		}

		verification.setSpreadManager(JsonSerializerUtil.toSpreadManager(template.getString("rptdata")));
		verification.sycFormulas((JSONObject) obj.get("sheets"));
		if (verification.isRepair()) {
			template.set("rptdata", JsonSerializerUtil.toJson(verification.getSpreadManager()));
			flag = Boolean.TRUE;
		}

		long currUserId = LongUtil.toLong(RequestContext.get().getUserId());
		Date now = TimeServiceHelper.now();
		// Template update, report replacement and cache clearing share one transaction; any
		// throwable marks it for rollback and is rethrown as a business exception naming the
		// template number, which the pool task then turns into an error log.
		try(TXHandle tx = TX.required("bcm_template_sync_formulas")){
			try {
				// 模板进行了模板公式修复、更新信息
				if (flag) {
					template.set("modifier", currUserId);
					template.set("modifytime", now);
					SaveServiceHelper.update(Collections.singletonList(template).toArray(new DynamicObject[0]));
				}
				// 生成报告
				DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_sync_formulas_report");
				dynamicObject.set(TEMPLATE, template.getLong("id"));
				dynamicObject.set(MODEL, getModelId());
				dynamicObject.set("status", TemplateSyncFormulaStatusEnum.EXECUTED.index);
				dynamicObject.set("creator", currUserId);
				dynamicObject.set("createtime", now);
				// Repairs store the verifier's collected details; an unchanged template stores a
				// localized no-sync-needed message instead.
				dynamicObject.set("reportdetails", flag ? verification.getStringBuffer() : ResManager.loadKDString("\u524d\u540e\u7aef\u516c\u5f0f\u4e00\u81f4\uff0c\u4e0d\u9700\u8981\u540c\u6b65\u3002", "TemplateListPlugin_52", "fi-bcm-formplugin"));
				// 删除旧报告，写入新报告
				DeleteServiceHelper.delete("bcm_sync_formulas_report",
						new QFilter(MODEL, "=", getModelId())
								.and(TEMPLATE, "=", template.getLong("id")).toArray());
				SaveServiceHelper.save(Collections.singletonList(dynamicObject).toArray(new DynamicObject[0]));
				// 清除缓存
				AppCacheServiceHelper.remove(template.getString("id"));
				GlobalCacheServiceHelper.invalidateTemplateModel(template.getString("id"));
			} catch (Throwable e) {
				tx.markRollback();
				throw new KDBizException(String.format(ResManager.loadKDString("\u7f16\u7801\u4e3a%1$s\u62a5\u8868\u6a21\u677f\uff0c\u516c\u5f0f\u540c\u6b65\u5931\u8d25 \uff1a \u5931\u8d25\u539f\u56e0\u4e3a\uff1a%2$s", "TemplateListPlugin_53", "fi-bcm-formplugin"),
						template.getString(NUMBER), ThrowableHelper.toString(e)));
			}
		}
	}

	/**
	 * Opened instead of deleting when selected templates already have report data; its close
	 * callback "showRecord" leads to the compilation-record view.
	 */
	private void showTemplateDeleteInfoView(List<Long> templateId) {
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_deleteinfo_popup");
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setParentPageId(this.getView().getPageId());
		param.setCustomParam("KEY_MODEL_ID", this.getModelId());
		param.setCustomParam("templateId", templateId);
		param.setCaption(
				ResManager.loadKDString("\u62a5\u8868\u6a21\u677f\u5220\u9664\u63d0\u793a", "TemplateListPlugin_67", "fi-bcm-formplugin"));
		CloseCallBack closeCallBack = new CloseCallBack(this, "showRecord");
		param.setCloseCallBack(closeCallBack);
		this.getView().showForm(param);

	}

	/**
	 * Expects this list to have a parent view, since its page id becomes the new tab's parent; the
	 * returned data is passed on as "templateId".
	 */
	private void showTemplateOrganizationRecodeView(Object returnData) {
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_organizationrecord");
		param.setParentPageId(this.getView().getParentView().getPageId());
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		param.getOpenStyle().setTargetKey("_submaintab_");
		param.setCustomParam("KEY_MODEL_ID", this.getModelId());
		param.setCustomParam("templateId", returnData);
		param.setCaption(
				ResManager.loadKDString("\u62a5\u8868\u6a21\u677f\u7f16\u5236\u8bb0\u5f55", "TemplateListPlugin_42", "fi-bcm-formplugin"));
		this.getView().showForm(param);
	}

	/**
	 * Modal drag-to-reorder dialog; it returns a boolean through the "refresh" callback, and only
	 * true triggers the success tip and a list reload.
	 */
	private void showTemplateOrderView() {
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_template_order_popup");
		param.getOpenStyle().setShowType(ShowType.Modal);
		if (this.getView().getParentView() != null) {
			param.setRootPageId(this.getView().getParentView().getPageId());
		}
		param.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
		param.setCaption(
				ResManager.loadKDString("\u6a21\u677f\u987a\u5e8f\uff08\u652f\u6301\u62d6\u62fd\u79fb\u52a8\u6392\u5e8f\uff09", "TemplateListPlugin_15", "fi-bcm-formplugin"));
		CloseCallBack closeCallBack = new CloseCallBack(this, "refresh");
		param.setCloseCallBack(closeCallBack);
		this.getView().showForm(param);
	}

	private void showBtnhistory(Boolean isShowHistory,boolean isClick){
		// The two history buttons always have opposite visibility; true means history is hidden
		// and btn_showhistory is the one offered.
		this.getView().setVisible(isShowHistory, new String[]{"btn_showhistory"});
		this.getView().setVisible(!isShowHistory, new String[]{"btn_hidehistory"});
		if(isShowHistory){
			this.getPageCache().put(IS_HIDEHISTORY,"true");
		}else{
			this.getPageCache().remove(IS_HIDEHISTORY);
		}
		// The logged operation names the action just taken (hide when true); a log entry is
		// written only for user clicks, not for the initial call from showOrHideBtn.
		String opName=isShowHistory?OpItemEnum.HIDEHISTORY.getName():OpItemEnum.SHOWHISTORY.getName();
		if(isClick)
			writeLog(opName,opName+","+ResultStatusEnum.SUCCESS.getName());

	}

	private void copyReportTemp() {
		// The helper shows the given tip and yields null or an empty array when nothing is
		// selected, so the method just returns.
		DynamicObject[] tempObjs = getSelectedTempDynaObjs(
				ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u590d\u5236\u7684\u6a21\u677f\u8bb0\u5f55\u3002", "TemplateListPlugin_20", "fi-bcm-formplugin"));
		if (tempObjs == null || tempObjs.length <= 0) {
			return;
		}
		List<DynamicObject> saveObj = new ArrayList<>(tempObjs.length);
		List<String> numberList = new ArrayList<>(tempObjs.length);
		Map<Long, DynamicObject> map = new HashMap<>(tempObjs.length);

		Set<String> numbers = new HashSet<>(16);
		// 收集需默认分配组织的模板id
		List<Long> ids = new ArrayList<>(16);

		for (DynamicObject obj : tempObjs) {
			TemplateModel model = new TemplateModel();
			model.loadDynaObj2Model(obj);
			// 名称和编码在后面加copy，过长时先截断
			model.setName(model.getName().length() > 56 ? model.getName().substring(0, 55) + "copy" : model.getName() + "copy");
			// Duplicates are checked on the source numbers, so picking two versions of the same
			// template aborts before anything is saved.
			if (numbers.contains(model.getNumber())) {
				throw new KDBizException(ResManager.loadKDString("\u6240\u9009\u6570\u636e\u5b58\u5728\u7f16\u7801\u4e00\u81f4\u4e0d\u540c\u7248\u672c\u7684\u6a21\u677f\uff0c\u8bf7\u91cd\u65b0\u52fe\u9009\u6570\u636e\u540e\u518d\u91cd\u8bd5\u3002",
						"TemplateListPlugin_69", "fi-bcm-formplugin"));
			}
			numbers.add(model.getNumber());
			model.setNumber(
					model.getNumber().length() > 56 ? model.getNumber().substring(0, 55) + "copy" : model.getNumber() + "copy");
			numberList.add(model.getNumber());
			// The copied spread has its sheets renamed to the new template name so the sheet tabs
			// match the copy.
			setSpreadJsonCopyName(model);
			// 前面所有校验通过以后，给主子表id赋值
			model.setId(GlobalIdUtil.genGlobalLongId());
			model.getAreaRangeEntries().forEach(p -> p.setId(GlobalIdUtil.genGlobalLongId()));
			model.getPageDimensionEntries().forEach(p -> p.setId(GlobalIdUtil.genGlobalLongId()));
			model.getViewPointDimensionEntries().forEach(p -> p.setId(GlobalIdUtil.genGlobalLongId()));
			model.getPagePropEntries().forEach(p -> p.setId(GlobalIdUtil.genGlobalLongId()));
			Date time = new Date();
			model.setCreatorId(Long.parseLong(RequestContext.get().getUserId()));
			model.setCreateTime(time);
			model.setModifierId(Long.parseLong(RequestContext.get().getUserId()));
			model.setModifyTime(time);
			DynamicObject t = model.genDynamicObject();
			// The copy starts disabled as version 1.0 with its own group id, so it begins a
			// separate version chain instead of joining the source's.
			t.set("status", "0");
			t.set(VERSION_NUMBER, "1.0");
			t.set("versionstatus", "1");
			t.set(GROUP, GlobalIdUtil.genGlobalLongId());
			saveObj.add(t);
			// Maps each source id to its copy for copyExtModelRefTemplate; ids collects copies not
			// saved by dimension, which get default organization distribution.
			map.put(obj.getLong("id"), t);
			if (!model.isSaveByDim()) {
				ids.add(model.getId());
			}
		}
		// Number length is checked after "copy" is added: a 47-character source number gives 51
		// and aborts the whole copy, while 46 gives exactly 50 and passes.
		boolean isLarge = numberList.stream().anyMatch(e -> e.length() > 50);
		// 存在编码超出50字的模板 弹窗提醒
		if (isLarge) {
			throw new KDBizException(ResManager.loadKDString("\u6240\u9009\u6570\u636e\u590d\u5236\u65f6\u7f16\u7801\u8d85\u957f\uff0c\u8bf7\u5148\u4fee\u6539\u7f16\u7801\u3002",
					"TemplateListPlugin_21", "fi-bcm-formplugin"));
		}
		// 查询数据库中已存在的编码
		QFilter qfnumber = new QFilter("number", "in", numberList);
		QFilter modelFilter = new QFilter(MODEL, "=", this.getModelId());
		QFilter templatetypeFilter = new QFilter("templatetype", "in",
				TemplateTypeEnum.getCommonTemplateType());
		// Any new number already used by a common-type template of the model aborts the copy and
		// lists every clashing number.
		DynamicObjectCollection numberCol = QueryServiceHelper.query("bcm_templateentity", "number", new QFilter[] { qfnumber,
				modelFilter, templatetypeFilter });
		if (numberCol != null && numberCol.size() > 0) {
			List<String> tip = new ArrayList<>();
			for (DynamicObject num : numberCol) {
				tip.add(num.getString("number"));
			}
			throw new KDBizException(String.format(ResManager.loadKDString("\u6240\u9009\u6570\u636e\u590d\u5236\u65f6\u4f1a\u4ea7\u751f\u91cd\u590d\u7684\u7f16\u7801\uff1a\uff08%s\uff09\u8bf7\u5148\u4fee\u6539\u7f16\u7801\u3002",
					"TemplateListPlugin_22", "fi-bcm-formplugin"), String.join(",", tip)));
		}
		// All copies are saved in one call using the first copy's entity type; the list is
		// non-empty here because every selected object adds one copy.
		BusinessDataWriter.save(saveObj.get(0).getDataEntityType(), saveObj.toArray());
		// 默认分配组织
		if (!ids.isEmpty()) {
			defautDistribu(ids);
		}
		// 复制模板关联的外部模型引用
		copyExtModelRefTemplate(map);
		BillList billList = this.getView().getControl(BILL_LIST_AP);
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// Log entries use the rows selected in the list now, one success entry per row.
		for (int i = 0; i < selectedRows.size(); i++) {
			writeOperationLog(getOperationCopy(), selectedRows.get(i).getNumber(), selectedRows.get(i).getName(),
					getOperationStstusSuccess());

		}
		refrushBillList();
		this.getView().showSuccessNotification(ResManager.loadKDString("\u590d\u5236\u6210\u529f\u3002", "TemplateListPlugin_24", "fi-bcm-formplugin"));
	}

	// 复制时分配模板给组织
	private void defautDistribu(List<Long> ids) {
		long modelId = this.getModelId();

		// Default distribution happens only when the model parameter CM016 is on; otherwise the
		// copies stay undistributed.
		if (ConfigServiceHelper.getBoolParam(modelId, "CM016")) {
			String number = MemberReader.findModelNumberById(modelId);
			// Each copy is assigned to the entity member found by the entity dimension number in
			// this model, with range VALUE_40.
			IDNumberTreeNode entity = MemberReader.findEntityMemberByNum(number, DimTypesEnum.ENTITY.getNumber());
			List<DynamicObject> dynamicObjects = new ArrayList<>(16);
			ids.forEach(id -> {
				DynamicObject dd = BusinessDataServiceHelper.newDynamicObject("bcm_distributionentity");
				dd.set(MODEL, modelId);
				dd.set(TEMPLATE, id);
				dd.set("entity", entity.getId());
				dd.set("memrangdecombo", RangeEnum.VALUE_40.getValue());
				dd.set("textname",
						ResManager.loadKDString("\u7ec4\u7ec7", "MultiViewTemplateProcess_39", "fi-bcm-formplugin"));
				dynamicObjects.add(dd);
			});
			SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
			// The model's template dispense cache is cleared after saving so the new assignments
			// are read.
			AppCacheServiceHelper.removeTemplateDispenseCache(number);
		}
	}

	// 复制模板相关的外部模型引用，并关联到新模板
	private void copyExtModelRefTemplate(Map<Long, DynamicObject> map) {

		// An empty map skips all queries; otherwise the model's external-model references to any
		// source template are loaded in full, cloned and repointed at the copies.
		if (!map.isEmpty()) {
			QFilter filter = new QFilter(TEMPLATE, "in", map.keySet());
			filter.and(MODEL, "=", this.getModelId());

			DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(
					"bcm_extmodelref", "id", filter.toArray());
			if (!dynamicObjectCollection.isEmpty()) {
				List<DynamicObject> saveList = new ArrayList<>(dynamicObjectCollection.size());
				DynamicObject[] load = BusinessDataServiceHelper.load(
						dynamicObjectCollection.stream().map(v -> v.getLong("id")).toArray(),
						MetadataServiceHelper.getDataEntityType("bcm_extmodelref"));
				if (load != null && load.length > 0) {
					CloneUtils cloneUtil = new CloneUtils(true, true);
					Stream.of(load).forEach(c -> {
						DynamicObject temp = (DynamicObject) cloneUtil.clone(c.getDataEntityType(), c);
						// The clone's template is swapped via the source's template id, so each
						// copied reference points at the copy made from its template.
						temp.set(TEMPLATE, map.get(c.getLong("template.id")));
						saveList.add(temp);
					});
				}
				if (!saveList.isEmpty()) {
					// 保存相关引用
					SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
				}
			}

		}
	}

	private void setSpreadJsonCopyName(TemplateModel model) {
		// spreadJson holds a six-character "base64" prefix followed by Base64 of a GZIP-compressed
		// JSON; the prefix is cut off before decoding, and the write-back re-adds it in the same
		// form.
		String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(model.getSpreadJson().substring(6))));
		JSONObject object = JSONObject.parseObject(ssjson, Feature.OrderedField);
		JSONObject sheets = (JSONObject) object.get("sheets");
		String temName = model.getName();
		JSONObject reNameSheets = new JSONObject();
		// Each sheet is deep-cloned with ObjectUtils.clone, then both its "name" and its key in
		// the rebuilt "sheets" object are set to the template name.
		for (Map.Entry<String, Object> kv : sheets.entrySet()) {
			JSONObject copyValue = (JSONObject) ObjectUtils.clone(kv.getValue());
			copyValue.put("name", temName);
			reNameSheets.put(temName, copyValue);
		}
		object.put("sheets", reNameSheets);
		byte[] bb = Base64.getEncoder().encode(GZIPUtils.compress(object.toJSONString()));
		String bbs = new String(bb);
		model.setSpreadJson("base64" + bbs);
	}

	// "btn_version"
	private void versionReportTpl() {
		// Versioning needs exactly one selected row; none or several give different tips and open
		// nothing.
		String loadKDString = ResManager.loadKDString("\u8bf7\u9009\u62e9\u6a21\u677f\u3002", "TemplateListPlugin_25",
				"fi-bcm-formplugin");
		BillList billList = this.getView().getControl(BILL_LIST_AP);
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if (selectedRows.size() == 0) {
			this.getView().showTipNotification(loadKDString);
		} else if (selectedRows.size() == 1) {
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
			// Only number, name and group are read; the group id is what the version list dialog
			// filters on.
			DynamicObject tempSimple = QueryServiceHelper.queryOne(
					"bcm_templateentity", "number, name, group", QFilter
							.of("id = ?", primaryKeyValues[0]).toArray());
			if (tempSimple != null) {
				FormShowParameter formShowParameter = new ListShowParameter();
				formShowParameter.setFormId("bcm_tplversionlist");
				formShowParameter.setCustomParam(GROUP, tempSimple.getLong(GROUP));
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				// 设定title
				String strVersion = ResManager.loadKDString("\u7248\u672c\u5316", "TemplateListPlugin_4",
						"fi-bcm-formplugin");
				// Caption is the localized versioning label followed by the template number and
				// name.
				formShowParameter.setCaption(String.format(strVersion + "-%s %s ",
						tempSimple.getString(NUMBER), tempSimple.getString(NAME)));
				formShowParameter.setCloseCallBack(new CloseCallBack(this, BTN_VERSION));
				this.getView().showForm(formShowParameter);
			} else {
				this.getView().showTipNotification(ResManager.loadKDString(
						"\u6a21\u677f\u4e0d\u5b58\u5728\uff0c\u5237\u65b0\u540e\u91cd\u8bd5", "TemplateListPlugin_27", "fi-bcm-formplugin"));
			}
		} else {
			this.getView().showTipNotification(ResManager.loadKDString(
					"\u53ea\u5141\u8bb8\u9009\u62e9\u4e00\u4e2a\u6a21\u677f\u8fdb\u884c\u7248\u672c\u5316\u64cd\u4f5c", "TemplateListPlugin_28", "fi-bcm-formplugin"));
		}

	}

	// btn_reset
	private void deleteRoport() {
		// Needs at least one selected row; the chosen years and periods come back through the
		// "bcm_reportentry_delete" callback and are applied to the rows selected when the dialog
		// closes.
		String loadKDString = ResManager.loadKDString("\u8bf7\u9009\u62e9\u6a21\u677f\u3002", "TemplateListPlugin_25",
				"fi-bcm-formplugin");
		BillList billList = this.getView().getControl(BILL_LIST_AP);
		if (billList.getSelectedRows().size() == 0) {
			this.getView().showTipNotification(loadKDString);
		} else {
			billList.getSelectedRows().getPrimaryKeyValues();
			String modelkey = this.getPageCache().get("KEY_MODEL_ID");
			FormShowParameter fsp = new FormShowParameter();
			fsp.setFormId("bcm_reportentry_delete");
			fsp.setCloseCallBack(new CloseCallBack(this, "bcm_reportentry_delete"));
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			fsp.setCustomParam("KEY_MODEL_ID", modelkey);
			this.getView().showForm(fsp);
		}

	}

	private void barexport() {

		// getSelectTemplate returns null, not an empty array, when nothing is selected, so the
		// null test decides between exporting and the tip.
		if (getSelectTemplate() != null)
			this.exportTemplate(getSelectTemplate());
		else
			this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u9700\u8981\u5bfc\u51fa\u7684\u62a5\u8868\u6a21\u677f",
					"TemplateListPlugin_29", "fi-bcm-formplugin"));
	}

	private void exportTemplate(Object[] selectTemplateIds) {
		long modelId = this.getModelId();
		BillList billList = this.getView().getControl(BILL_LIST_AP);
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		try {
			TemplateExportPlugin exportor = new TemplateExportPlugin();
			// The export helper returns a download URL; only a non-empty one triggers the client
			// download action, though each selected row is logged as a success either way.
			String url = exportor.export("bcm_templateentity", modelId,
					selectTemplateIds, ResManager.loadKDString("\u62a5\u8868\u6a21\u677f\u5bfc\u5165\u5bfc\u51fa_", "TemplateListPlugin_30",
							"fi-bcm-formplugin"));

			if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(url)) {
				this.getClientViewProxy().addAction("download", url);
			}

			for (int i = 0; i < selectedRows.size(); i++) {
				writeOperationLog(getOperationExport(), selectedRows.get(i).getNumber(), selectedRows.get(i).getName(),
						getOperationStstusSuccess());

			}
		} catch (IOException e) {

			for (int i = 0; i < selectedRows.size(); i++) {
				writeOperationLog(getOperationExport(), selectedRows.get(i).getNumber(), selectedRows.get(i).getName(),
						getOperationStstusFail());

			}

			throw new KDBizException(ResManager.loadKDString("IO\u5f02\u5e38", "TemplateListPlugin_31", "fi-bcm-formplugin"));

		}

	}

	private void importTemplate() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_templateimport");
		showParameter.setCustomParam("modelid", this.getModelId());
		// The focused catalog node is passed as the import target and may be null when no node is
		// focused.
		showParameter.setCustomParam("templatecatalog", this.getPageCache().get("focusnodeid"));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, IMPORTDATABACK));
		this.getView().showForm(showParameter);

	}

	private void deleteTemplate() {
		DynamicObject[] tempObjs = this.getSelectedTempDynaObjs(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u5220\u9664\u7684\u6a21\u677f\u8bb0\u5f55\u3002",
				"TemplateListPlugin_32", "fi-bcm-formplugin"));
		// Only a null result stops here; the selection helper has already shown the tip.
		if (tempObjs == null) {
			return;
		}
		String modelId = this.getPageCache().get("KEY_MODEL_ID");
		StringBuilder distributedNames = new StringBuilder();
		// 第一步校验是否分配给组织
		List<String> numberList = new ArrayList<>(tempObjs.length);
		Set<String> version1 = new HashSet<>(tempObjs.length);
		// One pass gathers the names of templates already assigned to organizations, every
		// selected number, and the numbers of selected version-1 templates.
		for (DynamicObject tempObj : tempObjs) {
			Set<Long> orgIds = QueryMemberDetailsHelper.getOrgIdsByTemplate(tempObj.getLong("id"), modelId);
			if (!orgIds.isEmpty()) {
				distributedNames.append(tempObj.getString(NAME)).append("\uff0c ");
			}
			numberList.add(tempObj.getString(NUMBER));
			if (tempObj.getInt("versionnumber") == 1) {
				version1.add(tempObj.getString(NUMBER));
			}
		}

		QFilter filter1 = new QFilter("model", "=", Long.valueOf(modelId));
		QFilter filter3 = new QFilter("multitemplate.fbasedataid.number", "in", numberList);
		QFilter filter4 = new QFilter("number", "in", numberList);
		QFilter filter5 = new QFilter("versionnumber", "!=", 1);
		// 筛选的模板当中存在高版本模板的话，提示先删除高版本的模板
		DynamicObjectCollection versions = QueryServiceHelper.query("bcm_templateentity", "number,name",
				new QFilter[] { filter1, filter4, filter5 });
		if (versions.size() > 0) {
			// 查找两个集合的交集
			Set<String> versionnumber = versions.stream().map(o -> o.getString(NUMBER))
					.collect(Collectors.toSet());
			version1.retainAll(versionnumber);
			if (version1.size() > 0) {
				// 交集存在则退出删除功能
				StringBuilder sb = new StringBuilder();
				for (DynamicObject version : versions) {
					sb.append(version.getString(NUMBER)).append(' ').append(version.getString(NAME)).append(", ");

				}
				// Drops the last comma of the joined list, leaving its trailing space.
				sb.deleteCharAt(sb.lastIndexOf(","));

				this.getView().showTipNotification(String.format(ResManager.loadKDString(
						"\u6a21\u677f%s\u5b58\u5728\u9ad8\u7248\u672c\u6a21\u677f\uff0c\u8bf7\u5148\u5220\u9664\u9ad8\u7248\u672c\u6a21\u677f\u518d\u5220\u9664\u4f4e\u7248\u672c\u6a21\u677f\u3002", "TemplateListPlugin_70", "fi-bcm-formplugin"), sb.toString()));
				return;
			}
		}

		// 当前模板在chk_formulasetting表中是否存在记录，有记录需要提示
		QFilter[] filter = { filter1, filter3 };
		// Looks for formula settings whose multi-template field references any selected number.
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_chkformulasetting",
				"id,multitemplate,multitemplate.fbasedataid,multitemplate.pkid", filter);
		// The four confirmations are checked in this order: distributed and linked, distributed
		// only, linked only, then neither; each uses the same callback id and returns after
		// showing.
		if (StringUtils.isNotEmpty(distributedNames.toString()) && doc.size() > 0) {
			this.getView().showConfirm(String.format(ResManager.loadKDString("%s\u5df2\u7ecf\u5206\u914d\u4e14\u5df2\u5173\u8054\u76f8\u5173\u52fe\u7a3d\u8bbe\u7f6e\uff0c\u662f\u5426\u7ee7\u7eed\u5220\u9664\uff1f",
					"TemplateListPlugin_34", "fi-bcm-formplugin"), distributedNames),
					MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener(DELETE_TEMPLATE_CONFIRM, this));
			return;
		}
		if (StringUtils.isNotEmpty(distributedNames.toString())) {
			this.getView().showConfirm(String.format(ResManager.loadKDString("%s\u5df2\u7ecf\u5206\u914d\uff0c\u662f\u5426\u7ee7\u7eed\u5220\u9664\uff1f",
					"TemplateListPlugin_33", "fi-bcm-formplugin"), distributedNames),
					MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener(DELETE_TEMPLATE_CONFIRM, this));
			return;
		}
		if (doc.size() > 0) {
			this.getView().showConfirm(ResManager.loadKDString("\u5f53\u524d\u6240\u9009\u6a21\u677f\u5df2\u5173\u8054\u76f8\u5173\u52fe\u7a3d\u8bbe\u7f6e\uff0c\u5220\u9664\u5c06\u4f1a\u5220\u9664\u76f8\u5173\u52fe\u7a3d\u8bbe\u7f6e\u53ca\u62a5\u544a\u4fe1\u606f\uff0c\u662f\u5426\u7ee7\u7eed\u5220\u9664\uff1f", "TemplateListPlugin_59", "fi-bcm-formplugin"),
					MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener(DELETE_TEMPLATE_CONFIRM, this));
			return;
		}
		// Reached only when nothing is distributed or linked, so this is the plain confirmation.
		if (StringUtils.isEmpty(distributedNames.toString())) {
			this.getView().showConfirm(ResManager.loadKDString("\u662f\u5426\u5220\u9664\uff1f", "TemplateListPlugin_35",
					"fi-bcm-formplugin"), MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener(DELETE_TEMPLATE_CONFIRM, this));
		}

	}

	private void verifyTemp(DynamicObject tempObj, OperationResult operationResult, List<Object> successIds,
			List<String> successNums) {

		// A template used by any task configuration fails, and the error joins the task catalog
		// names of all referencing tasks.
		QFilter filter3 = new QFilter("templates.template.id", "in", tempObj.getLong("id"));
		DynamicObjectCollection tasks = QueryServiceHelper.query("bcm_taskconfig",
				"id, templates.template.id, templates.template.name, name, taskcatalog.name", new QFilter[] { filter3 });
		if (tasks != null && !tasks.isEmpty()) {
			StringBuilder taskNames = new StringBuilder();
			// Every name but the last gets a separator, and the last is added alone: three tasks
			// give two separators and no trailing one.
			for (int i = 0; i < tasks.size() - 1; i++) {
				taskNames.append(tasks.get(i).getString("taskcatalog.name")).append('\uff0c');
			}
			taskNames.append(tasks.get(tasks.size() - 1).getString("taskcatalog.name"));
			OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
			operateErrorInfo.setLevel(ErrorLevel.Error);
			// Prefix text and template name are both inserted at position 0, the prefix first, so
			// the name ends up in front.
			operateErrorInfo.setMessage(taskNames.insert(0, ResManager.loadKDString("\u5df2\u7ecf\u88ab", "TemplateListPlugin_37", "fi-bcm-formplugin"))
					.insert(0, tempObj.getString("name"))
					.append(ResManager.loadKDString("\u5f15\u7528\u3002", "TemplateListPlugin_38", "fi-bcm-formplugin")).toString());
			operationResult.addErrorInfo(operateErrorInfo);

			return;
		} else {
			// Templates without task references are recorded as successes in both lists and in the
			// result.
			successIds.add(tempObj.get("id"));
			successNums.add(tempObj.getString(NUMBER));
			operationResult.addSuccessPkId(tempObj.get("id"));
			operationResult.setMessage(ResManager.loadKDString("\u5220\u9664\u6210\u529f\u3002", "TemplateListPlugin_39", "fi-bcm-formplugin"));
		}
	}

	private void comfirmDeleteTemplate(String modelId) {

		// Re-reads the current selection without a tip, since the confirmation already passed.
		DynamicObject[] tempObjs = getSelectedTempDynaObjs();
		if (tempObjs == null) {
			return;
		}
		OperationResult operationResult = new OperationResult();
		operationResult.setBillCount(tempObjs.length);
		List<Object> successIds = new ArrayList<>(16);
		List<String> successNums = new ArrayList<>(16);
		List<Long> templateId = new ArrayList<>(16);
		for (DynamicObject tempObj : tempObjs) {
			verifyTemp(tempObj, operationResult, successIds, successNums);
			// templateId takes every selected template, verified or not, so the report-data check
			// below covers the whole selection.
			templateId.add(tempObj.getLong("id"));
		}
		// 模板已有报表数据时弹出删除提示
		QFilter filter1 = new QFilter("model", "=", Long.valueOf(modelId));
		QFilter filter2 = new QFilter("template.id", "in", templateId);
		QFilter[] filters = new QFilter[] { filter1, filter2 };
		// If any selected template already has report data, the info popup opens and nothing is
		// deleted here, even for templates that passed verification.
		boolean flag = QueryServiceHelper.exists("bcm_reportentity", filters);
		if (flag) {
			showTemplateDeleteInfoView(templateId);
		} else {
			// Deletion log entries are written for the verified ids before the delete call runs.
			QFilter filter = new QFilter("id", "in", ConvertUtil.convertObjsToLongs(successIds));
			// 构建操作日志
			DynamicObjectCollection tempCollection = QueryServiceHelper.query(
					"bcm_templateentity", "id, number, name", new QFilter[] { filter });
			for (DynamicObject object : tempCollection) {
				writeOperationLog(getOperationDel(), object.getString(NUMBER),
						object.getString(NAME), getOperationStstusSuccess());
			}

			// 为空无需走后续步骤
			if (!successIds.isEmpty()) {
				TemplateDeleteUtil.deleteTemplates(ConvertUtil.convertStrToLong(modelId),
						successIds, successNums, operationResult);
			}
			refrushBillList();
			this.getView().showOperationResult(operationResult);

		}
	}

	@Override
	public String getBizEntityNumber() {
		// Business entity used by inherited list code; the list's rows are templates of this
		// entity.
		return "bcm_templateentity";
	}

	private void showDistributionView(String form) {
		FormShowParameter param = new FormShowParameter();
		param.setFormId(form);
		if (this.getView().getParentView() != null) {
			param.setRootPageId(this.getView().getParentView().getPageId());
		}
		param.setStatus(OperationStatus.ADDNEW);
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		param.getOpenStyle().setTargetKey("_submaintab_");
		param.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
		// 传递选中的模板
		Set<String> rows = this.getSelectTemplateNumber();
		if (rows != null && rows.size() > 0) {
			param.setCustomParam("rows", rows.toArray(new String[rows.size()]));
		}
		if ("bcm_template_distribution".equals(form)) {
			param.setCaption(
					ResManager.loadKDString("\u6a21\u677f\u5206\u914d\u7ec4\u7ec7", "TemplateListPlugin_40", "fi-bcm-formplugin"));
		} else if ("bcm_tempdis_cycletable".equals(form)) {
			String currentnode = this.getPageCache().get("focusnodeid");
			String parent = this.getPageCache().get("parent");
			// Distributing to a cycle table needs a focused child node: a missing or empty parent,
			// no focused node, or focus equal to the parent (the root) shows a tip and opens
			// nothing.
			if (parent == null || "".equals(parent) || currentnode == null || currentnode.equals(parent)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e0b\u7ea7\u5957\u8868\u540e\u518d\u64cd\u4f5c\u3002", "TemplateListPlugin_62", "fi-bcm-formplugin"));
				return;
			}
			param.setCaption(
					ResManager.loadKDString("\u6a21\u677f\u5206\u914d\u5957\u8868", "TemplateListPlugin_63", "fi-bcm-formplugin"));
			param.setCustomParam("cycletableid", currentnode);
			param.setCustomParam("parent", parent);
		} else if ("bcm_cycletabledis_entity".equals(form)) {
			param.setCaption(
					ResManager.loadKDString("\u5957\u8868\u5206\u914d\u7ec4\u7ec7", "TemplateListPlugin_64", "fi-bcm-formplugin"));
		}

		this.getView().showForm(param);
	}

	private void updateLinkInfo() {
		Object[] selectTemplate = this.getSelectTemplate();
		if (selectTemplate == null) {
			this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6a21\u677f\u3002",
					"TemplateListPlugin_25", "fi-bcm-formplugin"));
			return;
		}
		List<Long> templateIds = new ArrayList<>(10);
		// Each primary key is cast to Long, so this relies on the list's keys being Long values.
		for (Object o : selectTemplate) {
			templateIds.add((Long) o);
		}
		kd.fi.bcm.business.util.TemplateUtil.updateTemplateMemberInfos(templateIds);
		// Logged as success and announced as in progress straight after the update helper returns.
		writeOperationLog(getOperationAnalysisLink(), getOperationStstusSuccess());
		this.getView().showTipNotification(ResManager.loadKDString("V\u516c\u5f0f\u8054\u67e5\u89e3\u6790\u4e2d\uff0c\u8bf7\u7a0d\u540e\u67e5\u770b\u3002", "ISSchemeDataCollectPlugin2_27", "fi-bcm-formplugin"));

	}

	private Object[] getSelectTemplate() {
		BillList billList = this.getView().getControl(BILL_LIST_AP);
		// Returns null rather than an empty array when no row is selected, which callers test for.
		ListSelectedRowCollection rows = billList.getSelectedRows();
		this.getModel().getDataEntity();
		if (rows.size() > 0) {
			return rows.getPrimaryKeyValues();
		}
		return null;
	}

	private Set<String> getSelectTemplateNumber() {
		Set<String> templateNumber = new HashSet<String>();
		BillList billList = this.getView().getControl(BILL_LIST_AP);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		// Collects numbers into a set, so versions sharing a number appear once.
		rows.stream().forEach(p -> {
			templateNumber.add(p.getNumber());
		});
		return templateNumber;
	}

	private void openFormPage(String formId, boolean isnofinancial, boolean isEdit) {
		// A model id of 0 throws, while a missing catalog node only shows a tip and returns.
		if (getModelId() == 0) {
			throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4f53\u7cfb\u3002", "TemplateListPlugin_41",
					"fi-bcm-formplugin"));
		}
		String catelogId = this.getPageCache().get("focusnodeid");
		if (catelogId == null) {
			this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6a21\u677f\u5206\u7c7b\u540e\u518d\u64cd\u4f5c\u3002",
					"TemplateListPlugin_57", "fi-bcm-formplugin"));
			return;
		}
		// The catalog goes to the form as JSON with its id and an empty name.
		JSONObject catalog = new JSONObject();
		catalog.put("id", catelogId);
		catalog.put(NAME, "");
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(formId);
		formShowParameter.setCustomParam("modelId", this.getPageCache().get("KEY_MODEL_ID"));
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
		formShowParameter.setCustomParam("catalog", catalog.toJSONString());
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = null;
		// Non-financial forms use close callback "nofinancialClose"; in edit mode they also get
		// EDIT status and the template serialized in the page cache by handleOpenProcess.
		if (isnofinancial) {
			formShowParameter.setCaption(
					ResManager.loadKDString("\u975e\u8d22\u52a1\u4fe1\u606f", "TemplateListPlugin_42", "fi-bcm-formplugin"));
			if (isEdit) {
				formShowParameter.setStatus(OperationStatus.EDIT);
				formShowParameter.setCustomParam("template_model", this.getPageCache().get("template_model"));
			}
			formShowParameter.setCustomParam("isnofinancial", "yes");
			closeCallBack = new CloseCallBack(this, "nofinancialClose");
		} else {
			formShowParameter.setCaption(ResManager.loadKDString("\u57fa\u672c\u4fe1\u606f", "TemplateListPlugin_43", "fi-bcm-formplugin"));
			// Other forms use their form id as the close-callback id, which is how
			// "bcm_templateentity" in closedCallBack receives the new template.
			closeCallBack = new CloseCallBack(this, formId);
		}
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();

		switch (actionId) {
			case "eb_fixedtemplateentity":
			case "bcm_templateentity":
				// The return value is a serialized TemplateModel string; once decoded it goes
				// straight to the editor.
				if (evt.getReturnData() != null) {
					String tempser = (String) evt.getReturnData();
					TemplateModel template = (TemplateModel) ObjectSerialUtil.deSerializedBytes(tempser);
					PeriodUtils.getLastPeriod(this.getModel().getDataEntity().getDynamicObject(MODELBD).getString(NUMBER),
							"M_M01", true);
					openTemplateProcessPage(template);
				}
				break;
			case "nofinancialClose":
				if (evt.getReturnData() != null) {
					// Non-financial data is saved at once, without the editor.
					saveData(evt);
				}
				break;
			case IMPORTDATABACK:
			case "processClosedCallBack":
				refrushBillList();
				break;
			case "bcm_reportentry_delete":
				if (evt.getReturnData() != null) {
					deleteReportData(evt);
				}
				break;
			case BTN_VERSION:
				if (returnData != null) {

					// The version list returns a template primary key; that template is opened,
					// and logged as a versioning success.
					DynamicObject dyna = BusinessDataServiceHelper.loadSingle(returnData,
							"bcm_templateentity");
					handleOpenProcess(dyna);
					this.writeOperationLog(getOperationVersion(), dyna.getString("number"), dyna.getString("name"),
							getOperationStstusSuccess());
					// "newversion" acts as a one-time flag: its tip is shown once and the key
					// removed.
					if (this.getPageCache().get("newversion") != null) {
						this.getView().showSuccessNotification(
								ResManager.loadKDString("\u65b0\u589e\u597d\u4e86", "TemplateListPlugin_44", "fi-bcm-formplugin"));
						this.getPageCache().remove("newversion");
					}
				}
				break;
			case MOVEBACK:
				if (returnData != null) {
					String selectData = this.getPageCache().get("selectData");

					// Rebuilds the moved rows from the serialized selection cached before the move
					// and writes one move entry per row.
					ListSelectedRowCollection data = (ListSelectedRowCollection) deSerializedBytes(selectData);
					for (int i = 0; i < data.size(); i++) {
						ListSelectedRow dy = data.get(i);
						writeOperationLog(getOperationMove(), dy.getNumber(), dy.getName(), getOperationStstusSuccess());
					}
				}
				break;
			case "refresh":
				if (returnData != null) {
					// The order popup returns a boolean; only true reloads the list.
					boolean isRefresh = (boolean) returnData;
					if (isRefresh) {
						this.getView().showSuccessNotification(ResManager.loadKDString("\u4fee\u6539\u6210\u529f",
								"TemplateListOrderPlugin_0", "fi-bcm-formplugin"));
						refrushBillList();
					}
				}
				break;
			case "showRecord":
				if (returnData != null) {
					// Non-null data from the delete-info popup opens the compilation record tab
					// for the returned templates.
					showTemplateOrganizationRecodeView(returnData);
				}
				break;

			default:
				break;
		}
	}

	private void deleteReportData(ClosedCallBackEvent evt) {
		// The reset dialog returns lists under "year" and "period", and the deletion matches any
		// of those values.
		@SuppressWarnings("unchecked")
		Map<String, List<Object>> returnData = (Map<String, List<Object>>) evt.getReturnData();
		List<Object> yearColl = returnData.get("year");
		List<Object> periodColl = returnData.get("period");
		BillList billList = this.getView().getControl(BILL_LIST_AP);
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		Object[] pkIdArray = selectedRows.getPrimaryKeyValues();
		// Reset log entries are written per selected row before the report rows are deleted.
		for (int i = 0; i < selectedRows.size(); i++) {
			writeOperationLog(getOperationReset(), selectedRows.get(i).getNumber(), selectedRows.get(i).getName(),
					getOperationStstusSuccess());

		}
		String modelkey = this.getPageCache().get("KEY_MODEL_ID");

		QFilter qf = new QFilter(MODEL, "=", LongUtil.toLong(modelkey));
		QFilter qf2 = new QFilter(TEMPLATE, "in", pkIdArray);
		QFilter qf3 = new QFilter("fyear", "in", yearColl);
		QFilter qf4 = new QFilter("period", "in", periodColl);
		// Only reports with status B or E are removed for the selected templates, years and
		// periods; reports in any other status stay untouched.
		QFilter qf5 = new QFilter("reportstatus", "in", new Object[] { "B", "E" });
		QFilter[] qfs = new QFilter[] { qf, qf2, qf3, qf4, qf5 };
		DeleteServiceHelper.delete("bcm_reportentity", qfs);
		this.getView()
				.showSuccessNotification(
						ResManager.loadKDString(
								"\u72b6\u6001\u91cd\u7f6e\u6210\u529f\u3002", "TemplateListPlugin_45", "fi-bcm-formplugin"));

	}

	private void saveData(ClosedCallBackEvent evt) {
		// The returned string is a serialized TemplateModel, stamped with the current user and
		// time before being turned into a data object.
		TemplateModel template = (TemplateModel) ObjectSerialUtil.deSerializedBytes((String) evt.getReturnData());
		// 直接保存非财务信息
		template.setModifierId(Long.parseLong(RequestContext.get().getUserId()));
		template.setModifyTime(TimeServiceHelper.now());
		DynamicObject t = template.genDynamicObject();
		// Marked as non-financial with a blank version number before being stored.
		t.set("isfintemplate", "0");
		t.set(VERSION_NUMBER, " ");
		try (TXHandle tx = TX.required()) {
			try {
				// The stored row is deleted by primary key and then saved again inside one
				// transaction, so it is replaced as a whole; any throwable rolls both back and is
				// rethrown.
				BusinessDataWriter.delete(t.getDataEntityType(), new Object[]{t.getPkValue()});
				BusinessDataWriter.save(t.getDataEntityType(), new Object[] { t });
			} catch (Throwable e) {
				tx.markRollback();
				throw e;
			}
		}
		refrushBillList();
	}

	public static void openTemplateProcessPage(TemplateModel template, IFormView view, IFormPlugin plugin) {
		// Dynamic-report templates open in the dynamic template form; all others, including a null
		// template type, pass a null form id to the shared helper.
		if (template.getTemplateType() != null
				&& TemplateTypeEnum.DYNAMICREPORT.getType() == template.getTemplateType().intValue()) {
			SaveTemplateUtil.openTemplateProcessPage(template, "bcm_dynamictemplate", view, plugin);
		} else {
			SaveTemplateUtil.openTemplateProcessPage(template, null, view, plugin);
		}
	}

	private void openTemplateProcessPage(TemplateModel template) {
		IFormView mainPageView = this.getView().getMainView();
		// The tab's page id is the list page id followed by the template id, so each template gets
		// at most one open editor tab per list page, and a second open just activates it.
		String pageId = this.getView().getPageId() + template.getId();
		IFormView parentView = this.getView().getParentView();
		if (mainPageView != null && mainPageView.getView(pageId) != null) {
			IFormView childFormView = mainPageView.getView(pageId);
			childFormView.activate();
			this.getView().sendFormAction(childFormView);
		} else {
			// Old-format templates get a tip and are not opened in the multi-view editor.
			boolean isNewPage = !template.isOldTemplate();
			if (!isNewPage) {
				SaveTemplateUtil.showOldTemplateTips(this.getModelId(), this.getView());
				return;
			}

			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("bcm_multiviewtemplate");
			formShowParameter.setPageId(pageId);
			formShowParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
			formShowParameter.setCustomParam("listPageID", this.getView().getPageId());
			formShowParameter.setCustomParam("isNew", true);
			// The version number must be a non-null BigDecimal; it is shown to one decimal place,
			// so 2 gives "V2.0" and 1.5 gives "V1.5".
			BigDecimal versionNumber = (BigDecimal) template.get(VERSION_NUMBER);
			String version = String.format("V%.1f", versionNumber.floatValue());
			formShowParameter.setCaption(String.format(ResManager.loadKDString("\u7f16\u8f91\u6a21\u677f-%1$s %2$s",
					"TemplateListPlugin_46", "fi-bcm-formplugin"), template.getName(), version));
			formShowParameter.setCustomParam("template_model", ObjectSerialUtil.toByteSerialized(template));
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
			formShowParameter.setCustomParam("List_entry", Boolean.TRUE);
			formShowParameter.setCustomParam("rank", getPageCache().get("rank"));
			CloseCallBack closeCallBack = new CloseCallBack(this, "processClosedCallBack");
			formShowParameter.setCloseCallBack(closeCallBack);
			// Carries the read-only flag set by billListHyperLinkClick, so the editor opens
			// read-only for templates listed as readOnly.
			formShowParameter.setCustomParam("read", this.getPageCache().get("read"));

			// With a parent view the form opens through the parent, with the parent's page and
			// form ids, and the action is then pushed to that view.
			if (parentView == null) {
				this.getView().showForm(formShowParameter);
			} else {
				formShowParameter.setParentPageId(parentView.getPageId());
				formShowParameter.setParentFormId(parentView.getEntityId());
				parentView.showForm(formShowParameter);
				this.getView().sendFormAction(parentView);
			}

		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		// Only a Yes on the shared delete confirmation starts the deletion, using the model id
		// from the page cache.
		String modelId = this.getPageCache().get("KEY_MODEL_ID");
		String callBackId = mbce.getCallBackId();
		if (DELETE_TEMPLATE_CONFIRM.equals(callBackId)
				&& mbce.getResult().equals(MessageBoxResult.Yes)) {
			comfirmDeleteTemplate(modelId);
		}
	}

	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		BillList list = (BillList) evt.getSource();
		if (list.getSelectedRows().size() > 0) {
			// The focused row is loaded in full and opened; the default double-click action is
			// always cancelled, whether or not a row was selected.
			DynamicObject dyna = BusinessDataReader.loadSingle(list.getFocusRowPkId(), list.getEntityType());
			handleOpenProcess(dyna);
		}
		evt.setCancel(true);
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
		DynamicObject dyna = BusinessDataReader.loadSingle(list.getFocusRowPkId(), list.getEntityType());
		ListSelectedRowCollection selectedRows = list.getSelectedRows();
		// Every selected row is logged as viewed, not just the clicked one.
		for (int i = 0; i < selectedRows.size(); i++) {
			writeOperationLog(getOperationViewe(), selectedRows.get(i).getNumber(), selectedRows.get(i).getName(),
					getOperationStstusSuccess());

		}
		long templateId = dyna.getLong("id");
		String readOnly = this.getPageCache().get("readOnly");
		// "read" is cleared first so it is recomputed on every click, then set to "true" only when
		// the template id is in the cached readOnly list.
		if (!StringUtils.isEmpty(this.getPageCache().get("read")))
			this.getPageCache().remove("read");
		if (null != readOnly) {
			@SuppressWarnings("unchecked")
			List<Long> onlyRead = SerializationUtils.fromJsonString(this.getPageCache().get("readOnly"), List.class);
			if (onlyRead.contains(templateId)) {
				this.getPageCache().put("read", "true");
			}
		}
		// Editing is refused while this template's formula sync is executing; a waiting sync does
		// not block it.
		if (QueryServiceHelper.exists("bcm_sync_formulas_report",
				new QFilter(MODEL, "=", getModelId())
						.and(TEMPLATE, "=", list.getFocusRowPkId())
						.and("status", "=", TemplateSyncFormulaStatusEnum.INEXECUTION.index).toArray())) {
			this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u6a21\u677f\u6b63\u5728\u6267\u884c\u516c\u5f0f\u540c\u6b65\uff0c\u8bf7\u7a0d\u540e\u518d\u7f16\u8f91\u6a21\u677f\u3002", "TemplateListPlugin_54", "fi-bcm-formplugin"));
			args.setCancel(true);
			return;
		}
		handleOpenProcess(dyna);
		// The default hyperlink action is cancelled because handleOpenProcess already opened the
		// right form.
		args.setCancel(true);
	}

	private void handleOpenProcess(DynamicObject dyna) {
		TemplateModel template = constructTemplateModel(dyna);
		// A template with isfintemplate false goes to the non-financial form in edit mode via the
		// page cache; a true one goes to the template editor.
		boolean isnofi = dyna.getBoolean("isfintemplate");
		if (!isnofi) {
			this.getPageCache().put("template_model", ObjectSerialUtil.toByteSerialized(template));
			this.openFormPage("bcm_templateentity", true, true);
		} else {
			openTemplateProcessPage(template, this.getView(), this);
		}
	}

	private TemplateModel constructTemplateModel(DynamicObject dyna) {
		// Wraps loadDynaObj2Model so every open path builds the model the same way.
		TemplateModel template = new TemplateModel();
		template.loadDynaObj2Model(dyna);
		return template;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		String key = beforeF7SelectEvent.getProperty().getName();
		// For BGMD and BGM applications, the model F7 field lists models from bcm_bgmd_model.
		Set<ApplicationTypeEnum> apps = Sets.newHashSet(ApplicationTypeEnum.BGMD,
				ApplicationTypeEnum.BGM);
		if (apps.contains(ModelUtil.queryApp(this.getView())) && key.equals(getModelSign())) {
			ListShowParameter rel_show = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			rel_show.setBillFormId("bcm_bgmd_model");
			beforeF7SelectEvent.setFormShowParameter(rel_show);
		}
	}

	/**
	 * 获取通用类型模板的id过滤条件，隐藏历史版本时只保留最新版本
	 */
	@Override
	protected QFilter getTemplateIdsQFilter(QFilter qFilter1) {

		// In the cycle-table view the incoming filter is replaced by the templates distributed to
		// the focused cycle table; on the head node it becomes all model templates, and when
		// treecheckbox is unticked only those with cycletable 0. Both views expect "headnodeid" to
		// be cached, since equals is called on it.
		if ("cycletableview".equals(this.getPageCache().get("currentview"))) {
			qFilter1 = getCycletableFilter();
			if (this.getPageCache().get("headnodeid").equals(this.getPageCache().get("focusnodeid"))) {
				qFilter1 = new QFilter(MODEL, "=", this.getModelId());
				if (!Boolean.parseBoolean(this.getModel().getValue("treecheckbox").toString())) {
					qFilter1 = qFilter1.and(new QFilter("cycletable", "=", 0));
				}
			}

		}

		// 复选框勾选 = "是" 且 focusnode == headnode 才显示
		if (this.getPageCache().get("headnodeid").equals(this.getPageCache().get("focusnodeid"))
				&& Boolean.parseBoolean(this.getModel().getValue("treecheckbox").toString())) {
			// On the head node with the checkbox ticked, the filter built so far is combined with
			// a model-id condition.
			String modelID = this.getPageCache().get("KEY_MODEL_ID");
			QFilter qFilterOld = qFilter1;
			qFilter1 = new QFilter("model", "=", ConvertUtil.convertStrToLong(modelID));
			qFilter1.and(qFilterOld);
		}
		// Only common template types are listed, whatever filter came in.
		qFilter1.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
				"bcm_templateentity", "id, number, versionnumber", qFilter1.toArray());

		Map<Object, DynamicObject> templates = new HashMap<>(16);

		// Keying by id keeps one object per template.
		for (DynamicObject dynamicObject : dynamicObjects) {
			templates.put(dynamicObject.getLong("id"), dynamicObject);
		}

		if (this.getPageCache().get(IS_HIDEHISTORY) != null) {
			// The helper gets the map's live values view, and ids are read back from that same
			// view after it returns, so whatever it keeps is what the list shows.
			Collection<DynamicObject> values = templates.values();
			kd.fi.bcm.business.util.TemplateUtil.filterVersionTemplateTree(values);
			List<Long> ids = new ArrayList<>(16);
			values.forEach(t -> ids.add(t.getLong("id")));
			qFilter1 = new QFilter("id", "in", ids);
		} else {
			// Without the hide flag every matching id is kept; an empty id list yields an "in"
			// filter with no values.
			qFilter1 = new QFilter("id", "in", new ArrayList<>(templates.keySet()));
		}
		return qFilter1;

	}

	private QFilter getCycletableFilter() {
		// Reads the template-to-cycle-table distribution rows of the model for the focused node
		// and returns their template ids as an "in" filter.
		QFilter filter = new QFilter(MODEL, "=", this.getModelId());
		filter.and("cycletable", "=", LongUtil.toLong(this.getPageCache().get("focusnodeid")));
		String selectFields = "id, model, template, cycletable";
		DynamicObjectCollection disObjs = QueryServiceHelper.query("bcm_tempdiscycletable", selectFields,
				new QFilter[] { filter });
		List<Long> tempIds = new ArrayList<>(16);
		disObjs.forEach(o -> tempIds.add(o.getLong("template")));
		return new QFilter("id", "in", tempIds);
	}

	private void setDataCollectOrder() {
		// Opens the data-collection order dialog for the current model in add-new mode with close
		// callback "setOrder".
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_datacol_setorder");
		param.setStatus(OperationStatus.ADDNEW);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
		CloseCallBack closeCallBack = new CloseCallBack(this, "setOrder");
		param.setCloseCallBack(closeCallBack);
		this.getView().showForm(param);
	}
}
