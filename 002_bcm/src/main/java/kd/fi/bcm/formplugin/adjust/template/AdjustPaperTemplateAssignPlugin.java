/*
 * Lets the user pick adjustment paper templates of one model from a two-category tree and assign
 * organizations, or exception organizations, to them, storing rows in bcm_templateassignrecord.
 * The rows appear in two bill lists, suffix "0" for normal and "1" for exception assignments, and
 * both lists are filtered by the templates chosen in the tree. afterCreateNewData caches the model
 * and scenario ids, builds the tree and sets the list filters. The tree check listener keeps every
 * checked template inside one category, recorded in the page cache. The select buttons open a
 * member picker whose close callback builds and saves records. The delete buttons confirm first
 * and then remove the selected rows. Every change refreshes both lists and clears the assignment
 * cache kept by AdjustTemplateHelper.
 */
package kd.fi.bcm.formplugin.adjust.template;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.Save;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustTemplateHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.IOperationLog;

import org.apache.commons.collections.CollectionUtils;

/**
 * 分录类分配界面
 */
public class AdjustPaperTemplateAssignPlugin  extends AbstractBaseFormPlugin implements IOperationLog {

    /**
     * Key of the template tree control. Its checked and selected node ids drive the list filters
     * and every assign, delete and detail action.
     */
    public final static String ctl_temcatalogtree = "temcatalogtree";

    /**
     * Fixed ids of the two category nodes under root "0". They are stripped from selected ids so
     * that only template ids reach queries.
     */
    private final static String TREE_MERGE_NODE_ID = "1";
    private final static String TREE_ISLEAF_NODE_ID = "2";
    private final static String SELECT_CANCEL_NODE = "selectCancelNode";
    /**
     * Page-cache key holding the Base64-serialized root node built in setLeftTemplateTree.
     */
    private static final String TEMPLATE_TREE_MODEL_CACHE = "templateTreeModelCache";
    /**
     * Page-cache key holding the category id ("1" or "2") of the currently checked templates. It
     * blocks mixing categories and, when "1", restricts the org picker.
     */
    public static final String TREE_TEMPLATE_TYPE_CACHE = "treeTemplateType";
    /**
     * Base key of the two bill lists. Appending suffix(false) gives the normal-assignment list
     * "billlistap0", and suffix(true) gives the exception list "billlistap1".
     */
    private static final String CTL_BILLLISTAP = "billlistap";

    /**
     * Localized operation name for assigning, with the exception variant when isexcept is true. It
     * is used as the log operation name and inside messages.
     */
    private static String getOperationSend(boolean isexcept){
        return isexcept? ResManager.loadKDString("分配例外组织", "AdjustPaperTemplateAssignPlugin_0", "fi-bcm-formplugin", new Object[0]):
                    ResManager.loadKDString("分配组织", "AdjustPaperTemplateAssignPlugin_1", "fi-bcm-formplugin", new Object[0]);
    }
    /**
     * Localized operation name for removing assignments, with the exception variant when isexcept
     * is true. It is used in the delete log and in the completion message.
     */
    private static String getOperationBackSend(boolean isexcept){
        return isexcept? ResManager.loadKDString("删除例外组织", "AdjustPaperTemplateAssignPlugin_2", "fi-bcm-formplugin", new Object[0]):
                ResManager.loadKDString("删除分配组织", "AdjustPaperTemplateAssignPlugin_3", "fi-bcm-formplugin", new Object[0]);
    }
    /**
     * Tip text shown when a check would span both categories, or when the root node itself is
     * checked.
     */
    private static String getOperationTreeTypeSend(){
        return ResManager.loadKDString("不可跨分类选择模板。", "AdjustPaperTemplateAssignPlugin_4", "fi-bcm-formplugin", new Object[0]);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Registers all control listeners here, so button clicks, toolbar items, tree checks and
        // list events of both lists reach this plugin.
        addListeners();
    }

