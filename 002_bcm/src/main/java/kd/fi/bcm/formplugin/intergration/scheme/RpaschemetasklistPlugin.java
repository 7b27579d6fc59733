/*
 * Shows RPA scheme task records in a list and keeps that list limited to one model and to a chosen
 * scheme or to the entities the user may read and write. When the form opens, afterCreateNewData
 * builds the first filter, from the "schemeid" custom parameter when present and otherwise from
 * the entity permissions in the "model" parameter, and copies both values into the header fields.
 * After that, changing the model or scheme field calls refresh, which rebuilds the filter from
 * those header fields, re-sorts by execution date and reloads the list. The log button takes the
 * first selected task, asks the RPA service for a log URL and opens it. setFilter makes the list
 * return nothing while no model is chosen.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.ModelUtil;

/**
 * @Description 智能方案
 */

public class RpaschemetasklistPlugin extends AbstractBaseListPlugin{


	private static final String BILLLISTTAP = "billlistap";
	@Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FilterParameter filterParameter = new FilterParameter();
        BillList billList = getControl(BILLLISTTAP);
        String schemeId = (String) this.getView().getFormShowParameter().getCustomParam("schemeid");

        // 列表过滤条件
        QFilter qFilter = null;
        QFilter mFilter = null;
        if (schemeId != null){
            // Long.parseLong throws NumberFormatException if "schemeid" is not numeric, so a
            // scheme id passed in must be a plain number string.
            qFilter = new QFilter("rpascheme", "=", Long.parseLong(schemeId));
            this.getModel().setValue("rpaschemeid", LongUtil.toLong(schemeId));
        } else {
            long modelId = LongUtil.toLong((String)this.getView().getFormShowParameter().getCustomParam("model"));
            // Without a scheme, the list is limited to entities the user has read or write
            // permission on. Only the keys of the returned map are used, so the permission level
            // itself is ignored.
            Map<Long, Integer> perEntityMap = MemberPermHelper.getReadAndWritePermission("bcm_entitymembertree", MemberReader.getDimensionIdByNum(modelId, "Entity"), modelId);

            // If the user has no permitted entities, the key set is empty and the "in" filter
            // matches no rows.
            qFilter = new QFilter("entity", "in", perEntityMap.keySet());
        }

        if(this.getView().getFormShowParameter().getCustomParam("model") != null){
            long modelId = LongUtil.toLong((String)this.getView().getFormShowParameter().getCustomParam("model"));
            this.getModel().setValue("model", modelId);
            mFilter = new QFilter("modeid", "=", modelId);
            filterParameter.setFilter(mFilter);
        }

