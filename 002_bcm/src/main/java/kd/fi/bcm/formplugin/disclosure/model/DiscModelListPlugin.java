/*
 * Backs a list and card view of disclosure models (fidm_model). It filters rows by application
 * type and by the user's permission or admin rights, and when page data is packaged it marks the
 * current model and fills in admin names. Each toolbar click goes through itemClickCheck before it
 * is dispatched. Enable and disable run at once, while delete and model switching ask for
 * confirmation and finish in confirmCallBack. The page cache key "dmmodelid" holds the current
 * model id: afterCreateNewData and selectDmModel write it, and beforePackageData and the switch
 * check read it. Child forms opened here report back through closedCallBack, which refreshes the
 * list.
 */
package kd.fi.bcm.formplugin.disclosure.model;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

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
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListCardView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.disclosure.DiscModelService;
import kd.fi.bcm.business.serviceHelper.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseDMListPlugin;
import kd.fi.bcm.formplugin.util.ModelUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

public class DiscModelListPlugin extends AbstractBaseDMListPlugin {

    private static final String BTN_ADDNEW = "btn_addnew";// 新增
    private static final String BTN_ENABLE = "btn_enable"; // 启用
    private static final String BTN_DISABLE = "btn_disable"; // 禁用
    private static final String BTN_COPY = "btn_copy";     //复制
    private static final String BTN_DELETE = "btn_delete"; // 删除
    private static final String BTN_CHANGEMODEL = "btn_changedamodel";  // 修改模型
    private static final String BILLSTAP = "billlistap";
    private static final String CARDEDIT = "card_edit";
    private static final String CARDDELETE = "card_delete";
    private static final String BTN_DISTRIBUTE = "btn_distribute";  //分配权限管理员
    private static final String PARENTFORMID = "parentFormId";

    private static final String CHANGEMODEL = "btn_changedamodel"; //切换模型
    private static final String CHOOSEMODEL = "btn_choosemodel";//选择模型

    private static final Log LOGGER = LogFactory.getLog(DiscModelListPlugin.class);
    /**
     * Only the add-new button maps to a permission item, so permCheck lets every other key
     * through.
     */
    private static final Map<String, String> permItemMap = new ImmutableMap.Builder<String, String>()
            .put(BTN_ADDNEW, "47156aff000000ac")
            .build();

	/**
	 * Entity ids of parent forms for which the list is cut down to models the current user
	 * administers.
	 */
	private static final List<String> NEED_ADMIN_FORM = Lists.newArrayList("fidm_user_assignperm", "fidm_user_assignrole",
			"fidm_roleuserorg", "fidm_roleorguser");
	/**
	 * Buttons that need exactly one selected row, enforced by selectCheck.
	 */
	private static final List<String> CHECK_ITEM_KEY = Lists.newArrayList(BTN_ENABLE, BTN_DISABLE, BTN_DELETE,CHOOSEMODEL, CHANGEMODEL, BTN_DISTRIBUTE);
	/**
	 * Every key here is also in CHECK_ITEM_KEY, so by the time adminCheck reads row 0 a single
	 * selected row is already guaranteed.
	 */
	private static final List<String> CHECK_ADMIN_KEY = Lists.newArrayList(BTN_ENABLE, BTN_DISABLE, BTN_DELETE, BTN_DISTRIBUTE);
	/**
	 * Application id passed to hasSpecificPerm together with the permission item from permItemMap.
	 */
	private static final String FIDM_APP_ID = "2IFNVZ0SS0W4";

