/*
 * Converts cube cells from a source currency into the context's target currency for one model.
 * doConvert runs one OLAP query whose filters come from the context scopes, the account lookup and
 * the change-type, process and audit-trail hooks. It then loads account exchange and change-type
 * change-way settings into the context. Each row is then either converted directly, or turned into
 * equations that a second query and a CalculateEngine evaluate. Results go to the context as save
 * pairs keyed by cross-dimension members, and failures are gathered as messages. _metadata is set
 * only after a non-empty first query, and the equation steps read column positions from it.
 */
package kd.fi.bcm.business.convert.convertor;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.business.convert.ConvertService;
import kd.fi.bcm.business.convert.convertor.calculate.CalculateEngine;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.factor.CvtEquation;
import kd.fi.bcm.business.convert.factor.CvtFactor;
import kd.fi.bcm.business.convert.factor.CvtFactorExpress;
import kd.fi.bcm.business.convert.factor.CvtFactorParser;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.exception.CvtExchangeException;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.IMDResultSet;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MDResultSetMetaData;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.CvtFactorEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;

public abstract class AbstractConvertor implements IConvertor {

    /**
     * Shared conversion context: supplies model, dimensions, scopes, currencies and rate models,
     * and receives every converted value through addSaveValPair.
     */
    protected ICvtContext _ctx;

    protected WatchLogger log = BcmLogFactory.getWatchLogInstance(this.getClass());

    /**
     * Filled row by row in prepareHandleSpecialBizCvtLogic and read in execSpecialBizCvtLogic;
     * this class never clears it.
     */
    protected List<CvtEquation> equations = new ArrayList<>(10);

    /**
     * Column layout of the first query result, assigned in doConvert only when rows came back; its
     * column indexes place factor params by dimension name.
     */
    protected MDResultSetMetaData _metadata;

    /**
     * A set, so identical conversion error messages collapse into one; doConvert returns this same
     * instance.
     */
    protected Set<String> errorMsgs = new HashSet<>(16);

    /**
     * Overwritten on every handleAcctFilter call: true when that lookup matched at least one
     * account number.
     */
    protected boolean hasExistFilterAccts = false;

    /**
     * Dimension-to-member map rewritten by getDimParams for each row, so after a loop it holds the
     * last row's members.
     */
    protected Map<String, String> dimAndMemb = new HashMap<String, String>(16);

    public AbstractConvertor(ICvtContext ctx) {
        this._ctx = ctx;
    }

    @Override
    public void beforeConvert() {

    }

    /**
     * An empty member list on any filter would match nothing, so an empty MDResultSet is returned
     * without calling the OLAP service.
     */
    protected IMDResultSet doQuery() {
        SQLBuilder sql = buildSQL(true);
        return checkHasAcctFilter(sql) ? OlapServiceHelper.queryData(sql) : new MDResultSet();
    }

    protected SQLBuilder buildSQL(boolean isIncludeNull) {
        boolean isTrue = true;
        boolean isFalse = false;
        SQLBuilder sql = new SQLBuilder(_ctx.getModelVo().number);
        sql.addSelectField(_ctx.getSelectDimKes());
        sql.addMeasures(_ctx.getMeasures());
        // When a convert audit trail is configured, the scope's own audit-trail filter is dropped
        // and the handleAuditTrailFilter members are used instead.
        boolean hasConvertAudittrial = _ctx.getConvertAudittrial() != null;
        // A Recorder is used because the lambda below cannot assign a local variable; it notes
        // whether any scope targets the account dimension.
        Recorder<Boolean> hasAcctFilter = new Recorder<>(isFalse);
        _ctx.getScopes().iterator().forEachRemaining(e -> {
            if (e.p1.equals(PresetConstant.AUDITTRIAL_DIM)) {
                if (!hasConvertAudittrial) {
                    sql.addFilter(e.p1, e.p2);
                }
            } else if (e.p1.equals(PresetConstant.PROCESS_DIM)) {
                // process filter is added by handleProcessFilter
            } else if (e.p1.equals(PresetConstant.ACCOUNT_DIM)) {
                // Scope accounts are narrowed through handleAcctFilter, so only accounts passing
                // its leaf, exchange, type and storage conditions stay.
                sql.addFilter(e.p1, handleAcctFilter(e.p2));
                hasAcctFilter.setRecord(isTrue);
            } else {
                sql.addFilter(e.p1, e.p2);
            }
        });
        String[] auditTrailFilters = handleAuditTrailFilter();
        if (hasConvertAudittrial && auditTrailFilters != null) {
            sql.addFilter(PresetConstant.AUDITTRIAL_DIM, auditTrailFilters);
        }
        // With no account scope, handleAcctFilter is called with no numbers and returns every
        // model account meeting its other conditions.
        if (!hasAcctFilter.getRecord()) {
            sql.addFilter(PresetConstant.ACCOUNT_DIM, handleAcctFilter());
        }
        // The change-type filter is applied only when the model actually has a change-type
        // dimension.
        if (MemberReader.isExistChangeTypeDimension(_ctx.getModelVo().number))
            handleChangeTypeFilter(sql);
        handleProcessFilter(sql);
        handleUserDefinedFilter(sql);
        sql.setIncludeNull(isIncludeNull);
        sql.setOnlyNumber(isTrue);
        return sql;
    }

