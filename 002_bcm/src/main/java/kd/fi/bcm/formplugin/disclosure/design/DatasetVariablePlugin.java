/*
 * Builds a sub-page whose inputs are generated from a dataset's variables and reports every edit
 * back to the report design page. Entity-type creation registers one unsaved property per
 * variable, named by its number. Creating new data draws a matching field panel, caches the
 * variable definitions in the page cache as JSON keyed by number, and fills in starting values.
 * Control lookup, F7 filtering and value collection all read that cache, so they see no variables
 * until it has been written. Closing the page removes it.
 */
package kd.fi.bcm.formplugin.disclosure.design;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetServiceHelper;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 数据集变量子页面插件
 */
public class DatasetVariablePlugin extends AbstractBaseDMFormPlugin implements SubPage {
    /**
     * Key of the container whose metadata is replaced by the generated field panel.
     */
    private final static String PANEL_VARIABLE_LIST = "panel_variable_list";
    /**
     * Page-cache key for the JSON map from variable number to its definition map.
     */
    private final static String KEY_PANEL_VARIABLE_LIST = "KEY_PANEL_VARIABLE_LIST";
    /**
     * Custom parameter names: source model id (F7 filter), model type (parsed as an int), dataset
     * id, and a JSON string of values passed in.
     */
    public static final String PARAM_SOURCEMODELID = "sourceModelId";
    public static final String PARAM_MODELTYPE = "modelType";
    public static final String PARAM_DATASETID = "datasetId";
    public static final String PARAM_VARPARAMS = "varParams";

    /**
     * The cast throws ClassCastException if the parameter was stored as a type other than Long.
     */
    public Long getSourceModelId() {
        return (Long) getFormCustomParam(PARAM_SOURCEMODELID);
    }

    public String getDmModelType() {
        return (String) getFormCustomParam(PARAM_MODELTYPE);
    }

