/*
 * Drives a list of disclosure variables limited to one model and to scope "1". The chosen model id
 * and the search text sit in the page cache under KEY_DISC_MODEL_ID and SEARCH_LIST_TEMP, and
 * refreshBill rebuilds the list filter from them, so each handler that changes them calls
 * refreshBill afterwards. Add and hyperlink clicks open the fidm_disc_variable form as a modal,
 * and its close callback refreshes the list. Delete checks the single selected row and asks
 * VariableService whether a dataset uses the variable, then confirms; the rows are removed in
 * confirmCallBack. packData rewrites how the defaultvalue column is displayed.
 */
package kd.fi.bcm.formplugin.disclosure.variable;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.enums.DmDimMemberEntityEnum;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DmVariableTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseDMListPlugin;

/**
 * @description 披露变量列表
 */
public class VariableListPlugin extends AbstractBaseDMListPlugin implements HyperLinkClickListener {
	public static final String disc_model = "model";    //所属体系
	public static final String billlistap = "billlistap";
	/**
	 * Page-cache key for the current model id, stored as a string; the same key passes the id to
	 * the edit form as a custom parameter.
	 */
	public static final String KEY_DISC_MODEL_ID = "DISC_MODEL_ID";
	public static final String callbackid_del_confirm = "callbackid_del_confirm";
	public static final String SEARCH_LIST_TEMP = "search_list_temp";
	/**
	 * Custom parameter that gives the edit form the variable scope; this list always passes "1".
	 */
	public static final String VAR_SCOP = "varscop";
	/**
	 * Key of the primary key in the open-parameter map given to FormShowParameter.
	 */
	public static final String KEY_REPORT_ID = "pkId";

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BillList billList = this.getControl(billlistap);
		billList.addHyperClickListener(this);
		billList.addPackageDataListener(evt -> this.packData(evt));

