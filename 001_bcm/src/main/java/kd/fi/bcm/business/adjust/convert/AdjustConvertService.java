/*
 * Converts adjustment and elimination entries from their pre-conversion currency into the entry
 * currency. The constructor resolves the model, scenario, year and period numbers, then loads the
 * rate conversion schemes, the scheme context and the grouped user-defined rate settings once for
 * the instance. batchConvert groups entries by adjustment, and convert checks each entry with
 * checkConvertAvailable. For each convertible entry it fills one path node, resolves a rate
 * through resolveConvertPathRate and rewrites the amounts rounded to currency scales. Rate models
 * are cached per entity and currency pair for as long as the instance lives.
 */
package kd.fi.bcm.business.adjust.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.RateCvtSetScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConvertServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 调整抵消分录折算服务
 *
 */
public class AdjustConvertService {

    /**
     * Each pair keeps the member id in p1 and its number in p2, so lookups can use whichever form
     * they need.
     */
    private final Pair<Long, String> modelPair;
    private final Pair<Long, String> scene;
    private final Pair<Long, String> tarYear;
    private final Pair<Long, String> tarPeriod;

    private SchemeContext sctx;
    private List<RateCvtSetScheme> rateCvtSetSchemes;
    /**
     * Created lazily by queryRateModel and never cleared, so rates read once are reused for every
     * later entry handled by this instance.
     */
    private Map<String, RateModel> tempRateModelPool;
    private Map<Integer, List<DynamicObject>> userDefindedList;

    /**
     * modelPair must be built first because the other lookups need the model number in p2, and
     * initData runs last because it reads the year, scenario and period ids.
     */
    public AdjustConvertService(final Long modelId, final Long scene, final Long tarYear, final Long tarPeriod) {
        this.modelPair = Pair.onePair(modelId, MemberReader.findModelNumberById(modelId));
        this.tarPeriod = Pair.onePair(tarPeriod, MemberReader.findPeriodMemberById(this.modelPair.p2, tarPeriod).getNumber());
        this.scene = Pair.onePair(scene, MemberReader.findScenaMemberById(this.modelPair.p2, scene).getNumber());
        this.tarYear = Pair.onePair(tarYear, MemberReader.findFyMemberById(this.modelPair.p2, tarYear).getNumber());
        this.initData();
    }

    /**
     * Scale is looked up by model, scenario number, currency number and account number.
     */
    private int getCurrencyPrecision(final String account, final String currency) {
        return CurrencyScaleHandler.getNewCurrencyScale(this.getModelId(), this.scene.p2, currency, account);
    }

    private void initData() {
        this.rateCvtSetSchemes = AdjustConvertUtil.queryRateCvtSetSchemes(this.getModelId(), 0);
        this.sctx = new SchemeContext(this.getModelId());
        this.userDefindedList = AdjustConvertUtil.createSeqGroup(AdjustConvertUtil.getUserDefindedList(this.getModelId(), this.tarYear.p1, this.scene.p1, this.tarPeriod.p1));
    }

    public void batchConvert(final List<DynamicObject> newEntries) {
        // Rows that match the difference test are filtered out before grouping and are not added
        // back, so they disappear from the caller's list.
        final Map<Long, List<DynamicObject>> groupByElims = newEntries.stream()
                .filter(p -> !AdjustConvertUtil.getDiffTest().test(p.getInt("entryrowtype")))
                .collect(Collectors.groupingBy(p -> p.getLong("adjust.id")));
        // The list is cleared and refilled in place, so the caller's reference ends up holding the
        // converted entries, grouped by adjustment id in the map's iteration order.
        newEntries.clear();
        groupByElims.forEach((id, entries) -> {
            newEntries.addAll(this.convert(entries));
        });
        groupByElims.clear();
    }

