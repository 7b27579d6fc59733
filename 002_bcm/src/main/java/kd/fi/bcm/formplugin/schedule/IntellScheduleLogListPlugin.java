/*
 * Drives a list of intelligent-scheduling log records limited to one model, with a toolbar export.
 * The model field is seeded from the form's custom parameter, and setFilter adds a model condition
 * taken from getModelId. The custom data provider swaps the showexecutor column's property for a
 * plain named property and records the column in newListFields. beforePackageData then adds those
 * properties to each page's type and fills them with the executor's name, so it relies on the
 * provider having run first. Export uses the selected row ids, or the whole current model when
 * nothing is selected.
 */
package kd.fi.bcm.formplugin.schedule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

public class IntellScheduleLogListPlugin extends AbstractBaseListPlugin {
    private static final String M_MODEL = "model";
    private static final String EXPORT = "btn_export";
    private static final String BILL_LIST_AP = "billlistap";

    private static final String SHOW_EXECUTOR = "showexecutor";
    private static final String EXECUTOR = "executor";
    private static final String NUMBER = "number";

    /**
     * Appended to by the provider's setListFields and read by beforePackageData. It is never
     * cleared, so each setListFields call that meets a showexecutor column adds another entry.
     */
    private List<ListField> newListFields = new ArrayList<>(10);


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Copies the model passed in by the opener into the model field. Later changes to that
        // field are handled in propertyChanged.
        setValue(M_MODEL, getView().getFormShowParameter().getCustomParam(M_MODEL));
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The anonymous provider overrides only setListFields and leaves all other loading to the
        // default ListDataProvider.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public void setListFields(List<ListField> listFields) {
                for (ListField listField : listFields) {
                    if (SHOW_EXECUTOR.equals(listField.getFieldName())) {
                        //执行人显示列改用一个普通属性，用来存放执行人名称
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName(SHOW_EXECUTOR);
                        // The column now points at a bare named property, so its cell value has to
                        // be supplied in beforePackageData rather than read from the stored
                        // record.
                        listField.setFieldProp(dp);
                        //记录下来，打包数据时补充到数据类型中
                        newListFields.add(listField);
                    }
                }
                super.setListFields(listFields);
            }
        });
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        for (ListField newListField : newListFields) {
            //将自定义列的属性加入页面数据的类型
            e.getPageData().getDynamicObjectType().addProperty((DynamicProperty) newListField.getFieldProp());
        }
        // This runs after the type has gained the property, so set can resolve showexecutor on
        // every row of the page.
        for (DynamicObject pageDatum : e.getPageData()) {
            //用执行人名称填充"showexecutor"列
            pageDatum.set(SHOW_EXECUTOR, setShowType(pageDatum.getDynamicObject(EXECUTOR)));
        }
    }

    /**
     * Reads the name field of the given executor object. Despite the method name, it sets nothing.
     */
    private String setShowType(DynamicObject dy) {
        //返回执行人的名字
        return dy.getString("name");
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case M_MODEL:
                // Clearing the model is undone by writing the old value back, so the field is not
                // left empty. A real change refreshes the list and drops the selection, which may
                // still hold rows of the previous model.
                if (e.getChangeSet()[0].getNewValue() == null) {
                    setValue(M_MODEL, e.getChangeSet()[0].getOldValue());
                } else {
                    BillList billListAp = getBillListAp();
                    billListAp.refresh();
                    billListAp.clearSelection();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        switch (key) {
            case EXPORT:
                QFilter qFilter;
                ListSelectedRowCollection selectedRows = getBillListAp().getSelectedRows();
                // With no row selected, the export covers every log of the current model;
                // otherwise it covers only the chosen rows.
                if (selectedRows.isEmpty()) {
                    qFilter = new QFilter(M_MODEL, "=", getModelId());
                } else {
                    // Each primary key is parsed through toString, so a key 1001 becomes the Long
                    // 1001.
                    List<Long> ids = selectedRows.stream().map(row -> Long.valueOf(row.getPrimaryKeyValue().toString())).collect(Collectors.toList());
                    qFilter = new QFilter("id", "in", ids);
                }
                this.exportData("bcm_intelschedule_log", qFilter.toArray(), ResManager.loadKDString("智能调度日志","IntellScheduleLogListPlugin_0", "fi-bcm-formplugin", new Object[0]));
                break;
            default:
                break;
        }
    }

    private BillList getBillListAp() {
        return (BillList) getView().getControl(BILL_LIST_AP);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        //对执行日志限制当前模型的过滤
        e.getQFilters().add(new QFilter("model", "=", getModelId()));
    }

    /**
     * 导出
     *
     * @param entityName 实体标识
     * @param qFilters   过滤条件
     * @param filename   导出文件名字，默认为导出数据
     */
    protected void exportData(String entityName, QFilter[] qFilters, String filename, String templateNumber) {
        // An empty filter array returns at once, exporting nothing and showing no message.
        if (qFilters.length == 0) {
            return;
        }
        if (StringUtils.isEmpty(filename)) {
            filename = ResManager.loadKDString("导出数据", "AbstractBaseListPlugin_9", "fi-bcm-formplugin", new Object[0]);
        }

        QFBuilder filters = new QFBuilder();
        // The import template is found by business object number unless a template number is
        // given. In both cases only templates of type IMPT or with no type match.
        if (StringUtil.isEmptyString(templateNumber)) {
            filters.add(new QFilter("bizobject.number", "=", entityName));
        } else {
            filters.add(new QFilter(NUMBER, "=", templateNumber));
        }
        filters.add(new QFilter("templatetype", "=", "IMPT").or(new QFilter("templatetype", "is null", null)));
        // At most two template keys are fetched, and only the first one is used below.
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate",
                filters.toArray(), "", 2);

        try {
            FormView formView = (FormView) this.getView();
            String routeAppId = formView.getFormShowParameter().getServiceAppId();
            // Loads the log records matching the caller's filters. When none match, a tip is shown
            // instead of exporting.
            DynamicObject[] dys = BusinessDataServiceHelper.loadFromCache(entityName, qFilters).values().toArray(new DynamicObject[0]);
            if (dys.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("当前体系没有可导出的智能调度日志。","IntellScheduleLogListPlugin_1", "fi-bcm-formplugin", new Object[0]));
                return;
            } else {
                // If no template key was found, pkIds.get(0) throws inside the try, and that
                // surfaces as the "check the export template" business error.
                String url = ExportUtil.export(dys, pkIds.get(0), routeAppId, entityName, filename + ".xlsx");
                if (StringUtils.isNotEmpty(url)) {
                    // The download action is sent to the client only when ExportUtil returns a
                    // non-empty url.
                    this.getClientViewProxy().addAction("download", url);
                }
            }
        } catch (Exception e) {
            // The cause is logged before it is wrapped in the business exception shown to the
            // user.
            log.info(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("请检查导出模板是否存在。", "AbstractBaseListPlugin_10", "fi-bcm-formplugin", new Object[0])), new Object[0]);
        }
    }

}