    /**
     * Order matters: the panel is built from the dataset's variables, the map is cached, and only
     * then are values set on the properties registered by getEntityType.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long datasetId = (Long) getFormCustomParam(PARAM_DATASETID);
        List<Map<String, Object>> variableList = initVariablePanel(datasetId);
        Map<String, Map<String, Object>> variableMap = cacheVariableMap(variableList);
        initVariableValue(getVarParams(), variableMap);
    }

    /**
     * Drops the cached definitions so a later page using the same cache does not see them.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        getPageCache().remove(KEY_PANEL_VARIABLE_LIST);
    }

    /**
     * Works on a clone so that adding variable properties does not alter the original entity type;
     * a failed clone is rethrown as KDException with an empty error code.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("", exp.getMessage()));
        }
        registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    /**
     * Only keys found in the cached variable map get a custom control. Value type codes 1 to 5 map
     * to text, decimal, date, member F7 and combo, and any other code falls back to text.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String pagekey = e.getKey();
        Map<String, Map<String, Object>> variableMap = getVariableMap();
        if (variableMap.containsKey(pagekey)) {
            Map<String, Object> valueObj = variableMap.get(pagekey);
            String valuetype = (String) valueObj.get("valuetype");
            String dimIdStr = (String) valueObj.get("disc_dim");
            FieldEdit edit = null;
            // The same type codes drive createVariablePanel and registDynamicProps, so a new type
            // must be added in all three switches.
            switch (valuetype) {
                case "1": // "文本"
                    edit = new TextEdit();
                    break;
                case "2": // "数值"
                    edit = new DecimalEdit();
                    break;
                case "3": // "日期"
                    edit = new DateEdit();
                    break;
                case "4": // "成员"
                    Long sourceModelId = getSourceModelId();
                    String modelType = getDmModelType();
                    Long dimId = Long.valueOf(dimIdStr);
                    // The member F7 is scoped to the source model and the variable's disc_dim
                    // dimension, and the model type string must parse as an int. Registering this
                    // plugin as listener lets beforeF7Select apply the member filter.
                    BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBaseDataEditSingleMemberF7Dm(getView(), this.getModel(), sourceModelId, dimId, e.getKey(), null, false, SingleF7TypeEnum.DM, false, Integer.parseInt(modelType));
                    f7.setDisplayProp("name");
                    f7.addBeforeF7SelectListener(this);
                    edit=f7;
                    break;
                case "5": //"枚举"
                    edit = new ComboEdit();
                    break;
                default:
                    edit = new TextEdit();
            }
            // Binding the key ties the control to the dynamic property with the same variable
            // number.
            edit.setView(getView());
            edit.setModel(getModel());
            edit.setKey(pagekey);
            e.setControl(edit);
        }
    }

    /**
     * Expects the property name to be a cached variable number. It limits selectable members to
     * the source model and the variable's dimension, setting the filter on the F7 control and on
     * the event.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String propName = beforeF7SelectEvent.getProperty().getName();
        Map<String, Map<String, Object>> variableMap = getVariableMap();
        String dimensionIdStr = (String) variableMap.get(propName).get("disc_dim");
        Long sourceModelId = getSourceModelId();
        QFilter qFilter = new QFilter("model", "=", sourceModelId);
        qFilter.and(new QFilter("dimension", "=", LongUtil.toLong(dimensionIdStr)));
        ((BasedataEditSingleMemberF7) beforeF7SelectEvent.getSource()).setCustomFilter(qFilter);
        List<QFilter> filterList = new ArrayList<QFilter>(1);
        filterList.add(qFilter);
        beforeF7SelectEvent.setCustomQFilters(filterList);
    }

    /**
     * Any change sends the full set of current values, not just the changed one, to the report
     * design page as a sendVariable command.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        Map<String, Object> properties = getAllProperty();
        CommandParam backCom = new CommandParam("fidm_dsvariable", "fidm_reportdesign", "sendVariable", properties);
        sendMsg(this.getView(), backCom);
    }

    /**
     * Shapes values for sending. A member becomes a map of id and number, a Date is formatted by
     * DateTimeUtils.formatDate, anything else uses toString, and null stays null; for example a
     * decimal 12.50 is sent as "12.50".
     */
    private Map<String, Object> getAllProperty() {
        Map<String, Map<String, Object>> variableMap = getVariableMap();
        Map<String, Object> properties = new HashMap<String, Object>(variableMap.size());
        for (Map.Entry<String, Map<String, Object>> entry : variableMap.entrySet()) {
            Object value = getValue(entry.getKey());
            if(value instanceof DynamicObject) {
                Map<String, Object> menberMap = new HashMap<>();
                menberMap.put("id", ((DynamicObject) value).getLong("id"));
                menberMap.put("number", ((DynamicObject) value).getString("number"));
                properties.put(entry.getKey(), menberMap);
                continue;
            }
            if(value instanceof Date) {
                properties.put(entry.getKey(), DateTimeUtils.formatDate((Date) value));
                continue;
            }
            properties.put(entry.getKey(), Objects.nonNull(value) ? value.toString() : null);
        }
        return properties;

    }

