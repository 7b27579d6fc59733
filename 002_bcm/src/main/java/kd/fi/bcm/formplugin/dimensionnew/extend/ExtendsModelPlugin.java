/*
 * Backs the edit form for an extension data model: it keeps an ExtendsModel object in step with
 * the rows of the field grid, serialises it into the page cache after every change, and on save
 * writes it with its field and dimension child rows. After creation the form either builds a new
 * model from the group and fields passed by the caller, or loads a stored one by focus id and
 * caches a serialised copy as the origin snapshot. Row adds, deletes, moves, flag changes and the
 * field picker callback each read the model through getExtendsModel, change it, and write it back
 * with updateExtendsModelCache. Saving first runs checkSaveStatus. It splits the fields into
 * dimension and extension entries and compares them with the origin snapshot, and only then are
 * the rows rewritten inside one transaction.
 */
package kd.fi.bcm.formplugin.dimensionnew.extend;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.UserUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

/**
 * The instance field can be null in a fresh plugin instance, so handlers read the model through
 * getExtendsModel, which falls back to the page cache copy, and write it back to the cache after
 * each change.
 */
public class ExtendsModelPlugin extends AbstractBaseFormPlugin {
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    /**
     * Page-cache key for the serialised working model that handlers update. When the cache is
     * empty, the form's custom parameter under the same key is tried next.
     */
    public static final String KEY_EXTENDS_MODEL = "extends_model";
    /**
     * Page-cache key for the serialised model as last loaded or saved. bar_close compares it with
     * the working copy to decide whether to ask before closing, and checkSaveStatus uses it as the
     * baseline for finding removed fields.
     */
    public static final String KEY_EXTENDS_MODEL_ORIGIN = "extends_model_origin";

    public static final String ENTRYENTITY = "entryentity";
    /**
     * Data type indexes treated as numeric. Fields of these types get uniquecheck off by default
     * and all others get it on; an enum-typed field counts as numeric when its enum item's data
     * type is in this list.
     */
    private static List<String> NUMBER_TYPES = Lists.newArrayList(DataTypeEnum.DEFAULT.getOIndex(), DataTypeEnum.UNCURRENCY.getOIndex(),
            DataTypeEnum.CURRENCY.getOIndex(), DataTypeEnum.PROPORTION.getOIndex());

    /**
     * Working copy of the model shared by all handlers; it may be null until getExtendsModel fills
     * it from the cache.
     */
    private ExtendsModel extendsModel;

