/*
 * Form plugin for editing change-type dimension members, built on DimensionMemberBaseEdit, which
 * gets its entity names from getModelType and getTreeModelType. It stops a second non-shared
 * member of a model from being saved with isexchange set, and disables that checkbox on other
 * members. It drives the enum "value" combo from the dimension's enum items. It also toggles
 * datafrom, permclass and other fields by storage type, merge flag and member number. The map from
 * combo index to enum id lives in the page cache under INDEXTOIDS and is read back into a field
 * before each use.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.DataFromEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.dimensionnew.prpertychangeaction.PropertyChangeTips;
import kd.fi.bcm.spread.common.util.StringUtil;

public class ChangeTypeMemberEdit extends DimensionMemberBaseEdit {

    /**
     * Page cache key for the serialized map from combo index ("1", "2", ...) to bcm_enumitem id.
     */
    private static final String INDEXTOIDS = "indexToIds";
    /**
     * Only getValueItemIdMap fills this field, reading it from the page cache. initEnumValueCtrl
     * and the datatype branch build local maps and write those to the cache, not here. The field
     * stays null until a cached map is read.
     */
    private Map<String, Long> indexToIds;

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setIsExchangeEnable();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        PropertyChangeTips.afterOpenPage(getModel(), getView());
    }

    /**
     * Disables the isexchange checkbox when the model passed in KEY_MODEL_ID already has a
     * different member with isexchange set. With no model id no query is made and the checkbox
     * keeps its state.
     */
    private void setIsExchangeEnable() {
        String modelId = (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        DynamicObject doc = modelId == null ? null : getChangetypeDoc(Long.parseLong(modelId));
        if (doc != null && ((Long) doc.get("id")).longValue() != ((Long) getModel().getValue("id")).longValue())
            getView().setEnable(false, "isexchange");
    }

    /**
     * Returns the bcm_changetypemembertree row of the model whose isexchange equals "1". Callers
     * treat a null result as no flagged member.
     */
    public static DynamicObject getChangetypeDoc(long modelId) {
        QFilter filter = new QFilter("model", QCP.equals, modelId);
        filter.and(new QFilter("isexchange", QCP.equals, "1"));
        QFilter[] filters = new QFilter[] { filter };
        return QueryServiceHelper.queryOne("bcm_changetypemembertree", "id, name, number,masterid", filters);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Only the save button is checked, and only for a member flagged isexchange that is not
        // shared storage. If a flagged member with a different id exists, the click is cancelled
        // and that member's name is shown, so the flagged member itself can still be re-saved.
        if ("bar_save".equals(evt.getItemKey()) && (Boolean) getModel().getValue("isexchange")
                && !StorageTypeEnum.SHARE.getOIndex().equals(getModel().getValue("storagetype"))) {
            String modelId = (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
            DynamicObject doc = modelId == null ? null : getChangetypeDoc(Long.parseLong(modelId));
            if (doc != null && ((Long) doc.get("id")).longValue() != ((Long) getModel().getValue("id")).longValue()) {
                getView().showTipNotification(String
                        .format(ResManager.loadKDString("该体系已存在变动类型【%s】用于生成汇率折算差。", "ChangeTypeMemberEdit_0", "fi-bcm-formplugin", new Object[0]),
                                doc.get("name")));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) getControl("permclass"), getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }

    @Override
    protected String getModelType() {
        return "bcm_changetypemember";
    }

    @Override
    protected String getTreeModelType() {
        return "bcm_changetypemembertree";
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The enum value combo starts hidden and disabled; it is shown only through
        // initEnumValueCtrl or the datatype change handler.
        getView().setEnable(Boolean.valueOf(false), new String[] { "value" });
        getView().setVisible(false, new String[] { "value" });
        // When opened with the "open" parameter, the "map" parameter carries a Base64-serialized
        // map whose four entries prefill the new member.
        if (getView().getFormShowParameter().getCustomParam("open") != null) {
            Map<String, Object> temp = (Map<String, Object>) SerializationUtils
                    .deSerializeFromBase64((String) getView().getFormShowParameter().getCustomParam("map"));
            getModel().setValue("changeway", temp.get("changeway"));
            getModel().setValue("isyearendchargeagaint", temp.get("isyearendchargeagaint"));
            getModel().setValue("value", temp.get("value"));
            getModel().setValue("ismerge", temp.get("ismerge"));
        }
        // Runs after the prefill so that datafrom follows the copied ismerge.
        setDataFrom();
        IDataModel iDataModel = getModel(); // 解决数据在变换时弹出保存框问题
        iDataModel.setDataChanged(false);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        getView().setVisible(false, new String[] { "value" });
        // The shared check compares this parameter with the localized text of the shared label, so
        // the caller must pass that same localized text.
        String storagetypechange = (String) getView().getFormShowParameter().getCustomParam("isstorage");
        String dataType = (String) getModel().getValue("datatype");
        // For the enum data type the combo is rebuilt from the dimension's enum items and set to
        // the index of the stored enumitem.
        if (DataTypeEnum.ENUMTP.index.equals(dataType)) {
            initEnumValueCtrl();
            if (getModel().getValue("enumitem") != null) {
                long enumitem = ((DynamicObject) getModel().getValue("enumitem")).getLong("id");
                setValueItem(enumitem);
            }
        }

        if (ResManager.loadKDString("共享", "ChangeTypeMemberEdit_1", "fi-bcm-formplugin", new Object[0]).equals(storagetypechange)) {
            getView().setEnable(Boolean.valueOf(false), new String[] { "name" });
            getView().setEnable(Boolean.valueOf(false), new String[] { "number" });
            getView().setEnable(Boolean.valueOf(false), new String[] { "storagetype" });
            getView().setEnable(Boolean.valueOf(false), new String[] { "isyearendchargeagaint" });
            getView().setEnable(Boolean.valueOf(false), new String[] { "description" });
        }
        // This also runs when the data type is not enum but an enumitem is stored; setValueItem
        // then rebuilds and shows the combo as well.
        if (getModel().getValue("enumitem") != null) {
            long enumitem = ((DynamicObject) getModel().getValue("enumitem")).getLong("id");
            setValueItem(enumitem);
        }
        IDataModel iDataModel = getModel(); // 解决数据在变换时弹出保存框问题
        iDataModel.setDataChanged(false);
        String dataTypeValue = (String) getModel().getValue("datatype"); // 控制数据来源
        setAggoprtStatus(dataTypeValue);
        this.setDataFrom();
        setDisableFeilds();
        // 加载权限类值
        PermClassEntityHelper.loadPermClass(this.getModel(), this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"),
                StorageTypeEnum.SHARE.index.equals(getModel().getValue("storagetype")));
        // Shared members load their permission class with the share flag above and may not change
        // it.
        if (StorageTypeEnum.SHARE.index.equals(getModel().getValue("storagetype"))) {
            getView().setEnable(Boolean.valueOf(false), new String[] { "permclass" });
        }
    }

    /**
     * 控制部分字段是否可修改（可用）
     */
    private void setDisableFeilds() {
        // Members numbered BFLY lock change way, year-end reversal and the merge flag, while
        // BBOY01 locks only change way. Other numbers leave enablement untouched.
        String number = (String) getModel().getValue("number");
        if (!StringUtil.isEmptyString(number)) {
            if ("BFLY".equals(number)) {
                getView().setEnable(false, new String[]{"changeway", "isyearendchargeagaint", "ismerge"});
            }
            if ("BBOY01".equals(number)) {
                getView().setEnable(false, new String[]{"changeway"});
            }
        }
    }

    /**
     * Selects the combo entry for an enumitem id by rebuilding the combo and cached map, then
     * setting "value" to the index mapped to that id. Example: enum items with ids 101 and 202
     * give {"1":101,"2":202}, so id 202 sets "value" to "2". With no match "value" is left
     * unchanged, and id 0 only disables the combo.
     */
    private void setValueItem(long value) {
        if (value != 0) {
            initEnumValueCtrl();
            this.getValueItemIdMap();
            for (Map.Entry<String, Long> entry : indexToIds.entrySet()) {
                // The Long unboxes here, so ids compare by numeric value, not by object identity.
                if (value == entry.getValue()) {
                    getModel().setValue("value", entry.getKey());
                }
            }
        } else {
            getView().setEnable(false, new String[] { "value" });
        }
    }

    /**
     * Acts only when ismerge holds a Boolean. Merged members get datafrom forced to
     * DataFromEnum.NULL and locked. Unmerged members have it locked when their number is listed in
     * CarryServiceHelper.CT_DATAFROMISNULL, and unlocked otherwise.
     */
    private void setDataFrom() {
        Object ismerge = getModel().getValue("ismerge");
        if (ismerge instanceof Boolean) {
            if ((Boolean) ismerge) {
                getView().setEnable(false, new String[] { "datafrom" });
                getModel().setValue("datafrom", Character.valueOf(DataFromEnum.NULL.getValue()));
            } else {
                Object number = this.getModel().getValue("number");
                if (number != null && CarryServiceHelper.CT_DATAFROMISNULL.contains(number.toString())) {
                    getView().setEnable(false, new String[] { "datafrom" });
                } else {
                    getView().setEnable(true, new String[] { "datafrom" });
                }
            }
        }
    }

    /**
     * Shows the value combo and fills it with the enum items of the dimension named in the
     * dimensionId parameter, numbering them 1..n in query order. The index map goes to the page
     * cache even when it is empty, so a later read finds no stale entries.
     */
    private void initEnumValueCtrl() {
        getView().setVisible(true, new String[] { "value" });
        String dimensionId = (String) getView().getFormShowParameter().getCustomParam("dimensionId");
        QFilter filter = new QFilter("dimension", QCP.equals, Long.valueOf(dimensionId));
        QFilter filters[] = new QFilter[] { filter };
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_enumitem", "id,name", filters);
        Map<String, Long> indexToIds = new HashMap<>();
        if (dcs != null && dcs.size() > 0){
            int i = 1;
            ComboEdit comboEdit = (ComboEdit) getControl("value");
            List<ComboItem> items = new ArrayList<>();
            for (DynamicObject dy : dcs) {
                String name = dy.get("name").toString();
                // Combo keys are positions, not ids; the cached map is the only link back to the
                // enumitem id.
                items.add(new ComboItem(new LocaleString(name), String.valueOf(i)));
                indexToIds.put(String.valueOf(i), dy.getLong("id"));
                i++;
            }
            comboEdit.setComboItems(items);
        }
        this.getPageCache().put(INDEXTOIDS, ObjectSerialUtil.toByteSerialized(indexToIds));
    }

    /**
     * Reloads the field from the page cache. If nothing is cached, the field keeps its previous
     * value, which may be null.
     */
    private void getValueItemIdMap() {
        if(getPageCache().get(INDEXTOIDS) != null){
            indexToIds = (Map<String, Long>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(INDEXTOIDS));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Permission classes are saved only after a successful save operation; other operations
        // and failed saves return here.
        if (!"save".equals(e.getOperateKey()) || e.getOperationResult() == null || !e.getOperationResult().isSuccess()) {
            return;
        }
        PermClassEntityHelper.savePermClass(this.getModel(), getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"),
                getView().getFormShowParameter().getStatus());
    }

    @Override
    public void initialize() {
        super.initialize();
        // When BlackListUtils reports the CMTraJur feature, the isexchange flag is hidden.
        if (BlackListUtils.hasFeatureInCm("CMTraJur"))
            getView().setVisible(false, "isexchange");
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        String propName = e.getProperty().getName();
        // Keeps the data type from before the change in the page cache under "datatype".
        if ("datatype".equals(propName)) {
            String oldvalue = (String) getModel().getValue("datatype");
            getPageCache().put("datatype", oldvalue);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if (propName != null && propName.length() != 0) {
            switch (propName) {
            // Maps the chosen combo index back to its enumitem id through the cached map. With no
            // cached map, enumitem is left as it is.
            case "value":
                if (getModel().getValue("value") != null) {
                    getValueItemIdMap();
                    if (indexToIds != null) {
                        getModel().setValue("enumitem", indexToIds.get(getModel().getValue("value")));
                    }
                }
                break;
            case "ismerge":
                this.setDataFrom();
                break;
            case "datatype":
                String dataTypeValue = (String) getModel().getValue("datatype");
                setAggoprtStatus(dataTypeValue);

                // Type "6" rebuilds the combo the same way initEnumValueCtrl does, makes it
                // required and preselects index "1" together with its enumitem.
                if (dataTypeValue.equals("6")) {
                    String dimensionId = (String) getView().getFormShowParameter().getCustomParam("dimensionId");
                    QFilter filter = new QFilter("dimension", QCP.equals, LongUtil.toLong(dimensionId));
                    QFilter filters[] = new QFilter[] { filter };
                    DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_enumitem", "id,name", filters);
                    Map<String, Long> indexToIds = new HashMap<>();
                    if (dcs != null && dcs.size() > 0) {
                        int i = 1;
                        ComboEdit comboEdit = (ComboEdit) getControl("value");
                        List<ComboItem> items = new ArrayList<>();
                        for (DynamicObject dynamicObject : dcs) {
                            String name = dynamicObject.get("name").toString();
                            items.add(new ComboItem(new LocaleString(name), String.valueOf(i)));
                            indexToIds.put(String.valueOf(i), dynamicObject.getLong("id"));
                            i++;
                        }
                        comboEdit.setComboItems(items);
                        comboEdit.setMustInput(true);
                        this.getPageCache().put(INDEXTOIDS,ObjectSerialUtil.toByteSerialized(indexToIds));
                        getView().setEnable(Boolean.valueOf(true), new String[] { "value" });
                        getView().setVisible(true, new String[] { "value" });
                        // "value" is set first, and the map is then reread from the cache, so the
                        // enumitem chosen next matches index "1".
                        getModel().setValue("value", "1");
                        this.getValueItemIdMap();
                        getModel().setValue("enumitem", this.indexToIds.get("1"));
                    } else {
                        // Without enum items the type change is refused: a tip is shown and each
                        // changed row's datatype is set back to its old value.
                        getView().showTipNotification(ResManager.loadKDString("当前维度不存在任何枚举，请先维护枚举。",
                                "ChangeTypeMemberEdit_2", "fi-bcm-formplugin", new Object[0]), 3000);
                        ChangeData[] dataArray = e.getChangeSet();
                        for (ChangeData changeData : dataArray) {
                            getModel().setValue("datatype", changeData.getOldValue());
                        }
                        return;
                    }
                } else {
                    // Between beginInit and endInit, value and enumitem are cleared without firing
                    // change events for them; the combo is then disabled.
                    getModel().beginInit();
                    getModel().setValue("value", "");
                    getModel().setValue("enumitem", "");
                    getModel().endInit();
                    getView().setEnable(Boolean.valueOf(false), new String[] { "value" });
                    setAggoprtStatus(dataTypeValue);
                }
                break;
            }
            return;
        }

    }

}
