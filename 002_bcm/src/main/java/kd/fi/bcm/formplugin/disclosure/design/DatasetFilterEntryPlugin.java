/*
 * Runs a dialog where the user builds a list of dataset filter rows (field, condition, value,
 * link) in one entry grid. On creation it fills the first grid column's combo with the dataset's
 * filter columns. If the parent passed a JSON filter list, it also rebuilds the rows from that
 * list. Choosing a value opens a single-member F7 for the row's dimension, and the closed callback
 * writes the chosen member's name, id and number into the current row. Changing the field or
 * condition clears those three values, while fields in the money key set skip the F7 and take a
 * typed value. The OK button checks each row, returns the rows to the parent as JSON and closes;
 * getFilterView and getName turn a saved item into display text.
 */
package kd.fi.bcm.formplugin.disclosure.design;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.model.DatasetFilterItem;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

import org.apache.commons.collections.CollectionUtils;

/**
 * 一般数据源-筛选字段
 */
public class DatasetFilterEntryPlugin extends AbstractBaseDMFormPlugin implements CellClickListener {

    //一般数据源-定义数据源-筛选字段
    private static final String CTL_DATASET_FILTER_ENTRY = "entryentity";

    //筛选分录操作标识
    private static final String OP_ADD_DATASET_FILTER = "add";
    private static final String OP_DEL_DATASET_FILTER = "delete";

    //筛选单据值-关闭事件标识
    private static final String CLOSEDCALLBACK_FILTER_VALUE = "singleMemberF7";

    //从父页面传递参数
    public static final String PARAM_MODULEID = "moduleId";
    /**
     * Custom parameter keys read by the getters below. PARAM_FILTER holds a JSON list of
     * DatasetFilterItem in the same shape that btnok returns to the parent.
     */
    public static final String PARAM_DATASETID = "datasetId";
    public static final String PARAM_FILTER = "filter";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Routes clicks on the "value" cell editor and on the OK button to click(). The grid
        // listener added next sends grid cell clicks to cellClick.
        addClickListeners(CTL_DATASET_FILTER_ENTRY, "value", "btnok");