    /**
     * Model numbers whose field list is locked: when one of them is opened, the entry grid and its
     * add-row and delete-row items are disabled.
     */
    private final List<String> INTR = Lists.newArrayList("INTR_SALE", "INTR_PURCHASE", "INTR_CONSOL");

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar items of tbmain and tbfield arrive in itemClick, and a click on the field
        // control opens the field picker.
        this.addItemClickListeners("tbmain", "tbfield");
        this.addClickListeners("field");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.setDefaultValue();
    }

    /**
     * Fills the form once after creation. Without a focus id, each field passed by the caller
     * becomes one grid row and one FieldEntry whose seq is that row index, so list order matches
     * row order. With a focus id, the stored model is loaded, its origin snapshot is cached, and
     * its entries are written to the grid in list order.
     */
    private void setDefaultValue() {
        Object focusId = getFocusId();
        if (focusId == null) {
            // The group and field collection arrive as serialised strings in the show parameters;
            // the group id becomes the model's extendsgroup.
            DynamicObject group = (DynamicObject) ObjectSerialUtil.deSerializedBytes((String) getPlugin().getView().getFormShowParameter().getCustomParam("group"));
            DynamicObjectCollection fields = (DynamicObjectCollection) ObjectSerialUtil.deSerializedBytes((String) getPlugin().getView().getFormShowParameter()
                    .getCustomParam("field"));
            setValue("model", getModelId());
            setValue("extendsgroup", group);
            extendsModel = getExtendsModel();
            extendsModel.setExtendsGroup(group.getLong("id"));
            // In each element, property index 1 holds the referenced extension field object; its
            // name, number, id and datatype feed both the grid row and the FieldEntry.
            for (DynamicObject field : fields) {
                int rowIndex = getModel().createNewEntryRow(ENTRYENTITY);
                FieldEntry fieldEntry = new FieldEntry();
                getModel().setValue("field", field.getDynamicObject(1).getString("name"), rowIndex);
                getModel().setValue("fieldnumber", field.getDynamicObject(1).getString("number"), rowIndex);
                String datatype = field.getDynamicObject(1).getString("datatype");
                // Non-numeric fields default to unique check on and numeric ones to off; for
                // example a text field gets true and a currency field gets false.
                if (!isNumberTypes(datatype, field.getDynamicObject(1).getLong("id"))) {
                    getModel().setValue("uniquecheck", true, rowIndex);
                    fieldEntry.setUniqueCheck(true);
                } else {
                    getModel().setValue("uniquecheck", false, rowIndex);
                    fieldEntry.setUniqueCheck(false);
                }
                fieldEntry.setName(field.getDynamicObject(1).getString("name"));
                fieldEntry.setNumber(field.getDynamicObject(1).getString("number"));
                fieldEntry.setExtField(
                        new ExtField(field.getDynamicObject(1).getLong("id"), field.getDynamicObject(1).getString("number"), field.getDynamicObject(1).getString(
                                "name")));
                fieldEntry.setFieldType(FieldTypeEnum.EXT_FIELD.getType());
                fieldEntry.setSeq(rowIndex);
                // New extension fields start as not required; checkSaveStatus later demands at
                // least one required extension field.
                fieldEntry.setIsNecessary(false);
                extendsModel.addField(fieldEntry);
            }
        } else {

            // The loaded state is serialised into the origin key before any user change, so close
            // and save have an unchanged baseline to compare against.
            extendsModel = new ExtendsModel((Long) focusId);
            getPageCache().put(KEY_EXTENDS_MODEL_ORIGIN, toSerialExtendsModel(extendsModel));
            setValue("model", extendsModel.getModelId());
            setValue("number", extendsModel.getNumber());
            setValue("name", extendsModel.getName());
            setValue("extendsgroup", extendsModel.getExtendsGroup());
            setValue("description", extendsModel.getDescription());
            for (FieldEntry fieldEntry : extendsModel.getFieldEntry()) {
                int rowIndex = getModel().createNewEntryRow(ENTRYENTITY);
                getModel().setValue("field", fieldEntry.getName(), rowIndex);
                getModel().setValue("fieldnumber", fieldEntry.getNumber(), rowIndex);
                getModel().setValue("isnecessary", fieldEntry.getIsNecessary(), rowIndex);
                getModel().setValue("uniquecheck", fieldEntry.getUniqueCheck(), rowIndex);
            }
            // The number cannot change after the record exists, because the duplicate-number check
            // in checkSaveStatus runs only for new models.
            getView().setEnable(false, "number");
            if (INTR.contains(extendsModel.getNumber())) {
                //内部交易不能修改字段成员列表
                getView().setEnable(false, ENTRYENTITY, "addrow", "deleterow");
            }
        }
        // Runs in both branches so the cache holds the working model before any event handler
        // reads it.
        updateExtendsModelCache();
        getView().setEnable(false, "model", "extendsgroup");
    }

    /**
     * Returns true when the data type index is in NUMBER_TYPES. For an enum type it loads the
     * field from bcm_structofextend and its enum item from bcm_enumitem, and tests the enum item's
     * data type instead; any other type returns false.
     */
    private boolean isNumberTypes(String datatype, long fieldId) {
        if (NUMBER_TYPES.contains(datatype)) {
            return true;
        }
        if (DataTypeEnum.ENUMTP.getOIndex().equalsIgnoreCase(datatype)) {
            DynamicObject extDim = BusinessDataServiceHelper.loadSingle(fieldId, "bcm_structofextend");
            DynamicObject enumItem = BusinessDataServiceHelper.loadSingle(extDim.getLong("enumitem.id"), "bcm_enumitem");
            if (NUMBER_TYPES.contains(enumItem.getString("datatype"))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
        case "bar_save":
            // Edit mode is chosen when a focus id exists, either in the page cache (set after a
            // first save) or in the show parameters.
            Object focusId = getFocusId();
            if (null == focusId) {
                saveExtendsModel(false, null);
            } else {
                saveExtendsModel(true, focusId);
            }
            break;
        case "bar_close":
            // Asks for confirmation only when an origin snapshot exists and the serialised working
            // model differs from it; a model that was never saved has no origin and closes without
            // asking.
            if (StringUtils.isNotEmpty(getPageCache().get(KEY_EXTENDS_MODEL_ORIGIN)) && !getPageCache().get(KEY_EXTENDS_MODEL_ORIGIN).equals(
                    toSerialExtendsModel(getExtendsModel()))) {
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("bar_close", this);
                getView().showConfirm(ResManager.loadKDString("用户已更改的内容不会保存。", "ExtendsModelPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]),
                        MessageBoxOptions.YesNo, confirmCallBackListener);
                // The actual close then happens in confirmCallBack, and only on a Yes answer.
                break;
            }
            getView().close();
            break;
        case "addrow":
            addRow();
            break;
        case "deleterow":
            deleteRow();
            break;
        case "moveup":
            if (checkIfCanMove()) {
                move(true);
            }
            break;
        case "movedown":
            if (checkIfCanMove()) {
                move(false);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Moving needs exactly one selected row; zero or several selected rows show a tip and return
     * false.
     */
    private boolean checkIfCanMove() {
        EntryGrid entryGrid = getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 1) {
            return true;
        }
        getView().showTipNotification(ResManager.loadKDString("请选中一条记录。", "ExtendsModelPlugin_17", FI_BCM_FORMPLUGIN, new Object[0]));
        return false;
    }

    /**
     * Swaps the selected row's values with its neighbour in the grid, swaps their seq numbers in
     * the model, then sorts the list by seq so list index and grid row stay aligned. Example:
     * moving row 2 up sets current.seq to 1 and upper.seq to 2, writes each row's values into the
     * other row, selects row 1, and the sort moves current to index 1.
     */
    private void move(boolean isUp) {
        extendsModel = getExtendsModel();
        int index = getSelectedRowIndex(ENTRYENTITY);
        // Moving the first row up or the last row down does nothing.
        if ((isUp && index == 0) || (!isUp && index == extendsModel.getFieldEntry().size() - 1)) {
            return;
        }
        // Refused while any entry lacks a name, which is the case for a row added by addRow and
        // not yet filled from the field picker.
        for (FieldEntry fieldEntry : extendsModel.getFieldEntry()) {
            if (StringUtils.isEmpty(fieldEntry.getName())) {
                getView().showTipNotification(ResManager.loadKDString("存在空行，无法上移下移。", "ExtendsModelPlugin_19", FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }
        }
        EntryGrid entryGrid = getControl(ENTRYENTITY);
        FieldEntry current = extendsModel.getFieldEntry().get(index);
        // Saved before the grid writes because setValue on these flag fields raises
        // propertyChanged, which writes the new value into the list entry at the changed row
        // index; the saved values are put back on current afterwards.
        boolean currentIsNecessary = current.getIsNecessary();
        boolean currentUniqueCheck = current.getUniqueCheck();
        if (isUp) {
            //上移
            FieldEntry upper = extendsModel.getFieldEntry().get(index - 1);
            current.setSeq(index - 1);
            upper.setSeq(index);
            getModel().setValue("field", current.getName(), index - 1);
            getModel().setValue("fieldnumber", current.getNumber(), index - 1);
            getModel().setValue("isnecessary", current.getIsNecessary(), index - 1);
            getModel().setValue("uniquecheck", current.getUniqueCheck(), index - 1);
            getModel().setValue("field", upper.getName(), index);
            getModel().setValue("fieldnumber", upper.getNumber(), index);
            getModel().setValue("isnecessary", upper.getIsNecessary(), index);
            getModel().setValue("uniquecheck", upper.getUniqueCheck(), index);
            current.setIsNecessary(currentIsNecessary);
            current.setUniqueCheck(currentUniqueCheck);
            entryGrid.selectRows(index - 1);
        } else {
            //下移
            FieldEntry downner = extendsModel.getFieldEntry().get(index + 1);
            current.setSeq(index + 1);
            downner.setSeq(index);
            getModel().setValue("field", current.getName(), index + 1);
            getModel().setValue("fieldnumber", current.getNumber(), index + 1);
            getModel().setValue("isnecessary", current.getIsNecessary(), index + 1);
            getModel().setValue("uniquecheck", current.getUniqueCheck(), index + 1);
            getModel().setValue("field", downner.getName(), index);
            getModel().setValue("fieldnumber", downner.getNumber(), index);
            getModel().setValue("isnecessary", downner.getIsNecessary(), index);
            getModel().setValue("uniquecheck", downner.getUniqueCheck(), index);
            current.setIsNecessary(currentIsNecessary);
            current.setUniqueCheck(currentUniqueCheck);
            entryGrid.selectRows(index + 1);
        }
        // Sorting by seq, with nulls first, restores list order to grid order after the seq swap.
        extendsModel.getFieldEntry().sort(Comparator.comparing(FieldEntry::getSeq, Comparator.nullsFirst(Comparator.naturalOrder())));
        updateExtendsModelCache();
    }

    /**
     * The page cache is checked first, so after the first save of a new model (which stores
     * focusId) later saves on the same page run as edits.
     */
    private Object getFocusId() {
        String focusIdStr = getPageCache().get("focusId");
        Object focusId;
        if (StringUtils.isNotEmpty(focusIdStr)) {
            focusId = Long.valueOf(focusIdStr);
        } else {
            focusId = getPlugin().getView().getFormShowParameter().getCustomParam("focusId");
        }
        return focusId;
    }

    @Override
    public void click(final EventObject evt) {
        extendsModel = getExtendsModel();
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
        case "field":
            openFieldForm();
            break;
        default:
            break;
        }
    }

    /**
     * Opens the field picker modally with the model id and the serialised working model from the
     * cache; its return value is handled in closedCallBack under the action id selectField.
     */
    private void openFieldForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_extmodelfieldsetting");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("KEY_MODEL_ID", getModelId());
        parameter.setCustomParam("extendsModel", getPageCache().get(KEY_EXTENDS_MODEL));
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectField");
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        extendsModel = getExtendsModel();
        String key = e.getProperty().getName();
        switch (key) {
        // The changed row is taken from the change set, and the list index is assumed to
        // match the grid row index.
        case "isnecessary":
            int index = e.getChangeSet()[0].getRowIndex();
            FieldEntry fieldEntry = extendsModel.getFieldEntry().get(index);
            fieldEntry.setIsNecessary((Boolean) e.getChangeSet()[0].getNewValue());
            break;
        case "uniquecheck":
            index = e.getChangeSet()[0].getRowIndex();
            fieldEntry = extendsModel.getFieldEntry().get(index);
            fieldEntry.setUniqueCheck((Boolean) e.getChangeSet()[0].getNewValue());
            break;
        default:
            break;
        }
        // The cache is rewritten after every property change, including changes that touch neither
        // flag.
        updateExtendsModelCache();
    }

    /**
     * The same selected-index array is applied to the grid and to the model list, keeping the two
     * aligned.
     */
    private void deleteRow() {
        extendsModel = getExtendsModel();
        EntryGrid entryGrid = getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        getModel().deleteEntryRows(ENTRYENTITY, selectRows);
        extendsModel.removeFieldByIndexes(selectRows);
        this.updateExtendsModelCache();
    }

    /**
     * Appends a blank grid row and a blank FieldEntry at the same position and selects the row.
     * closedCallBack reads the selected row index, so the next field picked fills this row.
     */
    private void addRow() {
        extendsModel = getExtendsModel();
        int newEntryRow = getModel().createNewEntryRow(ENTRYENTITY);
        EntryGrid entryGrid = getControl(ENTRYENTITY);
        entryGrid.selectRows(newEntryRow);
        extendsModel.addField(new FieldEntry());
        updateExtendsModelCache();
    }

    /**
     * Runs only after checkSaveStatus passes, which also rebuilds the split dimension and
     * extension lists through generateDimExtEntry. In edit mode it first deletes every existing
     * bcm_extmodelfield and bcm_extmodeldim row of the record and then re-inserts all rows from
     * the model. Any exception marks the transaction for rollback and is rethrown as
     * KDBizException with the same message.
     */
    private void saveExtendsModel(Boolean isEdit, Object focusId) {
        if (checkSaveStatus(isEdit)) {
            try (TXHandle tx = TX.required()) {
                try {
                    DynamicObject extmodel = BusinessDataServiceHelper.newDynamicObject("bcm_extendsmodel");
                    if (isEdit) {
                        extmodel = BusinessDataServiceHelper.loadSingle(focusId, "bcm_extendsmodel");//修改、再次保存
                        QFBuilder qb = new QFBuilder("extmodelid", "=", focusId);
                        // Child rows are found by extmodelid, and only their ids are fetched
                        // because the ids are all the delete needs.
                        DynamicObjectCollection extmodelfield = QueryServiceHelper.query("bcm_extmodelfield", "id", qb.toArray());
                        DynamicObjectCollection extmodeldim = QueryServiceHelper.query("bcm_extmodeldim", "id", qb.toArray());
                        if (!CollectionUtils.isEmpty(extmodelfield)) {
                            List<Long> fieldids = extmodelfield.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
                            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_extmodelfield");
                            DeleteServiceHelper.delete(dy.getDynamicObjectType(), fieldids.toArray());
                        }
                        if (!CollectionUtils.isEmpty(extmodeldim)) {
                            List<Long> dimids = extmodeldim.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
                            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_extmodeldim");
                            DeleteServiceHelper.delete(dy.getDynamicObjectType(), dimids.toArray());
                        }
                    }
                    extendsModel = getExtendsModel();
                    extmodel.set("model", getModelId());
                    extmodel.set("number", getValue("number"));
                    extmodel.set("name", getValue("name"));
                    extmodel.set("extendsgroup", getValue("extendsgroup"));
                    extmodel.set("description", getValue("description"));
                    extmodel.set("status", "C");
                    // Enable defaults to "1" when the model has none. Creator and create time are
                    // kept from the loaded model when present, while modifier and modify time are
                    // set to the current user and time on every save.
                    extmodel.set("enable", StringUtils.isEmpty(extendsModel.getEnable()) ? "1" : extendsModel.getEnable());
                    extmodel.set("creator", null == extendsModel.getCreator() ? UserUtils.getUserId() : extendsModel.getCreator());
                    extmodel.set("modifier", UserUtils.getUserId());
                    extmodel.set("createtime", null == extendsModel.getCreatetime() ? new Date() : extendsModel.getCreatetime());
                    extmodel.set("modifytime", new Date());
                    Object[] result = BusinessDataWriter.save(extmodel.getDynamicObjectType(), new Object[] { extmodel });
                    // The id taken from the save result links each child row through extmodelid.
                    long extmodelid = ((DynamicObject) result[0]).getLong("id");
                    List<DynamicObject> extfields = Lists.newArrayListWithExpectedSize(16);
                    for (ExtFieldEntry extFieldEntry : extendsModel.getExtFieldEntry()) {
                        DynamicObject dy2 = BusinessDataServiceHelper.newDynamicObject("bcm_extmodelfield");
                        dy2.set("extfield", extFieldEntry.getExtField().getId());
                        dy2.set("sequence", extFieldEntry.getSeq());
                        dy2.set("isnecessary", extFieldEntry.getIsNecessary());
                        dy2.set("uniquecheck", extFieldEntry.getUniqueCheck());
                        dy2.set("extmodelid", extmodelid);
                        // Each child row takes the id of its entry; for entries loaded from the
                        // record, this is the id of the row deleted above.
                        dy2.set("id", extFieldEntry.getId());
                        extfields.add(dy2);
                    }
                    // The batch is saved only when it has at least one row, since its type is
                    // taken from the first element.
                    if (!CollectionUtils.isEmpty(extfields)) {
                        BusinessDataWriter.save(extfields.get(0).getDynamicObjectType(), extfields.toArray());
                    }
                    List<DynamicObject> dimensions = Lists.newArrayListWithExpectedSize(16);
                    for (DimFieldEntry dimFieldEntry : extendsModel.getDimFieldEntry()) {
                        DynamicObject dy2 = BusinessDataServiceHelper.newDynamicObject("bcm_extmodeldim");
                        dy2.set("dimension", dimFieldEntry.getDimension().getId());
                        dy2.set("sequence", dimFieldEntry.getSeq());
                        dy2.set("isnecessary", dimFieldEntry.getIsNecessary());
                        dy2.set("uniquecheck", dimFieldEntry.getUniqueCheck());
                        dy2.set("extmodelid", extmodelid);
                        dy2.set("id", dimFieldEntry.getId());
                        dimensions.add(dy2);
                    }
                    if (!CollectionUtils.isEmpty(dimensions)) {
                        BusinessDataWriter.save(dimensions.get(0).getDynamicObjectType(), dimensions.toArray());
                    }
                    // Storing the new id as focusId turns later saves on this page into edits. The
                    // model is then reloaded by that id and becomes both the origin snapshot and
                    // the working copy, so bar_close sees no pending changes.
                    getPageCache().put("focusId", String.valueOf(extmodelid));
                    getView().setEnable(false, "number");
                    extendsModel = new ExtendsModel(Long.valueOf(extmodelid));
                    getPageCache().put(KEY_EXTENDS_MODEL_ORIGIN, toSerialExtendsModel(extendsModel));
                    updateExtendsModelCache();
                    // Edit saves write the change text that checkIfChangedAndCacheChangeInfo
                    // cached, then clear it, and write no log when that text is empty. New saves
                    // log the number, the name and a success status.
                    if (isEdit) {
                        String editLog = getPageCache().get("editLog");
                        if (StringUtils.isNotEmpty(editLog)) {
                            writeOperationLog(getOperationEdit(), editLog);
                            getPageCache().remove("editLog");
                        }
                    } else {
                        writeOperationLog(getOperationSave(), extendsModel.getNumber(), extendsModel.getName(), getOperationStatusSuccess());
                    }
                    getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ExtendsModelPlugin_15", FI_BCM_FORMPLUGIN, new Object[0]));
                } catch (Exception e) {
                    tx.markRollback();
                    throw new KDBizException(e.getMessage());
                }
            }
        }
    }

    /**
     * Splits the unified field list by field type into DimFieldEntry and ExtFieldEntry lists,
     * copying seq, id and the two flags. An entry whose type matches neither goes into neither
     * list. The new lists replace both lists on the model and the result is cached.
     */
    private void generateDimExtEntry() {
        extendsModel = getExtendsModel();
        List<DimFieldEntry> dimFieldEntries = Lists.newArrayListWithExpectedSize(16);
        List<ExtFieldEntry> extFieldEntries = Lists.newArrayListWithExpectedSize(16);
        for (FieldEntry fieldEntry : extendsModel.getFieldEntry()) {
            if (FieldTypeEnum.DIM_FIELD.getType() == fieldEntry.getFieldType()) {
                DimFieldEntry dimFieldEntry = new DimFieldEntry();
                dimFieldEntry.setDimension(fieldEntry.getDimension());
                dimFieldEntry.setSeq(fieldEntry.getSeq());
                dimFieldEntry.setId(fieldEntry.getId());
                dimFieldEntry.setIsNecessary(fieldEntry.getIsNecessary());
                dimFieldEntry.setUniqueCheck(fieldEntry.getUniqueCheck());
                dimFieldEntries.add(dimFieldEntry);
            } else if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
                ExtFieldEntry extFieldEntry = new ExtFieldEntry();
                extFieldEntry.setExtField(fieldEntry.getExtField());
                extFieldEntry.setSeq(fieldEntry.getSeq());
                extFieldEntry.setId(fieldEntry.getId());
                extFieldEntry.setIsNecessary(fieldEntry.getIsNecessary());
                extFieldEntry.setUniqueCheck(fieldEntry.getUniqueCheck());
                extFieldEntries.add(extFieldEntry);
            }
        }
        extendsModel.setDimFieldEntry(dimFieldEntries);
        extendsModel.setExtFieldEntry(extFieldEntries);
        this.updateExtendsModelCache();
    }

    /**
     * Collects every column name used by extend areas in the templates that reference this
     * extension model. Removing any field whose number appears among them is blocked.
     */
    private Set<String> getExtendColsOfTemplates() {
        // Templates are found through bcm_extmodelref rows that match both the current business
        // model and this extension model's id.
        QFBuilder qb1 = new QFBuilder("model", "=", getModelId()).add("extmodel", "=", getExtendsModel().getId());
        Set<String> selectedCols = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject ref : QueryServiceHelper.query("bcm_extmodelref", "template", qb1.toArray())) {
            Long template = ref.getLong("template");
            TemplateModel templateModel = ModelDataProvider.getTemplateModel(template);
            // Each template's report data is deserialised into a SpreadManager, and only positions
            // that carry extend info add their column names.
            SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(templateModel.getRptData());
            for (PositionInfo positionInfo : spreadManager.getAreaManager().getPostionInfoSet()) {
                ExtendInfo extendInfo = positionInfo.getExtendInfo();
                if (extendInfo != null) {
                    List<String> cols = extendInfo.getCols();
                    selectedCols.addAll(cols);
                }
            }
        }
        return selectedCols;
    }

    /**
     * Validates in a fixed order and stops at the first failure with a tip: number format,
     * duplicate number (new models only), unnamed rows, at least one extension field, no repeated
     * extension field, the required-field rules, and in edit mode the checks of removed fields
     * against the origin snapshot. Returning true leaves the dimension and extension lists
     * regenerated.
     */
    private boolean checkSaveStatus(Boolean isEdit) {
        String number = (String) getValue("number");
        // The regex allows only ASCII letters, digits, dot, underscore and hyphen, and the extra
        // test below rejects a leading dot or hyphen and consecutive dots. Example: "A-1.2"
        // passes, while ".A" and "A..B" fail.
        String regEx = "^[-a-zA-Z0-9._]+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        String message = ResManager.loadKDString("拓展模型编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续，请修改后重试。",
                "ExtendsModelPlugin_13", FI_BCM_FORMPLUGIN, new Object[0]);
        if (!matcher.matches()) {
            getView().showTipNotification(message);
            return false;
        } else {
            if (number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
                getView().showTipNotification(message);
                return false;
            }
        }

        QFBuilder qb = new QFBuilder("model", "=", getModelId());
        qb.add(new QFilter("number", "=", number));
        // The uniqueness check is scoped to the current business model and is skipped when
        // editing, where the number field is disabled.
        if (!isEdit && QueryServiceHelper.exists("bcm_extendsmodel", qb.toArray())) {
            getView().showTipNotification(ResManager.loadKDString("体系下已存在相同模型编码。", "ExtendsModelPlugin_9", FI_BCM_FORMPLUGIN, new Object[0]));
            return false;
        }
        extendsModel = getExtendsModel();
        for (FieldEntry fieldEntry : extendsModel.getFieldEntry()) {
            if (StringUtils.isEmpty(fieldEntry.getName())) {
                getView().showTipNotification(ResManager.loadKDString("字段设置缺失内容。", "ExtendsModelPlugin_18", FI_BCM_FORMPLUGIN, new Object[0]));
                return false;
            }
        }
        // Must run after the unnamed-row check and before the rules below, which read the
        // extension and dimension lists it builds.
        generateDimExtEntry();
        if (extendsModel.getExtFieldEntry() == null || extendsModel.getExtFieldEntry().size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请添加拓展字段成员。", "ExtendsModelPlugin_14", FI_BCM_FORMPLUGIN, new Object[0]));
            return false;
        }
        // A list and a set of the same ids differ in size only when an id repeats; for example ids
        // 5, 7, 5 give sizes 3 and 2.
        List<Long> extFieldIdList = extendsModel.getExtFieldEntry().stream().map(o -> o.getExtField().getId()).collect(Collectors.toList());
        Set<Long> extFieldIdSet = extendsModel.getExtFieldEntry().stream().map(o -> o.getExtField().getId()).collect(Collectors.toSet());
        if (extFieldIdList.size() != extFieldIdSet.size()) {
            getView().showTipNotification(ResManager.loadKDString("相同拓展字段成员不允许重复添加。", "ExtendsModelPlugin_8", FI_BCM_FORMPLUGIN, new Object[0]));
            return false;
        }
        //必录字段设置检测（需包含至少一个扩展字段和所有多维维度字段必录）
        for (DimFieldEntry dimFieldEntry : extendsModel.getDimFieldEntry()) {
            if (!dimFieldEntry.getIsNecessary()) {
                getView().showTipNotification(ResManager.loadKDString("必录项设置要求包含所有多维字段及至少一个拓展字段。",
                        "ExtendsModelPlugin_21", FI_BCM_FORMPLUGIN, new Object[0]));
                return false;
            }
        }
        // At least one extension field must also be required; the loop stops at the first required
        // one, so count ends as 0 or 1.
        int count = 0;
        for (ExtFieldEntry extFieldEntry : extendsModel.getExtFieldEntry()) {
            if (extFieldEntry.getIsNecessary()) {
                count++;
                break;
            }
        }
        if (count == 0) {
            getView().showTipNotification(ResManager.loadKDString("必录项设置要求包含所有多维字段及至少一个拓展字段。",
                    "ExtendsModelPlugin_21", FI_BCM_FORMPLUGIN, new Object[0]));
            return false;
        }
        /*
         * 编辑状态：对比新旧模型的维度字段编号和拓展字段编号，
         * 被删除的字段不能已被报表模板引用，也不能已有数据。
         */
        List<String> extFieldNum = extendsModel.getExtFieldEntry().stream().map(o -> o.getExtField().getNumber()).collect(
                Collectors.toList());
        List<String> dimFieldNum = extendsModel.getDimFieldEntry().stream().map(o -> o.getDimension().getNumber()).collect(Collectors.toList());
        // The origin snapshot is read for every save but used only in edit mode.
        ExtendsModel extendsModelOri = getExtendsModelFromSerial(getPageCache().get(KEY_EXTENDS_MODEL_ORIGIN));
        if (isEdit) {
            List<String> oriExtFieldNum = extendsModelOri.getExtFieldEntry().stream().map(o -> o.getExtField().getNumber()).collect(Collectors.toList());
            List<String> oriDimFieldNum = extendsModelOri.getDimFieldEntry().stream().map(o -> o.getDimension().getNumber()).collect(Collectors.toList());
            boolean isUsedByIntergrationScheme = getIsUsedByIntergrationScheme(extendsModel.getId());
            // A model referenced by an integration scheme can be saved only when its field numbers
            // match the origin exactly; changes to the flags alone still pass. The call also
            // caches the edit-log text, whatever the outcome.
            if (!checkIfChangedAndCacheChangeInfo(extendsModel, extendsModelOri) && isUsedByIntergrationScheme) {
                getView().showTipNotification(ResManager.loadKDString("已被集成方案引用，不允许修改拓展数据模型的字段或删除拓展数据模型。",
                        "ExtendsModelPlugin_22", FI_BCM_FORMPLUGIN, new Object[0]));
                return false;
            }
            // When the model is in use, removed fields are checked against the extend columns of
            // templates; otherwise removed fields are checked for existing data.
            boolean isUsed = getIsUsed();

            if (isUsed) {
                boolean flag = true;
                // Afterwards oriExtFieldNum holds only the removed numbers. Example: origin
                // [a,b,c] and current [a,d] make the helper return false without changing origin,
                // and removeAll then leaves [b,c] to check against the template columns.
                if (!checkCollectionIsContained(oriExtFieldNum, extFieldNum)) {
                    oriExtFieldNum.removeAll(extFieldNum);
                    //被删除的拓展字段编号不能已在报表模板中使用
                    Set<String> selectedCols = getExtendColsOfTemplates();
                    // Any removed extension number found among the template columns blocks the
                    // save.
                    for (String s : oriExtFieldNum) {
                        if (selectedCols.contains(s)) {
                            flag = false;
                            break;
                        }
                    }
                }
                // Dimension numbers are checked only if no removed extension field was found in a
                // template, and the template columns are collected again for this check.
                if (flag && !checkCollectionIsContained(oriDimFieldNum, dimFieldNum)) {
                    oriDimFieldNum.removeAll(dimFieldNum);
                    //被删除的维度字段编号不能已在报表模板中使用
                    Set<String> selectedCols = getExtendColsOfTemplates();

                    for (String s : oriDimFieldNum) {
                        if (selectedCols.contains(s)) {
                            flag = false;
                            break;
                        }
                    }

                }
                if (!flag) {
                    getView().showTipNotification(ResManager.loadKDString("当前拓展数据模型已被报表模板引用，不能修改字段。",
                            "ExtendsModelPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
                    return false;
                }
            } else {
                // The group type comes from the extension group record and is passed to both data
                // lookups; removed extension fields are compared by id, and removed dimensions by
                // number.
                String grouptype = BusinessDataServiceHelper.loadSingle(extendsModel.getExtendsGroup(), "bcm_structofextend").getString("grouptype");
                List<Long> oriExtFieldId = extendsModelOri.getExtFieldEntry().stream().map(o -> o.getExtField().getId()).collect(Collectors.toList());
                List<Long> extFieldId = extendsModel.getExtFieldEntry().stream().map(o -> o.getExtField().getId()).collect(Collectors.toList());
                oriExtFieldId.removeAll(extFieldId);
                if (!CollectionUtils.isEmpty(oriExtFieldId) && ExtDataServiceHelper.isExistDataOfExtMemSpecific(getModelShowNumber(), extendsModel.getNumber(),
                        oriExtFieldId, grouptype)) {
                    getView().showTipNotification(ResManager.loadKDString("当前拓展数据模型已有数据，不能减少或删除字段。",
                            "ExtendsModelPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
                    return false;
                }

                // In this branch checkCollectionIsContained has not run, so oriDimFieldNum is
                // still the full origin list, and removeAll leaves exactly the removed dimension
                // numbers.
                oriDimFieldNum.removeAll(dimFieldNum);
                if (!CollectionUtils.isEmpty(oriDimFieldNum) && ExtDataServiceHelper.isExistDataOfDimMemSpecific(getModelShowNumber(), extendsModel.getNumber(),
                        oriDimFieldNum, grouptype)) {
                    getView().showTipNotification(ResManager.loadKDString("当前拓展数据模型已有数据，不能减少或删除字段。",
                            "ExtendsModelPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
                    return false;
                }
            }
        }
        return true;
    }

    private boolean getIsUsedByIntergrationScheme(long id) {
        // True when any integration scheme row refers to this extension model id.
        return QueryServiceHelper.exists("bcm_isscheme", new QFilter[] { new QFilter("extendsmodel", "=", id) });
    }

    /**
     * Returns true when every element of origin occurs in target, tested only when target is at
     * least as large. In that case it removes target's elements from origin, so the caller's
     * origin list is changed. Example: origin [a,b] and target [a,b,c] empty origin and return
     * true; origin [a,b,c] and target [a] return false and leave origin unchanged.
     */
    private boolean checkCollectionIsContained(Collection origin, Collection target) {
        if (target.size() >= origin.size()) {
            origin.removeAll(target);
            if (origin.size() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when both number lists have the same size and every origin number is still
     * present, so changes to the flags alone do not make it false. It also builds an edit-log text
     * listing deleted numbers, added numbers, and numbers whose required or unique flag changed,
     * joined by '/', and stores it under editLog, or removes that key when nothing differs.
     */
    private boolean checkIfChangedAndCacheChangeInfo(ExtendsModel extendsModel, ExtendsModel extendsModelOri) {
        List<String> fieldNum = extendsModel.getFieldEntry().stream().map(o -> o.getNumber()).collect(Collectors.toList());
        List<String> oriFieldNum = extendsModelOri.getFieldEntry().stream().map(o -> o.getNumber()).collect(Collectors.toList());
        List<String> addFieldNum = Lists.newArrayListWithExpectedSize(16);
        List<String> changeFieldNum = Lists.newArrayListWithExpectedSize(16);
        for (FieldEntry fieldEntry : extendsModel.getFieldEntry()) {
            if (oriFieldNum.contains(fieldEntry.getNumber())) {
                FieldEntry oriFieldEntry = extendsModelOri.getFieldEntryByNumber(fieldEntry.getNumber());
                if (fieldEntry.getIsNecessary() != oriFieldEntry.getIsNecessary() || fieldEntry.getUniqueCheck() != oriFieldEntry.getUniqueCheck()) {
                    changeFieldNum.add(fieldEntry.getNumber());
                }
            } else {
                addFieldNum.add(fieldEntry.getNumber());
            }
        }
        boolean result = false;
        if (fieldNum.size() == oriFieldNum.size()) {
            // In both branches oriFieldNum ends up holding the deleted numbers. Example: origin
            // [a,b] and current [a,c] have equal sizes, removeAll leaves [b] and result stays
            // false, while addFieldNum holds [c].
            oriFieldNum.removeAll(fieldNum);
            if (oriFieldNum.size() == 0) {
                result = true;
            }
        } else {
            oriFieldNum.removeAll(fieldNum);
        }

        StringBuilder sb = new StringBuilder();
        if (oriFieldNum.size() > 0 || addFieldNum.size() > 0 || changeFieldNum.size() > 0) {
            sb.append(ResManager.loadKDString("拓展数据模型", "ExtendsModelPlugin_30", FI_BCM_FORMPLUGIN, new Object[0])).append(extendsModel.getName())
                    .append('（').append(extendsModel.getNumber()).append('）');
        }
        if (oriFieldNum.size() > 0) {
            sb.append(ResManager.loadKDString("删除", "ExtendsModelPlugin_25", FI_BCM_FORMPLUGIN, new Object[0]));
            for (String s : oriFieldNum) {
                sb.append(s).append('、');
            }
            // Drops the separator left after the last number.
            sb.deleteCharAt(sb.lastIndexOf("、"));
            sb.append(ResManager.loadKDString("字段", "ExtendsModelPlugin_26", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        if (addFieldNum.size() > 0) {
            sb.append("/");
            sb.append(ResManager.loadKDString("新增", "ExtendsModelPlugin_27", FI_BCM_FORMPLUGIN, new Object[0]));
            for (String s : addFieldNum) {
                sb.append(s).append('、');
            }
            sb.deleteCharAt(sb.lastIndexOf("、"));
            sb.append(ResManager.loadKDString("字段", "ExtendsModelPlugin_26", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        if (changeFieldNum.size() > 0) {
            sb.append("/");
            sb.append(ResManager.loadKDString("修改", "ExtendsModelPlugin_29", FI_BCM_FORMPLUGIN, new Object[0]));
            for (String s : changeFieldNum) {
                sb.append(s).append('、');
            }
            sb.deleteCharAt(sb.lastIndexOf("、"));
            sb.append(ResManager.loadKDString("字段设置", "ExtendsModelPlugin_28", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        if (sb.length() > 0) {
            this.getPageCache().put("editLog", sb.toString());
        } else {
            this.getPageCache().remove("editLog");
        }
        return result;
    }

    private boolean getIsUsed() {
        // Asks the data service whether this extension model is used under the current business
        // model; checkSaveStatus uses the answer to choose between the template check and the data
        // check.
        return ExtDataServiceHelper.isExtModelUsed(getModelId(), Lists.newArrayList(getExtendsModel().getId()));
    }

    private int getSelectedRowIndex(final String entry) {
        EntryGrid eg = getControl(entry);
        // Returns the first of the selected rows.
        return eg.getSelectRows()[0];
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The selected row index is both the grid row written and the seq of the new entry.
        int index = getSelectedRowIndex(ENTRYENTITY);
        extendsModel = getExtendsModel();
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("selectField".equalsIgnoreCase(actionId)) {
            DynamicObject field = (DynamicObject) deSerializedBytes((String) closedCallBackEvent.getReturnData());
            if (field != null) {
                FieldEntry fieldEntry = new FieldEntry();
                if (FieldTypeEnum.DIM_FIELD.getType() == field.getInt("typecode")) {
                    fieldEntry.setName(field.getString("name"));
                    fieldEntry.setNumber(field.getString("number"));
                    fieldEntry.setDimension(generateDimension(field.getLong("id"), field.getString("number"), field.getString("name")));
                    fieldEntry.setFieldType(FieldTypeEnum.DIM_FIELD.getType());
                    fieldEntry.setSeq(index);
                    fieldEntry.setIsNecessary(true);
                    fieldEntry.setUniqueCheck(true);
                    getModel().setValue("field", field.getString("name"), index);
                    getModel().setValue("fieldnumber", field.getString("number"), index);
                    getModel().setValue("isnecessary", true, index);
                    getModel().setValue("uniquecheck", true, index);
                } else if (FieldTypeEnum.EXT_FIELD.getType() == field.getInt("typecode")) {
                    ExtField extField = new ExtField();
                    extField.setNumber(field.getString("number"));
                    extField.setName(field.getString("name"));
                    extField.setId(field.getLong("id"));
                    fieldEntry.setName(field.getString("name"));
                    fieldEntry.setNumber(field.getString("number"));
                    fieldEntry.setExtField(extField);
                    fieldEntry.setFieldType(FieldTypeEnum.EXT_FIELD.getType());
                    fieldEntry.setSeq(index);
                    fieldEntry.setIsNecessary(false);
                    if (!isNumberTypes(field.getString("datatype"), field.getLong("id"))) {
                        fieldEntry.setUniqueCheck(true);
                        getModel().setValue("uniquecheck", true, index);
                    } else {
                        fieldEntry.setUniqueCheck(false);
                        getModel().setValue("uniquecheck", false, index);
                    }
                    getModel().setValue("field", field.getString("name"), index);
                    getModel().setValue("fieldnumber", field.getString("number"), index);
                    getModel().setValue("isnecessary", false, index);
                }
                // The entry at the same index is replaced, so list position and grid row stay
                // aligned.
                extendsModel.updateFieldByIndex(index, fieldEntry);
                this.updateExtendsModelCache();
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Closes only when the user answered Yes to the bar_close confirmation.
        if (MessageBoxResult.Yes.getValue() == event.getResult().getValue() && "bar_close".equals(callBackId)) {
            getView().close();
        }
    }

    /**
     * Builds the in-memory dimension for a chosen dimension field; the member entity number is
     * looked up from the dimension number.
     */
    private Dimension generateDimension(long id, String number, String name) {
        Dimension dimension = new Dimension();
        dimension.setId(id);
        dimension.setModelId(String.valueOf(getModelId()));
        dimension.setNumber(number);
        dimension.setName(name);
        dimension.setMemberEntityNumber(DimEntityNumEnum.getEntieyNumByNumber(number));
        return dimension;
    }

    public ExtendsModel getExtendsModel() {
        // Returns the instance field when it is set. Otherwise it deserialises the model from the
        // page cache, then from the form custom parameter of the same key, and falls back to a new
        // empty model, seeding the page cache in the last two cases.
        if (this.extendsModel != null) {
            return this.extendsModel;
        }
        String serial = getPageCache().get(KEY_EXTENDS_MODEL);
        Predicate<String> p = t -> StringUtils.isEmpty(t);
        if (p.test(serial)) {
            serial = (String) getFormCustomParam(KEY_EXTENDS_MODEL);
            if (!p.test(serial)) {
                extendsModel = getExtendsModelFromSerial(serial);
            } else {
                extendsModel = new ExtendsModel();
            }
            getPageCache().put(KEY_EXTENDS_MODEL, toSerialExtendsModel(extendsModel));
        } else {
            extendsModel = getExtendsModelFromSerial(serial);
        }
        return extendsModel;
    }

    /**
     * Localised operation names and status text used in the operation log after a save.
     */
    private static String getOperationSave() {
        return ResManager.loadKDString("新增保存", "ExtendsModelPlugin_23", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    private static String getOperationEdit() {
        return ResManager.loadKDString("修改保存", "ExtendsModelPlugin_25", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    private static String getOperationStatusSuccess() {
        return ResManager.loadKDString("成功", "ExtendsModelPlugin_24", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    /**
     * The working copy and the origin snapshot use the same byte serialisation, so bar_close can
     * compare the two as strings.
     */
    private String toSerialExtendsModel(ExtendsModel extendsModel) {
        return toByteSerialized(extendsModel);
    }

    private ExtendsModel getExtendsModelFromSerial(String serial) {
        return (ExtendsModel) deSerializedBytes(serial);
    }

    private void updateExtendsModelCache() {
        // Serialises the instance field directly, not through getExtendsModel, so it must follow a
        // call that loaded or set extendsModel.
        getPageCache().put(KEY_EXTENDS_MODEL, this.toSerialExtendsModel(this.extendsModel));
    }

    private String getModelShowNumber() {
        // The business model's show number, which the data-existence lookups in checkSaveStatus
        // take as their key.
        return BusinessDataServiceHelper.loadSingle(getModelId(), "bcm_model").getString("shownumber");
    }

}
