package kd.fi.bcm.formplugin.analytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSheetService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.MergeUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class AnalyticsSolutionDataPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {
	private static final List<String> hideDim = Arrays.asList("Currency", "ChangeType", "Process", "Scenario",
			"AuditTrail");
	private boolean isModified;
	private Map<String, String> definedDimMap;

	private static final String S_APPEND = "-S";


	/**
	 * The match ignores case and returns the last matching index, or -1 when the dimension is
	 * absent.
	 */
	private int getDimPosition(String dimNumber) {
		List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService()
				.getRowColDimNumberList(getView(),getPageCache());
		int position = -1;
		for (int i = 0; i < rowColDimNumberList.size(); i++) {
			if (dimNumber.equalsIgnoreCase(rowColDimNumberList.get(i))) {
				position = i;
			}
		}
		return position;
	}

	/**
	 * Only panel elements with a member selected are included, keyed by dimension number.
	 */
	public Map<String, Pair<Long, String>> getPageDimParam() {
		Map<String, Pair<Long, String>> pageDimParamMap = new HashMap<>(16);
		for (Element e : getPage(getView()).findAreaBySign("pagedimpanel").getElementListList()) {
			DynamicObject mem = (DynamicObject) this.getValue(e.getSign());
			if (mem != null) {
				DynamicObject dim = (DynamicObject) mem.get("dimension");
				Pair<Long, String> pair = Pair.onePair(mem.getLong("id"), mem.getString("number"));
				pageDimParamMap.put(dim.getString("number"), pair);
			}
		}
		return pageDimParamMap;
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Closing is cancelled while there are unsaved changes. The confirm callback
		// "btn_close_cf" decides what happens next.
		if (this.isModified()) {
			this.getView()
					.showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AnalyticsSolutionDataPlugin_5", "fi-bcm-formplugin",
							new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("btn_close_cf", this));
			e.setCancel(true);
		}
	}

	public void execcalculate() {
		Map<String, Object> cellInfo = getCellInfo();
		if (cellInfo == null) {
			return;
		}
		Map<String, String> dimNumber2MembNumber = (Map<String, String>) cellInfo.get("dimNumber2MembNumber");
		String orgNumber = dimNumber2MembNumber.get("Entity");
		// Both calculations need an Entity member in the selected cell's combination.
		if (StringUtils.isEmpty(orgNumber)) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("维度成员组合不全，不能执行操作。", "MergeUtil_11", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		MergeUtil.calculateResult(this.getModelId(), dimNumber2MembNumber, this.getView());
	}

	public void onekeymerge() {
		Map<String, Object> cellInfo = getCellInfo();
		if (cellInfo == null) {
			return;
		}
		Map<String, String> dimNumber2MembNumber = (Map<String, String>) cellInfo.get("dimNumber2MembNumber");
		String orgNumber = dimNumber2MembNumber.get("Entity");
		if (StringUtils.isEmpty(orgNumber)) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("维度成员组合不全，不能执行操作。", "MergeUtil_11", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		MergeUtil.calcAllMergeResult(this.getModelId(), dimNumber2MembNumber, this.getView());
	}


	private void querySrcData() {
		int rowSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(this.getView(), getPageCache());
		int colSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(this.getView(), getPageCache());
		List<String> rowColDim = AnalyticsDimMemService.getAnalyticsDimMemService()
				.getRowColDimNumberList(getView(), getPageCache());
		List<String> colDim = new ArrayList<>(16);
		for (int index = rowSize; index < rowColDim.size(); index++) {
			colDim.add(rowColDim.get(index));
		}
		Map<String, Set<String>> leafMember = new HashMap<>();
		Map<String, Pair<Integer, Integer>> memberIndex = new LinkedHashMap<>();
		Map<Integer, List<Integer>> indentMap = new HashMap<>();

		buildData4QueryIntegrate(rowSize, colSize, rowColDim, leafMember, memberIndex, indentMap);

		// With no leaf cell holding a value, nothing is queried or inserted.
		if (memberIndex.isEmpty()) {
			return;
		}

		// 查询维度和维度成员
		Map<String, String> pageDim = getPageDimValueNumberMap();
		DynamicObjectCollection srcData = queryDataFromCompareTable(pageDim, leafMember);
		if (srcData == null || srcData.isEmpty()) {
			return;
		}
		Map<String, List<DynamicObject>> memberRow = new HashMap<>();
		srcData.forEach(dot -> {
			StringBuilder sb = new StringBuilder();
			rowColDim.forEach(dim -> {
				sb.append(dot.getString(translateDimNumber(dim)));
				sb.append(",");
			});
			// The key joins values in rowColDim order with commas, the same shape as the
			// memberIndex keys, so a source row pairs with a sheet cell only when every row and
			// column member matches.
			String key = sb.substring(0, sb.length() - 1);
			memberRow.computeIfAbsent(key, k -> new ArrayList<>());
			List<DynamicObject> data = memberRow.get(key);
			data.add(dot);
		});

		List<Map<String, Object>> cellValues = new ArrayList<>(10);

		LinkedHashMap<String, Object> insertRow = new LinkedHashMap<>(16);
		List<Integer> insertRowList = new ArrayList<>(10);
		insertRow.put("copyStyle", Boolean.TRUE);
		insertRow.put("data", insertRowList);

		List<Map<String, Object>> indentList = new ArrayList<>(10);
		List<Map<String, Object>> txtStyleList = new ArrayList<>(10);

		Set<Integer> srcDataCol = new HashSet<>(10);
		Sheet sheet = this.getEffectiveSheet();
		addSrcDimensionInfo(pageDim, cellValues, colDim);
		Recorder<Integer> i = new Recorder<>(0);
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
		Map<String, Object> styleMap = new HashMap<>();
		// "@" is the text number format, so member numbers are shown as typed and not read as
		// numbers.
		styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "@");
		// The counter i is shared by every entry and never reset, so each inserted row sits below
		// all rows already inserted. Example: a cell on row 5 with two source rows inserts at 6
		// and 7, and a later cell on row 9 with one source row inserts at 12.
		memberIndex.forEach((k, v) -> {
			if (memberRow.get(k) != null) {
				for (DynamicObject dot : memberRow.get(k)) {

					i.setRecord(i.getRecord() + 1);

					for (int j = 0; j < rowSize; j++) {
						String field = "md_" + translateDimNumber(rowColDim.get(j));
						cellValues.add(packedUpdateCellMap(v.p1 + i.getRecord(), j, dot.getString(field)));
						indentList.add(AnalyticsSheetService.getService().packedCellIndentInfo(
								v.p1 + i.getRecord(), j, indentMap.get(v.p1).get(j) + 2));
						txtStyleList.add(invoker.packedStyleCellMap(v.p1 + i.getRecord(), j, 1, 1, styleMap));
					}
					// Source columns start just right of the existing sheet and advance only for
					// dimensions not in hideDim. The scheme number goes in the last one, which
					// matches the header layout written by addSrcDimensionInfo.
					Recorder<Integer> col = new Recorder<>(sheet.getMaxColumnCount());
					for (String e : pageDim.keySet()) {
						packedSrcDimInfo(e, v.p1 + i.getRecord(), col, dot,
								styleMap, invoker, cellValues, txtStyleList, srcDataCol);
					}
					for (String e : colDim) {
						packedSrcDimInfo(e, v.p1 + i.getRecord(), col, dot,
								styleMap, invoker, cellValues, txtStyleList, srcDataCol);
					}
					packedISSchemeInfo(v.p1 + i.getRecord(), col, dot, styleMap, invoker, cellValues, txtStyleList, srcDataCol);
					// The amount goes in the column of the matched cell, with trailing zeros
					// removed (for example, 100.00 becomes 1E+2 in plain BigDecimal form).
					cellValues.add(packedUpdateCellMap(v.p1 + i.getRecord(), v.p2,
							dot.getBigDecimal("amount").stripTrailingZeros()));
					insertRowList.add(v.p1 + i.getRecord());
					sheet.insertRow(v.p1 + i.getRecord());
				}
			}
		});

		// Rows must be inserted on the client before values and styles are sent, or the updates
		// would land on the old rows.
		SpreadClientInvoker.invokeInsertRow(this.getClientViewProxy(), "report", insertRow);
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report",
				cellValues);
		SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(), "report",
				indentList);
		SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(), "report",
				txtStyleList);
		// 锁定插入的数据
		AnalyticsSheetService.getService().lockInsertIntegrateData(this.getClientViewProxy(),
				"report", insertRowList, pageDim.size() + colSize,
				this.getEffectiveSheet().getMaxColumnCount());
		// The inserted rows and source columns are kept in the page cache as JSON for later
		// requests.
		getPageCache().put("insertrow", SerializationUtils.toJsonString(insertRowList));
		getPageCache().put("srcdatacol", SerializationUtils.toJsonString(srcDataCol));
		this.cacheSpreadModel();
	}

	private void packedISSchemeInfo(int row, Recorder<Integer> col, DynamicObject dot, Map<String, Object> styleMap,
									SpreadEasyInvoker invoker, List<Map<String, Object>> cellValues, List<Map<String,
			Object>> txtStyleList,
									Set<Integer> srcDataCol) {
		// This does not advance col, so the scheme number must be written last for each row.
		cellValues.add(packedUpdateCellMap(row, col.getRecord(), dot.getString("scheme.number")));
		txtStyleList.add(invoker.packedStyleCellMap(row, col.getRecord(), 1, 1, styleMap));
		srcDataCol.add(col.getRecord());
	}

	private void buildData4QueryIntegrate(int rowSize, int colSize, List<String> rowColDim,
										  Map<String, Set<String>> leafMember,
										  Map<String, Pair<Integer, Integer>> memberIndex,
										  Map<Integer, List<Integer>> indentMap) {
		Sheet sheet = this.getEffectiveSheet();
		Set<Integer> leafColIndex = getAllLeafCol(sheet, rowSize, colSize);
		Set<Integer> leafRowIndex = getAllLeafRow(sheet, rowSize, colSize);

		final int BPIndex = rowColDim.indexOf(DimTypesEnum.PROCESS.getNumber());


		// Only cells on a fully leaf row and a fully leaf column that have a value are used.
		// dimMember is split by comma, and its positions line up with rowColDim.
		leafRowIndex.forEach(row -> leafColIndex.forEach(col -> {
			Cell cell = sheet.getCell(row, col);
			if (cell.getValue() != null) {
				StringBuilder key = new StringBuilder();
				String[] dimMember = cell.getUserObject("dimMember").toString().split(",");

				// The comparison table holds IRpt and RAdj rather than EIRpt and ERAdj, so both
				// are mapped before the key is built. queryDataFromCompareTable applies the same
				// mapping to the page filter.
				if (BPIndex >= 0) {
					if ("EIRpt".equals(dimMember[BPIndex])) {
						dimMember[BPIndex] = "IRpt";
					} else if ("ERAdj".equals(dimMember[BPIndex])) {
						dimMember[BPIndex] = "RAdj";
					}
				}

				for (int i = 0; i < rowColDim.size(); i++) {
					Set<String> members = leafMember.computeIfAbsent(rowColDim.get(i), k -> new HashSet<>());
					members.add(dimMember[i]);
					key.append(dimMember[i]).append(",");
				}

				memberIndex.put(key.substring(0, key.length() - 1), Pair.onePair(cell.getRow(), cell.getCol()));

				// Indents are read once per row from the row header "ti" values, with 0 where none
				// is set.
				List<Integer> indents = indentMap.computeIfAbsent(cell.getRow(), k -> new ArrayList<>());
				if (indents.isEmpty()) {
					for (int colIndex = 0; colIndex < rowSize; colIndex++) {
						Cell rowMember = sheet.getCell(row, colIndex);
						if (rowMember.getUserObject("ti") != null) {
							indents.add((int) rowMember.getUserObject("ti"));
						} else {
							indents.add(0);
						}
					}
				}
			}
		}));
	}

	/**
	 * A column counts only if every one of the colSize header rows flags it as a leaf. With
	 * colSize 0, every column from rowSize onward qualifies.
	 */
	private Set<Integer> getAllLeafCol(Sheet sheet, int rowSize, int colSize) {
		Set<Integer> result = new HashSet<>();
		for (int col = rowSize; col < sheet.getMaxColumnCount(); col++) {
			int leafCount = 0;
			for (int row = 0; row < colSize; row++) {
				Cell cell = sheet.getCell(row, col);
				if (cell.getUserObject("isleaf") != null && 1 == (int) (cell.getUserObject("isleaf"))) {
					leafCount++;
				}
			}
			if (leafCount == colSize) {
				result.add(col);
			}
		}
		return result;
	}

	/**
	 * A row counts only if all rowSize header columns flag it as a leaf. With rowSize 0, every row
	 * from colSize onward qualifies.
	 */
	private Set<Integer> getAllLeafRow(Sheet sheet, int rowSize, int colSize) {
		Set<Integer> result = new HashSet<>();
		for (int row = colSize; row < sheet.getMaxRowCount(); row++) {
			int leafCount = 0;
			for (int col = 0; col < rowSize; col++) {
				Cell cell = sheet.getCell(row, col);
				if (cell.getUserObject("isleaf") != null && 1 == (int) (cell.getUserObject("isleaf"))) {
					leafCount++;
				}
			}
			if (leafCount == rowSize) {
				result.add(row);
			}
		}
		return result;
	}

	private DynamicObjectCollection queryDataFromCompareTable(Map<String, String> pageDim,
															  Map<String, Set<String>> leafMember) {
		QFBuilder qb = new QFBuilder("modelid", "=", this.getModelId());
		Recorder<String> entity = new Recorder<>("");
		Recorder<String> currency = new Recorder<>("");
		pageDim.forEach((k, v) -> {
			if (DimTypesEnum.ENTITY.getNumber().equals(k)) {
				entity.setRecord(v);
			}
			// A DC or EC currency is not filtered directly; it is replaced below by the entity's
			// own currency. Any other currency, and the Entity member itself, fall through to a
			// plain equality filter.
			if (DimTypesEnum.CURRENCY.getNumber().equals(k)
					&& ("DC".equals(v) || "EC".equals(v))) {
				currency.setRecord(v);
			} else if (DimTypesEnum.PROCESS.getNumber().equals(k)) {
				String process = v;
				if ("EIRpt".equals(v)) {
					process = "IRpt";
				} else if ("ERAdj".equals(v)) {
					process = "RAdj";
				}
				qb.add(translateDimNumber(k), "=", process);
			} else {
				qb.add(translateDimNumber(k), "=", v);
			}
		});
		// 币别特殊处理
		if (StringUtils.isNotEmpty(currency.getRecord())) {
			IDNumberTreeNode org = MemberReader.findEntityMemberByNum(this.getModelNumber(), entity.getRecord());
			qb.add(translateDimNumber(DimTypesEnum.CURRENCY.getNumber()), "=", org.getCurrency());
		}
		leafMember.forEach((k, v) -> qb.add(translateDimNumber(k), "in", v));

		String selectFields =
				"amount" +
						",entity" +
						",md_entity" +
						",fy" +
						",md_fy" +
						",period" +
						",md_period" +
						",scenario" +
						",md_scenario" +
						",multigaap" +
						",md_multigaap" +
						",currency" +
						",md_currency" +
						",account" +
						",md_account" +
						",changetype" +
						",md_changetype" +
						",audittrail" +
						",md_audittrail" +
						",process" +
						",md_process" +
						",datasort" +
						",md_datasort" +
						",internalcompany" +
						",md_internalcompany" +
						",mycompany" +
						",md_mycompany" +
						",dim1" +
						",md_dim1" +
						",dim2" +
						",md_dim2" +
						",dim3" +
						",md_dim3" +
						",dim4" +
						",md_dim4" +
						",dim5" +
						",md_dim5" +
						",dim6" +
						",md_dim6" +
						",scheme.number";

		return QueryServiceHelper.query("bcm_datacomparisontable", selectFields, qb.toArray());
	}

	/**
	 * User-defined dimensions map to dim1..dimN in the order the query returns them, built once
	 * per plugin instance. Year maps to fy, and anything else is lower-cased with a fixed locale
	 * so the result does not depend on the server's locale (for example, "Entity" becomes
	 * "entity").
	 */
	private String translateDimNumber(String dimNum) {
		if (definedDimMap == null) {
			definedDimMap = new HashMap<>(16);
			List<DynamicObject> defineDim = QueryDimensionServiceHelper.getUserDefineDim(this.getModelId());
			for (int i = 0; i < defineDim.size(); i++) {
				definedDimMap.put(defineDim.get(i).getString("number"), "dim" + (i + 1));
			}
		}
		if (definedDimMap.containsKey(dimNum)) {
			return definedDimMap.get(dimNum);
		} else if ("Year".equals(dimNum)) {
			return "fy";
		}
		return dimNum.toLowerCase(Locale.ENGLISH);
	}

	/**
	 * Headers go in row 0 and must skip the same hideDim entries as packedSrcDimInfo, otherwise
	 * headers and values would fall in different columns.
	 */
	private void addSrcDimensionInfo(Map<String, String> pageDim,
									 List<Map<String, Object>> cellValues, List<String> colDim) {
		int colIndex = this.getEffectiveSheet().getMaxColumnCount();
		for (String e : pageDim.keySet()) {
			if (hideDim.contains(e)) {
				continue;
			}
			cellValues.add(packedUpdateCellMap(0, colIndex, e + S_APPEND));
			colIndex++;
		}
		for (String e : colDim) {
			if (hideDim.contains(e)) {
				continue;
			}
			cellValues.add(packedUpdateCellMap(0, colIndex, e + S_APPEND));
			colIndex++;
		}
		cellValues.add(packedUpdateCellMap(0, colIndex,
				ResManager.loadKDString("集成方案", "AnalyticsSolutionDataPlugin_36", "fi-bcm-formplugin", new Object[0])));
	}


	private void packedSrcDimInfo(String dimNum, int row, Recorder<Integer> col, DynamicObject dot,
								  Map<String, Object> styleMap, SpreadEasyInvoker invoker, List<Map<String, Object>> cellValues, List<Map<String,
			Object>> txtStyleList,
								  Set<Integer> srcDataCol) {
		if (hideDim.contains(dimNum)) {
			return;
		}
		String field = "md_" + translateDimNumber(dimNum);
		cellValues.add(packedUpdateCellMap(row, col.getRecord(), dot.getString(field)));
		txtStyleList.add(invoker.packedStyleCellMap(row, col.getRecord(), 1, 1, styleMap));
		srcDataCol.add(col.getRecord());
		col.setRecord(col.getRecord() + 1);
	}

	private boolean isCacheSpreadModel = false;

	/**
	 * This only sets a flag; the model is cached once, in beforeDestroy, however many times it is
	 * requested.
	 */
	@Override
	public void cacheSpreadModel(){
		isCacheSpreadModel = true;
	}

	@Override
	protected void beforeDestroy() {
		if (isCacheSpreadModel) {
			cacheSpreadModel(this.getSpreadModel());
		}
		isCacheSpreadModel = false;
	}
}
