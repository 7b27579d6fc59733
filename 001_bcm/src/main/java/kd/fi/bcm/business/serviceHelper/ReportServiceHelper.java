/*
 * Keeps report records (bcm_reportentity) for a consolidation model and controls moves between
 * their statuses. Status changes load the records, stamp who and when for the target status, and
 * save them. A commit can then push a merge-control stage commit for each organization once all of
 * its assigned templates are committed. The verify* methods gate each user action: each returns a
 * localized message for the first rule that fails, or null when the action may go ahead. Their
 * checks cover set-table state, ledger close, parent and child report states and operator
 * separation. checkUpChkForCt runs the check formulas for each report on a thread pool and waits
 * on a latch, gathering results in a concurrent map. Smaller helpers create missing records, save
 * descriptions and look up currency members and data-collection run state.
 */
package kd.fi.bcm.business.serviceHelper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.util.TaskUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKReportType;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

import org.apache.commons.compress.utils.Lists;

/**
 * A stateless static helper; the only shared state is the logger, which the worker threads in
 * checkUpChkForCt write to.
 */
public class ReportServiceHelper {
    /**
     * Used from pool threads in checkUpChkForCt to log a single report's check failure without
     * stopping the other checks.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportServiceHelper.class);
    /**
     * Field name used when filtering member and ledger-setting queries by number.
     */
    private static final String NUMBER = "number";
    /**
     * Field-name constants used as keys in the QFilter and QFBuilder calls below; report-entity
     * filters still write "fyear" and "scene" as literals, because those are the stored field
     * names.
     */
    public static final String model="model";
    public static final String year = "year";
    public static final String period = "period";
    public static final String scenario = "scenario";
    public static final String entity = "entity";
    public static final String currency = "currency";
    public static final String version = "version";
    public static final String cslScheme = "cslscheme";
    /**
     * Loads each record by primary key, sets the fields for the target status plus reportstatus,
     * and saves them in one batch. It returns error messages only from the EC sync, which runs
     * when the status is COMMIT and parameter CM024 is on for the first record's model; in every
     * other case it returns an empty list. With no matching pks nothing is saved and an empty list
     * comes back.
     */
    public static List<String> updateReportStatus(ReportStatusEnum status, Object[] pks) {
	// The model, entity, fyear, period and scene fields are loaded so that synEcCommitStatus can
	// read model_id, entity_id and the other ids from the same objects.
	String selectFields = "id,template,model,reportstatus, completer,completetime, commitor,committime,firstcommittime,committimes, " +
			"sendbacker,sendbacktime,sendbacktimes,reporttype,fyear,period,scene,currency,currency.number,entity";
	QFilter filter = new QFilter("id", QFilter.in, pks);
	DynamicObject[] objs = BusinessDataServiceHelper.load("bcm_reportentity",selectFields,new QFilter[] { filter });
	// Read once, so every record in the batch gets the same operator id.
	Long userId = Long.valueOf(RequestContext.get().getUserId());
        for (DynamicObject obj : objs) {
            // Only COMPLETE, WEAVING, COMMIT and BACK touch operator fields; any other status
            // changes reportstatus alone.
            if (ReportStatusEnum.COMPLETE == status) {
		obj.set("completer", userId);
		obj.set("completetime", new Date());
	    } else if (ReportStatusEnum.WEAVING == status) {
		obj.set("completer", null);
		obj.set("completetime", null);
	    } else if (ReportStatusEnum.COMMIT == status) {
		obj.set("commitor", userId);
		obj.set("committime", new Date());
                //首次上报时间
		if (obj.get("firstcommittime") == null) {
			obj.set("firstcommittime", new Date());
		}
		// Counts every commit; for example a record committed twice before ends with committimes
		// 3, while firstcommittime keeps its first value.
		obj.set("committimes", Integer.valueOf(obj.getInt("committimes") + 1));
	    } else if (ReportStatusEnum.BACK == status) {
		obj.set("sendbacker", userId);
		obj.set("sendbacktime", new Date());
		obj.set("sendbacktimes", Integer.valueOf(obj.getInt("sendbacktimes") + 1));
		// A sent-back report loses its completer and completion time, so it has to be completed
		// again before the next commit.
		obj.set("completer", null);
		obj.set("completetime", null);
	    }
            obj.set("reportstatus", status.status());
        }
        // The empty check comes after the loop but before objs[0] is read, so an empty load
        // returns without a save.
        if (objs.length==0){
	    return Lists.newArrayList();
	}
	// The entity type is taken from the first record; all records come from bcm_reportentity, so
	// one type fits the whole array.
	BusinessDataServiceHelper.save(objs[0].getDynamicObjectType(), objs);
        // CM024 is read for the first record's model only, so a batch is treated as belonging to
        // one model.
        if (ReportStatusEnum.COMMIT == status && ConfigServiceHelper.getBoolParam(Long.valueOf(objs[0].getLong("model_id")),"CM024")) {
            return synEcCommitStatus(objs);
        }
        return Lists.newArrayList();
    }


    /**
     * Groups the just-committed reports by organization. For each organization, it compares the
     * template groups that have a committed report in the org's own currency with the groups
     * assigned to it by getOrgAllTemp. When every assigned group is covered, it runs a
     * merge-control stage commit for that org. Messages from each failing org are collected, and
     * processing moves on to the next org.
     */
    private static List<String> synEcCommitStatus(DynamicObject[] dynamicObjects) {

        List<String> errorList = new ArrayList<>(10);

        // Key is entity_id, so each organization is handled once however many of its reports were
        // in the batch.
        Map<Long,List<DynamicObject>> orgToReportMap = Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(dy -> dy.getLong("entity_id")));
        for (Map.Entry<Long, List<DynamicObject>> entry : orgToReportMap.entrySet()) {

            Long orgId = entry.getKey();
            // The org's member record supplies its number for messages and its currency for the
            // filter below.
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bcm_entitymembertree", "id,number,currency,model");
            List<DynamicObject> orgReportList = entry.getValue();
            if (orgReportList.size() > 0) {

                // Model, year, period and scene come from the first report of the group; reports
                // updated together are expected to share them.
                long modelId = orgReportList.get(0).getLong("model_id");
                long year = orgReportList.get(0).getLong("fyear_id");
                long period = orgReportList.get(0).getLong("period_id");
                long scene = orgReportList.get(0).getLong("scene_id");
                long entity = orgReportList.get(0).getLong("entity_id");
                // The org's own currency is used, not each report's, so only committed reports in
                // that currency count towards completeness.
                String currencyNumber = org.getString("currency.number");
                QFilter qFilter = new QFilter(model, QCP.equals, modelId)
                        .and("fyear", QCP.equals, year)
                        .and("period", QCP.equals, period)
                        .and("scene", QCP.equals, scene)
                        .and("currency.number", QCP.equals, currencyNumber)
                        .and("entity", QCP.equals, entity)
                        .and("reportstatus", QCP.equals, ReportStatusEnum.COMMIT.status());
                DynamicObjectCollection allReport = QueryServiceHelper.query("bcm_reportentity", "template,template.group", qFilter.toArray());
                // Compares template groups rather than template ids, so any version of a template
                // in a group satisfies that group.
                Set<Long> commitAllTemp = allReport.stream().map(dy -> dy.getLong("template.group")).collect(Collectors.toSet());
                Set<Long> allTemplates = getOrgAllTemp(modelId, entity, year, period);
                // containsAll is true when the org has no assigned groups at all, so such an org
                // goes straight to the stage commit.
                if (commitAllTemp.containsAll(allTemplates)) {

                    //获取唯一编码
                    String modelNumber = MemberReader.findModelNumberById(modelId);
                    // The entity node is looked up by model number; its number fills the org item
                    // and its leaf flag decides the calculate branch below.
                    IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNumber, orgId);
                    String orgNumber = orgNode.getNumber();
                    // 获取场景、年、期间编码
                    String sceneNumber = MemberReader.findScenaMemberById(modelNumber, scene).getNumber();
                    String yearNumber = MemberReader.findFyMemberById(modelNumber, year).getNumber();
                    String periodNumber = MemberReader.findPeriodMemberById(modelNumber, period).getNumber();

                    // Fixed dimensions (model, scene, year, period) plus a one-element org list
                    // describe the single merge unit the control service acts on.
                    FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(modelId, modelNumber),
                            SimpleItem.newOne(scene, sceneNumber), SimpleItem.newOne(year, yearNumber), SimpleItem.newOne(period, periodNumber));
                    List<SimpleItem> orgList = Collections.singletonList(SimpleItem.newOne(orgId, orgNumber));
                    fixedItem.setOrgList(orgList);

                    MergeControlService mergeControlService = MergeControlService.getInstance();
                    //自动合并判断
                    McStatus mcStatus = McStatus.getMcStatus(modelId, entity, scene, year, period);
                    if (!mcStatus.getCalculate().isSuccess()) {
                        if (!orgNode.isLeaf()) {
                            errorList.add(String.format(ResManager.loadKDString("合并节点 %s 智能合并后才可以流程提交。", "ReportServiceHelper_0", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
                            continue;
                        }
                        MergeCondition mergeCondition = mergeControlService.getDefaultCalculateCondition();
                        mergeControlService.syncExecuteCalculate(fixedItem, mergeCondition);
                    }
                    // Stage parameters: no step id, a fixed opinion text, includeson "1", the
                    // COMMIT operation code and the "EC" marker that tags this call.
                    Map<String, Object> stageConditionMap = new HashMap<>(16);
                    stageConditionMap.put("stepid", null);
                    stageConditionMap.put("opinion", ResManager.loadKDString("报表上报联动提交","MergeControlPlugin_176", "fi-bcm-formplugin", new Object[0]));
                    stageConditionMap.put("includeson", "1");
                    stageConditionMap.put("stageoptype", StageOpTypeEnum.COMMIT.getCode());
                    stageConditionMap.put("isEc", "EC");

                    // A failed stage result contributes all of its message texts to the returned
                    // list; a success adds nothing.
                    ResultBox resultBox = mergeControlService.stageOp(fixedItem, stageConditionMap);
                    // 流程提交
                    if (!resultBox.isSuccess()) {
                        List<MessageInfo> messageList = resultBox.getMessageList();
                        List<String> msgs = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
                        errorList.addAll(msgs);
                    }
                } else {
                    // Reached when at least one assigned template group has no committed report in
                    // the org's currency.
                    errorList.add(String.format(ResManager.loadKDString("组织 %s 存在已分配编制类模板未上报，无法自动提交流程。","ReportServiceHelper_1", "fi-bcm-business", new Object[0]), org.getString("number")));
                }
            }
        }
        return errorList;
    }


