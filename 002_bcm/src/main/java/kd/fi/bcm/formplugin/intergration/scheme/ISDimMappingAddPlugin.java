/*
 * Edits one dimension mapping of an integration scheme: target and source dimension rows, each
 * with default member values picked in a modal multi-select form. A MappingContext is built lazily
 * from the scheme field and supplies each side's dimension filters, dimension type and byFrom
 * value, while a strategy from DimMappingTypeStrategyFactory, keyed by the mapping type code,
 * handles form layout, loading, picker results, save validation and page closing. Saving is
 * guarded: if mapping data was already generated for this bill and the user changed anything, the
 * save is cancelled until the user confirms clearing that data. Successful and failed saves are
 * written to the operation log.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.mapping.DimMappingTypeStrategy;
import kd.fi.bcm.business.integration.mapping.DimMappingTypeStrategyFactory;
import kd.fi.bcm.business.integration.mapping.MappingContext;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.IOperationLog;

public class ISDimMappingAddPlugin extends AbstractBillPlugIn implements IOperationLog {

	/**
	 * Action id that links the modal default-value picker opened by openMultiF7Select to its
	 * handling in closedCallBack.
	 */
	private static final String CLOSE_CALL_BACK_MULTIF7 = "CLOSE_CALL_BACK_MULTIF7";

	/**
	 * Built once from the scheme field by initMappingContext and then reused by afterBindData,
	 * afterAddRow and click; stays null while no scheme is set.
	 */
	private MappingContext context = null;

	/**
	 * Page-cache key that afterDeleteRow sets, so hasDataChange treats a deleted row as an edit
	 * even when the model's changed flag is false.
	 */
	private static final String delete_flag_cache = "delete_flag_cache";

	private String getOperationDimensionMapping() {
		return ResManager.loadKDString("维度映射", "ISDimMappingAddPlugin_0", "fi-bcm-formplugin", new Object[0]);
	}

	private String getOperationStatusSuccess() {
		return ResManager.loadKDString("成功", "ISDimMappingAddPlugin_1", "fi-bcm-formplugin", new Object[0]);
	}

	private String getOperationStatusFail() {
		return ResManager.loadKDString("失败", "ISDimMappingAddPlugin_2", "fi-bcm-formplugin", new Object[0]);
	}

	/**
	 * Also used inside the log description, so the operation name appears both as the log
	 * operation and in its text.
	 */
	public static String operationSave() {
		return ResManager.loadKDString("保存", "ISDimMappingAddPlugin_8", "fi-bcm-formplugin", new Object[0]);
	}

	@Override
	public void registerListener(EventObject e) {
		this.addItemClickListeners("toolbarap");
		this.addClickListeners("tagdimdefvalue", "srcdimdefvalue");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Runs only when the form is opened with a "scheme" custom parameter; it copies scheme and
		// sequence into the model and lays out the form with the strategy for type "1".
		IFormView view = this.getView();
		FormShowParameter formShowParameter = view.getFormShowParameter();
		Long schemeId = (Long) formShowParameter.getCustomParam("scheme");
		if (schemeId == null) {
			return;
		}
		IDataModel model = this.getModel();
		model.setValue("scheme", schemeId);
		model.setValue("sequence", formShowParameter.getCustomParam("sequence"));
		DimMappingTypeStrategy instance = DimMappingTypeStrategyFactory.getInstance("1");
		instance.dimTypeChanged(view, model);
	}

	/**
	 * True when the scheme has a non-empty extendstable value; this hides the extra toolbar, locks
	 * the first target dimension and narrows the target default-value picker to single selection.
	 */
	private boolean isExtendsTable() {
		DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
		if (scheme != null && StringUtils.isNotEmpty(scheme.getString("extendstable"))) {
			return true;
		}
		return false;
	}

	@Override
	public void afterBindData(EventObject e) {
		// The context must exist before the two dimension pickers can be filtered by the target
		// and source side of the scheme.
		initMappingContext();
		ItemClassEdit tagClassEdit = this.getControl("tagdimension");
		tagClassEdit.setQFilter(context.getTarget().getDimQFilter(getModel(), getView()));
		ItemClassEdit srcClassEdit = this.getControl("srcdimension");
		srcClassEdit.setQFilter(context.getSource().getDimQFilter(getModel(), getView()));
	}

	/**
	 * Builds the context only when none exists and a scheme is set, so repeated calls reuse the
	 * first context.
	 */
	protected void initMappingContext() {
		if (context == null) {
			DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
			if (scheme != null) {
				doInitMappingContext(scheme);
			}
		}
	}

	private void doInitMappingContext(DynamicObject scheme) {
		// Repeats the null check so that a direct call also cannot replace an existing context.
		if (context == null) {
			this.context = new MappingContext(scheme);
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		// Each new row is stamped with the dimension type and byFrom value of the side whose entry
		// it was added to; rows added to any other entry are left unchanged.
		super.afterAddRow(e);
		EntryProp entryProp = e.getEntryProp();
		String name = entryProp.getName();
		RowDataEntity[] rowDataEntities = e.getRowDataEntities();
		for (RowDataEntity row : rowDataEntities) {
			if ("isdimmaptargentry".equals(name)) {
				initMappingContext();
				this.getModel().setValue("tagdimtype", context.getTarget().getDimEntity(), row.getRowIndex());
				this.getModel().setValue("tagbyfrom", context.getTarget().byFrom(), row.getRowIndex());
			} else if ("isdimmapsrcentry".equals(name)) {
				initMappingContext();
				this.getModel().setValue("srcdimtype", context.getSource().getDimEntity(), row.getRowIndex());
				this.getModel().setValue("srcbyfrom", context.getSource().byFrom(), row.getRowIndex());
			}
		}
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		IDataModel model = this.getModel();
		String dimMapType = (String) model.getValue("mappedtype");
		// The strategy is chosen from the stored mapping type, so a saved bill reopens with the
		// same layout it was created with.
		DimMappingTypeStrategy instance = DimMappingTypeStrategyFactory.getInstance(dimMapType);
		IFormView view = this.getView();
		instance.dimTypeChanged(view, model);
		// Layout comes first and data fill second; the fill writes values into the model.
		instance.fillData(model, model.getDataEntity(true));
		view.setEnable(false, "mappedtype");
		// Clears the changed flag after the fill, so loaded values do not count as user edits and
		// do not trigger the regenerate confirmation in beforeDoOperation.
		this.getModel().setDataChanged(false);
		if (isExtendsTable()) {
			this.getView().setVisible(false, "advcontoolbarap1");
			// Only row 0 of the target entry is disabled.
			this.getView().setEnable(false, 0, "tagdimension");
		}
	}

	@Override
	public void click(EventObject evt) {
		// Both buttons open the default-value picker for the focused row of their own entry, after
		// checking that a dimension is chosen on that row.
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		IFormView view = this.getView();
		IDataModel model = this.getModel();

		/**
		 * 目标默认值
		 */
		if ("tagdimdefvalue".equals(key)) {
			EntryGrid entry = this.getControl("isdimmaptargentry");
			int focusRow = entry.getEntryState().getFocusRow();
			Object value = model.getValue("tagdimension", focusRow);
			if (value == null) {
				view.showErrorNotification(ResManager.loadKDString("请选择目标维度再进行默认值的设定",
						"ISDimMappingAddPlugin_3", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			DynamicObject tagDim = (DynamicObject) value;
			initMappingContext();
			// The chosen dimension is passed through this view's show parameter so later steps,
			// such as the strategy's picker callback, can read it.
			view.getFormShowParameter().setCustomParam("dimDyn", tagDim);
			// 维度详细属性值
			QFilter filters = context.getTarget().getDimDetailQFilter(model, view);
			String entityName = context.getTarget().getDimEntityName(tagDim.getLong("id"));
			// Target defaults allow several members, except for extends-table schemes, where one
			// member is allowed and the filter is narrowed first.
			boolean isMulti = true;
			if (isExtendsTable()) {
				isMulti = false;
				targetFilter4Extend(filters, entityName);
			}
			// Members already stored as defaults on this row are passed to the picker so they show
			// as pre-selected.
			List<String> selectNumbers = getSelectNumbers(focusRow, "isdimmaptargentry");
			openMultiF7Select(filters.toArray(), entityName, isMulti, selectNumbers);
		}
		/**
		 * 源的默认值
		 */
		else if ("srcdimdefvalue".equals(key)) {
			EntryGrid entry = this.getControl("isdimmapsrcentry");
			int focusRow = entry.getEntryState().getFocusRow();
			DynamicObject scheme = (DynamicObject) model.getValue("scheme");
			// Schemes whose source has the number MIDLIB get no source defaults; the tip is shown
			// before the dimension check.
			if ("MIDLIB".equals(scheme.getString("issrc.number"))) {
				view.showTipNotification(ResManager.loadKDString("源为中间表的集成方案不可新增源缺省值",
						"ISDimMappingAddPlugin_7", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			Object value = model.getValue("srcdimension", focusRow);
			if (value == null) {
				view.showErrorNotification(ResManager.loadKDString("请选择源维度再进行默认值的设定",
						"ISDimMappingAddPlugin_4", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			DynamicObject srcDim = (DynamicObject) value;
			initMappingContext();
			view.getFormShowParameter().setCustomParam("dimDyn", srcDim);
			String entityName = context.getSource().getDimEntityName(srcDim.getLong("id"));
			view.getFormShowParameter().setCustomParam("entityName", entityName);
			// The source side gets no extends-table narrowing and always allows multiple
			// selection.
			QFilter[] filters = new QFilter[]{context.getSource().getDimDetailQFilter(model, view)};
			boolean isMulti = true;
			List<String> selectNumbers = getSelectNumbers(focusRow, "isdimmapsrcentry");
			openMultiF7Select(filters, entityName, isMulti, selectNumbers);
		}
	}

	private void targetFilter4Extend(QFilter filters, String entityName) {
		// Adds a condition to the given filter in place and returns nothing; for any other entity
		// name the filter is unchanged. For example, bcm_processmembertree is limited to the
		// members numbered IRpt and EIRpt.
		if ("bcm_processmembertree".equals(entityName)) {
			filters.and("number", "in", new String[]{"IRpt", "EIRpt"});
		} else if ("bcm_audittrialmembertree".equals(entityName)) {
			filters.and("datasource", "=", DataSourceEnum.REPORTENTRY.getOIndex());
		}
	}

	private void openMultiF7Select(QFilter[] filters, String entityName, boolean isMulti,
								   List<String> selectNumber) {
		// Opens bcm_multiselect_f7 as a modal form in edit status; filters and pre-selected
		// numbers are byte-serialized into custom parameters, and the choice returns through
		// closedCallBack under CLOSE_CALL_BACK_MULTIF7.
		Map<String, Object> openParameter = new HashMap<String, Object>();
		openParameter.put("formId", "bcm_multiselect_f7");
		FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
		formShowParameter.setStatus(OperationStatus.EDIT);
		formShowParameter.setCustomParam("ismulti", String.valueOf(isMulti));
		formShowParameter.setCustomParam("entitynumber", entityName);
		formShowParameter.setCustomParam("filters", ObjectSerialUtil.toByteSerialized(filters));
		formShowParameter.setCustomParam("selectNumber", ObjectSerialUtil.toByteSerialized(selectNumber));
		formShowParameter.setCustomParam("parentClassName", "default_class");
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.setCaption(ResManager.loadKDString("缺省值选择",
				"ISDimMappingAddPlugin_5", "fi-bcm-formplugin", new Object[0]));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALL_BACK_MULTIF7));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 获取第n行缺省值中已有数据
	 */
	private List<String> getSelectNumbers(int focusRow, String entity) {
		// Any entry name other than the target entry is read as the source entry, using its
		// default-value sub-entry and member number field. If the target row holds defaults
		// numbered A and B, the result is [A, B]; a row with no defaults gives an empty list.
		boolean isTarget = "isdimmaptargentry".equals(entity);
		DynamicObjectCollection col;
		if (isTarget) {
			col =
					this.getModel().getEntryEntity(entity).get(focusRow).getDynamicObjectCollection(
							"isdimmaptargdefval");
		} else {
			col =
					this.getModel().getEntryEntity(entity).get(focusRow).getDynamicObjectCollection(
							"isdimmapsrcdefval");
		}
		List<String> selectNumber = new ArrayList<>();
		col.forEach(e -> {
			if (isTarget) {
				selectNumber.add(e.getString("targetmemnum"));
			} else {
				selectNumber.add(e.getString("soucememnum"));
			}
		});
		return selectNumber;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// A change of mapping type resets the form for the new strategy.
		if ("mappedtype".equals(name)) {
			String newValue = (String) e.getChangeSet()[0].getNewValue();
			DimMappingTypeStrategy instance = DimMappingTypeStrategyFactory.getInstance(newValue);
			IDataModel model = this.getModel();
			// Type "4" also forces the sequence to 100000.
			if ("4".equals(newValue)) {
				model.setValue("sequence", 100000);
			}
			// Both entries are emptied before the new layout is applied, so rows built for the old
			// type do not remain.
			model.deleteEntryData("isdimmaptargentry");
			model.deleteEntryData("isdimmapsrcentry");
			instance.dimTypeChanged(this.getView(), model);
		}
		// 目标维度变化时，清空缺省值
		if ("tagdimension".equals(name)) {
			DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			// The default is cleared only when a dimension is replaced by one with a different
			// number; setting the first dimension (old null) or clearing it (new null) keeps the
			// current default.
			if (oldValue != null && newValue != null && !oldValue.getString("number").equals(
					newValue.getString("number"))) {
				IDataModel model = this.getModel();
				if (model.getValue("tagdimdefvalue") != null) {
					model.setValue("tagdimdefvalue", null);
				}
			}
		}
		// 源维度变化时，清空缺省值
		if ("srcdimension".equals(name)) {
			DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if (oldValue != null && newValue != null && !oldValue.getString("number").equals(
					newValue.getString("number"))) {
				IDataModel model = this.getModel();
				if (model.getValue("srcdimdefvalue") != null) {
					model.setValue("srcdimdefvalue", null);
				}
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Picker results are handed to the strategy of the current mapping type, which writes the
		// chosen members into the model.
		if (CLOSE_CALL_BACK_MULTIF7.equals(closedCallBackEvent.getActionId())) {
			IDataModel model = this.getModel();
			String dimMapType = (String) model.getValue("mappedtype");
			DimMappingTypeStrategy instance = DimMappingTypeStrategyFactory.getInstance(dimMapType);
			instance.closeCallBack(this.getView(), model, closedCallBackEvent);
		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (args.getSource() instanceof Save) {
			// All three lookups use this bill's primary key as dimmapid, to find mapping data
			// already generated from this mapping.
			DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_ismapjson", "data",
					new QFilter[]{new QFilter("dimmapid", "=", ((BillShowParameter) getView().getFormShowParameter()).getPkId())});
			DynamicObject groupDys = BusinessDataServiceHelper.loadSingle("bcm_isgroupmap", "data",
					new QFilter[]{new QFilter("dimmapid", "=", ((BillShowParameter) getView().getFormShowParameter()).getPkId())});
			DynamicObject singleDys = BusinessDataServiceHelper.loadSingle("bcm_issinglemap", "data",
					new QFilter[]{new QFilter("dimmapid", "=", ((BillShowParameter) getView().getFormShowParameter()).getPkId())});
			// The confirmation check is reached only when at least one bcm_ismapjson row exists;
			// single or group maps alone do not lead to it.
			if (docs != null && docs.length > 0) {
				String data = "";
				// Keeps the first non-blank data value; if every row is blank, data holds the last
				// row's value.
				for (DynamicObject object : docs) {
					data = object.getString("data");
					if (StringUtils.isNotEmpty(data.trim())) {
						break;
					}
				}
				if ((StringUtils.isNotEmpty(data.trim()) || singleDys != null || groupDys != null)) {
					if (hasDataChange()) {
						// Yes, No and Cancel are handled in confirmCallBack under the id "change";
						// the save is cancelled here either way and is only run again from that
						// callback.
						getView().showConfirm(ResManager.loadKDString("原本已经生成映射关系，现在改动，将会清除，是否要改动？",
										"ISDimMappingAddPlugin_6", "fi-bcm-formplugin", new Object[0]),
								MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener("change", this));
						args.setCancel(true);
						return;
					}
				}
			}
			IDataModel model = this.getModel();
			String dimMapType = (String) model.getValue("mappedtype");
			DimMappingTypeStrategy instance = DimMappingTypeStrategyFactory.getInstance(dimMapType);
			// Reached when no generated mapping exists or nothing changed; the strategy's
			// validation then decides whether the save goes ahead.
			if (!instance.validateSave(this.getView(), model)) {
				// 如果校验没通过，则取消保存
				args.setCancel(true);
			}
		}
	}

	private boolean hasDataChange() {
		// A deleted row counts as an edit even when the model reports no change, because the
		// page-cache flag is checked as well.
		return this.getModel().getDataChanged() || this.getPageCache().get(delete_flag_cache) != null;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// The scheme is read from the parent view, so the log text names the scheme and model of
		// the form that opened this one.
		DynamicObject scheme =
				(DynamicObject) (this.getView().getParentView().getModel().getValue("scheme"));
		if ("save".equalsIgnoreCase(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			String modelName = scheme.getString("model.name");
			String schemeNumber = scheme.getString("number");
			// For example, a model named M and a scheme numbered S give "model: M, scheme: S,"
			// followed by the save text, with the success or failure text appended when logged.
			String result = "model: " + modelName + ", scheme: " + schemeNumber + "," + operationSave();
			this.writeLog(operationSave(), result + getOperationStatusSuccess());
			IDataModel model = this.getModel();
			String dimMapType = (String) model.getValue("mappedtype");
			DimMappingTypeStrategy instance = DimMappingTypeStrategyFactory.getInstance(dimMapType);
			IFormView view = this.getView();
			// After a successful save the strategy handles its page-closing step before this view
			// closes.
			instance.closePage(view, model);
			this.getView().close();
		} else if ("save".equalsIgnoreCase(operateKey) && !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			String modelName = scheme.getString("model.name");
			String schemeNumber = scheme.getString("number");
			String result = "model: " + modelName + ", scheme: " + schemeNumber + "," + operationSave();
			this.writeLog(operationSave(), result + getOperationStatusFail());
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);

		String callBackId = messageBoxClosedEvent.getCallBackId();
		switch (callBackId) {
			case "change":
				// Yes clears data and spreadjson on every bcm_ismapjson row, deletes the single
				// and group maps for this bill and saves the cleared rows, all within one
				// transaction; it then clicks the save item again so the edited mapping is saved.
				if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
					long mapid = (Long) ((BillShowParameter) getView().getFormShowParameter()).getPkId();
					DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_ismapjson", "data,spreadjson",
							new QFilter[]{new QFilter("dimmapid", "=", mapid)});
					// With no bcm_ismapjson rows found, a Yes answer does nothing and the mapping
					// stays unsaved.
					if (docs != null && docs.length > 0) {
						for (DynamicObject object : docs) {
							object.set("data", null);
							object.set("spreadjson", null);
						}
						try (final TXHandle tx = TX.required()) {
							try {
								DeleteServiceHelper.delete("bcm_issinglemap",
										new QFilter[]{new QFilter("dimmapid", "=", mapid)});
								DeleteServiceHelper.delete("bcm_isgroupmap",
										new QFilter[]{new QFilter("dimmapid", "=", mapid)});
								SaveServiceHelper.save(docs);
								this.<Toolbar>getControl("toolbarap").itemClick("save", "save");
							} catch (Exception e) {
								// Any failure marks the transaction for rollback, so the deletes
								// and the cleared rows are undone together, and the error is
								// rethrown as a business exception.
								tx.markRollback();
								throw new KDBizException(e.toString());
							}
						}
					}
				} else if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {
					// No drops the pending edits: the changed flag is reset and the view closes
					// without saving; Cancel leaves the form open with the save cancelled.
					this.getModel().setDataChanged(false);
					this.getView().close();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		// Deleting a row in any entry sets the flag.
		this.getPageCache().put(delete_flag_cache, "true");
	}

	/**
	 * 记录业务对象的单据标识
	 */
	@Override
	public String getBizEntityNumber() {
		return this.getModel().getDataEntityType().getName();
	}

	/**
	 * 记录业务对象的业务应用ID（元数据所属应用）
	 */
	@Override
	public String getBizAppId() {
		return this.getView().getFormShowParameter().getAppId();
	}

	@Override
	public void writeLog(String opName, String opDescriotion) {

		// The log entry uses this view's "model" custom parameter and the bill's entity name from
		// getBizEntityNumber.
		ILogService logService = ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion,
				(Long) this.getView().getFormShowParameter().getCustomParam("model"), this.getBizEntityNumber());
		logService.addLog(logInfo);

	}

	public void writeOperationLog(String opName, String objNumber, String objName, String result) {
		// For example, number N, name X, operation O and result R give the description "N X,OR".
		String opDescriotion = objNumber + " " + objName + "," + opName + result;
		writeLog(opName, opDescriotion);
	}

	public void writeOperationLog(String opName, String result) {
		// The description is the operation name joined directly to the result, with no separator.
		String opDescriotion = opName + result;
		writeLog(opName, opDescriotion);
	}

}
