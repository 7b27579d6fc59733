/*
 * Generates exchange-rate difference rows for converted adjustment entries and returns them
 * interleaved with the source rows. createRateDiffSingleElim groups the input rows. For each
 * group, groupByCombKey2dc computes per-row differences, and addValueMap sums them into a table
 * keyed by debit or credit side, dimension combination and currency. integrationData then splits
 * each table cell into a default-currency amount and other-currency amounts, and
 * createRateDiffGroupBy turns each into a copied template row tagged with the exchange change
 * type. Rates, account rate types and change-type signs come through per-thread caches, and the
 * instance's seq counter numbers generated rows across calls.
 */
package kd.fi.bcm.business.adjust.convert;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.scheme.RateCvtSetScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 创建汇率差分录
 *
 */
public class AdjustRateDiffCreateService {

    /**
     * Format arguments in order are the label of the pre-conversion amount, that amount, the fetch
     * rate, the row's own rate and the aggregation sign. An example result is
     * (CVT_BEFORE_CREDIT(100)*(ACC_RATE(7.1)-REALITY_RATE(7))*CT_AGGOPRT(1)).
     */
    private static final String RATE_SUB_FORMUAL = "(%1$s(%2$s)*(ACC_RATE(%3$s)-REALITY_RATE(%4$s))*CT_AGGOPRT(%5$s))";
    /**
     * Shared by every group and every call on this instance and only ever incremented, so sequence
     * suffixes of generated rows keep growing over the service's lifetime.
     */
    private AtomicInteger seq = new AtomicInteger(0);
    private final Long modelId;
    private final Long scene;
    private final Long tarYear;
    private final Long tarPeriod;
    /**
     * Change type member flagged isexchange for the model; it stays null if none exists, which
     * createRateDiffSingleElim turns into an error before any row is built.
     */
    private final DynamicObject changeType;
    private final SchemeContext sctx;
    /**
     * Schemes queried with flag 1; a row whose dimension combination matches one of these gets no
     * rate difference.
     */
    private final List<RateCvtSetScheme> rateCvtRiffSchemes;

    /**
     * All lookups run here, so one instance serves one model, scene, target year and period.
     */
    public AdjustRateDiffCreateService(Long modelId, Long scene, Long tarYear, Long tarPeriod) {
        this.modelId = modelId;
        this.tarPeriod = tarPeriod;
        this.scene = scene;
        this.tarYear = tarYear;
        this.sctx = new SchemeContext(modelId);
        this.rateCvtRiffSchemes = AdjustConvertUtil.queryRateCvtSetSchemes(getModelId(), 1);
        // Looked up through ThreadCache with a model-scoped key, so services for the same model on
        // one thread share the query.
        this.changeType = (DynamicObject) ThreadCache.get("cvtChangeTypeAdj" + modelId, () -> {
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and(new QFilter("isexchange", "=", "1"));
            return BusinessDataServiceHelper.loadSingle("bcm_changetypemembertree",
                    "id", new QFilter[]{filter});
        });
    }

