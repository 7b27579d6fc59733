/*
 * Sets up a report's parameter fields on a form according to the report's model type. initParamsF7
 * loads the model from cache and shows one of two field sets through setF7Visable. setF7Value then
 * fills the visible set from the report record and stores the report name in the page cache.
 */
package kd.fi.bcm.formplugin.disclosure.util;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 初始化参数
 */
public class ReportF7Utils {

    /**
     * 根据模型类型选择不同F7
     * @param modelId
     * @param reportId
     * @param plugin 插件
     */
    public static void initParamsF7(Long modelId, Long reportId, AbstractFormPlugin plugin) {
        // Without a model id, no field is shown, hidden or filled.
        if (Objects.isNull(modelId)) {
            return;
        }

        DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "fidm_model");
        String modelType = dmmodel.getString("modeltype");
        // Model type "1" selects the bcm fields; any other value, including null, selects the epm
        // fields.
        if ("1".equals(modelType)) {
            setF7Visable(true, plugin);
        } else {
            setF7Visable(false, plugin);
        }

        setF7Value(modelType, reportId, plugin);
    }

    /**
     * The two field sets are always toggled opposite each other, so exactly one set is visible.
     */
    private static void setF7Visable(boolean visable, AbstractFormPlugin plugin){
        plugin.getView().setVisible(visable, new String[]{"bcmentity","bcmfy","bcmperiod"});
        plugin.getView().setVisible(!visable, new String[]{"epmentity","budgetperiod","epmver"});
    }

    private static void setF7Value(String type, Long reportId, AbstractFormPlugin plugin){
        String selectFileds = "name,bcmentity,epmentity,year,budgetperiod,period,version";
        DynamicObject report = QueryServiceHelper.queryOne("fidm_report", selectFileds, new QFilter("id", "=", reportId).toArray());
        // Type "1" fills bcmentity, bcmfy and bcmperiod from the report's entity, year and period.
        // Otherwise epmentity, budgetperiod and epmver are filled from epmentity, budgetperiod and
        // version.
        if ("1".equals(type)) {
            plugin.getView().getModel().setValue("bcmentity", report.get("bcmentity"));
            plugin.getView().getModel().setValue("bcmfy", report.get("year"));
            plugin.getView().getModel().setValue("bcmperiod", report.get("period"));
        }
        else {
            plugin.getView().getModel().setValue("epmentity", report.get("epmentity"));
            plugin.getView().getModel().setValue("budgetperiod", report.get("budgetperiod"));
            plugin.getView().getModel().setValue("epmver", report.get("version"));
        }

        // The report name is cached under "Report_Name" whichever field set was filled.
        plugin.getView().getPageCache().put("Report_Name",report.getString("name"));
    }
}
