/*
 * Shows templates of the current model in a bill list filtered by the focused catalog node, and
 * enables or disables a shared set of toolbar buttons when a row is clicked, based on read-only
 * state kept in the page cache. When the list builds its query, setFilter clears and refills the
 * readOnly and categoryReadOnly cache entries. checkTmpAuth reads those entries on each row click
 * and may append more read-only template ids. Paging, toggling the tree checkbox and closing the
 * move dialog all refresh the list, which reruns setFilter. The catalog tree used for the ancestor
 * and descendant lookups is read from the page cache under treelist.
 */
package kd.fi.bcm.formplugin.template;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.common.IRefreshList;

import org.jetbrains.annotations.NotNull;

public class AbstractTemplateListPlugin extends AbstractTemplateTreePlugin implements IRefreshList{

    /**
     * Key of the bill list control; initialize binds its entity, and addListeners and
     * refrushBillList use the same control.
     */
    private static final String BILL_LIST_AP = "billlistap";
    protected final static String FOCUS_NODE_ID ="focusnodeid";
    private static final String TREE_CHECK_BOX = "treecheckbox";

    private static final  String TEMPLATE_CATALOG = "templatecatalog";

    /**
     * Toolbar buttons that checkTmpAuth always enables or disables together, never one by one.
     */
    protected final static String [] btnAuth={"btn_movetemplate","btn_deltemplate","btn_enable","btn_addcustomtemplate","btn_version","btn_more","barcopy","btn_disable","btn_distribution"};

    private static String ORDERBY_STR = "sequence asc,number asc";
    /**
     * When the user is not a model manager, setFilter copies this into the page cache under
     * categoryReadOnly if it is not null, and removes that entry if it is null.
     */
    protected String isCategoryReadOnly ;
    protected static final String readOnly = "readOnly";
    protected static final String categoryReadOnly = "categoryReadOnly";
    protected static final String tree_list = "treelist";
    protected static final String read = "read";
    @Override
    public void initialize() {
        super.initialize();
        // Uses the overridable getFormTemplateEntity, so a subclass that overrides it changes
        // which entity the list shows.
        BillList billList = (BillList)this.getView().getControl(BILL_LIST_AP);
        billList.setBillFormId(getFormTemplateEntity());
    }

    @NotNull
    protected String getFormTemplateEntity() {
        // Entity number shared by the list binding, the permission-class lookup in setFilter and
        // the catalog load in checkTmpAuth.
        return "bcm_templateentity";
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
        // Page changes refresh the list only when validator passes, so a failed validation leaves
        // the current rows in place.
        billList.addPagerClickListener((PagerClickListener) pagerClickEvent -> {
            if (!this.validator()) {
                return;
            }
            refrushBillList();
        });
        billList.addListRowClickListener(new ListRowClickListener() {
            @Override
            public void listRowClick(ListRowClickEvent evt) {
                checkTmpAuth(evt);
            }
        });
    }

    @Override
    protected void refrushBillList() {
        BillList billList = (BillList)this.getView().getControl(BILL_LIST_AP);
        // Drops the current selection so that row ids from the previous page or filter are not
        // kept selected after the reload.
        billList.setClearSelection(true);
        billList.setOrderBy(ORDERBY_STR);
        billList.refresh();
    }

