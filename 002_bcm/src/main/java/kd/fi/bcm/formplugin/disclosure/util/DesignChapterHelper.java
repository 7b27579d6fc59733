/*
 * Static helpers for a chapter tree in a disclosure design form: they query fidm_chapter rows for
 * one model and template, open the add, edit and view dialogs, and change a chapter's commit
 * status, enable flag and order. Each changing method loads the row with BusinessDataServiceHelper
 * and checks its stored state. When the change is not allowed it shows a tip on the calling
 * plugin's view; otherwise it saves, and some methods then show a success notification. Ordering
 * rests on the integer sequence field, scoped to rows that share the same model and template; up,
 * down and drag rewrite sequence values and save the affected rows in one call.
 */
package kd.fi.bcm.formplugin.disclosure.util;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 
 * 说明：设计表单，章节树辅助类
 */
public class DesignChapterHelper {

    /** 模板ID。 */
    public static final String PARAM_TEMPLATEID = "templateId";

    /** 初始状态。 */
    public static final String COMMIT_STATUS_INIT = "A";

    /** 已提交。 */
    public static final String COMMIT_STATUS_COMMIT = "B";

    /** 已打回。 */
    public static final String COMMIT_STATUS_SENDBACK = "C";

    /** 已启用。 */
    public static final String ENABLE = "1";

    /** 已禁用。 */
    public static final String DISABLE = "0";

    private static final String MODEL = "model";

    private static final String TEMPLATE = "template";

    /**
     * Holds one of the A, B or C commit codes above; the tab filters, delete check and status
     * transitions all compare against it.
     */
    private static final String COMMITSTATUS = "commitstatus";

    /**
     * Reads one chapter by id through QueryServiceHelper with only the listed fields, so the
     * result is a query row rather than a fully loaded entity that could be saved back.
     */
    public static DynamicObject getChapterInfo(Long chapterId) {
        QFilter filter = new QFilter("id", "=", chapterId);
        return QueryServiceHelper.queryOne("fidm_chapter", "id,number,name,sequence,commitstatus,commitor,committime", new QFilter[] {
                filter
        });
    }

    /**
     * Builds a flat list of tree nodes for the chapters of one model and template that the user
     * may operate, ordered by sequence ascending. Every node gets parentid "0", so all chapters
     * sit at one level under a single root. Each node also carries its number and url, and a
     * display name that is copied into text.
     */
    public static List<Map<String, String>> getChapterTreeList(Long modelId, Long templateId, String tabType, Long userId) {
        // A null model or template id is replaced by 0L, so the query still compares against a
        // concrete value instead of binding a null parameter.
        QFilter filter = new QFilter(MODEL, "=", Objects.nonNull(modelId) ? modelId : 0L);
        filter.and(TEMPLATE, "=", Objects.nonNull(templateId) ? templateId : 0L);
        // 未提交：已打回、初始
        if (Objects.equals("chapter_all", tabType)) {
            // 全部
        } else {
            // The not-committed tab keeps every status other than B, so both initial A and
            // sent-back C chapters appear. Any tabType other than the three handled values adds no
            // status condition and behaves like chapter_all.
            if (Objects.equals("chapter_notcommit", tabType)) {
                filter.and(COMMITSTATUS, "!=", COMMIT_STATUS_COMMIT);
            } else if (Objects.equals("chapter_commit", tabType)) {
                filter.and(COMMITSTATUS, "=", COMMIT_STATUS_COMMIT);
            }
        }

        // 当前用户，可操作的章节
        setChapterPermFilter(filter, modelId, userId);

        DynamicObjectCollection chapterlist =
                QueryServiceHelper.query("fidm_chapter", "id,number,name,sequence,url", new QFilter[] {
                        filter
                }, "sequence asc");

        List<Map<String, String>> treeList = new ArrayList<>(chapterlist.size());
        // index is the 1-based position in the sorted result, not the stored sequence, so the
        // displayed #n stays consecutive even when sequence values have gaps or rows are removed
        // by the permission filter.
        int index = 1;
        for (DynamicObject chapter : chapterlist) {
            String number = chapter.getString("number");
            String name = chapter.getString("name");
            Map<String, String> treeNode = new HashMap<>();
            treeNode.put("id", chapter.get("id").toString());
            treeNode.put("number", number);
            treeNode.put("name", getNodeName(index, number, name));
            treeNode.put("parentid", "0");
            treeNode.put("text", treeNode.get("name"));
            treeNode.put("url", chapter.getString("url"));
            treeList.add(treeNode);
            index++;
        }
        return treeList;
    }

