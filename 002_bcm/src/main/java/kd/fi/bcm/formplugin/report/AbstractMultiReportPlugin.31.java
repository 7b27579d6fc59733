package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConvertSchemeServiceHelper;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.model.StatusBarModel;

/**
 * bcm多页签报表抽象插件
 *
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab,
        BeforeF7SelectListener {

    // 效率优化,数据类型整表缓存
    private HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);

    @Override
    public void insertRank(int start, int num, String range, boolean isCol) { // true=col
        List<Integer> insertdata = new ArrayList<>();
        boolean ischeck = true;
        if (StringUtils.isNotEmpty(range)) {
            int beginindex = isCol ? ExcelUtils.pos2X(range.split(":")[0]) : ExcelUtils.pos2Y(range.split(":")[0]);
            int endindex = isCol ? ExcelUtils.pos2X(range.split(":")[1]) : ExcelUtils.pos2Y(range.split(":")[1]);
            // Only the part of the insertion past the range end is added. Example: start 5, a
            // range ending at 7 and num 4 give num 2; when the range ends before start, num is
            // kept as given.
            num = endindex < start ? num : num - (endindex - start);
            // An insert at either edge of the range puts the edge position into the thread cache
            // for matching base positions and turns off the check on the main insert.
            if (start == beginindex || start == endindex) {
                List<Integer> tem = new ArrayList<>();
                tem.add(start);
                // At the range's first row or column the new lines go after it, so the edge itself
                // keeps its place.
                if (start == beginindex)
                    start++;
                AskExcuteInfo excuteinfo = isCol ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, tem)
                        : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, tem);
                ThreadCache.put("matchbaseinfowithrowcol", matchBasePositonWithOperationdata(isCol,
                        excuteinfo));
                ischeck = false;
            }
        }
        // Every entry is the same index because each insert shifts later lines on; num copies of
        // start insert num lines there.
        if (num > 0) {
            for (int i = 0; i < num; i++) {
                insertdata.add(start);
            }
        }
        AskExcuteInfo excuteinfo = isCol ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, insertdata)
                : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertdata);
        excuteinfo.setCheck(ischeck);
        excuteinfo.setCon(true);
        if (StringUtils.isNotEmpty(range))
            adjustInsertIndex(excuteinfo, range);
        // Two or more identical indexes collapse into one batch entry of first index and count,
        // and the plain list is emptied so the lines are not applied twice.
        if (excuteinfo.getOperationdata().size() > 1) {
            AskExcuteInfo.BatchOperationList batch = new AskExcuteInfo.BatchOperationList();
            batch.addBatchOperationInfo((Integer) excuteinfo.getOperationdata().get(0), excuteinfo.getOperationdata().size());
            excuteinfo.getOperationdata().clear();
            excuteinfo.setBatchOperateData(batch);
        }
        // The sheet is adjusted before the position info, and both read the same operation data.
        SpreadDataModel.adjustSheet(excuteinfo, getSpreadModel());
        adjustPositonInfo(excuteinfo);
    }

    @Override
    public void deleteRank(int start, int num, boolean isCol) {
        List<Integer> deletedata = new ArrayList<Integer>();
        boolean ischeck = true;
        if (num >= 0) {
            // The loop adds num + 1 copies of start: num 0 deletes one line, num 2 deletes three,
            // and a negative num leaves the list empty.
            for (int i = 0; i <= num; i++) {
                deletedata.add(start);
            }
        }
        AskExcuteInfo excuteinfo = isCol ? new AskExcuteInfo(1, RowColExcuteEnum.DELETECOL, deletedata)
                : new AskExcuteInfo(0, RowColExcuteEnum.DELETEROW, deletedata);
        excuteinfo.setCheck(ischeck);
        excuteinfo.setCon(true);
        if (excuteinfo.getOperationdata().size() > 1) {
            AskExcuteInfo.BatchOperationList batch = new AskExcuteInfo.BatchOperationList();
            batch.addBatchOperationInfo((Integer) excuteinfo.getOperationdata().get(0), excuteinfo.getOperationdata().size());
            excuteinfo.getOperationdata().clear();
            excuteinfo.setBatchOperateData(batch);
        }
        SpreadDataModel.adjustSheet(excuteinfo, getSpreadModel());
        adjustPositonInfo(excuteinfo);
    }

    /**
     * 按单位显示报表数据
     */
    private void changeDataUnitDisplay() {
        String unitName = "";
        int dataUnit = getReportUnitInfo();
        // dataUnit is a power of ten. Only 3, 4, 6, 8 and 10 have a label, and any other value
        // leaves the label empty.
        switch (dataUnit) {
            case 3:
                unitName = ResManager.loadKDString("千", "AbstractMultiReportPlugin_167", "fi-bcm-formplugin",
                        new Object[0]);
                break;
            case 4:
                unitName = ResManager.loadKDString("万", "AbstractMultiReportPlugin_168", "fi-bcm-formplugin",
                        new Object[0]);
                break;
            case 6:
                unitName = ResManager.loadKDString("百万", "AbstractMultiReportPlugin_169", "fi-bcm-formplugin",
                        new Object[0]);
                break;
            case 8:
                unitName = ResManager.loadKDString("亿", "AbstractMultiReportPlugin_170", "fi-bcm-formplugin",
                        new Object[0]);
                break;
            case 10:
                unitName = ResManager.loadKDString("百亿", "AbstractMultiReportPlugin_171", "fi-bcm-formplugin",
                        new Object[0]);
                break;
            default:
                break;
        }
        String number = getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY).toString();
        number = getConcreteCY(number);
        IDNumberTreeNode memberByNum = MemberReader.findCurrencyMemberByNum(getModelNumber(), number);

        String curname = memberByNum.getName();

        String dataUnitName = unitName;

        List<Map<String, Object>> cellValues = new ArrayList<>(10);

        this.getEffectiveSheet().iteratorCells(c -> {
            String formula = c.getFormula();
            if (StringUtils.isNotEmpty(formula) && formula.toLowerCase(Locale.ENGLISH)
                    .startsWith("newrptinfo") && formula.contains("template.data")) {

                try {
                    FunctionExpr functionExpr =
                            ExcelFormulaPaserHelper.getOuterLastFunction(formula);
                    String cyName = curname;
                    // The currency named 人民币 is shown as 元.
                    if (ResManager.loadKDString("人民币", "AbstractMultiReportPlugin_146", "fi-bcm-formplugin",
                            new Object[0]).equals(cyName)) {
                        cyName = ResManager.loadKDString("元", "AbstractMultiReportPlugin_147", "fi-bcm-formplugin",
                                new Object[0]);
                    }
                    // The cell text becomes the first parameter of the outer last function, with
                    // quotes removed, followed by the unit label and the currency name.
                    String s = functionExpr.getParameters().get(0)
                            .toString()
                            .replaceAll("\"", "");
                    String value = s + dataUnitName + cyName;
                    c.setValue(value);
                    cellValues.add(
                            packedUpdateCellMap(c.getRow(), c.getCol(), value));
                } catch (Exception e) {
                    throw new KDBizException(ResManager.loadKDString("金额单位解析失败。",
                            "AbstractMultiReportPlugin_204",
                            "fi-bcm-formplugin",
                            new Object[0]));
                }

            }
        });
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report",
                Lists.newArrayList(cellValues));

        Map<String, Object> language = new HashMap<>(16);
        Map<String, Object> parm = new HashMap<>(16);
        // The button caption is keyed by the current language tag with '-' replaced by '_'.
        language.put(Lang.get().getLangTag().replace("-", "_"),
                String.format(ResManager.loadKDString("%s元表", "AbstractMultiReportPlugin_172",
                        "fi-bcm-formplugin", new Object[0]), unitName));

        parm.put("text", language);
        getView().updateControlMetadata("btn_dataunit", parm);
    }


    /**
     * 初始化页面缓存中元表单位在表格中的位置
     *
     * @param direct 1:竖向2：横向
     */
    public void findPositionOfUnit(int direct) {
        Sheet activeSheet = this.getEffectiveSheet();

        String position = this.getPageCache().get("positionOfUnit");

        if (position == null) {
            return;
        }
        // The cached position is "col:row", column first. Example: "3:5" is column 3, row 5.
        int nowRow = Integer.parseInt(position.split(":")[1]);
        int nowCol = Integer.parseInt(position.split(":")[0]);

        Cell cell = activeSheet.getCell(nowRow, nowCol);
        // A cached cell that still holds the currency formula keeps the cache as it is.
        if (cell != null) {
            String formula = cell.getFormula();
            if (formula != null && formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
                return;
            }
        }
        // Direction 1 scans the cached column from the top, and direction 2 scans the cached row
        // from the left. The first currency formula found replaces the cache.
        if (direct == 1) {
            int maxRow = activeSheet.getMaxRowCount();
            for (int row = 0; row < maxRow; row++) {
                cell = activeSheet.getCell(row, nowCol);
                if (cell != null) {
                    String formula = cell.getFormula();
                    if (formula != null && formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
                        this.getPageCache().put("positionOfUnit", cell.getCol() + ":" + cell.getRow());
                        return;
                    }
                }
            }
        } else if (direct == 2) {
            int maxCol = activeSheet.getMaxColumnCount();
            for (int col = 0; col < maxCol; col++) {
                cell = activeSheet.getCell(nowRow, col);
                if (cell != null) {
                    String formula = cell.getFormula();
                    if (formula != null && formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
                        this.getPageCache().put("positionOfUnit", cell.getCol() + ":" + cell.getRow());
                        return;
                    }
                }
            }
        }
        // When nothing is found, or the direction is any other value, the cached position is
        // cleared.
        this.getPageCache().put("positionOfUnit", null);

    }


    /**
     * 根据表格单位显示重新计算修改后的单元格值
     *
     * @param e 通知事件
     * @return
     */
    public BigDecimal checkUpdateCellValByUnit(NotifyEvent e) {
        Cell cell = (Cell) e.getSource();
        int unit = getReportUnitInfo();

        BigDecimal val = new Variant((Object) e.getParam()).toBigDecimal();

        // DefaultCurrencyMeasureType-默认类型的值会进行年度/千单位的调整,用户输入时,需按单位换算原始值并保存
        if (val != null && unit != 0 && getCellDataType(cell) == DataTypeEnum.DEFAULT) {
            val = val.multiply(BigDecimal.TEN.pow(unit));
            // 需进行单位调整时-需要对输入的值进行精度处理小数点取用户单位尾数（原始值为有效值）
            int nowscale = val.scale();
            // Multiplying by 10^unit adds unit trailing zeros to the fraction, so dropping unit
            // decimal places is exact and setScale needs no rounding mode. Example: unit 3 turns
            // input 1.2345 into 1234.5000 (scale 4), which is cut to 1234.5; input 1.2 gives
            // 1200.0, the scale floors at 0 and the result is 1200.
            nowscale = nowscale < unit ? 0 : nowscale - unit;
            // 精度处理小数点取用户单位尾数（原始值为有效值）
            val = val.setScale(nowscale);
        }
        return val;
    }

    /**
     * 获取当前页签的数据单位（10的幂次），未设置时初始化为0
     *
     * @return
     */
    private int getReportUnitInfo() {
        Sheet activeSheet = this.getEffectiveSheet();
        // Stores 0 on the first read so later reads find a value. A stored value must be an
        // Integer for the cast below.
        if (activeSheet.getUserObject("dataunit") == null) {
            activeSheet.putUserObject("dataunit", 0);
            return 0;
        } else {
            return (int) activeSheet.getUserObject("dataunit");
        }
    }

    /**
     * 根据后台状态值刷新当前值
     */
    public void updateClientValuesWhenUnitChange() {
        Sheet activeSheet = this.getEffectiveSheet();
        List<Map<String, Object>> cellValues = new ArrayList<>();
        int unit = getReportUnitInfo();
        // The whole-sheet data type cache is reloaded before any cell is classified, since
        // getCellDataType reads it.
        dataTypeMap = FloatLogicImpl.getAllDataType(this.getPageCache(), this.getSpreadModel(), this.getTemplateModel());
        activeSheet.iteratorCells(cell -> {
            Variant value = cell.getVariant();
            if (cell.isMdDataDomain() && !value.isNull()) {
                // Cells carrying the "p" user object keep their value and are not sent to the
                // client.
                if (cell.getUserObject("p") != null) {
                    return;
                }
                Map<String, Object> e = new HashMap<>(3);
                e.put("r", cell.getRow());
                e.put("c", cell.getCol());
                if (value.isNumeric() && isChangeUnitType(cell)) {
                    // Dividing by a power of ten always terminates, so divide without a math
                    // context does not throw. Example: unit 3 turns 1234567 into 1234.567.
                    e.put("v", value.toBigDecimal().divide(BigDecimal.TEN.pow(unit)));
                } else {
                    e.put("v", value.getValue());
                }
                cellValues.add(e);
            }
        });
        // 10^unit as a Variant, shared by every floating-area cell below.
        Variant powSum = new Variant(Math.pow(10, unit));
        // Areas with extend info are walked again row by row over their full range, after the
        // general pass above.
        for (PositionInfo posinfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (posinfo.getExtendInfo() != null) {
                RangeModel rangeModel = new RangeModel(posinfo.getAreaRange());
                int startRowIndex = rangeModel.getY_start();
                int endRowIndex = rangeModel.getY_end();
                // 1.循环行
                for (int i = startRowIndex; i <= endRowIndex; i++) {
                    // 2.循环列
                    for (Cell cell : activeSheet.getRow(i)) {
                        Variant value = cell.getVariant();
                        if (value.isNumeric() && isChangeUnitType(cell)) {
                            structureValueMap(cell, powSum, cellValues);
                        }
                    }
                }
            }
        }

        // 1.刷表格值
        if (!cellValues.isEmpty()) {
            // Values, style status and the cached spread model are refreshed only when some cell
            // changed.
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
            // 2.刷状态
            ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
            reportStyleHandle.statusControl(true);
            cacheSpreadModel();
        }
        // The hide-zero switch is sent every time: it is on only when the model enables CM015 and
        // the report is not a work paper template.
        if (!this.isWorkPaperTemplate() && ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()),
                ConfigEnum.CM015.getNumber())) {
            SpreadClientInvoker.invokeHideZeroMethod(getClientViewProxy(), "report", true);
        } else {
            SpreadClientInvoker.invokeHideZeroMethod(getClientViewProxy(), "report", false);
        }

    }

    /**
     * 根据表格单位显示重新计算更新的单元格值
     */
    public void changeCellValueDisplayByUnit(List<Map<String, Object>> cellsUpdate) {
        Sheet activeSheet = this.getEffectiveSheet();
        int unitSize = getReportUnitInfo();
        // Unit 0 means values are shown as stored, so nothing is converted.
        if (unitSize == 0) {
            return;
        }
        BigDecimal unit = BigDecimal.TEN.pow(unitSize);
        new Variant(Math.pow(10, unitSize));
        dataTypeMap = FloatLogicImpl.getAllDataType(this.getPageCache(), this.getSpreadModel(), this.getTemplateModel());
        boolean isSaveByDim = this.getTemplateModel().isSaveByDim();
        JSONObject finalDataTable = isSaveByDim ? new JSONObject() : getStyleByJson();
        // Entries of cellsUpdate are changed in place, and "r" and "c" must hold Integers.
        for (Map<String, Object> cellData : cellsUpdate) {
            Object value = cellData.get("v");
            int row = (int) cellData.get("r");
            int col = (int) cellData.get("c");
            Cell cell = activeSheet.getCell(row, col);
            // 带单位调整的默认类型做单位转换
            if (value != null
                    && (getCellDataType(cell) == DataTypeEnum.DEFAULT || getCellDataType(cell) == DataTypeEnum.CURRENCY)
                    && StringUtil.checkNumber(value.toString())) {
                // String values are parsed before dividing. Example: "1500" with unit 3 becomes
                // 1.5.
                if (value instanceof String) {
                    cellData.put("v", new BigDecimal(value.toString()).divide(unit));
                } else {
                    cellData.put("v", ((BigDecimal) value).divide(unit));
                }
            }
            // Templates not saved by dimension also divide numbers whose stored style formatter
            // calls for a unit change. The style JSON is keyed by row, then by column, both as
            // strings.
            if (!isSaveByDim && (value instanceof Number)) {
                Object rowObj = finalDataTable.get(cell.getRow() + "");
                if (rowObj != null) {
                    JSONObject spreadCell = (JSONObject) ((JSONObject) rowObj).get(cell.getCol() + "");
                    if (spreadCell != null) {
                        Object styleObj = spreadCell.get("style");
                        if (styleObj != null) {
                            // 内置属性无formatter属性 ==>> 格式属性formatter == 格式属性catformatter
                            Object formatter = ((Map) styleObj).get("formatter");
                            boolean needUnitChange = isNeedUnitChange(formatter);
                            if (needUnitChange) {
                                cellData.put("v", ((BigDecimal) value).divide(unit));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取cell显示为value的类型
     *
     * @param cell
     * @return
     */
    protected DataTypeEnum getCellDataType(Cell cell) {
        // Inside the data domain, DEFAULT and CURRENCY both come back as DEFAULT, four types pass
        // through unchanged and any other type becomes TXT. Outside the data domain the raw type
        // is returned, which is why callers also test for CURRENCY.
        if (cell.isMdDataDomain()) {
            DataTypeEnum dataType = CellDataTypeUtil.getCellDataType(getModelId(), cell, getPageCache(),
                    getSpreadModel(), dataTypeMap);
            if (DataTypeEnum.DEFAULT != dataType && DataTypeEnum.CURRENCY != dataType) {
                if (DataTypeEnum.PROPORTION == dataType) {
                    return DataTypeEnum.PROPORTION;
                } else if (DataTypeEnum.UNCURRENCY == dataType) {
                    return DataTypeEnum.UNCURRENCY;
                } else if (DataTypeEnum.ENUMTP == dataType) {
                    return DataTypeEnum.ENUMTP;
                } else if (DataTypeEnum.DATETP == dataType) {
                    return DataTypeEnum.DATETP;
                }
                // Classing a cell as TXT also rewrites its value as a string.
                if (cell.getValue() != null) {
                    cell.setValue(String.valueOf((Object) cell.getValue()));
                }
                return DataTypeEnum.TXT;
            } else {
                return DataTypeEnum.DEFAULT;
            }
        }
        return CellDataTypeUtil.getCellDataType(getModelId(), cell, getPageCache(), getSpreadModel(), dataTypeMap);
    }

    /**
     * 将单元格显示为维度信息并刷新到前端
     *
     * @param r
     * @param c
     * @param ordinal
     */
    protected void invokeJsupdateCellValues(int r, int c, int ordinal) {
        // Sends this one cell to the client at once. collectupdateCellValues does the same work
        // but only adds to the caller's list, so the caller can refresh once at the end.
        String msg = this.getEffectiveSheet().getCell(r, c).displayDimMsg(ordinal);
        this.getEffectiveSheet().getCell(r, c).setValue(msg);
        // 普通单元格x,y和spread的一致
        List<Map<String, Object>> cellValues = new ArrayList<>();
        cellValues.add(packedUpdateCellMap(r, c, msg));
        invokeSpreadUpdateValueMethod(cellValues);
    }

    /**
     * 收集并集中更新，最后在一起刷新
     * @param r
     * @param c
     * @param ordinal
     * @param cellValues
     */
    protected void collectupdateCellValues(int r, int c, int ordinal, List<Map<String, Object>> cellValues) {
        String msg = this.getEffectiveSheet().getCell(r, c).displayDimMsg(ordinal);
        this.getEffectiveSheet().getCell(r, c).setValue(msg);
        cellValues.add(packedUpdateCellMap(r, c, msg));
    }

    protected String getConvertInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append(createConvertInfoFromEntity());
        return sb.toString();
    }

    /*
     * 生成折算信息：实体层级<3时为空，否则为 编码(本币->父级币种)
     */
    private String createConvertInfoFromEntity() {
        Map<String, Object> map = getCurrentReportCommonParam4StringKey("id");
        // The ids come from the string-keyed params "Entity", "Year" and "Period" and must parse
        // as long.
        long orgId = Long.parseLong(map.get("Entity").toString());
        long yearId = Long.parseLong(map.get("Year").toString());
        long periodId = Long.parseLong(map.get("Period").toString());
        StringBuilder sb = new StringBuilder();
        // 实体层级币种取数
        DynamicObject org = getRealOrg(orgId);
        // Later lookups use the id of the member found, not the one taken from the params.
        orgId = org.getLong("id");
        // 如果本身就是顶级组织,无法获取父组织,显示为空
        if ((int) org.getInt("level") < 3) {
            return sb.toString();
        }
        DynamicObject before = OrgCurrencyServiceHelper
                .getCurrencyDynByIdThrow(Long.valueOf(orgId),
                        Long.valueOf(yearId),
                        Long.valueOf(periodId));
        DynamicObject after = OrgCurrencyServiceHelper.getParentCurrencyDynByIdThrow(orgId, yearId, periodId);
        // The result has the form number(own currency->parent currency).
        sb.append(org.getString("number"))
                .append('(')
                .append(before.getString("name"))
                .append("->")
                .append(after.getString("name"))
                .append(')');
        return sb.toString();
    }

    /**
     * 获取真实组织
     *
     * @param orgId
     * @return
     */
    private DynamicObject getRealOrg(Object orgId) {
        // Looks up the id in getRealOrgInfo().p1 and selects the fields that
        // createConvertInfoFromEntity reads.
        QFilter qFilter = new QFilter("id", "=", getRealOrgInfo().p1);
        StringBuilder selectFields = new StringBuilder(
                "id, number, parent.currency.number, model, level");
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", selectFields.toString(),
                new QFilter[]{qFilter});
        return org;
    }

    private String parentCurrency;

    private String getParentOrgCurrencyNumb(Long orgId, Long yearId, Long periodId) {
        // The value is kept in this field and in the page cache. Once set, the field is returned
        // whatever the arguments are.
        if (null == parentCurrency) {
            // 结果缓存在PageCache中
            parentCurrency = this.getPageCache().get("parentCurrency");
            if (StringUtils.isEmpty(parentCurrency)) {
                DynamicObject org = OrgCurrencyServiceHelper
                        .getParentOrgModelAndCurrency(orgId, yearId, periodId);
                if ((int) org.getInt("level") < 3) {
                    // "NULL" marks an org without a parent currency. Because it is not empty, it
                    // is cached and not looked up again.
                    parentCurrency = "NULL";
                } else {
                    parentCurrency = org.getString("currency.number");
                }
                this.getPageCache().put("parentCurrency", parentCurrency);
            }
        }
        return parentCurrency;
    }

    private List<String> pathNodes;

    private boolean containsInCvtPath(String currency, Object orgId) {
        // The path is cached per org id in the page cache as serialized bytes. Once the field is
        // set, it answers for any orgId.
        if (null == pathNodes) {
            String serial = this.getPageCache().get("pathNodes" + orgId);
            if (StringUtils.isEmpty(serial)) {
                // 此方法放入缓存中,减少调用此方法次数
                Map<DimTypesEnum, Object> idparam = getCurrentReportCommonParam("id");
                PairList<Long, String> cvtPath = ConvertSchemeServiceHelper.getOrgConvertPath(getModelId(),
                        idparam.get(DimTypesEnum.SCENARIO), idparam.get(DimTypesEnum.ENTITY),
                        idparam.get(DimTypesEnum.YEAR), Long.valueOf(idparam.get(DimTypesEnum.PERIOD).toString()));
                // 路径不是原值节点
                pathNodes = new ArrayList<>(Lists
                        .transform(cvtPath.toList(), (pathPair) -> {
                            return _lambda$containsInCvtPath$160((Pair) pathPair);
                        }));
                if (pathNodes.size() > 0) {
                    pathNodes.remove(0);// 原值节点需去除,影响性能,比如A->B 跟A->B->B
                }

                this.getPageCache().put("pathNodes" + orgId, toByteSerialized(pathNodes));
            } else {
                pathNodes = (List<String>) deSerializedBytes(serial);
            }
        }
        // Only currencies after the first node of the path can match.
        return pathNodes.contains(currency);

    }

    @Deprecated//已被弃用
    protected void invokeSetDisplayCenterTextMethod(String text) {
        SpreadClientInvoker.invokeSetDisplayCenterText(getClientViewProxy(), "report", text);
    }

    protected void invokeSetDisplayContentMethod(StatusBarModel statusBarModel) {
        SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), "report", statusBarModel);
    }

}