    /**
     * Returns the template group ids that the organization must report for the given year and
     * period. Only enabled templates (status and usage "1") of the common template types are
     * considered. Each must also be dispensed to this org and have a version valid for the year
     * and period. For example, two dispensed templates that are valid and both in group 10 give
     * {10}.
     */
    public static Set<Long> getOrgAllTemp(Long modelid, Long orgid, Long yearId, Long periodId) {
        QFilter filter = new QFilter("model", QCP.equals, modelid);
        filter.and("status", QCP.equals, "1");
        filter.and("usage", QCP.equals, "1");
        filter.and("templatetype", QCP.in, TemplateTypeEnum.getCommonTemplateType());
        // Loaded into a map keyed by template id, so the dispense result below can map each
        // template back to its group.
        Map<Object, DynamicObject> templates = BusinessDataServiceHelper.loadFromCache("bcm_templateentity", "id, number, group,versionnumber", filter.toArray());

        //先通过版本筛索出可用模板
        Collection<DynamicObject> values = templates.values();

        Set<Long> ids = new HashSet<>(16);
        values.forEach(t -> ids.add(t.getLong("id")));
        // Maps each template to its version valid for the year and period; templates without an
        // entry are dropped in the loop.
        Map<Long, Long> right2Vers = TemplateUtil.getRightTplIdByVersioned(modelid, yearId, periodId, ids);

        //过滤有分配的模板
        Set<Long> dotemplate = new HashSet(10);

        // Restricts the dispense lookup to this one org, so each entry's set holds at most that
        // org.
        Map<Long, Set<Long>> result = TemplateRangeService.getTemplate2OrgMapOfDispense(modelid, ids, Collections.singleton(orgid));
        for (Map.Entry<Long, Set<Long>> tempallorgs : result.entrySet()) {
            if (tempallorgs.getValue().contains(orgid) && right2Vers.get(tempallorgs.getKey()) != null) {
                // Adds the template's group id, so several versions of one template collapse into
                // one required group.
                dotemplate.add(templates.get(tempallorgs.getKey()).getLong("group"));
            }
        }
        return dotemplate;
    }


    /**
     * 同一编码的模板只保留最大版本
     */

    public static void filterVersionTemplateTree(Collection<DynamicObject> templateColls) {
        // Groups templates by number and keeps only the id with the highest versionnumber in each
        // group, then removes every other element in place. The collection must therefore support
        // removeIf. For example, number T01 with versions 1.0 and 2.0 keeps only the 2.0 row.
        // Because List.sort is stable, equal highest versions keep the one met first.
        Set<Long> passes = new HashSet<>();
        Map<String, List<DynamicObject>> templateGroups
                = templateColls.stream().collect(Collectors.groupingBy(e -> e.getString("number")));
        templateGroups.forEach((number, tmpList) -> {
            if (tmpList.size() == 1) {
                passes.add(tmpList.get(0).getLong("id"));
            } else {
                //取最大版本
                tmpList.sort((o1, o2) -> {
                    // Reverses BigDecimal order so the largest version ends up at index 0; rows in
                    // groups with more than one member need a versionnumber.
                    return -1 * o1.getBigDecimal("versionnumber").compareTo(o2.getBigDecimal("versionnumber"));
                });
                passes.add(tmpList.get(0).getLong("id"));
            }

        });
        // Filters by id, so a non-winning row sharing an id with a winner would also survive.
        templateColls.removeIf(t -> !passes.contains(t.getLong("id")));
    }

    /**
     * 根据本位币加载体系中对应的币种成员
     */
    public static DynamicObject loadCurrencyMemberByDBCurrency(Object baseCurrPk, Object modelPK) {
        // Maps a base-currency key to the model's currency member. If a bd_currency row exists for
        // the key, the member is matched by that currency's number within the model. If not, the
        // key itself is taken as a currency-member id. Returns id, name and number, or null when
        // nothing matches.
        DynamicObject currency = queryDynamic("bd_currency", baseCurrPk);
        QFilter currentFilter = currency == null ?
                new QFilter("id", QCP.equals, LongUtil.toLong(baseCurrPk)) :
                new QFilter("number", QCP.equals, currency.getString("number"));
        return QueryServiceHelper.queryOne("bcm_currencymembertree", "id,name,number", new QFilter[]{currentFilter,
                new QFilter("model.id", QCP.equals, LongUtil.toLong(modelPK))});
    }

    /**
     * Same lookup as the two-argument form, but returns the caller's selectFields instead of id,
     * name and number.
     */
    public static DynamicObject loadCurrencyMemberByDBCurrency(Object baseCurrPk, Object modelPK, String selectFields) {
        DynamicObject currency = queryDynamic("bd_currency", baseCurrPk);
        QFilter currentFilter = currency == null ?
                new QFilter("id", QCP.equals, LongUtil.toLong(baseCurrPk)) :
                new QFilter("number", QCP.equals, currency.getString("number"));
        return QueryServiceHelper.queryOne("bcm_currencymembertree", selectFields, new QFilter[]{currentFilter,
                new QFilter("model.id", QCP.equals, LongUtil.toLong(modelPK))});
    }