		Search search = this.getControl("searchap");
		// 只监听回车搜索框搜索
		search.addEnterListener(new SearchEnterListener() {
			@Override
			public void search(SearchEnterEvent event) {
				// Null or empty text clears the cached search, so the next refresh drops the
				// number/name condition.
				if (event.getText() != null && !"".equals(event.getText())) {
					getPageCache().put(SEARCH_LIST_TEMP, event.getText());
				} else {
					getPageCache().remove(SEARCH_LIST_TEMP);
				}
				refreshBill();
			}
		});
	}

	/**
	 * 填充单元格信息
	 */
	private void packData(PackageDataEvent e) {
		// Only column cells are formatted. For dimension-type rows defaultvalue holds a member id,
		// and for numeric rows it holds a number.
		if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
			String key = ((ColumnDesc) e.getSource()).getKey();
			if ("defaultvalue".equals(key) && DmVariableTypeEnum.DIM.getIndex().equals(e.getRowData().getString("valuetype"))) {
				// Maps the stored member type to an older entity number; when no mapping exists,
				// the stored type is used as the entity number.
				String entityNum = DmDimMemberEntityEnum.getOldEntityNum(e.getRowData().getString("dimmembertype"));
				if (StringUtils.isEmpty(entityNum)) {
					entityNum = e.getRowData().getString("dimmembertype");
				}
				// Loads the member whose id is stored in defaultvalue; if none is found, the cell
				// keeps its raw value.
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityNum, "id,name"
						, new QFilter("id", "=", e.getRowData().getLong("defaultvalue")).toArray());
				if (Objects.nonNull(dynamicObject)) {
					String name = dynamicObject.getLocaleString("name").getLocaleValue();
					// A blank localized name falls back to the plain name field.
					if (name == null || StringUtils.isEmpty(name.trim())) {
						name = dynamicObject.getString("name");
					}
					e.setFormatValue(name);
				}
			}
			if ("defaultvalue".equals(key) && DmVariableTypeEnum.NUM.getIndex().equals(e.getRowData().getString("valuetype"))
					&& e.getRowData().getBigDecimal("defaultvalue")!=null) {
				// Drops trailing zeros without scientific notation, e.g. 12.500 shows as "12.5"
				// and 1.00E+3 shows as "1000".
				e.setFormatValue(e.getRowData().getBigDecimal("defaultvalue").stripTrailingZeros().toPlainString());
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.getView().setEnable(false, "model");   //设为不可编辑
		// A null or zero model id leaves the cache unset, so setBillListFilter matches model -1
		// and the list stays empty.
		Long dmmodel = getDMModelId();  //获取上个界面选择的体系
		if (Objects.nonNull(dmmodel) && dmmodel != 0L) {
			this.getModel().setValue(disc_model, dmmodel);
			this.getPageCache().put(KEY_DISC_MODEL_ID, dmmodel.toString());
			this.getPageCache().put("KEY_MODEL_ID", dmmodel.toString());
		}
		BillList bl = this.getControl(billlistap);
		bl.addHyperClickListener(this);
		bl.addPackageDataListener(evt -> this.packData(evt));
		refreshBill();// 进入后刷新列表
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		BillList list = (BillList) hyperLinkClickEvent.getSource();
		// A focused row's key is never null here, so the edit form opens in EDIT status.
		Object pkId = list.getFocusRowPkId();
		openVariableDetailPage(pkId.toString());
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		switch (callBackId) {
		case callbackid_del_confirm:
			// Deletes the ids of the selected rows; actionDelete shows this confirm only when
			// exactly one row is selected.
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				BillList billList = this.getControl(billlistap);
				Set<Object> ids = new HashSet<>(10);
				billList.getSelectedRows().forEach(e -> ids.add(e.getPrimaryKeyValue()));
				QFilter filter = new QFilter("id", "in", ids);
				BusinessDataWriter.delete("fidm_disc_variable", new QFilter[] { filter });
				refreshBill();
				this.getView().showSuccessNotification(
						ResManager.loadKDString("\u5220\u9664\u6210\u529f\u3002", "VariableListPlugin_8", "fi-bcm-formplugin", new Object[0]));
			}
			break;
		default:
		}

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case "btn_addnew":
			openVariableDetailPage(null);
			break;
		case "btn_delete":
			actionDelete();
			break;
		case "btn_refresh":
			refreshBill();
			break;

		default:
		}
	}

	/**
	 * 删除
	 */
	private void actionDelete() {
		BillList billList = this.getControl(billlistap);
		// None or several selected rows give a tip and stop; exactly one row is required.
		if (billList.getSelectedRows() == null || billList.getSelectedRows().size() != 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u6761\u8981\u5220\u9664\u7684\u6570\u636e\u3002", "VariableListPlugin_3", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		DynamicObject dynamicObject = BusinessDataServiceHelper
				.loadSingle(billList.getSelectedRows().get(0).getPrimaryKeyValue(), "fidm_disc_variable");
		// The row may have been removed since the list was loaded.
		if (dynamicObject == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("\u6240\u9009\u6570\u636e\u5df2\u5220\u9664\uff0c\u8bf7\u5237\u65b0\u5217\u8868\u6570\u636e\u540e\u518d\u64cd\u4f5c\u3002", "VariableListPlugin_6", "fi-bcm-formplugin"));
			return;
		}
		//是否被引用
		Pair<Boolean, String> isVariableUsed = VariableService.isVariableUsed(dynamicObject.getLong("id"));
		// A variable referenced by a dataset is not offered for deletion; the message built by
		// isVariableUsed is shown instead.
		if (isVariableUsed.p1) {
			this.getView().showTipNotification(isVariableUsed.p2);
			return;
		}
		// Nothing is deleted here; the Yes answer reaches confirmCallBack under
		// callbackid_del_confirm.
		this.getView().showConfirm(
				String.format(
						ResManager.loadKDString("\u60a8\u6b63\u5728\u5220\u9664\u7f16\u7801\u4e3a\u201c%1$s\u201d\uff0c\u540d\u79f0\u4e3a\u201c%2$s\u201d\u7684\u5168\u5c40\u53d8\u91cf\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", "VariableListPlugin_4",
								"fi-bcm-formplugin", new Object[0]),
						dynamicObject.getString("number"), dynamicObject.getString("name")),
				MessageBoxOptions.YesNo, new ConfirmCallBackListener(callbackid_del_confirm, this));
	}

	/**
	 * 刷新列表
	 */
	private void refreshBill() {
		BillList billList = this.getControl(billlistap);
		billList.addPackageDataListener(e -> packData(e));
		// The filter is rebuilt from the page cache on every refresh, and the selection is cleared
		// so no earlier row stays selected for delete.
		FilterParameter fp = new FilterParameter();
		fp.setFilter(setBillListFilter());
		billList.setFilterParameter(fp);
		billList.clearSelection();
		billList.refresh();
	}

	/**
	 * 设置列表过滤条件
	 */
	private QFilter setBillListFilter() {
		if (getPageCache().get(KEY_DISC_MODEL_ID) == null) {
			//未设置体系时不显示数据
			return new QFilter("model", "=", -1);
		}
		// The cache holds the id as text, so it is parsed back to Long.
		Long modelId = Long.valueOf(getPageCache().get(KEY_DISC_MODEL_ID));
		//此处只显示全局变量
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and("scope", "=", "1");
		if (getPageCache().get(SEARCH_LIST_TEMP) != null) {
			String searchStr = getPageCache().get(SEARCH_LIST_TEMP);
			// E.g. search "rev" gives model = id and scope = "1" and (number like "%rev%" or name
			// like "%rev%").
			QFilter filter11 = new QFilter("number", "like", "%" + searchStr + "%");
			filter11.or("name", "like", "%" + searchStr + "%");
			filter.and(filter11);
		}
		return filter;
	}

	/**
	 * @description 弹出变量编辑页面
	 * @param id
	 *            id = null 时为新增
	 */
	private void openVariableDetailPage(String id) {
		Map<String, Object> openParameter = new HashMap<>(16);
		openParameter.put("formId", "fidm_disc_variable");
		openParameter.put(KEY_REPORT_ID, id);
		// Without a cached model id, no form opens and an error notification is shown.
		if (getPageCache().get(VariableListPlugin.KEY_DISC_MODEL_ID) == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u8fdb\u5165\u4f53\u7cfb\u7ba1\u7406\u9875\u9762\u8bbe\u7f6e\u5f53\u524d\u5e94\u7528\u4f53\u7cfb\uff01",
					"VariableListPlugin_7", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
		formShowParameter.setStatus(Objects.isNull(id) ? OperationStatus.ADDNEW : OperationStatus.EDIT);
		formShowParameter.setCustomParam(KEY_DISC_MODEL_ID, getPageCache().get(VariableListPlugin.KEY_DISC_MODEL_ID));
		// Scope "1" matches the scope this list filters on.
		formShowParameter.setCustomParam(VAR_SCOP, "1");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		if (Objects.isNull(id)) {
			formShowParameter.setCaption(ResManager.loadKDString("\u53d8\u91cf\u65b0\u589e", "VariableListPlugin_11", "fi-bcm-formplugin", new Object[0]));
		}else {
			formShowParameter.setCaption(ResManager.loadKDString("\u53d8\u91cf\u7f16\u8f91", "VariableListPlugin_5", "fi-bcm-formplugin", new Object[0]));
		}
		// This action id must equal the one checked in closedCallBack.
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "dm_disc_variable_close"));
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		if (Objects.equals("dm_disc_variable_close", evt.getActionId())) {
			// Non-null return data is treated as a save; the list refreshes either way.
			if(evt.getReturnData()!=null){
				this.getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002","VariableEditPlugin_10", "fi-bcm-formplugin"));
			}
			refreshBill();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String keyName = e.getProperty().getName();
		// Only the model field is handled; a null new value leaves the cache and the list
		// unchanged.
		if ("model".equals(keyName) && e.getChangeSet()[0].getNewValue() != null) {
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if (newValue != null) {
				this.getPageCache().put(KEY_DISC_MODEL_ID, newValue.getString("id"));
			}
			refreshBill();
		}
	}

}