    protected void handleUserDefinedFilter(SQLBuilder sql) {

    }

    /**
     * Checks every filter, not only the account one: the result is false when any filter has a
     * null or empty member array. The return inside the lambda only ends that element; later
     * filters cannot set the flag back to true. For example, filters Entity={E1} and Account={}
     * give false.
     */
    protected boolean checkHasAcctFilter(SQLBuilder sql) {
        boolean isTrue = true;
        boolean isFalse = false;
        Recorder<Boolean> r = new Recorder<>(isTrue);
        sql.getFilters().forEach(f -> {
            if (f.p2 == null || f.p2.length == 0) {
                r.setRecord(isFalse);
                return;
            }
        });
        return r.getRecord();
    }

    private void handleChangeTypeFilter(SQLBuilder sql) {
        // A null result leaves any scope change-type filter untouched; an empty array replaces it
        // and then blocks the query through checkHasAcctFilter.
        String[] filters = getExchangeTypeFilter();
        if (filters != null) {
            sql.replaceOrAddFilter(PresetConstant.CHANGETYPE_DIM, filters);
        }
    }

    private void handleProcessFilter(SQLBuilder sql) {
        String[] filters = getProcessFilters();
        if (filters != null && filters.length > 0) {
            sql.addFilter(PresetConstant.PROCESS_DIM, filters);
        }
    }

    /**
     * Default process filter is the single process member held by the context.
     */
    protected String[] getProcessFilters() {
        return new String[] { _ctx.getProcess() };
    }

    /**
     * When the report carries a change-type scope and an exchange filter exists, only members in
     * both are kept. For example, report {A,B} and filter {B,C} give {B}. Disjoint sets give an
     * empty array, which makes doQuery skip the query. Otherwise the exchange filter is returned
     * as is, possibly null.
     */
    protected String[] getExchangeTypeFilter() {
        String[] exchangeTypeFilter = _ctx.getExchangeTypeFilter();
        // The report's change-type scope is stored in the context under "scopes_" plus the
        // dimension name.
        Pair<String,String[]> changeTypesOnRpt = (Pair<String,String[]>) _ctx.get("scopes_" + PresetConstant.CHANGETYPE_DIM);
        if (changeTypesOnRpt != null && exchangeTypeFilter != null) {
            List<String> resultChangeType = new ArrayList<>(10);
            resultChangeType.addAll(Arrays.asList(changeTypesOnRpt.p2));
            resultChangeType.retainAll(Arrays.asList(exchangeTypeFilter));
            return resultChangeType.isEmpty() ? new String[] {} : resultChangeType.toArray(new String[] {});
        }
        return exchangeTypeFilter;
    }

    @Override
    public Set<String> doConvert() {
        // An empty result skips all work and returns the error set unchanged, usually empty.
        IMDResultSet rs = doQuery();
        if (rs.getFetchSize() > 0) {
            _metadata = rs.getMetaData();
            // Exchange and change-way settings are cached before any row is converted, and both
            // conversion paths run after this step.
            collect2Cache(rs);
            if (!willGoBizConvertLogic()) {
                normalBizCvtLogic(rs);
            } else {
                doSpecialBizCvtLogic(rs);
            }
        }

        return errorMsgs;
    }

