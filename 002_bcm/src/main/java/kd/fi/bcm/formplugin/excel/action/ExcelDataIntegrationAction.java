package kd.fi.bcm.formplugin.excel.action;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.IntegrationServiceHelper;
import kd.fi.bcm.business.integrationnew.service.IntegrateDispatcher2;
import kd.fi.bcm.formplugin.excel.AbstractExcelAction;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.formplugin.excel.dto.ISSchemesData;
import kd.fi.bcm.formplugin.excel.dto.ISSchemesResult;

/**
 * Excel 端的集成取数：方案列表、执行取数、取数结果
 */
public class ExcelDataIntegrationAction extends AbstractExcelAction {

    public ExcelDataIntegrationAction(Map<String, Object> param) {
        super(param);
    }

    /** 体系下已启用的集成方案 */
    public List<ISSchemesData> getISSchemes() {
        List<ISSchemesData> result = new ArrayList<>(16);
        for (DynamicObject scheme : IntegrationServiceHelper.loadEnabledSchemes(getModelId())) {
            ISSchemesData data = new ISSchemesData();
            data.setId(scheme.getLong("id"));
            data.setNumber(scheme.getString("number"));
            data.setName(scheme.getString("name"));
            result.add(data);
        }
        return result;
    }

    /** 按请求参数执行集成取数，返回的提示非空即失败 */
    public ExcelApiOutput collectISSchemeData() {
        String message = IntegrateDispatcher2.submitTaskByExecute(param);
        return StringUtils.isEmpty(message) ? new ExcelApiOutput(true) : new ExcelApiOutput(false, message);
    }

    /** 当前组织、年、期间、币种下各方案的取数记录 */
    public List<ISSchemesResult> getDataCollectResult() {
        QFilter filter = new QFilter("model", "=", getModelId()).and("org", "=", getEntityId())
                .and("fy", "=", getYearId()).and("period", "=", getPeriodId());
        if (param.get("currencyId") != null) {
            filter.and("currency", "=", getCurrencyId());
        }
        List<ISSchemesResult> result = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_isschemeexecuterec",
                "id,scheme.number,scheme.name,org.number,org.name,collectstatus,modifydate", filter.toArray())) {
            ISSchemesResult r = new ISSchemesResult();
            r.setId(row.getLong("id"));
            r.setSchemeNumber(row.getString("scheme.number"));
            r.setSchemeName(row.getString("scheme.name"));
            r.setEntityNumber(row.getString("org.number"));
            r.setEntityName(row.getString("org.name"));
            r.setStatus(row.getString("collectstatus"));
            r.setExecuteTime(row.getDate("modifydate"));
            result.add(r);
        }
        return result;
    }
}
