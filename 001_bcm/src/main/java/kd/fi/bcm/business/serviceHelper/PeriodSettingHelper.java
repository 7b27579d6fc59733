/*
 * Serves the period-management records in bcm_periodmanageentity and the entity member tree. It
 * supplies field-name constants and select strings, and queries an org member's children, filtered
 * by longnumber or parent, by enabled scheme and by the user's member permissions. It checks
 * whether a period's status field is "A" for one org or for many. It also opens or closes a period
 * for a set of orgs. Single checks pass through the CM012 model switch and a per-thread cache,
 * while batch checks run one query and return keys built with the same format as genKey. Bulk
 * open/close loads existing rows keyed by orgnumber, creates the missing ones, then inserts the
 * new rows and updates the existing ones in separate calls.
 */
package kd.fi.bcm.business.serviceHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 期间作业设置-工具类
 * 
 */
public class PeriodSettingHelper {

    // 实体定位字段
    private static final String MODEL = "model";
    /**
     * Field names of bcm_periodmanageentity that, with MODEL and orgnumber, locate one
     * period-management row.
     */
    private static final String SCENE = "scenario";
    private static final String YEAR = "year";
    private static final String PERIOD = "period";
    private static final String ENTITY = "entity";

    /**
     * Column memberid
     */
    public static final String COL_MEMBERID = "memberid";

    /**
     * Column number
     */
    public static final String COL_NUMBER = "number";

    /**
     * Column longnumber
     */
    public static final String COL_LONGNUMBER = "longnumber";

    /**
     * Column name
     */
    public static final String COL_NAME = "name";

    /**
     * Column level
     */
    public static final String COL_LEVEL = "level";

    /**
     * Column isleaf
     */
    public static final String COL_ISLEAF = "isleaf";

    /**
     * Column isexchangerate
     */
    public static final String COL_ISEXCHANGERATE = "isexchangerate";

    /**
     * Column datastatus
     */
    public static final String COL_DATASTATUS = "datastatus";

    /**
     * Column entrystatus
     */
    public static final String COL_ENTRYSTATUS = "entrystatus";

    /**
     * Column executeaction
     */
    public static final String COL_EXECUTEACTION = "executeaction";

    /**
     * Column operator
     */
    public static final String COL_OPERATOR = "operator";

    /**
     * Column optime
     */
    public static final String COL_OPTIME = "optime";

    /**
     * Option open
     */
    public static final String STATUS_OPEN = "A";

    /**
     * Option close
     */
    public static final String STATUS_CLOSE = "B";

    /**
     * Option untreated
     */
    public static final String STATUS_UNTREATED = "C";

    /**
     * Option close period
     */
    public static final String CLOSE_PERIOD = "D";
    /**
     * Option untreated
     */
    public static final String UNTREATED = "E";

    /**
     * Column option
     */
    public static final String COL_ID = "id";
    /**
     * COL_ORG and COL_PERIODSETTING are the two entityType values getProperties recognises.
     */
    public static final String COL_ORG = "org";
    public static final String COL_ORGNUMBER = "orgnumber";
    public static final String COL_PERIODSETTING = "periodsetting";

    public static final String OPENDATAPERIOD = "opendataperiod";
    public static final String CLOSEDATAPERIOD = "closedataperiod";
    public static final String OPENADJUSTPERIOD = "openadjustperiod";
    public static final String CLOSEADJUSTPERIOD = "closeadjustperiod";

    /**
     * 获取组织成员属性
     * 
     * @param entityType org || periodsetting
     */
    public static List<String> getProperties(String entityType) {
        List<String> properties = new ArrayList<>(20);

        // A null entityType selects both groups, giving 13 names: "org" gives 8, "periodsetting"
        // gives 5, and any other value gives an empty list.
        if (entityType == null || COL_ORG.equals(entityType)) {
            properties.add(COL_ID);
            properties.add(COL_NUMBER);
            properties.add(COL_LONGNUMBER);
            properties.add(COL_NAME);
            properties.add(COL_MEMBERID);
            properties.add(COL_LEVEL);
            properties.add(COL_ISLEAF);
            properties.add(COL_ISEXCHANGERATE);
        }

        if (entityType == null || COL_PERIODSETTING.equals(entityType)) {
            properties.add(COL_DATASTATUS);
            properties.add(COL_ENTRYSTATUS);
            properties.add(COL_EXECUTEACTION);
            properties.add(COL_OPTIME);
            properties.add(COL_OPERATOR);
        }
        return properties;
    }