    /**
     * Copies the conversion scope into a check context: source currency, the exchange-type filter
     * when non-empty, and accounts from the "checking_ctx_acct" entry narrowed by
     * handleAcctFilter. That entry must be present, since its p2 is read directly.
     */
    private void initCheckContextScope(ICheckContext ctx) {
        ctx.addScope(PresetConstant.CURRENCY_DIM,
                Pair.onePair(PresetConstant.CURRENCY_DIM, new String[] { _ctx.getSrcCurrencyVo().number }));
        String[] exchangeType = getExchangeTypeFilter();
        if (exchangeType != null && exchangeType.length > 0) {
            ctx.addScope(PresetConstant.CHANGETYPE_DIM, Pair.onePair(PresetConstant.CHANGETYPE_DIM, exchangeType));
        }
        Pair<String, String[]> acctScope = (Pair<String, String[]>) _ctx.get("checking_ctx_acct");
        String[] acctNums = handleAcctFilter(acctScope.p2);
        ctx.addScope(PresetConstant.ACCOUNT_DIM, Pair.onePair(PresetConstant.ACCOUNT_DIM, acctNums));
    }

    /**
     * Two phases: equations are gathered from every row first, then all are evaluated against a
     * single second query.
     */
    private void doSpecialBizCvtLogic(IMDResultSet rs) {
        prepareHandleSpecialBizCvtLogic(rs);
        execSpecialBizCvtLogic();
    }

    /**
     * When true, collect2Cache does nothing and handleAcctFilter drops its leaf-only and
     * exchange-not-NONE conditions.
     */
    protected boolean isGenerateLogic() {
        return false;
    }

    /**
     * Converts row by row. Rows already in the target currency are skipped. A null cell saves a
     * null under the target key, and a non-numeric cell is copied unchanged. A numeric cell is
     * kept as is for change way NONE and otherwise converted. A CvtExchangeException is recorded,
     * and that row then saves nothing.
     */
    private void normalBizCvtLogic(IMDResultSet rs) {
        String measureField = getMeasureField();
        List<String> filterDimKeys = getFilterFields();
        Object originalVal = null;
        BigDecimal cvtVal = null;
        // Holds just the context's target currency number, so the inner loop runs at most once per
        // row.
        Set<String> cvt2Currency = Sets.newHashSet(_ctx.getCvtCurrencyVo().number);
        rs.beforeFirst();
        while (rs.next()) {
            // Numeric cells are read as BigDecimal; anything else, such as text, keeps its
            // original object.
            originalVal = rs.getOriginalValue(measureField) instanceof Number ? rs.getBigDecimal(measureField)
                    : rs.getOriginalValue(measureField);
            for (String cvtCurr : cvt2Currency) {
                if (cvtCurr.equals(rs.getRow().getString(PresetConstant.CURRENCY_DIM))) {
                    continue;
                }
                if (originalVal == null) {
                    _ctx.addSaveValPair(Pair.onePair(getFilterFieldVals(filterDimKeys, rs, cvtCurr), null));
                    continue;
                }
                if (originalVal instanceof BigDecimal) {
                    try {
                        if (isNoneOfChangeWay(rs)) {
                            cvtVal = (BigDecimal) originalVal;
                        } else {
                            cvtVal = convertValue((BigDecimal) originalVal, cvtCurr, rs);
                        }
                    } catch (CvtExchangeException e) {
                        errorMsgs.add(e.getMessage());
                        continue;
                    }
                    _ctx.addSaveValPair(Pair.onePair(getFilterFieldVals(filterDimKeys, rs, cvtCurr), cvtVal));
                } else {
                    _ctx.addSaveValPair(Pair.onePair(getFilterFieldVals(filterDimKeys, rs, cvtCurr), originalVal));
                }
            }

        }
    }

    /**
     * Investment-elimination conversion uses the context's "cvtPath" rate path when one is stored;
     * every other case uses ConvertUtil.convert with the row's account and change type.
     */
    protected BigDecimal convertValue(BigDecimal originalVal, String cvtCurrency, IMDResultSet rs) {
        if (_ctx.isConvert4InvElim()) {
            Pair<String, Map<String, Pair<Long, String>>> path = (Pair<String, Map<String, Pair<Long, String>>>) _ctx
                    .get("cvtPath");
            if (path != null) {
                return ConvertUtil.convertByPathRate(originalVal, _ctx, path, cvtCurrency,
                        rs.getString(PresetConstant.ACCOUNT_DIM), rs.getString(PresetConstant.CHANGETYPE_DIM), true,
                        rs.getRow());
            } else {
                return ConvertUtil.convert(originalVal, _ctx, cvtCurrency, rs.getString(PresetConstant.ACCOUNT_DIM),
                        rs.getString(PresetConstant.CHANGETYPE_DIM), true, rs.getRow());
            }
        }
        return ConvertUtil.convert(originalVal, _ctx, cvtCurrency, rs.getString(PresetConstant.ACCOUNT_DIM),
                rs.getString(PresetConstant.CHANGETYPE_DIM), true, rs.getRow());
    }

