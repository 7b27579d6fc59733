package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.convert.ConvertService;
import kd.fi.bcm.business.convert.convertor.LossOrCashFlowYDTGenCurrPeriod;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.ConvertStatusEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * Currency conversion of an org's data along a conversion path (the currencies from the org's own to
 * the target, as (currency id, number) pairs), and the conversion status records
 * (bcm_convertstatus) that say which converted data is up to date.
 */
public class ConvertServiceHelper {

    private static final String STATUS_ENTITY = "bcm_convertstatus";

    private ConvertServiceHelper() {
    }

    /**
     * The conversion path as it applies to the org in the year and period: it starts from the
     * currency the org has then (its currency may change between periods), followed by the rest of
     * the path.
     */
    public static List<Pair<Long, String>> getCurrectCvtPath(List<Pair<Long, String>> cvtPaths, Long orgId, Long yearId, Long periodId) {
        if (cvtPaths == null || cvtPaths.isEmpty() || orgId == null) {
            return cvtPaths;
        }
        DynamicObject currency = OrgCurrencyServiceHelper.getCurrencyDynById(orgId, yearId, periodId);
        if (currency == null) {
            return cvtPaths;
        }
        List<Pair<Long, String>> path = new ArrayList<>(cvtPaths.size());
        path.add(Pair.onePair(currency.getLong("id"), currency.getString("number")));
        path.addAll(cvtPaths.subList(1, cvtPaths.size()));
        return path;
    }

    /** Records that the org's data of the process in the currency is converted to cvtCurrency (all by number). */
    public static void updateConvertStatus(String model, String scenario, String year, String period, String entity,
            String currency, String process, String cvtCurrency) {
        Map<String, String> row = new HashMap<>(8);
        row.put(PresetConstant.SCENE_DIM, scenario);
        row.put(PresetConstant.FY_DIM, year);
        row.put(PresetConstant.PERIOD_DIM, period);
        row.put(PresetConstant.ENTITY_DIM, entity);
        row.put(PresetConstant.CURRENCY_DIM, currency);
        row.put(PresetConstant.PROCESS_DIM, process);
        ConvertUtil.updateConvertStatusBatch(model, Collections.singleton(row), cvtCurrency);
    }

