/*
 * Drives the editor for an investment elimination template bill whose entry grid holds one
 * elimination rule per row with dimension members, an account and formulas. Two page-cache entries
 * are shared across events. CACHE_DIM holds the model's user-defined dimension slots from
 * getDimKeyCache and must be written before onGetControl builds single-member F7 controls or
 * geneDimDefaultId computes defaults. CACHE_DEFAULT_DIM holds the default member ids used to
 * prefill new rows. Picking an account narrows and auto-fills each row's dimension fields. Dialog
 * callbacks write back formulas and descriptions, and after save, delete, audit or unaudit the
 * plugin fixes related records and writes operation logs.
 */
package kd.fi.bcm.formplugin.invest;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.UnAudit;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.New;
import kd.bos.form.operate.formop.CopyEntryRow;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.AccountMemberUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.invest.InvProcessEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.InvRelaTypeConfigUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

public class InvelimTemplatePlugin extends AbstractBaseFormPlugin implements IBillPlugin {
    /**
     * Entry entity key, used both to read the current row index for account-based filters and to
     * fetch the grid control for column settings and selected rows.
     */
    private final static  String CTL_ENTRYENTITY = "invelimtplentry";
    /**
     * Page-cache key holding the serialized dimKeys map, including the user-defined dimension
     * numbers and names resolved for the current model.
     */
    private final static  String CACHE_DIM = "cache_dim";
    /**
     * Page-cache key holding the serialized map of field key to default member id, computed once
     * per page by geneDimDefaultId.
     */
    private final static  String CACHE_DEFAULT_DIM = "cache_default_dim";
    private final static  String CTL_RULEEXPR = "ruleexpr";
    private final static  String CTL_RULEEXPRDEPT = "ruleexprdept";
    private final static  String CTL_DESCRIPTION = "description";
    /**
     * The field key is "datasource", while dimKeys maps this same field to the page key "datasort"
     * handed to the single-member F7 utility.
     */
    private final static  String CTL_DATASORT = "datasource";
    private final static  String CTL_MULTIGAAP = "multigaap";
    private final static  String CTL_CHANGETYPE = "changetype";
    private final static  String CTL_ACCOUNT = "account";
    private final static  String BILLNO = "billno";
    private final static  String NAME = "name";

    /**
     * Maps each dimension field key on the form to the key passed to SingleMemberF7Util. The six
     * userdefine entries start empty and are filled in place by getDimKeyCache with the model's
     * dimension numbers, along with extra "userdefineNname" entries for column headers.
     */
    private final Map<String, String> dimKeys= new HashMap<>();
    /**
     * Translates the slot code returned by DimensionServiceHelper.getDimensionNumMapped
     * (dim1..dim6) into the userdefine field key that holds that dimension on the form.
     */
    private final Map<String, String> userdefineMap2Nums = new HashMap<>();
    /**
     * True from the CopyEntryRow branch of beforeDoOperation until afterDoOperation sees the same
     * operation, so afterAddRow does not overwrite copied rows with default members.
     */
    private boolean isCopy;

    public InvelimTemplatePlugin(){
        dimKeys.put("entity","entity");
        dimKeys.put("mycompany","mycompany");
        dimKeys.put("intercompany","intercompany");
        dimKeys.put("process","process");
        dimKeys.put("changetype","changetype");
        dimKeys.put("audittrail","audittrail");
        dimKeys.put("datasource","datasort");
        dimKeys.put("multigaap","multigaap");
        dimKeys.put("userdefine1","");
        dimKeys.put("userdefine2","");
        dimKeys.put("userdefine3","");
        dimKeys.put("userdefine4","");
        dimKeys.put("userdefine5","");
        dimKeys.put("userdefine6","");
        userdefineMap2Nums.put("dim1","userdefine1");
        userdefineMap2Nums.put("dim2","userdefine2");
        userdefineMap2Nums.put("dim3","userdefine3");
        userdefineMap2Nums.put("dim4","userdefine4");
        userdefineMap2Nums.put("dim5","userdefine5");
        userdefineMap2Nums.put("dim6","userdefine6");
        isCopy = false;
    }