    /**
     * With a change-type dimension, the member "BOP" is still converted even when its change way
     * is NONE; without that dimension only the change way decides.
     */
    protected boolean isNoneOfChangeWay(IMDResultSet rs) {
        ChangewayEnum cw = _ctx.getChangeWayOfChangeType(rs.getString(PresetConstant.CHANGETYPE_DIM));
        if (MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(_ctx.getModelVo().id)))
            return ChangewayEnum.NONE == cw && !"BOP".equals(rs.getString(PresetConstant.CHANGETYPE_DIM));
        else
            return ChangewayEnum.NONE == cw;
    }

    @Override
    public void afterConvert() {
    }

    /**
     * Merges the params of all right-hand factors into per-position member filters and queries the
     * cube once. The result is cached and snapshotted into a key/value map, and the equations are
     * evaluated against it. When no factors exist, kvMap stays empty and calculateEquation saves
     * nothing, not even null results.
     */
    protected void execSpecialBizCvtLogic() {
        if (equations.isEmpty()) {
            return;
        }
        HashMultimap<Integer, String> filters = collectQueryFilter();
        Map<String, Object> kvMap = new HashMap<String, Object>(16);
        if (!filters.isEmpty()) {

            SQLBuilder sql = new SQLBuilder(_ctx.getModelVo().number);
            sql.addSelectField(_ctx.getSelectDimKes());
            sql.addMeasures(_ctx.getMeasures());

            filters.asMap().forEach((key, value) -> {
                // A filter position is turned back into a dimension name through _metadata, so
                // factor params must follow the first query's column order.
                sql.addFilter(getDimKey(key), value.toArray(new String[] {}));
            });
            IMDResultSet rs = OlapServiceHelper.queryData(sql);
            collect2Cache(rs);
            kvMap = kvSnapshot(rs);

        }
        calculateEquation(kvMap);
    }

    /**
     * Evaluates each equation in list order. crrFormula tells the engine's resolver whose factors
     * to read. notNull is reset before each equation, and the resolver sets it when a cell lookup
     * finds a value.
     */
    private void calculateEquation(Map<String, Object> kvMap) {
        boolean isFalse = false;
        Recorder<CvtFactorExpress> crrFormula = new Recorder<>(null);
        Recorder<Boolean> notNull = new Recorder<>(isFalse);
        CalculateEngine engine = getCalculateEngine(kvMap, crrFormula, notNull);
        if (engine == null) {
            return;
        }
        List<Integer> crossDimsIndexList = getCrossDimsIndexList();
        String[] selectDims = _ctx.getSelectDimKes();
        // Stays -1 when the process dimension is not selected, and then crossDimVals renames no
        // process member.
        int bp_index = -1;
        for (int i = 0; i < selectDims.length; i++) {
            if (PresetConstant.PROCESS_DIM.equals(selectDims[i])) {
                bp_index = i;
                break;
            }
        }
        // A final copy is needed because the lambda cannot capture the reassigned bp_index.
        int bp_index2 = bp_index;
        equations.forEach(f -> {
            CvtFactorExpress express = f.getRightEquation();
            BigDecimal val = null;
            notNull.setRecord(isFalse);
            try {
                if (express != null) {
                    crrFormula.setRecord(express);
                    val = engine.calculate(express.getFormula());
                } else {
                    val = null;
                }
                // The save key is the left side's members at the cross-dimension positions; a
                // missing right side saves null, which clears that cell.
                addSaveValPair(Pair.onePair(crossDimVals(f.getLeftEquation().getParams(), crossDimsIndexList, bp_index2), val));
            } catch (Exception e) {
                errorMsgs.add(e.getMessage());
            }
        });
    }

    /**
     * Returns null on an empty kvMap, which stops calculateEquation. The resolver maps the factor
     * names Rate and PreRate to current and previous rate lookups. Both read currency, account and
     * change type from the factor params at their _metadata column positions. Any other name joins
     * its params with "|" and reads kvMap, giving ZERO when absent; for example, params
     * [E1,A1,CNY] look up "E1|A1|CNY".
     */
    protected CalculateEngine getCalculateEngine(Map<String, Object> kvMap, Recorder<CvtFactorExpress> crrFormula,
            Recorder<Boolean> recorder) {
        boolean isTrue = true;
        if (kvMap.isEmpty()) {
            return null;
        }
        Pair<String, Map<String, Pair<Long, String>>> path = (Pair<String, Map<String, Pair<Long, String>>>) _ctx
                .get("cvtPath");
        CalculateEngine engine = CalculateEngine.engine(name -> {
            if (CvtFactorEnum.Rate.name().equals(name)) {
                String[] params = crrFormula.getRecord().getFactors().get(name).getParams();
                // For investment elimination with a stored path, the path rate to the target
                // currency is used; the last argument is true for Rate and false for PreRate.
                if (_ctx.isConvert4InvElim() && path != null) {
                    return ConvertUtil.getConvertPathRate(_ctx, path, _ctx.getCvtCurrencyVo().number,
                            params[_metadata.getColIndex(PresetConstant.ACCOUNT_DIM)], params[_metadata.getColIndex(PresetConstant.CHANGETYPE_DIM)], true);
                }
                return ConvertUtil.getRate(_ctx,
                        _ctx.getRateModel(params[_metadata.getColIndex(PresetConstant.CURRENCY_DIM)]),
                        params[_metadata.getColIndex(PresetConstant.ACCOUNT_DIM)],
                        params[_metadata.getColIndex(PresetConstant.CHANGETYPE_DIM)], null);
            }
            if (CvtFactorEnum.PreRate.name().equals(name)) {
                String[] params = crrFormula.getRecord().getFactors().get(name).getParams();
                if (_ctx.isConvert4InvElim() && path != null) {
                    return ConvertUtil.getConvertPathRate(_ctx, path, _ctx.getCvtCurrencyVo().number,
                            params[_metadata.getColIndex(PresetConstant.ACCOUNT_DIM)], params[_metadata.getColIndex(PresetConstant.CHANGETYPE_DIM)], false);
                }
                return ConvertUtil.getRate(_ctx,
                        _ctx.getPreRateModel(params[_metadata.getColIndex(PresetConstant.CURRENCY_DIM)]),
                        params[_metadata.getColIndex(PresetConstant.ACCOUNT_DIM)],
                        params[_metadata.getColIndex(PresetConstant.CHANGETYPE_DIM)], null);
            }
            Object object = kvMap
                    .get(String.join("|", crrFormula.getRecord().getFactors().get(name).getParams()));
            if (object != null) {
                recorder.setRecord(isTrue);
            }
            // A non-null value that is not a BigDecimal is returned unchanged.
            return object == null ? BigDecimal.ZERO : (object instanceof BigDecimal ? (BigDecimal) object : object);
        });
        return engine;
    }

    protected void addSaveValPair(Pair<String[], Object> p) {
        _ctx.addSaveValPair(p);
    }

    /**
     * Ascending positions of selected dimensions that are not fixed dimensions; they pick the
     * save-key members out of a full parameter array.
     */
    private List<Integer> getCrossDimsIndexList() {
        Set<String> fixDims = Sets.newHashSet(getFixDims());
        String[] selectDims = _ctx.getSelectDimKes();
        List<Integer> crossDimsIndexList = new ArrayList<>(10);
        for (int i = 0; i < selectDims.length; i++) {
            if (!fixDims.contains(selectDims[i])) {
                crossDimsIndexList.add(i);
            }
        }
        return crossDimsIndexList;
    }

    protected String[] getFixDims() {
        return _ctx.getFixDims();
    }

    /**
     * Keeps only the cross-dimension positions. At the process column "ADJ" becomes "TADJ" and
     * "Rpt" becomes "IRpt", while other process members pass through unchanged, unlike
     * getFilterFieldVals.
     */
    private String[] crossDimVals(String[] params, List<Integer> crossDimsIndexList, int bpIndex) {
        List<String> crossDims = new ArrayList<>(crossDimsIndexList.size());
        crossDimsIndexList.forEach(e -> {
            String member = params[e];
            if (e == bpIndex && "ADJ".equals(member)) {
                member = "TADJ";
            }else if (e == bpIndex && member.equals("Rpt")){
            	member = "IRpt";	
            }
            crossDims.add(member);
        });

        return crossDims.toArray(new String[] {});
    }

    /**
     * Resolves dimension params for each left side directly, and for each right-side factor
     * through the overridable parseParamsByFactor, using _metadata and the context.
     */
    private void parseEquationFactor(List<CvtEquation> equations) {
        equations.forEach(e -> {
            CvtFactorParser.parseParamsByFactor(e.getLeftEquation(), _metadata, _ctx);
            CvtFactorExpress express = e.getRightEquation();
            if (express != null) {
                express.getFactors().values().forEach(f -> parseParamsByFactor(f));
            }
        });
    }

    protected void parseParamsByFactor(CvtFactor f) {
        CvtFactorParser.parseParamsByFactor(f, _metadata, _ctx);
    }

    private String getDimKey(int index) {
        return _metadata.getColName(index);
    }

    /**
     * Skips cells whose measure is not numeric. The key joins the row's members in
     * select-dimension order with '|' and trims the trailing separator; for example, E1 and A1
     * give "E1|A1". StringBuilder writes a null member as "null". A repeated key keeps the later
     * row's value.
     */
    private Map<String, Object> kvSnapshot(IMDResultSet rs) {
        rs.beforeFirst();
        Map<String, Object> kvMap = new HashMap<>(rs.getFetchSize());
        StringBuilder key = new StringBuilder();
        while (rs.next()) {
            if (!(rs.getOriginalValue(getMeasureField()) instanceof Number)) {
                continue;
            }
            key.setLength(0);
            for (String k : _ctx.getSelectDimKes()) {
                key.append(rs.getString(k)).append('|');
            }
            kvMap.put(key.substring(0, key.length() - 1), rs.getBigDecimal(getMeasureField()));
        }
        return kvMap;
    }

    /**
     * Puts the param at position i of every right-side factor under key i, and Rate factors count
     * too. The multimap's sets drop duplicates, so factors [E1,A1] and [E1,A2] give 0→{E1} and
     * 1→{A1,A2}. The later query crosses these sets, so it can return cells that no factor
     * references.
     */
    private HashMultimap<Integer, String> collectQueryFilter() {
        HashMultimap<Integer, String> filters = HashMultimap.create();
        equations.iterator().forEachRemaining(cs -> {
            CvtFactorExpress express = cs.getRightEquation();
            if (express != null) {
                express.getFactors().values().forEach(e -> {
                    String[] params = e.getParams();
                    int i = 0;
                    for (String p : params) {
                        filters.put(i++, p);
                    }
                });
            }
        });
        return filters;
    }

    /**
     * For each row, the context's target currency is switched to a fresh SimpleVo, so equation
     * generation and factor parsing see it. The original is restored after the loop. Unlike the
     * direct path, rows already in the target currency are not skipped here.
     */
    protected void prepareHandleSpecialBizCvtLogic(IMDResultSet rs) {
        rs.beforeFirst();
        List<CvtEquation> equations = null;
        BigDecimal originalVal = null;
        List<String> filterDimKeys = getFilterFields();
        Set<String> cvt2Currency = Sets.newHashSet(_ctx.getCvtCurrencyVo().number);
        SimpleVo immutableCvtCurrencyVo = _ctx.getCvtCurrencyVo();
        while (rs.next()) {
            for (String cvtCurr : cvt2Currency) {
                _ctx.switchCvtCurrencyVo(SimpleVo.newOne(cvtCurr, null));
                // Change way NONE bypasses equations: the measure is saved unchanged under the
                // target key.
                if (isNoneOfChangeWay(rs)) {
                    // no conversion, the value is kept as is
                    originalVal = rs.getBigDecimal(getMeasureField());
                    _ctx.addSaveValPair(Pair.onePair(getFilterFieldVals(filterDimKeys, rs, cvtCurr), originalVal));
                    continue;
                }
                String[] params = getDimParams(rs);
                try {
                    equations = genEquations(params);
                    if (equations != null) {
                        parseEquationFactor(equations);
                        this.equations.addAll(equations);
                    }
                } catch (CvtExchangeException e) {
                    errorMsgs.add(e.getMessage());
                }
            }
        }
        _ctx.switchCvtCurrencyVo(immutableCvtCurrencyVo);
    }

    protected boolean willGoBizConvertLogic() {
        return false;
    }

    /**
     * Wraps genEquation into a list; a null equation gives an empty list, and then nothing is
     * added for that row.
     */
    protected List<CvtEquation> genEquations(String[] params) {
        List<CvtEquation> equations = new ArrayList<>(1);
        CvtEquation equation = genEquation(params);
        if (equation != null) {
            equations.add(equation);
        }
        return equations;
    }

    protected CvtEquation genEquation(String[] params) {
        // Default yields no equation, so execSpecialBizCvtLogic finds the list empty and returns
        // early.
        return null;
    }

    /**
     * Returns the row's members in select-dimension order, matching the column order used for
     * factor params and kvSnapshot keys.
     */
    protected String[] getDimParams(IMDResultSet rs) {
        String[] selectDimKes = _ctx.getSelectDimKes();
        String[] keys = new String[selectDimKes.length]; // 维度成员参数
        int size = selectDimKes.length;
        for (int i = 0; i < size; i++) {
            keys[i] = rs.getString(selectDimKes[i]);
            dimAndMemb.put(selectDimKes[i], keys[i]);
        }
        return keys;
    }

    /**
     * Builds the save key over the filter fields. The process becomes "TADJ" for "ADJ" and "IRpt"
     * for every other value, null included. The audit trail takes the convert audit trail when one
     * is set, and the currency takes the target currency. Other dimensions keep the row's member.
     */
    private String[] getFilterFieldVals(List<String> filterDimKeys, IMDResultSet rs, String cvtCurrency) {
        String[] fieldVals = new String[filterDimKeys.size()];
        int size = filterDimKeys.size();
        for (int i = 0; i < size; i++) {
            if (DimTypesEnum.PROCESS.getNumber().equals(filterDimKeys.get(i))) {
                String process = rs.getString(filterDimKeys.get(i));
                if ("ADJ".equals(process)) {
                    fieldVals[i] = "TADJ";
                } else {
                    fieldVals[i] = "IRpt";
                }
            } else if (DimTypesEnum.AUDITTRIAL.getNumber().equals(filterDimKeys.get(i))
                    && _ctx.getConvertAudittrial() != null) {
                fieldVals[i] = _ctx.getConvertAudittrial();
            } else if (DimTypesEnum.CURRENCY.getNumber().equals(filterDimKeys.get(i))) {
                fieldVals[i] = cvtCurrency;
            } else {
                fieldVals[i] = rs.getString(filterDimKeys.get(i));
            }

        }
        return fieldVals;
    }

    /**
     * Gathers the distinct accounts, and change types when the model has that dimension, found in
     * the result. Exchange and change-way settings are then loaded for them and added to the
     * context.
     */
    private void collect2Cache(IMDResultSet rs) {

        if (isGenerateLogic())
            return;
        Set<String> acctNums = new HashSet<>(rs.getFetchSize());
        Set<String> changeTypeNums = new HashSet<>(rs.getFetchSize());
        rs.beforeFirst();
        while (rs.next()) {
            acctNums.add(rs.getString(DimTypesEnum.ACCOUNT.getNumber()));
            if (MemberReader.isExistChangeTypeDimension(_ctx.getModelVo().number))
                changeTypeNums.add(rs.getString(DimTypesEnum.CHANGETYPE.getNumber()));
        }
        // Both sets go to the context's removeHasQuery methods before the emptiness checks below.
        _ctx.removeHasQueryAccountCvtExchange(acctNums);
        _ctx.removeHasQueryChangeTypeChangeWay(changeTypeNums);
        if (!acctNums.isEmpty()) {
            Map<String, ExchangeEnum> acctExchangeMap = new HashMap<>(16);
            executeQuery("bcm_accountmembertree", "number,exchange", acctNums::toArray, e -> {
                ExchangeEnum ee = acctExchangeMap.put(e.getString("number"),
                        ExchangeEnum.getExchangeEnumByIndex(e.getString("exchange")));
            });
            _ctx.add2cacheAccountCvtExchange(acctExchangeMap);
        }
        if (!changeTypeNums.isEmpty()) {
            Map<String, ChangewayEnum> changeTypeMap = new HashMap<>(16);
            executeQuery("bcm_changetypemembertree", "number,changeway", changeTypeNums::toArray, e -> {
                ChangewayEnum ce = changeTypeMap.put(e.getString("number"),
                        ChangewayEnum.getChangewayEnumByIndex(e.getString("changeway")));
            });
            _ctx.add2CacheChangeTypeChangeWay(changeTypeMap);
        }
    }

    private void executeQuery(String entity, String fields, Supplier<Object[]> filterVals,
            Consumer<DynamicObject> cs) {
        // Loads base data through the cache, limited to the current model id and the given
        // numbers; each loaded object goes to the consumer.
        Collection<DynamicObject> coll = BusinessDataServiceHelper.loadFromCache(entity, fields,
                new QFBuilder().add("model", "=", _ctx.getModelVo().id).add("number", "in", filterVals.get()).toArray())
                .values();
        coll.forEach(e -> cs.accept(e));
    }

    /**
     * Select dimensions minus the context's fixed dimensions, in select order; getCrossDimensions
     * does the same through the overridable getFixDims.
     */
    protected List<String> getFilterFields() {
        String[] allDimKeys = _ctx.getSelectDimKes();
        List<String> filterDimKeys = new ArrayList<>(10);
        filterDimKeys.addAll(Arrays.asList(allDimKeys));
        filterDimKeys.removeAll(Arrays.asList(_ctx.getFixDims()));
        return filterDimKeys;
    }

    /**
     * Only the first measure is read or converted.
     */
    private String getMeasureField() {
        return _ctx.getMeasures()[0];
    }
    
    
    /**
     * Default audit-trail member used when a convert audit trail is configured.
     */
    protected String[] handleAuditTrailFilter() {
        return  new String[] { "ATTotal" };
    }

    /**
     * Builds the account query: model, the given numbers when any are passed, subclass account
     * types, and leaf with exchange not NONE unless in generate logic. The subclass hook and the
     * allowed storage types follow. A call with no arguments passes an empty array and so matches
     * all accounts meeting the rest. An empty result also clears hasExistFilterAccts.
     */
    protected String[] handleAcctFilter(String... membs) {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", _ctx.getModelVo().id);

        if (membs != null && membs.length > 0) {
            qf.add("number", "in", membs);
        }
        if (getAccountTypeEnumFilterVals() != null) {
            qf.add("accounttype", "in", getAccountTypeEnumFilterVals());
        }

        if (!isGenerateLogic()) {
            qf.add("isleaf", "=", "1");
            qf.add("exchange", "!=", ExchangeEnum.NONE.index);
        }

        userdefinedAcctFilter(qf);
        qf.add("storagetype", "in", new String[] { StorageTypeEnum.STORAGE.getOIndex(),
                StorageTypeEnum.DEFAULT.getOIndex(), StorageTypeEnum.UNSHARE.getOIndex() });
        Map<Object, DynamicObject> coll = BusinessDataServiceHelper.loadFromCache("bcm_accountmembertree",
                "number", qf.toArray());
        List<String> numbers = new ArrayList<>(10);
        
        coll.values().forEach(e -> numbers.add(e.getString("number")));
        hasExistFilterAccts = !numbers.isEmpty();
        return numbers.toArray(new String[] {});
    }

    protected void userdefinedAcctFilter(QFBuilder qf) {

    }

    /**
     * Collects the OIndex values of DEFAULT, CURRENCY and UNCURRENCY, in enum declaration order.
     */
    protected List<Object> getCvtAcctDataType() {
        List<Object> list = new ArrayList<>(10);
        for (DataTypeEnum dt : DataTypeEnum.values()) {
            if (DataTypeEnum.DEFAULT == dt || DataTypeEnum.CURRENCY == dt || DataTypeEnum.UNCURRENCY == dt) {
                list.add(dt.getOIndex());
            }
        }
        return list;
    }

    /**
     * Account-type values for the account query; null adds no account-type condition.
     */
    protected abstract String[] getAccountTypeEnumFilterVals();

    /**
     * An empty list is a no-op. Each pair's String[] key must follow getCrossDimensions order,
     * which is select dimensions minus fixed dimensions; the fixed members come from the context
     * map.
     */
    protected void saveCvtValues2CubeDb(List<Pair<String[], Object>> cvtValues) {
        if (cvtValues.isEmpty()) {
            return;
        }
        OlapSaveBuilder save = new OlapSaveBuilder(_ctx.getModelVo().number);
        save.setNeedMonitorDataStatus(_ctx.isNeedMonitorDataStatus());
        save.setCrossDimensions(getCrossDimensions());
        save.setMeasures(_ctx.getMeasures());
        addfixedDimension(save);
        save.setCellSet(cvtValues);
        save.doSave();
    }

    protected List<Pair<String[], Object>> saveValPairs = new ArrayList<>(10);

    private String[] getCrossDimensions() {
        String[] allDimKeys = _ctx.getSelectDimKes();
        List<String> filterDimKeys = new ArrayList<>(Arrays.asList(allDimKeys));
        filterDimKeys.removeAll(Arrays.asList(getFixDims()));
        return filterDimKeys.toArray(new String[] {});
    }

    private void addfixedDimension(OlapSaveBuilder save) {
        addFixedDimensionNew(save);
    }

    protected void addFixedDimensionNew(OlapSaveBuilder save) {
        _ctx.getFixDim2MembNumber().forEach(save::addFixedDimension);
    }

    /**
     * True for a dimension outside ConvertService.canAddDimensionScopeDimSet. True also for the
     * audit-trail dimension when no convert audit trail is configured. Any other dimension in that
     * set gives false.
     */
    protected boolean willBeAddDimensionScope(String dim) {
        return !ConvertService.canAddDimensionScopeDimSet.contains(dim)
                || (dim.equals(PresetConstant.AUDITTRIAL_DIM) && _ctx.getConvertAudittrial() == null);
    }
}
