/*
 * Drives a list page of sheet mappings (bcm_issheetmapping) for the single integration scheme
 * whose id arrives as the "scheme" custom parameter, and every query here is narrowed to that
 * scheme. Toolbar clicks pass through itemClick, which applies selection and scheme-status guards
 * and then dispatches to reordering, mapping forms, batch cell mapping, enabling or disabling, and
 * deletion. Batch mapping and deletion are two-step: the chosen ids are serialized into the page
 * cache, a confirm box is shown, and confirmCallBack reads them back before acting. Sheet names
 * come from the scheme's Excel attachment via POI; they are cached when the page is created and
 * used to check sheets before enabling.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.intergration.scheme.handle.CellMappingHandle;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * List plugin bound to the "billlistap" list control; page state lives in the page cache rather
 * than in instance fields, so values survive between separate requests.
 */
public class ISSchemeSheetMappingListPlugin extends AbstractBaseListPlugin {

	/**
	 * Toolbar item keys compared against evt.getItemKey() in itemClick.
	 */
	private static final String BTN_MAPPING = "btn_mapping";
	private static final String BTN_UP = "btn_up";
	private static final String BTN_DOWN = "btn_down";
	private static final String BTN_CELLMAPPING = "btn_cellmapping";
	private static final String BTN_BATCHMAPPING = "btn_batchmapping";
	private static final String BTN_ENABLE = "btn_enable";
	private static final String BTN_DISENABLE = "btn_disenable";
	private static final String BTN_REFRESH = "btn_refresh";
	private static final String BTN_DELETE = "btn_delete";

	/**
	 * Keys for custom parameters and page-cache entries; SCHEME serves as both.
	 */
	private static final String SCHEME = "scheme";
	private final static String BATCHMAPPING_DATA = "batchMappingData";
	private static final String SHEET_NAMES = "sheetNames";
	private static final String DELETE_IDS = "deleteIds";

	/**
	 * Localized operation names and result words passed to writeOperationLog; each getter reloads
	 * the resource string on every call.
	 */
	private String getOperationEnable(){
		return ResManager.loadKDString("生效", "ISSchemeSheetMappingListPlugin_0",
									   "fi-bcm-formplugin", new Object[0]);
	}

	private String getOperationDisable(){
		return ResManager.loadKDString("失效", "ISSchemeSheetMappingListPlugin_1",
									   "fi-bcm-formplugin", new Object[0]);
	}

	private String getOperationStstusSuccess(){
		return ResManager.loadKDString("成功", "ISSchemeSheetMappingListPlugin_2",
									   "fi-bcm-formplugin", new Object[0]);
	}

	private String getOperationStstusFail(){
		return ResManager.loadKDString("失败", "ISSchemeSheetMappingListPlugin_3",
									   "fi-bcm-formplugin", new Object[0]);
	}

	private String getOperationUp(){
		return ResManager.loadKDString("上移", "ISSchemeSheetMappingListPlugin_4",
									   "fi-bcm-formplugin", new Object[0]);
	}

	private String getOperationDown(){
		return ResManager.loadKDString("下移", "ISSchemeSheetMappingListPlugin_5",
									   "fi-bcm-formplugin", new Object[0]);
	}

	private String getOperationMapping(){
		return ResManager.loadKDString("打开表格映射弹窗", "ISSchemeSheetMappingListPlugin_6",
									   "fi-bcm-formplugin", new Object[0]);
	}

	private String getOperationCellMapping(){
		return ResManager.loadKDString("打开单元格映射", "ISSchemeSheetMappingListPlugin_7",
									   "fi-bcm-formplugin", new Object[0]);
	}

	private String getOperationBatchMapping(){
		return ResManager.loadKDString("批量按Excel行列映射", "ISSchemeSheetMappingListPlugin_8",
									   "fi-bcm-formplugin", new Object[0]);
	}

	private String getOperationDelete(){
		return ResManager.loadKDString("删除", "ISSchemeSheetMappingListPlugin_25",
										 "fi-bcm-formplugin", new Object[0]);
	}