    /**
     * Localized operation names and status words passed to writeOperationLog for save and delete;
     * audit and unaudit use writeLogs with enum names instead.
     */
    private String getOperationSave() {
        return ResManager.loadKDString("新增保存", "InvelimTemplatePlugin_0", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationDelete() {
        return ResManager.loadKDString("删除", "InvelimTemplatePlugin_1", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationCopy() {
        return ResManager.loadKDString("复制", "InvelimTemplatePlugin_2", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "InvelimTemplatePlugin_3", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "InvelimTemplatePlugin_4", "fi-bcm-formplugin", new Object[0]);
    }

    @Override
    public void initialize() {
        // Every key in dimKeys is registered as a LEAF single-member F7, including all six
        // userdefine slots whether or not the model defines them; onGetControl later swaps in the
        // actual controls for these keys.
        super.initialize();
        Map<String,SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(new ArrayList<>(dimKeys.keySet()), SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    /**
     * 科目及审计线索F7的过滤条件设置
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
       super.beforeF7Select(beforeF7SelectEvent);
        String f7Key =  beforeF7SelectEvent.getProperty().getName();
       // For the account field, the list is limited to leaf members of this model that take part
       // in offsetting and whose storagetype is not "3". If no such member exists, a
       // KDBizException is thrown before the selector opens.
       if (CTL_ACCOUNT.equals(f7Key)) {
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("model.id", "=", getModelId()));
            qFilters.add(QFilter.of("accountpart.isaccountoffset = ?", true));
            qFilters.add(QFilter.of("storagetype != ?", "3"));
            qFilters.add(QFilter.of("isleaf =?", "1"));
            // The array passed is shorter than the four filters, so List.toArray allocates a new
            // array and all four conditions are checked.
            if(!QueryServiceHelper.exists("bcm_accountmembertree",qFilters.toArray(new QFilter[3]))){
                throw new KDBizException(ResManager.loadKDString("不存在参与抵销的科目，请在维度管理中对科目进行相关属性设置。",
                        "InvelimTemplatePlugin_5", "fi-bcm-formplugin", new Object[0]));

            }
            // setQFilters replaces any filters already on the list, so only the four conditions
            // above apply to the account selector.
            FormShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ((ListShowParameter) formShowParameter).setFormId("bos_listf7");
            (((ListShowParameter) formShowParameter).getListFilterParameter()).setQFilters(qFilters);
        } else if ("audittrail".equals(f7Key)) {
           // The audit-trail filter is added only when the selector is a list form, and datasource
           // = "3" is appended to the existing filters rather than replacing them.
           if(beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
               List<QFilter> qFilters = new ArrayList<>();
               qFilters.add(new QFilter("datasource", "=", "3"));
               FormShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
               ((ListShowParameter) formShowParameter).setFormId("bos_listf7");
               (((ListShowParameter) formShowParameter).getListFilterParameter()).getQFilters().addAll(qFilters);
           }
        }
    }

    /**
     * 注册事件
     * @param e 事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicking the formula, department formula or description cells opens a modal editor in
        // click(); the result comes back through closedCallBack.
        this.addClickListeners(CTL_RULEEXPR,CTL_RULEEXPRDEPT,CTL_DESCRIPTION);
        this.addItemClickListeners("tbmain");

        BasedataEdit account = this.getControl(CTL_ACCOUNT);
        BasedataEdit at = this.getControl("audittrail");
        account.addBeforeF7SelectListener(this);
        at.addBeforeF7SelectListener(this);

        BasedataEditSingleMemberF7 dataSort = this.getControl(CTL_DATASORT);
        BasedataEditSingleMemberF7 multiGap = this.getControl(CTL_MULTIGAAP);
        BasedataEditSingleMemberF7 changeType = this.getControl(CTL_CHANGETYPE);
        // Each custom filter is computed from the account on the grid's current row at the moment
        // listeners are registered. getDimMapFilter returns null when that row has no account or
        // the account has no mapping for the dimension.
        dataSort.setCustomFilter(getDimMapFilter(DimTypesEnum.DATASORT.getNumber(),CTL_ACCOUNT));
        multiGap.setCustomFilter(getDimMapFilter(DimTypesEnum.MULTIGAAP.getNumber(),CTL_ACCOUNT));
        changeType.setCustomFilter(getDimMapFilter(DimTypesEnum.CHANGETYPE.getNumber(),CTL_ACCOUNT));

        // getDimKeyCache also writes CACHE_DIM, which onGetControl and geneDimDefaultId later
        // read. Only user-defined slots that resolved to a dimension number get an account-based
        // filter.
        Map<String, String> dimKeyCache = getDimKeyCache();
        for (int i = 1; i <= 6; i++) {
            String userDefinedIndex = "userdefine" + i;
            String userDefinedNumber = dimKeyCache.get(userDefinedIndex);
            if(StringUtils.isNotEmpty(userDefinedNumber)) {
                BasedataEditSingleMemberF7 userControl = this.getControl(userDefinedIndex);
                userControl.setCustomFilter(getDimMapFilter(userDefinedNumber, CTL_ACCOUNT));
            }
        }

    }

    /**
     * 字段变更时进行联动
     * @param e 字段变更对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (StringUtils.isEmpty(key)) {
            return;
        }
        // Only the first change entry is examined, so the row index and old and new values come
        // from that single change.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        if(CTL_ACCOUNT.equals(key)){
            DynamicObject account = (DynamicObject)getModel().getValue(CTL_ACCOUNT, rowIndex);
            if (account != null) {
                long accId = account.getLong("id");
                // The map goes from dimension number to the member ids allowed for this account.
                // Each dimension listed by getDimNumberMap is then narrowed on the changed row by
                // setDimMemFilter.
                Map<String, Set<Long>> map = AccountMemberUtil.getAccountDimValMapWithCache(accId, getModelId(),getPageCache());
                Map<String,String> dimNumberMap = getDimNumberMap();
                for( Map.Entry<String,String> entry : dimNumberMap.entrySet()){
                    setDimMemFilter(rowIndex,map,entry.getKey(),entry.getValue());
                }
            }
        }else if("cb_process".equals(key)){
            // Clearing the process combo is undone by putting the old value back, so the combo can
            // never be left empty by the user.
            String newvalue = changeData.getNewValue() == null ? null : changeData.getNewValue().toString();
            if(null == newvalue || newvalue.length() <= 0) {
                this.getModel().setValue("cb_process", changeData.getOldValue());
                return;
            }
            // Combo item values are the InvProcessEnum index character written as a string (see
            // initProcessCommon), so the first character is turned back into a process number and
            // then into the matching member id.
            DynamicObject process = getProcess(getModelId(), InvProcessEnum.getNumber(changeData.getNewValue().toString().charAt(0)));
            if(null != process ){
                this.getModel().setValue("process", process.getLong("id"));
            }
        }else if("adjustment".equals(key)){
            boolean isAdjust = (boolean) changeData.getNewValue();
            // The combo list is rebuilt first. With adjustment off, the combo is enabled and reset
            // to the EOE/EJE default. With adjustment on, it is set to the ERAdj member if this
            // model has one.
            this.initProcessCommon();
            if(!isAdjust) {
                this.getView().setEnable(true,"cb_process");
                String number=setDefaultProcess(getModelId());
                // setDefaultProcess already set cb_process when it found a member; when it found
                // none it returns "EJE", and the combo is set to that index while process is left
                // unchanged.
                this.getModel().setValue("cb_process", InvProcessEnum.getIndex(number));
            }else{
                DynamicObject process = getProcess(getModelId(), "ERAdj");
                if(null != process ){
                    this.getModel().setValue("process", process.getLong("id"));
                    this.getModel().setValue("cb_process", InvProcessEnum.getIndex(process.getString("number")));
                }
            }
        } else if ("isonlylinked".equals(key)) {
            boolean isonlylinked = (boolean) changeData.getNewValue();
            if(isonlylinked){
                String msg = ResManager.loadKDString("启用成功后请在合并所有权设置界面进行关联！",
                        "InvelimTemplatePlugin_7", "fi-bcm-formplugin", new Object[0]);
                // Shown for 3000 ms only when the flag is turned on; turning it off shows nothing.
                this.getView().showSuccessNotification(msg, 3000);
            }
        } else if ((CTL_DESCRIPTION.equals(key) || CTL_RULEEXPR.equals(key) || CTL_RULEEXPRDEPT.equals(key)) && BillStatus.C.name().equals(getBillStatus())) {
            if (StringUtils.isEmpty((String) changeData.getNewValue()) && null != changeData.getOldValue()) {
                getModel().setValue(key, changeData.getOldValue(), rowIndex);
            }
        }
    }

    /**
     * InvelimTemplatePlugin#setDimMemFilter 方法的入参
     * @return 维度属性设置
     */
    private Map<String,String> getDimNumberMap(){
        // Maps dimension number to the field key holding it, for example the data-sort dimension
        // number to "datasource". The change-type field is included only when the model has that
        // dimension, and user-defined fields only for slots getDimKeyCache resolved.
        Map<String,String> dimNumberMap = new HashMap<>();
        dimNumberMap.put(DimTypesEnum.DATASORT.getNumber(),CTL_DATASORT);
        dimNumberMap.put(DimTypesEnum.MULTIGAAP.getNumber(),CTL_MULTIGAAP);
        if(isExistChangeTypeDimension()){
            dimNumberMap.put(DimTypesEnum.CHANGETYPE.getNumber(),CTL_CHANGETYPE);
        }

        Map<String, String> dimKeyCache = getDimKeyCache();
        for (int i = 1; i <= 6; i++) {
            String userDefinedIndex = "userdefine" + i;
            String userDefinedNumber = dimKeyCache.get(userDefinedIndex);
            if(StringUtils.isNotEmpty(userDefinedNumber)) {
                dimNumberMap.put(userDefinedNumber,userDefinedIndex);
            }
        }
        return dimNumberMap;
    }

    /**
     * 将维度id作为参数，进行模板字段的维度成员值设置
     * @param rowIndex 行号
     * @param map  维度数据集
     * @param dimNumber 维度编码
     * @param fieldName 模板上维度字段名
     */
    private void setDimMemFilter(int rowIndex,Map<String, Set<Long>> map,String dimNumber,String fieldName ){
        // When the account mapping has no entry for this dimension, the field is left as it is.
        Collection<Long> dataSortIds = map.get(dimNumber);
        if(dataSortIds!=null){
            QFilter idFilter = new QFilter("id", "in", dataSortIds);
            QFilter leafFiler = new QFilter("isleaf", "=", "1");
            String dsEntityId = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber);
            // Only leaf members among the allowed ids count. For example, if ids {10, 11} are
            // allowed but only 10 is a leaf, the query returns one row and the field is set to 10.
            DynamicObjectCollection dync = QueryServiceHelper.query(dsEntityId,
                    "id,name,number,isleaf", new QFilter[]{idFilter,leafFiler});
            if(dync.size()==1){//  该字段有且仅有一个值，直接设置
                DynamicObject dynamicObject =dync.get(0);
                getModel().setValue(fieldName,dynamicObject.getLong("id"),rowIndex);
            }else {//  该字段不只一个值，则检查当前值是否满足过滤条件
                DynamicObject dyn=(DynamicObject)getModel().getValue(fieldName,rowIndex);
                if(dyn!=null){// 若满足过滤条件不用处理，反之设置为空
                    long id =dyn.getLong("id");
                    List<Long> ids =dync.stream().map(x->x.getLong("id")).collect(Collectors.toList());
                    if(!ids.contains(id)){
                        getModel().setValue(fieldName,null,rowIndex);
                    }
                }
            }
        }
    }

    /**
     * 基于维度（一般为过滤层级）生成过滤filter
     * @param dimNumber 过滤维度
     * @param accKey 关联维度
     * @return QFilter
     */
    private QFilter getDimMapFilter(String dimNumber, String accKey){
        IDataModel model =getModel();
        // Reads the account from whichever entry row is current when this runs, not from a row
        // chosen by the caller.
        int index = model.getEntryCurrentRowIndex(CTL_ENTRYENTITY);
        DynamicObject acct =(DynamicObject) model.getValue(accKey,index);
        if(acct!=null) {
            long accId = acct.getLong("id");
            Map<String,Set<Long>> map = AccountMemberUtil.getAccountDimValMapWithCache(accId,getModelId(),getPageCache());
            Collection<Long> ids = map.get(dimNumber);
            if(ids !=null){
                // Restricts the selector to the member ids mapped to the account for this
                // dimension.
                return new QFilter("id","in",ids);
            }
        }
        return null;
    }

    /**
     * 新建表格行后，进行默认值的设置
     * @param e 表格添加行对象
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        IDataModel model =getModel();
        DynamicObject modelDyn = (DynamicObject) model.getValue("model");
        // Defaults are skipped when the bill has no model yet or while a CopyEntryRow operation is
        // running, so copied rows keep their copied members.
        if (modelDyn != null && !isCopy) {
            Map<String,String> dimDefaultId = geneDimDefaultId(modelDyn);
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for(RowDataEntity rowData : rowDataEntities) {
                for (Map.Entry<String, String> entry : dimDefaultId.entrySet()) {
                    // The cached ids are stored as strings, so each is parsed to a long before it
                    // is set on every new row.
                    model.setValue(entry.getKey(), Long.valueOf(entry.getValue()), rowData.getRowIndex());
                }
            }
        }
    }

    /**
     * 复制时对一些字段document重置
     * @param e 界面对象
     */
    @Override
    public void afterCopyData(EventObject e){
        super.afterCopyData(e);
        IDataModel model =getModel();
        String name =model.getDataEntity(true).getString(NAME);
        // The copy's name gets the suffix "copy" appended to the source name, and the share-ratio
        // combo is rebuilt for the current model.
        model.setValue(NAME,name+"copy");
        initComboItems(getModelId());
    }

    /**
     * 加载界面数据时，初始化过程下拉框，并为已启用模板补全自定义维度默认值
     * @param e  界面对象
     */
    public void afterLoadData(EventObject e) {
        IDataModel model = this.getModel();
        String status = (String)model.getValue("billstatus");
        // The process combo list must be built before cb_process is set, so the stored process can
        // be shown as a combo index.
        initProcessCommon();
        Object obj =getModel().getValue("process");
        if(null!=obj) {
            char index = InvProcessEnum.getIndex(((DynamicObject) obj).getString("number"));
            this.getModel().setValue("cb_process", index);
            // Marks the model unchanged so that syncing the combo from the stored process does not
            // count as an unsaved edit.
            this.getModel().setDataChanged(false);
        }else{
            boolean isGenerate = (boolean)this.getModel().getValue("adjustment");
            ConfigServiceHelper.getBoolParam(getModelId(), "CM02");
            DynamicObject process;
            // For bills without a process, adjustment bills default to the ERAdj member and others
            // to an EOE or EJE leaf; both fields are left empty when no member matches.
            if(isGenerate){
                process = getProcess(getModelId(), "ERAdj");
            }else{
                process =getProcess(getModelId(),"EOE","EJE");
            }
            if (process != null) {
                char index = InvProcessEnum.getIndex(process.getString("number"));
                getModel().setValue("cb_process", index);
                getModel().setValue("process",process.getLong("id"));
            }
        }
        // For a status C template, missing user-defined members are filled with defaults and saved
        // straight away.
        if("C".equals(status)) {
            int entryRowCount = model.getEntryRowCount(CTL_ENTRYENTITY);
            boolean modify = false;
            Map<String, String> dimDefaultId = null;
            DynamicObject modelDyn = (DynamicObject) model.getValue("model");
            if (entryRowCount > 0) {
                Map<String, String> dimKeys = getDimKeyCache();
                for (int i = 1; i <= 6; i++) {
                    String value = dimKeys.get("userdefine"+i);
                    // Stops at the first user-defined slot with no dimension, so slots after a gap
                    // are never checked.
                    if(!StringUtils.isNotEmpty(value)){
                        break;
                    }
                    // Only row 0 is checked for each slot. When row 0 is empty, every row gets
                    // that slot's default, overwriting any values other rows had.
                    if (model.getValue("userdefine" + i, 0) == null) {
                        for (int j = 0; j < entryRowCount; j++) {
                            if (dimDefaultId == null) {
                                dimDefaultId = geneDimDefaultId(modelDyn);
                            }
                            model.setValue("userdefine" + i, Long.valueOf(dimDefaultId.get("userdefine" + i)), j);
                            modify = true;
                        }
                    }
                }
            }
            if (modify) {
                // Saves the data entity directly through SaveServiceHelper, without running the
                // bill's save operation.
                SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity(true)});
            }
            initComboItems(getModelId());
        }else{
            initComboItems(getModelId());
        }
    }

    /**
     * 生成默认维度成员id
     * @param modelDyn 动态对象
     * @return id
     */
    private Map<String,String> geneDimDefaultId(DynamicObject modelDyn){
        // Computed once per page and then read back from CACHE_DEFAULT_DIM, so later changes to
        // the model's flags or members are not seen until the page is reopened.
        String defaultCache = getPageCache().get(CACHE_DEFAULT_DIM);
        Map<String,String> dimDefaultId;
        if(StringUtils.isEmpty(defaultCache)){
            boolean isspptdatasort = modelDyn.getBoolean("isspptdatasort");
            boolean isspptmultrule = modelDyn.getBoolean("isspptmultrule");
            dimDefaultId = new HashMap<>();
            QFilter modelFilter = QFilter.of("model = ?",new Object[]{modelDyn.getLong("id")});
            // Data source defaults to the member numbered "Actual" only when the model supports
            // data sort; multi-GAAP defaults to "PRCGAAP" only when it supports multiple rules. A
            // missing member simply leaves that key out of the map.
            if(isspptdatasort){
                QFilter numberFilter = QFilter.of("number = ?",new Object[]{"Actual"});
                DynamicObject queryOne = QueryServiceHelper.queryOne(SysDimensionEnum.DataSort.getMemberTreemodel(), "id", numberFilter.and(modelFilter).toArray());
                if(queryOne!=null){
                    dimDefaultId.put("datasource",queryOne.getString("id"));
                }
            }
            if(isspptmultrule){
                QFilter numberFilter = QFilter.of("number = ?",new Object[]{"PRCGAAP"});
                DynamicObject queryOne = QueryServiceHelper.queryOne(SysDimensionEnum.MultiGAAP.getMemberTreemodel(), "id", numberFilter.and(modelFilter).toArray());
                if(queryOne!=null){
                    dimDefaultId.put("multigaap",queryOne.getString("id"));
                }
            }
            String cacheDim = getPageCache().get(CACHE_DIM);
            // Reads the map written by getDimKeyCache; this method depends on CACHE_DIM already
            // being in the page cache.
            Map<String, String> dimKeys = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(cacheDim);
            for (int i = 1; i <= 6; i++) {
                String value = dimKeys.get("userdefine"+i);
                if(!StringUtils.isNotEmpty(value)){
                    break;
                }
                // A user-defined dimension numbered D defaults to its member numbered D followed
                // by "None" in this model. The loop stops at the first slot without a dimension.
                QFilter numberFilter = QFilter.of("number = ?",new Object[]{value+"None"});
                DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_userdefinedmembertree", "id", numberFilter.and(modelFilter).toArray());
                if(queryOne!=null){
                    dimDefaultId.put("userdefine"+i,queryOne.getString("id"));
                }
            }
            // Values are stored as strings, which callers turn back into longs with Long.valueOf.
            getPageCache().put(CACHE_DEFAULT_DIM, toByteSerialized(dimDefaultId));
        }else{
            dimDefaultId = (Map<String,String>) deSerializedBytes(defaultCache);
        }
        return dimDefaultId;
    }

    /**
     * 对控件更换成单成员维度
     * @param e 控件对象
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {

        // Until CACHE_DIM exists no control is replaced, because the page key for each field comes
        // from that cached map.
        String f7Key = e.getKey();
        String cacheDim = getPageCache().get(CACHE_DIM);
        if (!StringUtils.isEmpty(cacheDim)) {
            Map<String, String> dimKeys = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(cacheDim);
            String pagekey = dimKeys.get(f7Key);
            // Only keys registered in initialize get a single-member F7, and each is built once
            // per plugin instance and reused from cacheControls afterwards.
            if (getDimKeysFromCache().containsKey(f7Key)) {
                SingleF7TypeEnum type = getDimKeysFromCache().get(f7Key);
                Control ctrl =cacheControls.get(f7Key);
                if(ctrl!= null){
                    e.setControl(ctrl);
                }else{
                    // pagekey is the dimKeys value for this field, for example "datasort" for
                    // "datasource" or the dimension number for a userdefine slot. The select
                    // handler receives every registered key.
                    BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(getView(), getModel(), getModelId(), pagekey, f7Key, ev -> getSingleMemberF7Handle(Lists.newArrayList(getDimKeysFromCache().keySet())).beforeSingleMemberF7Select(ev), false,type);
                    f7.setDisplayProp("name");
                    Map<String, Object> customData = f7.getCustomData();
                    if (customData == null) {
                        customData = new HashMap<>();
                        f7.setCustomData(customData);
                    }
                    // Puts isContainShare = false into the F7's custom data, creating the map
                    // first if the control has none.
                    customData.put("isContainShare", false);
                    e.setControl(f7);
                    cacheControls.put(f7Key,f7);
                }
            }
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // These parameters are set by itemClick on bar_new. Model, scenario and catalog are
        // applied only when both model and scenario are present.
        Long modelId =(Long) formShowParameter.getCustomParam("model");
        Long scenarioId =(Long) formShowParameter.getCustomParam("scenario");
        Object templateCatalog = formShowParameter.getCustomParam("templateCatalog");
        if (modelId != null && scenarioId != null) {
            IDataModel iDataModel = this.getModel();
            iDataModel.setValue("model", modelId);
            iDataModel.setValue("scenario", scenarioId);
            iDataModel.setValue("templatecatalog", templateCatalog);
            initProcessCommon();
            // Sets the EOE/EJE process on the new bill after the combo list exists, then builds
            // the share-ratio type options.
            setDefaultProcess(modelId);
            initComboItems(modelId);
        }
    }

    private void initProcessCommon() {
        ComboEdit ce = (ComboEdit) this.getControl("cb_process");
        // Lists only leaf process members of this model whose number belongs to InvProcessEnum.
        // Each label is "number name" and each value is the enum index character as a string.
        List<ComboItem> items = new ArrayList<>(10);
        List<String> ls = InvProcessEnum.getAllNumber();
        QFBuilder qfBuilder =new QFBuilder("model","=",getModelId());
        qfBuilder.add("number","in",ls);
        qfBuilder.add("isleaf","=",true);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_processmembertree","number,name",qfBuilder.toArray());
        for(DynamicObject dy:doc){
            String number = dy.getString("number");
            if(!ls.contains(number)) {
                continue;
            }
            String name = dy.getString("name");
            items.add(new ComboItem(new LocaleString(number + " " + name),InvProcessEnum.getIndex(number)+""));
            // Removing the number after it is used means a number returned more than once by the
            // query yields only one combo item.
            ls.remove(number);
        }
        ce.setComboItems(items);
    }

    /**
     * Queries for an EOE or EJE leaf. If one is found, both the combo and the process field are
     * set and its number is returned; otherwise nothing is changed and "EJE" is returned.
     */
    public String setDefaultProcess(Long modelId) {
        DynamicObject process =getProcess(modelId,"EOE","EJE");
        if(process!=null) {
            char index = InvProcessEnum.getIndex(process.getString("number"));
            getModel().setValue("cb_process", index);
            getModel().setValue("process",process.getLong("id"));
            return process.getString("number");
        }
        return "EJE";
    }

    /**
     * Returns one leaf process member of the model whose number is among the given ones, or null
     * when none exists; the query sets no order to choose between several matches.
     */
    public DynamicObject getProcess(Long modelId,String ... processNumber) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("number", "in", processNumber);
        qfBuilder.add("isleaf", "=", true);
        return QueryServiceHelper.queryOne("bcm_processmembertree", "id,number", qfBuilder.toArray());
    }

    /**
     * 根据父页面的参数进行新建对象设置
     * @param args  新建事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Audit, unaudit and save first check the matching toolbar permission through checkPerm.
        // Any other operation gets an empty key and skips the check.
        String operateKey = "";
        if(args.getSource()instanceof Audit){
            operateKey = ((Audit)args.getSource()).getOperateKey();
        }else if(args.getSource()instanceof UnAudit){
            operateKey = ((UnAudit)args.getSource()).getOperateKey();
        }else if(args.getSource()instanceof Save){
            operateKey = ((Save)args.getSource()).getOperateKey();
        }
        switch (operateKey) {
            case "audit":
                this.checkPerm("bar_audit");
                break;
            case "unaudit":
                this.checkPerm("bar_unaudit");
                break;
            case "save":
                this.checkPerm("bar_save");
                break;
            default:
        }
        if(args.getSource()instanceof New){
            New event = (New)args.getSource();
            Map<String, Object> parameter = event.getParameter();
            DynamicObject model = (DynamicObject)this.getModel().getValue("model");
            DynamicObject scenario = (DynamicObject)this.getModel().getValue("scenario");
            // New is cancelled when model or scenario is missing, but whichever of the two is
            // present is still copied into the operation parameters.
            if (model == null || scenario == null) {
                args.setCancel(true);
            }
            if (model != null) {
                parameter.put("model",model.getPkValue());
            }
            if(scenario!=null){
                parameter.put("scenario",scenario.getPkValue());
            }
        } else if (args.getSource() instanceof CopyEntryRow) {
           // Cleared again in afterDoOperation; in between, afterAddRow skips default members.
           isCopy = true;
        }
    }

    /**
     * 在工具栏新建模板打开新标签，有体系情景校验
     * @param evt 工具栏点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("bar_new".equals(evt.getItemKey())) {
            // Opens a blank template of the same form in a new main tab, passing model, scenario
            // and the current catalog so that afterCreateNewData can prefill them. Nothing opens
            // when model or scenario is unset.
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("bcm_invelimtemplate");
            billShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
            DynamicObject model = (DynamicObject)this.getModel().getValue("model");
            DynamicObject scenario = (DynamicObject)this.getModel().getValue("scenario");
            if (model == null || scenario == null) {
                getView().showErrorNotification(ResManager.loadKDString("体系情景未设置", "InvelimTemplatePlugin_6",
                        "fi-bcm-formplugin", new Object[0]));
                return ;
            }
            billShowParameter.setCustomParam("model", model.getPkValue());
            billShowParameter.setCustomParam("scenario", scenario.getPkValue());
            billShowParameter.setCustomParam("templateCatalog", this.getValue("templateCatalog_id"));
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(billShowParameter);
        }
        // After unaudit, the share-ratio type options are rebuilt for the current model.
        if("bar_unaudit".equals(evt.getItemKey())){
            initComboItems(getModelId());
        }
    }

    //根据股权关系类型生成持股比例套餐字段下拉框
    private void initComboItems (Long modelId) {
        // Keeps only relation types marked in use; each item shows the type's description and
        // stores its type code.
        ComboEdit ce = (ComboEdit) this.getControl("invrelatype");
        List<ComboItem> items = new ArrayList<>();
        Map<String,InvRelaTypeConfigUtil> invRelaTypeConfig = InvRelaTypeConfigUtil.getInvRelaTypeConfig(modelId);
        invRelaTypeConfig.forEach((k,v)->{
            boolean inUse = v.getInUse();
            //仅保留使用中的类型
            if (inUse) {
                items.add(new ComboItem(new LocaleString(v.getDesc()),v.getType()));
            }
        });
        ce.setComboItems(items);
        Set<String> allvalue = items.stream().map(t -> t.getValue()).collect(Collectors.toSet());
        Object invrelatypeObj = getModel().getValue("invrelatype");
        //当前值不在可选项中时清空
        if (!allvalue.contains(invrelatypeObj)){
            getModel().setValue("invrelatype",null);
        }
    }

    /**
     * 获取page缓存维度基层信息
     * @return  map
     */
    public Map<String,String> getDimKeyCache(){
        // The first call per page queries the model's user-defined dimensions and stores the map
        // in CACHE_DIM. Later calls merge the cached map into the dimKeys field. Either way the
        // shared field itself is returned, so callers read and change the same map.
        String cacheDim = getPageCache().get(CACHE_DIM);
        if (StringUtils.isEmpty(cacheDim)) {
            List<String> userDefineds = DimensionServiceHelper.getUserDefineDimensionNumListByModel(getModelId());
            Map<String,String> numMapped = DimensionServiceHelper.getDimensionNumMapped(getModelId());
            Map<String,String> userName =  DimensionServiceHelper.getUserDefineDimensionNumAndNameByModel(getModelId(),false);
            for(int i=1;i<=userDefineds.size();i++){
                String userDefinedNumber = userDefineds.get(i-1);
                // For example, a model dimension N that getDimensionNumMapped places in slot
                // "dim2" gives "userdefine2" = N and "userdefine2name" = its display name.
                dimKeys.put(userdefineMap2Nums.get(numMapped.get(userDefinedNumber)),userDefinedNumber);
                dimKeys.put(userdefineMap2Nums.get(numMapped.get(userDefinedNumber))+"name",userName.get(userDefinedNumber));
            }
            getPageCache().put(CACHE_DIM, ObjectSerialUtil.toByteSerialized(dimKeys));
        }else{
            dimKeys.putAll((Map<String, String>)ObjectSerialUtil.deSerializedBytes(cacheDim));
        }
        return dimKeys;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The model field must already be set, since its flags and id are read below without a
        // null check.
        DynamicObject modelDyn = (DynamicObject) getModel().getValue("model");
        initProcessCommon();
        EntryGrid grid = (EntryGrid) this.getControl(CTL_ENTRYENTITY);
        Map<String, String> dimKeyCache = getDimKeyCache();
        // Each used user-defined slot gets its column header from the cached dimension name and
        // becomes required and visible; unused slots are hidden.
        for(int i=1;i<=6;i++){
            String userDefinedIndex ="userdefine"+i;
            String userDefinedNumber = dimKeyCache.get(userDefinedIndex);
            if(StringUtils.isNotEmpty(userDefinedNumber)) {
               String userDefinedName = dimKeyCache.get(userDefinedIndex+"name");
               grid.setColumnProperty(userDefinedIndex, "header", new LocaleString(userDefinedName));
               grid.setMustInput(userDefinedIndex,true);
               this.getView().setVisible(true,userDefinedIndex);
            }else{
                this.getView().setVisible(false,userDefinedIndex);
            }
        }

        // Data source, multi-GAAP and my-company columns are shown and required only when the
        // model supports that dimension.
        boolean isspptdatasort = modelDyn.getBoolean("isspptdatasort");
        this.getView().setVisible(isspptdatasort, CTL_DATASORT);
        grid.setMustInput(CTL_DATASORT,isspptdatasort);

        boolean isspptmultrule = modelDyn.getBoolean("isspptmultrule");
        this.getView().setVisible(isspptmultrule, CTL_MULTIGAAP);
        grid.setMustInput(CTL_MULTIGAAP,isspptmultrule);

        boolean existsMyCompanyDim = DimensionServiceHelper.existsMyCompanyDim(modelDyn.getLong("id"));
        this.getView().setVisible(existsMyCompanyDim, "commycompany");
        grid.setMustInput("commycompany",existsMyCompanyDim);

        Object bpObj =getModel().getValue("process");
        // The combo is synced from the stored process, so initProcessCommon must have filled the
        // item list first.
        if(null!=bpObj) {
            String number=((DynamicObject)this.getModel().getValue("process")).getString("number");
            this.getModel().setValue("cb_process", InvProcessEnum.getIndex(number));
        }
    }
    private Object getBillStatus(){
        // The status is read from the database, not from the form. An unsaved bill (id 0) or a
        // missing row gives null, so status changes not yet saved are not seen.
        long id =getModel().getDataEntity().getLong("id");
        if( 0 !=id ){
            DynamicObject d = QueryServiceHelper.queryOne( "bcm_invelimtemplate", "billstatus",  new QFilter("id", "=", id).toArray());
            if(d != null) {
                return d.get("billstatus");
            }
        }
        return null;
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if(CTL_RULEEXPR.equals(key)||CTL_RULEEXPRDEPT.equals(key)){
            // Only the first selected row is edited; with no selection nothing opens.
            int[] selectRows = ((EntryGrid) this.getView().getControl(CTL_ENTRYENTITY)).getSelectRows();
            if(selectRows.length<1){
                return;
            }
            int selectRow= selectRows[0];
            String ruleFormula = (String)getModel().getValue(CTL_RULEEXPR, selectRow);
            // Both the formula and department formula cells share one ruleexprsource column
            // holding the editable source of whichever formula is set.
            String ruleFormulasource = (String)getModel().getValue("ruleexprsource", selectRow);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_invchangeformula");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
            Object billstatus = getBillStatus();
            // The editor gets the stored bill status under "enable" only when the bill has been
            // saved.
            if (billstatus != null) {
                formShowParameter.setCustomParam("enable", billstatus);
            }
            // The stored source is passed only when the clicked cell has a value. A row whose
            // other formula cell is filled therefore opens the editor empty.
            if(StringUtils.isEmpty((String)getModel().getValue(key, selectRow))){
                formShowParameter.setCustomParam("formula",null);
            }else {
                formShowParameter.setCustomParam("formula",ruleFormulasource);
            }
            formShowParameter.setCustomParam("sharescaletype", getModel().getDataEntity().getString("invrelatype"));
            // The clicked field key is used as the callback action id, so closedCallBack knows
            // which cell to fill.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
            getView().showForm(formShowParameter);
        }else if(CTL_DESCRIPTION.equals(key)){
            int[] selectRows = ((EntryGrid) this.getView().getControl(CTL_ENTRYENTITY)).getSelectRows();
            if (selectRows.length < 1) {
                return;
            }
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_largertextedit");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            int selectRow= selectRows[0];
            formShowParameter.setCustomParam("textareafield", getModel().getValue(CTL_DESCRIPTION, selectRow));
            Object billstatus = getBillStatus();
            // The description editor opens locked when the saved bill is in status C.
            if (billstatus != null && BillStatus.C.name().equals(billstatus)) {
                formShowParameter.setCustomParam("lock",Boolean.TRUE);
            }
            formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
            getView().showForm(formShowParameter);
        }
    }

    /**
     * 回调后回填公式或描述
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        if(CTL_RULEEXPR.equals(actionId)||CTL_RULEEXPRDEPT.equals(actionId) || CTL_DESCRIPTION.equals(actionId)) {
            if (e.getReturnData() != null) {
                // The value is written to the first row selected when the dialog closes. A null
                // return, as when the dialog is cancelled, changes nothing.
                int[] selectRows = ((EntryGrid) this.getView().getControl(CTL_ENTRYENTITY)).getSelectRows();
                if (selectRows.length < 1) {
                    return;
                }
                int selectRow = selectRows[0];
                Map<String, String> returnData = (HashMap) e.getReturnData();
                if (CTL_DESCRIPTION.equals(actionId)) {
                    // The description dialog returns its text under "textareafield", and an absent
                    // key clears the cell to an empty string.
                    getModel().setValue(CTL_DESCRIPTION, returnData.getOrDefault("textareafield", ""), selectRow);
                    return;
                }
                // Stores the formula source and the display name in the clicked cell, then empties
                // the other formula cell, so a row keeps only one of ruleexpr and ruleexprdept.
                getModel().setValue("ruleexprsource", returnData.get("formula"), selectRow);
                getModel().setValue(actionId, returnData.get("name"), selectRow);
                if (CTL_RULEEXPR.equals(actionId))
                    getModel().setValue(CTL_RULEEXPRDEPT, "", selectRow);
                else
                    getModel().setValue(CTL_RULEEXPR, "", selectRow);
            }
        }
    }

    /**
     *
     * @param afterDoOperationEventArgs 执行相关操作
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The copy flag is cleared whether or not the row copy succeeded.
        if (afterDoOperationEventArgs.getSource() instanceof CopyEntryRow) {
            isCopy = false;
        }
        // A failed save writes no log here, since none of the later branches match "save".
        if("save".equals(afterDoOperationEventArgs.getOperateKey())&&afterDoOperationEventArgs.getOperationResult().isSuccess()){
            Object pkid = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().get(0);
            // Investment relations that point at the saved template but have a different relation
            // type than the template now holds are detached by setting their template reference to
            // 0 and saving them.
            Map<Object, DynamicObject> invrelations = BusinessDataServiceHelper.loadFromCache("bcm_invrelation", "invelimtemplate",
                    new QFilter("invelimtemplate.id", "=", pkid)
                            .and("invrelatype", "!=", getValue("invrelatype")).toArray());
            invrelations.forEach((id,invrelation)-> invrelation.set("invelimtemplate", 0L));
            SaveServiceHelper.save(invrelations.values().toArray(new DynamicObject[0]));
            BillShowParameter billShowParameter = (BillShowParameter)this.getView().getFormShowParameter();
            if(billShowParameter!=null&&billShowParameter.getPkId()!=null){
                DynamicObject dataEntityAfter = BusinessDataServiceHelper.loadSingle(pkid, "bcm_invelimtemplate");
                // If the saved pk is the one the form was opened with and the template has no
                // catalog, it is put in the model's catalog numbered "root".
                if(billShowParameter.getPkId().equals(pkid)){
                    if(dataEntityAfter.get("templatecatalog")==null||StringUtils.isEmpty(dataEntityAfter.get("templatecatalog").toString())){
                        QFBuilder qf = new QFBuilder();
                        qf.add(new QFilter("number","=","root"));
                        qf.add(new QFilter("model", "=", dataEntityAfter.getLong("model.id")));
                        DynamicObject temp = BusinessDataServiceHelper.loadSingle("bcm_invtemplatecatalog", "id", qf.toArray());
                        dataEntityAfter.set("templatecatalog",temp.getLong("id"));
                        SaveServiceHelper.save(new DynamicObject[]{dataEntityAfter});
                    }
                }else{
                    // When the saved pk differs from the pk the form was opened with, the catalog
                    // of the opened bill is copied onto the saved one.
                    DynamicObject dataEntitySource = BusinessDataServiceHelper.loadSingle(billShowParameter.getPkId(), "bcm_invelimtemplate");
                    dataEntityAfter.set("templatecatalog",dataEntitySource.getDynamicObject("templatecatalog"));
                    SaveServiceHelper.save(new DynamicObject[]{dataEntityAfter});
                }

            }
            writeOperationLog(getOperationSave(), this.getModel().getValue(BILLNO).toString(),
                    this.getModel().getValue(NAME).toString(), getOperationStstusSuccess());
        }else if("delete".equals(afterDoOperationEventArgs.getOperateKey())){
            if(afterDoOperationEventArgs.getOperationResult().isSuccess()){
                writeOperationLog(getOperationDelete(), this.getModel().getValue(BILLNO).toString(),
                        this.getModel().getValue(NAME).toString(), getOperationStstusSuccess());
            }else {
                writeOperationLog(getOperationDelete(), this.getModel().getValue(BILLNO).toString(),
                        this.getModel().getValue(NAME).toString(), getOperationStstusFail());
            }
        }  else if ("audit".equals(afterDoOperationEventArgs.getOperateKey())) {
            // Audit and unaudit are logged as enable and disable through writeLogs, for both
            // success and failure.
            writeLogs(afterDoOperationEventArgs.getOperationResult().isSuccess(), OpItemEnum.ENABLE.getName());
        } else if ("unaudit".equals(afterDoOperationEventArgs.getOperateKey())) {
            writeLogs(afterDoOperationEventArgs.getOperationResult().isSuccess(), OpItemEnum.DISABLE.getName());
        }
    }

    private void writeLogs(boolean status,String opName){
        String billno = (String)getModel().getValue("billno");
        // The log text is the bill number, the localized name and the operation name followed by
        // the success or failure word, separated by spaces, and is written against the current
        // model and the bcm_invelimtemplate entity.
        String name = ((ILocaleString)getModel().getValue("name")).getLocaleValue();
        if(status){
            String logs = String.format("%s %s %s", billno, name, opName + ResultStatusEnum.SUCCESS.getName());
            OperationLogUtil.writeOperationLog(opName, logs, getModelId(),"bcm_invelimtemplate");
        }else{
            String logs =  String.format("%s %s %s", billno, name, opName + ResultStatusEnum.FAIL.getName());
            OperationLogUtil.writeOperationLog(opName, logs, getModelId(),"bcm_invelimtemplate");
        }
    }
}
