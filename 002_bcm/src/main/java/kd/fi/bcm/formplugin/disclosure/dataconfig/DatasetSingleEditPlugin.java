/*
 * Drives the form that creates, copies or edits one dataset: a header record in fidm_dataset and
 * its detail row in fidm_dataset_single, for dataset type "1" or "2" passed as a form parameter.
 * When the form opens, afterCreateNewData either loads the stored record into the model (EDIT
 * status, which also covers copying) or fills the data-source choices for a new record. After
 * that, propertyChanged keeps these in step with the fields: the dependent combos, the
 * extension-model controls, the measure choices and the free-text "details" summary. Saving goes
 * through prepareSave, which rebuilds a DatasetDto from the page and validates it, then adds it
 * through DatasetServiceHelper or updates it inside a transaction in editDataset. Requests share
 * state through page-cache keys: "datasetDto", "extmodel", the extension-field numbers, a
 * changed-since-save flag and a saved flag. A guide form and a preview form are opened from here
 * and report back through closedCallBack and confirmCallBack.
 */
package kd.fi.bcm.formplugin.disclosure.dataconfig;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.disclosure.FIDMDimService;
import kd.fi.bcm.business.formula.model.VDmExFormula;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * The form custom parameters read in this class are "type", "dataset_id" (a numeric string),
 * "isCopy" (a Boolean), "scope", "chapterid" and "dataset". The show parameter's status, ADDNEW or
 * EDIT, decides between inserting and updating.
 */
public class DatasetSingleEditPlugin extends AbstractBaseDMFormPlugin {
    private static final String btn_ok = "btn_ok";
    private static final String ctl_preview = "preview";
    private static final String ctl_guide = "guide";

    /**
     * Measure value used when the extension option is off: setValue offers it as the one combo
     * item, and valid rejects any other measure in that case.
     */
    private static final String MONEY = "FMONEY";
    /**
     * Page-cache key for the bcm model id linked to the current fidm model; getRealModelId fills
     * it on first use.
     */
    private static final String REAL_MODEL_ID = "realModelId";

    private static final String FORMULA_DETAILS_PANEL = "formuladetailspanel";

    private static final String ctl_expression = "expression";
    private static final String ctl_value = "value";
    private static final String ctl_defvalue = "defvalue";
    private static final String ctl_groupby = "groupby";
    private static final String ctl_orderby = "orderby";
    private static final String ctl_top = "top";
    private static final String ctl_radioasc = "radioasc";
    private static final String ctl_radiodesc = "radiodesc";
    private static final String ctl_asc = "asc";

    /**
     * Appended to both number and name when the form opens as a copy, so number "DS01" is shown as
     * "DS01_copy".
     */
    private static final String COPY_POSTFIX = "_copy";

    /**
     * Page-cache key for the serialized set of extension field numbers offered in the measure
     * combo; trimExtSelectNumbers keeps only values found in this set.
     */
    private static final String EXTENDS_SELECT_NUMBERS_CACHE = "EXTENDS_SELECT_NUMBERS_CACHE";

    /**
     * Flag set by every propertyChanged call and cleared by prepareSave; while it is present, the
     * preview button asks to save before opening the preview.
     */
    private static final String PROPERTY_CHANGED = "propertyChanged";
    /**
     * Flag put by prepareSave; beforeClosed checks for it to decide whether to return data to the
     * parent form.
     */
    private static final String CLICK_BTN_OK = "click_btn_ok";

    /**
     * Callback id of the save-before-preview confirmation, matched in confirmCallBack.
     */
    private static final String DATASET_PREVIEW_CONFIRM = "dataset_preview_confirm";
    /**
     * Close-callback id of the guide form, matched in closedCallBack.
     */
    private static final String DATASET_GUIDE_CLOSE = "dataset_guide_close";
    private static final String PERMCLASS = "permclass";
    private static final String FIDMMODEL = "fidmmodel";

    /**
     * Service queried for dimension short numbers, extension models and extension fields of the
     * selected data source.
     */
    private FIDMDimService fidmDimService = new FIDMDimService();

