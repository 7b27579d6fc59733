/*
 * Groups static helpers for report templates, investment-elimination templates and change-case
 * templates. The move methods re-point records to a new catalog, save them, then either evict
 * cached template models or write an operation log. A versioning group uses each template's
 * "group", "versionnumber", "status" and effective/expiring dates. From these, the version helpers
 * map a requested template id to the version whose date span overlaps a period. The permission
 * helpers combine per-user and per-user-group allow/deny rows with the default-authority flag,
 * then drop denied templates from an id set or query filter. The rest read cell and area positions
 * from a spread model and rebuild the stored dimension and member summary.
 */
package kd.fi.bcm.business.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.DimMember;

/**
 * Stateless helper class; every member is static and works only on its arguments, the data
 * services and the shared application cache.
 */
public class TemplateUtil {
    
    /**
     * Only records whose template type is in the common template types are touched, so other
     * numbers passed in are silently ignored.
     */
    public static void moveReportTemplate(long model, Set<Object> reportNumbers, String newnodeId) {
        
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", model);
        qfBuilder.add("number", "in", reportNumbers);
        qfBuilder.add("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
        DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_templateentity",
                "id,templatecatalog",
                qfBuilder.toArray());
        // Ids are collected while re-pointing the catalog so the cached models for exactly these
        // templates can be evicted after saving.
        List<Long> ids = new ArrayList<>(dos.length);
        Arrays.stream(dos).forEach(p -> {
            p.set("templatecatalog", newnodeId);
            ids.add(p.getLong("id"));
        });
        SaveServiceHelper.save(dos);
        // Eviction runs after the save, so the next getTempModel for these ids reloads the entity
        // with the new catalog instead of an older cached copy.
        TemplateServiceHelper.removeTemplateModelCacheByIds(model, ids.toArray());
    }
    
