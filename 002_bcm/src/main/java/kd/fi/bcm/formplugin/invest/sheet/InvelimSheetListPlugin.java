/*
 * Drives a list page of equity-investment elimination working papers. An organisation tree filters
 * a bill list by model, scenario, year, period and the focused organisation, and toolbar buttons
 * refresh the list, generate elimination entries from the selected papers, or delete them.
 * Dimension edits in propertyChanged rebuild the tree through refreshTree and initTree and
 * re-filter the list through refreshBillList, doRefreshBillList and setFilter. The page cache is
 * the shared state: "PKS" carries the selected keys from a click to generate or to the delete
 * confirmation, SELECTORGS keeps the history of focused nodes and ENTITYSELECTED_NODE_ID the
 * current one. Opening papers groups them by organisation and either reuses a tab whose page id
 * matches or opens a new "bcm_invlimsheet" tab.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.sheet.InvElimPaperGenerateService;
import kd.fi.bcm.business.invest.sheet.InvElimSpreadGenerateService;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.invest.SheetStatusEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.cslscheme.CslSchemeUtils;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.report.IIncreaseReportTab;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;
import kd.fi.bcm.formplugin.util.OrgUtils;
import kd.fi.bcm.formplugin.util.TreeNodeSearchUtil;
import kd.fi.bcm.formplugin.workingpaper.WorkPaperListPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 股权投资抵销资本底稿
 *
 */
public class InvelimSheetListPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener {


	/**
	 * Dimension fields that initialize sets up as single-select leaf pickers; a change to any of
	 * them takes the dimension branch of propertyChanged.
	 */
	private static final Set<String> dimKeys = Sets.newHashSet("scenario", "year", "period");

	// 要删除的底稿及关联的分录id
	Set<Long> delSheetPks;
	/**
	 * Filled by fliterDraft right before confirmCallBack passes both sets to deletePaperAndEntry.
	 * delSheetPks holds the selected paper ids and delEntryPks the matching adjustment entry ids.
	 * They sit on the plugin instance and only carry meaning between those two calls.
	 */
	Set<Long> delEntryPks;
	private static final String ROWLLIST = "llist";
	private static final String LFOCUS = "lfocus";
	private static final String TREEVIEW_ENTITY = "treeview_entity";
	/**
	 * Page-cache key under which initTree stores the built tree; the search helper used in
	 * registerListener and click reads the same key.
	 */
	private static final String CACHE_TREEORG = "cache_treeentity";
	/**
	 * Page-cache key for the serialized list of focused node ids, most recent last, kept by
	 * treeNodeClick and read by findCacheNode and expandAllSelected.
	 */
	private static final String SELECTORGS = "selectorgs";
	/**
	 * Page-cache key of the currently focused organisation id, which getSelectedEntity falls back
	 * to when the tree reports no focus.
	 */
	private static final String ENTITYSELECTED_NODE_ID = "entityselectedNodeId";
	private static final String STR_MODEL = "model";
	private static final String STR_SCENE = "scenario";
	private static final String STR_YEAR = "year";
	private static final String STR_PERIOD = "period";
	/**
	 * Read in afterCreateNewData to decide whether the tree is built from a cached model id.
	 */
	private static final String MODEL_CACHE_KEY = "KEY_MODEL_ID";
	private static final String BILLLISTAP = "billlistap";
	private static final String SHOWORGTYPE_CACHE = "showorgtype";
	// 刷新
	private static final String BTN_REFRESH = "btn_refresh";
	// 删除
	private static final String BTN_DELETE = "btn_delete";
	// 生成
	private static final String BTN_GENERATE = "btn_generate";
	// 删除确认
	private static final String DELETE_CONFIRM = "delete_confirm";
	private static final String MODEL_F7ID = "modelf7id";
	private static final String SCENE_F7ID = "scenariof7id";
	private static final String YEAR_F7ID = "yearf7id";
	private static final String PERIOD_F7ID = "periodf7id";
	/**
	 * Start of every opened tab's page id, returned by getMenuPagePrefix.
	 */
	private static final String PREFIX_ENT = "Prefix_Ent_";
	private static final String CTL_CSLSCHEME = "cslscheme";
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	private static final String NUMBER = "number";
	private static final String SEARCH_BEFORE = "searchbefore";
	private static final String SEARCH_NEXT = "searchnext";
	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(WorkPaperListPlugin.class);
	/**
	 * Member permission values keyed by member id, parsed lazily from the "permMap" page-cache
	 * JSON by getCachePermMap and then reused for the rest of this plugin instance's life.
	 */
	private Map<String, Integer> permMap;


	@Override
	public void initialize() {
		super.initialize();
		Map<String, SingleF7TypeEnum> map = new HashMap<>();
		// Maps scenario, year and period to LEAF, so each picker offers only leaf members.
		asMapF7toType(new ArrayList<>(dimKeys), SingleF7TypeEnum.LEAF, map);
		initSingleMemberF7(map);
	}

