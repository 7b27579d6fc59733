package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.model.StatusBarModel;

public class AnalyticsSolutionDataPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {

    private boolean unNumTip = false;
    private boolean isDoubleClick;
    private boolean isModified;

    private List<IDNumberTreeNode> getSonDataBySelectRow(Cell cell, int colNumber, boolean isShowRow) {

        // The cell must carry a numeric "id" user object, or the unboxing fails.
        long memberId = (long) cell.getUserObject("id");

        List<String> rowColDimNumberList = AnalyticsDimMemService
                .getAnalyticsDimMemService().getRowColDimNumberList(getView(), getPageCache());
        String dimNum = rowColDimNumberList.get(colNumber);
        IDNumberTreeNode node = MemberReader
                .findMemberById(getModelId(), DimEntityNumEnum.getEntieyNumByNumber(dimNum), memberId);
        // If the member found by id has no children, it is looked up again by its number from
        // "selfDimMem", and that node's children are used.
        if (node.getChildren().isEmpty()) {
            String modelNum = MemberReader.findModelNumberById(getModelId());
            String dimMenNum = cell.getUserObject("selfDimMem").toString();
            node = MemberReader.findMemberByNumber(modelNum, dimNum, dimMenNum);
        }
        List<IDNumberTreeNode> childs = node.getChildren();
        List<IDNumberTreeNode> allchilds = node.getAllChildren();

        // The named year, period and rate-entity members are dropped from both lists, and so are
        // entities whose ids come back from getDisableOrg.
        if (DimTypesEnum.YEAR.getNumber().equals(dimNum)) {
            childs = childs.stream()
                    .filter(child -> !StringUtil.equals(child.getNumber(), "LastYear") && !StringUtil.equals(child.getNumber(), "CurrentYear"))
                    .collect(Collectors.toList());
            allchilds = allchilds.stream()
                    .filter(child -> !StringUtil.equals(child.getNumber(), "LastYear") && !StringUtil.equals(child.getNumber(), "CurrentYear"))
                    .collect(Collectors.toList());
        } else if (DimTypesEnum.PERIOD.getNumber().equals(dimNum)) {
            childs = childs.stream()
                    .filter(child -> !StringUtil.equals(child.getNumber(), "LastPeriod") && !StringUtil.equals(child.getNumber(), "CurrentPeriod"))
                    .collect(Collectors.toList());
            allchilds = allchilds.stream()
                    .filter(child -> !StringUtil.equals(child.getNumber(), "LastPeriod") && !StringUtil.equals(child.getNumber(), "CurrentPeriod"))
                    .collect(Collectors.toList());
        } else if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
            List<Long> idList = AnalyticsDimMemService.getAnalyticsDimMemService().getDisableOrg(getView(), getPageCache(), getModelId(), null);
            childs = childs.stream().filter(n -> !StringUtil.equals(n.getNumber(), "RateEntity") && !idList.contains(n.getId())).collect(Collectors.toList());
            allchilds = allchilds.stream().filter(n -> !StringUtil.equals(n.getNumber(), "RateEntity") && !idList.contains(n.getId())).collect(Collectors.toList());
        }
        // Only the list that is returned is sorted. The full descendant list is used just for its
        // count.
        childs.sort(Comparator.comparingInt(IDNumberTreeNode::getdSeq));
        // A double-click returns one batch of children. Otherwise openCount records every
        // descendant and no batch marker is touched.
        if (isDoubleClick) {
            childs = filterThresholdChilds(cell, isShowRow, childs);
        } else {
            cell.setUserObject("openCount", allchilds.size());
        }