    private void addListeners(){
        // Button clicks arrive in click(). Toolbar item clicks arrive in itemClick(), which is
        // where the detail action is dispatched.
        addClickListeners("btn_selectentity","btn_delentity","btn_detail","btn_selectexceptentity","btn_delexceptentity","btn_exceptdetail");
        addItemClickListeners("toolbarap");

        TreeView tree = this.getControl(ctl_temcatalogtree);
        // Enforces that all checked templates belong to one category node. It keeps the cached
        // category and the saved check state in step with the tree.
        tree.addTreeNodeCheckListener(evt ->{
            // Checking root "0" would cover both categories, so the check is undone, the last
            // cached check state is re-applied, and a tip is shown.
            if("0".equals(evt.getNodeId())) {
                tree.uncheckNode("0");
                repairByHistoryTreeNode();
                getView().showTipNotification(getOperationTreeTypeSend());
                return;
            }
            // On uncheck, once nothing remains checked the category lock is dropped, so the other
            // category can be chosen next. The new check state is then saved and the lists are
            // refreshed.
            if (!evt.getChecked()) { //取消选中
                // 缓存选中的数据
                if(CollectionUtils.isEmpty(tree.getTreeState().getCheckedNodeIds())){
                    getPageCache().remove(TREE_TEMPLATE_TYPE_CACHE);
                }
                cacheCheckTreeNode();
                refreshAllBillList();
            } else {
                // 以当前节点为主挂的树，不可勾选其他不同父节点勾选，如挂载在“调整类分录模板”，不可勾选“抵销类分录模板”
                String type =String.valueOf("0".equals(evt.getParentNodeId())? evt.getNodeId(): evt.getParentNodeId());
                 String templdatetype=  getPageCache().get(TREE_TEMPLATE_TYPE_CACHE);
                // A non-empty cached category that differs from this one rejects the check.
                // Otherwise, whether the cache is empty or holds the same category, the type is
                // stored and the lists are refreshed.
                if(!type.equals(templdatetype) && !StringUtils.isEmpty(templdatetype)){
                    tree.uncheckNode(evt.getNodeId().toString());
                    evt.setCancel(true);
                    // 跳出提示
                    getView().showTipNotification(getOperationTreeTypeSend());
                }else {
                    getPageCache().put(TREE_TEMPLATE_TYPE_CACHE, type);
                    refreshAllBillList();
                    cacheCheckTreeNode();
                }
            }
        });

        // Both lists get the template filter listener. Only the normal list (isExcept false) also
        // gets the column-order listener.
        setBillistrapListener(true);
        setBillistrapListener(false);
    }
    private void setBillistrapListener(boolean isExcept){
        BillList billList = (BillList)getView().getControl(CTL_BILLLISTAP+suffix(isExcept));
        // On every list query, adds an "in" filter on the template column built from the chosen
        // tree templates. With no template chosen it adds "1 != 1", which matches no row, so the
        // list shows nothing instead of every record.
        billList.addSetFilterListener(evt -> {
            List<QFilter> filters = evt.getQFilters();
            QFilter filter1 = getTemQueryFilter("template");
            if(filter1 == null){
                filters.add(new QFilter("1","!=",1));
            }else {
                filters.add(filter1);
            }
        });
        // 视图为20时调整列顺序
        if (!isExcept) {
            // When viewcombo is "20" as the columns are created, swaps columns 0↔3 and 2↔4.
            // propertyChanged applies the same swaps on later view changes.
            billList.addCreateListColumnsListener(listener -> {
                List<IListColumn> listCol = listener.getListColumns();
                String viewid = (String) getModel().getValue("viewcombo");
                if(!viewid.equals("10") && viewid.equals("20")) {
                    Collections.swap(listCol, 0, 3);
                    Collections.swap(listCol, 2, 4);
                }
            });
        }
    }

    /**
     * 缓存勾选树节点
     */
    private void cacheCheckTreeNode(){
        // Saves the tree's checked nodes, as maps with id, parentid and text, Base64-serialized
        // under "selectNodeIds". repairByHistoryTreeNode re-checks them after the root is checked.
        TreeView tree = this.getControl(ctl_temcatalogtree);
        List<Map<String,Object>> checkedNodes = tree.getTreeState().getCheckedNodes();
        String nodesJson = SerializationUtils. serializeToBase64(checkedNodes);
        getPageCache().put("selectNodeIds",nodesJson);
    }

