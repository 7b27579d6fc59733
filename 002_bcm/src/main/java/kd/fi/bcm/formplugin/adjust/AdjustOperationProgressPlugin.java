/*
 * Shows a filtered list of adjustment-operation log records and a progress panel for one of them.
 * The list filter is rebuilt from the model, year, period and scenario fields, the show-success
 * and show-failed checkboxes and the operation type. It is rebuilt on every property change, on
 * the refresh button and once after the form is created. After each rebuild, the first row's log
 * record is read from a cache through AdjustOperationThreadHelper and drives the progress bar, the
 * count labels and the time labels. The progress bar's callback repeats this for the selected row,
 * or for the first row when none is selected. A finished back operation writes one operation log
 * per record per page, tracked in the page cache.
 */
package kd.fi.bcm.formplugin.adjust;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperationStatusEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.IOperationLog;

public class AdjustOperationProgressPlugin extends AbstractBaseListPlugin implements ProgresssListener, HyperLinkClickListener, IOperationLog {

    private static final String scenario = "scenario", year = "year", period = "period";

    /**
     * These three fields are set up as single-member F7 pickers in registerListener; model is not
     * among them, unlike f7Keys.
     */
    private List<String> dimKeys = Lists.newArrayList(scenario, year, period);

    private static final String BILL_LIST_AP = "billlistap";

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        // The listener is added during initialize so the custom data provider is in place before
        // the list loads its first page.
        billList.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the default provider. When the rows carry a status property, each status is
        // trimmed and failedlog is overwritten with a localized prompt, so that column always
        // shows the same link text.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection data = super.getData(start, limit);
                if (data.isEmpty()) {
                    return data;
                }
                DynamicObject dynamicObject = data.get(0);
                // Only the first row's entity type is checked, because every row of one page comes
                // from the same entity.
                if (!dynamicObject.getDataEntityType().getProperties().containsKey("status")) {
                    return data;
                }
                for (DynamicObject record : data) {
                    record.set("status", record.getString("status").trim());
                    record.set("failedlog", ResManager.loadKDString("点击查看详情", "AdjustOperationProgressPlugin_12", "fi-bcm-formplugin"));
                }
                return data;
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("progrefresh", "progclose");
        ((ProgressBar) this.getControl("progressbarap")).addProgressListener(this);
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.COMMON, map);
        initSingleMemberF7(map);
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        billList.addListRowClickListener(this);
        billList.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldName = e.getFieldName();

        if ("failedlog".equals(fieldName)) {
            // A negative row index means the click did not land on a data row.
            int row = e.getRowIndex();
            if (row >= 0) {
                // The row's string form is parsed as the log id, so a non-numeric string throws
                // NumberFormatException.
                BillList billList = this.getView().getControl(BILL_LIST_AP);
                //查看错误日志
                AdjustOperationThreadHelper.showDetailLogForm(this.getView(), Long.parseLong(billList.getCurrentListAllRowCollection().get(row).toString()));
            }
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The opener passes the model id under KEY_MODEL_ID, and the resolved model id is then put
        // in the page cache under the same key.
        getModel().setValue("model", getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        getPageCache().put("KEY_MODEL_ID", Long.toString(getModelId()));
        getModel().setValue("scenario", getView().getFormShowParameter().getCustomParam("scenario"));
        getModel().setValue("year", getView().getFormShowParameter().getCustomParam("year"));
        getModel().setValue("period", getView().getFormShowParameter().getCustomParam("period"));
        getModel().setValue("operationtype", getView().getFormShowParameter().getCustomParam("operationtype"));
        // Called after all initial values are set, so the first list load uses the full filter.
        refresh();
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Control control = (Control) progressEvent.getSource();
        // Only the progressbarap control is handled; callbacks from other sources are ignored.
        if ("progressbarap".equals(control.getKey())) {
            Pair<Integer, String> result = null;
            try {
                BillList billList = this.getView().getControl(BILL_LIST_AP);
                if (billList.getCurrentListAllRowCollection() == null
                        || billList.getCurrentListAllRowCollection().isEmpty()) {
                    // With an empty list, the event's progress and text are left unset.
                    return;
                }

                // The selected row takes priority; otherwise the first row of the current list is
                // shown.
                if (billList.getCurrentSelectedRowInfo() == null) {
                    result = refreshProcess(billList.getCurrentListAllRowCollection().get(0).getPrimaryKeyValue());
                } else {
                    result = refreshProcess(billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
                }
                // The pair returned by refreshProcess supplies the bar's percent and text; any
                // exception above is caught below and nothing is set for that callback.
                progressEvent.setProgress(result.p1);
                progressEvent.setText(result.p2);
            } catch (Exception ex) {
            }

        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "progclose":
                this.getView().close();
                break;
            case "progrefresh":
                // Rebuilds the list filter from the current field values and shows the first row's
                // progress.
                refresh();
                break;
            default:
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        // Only the panel is updated here; the returned pair is discarded, because refreshProcess
        // sets the bar and labels itself.
        if (billList.getSelectedRows().size() > 0) {
            refreshProcess(billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
        }
    }

    private void refresh() {
        refreshBillist();
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        if (billList.getCurrentListAllRowCollection() == null
                || billList.getCurrentListAllRowCollection().isEmpty()) {
            return;
        }
        refreshProcess(billList.getCurrentListAllRowCollection().get(0).getPrimaryKeyValue());
    }

    private void refreshBillist() {
        BillList bl = this.getView().getControl(BILL_LIST_AP);
        Map<String, Object> f7Map = collectF7ValueMap();
        FilterParameter fp = new FilterParameter();
        // The always-true seed condition lets every later condition be appended with and, whatever
        // the field values are.
        QFilter filter = new QFilter("1", "=", 1);
        // An empty F7 field is filtered as id 0, so a blank field matches only records whose id in
        // that field is 0, not every record.
        f7Map.forEach((key, value) -> {
            filter.and(key, "=", value);
        });

        // The status is compared as a string of the enum number, which matches how the provider
        // treats status as a string column.
        if (!(boolean) getModel().getValue("showsuccess")) {
            filter.and("status", "!=",
                    Integer.toString(AdjustOperationStatusEnum.SUCCESSSTATUS.getStatus()));
        }
        if (!(boolean) getModel().getValue("showfailed")) {
            filter.and("status", "!="
                    , Integer.toString(AdjustOperationStatusEnum.ERRORSTATUS.getStatus()));
        }

        // Limits the list to the statuses defined in AdjustOperationStatusEnum.
        filter.and("status", "in"
                , Arrays.stream(AdjustOperationStatusEnum.values()).map(integer -> Integer.toString(integer.getStatus())).collect(Collectors.toList()));


        Object op = getValue("operationtype");
        if (!ObjectUtils.isEmpty(op)) {
            // Period continue and year continue are treated as one group, so choosing either lists
            // both types.
            if (op.toString().equals(Integer.toString(AdjustOperTypeEnum.PERIODCONTINUEOPERATION.getValue()))
                    || op.toString().equals(Integer.toString(AdjustOperTypeEnum.YEARCONTINUEOPERATION.getValue()))
            ) {
                filter.and("operationtype", "in"
                        , new String[]{AdjustOperTypeEnum.PERIODCONTINUEOPERATION.getValue() + "", AdjustOperTypeEnum.YEARCONTINUEOPERATION.getValue() + ""
                        });
            } else {
                filter.and("operationtype", "=", op.toString());
            }
        }
        fp.setFilter(filter);
        bl.setFilterParameter(fp);
        bl.refresh();
    }

    private List<String> f7Keys = Arrays.asList(new String[]{"model", "year", "period", "scenario"});

    /**
     * Returns the id of each of model, year, period and scenario, using 0L when the field is
     * empty, so the map always has all four keys.
     */
    private Map<String, Object> collectF7ValueMap() {
        Map<String, Object> f7Map = new HashMap<>();
        f7Keys.forEach(f7Key -> {
            DynamicObject dim = (DynamicObject) getModel().getValue(f7Key);
            if (dim == null) {
                f7Map.put(f7Key, 0L);
            } else {
                f7Map.put(f7Key, dim.getLong("id"));
            }
        });
        return f7Map;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Any field change, including the checkboxes, rebuilds the list and resets the panel to
        // the first row.
        refresh();
    }

    /**
     * Loads the log record by id from the cache (the id must be a Long, since it is cast),
     * computes the percent, updates the bar, labels and times, and returns the percent and text
     * for onProgress.
     */
    private Pair<Integer, String> refreshProcess(Object progressId) {
        new QFilter("id", "=", progressId);
        DynamicObject record = AdjustOperationThreadHelper.getAdjLogFromCache((Long) progressId);
        int successcount = record.getInt("successcount");
        int errorcount = record.getInt("errorcount");
        int count = record.getInt("count");
        int percent = 0;
        // The status is trimmed before parsing because it is stored as a string; a non-numeric
        // value throws.
        int status = Integer.parseInt(record.getString("status").trim());
        AdjustOperationStatusEnum statusEnum = AdjustOperationStatusEnum.getStatusByIndex(status);

        if (count != 0) {
            // Integer division truncates: 7 successes plus 2 errors out of 12 gives 900 / 12 = 75
            // percent.
            percent = ((successcount + errorcount) * 100) / count;
        } else if (count == 0 && successcount == 0 && errorcount == 0
                && (statusEnum == AdjustOperationStatusEnum.SUCCESSSTATUS
                || statusEnum == AdjustOperationStatusEnum.ERRORSTATUS)) {
            // With a zero count and nothing processed, the bar shows 100 only once the status is
            // success or error; otherwise it stays at 0.
            percent = 100;
        }

        AdjustOperTypeEnum operType = AdjustOperTypeEnum.getEnumByValue(record.getInt("operationtype"));
        ProgressBar bar = this.getControl("progressbarap");
        bar.start();
        Pair<Integer, String> result = null;
        bar.setPercent(percent, statusEnum.getText() + " : " + percent + "%");

        // Operations counted by organization show total and finished organizations, blank the
        // error label and use a completed text; other operations show entry counts, including
        // failures.
        if (operType == AdjustOperTypeEnum.BATCHCREATEINVESTOPERATION
                || operType == AdjustOperTypeEnum.CREATEAUTOOPERATION) {
            ((Label) this.getControl("count")).setText(ResManager.loadKDString("总组织数：%s", "AdjustOperationProgressPlugin_15", "fi-bcm-formplugin", count));
            ((Label) this.getControl("successcount")).setText(ResManager.loadKDString("完成组织数：%s", "AdjustOperationProgressPlugin_16", "fi-bcm-formplugin", successcount));
            ((Label) this.getControl("errorcount")).setText("");
            result = Pair.onePair(percent, ResManager.loadKDString("已完成%s", "AdjustOperationProgressPlugin_14", "fi-bcm-formplugin", " : " + percent + "%"));
        } else {
            ((Label) this.getControl("count")).setText(ResManager.loadKDString("总分录数：%s", "AdjustOperationProgressPlugin_0", "fi-bcm-formplugin", count));
            ((Label) this.getControl("successcount")).setText(ResManager.loadKDString("成功分录数：%s", "AdjustOperationProgressPlugin_1", "fi-bcm-formplugin", successcount));
            ((Label) this.getControl("errorcount")).setText(ResManager.loadKDString("失败分录数：%s", "AdjustOperationProgressPlugin_2", "fi-bcm-formplugin", errorcount));
            result = Pair.onePair(percent, statusEnum.getText() + " : " + percent + "%");
        }

        Date beginTime = record.getDate("begintime");
        Date endTime = record.getDate("endtime");
        dealCostTime(beginTime, endTime);
        // A back operation that ends with status 3 (failure) or 5 (success) writes its log once;
        // the backoplog_ key per progress id stops repeated progress callbacks from writing it
        // again.
        if ("BACKOPERATION".equals(operType.toString()) && (status == 3 || status == 5)
                && getPageCache().get("backoplog_" + progressId) == null) {
            getPageCache().put("backoplog_" + progressId, "1");
            //打回失败
            if (status == 3) {
                writeLog(ResManager.loadKDString("打回", "AdjustOperationProgressPlugin_3", "fi-bcm-formplugin"), ResManager.loadKDString("打回失败", "AdjustOperationProgressPlugin_4", "fi-bcm-formplugin"));
            }
            //打回成功
            if (status == 5) {
                writeLog(ResManager.loadKDString("打回", "AdjustOperationProgressPlugin_3", "fi-bcm-formplugin"), ResManager.loadKDString("打回成功", "AdjustOperationProgressPlugin_5", "fi-bcm-formplugin"));
            }
        }
        return result;
    }

    /**
     * Fills the begin, end and cost labels. beginTime is formatted unconditionally, so it must not
     * be null. Without an end time, the end and cost labels stay empty.
     */
    private void dealCostTime(Date beginTime, Date endTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String costTimeStr = "";
        String endTimeStr = "";

        String beginTimeStr = sdf.format(beginTime);
        if (endTime != null) {
            beginTimeStr = sdf.format(beginTime);
            endTimeStr = sdf.format(endTime);
            // Milliseconds are cut to whole seconds. For example, 3725 s gives 1 hour, 2 minutes,
            // 5 seconds; zero hours or minutes are left out, and seconds always appear.
            long costTalTime = (endTime.getTime() - beginTime.getTime()) / 1000;
            long hours = costTalTime / 3600;
            long min = (costTalTime - hours * 3600) / 60;
            Long second = costTalTime - hours * 3600 - min * 60;
            if (hours > 0) {
                costTimeStr = costTimeStr + hours + ResManager.loadKDString(" 小时 ", "AdjustOperationProgressPlugin_8", "fi-bcm-formplugin");
            }
            if (min > 0) {
                costTimeStr = costTimeStr + min + ResManager.loadKDString(" 分钟 ", "AdjustOperationProgressPlugin_9", "fi-bcm-formplugin");
            }

            costTimeStr = costTimeStr + second + ResManager.loadKDString(" 秒", "AdjustOperationProgressPlugin_10", "fi-bcm-formplugin");
        }

        ((Label) this.getControl("begintime")).setText(String.format(ResManager.loadKDString("开始时间：%s", "AdjustOperationProgressPlugin_6", "fi-bcm-formplugin"), beginTimeStr));
        ((Label) this.getControl("endtime")).setText(String.format(ResManager.loadKDString("结束时间：%s", "AdjustOperationProgressPlugin_7", "fi-bcm-formplugin"), endTimeStr));
        ((Label) this.getControl("costtime")).setText(String.format(ResManager.loadKDString("耗时：%s", "AdjustOperationProgressPlugin_11", "fi-bcm-formplugin"), costTimeStr));
    }

}