	/**
	 * 事件，该功能默认为单选
	 */
	@Override
	public boolean isSingleF7() {
		// Returning true makes the pickers set up in initialize single-select.
		return true;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TreeView orgTreeView = this.getControl(TREEVIEW_ENTITY);
		// A node click routes to treeNodeClick, which re-filters the list for that organisation.
		orgTreeView.addTreeNodeClickListener(this);

		this.addClickListeners(SEARCH_BEFORE, SEARCH_NEXT);

		Search sl = this.getControl("entitysearchap");

		// Enter in the search box looks up the typed text, lower-cased with the English locale and
		// trimmed, in the tree cached under CACHE_TREEORG; the previous and next buttons in click
		// then step through the results.
		sl.addEnterListener(event -> {
			if (event.getText() == null || StringUtils.EMPTY.equals(event.getText())) {
				// Empty input clears the ROWLLIST cache entry and warns that nothing was entered
				// instead of searching.
				this.getPageCache().put(ROWLLIST, null);
				this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
				return;
			}
			TreeNodeSearchUtil treeNodeSearchUtil = new TreeNodeSearchUtil(this.getView(), TREEVIEW_ENTITY,
					CACHE_TREEORG);
			treeNodeSearchUtil.searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim());
		});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Restores the user's last scenario, year and period choices before anything below reads
		// the fields.
		refreshBillByUserSelect(new ArrayList<>(dimKeys), false);
		String modelId = this.getPageCache().get(MODEL_CACHE_KEY);
		if (!StringUtils.isEmpty(modelId)) {
			// With a cached model, an organisation passed as the "selectedOrgid" custom parameter
			// decides the consolidation scheme and the tree is built from the model field; without
			// that parameter the tree is built from the cached id. With no cached model, the
			// scheme falls back to the model's default. The list is filtered at the end in every
			// case.
			initCslschemeValue(modelId, false);
			String selectOrgid = (String) getFormCustomParam("selectedOrgid");
			if (!StringUtil.isEmptyString(selectOrgid)) {
				setCslschemeValue(selectOrgid);
				refreshTree(null);
			} else {
				refreshTree(Long.valueOf(modelId));
			}
		} else {
			setCslschemeValue(null);
			refreshTree(null);
		}
		refreshBillList(getF7id());
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if (SEARCH_BEFORE.equals(key)) {
			TreeNodeSearchUtil treeNodeSearchUtil = new TreeNodeSearchUtil(this.getView(), TREEVIEW_ENTITY,CACHE_TREEORG);
			treeNodeSearchUtil.searchBefore();
		}
		if (SEARCH_NEXT.equals(key)) {
			TreeNodeSearchUtil treeNodeSearchUtil = new TreeNodeSearchUtil(this.getView(), TREEVIEW_ENTITY,CACHE_TREEORG);
			treeNodeSearchUtil.searchNext();
		}
	}

	/**
	 * Sets the consolidation-scheme field. Given an organisation id, it reads that organisation's
	 * cslscheme from bcm_entitymembertree and records the id both as the selected node and as the
	 * user's stored entity. Otherwise it looks up the scheme of the current model whose number is
	 * the default scheme number. A result of 0, from no organisation and no model or no default
	 * scheme, leaves the field as it was.
	 */
	private void setCslschemeValue(Object selectOrgid) {
		long cslSchemeId = 0;
		if(selectOrgid != null){
			QFilter qFilter = new QFilter("id", "=", LongUtil.toLong(selectOrgid));
			cslSchemeId = QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme.id", qFilter.toArray()).getLong("cslscheme.id");
			this.getPageCache().put("selectedNodeId", selectOrgid.toString());
			UserSelectServiceHelper.setEntity(this.getUserId(), this.getModelId(), selectOrgid);
		}else if(this.getModel().getValue(STR_MODEL) != null){
			DynamicObject object = (DynamicObject) this.getModel().getValue(STR_MODEL);
			QFilter qFilter = new QFilter("model", "=", object.getLong("id")).and(NUMBER, "=", CslSchemeEnum.Default.getNumber());
            // The default-scheme query runs twice: once to test for a row and once to read its id.
            if (QueryServiceHelper.queryOne("bcm_cslscheme", "id", qFilter.toArray()) != null){
                cslSchemeId = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qFilter.toArray()).getLong("id");
            }
		}
		if (cslSchemeId != 0L) {
			this.getModel().setValue(CTL_CSLSCHEME, cslSchemeId);
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		// Opens the selected papers, then cancels the default hyperlink handling and logs a lookup
		// against the clicked row.
		openMultTabReportProcessPage();
		args.setCancel(true);
		BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
		ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
		this.writeOperationLog(OpItemEnum.LOOKUP.getName(), currentRow.getNumber(), currentRow.getName(),
				ResultStatusEnum.SUCCESS.getName());
	}

	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		// Double-click opens papers the same way as the hyperlink and cancels the default row
		// action.
		openMultTabReportProcessPage();
		evt.setCancel(true);
	}

	/**
	 * Loads the papers selected in the list, groups them by organisation through sortTemplates and
	 * opens one tab per group. An empty load result, as when a paper was deleted after the list
	 * was shown, gives a hint and opens nothing.
	 */
	private void openMultTabReportProcessPage() {

		// 获取单据
		DynamicObject[] templates = getSelectTemplates();

		if (templates == null || templates.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("该底稿已删除，请重新生成底稿后重试。", "InvelimSheetListPlugin_23", FI_BCM_FORMPLUGIN, new Object[0]));
			return;
		}
		StringBuilder notificationMessage = new StringBuilder();
		List<DynamicObject> finList = new ArrayList<>(Arrays.asList(templates));

		if (notificationMessage.length() > 0) {
			refreshBillList(this.getF7id());
			notificationMessage = notificationMessage
					.deleteCharAt(notificationMessage.lastIndexOf("、"));
			this.getView().showTipNotification(
					String.format(ResManager.loadKDString("编码为%s的抵销底稿模板已经被禁用，不能打开页面，如需打开请将该模板状态改为启用。", "InvelimSheetListPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]),
							notificationMessage));
		}
		// A null result means no loaded paper still has a template, so nothing opens.
		TreeMultimap<Long, DynamicObject> sortMap = sortTemplates(finList);
		if (sortMap != null) {
			// 分组打开底稿
			sortMap.keySet().forEach(e -> handleOpenFinTemplate(sortMap.get(e)));
		}
	}

	// 打开底稿
	private void handleOpenFinTemplate(Collection<DynamicObject> drafts) {
		// One postman is built from the first draft of the group; later drafts only add their
		// pairs and ids. Because sortTemplates groups by entity.id, that first draft's
		// organisation is the whole group's.
		AbstractReportPostman postman = null;
		for (DynamicObject draft : drafts) {
			if (postman == null) {
				postman = new ReportPostmanByEntity(draft.get("entity.id"),//
						draft.get("scenario.id"),//
						draft.get("year.id"),//
						draft.get("period.id"),//
						LongUtil.toLong("1368916255217576969"), // 默认一个币种
						draft.get("model.id")//
				);
			}
			// When the postman sorts by entity each pair is keyed by template, otherwise by
			// organisation; every draft id also joins the report list.
			if (postman.isSortByEntity()) {
				postman.addPair(draft.get("template.id"), draft.get("id"));
			} else {
				postman.addPair(draft.get("entity.id"), draft.get("id"));
			}
			postman.addReportListId(draft.getLong("id"));
		}

		// choose sheet 2 open
		IFormView mainPageView = this.getView().getMainView();
		IFormView parentView = getView().getParentView();
		if (postman != null) {
			// The page id decides whether an open tab is reused, so two selections that share
			// prefix, key, list page and dimension numbers land in the same tab.
			String menuPageID = getMenuPageId(postman);
			// 底稿被打开过
			if (mainPageView != null && mainPageView.getView(menuPageID) != null) {
				IFormView childFormView = mainPageView.getView(menuPageID);
				childFormView.activate();
				FormViewPluginProxy pluginProxy = childFormView
						.getService(FormViewPluginProxy.class);
				AbstractReportPostman pm = postman;
				pluginProxy.getPlugIns().forEach(e -> {
					if (IIncreaseReportTab.class.isAssignableFrom(e.getClass())) {
						IIncreaseReportTab.class.cast(e).increaseReportTab(pm);
					}
				});
				this.getView().sendFormAction(childFormView);
			} else {
				// 底稿第一次被打开
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setPageId(menuPageID);
				formShowParameter.setFormId("bcm_invlimsheet");
				String moduleName = ResManager.loadKDString("权益抵销底稿", "InvelimSheetListPlugin_1", FI_BCM_FORMPLUGIN,
						new Object[0]);
				String caption = getOpenFormCaption(postman);
				formShowParameter.setCaption(moduleName + " : " + caption);
				// The new page gets the serialized postman plus the current scenario, year and
				// period ids and numbers; the year, period and scenario fields must be set for
				// these reads to succeed.
				formShowParameter.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
				formShowParameter.setCustomParam("listPageID", this.getView().getPageId());
				formShowParameter.setCustomParam("yearId",
						((DynamicObject) this.getModel().getValue(STR_YEAR)).getLong("id"));
				formShowParameter.setCustomParam("periodId",
						((DynamicObject) this.getModel().getValue(STR_PERIOD)).getLong("id"));
				formShowParameter.setCustomParam("yearNum",
						((DynamicObject) this.getModel().getValue(STR_YEAR)).get(NUMBER));
				formShowParameter.setCustomParam("periodNum",
						((DynamicObject) this.getModel().getValue(STR_PERIOD)).get(NUMBER));
				formShowParameter.setCustomParam("scenarioId",
						((DynamicObject) this.getModel().getValue(STR_SCENE)).getLong("id"));
				DynamicObject[] templateArray = drafts.toArray(new DynamicObject[0]);
				// Entity number and name come from the first draft of the group, which all share
				// one organisation.
				formShowParameter.setCustomParam("entityNumber", templateArray[0].getString("entity.number"));
				formShowParameter.setCustomParam("entityName", templateArray[0].getString("entity.name"));
				formShowParameter.setCustomParam("pageId", this.getView().getPageId());
				formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
				formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
				// Without a parent view the tab opens from this view; otherwise it opens under the
				// parent, whose pending action is then sent to the client.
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
	}

	// 打开底稿名称
	private String getOpenFormCaption(AbstractReportPostman pm) {

		// Reads the sorting entity's row by the postman's sort-view id, passes it through the
		// versioning filter for this model, year and period, and returns its name as the tab
		// caption.
		DynamicObject entity = QueryServiceHelper.queryOne(
				pm.getTabSort().getEntityNumber(), "name,id,number", //
				new QFilter[] { new QFilter("id", "=", pm.getSortViewPK()) });
		DynamicObject year = (DynamicObject) this.getModel().getValue(STR_YEAR);
		DynamicObject period = (DynamicObject) this.getModel().getValue(STR_PERIOD);
		DynamicObjectCollection dys = new DynamicObjectCollection();
		dys.add(entity);
		EntityVersioningUtil.filterVersionOrgTree(dys, Long.valueOf(getModelId()), year.getString(NUMBER), Long.valueOf(period.getLong("id")));
		return entity.getString("name");
	}

	// 底稿页面Id
	private String getMenuPageId(AbstractReportPostman pm) {
		// Joins the prefix, the entity key or template key, this list's page id and the dimension
		// numbers. Example: key 42 with scenario "SC", year "FY", period "P" and currency "CUR"
		// gives "Prefix_Ent_42" + pageId + "SC-FY-P-CUR".
		return getMenuPagePrefix()
				+ (pm.isSortByEntity() ? pm.getEntityPK(null) : pm.getTemplatePK(null))
				+ this.getView().getPageId()
				+ isolationByPageFilterInfo(pm);
	}

	// 查询页面其他维度信息
	private String isolationByPageFilterInfo(AbstractReportPostman pm) {
		// Looks up the scenario, year, period and currency members by the postman's ids under the
		// model's number and joins their numbers with '-'.
		String modelNum = ((DynamicObject) this.getModel().getValue(STR_MODEL)).getString(NUMBER);
		List<String> otherDim = Lists.newArrayList(
				MemberReader.findScenaMemberById(modelNum, (Long) pm.getScenarioPK()).getNumber(),
				MemberReader.findFyMemberById(modelNum, (Long) pm.getYearPK()).getNumber(),
				MemberReader.findPeriodMemberById(modelNum, (Long) pm.getPeriodPK()).getNumber(),
				MemberReader.findCurrencyMemberById(modelNum, (Long) pm.getCurrencyPK()).getNumber());
		return Joiner.on('-').join(otherDim);
	}

	// 底稿页面Id前缀
	private String getMenuPagePrefix() {
		return PREFIX_ENT;
	}

	// 按照公司+模板排序底稿
	private TreeMultimap<Long, DynamicObject> sortTemplates(List<DynamicObject> templates) {

		// Groups drafts by entity.id in natural order, each group sorted by template.id compared
		// as strings, so template ids 9 and 10 sort as "10" then "9". TreeMultimap counts
		// comparator-equal values as one, so two drafts of one organisation with the same template
		// id leave a single entry. Drafts without a template are left out.
		if (templates.isEmpty()) {
			return null;
		}
		Comparator<DynamicObject> cp = (d1, d2) -> d1.getString("template.id")
				.compareTo(d2.getString("template.id"));
		TreeMultimap<Long, DynamicObject> multiMap = TreeMultimap.create(Ordering.natural(), cp);

		templates.forEach(e -> {
			if (e.get("template") != null) {
				multiMap.put(e.getLong("entity.id"), e);
			}
		});
		// When every draft lacked a template, a hint is shown and null returned instead of an
		// empty map.
		if (multiMap.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("该底稿模板已删除，请重新生成底稿后重试。", "InvelimSheetListPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
			return null;
		}
		return multiMap;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		BillList billList = this.getView().getControl(BILLLISTAP);
		// The selection is serialized into "PKS" before dispatch because generate, generateEntry
		// and the delete confirmation read the keys back from there.
		ListSelectedRowCollection coll = billList.getSelectedRows();
		Object[] pks = new Object[coll.size()];
		for (int i = 0; i < coll.size(); i++) {
			ListSelectedRow row = coll.get(i);
			pks[i] = row.getPrimaryKeyValue();
		}
		this.getPageCache().put("PKS", ObjectSerialUtil.toByteSerialized(pks));
		String itemKey = evt.getItemKey();
		if (BTN_REFRESH.equals(itemKey)) {
			// Refresh rebuilds the tree from the model field and re-filters the list.
			refreshTree(null);
			refreshBillList(getF7id());
		} else if (BTN_GENERATE.equals(itemKey)) {
			if (pks.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择底稿记录。", "InvelimSheetListPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
			} else {
				generate();
			}
		} else if (BTN_DELETE.equals(itemKey)) {
			if (pks.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择底稿记录。", "InvelimSheetListPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
			} else {
				// When model parameter CM012 is on, deletion is refused before the confirmation if
				// the selected organisation's data period is closed or not opened.
				if(ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM012")){
					if(checkPeriodCanNotSave()){
						this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "InvelimSheetListPlugin_18", FI_BCM_FORMPLUGIN, new Object[0]));
						return;
					}
				}
				// The deletion itself runs in confirmCallBack under DELETE_CONFIRM.
				this.getView().showConfirm(ResManager.loadKDString("是否删除底稿及对应分录？", "InvelimSheetListPlugin_19", FI_BCM_FORMPLUGIN, new Object[0]),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener(DELETE_CONFIRM, this));
			}
		}

	}

	/**
	 * True only when CM012 is enabled for the model and the "datastatus" period status of the
	 * selected organisation for the current scenario, year and period is not open. Both callers
	 * already test CM012, so the parameter is read again here.
	 */
	public boolean checkPeriodCanNotSave() {
		String orgNumber = this.getSelectedEntity().getString(NUMBER);
		long yearid = (Long) ((DynamicObject) getModel().getValue(STR_YEAR)).get("id");
		long periodid = (Long) ((DynamicObject) getModel().getValue(STR_PERIOD)).get("id");
		long scenarioid = (Long) ((DynamicObject) getModel().getValue(STR_SCENE)).get("id");
		boolean isEnable = ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM012");
		boolean isOpen = PeriodSettingHelper.checkPeriodStatus(getModelId(), orgNumber, scenarioid, yearid, periodid, "datastatus");
		return isEnable && !isOpen;
	}


	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		// Acts only on the delete confirmation answered Yes; any other callback or a No does
		// nothing here.
		if (DELETE_CONFIRM.equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
			long yearid = (Long) ((DynamicObject) getModel().getValue(STR_YEAR)).get("id");
			long periodid = (Long) ((DynamicObject) getModel().getValue(STR_PERIOD)).get("id");
			long scenarioid = (Long) ((DynamicObject) getModel().getValue(STR_SCENE)).get("id");
			DynamicObject orgDy = this.getSelectedEntity();
			Long orgId = (Long) orgDy.get("id");
			BillList billList = (BillList) getView().getControl(BILLLISTAP);

			// Uses the keys cached by itemClick; fliterDraft fills delSheetPks and delEntryPks
			// from the loaded papers before the service deletes both sets.
			Object[] pks = (Object[]) ObjectSerialUtil.deSerializedBytes(getPageCache().get("PKS"));
			fliterDraft(BusinessDataServiceHelper.load(pks, billList.getEntityType()));
			InvElimPaperGenerateService invElimPaperGenerateService = new InvElimPaperGenerateService(
					getModelId(), scenarioid, yearid, periodid, orgId);
			// 删除抵销分录
			invElimPaperGenerateService.deletePaperAndEntry(delEntryPks, delSheetPks);
			// The counts shown are the sizes of the two id sets, not figures returned by the
			// service.
			this.getView().showSuccessNotification(String.format(
					ResManager.loadKDString("成功删除%1$s个抵销底稿，%2$s个抵销分录。", "InvelimSheetListPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]),
					Math.max(delSheetPks.size(), 0), Math.max(delEntryPks.size(), 0)));
			// Writes one delete log entry per row still selected in the list.
			for (int i = 0; i < billList.getSelectedRows().size(); i++) {
				ListSelectedRow listSelectedRow = billList.getSelectedRows().get(i);
				this.writeOperationLog(OpItemEnum.DELETE.getName(), listSelectedRow.getNumber(),
						listSelectedRow.getName(), ResultStatusEnum.SUCCESS.getName());
			}
			refreshTree(null);
			refreshBillList(getF7id());
		}
	}


	/**
	 * Collects paper ids plus the template and organisation ids of the loaded papers, then queries
	 * bcm_rptadjust for entries whose extend is among those templates and whose entity is among
	 * those organisations. Only entries of source type SHEETINV in AUDIT status go into
	 * delEntryPks. The two conditions are separate IN lists, so an entry matches when its template
	 * belongs to any selected paper and its organisation to any selected paper.
	 */
	private void fliterDraft(DynamicObject[] data) {
		this.delSheetPks = new HashSet<>(data.length);
		this.delEntryPks = new HashSet<>(data.length);
		List<Long> temppks = new ArrayList<>(data.length);
		Set<Long> entitypks = new HashSet<>(data.length);
		for (DynamicObject draft : data) {
			temppks.add(draft.getLong("template.id"));
			entitypks.add(draft.getLong("entity.id"));
			this.delSheetPks.add(draft.getLong("id"));
		}
		QFilter sheetFilter = new QFilter("extend", "in", temppks);
		sheetFilter.and(new QFilter("entity", "in", entitypks));
		DynamicObjectCollection entryInfos = QueryServiceHelper.query("bcm_rptadjust", "id,sourcetype,status",
				new QFilter[] { sheetFilter });
		entryInfos.stream().forEach(entry -> {
			if ((entry.getInt("sourcetype") == ElimRptAdjSourceTypeEnum.SHEETINV.getValue())
					&& entry.getString("status").equals(RptAdjustStatusEnum.AUDIT.status())) {
				delEntryPks.add(entry.getLong("id"));
			}
		});
	}



	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		// Row clicks also refresh the cached "PKS" with the current selection.
		Object[] PKS = evt.getListSelectedRowCollection().getPrimaryKeyValues();
		this.getPageCache().put("PKS", ObjectSerialUtil.toByteSerialized(PKS));
	}

	/**
	 * After the CM012 period check and checkParam, runs the generation service over the cached
	 * selection. Papers whose template id is in the returned success set and whose "from" is
	 * STORAGE are switched to HAND and saved. The count shown and logged is the returned count
	 * floored at 0, and the list is reloaded through the "refresh" operation.
	 */
	void generate() {
		if(ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM012")){
			if(checkPeriodCanNotSave()){
				this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "InvelimSheetListPlugin_18", FI_BCM_FORMPLUGIN, new Object[0]));
				return;
			}
		}
		checkParam();
		Pair<Integer, Set<Long>> genResult = generateEntry();
		// A negative count from the service is shown as 0.
		int generatedCount = genResult.p1 < 0 ? 0 : genResult.p1;
		Set<Long> successIds = genResult.p2;
		if (successIds.size() > 0) {
			BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
			Object[] PKS = (Object[]) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("PKS"));
			List<DynamicObject> sheetList = new ArrayList<>(PKS.length);
			Collections.addAll(sheetList, BusinessDataServiceHelper.load(PKS, billList.getEntityType()));
			// successIds is matched against template.id, so every selected paper sharing a
			// successful template is updated.
			sheetList.stream()
					.filter(sheet -> successIds.contains(sheet.get("template.id"))
							&& SheetStatusEnum.STORAGE.status().equals(sheet.getString("from")))
					.forEach(e -> e.set("from", SheetStatusEnum.HAND.status()));
			SaveServiceHelper.save(billList.getEntityType(), sheetList.toArray());
		}
		this.getView().showSuccessNotification(String.format(
				ResManager.loadKDString("生成%s个抵销分录,请进入调整抵销分录界面查看。", "InvelimSheetListPlugin_21", FI_BCM_FORMPLUGIN, new Object[0]),
				Math.max(generatedCount, 0)), 3000);

		this.writeOperationLog(String.format(
				ResManager.loadKDString("生成%s个抵销分录", "InvelimSheetListPlugin_22", FI_BCM_FORMPLUGIN, new Object[0]),
				Math.max(generatedCount, 0)), ResultStatusEnum.SUCCESS.getName());
		this.getView().invokeOperation("refresh");

	}



	/**
	 * Throws KDBizException, which aborts generate before the service runs, when scenario, year or
	 * period is empty or the selected organisation's number is "Entity".
	 */
	void checkParam() {
		DynamicObject sceneDy = (DynamicObject) this.getModel().getValue(STR_SCENE);
		DynamicObject yearDy = (DynamicObject) this.getModel().getValue(STR_YEAR);
		DynamicObject periodDy = (DynamicObject) this.getModel().getValue(STR_PERIOD);

		if (sceneDy == null) {
			throw new KDBizException(ResManager.loadKDString("情景不可为空", "InvelimSheetListPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
		}
		if (yearDy == null) {
			throw new KDBizException(ResManager.loadKDString("财年不可为空", "InvelimSheetListPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
		}
		if (periodDy == null) {
			throw new KDBizException(ResManager.loadKDString("期间不可为空", "InvelimSheetListPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
		}
		DynamicObject orgDy = this.getSelectedEntity();

		if (orgDy.getString(NUMBER).equals("Entity")) {
			throw new KDBizException(ResManager.loadKDString("请选择具体组织", "InvelimSheetListPlugin_9", FI_BCM_FORMPLUGIN, new Object[0]));
		}
	}




	/**
	 * Reloads the cached selected papers and hands them, with the model, scenario, year, period
	 * and selected organisation ids, to InvElimSpreadGenerateService. Its Pair carries the
	 * generated count and the set of template ids that generate matches against.
	 */
	private Pair<Integer, Set<Long>> generateEntry() {
		long modelId = getModelId();
		DynamicObject sceneDy = (DynamicObject) this.getModel().getValue(STR_SCENE);
		DynamicObject yearDy = (DynamicObject) this.getModel().getValue(STR_YEAR);
		DynamicObject periodDy = (DynamicObject) this.getModel().getValue(STR_PERIOD);

		BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
		Object[] PKS = (Object[]) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("PKS"));
		List<DynamicObject> sheetList = new ArrayList<>(PKS.length);
		Collections.addAll(sheetList, BusinessDataServiceHelper.load(PKS, billList.getEntityType()));

		DynamicObject orgDy = this.getSelectedEntity();
		Long orgId = (Long) orgDy.get("id");
		InvElimSpreadGenerateService elimCreateService = new InvElimSpreadGenerateService(modelId,
				sceneDy.getLong("id"), yearDy.getLong("id"), periodDy.getLong("id"), orgId, sheetList);
		return elimCreateService.generate();
	}



	/**
	 * Loads the organisation from bcm_entitymembertree, preferring the tree's focused node id over
	 * the cached ENTITYSELECTED_NODE_ID. That load only happens when the cache entry exists;
	 * otherwise an unsaved, empty bcm_entitymembertree object comes back rather than null.
	 */
	private DynamicObject getSelectedEntity() {
		TreeView treeView = this.getControl(TREEVIEW_ENTITY);
		Map<String, Object> node = treeView.getTreeState().getFocusNode();
		if (this.getPageCache().get(ENTITYSELECTED_NODE_ID) != null) {
			return BusinessDataServiceHelper.loadSingle(
					node != null ? Long.parseLong(node.get("id").toString())
							: this.getPageCache().get(ENTITYSELECTED_NODE_ID),
					"bcm_entitymembertree");
		}
		return new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_entitymembertree"));

	}


	/**
	 * 组织树点击
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent event) {

		// An empty node id, or a member without permission, filters the list with 1 = 0 so it
		// shows no rows.
		String selectedNodeId = (String) event.getNodeId();
		if (selectedNodeId.isEmpty()) {
			doRefreshBillList(new QFilter("1", "=", 0));
			return;
		}

		if (!isOrgMemberHavePerm(selectedNodeId)) {
			doRefreshBillList(new QFilter("1", "=", 0));
			this.getView().showTipNotification(ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。", "InvelimSheetListPlugin_10", FI_BCM_FORMPLUGIN, new Object[0]));
			return;
		}

		List<String> selectnodes = new ArrayList<>();
		if (this.getPageCache().get(SELECTORGS) != null) {
			selectnodes = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(SELECTORGS));
		}
		// Remove then add moves the id to the end, so the history has no duplicates and its last
		// entry is the latest click; for example [A, B, C] after clicking B becomes [A, C, B].
		selectnodes.remove(selectedNodeId);
		selectnodes.add(selectedNodeId);
		this.getPageCache().put(SELECTORGS, ObjectSerialUtil.toByteSerialized(selectnodes));

		// 记录选中节点并刷新底稿表数据
		this.getPageCache().put(ENTITYSELECTED_NODE_ID, selectedNodeId);
		// Stored as the user's entity so the choice survives into later sessions of the page.
		UserSelectServiceHelper.setEntity(getUserId(),getModelId(),selectedNodeId);
		refreshBillList(getF7id());

	}
	
	private boolean isOrgMemberHavePerm(String memId) {
		// A cached "isroot" of true skips the permission map entirely.
		if (Boolean.parseBoolean(getPageCache().get("isroot")))
			return true;
		Map<String, Integer> cachePermMap = getCachePermMap();
		// A member is refused only when its mapped value equals NOPERM.
		return cachePermMap.get(memId) == PermEnum.NOPERM.getValue() ? false : true;
	}

	private Map<String, Integer> getCachePermMap() {
		// Parsed once per plugin instance; later calls return the same map.
		if (permMap != null) {
			return permMap;
		}
		permMap = SerializationUtils.fromJsonString(this.getPageCache().get("permMap"), Map.class);
		return permMap;
	}

	// 刷新数据表
	private void refreshBillList(HashMap<String, Long> f7IdMap) {
		// A non-null map, empty or not, gives the 1 = 1 base filter; only null gives 1 = 0.
		// getF7id returns an empty map rather than null.
		if (f7IdMap != null) {
			doRefreshBillList(new QFilter("1", "=", 1));
		} else {
			doRefreshBillList(new QFilter("1", "=", 0));
		}
	}

	// 刷新数据表
	private void doRefreshBillList(QFilter filter) {

		// ANDs the given base filter with the model, scenario, year and period ids, using 0 for an
		// empty field, and with the base member of the selected organisation. It then clears the
		// selection and the cached "PKS" before refreshing, so stale keys cannot reach generate or
		// delete.
		long modelId = getModelId();

		DynamicObject sceneDy = (DynamicObject) this.getModel().getValue(STR_SCENE);
		DynamicObject yearDy = (DynamicObject) this.getModel().getValue(STR_YEAR);
		DynamicObject periodDy = (DynamicObject) this.getModel().getValue(STR_PERIOD);
		DynamicObject orgDy = this.getSelectedEntity();
		filter.and("model", "=", modelId);
		filter.and("scenario", "=", sceneDy == null ? 0 : sceneDy.getLong("id"));
		filter.and("year", "=", yearDy == null ? 0 : yearDy.getLong("id"));
		filter.and("period", "=", periodDy == null ? 0 : periodDy.getLong("id"));

		if (orgDy != null) {
			// The organisation is resolved through MemberReader, and the list filters on its base
			// member id rather than on the tree node id.
			IDNumberTreeNode org = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), Long.valueOf(orgDy.getLong("id")));
			filter.and("entity", "=", TreeStructureServiceHelper.getEntityBaseMemberId(org.getId()));
		}
		BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
		billList.clearSelection();
		// 手动清除分页缓存
		getPageCache().put("PKS", null);
		billList.getFilterParameter().setFilter(filter);
		billList.setHasFilter(true);
		billList.refresh();
	}

	/**
	 * Adds the same dimension and organisation conditions as doRefreshBillList to queries the list
	 * issues itself, without the 1 = 1 or 1 = 0 base.
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		long modelId = getModelId();
		DynamicObject sceneDy = (DynamicObject) this.getModel().getValue(STR_SCENE);
		DynamicObject yearDy = (DynamicObject) this.getModel().getValue(STR_YEAR);
		DynamicObject periodDy = (DynamicObject) this.getModel().getValue(STR_PERIOD);
		DynamicObject orgDy = this.getSelectedEntity();
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and("scenario", "=", sceneDy == null ? 0 : sceneDy.getLong("id"));
		filter.and("year", "=", yearDy == null ? 0 : yearDy.getLong("id"));
		filter.and("period", "=", periodDy == null ? 0 : periodDy.getLong("id"));

		if (orgDy != null) {
			IDNumberTreeNode org = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), Long.valueOf(orgDy.getLong("id")));
			filter.and("entity", "=", TreeStructureServiceHelper.getEntityBaseMemberId(org.getId()));
		}
		e.getQFilters().add(filter);
	}

	/**
	 * With a null argument the model is taken from the model field. Builds an "all" root over the
	 * collection from getTreeListORM, opens it, lets OrgUtils adjust non-merge organisations and
	 * hands it to initTree. An empty collection clears the tree and warns that no permitted
	 * organisation exists; no model at all just clears it.
	 */
	private void refreshTree(Long modelid) {
		if (modelid == null) {
			DynamicObject modelDynamicObject = (DynamicObject) getModel().getValue(STR_MODEL);
			if (modelDynamicObject != null) {
				modelid = modelDynamicObject.getLong("id");
			}
		}
		if (modelid != null) {
			DynamicObjectCollection rootNodecollection = this.getTreeListORM(modelid);
			if ((rootNodecollection != null) && !rootNodecollection.isEmpty()) {
				String showType = getPageCache().get(SHOWORGTYPE_CACHE);
				AbstractTreeNode root = new OrgTreeNode("root", //
						ResManager.loadKDString("全部", "InvelimSheetListPlugin_12", FI_BCM_FORMPLUGIN, new Object[0]));
				root = TreeBuilder.getOrgTree(rootNodecollection, (OrgTreeNode) root, showType);
				root = (OrgTreeNode) TreeBuilder.setOpen(root);
				root.SetIsOpened(true);
				OrgUtils.dealNoMergeOrgs(rootNodecollection, this.getModel(), (OrgTreeNode) root);
				initTree((AbstractTreeNode<Object>) root);
			} else {
				TreeView tree = this.getControl(TREEVIEW_ENTITY);
				tree.deleteAllNodes();
				this.getView().showTipNotification(ResManager.loadKDString("没有有权限的组织。", "InvelimSheetListPlugin_11", FI_BCM_FORMPLUGIN, new Object[0]));
			}
		} else {
			TreeView tree = this.getControl(TREEVIEW_ENTITY);
			tree.deleteAllNodes();
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void propertyChanged(PropertyChangedArgs e) {
		// The map built here decides the final refresh. A null or empty map falls back to the
		// current fields through getF7id, except for a show-type change, which stores the new type
		// and only rebuilds the tree.
		super.propertyChanged(e);
		HashMap<String, Long> f7idmap = new HashMap<>();
		List<String> otherDim = Lists.newArrayList(STR_MODEL, STR_SCENE, STR_YEAR, STR_PERIOD);
		String changeProName = e.getProperty().getName();
		// A model change re-links the dimension pickers and forgets the focused-node history and
		// the stored entity; a non-null model also sets its default scheme and rebuilds the tree
		// from it.
		if (STR_MODEL.equals(changeProName)) {
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			// model、scene、year、period联动
			propertyChangedModelUse(new ArrayList<>(dimKeys));
			getPageCache().remove(SELECTORGS);
			getPageCache().remove(ENTITYSELECTED_NODE_ID);
			UserSelectServiceHelper.setEntity(getUserId(),getModelId(),null);
			if (newValue != null) { // model带具体值触发查询，model为null则不查询
				CslSchemeUtils.setDefaultCslSchemeValue(newValue.getString("id"), true, this.getView());
				this.getView().updateView(CTL_CSLSCHEME);
				TreeView tree = this.getControl(TREEVIEW_ENTITY);
				tree.deleteAllNodes();
				refreshTree((Long) newValue.getLong("id"));
			} else {
				f7idmap=null;
			}
		} else if (dimKeys.contains(changeProName)) { // scene、year、period改变时，比如有值的情况下改为null，仍然执行查询
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			// When the helper returns false the change stops here with no refresh.
			Boolean isSureReturn = propertyChangedDimUse(changeProName, newValue, false, true);
			if (Boolean.TRUE.equals(!isSureReturn)) {
				return;
			}
			if (newValue == null) {
				f7idmap = null;
			} else {
				otherDim.remove(changeProName);
				// Example: a new year gives yearf7id and bcm_fymembertree plus entries for model,
				// scenario and period; an empty other field yields an empty map.
				f7idmap = doPrepareDimensionAndMemberId(changeProName, newValue, otherDim);
			}
			// The tree is rebuilt only for year or period changes, and only when model, year and
			// period are all set.
			if ((STR_YEAR.equals(changeProName) || STR_PERIOD.equals(changeProName)) && getModel().getValue(STR_MODEL) != null
					&& getModel().getValue(STR_YEAR) != null && getModel().getValue(STR_PERIOD) != null) {
				refreshTree(null);
			}
		} else if (CTL_CSLSCHEME.equals(changeProName)) {
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			// The user selection is saved only for a non-null scheme, but the focus history and
			// stored entity are cleared and the tree rebuilt either way.
			if (newValue != null) {
				savetUserSelectWhenOtherChange(CTL_CSLSCHEME, new UserSelectModel());
			}
			getPageCache().remove(SELECTORGS);
			getPageCache().remove(ENTITYSELECTED_NODE_ID);
			UserSelectServiceHelper.setEntity(getUserId(),getModelId(),null);
			refreshTree(null);
			f7idmap = getF7id();
		}
		if (f7idmap == null || f7idmap.size() == 0) {
			if (SHOWORGTYPE_CACHE.equals(changeProName)) {
				String showType = (String) getModel().getValue(SHOWORGTYPE_CACHE);
				getPageCache().put(SHOWORGTYPE_CACHE, showType);
				refreshTree(null);
			} else {
				refreshBillList(getF7id());
			}
		} else {
			refreshBillList(f7idmap);
		}
	}

	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		// For the entity.name column the displayed value becomes the focused node's text, so every
		// row shows the label of the organisation the list is filtered by.
		if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
			String key = ((ColumnDesc) e.getSource()).getKey();

			TreeView tree = this.getControl(TREEVIEW_ENTITY);
			Map<String, Object> orgNode = tree.getTreeState().getFocusNode();
			if ("entity.name".equals(key) && orgNode != null) {
				e.setFormatValue(orgNode.get("text"));
			}
		}
	}

	/**
	 * @param dataChangeDim 发生改变的维度
	 * @param newValue 改变后的值
	 * @param otherDim 其他的维度
	 */
	private HashMap<String, Long> doPrepareDimensionAndMemberId(String dataChangeDim, DynamicObject newValue,
			List<String> otherDim) {
		// Keys are the dimension name plus "f7id" and its member-tree key: year uses
		// bcm_fymembertree, others "bcm_" + name + "membertree"; for example period gives
		// "periodf7id" and "bcm_periodmembertree". Model only gets its f7id entry.
		HashMap<String, Long> dimensionMap = new HashMap<>();
		dimensionMap.put(dataChangeDim + "f7id", newValue.getLong("id"));
		if ("year".equals(dataChangeDim)) {
			dimensionMap.put("bcm_fymembertree", newValue.getLong("dimension.id"));
		} else {
			dimensionMap.put("bcm_" + dataChangeDim + "membertree", newValue.getLong("dimension.id"));
		}
		for (String key : otherDim) {
			DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(key);
			if (dynamicObject == null) {
				// Any empty remaining field abandons the map, and propertyChanged treats the empty
				// result like null.
				return new HashMap<>();
			}
			dimensionMap.put(key + "f7id", dynamicObject.getLong("id"));
			if ("year".equals(key)) {
				dimensionMap.put("bcm_fymembertree", dynamicObject.getLong("dimension.id"));
			} else if (!STR_MODEL.equals(key)) {
				dimensionMap.put("bcm_" + key + "membertree", dynamicObject.getLong("dimension.id"));
			}
		}
		return dimensionMap;
	}

	/**
	 * 获取组织树集合
	 */
	private DynamicObjectCollection getTreeListORM(Long modelid) {
		// Loads the model's organisation rows with isleaf not true and passes them to
		// delOrgMenberPerm. When the collection is non-empty afterwards, its ids are cached under
		// "delOrgMenberPerm"; a null collection removes that entry, and an empty one leaves any
		// earlier entry in place.
		QFBuilder builder = new QFBuilder();
		builder.add("isleaf", "!=", true);
		DynamicObjectCollection doc = this.getCustomOrgDynamicObjectCollection(modelid, builder);
		if (doc != null) {
			delOrgMenberPerm(doc, modelid);
			if (!doc.isEmpty()) {
				getPageCache().put("delOrgMenberPerm", ObjectSerialUtil.toByteSerialized(toList(doc, "id")));
			}
		} else {
			getPageCache().remove("delOrgMenberPerm");
		}
		return doc;
	}

	/**
	 * 从已有的集合中提取某一列.
	 */
	private List<String> toList(DynamicObjectCollection docs, String param) {
		// Reads the column with getString in collection order; 10 is only the initial capacity.
		List<String> temp = new ArrayList<>(10);
		for (DynamicObject doc : docs) {
			temp.add(doc.getString(param));
		}
		return temp;
	}

	@SuppressWarnings("unchecked")
	private void initTree(AbstractTreeNode<Object> root) {
		// Builds the tree control with the root hidden. A root without children stops right after
		// building, so no node is focused, expanded or cached for search. Otherwise it focuses the
		// node from findCacheNode, records its id as ENTITYSELECTED_NODE_ID, expands ancestors of
		// every node in the history and caches the model for searching.
		TreeView tree = this.getControl(TREEVIEW_ENTITY);
		tree.setRootVisible(false);
		if (root != null) {
			TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel(root);
			treemodel.buildEntryTree(tree);
			if (CollectionUtils.isEmpty(root.getChildren())) {
				return;
			}
			// 处理默认focus节点
			TreeNode selectnode = findCacheNode(root);
			tree.focusNode(selectnode);
			getPageCache().put(ENTITYSELECTED_NODE_ID, selectnode.getId());
			expandAllSelected(treemodel, tree);
			// Stores the tree model under CACHE_TREEORG, where the search helper looks for it.
			treemodel.ache2page(getPageCache(), CACHE_TREEORG);
		}

	}

	/**
	 * Takes the last id in SELECTORGS if cached; otherwise it uses the user's stored organisation
	 * and seeds the history with it. A null id or the root's id gives the root's first child, as
	 * does an id not found by the breadth-first search; a found node is returned with its parent's
	 * id. Example: history [A, C, B] searches for B.
	 */
	private TreeNode findCacheNode(AbstractTreeNode<Object> root) {
		String selectnode = GuidePageUtils.getUserSelectOrg(this.getView(), getUserId(),getModelId(), false, false);
		if (getPageCache().get(SELECTORGS) != null) { // 缓存有
			List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(SELECTORGS));
			selectnode = selects.get(selects.size() - 1);
		} else {
			List<String> selectnodes = new ArrayList<>();
			selectnodes.add(selectnode);
			getPageCache().put(SELECTORGS, ObjectSerialUtil.toByteSerialized(selectnodes));
		}
		if ((null == selectnode || selectnode.equals(root.getId()))) {
			return new TreeNode("0", root.getChildren().get(0).getId(), root.getChildren().get(0).getName());
		}
		Queue<ITreeNode<Object>> queue = new LinkedList<>();
		queue.add(root);
		while (!queue.isEmpty()) {
			ITreeNode<Object> node = queue.poll();
			if (node.getId().equals(selectnode)) {
				return new TreeNode(node.getParent().getId(), node.getId(), node.getName());
			}
			List<ITreeNode<Object>> children = node.getChildren();
			if (children.size() == 0)
				continue;
			queue.addAll(children);
		}
		return new TreeNode("0", root.getChildren().get(0).getId(), root.getChildren().get(0).getName());
	}

	/**
	 * For each history id found in the tree other than the root, walks up expanding every ancestor
	 * below the root. Example: root > X > Y > Z with id Z expands Y, then X, and stops because X's
	 * parent is the root.
	 */
	private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {
		if (getPageCache().get(SELECTORGS) != null) { // 缓存有
			List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(SELECTORGS));
			OrgTreeNode root = (OrgTreeNode) treemodel.getRoot();
			for (String nodeid : selects) {
				OrgTreeNode node = (OrgTreeNode) treemodel.searchByNodeId(nodeid);
				if (node != null && !node.getId().equals(root.getId())) {
					String parentid = node.getParent().getId();
					while (!parentid.equals(root.getId())) {
						treeView.expand(parentid);
						node = (OrgTreeNode) node.getParent();
						parentid = node.getParent().getId();
					}
				}
			}

		}

	}


	/**
	 * Returns a 7-entry map of the model, scenario, year and period ids plus the dimension ids of
	 * scenario, year and period, only when all four fields are set; otherwise an empty map, never
	 * null.
	 */
	private HashMap<String, Long> getF7id() {
		DynamicObject modelDynamicObject = (DynamicObject) getModel().getValue(STR_MODEL);
		DynamicObject scenarioDynamicObject = (DynamicObject) getModel().getValue(STR_SCENE);
		DynamicObject fyearDynamicObject = (DynamicObject) getModel().getValue(STR_YEAR);
		DynamicObject periodDynamicObject = (DynamicObject) getModel().getValue(STR_PERIOD);
		if (modelDynamicObject != null && scenarioDynamicObject != null && fyearDynamicObject != null
				&& periodDynamicObject != null) {
			HashMap<String, Long> map = new HashMap<>(9);
			map.put(MODEL_F7ID, modelDynamicObject.getLong("id"));
			map.put(SCENE_F7ID, scenarioDynamicObject.getLong("id"));
			map.put("bcm_scenemembertree", scenarioDynamicObject.getLong("dimension.id"));
			map.put(YEAR_F7ID, fyearDynamicObject.getLong("id"));
			map.put("bcm_fymembertree", fyearDynamicObject.getLong("dimension.id"));
			map.put(PERIOD_F7ID, periodDynamicObject.getLong("id"));
			map.put("bcm_periodmembertree", periodDynamicObject.getLong("dimension.id"));
			return map;
		} else {
			return new HashMap<>();
		}
	}


	/**
	 * Reads the selection from the list itself rather than the "PKS" cache;
	 * openMultTabReportProcessPage treats an empty result as the papers having been deleted.
	 */
	private DynamicObject[] getSelectTemplates() {
		BillList billList = this.getControl(BILLLISTAP);
		// 选中单据
		Object[] pks = billList.getSelectedRows().getPrimaryKeyValues();
		return BusinessDataServiceHelper.load(pks, billList.getEntityType());
	}



}
