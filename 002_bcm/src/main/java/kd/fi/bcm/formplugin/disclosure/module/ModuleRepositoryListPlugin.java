/*
 * Drives a list of module repository records whose rows are filtered by the catalog tree that the
 * parent tree plugin manages. Search box input is cached as JSON in the page cache, and each list
 * refresh makes setFilter rebuild the query from the model, the app scope, the focused catalog
 * node (optionally with its children), permission exclusions and that cached search. Delete and
 * disable first open a confirm dialog; its callback id brings control back into confirmCallBack,
 * which runs the real work. Row clicks and read-only flags in the page cache decide whether edit
 * buttons are enabled, and a click on the number link opens a modal editor with a read-only flag.
 */
package kd.fi.bcm.formplugin.disclosure.module;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.disclosure.Enums.AppCatalogTypeEnum;
import kd.fi.bcm.spread.common.util.StringUtil;

public class ModuleRepositoryListPlugin extends AbstractModuleTreePlugin {
	private static final String BILL_LIST_AP = "billlistap";
	
	private static final String SEARCHAP = "searchap";

	private static final String SEARCHMAPJSON = "searchMap";
	private static final String SEARCH_ALL = "all";
	private static final String SEARCH_NUMBER = "number";
	private static final String SEARCH_NAME = "name";
	private static final String FIELDNAME = "fieldName";
	private static final String VAL = "value";

	private static final String FOCUS_NODE_ID = "focusnodeid";
	private static final String TREE_CHECK_BOX = "treecheckbox";
	private static final String CATALOG_TYPE = "catalogtype";
	private static final String ENTITY_NAME = "fidm_modulerepository";
	private static final String CATALOG_ENTITY_NAME = "fidm_modulecatalog";
	protected static final String TEMPLATECATALOG = "templatecatalog";

	public static final String COMEFROM_TEMPLATE = "1";
	public static final String COMEFROM_REPORT = "2";
	public static final String COMEFROM_ANALYSIS = "3";
	private static final String MODULEID = "moduleid";
	private static final String ISMODULEONLYREAD = "isModelOnlyRead";

	@Override
	public void initialize() {
		super.initialize();

		// The list control's own package and hyperlink events are routed to setCatalogText and
		// hyperLinkClick.
		BillList billList = this.getView().getControl(BILL_LIST_AP);
		billList.addBeforePackageDataListener(this::setCatalogText);
		billList.addHyperClickListener(this::hyperLinkClick);

		Search se = this.getControl(SEARCHAP);
		// A search field with two or more field names is stored under "all", and one with a single
		// name "number" or "name" under that name; any other field is skipped. Only the first
		// value is kept, and a later field with the same key overwrites an earlier one. For
		// example, "ab" searched over both number and name gives {"all":"ab"}.
		se.addEnterListener(searchEvent -> {
			List<Map<String, Object>> searchFields = searchEvent.getSearchFields();
			Map<String, String> searMap = new HashMap<>(12);
			if (searchFields != null) {
				for (Map<String, Object> searchField : searchFields) {
					List<String> fieldName = (List<String>) searchField.get(FIELDNAME);
					String key = null;
					if (fieldName.size() >= 2) {
						key = SEARCH_ALL;
					} else {
						if (SEARCH_NUMBER.equals(fieldName.get(0)))
							key = SEARCH_NUMBER;
						else if (SEARCH_NAME.equals(fieldName.get(0)))
							key = SEARCH_NAME;
					}
					if (!Objects.isNull(key)) {
						List<String> value = (List<String>) searchField.get(VAL);
						searMap.put(key, value.get(0));
					}
				}
			}
			// The map is cached even when empty, so clearing the search removes the search
			// condition, because setSearchFields returns early on an empty map. The selection is
			// cleared before the refresh so rows from the old result cannot drive toolbar actions.
			this.getPageCache().put(SEARCHMAPJSON, SerializationUtils.toJsonString(searMap));
			billList.clearSelection();
			billList.refresh();
		});
	}

