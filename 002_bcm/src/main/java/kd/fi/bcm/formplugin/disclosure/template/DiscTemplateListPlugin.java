/*
 * Drives a list page of disclosure templates shown beside a catalog tree from the parent tree
 * plugin, and filters the bill list by model, by the focused catalog node and by view permission.
 * On first load it shows or hides toolbar buttons for the business app, creates a "root" catalog
 * for the model if none exists, caches the model id and loads the list. Toolbar clicks act on the
 * first selected row: they open modal forms or ask for confirmation, and confirmCallBack and
 * closedCallBack finish the work and refresh the list. The page cache carries state between these
 * events: focused node id, model id, node permission and a read-only flag for the clicked
 * template.
 */
package kd.fi.bcm.formplugin.disclosure.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.form.helper.WebOfficeBrowserHelper;
import kd.bos.mvc.form.helper.WebOfficeBrowserParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.disclosure.enums.DiscTemplateCatalogTypeEnum;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.disclosure.util.AppUtils;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 
 * <b>插件功能描述:</b>    披露-模板管理
 */
public class DiscTemplateListPlugin extends AbstractDiscTemplateTreePlugin{
	/**
	 * Control key of the bill list; every list lookup and refresh in this class goes through it.
	 */
	private static final String BILL_LIST_AP = "billlistap";
    
	/**
	 * Page cache key for the focused catalog tree node. When it is null, adding is blocked and the
	 * list filter matches no rows.
	 */
	private static final String FOCUS_NODE_ID = "focusnodeid";
	
	/**
	 * Model field whose boolean value decides whether the list also includes templates in every
	 * descendant catalog of the focused node.
	 */
	private static final String TREE_CHECK_BOX = "treecheckbox";

	/**
	 * Template property pointing to its catalog; getCatalogqFilter filters on it and listRowClick
	 * reads its ".id".
	 */
	private static final String TEMPLATE_CATALOG= "templatecatalog";

	private static final String APPID_FAR = "far";

	@Override
	public void initialize() {
		super.initialize();
		BillList billList = getView().getControl(BILL_LIST_AP);
		billList.setBillFormId(getBizEntityNumber());
		billList.addHyperClickListener(this::hyperLinkClick);
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BillList billList = getView().getControl(BILL_LIST_AP);
		billList.addListRowClickListener(this);
	}

	
	@Override
	public void afterCreateNewData(EventObject e) {
		// Button visibility is set first and the root catalog is ensured before the parent handler
		// runs. KEY_MODEL_ID is cached before any toolbar use because bar_add and
		// buildOpenFormPageParams parse it with Long.valueOf, which throws on a missing value.
		setBtnVisable();
		Long dmModelId = getDMModelId();
		addCatalogRoot(dmModelId);
		super.afterCreateNewData(e);
		this.getModel().setValue("modelbd", dmModelId);
		this.getPageCache().put("KEY_MODEL_ID", dmModelId.toString());
		refrushBillList();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Changes are ignored when validator() fails. Only the tree check box triggers a refresh,
		// because it changes which catalogs the filter covers.
		if(!validator()) {
			return ;
		}
		String key = e.getProperty().getName();
		if(key.equals(TREE_CHECK_BOX)) {
			refrushBillList();
		}
	}

	private void setBtnVisable() {
		// Report apps, as judged by AppUtils.isFidmReport, show the generate-report button and
		// hide publish; every other app gets the reverse, so exactly one of the two is visible.
		if (AppUtils.isFidmReport(getBizAppId())) {
			getView().setVisible(false, new String[] {"bar_publish"});
			getView().setVisible(true, new String[] {"bar_generatereport"});
		}else {
			getView().setVisible(true, new String[] {"bar_publish"});
			getView().setVisible(false, new String[] {"bar_generatereport"});
		}
	}
	
