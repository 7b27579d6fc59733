package kd.fi.bcm.formplugin.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsCheckService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSheetService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.intergration.util.LinkExtDataUtil;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.util.LinkFormulaUtil;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;

public class AnalyticsSolutionDataPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {

	/**
	 * 支持新链接
	 */
	private boolean supportNewLink = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SUPPORT_NEWLINK.getNumber());

	private void refreshData(boolean isShowMsg, boolean isRefresh) {
		showLoading();
		AnalyticsCheckService analyticsCheckService = AnalyticsCheckService.getCheckService();
		// 1、检查页面和行列维是否选择成员值
		if(analyticsCheckService.checkPageDimAllSelect(this, isShowMsg) && analyticsCheckService.checkRowColDimHasMember(this)) {
			// 初始化有效表单
			Sheet sheet= getEffectiveSheet();
			//组织币种获取
			buildOrgCurrencyMap(sheet);
			//清理数据区域数据
			AnalyticsSheetService.getService().clearDataAreaData(getClientViewProxy(),"report", this.getView(), this.getPageCache(),sheet);
			//加载sheet
			this.loadSpreadData(sheet, !isRefresh);
			//如果是刷新数据触发
			if(isRefresh){
				// A refresh discards the pending-save flag.
				this.getPageCache().remove("saveDataFlag");
				// With no unit chosen, the default unit button btn_unit0 is used.
				String key = this.getPageCache().get("dataunit") == null ? "btn_unit0" : this.getPageCache().get("dataunit");
				AnalyticsSheetService.getService().changeDataUnit(getClientViewProxy(), "report", this.getView(),this.getPageCache(),key, this.getEffectiveSheet(),this.getSpreadModel(),this.getTemplateModel(),false);
				//刷新数据的时候保持样式
				if("btn_unit0".equals(key)){
					new AnalyticsSolutionStyleHandle(this).statusControl();
				}else{
					new AnalyticsSolutionStyleHandle(this).UnitDataControl();
				}
			}
			//缓存模型
			cacheSpreadModel();
		}
		// The loading mask is hidden even when a check fails. It is not hidden if an exception is
		// thrown.
		hideLoading();
	}




	@Override
	public void customEvent(CustomEventArgs e) {
		String key =e.getKey();
		String eventName = e.getEventName();
		// Dragging the panel widens the page dimension fields to 290px. Dropping or closing it
		// restores them to 150px.
		if ("flexpanelDrag".equals(eventName)){
			setPageDimF7Width(key,290);
		}
		if ("flexpanelDrop".equals(eventName) || "flexpanelClose".equals(eventName) ){
			setPageDimF7Width(key,150);
		}

	}

	/**
	 * The key must name an Area on the page, and every element in it is treated as an editable
	 * field.
	 */
	private void setPageDimF7Width(String key, int width) {
		Page page = getPage(getView());
		Area area = (Area) page.seaechSign(key);
		List<Element> elementList = area.getElementListList( );
		for (Element element : elementList){
			BaseEditElement baseEditElement = (BaseEditElement)element;
			baseEditElement.setStyle(SearchHelper.getStyleForQueryPanel());
			baseEditElement.setWidth(new LocaleString(width+"px"));
		}
		page.updatePage(getView());

	}





	/**
	 * 数据追踪
	 *
	 */
	public void openDataTrace() {
		Sheet sheet=this.getEffectiveSheet();
		SpreadSelector selector = getSpreadSelector();

		// 1、判断是否选择有效区域
		List<Map<String, Object>> selectDimCell = new ArrayList<>(10);
		String realCurrency = null;
		String[] dimMemberKeyArray = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(this.getView(),this.getPageCache()).toArray(new String[0]);
		Set<String> noPermMembers = new LinkedHashSet<>(16);
		// 获取多行多表和多列多表
		Pair<List<Integer>,List<Integer>> pair = this.getMoreRowOrMoreCol();
		// Both end row and end column are inclusive.
		for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
			for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
				Cell cell = sheet.getCell(i, j);
				// 跳过多行多表、多列多表所在的行列
				if(pair.p1.contains(i) || pair.p2.contains(j)) {
					continue;
				}
				if(cell.getUserObject("dimMember") != null) {
					Map<String, Object> map = new HashMap<>(16);
					String[] dimMemberValueArray = cell.getUserObject("dimMember").toString().split(",");
					// A cell with fewer values than there are row and column dimensions is
					// skipped, so the key loop below never reads past the value array.
					if (dimMemberKeyArray.length > dimMemberValueArray.length) {
						continue;
					}
					// When a cell carries more values than there are row and column dimensions,
					// the extra last value is the cell's own currency. For example, keys [Entity,
					// Account] and "E1,A1,CNY" give Currency=CNY, Entity=E1, Account=A1.
					if (dimMemberKeyArray.length != dimMemberValueArray.length) {
						realCurrency = dimMemberValueArray[dimMemberValueArray.length - 1];
						map.put("Currency", realCurrency);
					}
					for (int k = 0; k < dimMemberKeyArray.length; k++) {
						map.put(dimMemberKeyArray[k], dimMemberValueArray[k]);
					}
					// 判断用户是否是模型管理员，非管理员，判断用户是否有行列维成员的权限

					boolean modelManage = MemberPermHelper.isModelAdmin(this.getModelId());

					if (modelManage) {
						map.put("cellValue", cell.getValue());
						selectDimCell.add(map);
					} else {
						// A cell is kept only if every one of its members passes both the member
						// check and the class check. Denied members are still collected, in
						// first-seen order, for the message below.
						Boolean noPermCellflag = Boolean.TRUE;
						for (Map.Entry<String, Object> entry : map.entrySet()) {

							if (PermEnum.NOPERM == IntegrationUtil
									.getMemePerm(this.getModelId(), entry.getKey(), entry.getValue().toString())) {
								noPermMembers.add(entry.getValue().toString());
								noPermCellflag = false;
							}
							if (PermEnum.NOPERM == IntegrationUtil
									.getMemeClassPerm(this.getModelId(), entry.getKey(), entry.getValue().toString())) {
								noPermMembers.add(entry.getValue().toString());
								noPermCellflag = false;
							}
						}
						// cellValue is added only after the permission loop, so it is never
						// checked as a dimension member.
						map.put("cellValue", cell.getValue());
						if (noPermCellflag) {
							selectDimCell.add(map);
						}
					}
				}
			}
		}

		int size = selectDimCell.size();
		// The no-permission message appears only when no cell survives. If some cells pass, the
		// denied ones are dropped silently.
		if (size < 1 && noPermMembers.size() > 0) {
			String message = String.format(
					ResManager.loadKDString("当前用户对%s成员无权，因此无权联查该成员的数据。",
							"AbstractMultiReportPlugin_218", "fi-bcm-formplugin", new Object[0]),
					noPermMembers.iterator().next());
			this.getView().showTipNotification(message);
			return;
		} else if (size < 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "AnalyticsSolutionDataPlugin_33", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		// 1、获取页面维成员
		Map<String, String> commonMemberMap = this.getPageDimValueNumberMap();

		// 2、获取组织id和number
		Map<String, Long> orgNumberIdMap = new HashMap<>();
		buildOrgIdNumberMap(commonMemberMap, selectDimCell, orgNumberIdMap);

		// 单元格自带币种时不使用页面维币种
		if (realCurrency != null) {
			commonMemberMap.remove("Currency");
		}

		// EC and DC are replaced by the page entity's actual currency from the cached org currency
		// map. If the map has no entry, EC or DC is kept as it is.
		if (commonMemberMap.get("Currency") != null
				&& ("EC".equalsIgnoreCase(commonMemberMap.get("Currency"))
						|| "DC".equalsIgnoreCase(commonMemberMap.get("Currency")))
				&& commonMemberMap.get("Entity") != null) {
			Map<Long, String> orgCurrencyMap = this.getOrgCurrencyMapFromCache();
			DynamicObject org = (DynamicObject) this.getValue("Entity");
			if (orgCurrencyMap.get(org.getLong("id")) != null) {
				commonMemberMap.put("Currency", orgCurrencyMap.get(org.getLong("id")));
			}
		}
		boolean modelManage = MemberPermHelper.isModelAdmin(this.getModelId());
		if (!modelManage) {
			String commonDimNoPerm = null;
			// The first page member that fails either check stops the loop and blocks the whole
			// trace.
			for (Map.Entry<String, String> entry : commonMemberMap.entrySet()) {
				if (PermEnum.NOPERM == IntegrationUtil.getMemePerm(this.getModelId(), entry.getKey(),
						entry.getValue())) {
					commonDimNoPerm = entry.getValue();
					break;
				}
				if (PermEnum.NOPERM == IntegrationUtil.getMemeClassPerm(this.getModelId(), entry.getKey(),
						entry.getValue())) {
					commonDimNoPerm = entry.getValue();
					break;
				}
			}
			if (commonDimNoPerm != null) {
				String message = String.format(
						ResManager.loadKDString("当前用户对%s成员无权，因此无权联查该成员的数据。",
								"AbstractMultiReportPlugin_218", "fi-bcm-formplugin", new Object[0]),
						commonDimNoPerm);
				this.getView().showTipNotification(message);
				return;
			}
		}

		FormShowParameter showParameter = new FormShowParameter();

		showParameter.setCustomParam("model", this.getModelId());
		long schemeId = getSchemeId();
		showParameter.setCustomParam("schemeId", schemeId);

		// 年、期间、场景
		dealYearPeriodScenario(selectDimCell, commonMemberMap, showParameter, "Year");
		dealYearPeriodScenario(selectDimCell, commonMemberMap, showParameter, "Period");
		dealYearPeriodScenario(selectDimCell, commonMemberMap, showParameter, "Scenario");
		// 组织id和number
		showParameter.setCustomParam("orgNumberIdMap", orgNumberIdMap);
		// 数据track的维度
		showParameter.setCustomParam("selectDimCell", selectDimCell);
		// 页面维度
		showParameter.setCustomParam("commonMemberList", commonMemberMap);
		showParameter.setCaption(
				ResManager.loadKDString("多维查询分析：数据追溯",
						"AnalyticsSolutionDataPlugin_34", "fi-bcm-formplugin", new Object[0]));
		showParameter.setFormId("bcm_datatrace");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// The direct link is tried only for a single selected cell. Its members overlay the page
		// members, and cellValue is excluded because it is not a dimension. If the members are not
		// all leaves, or no trace source is found, the generic bcm_datatrace form opens instead.
		if (supportNewLink && size == 1){
			Map<String, String> memberMap = new HashMap<>(commonMemberMap);
			selectDimCell.get(0).forEach( (k,v) ->{
				if (!"cellValue".equals(k)){
					memberMap.put(k, v.toString());
				}
			});
			if (MemberReader.isAllLeaf4DataTrace(this.getModelNumber(), memberMap)) {
				DataTrace2FromService service = new DataTrace2FromService(this.getModelId());
				DataTraceFrom dtf = service.queryDataTraceFrom(memberMap);
				if (dtf != null) {
					Map<String, Object> commonParamId = getCommonParamId(this.getModelNumber(), memberMap);
					// This replaces the whole parameter, so the model, scheme and dimension params
					// set above are not carried over.
					showParameter = LinkFormulaUtil.getLinkQueryParameter(JacksonUtils.toJson(dtf), memberMap.get("Entity"), memberMap.get("Year"), memberMap.get("Period"), commonParamId);
					this.getView().showForm(showParameter);
					return;
				}
			}
		}

		this.getView().showForm(showParameter);
	}


	/**
	 * 联查拓展数据
	 *
	 */
	public void openExtDataTrace() {

		SpreadSelector selector = this.getSpreadSelector();
		// Extended data can be traced only for one cell at a time.
		if (selector.getStartCol() != selector.getEndCol() || selector.getStartRow() != selector.getEndRow()) {
			this.getView().showTipNotification(ResManager.loadKDString("只支持单个单元格。", "DataTracePlugin_20", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		Sheet sheet=this.getEffectiveSheet();
		// 1、判断是否选择有效区域
		String[] dimMemberKeyArray = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(this.getView(),this.getPageCache()).toArray(new String[0]);

		// dims_value
		Map<String, String> selectCellDimMap = new HashMap<>(16);

		Cell cell = sheet.getCell(selector.getStartRow(), selector.getStartCol());
		// A cell without dimMember leaves the map empty, so only page members drive the lookup.
		if (cell.getUserObject("dimMember") != null) {
			String[] dimMemberValueArray = cell.getUserObject("dimMember").toString().split(",");
			if (dimMemberKeyArray.length > dimMemberValueArray.length) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择有效的数据区域。",
						"AnalyticsSolutionDataPlugin_47", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			if (dimMemberKeyArray.length != dimMemberValueArray.length) {
				String realCurrency = dimMemberValueArray[dimMemberValueArray.length - 1];
				selectCellDimMap.put(SysDimensionEnum.Currency.getNumber(), realCurrency);
			}

			for (int k = 0; k < dimMemberKeyArray.length; k++) {
				selectCellDimMap.put(dimMemberKeyArray[k], dimMemberValueArray[k]);
			}
		}
		// 获取页面维成员
		Map<String, String> commonMemberMap = this.getPageDimValueNumberMap();

		// Same currency resolution as in openDataTrace: EC or DC becomes the page entity's cached
		// currency when one exists.
		if (commonMemberMap.get(SysDimensionEnum.Currency.getNumber()) != null
				&& (CurrencyEnum.EC.getNumber().equalsIgnoreCase(commonMemberMap.get(SysDimensionEnum.Currency.getNumber()))
				|| CurrencyEnum.DC.getNumber().equalsIgnoreCase(commonMemberMap.get(SysDimensionEnum.Currency.getNumber())))
				&& commonMemberMap.get(SysDimensionEnum.Entity.getNumber()) != null) {
			Map<Long, String> orgCurrencyMap = this.getOrgCurrencyMapFromCache();
			DynamicObject org = (DynamicObject) this.getValue(SysDimensionEnum.Entity.getNumber());
			if (orgCurrencyMap.get(org.getLong("id")) != null) {
				commonMemberMap.put(SysDimensionEnum.Currency.getNumber(), orgCurrencyMap.get(org.getLong("id")));
			}
		}

		// year period scenario currency
		selectCellDimMap.putAll(commonMemberMap);

		Long modelID =   this.getModelId();
		//调整类流程取对应的下级组织
		if(LinkExtDataUtil.processByAdj.contains(selectCellDimMap.get("Process"))){
			DynamicObject org = (DynamicObject)this.getValue(SysDimensionEnum.Entity.getNumber());
			selectCellDimMap.put(SysDimensionEnum.Entity.getNumber(),LinkExtDataUtil.parent2ChildEntity(modelID,org.getLong("id")));
		}

		//总维度
		String dimStr = LinkExtDataUtil.getTotalDimStr(selectCellDimMap,modelID);

		if(LinkExtDataUtil.existExtData(dimStr,modelID)) {
			//同步记录存在
			ListShowParameter parameter= LinkExtDataUtil.getLinkExtDataParameter(modelID,selectCellDimMap,dimStr);
			getView().showForm(parameter);
		}else{
			//同步记录不存在
			getView().showTipNotification(ResManager.loadKDString("没有拓展数据同步记录。", "DataTracePlugin_18", "fi-bcm-formplugin", new Object[0]));
		}
	}








	/**
	 * 组装联查所需的公共维度成员id
	 * @param modelNum
	 * @param memberMap
	 * @return
	 */
	private Map<String, Object> getCommonParamId(String modelNum, Map<String, String> memberMap) {
		Map<String, Object> result = new HashMap<>();
		result.put("model", MemberReader.findModelIdByNum(modelNum));
		// Each member id is looked up by number within the model. memberMap itself is passed along
		// as well.
		result.put(DimTypesEnum.ENTITY.getNumber(), MemberReader.findEntityMemberByNum(modelNum, memberMap.get(DimTypesEnum.ENTITY.getNumber())).getId());
		result.put(DimTypesEnum.SCENARIO.getNumber(), MemberReader.findScenaMemberByNum(modelNum, memberMap.get(DimTypesEnum.SCENARIO.getNumber())).getId());
		result.put(DimTypesEnum.YEAR.getNumber(), MemberReader.findFyMemberByNum(modelNum, memberMap.get(DimTypesEnum.YEAR.getNumber())).getId());
		result.put(DimTypesEnum.PERIOD.getNumber(), MemberReader.findPeriodMemberByNum(modelNum, memberMap.get(DimTypesEnum.PERIOD.getNumber())).getId());
		result.put(DimTypesEnum.CURRENCY.getNumber(), MemberReader.findCurrencyMemberByNum(modelNum, memberMap.get(DimTypesEnum.CURRENCY.getNumber())).getId());
		result.put("memberMap", memberMap);
		return result;
	}

	/**
	 * 构建组织number与id的映射
	 * @param commonMemberMap
	 * @param selectDimCell
	 * @param orgNumberIdMap
	 */
	private void buildOrgIdNumberMap(Map<String, String> commonMemberMap, List<Map<String, Object>> selectDimCell, Map<String, Long> orgNumberIdMap) {

		// With Entity on the page there is exactly one organization. Otherwise each selected cell
		// adds its own organization, and duplicates collapse by number.
		if (commonMemberMap.get("Entity") != null) {
			DynamicObject org = (DynamicObject) this.getValue("Entity");
			orgNumberIdMap.put(org.getString("number"), org.getLong("id"));
		} else {
			String modelNumber = this.getModelNumber();

			// 一个单元格的一个组织
			for (Map<String, Object> map : selectDimCell) {
				Object entity = map.get("Entity");
				IDNumberTreeNode entityMember = MemberReader.findMemberByNumber(modelNumber, "Entity",
						entity.toString());
				orgNumberIdMap.put(entityMember.getNumber(), entityMember.getId());

			}
		}


	}

	/**
	 * 将年、期间或场景成员id放入联查参数，页面维未选择时取选中单元格的成员
	 */
	private void dealYearPeriodScenario(List<Map<String, Object>> selectDimCell,
			Map<String, String> commonMemberMap, FormShowParameter showParameter, String dimCellName) {
		String yearNum = "";

		if (commonMemberMap.get(dimCellName) == null) {
			for (Map<String, Object> dimCell : selectDimCell) {
				// Only the first selected cell with a value for this dimension sets the parameter.
				// Later cells are ignored once yearNum is filled.
				if (dimCell.get(dimCellName) != null && yearNum.length() == 0) {
					yearNum = (String) dimCell.get(dimCellName);
					QFilter qFilter = new QFilter("model", "=", this.getModelId());
					qFilter.and("number", "=", yearNum);
					DynamicObject obj = QueryServiceHelper.queryOne(
							DimEntityNumEnum.getEntieyNumByNumber(dimCellName), "id,number",
							new QFilter[] { qFilter });
					// The parameter key is the lower-cased dimension name, for example "Year"
					// becomes "year", matching the page field read in the else branch.
					showParameter.setCustomParam(dimCellName.toLowerCase(Locale.ENGLISH), obj.getLong("id"));
				}
			}
		} else {
			DynamicObject dynamicObject = (DynamicObject) this.getValue(dimCellName.toLowerCase(Locale.ENGLISH));
			showParameter.setCustomParam(dimCellName.toLowerCase(Locale.ENGLISH), dynamicObject.getLong("id"));
		}

	}

	/**
	 * 处理按钮的显示或者隐藏
	 * @param modelId
	 */
	private void showToolBtn(long modelId) {
		// The save-data button is shown only when model parameter CM008 is on.
		boolean canSaveData = ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "CM008");
		if (canSaveData) {
			getView().setVisible(Boolean.TRUE, new String[] { "btn_savedata" });
		} else {
			getView().setVisible(Boolean.FALSE, new String[] { "btn_savedata" });
		}
	}

	private long getSchemeId() {
		int position = this.getDimPosition("Entity");
		Long entityId ;
		// -1 means Entity is not a row or column dimension, so it is read from the page field
		// "entity".
		if (position == -1) {
			//根据当前单据获取实体ID
			 DynamicObject entity = (DynamicObject)  this.getModel().getValue("entity");
			if(entity == null){
				return 0L;
			}
			entityId = entity.getLong("id");
		}else {
			Sheet sheet=this.getEffectiveSheet();
			int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(this.getView(), this.getPageCache());
			int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(this.getView(), this.getPageCache());

			// 根据维度位置定位组织所在的单元格
			Cell orgCell;
			// Dimension positions count the row dimensions first, then the column dimensions.
			// Column dimension headers sit in column rowDimSize, and row dimension headers sit in
			// row colDimSize. For example, with rowDimSize=2, colDimSize=1 and position=3, the
			// cell read is (1, 2).
			if (position >= rowDimSize){
				int row  = position - rowDimSize;
				orgCell = sheet.getCell(row, rowDimSize);
			}else{
				orgCell = sheet.getCell(colDimSize, position);
			}
			 entityId = (Long) orgCell.getUserObject("id");

		}
		//排除无效的组织id
		if(entityId == null  || entityId < 1L){
			return 0L;
		}
		QFBuilder qfBuilder = new QFBuilder("id", "=", entityId);
		DynamicObject entityAllInfo = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,name,cslscheme", qfBuilder.toArray());
		return entityAllInfo.getLong("cslscheme");

	}

}