	@Override
	protected String getRootName() {
		return ResManager.loadKDString("组件分类", "ModuleRepositoryListPlugin_0",
				"fi-bcm-formplugin", new Object[0]);
	}

	@Override
	protected QFilter getCatalogTypeQFilter() {
		// For the "far" app, catalogs of types 0 and 2 are shown, and for every other app types 0
		// and 1. Type 0 is the type addCatalogRoot gives the root, so the root appears in both
		// cases.
		if ("far".equals(getBizAppId())) {
			return new QFilter(CATALOG_TYPE, "in", Arrays.asList("0", "2"));
		}
		return new QFilter(CATALOG_TYPE, "in", Arrays.asList("0", "1"));
	}

	@Override
	protected String getSelectFields() {
		return "id,name,number,parent,catalogtype";
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		DynamicObject model = getDMModel();
		// Without a model, the method returns before super.afterCreateNewData, so neither the
		// model field nor the root catalog is set up.
		if (model == null) {
			this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
			return;
		}
		super.afterCreateNewData(e);
		Long dmModelId = getDMModelId();
		this.getModel().setValue("model", dmModelId);
		// The model id is cached as a string under KEY_MODEL_ID for later reads from the page
		// cache.
		this.getPageCache().put("KEY_MODEL_ID", dmModelId.toString());
		addCatalogRoot(dmModelId);

		this.refreshBillList();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if (!validator()) {
			return;
		}
		String key = e.getProperty().getName();
		// Toggling the include-children checkbox only refreshes the list; setFilter then reads the
		// checkbox again through getCatalogQFilter.
		if (key.equals(TREE_CHECK_BOX)) {
			this.refreshBillList();
		}
	}

	/**
	 * Creates the catalog root for a model only when no catalog with number "root" exists there
	 * yet, so repeated form openings add no duplicates. The tree is reloaded only when a root was
	 * actually saved.
	 */
	private void addCatalogRoot(Long dmModelId) {
		QFilter mqFilter = new QFilter("model", "=", dmModelId);
		QFilter nqFilter = new QFilter("number", "=", "root");

		boolean exists = QueryServiceHelper.exists(CATALOG_ENTITY_NAME, new QFilter[] { mqFilter, nqFilter });
		if (!exists) {
			DynamicObject catalog = BusinessDataServiceHelper.newDynamicObject(CATALOG_ENTITY_NAME);
			catalog.set("model", dmModelId);
			catalog.set("number", "root");
			catalog.set("longnumber", "root");
			catalog.set("name", ResManager.loadKDString("组件分类", "ModuleRepositoryListPlugin_0",
					"fi-bcm-formplugin", new Object[0]));
			catalog.set("isleaf", Boolean.TRUE);
			catalog.set("catalogtype", "0");

			catalog.set("status","C");
			catalog.set("enable","1");

			SaveServiceHelper.save(catalog.getDynamicObjectType(), new Object[] { catalog });

			refrushTree();
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if (!validator()) {
			return;
		}
		String key = evt.getItemKey();
		DynamicObject[] tempObjs;
		switch (key) {
			case "bar_delete":
				deleteModule();
				break;
			case "bar_enable":
				setStatus(true);
				break;
			case "bar_disable":
				// The confirmation names only the first selected row. setStatus(false) runs from
				// confirmCallBack after Yes, and it reads the selection again at that point.
				tempObjs = getSelectedTempDynaObjs(
						ResManager.loadKDString("请选择具体行。", "ModuleRepositoryListPlugin_1",
								"fi-bcm-formplugin", new Object[0]));
				if (tempObjs != null) {
					getView().showConfirm(String.format(ResManager.loadKDString("您正在禁用名称为“%s”的组件，禁用后将不能被引用，是否继续？",
							"ModuleRepositoryListPlugin_3", "fi-bcm-formplugin", new Object[0]),
							tempObjs[0].getString("name")), MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener("disableModule_comfirm", this));
				}
				break;
			case "bar_refresh":
				// The tree is reloaded before the permission cache, so cacheTreeNodePerm works on
				// the refreshed nodes; the list is refreshed last.
				this.refrushTree();
				this.refreshPermCache();
				this.refreshBillList();
				break;
			case "bar_preview":
			default:
				break;

		}
	}


	/**
	 * Removing "readOnlyList" forces cacheTreeNodePerm to recompute permissions for the focused
	 * node. Buttons are then re-enabled until the next row click decides again.
	 */
	private void refreshPermCache() {
		this.getPageCache().remove("readOnlyList");
		cacheTreeNodePerm(this.getPageCache().get(FOCUS_NODE_ID));
		controlButtonEnable(Boolean.TRUE);

	}

	/**
	 * Checks references before asking for confirmation; the deletion itself happens in
	 * doDeleteModule after the user answers Yes. Each selected primary key is cast to Long.
	 */
	private void deleteModule() {
		Object[] selectedIds = this.getSelectedIds();
		if (selectedIds != null) {
			List<Long> ids = new ArrayList<>(selectedIds.length);
			for (Object selectedId : selectedIds) {
				ids.add((Long) selectedId);
			}
			// 组件已被引用不能删除
			boolean isReferenced = ModuleServiceHelper.isModuleReferenced(ids);
			if (isReferenced) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("当前组件，已被报告模板引用，暂无法删除。",
								"ModuleRepositoryListPlugin_12", "fi-bcm-formplugin", new Object[0]
						));
				return;
			}
			this.getView().showConfirm(ResManager.loadKDString("请确认是否删除？",
							"ModuleRepositoryListPlugin_4", "fi-bcm-formplugin", new Object[0]),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteModule_comfirm", this));
		}
	}

