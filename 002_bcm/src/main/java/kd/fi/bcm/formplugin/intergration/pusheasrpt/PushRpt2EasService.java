/*
 * Builds the rows pushed to the target report system for one push context. It starts from the
 * first report template and the context's cell positions. getDataFilterAndCellFilter turns each
 * cell into its own member filter and merges them into one OLAP query filter. execute then queries
 * the model once and rescans the result per cell, keeping rows whose members match that cell. Each
 * kept row becomes a field map: plain for fixed cells, with a dynamic item key and name for cells
 * in a dynamic template's floating area. Sequence counters and the member-name cache live on the
 * instance, so they carry over between calls on the same object, while dataTypeMap is static.
 */
package kd.fi.bcm.formplugin.intergration.pusheasrpt;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDefaultVal;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.DataTypeCacheInfo;
import kd.fi.bcm.business.util.DataTypeUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.integration.PeriodTypeEnum;
import kd.fi.bcm.common.enums.integration.RptSrcTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.intergration.pusheasrpt.ctx.PushRpt2EasContext;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.DimMember;

public class PushRpt2EasService {

    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(PushRpt2EasService.class);
    /**
     * Key in each target index parameter map holding the cell's spreadsheet position string, which
     * is also the key of that cell's entry in the cell filter map.
     */
    private static final String CELLPOSITION = "cp";
    /**
     * Key used twice: in getRowAndColDim's result it maps to the floating dimension member sets,
     * and in a cell filter it maps to the set of floating dimension numbers.
     */
    private static final String FLOATDIMENSION = "floatDimension";
    private static final String DATAFILTER = "dataFilter";
    private static final String CELLFILTER = "cellFilter";

    /**
     * Handed to DataTypeUtil.getDataTypeThreadCache as its map for non-numeric cells; being static
     * it is shared by every instance and outlives a single push.
     */
    private static HashMap<String, DataTypeCacheInfo> dataTypeMap = new HashMap<>(16);

    /**
     * Returns an empty list only when the first template is not saved by dimension; when no cell
     * yields a filter the filter step throws instead, so the query always runs with non-empty
     * filters.
     */
    public List<Map<String, Object>> execute(PushRpt2EasContext ctx) {


        Map<String, Object> filter = getDataFilterAndCellFilter(ctx);

        log.info("PushRpt2EasService-filter:" + ObjectSerialUtil.toJson(filter));
        if (filter.isEmpty()) {
            return new ArrayList<>(10);
        }

        //查询取数
        MDResultSet olapData = queryOlap(ctx.getModel().p2, (Map<String, Set<String>>) filter.get(DATAFILTER)
                , ctx.getDimensions());

        // One query covers all cells, since the merged data filter is a union of the members of
        // every cell; per-cell narrowing happens afterwards in buildTableData.
        log.info("PushRpt2EasService-olapData-Row:" + olapData.getFetchSize());

        //数据处理
        return buildTableData(ctx, olapData, (Map<String, Map<String, Set<String>>>) filter.get(CELLFILTER));
    }


