/*
 * Runs the list page for convert-difference settings (entity bcm_convertdiffentity). A template
 * tree on the left, built for the chosen model and scenario, narrows the bill list on the right,
 * and toolbar items create, copy, enable, disable, delete, import and export records. initLeftTree
 * serializes the tree into the page cache under "treecache" and records the focused node under
 * NODE_SELECT_TEMPID. setFilter later reads the tree control's focus together with that cached
 * tree to build the list filter. The search box stores the matching node ids and a cursor index in
 * the page cache, and the up and down vector buttons step through them.
 */
package kd.fi.bcm.formplugin.convertdifference;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.MultiTemplateModel;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CreateCopyNameUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * 折算差设置列表插件
 */
public class ConvertDifferenceListPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener {

	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(ConvertDiffMainPagePlugin.class);

	/**
	 * Page-cache key for the id of the last selected template node. It is passed as "template_id"
	 * to the forms opened for new and existing records, and findCacheNode reads it to restore
	 * focus after the tree is rebuilt.
	 */
	private static final String NODE_SELECT_TEMPID = "templateselectedNodeId";
	/**
	 * Control key of the template tree, also used as the page-cache key under which buildLeftTree
	 * stores the TreeModel that searchMember and click read back.
	 */
	private static final String treeview_template = "treeviewap";
	/**
	 * Id of the "不区分模板" node that initLeftTree inserts as the root's first child; getDataFilter
	 * maps it to records with no template attached.
	 */
	private static final String NOTEMPLATEID = "NOTEMPLATEID123456";
	/**
	 * Page-cache key for the JSON list of node ids that matched the last search; a null value
	 * makes click() ask the user to search first.
	 */
	private static final String SEARCH_LIST_TEMP = "templist";
	/**
	 * Page-cache key for the cursor into the search list, stored as a decimal string such as "0".
	 */
	private static final String TREEFOCUS_TEMP = "tempfocus";

	/**
	 * Action id of the close callback attached to the main page that closedCallBack opens after a
	 * new record's basic info is entered.
	 */
	private static  String NEWCLOSECALLBACK = "new_closecallback";

