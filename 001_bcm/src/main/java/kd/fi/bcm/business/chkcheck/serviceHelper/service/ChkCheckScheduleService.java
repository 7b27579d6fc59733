/*
 * Supplies the scheduled-run variant of the check service as a single shared instance that
 * overrides hooks of AbstractChkCheckService. The hooks delete earlier check reports within the
 * context's scope, widen the process list, and fall back to entity or parent currencies where the
 * base class found none. They also reject negative dimension ids and pick the report process mode.
 * All state goes through ICalContext properties: values such as ecCurrency, pcCurrency, orgIds and
 * processIds are read from it, and the process list, currency and mode are written back to it.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.chkcheck.ChkCheckReportModeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.StringUtils;

public class ChkCheckScheduleService extends AbstractChkCheckService {


    /**
     * The instance is created eagerly and returned by getInstance; the constructor is protected,
     * so subclasses can still be created.
     */
    private static final ChkCheckScheduleService CHK_CHECK_SCHEDULE_SERVICE = new ChkCheckScheduleService();

    protected ChkCheckScheduleService() {
    }

    public static ChkCheckScheduleService getInstance() {
        return CHK_CHECK_SCHEDULE_SERVICE;
    }

    @Override
    protected void deleteLastCheckReports(ICalContext ctx) {
        // Each filter is taken from a context property, and the delete combines them with AND, so
        // only reports matching model, year, period, scenario, one of the orgs and one of the
        // processes are removed.
        List<QFilter> fl = new ArrayList<>();
        fl.add(new QFilter("model", QCP.equals, ctx.getProperty("modelId")));
        fl.add(new QFilter("year", QCP.equals, ctx.getProperty("yearId")));
        fl.add(new QFilter("period", QCP.equals, ctx.getProperty("periodId")));
        fl.add(new QFilter("scenario", QCP.equals, ctx.getProperty("scenarioId")));
        fl.add(new QFilter("org", QCP.in, ctx.getProperty("orgIds")));
        fl.add(new QFilter("process", QCP.in, ctx.getProperty("processIds")));

        Long orgparent = (Long) ctx.getProperty("orgparent");
        if (orgparent != null) {
            // When a parent org is set, reports stored under that parent and reports with parent 0
            // both match.
            fl.add(new QFilter("orgparent", QCP.equals, orgparent).or("orgparent", QCP.equals, 0));
        }
        //筛选公式
        DynamicObject[] dys = ChkCheckServiceHelper.getAllFormulaListByCTX(ctx , null);
        // If the formula helper returns null, ids stays empty for the chkformula filter below.
        List<Long> ids = new ArrayList<>();
        if(dys != null){
            for(DynamicObject obj : dys){
                ids.add(obj.getLong("id"));
            }
        }
        fl.add(new QFilter("chkformula", QCP.in, ids));   //只删除此次校验公式的报告
        fl.add(new QFilter("note", QCP.equals, "")); //只删除未填批注的公式报告
        fl.add(new QFilter("chkresulttype", QCP.not_equals, String.valueOf(ChkResultTypeEnum.FORCEPASS.getIndex()))); //不删除强制通过的报告

        if (CollectionUtils.isNotEmpty(fl)) {
            // Reports that have a note, or that were forced to pass, are excluded by the filters
            // above and survive a rerun.
            DeleteServiceHelper.delete("bcm_chkreport", fl.toArray(new QFilter[0]));
        }
    }

    @Override
    protected void fillProcess(ICalContext ctx){
        List<String> processList = ctx.getProcessList() ;
        // Each intersection counts how many context processes fall into a group; for example, a
        // list holding one ERptProcess member gives erpt.size() 1, so every ERptProcess member is
        // added.
        List erpt = ListUtils.intersection(processList ,ParamConstant.ERptProcess);
        List rpt = ListUtils.intersection(processList ,ParamConstant.RptProcess);
        Set<String> newProcess = new HashSet<>(processList);
        if(erpt.size() > 0 && erpt.size()  <3){
            newProcess.addAll(ParamConstant.ERptProcess);
        }
        if(rpt.size() > 0 && rpt.size()  < 3){
            newProcess.addAll(ParamConstant.RptProcess);
        }

        // This runs after the additions, so when pcNotInvolved holds, RptProcess members are
        // removed even if they were just added or were in the original list.
        if(ChkCheckServiceHelper.pcNotInvolved(ctx)){
            ParamConstant.RptProcess.forEach(newProcess::remove);
        }

        // The list is rebuilt from a HashSet, so its order need not match the input order; the
        // process ids are derived from this updated list, so that call must come after
        // setProcessList.
        ctx.setProcessList(new ArrayList<>(newProcess));
        ctx.setProperty("report_process_list" ,newProcess);
        ChkCheckServiceHelper.fillProcessIdsByProcessList(ctx);
    }

    @Override
    protected void fillCurrency(ICalContext ctx, long modelId){
        super.fillCurrency(ctx ,modelId);
        // The fallback applies only when the base class left the currency null and processes
        // exist: ecCurrency becomes the currency, and its member id is looked up by number in the
        // cube.
        if(ctx.getCurrency() == null && CollectionUtils.isNotEmpty(ctx.getProcessList())){
            ctx.setProperty("currency" ,ctx.getProperty("ecCurrency"));
            if(StringUtils.isNotEmpty(ctx.getCurrency())){
                long currencyId = MemberReader.findCurrencyMemberByNum(ctx.getCubeNumber() , ctx.getCurrency()).getId();
                ctx.setProperty("currencyId", currencyId);
            }
        }
    }

    @Override
    protected void valid(ICalContext ctx) {
        // A negative id for any of model, year, period, scenario or org stops the run with a
        // business exception.
        if (ctx.getModelId() < 0L || ctx.getYearId() < 0L || ctx.getPeriodId() < 0L || ctx.getScenarioId() < 0L ||
                ctx.getOrgId() < 0L) {
            throw new KDBizException(ResManager.loadKDString("存在无效维度成员","ChkCheckScheduleService_1","fi-bcm-business", new Object[0]));
        }
    }

    @Override
    protected void fillReportProcessProperty(ICalContext ctx){
        super.fillReportProcessProperty(ctx);
        // Differing entity and parent currencies give MIX mode; equal currencies give ONLY_ERPT.
        if(!ctx.getProperty("ecCurrency").equals(ctx.getProperty("pcCurrency"))){
            ctx.setProperty("report_process_mode" ,ChkCheckReportModeEnum.MIX.getMode());
        }else {
            ctx.setProperty("report_process_mode" ,ChkCheckReportModeEnum.ONLY_ERPT.getMode());
        }
    }

    @Override
    protected  String getCurrency(ICalContext ctx , String process){
        String currency = super.getCurrency(ctx,process);
        // Without a currency from the base class, ERptProcess members use ecCurrency, and every
        // other process uses pcCurrency.
        if(currency == null){
             if(ParamConstant.ERptProcess.contains(process)){
                 currency = (String)ctx.getProperty("ecCurrency");
             } else{
                 currency = (String)ctx.getProperty("pcCurrency");
             }
        }
        return currency;
    }

}
