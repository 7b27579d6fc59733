/*
 * Lets an administrator pick the users and user groups who become administrators of one model,
 * then rebuilds their root-node permissions on save. Once data is bound, the entry rows are
 * expanded into a set of user ids, which is cached in the page as JSON under "old". Toolbar
 * buttons open the multi-select user or group pickers, and the close callback carries the field
 * name so the picked records can be appended as entry rows. Another button deletes the selected
 * rows. Saving is refused for an empty entry or for a model the current user fails the admin check
 * on. After a successful save, the cached users' permissions are deleted and the current users'
 * permissions are added, and the form returns a message to its parent and closes.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bcm.business.serviceHelper.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.ModelServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserDistributeServiceHelper;
import kd.fi.bcm.common.AppUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.ModelUtil;

/**
 *体系管理员分配
 */
public class ModelDistributeEditPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener {

    /**
     * Serves as both the grid control key and the entry key; each row holds a type in etype
     * (bos_user or bos_usergroup) and the picked record in eusers.
     */
    private static final String DISENTRY_ID = "modelpermentry";

    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    private static final String MODEL = "model";

    private static final String FIDM_MODEL = "fidmmodel";

    private static final String ETYPE = "etype";

    private static final String EUSERS = "eusers";

    private static final String BASEUSER = "baseuser";

    private static final String BOS_USER = "bos_user";

    private static final String BASE_USER_GROUP = "baseusergroup";

    private static final String PARENTFORMID = "parentFormId";


    @Override
    public void initialize() {
        super.initialize();
        addListener();
    }

    /**
     * Both picker fields need this plugin as their F7 listener so that beforeF7Select can attach
     * the close callback that closedCallBack depends on.
     */
    private void addListener(){
        addItemClickListeners("advcontoolbarap");
        BasedataEdit user = this.getControl(BASEUSER);
        user.addBeforeF7SelectListener(this);
        BasedataEdit usergroup = getControl(BASE_USER_GROUP);
        usergroup.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //1.初始化体系管理员
        String modelid = (String) this.getView().getFormShowParameter().getCustomParam(MODEL);
        this.getModel().setValue(MODEL,modelid);


    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Snapshot of the administrators before any edit, with groups already expanded to users;
        // afterDoOperation reads it to know whose permissions to delete, so it must be taken after
        // the entry is bound.
        List<String> omids = getAllUserId();
        getPageCache().put("old", SerializationUtils.toJsonString(omids));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key){
            case "addusergroup":
                // Clicking the field only opens the picker; the chosen rows arrive later through
                // closedCallBack.
                MulBasedataEdit userGroup = (MulBasedataEdit) this.getControl(BASE_USER_GROUP);
                userGroup.click();
                break;
            case "adduser":
                MulBasedataEdit user = (MulBasedataEdit) this.getControl(BASEUSER);
                user.click();
                break;
            case "delentry":
                deleteEntryRow(DISENTRY_ID);
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if(args.getSource() instanceof Save){
            // Saving with no rows would remove every assignment, so the save is cancelled and the
            // changed flag is cleared.
            int entryRowCount = this.getModel().getEntryRowCount(DISENTRY_ID);
            if(entryRowCount <= 0){
                this.getView().showTipNotification(ResManager.loadKDString("不能移除所有权限。",
                            "ModelDistributeEditPlugin_0",FI_BCM_FORMPLUGIN,new Object[0]));
                args.setCancel(true);
                getModel().setDataChanged(false);
                return;
            }

            // The application decides which model field and which check apply: FIDM uses fidmmodel
            // and a direct admin test, while every other app uses model and the set of models the
            // user may manage.
            ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
            if(Objects.equals(ApplicationTypeEnum.FIDM, application)){
                DynamicObject moelobj  = (DynamicObject) this.getModel().getValue(FIDM_MODEL);
                Long modelId = moelobj.getLong("id");
                if(!MemberPermHelper.isFidmModelAdmin(modelId)){
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("当前用户不是%s的体系管理员，不可指定该体系的管理员。",
                                            "ModelDistributeEditPlugin_1",
                                            FI_BCM_FORMPLUGIN,
                                            new Object[0]),
                                    moelobj.getString("name")));
                    args.setCancel(true);
                }
            }else{
                DynamicObject moelobj  = (DynamicObject) this.getModel().getValue(MODEL);
                Long modelId = moelobj.getLong("id");
                // parentFormId is optional; when the opener did not pass it, the lookup is made
                // with an empty string.
                String billFormId = "";
                if(getView() != null)
                    if(getView().getFormShowParameter().getCustomParams().containsKey(PARENTFORMID))
                        billFormId = (String) getView().getFormShowParameter().getCustomParam(PARENTFORMID);
                Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser(billFormId,application);
                if(!modelIds.contains(modelId)){
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("当前用户不是%s的体系管理员，不可指定该体系的管理员。",
                                            "ModelDistributeEditPlugin_1",
                                            FI_BCM_FORMPLUGIN,
                                            new Object[0]),
                                    moelobj.getString("name")));
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     *移除Entry数据行
     */
    private void deleteEntryRow(String entryId) {
        EntryGrid eg = this.getControl(entryId);
        // If no rows are selected, nothing is deleted and the user is prompted instead.
        int[] rows = eg.getSelectRows();
        if (rows.length > 0) {
            getModel().deleteEntryRows(entryId, rows);
            eg.clearEntryState();
        }else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。","ModelDistributeEditPlugin_4",FI_BCM_FORMPLUGIN,new Object[0]));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Cancelling the picker yields null return data, and the entry is left unchanged.
        ListSelectedRowCollection rows = (ListSelectedRowCollection) evt.getReturnData();
        if(rows == null )
            return;
        // Primary keys already in the entry, read before any rows are added, so re-picking an
        // existing record creates no second row.
        ArrayList<Object> oids = this.getOldDisIds();
        String actionId = evt.getActionId();
        // The action id is the property name set in beforeF7Select, so it is either baseuser or
        // baseusergroup.
        switch (actionId){
            case BASEUSER:
                this.setData2Entry(rows,oids,BOS_USER);
                break;
            case BASE_USER_GROUP:
                this.setData2Entry(rows,oids,"bos_usergroup");
                break;
            default:
                break;
        }
    }

