/*
 * Reads, copies and removes the chapters that belong to disclosure reports. A report's
 * "entryentity" rows link chapters and carry an ischeck status. getReportChapterTreeList and
 * getCurrReportChapterStatus read those rows to build a flat node list for a tab, or a map of
 * chapter id to status. batchCopyReportChapter clones a template's enabled chapters into each
 * report, copying each chapter's document and modules, then saves modules, chapters and reports in
 * one transaction. delChapterModule deletes a report's chapters together with their modules.
 */
package kd.fi.bcm.formplugin.disclosure.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;

import org.apache.commons.collections4.CollectionUtils;

public class ReportChapterHelper {

    private static final String MODEL = "model";

    /**
     * Tab keys understood by getReportChapterTreeList.
     */
    private static final String ctl_tab_chapter_all = "chapter_all";
    private static final String ctl_tab_chapter_draft = "chapter_draft";
    private static final String ctl_tab_chapter_finalize = "chapter_finalize";

    public static List<Map<String, String>> getReportChapterTreeList(Long reportId, String tabType){
        DynamicObject rpt = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        DynamicObjectCollection entryentitys = rpt.getDynamicObjectCollection("entryentity");
        List<Long> chapterIds = new ArrayList<>(entryentitys.size());
        // For the draft tab only rows whose ischeck string is "false" count, and for the finalize
        // tab only "true". An unrecognized tab leaves the id list empty, so the query returns no
        // nodes.
        if (Objects.equals(ctl_tab_chapter_all, tabType)){
            chapterIds = entryentitys.stream().map(x -> x.getLong("chapter.id")).collect(Collectors.toList());
        } else if (Objects.equals(ctl_tab_chapter_draft, tabType)){
            chapterIds = entryentitys.stream().filter(v -> "false".equals(v.getString("ischeck"))).map(x -> x.getLong("chapter.id")).collect(Collectors.toList());
        } else if (Objects.equals(ctl_tab_chapter_finalize, tabType)){
            chapterIds = entryentitys.stream().filter(v -> "true".equals(v.getString("ischeck"))).map(x -> x.getLong("chapter.id")).collect(Collectors.toList());
        }
        QFilter filter = new QFilter("id", "in", chapterIds);
        // Nodes follow chapter sequence, not the order of the report's entry rows.
        DynamicObjectCollection chapterlist = QueryServiceHelper.query("fidm_chapter", "id,number,name,sequence,url", new QFilter[]{filter}, "sequence asc");
        List<Map<String, String>> treeList = new ArrayList<>(chapterlist.size());
        // index numbers nodes 1, 2, 3 in query order. A chapter numbered "A" and named "Notes" in
        // second place is labelled "#2 A.Notes".
        int index=1;
        for (DynamicObject chapter : chapterlist) {
            String number = chapter.getString("number");
            String name = chapter.getString("name");
            Map<String, String> treeNode = new HashMap<>();
            treeNode.put("id", chapter.get("id").toString());
            treeNode.put("number", number);
            treeNode.put("name", getNodeName(index, number, name));
            // Every node has parent "0", giving a single-level tree; "text" repeats the formatted
            // name.
            treeNode.put("parentid", "0");
            treeNode.put("text", treeNode.get("name"));
            treeNode.put("url", chapter.getString("url"));
            treeList.add(treeNode);
            index++;
        }

        return treeList;
    }

    /**
     * Maps each linked chapter id to its ischeck flag. A chapter listed twice keeps the flag of
     * its last row.
     */
    public static Map<Long, Boolean> getCurrReportChapterStatus(Long reportId){
        DynamicObject rpt = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        DynamicObjectCollection entryentitys = rpt.getDynamicObjectCollection("entryentity");
        Map<Long, Boolean > map = new HashMap<>(entryentitys.size());
        entryentitys.forEach(v -> map.put(v.getLong("chapter.id"), v.getBoolean("ischeck")));
        return map;
    }

    /**
     * Builds "#<index> <number>.<name>".
     */
    private static String getNodeName(int index, String number, String name) {
        StringBuilder sb = new StringBuilder();
        sb.append("#").append(index).append(" ").append(number).append(".").append(name);
        return sb.toString();
    }