    // 为了获取章节树的个数
    public static int getChapterSize(Long modelId, Long templateId, String tabType) {

        // Uses the same model, template and tab filters as getChapterTreeList but does not call
        // setChapterPermFilter, so the count also includes chapters that the tree list leaves out
        // for the current user.
        QFilter filter = new QFilter(MODEL, "=", Objects.nonNull(modelId) ? modelId : 0L);
        filter.and(TEMPLATE, "=", Objects.nonNull(templateId) ? templateId : 0L);
        if (Objects.equals("chapter_all", tabType)) {
            // 全部
        } else {
            if (Objects.equals("chapter_notcommit", tabType)) {
                filter.and(COMMITSTATUS, "!=", COMMIT_STATUS_COMMIT);
            } else if (Objects.equals("chapter_commit", tabType)) {
                filter.and(COMMITSTATUS, "=", COMMIT_STATUS_COMMIT);
            }
        }
        // count(id) is aliased num so the single aggregate row can be read back by that name.
        DynamicObject count = QueryServiceHelper.queryOne("fidm_chapter", "count(id) num", new QFilter[] {
                filter
        });
        return count.getInt("num");
    }

    /**
     * Example: index 3, number A02 and name Notes give "#3 A02.Notes". A null number or name is
     * appended as the text null.
     */
    public static String getNodeName(int index, String number, String name) {
        StringBuilder sb = new StringBuilder();
        sb.append("#").append(index).append(" ").append(number).append(".").append(name);
        return sb.toString();
    }