    /**
     *设置数据行
     * @param oids 已经选择的用户 或者 用户组
     * @param baseType 数据类型
     */
    private void setData2Entry(ListSelectedRowCollection rows, ArrayList<Object> oids, String baseType) {
        rows.forEach(p ->{
            // Ids are compared without regard to row type; for example, picking records 5 and 9
            // when 5 is already present adds one row, for 9.
            if(!oids.contains(p.getPrimaryKeyValue())){
                int rowIndex = this.getModel().createNewEntryRow(DISENTRY_ID);
                this.getModel().setValue(ETYPE, baseType, rowIndex);
                this.getModel().setValue(EUSERS, p.getPrimaryKeyValue(), rowIndex);
            }
        });
    }

    /**
     * Collects the eusers primary key of every entry row, users and groups alike.
     */
    private ArrayList<Object> getOldDisIds() {
        ArrayList<Object> ids = new ArrayList<>();
        this.getModel().getEntryEntity(DISENTRY_ID).forEach(p -> {
            ids.add(p.getDynamicObject(EUSERS).getPkValue());
        });
        return ids;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Using the property name as the action id lets one closedCallBack serve both pickers.
        CloseCallBack callBack = new CloseCallBack(this, evt.getProperty().getName());
        evt.getFormShowParameter().setCloseCallBack(callBack);
        evt.getFormShowParameter().setHasRight(true);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
        // Deleting an entry row only changes the form, so no permission work and no closing
        // follows.
        if("deleteentry".equals(e.getOperateKey())) {
            return;
        }
        if("save".equals(e.getOperateKey()) && issuccess) {
            //2.更新用户的体系下的根节点权限
            if(getPageCache().get("old") != null) {

                ApplicationTypeEnum app = ModelUtil.queryApp(getView());
                String modelId;
                String permType;
                // FIDM models use DIM_DM_MODEL. Other models use DIM_BCM_MODEL, with the
                // application replaced by the app the model itself belongs to.
                if(Objects.equals(app,ApplicationTypeEnum.FIDM)){
                    modelId  = ((DynamicObject)getModel().getValue(FIDM_MODEL)).getString("id");
                    permType =  "DIM_DM_MODEL";
                }else{
                    modelId  = ((DynamicObject)getModel().getValue(MODEL)).getString("id");
                    app = ModelServiceHelper.getModelApp(Long.parseLong(modelId));
                    permType = "DIM_BCM_MODEL";
                }
                // The JSON strings are turned back into Longs, and delPermByUser runs for every
                // old user before any adding. A user dropped from the entry therefore gets no new
                // grant, while kept users are granted again.
                List<String> omids = (List<String>) SerializationUtils.fromJsonString(getPageCache().get("old"), List.class);
                List<Long> oldIds = omids.stream().map(Long::valueOf).collect(Collectors.toList());

                BcmFunPermissionHelper.delPermByUser(Long.valueOf(modelId),oldIds,permType);
                //2.添加
                List<String> newids = getAllUserId();
                // For an EPM business app, the whole id list goes to one EPMPermissionService
                // call; otherwise root permissions are added one user at a time.
                if (AppUtil.isEpmAppId(getBizAppId())) {
                    DispatchServiceHelper.invokeBizService("epm", "eb", "EPMPermissionService", "addEPMPermByUsers", new Object[]{modelId, newids});
                } else {
                    for (String id : newids) {
                        BcmFunPermissionHelper.addAllRootPermByUser(modelId,id,app, permType);
                    }
                }
                RequestContext tx = RequestContext.get();
                long userId = Long.parseLong(tx.getUserId());
                // Removes the thread cache entry whose key is "limit_model_" followed by the
                // current user id and the text null.
                ThreadCache.remove("limit_model_" + userId + null);
            }
        }
        // Runs for any successful Save, even when no snapshot was cached: it hands a completion
        // message to the opener and closes the form.
        if(issuccess && e.getSource() instanceof Save) {
            this.getView().returnDataToParent(new LocaleString(ResManager.loadKDString("分配完成。","ModelDistributeEditPlugin_5",FI_BCM_FORMPLUGIN,new Object[0])));
            this.getView().close();
        }
    }

    /**
     * User rows give their own id; group rows are expanded through queryAllUsersByGroupId, with
     * each member contributing its user field.
     */
    private List<String> getAllUserId() {
        List<String> ids = new ArrayList<>();
        DynamicObjectCollection oldmember = (DynamicObjectCollection)this.getModel().getValue(DISENTRY_ID);
        for(DynamicObject mem : oldmember){
            String type = mem.getString("etype");
            String usid = mem.getString("eusers.id");
            if(BOS_USER.equals(type)) {
                ids.add(usid);
            }else {
                DynamicObjectCollection us =UserDistributeServiceHelper.queryAllUsersByGroupId(usid);
                for(DynamicObject dynamicObject : us){
                    ids.add(dynamicObject.getString("user"));
                }
            }
        }
        // The HashSet removes duplicates but does not keep order; for example, user 7 plus a group
        // holding 7 and 8 yields 7 and 8 once each.
        return new ArrayList<>(new HashSet<>(ids));
    }

}
