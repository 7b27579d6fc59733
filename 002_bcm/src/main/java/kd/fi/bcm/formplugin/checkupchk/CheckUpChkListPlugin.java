/*
 * Drives the list page for bcm_chkformulasetting records: it narrows the list by the selected org
 * node, template tab and optional scheme, fills the template-name column, opens each record's main
 * page, and handles the toolbar actions (new, delete, enable, disable, display switch, export,
 * import, copy). setFilter stores the event's filter list in billlistFilter, which the custom data
 * provider and initSetId2TemIds then reuse for their own queries. Template names and the
 * setting-to-template map are held in fields and mirrored as serialized values in the page cache.
 * The cached display selection ("1" or "2") decides which formula column is visible and is written
 * back to the user's column settings.
 */
package kd.fi.bcm.formplugin.checkupchk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;
import kd.fi.bcm.business.chkcheck.model.ChkMember;
import kd.fi.bcm.business.chkcheck.model.MemberRangeEntry;
import kd.fi.bcm.business.chkcheck.model.MultiTemplateModel;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKDimDisplayEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.util.CreateCopyNameUtil;
import kd.fi.bcm.common.util.MemberRangeUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByTemplateStyleView;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;

import org.apache.commons.collections.CollectionUtils;

public class CheckUpChkListPlugin extends AbstractChkListPlugin {
	/**
	 * Page cache key for the display type as a string. setListColumnVisible reads it with equals,
	 * so it must be cached before that method runs; afterCreateNewData and the two display buttons
	 * write it.
	 */
	private static final String DIMDISPLAYSELECT = "dimdisplayselect";
	/**
	 * Close-callback action id shared by the display-setting dialog and the import operation;
	 * closedCallBack refreshes the list when the returned action id matches, ignoring case.
	 */
	private static String RefreshKey = "research";
	/**
	 * Action id for the close callback of the main page opened after a new record's basic info is
	 * confirmed; closedCallBack has no branch of its own for it, so only its shared steps run.
	 */
	private static String NEWCLOSECALLBACK = "new_closecallback";
	/**
	 * Starts at 1; afterCreateNewData caches this value, and the display buttons and bar_dimselect
	 * replace it.
	 */
	private int displayType = 1;
	private static final String TEMPID2NAMES = "tempId2Names";
	private static final String SETID2TEMPIDS = "setId2tempIds";
	/**
	 * Template id to template name for the current model, filled from bcm_templateentity and used
	 * to build the template-name cell of multi-template rows.
	 */
	private Map<String, String> tempId2Names = new HashMap<>();
	/**
	 * Setting id to the set of template ids found for it in t_bcm_chkformulaentry; it feeds the
	 * template-name cell and the template-tab filters in getQFilter.
	 */
	private Map<String, Set<String>> setId2tempIds = new HashMap<>();
	/**
	 * After setFilter this is the event's own filter list, not a copy, so initSetId2TemIds
	 * inserting the model filter at index 0 also changes that list.
	 */
	private List<QFilter> billlistFilter = new ArrayList<QFilter>();
	// 是否初始化loadData
	private boolean initflag = true;
	/**
	 * Holds the number of a record created through the add flow; closedCallBack sets it after the
	 * basic-info page returns, and bar_new clears it.
	 */
	private static final String CACHE_NEW_NUMBER = "chknewnumber";

	 /**
	  * Each of these getters loads a localized operation or status label at call time; the labels
	  * are passed to writeOperationLog by the view, enable, disable, copy, export and delete
	  * handlers.
	  */
	 private String getOperationDel(){
	 	return ResManager.loadKDString("删除","CheckUpChkListPlugin_0","fi-bcm-formplugin",new Object[0]);
	 }
	private String getOperationEnable(){
		return ResManager.loadKDString("启用","CheckUpChkListPlugin_1","fi-bcm-formplugin",new Object[0]);
	}
	private String getOperationView(){
		return ResManager.loadKDString("查看","CheckUpChkListPlugin_2","fi-bcm-formplugin",new Object[0]);
	}
	private String getOperationDisable(){
		return ResManager.loadKDString("禁用","CheckUpChkListPlugin_3","fi-bcm-formplugin",new Object[0]);
	}
	private String getOperationCopy(){
		return ResManager.loadKDString("复制","CheckUpChkListPlugin_4","fi-bcm-formplugin",new Object[0]);
	}
	private String getOperationExport(){
		return ResManager.loadKDString("导出","CheckUpChkListPlugin_5","fi-bcm-formplugin",new Object[0]);
	}
	private String getOperationStstusSuccess(){
		return ResManager.loadKDString("成功","CheckUpChkListPlugin_6","fi-bcm-formplugin",new Object[0]);
	}
	private String getOperationStstusFail(){
		return ResManager.loadKDString("失败","CheckUpChkListPlugin_7","fi-bcm-formplugin",new Object[0]);
	}

	@Override
	public void initialize() {
		super.initialize();
		// setListColumnVisible dereferences the cached display value, so the columns are only
		// reapplied once a display type has been stored.
		if(getPageCache().get(DIMDISPLAYSELECT) != null) {
			setListColumnVisible();
		}
	}

	@Override
	public void setFilter(SetFilterEvent event) {
		super.setFilter(event);
		String nodeId = getPageCache().get("entityselectedNodeId");
		// The template-name conversion runs before the org checks, so it happens even when the
		// filters are cleared right after.
		dealBillColFilter(event);
		// With no org node selected, every filter is replaced by 1 = 0, which makes the list empty
		// instead of showing all records.
		if (nodeId == null) {
			event.getQFilters().clear();
			event.getQFilters().add(new QFilter("1", "=", 0));
			return;
		}
		// An org node the user has no permission on empties the list the same way.
		if(!isOrgMemberHavePerm(nodeId)) {
			event.getQFilters().clear();
			event.getQFilters().add(new QFilter("1", "=", 0));
			return;
		}
		// getQFilter may return a filter cached in ThreadCache for this thread, so repeated
		// setFilter calls in one request share one template/scheme filter.
		event.getQFilters().add(new QFilter("model", "=", getModelId()).and(getQFilter()));
		// Kept so the data provider's count query and initSetId2TemIds apply the same conditions
		// the list uses.
		billlistFilter = event.getQFilters();
	}