	/**
	 * The loop sets each object's status in memory as it goes. If any selected row already has the
	 * target status, a tip is shown and the method returns before saving, so no row is persisted,
	 * not even rows already changed. For example, enabling rows with statuses "0" and "1" stops at
	 * the "1" row and saves nothing.
	 */
	private void setStatus(boolean status) {
		DynamicObject[] tempObjs = getSelectedTempDynaObjs(
				ResManager.loadKDString("请选择具体行。", "ModuleRepositoryListPlugin_1",
						"fi-bcm-formplugin", new Object[0]));
		boolean repeat = false;
		if (tempObjs != null) {
			for (DynamicObject tempObj : tempObjs) {
				if (status && Objects.equals(tempObj.get("status"), "1")) {
					this.getView().showTipNotification(ResManager.loadKDString("该组件已经是启用状态。",
							"ModuleRepositoryListPlugin_5", "fi-bcm-formplugin", new Object[0]));
					repeat = true;
					break;
				} else if (!status && Objects.equals(tempObj.get("status"), "0")) {
					this.getView().showTipNotification(ResManager.loadKDString("该组件已经是禁用状态。",
							"ModuleRepositoryListPlugin_2", "fi-bcm-formplugin", new Object[0]));
					repeat = true;
					break;
				}
				tempObj.set("status", status ? "1" : "0");
			}
			if (repeat) return;

			// All changed rows are saved in one call; the list is then refreshed to show the new
			// statuses.
			SaveServiceHelper.save(tempObjs);
			if (status) {
				this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。",
						"ModuleRepositoryListPlugin_6", "fi-bcm-formplugin", new Object[0]));
			} else {
				this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。",
						"ModuleRepositoryListPlugin_7", "fi-bcm-formplugin", new Object[0]));
			}
			this.refreshBillList();
		}

	}

	/**
	 * Reads the selection again when the confirmation closes. It deletes the module rows first,
	 * then their permission-class rows, which match the same ids only within the current model.
	 */
	private void doDeleteModule() {
		Object[] selectedIds = this.getSelectedIds();
		if (selectedIds == null) {
			return;
		}
		QFilter filter = new QFilter("id", "in", selectedIds);
		DeleteServiceHelper.delete(ENTITY_NAME, filter.toArray());
		// 删除组件权限
		QFilter permFilter = new QFilter("entityid", "in", selectedIds);
		permFilter.and(new QFilter("fidmmodel", "=", this.getModelId()));
		DeleteServiceHelper.delete("bcm_permclass_entity", new QFilter[]{ permFilter });

		this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
						"ModuleRepositoryListPlugin_8", "fi-bcm-formplugin", new Object[0]));
		this.refreshBillList();
	}

	/**
	 * Shows a tip and returns null when nothing is selected; every caller treats null as a signal
	 * to stop.
	 */
	private Object[] getSelectedIds() {
		BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
		if (billList.getSelectedRows().size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择具体行。",
							"ModuleRepositoryListPlugin_1", "fi-bcm-formplugin", new Object[0]));
			return null;
		}
		return billList.getSelectedRows().getPrimaryKeyValues();
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		// Closing the editor (action "moduleEdit") always refreshes the list, but the success
		// message appears only when the editor returned data.
		if ("moduleEdit".equals(actionId)) {
			this.refreshBillList();
			if (Objects.nonNull(returnData)) {
				this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
						"ReportDesignPlugin_15", "fi-bcm-formplugin", new Object[0]));
			}
		}
		// When the action id is the entity name itself, only the message is shown and the list is
		// not refreshed.
		if (ENTITY_NAME.equals(actionId)) {
			if (Objects.nonNull(returnData)) {
				this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
						"ReportDesignPlugin_15", "fi-bcm-formplugin", new Object[0]));
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		// Only a Yes answer acts; any other result leaves the data unchanged.
		if (("deleteModule_comfirm").equals(callBackId)
				&& mbce.getResult().equals(MessageBoxResult.Yes)) {
			doDeleteModule();
		} else if ("disableModule_comfirm".equals(callBackId) && mbce.getResult().equals(MessageBoxResult.Yes)) {
			setStatus(false);
		}
	}

	@Override
	public String getBizEntityNumber() {
		return ENTITY_NAME;
	}

	@Override
	protected String getEntryEntity() {
		return ENTITY_NAME;
	}

	@Override
	protected String getCatalogType() {
		// 1-组件 2-FAR组件
		String bizAppId = this.getBizAppId();
		if ("far".equals(bizAppId)) {
			return COMEFROM_REPORT;
		}
		return COMEFROM_TEMPLATE;
	}

	@Override
	protected void refreshBillList() {
		BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
		billList.clearSelection();
		billList.refresh();
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// All conditions are ANDed onto one filter: model, app scope, catalog, permission
		// exclusions, then search text. Rows are sorted by sequence, then by number.
		QFilter filter = new QFilter("model", "=", getDiscModelId());
		filter.and(new QFilter("scope", "=", AppCatalogTypeEnum.getCatalogByAppId(getBizAppId()).getType()));
		// 得到目录的过滤条件
		getCatalogQFilter(filter);
		// 添加可编辑的实体过滤条件（基于权限）
		addPermClassFilter(filter);
		// 添加查询过滤条件
		setSearchFields(filter);

		e.setCustomQFilters(Collections.singletonList(filter));
		e.setOrderBy("sequence asc,number asc");
	}

	/**
	 * Module ids listed under permission key "1" for the current model and user are excluded from
	 * the list.
	 */
	private void addPermClassFilter(QFilter filter) {
		Set<Long> noPermId = new HashSet<>(16);
		// 排除权限为“1”的实体
		noPermId.addAll(PermClassEntityHelper.getFIDMPermissionMap(ENTITY_NAME, getModelId(), getUserId()).get("1"));
		filter.and(new QFilter("id", "not in", noPermId));
	}

	private void getCatalogQFilter(QFilter filter) {
		String nodeId = this.getPageCache().get(FOCUS_NODE_ID);
		// With no focused catalog node, the always-false condition "1 != 1" makes the list empty.
		if (nodeId != null) {
			QFilter qFilter1 = new QFilter("catalog", "=", LongUtil.toLong(nodeId));
			// 包含所有子节点
			boolean isallchild = Boolean.parseBoolean(this.getModel().getValue(TREE_CHECK_BOX).toString());
			// When the checkbox is on, descendant ids are collected from the cached "treelist" and
			// ORed with the node itself. For example, node 10 with children 11 and 12 gives
			// catalog = 10 or catalog in (11, 12). The checkbox value must be non-null, because
			// toString is called on it.
			if (isallchild) {
				List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils
						.fromJsonString(this.getPageCache().get("treelist"), List.class);
				List<String> list = new ArrayList<>(16);
				queryAllChildNodeList(nodeId, treeList, list);
				if (list.size() > 0) {
					qFilter1.or("catalog", "in", LongUtil.toLongList(list));
				}
			}
			filter.and(qFilter1);
		} else {
			// 未选中目录，则查询空数据
			filter.and(new QFilter("1", "!=", 1));
		}
	}

	/**
	 * Before rendering each page, any row whose catalog name is "root" (case ignored) gets the
	 * localized catalog label instead. Rows whose type has no catalog property are left unchanged.
	 */
	private void setCatalogText(BeforePackageDataEvent e) {
		this.getBizAppId();
		String catalogText = ResManager.loadKDString("组件分类", "ModuleRepositoryListPlugin_0",
				"fi-bcm-formplugin", new Object[0]);

		for(DynamicObject object : e.getPageData()) {
			  if (object.getDataEntityType().getProperties().contains("catalog")
		     		&& "root".equalsIgnoreCase(object.getString("catalog.name"))) {
	            object.set("catalog.name", catalogText);
			  }
		 }
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		BillList billList = this.getView().getControl(BILL_LIST_AP);
		// There are three cases. With a selection and no "true" tree-node permission flag, the
		// selected modules' catalogs are checked: a read-only catalog disables the buttons, and
		// otherwise any selected module under permission key "2" disables them. A selection under
		// a "true" flag always disables them, and an empty selection enables them.
		if (billList.getSelectedRows().size() >0 && !StringUtil.equals("true",this.getPageCache().get("treenodeperm"))) {
			Object[] selectNodeIds = billList.getSelectedRows().getPrimaryKeyValues();
			String moduleSelectField = "id,catalog";
			QFBuilder moduleFilter = new QFBuilder();
			moduleFilter.add("id", "in", selectNodeIds);
			DynamicObject[] modules = BusinessDataServiceHelper
					.load(ENTITY_NAME, moduleSelectField, moduleFilter.toArray());
			Set<String> cataLogIds = new HashSet<>(modules.length);
			for (DynamicObject module : modules) {
				String cataLogId = module.getString("catalog.id");
				cataLogIds.add(cataLogId);
			}
			boolean isCatalogOnlyRead = this.isNodeReadOnly(cataLogIds);
			if (!isCatalogOnlyRead) {
				List<Long> readOnlyPerms = new ArrayList<>();
				// 查询具有只读权限的节点列表
				readOnlyPerms.addAll(PermClassEntityHelper.getFIDMPermissionMap(ENTITY_NAME, this.getModelId(), this.getUserId()).get("2"));
				// Buttons are enabled first, then disabled as soon as one selected module is found
				// in the read-only list.
				controlButtonEnable(Boolean.TRUE);
				for (DynamicObject module : modules) {
					Long moduleId = module.getLong("id");
					if (readOnlyPerms.contains(moduleId)) {
						controlButtonEnable(Boolean.FALSE);
						break;
					}
				}
			}else{
				controlButtonEnable(Boolean.FALSE);
			}
		}else if(billList.getSelectedRows().size() != 0 && StringUtil.equals("true",this.getPageCache().get("treenodeperm"))){
			controlButtonEnable(Boolean.FALSE);
		}else if(billList.getSelectedRows().size() == 0){
			controlButtonEnable(Boolean.TRUE);
		}
	}

	@Override
	public void checkPerm(String opkey) {
		// 目录只读，对目录节点进行新增，修改，删除和上移下移时，不允许操作
		if (opkey.equals("btn_addnew") || opkey.equals("btn_modify") || opkey.equals("btn_delete") || opkey.equals("btn_up") || opkey.equals("btn_down")) {
			if(this.getPageCache().get("categoryReadOnly") !=null){
				throw new KDBizException(ResManager.loadKDString("当前组件分类您仅有“只读”权限，不能进行此操作。",
						"ModuleRepositoryListPlugin_9", "fi-bcm-formplugin", new Object[0]));
			}
		}
		super.checkPerm(opkey);
	}

	@Override
	protected String getCatalogEntryEntity() {
		return CATALOG_ENTITY_NAME;
	}

	/**
	 * Only one search condition is applied, with "all" taking precedence over "number" and
	 * "number" over "name". For example, {"number":"A1"} adds number like "%A1%".
	 */
	private void setSearchFields(QFilter qFilter) {
		String searchMap = this.getPageCache().get(SEARCHMAPJSON);
		Map<String, String> searchFileds = null;
		if (searchMap != null) {
			searchFileds = (Map<String, String>) SerializationUtils.fromJsonString(searchMap, Map.class);
		}
		if (Objects.isNull(searchFileds) || searchFileds.isEmpty()) {
			return;
		}
		String all = searchFileds.get(SEARCH_ALL);
		String number = searchFileds.get(SEARCH_NUMBER);
		String name = searchFileds.get(SEARCH_NAME);
		if (all != null) {
			QFilter qFilter1 = new QFilter(SEARCH_NUMBER, "like", getSearchTextField(all));
			QFilter qFilter2 = new QFilter(SEARCH_NAME, "like", getSearchTextField(all));
			QFilter or = qFilter1.or(qFilter2);
			qFilter.and(or);
		} else if (number != null) {
			QFilter qFilter1 = new QFilter(SEARCH_NUMBER, "like", getSearchTextField(number));
			qFilter.and(qFilter1);
		} else if (name != null) {
			QFilter qFilter1 = new QFilter(SEARCH_NAME, "like", getSearchTextField(name));
			qFilter.and(qFilter1);
		}
	}

	/**
	 * Surrounding the text with "%" on both sides makes "like" match it anywhere in the field.
	 */
	private String getSearchTextField(String tx) {
		return "%" + tx + "%";
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Canceling the default hyperlink action leaves link handling to hyperLinkClick, which is
		// registered in initialize.
		args.setCancel(true);

	}

	public void hyperLinkClick(HyperLinkClickEvent arg) {
		// Only the number column opens the editor; the event is cast to the bill-list subtype to
		// get the clicked row.
		if (arg.getFieldName().equals("number")) {
			ListSelectedRow currentRow = ((BillListHyperLinkClickEvent) arg).getCurrentRow();
			showModuleEdit((Long) currentRow.getPrimaryKeyValue());
		}

	}
	/**
	 * Opens the module editor as a modal dialog in edit mode. The "moduleEdit" close callback
	 * makes closedCallBack refresh the list.
	 */
	private void showModuleEdit(Long moduleId) {
		BaseShowParameter bs = new BaseShowParameter();
		bs.setFormId("fidm_modulerepository");
		bs.getOpenStyle().setShowType(ShowType.Modal);
		bs.setCustomParam(MODULEID,moduleId);
		bs.setCustomParam(ISMODULEONLYREAD,getHyperLinkSelectModulePerm(moduleId));
		bs.setPkId(moduleId);
		bs.setStatus(OperationStatus.EDIT);
		bs.setCloseCallBack(new CloseCallBack(this, "moduleEdit"));
		this.getView().showForm(bs);
	}

	/**
	 * Returns "true" when the module's own permission is "2" or its catalog is read-only, and
	 * "false" otherwise. The result is passed to the editor as a string parameter.
	 */
	private String getHyperLinkSelectModulePerm(Long moduleId) {
		DynamicObject module = BusinessDataServiceHelper.loadSingleFromCache(moduleId, ENTITY_NAME);
		Boolean isCataLogOnlyRead =  this.isNodeReadOnly(module.getString("catalog.id"));
		String perm = PermClassEntityHelper.getSingleFIDMPermission(ENTITY_NAME, moduleId, this.getModelId(), this.getUserId(),"fidmmodel");
		if(!StringUtil.equals("2",perm) && !isCataLogOnlyRead){
			return "false";
		}
		return "true";
	}
}