    /**
     * Each report gets its own copy of every enabled template chapter, so two reports and three
     * enabled chapters yield six new chapters. An empty report list returns before anything is
     * loaded.
     */
    public static void batchCopyReportChapter(long currTemplateId, List<Long> reportIds) {
        if (reportIds.isEmpty()) {
            return;
        }
        CloneUtils cloneUtils = new CloneUtils(true, true);
        // Queries the template's chapter ids first, then loads the full chapter objects for
        // cloning.
        DynamicObject[] oldChapters = BusinessDataServiceHelper.load(QueryServiceHelper.query("fidm_chapter", "id", new QFilter("template", "=", currTemplateId).toArray())
                .stream().map(c -> c.getLong("id")).toArray(), MetadataServiceHelper.getDataEntityType("fidm_chapter"));
        int len = reportIds.size() * oldChapters.length;
        List<DynamicObject> new_Report_Chapters = new ArrayList<>(len);
        Collection<DynamicObject> reports = BusinessDataServiceHelper.loadFromCache(reportIds.toArray(), "fidm_report").values();
        //复制章节绑定关系
        DynamicObjectType objectType = null;
        List<DynamicObject> newModuleList = new ArrayList<>(8);
        for (DynamicObject report : reports) {
            objectType = report.getDynamicObjectType();
            DynamicObjectCollection entryentitys = report.getDynamicObjectCollection("entryentity");
            DynamicObjectType dynamicObjectType = entryentitys.getDynamicObjectType();
            for (DynamicObject dy : oldChapters) {
                // 只有启用的章节才进行复制
                if(StringUtils.equals("1",dy.getString("enable"))) {
                    //构建章节
                    DynamicObject newChapter = (DynamicObject) cloneUtils.clone(dy);
                    // The clone must get its new id and cleared fields before copyChapterFile,
                    // which puts that id into the file path data.
                    buildNewInstanceParams(newChapter);
                    new_Report_Chapters.add(newChapter);
                    //复制章节文档
                    copyChapterFile(newChapter);
                    //复制章节模块并更新章节模块
                    copyChapterModule(newChapter, newModuleList);

                    // The new entry row references the cloned chapter, starts with ischeck "0",
                    // and is appended after the report's existing rows.
                    DynamicObject report_chapter = dynamicObjectType.createInstance();
                    report_chapter.set("chapter", newChapter);
                    report_chapter.set("ischeck", "0");
                    entryentitys.add(report_chapter);
                }
            }
            report.set("entryentity", entryentitys);
        }
        // Modules are saved first, then the chapters that reference them, then the reports, all in
        // one transaction. Any exception marks rollback and is rethrown.
        try (TXHandle tx = TX.required()) {
            try {
                //复制模块
                if (CollectionUtils.isNotEmpty(newModuleList)) {

                    // newModuleList collects the modules of every copied chapter across all
                    // reports, so this saves them in one batch.
                    SaveServiceHelper.save(newModuleList.toArray(new DynamicObject[0]));
                }
                //保存章节
                SaveServiceHelper.save(new_Report_Chapters.toArray(new DynamicObject[0]));
                //保存报告
                SaveServiceHelper.save(objectType, reports.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Copies the chapter document only when the chapter has a URL. WebOfficeUtil.saveAsNew
     * receives the old URL, the chapter name and path data carrying the new chapter id, and its
     * returned "url" replaces the chapter's link.
     */
    private static void copyChapterFile(DynamicObject newChapter) {
        String docUrl = newChapter.getString("url");
        String docName = newChapter.getString("name");
        if(StringUtils.isNotEmpty(docUrl)) {
            Map<String, Object> filePathDataMap = new HashMap<>(4);
            filePathDataMap.put("appId", "fidm");
            filePathDataMap.put("formId", "fidm_reportdesign");
            filePathDataMap.put("pkId", newChapter.getLong("id"));
            Map<String, String> uploaDataMap = WebOfficeUtil.saveAsNew(docUrl, "", docName, filePathDataMap);
            String url = uploaDataMap.get("url");
            newChapter.set("url", url);
        }
    }

    /**
     * 复制章节的同时需要复制章节的模块
     * @param newChapter 新章节
     * @param newModuleList 模块集合
     */
    private static void copyChapterModule(DynamicObject newChapter, List<DynamicObject> newModuleList) {
        // 获取旧模块id集合 fidm_modulerepository
        DynamicObjectCollection chapterModuleList = newChapter.getDynamicObjectCollection("entryentity");
        // A chapter without module rows keeps none and adds nothing to the list.
        if(CollectionUtils.isEmpty(chapterModuleList)){
            return;
        }
        // 记录模块id的变化
        Map<Long,DynamicObject> map = new HashMap<>(chapterModuleList.size());
        // 为新模块设置id 生成批量的id
        long[] ids = GlobalIdUtil.genGlobalLongIds(chapterModuleList.size());
        CloneUtils cloneUtils = new CloneUtils(true, true);
        // 复制模块并设置新的id
        int seq=0;
        for(DynamicObject module:chapterModuleList){
            // Each referenced module is loaded and deep-cloned under its new id; the original
            // module record is left in place.
            DynamicObject oldModule = BusinessDataServiceHelper.loadSingle(module.getLong("module.id"), "fidm_modulerepository");
            DynamicObject newModule = (DynamicObject)cloneUtils.clone(oldModule);
            newModule.set("id",ids[seq]);
            newModuleList.add(newModule);

            // 记录新模块id对应的章节模块
            map.put(ids[seq],module);
            seq++;
        }

        // Rebuilds the rows in their previous order, each pointing to a new module and keeping its
        // old key. For example, rows with keys k1 and k2 and new ids 11 and 12 become (11, k1) and
        // (12, k2).
        chapterModuleList.clear();
        for(Long id:ids){
            DynamicObject newDyn=new DynamicObject(chapterModuleList.getDynamicObjectType());
            newDyn.set("module",id);
            newDyn.set("key",map.get(id).get("key"));
            chapterModuleList.add(newDyn);
        }
    }


    /**
     * 删除章节所在模块
     * @param reportId
     */
    public static void delChapterModule(Long reportId){
        // Loads each linked chapter and skips any that no longer exist. The modules of each found
        // chapter are deleted chapter by chapter, then all found chapters are deleted in one call.
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        DynamicObjectCollection reportChapterList= report.getDynamicObjectCollection("entryentity");
        if(reportChapterList.isEmpty()){
            return;
        }
        List<Long> chapterIds = new ArrayList<>();
        for(DynamicObject dyn:reportChapterList){
            Long chapterId = dyn.getLong("chapter.id");
            DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
            if (Objects.isNull(chapter)){
                continue;
            }
            chapterIds.add(chapterId);
            DynamicObjectCollection chapterModuleList = chapter.getDynamicObjectCollection("entryentity");
            List<Long> moduleIds = chapterModuleList.stream().map(v -> v.getLong("module.id")).collect(Collectors.toList());
            if(CollectionUtils.isNotEmpty(moduleIds)){
                DeleteServiceHelper.delete("fidm_modulerepository", new QFilter("id", "in", moduleIds).toArray());
            }
        }
        // 删除章节
        if (CollectionUtils.isNotEmpty(chapterIds)) {
            DeleteServiceHelper.delete("fidm_chapter", new QFilter("id", "in", chapterIds).toArray());
        }
    }

    /**
     * Gives the clone a new global id and detaches it from its template and preview. It sets
     * creator and modifier to the current user at the current time, resets commit status to "A",
     * and clears commit and send-back data.
     */
    private static void buildNewInstanceParams(DynamicObject newChapter){
        Long newChapterId = GlobalIdUtil.genGlobalLongId();
        newChapter.set("id", newChapterId);
        newChapter.set("template", null);
        newChapter.set("previewurl", null);
        newChapter.set("creator", RequestContext.get().getCurrUserId());
        newChapter.set("createtime", new Date());
        newChapter.set("modifier", RequestContext.get().getCurrUserId());
        newChapter.set("modifytime", new Date());
        newChapter.set("commitstatus", "A");
        newChapter.set("commitor", null);
        newChapter.set("committime", null);
        newChapter.set("sendbacker", null);
        newChapter.set("sendbacktime", null);
    }
}