	/**
	 * The card view control gets this plugin as its click listener, alongside the card edit and
	 * delete controls.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(CARDEDIT,CARDDELETE);
		BillList billList = this.getControl(BILLSTAP);
		ListCardView list = (ListCardView) this.getView().getControl("cardview");
		list.addClickListener(this);
	}

	/**
	 * The application filter is always added. Under an admin-only parent, the list keeps only
	 * models the user administers and returns before the dimension-permission check. Otherwise a
	 * user with all-object permission sees every row, and any other user sees only permitted ids.
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> qFilters = e.getQFilters();
		qFilters.add(this.getAppFilter());
		if (this.needAdmin()) {
			qFilters.add(new QFilter("id", "in", MemberPermHelper.getFidmModelAdmin()));
			return;
		}
		HasPermDimObjResult result = PermissionServiceHelper.getUserHasPermDimObjs(RequestContext.get().getCurrUserId(), "fidm_model");
		if (result.hasAllDimObjPerm()) {
			return;
		}
		qFilters.add(new QFilter("id", "in", result.getHasPermDimObjs()));
	}

    /**
     * Apptype "3" passes under either application: FAR shows "3" and "2", any other application
     * shows "3" and "1". deleteModel relies on this split.
     */
    private QFilter getAppFilter() {
        ApplicationTypeEnum app = ModelUtil.queryApp(getView());
        if (app == ApplicationTypeEnum.FAR) {
            return new QFilter("apptype", "in", Lists.newArrayList("3", "2"));
        } else {
            return new QFilter("apptype", "in", Lists.newArrayList("3", "1"));
        }
    }

	/**
	 * The parent view is looked up without plugins from the parent page id. When there is no
	 * parent view, no admin restriction applies.
	 */
	private boolean needAdmin() {
		IFormView parentViewNoPlugin = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
		if (Objects.isNull(parentViewNoPlugin)) {
			return false;
		}
		return NEED_ADMIN_FORM.contains(parentViewNoPlugin.getEntityId());
	}

    @Override
    public DynamicObject getUserSelect() {
        DynamicObject current = super.getUserSelect();
        if (Objects.nonNull(current)) {
            return current;
        }

        return null;
    }