    private List<DynamicObject> convert(List<DynamicObject> entries) {
        List<DynamicObject> result = new ArrayList<>(entries.size());
        DynamicObject entry = null;
        BigDecimal rateValue = null;
        // One path node serves every entry in the group; each convertible entry overwrites the
        // entity, currencies and every dimension key before the rate is resolved.
        AdjustConvertPathNode convertPath = new AdjustConvertPathNode();
        for (int i = 0; i < entries.size(); i++) {
            entry = entries.get(i);
            // Entries that fail the check are still added to the result, unchanged.
            if (this.checkConvertAvailable(entry)) {
                convertPath.setCvtOrg(DynUtils.getBaseId(entry, "entity"));
                convertPath.setSrcCurrency(DynUtils.getBaseId(entry, "adjust.cvtbeforecurrency"));
                convertPath.setTarCurrency(DynUtils.getBaseId(entry, "currency"));
                for (Dimension dim : this.sctx.getDimensions()) {
                    convertPath.setDimComb(dim.getNumber(), DynUtils.getBaseId(entry, dim.getFieldmapped()));
                }
                rateValue = this.resolveConvertPathRate(convertPath);

                String accountNum = convertPath.queryDimMemNode(getModelId(), "Account").getNumber();
                // Pre-conversion amounts are rounded to the source currency's scale for this
                // account. With a scale of 2, a debit of 10.005 becomes 10.01 under HALF_UP.
                int prec= CurrencyScaleHandler.getNewCurrencyScale(getModelId(),
                        scene.p2, MemberReader.findCurrencyMemberById(this.sctx.getModelNumber(), convertPath.getSrcCurrency()).getNumber(),accountNum) ;
                BigDecimal beforeDebit = entry.getBigDecimal("cvtbeforedebit").setScale(prec,RoundingMode.HALF_UP);
                BigDecimal beforeCredit = entry.getBigDecimal("cvtbeforecredit").setScale(prec,RoundingMode.HALF_UP);
                BigDecimal summoney = entry.getBigDecimal("cvtbeforesummoney").setScale(prec,RoundingMode.HALF_UP);
                entry.set("rate", rateValue);
                entry.set("cvtbeforedebit", beforeDebit);
                entry.set("cvtbeforecredit", beforeCredit);
                entry.set("cvtbeforesummoney", summoney);

                // The target scale comes from the entry's Currency dimension member rather than
                // the tarCurrency field. With rate 0.5 and scale 2, the debit 10.01 gives 5.005,
                // which rounds to 5.01.
                prec= CurrencyScaleHandler.getNewCurrencyScale(getModelId(),
                        scene.p2, convertPath.queryDimMemNode(getModelId(), "Currency").getNumber(),accountNum);
                entry.set("debit",beforeDebit.multiply(rateValue).setScale(prec, RoundingMode.HALF_UP));
                entry.set("credit",beforeCredit.multiply(rateValue).setScale(prec, RoundingMode.HALF_UP));
                entry.set("summoney", summoney.multiply(rateValue).setScale(prec, RoundingMode.HALF_UP));
            }

            result.add(entry);
        }
        return result;
    }

