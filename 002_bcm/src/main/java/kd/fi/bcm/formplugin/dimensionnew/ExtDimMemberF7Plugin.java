/*
 * Drives the single-select F7 dialog for extended dimension members. After the form is created,
 * the "extendmodel" combo is filled with the allowed extended models and one is preselected. A
 * change to that combo clears and refreshes the list, whose filter is rebuilt from the selected
 * model's fields in setFilter. beforePackageData highlights the row given by the "field"
 * parameter. OK validates that a model and a row are chosen, then returns a Tuple of model id,
 * member id and the "controlKey" parameter to the parent and closes the view. A double-click on a
 * form whose id ends in "f7" returns the same Tuple without that validation.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 描述: 拓展维度成员控件，单选
 *
 */
public class ExtDimMemberF7Plugin extends AbstractBaseListPlugin {

    private static Log log = LogFactory.getLog(ExtDimMemberF7Plugin.class);

    private static final String CONTROL_MODEL = "extendmodel";
    private static final String CONTROL_BILLLISTAP = "billlistap";
    private static final String BTN_OK = "btnok";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        loadExtendmodel();
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        e.getQFilters().add(buildBillListFilter());
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        // The preselection is skipped when no "field" parameter is passed.
        Long extendFieldId = (Long) this.getFormCustomParam("field");
        if (Objects.isNull(extendFieldId)) {
            return;
        }
        BillList billList = (BillList) this.getControl(CONTROL_BILLLISTAP);
        // "row" is the index within the current page's data, so a matching member on another page
        // is not selected.
        int row = 0;
        for (DynamicObject dyn : e.getPageData()) {
            if (extendFieldId.equals(dyn.getLong("id"))) {
                billList.selectRows(row);
                break;
            }
            row++;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        switch (keyName) {
            case CONTROL_MODEL:
                refreshBillList();
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_OK:
                if (validate()) {
                    btnOk();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 加载拓展模型
     */
    private void loadExtendmodel() {
        // 参数
        Long modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");
        Long extendModelId = (Long) this.getFormCustomParam("model");

        Set<Long> modelIds = new HashSet<>();
        // 如果传入了拓展模型ID，只加载该拓展模型
        Object filterModelId = this.getFormCustomParam("filterModelId");
        if (Objects.nonNull(filterModelId)) {
            modelIds.add(Long.valueOf(filterModelId.toString()));
        } else {
            Object seller = this.getFormCustomParam("seller");
            Object purchaser = this.getFormCustomParam("purchaser");
            Object mergenode = this.getFormCustomParam("mergenode");

            // Ids are taken only when they arrive as Long, and any other type is ignored. The set
            // removes duplicates, for example when seller and purchaser carry the same id.
            if (Objects.nonNull(seller) && seller instanceof Long) {
                modelIds.add((Long) seller);
            }
            if (Objects.nonNull(purchaser) && purchaser instanceof Long) {
                modelIds.add((Long) purchaser);
            }
            if (Objects.nonNull(mergenode) && mergenode instanceof Long) {
                modelIds.add((Long) mergenode);
            }
        }

        QFilter filter = new QFilter("model", "=", modelId);
        // Only rows with status "C" are offered, sorted by number.
        filter.and("status", "=", "C");
        filter.and("id", "in", modelIds);
        DynamicObjectCollection extendsModelList = QueryServiceHelper.query("bcm_extendsmodel", "id,number,name", new QFilter[]{filter}, "number");

        ComboEdit comboEdit = (ComboEdit) this.getControl(CONTROL_MODEL);
        List<ComboItem> data = new ArrayList<>(extendsModelList.size());
        for (DynamicObject obj : extendsModelList) {
            // Each combo item shows the name and stores the id as text, which is why the combo
            // value is read back as a String later.
            data.add(new ComboItem(new LocaleString(obj.getString("name")), obj.getString("id")));
        }
        comboEdit.setComboItems(data);

        // With no preset model, the first model by number is chosen, and none is chosen when the
        // query is empty.
        if (Objects.isNull(extendModelId) && CollectionUtils.isNotEmpty(extendsModelList)) {
            extendModelId = extendsModelList.get(0).getLong("id");
        }
        this.getModel().setValue(CONTROL_MODEL, Objects.toString(extendModelId, null));
    }

    /**
     * 刷新列表
     */
    private void refreshBillList() {
        BillList billList = (BillList) this.getControl(CONTROL_BILLLISTAP);
        // The selection is cleared first so that a row chosen under the previous model is not
        // carried into the new list.
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * 构建列表查询条件
     */
    private QFilter buildBillListFilter() {
        String extendModelId = (String) this.getValue(CONTROL_MODEL);
        // When no model is chosen, the extended-model field lookup is skipped and only an id
        // condition is returned.
        if (StringUtils.isEmpty(extendModelId)) {
            return new QFilter("id", "=", 0l);
        }
        QFilter qf = new QFilter("extmodelid", "=", Long.valueOf(extendModelId));
        DynamicObjectCollection fieldCol = QueryServiceHelper.query("bcm_extmodelfield", "extfield", new QFilter[]{qf});

        // The members allowed in the list are the extfield ids linked to the selected extended
        // model in bcm_extmodelfield.
        Set<Long> fields = fieldCol.stream().map(f -> f.getLong("extfield")).collect(Collectors.toSet());
        // 模型
        Long modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("id", "in", fields);
        filter.and("status", "=", "C");

        return filter;
    }

    /**
     * 点击【确定】按钮
     */
    private void btnOk() {
        // 业务模型
        Long extendModelId = null;
        String extendModelIdStr = (String) this.getModel().getValue(CONTROL_MODEL);
        if (StringUtils.isNotEmpty(extendModelIdStr)) {
            extendModelId = Long.valueOf(extendModelIdStr);
        }
        // 维度成员
        Long extendFieldId = null;
        BillList billList = (BillList) this.getControl(CONTROL_BILLLISTAP);
        // Only the first selected row is used, since the dialog is single-select.
        if (billList.getSelectedRows().size() > 0) {
            ListSelectedRowCollection list = billList.getSelectedRows();
            ListSelectedRow row = list.get(0);
            extendFieldId = (Long) row.getPrimaryKeyValue();
        }

        // Either id may be null here when btnOk is reached through a double-click rather than
        // through validate().
        Tuple returnData = new Tuple(extendModelId, extendFieldId, this.getFormCustomParam("controlKey"));
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    /**
     * 校验是否已选择业务模型和拓展维度成员
     *
     * @return true-校验通过；false-校验不通过
     */
    private boolean validate() {
        String extendModelId = (String) this.getValue(CONTROL_MODEL);
        if (StringUtils.isEmpty(extendModelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“业务模型”。", "ExtDimMemberF7Plugin_0", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // 维度成员
        BillList billList = (BillList) this.getControl(CONTROL_BILLLISTAP);
        if (0 == billList.getSelectedRows().size()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“拓展维度成员”。", "ExtDimMemberF7Plugin_1", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        BillList list = (BillList) evt.getSource();
        String formId = list.getView().getFormShowParameter().getFormId();
        // A double-click returns at once only on "f7" forms with a focused row. On other forms it
        // does nothing beyond the base handling.
        if (!formId.endsWith("f7") || list.getFocusRowPkId() == null) {
            return;
        }
        btnOk();
    }
}
