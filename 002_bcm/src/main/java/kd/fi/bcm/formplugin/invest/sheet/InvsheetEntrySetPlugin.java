/*
 * Lets a user maintain the entries of one investment sheet template, stored as
 * bcm_invsheetttplentrys rows tied to a bcm_papertemplate record, one entry at a time. A tree on
 * the left lists the template's entries, and the focused node decides which entry is loaded into
 * the form model. afterCreateNewData runs initBaseInfo, initTree and refrushEntryInfo in that
 * order, and tree clicks, toolbar buttons and confirm callbacks loop back through initTree and
 * refrushEntryInfo. State is shared through the page cache under FOCUSNODEID, TREELIST,
 * showorgtype, IS_COPY, CACHE_DIM and CACHE_DEFAULT_DIM. A save is checked against the template's
 * debit/credit layout, and adding or deleting an entry rewrites the template's entry count.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.AccountMemberUtil;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.invest.InvProcessEnum;
import kd.fi.bcm.common.exception.NotificationException;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

/**
 * description: 投资分录设置插件
 */

public class InvsheetEntrySetPlugin extends AbstractBaseFormPlugin implements IBillPlugin {
    /**
     * Entity number of an entry. It is used to create a blank entry with newDynamicObject, to load
     * an entry with loadSingle, and to query the entry list of the current template.
     */
    public static final String BCM_INVSHEETTPLENTRY="bcm_invsheetttplentrys";
    /*
    维度清单
     */
    private static final String CACHE_DIM = "cache_dim";
	/**
	 * Page-cache key for the serialized map from entry field key to default member id.
	 * geneDimDefaultId builds the map once per page and reuses it after that.
	 */
	private static final String CACHE_DEFAULT_DIM = "cache_default_dim";

    /**
     * Key of the entry grid and also of the entry collection on the data entity. beforeDoOperation
     * reads the collection under this key to validate the debit and credit choices.
     */
    private static final String CTL_ENTRYENTITY = "invelimtplentry";
    public static final String ENTRYLISTTREE = "entrylisttree";
    /**
     * Page-cache key for the id of the tree node whose entry is in the model. The value is a
     * stored entry id, DEFAULT_ENTRY_ID for a new unsaved entry, or ROOT_ENTRY_ID when the root is
     * focused.
     */
    public static final String FOCUSNODEID = "focusnodeid";
    /**
     * Page-cache key for the JSON list of node maps (id, number, name, parentid). Add and copy
     * append a placeholder node to this list before redrawing the tree.
     */
    public static final String TREELIST = "treelist";
    public static final String TOOLBARAP = "toolbarap";
    public static final String BTN_ADDENTRY = "btn_addentry";
    public static final String BTN_SAVE = "btn_save";
    public static final String BTN_DELETE = "btn_delete";
    public static final String BTN_COPYENTRY = "btn_copyentry";
    public static final String BTN_REFRESH = "btn_refresh";

    /**
     * Maps a member field key to the page key passed to the single-member F7. Its key set drives
     * initialize. The userdefine slots are empty here and are filled per page in a copy made by
     * getDimKeyCache. The map is static and shared by every instance, and only the static block
     * writes to it.
     */
    private static final Map<String, String> dimKeys = new HashMap<>();
    /**
     * Turns a mapped dimension slot name ("dim1" to "dim6") into the matching entry field key.
     * getDimKeyCache uses it on the values returned by getDimensionNumMapped.
     */
    private static final Map<String, String> userdefineMap2Nums = new HashMap<>();

    /**
     * Id of the placeholder node for a new entry that has not been saved yet. While it is focused,
     * checkHasSave returns false and refrushEntryInfo creates a blank entry instead of loading
     * one.
     */
    public static final String DEFAULT_ENTRY_ID = "9999999999";
    /**
     * Id given to the tree root by genListTreeRootNode, and the parentid carried by every entry
     * node. checkRootNode compares the focus with this id.
     */
    public static final String ROOT_ENTRY_ID = "0";
    /**
     * Callback ids for the four confirm dialogs. confirmCallBack dispatches on them.
     */
    public static final String BTN_REFRESH_CONFIRM = "btn_refresh_confirm";
    public static final String BTN_SAVE_CONFIRM = "btn_save_confirm";
    public static final String BTN_NODECHANGE_CONFIRM = "btn_nodechange_confirm";
    public static final String BTN_DELETE_CONFIRM = "btn_delete_confirm";

    /**
     * Page-cache key holding "true" from a copy until the next save or reload. While it is set,
     * propertyChanged does not clear the opposite rule field, and beforeClosed keeps the dirty
     * flag.
     */
    public static final String IS_COPY = "isCopy";
   
   
    static {
        // Left is the field key that onGetControl and initialize see, and right is the page key
        // handed to the F7. The field key "datasource" is the only one whose page key differs
        // ("datasort").
        dimKeys.put("entity", "entity");
        dimKeys.put("mycompany", "mycompany");
        dimKeys.put("intercompany", "intercompany");
        dimKeys.put("process", "process");
        dimKeys.put("changetype", "changetype");
        dimKeys.put("audittrail", "audittrail");
        dimKeys.put("datasource", "datasort");
        dimKeys.put("multigaap", "multigaap");

        // The user-defined slots start blank. getDimKeyCache writes the model's dimension numbers
        // into its per-page copy, and a slot left blank means that the model has no dimension in
        // that position.
        dimKeys.put("userdefine1", "");
        dimKeys.put("userdefine2", "");
        dimKeys.put("userdefine3", "");
        dimKeys.put("userdefine4", "");
        dimKeys.put("userdefine5", "");
        dimKeys.put("userdefine6", "");
        userdefineMap2Nums.put("dim1", "userdefine1");
        userdefineMap2Nums.put("dim2", "userdefine2");
        userdefineMap2Nums.put("dim3", "userdefine3");
        userdefineMap2Nums.put("dim4", "userdefine4");
        userdefineMap2Nums.put("dim5", "userdefine5");
        userdefineMap2Nums.put("dim6", "userdefine6");
    }    
    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    public static final String BCM_FORMPLUGIN = "fi-bcm-formplugin";
    /**
     * Set only by initBaseInfo from the show parameters. The fields live in the plugin instance,
     * not in the page cache, and refrushEntryInfo passes modelId to setDefaultProcess.
     */
    private Long modelId;
    private Long scenarioId;
    private Long templateId;

    /**
     * Registers every dimKeys field as a single-member F7 limited to leaf members, through the
     * inherited asMapF7toType and initSingleMemberF7. The add, copy, delete and save buttons are
     * shown only outside view status.
     */
    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(new ArrayList<>(dimKeys.keySet()), SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
        getView().setVisible(!isViewStatus(), BTN_SAVE,BTN_ADDENTRY,BTN_COPYENTRY,BTN_DELETE);

    }