	private void addCatalogRoot(Long dmModelId) {
		// Looks for a catalog numbered "root" in this model, limited by the parent's catalog-type
		// filter. If none exists, it builds a leaf catalog whose name and type come from the enum
		// for the current app, saves it and refreshes the tree so the node appears.
		QFilter mqFilter = new QFilter("model","=",dmModelId);
		QFilter nqFilter = new QFilter("number","=","root");

		boolean exists = QueryServiceHelper.exists("fidm_tmplcatalog",
				new QFilter[] {mqFilter, nqFilter, getCatalogtypeQFilter()});
		if(!exists) {
			DiscTemplateCatalogTypeEnum catalogTypeEnum = DiscTemplateCatalogTypeEnum.getCatalogByAppId(getBizAppId());
			DynamicObject catalog = BusinessDataServiceHelper.newDynamicObject("fidm_tmplcatalog");
			catalog.set("model", dmModelId);
			catalog.set("number", "root");
			// The root has no parent, so its long number is the same as its number.
			catalog.set("longnumber", "root");
			catalog.set("name", catalogTypeEnum.getLanguageName());
			catalog.set("isleaf", Boolean.TRUE);
			catalog.set("catalogtype", catalogTypeEnum.getType());
			SaveServiceHelper.save(catalog.getDynamicObjectType(), new Object [] { catalog });
			refrushTree();
		}
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if(!validator()) {
			return ;
		}
		String key = evt.getItemKey();
		String catelogId;
		Map<String, Object> params;
		switch(key) {
			case "bar_add" :
				// Adding needs a focused catalog, because the new template form receives that
				// catalog id and the cached model id.
				catelogId = getPageCache().get(FOCUS_NODE_ID);
				if(catelogId == null) {
					getView().showTipNotification(ResManager.loadKDString("请选择模板分类后再操作。", "DiscTemplateListPlugin_2", "fi-bcm-formplugin", new Object[0]));
					return ;
				}
				params = new HashMap<String,Object>();
				params.put("modelId", Long.valueOf(getPageCache().get("KEY_MODEL_ID")));
				params.put("templateCatalogId", Long.valueOf(getPageCache().get(FOCUS_NODE_ID)));
				String title = ResManager.loadKDString("新增模板", "DiscTemplateListPlugin_3", "fi-bcm-formplugin", new Object[0]);
				// Apps other than the report app use a different caption for the add form.
				if(!AppUtils.isFidmReport(getBizAppId())) {
					title = ResManager.loadKDString("新增看板", "DiscTemplateListPlugin_25", "fi-bcm-formplugin", new Object[0]);
				}
				openFormPage("fidm_template", title, params);
				break;
			case "bar_delete":
				deleteTemplate();
				break;
			case "bar_copy":
				copyTempalte();
				break;
			case "bar_enable":
				setStatus(true);
				break;
			case "bar_disable":
				// Only the first returned row is checked. The confirm id "disableTempalte_comfirm"
				// leads back to setStatus(false) through confirmCallBack.
				DynamicObject [] tempObjs = getSelectedTempDynaObjs(ResManager.loadKDString("请选择具体行。", "DiscTemplateListPlugin_4", "fi-bcm-formplugin", new Object[0]));
				
				if(tempObjs != null && !tempObjs[0].getBoolean("status")) {
					getView().showTipNotification(ResManager.loadKDString("该模板已经是禁用状态。", "DiscTemplateListPlugin_5", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				if(tempObjs != null){
					getView().showConfirm(String.format(ResManager.loadKDString("您正在禁用名称为“%s”的报告模板，禁用后模板将不能生成报告，是否继续？", "DiscTemplateListPlugin_6", "fi-bcm-formplugin", new Object[0]), tempObjs[0].getString("name")), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("disableTempalte_comfirm", this));
				}
				break;
			case "bar_preview":
				// In the report app, preview needs the first selected template to have at least
				// one chapter; otherwise the form never opens.
				if (AppUtils.isFidmReport(getBizAppId())) {

					String previewMsg = ResManager.loadKDString("请先进入模板编辑页面，新增章节后再进行预览。", "DiscTemplateListPlugin_19", "fi-bcm-formplugin", new Object[0]);
					if(!checkHaveChapterIds(previewMsg)) {
						return ;
					}
					params = buildOpenFormPageParams();
					if(params != null) {
						openFormPage("fidm_report_preview", ResManager.loadKDString("预览", "DiscTemplateListPlugin_7", "fi-bcm-formplugin", new Object[0]), params);
					}
				}else {
					// Outside the report app this only reads the selection, which shows a tip when
					// no row is selected.
					getSelectedIds();
				}
				break;
			case "bar_generatereport":
				params = buildOpenFormPageParams();
				if(params != null) {
					//判断所选模板是否为禁用,禁用则提示
					DynamicObject tmpl = BusinessDataServiceHelper.loadSingle(params.get("templateId"), "fidm_template", "status");
					if(tmpl.getBoolean("status")) {
						String generateMsg = ResManager.loadKDString("请先进入模板编辑页面，新增章节后再生成报告。", "DiscTemplateListPlugin_20", "fi-bcm-formplugin", new Object[0]);
						if(!checkHaveChapterIds(generateMsg)) {
							return ;
						}
						openFormPage("fidm_report_generate", ResManager.loadKDString("生成报告", "DiscTemplateListPlugin_8", "fi-bcm-formplugin", new Object[0]), params);
					}else {
						getView().showTipNotification(ResManager.loadKDString("该模板已禁用，请先启用。", "DiscTemplateListPlugin_9", "fi-bcm-formplugin", new Object[0]));
					}
				}
				break;
			case "bar_refresh":
				// The tree is rebuilt first, then node permissions, then the list, so the list
				// filter uses fresh tree and permission data.
				refrushTree();
				refreshPermCache();
				refrushBillList();
				break;
			case "my_analysis":
				DynamicObject[] tempSelectObjs = getSelectedTempDynaObjs(ResManager.loadKDString("请选择具体行。", "DiscTemplateListPlugin_4", "fi-bcm-formplugin", new Object[0]));
				if(tempSelectObjs == null || tempSelectObjs.length<=0) {
					break;
				}
				break;
			case "subject_analysis":
				DynamicObject[] tempThemSelectObjs = getSelectedTempDynaObjs(ResManager.loadKDString("请选择具体行。", "DiscTemplateListPlugin_4", "fi-bcm-formplugin", new Object[0]));
				if(tempThemSelectObjs == null || tempThemSelectObjs.length<=0) {
					break;
				}
				break;
			case "bar_baseinfo":
				modifyBaseInfo();
				break;
		}
	}


	/**
	 * Acts on the first selected template. The report app edits it in a modal fidm_template form
	 * whose close id "fidm_tmpl_modifyBaseInfo" refreshes the list in closedCallBack; other apps
	 * open the analysis base-info form, which has no close callback.
	 */
	private void modifyBaseInfo() {
		Object [] selectedIds = getSelectedIds();
		if(selectedIds != null && selectedIds.length>0) {
			Object templateID = selectedIds[0];
			if (AppUtils.isFidmReport(getBizAppId())) {
				BaseShowParameter param = new BaseShowParameter();
				param.getOpenStyle().setShowType(ShowType.Modal);
				param.setFormId("fidm_template");
				param.setCaption(ResManager.loadKDString("基本信息", "DiscTemplateListPlugin_28", "fi-bcm-formplugin", new Object[0]));
				param.setPkId(templateID);
				param.setCustomParam("templateId", templateID);
				param.setStatus(OperationStatus.EDIT);
				param.setCloseCallBack(new CloseCallBack(this, "fidm_tmpl_modifyBaseInfo"));
				getView().showForm(param);
			}else {
				openAnalysisBaseInfo(templateID);
			}
		}
	}
	
	//重新加载当前分类的节点权限信息
	private void refreshPermCache() {
		// Sets "nodeperm" to "2" when the focused node is read only and to "3" otherwise,
		// including when no node is focused. listRowClick skips its permission checks when the
		// value is "2".
		getPageCache().remove("readonlylist");
		String nodeId=getPageCache().get("focusnodeid");
		if(!StringUtil.isEmptyString(nodeId) && isNodeReadOnly(nodeId)) {
			getPageCache().put("nodeperm", "2");
			setButtonEnable(Boolean.FALSE, Boolean.TRUE);
		}else {
			getPageCache().put("nodeperm", "3");
			setButtonEnable(Boolean.TRUE, Boolean.TRUE);
		}
	}

	/**
	 * Returns true only when the first selected template has at least one fidm_chapter row. It
	 * returns false with msg when there are none, and false with getSelectedIds' own tip when
	 * nothing is selected.
	 */
	private boolean checkHaveChapterIds(String msg) {
		Object [] selectedIds = getSelectedIds();
		if(selectedIds != null && selectedIds.length>0) {
			boolean exists = QueryServiceHelper.exists("fidm_chapter", new QFilter("template","=",selectedIds[0]).toArray());
			if(exists) {
				return true;
			}
			else {
				getView().showTipNotification(msg);
			}
		}
		return false;
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		BillList billList = getView().getControl(BILL_LIST_AP);
		if(billList.getSelectedRows().size() > 0 && !StringUtil.equals("2", getPageCache().get("nodeperm")))
		{
			Object [] selectNodeIds = billList.getSelectedRows().getPrimaryKeyValues();
			// Defaults to 0 when the list returns no primary keys.
			Long selectNodeId = 0L;
			if (selectNodeIds != null) {
				selectNodeId = LongUtil.toLong(selectNodeIds[0]);
			}
			DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(selectNodeId, "fidm_template");
			String cataLogId = template.getString(TEMPLATE_CATALOG + ".id");
			boolean isCatalogOnlyRead = isNodeReadOnly(cataLogId);
			if (isCatalogOnlyRead) {
				setButtonEnable(Boolean.FALSE, Boolean.TRUE);
				getPageCache().put("template", "true");
			} else {
				String perm = PermClassEntityHelper.getSingleFIDMPermission("fidm_template", selectNodeId, getDMModelId(), getUserId(), "fidmmodel");
				// The permission is returned as a string and parsed as an int, so it must hold a
				// number.
				if (PermEnum.READONLY.getValue() == Integer.parseInt(perm)) {
					setButtonEnable(Boolean.FALSE, Boolean.FALSE);
					getPageCache().put("template", "true");
				} else {
					setButtonEnable(Boolean.TRUE, Boolean.FALSE);
					getPageCache().put("template", "false");
				}
				
			}
		}
		else if(billList.getSelectedRows().size() == 0 && !StringUtil.equals("2", getPageCache().get("nodeperm"))) 
			setButtonEnable(Boolean.TRUE, Boolean.FALSE);
	}

	/**
	 * The copy's number and name are the originals with "copy" appended, so "T01" becomes
	 * "T01copy". A number over 50 characters, a name over 100, or a number already used in the
	 * same model asks the user instead of copying. Confirming opens the fidm_tmpl_edit4copy form
	 * to enter a new code and name.
	 */
	private void copyTempalte() {
		DynamicObject [] tempObjs = getSelectedTempDynaObjs(ResManager.loadKDString("请选择具体行。", "DiscTemplateListPlugin_10", "fi-bcm-formplugin", new Object[0]));
		if(tempObjs != null) {
			String newNumber = tempObjs[0].getString("number").concat("copy");
			String newName = tempObjs[0].getString("name").concat("copy");
			QFilter qf = new QFilter("model", "=", tempObjs[0].getLong("model.id"));
			qf.and("number", "=", newNumber);
			// The check runs after the suffix is added, so a 47-character number becomes 51 and
			// takes this branch.
			if(newNumber.length() > 50 || newName.length() > 100) {
				getView().showConfirm(ResManager.loadKDString("您复制生成的报告模板编码或名称超过制定长度无法保存，是否继续？", "DiscTemplateListPlugin_11", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("copyTempalte_comfirm", this));
			}
			else if(QueryServiceHelper.exists("fidm_template", qf.toArray())) {
				getView().showConfirm(ResManager.loadKDString("您复制生成的报告模板编码已存在，是否继续？","DiscTemplateListPlugin_12", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("copyTempalte_comfirm", this));
			}else {
				DiscTemplateUtil.copyTempalte(tempObjs[0], newNumber, newName);
				getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "DiscTemplateListPlugin_13", "fi-bcm-formplugin", new Object[0]));
				refrushBillList();
			}
		}
	}

	/**
	 * Returns null when nothing is selected, otherwise the cached model id and the first selected
	 * id. "type" is always "generate", even for the copy-edit form.
	 */
	private Map<String, Object> buildOpenFormPageParams() {
		Object[] openFormPageSelectedObj = getSelectedIds();
		if (openFormPageSelectedObj != null) {
			Map<String, Object> params = new HashMap<>();
			params.put("modelId", Long.valueOf(getPageCache().get("KEY_MODEL_ID")));
			params.put("templateId", openFormPageSelectedObj[0]);
			params.put("type", "generate");
			return params;
		} else {
			return null;
		}
	}
	
	/**
	 * Deletion is refused while a formal report (ispreview "0") exists for the first selected
	 * template; otherwise confirming calls doDeleteTemplate.
	 */
	private void deleteTemplate() {
		Object [] selectedIds = getSelectedIds();
		if(selectedIds != null) {

			//判断模板下是否存在已生成的正式报告（非预览），若存在，提示需先删除报告
			QFilter qf = new QFilter("template","=",selectedIds[0]);
			qf.and("ispreview","=","0");
			boolean existReport = QueryServiceHelper.exists("fidm_report", qf.toArray());
			if(existReport) {
				getView().showTipNotification(ResManager.loadKDString("该模板已经生成过报告，请先删除报告再进行删除。", "DiscTemplateListPlugin_14", "fi-bcm-formplugin", new Object[0]));
				return ;
			}
			getView().showConfirm(ResManager.loadKDString("请确认是否删除？", "DiscTemplateListPlugin_15", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteTemplate_comfirm", this));

		}
	}

	/**
	 * Enabling an already enabled template stops with a tip; disabling an already disabled one is
	 * caught in itemClick before the confirm. Only the first row's status is set, as "1" or "0",
	 * and the returned array is then saved.
	 */
	private void setStatus(boolean status){
		DynamicObject [] tempObjs = getSelectedTempDynaObjs(ResManager.loadKDString("请选择具体行。", "DiscTemplateListPlugin_10", "fi-bcm-formplugin", new Object[0]));
		if(tempObjs != null) {
			if(status && tempObjs[0].getBoolean("status")) {
				getView().showTipNotification(ResManager.loadKDString("该模板已经是启用状态。", "DiscTemplateListPlugin_16", "fi-bcm-formplugin", new Object[0]));
				return ;
			}
			tempObjs[0].set("status",status?"1":"0");
			SaveServiceHelper.save(tempObjs);
			if(status) {
				getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "DiscTemplateListPlugin_17", "fi-bcm-formplugin", new Object[0]));
			}
			else {
				getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "DiscTemplateListPlugin_24", "fi-bcm-formplugin", new Object[0]));
			}
			this.refrushBillList();
		}
	}
	
	
	/**
	 * Reads the selection again when the confirm closes. It deletes the template, then its
	 * permission rows for this model, then every report of the template, including previews,
	 * because this filter has no ispreview condition.
	 */
	private void doDeleteTemplate() {
		Object [] selectedIds = getSelectedIds();
		if(selectedIds == null)
		{
			return;
		}
		QFilter filter=new QFilter("id", "in", selectedIds[0]);
		DeleteServiceHelper.delete("fidm_template", filter.toArray());
		// 删除权限信息
		QFilter permFilter = new QFilter("entityid", "in", selectedIds[0]);
		permFilter.and("fidmmodel", "=", getDMModelId());
		DeleteServiceHelper.delete("bcm_permclass_entity", permFilter.toArray());
		//删除模板下的报告
		QFilter qf = new QFilter("template", "=", selectedIds[0]);
		DeleteServiceHelper.delete("fidm_report", qf.toArray());
		getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DiscTemplateListPlugin_23", "fi-bcm-formplugin", new Object[0]));
		refrushBillList();
	}

	/**
	 * Returns the primary keys of all selected rows, or null after a tip when none are selected.
	 * Callers use only index 0.
	 */
	private Object[] getSelectedIds() {
		BillList billList = getView().getControl(BILL_LIST_AP);
		if(billList.getSelectedRows().size()  == 0) {
			getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "DiscTemplateListPlugin_10", "fi-bcm-formplugin", new Object[0]));
			return null;
		}
		return billList.getSelectedRows().getPrimaryKeyValues();
	}
	
	
	/**
	 * Puts "classname" into the caller's map. The close-callback action id equals formId, which
	 * closedCallBack switches on.
	 */
	private void openFormPage(String formId ,String caption,Map<String, Object> params) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(formId);
		params.put("classname", DiscTemplateListPlugin.class.getName());
		formShowParameter.setCustomParams(params);
		formShowParameter.setParentPageId(getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCaption(caption);
		CloseCallBack closeCallBack = new CloseCallBack(this, formId);
		formShowParameter.setCloseCallBack(closeCallBack);
		getView().showForm(formShowParameter);
	}
	
	
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		if(actionId.equals("fidm_template")) {
			if(returnData != null && AppUtils.isFidmReport(getBizAppId())) {
				showTemplateEdit((Long) returnData);
			}
			refrushBillList();
		}
		else if(actionId.equals("fidm_report_preview") && returnData != null){
			// 预览报告
			WebOfficeBrowserParam webOfficeBrowserParam = new WebOfficeBrowserParam("fidm_docpreview");
			Map<String, Object> params = new HashMap<>(4);
			params.put("url",deSerializedBytes((String) returnData));
			webOfficeBrowserParam.setParams(params);
			webOfficeBrowserParam.setHideAddressBar(true);
			webOfficeBrowserParam.setBrowserSize(1080, 800);
			String url = WebOfficeBrowserHelper.buildUrl(webOfficeBrowserParam);
			this.getView().openUrl(url);
		}
		else if(actionId.equals("fidm_tmpl_edit4copy") && returnData != null){
			getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "DiscTemplateListPlugin_13", "fi-bcm-formplugin", new Object[0]));
			refrushBillList();
		}else if(Objects.equals("far_myanalysis",actionId)){
			if(Objects.nonNull(returnData)){
				getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "DiscTemplateListPlugin_27", "fi-bcm-formplugin", new Object[0]));
			}
		}
		else if(Objects.equals("far_themeanalysisboard",actionId)){
			if(Objects.nonNull(returnData)){
				getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "DiscTemplateListPlugin_27", "fi-bcm-formplugin", new Object[0]));
			}
		}
		else if(actionId.equals("fidm_tmpl_modifyBaseInfo") && returnData != null) {
			refrushBillList();
		} else if (Objects.equals("far_analysis_preview", actionId)) {
			if (Objects.nonNull(returnData)){
			}

		}
	}
	
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		if("deleteTemplate_comfirm".equals(callBackId) && mbce.getResult().equals(MessageBoxResult.Yes))
		{
			doDeleteTemplate();
		}else if("copyTempalte_comfirm".equals(callBackId) && mbce.getResult().equals(MessageBoxResult.Yes))
		{
			Map<String, Object> preview = buildOpenFormPageParams();
			if(preview != null) {
				openFormPage("fidm_tmpl_edit4copy", ResManager.loadKDString("编码名称维护","DiscTemplateListPlugin_21", "fi-bcm-formplugin", new Object[0]),preview);
			}
		}else if("disableTempalte_comfirm".equals(callBackId) && mbce.getResult().equals(MessageBoxResult.Yes)) {
			this.setStatus(false);
		}else if("settingmodel".equals(callBackId)){
			ListShowParameter lShowParameter = new ListShowParameter();
			lShowParameter.setBillFormId("fidm_model");
			Map<String, Object> parameter = new HashMap<>();
			lShowParameter.setCustomParams(parameter);
			lShowParameter.setCustomParam("billFormId", "fidm_model");
			lShowParameter.setCustomParam("ServiceAppId", this.getView().getFormShowParameter().getServiceAppId());
			lShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(lShowParameter);
			this.getView().invokeOperation("close");
		}
		
	}
	
	
	@Override
	protected void refrushBillList() {
		BillList billList = getView().getControl(BILL_LIST_AP);
		QFilter filter = new QFilter("model", "=", getDMModelId());
		this.getCatalogqFilter(filter);
		// 设置查看权限
		addPermClassFilter(filter);
		billList.clearSelection();
		billList.setFilterParameter(new FilterParameter(filter, "sequence asc,number asc"));
		billList.refresh();
	}
	
	/**
	 * 查看权限设置
	 *
	 * @param qFilter
	 */
	private void addPermClassFilter(QFilter qFilter) {
		// Template ids stored under key "1" of the permission map for this model and user are
		// excluded from the list.
		List<Long> noPermIds = new ArrayList<>();

		noPermIds.addAll(PermClassEntityHelper.getFIDMPermissionMap("fidm_template", getDMModelId(), getUserId()).get("1"));
		// 加入过滤条件
		qFilter.and(new QFilter("id", "not in", noPermIds));
	}
	
	
	private void getCatalogqFilter(QFilter filter) {
		// With no focused node, "1 != 1" matches no rows, so the list is empty. With the check box
		// set, descendants from the cached "treelist" are ORed in: node 10 with children 11 and 12
		// gives catalog = 10 OR catalog in (11, 12).
		String nodeId = getPageCache().get(FOCUS_NODE_ID);
		if(nodeId != null) {
			QFilter qFilter1 = new QFilter(TEMPLATE_CATALOG,"=",LongUtil.toLong(nodeId));
			boolean isallchild = Boolean.parseBoolean(getModel().getValue(TREE_CHECK_BOX).toString());
			if(isallchild) {
				List<Map<String,String>> treeList = SerializationUtils.fromJsonString(getPageCache().get("treelist"),List.class);
				List<String> list = new ArrayList<>(16);
				queryAllChildNodeList(nodeId, treeList, list);
				if(list.size()>0) {
					qFilter1.or(TEMPLATE_CATALOG,"in",LongUtil.toLongList(list));
				}
			}
			filter.and(qFilter1);
		}else {
			filter.and(new QFilter("1","!=",1));
		}
	}
	
	
	@SuppressWarnings({ "unused", "unchecked" })
	public void hyperLinkClick(HyperLinkClickEvent arg) {
		if (AppUtils.isFidmReport(getBizAppId())) {
			if(arg.getFieldName().equals("number")) {
				ListSelectedRow currentRow = ((BillListHyperLinkClickEvent)arg).getCurrentRow();
				showTemplateEdit((Long) currentRow.getPrimaryKeyValue());
			}
		}else {
			ListSelectedRow currentRow = ((BillListHyperLinkClickEvent)arg).getCurrentRow();
			showAnyliscTemplateEdit((Long) currentRow.getPrimaryKeyValue());
		}
	}
	private void showAnyliscTemplateEdit(Long templateId){
		IFormView mainPageView = this.getView().getMainView();
		IFormView parentView = this.getView().getParentView();
		// The page id is the template id plus the form id, for example "123far_analysisdesign".
		// This gives each template one tab, which is reused instead of opened twice.
		String pageId = String.valueOf(templateId)+ "far_analysisdesign";
		IFormView childFormView;
		if (mainPageView.getView(pageId) == null) {
			Map<String, Object> customParams = new HashMap<>(8);
			// query number and name
			DynamicObject templateDy = BusinessDataServiceHelper.loadSingleFromCache(templateId, "fidm_template", "id, name, number");
			customParams.put("templateID", templateDy.get("id"));
			customParams.put("number", templateDy.getString("number"));
			customParams.put("fileName", templateDy.getString("name"));
			customParams.put("appId", getBizAppId());
			customParams.put("KEY_MODEL_ID", getDMModelId());

			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("far_analysisdesign");
			formShowParameter.setCustomParams(customParams);
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			formShowParameter.setCaption(templateDy.getString("name"));
			formShowParameter.setPageId(pageId);
			parentView.showForm(formShowParameter);
			// sendFormAction pushes the pending show or activate action to the client.
			getView().sendFormAction(parentView);
		} else {
			childFormView = mainPageView.getView(pageId);
			childFormView.activate();
			getView().sendFormAction(childFormView);
		}

	}

	
	/**
	 * Opens the report designer through a web office browser URL. catalogPerm comes from the
	 * "template" flag set by listRowClick and is null if no row has been clicked yet.
	 */
	private void showTemplateEdit(Long templateId) {
		Map<String, Object> customParams = new HashMap<>(8);
		// query number and name
		DynamicObject templateDy = BusinessDataServiceHelper.loadSingleFromCache(templateId, "fidm_template", "id, name, number");
		customParams.put("templateID", templateDy.get("id"));
        customParams.put("number", templateDy.getString("number"));
        customParams.put("fileName", templateDy.getString("name"));
        customParams.put("appId", getBizAppId());
        customParams.put("catalogPerm", getPageCache().get("template"));
        customParams.put("KEY_MODEL_ID", getDMModelId());
        
		WebOfficeBrowserParam webOfficeBrowserParam = new WebOfficeBrowserParam("fidm_reportdesign");
		webOfficeBrowserParam.setParams(customParams);
		webOfficeBrowserParam.setHideAddressBar(true);
		String url = WebOfficeBrowserHelper.buildUrl(webOfficeBrowserParam);
		this.getView().openUrl(url);
	}
	
	@Override
	public void checkPerm(String opkey)
	{
		// For the five editing operations, a cached "categoryReadOnly" value shows the read-only
		// tip; the parent check still runs after it.
		if((opkey.equals("btn_addnew") || opkey.equals("btn_modify") || opkey.equals("btn_delete") || opkey.equals("btn_up") || opkey.equals("btn_down")) && getPageCache().get("categoryReadOnly") != null)
		{
			getView().showTipNotification(ResManager.loadKDString("当前模板分类您仅有“只读”权限，不能进行此操作。", "DiscTemplateListPlugin_18", "fi-bcm-formplugin", new Object[0]));
		}
		super.checkPerm(opkey);
	}

	private void openAnalysisBaseInfo(Object templateID) {
		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("far_analysis_baseinfo");
		param.setCaption(ResManager.loadKDString("基本信息", "AnalysisDesignPlugin_2", "fi-bcm-formplugin", new Object[0]));
		param.setCustomParam("analysis_id", templateID);
		// The app id comes from this form's "appId" custom parameter, not from getBizAppId.
		param.setAppId((String)getFormCustomParam("appId"));
		this.getView().showForm(param);
	}
}
