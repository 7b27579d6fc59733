/*
 * Loads integration data from general-ledger formulas. The constructor reads the scheme's base
 * dimension list, dimension maps and single-member maps into lookup maps, and doLoadData then
 * evaluates each mapped formula row through a CalculateService. Formulas containing "@" float over
 * assistant dimensions. They are first expanded into one concrete formula per member combination:
 * from the full mapped member sets, or, for formulas starting with acctcf, from the combinations
 * the GL cash-flow service returns. Each result is keyed by the row uuid plus the target members
 * its source members map to, and non-zero results become FormulaDataSet rows. Expressions are
 * calculated in batches of 2000.
 */
package kd.fi.bcm.business.integrationnew.provider.formula;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.filter.FilterFactory;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDefaultVal;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.provider.AbstractDataProvider;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.integrationnew.util.SingleMapModel;
import kd.fi.bcm.business.model.CashflowQueryParamApi;
import kd.fi.bcm.business.model.GlServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.enums.integration.ValueItemPriorityEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.util.AnalysisFormulaUtil;

import org.apache.commons.lang3.StringUtils;

public class GLFormulaDataProvider extends AbstractDataProvider {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(GLFormulaDataProvider.class);

    /**
     * Ids of the scheme's bcm_isbaseentlist records mapped to their numbers; initSrcTargetMap only
     * keeps dimension maps whose source dimension id is found here.
     */
    private final Map<Long, String> baseEntMap = new HashMap<>(16);

    /**
     * Source dimension number to target dimension number, taken from the scheme's dimension maps
     * of mapped type "1"; a floating formula dimension missing here aborts the load.
     */
    private final Map<String, String> glDimToBcmDim = new HashMap<>(16);

    /**
     * Dimension map id to its (source dimension, target dimension) numbers, used to group
     * single-member map rows by their "src|target" key.
     */
    private final Map<Long, Pair<String, String>> singleDimMap = new HashMap<>(16);

    /**
     * Single-member map rows grouped by the "src|target" key built by getSrcAndTargetKey.
     */
    private final Map<String, List<DynamicObject>> singleMemberMap = new HashMap<>(16);

    /**
     * For each "src|target" key of an assistant dimension, every source member number the
     * single-member maps can cover; it feeds the Cartesian expansion and filters members returned
     * by the cash-flow query.
     */
    private final Map<String, Set<String>> allAsstMember = new HashMap<>(16);

    /**
     * Filler member used when a cash-flow row leaves a floating assistant dimension empty, keyed
     * by source dimension number.
     */
    private final Map<String, String> srcDimDefaultTargetMember = new HashMap<>(16);

    /**
     * Cache of successful lookups, keyed by (source member, target dimension) and holding the
     * target member number; failed or ignored lookups are not stored, so they are resolved again
     * on every call.
     */
    private Table<String, String, String> table = HashBasedTable.create();

    /**
     * Assistant dimension numbers collected from the single maps and the source definitions; only
     * these dimensions get candidate member sets.
     */
    private Set<String> asstNums;

    private final SingleMapModel singleMapModel;

    private final DimensionMsgCache dim;

    /**
     * Wildcard used both as a source member meaning any member and as a target member meaning the
     * same number in the target dimension.
     */
    private static final String ALL = "*";

    /**
     * Target member value that marks a source member as excluded; getTargetMember turns it into
     * null.
     */
    private static final String IGNORE = "IGNORE";


    /**
     * Separator inside composite keys such as "src|target" and "dim|member"; it must be escaped as
     * "\\|" whenever a string is split on it.
     */
    private static final String SPLIT = "|";

    /**
     * Read once per provider from the global data-trace switch and passed to the CalculateService
     * so results can carry their trace source.
     */
    private final boolean isOpenTrace;


    /**
     * Keys of the map returned by IntegrationUtil.getSrcOrgProfitCenter.
     */
    private static final String ORGID = "orgid";
    private static final String ORGNUMBER = "orgnumber";
    private static final String COMASSIST = "comassist";

