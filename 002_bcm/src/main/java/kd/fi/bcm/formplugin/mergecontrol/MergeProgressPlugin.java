/*
 * Drives a screen listing one-key merge progress records beside a detail panel. The bill list is
 * filtered by model, fiscal year, optional scenario and period, the status checkboxes and entity
 * permissions, and the first row is selected after each bind. A row click or a progress-bar tick
 * loads the selected record into the bar and labels. On a tick, a record that has failed,
 * succeeded or been terminated narrows the list to that record and stops the bar. The stop button
 * asks for confirmation, then marks the selected running records as terminating, sets their abort
 * flags and writes a log entry for each.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.service.MergeProgressHelper;
import kd.fi.bcm.business.allinone.service.thread.AbortThreadHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * 智能合并进度plugin
 */
public class MergeProgressPlugin extends AbstractBaseListPlugin implements ProgresssListener {
    /**
     * Dimensions whose single-member F7 pickers are limited to leaf members in initialize.
     */
    private List<String> dimKeys = Lists.newArrayList("scenario", "year", "period");

    private static final String f7CACHEKEY = "f7Cache";

    private static final String BILL_LIST_AP = "billlistap";

    @Override
    public void initialize() {
        super.initialize();
        addItemClickListeners("mergeprogressbar");
        // Registering this plugin on the bar is what makes onProgress run on each bar tick.
        ProgressBar progressBar = getControl("progressbarap");
        progressBar.addProgressListener(this);

        // Each key in dimKeys is mapped to LEAF before the pickers are initialised, so all three
        // accept only leaf members.
        final Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The caller's custom parameters are copied into the model before setF7CacheKey reads them
        // and before refreshBillList, which needs both model and year.
        Long modelId = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        getModel().setValue("model", modelId);
        getModel().setValue("scenario", getView().getFormShowParameter().getCustomParam("scenario"));
        getModel().setValue("year", getView().getFormShowParameter().getCustomParam("year"));
        getModel().setValue("period", getView().getFormShowParameter().getCustomParam("period"));
        setF7CacheKey();
        refreshBillList();
    }

