/*
 * Exports the plan's reports for one year and period by configuring the report export service and
 * running the batch export task in this process. Organisations and templates are required and
 * become entry rows of the export page's shape. Report and merge-flow statuses are split from
 * comma lists, and the report type, audit trail and process come from the export scheme. The
 * task's JSON result decides success, and a message or a missing file becomes a warning and a
 * false result.
 */
package kd.fi.bcm.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.NewReportMultiExportService;
import kd.fi.bcm.formplugin.report.ReportDataSelectScheme;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;

/**
 * 批量导出：按计划的组织范围、模板、报表状态和合并流程状态，把计划期间的报表导出为打包的 Excel 文件，
 * 由报表批量导出任务在进程内执行。
 */
public class ReportBatchOperator extends Operator {
    /**
     * Loaded by name at run time and cast to AbstractTask; a class that cannot be found or
     * instantiated turns into a business exception below.
     */
    private static final String EXPORT_TASK = "kd.fi.bcm.formplugin.report.ReportMultiExportTask";

    @Override
    protected boolean doOperation(DynamicObject operator, Map<String, Object> paramMap) {
        DynamicObject param = getExecParams(operator);
        // Must precede getEntitySet, whose effective-entity filter reads the resolved year and period.
        calYearAndPeriod(param);
        Set<Long> orgIds = getEntitySet(param.getString(DispatchParamKeyConstant.entity));
        if (CollectionUtils.isEmpty(orgIds)) {
            throw new KDBizException(ResManager.loadKDString("组织不能为空", "IntelligentSchedulePlan_6", "fi-bcm-business"));
        }
        DynamicObjectCollection templates = param.getDynamicObjectCollection(DispatchParamKeyConstant.template);
        if (CollectionUtils.isEmpty(templates)) {
            throw new KDBizException(ResManager.loadKDString("模板不能为空", "ReportBatchOperator_0", FI_BCM_FORMPLUGIN));
        }
        // Start and end use the same year and period, so a single period is exported.
        DynamicObject year = getDynamicObject(getYearId(), "bcm_fymembertree");
        DynamicObject period = getDynamicObject(getPeriodId(), "bcm_periodmembertree");
        NewReportMultiExportService service = new NewReportMultiExportService();
        service.setModelId(getModelId());
        service.setCube(MemberReader.findModelNumberById(getModelId()));
        service.setScene_view(getDynamicObject(getScenarioId(), "bcm_scenemembertree"));
        service.setStartYear(year);
        service.setEndYear(year);
        service.setStartPeriod(period);
        service.setEndPeriod(period);
        // A single pair keyed yearNumber|periodNumber.
        service.setFyPeriodPairs(Collections.singletonList(
                new FYPeriodPair(year.getString("number") + "|" + period.getString("number"), year, period)));
        service.setTempDoc(templateRows(templates));
        service.setOrgDoc(orgRows(orgIds));
        // "A" (not woven) is no report status of its own: it turns on the export of unwoven reports.
        List<String> reportStatus = splitList(param.getString(DispatchParamKeyConstant.laststatus));
        // List.remove reports whether A was present and drops its first occurrence. For example,
        // A,B turns unweave on and leaves [B], while B alone leaves it off.
        service.setUnweave(reportStatus.remove("A"));
        service.setReportStatus(reportStatus);
        // An empty list when the plan has no merge-flow status.
        service.setMcStatus(splitList(param.getString(DispatchParamKeyConstant.mergeflowstatus)));
        service.setCsl(false);
        service.setReport(false);
        service.setFloat(false);
        service.setSaveByDim(false);
        // Packed download is on, with the archive name set below.
        service.setPackDownload(true);
        service.setExcelfiletype("0");
        service.setFiletype("3"); // xlsx files, as the export page writes them
        // the report type the export page starts with (its export scheme ERpt#ATTotal, else its first), with the
        // scheme's audit trail (else ATTotal) and process
        ReportDataSelectScheme schemes = new ReportDataSelectScheme(new SchemeContext(getModelId()), "2");
        List<String> rptTypes = schemes.getExportComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
        // Example: [X, ERpt#ATTotal] picks ERpt#ATTotal and [X, Y] picks X; an empty list leaves
        // rptType null and the scheme members empty.
        String rptType = rptTypes.contains("ERpt#ATTotal") ? "ERpt#ATTotal" : rptTypes.isEmpty() ? null : rptTypes.get(0);
        Map<String, DynamicObject> schemeMembers = rptType == null ? Collections.emptyMap() : schemes.searchSchemeByNumber(rptType);
        service.setRptType(rptType);
        // The scheme's audit trail if set, otherwise the model's ATTotal member.
        service.setAudittrial(schemeMembers.get(DimTypesEnum.AUDITTRIAL.getNumber()) != null
                ? schemeMembers.get(DimTypesEnum.AUDITTRIAL.getNumber()) : member("bcm_audittrialmembertree", "ATTotal"));
        // Null when the scheme has no process member.
        service.setProcess(schemeMembers.get(DimTypesEnum.PROCESS.getNumber()));
        service.setViewDataunit(1);
        service.setDivisor(BigDecimal.ONE);
        service.setScale(-1);
        service.setScaleStr("");
        // Archive name: the operation name, year name and period name joined by underscores.
        service.setZipFileName(operator.getString("operationname") + "_" + year.getString("name") + "_" + period.getString("name"));
        return runExportTask(service);
    }

