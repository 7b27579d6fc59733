/*
 * Drives an investment relationship report page with a left organisation tree, single-member
 * scenario, year and period fields, a consolidation scheme and a report type that switches between
 * three dated change tables (year, month, all), an organisation structure table and an
 * organisation chart. One context object is built lazily from the form values and the selected
 * tree node, and it is discarded whenever a dimension, the tree selection or the display type
 * changes. The page cache carries state across events: the selected node, the history of clicked
 * nodes, the display type and the chart's minimum-shareholding flag. Every refresh path ends in
 * refreshBillList, which dispatches on the report type. Generating a change table rebuilds the
 * stored report rows from share relations in place, while the structure table and chart open a
 * recalculation dialog whose close callback runs the structure table service and redraws.
 */
package kd.fi.bcm.formplugin.invest;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.ExportEntry;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.invstructuretable.InvStructureTableService;
import kd.fi.bcm.business.invest.invstructuretable.model.InvStructureContext;
import kd.fi.bcm.business.invest.model.BusinessResult;
import kd.fi.bcm.business.invest.orgchart.ChartDataConst;
import kd.fi.bcm.business.invest.orgchart.OrganizationChartData;
import kd.fi.bcm.business.invest.orgchart.OrganizationChartService;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.OrgServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ReportTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.YesOrNoEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.util.FormShowUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * @description : 投资关系变动表处理
 */
public class InvRelationReportPlugin extends  AbstractInvShareBasePlugin implements BeforeF7SelectListener {

    /**
     * The three dimension fields that are restricted to leaf members, restored from and saved to
     * the user's last selection, and whose change clears the context.
     */
    private static final List<String> dimKeys = Lists.newArrayList("scenario", "year", "period");

    private static final String MODEL = "model";
    private static final String SCENARIO = "scenario";
    private static final String PERIOD = "period";
    private static final String YEAR = "year";
    private static final String PARENT_ORG = "parentOrg";
    /**
     * Page-cache key holding the chart's show or hide state for the minimum shareholding.
     * organizationChart writes it; reSetGraphData and switchBillStap read it, so the toggle button
     * and the chart stay in step across redraws.
     */
    private static String MIN_SHARE_HOLDING_STATUS = "minShareHoldingStatus";
    /**
     * Page-cache key whose value is turned into the chart's init type when the chart is redrawn.
     */
    private String ORG_CHART_TYPE = "orgChartType";

    /**
     * Cached query context. Null means stale: every change to a dimension, the display type or the
     * tree focus sets it to null so that the next getCtx call rebuilds it from the current form
     * values.
     */
    private InvStructureContext ctx;
    /**
     * The context is built from the current form values on first use and then reused until a
     * dimension change or tree selection clears it, including the merge organisation taken from
     * the selected tree node.
     */
    private InvStructureContext getCtx() {
        if(ctx == null){
            long cslScheme = LongUtil.toLong(getModel().getValue("cslscheme_id"));
            long scene = LongUtil.toLong(getModel().getValue("scenario_id"));
            long year = LongUtil.toLong(getModel().getValue("year_id"));
            long period = LongUtil.toLong(getModel().getValue("period_id"));
            ctx = new InvStructureContext(getModelId(),scene,year,period);
            ctx.setCslschemeId(cslScheme);
            // The merge organisation comes from the nodeSelected cache entry. Any code that
            // changes that entry must also clear ctx, or later queries keep using the old
            // organisation.
            ctx.setMergeOrgId(LongUtil.toLong(getPageCache().get("nodeSelected")));
        }
        return  ctx;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Besides the base listeners, registers the searchbefore and searchnext controls for
        // clicks and hooks the F7 pre-selection of the three dimension fields to this plugin.
        this.addClickListeners("searchbefore", "searchnext");
        addBeforeF7SelectListeners("scenario", "year", "period");
    }