    /**
     * Returns the kept input rows, each group followed by its generated difference rows, with the
     * whole list renumbered by resetSeq. Only the first row's pre-conversion currency decides the
     * early exit.
     */
    public List<DynamicObject> createRateDiffSingleElim(List<DynamicObject> convertDatas,
            boolean isMutiCurrency) {
        // An empty input is returned as the same list instance, not a copy.
        if (convertDatas.isEmpty()) {
            return convertDatas;
        }
        IDNumberTreeNode srcCur = MemberReader.findMemberById(modelId, "bcm_currencymembertree", DynUtils
                .getBaseId(convertDatas.get(0), "adjust.cvtbeforecurrency"));
        // In single-currency mode an unresolved source currency means there is nothing to convert,
        // so a copy of the input is returned without differences.
        if (!isMutiCurrency && srcCur == IDNumberTreeNode.NotFoundTreeNode) {
            return new ArrayList<>(convertDatas);
        }
        if (this.changeType == null) {
            throw new KDBizException(
                    ResManager.loadKDString("没有找到用于汇率差生成的变动类型。", "AdjustRateDiffCreateService_0",
                            "fi-bcm-business", new Object[0]));
        }
        List<DynamicObject> rateDiffs = new ArrayList<>(10);
        // Rows passing getDiffTest on entryrowtype are dropped, so earlier differences are neither
        // kept nor reused as input. The key appends true or false for link-list membership, so
        // G1true and G1false group apart.
        Map<String, List<DynamicObject>> groupBy = convertDatas
                .stream()
                .filter(p -> !AdjustConvertUtil.getDiffTest().test(p.getInt("entryrowtype"))).collect(
                        Collectors.groupingBy(p -> p.getString("groupnum") + EntrySourceEnum.getLinkList()
                                .contains(p.getInt("entrysource"))));
        // groupingBy builds a HashMap, so groups come out in hash order rather than input order;
        // resetSeq afterwards renumbers the result.
        groupBy.forEach((sign, groupList) -> {
            rateDiffs.addAll(groupList);
            rateDiffs.addAll(createRateDiffGroupBy(groupList));
        });
        AdjustConvertUtil.resetSeq(rateDiffs, false);
        return rateDiffs;
    }

