/*
 * Runs a batch report export as a scheduled task. It reads back the service serialized into the
 * "service" parameter, readies it, and builds the plan of files and sheets here; the service then
 * writes the Excel files, optionally the INI files and a zip, and the task reports the result
 * through feedbackProgress. The plan walks every year/period pair, organisation and template in
 * turn. Each combination that yields a sheet lands in the file its name rule picks, so
 * combinations with equal names share a file. Each sheet carries its spread JSON re-compressed and
 * Base64-encoded, plus cell values recomputed from the cube for that combination.
 */
package kd.fi.bcm.formplugin.report;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.intergration.enums.ExportFileRuleEnum;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.ReportExportInfo;
import kd.fi.bcm.formplugin.report.export.SheetInfo;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.FilterDimDomain;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.GZIPUtils;

/**
 * The background task of a batch report export (ReportMultiExportPlugin, ISRpaExecuteParamPlugin, ReportBatchOperator):
 * runs the export service handed in "service" (serialized) and feeds back what their completion callbacks read:
 * {"data": the file urls, "message", "noEffOrgs", "fileList", "zipName", "fileNm2OrgMap"}.
 * One file per year, period and organisation, one sheet per template (file type "1": one file per year, period and
 * template, one sheet per organisation): the organisation's report of the template
 * (its status among the chosen ones), else, with unwoven reports exported, the template, with its values from the cube.
 */
public class ReportMultiExportTask extends AbstractTask {

