/*
 * Builds the inter-company offset (merge) table for one consolidation context by pairing
 * seller-side rows with buyer-side rows and evaluating the configured formulas. generate runs
 * three steps in a fixed order: prepareData loads, filters, groups and currency-converts the
 * seller and buyer data and loads the saved merge rows; generateData pairs them by join key,
 * creates merge and difference rows, restores user-edited values and evaluates formula fields;
 * formatMergeData finishes the display values. State is shared through the three IntrTable fields
 * and the IntrMergeContext, which also holds caches that later rows reuse. Rows are matched by
 * underscore-joined key strings, in which entity and internalcompany are swapped for buyer rows.
 */
package kd.fi.bcm.business.innertrade.report;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.model.EspFormula;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeContext;
import kd.fi.bcm.business.innertrade.model.IntrMergeResult;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ExtRateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.formula.expr.StringExpr;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 合并抵消表生成数据
 *
 */
public class IntrMergeService {
    /**
     * Passed by convertToTable to choose the filter: merge rows are checked only by currency,
     * while seller and buyer rows go through filterData.
     */
    public static final String TYPE_MERGE = "merge";
    public static final String TYPE_BUY = "buy";
    public static final String TYPE_SELL = "sell";
    /**
     * Separator placed between field values when getUniqueKey and getReverseUniqueKey build key
     * strings, e.g. entity "A", internalcompany "B" and amount 5 give "A_B_5".
     */
    public static final String SPLIT_SYMBOL = "_";

    protected WatchLogger log = BcmLogFactory.getWatchLogInstance(this.getClass());

    /**
     * Supplies the query parameters, field lists, key lists, leaf-entity lookup and caches;
     * getInvestRelation writes its results back into the context's invest-relation map.
     */
    private final IntrMergeContext ctx;

    //销售方参与数据
    private IntrTable sellerTable;

    //采购方参与数据
    private IntrTable buyerTable;

    //合并方数据
    private IntrTable mergeTable;

    public IntrMergeService(IntrMergeContext ctx) {
        this.ctx = ctx;
    }

    /**
     * The order matters: generateData reads the tables filled by prepareData, and formatMergeData
     * runs last because it replaces entity numbers with pairs, while the earlier steps look up
     * leaf entities by the plain number.
     */
    public IntrMergeResult generate() {
        this.prepareData();
        this.generateData();
        this.formatMergeData();
        return IntrMergeResult.success(mergeTable);
    }

    /**
     * Finishes each merge row for output: unless smart merge is on, entity and internalcompany
     * become a pair of the number and item1 of that number's leaf-entity tuple, and numeric
     * database fields still null become zero.
     */
    private void formatMergeData() {

        for (IntrRow row : mergeTable.getRows()) {
            //增加组织名称显示
            if (!ctx.getParam().isSmartMerge()) {
                // Each number must be present in the leaf-entity map, since item1 is read from the
                // looked-up tuple without a null check.
                Map<String, Object> item = row.getData();
                Object orgNum = item.get("entity");
                item.put("entity", Pair.onePair(orgNum, ctx.getLeafEntitys().get(orgNum).item1));
                Object icNum = item.get("internalcompany");
                item.put("internalcompany", Pair.onePair(icNum, ctx.getLeafEntitys().get(icNum).item1));
            }
            // Only null values are replaced, so a formula result of zero or a copied value is kept
            // as is.
            for (IntrField field : mergeTable.getHead()) {
                //默认值处理
                if (IntrConstant.DB_DIGITAL_DATA_TYPE.contains(field.getDataType()) && row.getData().get(field.getNumber()) == null)
                    row.getData().put(field.getNumber(), BigDecimal.ZERO);
            }
        }
    }

    /**
     * Loads seller and buyer rows with the same model, scenario, year, period, currency and leaf
     * organisations but different ext models, filters them, groups and sums them by unique key,
     * converts amounts into the target currency and finally loads the saved merge rows of the
     * selected entity.
     */
    private void prepareData() {

        // The leaf organisations limit the seller and buyer queries; filterData then narrows them
        // to pairs whose common parent is the selected entity.
        Set<String> orgNums = ctx.getLeafEntitys().keySet();

        //准备销售方数据
        DynamicObject[] sellerDataDyn = QueryIntrDataHelper.querySellerOrBuyerData(
                ctx.getParam().getModel().p2, ctx.getSellerExtModel().p2,
                ctx.getParam().getScenario().p2, ctx.getParam().getYear().p2,
                ctx.getParam().getPeriod().p2, ctx.getCurrency().p2, orgNums);
        this.log.info(String.format("体系：%s，拓展维：%s，组织：%s，情景：%s，财年：%s，期间：%s，币别：%s，参与运算的销售方数据条数：%s条", ctx.getParam().getModel().p2, ctx.getSellerExtModel().p2, orgNums, ctx.getParam().getScenario().p2, ctx.getParam().getYear().p2, ctx.getParam().getPeriod().p2, ctx.getCurrency().p2, sellerDataDyn.length));
        // Rows failing filterData are dropped here, which is why the filtered count logged next
        // can be smaller than the queried count.
        List<IntrRow> sellerRows = convertToTable(ctx.getSellerFieldList(), sellerDataDyn, TYPE_SELL);
        this.log.info(String.format("过滤后的销售方数据条数：%s条", sellerRows.size()));

        //准备采购方数据
        DynamicObject[] buyerDataDyn = QueryIntrDataHelper.querySellerOrBuyerData(
                ctx.getParam().getModel().p2, ctx.getBuyerExtModel().p2,
                ctx.getParam().getScenario().p2, ctx.getParam().getYear().p2,
                ctx.getParam().getPeriod().p2, ctx.getCurrency().p2, orgNums);
        this.log.info(String.format("体系：%s，拓展维：%s，组织：%s，情景：%s，财年：%s，期间：%s，币别：%s，参与运算的采购方数据条数：%s条", ctx.getParam().getModel().p2, ctx.getBuyerExtModel().p2, orgNums, ctx.getParam().getScenario().p2, ctx.getParam().getYear().p2, ctx.getParam().getPeriod().p2, ctx.getCurrency().p2, buyerDataDyn.length));
        List<IntrRow> buyerRows = convertToTable(ctx.getBuyerFieldList(), buyerDataDyn, TYPE_BUY);
        this.log.info(String.format("过滤后的采购方数据条数：%s条", buyerRows.size()));

        //按唯一标识分组处理
        sellerTable = combineData(ctx.getSellerFieldList(), sellerRows.stream()
                .collect(Collectors.groupingBy(item -> getUniqueKey(item, ctx.getSellerUniqueKeys()))));
        // Buyer rows are grouped by the reversed key so that a buyer row of entity B trading with
        // A ends up under "A_B", the same key as the seller row of A trading with B.
        buyerTable = combineData(ctx.getBuyerFieldList(), buyerRows.stream()
                .collect(Collectors.groupingBy(item -> getReverseUniqueKey(item, ctx.getBuyerUniqueKeys()))));

        //查询准备销售方和采购方的汇率
        Set<String> convertOrgs = sellerTable.getRows().stream().map(item -> item.getData().get("entity").toString())
                .filter(orgNum -> !ctx.getCurrency().p2.equals(ctx.getLeafEntitys().get(orgNum).item3)).collect(Collectors.toSet());
        // Only organisations whose own currency (item3) differs from the target currency get an
        // exchange-rate lookup; the set removes duplicates so each organisation is queried once
        // and toMap sees no repeated key.
        convertOrgs.addAll(buyerTable.getRows().stream().map(item -> item.getData().get("entity").toString())
                .filter(orgNum -> !ctx.getCurrency().p2.equals(ctx.getLeafEntitys().get(orgNum).item3)).collect(Collectors.toSet()));
        Map<String, RateModel> orgRateMap = convertOrgs.stream().collect(Collectors.toMap(orgNum -> orgNum, orgNum -> {
            FourTuple<String, Set<String>, String, Long> tuple = ctx.getLeafEntitys().get(orgNum);
            return ExchangeQueryService.queryExchange(ctx.getParam().getModel().p1,
                    ctx.getParam().getScenario().p1, ctx.getParam().getYear().p1,
                    ctx.getParam().getPeriod().p1, tuple.item4,
                    tuple.item3, ctx.getCurrency().p2);
        }));

        //销售方和采购方的汇率折算
        sellerTable.getRows().forEach(item -> convert(sellerTable.getHead(), orgRateMap, item));
        // Conversion runs after grouping, so amounts are summed in the original currency and the
        // total is converted once per grouped row.
        buyerTable.getRows().forEach(item -> convert(buyerTable.getHead(), orgRateMap, item));

        //准备合并方数据
        DynamicObject[] mergeDataDyn = QueryIntrDataHelper.queryMergeData(
                ctx.getParam().getModel().p2, ctx.getMergeExtModel().p2,
                ctx.getParam().getEntity().p2, ctx.getParam().getScenario().p2,
                ctx.getParam().getYear().p2, ctx.getParam().getPeriod().p2, ctx.getCurrency().p2);
        this.log.info(String.format("体系：%s，拓展维：%s，组织：%s，情景：%s，财年：%s，期间：%s，币别：%s，参与运算的合并方数据条数：%s条", ctx.getParam().getModel().p2, ctx.getMergeExtModel().p2,
                ctx.getParam().getEntity().p2, ctx.getParam().getScenario().p2, ctx.getParam().getYear().p2, ctx.getParam().getPeriod().p2, ctx.getCurrency().p2, mergeDataDyn.length));
        // Saved merge rows are not grouped; generateData later uses them only to restore
        // user-editable field values.
        mergeTable = new IntrTable(ctx.getMergeFieldList(), convertToTable(ctx.getMergeFieldList(), mergeDataDyn, TYPE_MERGE));
        this.log.info(String.format("过滤后的合并方数据条数：%s条", mergeTable.getRows().size()));
    }


