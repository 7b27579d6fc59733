/*
 * Drives a three-tab wizard that creates a disclosure analysis model (fidm_model) from an existing
 * source model the user picks in one of two bill lists. The Next button first moves the tab
 * forward through next(), then processNext() acts on whichever tab is current afterwards. On the
 * selection tab it reads the picked row and calls saveDMModel, which either creates a new
 * fidm_model or widens an existing one's apptype to "3". saveModel then persists the model
 * together with an admin permission record inside one transaction. The modelfrom and existmodel
 * combo values decide which bill list is shown and, through setFilter, which permission filter
 * limits its rows.
 */
package kd.fi.bcm.formplugin.disclosure.model;

import com.google.common.collect.Lists;

import java.sql.Date;
import java.util.EventObject;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.disclosure.model.DmModelDataPresetHelper;
import kd.fi.bcm.business.serviceHelper.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.Permission.UserTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseDMListPlugin;
import kd.fi.bcm.formplugin.util.ModelUtil;

/**
 * 模型向导
 */
public class DiscModelGuide extends AbstractBaseDMListPlugin implements ClickListener, IConfirmCallBack {


	// Tab控件标识
	private static final String TAB_KEY = "guidecontent";
	private static final String REPORTTYPE = "ReportType";
	// 步骤节点的标识
	private static final String STEP1 = "tabpageap";
	/**
	 * Holds the same key that propertyChanged uses literally to rename the second tab.
	 */
	private static final String STEP2 = "tabpageap1";
	private static final String STEP3 = "tabpageap2";
	// 按钮标识
	private static final String NEXT = "btnnext";
	private static final String PRE = "btnprev";
	//下拉框
	private static final String MODELFROM = "modelfrom";
	private static final String EXISTMODEL = "existmodel";
	//bill标识
	private static final String BCMBILLSTAP = "billlistap1";
	private static final String RPTBILLSTAP = "billlistap2";
	//页面标识
	private static final String EASYPAGE = "flexpanelap22";
	private static final String INFOPAGE = "flexpanelap3";

	private static final String NUMBER = "number";
	private static final String NAME = "name";
	private static final String DESCRIPTION = "description";
	private static final String STARTFY = "startfy";
	private static final String PRESETYEAR = "presetyear";
	private static final String BEGINYEAROFMONTH = "beginyearofmonth";
	private static final String BEGINPERIOD = "beginperiod";
	private static final String ISDETAILTOMONTH = "isdetailtomonth";
	private static final String MINCLUDEQRT = "mincludeqrt";
	private static final String MINCLUDEYEAR = "mincludeyear";
	private static final String MONTHINCLUDE13 = "monthinclude13";
	private static final String ISDETAILTOQRT = "isdetailtoqrt";
	private static final String QRTINCLUDEYEAR = "qrtincludeyear";
	private static final String ISDETAILTODAY = "isdetailtoday";
	private static final String QRTINCLUDEMOUTH = "qrtincludemouth";
	private static final String ISDETAILTOHALFYEAR = "isdetailtohalfyear";

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// MODELFROM and EXISTMODEL are registered as well, but click() only acts on NEXT and PRE;
		// changes to those two fields arrive through propertyChanged.
		this.addClickListeners(MODELFROM, EXISTMODEL, NEXT, PRE);