    /**
     * 按维度取汇率差
     *
     * @param convertDatas 当前引用数据
     * @return DynamicObject 汇率差
     */
    private List<DynamicObject> createRateDiffGroupBy(List<DynamicObject> convertDatas) {
        // Filled by groupByCombKey2dc with the last default-currency row seen per dimension
        // combination; that row becomes the template for generated rows.
        Map<String, DynamicObject> tempMap = new HashMap<>(10);
        Table<String, String, Map<String, Pair<BigDecimal, String>>> result = groupByCombKey2dc(convertDatas,
                tempMap);
        List<DynamicObject> rateDiffs = new ArrayList<>(10);
        for (Table.Cell<String, String, Map<String, Pair<BigDecimal, String>>> cell : result.cellSet()) {
            Pair<Pair<BigDecimal, String>, Map<String, Pair<BigDecimal, String>>> integrationData = integrationData(
                    cell);
            if (integrationData == null) {
                continue;
            }
            // A combination without a default-currency row has no template, so its differences are
            // dropped.
            DynamicObject srcEntry = tempMap.get(cell.getColumnKey());
            if (srcEntry == null) {
                continue;
            }
            // Rows loaded from the database are copied in ORM mode; the same mode is reused for
            // the other-currency copies below.
            boolean isOrmCopy = srcEntry.getDataEntityState() != null && srcEntry.getDataEntityState()
                    .getFromDatabase();
            DynamicObject mainEntry = AdjustOperationHelper.copyDynamicObject(srcEntry, isOrmCopy);
            // Linked rows keep their own dseq with a suffix, e.g. 5 becomes 5-3, while other rows
            // get a high prefixed dseq and showseq.
            if (EntrySourceEnum.getLinkList().contains(mainEntry.getInt("entrysource"))) {
                mainEntry.set("dseq", mainEntry.getString("dseq") + "-" + seq.incrementAndGet());
            }
            else {
                // Two increments happen here, so with seq at 0 the row gets dseq 1000000000001 and
                // showseq 10002.
                mainEntry.set("dseq", "100000000000" + seq.incrementAndGet());
                mainEntry.set("showseq", 10000 + seq.incrementAndGet());
            }
            // Amounts, rate and formula inherited from the template are cleared so only the
            // computed difference remains.
            mainEntry.set("calculatecontent", null);
            mainEntry.set("changeType", this.changeType);
            mainEntry.set("credit", null);
            mainEntry.set("debit", null);
            mainEntry.set("summoney", null);
            mainEntry.set("cvtbeforesummoney", null);
            mainEntry.set("cvtbeforecredit", null);
            mainEntry.set("cvtbeforedebit", null);
            mainEntry.set("rate", null);
            mainEntry.set("isdefaultcurrency", "1");
            mainEntry.set("description", ResManager.loadKDString("汇率差", "AdjustRateDiffCreateService_1",
                    "fi-bcm-business", new Object[0]));
            mainEntry.set("entryrowtype", AdjustEntryRowTypeEnum.ENTRYROWTYPE_RATE_DIFF.getValue());
            StringJoiner sj = new StringJoiner("\n ");
            // The row key is debit or credit, so the difference lands on the side chosen by
            // account direction as well as in summoney. When only other currencies differ, the
            // main row is still added with its amounts null.
            if (integrationData.p1 != null) {
                mainEntry.set("summoney", integrationData.p1.p1);
                mainEntry.set(cell.getRowKey(), integrationData.p1.p1);
                sj.add("mainCurr:" + integrationData.p1.p2 + "="
                        + integrationData.p1.p1.stripTrailingZeros().toPlainString() + ";");
            }
            rateDiffs.add(mainEntry);
            //多币别下增加非本位币借贷方记录
            if (integrationData.p2 != null) {
                sj.add(" otherCurr:");
                integrationData.p2.forEach((curr, value) -> {
                    // Keys are target currency id strings; empty and 0 keys are skipped.
                    if (StringUtils.isNotEmpty(curr) && !"0".equals(curr)) {
                        // The copy is taken after the main row's amounts were set, so credit and
                        // debit are cleared again before this currency's amount is written to the
                        // side column.
                        DynamicObject otherEntry = AdjustOperationHelper.copyDynamicObject(mainEntry,
                                isOrmCopy);
                        otherEntry.set("currency", BusinessDataServiceHelper
                                .loadSingleFromCache(LongUtil.toLong(curr), "bcm_currencymembertree"));
                        otherEntry.set("credit", null);
                        otherEntry.set("debit", null);
                        otherEntry.set("summoney", value.p1);
                        otherEntry.set(cell.getRowKey(), value.p1);
                        otherEntry.set("calculatecontent",
                                value.p2 + "=" + value.p1.stripTrailingZeros().toPlainString());
                        otherEntry.set("isdefaultcurrency", "0");
                        sj.add(value.p2 + "=" + value.p1.stripTrailingZeros().toPlainString() + ";");
                        rateDiffs.add(otherEntry);
                    }
                });
            }
            // Set last so it includes every other-currency formula gathered above; the copies
            // therefore never carry it.
            mainEntry.set("calculatecontent", sj.toString());
        }
        return rateDiffs;
    }

    /**
     * Keeps currency entries whose amount passes getDiffCreateTest and returns the
     * default-currency entry first and the rest by currency id second, or null when both are
     * empty.
     */
    private Pair<Pair<BigDecimal, String>, Map<String, Pair<BigDecimal, String>>> integrationData(
            Table.Cell<String, String, Map<String, Pair<BigDecimal, String>>> cell) {
        Map<String, Pair<BigDecimal, String>> otherCurrValue = cell.getValue().keySet().stream()
                .filter(p -> AdjustConvertUtil.getDiffCreateTest().test(cell.getValue().get(p).p1))
                .collect(Collectors.toMap(p -> p, p -> cell.getValue().get(p)));
        // Removing the default-currency key leaves the map holding only other currencies.
        Pair<BigDecimal, String> mainValue = otherCurrValue.remove("isdefaultcurrency");
        if (mainValue == null && otherCurrValue.isEmpty()) {
            return null;
        }
        return Pair.onePair(mainValue, otherCurrValue);
    }

