/*
 * Manages the enum data of one dimension on a two-pane list form. A tree on the left lists the
 * dimension's enum items, and a bill list on the right shows the enum values filtered by the item
 * focused in the tree. The page cache holds the shared state: dimension id and name, model id,
 * focused item id, the JSON keys waiting for delete confirmation, and an init flag. Every handler
 * reads the selection from that cache. Add and edit open modal forms whose close callback ids tell
 * closedCallBack whether to rebuild the tree or only refresh the list. Deletes are checked first,
 * then confirmed, then executed in confirmCallBack.
 */
package kd.fi.bcm.formplugin.dimension;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.export.strategy.EnumExportStrategy;
import kd.fi.bcm.business.export.strategy.ExportExecuteStrategyContext;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 枚举页面插件
 * 
 */
public class EnumList extends AbstractBaseListPlugin implements ClickListener {

	/** 维度id */
	private String dimensionKey = "dimensionID";

	/** 维度名称 */
	private String dimensionNameKey = "dimensionName";

	/** 枚举项id */
	private String enumitemKey = "enumitemID";
	/**
	 * Field names read from query rows when building tree nodes and writing delete log text.
	 */
	private String ID = "id";
	private String NAME = "name";
	private String ENUMVALUE = "enumvalue";

	/***
	 * 日志记录
	 */
	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(EnumList.class);