    /**
     * Returns 1 when both currency numbers match. Otherwise the account must carry an entry rate,
     * whose value serves as the fallback. If no user-defined rate number exists,
     * ConvertUtil.getRate picks the rate from the account's exchange setting and the change type's
     * change way. The value "hasCvtNumber" leaves the rate at 1, and any other number is read
     * directly from the rate model. When the model is not multiplicative the reciprocal is
     * returned, so 8 becomes 0.125 at 16 decimals.
     */
    public BigDecimal resolveConvertPathRate(final AdjustConvertPathNode convertPath) {
        try {
            BigDecimal resultRate = BigDecimal.ONE;
            IDNumberTreeNode srcCurrNode = MemberReader.findCurrencyMemberById(this.sctx.getModelNumber(), convertPath.getSrcCurrency());
            IDNumberTreeNode tarCurrNode = MemberReader.findCurrencyMemberById(this.sctx.getModelNumber(), convertPath.getTarCurrency());
            if (srcCurrNode.getNumber().equals(tarCurrNode.getNumber())) {
                return resultRate;
            }
            RateModel rateModel = this.queryRateModel(convertPath.getCvtOrg(), srcCurrNode.getNumber(), tarCurrNode.getNumber());

            IDNumberTreeNode accNode = convertPath.queryDimMemNode(getModelId(), "Account");
            if (StringUtils.isEmpty((CharSequence) accNode.getProperty("entryrate"))) {
                throw new KDBizException(ResManager.loadKDString("科目维度成员%s未定义分录用汇率。", "AdjustConvertService_3", "fi-bcm-business", new Object[]{accNode.getNumber()}));
            }
            BigDecimal accRateValue = rateModel.getRateByNumber(AdjustConvertUtil.getRateNumberByEnumValue((String) accNode.getProperty("entryrate")));
            String rateAnnexedNumber = this.getUserDefindedRateNumber(convertPath,
                    Pair.onePair(srcCurrNode.getId(), srcCurrNode.getNumber()), Pair.onePair(tarCurrNode.getId(), tarCurrNode.getNumber()));
            if (StringUtil.isEmpty(rateAnnexedNumber)) {
                IDNumberTreeNode changeNode = convertPath.queryDimMemNode(getModelId(), "ChangeType");
                resultRate = ConvertUtil.getRate(null, rateModel, accNode.getNumber(), changeNode.getNumber(),
                        MapInitHelper.ofMap("Account", MapInitHelper.ofMap(accNode.getNumber(),
                                ExchangeEnum.getExchangeEnumByIndex((String) accNode.getProperty("exchange"))), "ChangeType",
                                MapInitHelper.ofMap(changeNode.getNumber(),
                                        ChangewayEnum.getChangewayEnumByIndex((String) changeNode.getProperty("changeway")))));
            } else if (!"hasCvtNumber".equals(rateAnnexedNumber)) {
                resultRate = rateModel.getRateByNumber(rateAnnexedNumber);
            }
            if (resultRate == null) {
                resultRate = accRateValue;
            }
            // A null rate fails here in either branch, and a zero rate fails the division; both
            // are caught below.
            return rateModel.isMultiply() ? Objects.requireNonNull(resultRate) : BigDecimal.ONE.divide(resultRate, 16, RoundingMode.HALF_UP);
        } catch (Throwable t) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("%1$s折算失败,失败原因为：%2$s。", "AdjustConvertService_2", "fi-bcm-business", new Object[0]),
                    convertPath.getShowMsg(this.getModelId()), AdjustmentServiceHelper.toString_Adj(t)));
        }
    }

    private String getUserDefindedRateNumber(final AdjustConvertPathNode convertPath, final Pair<Long, String> srcCur, final Pair<Long, String> tarCur) {
        // The scope maps each dimension except Entity to the entry's member number; Year and
        // Period are then set to the target numbers, replacing any value taken from the entry.
        Map<String, String[]> scopeMap = this.sctx.getDimensions().stream()
                .filter(p -> !"Entity".equals(p.getNumber()))
                .collect(Collectors.toMap(Dimension::getNumber, (p) -> {
                    return new String[]{convertPath.queryDimMemNode(this.getModelId(), p.getNumber()).getNumber()};
                }));
        scopeMap.put("Year", new String[]{this.tarYear.p2});
        scopeMap.put("Period", new String[]{this.tarPeriod.p2});
        // The path lists the source currency first and the target second.
        PairList<Long, String> path = new PairList();
        path.addPair(srcCur.p1, srcCur.p2);
        path.addPair(tarCur.p1, tarCur.p2);
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(this.sctx.getModelNumber(), convertPath.getCvtOrg());
        return ConvertServiceHelper.getUserDefindedRateNumber(path.toList(), this.modelPair,
                Pair.onePair(orgNode.getId(), orgNode.getNumber()), this.tarYear,
                this.tarPeriod, this.scene, scopeMap, this.userDefindedList);
    }

    /**
     * Entries matching the difference test, and entries whose source or target currency id is null
     * or 0, are never converted.
     */
    private boolean checkConvertAvailable(final DynamicObject entry) {
        if (AdjustConvertUtil.getDiffTest().test(entry.getInt("entryrowtype"))) {
            return false;
        }
        Long srcCurrid = AdjustmentServiceHelper.transformDimid(entry, "adjust.cvtbeforecurrency");
        Long tarCurrid = AdjustmentServiceHelper.transformDimid(entry, "currency");
        if (srcCurrid != null && srcCurrid != 0 && tarCurrid != null && tarCurrid != 0) {
            // A shared-source entry with an empty rate is converted when its currency is not among
            // the multiple currencies of its adjustment entity and business type. Otherwise the
            // scheme check below decides.
            if (ElimRptAdjSourceTypeEnum.SHARE.getValue() == entry.getInt("adjust.sourcetype") && AdjustConvertUtil.isBigDecimalEmpty(entry.getBigDecimal("rate"))) {
                if (!AdjustConvertUtil.getMultipleCurrency(this.getModelId(), AdjustmentServiceHelper.transformDimid(entry, "adjust.entity"), entry.getString("adjust.bussnesstype")).contains(AdjustmentServiceHelper.transformDimid(entry, "currency"))) {
                    return true;
                }
            }
            // Conversion goes ahead only when no rate conversion scheme matches the entry's
            // dimension combination.
            return AdjustmentServiceHelper.searchSchemeByDimComb(this.getCombKey(entry), this.rateCvtSetSchemes, false) == null;
        } else {
            return false;
        }
    }

    /**
     * Maps each dimension number to the member number found in that dimension's member model for
     * the entry's mapped field.
     */
    private Map<String, String> getCombKey(final DynamicObject entry) {
        return this.sctx.getDimensions().stream()
                .collect(Collectors.toMap(Dimension::getNumber, (p) -> {
                    return MemberReader.findMemberById(this.getModelId(), p.getMembermodel(), AdjustmentServiceHelper.transformDimid(entry, p.getFieldmapped())).getNumber();
                }));
    }

    private RateModel queryRateModel(final long orgId, final String srcCurrencyNum, final String cvtCurrencyNum) {
        if (this.tempRateModelPool == null) {
            this.tempRateModelPool = new HashMap<>(20);
        }
        // The key is the plain concatenation of the three values, so entity 100 with CNY to USD
        // becomes "100CNYUSD".
        return this.tempRateModelPool.computeIfAbsent(orgId + srcCurrencyNum + cvtCurrencyNum,
                key -> ExchangeQueryService.queryExchange(this.getModelId(), this.scene.p1, this.tarYear.p1, this.tarPeriod.p1,
                        orgId, srcCurrencyNum, cvtCurrencyNum));
    }

    private Long getModelId() {
        return this.modelPair.p1;
    }
}