	/**
	 * Wires the up/down vector buttons, the template tree's node clicks and the search box's Enter
	 * key to this plugin. Non-empty search text is lowercased and trimmed before matching, so "
	 * AbC " searches for "abc".
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		addClickListeners("vectorap_up", "vectorap_down");
		TreeView tree = this.getControl(treeview_template);
		tree.addTreeNodeClickListener(this);

		Search search = this.getControl("searchap");
		search.addEnterListener(event -> {
			if (null == event.getText() || "".equals(event.getText())) {
				// 成员输入为空时，清空搜索结果缓存
				this.getPageCache().put(SEARCH_LIST_TEMP, null);
				this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
				return;
			}
			// 进行模糊查询
			this.searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim());
		});
	}

	/**
	 * Does a case-insensitive substring match of the text against the names of every node under
	 * the root of the cached tree model. It returns silently when no model has been cached, which
	 * happens before buildLeftTree has run with a non-empty tree.
	 */
	private void searchMember(String text) {
		List<String> list = new ArrayList(10);
		TreeView treeView = this.getControl(treeview_template);
		TreeModel<? extends AbstractTreeNode<Object>> treeModel = TreeModel.toTreeModel(this.getPageCache(), treeview_template);
		if(treeModel == null) {
			return;
		}
		ITreeNode<?> root = treeModel.getRoot();
		List<? extends AbstractTreeNode<Object>> lists = treeModel.seekAllChildrenIf(root.getId(), (candidate) -> {
			return candidate.getName().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH));
		});

		for (AbstractTreeNode<Object> node : lists) {
			list.add(node.getId());
		}

		// On a hit, the whole id list and cursor 0 are cached so the vector buttons can move on.
		// For example, with matches [A, B, C], A is focused and pressing down moves to B at index
		// 1.
		if (list.size() > 0) {
			// -- 缓存列表数据和当前点，并默认选中第一个
			this.getPageCache().put(SEARCH_LIST_TEMP, SerializationUtils.toJsonString(list));
			this.getPageCache().put(TREEFOCUS_TEMP, "0");

			String focusnode =  list.get(0);
			ITreeNode<Object> parent = ((AbstractTreeNode) treeModel.searchByNodeId(focusnode)).getParent();
			String parentId = parent == null ? null : parent.getId();
			// Focusing alone does not run the click handler, so the explicit treeNodeClick that
			// follows is what caches the node id and refreshes the list.
			treeView.focusNode(new TreeNode(parentId, focusnode, ""));
			// 选中之后，触发点击事件，刷新页面
			treeView.treeNodeClick(parentId, focusnode);

			// ****** begin：展开先辈节点 ***** //
			while (parentId != null) {
				// Walks from the focused node's parent up to the top, expanding each ancestor so
				// the focused node is visible. The loop stops at the first node whose parent is
				// null.
				String temp = parentId;
				treeView.expand(temp);

				if (((AbstractTreeNode) treeModel.searchByNodeId(temp)).getParent() == null) {
					break;
				}

				parentId = ((AbstractTreeNode) treeModel.searchByNodeId(temp)).getParent().getId();
			}

			// ****** end：展开先辈节点 ***** //
		} else {
			// When nothing matches, only a tip is shown; any earlier search list and cursor stay
			// in the cache.
			this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "ConvertDifferenceListPlugin_18", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * Applies the user's saved selection for the keys from getDimKeys, then builds the template
	 * tree only when a model value is present.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		refreshBillByUserSelect(this.getDimKeys(), Boolean.FALSE);

		Object modelObj = this.getModel().getValue(getModelSign());
		if(null != modelObj){
			initLeftTree();
		}

	}

	/**
	 * Adds the model/scenario/template filter from getDataFilter and orders rows by number, then
	 * by modify time.
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		QFilter dataFilter = getDataFilter();
		e.getQFilters().add(dataFilter);
		e.setOrderBy("number,modifytime");
	}

	/**
	 * Starts from a model-and-scenario filter and returns it unchanged when the tree has no focus.
	 * For the no-template node it returns the ids of records without a template. For a leaf it
	 * limits records to the node's template ids. For any other node it uses the template ids under
	 * that catalog within the model, and the root also adds the no-template records. The result is
	 * turned into an "id in" set. For example, at the root, 3 records without a template plus 5
	 * with a listed template give an id set of 8.
	 */
	private QFilter getDataFilter() {
		QFilter qm = new QFilter("model", "=", getModelId());
		qm.and(new QFilter("scenario", "=", this.getScenarioId()));

		TreeView treeView = this.getControl(treeview_template);
		String focusNodeId = treeView.getTreeState().getFocusNodeId();
		// 区分模板
		if(StringUtils.isNotEmpty(focusNodeId)) {
			// The tree is read from the serialized copy that initLeftTree put under "treecache",
			// not from the tree control.
			String treeCache = getPageCache().get("treecache");
			TemplateTreeNode treeRoot  = (TemplateTreeNode)deSerializedBytes(treeCache);

			if(NOTEMPLATEID.equals(focusNodeId)){
				return new QFilter("id", "in", getNotemplate(qm));
			}

			TemplateTreeNode selectedNode = this.findFocusNode(focusNodeId, treeRoot);
			// If the focus id is not found in the cached tree, the method falls through and
			// returns the plain model-and-scenario filter.
			if (null != selectedNode){
				Set<Object> allIds = new HashSet<Object>();
				boolean isLeaf = selectedNode.isLeaf();
				if(isLeaf) {
					List<Long> templateIds = TemplateUtil.getTemplateIds(Long.valueOf(focusNodeId));
					qm.and(new QFilter("multitemplate.fbasedataid", "in", templateIds));
				}else {

					// Only the node numbered "root" (any case) also pulls in records that have no
					// template, so the "全部" view shows every record.
					if(selectedNode.getNumber().toLowerCase(Locale.ENGLISH).equals("root")) {
						allIds.addAll(getNotemplate(qm));
					}

					List<Long> templateIds = TemplateUtil.getTemplateIds(getModelId(), Long.valueOf(focusNodeId));
					qm.and(new QFilter("multitemplate.fbasedataid", "in", templateIds));
				}
				// Only the keys of the returned map, which are record ids, are used. A record
				// matches when any of its template entries is in the id list.
				Set<Object> ids = BusinessDataServiceHelper.loadFromCache("bcm_convertdiffentity", "id", qm.toArray()).keySet();
				allIds.addAll(ids);
				return new QFilter("id", "in", allIds);

			}

		}
		return qm;

	}

	/**
	 * The query yields one row per record and template pair, and a record with no template comes
	 * back with template id 0. Only those rows are kept, so record 10 with no templates gives row
	 * (10, 0) and 10 is added.
	 */
	private Set<Object>  getNotemplate(QFilter qm) {
		Set<Object> ids = new HashSet<>();
		DynamicObjectCollection dc = QueryServiceHelper.query("bcm_convertdiffentity","id,multitemplate.fbasedataid", qm.toArray());
		if(dc != null) {
			for (DynamicObject dynamicObject : dc) {
				long id = dynamicObject.getLong("id");
				long mid = dynamicObject.getLong("multitemplate.fbasedataid");
				if(mid == 0) {
					ids.add(id);
				}
			}
		}
		return ids;
	}

	/**
	 * Depth-first search of the cached tree by node id. It returns the first node whose id equals
	 * focusNodeId, or null when no node in that subtree matches.
	 */
	private TemplateTreeNode findFocusNode(String focusNodeId, TemplateTreeNode treenode) {
		String id = treenode.getId();
		if (focusNodeId.equals(id)) {
			return treenode;
		}
		List<ITreeNode<Object>> subList = treenode.getChildren();
		if (subList != null && !subList.isEmpty()) {
			for (ITreeNode<Object> childNode : subList) {
				TemplateTreeNode found = this.findFocusNode(focusNodeId, (TemplateTreeNode) childNode);
				if (found != null) {
					return found;
				}
			}
		} else {
			return null;
		}
		return null;
	}

	/**
	 * Changing "showtmptype" rebuilds the tree. A model or scenario change that resolves to an F7
	 * id rebuilds the tree and list. A change that resolves to no id writes back the value cached
	 * under KEY_MODEL_ID or KEY_SCENARIO_ID, so a cleared selection reverts.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		super.propertyChanged(e);

		String key = e.getProperty().getName();
		if ("showtmptype".equals(key)) {
			initLeftTree();

		} else if ("model".equals(key)) {
			String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
			if(null != modelId){
				propertyChangedModelUse(getDimKeys());
				initLeftTree();
				refreshBillList();
			}else{
				getModel().setValue("model",getPageCache().get("KEY_MODEL_ID"));
			}
		}else if ("scenario".equals(key)) {
			String scenarioId = UserSelectUtil.getF7SelectId(getView(), "scenario");
			if(null != scenarioId){
				initLeftTree();
				refreshBillList();
				savetUserSelectWhenOtherChange("scenario", new UserSelectModel());
				// Caching the new scenario id is what lets a later cleared scenario revert to it
				// in the branch below.
				getPageCache().put("KEY_SCENARIO_ID", scenarioId);
			}else{
				getModel().setValue("scenario",getPageCache().get("KEY_SCENARIO_ID"));
			}
		}
	}

	/**
	 * Dispatches toolbar items. Refresh and copy also refresh the bill list so new or changed rows
	 * show up.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		String key = evt.getItemKey();
		switch (key) {
		case "bar_new":
			newConvertDiff();
			break;
		case "bar_refresh":
			refreshTree();
			refreshBillList();
			break;
		case "bar_enable":
			enable();
			break;
		case "bar_disable":
			disable();
			break;
		case "bar_delete":
			delete();
			break;
		case "bar_copy":
			copy();
			refreshBillList();
			break;
		case "bar_export":
			// Export covers only the selected rows. Any failure is logged as a failed export and
			// rethrown as a KDBizException carrying the original message.
			try{
				BillList billList = (BillList) this.getControl("billlistap");
				ListSelectedRowCollection selectedRows = billList.getSelectedRows();
				if(!selectedRows.isEmpty()){
					Set<Object> set = new HashSet<>();
					for(ListSelectedRow row:selectedRows){
						set.add(row.getPrimaryKeyValue());
					}
					exportData("bcm_convertdiffentity", new QFilter("id","in",set).toArray(),ResManager.loadKDString("折算差设置导出","ConvertDifferenceListPlugin_47","fi-bcm-formplugin",new Object[0]) );
					writeOperationLog(OpItemEnum.EXPORT.getName(), ResultStatusEnum.SUCCESS.getName());
				}else{
					this.getView().showTipNotification(ResManager.loadKDString("请选择记录。", "ConvertDifferenceListPlugin_19", "fi-bcm-formplugin", new Object[0]));
					break;
				}
			}catch (Exception e){
				writeOperationLog(OpItemEnum.EXPORT.getName(), ResultStatusEnum.FAIL.getName());
				throw new KDBizException(e.getMessage());
			}
			break;
		case "bar_import":
			// The last argument, "ConvertDiffImportPlugin", is the action id that closedCallBack
			// matches to show the import-success tip and refresh the list.
			writeOperationLog(OpItemEnum.IMPORT.getName(), ResultStatusEnum.SUCCESS.getName());
			invokeOperation("bcm_convertdiffentity", "kd.fi.bcm.formplugin.convertdifference.ConvertDiffImportPlugin",
					ResManager.loadKDString("折算差", "ConvertDifferenceListPlugin_20", "fi-bcm-formplugin", new Object[0]), "ConvertDiffImportPlugin");
			break;
		default:
			break;
		}
	}

	/**
	 * Builds copies of the selected records in a new transaction. Any exception logs each selected
	 * record as a failed copy, marks the transaction for rollback and rethrows the message. The
	 * records are loaded twice: selected is used only for the log entries, and records for
	 * cloning.
	 */
	private void copy() {
		DynamicObject[] selected = getSelectedData();
		try(TXHandle txHandle = TX.requiresNew()){
			try {
				DynamicObject[] records = getSelectedRecords(ResManager.loadKDString("请选择要复制的记录。", "ConvertDifferenceListPlugin_21", "fi-bcm-formplugin", new Object[0]));
				if (null != records) {
					DynamicObject[] copyDy = new DynamicObject[records.length];
					for (int i = 0; i < records.length; i++) {
						// Edits are made on clones, so the loaded records themselves are not
						// changed.
						copyDy[i] = (DynamicObject) OrmUtils.clone(records[i], false, true);
					}
					records = copyDy;
					for (DynamicObject obj : records) {
						// A number from the code rule is used when one exists. Otherwise "copy" is
						// appended: a 60-character number becomes its first 55 characters plus
						// "copy" (59 characters), and a 56-character number is not cut and becomes
						// 60.
						String codeRuleNumber = CodeRuleUtil.getCodeRuleNumber("bcm_convertdiffentity", "createtime");
						if (codeRuleNumber == null) {
							obj.set("number", obj.getString("number").length() > 56 ? obj.getString("number").substring(0, 55) + "copy" : obj.getString("number") + "copy");
						} else {
							obj.set("number", codeRuleNumber);
						}
						// The copy's name comes from CreateCopyNameUtil, which is given the same
						// entity and a filter on the current model.
						obj.set("name", new LocaleString(CreateCopyNameUtil.createCopyName(obj.getString("name"), "copy",
								"bcm_convertdiffentity", new QFBuilder("model", "=", getValue("model_id")))));
						// Copies are saved disabled; enable() and disable() treat "1" as enabled
						// and "0" as disabled.
						obj.set("status", "0");
					}
					for (DynamicObject datum : selected) {
						writeOperationLog(OpItemEnum.COPY.getName(),datum.getString("number"), datum.getString("name"), ResultStatusEnum.SUCCESS.getName());
					}

					SaveServiceHelper.save(records);
				}
			} catch (Exception ex) {
				for (DynamicObject datum : selected) {
					writeOperationLog(OpItemEnum.COPY.getName(),datum.getString("number"), datum.getString("name"), ResultStatusEnum.FAIL.getName());
				}
				txHandle.markRollback();
				throw new KDBizException(ex.getMessage());
			}
		}
	}

	/**
	 * Returns null when no row is selected, showing the message only when it is non-empty.
	 * Otherwise it loads the full records for the selected primary keys.
	 */
	private DynamicObject[] getSelectedRecords(String noSelectedMsg) {
		BillList billList = (BillList) getView().getControl("billlistap");
		if (billList.getSelectedRows().isEmpty()) {
			if (StringUtils.isNotEmpty(noSelectedMsg)) {
				getView().showTipNotification(noSelectedMsg);
			}
			return null;
		} else {
			return BusinessDataServiceHelper.load(billList.getSelectedRows().getPrimaryKeyValues(),
					billList.getEntityType());
		}
	}

	/**
	 * Only asks for confirmation; the deletion itself happens in confirmCallBack, whose id must
	 * match the "comfirm_delete" string used here.
	 */
	private void delete() {
		BillList billList = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if (selectedRows == null || selectedRows.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "ConvertDifferenceListPlugin_33", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		this.getView().showConfirm(String.format(ResManager.loadKDString("已选择%s条，是否删除选择的数据？", "ConvertDifferenceListPlugin_34", "fi-bcm-formplugin", new Object[0]), selectedRows.size()), MessageBoxOptions.YesNo,
				new ConfirmCallBackListener("comfirm_delete", this));

	}

	/**
	 * After a yes answer, the selected records are loaded and logged one by one. All selected ids
	 * are then deleted in one call and the list is refreshed.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		int result = mbce.getResult().getValue();
		// 6 表示用户点击了“是”
		if ("comfirm_delete".equals(callBackId) && result == 6) {
			DynamicObject[] data = getSelectedData();
			for (DynamicObject datum : data) {
				writeOperationLog(OpItemEnum.DELETE.getName(),datum.getString("number"), datum.getString("name"), ResultStatusEnum.SUCCESS.getName());
			}
			DeleteServiceHelper.delete("bcm_convertdiffentity", new QFBuilder("id", "in", this.getSelectedRowIds().toArray()).toArray());
			refreshBillList();
		}

	}

	private Set<Object> getSelectedRowIds() {
		Set<Object> set = new HashSet<>(10);
		BillList billList = (BillList) this.getView().getControl("billlistap");
		for (ListSelectedRow row : billList.getSelectedRows()) {
			set.add(row.getPrimaryKeyValue());
		}
		return set;
	}

	/**
	 * Cancels the default hyperlink handling and opens the record in the main page. The page id is
	 * this list's page id followed by the row key, for example "abc" + 123 → "abc123", so clicking
	 * the same row again activates the tab that is already open.
	 */
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);

		args.setCancel(true);
		BillList list = (BillList) args.getHyperLinkClickEvent().getSource();

		// 若同一成员已打开分页签，则显示已打开分页签;否则新打开一个分页签。
		IFormView mainPageView = this.getView().getMainView();
		String pageId = this.getView().getPageId() + list.getFocusRowPkId().toString();
		IFormView parentView = this.getView().getParentView();
		if (mainPageView != null && mainPageView.getView(pageId) != null) {
			IFormView childFormView = mainPageView.getView(pageId);
			childFormView.activate();
			getView().sendFormAction(childFormView);
		} else {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			formShowParameter.setFormId("bcm_convertdiffmainpage");
			formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
			formShowParameter.setCustomParam("KEY_SCENARIO_ID", getScenarioId());
			formShowParameter.setCustomParam("pkid", list.getFocusRowPkId().toString());
			formShowParameter.setCustomParam("type", "edit");

			// The record's template ids are wrapped as MultiTemplateModel objects and passed
			// serialized under "temp", matching what closedCallBack passes for new records.
			DynamicObject conv = BusinessDataServiceHelper.loadSingle(list.getFocusRowPkId(),"bcm_convertdiffentity","multitemplate");
			ArrayList<MultiTemplateModel> templs = new ArrayList<>();
			for (DynamicObject templateObj : conv.getDynamicObjectCollection("multitemplate")) {
				templs.add(new MultiTemplateModel(Long.valueOf(templateObj.getLong("fbasedataid.id"))));
			}
			formShowParameter.setCustomParam("temp", this.toByteSerialized(templs));

			formShowParameter.setCaption(ResManager.loadKDString("折算差基本信息", "ConvertDifferenceListPlugin_36", "fi-bcm-formplugin", new Object[0]));
			formShowParameter.setCustomParam("template_id", this.getPageCache().get(NODE_SELECT_TEMPID));
			CloseCallBack cb = new CloseCallBack(this, "bcm_convertdiffmainpage");
			formShowParameter.setCloseCallBack(cb);
			formShowParameter.setPageId(pageId);
			// With a parent view, the form is shown through that view and its pending actions are
			// sent to it; otherwise this view shows the form itself.
			if (parentView != null) {
				formShowParameter.setParentPageId(parentView.getPageId());
				formShowParameter.setParentFormId(parentView.getEntityId());

				parentView.showForm(formShowParameter);
				getView().sendFormAction(parentView);
			} else {
				this.getView().showForm(formShowParameter);
			}

		}

		// The lookup log entry uses the first selected record's number and name.
		DynamicObject[] data = getSelectedData();

		writeOperationLog(OpItemEnum.LOOKUP.getName(),data[0].getString("number"), data[0].getString("name"), ResultStatusEnum.SUCCESS.getName());
	}

	/**
	 * Selected records already at status "0" are collected into skipped and left unchanged. The
	 * others get status "0", the current user as modifier and the current time, and only those are
	 * saved. A log entry is written for every selected record, skipped ones included.
	 */
	private void disable() {

		DynamicObject[] con = getSelectedData();
		if (con.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "ConvertDifferenceListPlugin_33", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		StringBuilder skipped = new StringBuilder();

		ArrayList<DynamicObject> data = new ArrayList<>();
		for (DynamicObject dynamicObject : con) {
			if ("0".equals(dynamicObject.getString("status"))) {
				skipped.append('[').append(dynamicObject.getString("name")).append(']');
			} else {
				dynamicObject.set("status", "0");
				dynamicObject.set("modifier", RequestContext.get().getUserId());
				dynamicObject.set("modifytime", new Date());
				data.add(dynamicObject);
			}
		}
		SaveServiceHelper.save(data.toArray(new DynamicObject[0]));

		for (DynamicObject dynamicObject : con) {
			writeOperationLog(OpItemEnum.DISABLE.getName(),dynamicObject.getString("number"), dynamicObject.getString("name"), ResultStatusEnum.SUCCESS.getName());
		}

		this.getView().showSuccessNotification(
				ResManager.loadKDString("禁用成功。", "ConvertDifferenceListPlugin_37", "fi-bcm-formplugin", new Object[0]));

		refreshBillList();
	}

	/**
	 * Mirror of disable(): records already at "1" are skipped, the rest are set to "1" with the
	 * modifier and time stamped, and then saved and logged.
	 */
	private void enable() {

		DynamicObject[] con = getSelectedData();
		if (con.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "ConvertDifferenceListPlugin_33", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		StringBuilder skipped = new StringBuilder();

		ArrayList<DynamicObject> data = new ArrayList<>();
		for (DynamicObject dynamicObject : con) {
			if ("1".equals(dynamicObject.getString("status"))) {
				skipped.append('[').append(dynamicObject.getString("name")).append(']');
			} else {
				dynamicObject.set("status", "1");
				dynamicObject.set("modifier", RequestContext.get().getUserId());
				dynamicObject.set("modifytime", new Date());
				data.add(dynamicObject);
			}
		}
		SaveServiceHelper.save(data.toArray(new DynamicObject[0]));

		for (DynamicObject dynamicObject : con) {
			writeOperationLog(OpItemEnum.ENABLE.getName(),dynamicObject.getString("number"), dynamicObject.getString("name"), ResultStatusEnum.SUCCESS.getName());
		}

		this.getView().showSuccessNotification(
				ResManager.loadKDString("启用成功。", "ConvertDifferenceListPlugin_38", "fi-bcm-formplugin", new Object[0]));

		refreshBillList();
	}

	/**
	 * Loads the full records for all selected primary keys. A null load result becomes an empty
	 * array, so callers can test length instead of null.
	 */
	private DynamicObject[] getSelectedData() {

		BillList list = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection lsc = list.getSelectedRows();
		ArrayList<Object> selectedIds = new ArrayList<>(10);
		for (ListSelectedRow lr : lsc) {
			selectedIds.add(lr.getPrimaryKeyValue());
		}
		// 批量加载成员
		DynamicObject[] con = BusinessDataServiceHelper.load(selectedIds.toArray(),
				EntityMetadataCache.getDataEntityType("bcm_convertdiffentity"));

		if (con == null) {
			con = new DynamicObject[0];
		}
		return con;
	}

	/**
	 * Steps the cached search cursor up or down, then focuses, clicks and reveals that node just
	 * as searchMember does. With 3 matches and the cursor at 2, pressing down only shows the "last
	 * item" tip; at 0, pressing up only shows the "first item" tip.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Vector) evt.getSource()).getKey();
		if ("vectorap_up".equals(key) || "vectorap_down".equals(key)) {
			int rowCount = 0;
			TreeView treeView = this.getControl(treeview_template);
			TreeModel treeModel = TreeModel.toTreeModel(this.getPageCache(), treeview_template);
			String rowcache = this.getPageCache().get(SEARCH_LIST_TEMP);
			String count = this.getPageCache().get(TREEFOCUS_TEMP);
			if (null != count) {
				rowCount = Integer.parseInt(count);
			}

			if (null == rowcache) {
				this.getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "ConvertDifferenceListPlugin_39", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			// The list was cached as strings in searchMember, and String.valueOf below yields the
			// node id whichever element type the deserialized list holds.
			List<Long> rowList = SerializationUtils.fromJsonString(rowcache, List.class);
			if ("vectorap_up".equals(key)) {
				// 判断目前第几行
				if (0 == rowCount) {
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "ConvertDifferenceListPlugin_40", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				rowCount--;
			} else if ("vectorap_down".equals(key)) {
				if (rowList.size() - 1 == rowCount) {
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "ConvertDifferenceListPlugin_41", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				rowCount++;
			}
			String focusnode = String.valueOf(rowList.get(rowCount));
			// The new cursor is saved before focusing, so the next press starts from it.
			this.getPageCache().put(TREEFOCUS_TEMP, String.valueOf(rowCount));

			ITreeNode<Object> parent = treeModel.searchByNodeId(focusnode).getParent();
			String parentId = parent == null ? null : parent.getId();
			treeView.focusNode(new TreeNode(parentId, focusnode, ""));
			// 选中之后，触发点击事件，刷新页面
			treeView.treeNodeClick(parentId, focusnode);

			// ****** begin：展开先辈节点 ***** //
			while (parentId != null) {
				String temp = parentId;
				treeView.expand(temp);

				if (((AbstractTreeNode) treeModel.searchByNodeId(temp)).getParent() == null) {
					break;
				}

				parentId = ((AbstractTreeNode) treeModel.searchByNodeId(temp)).getParent().getId();
			}
		}
		// ****** end：展开先辈节点 ***** //
	}

	/**
	 * Fills the "multitemplatetext" column by loading the row's template entries and joining their
	 * names with ';'. Templates A and B give "A;B", because the trailing separator is cut off.
	 * When no template has a name to append, no format value is set. A load is made for each row
	 * formatted.
	 */
	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);

		String key = ((AbstractColumnDesc) e.getSource()).getKey();
		// 模板显示文本
		if ("multitemplatetext".equals(key)) {
			DynamicObject rowData = e.getRowData();
			long id = rowData.getLong("id");
			DynamicObject conEntity = BusinessDataServiceHelper.loadSingle("bcm_convertdiffentity","multitemplate",new QFilter("id","=",id).toArray());
			DynamicObjectCollection dc = conEntity.getDynamicObjectCollection("multitemplate");
			StringBuilder names = new StringBuilder();
			if (dc != null) {
				for (DynamicObject dynamicObject : dc) {
					DynamicObject tpldy = dynamicObject.getDynamicObject("fbasedataid");
					if(tpldy != null) {
						names.append(tpldy.getString("name"));
						names.append(';');
					}
				}
			}
			if (names.length() > 0) {
				e.setFormatValue(names.substring(0, names.length() - 1));
			}
		}

	}

	private void newConvertDiff() {
		// 体系选择检查
		if (getModelId() == 0L){
			// A new record needs both a model and a scenario, each read as an id where 0 means
			// none.
			this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "ConvertDifferenceListPlugin_42","fi-bcm-formplugin",new Object[] {}));
			return;
		}

		if (getScenarioId() == 0L){
			this.getView().showTipNotification(ResManager.loadKDString("请选择情景", "ConvertDifferenceListPlugin_43","fi-bcm-formplugin",new Object[] {}));
			return;
		}

		// Opens the basic-info form as a modal. Its close callback, with action id
		// "bcm_convertdiffinfo", continues in closedCallBack, which opens the main page.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setFormId("bcm_convertdiffinfo");
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		formShowParameter.setCustomParam("KEY_SCENARIO_ID", getScenarioId());
		String tpid = this.getPageCache().get(NODE_SELECT_TEMPID);
		formShowParameter.setCustomParam("template_id", tpid);
		formShowParameter.setCaption(ResManager.loadKDString("折算差基本信息", "ConvertDifferenceListPlugin_36", "fi-bcm-formplugin", new Object[0]));

		CloseCallBack cb = new CloseCallBack(this, "bcm_convertdiffinfo");
		formShowParameter.setCloseCallBack(cb);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Returns 0 when no scenario is chosen; newConvertDiff relies on this to block creation.
	 */
	private long getScenarioId() {
		DynamicObject d = this.getModel().getDataEntity().getDynamicObject("scenario");
		return d == null ? 0 : d.getLong("id");
	}

	private void refreshTree() {
		initLeftTree();
	}

	private void refreshBillList() {
		BillList billList = (BillList) this.getView().getControl("billlistap");
		billList.clearSelection();
		billList.refresh();
	}

	/**
	 * Ignores clicks with an empty id. Otherwise it caches the node id and refreshes the list,
	 * which runs setFilter against the newly focused node.
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent event) {
		String selectedNodeId = (String) event.getNodeId();
		if (selectedNodeId.isEmpty()) {
			return;
		}
		this.treeNodeClickCache(selectedNodeId);
		this.refreshBillList();
	}

	private void treeNodeClickCache(String selectedNodeId) {
		// 缓存选中的模板节点
		this.getPageCache().put(NODE_SELECT_TEMPID, selectedNodeId);

	}

	/**
	 * Needs both a model and a scenario. It builds the catalog and template tree with templates
	 * limited to this model, usage "1", status "1" and a template type other than MSN, and drops
	 * those outside the scenario's range via setScenarioFilte. It then inserts the no-template
	 * node first, renders the tree and caches the serialized root for getDataFilter.
	 */
	private void initLeftTree() {
		if(isNoModel()) {
			return;
		}
		if (isNoScenario()) {
			return;
		}

		long modelid = this.getModelId();
		DynamicObjectCollection rootNodeList = this.getTempTreeListCollection(modelid);

		TemplateTreeNode root = new TemplateTreeNode("root", ResManager.loadKDString("全部", "ConvertDifferenceListPlugin_44", "fi-bcm-formplugin", new Object[0]));
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("model","=",modelid);
		qfBuilder.add("usage","=","1");
		qfBuilder.add("templatetype","!=",TemplateTypeEnum.MSN.getType()+"");
		qfBuilder.add("status","=","1");
		String showType = (String)this.getModel().getValue("showtmptype");
		root = TreeBuilder.getTemplateTreeNew(rootNodeList, root, qfBuilder::toArray, showType, this::setScenarioFilte);
		TemplateTreeNode child = new TemplateTreeNode(NOTEMPLATEID, ResManager.loadKDString("不区分模板", "ConvertDifferenceListPlugin_45", "fi-bcm-formplugin", new Object[0]),"TemplateNone",false);
		child.setParent(root);
		root.getChildren().add(0, child);
		// 树加载时，默认打开根节点
		root.SetIsOpened(true);
		// 左树加载
		this.buildLeftTree(root);

		// getDataFilter deserializes this copy to tell leaf, root and catalog nodes apart, so it
		// has to be refreshed whenever the tree is rebuilt.
		this.getPageCache().put("treecache", toByteSerialized(root));

	}


	/**
	 * 过滤掉不在当前情景适用范围内的模板
	 * @param templateColls
	 */
	private void setScenarioFilte(DynamicObjectCollection templateColls){
		// The ids of all candidate templates are checked together, and those outside the current
		// scenario's member range go into notInSet.
		ArrayList<Object> ids = new ArrayList<Object>();
		for (DynamicObject dynamicObject : templateColls) {
			ids.add(dynamicObject.getLong("id"));
		}
		// initLeftTree checks isNoScenario first, so a scenario is set whenever this runs from
		// there.
		Long scenarioId = getModel().getDataEntity().getDynamicObject("scenario").getLong("id");
		List<TemplateModel> templist = TemplateRangeService.getTemplateModels(ids,false,true);
		Set<Long> notInSet = new HashSet<>();
		for (TemplateModel templateModel : templist) {
			if (!TemplateRangeService.isInnerRange("bcm_scenemembertree",templateModel, scenarioId)) {
				notInSet.add(templateModel.getId());
			}
		}
		// Removal goes through the iterator, editing in place the collection that TreeBuilder
		// passed in.
		Iterator<DynamicObject> it = templateColls.iterator();
		while (it.hasNext()){
			DynamicObject object = it.next();
			long templateId = object.getLong("id");
			if (notInSet.contains(templateId)){
				it.remove();
			}
		}
	}

	/**
	 * Renders the tree in the control. The first pass closes nodes down to depth 999 and the
	 * second reopens depth 0, so the root starts expanded. It then restores focus to the cached
	 * selection, stores that id under NODE_SELECT_TEMPID and caches the tree model for
	 * searchMember and click.
	 */
	private void buildLeftTree(AbstractTreeNode<Object> root) {
		TreeView tree = this.getControl(treeview_template);
		if (root != null) {
			TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel(root);
			TreeNode nodeRoot = treemodel.buildEntryTree(tree);
			nodeRoot.iterate(999, node -> {
				node.setIsOpened(false);
			});
			nodeRoot.iterate(0, node -> {
				node.setIsOpened(true);
			});
			// When the root has no children, focus is not restored and the tree model is not
			// cached.
			if(root.getChildren() == null) {
				return;
			}

			TreeNode selectnode = this.findCacheNode(nodeRoot);
			tree.focusNode(selectnode);
			this.getPageCache().put(NODE_SELECT_TEMPID,selectnode.getId());
			treemodel.ache2page(this.getPageCache(), treeview_template);
		}
	}

	/**
	 * When a node other than the root is cached as selected, this opens every node on the path to
	 * it and returns the last one. Otherwise, or if the id is not found, it returns a TreeNode for
	 * the root with "0" as the first constructor argument.
	 */
	private TreeNode findCacheNode(TreeNode root) {
		String selectNode = null;
		selectNode = getPageCache().get(NODE_SELECT_TEMPID);
		if (null != selectNode && !selectNode.equals(root.getId())) {
			List<TreeNode> childPathNodes = root.getChildPathNodes(selectNode);
			childPathNodes.forEach(node -> node.setIsOpened(true));
			if (!childPathNodes.isEmpty()) {
				return childPathNodes.get(childPathNodes.size() - 1);
			} else {
				return new TreeNode("0", root.getId(), root.getText());
			}
		} else {
			return new TreeNode("0", root.getId(), root.getText());
		}
	}

	/**
	 * Loads the template catalogs ordered by "sequence". With model id 0 no filter is added, so
	 * the model and catalog-type conditions apply only when a model is given.
	 */
	@SuppressWarnings("rawtypes")
	private DynamicObjectCollection getTempTreeListCollection(long modelid) {
		QFBuilder qfBuilder = new QFBuilder();
		if(modelid != 0L){
			qfBuilder.add("model","=",modelid);
			qfBuilder.add(TemplateCatalogTypeEnum.getTemplateCalcog());
		}

		return ReportListUtil.getCollection("bcm_templatecatalog",qfBuilder.toArray(), "sequence");
	}

	/**
	 * Dimension keys whose user selection this page saves and restores; only the scenario is
	 * listed.
	 */
	public List<String> getDimKeys() {
		return Lists.newArrayList("scenario");
	}

	private boolean isNoScenario() {
		return this.getModel().getValue("scenario") == null;
	}

	/**
	 * Shows the "select a model" tip as a side effect when the model is empty, while isNoScenario
	 * returns silently.
	 */
	private boolean isNoModel() {
		boolean isnull = this.getModel().getValue("model") == null;
		if(isnull)
		this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "ConvertDifferenceListPlugin_42","fi-bcm-formplugin",new Object[] {}));
		return isnull;
	}

	/**
	 * When the info form closes with data, its serialized JSON is unpacked into the main-page
	 * parameters: name, number, the template ids as MultiTemplateModel objects, fromchkupid only
	 * when non-zero, isNew true and the current model and scenario ids. The main page then opens
	 * in a new tab. When the import dialog returns data, a success tip is shown and the list is
	 * refreshed.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);

		if ("bcm_convertdiffinfo".equalsIgnoreCase(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
			String jstr =(String)deSerializedBytes((String)closedCallBackEvent.getReturnData());

			Map<String, Object> param = new HashMap<>();
			param.put("baseinfo", jstr);
			JSONObject jo = JSON.parseObject(jstr);
			param.put("name",jo.get("name"));
			param.put("number",jo.get("number"));
			param.put("isNew", true);
			ArrayList<MultiTemplateModel> templs = new ArrayList<>();
			for (Object multitemplate : jo.getJSONArray("multitemplate")) {
				templs.add(new MultiTemplateModel((Long)multitemplate));
			}
			param.put("temp", this.toByteSerialized(templs));

			long fromchkupid = jo.getLongValue("fromchkupid");
			if(fromchkupid != 0){
				param.put("fromchkupid", jo.getLongValue("fromchkupid"));
			}

			param.put("KEY_MODEL_ID", getModelId());
			param.put("KEY_SCENARIO_ID", getScenarioId());
			CloseCallBack callBack = new CloseCallBack(this, NEWCLOSECALLBACK);
			this.showFormParameter("bcm_convertdiffmainpage", param, ShowType.MainNewTabPage, callBack);

		}

		if("ConvertDiffImportPlugin".equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null){
			this.getView().showSuccessNotification(ResManager.loadKDString("导入成功", "ConvertDifferenceListPlugin_46", "fi-bcm-formplugin", new Object[0]));
			refreshBillList();
		}

	}

	/**
	 * Opens the form with the given parameters and show type; the close callback is set only when
	 * one is passed.
	 */
	private void showFormParameter(String entity, Map<String, Object> params, ShowType showType, CloseCallBack callBack) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(showType);
		formShowParameter.setFormId(entity);
		formShowParameter.setCustomParams(params);
		if (callBack != null) {
			formShowParameter.setCloseCallBack(callBack);
		}

		this.getView().showForm(formShowParameter);
	}


}
