/*
 * Backs a bill page that edits one member of a dimension tree, for both new and loaded members. On
 * create, the custom parameters place the new member beside or under an anchor member and set its
 * level, parent and storage type. On load, the member's permission rows are read and the key
 * fields of non-stored rows are locked. The page cache carries state between events: the dimension
 * id, the chosen custom property values as a JSON list, the focused property and the toolbar key
 * waiting on a confirm. beforeDoOperation validates and completes a save, and afterDoOperation
 * then updates the parent, rewrites permissions and asks for the member cache to be cleared.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.WholeAccountPreSet;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import com.google.common.collect.Sets;

/**
 * Base of the dimension member edit pages: the new member's place in the tree, number checks and
 * tree fields on save, the custom property values (dpropertyid1..10), the member permission entry
 * and the aggregation/exchange controls that follow the data type. Subclasses name the member and
 * tree entities.
 */
public abstract class DimensionMemberBaseEdit extends AbstractBaseFormPlugin implements IConfirmCallBack, TreeNodeClickListener {

    /** Page cache key of the member's dimension id. */
    protected static final String dimensionKey = "dimensionId";
    /** Page cache key of the custom property focused in the property tree. */
    protected static final String definedpropertyKey = "definedpropertyid";
    /** The ten custom property value fields of a member. */
    protected static final String[] ss = {"dpropertyid1", "dpropertyid2", "dpropertyid3", "dpropertyid4",
            "dpropertyid5", "dpropertyid6", "dpropertyid7", "dpropertyid8", "dpropertyid9", "dpropertyid10"};
    /**
     * Page cache key of the JSON list of chosen property values; each entry maps rowid, written as
     * "valueId,field", and text, the value's name.
     */
    private static final String ROWIDLIST = "rowidList";
    /**
     * Callback id of the confirm shown when the user leaves changed data for a new member page.
     */
    private static final String CHANGEPAGE = "chengepage";
    /**
     * Close callback id of the property value list that treeNodeClick opens.
     */
    private static final String PROPVALUE = "dpropertyvalue";
    /**
     * Entity holding one permission row per user or group on a member.
     */
    private static final String MEMBERPERM = "bcm_memberperm";

    /** The member entity, e.g. bcm_accountmember: the tree entity's name without its "tree" suffix. */
    protected String getModelType() {
        // Only a trailing "tree" of four characters is cut; any other name is returned as it is,
        // so the member and tree entity are then the same.
        String tree = getTreeModelType();
        return tree.endsWith("tree") ? tree.substring(0, tree.length() - 4) : tree;
    }

    /** The member tree entity the page edits, e.g. bcm_accountmembertree. */
    protected abstract String getTreeModelType();

    /** Fields read from the tree entity for the anchor member of a new member. */
    protected String getSelector() {
        // afterCreateNewData reads level, parent and storagetype from the anchor, so an override
        // must keep these fields.
        return "id,number,name,level,isleaf,issysmember,storagetype,longnumber,dseq,parent";
    }

    /** Stored, shared or virtual row, as the member tree passed it. */
    protected DimNodeType getNodeType() {
        // A missing parameter is passed on as null, so how an absent type maps is left to
        // DimNodeType.getType.
        Object type = getView().getFormShowParameter().getCustomParam("dimnodetype");
        return DimNodeType.getType(type == null ? null : type.toString());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each toolbar is checked by type first, so a form that lacks one of them still registers;
        // the tree click opens the value picker for a custom property.
        for (String toolbar : new String[]{"tbmain", "advcontoolbarap"}) {
            if (getControl(toolbar) instanceof Container) {
                addItemClickListeners(toolbar);
            }
        }
        Control tree = getControl("treeviewap");
        if (tree instanceof TreeView) {
            ((TreeView) tree).addTreeNodeClickListener(this);
        }
    }