    /**
     * Checks run in this order: model manager enables, the cycletableview view enables,
     * categoryReadOnly disables, a missing readOnly entry enables, and a selected id found in
     * readOnly disables. Only then are the catalogs of the selected templates loaded and checked
     * for read permission on the catalog or any ancestor. Example: template 5 sits in catalog 20,
     * whose parent 10 is in the READ list, so 5 is added to readOnly and the buttons are disabled.
     */
    private void checkTmpAuth(ListRowClickEvent evt){
        boolean modelManager = MemberPermHelper.isModelManager(getModelId());
        if(modelManager){
            getView().setEnable(true,btnAuth);
            return;
        }
        if(Objects.equals("cycletableview",getPageCache().get("currentview"))){
            getView().setEnable(true,btnAuth);
            return;
        }
        if(getPageCache().get(categoryReadOnly) != null){//无分类只读权限（含分类及其所有父级）
            getView().setEnable(false,btnAuth);
            return;
        }
        if(getPageCache().get(readOnly) == null) {
            getView().setEnable(true,btnAuth);
            return;
        }
        List<Long> readOnlyTmpIds = SerializationUtils.fromJsonString(getPageCache().get(readOnly),List.class);
        ListSelectedRowCollection rows =  evt.getListSelectedRowCollection();
        Iterator<ListSelectedRow> iterator = rows.iterator();
        while (iterator.hasNext()){
            ListSelectedRow next = iterator.next();
            if(readOnlyTmpIds.contains(next.getPrimaryKeyValue())){
                getView().setEnable(false,btnAuth);
                return;
            }
        }
        List<Map<String,String>> treeList = SerializationUtils.fromJsonString(getPageCache().get(tree_list),List.class);
        // Loads only the catalog id of the selected templates, limited to the current model.
        Collection<DynamicObject> templateCatelogs = BusinessDataServiceHelper.loadFromCache(getFormTemplateEntity(),TEMPLATE_CATALOG+".id",new QFilter("model","=",getModelId()).and(new QFilter("id","in",rows.getPrimaryKeyValues())).toArray()).values();
        Iterator<DynamicObject> catelogIterator = templateCatelogs.iterator();
        // Groups template ids by catalog so each catalog's ancestor chain is walked once, however
        // many selected templates share it.
        ArrayListMultimap<Long, Long> catalogToTemplate = ArrayListMultimap.create();
        while (catelogIterator.hasNext()){
            DynamicObject next = catelogIterator.next();
            catalogToTemplate.put((Long) next.get(TEMPLATE_CATALOG+".id"),(Long) next.get("id"));
        }
        Iterator<Map.Entry<Long, Collection<Long>>> catalogIdKT = catalogToTemplate.asMap().entrySet().iterator();
        while (catalogIdKT.hasNext()){
            Map.Entry<Long, Collection<Long>> entry = catalogIdKT.next();
            Long key = entry.getKey();
            Map<String,String> curTreeNode = getCurTreeNode(treeList,key.toString());
            boolean hasReadAuth = findReadParentNode(treeList, curTreeNode);
            if(hasReadAuth){
               Collection<Long> ids = entry.getValue();
               readOnlyTmpIds.addAll(ids);
               // Saves the grown list so the next click on these templates is settled by the cheap
               // id check above, without reloading catalogs.
               getPageCache().put(readOnly,SerializationUtils.toJsonString(readOnlyTmpIds));
                getView().setEnable(false,btnAuth);
               return;
            }
        }
        // Reached only when no selected template is read-only and no catalog in its chain has
        // read-only permission.
        getView().setEnable(true,btnAuth);
    }
    /**
     * Linear search of the cached tree by the string id of each node; returns null when no node
     * matches. Every entry must carry a non-null "id", because equals is called on it.
     */
    protected Map<String,String> getCurTreeNode(List<Map<String,String>> treeList,String nodeId){
        Iterator<Map<String, String>> iterator = treeList.iterator();
        while(iterator.hasNext()){
            Map<String, String> next = iterator.next();
            if(next.get("id").equals(nodeId)){
                return next;
            }
        }
        return null;
    }
    /**
     * Returns true when the node, or any ancestor reached by following "parentid" through
     * treeList, is in the READ permission list from PermClassCache. The search stops with false
     * when no entry matches the current parent, which is the case at the root. With an empty
     * treeList it returns false even if the node itself has permission, because the node's own id
     * is only checked inside the loop. The parent chain must not loop, or the recursion never
     * ends.
     */
    protected boolean findReadParentNode(List<Map<String,String>> treeList,Map<String,String> node){
       for(Map<String,String> next : treeList){
           List<Long> permissionMap = PermClassCache.getPermissionMap(getPageCache(), DataTypeEnum.READ.getIndex());
           if(permissionMap.contains(Long.parseLong(node.get("id")))){
               return true;
           }
           if(node.get("parentid").equals(next.get("id"))){
               if(permissionMap.contains(Long.parseLong(next.get("id")))){
                   return true;
               }
               return findReadParentNode(treeList,next);
           }
       }
        return false;
    }
    /**
     * Returns null when no tree node is focused. Otherwise the result matches the focused catalog,
     * plus catalog 0 when isContainNull is true, plus every descendant when the tree checkbox is
     * ticked, and is then passed through getTemplateIdsQFilter. Example: focus 10 with children 11
     * and 12 and the box ticked gives templatecatalog = 10 or templatecatalog in (11, 12).
     */
    protected QFilter getCatalogqFilter(boolean isContainNull){
        String nodeid = getPageCache().get(FOCUS_NODE_ID);
        if(getPageCache().get(FOCUS_NODE_ID)!=null){
            // The checkbox value must be non-null, because toString is called on it.
            boolean isallchild = Boolean.parseBoolean(this.getModel().getValue(TREE_CHECK_BOX).toString());
            QFilter qFilter1 = new QFilter(TEMPLATE_CATALOG,"=",LongUtil.toLong(nodeid));
            if(isContainNull){
              qFilter1.or(TEMPLATE_CATALOG,"in",new Object[]{0});
            }

            if(isallchild){
                List<Map<String,String>> treeList = SerializationUtils.fromJsonString(getPageCache().get(tree_list),List.class);
                List<String> list = new ArrayList<String>(16);
                queryAllChildNodeList(nodeid,treeList,list);
                // When the node has no descendants, the filter stays as the single catalog match.
                if(list.size()>0){
                    qFilter1.or(TEMPLATE_CATALOG,"in",LongUtil.toLongList(list));
                }
            }

            return getTemplateIdsQFilter(qFilter1);

        }
        return null;
    }

