/*
 * Customizes the platform's web operation-log list: entries are limited to the bizapp numbered
 * "cm", with no opnamee exclusion, the sync and settings toolbar items are hidden, and two export
 * buttons are wired in. Each button ends in doExport, which looks up a preset export template,
 * queries either the selected rows or all of them from bos_log_operation_web, and downloads the
 * URL OperLogExportStrategy returns.
 */
package kd.fi.bcm.formplugin.logmanage;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.log.formplugin.LogOperactionListPluginV2;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.export.strategy.OperLogExportStrategy;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 操作日志插件
 * @class: BcmLogOperactionListPluginV2
 */
public class BcmLogOperactionListPluginV2 extends LogOperactionListPluginV2 {
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(BcmLogOperactionListPlugin.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        // The bizapp condition is added after the parent has set its own filters.
        super.setFilter(e);
        QFilter q = new QFilter("bizapp.number","=","cm");
        e.getQFilters().add(q);
    }

    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(false, "bar_sync_log");
        this.getView().setVisible(false, "bar_set");
    }

    @Override public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these two keys are handled in itemClick; other keys reach the parent alone.
        this.addClickListeners("bar_select", "bar_all");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "bar_select":
                selectExport();
                break;
            case "bar_all":
                allExport();
                break;
        }
    }

    /**
     * @Description 勾选
     */
    private void selectExport() {

        // Without a selection a tip is shown and nothing is exported; otherwise the rows' primary
        // keys are passed on.
        ListSelectedRowCollection selectRows = getSelectRows();
        if (selectRows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要导出的数据。","BcmLogOperactionListPlugin_0","fi-bcm-formplugin"));
            return;
        }
        List<Object> ids = selectRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        doExport(ids);
    }

    /**
     * @Description 全部
     */
    private void allExport() {
        // A null id list leaves queryData without any id condition.
        doExport(null);
    }

    private ListSelectedRowCollection getSelectRows() {
        return this.getSelectedRows();
    }

    /**
     * @Description 导出数据
     */
    private void doExport(List<Object> ids) {
        //获取service实现类
        OperLogExportStrategy operLogExportStrategy = new OperLogExportStrategy();
        String routeAppId = this.getView().getFormShowParameter().getServiceAppId();
        //查询该单据的模板
        String templeCode = "bos_log_operation_EXPT";
        QFilter qFilter = new QFilter("number","=",templeCode);
        // The template is found by number; only the first id is used, and none found ends the
        // export with a tip.
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", new QFilter[]{qFilter}, "", -1);
        if(pkIds.size() == 0){
            getView().showTipNotification(ResManager.loadKDString("请先在“应用-引入引出”预制导出模板。","BcmLogOperactionListPlugin_1","fi-bcm-formplugin"));
            return;
        }
        //获取导出数据集合
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("data", this.queryData(ids));
        //执行导出
        String url = null;
        // Reads and writes the web operation log entity. An IOException is logged and shown to the
        // user, and leaves url null, so nothing is downloaded.
        try {
            url = operLogExportStrategy.export(routeAppId,Long.parseLong(String.valueOf(pkIds.get(0))), "bos_log_operation_web", "bos_log_operation_web", paramMap);
        } catch (IOException e) {
            logger.error(e);
            getView().showErrorNotification(ResManager.loadKDString("导出失败","BcmLogOperactionListPlugin_4","fi-bcm-formplugin"));
        }
        // Download and success message happen only for a non-empty URL.
        if(StringUtils.isNotEmpty(url)) {
            this.getView().download(url);
            this.getView().showSuccessNotification(ResManager.loadKDString("导出成功","BcmLogOperactionListPlugin_2","fi-bcm-formplugin"));
        }
    }
    private DynamicObjectCollection queryData(List<Object> ids) {
        String selectFields = "user.name,bizapp.name,bizobj.name,optime,clienttype,clientip,archivetime,opnamee,opdescriptione,clientnamee,org.name";

        // The single slot holds the id condition only for a non-empty list. Results are ordered by
        // optime descending and limited to 100000 rows.
        QFilter[] filters = new QFilter[1];
        if (ids != null && ids.size() > 0) {
            filters[0] = new QFilter("id", "in", ids);
        }

        return QueryServiceHelper.query("bos_log_operation_web", selectFields, filters, "optime desc", 100000);
    }
}