    /**
     * Reads one row of any entity by id, converting the key with LongUtil, and returns id, name
     * and number or null.
     */
    private static DynamicObject queryDynamic(String entityNum, Object pk) {
        return QueryServiceHelper.queryOne(entityNum, "id,name,number",
                new QFilter[]{new QFilter("id", QCP.equals, LongUtil.toLong(pk))});
    }
    /**
     * 保存报表记录：已存在的更新状态，不存在的新增
     */
    public static void saveReportRecords(List<Object> templateIds, Object modelId, Object currencyId, Object entityId,
                                         Object sceneId, Object yearId, Object periodId, ReportStatusEnum status, boolean isCsl) {
        // 判断报表数据是否存在
        QFilter filter = new QFilter(ReportServiceHelper.model, QFilter.equals, modelId);
        // The filter pins model, currency, entity, scene, year and period, and limits the query to
        // the given templates.
        filter.and(ReportServiceHelper.currency, QFilter.equals, currencyId);
        filter.and(ReportServiceHelper.entity, QFilter.equals, entityId);
        filter.and("scene", QFilter.equals, sceneId);
        filter.and("fyear", QFilter.equals, yearId);
        filter.and(ReportServiceHelper.period, QFilter.equals, periodId);
        filter.and("template", QFilter.in, templateIds);
        // Only the report id, its status and its template id are needed to split the templates
        // into existing and new.
        DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity",
                "id,reportstatus,template.id", new QFilter[]{filter});
        List<Object> existIds=new ArrayList<>();
        List<Object> rptexistIds=new ArrayList<>();
        // A nested scan matching each template against every returned report. If several reports
        // match one template, all of their ids are updated.
        templateIds.forEach(e->{
            reports.forEach(r->{
                // 记录已存在报表记录的模板
                if (e.equals(r.get("template.id"))) {
                    rptexistIds.add(r.get("id"));
                    existIds.add(r.get("template.id"));
                }
             });
        });
        // 剩余的为尚无报表记录的模板
        templateIds.removeAll(existIds);
        // 更新报表状态
        if(!existIds.isEmpty()){
            // Existing reports go through updateReportStatus, so they get the same operator stamps
            // and CM024 sync; its returned messages are not passed on here.
            ReportServiceHelper.updateReportStatus(status, rptexistIds.toArray());
        }
        // 保存新的报表数据
        if(!templateIds.isEmpty()){
            // The caller's templateIds list was reduced in place just above, so after this method
            // it holds only the templates that got new records.
            saveNewReportRecords(templateIds, modelId, currencyId, entityId, sceneId, yearId, periodId, status, isCsl);
        }
    }


    // 判断报表是否已经保存,用于判断执行编制的报表
    public static List<Object>  TestReportIsSave(List<Object> templateIds, Object modelId, Object currencyId, Object entityId,
                                           Object yearId, Object periodId,List<Long> makingReports) {
        // 判断报表数据是否存在
        QFilter filter = new QFilter("model", QFilter.equals, modelId);
        // Unlike saveReportRecords this filter has no scene, so a record in any scene marks the
        // template as saved.
        filter.and("currency", QFilter.equals, currencyId);
        filter.and("entity", QFilter.equals, entityId);
        filter.and("fyear", QFilter.equals, yearId);
        filter.and("period", QFilter.equals, periodId);
        filter.and("template", QFilter.in, templateIds);
        DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity",
                "id,reportstatus,template.id", new QFilter[]{filter});
        List<Object> existIds=new ArrayList<>();
        // Besides marking existing templates, this adds to the caller's makingReports list each
        // template whose matching record is in WEAVING status. A template appears once per such
        // record, so two weaving scenes add it twice.
        templateIds.forEach(e->{
            reports.forEach(r->{
                if (e.equals(r.get("template.id"))) {
                    existIds.add(r.get("template.id"));
                }
                // 编制中状态的模板
                if(e.equals(r.get("template.id")) && r.getString("reportstatus").equals(ReportStatusEnum.WEAVING.status())){
                    makingReports.add(r.getLong("template.id"));
                }
            });
        });
        // Works on a copy, so the caller's templateIds stays unchanged; the result holds the
        // templates with no record at all.
        List<Object> templateIdsCopy = new ArrayList<>(templateIds);
        templateIdsCopy.removeAll(existIds);
        return templateIdsCopy;
    }

    // 保存新增的报表状态数据
    public static List<Long> saveNewReportRecords(List<Object> templateIds, Object modelId, Object currencyId, Object entityId,
                                          Object sceneId, Object yearId, Object periodId, ReportStatusEnum status, boolean isCsl){
        // Ids are returned in the same order as templateIds, one per template.
        List<Long> reportids=new ArrayList<>();
        List<DynamicObject> records = new ArrayList(templateIds.size());
        // Each template gets a new record with a global id and the current user as creator and
        // modifier; creation and modification times come from the server clock.
        templateIds.forEach(e -> {
            DynamicObject record = ORM.create().newDynamicObject("bcm_reportentity");
            record.set("id", Long.valueOf(GlobalIdUtil.genGlobalLongId()));
            record.set("modifier", RequestContext.get().getUserId());
            record.set("modifytime", TimeServiceHelper.getCurrentSystemTime());
            record.set("template", e);
            record.set("model", modelId);
            record.set("creator", RequestContext.get().getUserId());
            record.set("createtime", TimeServiceHelper.getCurrentSystemTime());
            record.set("scene", sceneId);
            record.set("fyear", yearId);
            record.set("period", periodId);
            record.set("currency", currencyId);
            record.set("entity", entityId);
            // Only consolidation calls set reporttype; other records keep the entity's default
            // type.
            if(isCsl){
                record.set("reporttype",ReportType.CSTE.index);
            }
            // COMPLETE stamps the completer at creation; commit and sendback fields are not set
            // for new records, whatever the status.
            if (ReportStatusEnum.COMPLETE == status) {
                record.set("completer", RequestContext.get().getUserId());
                record.set("completetime", new Date());
            } else if (ReportStatusEnum.WEAVING == status) {
                    record.set("completer", null);
                    record.set("completetime", null);
            }
            record.set("reportstatus", status.status());
            // 非财务模板同时保存一条非财务记录
            // 注意：先插入非财报表
            if (TemplateServiceHelper.isNotFinTemplate(e)){
                long id = GlobalIdUtil.genGlobalLongId();
                record.set("nofin",id);
                saveNewNofinancialRecords(id,modelId,currencyId,entityId,yearId,periodId,e);
            }
            // 再插入bcm_reportentity，共同生成主外键对应关系
            records.add(record);
            reportids.add(record.getLong("id"));
        });
        // Saves every new report in one call; templateIds must not be empty, since the entity type
        // is read from the first record.
        BusinessDataServiceHelper.save(records.get(0).getDataEntityType(), records.toArray());
        return reportids;
    }
    // 保存非财报表
    public static void saveNewNofinancialRecords(Object nofi,Object modelId, Object currencyId, Object entityId, Object yearId, Object periodId,Object tempId){
        List<DynamicObject> records = new ArrayList<>();
        DynamicObject record = ORM.create().newDynamicObject("bcm_nofinancialentity");
        record.set("id",nofi);
        record.set("model", modelId);
        record.set("year", yearId);
        record.set("period", periodId);
        record.set("currency", currencyId);
        record.set("entity", entityId);
        record.set("template",tempId);
        records.add(record);
        // Saved through BusinessDataWriter with the id already set, so the value stored in the
        // report's nofin field matches this row.
        BusinessDataWriter.save(records.get(0).getDataEntityType(), records.toArray());
    }
    /**
     * 更新批注说明
     */
    public static void updateDescription(Object[] pks, Map<String, String> data) {
        // A null map makes the call a no-op; a map without a description key writes null into
        // every loaded record.
        if(data == null){
            return;
        }
        String selectFields = "id,template,description";
        QFilter filter = new QFilter("id", QFilter.in, pks);
        DynamicObject[] objs = BusinessDataServiceHelper.load("bcm_reportentity", selectFields, new QFilter[]{filter});
        for (DynamicObject obj : objs) {
            // Every selected report gets the same description text.
            obj.set("description",data.get("description"));
        }
        // Nothing is saved when none of the pks matched a record.
        if(objs.length > 0) {
            BusinessDataServiceHelper.save(objs[0].getDynamicObjectType(), objs);
        }
    }

    /**
     * 根据报表记录id查询报表参数map
     */
    public static Map<String,String> getDataMap(Long reportRecordId) {

        // Reads from bcm_reportlistentity, not bcm_reportentity, using the same record id.
        QFilter qFilter = new QFilter("id", QCP.equals, reportRecordId);
        String selectFields = "id, model, template, entity, scene, fyear, period, currency, reportstatus, template.number, entity.number";
        DynamicObject rptRecord = QueryServiceHelper.queryOne("bcm_reportlistentity",
                selectFields, new QFilter[]{qFilter});
        // Returns the ids of model, template, entity, scene, year and period plus the status, all
        // as strings; the selected currency and number fields are not put into the map.
        Map<String,String> data = new HashMap<>(8);
        data.put("model",rptRecord.getString("model"));
        data.put("template", rptRecord.getString("template")); // 模板
        data.put("entity", rptRecord.getString("entity")); // 组织
        data.put("scene", rptRecord.getString("scene")); // 场景
        data.put("fyear", rptRecord.getString("fyear")); //年
        data.put("period", rptRecord.getString("period")); //期间
        data.put("reportstatus", rptRecord.getString("reportstatus")); //报表状态
        return data;
    }

    /**
     * Adds one bcm_rptdescriptionentity row per report pk, recording the description and the
     * dimension values from data. Submit buttons ("baritemap_submit", "btn_commit") give action
     * "1" and return buttons ("baritemap_return", "btn_back") give "2". Any other item key leaves
     * the action null; for example "btn_back" is stored as "2".
     */
    public static void saveDescriptionData(Object modelId, Object[] pks, Map<String, String> data, String itemkey) {
        ArrayList<DynamicObject> newDyns = new ArrayList<>(8);
        String excuteaction =null;
        switch (itemkey) {
            case "baritemap_submit":
            case "btn_commit":
                excuteaction = "1";
                break;
            case "baritemap_return":
            case "btn_back":
                excuteaction = "2";
                break;
            default:
                break;
        }
        // Only the report link differs between rows; description, template and dimension values
        // are copied from the same map for every pk.
        for(Object pk : pks){
            DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("bcm_rptdescriptionentity");
            newDyn.set("report",pk);
            newDyn.set("model",modelId);
            newDyn.set("excuteaction", excuteaction);
            newDyn.set("creator", RequestContext.get().getUserId());
            newDyn.set("createtime", TimeServiceHelper.now());
            newDyn.set("description",data.get("description"));
            newDyn.set("template",data.get("template"));
            newDyn.set("entity",data.get("entity"));
            newDyn.set("scene",data.get("scene"));
            newDyn.set("fyear",data.get("fyear"));
            newDyn.set("period",data.get("period"));
            newDyn.set("currency",data.get("currency"));
            newDyns.add(newDyn);
        }
        // One batch save for all rows; with no pks an empty array is passed.
        SaveServiceHelper.save(newDyns.toArray(new DynamicObject[] {}));
    }

    /**
     * Returns null when the report may be marked complete; otherwise it returns the message for
     * the first failed check. The order is: the set table blocks single-sheet actions, then the
     * status is already complete or committed, then formula data collection is running or queued
     * for this report.
     */
    public static String verifyCompeteStatus(DynamicObject template, String status, long modelId, final String modelNumber,
            DynamicObject scenarioDy, DynamicObject yearDy, DynamicObject periodDy,boolean isContinue, String cycleTableName) {
        if (!isContinue) {
            return String.format(ResManager.loadKDString(
                    " %1$s：模板所属套表 %2$s 状态是编制完成或已上报，不允许通过套表执行编制完成单张表。",
                    "ReportListPlugin_103", "fi-bcm-formplugin", new Object[0]), template.getString("template.name"), cycleTableName);
        }
        if (ReportStatusEnum.COMPLETE.status().equals(status)
                || ReportStatusEnum.COMMIT.status().equals(status)) {
            return ResManager.loadKDString("只可对状态为未编制、编制中和打回的报表执行编制完成的操作。", "AbstractMultiReportPlugin_110", "fi-bcm-formplugin", new Object[0]);
        }
        // Template and entity ids come from the template row and scene, year and period from the
        // passed members; see checkIsExcute for the copy-member resolution.
        if(checkIsExcute(LongUtil.toLong(template.get("template.id")), modelId, LongUtil.toLong(template.get("entity.id")),
                scenarioDy.getLong("id"), yearDy.getLong("id"), periodDy.getLong("id"))){
            return String.format(ResManager.loadKDString(
                    "%s报表在公式取数菜单中处于执行中状态，不可执行当前操作。可尝试重置执行状态后重试。",
                    "AbstractMultiReportPlugin_835", "fi-bcm-formplugin", new Object[0]), String.valueOf(template.get("template.name")));
        }
        return null;
    }

    /**
     * Only two rules apply to cancelling completion: the set table must allow single-sheet actions
     * and the report must be COMPLETE; the other parameters take part in no check.
     */
    public static String verifyCancelStatus(Map template, String status, long modelId, final String modelNumber,
            DynamicObject scenarioDy, DynamicObject yearDy, DynamicObject periodDy,DynamicObject currencyDy,
            boolean isContinue, String cycleTableName) {
        if (!isContinue) {
            return String.format(ResManager.loadKDString(
                    "%1$s ：模板所属套表 %2$s 状态为已上报或编制完成，不允许单张报表取消编制完成。",
                    "ReportListPlugin_95", "fi-bcm-formplugin", new Object[0]), String.valueOf(template.get("template.name")), cycleTableName);
        }
        if (!ReportStatusEnum.COMPLETE.status().equals(status)) {
            return String.format(ResManager.loadKDString("%s:只可对状态为编制完成的报表执行取消编制完成的操作。",
                            "ReportListPlugin_37", "fi-bcm-formplugin", new Object[0]),
                    String.valueOf(template.get("template.name")));
        }
        return null;
    }

    /**
     * Checks run in order and the first failure is returned. The set table must allow single-sheet
     * actions and the report must be COMMIT. The direct parent must not have committed the same
     * report. When CM038 is on, the user sending back must not be the one who completed it. A null
     * result means send-back is allowed.
     */
    public static String verifyBackStatus(Map template, String status, long modelId, final String modelNumber,
            DynamicObject scenarioDy, DynamicObject yearDy, DynamicObject periodDy,DynamicObject currencyDy,
            boolean isContinue, String cycleTableName) {
        if (!isContinue) {
            return String.format(ResManager.loadKDString(
                    "%1$s：模板所属套表 %2$s 状态为已上报或编制完成，不允许打回单张报表。",
                    "ReportListPlugin_96", "fi-bcm-formplugin", new Object[0]), String.valueOf(template.get("template.name")), cycleTableName);
        }
        if (!ReportStatusEnum.COMMIT.status().equals(status)) {
            return String.format(ResManager.loadKDString("%s:只可对状态为上报报表执行打回操作。",
                            "ReportListPlugin_130", "fi-bcm-formplugin", new Object[0]),
                    String.valueOf(template.get("template.name")));
        }
        //验证直接父级单位报表是否已上报
        if(!verifyBackStatusAboutParentChildStatus(template,status,modelId,modelNumber,scenarioDy,yearDy,periodDy)){
            return String.format(ResManager.loadKDString("%s:当前组织直接父级单位此报表已上报，当前组织此报表不可打回！",
                    "ReportListPlugin_115", "fi-bcm-formplugin", new Object[0]),
                    String.valueOf(template.get("template.name")));
        }
        //验证状态所属操作者互斥
        if(!verifyStatusOperatorsMutuallyExclusive(template,modelId,modelNumber,scenarioDy,yearDy,periodDy,currencyDy,ReportStatusEnum.BACK.number())){
            return String.format(ResManager.loadKDString("%s:打回人与报表编制完成人不能为同一人，当前用户不可执行打回操作！",
                    "ReportListPlugin_122", "fi-bcm-formplugin", new Object[0]),
                    String.valueOf(template.get("template.name")));
        }
        return null;
    }

    /**
     * Checks run in order and the first failure is returned. The set table must allow it and the
     * report must be COMPLETE. Under CM018 the ledger must be closed. Under CM034 all merged
     * direct children must have committed. Under CM038 the submitter must differ from the
     * completer. A null result means submit is allowed.
     */
    public static String verifySubmitStatus(Map template, String status, long modelId, final String modelNumber,
            DynamicObject scenarioDy, DynamicObject yearDy, DynamicObject periodDy,DynamicObject currencyDy,
            Object cslscheme, boolean isContinue,String cycleTableName) {
        if (!isContinue) {
            return String.format(ResManager.loadKDString(
                    "%1$s：模板所属套表 %2$s 状态不是编制完成，不允许通过套表执行上报单张表。", "ReportListPlugin_101",
                    "fi-bcm-formplugin", new Object[0]), template.get("template.name"), cycleTableName);
        }
        if (!ReportStatusEnum.COMPLETE.status().equals(status)) {
            return String.format(ResManager.loadKDString("%s:只可上报编制完成状态的报表。",
                            "ReportListPlugin_114", "fi-bcm-formplugin", new Object[0]),
                    template.get("template.name"));
        }
        //开启 CM018 时账簿必须已结账
        if(!verifySubmitStatusAboutLedger(template,status,modelId,scenarioDy,yearDy,periodDy)){
            return String.format(ResManager.loadKDString("%s:当前组织账簿未结账，不可上报。",
                            "ReportListPlugin_50", "fi-bcm-formplugin", new Object[0]),
                    template.get("template.name"));
        }
        //验证直接下级单位报表是否均已上报
        if(!verifySubmitStatusAboutParentChildStatus(template,status,modelId,modelNumber,scenarioDy,yearDy,periodDy,cslscheme)){
            return String.format(ResManager.loadKDString("%s:当前组织直接下级单位报表存在未上报报表，当前组织此报表不可上报！",
                    "ReportListPlugin_116", "fi-bcm-formplugin", new Object[0]),template.get("template.name"));
        }
        //验证状态所属操作人互斥
        if(!verifyStatusOperatorsMutuallyExclusive(template,modelId,modelNumber,scenarioDy,yearDy,periodDy,currencyDy,ReportStatusEnum.COMMIT.number())){
            return String.format(ResManager.loadKDString("%s:上报人与编制完成人不可为同一人，当前用户不可执行上报操作！",
                    "ReportListPlugin_123", "fi-bcm-formplugin", new Object[0]),
                    template.get("template.name"));
        }
        return null;
    }

    /**
     * Returns false only when the GL service reports the ledger as not closed. That call happens
     * only if CM018 is on, the template demands the check, the status is COMPLETE, and the entity
     * is a leaf. The entity must also fall outside every excluded range, and the scene number must
     * be "MRpt". Any other path returns true.
     */
    public static boolean verifySubmitStatusAboutLedger(Map template, String status,Long modelId,
                                                          DynamicObject scenarioDy,DynamicObject yearDy,DynamicObject periodDy) {
        // Reads the template's check flag and its JSON list of excluded entity ranges; the
        // template row must exist.
        QFilter templateFilter = new QFilter("Id", QCP.equals, LongUtil.toLong(template.get("template.id")));
        DynamicObject templateDobj = QueryServiceHelper.queryOne("bcm_templateentity",
                "ischeckstatus,uncheckentity", new QFilter[]{templateFilter});
        QFilter qFiltetCM018 = new QFilter("number", QCP.equals, "CM018").and(model, QCP.equals, modelId);
        // CM018 is read straight from bcm_configsetting; a missing row counts as off.
        DynamicObject dyCM018 = QueryServiceHelper.queryOne("bcm_configsetting", "config",qFiltetCM018.toArray());
        boolean isCM018 = dyCM018 == null ? false : dyCM018.getBoolean("config");
        if (isCM018 && templateDobj.getBoolean("ischeckstatus") && status.equals(ReportStatusEnum.COMPLETE.status())) {
            //判断当前组织是否需要校验
            String entityNum = String.valueOf(template.get("entity.number"));
            String unCheckEntityStr = templateDobj.getString("uncheckentity");
            DynamicObject dynamicObject = QueryMemberDetailsHelper.queryOrgMemberDateById(LongUtil.toLong(template.get("entity.id")));
            // Non-leaf organizations pass without any ledger check.
            if (!dynamicObject.getBoolean("isleaf")){
                return true;
            }
            // Collects the member numbers excluded from the check. They come from each shown range
            // in the model's CM018 ledger setting and from the template's own uncheckentity list.
            Set<String> allEntityIdSet = new HashSet<>();
            QFBuilder entityBuilder = new QFBuilder(NUMBER,QCP.equals,"CM018");
            entityBuilder.add(model,QCP.equals,LongUtil.toLong(modelId));
            entityBuilder.add("dentity.isshow",QCP.equals,"1");
            DynamicObjectCollection dyc = QueryServiceHelper.query("bcm_checkledgersetting",
                    "number, dentity.num, dentity.rangevalue, dentity.oid",
                    entityBuilder.toArray());
            dyc.stream().forEach(p->{
                // Each range row is expanded from its member oid, number and range value to the
                // member numbers it covers, under member permissions.
                Set<String> entitySet1 = QueryMemberDetailsHelper.queryMemberNumbersByRange("bcm_entitymembertree",
                        Long.parseLong(p.getString("dentity.oid")), p.getString("dentity.num"),
                        Integer.parseInt(p.getString("dentity.rangevalue")), String.valueOf(modelId), DetailTypeEnum.MEMBERPERM);
                allEntityIdSet.addAll(entitySet1);
            });
            if (!StringUtil.isEmptyString(unCheckEntityStr)){
                // The template exclusions are stored as a JSON list of maps with oid, number and
                // rangevalue keys, expanded the same way as the setting rows.
                List<Map<String, String>> list = JSON.parseObject(unCheckEntityStr, List.class);
                for(Map<String, String> stringStringMap: list) {
                    Set<String> entitySet = QueryMemberDetailsHelper.queryMemberNumbersByRange("bcm_entitymembertree",
                            Long.parseLong(stringStringMap.get("oid")), stringStringMap.get("number"),
                            Integer.parseInt(stringStringMap.get("rangevalue")), String.valueOf(modelId), DetailTypeEnum.MEMBERPERM);
                    allEntityIdSet.addAll(entitySet);
                }
            }
            // An organization inside any excluded range is exempt.
            if (allEntityIdSet.contains(entityNum)){
                return true;
            }
            // The GL call takes the first four characters of the year member's name and the period
            // number from its fourth character onward.
            String yearNum = yearDy.getString("name");
            String year = yearNum.substring(0,4);
            String periodNum = periodDy.getString(NUMBER);
            String periodName = periodNum.substring(3);
            String sceneNum = scenarioDy.getString(NUMBER);
            if (sceneNum.equals("MRpt")) {
                // The entity number is passed as the first argument and the second is null; the
                // Boolean returned by the GL service is the method's result.
                Boolean result = (Boolean)DispatchServiceHelper.invokeBizService("fi",
                        "gl", "GLAccountBookService", "isAccountBookClose",
                        new Object[] {entityNum,null, year, periodName });
                return result;
            }
        }
        return true;
    }

    /**
     * 校验当前组织直接下级单位的此报表是否均已上报
     */
    public static boolean verifySubmitStatusAboutParentChildStatus(Map template, String status,Long modelId, final String modelNumber,DynamicObject scenarioDy,DynamicObject yearDy,DynamicObject periodDy,Object cslscheme) {
        // With CM034 off the child check is skipped entirely.
        if (!ConfigServiceHelper.getBoolParam(modelNumber, "CM034")) {
            return true;
        }
        // Applies only when completing a non-leaf entity; the template map must carry
        // entity.isleaf as a Boolean, as getMap provides.
        if (status.equals(ReportStatusEnum.COMPLETE.status()) && !(Boolean)template.get("entity.isleaf")) {
            MergeDataSourceEnum mergeDataSourceEnum = MergeControlHelper.getMergeDataSet(modelId,Long.valueOf(scenarioDy.getLong("id")),
                    Long.valueOf(yearDy.getLong("id")),Long.valueOf(periodDy.getLong("id")),
                    LongUtil.toLong(template.get("entity.id")));
            // Only entities whose merge data set is SIRpt require committed child reports.
            if (mergeDataSourceEnum.getIndex().equals(MergeDataSourceEnum.SIRpt.getIndex())) {
                String selectStr = "id,number,copyfrom,parent.number,bizchangerds.id,bizchangerds.bizeffdate,bizchangerds.bizexpdate,bizchangerds.changetype";
                // Children must not be exchange-rate members, must be enabled and, when a scheme
                // is given, must belong to it; cslscheme must then be a DynamicObject.
                QFBuilder qf = new QFBuilder("isexchangerate", "=", false);
                QFBuilder qfBuilder = new QFBuilder("isexchangerate","=",false);
                if (cslscheme != null) {
                    qf.add(cslScheme, QCP.equals, ((DynamicObject)cslscheme).getLong("id"));
                }
                qf.add("enable","=","1");
                DynamicObject current= BusinessDataServiceHelper.loadSingle(LongUtil.toLong(template.get("entity.id")),"bcm_entitymembertree","id,number,name,parent.id,parent.number,level,storagetype");
                //判断是否为共享单位
                if(current.getString("storagetype")!=null&&StorageTypeEnum.isShare(current.getString("storagetype"))){
                    QFilter qFilter = new QFilter("model", QFilter.equals, modelId);
                    qFilter.and("number","=",String.valueOf(template.get("entity.number")));
                    DynamicObjectCollection currentList=QueryServiceHelper.query("bcm_entitymembertree", "id,number,name,parent.id,parent.number,level,storagetype",
                            qFilter.toArray());
                    for(DynamicObject dynamicObject : currentList){
                        if(dynamicObject.getString("storagetype")!=null&&!StorageTypeEnum.isShare(dynamicObject.getString("storagetype"))){
                            qf.add("parent","=",dynamicObject.getLong("id"));
                            qfBuilder.add("parent","=",dynamicObject.getLong("id"));
                        }
                    }
                }else{
                    qf.add("parent","=",current.getLong("id"));
                    qfBuilder.add("parent","=",current.getLong("id"));
                }
                //获取当前组织的下级组织
                DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree", selectStr,
                        qf.toArray(), "longnumber,level");
                Set<Long> ids = new HashSet(12);
                List<String> numbers = new ArrayList(12);
                for (DynamicObject org : orgs) {
                    numbers.add(org.getString("number"));
                }
                // Merge flags are keyed "parent!child" by number, which is how isMerge reads them
                // below.
                Map<String, Boolean> orgsIsMerge = MergeControlHelper.getOrgsIsMerge(modelId, scenarioDy.getLong("id"),yearDy.getLong("id"),periodDy.getLong("id"),numbers);
                // A child counts only while it has no active disposal, disable or new-set disable
                // change and is merged under its parent. A copied child is checked through the
                // member it was copied from.
                for (DynamicObject org : orgs) {
                    boolean isEffective = true;
                    DynamicObjectCollection entityDyna = org.getDynamicObjectCollection("bizchangerds");
                    if (entityDyna != null && entityDyna.size() > 0) {
                        for (DynamicObject record : entityDyna) {
                            Date effDate = record.getDate("bizeffdate");
                            Date expDate = record.getDate("bizexpdate");
                            String changetype = record.getString("changetype");
                            List<String> types = Arrays.asList(OrgBizChangeTypeEnum.liquidationDisposal.getValue(), OrgBizChangeTypeEnum.sameControlDisposal.getValue(),
                                    OrgBizChangeTypeEnum.disable.getValue(),OrgBizChangeTypeEnum.newSetMergeDisable.getValue());
                            // A change is active when TaskUtil.compareDate puts its effective date
                            // at or before now (below 1) and its expiry is absent or after now
                            // (above 0).
                            if (types.contains(changetype) && TaskUtil.compareDate(effDate, new Date()) < 1 && (expDate == null || TaskUtil.compareDate(expDate, new Date()) > 0)) {
                                isEffective = false;
                            }
                        }
                    }
                    if (isEffective && MergeControlHelper.isMerge(org.getString("parent.number") + "!" + org.getString("number"), orgsIsMerge)) {//是否合并
                        DynamicObject copyfrom = org.getDynamicObject("copyfrom");
                        long orgId = copyfrom == null ? org.getLong("id") : copyfrom.getLong("id");
                        ids.add(orgId);
                    }
                }
                // With no qualifying children the submit is allowed.
                if (!ids.isEmpty()) {
                    Set<Long> selectTemplateIdSet = new HashSet<>(1);
                    selectTemplateIdSet.add(LongUtil.toLong(template.get("template.id")));
                    // The template set is narrowed by the current user's template permissions
                    // before the dispense lookup.
                    TemplateUtil.addFilterForUserAuth(selectTemplateIdSet, modelId, Long.valueOf(RequestContext.get().getUserId()));
                    // Maps the template to the qualifying children it is dispensed to.
                    Map<Long, Set<Long>> distributeMap = getDistributeMapFromCacheNew(modelId, new HashSet<>(selectTemplateIdSet), ids);
                    Set<Long> entityIdSet = distributeMap.get(LongUtil.toLong(template.get("template.id")));
                    // Matches by template number, so a child's report under any version of the
                    // template counts.
                    QFilter filter = new QFilter("template.number", QCP.equals, String.valueOf(template.get("template.number")));
                    filter.and(model, QFilter.equals, modelId);
                    filter.and(entity, QCP.in, entityIdSet);
                    filter.and("scene", QFilter.equals, scenarioDy.getLong("id"));
                    filter.and("fyear", QFilter.equals,yearDy.getLong("id"));
                    filter.and(period, QFilter.equals,periodDy.getLong("id"));
                    DynamicObjectCollection collection = QueryServiceHelper.query("bcm_reportentity", "template.id, entity.name,reportstatus,currency.id,entity.id",
                            new QFilter[] {filter});
                    // Any report of an assigned child that is in that child's own currency for the
                    // year and period but not COMMIT makes the check fail.
                    boolean isAllCommit = true;
                    for (Long orgId : entityIdSet) {
                        //获取该下级单位的真实本位币
                        DynamicObject trueCurrencyDy = OrgCurrencyServiceHelper.getCurrencyDynById(orgId,Long.valueOf(yearDy.getLong("id")),Long.valueOf(periodDy.getLong("id")));
                        for (DynamicObject e : collection) {
                            if (e.getLong("entity.id") == orgId &&
                                    e.getLong("currency.id") == trueCurrencyDy.getLong("id") &&
                                    !e.getString("reportstatus").equals(ReportStatusEnum.COMMIT.status())) {
                                isAllCommit = false;
                            }
                        }
                    }
                    // Fails also when there are more assigned children than report rows found. For
                    // example, 3 children with 2 rows fail even if both rows are committed; rows
                    // in other currencies still add to the row count.
                    if (!isAllCommit || entityIdSet.size() > collection.size()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Converts modelId via its string form to a Long and returns, for each selected template, the
     * orgs in the given range it is dispensed to.
     */
    public static Map<Long, Set<Long>> getDistributeMapFromCacheNew(Object modelId, Set<Long> selectTemplateIdSet, Set<Long> orgRangeBsaeMembers) {

        return TemplateRangeService.getTemplate2OrgMapOfDispense(Long.valueOf(modelId.toString()), selectTemplateIdSet, orgRangeBsaeMembers);
    }

    /**
     * Returns false when a direct merged parent has already committed the same template number and
     * the send-back should be refused. That applies only if CM034 is on, the status is COMMIT, the
     * parent's merge data set is SIRpt and the template is dispensed to the parent. Otherwise it
     * returns true.
     */
    public static boolean verifyBackStatusAboutParentChildStatus(Map template, String status,Long modelId, final String modelNumber,DynamicObject scenarioDy,DynamicObject yearDy,DynamicObject periodDy) {
        if (ConfigServiceHelper.getBoolParam(modelNumber, "CM034") && status.equals(ReportStatusEnum.COMMIT.status())) {
            QFilter qFilter = new QFilter(model, QFilter.equals, modelId);
            qFilter.and(NUMBER,QCP.equals,String.valueOf(template.get("entity.number")));
            // Reads every member with this entity number, so a shared entity is checked under each
            // of its parents.
            DynamicObjectCollection currentList=QueryServiceHelper.query("bcm_entitymembertree", "id,number,name,parent.id,parent.number,level,storagetype", qFilter.toArray());
            for(DynamicObject current:currentList){
                // Members whose parent is the "Entity" root have no parent report to check.
                if (!"Entity".equals(current.getString("parent.number"))) {//当前组织的顶层不需要校验
                    List<String> numbers = new ArrayList<>(2);
                    numbers.add(String.valueOf(template.get("entity.number")));
                    numbers.add(current.getString("parent.number"));
                    // Flags are fetched for the child and its parent numbers only, enough for the
                    // single "parent!child" lookup.
                    Map<String, Boolean> orgsIsMerge = MergeControlHelper.getOrgsIsMerge(modelId, scenarioDy.getLong("id"),yearDy.getLong("id"),periodDy.getLong("id"),numbers);
                    if (MergeControlHelper.isMerge(current.getString("parent.number") + "!" + String.valueOf(template.get("entity.number")), orgsIsMerge)) {
                        MergeDataSourceEnum mergeDataSourceEnum = MergeControlHelper.getMergeDataSet(modelId, scenarioDy.getLong("id"),
                                yearDy.getLong("id"),periodDy.getLong("id"), current.getLong("parent.id"));
                        // The merge data set is read for the parent, not for the entity being sent
                        // back.
                        if (mergeDataSourceEnum.getIndex().equals(MergeDataSourceEnum.SIRpt.getIndex())) {
                            Set<Long> selectTemplateIdSet = new HashSet<>(1);
                            Set<Long> ids = new HashSet<>(1);
                            ids.add(current.getLong("parent.id"));
                            selectTemplateIdSet.add(LongUtil.toLong(template.get("template.id")));
                            TemplateUtil.addFilterForUserAuth(selectTemplateIdSet, modelId, Long.valueOf(RequestContext.get().getUserId()));
                            Map<Long, Set<Long>> distributeMap = getDistributeMapFromCacheNew(modelId, new HashSet<>(selectTemplateIdSet), ids);
                            Set<Long> entityIdSet = distributeMap.get(LongUtil.toLong(template.get("template.id")));
                            // The parent's report is queried only if the permission-filtered
                            // template is dispensed to it.
                            if (!entityIdSet.isEmpty() && entityIdSet.contains(current.getLong("parent.id"))) {
                                QFilter filter = new QFilter("template.number", QCP.equals, String.valueOf(template.get("template.number")));
                                filter.and(entity, QFilter.equals,current.getLong("parent.id"));
                                filter.and("scene", QFilter.equals, scenarioDy.getLong("id"));
                                filter.and("fyear", QFilter.equals,yearDy.getLong("id"));
                                filter.and(period, QFilter.equals,periodDy.getLong("id"));
                                filter.and(model, QFilter.equals,modelId);
                                // Kept as its own filter so only committed parent reports are
                                // returned; any such row blocks the send-back.
                                QFilter statusFilter = new QFilter("reportstatus", QCP.equals, ReportStatusEnum.COMMIT.status());
                                DynamicObjectCollection collection = QueryServiceHelper.query("bcm_reportentity", "template.id, entity.name",
                                        new QFilter[] {filter,statusFilter});
                                if (!collection.isEmpty()) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * When CM038 is on and the user lacks root permission on the model, the current user is
     * compared with the completer or commitor of the most recently modified matching report.
     * Commit and back are refused when the user completed it; cancel requires the user to be the
     * completer. Complete is refused when the user committed it, which applies only once a
     * commitor exists. Any other action code, or a missing report, passes.
     */
    private static boolean verifyStatusOperatorsMutuallyExclusive(Map template, long modelId, String modelNumber, DynamicObject scenarioDy, DynamicObject yearDy, DynamicObject periodDy, DynamicObject currencyDy, String actionItem) {

        if (!ConfigServiceHelper.getBoolParam(modelNumber,"CM038")) {
            return true;
        }
        String userId = RequestContext.get().getUserId();
        // Users with root member permission on the model bypass the separation rule.
        boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(userId),String.valueOf(modelId));
        if(isAdmin){
            return true;
        }
        // The in-operators carry a single value each, so the filter pins one entity number and one
        // template.
        QFilter qFilter = new QFilter("model", QCP.equals, modelId)
                .and("scene", QCP.equals, scenarioDy.getLong("id"))
                .and("fyear", QCP.equals, yearDy.getLong("id"))
                .and(ReportServiceHelper.period, QCP.equals, periodDy.getLong("id"))
                .and(ReportServiceHelper.currency, QCP.equals, currencyDy.getLong("id"))
                .and("entity.number", QCP.in, String.valueOf(template.get("entity.number")))
                .and("template", QCP.in, LongUtil.toLong(template.get("template.id")));
        // Sorted by modifytime descending, so index 0 is the latest matching report whatever its
        // currency duplicates.
        DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity", "id,commitor,completer", qFilter.toArray(),"modifytime desc");
        if(reports == null || reports.isEmpty()){
            return true;
        }
        // Ids are compared as strings; an unset operator reads as "0". For example user 100 who
        // completed the report gets false on commit because completer is "100".
        String commitor = String.valueOf(reports.get(0).getLong("commitor"));
        String completer = String.valueOf(reports.get(0).getLong("completer"));
        switch (actionItem) {
            case "commit":
                //上报人与编制完成人不可为同一人
                if (userId.equals(completer)) {
                    return false;
                }
                break;
            case "cancel":
                //取消编制完成人必须为编制完成人
                if (!userId.equals(completer)) {
                    return false;
                }
                break;
            case "complete":
                //编制完成人 与上报人不可为同一人
                if (LongUtil.toLong(commitor)!=0L&&commitor.equals(userId)) {
                    return false;
                }
                break;
            case "back":
                //打回人与编制完成人不可为同一人
                if (userId.equals(completer)) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;

    }

    /**
     * 上报检查
     * @param map 获取公式用
     * @param dyos 套表执行编制使用
     * @param clickCheck 套表执行编制使用
     * @param fromCompiling 套表执行编制使用
     * @param modelId 模型ID
     */
    public static Map<Pair<Object, Object>, CheckResultenum> checkUpChkForCt(Map<String, String> map,
                                                                             final DynamicObject[] dyos, boolean clickCheck, boolean fromCompiling,
                                                                             Long modelId, String modelNumber, boolean isCsl, boolean isCWPReport, boolean isFromReportQuery,
                                                                             boolean isCycleTablesView,boolean isShowCTStatus,Object[] getSelectedPks,Long cslschemeId) {
        // Report ids come from dyos when given, otherwise from the selected pks.
        QFilter filter;
        if (dyos != null) {
            // 按传入报表的id过滤
            List<Long> ids = new ArrayList<>(16);
            Arrays.stream(dyos).forEach(dyo -> ids.add(dyo.getLong("id")));
            filter = new QFilter("id", QCP.in, ids);
        } else {
            // 按选中的报表id过滤
            filter = new QFilter("id", QCP.in, getSelectedPks);
        }
        // Excludes COMPLETE and UNWEAVE reports, but is applied only in the set-table compiling
        // path below.
        QFilter statusfilter = new QFilter("reportstatus", QCP.not_in, new String[]{ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.UNWEAVE.status()});
        //套表视图下显示套表状态时，排除编制完成和上报状态的报表
        if (isCycleTablesView && isShowCTStatus) {
            // Added to the id filter itself, so the exclusion holds in both query paths.
            filter.and("reportstatus", QCP.not_in, new String[]{ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.COMMIT.status()});
        }

        DynamicObjectCollection reportlist;
        //套表执行编制时，排除编制完成和未编制的报表
        if (clickCheck && fromCompiling) {
            reportlist = QueryServiceHelper.query("bcm_reportlistentity", "entity,template,cycletable",
                    new QFilter[]{filter, statusfilter});
        } else {
            reportlist = QueryServiceHelper.query("bcm_reportlistentity", "entity,template,cycletable",
                    new QFilter[]{filter});
        }

        // Lookup maps from ids to numbers: every entity node of the model and every template of
        // the model, used by the worker tasks.
        QFilter filter2 = new QFilter("model", QCP.equals, modelId);
        Collection<IDNumberTreeNode> orgs = MemberReader.getAllNodeByDimNum("Entity",modelNumber);
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity",
                "id,number", new QFilter[]{filter2});
        Map<Long, String> orgMap = new HashMap<>(orgs.size());
        Map<Long, String> tempMap = new HashMap<>(templates.size());
        orgs.forEach(o -> orgMap.put(o.getId(), o.getNumber()));
        for (DynamicObject dot : templates) {
            tempMap.put(dot.getLong("id"), dot.getString("number"));
        }
        // 上报检查结果集合
        Map<Pair<Object, Object>, CheckResultenum> results = new ConcurrentHashMap<>();
        // With no matching reports the method returns an empty result map without starting any
        // task.
        if (!CollectionUtils.isEmpty(reportlist)) {
            // Formulas are fetched once, grouped by template number, and shared read-only by all
            // tasks.
            Map<String, List<DynamicObject>> formulaListGroupByTemplate =
                    getAllFormulaListGroupByTemplate(reportlist, tempMap, modelNumber,cslschemeId);
            // One count per report; each task counts down in finally, so a failing check cannot
            // leave await blocked.
            CountDownLatch latch = new CountDownLatch(reportlist.size());
            for (DynamicObject dot : reportlist) {
                // Each report's check runs on the report-list pool and writes into the concurrent
                // results map.
                ThreadPoolService.runReportListChkThread(() -> {
                    try {
                        ReportServiceHelper.reportListChk(map, orgMap, tempMap, results, dot, formulaListGroupByTemplate,
                                isCsl,isCWPReport,isFromReportQuery);
                    } catch (Exception e1) {
                        // A failed report is only logged and gets no entry in the result map.
                        log.error(String.format("org[%s]-template[%s] reportListChk error!", dot.get("entity"), dot.get("template")), e1);
                    } finally {
                        latch.countDown();
                    }

                });
            }
            try {
                // Blocks until every submitted check has finished.
                latch.await();
            } catch (InterruptedException e) {
                log.error("checkUpChk interrupted!", e);
                // An interrupted wait is turned into a business exception carrying the
                // interruption's message.
                throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
            }
        }
        return results;
    }

    private static Map<String, List<DynamicObject>> getAllFormulaListGroupByTemplate(DynamicObjectCollection reportlist, Map<Long, String> tempMap, String modelNumber,Long cslscheme) {

        return ChkCheckServiceHelper.getAllFormulaListGroupByTemplate(reportlist, tempMap, modelNumber,cslscheme);
    }


    /**
     * Builds a calculation context from the model, year, period, scenario and currency numbers in
     * map and the org number found for the report's entity. It sets the template number, original
     * org id, report type and formula list, runs the check and stores the result under the pair
     * (entity id, template id).
     */
    private static void reportListChk(Map<String, String> map, Map<Long, String> orgmap, Map<Long, String> tempmap,
                                      Map<Pair<Object, Object>, CheckResultenum> results,
                                      DynamicObject dot, Map<String, List<DynamicObject>> formulaListGroupByTemplate,boolean isCsl,boolean isCWPReport,
                                      boolean isFromReportQuery) {

        // Template id is the key into tempmap for the number, which in turn keys the formula
        // groups.
        Long templateId = dot.getLong("template");

        ICalContext ctx = new CalContext(map.get("model"), orgmap.get(dot.getLong("entity")), map.get("year"),
                map.get("period"), map.get("scenario"), map.get("currency"));
        String templateNumber = tempmap.get(templateId);
        ctx.setProperty("temp", templateNumber);
        ctx.setProperty("originalOrgId", dot.get("entity"));
        // 按入口设置报表类型
        if (isCsl) {
            ctx.setProperty("reporttype", CHKReportType.CSLREPORT.getSign());
        } else if (isCWPReport) {
            ctx.setProperty("reporttype", CHKReportType.CWPREPORT.getSign());
        } else if (isFromReportQuery) { // 入口为财报查询
            ctx.setProperty("reporttype", CHKReportType.QUERYREPORT.getSign());
        } else if (!isFromReportQuery) {// 其他入口
            ctx.setProperty("reporttype", CHKReportType.NORMALREPORT.getSign());
        }
        // A template without grouped formulas gets an empty list, so the check runs with no
        // formulas.
        ctx.setProperty("formulalist", formulaListGroupByTemplate.get(templateNumber) == null ? new ArrayList<>()
                : formulaListGroupByTemplate.get(templateNumber));
        CheckResultenum resultenum = ChkCheckServiceHelper.check(ctx);
        // Concurrent writes from the pool threads are handled by the ConcurrentHashMap the caller
        // created.
        results.put(Pair.onePair(dot.get("entity"), templateId), resultenum);
    }

    /**
     * Runs one check from an open spreadsheet: dimension numbers come from map and the org id from
     * idMap. The page and view-point members are passed as a dimension-number to member-number
     * filter, with view-point members overwriting page members of the same dimension.
     */
    public static CheckResultenum getCheckResultEnum(Map<DimTypesEnum, Object> map, Map<DimTypesEnum, Object> idMap,
                                                     String modelNumber, String templateNumber, SpreadManager spreadManager) {
        ICalContext ctx = new CalContext(modelNumber, map.get(DimTypesEnum.ENTITY).toString(),
                map.get(DimTypesEnum.YEAR).toString(), map.get(DimTypesEnum.PERIOD).toString(),
                map.get(DimTypesEnum.SCENARIO).toString(), map.get(DimTypesEnum.CURRENCY).toString());
        // The entity id value must be a Long for this cast to unbox.
        long orgId = (long) idMap.get(DimTypesEnum.ENTITY);
        ctx.setProperty("temp", templateNumber);
        ctx.setProperty("originalOrgId", orgId);
        Map<String, String> memmap = new HashMap<>(16);
        spreadManager.getFilter().getPageDomain().getAllMembers()
                .forEach(e -> memmap.put(e.getDimension().getNumber(), e.getNumber()));
        spreadManager.getFilter().getViewPointDomain().getAllMembers()
                .forEach(e -> memmap.put(e.getDimension().getNumber(), e.getNumber()));
        ctx.setProperty("filter", memmap);
        return ChkCheckServiceHelper.check(ctx);
    }

    /**
     * Flattens a report row into the six keys the verify* methods read: entity id, number and leaf
     * flag, and template id, number and name.
     */
    public static Map<String, Object> getMap(DynamicObject  template) {
        Map<String ,Object>  temp=new HashMap<String, Object>(4);
        temp.put("entity.id",template.getLong("entity.id"));
        temp.put("entity.number",template.getString("entity.number"));
        temp.put("template.id",template.getLong("template.id"));
        temp.put("template.number",template.getString("template.number"));
        temp.put("template.name",template.getString("template.name"));
        temp.put("entity.isleaf",template.getBoolean("entity.isleaf"));
        return temp;
    }
    /**
     * Returns true when a data-collection record for this template, scenario, year and period is
     * EXCUTING or READY. It resolves a copied entity to its source first; for example org 5 copied
     * from 3 is looked up as org 3.
     */
    public static boolean checkIsExcute(Long templateId, Long modelId, Long orgId, Long scenarioId, Long fyId, Long periodId){
        QFilter qFilter= new QFilter("model", QCP.equals, modelId);
        qFilter.and("id",QCP.equals,orgId);
        DynamicObject currentEntity=QueryServiceHelper.queryOne("bcm_entitymembertree", "id,copyfrom",
                qFilter.toArray());
        // A member with no copy source reads 0, in which case the given org id is used; the member
        // row must exist in the model.
        long entityId = currentEntity.getLong("copyfrom");
        long trueEntityId = entityId == 0 ? orgId : entityId;
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", QCP.equals, modelId);
        qfBuilder.add("org", QCP.equals, trueEntityId);
        qfBuilder.add("scenario", QCP.equals, scenarioId);
        qfBuilder.add("fy", QCP.equals, fyId);
        qfBuilder.add("period", QCP.equals, periodId);
        qfBuilder.add("template.id", QCP.equals, templateId);
        // Only running or queued collections block the action; finished ones do not.
        qfBuilder.add("collectstatus",QCP.in, Arrays.asList(DataCollectRecordEnum.EXCUTING.index, DataCollectRecordEnum.READY.index));
        return QueryServiceHelper.exists("bcm_datacollect", qfBuilder.toArray());
    }
}