    /**
     * Collapses each group of rows into one row: for every field in the buyer unique-key list the
     * value of the last row in the group is kept, digital-type fields are summed, and other fields
     * are not carried over. For example, two rows with amount 30 and 20 under the same key give
     * one row with 50.
     */
    private IntrTable combineData(List<IntrField> fieldList, Map<String, List<IntrRow>> rows) {
        List<IntrRow> result = new ArrayList<>(16);

        for (Map.Entry<String, List<IntrRow>> kv : rows.entrySet()) {

            // The data map starts empty, so the first row's amounts are added to zero through
            // getBigDecimalValue.
            Map<String, Object> data = new HashMap<>(fieldList.size());

            for (IntrRow item : kv.getValue()) {

                for (IntrField field : fieldList) {
                    //相同合并key取其中一份，不做累加
                    if (ctx.getBuyerUniqueKeys().contains(field.getNumber())) {
                        data.put(field.getNumber(), item.getData().get(field.getNumber()));
                    } else if (IntrConstant.DIGITAL_DATA_TYPE.contains(field.getDataType())) {
                        // Null amounts count as zero; a non-numeric string would make
                        // createBigDecimal throw.
                        data.put(field.getNumber(), getBigDecimalValue(data.get(field.getNumber())).
                                add(getBigDecimalValue(item.getData().get(field.getNumber()))));
                    }
                }
            }
            result.add(new IntrRow(data));
        }
        return new IntrTable(fieldList, result);
    }

    /**
     * Treats null as zero and parses any other value from its string form, so Integer, Long and
     * BigDecimal values all work.
     */
    private BigDecimal getBigDecimalValue(Object value) {
        return value == null ? BigDecimal.ZERO : NumberUtils.createBigDecimal(value.toString());
    }

    /**
     * Turns query results into IntrRows, copying each field's bound property under the field
     * number; only merge rows can be flagged as difference rows, when their INTR_000 value equals
     * the difference text.
     */
    private List<IntrRow> convertToTable(List<IntrField> fieldList, DynamicObject[] dataDyns, String type) {
        List<IntrRow> rows = new ArrayList<>(16);
        for (DynamicObject dyn : dataDyns) {
            // The filter is chosen by the type string, so each call decides per record whether it
            // is kept.
            boolean isCollect = TYPE_MERGE.equals(type) ? filterMergeData(dyn) : filterData(dyn, type);
            if (isCollect) {
                Map<String, Object> data = new HashMap<>(ctx.getSellerFieldList().size());
                Boolean isDiff = Boolean.FALSE;
                for (IntrField field : fieldList) {
                    data.put(field.getNumber(), dyn.get(field.getBoundField()));
                    // Flags saved difference rows so generateData can match them only with other
                    // difference rows when restoring edited values and reading last-period data.
                    if (TYPE_MERGE.equals(type) && "INTR_000".equals(field.getNumber())
                            && IntrConstant.getDiffText().equals(dyn.get(field.getBoundField()))) {
                        isDiff = Boolean.TRUE;
                    }
                }
                // The record id is kept on the row together with the difference flag; rows built
                // later in generateData are created without an id.
                rows.add(new IntrRow(dyn.getLong("id"), isDiff, data));
            }
        }
        return rows;
    }

