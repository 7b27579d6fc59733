/*
 * Drives a year-start carry-forward for the Excel action layer. It lists, per organisation, the
 * report templates the user may carry. It proposes which current-year periods take data from which
 * prior-year period, and it runs the carry. All inputs come from the inherited param map, such as
 * model, scenario, year, period, entity and template ids, and serialized confirm entries. Each
 * public method reads that map on its own. The entryDatas and carryId returned by
 * yearCarryPerform, and the YearCarryTemplate list from getYearCarryDataCollectTemplate, match
 * what yearCarryConfirmOperation reads back. The carry itself is done by CarryServiceHelper. This
 * code adds submit and open-period checks, special account scopes from the carry map, a copy of
 * last period's exchange rates, and saved carry-status records.
 */
package kd.fi.bcm.formplugin.excel.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.CslSchemeServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OrgServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.excel.AbstractExcelAction;
import kd.fi.bcm.formplugin.excel.dto.CarryConfirmModel;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.formplugin.excel.dto.ReportTemplate;
import kd.fi.bcm.formplugin.excel.dto.YearCarryTemplate;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Apart from the logger, the class holds no state of its own. Every value it works with is read
 * from the param map passed to the AbstractExcelAction constructor.
 */
public class ExcelYearCarryAction extends AbstractExcelAction {

    protected WatchLogger log = BcmLogFactory.getWatchLogInstance(this.getClass());
    // region 常量
    private final static String NUMBER = "number";
    /**
     * These keys are shared by getDimensionPairList and the switch in handleTemplateViewPageDim.
     * They must stay compile-time constants to be usable as case labels.
     */
    private final static String scenario = "scenario";
    private final static String year = "year";
    private final static String period = "period";
    //endregion

    public ExcelYearCarryAction(Map<String, Object> param) {
        // getModelId and getModelNumber below read their values straight from this map.
        super(param);
    }

    // region 方法

    // region 获取年结模板
    public List<YearCarryTemplate> getYearCarryDataCollectTemplate() {

        // Builds the list shown on the collection screen. It loads the scheme's organisations for
        // the year and period, narrows them to the requested ids and to the user's read-write
        // rights, and picks the requested templates or all model templates minus those the user is
        // denied. It then builds one node per org and attaches each org's latest carry status.
        Long yearId = this.getYearId();
        Long periodId = this.getPeriodId();
        Long modelId = this.getModelId();
        Long scenarioId = this.getScenarioId();
        String yearNumber = getYearNumber();
        // The consolidation scheme id and number arrive as separate params and are passed together
        // as a Pair into the org query.
        Long cslschemeId = LongUtil.toLong(this.param.get("cslschemeId"));
        String cslschemeNum = StringUtil.toString(this.param.get("cslschemeNum"));

        List<Long> orgIds = (List<Long>) param.get("entityIds");
        List<Long> filterTempIds = (List<Long>) param.get("templateIds");

        Set<Long> templateIds = null;

        String strModelId = StringUtil.toString(modelId);
        // This local named param shadows the inherited param field for the rest of the method,
        // which is why entityIds and templateIds are read above it.
        CslSchemeServiceHelper.QueryOrgParam param = CslSchemeServiceHelper.QueryOrgParam.of("model", strModelId);
        param.setCslScheme(Pair.of(cslschemeId, cslschemeNum));
        param.set("year", yearNumber);
        param.set("period", periodId);
        DynamicObjectCollection orgs = CslSchemeServiceHelper.getOrgDynamicObjectCollection(param);
        // This runs before the fallback below, so when no entity ids are given, the ids are taken
        // from orgs as they stand after this call.
        OrgServiceHelper.dealNoMergeOrgs(orgs, modelId, scenarioId, yearId, periodId, null);
        // A missing or empty entityIds means every org returned for the scheme.
        if (null == orgIds || orgIds.size() == 0) {
            orgIds = orgs.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        }

        //获取权限
        Set<Long> rightOrgIds = new HashSet<>(16);
        boolean isAdmin = MemberPermHelper.isModelAdmin(modelId);
        // Model admins get every candidate org. Other users keep only orgs whose permission on the
        // entity dimension is exactly READWRITE, so read-only orgs and orgs with no permission
        // entry drop out.
        if (isAdmin) {
            rightOrgIds = orgIds.stream().collect(Collectors.toSet());
        } else {
            //获取操作维度
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and(NUMBER, "=", PresetConstant.ENTITY_DIM);
            DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", "id", new QFilter[]{filter});
            // A missing entity dimension yields 0 instead of failing, and the permission lookup
            // then runs with that id.
            long dimensionId = dimension == null ? 0L : dimension.getLong("id");
            Map<Long, PermEnum> permMap = MemberPermHelper.getPermByMemberIds("bcm_entitymembertree", modelId, orgIds.stream().collect(Collectors.toSet()), dimensionId);
            for (Long orgId : orgIds) {
                if (permMap.containsKey(orgId) && permMap.get(orgId) == PermEnum.READWRITE) {
                    rightOrgIds.add(orgId);
                }
            }
        }
        // Keeps the scheme's own org objects, not just ids, in their original order and limited to
        // permitted ids. Ids in entityIds that the scheme query did not return never appear.
        DynamicObjectCollection orgsList = new DynamicObjectCollection();
        for (Iterator iterator = orgs.iterator(); iterator.hasNext(); ) {
            DynamicObject org = (DynamicObject) iterator.next();
            if (rightOrgIds.contains(LongUtil.toLong(org.getPkValue()))) {
                orgsList.add(org);
            }
        }
        // Requested template ids are copied into a new set because removeAll below changes the
        // set.
        if (CollectionUtils.isNotEmpty(filterTempIds)) {
            templateIds = new HashSet<>(filterTempIds.size());
            templateIds.addAll(filterTempIds);
        } else {
            // 读取体系下所有的模板
            templateIds = TemplateRangeService.getAllTemplateIdByModel(this.getModelId());
        }

        // 移除没有权限的模板
        Set<Long> perm = getPerm(modelId);
        // getPerm returns an empty set for model managers, so nothing is removed for them.
        if (!perm.isEmpty()) {
            templateIds.removeAll(perm);
        }

        List<YearCarryTemplate> temps = buildCollectDataNodes(orgsList, templateIds);

        // Matches carry records by org id. Nodes whose org has no record keep no status.
        fillCarryStatus(temps, rightOrgIds);
        return temps;
    }
    // endregion

    // region 年结数据收集--年初结转数据收集操作
    public ExcelApiOutput yearCarryPerform() {
        // Proposes the period pairs to carry. Each current-year period that should receive data is
        // paired with the prior year, period and scenario it comes from. Entries saved in the
        // carry map for this model, scenario and year are preferred; without them, the pairs are
        // derived from the scenario's own periods.
        Long yearId = this.getYearId();
        Long modelId = this.getModelId();
        Long sceneId = this.getScenarioId();
        Long periodId = this.getPeriodId();

        // Only dseq is read; it orders year members so the previous year can be found.
        DynamicObject yobj = QueryServiceHelper.queryOne("bcm_fymembertree", "dseq",
                new QFilter[] { new QFilter("id", "=", yearId) });
        if (yobj == null) {
            return new ExcelApiOutput(false,
                    ResManager.loadKDString("当前所选财年不存在。", "ExcelYearCarryAction_1", "fi-bcm-formplugin"));
        }

        // The previous year is the member with the highest dseq below the selected year, among
        // members whose number starts with FY, limited to one row. For example, years with dseq 3,
        // 5 and 7 and a selected dseq of 7 give the year with dseq 5.
        QFilter seqqfilter = new QFilter("dseq", "<", yobj.get("dseq"));
        QFilter modelqfilter = new QFilter("model", "=", modelId);
        QFilter numberqf = new QFilter(NUMBER, "like", "FY%");
        DynamicObjectCollection lastyearobj = QueryServiceHelper.query("bcm_fymembertree", "id",
                new QFilter[] { seqqfilter, modelqfilter, numberqf }, "dseq desc", 1);
        if (lastyearobj == null || lastyearobj.size() == 0) {
            return new ExcelApiOutput(false,
                    ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。",
                            "ExcelYearCarryAction_2", "fi-bcm-formplugin"));
        }

        Set<String> filterPeriods = new HashSet<>();

