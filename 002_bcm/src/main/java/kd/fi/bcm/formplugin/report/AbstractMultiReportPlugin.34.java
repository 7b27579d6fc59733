package kd.fi.bcm.formplugin.report;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.extdata.ConvertExtParam;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.ExtConvertServiceHelper;
import kd.fi.bcm.business.serviceHelper.dc.DCQueryHelper;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionHelper;
import kd.fi.bcm.formplugin.intergration.util.LinkExtDataUtil;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.util.MergeUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.util.DynamicUtils;

/**
 *
 * 多维报表解决
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

    private Map<String, Map<String, Map<String,String>>> result = new HashMap<>(8);

    /**
     * 打开多维页面
     * @param type
     */
    private void openAnalyticsPage(String type){
        Sheet sheet = getEffectiveSheet();
        SpreadSelector spreadSelector = getSpreadSelector();
        Map<String, Set<String>> selectDimMemberInfoMap = new HashMap(16);
        List<Map<String,Integer>> selections = spreadSelector.getSelections();
        // Explicit selections take precedence. Otherwise the rectangle is walked with both ends
        // inclusive: start row 2 and end row 4 visit rows 2, 3 and 4.
        if(selections != null&&selections.size()>0){
            for(Map<String,Integer> map:selections){
                Integer row = map.get("row");
                Integer col = map.get("col");
                Cell cell = sheet.getCell(row, col);
                dealCellDimInfo(selectDimMemberInfoMap, cell);
            }
        }else {
            for(int i = spreadSelector.getStartRow();i<spreadSelector.getEndRow()+1;i++){
                for(int j = spreadSelector.getStartCol();j<spreadSelector.getEndCol()+1;j++){
                    Cell cell = sheet.getCell(i,j);
                    dealCellDimInfo(selectDimMemberInfoMap, cell);
                }
            }
        }

        // The map has one key for each dimension found in the selected cells. Fewer keys than rank
        // dimensions means no usable combination, and no page is opened.
        if (selectDimMemberInfoMap.size() < getTemplateModel().getRankDim().size()) {
            getView().showTipNotification(ResManager.loadKDString("所选单元格无有效维度组合。", "AbstractMultiReportPlugin_189", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        Map<String, String> commonMemberMap = new HashMap<>(16);
        List<IDimMember> commonMemberList = getSpreadModel().getFilter().getPageDomain().getAllMembers();
        commonMemberList.addAll(getSpreadModel().getFilter().getViewPointDomain().getAllMembers());
        for(IDimMember mem : commonMemberList){
            String dimNumber = mem.getDimension().getNumber();
            String memberNumber = mem.getNumber();
            // Currency comes from the report's own number parameters rather than from the page
            // member.
            if("Currency".equalsIgnoreCase(dimNumber)){
                memberNumber = (String) getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY);
            }else if("Entity".equalsIgnoreCase(dimNumber)) {
                // Entity is stored as an id. A view point entry using bcm_entitymembertree
                // overrides it, and the last such entry wins.
                memberNumber = getCurrentReportCommonParam("id").get(DimTypesEnum.ENTITY).toString();
                for(ViewPointDimensionEntry viewPointDimensionEntry : getTemplateModel().getViewPointDimensionEntries()){
                    if(viewPointDimensionEntry.getDimension().getMemberEntityNumber().equals("bcm_entitymembertree")){
                        memberNumber = viewPointDimensionEntry.getMember().get("id").toString();
                    }
                }
            }
            commonMemberMap.put(dimNumber,memberNumber);
        }
        // Selected entity numbers become ids, so they match the id form used for Entity in the
        // common map.
        Set<String> selorgNums = selectDimMemberInfoMap.get(DimTypesEnum.ENTITY.getNumber());
        if (selorgNums != null) {
            Set<String> id = new HashSet<>();
            selorgNums.forEach(on -> id.add(MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.ENTITY.getNumber(), on).getId().toString()));
            selectDimMemberInfoMap.put(DimTypesEnum.ENTITY.getNumber(), id);
        }

        DynamicObject solution = AnalyticsSolutionHelper.buildSolution(getModelId(),getUserId(),selectDimMemberInfoMap, commonMemberMap,type);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("model", getModelId());
        long schemeId = getSchemeId();
        showParameter.setCustomParam("schemeId", schemeId);
        showParameter.setCustomParam("solutionSerial", toByteSerialized(solution));
        // Only the three org-based types ask the analytics page to open its first org.
        if ("ORG_PERIOD".equals(type) || "ORG_YEAR".equals(type) || "ORG_YEAR_PERIOD".equals(type)) {
            showParameter.setCustomParam("openFirstOrg", "open");
        }
        showParameter.setFormId("bcm_analyticssolutiondata");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        getView().showForm(showParameter);
    }

    /**
     * The form parameter cslscheme, parsed from text, takes precedence over the show parameter
     * schemeId, which is already a Long. The result is 0 when neither is set.
     */
    private long getSchemeId() {
        long schemeId = 0L;
        if (getFormCustomParam("cslscheme") != null) {
            schemeId = Long.parseLong((String)getFormCustomParam("cslscheme"));
        } else if (getView().getFormShowParameter().getCustomParam("schemeId") != null) {
            schemeId = (Long)getView().getFormShowParameter().getCustomParam("schemeId");
        }
        return schemeId;
    }

    /**
     * 处理单元格维度信息
     * @param selectDimMemberInfoMap
     * @param cell
     */
    private void dealCellDimInfo(Map<String, Set<String>> selectDimMemberInfoMap, Cell cell) {
        List<IDimMember> memberList = cell.getMemberFromUserObject();
        if (memberList != null) {
            for (IDimMember member : memberList) {
                String dimNumber = member.getDimension().getNumber();
                Set<String> memberNumberSet = selectDimMemberInfoMap.get(dimNumber);
                if (memberNumberSet == null) {
                    memberNumberSet = new HashSet<>();
                    memberNumberSet.add(member.getNumber());
                } else {
                    memberNumberSet.add(member.getNumber());
                }
                // Re-putting is needed only for a newly created set; an existing set was already
                // changed in place.
                selectDimMemberInfoMap.put(dimNumber, memberNumberSet);
            }
        }
    }

    /**
     * Keyed by the runtime class name. The list holds, in order, the second element of the current
     * org pair, the template number and the template name.
     */
    private Map<String, ArrayList<Object>> getlogMessageMap() {
        Map<String, ArrayList<Object>> result = new HashMap(16);
        ArrayList<Object> list = new ArrayList<Object>();
        list.add(getCurrentOrgInfo().p2);
        list.add(getTemplateModel().getNumber());
        list.add(getTemplateModel().getName());
        result.put(this.getClass().getName(), list);
        return result;
    }

    /**
     * 当前组织是否为Entity根成员（即未选择具体组织）。
     */
    protected boolean noEntity() {
        return "Entity".equals(getRealOrgInfo().p2);
    }


    /**
     * Returns at most one FY member of the current model with a lower dseq than the given year,
     * the highest one first. The collection is empty when there is none. The year id must exist,
     * or the dseq lookup has no row to read.
     */
    private DynamicObjectCollection getLastYear(long yearId) {
        QFilter modelqfilter = new QFilter("model", "=", getModelId());
        DynamicObject yearobj = QueryServiceHelper.queryOne("bcm_fymembertree", "dseq", new QFilter[]{new QFilter("id", "=", yearId)});
        QFilter seqfilter = new QFilter("dseq", "<", yearobj.get("dseq"));
        QFilter numberqf = new QFilter("number","like","FY%");
        return QueryServiceHelper.query("bcm_fymembertree", "id", new QFilter[]{seqfilter, modelqfilter, numberqf},"dseq desc",1);
    }

    /**
     * 执行报表计算
     */
    public void execcalculate(){
        // Rules run only when the sheet has no unsaved changes.
        if(isModified()){
            getView().showTipNotification(ResManager.loadKDString("数据已发生变化，请先保存后再执行报表计算。", "AbstractMultiReportPlugin_821", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        calculateExecBizRule();
    }

    /**
     * 报表计算，执行范围的 默认规则
     * [IRpt,RAdj,Rpt]或者[EIRpt,ERAdj,ERpt] 临近组合的存在
     */
    protected void calculateExecBizRule() {
        // When isCommitNotExcuteRule() is true, nothing runs and no message is shown.
        if (isCommitNotExcuteRule()) {
            return;
        }

        BizRuleExecParam param = getBizRuleExecParam();
        if(param != null){
            Pair<Long, String> processMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.PROCESS_DIM);
            Pair<Long, String> currencyMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.CURRENCY_DIM);
            String processNumber = processMemberPair.p2;

            Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
            // Year and period ids are parsed from their text, so the map may hold them as Long or
            // as String.
            DynamicObject currencyDynaObj = getCurrencyDynaObjByOrgId((Long) idMap.get(DimTypesEnum.ENTITY), Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()), Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()));

            // E processes need the selected currency to equal the currency looked up for the
            // entity. Whichever of the three is selected, EIRpt runs and then ERAdj; ERpt's own
            // rule set is not run here.
            if(processNumber.equals("EIRpt") || processNumber.equals("ERAdj") || processNumber.equals("ERpt")){
                if(!currencyMemberPair.p2.equals(currencyDynaObj.getString("number"))){
                    getView().showTipNotification(ResManager.loadKDString("过程和币别不是有效组合。", "AbstractMultiReportPlugin_212", "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                log.info(String.format("===== Report_Calculate, %s exec =====",processNumber));
                param = getBizRuleExecParam("EIRpt");
                log.info("Report_Calculate, EIRpt exec start");
                BizRuleExecStarter.execBizRule(null, param, ModelUtil.queryApp(getView()));
                log.info("Report_Calculate, EIRpt exec end");

                param = getBizRuleExecParam("ERAdj");
                log.info("Report_Calculate, ERAdj exec start");
                BizRuleExecStarter.execBizRule(null, param, ModelUtil.queryApp(getView()));
                log.info("Report_Calculate, ERAdj exec end");
            }else if(processNumber.equals("IRpt") || processNumber.equals("RAdj")   || processNumber.equals("Rpt")){
                if(currencyMemberPair.p2.equals(currencyDynaObj.getString("number"))){
                    getView().showTipNotification(ResManager.loadKDString("过程和币别不是有效组合。", "AbstractMultiReportPlugin_212", "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                log.info(String.format("===== Report_Calculate, %s exec =====", processNumber));
                param = getBizRuleExecParam("IRpt");
                log.info("Report_Calculate, IRpt exec start");
                BizRuleExecStarter.execBizRule(null, param, ModelUtil.queryApp(getView()));
                log.info("Report_Calculate, IRpt exec end");

                param = getBizRuleExecParam("RAdj");
                log.info("Report_Calculate, RAdj exec start");
                BizRuleExecStarter.execBizRule(null, param, ModelUtil.queryApp(getView()));
                log.info("Report_Calculate, RAdj exec end");
            }else {
                log.info(String.format("Report_Calculate, %s exec start", processNumber));
                BizRuleExecStarter.execBizRule(null, param, ModelUtil.queryApp(getView()));
                log.info(String.format("Report_Calculate, %s exec end", processNumber));
            }

            // This message appears only when a parameter was built and the process and currency
            // pair was valid.
            getView().showSuccessNotification(ResManager.loadKDString("规则已执行完成，可在规则执行情况中查看日志。", "AbstractMultiReportPlugin_213", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 根据cvtPaths获取当前模板的ConvertExtParams数据。
     * @param cvtPaths 转换路径
     * @param model 当前操作模型
     * @param currentOrgPair 当前组织
     */
    private List<ConvertExtParam> getConvertExtParams(List<Pair<Long, String>> cvtPaths, Pair<Long, String> model, Pair<Long, String> currentOrgPair, Pair<Long, String> year, Pair<Long, String> period, Pair<Long, String> scenario) {
        // One parameter is built for each ext model linked to the current template, and null
        // results are dropped. Elements 0 and 1 of each model's list are passed on, so each list
        // needs at least two entries.
        List<ConvertExtParam> params = new ArrayList<>(16);
        HashSet ids = new HashSet<>(2);
        ids.add(getTemplateId());
        Map<String, String[]> map = ExtConvertServiceHelper.buildPageDims(cvtPaths, currentOrgPair, year, period, scenario);
        Map<Long, List<String>> extmodels = ExtConvertServiceHelper.getExtModelByTemplistIds(ids, getModelId());
        for (Map.Entry<Long, List<String>> ext : extmodels.entrySet()) {
            ConvertExtParam param = ExtConvertServiceHelper.getConvertExtParam(cvtPaths, map, ext.getValue().get(0), ext.getValue().get(1),
                    model, currentOrgPair, year, period, scenario);
            if (param != null) {
                params.add(param);
            }
        }
        return params;
    }


    /**
     * 一键合并操作
     */
    public void onekeymerge(){

        // Without cell info, nothing is merged.
        Map<String, Object> cellInfo = getCellInfo();
        if (cellInfo == null)
            return;

        @SuppressWarnings("unchecked")
        Map<String, String> dimNumber2MembNumber = (Map<String, String>) cellInfo.get("dimNumber2MembNumber");
        MergeUtil.calcAllMergeResult(getModelId(), dimNumber2MembNumber, getView());
    }

    /**
     * 显示单元格维度信息
     */
    public void fetchCellInfo(){
        Map<String, Object> cellInfo = getCellInfo();
        if (cellInfo == null)
            return;

        FormShowParameter formparam = new FormShowParameter();
        formparam.setFormId("bcm_crossdiminfo");
        formparam.setParentPageId(getView().getPageId());
        formparam.getOpenStyle().setShowType(ShowType.Modal);
        formparam.setCustomParam("showMessage", cellInfo.get("infoText").toString());
        getView().showForm(formparam);
    }


    /**
     * 联查拓展数据
     */
    public void linkExtData(){
        // Only a single selected cell is handled; any larger selection gets a tip.
        if(getSelectorStartRow()==getSpreadSelector().getEndRow() && getSpreadSelector().getStartCol() == getSpreadSelector().getEndCol()){
            Map<String, Object> cellInfo = getCellInfo();
            if (cellInfo == null)
                return;
            Long modelID = getModelId();
            @SuppressWarnings("unchecked")
            Map<String, String> selectCellDimMap = (Map<String, String>) cellInfo.get("dimNumber2MembNumber");
            // Adjustment processes look up data under a child entity derived from the current org
            // rather than the org itself.
            if (LinkExtDataUtil.processByAdj.contains(selectCellDimMap.get("Process"))) {
                Pair<Long, String> orgPair = getCurrentOrgInfo();
                selectCellDimMap.put(SysDimensionEnum.Entity.getNumber(),LinkExtDataUtil.parent2ChildEntity(modelID, orgPair.p1));
            }
            // EC and DC are both resolved to the entity's DC currency number before the ext data
            // lookup.
            if (selectCellDimMap.get(DimTypesEnum.CURRENCY.getNumber()).equalsIgnoreCase("EC") || selectCellDimMap.get(DimTypesEnum.CURRENCY.getNumber()).equalsIgnoreCase("DC")) {
                Pair<Long, String> orgPair = getCurrentOrgInfo();
                Pair<String, String> currencyPair = TransMemberUtil.transOrgAndCurbyOrgId(MemberReader.findModelNumberById(modelID), orgPair.p1, selectCellDimMap.get(DimTypesEnum.PROCESS.getNumber()), "DC", 0L, 0L);
                selectCellDimMap.put(SysDimensionEnum.Currency.getNumber(), currencyPair.p2);
            }
            String dimStr = LinkExtDataUtil.getTotalDimStr(selectCellDimMap, getModelId());
            // The list opens only when synced ext data exists for the full dimension string.
            if(LinkExtDataUtil.existExtData(dimStr, modelID)){
                ListShowParameter parameter = LinkExtDataUtil.getLinkExtDataParameter(modelID, selectCellDimMap, dimStr);
                getView().showForm(parameter);
            }else {
                getView().showTipNotification(ResManager.loadKDString("没有拓展数据同步记录。", "DataTracePlugin_18", "fi-bcm-formplugin", new Object[0]));
            }
        }else {
            getView().showTipNotification(ResManager.loadKDString("只支持单个单元格。", "DataTracePlugin_20", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Empty hook for subclasses.
     */
    protected void afterSwitchChangeValue(boolean isInBatch) {
    }

    private void cacheOrgNum() {
        // The first org number stored in the current thread stays; later calls do not replace it.
        if (!ThreadCache.exists("orgnum")) {
            ThreadCache.put("orgnum", getRealOrgInfo().p2);
        }
    }

    /**
     * 刷新数据后，清理无数据的浮动行列并转换日期类型单元格。
     */

    @Override
    protected void afterRefreshData() {

        // The base refresh runs first. Float cleanup then reshapes the sheet before date cells are
        // scanned.
        super.afterRefreshData();

        clearNoDataRC();
        convertDateTypeCell();
    }


    /***
     * 处理无数据的浮动行列
     */
    private void clearNoDataRC() {
        // Floating rows or columns that carry members but no values are cleaned only for dynamic
        // reports whose rows or columns hold ECP members; every other report is left as it is.
        if (DynamicUtils.isDynamicReport(getSpreadModel())) {
            if (DCQueryHelper.isECPInRC(getSpreadModel())) {
                // A value of 1 from isHorizon() means the float runs along columns, so columns are
                // deleted and inserted; any other value works on rows.
                boolean isDir = getSpreadModel().isHorizon()==1;
                Set<PositionInfo> areaManager = getSpreadModel().getAreaManager().getPostionInfoSet();
                List<PositionInfo> sortPositions = FloatLogicImpl.sortPositionInfo(areaManager, isDir);
                for (PositionInfo ps : sortPositions) {
                    List<BasePointInfo> pointInfos = FloatLogicImpl.sortBasePoint(ps.getBasePoints());
                    for (BasePointInfo basePointInfo : pointInfos) {
                        List<Integer> deledata = FloatLogicImpl.getHasMemNotValueRC(getSpreadModel(), ps, basePointInfo);
                        if (deledata.isEmpty()) {
                            continue;
                        }

                        // The rows or columns found empty are deleted first, and the same number
                        // are inserted again at the end of the dynamic range. If the report has 3
                        // empty rows, 3 rows are deleted and 3 are inserted at the range's Y end,
                        // so the base point keeps its count of rows.
                        AskExcuteInfo excuteinfo = isDir? new AskExcuteInfo(1, RowColExcuteEnum.DELETECOL, deledata):new AskExcuteInfo(0, RowColExcuteEnum.DELETEROW, deledata);
                        adjustSheetModelAndJs(excuteinfo);

                        // The range is read after the delete above has been applied to the sheet
                        // model.
                        RangeModel rangeModel = new RangeModel(basePointInfo.getDynaRange());

                        List<Integer> insertdata = new ArrayList<Integer>(deledata.size());
                        for(int i=0;i<deledata.size();i++) {
                            insertdata.add(basePointInfo.isDirectHoriz()?rangeModel.getX_end():rangeModel.getY_end());
                        }		//对于沿行展开花样就在行末尾，沿列就是列末尾
                        // The match info is built from the delete and put into the thread cache
                        // before the insert runs. Keep this step ahead of the insert.
                        ThreadCache.put("matchbaseinfowithrowcol", matchBasePositonWithOperationdata(isDir,excuteinfo));

                        AskExcuteInfo insertinfo = isDir? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, insertdata):new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertdata);
                        adjustSheetModelAndJs(insertinfo);
                    }
                }
                // The spread model is cached once, after every base point has been adjusted.
                cacheSpreadModel();
            }
        }

    }

    /**
     * Only data domain cells typed as dates are converted. Values whose text already contains
     * OADate are skipped. A value that fails to parse is left unchanged, because the exception is
     * swallowed.
     */
    private void convertDateTypeCell(){
        getEffectiveSheet().iteratorCells(cell->{
            if(cell.isMdDataDomain()){
                Object cellVlue = cell.getValue();
                DataTypeEnum cellDataType = getCellDataType(cell);
                if (cellVlue != null && DataTypeEnum.DATETP == cellDataType && !cellVlue.toString().contains("OADate")) {
                    try {
                        Date date = DateTimeUtils.parseStrDate(cellVlue.toString());
                        cellVlue = DateTimeUtils.convertToOADate(date);
                        cell.setValue(cellVlue);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * 根据当前报表的年和期间构建期间关联成员提供者
     */
    @Override
    protected PeriodRelaMembSupplier getPeriodRelaMembSupplier() {
        // Built from the report's current year and period numbers, not their ids.
        Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number");
        return new PeriodRelaMembSupplier(getModelNumber(), map.get(DimTypesEnum.YEAR).toString(), map.get(DimTypesEnum.PERIOD).toString());
    }

    private static class ClickOnFloatRecord {
        private Boolean ison=false;


    }

    /**
     * Links a float position and an optional base point to the rows or columns an operation
     * touched. It is serializable so it can be held in caches.
     */
    public static class MatchBaseInfo implements Serializable{
        private static final long serialVersionUID = 1L;
        private BasePointInfo basepoint;
        private PositionInfo positioninfo;

        //行列的集合 可能有单个，也可能有多个
        private List<Integer> rowOrcols=new ArrayList<>() ;
        //只有一个行或者列
        private boolean isOnlyOneRowCol=false;
        /**
         * The passed list replaces the default empty list as given. isOnlyOneRowCol stays false
         * until set.
         */
        public MatchBaseInfo( PositionInfo positioninfo, BasePointInfo basepoint,List<Integer>  rowOrcols){
            this.positioninfo=positioninfo;
            setBasepoint(basepoint);
            this.rowOrcols = rowOrcols;
        }

        /**
         * Used when no base point applies; the base point is left null.
         */
        public MatchBaseInfo( PositionInfo positioninfo,List<Integer>  rowOrcols){
            this.positioninfo=positioninfo;
            setBasepoint(null);
            this.rowOrcols = rowOrcols;
        }

        public PositionInfo getPositioninfo() {
            return positioninfo;
        }

        public void setPositioninfo(PositionInfo positioninfo) {
            this.positioninfo = positioninfo;
        }

        public BasePointInfo getBasepoint() {
            return basepoint;
        }

        public final void setBasepoint(BasePointInfo basepoint) {
            this.basepoint = basepoint;
        }

        public List<Integer> getRowOrcols() {
            return rowOrcols;
        }

        public void setRowOrcols(List<Integer> rowOrcols) {
            this.rowOrcols = rowOrcols;
        }

        public boolean isOnlyOneRowCol() {
            return isOnlyOneRowCol;
        }

        public void setOnlyOneRowCol(boolean isOnlyOneRowCol) {
            this.isOnlyOneRowCol = isOnlyOneRowCol;
        }

    }
}
