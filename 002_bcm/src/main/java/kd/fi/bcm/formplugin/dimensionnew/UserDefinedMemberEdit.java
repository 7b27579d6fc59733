/*
 * Drives the edit page of a user-defined dimension member: on create and load it shows the enum
 * value combo only for enum-typed members, locks the data type for shared storage, and filters,
 * loads and saves the permission class by model. The enum combo uses string indexes starting at
 * "1", and the map from index to enum item id lives in the page cache under indexToIds, so
 * handlers reload it into the field before each lookup. seqlogic and the isseq and cusseq change
 * handlers allow one sequence-enabled member per model and keep a lower bound for cusseq in the
 * cache key cusSeq. A cusseq below that bound raises cache_cancel, which cancels the next Save
 * once; a successful save then refreshes the bound.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimensionnew.prpertychangeaction.PropertyChangeTips;

public class UserDefinedMemberEdit extends DimensionMemberBaseEdit {
    /**
     * Page cache key for the serialized map from combo index string to enum item id.
     */
    private static final String INDEXTOIDS = "indexToIds";
    /**
     * Page cache key for the lowest cusseq the user may enter; seqlogic and a successful save
     * write it, and the cusseq change handler reads it.
     */
    private static final String CACHE_CUSSEQ= "cusSeq";
    /**
     * Working copy only, filled from the page cache by getValueItemIdMap; it stays null until that
     * method finds the cache entry.
     */
    private Map<String, Long> indexToIds;
    private static final String IS_ORIGINAL_CURRENCY = "isoriginalcur";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //设置权限字控件过滤
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"), this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        PropertyChangeTips.afterOpenPage(getModel(),getView());
    }

    @Override
    protected String getModelType() {
        return "bcm_userdefinedmember";
    }

    @Override
    protected String getTreeModelType() {
        return "bcm_userdefinedmembertree";
    }

    @Override
    protected void checkConfigPerm() {
        super.checkConfigPerm();
        // The model-level switch CM007 decides whether the sequence checkbox is shown;
        // KEY_MODEL_ID must hold a numeric string or parseLong throws.
        boolean isShowSeq = ConfigServiceHelper.getBoolParam(Long.parseLong((String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID")),"CM007");
        getView().setVisible(isShowSeq,"isseq");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setEnable(Boolean.FALSE, new String[]{"value"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"value"});
        // When opened with an "open" parameter, the caller passes a Base64-serialized map in "map"
        // whose datatype and value entries prefill the new member.
        if(getView().getFormShowParameter().getCustomParam("open") != null){
            Map<String, Object> temp = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String)getView().getFormShowParameter().getCustomParam("map"));
            this.getModel().setValue("datatype", temp.get("datatype"));
            this.getModel().setValue("value", temp.get("value"));
        }
        judgeStatusOfOriginalCur();
        seqlogic();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        this.getView().setVisible(Boolean.FALSE, new String[]{"value"});
        String storagetypeAccout = (String) this.getView().getFormShowParameter().getCustomParam("isstorage");
        String dataType = (String) getModel().getValue("datatype");
        // For enum-typed members, rebuild the combo and select the entry whose enum item id
        // matches the saved enumitem.
        if (DataTypeEnum.ENUMTP.index.equals(dataType)) {
            initEnumValueCtrl();
            if (getModel().getValue("enumitem") != null) {
                long enumitem = ((DynamicObject) this.getModel().getValue("enumitem")).getLong("id");
                setValueItem(enumitem);
            }
        }
        // The isstorage parameter is compared with the localized text for shared storage; a shared
        // member cannot change its data type.
        if (ResManager.loadKDString("共享","UserDefinedMemberEdit_0", "fi-bcm-formplugin", new Object[0]).equals(storagetypeAccout)){
            this.getView().setEnable(Boolean.FALSE, new String[]{"datatype"});
        }
        IDataModel dataModel = getModel();
        if (getModel().getValue("enumitem") != null) {
            long enumitem = ((DynamicObject) this.getModel().getValue("enumitem")).getLong("id");
            setValueItem(enumitem);
        }
        judgeStatusOfOriginalCur();
        seqlogic();
        // Clears the dirty flag after the programmatic setValue calls above (enum value, cusseq),
        // so merely opening the page does not count as an unsaved change.
        dataModel.setDataChanged(false);
        String dataTypeValue = (String) this.getModel().getValue("datatype");
        this.setAggoprtStatus(dataTypeValue);
        // The last argument is true for shared-storage members, and those also get the permission
        // class locked below.
        PermClassEntityHelper.loadPermClass(getModel(),this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"), StorageTypeEnum.SHARE.index.equals(getModel().getValue("storagetype")));
        if(StorageTypeEnum.SHARE.index.equals(getModel().getValue("storagetype"))){
            getView().setEnable(Boolean.valueOf(false),new String[]{"permclass"});
        }
    }

    /**
     * Sets the state of the sequence checkbox and of cusseq. This runs after both create and load,
     * and it must run before the dirty flag is cleared because it may write cusseq.
     */
    private void seqlogic(){
        IDataModel model = getModel();
        IFormView view = getView();
        String isSeq = "isseq";
        boolean value = (boolean) model.getValue(isSeq);
        // Once a member has sequence numbering on, the checkbox is locked so it cannot be turned
        // off here.
        if (value){
            view.setEnable(Boolean.FALSE,isSeq);
        } else {
            DynamicObject modelValue = (DynamicObject) model.getValue("model");
            Long modelId = (modelValue == null) ? 0L : modelValue.getLong("id");
            // Counts members of the same model that already have isseq on; a missing model counts
            // with id 0.
            int seqNum = ORM.create().count(this.getClass().getName(), model.getDataEntityType().getName(),
                    new QFilter[] { new QFilter("model", "=", modelId),new QFilter(isSeq, "=", true) });
            int issysmember = (int) model.getValue("issysmember");
            // The checkbox is offered only when no member of the model is sequenced, this member
            // is a leaf and it is not a system member.
            view.setEnable(((seqNum <=0) && ((boolean) model.getValue("isleaf"))
                    && (issysmember != DimMemTypeEnum.SYSMEM.getIndex())),isSeq);
        }

        String cusSeq = "cusseq";
        DecimalEdit decimalEdit = (DecimalEdit) getControl(cusSeq);
        int cusSeqInt = 1;
        if (value){
            // For a sequenced member the minimum cusseq is its current number of children, at
            // least 1: three children give 3, none give 1.
            cusSeqInt = ORM.create().count(this.getClass().getName(), model.getDataEntityType().getName(),
                    new QFilter[] { new QFilter("parent.id", "=", model.getValue("id"))});
            cusSeqInt = cusSeqInt == 0 ? 1 : cusSeqInt;
            decimalEdit.setMustInput(true);
        } else {
            decimalEdit.setMustInput(false);
        }
        getPageCache().put(CACHE_CUSSEQ, String.valueOf(cusSeqInt));
        Object storedSeq = model.getValue(cusSeq);
        // A sequenced member keeps a positive saved cusseq; otherwise the field is overwritten
        // with the computed value, which is always 1 when isseq is off.
        if (!value || storedSeq == null || ((Number) storedSeq).intValue() == 0) {
            model.setValue(cusSeq, cusSeqInt);
        }
        view.setVisible(value,cusSeq);
        DynamicObject parent = (DynamicObject) model.getValue("parent");
        // Children of a sequenced parent get the panel flexpanelap4 disabled.
        if (parent != null && parent.getBoolean(isSeq)){
            view.setEnable(Boolean.FALSE,"flexpanelap4");
        }

    }

    /**
     * Maps a saved enum item id back to its combo index and selects it; 0 means no item and only
     * disables the combo. It relies on initEnumValueCtrl having just refreshed the cached map.
     */
    private void setValueItem(long value) {
        if (value!=0) {
            initEnumValueCtrl();
            getValueItemIdMap();
            // The map is keyed by index, so finding the index for an id needs a full scan.
            for (Map.Entry<String, Long> entry : indexToIds.entrySet()) {
                if (value == entry.getValue()) {
                    getModel().setValue("value", entry.getKey());
                }
            }
        }else {
            getView().setEnable(Boolean.FALSE, new String[]{"value"});
        }
    }

    /**
     * Shows the value combo and rebuilds its items from the enum items of the dimension given by
     * the custom parameter dimensionId. The indexes follow the order the query returns, so the
     * same index can point to another item if the enum list changes.
     */
    private void initEnumValueCtrl() {
        getView().setVisible(Boolean.TRUE, new String[]{"value"});
        String dimensionId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionId");
        QFilter filter = new QFilter("dimension", "=", ConvertUtil.convertStrToLong(dimensionId));
        QFilter[] filters = {filter};
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_enumitem", "id,name", filters);
        Map<String, Long> indexToIds = new HashMap<>();
        if(dcs != null && dcs.size()>0){
            int i = 1;
            ComboEdit comboEdit = (ComboEdit) this.getControl("value");
            List<ComboItem> items = new ArrayList<>();
            for (DynamicObject dy : dcs) {
                String name = dy.get("name").toString();
                items.add(new ComboItem(new LocaleString(name), String.valueOf(i)));
                indexToIds.put(String.valueOf(i), dy.getLong("id"));
                i++;
            }
            comboEdit.setComboItems(items);
        }
        // The map is cached even when empty, so later lookups see no entries instead of a map left
        // over from an earlier build.
        this.getPageCache().put(INDEXTOIDS, ObjectSerialUtil.toByteSerialized(indexToIds));
    }

    /**
     * When the cache has no entry the field keeps its previous value, which may be null.
     */
    private void getValueItemIdMap() {
        if (this.getPageCache().get(INDEXTOIDS) != null) {
            indexToIds = (Map<String, Long>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(INDEXTOIDS));
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        String propName = e.getProperty().getName();
        if ("datatype".equals(propName)) {
            String oldvalue = (String) this.getModel().getValue("datatype");
            // Records the data type as it was before the change under the page cache key
            // "datatype".
            this.getPageCache().put("datatype", oldvalue);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change entry is read, which assumes a single-row header field.
        Object propValue = changeSet[0].getNewValue();
        switch (propName) {
            case "value":
                if (getModel().getValue("value") != null) {
                    getValueItemIdMap();
                    // Translates the selected combo index into the enumitem id; an index missing
                    // from the map yields null.
                    this.getModel().setValue("enumitem", this.indexToIds.get(this.getModel().getValue("value")));
                }
                break;
            case "datatype":
                // The resetdatatype flag marks the revert made below, so the second event it fires
                // is swallowed here and the flag is cleared.
                if(this.getPageCache().get("resetdatatype")!= null){
                    this.getPageCache().remove("resetdatatype");
                } else if(propValue.toString().equals("6")){
                    String dimensionId = (String)this.getView().getFormShowParameter().getCustomParam("dimensionId");
                    QFilter filter = new QFilter("dimension", "=", ConvertUtil.convertStrToLong(dimensionId));
                    QFilter[] filters = {filter };
                    DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_enumitem","id,name", filters);
                    Map<String, Long> indexToIds = new HashMap<String, Long>();
                    if(dcs != null && dcs.size()>0){
                        int i=1;
                        ComboEdit comboEdit = (ComboEdit)this.getControl("value");
                        List<ComboItem> items = new ArrayList<>();
                        for (DynamicObject dy :dcs){
                            String name = dy.get("name").toString();
                            items.add(new ComboItem(new LocaleString(name), String.valueOf(i)));
                            indexToIds.put(String.valueOf(i),dy.getLong("id"));
                            i++;
                        }
                        comboEdit.setComboItems(items);
                        this.getPageCache().put(INDEXTOIDS,ObjectSerialUtil.toByteSerialized(indexToIds));
                        this.getView().setEnable(Boolean.TRUE, new String[]{"value"});
                        this.getView().setVisible(Boolean.TRUE, new String[]{"value"});
                        this.getModel().setValue("value","1");
                        getValueItemIdMap();
                        this.getModel().setValue("enumitem", this.indexToIds.get("1"));
                    } else {
                        // With no enum items, a 3-second tip is shown and the old type is
                        // restored; the flag is set before each setValue so the nested event does
                        // nothing.
                        this.getView().showTipNotification(ResManager.loadKDString("当前维度不存在任何枚举，请先维护枚举。","UserDefinedMemberEdit_1", "fi-bcm-formplugin", new Object[0]),3000);
                        ChangeData[] dataArray=e.getChangeSet();
                        for(ChangeData changeData:dataArray){
                            this.getPageCache().put("resetdatatype", "true");
                            this.getModel().setValue(propName,changeData.getOldValue());
                        }
                    }
                }else {
                    // Any other type clears value and enumitem inside a beginInit/endInit block,
                    // disables the combo and refreshes the aggregation status for the new type.
                    getModel().beginInit();
                    getModel().setValue("value", "");
                    getModel().setValue("enumitem", "");
                    getModel().endInit();
                    this.getView().setEnable(Boolean.FALSE, new String[]{"value"});
                    this.setAggoprtStatus(propValue.toString());
                }
                break;
            case "isseq":
                DecimalEdit decimalEdit = (DecimalEdit) getControl("cusseq");
                decimalEdit.setMustInput((boolean)propValue);
                getView().setVisible((boolean)propValue,"cusseq");
                Long modelId = (Long) ((DynamicObject) getModel().getValue("model")).get("id");
                // Checks the tree entity for any sequenced member in the same model. Turning isseq
                // on when one exists is reverted with a tip; the revert fires this case again with
                // false, which only hides cusseq.
                boolean existsSeq = QueryServiceHelper.exists("bcm_userdefinedmembertree", new QFilter[] {new QFilter("model", "=", modelId), new QFilter("isseq", "=", true)});
                if ((boolean)propValue && existsSeq){
                    getModel().setValue("isseq", false);
                    getView().showTipNotification(ResManager.loadKDString("一个体系只允许一个自定义成员开启序号。","UserDefinedMemberEdit_4", "fi-bcm-formplugin", new Object[]{}));
                }
                break;
            case "cusseq":
                // Compares against the cached lower bound. With a bound of 3, entering 2 restores
                // 3 and sets cache_cancel; the restoring setValue fires this case again with 3,
                // which passes the check.
                Integer oldValue = Integer.valueOf(getPageCache().get(CACHE_CUSSEQ));
                Integer newValue = (Integer) changeSet[0].getNewValue();
                if (newValue.intValue() < oldValue.intValue()){
                    this.getView().showTipNotification(ResManager.loadKDString("序号不允许修改比已存在序号数量小",
                            "UserDefinedMemberEdit_2", "fi-bcm-formplugin", new Object[]{}));
                    getModel().setValue("cusseq",oldValue);
                    getPageCache().put("cache_cancel", "1");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The cancel is one-shot: the flag drops back to "0", so only the first Save after a
        // rejected cusseq edit is blocked.
        if (args.getSource() instanceof  Save){
            String cacheCancel = getPageCache().get("cache_cancel");
            if ("1".equals(cacheCancel)){
                getPageCache().put("cache_cancel", "0");
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if ("save".equals(operateKey)){
            if (e.getOperationResult().isSuccess()){
                String isSeq = "isseq";
                IDataModel model = getModel();
                boolean value = (boolean) model.getValue(isSeq);
                // After saving a sequenced member the checkbox is locked and the saved cusseq
                // becomes the new lower bound.
                if (value){
                    getView().setEnable(!value,isSeq);
                    getPageCache().put(CACHE_CUSSEQ, String.valueOf(model.getValue("cusseq")));
                }
                // The permission class is saved only after a successful save, passing the form
                // status.
                PermClassEntityHelper.savePermClass(getModel(),this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"),this.getView().getFormShowParameter().getStatus());
            }
        }
    }


    /**
     * Hides isoriginalcur when the model switch CM031 is off. When the switch is on and the box is
     * checked, it locks the box if the member is a non-leaf in the tree, matched by model,
     * dimension and longnumber, or if the member already has data in OLAP. An unchecked box is
     * left editable.
     */
    private void judgeStatusOfOriginalCur() {
        if(!ConfigServiceHelper.getBoolParam( (Long) ((DynamicObject)getModel().getValue("model")).get("id"),"CM031")){
            getView().setVisible(Boolean.FALSE,IS_ORIGINAL_CURRENCY);
        } else {
            boolean flag = ((boolean) getModel().getValue(IS_ORIGINAL_CURRENCY));
            Long modelId = (Long)((DynamicObject)getModel().getValue("model")).get("id");
            String longNum = (String) getModel().getValue("longnumber");
            String modelNum = (String) ((DynamicObject)getModel().getValue("model")).get("number");
            String dimNum = (String) ((DynamicObject)getModel().getValue("dimension")).get("number");
            Long dimId = (Long)((DynamicObject)getModel().getValue("dimension")).get("id");
            DynamicObject dynamicObject = (DynamicObject) getModel().getValue("member");
            String memNum = "";
            if (dynamicObject != null){
                memNum = dynamicObject.getString("number");
            }
            if (flag){
                QFilter qFilter1 = new QFilter("model", "=", modelId);
                QFilter qFilter3 = new QFilter("dimension", "=", dimId);
                QFilter qFilter4 = new QFilter("longnumber", "=", longNum);
                DynamicObject dy = QueryServiceHelper.queryOne("bcm_userdefinedmembertree", "id,isleaf", new QFilter[] { qFilter1, qFilter3, qFilter4 });
                // When no tree row matches, for example for a member not yet saved, the box stays
                // editable.
                if (dy != null &&!((boolean) dy.get("isleaf"))) {
                    getView().setEnable(Boolean.FALSE,IS_ORIGINAL_CURRENCY);
                }
                //存在数据的成员也不允许选中该字段
                if(StringUtils.isNotEmpty(memNum)){
                    List<String> list = new ArrayList<>();
                    list.add(memNum);
                    if(checkHasDataOlapMemb(modelNum, dimNum, list)){
                        getView().setEnable(Boolean.FALSE,IS_ORIGINAL_CURRENCY);
                    }
                }
            }
        }
    }

    /**
     * Returns false for BGBD applications without any query. Otherwise it removes the members that
     * are absent from OLAP from the caller's list, which changes that list, and returns true if
     * any remaining member has data.
     */
    private boolean checkHasDataOlapMemb(String modelNum, String dimensionNum, List<String> memberNums) {
        if (ModelUtil.queryApp(getView()) == ApplicationTypeEnum.BGBD) {
            return false;
        }
        //检查在OLAP中是否存在
        Set<String> notExistMem = OlapServiceHelper.batCheckMemberIsExistOlap(dimensionNum, memberNums.toArray(new String[0]), modelNum);
        for (Object m : notExistMem) {
            memberNums.remove(m);
        }
        if (memberNums.isEmpty()) {
            return false;
        }
        // The set drops duplicate member numbers before the data query.
        Set<String> members = new HashSet<>(memberNums);
        Map<String, Boolean> queryData = OlapServiceHelper.judgeExistMDDataByMember(modelNum, dimensionNum, members);
        for (String member : members) {
            if (queryData.get(member)) {
                return true;
            }
        }
        return false;
    }
}
