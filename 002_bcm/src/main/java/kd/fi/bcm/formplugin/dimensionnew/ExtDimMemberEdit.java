package kd.fi.bcm.formplugin.dimensionnew;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 拓展相关维度成员数据保存
 */
public class ExtDimMemberEdit extends DimensionMemberBaseEdit implements BeforeF7SelectListener {

    private static Log LOG = LogFactory.getLog(ExtDimMemberEdit.class);

    /**
     * Prefixes that are joined with a 1-based position to form a fieldmapped column name; for
     * example, position 2 of the text set gives textext2. The same strings are passed to
     * getSQLFieldArray to build the candidate column list.
     */
    private static final String textPrefix = "textext";
    private static final String numPrefix = "numext";
    private static final String datePrefix = "dateext";
    private static final String DATATYPE = "datatype";
    /**
     * Page-cache key under which the serialized map from enum combo position to enum item id is
     * stored by initEnumValueCtrl and propertyChanged.
     */
    private static final String INDEXTOIDS = "indexToIds";
    /**
     * Page-cache key for the edited member's id, which afterCreateNewData reads back when it asks
     * whether a model exists for the business group.
     */
    private static final String MEMBERKEY = "memberid";
    /**
     * Sent as the string "true" to the form that openNewPage opens.
     */
    protected static final String ISEXTDIM = "isExtDim";
    /**
     * Filled only by getValueItemIdMap, so every reader in this class reloads it from the page
     * cache first instead of relying on an earlier request's value.
     */
    private Map<String, Long> indexToIds;
    /**
     * Written by updateDatetypeOrEnum, which clears it at the start of each call, and read
     * straight afterwards by saveEditMemberData to stop the save when no column of the new
     * category is free.
     */
    private boolean fieldLimitReached;
    /**
     * Name of the setting whose value is a JSON object with keys n, t and d, giving the column
     * limits for number, text and date fields.
     */
    private static final String EXTFIELDNUM = "ExtFieldNum";
    /**
     * Type keys that pick the category in extDimDataCheck; any key other than the text or number
     * one ends up in the date-prefix branch when a column is assigned.
     */
    private static final String EXTFIELD_NUM = "ExtField_Num";
    private static final String EXTFIELD_TEXT = "ExtField_Text";
    private static final String EXTFIELD_DATE = "ExtField_Date";
    /**
     * Used with matches(), so the whole code must fit: the first character must be a letter or
     * digit and the rest letters, digits or underscores. "A_1" passes; "_A" and "A-1" fail.
     */
    private static Pattern pattern = Pattern.compile("^[a-zA-Z0-9][a-zA-Z0-9_]*");

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The model id arrives as a string show parameter and is needed by both the
        // permission-class save and the cache-clear message.
        Long modelId = LongUtil.toLong((String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));

        if ("bar_save".equals(key)) {
            // A new member form stays in ADDNEW status after its first save, so the cached newID
            // tells the first save apart from later ones.
            if ("ADDNEW".equals(getView().getFormShowParameter().getStatus().toString())) {
                if (StringUtils.isEmpty(getPageCache().get("newID"))) { // 新增状态下首次保存
                    DynamicObject dynamicObject = saveNewMemberData();
                    if (dynamicObject != null) {
                        // Caching the new id turns the next save into an edit of the same record
                        // instead of a second insert with the same code.
                        getPageCache().put("newID", dynamicObject.get("id").toString());
                        PermClassEntityHelper.savePermClass(getModel(), modelId, OperationStatus.ADDNEW);
                        // Runs only when saveNewMemberData returned a record; a validation or
                        // limit failure returns null and leaves the form editable.
                        adjustViewControlStatus(dynamicObject);
                    }
                } else { // 已保存过，按编辑保存
                    // saveEditMemberData loads the record by the "id" show parameter, so pointing
                    // that parameter at the new id lets the edit path work on a record created in
                    // this same form.
                    getView().getFormShowParameter().setCustomParam("id", getPageCache().get("newID"));
                    saveEditMemberData();
                    PermClassEntityHelper.savePermClass(getModel(), modelId, OperationStatus.EDIT);
                }
            }
            else if ("EDIT".equals(formShowParameter.getStatus().toString())) {
                saveEditMemberData();
                PermClassEntityHelper.savePermClass(getModel(), modelId, OperationStatus.EDIT);
            }
            // Sent after either save branch so that cached member data for this model's extension
            // structure is refreshed.
            MQMessagePublisherServiceHelper.publishClearDimMemberCache(MemberReader.findModelNumberById(modelId), "bcm_structofextend");
        }
        else if ("baritemaddlevel".equals(key)) {
            Long userId = LongUtil.toLong(RequestContext.get().getCurrUserId());
            String bizAppId = getBizAppId();
            // The function permission is checked against the dimension member tree before any page
            // is opened.
            BcmFunPermissionHelper.checkPerm(key, "bcm_dimensionmembertree", modelId, userId, bizAppId);

            // Asks for confirmation only when unsaved changes exist, under the callback id
            // "chengepage"; otherwise the new page opens at once.
            if (getModel().getDataChanged() && !getModel().getDataEntity().getLastDirty().isEmpty()) {
                getView().showConfirm(ResManager.loadKDString("数据已经改变，是否跳转至新页面？", "DimensionMemberBaseEdit_7",
                        "fi-bcm-formplugin", new Object[] {}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("chengepage", this));
            }
            else {
                openNewPage(key);
            }
        }
        else if ("bar_close".equals(key)) {
            // Dropping newID means a form opened again later starts from a first save.
            getPageCache().remove("newID");
            getView().close();
        }
        else if ("addusergroup".equals(key)) {
            // Clicking the multi-basedata field opens its selector; closedCallBack handles the
            // action ids that match these two control keys.
            MulBasedataEdit userGroup = (MulBasedataEdit) getControl("baseusergroup");
            userGroup.click();
        }
        else if ("adduser".equals(key)) {
            MulBasedataEdit user = (MulBasedataEdit) getControl("baseuser");
            user.click();
        }
        else {
            super.itemClick(evt);
        }
    }

    /**
     * Called after the first save of a new member, and locks fields that should no longer change:
     * level 2 locks parent, storage type, data type and group type; level 3 locks number, storage
     * type, parent and group type, and the enum value as well when the type is "6".
     * saveEditMemberData never writes number, parent or storage type back.
     */
    private void adjustViewControlStatus(DynamicObject dynamicObject) {
        int level = dynamicObject.getInt("level");
        String datatype = dynamicObject.getString("datatype");

        if (2 == level) {
            getView().setEnable(false, new String[] {"parentname", "storagetype", DATATYPE, "grouptype"});
        }
        if (3 == level) {
            getView().setEnable(false, new String[] {"number", "storagetype", "parentname", "grouptype"});
            if ("6".equals(datatype)) {
                getView().setEnable(false, new String[] {"value"});
            }
        }
    }

