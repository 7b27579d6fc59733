/*
 * Reads, creates, copies and deletes disclosure datasets: the fidm_dataset header rows and their
 * fidm_dataset_single, fidm_dataset_multivalue and fidm_dataset_variable child rows. Tree and list
 * queries filter by model and by scope, where scope "1" rows are returned without a chapter
 * condition and scope "2" rows are tied to a chapterid. Creation goes through addDataset, which
 * saves the header first, then the single-value row, then links to every $variable$ found inside
 * quoted expressions, all in one transaction. Copying turns existing rows into a DatasetDto and
 * feeds it back through addDataset, after first copying the chapter variables the new links will
 * need. The remaining helpers open modal forms whose close or confirm callbacks come back to the
 * calling plugin, and resolve variables and dimensions for multi-row datasets.
 */
package kd.fi.bcm.formplugin.disclosure.dataconfig;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.disclosure.DataSetService;
import kd.fi.bcm.business.disclosure.FIDMDimService;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.disclosure.variable.VariableService;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Almost every member is static; only getShowDimList and getDimList need an instance, because they
 * use the fidmDimService field.
 */
public class DatasetServiceHelper {

    private static final Log log = LogFactory.getLog(DatasetServiceHelper.class);

    /**
     * The lazy group stops at the first closing quote, so "'a'+'b'" yields the two matches 'a' and
     * 'b' rather than one match spanning both.
     */
    private static final Pattern EXPRESSION_REGEX = Pattern.compile("'(.*?)'");
    /**
     * A variable is a dollar sign, at least one letter, digit or underscore, and a closing dollar
     * sign: "$year_1$" matches, while "$$" and "$a-b$" do not.
     */
    private static final Pattern VARIABLE_REGEX = Pattern.compile("\\$[a-zA-Z0-9_]+\\$");

    private static final String MODELID = "discmodel";

    /**
     * These strings become the action ids of the CloseCallBack and ConfirmCallBackListener objects
     * built below, so the calling plugin's callback handlers receive exactly these values.
     */
    private static final String closedcallback_add_dataset = "closedcallback_add_dataset";
    private static final String callbackid_delDataSet_confirm = "callbackid_delDataSet_confirm";
    private static final String DATASET_PREVIEW_CLOSE = "dataset_preview_close";
    /**
     * Marker that variableResolveOf swaps in for '$' inside replacement text and swaps back
     * afterwards, because Matcher.appendReplacement would otherwise read '$' as a group reference.
     */
    private static final String RDS_CHAR_DOLLAR = "RDS_CHAR_DOLLAR";
    private static final String FIDMMODEL = "fidmmodel";
    /**
     * Instance state used by getDimList to look up dimension short numbers and extension fields
     * for a dataset's data source.
     */
    private FIDMDimService fidmDimService = new FIDMDimService();

    /**
     * 全局数据集树
     * @param modelId 模型id
     * @return 数据集树
     */
    public static List<Map<String, String>> getTreeList(Long modelId){
        // Scope "1" with a null chapter, so no chapter condition is added and every scope "1"
        // dataset of the model that the user may see is returned.
        return getDBTreeList(modelId, "1", null);
    }

    /**
     * 数据集树，张开指定章节下的数据集
     * @param modelId 模型id
     * @param chapterId 章节id
     * @return 数据集树
     */
    public static List<Map<String, String>> getChapterTreeList(Long modelId, Long chapterId){
        // Scope "2" restricted to one chapter, so only that chapter's own datasets are listed.
        return getDBTreeList(modelId, "2", chapterId);
    }

    /**
     * 数据集树
     *
     * @param modelId 模型id
     * @param scope 数据集作用范围
     * @param chapterId 章节id
     * @return 数据集树
     */
    private static List<Map<String, String>> getDBTreeList(Long modelId, String scope, Long chapterId){
        // Each row becomes a flat node; parentid is filled from the dataset's type column, not
        // from another dataset, so nodes are grouped by type value.
        DynamicObjectCollection dyns = getDataSetFromDB(modelId, scope, chapterId);
        List<Map<String, String>> treeList = new ArrayList<>(dyns.size());
        for (DynamicObject dyn : dyns) {
            Map<String, String> treeNode = new HashMap<>();
            treeNode.put("id", dyn.get("id").toString());
            treeNode.put("number", dyn.getString("number"));
            treeNode.put("name", dyn.getString("name"));
            treeNode.put("parentid", dyn.getString("type"));
            treeList.add(treeNode);
        }
        return treeList;
    }

    private static DynamicObjectCollection getDataSetFromDB(Long modelId, String scope, Long chapterId) {
        // A null model id is replaced by 0 so the filter can still be built; the query then only
        // finds rows stored with model 0.
        QFilter filter = new QFilter(MODELID, "=", Objects.nonNull(modelId) ? modelId : 0L);
        filter.and("scope", "=", scope);
        // A null chapter adds no chapter condition, which is how getTreeList gets every dataset of
        // the scope.
        if ( chapterId != null ){
            filter.and("chapterid", "=", chapterId);
        }

        //用户可见数据集控制
        DatasetServiceHelper.addDataSetF7Filter(filter, modelId, RequestContext.get().getCurrUserId());

        // Only the four columns that getDBTreeList reads are selected. By this point the filter
        // also carries the "not in" condition for datasets the current user has no permission on.
        return QueryServiceHelper.query("fidm_dataset", "id,name,number,type", new QFilter[]{filter});
    }

    /**
     * 得到全部的数据集和指定章节的数据集。
     * @param modelId 模型id
     * @param chapterId 章节id
     * @return 数据集列表
     */
    public static DynamicObjectCollection getAllDataSetAndChapterDataSet(Long modelId, Long chapterId) {
        // Unlike the tree queries, no per-user permission filter is applied here.
        return QueryServiceHelper.query("fidm_dataset", "id,name,number", new QFilter[]{getAllDataSetAndChapterDataSetQFilter(modelId, chapterId)});
    }