    //按单元格过滤取数结果并拼表
    private List<Map<String, Object>> buildTableData(PushRpt2EasContext ctx
            , MDResultSet data, Map<String, Map<String, Set<String>>> cellsFilter) {
        List<Map<String, Object>> table = new ArrayList<>(10);
        //遍历多个单元格的定位点
        String valueColName = FacTabFieldDefEnum.FIELD_MONEY.getField();

        // For each cell parameter the whole result set is scanned again, so work grows as cells
        // times rows; cells with no filter under the same key are skipped, for example positions
        // outside a dynamic data area, which produce an empty map.
        ctx.getCellParams().forEach((k, v) -> {
            Map<String, Set<String>> cellFilter = cellsFilter.get(k);
            if (ObjectUtils.isEmpty(cellFilter)) {
                return;
            }

            // The cursor is rewound because the previous cell's loop left it at the end; without
            // this only the first cell would receive rows.
            data.beforeFirst();
            //遍历结果集
            while (data.next()) {
                Row row = data.getRow();

                //按单元格的维度成员筛出数据
                Object value = row.getOriginalValue(valueColName);
                // Rows with a null value are dropped, and match only checks dimensions that the
                // cell filter actually lists.
                if (Objects.isNull(value) || !match(cellFilter, row, ctx.getDimensions())) {
                    continue;
                }

                BigDecimal amount = null;
                String txt = null;
                // A numeric value fills amount and leaves txt null; any other value leaves amount
                // null, which later sets fdatatype to 3 instead of 1.
                if (value instanceof Number) {
                    amount = row.getBigDecimal(valueColName);
                } else {
                    //非数值的才要取数据类型,每个单元格的数据类型是不一样的
                    Map<String, String> dim2Members = getDim2MembersMap(data.getRow(), ctx.getDimensions());
                    // The data type depends on the full member combination of the row, so every
                    // dimension's member is passed, not just the cell's filtered ones.
                    DataTypeEnum dataType = DataTypeUtil.getDataTypeThreadCache(ctx.getModel().p1, dim2Members, dataTypeMap);
                    if (DataTypeEnum.DATETP == dataType) {//日期类型格式化为yyyy-MM-dd
                        try {
                            // Date values are reparsed and written as yyyy-MM-dd; if parsing fails
                            // the raw string is kept unchanged.
                            Date date = DateTimeUtils.parseStrDate(data.getRow().getString(valueColName));
                            txt = DateTimeUtils.format(date, "yyyy-MM-dd");
                        } catch (ParseException e) {
                            txt = data.getRow().getString(valueColName);
                        }
                    } else {
                        txt = data.getRow().getString(valueColName);
                    }
                }

                //动态科目时有浮动值的数据处理
                Set<String> floatDims = cellFilter.get(FLOATDIMENSION);
                // Only cells hit inside a dynamic area's base point carry the floating dimension
                // set; all other cells take the fixed row path.
                if (CollectionUtils.isEmpty(floatDims)) {
                    packFixedRptRowInfo(table, row, ctx, amount, txt, v);
                } else {
                    // Pairs each floating dimension with this row's member, in the set's iteration
                    // order, which getFloatItemDim depends on when choosing the item dimension.
                    List<Pair<String, String>> dynItem = new ArrayList<>(3);
                    floatDims.forEach(d -> {
                        dynItem.add(Pair.onePair(d, row.getString(d)));
                    });
                    //动态科目的行信息包装
                    packDynRptRowInfo(table, row, ctx, amount, txt, v, dynItem);
                }

            }
        });

        return table;

    }

    private Map<String, String> getDim2MembersMap(Row row, List<String> allDim) {
        Map<String, String> dim2Members = new HashMap<>(allDim.size());
        allDim.forEach(dim -> dim2Members.put(dim, row.getString(dim)));
        return dim2Members;
    }

    /**
     * Adds one row for a floating cell, naming the dynamic item after the floating dimension's
     * member and, when a sequence dimension is configured, appending a sequence suffix.
     */
    private void packDynRptRowInfo(List<Map<String, Object>> table, Row r, PushRpt2EasContext ctx, BigDecimal amount, String txt
            , Map<String, String> cellParam, List<Pair<String, String>> dynItem) {
        Map<String, Object> row = new HashMap<>();
        //包装每行中各个成员
        packRowCommonInfo(row, r, ctx, cellParam);

        // 1 marks a numeric amount and 3 marks a text value, matching whichever of amount or txt
        // was filled.
        row.put("fdatatype", amount == null ? 3 : 1);
        row.put("ftext", txt);
        row.put("famount", amount);

        //动态项目序号
        String floatItemDim = getFloatItemDim(ctx.getSeqDimNum(), dynItem);
        String appendSequence = ctx.getSeqDimNum() == null ? "" : getSeq(r, floatItemDim, ctx.getSeqDimNum());
        //浮动维度是否没有映射到目标的维度
        boolean hasNotMembMapped2Eas =
                ctx.getInteCtx().getMappedRelation().getSingeDimRelationByDimId(ctx.getDimsMap().get(floatItemDim))
                        .getSourceDimItem() == null;
        String membNum = r.getString(floatItemDim);
        //动态科目
        String targMembNam = getDynamicName(ctx, floatItemDim, membNum, hasNotMembMapped2Eas, null) + appendSequence;
        //有序号时以名称加序号作为键，否则用成员编码
        row.put("fdynaitemkey", StringUtils.isNotEmpty(appendSequence) ? targMembNam : membNum);
        row.put("fdynaitemname", targMembNam);

        table.add(row);

    }

