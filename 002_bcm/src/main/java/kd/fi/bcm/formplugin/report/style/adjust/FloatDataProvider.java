/*
 * Queries cube data for the float areas of a report spread and turns it into display rows.
 * queryMDResultSetMapByPageAndView builds one query per base point from page and view members,
 * fixed and float filters, permission checks and entity/currency translation, and stores each
 * result set under the base point's original dynamic range. getResultRowByArea later drains that
 * set and the one under the same key plus unleafsign, then keeps rows of this base point's fixed
 * members and float groups that pass the show rules. Sorter trims rows to top-N float groups and
 * orders whole groups by member or by value.
 */
package kd.fi.bcm.formplugin.report.style.adjust;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MemberGroupKey;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.sql.util.TypeConversionUtils;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.business.util.ProcessUtils;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.style.DataPermService;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;
import kd.fi.bcm.spread.model.dao.Tuple;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.apache.commons.collections.CollectionUtils;

public class FloatDataProvider {

    /**
     * Suffix appended to an area key to reach a second result set for the same area; both
     * getResultRowByArea overloads read the plain key first and the suffixed key second.
     */
    public static final String unleafsign = "unleaf";

    /**
     * Appends rows from the set under area, then from the set under area plus unleafsign, skipping
     * rows whose money field has a null original value. Reading advances both cursors to their
     * end; a missing key just contributes nothing, so an unknown area gives an empty list.
     */
    public static List<Row> getResultRowByArea(Map<String, MDResultSet> setmap, String area) {
        MDResultSet set = setmap.get(area);
        List<Row> rows = new ArrayList<>(10);
        if (set != null) {
            while (set.next()) {
                Row row = set.getRow();
                Object value = row.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField());
                if (value != null) {
                    rows.add(set.getRow());
                }
            }
        }
        set = setmap.get(area + unleafsign);
        if (set != null) {
            while (set.next()) {
                Row row = set.getRow();
                Object value = row.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField());
                if (value != null) {
                    rows.add(set.getRow());
                }
            }
        }
        return rows;
    }

    /**
     * Unlike the other overload this one keeps rows with null money so the group rules below can
     * judge them. An empty list is returned when there are no rows, the position is not a float
     * position, it has no base points or it has no float dimensions.
     */
    public static List<Row> getResultRowByArea(TemplateModel template, SpreadManager spread,
                                               Map<String, MDResultSet> setmap, PositionInfo positionInfo,
                                               BasePointInfo basePointInfo, HashMap<String, DataTypeAcctCacheInfo> dataTypeMap) {
        MDResultSet set = setmap.get(basePointInfo.getOriginalDynaRange());
        List<Row> rows = new ArrayList<>(10);
        if (set != null) {
            while (set.next()) {
                rows.add(set.getRow());
            }
        }
        set = setmap.get(basePointInfo.getOriginalDynaRange() + unleafsign);
        if (set != null) {
            while (set.next()) {
                rows.add(set.getRow());
            }
        }
        if (rows.isEmpty()) {
            return rows;
        }
        // Removes in place the rows whose fixed-dimension members match none of the base point's
        // fixed positions, so groups below only hold this base point's rows or columns.
        filterRowsByRowOrCol(rows, basePointInfo);
        List<Row> newrows = new ArrayList<>(10);
        if (!positionInfo.isFloatPosition()) {
            return newrows;
        } else if (positionInfo.getBasePoints() == null || positionInfo.getBasePoints().size() <= 0) {
            return newrows;
        }
        // p2 of the returned pair holds the float dimension numbers of the position; rows are
        // grouped by their members in these dimensions.
        Set<String> floatDims = SpreadMemUtil.getFixAndFloatDimByPositionInfo(positionInfo).p2;
        if (floatDims.isEmpty()) {
            return newrows;
        }


        // The group key joins each float dimension's member with ';' and drops the last separator,
        // e.g. members A1 and P2 give "A1;P2".
        Map<String, List<Row>> groupRows = rows.parallelStream().collect(Collectors.groupingBy(d -> {
            StringBuilder sb = new StringBuilder();
            for (String dim : floatDims) {
                sb.append(d.getString(dim)).append(';');
            }
            return sb.deleteCharAt(sb.length() - 1).toString();
        }));

        // a float group is kept when at least one of its rows has to be shown
        groupRows.forEach((k, v) -> {
            // A row keeps its group when its money is non-zero and no data-type entry marks its
            // member as text; a text member defers to the show-float-text setting whatever the
            // value; a null or zero value otherwise defers to the show-null-or-zero setting.
            // anyMatch stops at the first row that yields true.
            boolean isNotAllZero = v.stream().anyMatch(e -> {
                try {
                    BigDecimal vv = TypeConversionUtils.objToBigDecimal(e.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField()));
                    if (vv != null && vv.compareTo(BigDecimal.ZERO) != 0) {
                        for (Entry<String, DataTypeAcctCacheInfo> dt : dataTypeMap.entrySet()) {
                            if (DataTypeEnum.TXT == (dt.getValue().getMemberDataTypeEnum(dt.getKey(),
                                    e.getString(dt.getKey())))) {
                                return basePointInfo.getShowFloatText(positionInfo, true);
                            }
                        }
                        return true;
                    }
                } catch (Throwable t) {
                    // Any failure while converting the value or reading a data type lets the
                    // show-float-text setting decide for this row.
                    return basePointInfo.getShowFloatText(positionInfo, true);
                }
                for (Entry<String, DataTypeAcctCacheInfo> dt : dataTypeMap.entrySet()) {
                    if (DataTypeEnum.TXT == (dt.getValue().getMemberDataTypeEnum(dt.getKey(),
                            e.getString(dt.getKey())))) {
                        return basePointInfo.getShowFloatText(positionInfo, true);
                    }
                }
                return basePointInfo.getShowFloatNullOrZero(positionInfo, true);
            });
            // A kept group adds all its rows, zero rows included; groups are appended in the map's
            // iteration order, not the original row order.
            if (isNotAllZero) {
                newrows.addAll(v);
            }
        });
        return newrows;

    }

    /**
     * Dimension numbers come from the first fixed position, so every position must list members of
     * the same dimensions in the same order. Keys are member numbers each followed by '|', e.g.
     * "Cash|USD|", and a row survives only if its own key built the same way is among them.
     */
    private static void filterRowsByRowOrCol(List<Row> rows, BasePointInfo basePointInfo) {
        if (basePointInfo.getFixMemberPosition().size() == 0) {
            return;
        }
        List<String> dims = new ArrayList<>(10);
        basePointInfo.getFixMemberPosition().values().iterator().next().forEach((Consumer<IDimMember>) d -> dims.add(d.getDimension().getNumber()));
        List<String> exitmemkey = new ArrayList<>(10);
        for (List<IDimMember> fix : basePointInfo.getFixMemberPosition().values()) {
            StringBuilder sb = new StringBuilder();
            for (IDimMember mem : fix) {
                // Any translation currency in a fixed position ends the method at once, so no row
                // is removed.
                if (DimTypesEnum.CURRENCY.getNumber().equals(mem.getDimension().getNumber()) && CurrencyTool.isTransCurrency(mem.getNumber())) {
                    return;
                }
                sb.append(mem.getNumber()).append('|');
            }
            exitmemkey.add(sb.toString());
        }

        // Removes by index and steps i back so the element shifted into slot i is checked next;
        // the list passed in must support remove.
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            StringBuilder sb = new StringBuilder();
            for (String dim : dims) {
                sb.append(r.getString(dim)).append('|');
            }
            if (!exitmemkey.contains(sb.toString())) {
                rows.remove(i);
                i--;
            }
        }
    }

    /**
     * Sorts in place by each named dimension's member string in turn, moving to the next dimension
     * only on a tie, and returns the same list. Member strings must be non-null because compareTo
     * is called on them.
     */
    public static List<Row> sortRowByDim(List<Row> rows, String... dimnum) {
        Collections.sort(rows, (o1, o2) -> {
            for (String num : dimnum) {
                String mem01 = o1.getString(num);
                String mem02 = o2.getString(num);
                if (mem01.compareTo(mem02) != 0) {
                    return mem01.compareTo(mem02);
                }
            }
            return 0;
        });
        return rows;
    }

    /**
     * Orders rows exactly like sortRowByDim, by plain string comparison of each named dimension's
     * member in turn, and returns the same list instance.
     */
    public static List<Row> sortRowByConsumer(List<Row> rows,
                                              kd.bos.dataentity.Consumer<Row> sorter, String... dimnum) {
        Collections.sort(rows, new Comparator<Row>() {
            @Override
            public int compare(Row o1, Row o2) {
                for (String num : dimnum) {
                    String mem01 = o1.getString(num);
                    String mem02 = o2.getString(num);
                    if (mem01.compareTo(mem02) != 0) {
                        return mem01.compareTo(mem02);
                    }
                }
                return 0;
            }
        });
        return rows;
    }

    /**
     * Holds one base point's rows and sort settings. After construction, sortByStream optionally
     * cuts rows to the top-N float groups and then reorders whole groups; the result is read
     * through getRows. Settings with a dimension number sort by members, settings without one by
     * the value in the fixed column chosen by orderLevel.
     */
    public static class Sorter {

        protected List<SortSetting> sortSettings;
        protected List<Row> rows;
        /**
         * Number of floated inner lines that are not hidden, counted in the constructor.
         */
        protected int floatSize;
        protected BasePointInfo baseInfo;
        protected PositionInfo posInfo;
        protected long modelId;
        /**
         * Setting being applied; dataComparator reads its sortder, so it is assigned before any
         * sort that uses that comparator.
         */
        protected SortSetting currentsort;
        /**
         * Returns the float member display pattern: names are loaded only when it is not the
         * NUMBER index, and only the value 1 makes dimension sorts compare names instead of
         * numbers.
         */
        Supplier<Integer> sortByer;
        /*
         *  <dim_Num, <member_num, member_name>>
         * */
        Map<String, Map<String, String>> dim_Num2Names = new HashMap<>(16);
        /**
         * Member number to sequence per dimension, filled only for settings whose sortder is 2.
         */
        Map<String, Map<String, Integer>> dim_Num2Sequences = new HashMap<>(16);
        /**
         * Member ids per dimension allowed by the base point's inner lines, built once in the
         * constructor by getFloatScope.
         */
        Map<String, Set<Long>> baseInfoFloatScope;
        /**
         * Dimension numbers of floated lines only, in line order; topsort builds its group keys
         * from them.
         */
        List<String> flineDims = new ArrayList<>(16);
        /**
         * Dimension numbers of every inner line, floated or not, in line order; sortByStream
         * groups rows by them.
         */
        List<String> floatAllDim = new ArrayList<>(16);

        /**
         * Compares money values as Variants: equal values give 0, otherwise ascending when sortder
         * is 0 and descending for any other value. A NumberFormatException makes it return -1.
         */
        Comparator<Row> dataComparator = (o1, o2) -> {
            Object v1 = o1.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField());
            Object v2 = o2.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField());
            try {
                Variant b1 = new Variant(v1);
                Variant b2 = new Variant(v2);
                if (b1.compareTo(b2) == 0) {
                    return 0;
                }
                return currentsort.sortder == 0 ? b1.compareTo(b2) : -b1.compareTo(b2);
            } catch (NumberFormatException e) {
                return -1;
            }

        };

        /**
         * modelNum is stored as modelId and used as a model id. One pass over the inner lines
         * counts visible float lines and fills floatAllDim and flineDims.
         */
        public Sorter(List<SortSetting> dims, List<Row> rows, BasePointInfo baseInfo,
                      long modelNum, Supplier<Integer> sortByer, PositionInfo posInfo) {
            this.sortSettings = dims;
            this.rows = rows;
            int floatSize = 0;
            this.baseInfo = baseInfo;
            this.posInfo = posInfo;
            this.modelId = modelNum;
            this.sortByer = sortByer;
            for (BasePointInnerLineInfo lineInfo : baseInfo.getBasePointInnerLineInfo()) {
                if (lineInfo.isFloated() && !lineInfo.isIshide()) {
                    floatSize++;
                }
                floatAllDim.add(lineInfo.getDimension().getNumber());
                if (lineInfo.isFloated()) {
                    flineDims.add(lineInfo.getDimension().getNumber());
                }
            }
            // Needs modelId and baseInfo, which are assigned above; it may query member data for
            // each line.
            this.baseInfoFloatScope = getFloatScope();

            this.floatSize = floatSize;

        }

        /*
         *  <dim_Num, <member_id>>
         * */
        public final Map<String, Set<Long>> getFloatScope() {
            // A floated line with no scope adds the ids of all children of the member numbered
            // like its dimension; a line with scopes, floated or not, adds ids from each scope,
            // custom ranges through the defined-range query and others through the range query.
            // Ids of lines in the same dimension merge into one set.
            Map<String, Set<Long>> map = new HashMap<>(16);
            for (BasePointInnerLineInfo info : baseInfo.getBasePointInnerLineInfo()) {
                List<Long> numbers = new ArrayList<>();
                List<DynaMembScopeInfo> scope = info.getDynaMembScopes();
                if (scope.size() == 0) {// no member scope: a floated line takes all children of the dimension root
                    if (info.isFloated()) {
                        String modelNumber = MemberReader.findModelNumberById(modelId);
                        IDNumberTreeNode memberNode = MemberReader.findMemberByNumber(modelNumber, info.getDimension().getNumber(), info.getDimension().getNumber());
                        Set<Long> numberSet = memberNode.getAllChildren().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet());
                        numbers.addAll(numberSet);
                        Set<Long> li = map.get(info.getDimension().getNumber());
                        if (li == null) {
                            li = new HashSet<>();
                        }
                        li.addAll(numbers);
                        map.put(info.getDimension().getNumber(), li);
                    }
                    continue;
                }
                for (DynaMembScopeInfo scinfo : scope) {
                    if (scinfo.isCustom()) {
                        numbers.addAll(
                                QueryMemberDetailsHelper.getMemberIdsByDefinedRange(
                                        scinfo.getMember().getDimension().getUqCode(),
                                        ((DimMember) scinfo.getMember()).getId(),
                                        scinfo.getMember().getNumber(),
                                        scinfo.getRangeId(),

                                        String.valueOf(modelId),
                                        DetailTypeEnum.OTHERS));
                    } else {
                        numbers.addAll(
                                QueryMemberDetailsHelper.queryMemberIdsByRange(
                                        scinfo.getMember().getDimension().getUqCode(),
                                        ((DimMember) scinfo.getMember()).getId(),
                                        scinfo.getRangeId(),
                                        String.valueOf(modelId), DetailTypeEnum.OTHERS));
                    }
                }
                Set<Long> li = map.get(info.getDimension().getNumber());
                if (li == null) {
                    li = new HashSet<>();
                }
                li.addAll(numbers);
                map.put(info.getDimension().getNumber(), li);
            }
            return map;
        }

        public List<Row> getRows() {
            return rows;
        }

        /**
         * Returns at once when there are no settings. Unless the thread cache holds "isTop" as
         * "0", topsort first replaces rows. Rows are then grouped by their members in all
         * inner-line dimensions and one comparator chain, built from the settings in list order,
         * sorts whole groups, so a group's rows stay together in their grouped order.
         */
        public void sortByStream() {
            if (sortSettings.isEmpty()) {
                return;
            }
            if (!"0".equals(ThreadCache.get("isTop"))) {
                topsort(baseInfo);
            }
            if (sortSettings.size() > 0) {
                if (sortByer.get() != PositionInfo.FloatMemDisplayPattern.NUMBER.getIndex()) {
                    for (SortSetting sort : sortSettings) {
                        if (sort.dimNum != null) {
                            dim_Num2Names.put(sort.dimNum, MemberReader.getMemberNumber2NameMap(modelId, sort.dimNum));
                        }
                    }
                }
                for (SortSetting sort : sortSettings) {
                    // Sequences are limited to the float scope ids of the setting's dimension.
                    if (sort.dimNum != null && sort.sortder == 2) {
                        dim_Num2Sequences.put(sort.dimNum, MemberReader.getMemberNumber2SequenceMap(modelId, sort.dimNum,
                                baseInfoFloatScope.get(sort.getDimNum())));
                    }
                }
                // Members are concatenated without a separator, e.g. "A1" and "B2" give the key
                // "A1B2".
                Map<String, List<Row>> groupRows = rows.stream().collect(Collectors.groupingBy(r -> {
                    StringBuilder sb = new StringBuilder();
                    for (String dim : this.floatAllDim) {
                        sb.append(r.getString(dim));
                    }
                    return sb.toString();
                }));
                List<SortMedal> groups = new ArrayList<>(16);
                for (Entry<String, List<Row>> groupEntry : groupRows.entrySet()) {
                    // Each group's dimension members are taken from its first row, since every row
                    // in a group shares them.
                    Map<String, String> map = new HashMap<>(this.floatAllDim.size());
                    for (String dim : floatAllDim) {
                        map.put(dim, groupEntry.getValue().get(0).getString(dim));
                    }
                    SortMedal sortMedal = new SortMedal(map, groupEntry.getKey(), groupEntry.getValue());
                    groups.add(sortMedal);
                }
                // Lets each group look up its row for a fixed position through getDim2Row, keyed
                // by the concatenated fixed member numbers used by value sorts below.
                buildFixGroup(groups);
                PinYinComparator pyComparator = new PinYinComparator();
                Comparator<SortMedal> rowComparator = null;
                for (SortSetting sort : sortSettings) {
                    currentsort = sort;
                    if (StringUtils.isNotEmpty(sort.dimNum)) {
                        // sortder 2 orders by member sequence, except in the AUDITTRIAL dimension,
                        // which uses the name or number branch instead.
                        if (sort.sortder == 2 && !sort.dimNum.equals(DimTypesEnum.AUDITTRIAL.getNumber())) {
                            Function<SortMedal, Integer> function = s -> {
                                return dim_Num2Sequences.get(sort.dimNum).get(s.getModalDim2Mem().get(sort.dimNum));
                            };
                            // A group whose member has no sequence sorts before groups that have
                            // one.
                            Comparator<Integer> keyComparator = (m1, m2) -> {
                                if (m1 == null) {
                                    return -1;
                                }
                                if (m2 == null) {
                                    return 1;
                                }
                                return m1.compareTo(m2);
                            };
                            rowComparator = rowComparator != null ?
                                    rowComparator.thenComparing(function, keyComparator) :
                                    Comparator.comparing(function, keyComparator);
                        } else {
                            // With sortByer returning 1 the key is the member's name from
                            // dim_Num2Names, otherwise its number.
                            Function<SortMedal, String> function = s -> {
                                if (sortByer.get() == 1) {
                                    return dim_Num2Names.get(sort.dimNum).get(s.getModalDim2Mem().get(sort.dimNum));
                                }
                                return s.getModalDim2Mem().get(sort.dimNum);
                            };
                            // Keys compare by pinyin expansion; sortder 0 is ascending and any
                            // other value, including 2 for AUDITTRIAL, descending.
                            Comparator<String> keyComparator = (m1, m2) -> sort.sortder == 0 ? pyComparator.compare(m1, m2) : -pyComparator.compare(m1,
                                    m2);
                            rowComparator = rowComparator != null ?
                                    rowComparator.thenComparing(function, keyComparator) :
                                    Comparator.comparing(function, keyComparator);
                        }
                    } else {
                        currentsort = sort;
                        // index is orderLevel minus the length of the dynamic range, measured with
                        // pos2Y when direct is 1 and pos2X otherwise. E.g. if the two range ends
                        // give 3 and 5, the length is 3 and orderLevel 5 selects fixed position 2.
                        String[] points = baseInfo.getDynaRange().split(":");
                        int index = baseInfo.getDirect() == 1
                                ?
                                sort.orderLevel - (ExcelUtils.pos2Y(points[1]) - ExcelUtils.pos2Y(points[0]) + 1)
                                : sort.orderLevel - (ExcelUtils.pos2X(points[1]) - ExcelUtils.pos2X(
                                points[0]) + 1);
                        // A negative index lies within the float lines themselves, so the setting
                        // adds no comparator.
                        if(index<0) {
                            continue;
                        }
                        List<IDimMember> dims = baseInfo.getFixMemberPosition().get(index);
                        if (dims == null) {
                            continue;
                        }
                        StringBuilder fixKey = new StringBuilder();
                        for (IDimMember dimMember : dims) {
                            fixKey.append(dimMember.getNumber());
                        }
                        // A group with no row at that fixed position, or with a null or zero value
                        // there, sorts as zero.
                        Function<SortMedal, Variant> function = s -> {
                            if (s.getDim2Row().get(fixKey.toString()) == null) {
                                return Variant.zeroVariant;
                            }
                            Object originalValue = s.getDim2Row().get(fixKey.toString()).getOriginalValue(
                                    FacTabFieldDefEnum.FIELD_MONEY.getField());
                            if (originalValue == null
                                    || Variant.zeroVariant.equals(new Variant(originalValue))
                            ) {
                                return Variant.zeroVariant;
                            }
                            return new Variant(originalValue);
                        };
                        Comparator<Variant> dataComparator = (o1, o2) -> {
                            return sort.sortder == 0 ? o1.compareTo(o2) :
                                    -o1.compareTo(o2);
                        };
                        // The local dataComparator shadows the field of the same name; sortder 0
                        // sorts ascending through it, any other value descends through
                        // reverseOrder.
                        Comparator<Variant> keyComparator =
                                sort.sortder == 0 ? (o1, o2) -> dataComparator.compare(o1, o2)
                                        : Comparator.reverseOrder();
                        if (rowComparator != null) {
                            rowComparator = rowComparator.thenComparing(function, keyComparator);
                        } else {
                            rowComparator = Comparator.comparing(function, keyComparator);
                        }

                    }
                }
                // rowComparator stays null when every setting was skipped, leaving groups in map
                // order.
                if (rowComparator != null) {
                    groups.sort(rowComparator);
                }
                List<Row> endRows = new ArrayList<>(16);
                for (SortMedal group : groups) {
                    endRows.addAll(group.getGroup());
                }
                // rows now refers to a new list, so callers read the sorted result through getRows
                // rather than the list they passed in.
                this.rows = endRows;
            }
        }

        private void buildFixGroup(List<SortMedal> groups) {
            for (SortMedal sortMedal : groups) {
                sortMedal.buildDim2Group(baseInfo);
            }
        }

        /**
         * Matches rows whose member equals the given member number in every given dimension; an
         * empty list matches every row.
         */
        private Predicate<Row> getRowPredicate(List<IDimMember> dims) {
            return r -> {
                for (IDimMember dim : dims) {
                    if (!r.getString(dim.getDimension().getNumber()).equals(dim.getNumber())) {
                        return false;
                    }
                }
                return true;
            };
        }

        /**
         * For each setting with a non-zero top, takes the rows at its fixed position, sorts them
         * by money with dataComparator and keeps the first |top|, then adds rows at that position
         * holding the same value as the last kept one. rows is replaced by all rows whose
         * floated-dimension members match a kept row, so each setting narrows the result of the
         * one before.
         */
        private void topsort(BasePointInfo baseInfo) {
            for (SortSetting sort : sortSettings) {

                // top 0 means no limit for this setting; a negative top is used by its absolute
                // value.
                if (sort.top == 0) {
                    continue;
                }
                currentsort = sort;

                String[] points = baseInfo.getDynaRange().split(":");
                // Same fixed-position index as the value sort in sortByStream.
                int index = baseInfo.getDirect() == 1 ? sort.orderLevel - (
                        ExcelUtils.pos2Y(points[1]) - ExcelUtils.pos2Y(points[0]) + 1) :
                        sort.orderLevel - (ExcelUtils.pos2X(points[1]) - ExcelUtils.pos2X(
                                points[0]) + 1);

                List<IDimMember> dims = baseInfo.getFixMemberPosition().get(index);
                if (dims == null) {
                    continue;
                }
                // For a descending sortder the largest values come first, so the cut keeps the
                // biggest |top| values.
                List<Row> colRows = rows.stream().filter(getRowPredicate(dims)).sorted(dataComparator).limit(Math.abs(sort.top)).collect(Collectors.toList());
                if(colRows!=null && !colRows.isEmpty()) {
                    Row lastRow = colRows.get(colRows.size() - 1);
                    List<Row> sameRows = rows.stream().filter(r -> {
                        for (IDimMember dim : dims) {
                            if (r.getString(dim.getDimension().getNumber()).equals(dim.getNumber())) {
                                if (r.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField()).equals(lastRow.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField()))) {
                                    continue;
                                }
                            }
                            return false;
                        }
                        return true;
                    }).collect(Collectors.toList());
                    colRows.addAll(sameRows);
                }
                // Keys concatenate the floated-dimension members without a separator, matching the
                // key built in the filter below.
                List<String> floatKeys = new ArrayList<>(flineDims.size());
                if (CollectionUtils.isNotEmpty(colRows)) {
                    for (Row colRow : colRows) {
                        StringBuilder key = new StringBuilder();
                        for (String fdim : flineDims) {
                            key.append(colRow.getString(fdim));
                        }
                        floatKeys.add(key.toString());
                    }
                }
                rows = rows.stream().filter(r -> {
                    StringBuilder key = new StringBuilder();
                    for (String fdim : flineDims) {
                        key.append(r.getString(fdim));

                    }
                    if (floatKeys.contains(key.toString())) {
                        return true;
                    }
                    return false;
                }).collect(Collectors.toList());
            }

        }
    }

    /**
     * One sort rule: top limits the rows kept by topsort, with 0 for none; orderLevel picks the
     * fixed column for value sorts; sortder is 0 for ascending, 2 for member sequence and other
     * values for descending; a non-empty dimNum sorts by that dimension's members instead of
     * values.
     */
    public static class SortSetting {

        protected int top;
        protected int orderLevel;
        protected int sortder;
        protected String dimNum;

        public SortSetting(int top, int orderLevel, int sortder, String dim) {
            this.top = top;
            this.orderLevel = orderLevel;
            this.sortder = sortder;
            this.dimNum = dim;
        }

        /**
         * orderLevel stays 0, so a value sort built this way gets a negative index and is skipped
         * by sortByStream.
         */
        public SortSetting(int top, int sortder, String dim) {
            this.top = top;
            this.sortder = sortder;
            this.dimNum = dim;
        }

        public int getSortder() {
            return sortder;
        }

        public int getTop() {
            return top;
        }

        public String getDimNum() {
            return dimNum;
        }

        public int getOrderLevel() {
            return orderLevel;
        }
    }

    /**
     * Compares strings by their pinyin expansion, so Chinese text orders by reading and other
     * characters by their own value; pinyin4j's default output ends each reading with a tone
     * digit.
     */
    public static class PinYinComparator implements Comparator<String> {

        @Override
        public int compare(String o1, String o2) {
            // A null argument throws, because the conversion calls length() on it.
            return ToPinYinString(o1).compareTo(ToPinYinString(o2));
        }

        /**
         * Replaces each Chinese character with all of its pinyin readings;
         * characters without a pinyin reading are kept as they are.
         */
        protected static String ToPinYinString(String str) {
            StringBuilder sb = new StringBuilder();
            String[] arr = null;
            for (int i = 0; i < str.length(); i++) {
                arr = PinyinHelper.toHanyuPinyinStringArray(str.charAt(i));
                // An empty reading array appends nothing for that character; only a null array
                // keeps the character itself.
                if (arr != null && arr.length > 0) {
                    for (String string : arr) {
                        sb.append(string);
                    }
                } else if (arr == null) {
                    sb.append(str.charAt(i));

                }
            }
            return sb.toString();
        }
    }

    /**
     * Positions follow FloatLogicImpl's order for the layout direction and base points their
     * sorted order. Each base point gets a new query selecting the money measure and every model
     * dimension; its result set, merged with made-up data when the base point shows float members,
     * is stored under the base point's original dynamic range, so a later base point with the same
     * range replaces an earlier entry.
     */
    public static Map<String, MDResultSet> queryMDResultSetMapByPageAndView(SpreadManager spread, long modelId,
                                                                            boolean isDirectHoriz, IRelaMembSupplier<String, String> relaMembSupplier, IRelaMembSupplier<String, String> periodSupplier) {

        ViewPointDimDomain viewPointDomain = spread.getFilter().getViewPointDomain();
        PageDimDomain pageDomain = spread.getFilter().getPageDomain();
        boolean isViewCurrency = MDDataHandleService.isViewDim(viewPointDomain, pageDomain, "Currency");
        boolean isViewEntity = MDDataHandleService.isViewDim(viewPointDomain, pageDomain, "Entity");
        boolean isViewProcess = MDDataHandleService.isViewDim(viewPointDomain, pageDomain, "Process");
        // Only when Currency, Entity and Process are all view dimensions are those filters
        // replaced below by single translated or related members.
        boolean isView = isViewCurrency && isViewEntity && isViewProcess;

        List<Tuple<String, String>> viewTuples = MDDataHandleService.genTuples(viewPointDomain);
        List<Tuple<String, String>> pageTuples = MDDataHandleService.genTuples(pageDomain);

        Tuple<String, String> pv_currencyTuple = MDDataHandleService.getTupleDim(viewTuples, pageTuples, DimTypesEnum.CURRENCY.getNumber());
        Tuple<String, String> pv_entityTuple = MDDataHandleService.getTupleDim(viewTuples, pageTuples, DimTypesEnum.ENTITY.getNumber());
        Tuple<String, String> pv_processTuple = MDDataHandleService.getTupleDim(viewTuples, pageTuples, DimTypesEnum.PROCESS.getNumber());

        // Page dimensions come first, then view-point dimensions; each contributes a filter with
        // all its members.
        List<IDimension> pageAndViewDim = new ArrayList<>(spread.getFilter().getPageDomain().getDimensions());
        pageAndViewDim.addAll(spread.getFilter().getViewPointDomain().getDimensions());
        Map<String, MDResultSet> mdResultSetMap = new HashMap<>(16);
        String modelNumber = QueryDimensionServiceHelper.getModelNumber(modelId);
        // When a Process member in the page or view is EIRpt, positions whose float summary way is
        // NONSUPPORT get no query and no map entry.
        boolean isCS = isCS(pageAndViewDim);
        String[] dimNumList = getDimensionNums(modelId);
        for (PositionInfo positionInfo : FloatLogicImpl.sortPositionInfo(spread.getAreaManager().getPostionInfoSet(), isDirectHoriz)) {
            // A position with an empty base point list produces no entries.
            if (positionInfo.getBasePoints() == null || !positionInfo.getBasePoints().isEmpty()) {
                for (BasePointInfo bp : FloatLogicImpl.sortBasePoint(positionInfo.getBasePoints())) {
                    if (isCS && positionInfo.getFloatSummaryWay() == PositionInfo.FloatSummaryWay.NONSUPPORT) {
                        continue;
                    }
                    SQLBuilder sql = new SQLBuilder(modelNumber);
                    sql.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
                    for (IDimension dim : pageAndViewDim) {
                        String[] values = new String[dim.getMembers().size()];
                        for (int i = 0; i < values.length; i++) {
                            String memnum = dim.getMembers().get(i).getNumber();
                            // Entity members that carry a parent-son number are filtered by that
                            // number instead of their own.
                            if (DimTypesEnum.ENTITY.getNumber().equals(dim.getNumber())) {
                                if (dim.getMembers().get(i).getPar_SonNum() != null) {
                                    memnum = dim.getMembers().get(i).getPar_SonNum();
                                }

                            }
                            values[i] = memnum;
                        }
                        if (isView) {
                            if (dim.getNumber().equals("Currency")) {
                                // Currency becomes the single currency that translation yields for
                                // the supplier's main org, the view process and the view currency;
                                // this cast requires relaMembSupplier to be an OrgRelaMembSupplier
                                // here.
                                String currencyNumber = TransMemberUtil.transOrgAndCurbyOrgId(modelId,
                                        ( (OrgRelaMembSupplier) relaMembSupplier).get_mainOrgId(),
                                        pv_processTuple.v,
                                        pv_currencyTuple.v, 0, 0).p2;
                                sql.addFilter(dim.getNumber(), new String[]{currencyNumber});
                            } else if (dim.getNumber().equals("Entity")) {
                                // Under a related process the entity filter becomes the supplier's
                                // related member of the view entity.
                                if (OrgRelaProcessMembPool.isRelaProcess(pv_processTuple.v)) {
                                    sql.addFilter(dim.getNumber(), new String[]{
                                            relaMembSupplier.access(pv_entityTuple.v)});
                                } else {
                                    sql.addFilter(dim.getNumber(), values);
                                }
                            } else if (dim.getNumber().equals("Process")) {
                                sql.addFilter(dim.getNumber(), new String[]{ProcessUtils.getRealProcess(pv_processTuple.v)});
                            } else {
                                sql.addFilter(dim.getNumber(), values);
                            }
                        } else {
                            sql.addFilter(dim.getNumber(), values);
                        }

                    }
                    // Order matters: fixed and float filters check permissions on the filters
                    // already present, appendOrgRelaMemb then expands entities for related
                    // processes, rebuildSqlFilter translates every currency, process and entity
                    // combination, and removePeriod trims periods last.
                    addFixMemberFilter(spread, bp, sql, modelId);
                    sql.addSelectField(dimNumList);
                    appendOrgRelaMemb(sql, relaMembSupplier);
                    rebuildSqlFilter(sql, modelId);
                    removePeriod(modelNumber, sql, periodSupplier);
                    MDResultSet set = OlapServiceHelper.queryData(sql);
                    // Made-up data is merged only when the query returned a set and the base point
                    // shows float members for this position.
                    if (set != null && bp.getShowFloatMember(positionInfo)) {
                        set.mergerReduce(OlapServiceHelper.madeUpData(sql));
                    }
                    mdResultSetMap.put(bp.getOriginalDynaRange(), set);
                }
            }
        }
        return mdResultSetMap;
    }

    /**
     * Runs only with a period supplier and the model's isOnlyShowBefCurPeriod flag on. Periods
     * after the supplier's CurrentPeriod leave the Period filter; e.g. filter {P1, P2, P3} with
     * only P3 after the current period leaves {P1, P2}. If nothing remains the query is cancelled
     * and the empty filter is still written back.
     */
    private static void removePeriod(String cube, SQLBuilder sql, IRelaMembSupplier<String, String> s) {
        if (s != null && ConfigServiceHelper.getBoolParam(cube, "isOnlyShowBefCurPeriod")) {

            for (Pair<String, String[]> pair : sql.getFilters()) {
                if (DimTypesEnum.PERIOD.getNumber().equals(pair.p1)) {
                    Set<String> periods = Stream.of(pair.p2).collect(Collectors.toSet());
                    PeriodUtils.getAfterPeriod(cube, s.access("CurrentPeriod")).forEach(periods::remove);
                    if (periods.isEmpty()) {
                        sql.setCancel(true);
                    }
                    sql.replaceOrAddFilter(DimTypesEnum.PERIOD.getNumber(), periods.toArray(new String[0]));
                }

            }
        }
    }


    /**
     * Reads the current Currency, Entity and Process filters and asks TransMemberUtil for the
     * translated entity and currency of every currency, process and entity combination. The entity
     * filter is always replaced by the collected entities, the currency filter only when at least
     * one currency came back; with no currency or process values the loops never run and the
     * entity filter becomes empty.
     */
    private static void rebuildSqlFilter(SQLBuilder sql, long modelId) {
        Set<String> oriCurrencyNum = new HashSet<>(16);
        Set<String> oriEntityNum = new HashSet<>(16);
        Set<String> oriProcessNum = new HashSet<>(16);

        String modelNum = getModelNumberById(modelId);
        for (Pair<String, String[]> pair : sql.getFilters()) {
            if ("Currency".equals(pair.p1)) {
                oriCurrencyNum = Stream.of(pair.p2).collect(Collectors.toSet());
            }
            if ("Entity".equals(pair.p1)) {
                oriEntityNum = Stream.of(pair.p2).collect(Collectors.toSet());
            }
            if ("Process".equals(pair.p1)) {
                oriProcessNum = Stream.of(pair.p2).collect(Collectors.toSet());
            }
        }

        // The member numbered "Entity" is left out of translation and so drops out of the rebuilt
        // entity filter.
        oriEntityNum.remove("Entity");

        Set<String> newCurrencyNums = new HashSet<>(16);
        Set<String> newEntityNums = new HashSet<>(16);

        for (String c : oriCurrencyNum) {
            for (String p : oriProcessNum) {
                for (String e : oriEntityNum) {
                    IDNumberTreeNode entityMemberNode = MemberReader.findEntityMemberByNum(modelNum, e);
                    Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(modelId, entityMemberNode.getId(), p, c, 0, 0);
                    String currencyNumber = pair.p2;
                    if (currencyNumber != null) {
                        newCurrencyNums.add(currencyNumber);
                    }
                    newEntityNums.add(pair.p1);
                }
            }
        }


        if (!newCurrencyNums.isEmpty()) {
            sql.replaceOrAddFilter("Currency", newCurrencyNums.stream().toArray(String[]::
                    new));
        }
        sql.replaceOrAddFilter("Entity", newEntityNums.stream().toArray(String[]::new));
    }

    /**
     * When any Process filter value is a related process, each Entity filter is replaced by the
     * supplier's related members of its values, keeping the original entities as well unless every
     * process value is related. E.g. processes {P, R} with only R related and entities {E1} give
     * {rel(E1), E1}; processes {R} give {rel(E1)}.
     */
    private static void appendOrgRelaMemb(SQLBuilder sql, IRelaMembSupplier<String, String> relaMembSupplier) {
        AtomicBoolean existRelaProcess = new AtomicBoolean(false);
        List<String> allProcess = new ArrayList<>(2);
        sql.getFilters().forEach(e -> {
            if (DimTypesEnum.PROCESS.getNumber().equals(e.p1)) {
                for (String s : e.p2) {
                    // The flag is set once any value in the Process filter is a related
                    // process.
                    existRelaProcess.set(existRelaProcess.get() || OrgRelaProcessMembPool.isRelaProcess(s));
                    allProcess.add(s);
                }
            }
        });

        if (existRelaProcess.get()) {
            List<Pair<String, String[]>> filters = sql.getFilters();
            boolean isOnlyRelaEntityFilter = allProcess.stream().allMatch(p -> OrgRelaProcessMembPool.isRelaProcess(p));
            for (int i = 0; i < filters.size(); i++) {
                if (DimTypesEnum.ENTITY.getNumber().equals(filters.get(i).p1)) {
                    String[] p2Array = filters.get(i).p2;
                    Set<String> orgs = Sets.newHashSetWithExpectedSize(p2Array.length);
                    for (String s : p2Array) {
                        orgs.add(relaMembSupplier.access(s));
                        if (!isOnlyRelaEntityFilter) {
                            orgs.add(s);
                        }
                    }
                    //new filter, contain rela entity
                    Pair<String, String[]> filter = Pair.onePair(filters.get(i).p1, orgs.toArray(new String[0]));
                    // Replaces the filter in the list returned by getFilters, so that list must be
                    // the builder's own modifiable list for the change to reach the query.
                    filters.set(i, filter);
                }
            }
        }
    }

    /**
     * Checks only the first Process dimension found and reports whether one of its members is
     * numbered EIRpt.
     */
    private static boolean isCS(List<IDimension> pageAndViewDim) {
        String processNumber = DimTypesEnum.PROCESS.getNumber();
        for (IDimension dim : pageAndViewDim) {
            if (!processNumber.equals(dim.getNumber())) {
                continue;
            }
            for (IDimMember mem : dim.getMembers()) {
                if ("EIRpt".equals(mem.getNumber())) {
                    return true;
                }
            }
            break;
        }
        return false;
    }

    /**
     * Maps each non-floated inner line that has a member scope to its first scope's member number,
     * giving one-member filters.
     */
    private static Map<String, String> getBasePointInlineFixMemberFilter(BasePointInfo bp,
                                                                         SQLBuilder sql) {
        Map<String, String> dim2MembMap = new HashMap<>(16);
        bp.getBasePointInnerLineInfo().forEach(l -> {
            if (!l.isFloated() && !l.getDynaMembScopes().isEmpty()) {
                dim2MembMap.put(l.getDimension().getNumber(),
                        l.getDynaMembScopes().get(0).getMember().getNumber());
            }

        });
        return dim2MembMap;
    }

    /**
     * Loads the numbers of every dimension of the model from cached bcm_dimension records; they
     * form the select list, so each result row carries a member for every dimension.
     */
    public static String[] getDimensionNums(long modelId) {
        QFilter qf = new QFilter("model.id", "=", Long.valueOf(modelId));
        QFilter[] qfs = new QFilter[]{qf};
        Collection<DynamicObject> dcs = BusinessDataServiceHelper.loadFromCache("bcm_dimension",
                "number", qfs).values();
        List<String> list = new ArrayList<>(10);
        dcs.forEach(p -> list.add(p.getString("number")));
        return list.toArray(new String[0]);
    }

    /**
     * Returns a new list of rows whose value in colname is in valsSet when isInclude is true, or
     * not in it otherwise. The column index is taken from the first row, so all rows must share
     * its layout; empty input gives an empty list.
     */
    public static List<Row> filterRow(List<Row> rows, String colname, boolean isInclude,
                                      Set<String> valsSet) {
        List<Row> rs = new ArrayList<>(10);
        if (rows.isEmpty()) {
            return rs;
        }
        int colIndex = rows.get(0).getColIndex(colname);
        for (Row row : rows) {
            if (isInclude) {
                if (valsSet.contains(row.getValue(colIndex))) {
                    rs.add(row);
                }
            } else if (!valsSet.contains(row.getValue(colIndex))) {
                rs.add(row);
            }
        }

        return rs;
    }

    /**
     * Writes the first row of the key's group into cell, setting the value only when its string
     * form differs, so a null row value clears a non-null cell. The cell is flagged floatmd and
     * the key removed from rowMap, so a group fills at most one cell; a missing or empty group
     * changes nothing.
     */
    public static void dealRowByPack(Map<MemberGroupKey, List<Row>> rowMap, MemberGroupKey key, Cell cell,
                                     int moneyColIndex) {

        List<Row> rows = rowMap.get(key);
        if (rows == null || rows.isEmpty()) {
            return;
        }

        Row row = rows.get(0);
        Object value = row.getValue(moneyColIndex);
        Object oldvalue = cell.getValue();
        row.getString(DimTypesEnum.ENTITY.getNumber());

        if (value == null) {
            if (oldvalue != null) {
                cell.setValue(value);
            }
        } else if (oldvalue == null || !value.toString().equals(oldvalue.toString())) {
            cell.setValue(value);
        }
        cell.setUserObject("floatmd", true);
        rowMap.remove(key);

    }

    /**
     * Packs row, column and value under the R, C and V keys of UpdataValueMethod for a cell
     * update.
     */
    public static Map<String, Object> packedUpdateCellMap(int r, int c, Object value) {
        Map<String, Object> valMap = new HashMap<>(16);
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), r);
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c);
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
        return valMap;
    }

    /**
     * Sets cell to the money value of the first row matching every (dimension, member) pair in
     * filter and flags it notupdata; with no match the cell is left as it was, and an empty filter
     * matches the first row.
     */
    public static void setValByPack(List<Row> rows, List<Pair<String, String>> filter, Cell cell) {

        for (Row row : rows) {
            boolean is = true;
            for (Pair<String, String> f : filter) {
                if (!row.getString(f.p1).equals(f.p2)) {
                    is = false;
                    break;
                }
            }
            if (is) {
                cell.setValue(row.getOriginalValue(
                        FacTabFieldDefEnum.FIELD_MONEY.getField()));
                cell.setUserObject("notupdata", true);
                return;
            }
        }
    }

    /*
     * adds filters for the base point's fixed members, inline fixed members and float member scopes
     * */
    public static void addFixMemberFilter(SpreadManager sm, BasePointInfo bs,
                                          SQLBuilder sql, long modelId) {
        // Fixed members of all positions are merged per dimension; an empty set cancels the query
        // but is still added. Float scopes are computed after the fixed filters are in place,
        // because their permission checks read the filters present at that point; an empty scope
        // adds no filter.
        Map<String, Set<String>> dim2mem = getFixMembers(bs);
        for (Entry<String, Set<String>> entry : dim2mem.entrySet()) {
            Set<String> value = entry.getValue();
            if (("Currency".equals(entry.getKey())
                    && "Process".equals(entry.getKey()))
                    || value == null) {
                continue;
            }
            if (value.isEmpty()) {
                sql.setCancel(true);
            }
            sql.addFilter(entry.getKey(), value.toArray(new String[0]));
        }
        Map<String, String> dim2MembMap = getBasePointInlineFixMemberFilter(bs, sql);
        dim2MembMap.entrySet().forEach(e -> sql.addFilter(e.getKey(), new String[]{e.getValue()}));
        Map<String, Set<String>> membScope = getFloatDimMemberFilter(bs, sql, modelId);
        membScope.entrySet().forEach(e -> {
            if (e.getValue().isEmpty()) {
                return;
            }
            if (e.getValue().isEmpty()) {
                sql.setCancel(true);
            }
            sql.addFilter(e.getKey(), e.getValue().toArray(new String[0]));
        });
    }

    /**
     * Permission checks run unless CM033 is on for the model or the current user has root
     * permission on it. With checks, any existing filter left with no member by DataPermService
     * cancels the query, and so does a non-floated line whose first scope member is filtered out.
     * Floated lines collect member numbers from TemplateFloatUtil; the returned map holds, per
     * dimension, the members a float filter should use.
     */
    private static Map<String, Set<String>> getFloatDimMemberFilter(BasePointInfo bs,
                                                                    SQLBuilder sql, long modelId) {
        Map<String, Set<String>> membScope = new HashMap<>(16);
        boolean cm033 = ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.CM033.getNumber());
        cm033 = cm033 || MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), String.valueOf(modelId));
        DataPermService service = null;
        if (!cm033) {
            service = new DataPermService(modelId);
            for (Pair<String, String[]> filter : sql.getFilters()) {
                Set<String> members = Sets.newHashSet(filter.p2);
                Set<String> membs = service.filterNoPermData(filter.p1, members, modelId);
                if (membs.size() <= 0) {
                    sql.setCancel(true);
                }
            }
        }
        for (BasePointInnerLineInfo l : bs.getBasePointInnerLineInfo()) {
            if (l.isFloated()) {
                String dimNum = l.getDimension().getNumber();

                Set<String> members = membScope.computeIfAbsent(dimNum, key -> new HashSet<>(16));
                Set<String> numbers = TemplateFloatUtil.getNumbersByInnerInfo(l, modelId);
                // A null number set adds nothing and does not cancel; an empty one cancels the
                // query.
                if (numbers != null) {
                    if (numbers.size() > 0) {
                        if ("Entity".equals(dimNum)) {
                            // Entities flagged as exchange-rate entities are removed from the
                            // float members of the Entity dimension; the lookup queries again for
                            // each floated Entity line.
                            List<String> rateEntityNums = getRateEntityNums(modelId);
                            Iterator<String> iterator = numbers.iterator();
                            while (iterator.hasNext()) {
                                if (rateEntityNums.contains(iterator.next())) {
                                    iterator.remove();
                                }
                            }
                        }
                        members.addAll(numbers);
                    } else {
                        sql.setCancel(true);
                    }
                }
            } else if (!cm033) {
                List<DynaMembScopeInfo> membScopes = l.getDynaMembScopes();
                if (!cm033) {
                    if (!membScopes.isEmpty()) {
                        String dimNum = l.getDimension().getNumber();
                        Set<String> members = new HashSet<>(16);
                        members.add(membScopes.get(0).getMember().getNumber());

                        Set<String> membs = new HashSet<>(1);
                        if (service != null) {
                            membs = service.filterNoPermData(dimNum, members, modelId);
                        }
                        if (membs.size() <= 0) {
                            sql.setCancel(true);
                        }

                    }
                }
            }
        }
        if (!cm033) {
            for (Entry<String, Set<String>> e : membScope.entrySet()) {
                Set<String> membs = new HashSet<>(1);
                if (service != null) {
                    membs = service.filterNoPermData(e.getKey(), e.getValue(), modelId);
                }
                // A dimension that had members but keeps none after the check cancels the query.
                if (!e.getValue().isEmpty() && membs.isEmpty()) {
                    sql.setCancel(true);
                }
                // The entry then holds only the kept members; an empty set makes
                // addFixMemberFilter skip that dimension.
                e.getValue().clear();
                e.setValue(membs);
            }
        }

        return membScope;
    }

    /**
     * Loads the model's entity tree records whose ISEXCHANGERATE is '1' and returns their numbers;
     * no match gives an empty list.
     */
    private static List<String> getRateEntityNums(long modelId) {
        List<String> rateEntityNums = new ArrayList<>(16);
        QFilter qFilter = new QFilter("model", "=", modelId);
        QFilter qFilter2 = new QFilter("ISEXCHANGERATE", "=", '1');
        DynamicObject[] eneitys = BusinessDataServiceHelper.load(
                "bcm_entitymembertree",
                "id,createtime,cslscheme,model,number,parent,level,longnumber,bizchangerds.bizmodifytime,bizchangerds.bizmodifier,bizchangerds.bizeffdate,bizchangerds.changetype",
                new QFilter[]{qFilter, qFilter2});
        if (eneitys != null && eneitys.length > 0) {
            for (DynamicObject obj : eneitys) {
                rateEntityNums.add(obj.getString("number"));
            }
        }
        return rateEntityNums;
    }

    /**
     * Reads the number of the bcm_model record with this id from cached data.
     */
    private static String getModelNumberById(long cubeId) {
        QFilter qfilter = new QFilter("id", "=", Long.valueOf(cubeId));
        DynamicObject md = BusinessDataServiceHelper.loadSingleFromCache("bcm_model",
                "id,number", new QFilter[]{qfilter});
        return md.getString("number");
    }

    /**
     * False only for the my-company and internal-company preset dimensions.
     */
    public static boolean isIncludeFilterDim(String dimNum) {
        return !(PresetConstant.MYCOMPANY_DIM.equals(dimNum)
                || PresetConstant.INTERNALCOMPANY_DIM.equals(dimNum));
    }

    /*
     * return : <dim, <member_num>>
     * */
    private static Map<String, Set<String>> getFixMembers(BasePointInfo bp) {
        // Collects member numbers per dimension across every fixed position, e.g. positions [a, x]
        // and [b, x] in dimensions D1 and D2 give {D1: {a, b}, D2: {x}}.
        Map<Integer, List<IDimMember>> map = bp.getFixMemberPosition();

        Map<String, Set<String>> dimMap = new HashMap<>(16);
        for (List<IDimMember> mems : map.values()) {
            for (IDimMember mem : mems) {
                String dim = mem.getDimension().getNumber();
                Set<String> memnums = dimMap.get(dim);
                if (memnums == null) {
                    memnums = new HashSet<>(16);
                    dimMap.put(dim, memnums);
                }
                memnums.add(mem.getNumber());
            }
        }
        return dimMap;
    }
}