    /**
     * For "account", builds four filters (the current model, an account part that takes part in
     * offset, a storage type other than "3", leaf members). If no account matches them, the method
     * stops with a business exception. Otherwise it opens bos_listf7 with those filters. For
     * "audittrail", it restricts the list to datasource "3". The filter goes into the list filters
     * when the show parameter is a list, and into a serialized "customFilter" parameter otherwise.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String f7Key = beforeF7SelectEvent.getProperty().getName();
        if ("account".equals(f7Key)) {
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("model.id", "=", getModelId()));
            qFilters.add(QFilter.of("accountpart.isaccountoffset = ?", true));
            qFilters.add(QFilter.of("storagetype != ?", "3"));
            qFilters.add(QFilter.of("isleaf =?", "1"));
            // The existence check runs the same filters that the list will use, so the user gets
            // an explanatory message instead of an empty selection list.
            if(!QueryServiceHelper.exists("bcm_accountmembertree", qFilters.toArray(new QFilter[3]))){
                throw new KDBizException(ResManager.loadKDString("不存在参与抵销的科目，请在维度管理中对科目进行相关属性设置。","InvsheetEntrySetPlugin_0",BCM_FORMPLUGIN,new Object[0]));
            }
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.setFormId("bos_listf7");
            // setQFilters replaces whatever filters the list already had, while the audittrail
            // branch adds to the existing ones.
            formShowParameter.getListFilterParameter().setQFilters(qFilters);
        } else if ("audittrail".equals(f7Key)) {
            QFilter sourceFilter = new QFilter("datasource", "=", "3");
            if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(sourceFilter);
                formShowParameter.setFormId("bos_listf7");
                formShowParameter.getListFilterParameter().getQFilters().addAll(qFilters);
            } else {
                FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.setFormId("bos_listf7");
                formShowParameter.setCustomParam("customFilter",sourceFilter.toSerializedString());
            }
        }
    }


    /**
     * Wires clicks on the two rule fields and the description, the tree node click, the toolbar,
     * and the F7 listeners for account and audittrail. It also sets account-dependent filters on
     * datasource, multigaap, changetype and the user-defined member fields.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("ruleexpr","ruleexprdept","description");

        TreeView tview = (TreeView)this.getControl(ENTRYLISTTREE);
        // A click on the node that is already focused does nothing. Otherwise, unsaved changes on
        // a template that is not enabled raise a save prompt and leave the current entry loaded.
        // In every other case the clicked entry replaces the model.
        tview.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                String focusnodeID = getPageCache().get(FOCUSNODEID);
                String selectedNodeID = evt.getNodeId().toString();
                if (!focusnodeID.equals(selectedNodeID)) {
                    //数据已修改且模板未启用时，切换分录前先确认是否保存
                    Long id = ((DynamicObject)getModel().getValue("sheettemplate")).getLong("id");
                    DynamicObject invtemplation = BusinessDataServiceHelper.loadSingle( id,"bcm_papertemplate", "id,name,number,count,status");
                    if(getModel().getDataChanged() && invtemplation != null && !invtemplation.get("status").equals(InvSheetTemplateConstant.BillStatusEnum.ENABLE.getCode())){
                        getView().showConfirm(ResManager.loadKDString("数据已修改，是否保存数据?", "InvsheetEntrySetPlugin_6", BCM_FORMPLUGIN,new Object[0]),
                                MessageBoxOptions.YesNo, ConfirmTypes.Default,
                                new ConfirmCallBackListener(BTN_NODECHANGE_CONFIRM));
                    } else {
                        TreeNodeClickListener.super.treeNodeClick(evt);
                        // The new focus must be cached before refrushEntryInfo, which reads
                        // FOCUSNODEID to decide between loading a stored entry and creating a
                        // blank one. The parent node id is stored under "parent".
                        getPageCache().put(FOCUSNODEID, selectedNodeID);
                        getPageCache().put("parent", evt.getParentNodeId().toString());
                        refrushEntryInfo();
                    }

                }
            }
        });

        // Toolbar clicks arrive in itemClick.
        addItemClickListeners(TOOLBARAP);

        BasedataEdit account = this.getControl("account");
        BasedataEdit at = this.getControl("audittrail");
        account.addBeforeF7SelectListener(this);
        at.addBeforeF7SelectListener(this);
        
        BasedataEditSingleMemberF7 dataSort = (BasedataEditSingleMemberF7) this.getControl("datasource");
        BasedataEditSingleMemberF7 multiGap = (BasedataEditSingleMemberF7) this.getControl("multigaap");
        BasedataEditSingleMemberF7 changeType = (BasedataEditSingleMemberF7) this.getControl("changetype");
        // These filters come from the account on the current grid row at registration time.
        // getDimMapFilter returns null when that row has no account or the account has no mapping
        // for the dimension. Later account changes are handled row by row in setDimMemFilter.
        dataSort.setCustomFilter(getDimMapFilter(DimTypesEnum.DATASORT.getNumber(), "account"));
        multiGap.setCustomFilter(getDimMapFilter(DimTypesEnum.MULTIGAAP.getNumber(), "account"));
        changeType.setCustomFilter(getDimMapFilter(DimTypesEnum.CHANGETYPE.getNumber(), "account"));

        Map<String, String> dimKeyCache = getDimKeyCache();
        // Only slots that getDimKeyCache filled with a dimension number get a filter.
        // afterBindData hides the fields of the empty slots.
        for(int i = 1 ; i <= 6; i++) {
            //自定义维度字段标识
            String userDefinedIndex = "userdefine" + i;
            //自定义维度number
            String userDefinedNumber = dimKeyCache.get(userDefinedIndex);
            if(StringUtils.isNotEmpty(userDefinedNumber)) {
                BasedataEditSingleMemberF7 userControl = (BasedataEditSingleMemberF7) this.getControl(userDefinedIndex);
                userControl.setCustomFilter(getDimMapFilter(userDefinedNumber, "account"));
            }
        }

    }


    /**
     * Clicking the description opens bcm_largertextedit as a modal, seeded with the description of
     * the first selected row. When billstatus is C, the editor is locked. Nothing opens if no row
     * is selected. The callback id is the control key, which closedCallBack matches.
     */
    @Override
    public void click(EventObject evt) {
        Control source =(Control) evt.getSource();
        String key = source.getKey();
        if("description".equals(key))
        {
            int [] selectRows = ((EntryGrid)getView().getControl(CTL_ENTRYENTITY)).getSelectRows();
            if(selectRows.length<1)
            {
                return;
            }
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_largertextedit");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            int selectRow= selectRows[0];
            formShowParameter.setCustomParam("textareafield", getModel().getValue("description",selectRow));
            Object billstatus = getModel().getValue("billstatus");
            if(billstatus != null){
                if(BillStatus.C.name().equals(billstatus)){
                    formShowParameter.setCustomParam("lock", true);
                }
            }
            formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
            getView().showForm(formShowParameter);
        }
    }