    /**
     * A missing or empty varParams parameter yields an empty mutable map, so every variable then
     * falls back to its defaults.
     */
    private Map<String, Object> getVarParams() {
        Map<String, Object> varParams = new HashMap<>();
        String varParamsStr = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_VARPARAMS);
        if (StringUtils.isNotEmpty(varParamsStr)) {
            varParams = JacksonUtils.fromJson(varParamsStr, Map.class);
        }
        return varParams;
    }

    /**
     * For each cached variable a passed value wins, then defaultvalueid, then defaultvalue. A
     * passed map takes only its id, matching the member shape from getAllProperty:
     * {"v1":{"id":1001,"number":"A"}} sets v1 to 1001.
     */
    private void initVariableValue(Map<String, Object> varParams, Map<String, Map<String, Object>> variableMap) {
        for (Map.Entry<String, Map<String, Object>> entry : variableMap.entrySet()) {
            if (varParams.containsKey(entry.getKey())) {
                Object varValue = varParams.get(entry.getKey());
                if (varValue instanceof Map) {
                    setValue(entry.getKey(), ((Map<?, ?>) varValue).get("id"));
                } else {
                    setValue(entry.getKey(), varValue);
                }
            } else {
                if (Objects.nonNull(entry.getValue().get("defaultvalueid"))) {
                    setValue(entry.getKey(), entry.getValue().get("defaultvalueid"));
                } else {
                    setValue(entry.getKey(), entry.getValue().get("defaultvalue"));
                }
            }
            // Refreshes each field on its own after its value is set.
            this.getView().updateView(entry.getKey());
        }
    }

    /**
     * Always returns a panel keyed PANEL_VARIABLE_LIST, even for an empty list, so
     * updateControlMetadata clears any earlier fields. Field id and key use the variable number,
     * and the label uses the variable name.
     */
    private FlexPanelAp createVariablePanel(List<Map<String, Object>> variableList) {
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey(PANEL_VARIABLE_LIST);
        if (CollectionUtils.isEmpty(variableList)) {
            return panelAp;
        }
        for (Map<String, Object> variable : variableList) {
            // The number becomes field id and key, so it must match the property name registered
            // in registDynamicProps.
            String number = (String) variable.get("number");
            String name = (String) variable.get("name");
            String valuetype = (String) variable.get("valuetype");
            FieldAp fieldAp = new FieldAp();
            fieldAp.setId(number);
            fieldAp.setKey(number);
            fieldAp.setName(new LocaleString(name));
            // Firing update events is what triggers propertyChanged, and so the send to the design
            // page, on each edit.
            fieldAp.setFireUpdEvt(true);
            Field field = null;
            switch (valuetype) {
                // Text fields are capped at 10 characters.
                case "1": // "文本"
                    field = new TextField();
                    ((TextField) field).setMaxLength(10);
                    break;
                case "2": // "数值"
                    field = new DecimalField();
                    break;
                case "3": // "日期"
                    field = new DateField();
                    break;
                // Member fields are built with detail view turned off.
                case "4": // "成员"
                    field = new BasedataField();
                    ((BasedataField) field).setViewDetail(false);
                    break;
                // Combo options come from the variable's entryentity rows.
                case "5": //"枚举"
                    field = new ComboField();
                    ((ComboField) field).setItems(getVariableEnum((DynamicObjectCollection) variable.get("entryentity")));
                    break;
                default:
                    field = new TextField();
            }
            buildStyle(fieldAp);
            field.setId(number);
            field.setKey(number);
            fieldAp.setField(field);
            panelAp.getItems().add(fieldAp);
        }
        return panelAp;
    }

    /**
     * Reloads the variable list, because the cache is not written yet when this runs. Member
     * variables are added as base-data F7 properties under the panel using dimmembertype. Every
     * other type gets a property named by the number, marked dbIgnore so it is not stored, with an
     * empty alias.
     */
    private void registDynamicProps(MainEntityType newMainType) {
        Long datasetId = (Long) getFormCustomParam(PARAM_DATASETID);
        List<Map<String, Object>> variableList = DatasetServiceHelper.getDatasetVariableList(datasetId);
        for (Map<String, Object> variable : variableList) {
            String number = (String) variable.get("number");
            String valuetype = (String) variable.get("valuetype");
            String dimmembertype = (String) variable.get("dimmembertype");
            Object prop = null;
            switch (valuetype) {
                case "1": // "文本"
                    prop = new TextProp();
                    break;
                case "2": // "数值"
                    prop = new DecimalProp();
                    break;
                case "3": // "日期"
                    prop = new DateProp();
                    break;
                case "4": // "成员"
                    DataEntityUtils.addBasedataF7ToMainEntity((Container) getControl(PANEL_VARIABLE_LIST), newMainType, number, dimmembertype, getModel(), getView());
                    break;
                case "5": //"枚举"
                    prop = new ComboProp();
                    break;
                default:
                    prop = new TextProp();
            }
            // prop stays null only in the member case, which has already been added.
            if (Objects.nonNull(prop)) {
                ((DynamicProperty) prop).setName(number);
                ((DynamicProperty) prop).setDbIgnore(true);
                ((DynamicProperty) prop).setAlias("");
                // Field properties go through registerSimpleProperty, and any others through
                // addProperty.
                if (prop instanceof FieldProp) {
                    newMainType.registerSimpleProperty((FieldProp) prop);
                } else
                    newMainType.addProperty((DynamicProperty) prop);
            }
        }
    }

    /**
     * Items are numbered from 1 in entry order, with enum_name as caption and enum_number as
     * value; two rows give seq 1 and 2. A null or empty collection gives an empty list.
     */
    private List<ComboItem> getVariableEnum(DynamicObjectCollection variableEntry) {
        if (CollectionUtils.isEmpty(variableEntry)) {
            return Collections.emptyList();
        }
        List<ComboItem> comboItems = new ArrayList<>();
        int seq = 1;
        for (DynamicObject dyn : variableEntry) {
            comboItems.add(new ComboItem(seq, new LocaleString(dyn.getString("enum_name")), dyn.getString("enum_number")));
            seq++;
        }
        return comboItems;
    }

    /**
     * Fixed layout for every generated field: 240px wide and 25px high, a 70px horizontal label,
     * left-aligned text and an 8px bottom margin.
     */
    private void buildStyle(FieldAp element) {
        element.setHeight(new LocaleString("25px"));
        element.setWidth(new LocaleString("240px"));
        element.setFieldTextAlign("left");
        element.setLabelWidth(new LocaleString("70px"));
        element.setLabelDirection("h");
        element.setFieldStyle(2);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("8px");
        style.setMargin(margin);
        element.setStyle(style);
    }

    /**
     * An empty cache gives an immutable empty map; otherwise the JSON is parsed back into nested
     * maps, so numbers and values arrive as Jackson's default types.
     */
    public Map<String, Map<String, Object>> getVariableMap() {
        String serial = getPageCache().get(KEY_PANEL_VARIABLE_LIST);
        Map<String, Map<String, Object>> map = null;
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(serial)) {
            map = Collections.emptyMap();
        } else {
            map = JacksonUtils.fromJson(serial, Map.class);
        }
        return map;
    }

    /**
     * With duplicate numbers the later variable wins. An empty list returns before writing,
     * leaving any earlier cached value in place.
     */
    private Map<String, Map<String, Object>> cacheVariableMap(List<Map<String, Object>> variableList) {
        if (CollectionUtils.isEmpty(variableList)) {
            return Collections.emptyMap();
        }
        Map<String, Map<String, Object>> cacheMap = new HashMap<String, Map<String, Object>>(variableList.size());
        for (Map<String, Object> variable : variableList) {
            cacheMap.put((String) variable.get("number"), variable);
        }
        getPageCache().put(KEY_PANEL_VARIABLE_LIST, JacksonUtils.toJson(cacheMap));
        return cacheMap;
    }

    /**
     * Replacing the panel metadata also clears it when the list is empty, since
     * createVariablePanel always returns the keyed panel.
     */
    private List<Map<String, Object>> initVariablePanel(Long datasetId) {
        List<Map<String, Object>> variableList = DatasetServiceHelper.getDatasetVariableList(datasetId);
        FlexPanelAp panelAp = createVariablePanel(variableList);
        this.getView().updateControlMetadata(PANEL_VARIABLE_LIST, panelAp.createControl());
        return variableList;
    }

}
