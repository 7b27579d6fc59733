/*
 * Runs batch data collection from a tree grid of organization rows, each holding template child
 * rows, for the model, scenario, year and period chosen on the page. Refreshes build the rows from
 * templates filtered by version, permission, validity range and an optional saved screening plan,
 * then mark each row with its execution status and page-dimension member text. The serialized node
 * tree, the template id list, the page-member text map, the plan filter lists and the last
 * recorded selection all live in the page cache. Row clicks, lazy node expansion and collection
 * read that cache back, so a refresh must have run first. A collection run goes from itemClick
 * through the period, submission, currency and ordering checks to doExecuteCollect, then
 * excuteCollect and DataCollectUtil.easyBatchExecuteDC. The ordering-options form and the
 * missing-member confirmation both re-enter that path through callbacks.
 */
package kd.fi.bcm.formplugin.intergration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.datacollet.DataCollectRowModel;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OrgServiceHelper;
import kd.fi.bcm.business.template.TemplateSortUtil;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ToStringHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.util.DataCollectUtil;
import kd.fi.bcm.formplugin.util.DimensionUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 数据采集执行
 */
public class DataCollectedNewPlugin extends AbstractBaseListPlugin implements TreeNodeQueryListener {
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DataCollectedNewPlugin.class);

    // 页面参数
    private static final String treeentryentity = "treeentryentity";// 树形分录的id
    /**
     * Page cache keys for state kept between requests: the template id list, the page-member text
     * map, the dispense map and the serialized node tree. release() removes all four, so the next
     * refresh re-queries templates and rebuilds the tree from scratch.
     */
    private static final String key_templateModelSerial = "templateModelSerial";
    private static final String key_templatePageDimMsgSerial = "templatePageDimMsgSerial";
    private static final String key_templateDispenseMapSerial = "templateDipenseMapSerial";
    private static final String key_collectDataTreeBillSerial = "collectDataTreeBillSerial";
    private static final String baritemap_dim_reflect = "baritemap_dim_reflect";// 科目、维度映射
    private static final String only_weave = "1";

    // 模板缓存
    private List<Long> templateIds;

    // 页面维度成员缓存
    private Map<String, String> templatePageDimDefaultMsgCache;
    /**
     * Lazily restored from the page cache by getTemplateDispenseMap and written back by
     * cacheResult; it lives only as long as this plugin instance.
     */
    private Map<String, Map<String, Boolean>> templateDipenseMap;

    /**
     * Page cache key for the current model id, stored as a string. afterCreateNewData fills it
     * when the page is opened with a modelID parameter, and validator, the template queries and
     * the log page all read it.
     */
    private static String modelCacheKey = "KEY_MODEL_ID";


    private static final String model = "model";
    private static final String scenario = "scenario";
    private static final String year = "year";
    private static final String period = "period";
    /**
     * The three fields set up in initialize as leaf-only single-member F7 pickers. A change to any
     * of them goes through propertyChangedDimUse and then refreshes the grid. Being a HashSet, its
     * iteration order is unspecified.
     */
    private static final Set<String> dimKeys = Sets.newHashSet(scenario, year, period);

    private static final String ID = "id";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String ORGTYPE = "orgtype";

    /**
     * Field key of the screening-plan F7. A non-null value makes propertyChanged call cacheParams,
     * which turns the plan into cached filter lists.
     */
    private static final String SCREENLIST = "screenlist";


    // 显示文本
    private String getOperationScreen() {
        // Labels for operation log entries, loaded from the fi-bcm-formplugin resource bundle so
        // they follow the user's language; writeLog callers use them as the operation name and the
        // detail text.
        return ResManager.loadKDString("\u7b5b\u9009", "DataCollectedNewPlugin_24", "fi-bcm-formplugin", new Object[0]);
    }

    // 显示文本
    private String getOperationScreenDetails() {
        return ResManager.loadKDString("\u67e5\u8be2", "DataCollectedNewPlugin_25", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationReset() {
        return ResManager.loadKDString("\u91cd\u7f6e\u6267\u884c\u72b6\u6001", "DataCollectedNewPlugin_26", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStatusSuccess() {
        return ResManager.loadKDString("\u6210\u529f", "DataCollectedNewPlugin_27", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStatusFail() {
        return ResManager.loadKDString("\u5931\u8d25", "DataCollectedNewPlugin_28", "fi-bcm-formplugin", new Object[0]);
    }


    @Override
    public void initialize() {
        // Listeners are registered here rather than at data creation, so they are in place before
        // any click or F7 event reaches this plugin.
        super.initialize();
        addlistener();

        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        // asMapF7toType marks scenario, year and period as LEAF type, and initSingleMemberF7 then
        // limits each of those F7 fields to single leaf-member selection.
        asMapF7toType(new ArrayList<>(dimKeys), SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);

        BasedataEdit screenlist = this.getControl(SCREENLIST);
        // The plan F7 gets this plugin as its before-select listener, so beforeF7Select can
        // restrict the list to the current model and the current user's own plans.
        screenlist.addBeforeF7SelectListener(this);
    }

    private void addlistener() {
        // Toolbar keys handled in itemClick; other item keys that reach itemClick are registered
        // elsewhere.
        addClickListeners("executecollect", "pagedimmember", "btn_refresh");
        TreeEntryGrid treeentry = (TreeEntryGrid) super.getControl(treeentryentity);
        // Single and double clicks both go to rowClick, which rebuilds the selection so that
        // choosing an organization row also selects its template rows.
        treeentry.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                rowClick(evt);
            }

            @Override
            public void entryRowDoubleClick(RowClickEvent evt) {
                rowClick(evt);
            }
        });
        // 选中任意行
        treeentry.addCellClickListener(this);
        // 超链接列
        treeentry.addHyperClickListener(hyperEvent -> hyperclick(hyperEvent));

    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        // Two confirmations come back here: "collect_comfirm" from doExecuteCollect when some rows
        // lack page members, and "confirm_one" from resetConfirm. Any answer other than Yes does
        // nothing.
        String callBackId = mbce.getCallBackId();
        if ("collect_comfirm".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            // The rows to collect were already cached under "executecollect" by doExecuteCollect
            // before the confirmation was shown, so excuteCollect reads them from there and not
            // from the grid.
            excuteCollect();
        } else if ("confirm_one".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            TreeEntryGrid treeEntryGrid = (TreeEntryGrid) getView().getControl(treeentryentity);
            // The selection is read at the time of confirmation, so rows changed while the message
            // box was open are the ones that get reset.
            int[] getSelecRows = treeEntryGrid.getSelectRows();
            resetToUnexecuted(getSelecRows);
        }
    }

    private void resetConfirm(String confirmCallBack) {
        // Asks for confirmation with OK/Cancel. The given callback id is how confirmCallBack tells
        // this reset request apart from the collection confirmation.
        getView().showConfirm(
                ResManager.loadKDString("\u786e\u8ba4\u91cd\u7f6e\u6267\u884c\u72b6\u6001\u4e3a\u672a\u6267\u884c\u5417\uff1f", "DataCollectedNewPlugin_0", "fi-bcm-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel,
                ConfirmTypes.Default,
                new ConfirmCallBackListener(confirmCallBack, this));
    }

    /**
     * 执行采集
     */
    public void excuteCollect() {
        // Collects the cached rows as template rows and hands them to the batch executor. Before
        // that it applies the ordering options and removes rows whose report status forbids
        // collection.
        List<Integer> selecRows = new ArrayList<>(16);
        boolean isSort = false;
        // With no cached ordering options the run is a plain recollect of exactly the chosen rows:
        // isSort false, isRecollect true.
        boolean isRecollect = true;
        Multimap<Long, Long> realSelectRow = HashMultimap.create();
        // "reData" is the result of the ordering-options form, stored by closedCallBack. It is
        // removed after one read so a later run without that form does not reuse stale options.
        if (getPageCache().get("reData") != null) {
            Map<String, Object> reData = SerializationUtils.fromJsonString(getPageCache().get("reData"), Map.class);
            isSort = (boolean) reData.get("isSort");
            isRecollect = (boolean) reData.get("isRecollect");
            getPageCache().remove("reData");
        }
        try {
            // doExecuteCollect cached these row indexes as a JSON array. If the cast fails, the
            // IOException is only logged, the list stays empty and the method ends at the empty
            // check below.
            selecRows = (List<Integer>) JSONUtils.cast(getPageCache().get("executecollect"), List.class);
            if (isSort) {// 依据合并处理，重新计算选择的行信息
                // When sorting is requested, checkSelect widens the selection with the templates
                // that come before the chosen ones in template order, and fills realSelectRow with
                // the pairs the user actually picked.
                selecRows = checkSelect(selecRows, realSelectRow, isRecollect);
            }
        } catch (IOException e) {
           log.error("io error", e);
        }

        // 根据报表状态更新选中的行
        selecRows = selectRowByReportStatus(selecRows, isRecollect);
        // Nothing left to run: the same notification as a real start is shown and the grid is
        // refreshed, but no collection is started.
        if (selecRows.isEmpty()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("\u53d6\u6570\u6267\u884c\u4e2d\uff0c\u62a5\u8868\u72b6\u6001\u4e3a\u672a\u7f16\u5236\u3001\u7f16\u5236\u4e2d\u6216\u5df2\u6253\u56de\u7684\u62a5\u8868\u53c2\u4e0e\u6267\u884c\uff0c\u53ef\u4ee5\u901a\u8fc7\u6267\u884c\u65e5\u5fd7\u67e5\u770b\u8be6\u60c5\u3002",
                    "DataCollectedNewPlugin_1", "fi-bcm-formplugin", new Object[0]));
            refrushByFilter();
            return;
        }

        Map<String, Long> orgmap = new HashMap<String, Long>();
        List<Long> alltmpIds = new ArrayList<Long>(selecRows.size());
        Multimap<Long, DataCollectRowModel> dataCollectRowsByOrg = HashMultimap.create();
        Multimap<Long, Long> organdtmp = HashMultimap.create();
        List<String> opDescriotions = new ArrayList<>();
        for (int i : selecRows) {
            // Organization root rows carry pid 0. Only template rows, whose id is the template id
            // and whose pid is the organization id, become collection items.
            if (this.getModel().getEntryRowEntity(treeentryentity, i).getLong("pid") != 0) {
                Long templateId = this.getModel().getEntryRowEntity(treeentryentity, i).getLong("id");
                Long orgId = this.getModel().getEntryRowEntity(treeentryentity, i).getLong("pid");

                String orgNum = this.getModel().getEntryRowEntity(treeentryentity, i).getString("orgnumber");
                // Keyed by organization number, so several templates of one organization keep a
                // single entry with the same id.
                orgmap.put(orgNum, orgId);
                DataCollectRowModel dataCollectModel = new DataCollectRowModel(orgId, templateId, orgNum);
                dataCollectRowsByOrg.put(orgId, dataCollectModel);
                alltmpIds.add(templateId);
                // HashMultimap ignores repeated organization/template pairs, so a row listed twice
                // is collected once.
                organdtmp.put(orgId, templateId);
                DynamicObject entryRowEntity = getModel().getEntryRowEntity(treeentryentity, i);
                //数据采集操作日志
                opDescriotions.add(entryRowEntity.getString("orgnumber") + " " + entryRowEntity.getString("orgname") + " "
                        + entryRowEntity.getString("tempnumber") + " " + entryRowEntity.getString("template"));
            }
        }
        DynamicObject modelObj = (DynamicObject) this.getModel().getValue(model);
        DynamicObject scenarioObj = (DynamicObject) this.getModel().getValue(scenario);
        DynamicObject fyObj = (DynamicObject) this.getModel().getValue(year);
        DynamicObject periodObj = (DynamicObject) this.getModel().getValue(period);
        // The filter covers the current scenario, year, period and model. The "in" lists of
        // organizations and templates form a cross product, so the exact pairs to run travel
        // separately in organdtmp.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("scenario", "=", scenarioObj.getLong("id"));
        qfBuilder.add("fy", "=", fyObj.getLong("id"));
        qfBuilder.add("period", "=", periodObj.getLong("id"));
        qfBuilder.add("model", "=", modelObj.getLong("id"));
        qfBuilder.add("org.id", "in", orgmap.values());
        qfBuilder.add("template.id", "in", alltmpIds);
        // isRecollect, isSort and realSelectRow let the executor tell the pairs the user picked
        // apart from the prerequisite templates that checkSelect added.
        DataCollectUtil.easyBatchExecuteDC(orgmap, organdtmp, qfBuilder, modelObj, scenarioObj, fyObj, periodObj, isRecollect, isSort, realSelectRow);

        //数据采集日志
        if (opDescriotions.size() > 0) {
            // Each row description is placed into the localized "%1$s" message and the whole list
            // is written as one batch of operation log records for the current model.
            opDescriotions = opDescriotions.stream().map(desc -> String.format(ResManager.loadKDString("%1$s \u6570\u636e\u91c7\u96c6\u6267\u884c\u6210\u529f", "DataCollectedNewPlugin_2", "fi-bcm-formplugin", new Object[0]), desc)).collect(Collectors.toList());
            OperationLogUtil.batchWriteOperationLog(getView(), ResManager.loadKDString("\u6267\u884c\u6570\u636e\u91c7\u96c6", "DataCollectedNewPlugin_3", "fi-bcm-formplugin", new Object[0]), opDescriotions, getModelId());
        }
        // 提示：任务已经发起，执行详情可在执行日志中查看
        this.getView().showSuccessNotification(ResManager.loadKDString("\u53d6\u6570\u6267\u884c\u4e2d\uff0c\u62a5\u8868\u72b6\u6001\u4e3a\u672a\u7f16\u5236\u3001\u7f16\u5236\u4e2d\u6216\u5df2\u6253\u56de\u7684\u62a5\u8868\u53c2\u4e0e\u6267\u884c\uff0c\u53ef\u4ee5\u901a\u8fc7\u6267\u884c\u65e5\u5fd7\u67e5\u770b\u8be6\u60c5\u3002",
                "DataCollectedNewPlugin_1", "fi-bcm-formplugin", new Object[0]));
        // The refresh rebuilds the grid so the new statuses show, and showProcess then opens the
        // progress dialog for the same model, scenario, year and period.
        refrushByFilter();
        // 显示执行进度
        showProcess();
    }

    /**
     * 检查是否需要重新计算选择的行
     * @param selecRows
     * @param realSelectRow
     * @return
     */
    private List<Integer> checkSelect(List<Integer> selecRows, Multimap<Long, Long> realSelectRow, boolean isRecollect) {
        // Reads the model, year and period of the page; scenario is fetched as well but template
        // ordering does not use it.
        DynamicObject modelObj = (DynamicObject) this.getModel().getValue(model);
        DynamicObject scenarioObj = (DynamicObject) this.getModel().getValue(scenario);
        DynamicObject fyObj = (DynamicObject) this.getModel().getValue(year);
        DynamicObject periodObj = (DynamicObject) this.getModel().getValue(period);

        List<Long> tids = new ArrayList<>();
        // Every template id of the model is collected so that TemplateSortUtil can place the
        // chosen templates among all of them.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "id", new QFilter[]{new QFilter("model", "=", modelObj.getLong("id"))});
        doc.forEach(t -> tids.add(t.getLong("id")));

        // 获取已经排序的模板
        List<String> sort = TemplateSortUtil.sort(modelObj.getLong("id"), fyObj.getLong("id"), periodObj.getLong("id"), tids);

        Multimap<String, String> organdTmp = HashMultimap.create();
        for (int i : selecRows) {
            if (this.getModel().getEntryRowEntity(treeentryentity, i).getLong("pid") != 0) {
                String templateId = this.getModel().getEntryRowEntity(treeentryentity, i).getString("id");
                String orgId = this.getModel().getEntryRowEntity(treeentryentity, i).getString("pid");
                organdTmp.put(orgId, templateId);
                // In non-recollect mode the user's own pairs are recorded here, before the
                // widening below mixes in the added prerequisites.
                if (!isRecollect) {
                    realSelectRow.put(Long.valueOf(orgId), Long.valueOf(templateId));
                }
            }
        }
        // For each organization the list holds its chosen templates plus every sorted template up
        // to the latest chosen one. Example: sort = [t1, t2, t3, t4] and t3 chosen for org A gives
        // max = 2 and ts = [t3, t1, t2, t3]. The repeat does no harm because the list is only
        // tested with contains.
        Map<String, List<String>> orgtotmp = new HashMap<>(organdTmp.size());
        for (String org : organdTmp.keySet()) {
            int max = -1;
            List<String> ts = new ArrayList<>(organdTmp.get(org).size());
            for (String t : organdTmp.get(org)) {
                int last = sort.lastIndexOf(t);
                if (last > max) {
                    max = last;
                }
                ts.add(t);
            }
            // max stays -1 when none of the organization's chosen templates appears in the sorted
            // list, and then only the chosen templates are kept.
            if (max >= 0) {
                ts.addAll(sort.subList(0, max + 1));
            }
            orgtotmp.put(org, ts);
        }
        List<Integer> newSelect = new ArrayList<>();
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity(treeentryentity);
        // Rows are matched by their (pid, id) pair against the widened lists. Only rows already
        // present in the grid can be added, so templates of organizations that were never expanded
        // are not picked up here.
        for (int row = 0; row < entryRows.size(); row++) {
            DynamicObject obj = entryRows.get(row);
            String templateId = obj.getString("id");
            String orgId = obj.getString("pid");
            if (orgtotmp.get(orgId)!=null && orgtotmp.get(orgId).contains(templateId)) {
                // The loop index is the grid row index.
                newSelect.add(row);
            }
        }
        return newSelect;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) getView().getControl(treeentryentity);
        // If the first selected index no longer maps to a row, the grid's remembered selection is
        // stale, and it is cleared before any action uses it.
        if (treeEntryGrid.getSelectRows().length > 0 && this.getModel().getEntryRowEntity(treeentryentity, treeEntryGrid.getSelectRows()[0]) == null) {
            treeEntryGrid.clearEntryState();
        }
        switch (key) {
            case "pagedimmember":
                int[] selectRows = treeEntryGrid.getSelectRows();
                if (selectRows == null || selectRows.length == 0) {
                    getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u884c\u3002", "DataCollectedNewPlugin_5", "fi-bcm-formplugin", new Object[0]));
                    break;
                }
                // 执行日志状态行的不允许事件
                if (this.getModel().getEntryRowEntity(treeentryentity, selectRows[0]).getLong("pid") != 0) {
                    showPageDimSetting(selectRows[0]);
                } else {
                    if (selectRows.length > 1 && this.getModel().getEntryRowEntity(treeentryentity, selectRows[1]).getLong("pid") != 0) {
                        showPageDimSetting(selectRows[1]);
                        return;
                    }
                    getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5177\u4f53\u884c\u3002", "DataCollectedNewPlugin_4", "fi-bcm-formplugin", new Object[0]));
                }
                break;
            case "btn_refresh":
                // release() drops the cached tree, the template list and the page-member text, so
                // the refresh re-queries templates instead of reusing them.
                release();
                refrushByFilter();
                break;
            case "bar_showmerge":
                // Switching the organization mode changes both the organization tree and the
                // template set (getTemplateModels filters by it), so swtichOrg clears every
                // dependent cache.
                swtichOrg(false);
                break;
            case "bar_showleaf":
                swtichOrg(true);
                break;
            case "executecollect":
                int[] selecRows = treeEntryGrid.getSelectRows();
                if (selecRows.length <= 0){
                    getView().showTipNotification(
                            ResManager.loadKDString("\u8bf7\u9009\u62e9\u5177\u4f53\u884c\u3002", "DataCollectedNewPlugin_4", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // Checks run in order and each returns true after showing its own notification:
                // the data period must be open, no organization may be submitted or archived, and
                // no auto-converting organization may have a foreign page currency.
                if (checkPeriodStatus(selecRows)) {
                    return;
                }
                if (checkMcStatus(selecRows)) {
                    return;
                }
                if (checkCurrency(selecRows)){
                    return;
                }
                // If any template group in the selection has a collection order record, the
                // ordering-options form is shown first. Its close callback caches the choices in
                // "reData" and calls doExecuteCollect again.
                if (checkIsSetOrder(selecRows)){
                    showConfirm();
                }else{
                    doExecuteCollect(selecRows);
                }

                break;
            case "collectlog":
                showDatacollectLog();
                break;
            case "screenplan":
                // Opens the screening-plan editor modally with the current model. The "refresh"
                // close callback reapplies the plan when the dialog returns data.
                FormShowParameter showParam = new FormShowParameter();
                showParam.setFormId("bcm_datacollectscreen");
                showParam.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack back = new CloseCallBack(this, "refresh");
                getModel().getEntryEntity(treeentryentity);
                Object model = getModel().getValue("model");
                Map<String, Object> param = new HashMap<>();
                param.put("model", model);
                showParam.setCustomParams(param);
                showParam.setCloseCallBack(back);
                getView().showForm(showParam);
                // The log entry is written when the editor opens, whatever is then done in the
                // dialog.
                writeLog(getOperationScreen(), getOperationScreenDetails() + getOperationStatusSuccess());
                break;
            case "orgperiodmap":
                FormShowParameter page = new FormShowParameter();
                page.setFormId("bcm_org_period");
                page.setCustomParam("modelId", this.getModelId());
                page.setStatus(OperationStatus.EDIT);
                page.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(page);
                break;
            case "btn_resetstatus":
                int[] getSelecRows = treeEntryGrid.getSelectRows();
                if (getSelecRows.length <= 0){
                    getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5177\u4f53\u884c\u3002", "DataCollectedNewPlugin_4", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                resetConfirm("confirm_one");
                break;
            case "bar_clear":
                clearLog();
                break;
            case "close":
                this.getView().close();
                break;
            case baritemap_dim_reflect:
                showDimMapping();
                break;
            case "bar_numberorder":
                // The stored flag is true for sequence ordering (see getUserSelectSortMethod).
                // Clicking this button stores false, which means number ordering, and swaps which
                // of the two buttons is visible.
                saveUserSelect("isNumberOrderVisable", false);
                this.getView().setVisible(false, "bar_numberorder");
                this.getView().setVisible(true, "bar_seqorder");
                refrushByFilter();
                break;
            case "bar_seqorder":
                // Stores true so templates sort by sequence, then shows the button that switches
                // back to number ordering.
                saveUserSelect("isNumberOrderVisable", true);
                this.getView().setVisible(true, "bar_numberorder");
                this.getView().setVisible(false, "bar_seqorder");
                refrushByFilter();
                break;
            case "process":
                // Opens the same progress dialog that a collection run opens, using the current
                // filter values.
                showProcess();
                break;
            case "membermap":
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("bcm_membermap");
                formShowParameter.setCustomParam("modelId", this.getModelId());
                formShowParameter.setStatus(OperationStatus.EDIT);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(formShowParameter);
                break;
            default:
                break;
        }
    }

    /**
     * 切换显示明细组织或合并组织
     */
    private void swtichOrg(boolean isleaf) {
        // "leaf" or "merge" in the page cache is what isShowMerge reads. It decides which
        // organizations are loaded and, in merge mode, limits templates to those not saved by
        // dimension.
        getPageCache().put(ORGTYPE, isleaf ? "leaf" : "merge");
        // Plan filters are cleared as well, because their organization numbers may not exist in
        // the other mode's organization tree.
        clearFilterCache();
        release();
        // Only the button for the other mode stays visible: in leaf mode bar_showmerge is shown
        // and bar_showleaf is hidden.
        this.getView().setVisible(isleaf, new String[] { "bar_showmerge" });
        this.getView().setVisible(!isleaf, new String[] { "bar_showleaf" });
        refrushByFilter();
    }

    private boolean isShowMerge() {
        return "merge".equals(getPageCache().get(ORGTYPE));
    }

    /**
     * 科目、维度映射
     */
    private void showDimMapping() {
        // The model comes from the user's saved F7 selection rather than from the page field; with
        // no selection the tip is shown and nothing opens.
        String modelId = UserSelectUtil.getF7SelectId(this.getView(), model);
        if (modelId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4f53\u7cfb\u3002", "IntergrationListPlugin_4", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_dimensionmap_page");
        showParameter.setCustomParam("modelId", modelId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 显示执行进度窗口
     */
    private void showProcess() {
        // Uses the same saved-selection lookup as showDimMapping; the progress form needs the
        // model id as a Long.
        String modelId = UserSelectUtil.getF7SelectId(this.getView(), model);
        if (modelId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4f53\u7cfb\u3002", "IntergrationListPlugin_4", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // All three dimension values must be set, since the progress dialog is opened with their
        // ids as custom parameters.
        if (this.getModel().getValue(scenario) != null && this.getModel().getValue(year) != null && this.getModel().getValue(period) != null) {
            DynamicObject scenarioObj = (DynamicObject) this.getModel().getValue(scenario);
            DynamicObject yearObj = (DynamicObject) this.getModel().getValue(year);
            DynamicObject periodObj = (DynamicObject) this.getModel().getValue(period);

            Long scenarioId = scenarioObj.getLong(ID);
            Long yearId = yearObj.getLong(ID);
            Long periodId = periodObj.getLong(ID);

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_datacollectprocess");
            showParameter.setCustomParam(model, LongUtil.toLong(modelId));
            showParameter.setCustomParam(scenario, scenarioId);
            showParameter.setCustomParam(year, yearId);
            showParameter.setCustomParam(period, periodId);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8fc7\u6ee4\u6761\u4ef6\u3002", "IntergrationListPlugin_5", "fi-bcm-formplugin", new Object[0]));
        }


    }

    /**
     * 根据条件刷新树形列表
     */
    private void refrushByFilter() {
        // Picks between the full reload and the plan-filtered reload, using the filter lists that
        // cacheParams stored.
        List<String> numberList = new ArrayList<String>(10);
        List<String> templateClassNameList = new ArrayList<String>(10);
        List<String> templateList = new ArrayList<String>(10);

        String numberListSerial = getPageCache().get("numberList");
        String templateClassNameListSerial = getPageCache().get("templateClassNameList");
        String templateListSerial = getPageCache().get("templateList");

        // Each list is stored with toByteSerialized, so a missing cache entry leaves the matching
        // list empty.
        if (StringUtils.isNotEmpty(numberListSerial)) {
            numberList = (List<String>) deSerializedBytes(numberListSerial);
        }
        if (StringUtils.isNotEmpty(templateClassNameListSerial)) {
            templateClassNameList = (List<String>) deSerializedBytes(templateClassNameListSerial);
        }
        if (StringUtils.isNotEmpty(templateListSerial)) {
            templateList = (List<String>) deSerializedBytes(templateListSerial);
        }

        // With all three lists empty the grid is reloaded unfiltered. A plan whose organizations,
        // templates and catalogs all resolved to nothing therefore looks the same as having no
        // plan.
        if (numberList.size() <= 0 && templateClassNameList.size() <= 0 && templateList.size() <= 0) {
            refrushBillList();
        } else {
            refreshByParam(numberList, templateClassNameList, templateList);
        }

    }

    private void clearFilterCache() {
        // 交换页面场景
        this.getModel().beginInit();
        this.getModel().setValue(SCREENLIST, null);
        this.getModel().endInit();
        // All six lists that cacheParams writes are removed, names and ids alike, so
        // refrushByFilter falls back to the unfiltered reload.
        getPageCache().remove("numberList");
        getPageCache().remove("orgIdList");
        getPageCache().remove("templateClassNameList");
        getPageCache().remove("templateClassIdList");
        getPageCache().remove("templateList");
        getPageCache().remove("templateIdList");
    }

    /**
     * 清除采集日志过滤条件下的记录
     */
    private void clearLog() {
        // Deletes the collection log records of the current model, scenario, year and period,
        // leaving out members the user has no permission on, and reports how many were deleted.
        Long modelId = getModelId();
        if (this.getModel().getValue(scenario) != null && this.getModel().getValue(year) != null && this.getModel().getValue(period) != null) {
            DynamicObject scenarioObj = (DynamicObject) this.getModel().getValue(scenario);
            DynamicObject yearObj = (DynamicObject) this.getModel().getValue(year);
            DynamicObject periodObj = (DynamicObject) this.getModel().getValue(period);

            Long scenarioId = scenarioObj.getLong(ID);
            Long yearId = yearObj.getLong(ID);
            Long periodId = periodObj.getLong(ID);

            QFilter filter = new QFilter(model, "=", modelId);
            filter.and(new QFilter(scenario, "=", scenarioId));
            filter.and(new QFilter("fy", "=", yearId));
            filter.and(new QFilter(period, "=", periodId));

            // The second filter from PermClassEntityHelper limits the delete to records the
            // current user is permitted to see, so other users' restricted members keep their
            // logs.
            int sum = DeleteServiceHelper.delete("bcm_datacollectlog",
                    new QFilter[]{filter,
                            PermClassEntityHelper.getNoPermMemberFilter(getModelId())});
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("\u5220\u9664\u6210\u529f\uff0c\u5171%s\u6761", "DataCollectedNewPlugin_6", "fi-bcm-formplugin", new Object[0]), sum));
            if (yearObj != null && periodObj != null && scenarioObj != null) {
                String yearName = yearObj.getString("name");
                String periodName = periodObj.getString("name");
                String scenarioName = scenarioObj.getString("name");
                // The operation log records the scenario, year and period names together with the
                // localized success text.
                this.writeLog(OpItemEnum.CLEARLOG.getName(), scenarioName + " " + yearName + periodName + " " + OpItemEnum.CLEARSUCCESS.getName());
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8fc7\u6ee4\u6761\u4ef6\u3002", "IntergrationListPlugin_5", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 判断期间状态
     *
     * @param selectRows
     * @return
     */
    private boolean checkPeriodStatus(int[] selectRows) {
        // The period check applies only when model parameter CM012 is enabled; otherwise every
        // selection passes.
        boolean isEnable = ConfigServiceHelper.getBoolParam(getModelId(), "CM012");
        if (isEnable) {
            // Organization root rows carry an organization number too, so they take part in this
            // check along with template rows.
            List<String> orgNumbers = new ArrayList<>(selectRows.length);
            Map<String, String> orgNumberMap = new HashMap<>(16);
            for (int row : selectRows) {
                DynamicObject entryRowEntity = getModel().getEntryRowEntity(treeentryentity, row);
                String orgNumber = entryRowEntity.getString("orgnumber");
                String orgName = entryRowEntity.getString("orgname");
                orgNumbers.add(orgNumber);
                orgNumberMap.put(orgNumber, orgName);
            }
            // Duplicates are removed because several template rows of one organization repeat its
            // number, and the count comparison below needs one entry per organization.
            orgNumbers = orgNumbers.stream().distinct().collect(Collectors.toList());
            Long modelid = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
            Long scenarioid = ((DynamicObject) this.getModel().getValue("scenario")).getLong("id");
            Long yearid = ((DynamicObject) this.getModel().getValue("year")).getLong("id");
            Long periodid = ((DynamicObject) this.getModel().getValue("period")).getLong("id");
            QFilter[] qFilters = getQFilter(modelid, orgNumbers, scenarioid, yearid, periodid, "datastatus");
            // Only period records whose datastatus is "A" are returned (see getQFilter); any
            // organization without such a record is treated as closed or not opened.
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_periodmanageentity", "id, orgnumber, datastatus, entrystatus", qFilters);

            List<String> orgName = new ArrayList<>(16);
            // Fewer matching records than organizations means some organization is missing.
            // Example: organizations [A, B, C] with records for A and C leaves B, so B's name is
            // reported and true stops the run.
            if (doc.size() < orgNumbers.size()) {
                for (DynamicObject periodDyn : doc) {
                    String orgNumber = periodDyn.getString("orgnumber");
                    orgNumbers.remove(orgNumber);
                }
                for (int i = 0; i < orgNumbers.size(); i++) {
                    orgName.add(orgNumberMap.get(orgNumbers.get(i)));
                }
                orgName = orgName.stream().distinct().collect(Collectors.toList());
                getView().showTipNotification(
                        String.format(ResManager.loadKDString("%s\u671f\u95f4\u6570\u636e\u671f\u95f4\u5df2\u5173\u95ed\u6216\u672a\u5f00\u542f\uff0c\u65e0\u6cd5\u8fdb\u884c\u64cd\u4f5c\u3002",
                                "DataCollectedNewPlugin_7", "fi-bcm-formplugin", new Object[0]), String.join(",", orgName)));
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the filters that the query applies together: model, organization number list,
     * scenario, year, period, and the given status field equal to "A".
     */
    private QFilter[] getQFilter(Long model, List<String> orgNumbers, Long scenario, Long year, Long period, String statusField) {
        QFilter qfModel = new QFilter("model", "=", model);
        QFilter qfOrg = new QFilter("orgnumber", "in", orgNumbers);
        QFilter qfScenario = new QFilter("scenario", "=", scenario);
        QFilter qfYear = new QFilter("year", "=", year);
        QFilter qfPeriod = new QFilter("period", "=", period);
        QFilter qfStatus = new QFilter(statusField, "=", "A");
        return new QFilter[]{qfModel, qfOrg, qfScenario, qfYear, qfPeriod, qfStatus};
    }

    /**
     * 重置执行状态
     *
     * @param getSelecRows
     */
    private void resetToUnexecuted(int[] getSelecRows) {
        // Sets the stored collection status back to "1", which fillExecuteStatus shows as
        // TOEXCUTE, for each selected row in the current model, scenario, year and period, then
        // refreshes.
        long modelId = getModelId();
        long scenarioId = ((DynamicObject) this.getModel().getValue(scenario)).getLong("id");
        long yearId = ((DynamicObject) this.getModel().getValue(year)).getLong("id");
        long periodId = ((DynamicObject) this.getModel().getValue(period)).getLong("id");

        DynamicObjectCollection docLog = new DynamicObjectCollection();

        Map<String, Long> orgMap = new HashMap<String, Long>(10);
        // Maps organization number to id over the organizations the user may see in the current
        // mode; a row whose organization is not in this map gets a null id in its clause.
        DynamicObjectCollection orgs = getHavePermOrgSet();
        if (orgs != null) {
            orgs.forEach(e -> {
                String number = e.getString(NUMBER);
                long id = e.getLong(ID);
                orgMap.put(number, id);
            });
        }

        // This suffix is appended once per batch by updateDatacollect after the trailing "or" is
        // cut off.
        String commonFilter = " and fmodelid = " + modelId + " and fscenarioid = " + scenarioId +
                " and fyearid = " + yearId + " and fperiodid = " + periodId;
        StringBuilder filter = new StringBuilder();
        int accout = 0;
        for (int i : getSelecRows) {
            // Rows are sent in batches of 10000 clauses. updateDatacollect returns 0, which resets
            // the counter, and the builder and log list are emptied for the next batch.
            if (accout >= 10000) {
                accout = updateDatacollect(commonFilter, filter, docLog);
                filter.setLength(0);
                docLog.clear();
            }
            {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(treeentryentity, i);
                Long templateId = entryRowEntity.getLong(ID);
                String orgNumber = entryRowEntity.getString("orgnumber");
                // Each row adds "(ftemplateid = t and forgid = o) or"; updateDatacollect later
                // removes the two characters of the final "or".
                filter.append("(ftemplateid = ").append(templateId).append(" and forgid = ")
                        .append(orgMap.get(orgNumber)).append(") or");
                // Only rows with a template number, that is template rows, get a reset log entry.
                if (StringUtils.isNotEmpty(entryRowEntity.getString("tempnumber"))) {
                    docLog.add(entryRowEntity);
                }
                accout++;
                if (this.getModel().getEntryRowEntity(treeentryentity, i).getLong("pid") != 0) {

                }
            }
        }
        // Runs the last batch, which holds whatever is left after the batches of 10000 above.
        updateDatacollect(commonFilter, filter, docLog);
        refrushByFilter();
    }

    private int updateDatacollect(String commonFilter, StringBuilder filter, DynamicObjectCollection docLog) {
        // Drops the last two characters, the trailing "or", and appends the shared model,
        // scenario, year and period conditions.
        String condition = filter.substring(0, filter.length() - 2) + commonFilter;
        try {
            // Writes straight to t_bcm_datacollect on the "bcm" route and skips the entity layer.
            DB.execute(new DBRoute("bcm"), "update t_bcm_datacollect set fcollectstatus='1' where " + condition);
            writeResetOpLog(docLog, getOperationStatusSuccess());
        } catch (Throwable e) {
            writeResetOpLog(docLog, getOperationStatusFail());
            throw e;
        }
        // Always 0, so the caller can reset its batch counter with the return value.
        return 0;
    }

    // 重置数据采集执行状态操作日志
    private void writeResetOpLog(DynamicObjectCollection docLog, String status) {
        // Writes one operation log record per template row, with organization number, name,
        // template number and name, a localized action text and the given status.
        for (DynamicObject dy : docLog) {
            String orgNumber = dy.getString("orgnumber");
            String orgname = dy.getLocaleString("orgname").getLocaleValue();
            String tempnumber = dy.getString("tempnumber");
            String template = dy.getString("template");
            String details = ResManager.loadKDString("\u91cd\u7f6e\u53d6\u6570\u6267\u884c\u72b6\u6001", "DataCollectedNewPlugin_29", "fi-bcm-formplugin", new Object[0]);
            String logs = String.format("%s %s %s %s %s%s", orgNumber, orgname, tempnumber, template, details, status);
            this.writeLog(getOperationReset(), logs);
        }
    }

    /**
     * 检查币别
     * 组织开启自动折算，且报表页面维币别不是原币时，不允许执行取数
     *
     * @param selecRows
     */
    private boolean checkCurrency(int[] selecRows) {

        // Blocks collection for organizations that have automatic currency conversion and a
        // page-dimension currency other than EC, DC or their own currency.
        String modelNum = ((DynamicObject) this.getModel().getValue(model)).getString(NUMBER);
        Long scenarioId = ((DynamicObject) this.getModel().getValue(scenario)).getLong(ID);
        Long yearId = ((DynamicObject) this.getModel().getValue(year)).getLong(ID);
        Long periodId = ((DynamicObject) this.getModel().getValue(period)).getLong(ID);

        Map<Long, String> orgIdAndNameMap = new HashMap<>(16);
        Map<Long, String> templateIdAndName = new HashMap<>(16);

        for (int i : selecRows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(treeentryentity, i);
            templateIdAndName.put(entryRowEntity.getLong("id"), entryRowEntity.getString("template"));
            String orgNumber = entryRowEntity.getString("orgnumber");
            // The organization id is looked up in the model's entity dimension by number, so root
            // rows and template rows of the same organization resolve to the same id.
            Long orgId = MemberReader.findMemberByNumber(modelNum, DimTypesEnum.ENTITY.getNumber(), orgNumber).getId();
            String orgName = entryRowEntity.getString("orgname");
            orgIdAndNameMap.put(orgId, orgName);
        }
        // Only organization/template pairs with a foreign page currency come back, so
        // organizations with no page currency setting are never blocked here.
        Map<Long, Set<Long>> orgAndTemplates = getOrgIdAndNotEc(modelNum, orgIdAndNameMap.keySet(), templateIdAndName.keySet());
        List<String> orgNameList = new ArrayList<>(16);
        for (Long id : orgAndTemplates.keySet()) {
            // queryOrgRate returns the organization's rate settings for this scenario, year and
            // period; its "isautoconvert" flag decides whether the organization is blocked.
            boolean isAutoConvert = (boolean) ExchangeQueryService.queryOrgRate(getModelId(), id, scenarioId, yearId, periodId).get("isautoconvert");
            if (isAutoConvert) {
                orgNameList.add(orgIdAndNameMap.get(id));
            }
        }
        if (orgNameList.size() > 0) {
            getView().showTipNotification(
                    String.format(ResManager.loadKDString("%s\u7ec4\u7ec7,\u6298\u7b97\u5e01\u4e0d\u80fd\u6267\u884c\u516c\u5f0f\u53d6\u6570\uff01", "DataCollectedNewPlugin_23",
                            "fi-bcm-formplugin", new Object[0]), orgNameList.stream().collect(Collectors.joining(","))));
            return true;
        }
        return false;
    }

    /**
     * 获取页面维币别不是EC、DC，且不等于组织本位币的组织及其对应模板
     *
     * @param cube
     * @param entityIds
     * @return
     */
    private Map<Long, Set<Long>> getOrgIdAndNotEc(String cube, Set<Long> entityIds, Set<Long> templatIds) {
        // Returns, for each organization, the templates whose page currency member is neither EC,
        // DC nor the organization's own currency. Example: for an organization whose own currency
        // is A, a template with page member B is returned, and a template with page member A is
        // skipped.
        Long dcId = MemberReader.findCurrencyMemberByNum(cube, "DC").getId();
        Long ecId = MemberReader.findCurrencyMemberByNum(cube, "EC").getId();
        QFilter filter = new QFilter("template", "in", templatIds);
        filter.and("dimension.number", "=", "Currency").and("org", "in", entityIds)
                .and("member", "not in", new long[]{ecId, dcId});
        // Page selections on the Currency dimension for the chosen templates and organizations,
        // with the EC and DC members left out by id.
        Map<Object, DynamicObject> pageSelects = BusinessDataServiceHelper.loadFromCache("bcm_pageselect", "org, template, member", new QFilter[]{filter});
        List<Long> orgs = pageSelects.values().stream().map(e -> e.getLong("org.id")).distinct().collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", orgs);
        // Each organization's own currency number, taken from the entity member tree, used to find
        // its currency member id for the comparison below.
        Map<Long, String> orgAndCurrency = QueryServiceHelper.query("bcm_entitymembertree", "id, currency.number", qFilter.toArray()).stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("currency.number")));
        Map<Long, Set<Long>> orgAndTemplates = new HashMap<>();
        for (DynamicObject pageSelect : pageSelects.values()) {
            Long currencyMemberId = pageSelect.getLong("member");
            Long org = pageSelect.getLong("org.id");
            // A page currency equal to the organization's own currency needs no conversion, so
            // that selection is skipped.
            if (currencyMemberId.equals(MemberReader.findCurrencyMemberByNum(cube, orgAndCurrency.get(org)).getId())) {
                continue;
            }
            Long orgId = pageSelect.getLong("org.id");
            // Groups template ids under their organization, creating the set on first sight.
            if (orgAndTemplates.containsKey(orgId)) {
                orgAndTemplates.get(orgId).add(pageSelect.getLong("template.id"));
                continue;
            }
            Set<Long> templates = new HashSet<>();
            templates.add(pageSelect.getLong("template.id"));
            orgAndTemplates.put(orgId, templates);
        }

        return orgAndTemplates;
    }

    /**
     * 检查组织状态，已提交或归档的组织不允许取数
     *
     * @param selecRows
     */
    private boolean checkMcStatus(int[] selecRows) {
        // Blocks collection when any selected organization's flow status counts as submitted; the
        // ids are passed as strings because batchGetMcStatus takes them that way.
        String modelid = ((DynamicObject) this.getModel().getValue(model)).getString(ID);
        String modelNum = ((DynamicObject) this.getModel().getValue(model)).getString(NUMBER);
        String scenarioid = ((DynamicObject) this.getModel().getValue(scenario)).getString(ID);
        String yearid = ((DynamicObject) this.getModel().getValue(year)).getString(ID);
        String periodid = ((DynamicObject) this.getModel().getValue(period)).getString(ID);

        Set<Long> orgIds = new HashSet<>(16);
        Map<Long, String> orgMap = new HashMap<>(16);
        for (int i : selecRows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(treeentryentity, i);
            String orgNumber = entryRowEntity.getString("orgnumber");
            // Each row's organization number is resolved to the entity member id, which is the key
            // McStatus returns results under.
            Long orgId = MemberReader.findMemberByNumber(modelNum, DimTypesEnum.ENTITY.getNumber(), orgNumber).getId();
            String orgName = entryRowEntity.getString("orgname");
            orgIds.add(orgId);
            orgMap.put(orgId, orgName);
        }
        Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelid, orgIds, scenarioid, yearid, periodid);
        List<String> orgNameList = new ArrayList<>(16);
        for (Map.Entry<Long, McStatus> entry : mcStatusMap.entrySet()) {
            // Each status whose flow reports isSubmit adds that organization's name to the
            // message.
            if (entry.getValue().getFlow().isSubmit()) {
                orgNameList.add(orgMap.get(entry.getKey()));
            }
        }
        if (orgNameList.size() > 0) {
            getView().showTipNotification(
                    String.format(ResManager.loadKDString("%s\u7ec4\u7ec7\u5df2\u7ecf\u63d0\u4ea4\u6216\u8005\u5f52\u6863\uff0c\u4e0d\u5141\u8bb8\u8fdb\u884c\u516c\u5f0f\u53d6\u6570\u3002",
                            "DataCollectedNewPlugin_8", "fi-bcm-formplugin", new Object[0]), String.join(",", orgNameList)));
            return true;
        }
        return false;
    }

    /**
     * 显示确认框
     */
    private void showConfirm() {

        // The close callback id equals the form id, which is how closedCallBack recognises the
        // ordering-options result.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_confirm_getdata");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCaption(ResManager.loadKDString("\u64cd\u4f5c\u786e\u8ba4", "DataCollectedNewPlugin_9", "fi-bcm-formplugin", new Object[0]));
        // The callback runs only when the form returns data; its "is_btn_ok" flag decides whether
        // collection goes on.
        param.setCloseCallBack(new CloseCallBack(this, "bcm_confirm_getdata"));
        getView().showForm(param);
    }

    private void doExecuteCollect(int[] selecRows) {
        // checkCollect fills this list with the rows that may run and returns a warning text about
        // templates missing page members.
        List<Integer> selectRow = new ArrayList<Integer>();
        String messge = checkCollect(selecRows, selectRow);
        try {
            // The rows are cached before either branch because excuteCollect always reads them
            // from "executecollect", whether it is called now or from the confirm callback.
            getPageCache().put("executecollect", JSONUtils.toString(selectRow));
            if (StringUtils.isNotEmpty(messge)) {
                // A non-empty warning asks the user first; Yes comes back as "collect_comfirm" in
                // confirmCallBack, which calls excuteCollect.
                this.getView().showConfirm(messge, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("collect_comfirm", this));
            } else {
                excuteCollect();
            }
        } catch (IOException e) {
            log.error("io error", e);
        }
    }


    /**
     * 检查所选模板的分组是否设置了采集顺序
     *
     * @param selecRows
     */
    private boolean checkIsSetOrder(int[] selecRows) {
        // Returns true when any template group of the selected template rows has a record in
        // bcm_datacollectorder for the cached model; root rows are ignored.
        List<Long> selectTempIds = new ArrayList<>(10);
        for (int i : selecRows) {
            if (this.getModel().getEntryRowEntity(treeentryentity, i).getLong("pid") != 0) {
                Long templateId = this.getModel().getEntryRowEntity(treeentryentity, i).getLong("id");
                selectTempIds.add(templateId);
            }
        }
        // One group id per distinct group, so templates that share a group add one filter value.
        Set<Long> groupIds = getGroupIds(selectTempIds);

        QFilter modelQFilter = new QFilter("model", "=", ConvertUtil.convertStrToLong(getPageCache().get(modelCacheKey)));
        QFilter groupQFilter = new QFilter("group", "in", groupIds);

        DynamicObjectCollection queryResult = QueryServiceHelper.query("bcm_datacollectorder", "id,setorder", new QFilter[]{modelQFilter, groupQFilter}, null);

        return queryResult.size() > 0;
    }

    private Set<Long> getGroupIds(List<Long> selectTempIds) {

        // The group field of each selected template; a template without a group adds whatever
        // getLong returns for an empty reference.
        QFilter modelQFilter = new QFilter("model", "=", ConvertUtil.convertStrToLong(getPageCache().get(modelCacheKey)));
        QFilter idQFilters = new QFilter("id", "in", selectTempIds);
        String selectFields = "id,group";
        DynamicObjectCollection queryResult = QueryServiceHelper.query("bcm_templateentity", selectFields, new QFilter[]{modelQFilter, idQFilters}, null);

        Set<Long> groupIds = Sets.newHashSet();
        queryResult.forEach(c -> {
            Long groupId = c.getLong("group");
            groupIds.add(groupId);
        });

        return groupIds;
    }

    /**
     * Puts the distinct organization and template numbers of the selected rows into the given map,
     * which the log list page receives as custom parameters.
     */
    private void delWhileFilterData(Map<String, Object> fmap) {
        TreeEntryGrid teg = (TreeEntryGrid) getControl(treeentryentity);
        int[] sRows = teg.getSelectRows();
        Set<String> orgNumbers = new HashSet<>();
        Set<String> temNumbers = new HashSet<>();
        for (int i : sRows) {
            // A selected index that no longer maps to a row is skipped instead of failing.
            if (this.getModel().getEntryRowEntity(treeentryentity, i) != null) {
                orgNumbers.add(this.getModel().getEntryRowEntity(treeentryentity, i).getString("orgnumber"));
                temNumbers.add(this.getModel().getEntryRowEntity(treeentryentity, i).getString("tempnumber"));
            }
        }
        fmap.put("orgNumbers", orgNumbers);
        fmap.put("temNumbers", temNumbers);
    }

    /**
     * 显示日志
     */
    private void showDatacollectLog() {
        DynamicObject yearObj = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodObj = (DynamicObject) this.getModel().getValue("period");
        DynamicObject sceneObj = (DynamicObject) this.getModel().getValue("scenario");

        // The log page id is built from the main page id and the app id, so each main page reuses
        // one log tab instead of opening a new one each time.
        IFormView mainPageView = this.getView().getMainView();
        IFormView childView = null;
        String pageId;
        if (mainPageView != null) {
            pageId = "datacollectlog" + mainPageView.getPageId() + this.getView().getFormShowParameter().getAppId();
            childView = mainPageView.getView(pageId);
        } else {
            pageId = "datacollectlog" + this.getView().getFormShowParameter().getAppId();
        }


        // An open log tab is activated, and its parameters and model fields are overwritten with
        // this page's model, scenario, year and period before the action is sent to it.
        if (childView != null) {
            childView.activate();

            childView.getFormShowParameter().setCustomParam("KEY_MODEL_ID", getPageCache().get(modelCacheKey));
            childView.getFormShowParameter().setCustomParam(DimTypesEnum.YEAR.getNumber(),
                    yearObj == null ? null : yearObj.getLong(ID));
            childView.getFormShowParameter().setCustomParam(DimTypesEnum.PERIOD.getNumber(),
                    periodObj == null ? null : periodObj.getLong(ID));
            childView.getFormShowParameter().setCustomParam(DimTypesEnum.SCENARIO.getNumber(),
                    sceneObj == null ? null : sceneObj.getLong(ID));

            // The log page's model field gets the cached model id parsed as a Long; the dimension
            // fields get ids or null.
            childView.getModel().setValue(model, Long.valueOf(getPageCache().get(modelCacheKey)));
            childView.getModel().setValue(scenario, sceneObj == null ? null : sceneObj.getLong(ID));
            childView.getModel().setValue(year, yearObj == null ? null : yearObj.getLong(ID));
            childView.getModel().setValue(period, periodObj == null ? null : periodObj.getLong(ID));

            this.getView().sendFormAction(childView);

        } else {// 未打开日志列表页面时新打开，同一个应用下只会打开一个日志列表页面。

            // The first open passes the selected organization and template numbers in addition to
            // the dimension ids, as the log list's initial filter.
            ListShowParameter parameter = new ListShowParameter();
            Map<String, Object> fmap = new HashMap<>();
            delWhileFilterData(fmap);

            parameter.getCustomParams().putAll(fmap);
            parameter.setCustomParam("KEY_MODEL_ID", getPageCache().get(modelCacheKey));
            parameter.setCustomParam(DimTypesEnum.YEAR.getNumber(),
                    yearObj == null ? null : yearObj.getLong(ID));
            parameter.setCustomParam(DimTypesEnum.PERIOD.getNumber(),
                    periodObj == null ? null : periodObj.getLong(ID));
            parameter.setCustomParam(DimTypesEnum.SCENARIO.getNumber(),
                    sceneObj == null ? null : sceneObj.getLong(ID));

            parameter.setBillFormId("bcm_datacollectlog");
            parameter.setPageId(pageId);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setCaption(ResManager.loadKDString("\u6267\u884c\u65e5\u5fd7\u5217\u8868", "DataCollectLogPlugin_0", "fi-bcm-formplugin", new Object[0]));

            IFormView appPageView = this.getView().getParentView();
            // Without a parent view there is nowhere to open the tab, so the method returns before
            // writing the view-log record.
            if (appPageView == null) {
                return;
            }
            appPageView.showForm(parameter);
            this.getView().sendFormAction(appPageView);// 传递参数
        }

        // The operation log uses the same localized text as both the operation name and the
        // detail.
        super.writeLog(
                ResManager.loadKDString("\u67e5\u770b\u91c7\u96c6\u65e5\u5fd7", "DataCollectedNewPlugin_10", "fi-bcm-formplugin", new Object[0]),
                ResManager.loadKDString("\u67e5\u770b\u91c7\u96c6\u65e5\u5fd7", "DataCollectedNewPlugin_10", "fi-bcm-formplugin", new Object[0]));
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // Stops when no model of an allowed type exists; validator has already shown the tip.
        if (!validator()) {
            return;
        }
        // An empty or "0" modelID parameter means the page was opened without a model, so the
        // user's last saved scenario, year and period selection is restored instead.
        String modelId = (String) (this.getView().getFormShowParameter().getCustomParam("modelID"));
        if (StringUtils.isEmpty(modelId) || modelId.equals("0")) {
            refreshBillByUserSelect(new ArrayList<>(dimKeys), false);
        } else {
            // A given model id is cached under modelCacheKey and saved as the user's selection, so
            // later queries and reopened pages use it.
            getPageCache().put(modelCacheKey, modelId);
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
        }
        refrushBillList();
        // In the reporting application both organization-mode buttons are hidden, so the page
        // stays in leaf mode.
        if (isRPT()) {
            this.getView().setVisible(false, "bar_showleaf", "bar_showmerge");
        }
        // Leaf mode is the default, so only the button to switch to merge mode is shown.
        this.getView().setVisible(false, "bar_showleaf");
        // Button visibility comes from the user's stored ordering preference, with number ordering
        // as the default.
        this.getView().setVisible(isVisible("isNumberOrderVisable", false), "bar_numberorder");
        this.getView().setVisible(!isVisible("isNumberOrderVisable", false), "bar_seqorder");
        // Set after the first load, which reads leaf mode anyway because a missing value does not
        // equal "merge".
        getPageCache().put(ORGTYPE, "leaf");
    }

    /**
     * 初始化或者刷新树形bill列表
     */
    private void refrushBillList() {
        // Existing rows are always cleared, so a missing filter value leaves an empty grid instead
        // of stale rows.
        this.getModel().deleteEntryData(treeentryentity);
        if (this.getModel().getValue(model) != null && this.getModel().getValue(scenario) != null
                && this.getModel().getValue(year) != null && this.getModel().getValue(period) != null) {
            refrushBillList(0);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listParameter = parameter.getListFilterParameter();

        // Approved records are left out of the F7 list.
        parameter.setShowApproved(false);//f7不显示审核数据
        List<QFilter> qFilters = listParameter.getQFilters();

        // Only the plan F7 is filtered further: the current model and plans created by the current
        // user.
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(SCREENLIST)) {
            QFilter qf = new QFilter(model, "=", getModelId())
                    .and("creator", "=", LongUtil.toLong(RequestContext.get().getUserId()));
            qFilters.add(qf);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Only calls the base class, so closing the page has no extra handling here.
        super.beforeClosed(e);
    }

    /**
     * 初始化或者刷新树形bill列表
     */
    private void refrushBillList(int row) {
        // Steps 1 to 7 below produce a grid that holds only organization root rows; template rows
        // are inserted lazily by expandOneRow and expandAllRow.
        if (!checkRefleshEvn()) { // 1、判断刷新的必要条件，如体系、财年、期间等，否则直接返回
            return;
        }
        this.getModel().deleteEntryData(treeentryentity);
        // Template ids come from getTemplateModels, which may use the cached list, reduced to the
        // version valid for the model, year and period.
        List<Long> dispenseTemplateIds = filterTemplate(getTemplateModels());//获取已经版本化后的（最新的）的模板
        // Changes the list in place, so the range filter below sees only permitted ids.
        filterNoPermTemplate(dispenseTemplateIds);
        // filterTemplateByRange also removes out-of-range ids from dispenseTemplateIds in place,
        // and returns the models in reverse input order, which sortTemplates then replaces.
        List<TemplateModel> templates = filterTemplateByRange(dispenseTemplateIds);// 2、获取有权限，而且有效范围及版本过滤后的模板
        // Sorts by number or by sequence according to the saved preference.
        sortTemplates(templates);
        Set<Long> noPermCatalog = getNoPermCatalog();
        // Keeps templates with usage "1" that are not read-only and whose catalog is not denied to
        // the user.
        templates = templates.stream().filter(template -> "1".equals(template.get("usage"))
                && Boolean.FALSE.equals(template.get("isonlyread"))
                && !noPermCatalog.contains(template.getTemplateCatalog().getId())).collect(Collectors.toList());

        // 3、获取有权限，同时带归属的主组织树
        DynamicObjectCollection orgs = getHavePermOrgSetWithShare();
        // 3.1 拷贝一份，后面处理中取原组织
        DynamicObjectCollection orgsCopy = new DynamicObjectCollection();
        // The copy is taken before the version filter changes orgs, because the rows shown are
        // base organizations taken from this unfiltered copy.
        orgsCopy.addAll(orgs);
        // 3.1、获取有权限，同时带归属的主组织树，同时按版本过滤一次
        EntityVersioningUtil.filterVersionOrgTree(orgs, ((DynamicObject) getModel().getValue(model)).getString(ID),
                ((DynamicObject) getModel().getValue(year)).getString(NUMBER),
                ((DynamicObject) getModel().getValue(period)).getString(ID), Maps.newHashMap());
        // 4、过滤父级禁用的组织
        filterOrgs(orgs);
        // 组织版本根据上一步过滤后的子节点映射到原（基础）成员树中
        Set<Long> orgIdSet = getBaseId(orgs);
        // The TreeSet keyed on the lowercased number sorts base organizations and also keeps just
        // one of any numbers that differ only in case, so "A01" and "a01" give one row.
        List<DynamicObject> baseOrgs = orgsCopy.stream().filter(e -> orgIdSet.contains(e.getLong(ID)))
                .collect(Collectors.collectingAndThen(
                    Collectors.toCollection(() -> new TreeSet<DynamicObject>(Comparator.comparing((DynamicObject o) -> o.getString(NUMBER).toLowerCase(Locale.ENGLISH)))),
                    ArrayList::new));
        DynamicObjectCollection baseOrgDys = new DynamicObjectCollection();
        baseOrgDys.addAll(baseOrgs);

        // 5、建立报表采集层级树结构
        CollectDataBill billNodes = buildCollectDataNodes(baseOrgDys, templates, true);
        // 6、是否填充采集日志信息，填充，表示数据采集后的执行日志信息
        fillExecuteStatus(billNodes, orgIdSet);

        // 7. 将构建的采集节点树直接集中的放到树形分录中（参数BILL，字段，树形分录实体），既采集视图及编辑视图
        fill2TreeEntries(billNodes, orgIdSet);
        // The view is updated before collapsing, so the grid shows the new root rows collapsed.
        TreeEntryGrid teg = (TreeEntryGrid) getControl(treeentryentity);
        teg.getView().updateView();
        teg.setCollapse(true);
        // Row indexes have changed, so the selection recorded by rowClick no longer applies.
        getPageCache().remove("selectIndexes");
        cacheResult(billNodes);
        // In merge mode, templates saved by dimension were already removed, so an empty tree there
        // gets its own explanation.
        if (isShowMerge() && billNodes.nodes.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u4f53\u7cfb\u5728\u5f53\u524d\u60c5\u666f\u8d22\u5e74\u671f\u95f4\u4e0b\u6ca1\u6709\u542f\u7528\u7684\u65e0\u7ef4\u5ea6\u62a5\u8868\u6a21\u677f\uff0c\u5408\u5e76\u8282\u70b9\u6ca1\u6709\u53ef\u53d6\u6570\u7684\u62a5\u8868", "DataCollectedNewPlugin_30", "fi-bcm-formplugin", new Object[] {}));
        }
    }

    /**
     * 对模板集合排序
     * @param templates 模板集合
     */
    private void sortTemplates(List<TemplateModel> templates) {
        // PRIMARY strength ignores case and accents when comparing template numbers.
        Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
        if ("sequence".equals(getUserSelectSortMethod())) {
            // Sequence ascending with null sequences first, then number. Example: sequences null,
            // 2, 1 come out as null, 1, 2.
            templates.sort(Comparator.comparing(TemplateModel::getSequence, Comparator.nullsFirst(Comparator.naturalOrder()))
                    .thenComparing(TemplateModel::getNumber, collator));
        } else if ("number".equals(getUserSelectSortMethod())) {
            templates.sort(Comparator.comparing(TemplateModel::getNumber, collator));
        }
    }

    /**
     * 根据用户配置获取模板集合的排序方法，默认使用编码排序
     * @return 排序方法：按编码或者按顺序
     */
    private String getUserSelectSortMethod() {
        // The stored flag defaults to false, so number ordering is used until the user switches.
        return isVisible("isNumberOrderVisable", false) ? "sequence" : "number";
    }

    /**
     * 记录用户选择信息
     * @param key 配置项
     * @param isVisible 开关
     */
    private void saveUserSelect(String key, boolean isVisible){
        // The stored config holds only this one key, saved per model and application for the
        // current user.
        UserSelectModel userSelectModel = new UserSelectModel();
        Map<String, Object> configObj = new HashMap<>(2);
        configObj.put(key, isVisible);
        userSelectModel.setConfig(configObj);
        ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
        userSelectModel.setModel(String.valueOf(this.getModelId()));
        userSelectModel.setOnlyModel(false);
        userSelectModel.setApplication(application);
        userSelectModel.setModifier(RequestContext.get().getUserId());
        UserSelectUtil.savetUserSelect(userSelectModel);
    }

    /**
     * 根据用户配置判断该配置项是否被开启
     * @param key 配置项
     * @param isShow 默认值
     * @return isShow
     */
    public boolean isVisible(String key, boolean isShow) {
        // Missing record, empty config and missing key all return the default; otherwise the
        // stored value is cast to boolean.
        DynamicObject userSelect = queryUserSelect();
        if (userSelect == null) {
            return isShow;
        }
        String configJsonStr = userSelect.getString("config");
        if (StringUtils.isNotEmpty(configJsonStr)){
            JSONObject jsonObject = JSONObject.parseObject(configJsonStr);
            Object isShowMore = jsonObject.get(key);
            if (isShowMore != null) {
                return (boolean)isShowMore;
            }
        }
        return isShow;
    }

    /**
     * 根据模型和用户获取配置信息
     * @return userSelect
     */
    public DynamicObject queryUserSelect(){
        // The saved selection is looked up by model and application, with only the config field
        // loaded.
        String selectFileds = "config";
        final ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
        return UserSelectUtil.getUserSelectById(String.valueOf(this.getModelId()), selectFileds, application);
    }

    /**
     * A copyfrom of 0 means the organization is itself a base member. Otherwise its base id is
     * used. Example: versioned organization 501 with copyfrom 100 contributes 100.
     */
    private Set<Long> getBaseId(DynamicObjectCollection orgs) {
        Set<Long> orgIdSet = new HashSet<>(16);
        for (DynamicObject org: orgs) {
            if (org.getLong("copyfrom")==0){
                orgIdSet.add(org.getLong("id"));
            }else {
                orgIdSet.add(org.getLong("copyfrom"));
            }
        }
        return orgIdSet;
    }

    private DynamicObjectCollection getHavePermOrgSetWithShare() {
        // Leaf mode passes true; merge mode passes false, which gets a different organization set
        // from TemplateRangeService.
        return TemplateRangeService.getHavePermAllDataOrgSetWithShare(getPageCache().get(modelCacheKey), !isShowMerge());
    }

    /**
     * 删除无权限模板
     * @param templateIds 模板ID
     */
    private void filterNoPermTemplate(List<Long> templateIds) {
        // Removes denied template ids from the caller's list in place.
        Set<Long> perm = getNoPermTem();
        if (!perm.isEmpty()) {
            templateIds.removeAll(perm);
        }
    }

    /**
     * 获取无权限的报表模板ID
     * @return 无权限的报表模板ID
     */
    private Set<Long> getNoPermTem() {
        // Model managers have no denied templates. For other users, each entry of the template
        // permission map whose key equals the NO permission index is a denied id.
        boolean modelManager = MemberPermHelper.isModelManager(getModelId());
        Set<Long> set = new HashSet<>();
        if (modelManager) {
            return set;
        }
        ArrayListMultimap<String, Long> templateMap = PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(getModelId()), String.valueOf(getUserId()));
        Collection<Map.Entry<String, Long>> entries  = templateMap.entries();
        for (Map.Entry<String, Long> entrie : entries) {
            if (DataTypeEnum.NO.getIndex().equals(entrie.getKey())) {
                set.add(entrie.getValue());
            }
        }
        return set;
    }

    /**
     * 获取没权限的报表类型
     * @return 报表类型ID
     */
    private Set<Long> getNoPermCatalog() {
        // Same rule as getNoPermTem, applied to template catalogs instead of templates.
        boolean modelManager = MemberPermHelper.isModelManager(getModelId());
        Set<Long> set = new HashSet<>();
        if (modelManager) {
            return set;
        }
        ArrayListMultimap<String, Long> catalogMap = PermClassEntityHelper.getPermissionMap("bcm_templatecatalog", String.valueOf(getModelId()), String.valueOf(getUserId()));
        for (Map.Entry<String, Long> entrie : catalogMap.entries()) {
            if (DataTypeEnum.NO.getIndex().equals(entrie.getKey())) {
                set.add(entrie.getValue());
            }
        }
        return set;
    }

    /**
     * 选择最新版本的模板
     * @param templateIds 模板ID
     * @return 选择后的模板ID
     */
    private List<Long> filterTemplate(List<Long> templateIds) {
        // getRightTplIdByVersioned returns the valid version for each id; the loop keeps the input
        // order. Example: input [7, 8, 9] with valid ids {9, 7} gives [7, 9].
        Set<Long> templateIdSet = new HashSet<>(templateIds);
        Collection<Long> rigntids = TemplateUtil.getRightTplIdByVersioned(
                ((DynamicObject) getModel().getValue("model")).getLong(ID),
                ((DynamicObject) getModel().getValue("year")).getLong(ID),
                ((DynamicObject) getModel().getValue("period")).getLong(ID), templateIdSet).values();

        List<Long> newTemplateIds = new ArrayList<>(10);
        for (Long templateId : templateIds) {
            if (rigntids.contains(templateId)) {
                newTemplateIds.add(templateId);
            }
        }
        return newTemplateIds;
    }


    /**
     * Runs the same template and organization pipeline as refrushBillList, then narrows it by the
     * plan's organization numbers, template names and catalog names before building nodes.
     */
    private void refreshByParam(List<String> numberList, List templateClassNameList, List templateList) {
        if (!checkRefleshEvn()) { // 1、判断刷新的必要条件，如体系、财年、期间等，否则直接返回
            return;
        }
        this.getModel().deleteEntryData(treeentryentity);
        List<Long> dispenseTemplateIds = filterTemplate(getTemplateModels());//获取已经版本化后的（最新的）的模板
        filterNoPermTemplate(dispenseTemplateIds);
        List<TemplateModel> templates = filterTemplateByRange(dispenseTemplateIds);// 2、获取有权限，而且有效范围及版本过滤后的模板
        sortTemplates(templates);
        Set<Long> noPermCatalog = getNoPermCatalog();
        templates = templates.stream().filter(template -> "1".equals(template.get("usage"))
                && Boolean.FALSE.equals(template.get("isonlyread"))
                && !noPermCatalog.contains(template.getTemplateCatalog().getId())).collect(Collectors.toList());
        // 3、获取有权限，同时带归属的主组织树
        DynamicObjectCollection orgs = getHavePermOrgSetWithShare();
        // 3.1 拷贝一份，后面处理中取原组织
        DynamicObjectCollection orgsCopy = new DynamicObjectCollection();
        orgsCopy.addAll(orgs);
        // 3.1、获取有权限，同时带归属的主组织树，同时按版本过滤一次
        EntityVersioningUtil.filterVersionOrgTree(orgs, ((DynamicObject) getModel().getValue(model)).getString(ID),
                ((DynamicObject) getModel().getValue(year)).getString(NUMBER),
                ((DynamicObject) getModel().getValue(period)).getString(ID), Maps.newHashMap());
        // 4、过滤父级禁用的组织
        filterOrgs(orgs);
        // 5、按筛选方案过滤组织、模板及模板分类
        DynamicObjectCollection orgsList = new DynamicObjectCollection();
        int size;
        // Organizations are matched by exact number and added in numberList order; an organization
        // listed twice in orgs is added twice.
        if (CollectionUtils.isNotEmpty(numberList) && CollectionUtils.isNotEmpty(orgs)) {
            size = numberList.size();
            int sz = orgs.size();
            for (String s : numberList) {
                for (DynamicObject org1 : orgs) {
                    if (s.equals(org1.getString(NUMBER))) {
                        orgsList.add(org1);
                    }
                }
            }
        } else {
            orgsList.addAll(orgs);
        }
        List<TemplateModel> tempList = new ArrayList<TemplateModel>(16);
        // Templates are matched by name and kept in sorted template order; a template whose name
        // appears twice in the plan list is added twice.
        if (CollectionUtils.isNotEmpty(templateList) && CollectionUtils.isNotEmpty(templates)) {
            int templateListSize = templateList.size();
            int templatesSize = templates.size();

            for (int i = 0; i < templatesSize; i++) {
                for (int j = 0; j < templateListSize; j++) {
                    if (templates.get(i).get(NAME).equals(templateList.get(j))) {
                        tempList.add(templates.get(i));
                    }
                }
            }
        } else {
            tempList = templates;
        }
        List<TemplateModel> tempList2 = new ArrayList<TemplateModel>(16);
        // Chosen catalogs are loaded by name within the model. Every catalog whose longnumber
        // equals one of theirs, or begins with it followed by ".", also counts. Example: chosen
        // "01" matches "01" and "01.02" but not "011".
        if (CollectionUtils.isNotEmpty(templateClassNameList) && CollectionUtils.isNotEmpty(tempList)) {
            QFilter qFilter = new QFilter(NAME, "in", templateClassNameList).and(model, "=", getModelId());
            Map<Object, DynamicObject> templateCatelog = BusinessDataServiceHelper.loadFromCache(
                    "bcm_templatecatalog",
                    "id, longnumber",
                    qFilter.toArray());
            QFBuilder qf = new QFBuilder(model, "=", getModelId());
            QFBuilder qfBuilder = new QFBuilder("1", "=", 1);
            boolean isfirst = true;
            for (DynamicObject catelog : templateCatelog.values()) {
                if (isfirst) {
                    qfBuilder.and(new QFilter("longnumber", "like", catelog.getString("longnumber") + ".%").or("longnumber", "=", catelog.getString("longnumber")));
                    isfirst = false;
                } else {
                    qfBuilder.or(new QFilter("longnumber", "like", catelog.getString("longnumber") + ".%").or("longnumber", "=", catelog.getString("longnumber")));
                }
            }
            qf.and(qfBuilder);
            Map<Object, DynamicObject> catalogDys = BusinessDataServiceHelper.loadFromCache("bcm_templatecatalog",NAME,qf.toArray());
            Set<String> names=catalogDys.values().stream().map(dy->dy.getString(NAME)).collect(Collectors.toSet());
            // Templates are kept when their catalog's name is in that set, so templates in child
            // catalogs of a chosen catalog are included too.
            tempList2 = tempList.stream().filter(template -> names.contains(((DynaEntityObject) template.get("templatecatalog")).getName())).collect(Collectors.toList());
        }else{
            tempList2.addAll(tempList);
        }
        Set<Long> orgIdSet = getBaseId(orgsList);
        // Base organizations sorted by number with case taken into account, unlike the
        // case-insensitive sort in refrushBillList.
        List<DynamicObject> baseOrgs = orgsCopy.stream().filter(e -> orgIdSet.contains(e.getLong(ID)))
                .sorted(Comparator.comparing(e -> e.getString(NUMBER))).collect(Collectors.toList());
        DynamicObjectCollection baseOrgDys = new DynamicObjectCollection();
        baseOrgDys.addAll(baseOrgs);
        // Nodes are still limited to dispensed organization/template pairs, so a plan cannot add a
        // pair that is not dispensed.
        CollectDataBill billNodes = buildCollectDataNodes(baseOrgDys, tempList2, false);
        // 是否填充采集日志信息，填充，表示数据采集后的执行日志信息
        fillExecuteStatus(billNodes, orgIdSet);
        // 6、将构建的采集节点树直接集中的放到树形分录中（参数BILL，字段，树形分录实体），既采集视图及编辑视图
        fill2TreeEntries(billNodes, orgIdSet);
        TreeEntryGrid teg = (TreeEntryGrid) getControl(treeentryentity);
        // 6.1 折叠树形分录
        teg.setCollapse(true);
        teg.getView().updateView();
        // The recorded selection refers to the old rows, so it is dropped.
        getPageCache().remove("selectIndexes");
        cacheResult(billNodes);
    }

    /**
     * Returns false after listing the missing values among model, year and period in one tip;
     * scenario is not checked here.
     */
    private boolean checkRefleshEvn() {
        StringBuilder msg = new StringBuilder();
        boolean isNull = false;
        if (getModel().getValue(model) == null) {
            msg.append(ResManager.loadKDString("\u4f53\u7cfb", "DataCollectedNewPlugin_11", "fi-bcm-formplugin", new Object[0]));
            isNull = true;
        }
        if (getModel().getValue(year) == null) {
            if (isNull) {
                msg.append(',');
            }
            msg.append(ResManager.loadKDString("\u8d22\u5e74", "DataCollectedNewPlugin_12", "fi-bcm-formplugin", new Object[0]));
            isNull = true;
        }
        if (getModel().getValue(period) == null) {
            if (isNull) {
                msg.append(',');
            }
            msg.append(ResManager.loadKDString("\u671f\u95f4", "DataCollectedNewPlugin_13", "fi-bcm-formplugin", new Object[0]));
        }
        if (msg.length() > 0) {
            getView().showTipNotification(String.format("%s%s%s", ResManager.loadKDString("\u8bf7\u9009\u62e9", "DataCollectedNewPlugin_14", "fi-bcm-formplugin", new Object[0])
                    , msg.toString(), ResManager.loadKDString("\u8fc7\u6ee4\u6761\u4ef6\u3002", "DataCollectedNewPlugin_15", "fi-bcm-formplugin", new Object[0])));
        }
        return msg.length() <= 0;
    }

    private void cacheResult(CollectDataBill billNodes) {
        // Saves the page-member text map, the dispense map and the node tree so that later
        // requests (row clicks, expansion, collection) can rebuild them.
        getPageCache().put(key_templatePageDimMsgSerial, toByteSerialized(getTemplatePageDimDefaultMsgCache()));
        getPageCache().put(key_templateDispenseMapSerial, toByteSerialized(getTemplateDispenseMap()));
        getPageCache().put(key_collectDataTreeBillSerial, toByteSerialized(billNodes));
    }

    /**
     * Adds one grid row per organization node. Child rows are added later on expansion, so after
     * this call the grid holds only root rows.
     */
    private void fill2TreeEntries(CollectDataBill billNodes, Set<Long> orgIdList) {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();
        // The column order here must match the positions fillDynaEntryByVs fills in its value
        // array.
        TableValueSetter vs = new TableValueSetter("orgnumber", "orgname", "tempcatalog", "tempnumber", "template",
                "executestatus", "id", "pid", "seq", "pagemember", "modifier", "modifydate");
        int count = -1;
        // When the field is empty, getTemplateModels may return a list read from the page cache,
        // which is the same source used for the page-member lookup.
        List<Long> templateIds = this.templateIds == null ? getTemplateModels() : this.templateIds;

        Map<String, String> temOrgNameMap = getAllselectPagesByCondition(templateIds, orgIdList);

        Map<Object, Object> dims = DimensionUtil.getDimMap("bcm_dimension", "number", "shortnumber", getModelId());
        String cube = MemberReader.findModelNumberById(getModelId());
        for (CollectDataTreeNode n : billNodes.nodes) {
            count++;
            // isChild false makes each row an organization root: id is the organization id, pid is
            // 0 and seq is 1.
            fillDynaEntryByVs(vs, n, false, 0, 1, false, templateIds, temOrgNameMap, dims, cube);
        }
        // All rows are created in one batch while in init mode, so no change events fire for each
        // value.
        model.batchCreateNewEntryRow(treeentryentity, vs);

        model.endInit();
        // 树形列表的根节点需要设置节点是组织节点
        DynamicObject rowObj = null;
        // count is the last root index, so this marks exactly the rows just created, all of them
        // organization roots, as group nodes.
        for (int rowIndex = 0; rowIndex <= count; rowIndex++) {
            rowObj = model.getEntryRowEntity(treeentryentity, rowIndex);
            rowObj.set("isgroupnode", true);
        }

        getView().updateView(treeentryentity);
    }

    /**
     * 批量加载所有维度信息
     *
     * @param templateIds
     * @param orgidList
     * @return 模板ID_组织ID  对应的页面维度成员
     */
    private Map<String, String> getAllselectPagesByCondition(List<Long> templateIds, Set<Long> orgidList) {
        // Loads every page selection of the templates and keeps only those of the given
        // organizations. Member display names are joined by comma per "templateId_orgId" key.
        // Example: template 5 and organization 9 with two page dimensions give "5_9" → "M1,M2".
        QFilter filter = new QFilter("template", "in", templateIds);
        DynamicObject[] selectPages = BusinessDataServiceHelper.load("bcm_pageselect", "dimension,member,template,org", new QFilter[]{filter});
        DynamicObject[] dynamicObjectsArray = null;
        Map<String, String> tempOrgMap = new HashMap<String, String>(templateIds.size() * 2);
        if (null == selectPages || selectPages.length <= 0) {
            return tempOrgMap;
        }
        for (DynamicObject dy : selectPages) {
            long oId = dy.getLong("org.id");
            if (!orgidList.contains(oId)) {
                continue;
            }
            long tempId = dy.getLong("template.id");
            long memId = dy.getLong("member");
            String dimnum = dy.getString("dimension.number");
            // getDefautMem resolves the stored member id to the member shown for that dimension in
            // the model.
            String name = kd.fi.bcm.business.util.DataCollectUtil.getDefautMem(MemberReader.findModelNumberById(getModelId()), dimnum, memId).getName();
            String key = tempId + "_" + oId;
            // Selections are appended in load order, so the text order follows the query result.
            if (tempOrgMap.containsKey(key)) {
                tempOrgMap.put(key, tempOrgMap.get(key) + "," + name);
            } else {
                tempOrgMap.put(key, name);
            }
        }

        return tempOrgMap;
    }

    private void fillDynaEntryByVs(TableValueSetter vs, CollectDataTreeNode node, boolean isChild, Object pId, int seq
            , boolean isSaveByDim, List<Long> templateIds, Map<String, String> temOrgNameMap, Map<Object, Object> dims, String cube) {
        // Positions 0 to 11 match the field list of the TableValueSetter built in
        // fill2TreeEntries.
        Object[] values = new Object[12];// 分录行各列的值
        values[0] = node.orgNum;
        values[1] = node.orgName;
        values[2] = node.templateCatalog;
        values[3] = node.templateNum;
        values[4] = node.templateName;
        values[5] = node.executeStatus;
        // Template rows use the template id as row id and organization rows use the organization
        // id; pid then tells them apart.
        values[6] = isChild ? node.templateId : node.orgId;
        values[7] = pId;
        values[8] = seq;
        // Page-member text is computed only for template rows saved by dimension; others leave the
        // column empty, which checkCollect reads as "nothing to check".
        if (isChild && isSaveByDim) {
            values[9] = getPageDimDefaultMembs(node, templateIds, temOrgNameMap, dims, cube);
        } else {
            values[9] = null;
        }
        values[10] = node.collectModifier;
        values[11] = node.collectTime;
        vs.addRow(values);
    }

    /**
     * Mutable holder so the lambdas in getPageViewCount can increment a count.
     */
    static class Counter {
        private int count = 0;

        Counter(int initVal) {
            count = initVal;
        }
    }

    /**
     * Member entities of the entity, year, period and scenario dimensions, which the page fixes
     * itself, so they are left out when counting or describing page-dimension members.
     */
    private Set<String> excludeDims = Sets.newHashSet("bcm_entitymembertree", "bcm_fymembertree", "bcm_periodmembertree", "bcm_scenemembertree");
    /**
     * Template id to its distribution records, filled once per plugin instance by
     * getTemplateDispense.
     */
    private HashMultimap<Long, DynamicObject> dispenseMap;

    /**
     * Returns page-member text for a template row, cached under "templateNum||orgNum": first the
     * organization's own page selections, else the template's default page members, else a
     * localized placeholder.
     */
    private String getPageDimDefaultMembs(CollectDataTreeNode node, List<Long> templateIds, Map<String, String> temOrgNameMap, Map<Object, Object> dims, String cube) {
        String tempalteNum = node.templateNum;
        String orgNum = node.orgNum;
        // closedCallBack writes to this same key when the user saves members, so a saved value
        // takes priority over the lookups below.
        if (getTemplatePageDimDefaultMsgCache().containsKey(tempalteNum + "||" + orgNum)) {
            return getTemplatePageDimDefaultMsgCache().get(tempalteNum + "||" + orgNum);
        }
        StringBuilder msg = new StringBuilder();
        String tKey = node.templateId + "_" + node.orgId;
        if (temOrgNameMap.containsKey(tKey)) {
            msg.append(temOrgNameMap.get(tKey));
        }
        if (StringUtils.isEmpty(msg.toString())) {
            // 未填页面选择则从页面维取默认值
            Long tmpId = (Long) node.templateId;
            // The template's default text is cached per template for the current thread, so many
            // organizations sharing a template load its model once.
            String pagedef = (String) ThreadCache.get("pagedefcache" + tmpId, () -> {
                TemplateModel t = ModelDataProvider.getTemplateModel(tmpId);
                return DataCollectUtil.getTemplatePageDimDefaultMembInfo(t, excludeDims, dims, cube);
            });
            msg.append(pagedef);
        }

        // An empty result stores the placeholder text that showPageDimSetting compares against to
        // decline opening the dialog.
        getTemplatePageDimDefaultMsgCache().put(tempalteNum + "||" + orgNum,
                msg.length() <= 0 ? ResManager.loadKDString("\u65e0\u8bbe\u7f6e\u6210\u5458",
                        "DataCollectedNewPlugin_16", "fi-bcm-formplugin", new Object[0]) : msg.toString());
        return getTemplatePageDimDefaultMsgCache().get(tempalteNum + "||" + orgNum);
    }

    /**
     * 是否存在还有未选维度成员的页面维度
     *
     * @param templateNum 模板编码
     * @param orgid       组织ID
     * @param orgNum      组织编码
     * @return
     */
    private boolean isExistNullDimMemb(String templateNum, Object orgid, String orgNum) {
        // Compares how many page dimensions the template needs with how many members are set for
        // the organization; a template not saved by dimension needs none.
        long tmpId = getTempNumToIds().get(templateNum);
        int pageselect = DataCollectUtil.getPageSelectNum(getModelId(), tmpId, orgid);
        int count = (int) ThreadCache.get("count" + tmpId, () -> getPageViewCount(tmpId));
        if (count == 0) {
            return false;
        }
        // With explicit page selections for the organization, any mismatch in count means
        // something is missing.
        if (pageselect > 0) {
            return count != pageselect;
        } else {
            // Otherwise the cached text is counted by commas. Example: 3 required dimensions and
            // the text "A,B" gives 2, so members are missing.
            if (getTemplatePageDimDefaultMsgCache().get(templateNum + "||" + orgNum) != null &&
                    getTemplatePageDimDefaultMsgCache().get(templateNum + "||" + orgNum).split(",").length == count) {
                return false;
            }
            return true;
        }
    }

    /**
     * Counts page dimensions plus page properties whose member entity is not in excludeDims, or
     * returns 0 when the template is not saved by dimension.
     */
    private int getPageViewCount(long tmpId) {
        TemplateModel t = ModelDataProvider.getTemplateModel(tmpId);
        if (!t.isSaveByDim()) {
            return 0;
        }
        Counter counter = new Counter(0);
        // Each entry whose member entity is outside excludeDims adds one to the counter.
        t.getPageDimensionEntries().forEach(p -> {
            if (!excludeDims.contains(p.getDimension().getMemberEntityNumber())) {
                counter.count++;
            }
        });
        t.getPagePropEntries().forEach(p -> {
            if (!excludeDims.contains(p.getDimension().getMemberEntityNumber())) {
                counter.count++;
            }
        });
        return counter.count;
    }

    private Map<String, Long> getTempNumToIds() {
        // Template number to id over the latest template versions, cached for the current thread;
        // if numbers repeat, the last loaded wins.
        Map<String, Long> nti = (Map<String, Long>) ThreadCache.get("TempNumToIds", () -> {
            Map<String, Long> map = new HashMap<>();
            DynamicObject[] nums = BusinessDataServiceHelper.load("bcm_templateentity", "id,number", new QFilter[]{new QFilter(ID, "in", getFilterVersionTemplateIds())});
            if (nums != null) {
                for (DynamicObject dy : nums) {
                    map.put(dy.getString(NUMBER), dy.getLong(ID));
                }
            }
            return map;
        });
        return nti;
    }

    /**
     * 获取最新版本的模板ID
     *
     * @return 模板集合
     */
    private List<Long> getFilterVersionTemplateIds() {
        // Loads number and version of each template so filterVersionTemplateTree can reduce the
        // collection to the latest versions.
        List<Long> ids = getTemplateModels();
        Collection<DynamicObject> templates = BusinessDataServiceHelper.loadFromCache("bcm_templateentity", "id, number, versionnumber", new QFBuilder(ID, "in", ids).toArray()).values();
        kd.fi.bcm.formplugin.util.TemplateUtil.filterVersionTemplateTree(templates);
        return templates.stream().map(t -> t.getLong(ID)).collect(Collectors.toList());
    }

    /**
     * Lazily restores the map from the page cache, or starts an empty one, and keeps it in the
     * field for the rest of this request.
     */
    private Map<String, String> getTemplatePageDimDefaultMsgCache() {
        if (templatePageDimDefaultMsgCache == null) {
            String serial = getPageCache().get(key_templatePageDimMsgSerial);
            if (StringUtils.isNotEmpty(serial)) {
                templatePageDimDefaultMsgCache = (Map<String, String>) deSerializedBytes(serial);
            } else {
                templatePageDimDefaultMsgCache = new HashMap<>(16);
            }
        }
        return templatePageDimDefaultMsgCache;
    }

    /**
     * Reads the stored collection records for the model, year, period and organizations, then sets
     * the status, time and executor of each template node and derives each organization node's
     * status from its children.
     */
    private void fillExecuteStatus(CollectDataBill billNodes, Set<Long> orgIdSet) {
        Long modelId = LongUtil.toLong(getPageCache().get(modelCacheKey));
        Long fyId = getModel().getDataEntity().getDynamicObject(year).getLong(ID);
        Long periodId = getModel().getDataEntity().getDynamicObject(period).getLong(ID);
        QFBuilder filter = new QFBuilder();
        filter.add("model", "=", modelId);
        filter.and("fy", "=", fyId);
        filter.and("period", "=", periodId);
        filter.and("org", "in", orgIdSet);
        DynamicObjectCollection allstatus = QueryServiceHelper.query("bcm_datacollect", "org.id,template.id,collectstatus,modifydate,modifier, starttime", filter.toArray());
        // Records are keyed by organization id and template id as strings, matching the toString
        // of the node ids below.
        Table<String, String, DynamicObject> statustable = HashBasedTable.create();
        for (DynamicObject obj : allstatus) {
            statustable.put(obj.getString("org.id"), obj.getString("template.id"), obj);
        }
        UserSelectUtil.getF7SelectId(getView(),"scenario");
        billNodes.nodes.forEach(n -> {
            Date maxCollectTime = new Date(0);
            Object collectModifier = null;
            AtomicInteger allUnExecuting = new AtomicInteger(0);
            AtomicInteger allExecuted = new AtomicInteger(0);
            AtomicInteger allExecuting = new AtomicInteger(0);
            for (CollectDataTreeNode c : n.children) {
                DynamicObject s = statustable.get(c.orgId.toString(), c.templateId.toString());
                if (s != null && s.get("template.id").equals(c.templateId)) {
                    // Status 1 maps to TOEXCUTE, 2 to EXCUTING and 3 to EXECUTED. 4 (BREAK) and 5
                    // (READY) count as executing for the parent summary.
                    switch (s.getInt("collectstatus")) {
                        case 1:
                            c.executeStatus = DataCollectRecordEnum.TOEXCUTE.getValue();
                            allUnExecuting.incrementAndGet();
                            break;
                        case 2:
                            c.executeStatus = DataCollectRecordEnum.EXCUTING.getValue();
                            allExecuting.incrementAndGet();
                            break;
                        case 3:
                            c.executeStatus = DataCollectRecordEnum.EXECUTED.getValue();
                            allExecuted.incrementAndGet();
                            break;
                        case 4:
                            c.executeStatus = DataCollectRecordEnum.BREAK.getValue();
                            allExecuting.incrementAndGet();
                            break;
                        case 5:
                            c.executeStatus = DataCollectRecordEnum.READY.getValue();
                            allExecuting.incrementAndGet();
                            break;
                        default:
                            break;
                    }
                    // Status "1" clears the time, executor and start time, so a reset row shows no
                    // previous run.
                    if (s.getString("collectstatus").equals("1")) {
                        c.collectTime = null;
                        c.collectModifier = null;
                        c.startTime = null;
                    } else {
                        c.collectTime = s.getDate("modifydate");
                        c.collectModifier = s.get("modifier");
                        c.startTime = s.getDate("starttime");
                    }
                    // Keeps the latest collection time among the children together with that
                    // child's executor, for the parent row.
                    if (c.collectTime != null && c.collectTime.compareTo(maxCollectTime) > 0) {
                        maxCollectTime = c.collectTime;
                        collectModifier = c.collectModifier;
                    }
                }
            }
            // All children executed makes the parent EXECUTED; none executed or in progress makes
            // it TOEXCUTE; any other mix makes it EXCUTING. Example: child statuses 3, 3, 1 give
            // two of three executed, so the parent is EXCUTING.
            if (allExecuted.get() == n.children.size()) {
                n.executeStatus = DataCollectRecordEnum.EXECUTED.getValue();
                n.collectTime = maxCollectTime;
                n.collectModifier = collectModifier;
            } else if (allExecuted.get() == 0 && allExecuting.get() == 0) {
                n.executeStatus = DataCollectRecordEnum.TOEXCUTE.getValue();
            } else {
                n.executeStatus = DataCollectRecordEnum.EXCUTING.getValue();
                n.collectTime = maxCollectTime;
                n.collectModifier = collectModifier;
            }
        });

        // 缓存带执行状态的节点树
        getPageCache().remove(key_collectDataTreeBillSerial);
        getPageCache().put(key_collectDataTreeBillSerial, toByteSerialized(billNodes));
    }

    /**
     * 1）每一个元素存储了一个组织下面的模板信息
     * 2）如果模板和组织没有关联关系，则不存储
     * 3）组织节点及其模板节点依次被赋上从0开始的行号
     * 4）CollectDataTreeNode 顺序存储：orgI，template1，template2，，。。
     *
     * @param orgs
     * @param templates
     * @return
     */
    private CollectDataBill buildCollectDataNodes(DynamicObjectCollection orgs, Collection<TemplateModel> templates, Boolean isTrue) {
        // Templates whose number maps to true in isFilterMap are hidden from the current user and
        // get no child node.
        Map<String, Boolean> isFilterMap = TemplateUtil.getIsFilterMap(templates, getModelId(), Long.valueOf(RequestContext.get().getUserId()));
        CollectDataBill bill = new CollectDataBill();
        AtomicInteger rowIndex = new AtomicInteger();
        // A null organization list or no templates returns an empty bill, so the grid stays empty.
        if (null == orgs || templates.isEmpty()) {
            return bill;
        }
        Set<Long> tplIdSet = new HashSet<>(16);
        templates.stream().mapToLong(t -> t.getId()).forEach(tplIdSet::add);
        // Template id to the organizations it is dispensed to; a template with no entry, or one
        // that does not list the organization, gets no child under it.
        Map<Long, Set<Long>> templateMap = TemplateRangeService.getTemplate2OrgMapOfDispense(getModelId(), tplIdSet);
        orgs.forEach(e -> {
            CollectDataTreeNode pNode = new CollectDataTreeNode();
            // Row indexes follow the fully expanded layout: organization A at 0 with templates at
            // 1 and 2, then the next organization at 3, and so on.
            pNode.rowIndex = rowIndex.getAndIncrement();
            pNode.orgNum = e.getString(NUMBER);
            pNode.orgName = e.getString(NAME);
            pNode.orgId = e.getLong(ID);
            pNode.templateName = ResManager.loadKDString("\u5168\u90e8", "DataCollectedNewPlugin_17", "fi-bcm-formplugin", new Object[0]);
            templates.forEach(t -> {
                if (templateMap.get(t.getId()) != null && templateMap.get(t.getId()).contains(e.getLong("id"))) {
                    Boolean isFilter = isFilterMap.get(t.getNumber());
                    if (isFilter != null && isFilter) {
                        return;
                    }
                    CollectDataTreeNode childNode = new CollectDataTreeNode();
                    childNode.orgNum = e.getString(NUMBER);
                    childNode.orgName = e.getString(NAME);
                    // The child keeps the raw id object from the organization record, while the
                    // parent gets it as a Long; both serve as keys in fillExecuteStatus.
                    childNode.orgId = e.get(ID);
                    childNode.templateCatalog = t.getTemplateCatalog().getName();
                    childNode.templateName = t.getName();
                    childNode.templateNum = t.getNumber();
                    childNode.templateId = t.get(ID);
                    childNode.isSaveByDim = (Boolean) t.get("issavebydim");
                    childNode.rowIndex = rowIndex.getAndIncrement();
                    pNode.children.add(childNode);
                }
            });
            // Organizations with no templates left are not added to the bill.
            if (!pNode.children.isEmpty()) {
                bill.add(pNode);
            }
        });
        return bill;
    }

    /**
     * On first call, loads the distribution records of all cached template ids in one query. The
     * model is taken from the template passed in, and records are grouped by template id.
     */
    private Set<DynamicObject> getTemplateDispense(TemplateModel t) {
        if (dispenseMap == null) {
            dispenseMap = HashMultimap.create();
            List<Long> dispenseTemplateIds = getTemplateModels();
            if (dispenseTemplateIds != null) {
                QFBuilder qfb = new QFBuilder();
                qfb.add("model", "=", t.getModelId());
                qfb.add("template", "in", dispenseTemplateIds);
                DynamicObjectCollection coll = QueryServiceHelper.query("bcm_distributionentity", "template.id,entity.id,entity.number,entity.longnumber,definedpropertyvalue.number,definedpropertyvalue.id,definedpropertyvalue.longnumber,memrangdecombo", qfb.toArray());
                coll.forEach(e -> dispenseMap.put(e.getLong("template.id"), e));
            }
        }
        // A template without records gets a new empty set.
        return dispenseMap.containsKey(t.getId()) ? dispenseMap.get(t.getId()) : new HashSet<DynamicObject>(0);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
    }

    private Map<String, Map<String, Boolean>> getTemplateDispenseMap() {
        // Same lazy restore pattern as getTemplatePageDimDefaultMsgCache, for the dispense map.
        if (templateDipenseMap != null) {
            return templateDipenseMap;
        }
        String serial = getPageCache().get(key_templateDispenseMapSerial);
        if (StringUtils.isNotEmpty(serial)) {
            templateDipenseMap = (Map<String, Map<String, Boolean>>) deSerializedBytes(serial);
        } else {
            templateDipenseMap = new HashMap<>(16);
        }
        return templateDipenseMap;
    }

    /**
     * 根据条件动态获取组织
     *
     * @return
     */
    private DynamicObjectCollection getHavePermOrgSet() {
        // Permitted organizations without the shared ones, used by the reset and row expansion
        // paths, unlike the refresh paths which use getHavePermOrgSetWithShare.
        return TemplateRangeService.getHavePermOrgSet(getPageCache().get(modelCacheKey), !isShowMerge());
    }

    /**
     * 获取有范围集合的模板
     *
     * @param templateIds 模板配置中的ID
     * @return
     */
    private List<TemplateModel> filterTemplateByRange(List<Long> templateIds) {
        // Keeps templates whose validity ranges include the current year, scenario and period, and
        // removes the others from the caller's list.
        List<TemplateModel> templateModelList = new ArrayList<>(10);
        Long fyId = getModel().getDataEntity().getDynamicObject(year).getLong(ID);
        Long periodId = getModel().getDataEntity().getDynamicObject(period).getLong(ID);
        Long scenario = getModel().getDataEntity().getDynamicObject(DataCollectedNewPlugin.scenario).getLong(ID);
        TemplateModel templateModel = null;
        // Walks backwards so removing index i does not shift elements not yet visited; as a result
        // the models come back in reverse order.
        for (int i = templateIds.size() - 1; i >= 0; i--) {
            templateModel = ModelDataProvider.getTemplateModel(templateIds.get(i));
            if (isInnerRange("bcm_fymembertree", templateModel, fyId)
                    && isInnerRange("bcm_scenemembertree", templateModel, scenario)
                    && isInnerRange("bcm_periodmembertree", templateModel, periodId)) {
                templateModelList.add(templateModel);
            } else {
                templateIds.remove(i);
            }
        }
        return templateModelList;
    }

    private boolean isInnerRange(String entity, TemplateModel template, Long cpId) {
        // The last argument, true, is passed as is to TemplateRangeService.isInnerRange.
        return TemplateRangeService.isInnerRange(entity, template, cpId, true);
    }

    /**
     * 根据用户/体系获取模板信息,同时设置缓存
     *
     * @return
     */
    private List<Long> getTemplateModels() {
        // Three sources in turn: the field, the page cache, then a fresh query. A page cache hit
        // returns a new deserialized list each call without filling the field.
        if (templateIds == null) {
            String templateIdsSerial = getPageCache().get(key_templateModelSerial);
            if (StringUtils.isNotEmpty(templateIdsSerial)) {
                return (List<Long>) deSerializedBytes(templateIdsSerial);
            } else {
                Set<Long> ids = TemplateRangeService.getDispenseTemplateIds(getPageCache().get(modelCacheKey));
                // In merge mode only templates whose issavebydim is '0' are kept; an empty query
                // result leaves the id set unchanged.
                if (isShowMerge()) {
                    DynamicObjectCollection ts = QueryServiceHelper.query("bcm_templateentity", "id", new QFilter[] {new QFilter("id", "in", ids), new QFilter("issavebydim", "=", '0')});
                    if (ts != null) {
                        ids.clear();
                        ts.forEach(o -> ids.add(o.getLong("id")));
                    }
                }
                templateIds = new ArrayList<>(ids);
                // The list is both kept in the field for this request and cached for later ones;
                // release() clears the cache entry.
                getPageCache().put(key_templateModelSerial, toByteSerialized(templateIds));
            }
        }
        return templateIds;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
        if (model.equals(key)) {
        	// A model change reloads the dimension values and clears the dimension cache, page
        	// caches and plan, and re-reads the ordering preference, which is stored per model.
        	propertyChangedModelUse(new ArrayList<>(dimKeys));// 更换体系或者交叉维度时重新加载模板数据
            getPageCache().remove("dimCache");
            release();
            this.getView().setVisible(isVisible("isNumberOrderVisable", false), "bar_numberorder");
            this.getView().setVisible(!isVisible("isNumberOrderVisable", false), "bar_seqorder");
            clearFilterCache();
            refrushByFilter();
        } else if (dimKeys.contains(key)) {
            if (DataCollectedNewPlugin.scenario.equals(key)) {
                // A scenario change clears the period as well.
                getModel().setValue(period, null);
            }
            // propertyChangedDimUse returns false when the grid should not be refreshed.
            Boolean isSureReturn = propertyChangedDimUse(key, newValue, false,false);
            if (!isSureReturn) {
                return;
            }
            refrushByFilter();
        } else if (SCREENLIST.equals(key)) {
            // Clearing the plan returns to the unfiltered list.
            if (newValue == null) {
                clearFilterCache();
                refrushBillList();
                return;
            }
            // A new plan is turned into cached filter lists, and cacheParams then refreshes with
            // them.
            cacheParams(newValue.getLong(ID));
        }
    }

    private void cacheParams(Long planId) {
        // The plan stores organization, template and catalog ids as JSON arrays in mulentity,
        // multemplate and mulcatalog; any of them may be empty.
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, "bcm_datacollectplan", "mulentity, multemplate, mulcatalog");
        List<String> numberList = new ArrayList<String>(10);
        List<Long> orgIdList = new ArrayList<Long>(10);
        List<String> templateClassNameList = new ArrayList<String>(10);
        List<Long> templateClassIdList = new ArrayList<Long>(10);
        List<String> templateList = new ArrayList<String>(10);
        List<Long> templateIdList = new ArrayList<Long>(10);
        if (StringUtils.isNotEmpty(plan.getString("mulentity"))) {
            List mulentity = JSON.parseObject(plan.getString("mulentity"), List.class);
            if (mulentity.size() > 0) {
                Map<Object, DynamicObject> entitys = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id, number", new QFilter[] {new QFilter(ID, "in", mulentity)});
                // Organizations are kept by number because refreshByParam matches them by number,
                // while templates and catalogs are matched by name.
                collectPropertys(numberList, orgIdList, entitys, NUMBER);
            }
        }
        if (StringUtils.isNotEmpty(plan.getString("multemplate"))) {
            List multemplate = JSON.parseObject(plan.getString("multemplate"), List.class);
            if (multemplate.size() > 0) {
                Map<Object, DynamicObject> templates = BusinessDataServiceHelper.loadFromCache("bcm_templateentity", "id, number, name", new QFilter[] {new QFilter(ID, "in", multemplate)});
                collectPropertys(templateList, templateIdList, templates, NAME);
            }
        }
        if (StringUtils.isNotEmpty(plan.getString("mulcatalog"))) {
            List mulcatalog = JSON.parseObject(plan.getString("mulcatalog"), List.class);
            if (mulcatalog.size() > 0) {
                Map<Object, DynamicObject> catalogs = BusinessDataServiceHelper.loadFromCache("bcm_templatecatalog", "id, number, name", new QFilter[] {new QFilter(ID, "in", mulcatalog)});
                collectPropertys(templateClassNameList, templateClassIdList, catalogs, NAME);
            }
        }
        // Names and ids are both cached under the keys refrushByFilter reads and clearFilterCache
        // removes.
        getPageCache().put("numberList", toByteSerialized(numberList));
        getPageCache().put("orgIdList", toByteSerialized(orgIdList));
        getPageCache().put("templateClassNameList", toByteSerialized(templateClassNameList));
        getPageCache().put("templateClassIdList", toByteSerialized(templateClassIdList));
        getPageCache().put("templateList", toByteSerialized(templateList));
        getPageCache().put("templateIdList", toByteSerialized(templateIdList));
        refreshByParam(numberList, templateClassNameList, templateList);
    }


    /**
     * Fills the two lists in parallel, in map iteration order, from the given property and the id
     * of each record.
     */
    private void collectPropertys(List<String> numberList, List<Long> idList, Map<Object, DynamicObject> dys, String property) {
        for (DynamicObject value : dys.values()) {
            numberList.add(value.getString(property));
            idList.add(value.getLong(ID));
        }
    }


    private void release() {
        // Only page cache entries are removed; the lazily filled fields of this instance keep
        // their values until they are reloaded.
        getPageCache().remove(key_collectDataTreeBillSerial);
        getPageCache().remove(key_templateDispenseMapSerial);
        getPageCache().remove(key_templateModelSerial);
        getPageCache().remove(key_templatePageDimMsgSerial);
    }

    /**
     * 检查数据采集
     *
     * @param selecRows
     * @param selectRows
     * @return
     */
    private String checkCollect(int[] selecRows, List<Integer> selectRows) {
        // Adds runnable rows to selectRows and returns a warning listing templates that lack page
        // members, or "" when there are none.
        Set<String> templateNames = null;
        for (int i : selecRows) {
            DynamicObject dy = this.getModel().getEntryRowEntity(treeentryentity, i);
            String status = dy.getString("executestatus");
            // Only template rows count; organization roots are never collected.
            if (dy.getLong("pid") != 0) {
                // A row with empty page-member text has nothing to check; others are checked for
                // members that are still missing.
                if (!StringUtil.equals(dy.getString("pagemember"), "")) {
                    if (isExistNullDimMemb(dy.getString("tempnumber"), dy.getLong("pid"), dy.getString("orgnumber"))) {
                        if (templateNames == null) {
                            templateNames = new HashSet<>();
                        }
                        // Rows with missing members are left out of the run and their template
                        // names go into the warning.
                        templateNames.add(dy.getString("template"));
                    } else {
                        // Rows already EXCUTING or READY are skipped, so a running collection is
                        // not started twice.
                        if (!DataCollectRecordEnum.EXCUTING.getValue().equals(status) && !DataCollectRecordEnum.READY.getValue().equals(status)) {
                            selectRows.add(i);
                        }
                    }
                } else {
                    if (!DataCollectRecordEnum.EXCUTING.getValue().equals(status) && !DataCollectRecordEnum.READY.getValue().equals(status)) {
                        selectRows.add(i);
                    }
                }
            }
        }
        StringBuffer str = new StringBuffer();
        if (templateNames != null && !templateNames.isEmpty()) {
            str.append(Joiner.on(",").join(templateNames));
            str.append(ResManager.loadKDString("\u6ca1\u6709\u8bbe\u7f6e\u9875\u9762\u7ef4\u6210\u5458\uff0c\u8fd9\u4e9b\u62a5\u8868\u5c06\u65e0\u6cd5\u91c7\u96c6\u5230\u6570\u636e\uff0c\u786e\u5b9a\u7ee7\u7eed\u6267\u884c\u6570\u636e\u91c7\u96c6\uff1f", "DataCollectedNewPlugin_19", "fi-bcm-formplugin", new Object[0]));
        }
        return str.toString();
    }

    /**
     * 根据填报状态，重新选择行可取的数
     *
     * @param selectRow
     * @return
     */
    private List<Integer> selectRowByReportStatus(List<Integer> selectRow, boolean isRecollect) {
        // Returns the rows that may run after checking the reports in bcm_reportentity for each
        // template, organization and resolved currency.
        if (selectRow.isEmpty()) {
            return selectRow;
        }
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", getModelId()));
        builder.add(new QFilter("scene", "=", ((DynamicObject) this.getModel().getValue(scenario)).getLong(ID)));
        builder.add(new QFilter("fyear", "=", ((DynamicObject) this.getModel().getValue("year")).getLong(ID)));
        builder.add(new QFilter("period", "=", ((DynamicObject) this.getModel().getValue("period")).getLong(ID)));
        // The cached tree is used to find each row's organization id from its organization number.
        CollectDataBill billNodes = (CollectDataBill) deSerializedBytes(getPageCache().get(key_collectDataTreeBillSerial));

        QFBuilder orgbuilder = new QFBuilder();
        Map<String, Integer> map = new HashMap<>();
        //查询组织对应的的个体账户
        Map<String, Map<Long, Map<String, String>>> comMemMapsMaps = getComMemMaps(selectRow, billNodes);
        for (int i : selectRow) {
            DynamicObject dy = this.getModel().getEntryRowEntity(treeentryentity, i);
            QFilter temp = new QFilter("template", "=", Long.valueOf(dy.getLong(ID)));
            for (CollectDataTreeNode node : billNodes.nodes) {
                // Matching goes by organization number, and the key "templateId|orgId" maps a
                // report back to its grid row index.
                if (node.orgNum.equals(dy.getString("orgnumber"))) {
                    temp.and(new QFilter("entity", "=", node.orgId));
                    map.put(dy.getLong(ID) + "|" + node.orgId, i);
                    Map<String, String> orgTempMap = comMemMapsMaps.get(node.orgNum).get(dy.getLong(ID));
                    // Defaults to EC unless the page dimension sets a currency; TransMemberUtil
                    // then turns it into the currency number the reports are stored under (p2).
                    String curNum = "EC";
                    // 页面维设置了币别成员时使用该币别
                    if (!StringUtil.isEmptyString(orgTempMap.get(DimTypesEnum.CURRENCY.getNumber()))) {
                        curNum = orgTempMap.get(DimTypesEnum.CURRENCY.getNumber());
                    }
                    Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(getCurModelNumber(), (long) node.orgId, "EIRpt", curNum, 0L, 0L);
                    temp.and(new QFilter("currency.number", "=", msg.p2));
                }
            }
            // Each row's filter is ORed into one query, so a single query returns the reports of
            // all rows.
            orgbuilder.or_null(temp);
        }
        builder.and(orgbuilder);
        List<Integer> needDel = new ArrayList<>();
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_reportentity", "entity,template,reportstatus", builder.toArray());
        for (DynamicObject dot : col) {
            // Reports in status C or D remove their row from the run.
            if (dot.get("reportstatus").equals("C") || dot.get("reportstatus").equals("D")) {
                String key = dot.getString("template") + "|" + dot.getString("entity");
                needDel.add(map.get(key));
            }
            // In non-recollect mode, reports in status B also remove their row, unless the row was
            // among those the user chose (cached as "executecollect"). Example: user picks row 5,
            // checkSelect adds rows 2 and 3, row 3's report is B, so row 3 is dropped and row 5
            // stays.
            if (!isRecollect) {
                List<Integer> realSelect = new ArrayList<Integer>(16);
                try {
                    realSelect = (List<Integer>) JSONUtils.cast(getPageCache().get("executecollect"), List.class);
                } catch (IOException e) {
                    log.error("io error", e);
                }
                if (dot.get("reportstatus").equals("B")) {
                    String key = dot.getString("template") + "|" + dot.getString("entity");
                    if (!realSelect.contains(map.get(key))) {
                        needDel.add(map.get(key));
                    }
                }
            }
        }
        selectRow.removeAll(needDel);
        return selectRow;
    }
    /**
     * Groups template ids by each row's "orgNumber" value and asks collectPageSelect, once per
     * organization, for template id → dimension number → member number.
     */
    private  Map<String, Map<Long, Map<String, String>>> getComMemMaps(List<Integer> selectRow, CollectDataBill billNodes) {
        Map<String, List<Long>> orgNumTempIdMap = Maps.newHashMapWithExpectedSize(16);
        for (int i : selectRow) {
            DynamicObject dy = this.getModel().getEntryRowEntity(treeentryentity, i);
            List<Long> tempIDList = orgNumTempIdMap.get(dy.getString("orgNumber"));
            // The first template of an organization creates its list; later ones are appended.
            if (CollectionUtils.isEmpty(tempIDList)) {
                tempIDList = Lists.newArrayList(dy.getLong(ID));
            } else {
                tempIDList.add(dy.getLong(ID));
            }
            orgNumTempIdMap.put(dy.getString("orgNumber"), tempIDList);
        }
        Map<String, Map<Long, Map<String, String>>> result = Maps.newHashMapWithExpectedSize(16);
        for (Map.Entry<String, List<Long>> entry : orgNumTempIdMap.entrySet()) {
                Map<Long, Map<String, String>> comMemMaps = kd.fi.bcm.business.util.DataCollectUtil.collectPageSelect(getCurModelNumber(), entry.getKey(), entry.getValue());
            result.put(entry.getKey(), comMemMaps);
        }
        return result;
    }


    /**
     * 模型验证
     *
     * @return 是否通过验证
     */
    @Override
    protected boolean validator() {
        // Checked only when no model id is cached: at least one model of the CM type must exist,
        // and in the reporting application also the RPT type or type "5".
        String modulid = getPageCache().get(modelCacheKey);
        if (StringUtils.isEmpty(modulid)) {
            QFilter filter = new QFilter("ReportType", "=", ApplicationTypeEnum.CM.getOIndex());
            if (isRPT()) {
                filter.or(new QFilter("ReportType", "=", ApplicationTypeEnum.RPT.getOIndex()))
                        .or(new QFilter("ReportType", "=", "5"));
            }
            if (!QueryServiceHelper.exists("bcm_model", new QFilter[]{filter})) {
                this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
                return false;
            }
        }
        return true;
    }

    private void hyperclick(HyperLinkClickEvent e) {
        // The hyperlink row index is used as is, so the dialog opens for the row whose link was
        // clicked.
        int rowIndex = e.getRowIndex();
        showPageDimSetting(rowIndex);
    }


    private void rowClick(RowClickEvent evt) {
        // The row object comes from the model's current row, while clickRow comes from the event;
        // organization number and id come from the current row.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(treeentryentity);
        DynamicObject rowObj = this.getModel().getEntryRowEntity(treeentryentity, rowIndex);
        if (rowObj == null) {//rowObj为空说明是下面的没有值
            return;
        }
        String orgNum = rowObj.getString("orgnumber");
        String id = String.valueOf(rowObj.getLong("id"));
        int clickRow = evt.getRow();

        List<Integer> selectlist = new ArrayList<>();
        TreeEntryGrid treeentry = (TreeEntryGrid) getControl(treeentryentity);
        // The grid's client state "selRows" lists the selected row keys; keys starting with
        // "empty_rk" are placeholders and are skipped.
        Map<String, Object> map = treeentry.getEntryState().getState();
        Iterator<Map.Entry<String, Object>> its = map.entrySet().iterator();
        while (its.hasNext()) {
            Map.Entry<String, Object> entry = its.next();
            if ("selRows".equals(entry.getKey())) {
                List<Object> allrows = (List<Object>) entry.getValue();
                for (Object obj : allrows) {
                    String var = obj + "";
                    if (!var.startsWith("empty_rk")) {
                        selectlist.add(Integer.valueOf(var));
                    }
                }
            }
        }
        int[] selects = new int[selectlist.size()];
        for (int i = 0; i < selectlist.size(); i++) {
            selects[i] = selectlist.get(i).intValue();
        }
        // Handles a click on a concrete row while not everything is selected; select-all goes to
        // the else branch, which expands every organization.
        if (clickRow != -1 && selects.length != this.getModel().getEntryRowCount(treeentryentity)) {
            String serial = getPageCache().get(key_collectDataTreeBillSerial);
            if (StringUtils.isNotEmpty(serial)) {
                CollectDataBill bill = (CollectDataBill) deSerializedBytes(serial);
                String selectIndexesSerial = getPageCache().get("selectIndexes");
                // The selection recorded after the previous click shows whether this click added
                // rows, removed rows or replaced the selection.
                if (StringUtils.isNotEmpty(selectIndexesSerial)) {
                    int[] preSelectIndexes = (int[]) deSerializedBytes(selectIndexesSerial);
                    // A single selected row equal to the clicked one means the click replaced the
                    // selection rather than toggling a checkbox.
                    if (selects.length == 1 && clickRow == selects[0]) {
                        if (Ints.contains(preSelectIndexes, clickRow)) {
                            // From a recorded pair, clicking a template keeps only that template
                            // and drops its organization row, unless the pair's first row is an
                            // organization and its second is not, in which case the selection is
                            // cleared.
                            if (preSelectIndexes.length == 2) {
                                if (!isSelectOrgNode(bill, clickRow) && (!isSelectOrgNode(bill, preSelectIndexes[0]) || isSelectOrgNode(bill, preSelectIndexes[1]))) {
                                    selects = handleRemoveOrgNode(selects, clickRow);
                                    treeentry.selectRows(selects, clickRow);
                                    getPageCache().put("selectIndexes", toByteSerialized(selects));
                                } else {
                                    treeentry.selectRows(new int[]{}, clickRow);
                                    getPageCache().remove("selectIndexes");
                                }
                            } else {
                                // Clicking a row already in a larger recorded selection restores
                                // that selection unchanged.
                                treeentry.selectRows(preSelectIndexes, clickRow);
                            }
                            return;
                        } else {
                            // Clicking an unselected organization expands it and selects it with
                            // all its children, using the node's row indexes from the cached tree.
                            if (rowObj.getLong("pid") == 0) {
                                expandOneRow(clickRow, orgNum, id);
                                int[] extend = collectNodeRowIndexes(findOrgNode(bill, clickRow), true);
                                selects = extend;
                            } else {
                                selects = handleAddOrgNode(selects, clickRow);
                            }
                        }
                    } else {
                        // A grown selection means a checkbox was ticked. An organization is
                        // expanded and selected with its children, moving the recorded indexes
                        // below it down by the rows inserted; a template may also pull in its
                        // organization.
                        boolean isIncrease = (selects.length - preSelectIndexes.length) > 0;
                        if (isIncrease) {
                            if (isSelectOrgNodeVirtual(rowObj)) {
                                int newRowCount = expandOneRow(clickRow, orgNum, id);
                                int[] extend = collectNodeRowIndexesVirtual(findOrgNodeVirtual(bill, orgNum), clickRow);
                                selects = getActualSelects(clickRow, preSelectIndexes, extend, newRowCount);
                            } else {
                                selects = handleAddOrgNode(selects, clickRow);
                            }
                        } else {
                            // For a shrunk selection, the single removed row is found. An
                            // organization takes its children with it; a template removes its
                            // organization row from the selection.
                            List<Integer> bigList = new ArrayList<>(Ints.asList(preSelectIndexes));
                            boolean isRemoved = bigList.removeAll(Ints.asList(selects));
                            if (isRemoved && bigList.size() == 1) {
                                DynamicObject removedRowObj = getModel().getEntryRowEntity(treeentryentity, bigList.get(0));
                                String removedOrgNum = removedRowObj.getString("orgnumber");
                                if (isSelectOrgNodeVirtual(removedRowObj)) {
                                    int[] extend = collectNodeRowIndexesVirtual(
                                            findOrgNodeVirtual(bill, removedOrgNum), bigList.get(0));
                                    bigList = new ArrayList<>(Ints.asList(preSelectIndexes));
                                    bigList.removeAll(Ints.asList(extend));
                                    selects = Ints.toArray(bigList);
                                } else {
                                    selects = handleRemoveOrgNode(selects, bigList.get(0));
                                }
                            }
                        }
                    }
                } else {
                    // With no recorded selection, an organization click selects it and its
                    // children, and a template click may add its organization.
                    if (isSelectOrgNodeVirtual(rowObj)) {
                        expandOneRow(clickRow, orgNum, id);
                        int[] extend = collectNodeRowIndexesVirtual(findOrgNodeVirtual(bill, orgNum), clickRow);
                        selects = extend;
                    } else {
                        selects = handleAddOrgNode(selects, clickRow);
                    }
                }
                // Removes duplicates, sorts, pushes the result to the grid and records it for the
                // next click; an empty result removes the record.
                Set<Integer> distinct = new HashSet<>(selects.length);
                for (int i : selects) {
                    distinct.add(i);
                }
                selects = Ints.toArray(distinct);
                Arrays.sort(selects);
                treeentry.selectRows(selects, -1);
                if (selects.length == 0) {
                    getPageCache().remove("selectIndexes");
                } else {
                    getPageCache().put("selectIndexes", toByteSerialized(selects));
                }
                return;
            }
        } else {
            // Select-all expands every organization so that all template rows are really selected.
            if (selects.length == this.getModel().getEntryRowCount(treeentryentity)) {
                expandAllRow();
            } else {
                getPageCache().remove("selectIndexes");
                this.getView().updateView(treeentryentity);
            }
        }
    }

    /**
     * Moves recorded indexes below the clicked organization down by its inserted children, then
     * appends the new indexes. Example: recorded [1, 8], organization at 4 with 3 children gives
     * extend [4, 5, 6, 7], 8 becomes 11, and the result is [1, 11, 4, 5, 6, 7].
     */
    private int[] getActualSelects(int clickRow, int[] preSelectIndexes, int[] extend, int newRowCount) {
        // The recorded selection is stored sorted, so its last element is the largest index; only
        // if the click is above it and rows were inserted do indexes move.
        int currentMaxIndex = preSelectIndexes[preSelectIndexes.length - 1];
        if (clickRow < currentMaxIndex && newRowCount > 0) {
            for (int i = 0; i < preSelectIndexes.length; i++) {
                if (preSelectIndexes[i] > clickRow) {
                    preSelectIndexes[i] = preSelectIndexes[i] + extend.length - 1;
                }
            }
        }
        return Ints.concat(preSelectIndexes, extend);
    }

    /**
     * Returns the organization's row index followed by its children's indexes from the cached
     * tree; these match grid rows only when the grid is laid out fully expanded.
     */
    private int[] collectNodeRowIndexes(CollectDataTreeNode node, boolean includeSelf) {
        List<Integer> selectedInds = new ArrayList<>();
        if (node != null) {
            selectedInds.add(node.rowIndex);
            node.children.forEach(e -> selectedInds.add(e.rowIndex));
        }
        return Ints.toArray(selectedInds);
    }

    /**
     * Counts from the actual clicked row: the organization plus one consecutive index per child.
     * Example: row 4 with 3 children gives [4, 5, 6, 7]; a null node gives an empty array.
     */
    private int[] collectNodeRowIndexesVirtual(CollectDataTreeNode node, int actClickRow) {
        List<Integer> selectedInds = new ArrayList<>(10);
        if (node != null) {
            selectedInds.add(actClickRow);
            for (CollectDataTreeNode child : node.children) {
                actClickRow = actClickRow + 1;
                selectedInds.add(actClickRow);
            }
        }
        return Ints.toArray(selectedInds);
    }

    private boolean isSelectOrgNode(CollectDataBill bill, int selectRow) {
        // Decided from the grid row: pid 0 marks an organization root.
        return getModel().getEntryEntity(treeentryentity).get(selectRow).getLong("pid") == 0;
    }

    private boolean isSelectOrgNodeVirtual(DynamicObject rowObj) {
        return rowObj.getLong("pid") == 0;
    }

    /**
     * First node whose build-time row index equals the given row, or null.
     */
    private CollectDataTreeNode findOrgNode(CollectDataBill bill, int selectRow) {
        for (CollectDataTreeNode node : bill.nodes) {
            if (node.rowIndex == selectRow) {
                return node;
            }
        }
        return null;
    }

    /**
     * First organization node with that number, or null.
     */
    private CollectDataTreeNode findOrgNodeVirtual(CollectDataBill bill, String orgNum) {
        for (CollectDataTreeNode node : bill.nodes) {
            if (node.orgNum.equals(orgNum)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Adds the organization row when every child row of that organization is selected. Example:
     * organization at index 3 with rows 4 and 5 selected gives [3, 4, 5].
     */
    private int[] handleAddOrgNode(int[] selects, int clickRow) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(treeentryentity);
        DynamicObject clickRowDy = entryEntity.get(clickRow);
        Map<String, List<DynamicObject>> entryEntityByOrg = entryEntity.stream()
                .collect(Collectors.groupingBy(dy -> dy.getString("orgnumber")));
        List<DynamicObject> nodes = entryEntityByOrg.get(clickRowDy.getString("orgnumber"));
        // The organization's first row in grid order is taken as its root, and its 1-based seq
        // minus one as its index; the child rows are assumed to follow it directly.
        int pOrgNodeIndex = nodes.get(0).getInt("seq") - 1;
        // Already selected: nothing to add.
        if (Ints.contains(selects, pOrgNodeIndex)) {
            return selects;
        }
        boolean match = IntStream.rangeClosed(pOrgNodeIndex + 1, (pOrgNodeIndex + nodes.size() - 1))
                .allMatch(index -> Ints.contains(selects, index));
        if (match) {
            return Ints.concat(new int[]{pOrgNodeIndex}, selects);
        }
        return selects;
    }

    /**
     * Removes the organization's root index from the selection if present, using the same
     * root-index rule as handleAddOrgNode.
     */
    private int[] handleRemoveOrgNode(int[] selects, int clickRow) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(treeentryentity);
        DynamicObject clickRowDy = entryEntity.get(clickRow);
        Map<String, List<DynamicObject>> entryEntityByOrg = entryEntity.stream()
                .collect(Collectors.groupingBy(dy -> dy.getString("orgnumber")));
        List<DynamicObject> nodes = entryEntityByOrg.get(clickRowDy.getString("orgnumber"));
        int pOrgNodeIndex = nodes.get(0).getInt("seq") - 1;
        if (Ints.contains(selects, pOrgNodeIndex)) {
            List<Integer> s = new ArrayList<>(Ints.asList(selects));
            s.remove(Integer.valueOf(pOrgNodeIndex));
            selects = Ints.toArray(s);
        }
        return selects;
    }

    private void showPageDimSetting(int rowIndex) {
        // Rows whose text is the placeholder set by getPageDimDefaultMembs only show that text as
        // a tip, and no dialog opens.
        DynamicObject dy = this.getModel().getEntryRowEntity(treeentryentity, rowIndex);
        if (ResManager.loadKDString("\u65e0\u8bbe\u7f6e\u6210\u5458", "DataCollectedNewPlugin_16", "fi-bcm-formplugin", new Object[0]).equals(dy.getString("pagemember"))) {
            getView().showTipNotification(dy.getString("pagemember"));
            return;
        }
        // For template rows the row id is the template id, which the member dialog receives as its
        // primary key.
        String id = dy.getString(ID);
        Map<String, Object> openParameter = new HashMap<>();
        openParameter.put("formId", "bcm_templatepagemember");
        openParameter.put("pkId", id);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCustomParam("modelId", ((DynamicObject) this.getModel().getValue(model)).getLong(ID));
        showParameter.setCustomParam("orgid", dy.getLong("pid"));
        showParameter.setCustomParam("orgnumber", dy.getString("orgnumber"));
        showParameter.setCaption(ResManager.loadKDString("\u9875\u9762\u7ef4\u6210\u5458\u9009\u62e9", "DataCollectedNewPlugin_20", "fi-bcm-formplugin", new Object[0]));
        // On close, the dialog's return data updates the cached page-member text (see
        // closedCallBack).
        CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_templatepagemember");
        showParameter.setCloseCallBack(closeCallBack);
        String opdescriotione = String.format(ResManager.loadKDString("%1$s  %2$s  %3$s  %4$s\u6a21\u677f\u6210\u5458\u9009\u62e9\u9875\u9762\u5c55\u793a"
                , "DataCollectedNewPlugin_21", "fi-bcm-formplugin", new Object[0]), dy.getString("orgnumber"), dy.getString("orgname"),
                dy.getString("tempnumber"), dy.getString("template"));
        super.writeLog(ResManager.loadKDString("\u9875\u9762\u7ef4\u6210\u5458\u9009\u62e9", "DataCollectedNewPlugin_20", "fi-bcm-formplugin", new Object[0]), opdescriotione);
        this.getView().showForm(showParameter);
    }

    @Override
    public void addItemClickListeners(String... keys) {
        super.addItemClickListeners(keys);
    }

    /**
     * 关闭页面回调
     *
     * @param evt 页面关闭事件，可获取关闭页面返回的数据
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Handles three dialogs: the page-member dialog, the screening-plan editor and the
        // ordering-options form.
        String actionId = evt.getActionId();
        String returnData = "";
        if ("bcm_templatepagemember".equals(actionId) && evt.getReturnData() != null) {
            returnData = evt.getReturnData().toString();
            // The return data is "text||templateNum||orgNum". Example: "M1,M2||T01||O1" stores
            // "M1,M2" under "T01||O1", the key getPageDimDefaultMembs reads.
            String[] split = returnData.split("\\|\\|");
            getTemplatePageDimDefaultMsgCache().put(split[1] + "||" + split[2], split[0]);
            // The map is written back at once so the refresh and later requests see the new text.
            getPageCache().put(key_templatePageDimMsgSerial, toByteSerialized(getTemplatePageDimDefaultMsgCache()));
            refrushByFilter();
        } else if ("refresh".equals(actionId)) {
            Object params = evt.getReturnData();
            // The plan editor returns data only when something was saved; a plan that no longer
            // exists is not reapplied.
            if (params != null) {
                if (this.getModel().getValue(SCREENLIST) != null) {
                    DynamicObject plan = (DynamicObject) this.getModel().getValue(SCREENLIST);
                    long id = plan.getLong(ID);
                    if (QueryServiceHelper.exists("bcm_datacollectplan", id)) {
                        //重置过滤条件
                        cacheParams(id);
                    }
                } else {
                    clearFilterCache();
                    refrushBillList();
                }
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "DataCollectedNewPlugin_31", "fi-bcm-formplugin", new Object[0]));
            }
        } else if ("bcm_confirm_getdata".equals(actionId) && evt.getReturnData() != null) {
            // The ordering-options form returns is_btn_ok plus the isSort and isRecollect flags
            // that excuteCollect reads from "reData".
            Map<String, Object> reData = (Map<String, Object>) evt.getReturnData();
            boolean isConfirm = (boolean) reData.get("is_btn_ok");
            if (isConfirm) {
                // Cached as JSON before doExecuteCollect, so excuteCollect finds the options
                // whether it runs now or after the missing-member confirmation.
                getPageCache().put("reData", SerializationUtils.toJsonString(reData));
                TreeEntryGrid treeEntryGrid = (TreeEntryGrid) getView().getControl(treeentryentity);
                int[] selecRows = treeEntryGrid.getSelectRows();
                List<Long> alltmpIds = new ArrayList<Long>(selecRows.length);
                for (int i : selecRows) {
                    Long templateId = this.getModel().getEntryRowEntity(treeentryentity, i).getLong(ID);
                    alltmpIds.add(templateId);
                }
                doExecuteCollect(selecRows);
            }
        }
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        // Lazy expansion when the user opens a node. expandOneRow inserts the children if needed
        // and shifts the recorded selection, which is then pushed back to the grid.
        int rowKey = treeNodeEvent.getRowKey();
        DynamicObject obj = this.getModel().getEntryRowEntity(treeentryentity, rowKey);
        String orgNum = obj.getString("orgnumber");
        String id = String.valueOf(obj.getLong(ID));
        expandOneRow(rowKey, orgNum, id);
        TreeEntryGrid treeentry = (TreeEntryGrid) getControl(treeentryentity);
        String selectIndexesSerial = getPageCache().get("selectIndexes");
        if (StringUtils.isNotEmpty(selectIndexesSerial)) {
            int[] preSelectIndexes = (int[]) deSerializedBytes(selectIndexesSerial);
            treeentry.selectRows(preSelectIndexes, rowKey);
        }
    }

    private void expandAllRow() {
        // Inserts the child rows of every organization not yet expanded, then selects every row
        // and records that selection.
        DynamicObjectCollection orgs = getHavePermOrgSet();
        EntityVersioningUtil.filterVersionOrgTree(orgs, ((DynamicObject) getModel().getValue(model)).getString(ID),
                ((DynamicObject) getModel().getValue(year)).getString(NUMBER),
                ((DynamicObject) getModel().getValue(period)).getString(ID));
        filterOrgs(orgs);
        List<Long> orgIdAll = orgs.stream().map(e -> e.getLong(ID)).distinct().collect(Collectors.toList());
        Set<Long> orgIdSet = new HashSet<>(orgIdAll);
        Map<Object, Object> dims = DimensionUtil.getDimMap("bcm_dimension", "number", "shortnumber", getModelId());
        String cube = MemberReader.findModelNumberById(getModelId());
        List<Long> templateIds = this.templateIds == null ? getTemplateModels() : this.templateIds;
        Map<String, String> temOrgNameMap = getAllselectPagesByCondition(templateIds, orgIdSet);
        CollectDataBill billNodes = (CollectDataBill) deSerializedBytes(getPageCache().get(key_collectDataTreeBillSerial));
        List<Integer> actulRowKey = new ArrayList<Integer>(16);
        int count = -1;
        // Works out the fully expanded layout: roots go into actulRowKey and count ends at the
        // last index. Example: two organizations with 2 and 1 templates give roots 0 and 3 and
        // count 4.
        for (CollectDataTreeNode node : billNodes.nodes) {
            count++;
            actulRowKey.add(count);
            for (CollectDataTreeNode child : node.children) {
                count++;
            }
        }
        List<CollectDataTreeNode> childList = new ArrayList<CollectDataTreeNode>();
        getModel().beginInit();
        int rowKey;
        // 展开树上所有组织节点的子节点
        for (rowKey = 0; rowKey < count; rowKey++) {
            DynamicObject row = this.getModel().getEntryRowEntity(treeentryentity, rowKey);
            String orgNumber = row.getString("orgnumber");
            String rowId = String.valueOf(row.getLong(ID));
            if (actulRowKey.contains(rowKey)) {// 只有根节点展开
                DynamicObject nextRow = this.getModel().getEntryRowEntity(treeentryentity, rowKey + 1);
                // A next row that is missing, or not a child of this organization, means its
                // children have not been inserted yet.
                if (nextRow == null || nextRow.getLong("pid") != Long.parseLong(rowId)) {
                    for (CollectDataTreeNode node : billNodes.nodes) {
                        if (node.orgNum.equalsIgnoreCase(orgNumber)) {
                            childList = node.children;
                            break;
                        }
                    }
                    int[] insertRows = getModel().batchInsertEntryRow(treeentryentity, rowKey, childList.size());
                    int i = 0;
                    for (int insertRow : insertRows) {
                        DynamicObject newRow = this.getModel().getEntryRowEntity(treeentryentity, insertRow);
                        setData(newRow, childList, i, rowId, insertRows, temOrgNameMap, dims, cube);
                        i++;
                    }
                }
            }
        }
        getModel().endInit();
        // selects[i] = i + 1 for i < count leaves the last slot at 0, so the array covers rows 0
        // to count. Example: count 4 gives [1, 2, 3, 4, 0].
        int[] selects = new int[count + 1];
        for (int i = 0; i < count; i++) {
            selects[i] = i + 1;
        }
        this.getView().updateView(treeentryentity);
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) getControl(treeentryentity);
        treeEntryGrid.selectRows(selects, 1);
        getPageCache().put("selectIndexes", toByteSerialized(selects));
        // Only the page-member text is cached again; the tree itself has not changed.
        cacheResultVirtual();
    }

    /**
     * Inserts an organization's child rows directly after it unless they are already there, and
     * returns how many rows were inserted (0 if already expanded).
     */
    private int expandOneRow(int rowKey, String orgNum, String id) {
        DynamicObjectCollection orgs = getHavePermOrgSet();
        EntityVersioningUtil.filterVersionOrgTree(orgs, ((DynamicObject) getModel().getValue(model)).getString(ID),
                ((DynamicObject) getModel().getValue(year)).getString(NUMBER),
                ((DynamicObject) getModel().getValue(period)).getString(ID));
        filterOrgs(orgs);
        List<Long> orgIdAll = orgs.stream().map(e -> e.getLong(ID)).distinct().collect(Collectors.toList());
        Set<Long> orgIdSet = new HashSet<>(orgIdAll);
        Map<Object, Object> dims = DimensionUtil.getDimMap("bcm_dimension", "number", "shortnumber", getModelId());
        String cube = MemberReader.findModelNumberById(getModelId());
        List<Long> templateIds = this.templateIds == null ? getTemplateModels() : this.templateIds;
        Map<String, String> temOrgNameMap = getAllselectPagesByCondition(templateIds, orgIdSet);
        int[] insertRows = new int[]{};
        DynamicObject obj = this.getModel().getEntryRowEntity(treeentryentity, rowKey + 1);
        // id is the organization row's id, that is the organization id, which child rows carry as
        // pid.
        if (obj == null || obj.getLong("pid") != Long.parseLong(id)) {
            List<CollectDataTreeNode> childList = new ArrayList<CollectDataTreeNode>();
            // Children come from the cached tree, so expansion shows the statuses of the last
            // refresh.
            CollectDataBill billNodes = (CollectDataBill) deSerializedBytes(getPageCache().get(key_collectDataTreeBillSerial));
            for (CollectDataTreeNode node : billNodes.nodes) {
                if (node.orgNum.equalsIgnoreCase(orgNum)) {
                    childList = node.children;
                    break;
                }
            }
            getModel().beginInit();
            insertRows = getModel().batchInsertEntryRow(treeentryentity, rowKey, childList.size());
            int i = 0;
            for (int insertRow : insertRows) {
                DynamicObject row = this.getModel().getEntryRowEntity(treeentryentity, insertRow);
                setData(row, childList, i, id, insertRows, temOrgNameMap, dims, cube);
                i++;
            }
            getModel().endInit();
        }
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) getControl(treeentryentity);
        this.getView().updateView(treeentryentity);
        String selectIndexesSerial = getPageCache().get("selectIndexes");
        // Recorded indexes at or after the first inserted row move down by the number inserted.
        // Example: record [0, 5] and 3 children inserted at 3, 4, 5 give [0, 8].
        if (StringUtils.isNotEmpty(selectIndexesSerial) && insertRows.length > 0) {
            int[] preSelectIndexes = (int[]) deSerializedBytes(selectIndexesSerial);
            int insertRow = insertRows[0];
            int length = insertRows.length;
            int[] selects = Arrays.stream(preSelectIndexes).map(index ->
            {
                if (index >= insertRow) {
                    return index + length;
                }
                return index;
            }).toArray();
            getPageCache().put("selectIndexes", toByteSerialized(selects));
        }
        // Focus stays on the organization row that was expanded.
        treeEntryGrid.focusCell(rowKey, "orgnumber");
        cacheResultVirtual();
        return insertRows.length;
    }

    /**
     * Copies a child node into an inserted row. The final id is the template id, pid is the
     * organization id and seq is the position among the children.
     */
    private void setData(DynamicObject row, List<CollectDataTreeNode> childList, int index, String id, int[] insertRows, Map<String, String> temOrgNameMap, Map<Object, Object> dims, String cube) {
        CollectDataTreeNode child = childList.get(index);
        row.set(ID, insertRows[index]);
        row.set("orgnumber", child.orgNum);
        row.set("orgname", child.orgName);
        row.set("tempcatalog", child.templateCatalog);
        row.set("tempnumber", child.templateNum);
        row.set("template", child.templateName);
        row.set("executestatus", child.executeStatus);
        row.set(ID, child.templateId);
        row.set("pid", id);
        row.set("seq", index);
        // Page-member text only for templates saved by dimension, as on the refresh path.
        if (child.isSaveByDim) {
            row.set("pagemember", getPageDimDefaultMembs(child, templateIds, temOrgNameMap, dims, cube));
        } else {
            row.set("pagemember", null);
        }
        // The modifier cell gets a new bos_user object carrying only the executor id.
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set(ID, child.collectModifier);
        row.set("modifier", user);
        row.set("modifydate", child.collectTime);
        row.set("startdate", child.startTime);
    }

    private void cacheResultVirtual() {
        // 只缓存页面维成员信息
        getPageCache().put(key_templatePageDimMsgSerial, toByteSerialized(getTemplatePageDimDefaultMsgCache()));
    }

    private void filterOrgs(DynamicObjectCollection orgs) {
        // Changes the given collection in place, using the model, year number and period of the
        // page.
        OrgServiceHelper.getMergeOrgListByParentDisable(orgs, ((DynamicObject) getModel().getValue(model)).getString(ID),
                ((DynamicObject) getModel().getValue(year)).getString(NUMBER),
                ((DynamicObject) getModel().getValue(period)).getString(ID),null);
    }

    /**
     * Serializable so it can be stored in the page cache with toByteSerialized; nodes holds the
     * organization nodes in build order.
     */
    static class CollectDataBill implements Serializable {
        private static final long serialVersionUID = 1L;
        private List<CollectDataTreeNode> nodes = new ArrayList<>();

        void add(CollectDataTreeNode node) {
            this.nodes.add(node);
        }

        @Override
        public String toString() {
            return ToStringHelper.reflectionToString(this);
        }
    }

    /**
     * One type for both levels. Organization nodes carry a localized label as template name and a
     * list of children; template nodes carry the template fields, status, executor and times.
     */
    static class CollectDataTreeNode implements Serializable {
        private static final long serialVersionUID = 1L;

        private String orgNum;
        private String orgName;
        private Object orgId;

        private String templateCatalog;
        private String templateNum;
        private String templateName;
        private Object templateId;

        private String pageDimName;
        /**
         * Default status text for nodes with no collection record; fillExecuteStatus replaces it
         * only when a record exists.
         */
        private String executeStatus = ResManager.loadKDString("\u672a\u6267\u884c", "DataCollectedNewPlugin_22", "fi-bcm-formplugin", new Object[0]);

        private Object collectModifier;// 数据采集执行人
        private Date collectTime;// 模板采集完成时间

        private Date startTime;

        /**
         * Index in the fully expanded layout, given by buildCollectDataNodes and used by
         * collectNodeRowIndexes and findOrgNode.
         */
        private int rowIndex = 0;
        private boolean isSaveByDim;

        private List<CollectDataTreeNode> children = new ArrayList<>();

        void addChild(CollectDataTreeNode child) {
            this.children.add(child);
        }

        @Override
        public String toString() {
            return ToStringHelper.reflectionToString(this);
        }
    }
}