    /**
     * Converts one row's amount fields into the target currency with the rate model of its
     * organisation; rows already in the target currency are left untouched.
     */
    private void convert(List<IntrField> fieldList, Map<String, RateModel> orgRateMap, IntrRow row) {
        String orgNum = row.getData().get("entity").toString();
        //原币
        String orgCurrency = ctx.getLeafEntitys().get(orgNum).item3;
        //无需折算
        if (ctx.getCurrency().p2.equals(orgCurrency)) return;

        //取循环中那个汇率
        RateModel rateModel = orgRateMap.get(orgNum);

        for (IntrField field : fieldList) {
            // Only digital fields with a non-blank conversion type other than NUM are converted;
            // all other fields keep their original values.
            if (StringUtils.isNotBlank(field.getConverType()) && !ExtRateTypeEnum.NUM.index.equals(field.getConverType())
                    && IntrConstant.DIGITAL_DATA_TYPE.contains(field.getDataType())) {

                Object value = row.getData().get(field.getNumber());
                // Empty amounts are skipped before any rate check, so a row without amounts never
                // fails for a missing rate.
                if (value == null || StringUtils.isBlank(value.toString())) continue;

                BigDecimal orginValue = NumberUtils.createBigDecimal(value.toString());
                BigDecimal rate = null;

                // A missing rate model stops the whole run with a business exception instead of
                // leaving an unconverted amount in the table.
                if (rateModel == null) {
                    this.log.error(String.format("找不到对应的汇率，请查询“汇率管理”配置，体系：%s，情景：%s，组织编码：%s，财年：%s，期间：%s，原币：%s，目标币：%s",
                            ctx.getParam().getModel().p2, ctx.getParam().getScenario().p2, orgNum,
                            ctx.getParam().getYear().p2, ctx.getParam().getPeriod().p2,
                            orgCurrency, ctx.getCurrency().p2));
                    throw new KDBizException(String.format(ResManager.loadKDString(
                            "找不到对应的汇率，请查询“汇率管理”配置，组织编码：%1$s，财年：%2$s，期间：%3$s，原币：%4$s，目标币：%5$s",
                            "IntrMergeService_1", "fi-bcm-business"), orgNum,
                            ctx.getParam().getYear().p2, ctx.getParam().getPeriod().p2, orgCurrency, ctx.getCurrency().p2));
                }

                // CUR selects the average rate and DEFAULT the period-end rate; any other
                // conversion type leaves rate null and ends in the exception below.
                if (ExtRateTypeEnum.CUR.index.equals(field.getConverType())) {
                    rate = rateModel.getAverageRate();
                }
                if (ExtRateTypeEnum.DEFAULT.index.equals(field.getConverType())) {
                    rate = rateModel.getPeriodendRate();
                }
                if (rate != null) {
                    BigDecimal result = null;
                    // The rate model decides the direction: 100 with rate 7 gives 700 when
                    // multiplying, or 14.285714285714286 when dividing with 15 decimals and
                    // HALF_UP.
                    if (rateModel.isMultiply()) {
                        result = orginValue.multiply(rate);
                    } else {
                        result = orginValue.divide(rate, 15, RoundingMode.HALF_UP);
                    }
                    row.getData().put(field.getNumber(), result);
                } else {
                    this.log.error(String.format("找不到对应的%s，请查询“汇率管理”配置，体系：%s，情景：%s，组织编码：%s，财年：%s，期间：%s，原币：%s，目标币：%s",
                            field.getConverType(), ctx.getParam().getModel().p2, ctx.getParam().getScenario().p2, orgNum,
                            ctx.getParam().getYear().p2, ctx.getParam().getPeriod().p2, orgCurrency, ctx.getCurrency().p2));
                    throw new KDBizException(String.format(ResManager.loadKDString(
                            "找不到对应的%1$s，请查询“汇率管理”配置，组织编码：%2$s，财年：%3$s，期间：%4$s，原币：%5$s，目标币：%6$s",
                            "IntrMergeService_2", "fi-bcm-business"), field.getConverType(), orgNum,
                            ctx.getParam().getYear().p2, ctx.getParam().getPeriod().p2, orgCurrency, ctx.getCurrency().p2));
                }
            }
        }
    }

    /**
     * Keeps a seller or buyer record only when one of its organisation's long numbers and one of
     * its internal company's long numbers have the selected entity as common parent, and its
     * currency equals the organisation's own currency.
     */
    private boolean filterData(DynamicObject dyn, String type) {

        // For buyer records the property bound to merge field INTR_001 must be filled; seller
        // records skip this check.
        if (TYPE_BUY.equals(type) && StringUtils.isBlank(dyn.getString(ctx.getMergeFieldMap().get("INTR_001").getBoundField()))) {
            return false;//采购方合并字段为空
        }
        // The record's entity and internalcompany must both be keys of the leaf-entity map;
        // otherwise the lookups here and in the loop below fail.
        FourTuple<String, Set<String>, String, Long> orgInfo = ctx.getLeafEntitys().get(dyn.get("entity").toString());
        boolean isCommon = Boolean.FALSE;
        //方案组织与内部公司的最小共同父节点等于选择的组织
        for (String orgLongNum : orgInfo.item2) {
            for (String icLongNum : ctx.getLeafEntitys().get(dyn.get("internalcompany").toString()).item2) {
                // An organisation may have several long numbers, so every pair is tried; the break
                // only stops the inner loop, and a match in any pair makes the record count.
                String commonNumber = getCommonParentEntity(orgLongNum, icLongNum);
                // A trailing separator is removed before comparing with the selected entity's
                // long-number value (p3).
                if (StringUtils.endsWith(commonNumber, String.valueOf('!'))) {
                    commonNumber = StringUtils.substringBeforeLast(commonNumber, String.valueOf('!'));
                }
                if (ctx.getParam().getEntity().p3.equals(commonNumber)) {
                    isCommon = Boolean.TRUE;
                    break;
                }
            }
        }
        //跟币别一致的数据
        return isCommon && orgInfo.item3.equals(dyn.getString("currency"));
    }

    /**
     * 最小共同父节点
     */
    private String getCommonParentEntity(String longNum1, String longNum2) {
        // Splits both long numbers on "!" and keeps their leading segments for as long as they are
        // equal. For example "A!B!C" and "A!B!D" give "A!B".
        String[] split1 = longNum1.split("!");

        String[] split2 = longNum2.split("!");

        // Only positions present in both arrays are compared, so a shorter long number limits the
        // comparison.
        int length = Math.min(split2.length, split1.length);

        List<String> comParent = new ArrayList<String>(length - 1);

        for (int i = 0; i < length; i++) {
            if (split1[i].equals(split2[i])) {
                comParent.add(split1[i]);
            } else {
                break;
            }
        }

        int start = comParent.size();
        // When the shorter number matches entirely and has more than one segment, its last segment
        // is dropped, so the result is a parent of both: "A!B" and "A!B!C" give "A", and two equal
        // numbers "A!B" give "A". A single matching segment such as "A" with "A!B" stays "A".
        if (length == start && start > 1) {
            comParent.remove(comParent.size() - 1);
        }

        // Joins the kept segments with "!"; with no common first segment the result is the empty
        // string.
        return String.join("!", comParent);
    }

    /**
     * Saved merge records only need to be in the target currency; the common-parent check applies
     * to seller and buyer data only.
     */
    private boolean filterMergeData(DynamicObject dyn) {
        //跟币别一致的数据
        return ctx.getCurrency().p2.equals(dyn.getString("currency"));
    }