    /**
     * A null return (the editor was closed without confirming) leaves the text untouched. The
     * selection is read again at close time, so the text goes to whichever row is first selected
     * at that moment, and an empty selection drops it.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        final String actionId = e.getActionId();
        if("description" .equals(actionId)){
            if(e.getReturnData()!=null){
                int [] selectRows = ((EntryGrid)getView().getControl(CTL_ENTRYENTITY)).getSelectRows();
                if(selectRows.length<1)
                {
                    return;
                }
                int selectRow= selectRows[0];
                Map<String, String> returnData = (HashMap) e.getReturnData();
                getModel().setValue("description", returnData.getOrDefault("textareafield", ""), selectRow);
            }

        }

    }

    /**
     * Dispatches the confirm dialogs by callback id. Delete, save and refresh act only on Yes. A
     * node-change answer is handled for both Yes and No.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if(BTN_DELETE_CONFIRM.equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes){
            String focusnodeID = getPageCache().get(FOCUSNODEID);
            // The placeholder has no stored row, so deleting it only rebuilds the tree. For a
            // stored entry, the row is deleted and the template count is refreshed.
            if(!DEFAULT_ENTRY_ID.equals(focusnodeID)){
                DeleteServiceHelper.delete(getModel().getDataEntityType(),new Long[]{(Long)getModel().getValue("id")});
                updateEntryCount();
            }
            // The deleted id is no longer in the rebuilt list, so updateTreeView falls back to the
            // first entry, or to the root when none is left. refrushEntryInfo then loads that
            // node.
            initTree();
            refrushEntryInfo();
            getView().showSuccessNotification(
                    ResManager.loadKDString("删除成功。", "InvsheetEntrySetPlugin_7", BCM_FORMPLUGIN, new Object[0]));
        }else if(BTN_SAVE_CONFIRM.equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes){
             // Runs the form's save, which goes through beforeDoOperation and afterDoOperation.
             // After Yes, the add or copy button has to be pressed again.
             getView().invokeOperation("save");
        } else if(BTN_NODECHANGE_CONFIRM.equals(event.getCallBackId())){
            if(event.getResult() == MessageBoxResult.Yes){
                getView().invokeOperation("save");
            }
            // On Yes or No the tree focus is put back on the cached node, which is still the
            // loaded entry, because the clicked node was never loaded. After a save of a new
            // entry, afterDoOperation has already moved the cached id to the saved primary key.
            TreeView tview = (TreeView)this.getControl(ENTRYLISTTREE);
            String focusnodeID = getPageCache().get(FOCUSNODEID);
            tview.focusNode(new TreeNode("",focusnodeID,""));

        } else if(BTN_REFRESH_CONFIRM.equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes){
            // Runs the form's "refresh" operation.
            getView().invokeOperation("refresh");
        }
    }


    /**
     * Reacts to four fields. Account narrows the member fields of its row. cb_process sets the
     * process member. showorgtype rebuilds the tree with the new labels. ruleexpr and ruleexprdept
     * exclude each other within a row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    	super.propertyChanged(e);
    	String key = e.getProperty().getName();
        if(StringUtils.isEmpty(key)){
            return;
        }
        // Only the first change in the set is handled. Its row index addresses the entry fields
        // changed on that row.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        if("account".equals(key)){
            DynamicObject account = (DynamicObject) getModel().getValue("account", rowIndex);
            if(account != null){
                long accId = account.getLong("id");
                Map<String, Set<Long>> map = AccountMemberUtil.getAccountDimValMapWithCache(accId, getModelId(), getPageCache());
                Map<String, String> dimNumberMap = getDimNumberMap();
                for (Map.Entry<String, String> entry : dimNumberMap.entrySet()) {
                    setDimMemFilter(rowIndex, map, entry.getKey(), entry.getValue());
                }
            }
    	 }else if("cb_process".equals(key)){
            // A blank new value is rejected by writing the old value back before returning, so
            // cb_process never stays empty once set.
            String newvalue =changeData.getNewValue().toString();
            if(newvalue == null || newvalue.length() <= 0){
                getModel().setValue("cb_process",changeData.getOldValue());
                return;
            }
    		// The combo value is the index character produced by InvProcessEnum.getIndex in
    		// initProcessCommon. Its first character maps back to a process number, and the leaf
    		// member with that number in the model becomes the process. If no such member exists,
    		// process keeps its value.
    		DynamicObject process = getProcess(getModelId(), InvProcessEnum.getNumber(changeData.getNewValue().toString().charAt(0)));
    		if(process != null){
    			getModel().setValue("process",process.getLong("id"));
    		}
    	 }else if("showorgtype".equals(key)){
             String showType = (String) getModel().getValue("showorgtype");
             // The cached value is what refrushEntryInfo and afterCopyData copy onto entries, and
             // what initTree uses for labels.
             getPageCache().put("showorgtype", showType);
             initTree();
         }else if("ruleexpr".equals(key) || "ruleexprdept".equals(key)){
             int [] selectRows = ((EntryGrid)(this.getView().getControl(CTL_ENTRYENTITY))).getSelectRows();
             if(selectRows.length < 1){
                 return;
             }
             // During a copy, both rule fields keep their copied values.
             if(Boolean.parseBoolean(getPageCache().get(IS_COPY))){
                 return;
             }
             int selectRow = selectRows[0];
             // beginInit suppresses change events, so clearing the other field does not trigger
             // this handler again and wipe the field just chosen. Example: picking a debit item on
             // row 0 clears the credit item on row 0, and nothing more happens.
             getModel().beginInit();
             if("ruleexpr".equals(key)){
                 getModel().setValue("ruleexprdept", "", selectRow);
             }else{
                 getModel().setValue("ruleexpr", "", selectRow);
             }
             getView().updateView();
             getModel().endInit();
         }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent args) {
        super.beforeClosed(args);
        //未保存的新建分录（非复制）关闭时不视为修改
        if(!checkHasSave() && !Boolean.parseBoolean(getPageCache().get(IS_COPY))){
            getModel().setDataChanged(false);
        }
    }

    /**
     * Before a save, each entry's chosen layout id is collected: ruleexpr, or ruleexprdept when
     * ruleexpr is empty. Ids equal to 0 are dropped. The remaining ids are looked up in the
     * template's bcm_invsheetacclayout rows. Any id with no matching row cancels the save with an
     * error that lists the row seq values. Example: rows 1 and 2 pick 101 and 102, the layout
     * returns only 101, the difference is {102}, and the message names row "2".
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source=args.getSource();
        if(source instanceof  Save){
            // When the root node is focused, the check is skipped and the save goes ahead.
            if(checkRootNode()){
                return;
            }
            DynamicObjectCollection invTemplateEntry = (DynamicObjectCollection) getModel().getDataEntity(true).get(CTL_ENTRYENTITY);
            Set<Long> collect = invTemplateEntry.stream().map(entry -> {
                String ruleexpr = (String) entry.get("ruleexpr");
                String ruleexprdept = (String) entry.get("ruleexprdept");
                if(!StringUtils.isEmpty(ruleexpr)){
                    return LongUtil.toLong(ruleexpr);
                }
                else {
                    return LongUtil.toLong(ruleexprdept);
                }
            }).filter(extid -> extid != 0).collect(Collectors.toSet());
            QFBuilder qfBuilder=new QFBuilder("template.id","=",((DynamicObject) getModel().getValue("sheettemplate")).get("id"));
            qfBuilder.add(new QFilter("extdimid.id", "in", collect));
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_invsheetacclayout","id,extdimid.id as extdimid,extdimid.name as name,extdimid.number as number",qfBuilder.toArray());
            Set<Long> extdimids = doc.stream().map(acc -> acc.getLong("extdimid")).collect(Collectors.toSet());
            // Sets.difference gives a live view of the ids in collect that are missing from
            // extdimids.
            Sets.SetView<Long> difference = Sets.difference(collect, extdimids);
            if(difference.size()>0){
                // Rows are matched with the same ruleexpr-first rule that built collect. The seq
                // values go into a set, so their order in the message is not fixed.
                Set<String> numbers = invTemplateEntry.stream().filter(entry -> {
                    return difference.contains(StringUtils.isEmpty((String) entry.get("ruleexpr")) ?
                            LongUtil.toLong(entry.get("ruleexprdept")) : LongUtil.toLong(entry.get("ruleexpr")));
                }).map(dy -> String.valueOf(dy.get("seq"))).collect(Collectors.toSet());
                String numbermsg=String.join(",",numbers);
                String msg=String.format(ResManager.loadKDString("第[%s]分录行借贷配置项可能已经被删除，请刷新并重新选择。",
                        "InvsheetEntrySetPlugin_9", BCM_FORMPLUGIN, new Object[0]),numbermsg);
                getView().showErrorNotification(msg);
                args.setCancel(true);
                return;
            }

        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Runs only after a successful save.
        if("save".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()){
            // The cached focus must be changed from the placeholder to the new primary key before
            // initTree. Otherwise the rebuilt tree would not contain the focused id and would fall
            // back to its first entry. The entry count changes only when a new entry was stored.
            if(!checkHasSave()){
                getPageCache().put(FOCUSNODEID, String.valueOf(args.getOperationResult().getSuccessPkIds().get(0)));
                updateEntryCount();
            }
           initTree();
            getPageCache().put(IS_COPY, "false");
            // Once saved, the entry number can no longer be edited. It becomes editable again for
            // a new or copied entry.
            getView().setEnable(false, "number");
        }

    }
    /**
     * Counts the entries of the current template through getSheetEntryList, loads the full
     * bcm_papertemplate record, and stores that count in its "count" field.
     */
    private void updateEntryCount(){
        int size = getSheetEntryList().size();
        long id = (long) ((DynamicObject) getModel().getValue("sheettemplate")).get("id");
        DynamicObject template = BusinessDataServiceHelper.loadSingle(id, "bcm_papertemplate");
        template.set("count", size);
        SaveServiceHelper.update(template);
    }