	/**
	 * Runs before the list loads: it stores the scheme id as a string for later handlers to parse,
	 * and registers a filter listener so the list only ever shows rows of this scheme.
	 */
	@Override
	public void initialize() {
		super.initialize();
		Long shcemeId = (Long)this.getView().getFormShowParameter().getCustomParam(SCHEME);
		this.getPageCache().put(SCHEME, String.valueOf(shcemeId));
		BillList billList = this.getView().getControl("billlistap");
		billList.addSetFilterListener(new SetFilterListener() {

			@Override
			public void setFilter(SetFilterEvent setFilterEvent) {
				// Appends to the list's own filters instead of replacing them, so any other
				// filters stay in force.
				setFilterEvent.getQFilters().add(getFilter());
			}
		});
	}

	/**
	 * Reads the scheme id from the show parameter on every call, not from the page cache, so it
	 * returns the same filter even before initialize has cached anything.
	 */
	private QFilter getFilter() {
		Long scheme = (Long)this.getView().getFormShowParameter().getCustomParam(SCHEME);
		return new QFilter("scheme", QCP.equals, scheme);
	}

	/**
	 * Guards run in a fixed order: the selection check, then the scheme-status check, then the
	 * dispatch, so a blocked action never touches data.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		BillList billList = this.getView().getControl("billlistap");
		ListSelectedRowCollection coll = billList.getSelectedRows();
		// With no rows selected only the mapping and refresh buttons go on, since neither needs a
		// selected row.
		if (coll.isEmpty() && !BTN_MAPPING.equals(itemKey) && !BTN_REFRESH.equals(itemKey)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "ISSchemeSheetMappingListPlugin_9",
																	   "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// The scheme is loaded again on each click, so a status change made elsewhere is seen at
		// once.
		DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "name,status",
														   new QFilter[] { new QFilter(
																   "id", QCP.equals,
																   getView().getFormShowParameter()
																			.getCustomParam(SCHEME)) });
		// When the scheme's status is "1", every action except cell mapping and refresh is refused
		// with a tip naming the scheme; this keeps an enabled scheme's mappings from being
		// reordered, remapped, toggled or deleted.
		if ("1".equals(scheme.getString("status")) && !BTN_CELLMAPPING.equals(itemKey) && !BTN_REFRESH.equals(itemKey)) {
			this.getView().showTipNotification(String.format(ResManager.loadKDString(
					"%s方案已经启用，可以禁用后重试。",
					"ISSchemeSheetMappingListPlugin_10", "fi-bcm-formplugin", new Object[0]),
															 scheme.getString("name"))
			);
			return;
		}
		// Converts primary keys via String.valueOf and Long.parseLong, so the result is a Long
		// list whatever numeric type the list returns; an unparsable key throws
		// NumberFormatException.
		List<Long> ids= new ArrayList<>(coll.size());
		for (int i=0;i <coll.size();i++){
			ListSelectedRow row = coll.get(i);
			ids.add(Long.parseLong(String.valueOf(row.getPrimaryKeyValue())));
		}
		switch (itemKey) {
			case BTN_MAPPING:
				mapping();
				break;
			case BTN_UP:
			case BTN_DOWN:
				// Moving only makes sense for one row; with several selected a tip is shown and
				// nothing moves, though the list is still refreshed.
				if(ids.size()>1){
					this.getView().showTipNotification(ResManager.loadKDString("请选择单行数据。", "ISSchemeSheetMappingListPlugin_11",
																			   "fi-bcm-formplugin", new Object[0]));
				}else{
					DynamicObject dynObj = BusinessDataServiceHelper.loadSingleFromCache(ids.get(0),
																						 "bcm_issheetmapping");
					int rowCount = BusinessDataServiceHelper.loadFromCache(
							"bcm_issheetmapping", new QFilter[] { getFilter() }).size();
					changeSeq(dynObj,itemKey,rowCount);
				}
				// Refreshes after the move so the list order shows the swapped seqnum values.
				refreshBillList(getFilter());
				break;
			case BTN_CELLMAPPING:
				// Cell mapping opens one editor per sheet, so a multi-row selection is refused.
				if(ids.size()>1){
					this.getView().showTipNotification(ResManager.loadKDString("请选择单行数据。", "ISSchemeSheetMappingListPlugin_11",
																			   "fi-bcm-formplugin", new Object[0]));
				}else{
					DynamicObject sheetMapping = BusinessDataServiceHelper.loadSingleFromCache(ids.get(0), "bcm_issheetmapping");
					// A row without a template has no table mapping yet, so the cell editor is not
					// opened and nothing is logged.
					if(sheetMapping.get("template")==null) {
						this.getView().showTipNotification(ResManager.loadKDString("该数据未设置表格映射，请检查。", "ISSchemeSheetMappingListPlugin_12",
																				   "fi-bcm-formplugin", new Object[0]));
						return;
					}
					// The id is already a Long; the string round trip leaves the value unchanged.
					cellMapping(Long.parseLong(String.valueOf(ids.get(0))));
					writeOperationLog(getOperationCellMapping(),"",sheetMapping.getString("sheetname"),getOperationStstusSuccess());
				}
				break;
			case BTN_BATCHMAPPING:
				// Loads every selected row first so that a single row without a template stops the
				// whole batch before any confirm box appears.
				Map<Object, DynamicObject> dynMap = BusinessDataServiceHelper.loadFromCache(coll.getPrimaryKeyValues(),
																							"bcm_issheetmapping");
				for(DynamicObject dyn:dynMap.values()) {
					if(dyn.get("template")==null) {
						this.getView().showTipNotification(ResManager.loadKDString("存在数据未设置表格映射，请检查。", "ISSchemeSheetMappingListPlugin_13",
																				   "fi-bcm-formplugin", new Object[0]));
						return;
					}
				}
				// Collects the names of rows whose effectstatus is "1"; these decide which confirm
				// box is shown and which ids are cached.
				List<String> efficient = dynMap.values().stream().filter(dyn-> "1".equals(dyn.getString("effectstatus")))
													  .map(dyn -> dyn.getString("sheetname"))
													  .collect(Collectors.toList());
				// With no effective rows all selected ids are cached and a plain overwrite
				// confirmation is shown.
				if(efficient.isEmpty()){
					getPageCache().put(BATCHMAPPING_DATA,this.toByteSerialized(ids));
					this.getView().showConfirm(ResManager.loadKDString("覆盖生成映射，是否继续？",
																				   "ISSchemeSheetMappingListPlugin_14",
																				   "fi-bcm-formplugin", new Object[0]),
												MessageBoxOptions.YesNo,
												new ConfirmCallBackListener("batchMapping", this));
				}else{
					// Otherwise only rows with effectstatus "0" are kept, so effective rows are
					// skipped. Example: five selected, two effective, three at "0" gives a message
					// counting 2, the two sheet names as detail, and three cached ids.
					List<Long> needMappingIds = dynMap.values().stream().filter(dyn-> "0".equals(dyn.getString("effectstatus")))
																			.map(dyn -> dyn.getLong("id"))
																			.collect(Collectors.toList());
					getPageCache().put(BATCHMAPPING_DATA,this.toByteSerialized(needMappingIds));
					this.getView().showConfirm(String.format(ResManager.loadKDString("覆盖生成映射时，发现%d条映射已生效，是否忽略已生效继续？",
																				   "ISSchemeSheetMappingListPlugin_15",
																				   "fi-bcm-formplugin", new Object[0]),efficient.size()),
												String.join("\n",efficient),
												MessageBoxOptions.YesNo, ConfirmTypes.Default,
												new ConfirmCallBackListener("batchMapping", this));
				}

				break;
			case BTN_ENABLE:
			case BTN_DISENABLE:
				// Maps the button to the stored effectstatus value: "1" for enable, "0" for
				// disable.
				String status = BTN_ENABLE.equals(itemKey)?"1":"0";
				if(BTN_ENABLE.equals(itemKey)){
					// Only enabling checks the attachment; if a sheet is missing it throws, so
					// changeEnable is never reached and nothing is saved.
					checkSheetExist(ids);
				}
				changeEnable(status,ids);
				refreshBillList(getFilter());
				break;
			case BTN_REFRESH:
				refreshBillList(getFilter());
				break;
			case BTN_DELETE:
				// Deletion waits for confirmation; the ids travel through the page cache because
				// the callback runs in a later request.
				getPageCache().put(DELETE_IDS,this.toByteSerialized(ids));
				this.getView().showConfirm(ResManager.loadKDString("确定删除所选记录？",
																						"ISSchemeSheetMappingListPlugin_26",
																						"fi-bcm-formplugin", new Object[0]),
													 MessageBoxOptions.YesNo,
													 new ConfirmCallBackListener("confirm_del",
																				 this));
				break;
			default:
				break;
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Long schemeId = Long.parseLong(this.getPageCache().get(SCHEME));
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
				schemeId, "bcm_isscheme");
		if ("JQ".equals(dynamicObject.getString("issrc.number"))) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "pagedim" });
		}
		String fileUrl = getTempUrl(schemeId);
		// Without an attachment SHEET_NAMES is never cached, so a later enable attempt sees null
		// in checkSheetExist and reports every selected sheet as missing.
		if (StringUtils.isEmpty(fileUrl )) {
			this.getView().showTipNotification(ResManager.loadKDString("方案无附件，请上传附件后再进行操作。",
																	   "ISSchemeSheetMappingListPlugin_16",
																	   "fi-bcm-formplugin", new Object[0]));
		}else{
			getPageCache().put(SHEET_NAMES, toByteSerialized(getSheetNameList(fileUrl)));
		}
	}

	/**
	 * Opens the sheet-mapping edit form as a modal, passing the scheme id, the attachment's
	 * current sheet names and two values forwarded unchanged from this page's own parameters.
	 */
	private void mapping() {
		Long schemeId = Long.parseLong(this.getPageCache().get(SCHEME));
		String fileUrl = getTempUrl(schemeId);

		if (StringUtils.isEmpty(fileUrl )) {
			this.getView().showTipNotification(ResManager.loadKDString("方案无附件，请上传附件后再进行操作。",
																	   "ISSchemeSheetMappingListPlugin_16",
																	   "fi-bcm-formplugin", new Object[0]));
		}else{
			// Reads the workbook afresh each time instead of using the cached SHEET_NAMES, so the
			// edit form sees the current attachment.
			List<String> sheetNames = getSheetNameList(fileUrl);
			// The callback id matches the form id; closedCallBack uses it to refresh the list when
			// the modal closes.
			CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_issheetmappingedit");
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setParentPageId(this.getView().getPageId());
			formShowParameter.setFormId("bcm_issheetmappingedit");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCloseCallBack(closeCallBack);
			formShowParameter.setCustomParam(SCHEME, this.getPageCache().get(SCHEME));
			formShowParameter.setCustomParam("sheetNameList", sheetNames);
			formShowParameter.setCustomParam("isExcelImport",
											 this.getView().getFormShowParameter().getCustomParam("isExcelImport"));
			formShowParameter.setCustomParam("KEY_MODEL_ID",
											 this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
			this.getView().showForm(formShowParameter);
		}
	}

	/**
	 * Swaps seqnum between the selected row and its neighbour, the row of this scheme with the
	 * nearest lower or higher seqnum. Example: row 3 moved up, so rows 3 and 2 become 2 and 3.
	 */
	private void changeSeq(DynamicObject selectRow,String action,int rowCount){
		// Finds the nearest neighbour first; when there is none, neither branch below runs.
		int seqnum = selectRow.getInt("seqnum");
		Integer neighbourSeq = getNeighbourSeq(seqnum, BTN_UP.equals(action));
		// The first row cannot move up and the last row cannot move down. In those
		// cases nothing is saved and nothing is logged.
		if(BTN_UP.equals(action) && neighbourSeq != null ){
			// Loads only the two rows holding the current and neighbour seqnum and swaps their
			// values; which of the two comes first does not matter because the swap is symmetric.
			DynamicObject[] toOrder = BusinessDataServiceHelper.load(
					"bcm_issheetmapping", "id,seqnum",
					new QFilter[] { getFilter(), new QFilter("seqnum", QCP.in, new int[]{seqnum,neighbourSeq}) });
			int tmpSeq = toOrder[0].getInt("seqnum");
			toOrder[0].set("seqnum", toOrder[1].getInt("seqnum"));
			toOrder[1].set("seqnum",tmpSeq);
			// update saves both rows in one call, so the pair is written together.
			SaveServiceHelper.update(toOrder);
			writeOperationLog(getOperationUp(),"",selectRow.getString("sheetname"),getOperationStstusSuccess());
		}else if(BTN_DOWN.equals(action)&& neighbourSeq != null ){
			// Mirror of the up branch, using the nearest higher seqnum found by getNeighbourSeq.
			DynamicObject[] toOrder = BusinessDataServiceHelper.load(
					"bcm_issheetmapping", "id,seqnum",
					new QFilter[] { getFilter(), new QFilter("seqnum", QCP.in, new int[]{seqnum,neighbourSeq}) });
			int tmpSeq = toOrder[0].getInt("seqnum");
			toOrder[0].set("seqnum", toOrder[1].getInt("seqnum"));
			toOrder[1].set("seqnum",tmpSeq);
			SaveServiceHelper.update(toOrder);
			writeOperationLog(getOperationDown(),"",selectRow.getString("sheetname"),getOperationStstusSuccess());
		}
	}

	/**
	 * Finds the closest seqnum below (up) or above (down) the given one within this scheme, by
	 * filtering strictly less or greater and sorting so the nearest row comes first. Example:
	 * seqnums 1, 2, 5 and moving 5 up gives 2, not 4; gaps are skipped. Returns null at either
	 * end.
	 */
	private Integer getNeighbourSeq(int seqnum, boolean up){
		DynamicObject[] rows = BusinessDataServiceHelper.load("bcm_issheetmapping", "id,seqnum",
				new QFilter[] { getFilter(), new QFilter("seqnum", up ? QCP.less_than : QCP.large_than, seqnum) },
				up ? "seqnum desc" : "seqnum asc");
		return rows == null || rows.length == 0 ? null : rows[0].getInt("seqnum");
	}


	/**
	 * Opens the cell-mapping form in a new main tab rather than a modal; no closedCallBack case
	 * matches its callback id, so closing it does not refresh this list.
	 */
	private void cellMapping(Long id){
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_iscellmapping");
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.setFormId("bcm_iscellmapping");
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setCloseCallBack(closeCallBack);
		formShowParameter.setCustomParam(SCHEME, this.getPageCache().get(SCHEME));
		formShowParameter.setCustomParam("sheetmappingid", id);
		formShowParameter.setCustomParam("KEY_MODEL_ID",
										 this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Runs only after the user confirms in confirmCallBack; the sheet names are read before the
	 * mapping so they can go into the log.
	 */
	private void batchMapping(List<Long> ids){
		DynamicObjectCollection sheetMappings = QueryServiceHelper.query("bcm_issheetmapping","id,sheetname",new QFilter[] { new QFilter("id",QCP.in,ids) });
		String sheetnames = sheetMappings.stream().map(dyn -> dyn.getString("sheetname"))
				  .collect(Collectors.joining("，"));
		// The handler returns an empty string when every sheet produced row and column mappings;
		// otherwise it returns text naming the sheets whose mappings came out empty.
		String bmResult = CellMappingHandle.batchSheetCellMapping(Long.parseLong(this.getPageCache().get(SCHEME)),ids);
		if(kd.bos.util.StringUtils.isEmpty(bmResult)) {
			this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "ISSchemeSheetMappingListPlugin_17",
																		   "fi-bcm-formplugin", new Object[0]));
			writeOperationLog(getOperationBatchMapping(),"",sheetnames,getOperationStstusSuccess());
		}else{
			this.getView().showTipNotification(String.format(ResManager.loadKDString("%s行列映射为空。",
																	   "ISSchemeSheetMappingListPlugin_18",
																	   "fi-bcm-formplugin", new Object[0]),bmResult)
			);
			// The log entry drops the last character of the handler's result, which therefore must
			// not be empty; that holds here because this branch runs only for a non-empty result.
			writeLog(getOperationBatchMapping(), String.format(ResManager.loadKDString(
					"批量映射表格 %1$s;其中 %2$s 行列映射为空。",
					"ISSchemeSheetMappingListPlugin_21",
					"fi-bcm-formplugin",
					new Object[0]), sheetnames,
															   bmResult.substring(0, bmResult.length() - 1)));
		}
	}

	/**
	 * Sets effectstatus on the given rows; a row is skipped when it has no template (template id
	 * 0) or its mappingstatus is empty or "0", and its sheet name is kept for the failure report.
	 */
	private void changeEnable(String status,List<Long> ids){
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("id", QCP.in, ids);
		DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_issheetmapping","sheetname,template.id,mappingstatus,effectstatus,disablereason,modifier,modifiedtime",qfBuilder.toArray());
		// Copies the array into a list so skipped rows can be removed during iteration while the
		// original array still holds every loaded row.
		List<DynamicObject> dynamicObjectList= new ArrayList<>(Arrays.asList(dos));
		ArrayList<String> noTempMapping = new ArrayList<>(10);
		ArrayList<String> noCellMapping = new ArrayList<>(10);
		Iterator<DynamicObject> iterator = dynamicObjectList.iterator();
		while (iterator.hasNext()){
			DynamicObject dy = iterator.next();
			if(dy.getLong("template.id")==0){
				noTempMapping.add(dy.getString("sheetname"));
				iterator.remove();
				continue;
			}
			if(StringUtils.isEmpty(dy.getString("mappingstatus")) ||"0".equals(dy.getString("mappingstatus"))) {
				noCellMapping.add(dy.getString("sheetname"));
				iterator.remove();
				continue;
			}
			dy.set("effectstatus",status);
			// Stamps the current user and time on each changed row.
			dy.set("modifier",Long.parseLong(RequestContext.get().getUserId()));
			dy.set("modifiedtime",TimeServiceHelper.now());
			// Disabling records a manual-disable reason; enabling clears any earlier reason.
			if("0".equals(status)){
				dy.set("disablereason",ResManager.loadKDString("手动失效", "ISSchemeSheetMappingListPlugin_19",
																 "fi-bcm-formplugin", new Object[0]));
			}else{
				dy.set("disablereason","");
			}

		}
		// Saves the whole loaded array, including skipped rows, which were left unchanged.
		SaveServiceHelper.save(dos);
		// When nothing was skipped, one success entry is logged per row and a success toast is
		// shown.
		if (noTempMapping.isEmpty() && noCellMapping.isEmpty()) {
			for(DynamicObject dy:dos) {
				writeOperationLog("0".equals(status)?getOperationDisable():getOperationEnable(),"",dy.getString("sheetname"),getOperationStstusSuccess());
			}
			this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。",
																		   "ISSchemeSheetMappingListPlugin_17",
																		   "fi-bcm-formplugin", new Object[0]));
		}else{
			// Builds the detail text of a partial-failure message: a heading and names for rows
			// without a template, then a heading and names for rows without cell mapping.
			StringBuilder sb = new StringBuilder();
			if (!noTempMapping.isEmpty()) {
				sb.append(ResManager.loadKDString("没有映射模板：", "ISSchemeSheetMappingListPlugin_23",
																	   "fi-bcm-formplugin", new Object[0]))
				  .append("\n")
				  .append(String.join("\n", noTempMapping))
				  .append("\n");
			}
			if (!noCellMapping.isEmpty()) {
				sb.append(ResManager.loadKDString("没有单元格映射：", "ISSchemeSheetMappingListPlugin_24",
												 "fi-bcm-formplugin", new Object[0]))
						.append("\n")
						.append(String.join("\n", noCellMapping));
			}
			this.getView().showConfirm(ResManager.loadKDString("操作完成，部分映射操作失败",
																"ISSchemeSheetMappingListPlugin_22",
																"fi-bcm-formplugin", new Object[0]),
										sb.toString(), MessageBoxOptions.OK, ConfirmTypes.Default,
										new ConfirmCallBackListener("message", this));
			// The remaining list holds only the rows that were updated, so they are logged as
			// successes and each skipped sheet as a failure.
			for(DynamicObject dy:dynamicObjectList) {
				writeOperationLog("0".equals(status)?getOperationDisable():getOperationEnable(),"",dy.getString("sheetname"),getOperationStstusSuccess());
			}
			for(String sheetName:noTempMapping) {
				writeOperationLog("0".equals(status)?getOperationDisable():getOperationEnable(),"",sheetName,getOperationStstusFail());
			}
			for(String sheetName:noCellMapping) {
				writeOperationLog("0".equals(status)?getOperationDisable():getOperationEnable(),"",sheetName,getOperationStstusFail());
			}
		}
	}

	/**
	 * Refuses to delete anything if any selected row is effective (effectstatus "1"): it lists
	 * those sheets, logs one failure entry and leaves every row in place.
	 */
	private void delete(List<Long> ids){
		ArrayList<String> effectSheetNames = new ArrayList<>(10);
		DynamicObjectCollection sheetMappings = QueryServiceHelper.query("bcm_issheetmapping","id,sheetname,effectstatus",new QFilter[] { new QFilter("id",QCP.in,ids) });
		sheetMappings.forEach(dyn -> {
			if("1".equals(dyn.getString("effectstatus"))){
				effectSheetNames.add(dyn.getString("sheetname"));
			}
		});

		if(!effectSheetNames.isEmpty()){
			this.getView().showConfirm(ResManager.loadKDString("存在已生效的映射，无法删除",
																"ISSchemeSheetMappingListPlugin_22",
																"fi-bcm-formplugin", new Object[0]),
										String.join("\n",effectSheetNames), MessageBoxOptions.OK, ConfirmTypes.Default,
										new ConfirmCallBackListener("deleteMessage", this));
			writeOperationLog(getOperationDelete(),"",String.join("，",effectSheetNames),getOperationStstusFail());
		}else{
			ArrayList<Long> mappingIds = new ArrayList<>(sheetMappings.size());
			sheetMappings.forEach(dyn -> mappingIds.add(dyn.getLong("id")));
			// Deletes the sheet mappings and then the cell-mapping data rows whose sheetmappingid
			// points at them, so no cell data is left behind.
			DeleteServiceHelper.delete("bcm_issheetmapping", new QFilter[]{new QFilter("id", QCP.in, ids)});
			DeleteServiceHelper.delete("bcm_iscellmappingdata", new QFilter[]{new QFilter("sheetmappingid", QCP.in, mappingIds)});
			writeOperationLog(getOperationDelete(),"",sheetMappings.stream().map(dyn -> dyn.getString("sheetname")).collect(Collectors.joining("，")),getOperationStstusSuccess());
			this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
																		   "ISSchemeSheetMappingListPlugin_27",
																		   "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * Looks up the scheme's attachment in bos_attachment (bill type "bcm_scheme", inter id as a
	 * string) and takes the first match's file id. A value already ending in .xls or .xlsx is
	 * returned as is; any other value, including the empty string when there is no attachment, is
	 * passed through getRealPath.
	 */
	private String getTempUrl(Long schemeId) {
		DynamicObjectCollection dynObj = QueryServiceHelper.query("bos_attachment","fFileId",new QFilter[]{new QFilter("fbilltype", QCP.equals, "bcm_scheme"),
																											   new QFilter("fInterID", QCP.equals, String.valueOf(schemeId))});
		String fFileId = dynObj.isEmpty() ? "" : dynObj.get(0).getString("fFileId");
		if(!(fFileId.endsWith(".xls")||fFileId.endsWith(".xlsx"))) {
			fFileId =  FileServiceExtFactory.getAttachFileServiceExt().getRealPath(fFileId);
		}
		return fFileId;
	}

	/**
	 * Lists sheet names in workbook order, choosing the POI reader by suffix: HSSF for "xls", XSSF
	 * for "xlsx"; "xlsx" does not end with "xls", so the tests cannot overlap. Any other suffix
	 * yields an empty list.
	 */
	private List<String>  getSheetNameList(String fileUrl){
			FileService fs = FileServiceFactory.getAttachmentFileService();
			try (InputStream in = fs.getInputStream(fileUrl);){
				ArrayList<String> names= new ArrayList<>();
				if(fileUrl.endsWith("xls")){
					HSSFWorkbook wb = new HSSFWorkbook(in);
					for (int i=0;i< wb.getNumberOfSheets();i++){
						names.add(wb.getSheetAt(i).getSheetName());
					}
				}else if (fileUrl.endsWith("xlsx")){
					XSSFWorkbook wb = new XSSFWorkbook(in);
					for (int i=0;i< wb.getNumberOfSheets();i++){
						names.add(wb.getSheetAt(i).getSheetName());
					}
				}
				return names;
			} catch (Exception e) {
				throw  new KDBizException(e.getMessage());
			}
	}

	/**
	 * Replaces the list's filter with the given one before refreshing, so the list stays limited
	 * to this scheme.
	 */
	private void refreshBillList(QFilter filter) {
			BillList billList = this.getView().getControl("billlistap");
			billList.getFilterParameter().setFilter(filter);
			billList.refresh();
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent ccbe) {
		super.closedCallBack(ccbe);
		switch (ccbe.getActionId()) {
			case "bcm_issheetmappingedit":
				refreshBillList(getFilter());
				break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		int result = mbce.getResult().getValue();
		// Deletion runs only when the user answered Yes; the selection is then cleared because the
		// deleted rows no longer exist.
		if ("confirm_del".equals(callBackId) && MessageBoxResult.Yes.getValue() == result) {
			List<Long> ids = (List<Long>)deSerializedBytes(getPageCache().get(DELETE_IDS));
			delete(ids);
			BillList billList = this.getView().getControl("billlistap");
			billList.clearSelection();
		}else if ("batchMapping".equals(callBackId) ) {
			if(MessageBoxResult.Yes.getValue() == result) {
				List<Long> ids = (List<Long>) deSerializedBytes(getPageCache().get(BATCHMAPPING_DATA));
				batchMapping(ids);
			}
			getPageCache().remove(BATCHMAPPING_DATA);
		}
		refreshBillList(getFilter());
	}

	/**
	 * Loads full bcm_issheetmapping objects for the current selection, returning an empty array
	 * instead of null.
	 */
	private DynamicObject[] getSelectedData() {
		BillList list = (BillList) getControl("billlistap");
		ListSelectedRowCollection lsc = list.getSelectedRows();
		ArrayList<Object> selectedIds = new ArrayList<>();
		for (ListSelectedRow lr : lsc) {
			selectedIds.add(lr.getPrimaryKeyValue());
		}
		DynamicObject[] con = BusinessDataServiceHelper.load(selectedIds.toArray(),
															 EntityMetadataCache.getDataEntityType(
																	 "bcm_issheetmapping"));
		return con == null ? new DynamicObject[0] : con;
	}

	/**
	 * Throws a business exception when nothing is selected; otherwise it casts each primary key
	 * straight to Long, so a key of another type throws ClassCastException.
	 */
	private List<Long> getSelectRowIds() {
		BillList billList = (BillList) getControl("billlistap");
		ListSelectedRowCollection doc = billList.getSelectedRows();
		if (doc.size() < 1) {
			throw new KDBizException(ResManager.loadKDString("请选择具体行。",
															 "ISSchemeSheetMappingListPlugin_9",
															 "fi-bcm-formplugin", new Object[0]));
		}
		List<Long> ids = new ArrayList<>();
		for (ListSelectedRow selectedRow : doc) {
			ids.add((Long)selectedRow.getPrimaryKeyValue());
		}
		return ids;
	}

	/**
	 * Compares the selected rows' sheet names with the names cached from the attachment when the
	 * page opened; any sheet not among them stops the action with an exception that lists them.
	 */
	private void checkSheetExist(List<Long> ids) {
		List<String> sheetNames = (List<String>) deSerializedBytes(getPageCache().get(SHEET_NAMES));
		DynamicObjectCollection sheetMappings = QueryServiceHelper.query("bcm_issheetmapping","id,sheetname",new QFilter[] { new QFilter("id",QCP.in,ids) });
		List<String> deletedSheet = new ArrayList<>(16);
		sheetMappings.forEach(dyn->{
			// A null cache, meaning the page opened without an attachment, counts every selected
			// sheet as missing.
			if((sheetNames==null ||!sheetNames.contains(dyn.getString("sheetname")))){
				deletedSheet.add(dyn.getString("sheetname"));
			}
		});
		if(!deletedSheet.isEmpty()){
			throw new KDBizException(String.format(ResManager.loadKDString(
																			 "%s表格已经不在附件中，请检查后重试。",
																			 "ISSchemeSheetMappingListPlugin_20",
																			 "fi-bcm-formplugin", new Object[0]),
													 String.join("，", deletedSheet)));
		}
	}

	@Override
	public void writeLog(String opName, String opDescriotion){
		super.writeLog(opName,opDescriotion);
	}

}
