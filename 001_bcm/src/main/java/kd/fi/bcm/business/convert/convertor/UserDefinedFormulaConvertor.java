/*
 * Runs the model's user-defined conversion rules as a pass after the base conversion. afterConvert
 * loads the active rules for the current model, scenario and effective year and period, and keeps
 * those whose entity selection covers the conversion org. It runs them group by group in ascending
 * execution order. For each group, initBizData records each rule's dimension selections, nulls the
 * converted data inside each rule's scope, and batch-evaluates the formulas' fragments through a
 * CalculateService, which yields fragment-to-UUID and UUID-to-value maps. The base conversion then
 * runs with this class's overridden hooks for filters, equations and the calculate engine, and
 * each group's results are saved before the next group starts.
 */
package kd.fi.bcm.business.convert.convertor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.convert.convertor.calculate.CalculateEngine;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.factor.CvtEquation;
import kd.fi.bcm.business.convert.factor.CvtFactor;
import kd.fi.bcm.business.convert.factor.CvtFactorExpress;
import kd.fi.bcm.business.convert.factor.CvtFactorFactory;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.CvtFactorEnum;
import kd.fi.bcm.common.enums.CvtFactorEnum4Edit;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 自定义转换规则
 *   1.处理主体组过滤
 *   2.处理其他维度过滤
 *   3.生成批量计算引擎，提效
 *
 */
public class UserDefinedFormulaConvertor extends AbstractConvertor {

    /**
     * Marker returned by getConvertRateNumber when the matching rule uses no rate number but does
     * use a factor from CvtFactorEnum4Edit's current usage list.
     */
    public static final String ONLY_HAS_CVT_NUMBER = "hasCvtNumber";

    /**
     * 自定义规则选取的维度值 dimNum -> [ 是否自定义|成员number或id@longnumber|成员范围 ]
     */
    private Map<String, Set<String>> udfsDimNums = new HashMap<>(16);

    /**
     * 自定义规则公式中的原始片段 -> UUID
     */
    private Map<String, String> oldString2UUID = new HashMap<>(16);

    /**
     * 自定义规则计算后的值, UUID -> value
     */
    private Map<String, Object> formulaValueMap = new HashMap<>(16);

    /**
     * Dimension number to dimension id for the current model, filled once by initDimInfo and used
     * to query members by dimension in getMembersNum.
     */
    private Map<String, Long> dimNum2Id = new HashMap<>(16);
    /**
     * Per dimension, member number to its 'id@longnumber' string, kept for this instance's life;
     * only numbers found in the database are stored, so a missing number is queried again on every
     * call.
     */
    private Map<String, Map<String, String>> membNum2Ids = new HashMap<>(16);

    /**
     * 所有权益的科目都放这里了,初始化
     */
    private Map<String, String> accountNum2Type = new HashMap<>(16);

    /**
     * Rules of the execution-order group being run, set by afterConvert before each pass;
     * genEquation scans it in list order and the first rule in scope wins.
     */
    private List<DynamicObject> udfs = new ArrayList<>(10);;

    public UserDefinedFormulaConvertor(ICvtContext ctx) {
        super(ctx);
    }

    /**
     * 获取自定义规则
     */
    private List<DynamicObject> getUdfs() {
        // Only rules with status '1' in this model are loaded, with every field of the entity, so
        // later code can read entries, scenario, effective ranges and formula.
        QFBuilder qf = new QFBuilder("model","=",_ctx.getModelVo().id);
        qf.add("status", "=", "1");
        DynamicObject[] udfstmp = BusinessDataServiceHelper.load("bcm_userdefcvtformula", String.join(",", EntityMetadataCache.getDataEntityType("bcm_userdefcvtformula").getAllFields().keySet()), qf.toArray());
        List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(_ctx.getModelVo().id);
        List<DynamicObject> list = new ArrayList<>(20);
        Collections.addAll(list, udfstmp);
        // A rule with no scenario is kept for every scenario; a rule bound to another scenario, or
        // whose effective entries do not cover the conversion year and period, is dropped.
        list.removeIf(udf -> {
            DynamicObjectCollection effectives = udf.getDynamicObjectCollection("effective");
            // 去掉非当前方案的
            if (udf.getDynamicObject("scenario") != null
                    && udf.getDynamicObject("scenario").getLong("id") != _ctx.getScenarioVo().id) {
                return true;
            }
            // 去掉未生效的
            if (!ConvertDifferenceHandle.isApply(_ctx.getCvtYearVo().id, _ctx.getCvtPeriodVo().id, effectives, yearIdsList)) {
                return true;
            }
            return false;
        });

        return list;
    }

