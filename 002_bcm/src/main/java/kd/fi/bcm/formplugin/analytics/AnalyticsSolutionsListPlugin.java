/*
 * Lists the analytics solutions of one model in the "solutionslist" entry grid and lets the user
 * pick one for the parent form, open one for editing, or delete several. afterCreateNewData takes
 * the model from the show parameter. buildAllData then queries the visible solutions and hands
 * them to setSoluListInfo, which drops rows the user's permission class forbids, resolves user
 * names and rewrites the grid. Deleting runs in two steps: deleteSolution asks for confirmation,
 * and confirmCallBack does the work once the user answers Yes. Closing the edit form, changing the
 * model field and a successful delete each rebuild the list from the database.
 */
package kd.fi.bcm.formplugin.analytics;

import java.text.SimpleDateFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.AnalyticsSolutionScopeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class AnalyticsSolutionsListPlugin extends AbstractBaseListPlugin {
	private final static WatchLogger log = BcmLogFactory.getWatchLogInstance(AnalyticsSolutionsListPlugin.class);
	/**
	 * Page-cache key under which afterCreateNewData stores the model id taken from the "model"
	 * show parameter.
	 */
	private static final String modelCacheKey = "KEY_MODEL_ID";
	private static final String BTN_CANCEL = "btn_cancel";
	private static final String BTN_CHANGE = "btn_change";
	private static final String BTN_DELETE = "btn_delete";

	/**
	 * These localized fragments are joined by writeDelLog into the operation log entry for each
	 * deleted solution.
	 */
	private String getOperationStstusDelete() {
		return ResManager.loadKDString("删除", "AnalyticsSolutionsListPlugin_7", "fi-bcm-formplugin", new Object[0]);
	}

	private String getOperationStstusSuccess() {
		return ResManager.loadKDString("成功", "AnalyticsSolutionsListPlugin_8", "fi-bcm-formplugin", new Object[0]);
	}

	private String getOperationStstusDeleteCase() {
		return ResManager.loadKDString("删除方案", "AnalyticsSolutionsListPlugin_9", "fi-bcm-formplugin", new Object[0]);
	}

	/**
	 * 初始化控件注册事件方法
	 */
	@Override
	public void initialize() {
		super.initialize();
		// Hyperlink clicks on grid rows go to hyperLinkClick, which opens that row's solution for
		// editing.
		addItemClickListeners("toolbarap");
		EntryGrid eg = this.getView().getControl("solutionslist");
		eg.addHyperClickListener(this::hyperLinkClick);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// These keys are matched in click, where cancel, change and delete each take their own
		// branch.
		this.addClickListeners(new String[] { BTN_CANCEL, BTN_CHANGE, BTN_DELETE });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		//获取模型ID
		String modelId = this.getView().getFormShowParameter().getCustomParam("model").toString();
		// The model is set inside beginInit/endInit and the changed flag is cleared, so the form
		// does not start out as modified; buildAllData reads the value back from this field.
		this.getModel().beginInit();
		this.getModel().setValue("model", modelId);
		//缓存模型ID到页面
		this.getPageCache().put(modelCacheKey, modelId);
		this.getModel().setDataChanged(false);
		this.getModel().endInit();
		//构建全部数据
		buildAllData();
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if (BTN_CANCEL.equals(key)) {
			this.getView().close();
		}
		if (BTN_CHANGE.equals(key)) {
			//获取实体实例
			EntryGrid eg = this.getView().getControl("solutionslist");
			int selectRows[] = eg.getSelectRows();
			// Exactly one row must be selected; no selection or several selected rows only show a
			// tip.
			if (selectRows.length == 1) {
				DynamicObject selectRowObj = this.getModel().getEntryEntity("solutionslist").get(selectRows[0]);
				// The model field holds the loaded model object, whose id and number are passed up
				// to the parent's show parameters before this form closes.
				Object obj = this.getModel().getValue("model");
				DynamicObject md = (DynamicObject) obj;
				//设置参数
				this.getView().getParentView().getFormShowParameter().setCustomParam("model", md.get("id"));
				//往前台设置数据
				this.getView().getParentView().getFormShowParameter().setCustomParam("modelNumber", md.get("number"));
				// The parent receives the selected solution id as return data, and also the full
				// solution record, loaded again and serialized to bytes, as the "solutionSerial"
				// parameter.
				this.getView().returnDataToParent(selectRowObj.getLong("id"));
				DynamicObject solution = BusinessDataServiceHelper.loadSingle(selectRowObj.getLong("id"), "bcm_analyticssoluentry");
				this.getView().getParentView().getFormShowParameter().setCustomParam("solutionSerial", toByteSerialized(solution));
				this.getView().close();
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("请选择一个方案。", "AnalyticsSolutionsListPlugin_1", "fi-bcm-formplugin", new Object[0]));
			}

		}
		if (BTN_DELETE.equals(key)) {
			deleteSolution();
		}
	}

	/**
	 * 点击删除按钮后信息确认和取消的回调方法
	 */
	private void deleteSolution() {
		EntryGrid eg = this.getView().getControl("solutionslist");
		int selectRows[] = eg.getSelectRows();
		// An empty selection shows a tip without asking; otherwise the delete waits for the
		// confirm answer, matched by the BTN_DELETE callback id.
		if (selectRows.length > 0) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(BTN_DELETE);
			this.getView().showConfirm(ResManager.loadKDString("确认要删除选中的方案吗？", "AnalyticsSolutionsListPlugin_2", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的方案。", "AnalyticsSolutionsListPlugin_3", "fi-bcm-formplugin", new Object[0]));
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Only a Yes answer proceeds, and the selected rows are read again at answer time.
		if (BTN_DELETE.equals(callBackId)) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				EntryGrid eg = this.getView().getControl("solutionslist");
				int selectRows[] = eg.getSelectRows();
				Object delIds[] = new Object[selectRows.length];
				int j = 0;
				//校验方案ID是否为当期使用方案ID
				Long currentUseSolutionId = (Long) this.getView().getFormShowParameter().getCustomParam("solutionId");
				if (currentUseSolutionId == null) {
					currentUseSolutionId = 0L;
				}
				for (int i : selectRows) {
					// Indexes beyond the current entry size are skipped; kept ids fill delIds from
					// position 0 upward, counted by j.
					if (i < this.getModel().getEntryEntity("solutionslist").size()) {
						DynamicObject obj = this.getModel().getEntryEntity("solutionslist").get(i);
						long id = obj.getLong("id");
						String solutionName = obj.getString("solutionname");
						// Either check aborts the whole delete rather than skipping the row:
						// selecting rows 0 and 2, where row 2 is the solution in use, shows the
						// tip and row 0 is not deleted either.
						if (id == currentUseSolutionId) {
							this.getView().showTipNotification(ResManager.loadKDString("不可删除当前使用的方案。", "AnalyticsSolutionsListPlugin_4", "fi-bcm-formplugin", new Object[0]));
							return;
						}
						// The default solution is recognized only by its name matching the
						// localized default-solution text.
						if (solutionName.equals(ResManager.loadKDString("默认方案", "AnalyticsSolutionService_7", "fi-bcm-formplugin", new Object[0]))) {
							this.getView().showTipNotification(ResManager.loadKDString("不可删除默认方案。", "AnalyticsSolutionsListPlugin_6", "fi-bcm-formplugin", new Object[0]));
							return;
						}
						delIds[j] = id;
						j++;
					}
				}
				QFilter qFilter = new QFilter("id", "in", delIds);
				// Names are loaded before deleting so the log still has them after the records are
				// gone.
				DynamicObject[] delDoc = BusinessDataServiceHelper.load("bcm_analyticssoluentry", "id,solutionname", new QFilter[]{qFilter});
				DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_analyticssoluentry"), delIds);
				writeDelLog(delDoc);
				this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AnalyticsSolutionsListPlugin_5", "fi-bcm-formplugin", new Object[0]));
				// Reloading from the database removes the deleted rows from the grid.
				buildAllData();
			}
		}
	}

	private void writeDelLog(DynamicObject[] delDoc) {
		for (DynamicObject dy : delDoc) {
			// Each deleted solution gets its own log entry: its localized name followed by the
			// delete and success texts, written under the delete-solution operation name.
			String solutionName = dy.getLocaleString("solutionname").getLocaleValue();
			String log = String.format("%s%s%s", solutionName, getOperationStstusDelete(), getOperationStstusSuccess());
			writeLog(getOperationStstusDeleteCase(), log);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Only the close of the edit form opened in hyperLinkClick, registered with "refreshList",
		// triggers a reload.
		if (closedCallBackEvent.getActionId().equals("refreshList")) {
			buildAllData();
		}
	}

	/**
	 * 方案列表初始化方法
	 */
	private void buildAllData() {
		Object obj = this.getModel().getValue("model");
		DynamicObject md = (DynamicObject) obj;
		// Without a model there is nothing to filter on, so only a tip is shown and the grid keeps
		// its current rows.
		if(md==null){
			this.getView().showTipNotification(ResManager.loadKDString("体系不能为空！", "AnalyticsSolutionsListPlugin_0", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// Rows must belong to the selected model.
		QFilter qf = new QFilter("model", "=", md.get("id"));
		//状态是公共或者创建者是当前登录用户的才显示
		qf.and(new QFilter("scope", "in", new Character[]{'0', '2'}).or(new QFilter("createuserid", "=",getUserId())));
		//方案状态是草稿的不显示
		qf.and(new QFilter("turnstatus","!=","2"));
		QFilter[] memberFilters = {qf};
		// The newest updates come first; setSoluListInfo keeps this order when writing rows.
		DynamicObjectCollection soluList = QueryServiceHelper.query("bcm_analyticssoluentry",
				"id,solutionnumber,solutionname,createuserid,createtime,updateuserid,updatetime,scope,explanation", memberFilters, "updatetime desc");
		setSoluListInfo(soluList);
	}

	/**
	 * 设置方案列表信息值
	 *
	 * @param soluList 查询到的结果集
	 */
	private void setSoluListInfo(DynamicObjectCollection soluList) {
		TableValueSetter values = new TableValueSetter(new String[0]);
		// The formatter is created per call, so this non-thread-safe object is never shared.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		//设置分录列表：权限限制后的分录列表
		setFilterByPermClass(soluList);

		//收集业务实体集合中的所有操作人：创建人和最后更新人，以便一次查询出用户名
		Set<Long> idSet = new HashSet<>(16);
		// Permission filtering has already run, so only kept rows contribute ids; the set drops
		// duplicates, so a user who created and updated solutions, or appears on several rows, is
		// looked up once.
		for (DynamicObject obj : soluList){
			idSet.add(obj.getLong("createuserid"));
			idSet.add(obj.getLong("updateuserid"));
		}
		// A single query fetches all names; an id with no matching user leaves its name cell null.
		DynamicObjectCollection userList = QueryServiceHelper.query("bos_user", "id, name", new QFilter("id", "in", idSet).toArray());
		Map<Long, String> idNameMap = new HashMap<>(16);
		userList.forEach(e -> idNameMap.put(e.getLong("id"), e.getString("name")));

		for (int i = 0; i < soluList.size(); i++) {
			DynamicObject obj = soluList.get(i);
			values.set("solutionname", obj.getString("solutionname"), i);
			values.set("solutionnumber", obj.getString("solutionnumber"), i);
			// The stored scope is parsed as an integer and shown as its enum display name; a
			// non-numeric value would throw NumberFormatException.
			values.set("scope", AnalyticsSolutionScopeEnum.getNameByKey(Integer.parseInt(obj.get("scope").toString())), i);
			values.set("explanation", obj.get("explanation"), i);

			// Name and time of the last update come first, then the creator's name and the
			// creation time.
			values.set("lastusername", idNameMap.get(obj.getLong("updateuserid")), i);
			values.set("lasttime", sdf.format(obj.get("updatetime")), i);

			values.set("username", idNameMap.get(obj.getLong("createuserid")), i);
			values.set("createtime", sdf.format(obj.get("createtime")), i);
			values.set("id", obj.getString("id"), i);
		}
		// The entries are cleared before the batch create, so the list is replaced rather than
		// appended to; row i of the setter becomes grid row i.
		this.getModel().deleteEntryData("solutionslist");
		((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("solutionslist", values);
		// The page index is reset to the first page only when there are rows.
		if (!soluList.isEmpty()){
			// 设置分录列表显示页面
			EntryGrid entryGrid = (EntryGrid)this.getControl("solutionslist");
			entryGrid.setPageIndex(1);
		}
		this.getView().updateView("solutionslist");
	}

	/**
	 * 筛选权限分类集合中有权限记录的方案分录
	 * @param solutionList 权限过滤前的方案集合
	 */
	private void setFilterByPermClass(DynamicObjectCollection solutionList) {
		// Entries are removed in place through the iterator, so the caller's collection shrinks. A
		// solution with no permission class record, or with no class set, is kept.
		Iterator<DynamicObject> solutionIterator = solutionList.iterator();
		while (solutionIterator.hasNext()){
			DynamicObject aSolution = solutionIterator.next();
			//查询权限分类填写对应记录 防止权限未查询到并且不在获取数据前进行权限限制时产生npe
			DynamicObject permClass = PermClassEntityHelper.getPermissionClassEntity("bcm_analyticssoluentry", aSolution.getLong("id"),  getModelId());
			if (permClass != null && permClass.getString("permclass") != null){
				// The current user's data permission level is looked up for the class within the
				// model, and the row is dropped only when that level is "1" and the user lacks
				// root permission on the model. For example, level "1" for a non-root user removes
				// the row, while the same level for a root user keeps it.
				String permLevel = PermClassEntityHelper.getDataPermission(RequestContext.get().getUserId(), 1,  permClass.getString("permclass.id"), String.valueOf( getModelId() ));
				boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf( getModelId() ));
				if ("1".equals(permLevel) && !adminUserBol){
					solutionIterator.remove();
				}
			}
		}
	}

	/**
	 * 设置方案分录的超链接功能，点击方案名称跳转到维护界面
	 */
	public void hyperLinkClick(HyperLinkClickEvent e) {
		// The clicked row index selects the entry; the edit form gets the model id and solution id
		// and opens modally in edit status.
		DynamicObject obj = this.getModel().getEntryEntity("solutionslist").get(e.getRowIndex());
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setStatus(OperationStatus.EDIT);
		showParameter.setCustomParam("model", getModelId());
		showParameter.setCustomParam("solutionId", obj.getLong("id"));
		showParameter.setFormId("bcm_saveothersolution");
		showParameter.setCaption(ResManager.loadKDString("方案基本信息", "AnalyticsSolutionService_4", "fi-bcm-formplugin", new Object[0]));
		// On close, this form's closedCallBack receives "refreshList" and rebuilds the list.
		showParameter.setCloseCallBack(new CloseCallBack(this, "refreshList"));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}

	/**
	 * 体系变化事件，选择的体系无内容时使用之前的替换掉
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		try {
			// Clearing the field puts back the previous model's id, so the list always keeps a
			// model; any other new value reloads the list for that model.
			if (e.getChangeSet()[0].getNewValue() == null) {
				DynamicObject obj = (DynamicObject) e.getChangeSet()[0].getOldValue();
				this.getModel().setValue(e.getProperty().toString(), obj.getLong("id"));
			} else {
				buildAllData();
			}
		}catch (Exception ex){
			log.error("property change error", ex);

		}
	}

	/**
	 * F7选择打开之前事件
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
	}
}