    /**
     * 恢复勾选树节点
     */
    private List<String> repairByHistoryTreeNode(){
        // Restores the check state saved by cacheCheckTreeNode and does nothing when none was
        // cached. Each map is rebuilt into a TreeNode from parentid, id and text. The method
        // returns null in every case.
        String selectNodeIds = getPageCache().get("selectNodeIds");
        if(!StringUtils.isEmpty(selectNodeIds)){
            List<Map<String,Object>> nodes = (List<Map<String,Object>>) SerializationUtils.deSerializeFromBase64(selectNodeIds);
            TreeView tree = this.getControl(ctl_temcatalogtree);
            List<TreeNode> collect = nodes.stream().map(e -> new TreeNode(e.get("parentid").toString(), e.get("id").toString(),e.get("text").toString())).collect(Collectors.toList());
            tree.checkNodes(collect);
        }
        return null;
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (callBackId.contains("delete_comfirm")) {
            // The callback id is "delete_comfirm&0" or "delete_comfirm&1". The part after '&'
            // picks the list key and sets the exception flag.
            String suffix = callBackId.split("&")[1];
            boolean isExcept = "1".equals(suffix);
            if(messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)){
                BillList  billlist = this.getControl(CTL_BILLLISTAP+suffix);
                ListSelectedRowCollection listrows= billlist.getSelectedRows();
                // Reads template number and name of the selected rows before deleting, so
                // backSendLog can still name them once the rows are gone.
                String selectFields ="id,template,template.id,template.number,template.name,template.group,entity,range,propertyvalue";
                Object[] rows = listrows.getPrimaryKeyValues();
                QFilter filter = new QFilter("id","in",rows);
                DynamicObjectCollection onedoc = QueryServiceHelper.query(this.getAssignRecordEntityName(), selectFields, new QFilter[]{filter});
                if(!CollectionUtils.isEmpty(onedoc)){
                    // Deletion and the success log run in one required transaction. On any failure
                    // a FAIL log is written, the transaction is marked for rollback and the
                    // exception is rethrown, so the lists are not refreshed.
                    try (TXHandle tx = TX.beginRequired()) {
                        try {
                            DeleteServiceHelper.delete(getAssignRecordEntityName(),new QFilter[]{new QFilter("id", "in", rows)});
                            // 批量写日志
                            backSendLog(onedoc, ResultStatusEnum.SUCCESS.getName(),isExcept);
                        } catch (KDBizException e) {
                            backSendLog(onedoc, ResultStatusEnum.FAIL.getName(),isExcept);
                            tx.markRollback();
                            throw e;
                        } catch (Throwable e) {
                            backSendLog(onedoc, ResultStatusEnum.FAIL.getName(),isExcept);
                            tx.markRollback();
                            throw e;
                        }
                    }
                }
                // Refreshes both lists and clears the cached assignments for this model, scenario
                // and exception flag, so later reads see the removal.
                refreshAllBillList();
                AdjustTemplateHelper.clearAssignTemplateCache(this.getModelId(), this.getScenarioId(), isExcept);
                getView().showSuccessNotification(ResManager.loadKDString("%s完成。", "AdjustPaperTemplateAssignPlugin_5", "fi-bcm-formplugin", new Object[]{getOperationBackSend(isExcept)}));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // Lower-cases the key with Locale.ENGLISH, so matching does not depend on the default
        // locale; under Turkish rules, for example, 'I' would not become 'i'.
        switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
            case "btn_selectentity":
                this.actionSelectOrg(false);
                break;
            case "btn_selectexceptentity":
                this.actionSelectOrg(true);
                break;
            case "btn_delentity":
                this.actionDeleteOrg(false);
                break;
            case "btn_delexceptentity":
                this.actionDeleteOrg(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The detail view is opened only from the toolbar item "btn_detail".
        if ("btn_detail".equals(key)) {
            actionViewDetail();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Each viewcombo change swaps the same column pairs on the shown columns. The swaps undo
        // themselves: columns A,B,C,D,E become D,B,E,A,C, and a second change restores A,B,C,D,E.
        if("viewcombo".equals(key)){
            BillList billlist = this.getControl(CTL_BILLLISTAP+suffix(false));
            List<IListColumn> listCol = billlist.getShowListColumns();
            Collections.swap(listCol,0,3);
            Collections.swap(listCol,2,4);
            billlist.refresh();
            billlist.clearSelection();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Copies the model, scenario and focus ids from the show parameters into the page cache,
        // where getModelId and getScenarioId-based calls later read them. Then it builds the tree,
        // sets both list filters and refreshes the lists.
        super.afterCreateNewData(e);
        String modelid = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        this.getPageCache().put("KEY_MODEL_ID", modelid);
        String sceneId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_SCENARIO_ID");
        this.getPageCache().put("KEY_SCENARIO_ID", sceneId);
        String foucusId = (String) this.getView().getFormShowParameter().getCustomParam("focusnodeid");
        this.getPageCache().put("focusnodeid", foucusId);
        Long modelId = LongUtil.toLong(modelid);
        setLeftTemplateTree(Long.valueOf(modelid));
        setBillistrapFilter(modelId,true);
        setBillistrapFilter(modelId,false);
        refreshAllBillList();

    }
    /**
     * Gives one list a filter parameter made from the model id and the isexcept value equal to
     * that list's suffix.
     */
    private void setBillistrapFilter(Long modelid, boolean isExcept) {
        FilterParameter fp = new FilterParameter();
        QFilter filter = new QFilter("model", "=", modelid);
        fp.setFilter(filter);
        fp.setFilter(new QFilter("isexcept","=", suffix(isExcept)));
        BillList billList = (BillList) this.getView().getControl(CTL_BILLLISTAP + suffix(isExcept));
        billList.setFilterParameter(fp);
    }
    /**
     * Queries the model's assignment records matching qFilter, the chosen templates and the
     * template permission filter, sorted by template with no row limit (-1). When no template is
     * chosen, a "1 = 0" condition is set as well.
     */
    private DynamicObjectCollection queryPaperTemplateAssignList(QFilter qFilter) {

        String modelid = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        QFilter filter = new QFilter("model", "=", LongUtil.toLong(modelid));
        FilterParameter fp = new FilterParameter();
        fp.setFilter(filter);
        QFilter filter1=null;
        filter1  = getTemQueryFilter("template");
        if (filter1 == null) {
            fp.setFilter(new QFilter("1", "=", 0));
        }
        fp.setFilter(qFilter);
        fp.setFilter(filter1);
        fp.setFilter(getTemplatePermclassQFilter("template.id"));

        List<QFilter> qFilters = fp.getQFilters();
        return QueryServiceHelper.query("bcm_templateassignrecord", "bcm_templateassignrecord",
                "id,template,template.id,template.number,template.name,entity.id,entity.number,entity.name,range,property,propertyvalue,isexcept",
                qFilters.toArray(new QFilter[0]), "template", -1);
    }

    /**
     * For a user whose limited model list lacks this model, loads the bcm_papertemplate permission
     * map for this model and user and excludes the ids listed under key "1". The method returns
     * null when the user has the model or nothing is excluded.
     */
    private QFilter getTemplatePermclassQFilter(String field) {
        boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(this.getModelId());
        if (!modelManage) {
            //根据权限项获取分录模板可以查看的权限范围-不可操作的
            ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_papertemplate", String.valueOf(this.getModelId()), RequestContext.get().getUserId());
            List<Long> noPermIds = map.get("1");
            if (!CollectionUtils.isEmpty(noPermIds)) {
                return new QFilter(field, "not in", noPermIds);
            }
        }
        return null;
    }

    @Override
    public  void closedCallBack(ClosedCallBackEvent e){
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if("ccb_selectmember0".equals(actionId))
            generateAssignRecord(e,false);
        else if("ccb_selectmember1".equals(actionId))
            generateAssignRecord(e,true);
    }

    /**
     * Non-admins keep only picked rows whose mid1 is an entity member they may write, and the
     * names of rejected rows are listed in one tip. Example: rows for members 10 and 20 with write
     * ids {10} keep member 10 and name member 20 in the tip. Admins keep every row.
     */
    private List<DynamicObject> filterNoPermOrg(DynamicObjectCollection orgList) {
        boolean modelManage = MemberPermHelper.isModelAdmin(this.getModelId());
        if (!modelManage) {
            // 获取有写权限的组织
            Set<Long> writePermissionIds = MemberPermHelper.getWritePermissionIds("bcm_entitymembertree", MemberReader.getDimensionIdByNum(getModelId(), "Entity"), getModelId());
            List<String> noPermOrgSet = new ArrayList<>();
            List<DynamicObject> newOrgList = new ArrayList<>(12);
            orgList.stream().forEach(e -> {
                if (writePermissionIds.contains(e.getLong("mid1"))) {
                    newOrgList.add(e);
                } else {
                    noPermOrgSet.add(e.getString("mname1"));
                }
            });
            if (!noPermOrgSet.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("分配的组织：%s 无权或只读，不可分配。", "AdjustPaperTemplateAssignPlugin_18", "fi-bcm-formplugin", new Object[]{noPermOrgSet}));
            }
            return newOrgList;
        }
        return orgList.stream().collect(Collectors.toList());
    }

    /**
     * Groups existing records with the given isexcept flag by template id string, so
     * generateAssignRecord can fetch one template's rows directly. Example: r1 and r2 of template
     * 5 and r3 of template 7 give {"5":[r1,r2], "7":[r3]}.
     */
    private Map<String, List<DynamicObject>> getRecentlyAssignList(boolean isExcept) {
        DynamicObjectCollection oldDy = this.queryPaperTemplateAssignList(new QFilter("isexcept", "=", suffix(isExcept)));
        Map<String, List<DynamicObject>> templateAssignMap = new HashMap<>();
        oldDy.forEach(dy -> {
            List<DynamicObject> rows = templateAssignMap.get(dy.getString("template.id"));
            if (CollectionUtils.isEmpty(rows)) {
                rows = new ArrayList<>();
                templateAssignMap.put(dy.getString("template.id"), rows);
            }
            rows.add(dy);
        });
        return templateAssignMap;
    }

    private void generateAssignRecord(ClosedCallBackEvent e,boolean isExcept){
        // A null return means the picker was closed without a result, so nothing is built or
        // saved.
        if (e.getReturnData() != null) {
            // 过滤无权组织
            List<DynamicObject> useOrgList = filterNoPermOrg((DynamicObjectCollection)e.getReturnData());
            // 获取数据库最近的指派记录: 根据模板分组
            Map<String, List<DynamicObject>> recentlyAssignList = getRecentlyAssignList(isExcept);

            //传入多个模板Id的值
            List<String> temlist = getTemSelectedAndResultList();

            if (!CollectionUtils.isEmpty(temlist)) {
                // Reloads the templates by id with the permission filter applied, so ids that no
                // longer exist or are excluded by permission yield no records.
                QFilter qf = new QFilter("id", "in", LongUtil.toLongList(temlist));
                qf.and(getTemplatePermclassQFilter("id"));

                DynamicObject[] templateArrays = BusinessDataServiceHelper.load(getTemplateEntityName(),
                        "id,name,number,bussnesstype", qf.toArray());
                if(templateArrays != null && templateArrays.length > 0) {
                    Long templateId = 0L;

                    List<DynamicObject> rows = null;
                    Long modelId = this.getModelId();
                    Long userId = LongUtil.toLong(RequestContext.get().getUserId());

                    //待保存的数据
                    List<DynamicObject> saveDyList = new ArrayList<>();
                    // Builds one record for each template and organization pair not already
                    // assigned. Example: 2 templates and 3 organizations, one pair already stored,
                    // give 5 new records.
                    for(DynamicObject tem : templateArrays){
                        templateId = tem.getLong("id");
                        rows = recentlyAssignList.get(String.valueOf(templateId));

                        for(DynamicObject org: useOrgList) {
                           if(isexist(org, rows, templateId)) continue;

                           DynamicObject dy = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_templateassignrecord"));
                           dy.set("model", modelId);
                           // A blank or "0" pid1 means the picked member is a plain entity, stored
                           // in entity with property and propertyvalue set to 0. Otherwise it is a
                           // property value: entity 0, property = pid1, propertyvalue = mid1.
                           if (StringUtils.isEmpty(org.getString("pid1").trim()) ||
                                   Objects.equals("0", org.getString("pid1").trim())) {
                               dy.set("entity", org.get("mid1"));
                               dy.set("property", 0);
                               dy.set("propertyvalue", 0);
                           } else {
                               dy.set("entity", 0);
                               dy.set("property", org.get("pid1"));
                               dy.set("propertyvalue", org.get("mid1"));
                           }
                           dy.set("textname", org.get("mname1"));
                           dy.set("template", templateId);
                           // Range is copied from the picker's filltypevalue1, the same field
                           // isexist compares against stored rows.
                           dy.set("range", org.get("filltypevalue1"));
                           dy.set("isexcept", isExcept ? "1" : "0");
                           dy.set("creator", userId);
                           dy.set("createtime", TimeServiceHelper.now());
                           saveDyList.add(dy);
                        }
                    }

                    // Passes the full list, empty or not. saveAssignRecord turns an empty list
                    // into a tip and a log entry.
                    this.saveAssignRecord(saveDyList,isExcept);

                }

            }
        }
    }

    /**
     * With no records, shows "no available records", logs it and saves nothing. Otherwise it saves
     * all records in one required transaction, then shows success, logs, refreshes both lists and
     * clears the assignment cache. On any exception it marks rollback, logs the error text and
     * rethrows.
     */
    private void saveAssignRecord(List<DynamicObject> dys,boolean isExcept){
        if (CollectionUtils.isEmpty(dys)) {
            String msg = ResManager.loadKDString("无可用分配记录。", "AdjustPaperTemplateAssignPlugin_6", "fi-bcm-formplugin", new Object[0]);
            // 弹出提示
            getView().showTipNotification(msg);
            // 写出日志记录
            writeLog(getOperationSend(isExcept), msg);
            return;
        }
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(dys.toArray(new DynamicObject[0]));
                String msg = ResManager.loadKDString("分配成功。", "AdjustPaperTemplateAssignPlugin_7", "fi-bcm-formplugin", new Object[0]);
                // 弹出提示
                getView().showSuccessNotification(msg);
                // 写出日志记录
                this.writeLog(getOperationSend(isExcept),msg);
                refreshAllBillList();
                AdjustTemplateHelper.clearAssignTemplateCache(this.getModelId(), this.getScenarioId(), isExcept);
            }catch (Exception e){
                tx.markRollback();
                String errorText = AdjustmentServiceHelper.toString_Adj(e);
                this.writeLog(getOperationSend(isExcept),String.format(ResManager.loadKDString("分配失败：%s", "AdjustPaperTemplateAssignPlugin_10", "fi-bcm-formplugin", new Object[0]), errorText));
                throw e;
            }
        }
    }
    /**
     * Treats an organization as already assigned when an old row has the same template id and the
     * same range, and either its entity.id or its propertyvalue equals mid1. Example: member 300
     * with range value r is a duplicate for template 5 if a template-5 row has entity 300 and
     * range r. A null or empty list gives false.
     */
    private boolean isexist(DynamicObject selectOrg, List<DynamicObject> oldRows, Long templateId) {
        boolean isexist = false;
        if (CollectionUtils.isEmpty(oldRows))  return false;
        for (DynamicObject row :oldRows) {
            if(templateId.equals(row.get("template.id"))
                    && (selectOrg.getLong("mid1") == row.getLong("entity.id") || selectOrg.get("mid1").equals(row.get("propertyvalue")))
                    && selectOrg.get("filltypevalue1").equals(row.get("range"))){
                isexist = true;
                break;
            }
        }
        return isexist;
    }

    @Override
    public String getBizEntityNumber() {
        // Uses the form's entity name as the business entity of operation logs.
        return this.getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    public void writeLog(AfterDoOperationEventArgs evt, String opName, String operationStatus) {

        // Expects a Save operation with at least one successful id. It takes the first id, looks
        // up its name in that entity and logs it with the bill number stored under that id.
        Save source = (Save)evt.getSource();
        String entityId = source.getEntityId();
        Long id = (Long)evt.getOperationResult().getSuccessPkIds().get(0);
        QFilter qf = new QFilter("id", "=", id);
        DynamicObject dy =QueryServiceHelper.queryOne(entityId, "name", new QFilter[]{qf});

        writeOperationLog(opName, evt.getOperationResult().getBillNos().get(String.valueOf(id)), dy.getString("name"), operationStatus);
    }
    @Override
    public void writeLog(String opName, String opDescriotion) {
        // Builds the log with the model id parsed from the show parameter, so a missing or
        // non-numeric KEY_MODEL_ID makes Long.parseLong throw.
        String modelid = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, Long.valueOf(Long.parseLong(modelid)),
                this.getBizEntityNumber());
        logService.addLog(logInfo);
    }

    @Override
    public void writeSuccessLog(String opName, String objNumber) {
        // Logs a description shaped like "编号 T01，<op>成功", where T01 stands for objNumber.
        this.writeLog(opName, String.format("%1$s %2$s，%3$s%4$s", ResManager.loadKDString("编号", "AdjustPaperTemplateAssignPlugin_8", "fi-bcm-formplugin", new Object[0]), objNumber, opName,
                ResManager.loadKDString("成功", "AdjustPaperTemplateAssignPlugin_9", "fi-bcm-formplugin", new Object[0])));
    }

    public void writeFailLog(String opName, String objNumber) {
        // Same description shape as writeSuccessLog, but ending in the failure text "失败".
        this.writeLog(opName, String.format("%1$s %2$s，%3$s%4$s", ResManager.loadKDString("编号", "AdjustPaperTemplateAssignPlugin_8", "fi-bcm-formplugin", new Object[0]), objNumber, opName,
                ResManager.loadKDString("失败", "AdjustPaperTemplateAssignPlugin_11", "fi-bcm-formplugin", new Object[0])));
    }
    @Override
    public void writeLogWithEntityNumber(String entityNumber, String opName, String opDescriotion) {
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, Long.valueOf(Long.parseLong(modelId)),
                entityNumber);
        logService.addLog(logInfo);
    }