        // When the model's CM012 parameter is on, only periods open (datastatus A) for every
        // selected org may be proposed.
        boolean isEnable = ConfigServiceHelper.getBoolParam(this.getModelId(), "CM012");
        if (isEnable) {
            List<String> orgNumbers = (List<String>) param.get("entityNumbers");
            QFilter qfModel = new QFilter("model", "=", modelId);
            QFilter qfOrg = new QFilter("orgnumber", "in", orgNumbers);
            QFilter qfScenario = new QFilter("scenario", "=", sceneId);
            QFilter qfYear = new QFilter("year", "=", yearId);
            QFilter qfStatus = new QFilter("datastatus", "=", "A");
            QFilter[] qFilters = new QFilter[] { qfModel, qfOrg, qfScenario, qfYear, qfStatus };
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_periodmanageentity",
                    "id, orgnumber, datastatus, entrystatus, period.number", qFilters);
            // Groups the open period numbers by org number.
            Map<String, Set<String>> orgPeriodNums = new HashMap<>(16);
            for (DynamicObject periodDyn : doc) {
                String orgNumber = periodDyn.getString("orgnumber");
                orgPeriodNums.putIfAbsent(orgNumber, new HashSet<>());
                orgPeriodNums.get(orgNumber).add(periodDyn.getString("period.number"));
            }
            // Every requested org must have at least one open row. An org with none is missing
            // from the map, which then holds fewer entries than entityNumbers.
            if (orgPeriodNums.size() != orgNumbers.size()) {
                return new ExcelApiOutput(false,
                        ResManager.loadKDString("选择的组织中不存在开启的期间，无法进行操作。", "ExcelYearCarryAction_3",
                                "fi-bcm-formplugin"));
            }
            // Intersects the per-org period sets. The first set is taken as is, later ones are
            // retained into it, and the loop stops early once the result is empty. For example,
            // org A {P1,P2,P3}, org B {P2,P3} and org C {P3} give {P3}. includes is the first
            // org's own set, so that map entry is narrowed as well.
            Set<String> includes = new HashSet<>();
            boolean isStartCal = false;
            for (Set<String> value : orgPeriodNums.values()) {
                if (isStartCal && includes.size() == 0) {
                    break;
                }
                if (!isStartCal) {
                    includes = value;
                    isStartCal = true;
                } else {
                    includes.retainAll(value);
                }
            }