    /**
     * The change button shows when the user's stored selection carries a valid dmmodel id;
     * otherwise the choose button shows.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject userselect = getUserSelect();
        if (Objects.nonNull(userselect) && LongUtil.isvalidLong(userselect.getLong("dmmodel"))) {
            getView().setVisible(true, new String[]{CHANGEMODEL});
            getView().setVisible(false, new String[]{CHOOSEMODEL});
        } else {
            getView().setVisible(false, new String[]{CHANGEMODEL});
            getView().setVisible(true, new String[]{CHOOSEMODEL});
        }
        // 弹窗方式打开切换体系时，取默认的列表视图
        if ("Modal".equals(getView().getFormShowParameter().getOpenStyle().getShowType().toString())) {
            // A modal page returns here before caching "dmmodelid", so in that case the key is set
            // only later by selectDmModel.
            BillList list = this.getControl(BILLSTAP);
            list.setDefaultView("gridview");
            return;
        }
        // Caches the current model id so that beforePackageData can mark its row and the change
        // action can compare against it.
        if (LongUtil.isvalidLong(getDMModelId())) {
            getPageCache().put("dmmodelid", String.valueOf(getDMModelId()));
        }
    }

    /**
     * These action ids match the close callbacks registered for the guide page and the admin form,
     * so the list refreshes after either one closes.
     */
    @Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
 		case "fidm_modelguide":
		case "fidm_model":
		case BTN_DISTRIBUTE:
			this.refreshBillList();
			break;
		default:
			break;
		}
	}

	/**
	 * setFilter is registered again so the refresh keeps the application and permission filters.
	 * Clearing the selection stops stale rows from feeding the next click.
	 */
	private void refreshBillList() {
		BillList billList = this.getControl(BILLSTAP);
		billList.addSetFilterListener(this::setFilter);
		billList.refresh();
		billList.clearSelection();
	}

	/**
	 * Returns the first non-empty error in the order permission, selection, admin. The admin check
	 * must come after the selection check because it reads only row 0.
	 */
	private String itemClickCheck(final String itemKey, ListSelectedRowCollection dys) {
		String errMsg;
		errMsg = this.permCheck(itemKey);
		if (StringUtils.isNotEmpty(errMsg)) {
			return errMsg;
		}
		errMsg = this.selectCheck(itemKey, dys);
		if (StringUtils.isNotEmpty(errMsg)) {
			return errMsg;
		}
		errMsg = this.adminCheck(itemKey, dys);
		return errMsg;
	}

	private String adminCheck(String itemKey, ListSelectedRowCollection dys) {
		if (!CHECK_ADMIN_KEY.contains(itemKey)) {
			return null;
		}
		// Only the first selected model is checked; selectCheck has already ensured it is the only
		// one.
		final Long primaryKeyValue = LongUtil.toLong(dys.get(0).getPrimaryKeyValue());
		return MemberPermHelper.isFidmModelAdmin(primaryKeyValue) ? null
				: ResManager.loadKDString("您不是该体系管理员,无法操作。", "DiscModelListPlugin_23", "fi-bcm-formplugin", new Object[0]);
	}

	/**
	 * A button with no mapped permission item passes; a mapped one needs that specific permission
	 * on fidm_model.
	 */
	private String permCheck(final String itemKey) {
		String permItemId = permItemMap.get(itemKey);
		if (StringUtils.isEmpty(permItemId)) {
			return null;
		}
		if (PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(), FIDM_APP_ID, "fidm_model",
				permItemId)) {
			return null;
		}
		return ResManager.loadKDString("您没有此操作权限。", "DiscModelListPlugin_18", "fi-bcm-formplugin", new Object[0]);
	}

	/**
	 * For example, two rows selected for delete return the "only one model" message, so delete
	 * always reaches confirmation with one row.
	 */
	private String selectCheck(final String itemKey, ListSelectedRowCollection dys) {
		if (!CHECK_ITEM_KEY.contains(itemKey)) {
			return null;
		}
		if (CollectionUtils.isEmpty(dys)) {
			return ResManager.loadKDString("请选择具体行。", "DiscModelListPlugin_0", "fi-bcm-formplugin", new Object[0]);
		}
		if (dys.size() != 1) {
			return ResManager.loadKDString("只能选中一个体系。", "DiscModelListPlugin_1", "fi-bcm-formplugin", new Object[0]);
		}
		return null;
	}

	/**
	 * A non-empty check message is shown as an error and nothing else runs.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		final String itemKey = evt.getItemKey();

		BillList billList = this.getControl(BILLSTAP);
		ListSelectedRowCollection dys = billList.getSelectedRows();

		String errMsg = this.itemClickCheck(itemKey, dys);
		if (!StringUtils.isEmpty(errMsg)) {
			this.getView().showErrorNotification(errMsg);
			return;
		}

		switch (itemKey) {
		case BTN_ADDNEW:
			this.openGuidePage();
			break;
		case BTN_ENABLE:
		case BTN_DISABLE:
			// Enable passes 1 and disable passes 0; actionEnable uses this value both as the
			// target status and to pick its messages.
			this.actionEnable(Objects.equals(BTN_ENABLE, itemKey) ? 1 : 0);
			break;
		case BTN_DELETE:
			this.actionDelete();
			break;
		case CHOOSEMODEL:
			// The choose confirmation registers the CHANGEMODEL callback id, so choosing and
			// changing both finish in the same confirmCallBack branch.
			DynamicObject dmmodel = BusinessDataServiceHelper.loadSingle(dys.getPrimaryKeyValues()[0], "fidm_model");
			this.getView().showConfirm(
					String.format(ResManager.loadKDString("确认是否选中体系至%1$s%2$s", "DiscModelListPlugin_2", "fi-bcm-formplugin", new Object[0]),
							dmmodel.getString("number"), dmmodel.getString("name")),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CHANGEMODEL, this));
			break;
		case CHANGEMODEL:
			DynamicObject dmmodel1 = BusinessDataServiceHelper.loadSingle(dys.getPrimaryKeyValues()[0], "fidm_model");
			// The previous model comes from the cached "dmmodelid"; picking the model that is
			// already current only shows a tip.
			DynamicObject olddmmodel = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(getPageCache().get("dmmodelid")),
					"fidm_model");
			if (Objects.equals(dmmodel1.getLong("id"), olddmmodel.getLong("id"))) {
				this.getView().showTipNotification(ResManager.loadKDString("该体系已是当前体系。", "DiscModelListPlugin_3", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			this.getView().showConfirm(ResManager
					.loadKDString("您正在切换体系，切换体系后将关闭已打开的其他页面，请确认是否继续？", "DiscModelListPlugin_4", "fi-bcm-formplugin", new Object[0]),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CHANGEMODEL, this));
			break;
		case BTN_DISTRIBUTE:
			// Opens the model's bcm_modelperm record for editing in a modal form. If the model has
			// no such record, an error is shown and nothing opens.
			ListSelectedRow selectedRow = dys.get(0);
			final String billId = selectedRow.getPrimaryKeyValue().toString();
			DynamicObject dy = QueryServiceHelper.queryOne("fidm_model", "model.name", new QFilter("id", "=", Long.valueOf(billId)).toArray());
			final String modelName = dy.getString("model.name");
            DynamicObject perm = QueryServiceHelper.queryOne("bcm_modelperm", "id",
                    new QFilter("fidmmodel.id", "=", Long.valueOf(billId)).toArray());
			if (Objects.isNull(perm)) {
				this.getView().showErrorNotification(ResManager.loadKDString("该体系没有管理员。", "DiscModelListPlugin_19", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			Map<String, Object> openParameter = new HashMap<>();
			openParameter.put("formId", "bcm_modelperm");
			openParameter.put("pkId", perm.getString("id"));
			final FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
			// Passes this list's entity number to the child form as its parentFormId custom
			// parameter.
			showParameter.setCustomParam(PARENTFORMID, getBizEntityNumber());
			showParameter.setStatus(OperationStatus.EDIT);
			showParameter.setCaption(String.format(ResManager.loadKDString("体系管理 - %s", "DiscModelListPlugin_21", "fi-bcm-formplugin", new Object[0]), modelName));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// The BTN_DISTRIBUTE close callback makes closedCallBack refresh the list when the
			// admin form closes.
			final CloseCallBack closeCallBack = new CloseCallBack(this, BTN_DISTRIBUTE);
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);

			break;

		default:
			break;
		}
	}

	/**
	 * Each page row is compared with the cached current id as strings. A match gets the "current
	 * model" label; any other row that still carries a label has it cleared. The admin name comes
	 * from getAdminMap and is null for a model with no admin record. The rows are collected and
	 * then put back into the page data.
	 */
	@Override
	public void beforePackageData(BeforePackageDataEvent e) {
		super.beforePackageData(e);
		DynamicObjectCollection result = new DynamicObjectCollection();
		final String id = this.getPageCache().get("dmmodelid");
		Map<Long, String> adminMap = this.getAdminMap(e.getPageData());
		for (DynamicObject obj : e.getPageData()) {
			if (Objects.equals(obj.getString("id"), id)) {
				obj.set("iscurrent", ResManager.loadKDString("当前体系", "DiscModelListPlugin_5", "fi-bcm-formplugin", new Object[0]));
			} else if (StringUtils.isNotEmpty(obj.getString("iscurrent"))) {
				obj.set("iscurrent", "");
			}
			// 添加个人权限管理员
			obj.set("adminname", adminMap.get(obj.getLong("id")));
			result.add(obj);
		}
		e.getPageData().clear();
		e.getPageData().addAll(result);
	}

	/**
	 * Uses one query for all ids on the page. When a model has several admin rows the first is
	 * kept, and an empty username becomes "".
	 */
	private Map<Long, String> getAdminMap(DynamicObjectCollection pageData) {
		if (pageData.isEmpty()) {
			return Collections.emptyMap();
		}
		Set<Long> ids = pageData.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
		return Arrays
				.stream(MemberPermHelper.getFidmModelAdmin(ids))
				.collect(Collectors.toMap(k -> k.getLong("fidmmodel.id"),
						v -> StringUtils.isEmpty(v.getString("username")) ? "" : v.getString("username"), (v1, v2) -> v1));
	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		List<IListColumn> listColumns = args.getListColumns();
		for (IListColumn col : listColumns) {
			if (col.getListFieldKey().equals("iscurrent")) {
				col.getContext();
			}
		}
	}

	/**
	 * Stores the choice as the user's selection for the current application, puts the id into the
	 * thread cache under "getModelId" for the rest of the request, updates the page cache and
	 * refreshes the list so the current marker moves.
	 */
	public void selectDmModel(Object id) {
		ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
		DynamicObject dmmodel = BusinessDataServiceHelper.loadSingle(id, "fidm_model");
		UserSelectUtil.savetUserDiscSelectModel(dmmodel.getString("id"), application);
		ThreadCache.put("getModelId", LongUtil.toLong(id));
		getPageCache().put("dmmodelid", String.valueOf(id));

		this.refreshBillList();
	}

    /**
     * Deletes the admin records of the given models, limited to the app id of this form.
     */
    private void deleteModelAdmin(Set<Object> ids) {
        String appId = this.getView().getFormShowParameter().getAppId();
        QFBuilder modelAdmin = new QFBuilder();
        modelAdmin.add(new QFilter("fidmmodel", "in", ids));
        modelAdmin.add(new QFilter("app", "=", appId));
        DeleteServiceHelper.delete("bcm_modelperm",modelAdmin.toArray());
    }

    /**
     * Both branches act only on a Yes result, and both read the list's selection at the moment the
     * dialog closes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case BTN_DELETE:
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    BillList billList = this.getControl(BILLSTAP);
                    Set<Object> ids = new HashSet<>(10);
                    billList.getSelectedRows().forEach(e -> ids.add(e.getPrimaryKeyValue()));
                    // If related data exists, checkModelRelated has already shown the tip, and
                    // nothing is deleted.
                    if (this.checkModelRelated(ids)) {
                        return;
                    }
                    this.deleteModel(ids);
                    for (int i = 0; i < billList.getSelectedRows().size(); i++) {
                        ListSelectedRow row = billList.getSelectedRows().get(i);
                    }
                    this.refreshBillList();
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "PaperTemplateListPlugin_04", "fi-bcm-formplugin", new Object[0]));
                }
                break;
            case CHANGEMODEL:
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    BillList billList = this.getControl(BILLSTAP);
                    ListSelectedRowCollection dys = billList.getSelectedRows();
                    this.selectDmModel(dys.getPrimaryKeyValues()[0]);
                    this.getView().setVisible(false, new String[]{CHOOSEMODEL});
                    this.getView().setVisible(true, new String[]{CHANGEMODEL});
                    // 切换模型后，重新设置模型，关闭其他tabPage
                    if (Objects.nonNull(this.getView().getParentView()) && Objects.nonNull(this.getView().getParentView().getControl("_submaintab_"))) {
                        // Closes every tab of the parent's main tab container except "appmaintab"
                        // and the current tab, sending one client closeWindow action per page id.
                        Tab tab = this.getView().getParentView().getControl("_submaintab_");
                        for (Control c : tab.getItems()) {
                            if (!"appmaintab".equals(c.getKey()) && !Objects.equals(c.getKey(), tab.getCurrentTab())) {
                                Map<String, Object> arg = new HashMap<>(16);
                                arg.put("pageId", c.getKey());
                                this.getView().getService(IClientViewProxy.class).addAction("closeWindow", arg);
                            }
                        }
                    }
                    // Pushes the button visibility changes to the client.
                    this.getView().updateView();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks in order for variables, datasets, templates, module repository entries, chapters and
     * reports. The first hit shows its tip and returns true. Datasets link by "discmodel", while
     * every other entity links by "model".
     */
    private boolean checkModelRelated(Set<Object> ids) {
        QFilter qFilter = new QFilter("model", "in", ids);
        if (QueryServiceHelper.exists("fidm_disc_variable", new QFilter[]{new QFilter("model", "in", ids)})) {
            getView().showTipNotification(ResManager.loadKDString("该体系下存在变量，不可删除。", "DiscModelListPlugin_6", "fi-bcm-formplugin", new Object[0]));
            return true;
        } else if (QueryServiceHelper.exists("fidm_dataset", new QFilter[]{new QFilter("discmodel", "in", ids)})) {
            getView().showTipNotification(ResManager.loadKDString("该体系下存在数据集，不可删除。", "DiscModelListPlugin_7", "fi-bcm-formplugin", new Object[0]));
            return true;
        } else if (QueryServiceHelper.exists("fidm_template", new QFilter[]{qFilter})) {
            getView().showTipNotification(ResManager.loadKDString("该体系下存在模板，不可删除。", "DiscModelListPlugin_8", "fi-bcm-formplugin", new Object[0]));
            return true;
        } else if (QueryServiceHelper.exists("fidm_modulerepository", new QFilter[]{qFilter})) {
            getView().showTipNotification(ResManager.loadKDString("该体系下存在章节，不可删除。", "DiscModelListPlugin_9", "fi-bcm-formplugin", new Object[0]));
            return true;
        } else if (QueryServiceHelper.exists("fidm_chapter", new QFilter[]{qFilter})) {
            getView().showTipNotification(ResManager.loadKDString("该体系下存在章节，不可删除。", "DiscModelListPlugin_10", "fi-bcm-formplugin", new Object[0]));
            return true;
        } else if (QueryServiceHelper.exists("fidm_report", new QFilter[]{qFilter})) {
            getView().showTipNotification(ResManager.loadKDString("该体系下存在报告，不可删除。", "DiscModelListPlugin_11", "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * Models are grouped by apptype. A model with apptype "3" is not deleted; it is switched to
     * the other application's value, "1" under FAR and "2" otherwise. For example, deleting a "3"
     * model from FAR sets "1", which drops it from the FAR filter ("3","2") but keeps it in the
     * other filter ("3","1"). Models of any other apptype are deleted outright.
     */
    private void deleteModel(Set<Object> ids) {
        DynamicObject[] objs = BusinessDataServiceHelper.load("fidm_model",
                "id,apptype,",
                new QFilter[]{new QFilter("id", "in", ids)});
        Map<String, List<DynamicObject>> result = Arrays.stream(objs).collect(Collectors.groupingBy(s -> s.getString("apptype")));

        List<DynamicObject> waitUpdate = new ArrayList<>(10);
        Set<Long> waitDelete = new HashSet<>(10);

        ApplicationTypeEnum application = this.getApplicationType();
        result.forEach((k, v) -> {
            if ("3".equals(k)) {
                if (ApplicationTypeEnum.FAR == application) {
                    v.stream().forEach(s -> {
                        s.set("apptype", "1");
                        waitUpdate.add(s);
                    });
                } else {
                    v.stream().forEach(s -> {
                        s.set("apptype", "2");
                        waitUpdate.add(s);
                    });
                }
            } else {
                Set<Long> tagids = v.stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
                waitDelete.addAll(tagids);
            }
        });

        // If any step fails, the deletes, the apptype updates and the admin removal are rolled
        // back together. The exception is logged and rethrown.
        try (final TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete("fidm_model", new QFilter[]{new QFilter("id", "in", waitDelete)});
                // The user-selection rows that point at deleted models are removed only for the
                // current application.
                DeleteServiceHelper.delete("bcm_userselect", new QFilter[]{new QFilter("dmmodel", "in", waitDelete), new QFilter("application", "=", application.index)});
                SaveServiceHelper.update(waitUpdate.toArray(new DynamicObject[]{}));
                // 删除管理员
                this.deleteModelAdmin(ids);
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error(e.getMessage(), e);
                throw e;
            }
        }

		/*
		 *根据应用类型删除所有符合条件的角色操作权限信息
		 */
		String apptype = this.getView().getFormShowParameter().getAppId();
		// Permission cleanup uses the first loaded model. Under the single-row rule for delete,
		// that is the model being deleted. A model that was only switched to the other application
		// loses its permissions for this app id; a deleted model loses its permission users.
		Long modelId = objs[0].getLong("id");
		if (!CollectionUtils.isEmpty(waitUpdate)) {
			BcmFunPermissionHelper.dmDeletePermByModelId(modelId, apptype);
		} else if (!CollectionUtils.isEmpty(waitDelete)) {
			BcmFunPermissionHelper.delDmPermUserByModelId(modelId);
		}
	}

	private void actionDelete() {
		BillList billList = this.getControl(BILLSTAP);
		if ((billList.getSelectedRows() == null) || billList.getSelectedRows().isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请选择要删除的体系。", "DiscModelListPlugin_12", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// Deletion is refused when the current model, compared as a string, is among the selected
		// ids.
		boolean containCurrent = Arrays.stream(billList.getSelectedRows().getPrimaryKeyValues())
				.anyMatch(s -> Objects.equals(getDMModelId().toString(), s.toString()));
		if (containCurrent) {
			this.getView().showTipNotification(ResManager.loadKDString("当前模型不可删除。", "DiscModelListPlugin_13", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		this.getView().showConfirm(ResManager.loadKDString("确认是否删除", "DiscModelListPlugin_14", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
				new ConfirmCallBackListener(BTN_DELETE, this));
	}

	private void actionEnable(int i) {
		BillList billList = this.getControl(BILLSTAP);
		ListSelectedRowCollection dys = billList.getSelectedRows();

		final String enable = i == 0 ? "0" : "1";
		final String msg = i == 0 ? ResManager.loadKDString("已禁用。", "PaperTemplateListPlugin_15", "fi-bcm-formplugin", new Object[0])
				: ResManager.loadKDString("已启用。", "PaperTemplateListPlugin_15", "fi-bcm-formplugin", new Object[0]);
		// Loads the stored status of each selected model so that only the ones that need a change
		// are updated.
		Map<Long, DynamicObject> modelStatus = DiscModelService.getDiscModelStatus(dys.getPrimaryKeyValues());

		List<Long> primaryKeyValues = new ArrayList<>(dys.size());
		for (Map.Entry<Long, DynamicObject> entry : modelStatus.entrySet()) {
			// For example, enabling a model whose status is already "1" skips it; if every model
			// is skipped, the tip below is shown and nothing is written.
			if (enable.equals(entry.getValue().getString("status"))) {
				continue;
			} else {
				primaryKeyValues.add(entry.getKey());
			}
		}
		if (i == 1) {
			if (primaryKeyValues.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("体系已启用。", "DiscModelListPlugin_15", "fi-bcm-formplugin", new Object[0]));
				return;
			}
		} else if (i == 0) {
			if (primaryKeyValues.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("体系已禁用。", "DiscModelListPlugin_16", "fi-bcm-formplugin", new Object[0]));
				return;
			}
		}
		// The status is written as the string form of i, which matches the "0" or "1" compared
		// above.
		DiscModelService.updateDiscModelStatus((i + ""), primaryKeyValues.toArray());
		this.getView().showSuccessNotification(msg);
		this.refreshBillList();
	}

	/**
	 * Opens the model guide as a modal child of this page. Its close callback id,
	 * "fidm_modelguide", makes closedCallBack refresh the list.
	 */
	private void openGuidePage() {
		final FormShowParameter formShowParameter = new FormShowParameter();
		final String formId = "fidm_modelguide";
		formShowParameter.setFormId(formId);
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, formId));
		this.getView().showForm(formShowParameter);
	}
}