    @Override
    public void writeOperationLog(String opName, String objNumber, String objName, String result) {
        // Description is "number name,op" followed by result, which is passed as the text to
        // ResManager.loadKDString with an empty resource id.
        this.writeLog(opName, objNumber + " " + objName + "," + opName
                + ResManager.loadKDString(result, "", "fi-bcm-formplugin", new Object[0]));
    }
    @Override
    public void writeOperationLog(String opName, String result) {
        this.writeLog(opName, opName + ResManager.loadKDString(result, "", "fi-bcm-formplugin", new Object[0]));
    }
    @Override
    public void writeSuccessLogWithEntityNumber(String entityNumber, String opName, String objNumber) {
        // Like writeSuccessLog, with an extra comma after the operation name, and filed under the
        // given entity number.
        this.writeLogWithEntityNumber(entityNumber, opName, String.format("%1$s %2$s，%3$s,%4$s",  ResManager.loadKDString("编号", "AdjustPaperTemplateAssignPlugin_8", "fi-bcm-formplugin", new Object[0]), objNumber, opName,
                ResManager.loadKDString("成功", "AdjustPaperTemplateAssignPlugin_9", "fi-bcm-formplugin", new Object[0])));
    }

    private void backSendLog(DynamicObjectCollection doc,String status,boolean isExcept){
        // Joins the template names and numbers of all deleted rows without separators into a
        // single log entry. Example: numbers T01 and T02 give "T01T02".
        StringBuilder namesb = new StringBuilder();
        StringBuilder numbersb = new StringBuilder();
        for(DynamicObject dy : doc){
                namesb.append(dy.getString("template.name"));
                numbersb.append(dy.getString("template.number"));
        }
        this.writeOperationLog(getOperationBackSend(isExcept), numbersb.toString(), namesb.toString(),status);
    }
    private void refreshAllBillList() {
        // Refreshes the exception list first, then the normal list, and clears each list's
        // selection.
        refreshBillList(true);
        refreshBillList(false);
    }
    private void refreshBillList(boolean isExcept) {
        BillList billlist = this.getControl(CTL_BILLLISTAP + (isExcept ? "1" : "0"));
        billlist.refresh();
        billlist.clearSelection();
    }
    /**
     * 添加模板查询过滤条件
     */
    private QFilter getTemQueryFilter(String columnname){
        // Returns an "in" filter on the given column over the chosen template ids, or null when
        // none is chosen. Reading the ids also consumes the "templeteids" cache entry.
        List<String> rows = getTemSelectedAndResultList();
        QFilter filter = null;
        if(rows.size() > 0)
            filter = new QFilter(columnname,"in", LongUtil.toLongList(rows).toArray());
        return filter;
    }
    private List<String> getTemSelectedAndResultList(){
        TreeView tree = this.getControl(ctl_temcatalogtree);
        // Uses the tree's selected node ids and falls back to the "templeteids" JSON list in the
        // page cache. That entry is removed after reading, so the fallback applies only once.
        // Category ids "1" and "2" are dropped.
        List<String> tids = tree.getTreeState().getSelectedNodeId();
        if(tids.isEmpty()) {
            String cache = getPageCache().get("templeteids");
            tids = StringUtils.isNotEmpty(cache) ? SerializationUtils.fromJsonString(cache, List.class) : new ArrayList<>(10);
            getPageCache().remove("templeteids");
        }
        tids.remove(TREE_MERGE_NODE_ID);
        tids.remove(TREE_ISLEAF_NODE_ID);
        return tids;
    }
	@Override
    public long getModelId() {
        // Parses the model id cached by afterCreateNewData, not the show parameter.
        return ConvertUtil.convertStrToLong(this.getPageCache().get("KEY_MODEL_ID"));
    }