    /**
     * Until getDimKeyCache has filled CACHE_DIM, no control is replaced. For a key that
     * getDimKeysFromCache knows, the method returns the control kept in cacheControls. Otherwise
     * it builds a BasedataEditSingleMemberF7 through SingleMemberF7Util for the page key, shows
     * member names, excludes shared members, and keeps the new control for later calls.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String f7Key = e.getKey();
        String cacheDim = getPageCache().get(CACHE_DIM);
        if(StringUtils.isEmpty(cacheDim)){
            return;
        }
        Map<String, String> cachDimKeys= (Map<String, String>) ObjectSerialUtil.deSerializedBytes(cacheDim);
        // For a built-in field this is the fixed page key from dimKeys (for example "datasource"
        // gives "datasort"). For a user-defined slot it is the dimension number written by
        // getDimKeyCache.
        String pagekey = cachDimKeys.get(f7Key);
        if (getDimKeysFromCache().containsKey(f7Key)) {
            SingleF7TypeEnum type = getDimKeysFromCache().get(f7Key);
            Control ctrl = cacheControls.get(f7Key);
            if(ctrl != null){
                e.setControl(ctrl);
            }else {
                BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(getView(), getModel(), getModelId(), pagekey, f7Key, ev ->  getSingleMemberF7Handle(Lists.newArrayList(getDimKeysFromCache().keySet())).beforeSingleMemberF7Select(ev), false, type);
                f7.setDisplayProp("name");
                Map<String, Object> customData = f7.getCustomData();
                if(customData == null){
                    customData = new HashMap<String, Object>();
                    f7.setCustomData(customData);
                }
                //不应该取合并维度，不显示在f7中
                customData.put("isContainShare",false);
                e.setControl(f7);
                cacheControls.put(f7Key, f7);
            }
        }
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Fills the header, builds the tree and loads the focused entry, in that order.
        initData();
    }

    private void initData(){
        // NotificationException comes from initBaseInfo when the template cannot be loaded. The
        // KDBizException raised for missing ids is not caught here.
        try {
            initBaseInfo();
            initTree();
            refrushEntryInfo();
        }catch (NotificationException ex)
        {
            log.error(ex);
            //一个弹窗提示两个界面，先通过父界面提示消息,然后关闭两个界面
            getView().getParentView().showTipNotification(ex.getMessage());
            getView().getParentView().close();
            getView().close();
        }
    }

    /**
     * Checks the toolbar click in a fixed order. View status ignores every button. Delete and copy
     * are refused on the root. Add and copy are refused while an unsaved new entry is focused.
     * Refresh reloads at once only for a saved entry with no changes, and asks first otherwise.
     * Add and copy with unsaved changes ask to save. Only then does the action itself run.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
    	if(this.isViewStatus()){
    		return;
    	}

    	super.itemClick(evt);
        if(BTN_DELETE.equals(evt.getItemKey()) || BTN_COPYENTRY.equals(evt.getItemKey())){
            if(checkRootNode()){
                getView().showTipNotification(ResManager.loadKDString("根节点不允许删除或复制。", "InvsheetEntrySetPlugin_10", BCM_FORMPLUGIN, new Object[0]));
                return;
            }
        }
        if((BTN_ADDENTRY.equals(evt.getItemKey()) || BTN_COPYENTRY.equals(evt.getItemKey())) && !checkHasSave()){
            getView().showConfirm(ResManager.loadKDString("新增数据未保存，请先保存数据?", "InvsheetEntrySetPlugin_4", BCM_FORMPLUGIN, new Object[0]),
                    MessageBoxOptions.Toast);
            return;
        }
        if(BTN_REFRESH.equals(evt.getItemKey())){
            if(checkHasSave() && !getModel().getDataChanged() ){
                // A direct reload runs initData again, which rereads the show parameters and
                // rebuilds the tree around the cached focus.
                initData();
            }else {
            getView().showConfirm(ResManager.loadKDString("数据未保存，是否继续刷新?", "InvsheetEntrySetPlugin_8", BCM_FORMPLUGIN, new Object[0]),
                    MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener(BTN_REFRESH_CONFIRM, this));
            return;
            }
        }
        if((BTN_ADDENTRY.equals(evt.getItemKey()) || BTN_COPYENTRY.equals(evt.getItemKey())) && getModel().getDataChanged()) {
            getView().showConfirm(ResManager.loadKDString("数据已修改，是否保存数据?", "InvsheetEntrySetPlugin_6", BCM_FORMPLUGIN,new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener(BTN_SAVE_CONFIRM, this));
            return;
        }
        if(BTN_ADDENTRY.equals(evt.getItemKey())) {
            // The cached TREELIST is the list that initTree stored, without a placeholder, because
            // add is refused while one is focused.
            List<Map<String, String>> treeList = SerializationUtils.fromJsonStringToList(getPageCache().get(TREELIST), Map.class);

            // 新建分录节点加入树并选中
            treeList.add(addNewEntryNode());
            // updateTreeView caches DEFAULT_ENTRY_ID as the focus, so refrushEntryInfo then
            // creates a blank entry instead of loading one.
            updateTreeView(DEFAULT_ENTRY_ID, treeList);
            refrushEntryInfo();
        } else if(BTN_DELETE.equals(evt.getItemKey())) {
            getView().showConfirm(ResManager.loadKDString("是否确认删除分录数据?", "InvsheetEntrySetPlugin_1", BCM_FORMPLUGIN,new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener(BTN_DELETE_CONFIRM, this));
        } else if(BTN_COPYENTRY.equals(evt.getItemKey())) {
            // IS_COPY is set before the copy because afterCopyData and the change events the copy
            // fires depend on it.
            getPageCache().put(IS_COPY, "true");
            DynamicObject dataEntity = getModel().getDataEntity(true);
            ((BaseModel) getModel()).copy(dataEntity.get("id"), true);
            // BaseModel.copy fires afterCopyData, which renames and renumbers the copy and focuses
            // a placeholder node for it.
            getView().setEnable(true, "number");
        }
    }
    /**
     * Returns false only while the placeholder is focused. A stored entry, or the root, gives
     * true.
     */
    public boolean checkHasSave(){
        String nodeId = getPageCache().get(FOCUSNODEID);
        if(DEFAULT_ENTRY_ID.equals(nodeId)){
            return false;
        }
        return true;
    }
    /**
     * Returns true only when the focus is the root node "0".
     */
    public boolean checkRootNode(){
        String nodeId = getPageCache().get(FOCUSNODEID);
        if(ROOT_ENTRY_ID.equals(nodeId)){
            return true;
        }
        return false;
    }