        EntryGrid entryGrid = this.getControl(CTL_DATASET_FILTER_ENTRY);
        entryGrid.addCellClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        //刷新字段-筛选字段
        refreshDatasetFilter();
        this.getView().setVisible(false, "flexpanelap1");
    }

    /**
     * 获取模型id，从界面获取
     *
     * @return
     */
    public Long getDmModelId() {
        // The model id is read from the custom parameter "KEY_MODEL_ID" and is used by every
        // helper lookup below. The cast fails if the parent passed a non-Long value.
        return (Long) this.getFormCustomParam("KEY_MODEL_ID");
    }

    /**
     * 获取模块id，从界面获取
     *
     * @return
     */
    private Long getModuleId() {
        return (Long) this.getFormCustomParam(PARAM_MODULEID);
    }

    /**
     * 将数据集id传入
     *
     * @return
     */
    private Long getDatasetId() {
        return (Long) this.getFormCustomParam(PARAM_DATASETID);
    }

    /**
     * 获取从数据集传来的过滤条件
     *
     * @return
     */
    private List<DatasetFilterItem> getDatasetFilter() {
        // Returns null, not an empty list, when no filter string was passed, so callers must check
        // both cases.
        String serial = (String) this.getFormCustomParam(PARAM_FILTER);
        List<DatasetFilterItem> datasetFilter = null;
        if (StringUtils.isNotEmpty(serial)) {
            datasetFilter = JacksonUtils.fromJson(serial, new TypeReference<List<DatasetFilterItem>>() {
            });
        }
        return datasetFilter;
    }

    @Override
    public void cellClick(CellClickEvent event) {
        if (event.getSource() instanceof EntryGrid) {
            // Only grid events are handled. The grid key reaches cellClickByDatasetFilter, which
            // opens the F7 only for the "value" key.
            String key = ((EntryGrid) event.getSource()).getKey();
            switch (key) {
                case CTL_DATASET_FILTER_ENTRY:
                    cellClickByDatasetFilter(key);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The "value" key comes from the cell editor registered in registerListener, so it shares
        // the validation path in cellClickByDatasetFilter with grid clicks.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "value"://筛选值
                cellClickByDatasetFilter(key);
                break;
            case "btnok":
                btnok();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // The action id matches the one given to the member F7 in singleMemberF7Click, so only
        // that dialog's result is written back to a row.
        switch (actionId) {
            case CLOSEDCALLBACK_FILTER_VALUE:
                setDatasetFilterValue(e);
                break;
            default:
                break;
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Operations raised by anything other than a FormOperate carry no operate key and are
        // ignored.
        if (!(args.getSource() instanceof FormOperate)) {
            return;
        }
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        switch (operateKey) {
            case OP_ADD_DATASET_FILTER:
            case OP_DEL_DATASET_FILTER:
                beforeDatasetFilterOp(operateKey, args);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Each field change and each condition change clears the row's picked member; see the two
        // handlers for what each also resets.
        String keyName = e.getProperty().getName();
        switch (keyName) {
            case "dimension":
                setDatasetFilterDimension(e);
                break;
            case "condition":

                setDatasetFilterValueByCondition(e);

                break;
            default:
                break;
        }
    }

    /**
     * 刷新字段-筛选字段
     */
    private void refreshDatasetFilter() {

        // Each column map supplies "id" and "name" here, and "number" and "col_type" in later
        // lookups. The combo stores the id string, so a row's "dimension" value is that id.
        List<Map<String, Object>> columnList = ReportDatasetHelper.invokeDatasetFilterColumn(this, getDmModelId(), getDatasetId());

        EntryGrid entryGrid = this.getControl(CTL_DATASET_FILTER_ENTRY);
        // Relies on the dimension combo being the first field editor of the grid. Reordering the
        // grid columns would make this cast fail.
        ComboEdit dimension = (ComboEdit) entryGrid.getFieldEdits().get(0);

        List<ComboItem> data = new ArrayList<>(columnList.size());
        for (Map<String, Object> obj : columnList) {

            data.add(new ComboItem(new LocaleString((String) obj.get("name")), (String) obj.get("id")));
        }
        dimension.setComboItems(data);

        List<DatasetFilterItem> datasetFilter = getDatasetFilter();
        // With no saved filter the entry is left as created and only the combo items change.
        if (Objects.isNull(datasetFilter) || CollectionUtils.isEmpty(datasetFilter)) {
            return;
        }
        //刷新分录-筛选字段
        buildDatasetFilterEntry(datasetFilter);

    }

    /**
     * 根据列表构建分录-筛选字段
     *
     * @param list 列表
     */
    private void buildDatasetFilterEntry(List<DatasetFilterItem> list) {

        if (Objects.isNull(list) || CollectionUtils.isEmpty(list)) {
            return;
        }
        // The tuple's p2 is the source model id and p3 is its model type. Both come from the
        // helper, and a null tuple leaves modelType empty.
        Tuple<String, Long, String> sourcePair = ReportDatasetHelper.getSourceModelId(getDmModelId());

        DynamicObject sourceModelDyn = ReportDatasetHelper.getSourceModelInfo(sourcePair);
        String modelType = "";
        if (Objects.nonNull(sourcePair)) {
            modelType = sourcePair.p3;
        }

        // Money key set: filter fields whose values are typed rather than picked as dimension
        // members.
        Set<String> moneyKeySet = ReportDatasetHelper.getMoneyKeySet(this, getDmModelId(), getDatasetId());
        // Deleting first and then creating exactly list.size() rows makes row index i line up with
        // item i.
        this.getModel().deleteEntryData(CTL_DATASET_FILTER_ENTRY);
        this.getModel().batchCreateNewEntryRow(CTL_DATASET_FILTER_ENTRY, list.size());
        // The setValue calls between beginInit and endInit load saved data, so they are not
        // treated as user edits that should clear a row.
        this.getModel().beginInit();
        for (int i = 0; i < list.size(); i++) {
            DatasetFilterItem item = list.get(i);

            String dimensionNumber = item.getDimensionNumber();
            getModel().setValue("link", item.getLink(), i);
            getModel().setValue("dimension", item.getDimensionId(), i);
            getModel().setValue("dimensionnumber", dimensionNumber, i);
            getModel().setValue("condition", item.getCondition(), i);
            getModel().setValue("memberid", item.getMemberId(), i);
            getModel().setValue("membernumber", item.getMemberNumber(), i);
            getModel().setValue("value", item.getValue(), i);

            //币种维度
            if (moneyKeySet.contains(dimensionNumber)) {
                getModel().setValue("dimension", dimensionNumber, i);
            } else {
                // For member rows the shown value is looked up again from the member number, which
                // replaces the saved text. The row then matches the name that btnok compares
                // against.
                String memberName = ReportDatasetHelper.getMemberName(modelType, sourceModelDyn, dimensionNumber,
                        item.getMemberNumber(), null);
                getModel().setValue("value", memberName, i);
            }

            //设置值是否可填
            setValuleEnable(i, item.getCondition());
        }
        this.getModel().endInit();
        // Refreshes the grid after the loop so all rows appear at once.
        this.getView().updateView(CTL_DATASET_FILTER_ENTRY);
    }

    /**
     * 设置值的是否可填
     *
     * @param row
     * @param condition
     */
    private void setValuleEnable(int row, String condition) {

        // These two conditions take no operand, so the value cell is locked. Every other
        // condition, including null, unlocks it.
        if (Objects.equals("is null", condition) ||
                Objects.equals("is not null", condition)) {
            this.getView().setEnable(false, row, new String[]{"value"});
        } else {
            this.getView().setEnable(true, row, new String[]{"value"});
        }
    }

    /**
     * 设置所有行
     */
    private void setAllValueEnable() {
        // Recomputes the lock state of every row from its stored condition. Handlers call this
        // after writing straight to row objects, before refreshing the grid.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CTL_DATASET_FILTER_ENTRY);
        for (int i = 0; i < entryEntity.size(); i++) {
            setValuleEnable(i, entryEntity.get(i).getString("condition"));
        }
    }

    /**
     * 新增行、删除行的准备操作
     *
     * @param operateKey
     * @param args
     */
    private void beforeDatasetFilterOp(String operateKey, BeforeDoOperationEventArgs args) {
    }

    /**
     * 单元格点击事件 CTL_DATASET_FILTER_ENTRY
     *
     * @param key
     */
    private void cellClickByDatasetFilter(String key) {
        //当前选中行
        int row = this.getModel().getEntryCurrentRowIndex(CTL_DATASET_FILTER_ENTRY);
        // All handlers act on the grid's current row, so they assume the click or change happened
        // on that row.
        DynamicObject rowEntity = this.getModel().getEntryRowEntity(CTL_DATASET_FILTER_ENTRY, row);
        switch (key) {
            case "value"://筛选值


                // Money-key fields have no member F7. Clicking their value cell does nothing,
                // which leaves the cell for typed input.
                Set<String> moneyKeySet = ReportDatasetHelper.getMoneyKeySet(this, getDmModelId(), getDatasetId());

                String dimensionIdStr = (String) rowEntity.get("dimension");
                if (moneyKeySet.contains(dimensionIdStr)) {
                    return;
                }

                // The order of checks is field first, then condition, then the no-operand
                // conditions. Each failing check stops before an F7 opens.
                if (StringUtils.isEmpty(dimensionIdStr)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择“筛选字段”。", "DatasetFilterEntryPlugin_0", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                String condition = (String) rowEntity.get("condition");
                if (Objects.isNull(condition)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择“筛选方式”。", "DatasetFilterEntryPlugin_1", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                if (Objects.equals("is null", condition) ||
                        Objects.equals("is not null", condition)) {
                    return;
                }

                // By this point the field is not a money key, so its combo id is parsed as a
                // numeric dimension id.
                singleMemberF7Click(getDmModelId(), Long.valueOf(dimensionIdStr));

                break;
            default:
                break;
        }
    }

    /**
     * 单成员f7
     */
    private void singleMemberF7Click(Long dmmodelId, Long dimensionId) {
        // Without a source model no F7 opens. Otherwise p3 is parsed as an int model type for the
        // F7 factory.
        Tuple<String, Long, String> sourcePair = ReportDatasetHelper.getSourceModelId(dmmodelId);
        if (Objects.isNull(sourcePair)) {
            return;
        }
        Long sourceModelId = sourcePair.p2;
        String modelType = sourcePair.p3;

        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBaseDataEditSingleMemberF7Dm(this.getView(),
                this.getModel(), sourceModelId, dimensionId, CLOSEDCALLBACK_FILTER_VALUE, null,
                false, SingleF7TypeEnum.DM, false, Integer.parseInt(modelType));

        // The callback class name and the action id CLOSEDCALLBACK_FILTER_VALUE bring the
        // selection back to closedCallBack. Adding this plugin as a before-select listener lets
        // beforeF7Select narrow the member list.
        f7.setCallBackClassName(this.getClass().getName());

        f7.setDisplayProp("name");
        f7.addBeforeF7SelectListener(this);
        f7.click();

    }

    /**
     * 前端校验，过滤成员
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // The same current row as the one that opened the F7 supplies the dimension to filter on.
        int row = this.getModel().getEntryCurrentRowIndex(CTL_DATASET_FILTER_ENTRY);
        DynamicObject rowEntity = this.getModel().getEntryRowEntity(CTL_DATASET_FILTER_ENTRY, row);

        String dimensionIdStr = (String) rowEntity.get("dimension");

        // Members are limited to this page's model id and the row's dimension. The dimension id
        // string is converted with LongUtil.
        Long modelid = getDMModel().getLong("id");
        QFilter qFilter = new QFilter("model", "=", modelid);
        qFilter.and(new QFilter("dimension", "=", LongUtil.toLong(dimensionIdStr)));

        ((BasedataEditSingleMemberF7) beforeF7SelectEvent.getSource()).setCustomFilter(qFilter);
        List<QFilter> filterList = new ArrayList<QFilter>(1);
        filterList.add(qFilter);
        beforeF7SelectEvent.setCustomQFilters(filterList);
    }

    /**
     * 设置选中行的筛选字段值 CTL_DATASET_FILTER_ENTRY
     *
     * @param e
     */
    private void setDatasetFilterValue(ClosedCallBackEvent e) {
        // Null or any other return type, such as a closed dialog with no pick, leaves the row
        // unchanged.
        if (e.getReturnData() instanceof DynamicObject) {
            DynamicObject returnData = (DynamicObject) e.getReturnData();

            //当前选中行
            int row = this.getModel().getEntryCurrentRowIndex(CTL_DATASET_FILTER_ENTRY);
            DynamicObject rowDyn = this.getModel().getEntryRowEntity(CTL_DATASET_FILTER_ENTRY, row);

            // Writes straight to the row object instead of through the model, so updateView below
            // is needed for the grid to show the name, id and number.
            rowDyn.set("value", returnData.getString("name"));
            rowDyn.set("memberid", returnData.getLong("id"));
            rowDyn.set("membernumber", returnData.getString("number"));

            setAllValueEnable();

            this.getView().updateView(CTL_DATASET_FILTER_ENTRY);
        }

    }

    /**
     * 筛选字段变更时，设置选中行的维度编码并清空筛选值 CTL_DATASET_FILTER_ENTRY
     *
     * @param e
     */
    private void setDatasetFilterDimension(PropertyChangedArgs e) {
        // Rows of a money field keep the key itself as the dimension number, because the combo id
        // and the number are the same for them.
        Set<String> moneyKeySet = ReportDatasetHelper.getMoneyKeySet(this, getDmModelId(), getDatasetId());

        //当前选中行
        int row = this.getModel().getEntryCurrentRowIndex(CTL_DATASET_FILTER_ENTRY);
        DynamicObject rowDyn = this.getModel().getEntryRowEntity(CTL_DATASET_FILTER_ENTRY, row);
        String dimensionId = rowDyn.getString("dimension");
        if (moneyKeySet.contains(dimensionId)) {
            rowDyn.set("dimensionnumber", dimensionId);
        } else {
            // Other fields look up the column whose id matches the combo value and take its
            // "number". When nothing matches, the number is set to null.
            List<Map<String, Object>> columnList = ReportDatasetHelper.invokeDatasetFilterColumn(this, getDmModelId(), getDatasetId());

            Map<String, Object> column = columnList.stream()
                    .filter(o -> Objects.equals(o.get("id"), dimensionId))
                    .findFirst().orElse(null);
            //维度字段
            rowDyn.set("dimensionnumber", Objects.nonNull(column) ? column.get("number") : null);
        }

        // A member picked for the previous field does not belong to the new one, so all three
        // value fields are cleared.
        rowDyn.set("value", null);
        rowDyn.set("memberid", null);
        rowDyn.set("membernumber", null);

        setAllValueEnable();

        this.getView().updateView(CTL_DATASET_FILTER_ENTRY);
    }

    /**
     * 筛选方式变更时，清空选中行的筛选值并设置是否可填
     *
     * @param e
     */
    private void setDatasetFilterValueByCondition(PropertyChangedArgs e) {
        //当前选中行
        int row = this.getModel().getEntryCurrentRowIndex(CTL_DATASET_FILTER_ENTRY);
        DynamicObject rowDyn = this.getModel().getEntryRowEntity(CTL_DATASET_FILTER_ENTRY, row);

        // Reads the new condition from the change set because the handler needs it before the row
        // is refreshed.
        String newCondition = (String) e.getChangeSet()[0].getNewValue();

        //设置值单元格是否可填
        setValuleEnable(row, newCondition);

        // A change of condition also drops the previous value, even when both the old and the new
        // condition take an operand.
        rowDyn.set("value", null);
        rowDyn.set("memberid", null);
        rowDyn.set("membernumber", null);

        setAllValueEnable();
        this.getView().updateView(CTL_DATASET_FILTER_ENTRY);
    }

    /**
     * 提交筛选条件结果
     */
    private void btnok() {
        // Checks rows in order and stops at the first failure, showing its seq; nothing is
        // returned to the parent until every row passes. For example, row 2 with condition "=" and
        // a typed value but no picked member fails the F7 check with seq 2.
        Set<String> moneyKeySet = ReportDatasetHelper.getMoneyKeySet(this, getDmModelId(), getDatasetId());

        Tuple<String, Long, String> sourcePair = ReportDatasetHelper.getSourceModelId(getDmModelId());

        // The source model info and type are read once here and reused for every row's member name
        // check below.
        DynamicObject sourceModelDyn = ReportDatasetHelper.getSourceModelInfo(sourcePair);
        String modelType = "";
        if (Objects.nonNull(sourcePair)) {
            modelType = sourcePair.p3;
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CTL_DATASET_FILTER_ENTRY);
        for (DynamicObject entry : entryEntity) {
            String seq = entry.getString("seq");
            String dimension = entry.getString("dimension");
            String condition = entry.getString("condition");
            String value = entry.getString("value");
            String dimensionNumber = entry.getString("dimensionnumber");

            String memberNumber = entry.getString("membernumber");

            if (StringUtils.isEmpty(dimension)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("第 %s 行请录入“筛选字段”。", "DatasetFilterEntryPlugin_2", "fi-bcm-formplugin", new Object[0]), seq));
                return;
            }

            if (StringUtils.isEmpty(condition)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("第 %s 行请录入“筛选方式”。", "DatasetFilterEntryPlugin_3", "fi-bcm-formplugin", new Object[0]), seq));
                return;
            }
            // A value is required unless the condition is "is null" or "is not null".
            if (StringUtils.isEmpty(value)
                    && !Objects.equals("is null", condition)
                    && !Objects.equals("is not null", condition)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("第 %s 行请录入“筛选值”。","DatasetFilterEntryPlugin_4", "fi-bcm-formplugin", new Object[0]), seq));
                return;
            }
            //币种特殊处理
            if (!moneyKeySet.contains(dimensionNumber)
                    && !Objects.equals("is null", condition)
                    && !Objects.equals("is not null", condition)) {


                if (StringUtils.isEmpty(memberNumber)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("第 %s 行“筛选值”请通过维度成员F7页面选项录入。", "DatasetFilterEntryPlugin_14", "fi-bcm-formplugin", new Object[0]), seq));
                    return;
                }

                // Looks up the current member name from the stored number. If the user edited the
                // text after picking a member, the names differ and the row is rejected.
                String memberName = ReportDatasetHelper.getMemberName(modelType, sourceModelDyn, dimensionNumber,
                        memberNumber, null);

                if (!Objects.equals(memberName, value)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("第 %1$s 行“筛选值”录入的 “%2$s” 与维度成员F7页面选项不一致。",
                            "DatasetFilterEntryPlugin_15", "fi-bcm-formplugin", new Object[0]), seq, value));
                    return;
                }


            }

        }

        // Runs only after every row has passed. The list is sent as a JSON string, the same form
        // that getDatasetFilter reads.
        List<DatasetFilterItem> returnEntryentity = returnDatasetFilterDyn(entryEntity);
        this.getView().returnDataToParent(JacksonUtils.toJson(returnEntryentity));

        // Closes after returning the data, so the parent receives the filters in its own closed
        // callback.
        this.getView().close();

    }

    /**
     * 将分录 CTL_DATASET_FILTER_ENTRY 转换为筛选条件列表
     *
     * @param list
     * @return
     */
    private List<DatasetFilterItem> returnDatasetFilterDyn(DynamicObjectCollection list) {

        // Builds one item per grid row in grid order. The money key set decides which rows store
        // dimension id 0.
        Set<String> moneyKeySet = ReportDatasetHelper.getMoneyKeySet(this, getDmModelId(), getDatasetId());

        List<DatasetFilterItem> filterItems = new ArrayList<>();
        DatasetFilterItem filterItem = null;

        for (DynamicObject e : list) {

            String dimensionNumber = e.getString("dimensionnumber");

            filterItem = new DatasetFilterItem();

            filterItem.setLink(e.getString("link"));
            
            //币种特殊处理，维度id统一为0
            if (moneyKeySet.contains(dimensionNumber)) {
                // Money fields have no numeric dimension id, so 0 is stored and the field is
                // identified by its dimension number alone. buildDatasetFilterEntry uses that
                // number to restore the combo.
                filterItem.setDimensionId((long) 0);
            } else {
                filterItem.setDimensionId(e.getLong("dimension"));
            }

            filterItem.setDimensionNumber(dimensionNumber);

            filterItem.setCondition(e.getString("condition"));

            filterItem.setMemberId(e.getLong("memberid"));
            filterItem.setMemberNumber(e.getString("membernumber"));
            filterItem.setValue(e.getString("value"));

            filterItems.add(filterItem);
        }

        return filterItems;
    }

    /**
     * 显示筛选视图
     *
     * @param dyn
     * @return
     */
    public static String getFilterView(DatasetFilterItem dyn, List<Map<String, Object>> columnList,
                                       boolean lastRow, String modelType, DynamicObject sourceModelDyn) {

        // Matches the column by dimension number, unlike setDatasetFilterDimension, which matches
        // by id. When no column matches, the name stays null and the type defaults to "2".
        Map<String, Object> map = columnList.stream()
                .filter(e -> Objects.equals(dyn.getDimensionNumber(), e.get("number")))
                .findFirst().orElse(null);

        String dimensionName = null;
        String type = "2";
        if (Objects.nonNull(map)) {
            dimensionName = (String) map.get("name");
            type = (String) map.get("col_type");
        }

        StringBuilder view = new StringBuilder();
        view.append(dimensionName).append(" ")
                .append(getName(dyn.getCondition())).append(" ");

        // A column type of "1" prints the member name looked up from the member number. Any other
        // type, including the default, prints the stored value text.
        if (Objects.equals("1", type)) {
            view.append(ReportDatasetHelper.getMemberName(modelType, sourceModelDyn,
                    dyn.getDimensionNumber(), dyn.getMemberNumber(), null));
        } else {
            view.append(dyn.getValue());
        }

        // Every row except the last gets its link label and a newline. For example, a row with
        // ">=" and link "and" prints the field name, the ">=" label, the value, then the "and"
        // label and a line break.
        if (!lastRow) {
            view.append(" ").append(getName(dyn.getLink())).append("\n");
        }

        return view.toString();
    }

    /**
     * Maps an operator or link key to its localized label. Keys not listed give an empty string.
     */
    public static String getName(String key) {

        String name = "";
        switch (key) {
            case "=":
                name = ResManager.loadKDString("等于", "DatasetFilterEntryPlugin_5", "fi-bcm-formplugin", new Object[0]);
                break;
            case "!=":
                name = ResManager.loadKDString("不等于", "DatasetFilterEntryPlugin_6", "fi-bcm-formplugin", new Object[0]);
                break;
            case ">":
                name = ResManager.loadKDString("大于", "DatasetFilterEntryPlugin_7", "fi-bcm-formplugin", new Object[0]);
                break;
            case ">=":
                name = ResManager.loadKDString("大于等于", "DatasetFilterEntryPlugin_8", "fi-bcm-formplugin", new Object[0]);
                break;
            case "<":
                name = ResManager.loadKDString("小于", "DatasetFilterEntryPlugin_9", "fi-bcm-formplugin", new Object[0]);
                break;
            case "<=":
                name = ResManager.loadKDString("小于等于", "DatasetFilterEntryPlugin_10", "fi-bcm-formplugin", new Object[0]);
                break;
            case "is null":
                name = ResManager.loadKDString("为空", "DatasetFilterEntryPlugin_11", "fi-bcm-formplugin", new Object[0]);
                break;
            case "is not null":
                name = ResManager.loadKDString("不为空", "DatasetFilterEntryPlugin_12", "fi-bcm-formplugin", new Object[0]);
                break;
            case "and":
                name = ResManager.loadKDString("并且", "DatasetFilterEntryPlugin_13", "fi-bcm-formplugin", new Object[0]);
                break;
            default:
                break;
        }

        return name;
    }

}
