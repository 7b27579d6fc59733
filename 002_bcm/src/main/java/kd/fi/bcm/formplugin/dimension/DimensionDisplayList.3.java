package kd.fi.bcm.formplugin.dimension;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.export.strategy.DimensionMemberExportStrategy;
import kd.fi.bcm.business.export.strategy.ExportExecuteStrategyContext;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.business.serviceHelper.CslSchemeServiceHelper;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener{
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);
    /**
     * Close-callback key given to the sharing form opened by addShare.
     */
    protected static String dimenRefreshKey = "research";
    /**
     * Page cache key holding the selected dimension id.
     */
    protected static String dimensionCacheKey = "select";
    /**
     * Page cache key holding the member entity id; refresh does nothing while it is empty.
     */
    protected static String memberformCacheKey = "memberformCache";

    private void exportData(String entityName, String focusNodeId) {
        String entityNameImp;
        if ("bcm_structofextend".equals(entityName)) {
            entityNameImp = "bcm_extmemberimp";
        } else {
            // Import entity is derived from the tree entity by replacing every "tree", e.g.
            // "bcm_entitymembertree" becomes "bcm_entitymemberimp".
            entityNameImp = entityName.replace("tree", "imp");
        }
        boolean isINCOMBol = "bcm_icmembertree".equals(entityName);
        // For the intercompany tree outside EPM and CM, templates are looked up under the tree
        // entity itself.
        if(!isEPM() && !isCM() && isINCOMBol){
            entityNameImp=entityName;
        }
        // The intercompany tree takes its selection from the bill list, all others from the tree
        // entry grid.
        List<Long> selectTreeNode = getSelectTreeNodeID(isINCOMBol);
        int entryRowCount = this.getModel().getEntryRowCount("treeentryentity");
        int size = selectTreeNode.size();
        long modelId = this.getModelId();
        QFBuilder qb = new QFBuilder("bizobject.number", "=", entityNameImp);
        // Templates typed IMPT and templates with no type both qualify.
        qb.add(new QFilter("templatetype", "=", "IMPT").or(new QFilter("templatetype", "is null", null)));
        if ("bcm_entitymembertree".equals(entityName) && isRPT()) {
            // In RPT the entity export is narrowed to the one named entity template.
            qb.add(new QFilter("number", "=", "bcm_entitymemberimp_IMPT_RPT"));
        }
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate",  qb.toArray(), "", -1);
        if (pkIds.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先预制导入模板。", "DimensionDisplayList_36", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String schemeId = null;
        if (entityName.equals("bcm_entitymembertree")) {
            if (isCM()) {
                TreeView treeView = (TreeView) this.getControl("cslschemetree");
                schemeId = treeView.getTreeState().getFocusNodeId();
                // In CM the entity export needs a focused view or category node; without one it
                // stops with a tip.
                if(Objects.isNull(schemeId)){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择组织视图或分类", "DimensionDisplayList_37", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            } else if (isRPT()) {
                schemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(modelId));
            }
        }
        // With several matching templates the user picks one in a modal form; with exactly one,
        // the export runs directly with it.
        if (pkIds.size() > 1) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_selectexporttemplate");
            showParameter.setCustomParam("TemplateType", "IMPT");
            showParameter.setCustomParam("billFormId", entityNameImp);
            showParameter.setCustomParam("modelId", modelId);
            showParameter.setCustomParam("schemeId", schemeId);
            if(isINCOMBol) {
                showParameter.setCustomParam("selectData", selectTreeNode);
            }else if(size > 0 && size < entryRowCount) {
                showParameter.setCustomParam("selectData", selectTreeNode);
            }
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        } else {
            try {
                FormView formView = (FormView) this.getView();
                String routeAppId = formView.getFormShowParameter().getServiceAppId();
                Map<String, Object> outputParams = new HashMap<>();
                outputParams.put("modelId", modelId);
                outputParams.put("userDimId", focusNodeId);
                outputParams.put("schemeId", schemeId);
                if(isINCOMBol) {
                    outputParams.put("selectData", selectTreeNode);
                }else if(size > 0 && size < entryRowCount) {
                    outputParams.put("selectData" , selectTreeNode);
                }
                ExportExecuteStrategyContext exportExecuteStrategyContext= new ExportExecuteStrategyContext();
                exportExecuteStrategyContext.setExport(new DimensionMemberExportStrategy());
                // Only one template matched in this branch, so the first key is the one used.
                String url = exportExecuteStrategyContext.export(routeAppId, (Long) pkIds.get(0), entityNameImp, entityName, outputParams);
                // The download action is added only when the export returned a URL.
                if (StringUtils.isNotEmpty(url)) {
                    this.getClientViewProxy().addAction("download", url);
                }
                DynamicObjectCollection datas = this.getModel().getEntryEntity("treeentryentity");
                // The export is logged only when the tree entry grid has rows.
                if (datas != null && !datas.isEmpty()) {
                    OperationLogUtil.writeOperationLog(this.getView(), ResManager.loadKDString("导出", "DimensionDisplayList_38", "fi-bcm-formplugin", new Object[0]), ResManager.loadKDString("导出成功", "DimensionDisplayList_39", "fi-bcm-formplugin", new Object[0]), this.getModelId());
                }
            } catch (IOException e) {
                // The IO failure from the export is rethrown as a business exception.
                throw new KDBizException(e, new ErrorCode("", ""), new Object[0]);
            }
        }
    }

    //获取所选中的树节点(多选）的id
    private List<Long> getSelectTreeNodeID(boolean bol){
        List<Long> dynamicIds = new ArrayList<>(16);
        if(bol){
            BillList billlistap = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            for (Object o : primaryKeyValues){
                dynamicIds.add(LongUtil.toLong(o));
            }
        }else{
            TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl("treeentryentity");
            int[] selectRows = treeEntryGrid.getSelectRows();
            if (selectRows.length > 0) {
                for (int i : selectRows) {
                    DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("treeentryentity", i);
                    long id = entryRowEntity.getLong("id");
                    dynamicIds.add(id);
                }
            }
        }
        return dynamicIds;
    }

    //判断是否为公司内部往来
    private boolean checkICOEntity(){
        TreeView treeleft = (TreeView)this.getControl("treeleft");
        String focusId = treeleft.getTreeState().getFocusNodeId();
        if(StringUtils.isEmpty(focusId)){
            return false;
        }
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("id","=",Long.valueOf(focusId)));
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_icmembertree", "number", qfBuilder.toArray());
        String number = dy.getString("number");
        if("ICOEntity".equals(number)){
            return true;
        }
        return false;
    }

    private void baritemrefresh() {
        // The search cache is cleared before the early return, so it is reset even when no member
        // form is cached.
        this.DeleteSearchCache();
        String memberId = this.getPageCache().get(memberformCacheKey);
        if (StringUtils.isEmpty(memberId)) {
            return;
        }
        // Clears the cut markers so a refresh drops any pending cut.
        this.getPageCache().put("cutmember", null);
        this.getPageCache().put("allcutmember", null);
        this.getView().setEnable(Boolean.valueOf(true), new String[]{"baritemdel"});
        ThreadCache.put("isRefresh", true);
        // In the table view the list is rebuilt and the structural buttons, including delete, stay
        // disabled.
        if (!"show_table".equals(this.getPageCache().get("pageItem"))) {
            this.refreshMembers();
        } else {
            this.buildMemberList();
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"baritemaddsub", "baritemaddlevel", "baritemaddshare", "baritemaddscheme", "baritemmove", "baritemap", "baritemdel"});
        }

    }

    private void definedproperty() {
        String dimensionID = (String)this.getPageCache().get(dimensionCacheKey);
        String modelid = (String)this.getPageCache().get("KEY_MODEL_ID");
        String selectFields = "name";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = new QFilter[]{fdimenId};
        DynamicObject dcs = BusinessDataServiceHelper.loadSingle("bcm_dimension", selectFields, filters);
        // The edit form opens only when the cached dimension id resolves to a dimension.
        if (dcs != null) {
            log.info("name value = " + dcs.getLocaleString("name").getLocaleValue());
            String dimensionName = dcs.getString("name");
            log.info("dimensionName value = " + dimensionName);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_definedpropertyedit");
            showParameter.setCustomParam("dimensionName", dimensionName);
            showParameter.setCustomParam("dimensionID", dimensionID);
            showParameter.setCustomParam("KEY_MODEL_ID", modelid);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(String.format(ResManager.loadKDString("自定义属性-%s", "DimensionDisplayList_42", "fi-bcm-formplugin", new Object[0]), dimensionName));
            this.getView().showForm(showParameter);
        }

    }

    private void addShare() {
        if (this.checkIsRate()) {
            this.getView().showTipNotification(ResManager.loadKDString("汇率组织视图不可新增成员。", "DimensionDisplayList_43", "fi-bcm-formplugin", new Object[0]));
        }else{
            String dimensionID = (String)this.getPageCache().get(dimensionCacheKey);
            String modelkey = (String)this.getPageCache().get("KEY_MODEL_ID");
            String menberentityid= (String)this.getPageCache().get(memberformCacheKey);
            String selectFields = "name,number";
            QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
            QFilter[] filters = new QFilter[]{fdimenId};
            DynamicObjectCollection dcs = QueryServiceHelper.query( "bcm_dimension", selectFields, filters);
            if (dcs != null && !dcs.isEmpty()) {
                String dimensionNumber = ((DynamicObject)dcs.get(0)).getString("number");
                String dimensionName = ((DynamicObject)dcs.get(0)).getString("name");
                // These dimensions cannot receive members through sharing; the tip below is shown
                // instead.
                if (!"Process".equals(dimensionNumber) && !"Currency".equals(dimensionNumber) && !"InternalCompany".equals(dimensionNumber) && !"Scenario".equals(dimensionNumber) && !"DataSort".equals(dimensionNumber) && !"DataType".equals(dimensionNumber) && !"Actual".equals(dimensionNumber) && !"MyCompany".equals(dimensionNumber)) {
                    this.DeleteSearchCache();
                    FormShowParameter showParameter = new FormShowParameter();
                    if(dimensionNumber.equals("Entity")){
                        if (isCM()) {
                            String focusNodeId = ((TreeView) this.getControl("cslschemetree")).getTreeState().getFocusNodeId();
                            if(Objects.isNull(focusNodeId)){
                                this.getView().showTipNotification(ResManager.loadKDString("请选择组织视图", "DimensionDisplayList_45", "fi-bcm-formplugin", new Object[0]));
                                return;
                            }
                            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(focusNodeId, "bcm_cslscheme");
                            // Node type 0 is a view category, which cannot take shared members.
                            if(scheme.getInt("nodetype") == 0){
                                this.getView().showTipNotification(ResManager.loadKDString("组织视图分类不能新增共享", "DimensionDisplayList_46", "fi-bcm-formplugin", new Object[0]));
                                return;
                            }
                            showParameter.setCustomParam("cslscheme", focusNodeId);
                        }else if(isRPT()){
                            // RPT has no scheme tree, so the model's default scheme is used.
                            String schemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(modelkey)));
                            showParameter.setCustomParam("cslscheme", schemeId);
                        }
                    }
                    showParameter.setCustomParam("opType", "new");
                    showParameter.setFormId("bcm_sharinglist");
                    showParameter.setCustomParam("dimensionId", dimensionID);
                    showParameter.setCustomParam("KEY_MODEL_ID", modelkey);
                    showParameter.setCustomParam("memberentity", menberentityid);
                    showParameter.setCustomParam("dimensionname", dimensionName);
                    showParameter.setCustomParam("dimensionnumber", dimensionNumber);
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    // The close callback carries the refresh key so the list can react when the
                    // sharing form closes.
                    CloseCallBack closeCallBack = new CloseCallBack(this, dimenRefreshKey);
                    showParameter.setCloseCallBack(closeCallBack);
                    this.getView().showForm(showParameter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前维度不可通过新增共享方式创建新成员。", "DimensionDisplayList_44", "fi-bcm-formplugin", new Object[0]));
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    private void downAndUpMember(String key) {
        String dimensionNumber = (String)this.getPageCache().get("dimensionnumber");
        // Intercompany members are never moved.
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimensionNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("往来组织成员不支持上下移动。", "DimensionDisplayList_47", "fi-bcm-formplugin", new Object[0]));
        } else {
            DynamicObject dot = this.getSelectMember();
            if (dot == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
            } else {
                // Adjustment periods keep their position; only periods found by number are
                // checked.
                if (DimTypesEnum.PERIOD.getNumber().equals(dimensionNumber)) {
                    String modelNumber = MemberReader.findModelNumberById(this.getModelId());
                    Optional<IDNumberTreeNode> period = PeriodUtils.getNodeByNumber(modelNumber, dot.getString("number"));
                    if (period.isPresent() && (Boolean)(((IDNumberTreeNode)period.get()).getProperty("isadjust"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("调整期不支持上下移动。", "DimensionDisplayList_202", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                }

                // Any message from the move check blocks the move and is shown as is.
                String message = this.checkMove(dot.getString("id"));
                if (!StringUtils.isEmpty(message)) {
                    this.getView().showTipNotification(message);
                } else {
                    // The search cache is cleared before the move so the refreshed list is not
                    // filtered by a stale search.
                    this.DeleteSearchCache();
                    DimNodeType nodeType = this.getCurrentRowNodeType();
                    // Virtual shared nodes cannot be moved.
                    if (nodeType == DimNodeType.SHARE_V) {
                        this.getView().showTipNotification(ResManager.loadKDString("不能移动虚节点。", "DimensionDisplayList_48", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }

                    if ("baritemup".equals(key)) {
                        this.moveUpMember(dot.getString("id"));
                    } else if ("baritemdowm".equals(key)) {
                        this.moveDownMember(dot.getString("id"));
                    }

                    this.refreshMembers();
                    DynamicObjectCollection objs = this.getModel().getEntryEntity("treeentryentity");
                    List<String> ids = new ArrayList<>();
                    for (DynamicObject obj : objs) {
                        ids.add(obj.getString("longnumber"));
                    }

                    // Moving changes row positions, so the moved member is found again by its
                    // longnumber after the refresh.
                    int fo = ids.indexOf(dot.getString("longnumber"));
                    TreeEntryGrid tEntry = (TreeEntryGrid) this.getControl("treeentryentity");
                    tEntry.selectRows(fo);
                    String modelNumber = MemberReader.findModelNumberById(this.getModelId());
                    // Cached entries keyed under the model number are dropped here, and other
                    // nodes are told to clear this dimension's member cache.
                    CacheGenFactory.getCommonCache().invalidateStartsWithKey(modelNumber);
                    MQMessagePublisherServiceHelper.publishClearDimMemberCache(modelNumber, dimensionNumber);
                }
            }
        }
}
}