    /**
     * Refills the process combo, then shapes the grid. Each filled user-defined slot gets its
     * dimension name as header and becomes required. Empty slots are hidden. datasource, multigaap
     * and commycompany are shown and required only when the model supports them. Finally
     * cb_process is synced from the stored process.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject modelDyn = (DynamicObject)getModel().getValue("model");
        initProcessCommon();
    	EntryGrid grid = (EntryGrid) getControl(CTL_ENTRYENTITY);
        //可多维度
        Map<String, String> dimKeyCache = getDimKeyCache();
        for(int i = 1 ; i <= 6; i++){
            //自定义维度字段标识
        	String userDefinedIndex = "userdefine" + i;
        	//自定义维度number
        	String userDefinedNumber = dimKeyCache.get(userDefinedIndex);
           if(StringUtils.isNotEmpty(userDefinedNumber)) {
               String userDefinedName = dimKeyCache.get(userDefinedIndex + "name");
               grid.setColumnProperty(userDefinedIndex, "header", new LocaleString(userDefinedName));
               grid.setMustInput(userDefinedIndex, true);
               getView().setVisible(true, userDefinedIndex);
           } else {
               getView().setVisible(false, userDefinedIndex);
           }
       }
       boolean isspptdatasort =  modelDyn.getBoolean("isspptdatasort");
       // The model's flags decide visibility and required input together, so a hidden column is
       // never required.
       getView().setVisible(isspptdatasort, "datasource");
       grid.setMustInput("datasource", isspptdatasort);

       boolean isspptmultrule = modelDyn.getBoolean("isspptmultrule");
       getView().setVisible(isspptmultrule, "multigaap");
       grid.setMustInput("multigaap", isspptmultrule);

       boolean existsMyCompanyDim = DimensionServiceHelper.existsMyCompanyDim(modelDyn.getLong("id"));
       getView().setVisible(existsMyCompanyDim, "commycompany");
       grid.setMustInput("commycompany", existsMyCompanyDim);
       Object bpObj=getModel().getValue("process");
       if(bpObj != null){
           String number = ((DynamicObject) getModel().getValue("process")).getString("number");
           // The combo value is the index character of the process number, which is the same
           // encoding that propertyChanged decodes.
           getModel().setValue("cb_process",InvProcessEnum.getIndex(number));
       }

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        // New grid rows receive the default member ids through fillEntryRow.
        fillEntryRow(rowDataEntities);
    }

    /**
     * Reloads the debit and credit combos, then writes each default member id from
     * geneDimDefaultId into every added row. Ids are cached as strings and converted back to Long.
     * Nothing is filled when the model field is empty.
     */
    private void fillEntryRow(RowDataEntity[] rowDataEntities){
        IDataModel model =  getModel();
        DynamicObject modelDyn = (DynamicObject)model.getValue("model");
        initDCCommon();
        if(modelDyn != null){
            Map<String, String> dimDefaultId = geneDimDefaultId(modelDyn);
            for (RowDataEntity rowData : rowDataEntities) {
                for (Map.Entry<String, String> entry : dimDefaultId.entrySet()) {
                    model.setValue(entry.getKey(), Long.valueOf(entry.getValue()), rowData.getRowIndex());
                }

            }
        }
    }

    /**
     * Runs after BaseModel.copy. The name gets "copy" appended. The number keeps all but its last
     * three characters and ends with the next free sequence. Example: copying "ABC002" while the
     * template's highest entry is "ABC005" gives "ABC006", provided the template number is "ABC".
     * The copy is then focused as a placeholder node, so it counts as unsaved.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IDataModel model = getModel();
        String name = model.getDataEntity(true).getString("name");
        String number = model.getDataEntity(true).getString("number");

        model.setValue("name",name + "copy");
        String numberSub=number.substring(number.length() - 3);
        String seqStr = getMaxEntrySeq();
        model.setValue("number",number.substring(0, number.length() - numberSub.length()) + seqStr);
        String showorgtype= getPageCache().get("showorgtype");
        model.setValue("showorgtype",showorgtype);
        List<Map<String, String>> treeList = SerializationUtils.fromJsonStringToList(getPageCache().get(TREELIST), Map.class);
        // 新建行
        treeList.add(addNewEntryNode());
        updateTreeView(DEFAULT_ENTRY_ID, treeList);
    }

    /**
     * Syncs cb_process with the stored process, or picks a default process when there is none. For
     * an entry whose billstatus is "C", it fills empty user-defined members with their defaults
     * and writes the entry straight back.
     */
    public void afterLoadData(EventObject e){
        IDataModel model = getModel();
        String status = (String)model.getValue("billstatus");
        initProcessCommon();
        Object object = getModel().getValue("process");
        if(object != null){
            char index = InvProcessEnum.getIndex(((DynamicObject)object).getString("number"));
            getModel().setValue("cb_process", index);
            // Clearing the flag after the sync keeps a reopened entry from looking edited only
            // because its combo was set.
            getModel().setDataChanged(false);
        } else {
            // The adjustment flag selects process ERAdj; otherwise EOE or EJE is used. Without a
            // matching process the fields are left unchanged.
            boolean isGenerate = (boolean)getModel().getValue("adjustment");
            DynamicObject process;
            if (isGenerate){
                process = getProcess(getModelId(), "ERAdj" );
            }
            else {
                process = getProcess(getModelId(), "EOE", "EJE");
            }
            if (process != null) {
                char index =InvProcessEnum.getIndex(process.getString("number"));
                getModel().setValue("cb_process", index);
                getModel().setValue("process", process.getLong("id"));
            }
        }

        // Only entries with billstatus "C" and at least one grid row are repaired.
        if("C".equals(status)){
            int entryRowCount = model.getEntryRowCount(CTL_ENTRYENTITY);
            boolean modify = false;
            Map<String, String> dimDefaultId = null;
            DynamicObject modelDyn = (DynamicObject) model.getValue("model");
            if(entryRowCount > 0){
                //可多维度
                Map<String, String> cachDimKeys= getDimKeyCache();
                for(int i = 1 ; i <= 6; i++){
                    String value = cachDimKeys.get("userdefine"+i);
                    // The loop stops at the first slot with no dimension, so slots after a gap are
                    // not checked.
                    if(!StringUtils.isNotEmpty(value)){
                        break;
                    }
                    // Only row 0 is tested. If it is empty, every row j is set to the slot's
                    // default, including rows that already held a member.
                    if(model.getValue("userdefine"+i, 0) == null) {
                        for(int j = 0; j < entryRowCount  ; j ++) {
                            if(dimDefaultId == null) {
                                dimDefaultId = geneDimDefaultId(modelDyn);
                            }
                            model.setValue("userdefine" + i, Long.valueOf(dimDefaultId.get("userdefine" + i)), j);
                            modify = true;
                        }
                    }
                }

            }
            if (modify) {
                // SaveServiceHelper writes the entity directly, so the form's save operation and
                // its check in beforeDoOperation do not run.
                SaveServiceHelper.save(new DynamicObject[] {model.getDataEntity(true)});
            }
        }
    }