    /**
     * 按维度组合计算每行的汇率差，按借贷方（"debit"/"credit"）和维度组合分组，再按币别汇总
     * <p>
     * 汇率差 = (变动前外币 * (取数汇率-实际汇率) * 聚合符号)，借方与贷方按科目借贷方向相减
     *
     * @param convertDatas 当前引用数据
     * @param tempMap      维度组合对应的本位币分录
     * @return 汇率差
     */
    private Table<String, String, Map<String, Pair<BigDecimal, String>>> groupByCombKey2dc(
            List<DynamicObject> convertDatas, Map<String, DynamicObject> tempMap) {
        // Reassigned for every row that reaches the rate lookup.
        RateModel rateModel = null;
        Table<String, String, Map<String, Pair<BigDecimal, String>>> result = HashBasedTable.create();
        Map<String, String> dimMap = new HashMap<>(16);
        boolean isdefaultcurrency = true;
        for (DynamicObject convertData : convertDatas) {
            StringBuilder creditBuilder = new StringBuilder();
            StringBuilder debitBuilder = new StringBuilder();
            // dimMap is reused across rows, so it is cleared to drop the previous row's members.
            dimMap.clear();
            Long tarCurrId = AdjustmentServiceHelper
                    .transformDimid(convertData, "currency");
            String srcCurr = MemberReader.findCurrencyMemberById(sctx.getModelNumber(),
                    AdjustmentServiceHelper.transformDimid(convertData,
                            "adjust.cvtbeforecurrency")).getNumber();
            String tarCurr = MemberReader.findCurrencyMemberById(sctx.getModelNumber(), tarCurrId)
                    .getNumber();
            sctx.getDimensions().forEach(p ->
                    dimMap.put(p.getNumber(), MemberReader
                            .findMemberById(getModelId(), p.getEntity(),
                                    AdjustmentServiceHelper
                                            .transformDimid(convertData, p.getFieldmapped()))
                            .getNumber()));
            // Fewer entries than dimensions means two dimensions share a number, and a NotFound
            // number means an id did not resolve; either aborts the whole run.
            if (dimMap.size() != sctx.getDimensions().size() || dimMap
                    .containsValue(IDNumberTreeNode.NotFoundTreeNode.getNumber())) {
                throw new KDBizException(ResManager.loadKDString(
                        String.format("存在维度成员不完整的数据,请检查，维度组合为：%s", dimMap.toString()),
                        "AdjustRateDiffCreateService_4", "fi-bcm-business", new Object[0]));
            }
            isdefaultcurrency = convertData.getBoolean("isdefaultcurrency");
            // Change type and currency are left out of the key, so rows differing only in those
            // fold into one combination and one generated row per side.
            dimMap.remove("ChangeType");
            dimMap.remove("Currency");
            // Member numbers are joined in HashMap order, which matches across rows because every
            // row has the same key set.
            String combKey = String.join("_", dimMap.values());
            // The template is recorded before the skip checks, so a row skipped below can still
            // serve as template.
            if (isdefaultcurrency) {
                tempMap.put(combKey, convertData);
            }
            // No difference arises when a matching scheme exists or when source and target
            // currency are equal.
            if (AdjustmentServiceHelper.searchSchemeByDimComb(dimMap, rateCvtRiffSchemes, false) != null
                    || StringUtils.equals(srcCurr, tarCurr)) {
                continue;
            }
            rateModel = queryRateModel(AdjustmentServiceHelper
                            .transformDimid(convertData, "entity"), srcCurr, tarCurr);
            BigDecimal accRateValue = rateModel.getRateByNumber(
                    queryAccRateNumber(AdjustmentServiceHelper
                            .transformDimid(convertData, "account")));
            // A zero rate is kept as is, avoiding division by zero; otherwise a divide-mode rate
            // is inverted at 16 decimals, e.g. 8 becomes 0.125.
            if (!BigDecimal.ZERO.equals(accRateValue)) {
                accRateValue = rateModel.isMultiply() ? accRateValue :
                        BigDecimal.ONE.divide(accRateValue, 16, BigDecimal.ROUND_HALF_UP);
            }
            BigDecimal rateAnnexed = convertData.getBigDecimal("rate");
            // Per-unit gap between the fetch rate and the rate stored on the row.
            BigDecimal rateSubtract = accRateValue.subtract(rateAnnexed);
            BigDecimal aggOprt = queryChangeTypeAgg(AdjustmentServiceHelper
                    .transformDimid(convertData, "changetype"));
            BigDecimal cvtbeforedebit = convertData.getBigDecimal("cvtbeforedebit");
            BigDecimal cvtbeforecredit = convertData.getBigDecimal("cvtbeforecredit");
            BigDecimal debit = convertData.getBigDecimal("debit");
            BigDecimal credit = convertData.getBigDecimal("credit");
            BigDecimal creditValue;
            // A side with no converted amount contributes 0 and the literal 0 in its formula,
            // whatever its pre-conversion amount. Otherwise cvtbeforecredit 100, fetch rate 7.1,
            // row rate 7 and sign 1 give 10.
            if (credit == null || credit.compareTo(BigDecimal.ZERO) == 0) {
                creditValue = BigDecimal.ZERO;
                creditBuilder.append("0");
            }
            else {
                creditValue = cvtbeforecredit.multiply(rateSubtract).multiply(aggOprt);
                creditBuilder.append(String.format(RATE_SUB_FORMUAL, "CVT_BEFORE_CREDIT",
                        cvtbeforecredit.stripTrailingZeros().toPlainString(),
                        accRateValue.stripTrailingZeros().toPlainString(),
                        rateAnnexed.stripTrailingZeros().toPlainString(),
                        aggOprt.stripTrailingZeros().toPlainString()));
            }
            BigDecimal debitValue;
            if (debit == null || debit.compareTo(BigDecimal.ZERO) == 0) {
                debitValue = BigDecimal.ZERO;
                debitBuilder.append("0");
            }
            else {
                debitValue = cvtbeforedebit.multiply(rateSubtract).multiply(aggOprt);
                debitBuilder.append(String.format(RATE_SUB_FORMUAL, "CVT_BEFORE_DEBIT",
                        cvtbeforedebit.stripTrailingZeros().toPlainString(),
                        accRateValue.stripTrailingZeros().toPlainString(),
                        rateAnnexed.stripTrailingZeros().toPlainString(),
                        aggOprt.stripTrailingZeros().toPlainString()));
            }
            IDNumberTreeNode accNode = MemberReader
                    .findMemberById(getModelId(), "bcm_accountmembertree",
                            AdjustmentServiceHelper
                                    .transformDimid(convertData, "account"));
            // Debit-positive accounts store debit minus credit under debit, others credit minus
            // debit under credit; debit 10 and credit 4 give 6 under debit, or -6 under credit.
            if (DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex()
                    .equals(accNode.getProperty("drcrdirect"))) {
                Pair<BigDecimal, String> pair = Pair
                        .onePair(debitValue.add(creditValue.negate()),
                                debitBuilder.append("-").append(creditBuilder).toString());
                // Default-currency rows go under the key isdefaultcurrency, others under the
                // target currency id, which integrationData later separates.
                addValueMap(result, "debit", combKey, pair,
                        isdefaultcurrency ? "isdefaultcurrency" : Long.toString(tarCurrId));
            }
            else {
                Pair<BigDecimal, String> pair = Pair
                        .onePair(creditValue.add(debitValue.negate()),
                                creditBuilder.append("-").append(debitBuilder).toString());
                addValueMap(result, "credit", combKey, pair,
                        isdefaultcurrency ? "isdefaultcurrency" : Long.toString(tarCurrId));
            }
        }
        return result;
    }

