package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.DimensionUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab,IActiveReportTab ,BeforeF7SelectListener  {
	//是否取数 
	private static DimTypesEnum[] CHECKDIMTYPS = new DimTypesEnum[] { DimTypesEnum.CHANGETYPE,
			DimTypesEnum.INTERCOMPANY, DimTypesEnum.DATASORT, DimTypesEnum.MYCOMPANY, DimTypesEnum.MULTIGAAP};
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// The close button only closes the view directly on the bcm_executetask form; on other
		// forms it goes on to the switch.
		if (this.getView().getEntityId().equals("bcm_executetask") && "btn_close".equals(itemKey)){
			this.getView().close();
			return;
		}
		List<String> itemKeys = Lists.newArrayList("btn_complete", "btn_allcomplete", "btn_allweaving", "btn_allcommit", "btn_allback", "btn_convert",
				"btn_datacollect", "btn_checkupchk", "btn_schemecollec", "btn_ybcarried","btn_copyhis");
		// 期间已关闭或未开启时，以上按钮不可操作
		if (itemKeys.contains(itemKey) && checkPeriodCanNotSave()) {
			this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
				"AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// Start 埋点
		try (MemSpanTrace span = MemSpanTrace.create("bcm_event_" + itemKey, "itemClick");
				TraceSpan ts = Tracer.create("bcm_event_" + itemKey, "itemClick")) {
			ts.addTag("itemClick", itemKey);
		}
		// end 埋点
		String opName = "";
		String tasktype = (String) this.getPageCache().get("tasktype");
		switch (itemKey) {
		case "btn_save":
			// Task type "5" from the page cache uses a different save path from all other task
			// types.
			if ("5".equals(tasktype)) {
				actionSaveNotFin();
			} else {
				syncDataAndSave();
			}
			break;
		case "btn_calculate":
			refresh();
			controlSpreadStyle(null);//刷新状态栏样式
			break;
		case "btn_datacollect":// 数据采集
			invokeDataCollectEvent();
			break;
		case "btn_complete":// 编制完成
			if (checkSelectTabIsSave()) {
				// With no report record yet, the flag is cached before saving and complete() is
				// not called here; with a record, completion runs at once.
				if (getReportRecord(tasktype) == null) {
					getPageCache().put("afsa_cmp", "true");
					syncDataAndSave();
				} else {
					complete();
				}
			}
			break;
		case "btn_allcomplete":// 批量编制完成
			opName = ResManager.loadKDString("批量编制完成", "AbstractMultiReportPlugin_72",
					"fi-bcm-formplugin", new Object[0]);
			this.getPageCache().put("opName", opName);
			if (checkSelectTabIsSave()) {
				actionAllCompleteReport(new ReportStatusEnum[] { ReportStatusEnum.WEAVING, ReportStatusEnum.BACK },
						ReportStatusEnum.COMPLETE);
				// The list refresh flag is only set when the selected tab passed the save check.
				setRefreshListFlag();// 刷新单据列表
			}
			break;
		case "btn_weaving":// 取消编制完成
			opName = ResManager.loadKDString("取消编制完成", "AbstractMultiReportPlugin_73",
					"fi-bcm-formplugin", new Object[0]);
			this.getPageCache().put("opName", opName);
			actionWeavingReport(itemKey, null);
			setRefreshListFlag(); // 刷新单据列表
			setReportStausBar(null);
			// Only the effective sheet is unlocked, after the status bar has been updated.
			SpreadClientInvoker.invokeUnLockSheetMethod(getClientViewProxy(), "report",
					Collections.singletonList(getEffectiveSheet().getSheetName()));
			controlSpreadStyle(null);
			break;
		case "btn_allweaving":// 批量取消编制完成
			opName = ResManager.loadKDString("批量取消编制完成", "AbstractMultiReportPlugin_74",
					"fi-bcm-formplugin", new Object[0]);
			this.getPageCache().put("opName", opName);
			actionAllWeaving(new ReportStatusEnum[] { ReportStatusEnum.COMPLETE }, ReportStatusEnum.WEAVING);
			setRefreshListFlag(); // 刷新单据列表
			setReportStausBar(null);
			controlSpreadStyle(null); // 刷新状态栏样式
			break;
		case "btn_commit":// 提交
			// When CM037 is on, commit is not done here; a description form opens and the commit
			// goes on in the "commit_callback" close callback.
			if (ConfigServiceHelper.getBoolParam(this.getModelId(), "CM037")) {
				actionCommitOrCallback("commit_callback");
			} else {
				opName = ResManager.loadKDString("上报", "AbstractMultiReportPlugin_75",
						"fi-bcm-formplugin", new Object[0]);
				this.getPageCache().put("opName", opName);
				actionCommitReport(itemKey, (Map<String, String>) null);
				setRefreshListFlag(); // 刷新单据列表
				setReportStausBar(null);
				controlSpreadStyle(null); // 刷新状态栏样式
			}
			break;
		case "btn_allcommit":// 批量提交
			opName = ResManager.loadKDString("批量上报", "AbstractMultiReportPlugin_76",
					"fi-bcm-formplugin", new Object[0]);
			this.getPageCache().put("opName", opName);
			setRefreshListFlag(); // 刷新单据列表
			actionSetReportCommit(new ReportStatusEnum[] { ReportStatusEnum.COMPLETE }, ReportStatusEnum.COMMIT);
			setReportStausBar(null);
			controlSpreadStyle(null); // 刷新状态栏样式
			break;
		case "btn_back":// 打回
			if (ConfigServiceHelper.getBoolParam(this.getModelId(), "CM037")) {
				// The member permission check runs before either back path, including the one that
				// opens a form.
				checkMemberPerm();
				actionCommitOrCallback("sendback_callback");
			} else {
				checkMemberPerm();
				opName = ResManager.loadKDString("打回", "AbstractMultiReportPlugin_77",
						"fi-bcm-formplugin", new Object[0]);
				this.getPageCache().put("opName", opName);
				actionBackReport(itemKey, null);
				setRefreshListFlag(); // 刷新单据列表
				setReportStausBar(null);
				SpreadClientInvoker.invokeUnLockSheetMethod(getClientViewProxy(), "report",
						Collections.singletonList(getEffectiveSheet().getSheetName()));
				controlSpreadStyle(null); // 刷新状态栏样式
				this.getView().setEnable(true, "btn_datacollect");
			}
			break;
		case "btn_allback":// 批量打回
			checkMemberPerm();
			opName = ResManager.loadKDString("批量打回", "AbstractMultiReportPlugin_78",
					"fi-bcm-formplugin", new Object[0]);
			this.getPageCache().put("opName", opName);
			actionAllBack(new ReportStatusEnum[] { ReportStatusEnum.COMMIT }, ReportStatusEnum.BACK);
			setRefreshListFlag(); // 刷新单据列表
			setReportStausBar(null);
			controlSpreadStyle(null); // 刷新状态栏样式
			break;
		case "btn_checkupchk":// 检查upchk
			actionCheckUpChk(true);
			setRefreshListFlag(); // 刷新单据列表
			break;
		case "btn_ybcarried":// 结转下期
			actionYbCarried();
			break;
		case "btn_alltaskcompleted":// 全部完成
			TreeView tree0 = (TreeView) this.getControl("tasktree");
			Map<String, Object> focusnode0 = tree0.getTreeState().getFocusNode();
			if (focusnode0 != null) {
				// A focused node whose parentid is "0" is skipped, and nothing happens when no
				// node is focused.
				if (!"0".equals(focusnode0.get("parentid"))) {
					markTaskComplete(false);
				} else {
					return;
				}
			} else {
				return;
			}
			break;
		case "btn_alltaskuncompleted":// 全部取消完成
			TreeView tree1 = (TreeView) this.getControl("tasktree");
			Map<String, Object> focusnode1 = tree1.getTreeState().getFocusNode();
			if (focusnode1 != null) {
				if (!"0".equals(focusnode1.get("parentid"))) {
					markCancelTaskComplete(false);
				}
			} else {
				return;
			}
			break;
		case "floatmember":// 浮动成员维护
			floatMemberClickEvent();
			break;
		case "query_export":// 查询导出
		case "export":// 导出
			invokeExportEvent();
			break;
		case "export_pdf":// PDF导出
			invokeExportPDFEvent();
			break;
		case "btn_convert":// 货币转换
			// With unsaved changes, conversion waits for the "before_convert_change_confirm"
			// answer instead of running here.
			if(isModified()) {
        		this.showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "AbstractMultiReportPlugin_82",
    					"fi-bcm-formplugin", new Object[0]), "before_convert_change_confirm");
			}else{
				doConvert();
			}
			break;
		case "allclean": 
			actionAllClean();
			break;
		case "btn_unit0":
		case "btn_unit3":
		case "btn_unit4":
		case "btn_unit6":
		case "btn_unit8":
			invokeUnitChangeClickEvent(itemKey);
			break;
		case "btn_copyhis": //取历史报表数据
			actionCopyHis();
			break;
		case "linkgl"://账户明细查询
		case	"linkdetailaccount"://明细账穿透查询
		case	"linkcashflow"://现金流量穿透查询
			linkData(itemKey);
			break;
		case "linkquery"://在核算系统中查询
			linkData();
			break;
		case "bar_txtfloat":
		case "bar_nullzerofloat":
		case "bar_floatarea":
			FloatLogicImpl.hideArea(getSpreadModel(), itemKey, getClientViewProxy(), false);
			break;
		case "bar_allfloat":
			FloatLogicImpl.hideArea(getSpreadModel(), itemKey, getClientViewProxy(), true);
			// The flag goes into both the page cache and the thread cache before refresh() runs.
			this.getPageCache().put("isTop", "0");
			ThreadCache.put("isTop","0");
			this.refresh();
			// 设置状态栏样式
			ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
			reportStyleHandle.statusControl(false);
		case "btn_showdim":
			setDimVisible(true);
			saveUserSelect("isShowDim",true);
			break;
		case "btn_hidedim":
			setDimVisible(false);
			saveUserSelect("isShowDim",false);
			break;
		default:
			break;
		}
	}

	/**
	 * 数据采集
	 */
	public void invokeDataCollectEvent() {
		if (isBydimAndNotLeaf()) {
			return;
		}
		if (!checkAtIsEntityInput()) {
			return;
		}
		if (!checkAtCurrency()) {
			return;
		}
		if (!checkAtProcess()) {
			return;
		}
		if (!checkAtUserDefine()) {
			return;
		}
		// Each check returns before any data is collected, so the first failing check stops the
		// action.
		if (!checkDimType(CHECKDIMTYPS)) {
			return;
		}
		// This check throws rather than returning quietly like the checks above, so the user gets
		// a business error.
		if(checkECSubmitStatus()){
			throw new KDBizException(ResManager.loadKDString("当前组织的默认币报表流程状态为“已提交”或“已归档”，不允许公式取数。", "AbstractMultiReportPlugin_201", "fi-bcm-formplugin", new Object[0]));
		}
		if (checkIsExcute()) {
			List<MessageBoxLink> msgLinkList = new ArrayList<>() ;
			MessageBoxLink msgLink = new MessageBoxLink();
			msgLink.setText(ResManager.loadKDString("点击此处跳转,", "AbstractMultiReportPlugin_208", "fi-bcm-formplugin", new Object[0]));
			msgLink.setValue("clickthis");
			msgLinkList.add(msgLink);
			// "#{0}" marks where the link from msgLinkList is placed; the link value "clickthis"
			// comes back through the "datacollect_redirect" callback.
			String msg =String.format(ResManager.loadKDString("当前报表在公式取数菜单中处于执行中状态，不可执行当前操作。%s可尝试重置执行状态后重试。",
                "AbstractMultiReportPlugin_209", "fi-bcm-formplugin", new Object[0]),"#{0}");
			getView().showConfirm(msg, msgLinkList, MessageBoxOptions.OK, ConfirmTypes.Wait,new ConfirmCallBackListener("datacollect_redirect", this));
			return;
		}
		actionDataCollect();
	}

	public void invokeUnitChangeClickEvent(String itemKey) {
		// The button key is "btn_unit" (8 characters) followed by the unit size, so "btn_unit3"
		// gives 3 and "btn_unit8" gives 8; any other key reaching here would fail to parse.
		int newUnitSize = Integer.parseInt(itemKey.substring(8));
		int oldUnitSize = getReportUnitInfo();
		// Choosing the unit already in use does nothing: no display change, no log entry and no
		// cached model update.
		if (newUnitSize == oldUnitSize) {
			return;
		}
		// The new unit is written to the sheet before the display change and the log, so both see
		// the new value.
		getEffectiveSheet().putUserObject("dataunit", newUnitSize);
		changeDataUnitDisplay();
		writeDataUnitLog();

		// 单位切换
		if (!getTemplateModel().isSaveByDim()) {
			// The old size is put in the page cache as a string before the change event runs, so
			// that event can still read the previous unit.
			Map<String, String> cache = new HashMap<>(2);
			cache.put("oldunitsize", oldUnitSize + "");
			this.getPageCache().put(cache);
			invokeUnitChangeEvent();
			cacheSpreadModel();
		} else {
			// 按维度保存的报表单位切换
			updateClientValuesWhenUnitChange();
			cacheSpreadModel();
		}
	}

	/**
	 * spread导出
	 */
	public void invokeExportEvent() {
		Map<String, Object> map = new HashMap<>(16);
		map.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), getTemplateModel().getName());
		SpreadClientInvoker.invokeExportExcelFileMethod(this.getClientViewProxy(), "report", map);
		Object number = this.getTemplateModel().getNumber();
		Object name = this.getTemplateModel().getName();
		writeLog(ResManager.loadKDString("导出", "AbstractMultiReportPlugin_80", "fi-bcm-formplugin",
				new Object[0]),String.format(ResManager.loadKDString("%1$s %2$s,导出成功", "AbstractMultiReportPlugin_81",
				"fi-bcm-formplugin", new Object[0]),number,name));
	}

	/**
	 * 维护浮动成员
	 */
	private void floatMemberClickEvent() {
		SpreadManager spreadManager = getSpreadModel();
		// The maintenance form only opens when the report has a float dimension that can take new
		// members; otherwise a message is shown.
		if (checkHaveFloat(spreadManager)) {
			FormShowParameter showParameter = new FormShowParameter();
			String selectArea = getSelectorRect();
			String spread = toSerialSpreadModel(spreadManager);
			showParameter.setCustomParam("KEY_SPREAD_MODEL", spread);
			showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
			showParameter.setCustomParam("selectarea", selectArea);
			// 弹窗form id 维护页面
			showParameter.setFormId("bcm_floatmember_maintain");
			showParameter.getOpenStyle().setShowType(ShowType.Modal); // 弹窗模式
			showParameter.setStatus(OperationStatus.ADDNEW);
			// The "dimmemberadd" close callback receives the result of the modal form.
			CloseCallBack closeCallBack = new CloseCallBack(this, "dimmemberadd");
			showParameter.setCloseCallBack(closeCallBack);
			showParameter.setCustomParam("model_number", this.getView().getFormShowParameter().getCustomParam("model_number"));
			this.getView().getFormShowParameter();
			this.getView().showForm(showParameter);
		} else {
			this.getView().showMessage(ResManager.loadKDString("当前报表不存在可以新增下级的浮动维度，无需维护浮动成员。",
					"AbstractMultiReportPlugin_79", "fi-bcm-formplugin", new Object[0]));
		}
	}
	
	private void saveUserSelect(String key,boolean isVisible){
	     //保存  
        UserSelectModel userSelectModel = new UserSelectModel() ;
        Map<String, Object> configObj = new HashMap<String, Object>(2);
        configObj.put(key, isVisible);
        userSelectModel.setConfig(configObj);
        ApplicationTypeEnum application = ModelUtil.queryApp(getView());//查询当前应用
        userSelectModel.setModel(String.valueOf(getModelId()));
        // Sets only-model to false, along with the current application, model and user, before the
        // choice is saved.
        userSelectModel.setOnlyModel(false);
        userSelectModel.setApplication(application);//设置应用标识
        userSelectModel.setModifier(RequestContext.get().getUserId());
		UserSelectUtil.savetUserSelect(userSelectModel);
	}
	
	/**维度面板显示控制*/
	public void setDimVisible(boolean isVisible) {
		// 显示或隐藏按钮
		this.getView().setVisible(!isVisible, "btn_showdim");
		this.getView().setVisible(isVisible, "btn_hidedim");
		// 控制按钮容器状态栏状态
		this.getView().setVisible(isVisible, "fieldsetpanelap");
		// The "more" toggles follow the stored "isShowMore" choice, which is taken as false when
		// nothing is stored.
		this.getView().setVisible(isVisible("isShowMore", false), "show_less");
		this.getView().setVisible(!isVisible("isShowMore", false), "show_more");
		// Hiding the dimension panel always hides the extra panel too, whatever "isShowMore" says.
		if (isVisible == false) {
			this.getView().setVisible(false, "morefieldsetpanel");
		} else {
			this.getView().setVisible(isVisible("isShowMore", false), "morefieldsetpanel");
		}
	}

	/**
	 * Returns isShow when there is no saved record, when the config is empty, or when the key is
	 * missing; a stored value that is not a boolean fails the cast.
	 */
	public boolean isVisible(String key,boolean isShow){
		DynamicObject userSelect = queryUserSelect();
		if (userSelect == null) {
			return isShow;
		}
		String configJsonStr = userSelect.getString("config");
		if (StringUtils.isNotEmpty(configJsonStr)) {
			JSONObject jsonObject = JSONObject.parseObject(configJsonStr);
			Object isShowMore = jsonObject.get(key);
			if (isShowMore != null) {
				return (Boolean) isShowMore;
			}
		}
		return isShow;
	}
	/**
	 * 查询用户选择配置
	 */
	public DynamicObject queryUserSelect() {
		// 根据条件去查询
		String selectFileds = "config";
		ApplicationTypeEnum application = ModelUtil.queryApp(getView());//查询当前应用
		return UserSelectUtil.getUserSelectById(String.valueOf(getModelId()), selectFileds,application);
	}


	private void actionCommitOrCallback(String actionId){
    	FormShowParameter formShowParameter=new FormShowParameter();
        formShowParameter.setFormId("bcm_rptdescription");// 流程描述填写界面
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        Map<String, String> data = getDataMap();
        // The map is sent to the description form as a Base64 string, not as a map.
        formShowParameter.setCustomParam("data", SerializationUtils.serializeToBase64(data));
        formShowParameter.setCloseCallBack(new CloseCallBack(this,actionId));
        getView().showForm(formShowParameter);
    }

	private Map<String , String> getDataMap(){
		Map<String , String> data = new HashMap<>(8);
		Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
		data.put("model",String.valueOf(getModelId()));
		data.put("template",String.valueOf(getTemplateId()));
		// The current parameters must hold entity, scenario, year, period and currency ids; a
		// missing one fails here on toString().
		data.put("entity",idMap.get(DimTypesEnum.ENTITY).toString());
		data.put("scene",idMap.get(DimTypesEnum.SCENARIO).toString());
		data.put("fyear",idMap.get(DimTypesEnum.YEAR).toString());
		data.put("period",idMap.get(DimTypesEnum.PERIOD).toString());

		DynamicObject currencyObj = BusinessDataServiceHelper.loadSingleFromCache(
				"bcm_currencymembertree",
				"id, name, number", new QFilter[]{new QFilter("id", "=", idMap.get(DimTypesEnum.CURRENCY))});
		// The entity, year and period ids are cast to Long, so they must be Long values; the
		// currency put in the map comes from this lookup, not straight from the currency id.
		Object currency = DimensionUtil.getOrgCurrency(currencyObj,(Long) idMap.get(DimTypesEnum.ENTITY),(Long) idMap.get(DimTypesEnum.YEAR),(Long) idMap.get(DimTypesEnum.PERIOD));
		data.put("currency",currency.toString());
		return data;
	}
}
