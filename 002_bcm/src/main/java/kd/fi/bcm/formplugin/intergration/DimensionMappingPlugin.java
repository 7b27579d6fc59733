/*
 * Edits a model's pairings of an own dimension to an other dimension in an entry grid, with the
 * current tab deciding whether float or non-float pairings are shown. Rows are read from
 * bcm_dimensionmapnew filtered by the modelId custom parameter and the tab's isfloat flag, and the
 * grid is rebuilt on new data, on tab switch and after each save. Saving replaces every stored
 * pairing for that model and tab with the complete grid rows. The page cache keys "ischange",
 * "save" and "close" work together so that closing with unsaved edits asks for confirmation first.
 * The other-dimension picker hides ids already used in the grid.
 */
package kd.fi.bcm.formplugin.intergration;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

public class DimensionMappingPlugin extends AbstractBaseListPlugin implements TabSelectListener {

    /**
     * Key of the float tab; isFloatTab compares the current tab against this same literal.
     */
    public static final String FLOAT_TAB = "floattab";

    public static final String ENTRYENTITY = "entryentity";

    /**
     * Page cache key set once the user confirms closing without saving; it is also the confirm
     * callback id.
     */
    private static final String CLOSE = "close";
    /**
     * Page cache key set by a successful save and removed by any later edit or row deletion.
     */
    private static final String SAVE = "save";

    // ------------------------------------------操作日志 start------------------------------------------
    private String getOperationDimensionMapping() {
        return ResManager.loadKDString("维度映射", "DimensionMappingPlugin_0", "fi-bcm-formplugin");
    }