    /**
     * @Description 初始化体系、情景及模板信息
     **/
    private void initBaseInfo(){
        // Reads the "model", "scenario" and "id" show parameters. If any of them is null, the
        // method shows an error and throws. Otherwise it writes model and scenario onto the
        // header, loads the template with only id, name, number and count, and stores it in
        // sheettemplate. If the load fails, the dirty flag is cleared and a NotificationException
        // goes up to initData. showorgtype defaults to "2", which formatDisplayName shows as
        // number plus name.
        FormShowParameter formShowParameter =getView().getFormShowParameter();
        modelId = (Long)formShowParameter.getCustomParam("model");
        scenarioId = (Long)formShowParameter.getCustomParam("scenario");
        templateId = (Long)formShowParameter.getCustomParam("id");
        if(modelId == null || scenarioId == null || templateId == null){
            String errorMeg =ResManager.loadKDString("体系、情景或模板ID为空。", "InvsheetEntrySetPlugin_5",
                    BCM_FORMPLUGIN, new Object[0]);
            getView().showErrorNotification(errorMeg);
            throw new KDBizException(errorMeg);
        }
        IDataModel model = getModel();
        model.setValue("model",modelId);
        model.setValue("scenario",scenarioId);

        DynamicObject dynamicObject;
        try {
             dynamicObject = BusinessDataServiceHelper.loadSingle(templateId, "bcm_papertemplate",
                    "id,name,number,count");
        }catch (Exception e){
            getModel().setDataChanged(false);
            throw new NotificationException(e);
        }
        model.setValue("sheettemplate",dynamicObject);
        String showType = getPageCache().get("showorgtype");
        showType = StringUtils.isEmpty(showType) ? "2" : showType;
        getPageCache().put("showorgtype", showType);
    }
    /**
     * Loads the entry behind FOCUSNODEID into the model. The placeholder gets a new entry numbered
     * from the template number plus the next sequence, for example "ABC" plus "006". Any other id
     * is loaded from storage. Afterwards the process and the debit/credit combos are filled, the
     * view is refreshed, and IS_COPY is reset.
     */
    private void refrushEntryInfo(){
        String nodeid = getPageCache().get(FOCUSNODEID);
        String showorgtype = getPageCache().get("showorgtype");
        DynamicObject dynamicObject =new DynamicObject();
        if(nodeid.equals(DEFAULT_ENTRY_ID)) {
            String templateNumber = (String) getView().getFormShowParameter().getCustomParam("number");
            long id = (long) ((DynamicObject) getModel().getValue("sheettemplate")).get("id");
            DynamicObject template = BusinessDataServiceHelper.loadSingle(id, "bcm_papertemplate");
            String seqStr = getMaxEntrySeq();
             // journaltype starts as 1, and the full template record is attached, not the trimmed
             // one that initBaseInfo loads.
             dynamicObject = BusinessDataServiceHelper.newDynamicObject(BCM_INVSHEETTPLENTRY);
             dynamicObject.set("number",StringUtils.isNotEmpty(templateNumber) ? templateNumber + seqStr : "");
             dynamicObject.set("journaltype", 1);
             dynamicObject.set("showorgtype", showorgtype);
             dynamicObject.set("sheettemplate", template);
            this.getModel().putContextVariable("MODEL_INIT_BY_WEBAPI",true);
            this.getModel().createNewData(dynamicObject);
            // The new entity carries no model or scenario, so initBaseInfo writes them onto the
            // model again after createNewData.
            initBaseInfo();

            getView().setEnable(true, "number");

        }else{
            try {
                 dynamicObject =
                        BusinessDataServiceHelper.loadSingle(nodeid, BCM_INVSHEETTPLENTRY);
                 //分录的 展示维度的方式 按模板设置
                 dynamicObject.set("showorgtype", showorgtype);
                getModel().setValue("id",dynamicObject.get("id"));
                this.getModel().putContextVariable("MODEL_INIT_BY_WEBAPI",true);
                this.getModel().createNewData(dynamicObject);
                getView().setEnable(false, "number");
            } catch (Exception e) {
                // Any exception while loading or setting up the stored entry ends here.
                log.error(e.getMessage());
                // The focused entry could not be loaded, so an empty entry replaces the previous one.
                dynamicObject = BusinessDataServiceHelper.newDynamicObject(BCM_INVSHEETTPLENTRY);
                dynamicObject.set("showorgtype", showorgtype);
                this.getModel().putContextVariable("MODEL_INIT_BY_WEBAPI",true);
                this.getModel().createNewData(dynamicObject);
                initBaseInfo();
            }
        }
        initProcessCommon();
        if(getModel().getValue("process") == null){
            // A stored entry without a process, or a new one, gets the EOE or EJE leaf member of
            // the model.
            setDefaultProcess(modelId);
        }
        // The process combo is read-only on this form and changes only through setDefaultProcess
        // and the load and bind syncs.
        getView().setEnable(false, "cb_process");
        //加载借贷项下拉
        initDCCommon();
        getView().updateView();
        getModel().setDataChanged(false);

        //只要是新的一定修改过
        if(nodeid.equals(DEFAULT_ENTRY_ID)) {
            getModel().setDataChanged(true);
        } else {
            getModel().setDataChanged(false);
        }
        getPageCache().put(IS_COPY, "false");

    }
    /**
     * Scans every entry of the template. A number counts when it starts with the template number
     * from the show parameters and the rest is exactly three digits. The method returns the
     * highest such value plus one, padded to three digits. Example: "ABC001", "ABC007" and "ABC12"
     * give a maximum of 7 ("ABC12" has only two digits), so the result is "008". With no entries,
     * the result is "001".
     */
    private String getMaxEntrySeq(){
        int  maxSeq = 0;
        DynamicObjectCollection sheetEntryList = getSheetEntryList();
        for(int i=0; i < sheetEntryList.size(); i++){
            DynamicObject entryLast = sheetEntryList.get(i);
            String numberLast = (String)entryLast.get("number");
            String templateNumber = (String) getView().getFormShowParameter().getCustomParam("number");
            if(numberLast.startsWith(templateNumber)){
                String substring = numberLast.substring(templateNumber.length());
                if(StringUtils.isNumeric(substring) && substring.length () == 3){
                    maxSeq = Math.max(maxSeq,Integer.parseInt(substring));
                }
            }
        }
        return String.format("%03d",maxSeq+1);
    }
	
	/**
     * @Description 刷新分录清单，并重新定位焦点分录
     **/
    protected void initTree(){
        String nodeid= getPageCache().get(FOCUSNODEID);
        String showType = getPageCache().get("showorgtype");
		// The focus is removed and then always written back by updateTreeView, which takes it from
		// the rebuilt tree.
		getPageCache().remove(FOCUSNODEID);
        DynamicObjectCollection sheetEntryList = getSheetEntryList();
        List<Map<String, String>> treeList = getEntryListTreeNode(sheetEntryList, showType);
        // With no stored entries the tree still gets one child, the placeholder, so a new entry is
        // focused and created.
        if(treeList.size() == 0) {
            //用于没有分录的时候给一个默认列表
            LinkedHashMap<String, String> newEntryNode = addNewEntryNode();
            treeList.add(newEntryNode);
        }
        // The list is cached without any placeholder added later. Add and copy start from it.
        getPageCache().put(TREELIST, SerializationUtils.toJsonString(treeList));
        updateTreeView(nodeid, treeList);
        
    }
    /**
     * Builds the placeholder node under the root. The number is the literal "number" and the name
     * is the localized "新建分录". LinkedHashMap keeps the keys in insertion order.
     */
    private LinkedHashMap<String, String> addNewEntryNode(){
        LinkedHashMap<String, String> memberMap = new LinkedHashMap<String, String>();
        memberMap.put("id", DEFAULT_ENTRY_ID);
        memberMap.put("number", "number");
        memberMap.put("name", ResManager.loadKDString("新建分录", "InvsheetEntrySetPlugin_2", BCM_FORMPLUGIN, new Object[0]));
        memberMap.put("parentid", "0");
        return memberMap;
    }
    /**
     * @Description 更新静态树,并且focus上选中的分录nodeid
     **/
    private void updateTreeView(String nodeid, List<Map<String, String>> treeList) {
        // The whole tree is rebuilt and the requested node is searched depth-first. If it is
        // missing, focus goes to the root's first child, or to the root itself. Because the chosen
        // node is never null, FOCUSNODEID always ends with a value.
        TreeNode treeRootNode = genListTreeRootNode(treeList);
        TreeView tree = (TreeView) this.getControl(ENTRYLISTTREE);
        tree.deleteAllNodes();
        tree.addNode(treeRootNode);

        TreeNode fo = findFocusNodeById(nodeid, treeRootNode);
        if(fo == null) {
            if(treeRootNode.getChildren() != null && treeRootNode.getChildren().size() > 0){
                fo = treeRootNode.getChildren().get(0);
            } else {
                fo = treeRootNode;
            }
        }
        getPageCache().put(FOCUSNODEID, fo.getId());
        tree.focusNode(fo);
    }



