/*
 * List plugin for the "bcm_datacollectlog" entity, filtered by model, scenario, year and period F7
 * fields. On opening, it checks that a model exists, copies the dimension defaults from the
 * parent's custom parameters and can narrow the list to the parent's org and template numbers. On
 * every list load, setFilter adds the dimension filter, rewrites an "execstatus" value of "last"
 * into the latest collect time and appends the permission filter. It rejects the load when no
 * model id is cached. Toolbar items refresh, clear or delete the logs. Permission checks run
 * against "bcm_datacollection", and row double-click is disabled.
 */
package kd.fi.bcm.formplugin.intergration;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

public class DataCollectLogPlugin  extends AbstractBaseListPlugin {

    /**
     * These three keys are both the F7 fields initialized as COMMON single-member selectors and
     * the properties routed to propertyChangedDimUse.
     */
    private static final Set<String> dimKeys = Sets.newHashSet(new String[] {"scenario", "year", "period"});

    @Override
    public void initialize(){
        super.initialize();
        FilterContainer fc = (FilterContainer) getControl("filtercontainerap");
        fc.setBillFormId("bcm_datacollectlog");
        fc.setTitle(new LocaleString(ResManager.loadKDString("执行日志列表","DataCollectLogPlugin_0", "fi-bcm-formplugin")));
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        this.asMapF7toType(new ArrayList<>(dimKeys), SingleF7TypeEnum.COMMON, map);
        this.initSingleMemberF7(map);
    }

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);

        // Without any usable model, the parent defaults and the org/template filter are not
        // applied.
        if(!isExitModel()){
            return;
        }
        //启动初始化时，从父窗口获取默认值
        initF7FromParent();

        //启动初始化时，从父窗口设置组织和模板参数
        setOrgTemFilter();
    }

    private void initF7FromParent(){
        // KEY_MODEL_ID must be a numeric string. When it is absent, the fields are left empty.
        if(StringUtils.isEmpty((String)getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"))){
            return;
        }
        long modelId=Long.parseLong((String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        Object yearId = getView().getFormShowParameter().getCustomParams().get(DimTypesEnum.YEAR.getNumber());
        Object periodId= getView().getFormShowParameter().getCustomParams().get(DimTypesEnum.PERIOD.getNumber());
        Object sceneId = getView().getFormShowParameter().getCustomParams().get(DimTypesEnum.SCENARIO.getNumber());
        // The model is set before the three dimensions, because a model change reruns
        // propertyChangedModelUse over all three dimension keys.
        getModel().endInit();
        getModel().setValue("model",modelId);
        getModel().setValue("scenario",sceneId);
        getModel().setValue("year",yearId);
        getModel().setValue("period",periodId);
    }

    private void setOrgTemFilter(){
        Map<String,Object> tmap = getView().getFormShowParameter().getCustomParams();
        QFilter filter = null;
        // A filter is built only when both "orgNumbers" and "temNumbers" are non-empty. Each array
        // that has items adds an "in" condition, and the two are joined with and. With no filter,
        // the bill list keeps its default.
        if(!ObjectUtils.isEmpty(tmap.get("orgNumbers")) && !ObjectUtils.isEmpty(tmap.get("temNumbers"))){
            JSONArray json = (JSONArray)tmap.get("orgNumbers");
            if(json.size()>0){
                filter = new QFilter("org.number","in",json.toArray());
            }
            json = (JSONArray)tmap.get("temNumbers");
            if(json.size()>0){
                if(filter!=null){
                    filter.and(new QFilter("template.number","in",json.toArray()));
                }else{
                    filter = new QFilter("template.number","in",json.toArray());
                }
            }
        }
        BillList billList = getView().getControl("billlistap");
        if(filter!=null){
            billList.setFilter(filter);
        }
    }

    /**
     * When the page cache already holds a model id, this returns true without querying. Otherwise
     * it requires a "bcm_model" with reporttype "1", or, in RPT mode, also the RPT type index or
     * "5". If none exists, it shows a tip and returns false.
     */
    public boolean isExitModel(){
        String modelid = getPageCache().get("KEY_MODEL_ID");
        if(StringUtils.isEmpty(modelid)){
            QFilter filter = new QFilter("reporttype","=", "1");
            if(isRPT()){
                filter.or(new QFilter("reportType", "=", ApplicationTypeEnum.RPT.getOIndex())).or(new QFilter("reportType","=","5"));
            }
            if (!QueryServiceHelper.exists("bcm_model", filter.toArray())) {
                getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
                return false;
            }
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        // The comparison uses references, so only the same object or two nulls skip. Equal but
        // distinct values still go through.
        if (e.getChangeSet()[0].getNewValue() == e.getChangeSet()[0].getOldValue())
            return;
        String key = e.getProperty().getName();
        if("model".equals(key)){
            propertyChangedModelUse(new ArrayList(dimKeys));
            refreshBillList();
        }else if(dimKeys.contains(key)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // A false result from propertyChangedDimUse stops the refresh.
            Boolean isSureReturn = propertyChangedDimUse(key, newValue, false, false);
            if(!isSureReturn) return;
            refreshBillList();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt){
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key){
            case "refresh":
                refreshBillList();
                break;
            case "clear":
                clearLog();
                refreshBillList();
                break;
            // deleteLog already refreshes after a real delete, so the list refreshes twice in that
            // case.
            case "delete":
                deleteLog();
                refreshBillList();
                break;
            default:
                break;
        }
    }

    /**
     * Primary keys are converted to Long through their string form. With nothing selected, nothing
     * is deleted, shown or logged.
     */
    private void deleteLog(){
        List<Long> selectRowsId = new ArrayList<>();
        BillList billlistap = getView().getControl("billlistap");
        ListSelectedRowCollection cos = billlistap.getSelectedRows();
        for (ListSelectedRow listSelectedRow : cos) {
            selectRowsId.add(Long.valueOf(listSelectedRow.getPrimaryKeyValue().toString()));
        }
        if (null != selectRowsId && selectRowsId.size()>0){
            QFilter qFilter = new QFilter("id", "in", selectRowsId);
            DeleteServiceHelper.delete("bcm_datacollectlog", new QFilter[]{qFilter});
            refreshBillList();
            getView().showSuccessNotification(ResManager.loadKDString("删除成功","DataCollectLogPlugin_1", "fi-bcm-formplugin"));
            writeLog(ResManager.loadKDString("删除","DataCollectLogPlugin_2", "fi-bcm-formplugin"),ResManager.loadKDString("删除成功","DataCollectLogPlugin_1", "fi-bcm-formplugin"));
        }
    }

    private void clearLog(){

        // Deletes all logs of the current model, limited by the same no-permission member filter
        // that setFilter applies to the list.
        QFilter modelQFilter = new QFilter("model", "=", Long.valueOf(getModelId()));
        DeleteServiceHelper.delete("bcm_datacollectlog", new QFilter[]{modelQFilter, PermClassEntityHelper.getNoPermMemberFilter(Long.valueOf(getModelId()))});
        writeLog(ResManager.loadKDString("清空","DataCollectLogPlugin_3", "fi-bcm-formplugin"),ResManager.loadKDString("清空成功","DataCollectLogPlugin_4", "fi-bcm-formplugin"));
    }

    private void refreshBillList(){
        BillList billList = (BillList) this.getView().getControl("billlistap");
        billList.clearSelection();
        // Newest collect time first.
        billList.setOrderBy("collecttime desc");
        billList.refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e){
        super.setFilter(e);
        List<QFilter> filterList = e.getQFilters();

        QFilter dimFilter = getDimsQilter();
        // The dimension filter is also passed to the "execstatus" rewrite, so "last" looks only at
        // logs of the chosen dimensions.
        filterList.add(dimFilter);

        // The loop walks backwards, so removing the current filter does not shift the unvisited
        // ones. A replacement appended at the end lies past the cursor and is never revisited.
        for (int i = filterList.size() - 1; i > -1; i--) {
            QFilter filter = filterList.get(i);
            String property = filter.getProperty();
            if("execstatus".equals(property)){
                filterList.remove(filter);
                QFilter execstatusfilter;
                Object value = filter.getValue();
                // The value arrives either as a String or as a list; from a list, only the first
                // element is used.
                if(value.getClass().equals(String.class)){
                    execstatusfilter = getExecststusFilter(String.valueOf(value),dimFilter);
                }else{
                    execstatusfilter = getExecststusFilter(String.valueOf(((ArrayList<?>)value).get(0)),dimFilter);
                }

                if(execstatusfilter!=null){
                    filterList.add(execstatusfilter);
                }
            }
        }
        // A missing model id stops the list load with a message, after the other filters have been
        // collected.
        String modelId = getPageCache().get("KEY_MODEL_ID");
        if(StringUtils.isEmpty(modelId)){
            throw new KDBizException(ResManager.loadKDString("请先选择体系。","DataCollectLogPlugin_5", "fi-bcm-formplugin"));
        }
        QFilter orgMeberFilter = PermClassEntityHelper.getNoPermMemberFilter(Long.parseLong(modelId));
        if (orgMeberFilter != null) {
            filterList.add(orgMeberFilter);
        }
    }

    @Override
    public String getPermEntity(String entityId){
        return "bcm_datacollection";
    }

    @Override
    public String getPermOpKey(String opKey){
        // Clear and delete share the "bar_clear" permission; any other key is checked as is.
        if (opKey.equals("clear")||opKey.equals("delete")) {
            opKey = "bar_clear";
        }
        return opKey;
    }

    /**
     * Starts from "1 = 1". With model, scenario, year and period all chosen, it adds four
     * equalities, for example model=10, scenario=20, fy=30, period=40. If any one is missing, it
     * adds "1 = 0" so the list shows nothing.
     */
    private QFilter getDimsQilter(){
        QFilter filter = new QFilter("1", "=", 1);
        String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
        String scenarioId = UserSelectUtil.getF7SelectId(this.getView(), "scenario");
        String yearId = UserSelectUtil.getF7SelectId(this.getView(), "year");
        String periodId = UserSelectUtil.getF7SelectId(this.getView(), "period");

        if (!StringUtils.isEmpty(modelId) && !StringUtils.isEmpty(scenarioId) && !StringUtils.isEmpty(yearId) && !StringUtils.isEmpty(periodId)) {
            filter.and(new QFilter("model", "=", LongUtil.toLong(modelId)));
            filter.and(new QFilter("scenario", "=", LongUtil.toLong(scenarioId)));
            filter.and(new QFilter("fy", "=", LongUtil.toLong(yearId)));
            filter.and(new QFilter("period", "=", LongUtil.toLong(periodId)));
        }else{
            filter.and(new QFilter("1", "=",0));
        }
        return filter;
    }
    /**
     * Only "last" is handled: it finds the newest collecttime within the dimension filter and
     * keeps logs with exactly that time. When there is no log, or the value is anything else, it
     * returns null and no status condition is added.
     */
    private QFilter  getExecststusFilter(String value,QFilter dimFilter) {
        QFilter filter = null;
        switch (value) {
            case "last":
                DynamicObjectCollection collectlog = QueryServiceHelper.query("bcm_datacollectlog", "id,collecttime", new QFilter[]{dimFilter},"collecttime desc",1);
                if(collectlog!=null && collectlog.size()>0){
                    filter = new QFilter("collecttime", "=", collectlog.get(0).get("collecttime"));
                }else{
                    return null;
                }
                break;
        }
        return filter;
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // Cancelling the event keeps a double-click from opening the row.
        evt.setCancel(true);
    }
}