    /** The model's member of the number; without one (no such dimension) a new member holding only the number, as the export page does. */
    private DynamicObject member(String entity, String number) {
        // Read through the cache; the new object built when none is found is not saved.
        DynamicObject member = BusinessDataServiceHelper.loadSingleFromCache(entity,
                new QFilter[]{new QFilter("model", "=", getModelId()), new QFilter("number", "=", number)});
        if (member == null) {
            member = BusinessDataServiceHelper.newDynamicObject(entity);
            member.set("number", number);
        }
        return member;
    }

    /**
     * Runs the batch export task in process with the service, as a dispatched export job would; succeeded when the task
     * hands back a file and no message (else its message, or that no file was written, is the step's warning).
     */
    private boolean runExportTask(NewReportMultiExportService service) {
        Map<String, Object> params = new HashMap<>(4);
        params.put("time", 100);
        params.put("service", ObjectSerialUtil.toByteSerialized(service));
        try {
            AbstractTask task = (AbstractTask) Class.forName(EXPORT_TASK).newInstance();
            task.execute(RequestContext.get(), params);
            // The outcome is read as JSON from the task info; a null result counts as no message
            // and no file.
            JSONObject result = JSONObject.parseObject(task.getTaskInfo().getData());
            String message = result == null ? null : result.getString("message");
            JSONArray urls = result == null ? null : result.getJSONArray("data");
            // A non-empty message fails the step even when files were written.
            if (StringUtils.isNotEmpty(message)) {
                getWarningMsg().add(message);
                return false;
            }
            // At least one non-empty URL is needed; null or blank entries don't count.
            if (urls == null || urls.stream().noneMatch(url -> url != null && StringUtils.isNotEmpty(url.toString()))) {
                getWarningMsg().add(ResManager.loadKDString("批量导出未生成文件。", "ReportBatchOperator_2", FI_BCM_FORMPLUGIN));
                return false;
            }
            return true;
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("批量导出任务%s无法执行：%s", "ReportBatchOperator_1",
                    FI_BCM_FORMPLUGIN), EXPORT_TASK, e.getMessage()));
        }
    }

    /** Rows as the export page's template entry: report_number is the template. */
    private DynamicObjectCollection templateRows(DynamicObjectCollection templates) {
        List<Object> ids = new ArrayList<>(templates.size());
        for (DynamicObject row : templates) {
            // The id is the entry's fbasedataid_id when present, otherwise the primary key of its
            // fbasedataid object.
            ids.add(row.get("fbasedataid_id") != null ? row.get("fbasedataid_id") : row.getDynamicObject("fbasedataid").getPkValue());
        }
        // A row type whose single property, report_number, holds a loaded template.
        DynamicObjectType type = new DynamicObjectType("reportentry");
        type.registerSimpleProperty(new DynamicSimpleProperty("report_number", DynamicObject.class, null));
        DynamicObjectCollection rows = new DynamicObjectCollection();
        // One row per template the load returns; ids with no template give no row.
        for (DynamicObject template : BusinessDataServiceHelper.load("bcm_templateentity", "id,number,name",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            DynamicObject row = new DynamicObject(type);
            row.set("report_number", template);
            rows.add(row);
        }
        return rows;
    }

    /** Rows as the export page's organisation entry: org_number is the organisation member. */
    private DynamicObjectCollection orgRows(Set<Long> orgIds) {
        DynamicObjectType type = new DynamicObjectType("orgentry");
        type.registerSimpleProperty(new DynamicSimpleProperty("org_number", DynamicObject.class, null));
        DynamicObjectCollection rows = new DynamicObjectCollection();
        // Entity members are loaded with number, name, long number and currency, one row each; ids
        // with no member give no row.
        for (DynamicObject org : BusinessDataServiceHelper.load("bcm_entitymembertree", "id,number,name,longnumber,currency",
                new QFilter[]{new QFilter("id", "in", orgIds)})) {
            DynamicObject row = new DynamicObject(type);
            row.set("org_number", org);
            rows.add(row);
        }
        return rows;
    }

    /**
     * Returns a mutable list, which the removal of A relies on. Empty entries are dropped, so A,,B
     * gives [A, B], and a null or empty value gives an empty list.
     */
    private List<String> splitList(String value) {
        List<String> list = new ArrayList<>();
        if (StringUtils.isNotEmpty(value)) {
            list.addAll(Arrays.asList(value.split(",")));
            list.removeIf(String::isEmpty);
        }
        return list;
    }
}