    /**
     * Builds a tree label from the display type, treating empty as "2". "2" gives number and name.
     * "3" gives name plus currency, or only the name when the currency is empty. "4" gives number,
     * name and currency, or only the name without a currency. Any other type gives the name alone.
     * Example: number "ABC001" and name "Equity" give "ABC001 Equity" for "2". Entries are always
     * passed an empty currency, so "4" shows just "Equity".
     */
    private static String formatDisplayName(String showType, String name, String number,String currencyName) {
        //默认名称
        String formatName = name;
        
        showType = StringUtils.isEmpty(showType)? "2" : showType;
        switch (showType) {
            case "2":
                //编码+名称,不显示币别，不显示备注
                formatName = number + " " + name;
                break;
            case "3":
                  //名称+币别
                  formatName = StringUtils.isNotEmpty(currencyName) ? name + " " + currencyName: name;
                  break;
            case "4":
                //编码+ 名称+ 币别 不显示备注字段
                formatName = StringUtils.isNotEmpty(currencyName) ? number + " " + name + " " + currencyName : name;
                break;
            default :
                break;
        }
        
        return formatName;
    }
    /**
     *  生成树型下拉列表部分的树根节点
     * */
    private TreeNode genListTreeRootNode(List<Map<String, String>> treeList){
        // The root's id "0" matches ROOT_ENTRY_ID and the parentid of every node built in this
        // class. The list and that id are passed to BCMTreeUtils.setEntryNode, and spreadAllNode
        // is then called on the root.
        TreeNode treeRootNode = new TreeNode();
        
        String headid = "0";
        String headName = ResManager.loadKDString("模板分录","InvsheetEntrySetPlugin_3", BCM_FORMPLUGIN,new Object[0]);
        
        treeRootNode.setParentid("");
        treeRootNode.setId(headid);
        treeRootNode.setText(headName);
        BCMTreeUtils.setEntryNode(treeRootNode, treeList, headid);
        BCMTreeUtils.spreadAllNode(treeRootNode);
        return treeRootNode;
    }
    /**
     * @Description 投资模板分录列表
     * @Param [dcs, showType] 分录数据及显示方式
     * @return java.util.List<java.util.Map>
     **/
    private List<Map<String, String>> getEntryListTreeNode(DynamicObjectCollection dcs, String showType){
        // One node map per entry: the id as a string, the raw number, the formatted label and
        // parentid "0". A null or empty collection gives an empty list.
        List<Map<String, String>> treeList = new ArrayList<>();
        if(dcs != null && dcs.size() > 0){
            for (DynamicObject task : dcs) {
                Map<String, String> memberMap = new HashMap<String, String>();
                memberMap.put("id",task.get("id").toString());
                String number = (String)task.get("number");
                memberMap.put("number", number);

                String name = (String)task.get("name");
                String displayName = formatDisplayName(showType,name,number,"");
                memberMap.put("name",displayName);
                memberMap.put("parentid", "0");
                treeList.add(memberMap);
            }
        }
        return treeList;
    }
    /**
     * @Description 查询当前模板下的分录列表
     **/
    private DynamicObjectCollection getSheetEntryList(){
        // Returns id, name, number and templatecatalog for the entries of the current model and
        // template, ordered by id. That order is the order of the tree and the base of the count
        // written by updateEntryCount.
        String algoKey = this.getClass().getName();
        String selectFields = "id,name,number,templatecatalog";
        QFilter fmodelid = new QFilter("model", "=", getModelId());
        QFilter templateId = new QFilter("sheettemplate.id", "=",((DynamicObject)getModel().getValue("sheettemplate")).get("id"));
        QFilter[] filters = {fmodelid,templateId};
        String orderBys = "id";
        return QueryServiceHelper.query(algoKey,BCM_INVSHEETTPLENTRY,selectFields, filters, orderBys);
    }