    /**
     * 先以本位币一维分组
     */
    private void addValueMap(
            Table<String, String, Map<String, Pair<BigDecimal, String>>> result, String dc,
            String combKey, Pair<BigDecimal, String> value, String currencyNum) {
        // Zero differences are not stored, so a cell exists only when some row contributed a
        // non-zero amount.
        if (value == null || BigDecimal.ZERO.compareTo(value.p1) == 0) {
            return;
        }
        if (!result.contains(dc, combKey)) {
            result.put(dc, combKey, new HashMap<>());
        }
        Map<String, Pair<BigDecimal, String>> currMap = result.get(dc, combKey);
        Pair<BigDecimal, String> bigDecimalStringPair = currMap.get(currencyNum);
        if (bigDecimalStringPair == null) {
            currMap.put(currencyNum, value);
        }
        else {
            // Repeated side, combination and currency sum amounts and join formulas with +, e.g.
            // 10 and -4 become 6.
            currMap.put(currencyNum, Pair.onePair(bigDecimalStringPair.p1.add(value.p1),
                    bigDecimalStringPair.p2 + "+" + value.p2));
        }
        result.put(dc, combKey, currMap);
    }

    /**
     * 查询entryrate属性的取数汇率字段
     *
     * @return rate
     */
    private String queryAccRateNumber(long accId) {
        // Cached per thread under the account id alone, without the model id.
        return (String) ThreadCache.get(accId + "entryrate", () -> {
            IDNumberTreeNode dimNode = MemberReader
                    .findMemberById(getModelId(), "bcm_accountmembertree", accId);
            if (IDNumberTreeNode.NotFoundTreeNode.equals(dimNode)) {
                // A missing account aborts the run from inside the cache loader.
                throw new KDBizException(String
                        .format(ResManager.loadKDString("科目id不存在：%d", "AdjustRateDiffCreateService_2",
                                "fi-bcm-business", new Object[0]), accId));
            }
            // The account's entryrate property is mapped to the rate number that getRateByNumber
            // reads from the rate model.
            return AdjustConvertUtil
                    .getRateNumberByEnumValue((String) dimNode.getProperty("entryrate"));
        });
    }

