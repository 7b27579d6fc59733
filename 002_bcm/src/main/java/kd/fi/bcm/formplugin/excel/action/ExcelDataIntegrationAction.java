/*
 * Serves three Excel-client calls around integration schemes. Each is scoped by the model and the
 * entity, year, period, scenario and currency ids and numbers that AbstractExcelAction reads from
 * the request. One lists the model's enabled schemes as id, number and name. One submits the
 * chosen schemes for data collection through IntegrateDispatcher2. One reads the collection
 * records of bcm_isschemeexecuterec back as ISSchemesResult rows.
 */
package kd.fi.bcm.formplugin.excel.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.IntegrationServiceHelper;
import kd.fi.bcm.business.integrationnew.service.IntegrateDispatcher2;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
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
        // Schemes are returned in the order the loader yields them; a model with none gives an
        // empty list.
        for (DynamicObject scheme : IntegrationServiceHelper.loadEnabledSchemes(getModelId())) {
            ISSchemesData data = new ISSchemesData();
            data.setId(scheme.getLong("id"));
            data.setNumber(scheme.getString("number"));
            data.setName(scheme.getString("name"));
            result.add(data);
        }
        return result;
    }

    /**
     * 对当前组织、情景、年、期间、币种执行所选集成方案（schemeIds）的取数，templateIds 为限定的报表模板；
     * 超过等待时间转入后台执行时返回未完成
     */
    @SuppressWarnings("unchecked")
    public ExcelApiOutput collectISSchemeData() {
        // param must hold schemeIds as a list. The schemes are loaded in full as bcm_isscheme
        // objects and wrapped in one collection for the dispatcher.
        List<Object> schemeIds = (List<Object>) param.get("schemeIds");
        DynamicObjectCollection schemes = new DynamicObjectCollection();
        schemes.addAll(Arrays.asList(BusinessDataServiceHelper.load(schemeIds.toArray(),
                MetadataServiceHelper.getDataEntityType("bcm_isscheme"))));
        Set<Long> templateIds = new HashSet<>(16);
        // templateIds is optional: when it is absent, an empty set is passed. Each element goes
        // through LongUtil.toLong, and the set drops repeated ids.
        List<Object> templates = (List<Object>) param.get("templateIds");
        if (templates != null) {
            templates.forEach(x -> templateIds.add(LongUtil.toLong(x)));
        }
        // The same currency pair is passed in both currency positions of submitTask.
        Pair<Long, String> currency = Pair.onePair(getCurrencyId(), getCurrencyNumber());
        // submitTask returns whether the run finished. When it did not, the output is marked
        // unsuccessful and carries a message that the run goes on in the background, rather than
        // raising an error.
        boolean finished = IntegrateDispatcher2.submitTask(true, getEntityId(), schemes, currency,
                Pair.onePair(getModelId(), MemberReader.findModelNumberById(getModelId())),
                Pair.onePair(getScenarioId(), getScenarioNumber()), currency,
                Pair.onePair(getYearId(), getYearNumber()), Pair.onePair(getPeriodId(), getPeriodNumber()), templateIds, null);
        return finished ? new ExcelApiOutput(true) : new ExcelApiOutput(false,
                ResManager.loadKDString("执行时间较长已进入后台执行中，执行情况请查看具体日志。", "ExcelDataIntegrationAction_0", "fi-bcm-formplugin"));
    }

    /** 当前组织、年、期间、币种下各方案的取数记录 */
    public List<ISSchemesResult> getDataCollectResult() {
        // The filter is fixed to the current model, entity, year and period. Currency is added
        // only when the request carries currencyId, so without it records of every currency are
        // returned.
        QFilter filter = new QFilter("model", "=", getModelId()).and("org", "=", getEntityId())
                .and("fy", "=", getYearId()).and("period", "=", getPeriodId());
        if (param.get("currencyId") != null) {
            filter.and("currency", "=", getCurrencyId());
        }
        List<ISSchemesResult> result = new ArrayList<>(16);
        // Only the listed fields are queried. Each row maps one to one onto an ISSchemesResult,
        // with collectstatus kept as a string and modifydate used as the execution time.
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
