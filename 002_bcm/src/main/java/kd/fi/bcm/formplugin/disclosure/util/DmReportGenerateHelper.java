/*
 * Generates disclosure report Word documents from chapter templates. For each chapter that has a
 * stored document URL, getPreviewUrl makes a new preview file through WebOfficeUtil.
 * getPreviewFile then renders the chapter's entry keys into the template with poi-tl and writes
 * the rendered bytes to that preview. The report-level methods collect the chapters' preview URLs
 * and names, save the chapters to persist previewurl, pass both lists to MergeDocUtils.mergePoiDoc
 * and store the merged URL in the report's docurl. The preview variants first build and save a
 * temporary fidm_report from serialized dimension selections, and delete it if generation throws.
 */
package kd.fi.bcm.formplugin.disclosure.util;

import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.config.ConfigureBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.disclosure.MyReportStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 披露报告使用的生成报告封装类
 */
public class DmReportGenerateHelper {
    /**
     * Shared by every static method here; generation failures are logged through it before being
     * rethrown or returned.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DmReportGenerateHelper.class);
    // 披露模型
    private static final String MODEL = "model";
    // 披露报告名称
    private static final String NAME = "name";
    // 披露报告状态
    private static final String STATUES = "status";
    // 是否处于编辑状态（插入图片和表格）
    private static final String IS_EDIT = "isedit";
    //是否处于预览态
    private static final String IS_PREVIEW="ispreview";
    // 模板
    private static final String TEMPLATE = "template";
    //是否归档,
    private static final String IS_ARCHIVED = "isarchived";
    // 模型类型
    private static final String MODEL_TYPE = "modeltype";
    // bcm模型维度成员代码
    // 主体
    private static final String BCM_ENTITY = "bcmentity";
    // 编辑者
    private static final String MODIFIER = "modifier";
    // epm模型维度成员代码
    // 主体
    private static final String EPM_ENTITY = "epmentity";
    // 年度
    private static final String BCM_FY = "year";
    // 预算期间
    private static final String EPM_PERIOD = "budgetperiod";
    // 会计期间
    private static final String BCM_PERIOD = "period";
    // 版本
    private static final String VERSION = "version";
    // 场景
    private static final String SCENARIO = "scenario";
    //数据类型
    private static final String DATA_TYPE = "datatype";

    /**
     * 报告字段
     */
    private static final String REPORT = "report";
    /**
     * 维度字段
     */
    private static final String DIMENSION_ID = "dimid";
    /**
     * Field of fidm_report_dim that saveReportDim fills with the selected member's id.
     */
    private static final String MEMBER_ID = "dimmemberid";
    /**
     * Field of fidm_report_dim that saveReportDim fills with bcm_dimension or epm_dimension,
     * depending on the model type.
     */
    private static final String DIM_TYPE = "dimtype";

