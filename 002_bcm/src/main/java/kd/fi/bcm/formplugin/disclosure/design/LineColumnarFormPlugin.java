/*
 * Drives the property panel of a combined line and columnar chart in the report designer. When the
 * panel opens, afterCreateNewData reads the saved module properties, loads the combo options from
 * the chosen dataset and restores the saved selections. A "dataset" message from the designer
 * reloads the options and may clear the selections. setColumnList also caches a value-to-name map
 * in the page cache, which getAllProperty later reads to fill empty display names, and every
 * property change sends the whole map back to the designer page.
 */
package kd.fi.bcm.formplugin.disclosure.design;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.model.ModuleProperty;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;

/**
 * Property panel of the line and columnar chart
 */
public class LineColumnarFormPlugin extends AbstractBaseDMFormPlugin implements SubPage {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Nothing is restored unless the opener passed a JSON "properties" string with a common
        // property whose dataset id is not 0 and a special property; otherwise the fields keep
        // their defaults.
        if (getView().getFormShowParameter().getCustomParam("properties") != null) {
            ModuleProperty property = JacksonUtils.fromJson((String) getView().getFormShowParameter().getCustomParam("properties"), ModuleProperty.class);
            if (property != null && property.getCommonProperty() != null && property.getCommonProperty().getDatasetId() != 0) {
                if (property.getSpecialProperty() != null) {
                    // The options and the name cache are loaded before the saved keys are set, so
                    // each restored key has a matching combo item and a cached name.
                    setColumnList(property.getCommonProperty().getDatasetId());
                    setValue("columnarlegend", property.getSpecialProperty().getSpecialMap().get("columnarlegend"));
                    setValue("columnarlegend_name", property.getSpecialProperty().getSpecialMap().get("columnarlegend_name"));
                    setValue("linelegend", property.getSpecialProperty().getSpecialMap().get("linelegend"));
                    setValue("linelegend_name", property.getSpecialProperty().getSpecialMap().get("linelegend_name"));
                    setValue("x", property.getSpecialProperty().getSpecialMap().get("x"));
                    setValue("x_name", property.getSpecialProperty().getSpecialMap().get("x_name"));
                    setValue("y", property.getSpecialProperty().getSpecialMap().get("y"));
                    setValue("y_name", property.getSpecialProperty().getSpecialMap().get("y_name"));
                    setValue("legendvisiable", property.getSpecialProperty().getSpecialMap().get("legendvisiable"));
                    setValue("legendoverlay", property.getSpecialProperty().getSpecialMap().get("legendoverlay"));
                    setValue("legendposition",  property.getSpecialProperty().getSpecialMap().get("legendposition"));
                }
            }
        }
    }

    /**
     * Loads the dataset's columns twice: the type "2" columns become the options of y, and the
     * type "1" columns are shared by columnarlegend, linelegend and x. Both loops record number to
     * name in one map, so a number found in both lists keeps the name from the second loop. The
     * map replaces the "valueName" page cache entry on each call.
     */
    private void setColumnList(Object datasetId) {
        Map<String, String> valueNameMap = new HashMap<>(8);
        // The model id comes from the "model" custom parameter, and both ids are cast to Long, so
        // callers must pass a Long or null.
        List<Map<String, Object>> numbers = ReportDatasetHelper.invokeDatasetFilterColumn(this, (Long) getView().getFormShowParameter().getCustomParam("model"), (Long) datasetId, "2");
        List<Map<String, Object>> dimensions = ReportDatasetHelper.invokeDatasetFilterColumn((Long) getView().getFormShowParameter().getCustomParam("model"), (Long) datasetId, "1", true);
        ComboEdit y = (ComboEdit) this.getControl("y");
        List<ComboItem> numberItems = new ArrayList<>(numbers.size());
        for (Map<String, Object> number : numbers) {
            numberItems.add(new ComboItem(new LocaleString(((String) number.get("name"))), (String) number.get("number")));
            valueNameMap.put((String) number.get("number"), (String) number.get("name"));
        }
        y.setComboItems(numberItems);

        ComboEdit columnarlegend = (ComboEdit) this.getControl("columnarlegend");
        ComboEdit linelegend = (ComboEdit) this.getControl("linelegend");
        ComboEdit x = (ComboEdit) this.getControl("x");
        List<ComboItem> dimensionItems = new ArrayList<>(dimensions.size());
        for (Map<String, Object> obj : dimensions) {
            dimensionItems.add(new ComboItem(new LocaleString(((String) obj.get("name"))), (String) obj.get("number")));
            valueNameMap.put((String) obj.get("number"), (String) obj.get("name"));
        }
        columnarlegend.setComboItems(dimensionItems);
        linelegend.setComboItems(dimensionItems);
        x.setComboItems(dimensionItems);

        getPageCache().put("valueName", JacksonUtils.toJson(valueNameMap));

    }

    /**
     * Reacts only to the "dataset" operation, where parameter 2 carries the dataset id and
     * parameter 3 a flag. The options are reloaded every time, but selections, names and legend
     * settings are cleared only when the id is not null and the flag is true, with legendposition
     * reset to "1".
     */
    @Override
    public void dealMsg(CommandParam com) {
        if ("dataset".equals(com.getOperation())) {
            setColumnList(com.getParam().get(2));
            if (Objects.nonNull(com.getParam().get(2)) && (boolean) com.getParam().get(3)) {
                setValue("columnarlegend", null);
                setValue("linelegend", null);
                setValue("x", null);
                setValue("y", null);
                setValue("columnarlegend_name", null);
                setValue("linelegend_name", null);
                setValue("x_name", null);
                setValue("y_name", null);
                setValue("legendvisiable", null);
                setValue("legendoverlay", null);
                setValue("legendposition",  "1");
            }
        }
    }

    /**
     * Each field change rebuilds the full property map and sends it from "fidm_linecolumnar" to
     * "fidm_reportdesign" as "sendProperty", so the designer always gets the complete state rather
     * than only the changed field.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        Map<String, Object> properties = getAllProperty();
        CommandParam backCom = new CommandParam("fidm_linecolumnar", "fidm_reportdesign", "sendProperty", properties);
        sendMsg(this.getView(), backCom);
    }


    /**
     * Each *_name entry keeps the typed name when it is neither null nor empty; otherwise it falls
     * back to the cached name of the selected key. For example, if x holds "a", x_name is empty
     * and the cache maps "a" to "Alpha", then x_name is sent as "Alpha". Without a cache entry an
     * empty map is used, and the fallback gives null.
     */
    private Map<String, Object> getAllProperty() {
        Map<String, Object> properties = new HashMap<>(16);
        String valueName = getPageCache().get("valueName");
        Map<String, String> valueNameMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(valueName)) {
            valueNameMap = JacksonUtils.fromJson(valueName, Map.class);
        }
        properties.put("columnarlegend", getValue("columnarlegend"));
        properties.put("columnarlegend_name", getValue("columnarlegend_name")==null||StringUtils.isEmpty(getValue("columnarlegend_name").toString())?valueNameMap.get(getValue("columnarlegend")):getValue("columnarlegend_name"));
        properties.put("linelegend", getValue("linelegend"));
        properties.put("linelegend_name", getValue("linelegend_name")==null||StringUtils.isEmpty(getValue("linelegend_name").toString())?valueNameMap.get(getValue("linelegend")):getValue("linelegend_name"));
        properties.put("x", getValue("x"));
        properties.put("x_name", getValue("x_name")==null||StringUtils.isEmpty(getValue("x_name").toString())?valueNameMap.get(getValue("x")):getValue("x_name"));
        properties.put("y", getValue("y"));
        properties.put("y_name", getValue("y_name")==null||StringUtils.isEmpty(getValue("y_name").toString())?valueNameMap.get(getValue("y")):getValue("y_name"));
        properties.put("legendvisiable", getValue("legendvisiable"));
        properties.put("legendoverlay",getValue("legendoverlay"));
        properties.put("legendposition",  getValue("legendposition"));

        return properties;
    }
}