        filterParameter.setFilter(qFilter);
        billList.setFilterParameter(filterParameter);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BillList billList = getControl(BILLLISTTAP);
        billList.setRowSort("executiondate",2); // 按照方案执行日期倒叙排序
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit basedataEdit = this.getControl("rpaschemeid");
        if (basedataEdit != null) {
            // This plugin handles the F7 event, so that beforeF7Select can narrow the scheme
            // lookup.
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // Only the scheme lookup is narrowed, to schemes of the current model. That way the scheme
        // field never offers a scheme from another model.
        if ("rpaschemeid".equalsIgnoreCase(key)) {
            QFilter filter = new QFilter("model", "=", getModelId());
            beforeF7SelectEvent.getCustomQFilters().add(filter);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Keys other than these two only get the base class handling.
        switch (key){
            case "btn_refresh":
                refresh();
                break;
            case "btn_showlog":
                showLog(key);
                break;
        }
    }

    private void showLog(String key){
        BillList billList = getControl(BILLLISTTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // A null or empty selection goes to the "select one row" tip. With several rows selected,
        // only the first is used.
        if(selectedRows != null && selectedRows.size() != 0){
            Long id = (Long) selectedRows.get(0).getPrimaryKeyValue();
            // The task record is reloaded by primary key to read its "rpataskid". A missing record
            // or an empty task id falls through to the "no log" tip below.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "bcm_rpaschemetask");
            if(dynamicObject != null){
                String taskId = dynamicObject.getString("rpataskid");
                if(StringUtils.isNotEmpty(taskId)){
                    try {
                        // Asks the "RpaService" business service of the rpac app for the log URL
                        // of this task id. The operation log is written only if the call and
                        // openUrl succeed.
                        String url = (String) DispatchServiceHelper.invokeBizService(
                                "rpac", "rpacp", "RpaService", "getTaskLogUrl", new Object[]{taskId});
                        this.getView().openUrl(url);
                        writeOperationLog(ResManager.loadKDString("查看日志", "RpaschemetasklistPlugin_1", "fi-bcm-formplugin", new Object[0]),
                                selectedRows.get(0).getNumber(), selectedRows.get(0).getName(),
                                ResManager.loadKDString("成功", "ISSchemeListPlugin_6", "fi-bcm-formplugin", new Object[0]));
                    }catch (Exception e) {
                        // Any failure from the service or from opening the URL is logged and shown
                        // to the user as "no log for this scheme", not as an error.
                        log.error("RPA get log url error", e);
                        this.getView().showTipNotification(
                                ResManager.loadKDString("该方案暂无日志。", "ISRpaSchemeListPlugin_10", "fi-bcm-formplugin", new Object[0]),
                                Integer.valueOf(1500));
                    }
                    // Return here so that the shared "no log" tip below is not shown a second time
                    // after the try block.
                    return;
                }
            }
            this.getView().showTipNotification(
                    ResManager.loadKDString("该方案暂无日志。", "ISRpaSchemeListPlugin_10", "fi-bcm-formplugin", new Object[0]),
                    Integer.valueOf(1500));
        }else{
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请勾选一条数据再操作。", "RpaschemetasklistPlugin_0", "fi-bcm-formplugin", new Object[0]),
                            Integer.valueOf(1500));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName){
            case "model":
                // A new model makes the old scheme choice invalid, because schemes are filtered by
                // model in beforeF7Select, so the scheme field is cleared first.
                this.setValue("rpaschemeid", "");
                // The user is not allowed to empty the model field: a null new value puts the old
                // model back, and nothing is refreshed or saved.
                if(e.getChangeSet()[0].getNewValue() == null){
                    this.setValue("model", e.getChangeSet()[0].getOldValue());
                }else{
                    refresh();
                    // This runs only for a non-null new model, which saveUserSelect relies on when
                    // it casts the new value.
                    saveUserSelect(e);
                }
                break;
            case "rpaschemeid":
                refresh();
                break;
        }
    }

    private void saveUserSelect(PropertyChangedArgs e){
        // Reads the user's saved selection for the CM application, so that the chosen model is
        // remembered for later forms.
        UserSelectModel user = UserSelectServiceHelper.getUserSelect(Long.toString(this.getUserId()),
                "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel",
                ApplicationTypeEnum.CM);
        DynamicObject modelObj = (DynamicObject) e.getChangeSet()[0].getNewValue();
        // The model's "masterid" is what gets stored, not the id of the changed value.
        String modelId = modelObj.getString("masterid");
        // If the user has no saved selection yet, a new one is created for the application of the
        // current view, with onlyModel set to false. Otherwise only the model of the existing
        // selection is replaced.
        if(user == null){
            ApplicationTypeEnum application = ModelUtil.queryApp(getView());
            UserSelectModel userSelectModel = new UserSelectModel();
            userSelectModel.setModifier(RequestContext.get().getUserId());
            userSelectModel.setApplication(application);
            userSelectModel.setModel(modelId);
            userSelectModel.setOnlyModel(false);
            UserSelectServiceHelper.saveUserSelect(userSelectModel);
        }else{
            user.setModel(modelId);
            UserSelectServiceHelper.saveUserSelect(user);
        }
    }

    private void refresh(){
        // With no model chosen, checkModelIsNull has already shown a tip, and the list is left
        // unchanged.
        if(this.checkModelIsNull())return;
        BillList billList = this.getView().getControl(BILLLISTTAP);
        FilterParameter fp = new FilterParameter();
        fp.setFilter(new QFilter("rpascheme.scheme.model", "=", this.getModelId()));
        Object rpaschemeid = this.getModel().getValue("rpaschemeid");
        if(rpaschemeid != null){
            // The scheme field holds a base-data object, so its "id" property is read instead of
            // casting the value to a number.
            long id = ((DynamicObject)rpaschemeid).getLong("id");
            fp.setFilter(new QFilter("rpascheme.id", "=", LongUtil.toLong(id)));
        }else{
            // With no scheme chosen, the list falls back to the permitted-entity filter, as
            // afterCreateNewData does when it has no "schemeid".
            Map<Long, Integer> perEntityMap = MemberPermHelper.getReadAndWritePermission(
                    "bcm_entitymembertree",
                    MemberReader.getDimensionIdByNum(this.getModelId(), "Entity"),
                    this.getModelId());
            fp.setFilter(new QFilter("entity", "in", perEntityMap.keySet()));
        }
        billList.setFilterParameter(fp);
        billList.setRowSort("executiondate",2); // 按照方案执行日期倒叙排序
        billList.refresh();
        // Selection is cleared after the reload, so that rows chosen under the old filter are not
        // acted on under the new one.
        billList.clearSelection();
    }

    /**
     * 验证体系是否存在，不存在则提示
     */
    private boolean checkModelIsNull() {
        // A model id of 0 stands for no model selected. The method then returns true after showing
        // the "select a model" tip.
        if (this.getModelId() == 0L) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择体系", "IntellScheduleListPlugin_3",
                            "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        long modelId = getModelId();
        if(modelId==0)
            e.getQFilters().add(new QFilter("1", "=", "2"));
    }
}