    /**
     * Returns the last floating dimension that is not the sequence dimension, stopping as soon as
     * the internal company dimension is reached; e.g. [(account,x),(seq,y)] gives account,
     * [(internal company,a),(account,b)] gives internal company, and a list holding only the
     * sequence dimension gives an empty string.
     */
    private String getFloatItemDim(String seqDimNum, List<Pair<String, String>> dynItem) {
        String floatItemDim = "";
        for (Pair<String, String> item : dynItem) {
            if (!item.p1.equals(seqDimNum)) {
                floatItemDim = item.p1;
            }
            //遇到内部公司维度即停止
            if (item.p1.equals(PresetConstant.INTERNALCOMPANY_DIM)) {
                break;
            }
        }
        return floatItemDim;
    }

    /**
     * A row passes only if, for every dimension with a non-null set, its member is in that set; an
     * empty set therefore rejects every row.
     */
    private boolean match(Map<String, Set<String>> cellFilter, Row row, List<String> dimensions) {
        for (String dim : dimensions) {

            if (cellFilter.get(dim) != null) {//为null的维度不参与过滤
                if (!cellFilter.get(dim).contains(row.getString(dim))) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * 动态科目(维度+成员) -> 序号维度成员 -> 序号计数
     */
    private Table<String, String, SquenceCounter> sequenceTable = HashBasedTable.create();

    /**
     * Numbers distinct sequence dimension members per dynamic item, keyed by dimension number
     * concatenated with member number; a new member gets the count of members already recorded for
     * that item.
     */
    private String getSeq(Row r, String floatItemDim, String seqDimNum) {
        //同一个动态科目，有多少种不同的序号维度成员就需要多少行
        String rowKey = floatItemDim + r.getString(floatItemDim);
        SquenceCounter counter = sequenceTable.get(rowKey, r.getString(seqDimNum));
        //此为新成员
        if (counter == null) {
            // E.g. for one item the first sequence member gets 0 and no suffix, the second gets 1
            // and "@1", the third "@2", and a repeat of the second reuses its counter and "@1"
            // again.
            counter = new SquenceCounter();
            //此动态科目已有其他成员时，序号取已有数量
            if (sequenceTable.row(rowKey).size() > 0) {
                counter.setSequence(sequenceTable.row(rowKey).size());
            }
            sequenceTable.put(rowKey, r.getString(seqDimNum), counter);
        }
        //第一个成员不带序号
        return counter.sequence == 0 ? "" : String.format("@%d", counter.sequence);

    }

    /**
     * Holds one member's sequence number; 0 means the row gets no suffix.
     */
    protected static class SquenceCounter {
        private int sequence = 0;

        public void setSequence(int sequence) {
            this.sequence = sequence;
        }
    }


    /**
     * Adds one row for a fixed cell; both dynamic item fields are null because fixed cells have no
     * floating member.
     */
    private void packFixedRptRowInfo(List<Map<String, Object>> table, Row r, PushRpt2EasContext ctx, BigDecimal amount, String txt
            , Map<String, String> cellParam) {

        Map<String, Object> row = new HashMap<>();
        packRowCommonInfo(row, r, ctx, cellParam);

        row.put("fdynaitemkey", null);
        row.put("ftext", txt);
        row.put("fdatatype", amount == null ? 3 : 1);
        row.put("famount", amount);
        row.put("fdynaItemname", null);

        table.add(row);

    }

    /**
     * Fills the fields every pushed row shares; headpk is a freshly generated id per row, so no
     * two rows share one.
     */
    private void packRowCommonInfo(Map<String, Object> row, Row r, PushRpt2EasContext ctx, Map<String, String> cellParam) {
        row.put("headpk", GlobalIdUtil.genStringId());

        // The company is looked up by the row's entity member in the entity mapping; the same key
        // set also formed the entity filter, so matched rows have an entry.
        row.put("fcompany", ctx.getEntityMapping().get(r.getString(PresetConstant.ENTITY_DIM)));
        // Only the first target currency is used, since one cell maps to one currency.
        row.put("fcurrency", ctx.getTarCurrencyNumbers().get(0));//一个单元格对应一个币
        row.put("frptitem", cellParam.get("ri"));
        row.put("fdataelement", cellParam.get("de"));
        row.put("fyear", ctx.getTarYear());
        row.put("fperiod", ctx.getTarPeriod());
        row.put("fperiodtype", PeriodTypeEnum.getEnum(ctx.getTarPeriodType()).getValue());
        row.put("frptsrctype", RptSrcTypeEnum.getEnum(ctx.getTarRptType()).getValue());
        row.put("fisInterexch", ctx.isInterExch() ? 1 : 0);

        // Own-company number and name are added only for inter-exchange pushes whose dimensions
        // include the own-company dimension.
        boolean needMyCompany = ctx.isInterExch() && ctx.isContainMyCompany();
        if (needMyCompany) {
            boolean hasNotMembMapped2Eas = ctx.getInteCtx().getMappedRelation().getSingeDimRelationByDimId(ctx.getDimsMap().get(PresetConstant.MYCOMPANY_DIM))
                    .getSourceDimItem() == null;

            String myNum = r.getString(PresetConstant.MYCOMPANY_DIM);
            row.put("fownnumber", myNum);
            row.put("fownname", getDynamicName(ctx, PresetConstant.MYCOMPANY_DIM, myNum, hasNotMembMapped2Eas, null));
        }
    }

    /**
     * Caches mapped member names per instance under "dimension|member", holding at most 100
     * entries; empty-string results are cached too.
     */
    private Cache<String, String> cache = CacheBuilder.newBuilder().maximumSize(100).build();

    //取公司、科目等动态成员的名称
    private String getDynamicName(PushRpt2EasContext ctx, String srcDimNum, String srcMembNumb, boolean isGetSrc, String dimMembNum) {

        // The source path reads the name from the member in the model identified by the model's
        // number; the mapped path goes through the cache.
        if (isGetSrc) {
            return MemberReader.findMemberByNumber(ctx.getModel().p2, srcDimNum, srcMembNumb).getName();
        } else {
            try {
                // On a cache miss the name is loaded from the mapped source dimension's entity by
                // model id, dimension id and member number; an empty entity number or a missing
                // record yields an empty string, as does a loader failure.
                return cache.get(srcDimNum + "|" + srcMembNumb, () -> {
                    MappedDimItem dimItem = ctx.getInteCtx().getMappedRelation()
                            .getSingeDimRelationByDimId(ctx.getDimsMap().get(srcDimNum)).getSourceDimItem().getDimItem();
                    String entityNumb = dimItem.getEntityNumb();
                    Long dimId = dimItem.getId();
                    if (StringUtils.isNotEmpty(entityNumb)) {

                        DynamicObject dyna = BusinessDataServiceHelper.loadSingle(
                                entityNumb,
                                "name",
                                new QFBuilder().add("model", "=", ctx.getModel().p1)
                                        .add("dimension", "=", dimId).add("number", "=", srcMembNumb).toArray());

                        return dyna != null ? dyna.getString("name") : "";

                    }
                    return "";
                });
            } catch (ExecutionException e) {
                return "";
            }
        }

    }


    /**
     * 按单元格位置生成单元格过滤条件(cellFilter)及OLAP取数条件(dataFilter)
     *
     * @param ctx 推送上下文
     * @return 过滤条件，模板不按维度保存时为空
     */
    private Map<String, Object> getDataFilterAndCellFilter(PushRpt2EasContext ctx) {

        // Returns a map holding the per-cell filters and the merged OLAP filter, or an empty map
        // when the first template is not saved by dimension.
        Map<String, Object> filter = new HashMap<>(3);
        //只取第一个模板
        List<TemplateModel> templateModels = ctx.getTemplateModels();
        // Only the first template is used; an empty template list would fail here.
        TemplateModel tmplModel = templateModels.get(0);
        if (!tmplModel.isSaveByDim()) {
            return filter;
        }

        Map<String, Map<String, Set<String>>> cellsFilter = new HashMap<>(16);
        Map<String, Set<String>> dataFilter = new HashMap<>(16);
        // The view and page filter is computed once and applied to every cell.
        Map<String, Object> dimFilter = getFilterView(ctx);

        //每个单元格生成自己的过滤条件，并合并到取数条件中
        for (Map<String, String> m : ctx.getTarIndexParams()) {
            Map<String, Object> rowAndColMap = getRowAndColDim(tmplModel, m.get(CELLPOSITION));
            Map<String, Set<String>> allFilter = new HashMap<>(16);
            // Cells whose position yields no members are left out of the cell filters entirely.
            if (rowAndColMap.size() > 0) {
                rowAndColMap.forEach((k, v) -> {
                    // For a floating area each floating dimension's member set is copied in, and
                    // FLOATDIMENSION records which dimensions these were.
                    if (FLOATDIMENSION.equals(k)) {
                        ((Map<String, Set<String>>) v).forEach(allFilter::put);
                        allFilter.put(FLOATDIMENSION, ((Map<String, Set<String>>) v).keySet());

                    } else {
                        Set<String> set = new HashSet<>(2);
                        set.add((String) v);
                        allFilter.put(k, set);
                    }
                });


                // Applied after the cell's own members, so a view or page dimension overrides the
                // cell's member for the same dimension; the entity value is already a set and
                // every other value is a single member number.
                dimFilter.forEach((k, v) -> {
                    Set<String> set = new HashSet<>(2);
                    if (DimEntityNumEnum.ENTITY.getNumber().equals(k)) {
                        set = (Set<String>) v;
                    } else {
                        set.add((String) v);
                    }
                    allFilter.put(k, set);
                });

                cellsFilter.put(m.get(CELLPOSITION), allFilter);

                // Folds this cell's members into the shared OLAP filter.
                setDataFilter(allFilter, dataFilter, ctx.getDimensions());
            }

        }


        // Reaching the throw means no cell produced a usable filter, or the merged filter lost
        // every dimension.
        if (cellsFilter.size() > 0 && dataFilter.size() > 0) {
            filter.put(CELLFILTER, cellsFilter);
            filter.put(DATAFILTER, dataFilter);
            return filter;
        }
        log.info("PushRpt2EasService.getDataFilterAndCellFilter.cellsFilter is empty.");
        throw new KDBizException(ResManager.loadKDString("无数据区域数据需要返回，请检查单元格映射。"
                , "PushRpt2EasServiceHelper_0", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * On the first call seeds every dimension with an empty set, then unions this cell's members
     * into each dimension still present; a dimension this cell leaves empty is removed for good,
     * because later calls only iterate keys that remain.
     */
    private void setDataFilter(Map<String, Set<String>> allFilter, Map<String, Set<String>> dataFilter, List<String> dims) {
        //构建取数条件
        if (dataFilter.size() == 0) {
            dims.forEach(k -> {
                Set<String> set = new HashSet<>();
                dataFilter.put(k, set);
            });
        }

        Set<String> needDeleteDim = new HashSet<>();
        dataFilter.forEach((k, v) -> {
            Set<String> str = allFilter.get(k);
            if (!CollectionUtils.isEmpty(str)) {
                dataFilter.get(k).addAll(str);
            } else {
                // E.g. cell one limits account to {A} and cell two to {B}, giving {A,B}; if cell
                // two left account empty, account drops out of the query, all accounts are
                // fetched, and match narrows rows per cell.
                needDeleteDim.add(k);//一个维度的Set没有值，就不应该进入接口当作查询条件。
            }
        });
        needDeleteDim.forEach(dataFilter::remove);
    }


    /**
     * Builds the filter shared by all cells: entity from the mapping keys, scenario, year, period
     * and currency from the context, then the template's view point and page dimensions.
     */
    private Map<String, Object> getFilterView(PushRpt2EasContext ctx) {
        Map<String, Object> dimFilter = new HashMap<>(16);
        dimFilter.put(DimEntityNumEnum.ENTITY.getNumber(), ctx.getEntityMapping().keySet());
        dimFilter.put(DimEntityNumEnum.SCENARIO.getNumber(), ctx.getScene().p2);
        dimFilter.put(DimEntityNumEnum.YEAR.getNumber(), ctx.getYear().p2);
        dimFilter.put(DimEntityNumEnum.PERIOD.getNumber(), ctx.getPeriod().p2);
        dimFilter.put(DimEntityNumEnum.CURRENCY.getNumber(), ctx.getCurrency().p2);

        TemplateModel tm = ctx.getTemplateModels().get(0);
        //视点维取模板上设置的成员
        for (ViewPointDimensionEntry v : tm.getViewPointDimensionEntries()) {
            // Put after the context values, so a view point on one of those dimensions replaces
            // the context member.
            dimFilter.put(v.getDimension().getNumber(), v.getMember().getNumber());
        }

        //页面维度取映射的目标成员
        for (PageDimensionEntry v : tm.getPageDimensionEntries()) {
            String dim = v.getDimension().getNumber();

            // These preset page dimensions are skipped so that the context values already put
            // above stay in force.
            if (PresetConstant.ENTITY_DIM.equals(dim) || PresetConstant.FY_DIM.equals(dim) || PresetConstant.SCENE_DIM.equals(dim)
                    || PresetConstant.PERIOD_DIM.equals(dim) || PresetConstant.CURRENCY_DIM.equals(dim)) {
                continue;
            }

            // A page dimension without a target member stops the push with an error naming the
            // template and dimension.
            String member = getTargetMember(ctx, v.getDimension().getId());
            if (member == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("苍穹%1$s模板的页面维包含%2$s维度，维度映射未设置%3$s维度目标缺省值。"
                        , "PushRpt2EasServiceHelper_1", "fi-bcm-formplugin", new Object[0]), tm.getNumber(), dim, dim));
            }

            dimFilter.put(dim, member);
        }
        return dimFilter;
    }

    /**
     * Prefers the first configured default value for the dimension; otherwise maps the context
     * parameter for the source dimension through the single-member map table; returns null when
     * neither yields a member.
     */
    private String getTargetMember(PushRpt2EasContext ctx, Long dimId) {

        IIntegrateContext inteCtx = ctx.getInteCtx();
        String member = null;
        // 映射关系-维度-默认值
        DimMappedRelation.DimAndDefValRela dimDefVals =
                inteCtx.getTargetDefaultValsMap().get(dimId);

        if (dimDefVals != null && !ObjectUtils.isEmpty(dimDefVals.getDefVals())) {
            member = ((MappedDefaultVal) dimDefVals.getDefVals().get(0)).getNumber();

        } else {

            //取单成员映射表里的目标成员
            if (ctx.getInteCtx().getMappedRelation().getSingeDimRelationByDimId(dimId).getSourceDimItem() == null) {
                // No source dimension item means there is nothing to map from, so null is
                // returned.
                return member;
            }

            MappedDimItem dimItem = ctx.getInteCtx().getMappedRelation()
                    .getSingeDimRelationByDimId(dimId).getSourceDimItem().getDimItem();

            if (ctx.getDim2ParamMap().get(dimItem.getNumber()) != null) {
                QFBuilder qfb = new QFBuilder();
                qfb.add("schemeid", "=", ctx.getScheme().p1);
                qfb.add("dimmapid", "=", ctx.getInteCtx().getMappedRelation().getSingeDimRelationByDimId(dimId)
                        .getDimMappedId());
                qfb.add("srcmembnumber", "=", ctx.getDim2ParamMap().get(dimItem.getNumber()));

                // The single-member map is filtered by scheme, dimension mapping id and source
                // member number, and the first record's target member number is used.
                DynamicObject[] dyn = BusinessDataServiceHelper.load("bcm_issinglemap",
                        "srcmembnumber,targmembnumber,targmembid", qfb.toArray());

                if (dyn != null && dyn.length > 0) {
                    member = dyn[0].getString("targmembnumber");
                }
            }


        }
        return member;
    }


    /**
     * Reads the cell on the first sheet of the template data and returns its fixed dimension
     * members, plus FLOATDIMENSION sets when it sits in a dynamic floating area.
     */
    private Map<String, Object> getRowAndColDim(TemplateModel tmplModel, String position) {
        //单元格
        Map<String, Object> map = new HashMap<>();
        // 动态报表
        boolean isFloat = TemplateTypeEnum.DYNA.getType() == tmplModel.getTemplateType();
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(tmplModel.getRptData());
        Point cellPoint = ExcelUtils.pos2Point(position);
        Cell cell = sm.getBook().getSheet(0).getCell(cellPoint.y, cellPoint.x);
        //单元格上保存的维度成员
        Object keyDimFlag = cell.getUserObject("KEY_DIM_FLAG");

        //根据单元格得到行列维度的成员
        if (!isFloat) {
            if (keyDimFlag != null) {
                ((List<DimMember>) keyDimFlag).forEach(mem -> map.put(mem.getDimension().getNumber(), mem.getNumber()));
            }
        } else {
            // direct comes from the first area that has base points: 2 matches the cell's row
            // against a base point's row range, 1 matches its column against the column range.
            int direct = 0;
            int fixIndex = 0;
            boolean isDataArea = false;
            BasePointInfo hitBasePoint = null;
            for (PositionInfo e : sm.getAreaManager().getPostionInfoSet()) {
                List<BasePointInfo> basePoints = e.getBasePoints();
                if (direct == 0 && !CollectionUtils.isEmpty(basePoints)) {
                    direct = basePoints.get(0).getDirect();
                }

                // True if any area range contains the cell, even one without base points.
                isDataArea = isDataArea || ExcelUtils.isWithInScope(e.getAreaRange(), cellPoint.toString());
                if (basePoints == null) {// 没有基准点的区域跳过
                    continue;
                }
                for (BasePointInfo basePoint : basePoints) {
                    RangeModel b = new RangeModel(basePoint.getDynaRange());

                    if (direct == 2 && b.getY_start() <= cellPoint.y && cellPoint.y <= b.getY_end()) {
                        hitBasePoint = basePoint;
                        // The offset of the cell from the area's first column picks the fixed
                        // member set; a cell two columns right of the area start gives index 2. A
                        // later hitting base point replaces an earlier one.
                        fixIndex = cell.getCol() - ExcelUtils.pos2X(e.getAreaRange().split(":")[0]);
                        continue;
                    }

                    if (direct == 1 && b.getX_start() <= cellPoint.x && cellPoint.x <= b.getX_end()) {
                        hitBasePoint = basePoint;
                        fixIndex = cell.getRow() - ExcelUtils.pos2Y(e.getAreaRange().split(":")[0]);
                    }
                }
            }
            // A hit base point supplies fixed members, single members of non-floating lines, and
            // member sets of floating lines; otherwise a cell inside a data area falls back to its
            // stored members, and a cell outside every area yields an empty map.
            if (isDataArea && hitBasePoint != null) {

                (hitBasePoint.getFixMemberPosition().get(fixIndex))
                        .forEach(e -> map.put(e.getDimension().getNumber(), e.getNumber()));

                List<BasePointInnerLineInfo> lines = hitBasePoint.getBasePointInnerLineInfo();
                Map<String, Set<String>> floatDimension = new HashMap<>();
                lines.forEach(line -> {

                    if (line.isFloated()) {
                        Set<String> numbers = getDynaMembScopesMembers(line.getDynaMembScopes()
                                , tmplModel.getModelId());
                        floatDimension.put(line.getDimension().getNumber(), numbers);
                    } else {
                        line.getDynaMembScopes()
                                .forEach(scope -> map.put(line.getDimension().getNumber(), scope.getMember().getNumber()));
                    }
                });
                map.put(FLOATDIMENSION, floatDimension);


            } else {

                if (isDataArea && keyDimFlag != null) {
                    List<DimMember> members = ((List<DimMember>) keyDimFlag);
                    members.forEach(mem -> map.put(mem.getDimension().getNumber(), mem.getNumber()));
                }
            }
        }
        return map;
    }

    /**
     * Expands every scope into its matched member numbers and returns their union.
     */
    private Set<String> getDynaMembScopesMembers(List<DynaMembScopeInfo> list, Object modelId) {

        Set<String> numbers = new HashSet<>();
        for (DynaMembScopeInfo scInfo : list) {
            MembRangeItem mbItem = new MembRangeItem(scInfo.getMember().getDimension().getUqCode(),
                    Long.valueOf(scInfo.getMember().getId()),
                    scInfo.getMember().getNumber(),
                    scInfo.getRangeId(),
                    scInfo.isCustom(),
                    modelId);

            mbItem.matchItems(c -> numbers.add(c.number));
        }
        return numbers;
    }

    /**
     * Selects the amount measure with every dimension; a dimension absent from the data filter is
     * not restricted, so all its members are returned.
     */
    private MDResultSet queryOlap(final String modelNum, Map<String, Set<String>> dataFilter, List<String> dimensions) {
        SQLBuilder sql = new SQLBuilder(modelNum);

        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        sql.addSelectField(dimensions.toArray(new String[0]));
        dataFilter.forEach((k, v) -> {
            sql.addFilter(k, v.toArray(new String[0]));
        });
        return OlapServiceHelper.queryData(sql);
    }

}
