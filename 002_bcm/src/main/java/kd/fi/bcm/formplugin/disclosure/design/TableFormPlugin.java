/*
 * Backs the column-settings subpage of a detail table, where each entry row picks a dataset column
 * and a display name. The dataset's columns fill the "column" combo and a number-to-name map is
 * cached in the page cache. Saved settings arrive as the "properties" custom parameter on create,
 * and dataset changes arrive through dealMsg. After each field change or row deletion, the full
 * row list, with a default name resolved from the cache, is sent back to the parent design page.
 */
package kd.fi.bcm.formplugin.disclosure.design;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.fi.bcm.business.disclosure.model.ModuleProperty;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 明细表插件
 */
public class TableFormPlugin extends AbstractBaseDMFormPlugin implements SubPage {

    // 缓存维度名称的Map的key名
    private static final String DIM_MAP = "dim_Map";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Nothing is restored unless the JSON parses, has a common property with a non-zero
        // dataset id, and has a special property.
        if (getView().getFormShowParameter().getCustomParam("properties") != null) {
            ModuleProperty property = JacksonUtils.fromJson((String) getView().getFormShowParameter().getCustomParam("properties"), ModuleProperty.class);
            if (property != null && property.getCommonProperty() != null &&
                    property.getCommonProperty().getDatasetId() != 0L) {
                if (property.getSpecialProperty() != null) {
                    // The combo and the name cache are built before the rows are filled, so the
                    // restored column values have matching items and getAllProperty can resolve
                    // their names.
                    setColumnList(property.getCommonProperty().getDatasetId());
                    List<Map<String, Object>> tableProperty = property.getSpecialProperty().getTableProperty();
                    if (CollectionUtils.isNotEmpty(tableProperty)) {
                        // Existing rows are cleared first, so row i holds exactly the i-th saved
                        // entry; for 3 saved entries, rows 0 to 2 are created and filled.
                        this.getModel().deleteEntryData("entryentity");
                        this.getModel().batchCreateNewEntryRow("entryentity", tableProperty.size());
                        for (int i = 0; i < tableProperty.size(); i++) {
                            this.getModel().setValue("column", tableProperty.get(i).get("column"), i);
                            this.getModel().setValue("column_name", tableProperty.get(i).get("column_name"), i);
                        }
                    }
                }

            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 删除分录时判断是否分录为空
        if (args.getSource() instanceof DeleteEntry) {
            EntryGrid entryGrid = this.getControl("entryentity");
            // Selecting every row would leave the list empty, so the delete is cancelled; with 3
            // rows, selecting 3 cancels, while selecting 2 proceeds.
            if (entryGrid.getSelectRows().length == this.getModel().getEntryEntity("entryentity").size() ) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("列表设置列不能为空。", "TableFormPlugin_0", "fi-bcm-formplugin", new Object[0]));
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 删除分录后刷新列表并且发送属性到父页面
        if (args.getSource() instanceof DeleteEntry) {
            // The grid is refreshed and the shortened list pushed to the parent, because deletion
            // is not reported through propertyChanged here.
            this.getView().updateView("entryentity");
            sendPropertyToParent();
        }
    }

    /**
     * 取数据集列信息添入下拉框
     */
    private List<Map<String, Object>> setColumnList(Object datasetId) {
        // The model id comes from the "model" custom parameter and the dataset id from the caller;
        // both are cast to Long.
        List<Map<String, Object>> numbers = ReportDatasetHelper.invokeDatasetFilterColumn(this, (Long) (this.getView().getFormShowParameter().getCustomParam("model")), (Long) datasetId);
        ComboEdit column = (ComboEdit) this.getControl("column");
        List<ComboItem> columnItems = new ArrayList<>(numbers.size());
        Map<String, String> map = new HashMap<>(12);
        for (Map<String, Object> number : numbers) {
            columnItems.add(new ComboItem(new LocaleString((String) number.get("name")), (String) number.get("number")));
            // Each column number maps to its name in the current locale, and a repeated number
            // keeps the last name.
            map.put((String)number.get("number"),new LocaleString((String) number.get("name")).getLocaleValue());
        }
        // The map is stored as JSON because the page cache holds strings and outlives this
        // request; getAllProperty reads it back.
        this.getView().getPageCache().put(DIM_MAP, SerializationUtils.toJsonString(map));
        column.setComboItems(columnItems);
        return numbers;
    }

    @Override
    public void dealMsg(CommandParam com) {
        if ("dataset".equals(com.getOperation())) {
            // Positions in the message list: index 2 is the dataset id, 3 is whether to clear the
            // rows, 4 is whether to preset a default column.
            List<Map<String, Object>> numbers = setColumnList(com.getParam().get(2));
            if (Objects.nonNull(com.getParam().get(2)) && (Boolean)com.getParam().get(3)) {
                this.getModel().deleteEntryData("entryentity");
            }
            if (CollectionUtils.isNotEmpty(numbers) && (Boolean)com.getParam().get(4)) {
                setDefaultMoney(numbers);
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Any field change resends the whole row list, not only the changed value.
        sendPropertyToParent();
    }

    /**
     * 发送属性至父页面
     */
    private void sendPropertyToParent() {
        List<Map<String, Object>> properties = getAllProperty();
        // The message goes from "fidm_table" to "fidm_reportdesign" with operation "sendProperty"
        // and the row maps as payload.
        CommandParam backCom = new CommandParam("fidm_table", "fidm_reportdesign", "sendProperty", properties);
        sendMsg(this.getView(), backCom);
    }

    /**
     * 获取所有属性
     */
    private List<Map<String, Object>> getAllProperty() {
        DynamicObjectCollection entryEntities = this.getModel().getEntryEntity("entryentity");
        String dim_map = this.getView().getPageCache().get(DIM_MAP);
        Map<String, String> dimMap = new HashMap<>(12);
        if (StringUtils.isNotEmpty(dim_map)) {
            dimMap = SerializationUtils.fromJsonString(dim_map, Map.class);
        }
        Map<String, String> finalDimMap = dimMap;
        return entryEntities.stream().map(entry -> {
            Map<String, Object> map = new HashMap<>(4);
            map.put("column", entry.get("column"));
            map.put("column_name", entry.get("column_name"));
            // If a row's column "c1" is cached with name "Amount", its default name is "Amount";
            // if the cache lacks "c1", the default name falls back to "c1" itself.
            map.put("column_default_name", finalDimMap.get(entry.get("column")) == null ? entry.get("column"): finalDimMap.get(entry.get("column")));
            return map;
        }).collect(Collectors.toList());
    }

    /**
     * 设置金额字段为第一行默认值
     * @param numbers 列属性
     */
    private void setDefaultMoney(List<Map<String, Object>> numbers) {
        boolean setDefault = false;
        try {
            DynamicObjectCollection entryEntities = this.getModel().getEntryEntity("entryentity");
            // A default is set only when there are no rows, or exactly one row whose column is
            // still empty, so user choices are never overwritten.
            if (Objects.nonNull(entryEntities) && ((entryEntities.size() == 0) || (entryEntities.size() == 1 && Objects.isNull(entryEntities.get(0).get("column"))))) {
                setDefault = true;
            }
        } catch (Exception e) {
            // On failure the error is logged, setDefault stays false and the rows are left
            // untouched.
            log.error("setDefaultMoney", e);
        }
        if (!setDefault) {
            return;
        }
        for (Map<String, Object> number : numbers) {
            // Only the first column whose col_type is "2" is used; it becomes the single row at
            // index 0, and the loop stops.
            if (Objects.equals("2",number.get("col_type"))) {
                this.getModel().deleteEntryData("entryentity");
                this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("column", number.get("number"), 0);
                break;
            }
        }


    }
}