    /*
     * @Description 维度编码与分录字段的对应关系
     * @return java.util.Map<java.lang.String,java.lang.String>
     */
    private Map<String, String> getDimNumberMap(){
        // Maps a dimension number to the entry field that holds its member: datasort, multigaap,
        // changetype when that dimension exists, and each filled user-defined slot.
        // propertyChanged walks this map when an account changes.
        Map<String, String> dimNumberMap = new HashMap<>();
        dimNumberMap.put(DimTypesEnum.DATASORT.getNumber(), "datasource");
        dimNumberMap.put(DimTypesEnum.MULTIGAAP.getNumber(), "multigaap");
        if(isExistChangeTypeDimension()) {
        	dimNumberMap.put(DimTypesEnum.CHANGETYPE.getNumber(), "changetype");
        }
        //可多维度
        Map<String, String> dimKeyCache = getDimKeyCache();
        for(int i = 1 ; i <= 6; i++){
            //自定义维度字段标识
        	String userDefinedIndex = "userdefine" + i;
        	//自定义维度number
        	String userDefinedNumber = dimKeyCache.get(userDefinedIndex);
           if(StringUtils.isNotEmpty(userDefinedNumber)) {
               dimNumberMap.put(userDefinedNumber,userDefinedIndex);
           }
       }
        return dimNumberMap;
    }
    /*
     * @Description 设置借贷项维度，当科目发生改变的时候
     * @param [rowIndex, map, dimNumber, fieldName]
     * @return void
     */
    private void setDimMemFilter(int rowIndex,Map<String, Set<Long>> map,String dimNumber,String fieldName){
        // Gets the member ids that the account allows for the dimension. With no entry, the field
        // is left alone. Otherwise the leaf members among those ids are queried. Exactly one leaf
        // is written into the field. For zero or several leaves, the current value is kept only if
        // it is one of them, and cleared otherwise. Example: leaves {11, 12} and a current 13
        // clear the field. A single leaf 11 sets 11.
        Collection<Long> dataSortIds = map.get(dimNumber);
        if(dataSortIds != null) {
            QFilter idFilter = new QFilter("id", "in", dataSortIds);
            QFilter leafFiler = new QFilter("isleaf", "=", "1");

            String dsEntityId = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber);
            DynamicObjectCollection dync = QueryServiceHelper.query(dsEntityId, "id,name,number,isleaf", new QFilter[]{idFilter, leafFiler});
            if (dync.size() == 1) {
                DynamicObject dynamicObject = dync.get(0);
                getModel().setValue(fieldName, dynamicObject.getLong("id"), rowIndex);
            } else {
                //如果value不等于任何一个id， 则将value设置为空
                DynamicObject dyn = (DynamicObject) getModel().getValue(fieldName, rowIndex);
                if (dyn != null) {
                    long id = dyn.getLong("id");
                    List<Long> ids =dync.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
                    if (!ids.contains(id)) {
                        getModel().setValue(fieldName, null, rowIndex);
                    }
                }
            }
        }
    }
    /**  
     * @Description 科目动态过滤借贷项自定义
     * @Param [dimNumber, accKey]
     * @return kd.bos.orm.query.QFilter 
     **/
    private QFilter getDimMapFilter(String dimNumber, String accKey){
        // Builds an "id in" filter from the account on the current grid row and the account's
        // allowed members for the dimension. It returns null when the row has no account or the
        // account maps nothing to the dimension.
        IDataModel model = this.getModel();
        int index = model.getEntryCurrentRowIndex(CTL_ENTRYENTITY);
        DynamicObject acct = (DynamicObject) model.getValue(accKey, index);
        if (acct != null) {
            long accId = acct.getLong("id");
            Map<String, Set<Long>> map = AccountMemberUtil.getAccountDimValMapWithCache(accId, getModelId(), getPageCache());
            Collection<Long> ids = map.get(dimNumber);
            if(ids != null) {
                return new QFilter("id", "in", ids);
            }

        }
        return null;
    }


    /*
     * @Description 科目分录为空或新增，填充默认维度项目
     * @param [modelDyn]
     * @return java.util.Map<java.lang.String,java.lang.String>
     */
    private Map<String, String> geneDimDefaultId( DynamicObject modelDyn){
        // Builds the default member ids once per page: "Actual" for datasource and "PRCGAAP" for
        // multigaap when the model supports them, and the member numbered "<dimension number>None"
        // for each filled user-defined slot. For example, a dimension "UD1" looks up "UD1None".
        // Defaults that are not found are left out. The slots are read from CACHE_DIM, which
        // getDimKeyCache fills.
        Map<String, String> dimDefaultId;
        String defaultCache = getPageCache().get( CACHE_DEFAULT_DIM);
        if(StringUtils.isEmpty(defaultCache)){
            boolean isspptdatasort =  modelDyn.getBoolean("isspptdatasort");
            boolean isspptmultrule =  modelDyn.getBoolean("isspptmultrule");
            dimDefaultId = new HashMap<String, String>();
            QFilter modelFilter = QFilter.of("model = ?", modelDyn.getLong("id"));
            if(isspptdatasort){
                QFilter numberFilter = QFilter.of("number = ?", "Actual");
                DynamicObject queryOne = QueryServiceHelper.queryOne(SysDimensionEnum.DataSort.getMemberTreemodel(), "id", numberFilter.and(modelFilter).toArray());
                if(queryOne != null){
                    dimDefaultId.put("datasource", queryOne.getString("id"));
                }
            }
            if(isspptmultrule){
                QFilter numberFilter =QFilter.of("number = ?", "PRCGAAP");
                DynamicObject queryOne = QueryServiceHelper.queryOne(SysDimensionEnum.MultiGAAP.getMemberTreemodel(), "id", numberFilter.and(modelFilter).toArray());
                if(queryOne != null){
                    dimDefaultId.put("multigaap", queryOne.getString("id"));
                }
            }
            String cacheDim = getPageCache().get(CACHE_DIM);
            Map<String, String> cachDimKeys= (Map<String, String>) ObjectSerialUtil.deSerializedBytes(cacheDim);
            for (int i = 1; i <= 6 ; i++) {
                String value =cachDimKeys.get("userdefine"+i);
                // The scan stops at the first slot with no dimension, the same rule that
                // afterLoadData uses.
                if(!StringUtils.isNotEmpty(value)){
                    break;
                }
                QFilter numberFilter = QFilter.of("number = ?", value+"None");
                DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_userdefinedmembertree", "id", numberFilter.and(modelFilter).toArray());
                if(queryOne != null){
                    dimDefaultId.put("userdefine"+i,queryOne.getString("id") );
                }
            }
            // The map is cached even when it is empty, so the lookups run only once per page.
            getPageCache().put(CACHE_DEFAULT_DIM, toByteSerialized(dimDefaultId));
        }else {
            dimDefaultId = (Map<String, String>) deSerializedBytes(defaultCache);
        }
        return dimDefaultId;
    }
    /**
     * @Description 查找静态树中的焦点
     * @Param [id, tree]
     * @return kd.bos.entity.tree.TreeNode
     **/
        private TreeNode findFocusNodeById(String id, TreeNode tree) {  
        // A null or empty id, or a null tree, gives null. Otherwise the search is depth-first and
        // returns the first node with a matching id.
        if(StringUtils.isEmpty(id) || tree == null){
            return null;
        }

        if(id.equals(tree.getId())) {  
            return tree;  
        }  
        if(tree.getChildren() != null) {  
            for(TreeNode c:tree.getChildren()) {  
                TreeNode fc = findFocusNodeById(id, c);  
                if(fc != null) {  
                    return fc;  
                }  
            }  
        }  
        return null;  
    }
    /**
     * @Description 初始化过程下拉项（排除RAdj、EAdj）
     **/
    private void initProcessCommon() {
        // Offers every process number except RAdj and EAdj that exists as a leaf member in the
        // model. The label is "number name" and the value is the index character from
        // InvProcessEnum.getIndex. Each number is removed from the list once it is used, so
        // duplicate rows add only one item. Numbers missing from the model are not offered.
        ComboEdit ce = this.getControl("cb_process");
        List<ComboItem> items = new ArrayList<ComboItem>(10);
        List<String> ls = InvProcessEnum.getAllNumber().stream().filter(e->!e.equals(InvProcessEnum.RAdj.getNumber()) && !e.equals(InvProcessEnum.EAdj.getNumber())).collect(Collectors.toList());
        QFBuilder qfBuilder = new QFBuilder("model","=",getModelId());
        qfBuilder.add("number","in",ls);
        qfBuilder.add("isleaf","=",true);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_processmembertree", "number,name", qfBuilder.toArray());
        for(DynamicObject dy : doc){
            String number = dy.getString("number");
            if(ls.contains(number)){
                String name = dy.getString("name");
                items.add(new ComboItem(new LocaleString(number+" "+name), InvProcessEnum.getIndex(number)+""));
                ls.remove(number);
            }
        }
        ce.setComboItems(items);
    }
    /**
     * @Description 分录基础信息改变借贷方，选择模板范围内的可变维度项目
     **/
    private void initDCCommon() {
        // Fills debit and credit with the same items, one per layout row of the template. The
        // label is "number name" and the value is the layout's extdimid as a string, which is the
        // id that beforeDoOperation parses back to a long.
        ComboEdit debit = this.getControl("ruleexpr");
        ComboEdit credit = this.getControl("ruleexprdept");
        List<ComboItem> items = new ArrayList<ComboItem>(10);
        QFBuilder qfBuilder = new QFBuilder("template.id","=",((DynamicObject)getModel().getValue("sheettemplate")).get("id"));
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_invsheetacclayout", "id,extdimid.id as extdimid,extdimid.name as name,extdimid.number as number", qfBuilder.toArray());
        for(DynamicObject dy : doc){
            String number = dy.getString("number");
            String name = dy.getString("name");
            long extdimId = dy.getLong("extdimid");
            items.add(new ComboItem(new LocaleString(number+" "+name), extdimId+""));
        }
        debit.setComboItems(items);
        credit.setComboItems(items);
    }
    public String setDefaultProcess(Long modelId) {
        // queryOne returns a single row when both EOE and EJE exist. When neither exists, nothing
        // is set and "EJE" is returned. refrushEntryInfo does not use the return value.
        DynamicObject process = getProcess(modelId, "EOE", "EJE");
        if (process != null) {
            char index = InvProcessEnum.getIndex(process.getString("number"));
            getModel().setValue("cb_process", index);
            getModel().setValue("process", process.getLong("id"));
            return process.getString("number");
        }
        return "EJE";

    }
    public DynamicObject getProcess(Long modelId, String... processNumber) {
        // Matches leaf process members of the given model whose number is any of the arguments.
        // queryOne yields a single row, or null when none match.
        QFBuilder qfBuilder = new QFBuilder("model","=", modelId);
        qfBuilder.add("number", "in", processNumber);
        qfBuilder.add("isleaf", "=",true);
        return QueryServiceHelper.queryOne("bcm_processmembertree", "id,number", qfBuilder.toArray());
    }
    /**
     * @Description 获取或初始化维度number,维度名称为空
     * @return java.util.Map<java.lang.String,java.lang.String>
     **/
    public Map<String, String> getDimKeyCache() {
        // On a cache miss, reads the model's user-defined dimension numbers, their slot mapping
        // ("dim1" to "dim6") and their names. It then writes userdefineN with the number and
        // userdefineNname with the name, and caches the result. Example: a dimension "X" mapped to
        // "dim2" with the name "Region" gives userdefine2 = "X" and userdefine2name = "Region".
        // Built-in keys always come from the static dimKeys.
        String cacheDim = getPageCache().get(CACHE_DIM);
        Map<String, String> pageDimKeys = new HashMap<>(dimKeys);
        if(StringUtils.isEmpty(cacheDim)){
            List<String> userDefineds = DimensionServiceHelper.getUserDefineDimensionNumListByModel(getModelId());
            Map<String, String> numMapped = DimensionServiceHelper.getDimensionNumMapped(getModelId());
            Map<String, String> userName = DimensionServiceHelper.getUserDefineDimensionNumAndNameByModel(getModelId(), false);
            for(int i = 1; i <= 6; i++){
                // This map is a per-page copy of the static dimKeys. Each
                // userdefineN slot and its "name" twin is reset to "" before filling, so a model
                // with fewer user-defined dimensions does not keep numbers left by another model.
                pageDimKeys.put(userdefineMap2Nums.get("dim"+i), "");
                pageDimKeys.put(userdefineMap2Nums.get("dim"+i)+"name", "");
            }

            for (int j = 0; j < userDefineds.size() ; j = j + 1) {
                String userDefinedNumber = userDefineds.get(j);
                if(StringUtils.isNotEmpty(userDefinedNumber)){
                    pageDimKeys.put(userdefineMap2Nums.get(numMapped.get(userDefinedNumber)), userDefinedNumber);
                    pageDimKeys.put(userdefineMap2Nums.get(numMapped.get(userDefinedNumber))+"name", userName.get(userDefinedNumber));
                }
            }
            getPageCache().put(CACHE_DIM, ObjectSerialUtil.toByteSerialized(pageDimKeys));
        } else {
            // On a cache hit, the cached page map is merged into the per-page copy, which is
            // then returned.
            pageDimKeys.putAll((Map<String, String>) ObjectSerialUtil.deSerializedBytes(cacheDim));
        }
        return pageDimKeys;
    }
}
