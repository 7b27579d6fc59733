/*
 * Drives a list page of data-permission records for one selected model: it loads rows from
 * bcm_auth_info into an entry grid whose level columns follow the model's approval steps, and
 * writes edits, deletions, imports and exports back. afterCreateNewData and refreshBillList both
 * run buildPage before buildEntry, so column visibility and headers are set before rows are
 * filled. Two page-cache flags coordinate closing: actionSaveOrExit sets the editing flag,
 * beforeClosed reads it, and the exit confirmation sets the exit flag so the second close attempt
 * goes through. Toolbar clicks, confirm dialogs and child-form callbacks all end in
 * refreshBillList so the grid matches stored data.
 */
package kd.fi.bcm.formplugin.permissionclass;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.export.strategy.AuthExportStrategy;
import kd.fi.bcm.business.export.strategy.ExportExecuteStrategyContext;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.business.serviceHelper.FlowStepInitHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.DataAuthUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

public class DataAuthMainPagePlugin extends AbstractBaseListPlugin {
	private static final String BAR_REFRESH = "bar_refresh";
	private static final String BAR_DEL = "bar_del";
	private static final String BAR_NEW = "bar_new";
	private static final String BAR_BATCH = "bar_batch";
	private static final String BAR_SAVE = "bar_save";
	private static final String BAR_UNION = "bar_union";
	private static final String ENTRYENTITY = "entryentity";
	private static final String AUTH_NEW = "47156aff000000ac";
	private static final String AUTH_SAVE = "0=KX5+QVF5+R";
	private static final String BAR_IMPORT = "bar_import";
	private static final String BAR_EXPORT = "bar_export";
	/**
	 * Page-cache key for the unsaved-change flag; a non-empty value means a changed data_auth was
	 * found by the last actionSaveOrExit pass.
	 */
	private static final String ROW_SELECT_CACHE = "rowEditing";
	private static final String BAR_EXIT_CONFIRM = "bar_exit_confirm";
	/**
	 * Page-cache key set to "1" only after the user confirms leaving with unsaved changes;
	 * beforeClosed skips its check once it is set.
	 */
	private static final String EXIT_FLAG = "exit_flag";
	/**
	 * Operation types passed to actionSaveOrExit; only Exit turns off the writing part, so any
	 * other value saves.
	 */
	private static final String SAVE = "save";
	private static final String Exit = "exit";