		//注册过滤事件
		BillList bcmbillList = this.getView().getControl(BCMBILLSTAP);
		// Both lists share setFilter, which picks its filter from the current existmodel value,
		// not from which list raised the event.
		bcmbillList.addSetFilterListener(this::setFilter);
		BillList rptbillList = this.getView().getControl(RPTBILLSTAP);
		rptbillList.addSetFilterListener(this::setFilter);
	}

	private String getCurrentTab() {
		Tab tab = this.getView().getControl(TAB_KEY);
		return tab.getCurrentTab();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
			// next() runs first, so if it throws (unsupported creation mode) processNext is never
			// reached; processNext then reads the current tab again after next() has requested the
			// move.
			case NEXT:
				next();
				//点击下一步处理数据
				processNext();
				break;
			case PRE:
				previous();
				break;
		}
	}

	/**
	 * 点击下一步需要处理的数据
	 */
	private void processNext() {
		String currentTab = getCurrentTab();
		switch (currentTab) {
			case STEP1:
				//如果是已有模型，就把模型节点页面隐藏掉
				if ("1".equals(this.getModel().getValue(MODELFROM))) {
					this.getView().setVisible(false, new String[]{RPTBILLSTAP});
					this.getView().setVisible(true, new String[]{BCMBILLSTAP});
					refreshBillList(BCMBILLSTAP, RPTBILLSTAP);
				}
				break;
			case STEP2:
				//判断bill行要有选中行
				BillList billList = getActiveBillstap();
				ListSelectedRowCollection selectedRows = billList.getSelectedRows();
				// An empty selection aborts the step with a business exception; nothing here
				// reverts the tab move already requested by next().
				if (selectedRows.size() == 0) {
					throw new KDBizException(ResManager.loadKDString("请选择体系。", "DiscModelGuide_1", "fi-bcm-formplugin", new Object[0]));
				}
				// 保存数据
				DynamicObject sourceobj = BusinessDataServiceHelper.loadSingle(selectedRows.getPrimaryKeyValues()[0], billList.getEntityType().getName(), "id,shownumber,name");
				saveDMModel(sourceobj);
				// 存在的模型的简易模型的信息填写页面隐藏
				if ("1".equals(this.getModel().getValue(MODELFROM))) {
					this.getView().setVisible(Boolean.FALSE, new String[]{EASYPAGE});
					// 存在的模型的普通模型的信息填写页显示
					this.getView().setVisible(Boolean.TRUE, new String[]{INFOPAGE});
				} else {
					this.getView().setVisible(Boolean.TRUE, new String[]{EASYPAGE});
					// 隐藏普通模型的信息填写页
					this.getView().setVisible(Boolean.FALSE, new String[]{INFOPAGE});
				}
				break;
			case STEP3:

				break;
		}
	}

	/**
	 * Saves the model, its admin permission record and, when needInitModule is true, the root
	 * module catalog inside one required transaction. Any exception marks the transaction for
	 * rollback, is logged and is rethrown as a business exception. The application-specific admin
	 * permission below is granted after the transaction block closes, so it is not covered by that
	 * rollback.
	 */
	private void saveModel(DynamicObject model, boolean needInitModule) {
		/*
		 * 插入模型权限
		 */
		try (TXHandle tx = TX.required()) {
			try {
				//插入模型信息
				SaveServiceHelper.save(new DynamicObject[]{model});

				this.saveModelAdmin(model.getLong("id"));

				if (needInitModule) {
					DmModelDataPresetHelper.insertModuleCatalogRoot(model.getLong("id"));
				}
			} catch (Exception e) {
				tx.markRollback();
				log.error("create model failed : " + e.getMessage(), e);
				throw new KDBizException(ResManager.loadKDString("创建体系失败。", "DiscModelGuide_6", "fi-bcm-formplugin", new Object[0]));
			}
		}

		String appId = getView().getFormShowParameter().getAppId();
		// Only the FIDM and FAR app ids get this extra permission; any other app id gets none.
		if (ApplicationTypeEnum.FIDM.getAppnum().equals(appId)) {
			BcmFunPermissionHelper.addFidmAdminPermission(model.getLong("id"), RequestContext.get().getCurrUserId());
		} else if (ApplicationTypeEnum.FAR.getAppnum().equals(appId)) {
			BcmFunPermissionHelper.addFarAdminPermission(model.getLong("id"), RequestContext.get().getCurrUserId());
		}
	}

	/**
	 * Builds a bcm_modelperm header for the model with one entry row (seq 1) that names the
	 * current user as a USER-type member; creator, modifier and both timestamps all come from the
	 * same request context and the same instant.
	 */
	private void saveModelAdmin(Long id) {
		Date time = new java.sql.Date(TimeServiceHelper.now().getTime());
		RequestContext context = RequestContext.get();
		DynamicObject modelPerm = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
		modelPerm.set("id", DBServiceHelper.genGlobalLongId());
		modelPerm.set("fidmmodel", id);
		modelPerm.set("createtime", time);
		modelPerm.set("modifytime", time);
		modelPerm.set("creator", context.getCurrUserId());
		modelPerm.set("modifier", context.getCurrUserId());
		modelPerm.set("username", context.getUserName());
		String appid = getView().getFormShowParameter().getAppId();
		modelPerm.set("app", appid);
		DynamicObjectCollection permEntrys = modelPerm.getDynamicObjectCollection("modelpermentry");
		DynamicObject permEntryItem = new DynamicObject(permEntrys.getDynamicObjectType());
		permEntryItem.set("id", DBServiceHelper.genGlobalLongId());
		permEntryItem.set("seq", 1);
		permEntryItem.set("etype", UserTypeEnum.USER.getName());
		permEntryItem.set("eusers", context.getCurrUserId());
		permEntrys.add(permEntryItem);
		SaveServiceHelper.save(new DynamicObject[]{modelPerm});

	}

	/**
	 * 刷新并显示单据列表
	 *
	 * @param activebill
	 * @param noshowbill
	 */
	private void refreshBillList(String activebill, String noshowbill) {
		// Refreshes the list and clears any earlier selection so no stale row can be picked, then
		// shows activebill and hides noshowbill; because these two visibility calls come last,
		// they override whatever visibility the caller set beforehand.
		BillList activebillList = this.getView().getControl(activebill);
		//注册过滤事件
		activebillList.addSetFilterListener(this::setFilter);
		activebillList.getRealCount();
		activebillList.refresh();
		activebillList.clearSelection();

		this.getView().setVisible(Boolean.TRUE, new String[]{activebill});
		this.getView().setVisible(Boolean.FALSE, new String[]{noshowbill});
	}

	/**
	 * 获取模型标签下的BillList控件
	 *
	 * @return
	 */
	private BillList getActiveBillstap() {
		// Values "1" and "3" select the bcm list; any other value, including null, selects the rpt
		// list.
		if ("1".equals(this.getModel().getValue(EXISTMODEL)) || "3".equals(this.getModel().getValue(EXISTMODEL))) {
			return this.getView().getControl(BCMBILLSTAP);
		} else {
			return this.getView().getControl(RPTBILLSTAP);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// Only the first change-set entry is read, so the new value is the one from the first
		// changed row.
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch (key) {
			case MODELFROM:
				// 创建方式
				TabPage tab = this.getControl("tabpageap1");
				// Renames the STEP2 tab; only the branch for values other than "1" also switches
				// visibility to the rpt list.
				if ("1".equals(newValue)) {
					// 修改STEP2页的名字
					tab.setText(new LocaleString(ResManager.loadKDString("已有模型", "DiscModelGuide_3", "fi-bcm-formplugin", new Object[0])));
				} else {
					// 修改STEP2页的名字
					tab.setText(new LocaleString(ResManager.loadKDString("简易模型", "DiscModelGuide_4", "fi-bcm-formplugin", new Object[0])));
					// step2选择模型——显示普通模型
					this.getView().setVisible(Boolean.FALSE, new String[]{BCMBILLSTAP});
					this.getView().setVisible(Boolean.TRUE, new String[]{RPTBILLSTAP});
				}
				break;
			case EXISTMODEL:
				// 模型类型：普通模型&简易模型
				if ("1".equals(newValue) || "3".equals(newValue)) {
					this.getView().setVisible(Boolean.FALSE, new String[]{RPTBILLSTAP});
					this.getView().setVisible(Boolean.TRUE, new String[]{BCMBILLSTAP});
					refreshBillList(BCMBILLSTAP, RPTBILLSTAP);
				} else if ("2".equals(newValue)) {
					this.getView().setVisible(Boolean.FALSE, new String[]{RPTBILLSTAP});
					this.getView().setVisible(Boolean.TRUE, new String[]{BCMBILLSTAP});
					refreshBillList(RPTBILLSTAP, BCMBILLSTAP);
				}
				break;
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// An existmodel value other than "1", "2" or "3" adds no permission filter to the list.
		if ("1".equals(this.getModel().getValue(EXISTMODEL))) {
			// 普通体系中的简易体系生成功能过滤体系权限。
			changeCMFilter(e);
		} else if ("2".equals(this.getModel().getValue(EXISTMODEL))) {
			//EB模型中的简易体系生成功能过滤体系权限。
			changeEBFilter(e);
		} else if ("3".equals(this.getModel().getValue(EXISTMODEL))) {
			//报表体系中的简易体系生成功能过滤体系权限。
			changeRPTFilter(e);
		}
	}

	/**
	 * FAR yields apptype in ("3","2") and any other app yields apptype in ("3","1"), so models
	 * with apptype "3" match in both.
	 */
	private QFilter getAppFilter() {
		// 资产负债表：2 资负表模型&sun报表；普通体系：1 普通模型&sun报表；其他：3 EBR 只展示全局
		ApplicationTypeEnum app = ModelUtil.queryApp(getView());
		if (app == ApplicationTypeEnum.FAR) {
			return new QFilter("apptype", "in", Lists.newArrayList("3", "2"));
		} else {
			return new QFilter("apptype", "in", Lists.newArrayList("3", "1"));
		}
	}

	private void saveDMModel(DynamicObject source) {
		// 保存数据
		String number = source.getString("shownumber");
		ApplicationTypeEnum app = ModelUtil.queryApp(getView());
		// "2" marks FAR and "1" every other app; "3" is written further down when one model serves
		// both.
		String apptype = (app == ApplicationTypeEnum.FAR) ? "2" : "1";
		QFilter qf = new QFilter("number", "=", number);

		// The existing model is looked up by number alone, and every field of fidm_model is loaded
		// because the same object may be saved again below.
		Set<String> fields = EntityMetadataCache.getDataEntityType("fidm_model").getAllFields().keySet();
		DynamicObject obj = BusinessDataServiceHelper.loadSingle("fidm_model", String.join(",", fields), qf.toArray());
		if (Objects.isNull(obj)) {
			// 创建模型
			DynamicObject dmmodel = BusinessDataServiceHelper.newDynamicObject("fidm_model");
			// The new analysis model shares its primary key with the source model it is built
			// from.
			dmmodel.set("id", source.getLong("id"));
			dmmodel.set("number", number);
			dmmodel.set("name", source.getString("name"));
			dmmodel.set("creator", this.getUserId());
			dmmodel.set("createtime", TimeServiceHelper.now());
			dmmodel.set("status", "0");
			// 非必填字段
			dmmodel.set("modeltype", this.getModel().getValue(EXISTMODEL));
			// Types "1" and "3" point at a bcm_model source and "2" at an epm_model source; any
			// other type leaves modelsourcetype and model unset.
			if ("1".equals(dmmodel.getString("modeltype")) || "3".equals(dmmodel.getString("modeltype"))) {
				dmmodel.set("modelsourcetype", "bcm_model");
				dmmodel.set("model", source.getLong("id"));
			} else if ("2".equals(dmmodel.getString("modeltype"))) {
				dmmodel.set("modelsourcetype", "epm_model");
				dmmodel.set("model", source.getLong("id"));
			}
			dmmodel.set("apptype", apptype);
			//新体系保存、创建体系权限、初始化模块目录
			this.saveModel(dmmodel, true);
		} else {
			// Example: an existing model with apptype "1", opened from FAR (current apptype "2"),
			// is promoted to "3". If its apptype is already "3" or matches the current app, it is
			// rejected as a duplicate.
			if (Objects.equals(obj.getString("apptype"), "3") || Objects.equals(apptype, obj.getString("apptype"))) {
				throw new KDBizException(ResManager.loadKDString("您选择的体系已经存在分析体系，同一个体系只能关联生成一个分析体系。", "DiscModelGuide_2", "fi-bcm-formplugin", new Object[0]));
			}
			// 分析体系关联类型与当前应用不同时，将其关联类型修改成全局 3
			obj.set("apptype", "3");
			//更新分析体系
			this.saveModel(obj, false);
		}
	}

	/**
	 * 到是普通账套的简易体系生成功能中增加体系权限过过滤
	 *
	 * @param e
	 */
	private void changeCMFilter(SetFilterEvent e) {
		e.getQFilters().add(MemberPermHelper.getModelPermFilter("id", "bcm_modelperm_manager", ApplicationTypeEnum.CM));
	}

	/**
	 * 到是管报账套的简易体系生成功能中增加体系权限过过滤
	 *
	 * @param e
	 */
	private void changeRPTFilter(SetFilterEvent e) {
		e.getQFilters().add(MemberPermHelper.getModelPermFilter("id", "bcm_modelperm_manager", ApplicationTypeEnum.RPT));
		// Besides the RPT permission filter, rows whose reporttype equals the CM index are
		// excluded.
		e.getQFilters().add(new QFilter("reporttype", "!=", ApplicationTypeEnum.CM.index));
	}

	/**
	 * 到是EB模型的简易体系生成功能中增加体系权限过过滤
	 *
	 * @param e
	 */
	private void changeEBFilter(SetFilterEvent e) {
		// EB models are checked against bcm_modelperm rather than the bcm_modelperm_manager used
		// for CM and RPT.
		e.getQFilters().add(MemberPermHelper.getModelPermFilter("id", "bcm_modelperm", ApplicationTypeEnum.BGMD));
	}

	/**
	 * Moves to the tab after the current one. On the last tab it asks whether to leave the wizard,
	 * and on STEP1 with modelfrom "2" it throws. Because the last-tab check runs first, i + 1 is
	 * always a valid index when the move happens.
	 */
	private void next() {
		Tab tab = this.getView().getControl(TAB_KEY);
		String currentTab = tab.getCurrentTab();
		for (int i = 0; i < tab.getItems().size(); i++) {
			// 最后一个页签：完成
			if (currentTab.equals(tab.getItems().get(tab.getItems().size() - 1).getKey())) {
				this.getView().showConfirm(ResManager.loadKDString("向导已完成，是否退出本页?", "WizardPlugin_0", "bos-designer-plugin", new Object[0]), MessageBoxOptions.YesNo,
						new ConfirmCallBackListener("exitGuideCallBack"));
				break;
			} else if (STEP1.equals(currentTab) && "2".equals(this.getModel().getValue(MODELFROM))) {
				// 目前只支持已有模型这一个操作
				throw new KDBizException(ResManager.loadKDString("该功能目前不支持，敬请期待。","DiscModelGuide_5", "fi-bcm-formplugin", new Object[0]));
			} else {
				Control control = tab.getItems().get(i);
				if (control.getKey().equals(currentTab)) {
					tab.activeTab(tab.getItems().get(i + 1).getKey());
					break;
				}
			}
		}
	}

	/**
	 * Mirrors next(): on the first tab nothing happens, otherwise the tab before the current one
	 * is activated. Since the first tab breaks out early, a match is only found at i of 1 or more,
	 * so i - 1 stays in range.
	 */
	private void previous() {
		Tab tab = this.getView().getControl(TAB_KEY);
		String currentTab = tab.getCurrentTab();
		for (int i = 0; i < tab.getItems().size(); i++) {
			// 第一个页签：上一步
			if (currentTab.equals(tab.getItems().get(0).getKey())) {
				break;
			} else {
				Control control = tab.getItems().get(i);
				if (control.getKey().equals(currentTab)) {
					tab.activeTab(tab.getItems().get(i - 1).getKey());
					break;
				}
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		// Only a Yes on the exit confirmation raised by next() closes the view; No keeps the
		// wizard open on its last tab.
		if ("exitGuideCallBack".equals(e.getCallBackId())) {
			if (MessageBoxResult.Yes.equals(e.getResult())) {
				// 退出界面
				this.getView().close();
			}
		}
	}

}