    /**
     * Requires at least one real template to be selected, excluding root and category ids. It then
     * counts how many of them still exist. Example: 3 selected and 2 found shows the re-enter tip,
     * yet it still returns true, so the action goes on.
     */
    private boolean checkLeftTreeNode(){
        TreeView tree = this.getControl(ctl_temcatalogtree);
        List<String> tids = tree.getTreeState().getSelectedNodeId();
        tids.remove("0"); //left root node
        tids.remove(TREE_MERGE_NODE_ID);
        tids.remove(TREE_ISLEAF_NODE_ID);
        if(tids.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择左树模板。", "AdjustPaperTemplateAssignPlugin_20", "fi-bcm-formplugin", new Object[0]));
            return false;
        }

        QFilter qf = new QFilter("id", "in", LongUtil.toLongList(tids));
        int count;
        // The DataSet is closed by try-with-resources right after counting.
        try (DataSet ds = QueryServiceHelper.queryDataSet(getTemplateEntityName(), getTemplateEntityName(), "id", qf.toArray(), null)) {
            count = ds.count("id", false);
        }
        if( count < tids.size()){
            this.getView().showTipNotification(ResManager.loadKDString("选择左树模板数据存在删除的，请重进入分配界面。", "AdjustPaperTemplateAssignPlugin_19", "fi-bcm-formplugin", new Object[0]));
        }
        return true;
    }
    private void actionSelectOrg(boolean isExcept) {
        if(!this.checkLeftTreeNode())  return;
        final FormShowParameter formShowParameter = new FormShowParameter();
        // Opens the multi-member picker modally with dimension "1". When the cached category is
        // "1", it also passes setRange10_110 and a customFilter that excludes leaf members.
        formShowParameter.setFormId("bcm_mulmemberf7base_dis");//  成员F7
        formShowParameter.setCustomParam("dimension", "1");
        if("1".equals(this.getPageCache().get(TREE_TEMPLATE_TYPE_CACHE))){
            formShowParameter.setCustomParam("setRange10_110", "1");
            formShowParameter.setCustomParam("customFilter", new QFilter("isleaf", "!=", true).toSerializedString());
        }
        formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织", "AdjustPaperTemplateAssignPlugin_12", "fi-bcm-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id ends in the list suffix, so closedCallBack knows whether to build normal
        // or exception records.
        final CloseCallBack closeCallBack = new CloseCallBack(this, "ccb_selectmember"+suffix(isExcept));
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }
    private String suffix(boolean isExcept){
        return isExcept? "1" : "0";
    }

