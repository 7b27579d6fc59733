/*
 * Expands the floating areas of a report template. For each position area and each of its base
 * points, it queries multidimensional rows and filters them by fixed members, floated dimensions
 * and optional top-N sort settings. It then inserts one row or column for each distinct
 * floated-member combination and writes member labels into those cells. It runs either through an
 * AbstractMultiReportPlugin, which performs sheet changes itself, or through an
 * AbstractBaseFormPlugin with an explicit SpreadManager, view and key; in that case this class
 * edits the sheet, shifts area ranges and records FloatArea entries in the page cache.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.sql.DimGroupKey;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MemberGroupKey;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.style.adjust.FloatDataProvider;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.template.util.TemplateScanMemberService;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.Tuple;

/**
 * 模板自动浮动
 */
public class AutoFloatLogicImpl {
    /**
     * Holds the same key text as MATCHBASEINFOWITHROWCOL below, the key under which row/column
     * match results are cached.
     */
    private static final String MatchBaseInfoWithRowCol = "matchbaseinfowithrowcol";
    /**
     * Set by the first constructor; when non-null it takes precedence everywhere, and sheet
     * insertions and deletions go through it instead of this class's own adjustSheetModelAndJs and
     * insertRank.
     */
    private AbstractMultiReportPlugin plugin;
    /**
     * Set by the second constructor and used only when plugin is null; in that mode this class
     * edits the sheet itself and keeps FloatArea records in the plugin's page cache.
     */
    private AbstractBaseFormPlugin abplugin;
    /**
     * Only filled by the second constructor; with plugin set, plugin.getTemplateModel() is read
     * instead.
     */
    private TemplateModel templateModel;
    /**
     * View and spread control key are only filled by the second constructor; the self-managed path
     * uses them to mark special cells and send row/column commands to the client control.
     */
    private IFormView view;
    private String spread_key;
    private SpreadManager sm;
    /**
     * Label updates queued while floating, one map per cell with row, column and value; recreated
     * at the start of each autoFloat call and pushed to the client at its end when isBase64 is
     * true.
     */
    private List<Map<String, Object>> cellValues;
    /**
     * Org number passed to autoFloat; checkHasFloat uses it as the entity member of an MD data
     * cell that has no entity user object and no floated entity dimension.
     */
    private String reportOrgNumber;

    /**
     * Rows left after fixed-member filtering and sorting for the current base point; it is the
     * same list object as checkAndFloat's rows, and checkHasFloat rebuilds its contents from the
     * groups it built.
     */
    private List<Row> rowslimitfix;
    /**
     * Current position area and base point of autoFloat's loop; most private helpers read these
     * instead of taking parameters, so they must be set before those helpers run.
     */
    private PositionInfo positionInfo;
    private BasePointInfo basePointInfo;
    /**
     * Maps entity member numbers in updataSheetModel; when it is an OrgRelaMembSupplier, its main
     * org id also drives hidden-row filtering and offset cleaning.
     */
    private IRelaMembSupplier<String, String> relaMembSupplier;
    /**
     * Passed unchanged to the multidimensional query together with relaMembSupplier.
     */
    private IRelaMembSupplier<String, String> periodSupplier;
    /**
     * Fallback model id, returned by getModelId only when neither plugin is set; sortRowsBySetting
     * overwrites it with the plugin's model id.
     */
    private long modelId;
    /**
     * Data type lookup loaded at the start of autoFloat and handed to each area row query in
     * getRows.
     */
    private HashMap<String,DataTypeAcctCacheInfo> dataTypeMap;

    public IFormView getView() {

        return view;
    }

    /**
     * Only affects getModelId when both plugin references are null.
     */
    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    /**
     * The spread manager comes from the plugin; view, spread_key and templateModel stay null, so
     * sheet changes go through the plugin.
     */
    public AutoFloatLogicImpl(AbstractMultiReportPlugin plugin) {
        this.plugin = plugin;
        this.sm = plugin.getSpreadModel();
    }

    /**
     * Used without an AbstractMultiReportPlugin: the caller supplies the sheet model, view,
     * control key and template, and this instance adjusts the sheet and area ranges itself.
     */
    public AutoFloatLogicImpl(AbstractBaseFormPlugin plugin, SpreadManager sm, IFormView view, String spread_key, TemplateModel templateModel) {
        this.abplugin = plugin;
        this.sm = sm;
        this.view = view;
        this.spread_key = spread_key;
        this.templateModel = templateModel;
     }


    /**
     * Needed before autoFloat whenever an entity dimension floats, because updataSheetModel calls
     * access on it for each floated entity member.
     */
    public void setRelaMembSupplier(IRelaMembSupplier<String, String> relaMembSupplier) {
        this.relaMembSupplier = relaMembSupplier;
    }


    public void setPeriodSupplier(IRelaMembSupplier<String, String> periodSupplier) {
        this.periodSupplier = periodSupplier;
    }

    /**
     * Returns the multi-report plugin when present, otherwise the base form plugin; used where
     * only page cache or view access is needed.
     */
    private AbstractFormPlugin getPlugin(){
        if (plugin!=null)
            return plugin;
        return abplugin;
    }