	/**
	 * The tree listener is the single place where a user's pick becomes the cached enum item id.
	 * It stores that id first so that setFilter, the delete and edit buttons and
	 * searchPropertyValue all see it. clearSelection drops row keys picked under the previous item
	 * before the list reloads with the new filter.
	 */
	@Override
	public void initialize() {
		super.initialize();
		BillList billlist = (BillList) this.getView().getControl("billlistap");
		IPageCache pg = getPageCache();
		TreeView tree = this.getView().getControl("treeviewap");
		tree.addTreeNodeClickListener(new TreeNodeClickListener() {
			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				TreeView.TreeState state = tree.getTreeState();
				// Node ids are the enum item primary keys assigned in searchProperty, so parsing
				// one as a Long gives the enumitemid to filter on.
				String enumitemKeyID = state.getFocusNode().get("id").toString();
				pg.put(enumitemKey, enumitemKeyID);
				QFilter flid = new QFilter("enumitemid", "=", Long.parseLong(enumitemKeyID));
				billlist.setFilter(flid);
				billlist.clearSelection();
				billlist.refresh();
			}
		});
		addClickListeners("btnedit", "btndel", "btnadd", "input", "output");
	}

	/**
	 * Runs on every list load. With no item cached the id falls back to 0, so the list then
	 * matches only values whose enumitemid is 0 instead of every value.
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		String enumitemId = getPageCache().get(enumitemKey);
		Long enumid = StringUtils.isEmpty(enumitemId) ? 0L : Long.parseLong(enumitemId);
		QFilter fmodelid = new QFilter("enumitemid", "=", enumid);
		e.getQFilters().add(fmodelid);
	}

	/**
	 * Custom params are copied into the page cache because later events such as clicks and
	 * callbacks read them from there. KEY_MODEL_ID is stored as given, while the dimension id and
	 * name pass through String.valueOf.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 加载数据
		getPageCache().put(dimensionNameKey,
				String.valueOf(getView().getFormShowParameter().getCustomParams().get("dimensionName")));
		getPageCache().put(dimensionKey,
				String.valueOf(getView().getFormShowParameter().getCustomParams().get(dimensionKey)));
		getPageCache().put("KEY_MODEL_ID", getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		// getTimer returns "A" on the first load, so searchProperty focuses the first item and
		// caches its id. searchPropertyValue must run after it so that it filters by that item and
		// not by the whole dimension.
		searchProperty(getTimer(), null);
		searchPropertyValue();

	}

	@Override
	public void click(EventObject evt) {
		// Dispatches on the button key registered in initialize; toolbar items are handled
		// separately in itemClick.
		super.click(evt);
		if (evt.getSource() instanceof Button) {
			if ("btnadd".equals(((Button) evt.getSource()).getKey())) {
				BaseShowParameter showparameter = new BaseShowParameter();
				showparameter.setFormId("bcm_enumitem");
				showparameter.setCustomParam(dimensionKey,
						getView().getFormShowParameter().getCustomParams().get(dimensionKey));
				// The model id is taken from the cache written in afterCreateNewData, while the
				// dimension id is re-read from the form's own custom params.
				showparameter.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
				showparameter.setStatus(OperationStatus.ADDNEW);
				showparameter.getOpenStyle().setShowType(ShowType.Modal);
				showparameter.setCaption(
						ResManager.loadKDString("枚举项-新增", "EnumList_0", "fi-bcm-formplugin", new Object[0]));
				// On close, "research" with return data "addSuccess" rebuilds the tree and focuses
				// the last item, where a newly added item is expected.
				CloseCallBack closeCallBack = new CloseCallBack(this, "research");
				showparameter.setCloseCallBack(closeCallBack);
				getView().showForm(showparameter);
			} else if ("btndel".equals(((Button) evt.getSource()).getKey())) {
				// Only a null cache entry counts as nothing selected; an item id left over from
				// earlier selection is used as is.
				String enumitemKeyID = getPageCache().get(enumitemKey);
				if (enumitemKeyID == null) {
					getView().showTipNotification(ResManager.loadKDString("请选择要删除的枚举项。", "EnumList_1",
							"fi-bcm-formplugin", new Object[0]));
				} else {
					QFilter qf = new QFilter("enumitemid", "=", Long.parseLong(enumitemKeyID));
					QFilter[] qfs = { qf };
					DynamicObjectCollection dcs = QueryServiceHelper.query(getClass().getName(),
							"bcm_enumvalue", "id,name,datatype", qfs, null);
					// Refuses the delete while any enum value still points at this item. The
					// confirm box is never shown in that case.
					if (dcs != null && dcs.size() > 0) {
						getView().showTipNotification(ResManager.loadKDString("枚举项中存在枚举值，删除失败。",
								"EnumList_2", "fi-bcm-formplugin", new Object[0]));
						return;
					}
					QFilter qf1 = new QFilter("id", "=", Long.parseLong(enumitemKeyID));
					DynamicObject enumitem = QueryServiceHelper.queryOne("bcm_enumitem", "id,issysenumitem",
							qf1.toArray());
					if (enumitem == null) {
						// 请检查下是否枚举项已经被他人删除
						getView().showTipNotification(ResManager.loadKDString("要删除的枚举项不存在。",
								"EnumList_18", "fi-bcm-formplugin", new Object[0]));
						return;
					}
					// issysenumitem equal to 1 marks a preset item, which this list never deletes.
					if (1 == enumitem.getInt("issysenumitem")) {
						// 预置枚举项不允许删除
						getView().showTipNotification(ResManager.loadKDString("拓展维预置枚举项不能删除。", "EnumList_19",
								"fi-bcm-formplugin", new Object[0]));
						return;
					}
					Object[] pks1 = new Object[] { enumitemKeyID };
					// Keys go into the cache as a JSON array because the page cache stores strings
					// and the delete itself happens later in confirmCallBack under
					// "deleteenumitem".
					getPageCache().put("pks1", SerializationUtils.toJsonString(pks1));
					getView().showConfirm(ResManager.loadKDString("是否删除枚举项？", "EnumList_3", "fi-bcm-formplugin", new Object[0]),
							MessageBoxOptions.YesNo, new ConfirmCallBackListener("deleteenumitem"));
				}
			} else if ("btnedit".equals(((Button) evt.getSource()).getKey())) {
				String enumitemKeyID = getPageCache().get(enumitemKey);
				if (enumitemKeyID == null) {
					getView().showTipNotification(ResManager.loadKDString("请选择要修改的枚举项。", "EnumList_4",
							"fi-bcm-formplugin", new Object[0]));
				} else {
					// Opens the existing item by pkId; "editresearch" reloads the tree on close
					// and also refreshes the value list when the item editor returns
					// "editSuccess".
					Map<String, Object> openParameter = new HashMap<String, Object>();
					openParameter.put("pkId", enumitemKeyID);
					openParameter.put("formId", "bcm_enumitem");
					FormShowParameter showparameter = BaseShowParameter.createFormShowParameter(openParameter);
					CloseCallBack closeCallBack = new CloseCallBack(this, "editresearch");
					showparameter.setCloseCallBack(closeCallBack);
					showparameter.setCustomParam("enumitemKeyID", enumitemKeyID);
					showparameter.setCustomParam(dimensionKey,
							getView().getFormShowParameter().getCustomParams().get(dimensionKey));
					showparameter.setStatus(OperationStatus.EDIT);
					showparameter.setCaption(
							ResManager.loadKDString("枚举-编辑", "EnumList_5", "fi-bcm-formplugin", new Object[0]));
					showparameter.getOpenStyle().setShowType(ShowType.Modal);
					getView().showForm(showparameter);
				}
			} else if ("input".equals(((Button) evt.getSource()).getKey())) {
				importDatas();

			}

			else if ("output".equals(((Button) evt.getSource()).getKey())) {
				outputData();
			}
		}
	}

	/**
	 * 导入功能
	 */
	private void importDatas() {
		// The dimension name only builds the import form caption. Closing that form fires
		// "IMPORT_CLOSE", which refreshes the value list.
		String dimensionName = getView().getFormShowParameter().getCustomParams().get("dimensionName").toString();
		String msg = String.format(ResManager.loadKDString("枚举-%s列表", "EnumList_17", "fi-bcm-formplugin", new Object[] {}),
				dimensionName);
		invokeOperation("bcm_enum_import", "kd.fi.bcm.formplugin.dimension.DemensionEnumImport", msg,
				"IMPORT_CLOSE");
	}

	/**
	 * 导出功能
	 */
	private void outputData() {
		// 引入引出模板编码
		String preEntityNameImp = "bcm_enum_import_IMPT_S";
		// Export needs an import template with this exact number; with none found the user gets a
		// tip and nothing is exported.
		QFilter qFilter = new QFilter("number", "=", preEntityNameImp);
		List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate",
				new QFilter[] { qFilter }, "", -1);
		if (pkIds.size() == 0) {
			getView().showTipNotification(ResManager
					.loadKDString("请先在“应用-引入引出”预制导出模板。", "EnumList_7", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		try {
			// Model and dimension ids are parsed from the page cache, so afterCreateNewData must
			// have stored them. The first matching template key is used.
			Long modelId = Long.valueOf(getPageCache().get("KEY_MODEL_ID"));
			FormView view = (FormView) getView();
			String entityName = "bcm_enum_import";
			String appId = view.getFormShowParameter().getServiceAppId();
			HashMap<String, Object> exportDataParms = new HashMap<>(16);
			exportDataParms.put("modelId", modelId);
			exportDataParms.put("dimensionId", Long.valueOf(getPageCache().get(dimensionKey)));
			ExportExecuteStrategyContext exportExecuteStrategyContext = new ExportExecuteStrategyContext();
			exportExecuteStrategyContext.setExport(new EnumExportStrategy());
			String url = exportExecuteStrategyContext.export(appId, (Long) pkIds.get(0), entityName, entityName,
					exportDataParms);
			// A download action is sent only for a non-empty url. The success log below is still
			// written whenever export returns without an IOException.
			if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(url)) {
				getClientViewProxy().addAction("download", url);
			}
			writeLog(OpItemEnum.ENUM.getName() + "-" + OpItemEnum.EXPORT.getName(),
					OpItemEnum.EXPORT.getName() + ResultStatusEnum.SUCCESS.getName());
		} catch (IOException e) {
			// An IOException is logged and shown as an error notification instead of propagating
			// to the caller.
			logger.error(e);
			getView().showErrorNotification(
					ResManager.loadKDString("导出失败。", "EnumList_21", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * 前端视图proxy
	 * 
	 * @return 前端视图代理
	 */
	@Override
	public IClientViewProxy getClientViewProxy() {
		// Looks up the client proxy service from the current view each time it is called.
		return this.getView().getService(IClientViewProxy.class);
	}

	/**
	 * 工具栏
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Adding a value needs a focused item. Its name and data type are read from bcm_enumitem
		// and passed to the value form together with the item, model and dimension ids.
		if ("baritemadd".equals(evt.getItemKey())) {
			String enumitemKeyID = getPageCache().get(enumitemKey);
			if (enumitemKeyID == null) {
				getView().showTipNotification(ResManager.loadKDString("请选择一条枚举项。", "EnumList_8",
						"fi-bcm-formplugin", new Object[0]));
			} else {
				QFilter q1 = new QFilter("id", "=", LongUtil.toLong(enumitemKeyID));
				QFilter[] qfs1 = { q1 };
				DynamicObjectCollection dcs1 = QueryServiceHelper.query(getClass().getName(),
						"bcm_enumitem", "name,datatype", qfs1, null);
				Object enumitemname = (dcs1.get(0).get("name"));
				Object datatype = dcs1.get(0).get("datatype");
				BaseShowParameter parameter = new BaseShowParameter();
				CloseCallBack closeCallBack = new CloseCallBack(this, "valueresearch");
				parameter.setCloseCallBack(closeCallBack);
				parameter.setFormId("bcm_enumvalue");
				parameter.setCustomParam("enumitemKey", enumitemKeyID);
				parameter.setCustomParam("enumitemname", enumitemname);
				parameter.setCustomParam("datatype", datatype);
				parameter.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
				parameter.setCustomParam(dimensionKey, getPageCache().get(dimensionKey));
				parameter.setStatus(OperationStatus.ADDNEW);
				parameter.setCaption(ResManager.loadKDString("枚举值-新增", "EnumList_9", "fi-bcm-formplugin", new Object[0]));
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				getView().showForm(parameter);
			}
		} else if ("baritemdel".equals(evt.getItemKey())) {
			// Value deletion works on the rows selected in the bill list, not on the tree focus.
			BillList billlist = (BillList) getControl("billlistap");
			Object[] pks1 = billlist.getSelectedRows().getPrimaryKeyValues();
			if (pks1.length == 0) {
				getView().showTipNotification(ResManager.loadKDString("请选择要删除的枚举值。", "EnumList_10",
						"fi-bcm-formplugin", new Object[0]));
			} else {
				// The preset check looks at every selected primary key; the existence check fails
				// only when none of them exists.
				QFilter qf1 = new QFilter("id", "in", pks1);
				DynamicObjectCollection enumValues = QueryServiceHelper.query("bcm_enumvalue",
						"id,dimension,issysenumvalue", qf1.toArray());
				if (enumValues.isEmpty()) {
					getView().showTipNotification(ResManager.loadKDString("要删除的枚举值不存在。",
							"EnumList_20", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				for (DynamicObject enumValue : enumValues) {
					if (1 == enumValue.getInt("issysenumvalue")) {
						getView().showTipNotification(ResManager.loadKDString("拓展维预置枚举值不能删除。",
								"EnumItemEdit_7", "fi-bcm-formplugin", new Object[0]));
						return;
					}
				}

				// The same "pks1" cache key is shared with item deletion; only the confirm
				// callback id tells confirmCallBack which entity to delete.
				getPageCache().put("pks1", SerializationUtils.toJsonString(pks1));
				getView().showConfirm(ResManager.loadKDString("是否删除枚举值？", "EnumList_11", "fi-bcm-formplugin", new Object[0]),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener("deleteenumvalue"));
			}
		} else if ("bresearch".equals(evt.getItemKey())) {
			// Refreshes the list using whichever filter searchPropertyValue picks from the current
			// cache.
			searchPropertyValue();
		} else if ("baritemexit".equals(evt.getItemKey())) {
			getView().close();
		}
	}

	/**
	 * 超链接事件
	 */
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		// Cancelling stops the list's default hyperlink handling, so only the modal edit form
		// built here opens. It is keyed by the first selected row's primary key.
		args.setCancel(true);
		BillList billlist = (BillList) getControl("billlistap");
		Object[] pks1 = billlist.getSelectedRows().getPrimaryKeyValues();
		String enumitemKeyID = getPageCache().get(enumitemKey);
		Map<String, Object> openParameter = new HashMap<String, Object>();
		openParameter.put("pkId", pks1[0].toString());
		openParameter.put("formId", "bcm_enumvalue");
		FormShowParameter showparameter = BaseShowParameter.createFormShowParameter(openParameter);
		// "valueEditResearch" refreshes the list only when the value editor returns
		// "ValueEditSuccess".
		CloseCallBack closeCallBack = new CloseCallBack(this, "valueEditResearch");
		showparameter.setCloseCallBack(closeCallBack);
		showparameter.setCustomParam("enumvalueID", pks1[0].toString());
		showparameter.setCustomParam("enumitemKeyID", enumitemKeyID);
		showparameter.setStatus(OperationStatus.EDIT);
		showparameter.setCaption(
				ResManager.loadKDString("枚举值-编辑", "EnumList_12", "fi-bcm-formplugin", new Object[0]));
		showparameter.getOpenStyle().setShowType(ShowType.Modal);
		showparameter.setStatus(OperationStatus.EDIT);
		getView().showForm(showparameter);
	}

	/**
	 * 搜索枚举项信息
	 * 
	 * @param time
	 */
	private void searchProperty(String time, String dimensionID) {
		// A null or empty dimensionID falls back to the cached dimension. time picks the focus
		// rule: "A" the first item, "B" the last, "C" the cached item. For example, with items
		// 101, 102 and 103, "A" focuses 101, caches 101 and fires a click that filters the list to
		// 101.
		if (StringUtils.isEmpty(dimensionID)) {
			dimensionID = getPageCache().get(dimensionKey);
		}
		String selectFields = "id,name";
		QFilter fmodelid = new QFilter("dimension", "=", LongUtil.toLong(dimensionID));
		QFilter[] filters = { fmodelid };
		DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_enumitem", selectFields, filters);
		if (dcs != null && dcs.size() > 0) {
			TreeView tree = this.getView().getControl("treeviewap");
			// All item nodes hang under one synthetic node with id "root", which is what expand
			// and treeNodeClick refer to.
			TreeNode root = new TreeNode();
			root.setId("root");
			for (DynamicObject task : dcs) {
				TreeNode enumitemNode = new TreeNode();
				enumitemNode.setId((task.getString(ID)));
				enumitemNode.setText((String) task.get(NAME));
				enumitemNode.setData(task);
				root.addChild(enumitemNode);
			}
			tree.addNode(root);
			// 全部展开
			tree.expand("root");
			// 显示第一个
			if ("A".equals(time)) {
				tree.focusNode(root.getChildren().get(0));
				getPageCache().put(enumitemKey, root.getChildren().get(0).getId());
				// treeNodeClick triggers the listener from initialize, which re-caches the id and
				// filters and refreshes the bill list.
				tree.treeNodeClick("root", root.getChildren().get(0).getId());
			}
			// 显示最后
			if ("B".equals(time)) {
				tree.focusNode(root.getChildren().get(root.getChildren().size() - 1));
				getPageCache().put(enumitemKey, root.getChildren().get(0).getId());
				tree.treeNodeClick("root", root.getChildren().get(root.getChildren().size() - 1).getId());
			}
			// 重新搜索焦点回到所搜索项
			if ("C".equals(time)) {
				// "C" leaves the cached id unchanged; searchTreeNode falls back to the first item
				// when that id is no longer present.
				tree.focusNode(searchTreeNode(root, getPageCache().get(enumitemKey)));
			}
		} else {
			// With no items the cached id becomes null, so searchPropertyValue then filters by
			// dimension and the delete and edit buttons report that nothing is selected.
			getPageCache().put(enumitemKey, null);
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Callback ids are compared ignoring case. A successful add clears the tree before
		// rebuilding it; any other close keeps the nodes and re-runs the search with focus rule
		// "C".
		if ("research".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			if ("addSuccess".equalsIgnoreCase(String.valueOf(closedCallBackEvent.getReturnData()))) {
				TreeView tree = this.getView().getControl("treeviewap");
				tree.deleteAllNodes();
				searchProperty("B", null);
			} else {
				searchProperty("C", null);
			}
		} else if ("valueresearch".equalsIgnoreCase(closedCallBackEvent.getActionId())) {

			searchPropertyValue();
		} else if ("editresearch".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			// After a successful edit the tree is rebuilt, keeping focus on the edited item, and
			// the values are refreshed.
			if ("editSuccess".equalsIgnoreCase(String.valueOf(closedCallBackEvent.getReturnData()))) {
				TreeView tree = this.getView().getControl("treeviewap");
				tree.deleteAllNodes();
				searchProperty("C", null);
				searchPropertyValue();
			} else {
				searchProperty("C", null);
			}
		} else if ("valueEditResearch".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			if ("ValueEditSuccess".equalsIgnoreCase(String.valueOf(closedCallBackEvent.getReturnData()))) {
				searchPropertyValue();
			}
		} else if ("IMPORT_CLOSE".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			// 导入后刷新界面
			searchPropertyValue();
		}
	}

	/**
	 * 搜索枚举值
	 */
	private void searchPropertyValue() {
		// With an item cached the list shows that item's values; without one it shows every value
		// of the dimension.
		BillList billlist = (BillList) this.getView().getControl("billlistap");
		String enumitemId = getPageCache().get(enumitemKey);
		if (enumitemId != null) {
			QFilter fmodelid = new QFilter("enumitemid", "=", Long.parseLong(enumitemId));
			billlist.setFilter(fmodelid);
			billlist.refresh();
		} else {
			QFilter fdimension = new QFilter("dimension", "=",
					LongUtil.toLong(getPageCache().get(dimensionKey)));
			billlist.setFilter(fdimension);
			billlist.refresh();
		}
	}

	/**
	 * 首次加载返回A，之后返回B
	 * 
	 * @return 加载标识
	 */
	private String getTimer() {
		// 初始化赋1
		if (StringUtils.isNotEmpty(getPageCache().get("isAlreadyInit"))) {
			// The "isAlreadyInit" flag lives in the page cache, so only the first call on this
			// page returns "A"; every later call returns "B".
			return "B";
		}
		getPageCache().put("isAlreadyInit", "1");
		return "A";
	}

	/**
	 * 搜索tree的节点
	 */
	private TreeNode searchTreeNode(TreeNode root, String nodeId) {
		// Linear scan by node id. For example, with children 101, 102 and 103 and nodeId "102",
		// node 102 is returned; for "999", node 101 is returned.
		for (TreeNode node : root.getChildren()) {
			if (nodeId.equals(node.getId())) {
				return node;
			}
		}
		return root.getChildren().get(0);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Acts only when the user answered "Yes"; any other answer leaves the data and cache
		// untouched.
		super.confirmCallBack(messageBoxClosedEvent);
		// 确认回调监听标识
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// 获取返回的值
		String result = messageBoxClosedEvent.getResultValue();
		String dimensionName = (String) getView().getFormShowParameter().getCustomParams().get("dimensionName");

		if ("deleteenumitem".equals(callBackId) && "Yes".equals(result)) {
			Object[] pks1 = SerializationUtils.fromJsonString(getPageCache().get("pks1"), Object[].class);
			// The item name is read before the delete because the log written afterwards needs it
			// and the row is gone once deleted.
			DynamicObject dy = QueryServiceHelper.queryOne("bcm_enumitem", "name",
					new QFilter[] { new QFilter(ID, "=", Long.parseLong(pks1[0].toString())) });
			IDataEntityType idt1 = EntityMetadataCache.getDataEntityType("bcm_enumitem");
			DeleteServiceHelper.delete(idt1, pks1);
			TreeView tree = this.getView().getControl("treeviewap");
			// 删除成功提示
			getView().showSuccessNotification(
					ResManager.loadKDString("枚举项删除成功。", "EnumList_15", "fi-bcm-formplugin", new Object[0]));
			tree.deleteAllNodes();
			// The tree is rebuilt with "A", so focus and the cached id move to the first remaining
			// item, or become null when none are left.
			searchProperty("A", null);
			writeLog(OpItemEnum.ENUM.getName() + "-" + dimensionName + "-" + OpItemEnum.DELETE.getName(),
					OpItemEnum.ENUMITEM.getName() + dy.getString(NAME) + OpItemEnum.DELETE.getName()
							+ ResultStatusEnum.SUCCESS.getName());

		} else if ("deleteenumvalue".equals(callBackId) && "Yes".equals(result)) {
			Object[] pks1 = SerializationUtils.fromJsonString(getPageCache().get("pks1"), Object[].class);
			IDataEntityType idt1 = EntityMetadataCache.getDataEntityType("bcm_enumvalue");
			// Only the first selected key's value is read, so the log names just that one value
			// even when several are deleted.
			DynamicObject dy = QueryServiceHelper.queryOne("bcm_enumvalue", "enumvalue,name",
					new QFilter[] { new QFilter(ID, "=", Long.parseLong(pks1[0].toString())) });
			DeleteServiceHelper.delete(idt1, pks1);
			getView().showSuccessNotification(
					ResManager.loadKDString("枚举值删除成功。", "EnumList_16", "fi-bcm-formplugin", new Object[0]));
			BillList billlist = (BillList) getControl("billlistap");
			// Clears the selection so that the deleted keys are not offered for another delete
			// after the list refreshes.
			billlist.clearSelection();
			writeLog(OpItemEnum.ENUM.getName() + "-" + dimensionName + "-" + OpItemEnum.DELETE.getName(),
					OpItemEnum.ENUMITEM.getName() + dy.getString(NAME) + " " + OpItemEnum.ENUMVALUE.getName()
							+ dy.getString(ENUMVALUE) + "," + OpItemEnum.DELETE.getName()
							+ ResultStatusEnum.SUCCESS.getName());
			searchPropertyValue();

		}

	}

}