    /**
     * The order is fixed: deserialize, initService, then consumer and plan, then export. Export
     * methods need the plan, and initService would not clear what the plan writes into
     * fileNm2OrgMap anyway.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Transient fields (the style cache and the progress consumer) come back null, which the
        // next two calls restore.
        ReportMultiExportService service = ObjectSerialUtil.deSerializedBytes((String) params.get("service"));
        service.initService();
        // Each progress value from the service is forwarded with an empty message and no data;
        // only the final call below carries data.
        service.setTaskConsumer(progress -> feedbackProgress(progress, "", null));
        service.setTempReportInfo(buildTempReportInfo(service));
        List<String> urls = new ArrayList<>();
        String message = "";
        try {
            // If the Excel export throws one of the caught exceptions, the INI export is skipped
            // and urls stays empty. If the INI export throws, the Excel urls are kept. Any other
            // exception leaves execute without the final feedback.
            urls.addAll(service.doExport_Excels());
            if (service.isExportINI()) {
                urls.addAll(service.doMultiExport_IniFile());
            }
        } catch (UnsupportedEncodingException | KDException e) {
            message = e.getMessage();
        }
        // Zips only when something was exported; the zip's url list then replaces the file urls in
        // "data".
        if (service.isPackDownload() && !urls.isEmpty()) {
            urls = service.zipFiles(service.getZipFileName());
        }
        List<String> noEffOrgs = new ArrayList<>();
        // Organisations the service marked as not exported are reported by number; the lookup is
        // skipped on an empty list.
        if (!service.getUnExportOrgs().isEmpty()) {
            BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "number",
                    new QFilter("id", "in", service.getUnExportOrgs()).toArray()).values().forEach(o -> noEffOrgs.add(o.getString("number")));
        }
        Map<String, Object> data = new HashMap<>(8);
        data.put("data", urls);
        data.put("message", message);
        // Joined with commas; this is "" when no organisation was left out.
        data.put("noEffOrgs", String.join(",", noEffOrgs));
        data.put("fileList", service.fileList);
        data.put("zipName", service.getZipFileName());
        data.put("fileNm2OrgMap", service.fileNm2OrgMap);
        // The final feedback at 100 carries the map that the callers' completion callbacks read.
        feedbackProgress(100, "", data);
    }

    private TempReportInfo buildTempReportInfo(ReportMultiExportService service) {
        TempReportInfo info = new TempReportInfo();
        Map<Long, DynamicObject> orgs = getOrgs(service);
        List<TemplateModel> templates = new ArrayList<>();
        // Each template row registers its template and loads its model, and row order becomes
        // sheet order within a file.
        for (DynamicObject row : service.getTempDoc()) {
            DynamicObject template = row.getDynamicObject("report_number");
            info.getAllTemps().put(template.getLong("id"), template);
            templates.add(ModelDataProvider.getTemplateModel(template.getPkValue()));
        }
        // file type "1": one file a template (named by the template), one sheet an organisation; else one file an organisation
        boolean byTemplate = "1".equals(service.getExcelfiletype());
        // Insertion order keeps files in first-seen order: year/period first, then organisation,
        // then template.
        Map<String, ReportExportInfo> files = new LinkedHashMap<>();
        for (FYPeriodPair pair : service.getFyPeriodPairs()) {
            for (DynamicObject org : orgs.values()) {
                for (TemplateModel template : templates) {
                    // Example: without file type "1" no template is passed, so the report name and
                    // number codes yield null and stay as written. Every template of one
                    // organisation, year and period then gets the same name and lands in one file.
                    String fileName = applyRule(service.getFileruleStr(), byTemplate ? "yearname_periodname_reportname" : "yearname_periodname_orgnumber",
                            "_", service, pair, org, byTemplate ? template : null);
                    // Identifies the combination among the file's weavings or unweavings.
                    String key = pair.getFy().getString("number") + "|" + pair.getPeriod().getString("number") + "|" + org.getLong("id")
                            + "|" + template.getId();
                    DynamicObject report = findReport(service, pair, org, template);
                    // With no report and unweaving off, or with no spread anywhere (buildSheet
                    // returns null), the combination is skipped and recorded nowhere.
                    SheetInfo sheet = report != null || service.isUnweave() ? buildSheet(service, pair, org, template, report, fileName) : null;
                    if (sheet == null) {
                        continue;
                    }
                    // The first sheet under a file name creates that file, built from the name.
                    ReportExportInfo file = files.computeIfAbsent(fileName, ReportExportInfo::new);
                    // A combination with a report is kept with its report row; one without is kept
                    // by key only.
                    if (report != null) {
                        file.getWeavings().put(key, report);
                    } else {
                        file.getUnweavings().add(key);
                    }
                    file.getSheets().add(sheet);
                    // Repeated puts for one organisation overwrite. With file type "1" the
                    // org@year@period entry below is rewritten for each template and ends with the
                    // last template's file name.
                    info.getId2OrgDys().put(org.getLong("id"), org);
                    // keyed "orgId@year@period", as the INI export (writeINIContent, getYmPair) reads it
                    service.fileNm2OrgMap.put(org.getLong("id") + "@" + pair.getFy().getString("number") + "@"
                            + pair.getPeriod().getString("number"), fileName);
                }
            }
        }
        // Files are added in plan order.
        info.getExportInfos().addAll(files.values());
        return info;
    }

    /** The organisations of the org entry, each with its member range, less those the caller left out. */
    private Map<Long, DynamicObject> getOrgs(ReportMultiExportService service) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : service.getOrgDoc()) {
            DynamicObject org = row.getDynamicObject("org_number");
            // The member range is read only when the row type has that property; otherwise the
            // range is 0 and the organisation stands for itself.
            int range = row.getDynamicObjectType().getProperties().containsKey("membrange") ? row.getInt("membrange") : 0;
            if (range > 0) {
                // A positive range expands the organisation to every member id the range matches.
                // Ids repeated across rows end up as one entry, because the map below is keyed by
                // id.
                new MembRangeItem("bcm_entitymembertree", org.getLong("id"), org.getString("number"), range, false,
                        service.getModelId()).matchItems(item -> ids.add(item.id));
            } else {
                ids.add(org.getLong("id"));
            }
        }
        Map<Long, DynamicObject> orgs = new LinkedHashMap<>();
        // Organisations come in the order the load returns them, with only the fields the names
        // and currency need.
        for (DynamicObject org : BusinessDataServiceHelper.load("bcm_entitymembertree", "id,number,name,simplename,currency",
                new QFilter("id", "in", ids).toArray())) {
            // Organisations the caller left out are dropped here, so they get no file or sheet.
            if (!service.getUnExportOrgs().contains(org.getLong("id"))) {
                orgs.put(org.getLong("id"), org);
            }
        }
        return orgs;
    }

    private DynamicObject findReport(ReportMultiExportService service, FYPeriodPair pair, DynamicObject org, TemplateModel template) {
        // Matches the model, organisation, template, scenario, year and period exactly; a null
        // scenario view throws NullPointerException here.
        QFilter filter = new QFilter("model", "=", service.getModelId()).and("entity", "=", org.getLong("id"))
                .and("template", "=", template.getId()).and("scenario", "=", service.getScene_view().getLong("id"))
                .and("year", "=", pair.getFy().getLong("id")).and("period", "=", pair.getPeriod().getLong("id"));
        // An empty status list means reports in any status count.
        if (!service.getReportStatus().isEmpty()) {
            filter.and("reportstatus", "in", service.getReportStatus());
        }
        DynamicObject[] reports = BusinessDataServiceHelper.load("bcm_reportentity", "id,spreadjson,data,reportstatus", filter.toArray());
        // With several matches the first loaded one is used; with none, null.
        return reports.length == 0 ? null : reports[0];
    }

    /** The sheet of the template for the organisation: its spread (the report's, else the template's) with the cube's values; null without a spread. */
    private SheetInfo buildSheet(ReportMultiExportService service, FYPeriodPair pair, DynamicObject org, TemplateModel template,
            DynamicObject report, String fileName) {
        // The report's own spread wins, then the template's report spread, then its plain spread.
        String spreadJson = firstNotEmpty(report == null ? null : report.getString("spreadjson"), template.getRptSpreadJson(), template.getSpreadJson());
        if (spreadJson == null) {
            return null;
        }
        // Same priority for the data. When there is no data, the sheet keeps the template name, no
        // values and a size of 0 by 0.
        String data = firstNotEmpty(report == null ? null : report.getString("data"), template.getRptData(), template.getData());
        // a sheet is named by its template, in a file of type "1" by its organisation
        String realName = applyRule(service.getSheetruleStr(), "1".equals(service.getExcelfiletype()) ? "orgnumber" : "reportname", null, service, pair, org, template);
        List<Map<String, Object>> values = new ArrayList<>();
        String sheetName = template.getName();
        int maxRow = 0;
        int maxCol = 0;
        if (data != null) {
            SpreadManager sm = JsonSerializerUtil.toSpreadManager(data);
            // Example: "P#A" sets process P and audit trail A; any other number of "#" parts sets
            // neither.
            String[] process = StringUtils.isEmpty(service.getRptType()) ? new String[0] : service.getRptType().split("#");
            Map<String, String> members = new LinkedHashMap<>();
            members.put(PresetConstant.ENTITY_DIM, org.getString("number"));
            members.put(PresetConstant.FY_DIM, pair.getFy().getString("number"));
            members.put(PresetConstant.PERIOD_DIM, pair.getPeriod().getString("number"));
            members.put(PresetConstant.SCENE_DIM, service.getScene_view().getString("number"));
            DynamicObject currency = service.getCyObj_view();
            // With the currency "EC", the organisation's own currency is used when it has one;
            // otherwise the chosen currency's number is used as it is.
            if (currency != null) {
                members.put(PresetConstant.CURRENCY_DIM, "EC".equals(currency.getString("number")) && org.getDynamicObject("currency") != null
                        ? org.getDynamicObject("currency").getString("number") : currency.getString("number"));
            }
            if (process.length == 2) {
                members.put(PresetConstant.PROCESS_DIM, process[0]);
                members.put(PresetConstant.AUDITTRIAL_DIM, process[1]);
            }
            // setMember reads the filter's domains, so a spread stored without a filter gets the
            // template's filter first.
            if (sm.getFilter() == null) {
                sm.setFilter(templateFilter(template));
            }
            members.forEach((dim, member) -> {
                if (MemberReader.isExistDimension(service.getModelId(), dim)) { // only dimensions the model has
                    setMember(sm, dim, member);
                }
            });
            // With no cube set, the model's number is used instead.
            String cube = StringUtils.isNotEmpty(service.getCube()) ? service.getCube() : MemberReader.findModelNumberById(service.getModelId());
            // Recomputes the cell values for the members just set.
            new ReportDataRefleshService().reflesh(sm, cube, null, null);
            // Only the book's first sheet is read.
            Sheet sheet = sm.getBook().getSheet(0);
            values = sheet.createClientValuesConfig();
            sheetName = sheet.getSheetName();
            maxRow = sheet.getMaxRowCount();
            maxCol = sheet.getMaxColumnCount();
        }
        // Decompresses the stored spread JSON, gzips it and Base64-encodes it; this happens
        // whether or not there was data.
        String json = Base64.getEncoder().encodeToString(GZIPUtils.compress(JsonSerializerUtil.uncompress(spreadJson)));
        // The second list of the value pair is always empty here.
        return new SheetInfo(fileName, sheetName, realName, maxRow, maxCol, json, Pair.onePair(values, new ArrayList<>()));
    }

    /** A spread stored without its filter view takes the template's: its view point members and each page dimension's first. */
    private static FilterView templateFilter(TemplateModel template) {
        ViewPointDimDomain view = new ViewPointDimDomain();
        PageDimDomain page = new PageDimDomain();
        for (ViewPointDimensionEntry v : template.getViewPointDimensionEntries()) {
            IDimension dim = ObjectConvertUtils.toIDimension(v.getDimension());
            dim.addMember(ObjectConvertUtils.toDimMember(v.getMember(), dim));
            view.addDimension(dim);
        }
        for (PageDimensionEntry p : template.getPageDimensionEntries()) {
            IDimension dim = ObjectConvertUtils.toIDimension(p.getDimension());
            // A page dimension with no members is still added, without a member.
            if (!p.getMembers().isEmpty()) {
                dim.addMember(ObjectConvertUtils.toDimMember(p.getMembers().get(0), dim));
            }
            page.addDimension(dim);
        }
        // The filter domain is left empty.
        return new FilterView(view, page, new FilterDimDomain());
    }

    /** Puts the member on the dimension in the spread's page (where the template has it there) or view point. */
    private static void setMember(SpreadManager sm, String dimNumber, String memberNumber) {
        // The number serves as number, name and third argument alike, for both dimension and
        // member.
        Dimension dim = new Dimension(dimNumber, dimNumber, dimNumber);
        dim.addMember(new DimMember(memberNumber, memberNumber, memberNumber, dim));
        // Example: a year dimension on the page is set there; a dimension on neither the page nor
        // the view point is added to the view point.
        Domain domain = sm.getFilter().getPageDomain().containsDimension(dimNumber) ? sm.getFilter().getPageDomain()
                : sm.getFilter().getViewPointDomain();
        // Replacing keeps a single entry per dimension.
        if (domain.containsDimension(dimNumber)) {
            domain.replaceDimension(dim);
        } else {
            domain.addDimension(dim);
        }
    }

    /** The name a file or sheet rule gives (rule codes, ExportFileRuleEnum, joined by the separator; other parts kept as written). */
    private static String applyRule(String rule, String defaultRule, String separator, ReportMultiExportService service,
            FYPeriodPair pair, DynamicObject org, TemplateModel template) {
        // An empty rule falls back to the default.
        String text = StringUtils.isEmpty(rule) ? defaultRule : rule;
        // String.split takes a regular expression and drops trailing empty parts, so "a_b_" gives
        // two parts and is rejoined as "a_b". A null separator keeps the whole rule as one part,
        // as for sheet names.
        List<String> parts = separator == null ? Collections.singletonList(text) : java.util.Arrays.asList(text.split(separator));
        return parts.stream().map(part -> {
            String name = part;
            for (ExportFileRuleEnum code : ExportFileRuleEnum.values()) {
                String value = ruleValue(code, service, pair, org, template);
                // A code whose value is null stays as written; every occurrence of a code with a
                // value is replaced.
                if (value != null && name.contains(code.getCode())) {
                    name = name.replace(code.getCode(), value);
                }
            }
            return name;
        }).collect(Collectors.joining(separator == null ? "" : separator));
    }

    private static String ruleValue(ExportFileRuleEnum code, ReportMultiExportService service, FYPeriodPair pair, DynamicObject org,
            TemplateModel template) {
        switch (code) {
            case REPORT_NUMBER:
                // File names without type "1" pass no template, so these codes stay as written.
                return template == null ? null : template.getNumber();
            case REPORT_NAME:
                return template == null ? null : template.getName();
            case ORG_NUMBER:
                return org.getString("number");
            case ORG_NAME:
                return org.getString("name");
            case ORG_SIMPLENAME:
                return org.getString("simplename");
            case YEAR_NUMBER:
                return pair.getFy().getString("number");
            case YEAR_NAME:
                return pair.getFy().getString("name");
            case PERIOD_NUMBER:
                return pair.getPeriod().getString("number");
            case PERIOD_NAME:
                return pair.getPeriod().getString("name");
            case CURRENCY_NUMBER:
                // With no currency view, both currency codes stay as written.
                return service.getCyObj_view() == null ? null : service.getCyObj_view().getString("number");
            case CURRENCY_NAME:
                return service.getCyObj_view() == null ? null : service.getCyObj_view().getString("name");
            case ENTERPRISECODE:
            case REPORTTYPECODE:
            case COMPANY_NAME:
                // Looked up by organisation number and then by the code's text; an organisation
                // without a mapping leaves the code as written.
                Map<String, String> mapped = service.jqOrgMappingsingleMap.get(org.getString("number"));
                return mapped == null ? null : mapped.get(code.getCode());
            // Codes not listed here also stay as written.
            default:
                return null;
        }
    }

    private static String firstNotEmpty(String... texts) {
        for (String text : texts) {
            if (StringUtils.isNotEmpty(text)) {
                return text;
            }
        }
        // Null when every text is null or empty, which buildSheet reads as no spread or no data.
        return null;
    }
}
