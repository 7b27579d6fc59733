/*
 * Builds, in one constructor pass, everything an inner-trade merge run needs for one template,
 * entity, scenario, year, period and currency. It loads the template's seller, buyer and merge
 * models and its merge formula, then resolves the working currency and loads each side's field
 * definitions. From those it derives the join and unique keys that pair seller rows with buyer
 * rows, and collects the leaf organisations under the entity that take part. Each step reads state
 * set by earlier ones, and a missing currency or field configuration aborts construction with a
 * KDBizException. After that the object is only read through getters, apart from two cache maps
 * that callers fill.
 */
package kd.fi.bcm.business.innertrade.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.check.helper.EntityServiceHelper;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.MfFormula;
import kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper;
import kd.fi.bcm.business.serviceHelper.MergeControlHelper;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.formula.EncoderService;

import org.apache.commons.collections4.CollectionUtils;

public class IntrMergeContext {

    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(IntrMergeContext.class);

    private IntrMergeParam param;

    private Pair<Long, String> currency;

    private Pair<String, String> tmpInfo;//模板，Name

    private Pair<Long, String> sellerExtModel;//销售方
    private Pair<Long, String> buyerExtModel;//采购方
    private Pair<Long, String> mergeExtModel;//合并方

    /**
     * Raw merge formula text taken from the template and parsed by initMergeFieldKey. It is null
     * when the template has none.
     */
    private String mergeFormula;

    /**
     * Field number taken from the merge formula's fourth parameter. It stays null when there is no
     * merge formula.
     */
    private String mergeFieldKey;

    private List<String> joinKeys = new ArrayList<String>(16);//关联字段

    /**
     * Buyer rows are keyed by every join-key merge field, but seller rows only by those the seller
     * model also defines. initJoinField fills both lists.
     */
    private List<String> buyerUniqueKeys = new ArrayList<String>(16);
    private List<String> sellerUniqueKeys = new ArrayList<String>(16);

    private List<IntrField> sellerFieldList = new ArrayList<>(16);
    private List<IntrField> buyerFieldList = new ArrayList<>(16);
    private List<IntrField> mergeFieldList = new ArrayList<>(16);
    /**
     * Holds only the merge fields with a non-blank formula, ascending by formulaSeq, so they can
     * be evaluated in that order.
     */
    private List<IntrField> formulaFieldList = new ArrayList<>(16);
    /**
     * Built with a collector that has no merge function, so two merge fields sharing a number make
     * construction throw.
     */
    private Map<String, IntrField> mergeFieldMap = new HashMap<>(16);

    private Map<String,Pair<String,String>> investRelationMap = new HashMap<>(16);

    /**
     * Starts empty and is never filled here; callers fill it through the getter.
     */
    private Map<String, Map<String, BigDecimal>> espKvMapCache = new HashMap<>(16);


    /**
     * Keyed by leaf organisation number. Each value holds the name, every long number the member
     * appears under, the currency number and the id, all filled by initLeafEntity.
     */
    private Map<String, FourTuple<String, Set<String>, String, Long>> leafEntitys = new HashMap<>(16);

    /**
     * The init calls must keep this order. Template info supplies the model ids and formula that
     * the field loaders and initMergeFieldKey read, and initJoinField needs both the seller and
     * merge fields, so reordering them leads to null access.
     */
    public IntrMergeContext(IntrMergeParam param) {
        this.param = param;
        initTemplateInfo();
        initCurrency();
        initSellerField();
        initBuyerField();
        initMergeField();
        initJoinField();
        initLeafEntity();
    }