    /**
     * Marks the conversions of the data rows (dimension number -> member number: scenario, year,
     * period, entity, currency, process) as out of date, their source data having changed.
     */
    public static void updateConvertStatusBatch(String cube, Set<Map<String, String>> rows) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        ConvertUtil.updateConvertStatusBatch(cube, rows, null);
    }

    /** Marks every finished conversion of the scenario, year and period as out of date (the rates changed). */
    public static void updateConvertStatusBatch(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        QFilter filter = new QFilter("model", "=", modelId)
                .and("scene", "=", scenarioId)
                .and("year", "=", yearId)
                .and("period", "=", periodId)
                .and("status", "=", ConvertStatusEnum.FINISH.getIndex());
        DynamicObject[] records = BusinessDataServiceHelper.load(STATUS_ENTITY, "status,modifier,modifytime", filter.toArray());
        for (DynamicObject record : records) {
            record.set("status", ConvertStatusEnum.UPDATED.getIndex());
            record.set("modifier", RequestContext.get().getUserId());
            record.set("modifytime", TimeServiceHelper.now());
        }
        if (records.length > 0) {
            SaveServiceHelper.update(records);
        }
    }

    private static final String PROCESS_IRPT = "IRpt";
    private static final String CT_BOP = "BOP";
    private static final String CT_ENDING_BALANCE = "EndingBalance";

    /**
     * Converts the org's reported data along the path, one step (currency to the next) after the
     * other, each step converting everything and recording its status; the messages of the rates
     * that were missing.
     */
    public static Set<String> convertByPath(List<Pair<Long, String>> cvtPaths, Pair<Long, String> model, Pair<Long, String> entity,
            Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scene) {
        return convertByPath(cvtPaths, model, entity, fy, period, scene, true, true);
    }

    /**
     * As {@link #convertByPath(List, Pair, Pair, Pair, Pair, Pair)}; without force, a step whose
     * conversion is finished and still up to date is skipped.
     */
    public static Set<String> convertByPath(List<Pair<Long, String>> cvtPaths, Pair<Long, String> model, Pair<Long, String> entity,
            Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scene, boolean needMonitorDataStatus, boolean force) {
        Set<String> msgs = new HashSet<>();
        forEachStep(cvtPaths, model, (src, cvt) -> {
            if (!force && ConvertUtil.isConvertFinish(model.p2, scene.p2, fy.p2, period.p2, entity.p2, src.p2, PROCESS_IRPT, cvt.p2)) {
                return;
            }
            CvtContext ctx = new CvtContext(model, entity, fy, period, scene, src, cvt, PROCESS_IRPT);
            ctx.convertAll = true;
            ctx.needMonitorDataStatus = needMonitorDataStatus;
            msgs.addAll(new ConvertService(ctx).convert());
        });
        return msgs;
    }

    /** As {@link #convertByPath(List, Pair, Pair, Pair, Pair, Pair)}, run for the report of one template. */
    public static Set<String> convertByPath(long templateId, List<Pair<Long, String>> cvtPaths, Pair<Long, String> model,
            Pair<Long, String> entity, Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scene) {
        Set<String> msgs = new HashSet<>();
        forEachStep(cvtPaths, model, (src, cvt) -> {
            CvtContext ctx = new CvtContext(model, entity, fy, period, scene, src, cvt, PROCESS_IRPT);
            ctx.templateId = templateId;
            ctx.convertAll = true;
            msgs.addAll(new ConvertService(ctx).convert());
        });
        return msgs;
    }

    /**
     * The rate number the user-defined conversion rules give the cells of the scope (dimension ->
     * member) when converting from the path's first currency to its last: the first matching rule,
     * by execution order from the last, names it; see UserDefinedFormulaConvertor#getConvertRateNumber.
     */
    public static String getUserDefindedRateNumber(List<Pair<Long, String>> path, Pair<Long, String> model, Pair<Long, String> org,
            Pair<Long, String> year, Pair<Long, String> period, Pair<Long, String> scene, Map<String, String[]> scopeMap,
            Map<Integer, List<DynamicObject>> udfsGroup) {
        CvtContext ctx = new CvtContext(model, org, year, period, scene, path.get(0), path.get(path.size() - 1), PROCESS_IRPT);
        scopeMap.forEach((dim, members) -> ctx.addScope(dim, Pair.onePair(dim, members)));
        return new kd.fi.bcm.business.convert.convertor.UserDefinedFormulaConvertor(ctx).getConvertRateNumber(udfsGroup);
    }

    /**
     * Converts the org's reported data to another currency for the investment eliminations (standard
     * rates only, no business rules, no status).
     */
    public static Set<String> convert4InvElim(Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> fy,
            Pair<Long, String> period, Pair<Long, String> scene, Pair<Long, String> srcCurrency, Pair<Long, String> cvtCurrency,
            boolean needMonitorDataStatus) {
        CvtContext ctx = new CvtContext(model, entity, fy, period, scene, resolve(model, srcCurrency), resolve(model, cvtCurrency), PROCESS_IRPT);
        ctx.convert4InvElim = true;
        ctx.needMonitorDataStatus = needMonitorDataStatus;
        return new ConvertService(ctx).convert();
    }

    /**
     * Converts the org's data of the process along the path for a reconciliation check (standard
     * rates only, no business rules, no status).
     */
    public static Set<String> convert4Checking(List<Pair<Long, String>> cvtPaths, Pair<Long, String> model, Pair<Long, String> entity,
            Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scene, String process, boolean needMonitorDataStatus) {
        Set<String> msgs = new HashSet<>();
        forEachStep(cvtPaths, model, (src, cvt) -> {
            CvtContext ctx = new CvtContext(model, entity, fy, period, scene, src, cvt, process == null ? PROCESS_IRPT : process);
            ctx.convert4Checking = true;
            ctx.needMonitorDataStatus = needMonitorDataStatus;
            msgs.addAll(new ConvertService(ctx).convert());
        });
        return msgs;
    }

    /**
     * Generates, in the currency, the period amounts of the accounts kept year to date (period =
     * year to date less the previous period's); true when anything was generated.
     */
    public static boolean generateDataOfCurrPeriodOrYDT(Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> fy,
            Pair<Long, String> period, Pair<Long, String> scene, Pair<Long, String> currency, boolean needMonitorDataStatus) {
        return generate(null, null, model, entity, fy, period, scene, currency, needMonitorDataStatus);
    }

    /** As {@link #generateDataOfCurrPeriodOrYDT(Pair, Pair, Pair, Pair, Pair, Pair, boolean)}, for the report of the template. */
    public static boolean generateDataOfCurrPeriodOrYDT(TemplateModel template, Pair<Long, String> model, Pair<Long, String> entity,
            Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scene, Pair<Long, String> currency,
            boolean needMonitorDataStatus) {
        return generate(template == null ? null : template.getId(), null, model, entity, fy, period, scene, currency, needMonitorDataStatus);
    }

    /** As above, for the given accounts of the report only. */
    public static boolean generateDataOfCurrPeriodOrYDT(TemplateModel template, String[] accounts, Pair<Long, String> model,
            Pair<Long, String> entity, Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scene,
            Pair<Long, String> currency, boolean needMonitorDataStatus) {
        return generate(template == null ? null : template.getId(), accounts, model, entity, fy, period, scene, currency, needMonitorDataStatus);
    }

    private static boolean generate(Object templateId, String[] accounts, Pair<Long, String> model, Pair<Long, String> entity,
            Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scene, Pair<Long, String> currency,
            boolean needMonitorDataStatus) {
        Pair<Long, String> cur = resolve(model, currency);
        CvtContext ctx = new CvtContext(model, entity, fy, period, scene, cur, cur, PROCESS_IRPT);
        ctx.templateId = templateId;
        if (accounts != null) {
            ctx.addScope(PresetConstant.ACCOUNT_DIM, Pair.onePair(PresetConstant.ACCOUNT_DIM, accounts));
        }
        ctx.needMonitorDataStatus = needMonitorDataStatus;
        // gen type 1: the amounts in the currency itself, not converted ones
        return new LossOrCashFlowYDTGenCurrPeriod(ctx, 1).generate();
    }

    /**
     * Carries the org's ending balances of the previous period (change type EndingBalance) into the
     * beginning of the period (change type BOP) in the currency, member for member; true when
     * anything was carried. Nothing is carried when the model has no BOP change type or the period
     * has no previous one.
     */
    public static boolean generateBeginPeriodCarry(TemplateModel template, Pair<Long, String> model, Pair<Long, String> entity,
            Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scene, Pair<Long, String> currency) {
        String cube = model.p2;
        if (!MemberReader.isExistChangeTypeDimension(cube)
                || !MemberReader.isExistMember(cube, PresetConstant.CHANGETYPE_DIM, CT_BOP)) {
            return false;
        }
        String[] last = PeriodUtils.getLastPeriodIncludeYear(cube, fy.p2, period.p2, true);
        if (last == null || last.length < 2 || last[0] == null || last[0].isEmpty() || last[1] == null || last[1].isEmpty()) {
            return false;
        }
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        String[] dims = MemberReader.getDimensionNumber2nameMap(model.p1).keySet().toArray(new String[0]);
        SQLBuilder sql = new SQLBuilder(cube);
        sql.addSelectField(dims);
        sql.addMeasures(measure);
        sql.addFilter(PresetConstant.ENTITY_DIM, entity.p2);
        sql.addFilter(PresetConstant.SCENE_DIM, scene.p2);
        sql.addFilter(PresetConstant.FY_DIM, last[0]);
        sql.addFilter(PresetConstant.PERIOD_DIM, last[1]);
        sql.addFilter(PresetConstant.CURRENCY_DIM, currency.p2);
        sql.addFilter(PresetConstant.CHANGETYPE_DIM, CT_ENDING_BALANCE);
        sql.setIncludeNull(false);
        sql.setOnlyNumber(true);
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        CellSet cells = new CellSet(dims, new String[]{measure});
        cells.setFromQuery(false);
        int count = 0;
        rs.beforeFirst();
        while (rs.next()) {
            String[] members = new String[dims.length];
            for (int i = 0; i < dims.length; i++) {
                String dim = dims[i];
                if (PresetConstant.FY_DIM.equals(dim)) {
                    members[i] = fy.p2;
                } else if (PresetConstant.PERIOD_DIM.equals(dim)) {
                    members[i] = period.p2;
                } else if (PresetConstant.CHANGETYPE_DIM.equals(dim)) {
                    members[i] = CT_BOP;
                } else {
                    members[i] = rs.getString(dim);
                }
            }
            cells.set(members, measure, rs.getBigDecimal(measure));
            count++;
        }
        if (count == 0) {
            return false;
        }
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(dims);
        info.setMeasures(new String[]{measure});
        OlapServiceHelper.saveData(info, cells, cube);
        return true;
    }

    private interface StepConsumer {
        void accept(Pair<Long, String> src, Pair<Long, String> cvt);
    }

    /** Each step of the path whose currencies differ, with the currencies' ids filled in. */
    private static void forEachStep(List<Pair<Long, String>> cvtPaths, Pair<Long, String> model, StepConsumer step) {
        if (cvtPaths == null) {
            return;
        }
        for (int i = 0; i + 1 < cvtPaths.size(); i++) {
            Pair<Long, String> src = resolve(model, cvtPaths.get(i));
            Pair<Long, String> cvt = resolve(model, cvtPaths.get(i + 1));
            if (src.p2 != null && !src.p2.equals(cvt.p2)) {
                step.accept(src, cvt);
            }
        }
    }

    private static Pair<Long, String> resolve(Pair<Long, String> model, Pair<Long, String> currency) {
        if (currency.p1 != null && currency.p1 != 0L) {
            return currency;
        }
        IDNumberTreeNode node = MemberReader.findCurrencyMemberByNum(model.p2, currency.p2);
        return Pair.onePair(node == null ? null : node.getId(), currency.p2);
    }

    /**
     * What one conversion step runs on: the org's data of the scenario, year and period in the source
     * currency and process, converted to the target currency. The data is read over every dimension
     * of the model and saved with the org, year, period and scenario fixed.
     */
    public static class CvtContext implements ICvtContext {

        private final SimpleVo modelVo;
        private final SimpleVo scenarioVo;
        private final SimpleVo orgVo;
        private final SimpleVo yearVo;
        private final SimpleVo periodVo;
        private final SimpleVo srcCurrencyVo;
        private SimpleVo cvtCurrencyVo;
        private final String process;
        private Object templateId;
        private boolean convertAll;
        private boolean convert4InvElim;
        private boolean convert4Checking;
        private boolean needMonitorDataStatus = true;
        private String convertAudittrial;
        private String[] selectDimKeys;
        private String[] exchangeTypes;
        private final Map<String, Pair<String, String[]>> scopes = new LinkedHashMap<>();
        private final Map<String, Object> params = new HashMap<>();
        private final Map<String, RateModel> rates = new HashMap<>();
        private final Map<String, RateModel> preRates = new HashMap<>();
        private final Map<String, ExchangeEnum> accountExchanges = new HashMap<>();
        private final Map<String, ChangewayEnum> changeWays = new HashMap<>();
        private final List<Pair<String[], Object>> saveValPairs = new ArrayList<>();

        public CvtContext(Pair<Long, String> model, Pair<Long, String> org, Pair<Long, String> year, Pair<Long, String> period,
                Pair<Long, String> scenario, Pair<Long, String> srcCurrency, Pair<Long, String> cvtCurrency, String process) {
            this.modelVo = SimpleVo.newOne(model.p2, model.p1);
            this.orgVo = SimpleVo.newOne(org.p2, org.p1);
            this.yearVo = SimpleVo.newOne(year.p2, year.p1);
            this.periodVo = SimpleVo.newOne(period.p2, period.p1);
            this.scenarioVo = SimpleVo.newOne(scenario.p2, scenario.p1);
            this.srcCurrencyVo = SimpleVo.newOne(srcCurrency.p2, srcCurrency.p1);
            this.cvtCurrencyVo = SimpleVo.newOne(cvtCurrency.p2, cvtCurrency.p1);
            this.process = process;
            addScope(PresetConstant.ENTITY_DIM, Pair.onePair(PresetConstant.ENTITY_DIM, new String[]{org.p2}));
            addScope(PresetConstant.FY_DIM, Pair.onePair(PresetConstant.FY_DIM, new String[]{year.p2}));
            addScope(PresetConstant.PERIOD_DIM, Pair.onePair(PresetConstant.PERIOD_DIM, new String[]{period.p2}));
            addScope(PresetConstant.SCENE_DIM, Pair.onePair(PresetConstant.SCENE_DIM, new String[]{scenario.p2}));
            addScope(PresetConstant.CURRENCY_DIM, Pair.onePair(PresetConstant.CURRENCY_DIM, new String[]{srcCurrency.p2}));
        }

        public void setConvertAudittrial(String convertAudittrial) {
            this.convertAudittrial = convertAudittrial;
        }

        @Override
        public SimpleVo getModelVo() {
            return modelVo;
        }

        @Override
        public SimpleVo getScenarioVo() {
            return scenarioVo;
        }

        @Override
        public SimpleVo getCvtOrgVo() {
            return orgVo;
        }

        @Override
        public SimpleVo getCvtYearVo() {
            return yearVo;
        }

        @Override
        public SimpleVo getCvtPeriodVo() {
            return periodVo;
        }

        @Override
        public SimpleVo getSrcCurrencyVo() {
            return srcCurrencyVo;
        }

        @Override
        public SimpleVo getCvtCurrencyVo() {
            return cvtCurrencyVo;
        }

        @Override
        public void switchCvtCurrencyVo(SimpleVo currency) {
            this.cvtCurrencyVo = currency;
        }

        @Override
        public String getPrePeriod() {
            return PeriodUtils.getLastPeriod(modelVo.number, yearVo.number, periodVo.number, true).orElse("");
        }

        @Override
        public boolean isFirstPeriod() {
            return PeriodUtils.isFirstPeriod(modelVo.number, periodVo.number);
        }

        @Override
        public String getProcess() {
            return process;
        }

        @Override
        public Object getTemplateId() {
            return templateId;
        }

        /** The org as a member of its parent ("parent_org"), or the org when it has no parent. */
        @Override
        public String getRelaWithParentMemb() {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelVo.number, orgVo.id);
            IDNumberTreeNode parent = node == null ? null : node.getParent();
            return parent == null ? orgVo.number : parent.getNumber() + "_" + orgVo.number;
        }

        @Override
        public String[] getSelectDimKes() {
            if (selectDimKeys == null) {
                selectDimKeys = MemberReader.getDimensionNumber2nameMap(modelVo.id).keySet().toArray(new String[0]);
            }
            return selectDimKeys;
        }

        @Override
        public String[] getMeasures() {
            return new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()};
        }

        @Override
        public String[] getFixDims() {
            return new String[]{PresetConstant.ENTITY_DIM, PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM, PresetConstant.SCENE_DIM};
        }

        @Override
        public Map<String, String> getFixDim2MembNumber() {
            Map<String, String> fixed = new LinkedHashMap<>(4);
            fixed.put(PresetConstant.ENTITY_DIM, orgVo.number);
            fixed.put(PresetConstant.FY_DIM, yearVo.number);
            fixed.put(PresetConstant.PERIOD_DIM, periodVo.number);
            fixed.put(PresetConstant.SCENE_DIM, scenarioVo.number);
            return fixed;
        }

        @Override
        public Collection<Pair<String, String[]>> getScopes() {
            return scopes.values();
        }

        /** Also kept as "scopes_" + key, where the convertors look for a scope the caller narrowed. */
        @Override
        public void addScope(String key, Pair<String, String[]> scope) {
            scopes.put(key, scope);
            params.put("scopes_" + key, scope);
        }

        /** The change types converted: the leaf members of the change type dimension. */
        @Override
        public String[] getExchangeTypeFilter() {
            if (exchangeTypes == null) {
                List<String> leaves = new ArrayList<>();
                if (MemberReader.isExistChangeTypeDimension(modelVo.number)) {
                    for (IDNumberTreeNode node : MemberReader.getAllNodeByDimNum(PresetConstant.CHANGETYPE_DIM, modelVo.number)) {
                        if (node.isLeaf()) {
                            leaves.add(node.getNumber());
                        }
                    }
                }
                exchangeTypes = leaves.toArray(new String[0]);
            }
            return exchangeTypes;
        }

        @Override
        public String getConvertAudittrial() {
            return convertAudittrial;
        }

        /** The rates to the currency this period; a cell still in the source currency takes the target's. */
        @Override
        public RateModel getRateModel(String cvtCurrency) {
            String currency = target(cvtCurrency);
            return rates.computeIfAbsent(currency, c -> ExchangeQueryService.queryExchange(this, true, c));
        }

        @Override
        public RateModel getPreRateModel(String cvtCurrency) {
            String currency = target(cvtCurrency);
            return preRates.computeIfAbsent(currency, c -> ExchangeQueryService.queryExchange(this, false, c));
        }

        private String target(String currency) {
            return currency == null || currency.equals(srcCurrencyVo.number) ? cvtCurrencyVo.number : currency;
        }

        @Override
        public void setRateModel(RateModel rateModel) {
            rates.put(cvtCurrencyVo.number, rateModel);
        }

        @Override
        public ExchangeEnum getCvtExchangeOfAccount(String accountNumber) {
            return accountExchanges.get(accountNumber);
        }

        @Override
        public ChangewayEnum getChangeWayOfChangeType(String changeTypeNumber) {
            return changeWays.get(changeTypeNumber);
        }

        @Override
        public void add2cacheAccountCvtExchange(Map<String, ExchangeEnum> accountExchanges) {
            this.accountExchanges.putAll(accountExchanges);
        }

        @Override
        public void add2CacheChangeTypeChangeWay(Map<String, ChangewayEnum> changeWays) {
            this.changeWays.putAll(changeWays);
        }

        @Override
        public void removeHasQueryAccountCvtExchange(Set<String> accountNumbers) {
            accountNumbers.removeAll(accountExchanges.keySet());
        }

        @Override
        public void removeHasQueryChangeTypeChangeWay(Set<String> changeTypeNumbers) {
            changeTypeNumbers.removeAll(changeWays.keySet());
        }

        @Override
        public void addSaveValPair(Pair<String[], Object> pair) {
            saveValPairs.add(pair);
        }

        @Override
        public List<Pair<String[], Object>> getSaveValPairs() {
            return saveValPairs;
        }

        @Override
        public Object get(String key) {
            return params.get(key);
        }

        @Override
        public void put(String key, Object value) {
            params.put(key, value);
        }

        /** Only data in another currency is converted. */
        @Override
        public boolean willBeConvert() {
            return srcCurrencyVo.number != null && !srcCurrencyVo.number.equals(cvtCurrencyVo.number);
        }

        @Override
        public boolean isConvertAll() {
            return convertAll;
        }

        @Override
        public boolean isConvert4InvElim() {
            return convert4InvElim;
        }

        @Override
        public boolean isConvert4Checking() {
            return convert4Checking;
        }

        @Override
        public boolean isNeedMonitorDataStatus() {
            return needMonitorDataStatus;
        }

        /** True when the org's report in the converted (parent) currency is submitted, for a full conversion. */
        @Override
        public boolean checkPcFlowStatusIsSubmit() {
            if (!convertAll) {
                return false;
            }
            McStatus status = McStatus.getMcStatus(modelVo.id, orgVo.id, scenarioVo.id, yearVo.id, periodVo.id);
            return status != null && status.getPcFlow() != null && status.getPcFlow().isSubmit();
        }
    }
}
