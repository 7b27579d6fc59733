/*
 * Decides which consolidation organisations, and which of their names, are in effect for a given
 * model, fiscal year and period, and checks business change records before they are saved.
 * getFilterDay turns a period into a first and a last day from the year number, the model's
 * begin-year setting and the period's month and day fields; the model, year and period rows are
 * cached per thread through ThreadCache. The filtering methods load each org's business-change and
 * name-change rows and mark every org id as kept or deleted by testing those rows against the
 * period's days and the model's configured change types. Deletions then spread to the descendants
 * of removed non-leaf orgs, and the caller's list is pruned in place, with names overwritten by
 * the name in effect. getOrgKey lets the same filter work on plain org rows and on report, check
 * and task rows that hold the org under an entity. or org. reference.
 */
package kd.fi.bcm.business.util;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FyEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

/**
 * 组织版本管理工具
 */
public class EntityVersioningUtil {

    /**
     * Watch logger that records the empty change-type case and date parsing failures from toDate.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, EntityVersioningUtil.class);

    /**
     * 从通用接口来的
     */
    private static int FROM_COMMON = 1;

    /**
     * 从【获取上报组织】接口来的
     */
    private static int FROM_REPORT = 2;

    /**
     * Source code for check-list callers; getOrgKey maps it to the org. prefix.
     */
    private static int FROM_CHECK = 3;

    /**
     * 从任务分配接口来的
     */
    private static int FROM_TASK = 4;

    /**
     * 从合并抵消检查接口来的
     */
    private static int FROM_CHECKELIM = 5;

    private static String[] FROM_PRO_ARRAY = {"","id","entity.id","org.id","entity"};

    /**
     * 查询FY生效期设置
     *
     * @param modelId 体系的id
     */
    public static DynamicObjectCollection queryFYFirstDay(Object modelId) {
        // 根据体系取得起始财年，年定义的开始月份和第一期间
        String selectFields = "startfy,beginyearofmonth,beginperiod";
        // Returns zero or one row for the model id, with the start fiscal year code, the
        // begin-year-of-month flag and the begin period that checkModelDate needs.
        QFilter filter1 = new QFilter("id", "=", LongUtil.toLong(modelId));
        QFilter[] filters = {filter1};
        return QueryServiceHelper.query("bcm_model", selectFields, filters);
    }

    /**
     * 检验体系的生效日期是否符合条件
     *
     * @param modelId 体系的id
     * @param date    生效日期
     */
    public static String checkModelDate(Object modelId, Date date) {
        DynamicObjectCollection dcs = queryFYFirstDay(modelId);
        // The empty string comes back both when the date passes and when the model is not found as
        // exactly one row, so the result alone does not separate those cases.
        if (dcs == null || dcs.size() != 1) {
            return "";
        }
        // All three settings are read as strings and parsed with Integer.parseInt below, so a
        // non-numeric value throws NumberFormatException instead of producing a message.
        String startfy = dcs.get(0).getString("startfy");
        String beginyearofmonth = dcs.get(0).getString("beginyearofmonth");
        String beginperiod = dcs.get(0).getString("beginperiod");
        // 预设起始年
        int fyyear = Integer.parseInt(startfy) + 1996;
        // 起始期间
        int fymonth = Integer.parseInt(beginperiod);
        // 如果是前一年，年份减一
        if (FyEnum.PRE.index.equals(beginyearofmonth)) {
            // Worked example: startfy 25 gives 25 + 1996 = 2021, and the previous-year flag lowers
            // it to 2020; with beginperiod 4 the earliest allowed date is 2020-04-01.
            fyyear--;
        }
        // LocalDate.of throws DateTimeException if beginperiod is outside 1..12; midnight in the
        // JVM default zone makes the value comparable with java.util.Date.
        LocalDate ld = LocalDate.of(fyyear, fymonth, 1);
        ZoneId zd = ZoneId.systemDefault();
        ZonedDateTime zdt = ld.atStartOfDay(zd);
        Date modelEffDate = Date.from(zdt.toInstant());
        // A null date is rejected the same way as an early one; a date exactly at the computed
        // midnight passes because compareTo returns 0.
        if (date == null || date.compareTo(modelEffDate) < 0) {
            String strfymonth = "";
            // Pads the month to two digits so the message reads 2020-04-01 and not 2020-4-01.
            if (fymonth < 10) {
                strfymonth = "0" + fymonth;
            } else {
                strfymonth = String.valueOf(fymonth);
            }
            return String.format(
                    ResManager.loadKDString("生效日期不可为空且不可早于%1$s-%2$s-01。", "EntityVersioningUtil_0", "fi-bcm-business"),
                    fyyear, strfymonth);
        }
        return "";
    }

    /**
     * Builds the property path under which a row stores the org: common and check-elimination rows
     * hold it directly, report and task rows under entity., and check rows under org. For example,
     * getOrgKey("id", FROM_CHECK) returns "org.id"; any other source value falls back to no
     * prefix.
     */
    private static String getOrgKey(String key, int from) {
        String prefix;
        if (from == FROM_COMMON) {
            prefix = "";
        } else if (from == FROM_REPORT) {
            prefix = "entity.";
        } else if (from == FROM_CHECK) {
            prefix = "org.";
        } else if (from == FROM_TASK) {
            prefix = "entity.";
        } else {
            prefix = "";
        }
        return prefix + key;
    }

    /**
     * 获取组织的变更记录。
     */
    public static DynamicObjectCollection getOrgChangeRecords(List<DynamicObject> orgs, int from) {
        // Collects distinct org ids through the source-specific key, so report rows contribute
        // entity.id and not their own id.
        String orgKey = getOrgKey("id", from);
        Set<Long> set = new HashSet<>(orgs.size());
        for (int i = 0; i < orgs.size(); i++) {
            set.add(orgs.get(i).getLong(orgKey));
        }
        QFilter qcs = new QFilter("id", "in", set.toArray());
        // The loaded rows are kept in the common cache under a key built from the id set's text,
        // so a later call with the same ids reuses them without a query. One org id can span
        // several rows, ordered by dseq and then by entry seq.
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache("bcm_entitymembertree_id_" + set.toString(), () -> {
            DynamicObjectCollection allData = QueryServiceHelper.query("bcm_entitymembertree",
                    "id,name,number,isleaf,longNumber,bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate, namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate",
                    new QFilter[]{qcs}, "dseq, bizchangerds.seq, namechangerds.seq");
            return allData;
        });
    }

    /**
     * Same query and cache-key form as getOrgChangeRecords, but takes the id set directly;
     * filterVersionOrgTreeNodes passes the tree map's key set.
     */
    private static DynamicObjectCollection getOrgChangeRecordsByIds(Set<Long> orgIds) {
        QFilter qcs = new QFilter("id", "in", orgIds.toArray());
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache("bcm_entitymembertree_id_" + orgIds, () -> {
            DynamicObjectCollection allData = QueryServiceHelper.query("bcm_entitymembertree",
                    "id,name,number,isleaf,longNumber,bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate, namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate",
                    new QFilter[]{qcs}, "dseq, bizchangerds.seq, namechangerds.seq");
            return allData;
        });
    }

    /**
     * 获取按版本过滤后的组织数据。
     */
    public static DynamicObjectCollection getOrgCollectionAfterVersion(Object modelId, String yearNum, Object periodId,
                                                                       QFilter[] orgFilter, Function<DynamicObjectCollection, DynamicObjectCollection> permissionHandle) {
        // Rows come from the business-data cache with only the plain org fields, ordered by dseq.
        DynamicObjectCollection doc = getOrgCollection("bcm_entitymembertree", orgFilter, "dseq");

        if (permissionHandle != null) {
            // The handler's return value is discarded, so it must change doc in place to have any
            // effect.
            permissionHandle.apply(doc);
        }

        // Version filtering runs only when both a year number and a period are given; otherwise
        // every loaded row is returned.
        if (StringUtils.isNotEmpty(yearNum) && periodId != null) {
            filterVersionOrgTree(doc, modelId, yearNum, periodId);
        }
        return doc;
    }

