/*
 * Form plugin that edits, for one integration scheme, which report template each spreadsheet sheet
 * maps to. On new data it merges the sheet names passed in by the caller with the mappings already
 * stored for the scheme, and fills one entry row per sheet. Each row is tagged as new, no longer
 * present, or kept. The OK button checks the rows and replaces every stored mapping of the scheme
 * in one transaction. The page-dim button opens a modal member selector whose result is written
 * back through closedCallBack, and changing a row's template rejects column-floating templates and
 * reloads that row's page dim.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

public class ISSchemeSheetMappingEditPlugin extends AbstractBaseFormPlugin {
	private static final String BTN_OK = "btnok";
	private static final String PAGE_DIM = "pagedim";
	private static final String SHEETMAPPING = "sheetmapping";
	private static final String DM_VAL_STR = "dm_valstr";
	private static final String TEMPLATE = "template";

	/**
	 * Localized texts used only as the status and operation name of the operation log written in
	 * saveMapping.
	 */
	private String getOperationStstusSuccess() { return ResManager.loadKDString("成功", "ISSchemeSheetMappingEditPlugin_1", "fi-bcm-formplugin"); }

	private String getOperationMapping() { return ResManager.loadKDString("表格映射", "ISSchemeSheetMappingEditPlugin_2", "fi-bcm-formplugin"); }

	/**
	 * 初始化
	 */
	@Override
	public void initialize() {
		super.initialize();
		// The scheme id is cached as a string. getScheme parses it with Long.parseLong, so a
		// missing or non-numeric "scheme" param makes every later scheme lookup throw
		// NumberFormatException.
		getPageCache().put("scheme", (String) getView().getFormShowParameter().getCustomParam("scheme"));
		BasedataEdit template = this.getControl(TEMPLATE);
		QFilter qFilter = new QFilter("model", "=", getModelId());
		// The template picker offers only templates of the current model whose templatetype is "0"
		// or "1", one at a time.
		qFilter.and("templatetype", "in", new String[]{"0", "1"});
		template.setQFilter(qFilter);
		template.setF7MultipleSelect(false);
		template.setF7BatchFill(false);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BTN_OK,PAGE_DIM);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		initData();
	}

	/**
	 * 触发事件
	 *
	 * @param evt
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if (BTN_OK.equals(key)) {
			DynamicObjectCollection sheetmapping = this.getModel().getEntryEntity(SHEETMAPPING);
			int rowIndex = saveMapping(sheetmapping);
			// saveMapping returns 0 on success, or the 1-based number of the first row that lacks
			// a page dim. In that case nothing is saved and the dialog stays open. A duplicate
			// template instead throws out of saveMapping.
			if (rowIndex != 0) {
				getView().showTipNotification(ResManager.loadKDString("第 %s 行需维护页面维。", "ISSchemeSheetMappingEditPlugin_3", "fi-bcm-formplugin", rowIndex));
				return;
			}
			getView().returnDataToParent(null);
			getView().close();
		} else if (PAGE_DIM.equals(key)) {
			showDimSelect();
		}
	}

	private void showDimSelect() {
		IDataModel model = getModel();
		// The selector works on the entry's current row, and a template must be chosen first
		// because its id is passed to the selector.
		int currentRowIndex = model.getEntryCurrentRowIndex(SHEETMAPPING);
		DynamicObject templateDyn = (DynamicObject) model.getValue(TEMPLATE, currentRowIndex);
		if (templateDyn == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择报表。", "ISSchemeSheetMappingEditPlugin_4", "fi-bcm-formplugin"));
			return;
		}
		String templateId = templateDyn.getString("id");
		Map<String, Object> openParameter = new HashMap<>();
		openParameter.put("formId", "bcm_isspagememberselect");
		openParameter.put("templateId", templateId);
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setStatus(OperationStatus.EDIT);
		showParameter.setCustomParam("modelId", getModelId());
		showParameter.setCustomParam("schemeId", getScheme());
		showParameter.setCaption(ResManager.loadKDString("模板成员选择", "DataCollectedNewPlugin_20", "fi-bcm-formplugin"));
		// This action id must match the one checked in closedCallBack, or the selected page dim is
		// never stored.
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_isspagememberselect");
		showParameter.setCloseCallBack(closeCallBack);
		getView().showForm(showParameter);
	}

	private void initData() {
		// Both custom params are required: a missing isExcelImport fails on unboxing, and the
		// sheet name list is changed in place by collectSheetStatus.
		boolean isExcelImport = (Boolean) getView().getFormShowParameter().getCustomParam("isExcelImport");
		List<String> sheetNames = (List<String>) getView().getFormShowParameter().getCustomParam("sheetNameList");

		Map<String, DynamicObject> nameMap = getNameMapping();
		Map<String, MappigStatus> dataMap = collectSheetStatus(sheetNames, nameMap);

		// The loop below writes indexes 0 to size-1, so only size-1 rows are added to the row the
		// entry is expected to hold already. For example, 3 sheets add 2 rows, filled at 0, 1 and
		// 2. An empty map adds none and fills none.
		if (dataMap.size() - 1 > 0) {
			this.getModel().batchCreateNewEntryRow(SHEETMAPPING, dataMap.size() - 1);
		}
		int i = 0;
		// The iteration order is the one built by collectSheetStatus: new sheets first, then
		// sheets no longer present, then kept ones.
		for (Map.Entry<String, MappigStatus> entry : dataMap.entrySet()) {
			this.getModel().setValue("id", entry.getValue().getMappingId(), i);
			this.getModel().setValue("sheetname", entry.getKey(), i);
			this.getModel().setValue("status", entry.getValue().getStatus(), i);
			this.getModel().setValue("template", entry.getValue().getTemplate(), i);
			this.getModel().setValue("mappingstatus", entry.getValue().getMappingstatus(), i);
			this.getModel().setValue(PAGE_DIM, entry.getValue().getPagedim(), i);
			this.getModel().setValue("isexcelimport", isExcelImport, i);
			i++;
		}

	}

	private int saveMapping(DynamicObjectCollection mapping) {
		QFilter[] qFilters = {this.getFilter()};
		List<DynamicObject> saveInfos = new ArrayList<>(mapping.size());
		// isFirst is true when the scheme has no stored mapping yet. Then the old rows are not
		// deleted and no disablereason is set.
		boolean isFirst = !QueryServiceHelper.exists("bcm_issheetmapping", qFilters);
		HashSet<Long> tmpids = new HashSet<>(10);
		for (int i = 0; i < mapping.size(); i++) {
			DynamicObject row = mapping.get(i);
			DynamicObject sheetMapping = BusinessDataServiceHelper.newDynamicObject("bcm_issheetmapping");
			// Rows with status "0" get a fresh object. All other rows reuse their stored id, so
			// after the delete below they are saved again under the same id.
			if (!"0".equals(row.get("status"))) {
				sheetMapping.set("id", row.getLong("id"));
			}
			// seqnum follows the entry order, and getNameMapping reads it back in that order.
			sheetMapping.set("seqnum", i + 1);
			sheetMapping.set("scheme", this.getScheme());
			sheetMapping.set("sheetname", row.getString("sheetname"));
			// A row without a template is still saved, carrying only its sheet name and the common
			// fields.
			if (row.get(TEMPLATE) != null) {
				//模板只能写入一次，也就是只能对应一个表格。
				DynamicObject template = (DynamicObject) row.get(TEMPLATE);
				// A template already used by an earlier row throws before anything is deleted or
				// saved. The message names the template.
				if (tmpids.contains(template.getLong("id"))) {
					throw new KDBizException(String.format(ResManager.loadKDString("一个报表模板只能映射一个表格，%s存在多次映射，请检查。", "ISSchemeSheetMappingEditPlugin_5", "fi-bcm-formplugin"), template.getString("name")));
				}
				tmpids.add(template.getLong("id"));
				sheetMapping.set(TEMPLATE, template);
				// isfloat is "1" only when the template's templatetype is "1", otherwise "0".
				sheetMapping.set("isfloat", "1".equals(((DynamicObject) row.get(TEMPLATE)).getString("templatetype")) ? "1" : "0");
				sheetMapping.set("mappingstatus", row.getString("mappingstatus"));
			}
			//变更状态，初始、已生效、已失效
			sheetMapping.set("effectstatus", "0");
			sheetMapping.set("creator", RequestContext.get().getUserId());
			sheetMapping.set("createtime", TimeServiceHelper.now());
			sheetMapping.set("modifier", RequestContext.get().getUserId());
			sheetMapping.set("modifiedtime", TimeServiceHelper.now());


			// A page dim is required only for rows that have a template and come from an Excel
			// import. Returning here leaves the loop before the transaction, so earlier rows are
			// not saved either. For example, if row 3 lacks a page dim, the method returns 3.
			if ((row.getString(PAGE_DIM) == null || row.getString(PAGE_DIM).length() == 0) && row.get(TEMPLATE) != null && row.getBoolean("isexcelimport")) {
				return i + 1;
			}
			sheetMapping.set(PAGE_DIM, row.getString(PAGE_DIM));

			if (!isFirst) {
				sheetMapping.set("disablereason", ResManager.loadKDString("重新映射重置生效状态。", "ISSchemeSheetMappingEditPlugin_6", "fi-bcm-formplugin"));
			}
			saveInfos.add(sheetMapping);
		}
		// The delete and the save run in one transaction. Any failure marks it for rollback, so
		// the previous mappings survive, and is rethrown as KDBizException with the cause's text.
		try (TXHandle tx = TX.required()) {
			try {
				if (!isFirst) {
					DeleteServiceHelper.delete("bcm_issheetmapping", qFilters);
				}
				SaveServiceHelper.save(saveInfos.toArray(new DynamicObject[0]));
				// One log entry is written per saved mapping, naming its sheet and its template's
				// name.
				for (DynamicObject dyn : saveInfos){
					writeOperationLog(getOperationMapping(), "",
							String.format(ResManager.loadKDString("表格%1$s 映射至 模板%2$s", "ISSchemeSheetMappingEditPlugin_7", "fi-bcm-formplugin"),
									dyn.getString("sheetname"), dyn.getString("template.name")), getOperationStstusSuccess());
				}
			} catch (Exception e) {
				tx.markRollback();
				throw new KDBizException(ThrowableHelper.toString(e));
			}
		}

		return 0;

	}

	private Long getScheme() {
		return Long.parseLong(this.getPageCache().get("scheme"));
	}

	private QFilter getFilter() {
		return new QFilter("scheme", "=", this.getScheme());
	}

	private Map<String, DynamicObject> getNameMapping() {
		// Rows come sorted by seqnum, and the LinkedHashMap keeps that order. If two rows share a
		// sheet name, the later one wins. The method returns null, not an empty map, when the
		// scheme has none.
		DynamicObjectCollection mappings = QueryServiceHelper.query("bcm_issheetmapping", "id,sheetname,template,mappingstatus, pagedim", new QFilter[]{new QFilter("scheme", "=", this.getScheme())}, "seqnum");

		if (mappings.size() > 0) {
			HashMap<String, DynamicObject> nameMap = new LinkedHashMap<>(mappings.size());
			mappings.forEach(e -> {
				nameMap.put(e.getString("sheetname"), e);
			});
			return nameMap;
		}

		return null;
	}

	/**
	 * Sorts the sheets into three groups: status "2" for stored and still present, "1" for stored
	 * but absent, and "0" for present with no stored mapping. For example, stored {A, B} and new
	 * [B, C] give C "0", A "1", B "2", in that order.
	 */
	private Map<String, MappigStatus> collectSheetStatus(List<String> newSheetNms, Map<String, DynamicObject> oldSheetNmMapping) {
		Map<String, MappigStatus> newMap = new LinkedHashMap<>(16);//新的表格名称，状态是新增
		Map<String, MappigStatus> deletedMap = new LinkedHashMap<>(16);//需要标记删除的数据
		Map<String, MappigStatus> oldMap = new LinkedHashMap<>(16);

		if (oldSheetNmMapping != null && !oldSheetNmMapping.isEmpty()) {
			oldSheetNmMapping.forEach((k, v) -> {
				if (newSheetNms != null && newSheetNms.size() > 0 && newSheetNms.contains(k)) {
					oldMap.put(k, new MappigStatus(v.getLong("id"), "2", v.getLong(TEMPLATE), v.getString("mappingstatus"), v.getString("pagedim")));
					// Removing the matched name leaves in the passed list only names with no
					// stored mapping, which the next block turns into new rows.
					newSheetNms.remove(k);
				} else{
					deletedMap.put(k, new MappigStatus(v.getLong("id"), "1", v.getLong(TEMPLATE), v.getString("mappingstatus"), v.getString("pagedim")));
				}
			});
		}
		if (newSheetNms != null && newSheetNms.size() > 0) {
			newSheetNms.forEach(s -> {
				newMap.put(s, new MappigStatus(null, "0", null, null, null));
			});
		}
		newMap.putAll(deletedMap);
		newMap.putAll(oldMap);
		return newMap;
	}

	/**
	 * Holds the values initData writes into one entry row: stored id, status code, template id,
	 * mapping status and page dim.
	 */
	static class MappigStatus {
		Long mappingId;
		String status;
		Long template;
		String mappingstatus;
		String pagedim;

		public MappigStatus(Long mappingId, String status, Long template, String mappingstatus, String pagedim) {
			this.mappingId = mappingId;
			this.status = status;
			this.template = template;
			this.mappingstatus = mappingstatus;
			this.pagedim = pagedim;
		}

		public Long getMappingId() {
			return mappingId;
		}

		public void setMappingId(Long mappingId) {
			this.mappingId = mappingId;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public Long getTemplate() {
			return template;
		}

		public void setTemplate(Long template) {
			this.template = template;
		}

		public String getMappingstatus() {
			return mappingstatus;
		}

		public void setMappingstatus(String mappingstatus) {
			this.mappingstatus = mappingstatus;
		}


		public String getPagedim() {
			return pagedim;
		}

		public void setPagedim(String pagedim) {
			this.pagedim = pagedim;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		// Only a non-null result from the page member selector is stored, as a string in the
		// page-dim field. It is written without a row index.
		if ("bcm_isspagememberselect".equals(actionId) && evt.getReturnData() != null) {
			String returnData = evt.getReturnData().toString();
			getModel().setValue(PAGE_DIM,returnData);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// The template is read for every property change, from the changed row when the template
		// changed, but it is only acted on when the template field itself changed.
		int index = TEMPLATE.equals(key) ? e.getChangeSet()[0].getRowIndex() : getModel().getEntryCurrentRowIndex(SHEETMAPPING);
		DynamicObject templateDy = (DynamicObject) getModel().getValue(TEMPLATE, index);
		if(TEMPLATE.equals(key) && templateDy != null){
			if (isColFloatTmp(templateDy)){
				// A column-floating template is cleared at once, and returning here leaves the
				// row's page dim unchanged.
				getModel().setValue(TEMPLATE,null,index);
				getView().showTipNotification(ResManager.loadKDString("暂不支持列浮动表", "ISSchemeSheetMappingEditPlugin_8", "fi-bcm-formplugin"));
				return;
			}
			long templateId = templateDy.getLong("id");
			QFilter schemeQF = new QFilter("scheme", "=", this.getScheme());
			QFilter templateQF = new QFilter("template", "=", templateId);
			// When the scheme already maps this template, its stored page dim is copied to the
			// row. Otherwise the field is cleared so a page dim picked for a previous template
			// does not stay.
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_issheetmapping",
					"id, pagedim", new QFilter[] { schemeQF, templateQF});
			if(dynamicObject != null){
				getModel().setValue(PAGE_DIM,dynamicObject.getString(PAGE_DIM),index);
			} else {
				getModel().setValue(PAGE_DIM,null,index);
			}
		}
	}
    //是否是列浮动表
	private boolean isColFloatTmp(DynamicObject temp){
		// Only dynamic templates are inspected. Any other type returns false without a query.
		if (TemplateTypeEnum.DYNA.getType() != temp.getInt("templatetype")){
			return false;
		}
		// Loads the template's stored spreadsheet JSON and checks every base point of every
		// position. Any base point whose direct is 1 makes the method return true.
		DynamicObject dyn = QueryServiceHelper.queryOne("bcm_templateentity", "data", new QFilter[]{new QFilter("id", "=", temp.getLong("id"))});
		SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(dyn.getString("data"));
		Set<PositionInfo> postionInfoSet = spreadManager.getAreaManager().getPostionInfoSet();
		for (PositionInfo position : postionInfoSet){
			for (BasePointInfo basePointInfo : position.getBasePoints()){
				if (basePointInfo.getDirect() == 1){
					return true;
				}
			}
		}
		return false;
	}
}