    /**
     * Whole-string pattern that the expression must match after variable replacement: a restricted
     * character set, with a negative lookahead that rejects a leading underscore.
     * "Entity.E01,Currency.{DC;EC}" matches, while "_X.Y" and "A.B C" (a space) do not.
     */
    private static String validexp = "^(?!_)[A-Za-z0-9-_.,;{}$]+$";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(btn_ok, ctl_preview, ctl_guide);
        BasedataEdit permClass = this.getView().getControl(PERMCLASS);
        PermClassEntityHelper.setPermClassFilter(permClass, getDMModelId(), FIDMMODEL);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case DATASET_GUIDE_CLOSE:
                if (evt.getReturnData() != null) {
                    DynamicObjectCollection data = (DynamicObjectCollection) evt.getReturnData();
                    getModel().setValue(ctl_expression, getDimExpression(data));
                    this.getPageCache().put("data", SerializationUtils.serializeToBase64(data));
                }
                break;
        }
    }

    private final static List<String> dataList = Arrays.asList(ctl_defvalue, ctl_groupby, ctl_orderby, ctl_top,ctl_asc);

    private void fillFormFromGuide(Map<String, String> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        StringBuilder expression = new StringBuilder();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (dataList.contains(entry.getKey())) {
                getModel().setValue(entry.getKey(), entry.getValue());
            } else {
                if (expression.length() > 0) {
                    expression.append(",").append(entry.getKey()).append(".").append(entry.getValue());
                }else{
                    expression.append(entry.getKey()).append(".").append(entry.getValue());
                }
            }
        }
        if (expression.length() > 0) {
            getModel().setValue(ctl_expression, expression.toString());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        String type = (String) this.getFormCustomParam("type");
        if (!"1".equals(type) && !"2".equals(type)) {
            throw new KDBizException(ResManager.loadKDString("数据集类型错误。",
                    "DatasetSingleNewPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status != null && status.equals(OperationStatus.EDIT)) {
            fillForm();
            Boolean isCopy = (Boolean) this.getFormCustomParam("isCopy");
            // A copy keeps the number editable because it must be saved under a new number; valid
            // checks uniqueness for copies with exclusion id 0.
            if (!Boolean.TRUE.equals(isCopy)) {
                this.getView().setEnable(false, "number");
            }
        } else {
            setModelComboEdit();
            setExtendsModelIdVisible();
            buildOrderbySortby();
            buildDetails();
            // Preview needs a saved dataset id, so it stays hidden until the first successful OK
            // click makes it visible.
            this.getView().setVisible(false, ctl_preview);
        }
        showGuide();
        showDetails();
        showPermTip();
    }

    private void showPermTip() {
        // The "dataset" parameter equal to "true" marks read-only access. This method only shows
        // the tip; saving is blocked separately in click through checkPerm.
        String isReadOnly = (String) this.getFormCustomParam(this.getView().getFormShowParameter(), "dataset");
        if (StringUtil.equals("true", isReadOnly)) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "当前数据集您仅有“只读”权限，不能保存。",
                    "DatasetSingleNewPlugin_42", "fi-bcm-formplugin",
                    new Object[0]));
        }
    }

    /**
     * Returns false only when the "dataset" parameter equals "true"; any other value allows
     * saving.
     */
    private boolean checkPerm() {
        String isReadOnly = (String) this.getFormCustomParam(this.getView().getFormShowParameter(), "dataset");
        if (StringUtil.equals("true", isReadOnly)) {
            return false;
        }
        return true;
    }

    /**
     * The guide button is shown when checkSameAddress accepts the current source: type "1" yes,
     * type "2" no, and type "3" depending on the integration model's data source and app type.
     */
    private void showGuide() {

        long dataSrcId = getLongValue("datasrcid");
        String dataSrcType = getStringValue("datasrctype");
        if (checkSameAddress(dataSrcType, dataSrcId)) {
            this.getView().setVisible(true, ctl_guide);
        } else {
            this.getView().setVisible(false, ctl_guide);
        }
    }

    /**
     * A null or unchecked "showdetails" hides the whole panel. Otherwise type "1" shows the
     * default value and hides grouping, ordering, top and the sort radios, and type "2" does the
     * reverse.
     */
    private void showDetails() {

        Boolean showDetails = (Boolean) this.getModel().getValue("showdetails");
        if (showDetails == null || Boolean.FALSE.equals(showDetails)) {
            this.getView().setVisible(false, FORMULA_DETAILS_PANEL);
            return;
        }

        this.getView().setVisible(true, FORMULA_DETAILS_PANEL);

        if ("1".equals((String) this.getFormCustomParam("type"))) {
            this.getView().setVisible(true, ctl_expression, ctl_value, ctl_defvalue);
            this.getView().setVisible(false, ctl_groupby, ctl_orderby,  ctl_top, ctl_radioasc,ctl_radiodesc);
        } else {
            this.getView().setVisible(true, ctl_expression, ctl_value, ctl_groupby, ctl_orderby,  ctl_top, ctl_radioasc,ctl_radiodesc);
            this.getView().setVisible(false, ctl_defvalue);
        }
    }

    /**
     * Loads the header (id, name, number) and the detail row for the dataset id, which is parsed
     * from the "dataset_id" parameter with Long.parseLong. It copies both into a DatasetDto and
     * then into the model. The order of the model writes below matters because several setters
     * trigger combo rebuilds that overwrite later fields.
     */
    private void fillForm() {
        String id = (String) this.getFormCustomParam("dataset_id");
        long datasetId = Long.parseLong(id);
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(datasetId, "fidm_dataset",
                "id,name,number");
        QFilter qFilter = new QFilter("dataset", "=", datasetId);
        DynamicObject entry = QueryServiceHelper
                .queryOne("fidm_dataset_single",
                        "datasrctype,datasrcid,extendsmodelid,extendsmodelnumber,expression,value,defvalue,groupby,orderby,asc,top",
                        qFilter.toArray());

        // Both the header and the detail row must exist; otherwise the form fails with a data
        // error instead of opening half filled.
        if (dyn != null && entry != null) {

            DatasetDto dto = new DatasetDto();
            Boolean isCopy = (Boolean) this.getFormCustomParam("isCopy");
            // A copy takes no id, so the later save creates a new record; only number and name get
            // the "_copy" suffix.
            if (Boolean.TRUE.equals(isCopy)) {
                dto.setNumber(dyn.getString("number") + COPY_POSTFIX);
                dto.setName(DatasetServiceHelper.addPostfix(dyn.getLocaleString("name"), COPY_POSTFIX));
            } else {
                dto.setId(dyn.getLong("id"));
                dto.setNumber(dyn.getString("number"));
                Object name = dyn.get("name");
                // The stored name may come back as a locale-to-text map, which is rebuilt as a
                // LocaleString; any other value uses its string form.
                if (name instanceof Map) {
                    dto.setName(LocaleString.fromMap((Map<String, String>) name));
                } else {
                    dto.setName(name.toString());
                }
            }

            dto.setDataSrcType(entry.getString("datasrctype"));
            dto.setDataSrcId(entry.getLong("datasrcid"));
            dto.setExtendsModelId(entry.getLong("extendsmodelid"));
            dto.setExtendsModelNumber(entry.getString("extendsmodelnumber"));
            dto.setExpression(entry.getString("expression"));
            dto.setValue(entry.getString("value"));
            dto.setDefValue(entry.getString("defvalue"));
            dto.setGroupBy(entry.getString("groupby"));
            dto.setOrderBy(entry.getString("orderby"));
            dto.setAsc(entry.getString("asc"));
            dto.setTop(entry.getInt("top"));

            // Cached before the model writes because buildComboEdit reads "datasetDto" to
            // preselect the stored data source when the combo is rebuilt below.
            this.getPageCache().put("datasetDto", SerializationUtils.toJsonString(dto));

            IDataModel dataModel = this.getModel();

            dataModel.setValue("number", dto.getNumber());
            dataModel.setValue("name", dto.getName());
            dataModel.setValue("expression", dto.getExpression());
            dataModel.setValue(ctl_defvalue, dto.getDefValue());
            dataModel.setValue(ctl_groupby, dto.getGroupBy());
            dataModel.setValue(ctl_orderby, dto.getOrderBy());
            dataModel.setValue(ctl_asc, dto.getAsc());
            dataModel.setValue(ctl_top, dto.getTop());
            // The details text is built from the same DTO with the dataset type, so its layout
            // matches what findExpression later parses.
            dataModel.setValue("details", dto.buildDetails((String) this.getFormCustomParam("type")));

            fillPermClass(datasetId);

            // The source type is set first, and setDataSrcIdComboEdit fills the matching source
            // list before the source id is assigned, so the stored id is among the combo items.
            dataModel.setValue("datasrctype", dto.getDataSrcType());
            setDataSrcIdComboEdit(dto.getDataSrcType());
            dataModel.setValue("datasrcid", dto.getDataSrcId());

            // The extension flag is set only for a valid stored extension model id; setting
            // "extends" fires propertyChanged, which refreshes the extension controls.
            if (LongUtil.isvalidLong(dto.getExtendsModelId())) {
                dataModel.setValue("extends", true);
                dataModel.setValue("extendsmodelid", dto.getExtendsModelId());
            }
            setExtendsModelIdVisible();
            buildOrderbySortby();

            // With the extension option off, a stored value of "money" is shown as FMONEY. The
            // value is written last because setExtendsModelIdVisible ends in setValue, which
            // resets the measure field to "" or FMONEY and would overwrite an earlier write.
            if (!isShowExtends()) {
                String value = entry.getString("value");
                if (value != null && "money".equals(value)) {
                    dto.setValue(MONEY);
                }
            }
            dataModel.setValue(ctl_value, dto.getValue());
        } else {
            throw new KDBizException(ResManager.loadKDString("数据错误。",
                    "DatasetSingleNewPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Looks up the permission class assigned to this dataset within the current model and selects
     * it; when none is assigned, the field is left as it is.
     */
    private void fillPermClass(long datasetId) {
        DynamicObject permClassEntity = PermClassEntityHelper.getPermissionClassEntity("fidm_dataset", datasetId,
                getDMModelId(), FIDMMODEL);
        if (permClassEntity != null) {
            Long permClassId = permClassEntity.getLong("permclass.id");
            this.getModel().setValue(PERMCLASS, permClassId);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (this.getPageCache().get(CLICK_BTN_OK) != null) {
            this.getView().returnDataToParent("");
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Boolean isCopy = (Boolean) this.getFormCustomParam("isCopy");
        if (btn_ok.equals(key)) {
            if (Objects.equals(Boolean.TRUE, isCopy)) {
                super.checkPerm("btn_copy", this.getView().getParentView().getEntityId());
            } else if (!Objects.equals(fsp.getStatus(), OperationStatus.EDIT)) {
                super.checkPerm("btn_new", this.getView().getParentView().getEntityId());
            } else {
                super.checkPerm("btn_ok");
            }
            // Checked after the framework permission check, so a user with the right but only read
            // access to this dataset gets the tip and no save.
            if (!checkPerm()) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "当前数据集您仅有“只读”权限，不能保存。",
                        "DatasetSingleNewPlugin_42", "fi-bcm-formplugin",
                        new Object[0]));
                return;
            }
            DatasetDto dto = prepareSave();
            if (Objects.equals(Boolean.TRUE, isCopy)) {
                DatasetServiceHelper.addDataset(dto, getModel());
                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("复制成功。",
                        "DatasetSingleNewPlugin_18", "fi-bcm-formplugin", new Object[0]));
                this.getView().returnDataToParent("");
                this.getView().close();
                return;
            } else {
                if (fsp.getStatus() != null && fsp.getStatus().equals(OperationStatus.EDIT)) {
                    editDataset(dto);
                } else {
                    long datasetId = DatasetServiceHelper.addDataset(dto, getModel());
                    this.getView().setEnable(false, "number");
                    // After the first save, status EDIT and the new dataset_id make later OK
                    // clicks take the editDataset branch, and validation then excludes this id
                    // from the duplicate-number check.
                    fsp.setStatus(OperationStatus.EDIT);
                    fsp.setCustomParam("dataset_id", datasetId + "");
                    this.getView().setVisible(true, ctl_preview);
                    this.getPageCache().put(FormShowParameter.class.getSimpleName(), fsp.toString());
                }
            }

            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                    "DatasetSingleNewPlugin_2", "fi-bcm-formplugin", new Object[0]));
        } else if (ctl_preview.equals(key)) {

            // Any field change since the last save leaves PROPERTY_CHANGED set, so preview first
            // offers to save; otherwise preview opens directly.
            String propertyChanged = this.getPageCache().get(PROPERTY_CHANGED);

            if (propertyChanged != null) {
                showConfirmOnPreview();
            } else {
                openPreviewPage();
            }
        } else if (ctl_guide.equals(key)) {
            openGuidePage();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case DATASET_PREVIEW_CONFIRM:
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    DatasetDto dto = prepareSave();
                    if (Objects.equals(Boolean.TRUE, this.getFormCustomParam("isCopy"))) {
                        long datasetId = DatasetServiceHelper.addDataset(dto, getModel());
                        FormShowParameter fsp = this.getView().getFormShowParameter();
                        fsp.setCustomParam("isCopy", Boolean.FALSE);
                        fsp.setCustomParam("dataset_id", datasetId + "");
                        this.getView().setEnable(false, "number");
                        this.getPageCache().put(FormShowParameter.class.getSimpleName(), fsp.toString());
                    } else {
                        editDataset(dto);
                    }
                    openPreviewPage();
                }
                break;
        }
    }

    /**
     * Clears the unsaved-changes flag and sets the saved flag before building and validating.
     * valid throws on the first failure, so callers receive only a DTO that passed all checks.
     */
    private DatasetDto prepareSave() {
        this.getPageCache().remove(PROPERTY_CHANGED);
        this.getPageCache().put(CLICK_BTN_OK, "");

        DatasetDto dto = buildDatasetDtoFromPage();
        valid(dto);

        return dto;
    }

    /**
     * Collects every field into a DatasetDto. Empty fields become "" or 0 through getStringValue,
     * getLongValue and getIntValue. The extension model number comes from the "extmodel" map
     * written by cacheExtmodel, keyed by the selected id as a string.
     */
    private DatasetDto buildDatasetDtoFromPage() {
        DatasetDto dto = new DatasetDto();
        dto.setDiscmodelId(getDMModelId());
        dto.setType((String) this.getFormCustomParam("type"));
        dto.setNumber(this.getStringValue("number"));

        Object name = this.getModel().getDataEntity().get("name");
        if (name instanceof Map) {
            dto.setName(LocaleString.fromMap((Map<String, String>) name));
        } else {
            dto.setName(name.toString());
        }

        dto.setDataSrcType(this.getStringValue("datasrctype"));
        dto.setDataSrcId(this.getLongValue("datasrcid"));
        dto.setExtendsModelId(this.getLongValue("extendsmodelid"));
        // The number is looked up only for a valid extension model id; with none selected,
        // extendsModelNumber stays unset.
        if (LongUtil.isvalidLong(this.getLongValue("extendsmodelid"))) {
            Map<String, String> id2number = (Map<String, String>) SerializationUtils
                    .deSerializeFromBase64(this.getPageCache().get("extmodel"));
            dto.setExtendsModelNumber(id2number.get(this.getStringValue("extendsmodelid")));
        }
        dto.setExpression(this.getStringValue("expression"));
        dto.setValue(this.getStringValue(ctl_value));
        dto.setDefValue(this.getStringValue(ctl_defvalue));
        dto.setGroupBy(this.getStringValue(ctl_groupby));
        dto.setOrderBy(this.getStringValue(ctl_orderby));
        dto.setAsc(this.getStringValue(ctl_asc));
        dto.setTop(this.getIntValue(ctl_top));

        // Scope "2" also takes the "chapterid" parameter, which is cast to Long; any other or
        // missing scope is stored as "1".
        String scope = (String) this.getFormCustomParam("scope");
        if (StringUtils.isNotEmpty(scope) && "2".equals(scope)) {
            dto.setScope(scope);
            dto.setChapterId((Long) this.getFormCustomParam("chapterid"));
        } else {
            dto.setScope("1");
        }

        // The measure field is replaced with whatever DatasetDto.value() derives from the fields
        // set above, so validation and saving see that derived form.
        dto.setValue(dto.value());
        return dto;
    }

    /**
     * Checks run in a fixed order, and the first failure throws: required fields, then
     * type-specific fields, the sign of top, the measure and extension rules, the lengths, the
     * expression syntax and dimensions, group/order fields, and finally number uniqueness, which
     * queries stored datasets. For example, type "1" with measure "F1,F2" fails the single-measure
     * rule before any length is checked.
     */
    private void valid(DatasetDto dto) {
        String expression = dto.getExpression();
        String type = dto.getType();
        // 数据集类型不能为空
        checkNotBlank(dto.getType(), ResManager.loadKDString("“数据集类型”不能为空。",
                "DatasetSingleNewPlugin_4", "fi-bcm-formplugin", new Object[0]));

        // 数据集编码不能为空
        checkNotBlank(dto.getNumber(), ResManager.loadKDString("“数据集编码”不能为空。",
                "DatasetSingleNewPlugin_5", "fi-bcm-formplugin", new Object[0]));

        // 数据集名称不能为空
        if (dto.getName() == null || StringUtils.isBlank(dto.getName())) {
            throw new KDBizException(ResManager.loadKDString("“数据集名称”不能为空。",
                    "DatasetSingleNewPlugin_6", "fi-bcm-formplugin", new Object[0]));
        }
        // 数据来源不能为空
        checkNotBlank(dto.getDataSrcType(), ResManager.loadKDString("“数据来源”不能为空。",
                "DatasetSingleNewPlugin_7", "fi-bcm-formplugin", new Object[0]));

        // 取数来源不能为空
        if (dto.getDataSrcId() == null || dto.getDataSrcId() == 0L) {
            throw new KDBizException(ResManager.loadKDString("“取数来源”不能为空。",
                    "DatasetSingleNewPlugin_8", "fi-bcm-formplugin", new Object[0]));
        }

        // 维度组合不能为空
        checkNotBlank(expression, ResManager.loadKDString("“维度组合”不能为空。",
                "DatasetSingleNewPlugin_9", "fi-bcm-formplugin", new Object[0]));

        // 数字型时缺省值不能为空
        if ("1".equals(type)) {
            // Only type "1" needs a default value; type "2" uses grouping, ordering and top
            // instead.
            checkNotBlank(dto.getDefValue(), ResManager.loadKDString("“缺省值”不能为空。",
                    "DatasetSingleNewPlugin_10", "fi-bcm-formplugin", new Object[0]));
        }

        // top不能为负数
        if (dto.getTop() != null && dto.getTop() < 0) {
            throw new KDBizException(ResManager.loadKDString("“前几数据”必须是正整数。",
                    "DatasetSingleNewPlugin_17", "fi-bcm-formplugin", new Object[0]));
        }
        checkNotBlank(dto.getValue(), ResManager.loadKDString("“度量值”不能为空。",
                "DatasetSingleNewPlugin_27", "fi-bcm-formplugin", new Object[0]));
        // 显示拓展为true时，必须填 拓展模型id
        boolean showExtends = isShowExtends();
        // With the extension option on, a model id of 0 or null counts as not selected.
        if (showExtends && (dto.getExtendsModelId() == null || dto.getExtendsModelId() == 0L)) {
            throw new KDBizException(ResManager.loadKDString("请选择“拓展模型”。",
                    "DatasetSingleNewPlugin_19", "fi-bcm-formplugin", new Object[0]));
        }
        // With the extension option off, the measure must equal FMONEY exactly.
        if (!showExtends && !MONEY.equals(dto.getValue())) {
            throw new KDBizException(ResManager.loadKDString("“度量值”必须是FMONEY。",
                    "DatasetSingleNewPlugin_28", "fi-bcm-formplugin", new Object[0]));
        }

        // In type "1" a comma in the measure means more than one value, which that type does not
        // accept.
        if ("1".equals(type)&&dto.getValue().contains(",")) {
            throw new KDBizException(ResManager.loadKDString("“度量值”只能有一个值。",
                "DatasetSingleNewPlugin_29", "fi-bcm-formplugin", new Object[0]));
        }

        // Length limits: 500 for the expression, 50 for the measure and 100 each for group and
        // order fields. Group and order are never null here because getStringValue turns null into
        // "".
        if (expression.length() > 500) {
            throw new KDBizException(ResManager.loadKDString("“维度组合”长度不能超过500。",
                    "DatasetSingleNewPlugin_20", "fi-bcm-formplugin", new Object[0]));
        }
        if (dto.getValue().length() > 50) {
            throw new KDBizException(ResManager.loadKDString("“度量值”长度不能超过50。",
                    "DatasetSingleNewPlugin_21", "fi-bcm-formplugin", new Object[0]));
        }
        if (dto.getGroupBy().length() > 100) {
            throw new KDBizException(ResManager.loadKDString("“分组字段”长度不能超过100。",
                    "DatasetSingleNewPlugin_22", "fi-bcm-formplugin", new Object[0]));
        }
        if (dto.getOrderBy().length() > 100) {
            throw new KDBizException(ResManager.loadKDString("“排序字段”长度不能超过100。",
                    "DatasetSingleNewPlugin_23", "fi-bcm-formplugin", new Object[0]));
        }
        // 检查数据来源与取数来源是否相同
        checkSameAddress(dto.getDataSrcType(), dto.getDataSrcId());

        // Validates the expression against the disclosure model id taken from the DTO, which is
        // also used to replace $var$ placeholders.
        checkExpression(expression, type, dto.getDiscmodelId());

        // The group-by message is checked before the order-by message and the two are
        // concatenated; an empty result means both passed. checkValidDimsForOrderby can also throw
        // on its own.
        String msg = (checkValidDimsForGroupby(dto.getGroupBy()) + checkValidDimsForOrderby(dto.getOrderBy()));   // 分组、排序字段须为维度组合中的维度
        if (StringUtils.isNotEmpty(msg)) {
            throw new KDBizException(msg);
        }
        // 最后校验数据集编码是否被占用
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status != null && status.equals(OperationStatus.EDIT)) {
            Boolean isCopy = (Boolean) this.getFormCustomParam("isCopy");
            if (Boolean.TRUE.equals(isCopy)) {
                DatasetServiceHelper.checkDatasetNumber(dto.getNumber(), getDMModelId(),0);
            } else {
                String datasetId = (String) this.getFormCustomParam("dataset_id");
                DatasetServiceHelper.checkDatasetNumber(dto.getNumber(), getDMModelId(), Long.parseLong(datasetId));
            }
        } else {
            DatasetServiceHelper.checkDatasetNumber(dto.getNumber(), getDMModelId(),0);
        }
    }

    /**
     * Decides from the source type whether the data belongs to this model. Type "3" loads the
     * integration model with all its fields. It counts as own data when FIDMDimService reports a
     * self data source and the app type is "1" or "2". Every other case returns false.
     */
    private boolean checkSameAddress(String datasrctype, Long datasrcid) {
        // 合并体系数据是本模型数据
        if ("1".equals(datasrctype)) {
            return true;
        }
        // 集成方案数据不是本模型数据
        if ("2".equals(datasrctype)) {
            return false;
        }
        if ("3".equals(datasrctype)) {
            QFilter qf = new QFilter("id", "=", datasrcid);
            DynamicObject isNgModel = BusinessDataServiceHelper.loadSingle("bcm_isngmodel",
                    String.join(",", EntityMetadataCache.getDataEntityType("bcm_isngmodel").getAllFields().keySet()),
                    new QFilter[]{qf});

            boolean isSelfDataSource = FIDMDimService.checkIsSelfDataSource(isNgModel);
            String appType = isNgModel.getString("apptype");
            if (isSelfDataSource) {
                if ("1".equals(appType) || "2".equals(appType)) {
                    return true;
                }
                if ("3".equals(appType)) {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Works on the expression after $var$ placeholders are replaced, and getReplacedVar throws for
     * an unknown variable. Checks then run in order: allowed characters, a '.' inside each
     * comma-separated item, no ".All" or ".all", known dimensions, no comma inside braces, and the
     * currency rule. "Entity.E01,Account" fails because "Account" has no '.'.
     */
    private void checkExpression(String oriexpression, String type, Long fidmmodelId) {

        String expression = getReplacedVar(oriexpression, fidmmodelId);
        // 检查是否包含特殊字符,只允许 数字 字母 - _ . 逗号 { } ; $
        Pattern p = Pattern.compile(validexp);
        Matcher m = p.matcher(expression);
        if (!m.matches()) {
            throw new KDBizException(ResManager.loadKDString("“维度组合”" +
                            "不能包含`~!@#%^&*()+=|':'\\[\\]<>/?~！@#￥%……&*（）——+|【】‘；：”“’。，、？等特殊字符。",
                    "DatasetSingleNewPlugin_24", "fi-bcm-formplugin", new Object[0]));
        }
        // 检查每一项是否包含.，且.前后都有内容
        String[] expressions = expression.split(",");
        if (expressions != null && expressions.length > 0) {
            for (String exp : expressions) {
                if (!exp.contains(".")) {
                    throw new KDBizException(String.format(ResManager.loadKDString("无法识别“维度组合”中的维度成员 %s，请确认是否包含."
                                    + "分隔符 。",
                            "DatasetSingleNewPlugin_25", "fi-bcm-formplugin", new Object[0]), exp));
                }
                // A '.' at either end leaves the dimension or member part empty, for example
                // ".E01" or "Entity.".
                if (exp.startsWith(".") || exp.endsWith(".")) {
                    throw new KDBizException(String.format(ResManager.loadKDString("请检查“维度组合”中的维度成员 %s。",
                            "DatasetSingleNewPlugin_26", "fi-bcm-formplugin", new Object[0]), exp));
                }
            }
        }

        if (expression.contains(".All")) {
            throw new KDBizException(ResManager.loadKDString("无法识别 “.All”，您想要使用的是 “$All”？",
                    "DatasetSingleNewPlugin_32", "fi-bcm-formplugin", new Object[0]));
        }
        if (expression.contains(".all")) {
            throw new KDBizException(ResManager.loadKDString("无法识别 “.all”，您想要使用的是 “$all”？",
                    "DatasetSingleNewPlugin_33", "fi-bcm-formplugin", new Object[0]));
        }
        // 检查是否存在无效的维度
        checkValidDims(expression);
        // 检查多选成员中是否包含英文逗号
        checkMultiMumber(expression);
        // 检查币别维度的 DC 和 EC
        checkCurrency(expression);
    }

    /**
     * Lazy match of each brace group; in "A.{x;y},B.{z}" it finds "{x;y}" and then "{z}".
     */
    private static final Pattern EXPRESSION_CHECK_MULTI_MUMBER_REGEX = Pattern.compile("\\{(.*?)\\}");

    /**
     * Loads the short-number map for the selected source type and id, then splits each
     * comma-separated item into dimension and member with VDmExFormula. The dimension part must be
     * a key of that map, so "Entity.E01" passes only if "Entity" is a short number of the source.
     */
    private void checkValidDims(String expression) {
        String[] expressions = expression.split(",");
        // 获取所有的维度短编码
        Tuple<Long, String, Map<String, String>> result = fidmDimService.getShortNumbers(getStringValue("datasrctype"),
                getLongValue("datasrcid"), "");
        Map<String, String> shortNumber2Num = result.p3;
        // 逐一遍历
        for (String exp : expressions) {
            String values[] = VDmExFormula.splitDimAndMemb(exp);
            if (!shortNumber2Num.containsKey(values[0])) {
                throw new KDBizException(String.format(ResManager.loadKDString("无法识别“维度组合”中的维度成员 %s，请确认该维度在体系中 。",
                        "DatasetSingleNewPlugin_30", "fi-bcm-formplugin", new Object[0]), values[0]));
            }
        }
    }

    /**
     * Valid names come from the client state of the groupby combo, which buildOrderbySortby fills
     * with the expression's dimensions. An empty combo skips the check. Each non-empty entry must
     * be a combo item and appear only once. The method returns a message for the first problem
     * instead of throwing; for example, "Entity,Entity" gives the duplicate message.
     */
    private String checkValidDimsForGroupby(String expression) {
        String[] expressions = expression.split(",");
        Set<String> set = new HashSet<>(8);
        Set<String> items = getComboItems("groupby");
        if (items.size() == 0) {
            return "";
        }
        for (String s : expressions) {
            if (StringUtils.isEmpty(s)) {
                continue;
            }
            if (!items.contains(s) || set.contains(s)) {
                if (!items.contains(s)) {
                    return (String.format(ResManager.loadKDString("无法识别“维度组合”中的%1$s 的 %2$s，请确认该维度存在 。",
                            "DatasetSingleNewPlugin_34", "fi-bcm-formplugin", new Object[0]), expression, s));
                }
                if (set.contains(s)) {
                    return (String.format(ResManager.loadKDString("“维度组合”中的%1$s 的 %2$s重复 。",
                            "DatasetSingleNewPlugin_35", "fi-bcm-formplugin", new Object[0]), expression, s));
                }
            }
            if (items.contains(s)) {
                set.add(s);
            }
        }
        return "";
    }


    /**
     * Compares against the groupby value on the page, not a parameter. When group-by has entries,
     * every order-by entry must be one of them, or this throws; group-by "Entity" with order-by
     * "Account" fails. Without group-by, order-by entries are checked like group-by: each must be
     * a groupby combo item and unique, and a message is returned for the first problem.
     */
    private String checkValidDimsForOrderby(String expression) {
        String[] expressions = expression.split(",");
        String[] groupbys = this.getStringValue("groupby").split(",");
        Set<String> set = new HashSet<>(8);
        Set<String> items = getComboItems("groupby");
        if (items.size() == 0) {
            return "";
        }
        //当group by 有值时，即为排序情况的维度组合必须出现在group by 中
        List<String> grouplist = Arrays.stream(groupbys).filter(s1 -> StringUtils.isNotEmpty(s1)).collect(Collectors.toList());
        if (Objects.nonNull(grouplist) && grouplist.size() > 0) {
            for (String g : expressions) {
                if (StringUtils.isEmpty(g)) {
                    continue;
                } else {
                    if (!grouplist.contains(g)) {
                        throw new KDBizException((String.format(ResManager.loadKDString("排序字段%1$s 不在分组字段%2$s中 。",
                                "DatasetSingleNewPlugin_43", "fi-bcm-formplugin", new Object[0]), g, this.getStringValue("groupby"))));
                    }
                    set.add(g);
                }
            }
        } else {
            for (String s : expressions) {
                if (StringUtils.isEmpty(s)) {
                    continue;
                }
                if (!items.contains(s) || set.contains(s)) {
                    if (!items.contains(s)) {
                        return (String.format(ResManager.loadKDString("无法识别“维度组合”中的%1$s 的 %2$s，请确认该维度存在 。",
                                "DatasetSingleNewPlugin_34", "fi-bcm-formplugin", new Object[0]), expression, s));
                    }
                    if (set.contains(s)) {
                        return (String.format(ResManager.loadKDString("“维度组合”中的%1$s 的 %2$s重复 。",
                                "DatasetSingleNewPlugin_35", "fi-bcm-formplugin", new Object[0]), expression, s));
                    }
                }
                if (items.contains(s)) {
                    set.add(s);
                }
            }
        }
        return "";
    }

    /**
     * Reads the control's client metadata state. When it is a map, every String found inside the
     * lists under its "st" entry becomes a value. Any other state gives an empty set, which makes
     * both group/order checks return "".
     */
    private Set<String> getComboItems(String key) {
        Object controlMetaState = this.getClientViewProxy().getControlMetaState(key);
        Object metaState;
        Set<String> valueSet = new HashSet<>();
        if (controlMetaState instanceof Map) {
            metaState = ((Map<?, ?>) controlMetaState).get("st");
            ArrayList<Object> viewStateList = (ArrayList<Object>) metaState;
            for (int i = 0; i < viewStateList.size(); i++) {
                Object comboItem = viewStateList.get(i);
                if (comboItem instanceof List) {
                    Iterator iterator = ((List<?>) comboItem).iterator();
                    while (iterator.hasNext()) {
                        Object comboContent = iterator.next();
                        if (comboContent instanceof String) {
                            valueSet.add((String) comboContent);
                        }
                    }
                }
            }
        }
        return valueSet;
    }

    /**
     * Members inside braces are separated with ';'; a ',' inside braces is rejected with a hint to
     * use ';'.
     */
    private void checkMultiMumber(String expression) {
        List<String> multiMumberList = findMultiMumber(expression);
        if (multiMumberList == null || multiMumberList.isEmpty()) {
            return;
        }
        // 检查多选成员中是否包含英文逗号
        for (String multiMumber : multiMumberList) {
            if (multiMumber == null || multiMumber.isEmpty()) {
                continue;
            }
            if (multiMumber.contains(",")) {
                throw new KDBizException(ResManager.loadKDString("非法字符“,”，您想要使用的是“;”。",
                        "DatasetSingleNewPlugin_36", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Returns the text between each pair of braces without the braces; "{}" gives "", which
     * checkMultiMumber skips.
     */
    private List<String> findMultiMumber(String expression) {
        Matcher matcher = EXPRESSION_CHECK_MULTI_MUMBER_REGEX.matcher(expression);
        List<String> list = new ArrayList<>(8);
        while (matcher.find()) {
            String findStr = matcher.group();
            // 去掉大括号
            list.add(findStr.substring(1, findStr.length() - 1));
        }
        return list;
    }

    /**
     * Goes through the comma-separated items that contain a '.', and rejects a repeated dimension
     * short number after trimming. It records whether the currency dimension uses DC or EC and
     * whether the entity or process dimension uses a brace group. Both together are rejected, for
     * example the currency short number with ".DC" next to the entity short number with
     * ".{E01;E02}".
     */
    private void checkCurrency(String expression) {
        String[] expArray = expression.split(",");
        if (expArray == null || expArray.length <= 0) {
            return;
        }
        boolean isContainDC = false;
        boolean isMultiMumber = false;
        Set<String> shortNumbers = new HashSet<>(32);
        for (String exp : expArray) {
            if (exp == null || exp.isEmpty()) {
                continue;
            }
            if (!exp.contains(".")) {
                continue;
            }
            if (exp.startsWith(".") || exp.endsWith(".")) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("请检查维度成员 %s。",
                        "DatasetSingleNewPlugin_37", "fi-bcm-formplugin", new Object[0]), exp));
            }
            String shortNumber = exp.substring(0, exp.indexOf('.')).trim();
            if (shortNumbers.contains(shortNumber)) {
                throw new KDBizException(String.format(ResManager.loadKDString("重复维度 %s。",
                        "DatasetSingleNewPlugin_39", "fi-bcm-formplugin", new Object[0]), shortNumber));
            }
            shortNumbers.add(shortNumber);
            // The member part is everything after the first '.', trimmed.
            String DimMumberStr = exp.substring(exp.indexOf('.') + 1).trim();
            boolean isCurrency = SysDimensionEnum.Currency.getShortnumber().equalsIgnoreCase(shortNumber);
            boolean isEntity = SysDimensionEnum.Entity.getShortnumber().equalsIgnoreCase(shortNumber);
            boolean isProcess = SysDimensionEnum.Process.getShortnumber().equalsIgnoreCase(shortNumber);
            // 成员里面有多个
            if (DimMumberStr.startsWith("{") && DimMumberStr.endsWith("}")) {
                // "{DC;EC}" splits into ["DC","EC"]. "{;}" gives an empty array and "{}" gives one
                // blank part; both are rejected as malformed members.
                String[] currencyArray = DimMumberStr.substring(1, DimMumberStr.length() - 1).split(";");
                if (currencyArray == null || currencyArray.length <= 0) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("请检查维度成员 %s。",
                            "DatasetSingleNewPlugin_37", "fi-bcm-formplugin", new Object[0]), exp));
                }
                for (String currency : currencyArray) {
                    if (currency == null || currency.trim().isEmpty()) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("请检查维度成员 %s。",
                                "DatasetSingleNewPlugin_37", "fi-bcm-formplugin", new Object[0]), exp));
                    }
                    currency = currency.trim();
                    if (isCurrency && ("DC".equalsIgnoreCase(currency) || "EC".equalsIgnoreCase(currency))) {
                        isContainDC = true;
                    }
                    // Any brace group on the entity or process dimension is flagged, even one with
                    // a single member such as "{E01}".
                    if (isEntity || isProcess) {
                        isMultiMumber = true;
                    }
                }
            } else {
                // 成员里面只有一个
                String currency = DimMumberStr.trim();
                if (isCurrency && ("DC".equalsIgnoreCase(currency) || "EC".equalsIgnoreCase(currency))) {
                    isContainDC = true;
                }
            }
        }
        // 判断是否有问题
        if (isContainDC && isMultiMumber) {
            throw new KDBizException(ResManager.loadKDString("币别维度使用了成员 DC 或 EC, "+
                            "则组织维度或过程维度不能使用多个成员。",
                            "DatasetSingleNewPlugin_38", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Runs inside TX.required. It saves the header (number, name, current user as modifier,
     * current time), the permission class and then the detail row. It deletes all
     * fidm_dataset_variable rows of the dataset and calls addDatasetVar with the scope stored on
     * the header. Any exception marks the transaction for rollback and is rethrown as
     * KDBizException with the same message. When either record is not found, nothing is written.
     */
    private void editDataset(DatasetDto dto) {
        String id = (String) this.getFormCustomParam("dataset_id");
        try (TXHandle tx = TX.required()) {
            try {
                DynamicObject dataSet = BusinessDataServiceHelper.loadSingle(id, "fidm_dataset",
                        "id,scope,name,number,modifier,modifytime");
                QFilter qFilter = new QFilter("dataset", "=", Long.valueOf(id));
                DynamicObject entry = BusinessDataServiceHelper.loadSingle("fidm_dataset_single",
                        "dataset,datasrctype,datasrcid,extendsmodelid,extendsmodelnumber"
                                + ",expression,value,defvalue,groupby,orderby,asc,top", qFilter.toArray());
                if (dataSet != null && entry != null) {
                    dataSet.set("number", dto.getNumber());
                    dataSet.set("name", dto.getName());
                    // The user id from the request context is a string and is parsed to long for
                    // the modifier reference.
                    dataSet.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
                    dataSet.set("modifytime", TimeServiceHelper.now());
                    SaveServiceHelper.save(new DynamicObject[]{dataSet});
                    PermClassEntityHelper.savePermClass(this.getModel(), "fidm_dataset",
                            dataSet.getLong("id"), getDMModelId(), OperationStatus.EDIT, FIDMMODEL);

                    entry.set("datasrctype", dto.getDataSrcType());
                    entry.set("datasrcid", dto.getDataSrcId());
                    entry.set("extendsmodelid", dto.getExtendsModelId());
                    // Without a valid extension model id, the stored extension number is cleared
                    // to "".
                    if (LongUtil.isvalidLong(dto.getExtendsModelId())) {
                        entry.set("extendsmodelnumber", dto.getExtendsModelNumber());
                    } else {
                        entry.set("extendsmodelnumber", "");
                    }
                    entry.set("expression", dto.getExpression());
                    entry.set("value", dto.getValue());
                    // Type "1" writes only the default value. Type "2" writes grouping, ordering,
                    // top and sort direction, with empty entries removed from the comma lists, so
                    // ",A,,B" is stored as "A,B".
                    if ("1".equals(dto.getType())) {
                        entry.set(ctl_defvalue, dto.getDefValue());
                    } else {
                        entry.set(ctl_groupby, formatMultiSelectStr(dto.getGroupBy()));
                        entry.set(ctl_orderby, formatMultiSelectStr(dto.getOrderBy()));
                        entry.set(ctl_top, dto.getTop());
                        entry.set(ctl_asc, dto.getAsc());
                    }
                    SaveServiceHelper.save(new DynamicObject[]{entry});

                    // The old variable rows are removed before addDatasetVar is called, so
                    // repeated saves do not keep rows from earlier versions of the expression.
                    DeleteServiceHelper.delete("fidm_dataset_variable",
                            new QFBuilder("dataset", "=", Long.valueOf(id)).toArray());

                    dto.setScope(dataSet.getString("scope"));
                    DatasetServiceHelper.addDatasetVar(dto, Long.parseLong(id));
                }
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        this.getPageCache().put(PROPERTY_CHANGED, "");

        IDataModel dataModel = this.getModel();

        String propertyName = e.getProperty().getName();
        // A new source type rebuilds the source list, caption and extension controls, and
        // refreshes guide visibility; an empty type is ignored.
        if ("datasrctype".equals(propertyName)) {
            String dataSrcType = (String) dataModel.getValue("datasrctype");
            if (StringUtils.isEmpty(dataSrcType)) {
                return;
            }
            setDataSrcIdComboEdit(dataSrcType);
            showGuide();
        } else if (ctl_expression.equals(propertyName) ||
                        ctl_value.equals(propertyName) ||
                        ctl_defvalue.equals(propertyName) ||
                        ctl_groupby.equals(propertyName) ||
                        ctl_orderby.equals(propertyName) ||
                        ctl_top.equals(propertyName)) {
            // A cleared default value is reset to the code "3". That write fires propertyChanged
            // again with a non-empty value.
            if (ctl_defvalue.equals(propertyName)){
                Object newValue =  e.getChangeSet()[0].getNewValue();
                if (newValue == null || newValue.toString().isEmpty() ){
                    dataModel.setValue(ctl_defvalue,"3");
                }
            }
            // When the field equals its part of the parsed details, the details were the source of
            // the change, so they are not rebuilt.
            if (checktheSame(propertyName)) {
                return;
            }
            buildOrderbySortby();
            buildDetails();
        } else if ("details".equals(propertyName)) {

            if (checktheSame(propertyName)) {
                return;
            }

            // findExpression returns null when the details text cannot be parsed, and such an edit
            // is ignored.
            List<String> list = findExpression();
            if (list == null) {
                return;
            }
            String type = (String) this.getFormCustomParam("type");
            // Type "1" details parse into expression, measure and default-value name at indexes 0
            // to 2. Type "2" details parse into expression, measure, group, order and top at
            // indexes 0 to 4. Each part is written back into its field.
            if ("1".equals(type)) {
                dataModel.setValue(ctl_expression, list.get(0));
                if (isShowExtends()) { // 拓展列隐藏时，'度量值'保持不变
                    dataModel.setValue(ctl_value, trimExtSelectNumbers(list.get(1)));
                }
                // The details show the default value by name, and getDefValueByName maps it back
                // to the stored code.
                dataModel.setValue(ctl_defvalue, DatasetDto.getDefValueByName(list.get(2)));
            } else {
                dataModel.setValue(ctl_expression, list.get(0));
                if (isShowExtends()) { // 拓展列隐藏时，'度量值'保持不变
                    dataModel.setValue(ctl_value, trimExtSelectNumbers(list.get(1)));
                }
                dataModel.setValue(ctl_groupby, list.get(2));
                dataModel.setValue(ctl_orderby, list.get(3));
                dataModel.setValue(ctl_top, list.get(4));
                // Here group/order problems only show as an error notification so the edit is
                // kept, although the order-by check can still throw.
                String msg = (checkValidDimsForGroupby(list.get(2)) + checkValidDimsForOrderby(list.get(3)));   // 分组、排序字段须为维度组合中的维度
                if (StringUtils.isNotEmpty(msg)) {
                    this.getView().showErrorNotification(msg);
                }
            }
            buildOrderbySortby();
        } else if ("showdetails".equals(propertyName)) {
            showDetails();
        } else if ("extends".equals(propertyName)) { // 拓展列
            setExtendsModelIdVisible();
        } else if ("datasrcid".equals(propertyName)) {
            String dataSrcType = (String) dataModel.getValue("datasrctype");
            if (StringUtils.isEmpty(dataSrcType)) {
                return;
            }
            if ("1".equals(dataSrcType) ||
                    "3".equals(dataSrcType)) {
                getModel().setValue("extendsmodelid", 0);
                setExtendsModelIdVisible();
                showGuide();
            }
        } else if ("extendsmodelid".equals(propertyName)) {
            // An empty or zero id calls buildExtSelect(0), which returns at once and leaves the
            // measure combo as it was. A real id clears the measure before the combo is loaded
            // with that model's fields.
            Object newValue =  e.getChangeSet()[0].getNewValue();
            if (newValue == null || newValue.toString().isEmpty() ){
                buildExtSelect(0);
                return;
            }

           long extendsModelId = Long.parseLong(newValue.toString());

            if (extendsModelId == 0) {
                buildExtSelect(0);
                return;
            }
            getModel().setValue(ctl_value, "");
            buildExtSelect(extendsModelId);
        }

    }

    /**
     * Builds the details text from the current fields for this dataset type. The resulting details
     * change re-enters propertyChanged, where checktheSame compares the parsed text with the
     * fields.
     */
    private void buildDetails() {
        DatasetDto dto = new DatasetDto();
        dto.setExpression(getStringValue("expression"));
        dto.setValue(getStringValue("value"));
        dto.setDefValue(getStringValue(ctl_defvalue));
        dto.setGroupBy(getStringValue(ctl_groupby));
        dto.setOrderBy(getStringValue(ctl_orderby));
        dto.setTop(getIntValue(ctl_top));
        getModel().setValue("details", dto.buildDetails((String) this.getFormCustomParam("type")));
    }

    /**
     * For "details", compares every parsed part with its field according to the type. For a single
     * field, compares only the part at that field's index. Default value and group-by share index
     * 2 because they belong to different type layouts, and the default value is compared by its
     * name form. Returns false when the details cannot be parsed.
     */
    private boolean checktheSame(String key) {
        String currentValue = getStringValue(key);
        List<String> list = findExpression();
        if (list == null) {
            return false;
        }
        String type = (String) this.getFormCustomParam("type");
        int index =0;
        if ("details".equals(key)){
            if ("1".equals(type)) {
                if (Objects.equals(list.get(0), getStringValue(ctl_expression))
                        && Objects.equals(list.get(1), getStringValue(ctl_value))
                        && Objects.equals(list.get(2), DatasetDto.getDefValueName(getStringValue(ctl_defvalue)))) {
                    return true;
                }
            } else {
              if (Objects.equals(list.get(0), getStringValue(ctl_expression))
                      && Objects.equals(list.get(1), getStringValue(ctl_value))
                      && Objects.equals(list.get(2), getStringValue(ctl_groupby))
                      && Objects.equals(list.get(3), getStringValue(ctl_orderby))
                      && Objects.equals(list.get(4), getStringValue(ctl_top))){
                  return true;
              }
            }
            return false;
        }
        switch (key){
            case ctl_expression : index=0;break;
            case ctl_value : index=1;break;
            case ctl_defvalue : index=2; currentValue = DatasetDto.getDefValueName(currentValue); break;
            case ctl_groupby : index=2;break;
            case ctl_orderby : index=3;break;
            case ctl_top : index=4;break;
        }
        if (Objects.equals(currentValue, list.get(index))) {
            return true;
        }
        return false;
    }


    /**
     * With the extension option on, shows the model combo and reloads its choices. With it off,
     * resets the model id to 0 and hides the combo. In both cases setValue then resets the measure
     * field to match.
     */
    private void setExtendsModelIdVisible() {
        ComboEdit comboEdit = this.getControl("extendsmodelid");
        if (isShowExtends()) {
            comboEdit.setVisible("", true);
            setExtendsComboEdit();
        } else {
            getModel().setValue("extendsmodelid", 0);
            comboEdit.setVisible("", false);

        }
        setValue();
    }

    /**
     * Group-by choices come from the expression's dimensions. Order-by choices are the group-by
     * entries when there are any, otherwise the same dimensions. Group-by is rebuilt first because
     * the order-by call reads the group-by value only after it has been cleaned.
     */
    private void buildOrderbySortby() {
        List<String> dims = getExpressionDimList();
        setGroupComboEdit(dims, getStringValue(ctl_groupby), ctl_groupby);
        setOrderComboEdit(dims, getStringValue(ctl_orderby), getStringValue(ctl_groupby), ctl_orderby);
    }

    /**
     * Replaces variables first, so an unknown $var$ throws here as well. It then keeps the
     * dimension part of each comma-separated item that contains a '.'.
     * "Entity.E01,Account.{A1;A2}" gives [Entity, Account], and repeated dimensions are kept.
     */
    private List<String> getExpressionDimList() {
        String originExp = getStringValue("expression");
        Long modelId = getDMModelId();
        String exp = getReplacedVar(originExp, modelId);
        String[] array = exp.split(",");
        String[] pairs;
        if (array != null && array.length > 0) {
            List<String> list = new ArrayList<>(8);
            for (String ele : array) {
                if (ele.contains(".")) {
                    pairs = VDmFormula.splitDimAndMemb(ele);
                    list.add(pairs[0]);
                }
            }
            return list;
        }
        return new ArrayList<>(8);
    }

    /**
     * Returns the formula unchanged when it is empty or the model id is not valid. Otherwise it
     * loads the model's dataset variables and replaces each $name$ placeholder with its stored
     * value. With a variable FY stored as Y1, "Year.$FY$" becomes "Year.Y1". A placeholder whose
     * name is not stored throws.
     */
    public String getReplacedVar(String formula, Long fidmmodelId) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(formula) || !LongUtil.isvalidLong(fidmmodelId)) {
            return formula;
        }
        // Placeholder is a '$', then letters, digits or underscores, then a closing '$'; the
        // pattern is compiled on each call.
        final Pattern VARIABLE_REGEX = Pattern.compile("\\$[a-zA-Z0-9_]+\\$");
        Map<String, Object> dsVars = new kd.fi.bcm.business.disclosure.DatasetServiceHelper()
                .queryDatasetsVariable(fidmmodelId);

        String originNumber, replacedString, varNumber;
        Matcher m = VARIABLE_REGEX.matcher(formula);
        String originFormula = formula;
        String replacedFormula = originFormula;
        while (m.find()) {
            originNumber = formula.substring(m.start(), m.end());
            replacedString = originNumber;
            // The variable name is the placeholder without its two '$' signs, which is the key
            // looked up in dsVars.
            varNumber = formula.substring(m.start() + 1, m.end() - 1);
            if (!dsVars.containsKey(varNumber)) {
                throw new KDBizException(String.format(ResManager.loadKDString("无法识别“维度组合”中的变量 %s，请确认该变量存在 。",
                        "DatasetSingleNewPlugin_31", "fi-bcm-formplugin", new Object[0]), replacedString));
            }
            // String.replace swaps every occurrence at once. A placeholder repeated later in the
            // formula is therefore already replaced when its own match comes up. A variable with no
            // stored value stays as written.
            if (dsVars.get(varNumber) != null) {
                replacedFormula = replacedFormula.replace(replacedString, dsVars.get(varNumber).toString());
            }
        }
        return replacedFormula;
    }


    /**
     * A null "extends" value counts as off.
     */
    private boolean isShowExtends() {
        Boolean showExtends = (Boolean) this.getModel().getValue("extends");
        return Boolean.TRUE.equals(showExtends);
    }

    /**
     * With the extension option on, the measure becomes an editable multi-select that is cleared
     * and filled with the selected model's fields; a blank model id gives 0, so the combo is left
     * as it was. With it off, FMONEY is the single item, and it is selected and locked.
     */
    private void setValue() {
        if (isShowExtends()) {
            String s = this.getStringValue("extendsmodelid");
            long extendsModelId = s == null || s.isEmpty() ? 0 : Long.parseLong(s);
            buildExtSelect(extendsModelId);
            getView().setEnable(true, "value");
            getModel().setValue(ctl_value, "");
        } else {
            MulComboEdit comboEdit = this.getControl(ctl_value);
            List<ComboItem> items = new ArrayList<>(4);
            items.add(new ComboItem(new LocaleString(MONEY), MONEY));
            comboEdit.setComboItems(items);
            getModel().setValue(ctl_value, MONEY);
            getView().setEnable(false, "value");
        }
    }

    /**
     * Does nothing for an invalid model id. Otherwise each extension field becomes a combo item
     * labelled "number name" whose value is the number, and the set of numbers is cached for
     * trimExtSelectNumbers. The cache is written only when at least one field comes back.
     */
    private void buildExtSelect(long extendsModelId) {
        if (!LongUtil.isvalidLong(extendsModelId)) {
            return;
        }
        long dataSrcId = this.getLongValue("datasrcid");
        String dataSrcType = this.getStringValue("datasrctype");

        MulComboEdit comboEdit = this.getControl(ctl_value);
        List<ComboItem> items = new ArrayList<>(16);

        Map<String, String> extSelects = fidmDimService.getExtendsFields(dataSrcType, dataSrcId, extendsModelId, "");
        if (extSelects != null && !extSelects.isEmpty()) {
            Set<String> extSelectNums = new HashSet<>(extSelects.size());
            for (Map.Entry<String, String> ext : extSelects.entrySet()) {
                items.add(new ComboItem(new LocaleString(ext.getKey() + " " + ext.getValue()), ext.getKey()));
                extSelectNums.add(ext.getKey());
            }
            this.getPageCache().put(EXTENDS_SELECT_NUMBERS_CACHE, toByteSerialized(extSelectNums));
        }
        comboEdit.setComboItems(items);
    }

    /**
     * Keeps only trimmed measure entries found in the cached extension numbers, without repeats
     * and in input order. With {F1,F2} cached, "F1, F2,F1,X" gives "F1,F2". FMONEY passes
     * unchanged, and a missing or empty cache gives "".
     */
    private String trimExtSelectNumbers(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "";
        }
        if (MONEY.equals(value)) { // 未启用拓展时的度量值
            return value;
        }
        String[] array = value.split(",");
        if (array != null && array.length > 0) {
            String cache = this.getPageCache().get(EXTENDS_SELECT_NUMBERS_CACHE);
            if (cache != null && !cache.isEmpty()) {
                Set<String> extSelectNums = (Set<String>) deSerializedBytes(cache);
                if (extSelectNums == null || extSelectNums.isEmpty()) {
                    return "";
                }
                List<String> list = new ArrayList<>(8);
                for (String ele : array) {
                    ele = ele.trim();
                    if (extSelectNums.contains(ele)) {
                        if (!list.contains(ele)) {
                            list.add(ele);
                        }
                    }
                }
                return list.isEmpty() ? "" : String.join(",", list);
            }
        }
        return "";
    }


    private boolean updateRequired() {
        List<String> list = findExpression();
        String type = (String) this.getFormCustomParam("type");
        if ("1".equals(type)) {
            if (list.size() != 3) {
                return false;
            }
        } else {
            if (list.size() != 5) {
                return false;
            }
        }
        if ("1".equals(type)) {
            String expression = getStringValue(ctl_expression);
            String value = getStringValue(ctl_value);
            String defvalue = DatasetDto.getDefValueName(getStringValue(ctl_defvalue));
            if (expression == null || value == null || defvalue == null) {
                return false;
            }
            if (expression.equals(list.get(0)) && value.equals(list.get(1)) && defvalue.equals(list.get(2))) {
                return false;
            }
        } else {
            String expression = getStringValue(ctl_expression);
            String value = getStringValue(ctl_value);
            String groupBy = getStringValue(ctl_groupby);
            String orderBy = getStringValue(ctl_orderby);
            String top = getStringValue(ctl_top);
            if (expression == null || value == null || groupBy == null || orderBy == null || top == null) {
                return false;
            }
            if (expression.equals(list.get(0)) && value.equals(list.get(1))
                    && groupBy.equals(list.get(2)) && orderBy.equals(list.get(3)) && top.equals(list.get(4))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parses the details text with DatasetServiceHelper.findExpressionRegex; callers treat a null
     * result as unparsable text.
     */
    private List<String> findExpression() {
        String details = getStringValue("details");
        return DatasetServiceHelper.findExpressionRegex(details);
    }

    /**
     * Shows the extension checkbox, sets the source caption and loads the source list for the
     * given type. Type "2" also forces the extension option off and hides both extension controls.
     * Any other type skips the switch. Every non-empty type ends by refreshing the extension
     * controls.
     */
    private void setDataSrcIdComboEdit(String dataSrcType) {
        if (StringUtils.isEmpty(dataSrcType)) {
            return;
        }
        FieldEdit fieldEdit = this.getControl("extends");
        ComboEdit extendsModelIdComboEdit = this.getControl("extendsmodelid");
        ComboEdit dataSrcIdComboEdit = this.getControl("datasrcid");

        switch (dataSrcType) {
            case "1":
                fieldEdit.setVisible("", true);
                dataSrcIdComboEdit.setCaption(new LocaleString(ResManager.loadKDString(
                        "合并体系",
                        "DatasetSingleNewPlugin_11", "fi-bcm-formplugin", new Object[0])));
                setModelComboEdit();
                break;
            case "2":
                this.getModel().setValue("extends", false);
                fieldEdit.setVisible("", false);
                extendsModelIdComboEdit.setVisible("", false);
                dataSrcIdComboEdit.setCaption(new LocaleString(ResManager.loadKDString(
                        "集成方案",
                        "DatasetSingleNewPlugin_12", "fi-bcm-formplugin", new Object[0])));
                setSchemeComboEdit();
                break;
            case "3":
                fieldEdit.setVisible("", true);
                extendsModelIdComboEdit.setVisible("", true);
                dataSrcIdComboEdit.setCaption(new LocaleString(ResManager.loadKDString(
                        "集成数据源",
                        "DatasetSingleNewPlugin_13", "fi-bcm-formplugin", new Object[0])));
                setNGModelComboEdit();
                break;
        }

        setExtendsModelIdVisible();
    }

    /**
     * Lists every bcm_model row labelled "shownumber name". For a new record, the bcm model linked
     * to the current disclosure model is preselected.
     */
    private void setModelComboEdit() {
        DynamicObjectCollection array = QueryServiceHelper.query("bcm_model",
                "id,name,number,shownumber", new QFilter[]{});
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status != null && status.equals(OperationStatus.ADDNEW)) {
            buildComboEdit(array, "datasrcid", getRealModelId() + "",true);
        } else {
            buildComboEdit(array, "datasrcid", null,true);
        }
    }

    /**
     * Integration schemes are labelled by name only.
     */
    private void setSchemeComboEdit() {
        DynamicObjectCollection array = QueryServiceHelper.query("bcm_isscheme",
                "id,name,number", new QFilter[]{});
        buildComboEdit(array, "datasrcid", null,false);
    }

    /**
     * Integration models are ordered by number, and each row's name is replaced with its
     * connecttag before it is used as the combo label.
     */
    private void setNGModelComboEdit() {
        DynamicObjectCollection array = QueryServiceHelper.query("bcm_isngmodel",
                "id,name,number,connecttag", new QFilter[]{},"number");

        if(array != null && array.size() > 0 ){
            for (DynamicObject dyn: array) {
                dyn.set("name",dyn.getString("connecttag"));
            }
        }
        buildComboEdit(array, "datasrcid", null,false);
    }

    /**
     * Without a selected source (id 0) the model combo is left untouched. Otherwise the source's
     * extension models are cached by id and listed.
     */
    private void setExtendsComboEdit() {
        Long modelId = this.getLongValue("datasrcid");
        if (modelId == 0) {
            return;
        }
        String dataSrcType = (String) this.getValue("datasrctype");
        List<Tuple<String, String, String>> data = fidmDimService.getExtendsModel(dataSrcType, modelId);
        this.cacheExtmodel(data);
        buildComboEditForTuple(data, "extendsmodelid");
    }

    /**
     * Maps model id (p3, also the combo item value) to model number (p1), so
     * buildDatasetDtoFromPage can turn the selected id into the number that is stored.
     */
    private void cacheExtmodel(List<Tuple<String, String, String>> data) {
        Map<String, String> id2number = new HashMap<>(data.size());
        for (Tuple<String, String, String> one : data) {
            id2number.put(one.p3, one.p1);
        }
        this.getPageCache().put("extmodel", SerializationUtils.serializeToBase64(id2number));
    }

    /**
     * Rebuilds the items from the dimensions, then rewrites the current value without blank
     * entries, so "A,,B" becomes "A,B".
     */
    private void setGroupComboEdit(List<String> dims, String value, String key) {
        buildComboEdit(dims, key);
        if (StringUtils.isEmpty(value)){
            return;
        }
        String[] all =value.split(",");
        String newvalue = Arrays.stream(all).filter(s ->  StringUtils.isNotEmpty(s)&& StringUtils.isNotEmpty(s.trim()) ).collect(Collectors.joining(","));
        this.getModel().setValue(key, newvalue);
    }

    /**
     * Items are the non-blank group-by entries when there are any, otherwise the dimensions. The
     * current value keeps only entries among those items, so with group-by "A" an order-by of
     * "A,B" becomes "A".
     */
    private void setOrderComboEdit(List<String> dims, String value, String groupby, String key) {
        log.debug("groupby" + this.getStringValue(ctl_groupby));
        if (StringUtils.isEmpty(groupby)  ||
                Arrays.stream(groupby.split(",")).allMatch(s -> StringUtils.isEmpty(s) ||
                        StringUtils.isEmpty(s.trim()))) {
            buildComboEdit(dims, key);
        } else {
            String[] scope = groupby.split(",");
            log.debug("scope" + scope);
            dims = Arrays.stream(scope).filter(s ->  StringUtils.isNotEmpty(s)&& StringUtils.isNotEmpty(s.trim())).collect(Collectors.toList());
            buildComboEdit(dims, key);
        }
        if (StringUtils.isEmpty(value)) {
            return;
        }
        String[] all = value.split(",");
        List<String> finalDims = dims;
        String newvalue = Arrays.stream(all).filter(s ->  StringUtils.isNotEmpty(s)&& finalDims.contains(s) && StringUtils.isNotEmpty(s.trim()) ).collect(Collectors.joining(","));
        this.getModel().setValue(key, newvalue);
    }

    private void buildComboEdit(Map<String, String> data, String key) {
        ComboEdit comboEdit = this.getControl(key);
        List<ComboItem> items = new ArrayList<>(16);
        if (data != null && data.size() > 0) {
            for (Map.Entry<String,String> s : data.entrySet()) {
                items.add(new ComboItem(new LocaleString(s.getKey()), s.getValue()));
            }
            comboEdit.setComboItems(items);
        } else {
            comboEdit.setComboItems(items);
        }
    }
    /**
     * Each tuple becomes an item labelled "p1 p2" with p3 as its value; an empty or null list
     * clears the items.
     */
    private void buildComboEditForTuple(List<Tuple<String, String, String>> data, String key) {
        ComboEdit comboEdit = this.getControl(key);
        List<ComboItem> items = new ArrayList<>(16);
        if (data != null && data.size() > 0) {
            for (Tuple<String, String, String> s : data) {
                items.add(new ComboItem(new LocaleString(s.p1 + " " + s.p2), s.p3));
            }
            comboEdit.setComboItems(items);
        } else {
            comboEdit.setComboItems(items);
        }
    }

    /**
     * Each dimension is both label and value; an empty or null list clears the items.
     */
    private void buildComboEdit(List<String> dims, String key) {
        ComboEdit comboEdit = this.getControl(key);
        List<ComboItem> items = new ArrayList<>(16);
        if (dims != null && dims.size() > 0) {
            for (String dim : dims) {
                items.add(new ComboItem(new LocaleString(dim), dim));
            }
            comboEdit.setComboItems(items);
        } else {
            comboEdit.setComboItems(items);
        }
    }

    /**
     * Fills the items, labelled "shownumber name" or by name alone. Without a cached DTO (a new
     * record), datasrcid gets the given id or the first row. With a cached DTO, its stored id wins
     * when it is among the rows, then the given id, then the first row for datasrcid. For example,
     * a stored source 42 present in the rows is selected even when another id is passed. An empty
     * array clears the items and leaves the value.
     */
    private void buildComboEdit(DynamicObjectCollection array, String key, String id, boolean isShowNumberAndName) {
        ComboEdit comboEdit = this.getControl(key);
        List<ComboItem> items = new ArrayList<>(16);
        if (array != null && array.size() > 0) {
            for (DynamicObject dyn : array) {
                if(isShowNumberAndName){
                    items.add(new ComboItem(new LocaleString(dyn.getString("shownumber") +" "+dyn.getString("name") ), dyn.getString("id")));
                }else{
                    items.add(new ComboItem(new LocaleString(dyn.getString("name")), dyn.getString("id")));
                }

            }
            comboEdit.setComboItems(items);
            String datasetDto = this.getPageCache().get("datasetDto");

            if (StringUtils.isBlank(datasetDto)) {
                if ("datasrcid".equals(key)) {
                    if (id == null || id.isEmpty()) {
                        getModel().setValue(key, array.get(0).getString("id"));
                    } else {
                        getModel().setValue(key, id);
                    }
                }
                return;
            }

            DatasetDto dto = SerializationUtils.fromJsonString(datasetDto, DatasetDto.class);
            for (DynamicObject arr : array) {
                if ("datasrcid".equals(key) && dto.getDataSrcId() != null && dto.getDataSrcId().equals(arr.getLong("id"))) {
                    id = dto.getDataSrcId() + "";
                } else if ("extendsmodelid".equals(key) && dto.getExtendsModelId() != null && dto.getExtendsModelId().equals(arr.getLong("id"))) {
                    id = dto.getExtendsModelId() + "";
                }
            }

            if (StringUtils.isNotEmpty(id)) {
                getModel().setValue(key, id);
            } else if ("datasrcid".equals(key)) {
                getModel().setValue(key, array.get(0).getString("id"));
            }
        } else {
            comboEdit.setComboItems(items);
        }
    }

    /**
     * Null becomes "" and any other value is trimmed, so callers can split and compare without
     * null checks.
     */
    private String getStringValue(String id) {
        Object value = this.getModel().getValue(id);
        return value == null ? "" : value.toString().trim();
    }

    private ILocaleString getLocaleString(String id) {
        return (ILocaleString) this.getModel().getValue(id);
    }

    /**
     * Blank gives 0; a non-numeric value throws NumberFormatException from Long.valueOf.
     */
    private Long getLongValue(String id) {
        return this.getStringValue(id).isEmpty() ? 0L : Long.valueOf(this.getStringValue(id));
    }

    /**
     * Blank gives 0; a non-numeric value throws NumberFormatException from Integer.valueOf.
     */
    private Integer getIntValue(String id) {
        return this.getStringValue(id).isEmpty() ? 0 : Integer.valueOf(this.getStringValue(id));
    }

    /**
     * Reads the bcm model id linked to the current fidm model once, then serves it from the page
     * cache on later calls.
     */
    private long getRealModelId() {
        String realModelId = this.getPageCache().get(REAL_MODEL_ID);
        if (StringUtils.isEmpty(realModelId)) {
            QFilter filter = new QFilter("id", "=", getDMModelId());
            DynamicObject fidmModel = QueryServiceHelper.queryOne("fidm_model", "model", filter.toArray());
            realModelId = fidmModel.getLong("model") + "";
            this.getPageCache().put(REAL_MODEL_ID, realModelId);
        }
        return realModelId == null || realModelId.isEmpty() ? 0 : Long.parseLong(realModelId);
    }

    private void checkNotBlank(String s, String msg) {
        if (StringUtils.isBlank(s)) {
            throw new KDBizException(msg);
        }
    }

    /**
     * Drops empty entries of a comma list, so ",A,,B" gives "A,B" and an empty input gives "".
     */
    private String formatMultiSelectStr(String by) {
        if (StringUtils.isEmpty(by)) {
            return "";
        }
        List<String> list = new ArrayList<>(8);
        String[] a = by.split(",");
        for (String one : a) {
            if (StringUtils.isNotEmpty(one)) {
                list.add(one);
            }
        }
        return String.join(",", list);
    }

    /**
     * The answer is handled in confirmCallBack under DATASET_PREVIEW_CONFIRM.
     */
    private void showConfirmOnPreview() {
        this.getView().showConfirm(
                ResManager.loadKDString("数据已修改，是否保存并跳转至预览页面？",
                        "DatasetSingleNewPlugin_40", "fi-bcm-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DATASET_PREVIEW_CONFIRM, this));
    }

    /**
     * Preview needs a saved dataset, so it returns when there is no dataset_id yet or the form is
     * still in ADDNEW status.
     */
    private void openPreviewPage() {
        String id = (String) this.getFormCustomParam("dataset_id");
        if (id == null)
            return;
        FormShowParameter fsp = this.getView().getFormShowParameter();
        if (fsp.getStatus() != null && fsp.getStatus().equals(OperationStatus.ADDNEW))
            return;
        DatasetServiceHelper.openPreviewPage(this, getDMModelId(), Long.parseLong(id));
    }

    /**
     * Both variants open the guide as a modal form whose close is handled in closedCallBack. In
     * edit mode the guide also receives the current expression, the dataset id and the other field
     * values.
     */
    private void openGuidePage() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status != null && status.equals(OperationStatus.EDIT)) {
            openGuidePageOnEdit();
        } else {
            openGuidePageOnAdd();
        }
    }

    private void openGuidePageOnEdit() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("fidm_ds_guide");
        fsp.setStatus(OperationStatus.EDIT);
        fsp.setParentPageId(this.getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, DATASET_GUIDE_CLOSE));
        fsp.setCustomParam("modelId", getLongValue("datasrcid"));
        fsp.setCustomParam("datasrctype", getStringValue("datasrctype"));
        fsp.setCustomParam("expression", getStringValue("expression"));
        fsp.setCustomParam("datasetId", this.getFormCustomParam("dataset_id"));
        String type = (String) this.getFormCustomParam("type");
        fsp.setCustomParam("type", type);
        fsp.setCustomParam("data", collectData4Guide());
        this.getView().showForm(fsp);
    }

    /**
     * Trimmed current values of the six fields the guide form reads, keyed by field name.
     */
    private Map<String,String> collectData4Guide() {
        Map<String,String> params = new HashMap<>(8);
        params.put("defvalue", this.getStringValue("defvalue"));
        params.put("groupby", this.getStringValue("groupby"));
        params.put("orderby", this.getStringValue("orderby"));
        params.put("top", this.getStringValue("top"));
        params.put("asc", this.getStringValue("asc"));
        params.put("expression", this.getStringValue("expression"));
        return params;
    }

    private void openGuidePageOnAdd() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("fidm_ds_guide");
        fsp.setStatus(OperationStatus.ADDNEW);
        fsp.setParentPageId(this.getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, DATASET_GUIDE_CLOSE));
        fsp.setCustomParam("modelId", getLongValue("datasrcid"));
        fsp.setCustomParam("datasrctype", getStringValue("datasrctype"));
        String type = (String) this.getFormCustomParam("type");
        fsp.setCustomParam("type", type);
        this.getView().showForm(fsp);
    }

    /**
     * Groups the guide rows by dimension short number, skipping rows without a dimension or
     * member; HashMultimap drops repeated members. A dimension with one member becomes "Dim.M",
     * and one with several becomes "Dim.{M1;M2}". The pieces are joined with ','. Rows (E,E01),
     * (E,E02) and (C,DC) give "E.{E01;E02}" and "C.DC" in hash order, and no usable rows give "".
     */
    private String getDimExpression(DynamicObjectCollection doc) {
        HashMultimap<String, String> dim2MembMap = HashMultimap.create();
        doc.forEach(s -> {
            if (StringUtils.isNotEmpty(s.getString("dimshortnumber")) &&
                    StringUtils.isNotEmpty(s.getString("membernumber"))) {
                dim2MembMap.put(s.getString("dimshortnumber"), s.getString("membernumber"));
            }
        });

        Map<String, Collection<String>> dim2members = dim2MembMap.asMap();
        List<String> result = new ArrayList<>(dim2members.size());
        dim2members.forEach((key, value) -> {
            StringBuilder sb = new StringBuilder();
            sb.append(key);
            sb.append(".");
            if (value.size() == 1) {
                result.add(sb.append(String.join("", value)).toString());
            } else if (value.size() > 1) {
                sb.append("{");
                sb.append(String.join(";", value));
                sb.append("}");
                result.add(sb.toString());
            }
        });

        return String.join(",", result);
    }
}