    /**
     * Copies the values of the cache-loaded map into a new collection, which callers may then
     * modify.
     */
    public static DynamicObjectCollection getOrgCollection(String entityName, QFilter[] filters, String orderBys) {
        DynamicObjectCollection coll = new DynamicObjectCollection();
        coll.addAll(BusinessDataServiceHelper.loadFromCache(entityName, "id,name,number,parent.id,isleaf,storagetype,orgcode,currency",
                filters, orderBys).values());
        return coll;
    }
    public static void filterVersionOrgTree(DynamicObjectCollection orgTree, Object modelId, String yearNum, Object periodId) {
        // The change records are a DynamicObjectCollection, so this call resolves to the List
        // overload that delegates to filterOrgsByVersion with FROM_COMMON, not to the Map overload
        // below.
        filterVersionOrgTree(orgTree, modelId, yearNum, periodId, getOrgChangeRecords(orgTree, FROM_COMMON));
    }

    /**
     * 过滤某时期有效的树
     * @param orgTree 树
     * @param modelId 体系
     * @param yearNum 过滤年的编码
     * @param periodId 过滤年的期间
     * @param map
     */
    public static void filterVersionOrgTree(DynamicObjectCollection orgTree, Object modelId, String yearNum, Object periodId, Map map) {
        // 模型
        DynamicObject modelDo = EntityVersioningUtil.getModelFilter(modelId);
        // 期间维
        DynamicObject periodDo = EntityVersioningUtil.getPeriodFilter(periodId);

        // This overload scans orgTree's own rows for the change-record fields, so those rows must
        // already carry bizchangerds.*, namechangerds.*, longNumber and isleaf; it removes rows
        // from orgTree by plain id.
        Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
        Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
        // If either day cannot be built, for example because the year number is malformed, the
        // tree is left untouched.
        if (firstDate == null || lastDate == null) {
            return;
        }
        //过滤变更类型
        Long modelid = Long.parseLong(modelId.toString());
        // Loads the enabled change types of this model, together with the enabled ones stored
        // under model 0; their change value is used later to classify each record.
        QFilter filter = new QFilter("model", "=", modelid);
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("isdefault", "=", "1").or(new QFilter("change", "!=", "0")));
        filter.or(new QFilter("model", "=", 0L).and("enable", "=", "1"));
        String selectFields = "id,name,number,isdefault,change";
        DynamicObject[] dyc = BusinessDataServiceHelper.load("bcm_invchangetype", selectFields, filter.toArray(), "number");
        // Collecting into a TreeSet ordered by number keeps one change type per number, the first
        // one met, and leaves the list sorted by number.
        List<DynamicObject> bizChanges = Arrays.stream(dyc).collect(
                Collectors.collectingAndThen(
                        Collectors.toCollection(() -> new TreeSet<DynamicObject>(Comparator.comparing(x -> x.getString("number")))),
                        ArrayList::new));
        // An empty change-type list stops the filter with an exception instead of keeping or
        // dropping every org.
        if (bizChanges == null || bizChanges.size() == 0) {
            log.error("EntityVersioningUtil.filterVersionOrgTreeNodes()-987：bizChanges is null");
            throw new KDBizException("entity bizchangerds is null");
        }

        // existSet holds ids proven to be in effect, toDel holds ids to drop, and nameMap holds
        // the name valid on the last day. An id missing from existSet is dropped at the end even
        // if no rule deleted it.
        Map<Long, String> nameMap = new HashMap<Long, String>();
        Set<Long> existSet = new HashSet<Long>();
        Set<Long> toDel = new HashSet<Long>();
        for (DynamicObject tmp : orgTree) {
            String name = tmp.getString("namechangerds.namerds");
            Date bizEffDate = tmp.getDate("bizchangerds.bizeffdate") == null ? null : toDate(tmp.getDate("bizchangerds.bizeffdate"));
            // A row with no business effective date or no name keeps the org at once, with no
            // versioned name.
            if (bizEffDate == null || name == null) {// 新增记录
                existSet.add(tmp.getLong("id"));
                continue;
            }
            // Because one org spans several rows, the first row that decides an id wins and later
            // rows for that id are ignored.
            if (existSet.contains(tmp.getLong("id")) || toDel.contains(tmp.getLong("id"))) { // 已经比较完了
                continue;
            }
            Date bizExpDate = tmp.getDate("bizchangerds.bizexpdate") == null ? null : toDate(tmp.getDate("bizchangerds.bizexpdate"));
            Date nameEffDate = tmp.getDate("namechangerds.nameeffdate") == null ? null : toDate(tmp.getDate("namechangerds.nameeffdate"));
            Date nameExpDate = tmp.getDate("namechangerds.nameexpdate") == null ? null : toDate(tmp.getDate("namechangerds.nameexpdate"));
            // A record that does not cover the last day leaves the id undecided, so a later row of
            // the same org can still decide it.
            if (!isBetweenDateRange(bizEffDate, bizExpDate, lastDate)) { // 不在期末日期范围内的业务记录
                continue;
            }
            if (tmp.getString("bizchangerds.changetype").equals(OrgBizChangeTypeEnum.disable.getValue())) {// 禁用
                toDel.add(tmp.getLong("id"));
                continue;
            }


            // 处置类变更在以前年度生效的不显示
            String bizCt = tmp.getString("bizchangerds.changetype");
            // The change value comes from the configured change type with the same number; when
            // none matches, oldBizChangedType maps the code instead.
            List<DynamicObject> bizCts = bizChanges.stream().filter(x -> bizCt.equals(x.getString("number"))).collect(Collectors.toList());
            String changeType = "";
            if (bizCts.size() == 0) {
                changeType = oldBizChangedType(bizCt);
            } else {
                changeType = bizCts.get(0).getString("change");
            }
            if ("2".equals(changeType)) {
                // Worked example: firstDate 2023-01-01 and bizEffDate 2022-11-15 give 2023 - 2022
                // = 1 > 0, so the org is dropped; an effective date in 2023 gives 0 and the checks
                // go on.
                if (DateTimeUtils.getYear(firstDate) - DateTimeUtils.getYear(bizEffDate) > 0) {
                    toDel.add(tmp.getLong("id"));
                    continue;
                }
            }

            // 新设合并情况下，在生效前置的业务记录不显示
            if (tmp.getString("bizchangerds.changetype").equals(OrgBizChangeTypeEnum.newSetMergeDisable.getValue())
                    && firstDate.compareTo(bizEffDate) > 0) {
                // The org is dropped when the period starts after the record took effect; a record
                // effective on or after firstDate falls through to the name check.
                toDel.add(tmp.getLong("id"));
                continue;
            }



            // 名称版本生效日期在规定时间的任何天就保留
            if (nameEffDate != null && nameEffDate.compareTo(lastDate) <= 0 && (nameExpDate == null || nameExpDate.compareTo(lastDate) >= 0)) {
                // Worked example: with lastDate 2023-06-30, a name record effective 2022-01-01
                // with no expiry keeps the org under that name, while one that expired 2021-12-31
                // adds nothing and leaves the id to a later row.
                existSet.add(tmp.getLong("id"));
                nameMap.put(tmp.getLong("id"), name);
            }



        }
        // 禁用或者不存在的组织，他的子部门也不应该再展现出来
        Set<String> toDelInNotLeafLongNumbers = new HashSet<>();
        // The model's full org tree comes from TreeStructureServiceHelper keyed by id, so
        // descendants are found even when they are missing from orgTree.
        Map<Long, IDNumberTreeNode> nodeMap = TreeStructureServiceHelper.getAllNode("bcm_entitymembertree", modelId);
        orgTree.forEach(tmp -> {
            Long orgId = tmp.getLong("id");
            String longNumber = tmp.getString("longNumber");
            // Each longNumber is handled once because Set.add returns false on a repeat. Kept orgs
            // and leaves return early, so only removed non-leaf orgs go on.
            if (!toDelInNotLeafLongNumbers.add(longNumber) || (!toDel.contains(orgId) && existSet.contains(orgId))
                    || tmp.getBoolean("isleaf")) {
                return;
            }
            IDNumberTreeNode node = nodeMap.get(tmp.getLong("id"));

            if (node != null) {

                // Every descendant of a removed parent joins toDel, which overrides any existSet
                // entry the child earned.
                toDel.addAll(TreeStructureServiceHelper.getIds(node.getAllChildren()));
            }
        });