    /**
     * 查询变动类型聚合符号
     *
     * @return ctId 对应聚合符号
     */
    private BigDecimal queryChangeTypeAgg(long ctId) {
        // Cached per thread under the change type id alone.
        return (BigDecimal) ThreadCache.get(ctId + "ChangeTypeAgg", () -> {
            IDNumberTreeNode dimNode = MemberReader
                    .findMemberById(getModelId(), "bcm_changetypemembertree", ctId);
            if (IDNumberTreeNode.NotFoundTreeNode.equals(dimNode)) {
                throw new KDBizException(String
                        .format(ResManager.loadKDString("变动类型id不存在：%d",
                                "AdjustRateDiffCreateService_3", "fi-bcm-business",
                                new Object[0]), ctId));
            }
            AggOprtEnum aggoprt = AggOprtEnum.getAggOprtEnumByname(dimNode.getAggOprt());
            // Only SUBSTRACT yields -1, flipping the sign of differences for subtracting change
            // types; every other aggregation gives 1.
            if (aggoprt == AggOprtEnum.SUBSTRACT) {
                return BigDecimal.ONE.negate();
            }
            return BigDecimal.ONE;
        });
    }

    /**
     * 查询分子货币，分母货币的汇率数据集
     *
     * @param orgId          主体Id
     * @param srcCurrencyNum 源货币
     * @param cvtCurrencyNum 目标货币
     * @return 汇率模型
     */
    private RateModel queryRateModel(long orgId, String srcCurrencyNum, String cvtCurrencyNum) {
        // Each model, scene, year, period, entity and currency pair is queried once per thread,
        // and later calls reuse the result.
        return (RateModel) ThreadCache.get(getModelId() + "_" + scene + "_" + this.tarYear + "_" + this.tarPeriod
                        + "_" + orgId + srcCurrencyNum + cvtCurrencyNum,
                () -> ExchangeQueryService
                        .queryExchange(getModelId(), scene, this.tarYear, this.tarPeriod, orgId,
                                srcCurrencyNum, cvtCurrencyNum));
    }

    private Long getModelId() {
        return modelId;
    }

}