    public GLFormulaDataProvider(IIntegrateContext ctx) {
        super(ctx);
        // preData runs before singleMapModel and dim are assigned, so nothing it calls may use
        // those two fields.
        preData();
        singleMapModel = new SingleMapModel(_ctx);
        dim = new DimensionMsgCache(_ctx.getModel().p1);
        isOpenTrace = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_OPEN_DATATRACE.getNumber());
    }


    /**
     * Order matters: baseEntMap must be filled before initSrcTargetMap, and singleDimMap before
     * single rows are grouped. initAllSrcMember and initTargetDimMemberMap need the finished
     * glDimToBcmDim, singleMemberMap and asstNums.
     */
    private void preData() {
        QFilter filter = new QFilter("scheme", "=", _ctx.getSchema().p1);
        DynamicObject[] baseents = BusinessDataServiceHelper.load("bcm_isbaseentlist", "id,number", new QFilter[]{filter});
        for (DynamicObject ent : baseents) {
            baseEntMap.put(ent.getLong("id"), ent.getString("number"));
        }
        asstNums = IntegrationUtil.getAsstInSingle(_ctx);
        // The set returned for the single maps is extended in place with the dimensions used in
        // source definitions.
        asstNums.addAll(IntegrationUtil.getAsstInSrcDef(_ctx));
        initSrcTargetMap();
        filter = new QFilter("schemeid", "=", _ctx.getSchema().p1);
        DynamicObject[] singles = BusinessDataServiceHelper.load("bcm_issinglemap", "scope,dimmapid,srcmembnumber,targmembnumber,targmembid,issinglemapentry,issinglemapentry.srcdim,issinglemapentry.srcmemnumber,issinglemapentry.srcmembid,issinglemapentry.seq", new QFilter[]{filter});
        for (DynamicObject dot : singles) {
            Long dimmapId = dot.getLong("dimmapid");
            // Every single-map row's dimmapid is looked up in singleDimMap, which initSrcTargetMap
            // filled, to find the key it is grouped under.
            String key = getSrcAndTargetKey(singleDimMap.get(dimmapId).p1, singleDimMap.get(dimmapId).p2);
            singleMemberMap.computeIfAbsent(key, k -> new ArrayList<>(10)).add(dot);
        }
        initAllSrcMember();
        initTargetDimMemberMap();
    }

    /**
     * Builds the composite key, e.g. source "A" and target "B" give "A|B"; a missing target gives
     * "A|null".
     */
    private String getSrcAndTargetKey(String srcDim, String targetDim) {
        return srcDim + SPLIT + targetDim;
    }

    @Override
    protected IDataSet<IRow> doLoadData() {
        // An empty data set is returned when there are no formula groups, before any target
        // mapping is built.
        FormulaDataSet ds = new FormulaDataSet();
        if (_ctx.getFormulaMappedGroup() == null || _ctx.getFormulaMappedGroup().size() == 0) {
            return ds;
        }
        // Target-side lookups for entity, currency, year and period are built here because
        // getGLPeriodNum and the source-organization lookup read them through
        // singleMapModel.getSrc.
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.ENTITY.getNumber()));
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.CURRENCY.getNumber()));
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.YEAR.getNumber()));
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.PERIOD.getNumber()));


        StringBuilder errMsg = new StringBuilder();
        Map<String, Object> srcOrgMap = IntegrationUtil.getSrcOrgProfitCenter(_ctx, singleMapModel);
        Pair<Long, String> srcOrg = Pair.onePair((Long) srcOrgMap.get(ORGID), (String) srcOrgMap.get(ORGNUMBER));
        Map<String, List<String>> comassist = (srcOrgMap.get(COMASSIST) == null) ? new HashMap<>(1) : (Map<String, List<String>>) srcOrgMap.get(COMASSIST);
        StringBuilder sb = new StringBuilder();
        // Joins the common assistant values as "dim|v1,v2|dim2|v3" and drops the trailing
        // separator, e.g. {A=[a1,a2], B=[b1]} gives "A|a1,a2|B|b1" (order follows map iteration);
        // dimensions with null or empty lists are left out.
        comassist.forEach((k, v) -> {
            if (v != null && !v.isEmpty()) {
                sb.append(k).append(SPLIT).append(StringUtils.join(v, ",")).append(SPLIT);
            }
        });
        String comAssistString = sb.toString();
        if (sb.length() > 0) {
            comAssistString = sb.substring(0, sb.length() - 1);
        }
        ICalContext ctx = buildCalContext(srcOrg);
        // A common dimension is set only when at least one assistant dimension had values.
        if (kd.fi.bcm.fel.common.StringUtils.isNotEmpty(comAssistString)) {
            ctx.setCommonDimension(comAssistString);
        }
        CalculateService service = new CalculateService(ctx);
        service.setOpenTrace(isOpenTrace);
        PairList<String, ExpressStatus> resultKey = new PairList();
        // Counts expressions queued since the last flush; a Recorder is used because the counter
        // is changed inside the lambdas.
        Recorder<Integer> i = new Recorder<>(0);

        _ctx.getFormulaMappedGroup().forEach(e -> e.forEach(row -> {
            String formula = row.getExpression();
            // ACCT-type parameters are filled with the context's organization, year and period; an
            // empty result aborts the whole load with the original expression in the message.
            formula = FormulaAnalyze.fillAcctTypeParam(formula, ctx.getOrg(), ctx.getYear(), ctx.getPeriod());
            if (kd.fi.bcm.fel.common.StringUtils.isEmpty(formula)) {
                throw new KDBizException(String.format(ResManager.loadKDString("填充ACCT类型公式参数错误，当前公式：%s", "GLFormulaDataProvider_5", "fi-bcm-business",
                        new Object[0]), row.getExpression()));
            }
            // "@" marks floating assistant dimensions. The parser fills pair.p1 with the
            // placeholders in the formula and pair.p2 with their source dimension numbers, and
            // each of those dimensions must be mapped.
            if (formula.contains("@")) {
                Pair<List<String>, List<String>> pair = Pair.onePair(Lists.newArrayList(), Lists.newArrayList());
                AnalysisFormulaUtil.generateFloatAcctDy(formula, pair);
                List<String> srcDims = pair.p2;
                for (String s : srcDims) {
                    if (!glDimToBcmDim.containsKey(s)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("公式：%1$s，源维度[%2$s]未出现在单维度映射中", "GLFormulaDataProvider_7",
                                "fi-bcm-business", new Object[0]), formula, s));
                    }
                }
                List<Pair<String, List<String>>> formulas;
                // Cash-flow formulas are expanded only to member combinations the GL reports data
                // for, using the book type whose accounttype is '1'. Other formulas are expanded
                // to every combination of mapped members.
                if (formula.toLowerCase(Locale.ENGLISH).startsWith("acctcf")) {
                    String glPeriod = getGLPeriodNum();
                    QFilter bookTypeFilter = new QFilter("accounttype", "=", '1');
                    DynamicObject bookType = BusinessDataServiceHelper.loadSingle("bd_accountbookstype", "id,number", new QFilter[]{bookTypeFilter});
                    formulas = queryExistMemberFormula(formula, srcOrg.p2, glPeriod, bookType.getString("number"));
                } else {
                    List<List<String>> dimValue = new ArrayList<>(10);
                    formulas = generateFloatAcctDy(glDimToBcmDim, formula, allAsstMember, dimValue);
                }
                if (formulas == null || formulas.isEmpty()) {
                    // Returning from the lambda skips just this row when no concrete formula could
                    // be produced.
                    return;
                }
                formulas.forEach(p -> {
                    String key = getFormulaKey(row.getUuid(), p.p2);
                    // A combination whose source members do not all map to a target member is
                    // dropped without being calculated.
                    if (key == null) {
                        return;
                    }
                    ExpressStatus expStatus = service.addCalculateExpress(p.p1);
                    resultKey.addPair(key, expStatus);
                    i.setRecord(i.getRecord() + 1);
                    // After 2000 queued expressions the batch is calculated and both the service
                    // and resultKey are cleared, so pending work stays bounded.
                    if (i.getRecord() >= 2000) {
                        packedResultMap(service, ds, resultKey);
                        i.setRecord(0);
                    }
                });

            } else {
                // A formula without "@" is calculated once and keyed by the row uuid alone.
                ExpressStatus status = service.addCalculateExpress(formula);
                resultKey.add(Pair.onePair(row.getUuid(), status));
                i.setRecord(i.getRecord() + 1);
                if (i.getRecord() >= 2000) {
                    packedResultMap(service, ds, resultKey);
                    i.setRecord(0);
                }
            }

        }));

        // Calculates the last partial batch; a count that is an exact multiple of 2000 has already
        // been flushed inside the loop.
        if (i.getRecord() > 0) {
            packedResultMap(service, ds, resultKey);
        }
        _ctx.putCustomParam("error", errMsg.toString());
        return ds;
    }


    /**
     * Converts one issinglemapentry row into a MappedSourceItem carrying the parent row's scope,
     * so the filters can match source members against it.
     */
    private MappedSourceItem buildSourceMapped(DynamicObject srcEntry, int mainscope) {
        String membNum = srcEntry.getString("srcmemnumber");
        long membId = srcEntry.getLong("srcmembid");
        long dimId = srcEntry.getLong("srcdim");
        int seq = srcEntry.getInt("seq");
        return new MappedSourceItem(membId, membNum, _ctx.getMappedDimItemById(dimId), seq, mainscope, false, false);
    }

    private ICalContext buildCalContext(Pair<Long, String> org) {
        String srcOrg = org.p2;
        // Converts the GL period number into calculation members, e.g. "202403" gives year
        // "FY2024" and period "M_M03", and a "13T" suffix gives "M_M13". The string needs at least
        // four characters.
        String srcPeriod = getGLPeriodNum();
        String srcFy = "FY" + srcPeriod.substring(0, 4);
        srcPeriod = "M_M" + (srcPeriod.substring(4).equals("13T") ? "13" : srcPeriod.substring(4));
        return new CalContext(_ctx.getModel().p2, srcOrg, srcFy, srcPeriod, getScenario(), _ctx.getCurrency().p2);
    }

    private void packedResultMap(CalculateService service, FormulaDataSet ds, PairList<String, ExpressStatus> resultKey) {
        // Calculates every queued expression in one call, then reads each result back through its
        // ExpressStatus.
        service.batchCalculate();
        for (Pair<String, ExpressStatus> key : resultKey) {
            Object value = service.evalExpress(key.p2);
            DataTraceFrom dc = service.getFormulaForTrace(key.p2);
            // Numeric zero results produce no row. Non-numeric non-null values are wrapped in a
            // map under key "-1", and only numeric rows carry a trace source.
            if (value instanceof BigDecimal) {
                if (BigDecimal.ZERO.compareTo((BigDecimal) value) != 0) {
                    FormulaRow row = new FormulaRow(key.p1, value);
                    ds.addRow(row);
                    if (dc != null) {
                        row.setDataTraceFrom(dc);
                    }
                }
            } else if (value != null) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put(String.valueOf(-1), value);
                FormulaRow row = new FormulaRow(key.p1, map);
                ds.addRow(row);
            }
        }
        // Both are cleared so the next batch neither re-evaluates nor re-keys expressions already
        // written to ds.
        service.clear();
        resultKey.clear();
    }

    /**
     * 解析账户公式浮动维度，生成笛卡尔积
     *
     * @param glDimToBcmDim 映射关系 key:srcDim value:targetDim
     * @param acct          公式
     * @return {@link Pair}<{@link String}, {@link List}<{@link String}>> key：新的公式，value：替换后的维度成员
     */
    private List<Pair<String, List<String>>> generateFloatAcctDy(Map<String, String> glDimToBcmDim, String acct, Map<String, Set<String>> dimToMembs
            , List<List<String>> dimValue) {
        // Placeholders (p1) and their source dimensions (p2) share an index, which the code below
        // relies on when pairing combinations with placeholders.
        Pair<List<String>, List<String>> pair = Pair.onePair(Lists.newArrayList(), Lists.newArrayList());
        AnalysisFormulaUtil.generateFloatAcctDy(acct, pair);

        List<String> bcmDimSeq = new ArrayList<>();
        List<Integer> colIndex = new ArrayList<>();
        Map<String, Integer> gldim2DimIndex = Maps.newHashMap();
        // The first source dimension for each target dimension becomes a Cartesian column holding
        // its candidate members. Later source dimensions mapped to the same target reuse that
        // column, so both always get the same member.
        for (String key : pair.p2) {
            String targetDim = glDimToBcmDim.get(key);
            String gl2BcmDim = getSrcAndTargetKey(key, targetDim);
            if (dimToMembs.get(gl2BcmDim) != null) {
                List<String> floatMembs = new ArrayList<>(dimToMembs.get(gl2BcmDim));
                if (!bcmDimSeq.contains(targetDim)) {
                    bcmDimSeq.add(targetDim);
                    // indexOf returns the first position of the source dimension in p2, which is
                    // used as that column's placeholder position.
                    colIndex.add(pair.p2.indexOf(key));
                    dimValue.add(floatMembs);
                } else {
                    gldim2DimIndex.put(key, bcmDimSeq.indexOf(targetDim));
                }
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("公式：%1$s，源维度[%2$s]未配置单维度成员映射。", "GLFormulaDataProvider_8", "fi-bcm-business", new Object[0]), acct, key));
            }
        }
        // With no columns there is nothing to expand, and null makes the caller skip the row.
        if (dimValue.isEmpty()) {
            return null;
        }
        List<List<String>> result = new ArrayList<>();
        // Each list in result is one combination with one member per column, e.g. columns [a1,a2]
        // and [b1] give [a1,b1] and [a2,b1].
        AnalysisFormulaUtil.descartes(dimValue, result, 0, new ArrayList<>());
        List<HashMultimap<String, String>> replaces = Lists.newArrayListWithExpectedSize(10);
        Map<String, Set<String>> assgrpToDimvalueMap = new HashMap<>();
        for (List<String> list : result) {
            for (int i = 0; i < list.size(); i++) {
                assgrpToDimvalueMap.computeIfAbsent(pair.p2.get(colIndex.get(i)), k -> new HashSet<>()).add(list.get(i));
            }
            for (Map.Entry<String, Integer> entry : gldim2DimIndex.entrySet()) {
                for (int i = 0; i < pair.p2.size(); i++) {
                    if (pair.p2.get(i).equals(entry.getKey())) {
                        assgrpToDimvalueMap.computeIfAbsent(pair.p2.get(i), k -> new HashSet<>()).add(list.get(entry.getValue()));
                    }
                }
            }
        }
        Set<String> glDims = new HashSet<>(10);
        List<Pair<String, List<String>>> formulas = new ArrayList<>(10);
        // Maps each placeholder to "srcDim|member|member" for this combination, covering column
        // placeholders and the placeholders that share a column.
        for (List<String> list : result) {
            HashMultimap<String, String> group = HashMultimap.create();
            for (int i = 0; i < list.size(); i++) {
                group.put(pair.p1.get(colIndex.get(i)), String.join(SPLIT, pair.p2.get(colIndex.get(i)), list.get(i)
                        , list.get(i)));
                glDims.add(pair.p1.get(colIndex.get(i)));
            }
            for (Map.Entry<String, Integer> entry : gldim2DimIndex.entrySet()) {
                for (int i = 0; i < pair.p2.size(); i++) {
                    if (pair.p2.get(i).equals(entry.getKey())) {
                        String s = list.get(entry.getValue());
                        group.put(pair.p1.get(i), String.join(SPLIT, pair.p2.get(i), s, s));
                        glDims.add(pair.p1.get(i));
                    }
                }
            }
            replaces.add(group);
        }

        // The expansion is abandoned unless the placeholders that received a value match pair.p1
        // exactly.
        if (pair.p1.size() != glDims.size()) {
            return null;
        }
        for (String s : pair.p1) {
            if (!glDims.contains(s)) {
                return null;
            }
        }

        // Each placeholder is replaced by "srcDim|member", e.g. placeholder P of dimension D with
        // member m1 becomes "D|m1"; the same strings are returned so getFormulaKey can map them.
        for (HashMultimap<String, String> replace : replaces) {
            String realFormula = acct;
            List<String> replaceMember = new ArrayList<>(10);
            for (Map.Entry<String, String> entry : replace.entries()) {
                String[] params = entry.getValue().split("\\" + SPLIT);
                String member = String.join(SPLIT, params[0], params[1]);
                realFormula = realFormula.replace(entry.getKey(), member);
                replaceMember.add(member);
            }
            formulas.add(Pair.onePair(realFormula, replaceMember));
        }
        return formulas;
    }


    /**
     * Appends "|targetDim|targetMember" per "srcDim|member" string, e.g. uuid "u" with "A|a1",
     * where A maps to T and a1 to t1, gives "u|T|t1". One unmappable member makes the whole key
     * null.
     */
    private String getFormulaKey(String uuid, List<String> asstMember) {
        StringBuilder sb = new StringBuilder(uuid);
        for (String s : asstMember) {
            String[] srcInfo = s.split("\\" + SPLIT);
            String srcDim = srcInfo[0];
            String srcMember = srcInfo[1];
            String targetDim = glDimToBcmDim.get(srcDim);
            String key = getSrcAndTargetKey(srcDim, targetDim);
            List<DynamicObject> memberMapping = singleMemberMap.get(key);
            String targetMember = getTargetMember(srcMember, memberMapping, targetDim);
            if (targetMember == null) {
                return null;
            }
            sb.append('|').append(targetDim).append('|').append(targetMember);
        }
        return sb.toString();
    }

    private void initSrcTargetMap() {
        QFilter filter = new QFilter("scheme", "=", _ctx.getSchema().p1);
        filter.and("mappedtype", "=", "1");
        // Only dimension maps of mapped type "1" in the scheme are read, and only the first source
        // and first target entry of each is used.
        DynamicObject[] dimMap = BusinessDataServiceHelper.load("bcm_isdimmap", "id,isdimmapsrcentry.srcdimension, isdimmaptargentry.tagdimension", new QFilter[]{filter});
        for (DynamicObject dot : dimMap) {
            long dimmapId = dot.getLong("id");
            long srcDimId = dot.getDynamicObjectCollection("isdimmapsrcentry").get(0).getLong("srcdimension_id");
            String srcDimNum = baseEntMap.get(srcDimId);
            // Maps whose source dimension is not in the base list are skipped, so their dimension
            // never appears in glDimToBcmDim.
            if (srcDimNum == null) {
                continue;
            }
            long targetDimId = dot.getDynamicObjectCollection("isdimmaptargentry").get(0).getLong("tagdimension_id");
            String targetDimNum = MemberReader.getDimensionNumById(targetDimId);
            glDimToBcmDim.put(srcDimNum, targetDimNum);
            singleDimMap.put(dimmapId, Pair.onePair(srcDimNum, targetDimNum));
        }
    }

    private void initAllSrcMember() {
        // Candidate member sets are computed only for assistant dimensions that have single-member
        // map rows; floating formulas on other mapped dimensions later fail in
        // generateFloatAcctDy.
        glDimToBcmDim.forEach((k, v) -> {
            String key = getSrcAndTargetKey(k, v);
            if (asstNums.contains(k) && singleMemberMap.get(key) != null) {
                Set<String> allMember = getAllSrcMember(singleMemberMap.get(key), v);
                allAsstMember.put(key, allMember);
            }
        });
    }

    /**
     * Builds the GL period number as year plus period. A mapped year uses the first four
     * characters of its source number, and the wildcard fallback strips two leading characters
     * from the context year (e.g. "FY2024" to "2024"). A mapped period uses its source number from
     * index 4, and the wildcard fallback strips three (e.g. "M_M03" to "03").
     */
    private String getGLPeriodNum() {
        String srcYear;
        String srcPeriod;
        Pair<Long, String> fyPair = singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(), _ctx.getFy().p2);
        // With neither an exact nor a wildcard year mapping the load is rejected; the same rule
        // applies to the period below.
        if (fyPair == null) {
            if (singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(), ALL) == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("集成选择的财年[%s]没有维护在维度成员映射中", "GLFormulaDataProvider_0", "fi-bcm-business", new Object[0]), _ctx.getFy().p2));
            } else {
                srcYear = _ctx.getFy().p2.substring(2);
            }
        } else {
            srcYear = fyPair.p2.substring(0, 4);
        }
        Pair<Long, String> periodPair = singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(), _ctx.getPeriod().p2);
        if (periodPair == null) {
            if (singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(), ALL) == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("集成选择的期间[%s]没有维护在维度成员映射中", "GLFormulaDataProvider_1", "fi-bcm-business", new Object[0]), _ctx.getPeriod().p2));
            } else {
                srcPeriod = _ctx.getPeriod().p2.substring(3);
            }
        } else {
            srcPeriod = periodPair.p2.substring(4);
        }
        return srcYear + srcPeriod;
    }


    /**
     * Resolves the source organization number through the entity mapping, falling back to the
     * target number itself under a wildcard mapping. The organization must exist in bos_org, and
     * it is rejected when it equals the source member mapped to IGNORE.
     */
    private Pair<Long, String> getSrcOrg() {
        String srcOrg;
        Pair<Long, String> orgPair = singleMapModel.getSrc(DimTypesEnum.ENTITY.getNumber(), _ctx.getOrg().p2);
        if (orgPair == null) {
            if (singleMapModel.getSrc(DimTypesEnum.ENTITY.getNumber(), ALL) == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("集成选择的组织[%s]没有维护在维度成员映射中", "GLFormulaDataProvider_2", "fi-bcm-business", new Object[0]), _ctx.getOrg().p2));
            } else {
                srcOrg = _ctx.getOrg().p2;
            }
        } else {
            srcOrg = orgPair.p2;
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bos_org", "id", new QFilter[]{new QFilter("number", "=", srcOrg)});
        if (org != null) {
            Pair<Long, String> ignorePair = singleMapModel.getSrc(DimTypesEnum.ENTITY.getNumber(), IGNORE);
            if (ignorePair != null) {
                String ignoreOrg = ignorePair.p2;
                if (ignoreOrg.equals(srcOrg)) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("集成选择的组织[%s]映射目标为IGNORE，无需集成", "GLFormulaDataProvider_3", "fi-bcm-business", new Object[0]), _ctx.getOrg().p2));
                }
            }
            return Pair.onePair(org.getLong("id"), srcOrg);
        }
        throw new KDBizException(String.format(ResManager.loadKDString("未查询到集成选择的组织[%s]对应的源组织", "GLFormulaDataProvider_4", "fi-bcm-business", new Object[0]), _ctx.getOrg().p2));
    }


    private String getScenario() {
        // Starts from the scenario custom parameter and is overwritten by the first default value
        // of any target default whose dimension is Scenario; if several match, the last one
        // visited wins.
        Recorder<String> scenario = new Recorder<>(((Pair<Long, String>) _ctx.getCustomParam("scene")).p2);
        _ctx.getTargetDefaultValsMap().forEach((key, value) -> {
            String dimNum = value.getDimItem().getNumber();
            if ("Scenario".equals(dimNum)) {
                scenario.setRecord(((MappedDefaultVal) value.getDefVals().get(0)).getNumber());
            }

        });
        return scenario.getRecord();
    }


    private List<Pair<String, List<String>>> queryExistMemberFormula(String formula, String srcOrg, String glPeriod, String bookTypeNum) {
        List<Pair<String, List<String>>> result = new ArrayList<>(10);
        // Each function call in the formula is queried separately. Parameter 0 is the
        // organization, 1 the book type, 2 the account, 3 the amount type and 6 the currency;
        // empty organization and book type fall back to the given defaults.
        List<FunctionExpr> exprs = FormulaAnalyze.analyticFun(formula);
        if (exprs.isEmpty()) {
            return result;
        }
        Set<Map<String, String>> existDataMembers = new HashSet<>(16);
        for (FunctionExpr expr : exprs) {
            List<Object> parameters = expr.getParameters();
            String account = parameters.get(2).toString().replaceAll("\"", "");
            // Calls whose account has no floating dimension add no combinations.
            if (!account.contains("@")) {
                continue;
            }

            String org = parameters.get(0).toString().replaceAll("\"", "");
            String bookType = parameters.get(1).toString().replaceAll("\"", "");
            String currency = parameters.get(6).toString().replaceAll("\"", "");
            CashflowQueryParamApi param = new CashflowQueryParamApi();
            param.setOrgNumber(kd.fi.bcm.fel.common.StringUtils.isNotEmpty(org) ? org : srcOrg);
            param.setPeriodNumber(glPeriod);
            // Amount type "LG" selects the year amount; any other value selects the period amount.
            param.addSelector("LG".equals(parameters.get(3).toString().replaceAll("\"", "")) ? "yearamount" : "amount");
            param.setBookTypeNumber(kd.fi.bcm.fel.common.StringUtils.isNotEmpty(bookType) ? bookType : bookTypeNum);
            param.setCurrencyNumber(currency);
            // The account reads "cfitem|dim|member|dim|member...". Position 0 is the cash-flow
            // item, followed by dimension/member pairs, where "@" leaves the dimension open and
            // groups by it, e.g. "X|D1|@|D2|m2" floats D1 and fixes D2 to m2.
            String[] subjectValues = account.split("\\|");
            List<String> replaceDim = new ArrayList<>(10);
            for (int i = 1; i < subjectValues.length; i += 2) {
                String member = subjectValues[i + 1];
                if ("@".equals(member)) {
                    //维度存在且维度未指定成员的情况
                    replaceDim.add(subjectValues[i]);
                    param.setAssgrp(subjectValues[i], "");
                } else {
                    //维度存在且维度指定了单维度加载的成员
                    param.setAssgrp(subjectValues[i], member);
                }
                param.addGroupBy(subjectValues[i]);
            }
            param.addGroupBy("cfitem.number");
            param.setCfitemNumbers(new String[]{subjectValues[0]});
            Map<String, Object> amounts = GlServiceHelper.getCashFlowAmount(param);
            log.info("GLFormulaDataProvider param:" + param);
            log.info("GLFormulaDataProvider result:" + amounts);
            // Rows are read only when the service reports success; a failed call adds nothing for
            // that function.
            if ((Boolean) amounts.get("getSuccess")) {
                String data = amounts.get("getData").toString();
                try {
                    List<Map<String, Object>> members = JSONUtils.cast(data, List.class);
                    members.forEach(m -> {
                        if (m.get("assgrp") != null) {
                            Map<String, String> asstValue = new HashMap<>(16);
                            ((Map<String, Map>) m.get("assgrp")).forEach((k, v) -> {
                                // Only floating dimensions are collected. An empty value takes the
                                // dimension's default filler member, and a returned number is kept
                                // only if the single-member maps cover it.
                                if (replaceDim.contains(k)) {
                                    if (v == null) {
                                        //维度未填充情况
                                        if (srcDimDefaultTargetMember.get(k) != null) {
                                            asstValue.put(k, srcDimDefaultTargetMember.get(k));
                                        }
                                    } else {
                                        String number = (String) v.get("number");
                                        String key = getSrcAndTargetKey(k, glDimToBcmDim.get(k));
                                        if (allAsstMember.get(key) != null && allAsstMember.get(key).contains(number)) {
                                            asstValue.put(k, (String) v.get("number"));
                                        }
                                    }
                                }
                            });
                            // A row counts only when every floating dimension got a value. The set
                            // removes duplicates across rows and function calls.
                            if (asstValue.size() == replaceDim.size()) {
                                existDataMembers.add(asstValue);
                            }
                        }
                    });
                } catch (IOException e) {
                    throw new KDBizException(String.format("cast [%s] to Map error", data));
                }
            }
        }
        // Replaces "dim|@" with "dim|member" throughout the whole formula, so every function call
        // using that dimension gets the same member.
        existDataMembers.forEach(map -> {
            String realFormula = formula;
            List<String> replaceMember = new ArrayList<>(10);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String member = String.join(SPLIT, entry.getKey(), entry.getValue());
                String regex = String.join(SPLIT, entry.getKey(), "@");
                realFormula = realFormula.replace(regex, member);
                replaceMember.add(member);
            }
            result.add(Pair.onePair(realFormula, replaceMember));
        });
        return result;
    }

    private String getTargetMember(String srcMember, List<DynamicObject> isSingleMap, String targetDim) {
        // Empty source members never map. Cached hits return immediately, and misses are not
        // cached.
        if (kd.fi.bcm.fel.common.StringUtils.isEmpty(srcMember)) {
            return null;
        }
        if (table.contains(srcMember, targetDim)) {
            return table.get(srcMember, targetDim);
        }
        Map<Integer, String> tempTargetMap = new HashMap<>(16);
        // Each single-map row's entries are merged into one source item, and the row gets a
        // priority from its scope. An EQUALS row on "*" ranks LOW and other EQUALS rows HIGH;
        // RANGE, INCLUDE and LIKE have their own ranks, and unknown scopes get 0.
        for (DynamicObject isObject : isSingleMap) {
            int scope = isObject.getInt("scope");
            MappedSourceItem sourceItem = null;
            for (DynamicObject srcDyn : isObject.getDynamicObjectCollection("issinglemapentry")) {
                if (sourceItem == null) {
                    sourceItem = buildSourceMapped(srcDyn, scope);
                } else {
                    MappedSourceItem mappedRelationItem = buildSourceMapped(srcDyn, scope);
                    sourceItem.mergeSourceItem(mappedRelationItem);
                }
            }
            int isPriority = 0;
            if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.EQUALS) {
                isPriority = sourceItem != null && ALL.equals(sourceItem.getNumber()) ? ValueItemPriorityEnum.LOW.getValue()
                        : ValueItemPriorityEnum.HIGH.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.RANGE) {
                isPriority = ValueItemPriorityEnum.BETWEEN.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.INCLUDE) {
                isPriority = ValueItemPriorityEnum.IN.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.LIKE) {
                isPriority = ValueItemPriorityEnum.LIKE.getValue();
            }
            // Within one priority the first matching row in list order wins; later rows of the
            // same priority are not even matched.
            if (tempTargetMap.get(isPriority) != null) {
                continue;
            }
            if (sourceItem == null || ALL.equals(sourceItem.getNumber())
                    || FilterFactory.getFilter(sourceItem, _ctx).isMatched(sourceItem, srcMember, _ctx)) {
                String targetMemNum = isObject.getString("targmembnumber");
                // A wildcard target takes the target member with the same number ignoring case, or
                // "" when none exists; IGNORE is kept as a marker.
                if (IGNORE.equalsIgnoreCase(targetMemNum)) {
                    tempTargetMap.put(isPriority, IGNORE);
                } else if (ALL.equals(targetMemNum)) {
                    IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(_ctx.getModel().p2, targetDim, srcMember);
                    if (m != null) {
                        tempTargetMap.put(isPriority, m.getNumber());
                    } else {
                        tempTargetMap.put(isPriority, "");
                    }
                } else {
                    tempTargetMap.put(isPriority, targetMemNum);
                }
            }
        }
        String result = null;
        if (tempTargetMap.size() > 0) {
            // The highest priority key wins. If it holds "" or IGNORE, the result is null even
            // when a lower priority matched a real member.
            String targetNumber = tempTargetMap.entrySet().stream().max(Map.Entry.comparingByKey()).get().getValue();
            if (!"".equals(targetNumber) && !IGNORE.equals(targetNumber)) {
                result = targetNumber;
                table.put(srcMember, targetDim, result);
            }
        }
        return result;
    }

    /**
     * 获取所有满足单维度映射的源成员
     *
     * @param members   单维度映射
     * @param targetDim 目标维度
     * @return {@link Set}<{@link String}>
     */
    private Set<String> getAllSrcMember(List<DynamicObject> members, String targetDim) {
        Set<String> allMembers = new HashSet<>(10);
        // Candidate numbers are drawn from the target dimension's members and tested against each
        // row's source filter.
        Collection<IDNumberTreeNode> allNode = MemberReader.getAllNodeByDimNum(targetDim, _ctx.getModel().p2);
        for (DynamicObject isObject : members) {
            int scope = isObject.getInt("scope");
            MappedSourceItem sourceItem = null;
            for (DynamicObject srcDyn : isObject.getDynamicObjectCollection("issinglemapentry")) {
                if (sourceItem == null) {
                    sourceItem = buildSourceMapped(srcDyn, scope);
                } else {
                    MappedSourceItem mappedRelationItem = buildSourceMapped(srcDyn, scope);
                    sourceItem.mergeSourceItem(mappedRelationItem);
                }
            }
            // Rows without any source entry contribute nothing here, whereas getTargetMember
            // treats them as matching everything.
            if (sourceItem == null) {
                continue;
            }
            String number = sourceItem.getNumber();
            // An EQUALS row on "*" adds every member number of the dimension. Other EQUALS rows
            // add their own number even if the dimension has no member with that number, and the
            // remaining scopes add the members their filter accepts.
            if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.EQUALS) {
                if (ALL.equals(sourceItem.getNumber())) {
                    allNode.forEach(node -> allMembers.add(node.getNumber()));
                } else {
                    allMembers.add(number);
                }
            } else {
                for (IDNumberTreeNode node : allNode) {
                    if (FilterFactory.getFilter(sourceItem, _ctx).isMatched(sourceItem, node.getNumber(), _ctx)) {
                        allMembers.add(node.getNumber());
                    }
                }
            }
        }
        return allMembers;
    }

    /**
     * 初始化目标维度成员的填充默认值
     */
    private void initTargetDimMemberMap() {
        MemberReader.getDimensionShortNumber2NumberMap(_ctx.getModel().p2);
        QFilter filter = new QFilter("model", "=", _ctx.getModel().p1);
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension",
                "id,number,shortnumber", new QFilter[]{filter});
        // Dimension number to short number for the model, used to build filler names such as "AB"
        // giving "ABNone".
        Map<String, String> number2Short = new HashMap<>();
        dims.forEach(e -> {
            String s = number2Short.put(e.getString("number"), e.getString("shortnumber"));
        });
        // Uses only the single-map assistant dimensions, not the field that also includes
        // source-definition dimensions, and compares them case-insensitively.
        Set<String> asstNums = IntegrationUtil.getAsstInSingle(_ctx);
        glDimToBcmDim.forEach((src, target) -> {
            if (asstNums.stream().anyMatch(p -> p.equalsIgnoreCase(src))) {
                // The InternalCompany target uses "ICNone"; every other target uses its short
                // number followed by "None".
                if (target.equals("InternalCompany")) {
                    srcDimDefaultTargetMember.put(src, "ICNone");
                } else {
                    srcDimDefaultTargetMember.put(src, number2Short.get(target) + "None");
                }
            }
        });
    }
}