    /**
     * Unlike moveReportTemplate, no cache is evicted; instead a batch operation log entry is
     * written for the entity.
     */
    public static void moveInvTemplate(long model, Set<Object> reportNumbers, String newnodeId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("billno", "in", reportNumbers);
        qfBuilder.add("model", "=", model);
        DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_invelimtemplate", "templatecatalog,name,billno",
                qfBuilder.toArray());
        Arrays.stream(dos).forEach(p -> {
            p.set("templatecatalog", newnodeId);
        });
        SaveServiceHelper.save(dos);
        // Each log line is the localized "moved successfully" text formatted with "billno name" of
        // one moved record.
        String opName = ResManager.loadKDString("移动", "TemplateUtil_1", "fi-bcm-business", new Object[0]);
        List<String> opDesc = Arrays.asList(dos).stream().map(d -> String.format(ResManager
                .loadKDString("%1$s 移动成功", "TemplateUtil_0", "fi-bcm-business", new Object[0]),
                d.getString("billno") + " " + d.getString("name"))).collect(Collectors.toList());
        OperationLogUtil.batchWriteOperationLog(opName,opDesc,model,"bcm_invelimtemplate");
    }
    
    /**
     * Same flow as moveInvTemplate, but the records are matched and logged by "number" instead of
     * "billno".
     */
    public static void moveChangCaseTemplate(long model, Set<Object> reportNumbers, String newnodeId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("number", "in", reportNumbers);
        qfBuilder.add("model", "=", model);
        DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_invchangecaseentity", "templatecatalog,name,number",
                qfBuilder.toArray());
        Arrays.stream(dos).forEach(p -> p.set("templatecatalog", newnodeId));
        SaveServiceHelper.save(dos);
        String opName = ResManager.loadKDString("移动", "TemplateUtil_1", "fi-bcm-business", new Object[0]);
        List<String> opDesc = Arrays.asList(dos).stream().map(d -> String.format(ResManager
                .loadKDString("%1$s 移动成功", "TemplateUtil_0", "fi-bcm-business", new Object[0]),
                d.getString("number") + " " + d.getString("name"))).collect(Collectors.toList());
        OperationLogUtil.batchWriteOperationLog(opName,opDesc,model,"bcm_invchangecaseentity");
    }
    
    /**
     * Read-through cache keyed by the id's string form: a miss loads the entity, fills a fresh
     * model and stores its serialized bytes; a hit deserializes the cached value instead.
     */
    public static TemplateModel getTempModel(Object id){
        TemplateModel template = new TemplateModel();
        // An empty cached value is treated as a miss, so the entity is reloaded and the cache
        // entry rewritten.
        String templateSerial = AppCacheServiceHelper.get(String.valueOf(id), String.class);
        if (StringUtils.isEmpty(templateSerial)) {
            DynamicObject templateDy = BusinessDataServiceHelper.loadSingle(id, "bcm_templateentity");
            template.loadDynaObj2Model(templateDy);
            AppCacheServiceHelper.put(String.valueOf(id),ObjectSerialUtil.toByteSerialized(template));
        } else {
            template = (TemplateModel) ObjectSerialUtil.deSerializedBytes(templateSerial);
        }
        return template;
    }

    /**
     * A null name is never a control. With a view, "eb_" names count only when the application has
     * budget; without a view both "bcm_" and "eb_" prefixes are accepted.
     */
    public static boolean isCtrl(IFormView view, String ctrlName) {
        boolean re = false;
        if (ctrlName == null) {
            return re;
        }
        if (view != null) {
            if (ApplicationUtils.hasBudget(view)) {
                re = ctrlName.startsWith("bcm_") || ctrlName.startsWith("eb_");
            } else {
                re = ctrlName.startsWith("bcm_");
            }
        } else {
            re = ctrlName.startsWith("bcm_") || ctrlName.startsWith("eb_");
        }
        return re;
    }

    /**
     * Returns only fixed and dynamic templates of the model whose number is in the given set, with
     * just the requested properties loaded.
     */
    public static DynamicObject[] getTempByNumber(Collection<String> tempNums, long modelId, String selProps) {
        QFilter modelQF = new QFilter("model", "=", modelId);
        QFilter numQF = new QFilter("number", "in", tempNums);
        // Template types are stored as strings, so the enum codes are converted with
        // String.valueOf before matching.
        QFilter tmpTypeQF = new QFilter("templatetype", "in",
                Lists.newArrayList(String.valueOf(TemplateTypeEnum.FIX.getType()), String.valueOf(TemplateTypeEnum.DYNA.getType())));
        return BusinessDataServiceHelper.load("bcm_templateentity",selProps,new QFilter[] {modelQF, numQF, tmpTypeQF});}



    /**
     * True when any page dimension's dimension number equals the PROCESS dimension number; an
     * empty list gives false.
     */
    public static boolean isProcessInPageDim(List<PageDimensionEntry> pageDimensionEntries) {
        List<String> list=new ArrayList<>();
        pageDimensionEntries.forEach(pageDimensionEntry -> list.add(pageDimensionEntry.getDimension().getNumber()));
        return list.contains(DimTypesEnum.PROCESS.getNumber());
    }

    /**
     * Keeps one template per number in the given collection, in place: a lone template stays, and
     * among several with the same number the one with the highest versionnumber is kept.
     */
    public static void filterVersionTemplateTree(Collection<DynamicObject> templateColls) {
        Set<Long> passes=new HashSet<>();

        Map<String, List<DynamicObject>> templateGroups = templateColls.stream().collect(Collectors.groupingBy(e -> e.getString("number")));
        templateGroups.forEach((number,tmpList)->{
            if (tmpList.size() == 1) {
                passes.add(tmpList.get(0).getLong("id"));
            } else {
                //多个取数字最大的
                tmpList.sort(new Comparator<DynamicObject>() {
                    @Override
                    public int compare(DynamicObject o1, DynamicObject o2) {
                        return -1 * o1.getBigDecimal("versionnumber").compareTo(o2.getBigDecimal("versionnumber"));
                    }
                });
                passes.add(tmpList.get(0).getLong("id"));
            }
        });

        // Everything whose id was not chosen above is removed from the caller's collection.
        templateColls.removeIf(t -> {
            if(passes.contains(t.getLong("id"))){
                return false;
            }
            return true;
        });
    }
    
    /**
     * Collects the ids of templates in the given catalog and in every catalog below it, matched by
     * long number. For catalog "01" this covers "01" itself and "01.02"; "0101" does not match.
     */
    public static List<Long> getTemplateIds(Long modelId, Long templatecatalogId){
        DynamicObject cataLog = BusinessDataServiceHelper.loadSingleFromCache(templatecatalogId
                , "bcm_templatecatalog", "longnumber");
    
        // An unknown catalog id yields an empty list rather than failing.
        if (cataLog == null) {
            return new ArrayList<>();
        }
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("longnumber", "like", cataLog.getString("longnumber") + ".%");
        qf.or("longnumber", "=", cataLog.getString("longnumber"));
        Set<Object> cataLogIds = BusinessDataServiceHelper.loadFromCache("bcm_templatecatalog",
                "id", qf.toArray()).keySet();
    
        // Cached-load keys are the record ids, so only the key set is needed; each key is
        // converted to Long via its string form.
        Set<Object> templateIds = BusinessDataServiceHelper.loadFromCache("bcm_templateentity",
                "id", new QFBuilder("templatecatalog","in", cataLogIds.toArray(new Long[0])).toArray()).keySet();
        List<Long> result = new ArrayList<>();
        templateIds.forEach(t -> result.add(Long.valueOf(t.toString())));
        return result;
    }
    
    /**
     * Returns the ids of all templates sharing the given template's group, the template itself
     * included, or an empty list if the template is not found.
     */
    public static List<Long> getTemplateIds(Long templateId){
        DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(templateId
                , "bcm_templateentity", "group");
    
        if (template == null) {
            return new ArrayList<>();
        }
    
        Set<Object> templateIds = BusinessDataServiceHelper.loadFromCache("bcm_templateentity",
                "id", new QFBuilder("group","=", template.getLong("group")
                    ).toArray()).keySet();
    
        List<Long> result = new ArrayList<>();
        templateIds.forEach(t -> result.add(Long.valueOf(t.toString())));
        return result;
    }
    
    /**
     * Maps number to id; if two requested ids share a number, only one of them survives in the
     * map.
     */
    public static Map<String, Long> getTemplateNumbersByIds(Set<Long> templateIds) {
        Map<String, Long> number2Id = new HashMap<>();
        BusinessDataServiceHelper.loadFromCache("bcm_templateentity",
                        "number", new QFBuilder("id", "in", templateIds).toArray())
                .forEach((id, dy) -> number2Id.put(dy.getString("number"), (Long) id));
        return number2Id;
    }
    
    /**
     * Returns the template ids of report rows whose template number appears in number2Id; rows
     * with unknown numbers are skipped.
     */
    public static Set<Long> getExistReportIds(DynamicObjectCollection reportColls, Map<String, Long> number2Id) {
        Set<Long> existReport =new HashSet<>();
        reportColls.forEach(rpt -> {
            String number = rpt.getString("template.number");
            Long id = number2Id.get(number);
            if (id != null) {
                existReport.add(rpt.getLong("template"));
                number2Id.remove(id);
            }
        });
        return existReport;
    }
    
    /**
     * @param modelId
     * @param yearId
     * @param periodId
     * @param templateIds
     * @param includeEnable includeEnable 是否包含已下用
     * @return <templateId,templateIdValid>
     */
    public static Map<Long, Long> getRightTplIdByVersioned(Long modelId, Long yearId, Long periodId,Set<Long> templateIds,
            boolean includeEnable){
        Map<Long,Long> source2Right=new HashMap<>();
        DynamicObject modelDo = EntityVersioningUtil.getModelFilter(modelId);
        DynamicObject periodDo=EntityVersioningUtil.getPeriodFilter(periodId);
        String yearNum=BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree", "number").getString("number");
        // The period's first and last days come from the versioning helper; if either is missing,
        // no mapping is possible and an empty map is returned.
        Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
        Date  lastDate= EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
        if (firstDate == null || lastDate == null) {
            return source2Right;
        }
        // Keyed by group, so if two requested ids belong to the same group only the last one seen
        // is kept as that group's source id.
        Map<Long, Long> group2SourceId = new HashMap<>();
        BusinessDataServiceHelper.loadFromCache("bcm_templateentity", "group",
                new QFBuilder("id", "in", templateIds).toArray())
                .forEach((id, t) -> group2SourceId.put(t.getLong("group"), (Long) id));
        QFBuilder builder=new QFBuilder("group", "in", group2SourceId.keySet());
        // Without includeEnable, only versions with status "1" are candidates.
        if (!includeEnable) {
            builder.add("status", "=", "1");
        }
        // Candidates are loaded ordered by group then versionnumber and bucketed by group, so each
        // bucket lists that group's versions.
        Map<Long, List<DynamicObject>> templateGroups = BusinessDataServiceHelper.loadFromCache("bcm_templateentity",
                "id, group, effectivedate, expiringdate,versionnumber",
                builder.toArray(),"group, versionnumber").values().stream()
                .collect(Collectors.groupingBy(e -> e.getLong("group")));
        templateGroups.forEach((group,tpls)->{
            for (DynamicObject t : tpls) {
                Long id=t.getLong("id");
                Date effectivedate=t.getDate("effectivedate");
                // A version with no effective date is always valid and maps to itself, not to the
                // requested source id.
                if(effectivedate==null){
                    source2Right.put(id, id);
                    continue;
                }
                Date expiringdate = t.getDate("expiringdate");
                // When several versions overlap the period, each match overwrites the previous
                // entry, so the last one met in the loaded order wins.
                if(isRange(firstDate, lastDate, t)){
                    source2Right.put(group2SourceId.get(group),t.getLong("id"));
                }
            }
            
        });
        return source2Right;
        
        
    }
    
    
    /**
     * 批量根据期间和模板获取正式上下用模板
     * @param modelId
     * @param yearId
     * @param periodIds
     * @param templateIds
     * @param includeEnable includeEnable 是否包含上下用
     * @return  <periodId,templateId,templateIdValid>
     */
    public static Table<Long,Long, Long> getRightTplIdByVBatchPeriod(Long modelId, Long yearId,Collection<Long> periodIds,
                                                             Collection<Long> templateIds,boolean includeEnable){
        Table<Long,Long,Long> source2Right=HashBasedTable.create();
        DynamicObject modelDo = EntityVersioningUtil.getModelFilter(modelId);
        Map<Long, Long> group2SourceId = new HashMap<>();
        BusinessDataServiceHelper.loadFromCache("bcm_templateentity", "group",
                new QFBuilder("id", "in", templateIds).toArray())
                .forEach((id, t) -> group2SourceId.put(t.getLong("group"), (Long) id));
        QFBuilder builder=new QFBuilder("group", "in", group2SourceId.keySet());
        if (!includeEnable) {
            builder.add("status", "=", "1");
        }
        Map<Long, List<DynamicObject>> templateGroups = BusinessDataServiceHelper.loadFromCache("bcm_templateentity",
                "id, group, effectivedate, expiringdate,versionnumber",
                builder.toArray(),"group, versionnumber").values().stream()
                .collect(Collectors.groupingBy(e -> e.getLong("group")));

        // The period records are resolved in one call, and the year number is read once, since
        // both are shared by every period in the loop.
        DynamicObject[] periodDos = EntityVersioningUtil.getSPeriods(periodIds);
        String yearNum=BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree", "number").getString("number");

        for (DynamicObject periodDo : periodDos) {
            Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
            Date  lastDate= EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
            // A period whose boundary days cannot be determined gets no row in the table; the
            // other periods are still processed.
            if (firstDate == null || lastDate == null) {
                continue;
            }
            templateGroups.forEach((group, tpls) -> {
                for (DynamicObject t : tpls) {
                    Long id = t.getLong("id");
                    Date effectivedate = t.getDate("effectivedate");
                    if (effectivedate == null) {
                        source2Right.put(periodDo.getLong("id"), id, id);
                        continue;
                    }
                    Date expiringdate = t.getDate("expiringdate");
                    // As in the single-period version, later overlapping versions of a group
                    // overwrite earlier ones within the same period row.
                    if (isRange(firstDate, lastDate, t)) {
                        source2Right.put(periodDo.getLong("id"), group2SourceId.get(group), t.getLong("id"));
                    }
                }
    
            });
        }

        return source2Right;


    }
    
    
    
    /**
     * Convenience overload that excludes versions whose status is not "1".
     */
    public static Map<Long, Long> getRightTplIdByVersioned(Long modelId, Long yearId, Long periodId, Set<Long> templateIds){
        return getRightTplIdByVersioned(modelId,yearId,periodId,templateIds,false);
    }
    
    /**
     * 判断模板 t 的生效日期、失效日期范围是否与 firstDate-lastDate 有交集
     *
     * @param firstDate
     * @param lastDate
     * @param t
     */
    public static boolean isRange(Date firstDate, Date lastDate, DynamicObject t) {
        Date effectivedate=t.getDate("effectivedate");
        // A template with no effective date is treated as valid for any period.
        if(effectivedate==null){
            return true;
        }
        Date expiringdate = t.getDate("expiringdate");
        // Formatting and re-parsing with a day pattern drops the time of day, so a date such as 15
        // March 10:30 becomes 15 March 00:00.
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            effectivedate=sdf.parse(sdf.format(effectivedate));
            if (expiringdate != null) {
                expiringdate=sdf.parse(sdf.format(expiringdate));
            }
        } catch (ParseException e

        ) {
        }
        // First case: the template starts on or before the period start and has not expired before
        // it. Example: period 1–31 March, template effective 1 Jan with no expiry gives true. The
        // same template expiring 28 Feb falls through.
        if (effectivedate.getTime() <= firstDate.getTime() && (expiringdate == null || expiringdate.getTime() >= firstDate
                .getTime())) {
            return true;
        } else if (effectivedate.getTime() >= firstDate.getTime() && effectivedate.getTime() <= lastDate.getTime()) {
            return true;
        }
        return false;
    }
    
    /**
     * @param templateIds
     * @return map<sourceId, tplist>
     */
    public static Map<Long, List<DynamicObject>> getAllInPeriodTmpl(Set<Long> templateIds){
        Map<Long, Long> group2SourceId = new HashMap<>();
        BusinessDataServiceHelper.loadFromCache("bcm_templateentity", "group",
                new QFBuilder("id", "in", templateIds).toArray())
                .forEach((id, t) -> group2SourceId.put(t.getLong("group"), (Long) id));
        Map<Long, List<DynamicObject>> templateGroups = BusinessDataServiceHelper.loadFromCache("bcm_templateentity",
                "id, group, effectivedate, expiringdate,versionnumber",
                new QFBuilder("group", "in", group2SourceId.keySet())
                        .add("status","=","1")
                        .toArray(),"group, versionnumber").values().stream()
                .collect(Collectors.groupingBy(e -> e.getLong("group")));
        
        // The group buckets are re-keyed from group id to the requested source id through
        // group2SourceId.
        Map<Long, List<DynamicObject>> srctempGroups = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> entry : templateGroups.entrySet()) {
            srctempGroups.put(group2SourceId.get(entry.getKey()), entry.getValue());
        }
        return srctempGroups;
    }

    /**
     * Maps each found id to its name; ids with no matching template are absent from the result.
     */
    public static Map<Long,String> batchFindTemplateNameByIds(List<Long> templateIds){
        Map<Long, String> id2NameMap = new HashMap<>();
        BusinessDataServiceHelper.loadFromCache("bcm_templateentity",
                "number,name", new QFBuilder("id","in", templateIds).toArray())
                .forEach((id, dy) -> {
                    id2NameMap.put((Long)id, dy.getString("name"));
                });

        return id2NameMap;
    }

    /**
     * Mutates the caller's filter by and-ing model, user id and user type onto it, so a filter
     * must not be reused for a second call; the callers build separate qf and groupQf for this
     * reason.
     */
    private static Collection<DynamicObject> getUserHasAuthTmp(Long modelId,Long userId,String userType,QFilter qf){
        qf.and(new QFilter("model","=",modelId));
        qf.and(new QFilter("userid","=",userId));
        qf.and(new QFilter("usertype","=",userType));
        Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache("bcm_tmpdistributeuserauth","template,authority",new QFilter[] {qf});
        return result.values();
    }

    /**
     * 为用户权限添加tmp过滤
     * @param tempIds
     * @param modelId
     * @param userId
     */
    public static void addFilterForUserAuth(Set<Long> tempIds,Long modelId,Long userId){
        // Permission rows are keyed by template number, so the ids are first translated into
        // numbers.
        Set<String> tempNums = getTemplateNumbersByIds(tempIds).keySet();
        // Two identical filters are built because getUserHasAuthTmp adds user-specific conditions
        // to the one it receives.
        QFilter qf = new QFilter("template.number", "in", tempNums);
        QFilter groupQf = new QFilter("template.number", "in", tempNums);
        Set<String> hasAuthTmpNums=new HashSet<>();
        Set<String> notHasAuthTmpNums=new HashSet<>();
        setUserAuth(modelId, userId, hasAuthTmpNums, notHasAuthTmpNums, qf);
        Set<String> groupHasAuthTempNums = new HashSet<>();
        Set<String> groupNotHasAuthTempNums = new HashSet<>();
        setGroupAuth(modelId, userId, groupHasAuthTempNums, groupNotHasAuthTempNums,
                groupQf);
        //allTempNums:在没有最大版本默认有权限，这些模板放过，不过滤
        Set<String> allTempNums = new HashSet<>(hasAuthTmpNums);
        allTempNums.addAll(notHasAuthTmpNums);
        allTempNums.addAll(groupHasAuthTempNums);
        allTempNums.addAll(groupNotHasAuthTempNums);

        DynamicObject[] templates = BusinessDataServiceHelper.load("bcm_templateentity",
                "id,number,isdefaulthasauth,versionnumber,status,group", new QFilter[]{new QFilter("id", "in", tempIds)}, "number desc,versionnumber asc");
        // Default authority is read from the valid versions of the templates' groups, not only
        // from the requested ids.
        Set<Long> groups = Arrays.asList(templates).stream().map(t -> t.getLong("group")).collect(Collectors.toSet());
        Map<String, Boolean> maxVersionDefault = getMaxVersionDefault(groups);
        for (DynamicObject template : templates) {
                String tempNumber = template.getString("number");
                // Templates whose number has no status "1" version in the groups are left in the
                // set.
                if(maxVersionDefault.get(tempNumber) == null){//找不到最大版本模板
                    continue;
                }
                boolean isdefaulthasauth= maxVersionDefault.get(tempNumber);
                boolean filter = isFilter(tempNumber, isdefaulthasauth, notHasAuthTmpNums,
                        groupNotHasAuthTempNums, allTempNums);
                if (filter) { //过滤
                    // Every requested id with a filtered number is removed, so all versions
                    // sharing that number go together.
                    tempIds.remove(template.getLong("id"));
                }
        }
    }
    
    
    /**
     * 设置用户下无权限的模板和有权限的模板
     *
     * @param modelId
     * @param userId
     * @param hasAuthTmpNums
     * @param notHasAuthTmpNums
     * @param qf
     */
    public static void setUserAuth(Long modelId, Long userId, Set<String> hasAuthTmpNums,
            Set<String> notHasAuthTmpNums, QFilter qf) {
        Collection<DynamicObject> userAuthInfo = TemplateUtil.getUserHasAuthTmp(modelId, userId, "bos_user", qf);
        for (DynamicObject userAuth : userAuthInfo) {
            String authority = userAuth.getString("authority");
            String tempNum = userAuth.getDynamicObject("template").getString("number");
            if ("1".equals(authority)) {
                hasAuthTmpNums.add(tempNum);
            } else if ("0".equals(authority)) {
                notHasAuthTmpNums.add(tempNum);
            }
        }
    }

    /**
     * 设置组的无权限，有权限模板
     *
     * @param modelId
     * @param userId
     * @param groupHasAuthTempNums
     * @param groupNotHasAuthTempNums
     * @param qf
     */
    public static void setGroupAuth(Long modelId, Long userId, Set<String> groupHasAuthTempNums,
            Set<String> groupNotHasAuthTempNums, QFilter qf) {
        DynamicObject userGroupInfo = BusinessDataServiceHelper
                .loadSingleFromCache("bos_usergroupstaff", "usergroup", new QFilter[] { new QFilter("user", "=", userId) });
        // A user with no group row adds nothing to either set.
        if (userGroupInfo != null) {
            Collection<DynamicObject> userGroupHasAuthTmp = TemplateUtil
                    .getUserHasAuthTmp(modelId, userGroupInfo.getLong("usergroup.id"), "bos_usergroup", qf);
            for (DynamicObject groupAuthTemp : userGroupHasAuthTmp) {
                String authority = groupAuthTemp.getString("authority");
                String tempNum = groupAuthTemp.getDynamicObject("template").getString("number");
                if ("1".equals(authority)) {
                    groupHasAuthTempNums.add(tempNum);
                } else if ("0".equals(authority)) {
                    groupNotHasAuthTempNums.add(tempNum);
                }
            }
        }
    }
    
    /**
     * 判断模板是否需要过滤
     *
     * @param tempNum
     * @param isdefaulthasauth
     * @param notHasAuthTmpNums
     * @param groupNotHasAuthTempNums
     * @param allTempNums
     */
    public static boolean isFilter(String tempNum, boolean isdefaulthasauth,
            Set<String> notHasAuthTmpNums, Set<String> groupNotHasAuthTempNums, Set<String> allTempNums) {
        if (isdefaulthasauth) {
            if (notHasAuthTmpNums.contains(tempNum) || groupNotHasAuthTempNums.contains(tempNum)) {
                return true;
            }
        } else {
            // 没有无权限设置且有权限设置时才放过
            if (notHasAuthTmpNums.contains(tempNum) || groupNotHasAuthTempNums.contains(tempNum) || !allTempNums
                    .contains(tempNum)) {
                return true;
            }
        }
        return false;

    }

    /**
     * 为用户权限添加tmp过滤
     * @param qFilter
     */
    public static void addFilterForUserAuth(QFilter qFilter,Long modelId,Long userId){
        DynamicObject[] templates = BusinessDataServiceHelper.load("bcm_templateentity",
                "id,number,isdefaulthasauth,versionnumber,status", new QFilter[] {qFilter}, "number desc,versionnumber asc");
        List<String> templateNums = Arrays.asList(templates).stream().map(d -> d.getString("number")).collect(Collectors.toList());
        QFilter qf = new QFilter("template.number", "in", templateNums);
        QFilter groupQf = new QFilter("template.number", "in", templateNums);
        Set<String> hasAuthTmpNums=new HashSet<>();
        Set<String> notHasAuthTmpNums=new HashSet<>();
        //设置用户下无权限的模板和有权限的模板
        setUserAuth(modelId, userId, hasAuthTmpNums, notHasAuthTmpNums,qf);

        Set<String> groupHasAuthTempNums = new HashSet<>();
        Set<String> groupNotHasAuthTempNums = new HashSet<>();
        //设置组的无权限，有权限模板
        setGroupAuth(modelId, userId, groupHasAuthTempNums, groupNotHasAuthTempNums,groupQf);

        //allTempNums:在没有最大版本默认有权限，这些模板放过，不过滤
        Set<String> allTempNums = new HashSet<>(hasAuthTmpNums);
        allTempNums.addAll(notHasAuthTmpNums);
        allTempNums.addAll(groupHasAuthTempNums);
        allTempNums.addAll(groupNotHasAuthTempNums);

        // A number can be added once per version, so the list may hold duplicates; the "not in"
        // condition is unaffected by them.
        List<String> notPassTempNums=new ArrayList<>(templates.length);
        //获取有效模板的编码与默认权限
        Map<String, Boolean> maxVersionDefault = getMaxVersionDefault(templates);
        for (DynamicObject template : templates) {
            String tempNum = template.getString("number");
            if(maxVersionDefault.get(tempNum) == null){//找不到最大版本模板
                continue;
            }
            boolean isdefaulthasauth= maxVersionDefault.get(tempNum);
            boolean filter = isFilter(tempNum, isdefaulthasauth, notHasAuthTmpNums,
                    groupNotHasAuthTempNums, allTempNums);
            if (filter ) { //过滤
                notPassTempNums.add(tempNum);
            }
        }
        // With an empty list, the added "not in" condition has nothing to exclude.
        qFilter.and(new QFilter("number", "not in", notPassTempNums));
    }

    /**
     * Narrows the caller's filter to templates dispensed to the given organization.
     */
    public static void addFilterForOrgDis(QFilter qFilter,Long modelId,Long orgId){
        Set<Long> tempIds = getTempDisOrgs(modelId, orgId);
        qFilter.and(new QFilter("id","in",tempIds));
    }

    /**
     * Inverts the template-to-organizations dispense map: it collects every template whose
     * organization set contains orgId, or an empty set if none do.
     */
    public static Set<Long> getTempDisOrgs(Long modelId, Long orgId){
        Map<Long, Set<Long>> temp2OrgIds = TemplateRangeService.getTemplate2OrgMapOfDispense(modelId);
        Set<Long> tempIds = new HashSet<>(16);
        for (Map.Entry<Long, Set<Long>> tOrgEntry : temp2OrgIds.entrySet()) {
            if (tOrgEntry.getValue().contains(orgId)) {
                tempIds.add(tOrgEntry.getKey());
            }
        }
        return tempIds;
    }

    /**
     * With includeSameNumOrg, every entity member of the model whose number equals the given
     * organization's number counts, so a template dispensed to any of them is included.
     */
    public static Set<Long> getTempDisOrgs(Long modelId, Long orgId,boolean includeSameNumOrg){
        if(!includeSameNumOrg){
            return getTempDisOrgs(modelId,orgId);
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bcm_entitymembertree");
        Set<Long> tempIds=new HashSet<>(16);
        // An unknown orgId gives an empty set rather than falling back to the plain lookup.
        if (org != null) {
            QFBuilder builder=new QFBuilder("model","=",modelId);
            builder.add("number","=",org.getString("number"));
            DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id",
                    builder.toArray());

            Set<Long> orgIds = orgs.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
            Map<Long, Set<Long>> temp2OrgIds = TemplateRangeService.getTemplate2OrgMapOfDispense(modelId);
            for (Map.Entry<Long, Set<Long>> tOrgEntry : temp2OrgIds.entrySet()) {
                for (Long id : orgIds) {
                    if (tOrgEntry.getValue().contains(id)) {
                        tempIds.add(tOrgEntry.getKey());
                    }
                }
            }
        }
        return tempIds;

    }

    /**
     * Maps number to isdefaulthasauth for status "1" templates in the groups. A number that
     * appears more than once keeps the value of the last record iterated.
     */
    public static Map<String, Boolean> getMaxVersionDefault(Set<Long> groups) {
        QFilter qFilter = new QFilter("group", "in", groups);
        qFilter.and(new QFilter("status", "=", "1"));//状态有效
        Map<Object, DynamicObject> temps = BusinessDataServiceHelper.loadFromCache("bcm_templateentity",
                "number,isdefaulthasauth", new QFilter[] { qFilter }, "number desc,versionnumber asc");
        Map<String,Boolean> numAndDefault=new HashMap<>(temps.size());
        for (DynamicObject temp : temps.values()) {
            numAndDefault.put(temp.getString("number"),temp.getBoolean("isdefaulthasauth"));
        }
        return numAndDefault;
    }

    /**
     * 获取有效模板的编码与默认权限
     * @param templates
     * @return
     */
    private static Map<String, Boolean> getMaxVersionDefault(DynamicObject[] templates) {
        Map<String,Boolean> numAndDefault=new HashMap<>(templates.length);
        for (DynamicObject template : templates) {
            if (template.getBoolean("status")) {
                numAndDefault.put(template.getString("number"), template.getBoolean("isdefaulthasauth"));
            }
        }
        return numAndDefault;
    }

    /**
     * 是否所有的维度都在行列上
     *
     * @param templateModel
     */
    public static boolean isAllDimInRC(TemplateModel templateModel) {
        return templateModel.getViewPointDimensionEntries().size() == 0 && templateModel.getPageDimensionEntries().size() == 0
                && templateModel.getPagePropEntries().size() == 0 &&  templateModel.getFilterDimensionEntries().size() == 0;
    }
    
    /**
     * 获取用户下各模板编码是否需要过滤
     * @param templates
     * @param modelId
     * @param userId
     * @return
     */
    public static Map<String, Boolean> getIsFilterMap(Collection<TemplateModel> templates, Long modelId, Long userId){
        List<String> tempNums = templates.stream().map(t -> t.getNumber()).collect(Collectors.toList());
        QFilter qf = new QFilter("template.number", "in", tempNums);
        QFilter groupQf = new QFilter("template.number", "in", tempNums);
        Set<String> hasAuthTmpNums = new HashSet<>(16);
        Set<String> notHasAuthTmpNums = new HashSet<>(16);
        //设置用户下无权限的模板和有权限的模板
        setUserAuth(modelId, userId, hasAuthTmpNums, notHasAuthTmpNums, qf);
        Set<String> groupHasAuthTempNums = new HashSet<>(16);
        Set<String> groupNotHasAuthTempNums = new HashSet<>(16);
        // 设置组的无权限，有权限模板
        setGroupAuth(modelId, userId, groupHasAuthTempNums, groupNotHasAuthTempNums, groupQf);
        //allTempNums:在没有最大版本默认有权限，这些模板放过，不过滤
        Set<String> allTempNums = new HashSet<>(hasAuthTmpNums);
        allTempNums.addAll(notHasAuthTmpNums);
        allTempNums.addAll(groupHasAuthTempNums);
        allTempNums.addAll(groupNotHasAuthTempNums);
        Set<Long> groups = templates.stream().map(TemplateModel::getGroup).collect(Collectors.toSet());
        Map<String, Boolean> maxVersionDefault = getMaxVersionDefault(groups);
        Map<String, Boolean> result = Maps.newHashMap();
        tempNums.forEach(n -> {
            // Numbers without a status "1" version in the groups are left out of the result map
            // entirely, not mapped to false.
            if (maxVersionDefault.get(n) == null) {//找不到最大版本模板
                return;
            }
            boolean isDefaultHasAuth = maxVersionDefault.get(n);
            boolean isFilter = isFilter(n, isDefaultHasAuth, notHasAuthTmpNums, groupNotHasAuthTempNums, allTempNums);
            result.put(n, isFilter);
        });
        return result;
    }



    /**
     * Converts the row and column into a cell address and returns the first area whose range
     * contains that single-cell range, or null if none does.
     */
    public static PositionInfo getPositionInfo(SpreadManager spmodel, int r, int c) {
        PositionInfo base=null;
        // xy2Pos takes the column first, which is why c and r are swapped here.
        String position = ExcelUtils.xy2Pos(c, r);
        for (PositionInfo positionInfo : spmodel.getAreaManager().getPostionInfoSet()) {
            String spreadArea = positionInfo.getAreaRange();
            if (SpreadAreaUtil.isInArea(position + ":" + position, spreadArea)) {
                base=positionInfo;
                break;
            }
        }
        return base;

    }
    
    /**
     * 判断是不是扩展实体成员列
     * @param spmodel
     * @param r
     * @param c
     * @return
     */
    public static boolean isExtEntity(SpreadManager spmodel, int r, int c){
        PositionInfo po = getPositionInfo(spmodel, r, c);
        if (po != null) {
            // The header row is taken as the row before the area's start cell; an area starting on
            // the first row gives a negative index and the method returns false.
            int headrow = ExcelUtils.pos2Y(po.getAreaRange().split(":")[0]) - 1;
            if (headrow >= 0) {
                return DimTypesEnum.ENTITY.getNumber().equals(spmodel.getBook().getSheet(0).getCell(headrow, c).getUserObject("ext_col"));
            }
        }
        return false;
        
    }
    
    /**
     * Queues one job per template id on the template-link thread pool and returns at once; the
     * member info is saved later, with each template's work independent of the others.
     */
    public static void updateTemplateMemberInfos(Collection<Long> templateIds) {
        for (Long id : templateIds) {
            ThreadPoolService.runInUpdateTemplateLinkInfoThread(()->{
                // Each job reads the model through the cache and rebuilds the spread model from
                // its stored report data before saving the summary.
                TemplateModel template = TemplateUtil.getTempModel(id);
                SpreadManager sm = JsonSerializerUtil.toSpreadManager(template.getRptData());
                saveTemplateMemberInfo(template, sm);
            });
        }
    
    }
    
    /**
     * Rebuilds and saves the "bcm_templatemember" record: page and viewpoint dimensions and
     * members as delimited strings, plus one row per data cell's dimension-member list. Templates
     * not saved by dimension, without area ranges, not fixed or dynamic, or with no unextended
     * area are skipped.
     */
    public static void saveTemplateMemberInfo(TemplateModel template, SpreadManager sm){
        if (!template.isSaveByDim()) {
            return;
        }
        if (template.getAreaRangeEntries().isEmpty()) {
            return;
        }
        int type = template.getTemplateType();
        if (type != TemplateTypeEnum.FIX.getType() &&
                type != TemplateTypeEnum.DYNA.getType()) {
            return;
        }
        PositionInfo positionInfo = sm.getFirstUnExtendInfo();
        if (positionInfo == null) {
            return;
        }
        long templateId = template.getId();
        QFilter filter = new QFilter("template", "=", templateId);
        // An existing record is reused and overwritten; otherwise a new one is created and bound
        // to the model and template.
        DynamicObject memberInfo = BusinessDataServiceHelper.loadSingleFromCache("bcm_templatemember",
                "pageviewdim,pageviewmember,rowcolinfo,rowcolinfo.dimension,rowcolinfo.member,rowcolinfo.isfloat", filter.toArray());
        if (memberInfo == null) {
            memberInfo = BusinessDataServiceHelper.newDynamicObject("bcm_templatemember");
            memberInfo.set("modelid",template.getModelId());
            memberInfo.set("template",templateId);
        }
        
        StringBuilder pageViewDim = new StringBuilder();
        StringBuilder pageViewMember = new StringBuilder();
        // Viewpoint dimensions each contribute one "dim|" and one "member|" segment.
        template.getViewPointDimensionEntries().forEach(e -> {
            pageViewDim.append(e.getDimension().getNumber()).append("|");
            pageViewMember.append(e.getMember().getNumber()).append("|");
        });
        template.getPageDimensionEntries().forEach(e -> {
            pageViewDim.append(e.getDimension().getNumber()).append("|");
            List<Member> members = e.getMembers();
            // A page dimension with no members contributes the placeholder "null".
            if (members.isEmpty()) {
                pageViewMember.append("null").append("@");
            }
            members.forEach(m -> {
                // Each member is written as "number#scope", except that scope 10 is written as the
                // bare number; members are separated by "@". Example: A with scope 10 and B with
                // scope 20 give "A@B#20".
                if (m.getScope() != 10) {
                    pageViewMember.append(m.getNumber()).append("#").append(m.getScope());
                } else {
                    pageViewMember.append(m.getNumber());
                }
    
                pageViewMember.append("@");
            });
            // Drops the trailing "@" (or the one after "null") before closing the dimension's
            // segment with "|".
            pageViewMember.deleteCharAt(pageViewMember.length() - 1);
            pageViewMember.append("|");
        });
        // The final trailing "|" is removed; if nothing was appended the field is set to null
        // rather than an empty string.
        String dimString = pageViewDim.length() == 0 ? null : pageViewDim.substring(0, pageViewDim.length() - 1);
        String member = pageViewMember.length() == 0 ? null : pageViewMember.substring(0, pageViewMember.length() - 1);
        memberInfo.set("pageviewdim", dimString);
        memberInfo.set("pageviewmember", member);
        
        DynamicObjectCollection entrys = memberInfo.getDynamicObjectCollection("rowcolinfo");
        // Existing row/column entries are discarded so the record always reflects only the current
        // layout.
        entrys.clear();
        StringBuilder rowColDim = new StringBuilder();
        for (AreaRangeEntry rangeEntry : template.getAreaRangeEntries()) {
            // Only the area matching the first unextended position supplies the row and column
            // dimensions, rows first and then columns, joined by "|".
            if (rangeEntry.getAreaRange().equals(positionInfo.getAreaRange())) {
                rangeEntry.getRowDimEntries().forEach(row -> rowColDim.append(row.getDimension().getNumber()).append("|"));
                rangeEntry.getColDimEntries().forEach(col -> rowColDim.append(col.getDimension().getNumber()).append("|"));
                break;
            }
        }
        String dim = rowColDim.substring(0, rowColDim.length() - 1);
        List<String> members = new ArrayList<>(10);
        Sheet sheet = sm.getBook().getSheet(0);
        StringBuilder temp = new StringBuilder();
        // Each data-domain cell with a dimension flag yields one string of its members joined by
        // "#", in the order stored on the cell.
        sheet.iteratorCells(c -> {
            if (c.isMdDataDomain() && c.getUserObject("KEY_DIM_FLAG") != null) {
                // The shared buffer is reset per cell so each string holds only that cell's
                // members.
                temp.setLength(0);
                List<DimMember> dimMembers = (List<DimMember>) c.getUserObject("KEY_DIM_FLAG");
                dimMembers.forEach((m) -> {
                    temp.append(m).append("#");
                });
                members.add(temp.substring(0, temp.length() - 1));
            }
        });
        // Every cell string becomes one entry that carries the same row/column dimension string.
        members.forEach(m -> {
            DynamicObject entry = entrys.addNew();
            entry.set("dimension", dim);
            entry.set("member", m);
        });
        // Dynamic templates get one extra entry marked floating, with the dimension string but no
        // member.
        if (type == TemplateTypeEnum.DYNA.getType()) {
            DynamicObject entry = entrys.addNew();
            entry.set("dimension", dim);
            entry.set("isfloat", 1);
        }
        
        BusinessDataWriter.save(memberInfo.getDataEntityType(), new DynamicObject[]{memberInfo});
       
    }
    



 
}
