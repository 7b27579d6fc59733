package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.upgrade.StoredMemberFetch;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.TreeEntryNewUtil;
import kd.fi.bcm.formplugin.util.VirtualLoadingUtil;

public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener,
        HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);

    /**
     * Page-cache key holding the selected dimension id.
     */
    protected static String dimensionCacheKey="select";

    /**
     * Page-cache key holding the member form (entity) id in use.
     */
    protected static String memberformCacheKey="memberformCache";

    private static final String[] number = new String[]{"Entity","Account","Currency","Scenario"};


     private String checkDelete(List<Long> memberIds, String entityId){
        Long modelId = LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID"));
        Long dimensionId=LongUtil.toLong(this.getPageCache().get(dimensionCacheKey));
        saveModelNumCache(modelId);
        // parent.storagetype is needed by the non-legal-view check, and parent.number by the
        // system-member check.
        String selectFields="number,level,issysmember,longnumber,name,parent,parent.number,parent.storagetype";
        QFilter fdimenId=new QFilter("id","in",memberIds);
        QFilter[] filters={fdimenId};
        DynamicObjectCollection dcs=QueryServiceHelper.query(this.getClass().getName(),entityId,selectFields,filters,"");
        if (dcs != null) {
            if ("bcm_entitymembertree".equals(entityId)) {
                String cslSchemeId = this.getPageCache().get("csltreenodeclick");
                if (StringUtils.isNotEmpty(cslSchemeId)) {
                    DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(LongUtil.toLong(cslSchemeId), "bcm_cslscheme");
                    if (scheme != null && !scheme.getBoolean("islegalorgview")) {
                        // Collect the parents of the members being deleted that are not themselves
                        // being deleted and whose storage type is "storage". Only these parents
                        // can end up with no children.
                        Set<Long> parentIds = dcs.stream().filter((d) -> !memberIds.contains(d.getLong("parent")) && StorageTypeEnum.STORAGE.index.equals(d.getString("parent.storagetype"))).mapToLong((m) -> m.getLong("parent")).boxed().collect(Collectors.toSet());
                        QFilter qModel = new QFilter("model", "=", modelId);
                        QFilter qDimension = new QFilter("dimension", "=", dimensionId);
                        QFilter qMembers = new QFilter("id", "not in", memberIds);

                        for (Long parentId : parentIds) {
                            long parent = parentId;
                            QFilter qParent = new QFilter("parent", "=", parent);
                            // If no other member in the same model and dimension still has this
                            // parent, the deletion would leave the parent as a leaf of storage
                            // type "storage". That is refused when the consolidation scheme is not
                            // the legal-organisation view.
                            if (!QueryServiceHelper.exists(entityId, new QFilter[]{qModel, qDimension, qParent, qMembers})) {
                                return ResManager.loadKDString("非法定视图不允许删除成员后产生存储类型为存储的明细成员。", "DimensionDisplayList_198", "fi-bcm-formplugin", new Object[0]);
                            }
                        }
                    }
                }
            }
            // This check and the number, level, issysmember and name checks below look only at the
            // first row the query returns.
            if("bcm_userdefinedmembertree".equals(entityId)&&checkIfSeqNodeCanOp( dcs.get(0)))
                return ResManager.loadKDString("自定义维度下的序号不允许删除。", "DimensionDisplayList_149", "fi-bcm-formplugin", new Object[0]);
            String _number= dcs.get(0).getString("number");
            // Only numbers that contain "BOYUserdefinedRate" plus other characters are blocked. A
            // member numbered exactly "BOYUserdefinedRate" passes this check.
            if("bcm_accountmembertree".equals(entityId)&&_number.contains("BOYUserdefinedRate") && _number.replace("BOYUserdefinedRate", "").length() > 0){
                return ResManager.loadKDString("年初自定义汇率不允许直接删除，需要通过自定义汇率联动删除。", "DimensionDisplayList_150", "fi-bcm-formplugin", new Object[0]);
            }
            int level=dcs.get(0).getInt("level");
            int issysmember=dcs.get(0).getInt("issysmember");
            // Level-1 members cannot be deleted in any tree.
            if(level==1){
                return ResManager.loadKDString("不可删除预置成员。", "DimensionDisplayList_151", "fi-bcm-formplugin", new Object[0]);
            }
            // A member with issysmember 9 is refused only in the currency and process trees. Rule
            // and scene trees are excluded before the tree is tested.
            if (!"bcm_rulemembertree".equals(entityId) && !"bcm_scenemembertree".equals(entityId) && issysmember == 9) {
                if ("bcm_currencymembertree".equals(entityId) || "bcm_processmembertree".equals(entityId)) {
                    String name = dcs.get(0).getString("name");
                    return String.format(ResManager.loadKDString("%s是通过组织属性生成的，不能被删除。", "DimensionDisplayList_152", "fi-bcm-formplugin", new Object[0]), name);
                }
            }

            // Every row is checked for issysmember 1. In the account tree, only ExchangeRate and
            // its direct children are blocked. In the rule tree, only MultiGAAP and MGNone are
            // blocked. The scene tree and every other tree refuse any system member.
            for(int i=0;i<dcs.size();i++){
                DynamicObject dy=dcs.get(i);
                int isSysmember=dy.getInt("issysmember");
                if (isSysmember == 1){
                    String number1 = dy.getString("number");
                    String parentNumber = dy.getString("parent.number");
                    switch (entityId){
                        case "bcm_accountmembertree" :{
                            if ("ExchangeRate".equals(number1) || "ExchangeRate".equals(parentNumber)) {
                                return ResManager.loadKDString("不可删除预置成员。", "DimensionDisplayList_151", "fi-bcm-formplugin", new Object[0]);
                            }
                            break;
                        }
                        case "bcm_scenemembertree":{
                            return ResManager.loadKDString("不可删除预置成员。", "DimensionDisplayList_151", "fi-bcm-formplugin", new Object[0]);
                        }
                        case "bcm_rulemembertree":{
                            if ("MultiGAAP".equals(number1) || "MGNone".equals(number1)) {
                                return ResManager.loadKDString("不可删除预置成员。", "DimensionDisplayList_151", "fi-bcm-formplugin", new Object[0]);
                            }
                            break;
                        }
                        default:
                            return ResManager.loadKDString("不可删除预置成员。", "DimensionDisplayList_151", "fi-bcm-formplugin", new Object[0]);
                    }
                }
            }
        }




        // The IC tree returns the result of checkIcmember directly, so the data-sort check below
        // never runs for it.
        if("bcm_icmembertree".equals(entityId)){
            String msg = checkIcmember(memberIds,entityId);
            return msg;
        }
        // Members of this tree are always refused here, whatever is selected.
        if("bcm_mycompanymembertree".equals(entityId)){
            return ResManager.loadKDString("我方组织成员不可删除，请删除相应的组织成员。", "DimensionDisplayList_153", "fi-bcm-formplugin", new Object[0]);
        }
        if("bcm_datasortmembertree".equals(entityId)){
            //Actual实际这个成员不可删除（后台预置的成员 ）DSNone数据类型新增成员不能删除
            for(DynamicObject dc:dcs){
                if("Actual".equalsIgnoreCase(dc.getString("number")) ||"DSNone".equalsIgnoreCase(dc.getString("number"))){
                    return ResManager.loadKDString("不可删除预置成员。", "DimensionDisplayList_151", "fi-bcm-formplugin", new Object[0]);
                }
            }

        }
        // An empty string means the deletion may proceed. Any other value is the message to show.
        return "";

    }

    /**
     * Returns true when the member's parent is a sequence node in the user-defined tree. The
     * caller then refuses the deletion.
     */
    private boolean checkIfSeqNodeCanOp(DynamicObject dynamicObject) {
         Long parent = dynamicObject.getLong("parent");
         if(QueryServiceHelper.exists("bcm_userdefinedmembertree", new QFilter[]{new QFilter("id", "=", parent),new QFilter("isseq", "=", true)})){
             return true;
         }
         return false;
    }


    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        String dimensionID = getPageCache().get(dimensionCacheKey);
        DynamicObject obj = getModel().getEntryRowEntity("treeentryentity", evt.getRowKey());
        long pMemberId = obj.getLong("memberid");
        String storagetype = obj.getString("storagetype");
        try{
            // If the row after the expanded node is already one of its children and has a
            // non-blank number, the children are already loaded, so nothing is inserted again. A
            // child row with a blank number does not count. A failure reading the next row is only
            // logged, and loading continues.
            DynamicObject next =getModel().getEntryRowEntity("treeentryentity", evt.getRowKey()+1);
            if(next!=null && next.getLong("pid")==obj.getLong("id")){
                if(StringUtils.isNotEmpty(next.getString("number").trim()))
                    return;
            }

        }catch (Throwable t){
            log.error(String.format("DimensionDisplayList - queryTreeNodeChildren:\n%s",
                    ThrowableHelper.toString(t)));
        }

        QFilter modelFilter = new QFilter("model", "=", getModelId());
        QFilter dimFilter = new QFilter("dimension", "=", Long.parseLong(dimensionID));
        // The parent row itself is returned along with its direct children. Because of this,
        // members.size() is the child count plus one, and the collapse below passes members.size()
        // - 1.
        QFilter memFilter = new QFilter("parent", "=", pMemberId).or(new QFilter("id", "=", pMemberId));


        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(modelFilter);
        qFilters.add(dimFilter);
        qFilters.add(memFilter);
        qFilters.add(new QFilter("status","!=","A"));
        String menberentityid=getPageCache().get(memberformCacheKey);
        // For the entity tree, only members with no business expiry date are shown. Members are
        // also limited to enabled consolidation schemes. Share-member details are placed in
        // ThreadCache so that insertTreeEntry can read them.
        if("bcm_entitymembertree".equals(menberentityid)){
            qFilters.add(QFilter.isNull("bizchangerds.bizexpdate"));
            setNotOpenSchemeFilter(qFilters, modelFilter);
            sharePropsSet(modelFilter, dimFilter, obj.getString("longnumber"));
        }
        String selectMemberFields= getSelectMemberFields(menberentityid);

        DynamicObjectCollection members = QueryServiceHelper.query(menberentityid, selectMemberFields, qFilters.toArray(new QFilter[0]),
                "dseq");
        //查看子节点
        if (members.size() < 1) {
            return;
        }

        // Reloads members by id with the same fields. Unlike the main query, it has no model,
        // dimension or status filter.
        StoredMemberFetch fetch = ids -> {
            QFilter[] filters = {new QFilter("id", "in", ids)};
            return QueryServiceHelper.query(menberentityid,selectMemberFields,filters,null).toArray(new DynamicObject[0]);

        };
        String appId = getView().getFormShowParameter().getAppId();
        List<String> properties = getProperties(menberentityid, appId);
        updateMember(menberentityid,qFilters.toArray(new QFilter[0]),selectMemberFields);
        TreeEntryNewUtil.insertTreeEntry(this.getModel(), members, properties, evt.getRowKey(), obj.getLong("id"), storagetype,fetch,menberentityid);
        // Remove the share-member maps after insertion. This stops a later request on the same
        // thread from reading maps built for this node.
        ThreadCache.remove("sharePop_cache_01");
        ThreadCache.remove("sharePop_cache_02");
        ThreadCache.remove("sharePop_cache_03");

        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        // 更新父节点数据
        this.getView().updateView("treeentryentity", evt.getRowKey());
        collapseExpNode(evt.getRowKey() + 1, members.size() - 1, treeEntry);
        // Append the expanded row to the current selection and make it the focused row, so
        // existing selections are kept.
        int[] selectRows = treeEntry.getSelectRows();
        int[] newSelectRows = new int[selectRows.length + 1];
        System.arraycopy(selectRows, 0, newSelectRows, 0, selectRows.length);
        newSelectRows[newSelectRows.length - 1] = evt.getRowKey();
        treeEntry.selectRows(newSelectRows, evt.getRowKey());

        VirtualLoadingUtil.cacheExpendIds(getView(), Long.parseLong(evt.getNodeId().toString()));
    }


    private void sharePropsSet(QFilter modelFilter, QFilter dimFilter,String longnumber){
        QFilter storageTypeQf = new QFilter("storagetype","=", StorageTypeEnum.SHARE.index);
        // The long number is compared with the "Entity!" prefix. For example, "A!B" becomes
        // "Entity!A!B", and a value already starting with "Entity" is left as is. The filter
        // matches the node itself and every descendant below it.
        longnumber=longnumber.startsWith("Entity")?longnumber:"Entity"+"!"+longnumber;
        QFilter longNumberQf = new QFilter("longnumber", "like",longnumber+"!%").or("longnumber","=",longnumber);
        DynamicObject[] shareDys = BusinessDataServiceHelper.load("bcm_entitymembertree",
                "bizchangerds,bizchangerds.changetype,bizchangerds.bizeffdate,name,longnumber",
                new QFilter[]{modelFilter,dimFilter,storageTypeQf,longNumberQf});
        Map<String,String> mapChangeType=new HashMap<>(16);
        Map<String,String> mapEffDate=new HashMap<>(16);
        Map<String,String> mapName=new HashMap<>(16);
        for (DynamicObject shareDy : shareDys) {
            DynamicObjectCollection collections = shareDy.getDynamicObjectCollection("bizchangerds");
            if(collections.size()==0)
                continue;
            // Only the last business-change entry of each share member is used. The maps are keyed
            // by long number, so a repeated long number keeps the last one loaded.
            mapChangeType.put(shareDy.getString("longnumber"),collections.get(collections.size()-1).getString("changetype"));
            mapEffDate.put(shareDy.getString("longnumber"),collections.get(collections.size()-1).getString("bizeffdate"));
            mapName.put(shareDy.getString("longnumber"),shareDy.getString("name"));
        }
        // Each map is cached only when it is non-empty, so readers must handle a missing cache
        // entry.
        if(mapChangeType.size()>0){
            ThreadCache.put("sharePop_cache_01",mapChangeType);
            ThreadCache.put("sharePop_cache_02",mapEffDate);
        }
        if(mapName.size()>0){
            ThreadCache.put("sharePop_cache_03",mapName);
        }

    }


    /**
     * 设置展开的子节点全部不展开
     *
     * @param beginRow
     *            要收起的开始行
     * @param rowCount
     *            要收起多少行
     * @param entryGrid
     */
    private void collapseExpNode(int beginRow, int rowCount, TreeEntryGrid entryGrid) {
        // Collapses rows beginRow through beginRow + rowCount - 1. For example, beginRow 5 and
        // rowCount 3 collapse rows 5, 6 and 7.
        if (rowCount == 0) {
            return;
        }
        int[] allRowIndexs = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            allRowIndexs[i] = beginRow + i;
        }
        entryGrid.collapseOne(allRowIndexs);
    }

    private void setNotOpenSchemeFilter(List<QFilter> qFilters, QFilter modelFilter){
        QFilter openCls = new QFilter("isenable", "=", "1");
        DynamicObject[] clsSchemes = BusinessDataServiceHelper.load("bcm_cslscheme","id,number", new QFilter[]{modelFilter, openCls});
        Set<Long> validIds = Arrays.stream(clsSchemes).map(x -> x.getLong("id")).collect(Collectors.toSet());
        // When no scheme is enabled, no scheme filter is added, so members of every scheme are
        // shown.
        if (validIds.size() > 0) {
            qFilters.add(new QFilter("cslscheme", "in", validIds));
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);

    }

    /**
     * 调用平台的导入功能：批量导入
     */
    private void invokeOperation() {
        FormShowParameter showParameter = new FormShowParameter();
        // 导入配置的单据ID
        showParameter.setFormId("bcm_batch_bos_importstart");

        String appId = getBizAppId();
        boolean isEPMapp =  ApplicationTypeEnum.isEBOrBGMDOrBGBDOrBGMByApp(appId);
        boolean isBGMD=ApplicationTypeEnum.BGMD.appnum.equals(appId);
        Map<String,Object> parameter = new HashMap<>();
        List<Object> plugins = new ArrayList<>();

        Map<String,Object> dateOutPlugin = new LinkedHashMap<>();
        dateOutPlugin.put("Type",0);
        dateOutPlugin.put("_Type_","Plugin");
        // The plugin class depends only on the cached member form id. Unlisted forms get an empty
        // class name.
        dateOutPlugin.put("ClassName", getPluginClassName(isEPMapp,isBGMD));
        dateOutPlugin.put("Enabled",true);
        dateOutPlugin.put("rowKey",null);
        dateOutPlugin.put("modelid",getModelId());
        plugins.add(dateOutPlugin);
        parameter.put("plugins",plugins);


        showParameter.setCustomParams(parameter);

        //加上维度名称
        DynamicObject selectDimension;
        if("bcm_structofextend".equals(this.getPageCache().get(memberformCacheKey))){
            selectDimension = getSelectExtDimensionDynamicObject();
            showParameter.setCustomParam("BillFormId","bcm_extmemberimp");
        }
        else{
            selectDimension = getSelectDimensionDynamicObject();
            // The import form id is derived from the member form id. For example,
            // bcm_accountmembertree becomes bcm_accountmemberimp. The extension structure uses a
            // fixed import form instead.
            showParameter.setCustomParam("BillFormId", this.getPageCache().get(memberformCacheKey).replaceAll("tree","imp"));
        }



        if(selectDimension!=null){
            showParameter.setCustomParam("ListName", selectDimension.getLocaleString("name").getLocaleValue());
        }
        showParameter.setCustomParam("ServiceAppId", getBizAppId());
        showParameter.setCustomParam("modelid",getModelId());
        showParameter.setCustomParam("dimensionId",Long.parseLong(this.getPageCache().get(dimensionCacheKey)));
        showParameter.setCustomParam("reporttype", ApplicationTypeEnum.getApplication(getBizAppId()).getOIndex());


        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("isfileimport","1");
        // 通过CloseCallBack设置回调
        showParameter.setCloseCallBack(new CloseCallBack(this, "isfileimport"));

        this.getView().showForm(showParameter);
    }

    /**
     * 获取平台导入插件类
     */
    public String getPluginClassName(boolean isEPMapp,boolean isBGMD) {
            // Maps each member tree form to its batch-import plugin class.
            switch (this.getPageCache().get(memberformCacheKey)) {
                case "bcm_entitymembertree":
                    return "kd.fi.bcm.formplugin.dimension.batchimp.OrgDimensionBatchImport";
                case "bcm_accountmembertree":
                    return "kd.fi.bcm.formplugin.dimension.batchimp.AccountDimensionBatchImport";
                case "bcm_changetypemembertree":
                    return "kd.fi.bcm.formplugin.dimension.batchimp.ChangeTypeDimensionBatchImport";
                case "bcm_userdefinedmembertree":
                    return "kd.fi.bcm.formplugin.dimension.batchimp.UserDefindDimensionBatchImport";
                case "bcm_icmembertree":
                    return "kd.fi.bcm.formplugin.dimension.batchimp.ICEntityDimensionBatchImport";
                case "bcm_currencymembertree":
                    return "kd.fi.bcm.formplugin.dimension.batchimp.CurrencyDimensionBatchImport";
                case "bcm_audittrialmembertree":
                    return "kd.fi.bcm.formplugin.dimension.batchimp.AudittrialDimensionBatchImport";
                case "bcm_scenemembertree":
                    return "kd.fi.bcm.formplugin.dimension.batchimp.SceneDimensionBatchImport";
                case "bcm_structofextend":
                    return "kd.fi.bcm.formplugin.dimension.batchimp.ExtEntityDimensionBatchImport";
                default:
                    return "";
            }

    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Registers this plugin as the F7 selection listener for the bdcurrency field.
        if(e.getKey().equals("bdcurrency")){
            BasedataEdit edit =(BasedataEdit)this.getView().getControl("bdcurrency");
            edit.setKey("bdcurrency");
            edit.addBeforeF7SelectListener(this);
            e.setControl(edit);
        }
    }
}