    @Override
    public long getModelId() {
        DynamicObject modelObj = (DynamicObject) getModel().getValue("model");
        // refreshBillList calls this before it checks the year, so an empty model ends a refresh
        // with an exception rather than a tip.
        if (modelObj == null) {
            throw new KDBizException(ResManager.loadKDString("体系不能为空！", "MergeProgressPlugin_2", "fi-bcm-formplugin"));
        }
        return modelObj.getLong("id");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("progclose", "progrefresh", "progstop");
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        billList.addListRowClickListener(this);
        // afterBindData is registered explicitly so every bind of the list runs the row selection
        // below.
        billList.addAfterBindDataListener(this::afterBindData);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BillList billList = getView().getControl(BILL_LIST_AP);
        // Selecting the first row after each bind gives onProgress and the refresh button a record
        // to work on.
        billList.selectRows(0);
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        // Only the first selected row is shown. Passing true means final states neither narrow the
        // list nor stop the bar, and a failed record opens its error dialog.
        if (!billList.getSelectedRows().isEmpty()) {
            long progressId = (long) billList.getSelectedRows().get(0).getPrimaryKeyValue();
            dealProgressInfo(progressId, true, null);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        switch (key) {
            //刷新列表
            case "progrefresh":
                refreshBillList();
                // If the refreshed list has no selection, the record id passed in as
                // mergeProgressId, if any, is shown instead.
                if (billList.getSelectedRows().isEmpty()) {
                    Long mergeProgressId = (Long) getFormCustomParam("mergeProgressId");
                    if (mergeProgressId != null)
                        dealProgressInfo(mergeProgressId, true, null);
                }
                break;
            //关闭按钮
            case "progclose":
                getView().close();
                break;
            //终止
            case "progstop":
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                if (selectedRows.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择要终止的记录。",
                            "MergeProgressPlugin_3", "fi-bcm-formplugin"));
                    break;
                }
                // The selection is checked again against the stored status, so rows that stopped
                // running since the list was drawn are not offered for stopping.
                List<Long>  ids = getRunRecorderIds(selectedRows);
                if (ids.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择运行中状态的记录。",
                            "MergeProgressPlugin_4", "fi-bcm-formplugin"));
                    return;
                }
                this.getView().showConfirm(ResManager.loadKDString("确定要终止运行中的智能合并进程吗?",
                        "MergeProgressPlugin_5", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("action_taskstop", this));
                break;
            default:
                break;
        }
    }

    protected List<Long> getRunRecorderIds(ListSelectedRowCollection selectedRows) {
        // Collects the primary keys of every selected row and keeps only those whose stored
        // fstatus is "1". The result is empty when none of them match.
        List<Object> ids = selectedRows.stream().map(row -> row.getPrimaryKeyValue()).collect(Collectors.toList());
        DynamicObjectCollection dos = MergeProgressHelper.queryProgress("id,fstatus",
                new QFBuilder().add("id", "in", ids).add("fstatus", "=", "1"));

        return dos.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Changing the scenario clears the period. Changing the model clears scenario, year and
        // period. These two cases only redraw the view. Any other field, such as year, period or a
        // status checkbox, reloads the list.
        boolean willReflesh = true;
        if ("scenario".equals(propertyName)) {
            getModel().getDataEntity().set("period", null);
            willReflesh = false;
        } else if ("model".equals(propertyName)) {
            getModel().getDataEntity().set("scenario", null);
            getModel().getDataEntity().set("year", null);
            getModel().getDataEntity().set("period", null);
            willReflesh = false;
        }
        if (willReflesh) {
            refreshBillList();
        } else {
            getView().updateView();
        }
    }

    /**
     * 设置缓存
     */
    private void setF7CacheKey(){
        // Collects the ids of whichever of model, year, scenario and period are set and stores
        // them as JSON under f7Cache. Fields left empty are omitted.
        Map<String, Object> f7KeyMap = new HashMap<>(16);
        setSingleF7CacheKey(f7KeyMap, "model");
        setSingleF7CacheKey(f7KeyMap, "year");
        setSingleF7CacheKey(f7KeyMap, "scenario");
        setSingleF7CacheKey(f7KeyMap, "period");
        getPageCache().put(f7CACHEKEY, SerializationUtils.toJsonString(f7KeyMap));
    }

    private void setSingleF7CacheKey(Map<String, Object> f7KeyMap, String key) {
        if (getModel().getValue(key) != null) {
            // Despite the name yearObj, this holds whichever field key names.
            DynamicObject yearObj = (DynamicObject) getModel().getValue(key);
            f7KeyMap.put(key, yearObj.getLong("id"));
        }
    }

    /**
     * 刷新列表页面
     */
    private void refreshBillList() {
        // Processing and terminating records are always listed. Success, fail and terminated codes
        // are added only when their checkbox is ticked.
        List<String> showstatus = new ArrayList<>();
        showstatus.add(ProgressStatusEnum.PROCESSING.getCode());
        showstatus.add(ProgressStatusEnum.TERMING.getCode());
        if ((Boolean) getModel().getValue("showsuccess"))
            showstatus.add(ProgressStatusEnum.SUCCESS.getCode());
        if ((Boolean) getModel().getValue("showfailed"))
            showstatus.add(ProgressStatusEnum.FAIL.getCode());
        if ((Boolean) getModel().getValue("showstoped"))
            showstatus.add(ProgressStatusEnum.TERMINATION.getCode());
        refreshBillList(showstatus);
    }

    /**
     * 刷新列表页面
     */
    private void refreshBillList(List<String> showstatus) {
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        FilterParameter fp = new FilterParameter();
        long modelId = getModelId();
        // A missing year only shows a tip and leaves the list's current filter and rows unchanged.
        if (getModel().getValue("year") == null) {
            getView().showTipNotification(ResManager.loadKDString("财年不能为空！", "MergeProgressPlugin_1", "fi-bcm-formplugin"));
            return;
        }
        DynamicObject yearObj = (DynamicObject) getModel().getValue("year");
        // Example: model 10 and year 20 with no scenario or period give issueid = 10 and yearid =
        // 20, followed by the permission, status and task type conditions.
        QFilter filter = new QFilter("issueid", "=", modelId);
        filter.and("yearid", "=", yearObj.getLong("id"));
        if (getModel().getValue("scenario") != null) {
            DynamicObject scen = (DynamicObject) getModel().getValue("scenario");
            filter.and("scenarioid", "=", scen.getLong("id"));
        }
        if (getModel().getValue("period") != null) {
            DynamicObject periodObj = (DynamicObject) getModel().getValue("period");
            filter.and("periodid", "=", periodObj.getLong("id"));
        }
        // Reads this user's permissions on members of the model's Entity dimension. Members with
        // NOPERM are excluded through orgid, and nothing is excluded when there are none.
        Map<Long, Integer> permMap = MemberPermHelper.getMemberPermission("bcm_entitymembertree",
                MemberReader.getDimensionIdByNum(getModelId(), "Entity"), getModelId());
        Set<Long> noPermOrg = permMap.entrySet().stream()
                .filter(e -> e.getValue() == PermEnum.NOPERM.getValue()).map(e -> e.getKey()).collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(noPermOrg)) {
            filter.and("orgid", "not in", noPermOrg);
        }
        filter.and("fstatus", "in", showstatus);
        // Only one-key merge tasks appear in this list.
        filter.and("tasktype", "=", MergeTaskTypeEnum.OneKeyMerge.getCode());
        fp.setFilter(filter);
        billList.setFilterParameter(fp);
        // This replaces any single-record filter set earlier by refreshById.
        billList.refresh();
        billList.selectRows(0);
    }

    /**
     * 刷新进度信息
     */
    private void dealProgressInfo(Long progressId, boolean isClick, ProgressEvent evt) {
        // Shared by row clicks (isClick true, evt null) and bar ticks (isClick false, evt set). It
        // loads the record by id, builds the bar text and percentage from its status, and then
        // fills the labels.
        ProgressBar bar = getControl("progressbarap");
        QFilter qcs = new QFilter("id", "=", progressId);
        QFilter[] memberFilters = {qcs};
        DynamicObject obj = QueryServiceHelper.queryOne("bcm_mergeprogressentity", "", memberFilters);
        String status = obj.getString("fstatus");
        int orgleafcount = obj.getInt("orgleafcount");
        int orgsubcount = obj.getInt("orgsubcount");
        String leafText = String.format(ResManager.loadKDString("参与合并的个体公司 %d 家",
                "MergeProgressPlugin_6", "fi-bcm-formplugin"), orgleafcount);
        String subText = String.format(ResManager.loadKDString("参与合并的合并节点 %d 个",
                "MergeProgressPlugin_7", "fi-bcm-formplugin"), orgsubcount);
        int percent = 0;
        String progressStr = ResManager.loadKDString("无任务", "MergeProgressPlugin_10", "fi-bcm-formplugin");
        if (ProgressStatusEnum.PROCESSING.getCode().equals(status)) {
            // Returns the finished leaf and finished merge-node counts for this record in p1 and
            // p2.
            Pair<Integer, Integer> pair = MergeProgressHelper.getFinishedCount(progressId);
            int leafFinishedCount = pair.p1;
            int subFinishedCount = pair.p2;
            // A value of -1 counts everything as finished, so the percentage is displayed as 100%
            if (pair.p1 == -1) {
                leafFinishedCount = orgleafcount;
                subFinishedCount = orgsubcount;
            }
            leafText = leafText + String.format(ResManager.loadKDString("，已处理 %s 家",
                    "MergeProgressPlugin_8", "fi-bcm-formplugin"), leafFinishedCount);
            subText = subText + String.format(ResManager.loadKDString("，已处理 %s 个",
                    "MergeProgressPlugin_9", "fi-bcm-formplugin"), subFinishedCount);
            // Example: 3 leaf companies and 1 node give totalCount 4. With 2 and 1 finished,
            // finishCount is 3 and percent is 300 / 4 = 75. When totalCount is 0 the percentage is
            // finishCount * 100.
            int totalCount = orgleafcount + orgsubcount;
            int finishCount = leafFinishedCount + subFinishedCount;
            if (totalCount != 0) {
                percent = (finishCount * 100) / totalCount;
            } else {
                percent = finishCount * 100;
            }

            //保留缓存中较大的进度，避免进度条回退
            Integer lastPercent = AppCacheServiceHelper.get("processPercent" + progressId, Integer.class);
            if (lastPercent != null && lastPercent > percent) {
                percent = lastPercent;
            }
            AppCacheServiceHelper.put("processPercent" + progressId, percent);

            progressStr = String.format(ResManager.loadKDString("进度 %s%%", "MergeProgressPlugin_11",
                    "fi-bcm-formplugin"), percent);

            // A running record keeps the bar ticking, so onProgress keeps polling this method.
            bar.start();
        } else if (ProgressStatusEnum.FAIL.getCode().equals(status)) {
            progressStr = ResManager.loadKDString("合并失败",
                    "MergeProgressPlugin_13", "fi-bcm-formplugin");
            // Only a tick narrows the list to this record and stops the bar. A click on a finished
            // record just shows it.
            if (!isClick) {
                refreshById(progressId);
                bar.stop();
            }
        } else if (ProgressStatusEnum.SUCCESS.getCode().equals(status)) {
            percent = 100;
            progressStr = ResManager.loadKDString("完成",
                    "MergeProgressPlugin_14", "fi-bcm-formplugin");
            if (!isClick) {
                refreshById(progressId);
                bar.stop();
            }
        } else if (ProgressStatusEnum.TERMING.getCode().equals(status)) {
            // A terminating record keeps the bar running, so polling continues until it reaches a
            // terminated state.
            progressStr = ProgressStatusEnum.TERMING.getText();
        } else if (ProgressStatusEnum.TERMINATION.getCode().equals(status)) {
            progressStr = ResManager.loadKDString("已终止", "MergeProgressPlugin_16",
                    "fi-bcm-formplugin");
            if (!isClick) {
                refreshById(progressId);
                bar.stop();
            }
        }
        // On a tick the value goes back through the event. On a click it is set directly on the
        // bar.
        if (evt != null) {
            evt.setProgress(percent);
            evt.setText(progressStr);
        } else {
            bar.setPercent(percent, progressStr);
        }
        showProgressInfo(obj, leafText, subText);
        // The error dialog opens only on a click, so repeated ticks on a failed record never
        // reopen it.
        if (isClick && ProgressStatusEnum.FAIL.getCode().equals(status)) {
            showErrorMessage(obj);
        }
    }

    /**
     * Filters the list down to this one record id. The full filter returns on the next
     * refreshBillList.
     */
    private void refreshById(Long progressId) {
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        FilterParameter fp = new FilterParameter();
        fp.setFilter(new QFilter("id", "=", progressId));
        billList.setFilterParameter(fp);
        billList.refresh();
    }

    /**
     * Opens bcm_showmessage modally and passes the record's failedlog as the message parameter,
     * which ShowMessagePlugin puts into its text field.
     */
    private void showErrorMessage(DynamicObject obj) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_showmessage");
        param.setCaption(ResManager.loadKDString("合并完成，存在异常信息", "MergeProgressPlugin_22", "fi-bcm-formplugin"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("message", obj.getString("failedlog"));
        getView().showForm(param);
    }

    /**
     * Fills the organisation, count and begin time labels. When endtime is empty, the end time and
     * cost labels are cleared.
     */
    private void showProgressInfo(DynamicObject obj, String leafCount, String orgsubcount) {
        Date beginTime = obj.getDate("begintime");
        Date endTime = obj.getDate("endtime");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Label orgnameright = getControl("orgnameright");
        orgnameright.setText(obj.getString("orgid.name"));
        Label leafcount = getControl("leafcount");
        leafcount.setText(leafCount);
        Label subcount = getControl("subcount");
        subcount.setText(orgsubcount);
        Label begin = getControl("begintime");
        begin.setText(String.format(ResManager.loadKDString("开始时间：%s", "MergeProgressPlugin_17",
                "fi-bcm-formplugin"), sdf.format(beginTime)));
        String costTimeStr = "";
        String entTimeStr = "";
        if (endTime != null) {
            // dealCostTime is given both times and the empty string as a starting value.
            costTimeStr = MergeProgressHelper.dealCostTime(beginTime, endTime, costTimeStr);
            entTimeStr = String.format(ResManager.loadKDString("结束时间：%s", "MergeProgressPlugin_21"
                    , "fi-bcm-formplugin"), sdf.format(endTime));
        } else {
            entTimeStr = "";
        }
        Label endtime = getControl("endtime");
        endtime.setText(entTimeStr);
        Label costTime = getControl("costtime");
        costTime.setText(costTimeStr);
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Control control = (Control) progressEvent.getSource();
        // Only ticks from progressbarap are handled. Exceptions are shown as an error notification
        // rather than passed on.
        if ("progressbarap".equals(control.getKey())) {
            try {
                BillList billList = this.getView().getControl(BILL_LIST_AP);
                if (!billList.getSelectedRows().isEmpty()) {
                    long progressId = (long) billList.getSelectedRows().get(0).getPrimaryKeyValue();
                    dealProgressInfo(progressId, false, progressEvent);
                }
            } catch (Exception e) {
                getView().showErrorNotification(e.getMessage());
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Acts only when the user answers Yes to the stop confirmation raised in click.
        if ("action_taskstop".equals(messageBoxClosedEvent.getCallBackId())
                && "Yes".equals(messageBoxClosedEvent.getResultValue())) {
            // 将选中的运行中记录状态改为正在终止
            BillList billList = getControl(BILL_LIST_AP);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Both lookups read only records whose fstatus is "1", so they must run before
            // updateStatus marks the records as terminating. Otherwise nothing would be stopped or
            // logged.
            DynamicObjectCollection selectInfo = getSelectInfo(selectedRows);
            List<Long> ids = getRunRecorderIds(selectedRows);
            if (!ids.isEmpty()) {
                MergeProgressHelper.updateStatus(ProgressStatusEnum.TERMING.getCode(),ids);
                // Sets the abort flag for the same ids whose status was just changed.
                AbortThreadHelper.setMergerProcessAbortFlag(ids);
                for (DynamicObject dyn : selectInfo) {
                    // Each log line joins the organisation number, its name and the stop operation
                    // name.
                    String opDescription = String.format("%s %s%s",
                            dyn.getString("orgid.number"), dyn.getString("orgid.name"), OpItemEnum.OPERATION_STOP.getName());
                    writeLog(OpItemEnum.OPERATION_STOP.getName(), opDescription);
                }
            }
            // Runs whether or not any record was stopped, and restores the full filter.
            refreshBillList();
        }
    }

    protected DynamicObjectCollection getSelectInfo(ListSelectedRowCollection selectedRows) {
        // Uses the same running-status filter as getRunRecorderIds, but returns each record's
        // organisation name and number for the log.
        List<Object> ids = selectedRows.stream().map(row -> row.getPrimaryKeyValue()).collect(Collectors.toList());
        return MergeProgressHelper.queryProgress("id,orgid.name,orgid.number",
                new QFBuilder().add("id", "in", ids).add("fstatus", "=", "1"));
    }
}