    /**
     * 生成数据
     */
    private void generateData() {

        //计算抵消金额，需要循环多次以简化各字段的引用取值过程

        Map<String, IntrRow> sellerDataMap = new HashMap<>(16);//销售方数据
        // The TreeSet visits join keys in sorted string order, so the merge rows come out in the
        // same order for the same data.
        Set<String> allKey = new TreeSet<>();
        //UKey取销售方的
        for (IntrRow row : sellerTable.getRows()) {
            // Seller rows are indexed by their join key; when two grouped seller rows share a join
            // key, the later one replaces the earlier in the map.
            String sellerKey = getUniqueKey(row, ctx.getJoinKeys());
            sellerDataMap.put(sellerKey, row);
            allKey.add(sellerKey);
        }

        // Several buyer rows can share one join key, so buyers are kept as lists keyed by the
        // reversed join key.
        Map<String, List<IntrRow>> buyerDataMap = buyerTable.getRows().stream()
                .collect(Collectors.groupingBy(item -> getReverseUniqueKey(item, ctx.getJoinKeys())));
        allKey.addAll(buyerDataMap.keySet());//可能没有卖方没有买方有

        //生成合并方单据并进行抵消

        //差额数据自定义key
        Multimap<String, IntrRow> diffRowMap = ArrayListMultimap.create();
        // mergeData keeps all merge rows in creation order; mergeMap indexes them by buyer unique
        // key for restoring saved values; balanceMap keeps, per join key, a one-field row holding
        // the difference row's merge field value for use in calculateFormula.
        List<IntrRow> mergeData = new ArrayList<>(16); //合并数据
        Multimap<String, IntrRow> mergeMap = ArrayListMultimap.create();
        Map<String, IntrRow> balanceMap = new HashMap<>();

        //主循环，得出差额
        for (String joinKey : allKey) {
            // Either side may be missing for a key: buyers without a seller still get merge rows,
            // and a seller without buyers only reaches calculateMergeFormula.
            List<IntrRow> buyerRows = buyerDataMap.get(joinKey);
            IntrRow sellerRow = sellerDataMap.get(joinKey);

            if (buyerRows != null) {
                //计算抵消金额
                for (IntrRow row : buyerRows) {
                    Map<String, Object> mergeItem = new HashMap<>(16);

                    // Only join-key fields and INTR_001 are filled at this point; formula fields
                    // are filled later by calculateFormula.
                    for (IntrField field : ctx.getMergeFieldList()) {
                        //唯一标识字段，IC编码，合并字段初始化，其它公式字段从销售和采购选取或不填
                        if (field.isJoinKey() || "INTR_001".equals(field.getNumber())) {
                            initMergeFieldValue(sellerRow, row, mergeItem, field);
                        }
                    }

                    IntrRow mergeRow = new IntrRow(mergeItem);
                    // The key uses the merge row's own entity order, which comes from the seller
                    // row or from the buyer row swapped back by initMergeFieldValue.
                    mergeMap.put(getUniqueKey(mergeRow, ctx.getBuyerUniqueKeys()), mergeRow);
                    mergeData.add(mergeRow);
                }
                //判断借贷方差额，生成差额行
                IntrRow diffRow = calculateMergeFormula(sellerRow, buyerRows);
                // A difference row is added only when calculateMergeFormula finds a buyer map
                // carrying a true "isDiffRow" entry; it is registered in every index so the later
                // steps treat it like the other merge rows.
                if (diffRow != null) {
                    mergeData.add(diffRow);
                    mergeMap.put(getUniqueKey(diffRow, ctx.getBuyerUniqueKeys()), diffRow);
                    // One balance row is kept per join key; it later supplies the difference row's
                    // merge amount to formulas.
                    balanceMap.put(joinKey, getBalanceRow(diffRow));
                    diffRowMap.put(getUniqueKey(diffRow, ctx.getJoinKeys()), diffRow);
                }
            } else if (sellerRow != null) {
                //对方无关联，生成当自己的行
                IntrRow diffRow = calculateMergeFormula(sellerDataMap.get(joinKey), null);
                // With no buyer rows, calculateMergeFormula starts from an empty buyer list, so a
                // difference row results only if evaluating the merge formula adds a flagged map
                // to that list.
                if (diffRow != null) {
                    mergeData.add(diffRow);
                    mergeMap.put(getUniqueKey(diffRow, ctx.getBuyerUniqueKeys()), diffRow);
                    balanceMap.put(joinKey, getBalanceRow(diffRow));
                    diffRowMap.put(getUniqueKey(diffRow, ctx.getJoinKeys()), diffRow);
                }
            }
        }

        //单据编辑对应抵消要保持一致
        int index = ctx.getBuyerUniqueKeys().indexOf(ctx.getMergeFieldKey());

        // Restores values of editable (non-read-only) fields from the saved merge rows, so that
        // user edits survive regeneration; rows are matched by buyer unique key and by the same
        // difference flag.
        if (CollectionUtils.isNotEmpty(mergeTable.getRows())) {
            Map<String, List<IntrRow>> oldMergeMap = mergeTable.getRows().stream()
                    .collect(Collectors.groupingBy(item -> getUniqueKey(item, ctx.getBuyerUniqueKeys())));
            for (String unKey : mergeMap.keySet()) {
                List<IntrRow> oldRows = null;
                for (IntrRow row : mergeMap.get(unKey)) {
                    //从差额行，特殊处理抵销额为0与其它抵销数同时存在时的key
                    if (index >= 0 & row.isDiffRow()) {
                        // Saved difference rows were stored with a merge amount of zero
                        // (calculateFormula sets it), so when the merge field is part of the
                        // unique key the lookup key is built with zero in that position.
                        String specialOldUnKey = getSpecialOldUnKey(row);
                        //获取old key
                        oldRows = oldMergeMap.get(specialOldUnKey);
                    } else {
                        //获取old key
                        oldRows = oldMergeMap.get(unKey);
                    }

                    if (CollectionUtils.isNotEmpty(oldRows)) {
                        // Only the first saved row with the same difference flag is used;
                        // read-only fields keep the freshly built values.
                        Optional<IntrRow> matchRow = oldRows.stream().filter(item -> row.isDiffRow() == item.isDiffRow()).findFirst();
                        if (matchRow.isPresent()) {
                            matchRow.ifPresent(temp -> {
                                //单据编辑可编辑公式卡片字段值回填
                                for (IntrField field : ctx.getMergeFieldList()) {
                                    if (!field.isReadOnly()) {
                                        row.getData().put(field.getNumber(), temp.getData().get(field.getNumber()));
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }

        //进行抵消运算
        Map<String, List<IntrRow>> lastMergeMap = new HashMap<>(16);
        // Last-period merge data is loaded only when a formula field contains the Lyv code, which
        // avoids the carry-map and member queries otherwise.
        if (isHaveLycFormula()) {
            this.log.info("存在取上期数的公式，需要获取上期数。");
            //获取上期合并方抵消表的数据
            lastMergeMap = getLastMergeData();
        }

        // Checked once here so the ESP parameters and invest relation are only prepared when a
        // formula needs them.
        Boolean haveEsp = isHaveEspFormula();

        // The join key of each merge row finds its seller row and buyer rows again, because
        // difference rows carry the join-key values copied in calculateMergeFormula.
        for (IntrRow mergeRow : mergeData) {
            String joinKey = getUniqueKey(mergeRow, ctx.getJoinKeys());
            IntrRow sellerRow = sellerDataMap.get(joinKey);
            List<IntrRow> buyerRows = buyerDataMap.get(joinKey);

            // This unique key selects the matching buyer row and the last-period row; both must
            // also share the merge row's difference flag.
            String uniqueKey = getUniqueKey(mergeRow, ctx.getBuyerUniqueKeys());
            IntrRow matchBuyRow = null;

            if (CollectionUtils.isNotEmpty(buyerRows)) {
                // A buyer row matches when its reversed buyer unique key equals the merge row's
                // key, so for several buyer rows under one join key each merge row gets its own
                // buyer row.
                matchBuyRow = buyerRows.stream().filter(row -> mergeRow.isDiffRow() == row.isDiffRow())
                        .filter(row -> getReverseUniqueKey(row, ctx.getBuyerUniqueKeys()).equals(uniqueKey)).findFirst().orElse(null);
            }

            IntrRow matchLastMergeRow = null;
            //计算上期数
            if (lastMergeMap.containsKey(uniqueKey)) {
                // Last-period rows are grouped by the same buyer unique key, so the lookup uses
                // the same key string.
                matchLastMergeRow = lastMergeMap.get(uniqueKey).stream()
                        .filter(item -> mergeRow.isDiffRow() == item.isDiffRow()).findFirst().orElse(null);
            }

            //计算公式
            calculateFormula(sellerRow, matchBuyRow, buyerRows, mergeRow, balanceMap.get(joinKey), matchLastMergeRow, haveEsp);

        }
        // The generated rows replace the saved rows that were loaded in prepareData.
        mergeTable.setRows(mergeData);
    }

    /**
     * Copies the row data with the merge field set to zero (with trailing zeros stripped) and
     * returns the unique key built from that copy, i.e. the key under which a saved difference row
     * was stored.
     */
    private String getSpecialOldUnKey(IntrRow row) {
        Map<String, Object> data = new HashMap<>(16);
        data.putAll(row.getData());
        data.put(ctx.getMergeFieldKey(), BigDecimal.ZERO.stripTrailingZeros());//抵销额为0时
        IntrRow specialRow = new IntrRow(row.getId(), row.isDiffRow(), data);
        return getUniqueKey(specialRow, ctx.getBuyerUniqueKeys());
    }

    /**
     * Returns a row holding only the merge field value of the difference row; calculateFormula
     * adds it to the buyer list and, for difference rows without a matching buyer row, to the
     * single buyer map.
     */
    private IntrRow getBalanceRow(IntrRow diffRow) {
        Map<String, Object> balanceData = new HashMap<>(1);
        balanceData.put(ctx.getMergeFieldKey(), diffRow.getData().get(ctx.getMergeFieldKey()));
        return new IntrRow(balanceData);
    }

    //获取上期数合并方数据
    private Map<String, List<IntrRow>> getLastMergeData() {
        // A carry-map entry for the current model, scenario, year and period, when present, names
        // the previous scenario, year and period directly.
        DynamicObject carryMap = getCarrymap(ctx.getParam().getModel().p1, ctx.getParam().getScenario().p1,
                ctx.getParam().getYear().p1, ctx.getParam().getPeriod().p1);

        Pair<Long, String> lastYear = null;
        Pair<Long, String> lastPeriod = null;
        Pair<Long, String> lastScene = null;
        // The carry-map member ids are resolved through MemberReader using the model number.
        if (carryMap != null) {
            IDNumberTreeNode scene = MemberReader.findScenaMemberById(ctx.getParam().getModelNumber(), carryMap.getLong("entryentity.lastscenario"));
            lastScene = Pair.onePair(scene.getId(), scene.getNumber());
            IDNumberTreeNode year = MemberReader.findFyMemberById(ctx.getParam().getModelNumber(), carryMap.getLong("entryentity.lastyear"));
            lastYear = Pair.onePair(year.getId(), year.getNumber());
            IDNumberTreeNode period = MemberReader.findPeriodMemberById(ctx.getParam().getModelNumber(), carryMap.getLong("entryentity.lastperiod"));
            lastPeriod = Pair.onePair(period.getId(), period.getNumber());
        } else {
            // Without a carry map the scenario stays the same, the period is the one with the
            // highest dseq among the scenario's linked periods, and the year is the FY-prefixed
            // year with the highest dseq below the current year, i.e. the last period of the
            // previous fiscal year.
            lastScene = Pair.onePair(ctx.getParam().getScenario().p1, ctx.getParam().getScenario().p2);
            QFilter modelqfilter = new QFilter("model", "=", ctx.getParam().getModel().p1);
            QFilter filter1 = new QFilter("id", "=", ctx.getParam().getScenario().p1);
            // The scenario record must exist, since its "sceneperiod" collection is read without a
            // null check.
            DynamicObject dot = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "sceneperiod", new QFilter[]{filter1});
            List<Long> ids = new ArrayList<>();
            DynamicObjectCollection sceneperiod = dot.getDynamicObjectCollection("sceneperiod");
            sceneperiod.forEach(p -> {
                ids.add(p.getDynamicObject("fbasedataid").getLong("id"));
            });
            QFilter idsqfilter = new QFilter("id", "in", ids);
            // Sorted by dseq descending with a limit of 1, so only the top period is returned; an
            // empty result ends with an empty map and no last-period values.
            DynamicObjectCollection periodcollection = QueryServiceHelper.query("bcm_periodmembertree", "id,number",
                    new QFilter[]{modelqfilter, idsqfilter}, "dseq desc", 1);
            if (periodcollection == null || periodcollection.size() == 0) {
                this.log.error("没有找到上期的期间数据。");
                return new HashMap<>(1);
            }
            lastPeriod = Pair.onePair(periodcollection.get(0).getLong("id"),
                    periodcollection.get(0).getString("number"));
            // The current year's dseq is the upper bound used to find the previous fiscal year.
            DynamicObject yearobj = QueryServiceHelper.queryOne("bcm_fymembertree", "dseq",
                    new QFilter[]{new QFilter("id", "=", ctx.getParam().getYear().p1)});
            if (yearobj == null) {
                this.log.error("当前所选财年不存在。");
                return new HashMap<>(1);
            }
            // The dseq bound and the "FY%" pattern together pick the latest fiscal-year member
            // before the current one within the model.
            QFilter seqqfilter = new QFilter("dseq", "<", yearobj.get("dseq"));
            QFilter numberqf = new QFilter("number", "like", "FY%");
            DynamicObjectCollection lastyearobj = QueryServiceHelper.query("bcm_fymembertree", "id,number",
                    new QFilter[]{seqqfilter, modelqfilter, numberqf}, "dseq desc", 1);
            if (lastyearobj == null || lastyearobj.size() == 0) {
                this.log.error("所选财年为当前体系的第一个财年，没有上期。");
                return new HashMap<>(1);
            }
            lastYear = Pair.onePair(lastyearobj.get(0).getLong("id"), lastyearobj.get(0).getString("number"));
        }
        // The current merge ext model is the fallback when no version template is found or the
        // lookup throws.
        String extModel = ctx.getMergeExtModel().p2;
        try {
            // The template valid for the previous year and period can name a different merge node,
            // so that node's number is used to query the previous data.
            DynamicObject versionTmpl = IntrTemplateHelper.getVerionTemplateInfo(ctx.getParam().getModel().p1,
                    lastYear.p1, lastPeriod.p1, ctx.getParam().getTemplateId());
            extModel = versionTmpl.getString("mergenode.number");
        } catch (Exception e) {
            this.log.error("查找有效版本的模板出现异常。", e);
        }
        // Previous data is read for the selected entity and target currency, with the last
        // scenario, year and period numbers.
        DynamicObject[] mergeDataDyn = QueryIntrDataHelper.queryMergeData(
                ctx.getParam().getModel().p2, extModel,
                ctx.getParam().getEntity().p2, lastScene.p2,
                lastYear.p2, lastPeriod.p2, ctx.getCurrency().p2);
        this.log.info(String.format("体系：%s，拓展维：%s，组织：%s，情景：%s，财年：%s，期间：%s，币别：%s，上期合并方数据条数：%s条", ctx.getParam().getModel().p2,
                extModel, ctx.getParam().getEntity().p2, lastScene.p2, lastYear.p2, lastPeriod.p2, ctx.getCurrency().p2, mergeDataDyn.length));
        // Rows pass the merge currency filter and are grouped by buyer unique key, the same key
        // generateData uses for lookups.
        return convertToTable(ctx.getMergeFieldList(), mergeDataDyn, TYPE_MERGE)
                .stream().collect(Collectors.groupingBy(item -> getUniqueKey(item, ctx.getBuyerUniqueKeys())));
    }

    /**
     * Queries one carry-map record whose entry current period matches, with the model, scenario
     * and year equal to the given ids.
     */
    private DynamicObject getCarrymap(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);
        qf.add("scenario", "=", scenarioId);
        qf.add("year", "=", yearId);
        qf.add("entryentity.curperiod", "=", periodId);
        return QueryServiceHelper.queryOne("bcm_carrymap", "id,entryentity.curyear,"
                        + "entryentity.curperiod,entryentity.lastscenario,entryentity.lastyear,entryentity.lastperiod",
                qf.toArray());
    }

    //是否存在 取上期数的公式
    private boolean isHaveLycFormula() {
        // Returns true at the first formula containing the Lyv code; formula fields without a
        // formula never match.
        for (IntrField field : ctx.getFormulaFieldList()) {
            //存在取值公式的计算，需要获取上期数
            if (StringUtils.contains(field.getFormula(), FormulaEnum.Lyv.getCode())) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    //是否存在 执行专事专办公式
    private boolean isHaveEspFormula() {
        // Returns true at the first formula containing the ESP code.
        for (IntrField field : ctx.getFormulaFieldList()) {
            if (StringUtils.contains(field.getFormula(), FormulaEnum.Esp.getCode())) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Evaluates the merge formula for one join key with the seller row, the first buyer row and
     * the full buyer list in the context, and returns a new difference row or null. Null results
     * come from: no side at all, an empty merge formula, an evaluation exception, or no buyer map
     * with a true "isDiffRow" entry.
     */
    private IntrRow calculateMergeFormula(IntrRow sellerRow, List<IntrRow> buyerRows) {
        //过滤无需计算的
        if ((sellerRow == null && buyerRows == null) || StringUtils.isEmpty(ctx.getMergeFormula())) {
            return null;
        }

        // The formula's value is only checked for an exception and logged; the difference row
        // itself is built from the flagged buyer map.
        String formulaText = ctx.getMergeFormula();

        IntrRow mergeRow = null;

        //CalContext上下文
        Map<String, Object> sellerMapRow = new HashMap<>(16);
        if (Objects.nonNull(sellerRow)) {
            convertMapRow(sellerRow, sellerMapRow);
        }
        List<Map<String, Object>> buyerMapRows = new ArrayList<>();
        if (Objects.nonNull(buyerRows)) {
            buyerRows.forEach(e -> {
                Map<String, Object> mapRow = new HashMap<>(e.getData().size());
                convertMapRow(e, mapRow);
                buyerMapRows.add(mapRow);
            });
        }
        // The first buyer map stands for the single buyer; when there are no buyers an empty map
        // is used so the formula still finds a property.
        Map<String, Object> buyerMapRow = CollectionUtils.isNotEmpty(buyerMapRows) ? buyerMapRows.get(0) : new HashMap<>(16);

        CalContext calContext = new CalContext();

        // Data is registered under the ext-model numbers, which are the names the formula uses for
        // seller and buyer; the list property adds "_list" to the buyer name.
        calContext.setProperty(ctx.getSellerExtModel().p2, sellerMapRow);
        calContext.setProperty(ctx.getBuyerExtModel().p2, buyerMapRow);
        calContext.setProperty(ctx.getBuyerExtModel().p2 + "_list", buyerMapRows);
        // The "dim" property tells the calculation which merge field it is computing.
        calContext.setProperty("dim", "INTR_001");

        CalculateService calculateService = new CalculateService(calContext);

        Object value = calculateService.singleCalculate(formulaText);
        if (value instanceof Exception) {
            this.log.error(String.format("%s 公式计算异常: %s", "INTR_001", value));
            return null;
        }
        if (DebugServiceHelper.isDebugModel()) {
            this.log.info(String.format("%s 公式计算: %s", "INTR_001", value));
        }
        String isDiffRow = "isDiffRow";
        // Only a map whose "isDiffRow" value is a Boolean true qualifies; the first such map
        // becomes the difference row.
        Map<String, Object> mergeRowMap = buyerMapRows.stream().filter(e -> e.get(isDiffRow) instanceof Boolean && (Boolean) e.get(isDiffRow)).findFirst().orElse(null);
        if (Objects.nonNull(mergeRowMap)) {
            // Copies the flagged map into a new row so the buyer maps used by the context are not
            // shared with the merge row.
            mergeRow = new IntrRow(new HashMap(mergeRowMap.size()));
            for (Map.Entry<String, Object> entry : mergeRowMap.entrySet()) {
                String fieldKey = entry.getKey();
                mergeRow.getData().put(fieldKey, entry.getValue());
            }
            if (mergeRow.getData().get(isDiffRow) instanceof Boolean) {
                mergeRow.setDiffRow((Boolean) mergeRow.getData().get(isDiffRow));
            }
            // Setting INTR_000 to the difference text marks the row as a difference row for
            // calculateFormula and for later saving and reloading.
            mergeRow.getData().put("INTR_000", IntrConstant.getDiffText());
            // Join-key values come from the seller row first, otherwise from the first buyer row
            // with entity and internalcompany swapped, so the difference row is keyed like the
            // seller side.
            for (String key : ctx.getJoinKeys()) {
                Object joinValue = null;
                if (sellerRow != null) {
                    joinValue = sellerRow.getData().get(key);
                }
                if (Objects.isNull(joinValue) && buyerRows != null && !buyerRows.isEmpty()) {
                    IntrRow intrRow = buyerRows.get(0);
                    if ("entity".equals(key)) {
                        joinValue = intrRow.getData().get("internalcompany");
                    } else if ("internalcompany".equals(key)) {
                        joinValue = intrRow.getData().get("entity");
                    } else {
                        joinValue = intrRow.getData().get(key);
                    }
                }
                mergeRow.getData().put(key, joinValue);
            }
        }
        return mergeRow;

    }

    //合并方各字段初始化，其它公式字段从销售和采购选取或不填
    private void initMergeFieldValue(IntrRow sellerRow, IntrRow buyerRow, Map<String, Object> mergeData, IntrField field) {
        // Prefers the seller's value; the buyer's value is used only when the seller has none,
        // with entity and internalcompany swapped so the merge row keeps the seller's direction.
        Object value = null;
        if (sellerRow != null && sellerRow.getData().containsKey(field.getNumber())) {
            value = sellerRow.getData().get(field.getNumber());
        }
        // containsKey is checked on the field number itself, so for entity the swap happens only
        // when the buyer row has an entity key.
        if (value == null && buyerRow != null && buyerRow.getData().containsKey(field.getNumber())) {
            if ("entity".equals(field.getNumber())) {
                value = buyerRow.getData().get("internalcompany");
            } else if ("internalcompany".equals(field.getNumber())) {
                value = buyerRow.getData().get("entity");
            } else {
                value = buyerRow.getData().get(field.getNumber());
            }
        }
        // Null values are not stored, so later key building treats the field as missing and uses
        // its default.
        if (value != null) {
            mergeData.put(field.getNumber(), value);
        }
    }

    //取销售和采购的联合唯一key
    private String getUniqueKey(IntrRow row, List<String> uniqueKeys) {
        // Builds the key from the listed fields in list order using getDefaultValue, so missing
        // values and numerically equal amounts give the same key part.
        List<String> uks = new ArrayList<>(16);
        uniqueKeys.forEach(field -> uks.add(getDefaultValue(row.getData(), field).toString()));
        return String.join(SPLIT_SYMBOL, uks);
    }

    /**
     * Missing or null values become an empty string, or zero when the field is a numeric database
     * field in the merge field map; BigDecimal values lose trailing zeros, so 10.00 and 10 both
     * become "1E+1".
     */
    private Object getDefaultValue(Map<String, Object> dataMap, String field) {
        if (dataMap == null || dataMap.get(field) == null) {
            Object defaultValue = "";
            IntrField intrField = ctx.getMergeFieldMap().get(field);
            if (intrField != null && IntrConstant.DB_DIGITAL_DATA_TYPE.contains(intrField.getDataType())) {
                defaultValue = BigDecimal.ZERO.stripTrailingZeros();
            }
            return defaultValue;
        } else {
            Object value = dataMap.get(field);
            // Stripping trailing zeros lets amounts read with different scales produce the same
            // key string.
            if (value instanceof BigDecimal) {
                return ((BigDecimal) value).stripTrailingZeros();
            } else {
                return value;
            }
        }
    }

    //取采购和销售倒过来的联合唯一key
    private String getReverseUniqueKey(IntrRow row, List<String> uniqueKeys) {
        // Same as getUniqueKey except that entity and internalcompany read each other's value, so
        // a buyer row with entity "B" and internalcompany "A" gives "A_B" for the key list entity,
        // internalcompany.
        Map<String, Object> item = row.getData();
        List<String> uks = new ArrayList<>(16);
        uniqueKeys.forEach(field -> {
            // The swapped values use getOrDefault with an empty string instead of getDefaultValue,
            // so they are not turned into zero or stripped.
            if ("entity".equals(field) || "internalcompany".equals(field)) {
                if ("entity".equals(field)) {
                    uks.add(item.getOrDefault("internalcompany", "").toString());
                }
                if ("internalcompany".equals(field)) {
                    uks.add(item.getOrDefault("entity", "").toString());
                }
            } else {
                uks.add(getDefaultValue(item, field).toString());
            }
        });
        return String.join(SPLIT_SYMBOL, uks);
    }

    /**
     * Copies the row data into the given map; the maps placed in the calculation context are
     * copies, and only values written back through mergeRow reach the result row.
     */
    private void convertMapRow(IntrRow intrRow, Map<String, Object> mapRow) {
        mapRow.putAll(intrRow.getData());
    }

    /**
     * Evaluates every formula field for one merge row in field-list order and writes each result
     * into the merge row, with seller, buyer, buyer list, merge, balance and last-period data
     * available to the formulas.
     */
    private void calculateFormula(IntrRow sellerRow, IntrRow buyerRow, List<IntrRow> buyerRows,
                                  IntrRow mergeRow, IntrRow balanceRow, IntrRow lastMergeRow, Boolean haveEsp) {

        //CalContext上下文
        Map<String, Object> balanceMapRow = null;
        // The balance row exists only when the row's join key produced a difference row.
        if (Objects.nonNull(balanceRow)) {
            balanceMapRow = new HashMap<>(balanceRow.getData().size());
            convertMapRow(balanceRow, balanceMapRow);
        }
        List<Map<String, Object>> sellerMapRows = new ArrayList<>(16);
        Map<String, Object> sellerMapRow = new HashMap<>(16);
        if (Objects.nonNull(sellerRow)) {
            convertMapRow(sellerRow, sellerMapRow);
        }
        // The seller list always holds exactly one map, which is empty when the join key has no
        // seller.
        sellerMapRows.add(sellerMapRow);
        Map<String, Object> buyerMapRow = new HashMap<>(16);
        if (Objects.nonNull(buyerRow)) {
            convertMapRow(buyerRow, buyerMapRow);
        }
        List<Map<String, Object>> buyerMapRows = new ArrayList<>(16);
        if (Objects.nonNull(buyerRows)) {
            buyerRows.forEach(e -> {
                Map<String, Object> mapRow = new HashMap<>(e.getData().size());
                convertMapRow(e, mapRow);
                buyerMapRows.add(mapRow);
            });
        }
        Map<String, Object> mergeMapRow = new HashMap<>(16);
        convertMapRow(mergeRow, mergeMapRow);

        // The balance data is added to the buyer list as an extra entry; for a difference row
        // without a matching buyer row it also fills the single buyer map, so formulas reading the
        // buyer find the difference amount.
        if (Objects.nonNull(balanceMapRow)) {
            buyerMapRows.add(balanceMapRow);
            if (Objects.isNull(buyerRow) && IntrConstant.getDiffText().equals(mergeRow.getData().get("INTR_000"))) {
                buyerMapRow.putAll(balanceMapRow);
            }
        }


        // Unlike calculateMergeFormula, this context also carries the model number and the model,
        // year, period and scenario ids.
        CalContext calContext = new CalContext(ctx.getParam().getModelNumber(),
                ctx.getParam().getModel().p1, ctx.getParam().getYear().p1,
                ctx.getParam().getPeriod().p1, ctx.getParam().getScenario().p1);

        //按输入变量取tag
        calContext.setProperty(ctx.getSellerExtModel().p2, sellerMapRow);
        calContext.setProperty(ctx.getBuyerExtModel().p2, buyerMapRow);
        calContext.setProperty(ctx.getBuyerExtModel().p2 + "_list", buyerMapRows);
        calContext.setProperty(ctx.getMergeExtModel().p2, mergeMapRow);
        calContext.setProperty(ctx.getSellerExtModel().p2 + "_list", sellerMapRows);

        // The matched last-period row, or null, is passed as an IntrRow and not copied into a map.
        calContext.setProperty("lastMergeRow", lastMergeRow);//上期合并方数据
        calContext.setProperty("mergeFieldMap", ctx.getMergeFieldMap());//合并方字段信息

        // The ESP cache and the scenario, year and period numbers are shared only when an ESP
        // formula exists; the cache comes from the context and is reused across rows.
        if (haveEsp) {
            //缓存
            calContext.setProperty("espKvMapCache", ctx.getEspKvMapCache());
            //参数值传递
            calContext.setProperty("scenario", ctx.getParam().getScenario().p2);
            calContext.setProperty("year", ctx.getParam().getYear().p2);
            calContext.setProperty("period", ctx.getParam().getPeriod().p2);
            //获取股权关系
            Pair<String, String> invest = getInvestRelation(sellerMapRow, ctx.getParam().getModel().p1, ctx.getParam().getEntity().p1, mergeRow);
            //参数值传递
            calContext.setFormulaHandle(f -> {
                // Each parsed ESP formula gets its scenario, year, period and invest-relation
                // parameters fixed before evaluation.
                espFixParam(f, calContext, invest);
            });
        }

        // One calculation service serves all formula fields of this row; calculation logging is
        // turned off.
        CalculateService calculateService = new CalculateService(calContext);
        calculateService.setLog(Boolean.FALSE);
        // "currentField" is updated before each evaluation so the formula can see which field it
        // fills; blank formulas and formulas starting with the MF code are skipped.
        for (IntrField field : ctx.getFormulaFieldList()) {
            calContext.setProperty("currentField", field);
            String formulaText = field.getFormula();

            //公式为空
            if (StringUtils.isBlank(formulaText)) {
                continue;
            }
            //跳过MF开头的公式
            if (formulaText.startsWith(FormulaEnum.Mf.getCode())) {
                continue;
            }
            Object value = calculateService.singleCalculate(formulaText);
            // A failed formula clears the field in the merge row instead of keeping a previous
            // value, and the loop goes on with the next field.
            if (value instanceof Exception) {
                this.log.error(String.format("%s 公式计算异常: %s", field.getName(), value));
                mergeRow.getData().put(field.getNumber(), null);
            } else {
                if (DebugServiceHelper.isDebugModel()) {
                    this.log.info(String.format("%s 公式计算: %s", field.getName(), value));
                }
                // The value also goes into the merge map that was registered under the merge
                // ext-model name.
                mergeMapRow.put(field.getNumber(), value);
                // The difference flag is taken from the buyer map and then from the seller map, so
                // a Boolean flag on the seller overrides the buyer's.
                if (buyerMapRow.get("isDiffRow") instanceof Boolean) {
                    mergeRow.setDiffRow((Boolean) buyerMapRow.get("isDiffRow"));
                }
                if (sellerMapRow.get("isDiffRow") instanceof Boolean) {
                    mergeRow.setDiffRow((Boolean) sellerMapRow.get("isDiffRow"));
                }
                mergeRow.getData().put(field.getNumber(), value);
            }
        }

        //修正赋值，差额行的合并方赋值为0，避免维度丢失；
        if (mergeRow.isDiffRow() && StringUtils.isNotEmpty(ctx.getMergeFieldKey())) {
            // Difference rows always end with a zero merge amount, which is also why
            // getSpecialOldUnKey looks up saved difference rows with zero.
            mergeRow.getData().put(ctx.getMergeFieldKey(), BigDecimal.ZERO);
        }

    }

    /**
     * Fixes parameters 2 to 6 of an ESP formula in order: scenario, year, period, shareholder
     * number and investee company; other formula types are left alone.
     */
    private void espFixParam(IFormula formula, CalContext calContext, Pair<String, String> investRelation) {
        if (formula instanceof EspFormula) {
            //参数值传递
            formula.getParamList().get(2).fixParam(new StringExpr(calContext.getScenario()));
            formula.getParamList().get(3).fixParam(new StringExpr(calContext.getYear()));
            formula.getParamList().get(4).fixParam(new StringExpr(calContext.getPeriod()));
            formula.getParamList().get(5).fixParam(new StringExpr(investRelation.p1));
            formula.getParamList().get(6).fixParam(new StringExpr(investRelation.p2));
        }
    }

    private Pair<String, String> getInvestRelation(Map<String, Object> sellerMapRow, Long modelId, Long orgId, IntrRow mergeRow) {
        // The entity comes from the seller map and falls back to the merge row when the seller has
        // none.
        String entity = (String) sellerMapRow.get("entity");
        String shareholder = "";
        String investeecompany = "";
        if (StringUtils.isEmpty(entity)) {
            entity = (String) mergeRow.getData().get("entity");
        }
        // Results are cached in the context per entity and selected organisation id, so each pair
        // is queried at most once per run.
        String cacheKey = entity + "_" + orgId;
        if (ctx.getInvestRelationMap().containsKey(cacheKey)) {
            return ctx.getInvestRelationMap().get(cacheKey);
        }
        // When the selected organisation's control organisation has the entity's number, a pair of
        // empty strings is cached and returned without looking up shareholdings.
        QFilter orgQf = new QFilter("id", "=", orgId);
        orgQf.and("ctrlorg.number", "=", entity);
        DynamicObject orgobj = QueryServiceHelper.queryOne("bcm_entitymembertree", "number,name,ctrlorg.number,ctrlorg.name", new QFilter[]{orgQf});
        if (Objects.nonNull(orgobj)) {
            Pair<String, String> invest = Pair.onePair(shareholder, investeecompany);
            ctx.getInvestRelationMap().put(cacheKey, invest);
            return invest;
        }

        // Otherwise controlling share relations (iscontrol "1") whose investee has the entity's
        // number are queried within the model.
        QFilter modelQf = new QFilter("model", "=", modelId);
        modelQf.and("investeecompany.number", "=", entity);
        modelQf.and("iscontrol", "=", "1");
        DynamicObjectCollection list = QueryServiceHelper.query("bcm_invsharerela", "shareholder.number,"
                + "shareholder.name,shareholder,changetype,invchangetype,sharescale,investdate,isout,investamount,holderec,remark,changescale,iscontrol", new QFilter[]{modelQf});
        // Only the first relation's shareholder is used; with no relation both values stay empty
        // strings, and that result is cached as well.
        if (CollectionUtils.isNotEmpty(list)) {
            shareholder = list.get(0).getString("shareholder.number");
            investeecompany = entity;
        }
        Pair<String, String> invest = Pair.onePair(shareholder, investeecompany);
        ctx.getInvestRelationMap().put(cacheKey, invest);
        return invest;
    }
}