    /** The platform's load event of a bill page; the member is loaded by its pk. */
    public void loadData(LoadDataEventArgs e) {
        // Keeps the pk as text under memberid; an entity without a pk leaves the cache unchanged.
        if (e.getDataEntity() != null && e.getDataEntity().getPkValue() != null) {
            getPageCache().put("memberid", e.getDataEntity().getPkValue().toString());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter param = getView().getFormShowParameter();
        // The dimension id goes into the page cache before loadPropertyTree, which reads it only
        // from there.
        String dimensionId = getDimensionId();
        if (dimensionId != null) {
            getPageCache().put(dimensionKey, dimensionId);
        }
        Object modelId = param.getCustomParam("KEY_MODEL_ID");
        // Model and dimension are set only where the entity has such fields, so the same code
        // serves member entities with and without them.
        if (getModel().getDataEntityType().getProperties().containsKey("model") && modelId != null) {
            getModel().setValue("model", LongUtil.toLong(modelId));
        }
        if (getModel().getDataEntityType().getProperties().containsKey("dimension") && dimensionId != null) {
            getModel().setValue("dimension", LongUtil.toLong(dimensionId));
        }
        // The anchor is the member the user acted on. For baritemaddsub it becomes the parent and
        // the level rises by one, e.g. an anchor at level 3 gives level 4. For any other action
        // the new member becomes its sibling, taking its parent, level and storage type.
        DynamicObject anchor = getAnchor();
        if (anchor != null) {
            String action = (String) param.getCustomParam("actionName");
            boolean sub = "baritemaddsub".equals(action);
            Object parentId = sub ? anchor.get("id") : anchor.get("parent");
            setIfPresent("parent", parentId);
            setIfPresent("level", sub ? anchor.getInt("level") + 1 : anchor.getInt("level"));
            if (!sub && anchor.get("storagetype") != null) {
                setIfPresent("storagetype", anchor.get("storagetype"));
            }
        }
        // A new member has no children yet, so it starts as a leaf; the parent's flag is updated
        // only after the save.
        setIfPresent("isleaf", Boolean.TRUE);
        // Whatever came from the anchor, a new member that is shared, dynamic or has no storage
        // type starts as stored, e.g. adding a sibling next to a shared member yields a stored
        // one.
        Object storage = getModel().getDataEntityType().getProperties().containsKey("storagetype")
                ? getModel().getValue("storagetype") : null;
        if (storage == null || StorageTypeEnum.SHARE.index.equals(storage.toString())
                || StorageTypeEnum.DYNAMIC.index.equals(storage.toString())) {
            setIfPresent("storagetype", StorageTypeEnum.STORAGE.index);
        }
        // loadPropertyTree needs the dimension cached above; initDproperty fills the ROWIDLIST
        // cache that choosePropertyValue and the save later read.
        loadPropertyTree();
        initDproperty();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // As on create, the dimension is cached before the property tree is built from it.
        String dimensionId = getDimensionId();
        if (dimensionId != null) {
            getPageCache().put(dimensionKey, dimensionId);
        }
        loadPropertyTree();
        initDproperty();
        // Permission rows are read only on load, into the disentry entry.
        loadMemberPerm();
        // Shared and virtual rows keep number, storage type and parent fixed; only stored rows may
        // change them.
        if (getNodeType() != DimNodeType.STORE) {
            getView().setEnable(false, "number", "storagetype", "parent");
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Permission is checked once the data is bound, when the id and status can be read.
        checkConfigPerm();
    }

    /** Without write permission on the member, or when it opened for view, the page cannot save. */
    protected void checkConfigPerm() {
        // View status disables saving outright. A new member, a zero id or a missing dimension or
        // model skips the lookup and leaves saving on. A loaded member stays savable only with no
        // permission entry or with READWRITE.
        boolean canSave = getView().getFormShowParameter().getStatus() != OperationStatus.VIEW;
        Object id = getModel().getValue("id");
        String dimensionId = getDimensionId();
        Object modelId = getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if (canSave && !isAddNewStatus() && id != null && LongUtil.toLong(id) != 0L && dimensionId != null && modelId != null) {
            PermEnum perm = MemberPermHelper.getPermByMemberId(getTreeModelType(), modelId, LongUtil.toLong(id),
                    LongUtil.toLong(dimensionId));
            canSave = perm == null || perm == PermEnum.READWRITE;
        }
        getView().setEnable(canSave, "bar_save", "baritemaddlevel");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Save and close are the toolbar's own operations (bar_save, bar_close); the page adds the rest.
        if ("baritemaddlevel".equals(key)) {
            // The key is cached because the confirm callback carries only its own id;
            // confirmCallBack reads it back. Unchanged data opens the new page at once.
            getPageCache().put("newpagekey", key);
            if (getModel().getDataChanged()) {
                getView().showConfirm(ResManager.loadKDString("数据已经改变，是否跳转至新页面？", "DimensionMemberBaseEdit_7",
                        "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CHANGEPAGE, this));
            } else {
                showNewMemberPage(key);
            }
        } else if ("adduser".equals(key)) {
            ((MulBasedataEdit) getControl("baseuser")).click();
        } else if ("addusergroup".equals(key)) {
            ((MulBasedataEdit) getControl("baseusergroup")).click();
        } else {
            // Any other key goes to the base plugin.
            super.itemClick(evt);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Only OK on the change-page confirm opens the page; Cancel leaves the edited data as it
        // is.
        if (CHANGEPAGE.equals(evt.getCallBackId()) && evt.getResult() == MessageBoxResult.OK) {
            showNewMemberPage(getPageCache().get("newpagekey"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // The user and group pickers come back under their control keys, and both feed the
        // permission entry, each with its own type.
        if ("baseuser".equals(actionId)) {
            setData2Entry(evt.getReturnData(), "bos_user");
        } else if ("baseusergroup".equals(actionId)) {
            setData2Entry(evt.getReturnData(), "bos_usergroup");
        } else if (PROPVALUE.equals(actionId) && evt.getReturnData() instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) evt.getReturnData();
            if (!rows.isEmpty()) {
                choosePropertyValue(LongUtil.toLong(rows.get(0).getPrimaryKeyValue()));
            }
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    /** Checks the number and name of the member on save and fills its tree fields. */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Only the save operation is handled; other operations, and sources that are not
        // AbstractOperate, pass through.
        if (!(e.getSource() instanceof AbstractOperate) || !"save".equals(((AbstractOperate) e.getSource()).getOperateKey())) {
            return;
        }
        // Validation runs first, so a rejected save leaves the property fields, long number and
        // sequence untouched.
        String message = checkNumberAndName();
        if (message != null) {
            getView().showTipNotification(message);
            e.setCancel(true);
            return;
        }
        // The cached property choices are written into the fields here, since until now the page
        // keeps them only in the cache.
        applyPropertyValues();
        DynamicObject member = getModel().getDataEntity();
        String number = (String) getModel().getValue("number");
        DynamicObject parent = parentOf(member);
        if (member.getDataEntityType().getProperties().containsKey("longnumber")) {
            // The long number joins the parent's long number and this number with '!', e.g. parent
            // A!B and number C give A!B!C; a root member's long number is its own number. The
            // number check rejects '!' so the parts stay separable.
            member.set("longnumber", parent == null ? number : parent.getString("longnumber") + '!' + number);
        }
        // Only a new member with a parent gets a sequence: one past the largest dseq among the
        // parent's children, e.g. siblings at 1, 2 and 5 give 6; no children gives 1.
        if (isAddNewStatus() && member.getDataEntityType().getProperties().containsKey("dseq") && parent != null) {
            DynamicObjectCollection seqs = QueryServiceHelper.query(getTreeModelType(), "dseq",
                    new QFilter[]{new QFilter("parent", "=", parent.get("id"))});
            int max = 0;
            for (DynamicObject seq : seqs) {
                max = Math.max(max, seq.getInt("dseq"));
            }
            member.set("dseq", max + 1);
        }
        if (member.getDataEntityType().getProperties().containsKey("modifytime")) {
            member.set("modifytime", new Date());
        }
    }

    /** After a save the parent is no longer a leaf, the permission rows are rewritten and caches cleared. */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Nothing follows a failed save or one without a result, so the parent, permissions and
        // cache are touched only once the member exists.
        if (!"save".equals(e.getOperateKey()) || e.getOperationResult() == null || !e.getOperationResult().isSuccess()) {
            return;
        }
        DynamicObject member = getModel().getDataEntity();
        DynamicObject parent = parentOf(member);
        if (parent != null) {
            // The parent is reloaded in full and saved only while it is still marked a leaf, so
            // adding a second child writes nothing.
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(parent.get("id"), getTreeModelType());
            if (stored != null && stored.getBoolean("isleaf")) {
                stored.set("isleaf", false);
                SaveServiceHelper.save(new DynamicObject[]{stored});
            }
        }
        saveMemberPerm(member);
        // The cache clear is published with the model number looked up from the model id; without
        // a model id none is sent.
        Object modelId = getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if (modelId != null) {
            MQMessagePublisherServiceHelper.publishClearDimMemberCache(MemberReader.findModelNumberById(LongUtil.toLong(modelId)),
                    getTreeModelType());
        }
        // Resets the changed flag, so baritemaddlevel right after a save opens the new page
        // without the confirm.
        getModel().setDataChanged(false);
    }

    /** Non-numeric data (text, date, enumeration) does not aggregate: the operator is skip and locked. */
    protected void setAggoprtStatus(String dataType) {
        // Entities without an aggregation field are left alone.
        if (!getModel().getDataEntityType().getProperties().containsKey("aggoprt")) {
            return;
        }
        // E.g. a text member gets SKIP and a locked field; a numeric one keeps its operator and
        // the field is enabled.
        boolean numeric = !(DataTypeEnum.TXT.index.equals(dataType) || DataTypeEnum.DATETP.index.equals(dataType)
                || DataTypeEnum.ENUMTP.index.equals(dataType));
        if (!numeric) {
            getModel().setValue("aggoprt", AggOprtEnum.SKIP.getName());
        }
        getView().setEnable(numeric, "aggoprt");
    }

    /**
     * Text, date and percentage values are not translated: exchange is set to none and locked.
     * Otherwise it is enabled; byAccountType takes its value from the account type.
     */
    protected void setExchangeStyle(String dataType, boolean byAccountType) {
        boolean convertible = !(DataTypeEnum.TXT.index.equals(dataType) || DataTypeEnum.DATETP.index.equals(dataType)
                || DataTypeEnum.PROPORTION.index.equals(dataType));
        if (!convertible) {
            // byAccountType decides the cleared value: NONE's index, or an empty string.
            getModel().setValue("exchange", byAccountType ? ExchangeEnum.NONE.index : "");
        } else if (byAccountType && getModel().getValue("accounttype") != null) {
            // For a convertible type, the exchange follows the account type only when one is set;
            // otherwise the current value stays.
            getModel().setValue("exchange", WholeAccountPreSet.getExchangeByAccountType(getModel().getValue("accounttype").toString()));
        }
        Object storage = getModel().getDataEntityType().getProperties().containsKey("storagetype")
                ? getModel().getValue("storagetype") : null;
        // Shared members keep the field locked even for a convertible type.
        getView().setEnable(convertible && !(storage != null && StorageTypeEnum.SHARE.index.equals(storage.toString())), "exchange");
        getView().updateView("exchange");
    }

    /** Adds a permission row per user or user group returned by the user F7 (type bos_user / bos_usergroup). */
    protected void setData2Entry(Object returnData, String type) {
        // Ids come from two return shapes: list rows give their primary key, and data rows give
        // the pk of fbasedataid or, failing that, their own pk.
        List<Object> ids = new ArrayList<>();
        if (returnData instanceof ListSelectedRowCollection) {
            for (ListSelectedRow row : (ListSelectedRowCollection) returnData) {
                ids.add(row.getPrimaryKeyValue());
            }
        } else if (returnData instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) returnData) {
                Object data = row.get("fbasedataid");
                ids.add(data instanceof DynamicObject ? ((DynamicObject) data).getPkValue() : row.getPkValue());
            }
        }
        DynamicObjectCollection entry = getModel().getEntryEntity("disentry");
        for (Object id : ids) {
            // A row with the same type and the same user or group pk, compared as text, means the
            // id is already in the entry, so it is skipped.
            boolean exists = false;
            for (DynamicObject row : entry) {
                DynamicObject user = row.getDynamicObject("users");
                if (type.equals(row.getString("type")) && user != null && String.valueOf(user.getPkValue()).equals(String.valueOf(id))) {
                    exists = true;
                }
            }
            if (!exists) {
                // New rows get range 10 and READWRITE permission as their defaults.
                int row = getModel().createNewEntryRow("disentry");
                getModel().setValue("type", type, row);
                getModel().setValue("users", id, row);
                getModel().setValue("range", "10", row);
                getModel().setValue("permission", String.valueOf(PermEnum.READWRITE.getValue()), row);
            }
        }
        getView().updateView("disentry");
    }

    /** The custom properties of a dimension. */
    protected DynamicObjectCollection getproperty(String dimensionId) {
        // Sorted by number, which sets the order of the nodes in the property tree.
        return QueryServiceHelper.query("bcm_definedproperty", "id,number,name",
                new QFilter[]{new QFilter("dimension", "=", LongUtil.toLong(dimensionId))}, "number");
    }

    /** Reads the member's custom property values into the page cache (rowidList) and shows them. */
    protected void initDproperty() {
        List<Map<String, String>> rowidList = new ArrayList<>();
        // Only slots the entity has that hold a value are listed, e.g. value 456 named East in
        // dpropertyid2 becomes rowid 456,dpropertyid2 with text East.
        for (String field : ss) {
            if (!getModel().getDataEntityType().getProperties().containsKey(field)) {
                continue;
            }
            Object value = getModel().getValue(field);
            if (value instanceof DynamicObject) {
                DynamicObject dy = (DynamicObject) value;
                Map<String, String> map = new HashMap<>();
                map.put("rowid", dy.getPkValue() + "," + field);
                map.put("text", dy.getString("name"));
                rowidList.add(map);
            }
        }
        // The list is cached even when empty, so choosePropertyValue and applyPropertyValues find
        // it after any create or load.
        getPageCache().put(ROWIDLIST, SerializationUtils.toJsonString(rowidList));
        showChosenProperties(rowidList);
    }

    /** Reloads the members of the dimension shown on the page that opened this one. */
    protected void refreshMembers() {
        // Both spellings of the opener's page id are tried.
        Object pageId = getView().getFormShowParameter().getCustomParam("pageId");
        if (pageId == null) {
            pageId = getView().getFormShowParameter().getCustomParam("pageid");
        }
        if (pageId != null && getView().getViewNoPlugin(pageId.toString()) != null) {
            // A flag is set in the opener's page cache, and a form action is sent to that view so
            // it acts on the flag.
            getView().getViewNoPlugin(pageId.toString()).getPageCache().put("refreshMembers", "true");
            getView().sendFormAction(getView().getViewNoPlugin(pageId.toString()));
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = String.valueOf(evt.getNodeId());
        // The root node holds no property and opens nothing.
        if ("root".equals(nodeId)) {
            return;
        }
        // The clicked property's id is cached as the focused one.
        getPageCache().put(definedpropertyKey, nodeId);
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("bcm_definedpropertyvalue");
        param.setFormId("bos_listf7");
        param.setLookUp(true);
        // Single select, filtered below to the clicked property's values, so choosePropertyValue
        // receives one value of that property.
        param.setMultiSelect(false);
        param.getOpenStyle().setShowType(ShowType.Modal);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("propertyid", "=", LongUtil.toLong(nodeId)));
        param.setListFilterParameter(new ListFilterParameter(filters, "number"));
        // The close callback id routes the chosen row to closedCallBack.
        param.setCloseCallBack(new CloseCallBack(this, PROPVALUE));
        getView().showForm(param);
    }

    private String getDimensionId() {
        // The id is looked for in the dimensionId and dimensionID parameters, then in the member's
        // dimension field, then in the page cache, so later events still find it.
        FormShowParameter param = getView().getFormShowParameter();
        Object id = param.getCustomParam("dimensionId");
        if (id == null) {
            id = param.getCustomParam("dimensionID");
        }
        if (id == null && getModel().getDataEntityType().getProperties().containsKey("dimension")
                && getModel().getValue("dimension") instanceof DynamicObject) {
            id = ((DynamicObject) getModel().getValue("dimension")).getPkValue();
        }
        return id == null ? getPageCache().get(dimensionKey) : id.toString();
    }

    /** The member the new one was added at (its parent for a child, its sibling for a sibling). */
    private DynamicObject getAnchor() {
        // The id parameter is set by the opener and by showNewMemberPage; null or empty means
        // there is no member to place the new one by.
        Object id = getView().getFormShowParameter().getCustomParam("id");
        if (id == null || StringUtils.isEmpty(id.toString())) {
            return null;
        }
        return QueryServiceHelper.queryOne(getTreeModelType(), getSelector(),
                new QFilter[]{new QFilter("id", "=", LongUtil.toLong(id))});
    }

    /** The member's parent, read from the store when the form holds only its id. */
    private DynamicObject parentOf(DynamicObject member) {
        // The parent may be a loaded object or a raw id; null or 0 means the member sits at the
        // root and has no parent.
        Object parent = member.get("parent");
        if (parent instanceof DynamicObject) {
            return (DynamicObject) parent;
        }
        if (parent == null || LongUtil.toLong(parent) == 0L) {
            return null;
        }
        // Only id, longnumber and isleaf are read, which is all that beforeDoOperation and
        // afterDoOperation use.
        return QueryServiceHelper.queryOne(getTreeModelType(), "id,longnumber,isleaf", new QFilter[]{new QFilter("id", "=", LongUtil.toLong(parent))});
    }

    private void setIfPresent(String field, Object value) {
        if (getModel().getDataEntityType().getProperties().containsKey(field)) {
            getModel().setValue(field, value);
        }
    }

    private String checkNumberAndName() {
        Object numberValue = getModel().getValue("number");
        // The number is trimmed before the checks, so blanks alone count as empty.
        String number = numberValue == null ? "" : numberValue.toString().trim();
        if (number.isEmpty()) {
            return ResManager.loadKDString("请输入编码", "DimensionMemberBaseEdit_1", "fi-bcm-formplugin", new Object[0]);
        }
        // Rejected: any '!' or ',', a leading '.', or '..' anywhere; e.g. .A and A..B fail, while
        // A.B passes.
        if (number.contains("!") || number.contains(",") || number.startsWith(".") || number.contains("..")) {
            return ResManager.loadKDString("编码包含非法字符，请修改后重试。", "DimensionMemberBaseEdit_2", "fi-bcm-formplugin", new Object[0]);
        }
        Object name = getModel().getValue("name");
        if (name == null || StringUtils.isEmpty(name.toString().trim())) {
            return ResManager.loadKDString("请输入名称", "DimensionMemberBaseEdit_3", "fi-bcm-formplugin", new Object[0]);
        }
        // A shared member passes without the uniqueness check, and shared rows are excluded below,
        // so stored members and shared ones may carry the same number.
        if (StorageTypeEnum.SHARE.index.equals(String.valueOf(getModel().getValue("storagetype")))) {
            return null;
        }
        // Uniqueness holds within the model when one is set, and an edited member's own row is
        // excluded by id.
        QFilter filter = new QFilter("number", "=", number);
        Object model = getModel().getValue("model");
        if (model instanceof DynamicObject) {
            filter.and(new QFilter("model", "=", ((DynamicObject) model).getPkValue()));
        }
        Object id = getModel().getDataEntity().getPkValue();
        if (id != null && LongUtil.toLong(id) != 0L) {
            filter.and(new QFilter("id", "!=", id));
        }
        filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index));
        if (QueryServiceHelper.exists(getTreeModelType(), new QFilter[]{filter})) {
            // The clashing number is put into the message.
            return String.format(ResManager.loadKDString("编码%s已存在。", "DimensionMemberBaseEdit_4", "fi-bcm-formplugin", new Object[0]), number);
        }
        return null;
    }

    /** Builds the tree of the dimension's custom properties and focuses the first one. */
    private void loadPropertyTree() {
        Control control = getControl("treeviewap");
        // The dimension is read only from the page cache, so callers cache it first; with no tree
        // control or no dimension nothing happens.
        String dimensionId = getPageCache().get(dimensionKey);
        if (!(control instanceof TreeView) || dimensionId == null) {
            return;
        }
        TreeView tree = (TreeView) control;
        DynamicObjectCollection properties = getproperty(dimensionId);
        // Old nodes are removed first, so a reload does not duplicate them.
        tree.deleteAllNodes();
        // Without properties, the label explains this and no root is added.
        if (properties.isEmpty()) {
            Control label = getControl("labelap");
            if (label instanceof Label) {
                ((Label) label).setText(ResManager.loadKDString("当前维度不存在任何自定义属性，请先维护自定义属性", "DimensionMemberBaseEdit_0",
                        "fi-bcm-formplugin", new Object[0]));
            }
            return;
        }
        // All properties hang under one root with id root, which treeNodeClick ignores; each node
        // carries its property row as data.
        TreeNode root = new TreeNode();
        root.setId("root");
        for (DynamicObject property : properties) {
            TreeNode node = new TreeNode();
            node.setId(property.getString("id"));
            node.setText(property.getString("name"));
            node.setData(property);
            root.addChild(node);
        }
        tree.addNode(root);
        tree.expand("root");
        // The first property is focused and its id cached; the list is known to be non-empty here.
        tree.focusNode(root.getChildren().get(0));
        getPageCache().put(definedpropertyKey, root.getChildren().get(0).getId());
    }

    /**
     * Takes the chosen value for the focused property: it replaces the slot that holds a value of
     * the same property, or goes into the first free slot.
     */
    @SuppressWarnings("unchecked")
    private void choosePropertyValue(long valueId) {
        // The chosen value is read again for its name and property.
        DynamicObject value = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "id,name,propertyid",
                new QFilter[]{new QFilter("id", "=", valueId)});
        if (value == null) {
            return;
        }
        String cached = getPageCache().get(ROWIDLIST);
        // A missing cache starts an empty list.
        List<Map<String, String>> rowidList = cached == null ? new ArrayList<>()
                : (List<Map<String, String>>) SerializationUtils.fromJsonString(cached, List.class);
        String slot = null;
        List<String> used = new ArrayList<>();
        // Each cached slot is looked up for its value's property, and every slot is noted as used.
        // A slot holding the same property is reused, and if several match, the last one wins.
        for (Map<String, String> row : rowidList) {
            String[] rowid = row.get("rowid").split(",");
            used.add(rowid[1]);
            DynamicObject old = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "propertyid",
                    new QFilter[]{new QFilter("id", "=", LongUtil.toLong(rowid[0]))});
            if (old != null && old.getLong("propertyid") == value.getLong("propertyid")) {
                slot = rowid[1];
            }
        }
        // Otherwise the first of dpropertyid1..10 not in use is taken, e.g. with slots 1 and 2 in
        // use a new property goes to dpropertyid3.
        if (slot == null) {
            for (String field : ss) {
                if (!used.contains(field)) {
                    slot = field;
                    break;
                }
            }
        }
        // With all ten slots in use and no match, the choice is refused with a notice.
        if (slot == null) {
            getView().showTipNotification(ResManager.loadKDString("自定义属性值已达上限。", "DimensionMemberBaseEdit_5",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        final String target = slot;
        // Any entry in the target slot is dropped before the new one is added, so each slot holds
        // one value.
        rowidList.removeIf(row -> row.get("rowid").endsWith("," + target));
        Map<String, String> map = new HashMap<>();
        map.put("rowid", valueId + "," + target);
        map.put("text", value.getString("name"));
        rowidList.add(map);
        getPageCache().put(ROWIDLIST, SerializationUtils.toJsonString(rowidList));
        showChosenProperties(rowidList);
        // Marked as changed because the fields are written only on save; this also makes the
        // new-page confirm appear.
        getModel().setDataChanged(true);
    }

    /** Writes the chosen property values into dpropertyid1..10 and clears the slots not chosen. */
    @SuppressWarnings("unchecked")
    private void applyPropertyValues() {
        String cached = getPageCache().get(ROWIDLIST);
        // Without a cached list the fields are left as they are.
        if (cached == null) {
            return;
        }
        List<Map<String, String>> rowidList = (List<Map<String, String>>) SerializationUtils.fromJsonString(cached, List.class);
        List<String> set = new ArrayList<>();
        for (Map<String, String> row : rowidList) {
            String[] rowid = row.get("rowid").split(",");
            // Slots the entity lacks are skipped.
            if (getModel().getDataEntityType().getProperties().containsKey(rowid[1])) {
                getModel().setValue(rowid[1], LongUtil.toLong(rowid[0]));
                set.add(rowid[1]);
            }
        }
        // Every slot not chosen is cleared, so a value removed from the list is removed from the
        // member too.
        for (String field : ss) {
            if (!set.contains(field) && getModel().getDataEntityType().getProperties().containsKey(field)) {
                getModel().setValue(field, null);
            }
        }
    }

    private void showChosenProperties(List<Map<String, String>> rowidList) {
        Control label = getControl("labelap");
        if (!(label instanceof Label)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> row : rowidList) {
            // Names are joined with a trailing semicolon, e.g. East;North; .
            sb.append(row.get("text")).append(';');
        }
        ((Label) label).setText(sb.toString());
    }

    /** Fills the permission entry with the rows of bcm_memberperm on this member. */
    private void loadMemberPerm() {
        // Entities without the permission entry, and members without a pk, load nothing.
        if (!getModel().getDataEntityType().getProperties().containsKey("disentry")) {
            return;
        }
        Object id = getModel().getDataEntity().getPkValue();
        if (id == null) {
            return;
        }
        // A shared member shows the permission rows of the member it was copied from.
        if (StorageTypeEnum.SHARE.index.equals(String.valueOf(getModel().getValue("storagetype")))
                && getModel().getDataEntity().get("copyfrom") instanceof DynamicObject) {
            id = getModel().getDataEntity().getDynamicObject("copyfrom").getPkValue();
        }
        DynamicObjectCollection perms = QueryServiceHelper.query(MEMBERPERM, "usertype,users,range,permission",
                new QFilter[]{new QFilter("member", "=", id)});
        // The entry is emptied before filling, so repeated loads do not stack rows.
        getModel().deleteEntryData("disentry");
        for (DynamicObject perm : perms) {
            int row = getModel().createNewEntryRow("disentry");
            getModel().setValue("type", perm.getString("usertype"), row);
            getModel().setValue("users", perm.get("users"), row);
            getModel().setValue("range", perm.getString("range"), row);
            getModel().setValue("permission", perm.getString("permission"), row);
        }
        // Filling the entry does not count as a user change.
        getModel().setDataChanged(false);
    }

    /** Rewrites the member's rows of bcm_memberperm from the permission entry; shared members keep none. */
    private void saveMemberPerm(DynamicObject member) {
        if (!member.getDataEntityType().getProperties().containsKey("disentry")) {
            return;
        }
        // Existing rows are deleted first, so the entry replaces them in full; a shared member
        // ends with no rows of its own.
        DeleteServiceHelper.delete(MEMBERPERM, new QFilter[]{new QFilter("member", "=", member.getPkValue())});
        if (StorageTypeEnum.isShare(member.getString("storagetype"))) {
            return;
        }
        List<DynamicObject> perms = new ArrayList<>();
        // One row is built per entry row; model and dimension are stored as a pk whether the
        // member holds them as objects or as raw ids.
        for (DynamicObject row : member.getDynamicObjectCollection("disentry")) {
            DynamicObject user = row.getDynamicObject("users");
            DynamicObject perm = BusinessDataServiceHelper.newDynamicObject(MEMBERPERM);
            perm.set("usertype", row.getString("type"));
            perm.set("users", user == null ? null : user.getPkValue());
            perm.set("username", user == null ? null : user.getString("name"));
            perm.set("membername", member.getString("name"));
            perm.set("range", row.getString("range"));
            perm.set("permission", row.getString("permission"));
            perm.set("model", member.get("model") instanceof DynamicObject ? member.getDynamicObject("model").getPkValue() : member.get("model"));
            perm.set("membertype", getTreeModelType());
            perm.set("member", member.getPkValue());
            perm.set("iscustomprop", 0);
            Object dimension = member.get("dimension") instanceof DynamicObject
                    ? member.getDynamicObject("dimension").getPkValue() : member.get("dimension");
            perm.set("dimension", dimension);
            perms.add(perm);
        }
        // Saves only when there are rows.
        if (!perms.isEmpty()) {
            SaveServiceHelper.save(perms.toArray(new DynamicObject[0]));
        }
        Object dimension = member.get("dimension") instanceof DynamicObject
                ? member.getDynamicObject("dimension").getPkValue() : member.get("dimension");
        // Clears the common cache key of the dimension's permissions, bcm_memberperm_ plus the
        // dimension id; shared members return before reaching this.
        MemberPermHelper.clearPermCache(CacheTypeEnum.CommonCache, Sets.newHashSet(MEMBERPERM + "_" + dimension));
    }

    /** Opens a new member page beside the current member, as the member tree does. */
    private void showNewMemberPage(String key) {
        FormShowParameter current = getView().getFormShowParameter();
        FormShowParameter param = new FormShowParameter();
        param.setFormId(current.getFormId());
        // The current member becomes the anchor; an unsaved member passes on its own anchor id
        // instead.
        Object id = getModel().getDataEntity().getPkValue();
        param.setCustomParam("id", id == null || LongUtil.toLong(id) == 0L ? current.getCustomParam("id") : id.toString());
        // With the key baritemaddlevel, afterCreateNewData takes the sibling branch, so the new
        // member shares this member's parent and level.
        param.setCustomParam("actionName", key);
        // Only the parameters present are copied, which keeps the model, dimension and opener
        // links.
        for (String name : new String[]{"KEY_MODEL_ID", "dimensionId", "dimensionName", "entityId", "pageId", "pageid", "nodeId", "level"}) {
            if (current.getCustomParam(name) != null) {
                param.setCustomParam(name, current.getCustomParam(name));
            }
        }
        param.setCustomParam("opType", "new");
        param.setCaption(current.getCaption());
        // Opens as a new record in a new main tab.
        param.setStatus(OperationStatus.ADDNEW);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        getView().showForm(param);
    }
}
