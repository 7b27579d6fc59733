/*
 * Backs the list of base-data mapping records (entity bcm_bdmapping). It limits the visible rows
 * to models the user may see, sets the status field to "1" or "0" from toolbar buttons, and
 * refuses to delete rows whose status is "1". itemClick loads the selected rows and caches their
 * joined numbers under the page-cache key "numbers"; afterDoOperation reads that key to log a
 * successful delete, so the delete log relies on that entry having been put earlier. Enable,
 * disable and a validated delete each write an operation log through writeLog.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Delete;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 设置基础资料映射关系列表插件
 *
 */
public class SetMappingListPlugin extends AbstractBaseListPlugin {

    @Override
    public void initialize() {

        super.initialize();
        // Import and export buttons are hidden for this list.
        getView().setVisible(false, new String[] {"bar_import", "bar_export"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        // 获取被单击的事件编码
        String key = evt.getItemKey();
        BillList billList = (BillList)this.getView().getControl("billlistap");
        // Selected keys are loaded as full objects so their status can be changed and saved. With
        // no selection, ids is empty and the cached numbers are left as they were.
        Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
        DynamicObject[] dys = BusinessDataServiceHelper.load(ids, billList.getEntityType());
        String numbers = "";
        if(dys != null && dys.length > 0) {
            numbers = getNumberList(dys);
            this.getPageCache().put("numbers", numbers);
        }
        // 启用选中的映射关系
        if ("bar_enable".equals(key)) {
            if (ids.length <= 0) {
                getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "MyTemplatePlugin_4", "fi-bcm-formplugin", new Object[0]), 1000);
                return;
            }
            StringBuilder invalidNum = new StringBuilder();
            // Records which model ids have already been seen in this selection. The map value is
            // stored but only the keys are consulted.
            Map<String,String> repeat = new HashMap(16);
            for(DynamicObject obj:dys){
                // A later selected row of a model already seen is rejected outright, so these
                // checks keep at most one enabled mapping per model. For example, selecting M1-a
                // and M1-b gives invalidNum "M1-b", or "M1-a,M1-b" if another enabled mapping of
                // M1 already exists.
                if(repeat.containsKey(obj.getString("model.id"))){
                    if(invalidNum.length()>0){
                        invalidNum.append(",");
                    }
                    invalidNum.append(obj.getString("number"));
                }
                else {
                    repeat.put(obj.getString("model.id"), obj.getString("number"));
                    // Looks for another row of the same model, excluding this one, whose status is
                    // already "1". A selected row that is already enabled therefore does not
                    // conflict with itself.
                    QFilter filter = new QFilter("model", "=", obj.getLong("model.id"));
                    filter.and(new QFilter("id", "!=", obj.getLong("id")));
                    filter.and(new QFilter("status", "=", "1"));
                    if(QueryServiceHelper.exists("bcm_bdmapping", new QFilter[]{filter})) {
                        if(invalidNum.length()>0){
                            invalidNum.append(",");
                        }
                        invalidNum.append(obj.getString("number"));
                    }
                }

            }
            // Any conflict aborts the whole batch before anything is saved, so enabling is all or
            // nothing.
            if(invalidNum.length()>0){
                getView().showTipNotification(
                        String.format(ResManager.loadKDString("方案：%s体系存在已启用的映射关系。", "SetMappingEditPlugin_19", "fi-bcm-formplugin", new Object[0]),invalidNum.toString()));
                return;
            }
            // Status "1" is the value that the conflict query above and the delete guard in
            // beforeDoOperation test for.
            Arrays.stream(dys).forEach(c -> c.set("status", "1"));
            SaveServiceHelper.save(dys);
            // 刷新页面
            billList.refresh();
            getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "TemplateListPlugin_48", "fi-bcm-formplugin", new Object[0]), 1000);
            //write log
            writeLog(ResManager.loadKDString("启用", "SetMappingEditPlugin_4", "fi-bcm-formplugin", new Object[0]),
                    String.format(ResManager.loadKDString("%s启用映射关系成功", "SetMappingEditPlugin_5", "fi-bcm-formplugin", new Object[0]),numbers));
        }
        else if ("bar_disable".equals(key)) {
            if (ids.length <= 0) {
                getView().showTipNotification(
                        ResManager.loadKDString("请选择要执行的数据。", "MyTemplatePlugin_4", "fi-bcm-formplugin", new Object[0]), 1000);
                return;
            }
            // Disabling needs no conflict check. Status "0" makes the rows deletable under
            // beforeDoOperation.
            Arrays.stream(dys).forEach(c -> c.set("status", "0"));
            SaveServiceHelper.save(dys);
            // 刷新页面
            billList.refresh();
            getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "TemplateListPlugin_49", "fi-bcm-formplugin", new Object[0]), 1000);
            //write log
            writeLog(ResManager.loadKDString("禁用", "SetMappingEditPlugin_6", "fi-bcm-formplugin", new Object[0]),
                    String.format(ResManager.loadKDString("%s禁用映射关系成功", "SetMappingEditPlugin_7", "fi-bcm-formplugin", new Object[0]),numbers));
        }
        //刷新缓存
        GlobalCacheServiceHelper.invalidateCacheByKey("dim-basedata-mapping");

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Starts from the model filter for the current application and then narrows it to
        // permitted models.
        QFilter qFilter = ModelUtil.getModelQfilterByApp(this.getView());
        Set<Long> modelIds = new HashSet<Long>(10);
        //维表管理参数设置权限
        modelIds.addAll(BcmFunPermissionHelper.getRoleModel(Long.parseLong(RequestContext.get().getUserId()),
                "bcm_model", ModelUtil.queryApp(getView()), "bcm_dimensionmanager", "47150e89000000ac"));
        //人员有权限的模型id
        modelIds.addAll(MemberPermHelper.getLimitedModelListByUser());
        if (CollectionUtils.isNotEmpty(modelIds)) {
            qFilter.and(new QFilter("model", "in", modelIds));
        } else {
            // With no permitted model, the always-false condition makes the list show no rows
            // instead of every row.
            qFilter.and(QFilter.of("1 != 1"));
        }
        e.getQFilters().add(qFilter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only delete operations with a selection are checked. A single enabled row among those
        // selected cancels the whole delete.
        if (args.getSource() instanceof Delete && args.getListSelectedData().size() > 0) {
            Object[] ids = args.getListSelectedData().getPrimaryKeyValues();
            QFBuilder qf = new QFBuilder("id", "in", ids).and("status","=","1");
            DynamicObjectCollection dys = QueryServiceHelper.query("bcm_bdmapping", "id", qf.toArray());
            if(dys.size()>0){
                args.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先设置为禁用状态，再执行删除操作。", "SetMappingListPlugin_0", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        super.afterDoOperation(args);
        if(args.getSource() instanceof Delete) {
            // Logging happens only when validation succeeded. The cached numbers are removed
            // afterwards so that a later delete does not reuse them.
            boolean isSuccess = args.getOperationResult().getValidateResult().isSuccess();
            if(isSuccess) {
                String numbers = this.getPageCache().get("numbers");
                writeLog(ResManager.loadKDString("删除","SetMappingEditPlugin_8", "fi-bcm-formplugin", new Object[0]),
                        String.format(ResManager.loadKDString("%s删除映射关系成功", "SetMappingEditPlugin_9", "fi-bcm-formplugin", new Object[0]),numbers));
                this.getPageCache().remove("numbers");
            }
        }

    }

    @Override
    public  void writeLog(String opName, String opDescription) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        // The log entry is tied to the current model id and the bcm_bdmapping entity.
        AppLogInfo logInfo =  OperationLogUtil.buildLogInfo(opName,opDescription, getModelId(), "bcm_bdmapping");
        logService.addLog(logInfo);
    }

    private String getNumberList(DynamicObject[] dys) {
        // Joins each object's number with "、" and no trailing separator; for example, A, B and C
        // give "A、B、C". An empty array gives an empty string.
        StringBuilder stringBuffer = new StringBuilder();
        IntStream.range(0, dys.length).forEach(i->{
            stringBuffer.append(dys[i].get("number"));
            if(i!=dys.length-1){
                stringBuffer.append("、");
            }
        });
        return stringBuffer.toString();
    }

}
