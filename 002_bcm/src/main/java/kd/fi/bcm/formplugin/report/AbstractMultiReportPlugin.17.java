package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.util.LinkFormulaUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.util.DataAndJsonTranslator;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

    /**
     * 是否支持LINK公式
     */
    private boolean supportNewLink = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SUPPORT_NEWLINK.getNumber());

    private Map<String, Map<String, Map<String, String>>> result = new HashMap<>(8);

    private long modelId = 0L;

    /**
     * The unit is a power-of-ten exponent matching the divisor in hadleUnitChangeEvent. 0 and any
     * unmapped exponent log an empty unit name.
     */
    private void writeDataUnitLog() {
        String unitName = "";
        int dataUnit = getReportUnitInfo();
        switch (dataUnit) {
            case 0:
                break;
            case  3:
                unitName = ResManager.loadKDString("千", "AbstractMultiReportPlugin_167", "fi-bcm-formplugin", new Object[0]);
                break;
            case  4:
                unitName = ResManager.loadKDString("万", "AbstractMultiReportPlugin_168", "fi-bcm-formplugin", new Object[0]);
                break;
            case  6:
                unitName = ResManager.loadKDString("百万", "AbstractMultiReportPlugin_169", "fi-bcm-formplugin", new Object[0]);
                break;
            case  8:
                unitName = ResManager.loadKDString("亿", "AbstractMultiReportPlugin_170", "fi-bcm-formplugin", new Object[0]);
                break;
            case  10:
                unitName = ResManager.loadKDString("百亿", "AbstractMultiReportPlugin_171", "fi-bcm-formplugin", new Object[0]);
                break;
        }
        String formId = getView().getFormShowParameter().getFormId();
        String orgName = (String) getCurrentReportCommonParam("name").get(DimTypesEnum.ENTITY);
        TemplateModel templateModel = getTemplateModel();
        String templateNumber = templateModel.getNumber();
        String templateName = templateModel.getName();
        String logs = String.format("%s %s %s%s%s%s%s",
                orgName,
                templateNumber,
                templateName,
                OpItemEnum.CHANGE.getName(),
                unitName,
                OpItemEnum.DATAUNIT.getName(),
                ResultStatusEnum.SUCCESS.getName());

        String bizEntityNumber = getEntityNumber();

        // Nothing is logged when the form maps to no log entity.
        if(StringUtils.isNotEmpty(bizEntityNumber)){
            OperationLogUtil.writeOperationLog(unitName + OpItemEnum.DATAUNIT.getName(),logs,this.getModelId(),bizEntityNumber);

        }
    }

    /**
     * bcm_cslreportprocess maps to the search entity when opened with isonlyquery=true, and to the
     * report list otherwise. Any other form gives null.
     */
    private String getEntityNumber() {
        String formId = getView().getFormShowParameter().getFormId();
        if ("bcm_workpaper".equals(formId)) {
            return "bcm_workpaper";
        }else if("bcm_cslreportprocess".equals(formId) && "true".equalsIgnoreCase((String)getView().getFormShowParameter().getCustomParam("isonlyquery"))){
           return "bcm_report_search";
        }else if("bcm_cslreportprocess".equals(formId)){
            return "bcm_report_list";
        }
        return null;
    }

    protected void complete() {

        String opName = ResManager.loadKDString("编制完成", "AbstractMultiReportPlugin_83", "fi-bcm-formplugin", new Object[0]);
        getPageCache().put("opName",opName);
        actionCompleteReport("btn_complete", null);
        setRefreshListFlag();
        setReportStausBar(null);
        controlSpreadStyle(null);
    }

    /**
     * Entity permission is checked against the parent of the current entity member, not the member
     * itself.
     */
    private void checkMemberPerm(){
        Map<DimTypesEnum, Object> IdMap = getCurrentReportCommonParam("id");
        long modelId  = getModelId();
        long orgId = (long) IdMap.get(DimTypesEnum.ENTITY);
        //按父组织校验实体成员权限
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(orgId,"bcm_entitymembertree");
        long pid = dy.getLong("parent.id");
        long dimensionId = queryDimensionId(this.getModelId(),DimTypesEnum.ENTITY.getNumber());
        MemberPermHelper.checkEntityMemberPerm(pid,dy.getLong("id"),modelId,dimensionId);
    }

    /**
     * Asks the client for the styles of the whole sheet, from row 0, column 0 to the max row and
     * column counts. The reply is delivered to hadleUnitChangeEvent through invokeAction.
     */
    public void invokeUnitChangeEvent() {
        List<Object> ranges = new ArrayList();
        Map<String, Object> range = new LinkedHashMap(2);
        range.put("r", 0);
        range.put("c", 0);
        range.put("rc", this.getEffectiveSheet().getMaxRowCount());
        range.put("cc", this.getEffectiveSheet().getMaxColumnCount());
        Map<String, Object> params = new HashMap(3);
        ranges.add(range);
        params.put("range", ranges);
        params.put(SpreadProperties.CallBackActionMethod.CALLBACK.k(), "invokeAction");
        // The callback names this method by string, so renaming hadleUnitChangeEvent breaks the
        // round trip from the client.
        params.put(SpreadProperties.CallBackActionMethod.INVOKEMETHOD.k(), "hadleUnitChangeEvent");
        params.put("si", 0);
        List<Object> ls = new ArrayList();
        ls.add(params);
        SpreadClientInvoker.invokeGetRangeStylesMethod(this.getClientViewProxy(), "report", ls);
    }

    /**
     * Rescales every unit-sensitive numeric cell by 10^unit and pushes the new values to the
     * client. obj is the style list requested by invokeUnitChangeEvent, and anything that is not a
     * List is ignored.
     */
    public void hadleUnitChangeEvent(Object obj) {
        if (obj instanceof List) {
            Table<Object, Object, Object> table = HashBasedTable.create();
            // Cells whose client style has a unit-sensitive formatter are collected here. If the
            // client sent no styles, the table stays empty and the styles stored in the spread
            // JSON are used below.
            if (((List)obj).size() > 0 && ((List)obj).get(0) != null && ((Map)((List)obj).get(0)).containsKey("style")) {
                for (Object o : (List) obj) {
                    Map cell = (Map)o;
                    Object styleObj = cell.get("style");
                    if (styleObj != null) {
                        Object formatter = ((Map)styleObj).get("formatter");
                        if (isNeedUnitChange(formatter)) {
                            table.put(cell.get("r"), cell.get("c"), 0);
                        }
                    }
                }
            }

            Sheet activeSheet = this.getEffectiveSheet();
            List<Map<String, Object>> cellValues = new ArrayList();
            int unit = this.getReportUnitInfo();
            // For example, unit 4 gives 10000, so 1234567 becomes 123.4567. The divisor is a power
            // of ten, so the unscaled BigDecimal divide below always terminates.
            Variant powSum = new Variant(Math.pow(10.0D, (double)unit));
            JSONObject finalDataTable = this.getStyleByJson();
            activeSheet.iteratorCells((sheetCell) -> {
                if (sheetCell.isMdDataDomain()) {
                    DataTypeEnum cellDataType = this.getCellDataType(sheetCell);
                    // Multidimensional cells are rescaled only for the default and currency data
                    // types. Other data types keep their values.
                    if (cellDataType == DataTypeEnum.DEFAULT || cellDataType == DataTypeEnum.CURRENCY) {
                        this.structureValueMap(sheetCell, powSum, cellValues);
                    }
                } else if (sheetCell.getValue() != null && sheetCell.getValue() instanceof Number) {
                    Object row;
                    // Plain numeric cells are rescaled only when their formatter is
                    // unit-sensitive. The client styles win whenever there are any.
                    if (table.size() > 0) {
                        if (table.contains(sheetCell.getRow(), sheetCell.getCol())) {
                            this.structureValueMap(sheetCell, powSum, cellValues);
                        }
                    } else {
                        row = finalDataTable.get(sheetCell.getRow() + "");
                        if (row != null) {
                            JSONObject spreadCell = (JSONObject)((JSONObject)row).get(sheetCell.getCol() + "");
                            if (spreadCell != null) {
                                Object styleObj1 = spreadCell.get("style");
                                if (styleObj1 != null) {
                                    Object formatter1 = ((Map)styleObj1).get("formatter");
                                    if (isNeedUnitChange(formatter1)) {
                                        this.structureValueMap(sheetCell, powSum, cellValues);
                                    }
                                }
                            }
                        }
                    }
                }

            });

            // Rows of extended areas are checked again with isChangeUnitType, because the per-cell
            // pass above does not cover them.
            for (PositionInfo posinfo : this.getSpreadModel().getAreaManager().getPostionInfoSet()) {
                if (posinfo.getExtendInfo() != null) {
                    RangeModel rangeModel = new RangeModel(posinfo.getAreaRange());
                    int startRowIndex = rangeModel.getY_start();
                    int endRowIndex = rangeModel.getY_end();

                    for(int i = startRowIndex; i <= endRowIndex; ++i) {
                        for (Cell cell : activeSheet.getRow(i)) {
                            if (this.isChangeUnitType(cell)) {
                                this.structureValueMap(cell, powSum, cellValues);
                            }
                        }
                    }
                }
            }

            // The model is re-cached only when at least one value was sent to the client.
            if (!cellValues.isEmpty()) {
                SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", cellValues);
                this.cacheSpreadModel();
            }
        }

    }

    /**
     * A formatter counts as unit-sensitive if it is all digits, an accounting pattern containing
     * "#,##0", or a pattern starting with "#,##0", optionally after a yen or dollar sign. A null
     * formatter never qualifies.
     */
    private boolean isNeedUnitChange(Object formatter) {
        if (formatter != null) {
            String result = (String)formatter;
            return StringUtils.isNumeric(result) || result.startsWith("_(") && result.endsWith("* \"-\"??_);_(@_)") && result.contains("#,##0") || result.startsWith("\u00a5#,##0") || result.startsWith("$#,##0") || result.startsWith("#,##0");
        } else {
            return false;
        }
    }

    private JSONObject getStyleByJson() {
        String json = this.getCurrentTabModel().getSpreadJson();
        JSONObject object = JSONObjectUtil.parseObjectOrder(JsonSerializerUtil.uncompress(json));
        String sheetname = this.getEffectiveSheet().getSheetName();
        return DataAndJsonTranslator.getDataTable(object, sheetname);
    }

    /**
     * Only non-null cells are added. Numeric values get "v" divided by powSum. Other non-null
     * values are sent with r and c only.
     */
    private void structureValueMap(Cell cell, Variant powSum, List<Map<String, Object>> cellValues) {
        Variant value = cell.getVariant();
        if (!value.isNull()) {
            Map<String, Object> e = new HashMap(3);
            e.put("r", cell.getRow());
            e.put("c", cell.getCol());
            if (value.isNumeric()) {
                e.put("v", value.toBigDecimal().divide(powSum.toBigDecimal()));
            }

            cellValues.add(e);
        }
    }

    /**
     * Checks run in order: entity chosen, permission on the page and viewpoint members, DC/EC
     * resolved to a real currency, then permission on each selected cell. Any failure shows a tip
     * and stops.
     */
    public void openDataTrace() {
        if (noEntity()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择组织。", "AbstractMultiReportPlugin_41", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        Map<String, String> commonMemberMap = getCommonMemberMap();

        /**
         * 权限判断处理
         */
        String noPermMember = IntegrationUtil.checkDimMemberPerm(commonMemberMap,this.getModelId());

        if (noPermMember != null) {
            String message = String.format(ResManager.loadKDString("当前用户对%s成员无权，因此无权联查该成员的数据。", "AbstractMultiReportPlugin_218", "fi-bcm-formplugin", new Object[0]), noPermMember);
            this.getView().showTipNotification(message);
            return ;
        }

        dealCurrency(commonMemberMap);
        StringBuilder noPermMembers = new StringBuilder();
        List<Map<String, Object>> selectDimCell = getSelectDimCell(noPermMembers);
        if (selectDimCell.isEmpty()) {
            if(noPermMembers.length()>0){
                // Each no-permission member ends with a comma, so the last character is dropped
                // before display.
                String message = String.format(ResManager.loadKDString("当前用户对%s成员无权，因此无权联查该成员的数据。", "AbstractMultiReportPlugin_218", "fi-bcm-formplugin", new Object[0]),noPermMembers.substring(0,noPermMembers.length()-1));
                this.getView().showTipNotification(message);
                return ;
            }
            // With no usable cell selected, the link formula is the only fallback, and only when
            // the link option is on.
            if (supportNewLink){
                String errorMsg = linkFormula();
                if (StringUtils.isNotEmpty(errorMsg)){
                    getView().showTipNotification(errorMsg);
                }
            } else {
                getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "AbstractMultiReportPlugin_5", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        } else {
            // The new link path applies only to a single selected cell. It works on a copy, so
            // commonMemberMap stays unchanged for the data trace form, and cellValue is kept out
            // of the member keys.
            if (supportNewLink && selectDimCell.size() == 1){
                Map<String, String> memberMap = new HashMap<>(commonMemberMap);
                selectDimCell.get(0).forEach((k,v)->{
                    if (!"cellValue".equals(k)){
                        memberMap.put(k,v.toString());
                    }
                });
                if (MemberReader.isAllLeaf4DataTrace(getModelNumber(),memberMap)){
                    DataTrace2FromService service = new DataTrace2FromService(getModelId());
                    DataTraceFrom dtf = service.queryDataTraceFrom(memberMap);

                    if(dtf != null){
                        Map<String,Object> commParam = collectCommonParams(memberMap.get("Entity"), memberMap.get("Year"), memberMap.get("Period"), memberMap);
                        FormShowParameter parameter = LinkFormulaUtil.getLinkQueryParameter(JacksonUtils.toJson(dtf), memberMap.get("Entity"), memberMap.get("Year"), memberMap.get("Period"), commParam);
                        getView().showForm(parameter);
                        return;
                    }
                    // An empty error means the link formula handled the cell. A non-empty error
                    // falls through to the data trace form.
                    String errorMsg = linkFormula();
                    if (StringUtils.isEmpty(errorMsg)){
                        return;
                    }
                }
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setCustomParam("model", getModelId());

            long schemeId = getSchemeId();
            showParameter.setCustomParam("schemeId", schemeId);
            // Year, period and scenario must each resolve to one member. Each check can stop the
            // trace on its own.
            if (!dealYearPeriodScenario(selectDimCell, commonMemberMap, showParameter, "Year", "bcm_fymembertree", DimTypesEnum.YEAR.getNumber(), ResManager.loadKDString("财年只能选一个，请重新选择。", "AbstractMultiReportPlugin_84", "fi-bcm-formplugin", new Object[0]))) {
                return;
            }

            if (!dealYearPeriodScenario(selectDimCell, commonMemberMap, showParameter, "Period", "bcm_periodmembertree", DimTypesEnum.PERIOD.getNumber(), ResManager.loadKDString("期间只能选一个，请重新选择。", "AbstractMultiReportPlugin_85", "fi-bcm-formplugin", new Object[0]))) {
                return;
            }

            if (!dealYearPeriodScenario(selectDimCell, commonMemberMap, showParameter, "Scenario", "bcm_scenemembertree", DimTypesEnum.SCENARIO.getNumber(), ResManager.loadKDString("情景只能选一个，请重新选择。", "AbstractMultiReportPlugin_86", "fi-bcm-formplugin", new Object[0]))) {
                return;
            }

            Map<String, Long> orgNumberIdMap = new HashMap(16);
            // The map is keyed by org number (p2) and holds org id (p1).
            orgNumberIdMap.put(getRealOrgInfo().p2, getRealOrgInfo().p1);
            showParameter.setCustomParam("orgNumberIdMap", orgNumberIdMap);
            showParameter.setCustomParam("selectDimCell", selectDimCell);
            showParameter.setCustomParam("commonMemberList", commonMemberMap);
            String viewName = this.getView().toString();
            if (viewName.contains("bcm_workpaper")) {
                showParameter.setCaption(ResManager.loadKDString("工作底稿：数据追溯", "AbstractMultiReportPlugin_87", "fi-bcm-formplugin", new Object[0]));
            } else if ("true".equalsIgnoreCase((String)getView().getFormShowParameter().getCustomParam("isonlyquery"))){
                showParameter.setCaption(ResManager.loadKDString("报表查询：数据追溯", "AbstractMultiReportPlugin_88", "fi-bcm-formplugin", new Object[0]));
            } else {
                showParameter.setCaption(ResManager.loadKDString("报表编制：数据追溯", "AbstractMultiReportPlugin_89", "fi-bcm-formplugin", new Object[0]));
            }
            showParameter.setFormId("bcm_datatrace");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParameter);

        	//记录数据追溯操作日志
	        String bizEntityNumber = getEntityNumber();
			if (StringUtils.isNotEmpty(bizEntityNumber)) {
		        writeOpLog(OpItemEnum.DATATRACE.getName(),
		                ResultStatusEnum.SUCCESS.getName(),
		                bizEntityNumber);
			}
        }
    }

    /**
     * Page members go in before viewpoint members, so a viewpoint member wins when both give the
     * same dimension.
     */
    private Map<String, String> getCommonMemberMap() {
        Map<String, String> commonMemberMap = new HashMap(16);
        List<IDimMember> commonMemberList = this.getSpreadModel().getFilter().getPageDomain().getAllMembers();
        commonMemberList.addAll(this.getSpreadModel().getFilter().getViewPointDomain().getAllMembers());

        for (IDimMember mem : commonMemberList) {
            commonMemberMap.put(mem.getDimension().getNumber(), mem.getNumber());
        }

        return commonMemberMap;
    }

    /**
     * Scans the selection with inclusive end row and column, keeping only multidimensional cells
     * that carry dimension members. Model admins skip the permission checks.
     */
    private List<Map<String, Object>> getSelectDimCell(StringBuilder noPermMember) {
        Sheet sheet = this.getEffectiveSheet();
        SpreadSelector selector = this.getSpreadSelector();
        List<Map<String, Object>> selectDimCell = new ArrayList();
        boolean modelManage = MemberPermHelper.isModelAdmin(this.getModelId());

        for(int r = selector.getStartRow(); r < selector.getEndRow() + 1; ++r) {
            for(int c = selector.getStartCol(); c < selector.getEndCol() + 1; ++c) {
                Cell cell = sheet.getCell(r, c);
                if (cell.isMdDataDomain() && cell.getUserObject("KEY_DIM_FLAG") != null) {
                    Map<String, Object> map = new HashMap(16);
                    List<DimMember> dims = (List)cell.getUserObject("KEY_DIM_FLAG");
                    // If any one member is without permission, the whole cell is dropped. Each
                    // such member is appended as "dim|member," for the caller's message.
                    boolean noPermCellflag = Boolean.TRUE;
                    for (DimMember mem : dims) {
                        String dimNumber = mem.getDimension().getNumber();
                        String memNumber = mem.getNumber();

                        if (!modelManage) {
                            if (PermEnum.NOPERM == IntegrationUtil.getMemePerm(modelId,dimNumber,memNumber) || PermEnum.NOPERM == IntegrationUtil.getMemeClassPerm(modelId,dimNumber,memNumber)){
                                noPermMember.append(dimNumber).append("|").append(memNumber).append(",");
                                noPermCellflag = false;
                            }
                        }
                        map.put(mem.getDimension().getNumber(), mem.getNumber());
                    }

                    map.put("cellValue", cell.getValue());
                    if(noPermCellflag){
                        selectDimCell.add(map);
                    }
                }
            }
        }

        return selectDimCell;
    }

    private void writeOpLog(String opName, String status,String bizEntityNumber){
        String orgName = (String) getCurrentReportCommonParam("name").get(DimTypesEnum.ENTITY);
        TemplateModel templateModel = getTemplateModel();
        String templateNumber = templateModel.getNumber();
        String templateName = templateModel.getName();
        String logs = String.format("%s %s %s,%s%s",
                orgName,
                templateNumber,
                templateName,
                opName,
                status);

        OperationLogUtil.writeOperationLog(opName, logs, this.getModelId(),bizEntityNumber);
    }

    /**
     * Only report list forms write this log.
     */
    private void writeReportListOpLog(String opName, String status) {
        String bizEntityNumber = getEntityNumber();
        if (StringUtils.isNotEmpty(bizEntityNumber) && "bcm_report_list".equals(bizEntityNumber)) {
            writeOpLog(opName, status, bizEntityNumber);
        }
    }

    /**
     * DC and EC are replaced in the map with the currency that TransMemberUtil resolves for the
     * current org and process member. Other currencies are left as they are.
     */
    private void dealCurrency(Map<String, String> commonMemberMap) {
        String curNum = commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber());
        if ("DC".equalsIgnoreCase(curNum) || "EC".equalsIgnoreCase(curNum)) {
            long orgId = (long) getCurrentOrgInfo().p1;
            long modelId = this.getModelId();
            String bpNum = commonMemberMap.get(DimTypesEnum.PROCESS.getNumber());
            Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId,bpNum, curNum,0L,0L);
            commonMemberMap.put(DimTypesEnum.CURRENCY.getNumber(), pair.p2);
        }
    }

}