    private String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "DimensionMappingPlugin_1", "fi-bcm-formplugin");
    }

    // ------------------------------------------操作日志 end------------------------------------------
    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 接口注册
        this.addClickListeners("btn_save");
        // The owndim picker is hooked here so beforeF7Select can limit its list to the current
        // model.
        BasedataEdit edit = (BasedataEdit) this.getControl("owndim");
        if (edit != null) {
            edit.addBeforeF7SelectListener(this);
        }
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {

        // The explicit filter refresh after rebuilding is needed because bulidEntry only refreshes
        // it when rows were loaded, so switching to a tab with no pairings would otherwise keep
        // the previous tab's exclusion list.
        this.bulidEntry();
        // 分录重建后，重刷过滤条件
        this.refleshFilterIdList();
    }

    // 根据tab控件 获取当前页签的标识
    private String getTabKey() {
        Tab tab = this.getControl("tabap");
        return tab.getCurrentTab();
    }

    /*
     * 是否是浮动科目页签
     */
    private boolean isFloatTab() {
        return "floattab".equals(getTabKey());
    }

    // 监听保存按钮事件
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control src = (Control) evt.getSource();
        String key = src.getKey();
        // 保存按钮
        if (StringUtil.equals(key, "btn_save")) {
            // 先取出当前模型
            String modelId = (String) this.getView().getFormShowParameter().getCustomParam("modelId");
            // The boolean goes into new records, while the query filter below uses the character
            // form; on the float tab that is isfloat '1', otherwise '0'.
            boolean isfloat = this.isFloatTab();
            QFBuilder builder = new QFBuilder("model", QCP.equals, LongUtil.toLong(modelId));
            char mappingType = this.isFloatTab() ? '1' : '0';
            builder.add("isfloat", QCP.equals, mappingType);
            // Stored pairings for this model and tab are deleted before any row is read, so the
            // save is a full replace: grid rows that are dropped below are gone afterwards.
            DeleteServiceHelper.delete("bcm_dimensionmapnew", builder.toArray());
            // 取分录数据
            DynamicObjectCollection datas = this.getModel().getEntryEntity(ENTRYENTITY);
            List<DynamicObject> dimMaps = new ArrayList<>();
            for (DynamicObject data : datas) {
                String ownDim = data.getString("owndim.id");
                String otherDim = data.getString("otherdim.id");
                // A row counts only when both dimensions are filled; half-filled rows are not
                // stored and disappear when the grid is reloaded.
                if (ownDim == null || otherDim == null) {
                    continue;
                }
                DynamicObject dimmembMappingDynamicObject = getDimmembMappingDynamicObject(ownDim, otherDim, isfloat);
                dimMaps.add(dimmembMappingDynamicObject);
            }
            SaveServiceHelper.save(dimMaps.toArray(new DynamicObject[] {}));
            // Reloading from storage shows exactly what was saved, without the skipped incomplete
            // rows.
            bulidEntry();
            // 写入操作日志
            this.writeOperationLog(this.getOperationDimensionMapping(), this.getOperationStstusSuccess());
            // Setting this flag lets beforeClosed pass without a prompt, even though "ischange"
            // remains in the cache.
            this.getView().getPageCache().put(SAVE, SAVE);
            this.getView().showSuccessNotification(
                ResManager.loadKDString("保存成功。", "DimensionMappingPlugin_2", "fi-bcm-formplugin"));
        }
    }

    private DynamicObject getDimmembMappingDynamicObject(String ownDim, String otherDim, boolean isfloat) {
        // 新增
        DynamicObject dimmembMappingDynamicObject =
            BusinessDataServiceHelper.newDynamicObject("bcm_dimensionmapnew");
        // The model is set from the raw modelId custom parameter, the same value the delete and
        // load filters convert with LongUtil.toLong.
        dimmembMappingDynamicObject.set("model", this.getView().getFormShowParameter().getCustomParam("modelId"));
        // 本方维度
        dimmembMappingDynamicObject.set("dimension", ownDim);
        // 对方维度
        dimmembMappingDynamicObject.set("dimensionmap", otherDim);
        dimmembMappingDynamicObject.set("isfloat", isfloat);
        return dimmembMappingDynamicObject;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.bulidEntry();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 分录删除
        if (StringUtil.equals(afterDoOperationEventArgs.getOperateKey(), "deleteentry")) {
            // Removing a row frees its other dimension, so the exclusion filter is rebuilt, and
            // the page is marked as changed and no longer saved.
            this.refleshFilterIdList();
            this.getView().getPageCache().put("ischange", "true");
            this.getView().getPageCache().remove(SAVE);
        }
    }

    private void bulidEntry() {
        // 先取出当前模型
        IDataModel model = this.getModel();
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("modelId");

        QFBuilder builder = new QFBuilder("model", QCP.equals, LongUtil.toLong(modelId));
        char mappingType = this.isFloatTab() ? '1' : '0';
        builder.add("isfloat", QCP.equals, mappingType);

        DynamicObjectCollection dimensionMap = QueryServiceHelper.query("bcm_dimensionmapnew", "dimension,dimensionmap",
            builder.toArray());
        // Existing rows are cleared first so a tab switch or reload never mixes rows of two
        // mapping types.
        model.deleteEntryData(ENTRYENTITY);
        if (dimensionMap != null && dimensionMap.size() > 0) {
            // The returned row indexes line up with the query results by position, so result i
            // fills row rows[i].
            int[] rows = model.batchCreateNewEntryRow(ENTRYENTITY, dimensionMap.size());
            for (int i = 0; i < dimensionMap.size(); i++) {
                int rowNum = rows[i];
                DynamicObject dimensionMember = dimensionMap.get(i);
                model.setValue("owndim", dimensionMember.get("dimension"), rowNum);
                model.setValue("otherdim", dimensionMember.get("dimensionmap"), rowNum);
            }
            this.refleshFilterIdList();
        }

    }

    /*
     * 对方维度过滤已选项
     */
    private void refleshFilterIdList() {
        // Gathers the other dimension id of every grid row, duplicates included.
        List<Long> list = new ArrayList(10);
        DynamicObjectCollection data = this.getModel().getEntryEntity(ENTRYENTITY);
        for (DynamicObject dat : data) {
            list.add(dat.getLong("otherdim.id"));
        }

        if (!list.isEmpty()) {
            ItemClassEdit icd = this.getControl("otherdim");
            // For example, rows holding other dimensions 101 and 102 give the filter id not in
            // (101, 102), so neither can be picked again.
            QFilter filter = new QFilter("id", "not in", list);
            icd.setQFilter(filter);
        } else {
            ItemClassEdit icd = this.getControl("otherdim");
            // With no rows left, nothing is excluded and the picker shows all members.
            icd.setQFilter(null);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Any field change marks the page as edited and drops the saved flag, so closing will
        // prompt until the next save.
        this.getView().getPageCache().put("ischange", "true");
        this.getView().getPageCache().remove(SAVE);
        String name = e.getProperty().getName();
        // 值改变
        if (StringUtil.equals(name, "otherdim") || StringUtil.equals(name, "owndim")) {
            // Only the first entry of the change set is checked, so the row index and old value
            // come from that one change.
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject newValue = (DynamicObject) changeData.getNewValue();
            DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
            // Clearing either dimension is undone by writing the old value back into the same row,
            // so a filled cell cannot be blanked from the field.
            if (newValue == null) {
                // 清空时恢复为原值
                getModel().setValue(name, oldValue, changeData.getRowIndex());
            }
            // 对方维度可选范围变化
            if (StringUtil.equals(name, "otherdim")) {
                // A new other dimension changes which ids are taken, so the picker filter is
                // rebuilt; owndim changes do not affect it.
                this.refleshFilterIdList();
            }
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        BasedataEdit source = (BasedataEdit) beforeF7SelectEvent.getSource();
        String key = source.getKey();
        if (StringUtil.equals(key, "owndim")) {
            List<QFilter> qFilterList = new ArrayList<QFilter>();
            // Own dimensions are limited to the model passed in the custom parameter.
            qFilterList.add(new QFilter("model", QCP.equals,
                LongUtil.toLong((String) this.getView().getFormShowParameter().getCustomParam("modelId"))));
            if (this.isFloatTab()) {// 浮动科目仅可选内部往来维度或非系统维度
                // On the float tab the choice is further narrowed to the intercompany dimension or
                // any non-system dimension.
                qFilterList.add(new QFilter("number", QCP.equals, DimEntityNumEnum.INTERCOMPANY.getNumber()).or(
                    new QFilter("issysdimension", QCP.equals, false)));
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The prompt appears only when something changed, nothing was saved since, and closing was
        // not already confirmed.
        if (this.getView().getPageCache().get(SAVE) == null && this.getView().getPageCache().get(CLOSE) == null
            && this.getView().getPageCache().get("ischange") != null) {
            // 检测到您有更改内容，是否不保存直接退出？ 若不保存，将丢失这些更改。
            this.getView()
                .showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。",
                    "DimensionMappingPlugin_3", "fi-bcm-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(CLOSE, this));
            // Closing is cancelled for now; confirmCallBack closes the view itself if the user
            // answers Yes.
            e.setCancel(true);

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (CLOSE.equals(callBackId)) {
            if ("Yes".equals(messageBoxClosedEvent.getResultValue())) {
                // The close flag is set before close() so that the second beforeClosed pass lets
                // the view close without asking again.
                this.getView().getPageCache().put(CLOSE, CLOSE);
                this.getView().close();
            }
        }

    }

}