    /**
     * 得到全部的数据集和指定章节的数据集的过滤条件。
     * @param modelId 模型id
     * @param chapterId 章节id
     * @return 过滤条件
     */
    public static QFilter getAllDataSetAndChapterDataSetQFilter(Long modelId, Long chapterId) {
        // The resulting condition is model = modelId AND (scope = "1" OR (scope = "2" AND
        // chapterid = chapterId)); for chapter 7 this yields every scope "1" dataset plus the
        // scope "2" datasets of chapter 7.
        QFilter filter = new QFilter(MODELID, "=", Objects.nonNull(modelId) ? modelId : 0L);
        QFilter scopeFilter1 = new QFilter("scope", "=", "1");
        QFilter chapterFilter = new QFilter("scope", "=", "2");
        chapterFilter.and("chapterid", "=", chapterId);
        // QFilter.or extends scopeFilter1 in place, so scopeFilter1 now holds the whole scope
        // condition that is ANDed onto the model filter.
        scopeFilter1.or(chapterFilter);
        return filter.and(scopeFilter1);
    }

    /**
     * 根据数据集id查询数据集
     * @param datasetId 数据集id
     * @return 数据集
     */
    public static DynamicObject getDataSetById(Long datasetId) {
        QFilter filter = new QFilter("id", "=", datasetId);
        // queryOne gives a single row or null; isMultiRowDataset relies on that null check.
        return QueryServiceHelper.queryOne("fidm_dataset", "id,name,number,type,discmodel", new QFilter[]{filter});
    }

    /**
     * 查询指定数据集列表
     * @param modelId         模型Id
     * @param numbers         数据集编码列表
     * @param chapterId       章节Id
     * @return 数据集列表，编码列表为空时返回null
     */
    public static DynamicObjectCollection getDatasetsByNumber(long modelId, List<String> numbers, long chapterId) {
        // A null or empty list yields null rather than an empty collection, so callers must check
        // for null before iterating.
        if (numbers == null || numbers.isEmpty()) {
            return null;
        }
        QFilter qFilter = new QFilter(MODELID, "=", modelId);
        qFilter.and("number", "in", numbers);
        // A chapter id of 0 means no chapter, so only scope "1" datasets match; any other id also
        // admits the scope "2" datasets of that chapter.
        if (chapterId == 0L){
            qFilter.and("scope", "=", "1");
        }else {
            QFilter filter1 = new QFilter("scope", "=", "1");
            QFilter filter2 = new QFilter("scope", "=", "2");
            filter2.and("chapterid", "=", chapterId);
            qFilter.and(filter2.or(filter1));
        }
        return QueryServiceHelper.query("fidm_dataset", "id,name,number,type", qFilter.toArray());
    }

    /**
     * 判断数据集是否多行
     * @param datasetId 数据集id
     * @return 是或否
     */
    public static Boolean isMultiRowDataset(Long datasetId) {
        DynamicObject datasetDyn = getDataSetById(datasetId);
        // Type "2" is the multi-row type, the same value getDimList insists on; a missing dataset
        // counts as not multi-row.
        if (Objects.nonNull(datasetDyn) && Objects.equals("2", datasetDyn.getString("type"))) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 删除数据集 包括单值,多值
     * @param ids 数据集id列表
     * @return true表示成功，false表示失败
     */
    public static boolean deleteDataSet(Set<Long> ids) {
        // All four deletes share one required transaction; any exception is logged, the
        // transaction is marked for rollback and false is returned instead of rethrowing, so
        // callers must check the result.
        try (TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete("fidm_dataset", new QFBuilder("id", "in", ids).toArray());
                // The child tables all reference the header through their "dataset" field, so one
                // filter on the same id set serves all three deletes.
                QFilter[] qFilters = new QFBuilder("dataset", "in", ids).toArray();
                DeleteServiceHelper.delete("fidm_dataset_single", qFilters);
                DeleteServiceHelper.delete("fidm_dataset_multivalue", qFilters);
                DeleteServiceHelper.delete("fidm_dataset_variable", qFilters);
            } catch (Exception ex) {
                log.error("deleteDataSet error", ex);
                tx.markRollback();
                return false;
            }
        }

        return true;
    }

    /**
     * 删除指定章节下的数据集
     *
     * @param chapterId 章节id
     * @return 是否删除成功
     */
    public static boolean deleteDataSetByChapter(Long chapterId) {
        QFilter filter = new QFilter("chapterid", "=", chapterId);
        // Only chapterid is filtered, so every dataset of that chapter is removed whatever its
        // model or scope.
        DynamicObjectCollection delList = QueryServiceHelper.query("fidm_dataset", "id,number,name,chapterid", new QFilter[]{filter});
        // 无数据，返回成功
        Set<Long> delIds = delList.stream().map(row -> row.getLong("id")).collect(Collectors.toSet());
        // With no rows found the method reports success without opening a transaction or calling
        // deleteDataSet.
        if (CollectionUtils.isEmpty(delIds)) {
            return true;
        }
        return deleteDataSet(delIds);
    }

    /**
     * 打开新增数据集页面
     *
     * @param plugin 数据集插件
     * @param modelId 模型id
     * @param chapterId 章节id
     */
    public static void openAddNewDataSetView(AbstractFormPlugin plugin, String modelId, Long chapterId) {
        // Opens the type-selection form as a modal child of the plugin's page. The plugin later
        // gets closedcallback_add_dataset, the same action id the edit form uses, so one close
        // handler covers both. Scope is fixed to "2" and the given chapter is passed on.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setParentPageId(plugin.getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(plugin, closedcallback_add_dataset));
        fsp.setCaption(ResManager.loadKDString("新增数据集", "DatasetListPlugin_3", "fi-bcm-formplugin", new Object[0]));
        fsp.setFormId("fidm_selectaddchaptertype");
        fsp.setCustomParam("DISC_MODEL_ID", modelId);
        fsp.setCustomParam("scope", "2");
        fsp.setCustomParam("chapterid", chapterId);
        plugin.getView().showForm(fsp);
    }