        orgTree.removeIf(o -> {
            Long orgId = o.getLong("id");

            // A row survives only if its id is in existSet and not in toDel.
            return toDel.contains(orgId) || !existSet.contains(orgId);
        });
        if (orgTree.size() == 0) {
            return;
        }
        DataEntityPropertyCollection properties = orgTree.get(0).getDataEntityType().getProperties();
        // Renaming is skipped when the row type has none of the name, entity or org properties.
        if (!properties.containsKey("name") && !properties.containsKey("entity") && !properties.containsKey("org")) {
            return;
        }
        for (DynamicObject o : orgTree) {
            // The row numbered Entity keeps its loaded name.
            if ("Entity".equals(o.getString("number"))) {
                continue;
            }
            Long id = o.getLong("id");
            String name = nameMap.get(id);
            if (name != null) {
                // Replaces the loaded name with the name in effect on the last day; ids without a
                // versioned name keep theirs.
                o.set("name", name);
            }
        }
    }
    public static void filterVersionTaskOrgTree(List<DynamicObject> orgTree, Object modelId, String yearNum, Object periodId) {
        // Task rows hold the org under entity., so both the id lookup and the name written back
        // use that prefix.
        filterOrgsByVersion(orgTree, modelId, yearNum, periodId,getOrgChangeRecords(orgTree, FROM_TASK),FROM_TASK);
    }
    public static void filterVersionOrgTree(List<DynamicObject> orgTree, long modelId, long yearId, long periodId) {

        // Resolves the year id to the number that getFilterDay needs; the year must exist, because
        // the loaded object is used without a null check.
        String number = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree",
                "number").getString("number");

        // The long ids are boxed to Object, so this reaches the List overload below and runs with
        // FROM_COMMON.
        filterVersionOrgTree(orgTree, modelId, number, periodId,getOrgChangeRecords(orgTree, FROM_COMMON));
    }
    public static void filterVersionOrgTree(List<DynamicObject> orgTree, Object modelId, String yearNum, Object periodId, DynamicObjectCollection allData) {
        filterOrgsByVersion(orgTree, modelId, yearNum, periodId, allData, FROM_COMMON);
    }


    public static void filterOrgOnCheckList(DynamicObjectCollection reportList, Object modelId, String yearNum, Object periodId) {
        // Check-list rows keep the org under org., so filtering reads org.id and renames org.name.
        filterOrgsByVersion(reportList, modelId, yearNum, periodId, getOrgChangeRecords(reportList, FROM_CHECK),
                FROM_CHECK);
    }
    public static void filterOrgOnReportList(DynamicObjectCollection reportList, Object modelId, String yearNum, Object periodId) {
        // Report rows keep the org under entity., so filtering reads entity.id and writes
        // entity.name.
        filterOrgsByVersion(reportList, modelId, yearNum, periodId,getOrgChangeRecords(reportList, FROM_REPORT),FROM_REPORT);
    }

    public static void filterOrgOnCheck(DynamicObjectCollection orgs, Object modelId, String yearNum, Object periodId) {
        // FROM_CHECKELIM reads the plain id and also drops orgs whose record in effect is a
        // liquidation or same-control disposal.
        filterOrgsByVersion(orgs, modelId, yearNum, periodId,getOrgChangeRecords(orgs, FROM_CHECKELIM),FROM_CHECKELIM);
    }

    private static boolean isBetweenDateRange(Date start, Date end, Date date) {
        // Both ends are inclusive and a null end is open; start must not be null. Example: start
        // 2023-01-01, no end and date 2023-06-30 give true, while an end of 2023-06-29 gives
        // false.
        return start.compareTo(date) <= 0 && (end == null || end.compareTo(date) >= 0);
    }

    /**
     * 过滤列表中的组织
     * @param doc 列表数据
     * @param modelId 体系
     * @param yearNum 年编码
     * @param periodId 期间
     * @param allData 组织数据
     * @param from 来源
     */
    private static void filterOrgsByVersion(List<DynamicObject> doc, Object modelId, String yearNum, Object periodId, DynamicObjectCollection allData, int from) {
        // 模型
        DynamicObject modelDo = EntityVersioningUtil.getModelFilter(modelId);
        // 期间维
        DynamicObject periodDo = EntityVersioningUtil.getPeriodFilter(periodId);

        // Business and name records are judged against lastDate; firstDate serves only the
        // prior-year and new-merge rules.
        Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
        Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
        // Without both days nothing is removed, and doc stays as given.
        if (firstDate == null || lastDate == null) {
            return;
        }
        //业务变更过滤
        Long modelid = Long.parseLong(modelId.toString());
        QFilter filter = new QFilter("model", "=", modelid);
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("isdefault", "=", "1").or(new QFilter("change", "!=", "0")));
        filter.or(new QFilter("model", "=", 0L).and("enable", "=", "1"));
        String selectFields = "id,name,number,isdefault,change";
        DynamicObject[] dyc = BusinessDataServiceHelper.load("bcm_invchangetype", selectFields, filter.toArray(), "number");
        List<DynamicObject> bizChanges = Arrays.stream(dyc).collect(
                Collectors.collectingAndThen(
                        Collectors.toCollection(() -> new TreeSet<DynamicObject>(Comparator.comparing(x -> x.getString("number")))),
                        ArrayList::new));
        // An empty change-type list is logged and raised as KDBizException instead of silently
        // keeping every row.
        if (bizChanges == null || bizChanges.size() == 0) {
            log.error("EntityVersioningUtil.filterVersionOrgTreeNodes()-987：bizChanges is null");
            throw new KDBizException("entity bizchangerds is null");
        }

        Map<Long, String> nameMap = new HashMap<Long, String>();
        Set<Long> existSet = new HashSet<Long>();
        Set<Long> toDel = new HashSet<Long>();
        // The scan runs over allData, the change records, and not over doc; doc rows are matched
        // by id only at the end, so an org in doc that is absent from allData is removed as not
        // being in existSet.
        for (DynamicObject tmp : allData) {
            String name = tmp.getString("namechangerds.namerds");
            Date bizEffDate = tmp.getDate("bizchangerds.bizeffdate") == null ? null : toDate(tmp.getDate("bizchangerds.bizeffdate"));
            if (bizEffDate == null || name == null) {// 新增记录
                existSet.add(tmp.getLong("id"));
                continue;
            }
            // The first decision per id wins; rows from getOrgChangeRecords come in dseq and
            // entry-seq order, so an org's earlier records are tested first.
            if (existSet.contains(tmp.getLong("id")) || toDel.contains(tmp.getLong("id"))) { // 已经比较完了
                continue;
            }
            Date bizExpDate = tmp.getDate("bizchangerds.bizexpdate") == null ? null : toDate(tmp.getDate("bizchangerds.bizexpdate"));
            Date nameEffDate = tmp.getDate("namechangerds.nameeffdate") == null ? null : toDate(tmp.getDate("namechangerds.nameeffdate"));
            Date nameExpDate = tmp.getDate("namechangerds.nameexpdate") == null ? null : toDate(tmp.getDate("namechangerds.nameexpdate"));
            // Example: with lastDate 2023-06-30, a record effective 2023-07-01 is skipped here and
            // the org stays undecided.
            if (!isBetweenDateRange(bizEffDate, bizExpDate, lastDate)) { // 不在期末日期范围内的业务记录
                continue;
            }
            if (tmp.getString("bizchangerds.changetype").equals(OrgBizChangeTypeEnum.disable.getValue())) {// 禁用
                toDel.add(tmp.getLong("id"));
                continue;
            }



            // 处置类变更在以前年度生效的不显示
            String bizCt = tmp.getString("bizchangerds.changetype");
            List<DynamicObject> bizCts = bizChanges.stream().filter(x -> bizCt.equals(x.getString("number"))).collect(Collectors.toList());
            String changeType = "";
            if (bizCts.size() == 0) {
                // Fallback for change codes that this model has not configured.
                changeType = oldBizChangedType(bizCt);
            } else {
                changeType = bizCts.get(0).getString("change");
            }
            if ("2".equals(changeType)) {
                // Same prior-year rule as the tree filter: compares calendar years only, so any
                // effective date in an earlier year drops the org.
                if (DateTimeUtils.getYear(firstDate) - DateTimeUtils.getYear(bizEffDate) > 0) {
                    toDel.add(tmp.getLong("id"));

                    continue;
                }
            }
            //合并抵消检查
            if (from == FROM_CHECKELIM && (tmp.getString("bizchangerds.changetype").equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue())
                    || tmp.getString("bizchangerds.changetype").equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue()))) { // 合并抵消检查中不展示已清算或同控处置的
                // Only check-elimination callers drop disposal records here; other sources keep
                // such orgs unless an earlier rule removed them.
                toDel.add(tmp.getLong("id"));

                continue;
            }
            // 新设合并情况下，在生效前置的业务记录不显示
            if (tmp.getString("bizchangerds.changetype").equals(OrgBizChangeTypeEnum.newSetMergeDisable.getValue())
                    && firstDate.compareTo(bizEffDate) > 0) {
                // Dropped when the period's first day is later than the new-merge disable date.
                toDel.add(tmp.getLong("id"));

                continue;
            }


            // 名称版本生效日期在规定时间的任何天就保留
            if (nameEffDate != null && nameEffDate.compareTo(lastDate) <= 0 && (nameExpDate == null || nameExpDate.compareTo(lastDate) >= 0)) {
                // Only a name record that covers lastDate proves the org is in effect; a covering
                // business record alone does not.
                existSet.add(tmp.getLong("id"));
                nameMap.put(tmp.getLong("id"), name);
            }



        }
        // 禁用或者不存在的组织，他的子部门也不应该再展现出来
        Set<String> toDelInNotLeafLongNumbers = new HashSet<>();
        Map<Long, IDNumberTreeNode> nodeMap = TreeStructureServiceHelper.getAllNode("bcm_entitymembertree", modelId);
        // Descendant removal walks allData and not doc, so children are dropped even when their
        // parent is absent from doc.
        allData.forEach(tmp -> {
            Long orgId = tmp.getLong("id");
            String longNumber = tmp.getString("longNumber");
            if (!toDelInNotLeafLongNumbers.add(longNumber) || (!toDel.contains(orgId) && existSet.contains(orgId))
                    || tmp.getBoolean("isleaf")) {
                return;
            }
            IDNumberTreeNode node = nodeMap.get(tmp.getLong("id"));

            if (node != null) {

                toDel.addAll(TreeStructureServiceHelper.getIds(node.getAllChildren()));
            }
        });

        doc.removeIf(o -> {
            // The row's org id is read through the source prefix, for example entity.id for report
            // rows.
            Long orgId = o.getLong(getOrgKey("id", from));
            return toDel.contains(orgId) || !existSet.contains(orgId);
        });
        if (doc.size() == 0) {
            return;
        }
        DataEntityPropertyCollection properties = doc.get(0).getDataEntityType().getProperties();
        if (!properties.containsKey("name") && !properties.containsKey("entity") && !properties.containsKey("org")) {
            return;
        }
        for (DynamicObject o : doc) {
            // Only plain org rows skip the Entity root by number; prefixed rows are renamed in
            // every case.
            if (from == FROM_COMMON && "Entity".equals(o.getString(getOrgKey("number", from)))) {
                continue;
            }
            Long id = o.getLong(getOrgKey("id", from));
            String name = nameMap.get(id);
            if (name != null) {
                // The name is written under the same prefix, so report rows get entity.name set.
                o.set(getOrgKey("name", from), name);
            }
        }
    }

    public static Date toDate(Date timestamp) {
        Date date = null;
        try {
            // Rebuilds the Date by parsing its toString text with DateTimeUtils.parseDate, so the
            // result keeps only what that parser reads from the text; a null argument throws
            // NullPointerException, which is why callers test for null first.
            date = new Date(DateTimeUtils.parseDate(timestamp.toString()).getTime());
        } catch (ParseException e) {
            // A parse failure is logged and null is returned, and callers treat that like a
            // missing date.
            log.error(e.getMessage(), e);
        }
        return date;
    }

    /**
     * 获取组织生效时期信息
     */
    private static DynamicObject getOrgBizInfo(long orgId, Object modelId, Object yearId, Object periodId) {
        //模型
        DynamicObject modelDo = EntityVersioningUtil.getModelFilter(modelId);
        // 财年维
        String yearNum = getYearFilter(yearId).getString("number");
        // 期间维
        DynamicObject periodDo = EntityVersioningUtil.getPeriodFilter(periodId);
        // 开始日期
        Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
        // 结束日期
        Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
        // Null here means the period's days could not be built.
        if (firstDate == null || lastDate == null) {
            return null;
        }
        // Queries only this org, spread over its change and name records in seq order; the dates
        // are compared raw here, without toDate.
        DynamicObjectCollection allData = QueryServiceHelper.query("bcm_entitymembertree",
                "id, name, bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate, namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate",
                new QFilter[]{new QFilter("id", "=", orgId)}, "bizchangerds.seq, namechangerds.seq");

        for (DynamicObject tmp : allData) {
            String name = tmp.getString("namechangerds.namerds");
            Date bizeffdate = tmp.getDate("bizchangerds.bizeffdate");
            // The first row with no business effective date or no name ends the search with null,
            // even if a later row would match.
            if (bizeffdate == null || name == null) {
                return null;
            }
            Date bizexpdate = tmp.getDate("bizchangerds.bizexpdate");
            Date nameeffdate = tmp.getDate("namechangerds.nameeffdate");
            Date nameexpdate = tmp.getDate("namechangerds.nameexpdate");

            // Picks the first row where both the business and the name record cover lastDate, for
            // example lastDate 2023-06-30 with a business record from 2020-01-01 and a name record
            // from 2022-01-01, both without expiry.
            if (bizeffdate.compareTo(lastDate) <= 0
                    && (bizexpdate == null || bizexpdate.compareTo(lastDate) >= 0)
                    && nameeffdate != null && nameeffdate.compareTo(lastDate) <= 0
                    && (nameexpdate == null || nameexpdate.compareTo(lastDate) >= 0)) {
                return tmp;
            }
        }
        // When no row covers the last day, a new empty bcm_entitymembertree object is returned,
        // not null, so callers get an object whose fields are unset.
        return BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
    }

    public static boolean isLiquidation(DynamicObject org, Object modelId, Object yearId, Object periodId) {
        // Returns true when the record in effect is a liquidation or same-control disposal that
        // took effect in a month before the period's first day, and also when the info object's
        // type has no name property.
        DynamicObject orgBizInfo = getOrgBizInfo(org.getLong("id"), modelId, yearId, periodId);
        if (orgBizInfo != null) {
            DataEntityPropertyCollection properties = orgBizInfo.getDataEntityType().getProperties();
            if (properties == null || !properties.containsKey("name")) {
                return true;
            }
            // Side effect: the caller's org receives the name in effect before the disposal check
            // runs.
            org.set("name", orgBizInfo.get("namechangerds.namerds"));
            if (OrgBizChangeTypeEnum.liquidationDisposal.getValue().equals(orgBizInfo.getString("bizchangerds.changetype")) || OrgBizChangeTypeEnum.sameControlDisposal.getValue().equals(orgBizInfo.getString("bizchangerds.changetype"))) {

                // 判断当前期间的月份是否晚于处置生效月份
                Date realDay = getRealDay(modelId, yearId, periodId);

                // Year and month are compared together. A period in March against a disposal in
                // January of the same year returns true, as does January against December of the
                // previous year.
                Date bizEffDay = orgBizInfo.getDate("bizchangerds.bizeffdate");
                // Months are counted as year * 12 + month on both sides, so a disposal in the same
                // month as the period start gives 0 and the method returns false.
                if ((DateTimeUtils.getYear(realDay) * 12 + DateTimeUtils.getMonth(realDay))
                        - (DateTimeUtils.getYear(bizEffDay) * 12 + DateTimeUtils.getMonth(bizEffDay)) > 0 ) {
                    return true;
                }
            }
        }
        return false;
    }
    public static String getEffOrgName(DynamicObject org, Object modelId, Object yearId, Object periodId) {
        // Returns the name-record name when the info type has a name property, otherwise its name
        // field, and the empty string when getOrgBizInfo returns null.
        DynamicObject orgBizInfo = getOrgBizInfo(org.getLong("id"), modelId, yearId, periodId);
        if(orgBizInfo != null) {
            DataEntityPropertyCollection properties = orgBizInfo.getDataEntityType().getProperties();
            if (properties != null && properties.containsKey("name")) {
                return orgBizInfo.getString("namechangerds.namerds");
            }else{
                return orgBizInfo.getString("name");
            }
        }
        return "";
    }

    public static String getEffOrgNameByOrgId(long orgId, Object modelId, Object yearId, Object periodId) {
        // Gives the same result as getEffOrgName but takes the org id directly.
        DynamicObject orgBizInfo = getOrgBizInfo(orgId, modelId, yearId, periodId);
        if(orgBizInfo != null) {
            DataEntityPropertyCollection properties = orgBizInfo.getDataEntityType().getProperties();
            if (properties != null && properties.containsKey("name")) {
                return orgBizInfo.getString("namechangerds.namerds");
            }else{
                return orgBizInfo.getString("name");
            }
        }
        return "";
    }

    /**
     * 获取体系的相关信息
     *
     * @param modelId 体系的id
     */
    public static DynamicObject getModelFilter(Object modelId) {
        // Cached per thread under the id's text plus the class's simple name, so one thread loads
        // a model once; only id and beginyearofmonth are loaded.
        return ThreadCache.get(modelId + EntityVersioningUtil.class.getSimpleName(), () -> {
            return BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(modelId.toString()), "bcm_model", "id, beginyearofmonth");
        });
    }

    public static DynamicObject getYearFilter(Object yearId) {
        // Thread-cached like getModelFilter; only id and number are loaded, and the number feeds
        // getFilterDay.
        return ThreadCache.get(yearId + EntityVersioningUtil.class.getSimpleName(), () -> {
            return BusinessDataServiceHelper.loadSingleFromCache("bcm_fymembertree", "id, number",
                    new QFilter[]{new QFilter("id", "=", ConvertUtil.convertObjToLong(yearId))});
        });
    }

    public static DynamicObject getPeriodFilter(Object periodId) {
        // Thread-cached; effmonth and effday give the period's first day, and expmonth and expday
        // its last day within the year.
        return ThreadCache.get(periodId + EntityVersioningUtil.class.getSimpleName(), () -> {
            return BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree", "id, effmonth, effday, expmonth, expday",
                    new QFilter[]{new QFilter("id", "=", ConvertUtil.convertObjToLong(periodId))});
        });
    }

    public static DynamicObject[] getSPeriods(Collection<Long> periodIds) {
        // Loads the same period fields for a batch of ids, without the thread cache.
        return BusinessDataServiceHelper.load("bcm_periodmembertree", "id, effmonth, effday, expmonth, expday", new QFilter[]{
                new QFilter("id", "in", periodIds)
        });
    }

    public static DynamicObject[] getPeriods(Object modelId) {
        // Loads every period of a model, uncached.
        return BusinessDataServiceHelper.load("bcm_periodmembertree", "id, effmonth, effday, expmonth, expday", new QFilter[]{
                new QFilter("model", "=", modelId)
        });
    }

    public static Map<Long, DynamicObject> mapIdPeriod2Entity(Object modelId) {
        DynamicObject[] periods = getPeriods(modelId);
        // Collectors.toMap throws IllegalStateException if two periods share an id.
        return Arrays.stream(periods).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
    }

    public static Date getRealDay(Object modelId, Object yearId, Object periodId) {
        //模型
        DynamicObject modelDo = EntityVersioningUtil.getModelFilter(modelId);
        // 财年维
        DynamicObject yearDo = EntityVersioningUtil.getYearFilter(yearId);
        // 期间维
        DynamicObject periodDo = EntityVersioningUtil.getPeriodFilter(periodId);

        // Returns the period's first day; the year must be found, because its number is read
        // without a null check.
        return EntityVersioningUtil.getFilterDay(true, modelDo, yearDo.getString("number"), periodDo);
    }

    public static Date getFilterDay(boolean isFirst, DynamicObject modelDo, String yearNum, DynamicObject periodDo) {
        int year = 0;
        try {
            // Drops the first two characters of the year number before parsing, so a number such
            // as FY2024 gives 2024; a shorter or non-numeric number throws, and the outer catch
            // returns null.
            year = Integer.parseInt(yearNum.substring(2));
            String beginyearofmonth = modelDo.getString("beginyearofmonth");
            // 如果是前一年，年份减一
            if (FyEnum.PRE.index.equals(beginyearofmonth)) {
                // Example: FY2024 with the previous-year flag and a period with effmonth 4 and
                // effday 1 gives 2023-04-01.
                year--;
            }
            int month = 0;
            int day = 0;
            if (isFirst) { // 获取期初时间
                month = periodDo.getInt("effmonth");
                day = periodDo.getInt("effday");
            } else { // 获取期末时间
                month = periodDo.getInt("expmonth");
                day = periodDo.getInt("expday");
            }
            // Builds yyyy-MM-dd text with a two-digit month and day.
            String dateStr = String.valueOf(year).concat("-").concat(month < 10 ? ("0" + month) : String.valueOf(month)).concat("-").concat(day < 10 ? ("0" + day) : String.valueOf(day));
            try {
                return DateTimeUtils.parseDate(dateStr);
            } catch (ParseException e) {
                // If parsing fails and the day is 29, the parse is retried with day 28; any other
                // day, or a second failure, reaches the outer catch and yields null.
                if (day == 29) {
                    day--;
                    dateStr = String.valueOf(year).concat("-").concat(month < 10 ? ("0" + month) : String.valueOf(month)).concat("-").concat(day < 10 ? ("0" + day) : String.valueOf(day));
                }
                return DateTimeUtils.parseDate(dateStr);
            }

        } catch (Exception e) {
            // 财年维编码有问题，不能获取过滤的时间 影响维护组织结构
            return null;
        }

    }

    /**
     * 校验当前修改的数据是否合理
     *
     * @param records 业务变更记录
     */
    public static String checkChangetype(DynamicObjectCollection records, boolean isCheckShare, Object orgId) {
        // 校验逻辑 逆序遍历
        for (int i = records.size() - 1; i >= 0; i--) {
            // 变更类型
            String changetype = records.get(i).getString("changetype");
            // 非首条记录
            if (i > 0) {
                // Rows with id 0 are unsaved and are checked against the row before them; saved
                // rows after the first skip every check, including the parent check at the end of
                // the loop.
                if (records.get(i).getLong("id") == 0) {
                    // The scan runs from the last row to the first, so when several rows break a
                    // rule the message names the highest-numbered one; messages use 1-based row
                    // numbers (i + 1).
                    String beforeChangetype = records.get(i - 1).getString("changetype");
                    // 相邻记录不可同为新增类型
                    if ((beforeChangetype.equals(OrgBizChangeTypeEnum.initNewlyAdded.getValue())
                            || beforeChangetype.equals(OrgBizChangeTypeEnum.mergerNewlyAdded.getValue())
                            || beforeChangetype.equals(OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue())
                            || beforeChangetype.equals(OrgBizChangeTypeEnum.liquidationNewlyAdded.getValue())
                            || beforeChangetype.equals(OrgBizChangeTypeEnum.newAdd.getValue())
                            || beforeChangetype.equals(OrgBizChangeTypeEnum.newSetMergeEnable.getValue())
                    ) && (changetype.equals(OrgBizChangeTypeEnum.initNewlyAdded.getValue())
                            || changetype.equals(OrgBizChangeTypeEnum.mergerNewlyAdded.getValue())
                            || changetype.equals(OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue())
                            || changetype.equals(OrgBizChangeTypeEnum.liquidationNewlyAdded.getValue())
                            || changetype.equals(OrgBizChangeTypeEnum.newAdd.getValue())
                            || changetype.equals(OrgBizChangeTypeEnum.newSetMergeEnable.getValue()))
                    ) {
                        // Example: rows initNewlyAdded then newAdd, with the second one unsaved,
                        // fail here and report row 2.
                        return String.format(ResManager.loadKDString("业务变更记录第%s条的变更类型不能和上一条记录同为新增类型。",
                                "EntityVersioningUtil_2", "fi-bcm-business"), i + 1);
                    }
                    // 相邻记录不可同为处置类型
                    if ((beforeChangetype.equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue())
                            || beforeChangetype.equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue())
                            || beforeChangetype.equals(OrgBizChangeTypeEnum.newSetMergeDisable.getValue())
                    ) && (changetype.equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue())
                            || changetype.equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue())
                            || changetype.equals(OrgBizChangeTypeEnum.newSetMergeDisable.getValue()))
                    ) {
                        return String.format(
                                ResManager.loadKDString("业务变更记录第%s条的变更类型不能和上一条记录同为处置类型。", "EntityVersioningUtil_3",
                                        "fi-bcm-business"),
                                i + 1);
                    }
                    // 上一条为清算处置时，下一条记录的变更类型只能为”清算后重新回购新增“
                    if (beforeChangetype.equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue())) {
                        // Only liquidationNewlyAdded may follow a liquidation disposal; this check
                        // runs after the disposal-pair check, so a following disposal gets the
                        // disposal message first.
                        if (!changetype.equals(OrgBizChangeTypeEnum.liquidationNewlyAdded.getValue())) {
                            return String.format(
                                    ResManager.loadKDString(
                                            "业务变更记录第%s条的变更类型只能选择“清算后重新回购新增”。",
                                            "EntityVersioningUtil_4", "fi-bcm-business"),
                                    i + 1);
                        }
                    }
                } else {
                    // 已保存的记录不再校验
                    continue;
                }
            } else {
                // The first row is checked whether or not it is saved; with isCheckShare the
                // allowed start types leave out newAdd and mergerNewlyAdded.
                if (isCheckShare) {
                    // 首条记录的变更类型只能为启初1、并购子公司（同控）新增2、清算后重新回购新增3,新设合并变更启用
                    if (!(changetype.equals(OrgBizChangeTypeEnum.initNewlyAdded.getValue())
                            || changetype.equals(OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue())
                            || changetype.equals(OrgBizChangeTypeEnum.liquidationNewlyAdded.getValue())
                            || changetype.equals(OrgBizChangeTypeEnum.newSetMergeEnable.getValue())
                    )) {
                        return ResManager.loadKDString(
                                "业务变更记录首条记录的变更类型可选项仅为“系统上线初始化新增”、“并购子公司（同控）新增”、“清算后重新回购新增”、“新设合并变更启用”。",
                                "EntityVersioningUtil_5", "fi-bcm-business");
                    }

                } else {
                    // 首条记录的变更类型只能为”启初“、”新设“、”并购子公司（非同控）新增“、”并购子公司（同控）新增“、”清算后重新回购新增“、”新设合并变更启用“
                    if (!(changetype.equals(OrgBizChangeTypeEnum.initNewlyAdded.getValue())
                            || changetype.equals(OrgBizChangeTypeEnum.newAdd.getValue())
                            || changetype.equals(OrgBizChangeTypeEnum.mergerNewlyAdded.getValue())
                            || changetype.equals(OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue())
                            || changetype.equals(OrgBizChangeTypeEnum.liquidationNewlyAdded.getValue())
                            || changetype.equals(OrgBizChangeTypeEnum.newSetMergeEnable.getValue())
                    )) {
                        return ResManager.loadKDString(ResManager.loadKDString("业务变更记录首条记录的变更类型可选项仅为“系统上线初始化新增”、“新设子公司”、" +
                                        "“并购子公司（非同控）新增”、“并购子公司（同控）新增”、" +
                                        "“清算后重新回购新增 ”、“新设合并变更启用”。",
                                "EntityVersioningUtil_6", "fi-bcm-business"),
                                "EntityVersioningUtil_6", "fi-bcm-business");
                    }
                }
            }
            // 判断是否为最后一条记录且上级是处置状态
            if (i == records.size() - 1
                    && !changetype.equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue())
                    && !changetype.equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue())
                    && checkParentIsLiquidation(orgId)) {
                // Only the last row triggers the parent check, and only when it is not itself a
                // liquidation or same-control disposal; each check runs one query.
                return ResManager.loadKDString("该组织的上级组织是处置状态，请先修改上级组织。",
                        "EntityVersioningUtil_8", "fi-bcm-business");
            }
        }
        // An empty list, or one that passes every check, yields the empty string.
        return "";
    }

    /**
     * 判断该组织是否含有存续期的子部门
     *
     * @param orgId
     * @return 存在存续期子部门返回true，否则返回false
     */
    public static boolean checkChildrenIsLiquidation(Object orgId) {
        // Queries direct children only; ordering by dseq and then seq descending puts each child's
        // latest business record first.
        QFilter filter = new QFilter("parent", "=", orgId);
        DynamicObjectCollection children = QueryServiceHelper.query("bcm_entitymembertree", "id,bizchangerds.changetype", new QFilter[]{filter}, "dseq, bizchangerds.seq desc");
        // 第一条记录为处置状态的子组织
        List<String> isLiquidationList = new ArrayList<>(10);
        //  第一条记录非处置状态的子组织
        List<String> notLiquidationList = new ArrayList<>(10);
        for (DynamicObject tmp : children) {
            // Later rows of a child that is already classified are skipped, so only its latest
            // record counts.
            if (isLiquidationList.contains(tmp.getString("id"))
                    || notLiquidationList.contains(tmp.getString("id"))) {
                continue;
            }
            if (tmp.getString("bizchangerds.changetype").equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue())
                    || tmp.getString("bizchangerds.changetype").equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue())
            ) {
                isLiquidationList.add(tmp.getString("id"));
            } else {
                notLiquidationList.add(tmp.getString("id"));
            }
        }
        // True when at least one child's latest record is not a disposal; with no children the
        // result is false.
        if (notLiquidationList.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * 判断该组织的上级是否是处置状态
     *
     * @param orgId
     */
    public static boolean checkParentIsLiquidation(Object orgId) {
        // An id of 0 ends the check early with false, before any query.
        if ("0".equals(orgId.toString())) {
            return false;
        }
        QFilter filter = new QFilter("id", "=", orgId);
        // Descending seq puts the parent's latest business record first, and only that row is
        // examined.
        DynamicObjectCollection parent = QueryServiceHelper.query("bcm_entitymembertree", "parent.number,parent.bizchangerds.changetype",
                new QFilter[]{filter}, "parent.bizchangerds.seq desc");
        if (parent.size() > 0) {
            DynamicObject lastRecord = parent.get(0);
            String changeType = lastRecord.getString("parent.bizchangerds.changetype");
            // 上级不能为Entity，且上级仍是处置状态
            if (!"Entity".equals(lastRecord.getString("parent.number"))
                    && (OrgBizChangeTypeEnum.liquidationDisposal.getValue().equals(changeType)
                    || OrgBizChangeTypeEnum.sameControlDisposal.getValue().equals(changeType))) {
                return true;
            }
        }
        return false;
    }

    public static Date getModelBeginDate(Object modelId) {
        // The computed date is cached in the common cache per model id; a missing model gives null
        // here, whereas the DynamicObject overload throws.
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache("getModelBeginDate-" + modelId, () -> {
            DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number,startfy,beginperiod,beginyearofmonth",
                    new QFilter[]{new QFilter("id", "=", LongUtil.toLong(modelId))});

            if(model == null) {
                return null;
            }
            return getModelBeginDate(model);
        });
    }

    /**
     * 开始时间
     */
    public static Date getModelBeginDate(DynamicObject model) {
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("不存在该体系！", "EntityVersioningUtil_9", "fi-bcm-business"));
        }
        // 预设起始年
        int firstYear = (model.getInt("startfy") + 1997 - 1);
        // 起始期间
        int firstMonth = model.getInt("beginperiod");

        // Example: startfy 27 gives 27 + 1997 - 1 = 2022; beginperiod 4 with the previous-year
        // flag gives 2021-04-01 00:00:00.000.
        String beginYearType = model.getString("beginyearofmonth");
        // 如果是前一年，年份减一
        if (FyEnum.PRE.index.equals(beginYearType)) {
            firstYear--;
        }

        // Calendar starts from the current time in the default zone, so every field down to
        // milliseconds is reset; MONTH is zero-based, hence firstMonth - 1.
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.set(Calendar.YEAR, firstYear);
        cal.set(Calendar.MONTH, firstMonth - 1);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static Map<String, String> getOrgNameByFYAndPeriod(String cube, List<String> orgnums, String fy, String period) {
        // The thread cache key combines cube, year and period but not the org numbers, so one
        // cached map serves different number lists.
        final String key = cube + fy + period;
        Map<String, String> res = ThreadCache.get(key, () -> {
            return loadOrgNames(cube, orgnums, fy, period);
        });

        // 所有都找到
        if (res.keySet().containsAll(orgnums)) {
            return res;
        }

        // 放过但重刷缓存
        res = loadOrgNames(cube, orgnums, fy, period);
        // When any requested number is missing, names are reloaded for the requested numbers only,
        // and the new map replaces the cached one.
        ThreadCache.put(key, res);
        return res;
    }

    private static Map<String, String> loadOrgNames(String cube, List<String> orgnums, String fy, String period) {
        // Resolves the model id from the cube number, then loads the rows whose numbers were
        // requested within that model.
        long modelId = MemberReader.findModelIdByNum(cube);
        QFBuilder qb = new QFBuilder();
        qb.add(new QFilter("model", "=", modelId));
        qb.and(new QFilter("number", "in", orgnums));
        DynamicObject[] objs = BusinessDataServiceHelper.load("bcm_entitymembertree", "id,name,number", qb.toArray());
        List<DynamicObject> docs = new ArrayList<>(Arrays.asList(objs));

        // Uses the long-id overload, which drops orgs not in effect and rewrites names to the
        // version on the period's last day, so dropped numbers are absent from the result.
        filterVersionOrgTree(docs, modelId, MemberReader.findFyMemberByNum(cube, fy).getId(), MemberReader.findPeriodMemberByNum(cube, period).getId());
        Map<String, String> names = new HashMap<>();
        docs.forEach(o -> {
            // Takes the localized value of the name, which may already have been rewritten.
            names.put(o.getString("number"), o.getLocaleString("name").getLocaleValue());
        });
        return names;
    }


    public static List<Long> getOrgsByVersion(long modelId, String yearNum, String periodId) {

        // Works only on orgs that carry a disable, new-merge disable or disposal record, and
        // returns ids to exclude instead of filtering a list.
        DynamicObjectCollection allData = queryDisableOrg(modelId);
        DynamicObject modelDo = EntityVersioningUtil.getModelFilter(modelId);
        DynamicObject periodDo = EntityVersioningUtil.getPeriodFilter(periodId);
        Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
        Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);

        // 记录需排除的组织id
        List<Long> idList = new ArrayList<>(16);

        for (DynamicObject tmp : allData) {
            Date bizEffDate = tmp.getDate("bizchangerds.bizeffdate") == null ? null : toDate(tmp.getDate("bizchangerds.bizeffdate"));
            Date bizExpDate = tmp.getDate("bizchangerds.bizexpdate") == null ? null : toDate(tmp.getDate("bizchangerds.bizexpdate"));

            // Rows with no effective date are skipped, and a null lastDate skips every row, giving
            // an empty list.
            if (bizEffDate == null || lastDate == null) {
                continue;
            }

            if (!isBetweenDateRange(bizEffDate, bizExpDate, lastDate)) { // 不在期末日期范围内的业务记录
                continue;
            }

            if (tmp.getString("bizchangerds.changetype").equals(OrgBizChangeTypeEnum.disable.getValue())) {// 禁用
                idList.add(tmp.getLong("id"));
                continue;
            }

            // 新设合并情况下，在生效前置的业务记录不显示
            if (tmp.getString("bizchangerds.changetype").equals(OrgBizChangeTypeEnum.newSetMergeDisable.getValue())
                    && firstDate != null && firstDate.compareTo(bizEffDate) > 0) {
                idList.add(tmp.getLong("id"));
                continue;
            }
            // Disposals are matched here by the enum codes, not through the model's configured
            // change types as in filterOrgsByVersion.
            if (tmp.getString("bizchangerds.changetype").equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue())
                    || tmp.getString("bizchangerds.changetype").equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue())
                    ) {
                // 以前年度生效的清算或同控处置记录
                if (DateTimeUtils.getYear(firstDate) - DateTimeUtils.getYear(bizEffDate) > 0) {
                    idList.add(tmp.getLong("id"));

                }
            }
        }

        // An id can appear more than once when several of its records qualify.
        return idList;

    }

    public static List<Long> getNameChangedOrg(long modelId) {
        // Collects the ids returned by queryNameChangedOrg for this model.
        DynamicObjectCollection allData = queryNameChangedOrg(modelId);
        List<Long> idList = new ArrayList<>(16);
        for (DynamicObject tmp : allData) {
            idList.add(tmp.getLong("id"));
        }
        return idList;

    }

    /**
     * 禁用/移除的组织集合
     *
     * @param modelId
     */
    public static DynamicObjectCollection queryDisableOrg(long modelId) {
        // Limits rows to this model and to the four listed change types, returning id, number,
        // name and the business record dates.
        QFilter modelFilter = new QFilter("model", "=", modelId);
        List<String> changetypes = Lists.newArrayList(OrgBizChangeTypeEnum.disable.getValue(),
                OrgBizChangeTypeEnum.newSetMergeDisable.getValue(), OrgBizChangeTypeEnum.liquidationDisposal.getValue(),
                OrgBizChangeTypeEnum.sameControlDisposal.getValue());
        QFilter changetypeFilter = new QFilter("bizchangerds.changetype", "in", changetypes);
        QFilter[] qFilters = {modelFilter, changetypeFilter};
        DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree",
                "id, number, name, bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate",
                qFilters);
        return orgs;
    }

    public static DynamicObjectCollection queryNameChangedOrg(long modelId) {
        QFilter modelFilter = new QFilter("model", "=", modelId);
        // Matches orgs that have a name record with an expiry date set.
        QFilter nameexpdateFilter = new QFilter("namechangerds.nameexpdate", "is not null", null);
        QFilter[] qFilters = {modelFilter, nameexpdateFilter};
        return QueryServiceHelper.query("bcm_entitymembertree", "id", qFilters);
    }

    /**
     * 过滤树形节点信息并返回被过滤的ids
     *
     * @param orgTree
     * @param modelId
     * @param yearNum
     * @param periodId
     */
    public static List<Long> filterVersionOrgTreeNodes(Map<Long, IDNumberTreeNode> orgTree, Object modelId, String yearNum, Object periodId) {
        // Holds the ids to drop from the caller's tree; the map itself is not modified.
        List<Long> removeNodes = new ArrayList<Long>();
        //获取所有业务变更记录
        DynamicObjectCollection allData = getOrgChangeRecordsByIds(orgTree.keySet());

        // from is fixed to FROM_COMMON, so the check-elimination disposal rule below does not fire
        // here.
        int from = FROM_COMMON;

        //模型
        DynamicObject modelDo = EntityVersioningUtil.getModelFilter(modelId);
        // 期间维
        DynamicObject periodDo = EntityVersioningUtil.getPeriodFilter(periodId);

        Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
        Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
        if (firstDate == null || lastDate == null) {
            // Without both days no node is reported for removal.
            return removeNodes;
        }
        //过滤变更类型
        Long modelid = Long.parseLong(modelId.toString());
        QFilter filter = new QFilter("model", "=", modelid);
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("isdefault", "=", "1").or(new QFilter("change", "!=", "0")));
        filter.or(new QFilter("model", "=", 0L).and("enable", "=", "1"));
        String selectFields = "id,name,number,isdefault,change";
        DynamicObject[] dyc = BusinessDataServiceHelper.load("bcm_invchangetype", selectFields, filter.toArray(), "number");
        List<DynamicObject> bizChanges = Arrays.stream(dyc).collect(
                Collectors.collectingAndThen(
                        Collectors.toCollection(() -> new TreeSet<DynamicObject>(Comparator.comparing(x -> x.getString("number")))),
                        ArrayList::new));
        if (bizChanges == null || bizChanges.size() == 0) {
            log.error("EntityVersioningUtil.filterVersionOrgTreeNodes()-987：bizChanges is null");
            throw new KDBizException("entity bizchangerds is null");
        }

        Map<Long, String> nameMap = new HashMap<Long, String>();
        Set<Long> existSet = new HashSet<Long>();
        Set<Long> toDel = new HashSet<Long>();
        // Same per-id rules as filterOrgsByVersion, applied to the change records of the map's
        // keys.
        for (DynamicObject tmp : allData) {
            String name = tmp.getString("namechangerds.namerds");
            Date bizEffDate = tmp.getDate("bizchangerds.bizeffdate") == null ? null : toDate(tmp.getDate("bizchangerds.bizeffdate"));
            if (bizEffDate == null || name == null) {// 新增记录
                existSet.add(tmp.getLong("id"));
                continue;
            }
            if (existSet.contains(tmp.getLong("id")) || toDel.contains(tmp.getLong("id"))) { // 已经比较完了
                continue;
            }
            Date bizExpDate = tmp.getDate("bizchangerds.bizexpdate") == null ? null : toDate(tmp.getDate("bizchangerds.bizexpdate"));
            Date nameEffDate = tmp.getDate("namechangerds.nameeffdate") == null ? null : toDate(tmp.getDate("namechangerds.nameeffdate"));
            Date nameExpDate = tmp.getDate("namechangerds.nameexpdate") == null ? null : toDate(tmp.getDate("namechangerds.nameexpdate"));
            if (!isBetweenDateRange(bizEffDate, bizExpDate, lastDate)) { // 不在期末日期范围内的业务记录
                continue;
            }
            if (tmp.getString("bizchangerds.changetype").equals(OrgBizChangeTypeEnum.disable.getValue())) {// 禁用
                toDel.add(tmp.getLong("id"));
                continue;
            }



            // 处置类变更在以前年度生效的不显示
            String bizCt = tmp.getString("bizchangerds.changetype");
            List<DynamicObject> bizCts = bizChanges.stream().filter(x -> bizCt.equals(x.getString("number"))).collect(Collectors.toList());
            String changeType = "";
            if (bizCts.size() == 0) {
                changeType = oldBizChangedType(bizCt);
            } else {
                changeType = bizCts.get(0).getString("change");
            }
            if ("2".equals(changeType)) {
                if (DateTimeUtils.getYear(firstDate) - DateTimeUtils.getYear(bizEffDate) > 0) {
                    toDel.add(tmp.getLong("id"));

                    continue;
                }

            }
            //合并抵消检查
            if (from == FROM_CHECKELIM && (tmp.getString("bizchangerds.changetype").equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue())
                    || tmp.getString("bizchangerds.changetype").equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue()))) { // 合并抵消检查中不展示已清算或同控处置的
                toDel.add(tmp.getLong("id"));

                continue;
            }
            // 新设合并情况下，在生效前置的业务记录不显示
            if (tmp.getString("bizchangerds.changetype").equals(OrgBizChangeTypeEnum.newSetMergeDisable.getValue())
                    && firstDate.compareTo(bizEffDate) > 0) {
                toDel.add(tmp.getLong("id"));

                continue;
            }


            // 名称版本生效日期在规定时间的任何天就保留
            if (nameEffDate != null && nameEffDate.compareTo(lastDate) <= 0 && (nameExpDate == null || nameExpDate.compareTo(lastDate) >= 0)) {
                existSet.add(tmp.getLong("id"));
                nameMap.put(tmp.getLong("id"), name);
            }



        }
        // 禁用或者不存在的组织，他的子部门也不应该再展现出来
        Set<String> toDelInNotLeafLongNumbers = new HashSet<>();
        // Descendants of removed non-leaf orgs are added to toDel from the model's full tree, as
        // in the list filters.
        Map<Long, IDNumberTreeNode> nodeMap = TreeStructureServiceHelper.getAllNode("bcm_entitymembertree", modelId);
        allData.forEach(tmp -> {
            Long orgId = tmp.getLong("id");
            String longNumber = tmp.getString("longNumber");
            if (!toDelInNotLeafLongNumbers.add(longNumber) || (!toDel.contains(orgId) && existSet.contains(orgId))
                    || tmp.getBoolean("isleaf")) {
                return;
            }
            IDNumberTreeNode node = nodeMap.get(tmp.getLong("id"));

            if (node != null) {

                toDel.addAll(TreeStructureServiceHelper.getIds(node.getAllChildren()));
            }
        });

        orgTree.forEach((id, node) -> {
            // A node is reported unless its id is in existSet and not in toDel.
            if (!(!toDel.contains(id) && existSet.contains(id))) {
                removeNodes.add(id);
                return;
            }
            // The Entity root is neither renamed nor cached.
            if ("Entity".equals(node.getNumber())) {
                return;
            }
            String finalName = nameMap.get(id);
            if (StringUtils.isNotEmpty(finalName)) {
                // Versioned names go into the thread cache keyed by number instead of onto the
                // nodes; getRealOrgNameOnThread reads them back.
                cacheOrgNameOnThread(node.getNumber(), finalName);
            }
        });

        return removeNodes;
    }

    public static String getRealOrgNameOnThread(String number) {
        // Reads the per-thread number-to-name map filled by filterVersionOrgTreeNodes, returning
        // null when the number was not cached.
        return ((HashMap<String, String>) ThreadCache.get("orgrealnames", HashMap::new)).get(number);
    }

    /**
     * ThreadCache.get creates the map on first use, so every put lands in the same per-thread
     * instance.
     */
    public static void cacheOrgNameOnThread(String number, String name) {
        ((HashMap<String, String>) ThreadCache.get("orgrealnames", HashMap::new)).put(number, name);
    }

    private static String oldBizChangedType(String changetype) {
        // Maps a code missing from the configured types to a change value: 2, 3, 5 and 8 give "1",
        // 4 and 6 give "2", and any other code gives "0"; only "2" triggers the prior-year removal
        // in the filters, and a null code throws NullPointerException in the switch.
        switch (changetype) {
            case "2":
            case "3":
            case "5":
            case "8":
                changetype = "1";
                break;
            case "4":
            case "6":
                // 默认的归为处置一类
                changetype = "2";
                break;
            default:
                changetype = "0";
                break;
        }
        return changetype;
    }

}
