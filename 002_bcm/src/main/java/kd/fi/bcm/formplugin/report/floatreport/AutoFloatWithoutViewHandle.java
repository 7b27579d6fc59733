/*
 * Lays out the floating rows or columns of a report sheet from fetched data, without a separate
 * view, and keeps the sheet model and the position records in step. `autoFloat` visits each sorted
 * position info and each of its base points in turn, keeping the current pair in instance fields.
 * For each pair it fetches and filters result rows, clears or inserts sheet lines, and writes the
 * member of each group into the inserted cells. Every insert or delete goes through
 * `adjustSheetModelAndJs` or `insertRank`, which change the sheet first and then shift the ranges
 * of every position info. Each processed base point adds a float area record to the thread cache
 * under "floatarea", and the float direction is read from the thread cache key `FLOATTYPE`.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.sql.DimGroupKey;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MemberGroupKey;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.style.adjust.FloatDataProvider;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.template.util.TemplateScanMemberService;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.Tuple;

/**
 * Holds mutable per-run state: `positionInfo`, `basePointInfo` and `rowslimitfix` describe the
 * base point being processed, so the private methods must only run inside the loop of `autoFloat`,
 * where these fields are set.
 */
public class AutoFloatWithoutViewHandle implements Serializable {

    /**
     * Public keys and flags shared with callers; within this class only `FLOATTYPE` is read, and
     * the float area records are stored under a literal key with the same text as `floatarea`.
     */
    public static final String DIMENDIONAME = "dinemsioname";
    public static final String CLEARDATA = "cleardata";
    public static final String FLOATTYPE = "floattype";
    public static final String UPADTEEVT = "updateevt";
    public static final String PROCESSING = "processing";
    public static final String PASTEINDEX = "pasteindex";
    public static final String floatarea = "floatarea";

    private TemplateModel templateModel;
    private SpreadManager sm;
    /**
     * Organization number used as the entity member of a cell key when the cell names no entity
     * and no floated entity member.
     */
    private String reportOrgNumber;
    /**
     * Result rows of the current base point after filtering and sorting; `checkHasFloat` refills
     * this list in place, and it is the same list object that `checkAndFloat` groups afterwards.
     */
    private List<Row> rowslimitfix;
    private PositionInfo positionInfo;
    private BasePointInfo basePointInfo;
    private IRelaMembSupplier<String, String> relaMembSupplier;// 组装报表期间、组织和Entity对应关系
    private IRelaMembSupplier<String, String> periodSupplier;// 组装报表期间
    private long modelId;

    /**
     * Data type conversion info keyed by dimension number, loaded at the start of `autoFloat` and
     * passed to the row fetch.
     */
    private HashMap<String, DataTypeAcctCacheInfo> dataTypeMap;

    /**
     * When set, this pattern overrides the base point's own display pattern in `updataSheetModel`
     * when member text is written into cells.
     */
    private PositionInfo.FloatMemDisplayPattern floatDisplayPattern = null;

    public PositionInfo.FloatMemDisplayPattern getFloatDisplayPattern() {
        return floatDisplayPattern;
    }