            if (includes.size() == 0) {
                return new ExcelApiOutput(false,
                        ResManager.loadKDString("选择的组织中不存在开启的期间，无法进行操作。", "ExcelYearCarryAction_3",
                                "fi-bcm-formplugin"));
            }
            filterPeriods.addAll(includes);
        }

        String modelNum = this.getModelNumber();
        // Period numbers are compared as strings below, so only periods whose number sorts at or
        // after this one stay.
        String periodNum = MemberReader.findPeriodMemberById(modelNum, periodId).getNumber();

        // Chained and() calls change modelFilter itself. The id condition added later affects the
        // second query only because it is added after the first one has run.
        QFilter modelFilter = new QFilter("model", "=", modelId).and("scenario", "=", sceneId)
                .and(new QFilter("year", "=", yearId));
        // Any carry map for this model, scenario and year is enough; its id then limits the entry
        // query to that one map.
        DynamicObject first = QueryServiceHelper.queryOne("bcm_carrymap", "id", modelFilter.toArray());
        if (first != null) {
            long id = first.getLong("id");
            modelFilter.and("id", "=", id);
            String selefields = "id,entryentity.curperiod as curperiodid,"
                    + "entryentity.lastscenario,entryentity.lastperiod,entryentity.lastyear ";
            // Returns one row per carry-map entry in entry sequence order. The current period is
            // aliased curperiodid, the same alias the fallback query uses, so insertEntry reads
            // both shapes alike.
            DynamicObjectCollection carryObj = QueryServiceHelper.query("bcm_carrymap", selefields,
                    modelFilter.toArray(), "entryentity.seq");
            if (carryObj.size() > 0) {
                // Drops entries whose current period sorts before the selected period; with
                // open-period filtering it also drops periods not open for all orgs. For example,
                // selected P05 with filter {P05,P07} keeps P05 and P07 and drops P06.
                carryObj.removeIf(car -> {
                    // The period number is resolved through MemberReader because the entry query
                    // returns only the period id.
                    String cur = MemberReader.findPeriodMemberById(modelNum, car.getLong("curperiodid")).getNumber();
                    boolean result;
                    if (filterPeriods.size() == 0) {
                        result = cur.compareTo(periodNum) < 0;
                    } else {
                        result = cur.compareTo(periodNum) < 0 || !filterPeriods.contains(cur);
                    }
                    return result;
                });
                if (carryObj.size() > 0) {

                    // Passing true makes insertEntry take each row's own last period and scenario.
                    // The last year comes from the first surviving entry and is applied to every
                    // entry.
                    return new ExcelApiOutput(insertEntry(carryObj, yearId, sceneId,
                            carryObj.get(0).getLong("entryentity.lastyear"), true, String.valueOf(id)));
                }
            }
        }

        // 如果未找到设置的结转数据计算，则自动计算
        QFilter filter = new QFilter("id", "=", sceneId);
        // Fallback path: the periods configured on the scenario, read through its sceneperiod
        // base-data collection.
        DynamicObject dot = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "sceneperiod",
                new QFilter[] { filter });
        List<Long> ids = new ArrayList<>();
        DynamicObjectCollection periods = dot.getDynamicObjectCollection("sceneperiod");
        // Each element wraps the period in fbasedataid; only its id is needed for the next query.
        periods.forEach(p -> {
            ids.add(p.getDynamicObject("fbasedataid").getLong("id"));
        });
        QFilter idsFilter = new QFilter("id", "in", ids);
        // Sorted by number, so the last row is the highest period, which insertEntry uses as the
        // source period for every entry.
        DynamicObjectCollection periodCollection = QueryServiceHelper.query("bcm_periodmembertree",
                "id as curperiodid,number,name", new QFilter[] { new QFilter("model", "=", modelId), idsFilter },
                "number");
        if (periodCollection != null && periodCollection.size() > 0) {
            // Applies the same keep rule as the carry-map path, now on the period number column.
            periodCollection.removeIf(car -> {
                String cur = car.getString(NUMBER);
                boolean result;
                if (filterPeriods.size() == 0) {
                    result = cur.compareTo(periodNum) < 0;
                } else {
                    result = cur.compareTo(periodNum) < 0 || !filterPeriods.contains(cur);
                }
                return result;
            });
            if (periodCollection.size() > 0) {
                // No carry map is involved here, so carryId is empty and getCarrySpecialSetting
                // will later find no special entries.
                return new ExcelApiOutput(insertEntry(periodCollection, yearId, sceneId,
                        lastyearobj.get(0).getLong("id"), false, ""));
            }
        }
        // Reached when the scenario lists no period in this model or none survives filtering.
        return new ExcelApiOutput(false,
                ResManager.loadKDString("不存在明细期间。", "ExcelYearCarryAction_4", "fi-bcm-formplugin"));
    }
    // endregion

    // region 年结数据收集--默认值确定按钮操作
    public ExcelApiOutput yearCarryConfirmOperation() {
        // Runs the confirmed carry. Each element of dataCollectTemps is keyed by org id. Elements
        // with no templates go to the whole-org carry and the rest to the per-template carry. A
        // later element with the same org id replaces an earlier one in its map.
        Map<Long, YearCarryTemplate> yearCarryAllTemplates = new HashMap<>();
        Map<Long, YearCarryTemplate> yearCarryTemplates = new HashMap<>();
        Object object = param.get("dataCollectTemps");
        if (object == null) {
            return new ExcelApiOutput(false,
                    ResManager.loadKDString("参数设置有问题，请检查。", "ExcelYearCarryAction_16", "fi-bcm-formplugin"));
        }
        List<YearCarryTemplate> dataCollectTemps = JSON.parseArray(object.toString(), YearCarryTemplate.class);
        Long orgid = null;
        for (YearCarryTemplate dataCollectTemp : dataCollectTemps) {
            orgid = dataCollectTemp.getOrgId();
            if (dataCollectTemp.getTemplates() == null || dataCollectTemp.getTemplates().size() == 0) {
                yearCarryAllTemplates.put(orgid, dataCollectTemp);
            } else {
                yearCarryTemplates.put(orgid, dataCollectTemp);
            }
        }
        ExcelApiOutput excelApiOutput = new ExcelApiOutput(true);
        // 首次对全部模板进行计算，后续对选中模板进行计算
        if (yearCarryAllTemplates.size() > 0) {
            excelApiOutput = carryOperationInAllTemplates(yearCarryAllTemplates);
        }
        // Each org is carried separately and the loop does not stop on a failed output, so the
        // method returns the last org's result.
        if (excelApiOutput.isSuccess() && yearCarryTemplates.size() > 0) {
            for (Map.Entry<Long, YearCarryTemplate> yearCarryTemplate : yearCarryTemplates.entrySet()) {
                excelApiOutput = carryOperationInTemplates(yearCarryTemplate.getKey(), yearCarryTemplate.getValue());
            }
        }
        return excelApiOutput;
    }
    // endregion

    // endregion

    // region parivate方法

    // region 获取查询某些组织某些期间的数据状态
    private QFilter[] getPeriodQFilter(Long model, Set<String> orgNumbers, Long scenarioId, Long yearId,
                                       List<Long> periods, String statusField) {
        // Filters period-management rows of the given orgs, scenario, year and periods whose
        // status column equals A. statusField chooses which status column is tested.
        QFilter qfModel = new QFilter("model", "=", model);
        QFilter qfOrg = new QFilter("orgnumber", "in", orgNumbers);
        QFilter qfScenario = new QFilter("scenario", "=", scenarioId);
        QFilter qfYear = new QFilter("year", "=", yearId);
        QFilter qfPeriod = new QFilter("period", "in", periods);
        QFilter qfStatus = new QFilter(statusField, "=", "A");
        return new QFilter[] { qfModel, qfOrg, qfScenario, qfYear, qfPeriod, qfStatus };
    }
    // endregion

    // region 获取特殊结转
    private Map<String, Map<String, List<String>>> getCarrySpecialSetting() {

        // Reads the carry map named by carryId and reshapes its special entries into target period
        // number, then source period number, then a list of account-scope JSON strings. It returns
        // an empty map when carryId is absent or blank.
        Object carryId = param.get("carryId");
        Map<String, Map<String, List<String>>> map = new HashMap<>(16);
        // carryId must be a String here for the cast to succeed.
        if (carryId == null || StringUtils.isEmpty((String) carryId)) {
            return map;
        }
        DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache(LongUtil.toLong(carryId), "bcm_carrymap");

        // Entries with no account scope or no before periods add nothing.
        if (dyn != null && dyn.getDynamicObjectCollection("specialentry").size() > 0) {
            DynamicObjectCollection carryObjs = dyn.getDynamicObjectCollection("specialentry");
            for (DynamicObject carry : carryObjs) {
                if (StringUtils.isNotEmpty(carry.getString("accountscope"))) {
                    String sourceNum = carry.getDynamicObject("sourceperiod").getString(NUMBER);
                    DynamicObjectCollection colls = carry.getDynamicObjectCollection("beforeperiod");
                    if (CollectionUtils.isEmpty(colls)) {
                        continue;
                    }
                    for (DynamicObject coll : colls) {

                        // The inner maps are LinkedHashMaps so source periods keep special-entry
                        // order; carryOperationInAllTemplates walks that order backwards. For
                        // example, rows (source P12, before {P01}, scope S1) and (source P11,
                        // before {P01}, scope S2) give {P01: {P12:[S1], P11:[S2]}}.
                        map.putIfAbsent(coll.getString("fbasedataid.number"), new LinkedHashMap<>(16));
                        Map<String, List<String>> tem = map.get(coll.getString("fbasedataid.number"));
                        tem.putIfAbsent(sourceNum, new ArrayList<>());
                        tem.get(sourceNum).add(carry.getString("accountscope"));
                    }
                }
            }
        }
        return map;
    }
    // endregion

    private static final String getOperationBeginningOfTheYear() {
        // This localized operation name is used both as the log title and inside log descriptions.
        return ResManager.loadKDString("年初结转", "ExcelYearCarryAction_5", "fi-bcm-formplugin");
    }

    /**
     * This localized success word is appended to log descriptions.
     */
    private static final String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "ExcelYearCarryAction_6", "fi-bcm-formplugin");
    }

    // region 填充结果数据
    private JSONObject insertEntry(DynamicObjectCollection collection, Long yearId, Long scenarioId, Long lastYearId,
                                   boolean haveLastPeriod, String carryId) {
        // Turns the chosen rows into one CarryConfirmModel each. Ids, numbers and names of the
        // current and prior year, period and scenario are resolved through MemberReader. It
        // returns carryId together with the entries, and getCarrySpecialSetting later reads that
        // carryId back from param.
        String modelNum = getModelNumber();
        Long lastPeriodId = null;
        Long lastScenarioId = null;
        String lastPeriodNum = "";
        String lastScenarioNum = "";
        String lastPeriodName = "";
        String lastScenarioName = "";
        IDNumberTreeNode idNumberTreeNode = MemberReader.findFyMemberById(modelNum, lastYearId);
        String lastYearNum = idNumberTreeNode.getNumber();
        String lastYearName = idNumberTreeNode.getName();
        Long periodId = null;
        idNumberTreeNode = MemberReader.findFyMemberById(modelNum, yearId);
        String yearNum = idNumberTreeNode.getNumber();
        String yearName = idNumberTreeNode.getName();
        idNumberTreeNode = MemberReader.findScenaMemberById(modelNum, scenarioId);
        String scenarioNum = idNumberTreeNode.getNumber();
        String scenarioName = idNumberTreeNode.getName();
        int size = collection.size();
        // Without carry-map rows, every entry shares one source: the last, highest-numbered row as
        // last period and the current scenario as last scenario. For example, rows P05, P06 and
        // P07 all get P07 as last period. Callers pass only non-empty collections, which size - 1
        // requires.
        if (!haveLastPeriod) {
            lastPeriodId = collection.get(size - 1).getLong("curperiodid");
            lastPeriodNum = collection.get(size - 1).getString(NUMBER);
            lastPeriodName = collection.get(size - 1).getString("name");
            lastScenarioId = scenarioId;
            lastScenarioNum = scenarioNum;
            lastScenarioName = scenarioName;
        }
        List<CarryConfirmModel> carryConfirmModels = new ArrayList<>(size);
        CarryConfirmModel carryConfirmModel = null;
        for (DynamicObject obj : collection) {
            // Carry-map rows supply their own last period and scenario for each entry.
            if (haveLastPeriod) {
                lastPeriodId = obj.getLong("entryentity.lastperiod");
                idNumberTreeNode = MemberReader.findPeriodMemberById(modelNum, lastPeriodId);
                lastPeriodNum = idNumberTreeNode.getNumber();
                lastPeriodName = idNumberTreeNode.getName();

                lastScenarioId = obj.getLong("entryentity.lastscenario");
                idNumberTreeNode = MemberReader.findScenaMemberById(modelNum, lastScenarioId);
                lastScenarioNum = idNumberTreeNode.getNumber();
                lastScenarioName = idNumberTreeNode.getName();
            }
            carryConfirmModel = new CarryConfirmModel();
            carryConfirmModel.setYearId(yearId);
            carryConfirmModel.setYearNumber(yearNum);
            carryConfirmModel.setYearName(yearName);
            // curperiodid is the alias both callers' queries give the current period.
            periodId = obj.getLong("curperiodid");
            carryConfirmModel.setPeriodId(periodId);
            idNumberTreeNode = MemberReader.findPeriodMemberById(modelNum, periodId);
            carryConfirmModel.setPeriodNumber(idNumberTreeNode.getNumber());
            carryConfirmModel.setPeriodName(idNumberTreeNode.getName());

            carryConfirmModel.setScenarioId(scenarioId);
            carryConfirmModel.setScenarioNumber(scenarioNum);
            carryConfirmModel.setScenarioName(scenarioName);
            carryConfirmModel.setLastYearId(lastYearId);
            carryConfirmModel.setLastYearNumber(lastYearNum);
            carryConfirmModel.setLastYearName(lastYearName);

            carryConfirmModel.setLastScenarioId(lastScenarioId);
            carryConfirmModel.setLastScenarioNumber(lastScenarioNum);
            carryConfirmModel.setLastScenarioName(lastScenarioName);
            carryConfirmModel.setLastPeriodId(lastPeriodId);
            carryConfirmModel.setLastPeriodNumber(lastPeriodNum);
            carryConfirmModel.setLastPeriodName(lastPeriodName);

            carryConfirmModels.add(carryConfirmModel);

        }
        JSONObject returnData = new JSONObject(2);
        returnData.put("carryId", carryId);
        returnData.put("entryDatas", carryConfirmModels);
        return returnData;
    }
    // endregion

    // region 获取管理员权限以及无权限的模板
    private Set<Long> getPerm(Long modelId) {

        // 管理员无权限控制 读取全部
        boolean modelManager = MemberPermHelper.isModelManager(modelId);
        // Returns ids of templates the current user is denied (permission type NO). Model managers
        // get an empty set, which means nothing is removed.
        Set<Long> set = new HashSet<>();
        if (modelManager) {
            return set;
        }
        // The multimap groups ids by permission-type index; only the NO group is kept.
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity",
                String.valueOf(modelId), String.valueOf(RequestContext.get().getCurrUserId()));
        final Collection<Map.Entry<String, Long>> entries = map.entries();
        for (Map.Entry<String, Long> entrie : entries) {
            if (DataTypeEnum.NO.getIndex().equals(entrie.getKey())) {
                set.add(entrie.getValue());
            }
        }
        return set;
    }
    // endregion

    // region 按照组织、模板构建年结数据
    private List<YearCarryTemplate> buildCollectDataNodes(DynamicObjectCollection orgs, Set<Long> templateIds) {

        // For each org, works out which templates apply. It starts from templates dispensed to the
        // org, or to its source org when it is a shared copy, swaps each for the version valid in
        // the selected year and period, and drops those out of scenario, year or period range or
        // in a catalog the user is denied. It then keeps only active, editable fixed or dynamic
        // templates. Each org yields one node even when no template remains.
        boolean adminUserBol =
                MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(this.getModelId()));
        List<Long> noPerms = new ArrayList<>(1);
        // Users with root permission on the model skip the catalog check, which leaves noPerms
        // empty.
        if (!adminUserBol) {
            /**
             * 获取模板授权的数据
             */
            final ArrayListMultimap<String, Long> permissionMap = PermClassEntityHelper.getPermissionMap("bcm_templatecatalog",
                    String.valueOf(this.getModelId()), RequestContext.get().getUserId());
            // These are the catalog ids denied to the user; each template's catalog id is compared
            // against them below.
            noPerms = permissionMap.get(DataTypeEnum.NO.getIndex());
        }
        // Template models for all candidate ids are read once and reused for every org.
        List<TemplateModel> templateModelList = ReportRedisCache.queryTemplateModelFromCache(templateIds, false);
        List<kd.fi.bcm.common.Pair<String, String>> dimensionPairList = getDimensionPairList();
        List<YearCarryTemplate> temInfoSet = new ArrayList<>(16);
        Long scenarioId = this.getScenarioId();
        IDNumberTreeNode idNumberTreeNode = MemberReader.findScenaMemberById(this.getModelNumber(), scenarioId);
        // The scenario name is shared by every node; fillCarryStatus later uses it as the default
        // scene in the carry summary.
        String scenarioName = idNumberTreeNode.getName();

        if (orgs != null) {

            for (DynamicObject org : orgs) {
                YearCarryTemplate yearCarryTemplate = new YearCarryTemplate();
                yearCarryTemplate.setOrgNumber(org.getString(NUMBER));
                yearCarryTemplate.setOrgName(org.getString("name"));
                Long orrgId = org.getLong("id");
                yearCarryTemplate.setOrgId(orrgId);
                yearCarryTemplate.setScenarioId(scenarioId);
                yearCarryTemplate.setScenarioName(scenarioName);
                /**
                 * 1.已下发的模板 2.模板的权限
                 */
                Set<Long> orgIdSet = new HashSet<>(1);
                IDNumberTreeNode node = MemberReader.findMemberById(this.getModelId(), "bcm_entitymembertree", orrgId);
                Long orgBaseId;
                // A shared org member points at the member it was copied from, and the dispense
                // lookup is made against that base id.
                if (node.isShare()) {
                    orgBaseId = node.getCopyfromId();
                } else {
                    orgBaseId = orrgId;
                }
                orgIdSet.add(orgBaseId);
                // Each org gets a fresh copy, so templateIds itself is never handed to the
                // dispense lookup.
                Set<Long> tempIds = new HashSet<>(templateIds.size());
                tempIds.addAll(templateIds);
                Map<Long, Set<Long>> disMaps = TemplateRangeService.getTemplate2OrgMapOfDispense(this.getModelId(), tempIds, orgIdSet);
                // Only the keys of the narrowed map are used below, as source ids for the version
                // lookup.
                disMaps = delNoOrgMember(disMaps, orgIdSet);
                // Maps each source template id to the id valid for the selected year and period,
                // and the later checks work on those ids.
                Map<Long, Long> source2Right = TemplateUtil.getRightTplIdByVersioned(this.getModelId(),
                        this.getYearId(), this.getPeriodId(), disMaps.keySet());
                Set<Long> rTempIds = new HashSet<>(source2Right.values());
                // 移除维度范围不符或目录无权限的模板
                for (TemplateModel templateModel : templateModelList) {
                    if (!rTempIds.contains(templateModel.getId())) {
                        continue;
                    }
                    // true means the template's scenario, year or period range excludes the
                    // current selection.
                    boolean flag = handleTemplateViewPageDim(dimensionPairList, templateModel, true);
                    if (flag || noPerms.contains(templateModel.getTemplateCatalog().getId())) {
                        rTempIds.remove(templateModel.getId());
                    }
                }

                // 过滤数据
                QFilter qFilter = new QFilter("model", "=", this.getModelId());
                qFilter.and(new QFilter("id", "in", rTempIds));
                qFilter.and(new QFilter("usage", "=", "1"));
                qFilter.and("templatetype", "in",
                        new String[]{String.valueOf(TemplateTypeEnum.FIX.getType()), String.valueOf(TemplateTypeEnum.DYNA.getType())});
                qFilter.and("status", "=", "1");
                qFilter.and("isonlyread", "=", Boolean.FALSE);
                DynamicObjectCollection templateColls =
                        TreeBuilder.getTempTreeDynamicObjects(() -> new QFilter[] { qFilter }, null);
                rTempIds.clear();
                for (DynamicObject templateColl : templateColls) {
                    rTempIds.add(templateColl.getLong("id"));
                }
                // Templates are added in templateModelList order, not in query order.
                templateModelList.forEach(t -> {
                    if (rTempIds.contains(t.getId())) {
                        yearCarryTemplate.getTemplates().add(getReportTemplate(t));
                    }
                });
                temInfoSet.add(yearCarryTemplate);
            }
        }
        return temInfoSet;
    }
    // endregion

    // region 填充结转状态
    private void fillCarryStatus(List<YearCarryTemplate> billNodes, Set<Long> orgIdSet) {

        // Fills carry status and a readable carry summary on each node from saved carry records
        // for the same model, scenario, year and period.
        Long modelId = this.getModelId();
        Long yearId = this.getYearId();
        Long periodId = this.getPeriodId();
        Long scenarioId = this.getScenarioId();

        QFBuilder filter = new QFBuilder();
        filter.add("model", "=", modelId);
        filter.add("scene", "=", scenarioId);
        filter.add("year", "=", yearId);
        filter.add("period", "=", periodId);
        filter.add("org", "in", orgIdSet);
        String seletFields = "model,scene,year,period,org.name,org.number,lastscene,lastperiod,carrystatus,modifier,modifydate,"
                + "entryentity.account,entryentity.scope,entryentity.sourceperiod";
        // Records are sorted newest first, so the first record met for each org is its latest
        // status.
        DynamicObject[] allCarryStatus = BusinessDataServiceHelper.load("bcm_carryentity", seletFields,
                filter.toArray(), "modifydate desc");

        Map<String, DynamicObject> statustable = new HashMap<>(allCarryStatus.length);
        for (DynamicObject obj : allCarryStatus) {
            // Keyed by the org id as text, matching String.valueOf(n.getOrgId()) below.
            String key = obj.getString("org.id");
            if (!statustable.containsKey(key)) {
                statustable.put(key, obj);
            }
        }

        String modelNum = getModelNumber();
        // Empty when the selected year has no predecessor; the summary is then not filled.
        Optional<String> lastYear = PeriodUtils.getLastYear(modelNum, getYearNumber());
        // Supplies the default period name shown when a record has no last period; if absent, that
        // name stays null.
        Optional<String> endPeriod = PeriodUtils.getLastPeriod(modelNum, "M_M01", true);
        billNodes.forEach(n -> {
            DynamicObject dyObj = statustable.get(String.valueOf(n.getOrgId()));
            if (dyObj != null) {
                n.setCarryStatus(dyObj.getString("carrystatus"));
                // Status 0 sets the status only. Any other status also gets a summary of what was
                // carried and from where.
                if (!dyObj.getString("carrystatus").equals("0") && lastYear.isPresent()) {

                    String defaultPeriod = null;
                    if (endPeriod.isPresent()) {
                        defaultPeriod = MemberReader.findPeriodMemberByNum(modelNum, endPeriod.get()).getName();
                    }
                    n.setCarryContent(
                            setAccountStr(n.getScenarioName(), MemberReader.findFyMemberByNum(modelNum, lastYear.get()).getName(),
                                    defaultPeriod, dyObj));
                }
            }
        });
    }
    // endregion

    // region 设置账户结转内容
    private String setAccountStr(String defaultScene, String year, String defaultPeriod, DynamicObject dyObj) {
        // Builds the summary text. The default part reads scene_year_period followed by a
        // semicolon. When special rows exist, a special part follows with each account's scope
        // name suffixed by its source period, comma separated. A record's own last scene and last
        // period replace the defaults. For example, scene S, year FY1 and period P12 with no
        // special rows give the default label followed by S_FY1_P12 and a semicolon.
        StringBuilder sb = new StringBuilder();
        DynamicObjectCollection dyns = dyObj.getDynamicObjectCollection("entryentity");
        if (StringUtils.isNotEmpty(dyObj.getString("lastscene.name"))) {
            defaultScene = dyObj.getString("lastscene.name");
        }
        if (StringUtils.isNotEmpty(dyObj.getString("lastperiod.name"))) {
            defaultPeriod = dyObj.getString("lastperiod.name");
        }
        sb.append(ResManager.loadKDString("默认：", "ExcelYearCarryAction_7", "fi-bcm-formplugin")).append(defaultScene)
                .append("_").append(year).append("_").append(defaultPeriod).append(";");
        if (dyns.size() != 0) {
            sb.append(ResManager.loadKDString("特殊：", "ExcelYearCarryAction_8", "fi-bcm-formplugin"));
            for (DynamicObject dyn : dyns) {
                IDNumberTreeNode member = MemberReader.findMemberById(this.getModelId(), "bcm_accountmembertree",
                        dyn.getLong("account.id"));
                RangeEnum.buildScopeShowName(sb, member.getName(), dyn.getInt("scope"));
                // Drops the buffer's last character after the scope name is added and before the
                // period suffix is appended.
                sb = new StringBuilder(sb.substring(0, sb.length() - 1));
                // A special row without its own source period falls back to the default period.
                String appendPeriod = defaultPeriod;
                if (dyn.getDynamicObject("sourceperiod") != null) {
                    appendPeriod = dyn.getDynamicObject("sourceperiod").getString("name");
                }
                sb.append("_").append(appendPeriod).append(",");
            }
            // Removes the trailing comma left by the loop.
            sb = new StringBuilder(sb.substring(0, sb.length() - 1));
        }
        return sb.toString();
    }
    // endregion

    // region 年结数据收集全部模板
    private ExcelApiOutput carryOperationInAllTemplates(Map<Long, YearCarryTemplate> yearCarryAllTemplates) {
        // Carries whole orgs. It checks that none is submitted in any confirmed period and, with
        // CM012 on, that every org/period pair is open. For each confirmed entry it runs the
        // general carry and any special account carries, collects exchange-rate copies, and at the
        // end writes one carry record per org and entry.
        Long modelId = this.getModelId();
        List<Long> orgIds = new ArrayList<>(yearCarryAllTemplates.size());
        orgIds.addAll(yearCarryAllTemplates.keySet());
        Set<String> orgNumbers = new HashSet<>();
        // Each org contributes its number and also parent number plus underscore plus number; both
        // forms go to the carry service as org numbers.
        DynamicObjectCollection result = QueryServiceHelper.query("bcm_entitymembertree",
                "id,number,name,parent.number", new QFilter[] { new QFilter("id", "in", yearCarryAllTemplates.keySet()),
                        new QFilter("model", "=", modelId) });
        result.forEach(e -> {
            orgNumbers.add(e.getString(NUMBER));
            orgNumbers.add(e.getString("parent.number") + "_" + e.getString(NUMBER));
        });
        // No matching member rows means there is nothing to carry.
        if (orgNumbers.size() == 0) {
            return new ExcelApiOutput(false,
                    ResManager.loadKDString("没有查询到对应组织维度信息。", "ExcelYearCarryAction_17", "fi-bcm-formplugin"));
        }

        // These entries are the ones proposed by yearCarryPerform. The first entry supplies
        // scenario and year for the whole batch, so the list must not be empty.
        List<CarryConfirmModel> CaryyEntrys =
                JSON.parseArray(param.get("CaryyEntrys").toString(), CarryConfirmModel.class);
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Long scenarioId = CaryyEntrys.get(0).getScenarioId();
        String scenarioNumber = CaryyEntrys.get(0).getScenarioNumber();
        Long yearId = CaryyEntrys.get(0).getYearId();
        List<Long> curPeriodIds = CaryyEntrys.stream().map(e -> e.getPeriodId()).collect(Collectors.toList());
        // Keys join org number and period number with no separator; the open-period check below
        // removes each key it finds.
        Set<String> orgAndPeriod = new HashSet<>(16);
        for (YearCarryTemplate yearCarryAllTemplate : yearCarryAllTemplates.values()) {
            for (CarryConfirmModel CaryyEntry : CaryyEntrys) {
                orgAndPeriod.add(yearCarryAllTemplate.getOrgNumber() + CaryyEntry.getPeriodNumber());
            }
        }
        Map<Long, McStatus> mcStatusMap = new HashMap<>(16);
        // Statuses for every period are merged into one map keyed by org, so a later period's
        // status replaces an earlier one for the same org.
        for (Long period : curPeriodIds) {
            mcStatusMap.putAll(McStatus.batchGetMcStatus(modelId, orgIds, scenarioId, yearId, period));
        }
        // Any submitted org stops the whole batch before anything is carried.
        boolean anyMatch = mcStatusMap.values().stream().anyMatch(m -> {
            if (m.getFlow().isSubmit()) {
                return true;
            }
            return false;
        });
        if (anyMatch) {
            return new ExcelApiOutput(false, ResManager.loadKDString("选中记录中包含已提交或者已归档的组织，无法执行此操作。",
                    "ExcelYearCarryAction_9", "fi-bcm-formplugin"));
        }

        List<DynamicObject> need2save = new ArrayList<>();
        boolean isEnable = ConfigServiceHelper.getBoolParam(this.getModelId(), "CM012");

        // 判断期间是否开启
        QFilter[] qFilters = getPeriodQFilter(modelId, orgNumbers, scenarioId, yearId, curPeriodIds, "datastatus");
        // Rows are ordered by period; the check below only removes keys, so the order does not
        // change its result.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_periodmanageentity",
                "id, orgnumber, period.number, datastatus, entrystatus", qFilters, "period");

        // Closed-period check: only with CM012 on.
        // Every org/period pair still left has no open row and is listed in the error.
        if (isEnable) {
            for (DynamicObject periodDyn : doc) {
                String periodNumber = periodDyn.getString("period.number");
                String orgName = periodDyn.getString("orgnumber");
                orgAndPeriod.remove(orgName + periodNumber);
            }
            if (orgAndPeriod.size() > 0) {
                return new ExcelApiOutput(false, String.format(ResManager.loadKDString(
                        "%s期间数据期间已关闭或未开启，无法进行操作。", "ExcelYearCarryAction_10", "fi-bcm-formplugin"),
                        orgAndPeriod.stream().collect(Collectors.joining(","))));
            }
        }
        Map<String, Map<String, List<String>>> periodAccount = getCarrySpecialSetting();
        // For each confirmed entry the general carry runs first for all orgs. If special scopes
        // exist for that target period, their accounts are then carried again from their own
        // source periods.
        for (CarryConfirmModel CaryyEntry : CaryyEntrys) {
            Map<String, List<String>> accounts = periodAccount.get(CaryyEntry.getPeriodNumber());
            // 科目在范围内为空，包含一般情况即无特殊计算
            CarryServiceHelper.carry(modelId, modelNumber, scenarioNumber, CaryyEntry.getLastYearNumber(),
                    CaryyEntry.getLastPeriodNumber(), CaryyEntry.getYearNumber(), CaryyEntry.getPeriodNumber(), orgNumbers);
            if (accounts == null) {
                for (DynamicObject res : result) {
                    String opDescriotion = res.getString(NUMBER) + " " + res.getString("name") + ","
                            + getOperationBeginningOfTheYear() + getOperationStstusSuccess();
                    ExcelActionHelper.writeLog(getOperationBeginningOfTheYear(), opDescriotion, this.getModelId(),
                            "bcm_carryconfirm_multi");
                }
            } else {
                Map<String, Set<String>> accountNumsMap = new LinkedHashMap<>(16);
                StringBuilder sb = new StringBuilder();

                // Expands each scope JSON list into account numbers per source period, and records
                // each named account and its range in sb for the log.
                accounts.forEach((key, val) -> {
                    Set<String> set = new HashSet<>();
                    accountNumsMap.put(key, set);
                    for (String v : val) {
                        List<Map<String, String>> tempList = SerializationUtils.fromJsonString(v, List.class);
                        // Within one scope string, a repeated id keeps its last scope.
                        Map<String, Integer> idScopeMap = new HashMap<>(16);
                        tempList.forEach(map -> {
                            Integer integer = idScopeMap.put(map.get("id"), Integer.valueOf(map.get("scope")));
                        });
                        idScopeMap.forEach((id, scope) -> {
                            String accountNum = MemberReader.findMemberById(modelId, "bcm_accountmembertree", Long.valueOf(id)).getNumber();
                            // matchItems adds every account number that falls in this member's
                            // range to the current source period's set.
                            new MembRangeItem("bcm_accountmembertree", Long.valueOf(id), accountNum, RangeEnum.getRangeByVal(scope),
                                    false, modelId).matchItems(c -> set.add(c.number));
                            sb.append(accountNum).append("@").append(RangeEnum.getRangeByVal(scope).getName())
                                    .append(",");
                        });
                    }
                });
                // Keeps only leaf, non exchange-rate accounts of this model in each set.
                removeExchangeAccount(modelId, accountNumsMap);
                Set<String> usedAccounts = new HashSet<>();
                boolean have = false;
                // Walks source periods from last to first, and an account carried once is removed
                // from earlier periods. For example, P11 {A,B} then P12 {B}: P12 carries B, then
                // P11 carries only A.
                ListIterator<Map.Entry<String, Set<String>>> iterator =
                        new ArrayList<>(accountNumsMap.entrySet()).listIterator(accountNumsMap.size());
                while (iterator.hasPrevious()) {
                    // have becomes true once any source period exists, even if every set ends up
                    // empty, and it selects the detailed log text.
                    have = true;
                    Map.Entry<String, Set<String>> entry = iterator.previous();
                    entry.getValue().removeAll(usedAccounts);
                    if (entry.getValue().size() > 0) {
                        CarryServiceHelper.carry(modelId, modelNumber, scenarioNumber, CaryyEntry.getLastYearNumber(),
                                entry.getKey(), CaryyEntry.getYearNumber(), CaryyEntry.getPeriodNumber(), orgNumbers,
                                entry.getValue(), null);

                        usedAccounts.addAll(entry.getValue());
                    }

                }
                for (DynamicObject res : result) {
                    String opDescriotion;
                    if (have) {
                        opDescriotion = res.getString(NUMBER) + " " + res.getString("name") + " " + sb
                                + getOperationStstusSuccess();
                        ExcelActionHelper.writeLog(getOperationBeginningOfTheYear(), opDescriotion, this.getModelId(),
                                "bcm_carryconfirm_multi");
                    } else {
                        opDescriotion = res.getString(NUMBER) + " " + res.getString("name") + ","
                                + getOperationBeginningOfTheYear() + getOperationStstusSuccess();
                        ExcelActionHelper.writeLog(getOperationBeginningOfTheYear(), opDescriotion, this.getModelId(),
                                "bcm_carryconfirm_multi");
                    }

                }
            }
            // 需要汇率计算保存的数据
            need2save.addAll(getExchangeData(modelId, scenarioId, CaryyEntry.getYearId(), CaryyEntry.getPeriodId(),
                    CaryyEntry.getLastYearId(), CaryyEntry.getLastPeriodId()));
        }
        // Exchange-rate copies for all entries are saved together after every carry has run.
        SaveServiceHelper.save(need2save.toArray(new DynamicObject[need2save.size()]));

        // 添加年结记录
        DynamicObject[] dyns = new DynamicObject[CaryyEntrys.size() * orgIds.size()];
        // Creates one carry record per org and confirmed entry, org by org, which fills dyns
        // exactly. For example, 2 orgs and 3 entries give 6 records.
        int index = 0;
        for (int i = 0; i < orgIds.size(); i++) {
            // 期间信息
            for (CarryConfirmModel CaryyEntry : CaryyEntrys) {
                DynamicObject carryObj = BusinessDataServiceHelper.newDynamicObject("bcm_carryentity");
                carryObj.set("model", modelId);
                carryObj.set("scene", scenarioId);
                carryObj.set("lastscene", CaryyEntry.getLastScenarioId());
                carryObj.set("year", yearId);
                carryObj.set("period", CaryyEntry.getPeriodId());
                carryObj.set("lastperiod", CaryyEntry.getLastPeriodId());
                carryObj.set("org", orgIds.get(i));
                // Status 1 marks a finished carry; fillCarryStatus treats any status other than 0
                // as carried.
                carryObj.set("carrystatus", "1");
                carryObj.set("modifier", RequestContext.get().getCurrUserId());
                carryObj.set("modifydate", TimeServiceHelper.now());
                // The entry period's special scopes are stored as detail rows holding account id,
                // scope and source period, which setAccountStr later reads back.
                Map<String, List<String>> accounts = periodAccount.get(CaryyEntry.getPeriodNumber());
                if (!kd.bos.orm.util.CollectionUtils.isEmpty(accounts)) {
                    DynamicObjectCollection colls = carryObj.getDynamicObjectCollection("entryentity");

                    accounts.forEach((per, accs) -> {
                        for (String str : accs) {
                            List<Map<String, String>> tempList = SerializationUtils.fromJsonString(str, List.class);
                            for (Map<String, String> mem : tempList) {
                                DynamicObject temp = new DynamicObject(colls.getDynamicObjectType());
                                temp.set("account", LongUtil.toLong(mem.get("id")));
                                temp.set("scope", mem.get("scope"));
                                temp.set("sourceperiod",
                                        MemberReader.findPeriodMemberByNum(modelNumber, per).getId());
                                colls.add(temp);
                            }
                        }
                    });
                }
                dyns[index] = carryObj;
                index++;
            }
        }
        SaveServiceHelper.save(dyns);
        return new ExcelApiOutput(true);

    }
    // endregion

    // region 年结数据收集选中模板
    private ExcelApiOutput carryOperationInTemplates(Long orgid, YearCarryTemplate yearCarryTemplate) {
        // Carries one org, limited to the accounts used by its chosen templates. Template sheets
        // are scanned for areas whose change type is BFLY or BBOY, and their accounts are carried
        // for each confirmed entry. Then exchange rates are copied and one batch of operation logs
        // is written.
        if (yearCarryTemplate == null || yearCarryTemplate.getTemplates() == null
                || yearCarryTemplate.getTemplates().size() == 0) {
            throw new KDBizException(ResManager.loadKDString("没有需要年结的报表记录。", "ExcelYearCarryAction_11", "fi-bcm-formplugin"));
        }
        boolean isDC = true;
        // Maps org ids to the number forms passed to the carry service.
        Map<Long, Set<String>> orgIdNumberMap = getOrgNumbers(orgid);
        Set<String> orgnumbers = new HashSet<>(16);
        for (Set<String> numset : orgIdNumberMap.values()) {
            orgnumbers.addAll(numset);
        }
        Long modelId = this.getModelId();
        Long scenarioId = this.getScenarioId();
        Long yearId = this.getYearId();
        Long periodId = this.getPeriodId();
        // Status is checked for the selected period only, while the whole-org path checks every
        // confirmed period.
        Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelId, orgIdNumberMap.keySet(), scenarioId, yearId, periodId);

        for (Map.Entry<Long, Set<String>> entry : orgIdNumberMap.entrySet()) {
            McStatus mcStatus = mcStatusMap.get(entry.getKey());
            // A submitted org loses its numbers; if none remain, the method returns a failure.
            if (mcStatus.getFlow().isSubmit()) {
                orgnumbers.removeAll(entry.getValue());
            }
        }

        // With this fixed at 1, an empty org list is reported as a failure and success uses the
        // plain message.
        String onlyselfOrNot = "1";
        if (orgnumbers.size() == 0) {
            if ("1".equals(onlyselfOrNot)) {
                return new ExcelApiOutput(false,
                        ResManager.loadKDString("当前记录在智能合并中的流程状态不是处理中，不允许进行年初结转。", "ExcelYearCarryAction_12",
                                "fi-bcm-formplugin"));
            } else {
                return new ExcelApiOutput(true, ResManager.loadKDString(
                        "年结成功，已跳过智能合并中流程状态为非处理中的组织记录。", "ExcelYearCarryAction_13", "fi-bcm-formplugin"));
            }
        }

        List<CarryConfirmModel> CaryyEntrys =
                JSON.parseArray(param.get("CaryyEntrys").toString(), CarryConfirmModel.class);

        List<DynamicObject> need2save = new ArrayList<>();

        // 存储年结相关信息
        List<String> opDescriotions = new ArrayList<>(yearCarryTemplate.getTemplates().size());
        for (ReportTemplate template : yearCarryTemplate.getTemplates()) {
            long templateId = template.getId();
            if (isDC) {
                Set<String> accounts = new HashSet<>();
                // Reads change-type and account members from the template's sheet; each returned
                // map is one analysed area.
                List<Map<String, Set<String>>> scope =
                        SpreadMemUtil.analysisMemberFromSheet(SpreadMemUtil.querySpreadManager(templateId),
                                TemplateUtil.getTempModel(templateId), new String[] { DimTypesEnum.CHANGETYPE.getNumber(),
                                        DimTypesEnum.ACCOUNT.getNumber() });
                scope.forEach(e -> {
                    Set<String> cts =
                            e.get(PresetConstant.CHANGETYPE_DIM);
                    // Only areas tagged with change type BFLY or BBOY add accounts; areas without
                    // a change type are skipped.
                    if (cts != null && (cts.contains("BFLY") || cts.contains("BBOY"))) {
                        accounts.addAll(e.get(PresetConstant.ACCOUNT_DIM));
                    }
                });
                // A template that yields no accounts carries nothing and adds no log line.
                if (accounts.size() > 0) {

                    // Each template runs one carry per confirm entry and one log line.
                    // Exchange rates are copied once per entry after all templates.
                    for (CarryConfirmModel CaryyEntry : CaryyEntrys) {
                        CarryServiceHelper.carry(this.getModelId(), this.getModelNumber(), CaryyEntry.getScenarioNumber(),
                                CaryyEntry.getLastYearNumber(), CaryyEntry.getLastPeriodNumber(),
                                CaryyEntry.getYearNumber(), CaryyEntry.getPeriodNumber(), orgnumbers, accounts, null);
                        opDescriotions.add(String.format(ResManager.loadKDString("%1$s %2$s %3$s,年结操作成功。",
                                "ExcelYearCarryAction_18", "fi-bcm-formplugin"), orgid, template.getNumber(),
                                template.getName()));
                    }
                }

            }
        }
        // Exchange rates are copied only if some template was carried.
        if (opDescriotions.size() > 0) {
            for (CarryConfirmModel CaryyEntry : CaryyEntrys) {
                need2save.addAll(getExchangeData(modelId, scenarioId, CaryyEntry.getYearId(), CaryyEntry.getPeriodId(),
                        CaryyEntry.getLastYearId(), CaryyEntry.getLastPeriodId()));
            }
        }
        // Exchange-rate rows are saved in one call. Log lines are written only
        // when something was carried.
        SaveServiceHelper.save(need2save.toArray(new DynamicObject[need2save.size()]));
        if (opDescriotions.size() > 0) {
            ExcelActionHelper.batchWriteOperationLog(ResManager.loadKDString("年结", "ExcelYearCarryAction_19", "fi-bcm-formplugin"),
                    opDescriotions, this.getModelId(), "bcm_carryconfirm");
        }

        if ("1".equals(onlyselfOrNot)) {
            return new ExcelApiOutput(true, ResManager.loadKDString("年结执行成功。", "ExcelYearCarryAction_14", "fi-bcm-formplugin"));
        } else {
            return new ExcelApiOutput(true,
                    ResManager.loadKDString("年结成功，已跳过智能合并中流程状态为非处理中的组织记录。", "ExcelYearCarryAction_15",
                            "fi-bcm-formplugin"));
        }
    }
    // endregion

    // region 获取组织编码
    private Map<Long, Set<String>> getOrgNumbers(Long orgid) {
        // Returns org id mapped to the number forms to carry. The branch that collects the org's
        // subtree needs onlyselfOrNot 2; with it set to 1, the result is just the org's own id and
        // number.
        Map<Long, Set<String>> orgIdNumberMap = new HashMap<>(16);
        String onlyselfOrNot = "1";
        DynamicObject org = QueryDimensionServiceHelper.getMemMsgById(String.valueOf(orgid),
                "bcm_entitymembertree");
        if (!DimTypesEnum.ENTITY.getNumber().equals(org.getString(NUMBER)) && onlyselfOrNot.equals("2")) {
            QFBuilder qf = new QFBuilder("model", "=", this.getModelId());
            qf.add("cslscheme", "=", org.getLong("cslscheme"));
            // Matches members whose longnumber starts with this org's longnumber, that is the org
            // and its subtree within the same scheme.
            qf.add("longnumber", "like", org.getString("longnumber") + "%");
            DynamicObjectCollection result = QueryServiceHelper.query("bcm_entitymembertree",
                    "id,number,parent.number", qf.toArray());
            result.forEach(e -> {
                Set<String> tempnums1 = new HashSet<>(2);
                tempnums1.add(e.getString(NUMBER));
                tempnums1.add(e.getString("parent.number") + "_" + e.getString(NUMBER));
                orgIdNumberMap.put(e.getLong("id"), tempnums1);
            });

        } else {
            Set<String> tempnums = new HashSet<>(2);
            tempnums.add(org.getString(NUMBER));
            orgIdNumberMap.put(org.getLong("id"), tempnums);
        }
        return orgIdNumberMap;
    }
    // endregion

    private void removeExchangeAccount(Long modelId, Map<String, Set<String>> accountNums) {
        // Narrows each account set to leaf, non exchange-rate accounts of the model. When no
        // account qualifies, the sets are left as they were.
        Set<String> allAccount = new HashSet<>();
        for (Set<String> nums : accountNums.values()) {
            allAccount.addAll(nums);
        }
        QFBuilder qb = new QFBuilder();
        qb.add(NUMBER, "in", allAccount);
        qb.add("accounttype", "!=", AccountTypeEnum.EXCHANGERATE.index);
        qb.add("model", "=", modelId);
        qb.add("isleaf", "=", true);
        DynamicObjectCollection cols = QueryServiceHelper.query("bcm_accountmembertree", NUMBER, qb.toArray());
        if (!CollectionUtils.isEmpty(cols)) {
            Set<String> contains = cols.stream().map(col -> col.getString(NUMBER)).collect(Collectors.toSet());
            for (Set<String> value : accountNums.values()) {
                value.retainAll(contains);
            }
        }

    }

    /**
     * Copies last period's exchange-rate rows into the target year and period. Each row reuses the
     * target's existing row with the same source and target, or a new row with a fresh global id.
     * Shared fields are copied, and non-zero period-end, average and user-defined rates become the
     * beginning-of-year rates. Rows are returned unsaved.
     */
    private List<DynamicObject> getExchangeData(Long modelId, Long scenarioId, Long yearId, Long periodId,
                                                Long lastyearId, Long lastperiodId) {

        // 上期汇率数据
        QFBuilder qfb = new QFBuilder();
        qfb.add("model", "=", modelId);
        qfb.add("scene", "=", scenarioId);
        qfb.add("fy", "=", lastyearId);
        qfb.add("period", "=", lastperiodId);

        // Selects every field of the entity plus id, so all copied fields are present.
        DynamicObjectCollection exchange = QueryServiceHelper.query("bcm_exchagerate",
                String.join(",", EntityMetadataCache.getDataEntityType("bcm_exchagerate").getAllFields().keySet())
                        + ",id",
                qfb.toArray());
        List<DynamicObject> exchanges = new ArrayList<>();
        // These fields are copied unchanged from the source row.
        List<String> alikefiled = new ArrayList<>();
        alikefiled.add("entity");
        alikefiled.add("source");
        alikefiled.add("target");
        alikefiled.add("precision");
        alikefiled.add("mutual");
        alikefiled.add("model");
        alikefiled.add("scene");
        alikefiled.add("eseq");
        // Maps old row id to target row id and is used to repoint fromid; a reference resolves
        // only to a row already handled earlier in this loop.
        Map<Long, Long> idmap = new HashMap<>();
        for (DynamicObject dynamicObject : exchange) {
            QFBuilder qfb2 = new QFBuilder();
            qfb2.add("model", "=", modelId);
            qfb2.add("scene", "=", scenarioId);
            qfb2.add("fy", "=", yearId);
            qfb2.add("period", "=", periodId);
            qfb2.add("source", "=", dynamicObject.get("source"));
            qfb2.add("target", "=", dynamicObject.get("target"));
            DynamicObject obj = BusinessDataServiceHelper.loadSingle("bcm_exchagerate", "id", qfb2.toArray());
            if (obj == null) {
                obj = BusinessDataServiceHelper.newDynamicObject("bcm_exchagerate");
                obj.set("id", GlobalIdUtil.genGlobalLongId());
            } else {
                // The first lookup loaded only id, so the full object is loaded before its fields
                // are set.
                obj = BusinessDataServiceHelper.loadSingle(obj.get("id"), "bcm_exchagerate");
            }
            idmap.put(dynamicObject.getLong("id"), obj.getLong("id"));
            for (String string : alikefiled) {
                obj.set(string, dynamicObject.get(string));
            }
            // A zero rate leaves the target's field as loaded. For example, periodend 6.9 sets
            // beginyear to 6.9, while periodend 0 keeps beginyear.
            if (dynamicObject.getBigDecimal("periodend").compareTo(BigDecimal.ZERO) != 0) {

                obj.set("beginyear", dynamicObject.get("periodend"));
            }
            if (dynamicObject.getBigDecimal("average").compareTo(BigDecimal.ZERO) != 0) {
                obj.set("boyaveragerate", dynamicObject.get("average"));
            }
            if (dynamicObject.getBigDecimal("userdefine").compareTo(BigDecimal.ZERO) != 0) {
                obj.set("boyuserdefinedrate", dynamicObject.get("userdefine"));
            }
            if (StringUtils.isNotEmpty(dynamicObject.getString("fromid"))) {
                obj.set("fromid", idmap.get(dynamicObject.getLong("fromid")));
            }
            // Moves the row to the target year and period.
            obj.set("fy", yearId);
            obj.set("period", periodId);
            exchanges.add(obj);
        }
        return exchanges;
    }
    // endregion

    // region
    private String getModelNumber() {
        // modelNumber must be present in param, or toString fails on null.
        return param.get("modelNumber").toString();
    }
    // endregion

    // region protect方法
    @Override
    protected Long getModelId() {
        // The cast requires modelId to be stored as a Long.
        return (Long) param.get("modelId");
    }
    // endregion

    private Map<Long, Set<Long>> delNoOrgMember(Map<Long, Set<Long>> distributeMap, Set<Long> orgRangeBaseMember) {

        // Drops templates with a null or empty org set and narrows the others in place to the
        // given base ids; a template whose set becomes empty stays as a key. For example,
        // {T1:{O1,O2}, T2:{}} with {O1} gives {T1:{O1}}.
        Map<Long, Set<Long>> distributeMapTemp = new HashMap<>();
        distributeMap.forEach((p, v) -> {
            if (v == null || v.size() == 0) {
                return;
            }
            v.retainAll(orgRangeBaseMember);
            distributeMapTemp.put(p, v);
        });
        return distributeMapTemp;
    }

    // region 模板校验

    // region 获取维度对
    private List<kd.fi.bcm.common.Pair<String, String>> getDimensionPairList() {
        // Pairs the scenario, year and period keys with their member entities; the list order sets
        // the check order in handleTemplateViewPageDim.
        List<kd.fi.bcm.common.Pair<String, String>> dimensionPairList =
                Lists.newArrayList(kd.fi.bcm.common.Pair.onePair(scenario, "bcm_scenemembertree"),
                        kd.fi.bcm.common.Pair.onePair(year, "bcm_fymembertree"),
                        kd.fi.bcm.common.Pair.onePair(period, "bcm_periodmembertree"));
        return dimensionPairList;
    }
    // endregion

    // region 处理模板 数据
    private boolean handleTemplateViewPageDim(List<kd.fi.bcm.common.Pair<String, String>> dimensionPairList, TemplateModel templateModel,
                                              boolean isNewModel) {
        // Returns true as soon as one dimension's current member falls outside the template's
        // range, which marks the template for removal; it returns false when all dimensions pass.
        for (int i = 0; i < dimensionPairList.size(); i++) {
            // Templates not saved by dimension skip the scenario check.
            if (!templateModel.isSaveByDim()
                    && DimEntityNumEnum.SCENARIO.getEntityNum().equals(dimensionPairList.get(i).p2)) {
                continue;
            }

            String f7Key = dimensionPairList.get(i).p1;

            // A key other than the three constants leaves id at 0.
            Long id = 0L;
            switch (f7Key) {
                case scenario:
                    id = getScenarioId();
                    break;
                case year:
                    id = getYearId();
                    break;
                case period:
                    id = getPeriodId();
                    break;
                default:
                    break;
            }

            boolean isInnerRange =
                    TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel, id);

            // For year, and below for period, a failed direct check still passes if the range
            // holds the relative member CurrentYear or LastYear (CurrentPeriod or LastPeriod).
            if (isNewModel && f7Key.equals(year)) {
                // year 要特殊处理
                if (!isInnerRange) {
                    boolean isCurrentOrLastYear =
                            TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
                                    getIdByNumber(dimensionPairList.get(i).p2, "CurrentYear", templateModel.getModelId()))
                                    || TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2,
                                    templateModel,
                                    getIdByNumber(dimensionPairList.get(i).p2, "LastYear", templateModel.getModelId()));
                    isInnerRange = isCurrentOrLastYear;
                }

            } else if (isNewModel && f7Key.equals(period)) {
                // period 要特殊处理
                if (!isInnerRange) {
                    boolean isCurrentOrLastPeriod = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2,
                            templateModel,
                            getIdByNumber(dimensionPairList.get(i).p2, "CurrentPeriod", templateModel.getModelId()))
                            || TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2,
                            templateModel,
                            getIdByNumber(dimensionPairList.get(i).p2, "LastPeriod", templateModel.getModelId()));
                    isInnerRange = isCurrentOrLastPeriod;
                }

            }
            if (!isInnerRange) {
                return true;
            }
        }
        return false;
    }
    // endregion

    // region 根据number获取维度成员id
    private Object getIdByNumber(String entity, String number, Long modelId) {
        // Looks up a member id by number within the model, cached in ThreadCache under a key built
        // from entity and number.
        return ThreadCache.get("id:" + entity + "|" + number, () -> {
            DynamicObject at = BusinessDataServiceHelper.loadSingleFromCache(entity, "id",
                    new QFilter[] { new QFilter(NUMBER, "=", number), new QFilter("model", "=", modelId) });
            return at.getLong("id");
        });
    }
    // endregion

    // endregion

    // endregion
}