    protected void movetemplate() {
        // Carries on only when the helper returns selected templates; the message passed in is the
        // prompt for an empty selection.
        DynamicObject[] tempObjs = getSelectedTempDynaObjs(ResManager.loadKDString("请选择要移动的模板记录。", "AbstractTemplateListPlugin_0", "fi-bcm-formplugin", new Object[0]));
        if (tempObjs != null) {
            String nodeid = getPageCache().get(FOCUS_NODE_ID);
            boolean isallchild = Boolean.parseBoolean(this.getModel().getValue(TREE_CHECK_BOX).toString());
            if(isallchild) {
                List<Map<String, String>> treeList = SerializationUtils.fromJsonString(getPageCache().get(tree_list), List.class);
                // With the include-children box ticked, a tree that holds only one node has no
                // other catalog to move into, so the user is asked to add a catalog first.
                if (treeList.size() == 1) {
                    getView().showTipNotification(ResManager.loadKDString("请新增模板分类。", "AbstractTemplateListPlugin_1", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            }
            String modelkey = getPageCache().get("KEY_MODEL_ID");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_templatemove");
            showParameter.setCustomParam("KEY_MODEL_ID", modelkey);
            // Sends the catalog-type filter as its recombined form so the move dialog can rebuild
            // it.
            showParameter.setCustomParam("cataLogType", getCatalogtypeQFilter().recombine());
            showParameter.setCustomParam("entryentity", getEntryEntity());
            showParameter.setCustomParam("cataLogEntryentity", getTemplateCataLogEntryEntity());
            showParameter.setCustomParam("nodeid",nodeid);
            showParameter.setCustomParam("pluginName",getPluginName());
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // Its action id must match the case in closedCallBack, which refreshes the list once
            // the dialog closes.
            CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_templatemove");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }

    }

    @Override
    public void refreshList() {
        refrushBillList();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if(!this.validator()){
            return ;
        }
        // Only the move button is handled here; every other key is left to the superclass.
        String key = evt.getItemKey();
        switch(key){
            case ("btn_movetemplate"):
                this.movetemplate();
                break;
            default:
                break;
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // 返回值
        switch (actionId){
            // Refreshes after the move dialog closes, whatever it returned.
            case "bcm_templatemove":
                refrushBillList();
                break;
            default:
                break;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Clears the previous permission state first, so read-only ids from an earlier catalog or
        // user do not carry over into this query.
        getPageCache().remove(readOnly);
        getPageCache().remove(read);
        QFilter filter = getCatalogqFilter(false);
        boolean modelManager = MemberPermHelper.isModelManager(getModelId());
        if(filter!=null){
            e.getQFilters().add(filter);
            if(!modelManager){
                // Only non-managers are filtered. Ids under key "1" are excluded from the list,
                // and ids under key "2" become the readOnly list that checkTmpAuth reads.
                ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap(getFormTemplateEntity(), String.valueOf(getModelId()), String.valueOf(getUserId()));
                List<Long> noPermIds = map.get("1");
                if (!CollectionUtils.isEmpty(noPermIds)) {
                    QFilter qFilter = new QFilter("id", "not in", noPermIds);
                    e.getQFilters().add(qFilter);
                }
                // Multimap get returns an empty list, never null, for a missing key, so readOnly
                // is always written here. Even when that list is empty, checkTmpAuth then goes on
                // to the catalog ancestor check.
                if (map.get("2") != null) {
                    getPageCache().put(readOnly,SerializationUtils.toJsonString(map.get("2")));
                }
                if(isCategoryReadOnly != null){
                    getPageCache().put(categoryReadOnly,isCategoryReadOnly);
                }else{
                    getPageCache().remove(categoryReadOnly);
                }
            }
        }else{
            // With no focused catalog node, the list is limited to id -1.
            e.getQFilters().add(new QFilter("id","=",-1));
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        if(!this.validator()){
            return ;
        }
        String key = e.getProperty().getName();
        switch (key){
            // Ticking or clearing the box reloads the list, so setFilter adds or drops the
            // descendant catalogs.
            case(TREE_CHECK_BOX):
                refrushBillList();
                break;
            default:
                break;
        }
    }


}