    private void actionDeleteOrg(boolean isExcept){
        // Needs a chosen template and at least one selected row in the matching list. It then asks
        // for confirmation, and the callback id carries the exception flag to confirmCallBack.
        if(!this.checkLeftTreeNode())  return;
        BillList billlist = this.getControl(CTL_BILLLISTAP+suffix(isExcept));
        ListSelectedRowCollection list = billlist.getSelectedRows();
        if (list.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要移除记录的数据行。", "AdjustPaperTemplateAssignPlugin_13", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("已分配，确认是否删除？", "AdjustPaperTemplateAssignPlugin_14", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("delete_comfirm&"+suffix(isExcept), this));
    }

    private Set<SimpleItem> getOrgs(DynamicObject org) {
        // Expands one assignment row into its member items through MembRangeItem. A nonzero
        // propertyvalue.id marks a custom property member; otherwise entity.id and entity.number
        // are used. A null row gives an empty set.
        Set<SimpleItem> orgIds = new HashSet<>(16);
        if (org == null) {
            return orgIds;
        }
        boolean isCustom;
        long mId;
        String mnumber;
        if (org.getLong("propertyvalue.id") != 0) {
            isCustom = true;
            mId = org.getLong("propertyvalue.id");
            mnumber = org.getString("propertyvalue.number");
        } else {
            isCustom = false;
            mId = org.getLong("entity.id");
            mnumber = org.getString("entity.number");
        }
        RangeEnum range = RangeEnum.getRangeByVal(org.getInt("range"));
        new MembRangeItem("bcm_entitymembertree", mId, mnumber, range, isCustom, getModelId())
                .matchItems(orgIds::add);

        return orgIds;
    }
    private Set<SimpleItem> getOriginOrgs(DynamicObject org) {
        // Like getOrgs, but takes the member id from oid and the range from rangevalue, always as
        // a non-custom member with no number. A null row gives an empty set.
        Set<SimpleItem> orgIds = new HashSet<>(16);
        if (org == null) {
            return orgIds;
        }

        new MembRangeItem("bcm_entitymembertree", org.getLong("oid"), null, RangeEnum.getRangeByVal(org.getInt("rangevalue")), false, getModelId())
                .matchItems(orgIds::add);

        return orgIds;
    }

    private void actionViewDetail() {
        // Works on the normal list only. It passes the selected row ids, or every row of the
        // current list when none is selected, as JSON together with the cached model id to a modal
        // detail form.
        if(!this.checkLeftTreeNode())  return;
        BillList billlist = this.getControl(CTL_BILLLISTAP+suffix(false));
        FormShowParameter param = new FormShowParameter();
        param.setFormId(this.getTemplateAssignDetailEntityName());
        param.setCaption(ResManager.loadKDString("模板分配详情", "AdjustPaperTemplateAssignPlugin_15", "fi-bcm-formplugin", new Object[0]));
        Object[] ids = null;
        if (billlist.getSelectedRows() != null && billlist.getSelectedRows().getPrimaryKeyValues().length < 1) {
            ids = billlist.getCurrentListAllRowCollection().getPrimaryKeyValues();
        } else {
            ids = billlist.getSelectedRows().getPrimaryKeyValues();
        }
        param.setCustomParam("ids", SerializationUtils.toJsonString(ids));
        param.setCustomParam("modelid", this.getPageCache().get("KEY_MODEL_ID"));

        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }

    private void setLeftTemplateTree(Long modelid) {

        DynamicObjectCollection temlist = getTemplateColls(modelid);

       //按业务类型把模板挂到抵销类或调整类节点下
        TreeNode rootNode = new TreeNode("", "0", TemplateCatalogEnum.PRTADJUST.getLocaleName());
        TreeNode mergeNode = new TreeNode(rootNode.getId(), TREE_MERGE_NODE_ID, ResManager.loadKDString("抵销类分录模板", "AdjustPaperTemplateAssignPlugin_16", "fi-bcm-formplugin", new Object[0]));
        mergeNode.setIsOpened(true);
        TreeNode isleafNode = new TreeNode(rootNode.getId(), TREE_ISLEAF_NODE_ID, ResManager.loadKDString("调整类分录模板", "AdjustPaperTemplateAssignPlugin_17", "fi-bcm-formplugin", new Object[0]));
        isleafNode.setIsOpened(true);
        rootNode.addChildren(Arrays.asList(mergeNode, isleafNode));

        String processNumber =null;

        for(DynamicObject e : temlist) {
            // Templates with an empty bussnesstype are skipped and never appear in the tree.
            if(StringUtils.isEmpty(e.getString("bussnesstype"))){ continue;}
            processNumber = BusinessTypeEnum.searchByName(e.getString("bussnesstype")).getProcessNumber();
            // Business types whose process number is DEJE, DADJ or a relation process go under
            // node "1". All others go under node "2". Node text is "number  name".
            if("DEJE".equals(processNumber)
                    || "DADJ".equals(processNumber)
                    || OrgRelaProcessMembPool.isRelaProcess(processNumber)) {
                mergeNode.addChild(new TreeNode(mergeNode.getId(), e.getString("id"), e.getString("number")+"  "+ e.getString("name")));
            } else {
                isleafNode.addChild(new TreeNode(isleafNode.getId(), e.getString("id"), e.getString("number")+"  "+ e.getString("name")));
            }
        }

        TreeView tree = this.getControl(ctl_temcatalogtree);
        BCMTreeUtils.spreadAllNode(rootNode);
        tree.addNode(rootNode);
        getPageCache().put(TEMPLATE_TREE_MODEL_CACHE, SerializationUtils.serializeToBase64(rootNode));
        List<TreeNode> selNodes = new ArrayList<>();
        if (selNodes.size()<= 0)  selNodes.add(rootNode);

    }

    private DynamicObjectCollection getTemplateColls(Long modelId) {
        // Selects templates of the model, optionally limited to the "tpks" ids and the scenario
        // from the show parameters. Only PRTADJUST templates the user may see are kept, sorted by
        // number.
        QFilter filter = new QFilter("model", "=", modelId);

        Object pks = this.getView().getFormShowParameter().getCustomParam("tpks");
        String scene = (String)this.getView().getFormShowParameter().getCustomParam("KEY_SCENARIO_ID");

        if(pks != null) filter.and("id", "in", pks);

        if(scene != null)  filter.and("scenario", "=", ConvertUtil.convertObjToLong(scene));

        filter.and("templatetype", "=", TemplateCatalogEnum.PRTADJUST.getTemplatetype());
        filter.and(getTemplatePermclassQFilter("id"));

        QFilter[] filters = new QFilter[]{filter};
        String selectFields = "id, name, number,templatecatalog,templatecatalog.longnumber,versionnumber,group,bussnesstype";
        return QueryServiceHelper.query(getTemplateEntityName(), selectFields, filters, "number");
    }

    public String getBillForm() {
        // Returns the same entity as getAssignRecordEntityName.
        return "bcm_templateassignrecord";
    }

    public String getAssignRecordEntityName() {
        return "bcm_templateassignrecord";
    }

    public String getTemplateCatalogEntityName() {
        return "bcm_papertemplatecatalog";
    }

    public String getTemplateEntityName() {
        // Template entity queried for the tree, existence checks and reloads before assignment.
        return "bcm_papertemplate";
    }

    public String getTemplateAssignDetailEntityName() {
        return "bcm_templateassigndetail";
    }

}