    /**
     * 将拓展维度相关信息维护进扩展维成员实体表中
     */
    private DynamicObject[] saveInExtDimMemb() {
        // Builds the companion bcm_membofextend record from the form's name, number and short
        // name, with the dimension and model taken from the show parameters. saveNewMemberData
        // stores the id of the first returned element as the structure row's "member".
        DynamicObject extDimMemb = BusinessDataServiceHelper.newDynamicObject("bcm_membofextend");
        extDimMemb.set("name", getModel().getValue("name"));
        extDimMemb.set("number", getModel().getValue("number"));
        extDimMemb.set("simplename", getModel().getValue("simplename"));
        // The dimension id must be a numeric string; anything else makes Long.parseLong throw
        // before anything is saved.
        extDimMemb.set("dimension",
                Long.valueOf(Long.parseLong((String) getView().getFormShowParameter().getCustomParam("dimensionID"))));
        extDimMemb.set("model", getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));

        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        extDimMemb.set("creator", currUserId);
        extDimMemb.set("createtime", date);
        extDimMemb.set("modifier", currUserId);
        extDimMemb.set("modifytime", date);
        // Status "C" and enable "1" match the values saveNewMemberData writes on the structure
        // row.
        extDimMemb.set("status", "C");
        extDimMemb.set("enable", "1");
        return SaveServiceHelper.save(new DynamicObject[] {extDimMemb});

    }

    @Override
    protected String getTreeModelType() {
        // Entity name handed to the base class as the tree model type; it is the same entity this
        // plugin reads and writes.
        return "bcm_structofextend";
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Level comes as the string "2" or "3"; the branches below compare it as text, and a level
        // outside these two gets none of the level-specific layout.
        String level = (String) formShowParameter.getCustomParam("level");
        String parName = getParentName(formShowParameter);

        // 成员pagecache放入成员维度id
        getPageCache().put(dimensionKey, (String) formShowParameter.getCustomParam("dimensionID"));
        getPageCache().put(MEMBERKEY, (String) formShowParameter.getCustomParam("id"));
        getPageCache().put("KEY_MODEL_ID", (String) formShowParameter.getCustomParam("KEY_MODEL_ID"));

        getModel().setValue("dimension", formShowParameter.getCustomParam("dimensionID"));
        getModel().setValue("model", formShowParameter.getCustomParam("KEY_MODEL_ID"));
        getModel().setValue("id", formShowParameter.getCustomParam("id"));
        getModel().setValue("member", formShowParameter.getCustomParam("member"));
        // The range field stays hidden in every status.
        this.getView().setVisible(Boolean.FALSE, new String[] {"range"});
        // 新增子维度
        if ("ADDNEW".equals(this.getView().getFormShowParameter().getStatus().toString())) {

            // A new business group is stored as a label with text data type, both preset and
            // locked here, and it has no currency, rate or enum value.
            if (level.equals("2")) {
                this.getView().setVisible(false, new String[] {"exchange", "entryrate", "value"});
                this.getView().setEnable(false, new String[] {DATATYPE, "storagetype", "parentname", "baritemaddlevel",
                        "isaccountoffset", });
                getModel().setValue("parentname", parName);
                getModel().setValue("storagetype", StorageTypeEnum.LABEL.getOIndex());
                getModel().setValue(DATATYPE, DataTypeEnum.TXT.getOIndex());
                // The new group's type combo is limited to the two remaining group types.
                hideBusinOfGroupType(); // 隐藏业务分组的新增分组类型

            }
            // A new field member is stored as a storage member; data type stays editable so the
            // user can choose the column category.
            if (level.equals("3")) {
                this.getView().setVisible(false, new String[] {"isparticipmerge", "isaccountoffset", "grouptype",
                        "value"});
                this.getView().setEnable(false, new String[] {"storagetype", "parentname", "baritemaddlevel"});
                getModel().setValue("parentname", parName);
                getModel().setValue("storagetype", StorageTypeEnum.STORAGE.getOIndex());

            }
            // The custom-property tree and the member list are built only for new members; in edit
            // mode initDproperty is used instead.
            searchProperty();
            this.refreshMembers();
        }
        // 编辑成员
        if ("EDIT".equals(this.getView().getFormShowParameter().getStatus().toString())) {
            // In edit mode every value comes from show parameters filled by the opener, not from a
            // database read.
            getModel().setValue("name", formShowParameter.getCustomParam("name"));
            getModel().setValue("number", formShowParameter.getCustomParam("number"));
            getModel().setValue("simplename", formShowParameter.getCustomParam("simplename"));
            getModel().setValue("description", formShowParameter.getCustomParam("description"));
            getModel().setValue(DATATYPE, formShowParameter.getCustomParam(DATATYPE));
            getModel().setValue("storagetype", formShowParameter.getCustomParam("storagetype"));
            getModel().setValue("parentname", parName);

            if (level.equals("2")) {
                // isparticipmerge is unboxed when it is used further down, so the opener must pass
                // a Boolean for level-2 members.
                Boolean isparticipmerge = (Boolean) formShowParameter.getCustomParam("isparticipmerge");

                getModel().setValue("grouptype", formShowParameter.getCustomParam("grouptype"));
                getModel().setValue("isparticipmerge", formShowParameter.getCustomParam("isparticipmerge"));
                getModel().setValue("isaccountoffset", formShowParameter.getCustomParam("isaccountoffset"));

                this.getView().setVisible(true, new String[] {"isparticipmerge", "isaccountoffset", "grouptype",
                        });

                this.getView().setVisible(false, new String[] {"exchange", "entryrate", "fieldmapped", "value"});
                this.getView().setEnable(false, new String[] {"parentname", "storagetype", DATATYPE});

                // The group type combo keeps every option only when the member is already of type
                // "2" or a model already exists for this group; in that case it is locked so an
                // existing business group keeps its type.
                if (!"2".equals(formShowParameter.getCustomParam("grouptype"))
                        && !ExtDataServiceHelper.isExistModelOfExtGroup(Long.parseLong(getPageCache().get(MEMBERKEY)))) {
                    hideBusinOfGroupType();
                }
                else {
                    // 已维护过业务分组时禁用业务分组类型
                    getView().setEnable(false, new String[] {"grouptype"});
                }

                // Account offset can only be ticked when the group takes part in the merge, the
                // same rule propertyChanged applies on later changes.
                if (!isparticipmerge)
                    getView().setEnable(false, new String[] {"isaccountoffset"});
            }

            if (level.equals("3")) {
                // The fieldmapped column assigned at creation is shown here but is never written
                // back by saveEditMemberData.
                getModel().setValue("entryrate", formShowParameter.getCustomParam("entryrate"));
                getModel().setValue("fieldmapped", formShowParameter.getCustomParam("fieldmapped"));
                getModel().setValue("enumitem", formShowParameter.getCustomParam("enumitem")); // 枚举类型赋值

                this.getView().setVisible(true, new String[] {"exchange", "entryrate", "fieldmapped"});
                // For enum fields the combo is filled and the stored enum item id is mapped back
                // to its combo position by setValueItem.
                if ("6".equals(formShowParameter.getCustomParam(DATATYPE))) { // 数据类型
                    this.initEnumValueCtrl();
                    // The cast to Long is unboxed into setValueItem's long parameter, where 0
                    // means no enum item is chosen.
                    this.setValueItem((Long) getView().getFormShowParameter().getCustomParam("value")); // 枚举赋值

                    this.getView().setVisible(false, new String[] {"isparticipmerge", "isaccountoffset", "grouptype"});
                    this.getView().setEnable(false, new String[] {"storagetype", "parentname", "grouptype"});
                }
                else {
                    this.getView().setVisible(false, new String[] {"isparticipmerge", "isaccountoffset", "grouptype",
                            "value"});
                    this.getView().setEnable(false, new String[] {"storagetype", "parentname", "grouptype", "value"});
                }

                // 系统默认维度成员禁止修改数据类型
                String number = (String) formShowParameter.getCustomParam("number");
                // These two preset codes keep their data type and enum value.
                if ("INTR_000".equals(number) || "INTR_001".equals(number)) {
                    getView().setEnable(false, new String[] {DATATYPE, "value"});
                }

                String exchange = (String) formShowParameter.getCustomParam("exchange");
                // Exchange stays editable and keeps the passed value unless that value equals the
                // text, date or percentage type index, in which case it is disabled and cleared.
                if (!DataTypeEnum.TXT.getOIndex().equals(exchange) && !DataTypeEnum.DATETP.getOIndex().equals(exchange)
                        && !DataTypeEnum.PROPORTION.getOIndex().equals(exchange)) { // '文本'、'日期'、'百分比'类型不能启用货币转换
                    this.getView().setEnable(true, new String[] {"exchange"});
                    getModel().setValue("exchange", exchange);
                }
                else {
                    this.getView().setEnable(false, new String[] {"exchange"});
                    getModel().setValue("exchange", "");
                }
            }
            // initDproperty and setMemberPers run only for existing members, since permissions are
            // keyed by a member id that a new form does not yet have.
            initDproperty();
            setMemberPers();

        }
        // 加载权限类
        PermClassEntityHelper.loadPermClass(getModel(), getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"),
                StorageTypeEnum.SHARE.index.equals(getModel().getValue("storagetype")));

    }

    /**
     * 隐藏业务分组的新增分组类型
     */
    private void hideBusinOfGroupType() {
        // Replaces the group type options with only "1" and "3", so value "2" cannot be picked
        // from this form.
        ComboEdit types = this.getControl("grouptype");
        List<ComboItem> list = new ArrayList<>(2);
        list.add(new ComboItem(new LocaleString(ResManager.loadKDString("常规类", "ExtDimEditPlugin_177",
                "fi-bcm-formplugin", new Object[] {})), "1"));
        list.add(new ComboItem(new LocaleString(ResManager.loadKDString("权益类", "ExtDimEditPlugin_178",
                "fi-bcm-formplugin", new Object[] {})), "3"));

        types.setComboItems(list);
    }

    @SuppressWarnings("Duplicates")
    private String getParentName(FormShowParameter formShowParameter) {
        // The parent custom parameter is an id in bcm_structofextend; when it is missing, the
        // parent name field is left empty.
        Object parent = formShowParameter.getCustomParam("parent");
        if (parent != null) {
            QFilter qFilter = new QFilter("id", "=", parent);
            DynamicObject pa = QueryServiceHelper.queryOne("bcm_structofextend",
                    "name,number", new QFilter[] {qFilter});
            return pa.getString("name");
        }
        else {
            return "";
        }
    }

    /**
     * 拓展维数据校验：校验数据类别对应以下数量字段，判定数量是否超过字段上限；判定超过上限在前端提示，用户无法再维护
     */
    private boolean extDimDataCheck(List<String> dataFieldArray, DynamicObject extDimMemb, String type, int maxNum) {
        // Counts existing level-3 members of the same model, dimension and parent whose data type
        // falls in the given category, then assigns extDimMemb the first column of dataFieldArray
        // that none of them maps. Returns false when the count already reaches maxNum or no listed
        // column is free, and true after setting fieldmapped.
        QFilter qf = new QFilter("level", "=", 3);
        long modelId = Long.parseLong(getPageCache().get("KEY_MODEL_ID"));
        qf.and(new QFilter("model", "=", modelId));
        qf.and(new QFilter("dimension", "=", Long.parseLong(getPageCache().get(dimensionKey))));
        Object parent = this.getView().getFormShowParameter().getCustomParam("parent");
        // A new member takes its parent from the show parameters; on edit, when that parameter is
        // absent, the parent stored on the loaded record is used instead.
        Long parentId = parent != null ? (Long) parent : extDimMemb.getLong("parent");
        qf.and(new QFilter("parent", "=", parentId));
        // 对应维度类别获取
        List<String> dataTypeEnums = new ArrayList<String>(16);
        DynamicObjectCollection results;

        // The number category covers four data types; text and date each cover one. An unknown
        // type leaves the list empty.
        switch (type) {
            case EXTFIELD_TEXT:
                dataTypeEnums.add(DataTypeEnum.TXT.getOIndex());
                break;
            case EXTFIELD_NUM:
                dataTypeEnums.addAll(Arrays.asList(DataTypeEnum.CURRENCY.getOIndex(),
                        DataTypeEnum.UNCURRENCY.getOIndex(), DataTypeEnum.PROPORTION.getOIndex(),
                        DataTypeEnum.DEFAULT.getOIndex()));// 数量分 金额、数量、百分比、默认
                break;
            case EXTFIELD_DATE:
                dataTypeEnums.add(DataTypeEnum.DATETP.getOIndex());
                break;
            default:
                break;
        }
        qf.and(new QFilter(DATATYPE, "in", dataTypeEnums));
        // Only fieldmapped is selected, because both the count and the free-column search are
        // based on that value.
        results = QueryServiceHelper.query("bcm_structofextend", "fieldmapped", qf.toArray());

        // 关联枚举项校验
        DynamicObjectCollection dynamicObjects = calcEnumDatatypeAmount(parentId, dataTypeEnums);

        List<String> fieldmapped = results.stream().map(x -> (String) x.get("fieldmapped")).collect(Collectors.toList());
        // Example: maxNum 5 with three direct members and two enum members in the category gives
        // sum 5, and the check fails before any column is searched.
        int sum = results.size();
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            sum += dynamicObjects.size();
            fieldmapped.addAll(dynamicObjects.stream().map(x -> (String) x.get("fieldmapped")).collect(Collectors.toList()));
        }

        if (sum >= maxNum) {
            return false;
        }

        // The search walks positions from 1; if entries 1 and 3 of dataFieldArray are already
        // mapped and entry 2 is not, fieldmapped becomes the category prefix plus 2.
        if (EXTFIELD_TEXT.equals(type)) {
            for (int i = 1; i <= dataFieldArray.size(); i++) {
                if (!fieldmapped.contains(dataFieldArray.get(i - 1))) {
                    extDimMemb.set("fieldmapped", textPrefix + i);
                    return true;
                }
            }
        }
        else if (EXTFIELD_NUM.equals(type)) {
            for (int i = 1; i <= dataFieldArray.size(); i++) {
                if (!fieldmapped.contains(dataFieldArray.get(i - 1))) {
                    extDimMemb.set("fieldmapped", numPrefix + i);
                    return true;
                }
            }
        }
        else {
            for (int i = 1; i <= dataFieldArray.size(); i++) {
                if (!fieldmapped.contains(dataFieldArray.get(i - 1))) {
                    extDimMemb.set("fieldmapped", datePrefix + i);
                    return true;
                }
            }
        }
        // Also reached when every listed column is already mapped. In that case no column is
        // assigned and the check fails.
        return false;
    }

    /**
     * 获取 绑定枚举的数据类别对应的下的字段数量
     */
    private DynamicObjectCollection calcEnumDatatypeAmount(Long parentId, List<String> dataTypeEnums) {
        // Removes "0" in place from the caller's list; extDimDataCheck calls this after its own
        // query, so that query still included "0" and only the enum query leaves it out.
        if (dataTypeEnums.contains("0")) {
            dataTypeEnums.remove("0");
        }
        // Filters only by parent, enum type "6" and the enum item's data type, with no level,
        // model or dimension condition.
        QFilter qf = new QFilter("parent", "=", parentId);
        qf.and(new QFilter(DATATYPE, "=", "6"));
        qf.and(new QFilter("enumitem.datatype", "in", dataTypeEnums));
        return QueryServiceHelper.query("bcm_structofextend", "fieldmapped", qf.toArray());
    }

    /**
     * Returns a user message for the first failed rule, or null when the code and name are both
     * acceptable; saveNewMemberData treats any non-empty result as a stop.
     */
    private String checkMember(String modelId) {
        String number = (String) getModel().getValue("number");
        if (number != null && !"".equals(number)) {
            // The format rule is checked before any query, so a badly formed code never costs a
            // database round trip.
            if (!formatYes(number)) {
                return ResManager.loadKDString("编码不可包含半角数字、半角字母和下划线以外的字符，不可以下划线开头，请修改后重试。", "ExtDimEditPlugin_33",
                        "fi-bcm-formplugin", new Object[] {});
            }
            // A code must be unique within the model across both extension members and dimensions,
            // so a member cannot reuse a dimension's code.
            QFilter qf = new QFilter("model", "=", Long.valueOf(modelId));
            qf.and(new QFilter("number", "=", number));
            if (QueryServiceHelper.exists("bcm_structofextend", new QFilter[] {qf})
                    || QueryServiceHelper.exists("bcm_dimension", new QFilter[] {qf})) {
                return ResManager.loadKDString("编码重复", "ExtDimEditPlugin_19", "fi-bcm-formplugin",
                        new Object[] {});
            }
        }
        else {
            return ResManager.loadKDString("请输入编码", "ExtDimEditPlugin_18", "fi-bcm-formplugin", new Object[] {});
        }
        // Name is a multi-language value; only the text for the current locale is checked for
        // emptiness.
        OrmLocaleValue name = (OrmLocaleValue) getModel().getValue("name");
        if (StringUtils.isEmpty(name.getLocaleValue())) {
            return ResManager.loadKDString("请输入名称", "ExtDimEditPlugin_20", "fi-bcm-formplugin", new Object[] {});
        }
        return null;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // The base handling runs first, so its own reactions to the same property happen before
        // the extension-specific ones.
        super.propertyChanged(e);
        String property = e.getProperty().getName();
        // The data type is read on every change, not only on data type changes, but it is used
        // only in the data type branch.
        String value = (String) getModel().getValue(DATATYPE);
        if (DATATYPE.equals(property)) {
            if ("6".equals(value)) {
                String dimensionId = (String) getView().getFormShowParameter().getCustomParam("dimensionID");
                QFilter filter = new QFilter("dimension", "=", ConvertUtil.convertStrToLong(dimensionId));
                QFilter[] filters = new QFilter[] {filter};
                DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_enumitem", "id,name", filters);
                Map<String, Long> indexToIds = new HashMap<>();
                // With no enum items in the dimension, the enum type cannot be used: the user is
                // told and the data type is set back to its previous value.
                if (dcs == null || dcs.size() <= 0) {
                    getView().showTipNotification(
                            ResManager.loadKDString("当前维度不存在任何枚举，请先维护枚举。", "ExtDimEditPlugin_32",
                                    "fi-bcm-formplugin", new Object[] {}),
                            3000);
                    ChangeData[] dataArray = e.getChangeSet();
                    for (ChangeData changeData : dataArray) {
                        // The resetdatatype marker records in the page cache that this change was
                        // reverted by code.
                        getPageCache().put("resetdatatype", "true"); // 标记数据类型被回退为原值
                        getModel().setValue(DATATYPE, changeData.getOldValue());
                    }
                    return;
                }

                // Combo values are 1-based positions, not ids; for three enum items the values are
                // "1", "2", "3", and the map sends each back to its item id.
                int i = 1;
                ComboEdit comboEdit = (ComboEdit) this.getControl("value");
                List<ComboItem> items = new ArrayList<>();
                for (DynamicObject dynamicObject : dcs) {
                    String name = dynamicObject.get("name").toString();
                    items.add(new ComboItem(new LocaleString(name), String.valueOf(i)));
                    indexToIds.put(String.valueOf(i), dynamicObject.getLong("id"));
                    i++;
                }
                comboEdit.setComboItems(items);
                // The map is stored before the field is reloaded, so the getValueItemIdMap call
                // below reads the map just built.
                getPageCache().put(INDEXTOIDS, ObjectSerialUtil.toByteSerialized(indexToIds));
                this.getView().setEnable(true, new String[] {"value"});
                this.getView().setVisible(true, new String[] {"value"});
                this.getValueItemIdMap();
                // The first enum item is selected by default, so enumitem and value are never left
                // empty after switching to enum.
                getModel().setValue("enumitem", this.indexToIds.get("1"));
                getModel().setValue("value", "1");
            }
            else {
                // The value and enumitem clears are made between beginInit and endInit, and the
                // value control is then locked because it only applies to enum fields.
                getModel().beginInit();
                getModel().setValue("value", "");
                getModel().setValue("enumitem", "");
                getModel().endInit();
                this.getView().setEnable(false, new String[] { "value" });
            }
        }
        else {
            if ("value".equals(property)) {
                // The chosen position is turned into an enum item id through the cached map, and
                // that item's own data type decides the exchange style.
                if (getModel().getValue("value") != null) {
                    this.getValueItemIdMap();
                    getModel().setValue("enumitem", indexToIds.get(getModel().getValue("value")));
                    Long id = indexToIds.get(getModel().getValue("value"));
                    getModel().setValue("enumitem", id);
                    // queryOne returns one row; its datatype is the underlying category the enum
                    // item stands for.
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_enumitem", "datatype",
                            new QFilter[] {new QFilter("id", "=", id)});
                    String datatype = dynamicObject.getString("datatype");
                    setExchangeStyle(datatype, false);
                }
            }
            else if ("isparticipmerge".equals(property)) {
                Boolean isparticipmerge = (Boolean) getModel().getValue("isparticipmerge");
                // Clearing the offset flag when merge participation is switched off keeps a saved
                // record from carrying an offset without merge.
                if (!isparticipmerge) {
                    getModel().setValue("isaccountoffset", false);
                    this.getView().setEnable(false, new String[] {"isaccountoffset"});
                }
                else {
                    this.getView().setEnable(true, new String[] {"isaccountoffset"});
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Only the user and user-group selector returns are handled; each is passed to
        // setData2Entry with the entity name it came from.
        String actionId = evt.getActionId();
        switch (actionId) {
            case "baseuser":
                this.setData2Entry(evt.getReturnData(), "bos_user");
                break;
            case "baseusergroup":
                this.setData2Entry(evt.getReturnData(), "bos_usergroup");
                break;
            default:
                break;
        }
    }

    private void getValueItemIdMap() {
        if (getPageCache().get(INDEXTOIDS) != null) {
            // When the cache key is missing the field keeps whatever it held before, which may be
            // null.
            indexToIds = (Map<String, Long>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(INDEXTOIDS));
        }
    }

    // 获取最大序号+1
    private void setSeqValue(DynamicObject extDimMemb) {
        // Scans every dseq in the model and stores the maximum plus one; for stored values 3, 7
        // and 5 the new member gets 8, and with no rows max starts at -1 so the first member gets
        // 0.
        QFilter qFilter = new QFilter("model", "=", extDimMemb.getLong("model"));
        DynamicObjectCollection seqs = QueryServiceHelper.query("bcm_structofextend", "dseq", new QFilter[] {qFilter});
        int max = -1;
        for (DynamicObject dynamicObject : seqs) {
            int seq = dynamicObject.getInt("dseq");
            max = max > seq ? max : seq;
        }
        AtomicInteger at = new AtomicInteger(max);
        at.getAndIncrement();
        extDimMemb.set("dseq", at.get());
    }

    /**
     * <p>
     * 查询自定义属性信息，并生成一棵树<br>
     * 1）查询自定义属性定义信息<br>
     * 2）生成左子树<br>
     */
    private void searchProperty() {
        // The tree is built from the custom property definitions of the dimension cached in
        // afterCreateNewData, under one synthetic node with id "root".
        String dimensionID = getPageCache().get(dimensionKey);
        DynamicObjectCollection dcs = this.getproperty(dimensionID);

        if (dcs != null && dcs.size() > 0) {
            @SuppressWarnings("rawtypes")
            TreeView tree = (TreeView) this.getView().getControl("treeviewap");
            TreeNode root = new TreeNode();
            root.setId("root");

            for (DynamicObject task : dcs) {
                TreeNode definedpropertyNode = new TreeNode();

                definedpropertyNode.setId(task.getString("id"));
                definedpropertyNode.setText((String) task.get("name"));
                definedpropertyNode.setData(task);
                root.addChild(definedpropertyNode);
            }
            tree.addNode(root);
            tree.expand("root");
            // The first property is focused and its id cached under definedpropertyKey, so later
            // property actions start from a known selection.
            tree.focusNode(root.getChildren().get(0));

            getPageCache().put(definedpropertyKey, root.getChildren().get(0).getId());
            // 显示已选的自定义属性
            Label label = (Label) this.getControl("labelap");
            label.setText("");
            // rowidList is a JSON list of maps in the page cache; the "text" of each entry is
            // shown in the label, separated by ';'.
            if (getPageCache().get("rowidList") != null) {
                List<Map<String, String>> rowidList = (List<Map<String, String>>) SerializationUtils
                        .fromJsonString(getPageCache().get("rowidList"), List.class);
                if (rowidList != null) {
                    StringBuilder sb = new StringBuilder();
                    for (Map<String, String> maplist : rowidList) {
                        sb.append(maplist.get("text")).append(';');

                    }
                    label.setText(sb.toString());
                }
            }
        }
        else {
            Label label = (Label) this.getControl("labelap");
            label.setText(ResManager.loadKDString("当前维度不存在任何自定义属性，请先维护自定义属性", "DimensionMemberBaseEdit_0",
                    "fi-bcm-formplugin", new Object[] {}));
        }

    }

    /**
     * 填充页面[成员权限]
     */
    @SuppressWarnings("UnstableApiUsage")
    private void setMemberPers() {
        // Collects the permission rows of this model and dimension whose member and range cover
        // the current member, then lists them in the disentry grid and locks every row whose range
        // is not the only-self value.
        long modelid = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        long dimensionId = Long.parseLong(
                (String) this.getView().getFormShowParameter().getCustomParam("dimensionID"));
        Object number = getModel().getDataEntity().get("number");
        String fields = "range,member,id";
        List permissionIdList = new ArrayList<>();
        QFilter modelFilter = new QFilter("model", "=", Long.valueOf(modelid));
        QFilter dimensionFilter = new QFilter("dimension.id", "=", Long.valueOf(dimensionId));
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_memberperm", fields,
                new QFilter[] {modelFilter, dimensionFilter});
        // Each permission row is expanded from its member and range into the set of member ids it
        // covers, and kept only when that set holds the current member.
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            List<Object> allIds = new ArrayList<>();
            Long dataMemberid = dynamicObject.getLong("member");
            Long permissionId = dynamicObject.getLong("id");
            Object rangeValue = dynamicObject.get("range");
            if (dataMemberid != null) {
                new MembRangeItem("bcm_structofextend", dataMemberid, String.valueOf(number), RangeEnum.getRangeByVal(Integer.parseInt(rangeValue.toString())), false, Long.valueOf(modelid))
                        .matchItems(v -> allIds.add(v.id));
            }
            Object currentmemberId;
            // A shared member is matched through the member it was copied from; otherwise the id
            // show parameter is used.
            if (StorageTypeEnum.SHARE.index.equals(getModel().getDataEntity().getString("storagetype"))) {
                currentmemberId = getModel().getDataEntity().getLong("copyfrom.id");
            }
            else {
                currentmemberId = Long.parseLong(
                        (String) this.getView().getFormShowParameter().getCustomParam("id"));
            }
            if (allIds.contains(currentmemberId)) {
                permissionIdList.add(permissionId);
            }
        }
        String selectFields = "usertype,users,username,range,permission";
        // The matched ids are queried again for the columns the grid shows.
        QFilter filter = new QFilter("id", "in", permissionIdList);
        DynamicObjectCollection permDoc = QueryServiceHelper.query("bcm_memberperm", selectFields,
                new QFilter[] {filter});
        List<Integer> rowList = new ArrayList<>();
        for (DynamicObject dd : permDoc) {

            int rowIndex = getModel().createNewEntryRow("disentry");
            getModel().setValue("type", dd.getString("usertype"), rowIndex);
            getModel().setValue("users", dd.getString("users"), rowIndex);
            getModel().setValue("range", dd.getString("range"), rowIndex);
            getModel().setValue("permission", dd.getString("permission"), rowIndex);
            // 权限范围不是仅自己的行将被锁定
            if (RangeEnum.VALUE_10.getValue() != dd.getInt("range")) {
                rowList.add(rowIndex);
            }
        }
        // 有行被锁定，更新提示
        Label permtip = (Label) this.getControl("permtip");
        if (!rowList.isEmpty()) {
            if (permtip != null) {
                permtip.setText(ResManager.loadKDString("只有权限范围是仅自己的权限可以被修改", "DimensionMemberBaseEdit_21",
                        "fi-bcm-formplugin", new Object[] {}));
            }
            //设置行锁定
            EntryGrid eg = this.getControl("disentry");
            // setRowLock and setRowBackcolor take plain int indexes, so the collected row list is
            // unboxed into an array.
            int[] array = rowList.stream().mapToInt(i -> i).toArray();
            eg.setRowLock(true, array);
            eg.setRowBackcolor("#F1F1F1", array);
        }
    }

    /**
     * 打开新页面
     *
     * @param key
     */
    private void openNewPage(String key) {
        // Every property value of the current entity is copied into a map, which is serialized to
        // Base64 and passed as "map" so the new page can start from this member's values.
        DataEntityPropertyCollection procol = getModel().getDataEntityType().getProperties();// 获取实体类型
        DynamicObject dot = getModel().getDataEntity();
        Map<String, Object> teMap = new HashMap<>(procol.size());
        for (int i = 0; i < procol.size(); i++) {
            teMap.put(procol.get(i).getName(), dot.get(procol.get(i).getName()));
        }

        String dimensionid = (String) this.getView().getFormShowParameter().getCustomParam("dimensionID");
        String selectFields = "name,number,model";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionid));
        QFilter[] filters = new QFilter[] {fdimenId};
        // When the dimension is not found in bcm_dimension_ext, no page is opened.
        DynamicObject dcs = QueryServiceHelper.queryOne("bcm_dimension_ext", selectFields, filters);
        if (dcs != null) {
            String dimensionName = dcs.getString("name"); // 维度名称
            String entityId = "bcm_structofextend"; // 拓展维度成员实体表
            String modelId = dcs.getString("model"); // 模型
            // 列表页参数配置
            QFilter numberQf = new QFilter("number", "=", getModel().getValue("number"));
            QFilter modelQf = new QFilter("model", "=", LongUtil.toLong(modelId));
            QFilter qFilterDimId = new QFilter("dimension", "=", LongUtil.toLong(dimensionid));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityId, "id",
                    new QFilter[]{modelQf, qFilterDimId, numberQf});
            String id = null != dynamicObject ? dynamicObject.getString("id") : "";

            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId(entityId);
            showParameter.setCustomParam("id", id);
            showParameter.setCustomParam("dimensionName", dimensionName);
            showParameter.setCustomParam("entityId", entityId);
            showParameter.setCustomParam("pageId", this.getView().getFormShowParameter().getCustomParam("pageId"));
            showParameter.setCustomParam("nodeId", this.getView().getFormShowParameter().getCustomParam("nodeId"));
            showParameter.setCustomParam("KEY_MODEL_ID", modelId);
            showParameter.setCustomParam("actionName", key);
            showParameter.setCustomParam("dimensionID", dimensionid);
            showParameter.setCustomParam("opType", "new");
            // lastNumber is passed on from this page's cache unchanged.
            showParameter.setCustomParam("lastNumber", getPageCache().get("lastNumber"));
            showParameter.setCustomParam("map", SerializationUtils.serializeToBase64(teMap));
            showParameter.setCustomParam(ISEXTDIM, Boolean.TRUE.toString());
            showParameter.setCustomParam("parent", this.getView().getFormShowParameter().getCustomParam("parent"));
            showParameter.setStatus(OperationStatus.ADDNEW);

            // The caption and level parameter come from the looked-up member's level: 2 gives the
            // business group caption and 3 the field member caption; any other level leaves both
            // unset.
            selectFields = "level,number,issysmember";
            fdimenId = new QFilter("id", "=", LongUtil.toLong(id));
            filters = new QFilter[] {fdimenId};
            dcs = QueryServiceHelper.queryOne(entityId, selectFields, filters);
            if (dcs != null) {
                int level = dcs.getInt("level");// 成员层级
                if (2 == level) {

                    showParameter.setCaption(ResManager.loadKDString("拓展维业务分组成员", "ExtDimEditPlugin_16",
                            "fi-bcm-formplugin", new Object[] {}));
                }
                else if (3 == level) {
                    showParameter.setCaption(
                            ResManager.loadKDString("拓展维字段成员", "ExtDimEditPlugin_17", "fi-bcm-formplugin",
                                    new Object[] {}));
                }
                showParameter.setCustomParam("level", String.valueOf(level));
            }
            // The page opens as a new main tab at the "_submaintab_" target.
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.getOpenStyle().setTargetKey("_submaintab_"); // 设置新开页位置
            getView().showForm(showParameter);
        }
    }

    /**
     * 根据ID值设置枚举选中项
     *
     * @param value
     */
    private void setValueItem(long value) {
        // An id of 0 means no enum item, so the value control is just locked; otherwise the combo
        // is rebuilt and the position whose id equals the value is selected.
        if (value != 0) {
            this.initEnumValueCtrl();
            this.getValueItemIdMap();
            for (Map.Entry<String, Long> entry : indexToIds.entrySet()) {
                // Comparing a long with a Long unboxes the Long, so this is a numeric comparison
                // rather than a reference comparison.
                if (value == entry.getValue()) {
                    getModel().setValue("value", entry.getKey());
                }
            }
        }
        else {
            this.getView().setEnable(false, new String[] {"value"});
        }
    }

    /**
     * 初始化枚举控件
     */
    private void initEnumValueCtrl() {
        // Shows and enables the value control, fills it with the dimension's enum items numbered
        // from 1, marks it required, and caches the position-to-id map.
        this.getView().setEnable(true, new String[] {"value"});
        this.getView().setVisible(true, new String[] {"value"});
        String dimensionId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionID");
        QFilter filter = new QFilter("dimension", "=", LongUtil.toLong(dimensionId));
        QFilter[] filters = new QFilter[] {filter};
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_enumitem", "id,name", filters);
        Map<String, Long> indexToIds = new HashMap<>();
        if (dcs != null && dcs.size() > 0) {
            int i = 1;
            ComboEdit comboEdit = (ComboEdit) this.getControl("value");
            comboEdit.setMustInput(true);
            List<ComboItem> items = new ArrayList<>();
            for (DynamicObject dy : dcs) {
                String name = dy.get("name").toString();
                items.add(new ComboItem(new LocaleString(name), String.valueOf(i)));
                indexToIds.put(String.valueOf(i), dy.getLong("id"));
                i++;
            }

            comboEdit.setComboItems(items);
        }
        // The map is cached even when it is empty, so a later reload never returns a map left over
        // from an earlier dimension.
        getPageCache().put(INDEXTOIDS, ObjectSerialUtil.toByteSerialized(indexToIds));
    }

    /**
     * 保存新增的拓展维成员信息，并返回保存后的成员对象
     */
    @SuppressWarnings("unchecked")
    private DynamicObject saveNewMemberData() {
        // The returned record is non-null only when validation, column assignment and the
        // transactional save all succeed; the first two failures show a tip and return null.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String modelId = (String) formShowParameter.getCustomParam("KEY_MODEL_ID");
        String message = checkMember(modelId);
        if (StringUtils.isNotEmpty(message)) {
            getView().showTipNotification(message);
            return null;
        }

        // A missing or non-numeric level show parameter makes parseInt throw before anything is
        // built.
        int level = Integer.parseInt((String) formShowParameter.getCustomParam("level"));
        DynamicObject extDimMemb = BusinessDataServiceHelper.newDynamicObject("bcm_structofextend");
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        extDimMemb.set("name", getModel().getValue("name"));
        extDimMemb.set("number", getModel().getValue("number"));
        // The long number is built from the parent record and throws when the parent cannot be
        // loaded, so a member without a loadable parent is never saved.
        this.setLongNumber((Long) formShowParameter.getCustomParam("parent"), extDimMemb, (String) getModel().getValue("number"));

        extDimMemb.set("level", level);
        extDimMemb.set("simplename", getModel().getValue("simplename"));
        extDimMemb.set("parent", formShowParameter.getCustomParam("parent"));
        extDimMemb.set("description", getModel().getValue("description"));
        extDimMemb.set("model", Long.valueOf(modelId));
        extDimMemb.set("issysmember", 0);

        // The form holds the enum item as a basedata object or an empty value; its id is stored,
        // or 0 when no enum item is set.
        Object enumitem = getModel().getValue("enumitem");
        if (enumitem != null && !"".equals(enumitem)) {
            extDimMemb.set("enumitem", ((DynamicObject) enumitem).getLong("id"));
        }
        else {
            extDimMemb.set("enumitem", 0L);
        }
        extDimMemb.set("dimension",
                Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("dimensionID")));

        extDimMemb.set("creator", currUserId);

        extDimMemb.set("createtime", date);
        extDimMemb.set("modifier", currUserId);
        extDimMemb.set("modifytime", date);
        extDimMemb.set("status", "C");
        extDimMemb.set("enable", "1");
        // A new member is always a leaf; for level 3 the parent is later marked as non-leaf.
        extDimMemb.set("isleaf", "1");// 新增成员为叶子
        this.setSeqValue(extDimMemb);

        // Storage type is fixed by level: label for business groups and storage for fields,
        // regardless of what the form shows.
        if (level == 2) { // 业务分组管理
            extDimMemb.set("grouptype", getModel().getValue("grouptype"));
            extDimMemb.set("storagetype", StorageTypeEnum.LABEL.getOIndex());
            extDimMemb.set("isparticipmerge", getModel().getValue("isparticipmerge"));
            extDimMemb.set("isaccountoffset", getModel().getValue("isaccountoffset"));

        }
        else if (level == 3) { // 字段
            extDimMemb.set("storagetype", StorageTypeEnum.STORAGE.getOIndex());

            extDimMemb.set("exchange", getModel().getValue("exchange"));
            extDimMemb.set("entryrate", getModel().getValue("entryrate"));
        }

        String datatype = (String) getModel().getValue(DATATYPE);
        // The limits are read for every save, though only level 3 uses them; the setting must hold
        // a JSON object, or the lookups below fail.
        String sumMax = ConfigServiceHelper.getStringParamNoModel(EXTFIELDNUM);
        JSONObject jsonObject = JSONObject.parseObject(sumMax);

        Integer numMax = jsonObject.getInteger("n");
        Integer textMax = jsonObject.getInteger("t");
        Integer dateMax = jsonObject.getInteger("d");

        // An enum field takes up a column of its enum item's category, so the item's own data type
        // replaces "6" for the limit check only.
        if ("6".equals(datatype)) {// 判定枚举
            QFilter qFilter = new QFilter("id", "=",
                    extDimMemb.get("enumitem"));
            datatype = QueryServiceHelper.queryOne("bcm_enumitem", "datatype", new QFilter[]{qFilter}).getString(DATATYPE);
        }

        // flag stays false when the resolved data type fits none of the three categories, and that
        // case gets the same limit message as a full category.
        boolean flag = false;
        if (level == 3) {
            if (datatype.equals(DataTypeEnum.TXT.getOIndex())) {
                flag = extDimDataCheck(ExtDataServiceHelper.getSQLFieldArray("textext", textMax), extDimMemb,
                        EXTFIELD_TEXT, textMax);
            }
            else if (datatype.equals(DataTypeEnum.CURRENCY.getOIndex())
                    || datatype.equals(DataTypeEnum.UNCURRENCY.getOIndex())
                    || datatype.equals(DataTypeEnum.PROPORTION.getOIndex())
                    || datatype.equals(DataTypeEnum.DEFAULT.getOIndex())) {
                flag = extDimDataCheck(ExtDataServiceHelper.getSQLFieldArray("numext", numMax), extDimMemb,
                        EXTFIELD_NUM, numMax);

            }
            else if (datatype.equals(DataTypeEnum.DATETP.getOIndex())) {
                flag = extDimDataCheck(ExtDataServiceHelper.getSQLFieldArray("dateext", dateMax), extDimMemb,
                        EXTFIELD_DATE, dateMax);
            }
            // datatype校验
            if (!flag) {
                getView().showTipNotification(ResManager.loadKDString("该数据类型字段成员已达到上限", "ExtDimEditPlugin_9",
                        "fi-bcm-formplugin", new Object[] {}));
                return null;
            }
            // The form's data type is stored, so an enum field keeps "6" even though its column
            // was chosen by the enum item's category.
            extDimMemb.set(DATATYPE, getModel().getValue(DATATYPE));
        }
        else if (level == 2) {
            extDimMemb.set(DATATYPE, getModel().getValue(DATATYPE));
        }

        // The companion record, the member, the parent's leaf flag and the permission rows are
        // saved inside one transaction; any exception marks it for rollback and is rethrown as a
        // business exception.
        try (TXHandle tx = TX.required()) {
            try {
                // The companion record is saved first because its id is needed for the member's
                // "member" column.
                DynamicObject[] dynamicObjects = saveInExtDimMemb();
                extDimMemb.set("member", dynamicObjects[0].getLong("id"));
                // Custom property choices are written into the form model first, so dpropertyid1
                // to dpropertyid10 can then be copied onto the member.
                addValueOfCustomProperty();
                for (int i = 1; i < 11; i++) {
                    extDimMemb.set("dpropertyid" + i, getModel().getValue("dpropertyid" + i));
                }
                DynamicObject[] results = SaveServiceHelper.save(new DynamicObject[] {extDimMemb});
                // Only a field member changes its parent's leaf flag, since business groups hang
                // under the dimension root.
                if (level == 3) {
                    changeIsLeafStatus(extDimMemb.getString("parent"));
                }
                // The dirty flag is cleared before permissions are saved, so an unchanged form is
                // not reported as changed when a new page is opened.
                getModel().setDataChanged(false);
                saveMemberPermData(extDimMemb);
                getView().setEnable(true, new String[] {"baritemaddlevel"});
                getView().showSuccessNotification(ResManager.loadKDString("保存成功", "ExtDimEditPlugin_11", "fi-bcm-formplugin",
                        new Object[] {}));
                return results[0];
            }
            catch (Exception e) {
                LOG.error("ext_preset_dim_save, error:" + e.getMessage(), e);
                tx.markRollback();
                throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode("Failed to save data: " + e.getMessage()));
            }
        }
    }

    /**
     * Loads the stored member by the id show parameter and writes back the editable fields; a
     * change of data type, or of an enum field's underlying category, is checked first and can end
     * the save without writing anything.
     */
    private void saveEditMemberData() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String level = (String) formShowParameter.getCustomParam("level");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bcm_structofextend");
        // The record is loaded fresh, so values the form does not show, such as fieldmapped and
        // number, keep what is stored.
        DynamicObject load = BusinessDataReader.loadSingle(formShowParameter.getCustomParam("id"), dataEntityType);
        load.set("name", getModel().getValue("name"));

        load.set("simplename", getModel().getValue("simplename"));
        load.set("description", getModel().getValue("description"));
        // Group type is written at every level; field members have it hidden and locked, so it
        // keeps the loaded value.
        load.set("grouptype", getModel().getValue("grouptype"));

        if ("2".equals(level)) {
            load.set("isparticipmerge", getModel().getValue("isparticipmerge"));
            load.set("isaccountoffset", getModel().getValue("isaccountoffset"));

        }
        else if ("3".equals(level)) {

            load.set("exchange", getModel().getValue("exchange"));
            load.set("entryrate", getModel().getValue("entryrate"));
        }

        String datatype = (String) getModel().getValue(DATATYPE);
        Object enumitem = getModel().getValue("enumitem");
        // enumitemId stays 0 unless the new type is "6" and an enum item is chosen, so switching
        // away from enum clears the stored link.
        Long enumitemId = 0L;
        if (enumitem != null && !"".equals(enumitem) && "6".equals(datatype)) {
            enumitemId = ((DynamicObject) enumitem).getLong("id");
        }
        // The model's shownumber is needed to look up the extension data that blocks type changes.
        QFilter qf = new QFilter("id", "=", Long.parseLong((String) formShowParameter.getCustomParam("KEY_MODEL_ID")));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_model", "shownumber", qf.toArray());

        // A type change is either a different data type code, or two enum types whose enum items
        // have different data types.
        if (!(datatype.equals(load.getString(DATATYPE)))
                || ("6".equals(datatype) && "6".equals(load.getString(DATATYPE))
                && enumitem != null && !((DynamicObject) enumitem).getString(DATATYPE).equals(load.getString("enumitem.datatype")))) {
            // When the member already has extension data, its type cannot change, since the stored
            // values would no longer match the column category.
            if (ExtDataServiceHelper.isExistDataOfExtMem(dynamicObject.getString("shownumber"), Collections.singletonList(Long.valueOf((String) formShowParameter.getCustomParam("id"))))) {
                getView().showTipNotification(ResManager.loadKDString("该字段成员已有数据，不能修改数据类型。", "ExtDimEditPlugin_72",
                        "fi-bcm-formplugin", new Object[] {}));
                return;
            }
            // Only level 3 writes the new type and may move the member to a column of a new
            // category; when no column is free, fieldLimitReached stops the save.
            updateDatetypeOrEnum(load, datatype, level, enumitemId);
            if (fieldLimitReached) {
                return;
            }
        }

        // These writes run for every save that passes the checks, including those with no type
        // change.
        load.set("enumitem", enumitemId);
        load.set("modifier", RequestContext.get().getCurrUserId());
        load.set("modifytime", new Date());
        addValueOfCustomProperty();
        // The same ten custom property slots as saveNewMemberData are copied from the form model
        // after addValueOfCustomProperty has filled them.
        for (int i = 1; i < 11; i++) {
            load.set("dpropertyid" + i, getModel().getValue("dpropertyid" + i));
        }
        // This save runs without an explicit transaction, unlike saveNewMemberData.
        SaveServiceHelper.save(new DynamicObject[] {load});
        this.getModel().setDataChanged(false);
        saveMemberPermData(load);
        getView().showSuccessNotification(ResManager.loadKDString("保存成功", "ExtDimEditPlugin_11", "fi-bcm-formplugin",
                new Object[] {}));
    }

    /**
     * Resolves an enum to its enum item's data type, and for level 3 checks the column limit only
     * when the category changes; a passing check also moves fieldmapped to a free column of the
     * new category before the form's data type is stored.
     */
    private void updateDatetypeOrEnum(DynamicObject load, String datatype, String level, Long enumitemId) {
        fieldLimitReached = false;

        // The limits come from the same ExtFieldNum setting as saveNewMemberData, with keys n, t
        // and d.
        String sumMax = ConfigServiceHelper.getStringParamNoModel(EXTFIELDNUM);
        JSONObject jsonObject = JSONObject.parseObject(sumMax);

        Integer numMax = jsonObject.getInteger("n");
        Integer textMax = jsonObject.getInteger("t");
        Integer dateMax = jsonObject.getInteger("d");

        if ("6".equals(datatype)) {// 判定枚举
            QFilter qFilter = new QFilter("id", "=", enumitemId);
            datatype = QueryServiceHelper.queryOne("bcm_enumitem", "datatype", new QFilter[]{qFilter}).getString(DATATYPE);
        }
        boolean flag = false;

        // For level 2 nothing is written here, so the data type stored on a business group keeps
        // its loaded value.
        if ("3".equals(level)) {
            // 数据类型类别发生变化时校验上限
            if (judgeIsChangeType(load, datatype)) {
                if (datatype.equals(DataTypeEnum.TXT.getOIndex())) { // 文本类型
                    flag = extDimDataCheck(ExtDataServiceHelper.getSQLFieldArray(textPrefix, textMax), load, EXTFIELD_TEXT, textMax);
                }
                else if (datatype.equals(DataTypeEnum.CURRENCY.getOIndex())
                        || datatype.equals(DataTypeEnum.UNCURRENCY.getOIndex())
                        || datatype.equals(DataTypeEnum.PROPORTION.getOIndex())
                        || datatype.equals(DataTypeEnum.DEFAULT.getOIndex())) {
                    flag = extDimDataCheck(ExtDataServiceHelper.getSQLFieldArray(numPrefix, numMax), load, EXTFIELD_NUM, numMax);
                }
                else if (datatype.equals(DataTypeEnum.DATETP.getOIndex())) {
                    flag = extDimDataCheck(ExtDataServiceHelper.getSQLFieldArray(datePrefix, dateMax), load, EXTFIELD_DATE, dateMax);
                }
                // datatype校验
                if (!flag) {
                    getView().showTipNotification(ResManager.loadKDString("该数据类型字段成员已达到上限", "ExtDimEditPlugin_9",
                            "fi-bcm-formplugin", new Object[] {}));
                    fieldLimitReached = true;
                    return;
                }
                // The form's data type is stored, so an enum field keeps "6" while its column
                // follows the enum item's category.
                load.set(DATATYPE, getModel().getValue(DATATYPE));
            }
            else { // 数据类型类别不变 可以直接保存
                load.set(DATATYPE, getModel().getValue(DATATYPE));
            }
        }
    }

    /**
     * Returns true when the stored and the new data type are in different column categories, so a
     * new column is needed. Example: stored "1" and new "2" are both numbers and give false;
     * stored "3" and new "1" give true, as does any code outside the three lists.
     */
    private boolean judgeIsChangeType(DynamicObject load, String datatype) {
        List<String> textList = Collections.singletonList("3");
        List<String> numList = Arrays.asList("0", "1", "2", "5");
        List<String> dateList = Collections.singletonList("4");
        String dt = load.getString(DATATYPE);
        // A stored enum type is resolved to its enum item's data type, the same way the caller
        // resolved the new type.
        if ("6".equals(dt)) {
            QFilter qFilter = new QFilter("id", "=",
                    ((DynamicObject) load.get("enumitem")).getLong("id"));
            dt = QueryServiceHelper.queryOne("bcm_enumitem", "datatype", new QFilter[]{qFilter}).getString(DATATYPE);
        }
        boolean result;
        if (textList.contains(dt) && textList.contains(datatype)) {
            result = false;// 不用校验上限
        }
        else if (numList.contains(dt) && numList.contains(datatype)) {
            result = false;// 不用校验上限
        }
        else if (dateList.contains(dt) && dateList.contains(datatype)) {
            result = false;// 不用校验上限
        }
        else {
            result = true; // 类别改变，需校验新类别是否已达上限
        }
        return result;
    }

    private void saveMemberPermData(DynamicObject dyTree) {
        // The permission grid rows become this member's full permission set.
        DynamicObjectCollection entryDoc = (DynamicObjectCollection) getModel().getValue("disentry");
        // 删除成员权限
        QFilter filter = new QFilter("member", "=", dyTree.getPkValue());
        // Existing permission rows are deleted before either early return, so an empty grid or a
        // shared member ends with no rows for this member.
        DeleteServiceHelper.delete("bcm_memberperm", new QFilter[] {filter});
        if (entryDoc.size() == 0) {
            return;
        }
        String name = dyTree.getDataEntityType().getName();
        // Shared members skip writing their own rows; setMemberPers reads their permissions
        // through the member they were copied from.
        if (DataEntityUtils.isIncludeShareField(name) && StorageTypeEnum.isShare(dyTree.getString("storagetype"))) {
            return; // 共享成员，不需要保存权限
        }
        List<DynamicObject> newMList = new ArrayList<>();
        Long memberId = dyTree.getLong("id");
        ILocaleString membername = dyTree.getLocaleString("name");
        // Each grid row becomes one bcm_memberperm record; a row with no user gets null user and
        // user name.
        for (DynamicObject row : entryDoc) {
            DynamicObject savePerm = BusinessDataServiceHelper.newDynamicObject("bcm_memberperm");
            savePerm.set("usertype", row.getString("type"));
            savePerm.set("username",
                    row.getDynamicObject("users") == null ? null : row.getDynamicObject("users").getLocaleString("name"));
            savePerm.set("users",
                    row.getDynamicObject("users") == null ? null : row.getDynamicObject("users").getPkValue());
            savePerm.set("membername", membername);
            savePerm.set("range", row.getString("range"));
            savePerm.set("permission", row.getString("permission"));
            savePerm.set("model", dyTree.get("model"));
            savePerm.set("membertype", "bcm_structofextend");
            savePerm.set("member", memberId);
            // 拓展维为普通权限
            savePerm.set("iscustomprop", 0);
            savePerm.set("dimension", dyTree.get("dimension"));
            newMList.add(savePerm);
        }
        // 保存
        SaveServiceHelper.save(newMList.toArray(new DynamicObject[newMList.size()]));
        // The common cache for this dimension's member permissions is cleared so the new rows are
        // read on the next check.
        MemberPermHelper.clearPermCache(CacheTypeEnum.CommonCache,
                Sets.newHashSet("bcm_memberperm_" + dyTree.get("dimension")));

    }

    /**
     * Copies the custom property choices cached in rowidList into the form model, and sets to null
     * every other property name in the loop below.
     */
    private void addValueOfCustomProperty() {
        if (getPageCache().get("rowidList") != null) {
            List<Map<String, String>> rowidList = (List<Map<String, String>>) SerializationUtils
                    .fromJsonString(getPageCache().get("rowidList"), List.class);
            if (rowidList != null) {
                Set<String> set = new HashSet<>(rowidList.size());
                for (Map<String, String> map : rowidList) {
                    // Each rowid holds two comma-separated parts: the value first and the form
                    // property name second; "V,P" sets property P to "V".
                    String[] rowid = map.get("rowid").split(",");
                    getModel().setValue(rowid[1], rowid[0]);
                    set.add(rowid[1]);
                }
                for (String s : ss) {
                    // Set.add returns true only for names not assigned above, so only those
                    // properties are cleared.
                    boolean notAssigned = set.add(s);
                    if (notAssigned) {
                        getModel().setValue(s, null);// 清空
                    }
                }
            }
        }
    }

    /**
     * Loads the parent by id and saves it only when it is still marked as a leaf, which avoids a
     * write for parents that already have children.
     */
    private void changeIsLeafStatus(String parentId) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bcm_structofextend");
        DynamicObject dynamicObject = BusinessDataReader.loadSingle(parentId, dataEntityType);
        if (dynamicObject.getBoolean("isleaf")) {
            dynamicObject.set("isleaf", "0");
            SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
        }
    }

    /**
     * 更新编码路径
     */
    private void setLongNumber(Long parentId, DynamicObject extDimMemb, String number) {
        // Builds the member's long number as the parent's long number, '!' and the member code;
        // parent "ROOT!G1" and code "F1" give "ROOT!G1!F1".
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bcm_structofextend");
        DynamicObject dynamicObject = BusinessDataReader.loadSingle(parentId, dataEntityType);
        if (dynamicObject != null) {
            extDimMemb.set("longnumber", dynamicObject.getString("longnumber") + '!' + number);
        }
        else {
            throw new KDBizException(ResManager.loadKDString("设置长编码出错", "ExtDimEditPlugin_67",
                    "fi-bcm-formplugin", new Object[] {}));
        }
    }

    /**
     * Returns true when the code fully matches the pattern and contains neither ".." nor a leading
     * dot.
     */
    private boolean formatYes(String number) {
        Matcher matcher = pattern.matcher(number);
        if (!matcher.matches()) return false;
        if (number.contains("..") || number.startsWith(".")) {
            return false;
        }
        return true;
    }
}