    private void addBeforeF7SelectListeners(String... keys) {
        // Only controls that exist on the form are cast and hooked, so a layout without one of
        // these fields does not fail here.
        Arrays.stream(keys).filter(p -> this.getView().getControl(p) != null).forEach(p -> ((BasedataEdit)this.getView().getControl(p)).addBeforeF7SelectListener(this));
    }

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap(16);
        // Marks each dimension key as LEAF so that its single-member F7 offers only leaf members.
        this.asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        this.initSingleMemberF7(map);
        initInvestRelaChangeBillList();
    }

    /**
     * Formats cells of the change table as the list packs them. Scales lose their trailing zeros,
     * and a positive change scale gets a plus sign: 5.50 shows as "+5.5" and -2.00 as "-2". The
     * group date is shown only on a group's first row, and change-type columns are blanked unless
     * the change fell in the report month.
     */
    private void initInvestRelaChangeBillList(){
        BillList billList = (BillList) getView().getControl("billlistap");
        billList.addPackageDataListener(packageDataEvent -> {
            String key = ((ColumnDesc)packageDataEvent.getSource()).getKey();
            if("changescale".equals(key)){
                //判断数值正负
                if(BigDecimal.ZERO.compareTo(packageDataEvent.getRowData().getBigDecimal(key)) < 0){
                    packageDataEvent.setFormatValue("+"+packageDataEvent.getRowData().getBigDecimal(key).stripTrailingZeros().toPlainString());
                }else{
                    packageDataEvent.setFormatValue(packageDataEvent.getRowData().getBigDecimal(key).stripTrailingZeros().toPlainString());
                }
            }else if("bopscale".equals(key) || "sharescale".equals(key)){
                packageDataEvent.setFormatValue(packageDataEvent.getRowData().getBigDecimal(key).stripTrailingZeros().toPlainString());
            }else if("investdategroup".equals(key)){
                boolean isFirst = packageDataEvent.getRowData().getBoolean("isfirst");
                if(!isFirst){
                    packageDataEvent.setFormatValue(null);
                }
            }else if(key.startsWith("invchangetype")){
                boolean isSame = packageDataEvent.getRowData().getBoolean("issamemon");
                if(!isSame){
                    packageDataEvent.setFormatValue(null);
                }
            }else if("iscontrol".equals(key)){
                String iscontrol = packageDataEvent.getRowData().getString("iscontrol");
                // The stored iscontrol value is compared with the Yes index. Any other value,
                // including null, is displayed as No.
                packageDataEvent.setFormatValue(YesOrNoEnum.Yes.getIndex().equals(iscontrol) ? YesOrNoEnum.Yes.getName() : YesOrNoEnum.No.getName());
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id and consolidation scheme arrive as custom parameters of the page. The model
        // id is also cached under KEY_MODEL_ID for later reads.
        String modelId = (String) this.getFormCustomParam("KEY_MODEL_ID");
        Long cslScheme = (Long)this.getFormCustomParam("cslscheme");
        this.getModel().setValue("model", modelId);
        this.getPageCache().put("KEY_MODEL_ID", modelId);
        this.getModel().setValue("cslscheme", cslScheme);
        Map<String, String> userselectMap = UserSelectUtil.getUserSelectMapById(modelId, "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel", this.getApplicationType(), dimKeys);

        // The restored dimension values are written inside an init block, so propertyChanged is
        // not run once per field while they are set.
        this.getModel().beginInit();
        for (String key : dimKeys) {
            // With no saved selection every dimension is cleared. A saved value of "0" is also
            // treated as no selection.
            if (userselectMap.size() <= 0) {
                this.getModel().setValue(key, null);
            } else {
                this.getModel().setValue(key, "0".equals(userselectMap.get(key)) ? null : userselectMap.get(key));
            }
        }
        // The scenario is pinned to the model's member numbered MRpt. If the restored scenario
        // differs, it is replaced and the period is cleared, so the user has to pick the period
        // again.
        long sceneId = MemberReader.findScenaMemberByNum(MemberReader.findModelNumberById(getModelId()),"MRpt").getId();
        if (sceneId != LongUtil.toLong(this.getModel().getValue("scenario_id")).longValue()){
            this.getModel().setValue("scenario", sceneId);
            this.getModel().setValue("period", null);
        }
        // The scenario field is disabled, which leaves MRpt as the only scenario on this page.
        this.getView().setEnable(false, new String[]{"scenario"});
        this.getModel().endInit();
        this.getView().updateView();
        if (!StringUtils.isEmpty(modelId)) {
            this.refreshTree(modelId);
        }
        // The page opens on the organisation structure table. Its panel is made visible and filled
        // for the restored dimensions and tree focus.
        switchBillStap(ReportTypeEnum.ORGTABLE);
        refreshBillList();
    }

    /**
     * A null model id empties the tree and drops the cached organisation-number list. Otherwise
     * the tree is rebuilt for that model.
     */
    private void refreshTree(String modelid) {
        if (modelid != null) {
            buildLeftTree(Long.valueOf(modelid));
        }else {
            TreeView tree = (TreeView)this.getControl("tree_org");
            tree.deleteAllNodes();
            getPageCache().remove("delOrgMenberPerm");
        }
    }

    /**
     * 生成左侧树
     * @param modelid
     */
    private void buildLeftTree(Long modelid) {
        // getTreeListORM also refreshes the delOrgMenberPerm cache entry as a side effect.
        DynamicObjectCollection rootNodecollection = this.getTreeListORM(modelid);
        if (rootNodecollection != null && rootNodecollection.size() != 0) {
            String showType = this.getPageCache().get("showorgtype");
            // Nodes are labelled according to the showorgtype value cached by propertyChanged. The
            // tree is built fully opened before initTree chooses the focus.
            AbstractTreeNode<Object> root = (AbstractTreeNode)TreeBuilder.getOrgCslTree(rootNodecollection, showType,true);
            root = (AbstractTreeNode)TreeBuilder.setOpen(root);
            root.SetIsOpened(true);
            initTree(root);
        } else {
            // When the model has no organisation rows the tree is emptied rather than left showing
            // the previous model.
            TreeView tree = (TreeView)this.getControl("tree_org");
            tree.deleteAllNodes();
            getPageCache().remove("delOrgMenberPerm");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if(MODEL.equals(propertyName) || SCENARIO.equals(propertyName) || YEAR.equals(propertyName) || PERIOD.equals(propertyName) || "cslscheme".equals(propertyName)){
            // The context is dropped before the handlers run, so that propertyChangedModelUse,
            // which calls getCtx, sees the new model.
            ctx = null;
            DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
            // Only scenario, year and period go through the user-selection save. A consolidation
            // scheme change is saved through its own call, and a model change resets the
            // dimensions inside an init block.
            if (dimKeys.contains(propertyName)) {
                this.savetUserSelectWhenOtherChange(propertyName, new UserSelectModel());
            }
            if("cslscheme".equals(propertyName)){
                this.saveUserChangedCslscheme((DynamicObject)e.getChangeSet()[0].getNewValue());
            }
            if (MODEL.equals(propertyName)) {
                getModel().beginInit();
                propertyChangedModelUse(dimKeys);
                getModel().endInit();
            }
            this.doDimChange(propertyName);
            // Cleared a second time because the steps above may have rebuilt the context with
            // half-updated values, and doDimChange can move the tree focus through initTree.
            ctx = null;
            refreshBillList();
        }else if("showorgtype".equals(propertyName)){
            // The display type is cached before the tree rebuild, because buildLeftTree reads it
            // from the page cache and not from the model.
            getPageCache().put("showorgtype",(String)this.getModel().getValue("showorgtype"));
            refreshTree(Long.toString(getModelId()));
            ctx = null;
            refreshBillList();
        }else if("reporttype".equals(propertyName)){
            // An emptied report type is put back to its old value and nothing is refreshed, so
            // refreshBillList always has a type to dispatch on.
            if(e.getChangeSet()[0].getNewValue() == null || StringUtils.isEmpty(e.getChangeSet()[0].getNewValue().toString())){
                getModel().setValue("reporttype",e.getChangeSet()[0].getOldValue());
                return;
            }
            switchBillStap(ReportTypeEnum.getReportTypeEnum(getModel().getValue("reporttype").toString()));
            refreshBillList();
        }
    }

    @Override
    protected void propertyChangedModelUse(List<String> dimKeys) {
        super.propertyChangedModelUse(dimKeys);
        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberByNum(getCtx().getModelNum(),"MRpt");
        getModel().setValue("scenario", sceneNode.getId());
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // A node click with no model selected fails with a business exception before any cache
        // entry is touched.
        if (this.getModelId() == 0L) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "RptAdjustdListPlugin_119", "fi-bcm-formplugin", new Object[0]));
        } else {
            String selectedId = evt.getNodeId().toString();
            List<String> selectnodes = new ArrayList(10);
            if (this.getPageCache().get("selectorgs") != null) {
                selectnodes = (List)ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selectorgs"));
                // The clicked id is moved to the end of the history, so the last element is always
                // the most recent click. findCacheNode uses that element to restore focus after a
                // tree rebuild.
                selectnodes.remove(selectedId);
            }
            selectnodes.add(selectedId);
            this.getPageCache().put("nodeSelected", selectedId);
            // The merge organisation lives in the context, so it is cleared after nodeSelected
            // changes and the next getCtx call picks up the clicked node.
            ctx = null;
            this.getPageCache().put("selectorgs",ObjectSerialUtil.toByteSerialized(selectnodes));
            refreshBillList();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String reporttype = (String)this.getModel().getValue("reporttype");
        // Every button except exit needs model, scenario, year, period and consolidation scheme.
        // With any of them unset, the click fails before the switch runs.
        if(!"btn_exit".equals(evt.getItemKey()) && !checkMustInputIsAccess() ){
            throw new KDBizException(ResManager.loadKDString("请选择体系，财年，期间，组织视图。", "InvRelationReportPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
        switch (evt.getItemKey()){
            case "btn_report":
                // For the change-table types this regenerates the rows directly. For the structure
                // table and chart it only opens the recalculation dialog, and the work then
                // happens in closedCallBack.
                createReport(reporttype);
                writeOperationLog(OpItemEnum.CREATEREPORT.getName(), ResultStatusEnum.SUCCESS.getName());
                break;
            case "btn_refresh":
                refreshBillList();
                writeOperationLog(OpItemEnum.REFRESH.getName(), ResultStatusEnum.SUCCESS.getName());
                break;
            case "min_share_holding_show":
                organizationChart(ChartDataConst.MinShareHolding.show);
                // After the chart state changes, the panels are shown again so that only the
                // opposite toggle button is visible.
                switchBillStap(ReportTypeEnum.ORGCHART);
                break;
            case "min_share_holding_hide":
                organizationChart(ChartDataConst.MinShareHolding.hide);
                switchBillStap(ReportTypeEnum.ORGCHART);
                break;
            default:break;
        }
    }

    /**
     * Sends the chart control a data object that carries only the new show or hide flag. The flag
     * is cached so that later full redraws and button visibility follow it.
     */
    private void organizationChart(ChartDataConst.MinShareHolding minShareHolding) {
        CustomControl custom = this.getView().getControl("customcontrolap");
        OrganizationChartData data = new OrganizationChartData();
        data.setShowMinShareHolding(minShareHolding);
        custom.setData(data);
        getPageCache().put(MIN_SHARE_HOLDING_STATUS, minShareHolding.toString());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only export operations are checked. With incomplete dimensions the export is cancelled
        // without a message.
        if(args.getSource() instanceof ExportEntry){
            if(!checkMustInputIsAccess()){
                args.setCancel(true);
                return;
            }
            String reporttype = (String)this.getModel().getValue("reporttype");
            switch (ReportTypeEnum.getReportTypeEnum(reporttype)){
                case YEAR:
                case MONTH:
                case ALL:
                    // For the change tables the export is run here with the filters currently on
                    // the list, and the default export is cancelled. For the structure table and
                    // chart the default export continues.
                    BillList billList = (BillList)this.getView().getControl("billlistap");
                    List<QFilter> qf = billList.getFilterParameter().getQFilters();
                    exportData("bcm_invsharerela_report",qf.toArray(new QFilter[0]));
                    args.setCancel(true);
                    break;
                default:break;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        switch (evt.getActionId()){
            case  "bcm_recalculatereport":
                // A null return means the dialog closed without confirming, so nothing is
                // generated.
                if(returnData == null){
                    return;
                }
                // The dialog returns a map whose calcRange entry sets the generation scope, and
                // the service runs against the current context. The view that is redrawn depends
                // on the current report type.
                InvStructureTableService structureTableService = new InvStructureTableService(getCtx(), ((Map<String,Object>)returnData).get("calcRange").toString());
                BusinessResult result = structureTableService.generate();
                String reportType =  (String)this.getModel().getValue("reporttype");
                if(ReportTypeEnum.getReportTypeEnum(reportType) == ReportTypeEnum.ORGCHART){
                    reSetGraphData();
                }else{
                    refreshBillList();
                }
                // The result's success message is replaced with the report-generated text before
                // it is shown in the view.
                result.replace2HighLevelMsg(BusinessResult.NotificationEnum.SUCCESS, ResManager.loadKDString("生成报告成功。", "InvRelationReportPlugin_1", "fi-bcm-formplugin", new Object[0]));
                result.notification(this.getView());
                break;
            default:break;
        }
    }

    /**
     * 生成投资关系变动表
     * @param reporttype
     */
    private void createReport(String reporttype){
        switch (ReportTypeEnum.getReportTypeEnum(reporttype)){
            case YEAR:
            case MONTH:
            case ALL:
                // All stored change-report rows of the model are deleted before regeneration,
                // whichever year or period is selected, so the table always reflects the latest
                // share relations.
                DeleteServiceHelper.delete("bcm_invsharerela_report",new QFilter[]{new QFilter("model", "=", this.getModelId())});
                createInvChangeReport();
                refreshBillList();
                break;
            case ORGTABLE:
                calculateReport();
                break;
            case ORGCHART:
                calculateReport();
                break;
            default:break;
        }
    }

    /**
     * 打开重算报告页面
     */
    private void calculateReport(){
        // The dialog opened here carries the bcm_recalculatereport callback id that closedCallBack
        // handles.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_recalculatereport");
        showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_recalculatereport"));
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        FormShowUtil.openDynamicPage(this.getView(),"bcm_recalculatereport",null,new CloseCallBack(this, "bcm_recalculatereport"));
    }

    /**
     * The single refresh entry point. It dispatches on the current report type and silently does
     * nothing for a type that no case matches.
     */
    private void refreshBillList(){
        String reporttype = (String)this.getModel().getValue("reporttype");
        switch (ReportTypeEnum.getReportTypeEnum(reporttype)){
            case YEAR:
            case MONTH:
            case ALL:
                rebuildRelaChangeTable(reporttype);
                break;
            case ORGTABLE:
                rebuildOrgTable();
                break;
            case ORGCHART:
                reSetGraphData();
                break;
            default:break;
        }
    }

    /**
     * Collects the data shared by the structure table and the chart, then hands it to the action.
     * If the merge organisation is not found or a dimension is missing, the action gets a null
     * control organisation and an empty map, so callers draw nothing.
     */
    private void queryDataBeforeDoAction(BiConsumer<DynamicObject,Map<String, List<DynamicObject>>> action){

        DynamicObject ctrlorg = null;
        Map<String,List<DynamicObject>> holder = Collections.EMPTY_MAP;
        IDNumberTreeNode org = getCtx().queryMergeOrg();
        if(!IDNumberTreeNode.NotFoundTreeNode.equals(org) && checkMustInputIsAccess()){
            // Matches the merge organisation itself and every member under it. With longnumber A!B
            // the filter takes A!B and A!B!C but not A!BC, because the like pattern needs the
            // separator.
            List<DynamicObject> coll = new ArrayList(BusinessDataServiceHelper.loadFromCache(
                    "bcm_entitymembertree",
                    "id,number,parent.number",
                    new QFilter[]{new QFilter("model", "=",getModelId()),
                            new QFilter("longnumber", "like",org.getLongNumber()+"!%").or("longnumber","=",org.getLongNumber()),
                            new QFilter("cslscheme.id", "=",getCtx().getCslschemeId())
                    }).values());
            // Members are filtered by organisation version for the context's year and period
            // before their numbers become the entity range.
            EntityVersioningUtil.filterVersionOrgTree(coll,getCtx().getModelId(),getCtx().getFyId(),getCtx().getPeriodId());
            Set<String> orgRange = coll.parallelStream().map(p -> p.getString("number")).collect(Collectors.toSet());
            QFBuilder qfBuilder = new QFBuilder("cslscheme","=",getCtx().getCslschemeId());
            qfBuilder.add("scenario","=",getCtx().getScenarioId());
            qfBuilder.add("year","=",getCtx().getFyId());
            qfBuilder.add("period","=",getCtx().getPeriodId());
            qfBuilder.add("entity.number","in",orgRange);
            Map<Object, DynamicObject> relas = BusinessDataServiceHelper.loadFromCache("bcm_invstructuretable", "entity.id,entryentity.shareholder,entryentity.indirectscale,entity.name,entity.number,pentity.number,directscale", qfBuilder.toArray());
            // Structure rows are grouped by parent entity number. A row with no parent goes under
            // the empty-string key, so the map never has a null key.
            holder =  relas.values().parallelStream().collect(Collectors.groupingBy(dy->dy.get("pentity.number") == null? "" : dy.getString("pentity.number")));
            // Reads the field directly, relying on the getCtx call above having built it. The
            // result is the control organisation of the merge organisation, which serves as the
            // root of the table or chart.
            ctrlorg = QueryServiceHelper.queryOne("bcm_entitymembertree", "ctrlorg.number,ctrlorg.name",new QFBuilder("id","=",ctx.getMergeOrgId()).toArray());
        }
        //处理表格数据
        action.accept(ctrlorg,holder);
    }

    private void reSetGraphData(){
        queryDataBeforeDoAction((ctrlOrg,holder)->{
            CustomControl custom = this.getView().getControl("customcontrolap");
            OrganizationChartData data = new OrganizationChartService(holder).buildData(ctrlOrg);
            // Chart type and minimum-shareholding state come from the page cache, so a redraw
            // after recalculation keeps the user's chart settings.
            data.setType(ChartDataConst.InitType.getInitTypeByName(getPageCache().get(ORG_CHART_TYPE)));
            data.setShowMinShareHolding(ChartDataConst.MinShareHolding.getMinShareHoldingByName(getPageCache().get(MIN_SHARE_HOLDING_STATUS)));
            custom.setData(data);
        });
    }

    /**
     * 重构投资关系变动表
     * @param reporttype
     */
    private void rebuildRelaChangeTable(String reporttype) {
        QFilter filter = new QFilter("model","=",this.getModelId());
        //过滤掉控币股为0的数据
        QFilter notzeroFilter = new QFilter("issamemon","=",Boolean.TRUE);
        QFilter notzeroFilter1 = new QFilter("issamemon","=",Boolean.FALSE);
        notzeroFilter1.and("sharescale","!=",BigDecimal.ZERO);
        QFilter mergeFilter = notzeroFilter.or(notzeroFilter1);
        filter.and(mergeFilter);
        TreeView tree = (TreeView)this.getControl("tree_org");
        Map<String, Object> orgid = tree.getTreeState().getFocusNode();
        // With a focused tree node, the list is limited to investees that are that organisation or
        // any of its descendants. Without a focus, every investee of the model is listed.
        if (orgid != null && orgid.get("id") != null) {
            IDNumberTreeNode org = MemberReader.findMemberById(this.getModelId(), "bcm_entitymembertree", Long.valueOf((String)orgid.get("id")));
            DynamicObjectCollection childrens = OrgServiceHelper.getAllOrgChildren(this.getModelId(), org.getId());
            Set<String> orgnumbers = (Set)childrens.stream().map((o) -> {
                return o.getString("number");
            }).collect(Collectors.toSet());
            orgnumbers.add(org.getNumber());
            filter.and("investeecompany.number", "in", orgnumbers);
        }
        //筛选时间
        Date begindate;
        Date enddate;
        DynamicObject yearobj = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodobj = (DynamicObject) this.getModel().getValue("period");
        // For ALL, rows up to the end of the selected period are shown. For YEAR, the range runs
        // from the first day of the fiscal year to the period end. For MONTH, only the period's
        // own start-to-end range is used. A missing year or period drops that bound.
        if(ReportTypeEnum.ALL.getValue().equals(reporttype)){
            if(yearobj != null && periodobj != null){
                enddate = PeriodUtils.calcStartAndEndDate(this.getModelId(), yearobj.getString("number"), periodobj.getString("number"))[1];
                filter.and("investdategroup", "<=", enddate);
            }
        }else if(ReportTypeEnum.YEAR.getValue().equals(reporttype)){
            if(yearobj != null){
                begindate = getYearFirst(yearobj.getLong("id"));
                filter.and("investdategroup", ">=", begindate);
                if(periodobj != null){
                    enddate = PeriodUtils.calcStartAndEndDate(this.getModelId(), yearobj.getString("number"), periodobj.getString("number"))[1];
                    filter.and("investdategroup", "<=", enddate);
                }
            }
        }else if(ReportTypeEnum.MONTH.getValue().equals(reporttype)){
            if(yearobj != null && periodobj != null) {
                Date[] datearr = PeriodUtils.calcStartAndEndDate(this.getModelId(), yearobj.getString("number"), periodobj.getString("number"));
                enddate = datearr[1];
                begindate = datearr[0];
                filter.and("investdategroup", ">=", begindate);
                filter.and("investdategroup", "<=", enddate);
            }
        }
        BillList billList = (BillList)this.getView().getControl("billlistap");
        // The selection is cleared before the new filter is applied, so selected rows from the
        // previous filter do not carry over.
        billList.clearSelection();
        billList.setFilterParameter(new FilterParameter(filter,null));
        billList.refresh();
    }

    private void createInvChangeReport(){
        List<DynamicObject> batchCeateReportList = new ArrayList<>(10);
        //查询股权关系
        DynamicObjectCollection invRela = InvestServiceHelper.queryInvShareRelaByModelID(this.getModelId());

        // Relations are grouped by investee, and each investee's report groups are built on their
        // own.
        Map<Long, List<DynamicObject>> orgInvRela = invRela.stream().collect(Collectors.groupingBy(dy -> dy.getLong("investeecompany")));

        for (Map.Entry<Long, List<DynamicObject>> longListEntry : orgInvRela.entrySet()) {
            List<Date> reportDate = new ArrayList<>(10);
            for (DynamicObject temprela : longListEntry.getValue()) {
                // Builds one report date per calendar month, keeping the last investdate seen in
                // that month in the query's order. Dates 03-05, 03-20 and 05-02 yield 03-20 and
                // 05-02.
                if (reportDate.isEmpty()) {
                    reportDate.add(temprela.getDate("investdate"));
                } else {
                    if (checkDateSameMonth(temprela.getDate("investdate"), reportDate.get(reportDate.size() - 1))) {
                        reportDate.remove(reportDate.size() - 1);
                        reportDate.add(temprela.getDate("investdate"));
                    }else{
                        reportDate.add(temprela.getDate("investdate"));
                    }
                }
            }
            //倒转持股集合顺
            List<DynamicObject> tempRelaList = longListEntry.getValue();
            // The investee's list is reversed in place, and the first relation found for each
            // shareholder wins below. Each group therefore takes, per shareholder, the relation
            // nearest the end of the query order that is not after the report date.
            Collections.reverse(tempRelaList);
            for (Date date : reportDate) {
                List<DynamicObject> createRelaList = new ArrayList<>(10);
                Set<Long> groupOrg = new HashSet<>(10);
                for (DynamicObject temprela : tempRelaList) {
                    // Only relations dated on or before the report date belong to the group.
                    // groupOrg keeps one row per shareholder.
                    if (temprela.getDate("investdate").compareTo(date) <= 0) {
                        if (!groupOrg.contains(temprela.getLong("shareholder"))) {
                            Boolean isFirst = Boolean.FALSE;
                            Boolean isSame = Boolean.FALSE;
                            // The first row of a group gets isFirst, which decides whether the
                            // list shows the group date. issamemon marks relations dated in the
                            // group's month.
                            if (createRelaList.isEmpty()) {
                                isFirst = Boolean.TRUE;
                            }
                            if (checkDateSameMonth(temprela.getDate("investdate"), date)) {
                                isSame = Boolean.TRUE;
                            }
                            createRelaList.add(getNewReport(temprela, isFirst, isSame, date));
                            groupOrg.add(temprela.getLong("shareholder"));
                        }
                    }
                }
                List<Long> cyIds = createRelaList.stream().map(r -> r.getLong("invchangetype")).collect(Collectors.toList());
                QFilter cyFilter = new QFilter("id","in",cyIds);
                DynamicObject[] cyDynamicObjecs = BusinessDataServiceHelper.load("bcm_invchangetype","id,name,number",cyFilter.toArray());
                if(cyDynamicObjecs != null && cyDynamicObjecs.length > 0){
                    // A group whose loaded change types are all numbered BD001 is dropped
                    // entirely. If none load at all, the group is kept.
                    Set<String> cyNumber = Arrays.stream(cyDynamicObjecs).filter(cy->!"BD001".equals(cy.getString("number")))
                            .map(cy->cy.getString("number"))
                            .collect(Collectors.toSet());
                    if(CollectionUtils.isEmpty(cyNumber)){
                        createRelaList.clear();
                    }
                }
                //非空时加入待保存列表
                if(!createRelaList.isEmpty()){
                    copyReport(batchCeateReportList,createRelaList);
                }
            }
        }
        // All groups of all investees are saved in one batch after the loops. The success notice
        // is shown even when nothing was created.
        if(!batchCeateReportList.isEmpty()){
            SaveServiceHelper.save(batchCeateReportList.toArray(new DynamicObject[0]));
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("生成股权变动表成功。", "InvRelationReportPlugin_0", "fi-bcm-formplugin", new Object[0]));
    }

    private DynamicObject getNewReport(DynamicObject temprela,Boolean isFirst,Boolean isSame,Date date){
        // Copies these relation fields unchanged onto a new report object. The group date, the two
        // flags and the rounded scales are then set on top of the copy.
        String[] fields = "shareholder,investeecompany,changescale,sharescale,investdate,isout,investamount,holderec,invcompanycurrency,remark,creatorid,createtime,modifierid,modifytime,model,changetype,iscontrol,invchangetype"
                .split(",");
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("bcm_invsharerela_report");
        for (String field : fields) {
            report.set(field,temprela.get(field));
        }
        report.set("investdategroup",date);
        report.set("isfirst",isFirst);
        report.set("issamemon",isSame);
        report.set("sharescale",temprela.getBigDecimal("sharescale").setScale(2, RoundingMode.HALF_UP));
        report.set("changescale",temprela.getBigDecimal("changescale").setScale(2,RoundingMode.HALF_UP));
        // In the change month the opening scale is the closing scale minus the change, both
        // rounded to two places half-up: 60.456 and 10.004 give 60.46 - 10.00 = 50.46. In any
        // other month nothing changed, so the opening scale equals the closing scale and the
        // change is zero.
        if(isSame){
            report.set("bopscale",temprela.getBigDecimal("sharescale").setScale(2,RoundingMode.HALF_UP).subtract(temprela.getBigDecimal("changescale").setScale(2, RoundingMode.HALF_UP)));
        }else {
            report.set("bopscale",temprela.getBigDecimal("sharescale").setScale(2, RoundingMode.HALF_UP));
            report.set("changescale",BigDecimal.ZERO);
        }
        return report;
    }
    /**
     * Adds every row of one finished group to the batch saved at the end of createInvChangeReport.
     */
    private void copyReport(List<DynamicObject> batchCeateReportList,List<DynamicObject> createRelaList){
        batchCeateReportList.addAll(createRelaList);
    }
    /**
     * Two dates count as the same month when their year-month text in the default time zone
     * matches, so equal months of different years never match.
     */
    private boolean checkDateSameMonth(Date date1,Date date2){
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM");
        return dataFormat.format(date1).equals(dataFormat.format(date2));
    }

    private DynamicObjectCollection getTreeListORM(Long modelid) {
        // Rows go through delOrgMenberPerm before use. The cached number list is removed first, so
        // an empty result leaves no list from an earlier model.
        DynamicObjectCollection doc = this.getOrgDynamicObjectCollection(modelid);
        this.delOrgMenberPerm(doc, modelid);
        getPageCache().remove("delOrgMenberPerm");
        if (doc != null && doc.size() != 0) {
            getPageCache().put("delOrgMenberPerm",ObjectSerialUtil.toByteSerialized(toList(doc)));
        }
        return doc;
    }

    private List<String> toList(DynamicObjectCollection docs){
        List<String> temp = new ArrayList<>();
        for (DynamicObject doc : docs) {
            temp.add(doc.getString("number"));
        }
        return temp;
    }

    private void initTree(AbstractTreeNode<Object> root) {
        TreeView tree = (TreeView)this.getControl("tree_org");
        // The root is hidden, and a root with no children gets no focus, no expansion and no
        // cached tree model.
        tree.setRootVisible(false);
        if (root != null) {
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel(root);
            treemodel.buildEntryTree(tree);
            if (root.getChildren() == null) {
                return;
            }
            // The focus node is chosen by findCacheNode and written back to nodeSelected, which
            // getCtx reads as the merge organisation.
            TreeNode selectnode = this.findCacheNode(root);
            tree.focusNode(selectnode);
            this.getPageCache().put("nodeSelected", selectnode.getId());
            this.expandAllSelected(treemodel, tree);
            // The built tree model is stored in the page cache under cache_treeentity.
            treemodel.ache2page(this.getPageCache(), "cache_treeentity");
        }
    }

    /**
     * Expands the ancestors of every node in the click history plus the current selection, so all
     * of them are visible after a rebuild. Ids no longer in the tree are skipped.
     */
    private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {
        List<String> selects = new ArrayList(10);
        if (this.getPageCache().get("selectorgs") != null) {
            selects = (List)ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selectorgs"));
        }

        if (!StringUtil.isEmptyString(this.getPageCache().get("nodeSelected"))) {
            selects.add(this.getPageCache().get("nodeSelected"));
        }

        OrgTreeNode root = (OrgTreeNode)treemodel.getRoot();

        for (String nodeid : selects) {
            OrgTreeNode node = (OrgTreeNode)treemodel.searchByNodeId(nodeid);
            if (node != null && node.getId() != null && !node.getId().equals(root.getId())) {

                // Walks up from the node, expanding each parent until the root's id is reached.
                // The hidden root itself is never expanded.
                for(String parentid = node.getParent().getId(); !parentid.equals(root.getId()); parentid = node.getParent().getId()) {
                    treeView.expand(parentid);
                    node = (OrgTreeNode)node.getParent();
                }
            }
        }
    }


    /**
     * Chooses the node to focus. An organisation passed from a parent page comes first and is used
     * only once. Next comes the latest clicked node, and last the user's saved organisation from
     * the guide page.
     */
    private TreeNode findCacheNode(AbstractTreeNode<Object> root) {
        DynamicObject org = this.getParentPageOrg();
        if (org != null) {
            return new TreeNode(org.getString("parent"), org.getString("id"), org.getString("name"));
        } else {
            String selectnode = GuidePageUtils.getUserSelectOrg(this.getView(), this.getUserId(), this.getModelId(), true, false);
            if (this.getPageCache().get("selectorgs") != null) {
                List<String> selects = (List)ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selectorgs"));
                selectnode = selects.get(selects.size() - 1);
            }

            // Breadth-first search of the built tree for the chosen id. When the id is absent or
            // equals the root, focus falls back to the root with parent id "0".
            if (selectnode != null && !selectnode.equals(root.getId())) {
                Queue<ITreeNode<Object>> queue = new LinkedList();
                queue.add(root);

                while(!queue.isEmpty()) {
                    ITreeNode<Object> node = (ITreeNode)queue.poll();
                    if (node.getId().equals(selectnode)) {
                        return new TreeNode(node.getParent().getId(), node.getId(), "");
                    }

                    List<ITreeNode<Object>> children = node.getChildren();
                    if (children.size() != 0) {
                        queue.addAll(children);
                    }
                }

                return new TreeNode("0", root.getId(), root.getName());
            } else {
                return new TreeNode("0", root.getId(), root.getName());
            }
        }
    }

    /**
     * The parentOrg entry is removed as it is read, so only the first tree build after opening
     * jumps to the organisation from the parent page.
     */
    private DynamicObject getParentPageOrg() {
        String orgid = this.getPageCache().get("parentOrg");
        if (orgid == null) {
            return null;
        } else {
            this.getPageCache().remove("parentOrg");
            QFilter qf = new QFilter("id", "=", LongUtil.toLong(orgid));
            return QueryServiceHelper.queryOne("bcm_entitymembertree", "id,name,number,parent", qf.toArray());
        }
    }


    private void switchBillStap(ReportTypeEnum reportType){
        // Every panel and toggle button is hidden first, and then only those of the chosen report
        // type are shown, so no panel from the previous type stays visible.
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap", "flexpanelap2", "flexpanelap3","min_share_holding_hide","min_share_holding_show","btn_export"});
        switch (reportType){
            case YEAR:
            case MONTH:
            case ALL:
                this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap2","btn_export"});
                break;
            case ORGTABLE:
                this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap","btn_export"});
                break;
            case ORGCHART:
                this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap3"});
                // The opposite toggle is shown: when the minimum shareholding is hidden, the show
                // button appears. Any other cached state, including none, shows the hide button.
                if(ChartDataConst.MinShareHolding.getMinShareHoldingByName(getPageCache().get(MIN_SHARE_HOLDING_STATUS)) == ChartDataConst.MinShareHolding.hide){
                    this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap3","min_share_holding_show"});
                }else{
                    this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap3","min_share_holding_hide"});
                }
                break;
            default:break;
        }
    }


    private void doDimChange(String propertyName) {
        String modelId = null;
        // On a model change the new id is cached and the consolidation scheme is reset for it.
        // Clearing the model caches null and leaves the tree as it is.
        if ("model".equals(propertyName)) {
            Object value = this.getModel().getValue("model");
            if (value != null) {
                modelId = ((DynamicObject)value).getString("id");
                this.getPageCache().put("KEY_MODEL_ID", modelId);
                this.initCslschemeValue(modelId, false);
            } else {
                this.getPageCache().put("KEY_MODEL_ID", null);
            }
        }
        // For every dimension change the tree is rebuilt from the current model. This can move the
        // focus and rewrite nodeSelected.
        DynamicObject modelObj = (DynamicObject)this.getModel().getValue("model");
        if (modelObj != null) {
            modelId = modelObj.getString("id");
            if (!StringUtils.isEmpty(modelId)) {
                this.refreshTree(modelId);
            }
        }
    }

    /**
     * 重构股权结构表
     */
    private void rebuildOrgTable(){
        //清空已有数据
        this.getModel().deleteEntryData("entryentity");
        // The control organisation gets the first row at level 1 only when it has child holders in
        // the map. Its holders are then added recursively from level 2. Otherwise the table stays
        // empty.
        queryDataBeforeDoAction((ctrlorg,holder)->{
            if(ctrlorg != null && holder.containsKey(ctrlorg.getString("ctrlorg.number"))){
                this.getModel().setValue("companylevel1", packShowName(ctrlorg.getString("ctrlorg.name"),ctrlorg.getString("ctrlorg.number")),this.getModel().createNewEntryRow("entryentity"));
                buildOrgTableByRootNum(ctrlorg.getString("ctrlorg.number"),holder,2);
            }
        });
    }

    /**
     * 判断是否条件满足
     */
    private boolean checkMustInputIsAccess(){
        // Calling getCtx here may build the context. The check passes only when year, scenario,
        // period, model and consolidation scheme ids are all non-zero.
        if (getCtx().getFyId() == 0 ||
            getCtx().getScenarioId() == 0 ||
            getCtx().getPeriodId() == 0 ||
            getCtx().getModelId() == 0 || getCtx().getCslschemeId() == 0)
        {
            return false;
        }
        return true;
    }

    /**
     * 通过根节点递归生成股权结构表
     * @param rootNum
     */
    private void buildOrgTableByRootNum(String rootNum,Map<String,List<DynamicObject>> holders,int level) {
        // Recursion stops beyond the service's maximum company level. A company row's level also
        // names its column, so levels past the maximum would have no column.
        if(level > InvStructureTableService.getMaxCompanyLevel()){
            return;
        }
        if(holders.containsKey(rootNum)){
            // Children are sorted by their position in the entity tree, and each child's subtree
            // is written straight after it. Rows therefore come out depth-first: root in
            // companylevel1, child B in companylevel2, B's child C in companylevel3.
            holders.get(rootNum).stream().sorted(new Comparator<DynamicObject>()
            {
                @Override
                public int compare(DynamicObject org1, DynamicObject org2) {
                    //根据level排序
                    if(org1 == null || org2 == null){
                        return 0;
                    }
                    IDNumberTreeNode tree1 = MemberReader.findEntityMemberById(getCtx().getModelNum(),org1.getLong("entity.id"));
                    IDNumberTreeNode tree2 = MemberReader.findEntityMemberById(getCtx().getModelNum(),org2.getLong("entity.id"));
                    return levelCompareReOrg(tree1,tree2);
                }
            }).forEach(holder->{
                createOrgTableNewRow(holder,level);
                buildOrgTableByRootNum(holder.getString("entity.number"),holders,level+1);
            });
        }
    }

    /**
     * Orders two entity nodes by tree position. On the same level with the same parent node
     * object, the difference of their sequence numbers decides. With different parents, the
     * parents' sequence numbers decide.
     */
    private int levelCompareReOrg(IDNumberTreeNode tree1,IDNumberTreeNode tree2){
        int levelCompareRe = 0;
        if(tree1.getLevel() == tree2.getLevel()){
            if(tree1.getParent() == tree2.getParent()){
                levelCompareRe = tree1.getdSeq() - tree2.getdSeq();
            }else{
                levelCompareRe = tree1.getParent().getdSeq() - tree2.getParent().getdSeq();
            }
        }else {
            // For unequal levels the deeper node is lifted to the shallower node's level before
            // comparing again. A level-3 node against a level-2 node is replaced by its level-2
            // parent.
            levelCompareRe = Math.min(tree1.getLevel(),tree2.getLevel());
            do{
                if(levelCompareRe != tree1.getLevel()){
                    tree1 = tree1.getParent();
                }
                if(levelCompareRe != tree2.getLevel()){
                    tree2 = tree2.getParent();
                }
            }while (tree1.getLevel() != tree2.getLevel());
            levelCompareRe = levelCompareReOrg(tree1,tree2);
        }
        return levelCompareRe;
    }

    /**
     * 生成股权结构表的一行
     * @param holder
     * @param level
     */
    private void createOrgTableNewRow(DynamicObject holder,int level){
        // Each holder gets one new row, with its name in the column for its level and its direct
        // scale beside it.
        int row = this.getModel().createNewEntryRow("entryentity");
        this.getModel().setValue("companylevel"+level, packShowName(holder.getString("entity.name"),holder.getString("entity.number")),row);
        this.getModel().setValue("directscale",holder.getBigDecimal("directscale"),row);
        //排序
        List<DynamicObject> otherHolders = holder.getDynamicObjectCollection("entryentity").parallelStream()
                .sorted((c1,c2)-> c2.getBigDecimal("indirectscale").compareTo(c1.getBigDecimal("indirectscale")))
                .collect(Collectors.toList());
        for (int i = 1;i<= Math.min(InvStructureTableService.getMaxShareholderLevel(),otherHolders.size());i++){
            DynamicObject otherHolder = otherHolders.get(i-1);
            this.getModel().setValue("shareholder"+i, packShowName(otherHolder.getString("shareholder.name"),otherHolder.getString("shareholder.number")),row);
            this.getModel().setValue("indirectscale"+i,otherHolder.getBigDecimal("indirectscale"),row);
        }
    }

    private String packShowName(String name,String number){
        // The label follows the current showorgtype value, which must be set, because toString is
        // called on it.
        return TreeBuilder.formatDisplayName(this.getModel().getValue("showorgtype").toString(),name,number,"");
    }

    /**
     * Returns January 1 at 00:00:00.000 in the default time zone of the year text that PeriodUtils
     * gives for the year id. clear() zeroes every other field before the year is set.
     */
    public static Date getYearFirst(Long yearid) {
        int year = Integer.parseInt(PeriodUtils.getYear(yearid.longValue()));
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        return calendar.getTime();
    }
}