    private void initTemplateInfo(){
        String selectFields = "id,number,name,seller.id,seller.number,purchaser.id,purchaser.number,mergenode.id,mergenode.number,mfformula";
        // Looks the template up by id. It keeps the template number and name for error messages,
        // the id and number of the seller, purchaser and merge-node models, and the merge formula
        // text.
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate", selectFields,
                new QFilter[]{new QFilter("id", "=", this.param.getTemplateId())});
        this.tmpInfo =Pair.onePair(template.getString("number"),template.getString("name"));
        this.sellerExtModel = Pair.onePair(template.getLong("seller.id"),template.getString("seller.number"));
        this.buyerExtModel=Pair.onePair(template.getLong("purchaser.id"),template.getString("purchaser.number"));
        this.mergeExtModel=Pair.onePair(template.getLong("mergenode.id"),template.getString("mergenode.number"));
        this.mergeFormula = template.getString("mfformula");
    }

    /**
     * 初始化币种
     */
    private void initCurrency(){
        // When the requested currency number is EC or DC, the actual currency is looked up for the
        // entity at this year and period. Any other currency pair is used as given.
        if (CurrencyEnum.EC.getNumber().equals(this.param.getCurrency().p2) || CurrencyEnum.DC.getNumber().equals(this.param.getCurrency().p2)) {
            DynamicObject dyn = OrgCurrencyServiceHelper.getCurrencyDynById(this.param.getEntity().p1, this.param.getYear().p1, this.param.getPeriod().p1);
            this.currency = dyn == null ? null : Pair.onePair(dyn.getLong("id"), dyn.getString("number"));
        }else{
            this.currency = this.param.getCurrency();
        }
        // Reached when the EC/DC lookup found nothing. The message names the entity, year, period
        // and the requested currency.
        if (this.currency == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织：%1$s，财年：%2$s，期间：%3$s 找不到%4$s币", "IntrMergeContext_0", "fi-bcm-business", new Object[0]),  this.param.getEntity().p2, this.param.getYear().p2, this.param.getPeriod().p2,this.param.getCurrency().p2));
        }
    }

    /**
     * 初始化销售方字段
     */
    private void initSellerField(){
        // An empty or missing field configuration for the seller model stops the run here, before
        // buyer or merge fields are read.
        this.sellerFieldList = QueryIntrDataHelper.queryBuyerOrSellerFields(this.sellerExtModel.p1);
        if (CollectionUtils.isEmpty(this.sellerFieldList)) {
            throw new KDBizException(String.format(ResManager.loadKDString("找不到销售方的字段配置信息，模型编码：%s", "IntrMergeContext_1", "fi-bcm-business", new Object[0]), this.sellerExtModel.p2));
        }
        log.info(String.format("销售方的字段：%s", this.sellerFieldList));
    }

    /**
     * 初始化采购方字段
     */
    private void initBuyerField(){
        this.buyerFieldList = QueryIntrDataHelper.queryBuyerOrSellerFields(this.buyerExtModel.p1);
        if (CollectionUtils.isEmpty(this.buyerFieldList)) {
            throw new KDBizException(String.format(ResManager.loadKDString("找不到采购方的字段配置信息，模型编码：%s", "IntrMergeContext_2", "fi-bcm-business", new Object[0]), this.buyerExtModel.p2));
        }
        log.info(String.format("采购方的字段：%s", this.buyerFieldList));
    }

    /**
     * 初始化合并方字段
     */
    private void initMergeField(){
        // Merge fields are loaded by template id rather than by a model, so the error reports the
        // template number.
        this.mergeFieldList = QueryIntrDataHelper.queryMergeFields(this.param.getTemplateId());
        if(CollectionUtils.isEmpty(this.mergeFieldList)) {
            throw new KDBizException(String.format(ResManager.loadKDString("找不到合并方的字段配置信息，模板编码：%s", "IntrMergeContext_3", "fi-bcm-business", new Object[0]), this.tmpInfo.p1));
        }
        this.mergeFieldMap = this.mergeFieldList.stream().collect(Collectors.toMap(IntrField::getNumber, e -> e));
        this.formulaFieldList = this.mergeFieldList.stream().filter(item -> !StringUtils.isBlank(item.getFormula())).sorted(Comparator.comparing(IntrField::getFormulaSeq)).collect(Collectors.toList());
        // Reads mergeFormula, so initTemplateInfo must have run first.
        initMergeFieldKey();
        log.info(String.format("合并方的字段：%s", this.mergeFieldList));
    }

    /**
     * 初始化销售方和采购方关联的关联关系
     */
    private void initJoinField(){
        Set<String> sellerFileds = getSellerFieldList().stream().map(IntrField::getNumber).collect(Collectors.toSet());
        // Candidate keys are the merge fields flagged as join keys, plus INTR_001 whatever its
        // flag, kept in merge-field order.
        List<String> mergeFields = this.mergeFieldList.stream().filter(item-> item.isJoinKey() ||"INTR_001".equals(item.getNumber())).map(IntrField::getNumber).collect(Collectors.toList());
        // Only candidates the seller model also defines become join keys. For example, candidates
        // [entity, internalcompany, INTR_001, X] against seller fields that lack X give joinKeys
        // [entity, internalcompany, INTR_001], while buyerUniqueKeys keeps all four.
        this.joinKeys = mergeFields.stream().filter(sellerFileds::contains).collect(Collectors.toList());
        this.sellerUniqueKeys.addAll(this.joinKeys);
        this.buyerUniqueKeys.addAll(mergeFields);

        log.info(String.format("销售方的唯一字段：%s", sellerUniqueKeys));
        log.info(String.format("采购方的唯一字段：%s", buyerUniqueKeys));
        log.info(String.format("销售方和采购方的关联字段：%s", this.joinKeys));
    }

    /**
     * 初始化参与合并的子公司
     */
    private void initLeafEntity(){
        // First query: the model's inner, non-exchange-rate members whose long number starts with
        // the prefix EntityServiceHelper.getSecondLongNumber returns for the entity's long number.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", this.param.getModel().p1);
        QFilter qFilter = new QFilter("isinnerorg", "=", Boolean.TRUE);
        qfBuilder.add(qFilter);
        qfBuilder.add("isexchangerate", "=", Boolean.FALSE);
        qfBuilder.add("longnumber", "like", EntityServiceHelper.getSecondLongNumber(this.param.getEntity().p3) + "%");
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree", "id, number, name, longnumber, currency.number", qfBuilder.toArray());
        //取时间有效版本并检查有效的时间版本
        EntityVersioningUtil.filterOrgOnCheck(doc, this.param.getModel().p1, this.param.getYear().p2, this.param.getPeriod().p1);
        // Keyed by long number; if two rows share one, the later row wins.
        Map<String, DynamicObject> entityVersionMap = doc.stream().collect(Collectors.toMap(e -> e.getString("longnumber"), e -> e, (t1, t2) -> t2));
        // Gets the numbers of organisations set not to take part in merging for this model,
        // scenario, year and period.
        Set<String> noMergeOrgs = MergeControlHelper.getNoMergeByNumber(this.param.getModel().p1, this.param.getScenario().p1, this.param.getYear().p1, this.param.getPeriod().p1);
        // Segment match. Any excluded org whose number is a segment of the current entity's long
        // number is dropped, so the entity being merged stays included.
        noMergeOrgs.removeIf(item -> ("!" + this.param.getEntity().p3 + "!").contains("!" + item + "!"));
        log.info(String.format("不参与合并组织集合：%s", noMergeOrgs));
        // Match on whole "!"-separated segments of the long number, so an excluded org removes
        // itself and every member beneath it.
        entityVersionMap.entrySet().removeIf(entry -> noMergeOrgs.stream().anyMatch(org -> ("!" + entry.getKey() + "!").contains("!" + org + "!")));
        if (DebugServiceHelper.isDebugModel()) {
            log.info(String.format("有效的版本化组织集合：%s", entityVersionMap));
        }
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", this.param.getModel().p1);
        qf.add("isinnerorg", "=", Boolean.TRUE);
        qf.add("isexchangerate", "=", Boolean.FALSE);
        qf.add("isleaf", "=", Boolean.TRUE);
        // The trailing ! limits this to strict descendants of the entity, so the entity's own row
        // never matches.
        qf.add("longnumber", "like", this.param.getEntity().p3 + "!%");
        QueryServiceHelper.query("bcm_entitymembertree", "id,longnumber", qf.toArray()).forEach(e -> {
            // A leaf row is kept only if the first query still holds it after version filtering
            // and exclusion. Its name, number, currency and id come from that first-query row.
            DynamicObject entity = entityVersionMap.get(e.getString("longnumber"));
            if (entity != null) {
                // One organisation number can sit under several long numbers. Repeats only add
                // their long number to the existing tuple, so name, currency and id come from the
                // first occurrence.
                FourTuple<String, Set<String>, String, Long> tuple = this.leafEntitys.get(entity.getString("number"));
                if (tuple == null) {
                    Set<String> longNumSet = new HashSet<>();
                    longNumSet.add(entity.getString("longnumber"));
                    tuple = new FourTuple<>(entity.getString("name"), longNumSet, entity.getString("currency.number"), Long.valueOf(entity.getLong("id")));
                    this.leafEntitys.put(entity.getString("number"), tuple);
                } else {
                    tuple.item2.add(entity.getString("longnumber"));
                }
            }
        });
        if (DebugServiceHelper.isDebugModel()) {
            log.info(String.format("参与运算的叶子节点集合：%s", this.leafEntitys.keySet()));
        }
    }

    /**
     * 初始化合并方关联关系的字段
     */
    private void initMergeFieldKey(){
        // With no formula, mergeFieldKey stays null.
        if(Objects.isNull(mergeFormula)){
            return;
        }
        MfFormula formula= null;
        try {
            // Any failure while parsing, or while treating the first parsed formula as an
            // MfFormula, is rethrown as a KDBizException carrying ThrowableHelper's text of the
            // exception.
            Pair<String, List<IFormula>> pair = new ExpressParser().parse(mergeFormula, new EncoderService());
            formula = (MfFormula) pair.p2.get(0);
        } catch (Exception e) {
            throw new KDBizException(ThrowableHelper.toString(e));
        }
        if(Objects.nonNull(formula)){
            // The fourth parameter, index 3, must contain an @. For example, "X@INTR_005" splits
            // into "X and INTR_005", and stripping the quotes gives INTR_005. Any text after a
            // second @ is dropped.
            String param = formula.getParamList().get(3).getParam().toString();
            String number = param.split("@")[1].replace("\"","");
            this.mergeFieldKey = number;
        }
    }



    /**
     * Getters return the stored objects themselves, so a caller that changes a returned list or
     * map changes this context.
     */
    public IntrMergeParam getParam() {
        return param;
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    public Pair<Long, String> getSellerExtModel() {
        return sellerExtModel;
    }

    public Pair<Long, String> getBuyerExtModel() {
        return buyerExtModel;
    }

    public Pair<Long, String> getMergeExtModel() {
        return mergeExtModel;
    }

    public List<String> getJoinKeys() {
        return joinKeys;
    }

    public List<IntrField> getSellerFieldList() {
        return sellerFieldList;
    }

    public List<IntrField> getBuyerFieldList() {
        return buyerFieldList;
    }

    public List<IntrField> getMergeFieldList() {
        return mergeFieldList;
    }

    public List<IntrField> getFormulaFieldList() {
        return formulaFieldList;
    }

    public Map<String, FourTuple<String, Set<String>, String, Long>> getLeafEntitys() {
        return this.leafEntitys;
    }
    public List<String> getBuyerUniqueKeys() {
        return buyerUniqueKeys;
    }

    public List<String> getSellerUniqueKeys() {
        return sellerUniqueKeys;
    }

    public String getMergeFormula() {
        return mergeFormula;
    }

    public Map<String, IntrField> getMergeFieldMap() {
        return mergeFieldMap;
    }

    public String getMergeFieldKey() {
        return mergeFieldKey;
    }

    public Map<String, Pair<String, String>> getInvestRelationMap() {
        return investRelationMap;
    }

    public Map<String, Map<String, BigDecimal>> getEspKvMapCache() {
        return espKvMapCache;
    }
}