        return childs;
    }

    // Expands the children in batches so the sheet stays around 20000 cells; the position reached is kept on the cell
    private List<IDNumberTreeNode> filterThresholdChilds(Cell cell, boolean isShowRow, List<IDNumberTreeNode> childs) {
        Sheet sheet = getEffectiveSheet();
        AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
        // Each inserted row spans every column and each inserted column spans every row, so that
        // extent is the cost per child.
        int exitRowOrColSize = isShowRow ? sheet.getMaxColumnCount() : sheet.getMaxRowCount();
        int row = (int) cell.getUserObject("solution_currentcell", 0);
        // One batch is 20000 divided by the cells each child occupies. With 37 columns per
        // inserted row, a batch is 540 children.
        int size = (int) Math.floor(20000 / exitRowOrColSize);
        // A sheet wider or taller than 20000 gives 0 here, so at least one child is always taken.
        if (size == 0) {
            size = 1;
        }
        boolean isFirst = row == 0;
        int count = row;
        int rowNum = cell.getRow();
        int colNum = cell.getCol();
        List<IDNumberTreeNode> nodeList = new ArrayList<>(16);
        int start = row;
        // The stored position is one past the next child to show, so start steps back by one. A
        // stored 541 resumes at index 540.
        if (row != 0) {
            start = row - 1;
        }
        if (childs.size() > start + size) {
            for (int i = start; i < start + size; i++) {
                nodeList.add(childs.get(i));
            }
            childs = nodeList;
            // The first batch stores size + 1 rather than size, so a stored 0 can only mean that
            // no expansion is in progress. After batches of 540, the stored values run 541, 1081,
            // and so on.
            count = isFirst ? childs.size() + 1 : count + childs.size();
            cell.setUserObject("solution_currentcell", count);
        } else {
            // The last batch drops the marker, so the next double-click starts again from the
            // first child.
            cell.removeUserObject("solution_currentcell");
            count = childs.size();
            if (!isFirst) {
                for (int i = start; i < count; i++) {
                    nodeList.add(childs.get(i));
                }
                childs = nodeList;
            }
        }
        if (isFirst) {
            cell.setUserObject("openCount", count);
        } else if (isShowRow) {
            sheet.getCell(rowNum - row, colNum).setUserObject("openCount", count);
        } else {
            sheet.getCell(rowNum, colNum - row).setUserObject("openCount", count);
        }
        return childs;
    }

    private List<IDNumberTreeNode>[] getInsertDimMemberInfo(int colNumber, Cell cell, Sheet sheet) {
        List<IDNumberTreeNode> col = getSonDataBySelectRow(cell, colNumber, true);
        // Returns null when there is nothing to expand, so callers have to check for it.
        if (col.size() < 1) {
            return null;
        }
        DynamicObject so = AnalyticsSolutionService.getAnalyticsSolutionService()
                .getAnalyticsSolutionDynamicObject(getView(), getPageCache());
        DynamicObjectCollection rowDimList = so.getDynamicObjectCollection("rowdim");
        // The row dimensions are ordered by roworderindex_id so that array index i matches sheet
        // column i.
        Collections.sort(rowDimList, SearchHelper.getCompareMethod("roworderindex_id"));
        List<IDNumberTreeNode>[] result = new List[rowDimList.size()];
        boolean isleaf = col.size() > 1;
        for (int i = 0; i < result.length; i++) {
            // Only the clicked column receives the children. Every other column keeps a single
            // member for the new rows.
            if (i == cell.getCol()) {
                result[i] = col;
            } else {
                DynamicObject dimObj = (DynamicObject) rowDimList.get(i);
                DynamicObject dim = dimObj.getDynamicObject("rowdimid");
                // With openFirstOrg set, the process dimension is pinned to "Rpt" only when
                // exactly one child is inserted, while audittrail is always pinned to "ATTotal".
                if (getFormCustomParam("openFirstOrg") != null && "process".equalsIgnoreCase(dim.getString("number")) && !isleaf) {
                    IDNumberTreeNode node = MemberReader.findProcessMemberByNum(getModelNumber(), "Rpt");
                    if (node != null) {
                        result[i] = Collections.singletonList(node);
                    }
                } else if (getFormCustomParam("openFirstOrg") != null && "audittrail".equalsIgnoreCase(dim.getString("number"))) {
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.AUDITTRIAL.getNumber(), "ATTotal");
                    if (node != null) {
                        result[i] = Collections.singletonList(node);
                    }
                } else {
                    // Other columns reuse the member of the same row. If that member is not found,
                    // the slot stays null.
                    Cell tempCell = sheet.getCell(cell.getRow(), i);
                    IDNumberTreeNode node = MemberReader
                            .findMemberById(getModelId(), DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number")), (Long) tempCell.getUserObject("id"));
                    if (node != null) {
                        result[i] = Collections.singletonList(node);
                    }
                }
            }
        }
        return result;
    }


    private void setNewRowDataCellStatus(int rowNumber, int rowDimSize, int colDimSize, Sheet sheet, List<Map<String, Object>> cellValues, int insertCount) {
        for (int i = rowNumber; i < rowNumber + insertCount; i++) {
            for (int j = rowDimSize; j < sheet.getMaxColumnCount(); j++) {
                Cell rowCell = sheet.getCell(i, rowDimSize - 1);
                Cell colCell = sheet.getCell(colDimSize - 1, j);
                Cell dataCell = sheet.getCell(i, j);
                // A data cell's key is the row member from the last row-dimension column joined
                // with the column member from the last header row, as "rowMember,colMember".
                if (rowCell.getUserObject("dimMember") != null && colCell.getUserObject("dimMember") != null) {
                    dataCell.setUserObject("dimMember", rowCell.getUserObject("dimMember") + "," + colCell.getUserObject("dimMember"));
                }
            }
        }
        // Styles are cleared only for the inserted rows and only over the data columns.
        SearchHelper.clearCellsStyle(getClientViewProxy(), "report", rowNumber, rowDimSize, insertCount, sheet.getMaxColumnCount() - rowDimSize);
    }

    private void setNewColDataCellStatus(int colNumber, int rowDimSize, int colDimSize, Sheet sheet, int insertCount) {
        for (int i = colDimSize; i < sheet.getMaxRowCount(); i++) {
            for (int j = colNumber; j < colNumber + insertCount; j++) {
                Cell rowCell = sheet.getCell(i, rowDimSize - 1);
                Cell colCell = sheet.getCell(colDimSize - 1, j);
                Cell dataCell = sheet.getCell(i, j);
                if (rowCell.getUserObject("dimMember") != null && colCell.getUserObject("dimMember") != null) {
                    dataCell.setUserObject("dimMember", rowCell.getUserObject("dimMember") + "," + colCell.getUserObject("dimMember"));
                }
            }
        }
        // Styles are cleared over all data rows, but only for the inserted columns.
        SearchHelper.clearCellsStyle(getClientViewProxy(), "report", colDimSize, colNumber, sheet.getMaxRowCount() - colDimSize, insertCount);
    }

    private void setNewRowDim(int rowNumber, int colNumber, Sheet sheet, Cell cell, List<IDNumberTreeNode>[] dimAndMember, List<Map<String, Object>> cellValues) {
        // The row count comes from the last selection, cached in the CELL_SELECT listener, so that
        // listener must have run first.
        int jumpCount = (int) SearchHelper.getObjectCache(getView(), "cellSelectRow");
        buildTableHead(dimAndMember, jumpCount + rowNumber, sheet, cellValues, false, 0, (String) cell.getUserObject("cellFlag"), null, cell);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        initSpreadListener();
        this.addClickListeners("btn_hide", "btn_float");
    }

    @Override
    protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
        super.initBasedataEditSingleMemberF7(f7Key, f7);
        Map<String, Object> customParam = new HashMap<>(16);
        customParam.put("queryExchangeRate", "true");
        customParam.put("showCurrencyPC", "true");
        customParam.put("from", "DimDesignerControlPlugin");
        f7.setCustomData(customParam);
    }

    private long getMemberIdByName(String dimName, String dimMemberName) {
        String showType = getModel().getValue("showtype").toString();
        QFilter qFilter = new QFilter("model", "=", getModelId());
        if ("btn_number".equalsIgnoreCase(showType)) {
            String trimDimMemberNumber = dimMemberName.trim();
            // Tree cells show a three-character expand or collapse prefix, and it has to be
            // stripped before the lookup.
            if (trimDimMemberNumber.startsWith("+  ") || trimDimMemberNumber.startsWith("-  ")) {
                trimDimMemberNumber = trimDimMemberNumber.substring(3);
            }
            qFilter.and("number", "=", trimDimMemberNumber.trim());
        } else if ("btn_numname".equalsIgnoreCase(showType)) {
            String trimDimMemberNumber = dimMemberName.trim();
            int index = dimMemberName.lastIndexOf(' ');
            if (trimDimMemberNumber.startsWith("+  ") || trimDimMemberNumber.startsWith("-  ")) {
                trimDimMemberNumber = trimDimMemberNumber.substring(3, index);
            } else if (index > 0) {
                trimDimMemberNumber = trimDimMemberNumber.substring(0, index);
            }
            qFilter.and("number", "=", trimDimMemberNumber.trim());
        } else {
            String trimDimMemberName = dimMemberName.trim();
            if (trimDimMemberName.startsWith("+  ") || trimDimMemberName.startsWith("-  ")) {
                trimDimMemberName = trimDimMemberName.substring(3);
            }
            qFilter.and("name", "=", trimDimMemberName.trim());
        }
        // Returns 0 when no member matches. Callers treat only positive ids as found.
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dimName);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(entity, new QFilter[]{qFilter});
        if (dynamicObject != null) {
            return (long) dynamicObject.getLong("id");
        }
        return 0;
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btn_hide": {
                this.getView().setVisible(Boolean.FALSE, new String[]{"designerpanel"});
                // The cache key is removed before the child view is closed, so a repeated click
                // does not try to close the designer twice.
                if (null != getPageCache().get("designer")) {
                    String pageId = getPageCache().get("designer");
                    getPageCache().remove("designer");
                    IFormView childFormView = this.getView().getView(pageId);
                    childFormView.close();
                    // The close only reaches the client once the child's actions are sent.
                    getView().sendFormAction(childFormView);
                }
                showPageDim(false);
                break;
            }
            case "btn_float": {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setCustomParam("model", getModelId());
                showParameter.setCustomParam("modelNumber", getModelNumber());
                showParameter.setFormId("bcm_analyticsdimdesign");
                showParameter.setCloseCallBack(new CloseCallBack(this, "dimcfgcallback"));
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                // The designer opens floating at a height of 500px, and then the embedded designer
                // panel is hidden and closed.
                FormConfig formConfig = FormMetadataCache.getFormConfig("bcm_analyticsdimdesign");
                formConfig.setHeight(new LocaleString("500px"));
                showParameter.setFormConfig(formConfig);
                String pageId = getPageIdAndCache(this.getPageCache(), "bcm_analyticsdimdesign");
                showParameter.setPageId(pageId);
                showParameter.setCaption(ResManager.loadKDString("设计器", "AnalyticsSolutionDataPlugin_28", "fi-bcm-formplugin", new Object[0]));
                this.getView().showForm(showParameter);
                this.getView().setVisible(Boolean.FALSE, new String[]{"designerpanel"});
                if (null != getPageCache().get("designer")) {
                    String designPageId = getPageCache().get("designer");
                    getPageCache().remove("designer");
                    // Here the child view is looked up through the main view, not through this
                    // view.
                    IFormView childFormView = this.getView().getMainView().getView(designPageId);
                    childFormView.close();
                    getView().sendFormAction(childFormView);
                }
                break;
            }
            default:
                break;
        }
    }

    private void initSpreadListener() {
        registerBeforeEvent(EventConstant.ActionName.CELL_SELECT, e -> {
            SpreadPostDataInfo selectCell = (SpreadPostDataInfo) e.getSource();
            // This caches the number of selected rows, which setNewRowDim later uses as its insert
            // offset.
            SearchHelper.setObjectCache(getView(), "cellSelectRow", selectCell.getSelRows().size());
            setReportStatusBar();
        });
        registerBeforeEvent(EventConstant.ActionName.UPDATE_VALUE, e -> {
            Cell cell = (Cell) e.getSource();
            // Cells in the data domain accept only numbers or an empty value.
            if (cell.isMdDataDomain()) {
                Variant val = new Variant((Object) e.getParam());
                if (!val.isNull() && !val.isNumber()) { //不支持填入文本内容
                    e.setCancel(true);
                    cell.setValue(null);
                    // The edit is cancelled, and a null is also pushed to the client so the typed
                    // text disappears from the grid.
                    mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
                    // The tip is shown only once for the life of this plugin instance.
                    if (!unNumTip) {
                        unNumTip = true;
                        String message = ResManager.loadKDString("不支持填入非数值内容!", "AnalyticsSolutionDataPlugin_29", "fi-bcm-formplugin", new Object[0]);
                        getView().showTipNotification(message);
                    }
                }
            }
        });
        registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, (event -> {
            Cell cell = (Cell) event.getSource();
            Object value = cell.getValue();
            if (value != null) {
                int row = cell.getRow();
                int col = cell.getCol();
                int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
                int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
                Sheet sheet = getEffectiveSheet();
                boolean isRow = true;
                boolean isRowOrColDim;
                // Rows below the column headers in the row-dimension columns are row members.
                // Columns right of the row dimensions in the header rows are column members.
                // Everything else is data.
                if (colDimSize <= row && col < rowDimSize) {
                    // 编辑维度行
                    isRowOrColDim = true;
                } else if (rowDimSize <= col && row < colDimSize) {
                    // 编辑维度列
                    isRow = false;
                    isRowOrColDim = true;
                } else {
                    isRowOrColDim = false;
                }
                if (isRowOrColDim) {
                    String dimName = getDinNumberByCell(row, col);
                    // Typed header text is resolved to a member. A known member refills the cell
                    // through the F7 path and re-caches the spread model.
                    long memberId = getMemberIdByName(dimName, value.toString());
                    if (memberId > 0) {
                        showF7CellValue(getModelId(), row, col, sheet, colDimSize, memberId, dimName, isRow);
                        cacheSpreadModel();
                    } else {
                        getView().showTipNotification(ResManager.loadKDString("当前维度成员不存在。", "AnalyticsSolutionDataPlugin_30", "fi-bcm-formplugin", new Object[0]));
                    }
                }
            }
            // Every edit to a data cell is recorded under its "row,col" key, even when it is
            // cleared. Only real value changes raise the modified flag.
            if (isDataCell(cell.getRow(), cell.getCol())) {
                if (cell.isChangeVal()) {
                    isModified = true;
                }
                Map<String, Object> updateMap = getUpdateMapFromCache();
                updateMap.put(cell.getRow() + "," + cell.getCol(), cell.getValue());
                SearchHelper.setObjectCache(getView(), "updateDataMap", updateMap);
            }
        }));
    }

    @Override
    public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
        super.afterSpreadEventHandle(actionName);
        // Once set, the flag is pushed to the designer page after each spread event.
        if (isModified) {
            setModified(true);
        }
    }

    private void setModified(boolean isModified) {
        this.cacheTrueOrFalseFlag("is_modify", isModified);
        // The designer page is told about the modified state so both pages agree.
        CommandParam commandParam = new CommandParam("bcm_analyticssolutiondata", "bcm_analyticsdimdesign", "setModified", isModified);
        sendMsg(this.getView(), commandParam);
    }

    private boolean isModified() {
        boolean canSaveData = ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM008");
        // Pending changes count only when model parameter CM008 is enabled.
        return canSaveData && isTrueFlagInCache("is_modify");
    }

    private void setReportStatusBar() {
        StatusBarModel statusBarModel = new StatusBarModel();
        statusBarModel.setCellNameStr(getSelectCellMessage(false, null, ":"));
        SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), "report", statusBarModel);
    }
}