    /**
     * Chapters loaded with this list are read for id, name, url and previewurl in getPreviewUrl,
     * and for entryentity.key and entryentity.module.type in getPreviewFile.
     */
    private static final String SelectFielsString="id,number,url,name,previewurl,entryentity.key,entryentity.module,entryentity.module.type,entryentity.module.number,entryentity.module.name,entryentity.module.properties";
    /**
     * Dimension keys that saveReportDim never writes to fidm_report_dim; "entity" stands for both
     * bcmentity and epmentity.
     */
    private static Set<String> COMMON_DIM = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("entity", "year", "period", "budgetperiod", "version", "scenario", "datatype")));

    /**
     * 批量生成按章节合并的披露报告
     * @param reportIds 报告Id数组
     * @param modelId 模型Id
     * @return Url
     */
    public static String generateBatchReportByChapter(List<Long> reportIds, Long modelId){
        // An empty list returns null, while a failure later on raises a business exception.
        if (reportIds.isEmpty()){
            return null;
        }
        // Overwritten for each merged report, so the caller receives the URL of the last report in
        // the loop.
        String docUrl = "";
        // Loads every report in one call; all loops below walk this same collection, so they share
        // its order.
        Collection<DynamicObject> reports = BusinessDataServiceHelper.loadFromCache(reportIds.toArray(),"fidm_report").values();

        //获得报告和章节的map
        Map<String, List<Long>> rptIdAndChapterIds = new HashMap<>(reports.size());
        //记录所有报告的章节id
        List<Long> chapterids = new ArrayList<>(12);
        //报告实体类型
        DynamicObjectType objectType=null;
        // First pass: records each report's chapter ids under its id string and gathers all ids,
        // so one chapter query serves every report. objectType ends up as the last report's type
        // and is used for the batch save.
        for (DynamicObject report : reports) {
            objectType=report.getDynamicObjectType();
            DynamicObjectCollection entryentitys = report.getDynamicObjectCollection("entryentity");
            // Reads the chapter id of each entry row; an id used by several reports is added to
            // chapterids more than once, which the in filter tolerates.
            List<Long> chapterIds = entryentitys.stream().map(x -> x.getLong("chapter.id")).collect(Collectors.toList());
            rptIdAndChapterIds.put(report.getString("id"), chapterIds);
            chapterids.addAll(chapterIds);
        }
        //加载章节
        QFBuilder qf = new QFBuilder(MODEL, "=", modelId);
        qf.add(new QFilter("id", "in", chapterids));
        // One query for all chapters of the model, ordered by sequence, so the per-report lists
        // built below are in sequence order rather than entry-row order.
        DynamicObject[] loads = BusinessDataServiceHelper.load("fidm_chapter", SelectFielsString, qf.toArray(), "sequence");
        List<DynamicObject> dyLoads = Arrays.asList(loads);
        Map<String, List<DynamicObject>> reportChapters = new HashMap<>(reports.size());
        for (DynamicObject report : reports) {
            List<Long> ids = rptIdAndChapterIds.get(report.getString("id"));
            // A chapter used by two reports is the same DynamicObject in both lists, so it keeps
            // the previewurl set by the last report that processes it.
            List<DynamicObject> dynamicObjects = dyLoads.stream().filter(v -> ids.contains(v.getLong("id"))).collect(Collectors.toList());
            reportChapters.put(report.getString("id"), dynamicObjects);
        }
        // urls and names are filled together per report, so index i in one always matches
        // index i in the other.
        Map<String, List<String>> reportUrls = new HashMap<>(reports.size());
        // Keyed by report id like reportUrls.
        Map<String, List<String>> reportNames = new HashMap<>(reports.size());
        for (DynamicObject report : reports) {
            List<String> urls = new ArrayList<>();
            List<String> names = new ArrayList<>();
            reportUrls.put(report.getString("id"), urls);
            reportNames.put(report.getString("id"), names);
            List<DynamicObject> currloads=reportChapters.get(report.getString("id"));
            for (DynamicObject load : currloads) {
                // Renders this report's values into a new preview copy and writes its address into
                // load's previewurl. When the chapter has no url, previewurl keeps its loaded
                // value, and the check below decides on that.
                getPreviewUrl(report, load);
                if(StringUtils.isNotEmpty(load.getString("previewurl"))) {
                    urls.add(load.getString("previewurl"));
                    names.add(load.getString("name"));
                }
            }
        }
        // A failed save or merge is logged and rethrown as a business exception.
        try{
            //保存章节
            SaveServiceHelper.save(loads);
            // The chapters are saved first, so their preview URLs are stored before each report's
            // ordered URL and name lists are merged into one document.
            for (DynamicObject report : reports) {
                docUrl = MergeDocUtils.mergePoiDoc(reportUrls.get(report.getString("id")), reportNames.get(report.getString("id")), report.getString("id"), report.getString("name"));
                report.set("docurl", docUrl);
            }
            // Guards the batch save when the cache returned no reports, which would leave
            // objectType null.
            if (!reports.isEmpty()) {
                SaveServiceHelper.save(objectType, reports.toArray(new DynamicObject[0]));
            }
        }catch (Exception exception){
            logger.error(exception);
            // The ErrorCode carries an empty code and the original message.
            throw new KDBizException(exception, new ErrorCode("", exception.getMessage()));
        }
        // Returns an empty string when no report was processed.
        return docUrl;
    }


    /**
     * 生成按章节合并的披露报告
     *
     * @param reportId 报告Id
     * @return Url
     */
    public static String generateReportByChapter(Long reportId) {
        // A null id returns null, not the empty string the other paths return.
        if (Objects.isNull(reportId)) {
            return null;
        }
        // Returned as-is if the merge throws.
        String docUrl = "";
        // Loads the full report, including the entryentity rows that name its chapters.
        DynamicObject rpt = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        DynamicObjectCollection entryentitys = rpt.getDynamicObjectCollection("entryentity");
        List<Long> chapterids = entryentitys.stream().map(x -> x.getLong("chapter.id")).collect(Collectors.toList());
        // The report's own model restricts the chapter query, so chapters of another model are
        // excluded.
        Long modelId = rpt.getLong("model.id");
        QFBuilder qf = new QFBuilder(MODEL, "=", modelId);
        qf.add(new QFilter("id", "in", chapterids));
        // Ordered by sequence, which sets the order of the merged document.
        DynamicObject[] loads = BusinessDataServiceHelper.load("fidm_chapter", SelectFielsString, qf.toArray(), "sequence");
        List<String> urls = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (DynamicObject load : loads) {
            getPreviewUrl(rpt, load);
            if(StringUtils.isNotEmpty(load.getString("previewurl"))) {
                urls.add(load.getString("previewurl"));
                names.add(load.getString("name"));
            }
        }
        // This save runs outside the try, so a failure here reaches the caller, whereas a merge
        // failure below is only logged.
        SaveServiceHelper.save(loads);
        try{
            // Merges after the chapter save, using the same index-aligned URL and name lists.
            docUrl = MergeDocUtils.mergePoiDoc(urls, names, rpt.getString("id"), rpt.getString("name"));
            rpt.set("docurl", docUrl);
            SaveServiceHelper.save(new DynamicObject[]{rpt});
        }catch (Exception exception){
            // After logging, the method returns docUrl, which is still empty if the merge itself
            // failed.
            logger.error(ResManager.loadKDString("按章节合并生成报告异常。", "ReportEditPlgin_14", "fi-bcm-formplugin"), exception);
        }
        return docUrl;
    }

    /**
     * 按模板生成报告
     *
     * @param report 报告
     * @return Url
     */
    public static String generateReport(DynamicObject report) {
        // Stays empty if the merge throws.
        String docUrl = "";
        // The template and model ids select every chapter of that template in the model, not the
        // report's entry rows.
        Long templateId = report.getLong("template");
        Long modelId = report.getLong("model");
        QFBuilder qf = new QFBuilder(MODEL, "=", modelId);
        qf.and(TEMPLATE, "=", templateId);
        // Ordered by sequence, like the other loaders.
        DynamicObject[] loads = BusinessDataServiceHelper.load("fidm_chapter", SelectFielsString, qf.toArray(), "sequence");
        List<String> urls = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // A chapter without a usable preview URL is left out of both lists, so they stay aligned.
        for (DynamicObject load : loads) {
            getPreviewUrl(report, load);
            if(StringUtils.isNotEmpty(load.getString("previewurl"))) {
                urls.add(load.getString("previewurl"));
                names.add(load.getString("name"));
            }
        }
        // Persists the previewurl values set by getPreviewUrl before merging.
        SaveServiceHelper.save(loads);
        try{
            // The merged file is named from the report's id and name.
            docUrl = MergeDocUtils.mergePoiDoc(urls, names, report.getString("id"), report.getString("name"));
            report.set("docurl", docUrl);
            SaveServiceHelper.save(new DynamicObject[]{report});
        }catch (Exception exception){
            // The failure is only logged, so the caller receives the empty string, or the merged
            // URL if only the report save failed.
            logger.error(exception);
        }

        return docUrl;
    }

    /**
     * 生成单个章节的报告
     *
     * @param report 报告
     * @param chapterId 章节Id
     * @return Url
     */
    public static String generateReport(DynamicObject report, long chapterId) {
        // Unused; the method returns the chapter's previewurl instead.
        String docUrl = "";

        // Loads the chapter by id alone, without checking its model or template.
        DynamicObject load = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter", SelectFielsString);
        getPreviewUrl(report, load);
        // Saves the chapter so its new previewurl is stored; for a chapter without a url the
        // stored previous value is returned.
        SaveServiceHelper.save(new DynamicObject[]{load});
        return load.getString("previewurl");

    }

    /**
     * 生成单个章节的预览报告
     *
     * @return Url
     */
    public static String generateReportOfChapter(Long modelId, Long templateId, String dimF7Serial, String modelType, Map<String, DynamicObject> keyValue, long chapterId) {
        // Returned unchanged when no dimension was selected.
        String url = "";
        // A new fidm_report used as a carrier for the selected dimension members. It is flagged as
        // a preview, unsubmitted and unarchived, and named preview-chapter.
        DynamicObject templateReport = BusinessDataServiceHelper.newDynamicObject("fidm_report");
        templateReport.set(MODEL, modelId);
        templateReport.set(NAME, "preview-chapter");
        templateReport.set(STATUES, MyReportStatusEnum.UNCOMMIT.value);
        templateReport.set(IS_EDIT, "0");
        templateReport.set(TEMPLATE, templateId);
        templateReport.set(MODIFIER, LongUtil.toLong(RequestContext.get().getUserId()));
        templateReport.set(IS_ARCHIVED, MyReportStatusEnum.UNARCHIVE.value);
        templateReport.set(IS_PREVIEW,Boolean.TRUE);

        // Maps each dimension key to a dimension id. keyValue must hold a member for every key
        // here, because each loop reads its id.
        Map<String, Long> dimF7Map = SerializationUtils.fromJsonString(dimF7Serial, Map.class);
        // An empty selection returns "" before anything is saved.
        if (dimF7Map.size() == 0) {
            return url;
        } else {
            String paramName = "";
            String paramNumber = "";
            for (Map.Entry<String, Long> F7 : dimF7Map.entrySet()) {
                long memberId = keyValue.get(F7.getKey()).getLong("id");
                // Model type "1" fills the bcm fields and "2" the epm fields. For any other value
                // no dimension field or param text is set, but the report is still saved.
                if ("1".equals(modelType)) {
                    if ("entity".equals(F7.getKey())) {
                        templateReport.set(BCM_ENTITY, memberId);
                    } else if (BCM_FY.equals(F7.getKey())) {
                        templateReport.set(BCM_FY, memberId);
                    } else if (BCM_PERIOD.equals(F7.getKey())) {
                        templateReport.set(BCM_PERIOD, memberId);
                    } else if (SCENARIO.equals(F7.getKey())) {
                        templateReport.set(SCENARIO, memberId);
                    } else {
                        // Keys without a dedicated report field become "dimName.memberName;" text.
                        // For a bcm model this includes version and datatype, which saveReportDim
                        // still skips as common dimensions.
                        String dimName = keyValue.get(F7.getKey()).getDynamicObject("dimension").getString("name");
                        String memberName = keyValue.get(F7.getKey()).getString("name");
                        paramName = paramName + dimName + "." + memberName + ";";
                        String dimNumber = keyValue.get(F7.getKey()).getDynamicObject("dimension").getString("number");
                        String memberNumber = keyValue.get(F7.getKey()).getString("number");
                        paramNumber = paramNumber + dimNumber + "." + memberNumber + ";";
                    }
                } else if ("2".equals(modelType)) {
                    if ("entity".equals(F7.getKey())) {
                        templateReport.set(EPM_ENTITY, memberId);
                    } else if (EPM_PERIOD.equals(F7.getKey())) {
                        templateReport.set(EPM_PERIOD, memberId);
                    } else if (VERSION.equals(F7.getKey())) {
                        templateReport.set(VERSION, memberId);
                    } else if (DATA_TYPE.equals(F7.getKey())) {
                        templateReport.set(DATA_TYPE, memberId);
                    } else {
                        // Same text building as the bcm branch; for an epm model, year, period and
                        // scenario land here.
                        String dimName = keyValue.get(F7.getKey()).getDynamicObject("dimension").getString("name");
                        String memberName = keyValue.get(F7.getKey()).getString("name");
                        paramName = paramName + dimName + "." + memberName + ";";
                        String dimNumber = keyValue.get(F7.getKey()).getDynamicObject("dimension").getString("number");
                        String memberNumber = keyValue.get(F7.getKey()).getString("number");
                        paramNumber = paramNumber + dimNumber + "." + memberNumber + ";";
                    }
                }
            }
            // Drops the trailing semicolon, e.g. "D.a;E.b;" becomes "D.a;E.b"; an empty string is
            // left alone.
            if (paramName.length() != 0) {
                paramName = paramName.substring(0, paramName.length() - 1);
            }
            if (paramNumber.length() != 0) {
                paramNumber = paramNumber.substring(0, paramNumber.length() - 1);
            }
            // 设置维度成员描述
            templateReport.set("param", new LocaleString(paramName));
            // 设置维度成员代码
            templateReport.set("paramnumber", paramNumber);
            // Saved before saveReportDim, which reads this report's id to link the dimension rows.
            Object[] save = SaveServiceHelper.save(new DynamicObject[]{templateReport});

            // Writes the non-common dimension members to fidm_report_dim before rendering.
            saveReportDim(modelType, keyValue, templateReport, dimF7Map);
            try {
                // Renders only the given chapter, using the saved report's members.
                url = generateReport((DynamicObject) save[0], chapterId);
            } catch (Exception e) {
                logger.error(e);
                // On failure the temporary preview report is deleted by its primary key, and the
                // error is rethrown as a business exception.
                DeleteServiceHelper.delete(templateReport.getDataEntityType(), new Object[]{templateReport.getPkValue()});
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }


        }
        // On success the preview report stays saved, and the chapter's preview URL is returned.
        return url;
    }


    /**
     * 按模板生成预览报告
     *
     * @return Url
     */
    public static String generateReport(Long modelId, Long templateId, String dimF7Serial, String modelType, Map<String, DynamicObject> keyValue) {

        // Follows the same steps as generateReportOfChapter, but names the report preview-template
        // and renders every chapter of the template.
        String url = "";
        DynamicObject templateReport = BusinessDataServiceHelper.newDynamicObject("fidm_report");
        templateReport.set(MODEL, modelId);
        templateReport.set(NAME, "preview-template");
        templateReport.set(STATUES, MyReportStatusEnum.UNCOMMIT.value);
        templateReport.set(IS_EDIT, "0");
        templateReport.set(TEMPLATE, templateId);
        templateReport.set(MODIFIER, LongUtil.toLong(RequestContext.get().getUserId()));
        templateReport.set(IS_ARCHIVED, MyReportStatusEnum.UNARCHIVE.value);
        templateReport.set(IS_PREVIEW,Boolean.TRUE);

        // Same dimension-key-to-id map; an empty map returns "" without saving.
        Map<String, Long> dimF7Map = SerializationUtils.fromJsonString(dimF7Serial, Map.class);
        if (dimF7Map.size() == 0) {
            return url;
        } else {
            String paramName = "";
            String paramNumber = "";
            for (Map.Entry<String, Long> F7 : dimF7Map.entrySet()) {
                long memberId = keyValue.get(F7.getKey()).getLong("id");
                if ("1".equals(modelType)) {
                    if ("entity".equals(F7.getKey())) {
                        templateReport.set(BCM_ENTITY, memberId);
                    } else if (BCM_FY.equals(F7.getKey())) {
                        templateReport.set(BCM_FY, memberId);
                    } else if (BCM_PERIOD.equals(F7.getKey())) {
                        templateReport.set(BCM_PERIOD, memberId);
                    } else if (SCENARIO.equals(F7.getKey())) {
                        templateReport.set(SCENARIO, memberId);
                    } else {
                        String dimName = keyValue.get(F7.getKey()).getDynamicObject("dimension").getString("name");
                        String memberName = keyValue.get(F7.getKey()).getString("name");
                        paramName = paramName + dimName + "." + memberName + ";";
                        String dimNumber = keyValue.get(F7.getKey()).getDynamicObject("dimension").getString("number");
                        String memberNumber = keyValue.get(F7.getKey()).getString("number");
                        paramNumber = paramNumber + dimNumber + "." + memberNumber + ";";
                    }
                } else if ("2".equals(modelType)) {
                    if ("entity".equals(F7.getKey())) {
                        templateReport.set(EPM_ENTITY, memberId);
                    } else if (EPM_PERIOD.equals(F7.getKey())) {
                        templateReport.set(EPM_PERIOD, memberId);
                    } else if (VERSION.equals(F7.getKey())) {
                        templateReport.set(VERSION, memberId);
                    }else if (DATA_TYPE.equals(F7.getKey())) {
                        templateReport.set(DATA_TYPE, memberId);
                    }else {
                        String dimName = keyValue.get(F7.getKey()).getDynamicObject("dimension").getString("name");
                        String memberName = keyValue.get(F7.getKey()).getString("name");
                        paramName = paramName + dimName + "." + memberName + ";";
                        String dimNumber = keyValue.get(F7.getKey()).getDynamicObject("dimension").getString("number");
                        String memberNumber = keyValue.get(F7.getKey()).getString("number");
                        paramNumber = paramNumber + dimNumber + "." + memberNumber + ";";
                    }
                }
            }
            if (paramName.length() != 0) {
                paramName = paramName.substring(0, paramName.length() - 1);
            }
            if (paramNumber.length() != 0) {
                paramNumber = paramNumber.substring(0, paramNumber.length() - 1);
            }
            // 设置维度成员描述
            templateReport.set("param", new LocaleString(paramName));
            // 设置维度成员代码
            templateReport.set("paramnumber", paramNumber);
            Object[] save = SaveServiceHelper.save(new DynamicObject[]{templateReport});

            saveReportDim(modelType, keyValue, templateReport, dimF7Map);
            try {
                // Renders and merges all template chapters through the report-level
                // generateReport, which logs its own merge failures instead of throwing.
                url = generateReport((DynamicObject) save[0]);
            } catch (Exception e) {
                logger.error(e);
                DeleteServiceHelper.delete(templateReport.getDataEntityType(), new Object[]{templateReport.getPkValue()});
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }


        }
        return url;
    }

    /**
     * Adds one fidm_report_dim row for each selected dimension outside COMMON_DIM, linking the
     * report, the dimension id from the JSON map and the member id.
     */
    private static void saveReportDim(String modelType, Map<String, DynamicObject> keyValue, DynamicObject templateReport, Map<String, Long> dimF7Map) {
        List<DynamicObject> reportDims = new ArrayList<>(dimF7Map.size());
        for (Map.Entry<String, Long> F7 : dimF7Map.entrySet()) {
            // Reads the id even for common keys, so keyValue must also hold those.
            long memberId = keyValue.get(F7.getKey()).getLong("id");
            if (!COMMON_DIM.contains(F7.getKey())) {
                //公用维度以外的维度,要插入的维度幅表
                DynamicObject reportDim = BusinessDataServiceHelper.newDynamicObject("fidm_report_dim");
                reportDim.set(REPORT, templateReport.getLong("id"));
                reportDim.set(DIMENSION_ID, F7.getValue());
                reportDim.set(MEMBER_ID, memberId);
                // Any model type other than "1" or "2" leaves dimtype unset.
                if ("1".equals(modelType)) {
                    reportDim.set(DIM_TYPE, "bcm_dimension");
                } else if ("2".equals(modelType)) {
                    reportDim.set(DIM_TYPE, "epm_dimension");
                }
                reportDims.add(reportDim);
            }
        }
        // Skips the save when every selected dimension is common.
        if (reportDims.size() != 0) {
            SaveServiceHelper.save(reportDims.toArray(new DynamicObject[reportDims.size()]));
        }
    }

    /**
     * 获取预览文件地址
     */
    public static String getPreviewUrl(DynamicObject report, DynamicObject chapter) {
        // Stays empty when the chapter has no source document.
        String url = "";
        String previewUrl = "";

        String docUrl = chapter.getString("url");
        String docName = chapter.getString(NAME);
        // A chapter without a url gets no preview; its previewurl is left untouched and "" is
        // returned.
        if (!StringUtils.isEmpty(docUrl)) {
            // Tags the new file with the app, the preview form and the chapter's id.
            Map<String, Object> filePathDataMap = new HashMap<>(4);
            filePathDataMap.put("appId", "fidm");
            filePathDataMap.put("formId", "fidm_docpreview");
            filePathDataMap.put("pkId", chapter.getLong("id"));
            // Passes the empty previewUrl and the name docName + "preview", and takes the url
            // entry of the returned map as the preview address.
            Map<String, String> uploaDataMap = WebOfficeUtil.saveAsNew(docUrl, previewUrl, docName + "preview", filePathDataMap);
            url = uploaDataMap.get("url");
            // Set on the chapter only; the caller's save makes it persistent.
            chapter.set("previewurl", url);
            // Overwrites the new preview with the template rendered for this report.
            getPreviewFile(report, docUrl, url, docName, chapter);
        }
        return url;
    }

    public static void getPreviewFile(DynamicObject report, String fileUrl, String fileUrlImpl, String fileName, DynamicObject chapter) {
        // Each entry row carries a placeholder key and a module whose type drives the binding.
        DynamicObjectCollection getSelected = chapter.getDynamicObjectCollection("entryentity");
        // The source template stream and the output buffer are both closed by try-with-resources.
        try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl)) {
            try(ByteArrayOutputStream outputStream = new ByteArrayOutputStream();){
                // The builder gathers render settings and args gathers placeholder values;
                // WordBindUtils fills both, row by row.
                ConfigureBuilder builder = Configure.builder();
                Map<String, Object> args = new HashMap<>(12);
                for (DynamicObject dy : getSelected) {
                    String type = dy.getString("module.type");
                    String value = dy.getString("key");
                    // A row without a module type stops rendering and asks the user to regenerate,
                    // since the template has changed.
                    if (StringUtils.isEmpty(type)){
                        throw new KDBizException(new ErrorCode("", ResManager.loadKDString("模板有更新，请重新生成报告。", "DmReportGenerateHelper_1", "fi-bcm-formplugin")));
                    }
                    WordBindUtils.wordBind(report, builder, value, type, args, dy);
                }
                // Compiles the source document with the built configuration and renders the
                // collected values.
                XWPFTemplate compile = XWPFTemplate.compile(inputStream, builder.build()).render(args);
                // Writes the rendered document into the buffer and closes the template.
                compile.writeAndClose(outputStream);
                byte[] outputStreamByte = outputStream.toByteArray();
                // The rendered bytes are saved to the preview address under the name fileName +
                // "preview".
                InputStream finalInputStream = new ByteArrayInputStream(outputStreamByte);
                WebOfficeUtil.saveAsNew(fileUrlImpl, fileName + "preview", finalInputStream);
            }
        }catch(KDBizException bizException){
            // Business exceptions pass through unchanged, so their user message is kept; I/O
            // failures are wrapped in a runtime exception with a load-failure message.
            throw bizException;
        }catch (IOException e) {
            throw new RuntimeException(ResManager.loadKDString("加载预览文件失败。", "DmReportGenerateHelper_0", "fi-bcm-formplugin"), e);
        }
    }

}