    /**
     * 获取组织查询字串
     */
    public static String getOrgSelectStr() {
        // The format call has no arguments, so the text is returned as is; id is selected twice,
        // once aliased as memberid so rows carry the COL_MEMBERID column.
        return String.format(
                "id, id as memberid, name,longnumber, number, isleaf, level, parent,parent.number,isexchangerate, dseq");
    }

    /**
     * 获取查询字符串
     */
    public static String getSelectStr() {
        return String.format("datastatus,entrystatus,executeaction,operator,optime");
    }

    /**
     * 获取组织（所有）查询字串
     */
    public static String getSelectAllStr() {
        // Same columns as getSelectStr with id added in front.
        return String.format("id,datastatus,entrystatus,executeaction,operator,optime");
    }

    /**
     * 获取组织子节点 isAll false, 直接子节点; isAll true & inInclude false, 所有子孙节点;
     * isAll true & inInclude true, 包括自己在内的所有子孙节点
     */
    public static DynamicObjectCollection getOrgChildren(boolean isAll, Object modelId, long pid, String longnumber,
                                                         boolean inInclude) {

        // The model id may arrive in any form ConvertUtil accepts and is matched as a long.
        QFilter qcs = new QFilter("model", QCP.equals, ConvertUtil.convertObjToLong(modelId));

        if (isAll) {
            // Descendants are found by prefix: with longnumber "A!B" the pattern "A!B!%" matches
            // "A!B!C" and "A!B!C!D" but not "A!BC" or "A!B" itself.
            QFilter qf = new QFilter("longnumber", QCP.like, longnumber + "!%");
            // The equality test is OR-ed into the same filter, so the node itself is added, and
            // the result is then AND-ed with the model filter.
            if (inInclude)
                qf.or("longnumber", "=", longnumber);
            qcs.and(qf);
        } else {
            // Direct children only, matched by parent id; longnumber and inInclude are ignored in
            // this branch.
            qcs.and("parent.id", QCP.equals, pid);
        }
        // Only members whose cslscheme is enabled are returned.
        qcs.and("cslscheme.isenable", QCP.equals, "1");

        // Members the current user has no permission on for this model are excluded from every
        // branch.
        Set<Long> noPermMembers = MemberPermHelper.getNoPermMembersIds("bcm_entitymembertree", modelId);
        qcs.and("id", "not in", noPermMembers.toArray());

        QFilter[] memberFilters = new QFilter[]{qcs};

        // Rows come back in dseq order, so callers see siblings in display sequence.
        return QueryServiceHelper.query("bcm_entitymembertree", getOrgSelectStr(), memberFilters, "dseq");

    }

    /**
     * 判断期间状态
     */
    public static boolean checkPeriodStatus(long model, String orgNumber, long scenario, long year, long period,
                                            String statusField) {
        // CM012 is a per-model switch; when it is off, every status check passes without querying.
        Boolean enableCtrl = ConfigServiceHelper.getBoolParam(Long.valueOf(model), "CM012");
        if (!enableCtrl) {
            return true;
        } else {
            // The cache key is the list of all six arguments, so repeated checks with the same
            // arguments in the same thread reuse the first answer instead of querying again.
            return (Boolean) ThreadCache.get(
                    Arrays.asList(new Serializable[]{model, orgNumber, scenario, year, period, statusField}),
                    () -> {
                        QFilter qfModel = new QFilter(MODEL, QCP.equals, model);
                        QFilter qfOrg = new QFilter("orgnumber", QCP.equals, orgNumber);
                        QFilter qfScenario = new QFilter(SCENE, QCP.equals, scenario);
                        QFilter qfYear = new QFilter(YEAR, QCP.equals, year);
                        QFilter qfPeriod = new QFilter(PERIOD, QCP.equals, period);
                        // statusField names the column to test, such as datastatus or entrystatus,
                        // and only the value "A" (STATUS_OPEN) counts as open.
                        QFilter qfStatus = new QFilter(statusField, "=", "A");

                        // True only when a matching row exists; an org with no row for the period
                        // counts as not open.
                        return QueryServiceHelper.exists("bcm_periodmanageentity",
                                new QFilter[]{qfModel, qfOrg, qfScenario, qfYear, qfPeriod, qfStatus});
                    });
        }
    }

