/*
 * Form plugin for the settings sub-page of a bar or column chart. On creation it relabels the axis
 * captions for the chart type. It then reads a JSON ModuleProperty from the "properties" custom
 * parameter, loads the combo options for the stored dataset and writes back the saved selections.
 * dealMsg reloads the options when the parent page reports a dataset change and can clear the
 * selections. After every field change the full property map goes back to the report design page.
 * The page-cache entry "valueName" links setColumnList, which writes it, to getAllProperty, which
 * reads it.
 */
package kd.fi.bcm.formplugin.disclosure.design;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.enums.ModuleEnum;
import kd.fi.bcm.business.disclosure.model.ModuleProperty;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;

/**
 * @Description 柱状图配置插件
 */
public class ColumnarFormPlugin extends AbstractBaseDMFormPlugin implements SubPage {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs before the saved properties are read, so captions change even when no payload is
        // present.
        changeCaption();
        if(getView().getFormShowParameter().getCustomParam("properties")!=null) {
            ModuleProperty property = JacksonUtils.fromJson((String) (getView().getFormShowParameter().getCustomParam("properties")), ModuleProperty.class);
            // Needs a nonzero dataset id and a special property; otherwise no options are loaded
            // and no saved values are restored.
            if(property!=null&&property.getCommonProperty()!=null&&property.getCommonProperty().getDatasetId()!=0L&&property.getSpecialProperty()!=null){
                // Loads this dataset's combo options before the saved selections are written back.
                setColumnList(property.getCommonProperty().getDatasetId());
                setValue("legend", property.getSpecialProperty().getSpecialMap().get("legend"));
                setValue("legend_name",property.getSpecialProperty().getSpecialMap().get("legend_name"));
                setValue("x", property.getSpecialProperty().getSpecialMap().get("x"));
                setValue("x_name",property.getSpecialProperty().getSpecialMap().get("x_name"));
                setValue("y", property.getSpecialProperty().getSpecialMap().get("y"));
                setValue("y_name",property.getSpecialProperty().getSpecialMap().get("y_name"));
                setValue("legendvisiable", property.getSpecialProperty().getSpecialMap().get("legendvisiable"));
                setValue("legendoverlay",property.getSpecialProperty().getSpecialMap().get("legendoverlay"));
                setValue("legendposition",property.getSpecialProperty().getSpecialMap().get("legendposition"));
            }
        }
        // legend_name is always hidden, yet getAllProperty still reads it and sends it.
        getView().setVisible(Boolean.FALSE,new String[]{"legend_name"});
    }

    /**
     * Columns fetched with filter "2" become the y options, and those fetched with "1" become both
     * the legend and x options. If a number appears in both, the dimension's name overwrites the
     * earlier entry in valueNameMap.
     */
    private void setColumnList(Object datasetId){
        Map<String,String> valueNameMap = new HashMap<>(8);
        // Both the "model" custom parameter and datasetId are cast to Long, so any other type
        // throws ClassCastException.
        List<Map<String, Object>> numbers = ReportDatasetHelper.invokeDatasetFilterColumn(this, (Long) getView().getFormShowParameter().getCustomParam("model"), (Long) datasetId,"2");
        List<Map<String, Object>> dimensions = ReportDatasetHelper.invokeDatasetFilterColumn((Long) getView().getFormShowParameter().getCustomParam("model"), (Long) datasetId,"1",true);
        ComboEdit yAxis = (ComboEdit) this.getControl("y");
        List<ComboItem> numberItems = new ArrayList<>(numbers.size());
        for (Map<String, Object> number : numbers) {
            numberItems.add(new ComboItem(new LocaleString((String) number.get("name")), (String) number.get("number")));
            valueNameMap.put((String) number.get("number"), (String) number.get("name"));
        }
        yAxis.setComboItems(numberItems);

        ComboEdit legend = (ComboEdit) this.getControl("legend");
        ComboEdit xAxis = (ComboEdit) this.getControl("x");
        List<ComboItem> dimensionItems = new ArrayList<>(dimensions.size());
        for (Map<String, Object> obj : dimensions) {
            dimensionItems.add(new ComboItem(new LocaleString((String) obj.get("name")), (String) obj.get("number")));
            valueNameMap.put((String) obj.get("number"), (String) obj.get("name"));
        }
        legend.setComboItems(dimensionItems);
        xAxis.setComboItems(dimensionItems);
        // Cached as JSON so getAllProperty can fill default axis names without fetching the
        // columns again.
        getPageCache().put("valueName", JacksonUtils.toJson(valueNameMap));
    }

    @Override
    public void dealMsg(CommandParam com) {
        if ("dataset".equals(com.getOperation())) {
            // The options are reloaded for every dataset message; index 2 carries the dataset id.
            setColumnList(com.getParam().get(2));
            // When the id is non-null, index 3 is unboxed as a Boolean, so a null there throws
            // NullPointerException. When it is true, every selection is cleared and the legend
            // position is reset to "1".
            if(Objects.nonNull(com.getParam().get(2))&&(Boolean)com.getParam().get(3)){
                setValue("legend", null);
                setValue("x", null);
                setValue("y", null);
                setValue("legend_name", null);
                setValue("x_name", null);
                setValue("y_name", null);
                setValue("legendvisiable", null);
                setValue("legendoverlay",null);
                setValue("legendposition","1");
            }

        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Sends the whole property map on each change, so the design page always receives a
        // complete set and not just the changed field.
        Map<String, Object> properties = getAllProperty();
        CommandParam backCom = new CommandParam("fidm_columnar", "fidm_reportdesign", "sendProperty", properties);
        sendMsg(this.getView(), backCom);
    }

    /**
     * 获取所有属性
     *
     * @return 返回所有属性
     */
    private Map<String, Object> getAllProperty() {
        Map<String, Object> properties = new HashMap<>(16);
        String valueName = getPageCache().get("valueName");
        Map<String, String> valueNameMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(valueName)) {
            // Parsed as a raw Map; if the cache is empty, the map stays empty and the name lookups
            // below return null.
            valueNameMap = JacksonUtils.fromJson(valueName, Map.class);
        }
        properties.put("legend", getValue("legend"));
        properties.put("legend_name", getValue("legend_name"));
        properties.put("x", getValue("x"));
        // A null or blank x_name falls back to the cached name of the chosen x column; for
        // example, x = "a" with the cache {"a":"Account"} gives x_name "Account".
        properties.put("x_name", getValue("x_name") != null && !StringUtils.isEmpty(getValue("x_name").toString()) ? getValue("x_name") : valueNameMap.get(getValue("x")));
        properties.put("y", getValue("y"));
        properties.put("y_name", getValue("y_name") != null && !StringUtils.isEmpty(getValue("y_name").toString()) ? getValue("y_name") : valueNameMap.get(getValue("y")));
        properties.put("legendvisiable", getValue("legendvisiable"));
        properties.put("legendoverlay",getValue("legendoverlay"));
        properties.put("legendposition",getValue("legendposition"));
        return properties;
    }

    private void changeCaption() {
        String type = (String) getView().getFormShowParameter().getCustomParam("type");
        // An empty or unrecognised type leaves the captions unchanged.
        ModuleEnum moduleEnum = StringUtils.isNotEmpty(type) ? ModuleEnum.getModuleByType(type) : null;
        if (Objects.isNull(moduleEnum)) {
            return;
        }
        switch (moduleEnum) {
            // For these bar types the x field holds the vertical axis and y the horizontal one, so
            // the captions are swapped; the fall-through into default does nothing more.
            case CLUSTERED_BAR:
            case STACKED_BAR:
                ((ComboEdit)this.getControl("x")).setCaption(new LocaleString(ResManager.loadKDString("Y轴", "ColumnarFormPlugin_0", "fi-bcm-formplugin", new Object[0])));
                ((ComboEdit)this.getControl("y")).setCaption(new LocaleString(ResManager.loadKDString("X轴", "ColumnarFormPlugin_1", "fi-bcm-formplugin", new Object[0])));

            default:
        }
    }


}
