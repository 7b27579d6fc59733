/*
 * Lists the configuration parameter rows of bcm_configsetting in the billlistap grid. A tab splits
 * the rows into global rows, which have model 0, and per-model rows for the model picked in the
 * model field. setFilter rebuilds the query on every list refresh from the current tab, the model,
 * the app type and the feature blacklists. Refresh runs after new data, after a tab or model
 * change, from the refresh button and when an edit form opened from a row closes. A row hyperlink
 * opens either the generic setting form or the row's own child form, in edit or view status
 * depending on the user's permissions. The page cache key KEY_MODEL_ID keeps the last accepted
 * model id.
 */
package kd.fi.bcm.formplugin.config;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.upgrade.ConfigUpgradeService;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.BillListHyperLinkClickUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * @desc 配置类型设置
 *
 */
public class ConfigListPlugin extends AbstractBaseListPlugin implements TabSelectListener{

    /**
     * Tab key of the global page; while it is current, setFilter keeps only rows whose model is 0,
     * and openView grants edit to any user with at least one permitted model.
     */
    private static final String GLOBALPARAMETER = "globalparameter";
    /**
     * Tab key of the per-model page; tabSelected shows the model field only while this tab is
     * selected.
     */
    private static final String LOCALPAAPMETER= "localparameter";
    private static final String MODEL = "model";
    protected static WatchLogger logger=BcmLogFactory.getWatchLogInstance(ConfigListPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        BillList bl = this.getControl("billlistap");
        bl.setBillFormId("bcm_configsetting");
        bl.addSetFilterListener(this::setFilter);
        // isenable is true when the bcm_backgroundconfig custom parameter is empty, so this
        // listener opens the focused row only on a form shown with that parameter set.
        bl.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
                //后台参数
                boolean isenable=StringUtils.isEmpty(getView().getFormShowParameter().getCustomParam("bcm_backgroundconfig"));
                if (!isenable)
                {
                    openView(((BillList) hyperLinkClickEvent.getSource()).getFocusRowPkId());
                }

            }
        });
        // packageData marks rows that have child configurations.
        bl.addPackageDataListener(this::packageData);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The model field reports F7 selection to this plugin, and tab changes reach tabSelected.
        BasedataEdit edit = this.getControl(MODEL);
        edit.addBeforeF7SelectListener(this);
        Tab tab= this.getControl("tabap");
        tab.addTabSelectListener(this);

    }


    /**
     * Replaces the stored description and name of the CM005 row, matched ignoring case, with the
     * text held in ConfigEnum.CM005 before the page is shown.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        for (DynamicObject object : e.getPageData()) {
            if ("CM005".equalsIgnoreCase(object.getString("number"))) {
                object.set("description", ConfigEnum.CM005.getDescription());
                object.set("name", ConfigEnum.CM005.getName());
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model field stays hidden until the per-model tab is selected, as set in tabSelected.
        this.getView().setVisible(false,MODEL);
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL);
        // A null, empty or "0" id means no model was resolved, so caching, setting the field and
        // the upgrade are all skipped; setFilter then throws on the per-model tab because model_id
        // is empty.
        if(!StringUtil.isEmptyString(modelId) && !"0".equals(modelId)){
            getPageCache().put("KEY_MODEL_ID", modelId); //模型切换，获取模型id
            // The id is cached first, so if this setValue raises propertyChanged, that handler
            // sees an equal id and returns without a second upgrade and refresh.
            this.getModel().setValue(MODEL, modelId);
            // 配置参数升级
            ConfigServiceHelper.upgradeConfig(Long.parseLong(modelId));
        }

        //根据业务参数控制界面元素是否可见
        settingControlIsVisibleByConfigParam();
        //控制升级按钮的可见性
        this.getView().setVisible(false, "btn_update");
        //查询配置参数列表
        refresh();

    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs e) {
        super.beforeCreateListColumns(e);
        for(IListColumn listColumn : e.getListColumns()){
            //隐藏模型编号
            if ("model.shownumber".equals(listColumn.getListFieldKey())) {
                // Zero hides the model number column in the list.
                listColumn.setVisible(0);
            }

        }
    }

    /**
     * @description 根据业务参数控制界面元素是否可见
     */
    private void settingControlIsVisibleByConfigParam() {
        //如果非HW应用，则不显示类型设置按钮
        if(!ConfigServiceHelper.isHwApp()){
            this.getView().setVisible(false, "btn_settype");
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("close".equals(key)) {
            this.getView().close();
        }
        else if ("refresh".equals(key)) {
            refresh();
        } else if("btn_update".equals(key)){
            // The success notice follows directly after upgradeBefore; an exception from it skips
            // the notice.
            new ConfigUpgradeService().upgradeBefore();

            this.getView().showSuccessNotification(ResManager.loadKDString( "升级成功", "ConfigListPlugin_0", "fi-bcm-formplugin",new Object[0] ));

        } else if("btn_settype".equals(key)){
            //打开配置列表
            openParamForm();
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Tab tab = this.getControl("tabap");
        // Every path below either assigns qFilter or throws, so the later and() calls always have
        // a filter.
        QFilter qFilter = null;
        if (StringUtil.equals(GLOBALPARAMETER, tab.getCurrentTab())) {
            qFilter = new QFilter(MODEL, QCP.equals, 0L);

        } else {
            // model_id is the id of the basedata selected in the model field.
            Object value = this.getValue("model_id");
            if (Objects.nonNull(value)) {
                qFilter = new QFilter(MODEL, QCP.equals, value);

                // 维度变更
                if (!this.isExistChangeTypeDimension()) {
                    qFilter.and("number", QCP.not_equals, "CM001");
                }

            } else {
                throw new KDBizException(ResManager.loadKDString("请选择体系。", "ConfigListPlugin_4", "fi-bcm-formplugin",
                    new Object[0]));
            }
        }

        // Because isenable comes from the same custom parameter, the normal list shows enabled
        // rows and the background config list shows rows with isenable false.
        boolean isenable=StringUtils.isEmpty(getView().getFormShowParameter().getCustomParam("bcm_backgroundconfig"));

        // Report apps get a whitelist of numbers; every other app gets a blacklist instead.
        if(isRPT())
        {
            qFilter.and("number",QCP.in,new String[]{"CM001","CM007","CM014","CM015","CM016","CM008","CM009","CM012","CM006","CM03",
                    "CM018","CM037"});
        }
        else {
            qFilter.and("number",QCP.not_in,new String[]{"P003","CM010","CM011","CM02","P002","P001","P005"});
        }

        qFilter.and("isenable",QCP.equals, Boolean.valueOf(isenable));
        // Each blacklisted feature removes its own rows: CMAna removes CM008, CMTra removes CM009,
        // and CMLink removes CM017 and CM032.
        if(BlackListUtils.hasFeatureInCm("CMAna")){
            qFilter.and("number", QCP.not_equals, "CM008");
        }
        if (BlackListUtils.hasFeatureInCm("CMTra")) {
            qFilter.and("number",QCP.not_equals, "CM009");
        }
        if (BlackListUtils.hasFeatureInCm("CMLink")) {
            qFilter.and("number", QCP.not_equals, "CM017").
                    and("number", QCP.not_equals, "CM032");
        }
        e.getQFilters().add(qFilter);
        // Rows are sorted by number so both tabs keep a stable order.
        e.setOrderBy("number");


    }

    private void refresh() {
        BillList bl = this.getControl("billlistap");
        bl.refresh();

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancelling the default hyperlink action leaves openView as the only way the row opens.
        args.setCancel(true);

        // 记录查看日志
        openView(BillListHyperLinkClickUtil.getObjectPkIdFromEvt(args));

        HashMap<String, ArrayList<Object>> map=null;
        // Loading and logging sit inside the try, so a failure is only logged and never affects
        // the form already opened.
        try{
            map=getlogMessageMap(args);

            Iterator<Map.Entry<String,ArrayList<Object>>> iterator=map.entrySet().iterator();
            while(iterator.hasNext())
            {
                ArrayList<Object> value=iterator.next().getValue();
                String number=(String)value.get(0);
                String name=(String)value.get(1);
                writeLog(ResManager.loadKDString( "查看", "ConfigListPlugin_2", "fi-bcm-formplugin",new Object[0]  ), String.format(ResManager.loadKDString( "%s查看成功", "ConfigListPlugin_3", "fi-bcm-formplugin",new Object[0] ), number + " " + name + ","));
            }
        }
        catch (Exception e)
        {
            logger.error(e);
        }
    }

    /**
     * Loads the single clicked row through the list's entity type and returns a map from its
     * primary key string to a two-item list of number and name; the map is empty when nothing
     * loads.
     */
    private HashMap<String,ArrayList<Object>>  getlogMessageMap(HyperLinkClickArgs args)
    {
        ArrayList selectIdList = new ArrayList();
        BillList billlistap = (BillList) this.getView().getControl("billlistap");
        selectIdList.add(BillListHyperLinkClickUtil.getObjectPkIdFromEvt(args));
        DynamicObject[] load = BusinessDataServiceHelper.load(selectIdList.toArray(), billlistap.getEntityType());
        HashMap<String,ArrayList<Object>> map =new HashMap<String,ArrayList<Object>>();
        for (DynamicObject dynamicObject : load)
        {
            ArrayList<Object> list =new ArrayList<Object>();
            list.add(dynamicObject.getString("number"));
            list.add(dynamicObject.getString("name"));
            map.put(dynamicObject.getPkValue().toString(),list);
        }
        return map;
    }

    /**
     * Looks up the row's number to find its ConfigEnum entry. With no own form, the row opens in
     * bcm_configsetting by primary key. Otherwise its form opens on the record for the current
     * model with the same number, and the list row id is passed as bcmconfigid. If no such record
     * exists, the form gets only the row id as its id parameter and no primary key.
     */
    private void openView(Object pkid) {
        BaseShowParameter param = new BaseShowParameter();
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_configsetting", "number", new QFilter[] { new QFilter("id", "=", pkid) });
        ConfigEnum configEnum = ConfigEnum.getConfigDataByNumber(dy.getString("number"));
        if(configEnum.getForm()==null)
        {
            param.setPkId(pkid);
            param.setFormId("bcm_configsetting");
        }
        else
        {
            QFBuilder qfBuilder=new QFBuilder(MODEL, QCP.equals,getModelId());
            qfBuilder.add("number",QCP.equals,configEnum.getNumber());
            param.setCustomParam("id",pkid);
            DynamicObject childconfig = QueryServiceHelper.queryOne(configEnum.getForm(), "id", qfBuilder.toArray());
            if (childconfig != null) {
                param.setCustomParam("id",childconfig.getLong("id"));
                param.setPkId(childconfig.getLong("id"));
                param.setCustomParam("bcmconfigid",pkid);
            }
            param.setCustomParam("ConfigNumber",configEnum.getNumber());

            param.setFormId(configEnum.getForm());
        }

        //判断是否为维度管理员
        Set<Long> perModelIds = MemberPermHelper.getLimitedModelListByUser();
        boolean isSuperUser = SuperUserCache.isSuperUser(getUserId());
        boolean isManager = false;
        if (perModelIds.contains(getModelId())) {
            isManager = true;
        }

        Tab tab = this.getControl("tabap");
        //没有维度管理权限为查看
        if(perModelIds.size() == 0 && !isSuperUser){
            param.setStatus(OperationStatus.VIEW);
        }
        //系统管理员允许编辑
        else if(isSuperUser){
            param.setStatus(OperationStatus.EDIT);
        }
        //如果有维度管理权限，并且当前体系为维度管理员或为全局参数页签，则允许编辑
        else if(perModelIds.size() > 0 && (isManager || StringUtil.equals(GLOBALPARAMETER, tab.getCurrentTab()))){
            param.setStatus(OperationStatus.EDIT);
        }
        else{
            param.setStatus(OperationStatus.VIEW);
        }
        param.setCustomParam("KEY_MODEL_ID", getModelId());
        param.getOpenStyle().setShowType(ShowType.NonModal);
        // The configEdit action id makes closedCallBack refresh the list when this form closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, "configEdit");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Example: with "100" cached, picking 200 caches it, saves the user's choice, upgrades
        // model 200 and refreshes; picking 100 again returns at once; clearing the field writes
        // "100" back.
        if(MODEL.equals(key)){
            String modelId = UserSelectUtil.getF7SelectId(this.getView(), MODEL);
            if (modelId != null) {
                if(modelId.equals(getPageCache().get("KEY_MODEL_ID"))){
                    return;
                }

                getPageCache().put("KEY_MODEL_ID", modelId); //模型切换，获取模型id
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);  //模型选择保存
                // 配置参数升级
                ConfigServiceHelper.upgradeConfig(Long.parseLong(modelId));
                refresh();
            } else {
                this.getModel().setValue(MODEL, getPageCache().get("KEY_MODEL_ID")); //恢复选择
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if("configEdit".equals(closedCallBackEvent.getActionId())) {
            refresh();
        }

    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        BillList bl = this.getControl("billlistap");
        // Clearing the selection drops rows picked on the other tab before the list is reloaded
        // under the new tab's filter.
        bl.clearSelection();
        this.getView().setVisible(StringUtil.equals(LOCALPAAPMETER,tabSelectEvent.getTabKey()),MODEL);
        refresh();
    }

    /**
     * 打开HWParamList表单
     */
    private void openParamForm(){
        // Opens bcm_hwparamlist as a new main tab page.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("bcm_hwparamlist");
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        // Rows whose number has child configurations show "--" in the config column.
        DynamicObject rowData = e.getRowData();
        List<ChildConfigEnum> child = ChildConfigEnum.getValuesByConfigNumber(rowData.getString("number"));
        if (child != null && child.size() > 0) {
            rowData.set("config", "--");
        }
    }
}