    /**
     * 获取并处理自定义转换规则,结果按执行顺序分组
     */
    private Map<Integer, List<DynamicObject>> getUserDefinedFormulasGroup() {
        List<DynamicObject> udfs = getUdfs();
        // 获取组织 后续都用来判断是否满足当前穿透的组织
        Map<String, DynamicObject> orgs = getOrgs(udfs);
        List<DynamicObject> udfsClone = new ArrayList<>(10);
        udfsClone.addAll(udfs);
        // 去掉没有组织维度或组织维度不满足的
        udfsClone.removeIf(udf -> {
            boolean existOrg = false;
            DynamicObjectCollection entryentity = udf.getDynamicObjectCollection("entryentity");
            for (DynamicObject member : entryentity) {
                if (member.getString("dimensionnum").equals(PresetConstant.ENTITY_DIM)) {
                    existOrg = true;
                    DynamicObject custom = member.getDynamicObject("propertyvalue");
                    boolean isCustom = custom != null;
                    DynamicObject org = orgs.get(member.getString("membernum"));
                    if (isCustom || org != null) {
                        Long id = isCustom?custom.getLong("id"):org.getLong("id");
                        String longnumber = isCustom?custom.getString("longnumber"):org.getString("longnumber");
                        Set<String> temp = new HashSet<>(16);
                        new MembRangeItem("bcm_entitymembertree", id, longnumber,
                                member.getString("membernum"),
                                RangeEnum.getRangeByVal(member.getInt("membbound")), isCustom,_ctx.getModelVo().id).matchItems(c -> temp.add(c.number));
                        // matchItems expands the entry's member and bound into member numbers, and
                        // the rule is kept as soon as one entity entry's set holds the conversion
                        // org.
                        if (temp.contains(_ctx.getCvtOrgVo().number)) {
                            return false;
                        }
                    }
                }
            }
            return existOrg;
        });
        // Null, not an empty map, signals that no rule applies; afterConvert and
        // getConvertRateNumber both test for it.
        if (udfsClone.isEmpty()){
            return null;
        }
        // Rights-type account numbers are loaded here because rightsHandle only consults this map;
        // entries are added and never removed.
        Collection<DynamicObject> accounts = BusinessDataServiceHelper.loadFromCache("bcm_accountmembertree", "number, accounttype", new QFBuilder("model" ,"=",_ctx.getModelVo().id).add("accounttype", "=", AccountTypeEnum.RIGHTS.index).toArray()).values();
        accounts.forEach(a -> accountNum2Type.put(a.getString("number"), a.getString("accounttype")));

        // 根据执行顺序分组后再返回
        Map<Integer, List<DynamicObject>> seqGroup = new TreeMap<>();
        for (DynamicObject dy : udfsClone) {
            Integer priority = dy.getInt("executionorder");
            List<DynamicObject> list = seqGroup.computeIfAbsent(priority, k -> new ArrayList<>(10));
            list.add(dy);
        }
        return seqGroup;
    }

