package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsCheckService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSheetService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class AnalyticsSolutionDataPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {
    /**
     * Dimensions left out when a default solution is built because the model has no stored one.
     */
    private static final List<String> doNotSaveDim = Collections.unmodifiableList(Arrays.asList("Account", "ChangeType"));

    /**
     * Reads only the top-left cell of the selection. Outside the data domain it shows a tip and
     * returns null, so callers must handle null. Each page dimension adds a line of the form
     * "dimName|memberNumber  memberName;". Entity members also get a parent-organization line.
     */
    private Map<String, Object> getCellInfo() {
        SpreadSelector selector = getSpreadSelector();
        int rowNumber = selector.getStartRow();
        int colNumber = selector.getStartCol();
        Sheet sheet = getEffectiveSheet();
        Cell cell = sheet.getCell(rowNumber, colNumber);
        if (!cell.isMdDataDomain()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据区域的单元格。", "AnalyticsSolutionDataPlugin_15", "fi-bcm-formplugin", new Object[0]));
            return null;
        } else {
            Map<String, String> dimNumber2MembNumber = new HashMap();
            StringBuilder info = new StringBuilder();
            for (Element e : this.getPage(this.getView()).findAreaBySign("pagedimpanel").getElementListList()) {
                DynamicObject mem = (DynamicObject) this.getValue(e.getSign());
                if (mem != null) {
                    DynamicObject dim = (DynamicObject) mem.get("dimension");
                    // Keyed by dimension number, so a second member of the same dimension would
                    // overwrite the first.
                    dimNumber2MembNumber.put(dim.getString("number"), mem.getString("number"));
                    info.append(dim.getString("name")).append("|").append(mem.getString("number")).append("  ").append(mem.getString("name")).append(";\n");
                    if ("bcm_entitymembertree".equalsIgnoreCase(dim.getString("membermodel"))) {
                        IDNumberTreeNode numberTreeNode = MemberReader.findMemberById(this.getModelId(), "bcm_entitymembertree", mem.getLong("id"));
                        // The parent line is skipped when the member is not found or its node id
                        // is -1.
                        if (numberTreeNode != null && numberTreeNode.getId() != -1L) {
                            IDNumberTreeNode parent = numberTreeNode.getParent();
                            if (parent != null) {
                                info.append(ResManager.loadKDString("上级组织|", "AnalyticsSolutionDataPlugin_16", "fi-bcm-formplugin", new Object[0])).append(parent.getNumber()).append("  ").append(parent.getName()).append(";\n");
                            }
                        }
                    }
                }
            }
            info.append(this.getSelectCellMessage(true, dimNumber2MembNumber, "|"));
            Map<String, Object> cellInfo = new HashMap();
            cellInfo.put("infoText", info);
            cellInfo.put("dimNumber2MembNumber", dimNumber2MembNumber);
            return cellInfo;
        }
    }

    /**
     * Marks the two header blocks as F7 cells. The left block covers rows from colDimSize up to
     * 2000 rows past the sheet's current row count, in columns below rowDimSize. The top block
     * covers rows below colDimSize, from rowDimSize up to 50 columns past the current column
     * count. Cells beyond the present sheet extent are therefore mapped too. With rowDimSize=2,
     * colDimSize=1 and 100 rows, the left block sends (2100-1)*2 = 4198 cells.
     */
    private void bindCellF7Mapping() {
        List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(this.getView(), this.getPageCache());
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(this.getView(), this.getPageCache());
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(this.getView(), this.getPageCache());
        // With no row or column dimensions there are no header cells to map.
        if (rowColDimNumberList.size() < 1) {
            return;
        }
        Sheet sheet = this.getEffectiveSheet();
        int maxRow = 2000;
        int maxCol = 50;
        Map<String, Object> features = new HashMap(16);
        List<Map<String, Object>> items = new ArrayList(10);
        for (int r = colDimSize; r < maxRow + sheet.getMaxRowCount(); ++r) {
            for (int c = 0; c < rowDimSize; ++c) {
                Map<String, Object> feature = new HashMap(16);
                feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), r);
                feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), c);
                items.add(feature);
            }
        }
        features.put(SpreadProperties.SetF7TypeCellMethod.CELL.k(), items);
        features.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), 0);
        features.put(SpreadProperties.SetF7TypeCellMethod.LOCKCLICKABLE.k(), true);
        SpreadClientInvoker.invokeSetF7TypeCellMethod(this.getClientViewProxy(), "report", features);
        Map<String, Object> features2 = new HashMap(16);
        List<Map<String, Object>> items2 = new ArrayList(10);
        for (int r = 0; r < colDimSize; ++r) {
            for (int c = rowDimSize; c < sheet.getMaxColumnCount() + maxCol; ++c) {
                Map<String, Object> feature = new HashMap(16);
                feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), r);
                feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), c);
                items2.add(feature);
            }
        }
        features2.put(SpreadProperties.SetF7TypeCellMethod.CELL.k(), items2);
        features2.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), 0);
        features2.put(SpreadProperties.SetF7TypeCellMethod.LOCKCLICKABLE.k(), true);
        SpreadClientInvoker.invokeSetF7TypeCellMethod(this.getClientViewProxy(), "report", features2);
    }

    public void spreadF7Click(int row, int col) {
        Pair<List<Integer>, List<Integer>> pair = this.getMoreRowOrMoreCol();
        // Cells in the rows or columns returned by getMoreRowOrMoreCol (p1 rows, p2 columns) open
        // no member picker.
        if (!((List) pair.p2).contains(col) && !((List) pair.p1).contains(row)) {
            String dimName = this.getDinNumberByCell(row, col);
            long modelId = this.getModelId();
            // The dimension number from the header cell is resolved only within the current model.
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and("number", "=", dimName);
            DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[]{filter});
            BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(), this.getModelId(), dimObj.getLong("id"), "cellf7callback", null, true);
            Map<String, Object> customParam = new HashMap(16);
            customParam.put("queryExchangeRate", "true");
            customParam.put("showCurrencyPC", "true");
            f7.setCustomData(customParam);
            f7.setCallBackClassName(this.getClass().getName());
            f7.setDisplayAllFyOrPeriodMemb(false);
            f7.click();
        }
    }

    /**
     * Maps a header cell to its dimension. Rows 0 to colDimSize-1 are column-header rows, and
     * columns 0 to rowDimSize-1 are row-header columns. The list holds the row dimensions first,
     * then the column dimensions. For example, with rowDimSize=2 and colDimSize=3, cell (4,1)
     * gives index 1 and cell (1,5) gives index 2+1=3.
     */
    private String getDinNumberByCell(int row, int col) {
        List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(this.getView(), this.getPageCache());
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(this.getView(), this.getPageCache());
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(this.getView(), this.getPageCache());
        String dimNumber;
        if (row >= colDimSize) {
            // 属于行维度
            dimNumber = rowColDimNumberList.get(col);
        } else {
            // 属于列维度
            dimNumber = rowColDimNumberList.get(rowDimSize + row);
        }
        return dimNumber;
    }

    /**
     * Same cell-to-index mapping as getDinNumberByCell, applied to the name list, so both lists
     * must keep the same order.
     */
    private String getDinNameByCell(int row, int col) {
        List<String> rowColDimNameList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNameList(this.getView(), this.getPageCache());
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(this.getView(), this.getPageCache());
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(this.getView(), this.getPageCache());
        String dimName;
        if (row >= colDimSize) {
            // 属于行维度
            dimName = rowColDimNameList.get(col);
        } else {
            // 属于列维度
            dimName = rowColDimNameList.get(rowDimSize + row);
        }
        return dimName;
    }

    public void spreadF7LookUpData(LookUpDataArgs args) {
        String dimName = this.getDinNumberByCell(args.getR(), args.getC());
        long modelId = this.getModelId();
        QFilter qFilter = new QFilter("model", "=", modelId);
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dimName);
        // The lookup entity comes from the dimension number of the header cell, and results are
        // limited to the current model.
        SpreadUtils.spreadF7lookUpData(this.getClientViewProxy(), "report", entity, args, qFilter);
    }

    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        Sheet sheet = this.getEffectiveSheet();
        String dimName = this.getDinNumberByCell(arg.getR(), arg.getC());
        long modelId = this.getModelId();
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(this.getView(), this.getPageCache());
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(this.getView(), this.getPageCache());
        boolean isRow = arg.getR() > colDimSize;
        long memberId = arg.getId();
        // The picked member is written to the cell before the row/column dimension check runs on
        // the updated sheet.
        this.showF7CellValue(modelId, arg.getR(), arg.getC(), sheet, colDimSize, memberId, dimName, isRow);
        AnalyticsCheckService.getCheckService().checkRowColDimension(this.getPageCache(), sheet, isRow, arg.getR(), arg.getC(), rowDimSize, colDimSize);
    }

    /**
     * Order matters here. The row/column dimension list must be cached before bindCellF7Mapping,
     * which reads it. The page dimensions are built after dealNewDim has adjusted the three sorted
     * collections.
     */
    private void buildAllData() {
        this.showLoading();
        // 初始化表格节点
        SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), "report", this.getInitSpreadJson());
        DynamicObject so = AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionDynamicObject(this.getView(), this.getPageCache());
        DynamicObjectCollection pageDimList = so.getDynamicObjectCollection("pagedim");
        DynamicObjectCollection rowDimList = so.getDynamicObjectCollection("rowdim");
        DynamicObjectCollection colDimList = so.getDynamicObjectCollection("coldim");
        // Sorting by the stored order indexes fixes the order that buildRowColDimNumberList
        // records, which the index mapping in getDinNumberByCell depends on.
        pageDimList.sort(SearchHelper.getCompareMethod("orderindex_id"));
        rowDimList.sort(SearchHelper.getCompareMethod("roworderindex_id"));
        colDimList.sort(SearchHelper.getCompareMethod("colorderindex_id"));
        long modelId = this.getModelId();
        this.getModel().setValue("solutionname", so.getString("solutionname"));
        SearchHelper.dealNewDim(pageDimList, rowDimList, colDimList, modelId);
        // 页签维度
        this.buildPageDim(pageDimList, modelId);
        // 构建全局的维度名称与维度成员数组
        AnalyticsDimMemService.getAnalyticsDimMemService().buildRowColDimNumberList(this.getPageCache(), rowDimList, colDimList);
        // 构建spread表格节点
        this.buildSpreadAndData(rowDimList, colDimList, modelId);
        // 绑定单元格维度成员映射关系
        this.bindCellF7Mapping();
        this.hideLoading();
    }

    /**
     * 初始化参数
     */
    private void initParam() {
        String solutionSerial = (String) getFormCustomParam("solutionSerial");
        if (StringUtils.isEmpty(solutionSerial)) {
            long modelId = this.getModelId();
            QFilter qfilter = new QFilter("model", "=", modelId);
            qfilter.and("turnstatus", "=", '1');
            qfilter.and("scope", "=", '0');
            DynamicObject obj = BusinessDataServiceHelper.loadSingle("bcm_analyticssoluentry", "id", new QFilter[]{qfilter});
            if (obj == null) {
                DynamicObject newObj = AnalyticsSolutionService.getAnalyticsSolutionService().getDefaultSolution(this.getView(), modelId, doNotSaveDim);
                solutionSerial = toByteSerialized(newObj);
                SearchHelper.setObjectCache(this.getView(), "solutionId", null);
            } else {
                Long solutionId = obj.getLong("id");
                SearchHelper.setObjectCache(this.getView(), "solutionId", solutionId);
                DynamicObject solution = BusinessDataServiceHelper.loadSingle(solutionId, "bcm_analyticssoluentry");
                solutionSerial = toByteSerialized(solution);
            }
        }
        AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(this.getPageCache(), solutionSerial);
        // 设置数值单位
        this.getEffectiveSheet().putUserObject("dataunit", 0);
    }

    /**
     * 货币缓存到界面
     */
    private void putOrgCurrencyMapToCache(Map<Long, String> orgCurrencyMap) {
        if (orgCurrencyMap.isEmpty()) {
            return;
        }
        this.getView().getPageCache().put("orgCurrencyMap", toByteSerialized(orgCurrencyMap));
    }

    /**
     * When nothing is cached, a new empty map is returned rather than null.
     */
    private Map<Long, String> getOrgCurrencyMapFromCache() {
        String orgCurrencyMapSerial = this.getView().getPageCache().get("orgCurrencyMap");
        if (orgCurrencyMapSerial != null) {
            return (Map) deSerializedBytes(orgCurrencyMapSerial);
        }
        return new HashMap(16);
    }

    /**
     * 构建页签维度
     */
    private void buildPageDim(DynamicObjectCollection pageDimList, long modelId) {
        List<String> dimNumberList = new ArrayList(10);
        Page oldPage = this.getPage(this.getView());
        if (oldPage != null) {
            // Clears the values bound to the previous page before the new page replaces it.
            oldPage.clearOldValue(this);
        }
        Page page = new Page();
        String areaPanel = "pagedimpanel";
        Area area = new Area(areaPanel);
        Style sl = SearchHelper.getStyleForData();
        for (DynamicObject obj : pageDimList) {
            DynamicObject dim = obj.getDynamicObject("dimid");
            // Entries whose dimension no longer resolves are skipped and get no panel element.
            if (dim == null) {
                continue;
            }
            String number = dim.getString("number");
            dimNumberList.add(number);
            BaseEditElement f7 = new BaseEditElement(dim.getString("name"), number.toLowerCase(Locale.ENGLISH), DimEntityNumEnum.getEntieyNumByNumber(number));
            String mem = obj.getString("menberid");
            // menberid is a comma-separated member id list. "12,34" gives ["12","34"], while an
            // empty string gives [""].
            String[] memList = mem.split(",");
            f7.addUserObject("id", dim.getLong("id"));
            f7.addUserObject("memList", memList);
            f7.setWidth(new LocaleString("150px"));
            f7.setDisplayProp("number,name");
            f7.setShowLabel(false);
            f7.setFieldTextAlign("left");
            f7.setStyle(sl);
            f7.setFontSize(12);
            area.addElement(f7);
        }
        page.addArea(area);
        this.getModel().getDataEntity(true);
        // The page must be set before setPageDimValue and registerTreeF7, since both read it back
        // through getPage.
        this.setPage(this.getView(), page);
        page.updatePage(this.getView());
        this.setPageDimValue();
        this.getView().updateView();
        this.registerTreeF7();
        SearchHelper.setObjectCache(this.getView(), "dimNumberList", dimNumberList);
    }

    private void setPageDimValue() {
        for (Element e : this.getPage(this.getView()).findAreaBySign("pagedimpanel").getElementListList()) {
            String[] memList = (String[]) e.getUserObject("memList");
            // Only the first member id is used as the initial value. An empty first entry leaves
            // the field unset.
            if (memList[0].length() > 0) {
                setValue(e.getSign(), Long.valueOf(memList[0]));
            }
        }
    }

    /**
     * Every page-dimension field is registered as a single-member F7 of type ROOT.
     */
    private void registerTreeF7() {
        Map<String, SingleF7TypeEnum> map = new HashMap(16);
        List<String> f7List = new ArrayList(10);

        for (Element ele : this.getPage(this.getView()).findAreaBySign("pagedimpanel").getElementListList()) {
            f7List.add(ele.getSign());
        }

        this.asMapF7toType(f7List, SingleF7TypeEnum.ROOT, map);
        this.initSingleMemberF7(map);
    }

    /**
     * 创建spread表格节点
     */
    private void buildSpreadAndData(DynamicObjectCollection rowDimList, DynamicObjectCollection colDimList, long modelId) {
        int rowDimSize = rowDimList.size();
        int colDimSize = colDimList.size();
        Sheet sheet = this.getEffectiveSheet();
        List<Map<String, Object>> cellValues = new ArrayList(10);
        SearchHelper.clearSheet(sheet, "report", this.getClientViewProxy());
        SearchHelper.setSheetBackColor(this.getClientViewProxy(), "report", "#FFFFFF", "#000000");
        int rowSize = this.buildTableLeft(rowDimList, colDimSize, sheet, cellValues, "rowdimid", "rowmenberid", modelId);
        // If either header block is empty, the method returns here after the sheet has been
        // cleared. No values, menus, sizing or data load are applied.
        if (rowSize == 0) {
            return;
        }
        int colSize = this.buildTableTop(colDimList, rowDimSize, sheet, cellValues, "columndimid", "columnmenberid", modelId);
        if (colSize == 0) {
            return;
        }
        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", Lists.newArrayList(cellValues));
        SpreadClientInvoker.invokeCloseToolBar(this.getClientViewProxy(), "report");
        SpreadClientInvoker.invokeLockOrHideSpreadMenuItems(this.getClientViewProxy(), "report");
        SpreadClientInvoker.invokeLockSwitchViewAndUploadFile(this.getClientViewProxy(), "report");
        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
        // The calculation and merge menu items are added only in the HW app and only with the
        // matching operation permission on bcm_mergecontrol.
        if (ConfigServiceHelper.isHwApp()) {
            if (this.checkOperationPermission("bcm_mergecontrol", "4730fc9f000025ae")) {
                spreadEasyInvoker.addContextMenuItem("execcalculate", ResManager.loadKDString("报表计算", "AnalyticsSolutionDataPlugin_17", "fi-bcm-formplugin", new Object[0]),
                        new String[]{"viewport"});
            }
            if (this.checkOperationPermission("bcm_mergecontrol", "13X5UC=DY6XF")) {
                spreadEasyInvoker.addContextMenuItem("onekeymerge", ResManager.loadKDString("智能合并", "AnalyticsSolutionDataPlugin_18", "fi-bcm-formplugin", new Object[0]),
                        new String[]{"viewport"});
            }
        }
        spreadEasyInvoker.addContextMenuItem("openDataTrace", ResManager.loadKDString("联查", "AnalyticsSolutionDataPlugin_19", "fi-bcm-formplugin", new Object[0]),
                new String[]{"viewport"});
        if (this.isCM()) {
            spreadEasyInvoker.addContextMenuItem("openExtDataTrace", ResManager.loadKDString("联查拓展数据", "AnalyticsSolutionDataPlugin_48", "fi-bcm-formplugin", new Object[0]),
                    new String[]{"viewport"});
        }
        spreadEasyInvoker.addContextMenuItem("unfoldAllDescendants", ResManager.loadKDString("展开所有下级", "AnalyticsSolutionDataPlugin_20", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
        spreadEasyInvoker.addContextMenuItem("fetchCellInfo", ResManager.loadKDString("维度信息", "AnalyticsSolutionDataPlugin_21", "fi-bcm-formplugin", new Object[0]),
                new String[]{"viewport"});
        this.setSpreadInitValue(sheet);
        SearchHelper.setRowsHeight(this.getClientViewProxy(), "report", colDimSize, 34);
        SearchHelper.setRowsHeight(this.getClientViewProxy(), "report", colDimSize + 1, sheet.getMaxRowCount(), 18);
        // Merges the top-left corner where the row-header columns and column-header rows meet.
        SearchHelper.mergeLeftTop(this.getClientViewProxy(), "report", 0, 0, colDimSize, rowDimSize);
        AnalyticsSheetService.getService().setColumnWidth(this.getClientViewProxy(), "report", this.getView(), this.getPageCache(), sheet);
        AnalyticsSheetService.getService().setFrozen(this.getClientViewProxy(), "report", this.getView(), this.getPageCache());
        AnalyticsSheetService.getService().lockTableHead(this.getClientViewProxy(), "report", 0, 0, rowSize, rowDimSize);
        // colSize counts the row-header columns too, so the top header width passed here is
        // colSize minus rowDimSize. For example, colSize 8 with rowDimSize 2 gives 6 columns
        // starting at column 2.
        AnalyticsSheetService.getService().lockTableHead(this.getClientViewProxy(), "report", 0, rowDimSize, colDimSize, colSize - rowDimSize);
        AnalyticsSheetService.getService().setTableHeadDisplay(this.getClientViewProxy(), "report", this.getView(), this.getPageCache(), sheet, true);
        AnalyticsSheetService.getService().setTableHeadAutoWordWrap(this.getClientViewProxy(), "report", this.getView(), this.getPageCache(), sheet);
        this.buildOrgCurrencyMap(sheet);
        this.loadSpreadData(sheet, true);
    }
}
