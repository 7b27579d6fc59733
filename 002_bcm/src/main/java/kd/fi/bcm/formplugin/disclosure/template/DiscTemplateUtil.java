/*
 * Deep-copies a disclosure template with everything that hangs off it: the template record, its
 * fidm_chapter rows in sequence order, each chapter's document file, and each
 * fidm_modulerepository module that a chapter entry points to. Every copy gets a fresh global id
 * and the current user and time as creator and modifier. Modules, template and chapters are then
 * saved in one transaction, and permission classes are written for the new template after that.
 */
package kd.fi.bcm.formplugin.disclosure.template;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.disclosure.util.WebOfficeUtil;

/** Disclosure template (fidm_template) operations of the template list. */
public class DiscTemplateUtil {

    /** Copies a template under a new number and name, with its chapters, their documents and their modules. */
    public static void copyTempalte(DynamicObject template, String newNumber, String newName) {
        // One cloner is shared by the template, every chapter and every module copy.
        CloneUtils cloneUtils = new CloneUtils(true, true);
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject newTemplate = (DynamicObject) cloneUtils.clone(template);
        // The clone still carries the source id, so the new id is set first; the chapters below
        // read it through newTemplate.getLong("id").
        newTemplate.set("id", GlobalIdUtil.genGlobalLongId());
        newTemplate.set("number", newNumber);
        newTemplate.set("name", newName);
        newTemplate.set("creator", userId);
        newTemplate.set("createtime", now);
        newTemplate.set("modifier", userId);
        newTemplate.set("modifytime", now);
        // Only the chapter ids are queried, ordered by sequence, and then the full objects are
        // loaded, so the clones carry their entryentity rows into copyChapterModule.
        DynamicObject[] chapters = BusinessDataServiceHelper.load(QueryServiceHelper.query("fidm_chapter", "id",
                new QFilter("template", "=", template.getLong("id")).toArray(), "sequence").stream().map(c -> c.getLong("id")).toArray(),
                MetadataServiceHelper.getDataEntityType("fidm_chapter"));
        List<DynamicObject> newChapters = new ArrayList<>(chapters.length);
        List<DynamicObject> newModules = new ArrayList<>(8);
        for (DynamicObject chapter : chapters) {
            DynamicObject newChapter = (DynamicObject) cloneUtils.clone(chapter);
            newChapter.set("id", GlobalIdUtil.genGlobalLongId());
            // The copied chapter is pointed at the new template rather than the source one.
            newChapter.set("template", newTemplate.getLong("id"));
            newChapter.set("creator", userId);
            newChapter.set("createtime", now);
            newChapter.set("modifier", userId);
            newChapter.set("modifytime", now);
            // This runs after the new chapter id is set, because copyChapterFile tags the new
            // document with that id. copyChapterModule then rewrites the clone's entry rows to
            // reference new modules.
            copyChapterFile(newChapter);
            copyChapterModule(cloneUtils, newChapter, newModules);
            newChapters.add(newChapter);
        }
        // Modules go first, then the template, then the chapters that reference both. Empty lists
        // are skipped. Any exception marks the transaction for rollback and is rethrown, so a
        // failed copy leaves none of these records behind.
        try (TXHandle tx = TX.required()) {
            try {
                if (!newModules.isEmpty()) {
                    SaveServiceHelper.save(newModules.toArray(new DynamicObject[0]));
                }
                SaveServiceHelper.save(new DynamicObject[]{newTemplate});
                if (!newChapters.isEmpty()) {
                    SaveServiceHelper.save(newChapters.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
        // This runs after the transaction block has closed, so a failure here does not roll back
        // the saved copy.
        PermClassEntityHelper.savePermClass(newTemplate, "fidmmodel");
    }

    /**
     * When the chapter has a document url, a new copy of the document is saved through
     * WebOfficeUtil under the chapter name. It is tagged with app fidm, form fidm_reportdesign and
     * the new chapter id, and the chapter's url is replaced with the "url" of the result. An empty
     * url leaves the chapter untouched.
     */
    private static void copyChapterFile(DynamicObject newChapter) {
        String docUrl = newChapter.getString("url");
        if (StringUtils.isNotEmpty(docUrl)) {
            Map<String, Object> filePathDataMap = new HashMap<>(4);
            filePathDataMap.put("appId", "fidm");
            filePathDataMap.put("formId", "fidm_reportdesign");
            filePathDataMap.put("pkId", newChapter.getLong("id"));
            newChapter.set("url", WebOfficeUtil.saveAsNew(docUrl, "", newChapter.getString("name"), filePathDataMap).get("url"));
        }
    }

    /**
     * For each entry row of the cloned chapter, the referenced module is loaded and cloned under a
     * new id. The clone is queued in newModules for saving, and the row is repointed at it, so the
     * copy shares no module with the source. A chapter without an entryentity collection adds
     * nothing.
     */
    private static void copyChapterModule(CloneUtils cloneUtils, DynamicObject newChapter, List<DynamicObject> newModules) {
        DynamicObjectCollection entries = newChapter.getDynamicObjectCollection("entryentity");
        if (entries == null) {
            return;
        }
        for (DynamicObject entry : entries) {
            DynamicObject oldModule = BusinessDataServiceHelper.loadSingle(entry.getLong("module.id"), "fidm_modulerepository");
            DynamicObject newModule = (DynamicObject) cloneUtils.clone(oldModule);
            newModule.set("id", GlobalIdUtil.genGlobalLongId());
            newModules.add(newModule);
            entry.set("module", newModule.getLong("id"));
        }
    }
}