    /**
     * 打开修改数据集界面
     *
     * @param plugin 数据集插件
     * @param id 数据集id
     * @param entityName fidm_dataset表
     */
    public static void openEditDataSetView(AbstractFormPlugin plugin, Long id, String entityName) {
        // Only model id, type and chapter are loaded; a null result means the row was deleted
        // after the list was shown.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entityName, "discmodel.id,type,chapterid");
        if (obj == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("所选数据已删除，请刷新列表数据后再操作。", "DatasetListPlugin_12", "fi-bcm-formplugin", new Object[0]));
        } else {
            FormShowParameter fsp = new FormShowParameter();
            String type = obj.getString("type");
            // Types "1" and "2" share the single-value edit form; any other type value, including
            // a null one, opens the multi-value form.
            if ("1".equals(type) || "2".equals(type)) {
                fsp.setFormId("fidm_dataset_single_edit");
            } else {
                fsp.setFormId("fidm_dataset_multivalue_n");
            }
            fsp.setParentPageId(plugin.getView().getPageId());
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCaption(ResManager.loadKDString("编辑数据集", "DatasetListPlugin_8", "fi-bcm-formplugin", new Object[0]));
            fsp.setCloseCallBack(new CloseCallBack(plugin, closedcallback_add_dataset));
            fsp.setStatus(OperationStatus.EDIT);
            fsp.setCustomParam("dataset_id", id + "");
            fsp.setCustomParam("dmmodelid", obj.getString("discmodel.id") + "");
            // The page cache entry "chapterDataSetPerm" is passed to the edit form unchanged under
            // the key "dataset".
            fsp.setCustomParam("dataset", plugin.getPageCache().get("chapterDataSetPerm"));
            // The edit form is always told scope "2"; the chapter id is taken from the loaded row.
            fsp.setCustomParam("scope", "2");
            fsp.setCustomParam("chapterid", obj.getLong("chapterid"));
            fsp.setCustomParam("type", type);
            plugin.getView().showForm(fsp);
        }
    }

    /**
     * 显示删除确认界面
     *
     * @param focusId 选中行
     */
    public static void showDelDataSetConfirmView(AbstractFormPlugin plugin, String focusId) {
        // Checks run in a fixed order: no selection, referenced by a component in
        // fidm_modulerepository, root node "0", row already gone, and only then the confirm box. A
        // focusId that is not numeric makes Long.parseLong throw before any message is shown.
        if (focusId == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选中节点。", "DatasetListPlugin_9", "fi-bcm-formplugin", new Object[0]));
        } else {
            DynamicObject dyn = QueryServiceHelper.queryOne("fidm_modulerepository", "id,number,name",
                    new QFilter[] {new QFilter("datasetid", "=", Long.parseLong(focusId))}
            );
            if (Objects.nonNull(dyn)) {
                plugin.getView().showTipNotification(String.format(ResManager.loadKDString("该章节数据集，已被可视化组件“%s”引用，暂无法删除。", "DatasetListPlugin_18", "fi-bcm-formplugin", new Object[0]), dyn.getString("name")));
            } else {
                if ("0".equals(focusId)) {
                    plugin.getView().showTipNotification(ResManager.loadKDString("根节点无法删除。", "DatasetListPlugin_10", "fi-bcm-formplugin", new Object[0]));
                } else {
                    Long id = Long.parseLong(focusId);
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "fidm_dataset");
                    if (dynamicObject == null) {
                        plugin.getView().showTipNotification(ResManager.loadKDString("所选数据已删除，请刷新列表数据后再操作。", "DatasetListPlugin_12", "fi-bcm-formplugin", new Object[0]));
                    } else {
                        // Nothing is deleted here; the actual deletion is left to the plugin's
                        // confirm handler for callbackid_delDataSet_confirm, and the message shows
                        // the dataset's number and name.
                        plugin.getView().showConfirm(String.format(ResManager.loadKDString("您正在删除编码为“%1$s”，名称为“%2$s”的章节数据集，是否继续？", "DatasetListPlugin_13", "fi-bcm-formplugin", new Object[0]), dynamicObject.getString("number"), dynamicObject.getString("name")), MessageBoxOptions.YesNo, new ConfirmCallBackListener(callbackid_delDataSet_confirm, plugin));
                    }
                }
            }
        }
    }

    /**
     * 复制数据集到指定章节
     * @param fromDatasetId 数据集id
     * @param toChapterId 章节id
     */
    public static long[] copyChapterDataset(Long fromDatasetId, Long toChapterId) {
        // Null or zero ids on either side return null without touching the database.
        if (fromDatasetId == null || toChapterId == null || fromDatasetId == 0 || toChapterId == 0) {
            return null;
        }
        QFilter filter = new QFilter("id", "=", fromDatasetId);
        DynamicObject[] datasetDyns = BusinessDataServiceHelper.load("fidm_dataset","id,type,name,number,scope,chapterid,discmodel.id", filter.toArray());
        if (datasetDyns == null || datasetDyns.length <= 0) {
            return null;
        }
        // Type "3" (multi-value) is refused with an exception; any other type goes on to
        // doCopyChapterDatasets, which returns the source id itself when the dataset is not
        // chapter-scoped.
        if ("3".equals(datasetDyns[0].getString("type"))) {
            throw new KDBizException(ResManager.loadKDString("暂不支持复制“多值”类型的数据集。", "DatasetServiceHelper_4", "fi-bcm-formplugin", new Object[0]));
        }
        return doCopyChapterDatasets(datasetDyns, toChapterId);
    }

    /**
     * 复制章节到当前章节
     * @param fromChapterId 复制源章节id
     * @param toChapterId 当前章节id
     * @return 当前章节下的数据集id
     */
    public static long[] copyAllChapterDatasets(Long fromChapterId, Long toChapterId) {
        if (fromChapterId == null || toChapterId == null || fromChapterId == 0 || toChapterId == 0) {
            return null;
        }

        // Every scope "2" dataset of the source chapter is loaded; any of type "3" among them are
        // dropped later in doCopyChapterDatasets without an error.
        QFilter filter = new QFilter("scope", "=", "2");
        filter.and("chapterid", "=", fromChapterId);
        DynamicObject[] datasetDyns = BusinessDataServiceHelper.load("fidm_dataset","id,type,name,number,scope,chapterid,discmodel.id", filter.toArray());
        return doCopyChapterDatasets(datasetDyns, toChapterId);
    }

    /**
     * Returns the ids of the new copies, or null for empty input. The array is sized for every
     * input row, so skipped type "3" rows leave zeros at the end: three rows with one multi-value
     * row give {newId, newId, 0}. The order follows HashMap iteration, not the input order.
     */
    private static long[] doCopyChapterDatasets(DynamicObject[] datasetDyns, Long toChapterId) {
        if (datasetDyns == null || datasetDyns.length <= 0) {
            return null;
        }

        long[] toDatasetIds = new long[datasetDyns.length];
        Map<Long, DynamicObject> datasetMap = new HashMap<>(16);
        for (DynamicObject dyn : datasetDyns) {
            // The first row whose scope is not "2" ends the method at once with that row's own id,
            // before anything has been copied or written.
            if (!"2".equals(dyn.getString("scope"))) {
                // 非章节数据集不复制，直接返回其id
                return new long[]{dyn.getLong("id")};
            }
            if (!"3".equals(dyn.getString("type"))) {
                // 过滤掉多值
                datasetMap.put(dyn.getLong("id"), dyn);
            }
        }
        QFilter qFilter = new QFilter("dataset","in", datasetMap.keySet());
        DynamicObject[] entrys = BusinessDataServiceHelper.load("fidm_dataset_single",
                "dataset,datasrctype,datasrcid,extendsmodelid,extendsmodelnumber,expression,value,defvalue,groupby,orderby,asc,top",
                qFilter.toArray());
        Map<Long, DynamicObject> datasetEntryMap = new HashMap<>(16);
        for (DynamicObject entry : entrys) {
            // Single-value rows are keyed by their dataset id; each copied dataset needs one,
            // because buildDatasetDto reads from it without a null check.
            datasetEntryMap.put(entry.getLong("dataset.id"), entry);
        }
        // Variable copying and every addDataset call, which joins through TX.required, share this
        // transaction, so a failure in any copy undoes all of them.
        try (TXHandle tx = TX.required()) {
            try {
                // 查询所有章节变量
                DynamicObject[] allChapterVariable = queryDatasetVariable(datasetMap.keySet(), "2");
                if (allChapterVariable != null && allChapterVariable.length > 0) {
                    // 当前章节和复制源章节 同章变量，不用全部复制
                    DynamicObject[] toChapterVariables = VariableService.queryChapterVariables(toChapterId);
                    Set<String> toChapterVariableNums = new HashSet<>(16);
                    if (toChapterVariables != null && toChapterVariables.length > 0) {
                        toChapterVariableNums = Stream.of(toChapterVariables)
                                .map(var -> var.getString("number")).collect(Collectors.toSet());
                    }
                    Set<Long> needCopyVariableIds = new HashSet<>(16);
                    for (DynamicObject var : allChapterVariable) {
                        if (!toChapterVariableNums.contains(var.getString("number"))) {
                            needCopyVariableIds.add(var.getLong("id"));
                        }
                    }

                    VariableService.copyChapterVariables(toChapterId, needCopyVariableIds.toArray(new Long[needCopyVariableIds.size()]));
                }

                int index = 0;
                for (Map.Entry<Long, DynamicObject> entrySet : datasetMap.entrySet()) {
                    Long datasetId = entrySet.getKey();
                    // The copy keeps the source's number, name, type and expression details; only
                    // the chapter changes on the next line.
                    DatasetDto datasetDto = buildDatasetDto(datasetMap.get(datasetId), datasetEntryMap.get(datasetId));
                    datasetDto.setChapterId(toChapterId);
                    // addDataset extracts the $variables$ again and looks them up in the target
                    // chapter, which is why the chapter variables must be copied first.
                    toDatasetIds[index++] = addDataset(datasetDto);
                }

                return toDatasetIds;
            } catch (Exception ex) {
                tx.markRollback();
                // The original exception is wrapped into a KDBizException carrying only its
                // message.
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    /**
     * Combines the header row and its single-value row into a DatasetDto for addDataset; entry
     * must not be null.
     */
    private static DatasetDto buildDatasetDto(DynamicObject dataset, DynamicObject entry) {
        DatasetDto dto = new DatasetDto();
        dto.setDiscmodelId(dataset.getLong("discmodel.id"));
        dto.setType(dataset.getString("type"));
        dto.setNumber(dataset.getString("number"));

        Object name = dataset.get("name");
        // A multilingual name that arrives as a Map is turned into a LocaleString so it is saved
        // per language; any other value is stored through toString.
        if (name instanceof Map) {
            // 多语言名称以Map形式存放时，统一转换为LocaleString
            dto.setName(LocaleString.fromMap((Map) name));
        }else{
            dto.setName(name.toString());
        }
        dto.setScope(dataset.getString("scope"));
        dto.setChapterId(dataset.getLong("chapterid"));
        dto.setDataSrcType(entry.getString("datasrctype"));
        dto.setDataSrcId(entry.getLong("datasrcid"));
        dto.setExtendsModelId(entry.getLong("extendsmodelid"));
        dto.setExtendsModelNumber(entry.getString("extendsmodelnumber"));
        dto.setExpression(entry.getString("expression"));
        dto.setValue(entry.getString("value"));
        dto.setDefValue(entry.getString("defvalue"));
        dto.setGroupBy(entry.getString("groupby"));
        dto.setOrderBy(entry.getString("orderby"));
        dto.setAsc(entry.getString("asc"));
        dto.setTop(entry.getInt("top"));

        return dto;
    }

    /**
     * 直接新增一条数据集记录，主要用于调用接口
     * @param dto 新增数据集的参数
     * @return 数据集id
     */
    public static long addDataset(DatasetDto dto) {
        // Without a data model no permission class is written for the new dataset.
        return addDataset(dto, null);
    }

    /**
     * 添加数据集
     * @param dto 新增数据集的参数
     * @param dataModel DataModel
     * @return 数据集id
     */
    public static long addDataset(DatasetDto dto, IDataModel dataModel) {
        // A missing model, scope or type returns 0 without writing anything, so callers must treat
        // 0 as "not created".
        if (dto.getDiscmodelId() == null || dto.getScope() == null || dto.getType() == null) {
            return 0L;
        }

        try(TXHandle tx = TX.required()){
            try {
                // The header is saved first because both the single-value row and the variable
                // links need its generated id.
                DynamicObject dataSet = BusinessDataServiceHelper.newDynamicObject("fidm_dataset");
                dataSet.set("discmodel", dto.getDiscmodelId());
                dataSet.set("type", dto.getType());
                dataSet.set("number", dto.getNumber());
                dataSet.set("name", dto.getName());
                dataSet.set("status", "1");
                // RequestContext returns the user id as a string, so it is parsed to a long for
                // the creator field.
                dataSet.set("creator", Long.parseLong(RequestContext.get().getUserId()));
                dataSet.set("createtime", TimeServiceHelper.now());
                dataSet.set("scope", dto.getScope());
                dataSet.set("chapterid", dto.getChapterId());
                SaveServiceHelper.save(new DynamicObject[] {dataSet});
                // The permission class is recorded only when a form data model is supplied; the
                // dto-only overload skips it.
                if (dataModel != null) {
                    PermClassEntityHelper.savePermClass(dataModel, "fidm_dataset", dataSet.getLong("id"), dto.getDiscmodelId(), OperationStatus.ADDNEW, FIDMMODEL);
                }
                // 子表 单值
                DynamicObject singleDyn = BusinessDataServiceHelper.newDynamicObject("fidm_dataset_single");
                singleDyn.set("dataset", dataSet.getLong("id"));
                singleDyn.set("datasrctype", dto.getDataSrcType());
                singleDyn.set("datasrcid", dto.getDataSrcId());
                // Extension model id and number are written only for a valid extension model id;
                // otherwise both fields keep their defaults.
                if (LongUtil.isvalidLong(dto.getExtendsModelId())) {
                    singleDyn.set("extendsmodelid", dto.getExtendsModelId());
                    singleDyn.set("extendsmodelnumber", dto.getExtendsModelNumber());
                }
                singleDyn.set("expression", dto.getExpression());
                singleDyn.set("value", dto.getValue());
                // Type "1" stores only the default value; every other type stores group-by,
                // order-by, top and sort order instead, with the comma lists cleaned by
                // formatMultiSelectStr.
                if ("1".equals(dto.getType())) {
                    singleDyn.set("defvalue", dto.getDefValue());
                } else {
                    singleDyn.set("groupby", formatMultiSelectStr(dto.getGroupBy()));
                    singleDyn.set("orderby", formatMultiSelectStr(dto.getOrderBy()));
                    singleDyn.set("top", dto.getTop());
                    singleDyn.set("asc", dto.getAsc());
                }
                SaveServiceHelper.save(new DynamicObject[] {singleDyn});

                // An unknown variable makes addDatasetVar throw, which rolls back the header and
                // single-value row saved above.
                addDatasetVar(dto, dataSet.getLong("id"));

                return dataSet.getLong("id");
            } catch (Throwable t) {
                // Throwable is caught, so errors as well as exceptions mark the transaction for
                // rollback before being rethrown as KDBizException.
                tx.markRollback();
                throw new KDBizException(t.getMessage());
            }
        }

    }

    /**
     * Drops empty items from a comma list without trimming: "a,,b," becomes "a,b", while " ,a"
     * keeps the blank item and stays " ,a". Null or empty input gives "".
     */
    private static String formatMultiSelectStr(String by) {
        if (StringUtils.isEmpty(by)) {
            return "";
        }
        List<String> list = new ArrayList<>(8);
        String[] parts = by.split(",");
        for (String one : parts) {
            if (StringUtils.isNotEmpty(one)) {
                list.add(one);
            }
        }
        return String.join(",", list);
    }

    /**
     * 单值数据集保存时会有使用了变量的情况
     * @param dto 数据集参数
     * @param datasetId 数据集id
     */
    public static void addDatasetVar(DatasetDto dto, long datasetId) {
        // Variable names come only from quoted expressions in the dto's details; no names means no
        // link rows.
        Set<String> variableSet = extractVariables(dto);
        if (variableSet.isEmpty()) {
            return;
        }

        // 查询变量id
        // 全局变量和当前章节变量
        QFilter qFilter = new QFilter("model", "=", dto.getDiscmodelId());
        // A scope "1" dataset may use only global variables; a scope "2" dataset may use global
        // ones and those of its own chapter. Any other scope adds no scope condition at all.
        if ("1".equals(dto.getScope())) {
            qFilter.and("scope", "=", "1");
        } else if ("2".equals(dto.getScope())) {
            QFilter filter1 = new QFilter("scope", "=", "1");
            QFilter filter2 = new QFilter("scope", "=", "2");
            filter2.and("chapterid", "=", dto.getChapterId());
            qFilter.and(filter1.or(filter2));
        }
        qFilter.and("number", "in", variableSet);
        DynamicObject[] varDyns = BusinessDataServiceHelper.load("fidm_disc_variable", "id,name,number", qFilter.toArray());
        // Finding none of the referenced variables is an error rather than a silent skip.
        if (varDyns == null || varDyns.length <= 0 ) {
            throw new KDBizException(ResManager.loadKDString("没有查询到可以使用的变量。", "DatasetSingleNewPlugin_15", "fi-bcm-formplugin", new Object[0]));
        }
        // 变量是否存在
        if (variableSet.size() != varDyns.length) {
            // Runs only when the row count differs from the name count; it reports the first name,
            // in set order, that has no matching row. If more rows than names come back, every
            // name is found and no error is raised.
            Set<String> queryNumbers = Stream.of(varDyns).map(var -> var.getString("number")).collect(Collectors.toSet());
            for (String variable : variableSet) {
                if (StringUtils.isEmpty(variable) ||  !queryNumbers.contains(variable)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("请检查变量 %s 是否可用。", "DatasetSingleNewPlugin_16", "fi-bcm-formplugin", new Object[0]), variable));
                }
            }
        }

        // One link row is saved per loaded variable row, tying the dataset id to the variable id.
        DynamicObject[] dyns = new DynamicObject[varDyns.length];
        int len = varDyns.length;
        for (int i = 0; i < len; i++) {
            DynamicObject varDyn = varDyns[i];
            DynamicObject datasetVariable = BusinessDataServiceHelper.newDynamicObject("fidm_dataset_variable");
            datasetVariable.set("dataset", datasetId);
            datasetVariable.set("variable", varDyn.getLong("id"));
            dyns[i] = datasetVariable;
        }

        SaveServiceHelper.save(dyns);
    }

    /**
     * Works in two stages: first the single-quoted segments of dto.buildDetails(), then the $name$
     * tokens inside each. For "'$year$-01' and $x$" only year is collected, because $x$ is outside
     * quotes; the set also removes repeats.
     */
    private static Set<String> extractVariables(DatasetDto dto) {

        Set<String> variableSet = new HashSet<>(8);
        // 正则解析使用了变量的所有表达式
        List<String> expressionList = findExpressionRegex(dto.buildDetails());
        if (expressionList == null || expressionList.isEmpty()) {
            return variableSet;
        }
        for (String exp : expressionList) {
            // 正则一个表达式中使用的变量
            List<String> variables = findVariables(exp);
            variableSet.addAll(variables);
        }

        return variableSet;
    }

    /**
     * Lists every variable linked to the dataset, whatever its scope, as maps with number, name,
     * value type, default value, member type, dimension and enum entries. variableResolveOf and
     * the dataset forms read these maps.
     */
    public static List<Map<String, Object>> getDatasetVariableList(Long datasetId) {
        DynamicObject[] dyns = queryDatasetVariable(datasetId, null);
        if (dyns == null || dyns.length <= 0) {
            return Collections.emptyList();
        }

        List<Map<String,Object>> list = new ArrayList<>(dyns.length);
        String defaultvalueid = null;
        for (DynamicObject dyn: dyns) {
            // Reset for each row so a member id from an earlier variable cannot carry over.
            defaultvalueid = null;
            Object value =  dyn.getString("defaultvalue");
            // For value type "4" the stored default is the id of a member of the entity named in
            // dimmembertype; the member's number replaces it and the id is kept in defaultvalueid.
            // If the member cannot be loaded, the raw stored value stays and defaultvalueid
            // remains null.
            if("4".equals(dyn.getString("valuetype")) && Objects.nonNull(dyn.get("dimmembertype")) && Objects.nonNull(dyn.get("defaultvalue"))){
                String entity = dyn.getString("dimmembertype");
                DynamicObject mem = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(dyn.getString("defaultvalue")), entity);
                if(Objects.nonNull(mem)){
                    value = mem.getString("number");
                    defaultvalueid = dyn.getString("defaultvalue");
                }
            }
            Map<String,Object> map = new HashMap<>(8);
            map.put("number", dyn.getString("number"));
            map.put("name", dyn.getString("name"));
            map.put("valuetype", dyn.getString("valuetype"));
            map.put("defaultvalue", value );
            map.put("dimmembertype", dyn.getString("dimmembertype"));
            map.put("disc_dim", dyn.getString("disc_dim"));
            map.put("entryentity", dyn.getDynamicObjectCollection("entryentity"));
            map.put("defaultvalueid", defaultvalueid);
            list.add(map);
        }

        return list;
    }


    /**
     * 查询数据集使用到的变量
     *
     * @param datasetId 数据集id
     * @param scope 变量使用范围 '1' '2'
     * @return List
     */
    private static DynamicObject[] queryDatasetVariable(Long datasetId, String scope) {
        // A null id returns null; callers check for null or an empty array.
        if (datasetId == null) {
            return null;
        }
        Set<Long> datasetIds = new HashSet<>(4);
        datasetIds.add(datasetId);
        return queryDatasetVariable(datasetIds, scope);
    }

    /**
     * Two lookups: the link rows give variable ids, then the variables are loaded. A null result
     * means no links or no variables matching the scope.
     */
    private static DynamicObject[] queryDatasetVariable(Set<Long> datasetIds, String scope) {
        if (datasetIds == null || datasetIds.size()<=0) {
            return null;
        }
        QFilter qFilter = new QFilter("dataset", "in", datasetIds);
        DynamicObject[] entrys = BusinessDataServiceHelper.load("fidm_dataset_variable", "variable", qFilter.toArray());
        if (entrys == null || entrys.length <= 0) {
            return null;
        }

        Set<Long> varIds = new HashSet<>(entrys.length);
        for (DynamicObject entry : entrys) {
            // variable is a reference field, so "variable.id" reads the referenced variable's id.
            varIds.add(entry.getLong("variable.id"));
        }

        QFilter filter = new QFilter("id", "in", varIds);
        // A null or empty scope applies no scope condition, so variables of every scope are
        // returned.
        if (scope != null && !scope.isEmpty()) {
            filter.and("scope", "=", scope);
        }
        DynamicObject[] dyns = BusinessDataServiceHelper.load("fidm_disc_variable",
            "id,number,name,valuetype,defaultvalue,dimmembertype,disc_dim,entryentity.enum_number,entryentity.enum_name,entryentity.isdefault", filter.toArray());
        if (dyns == null || dyns.length <= 0) {
            return null;
        }

        return dyns;
    }

    /**
     * 界面显示的数据集维度。
     * @param datasetId 数据集id
     * @return 显示的数据集维度列表
     */
    public List<Map<String, Object>> getShowDimList(Long datasetId) {
        // Same result as getDimList.
        return getDimList(datasetId);
    }

    /**
     * 得到多行数据集的维度和度量字段。
     *
     * @param datasetId 数据集id
     * @return 维度列表
     */
    public List<Map<String, Object>> getDimList(Long datasetId) {

        // Data types in this set count as numeric measures and get type suffix "M"; any other
        // extension field type gets "T".
        Set<String> caltype = Sets.newHashSet(DataTypeEnum.DEFAULT.getOIndex(),DataTypeEnum.CURRENCY.getOIndex(),DataTypeEnum.UNCURRENCY.getOIndex(),DataTypeEnum.PROPORTION.getOIndex());
        List<Map<String, Object>> result = new ArrayList<>(8);
        // A null id or a missing dataset gives an empty list, but an existing dataset of the wrong
        // type throws.
        if (datasetId == null) {
            return Collections.emptyList();
        }

        DynamicObject dataset = BusinessDataServiceHelper.loadSingle(datasetId, "fidm_dataset");
        if (dataset == null) {
            return Collections.emptyList();
        }
        String type = dataset.getString("type");
        if (!"2".equals(type)) {
            throw new KDBizException(ResManager.loadKDString("“数据集类型”必须是多行。", "DatasetServiceHelper_0", "fi-bcm-formplugin", new Object[0]));
        }

        // 取得数据集维度
        QFilter qFilter = new QFilter("dataset", "=", datasetId);
        DynamicObject[] entrys = BusinessDataServiceHelper.load("fidm_dataset_single",
                "dataset,datasrctype,datasrcid,extendsmodelid,expression,value,defvalue,groupby,orderby,asc,top", qFilter.toArray());
        // Exactly one single-value row is required; none or several is reported as a data error.
        if (entrys == null || entrys.length != 1) {
            throw new KDBizException(ResManager.loadKDString("数据错误。", "DatasetSingleNewPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }

        DataSetService dataSetService = new DataSetService();
        DynamicObject dyn = entrys[0];
        String datasrctype = dyn.getString("datasrctype");
        Long modelId = dyn.getLong("datasrcid");
        StringBuilder basesb = new StringBuilder();
        StringBuilder extsb = new StringBuilder();

        //  模型、成员维护(内置)模型、MDL模型
        Tuple<Long, String, Map<String, String>> data = fidmDimService.getShortNumbers(datasrctype, modelId, "1");
        // Type codes are built letter by letter: "L" for a valid long id in data.p1, otherwise
        // "R"; dimensions then add "B" for "epm_dimension" or "C" for any other value, and finally
        // "D". With a valid id and "epm_dimension" a dimension gets "LBD"; a numeric extension
        // field gets "LEM".
        if( LongUtil.isvalidLong(data.p1) ) {
            basesb.append("L");
            extsb.append("L");
        }else {
            basesb.append("R");
            extsb.append("R");
        }
        if("epm_dimension".equals(data.p2)){
            basesb.append("B");
        }else {
            basesb.append("C");
        }
        // Group-by fields take precedence over the expression: when both are set only the grouped
        // fields are listed. Fields that are not keys of data.p3 are dropped without error.
        String groupBy = dyn.getString("groupby");
        String value = dyn.getString("value");
        String expression = dyn.getString("expression");
        List<String> dims = new ArrayList<>(8);
        // 有分组时， 只有分组的字段。
        if (StringUtils.isNotEmpty(groupBy)) {


            dims = split(groupBy);
            Set<String> dimset = data.p3.keySet();
            for (String s : dims) {
                if (dimset.contains(s)){
                    Map<String, Object> one = new LinkedHashMap<>(4);
                    String info = data.p3.get(s);
                    // Each data.p3 value is read as "number;name;id", split on ';' into positions
                    // 0, 1 and 2.
                    String[] ds = info.split(";");
                    one.put("number", ds[0]);
                    one.put("name", ds[1]);
                    one.put("id", ds[2]);
                    one.put("type", new StringBuffer().append(basesb).append("D").toString());
                    result.add(one);
                }
            }

        } else if(StringUtils.isNotEmpty(expression)) {
            // Variables are first replaced by their default values, then each comma item is split
            // into dimension and member, and only the dimension part is matched. A dimension that
            // occurs in several items is added once per occurrence.
            expression = variableResolveOf(expression,  datasetId);
            dims = split(expression);
            Set<String> dimset = data.p3.keySet();
            for (String s : dims) {
                String[] parts = VDmFormula.splitDimAndMemb(s);
                String key = parts[0];
                if (dimset.contains(key)){
                    Map<String, Object> one = new LinkedHashMap<>(4);
                    String info = data.p3.get(key);
                    String[] ds = info.split(";");
                    one.put("number", ds[0]);
                    one.put("name", ds[1]);
                    one.put("id", ds[2]);
                    one.put("type", new StringBuffer().append(basesb).append("D").toString());
                    result.add(one);
                }
            }
        }

        // 如果取了度量字段，手动添加进去
        if ( LongUtil.isvalidLong(dyn.getLong("extendsmodelid"))) {
            extsb.append("E");

            List<String> vals = split(value);
            Map<String, String> extdata = fidmDimService.getExtendsFields(datasrctype, modelId, dyn.getLong("extendsmodelid"), "1");
            for (Map.Entry<String, String> s : extdata.entrySet()){
                if (vals.contains(s.getKey())){
                    Map<String, Object> one = new LinkedHashMap<>(4);
                    // 最后放一个条件控制是否是数值
                    if ( s.getValue().contains(";") ) {
                        // The field value is read as "name;data type"; values without ';' are
                        // skipped by the check above.
                        String[] parts = s.getValue().split(";");
                        one.put("number", s.getKey());
                        one.put("name", parts[0]);
                        if(caltype.contains(parts[1])){
                            one.put("type", new StringBuilder().append(extsb).append("M").toString());
                        }else{
                            one.put("type", new StringBuilder().append(extsb).append("T").toString());
                        }
                        result.add(one);
                    }
                }
            }

        }else{
            // 没有扩展模型时，添加默认的度量值字段
            Map<String, Object> one = new LinkedHashMap<>(4);
            one.put("number", "FMONEY");
            one.put("name", ResManager.loadKDString("度量值", "DatasetSingleNewPlugin_41", "fi-bcm-formplugin", new Object[0]));
            one.put("id", "");
            one.put("type", FidmDataTypeEnum.DM.getType());
            result.add(one);

        }

        return result;

    }

    /**
     * Splits on commas and trims each item: "a, b ,c" gives [a, b, c]. String.split drops trailing
     * empty parts, so "a,b," gives [a, b], while "a,,b" keeps an empty middle item.
     */
    private static List<String> split(String s) {
        String[] array = s.split(",");
        if (array != null && array.length > 0) {
            List<String> list = new ArrayList<>(8);
            for (String ele: array) {
                list.add(ele.trim());
            }

            return list;
        }else {
            return new ArrayList<>(8);
        }
    }

    /**
     * 把表达式中的变量替换成默认值
     *
     * @param exp 表达式
     * @param datasetId 数据集id，取这个数据集能用的变量
     * @return 新的表达式
     */
    public static String variableResolveOf(String exp, Long datasetId) {
        // Uses every variable linked to the dataset, global and chapter alike, as the source of
        // default values.
        List<Map<String, Object>> datasetVariableList = getDatasetVariableList(datasetId);
        return variableResolveOf(exp, datasetVariableList);
    }

    /**
     * 把表达式中的变量替换成默认值
     *
     * @param exp 表达式
     * @param datasetVariableList 能用到个变量的list
     * @return 新的表达式
     */
    public static String variableResolveOf(String exp, List<Map<String, Object>> datasetVariableList) {
        // Null or empty input gives "", never null.
        if (StringUtils.isEmpty(exp)) {
            return "";
        }
        if (datasetVariableList == null || datasetVariableList.isEmpty()) {
            return exp;
        }
        Map<String, String> allDataMap = new HashMap<>(16);
        for (Map<String, Object> map: datasetVariableList) {
            // Maps each variable number to its display default, so a member-type variable
            // contributes its member number rather than its id.
            allDataMap.put(map.get("number").toString(), map.get("defaultvalue").toString());
        }

        StringBuffer sb = new StringBuffer();
        Matcher matcher = VARIABLE_REGEX.matcher(exp);
        while (matcher.find()) {
            String findStr = matcher.group();
            // The surrounding dollar signs are stripped to get the number. For an unknown variable
            // or an empty default, appendReplacement is skipped, and the next append or appendTail
            // copies the original $name$ text through unchanged.
            String replacement = allDataMap.get(findStr.substring(1, findStr.length() - 1));
            if (replacement != null && !replacement.isEmpty()) {
                // A default such as "$100" would be read by appendReplacement as a group
                // reference, so it is written as "RDS_CHAR_DOLLAR100" here and turned back into
                // "$100" on return.
                if (replacement.contains("$")) {
                    replacement = replacement.replaceAll("\\$", RDS_CHAR_DOLLAR);
                }
                matcher.appendReplacement(sb, replacement);
            }
        }
        matcher.appendTail(sb);

        // The replacement "\\$" inserts a literal dollar sign for each marker.
        return sb.toString().replaceAll(RDS_CHAR_DOLLAR, "\\$");
    }

    /**
     * 解析字符串中所有单引号包围的表达式
     *
     * @param s 公式
     * @return 去掉单引号的表达式列表
     */
    public static List<String> findExpressionRegex(String s) {
        // For "'$a$+1' or 'x'" this returns ["$a$+1", "x"]; an unpaired trailing quote is ignored.
        Matcher matcher = EXPRESSION_REGEX.matcher(s);
        List<String> list = new ArrayList<>(8);
        while (matcher.find()) {
            String findStr = matcher.group();
            list.add(findStr.substring(1, findStr.length() - 1));
        }

        return list;
    }

    /**
     * 正则解析一个表达式中使用的所有变量。
     * @param s 表达式
     * @return 所有变量的number
     */
    public static List<String> findVariables(String s) {
        // For "$a$+$b_2$" this returns ["a", "b_2"]; in "$a$b$" only a is found, because the
        // search continues after the first match's closing dollar sign.
        Matcher matcher = VARIABLE_REGEX.matcher(s);
        List<String> list = new ArrayList<>(8);
        while (matcher.find()) {
            String findStr = matcher.group();
            list.add(findStr.substring(1, findStr.length() - 1));
        }

        return list;
    }

    /**
     * Format is checked first, then uniqueness of the number within the model. A dataset id of 0
     * means a new dataset; any other id excludes that dataset itself so it can keep its number
     * when edited.
     */
    public static void checkDatasetNumber(String number, long modelId, long datasetId) {
        checkDatasetNumberFormat(number);

        QFilter qFilter = new QFilter("discmodel", "=", modelId);
        qFilter.and("number", "=", number);
        if (datasetId != 0L) {
            qFilter.and("id", "!=", datasetId);
        }
        boolean exists = QueryServiceHelper.exists("fidm_dataset", qFilter.toArray());
        if (exists) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("编码 %s 已存在。", "DatasetServiceHelper_3", "fi-bcm-formplugin", new Object[0]),
                    number));
        }
    }

    /**
     * The final check allows only ASCII letters, digits and underscore, with at least one
     * character.
     */
    private static final Pattern DATASET_NUMBER_REGEX = Pattern.compile("^[a-zA-Z0-9_]+$");
    /**
     * A number made only of digits is rejected, so "123" fails while "a123" passes.
     */
    private static final Pattern DATASET_MUST_CONTAIN_REGEX = Pattern.compile("^[0-9]+$");
    public static void checkDatasetNumberFormat(String number) {
        // Checks run in order: a leading '.' or '_' or any ".." fails first, all digits fails
        // second, any other character fails last. "_a" fails the first check, "a.b" passes the
        // first two and fails the last.
        if (number.startsWith(".") || number.startsWith("_") || number.contains("..")) {
            throw new KDBizException(ResManager.loadKDString("编码只能包含半角数字、半角字母、半角下划线，不能以半角下划线开头。",
                    "DatasetServiceHelper_2", "fi-bcm-formplugin", new Object[0]));
        }

        Matcher matcher = DATASET_MUST_CONTAIN_REGEX.matcher(number);
        if (matcher.matches()) {
            throw new KDBizException(ResManager.loadKDString(
                    "编码必须包含半角字母或半角下划线。", "DatasetServiceHelper_5", "fi-bcm-formplugin", new Object[0]));
        }

        Matcher matcher2 = DATASET_NUMBER_REGEX.matcher(number);
        if (!matcher2.matches()) {
            throw new KDBizException(ResManager.loadKDString("编码只能包含半角数字、半角字母、半角下划线，不能以半角下划线开头。",
                    "DatasetServiceHelper_2", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * ILocaleString直接添加上后缀
     *
     * @param detail 多语言文本
     * @param postfix 后缀
     * @return 添加后缀后的多语言文本
     */
    public static Object addPostfix(ILocaleString detail, String postfix) {
        // Changes the given object in place and returns that same object: every language value
        // gets the postfix, so {"en": "Sales"} with "_copy" becomes {"en": "Sales_copy"}.
        detail.forEach((k, v) -> detail.put(k, v + postfix));
        return detail;
    }

    /**
     * 打开结果集预览界面
     *
     * @param plugin 插件
     * @param modelId 模型id
     * @param datasetId 数据集id
     */
    public static void openPreviewPage(AbstractFormPlugin plugin, long modelId, long datasetId) {
        // Opens the preview as a modal child page; the dataset id is passed as a long and the
        // model id as a string, and closing it calls back to the plugin with
        // dataset_preview_close.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("fidm_previewds");
        fsp.setStatus(OperationStatus.ADDNEW);
        fsp.setCustomParam("dataset_id", datasetId);
        fsp.setCustomParam("dmmodelid", modelId + "");
        fsp.setParentPageId(plugin.getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(plugin, DATASET_PREVIEW_CLOSE));
        plugin.getView().showForm(fsp);
    }

    public static void addDataSetF7Filter(QFilter qFilter, Long modelId, Long userId){
        Set<Long> noPermsDataSet = new HashSet<>(16);
        //无权限数据集
        noPermsDataSet.addAll(PermClassEntityHelper.getFIDMPermissionMap("fidm_dataset", modelId, userId).get("1"));
        qFilter.and(new QFilter("id", "not in", noPermsDataSet));
    }
}