	/**
	 * Shared by all instances; used by exportDatas to record an IOException.
	 */
	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DataAuthMainPagePlugin.class);

	public void initialize() {

	}

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// An empty id stops setup here, so the page is not built and neither cache flag is
		// initialised.
		String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model");
		if (StringUtils.isEmpty(modelId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "DataAuthMainPagePlugin_0", "fi-bcm-formplugin", new Object[0]));
			return;
		} else {
			this.getModel().setValue(this.getModelSign(), modelId);
		}
		// The id is kept in the page cache as a string under KEY_MODEL_ID.
		getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
		// 隐藏 id 列
		getView().setVisible(false, "id");
		buildPage();
		buildEntry();
		// Both flags start empty, which isFinishedOperation reads as false, so a fresh page closes
		// without a prompt.
		getPageCache().put(ROW_SELECT_CACHE, "");
		getPageCache().put(EXIT_FLAG, "");
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Each child form reports back under its own action id: batch from openBatchPage, close
		// from openNewPage; every one of them reloads the grid.
		if (closedCallBackEvent.getActionId().equals("batch")) {

			Object returnData = this.getView().getReturnData();
			// A non-null return value from the batch form is taken as success; the grid is
			// refreshed either way.
			if (null != returnData) {
				this.getView()
						.showSuccessNotification(ResManager.loadKDString("批量操作成功。", "DataAuthMainPagePlugin_1", "fi-bcm-formplugin", new Object[0]));
			}
			refreshBillList();
		} else if (closedCallBackEvent.getActionId().equals("close")) {
			refreshBillList();
		}
		// Checked separately from the chain above; importDatas registers its callback as
		// importdataback, so this branch serves only callers that use IMPORT_CLOSE.
		if (closedCallBackEvent.getActionId().equals("IMPORT_CLOSE")) {
			refreshBillList();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		// Only a change of the model field matters; the grid reloads only when the new value is
		// non-null, so clearing the model leaves the old rows shown.
		if ("model".equals(propName)) {
			List<String> list = new ArrayList<>(16);
			list.add("model");
			propertyChangedModelUse(list);
			if (null != this.getValue("model")) {
				refreshBillList();
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Every toolbar button needs a model, because buildEntry, export and save all read the
		// model id.
		if (this.getValue("model") == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "DataAuthMainPagePlugin_0", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		switch (key) {
		case BAR_REFRESH:
			refreshBillList();
			break;
		case BAR_NEW:
			openNewPage();
			break;
		case BAR_SAVE:
			actionSaveOrExit(SAVE);
			break;
		case BAR_BATCH:
			openBatchPage();
			break;
		case BAR_EXPORT:
			EntryGrid entryentity = this.getControl(ENTRYENTITY);
			DynamicObject[] eq = entryentity.getEntryData().getDataEntitys();
			// Export is refused when the grid has no rows; an empty selection on a filled grid
			// still exports.
			if(eq.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("暂无数据可以引出", "DataAuthMainPagePlugin_15", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			exportDatas();
			break;
		case BAR_IMPORT:
			importDatas();
			break;
		case BAR_DEL:
			del();
			break;
		case BAR_UNION:
			//合并  打开页面
			openUnionPage();
			break;
		default:
		}

	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// The check runs in Exit mode, which writes nothing and only sets the editing flag; if the
		// flag is set, closing is cancelled and the user is asked, and a Yes in confirmCallBack
		// sets EXIT_FLAG and closes again.
		if (!isClosedFlag()) {
			actionSaveOrExit(Exit);
			if(isEditing()) {
				e.setCancel(true);
				this.getView().showConfirm(ResManager.loadKDString("数据发生了变化，是否退出", "DataAuthMainPagePlugin_14", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BAR_EXIT_CONFIRM, this));
			}

		}
	}
	
	public boolean isClosedFlag() {
		return isFinishedOperation(EXIT_FLAG);
	}

	private boolean isEditing() {
		return isFinishedOperation(ROW_SELECT_CACHE);
	}

	/**
	 * Any non-empty cached value counts as set; both a missing key and an empty string give false,
	 * which is why the flags are cleared with "" rather than removed.
	 */
	private boolean isFinishedOperation(String opertaionName) {
		String isFlag = getPageCache().get(opertaionName);
		if (StringUtils.isEmpty(isFlag)) {
			return false;
		}
		return true;
	}

	/**
	 * 打开合并页面  传参model_id
	 */
	private void openUnionPage() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_unionperm");
		// The child page id is this page's id plus "_bar_union", so it is the same on every open
		// from this page.
		showParameter.setPageId(this.getView().getPageId() + "_" + BAR_UNION);
		DynamicObject model = (DynamicObject) this.getModel().getValue("model");
		if(model == null) {
			return;
		}
		showParameter.setCustomParam("model_id", model.getString("id"));
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(showParameter);
	}

	private void exportDatas() {
		// Export needs an import template numbered bcm_auth_import_IMPT in bos_importtemplate; the
		// first matching key is handed to the export strategy.
		String preEntityNameImp = "bcm_auth_import_IMPT";
		QFilter qFilter = new QFilter("number", "=", preEntityNameImp);
		List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate",
				new QFilter[] { qFilter }, "", -1);
		if (pkIds.size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先在“应用-引入引出”预制导出模板。", "DataAuthMainPagePlugin_2", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		try {
			long modelId = this.getModelId();
			FormView view = (FormView) this.getView();
			String entityName = "bcm_auth_import";
			String appId = view.getFormShowParameter().getServiceAppId();

			HashMap<String, Object> exportDataParms = new HashMap<String, Object>(16);
			exportDataParms.put("modelId", modelId);

			EntryGrid entryGrid = this.getControl("entryentity");
			int[] selectIndexs = entryGrid.getSelectRows();
			// 表格选中数据 需导出的数据列表
			if(selectIndexs!=null&&selectIndexs.length>0){
				DynamicObject[] dataEntities = entryGrid.getEntryData().getDataEntitys();
				List<Long> ids = Lists.newArrayListWithExpectedSize(16);
				for(int row:selectIndexs){
					// Grid row indexes are used directly as positions in the grid's data entities,
					// e.g. selecting rows 0 and 3 exports the ids of the first and fourth
					// entities.
					ids.add(dataEntities[row].getLong("id"));
				}
				exportDataParms.put("idList", ids);
			}
			ExportExecuteStrategyContext exportExecuteStrategyContext = new ExportExecuteStrategyContext();
			exportExecuteStrategyContext.setExport(new AuthExportStrategy());
			String url = exportExecuteStrategyContext.export(appId,(Long)pkIds.get(0),entityName,entityName,exportDataParms);
			// A download is sent to the client only for a non-empty url, but the success log is
			// written in either case.
			if (StringUtils.isNotEmpty(url)) {
				this.getClientViewProxy().addAction("download", url);
			}
			writeLog(OpItemEnum.EXPORT.getName(), OpItemEnum.DATAAUTHEXPORTALL.getName() + ResultStatusEnum.SUCCESS.getName());
		} catch (IOException e) {
			writeLog(OpItemEnum.EXPORT.getName(), OpItemEnum.DATAAUTHEXPORTALL.getName() + ResultStatusEnum.FAIL.getName());
			logger.error(e);
		}

	}

	/**
	 * 执行导入操作
	 */
	private void importDatas() {
		// The callback id importdataback goes to closedCallBack, which has no branch for it, so
		// the grid is not refreshed by this callback.
		CloseCallBack closeCallBack = new CloseCallBack(this, "importdataback");
		ApplicationTypeEnum typeEnum = ApplicationTypeEnum.getApplication(getBizAppId());
		String listName = ResManager.loadKDString("数据权限列表", "DataAuthMainPagePlugin_3", "fi-bcm-formplugin", new Object[0]);
		AbsCommonImport.invokeOperation("bcm_auth_import", "kd.fi.bcm.formplugin.permissionclass.DataAuthMainImport", closeCallBack,
				this.getModelId(), typeEnum, this.getView(), listName);
	}

	private void refreshBillList() {
		EntryGrid entryentity = this.getControl(ENTRYENTITY);
		// Clearing the entry state before the rebuild drops the old selection, whose row indexes
		// would not match the reloaded rows.
		entryentity.clearEntryState();
		buildPage();
		buildEntry();
	}

	private void del() {
		EntryGrid grid = this.getControl(ENTRYENTITY);
		int[] selectRows = grid.getSelectRows();
		// The delete runs only after the YesNo confirmation, in confirmCallBack under the id
		// del_confirm.
		if (selectRows.length == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择需要删除的数据。", "DataAuthMainPagePlugin_4", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		String msg = ResManager.loadKDString("确认删除选中行吗？", "DataAuthMainPagePlugin_5", "fi-bcm-formplugin", new Object[0]);
		this.getView()
				.showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener("del_confirm", this));
	}

	private void buildPage() {
		// 初始化审批环节
		FlowStepInitHelper.initFlowStep(this.getModelId() + "");
		// 借助工具类初始化 页面的审批环节项。
		DynamicObject[] approvalInfo = DataAuthUtil.getApprovalInfo(this.getModelId());
		// Fewer than two steps leaves column visibility as it was; with n steps the last two go to
		// level11 and level12 and the first n-2 go to level1 onwards.
		if (approvalInfo.length < 2) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请先在审批环节新增数据", "DataAuthMainPagePlugin_6", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// Example with 5 steps: level1 to level3 are shown, level11 and level12 follow isCMModel,
		// and the second loop hides level4 to level10.
		for (int i = 0; i < approvalInfo.length - 2; i++) {
			this.getView().setVisible(true, "level" + (i + 1));
		}

		// 只有 CM 体系下才显示 level11、level12 列
		this.getView().setVisible(isCMModel(), "level" + 11);
		this.getView().setVisible(isCMModel(), "level" + 12);
		for (int i = approvalInfo.length - 2; i < 10; i++) {
			this.getView().setVisible(false, "level" + (i + 1));
		}

	}

	private void buildEntry() {
		DynamicObject[] approvalInfo = DataAuthUtil.getApprovalInfo(this.getModelId());
		EntryGrid grid = this.getControl(ENTRYENTITY);
		for (int i = 0; i < approvalInfo.length - 2; i++) {
			// Headers come from step names in order, so level1 is headed by the first step's name.
			grid.setColumnProperty("level" + (i + 1), "header", new LocaleString(approvalInfo[i].getString("name")));
		}
		// With at least two approval steps, the second to last step's name becomes the
		// level11 header, and the last step's name becomes the level12 header.
		if (approvalInfo.length >= 2) {
			grid.setColumnProperty("level" + 11, "header", new LocaleString(approvalInfo[approvalInfo.length - 2].getString("name")));
			grid.setColumnProperty("level" + 12, "header", new LocaleString(approvalInfo[approvalInfo.length - 1].getString("name")));
		}
		// Existing rows are removed before reloading, so a refresh never duplicates rows.
		this.getModel().deleteEntryData(ENTRYENTITY);

		DynamicObject model = (DynamicObject) this.getValue("model");
		// 按当前体系加载数据权限
		QFilter filter = new QFilter("model", "=", model.getLong("id"));
		String selectFields = "id,users,usertype,data_auth,authclass.number,level1,level2,level3,level4,level5,level6,level7,level8,level9,level10,level11,level12";
		DynamicObject[] authInfo = BusinessDataServiceHelper.load("bcm_auth_info", selectFields, filter.toArray());
		if (authInfo.length == 0) {
			return;
		}
		// All rows are created in one batch, then filled by index, so row i of the grid matches
		// authInfo[i].
		this.getModel().batchCreateNewEntryRow(ENTRYENTITY, authInfo.length);

		for (int i = 0; i < authInfo.length; i++) {
			this.getModel().setValue("id", authInfo[i].get("id"), i);
			// A user record without a name gets an empty string, not null.
			this.getModel().setValue("user", Objects.nonNull(authInfo[i].getLocaleString("users.name")) ? authInfo[i].getLocaleString("users.name").getLocaleValue() : "", i);
			this.getModel().setValue("auth_class", authInfo[i].get("authclass.number"), i);
			this.getModel().setValue("data_auth", authInfo[i].get("data_auth"), i);
			// Only bos_user is labelled as a user; every other usertype value, including null, is
			// shown as a user group.
			if ("bos_user".equals(authInfo[i].get("usertype"))) {
				this.getModel().setValue("usertype", ResManager.loadKDString("用户", "DataAuthMainPagePlugin_7", "fi-bcm-formplugin", new Object[0]), i);
			} else {
				this.getModel().setValue("usertype", ResManager.loadKDString("用户组", "DataAuthMainPagePlugin_8", "fi-bcm-formplugin", new Object[0]), i);
			}

			// A level box is ticked when the stored level value equals the id of its step: the
			// second-to-last step checks level11, the last checks level12, and step j checks level
			// j+1 for the rest.
			for (int j = 0; j < approvalInfo.length; j++) {
				if (j == approvalInfo.length - 2) {
					if (null != authInfo[i].get("level11") && authInfo[i].get("level11").equals(approvalInfo[approvalInfo.length - 2].getString("id"))) {
						this.getModel().setValue("level" + 11, true, i);
					}
					continue;
				}
				if (j == approvalInfo.length - 1) {
					if (null != authInfo[i].get("level12") && authInfo[i].get("level12").equals(approvalInfo[approvalInfo.length - 1].getString("id"))) {
						this.getModel().setValue("level" + 12, true, i);
					}
					continue;
				}
				if (null != authInfo[i].get("level" + (j + 1)) && authInfo[i].get("level" + (j + 1)).equals(approvalInfo[j].getString("id"))) {
					this.getModel().setValue("level" + (j + 1), true, i);
				}
			}
		}
	}

	void openNewPage() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_data_auth_new");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("model", this.getModelId());
		showParameter.setCloseCallBack(new CloseCallBack(this, "close"));
		this.getView().showForm(showParameter);
	}

	void openBatchPage() {
		// 批量操作需要选中行的id
		List<Long> selectRowsId = getSelectRowsId();
		if (selectRowsId.size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要批量操作的数据。", "DataAuthMainPagePlugin_9", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// 判断审批环节有没有数据
		DynamicObject[] approvalInfo = DataAuthUtil.getApprovalInfo(this.getModelId());
		if (approvalInfo.length == 0) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请添加审批环节的的数据。", "DataAuthMainPagePlugin_10", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_datapermissionassig");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("ids", selectRowsId);
		showParameter.setCustomParam("model", this.getModelId());
		showParameter.setCloseCallBack(new CloseCallBack(this, "batch"));
		this.getView().showForm(showParameter);

	}

	/**
	 * Builds the updates for every grid row; in Exit mode it stops after setting the editing flag,
	 * and otherwise it saves and writes logs.
	 */
	private void actionSaveOrExit(String operationType) {
		boolean isSave = true;
		if(StringUtils.equals(Exit, operationType)) {
			isSave = false;
		}
		DynamicObjectCollection data = this.getModel().getEntryEntity(ENTRYENTITY);
		// An empty grid returns at once and leaves the editing flag as it was.
		if (data.size() == 0) {
			return;
		}
		DynamicObject[] approvalInfo = DataAuthUtil.getApprovalInfo(this.getModelId());
		List<DynamicObject> dataList = new ArrayList<>(10);
		List<DynamicObject> logs = new ArrayList<>(10);
		String bizAppId = getBizAppId();
		for (int i = 0; i < data.size(); i++) {
			DynamicObject authData = data.get(i);
			long id = authData.getLong("id");

			QFilter qfilter = new QFilter("id", "=", id);
			boolean exists = QueryServiceHelper.exists("bcm_auth_info", new QFilter[] { qfilter });
			// One missing record stops the whole pass with nothing saved and the editing flag
			// unchanged.
			if (!exists) {
				this.getView().showTipNotification(
						ResManager.loadKDString("部分记录已删除，请刷新", "DataAuthAddPlugin_2", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			DynamicObject updateObject = BusinessDataServiceHelper.loadSingle(id, "bcm_auth_info");

			// Only a change of data_auth produces a log entry and so counts as unsaved; changes to
			// level boxes alone leave the flag empty.
			if (!StringUtils.equals(authData.getString("data_auth"), updateObject.getString("data_auth"))) {

				int permIndex = 1;
				// Maps the data_auth value to the logged permission: 1 gives 3, 2 gives 2, 3 gives
				// 1, and any other value keeps 1.
				if (authData.getInt("data_auth") == 1) {
					permIndex = authData.getInt("data_auth") + 2;
				} else if (authData.getInt("data_auth") == 2) {
					permIndex = authData.getInt("data_auth");
				} else if (authData.getInt("data_auth") == 3) {
					permIndex = authData.getInt("data_auth") - 2;
				}
				String perm = permIndex + "";

				DynamicObject log = DataPermLogHelper.newDataPermControlLog(this.getModelId(), perm, updateObject.getString("authclass.number"),
						DataPermLogMultiLangEnum.DataPerm_MODIFY.getOperateName(), updateObject.getString("users.number"),
						updateObject.getString("users.name"), bizAppId);
				logs.add(log);

			}
			// 设置字段值进行更新
			updateObject.set("data_auth", authData.getLong("data_auth"));
			// Each of the first n-2 level fields is set to its step id when ticked and null when
			// not, e.g. with 5 steps level1 to level3 are set this way.
			for (int j = 0; j < approvalInfo.length - 2; j++) {
				if (authData.getBoolean("level" + (j + 1))) {
					updateObject.set("level" + (j + 1), approvalInfo[j].getLong("id"));
				} else {
					updateObject.set("level" + (j + 1), null);
				}

			}

			// level11 gets the second-to-last step id only when at least two steps exist; level12
			// gets the last step id when ticked.
			if (authData.getBoolean("level" + 11) && approvalInfo.length >= 2) {
				updateObject.set("level" + 11, approvalInfo[approvalInfo.length - 2].getLong("id"));
			} else {
				updateObject.set("level" + 11, null);
			}

			if (authData.getBoolean("level" + 12)) {
				updateObject.set("level" + 12, approvalInfo[approvalInfo.length - 1].getLong("id"));
			} else {
				updateObject.set("level" + 12, null);
			}

			// Clears the level fields past the middle steps up to level10, e.g. with 5 steps
			// level4 to level10 become null; Math.max keeps the start at zero when there are fewer
			// than two steps.
			for (int j = Math.max(approvalInfo.length - 2, 0); j < 10; j++) {
				updateObject.set("level" + (j + 1), null);
			}

			dataList.add(updateObject);

		}
		// The flag reflects only this pass, so a pass with no data_auth changes clears an earlier
		// mark.
		if (logs.size() > 0) {
			getPageCache().put(ROW_SELECT_CACHE, "1");
		} else {
			getPageCache().put(ROW_SELECT_CACHE, "");
		}

		if (isSave) {
			try {
				// The flag is cleared before the update, so a save counts as resolving the changes
				// even though the update may still throw.
				getPageCache().put(ROW_SELECT_CACHE, "");
				SaveServiceHelper.update(dataList.toArray(new DynamicObject[0]));
				if (logs.size() > 0) {
					// Permission logs are written after the update, so they are only inserted when
					// the update did not throw.
					DataPermLogHelper.batchInsertDataPermLog(logs);
				}
			} catch (KDException e) {
				log.error(e);
				throw e;
			}
			refreshBillList();
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DataAuthMainPagePlugin_11", "fi-bcm-formplugin", new Object[0]));
		}

	}

	/**
	 * Maps selected grid indexes to the id field of the model's entry rows at the same positions,
	 * which relies on buildEntry keeping the two in the same order.
	 */
	List<Long> getSelectRowsId() {
		List<Long> ids = new ArrayList<>(10);
		EntryGrid grid = this.getControl(ENTRYENTITY);
		int[] selectRows = grid.getSelectRows();
		DynamicObjectCollection data = this.getModel().getEntryEntity(ENTRYENTITY);
		for (int i = 0; i < selectRows.length; i++) {
			long id = data.get(selectRows[i]).getLong("id");
			ids.add(id);
		}
		return ids;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callId = messageBoxClosedEvent.getCallBackId();
		String name = messageBoxClosedEvent.getResultValue();
		// The delete runs only on a Yes for del_confirm; the selection is read again here because
		// it may have changed while the dialog was open.
		if ("del_confirm".equals(callId) && MessageBoxResult.Yes.name().equals(name)) {
			List<Long> selectRowsId = getSelectRowsId();
			if (null == selectRowsId || selectRowsId.size() <= 0) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请选择要删除的数据", "DataAuthMainPagePlugin_12", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			QFilter qFilter = new QFilter("id", "in", selectRowsId);
			// The name, type and class are read before the delete, because the rows cannot be
			// queried afterwards; these feed the operation log below.
			DynamicObjectCollection delObjs = QueryServiceHelper.query("bcm_auth_info", "username,usertype,authclass.number,data_auth,users",
					new QFilter[] { qFilter });
			try {
				// Full objects are loaded before the delete for the permission logs, each mapped
				// to a permission value with the same 1, 2, 3 rule as in saving.
				Collection<DynamicObject> delDy = BusinessDataServiceHelper
						.loadFromCache("bcm_auth_info", new QFilter[] { qFilter }).values();
				DeleteServiceHelper.delete("bcm_auth_info", new QFilter[] { qFilter });
				String bizAppId = getBizAppId();
				ArrayList<DynamicObject> logs = new ArrayList<>(delDy.size());
				for (DynamicObject delObj : delDy) {
					int permIndex = 1;
					if (delObj.getInt("data_auth") == 1) {
						permIndex = delObj.getInt("data_auth") + 2;
					} else if (delObj.getInt("data_auth") == 2) {
						permIndex = delObj.getInt("data_auth");
					} else if (delObj.getInt("data_auth") == 3) {
						permIndex = delObj.getInt("data_auth") - 2;
					}
					String perm = permIndex + "";
					DynamicObject log = DataPermLogHelper.newDataPermControlLog(this.getModelId(), perm,
							delObj.getString("authclass.number"), DataPermLogMultiLangEnum.DataPerm_DELETE.getOperateName(),
							delObj.getString("users.number"), delObj.getString("users.name"), bizAppId);
					logs.add(log);
				}
				if (logs.size() > 0) {
					DataPermLogHelper.batchInsertDataPermLog(logs);
				}
			} catch (KDException e) {

				log.error(e);
				throw e;
			}

			String usertype = "";
			String username = "";
			String authnumber = "";
			if (delObjs != null && delObjs.size() > 0) {
				for (DynamicObject dy : delObjs) {
					usertype = dy.getString("usertype");
					username = dy.getString("username");
					authnumber = dy.getString("authclass.number");
					// Only bos_user and bos_usergroup rows get an operation log entry, each naming
					// the user or group and the permission class; rows with any other type are
					// skipped.
					if (StringUtils.equals(usertype, "bos_user")) {
						writeLog(OpItemEnum.DELETE.getName(),
								OpItemEnum.USER.getName() + username + " " + OpItemEnum.PERMCLASS.getName() + authnumber + " "
										+ OpItemEnum.DATAAUTHDELETE.getName() + "," + ResultStatusEnum.SUCCESS.getName());
					}
					if (StringUtils.equals(usertype, "bos_usergroup")) {
						writeLog(OpItemEnum.DELETE.getName(), OpItemEnum.USERGROUP.getName() + username + " "
								+ OpItemEnum.PERMCLASS.getName() + authnumber + " " + OpItemEnum.DATAAUTHDELETE.getName() + ","
								+ ResultStatusEnum.SUCCESS.getName());
					}
				}
			}
			refreshBillList();
			this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DataAuthMainPagePlugin_13", "fi-bcm-formplugin", new Object[0]));
		}else if (StringUtil.equals(BAR_EXIT_CONFIRM,messageBoxClosedEvent.getCallBackId())
				&& messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
			// Clearing the editing flag and setting the exit flag before close lets beforeClosed
			// skip its check, so this close is not cancelled again.
			getPageCache().put(ROW_SELECT_CACHE, "");
			getPageCache().put(EXIT_FLAG, "1");
			this.getView().close();
		}
	}

}
