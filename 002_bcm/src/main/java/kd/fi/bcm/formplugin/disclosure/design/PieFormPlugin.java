/*
 * Drives the pie chart property panel in the report designer. On open, afterCreateNewData loads
 * the dataset's columns and then restores the saved legend and detail keys, their names and the
 * legend settings. A "dataset" message reloads the options and can reset the fields. setColumnList
 * caches a value-to-name map that getAllProperty uses to fill empty names, and each property
 * change pushes the full map to the designer.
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
 * Property panel of the pie chart
 */
public class PieFormPlugin extends AbstractBaseDMFormPlugin implements SubPage {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        if (getView().getFormShowParameter().getCustomParam("properties") != null) {
            ModuleProperty property = JacksonUtils.fromJson((String) getView().getFormShowParameter().getCustomParam("properties"), ModuleProperty.class);
            if (property != null && property.getCommonProperty() != null && property.getCommonProperty().getDatasetId() != 0) {
                if (property.getSpecialProperty() != null) {
                    // The options and the name cache are loaded before any saved key is set, so
                    // restored keys match combo items and have cached names.
                    setColumnList(property.getCommonProperty().getDatasetId());
                    setValue("legend", property.getSpecialProperty().getSpecialMap().get("legend"));
                    setValue("legend_name", property.getSpecialProperty().getSpecialMap().get("legend_name"));
                    setValue("detail", property.getSpecialProperty().getSpecialMap().get("detail"));
                    setValue("detail_name", property.getSpecialProperty().getSpecialMap().get("detail_name"));
                    setModuleLegendProperty(property);
                }
            }
        }
        // legend_name is hidden on every open, whether or not properties were restored, yet
        // getAllProperty still reads and sends its value.
        getView().setVisible(Boolean.FALSE, new String[]{"legend_name"});
    }

    /**
     * The type "2" columns fill the detail combo and the type "1" columns fill legend. Both loops
     * write number to name into the map stored under "valueName", so the second loop overwrites
     * any number that appears in both lists.
     */
    private void setColumnList(Object datasetId) {
        Map<String, String> valueNameMap = new HashMap<>(8);
        List<Map<String, Object>> numbers = ReportDatasetHelper.invokeDatasetFilterColumn(this, (Long) getView().getFormShowParameter().getCustomParam("model"), (Long) datasetId, "2");
        List<Map<String, Object>> dimensions = ReportDatasetHelper.invokeDatasetFilterColumn((Long) getView().getFormShowParameter().getCustomParam("model"), (Long) datasetId, "1", true);
        ComboEdit detail = (ComboEdit) this.getControl("detail");
        List<ComboItem> numberItems = new ArrayList<>(numbers.size());
        for (Map<String, Object> number : numbers) {
            numberItems.add(new ComboItem(new LocaleString(((String) number.get("name"))), (String) number.get("number")));
            valueNameMap.put((String) number.get("number"), (String) number.get("name"));
        }
        detail.setComboItems(numberItems);

        ComboEdit legend = (ComboEdit) this.getControl("legend");
        List<ComboItem> dimensionItems = new ArrayList<>(dimensions.size());
        for (Map<String, Object> obj : dimensions) {
            dimensionItems.add(new ComboItem(new LocaleString(((String) obj.get("name"))), (String) obj.get("number")));
            valueNameMap.put((String) obj.get("number"), (String) obj.get("name"));
        }
        legend.setComboItems(dimensionItems);
        getPageCache().put("valueName", JacksonUtils.toJson(valueNameMap));

    }

    /**
     * Only the "dataset" operation is handled: parameter 2 is the dataset id and parameter 3 a
     * flag. The options always reload, and the fields are cleared, with legendposition set back to
     * "1", only when the id is not null and the flag is true.
     */
    @Override
    public void dealMsg(CommandParam com) {
        if ("dataset".equals(com.getOperation())) {
            setColumnList(com.getParam().get(2));
            if (Objects.nonNull(com.getParam().get(2)) && (boolean) com.getParam().get(3)) {
                setValue("legend", null);
                setValue("legend_name", null);
                setValue("detail", null);
                setValue("detail_name", null);
                setValue("legendvisiable", null);
                setValue("legendoverlay", null);
                setValue("legendposition",  "1");
            }
        }
    }

    /**
     * Every change sends the complete property map from "fidm_pie" to "fidm_reportdesign" as
     * "sendProperty".
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        Map<String, Object> properties = getAllProperty();
        CommandParam backCom = new CommandParam("fidm_pie", "fidm_reportdesign", "sendProperty", properties);
        sendMsg(this.getView(), backCom);
    }

    /**
     * Because legend_name is hidden, it is usually empty, so legend_name normally falls back to
     * the cached name of the selected legend. For example, with legend "b" and a cache mapping "b"
     * to "Beta", "Beta" is sent. A missing cache leaves an empty map, and the fallback gives null.
     */
    private Map<String, Object> getAllProperty() {
        Map<String, Object> properties = new HashMap<>(16);
        String valueName = getPageCache().get("valueName");
        Map<String, String> valueNameMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(valueName)) {
            valueNameMap = JacksonUtils.fromJson(valueName, Map.class);
        }
        properties.put("legend", getValue("legend"));
        properties.put("legend_name", getValue("legend_name") == null || StringUtils.isEmpty(getValue("legend_name").toString()) ? valueNameMap.get(getValue("legend")) : getValue("legend_name"));
        properties.put("detail", getValue("detail"));
        properties.put("detail_name", getValue("detail_name") == null || StringUtils.isEmpty(getValue("detail_name").toString()) ? valueNameMap.get(getValue("detail")) : getValue("detail_name"));
        properties.put("legendvisiable",  getValue("legendvisiable"));
        properties.put("legendoverlay",getValue("legendoverlay"));
        properties.put("legendposition", getValue("legendposition"));

        return properties;
    }


    /**
     * Restores the three legend settings from the special map; the only caller has already checked
     * that the special property is not null.
     */
    private void setModuleLegendProperty(ModuleProperty property) {
        setValue("legendvisiable",  property.getSpecialProperty().getSpecialMap().get("legendvisiable"));
        setValue("legendoverlay",  property.getSpecialProperty().getSpecialMap().get("legendoverlay"));
        setValue("legendposition",  property.getSpecialProperty().getSpecialMap().get("legendposition"));
    }
}