    /**
     * 批量判断期间状态
     */
    public static Map<String, Boolean> batchCheckPeriodStatus(long model, Set<String> orgNumbers, Set<Long> sceneIds,
                                                              Set<Long> yearIds, Set<Long> periodIds, String statusField) {
        // Each set is matched independently, so any combination of the given orgs, scenarios,
        // years and periods can match. Only open rows become entries, each mapped to TRUE: for org
        // "O1", scenario 10, year 20 and period 30 the key is "O1_10_20_30", as genKey builds it.
        // A missing key means not open.
        QFilter qfModel = new QFilter(MODEL, QCP.equals, model);
        QFilter qfOrg = new QFilter("orgnumber", QCP.in, orgNumbers);
        QFilter qfScenario = new QFilter(SCENE, QCP.in, sceneIds);
        QFilter qfYear = new QFilter(YEAR, QCP.in, yearIds);
        QFilter qfPeriod = new QFilter(PERIOD, QCP.in, periodIds);
        QFilter qfStatus = new QFilter(statusField, "=", "A");

        Map<String, Boolean> result = new HashMap<>(16);
        QueryServiceHelper
                .query("bcm_periodmanageentity", "orgnumber, scenario, year, period",
                        new QFilter[] {qfModel, qfOrg, qfScenario, qfYear, qfPeriod, qfStatus})
                .forEach(d -> result.put(String.format("%s_%s_%s_%s", d.getString("orgnumber"),
                                d.getLong(SCENE), d.getLong(YEAR), d.getLong(PERIOD)), Boolean.TRUE));
        return result;
    }

    /**
     * Same check for one scenario, year and period; because those are fixed, keys are just the
     * orgnumber.
     */
    public static Map<String, Boolean> batchCheckPeriodStatus(long model, Set<String> orgNumbers, Long sceneId, Long yearId, Long periodId, String statusField){
        QFilter qfModel = new QFilter(MODEL, QCP.equals, model);
        QFilter qfOrg = new QFilter("orgnumber", QCP.in, orgNumbers);
        QFilter qfScenario = new QFilter(SCENE, QCP.equals, sceneId);
        QFilter qfYear = new QFilter(YEAR, QCP.equals, yearId);
        QFilter qfPeriod = new QFilter(PERIOD, QCP.equals, periodId);
        QFilter qfStatus = new QFilter(statusField, "=", "A");
        Map<String, Boolean> result = new HashMap<>(16);
        QueryServiceHelper
                .query("bcm_periodmanageentity", "orgnumber, scenario, year, period",
                        new QFilter[] { qfModel, qfOrg, qfScenario, qfYear, qfPeriod, qfStatus })
                .forEach(d -> result.put(d.getString("orgnumber"), Boolean.TRUE));
        return result;

    }


    /**
     * 批量查询期间状态Open
     */
    public static Set<String> batchSelectPeriodStatusOpen(long model, Set<String> orgNumbers, long scenario, long year,
                                                          long period, String statusField) {
        // Returns the orgnumbers whose statusField is "A" for the given period; orgs with no row
        // or another value are left out.
        QFilter qfModel = new QFilter(MODEL, QCP.equals, model);
        QFilter qfOrg = new QFilter("orgnumber", QCP.in, orgNumbers);
        QFilter qfScenario = new QFilter(SCENE, QCP.equals, scenario);
        QFilter qfYear = new QFilter(YEAR, QCP.equals, year);
        QFilter qfPeriod = new QFilter(PERIOD, QCP.equals, period);
        QFilter qfStatus = new QFilter(statusField, "=", "A");

        Set<String> result = new HashSet<>(16);
        QueryServiceHelper.query("bcm_periodmanageentity", "orgnumber",
                new QFilter[] {qfModel, qfOrg, qfScenario, qfYear, qfPeriod, qfStatus})
                .forEach(d -> result.add(d.getString("orgnumber")));

        return result;
    }

    /**
     * Only rows with datastatus "A" are considered, and the row's entrystatus and datastatus are
     * returned for the caller to inspect.
     */
    public static DynamicObject batchSelectPeriodStatusOpenbyUntreated(long model, String orgNumber, long scenario, long year,
                    long period) {
        QFilter qfModel = new QFilter(MODEL, QCP.equals, model);
        QFilter qfOrg = new QFilter("orgnumber", QCP.equals, orgNumber);
        QFilter qfScenario = new QFilter(SCENE, QCP.equals, scenario);
        QFilter qfYear = new QFilter(YEAR, QCP.equals, year);
        QFilter qfPeriod = new QFilter(PERIOD, QCP.equals, period);
        QFilter qfStatus = new QFilter("datastatus", "=", "A");
        DynamicObject selectOne = QueryServiceHelper.queryOne("bcm_periodmanageentity", "entrystatus, datastatus",
                new QFilter[] {qfModel, qfOrg, qfScenario, qfYear, qfPeriod, qfStatus});
        return selectOne;
    }