	@Override
	public void packageData(PackageDataEvent event) {
		super.packageData(event);
		// The first call rebuilds the setting-to-template map from the current filters; later
		// calls only reload from the page cache when the fields are empty.
		initTemDatas(initflag);
		initflag = false;
		if (ColumnDesc.class.isAssignableFrom(event.getSource().getClass())) {
			String key = ((ColumnDesc) event.getSource()).getKey();
			// A record without a single template shows the names of its entry-table templates
			// instead. Example: id "100" maps to {"7","8"} named A and B, so the cell shows "A,B"
			// in set order.
			if("template.name".equals(key)) {
				if(StringUtils.isEmpty(event.getRowData().getString("template.name"))) {
					event.setFormatValue(getMultiTempName(event.getRowData().getString("id")));
				}
			}
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
		list.getModel().loadReferenceData(list.getEntityType(), list.getFocusRowPkId());
		DynamicObject dy = BusinessDataServiceHelper.loadSingle(list.getFocusRowPkId(), "bcm_chkformulasetting");
		IFormView mainPageView = this.getView().getMainView();
		// The page id is this view's page id plus the record id, so each record gets one tab; a
		// second click on the same record activates the existing tab instead of opening another.
		String pageId = this.getView().getPageId() + dy.getLong("id");
		IFormView parentView = this.getView().getParentView();
		// 如果页面已经存在则激活
		if (mainPageView != null && mainPageView.getView(pageId) != null) {
			IFormView childFormView = mainPageView.getView(pageId);
			childFormView.activate();
			this.getView().sendFormAction(childFormView);
		} else {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setPageId(pageId);
			ChkFormulaModel cm = new ChkFormulaModel();
			cm.loadDynaObj2Model(dy);
			Map<String, Object> params = new HashMap<>();
            params.put("KEY_MODEL_ID", getModelId());
			// The org tab info is restored from the page cache because the field may not hold the
			// value chosen in an earlier request.
			if (getPageCache().get("orgTabInfo") != null)
				orgTabInfo = SerializationUtils.fromJsonString(getPageCache().get("orgTabInfo"), TabInfo.class);
			params.put("org", orgTabInfo.getId());
			long tmpid = dy.getLong("template.id");
			//多模板处理
			if (tmpid == 0){
				List<MultiTemplateModel> multitemplate=new ArrayList<>();
				DynamicObjectCollection template = dy.getDynamicObjectCollection("multitemplate");
				for (DynamicObject tempdy : template) {
					DynamicObject tpl = tempdy.getDynamicObject("fbasedataid");
					if (tpl != null) {
						MultiTemplateModel multiTemplateModel = new MultiTemplateModel(tempdy.getLong("fbasedataid.id"), tempdy.getString("fbasedataid.number"));
						multiTemplateModel.setType(tempdy.getDynamicObjectType());
						multiTemplateModel.setBasetype(tpl.getDynamicObjectType());
						multitemplate.add(multiTemplateModel);
					}
				}
				params.put("temp", toByteSerialized(multitemplate));
			}else {
				params.put("temp", tmpid);
			}
			// 单模板时传入报表样式
			AbstractReportPostman postman = null;
			// A report postman is built only for a single template; with several templates
			// "reportpostman" is passed as null.
			if(tmpid != 0L){
				postman = new ReportPostmanByTemplateStyleView(getFormCustomParam("KEY_MODEL_ID"), tmpid);
			}
			params.put("reportpostman", postman == null ? null : ObjectSerialUtil.toByteSerialized(postman));

			params.put("checkmodel", toByteSerialized(cm));
			formShowParameter.setFormId("bcm_checkedmainpage");
			formShowParameter.setCustomParams(params);
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			// 回调标识
			CloseCallBack closeCallBack = new CloseCallBack(CheckUpChkListPlugin.class.getName(), "bcm_checkedmainpage");
			formShowParameter.setCloseCallBack(closeCallBack);
			// Without a parent view the form opens from this view; otherwise it opens through the
			// parent, and sendFormAction pushes the parent's pending actions to the client.
			if (parentView == null) {
				this.getView().showForm(formShowParameter);
			} else {
				formShowParameter.setParentPageId(parentView.getPageId());
				formShowParameter.setParentFormId(parentView.getEntityId());
				parentView.showForm(formShowParameter);
				this.getView().sendFormAction(parentView);
			}
		}
		// The log entry is written in both branches, including when an existing tab is only
		// activated.
		Object chkSettingId =  list.getFocusRowPkId();
		DynamicObject chkSetting = QueryServiceHelper.queryOne("bcm_chkformulasetting","number,name",new QFilter[]{new QFilter("id","=",chkSettingId)});
		writeOperationLog(getOperationView(),chkSetting.getString("number"),chkSetting.getString("name"),getOperationStstusSuccess());
		// Cancelling stops the default hyperlink handling, since the page has already been opened
		// or activated here.
		args.setCancel(true);
	}

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The provider stores the row count in the page cache under "realCount". getData counts
        // every record matching billlistFilter before delegating to the default paging, and
        // getRealCount returns that stored count, or 0 before getData has run.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public int getRealCount() {
                return CheckUpChkListPlugin.this.getPageCache().get("realCount") != null ? Integer.parseInt(CheckUpChkListPlugin.this.getPageCache().get("realCount")) : 0;
            }

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                String entityId = "bcm_chkformulasetting";
                DynamicObjectCollection query = QueryServiceHelper.query(entityId, "id", billlistFilter.toArray(new QFilter[0]));
                int realCount = query.size();
                CheckUpChkListPlugin.this.getPageCache().put("realCount", String.valueOf(realCount));
                return super.getData(start, limit);
            }
        });
    }

	/**
	 * 模板名称列过滤
	 */
	private void dealBillColFilter(SetFilterEvent event) {
		// 将模板名称过滤转换为勾稽设置id过滤
		if (event.getQFilters() == null)
			return;
		// Only the first filter on template.name is handled. Templates of the current model are
		// matched by name with the same operator and value, and the ids of entry rows pointing at
		// them become an "id in" condition.
		for (QFilter qFilter : event.getQFilters()) {
			if (!qFilter.getProperty().equals("template.name"))
				continue;
			QFBuilder qf = new QFBuilder("name", qFilter.getCP(), qFilter.getValue());
			qf.add("model", "=", getModelId());
			DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "id", qf.toArray());
			// With no matching template the original template.name filter is left unchanged.
			if (doc.isEmpty())
				return;
			// 模板对应公式id
			List<String> temIds = Lists.newArrayList();
			for (DynamicObject dy : doc) {
				temIds.add(dy.getString("id"));
			}
			String str = String.join(",", temIds);
			// The id list comes from query results and is joined into an IN clause; FID in the
			// entry table is the setting id.
			String sql = "SELECT FID FROM t_bcm_chkformulaentry where FBASEDATAID in (" + str + ")";
			DBRoute BCM_DB_Router = DBRoute.of("bcm");
			List<Long> ids = Lists.newArrayList();
			try (DataSet dataset = DB.queryDataSet("CheckUpChkListPlugin.initSetId2TemIds", BCM_DB_Router, sql)) {
				if (dataset != null) {
					while (dataset.hasNext()) {
						Row dataRow = dataset.next();
						ids.add(dataRow.getLong("FID"));
					}
				}
			}
			//1 = 1 设置筛选条件为全量模板;
			qFilter.__setProperty("1");
			qFilter.__setValue("1");
			event.getQFilters().add(new QFilter("id", "in",ids));
			// The loop stops right after adding to the list it iterates, so the iterator is never
			// advanced after the list changes.
			break;
		}
	}

	private String getMultiTempName(String formulaId) {
		// Unknown setting ids give an empty string; ids missing from tempId2Names are skipped, and
		// a HashSet drops duplicate names, so their order is not fixed.
		Set<String> ids = setId2tempIds.get(formulaId);
		Set<String> names = new HashSet<>();
		if (ids == null) {
			return "";
		} else {
			for (String id : ids) {
				String name = tempId2Names.get(id);
				if (name != null) {
					names.add(tempId2Names.get(id));
				}
			}
		}
		return String.join(",", names);
	}

	/**
	 * Template names load once per page, from the field or else the page cache or the database. A
	 * true flag rebuilds the setting map, replacing what is already held.
	 */
	private void initTemDatas(boolean flag) {
		QFilter modelFilter = new QFilter("model", "=", getModelId());
		// The name map is filled only while empty: first from the serialized page-cache copy, and
		// only when none exists, from a query of all templates in the model, which is then cached.
		if(tempId2Names.size() == 0) {
			if (getPageCache().get(TEMPID2NAMES) != null) {
				tempId2Names = deSerializedBytes(getPageCache().get(TEMPID2NAMES));
			} else {
				// load all template
				DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "id,name", new QFilter[] { modelFilter });
				for (DynamicObject obj : doc) {
					tempId2Names.put(obj.getString("id"), obj.getString("name"));
				}
				getPageCache().put(TEMPID2NAMES, toByteSerialized(tempId2Names));
			}
		}
		// A true flag forces a rebuild from the database even when the map already has entries.
		if(flag) {
			initSetId2TemIds(modelFilter);
		}

		// If the map is still empty, the page-cache copy is used, and only when none exists is it
		// rebuilt.
		if(setId2tempIds.size() == 0) {
			if (getPageCache().get(SETID2TEMPIDS) != null) {
				setId2tempIds = deSerializedBytes(getPageCache().get(SETID2TEMPIDS));
			} else {
				initSetId2TemIds(modelFilter);
			}
		}
	}

	private void initSetId2TemIds(QFilter modelFilter) {
		// Both the field and its cached copy are cleared first, so an early return for an empty
		// result leaves an empty map and no stale cache entry.
		setId2tempIds.clear();
		getPageCache().remove(SETID2TEMPIDS);
		// The model filter goes first, in front of the list filters from setFilter, so only
		// records the current list would show are mapped.
		billlistFilter.add(0, modelFilter);
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_chkformulasetting", "id", billlistFilter.toArray(new QFilter[0]));
		Set<String> ids = new HashSet<>();
		for (DynamicObject obj : doc) {
			ids.add(obj.getString("id"));
		}
		// No matching records means no SQL is run and nothing is cached.
		if (ids.size() < 1)
			return;
		String str = String.join(",", ids);
		// select set template
		String sql = "SELECT FID,FBASEDATAID FROM t_bcm_chkformulaentry where fid in (" + str + ")";
		DBRoute BCM_DB_Router = DBRoute.of("bcm");
		try (DataSet dataset = DB.queryDataSet("CheckUpChkListPlugin.initSetId2TemIds", BCM_DB_Router, sql)) {
			if (dataset != null) {
				while (dataset.hasNext()) {
					Row dataRow = dataset.next();
					String fid = dataRow.getString("FID");
					String fbasedataid = dataRow.getString("FBASEDATAID");
					// Rows are grouped by FID. Example: rows (100,7), (100,8), (101,7) give {100:
					// {7,8}, 101: {7}}.
					if (setId2tempIds.get(fid) == null) {
						Set<String> tempIds = new HashSet<>();
						tempIds.add(fbasedataid);
						setId2tempIds.put(fid, tempIds);
					} else {
						setId2tempIds.get(fid).add(fbasedataid);
					}
				}
			}
		}
		getPageCache().put(SETID2TEMPIDS, toByteSerialized(setId2tempIds));
	}



	/**
	 * Rewrites the user's saved column settings for entityForm so they match the display choice.
	 * For "2", chineseformula gets visible 0 and vformula gets 63; for "1", the reverse. Other
	 * columns and other select values leave the array unchanged, and nothing is written when no
	 * setting exists.
	 */
	public void rebuildUserConfig(String entityForm,String select){
		String setting = UserConfigServiceHelper.getSetting(Long.parseLong(RequestContext.get().getUserId()), entityForm);
		if(!StringUtils.isEmpty(setting)){
			JSONArray array = JSONObject.parseArray(setting);
			for (Object o : array) {
				String listFieldKey = ((JSONObject) o).getString("listFieldKey");
				if (select.equals("2")){
					if(listFieldKey.equals("chineseformula")) {
						((JSONObject) o).put("visible", 0);
					}
					if(listFieldKey.equals("vformula")) {
						((JSONObject) o).put("visible", 63);
					}
				}
				if (select.equals("1")){
					if(listFieldKey.equals("vformula")) {
						((JSONObject) o).put("visible", 0);
					}
					if(listFieldKey.equals("chineseformula")) {
						((JSONObject) o).put("visible", 63);
					}
				}
			}
			UserConfigServiceHelper.setSetting(Long.parseLong(RequestContext.get().getUserId()), entityForm,array.toJSONString());
		}
	}
	/**
	 * 工具栏按钮事件
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", getModelId());
		// Both tab infos are restored from the page cache before the switch, since handlers such
		// as new, enable and copy read them.
		if (getPageCache().get("tempTabInfo") != null)
			tempTabInfo = SerializationUtils.fromJsonString(getPageCache().get("tempTabInfo"), TabInfo.class);
		if (getPageCache().get("orgTabInfo") != null)
			orgTabInfo = SerializationUtils.fromJsonString(getPageCache().get("orgTabInfo"), TabInfo.class);
		BillList billList = this.getControl("billlistap");
		switch (key) {
		// 新增
		case "bar_new": {
			// Opens the basic-info dialog; the cached new number is removed after the dialog is
			// requested.
			showBaseInfo();
			getPageCache().remove(CACHE_NEW_NUMBER);
			break;
		}
		// 删除
		case "bar_delete": {
			// Deleting happens only after the Yes answer, in confirmCallBack under the
			// "comfirm_delete" id; here it only checks the selection and shows the count.
			ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
			if(listSelectedRows.size() == 0) {
				getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "CheckUpChkListPlugin_8", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			getView().showConfirm(String.format(ResManager.loadKDString("已选择%s条，是否删除选择的数据？", "CheckUpChkListPlugin_9", "fi-bcm-formplugin", new Object[0]), listSelectedRows.size()), MessageBoxOptions.YesNo,
					new ConfirmCallBackListener("comfirm_delete", this));
			break;
		}
		// 启用
		case "bar_enable": {
			// Status change, column visibility and a reload with the model filter run in that
			// order, so the reloaded list shows the new status.
			updateFormulaStatus(CHKFormulaStatusEnum.enable.getIndex());
			setListColumnVisible();
			refreshBillList(new QFilter("model", "=", getModelId()));
			break;
		}
		// 禁用
		case "bar_disable": {
			updateFormulaStatus(CHKFormulaStatusEnum.disable.getIndex());
			setListColumnVisible();
			refreshBillList(new QFilter("model", "=", getModelId()));
			break;
		}
			// Both report-item buttons switch to the report-item display; after the switch only
			// the buttons without the "1" suffix stay visible, and the formula buttons below do
			// the reverse.
			case "bar_itemdisplay":
			case "bar_itemdisplay1":{
			this.displayType= CHKDimDisplayEnum.Reportitemdim.getIndex();
			getPageCache().put(DIMDISPLAYSELECT,String.valueOf(displayType));
			setListColumnVisible();
			refreshBillList(new QFilter("model", "=", getModelId()));
			this.getView().setVisible(false,"bar_itemdisplay1");
			this.getView().setVisible(false,"bar_formuladisplay1");
			this.getView().setVisible(true,"bar_itemdisplay");
			this.getView().setVisible(true,"bar_formuladisplay");
			this.getView().updateView("toolbarap");
			break;
		}
			case "bar_formuladisplay":
			case "bar_formuladisplay1":{
			this.displayType = CHKDimDisplayEnum.FormulaDim.getIndex();
				getPageCache().put(DIMDISPLAYSELECT,String.valueOf(displayType));
				setListColumnVisible();
				refreshBillList(new QFilter("model", "=", getModelId()));
				this.getView().setVisible(true,"bar_itemdisplay1");
				this.getView().setVisible(true,"bar_formuladisplay1");
				this.getView().setVisible(false,"bar_itemdisplay");
				this.getView().setVisible(false,"bar_formuladisplay");
				this.getView().updateView("toolbarap");
			break;
		}
		// 维度选择
		case "bar_dimselect": {
			// Passes the cached display type to the modal dialog; RefreshKey makes closedCallBack
			// reload the list when it closes.
			this.displayType = Integer.parseInt(getPageCache().get(DIMDISPLAYSELECT));
			params.put("dimdisplayselect", this.displayType);
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_chkdisplaysetting");
			showParameter.setCustomParams(params);
			CloseCallBack closeCallBack = new CloseCallBack(this, RefreshKey);
			showParameter.setCloseCallBack(closeCallBack);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCaption(ResManager.loadKDString("勾稽维度显示设置", "CheckUpChkListPlugin_11", "fi-bcm-formplugin", new Object[0]));
			this.getView().showForm(showParameter);
			break;
		}
			 case "bar_refresh":{
			 	 // Reloads the left tree before the list so the list reflects the current tree
			 	 // state.
			 	 initLeftTree();
			 	 setListColumnVisible();
				 refreshBillList(new QFilter("model", "=", getModelId()));
				break;
			 }
		case "btn_export":
			// The inner catch logs a failed export and rethrows; the outer catch turns any
			// exception into a KDBizException with the same message.
			try {
				BillList billList1 = getControl("billlistap");
				ListSelectedRowCollection ls = billList1.getSelectedRows();
				if (ls.size() == 0) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择记录。", "CheckUpChkListPlugin_12", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				// Primary keys of the selected rows go into a set, and only those records are
				// exported.
				Set<Object> set = new HashSet<Object>(ls.size());
				for (ListSelectedRow row : ls) {
					set.add(row.getPrimaryKeyValue());
				}
				getSelectedData();
				try {
					exportData("bcm_chkformulasetting", new QFilter("id", "in", set).toArray(),
							ResManager.loadKDString("勾稽设置导出", "CheckUpChkListPlugin_13", "fi-bcm-formplugin", new Object[0]));
					writeOperationLog(getOperationExport(),getOperationStstusSuccess());
				}
				catch (Exception ex){
					writeOperationLog(getOperationExport(),getOperationStstusFail());
					throw ex;
				}
			} catch (Exception ex) {
				throw new KDBizException(ex.getMessage());
			}
			break;
		 	case "btn_import":
		 		// Import runs through the import plugin class; RefreshKey makes closedCallBack
		 		// reload the list afterwards.
		 		invokeOperation("bcm_chkformulasetting", "kd.fi.bcm.formplugin.checkupchk." + "CheckUpChkImportPlugin", ResManager
		 				.loadKDString("勾稽关系设置", "CheckUpChkListPlugin_14", "fi-bcm-formplugin", new Object[0]), RefreshKey);
		 		break;
			case "btn_copy": {
				// getSelectRowIds throws when nothing is selected, so the copy stops before the
				// cache is touched.
				List<Long> copyIds = getSelectRowIds();
				DynamicObject[] data = getSelectedData();
				getPageCache().put("copyData", toByteSerialized(copyIds));
				// cutData is set to null so pasteCHKSetting reads copyData and takes the copy
				// path; both keys are reset once the paste is done.
				getPageCache().put("cutData", null);
				// 执行粘贴
				pasteCHKSetting();
				getPageCache().put("copyData", null);
				getPageCache().put("cutData", null);
				// Log entries use the number and name of the source records loaded before the
				// paste, not those of the copies.
				for (int i = 0;i < data.length;i ++){
					writeOperationLog(getOperationCopy(),data[i].getString("number"),data[i].getString("name"),getOperationStstusSuccess());
				}
				setListColumnVisible();
				refreshBillList(new QFilter("model", "=", getModelId()));
				break;
			}
			default:break;
		}
	}

	/**
	 * 执行勾稽设置复制粘贴
	 */
	private void pasteCHKSetting() {
		// 判断复制或者剪切
		List<Long> cutIdList = deSerializedBytes(getPageCache().get("cutData") == null ? getPageCache().get("copyData") : getPageCache().get("cutData"));
		DynamicObject dy = BusinessDataServiceHelper.loadSingle(cutIdList.get(0), "bcm_chkformulasetting");
		DynamicObject[] dys = BusinessDataServiceHelper.load(cutIdList.toArray(), dy.getDynamicObjectType());
		DynamicObject[] copyDy= new DynamicObject[dys.length];
		// For a copy, each loaded object is replaced by an OrmUtils.clone of it before any changes
		// are made.
		if(getPageCache().get("copyData") != null) {
			for (int i=0;i<dys.length;i++){
				copyDy[i] = (DynamicObject)OrmUtils.clone(dys[i],false,true);
			}
			dys = copyDy;
		}

		DynamicObject dim = DimensionServiceHelper.getDimensionMessage(getModelId(), "bcm_entitymembertree", "id", null);
		DynamicObject orgDy = BusinessDataServiceHelper.loadSingle(orgTabInfo.getId(), "bcm_entitymembertree", "id");
		// The org dimension id tells org member-range rows apart from the others in the loop
		// below.
		long orgDimId = dim.getLong("id");
		for (DynamicObject obj : dys) {
			if(getPageCache().get("copyData") != null) {
				// A code-rule number is used when one is returned; otherwise "copy" is appended to
				// the old number, which is cut to its first 55 characters when longer than 56.
				// Example: a 60-character number becomes 55 characters plus "copy", 59 in total.
				String codeRuleNumber = CodeRuleUtil.getCodeRuleNumber("bcm_chkformulasetting", "createtime");
				if(codeRuleNumber==null){
					obj.set("number",obj.getString("number").length()>56? obj.getString("number").substring(0,55)+"copy":obj.getString("number") + "copy");
				}else {
					obj.set("number",codeRuleNumber);
				}

				obj.set("name",new LocaleString(CreateCopyNameUtil.createCopyName(obj.getString("name"), "copy", "bcm_chkformulasetting", new QFBuilder("model","=",getModelId()))));
			}
			// Both copy and cut move the record to the current org tab and set status "0".
			obj.set("org", orgDy);
			obj.set("status", "0");
			Iterator<DynamicObject> it = obj.getDynamicObjectCollection("memberrange").iterator();
			DynamicObject org = null;
			// Every org-dimension row is removed; a clone of the first one gets a new id, the
			// current org as member, range VALUE_50 and type values "1", and is appended after the
			// loop, so the record keeps one org row.
			while (it.hasNext()) {
				DynamicObject itDy = it.next();
				if (itDy.getLong("dimension.id") == orgDimId) {
					if (org == null) {
						org = (DynamicObject) OrmUtils.clone(itDy, true, true);
						org.set("id", DBServiceHelper.genGlobalLongId());
						org.set("memberid", orgTabInfo.getId());
						org.set("membbound", RangeEnum.VALUE_50.getValue());
						org.set("membboundtype", "1");
						org.set("limittype", "1");
						org.set("dimension", itDy.getDynamicObject("dimension"));
					}
					it.remove();
				}
				// On copy every iterated row gets a new global id, so the copied member ranges do
				// not share ids with the source rows.
				if(getPageCache().get("copyData") != null) {
					itDy.set("id", DBServiceHelper.genGlobalLongId());
				}
			}
			if (org != null) {
				obj.getDynamicObjectCollection("memberrange").add(org);
			}
			ChkFormulaModel chkFormulaModel = new ChkFormulaModel();
			chkFormulaModel.loadDynaObj2Model(obj);
			StringBuilder sb = new StringBuilder();
			List<MemberRangeEntry> memberRangeEntries = chkFormulaModel.getMemberRangeEntries();
			// The range text is rebuilt from each entry's first property: entity rows use a fixed
			// label and the VALUE_50 range text, scenario rows use the dimension name and the
			// member's own scope, and other dimensions add nothing.
			for (MemberRangeEntry mre : memberRangeEntries) {
				Dimension dimension = (Dimension)mre.get("dimension");
				ChkMember properties = (ChkMember)((ArrayList)mre.get("properties")).get(0);
				DynamicObject dimdy = QueryServiceHelper.queryOne("bcm_dimension", "id,name,number,shortnumber", new QFilter[]{new QFilter("model", "=", getModelId()), new QFilter("number", "=", dimension.getNumber())});
				if (DimEntityNumEnum.ENTITY.getNumber().equals(dimension.getNumber())) {
					sb.append(ResManager.loadKDString("组织适用范围", "ChechedBasicInfoPlugin_2", "fi-bcm-formplugin", new Object[0])).append(':').append(properties.getName()).append(MemberRangeUtil.getMemberRangeStr(RangeEnum.VALUE_50.getValue())).append("; ");
				} else if (DimEntityNumEnum.SCENARIO.getNumber().equals(dimension.getNumber())) {
					// 场景范围
					sb.append(dimdy.getString("name")).append(':').append(properties.getName()).append(MemberRangeUtil.getMemberRangeStr(properties.getScope())).append("; ");
				}
			}
			obj.set("rangetxt", sb);
		}
		// All records are saved in one call after every one has been prepared.
		SaveServiceHelper.save(dys);
	}

	private List<Long> getSelectRowIds(){
		BillList billList = getControl("billlistap");
		ListSelectedRowCollection doc =  billList.getSelectedRows();
		// Throws instead of returning an empty list, so callers never see an empty selection.
		if(doc.size()<1){
			throw new KDBizException(ResManager.loadKDString("请选择行。", "CheckUpChkListPlugin_16", "fi-bcm-formplugin", new Object[0]));
		}
		List<Long> ids = new ArrayList<>();
		for (ListSelectedRow selectedRow : doc) {
			ids.add((Long) selectedRow.getPrimaryKeyValue());
		}
		return ids;
	}



	private void showBaseInfo() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setFormId("bcm_chkinfosubpage");
		// 注意没有组织和模板的处理
		formShowParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
		ChkFormulaModel model = new ChkFormulaModel();
		// 生成编码
		model.setNumber(CodeRuleUtil.getCodeRuleNumber("bcm_chkformulasetting", "createtime"));
		formShowParameter.setCustomParam("checkmodel", toByteSerialized(model));
		formShowParameter.setCustomParam("org", orgTabInfo.getId());
		formShowParameter.setCustomParam("temp", tempTabInfo.getId());
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		formShowParameter.setCaption(ResManager.loadKDString("勾稽关系基本信息", "CheckUpChkListPlugin_17", "fi-bcm-formplugin", new Object[0]));
		CloseCallBack cb = new CloseCallBack(this, "bcm_chkinfosubpage");
		formShowParameter.setCloseCallBack(cb);
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void afterCreateNewData(EventObject event) {
		// The display type is cached first, so the setListColumnVisible call at the end and later
		// bar_dimselect clicks find a value.
		getPageCache().put(DIMDISPLAYSELECT,String.valueOf(displayType));
		super.afterCreateNewData(event);
		// At start only the display buttons without the "1" suffix stay visible, matching the
		// initial display type.
		this.getView().setVisible(false,"bar_itemdisplay1");
		this.getView().setVisible(false,"bar_formuladisplay1");
		// The allocation button shows only when the model parameter CM010 is true; propertyChanged
		// repeats this check.
		boolean allocation = ConfigServiceHelper.getBoolParam(getModelId(), "CM010");
		if (allocation){
			this.getView().setVisible(true,"btn_allocation");
		}else {
			this.getView().setVisible(false,"btn_allocation");
		}
		setListColumnVisible();
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Columns are reapplied before the base handling, then the tab infos are restored from the
		// page cache.
		setListColumnVisible();
		super.closedCallBack(closedCallBackEvent);
		if (getPageCache().get("tempTabInfo") != null)
			tempTabInfo = SerializationUtils.fromJsonString(getPageCache().get("tempTabInfo"), TabInfo.class);
		if (getPageCache().get("orgTabInfo") != null)
			orgTabInfo = SerializationUtils.fromJsonString(getPageCache().get("orgTabInfo"), TabInfo.class);
		if (RefreshKey.equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			refreshBillList(new QFilter("model", "=", getModelId()));
		}
		// The import success message shows only when the import returned data.
		if ("import".equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
			getView().showSuccessNotification(ResManager.loadKDString("导入成功", "CheckUpChkListPlugin_18", "fi-bcm-formplugin", new Object[0]));
			refreshBillList(new QFilter("model", "=", getModelId()));
		}
		// Runs for every callback, so records added or changed in a closed page have their
		// templates mapped again.
		initTemDatas(true);
		// 新增子界面
		if ("bcm_chkinfosubpage".equalsIgnoreCase(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
			Map<String, Object> params = new HashMap<>();
			params.put("KEY_MODEL_ID", getModelId());
			String seria = (String) closedCallBackEvent.getReturnData();
			ChkFormulaModel cm = deSerializedBytes(seria);
			params.put("org", cm.getOrg());
			// 模板
			params.put("temp", toByteSerialized(cm.getMultiTemplate()));
			params.put("checkmodel", seria);
			params.put("operation", "add");
			CloseCallBack callBack = new CloseCallBack(this, NEWCLOSECALLBACK);
			showFormParameter("bcm_checkedmainpage", params, ShowType.MainNewTabPage, callBack);
			getPageCache().put(CACHE_NEW_NUMBER, cm.getNumber());
		}
	}

	/**
	 * 获取列表选中行对应数据
	 */
	@SuppressWarnings("unchecked")
	public DynamicObject[] getBillListSelectRowDys(String selectFields) {
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
		// The tip does not stop the method; it still loads by the selected entry keys with the
		// requested fields.
		if(listSelectedRows.size() == 0){
			getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "CheckUpChkListPlugin_8", "fi-bcm-formplugin", new Object[0]));
		}
		QFilter idfilter = new QFilter("id", "in", listSelectedRows.getEntryPrimaryKeyValues());
		return BusinessDataServiceHelper.load("bcm_chkformulasetting", selectFields, new QFilter[] { idfilter });
	}

	/**
	 * 修改状态
	 * 
	 * @param status 目标状态
	 */
	public void updateFormulaStatus(String status) {
		DynamicObject[] data = getSelectedData();

		BillList billList = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection dys = billList.getSelectedRows();

		if (dys == null || dys.size() == 0) {
			getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "CheckUpChkListPlugin_8", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// 只处理当前组织创建的公式
		Set<Object> ids = new HashSet<>();
		for (ListSelectedRow selectedRow : ((BillList) (this.getControl("billlistap"))).getSelectedRows()) {
			ids.add(selectedRow.getPrimaryKeyValue());
		}
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("id", "in", ids);
		qfBuilder.add("org", "=", orgTabInfo.getId());

		DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_chkformulasetting", "status,modifier,number,name", qfBuilder.toArray());
		// Each loaded record gets the target status and the current user as modifier; the log
		// entries are written before the save.
		for (DynamicObject dy : dos) {
			dy.set("status", status);
			dy.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
		}
		for(int i = 0; i < dos.length; i++){
			if(CHKFormulaStatusEnum.disable.getIndex().equals(status)){
				writeOperationLog(getOperationDisable(),dos[i].getString("number"),dos[i].getString("name"),getOperationStstusSuccess());
			}else {
				writeOperationLog(getOperationEnable(),dos[i].getString("number"),dos[i].getString("name"),getOperationStstusSuccess());
			}
		}
		SaveServiceHelper.save(dos);
		if (dos.length == 0) {
			getView().showTipNotification(ResManager.loadKDString("操作失败，所选勾稽公式不是该组织创建。", "CheckUpChkListPlugin_22", "fi-bcm-formplugin", new Object[0]));
		} else if (dos.length != ids.size()) {
			getView().showTipNotification(ResManager.loadKDString("部分操作成功，不是该组织创建的勾稽公式操作失败。", "CheckUpChkListPlugin_20", "fi-bcm-formplugin", new Object[0]));
		} else {
			getView().showSuccessNotification(CHKFormulaStatusEnum.disable.getIndex().equals(status) ? ResManager.loadKDString("禁用成功。", "CheckUpChkListPlugin_23", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("启用成功。", "CheckUpChkListPlugin_24", "fi-bcm-formplugin", new Object[0]));
		}
	}

	private void showFormParameter(String entity, Map<String, Object> params, ShowType showType, CloseCallBack callBack) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(showType);
		formShowParameter.setFormId(entity);
		formShowParameter.setCustomParams(params);
		if (callBack != null)
			formShowParameter.setCloseCallBack(callBack);
		this.getView().showForm(formShowParameter);
	}

	@Override
	boolean isRefreshBilllist() {
		return true;
	}

	@Override
	void billistOrderBy(BillList billList) {
		billList.setOrderBy("number");
	}

	@Override
	public QFilter getQFilter() {
		// The filter is cached in ThreadCache under this class name, so within one thread it is
		// built once and the same object is returned on later calls.
		QFilter qFilter = (QFilter) ThreadCache.get(this.getClass().getName() + "listfilter");
		if (qFilter != null) {
			return qFilter;
		}
		// 1 = 1 is the starting condition; a selected scheme replaces it with the ids from
		// getEffectFormulaId.
		qFilter = new QFilter("1", "=", 1);
		String tabInfo = getPageCache().get("orgTabInfo");
		if (tabInfo != null)
			orgTabInfo = SerializationUtils.fromJsonString(tabInfo, TabInfo.class);
		// 左侧方案类型存在则过滤方案
		if (this.getModel().getValue("cslscheme") != null) {
			qFilter = new QFilter("id", "in", getEffectFormulaId());
		}

		// The setting map is rebuilt before the template conditions below read it.
		initTemDatas(true);
		// 根据模板过滤
		setNoneTempalteFilter(qFilter);
		if (this.getPageCache().get("tempTabInfo") != null) {
			tempTabInfo = SerializationUtils.fromJsonString(getPageCache().get("tempTabInfo"), TabInfo.class);
			// A non-root template tab matches records whose template is that tab id or whose
			// entry-table templates include any id TemplateUtil returns for it.
			if (!tempTabInfo.isIfSelectRoot()) {
				List<Long> ls = TemplateUtil.getTemplateIds(tempTabInfo.getId());
				Set<Long> ids = getTemplateFilterId(ls);
				qFilter.and(new QFilter("template", "=", tempTabInfo.getId())
						.or(new QFilter("id", "in", ids)));
			} else if(tempTabInfo.isIfSelectRoot() && tempTabInfo.getId() != 1L && !tempTabInfo.getName().equals(TabInfo.getRootName())) {
				List<Long> ls = TemplateUtil.getTemplateIds(getModelId(), tempTabInfo.getId());
				Set<Long> ids = getTemplateFilterId(ls);
				qFilter.and(new QFilter("template", "in", ls).or(new QFilter("id", "in", ids)));
			} else if (tempTabInfo.getId() == 1L) {
				Set<Long> ids = new HashSet<>(10);
                for (String s : setId2tempIds.keySet()) {
                    ids.add(Long.valueOf(s));
                }
				qFilter.and(new QFilter("id", "not in", ids));
			}
		}
		ThreadCache.put(this.getClass().getName() + "listfilter", qFilter);
		return qFilter;
	}

	private Set<Long> getTemplateFilterId(List<Long> ls) {
		Set<Long> ids = new HashSet<>();
		// Template ids are compared as strings. Example: ls [7] with {100: {7,8}, 101: {9}} gives
		// {100}.
		for (Map.Entry<String, Set<String>> entry : setId2tempIds.entrySet()) {
			String s = entry.getKey();
			Set<String> strSet = entry.getValue();
			for (Long l : ls) {
				if (strSet.contains(String.valueOf(l))) {
					ids.add(Long.valueOf(s));
				}
			}
		}
		return ids;
	}

	/**
	 * 针对控制方案的设置, 获取有效的公式ID, 根据模型, 组织控制范围
	 * 
	 * @return 有效的公式ID
	 */
	private Set<Long> getEffectFormulaId() {
		// The org number comes only from the cached org tab info; without it an empty set is
		// returned, so an "id in" filter built from it matches nothing.
		String modelnumber = ((DynamicObject) this.getModel().getValue("model")).getString("number");
		String orgNumber = null;
		if (this.getPageCache().get("orgTabInfo") != null) {
			this.orgTabInfo = SerializationUtils.fromJsonString(this.getPageCache().get("orgTabInfo"), TabInfo.class);
			DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "number,longnumber", new QFilter[] { new QFilter("id", "=", orgTabInfo.getId()) });
			if (org != null)
				orgNumber = org.getString("number");
		}
		// 获取有效的公式ID
		Set<Long> formulaids = new HashSet<>(16);
		if (orgNumber == null)
			return formulaids;
		// The context is built from the model and org numbers, filled with the check-setting
		// properties and the selected scheme id, and the formulas it resolves are collected.
		ICalContext ctx = new CalContext(modelnumber, orgNumber, null, null, null, null);
		ChkCheckServiceHelper.fillProperty2CTX4ChkCheckSetting(ctx);
		ctx.setProperty("cslSchemeId", ((DynamicObject) this.getModel().getValue("cslscheme")).getLong("id")); // 保存cslScheme
		List<DynamicObject> list = ChkCheckServiceHelper.getFormulaListByCTX(ctx, null);
		if (CollectionUtils.isNotEmpty(list)) {
			formulaids = list.stream().map(oo -> oo.getLong("id")).collect(Collectors.toSet());
		}
		// 查找符合过滤条件的公式
		QFilter fm = new QFilter("model", "=", getModelId());
		fm.and(new QFilter("org", "=", orgTabInfo.getId()));
		DynamicObjectCollection formulas = QueryServiceHelper.query("bcm_chkformulasetting", "id", new QFilter[] { fm });
		if (CollectionUtils.isNotEmpty(formulas)) {
			formulas.stream().map(doc -> doc.getLong("id")).forEach(formulaids::add);
		}
		return formulaids;
	}

	@Override
	public QFilter getUserSelectF7Filter() {
		return null;
	}

	@Override
	public String getFyNum() {
		return "";
	}
	@Override
	public long getPeriodId() {
		return 0;
	}

	@Override
	public List<String> getDimKeys() {
		return new ArrayList<>();
	}

	@Override
	public List<String> getUserSelectDimKeys() {
		return new ArrayList<>();
	}

	@Override
	public void setDefaultProcess() {
	}

	@Override
	public void propertyChanged(PropertyChangedArgs event) {
		setListColumnVisible();
		String key = event.getProperty().getName();
		if ("model".equals(key)) {
			// A model change removes the cached org selection and both serialized template maps,
			// so later loads do not reuse the previous model's entries.
			if (getModel().getValue(getModelSign()) != null) {
				getPageCache().remove("entityselectedNodeId");
				getPageCache().remove("orgTabInfo");
				getPageCache().remove(TEMPID2NAMES);
				getPageCache().remove(SETID2TEMPIDS);
			}
		}
		super.propertyChanged(event);
		boolean allocation = ConfigServiceHelper.getBoolParam(getModelId(), "CM010");
		if (allocation){
			this.getView().setVisible(true,"btn_allocation");
		}else {
			this.getView().setVisible(false,"btn_allocation");
		}
	}

    /**
     * 获取被选中的数据
     */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private DynamicObject[] getSelectedData() {
		BillList list = this.getControl("billlistap");
		ListSelectedRowCollection lsc = list.getSelectedRows();
        // Raw list of primary keys; records are loaded with the full entity type, and a null
        // result becomes an empty array.
        ArrayList selectedIds = new ArrayList();
		for (ListSelectedRow lr : lsc) {
			selectedIds.add(lr.getPrimaryKeyValue());
		}
		DynamicObject[] con = BusinessDataServiceHelper.load(selectedIds.toArray(),
				EntityMetadataCache.getDataEntityType("bcm_chkformulasetting"));
		return (con == null ? new DynamicObject[0] : con);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxEvent) {
		super.confirmCallBack(messageBoxEvent);
		setListColumnVisible();
		String callBackId = messageBoxEvent.getCallBackId();
		int result = messageBoxEvent.getResult().getValue();
		switch (callBackId) {
			case "comfirm_delete":
				// Only the Yes answer deletes. The selected ids are narrowed to records of the
				// selected org node when one is cached, so records of other orgs are kept.
				if (result == MessageBoxResult.Yes.getValue()) {
					BillList billList = this.getControl("billlistap");
					Object[] listSelectedRows = billList.getSelectedRows().getPrimaryKeyValues();
					QFilter settingFilter = new QFilter("id", "in", listSelectedRows);
					if(getPageCache().get("entityselectedNodeId") != null){
						IDNumberTreeNode org = MemberReader.findEntityMemberById(getCurModelNumber(),Long.valueOf(getPageCache().get("entityselectedNodeId")));
						settingFilter.and("org.number","=",org.getNumber());
					}
					DynamicObjectCollection setting = QueryServiceHelper.query("bcm_chkformulasetting", "id" +
							","+"number"+","+"name", new QFilter[]{settingFilter});
					List<Long> deleteIds = new ArrayList<>(setting.size());
					setting.forEach(s -> deleteIds.add(s.getLong("id")));
					if (!deleteIds.isEmpty()) {
						// Each kept setting is deleted along with its bcm_chkreport rows linked by
						// chkformula and its bcm_allocatechkentity rows linked by chksetting, and
						// one log entry is written per deleted setting.
						DeleteServiceHelper.delete("bcm_chkformulasetting", new QFBuilder("id", "in", deleteIds).toArray());
						DeleteServiceHelper.delete("bcm_chkreport", new QFBuilder("chkformula", "in", deleteIds).toArray());
						DeleteServiceHelper.delete("bcm_allocatechkentity", new QFBuilder("chksetting", "in", deleteIds).toArray());
						for(DynamicObject set : setting){
							writeOperationLog(getOperationDel(),set.getString("number"),set.getString("name"),getOperationStstusSuccess());
						}
					}
					// The reload uses the model filter, plus the resolved ids when a scheme is
					// selected, matching the filtering in getQFilter.
					QFilter qFilter = new QFilter("model", "=", getModelId());
					if (this.getModel().getValue("cslscheme") != null) {
						qFilter.and("id", "in", getEffectFormulaId());
					}
					refreshBillList(qFilter);
					// The message compares the deleted count with the selected count: none
					// deleted, some deleted, or all deleted.
					if(deleteIds.isEmpty()){
						getView().showTipNotification(ResManager.loadKDString("操作失败，所选勾稽公式不是该组织创建。", "CheckUpChkListPlugin_22", "fi-bcm-formplugin", new Object[0]));
					}else if(deleteIds.size() != listSelectedRows.length) {
						getView().showTipNotification(ResManager.loadKDString("部分操作成功，不是该组织创建的勾稽公式操作失败。", "CheckUpChkListPlugin_20", "fi-bcm-formplugin", new Object[0]));
					} else {
						getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "CheckUpChkListPlugin_21", "fi-bcm-formplugin", new Object[0]));
					}
				}
				break;
			default:
				break;
		}
	}
	
	private void setListColumnVisible(){
		String select = getPageCache().get(DIMDISPLAYSELECT);
		// The user's saved column settings are updated first, then the visibility of the columns
		// currently shown is set to match.
		rebuildUserConfig("bcm_chkformulasetting",select);
		List<IListColumn> showListColumns =((BillList)this.getControl("billlistap")).getShowListColumns();
		// "2" shows vformula and hides chineseformula, "1" does the reverse; columns are matched
		// by their toString value.
		if(select.equals("2")){
			for(IListColumn lsColumn : showListColumns){
				if("chineseformula".equals(lsColumn.toString())) {
					lsColumn.setVisible(0);
				}else if("vformula".equals(lsColumn.toString())) {
					lsColumn.setVisible(1);
				}
			}
		}
		else if(select.equals("1")) {
			for (IListColumn lsColumn : showListColumns) {
				if ("chineseformula".equals(lsColumn.toString())) {
					lsColumn.setVisible(1);
				} else if ("vformula".equals(lsColumn.toString())) {
					lsColumn.setVisible(0);
				}
			}
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
		// Column visibility is reapplied before the tree click is handled by the base class.
		setListColumnVisible();
		super.treeNodeClick(treeNodeEvent);
	}
}