    /**
     * Removes dynamic member scopes whose member no longer exists in the model and collects those
     * members, plus missing add-of members, into a range-keyed map; if anything was collected, one
     * tip notification lists them for seven seconds.
     */
    private void clearNotExitMemberForFloat() {
        // The model number is resolved once and reused for every lookup; it also serves as the
        // template number handed to the collector.
        String modelNumber = MemberReader.findModelNumberById(getModelId());
        String templateNumber = modelNumber;
        Map<String, Map<String, Map<String, List<IDimMember>>>> notExitMember = new HashMap<>(16);
        this.sm.getAreaManager().getPostionInfoSet().forEach(pos -> {
            pos.getBasePoints().forEach(basePointInfo -> {
                String floatRange = basePointInfo.getDynaRange();
                basePointInfo.getBasePointInnerLineInfo().forEach(basePointInnerLineInfo -> {
                    List<DynaMembScopeInfo> membScopes = basePointInnerLineInfo.getDynaMembScopes();
                    // The filter keeps custom scopes, scopes without a member, and members still
                    // found by number; a missing member is recorded as floated or unfloated
                    // depending on its line and then dropped.
                    List<DynaMembScopeInfo> newDynaMembScopes = membScopes.stream().filter(new Predicate<DynaMembScopeInfo>() {
                        @Override
                        public boolean test(DynaMembScopeInfo dynaMembScopeInfo) {
                            if (!dynaMembScopeInfo.isCustom()) {
                                IDimMember member = dynaMembScopeInfo.getMember();
                                if (member != null) {
                                    IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, member.getDimension().getNumber(), member.getNumber());
                                    // NotFoundTreeNode is a shared sentinel, so the reference
                                    // comparison detects a missing member.
                                    if (node == IDNumberTreeNode.NotFoundTreeNode) {
                                        if (basePointInnerLineInfo.isFloated()) {
                                            TemplateFloatUtil.collectNotExitMemForFLoat(floatRange, member, "floatmemtext", notExitMember, templateNumber);
                                        } else {
                                            TemplateFloatUtil.collectNotExitMemForFLoat(floatRange, member, "unfloatmem", notExitMember, templateNumber);
                                        }
                                        return false;
                                    }
                                }
                            }
                            return true;
                        }
                    }).collect(Collectors.toList());
                    // The filtered list replaces the original only when something was dropped, so
                    // unchanged lines keep their own list.
                    if (newDynaMembScopes.size() != membScopes.size()) {
                        basePointInnerLineInfo.setDynaMembScopes(newDynaMembScopes);
                    }

                    // A missing add-of member is reported but stays on the line, unlike the
                    // dropped scopes.
                    IDimMember memberAddOf = basePointInnerLineInfo.getMemberAddOf();
                    if (memberAddOf != null) {
                        if (IDNumberTreeNode.NotFoundTreeNode == MemberReader.findMemberByNumber(modelNumber, memberAddOf.getDimension().getNumber(), memberAddOf.getNumber())) {
                            TemplateFloatUtil.collectNotExitMemForFLoat(floatRange, memberAddOf, "newmembas", notExitMember, templateNumber);
                        }
                    }
                });

            });
        });
        // The notification uses the plugin's view, not the view field, so it works with either
        // constructor.
        if (!notExitMember.isEmpty()) {
            getPlugin().getView().showTipNotification(TemplateFloatUtil.getTipsForNotExitMember(notExitMember, false), 7000);
        }
    }


    /**
     * isCsl selects the row source in getRows, isBase64 decides whether queued label updates are
     * pushed to the client, and orgNumber becomes the default entity for matching.
     */
    public void autoFloat(boolean isCsl, boolean isBase64, String orgNumber) {
        // Loaded first because getRows passes dataTypeMap to each area query.
        dataTypeMap = FloatLogicImpl.getAllDataType(getPlugin().getPageCache(), sm, getModelId());
        this.reportOrgNumber = orgNumber;
        // Both plugin types are assignable to AbstractBaseFormPlugin here, so later calls on
        // currentPlugin work with either constructor.
        AbstractBaseFormPlugin currentPlugin;
        if (plugin==null)
            currentPlugin = abplugin;
        else
            currentPlugin = plugin;
        // Runs before the query and the float loop, so the scopes it drops are already gone from
        // the base points those steps read.
        clearNotExitMemberForFloat();

        // One query covers all areas; the resulting map is keyed by each base point's original
        // dynamic range, with a second entry under that key plus unleaf, as isNoRecord reads it.
        Map<String, MDResultSet> setmap = FloatDataProvider.queryMDResultSetMapByPageAndView(
                sm, getModelId(), FloatLogicImpl.isDirectHoriz(currentPlugin.getPageCache()), relaMembSupplier, periodSupplier);
        cellValues = new ArrayList<>(10);
        // Positions and base points are visited in the order FloatLogicImpl's sort helpers return;
        // insertions and deletions can shift the ranges of other areas, so this order decides
        // which ranges have already moved.
        for (PositionInfo ps : FloatLogicImpl.sortPositionInfo(sm.getAreaManager().getPostionInfoSet(), FloatLogicImpl.isDirectHoriz(currentPlugin.getPageCache()))) {

            this.positionInfo = ps;
            // Positions without base points have nothing to float and skip clearUnExitMember as
            // well.
            if (null != positionInfo.getBasePoints() && !positionInfo.getBasePoints().isEmpty()) {
                for (BasePointInfo bpi : FloatLogicImpl.sortBasePoint(positionInfo.getBasePoints())) {
                    basePointInfo = bpi;
                    // The floated dimension numbers collected here serve only the clearing step
                    // just below.
                    List<String> floatnumber = new ArrayList<>();
                    // 配置了排序时，先清空浮动格
                    if (null != this.basePointInfo.getTopSettingOrder() && !this.basePointInfo.getTopSettingOrder().isEmpty()) {
                        for (BasePointInnerLineInfo info : basePointInfo.getBasePointInnerLineInfo()) {
                            if (info.isFloated()) {
                                floatnumber.add(info.getDimension().getNumber());
                            }
                        }
                        clearFloatMemberAndValue(floatnumber);
                    }
                    // A base point without fixed-member positions yields null and is skipped
                    // entirely.
                    List<String> dmNumberLis = getDmNumberLis();
                    if (dmNumberLis == null) {
                        continue;
                    }
                    // Rows come from getRows before any collapsing, so the empty check below
                    // reflects the query, not the sheet.
                    List<Row> rows = getRows(isCsl, setmap);
                    //查不到记录才调整基准点浮动行或列
                    if (rows.isEmpty() && isNoRecord(setmap, bpi) && !isBlankAreaNoCrossDimCell(bpi.getDataArea(ps))) {
                        // Reached only when no rows came back, both result-set entries are empty,
                        // and the data area holds at least one MD data cell; the float range is
                        // then shrunk back to its original size before checkAndFloat runs.
                        clearNoValueRowOrCol();
                    }
                    AutoFloatUtil.fixBaseInfo(getModelId(), basePointInfo);
                    // checkAndFloat does the filtering, matching and insertion for this base
                    // point.
                    this.checkAndFloat(dmNumberLis, rows, currentPlugin.getPageCache());
                }
                // After all base points of the position are done, domain members no longer carried
                // by any cell are pruned.
                clearUnExitMember(positionInfo);
            }
        }
        // The client receives every queued label in a single update call, addressed to the
        // plugin's spread key or to spread_key.
        if (isBase64) {
            SpreadClientInvoker.invokeUpdataValueMethod(currentPlugin.getClientViewProxy(),
                    this.plugin == null ? spread_key : plugin.getSpreadKey(), cellValues);
        }
    }

    /**
     * 浮动格数据取不到的话，浮动格对应的本期格是否有跨维度取数公式
     * @param range
     * @return
     */
    private boolean isBlankAreaNoCrossDimCell(RangeModel range) {
        // Returns true when no cell in the range is an MD data cell, that is, when the blank area
        // has no cross-dimension fetch; an empty range leaves the recorder at false and so also
        // returns true.
        Recorder<Boolean> bool = new Recorder<Boolean>(false);
        getEffectiveSheet().iteratorRangeByPredicateBreak(range.getY_start(), range.getY_end(), range.getX_start(), range.getX_end(),
                (Cell cell) -> {
                    // The lambda records each cell's MD flag and returns it, so the walk can stop
                    // at the first MD data cell; the result negates the last recorded flag.
                    bool.setRecord(cell.isMdDataDomain());
                    return cell.isMdDataDomain();
                });
        return !bool.getRecord();
    }

    /**
     * Keeps the row or column domain consistent with the area: any member of that domain that no
     * cell in the area still carries is removed.
     */
    private void clearUnExitMember(PositionInfo positionInfo) {
        if (positionInfo.getBasePoints() == null || positionInfo.getBasePoints().isEmpty()) {
            return;
        }
        // The first base point decides the direction for the whole position.
        boolean isH = positionInfo.getBasePoints().get(0).isDirectHoriz();
        Tuple<RowDimDomain, ColumnDimDomain> tu = sm.getAreaManager().getRowAndColDomainByPosition(positionInfo);
        // Collects dimension number to member numbers from every cell of the area; a HashMultimap
        // drops duplicate pairs.
        Multimap<String, String> map = HashMultimap.create();

        RangeModel pom = new RangeModel(positionInfo.getAreaRange());
        for (int x = pom.getX_start(); x <= pom.getX_end(); x++) {
            for (int y = pom.getY_start(); y <= pom.getY_end(); y++) {
                // Cells are read from sheet 0, column by column across the area.
                Cell cell = sm.getBook().getSheet(0).getCell(y, x);
                if (cell.getMemberFromUserObject() != null) {
                    cell.getMemberFromUserObject().forEach(m -> {
                        map.put(m.getDimension().getNumber(), m.getNumber());
                    });
                }
            }
        }


        // Horizontal floats prune the column domain, vertical ones the row domain; a dimension
        // absent from the map gets an empty collection from get, so all its members are removed.
        if (isH) {
            tu.v.getDimensions().forEach(d -> {
                d.getMembers().removeIf(next -> !map.get(d.getNumber()).contains(next.getNumber()));
            });
        } else {
            tu.k.getDimensions().forEach(d -> {
                d.getMembers().removeIf(next -> !map.get(d.getNumber()).contains(next.getNumber()));
            });
        }
    }






    /**
     * 是否查不到基础记录
     * @param setmap
     * @param bp
     * @return
     */
    private boolean isNoRecord(Map<String, MDResultSet> setmap, BasePointInfo bp) {
        // Returns true only when the leaf result set and the one stored under the same key plus
        // unleaf are each missing or have no rows.
        MDResultSet rs = setmap.get(bp.getOriginalDynaRange());
        boolean isNoRecord = rs == null || rs.getCount() <= 0;
        rs = setmap.get(bp.getOriginalDynaRange() +"unleaf");
        return isNoRecord && (rs == null || rs.getCount() <= 0);
    }

    /**
     * Shrinks the float range back to its original size: it inserts as many blank rows or columns
     * as the original range had at the current range end, then deletes the old body. Example,
     * vertical: original rows 3..5 and current rows 3..9 give three inserts at 9, then deletes of
     * 3..8 plus 12 (the old row 9 after shifting), leaving three rows.
     */
    private void clearNoValueRowOrCol() {

        RangeModel rangeModel = new RangeModel(basePointInfo.getDynaRange());
        RangeModel originaldynaRange = new RangeModel(basePointInfo.getOriginalDynaRange());
        List<Integer> deledata = new ArrayList<>(10);
        List<Integer> insertdata = new ArrayList<>(10);
        // Count of rows (vertical) or columns (horizontal) in the original dynamic range.
        int originacolorrow = basePointInfo.isDirectHoriz() ?
                originaldynaRange.getX_end() - originaldynaRange.getX_start() + 1
                : originaldynaRange.getY_end() - originaldynaRange.getY_start() + 1;
        if (basePointInfo.isDirectHoriz()) {
            // Every current index except the last is deleted here; the last is deleted at its
            // index after the insertions.
            for (int i = rangeModel.getX_start(); i < rangeModel.getX_end(); i++) {
                deledata.add(i);
            }
            deledata.add(rangeModel.getX_end() + originacolorrow);
        } else {
            for (int i = rangeModel.getY_start(); i < rangeModel.getY_end(); i++) {
                deledata.add(i);
            }
            deledata.add(rangeModel.getY_end() + originacolorrow);
        }
        int start2insert = basePointInfo.isDirectHoriz() ?
                rangeModel.getX_end() : rangeModel.getY_end();
        // The same index is repeated once per inserted row or column, so each insertion lands at
        // the old end and pushes it further down or right.
        for (int i = 0; i < originacolorrow; i++) {
            insertdata.add(start2insert);
        }
        AskExcuteInfo insexcuteinfo = basePointInfo.isDirectHoriz()
                ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, insertdata)
                : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertdata);
        // Row insertions are flagged as contiguous, which makes returndatatoView send a single
        // index and count instead of the list.
        if (!basePointInfo.isDirectHoriz()) {
            insexcuteinfo.setCon(true);
        }
        // With the multi-report plugin both commands go through it; otherwise this class adjusts
        // the sheet, area ranges and client. Insertion comes before deletion in both cases, so the
        // delete indices match the shifted layout.
        if (this.plugin != null){
            this.plugin.adjustSheetModelAndJs(insexcuteinfo);
            AskExcuteInfo excuteinfo = basePointInfo.isDirectHoriz()
                    ? new AskExcuteInfo(1, RowColExcuteEnum.DELETECOL, deledata)
                    : new AskExcuteInfo(0, RowColExcuteEnum.DELETEROW, deledata);
            this.plugin.adjustSheetModelAndJs(excuteinfo);
        }
        else {
            adjustSheetModelAndJs(insexcuteinfo,abplugin.getPageCache());
            AskExcuteInfo excuteinfo = basePointInfo.isDirectHoriz()
                    ? new AskExcuteInfo(1, RowColExcuteEnum.DELETECOL, deledata)
                    : new AskExcuteInfo(0, RowColExcuteEnum.DELETEROW, deledata);
            adjustSheetModelAndJs(excuteinfo, abplugin.getPageCache());
        }
    }

    /**
     * Trims surplus rows or columns after a top-N sort, using the first setting with a positive
     * top, raised to dataSize if that is larger. Example, vertical: original 3 rows, range rows
     * 3..12, dataSize 4 and top 5 give a start of 7, and rows 9..11 are deleted, keeping rows 3..8
     * and the last row 12.
     */
    private void clearNoValueRowOrCol2(int dataSize) {
        // No groups were written, so nothing is trimmed.
        if (dataSize <= 0) {
            return;
        }
        RangeModel rangeModel = new RangeModel(basePointInfo.getDynaRange());
        RangeModel originaldynaRange = new RangeModel(basePointInfo.getOriginalDynaRange());
        List<Integer> deledata = new ArrayList<>(10);
        List<Map<String, Object>> topSettingOrders = basePointInfo.getTopSettingOrder();
        // Settings without a top key, or with top zero or less, are ignored; if none remain,
        // nothing is trimmed.
        List<Map<String, Object>> topSettingOrder = topSettingOrders.stream().filter(t -> (t.containsKey("top") && Integer.parseInt(t.get("top").toString()) > 0)).collect(Collectors.toList());
        if (topSettingOrder.size() <= 0) {
            return;
        }
        int top = Integer.parseInt(topSettingOrder.get(0).get("top").toString());
        int originacolorrow = basePointInfo.isDirectHoriz() ?
                originaldynaRange.getX_end() - originaldynaRange.getX_start() + 1
                : originaldynaRange.getY_end() - originaldynaRange.getY_start() + 1;
        int startDeleteIndex = 0;
        if (dataSize > top) {
            top = dataSize;
        }
        // When top is at least the original size, deletion starts two past top; otherwise the
        // original size is kept.
        if (top >= originacolorrow) {
            startDeleteIndex = top + 2;
        } else {
            startDeleteIndex = originacolorrow;
        }
        if (basePointInfo.isDirectHoriz()) {
            // The last index of the range is not deleted, because the loop stops before it.
            for (int i = rangeModel.getX_start() + startDeleteIndex - 1; i < rangeModel.getX_end() ; i++) {
                deledata.add(i);
            }
        } else {
            for (int i = rangeModel.getY_start() + startDeleteIndex -1; i < rangeModel.getY_end() ; i++) {
                deledata.add(i);
            }
        }
        // Only the command routing differs between the two branches.
        if (this.plugin != null) {
            AskExcuteInfo excuteinfo = basePointInfo.isDirectHoriz()
                    ? new AskExcuteInfo(1, RowColExcuteEnum.DELETECOL, deledata)
                    : new AskExcuteInfo(0, RowColExcuteEnum.DELETEROW, deledata);
            this.plugin.adjustSheetModelAndJs(excuteinfo);
        } else {
            AskExcuteInfo excuteinfo = basePointInfo.isDirectHoriz()
                    ? new AskExcuteInfo(1, RowColExcuteEnum.DELETECOL, deledata)
                    : new AskExcuteInfo(0, RowColExcuteEnum.DELETEROW, deledata);
            adjustSheetModelAndJs(excuteinfo, abplugin.getPageCache());
        }

    }

    /**
     * Fills the current base point. It filters and optionally sorts rows, then tries to match them
     * into existing MD data cells via checkHasFloat; otherwise it inserts one row or column per
     * distinct floated-member combination and writes the members into them.
     */
    private void checkAndFloat(List<String> dmNumberLis, List<Row> rows, IPageCache pageCache) {

        // Fixed-member positions are keyed by offset within the area; each list holds the fixed
        // members of one position.
        Map<Integer, List<IDimMember>> fixmem = basePointInfo.getFixMemberPosition();
        Set<Map.Entry<Integer, List<IDimMember>>> fixmemset = fixmem.entrySet();
        String range = basePointInfo.getDynaRange();
        String originalDynaRange = basePointInfo.getOriginalDynaRange();
        // Start and end indices of the dynamic range along the float direction: columns when
        // horizontal, rows when vertical.
        int rangestartindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(range.split(":")[0]) : ExcelUtils.pos2Y(range.split(":")[0]);
        int rangeendindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(range.split(":")[1]) : ExcelUtils.pos2Y(range.split(":")[1]);
        // Perpendicular start index of the position; checkHasFloat adds a fixed offset to it to
        // find the cells to inspect.
        int startvalueindex = basePointInfo.isDirectHoriz() ?
                ExcelUtils.pos2Y(positionInfo.getStartPosition().split(":")[0]) : ExcelUtils.pos2X(positionInfo.getStartPosition().split(":")[0]);
        // Size of the dynamic range across the float direction; sortRowsBySetting treats an
        // orderby at or beyond it as a non-floated sort column. Example: horizontal range C3:F5
        // gives 5 - 3 + 1 = 3.
        int floatAreaNumber = basePointInfo.isDirectHoriz()
                ? ExcelUtils.pos2Y(range.split(":")[1]) - ExcelUtils.pos2Y(range.split(":")[0]) + 1
                : ExcelUtils.pos2X(range.split(":")[1]) - ExcelUtils.pos2X(range.split(":")[0]) + 1;

        // Filled by filterFloatDim with the numbers of the floated dimensions, in inner-line
        // order.
        List<String> floatnumber = new ArrayList<>();
        // Without fixed-member positions there is nothing to match against, so the area is left as
        // is.
        if (fixmemset.size() == 0) {
            return;
        }
        this.filterFloatDim(rows, floatnumber);

        rows = filterByFixMembers(rows);
        // With no rows left after filtering, the floated cells are cleared instead of floating.
        if (rows.size() == 0) {
            clearFloatMemberAndValue(floatnumber);
            return;
        }
        // 配置了排序时按设置重排
        if (null != this.basePointInfo.getTopSettingOrder() && !this.basePointInfo.getTopSettingOrder().isEmpty()) {
            // Without top settings, rows keep their filtered order here and are sorted by floated
            // dimensions further down.
            rows = sortRowsBySetting(rows, floatAreaNumber);
        }
        // rowslimitfix and rows now refer to the same list, so checkHasFloat's rebuild of
        // rowslimitfix and the later sort both change the rows grouped below.
        this.rowslimitfix = rows;

        // 当前校验一个就够了
        if (checkHasFloat(fixmem.keySet().iterator().next(), floatnumber, rangestartindex, rangeendindex, startvalueindex)) {
            // Reached when checkHasFloat found MD data cells but had no group to match; no rows
            // are inserted. Without the multi-report plugin, the pending deleted indices are
            // recorded as a FloatArea in the page cache.
            if (plugin == null) {
                List<FloatArea> cache;
                if (abplugin.getPageCache().get("floatarea") != null) {
                    cache = (List<FloatArea>) ObjectSerialUtil.deSerializedBytes(abplugin.getPageCache().get("floatarea"));
                } else {
                    cache = new ArrayList<>(16);
                }
                cache.add(new FloatArea(deledata, true));
                // The list is serialized before deledata.clear(), so the cached record keeps the
                // indices even though this FloatArea constructor stores the field's list itself.
                abplugin.getPageCache().put("floatarea", ObjectSerialUtil.toByteSerialized(cache));
                deledata.clear();
            }
            return;
        }
        if (null == this.basePointInfo.getTopSettingOrder() || this.basePointInfo.getTopSettingOrder().isEmpty()) {
            // Rows are ordered by the floated dimension columns so the groups appear in that
            // order.
            FloatDataProvider.sortRowByDim(this.rowslimitfix, floatnumber.toArray(new String[] {}));
        }
        // Groups keep first-appearance order because toRowMap uses a LinkedHashMap; each group
        // becomes one inserted row or column.
        Map<MemberGroupKey, List<Row>> rowMap = toRowMap(rows, floatnumber);
        // Maps each floated dimension number to its position within the group keys;
        // updataSheetModel uses it.
        DimGroupKey dimkey = new DimGroupKey(floatnumber);
        // Insertion starts at or after the last occupied row or column of the dynamic range.
        int start2insert = findStart2insertIndex(range, basePointInfo.isDirectHoriz());
        if (plugin != null) {
            plugin.insertRank(start2insert, rowMap.size(), basePointInfo.getDynaRange(), basePointInfo.isDirectHoriz());
        } else {
            List<FloatArea> cache;
            if (abplugin.getPageCache().get("floatarea") != null) {
                cache = (List<FloatArea>) ObjectSerialUtil.deSerializedBytes(abplugin.getPageCache().get("floatarea"));
            } else {
                cache = new ArrayList<>(16);
            }
            // Own insertion path: insertRank edits the sheet and shifts area ranges using the page
            // cache.
            insertRank(start2insert, rowMap.size(), basePointInfo.getDynaRange(), basePointInfo.isDirectHoriz(), pageCache);
            String originalRange = basePointInfo.getOriginalDynaRange();
            int beginindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(originalRange.split(":")[0]) : ExcelUtils.pos2Y(originalRange.split(":")[0]);
            int endindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(originalRange.split(":")[1]) : ExcelUtils.pos2Y(originalRange.split(":")[1]);
            // Rows still needed beyond the original range, clamped at zero. Example: original rows
            // 3..5, start 5 and four groups give 4 - 0 - 1 = 3.
            int num = rowMap.size() - (endindex - start2insert) - 1;
            cache.add(
                    new FloatArea(
                            beginindex,
                            endindex,
                            num >= 0 ? num : 0,
                            basePointInfo.isDirectHoriz(),
                            originalDynaRange,
                            basePointInfo.getDynaRange(),
                            deledata));
            // 删除之后清空deledata
            deledata.clear();
            // The FloatArea copied deledata into its own list before the clear above, so the
            // cached bytes keep those indices.
            abplugin.getPageCache().put("floatarea", ObjectSerialUtil.toByteSerialized(cache));
        }
        RangeModel rangeModel = new RangeModel(basePointInfo.getDynaRange());
        for (MemberGroupKey dimlist : rowMap.keySet()) {
            // Groups are written to consecutive indices from the insertion start, in map order.
            this.updataSheetModel(dimlist, start2insert++, rangeModel, dimkey);
        }
        //如果浮动方式为均衡规则生成
        if (this.basePointInfo.getTopSettingOrder() != null && !this.basePointInfo.getTopSettingOrder().isEmpty() && !"0".equals(ThreadCache.get("isTop"))) {
            // Trimming also requires the multi-report plugin, a report status other than UNWEAVE,
            // and an isTop thread-cache value other than 0.
            if (plugin != null && !plugin.getCurrentReportStatus().equals(ReportStatusEnum.UNWEAVE.status()))
                clearNoValueRowOrCol2(rowMap.size());
        }
    }

    /**
     * 设置重排，重新排序
     *
     * @param rows
     * @param floatAreaNumber 浮动区域的行/列数
     */
    private List<Row> sortRowsBySetting(List<Row> rows, int floatAreaNumber) {
        // 为按均衡规则生成'时才做
        // topSettins是所有重排配置项
        List<Map<String, Object>> maps = basePointInfo.getTopSettingOrder();
        // floatnumber 为维度number集合
        Map<Integer, String> floatnumbers = new HashMap<>(16);
        // Maps each inner line's offset to its dimension number, so sort settings can name a
        // column by offset.
        for (BasePointInnerLineInfo info : basePointInfo.getBasePointInnerLineInfo()) {
            floatnumbers.put(info.getOffset(), info.getDimension().getNumber());
        }
        List<FloatDataProvider.SortSetting> sortSettings = new ArrayList<>(16);

        // Each setting must hold top, orderby and sortorder; a missing value becomes the text null
        // and parseInt throws NumberFormatException.
        for (Map<String, Object> topSetting : maps) {
            Integer top = Integer.parseInt(String.valueOf(topSetting.get("top")));
            Integer orderby = Integer.parseInt(String.valueOf(topSetting.get("orderby")));
            String sortorder = String.valueOf(topSetting.get("sortorder"));
            // An orderby at or beyond the floated block sorts by a locked column and carries an
            // empty dimension number; an orderby inside the block without a matching inner line is
            // ignored.
            if (orderby >= floatAreaNumber) {
                // 浮动锁定维度
                sortSettings.add(new FloatDataProvider.SortSetting(top, orderby, Integer.parseInt(sortorder), ""));
            } else {
                if (floatnumbers.get(orderby) != null) {
                    sortSettings.add(new FloatDataProvider.SortSetting(top,
                            orderby,
                            Integer.parseInt(sortorder),
                            floatnumbers.get(orderby)));
                }
            }
        }
        // 浮动显示格式序号
        int pattern = basePointInfo.getFloatMemDisplayPattern(positionInfo).getIndex();
        Supplier<Integer> sortbyer = () -> pattern;
        // Refreshes the modelId field from whichever plugin is set before it goes to the sorter.
        modelId = this.plugin == null
                ? this.abplugin.getModelId()
                : plugin.getModelId();
        // 按浮动规则重新排列浮动单元格，获取取数范围。
        FloatDataProvider.Sorter sorter = new FloatDataProvider.Sorter(sortSettings, rows, basePointInfo, modelId, sortbyer, positionInfo);
        sorter.sortByStream();
        // Callers use the returned rows rather than the list they passed in.
        return sorter.getRows();
    }

    /**
     * Blanks the floated area: every cell in the dynamic range's rows or columns across the full
     * area, plus the dynamic range itself, loses its value and MD flag. Cells that start a float
     * keep members of non-floated dimensions; all other cells lose their members.
     */
    private void clearFloatMemberAndValue(List<String> floatnumber) {
        TemplateScanMemberService service =
                plugin == null
                        ? new TemplateScanMemberService(sm, templateModel)
                        : new TemplateScanMemberService(
                        plugin.getSpreadModel(),
                        plugin.getTemplateModel());
        // Points where floats start; collectCell keeps their non-floated members.
        Set<Point> points =
                plugin == null
                        ? service.getFloatFirst(sm)
                        : service.getFloatFirst(plugin.getSpreadModel());
        String dynaRange = basePointInfo.getDynaRange();
        String areaRange = positionInfo.getAreaRange();
        RangeModel dynaRangeModel = SpreadAreaUtil.getRangModel(dynaRange);
        RangeModel areaRangModel = SpreadAreaUtil.getRangModel(areaRange);
        String realRange = "";
        // The real range spans the dynamic range's columns and the area's full height when
        // horizontal, or the area's full width and the dynamic range's rows when vertical.
        if (basePointInfo.isDirectHoriz()) {
            realRange =
                    ExcelUtils.xy2Pos(
                            dynaRangeModel.getX_start(),
                            areaRangModel.getY_start())
                            + ":"
                            + ExcelUtils.xy2Pos(
                            dynaRangeModel.getX_end(), areaRangModel.getY_end());
        } else {
            realRange =
                    ExcelUtils.xy2Pos(
                            areaRangModel.getX_start(),
                            dynaRangeModel.getY_start())
                            + ":"
                            + ExcelUtils.xy2Pos(
                            areaRangModel.getX_end(), dynaRangeModel.getY_end());
        }
        List<Map<String, Object>> cellValues =
                collectCell(points, SpreadAreaUtil.getRangModel(realRange), floatnumber);
        // Cells inside the dynamic range are processed and queued a second time.
        cellValues.addAll(collectCell(points, dynaRangeModel, floatnumber));
        // Only the multi-report plugin path pushes the nulls to the client here; the model cells
        // are cleared either way.
        if (!cellValues.isEmpty() && plugin != null) {
            SpreadClientInvoker.invokeUpdataValueMethod(
                    this.plugin.getClientViewProxy(), this.plugin.getSpreadKey(), cellValues);
        }
    }

    /**
     * 清空浮动行列
     *
     * @param points
     * @param rangeModel
     * @param floatnumber
     */
    private List<Map<String, Object>> collectCell(
            Set<Point> points, RangeModel rangeModel, List<String> floatnumber) {
        // Returns one update map per cell in the range, each with a null value, after clearing
        // that cell in the model.
        List<Map<String, Object>> cellValues = new ArrayList<>(16);
        for (int rowIndex = rangeModel.getY_start(); rowIndex <= rangeModel.getY_end(); rowIndex++) {
            for (int colIndex = rangeModel.getX_start(); colIndex <= rangeModel.getX_end(); colIndex++) {
                Cell cell = getEffectiveSheet().getCell(rowIndex, colIndex);
                Point point = new Point(cell.getCol(), cell.getRow());

                // Each cell is emptied and unmarked as MD data, whatever its members.
                cell.setValue(null);
                cell.setChangeVal(false);
                Map<String, Object> e = new HashMap<>(3);
                e.put("r", cell.getRow());
                e.put("c", cell.getCol());
                e.put("v", null);
                cellValues.add(e);
                cell.setMdDataDomain(false);
                // Float start cells keep members whose dimension is not floated; the iterator
                // removal edits the user object list in place.
                if (points.contains(point)) {
                    List<IDimMember> userObject = cell.getMemberFromUserObject();
                    if (null != userObject) {
                        for (Iterator<IDimMember> iterator = userObject.iterator(); iterator.hasNext(); ) {
                            IDimMember dimMember = iterator.next();
                            if (floatnumber.contains(dimMember.getDimension().getNumber())) {
                                iterator.remove();
                            }
                        }
                    }
                } else {
                    // Other cells lose every member and the floatmember user object.
                    cell.clearMembersOfUserObject();
                    if (cell.getUserObject().containsKey("floatmember")) {
                        cell.removeUserObject("floatmember");
                    }
                }
            }
        }
        return cellValues;
    }

    /**
     * Serializable record of how one float changed a range; checkAndFloat stores a list of them in
     * the page cache under floatarea.
     */
    public static class FloatArea implements Serializable {
        /**
         * Defaults to true; the two-argument constructor sets it from its argument.
         */
        private boolean isHasFloat = true;
        private String dynaRange; // 动态区域 B4:C5
        private String originalDynaRange; // 动态区域 B4:C5
        // B3:C7
        private int originalStartIndex = 0;
        private int originalendIndex = 0;
        // B4:C5
        private int dynaStartindex = 0;
        private int dynaEndindex = 0;
        // 动态区域大小
        private int floatSize = 0;
        // 设定维度组合
        private int rowMapSize = 0;
        /**
         * 0, 1 or 2, derived from comparing the original size with rowMapSize.
         */
        private int needBlankFloat = 0;
        private boolean isCol = false;
        /**
         * Indices deleted for this float; the seven-argument constructor copies into this list,
         * while the two-argument one replaces it with the caller's list.
         */
        private List<Integer> deledata = new ArrayList<>();

        /**
         * 设置情况
         * 1、拆点后行列增多
         * 2、浮动只是区域范围变化
         *
         * @param originalStartIndex 原始区域
         * @param originalendIndex
         * @param rowMapSize         数据大小
         */
        public FloatArea(
                int originalStartIndex,
                int originalendIndex,
                int rowMapSize,
                boolean isCol,
                String originalDynaRange,
                String dynaRange,
                List<Integer> deledata) {
            this.originalDynaRange = originalDynaRange;
            this.dynaRange = dynaRange;
            // 原始的基准区域
            this.originalStartIndex = originalStartIndex;
            this.originalendIndex = originalendIndex;
            this.rowMapSize = rowMapSize;
            // Original size along the float direction.
            int tempfloatsize = originalendIndex - originalStartIndex + 1;
            // Uses the isCol argument, since the field is assigned only at the end.
            dynaStartindex =
                    isCol
                            ? ExcelUtils.pos2X(dynaRange.split(":")[0])
                            : ExcelUtils.pos2Y(dynaRange.split(":")[0]);
            dynaEndindex =
                    isCol
                            ? ExcelUtils.pos2X(dynaRange.split(":")[1])
                            : ExcelUtils.pos2Y(dynaRange.split(":")[1]);
            // Size of the current dynamic range.
            floatSize = dynaEndindex - dynaStartindex + 1;
            // Original size minus rowMapSize: 2 or more gives 0, exactly 1 gives 1, and 0 or less
            // gives 2. Example: an original of 3 rows with rowMapSize 1, 2, 3 or 5 gives 0, 1, 2
            // and 2.
            if ((tempfloatsize - rowMapSize) >= 2) {
                // 不用插入，补空行就完事
                // 差2个行以上，不需要插入，但是需要补空行
                needBlankFloat = 0;
            } else if (tempfloatsize == rowMapSize) {
                // 相等，补量
                needBlankFloat = 2;
            } else if ((tempfloatsize - rowMapSize) == 1) {
                // 差1个行，补行
                needBlankFloat = 1;
            } else {
                //此处代表未插行
                needBlankFloat = 2;
            }
            this.isCol = isCol;
            this.deledata.addAll(deledata);
        }

        /**
         * Record for a float without insertion: only the deleted indices (counted into rowMapSize)
         * and the flag are set; ranges and indices stay zero or null.
         */
        public FloatArea(List<Integer> deledata, boolean isHasFloat) {
            this.deledata = deledata;
            // 把要删除的行加入行数集合计算
            this.rowMapSize += deledata.size();
            // 代表无浮动
            this.isHasFloat = isHasFloat;
        }

        public boolean isHasFloat() {
            return isHasFloat;
        }

        public String getDynaRange() {
            return dynaRange;
        }

        public String getOriginalDynaRange() {
            return originalDynaRange;
        }

        public int getOriginalStartIndex() {
            return originalStartIndex;
        }

        public int getOriginalendIndex() {
            return originalendIndex;
        }

        public int getDynaStartindex() {
            return dynaStartindex;
        }

        public int getDynaEndindex() {
            return dynaEndindex;
        }

        public int getFloatSize() {
            return floatSize;
        }

        public int getRowMapSize() {
            return rowMapSize;
        }

        public int getNeedBlankFloat() {
            return needBlankFloat;
        }

        public boolean isCol() {
            return isCol;
        }

        public List<Integer> getDeledata() {
            return deledata;
        }
    }

    /**
     * Keeps rows whose fixed-dimension values equal one of the fixed-member positions, grouped by
     * position in position order. The dimensions are taken from the first position, so every
     * position is expected to list them in the same order.
     */
    private List<Row> filterByFixMembers(List<Row>rows) {
        List<Row> realrows = new ArrayList<>(10);
        List<IDimMember> samplemems = basePointInfo.getFixMemberPosition().values().iterator().next();
        // A first position without members disables this filter.
        if (samplemems.size() < 1) {
            return rows;
        }
        List<String> fixdim = new ArrayList<>(samplemems.size());
        for (IDimMember m : samplemems) {
            fixdim.add(m.getDimension().getNumber());
        }
        Map<MemberGroupKey, List<Row>> rowMap = toRowMap(rows, fixdim);
        for (List<IDimMember> members : basePointInfo.getFixMemberPosition().values()) {
            List<Object> objMembers = new ArrayList<>(10);
            for (IDimMember m : members) {
                // A translation currency among the fixed members turns the filter off and returns
                // all rows unchanged.
                if (DimTypesEnum.CURRENCY.getNumber().equals(m.getDimension().getNumber())
                        && CurrencyTool.isTransCurrency(m.getNumber())) {
                    return rows;
                }
                objMembers.add(m.getNumber());
            }
            MemberGroupKey key = MemberGroupKey.create(objMembers);
            List<Row> list = rowMap.get(key);
            // Positions with no matching rows add nothing.
            if(list!=null)
            realrows.addAll(list);
        }

        return realrows;
    }

    /**
     * 设置浮动维度
     *
     * @param rows
     * @param floatnumber
     */
    private void filterFloatDim(List<Row> rows, List<String> floatnumber) {
        // Appends to the caller's list, so the list should be empty on entry to avoid duplicate
        // dimensions.
        for (BasePointInnerLineInfo info : basePointInfo.getBasePointInnerLineInfo()) {
            if (info.isFloated()) {
                floatnumber.add(info.getDimension().getNumber());
            }
        }
        // Org id 0 is passed when the supplier is not an OrgRelaMembSupplier.
        long orgId = 0;
        if (relaMembSupplier instanceof OrgRelaMembSupplier) {
            orgId = ((OrgRelaMembSupplier) relaMembSupplier).get_mainOrgId();
        }
        // filterRows returns nothing, so any filtering happens on the passed rows list itself.
        HideLogicImpl.filterRows(rows, basePointInfo, sm, getModelId(), orgId);

    }
    //获取设定区的mapkey
    private List<String>getDmNumberLis(){
        // Returns the dimension numbers of the first fixed-member position, or null when the base
        // point has no fixed positions, which makes autoFloat skip it.
        Iterator<List<IDimMember>>it=basePointInfo.getFixMemberPosition().values().iterator();
        List<String> dmNumberLis;
        if (!it.hasNext()) {
            return null;
        }
        List<IDimMember> dmList=it.next();
        dmNumberLis = new ArrayList<>(10);
        for (IDimMember dm : dmList) {
            dmNumberLis.add(dm.getDimension().getNumber());
        }
        return dmNumberLis;
    }

    /**
     * Chooses the row source. isCsl queries the area and then cleans MD data through
     * OffsetLogicImpl; direct 1 or 2 queries the area; otherwise rows are read straight from the
     * result set under the original dynamic range.
     */
    private List<Row> getRows(boolean isCsl, Map<String, MDResultSet> setmap) {
        List<Row> rows;
        if (isCsl) {
            rows =
                    FloatDataProvider.getResultRowByArea(
                            plugin == null ? templateModel : plugin.getTemplateModel(),
                            sm,
                            setmap,
                            positionInfo,
                            basePointInfo,dataTypeMap);
            long orgId = 0;
            if (relaMembSupplier instanceof OrgRelaMembSupplier) {
                orgId = ((OrgRelaMembSupplier) relaMembSupplier).get_mainOrgId();
            }
            // The offset flag is true whenever any Offset value is present in the thread cache.
            OffsetLogicImpl.cleanMdData(
                    sm,
                    plugin == null ? templateModel : plugin.getTemplateModel(),
                    positionInfo,
                    basePointInfo,
                    rows,
                    ThreadCache.get("Offset") != null,
                    orgId);
        } else if (basePointInfo.getDirect() == 1 || basePointInfo.getDirect() == 2) {
            rows =
                    FloatDataProvider.getResultRowByArea(
                            plugin == null ? templateModel : plugin.getTemplateModel(),
                            sm,
                            setmap,
                            positionInfo,
                            basePointInfo,dataTypeMap);
        } else {
            rows = FloatDataProvider.getResultRowByArea(setmap, basePointInfo.getOriginalDynaRange());
        }
        return rows;
    }

    /**
     * Indices removed during matching, accumulated from checkHasFloat's results and emptied after
     * a FloatArea is recorded.
     */
    private List<Integer> deledata = new ArrayList<>();
    private static final String MATCHBASEINFOWITHROWCOL = "matchbaseinfowithrowcol";

    /**
     * 检验是否需要浮动
     *
     * @param entryKey
     * @param floatnumber
     * @param rangestartindex
     * @param rangeendindex
     * @param startvalueindex
     * @return
     */
    private boolean checkHasFloat(
            int entryKey,
            List<String> floatnumber,
            int rangestartindex,
            int rangeendindex,
            int startvalueindex) {
        // Tries to match rows into MD data cells already in the range at the fixed offset. Returns
        // true when such cells exist but no group was available, false otherwise; when MD cells
        // exist and it returns false, rowslimitfix is rebuilt from the grouped rows in group
        // order.
        Map<MemberGroupKey, List<Row>> mapData = null;
        // Local list of unmatched indices; only the ones dealFloatBlankRowCol returns reach the
        // field.
        List<Integer> deledata = new ArrayList<>(10);
        int moneyColIndex = -1;
        // 判断是否有命中行列
        boolean gobyfilter = false;
        // Dimension/member pairs for the current cell, reused and cleared after each MD data cell.
        List<Pair<String, String>> k = new ArrayList<>(10);
        for (int i = rangestartindex; i <= rangeendindex; i++) {
            // Horizontal floats walk columns along the row at startvalueindex plus the fixed
            // offset; vertical floats walk rows along that column.
            Cell cell = basePointInfo.isDirectHoriz()
                    ? getEffectiveSheet().getCell(startvalueindex + entryKey, i)
                    : getEffectiveSheet().getCell(i, startvalueindex + entryKey);
            // 获取格子数据
            if (cell.isMdDataDomain()) {
                gobyfilter = true;
                List<IDimMember> mems = cell.getMemberFromUserObject();
                if (mems != null && !mems.isEmpty()) {
                    //判断浮动维度中是否有实体，有则使用固定取数方式
                    boolean floatEntity = false;
                    for (IDimMember mem : mems) {
                        // Only members of floated dimensions go into the key; a floated entity
                        // suppresses the default entity below.
                        if (floatnumber.contains(mem.getDimension().getNumber())) {
                            k.add(Pair.onePair(mem.getDimension().getNumber(), mem.getNumber()));
                            if (DimTypesEnum.ENTITY.getNumber().equals(mem.getDimension().getNumber())) {
                                floatEntity = true;
                            }
                        }
                    }
                    // 处理实体成员
                    if (cell.getUserObject("entity") != null) {
                        // An entity user object on the cell wins; otherwise the report org number
                        // is used, unless the entity already floats.
                        k.add(
                                Pair.onePair(
                                        DimTypesEnum.ENTITY.getNumber(),
                                        (String) cell.getUserObject("entity")));
                    } else if (!floatEntity) {
                        k.add(Pair.onePair(DimTypesEnum.ENTITY.getNumber(), reportOrgNumber));
                    }
                    // The grouping is built once, from the dimensions of the first cell with
                    // members, so later cells are expected to produce pairs in the same order;
                    // rowslimitfix must be non-empty for get(0).
                    if (mapData == null) {
                        moneyColIndex = rowslimitfix.get(0).getColIndex(FacTabFieldDefEnum.FIELD_MONEY.getField());
                        List<String> dims = new ArrayList<>(k.size());
                        for (Pair p : k) {
                            dims.add(p.p1.toString());
                        }
                        mapData = toRowMap(rowslimitfix, dims);
                    }

                    List<Object> members = new ArrayList<>(k.size());
                    for (Pair p : k) {
                        members.add(p.p2);
                    }
                    MemberGroupKey key = MemberGroupKey.create(members);
                    if (mapData.containsKey(key)) {
                        // A matched group is handed to FloatDataProvider with the money column
                        // index; an unmatched index is queued for deletion.
                        FloatDataProvider.dealRowByPack(mapData, key, cell, moneyColIndex);
                    } else {
                        deledata.add(i);
                    }
                }
                k.clear();
            }
        }
        // Unmatched indices are reset, and those below the last valued row or column are deleted.
        if(deledata.size()>0) {
            List<Integer> clearData = dealFloatBlankRowCol(rangestartindex, rangeendindex, deledata);
            this.deledata.addAll(clearData);
        }
        if (gobyfilter) {
            // MD cells were found, but either none had members or no groups exist, so floating is
            // reported as not needed.
            if (mapData == null || mapData.isEmpty()) {
                return true;
            }
            // mapData holds separate lists built by toRowMap, so clearing rowslimitfix first does
            // not empty them.
            rowslimitfix.clear();
            for (List<Row> rs : mapData.values()) {
                rowslimitfix.addAll(rs);
            }
        }

        return false;
    }

    /**
     * Resets each unmatched row or column in sheet 0, finds the last index in the range whose row
     * or column still has a value, and keeps only unmatched indices before it. Example: unmatched
     * 6 and 8 with last valued row 7 keeps only 6; with no valued row the last index stays 0 and
     * nothing is kept.
     */
    private List<Integer> dealFloatBlankRowCol(int rangestartindex, int rangeendindex, List<Integer> deledata) {
        Sheet sheet = sm.getBook().getSheet(0);
        if(basePointInfo.isDirectHoriz()) {
            for(Integer del_num:deledata) {
                sheet.resetColumn(del_num);
            }
        }else {
            for(Integer del_num:deledata) {
                sheet.resetRow(del_num);
            }
        }

        // The scan runs after the resets and goes backward from the range end, stopping at the
        // first row or column with any non-null cell value.
        int lastHasVauleIndex=0;
        if(basePointInfo.isDirectHoriz()) {
            outter:
            for(int cur_Index=rangeendindex;cur_Index>=rangestartindex ;cur_Index--) {
                for(Cell cell:sheet.getCol(cur_Index)) {
                    if(cell.getValue()!=null) {
                        lastHasVauleIndex = cur_Index;
                        break outter;
                    }
                }
            }
        } else {
            outter:
            for(int cur_Index=rangeendindex;cur_Index>=rangestartindex ;cur_Index--) {
                for(Cell cell:sheet.getRow(cur_Index)) {
                    if(cell.getValue()!=null) {
                        lastHasVauleIndex = cur_Index;
                        break outter;
                    }
                }
            }
        }
        int final_LastHasVauleRow = lastHasVauleIndex;
        List<Integer> clearData = deledata.stream().filter(d->d.intValue()<final_LastHasVauleRow).collect(Collectors.toList());
        AskExcuteInfo excuteinfo = basePointInfo.isDirectHoriz()
                ? new AskExcuteInfo(1, RowColExcuteEnum.DELETECOL, clearData)
                : new AskExcuteInfo(0, RowColExcuteEnum.DELETEROW, clearData);
            // Only the multi-report plugin executes the delete here; the indices are returned
            // either way and added to the deledata field.
            if (plugin != null)
                plugin.adjustSheetModelAndJs(excuteinfo);
        return clearData;
    }

    /**
     * Writes one group into the sheet at startIndex. Each floated inner line gets the group's
     * member for its dimension, and non-floated lines with dynamic scopes get their first scope
     * member; each such cell receives the member, a label and the message back-fill.
     */
    private void updataSheetModel(
            MemberGroupKey dimlist, int startIndex, RangeModel rangeModel, DimGroupKey dimkey) {
        int row = 0;
        int col = 0;
        List<IDimMember> members = new ArrayList<>(10);
        for (BasePointInnerLineInfo info : basePointInfo.getBasePointInnerLineInfo()) {
            if (info.isFloated()) {
                members.clear();
                int offset = info.getOffset();
                // Sequence and hidden lines are placed at offset 0 instead of their own offset.
                if(info.isSeq() || info.isIshide()) offset = 0;
                // Horizontal floats place the line at the dynamic range's top row plus offset, in
                // column startIndex; vertical floats use the left column plus offset, in row
                // startIndex.
                if (basePointInfo.isDirectHoriz()) {
                    row = rangeModel.getY_start() + offset;
                    col = startIndex;
                } else {
                    col = rangeModel.getX_start() + offset;
                    row = startIndex;
                }
                IDimension dimension = info.getDimension();
                // The group key holds values in floatnumber order; dimkey gives this dimension's
                // position in it.
                String numbernum =
                        dimlist.getValue(dimkey.getIndex(info.getDimension().getNumber()))
                                .toString();
                // Entity values are mapped through relaMembSupplier before the lookup; other
                // dimensions are looked up as is.
                String findNum =
                        DimTypesEnum.ENTITY.getNumber().equals(dimension.getNumber())
                                ? relaMembSupplier.access(numbernum)
                                : numbernum;
                IDNumberTreeNode node =
                        MemberReader.findMemberByNumber(
                                MemberReader.findModelNumberById(getModelId()),
                                dimension.getNumber(),
                                findNum);
                // A fresh DimMember carries the model node's name and number.
                IDimMember member = new DimMember(node.getName(), node.getNumber(), null, dimension);
                // Entity members with a parent also record the node's parent-son number.
                if (DimTypesEnum.ENTITY.getNumber().equals(dimension.getNumber())
                        && node.getParent() != null) {
                    ((DimMember) member).setPar_SonNum(node.getParent_SonNumber());
                }
                members.add(member);
                // Sequence lines store the member as seqobject, hidden lines go to HideLogicImpl
                // with the raw number, and all others add it to the cell's members.
                if (info.isSeq()) {
                    getEffectiveSheet().getCell(row, col).setUserObject("seqobject",member);
                } else if (info.isIshide()) {
                    HideLogicImpl.fixHideMember(
                            sm, getEffectiveSheet().getCell(row, col), basePointInfo, numbernum);
                } else {
                    getEffectiveSheet().getCell(row, col).addDims2UserObject(members);
                }
                // The label form follows the display pattern: ordinal 0 without a pattern,
                // otherwise the pattern's ordinal plus one.
                PositionInfo.FloatMemDisplayPattern pattern = basePointInfo.getFloatMemDisplayPattern(positionInfo);
                // 根据类型生成msg
                int ordinal = pattern == null
                        ? 0 : pattern.ordinal() + 1;
                String msg = getEffectiveSheet().getCell(row, col).displayDimMsg(ordinal);
                getEffectiveSheet().getCell(row, col).setValue(msg);
                // The label is queued in cellValues for the client, built by the plugin's map
                // builder when the plugin is present.
                if (plugin != null)
                    cellValues.add(plugin.packedUpdateCellMap(row, col, msg));
                else
                    cellValues.add(packedUpdateCellMap(row, col, msg));
                TemplateFloatUtil.setMsgBack2Cell(
                        getModelId(),
                        sm,
                        row,
                        col,
                        null,
                        true,
                        false,
                        positionInfo,
                        basePointInfo);
            } else if (info.isFloated() || !info.getDynaMembScopes().isEmpty()) {
                // Reached only for non-floated lines with dynamic member scopes, since floated
                // lines take the first branch.
                members.clear();
                int offset = info.getOffset();
                // Lines with offset -1 have no cell and are skipped.
                if(offset == -1){
                    continue;
                }
                if(info.isSeq() || info.isIshide()) offset = 0;
                if (basePointInfo.isDirectHoriz()) {
                    row = rangeModel.getY_start() + offset;
                    col = startIndex;
                } else {
                    col = rangeModel.getX_start() + offset;
                    row = startIndex;
                }
                Cell currentCell = getEffectiveSheet().getCell(row, col);
                // Only the first scope's member is used.
                IDimMember member = info.getDynaMembScopes().get(0).getMember();
                String numbernum = member.getNumber();
                String entity = DimEntityNumEnum.getEntieyNumByNumber(member.getDimension().getNumber());

                // Looks the member up by id in the table derived from its dimension number,
                // falling back to a number lookup when the id is not found.
                IDNumberTreeNode node = MemberReader.findMemberById(MemberReader.findModelNumberById(getModelId()),
                        entity, member.getId());
                if(node == IDNumberTreeNode.NotFoundTreeNode) {
                    node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()),
                            member.getDimension().getNumber(), numbernum);
                }
                member =
                        new DimMember(
                                node.getName(),
                                node.getNumber(),
                                null,
                                member.getDimension());
                if (DimTypesEnum.ENTITY.getNumber().equals(member.getDimension().getNumber())
                        && node.getParent() != null) {
                    ((DimMember) member).setPar_SonNum(node.getParent_SonNumber());
                }
                members.add(member);
                if (info.isSeq()) {
                    getEffectiveSheet().getCell(row, col).setUserObject("seqobject",member);
                } else if (info.isIshide()) {
                    HideLogicImpl.fixHideMember(
                            sm, getEffectiveSheet().getCell(row, col), basePointInfo, numbernum);
                } else {
                    getEffectiveSheet().getCell(row, col).addDims2UserObject(members);
                }
                PositionInfo.FloatMemDisplayPattern pattern = basePointInfo.getFloatMemDisplayPattern(positionInfo);
                // 根据类型生成msg
                int ordinal = pattern == null
                        ? 0 : pattern.ordinal() + 1;
                // In this branch the label is written to the model cell only, and nothing is added
                // to cellValues.
                String msg = currentCell.displayDimMsg(ordinal);
                currentCell.setValue(msg);
                TemplateFloatUtil.setMsgBack2Cell(
                        getModelId(),
                        sm,
                        row,
                        col,
                        null,
                        true,
                        false,
                        positionInfo,
                        basePointInfo);
            }
        }
    }

    /**
     * Builds one client update entry with the row, column and value under the keys
     * SpreadProperties defines for the update method.
     */
    public Map<String, Object> packedUpdateCellMap(int r, int c, Object value) {
        Map<String, Object> valMap = new HashMap<>(16);
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), r);
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c);
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
        return valMap;
    }
    /**
     * The multi-report plugin wins, then the base form plugin, then the modelId field.
     */
    private long getModelId() {
        if (plugin == null) {
            if (abplugin == null) {
                return this.modelId;
            }
            return abplugin.getModelId();
        }
        return plugin.getModelId();
    }

    /**
     * Groups rows by their values in the given dimension columns, keeping first-appearance order.
     * Column positions are read from the first row, so all rows must share its layout. Example:
     * rows with values (E1,A1), (E2,A1), (E1,A1) yield two groups, the first holding two rows.
     */
    private Map<MemberGroupKey, List<Row>> toRowMap(
            List<Row> rows, List<String> dims) {
        // No rows gives an empty map without touching column indices.
        if (rows.size() == 0) {
            return new LinkedHashMap<>();
        }
        int[] colIndeies = new int[dims.size()];
        for (int i = 0; i < dims.size(); i++) {
            colIndeies[i] = rows.get(0).getColIndex(dims.get(i));
        }
        Map<MemberGroupKey, List<Row>> rowMap = new LinkedHashMap<>(16);
        for (Row row : rows) {
            MemberGroupKey key = MemberGroupKey.create(colIndeies, row);
            List<Row> rs = rowMap.get(key);
            if (rs == null) {
                rs = new ArrayList<>(10);
                rowMap.put(key, rs);
            }
            rs.add(row);
        }
        return rowMap;
    }

    /**
     * 找出起始插入点
     *
     * @param range
     * @return
     */
    public int findStart2insertIndex(String range, boolean isCol) {
        // Returns the insertion index for a range. Scanning backward from the last row or column,
        // the first one holding members or a value decides: its index is returned if it is the
        // range end, otherwise the next index; if all are empty, the range start is returned.
        // Example: rows 3..5 with row 4 occupied give 5, row 5 occupied gives 5, none gives 3.
        String start = range.split(":")[0];
        String end = range.split(":")[1];
        int start2insert = isCol ? ExcelUtils.pos2X(start) : ExcelUtils.pos2Y(start);
        int endInsert = isCol ? ExcelUtils.pos2X(end) : ExcelUtils.pos2Y(end);
        // 需要在插入之前找到该插入行和插入列是否有值,再补插入,从后往前找
        if (isCol) {
            for (int i = ExcelUtils.pos2X(end); i >= ExcelUtils.pos2X(start); i--) {
                for (int j = ExcelUtils.pos2Y(end); j >= ExcelUtils.pos2Y(start); j--) {
                    Cell cell = getEffectiveSheet().getCell(j, i);
                    if ((cell.getMemberFromUserObject() != null
                                    && cell.getMemberFromUserObject().size() > 0)
                            || !cell.isNullValue()) {
                        //判断有值的行列是否为基准区最后一行或列
                        return (i==endInsert?i:i+1);
                    }
                }
            }
        } else {
            for (int i = ExcelUtils.pos2Y(end); i >= ExcelUtils.pos2Y(start); i--) {
                for (int j = ExcelUtils.pos2X(end); j >= ExcelUtils.pos2X(start); j--) {
                    Cell cell = getEffectiveSheet().getCell(i, j);
                    if ((cell.getMemberFromUserObject() != null
                                    && cell.getMemberFromUserObject().size() > 0)
                            || !cell.isNullValue()) {
                        return (i==endInsert?i:i+1);
                    }
                }
            }
        }
        // 未找到维度成员或单元格有值
        return start2insert;
    }

    /**
     * Every read and write in this class targets the first sheet.
     */
    private Sheet getEffectiveSheet() {
        return sm.getBook().getSheet(0);
    }

    /**
     * 同步模型和平台
     *
     * @param excuteinfo
     * @param pageCache
     */
    public void adjustSheetModelAndJs(AskExcuteInfo excuteinfo, IPageCache pageCache) {
        // Applies the row/column change to the sheet model first, then shifts area ranges, marks
        // special cells and sends the command to the client.
        SpreadDataModel.adjustSheet(excuteinfo,this.sm);
        adjustPositonInfo(excuteinfo,pageCache);

    }

    /**
     * 调整 PositionInfo 位置信息
     *
     * @param excuteinfo
     */
    private void adjustPositonInfo(AskExcuteInfo excuteinfo, IPageCache pageCache) {
        // A match list cached by an earlier call is used once and then removed; otherwise it is
        // computed now. Either way, only base points whose range contained an operation index get
        // their special cells marked.
        String serial;
        List<FMatchBaseInfo> matchbaseinfos;
        serial = pageCache.get(MATCHBASEINFOWITHROWCOL);
        if (serial != null) {
            matchbaseinfos = (List<FMatchBaseInfo>) ObjectSerialUtil.deSerializedBytes(serial);
        } else {
            boolean isdirectHoriz = excuteinfo.getOperation() == 1;
            // The serialize-deserialize round trip yields a detached copy of the computed matches;
            // the page-cache entry that method writes is removed right after.
            matchbaseinfos = (List<FMatchBaseInfo>) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(this.matchBasePositonWithOperationdata(isdirectHoriz, excuteinfo, this.sm,pageCache)));
        }
        pageCache.remove(MATCHBASEINFOWITHROWCOL);
        matchbaseinfos.forEach(
                (matchbaseinfo) -> {
                    BasePointInfo currentbasepositinfo = matchbaseinfo.getBasepoint();
                    if (currentbasepositinfo != null) {
                        MarkSpecialCell.markSpecialCells(
                                currentbasepositinfo,
                                false,
                                this.view,
                                this.spread_key);
                    }
                });
        this.returndatatoView(excuteinfo, this.view);
        // Deletions shift ranges by -1 per index, insertions by +1.
        boolean deleteOrAdd = excuteinfo.getMethod() == RowColExcuteEnum.DELETECOL || excuteinfo.getMethod() == RowColExcuteEnum.DELETEROW;
        excuteinfo
                .getOperationdata()
                .forEach(
                        (dealdata) -> {
                            // Every position's range is shifted once for each single index, and
                            // once more for each batch entry.
                            AdjustRangeEvent adjust =  new AdjustRangeEvent(dealdata, excuteinfo.getOperation(), deleteOrAdd? -1 : 1);
                            adjust.setCheck(excuteinfo.isCheck());
                            this.sm.getAreaManager().getPostionInfoSet().forEach(pos -> {
                                pos.adjustRange(adjust);

                            });
                        });
        excuteinfo.getBatchOperationData().forEach(dealdata->{
            // A batch entry shifts by its size at once. Example: inserting 4 rows at row 9 as a
            // batch moves positions by 4 from row 9.
            AdjustRangeEvent adjust =   new AdjustRangeEvent(dealdata.getOprtPosition(),excuteinfo.getOperation(),dealdata.getSize() * (deleteOrAdd?-1:1));
            adjust.setCheck(excuteinfo.isCheck());
            this.sm.getAreaManager().getPostionInfoSet().forEach((pos) -> {
                pos.adjustRange(adjust);

            });
        });
    }

    /**
     * @param excuteinfo
     * @param view
     */
    private void returndatatoView(AskExcuteInfo excuteinfo, IFormView view) {
        // Sends the row/column command to the client control named by spread_key. Contiguous
        // non-empty operations are sent as one index and count, so three inserts at 9 become index
        // 9 and count 3; other operations send the raw index list.
        LinkedHashMap<String,Object> map =new LinkedHashMap<>(16);
        map.put("status", Boolean.valueOf(true));
        if (excuteinfo.isCon() && excuteinfo.getOperationdata().size() > 0) {
            List<Map<String,Object>> rangeList= new ArrayList<>(10);
            Map<String,Object> data = new HashMap<>(16);
            data.put("index",excuteinfo.getOperationdata().get(0));
            data.put("count",excuteinfo.getOperationdata().size());
            rangeList.add(data);
            map.put("data", rangeList);
        } else {
            map.put("data", excuteinfo.getOperationdata());
        }
        (view.getService(IClientViewProxy.class))
                .invokeControlMethod(
                        this.spread_key,
                        excuteinfo.getMethod().getMethod(),
                        new Object[] {map});
    }

    /**
     * Works on a serialized copy of the indices, because the matching removes claimed indices from
     * the list it iterates.
     */
    private List<FMatchBaseInfo> matchBasePositonWithOperationdata(boolean direct, AskExcuteInfo excuteinfo,SpreadManager sm, IPageCache pageCache) {
        List<Integer> operationdata = (List<Integer>) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(excuteinfo.getOperationdata()));
        return matchBasePositonWithOperationdata(direct, operationdata, sm, pageCache);
    }
    /**
     * Assigns each index to the first base point, in position order, whose dynamic range contains
     * it along the given direction, and removes it so no later base point claims it. Leftover
     * indices form a last entry with null position and base point. The list is also stored in the
     * page cache for adjustPositonInfo.
     */
    private List<FMatchBaseInfo> matchBasePositonWithOperationdata(boolean direct, List<Integer> operationdata,SpreadManager sm, IPageCache pageCache) {
        List<FMatchBaseInfo> matchbaseinfos = new ArrayList<>(10);
        sm.getAreaManager()
                .getPostionInfoSet()
                .forEach(
                        (position) -> {
                            position
                                    .getBasePoints()
                                    .forEach(
                                            (basepoint) -> {
                                                FMatchBaseInfo matchbaseinfo = new FMatchBaseInfo(position, basepoint, new ArrayList<>(10));
                                                RangeModel rangemodel = SpreadAreaUtil.getRangModel(basepoint.getDynaRange());
                                                for (Iterator<Integer> dataiterator = operationdata.iterator(); dataiterator.hasNext(); ) {
                                                    Integer data = dataiterator.next();
                                                    if (direct) {
                                                        if (data.intValue() >= rangemodel.getX_start() && data.intValue() <= rangemodel.getX_end()) {
                                                            matchbaseinfo.getRowOrcols().add(data);
                                                            dataiterator.remove();
                                                        }
                                                        // The single-row or single-column flag is set only
                                                        // when at least one index was examined.
                                                        if (rangemodel.getX_start() == rangemodel.getX_end()) {
                                                            matchbaseinfo.setOnlyOneRowCol(true);
                                                        }
                                                    } else {
                                                        if (data.intValue() >= rangemodel.getY_start() && data.intValue() <= rangemodel.getY_end()) {
                                                            matchbaseinfo.getRowOrcols().add(data);
                                                            dataiterator.remove();
                                                        }
                                                        if (rangemodel.getY_start() == rangemodel.getY_end()) {
                                                            matchbaseinfo.setOnlyOneRowCol(true);
                                                        }
                                                    }
                                                }
                                                if (matchbaseinfo.getRowOrcols().size() > 0) {
                                                    matchbaseinfos.add(matchbaseinfo);
                                                }
                                            });
                        });
        matchbaseinfos.add(new FMatchBaseInfo(null, null, operationdata));
        pageCache.put(MATCHBASEINFOWITHROWCOL, ObjectSerialUtil.toByteSerialized(matchbaseinfos));
        return matchbaseinfos;
    }

    /**
     * Serializable pairing of a position and base point with the row or column indices that fell
     * into its dynamic range, plus a flag for single-line ranges.
     */
    static class MatchBaseInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        private BasePointInfo basepoint;
        private PositionInfo positioninfo;
        private List<Integer> rowOrcols = new ArrayList<>(10);
        private boolean isOnlyOneRowCol = false;
        /**
         * The constructor calls a final setter, so subclasses cannot change how the base point is
         * stored during construction.
         */
        public MatchBaseInfo(PositionInfo positioninfo, BasePointInfo basepoint, List<Integer> rowOrcols) {
            this.positioninfo = positioninfo;
            this.setBasepoint(basepoint);
            this.rowOrcols = rowOrcols;
        }
        /**
         * @return the positioninfo
         */
        public PositionInfo getPositioninfo() {
            return positioninfo;
        }
        /**
         * @param positioninfo the positioninfo to set
         */
        public void setPositioninfo(PositionInfo positioninfo) {
            this.positioninfo = positioninfo;
        }
        /**
         * @return the basepoint
         */
        public BasePointInfo getBasepoint() {
            return basepoint;
        }
        /**
         * @param basepoint the basepoint to set
         */
        public final void setBasepoint(BasePointInfo basepoint) {
            this.basepoint = basepoint;
        }
        /**
         * @return the rowOrcols
         */
        public List<Integer> getRowOrcols() {
            return rowOrcols;
        }
        /**
         * @param rowOrcols the rowOrcols to set
         */
        public void setRowOrcols(List<Integer> rowOrcols) {
            this.rowOrcols = rowOrcols;
        }

        /**
         * @return the isOnlyOneRowCol
         */
        public boolean isOnlyOneRowCol() {
            return isOnlyOneRowCol;
        }

        /**
         * @param isOnlyOneRowCol the isOnlyOneRowCol to set
         */
        public void setOnlyOneRowCol(boolean isOnlyOneRowCol) {
            this.isOnlyOneRowCol = isOnlyOneRowCol;
        }
    }


    /**
     * 在指定起始位置相邻插入
     *
     * @param start2insert
     * @param num
     * @param range
     * @param isCol
     */
    public void insertRank(int start2insert, int num, String range, boolean isCol, IPageCache pageCache) {

        // Inserts enough rows or columns at start2insert to hold num groups, counting the rows
        // already available between start2insert and the range end. Example: range rows 3..5,
        // start2insert 4 and num 4 give 4 - (5 - 4) = 3 insertions at row 4.
        List<Integer> insertdata = new ArrayList<>(10);
        boolean ischeck = true;
        if (StringUtils.isNotEmpty(range)) {
            int beginindex =
                isCol
                    ? ExcelUtils.pos2X(range.split(":")[0])
                    : ExcelUtils.pos2Y(range.split(":")[0]);
            int endindex =
                isCol
                    ? ExcelUtils.pos2X(range.split(":")[1])
                    : ExcelUtils.pos2Y(range.split(":")[1]);
            // 预设处理逻辑区域的距离,暂时未变,为：要插入的位置和最后一行或列的距离
            num = num - (endindex - start2insert);
            // 需要去校验基准定位点
            if (start2insert == beginindex || start2insert == endindex) {
                // When the insertion point is a range boundary, a one-index match is recorded in
                // the thread cache and the range check is turned off for this operation; at the
                // range start, the insertion moves one past it.
                List<Integer> tem = new ArrayList<>(10);
                tem.add(start2insert);
                if (start2insert == beginindex) {
                    // 插入位置为区域起点时后移一位
                    start2insert = start2insert + 1;
                }
                AskExcuteInfo excuteinfo =
                        isCol
                                ? new AskExcuteInfo(
                                1, RowColExcuteEnum.INSERTCOL, tem)
                                : new AskExcuteInfo(
                                0, RowColExcuteEnum.INSERTROW, tem);
                ThreadCache.put(
                        MATCHBASEINFOWITHROWCOL,
                        this.matchBasePositonWithOperationdata(isCol, excuteinfo));
                ischeck = false;
            }
        }
        // A negative count inserts nothing.
        if (num >= 0) {
            for (int i = 0; i < num; i++) {
                insertdata.add(start2insert);
            }
        }

        AskExcuteInfo excuteinfo =
            isCol
                ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, insertdata)
                : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertdata);
        excuteinfo.setCheck(ischeck);
        // Insertions are marked contiguous so the client receives an index and count.
        excuteinfo.setCon(true);
        // 只插入一行/列且位于区域起点时，调整到起点之后
        if (StringUtils.isNotEmpty(range)) {
            adjustInsertIndex(excuteinfo, range);
        }
        // More than one index collapses into one batch entry of first index and count, leaving the
        // single-index list empty, so adjustPositonInfo shifts ranges by the batch size.
        if (excuteinfo.getOperationdata().size() > 1) {
            AskExcuteInfo.BatchOperationList batch = new AskExcuteInfo.BatchOperationList();
            batch.addBatchOperationInfo(excuteinfo.getOperationdata().get(0), excuteinfo.getOperationdata().size());
            excuteinfo.getOperationdata().clear();
            excuteinfo.setBatchOperateData(batch);
        }
        // Sheet model first, then area ranges and client, the same order as adjustSheetModelAndJs.
        SpreadDataModel.adjustSheet(excuteinfo,this.sm);
        adjustPositonInfo(excuteinfo, pageCache);
    }

    /**
     * Thread-cache variant: matches a serialized copy of the indices and stores the result under
     * MATCHBASEINFOWITHROWCOL in ThreadCache rather than in the page cache.
     */
    private List<FMatchBaseInfo> matchBasePositonWithOperationdata(boolean direct, AskExcuteInfo excuteinfo) {
        List<Integer> operationdata = (List<Integer>) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(excuteinfo.getOperationdata()));
        return matchBasePositonWithOperationdata(direct, operationdata);
    }
    /**
     * Same assignment rule as the page-cache variant: each index goes to the first base point
     * whose range contains it, and leftovers go to a final entry with null position and base
     * point.
     */
    private List<FMatchBaseInfo> matchBasePositonWithOperationdata(boolean direct, List<Integer> operationdata) {
        List<FMatchBaseInfo> matchbaseinfos = new ArrayList<>(10);
        sm.getAreaManager()
                .getPostionInfoSet()
                .forEach(
                        (position) -> {
                            position
                                    .getBasePoints()
                                    .forEach(
                                            (basepoint) -> {
                                                FMatchBaseInfo matchbaseinfo = new FMatchBaseInfo(position, basepoint, new ArrayList<>(10));
                                                RangeModel rangemodel = SpreadAreaUtil.getRangModel(basepoint.getDynaRange());
                                                for (Iterator<Integer> dataiterator = operationdata.iterator(); dataiterator.hasNext(); ) {
                                                    Integer data = dataiterator.next();
                                                    if (direct) {
                                                        if (data.intValue() >= rangemodel.getX_start() && data.intValue() <= rangemodel.getX_end()) {
                                                            matchbaseinfo.getRowOrcols().add(data);
                                                            dataiterator.remove();
                                                        }
                                                        if (rangemodel.getX_start() == rangemodel.getX_end()) {
                                                            matchbaseinfo.setOnlyOneRowCol(true);
                                                        }
                                                    } else {
                                                        if (data.intValue() >= rangemodel.getY_start() && data.intValue() <= rangemodel.getY_end()) {
                                                            matchbaseinfo.getRowOrcols().add(data);
                                                            dataiterator.remove();
                                                        }
                                                        if (rangemodel.getY_start() == rangemodel.getY_end()) {
                                                            matchbaseinfo.setOnlyOneRowCol(true);
                                                        }
                                                    }
                                                }
                                                if (matchbaseinfo.getRowOrcols().size() > 0) {
                                                    matchbaseinfos.add(matchbaseinfo);
                                                }
                                            });
                        });
        matchbaseinfos.add(new FMatchBaseInfo(null, null, operationdata));
        ThreadCache.put(MATCHBASEINFOWITHROWCOL, matchbaseinfos);
        return matchbaseinfos;
    }

    /**
     * Serializable pairing of a position and base point with the indices matched into its dynamic
     * range; the page-cache variant stores serialized lists of these.
     */
    static class FMatchBaseInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        private BasePointInfo basepoint;
        private PositionInfo positioninfo;
        private List<Integer> rowOrcols = new ArrayList<>(10);
        private boolean isOnlyOneRowCol = false;
        public FMatchBaseInfo(PositionInfo positioninfo, BasePointInfo basepoint, List<Integer> rowOrcols) {
            this.positioninfo = positioninfo;
            this.setBasepoint(basepoint);
            this.rowOrcols = rowOrcols;
        }
        /**
         * @return the positioninfo
         */
        public PositionInfo getPositioninfo() {
            return positioninfo;
        }
        /**
         * @param positioninfo the positioninfo to set
         */
        public void setPositioninfo(PositionInfo positioninfo) {
            this.positioninfo = positioninfo;
        }
        /**
         * @return the basepoint
         */
        public BasePointInfo getBasepoint() {
            return basepoint;
        }
        /**
         * @param basepoint the basepoint to set
         */
        public final void setBasepoint(BasePointInfo basepoint) {
            this.basepoint = basepoint;
        }
        /**
         * @return the rowOrcols
         */
        public List<Integer> getRowOrcols() {
            return rowOrcols;
        }
        /**
         * @param rowOrcols the rowOrcols to set
         */
        public void setRowOrcols(List<Integer> rowOrcols) {
            this.rowOrcols = rowOrcols;
        }

        /**
         * @return the isOnlyOneRowCol
         */
        public boolean isOnlyOneRowCol() {
            return isOnlyOneRowCol;
        }

        /**
         * @param isOnlyOneRowCol the isOnlyOneRowCol to set
         */
        public void setOnlyOneRowCol(boolean isOnlyOneRowCol) {
            this.isOnlyOneRowCol = isOnlyOneRowCol;
        }
    }

    /**
     * 调整插入行起始位置
     */
    private void adjustInsertIndex(AskExcuteInfo excuteinfo, String range) {
        // Only insertions are changed: a single insertion exactly at the range start moves one
        // past it. Example: range rows 3..5 with an insert at 3 becomes 4; two or more indices are
        // left alone.
        if ((RowColExcuteEnum.DELETECOL != excuteinfo.getMethod()
                && RowColExcuteEnum.DELETEROW != excuteinfo.getMethod())) {
            String startPoint = range.split(":")[0];
            int start =
                    RowColExcuteEnum.INSERTCOL == excuteinfo.getMethod()
                            ? ExcelUtils.pos2X(startPoint)
                            : ExcelUtils.pos2Y(startPoint);
            if (excuteinfo.getOperationdata().size() == 1
                    && excuteinfo.getOperationdata().get(0) == start) {
                excuteinfo.getOperationdata().clear();
                excuteinfo.getOperationdata().add(start + 1);
            }
        }
    }
}