    /**
     * Builds the same "org_scenario_year_period" key that the set-based batchCheckPeriodStatus
     * puts in its map, so callers can look results up.
     */
    public static String genKey(String orgNumber, long sceneId, long yearId, long periodId) {
        return String.format("%s_%s_%s_%s", orgNumber, sceneId, yearId, periodId);
    }


    /**
     * 智能报表打开/关闭期间作业
     */
    public static void intelDispatchPeriodManage(long model, Set<String> orgNumbers, long scenario, long year, long period, String optype) {

        // Matches every existing row for the given model, scenario, year and period whose
        // orgnumber is in the set; full objects are loaded so they can be changed and updated.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(SCENE, QCP.equals, scenario);
        qfBuilder.add(YEAR, QCP.equals, year);
        qfBuilder.add(PERIOD, QCP.equals, period);
        qfBuilder.add(MODEL, QCP.equals, model);
        qfBuilder.add("orgnumber", QCP.in, orgNumbers);
        DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_periodmanageentity",
                "id,datastatus,entrystatus,executeaction,operator,optime,org.id,org.number,orgnumber", qfBuilder.toArray());
        //已有的期间管理数据，以组织编码作为key
        Map<String, DynamicObject> mcMap = new HashMap<>(docs.length);
        // If two loaded rows share an orgnumber, the later one replaces the earlier in the map and
        // only it is updated.
        for (DynamicObject dmc : docs) {
            mcMap.put(dmc.getString("orgnumber"), dmc);
        }
        // One timestamp is taken so every row written in this call gets the same optime.
        Date time = TimeServiceHelper.now();
        List<DynamicObject> dynamicUpdateList = new ArrayList<>(orgNumbers.size());
        List<DynamicObject> dynamicSaveList = new ArrayList<>(orgNumbers.size());
        StringBuilder strBuilder = new StringBuilder();
        StringBuilder nameBuilder = new StringBuilder();
        StringBuilder optimeBuilder = new StringBuilder();

        DynamicObject dyo;
        // Orgs without a row get a new object carrying model, scenario, year, period and
        // orgnumber; the org reference itself is not set.
        for (String orgnumber : orgNumbers) {//遍历组织编码集合，首次不存在的情况，进行初始化数据
            if (!mcMap.containsKey(orgnumber)) {
                dyo = BusinessDataServiceHelper.newDynamicObject("bcm_periodmanageentity");
                // 模型
                dyo.set(MODEL, model);
                // 场景
                dyo.set(SCENE, scenario);
                // 年
                dyo.set(YEAR, year);
                // 期间
                dyo.set(PERIOD, period);
                // 组织
                dyo.set("orgnumber", orgnumber);
            } else {
                dyo = mcMap.get(orgnumber);
            }
            // optype "1" opens the period by setting all three status fields to "A"; any other
            // value, including null, closes it with "B".
            if ("1".equals(optype)) {
                dyo.set("datastatus", "A");
                dyo.set("entrystatus", "A");// 录入状态默认为A
                dyo.set("executeaction", "A");
            } else {
                dyo.set("entrystatus", "B");
                dyo.set("datastatus", "B");
                dyo.set("executeaction", "B");
            }

            // 操作时间
            dyo.set("optime", time);
            // 操作者
            dyo.set("operator", RequestContext.getOrCreate().getUserId());

            // Membership in the loaded map decides whether the row is updated or inserted.
            if (mcMap.containsKey(orgnumber)) {
                dynamicUpdateList.add(dyo);
            } else {
                dynamicSaveList.add(dyo);
            }
        }
        // New rows are inserted before existing ones are updated, and an empty list skips its call
        // entirely.
        if (dynamicSaveList.size() > 0) {
            SaveServiceHelper.save(dynamicSaveList.toArray(new DynamicObject[dynamicSaveList.size()]));
        }
        if (dynamicUpdateList.size() > 0) {
            SaveServiceHelper.update(dynamicUpdateList.toArray(new DynamicObject[dynamicUpdateList.size()]));
        }
    }
}