    private Map<String, DynamicObject> getOrgs(Collection<DynamicObject> udfs) {
        // Collects the entity member numbers named by all rules' entity entries, skipping null
        // numbers, and loads them in one query without shared-storage members, so each number maps
        // to its stored member with id and longnumber.
        Set<String> orgNums = new HashSet<>(16);
        udfs.forEach(udf -> udf.getDynamicObjectCollection("entryentity").forEach(e -> {
            String dim = e.getString("dimensionnum");
            if (dim.equals(PresetConstant.ENTITY_DIM)) {
                if (e.get("membernum") != null) {
                    orgNums.add(e.getString("membernum"));
                }
            }
        }));
        Map<String, DynamicObject> orgs = new HashMap<>(16);
        BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id, number, longnumber",
                new QFBuilder("model","=",_ctx.getModelVo().id).add("storagetype", "!=", StorageTypeEnum.SHARE.index).add("number","in",orgNums).toArray()).values().
                forEach(org -> orgs.put(org.getString("number"), org));
        return orgs;
    }

    /**
     * 初始化参数
     */
    private void initBizData(Collection<DynamicObject> udfs) {
        // Nothing is done for a null or empty group, and the three per-group maps then keep their
        // previous contents.
        if (udfs == null || udfs.size() <= 0) {
            return;
        }
        // Cleared so values from the previous execution-order group cannot leak into this group's
        // filters, substitutions or results.
        udfsDimNums.clear();
        oldString2UUID.clear();
        formulaValueMap.clear();

        String srcCurrencyNum = _ctx.getSrcCurrencyVo().number;
        // The calculation context targets the conversion org, year, period, scenario and converted
        // currency, with the process dimension fixed to IRpt, so formula fragments are evaluated
        // in that slice.
        ICalContext ctx = new CalContext(_ctx.getModelVo().number, _ctx.getCvtOrgVo().number,
                _ctx.getCvtYearVo().number, _ctx.getCvtPeriodVo().number,
                _ctx.getScenarioVo().number, _ctx.getCvtCurrencyVo().number);

        ctx.setProperty(DimTypesEnum.PROCESS.getShortNumber(), "IRpt");
        CalculateService service = new CalculateService(ctx);
        udfs.forEach(u -> {
            DynamicObjectCollection entry = u.getDynamicObjectCollection("entryentity");
            // Each rule's selections are also gathered separately so that clearCvtData nulls only
            // that rule's scope, while udfsDimNums keeps the union over the whole group for
            // filtering.
            Map<String, Set<String>> udfsDimNumsForRemove = new HashMap<>();
            for (DynamicObject dy : entry) {
                String dimNum = dy.getString("dimensionnum");
                String memberNum = dy.getString("membernum");
                DynamicObject custom = dy.getDynamicObject("propertyvalue");
                boolean isCustom = custom != null;
                int membBound = dy.getInt("membbound");
                // 维度值格式: 是否自定义|成员number或id@longnumber|成员范围
                Set<String> dimMembSet = udfsDimNums.computeIfAbsent(dimNum, k -> new HashSet<>());
                // The key has the form isCustom|member|bound. A custom entry stores
                // 'id@longnumber' of its property member and any other entry stores the member
                // number, e.g. false|1001|<bound value>; getDimNumbers parses it back by splitting
                // on '|'.
                dimMembSet.add(isCustom + "|" + (isCustom ? custom.getLong("id") + "@" + custom.getString("longnumber") : memberNum) + "|" + membBound);
                Set<String> dimMembSetForRemove = udfsDimNumsForRemove.computeIfAbsent(dimNum, k -> new HashSet<>());
                dimMembSetForRemove.add(isCustom + "|" + (isCustom ? custom.getLong("id") + "@" + custom.getString("longnumber") : memberNum) + "|" + membBound);
            }
            // 清除当前规则范围内的已转换数据
            clearCvtData(udfsDimNumsForRemove);

            // Clearing happens before the blank-formula check, so a rule with an empty formula
            // still wipes its scope.
            String formula = u.getString("convertformula");
            if (StringUtils.isBlank(formula)) {
                return;
            }
            // 解析表达式
            formula = formula.replace("\"C.EC\"", "\"C." + srcCurrencyNum + "\"");
            // Like the C.EC rewrite to the source currency, an empty first Inv argument is filled
            // with the conversion org number; genEquation repeats both rewrites so its text
            // matches the fragments registered here.
            formula = formula.replace("Inv(\"\"", "Inv(\"" + _ctx.getCvtOrgVo().number + "\"");
            // Relative year and period tokens are resolved only when one of these four exact
            // quoted tokens appears; otherwise the formula reaches the service unchanged.
            if (formula.contains("\"P.CurrentPeriod\"") || formula.contains("\"P.LastPeriod\"") ||
                    formula.contains("\"FY.LastYear\"") || formula.contains("\"FY.CurrentYear\"")) {
                formula = getYearAndPeriod(formula, ctx);
            }
            // Each rule's formula is registered for the batch run; a parse failure is added to
            // errorMsgs and does not stop the other rules.
            ExpressStatus express = service.addCalculateExpress(formula);
            if (express.hasException()) {
                errorMsgs.add(String.format(ResManager.loadKDString("公式：“%s” 解析错误。", "UserDefinedFormulaConvertor_0", "fi-bcm-business", new Object[0]), formula));
            }
        });
        // After all rules are registered, the fragment map is taken and a single batchCalculate
        // evaluates everything; the results replace formulaValueMap, which the calculate engine
        // reads by UUID.
        oldString2UUID = service.getFormulaOldString2UUID();
        service.batchCalculate();
        formulaValueMap = service.getResultMap();
    }

    /**
     * 将公式中的相对年、期替换为计算上下文中的具体年、期
     */
    private String getYearAndPeriod(String formula, ICalContext ctx) {
        // The formula minus its first two and last two characters is split on commas. Each token
        // with a dot is split into a dimension part and a member part. The first character of the
        // dimension part and the last character of the member part are dropped, which are the
        // quotes of a middle token such as "FY.LastYear". The last FY and P tokens seen are kept
        // along with their original text.
        String exp = formula.substring(2, formula.length() - 2);
        String[] splitArr = exp.split(",");
        String syear = "";
        String speriod = "";
        String sourceyear = "";
        String sourcesperiod = "";
        for (String s : splitArr) {
            if (s.contains(".")) {
                String[] temp = VDmFormula.splitDimAndMemb(s);
                String left = temp[0].substring(1);
                String right = temp[1].substring(0, temp[1].length() - 1);
                if ("FY".equals(left)) {
                    syear = right;
                    sourceyear = s;
                } else if ("P".equals(left)) {
                    speriod = right;
                    sourcesperiod = s;
                }
            }
        }
        // A given year is converted by trans2SpecificFy relative to the context year and is kept
        // as written if nothing comes back; with no year token the context year is used.
        if (StringUtils.isNotEmpty(syear)) {
            Optional<String> p = PeriodUtils.trans2SpecificFy(ctx.getCubeNumber(), ctx.getYear(), syear);
            if (p.isPresent()) {
                syear = p.get();
            }
        } else {
            syear = ctx.getYear();
        }
        if (StringUtils.isNotEmpty(speriod)) {
            // LastPeriod takes both the year and the period returned by getLastPeriodIncludeYear,
            // so the year can change with it. CurrentPeriod takes the context period, and any
            // other period name is left as it is.
            if ("LastPeriod".equals(speriod)) {
                String[] yearAndPeriod = PeriodUtils.getLastPeriodIncludeYear(ctx.getCubeNumber(), syear, ctx.getPeriod(), true);
                syear = yearAndPeriod[0];
                speriod = yearAndPeriod[1];
            } else if ("CurrentPeriod".equals(speriod)) {
                speriod = ctx.getPeriod();
            }
        }
        // With no FY token the year is added before every ')' in the formula, since String.replace
        // changes each occurrence; otherwise the original FY token is swapped for the resolved
        // one.
        if (StringUtils.isNotEmpty(syear)) {
            // 公式中未指定年时追加到末尾
            if (StringUtils.isEmpty(sourceyear)) {
                formula = formula.replace(")", ",\"FY." + syear + "\")");
            } else {
                formula = formula.replace(sourceyear, "\"FY." + syear + "\"");
            }
        }
        // speriod is non-empty only when a P token was found, so sourcesperiod then holds that
        // token's text.
        if (StringUtils.isNotEmpty(speriod)) {
            formula = formula.replace(sourcesperiod, "\"P." + speriod + "\"");
        }
        return formula;
    }

    /**
     * 将公式中的相对年、期替换为转换上下文中的具体年、期
     */
    private String getYearAndPeriod(String formula, ICvtContext ctx) {
        // Uses the same parsing and resolution as the ICalContext overload, but relative to the
        // model number and the conversion year and period of the conversion context; genEquation
        // calls it so its rewritten formula matches the text resolved in initBizData.
        String exp = formula.substring(2, formula.length() - 2);
        String[] splitArr = exp.split(",");
        String syear = "";
        String speriod = "";
        String sourceyear = "";
        String sourcesperiod = "";
        for (String s : splitArr) {
            if (s.contains(".")) {
                String[] temp = VDmFormula.splitDimAndMemb(s);
                String left = temp[0].substring(1);
                String right = temp[1].substring(0, temp[1].length() - 1);
                if ("FY".equals(left)) {
                    syear = right;
                    sourceyear = s;
                } else if ("P".equals(left)) {
                    speriod = right;
                    sourcesperiod = s;
                }
            }
        }
        if (StringUtils.isNotEmpty(syear)) {
            Optional<String> p = PeriodUtils.trans2SpecificFy(ctx.getModelVo().number, ctx.getCvtYearVo().number, syear);
            if (p.isPresent()) {
                syear = p.get();
            }
        } else {
            syear = ctx.getCvtYearVo().number;
        }
        if (StringUtils.isNotEmpty(speriod)) {
            if ("LastPeriod".equals(speriod)) {
                String[] yearAndPeriod = PeriodUtils.getLastPeriodIncludeYear(ctx.getModelVo().number, syear,
                        ctx.getCvtPeriodVo().number, true);
                syear = yearAndPeriod[0];
                speriod = yearAndPeriod[1];
            } else if ("CurrentPeriod".equals(speriod)) {
                // As in the ICalContext overload, CurrentPeriod resolves to the conversion period.
                speriod = ctx.getCvtPeriodVo().number;
            }
        }
        if (StringUtils.isNotEmpty(syear)) {
            // 公式中未指定年时追加到末尾
            if (StringUtils.isEmpty(sourceyear)) {
                formula = formula.replace(")", ",\"FY." + syear + "\")");
            } else {
                formula = formula.replace(sourceyear, "\"FY." + syear + "\"");
            }
        }
        if (StringUtils.isNotEmpty(speriod)) {
            formula = formula.replace(sourcesperiod, "\"P." + speriod + "\"");
        }
        return formula;
    }

    /**
     * 清除范围内所有数据
     *
     * @param udfsDimNums 取值范围
     */
    private void clearCvtData(Map<String, Set<String>> udfsDimNums) {
        // 源币与折算币相同时不清除
        if (_ctx.getSrcCurrencyVo().number.equals(_ctx.getCvtCurrencyVo().number)) {
            return;
        }
        // Builds a script that assigns null to the scenario cell within the scopes below, removing
        // values for the converted currency, the EntityInput audit trail, the conversion org, year
        // and period.
        RunScriptBuilder run = new RunScriptBuilder(_ctx.getModelVo().number);
        run.appendV(new PairList().addPair(PresetConstant.SCENE_DIM, _ctx.getScenarioVo().number));
        run.appendEqualSign();
        run.appendStr("null");
        run.endRunExpress();

        run.addDimensionScope(PresetConstant.CURRENCY_DIM, _ctx.getCvtCurrencyVo().number);
        run.addDimensionScope(PresetConstant.AUDITTRIAL_DIM, "EntityInput");
        // 当前组织
        run.addDimensionScope(PresetConstant.ENTITY_DIM, _ctx.getCvtOrgVo().number);
        // 当前年期
        run.addDimensionScope(PresetConstant.FY_DIM, _ctx.getCvtYearVo().number);
        run.addDimensionScope(PresetConstant.PERIOD_DIM, _ctx.getCvtPeriodVo().number);
        // The process scope is TADJ when the context process is ADJ and IRpt otherwise.
        run.addDimensionScope(PresetConstant.PROCESS_DIM, "ADJ".equals(_ctx.getProcess()) ? "TADJ" : "IRpt");

        for (Map.Entry<String, Set<String>> entry : udfsDimNums.entrySet()) {
            String dimNum = entry.getKey();
            // Entity and scenario selections are skipped because the scope already pins the
            // conversion org and the scenario is the assigned dimension; every other selected
            // dimension is narrowed to the rule's members as expanded by getDimNumbers.
            if (dimNum.equals(PresetConstant.ENTITY_DIM) || dimNum.equals(PresetConstant.SCENE_DIM)) {
                continue;
            }
            Set<String> boundSet = entry.getValue();
            run.addDimensionScope(dimNum, getDimNumbers(boundSet, dimNum).toArray(new String[0]));
        }

        run.runScript();
    }

    /**
     * 根据输入的成员属性计算对应的成员集合
     *
     * @param dimNum     维度number
     * @param memberInfo 输入的成员信息，number或者 id@longnumber
     * @param membBound  输入的成员范围
     * @param isCustom   是否自定义成员
     * @return number集合
     */
    private Set<String> getMembersNum(String dimNum, String memberInfo, int membBound, boolean isCustom) {
        // Ensures dimNum2Id is filled before a number lookup needs the dimension id.
        initDimInfo();
        Map<String, String> membs = membNum2Ids.computeIfAbsent(dimNum, k -> new HashMap<>(16));
        String entityNum = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum);
        String memstr = null;
        // A custom entry already carries 'id@longnumber'. A plain number is resolved through the
        // per-dimension cache, and if not cached, by querying the non-shared member with that
        // number in this model and dimension.
        if (isCustom) {
            memstr = memberInfo;
        } else {
            memstr = membs.get(memberInfo);
            if (memstr == null) {
                QFBuilder qf = new QFBuilder("model", "=", _ctx.getModelVo().id);
                qf.add("dimension", "=", dimNum2Id.get(dimNum));
                qf.add("number", "=", memberInfo);
                qf.add("storagetype", "!=", StorageTypeEnum.SHARE.index);
                DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(entityNum, "id, number, longnumber", qf.toArray());
                if (dy != null) {
                    memstr = dy.getLong("id") + "@" + dy.getString("longnumber");
                    membs.put(memberInfo, memstr);
                }
            }
        }
        Set<String> numberSet = new HashSet<>(16);
        // An unresolved member yields an empty set, so scope checks against it fail and filters
        // gain no members from it.
        if (memstr != null) {
            String[] split = memstr.split("@");
            // Expanded ranges are shared through the global cache under
            // userdefinedformula|memberId|bound, e.g. member id 123 with bound 2 gives
            // userdefinedformula|123|2, and the loader fills it through MembRangeItem.
            String membRangeKey = "userdefinedformula|" + split[0] + "|" + membBound;
            numberSet = GlobalCacheServiceHelper.getOrLoadNode(membRangeKey, () -> {
                Set<String> temp = new HashSet<>(16);
                new MembRangeItem(entityNum, Long.valueOf(split[0]), split[1],
                        isCustom ? null : memberInfo,
                        RangeEnum.getRangeByVal(membBound), isCustom,_ctx.getModelVo().id).matchItems(c -> temp.add(c.number));
                return temp;
            });
        }
        return numberSet;
    }

    private void initDimInfo() {
        // Filled once per instance; the dimension list itself comes from a global cache keyed by
        // model id.
        if (!dimNum2Id.isEmpty()) {
            return;
        }
        String key = "userdefinedformula|" + _ctx.getModelVo().id + "|dimNum2Id";
        Collection<DynamicObject> dims = GlobalCacheServiceHelper.getOrLoadNode(key, () -> BusinessDataServiceHelper.loadFromCache("bcm_dimension", "id, number", new QFBuilder("model", "=", _ctx.getModelVo().id).toArray()).values());
        dims.forEach(d -> dimNum2Id.put(d.getString("number"), d.getLong("id")));
    }

    @Override
    public Set<String> doConvert() {
        // Returns only the collected error messages, because the rule processing runs in
        // afterConvert, which calls super.doConvert once per group.
        return errorMsgs;
    }

    @Override
    protected String[] handleAcctFilter(String... membs) {
        // Incoming members are ignored; the account filter is the union of accounts selected by
        // the group's rules, or null when no rule selects an account.
        String[] accountNums = getDimFilter(PresetConstant.ACCOUNT_DIM);
        return super.handleAcctFilter(accountNums);
    }

    @Override
    protected boolean isGenerateLogic() {
        return true;
    }

    @Override
    protected void userdefinedAcctFilter(QFBuilder qf) {
        // Restricts account queries to leaf accounts.
        qf.add("isleaf", "=", "1");
    }

    @Override
    protected String[] getExchangeTypeFilter() {
        // The change-type filter comes from the rules' change-type selections and is null when
        // there are none.
        return getDimFilter(PresetConstant.CHANGETYPE_DIM);
    }

    /**
     * 合并自定义规则中选择的其他维度，附加到SQL上
     *
     * @param sql
     */
    @Override
    protected void handleUserDefinedFilter(SQLBuilder sql) {
        udfsDimNums.forEach((dimNumber, boundSet) -> {
            // Skips entity, scenario, year, period, currency, process, account and change type,
            // and skips the audit trail only when the context sets a conversion audit trail.
            // Account and change type are served by handleAcctFilter and getExchangeTypeFilter
            // instead. Every other selected dimension replaces or adds an SQL filter holding the
            // union of members selected by the group's rules.
            if (PresetConstant.ENTITY_DIM.equals(dimNumber)
                    || PresetConstant.SCENE_DIM.equals(dimNumber)
                    || PresetConstant.FY_DIM.equals(dimNumber)
                    || PresetConstant.PERIOD_DIM.equals(dimNumber)
                    || PresetConstant.CURRENCY_DIM.equals(dimNumber)
                    || PresetConstant.ACCOUNT_DIM.equals(dimNumber)
                    || PresetConstant.CHANGETYPE_DIM.equals(dimNumber)
                    || (PresetConstant.AUDITTRIAL_DIM.equals(dimNumber) && _ctx.getConvertAudittrial()!=null)
                    || PresetConstant.PROCESS_DIM.equals(dimNumber)) {
                return;
            }
            String[] dimFilter = getDimFilter(dimNumber);
            if (dimFilter != null) {
                sql.replaceOrAddFilter(dimNumber, dimFilter);
            }
        });
    }

    /**
     * 获取自定义规则的非标准维度过滤
     */
    private String[] getDimFilter(String dimNumber) {
        // Null means no rule in the group selected this dimension, and callers then add no filter
        // for it.
        Set<String> boundSet = udfsDimNums.get(dimNumber);
        if (boundSet != null) {
            return getDimNumbers(boundSet, dimNumber).toArray(new String[0]);
        }
        return null;
    }

    /**
     * 将自定义规则的非标准维度值转成数组
     */
    private Set<String> getDimNumbers(Set<String> boundSet, String dimNumber) {
        Set<String> members = new HashSet<>();
        // A plain member with the VALUE_10 bound is used as its own number, while custom members
        // and any other bound are expanded through getMembersNum; the union over all keys is
        // returned.
        for (String bound : boundSet) {
            String[] split = bound.split("\\|");
            boolean isCustom = Boolean.parseBoolean(split[0]);
            if (isCustom || Integer.parseInt(split[2]) != RangeEnum.VALUE_10.getValue()) {
                Set<String> membersNum = getMembersNum(dimNumber, split[1], Integer.parseInt(split[2]), isCustom);
                members.addAll(membersNum);
            } else {
                members.add(split[1]);
            }
        }
        return members;
    }

    @Override
    protected CalculateEngine getCalculateEngine(Map<String, Object> kvMap, Recorder<CvtFactorExpress> crrFormula, Recorder<Boolean> recorder) {
        boolean isTrue = true;
        // No engine is built when there is neither row data nor any precomputed fragment value.
        if (kvMap.isEmpty() && formulaValueMap.isEmpty()) {
            return null;
        }
        // The resolver is called for each name in the expression. Conversion factors are resolved
        // from rates or row data, and any other name is taken as a fragment UUID from
        // formulaValueMap.
        CalculateEngine engine = CalculateEngine.engine((name) -> {
            if (CvtFactorEnum.getCvtFactorEnumByName(name) != null) {
                // 1.1 若是汇率因子,则从指定汇率模型中找到对应汇率
                if (SysMembConstant.rateNumbers.contains(name)) {
                    // 名称不是pre开头的汇率
                    String cvtrr = crrFormula.getRecord().getFactors().get(name).getParams()[_metadata.getColIndex(PresetConstant.CURRENCY_DIM)];
                    // The rate currency is this factor's parameter at the currency column in the
                    // current formula, and it selects the RateModel.
                    RateModel rateModel = _ctx.getRateModel(cvtrr);
                    BigDecimal rate = rateModel.getRateByNumber(name);
                    // A zero rate is returned as is, which also keeps a divide-style model from
                    // dividing by zero. Otherwise a divide-style model returns the reciprocal at
                    // 16 decimals, e.g. rate 4 gives 0.2500000000000000.
                    if (BigDecimal.ZERO.compareTo(rate) == 0) {
                        return rate;
                    }
                    return rateModel.isMultiply() ? rate : BigDecimal.ONE.divide(rate, 16, RoundingMode.HALF_UP);

                } else if (SysMembConstant.preRateNumbers.contains(name)) {
                    // 名称是pre开头的汇率
                    String cvtrr = crrFormula.getRecord().getFactors().get(name).getParams()[_metadata.getColIndex(PresetConstant.CURRENCY_DIM)];
                    // Names in the pre list use getPreRateModel and look up the rate under the
                    // name with its first 'pre' removed; zero and reciprocal handling match the
                    // branch above.
                    RateModel rateModel = _ctx.getPreRateModel(cvtrr);
                    BigDecimal rate = rateModel.getRateByNumber(name.replaceFirst("pre", ""));
                    if (BigDecimal.ZERO.compareTo(rate) == 0) {
                        return rate;
                    }
                    return rateModel.isMultiply() ? rate : BigDecimal.ONE.divide(rate, 16, RoundingMode.HALF_UP);
                } else
                    // 1.2 若不是汇率因子，则从当前数据值中获取对应因子的值
                    {
                        // Data factors are looked up by their parameters joined with '|'. A found
                        // value sets the recorder to true, and a missing one counts as zero
                        // without touching it.
                        BigDecimal val = (BigDecimal) kvMap.get(String.join("|", crrFormula.getRecord().getFactors().get(name).getParams()));
                        if (null != val) {
                            recorder.setRecord(isTrue);
                        }
                        return val == null ? BigDecimal.ZERO : val;
                    }
            } else {
                // 2.若表达式中不是因子，则从预先算出来的值中获取
                Object val = formulaValueMap.get(name);
                // Fragment values go through toString into BigDecimal. As with data factors, the
                // recorder is set only when a value exists, so it tells whether any operand had
                // data.
                if(val != null){
                    recorder.setRecord(isTrue);
                }
                return val == null ? BigDecimal.ZERO : new BigDecimal(val.toString());
            }
        });
        return engine;
    }

    @Override
    protected CvtEquation genEquation(String[] params) {
        String srcCurrencyNum = _ctx.getSrcCurrencyVo().number;
        // The current row's account and change type decide the rights-account rewrite in
        // rightsHandle.
        String accountNum = dimAndMemb.get(PresetConstant.ACCOUNT_DIM);
        String changeTypeNum = dimAndMemb.get(PresetConstant.CHANGETYPE_DIM);

        for (DynamicObject dy : udfs){
            DynamicObjectCollection entry = dy.getDynamicObjectCollection("entryentity");
            // The first rule in the group whose scope covers the row's members supplies the
            // equation; later matching rules are ignored, and null is returned when no rule
            // matches.
            boolean isOK = isInScopeForUserDefinedFormula(entry, dimAndMemb);

            if(isOK){
                String formula = dy.getString("convertformula");
                // The left side is always the CurrInputCvtAmount factor for these params, and a
                // blank formula gives an equation without a right side.
                CvtFactor leftEquation = CvtFactorFactory.instance(CvtFactorEnum.CurrInputCvtAmount, params);
                // 公式空直接返回
                if (StringUtils.isBlank(formula)) {
                    return new CvtEquation(leftEquation,null);
                }
                // 解析表达式
                formula = formula.replace("\"C.EC\"", "\"C." + srcCurrencyNum + "\"");
                formula = formula.replace("Inv(\"\"", "Inv(\"" + _ctx.getCvtOrgVo().number + "\"");
                if (formula.contains("\"P.CurrentPeriod\"") || formula.contains("\"P.LastPeriod\"") ||
                        formula.contains("\"FY.LastYear\"") || formula.contains("\"FY.CurrentYear\"")) {
                    formula = getYearAndPeriod(formula, _ctx);
                }
                // Each registered original fragment is replaced by its UUID so the engine resolves
                // it from formulaValueMap; this works only because the rewrites above match those
                // applied before registration in initBizData.
                for(Map.Entry<String, String> tempEntry:oldString2UUID.entrySet()){
                    formula = formula.replace(tempEntry.getKey(), tempEntry.getValue());
                }
                formula = rightsHandle(accountNum, changeTypeNum, formula);

                // Only items that name a CvtFactorEnum become factors of the right side, built
                // with the row params; other items, such as UUIDs, stay only in the expression
                // text.
                String[] split = splitFormula(formula);
                CvtFactorExpress rightEquation = new CvtFactorExpress(formula);
                for(String s:split){
                    CvtFactorEnum cvt = CvtFactorEnum.getCvtFactorEnumByName(s);
                    if(cvt!=null){
                        rightEquation.appendOnlyFactor(CvtFactorFactory.instance(cvt, params));
                    }
                }
                return new CvtEquation(leftEquation,rightEquation);
            }
        }
        return null;
    }

    /**
     * 判断是否满足当前穿透的范围，只判断主体组和其它组维度
     * @param dimEntry
     * @param dimAndMembMap
     * @return
     */
    public boolean isInScopeForUserDefinedFormula(DynamicObjectCollection dimEntry, Map<String, String> dimAndMembMap) {
        boolean isOK = true;
        Set<String> checked = new HashSet<>(16);
        // With a conversion audit trail set, audit trail entries count as already satisfied and
        // are never checked.
        if(_ctx.getConvertAudittrial()!=null){
            checked.add("AuditTrail");
        }

        int size = dimEntry.size();
        // Entries are sorted by id on a copy, so the original collection keeps its order; entries
        // of one dimension count as alternatives only when they are adjacent in this order.
        List<DynamicObject> entry = (List<DynamicObject>) dimEntry.clone();
        //按id顺序排序
        entry.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                if(o1.getLong("id")>o2.getLong("id")){
                    return 1;
                }
                return -1;
            }
        });
        // Dimensions combine with AND, and adjacent entries of one dimension combine with OR: a
        // miss fails only when the next entry belongs to another dimension or there is none. E.g.
        // with Account 1001, Account 1002, then a change-type range, and row account 1002, the
        // first entry misses, the second matches, then the range is tested. A dimension absent
        // from the map gives null and never matches.
        for (int i = 0; i < size; i++) {
            DynamicObject e = entry.get(i);
            String dimNum = e.getString("dimensionnum");
            if(checked.contains(dimNum)){
                continue;
            }
            DynamicObject custom = e.getDynamicObject("propertyvalue");
            boolean isCustom = custom != null;
            String enterMemb = dimAndMembMap.get(dimNum);
            // Plain members with the VALUE_10 bound compare by number; custom entries and other
            // bounds are expanded through getMembersNum.
            if(!isCustom&&e.getInt("membbound") == RangeEnum.VALUE_10.getValue()){
                if(e.getString("membernum").equals(enterMemb)){
                    checked.add(dimNum);
                }else{
                    if(i == size-1
                            || (i<size-1 && !entry.get(i+1).getString("dimensionnum").equals(dimNum))){
                        isOK = false;
                        return isOK;
                    }
                }
            }else{
                Set<String> membersNum = getMembersNum(dimNum,
                        isCustom?custom.getLong("id") + "@" + custom.getString("longnumber"):e.getString("membernum")
                        , e.getInt("membbound"), isCustom);
                if(membersNum.contains(enterMemb)){
                    checked.add(dimNum);
                }else{
                    if(i == size-1
                            || (i<size-1 && !entry.get(i+1).getString("dimensionnum").equals(dimNum))){
                        isOK = false;
                        return isOK;
                    }
                }
            }
        }
        return isOK;
    }

    /**
     * 找到按执行顺序最后一个自定义转换规则的汇率number
     * @param udfsGroup
     * @return
     */
    public String getConvertRateNumber(Map<Integer, List<DynamicObject>> udfsGroup) {
        // Each context scope pair contributes its first member, and that map is what
        // isInScopeForUserDefinedFormula checks the rules against.
        Collection<Pair<String, String[]>> scopes = _ctx.getScopes();
        Map<String, String> dimAndMembMap = new HashMap<>(scopes.size());
        for (Pair<String, String[]> pair : scopes) {
            dimAndMembMap.put(pair.p1, pair.p2[0]);
        }
        String rateNumber = null;
        if (udfsGroup == null || udfsGroup.isEmpty()) {
            return null;
        }
        //倒序
        NavigableMap<Integer, List<DynamicObject>> descendingMap = ((TreeMap) udfsGroup).descendingMap();
        for (List<DynamicObject> udfs : descendingMap.values()) {
            for (DynamicObject dy : udfs) {
                DynamicObjectCollection entry = dy.getDynamicObjectCollection("entryentity");
                boolean isOK = isInScopeForUserDefinedFormula(entry, dimAndMembMap);
                // The first rule in scope decides, unless its formula has neither a rate number
                // nor a current-usage factor, in which case scanning continues. A blank formula
                // returns null at once, and the raw formula is split without the rewrites
                // genEquation applies.
                if (isOK) {
                    String formula = dy.getString("convertformula");
                    // 公式空直接返回
                    if (StringUtils.isBlank(formula)) {
                        return null;
                    }
                    String[] split = splitFormula(formula);
                    for(String item:split){
                        // A rate number wins over the marker even when a factor appears earlier in
                        // the formula.
                        if(!StringUtils.isBlank(item) && SysMembConstant.rateNumbers.contains(item)){
                            rateNumber = item;
                            return rateNumber;
                        }
                    }
                    for(String item:split){
                        if(!StringUtils.isBlank(item)&&ifContains(item)){
                            return ONLY_HAS_CVT_NUMBER;
                        }
                    }
                }
            }
        }
        return null;
    }

    private boolean ifContains(String item) {
        // Exact match against the numbers in CvtFactorEnum4Edit's current usage list.
        List<CvtFactorEnum4Edit> currentUsage = CvtFactorEnum4Edit.getCurrentUsage();
        for (CvtFactorEnum4Edit cvtFactorEnum4Edit : currentUsage) {
            String number = cvtFactorEnum4Edit.getNumber();
            if(number.equals(item)){
                return true;
            }
        }
        return false;
    }

    /**
     * 取出带CVT的，或者CvtFactorEnum中的公式项
     * @param formula
     * @return
     */
    public String[] splitFormula(String formula){
        // Arithmetic and comparison operators become '!' separators and parentheses are removed,
        // then the text is split on '!'. E.g. X*(Y-Z) becomes X!Y!Z and yields X, Y, Z, while a<=b
        // yields a, an empty item, and b; getConvertRateNumber skips blank items.
        return formula.replaceAll("\\+","!") //　所有＋号加入隔板
                .replaceAll("\\-","!") //　所有－号加入隔板
                .replaceAll("\\*","!") //　所有*号加入隔板
                .replaceAll("\\/","!") //　所有/号加入隔板
                .replaceAll("\\(","")
                .replaceAll("\\)","")
                .replaceAll("=","!")
                .replaceAll(">","!")
                .replaceAll(">=","!")
                .replaceAll("<","!")
                .replaceAll("<=","!")
                .replaceAll("<>","!")
                .split("!");
    }

    /**
     * 权益类科目的表达式处理，将期间发生额因子替换为对应的期末/期初差额表达式
     * @param accountNum  当前行科目
     * @param changeTypeNum 当前行变动
     * @param formula 表达式
     * @return
     */
    private String rightsHandle(String accountNum, String changeTypeNum, String formula){
        // Only accounts loaded as rights type in getUserDefinedFormulasGroup are rewritten; other
        // accounts get the formula back unchanged.
        boolean existChangeTypeDimension = MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(_ctx.getModelVo().id));
        if (accountNum2Type.containsKey(accountNum)) {
            // Names that contain PeriodSumAmount are masked first so the bare-name rewrite below
            // cannot hit them; otherwise CurrPeriodSumAmount would turn into
            // Curr(CurrPeriodSumAmount-PrePeriodSumAmount). PreEndPeriodSumAmount is masked before
            // EndPeriodSumAmount because the latter is part of it.
            formula = formula.replace("CurrPeriodSumAmount", "temp1");
            formula = formula.replace("PrePeriodSumAmount", "temp2");
            formula = formula.replace("beginPeriodSumAmount", "temp3");
            formula = formula.replace("PreEndPeriodSumAmount", "temp4");
            formula = formula.replace("EndPeriodSumAmount", "temp5");
            // In the first period, a bare PeriodSumAmount becomes the current amount, or the end
            // amount minus BeginYSumAmount for an EndingBalance row when the model has a
            // change-type dimension. In later periods it becomes current minus previous, e.g.
            // PeriodSumAmount+CurrPeriodSumAmount turns into
            // (CurrPeriodSumAmount-PrePeriodSumAmount)+CurrPeriodSumAmount.
            if (_ctx.isFirstPeriod()) {
                if (existChangeTypeDimension && "EndingBalance".equals(changeTypeNum)) {
                    formula = formula.replace("PeriodSumAmount", "(EndPeriodSumAmount-BeginYSumAmount)");
                } else {
                    formula = formula.replace("PeriodSumAmount", "CurrPeriodSumAmount");
                }
            } else {
                formula = formula.replace("PeriodSumAmount", "(CurrPeriodSumAmount-PrePeriodSumAmount)");
            }
            formula = formula.replace("temp1", "CurrPeriodSumAmount");
            formula = formula.replace("temp2", "PrePeriodSumAmount");
            formula = formula.replace("temp3", "beginPeriodSumAmount");
            formula = formula.replace("temp4", "PreEndPeriodSumAmount");
            formula = formula.replace("temp5", "EndPeriodSumAmount");
            // PeriodYDTSumAmount does not contain the masked names, so it is rewritten after
            // unmasking: to end minus BeginYSumAmount for EndingBalance rows with a change-type
            // dimension, and to CurrPeriodSumAmount otherwise.
            if (existChangeTypeDimension && "EndingBalance".equals(changeTypeNum)) {
                formula = formula.replace("PeriodYDTSumAmount", "(EndPeriodSumAmount-BeginYSumAmount)");
            } else {
                formula = formula.replace("PeriodYDTSumAmount", "CurrPeriodSumAmount");
            }
        }
        return formula;
    }

    @Override
    protected boolean willGoBizConvertLogic() {
        return true;
    }

    @Override
    protected String[] getAccountTypeEnumFilterVals() {
        return null;
    }

    @Override
    public void afterConvert(){
        // Rules are reloaded and regrouped on each call, which also adds the rights accounts to
        // accountNum2Type.
        Map<Integer, List<DynamicObject>> udfsGroup = getUserDefinedFormulasGroup();
        if(udfsGroup == null || udfsGroup.isEmpty()){
            return;
        }
        // Each group, in ascending execution order, starts with empty save pairs and equations,
        // installs its rules and precomputed values, runs the base conversion and saves its own
        // results before the next group begins. initBizData must come before super.doConvert
        // because the filters, equations and engine read the maps it fills.
        udfsGroup.forEach((priority, list) -> {
            saveValPairs.clear();
            equations.clear();
            this.udfs = list;
            initBizData(list);
            super.doConvert();
            saveCvtValues2CubeDb(saveValPairs);
        });
    }

    @Override
    protected void addSaveValPair(Pair<String[], Object> p) {
        // Pairs are only collected here; afterConvert writes them with saveCvtValues2CubeDb once
        // the group's conversion has finished.
        saveValPairs.add(p);
    }
}