    public void setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern floatDisplayPattern) {
        this.floatDisplayPattern = floatDisplayPattern;
    }

    /**
     * Drops the two thread cache entries this class writes during a float run, so the next run
     * does not read stale float areas or match info.
     */
    public void clearEffectiveThreadCache(){
        ThreadCache.remove("floatarea");
        ThreadCache.remove("matchbaseinfowithrowcol");
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public AutoFloatWithoutViewHandle(){}

    public AutoFloatWithoutViewHandle(SpreadManager sm, TemplateModel templateModel) {
        this.sm = sm;
        this.templateModel = templateModel;
    }

    public void setRelaMembSupplier(IRelaMembSupplier<String, String> relaMembSupplier) {
        this.relaMembSupplier = relaMembSupplier;
    }

    public void setPeriodSupplier(IRelaMembSupplier<String, String> periodSupplier) {
        this.periodSupplier = periodSupplier;
    }

    /**
     * Floats every base point in sheet order. For each one it clears floated members when a top
     * sort setting exists, skips base points without fixed member positions, fetches rows, and
     * restores the original lines when the area has no data at all. It then repairs the base point
     * and runs `checkAndFloat`. After all base points of a position it prunes header members that
     * no cell in the area still uses.
     */
    public void autoFloat(boolean isCsl, String orgNumber) {
        // Must be loaded before `getRows`, which passes this map to the row fetch.
        dataTypeMap = getDataTypeThreadCache(modelId);
        this.reportOrgNumber = orgNumber;
        // One query serves all areas; result sets are keyed by the original dynamic range, with an
        // "unleaf" suffix for a second set per range.
        Map<String, MDResultSet> setmap = FloatDataProvider.queryMDResultSetMapByPageAndView(this.sm,this.modelId, isDirectHoriz(),relaMembSupplier,periodSupplier);
        // The sorted order matters, because each insert or delete shifts the ranges of every
        // position that comes later.
        for (PositionInfo ps : FloatLogicImpl.sortPositionInfo(this.sm.getAreaManager().getPostionInfoSet(),isDirectHoriz())) {
            this.positionInfo = ps;
            // A position without base points has nothing to float and is skipped before any state
            // is changed.
            if (null == this.positionInfo.getBasePoints() || this.positionInfo.getBasePoints().isEmpty()) {
                continue;
            }
            for (BasePointInfo bpi : FloatLogicImpl.sortBasePoint(this.positionInfo.getBasePoints())) {
                this.basePointInfo = bpi;
                // A top sort setting means the float is rebuilt from scratch, so the floated
                // dimension members and values of the range are wiped first.
                if (null != this.basePointInfo.getTopSettingOrder() && !this.basePointInfo.getTopSettingOrder().isEmpty()){
                    List<String> floatnumber =new ArrayList<>();
                    for (BasePointInnerLineInfo info : basePointInfo.getBasePointInnerLineInfo()) {
                        if (info.isFloated()) {
                            floatnumber.add(info.getDimension().getNumber());
                        }
                    }
                    clearFloatMemberAndValue(floatnumber);
                }
                // A null list means the base point has no fixed member positions at all; an empty
                // list, which is possible, still continues.
                List<String> dmNumberLis = getDmNumberLis();
                if (null == dmNumberLis) {
                    continue;
                }
                List<Row> rows = getRows(isCsl, setmap);
                // Empty rows alone do not trigger the reset; both result sets for this range must
                // be empty too.
                if (rows.isEmpty()) {
                    //当区域不存在数据的时候，要清除对应的行列
                    if(isNoRecord(setmap,bpi)&&!isBlankAreaNoCrossDimCell(bpi.getDataArea(ps))){
                        clearNoValueRowOrCol();
                    }
                }

                //修复基点信息
                AutoFloatUtil.fixBaseInfo(this.modelId, basePointInfo);
                // Still called with empty rows; `checkAndFloat` then takes its clearing path and
                // records a float area with no inserted lines.
                checkAndFloat(rows);
            }
            // Runs once per position, after all of its base points have changed the sheet.
            clearUnExitMember(this.positionInfo);
        }
    }

    /**
     * Removes header members that are not used in any cell of the area. It collects dimension
     * number to member number pairs from every cell, then filters the header domain that runs
     * along the float direction. A dimension that no cell carries gets an empty collection from
     * the multimap, so all of its header members are removed.
     */
    private void clearUnExitMember(PositionInfo positionInfo) {
        if (null == positionInfo.getBasePoints() || positionInfo.getBasePoints().isEmpty()) {
            return;
        }
        // The direction of the first base point decides which domain is pruned for the whole
        // position.
        boolean isH = positionInfo.getBasePoints().get(0).isDirectHoriz();
        Tuple<RowDimDomain, ColumnDimDomain> tu = sm.getAreaManager().getRowAndColDomainByPosition(positionInfo);
        Multimap<String, String> map = HashMultimap.create();
        RangeModel pom = new RangeModel(positionInfo.getAreaRange());
        for (int x = pom.getX_start(); x <= pom.getX_end(); x++) {
            for (int y = pom.getY_start(); y <= pom.getY_end(); y++) {
                // The area range is read as x for columns and y for rows, while `getCell` takes
                // the row first.
                Cell cell = sm.getBook().getSheet(0).getCell(y, x);
                if (cell.getMemberFromUserObject() != null) {
                    cell.getMemberFromUserObject().forEach(m -> map.put(m.getDimension().getNumber(), m.getNumber()));
                }
            }
        }
        // For a horizontal float the column domain (`tu.v`) is pruned; for a vertical float the
        // row domain (`tu.k`) is pruned.
        if (isH) {
            if (!(null == tu.v)) {
                tu.v.getDimensions().forEach(d -> d.getMembers().removeIf(next -> !map.get(d.getNumber()).contains(next.getNumber())));
            }
        } else {
            if (!(null == tu.k)) {
                tu.k.getDimensions().forEach(d -> d.getMembers().removeIf(next -> !map.get(d.getNumber()).contains(next.getNumber())));
            }
        }
    }



    /**
     * Clears values and floated members in two ranges: the dynamic lines stretched across the
     * whole area, then the dynamic range itself. Cells that `getFloatFirst` returns keep every
     * member except those of the floated dimensions; all other cells lose all their members.
     */
    private void clearFloatMemberAndValue(List<String> floatnumber) {
        TemplateScanMemberService service = new TemplateScanMemberService(sm, templateModel);
        Set<Point> points = service.getFloatFirst(sm);
        String dynaRange = basePointInfo.getDynaRange();
        String areaRange = positionInfo.getAreaRange();
        RangeModel dynaRangeModel = SpreadAreaUtil.getRangModel(dynaRange);
        RangeModel areaRangModel = SpreadAreaUtil.getRangModel(areaRange);
        String realRange="";
        // For a horizontal float, the dynamic columns are combined with the area's rows; for a
        // vertical float, the dynamic rows are combined with the area's columns. This makes the
        // left dimension and data cells of those lines part of the clear.
        if(basePointInfo.isDirectHoriz()){
            realRange= ExcelUtils.xy2Pos(dynaRangeModel.getX_start(), areaRangModel.getY_start()) + ":" + ExcelUtils.xy2Pos(dynaRangeModel.getX_end(), areaRangModel.getY_end()) ;
        }else{
            realRange= ExcelUtils.xy2Pos(areaRangModel.getX_start(), dynaRangeModel.getY_start()) + ":" + ExcelUtils.xy2Pos(areaRangModel.getX_end(), dynaRangeModel.getY_end()) ;
        }
        // 清除左侧维度和数据区域浮动成员及值
        collectCell(points, SpreadAreaUtil.getRangModel(realRange), floatnumber);
        // 清除顶部维度浮动成员及值
        collectCell(points, dynaRangeModel, floatnumber);
    }

    /**
     * Resets every cell in the range: the value and the change and data-domain flags always, and
     * the members depending on whether the cell is in `points`.
     */
    private void collectCell(Set<Point> points, RangeModel rangeModel, List<String> floatnumber) {
        // 清空对应区域的单元格数据
        Cell cell;
        Point point;
        for (int rowIndex = rangeModel.getY_start(); rowIndex <= rangeModel.getY_end(); rowIndex++) {
            for (int colIndex = rangeModel.getX_start(); colIndex <= rangeModel.getX_end(); colIndex++) {
                cell = getEffectiveSheet().getCell(rowIndex, colIndex);
                // `Point` takes column then row, which is the order the set from `getFloatFirst`
                // is compared with.
                point = new Point(cell.getCol(), cell.getRow());
                // 无论是否基础页，都清空对应单元格数据
                cell.setValue(null);
                cell.setChangeVal(false);
                cell.setMdDataDomain(false);
                // Cells in `points` keep their non-floated members and their "floatmember" entry,
                // and skip the full clear below.
                if (points.contains(point)) {
                    // 其他情况下只删除浮动成员
                    List<IDimMember> userObject = cell.getMemberFromUserObject();
                    if (null != userObject) {
                        Iterator<IDimMember> iterator = userObject.iterator();
                        while (iterator.hasNext()) {
                            IDimMember dimMember = iterator.next();
                            if (floatnumber.contains(dimMember.getDimension().getNumber())) {
                                iterator.remove();
                            }
                        }
                    }
                    continue;
                }
                // 判断单元格是否为基础页的单元格，不是的话将其获取的成员全部清除
                cell.clearMembersOfUserObject();
                // 清除 floatmember
                if (cell.getUserObject().containsKey("floatmember")) {
                    cell.removeUserObject("floatmember");
                }
            }
        }
    }

    /**
     * An area has no record only when both the plain result set and the "unleaf" one for its
     * original dynamic range are missing or empty.
     */
    private boolean isNoRecord(Map<String, MDResultSet> valueMap,BasePointInfo bp) {
        MDResultSet rs =valueMap.get(bp.getOriginalDynaRange());
        boolean isNoRecord =rs==null||rs.getCount()<=0;
        rs =valueMap.get(bp.getOriginalDynaRange()+"unleaf");
        return isNoRecord&&(rs==null||rs.getCount()<=0);
    }

    /**
     * The recorder keeps the data-domain flag of the last cell the iterator visited. The predicate
     * returns that same flag, so a true value is what the iterator receives as its break signal.
     * The method returns the negation.
     */
    private boolean isBlankAreaNoCrossDimCell(RangeModel range) {
        Recorder<Boolean> bool= new Recorder<>(false);
        getEffectiveSheet().iteratorRangeByPredicateBreak(range.getY_start(),range.getY_end(),range.getX_start(),range.getX_end(),cell->{
          bool.setRecord(cell.isMdDataDomain());
          return cell.isMdDataDomain();
        });
        return !bool.getRecord();
    }

    /**
     * Puts a dynamic range with no data back to its original size. It inserts as many lines as the
     * original range had at the current range end, then deletes the old dynamic lines. Example,
     * vertical with dynamic rows 5 to 9 and original rows 5 to 6: it inserts rows at 9 twice, then
     * deletes rows 5, 6, 7, 8 and 11.
     */
    private void clearNoValueRowOrCol() {
        //1、收集要删除的动态行或者列
        RangeModel rangeModel=new RangeModel(basePointInfo.getDynaRange());
        RangeModel originaldynaRange =new RangeModel(basePointInfo.getOriginalDynaRange());
        List<Integer> deledata =new ArrayList<>(10);
        List<Integer> insertdata =new ArrayList<>(10);
        // Line count of the original dynamic range along the float axis; 5 to 6 gives 2.
        int originacolorrow=basePointInfo.isDirectHoriz()?originaldynaRange.getX_end()- originaldynaRange.getX_start()+1:originaldynaRange.getY_end()- originaldynaRange.getY_start()+1;
        if(basePointInfo.isDirectHoriz()){
            for (int i = rangeModel.getX_start(); i <rangeModel.getX_end(); i++) {
                deledata.add(i);
            }
            // After the insertion the old last line has moved down by `originacolorrow`, so its
            // index is shifted to match; 9 plus 2 gives 11.
            deledata.add(rangeModel.getX_end()+originacolorrow);
        }else{
            for (int i = rangeModel.getY_start(); i <rangeModel.getY_end(); i++) {
                deledata.add(i);
            }
            deledata.add(rangeModel.getY_end()+originacolorrow);
        }
        //2、按原始数量插入行或者列
        int start2insert=basePointInfo.isDirectHoriz()?rangeModel.getX_end():rangeModel.getY_end();
        for (int i = 0; i < originacolorrow; i++) {
            insertdata.add(start2insert);
        }
        // The first argument of `AskExcuteInfo` is 1 for column work and 0 for row work, the same
        // pairing used everywhere in this class.
        AskExcuteInfo insexcuteinfo= basePointInfo.isDirectHoriz()? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, insertdata):new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertdata);
        if(!basePointInfo.isDirectHoriz()){
            //按行浮动时插行不重新调整位置
            insexcuteinfo.setCon(true);
        }
        // The insert has to run before the delete, because the delete indices were computed for
        // the sheet after the insertion.
        adjustSheetModelAndJs(insexcuteinfo);
        //3、删除动态行或者列
        AskExcuteInfo excuteinfo= basePointInfo.isDirectHoriz()? new AskExcuteInfo(1, RowColExcuteEnum.DELETECOL, deledata):new AskExcuteInfo(0, RowColExcuteEnum.DELETEROW, deledata);
        adjustSheetModelAndJs(excuteinfo);
    }

    /**
     * Builds the floating lines for the current base point. It filters the rows by hidden members
     * and fixed positions, and clears the range when nothing is left. It then sorts the rows and
     * lets `checkHasFloat` match existing lines against the data. Unless that match ends the
     * float, it groups the rows by floated members, inserts one line per group and fills the
     * cells. Each path adds one float area record to the "floatarea" thread cache.
     */
    private void checkAndFloat(List<Row> rows) {
        Map<Integer, List<IDimMember>> fixmem = basePointInfo.getFixMemberPosition();
        Set<Map.Entry<Integer, List<IDimMember>>> fixmemset = fixmem.entrySet();
        String range = basePointInfo.getDynaRange();
        String originalDynaRange = basePointInfo.getOriginalDynaRange();
        // Start and end of the dynamic range along the float axis: columns for a horizontal float,
        // rows for a vertical one.
        int rangestartindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(range.split(":")[0]) : ExcelUtils.pos2Y(range.split(":")[0]);
        int rangeendindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(range.split(":")[1]) : ExcelUtils.pos2Y(range.split(":")[1]);
        // Cross-axis index of the position start; fixed member offsets are added to it to find the
        // cell that carries the members.
        int startvalueindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2Y(this.positionInfo.getStartPosition().split(":")[0]) : ExcelUtils.pos2X(this.positionInfo.getStartPosition().split(":")[0]);
        // Cross-axis size of the dynamic range; for a horizontal "C5:F7" this is 7 minus 5 plus 1,
        // which is 3.
        int floatAreaNumber = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2Y(range.split(":")[1]) - ExcelUtils.pos2Y(range.split(":")[0]) + 1 : ExcelUtils.pos2X(range.split(":")[1]) - ExcelUtils.pos2X(range.split(":")[0]) + 1;
        List<String> floatnumber = new ArrayList();
        // Without fixed member positions, no cell can be keyed, so nothing is floated and no float
        // area is recorded.
        if (fixmemset.size() == 0) {
            return;
        }
        // Fills `floatnumber` with the floated dimension numbers and removes hidden-member rows
        // from `rows` in place.
        filterFloatDim(rows, floatnumber);
        //过滤掉不是维度成员指定的行数据
        rows = filterByFixMembers(rows);
        // When no rows remain, the range is cleared and recorded with zero inserted lines. The
        // field `deledata` is passed along and then emptied for the next base point.
        if (rows.size() == 0) {
            //表示取数结果为空，则清除对应的行和列的数据
            clearFloatMemberAndValue(floatnumber);
            // Float areas build up across base points within one thread run until
            // `clearEffectiveThreadCache` removes them.
            List<AutoFloatLogicImpl.FloatArea> cache;
            if (ThreadCache.get("floatarea") != null) {
                cache = (List<AutoFloatLogicImpl.FloatArea>) ThreadCache.get("floatarea");
            } else {
                cache = new ArrayList(16);
            }
            // The recorded bounds come from the original dynamic range, not from the current one,
            // which earlier inserts may have moved.
            int beginindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(originalDynaRange.split(":")[0]) : ExcelUtils.pos2Y(originalDynaRange.split(":")[0]);
            int endindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(originalDynaRange.split(":")[1]) : ExcelUtils.pos2Y(originalDynaRange.split(":")[1]);
            cache.add(new AutoFloatLogicImpl.FloatArea(beginindex, endindex, 0, this.basePointInfo.isDirectHoriz(), originalDynaRange, this.basePointInfo.getDynaRange(), deledata));
            //深拷贝点踩内存问题
            deledata.clear();
            ThreadCache.put("floatarea", cache);
            return;
        }
        //排序规则配置
        if (null != basePointInfo.getTopSettingOrder() && !basePointInfo.getTopSettingOrder().isEmpty()) {
            // A top sort setting replaces the default dimension sort below.
            rows = sortRowsBySetting(rows,floatAreaNumber);
        }
        // From here on `rows` and `rowslimitfix` are the same list, so changes `checkHasFloat`
        // makes to the field also show in `rows`.
        rowslimitfix = rows;
        // Only the first fixed member position is checked. A true result means existing
        // data-domain cells were found but none carried members to match, so the float stops here
        // with zero inserts.
        if (checkHasFloat(fixmem.keySet().iterator().next(), floatnumber, rangestartindex, rangeendindex, startvalueindex)) {
            List<AutoFloatLogicImpl.FloatArea> cache;
            if (ThreadCache.get("floatarea") != null) {
                cache = (List<AutoFloatLogicImpl.FloatArea>) ThreadCache.get("floatarea");
            } else {
                cache = new ArrayList(16);
            }
            int beginindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(originalDynaRange.split(":")[0]) : ExcelUtils.pos2Y(originalDynaRange.split(":")[0]);
            int endindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(originalDynaRange.split(":")[1]) : ExcelUtils.pos2Y(originalDynaRange.split(":")[1]);
            cache.add(new AutoFloatLogicImpl.FloatArea(beginindex, endindex, 0, this.basePointInfo.isDirectHoriz(), originalDynaRange, this.basePointInfo.getDynaRange(), deledata));
            ThreadCache.put("floatarea", cache);
            //深拷贝点踩内存问题
            deledata.clear();
            return;
        }
        // Without a top sort setting, rows are ordered by the floated dimensions. Grouping then
        // keeps that order because `toRowMap` returns a `LinkedHashMap`.
        if (null == basePointInfo.getTopSettingOrder() || basePointInfo.getTopSettingOrder().isEmpty()) {
            FloatDataProvider.sortRowByDim(rowslimitfix, floatnumber.toArray(new String[0]));
        }
        // Each key holds one combination of floated members, and each key becomes one sheet line.
        Map<MemberGroupKey, List<Row>> rowMap = toRowMap(rows, floatnumber);
        DimGroupKey dimkey = new DimGroupKey(floatnumber);
        //找到从哪个位置插入
        int start2insert = findStart2insertIndex(range, basePointInfo.isDirectHoriz());
        // The insert count from `insertRank` is stored in the record; it is the group count less
        // the free lines, and can be zero or negative.
        List<AutoFloatLogicImpl.FloatArea> cache;
        if (ThreadCache.get("floatarea") != null) {
            cache = (List<AutoFloatLogicImpl.FloatArea>) ThreadCache.get("floatarea");
        } else {
            cache = new ArrayList(16);
        }
        // Inserts enough lines to hold all groups, counting the empty lines already left in the
        // range after `start2insert`.
        int insertSum = insertRank(start2insert, rowMap.size(), basePointInfo.getDynaRange(), this.basePointInfo.isDirectHoriz());
        int beginindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(originalDynaRange.split(":")[0]) : ExcelUtils.pos2Y(originalDynaRange.split(":")[0]);
        int endindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(originalDynaRange.split(":")[1]) : ExcelUtils.pos2Y(originalDynaRange.split(":")[1]);
        cache.add(new AutoFloatLogicImpl.FloatArea(beginindex, endindex, insertSum, this.basePointInfo.isDirectHoriz(), originalDynaRange, this.basePointInfo.getDynaRange(), deledata));
        //深拷贝点踩内存问题
        deledata.clear();
        ThreadCache.put("floatarea", cache);
        RangeModel rangeModel = new RangeModel(basePointInfo.getDynaRange());
        // Writes the groups on consecutive lines starting at the insert point, in the map's
        // insertion order.
        for (MemberGroupKey dimlist : rowMap.keySet()) {
            updataSheetModel(dimlist, start2insert++, rangeModel, dimkey);
        }

    }

    /**
     * Turns each top setting map into a sort setting and sorts the rows with it. The values of
     * "top", "orderby" and "sortorder" are parsed as integers, so a missing key, which becomes
     * "null", makes `parseInt` throw. An "orderby" index inside the cross-axis size names the
     * dimension at that inner line offset; a setting whose offset has no inner line is dropped.
     */
    private List<Row> sortRowsBySetting(List<Row> rows,int floatAreaNumber) {
        List<Map<String, Object>> maps =this.basePointInfo.getTopSettingOrder();
        Map<Integer,String> floatnumbers=new HashMap<>(16);
        // Offset to dimension number for every inner line, floated or not; a later line with the
        // same offset replaces an earlier one.
        for (BasePointInnerLineInfo info : this.basePointInfo.getBasePointInnerLineInfo()) {
            floatnumbers.put(info.getOffset(),info.getDimension().getNumber());
        }
        List<FloatDataProvider.SortSetting> sortSettings =new ArrayList<>(16);
        for (Map<String, Object> topSetting : maps) {
            Integer top =Integer.parseInt(String.valueOf(topSetting.get("top")));
            Integer orderby =Integer.parseInt(String.valueOf(topSetting.get("orderby")));
            String sortorder =String.valueOf(topSetting.get("sortorder"));
            // An index at or beyond the floating dimension area points to a data column, so the
            // setting is kept with an empty dimension number.
            if(orderby>=floatAreaNumber){
                //超出浮动维度区域，不关联维度
                sortSettings.add(new FloatDataProvider.SortSetting(top,orderby,Integer.parseInt(sortorder),""));
            }else{
                //浮动维度区域 取浮动区域定义里面的
                if(floatnumbers.get(orderby)!=null){
                    sortSettings.add(new FloatDataProvider.SortSetting(top,orderby,Integer.parseInt(sortorder),floatnumbers.get(orderby)));
                }
            }
        }
        // The pattern index is taken once and handed over as a supplier that always returns it.
        int pattern = this.basePointInfo.getFloatMemDisplayPattern(positionInfo).getIndex();

        Supplier<Integer> sortbyer=()->pattern;
        FloatDataProvider.Sorter sorter = new FloatDataProvider.Sorter(sortSettings,rows,basePointInfo,modelId, sortbyer,positionInfo);
        sorter.sortByStream();
        return sorter.getRows();
    }


    /**
     * Record of one processed dynamic range: its original and current bounds along the float axis,
     * the number of inserted groups, and the line indices removed during matching.
     */
    public static class FloatArea implements Serializable {
        private boolean isHasFloat = false;
        private String dynaRange;
        private String originalDynaRange;
        private int originalStartIndex = 0;
        private int originalendIndex = 0;
        private int dynaStartindex = 0;
        private int dynaEndindex = 0;
        private int floatSize = 0;
        private int rowMapSize = 0;
        private int needBlankFloat = 0;
        private boolean isCol = false;
        private List<Integer> deledata = new ArrayList<>();

        // 构造方法，用于实例化动态映射对象
        public FloatArea(int originalStartIndex, int originalendIndex, int rowMapSize, boolean isCol, String originalDynaRange, String dynaRange, List<Integer> deledata) {
            this.originalDynaRange = originalDynaRange;
            this.dynaRange = dynaRange;
            this.originalStartIndex = originalStartIndex;
            this.originalendIndex = originalendIndex;
            this.rowMapSize = rowMapSize;
            // Size of the original range; for example 10 to 12 gives 3.
            int tempfloatsize = originalendIndex - originalStartIndex + 1;
            this.dynaStartindex = isCol ? ExcelUtils.pos2X(dynaRange.split(":")[0]) : ExcelUtils.pos2Y(dynaRange.split(":")[0]);
            this.dynaEndindex = isCol ? ExcelUtils.pos2X(dynaRange.split(":")[1]) : ExcelUtils.pos2Y(dynaRange.split(":")[1]);
            this.floatSize = this.dynaEndindex - this.dynaStartindex + 1;
            // Number of blank floating lines still needed. With an original size of 3: 1 group
            // gives 0, 2 groups give 1, and 3 groups, or any count above 3, give 2.
            if (tempfloatsize - rowMapSize >= 2) {
                needBlankFloat = 0;
            } else if (tempfloatsize == rowMapSize) {
                needBlankFloat = 2;
            } else if (tempfloatsize - rowMapSize == 1) {
                needBlankFloat = 1;
            } else {
                needBlankFloat = 2;
            }
            this.isCol = isCol;
            // The given list is copied, so clearing the caller's list afterwards leaves this
            // record unchanged.
            this.deledata.addAll(deledata);
        }

        /**
         * Unlike the other constructor, this one keeps the given list itself rather than a copy,
         * and leaves all indices at zero.
         */
        public FloatArea(List<Integer> deledata, boolean isHasFloat) {
            this.deledata = deledata;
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
     * Keeps only the rows whose fixed dimension members equal those of some fixed member position.
     * The dimension order comes from the first position, so every position is expected to list its
     * members in that same order. The result follows the order of the positions, not of the input.
     * When the first position has no members, all rows are returned unchanged.
     */
    private List<Row> filterByFixMembers(List<Row> rows) {
        List<Row> realrows = new ArrayList(10);
        List<IDimMember> samplemems = this.basePointInfo.getFixMemberPosition().values().iterator().next();
        if(samplemems.size()<1){
            return rows;
        }
        List<String> fixdim=new ArrayList(samplemems.size());
        for(IDimMember m: samplemems){
            fixdim.add(m.getDimension().getNumber());
        }
        // The key columns are found from the first row's layout; empty input gives an empty map.
        Map<MemberGroupKey, List<Row>> rowMap = toRowMap(rows, fixdim);
        for(List<IDimMember> members:this.basePointInfo.getFixMemberPosition().values()){
            List<Object> objMembers=new ArrayList(10);
            for(IDimMember m: members){
                objMembers.add(m.getNumber());
            }
            // Rows matching no position are dropped; a position that matches no rows adds nothing.
            MemberGroupKey key = MemberGroupKey.create(objMembers);
            List<Row> list = rowMap.get(key);
            if (list != null) {
                realrows.addAll(list);
            }
        }
        return realrows;
    }

    /**
     * Collects the floated dimension numbers into the caller's list, then removes rows for hidden
     * members. The main organization id is passed only when the supplier is an
     * `OrgRelaMembSupplier`, and 0 otherwise.
     */
    private void filterFloatDim(List<Row> rows, List<String> floatnumber) {
        for (BasePointInnerLineInfo info : this.basePointInfo.getBasePointInnerLineInfo()) {
            if (info.isFloated()) {
                floatnumber.add(info.getDimension().getNumber());
            }
        }
        //过滤掉隐藏的成员
        long orgId = 0l;
        if (relaMembSupplier instanceof OrgRelaMembSupplier) {
            orgId = ((OrgRelaMembSupplier) this.relaMembSupplier).get_mainOrgId();
        }
        HideLogicImpl.filterRows(rows, basePointInfo, sm, modelId, orgId);
    }

    /**
     * Dimension numbers of the first fixed member position; null when there are no positions,
     * which `autoFloat` treats as skip.
     */
    private List<String> getDmNumberLis() {
        Iterator<List<IDimMember>> it = this.basePointInfo.getFixMemberPosition().values().iterator();
        List<String> dmNumberLis = new ArrayList(10);
        if (it.hasNext()) {
            List<IDimMember> dmList = it.next();
            for (IDimMember dm : dmList) {
                dmNumberLis.add(dm.getDimension().getNumber());
            }
            return dmNumberLis;
        }
        return null;
    }

    /**
     * Fetches rows for the current base point on one of three paths. The consolidation path also
     * lets `OffsetLogicImpl.cleanMdData` clean opening and change amounts, depending on whether an
     * "Offset" thread cache entry exists. Direct 1 or 2 uses the same area-based fetch without
     * that cleaning. Any other direct only reads the result set of the original dynamic range.
     */
    private List<Row> getRows(boolean isCsl, Map<String, MDResultSet> setmap) {
        List<Row> rows;
        if (isCsl) {
            rows = FloatDataProvider.getResultRowByArea(this.templateModel, this.sm, setmap, this.positionInfo, this.basePointInfo, dataTypeMap);
            //判断是否需要将期初变动的金额设置空
            long orgId = 0l;
            if (relaMembSupplier instanceof OrgRelaMembSupplier) {
                orgId = ((OrgRelaMembSupplier) this.relaMembSupplier).get_mainOrgId();
            }
            OffsetLogicImpl.cleanMdData(this.sm, this.templateModel, this.positionInfo, this.basePointInfo, rows, ThreadCache.get("Offset") != null,orgId);
        } else if (this.basePointInfo.getDirect() == 1 || this.basePointInfo.getDirect() == 2) {
            rows = FloatDataProvider.getResultRowByArea(this.templateModel, this.sm, setmap, this.positionInfo, this.basePointInfo, dataTypeMap);
        }else{
            rows = FloatDataProvider.getResultRowByArea(setmap, this.basePointInfo.getOriginalDynaRange());
        }
        return rows;
    }

    /**
     * Line indices removed by `checkHasFloat` for the current base point; they are copied into the
     * float area record and then cleared.
     */
    private List<Integer> deledata =new ArrayList<>();

    /**
     * Thread cache key under which `matchBasePositonWithOperationdata` stores its match list.
     */
    private static final String MATCHBASEINFOWITHROWCOL = "matchbaseinfowithrowcol";

    /**
     * Walks each line of the dynamic range and reads the cell at the fixed member offset on the
     * cross axis. For every data-domain cell with members, it builds a key from the floated
     * members and the entity. It then either marks the matching rows as package detail or lists
     * the line for deletion. Returns true only when data-domain cells exist but none carried
     * members, so no row map was built.
     */
    private boolean checkHasFloat(int entryKey, List<String> floatnumber, int rangestartindex, int rangeendindex, int startvalueindex) {
        Map<MemberGroupKey, List<Row>> mapData = null;
        Cell cell;
        //没有匹配到取数结果的行index
        List<Integer> deledata = new ArrayList<>(10);
        // 获取金额项所在列的索引
        int moneyColIndex = -1;
        boolean gobyfilter = false;
        List<Pair<String, String>> k = new ArrayList<>(10);
        for (int i = rangestartindex; i <= rangeendindex; i++) {
            // For a horizontal float the line index is the column and the offset picks the row;
            // for a vertical float it is the reverse.
            cell = this.basePointInfo.isDirectHoriz() ? getEffectiveSheet().getCell(startvalueindex + entryKey, i) : getEffectiveSheet().getCell(i, startvalueindex + entryKey);
            // Cells outside the data domain are skipped; if the range has none, the rows stay as
            // they were and false is returned.
            if (cell.isMdDataDomain()) {
                gobyfilter = true;
                List<IDimMember> mems = cell.getMemberFromUserObject();
                if (null != mems && !mems.isEmpty()) {
                    boolean floatEntity = false;//是否是组织浮动
                    for (IDimMember mem : mems) {
                        if (floatnumber.contains(mem.getDimension().getNumber())) {
                            k.add(Pair.onePair(mem.getDimension().getNumber(), mem.getNumber()));
                            if (DimTypesEnum.ENTITY.getNumber().equals(mem.getDimension().getNumber())) {
                                floatEntity = true;
                            }
                        }
                    }
                    // The entity of a key comes from the cell's "entity" object first, then from a
                    // floated entity member, and otherwise from the report organization. This
                    // keeps the key the same length as the dimension list.
                    if (null != cell.getUserObject("entity")) {
                        k.add(Pair.onePair(DimTypesEnum.ENTITY.getNumber(), (String) cell.getUserObject("entity")));
                    } else if (!floatEntity) {
                        k.add(Pair.onePair(DimTypesEnum.ENTITY.getNumber(), this.reportOrgNumber));
                    }
                    // The row map is built once, from the dimension order of the first matching
                    // cell, so later cells are expected to yield keys in the same order.
                    if (null == mapData) {
                        // 找出金额项对应列的索引
                        moneyColIndex = rowslimitfix.get(0).getColIndex(FacTabFieldDefEnum.FIELD_MONEY.getField());
                        List<String> dims = new ArrayList(k.size());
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
                    // A match leaves the line in place and lets `dealRowByPack` mark its package
                    // detail; a missing match marks the line for deletion.
                    if (mapData.containsKey(key)) {
                        // 设置分包明细标记
                        FloatDataProvider.dealRowByPack(mapData, key, cell, moneyColIndex);
                    } else {
                        //没有匹配到并且需要过滤数据,没有的行进行删除
                        deledata.add(i);
                    }
                }
                k.clear();
            }
        }

        // Only lines before the last line that still holds a value are actually deleted, and only
        // those are kept in the field.
        if (deledata.size() > 0) {
            List<Integer> clearData = dealFloatBlankRowCol(rangestartindex, rangeendindex, deledata);
            this.deledata.addAll(clearData);
        }

        // The rows are replaced by the grouped rows, in the order their keys were first seen.
        if (gobyfilter) {
            if (mapData == null || mapData.isEmpty()) {
                return true;
            } else {
                //更新数据
                rowslimitfix.clear();
                for (List<Row> rs : mapData.values()) {
                    rowslimitfix.addAll(rs);
                }
            }
        }
        return false;
    }

    private List<Integer> dealFloatBlankRowCol(int final_rangestartindex, int final_rangeendindex, List<Integer> del_List) {
        // 重置空行列
        Sheet sheet = sm.getBook().getSheet(0);
        // A horizontal float resets columns and a vertical float resets rows; the sheet used is
        // always sheet 0.
        if (basePointInfo.isDirectHoriz()) {
            for (Integer del_num : del_List) {
                sheet.resetColumn(del_num);
            }
        } else {
            for (Integer del_num : del_List) {
                sheet.resetRow(del_num);
            }
        }

        // 找到行范围和列范围内最后一个有值的行列
        int lastHasVauleIndex = 0;
        // The scan runs from the range end backwards, so the first valued line found is the last
        // one.
        if (basePointInfo.isDirectHoriz()) {
            for (int cur_Index = final_rangeendindex; cur_Index >= final_rangestartindex; cur_Index--) {
                for (Cell cell : sheet.getCol(cur_Index)) {
                    if (cell.getValue() != null) {
                        lastHasVauleIndex = cur_Index;
                        break;
                    }
                }
                if (lastHasVauleIndex != 0) {
                    break;
                }
            }
        } else {
            for (int cur_Index = final_rangeendindex; cur_Index >= final_rangestartindex; cur_Index--) {
                for (Cell cell : sheet.getRow(cur_Index)) {
                    if (cell.getValue() != null) {
                        lastHasVauleIndex = cur_Index;
                        break;
                    }
                }
                if (lastHasVauleIndex != 0) {
                    break;
                }
            }
        }

        // del_List 只保留最后有值行列之前的数据，之后的无效点不删除
        final int final_LastHasVauleRow = lastHasVauleIndex;
        // Lines at or after the last valued line are not deleted.
        List<Integer> clearData = del_List.stream().filter(d -> d < final_LastHasVauleRow).collect(Collectors.toList());


        // Deleting shifts all position ranges through `adjustSheetModelAndJs`, so the returned
        // indices refer to the sheet as it was before this delete.
        AskExcuteInfo excuteinfo = basePointInfo.isDirectHoriz() ? new AskExcuteInfo(1, RowColExcuteEnum.DELETECOL, clearData) : new AskExcuteInfo(0, RowColExcuteEnum.DELETEROW, clearData);
        adjustSheetModelAndJs(excuteinfo);

        return clearData;
    }

    /**
     * Writes one group into the line at `startIndex`. For every inner line it places a member in
     * the cell at the line's offset: floated lines take the member from the group key, other lines
     * take the first member of their dynamic scope. It then sets the display text and passes the
     * message back to the sheet through `TemplateFloatUtil.setMsgBack2Cell`. Sequence and hidden
     * lines always use offset 0.
     */
    private void updataSheetModel(MemberGroupKey dimlist, int startIndex, RangeModel rangeModel, DimGroupKey dimkey) {
        int row = 0;
        int col = 0;
        List<IDimMember> members = new ArrayList(10);
        for (BasePointInnerLineInfo info : this.basePointInfo.getBasePointInnerLineInfo()) {
            if (info.isFloated()) {
                members.clear();
                int offset = info.getOffset();
                // Sequence and hidden lines have no offset of their own, so they are written at
                // the first cell across the range.
                if (info.isSeq() || info.isIshide()) {
                    offset = 0;
                }
                // For a horizontal float the offset selects the row and the line index is the
                // column; for a vertical float it is the reverse.
                if (this.basePointInfo.isDirectHoriz()) {
                    row = rangeModel.getY_start() + offset;
                    col = startIndex;
                } else {
                    col = rangeModel.getX_start() + offset;
                    row = startIndex;
                }
                IDimension dimension = info.getDimension();
                // The group key holds values in the same order as `floatnumber`, so the
                // dimension's index in `dimkey` selects its member number.
                String numbernum = dimlist.getValue(dimkey.getIndex(info.getDimension().getNumber())).toString();
                // Entity numbers pass through the relation supplier, which maps the reported
                // number to the member to look up.
                String findNum = DimTypesEnum.ENTITY.getNumber().equals(dimension.getNumber()) ? relaMembSupplier.access(numbernum) : numbernum;
                // `node` is used without a null check, so a number missing from the model has to
                // come back as some node for this to work.
                IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), dimension.getNumber(), findNum);
                IDimMember member = new DimMember(node.getName(), node.getNumber(), null, dimension);
                if (DimTypesEnum.ENTITY.getNumber().equals(dimension.getNumber()) && node.getParent() != null) {
                    ((DimMember) member).setPar_SonNum(node.getParent_SonNumber());
                }
                members.add(member);
                if (info.isSeq()) {
                    getEffectiveSheet().getCell(row, col).setUserObject("seqobject", member);
                } else if (info.isIshide()) {
                    HideLogicImpl.fixHideMember(sm, getEffectiveSheet().getCell(row, col), this.basePointInfo, numbernum);
                } else {
                    getEffectiveSheet().getCell(row, col).addDims2UserObject(members);
                }
                // Display ordinal is the pattern ordinal plus 1, and 0 when there is no pattern;
                // the same rule applies in the other branch.
                PositionInfo.FloatMemDisplayPattern pattern = this.floatDisplayPattern != null ? this.floatDisplayPattern : this.basePointInfo.getFloatMemDisplayPattern(this.positionInfo);
                int ordinal = pattern == null ? 0 : pattern.ordinal() + 1;

                String msg = getEffectiveSheet().getCell(row, col).displayDimMsg(ordinal);
                getEffectiveSheet().getCell(row, col).setValue(msg);

                TemplateFloatUtil.setMsgBack2Cell(this.modelId, sm, row, col, null, true, false, this.positionInfo, this.basePointInfo);
                continue;
            } else {
                members.clear();
                int offset = info.getOffset();
                // An offset of -1 means this non-floated line has no cell to write.
                if (offset == -1) {
                    continue;
                }
                if (info.isSeq() || info.isIshide()) {
                    offset = 0;
                }
                if (this.basePointInfo.isDirectHoriz()) {
                    row = rangeModel.getY_start() + offset;
                    col = startIndex;
                } else {
                    col = rangeModel.getX_start() + offset;
                    row = startIndex;
                }
                Cell currentCell = getEffectiveSheet().getCell(row, col);
                // Only the first dynamic scope member is used, looked up by id in the entity table
                // that belongs to its dimension.
                IDimMember member = info.getDynaMembScopes().get(0).getMember();
                String numbernum = member.getNumber();
                String entity = DimEntityNumEnum.getEntieyNumByNumber(member.getDimension().getNumber());
                IDNumberTreeNode node = MemberReader.findMemberById(MemberReader.findModelNumberById(this.modelId), entity, member.getId());
                // When the id lookup finds nothing, the member is looked up again by number in its
                // dimension.
                if(node==IDNumberTreeNode.NotFoundTreeNode){
                    node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(this.modelId), member.getDimension().getNumber(), numbernum);
                }
                member = new DimMember(node.getName(), node.getNumber(), null, member.getDimension());
                if (DimTypesEnum.ENTITY.getNumber().equals(member.getDimension().getNumber()) && node.getParent() != null) {
                    ((DimMember) member).setPar_SonNum(node.getParent_SonNumber());
                }
                members.add(member);
                if (info.isSeq()) {
                    getEffectiveSheet().getCell(row, col).setUserObject("seqobject", member);
                } else if (info.isIshide()) {
                    HideLogicImpl.fixHideMember(sm, getEffectiveSheet().getCell(row, col), this.basePointInfo, numbernum);
                } else {
                    getEffectiveSheet().getCell(row, col).addDims2UserObject(members);
                }
                PositionInfo.FloatMemDisplayPattern pattern = this.floatDisplayPattern != null ? this.floatDisplayPattern : this.basePointInfo.getFloatMemDisplayPattern(this.positionInfo);
                int ordinal = pattern == null ? 0 : pattern.ordinal() + 1;
                String msg = currentCell.displayDimMsg(ordinal);
                //重新设置值
                currentCell.setValue(msg);
                TemplateFloatUtil.setMsgBack2Cell(this.modelId,sm, row, col, null, true, false, this.positionInfo, this.basePointInfo);
            }
        }
    }

    /**
     * Packs a row, a column and a value under the update method keys that the spread properties
     * define.
     */
    public Map<String, Object> packedUpdateCellMap(int r, int c, Object value) {
        Map<String, Object> valMap = new HashMap(16);
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), r);
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c);
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
        return valMap;
    }

    /**
     * Groups rows by the values in the given dimension columns, keeping first-seen order. Column
     * indices come from the first row only, so all rows must share its layout. An empty list gives
     * an empty map.
     */
    private Map<MemberGroupKey, List<Row>> toRowMap(List<Row> rows, List<String> dims) {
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
            List<Row> rs = rowMap.computeIfAbsent(key, k -> new ArrayList<>(10));
            rs.add(row);
        }
        return rowMap;
    }

    /**
     * Builds a key in the order of `dmNumberList` from the members whose dimension matches. If a
     * dimension has no member, or has more than one, the count differs and an
     * `IllegalArgumentException` is thrown.
     */
    private MemberGroupKey getRowKey(List<IDimMember> dimMembers, List<String> dmNumberList) {
        List<Object> members = new ArrayList(dimMembers.size());
        for (String dimNumber : dmNumberList) {
            for (IDimMember mem : dimMembers) {
                if (dimNumber.equals(mem.getDimension().getNumber())) {
                    members.add(mem.getNumber());
                }
            }
        }
        if (members.size() != dmNumberList.size()) {
            throw new IllegalArgumentException(ResManager.loadKDString("参数错误。", "AutoFloatWithoutViewHandle_0", "fi-bcm-formplugin", new Object[0]));
        }
        return MemberGroupKey.create(members);
    }

    /**
     * Finds where new lines go: one past the last line in the range that has members or a value,
     * or that line itself when it is the range end. Example, rows 10 to 14: last used row 11 gives
     * 12, last used row 14 gives 14, and an empty range gives 10.
     */
    public int findStart2insertIndex(String range, boolean isCol) {
        String start = range.split(":")[0];
        String end = range.split(":")[1];
        int start2insert = isCol ? ExcelUtils.pos2X(start) : ExcelUtils.pos2Y(start);
        int endInsert = isCol ? ExcelUtils.pos2X(end) : ExcelUtils.pos2Y(end);
        if (isCol) {
            for (int i = ExcelUtils.pos2X(end); i >= ExcelUtils.pos2X(start); i--) {
                for (int j = ExcelUtils.pos2Y(end); j >= ExcelUtils.pos2Y(start); j--) {
                    Cell cell = getEffectiveSheet().getCell(j, i);
                    // A line counts as used if any of its cells has members or a value; the scan
                    // moves backwards, so the first hit is the last used line.
                    if ((cell.getMemberFromUserObject() != null && cell.getMemberFromUserObject().size() > 0) || !cell.isNullValue()) {
                        return i == endInsert ? i : i + 1;
                    }
                }
            }
        } else {
            for (int i = ExcelUtils.pos2Y(end); i >= ExcelUtils.pos2Y(start); i--) {
                for (int j = ExcelUtils.pos2X(end); j >= ExcelUtils.pos2X(start); j--) {
                    Cell cell = getEffectiveSheet().getCell(i, j);
                    if ((cell.getMemberFromUserObject() != null && cell.getMemberFromUserObject().size() > 0) || !cell.isNullValue()) {
                        return i == endInsert ? i : i + 1;
                    }
                }
            }
        }
        return start2insert;
    }

    /**
     * All sheet access in this class goes to sheet 0.
     */
    private Sheet getEffectiveSheet() {
        return this.sm.getBook().getSheet(0);
    }

    /**
     * Changes the sheet model and then shifts every position info, so both describe the same
     * layout; use this for every insert or delete.
     */
    public void adjustSheetModelAndJs(AskExcuteInfo excuteinfo) {
        // 后台数据更新表版信息
        SpreadDataModel.adjustSheet(excuteinfo, sm);
        // 后台数据更新pagemodel位置信息
        adjustPositonInfo(excuteinfo);
    }

    private void adjustPositonInfo(AskExcuteInfo excuteinfo) {
        // Delete operations shift ranges by a negative amount, and inserts by a positive one.
        boolean deleteOrAdd = excuteinfo.getMethod() == RowColExcuteEnum.DELETECOL || excuteinfo.getMethod() == RowColExcuteEnum.DELETEROW;

        excuteinfo.getOperationdata().forEach(dealdata -> {
            // Each single index moves the positions by one line, and carries the check flag of the
            // operation.
            AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata, excuteinfo.getOperation(), (deleteOrAdd ? -1 : 1));
            adjust.setCheck(excuteinfo.isCheck());
            sm.getAreaManager().getPostionInfoSet().forEach(pos -> {
                pos.adjustRange(adjust);
            });
        });

        excuteinfo.getBatchOperationData().forEach(dealdata -> {
            // A batch entry moves the positions by its size at once; for example 3 inserted lines
            // give +3 and 3 deleted lines give -3.
            AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata.getOprtPosition(), excuteinfo.getOperation(), (dealdata.getSize() * (deleteOrAdd ? -1 : 1)));
            adjust.setCheck(excuteinfo.isCheck());
            sm.getAreaManager().getPostionInfoSet().forEach(pos -> {
                pos.adjustRange(adjust);
            });
        });
    }

    /**
     * Inserts the lines needed for `num` groups into the range and returns the insert count after
     * subtracting the free lines. Example, range rows 10 to 14 with `start2insert` 12 and 5
     * groups: 5 minus 2 gives 3 rows inserted at 12. Several inserts are merged into one batch
     * operation before the sheet and the positions are adjusted.
     */
    public int insertRank(int start2insert, int num, String range, boolean isCol) {
        List<Integer> insertdata = new ArrayList<>( 10);
        boolean ischeck = true;
        if (null != range && StringUtils.isNotEmpty(range)) {
            int beginindex = isCol ? ExcelUtils.pos2X(range.split(":")[0]) : ExcelUtils.pos2Y(range.split(":")[0]);
            int endindex = isCol ? ExcelUtils.pos2X(range.split(":")[1]) : ExcelUtils.pos2Y(range.split(":")[1]);
            // Lines from the insert point to the range end are already free, so they count against
            // the groups.
            num -= (endindex - start2insert);
            // An insert at the first or last line of the range is first matched to the base
            // points, and the position check is turned off for it.
            if (start2insert == beginindex || start2insert == endindex) {
                List<Integer> tem = new ArrayList<>(10);
                tem.add(start2insert);
                // 若插行的位置在基点的第一行，那么插行位置需要下移一行，在第二行插一行（插行不会创建传递基点信息导致基点又浮动一次）
                if (start2insert == beginindex) {
                    // Inserting at the base point's first line is moved down one line, per the
                    // note above; with 10 as the range start the rows go in at 11.
                    start2insert = start2insert + 1;
                }
                AskExcuteInfo excuteinfo = isCol ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, tem) : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, tem);
                // The match list is built from a single-element list holding the original insert
                // index, before the shift above.
                ThreadCache.put(MATCHBASEINFOWITHROWCOL, matchBasePositonWithOperationdata(isCol, excuteinfo));
                ischeck = false;
            }
        }
        if (num > 0) {
            for (int i = 0; i < num; i++) {
                insertdata.add(start2insert);
            }
        }
        AskExcuteInfo excuteinfo = isCol ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, insertdata) : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertdata);
        // `setCon(true)` is always set here; the check flag is false only when the insert touches
        // a range boundary.
        excuteinfo.setCheck(ischeck);
        excuteinfo.setCon(true);
        //非创建基点的行列后面再不做考虑
        if (null != range && StringUtils.isNotEmpty(range)) {
            // A single insert at the range start is moved one line down, the same way as above.
            adjustInsertIndex(excuteinfo, range);
        }
        // All indices are equal, so the list collapses into one batch entry: the first index plus
        // the count.
        if (excuteinfo.getOperationdata().size() > 1) {
            AskExcuteInfo.BatchOperationList batch = new AskExcuteInfo.BatchOperationList();
            batch.addBatchOperationInfo(excuteinfo.getOperationdata().get(0), excuteinfo.getOperationdata().size());
            excuteinfo.getOperationdata().clear();
            excuteinfo.setBatchOperateData(batch);
        }
        // 后台数据更新表版信息
        SpreadDataModel.adjustSheet(excuteinfo, sm);
        // 后台数据更新pagemodel位置信息
        adjustPositonInfo(excuteinfo);
        // May be zero or negative, in which case no line was inserted.
        return num;
    }

    /**
     * Works on a serialized copy, because the matching below removes claimed indices from the list
     * it is given.
     */
    private List<AutoFloatLogicImpl.FMatchBaseInfo> matchBasePositonWithOperationdata(boolean direct, AskExcuteInfo excuteinfo) {
        List<Integer> operationdata = (List<Integer>) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(
                excuteinfo.getOperationdata()));
        return matchBasePositonWithOperationdata(direct, operationdata);
    }

    /**
     * Gives each operation index to the first base point, in position iteration order, whose
     * dynamic range contains it along the float axis. The indices no range claims are appended as
     * a final entry with null position and base point, and the result is stored in the thread
     * cache.
     */
    private List<AutoFloatLogicImpl.FMatchBaseInfo> matchBasePositonWithOperationdata(boolean direct, List<Integer> operationdata) {
        List<AutoFloatLogicImpl.FMatchBaseInfo> matchbaseinfos = new ArrayList(10);
        sm.getAreaManager().getPostionInfoSet().forEach(position ->
                position.getBasePoints().forEach(basepoint -> {
                    AutoFloatLogicImpl.FMatchBaseInfo matchbaseinfo = new AutoFloatLogicImpl.FMatchBaseInfo(position, basepoint, new ArrayList(10));
                    RangeModel rangemodel = SpreadAreaUtil.getRangModel(basepoint.getDynaRange());
                    Iterator<Integer> dataiterator = operationdata.iterator();
                    while (dataiterator.hasNext()) {
                        Integer data = dataiterator.next();
                        if (direct) {
                            // Matched indices are removed from the list, so a later base point
                            // with an overlapping range cannot claim them again.
                            if (data >= rangemodel.getX_start() && data <= rangemodel.getX_end()) {
                                matchbaseinfo.getRowOrcols().add(data);
                                dataiterator.remove();
                            }
                            // Marks base points whose dynamic range is one line wide; this is set
                            // even when no index matched.
                            if (rangemodel.getX_start() == rangemodel.getX_end()) {
                                matchbaseinfo.setOnlyOneRowCol(true);
                            }
                        } else {
                            if (data >= rangemodel.getY_start() && data <= rangemodel.getY_end()) {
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
                })
        );
        // The leftover entry is always added, even when it holds no indices.
        matchbaseinfos.add(new AutoFloatLogicImpl.FMatchBaseInfo(null, null, operationdata));
        ThreadCache.put(MATCHBASEINFOWITHROWCOL, matchbaseinfos);
        return matchbaseinfos;
    }

    /**
     * Leaves delete operations unchanged. A single insert placed exactly at the range start moves
     * one line down, so the new line goes inside the base point instead of before it.
     */
    private void adjustInsertIndex(AskExcuteInfo excuteinfo, String range) {
        if (RowColExcuteEnum.DELETECOL == excuteinfo.getMethod() || RowColExcuteEnum.DELETEROW == excuteinfo.getMethod()) {
            return;
        }
        String startPoint = range.split(":")[0];
        int start = RowColExcuteEnum.INSERTCOL == excuteinfo.getMethod() ? ExcelUtils.pos2X(startPoint) : ExcelUtils.pos2Y(startPoint);
        if (excuteinfo.getOperationdata().size() == 1 && excuteinfo.getOperationdata().get(0) == start) {
            excuteinfo.getOperationdata().clear();
            excuteinfo.getOperationdata().add(start + 1);
        }
    }

    /**
     * 获取数据类型转换缓存对象
     *
     * @param modelId 模型ID
     *
     * @return HashMap<String, DataTypeAcctCacheInfo>
     */
    public static HashMap<String, DataTypeAcctCacheInfo> getDataTypeThreadCache(long modelId) {
        // Extends the thread-cached data type map with entries for the model's data type
        // dimensions that are missing from it. The map is written back to the thread only when
        // something was added.
        HashMap<String, DataTypeAcctCacheInfo> cachemap = CellDataTypeUtil.getDataTypeThreadCache(modelId);
        List<String> dims = getDataTypeDimNums(modelId);
        // After this removal, `dims` holds only the dimensions that have no cached entry yet.
        dims.removeAll(cachemap.keySet());
        dims.forEach(dim -> {
            if (!cachemap.containsKey(dim)) {
                DataTypeAcctCacheInfo acctCacheInfo = new DataTypeAcctCacheInfo(modelId, DimEntityNumEnum.getEntieyNumByNumber(dim), dim);
                cachemap.put(dim, acctCacheInfo);
            }
        });
        if (!dims.isEmpty()) {
            CellDataTypeUtil.cacheDataTypeInfo2Thread(modelId, cachemap);
        }
        return cachemap;
    }

    /**
     * Returns the data type dimension numbers, computed once per thread: the three fixed dimension
     * numbers plus the number of every non-system dimension of the model.
     */
    public static List<String> getDataTypeDimNums(Object modelId) {
        return (List<String>) ThreadCache.get("dataTypeDimNums", ()-> {
            // The fixed list comes first and the model's custom dimensions are appended in load
            // order.
            List<String> dims = Lists.newArrayList("Scenario", "Account", "ChangeType");
            // 查询模型下自定义维度
            Collection<DynamicObject> coll = BusinessDataServiceHelper.loadFromCache("bcm_dimension", "number",
                    new QFilter[]{new QFilter("model.id", "=", modelId),
                            new QFilter("issysdimension", "=", "0")}, null).values();
            coll.forEach(dy -> dims.add(dy.getString("number")));
            return dims;
        });
    }

    /**
     * 当前浮动是否为水平（表头是否为列）
     */
    public static boolean isDirectHoriz() {
        // Only the cached value "col" means horizontal; "row", a missing entry or any other value
        // gives false.
        String type = (String) ThreadCache.get(FLOATTYPE);
        if ("col".equals(type)) {
            return true;
        }
        return false;
    }

    /**
     * 缓存当前浮动方向的信息
     *
     * @param isH 是否水平浮动
     */
    public static void cacheFloatType(boolean isH) {
        // Stored as text so that `isDirectHoriz` can read the direction later in the same thread.
        if (isH) {
            ThreadCache.put(FLOATTYPE, "col");
        } else {
            ThreadCache.put(FLOATTYPE, "row");
        }
    }
}