    /**
     * Opens the fidm_chapter form modally as a new record, passing the model id under KEY_MODEL_ID
     * and the template id under templateId for the child form to read.
     */
    public static void openAdd(AbstractFormPlugin plugin, Long modelId, Long templateId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fidm_chapter");
        formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
        formShowParameter.setCustomParam(PARAM_TEMPLATEID, templateId);
        formShowParameter.setParentPageId(plugin.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback key fidm_chapter lets the calling plugin tell this dialog's close event
        // apart from the edit and view dialogs, which use their own keys.
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "fidm_chapter"));
        formShowParameter.setCaption(ResManager.loadKDString("章节新增", "DesignChapterHelper_12", "fi-bcm-formplugin"));
        plugin.getView().showForm(formShowParameter);
    }

    /**
     * Opens an existing chapter in edit mode in a modal dialog; a null id returns silently with no
     * tip, unlike the delete and status methods.
     */
    public static void openEdit(AbstractFormPlugin plugin, Long chapterId) {
        if (Objects.isNull(chapterId)) {
            return;
        }
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("fidm_chapter");
        formShowParameter.setPkId(chapterId);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setBillStatus(BillOperationStatus.EDIT);
        formShowParameter.setParentPageId(plugin.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "fidm_chapter_edit"));
        formShowParameter.setCaption(ResManager.loadKDString("章节信息", "DesignChapterHelper_13", "fi-bcm-formplugin"));
        plugin.getView().showForm(formShowParameter);
    }

    /**
     * Opens the chapter through the separate fidm_chapter_view form, still in EDIT status, with
     * its own close callback key fidm_chapter_view.
     */
    public static void openView(AbstractFormPlugin plugin, Long chapterId) {
        if (Objects.isNull(chapterId)) {
            return;
        }
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("fidm_chapter_view");
        formShowParameter.setPkId(chapterId);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setBillStatus(BillOperationStatus.EDIT);
        formShowParameter.setParentPageId(plugin.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "fidm_chapter_view"));
        formShowParameter.setCaption(ResManager.loadKDString("章节信息", "DesignChapterHelper_13", "fi-bcm-formplugin"));
        plugin.getView().showForm(formShowParameter);
    }

    /**
     * Runs checkDelete first, then deletes by id through DeleteServiceHelper and reports success;
     * it returns false only when the check fails.
     */
    @Deprecated
    public static boolean delete(AbstractFormPlugin plugin, Long chapterId) {
        if (!DesignChapterHelper.checkDelete(plugin, chapterId)) {
            return false;
        }
        QFilter filter = new QFilter("id", "=", chapterId);
        DeleteServiceHelper.delete("fidm_chapter", new QFilter[] {
                filter
        });
        plugin.getView().showSuccessNotification(
                ResManager.loadKDString("删除成功。", "DesignChapterHelper_2", "fi-bcm-formplugin"));
        return true;
    }

    /**
     * Returns true only when an id is given and the stored chapter is not committed, showing a tip
     * for each rejected case.
     */
    public static boolean checkDelete(AbstractFormPlugin plugin, Long chapterId) {
        if (Objects.isNull(chapterId)) {
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("请选择需要删除的章节。", "DesignChapterHelper_0", "fi-bcm-formplugin"));
            return false;
        }

        // Reloads the row so the check uses the stored commit status; only committed B blocks
        // deletion, so initial and sent-back chapters pass.
        DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        String curCommitStatus = dynObj.getString(COMMITSTATUS);

        // 已提交时，不能删除
        if (Objects.equals(COMMIT_STATUS_COMMIT, curCommitStatus)) {
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("该章节已提交，需打回才能删除。", "DesignChapterHelper_1", "fi-bcm-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Rejects a null id with a tip; otherwise updateCommitStatus decides whether the move to B is
     * allowed.
     */
    public static Boolean commit(AbstractFormPlugin plugin, Long chapterId) {
        if (Objects.isNull(chapterId)) {
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("请选择需要提交的章节。", "DesignChapterHelper_3", "fi-bcm-formplugin"));
            return Boolean.FALSE;
        }

        return updateCommitStatus(plugin, chapterId, COMMIT_STATUS_COMMIT);
    }

    /**
     * Rejects a null id with a tip; otherwise updateCommitStatus decides whether the move to C is
     * allowed.
     */
    public static Boolean sendback(AbstractFormPlugin plugin, Long chapterId) {
        if (Objects.isNull(chapterId)) {
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("请选择需要打回的章节。", "DesignChapterHelper_4", "fi-bcm-formplugin"));
            return Boolean.FALSE;
        }

        return updateCommitStatus(plugin, chapterId, COMMIT_STATUS_SENDBACK);
    }

    /**
     * Swaps the chapter's sequence with the nearest lower sequence in the same model and template,
     * then saves both rows together.
     */
    public static boolean up(AbstractFormPlugin plugin, Long chapterId) {
        DynamicObject fromObj = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        int fromSeq = fromObj.getInt("sequence");
        // Sequence 1 is taken as the first position and rejected with a tip before any query.
        if (fromSeq == 1) {
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("该章节已是第一章，不能上移。", "DesignChapterHelper_5", "fi-bcm-formplugin"));
            return false;
        }

        // A chapter without a model or template falls back to 0L, matching the defaults used when
        // listing.
        Long modelId = Objects.nonNull(fromObj.getDynamicObject(MODEL)) ? fromObj.getDynamicObject(MODEL).getLong("id") : 0L;
        Long templateId = Objects.nonNull(fromObj.getDynamicObject(TEMPLATE)) ? fromObj.getDynamicObject(TEMPLATE).getLong("id") : 0L;
        QFilter filter = new QFilter(MODEL, "=", modelId);
        filter.and(TEMPLATE, "=", templateId);
        filter.and("sequence", "<", fromSeq);
        // Sorting descending with a limit of 1 picks the closest smaller sequence, so gaps are
        // skipped: with sequences 2, 5 and 9, moving 9 up targets 5.
        DynamicObjectCollection list = QueryServiceHelper.query("fidm_chapter", "id,sequence", new QFilter[] {
                filter
        }, "sequence desc", 1);

        // If no lower sequence exists, for example when the first chapter's sequence is above 1,
        // the method returns false without a tip.
        if (CollectionUtils.isEmpty(list)) {
            return false;
        }
        DynamicObject toObj = BusinessDataServiceHelper.loadSingle(list.get(0).getLong("id"), "fidm_chapter");
        // Example: from 9 and to 5 become from 5 and to 9; both rows are saved together so neither
        // value is left duplicated.
        fromObj.set("sequence", toObj.getInt("sequence"));
        toObj.set("sequence", fromSeq);
        SaveServiceHelper.save(fromObj.getDataEntityType(), new Object[] {
                fromObj, toObj
        });
        return true;
    }

    /**
     * Mirror of up: swaps with the nearest higher sequence in the same model and template. There
     * is no early position check, so the empty query result is what marks the last chapter.
     */
    public static boolean down(AbstractFormPlugin plugin, Long chapterId) {
        DynamicObject fromObj = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        int fromSeq = fromObj.getInt("sequence");

        Long modelId = Objects.nonNull(fromObj.getDynamicObject(MODEL)) ? fromObj.getDynamicObject(MODEL).getLong("id") : 0L;
        Long templateId = Objects.nonNull(fromObj.getDynamicObject(TEMPLATE)) ? fromObj.getDynamicObject(TEMPLATE).getLong("id") : 0L;
        QFilter filter = new QFilter(MODEL, "=", modelId);
        filter.and(TEMPLATE, "=", templateId);
        filter.and("sequence", ">", fromSeq);
        DynamicObjectCollection list = QueryServiceHelper.query("fidm_chapter", "id,sequence", new QFilter[] {
                filter
        }, "sequence asc", 1);

        if (CollectionUtils.isEmpty(list)) {
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("该章节已是最后一章，不能下移。", "DesignChapterHelper_6", "fi-bcm-formplugin"));
            return false;
        }
        DynamicObject toObj = BusinessDataServiceHelper.loadSingle(list.get(0).getLong("id"), "fidm_chapter");
        fromObj.set("sequence", toObj.getInt("sequence"));
        toObj.set("sequence", fromSeq);
        SaveServiceHelper.save(fromObj.getDataEntityType(), new Object[] {
                fromObj, toObj
        });
        return true;
    }

    /**
     * Moves a chapter to the position of another, shifting the chapters between them by one slot.
     * A toChapterId of 0 gives toSeq 0. Moving down takes the target's sequence; moving up places
     * the chapter just after the target. Returns false when the ids or sequences match, otherwise
     * saves every shifted row.
     */
    public static boolean drag(AbstractFormPlugin plugin, Long chapterId, Long toChapterId) {
        if (Objects.equals(chapterId, toChapterId)) {
            return false;
        }

        DynamicObject fromObj = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        int fromSeq = fromObj.getInt("sequence");
        int toSeq = 0;
        // Example: dragging sequence 3 onto 0 takes the up path, toSeq becomes 1 and rows 1 and 2
        // shift to 2 and 3, so the chapter lands first.
        if (toChapterId.intValue() != 0) {
            DynamicObject toObj = BusinessDataServiceHelper.loadSingle(toChapterId, "fidm_chapter");
            toSeq = toObj.getInt("sequence");
        }
        if (fromSeq == toSeq) {
            return false;
        }

        DynamicObject[] saveList = null;
        // start and end are the lower and higher of the two sequences and bound the rows the
        // helper reloads.
        boolean down = fromSeq < toSeq;
        int start = down ? fromSeq : toSeq;
        int end = down ? toSeq : fromSeq;

        if (down) {
            saveList = drogDown(fromObj, start, end, toSeq);
        } else {
            // Moving up lands one slot after the target. Example: from 5 onto target 2 makes toSeq
            // 3, and drogUp reloads rows 3 to 5.
            toSeq++;
            saveList = drogUp(fromObj, start, end, toSeq);
        }
        SaveServiceHelper.save(saveList);
        return true;
    }

    /**
     * Loads rows with sequence from start to end inclusive, ascending, and shifts every row except
     * the dragged one down to the previous row's sequence. Example with rows 2 (dragged), 3 and 4
     * and toSeq 4: the dragged row becomes 4, row 3 becomes 2 and row 4 becomes 3. The existing
     * values are reused, so gaps in the sequence are kept.
     */
    private static DynamicObject[] drogDown(DynamicObject fromObj, int start, int end, int toSeq) {
        Long modelId = Objects.nonNull(fromObj.getDynamicObject(MODEL)) ? fromObj.getDynamicObject(MODEL).getLong("id") : 0L;
        Long templateId = Objects.nonNull(fromObj.getDynamicObject(TEMPLATE)) ? fromObj.getDynamicObject(TEMPLATE).getLong("id") : 0L;
        QFilter filter = new QFilter(MODEL, "=", modelId);
        filter.and(TEMPLATE, "=", templateId);
        filter.and("sequence", ">=", start);
        filter.and("sequence", "<=", end);
        DynamicObject[] list =
                BusinessDataServiceHelper.load("fidm_chapter", "id,name,sequence", new QFilter[] {
                        filter
                }, "sequence asc");

        int tempSeq = 0;
        // The first row is the dragged one at start, so its old sequence is the first value handed
        // to the row after it.
        int lastSeq = list[0].getInt("sequence");
        for (DynamicObject dyn : list) {
            if (Objects.equals(fromObj.getLong("id"), dyn.getLong("id"))) {
                dyn.set("sequence", toSeq);
            } else {
                tempSeq = dyn.getInt("sequence");
                dyn.set("sequence", lastSeq);
                lastSeq = tempSeq;
            }
        }
        return list;
    }

    /**
     * Loads rows with sequence above start up to end, descending, so the dragged row at end comes
     * first. Every other row takes the previous row's sequence. Example with rows 5 (dragged), 4
     * and 3 and toSeq 3: the dragged row becomes 3, row 4 becomes 5 and row 3 becomes 4.
     */
    private static DynamicObject[] drogUp(DynamicObject fromObj, int start, int end, int toSeq) {
        Long modelId = Objects.nonNull(fromObj.getDynamicObject(MODEL)) ? fromObj.getDynamicObject(MODEL).getLong("id") : 0L;
        Long templateId = Objects.nonNull(fromObj.getDynamicObject(TEMPLATE)) ? fromObj.getDynamicObject(TEMPLATE).getLong("id") : 0L;
        QFilter filter = new QFilter(MODEL, "=", modelId);
        filter.and(TEMPLATE, "=", templateId);
        // start is exclusive because it is the target's own sequence, and the target stays where
        // it is ahead of the dragged chapter.
        filter.and("sequence", ">", start);
        filter.and("sequence", "<=", end);
        DynamicObject[] list =
                BusinessDataServiceHelper.load("fidm_chapter", "id,name,sequence", new QFilter[] {
                        filter
                }, "sequence desc");

        int tempSeq = 0;
        int lastSeq = list[0].getInt("sequence");

        for (DynamicObject dyn : list) {
            if (Objects.equals(fromObj.getLong("id"), dyn.getLong("id"))) {
                dyn.set("sequence", toSeq);
            } else {
                tempSeq = dyn.getInt("sequence");
                dyn.set("sequence", lastSeq);
                lastSeq = tempSeq;
            }
        }
        return list;
    }

    /**
     * Applies a commit or send-back transition after reloading the stored status. Rejected moves
     * are B to B, C to C and A to C. Allowed moves include A or C to B and B to C. Commit records
     * the current user and time in commitor and committime, and send-back records them in
     * sendbacker and sendbacktime.
     */
    private static Boolean updateCommitStatus(AbstractFormPlugin plugin, Long chapterId, String commitStatus) {
        DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        String curCommitStatus = dynObj.getString(COMMITSTATUS);

        // 已提交时，不能再次提交
        if (Objects.equals(COMMIT_STATUS_COMMIT, commitStatus) && Objects.equals(COMMIT_STATUS_COMMIT, curCommitStatus)) {
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("该章节已提交，不能再次提交。", "DesignChapterHelper_7", "fi-bcm-formplugin"));
            return Boolean.FALSE;
        } else if (Objects.equals(COMMIT_STATUS_SENDBACK, commitStatus) && Objects.equals(COMMIT_STATUS_SENDBACK, curCommitStatus)) {
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("该章节已打回，不能再次打回。", "DesignChapterHelper_8", "fi-bcm-formplugin"));
            return Boolean.FALSE;
        } else if (Objects.equals(COMMIT_STATUS_SENDBACK, commitStatus) && Objects.equals(COMMIT_STATUS_INIT, curCommitStatus)) {
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("该章节未提交，无需打回。", "DesignChapterHelper_9", "fi-bcm-formplugin"));
            return Boolean.FALSE;
        }

        // The status and audit fields are set on the loaded entity and written in a single save,
        // so they are stored together.
        dynObj.set(COMMITSTATUS, commitStatus);
        if (Objects.equals(COMMIT_STATUS_COMMIT, commitStatus)) {
            dynObj.set("commitor", RequestContext.get().getCurrUserId());
            dynObj.set("committime", new Date());
        } else {
            dynObj.set("sendbacker", RequestContext.get().getCurrUserId());
            dynObj.set("sendbacktime", new Date());
        }
        SaveServiceHelper.save(new DynamicObject[] {
                dynObj
        });
        if (Objects.equals(COMMIT_STATUS_COMMIT, commitStatus)) {
            plugin.getView().showSuccessNotification(
                    ResManager.loadKDString("提交成功。", "DesignChapterHelper_10", "fi-bcm-formplugin"));
        } else if (Objects.equals(COMMIT_STATUS_SENDBACK, commitStatus)) {
            plugin.getView().showSuccessNotification(
                    ResManager.loadKDString("打回成功。", "DesignChapterHelper_11", "fi-bcm-formplugin"));
        }
        return Boolean.TRUE;
    }

    /**
     * Sets enable to 1 unless it already is 1, showing a tip when the id is null or the chapter is
     * already enabled. Any other stored value, including an empty one, is switched to 1.
     */
    public static void enable(AbstractFormPlugin plugin, Long chapterId) {
        if (Objects.isNull(chapterId)) {
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("请选择需要启用的章节。", "DesignChapterHelper_14", "fi-bcm-formplugin"));
            return;
        }

        DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        String curEnable = dynObj.getString("enable");

        // 已启用时，不能再次启用
        if (Objects.equals(ENABLE, curEnable)) {
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("该章节已启用，不能再次启用。", "DesignChapterHelper_15", "fi-bcm-formplugin"));
            return;
        }

        dynObj.set("enable", ENABLE);
        SaveServiceHelper.save(new DynamicObject[] {
                dynObj
        });
        plugin.getView().showSuccessNotification(
                ResManager.loadKDString("启用成功。", "DesignChapterHelper_16", "fi-bcm-formplugin"));
    }

    /**
     * Sets enable to 0 unless it already is 0, showing a tip when the id is null or the chapter is
     * already disabled.
     */
    public static void disable(AbstractFormPlugin plugin, Long chapterId) {
        if (Objects.isNull(chapterId)) {
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("请选择需要禁用的章节。", "DesignChapterHelper_17", "fi-bcm-formplugin"));
            return;
        }

        DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        String curEnable = dynObj.getString("enable");

        // 已禁用时，不能再次禁用
        if (Objects.equals(DISABLE, curEnable)) {
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("该章节已禁用，不能再次禁用。", "DesignChapterHelper_18", "fi-bcm-formplugin"));
            return;
        }

        dynObj.set("enable", DISABLE);
        SaveServiceHelper.save(new DynamicObject[] {
                dynObj
        });
        plugin.getView().showSuccessNotification(
                ResManager.loadKDString("禁用成功。", "DesignChapterHelper_19", "fi-bcm-formplugin"));
    }

    /**
     * Narrows the chapter filter in place by excluding ids taken from the FIDM permission map that
     * PermClassEntityHelper returns for this model and user.
     */
    private static void setChapterPermFilter(QFilter chapterFilter, Long modelId, Long userId) {
        List<Long> noPermIds = new ArrayList<>();
        ArrayListMultimap<String, Long> permClassMap =
                PermClassEntityHelper.getFIDMPermissionMap("fidm_chapter", modelId, userId);
        // Only ids listed under key "1" are excluded; ids under any other key stay visible.
        noPermIds.addAll(permClassMap.get("1"));
        chapterFilter.and(new QFilter("id", "not in", noPermIds));
    }

}
