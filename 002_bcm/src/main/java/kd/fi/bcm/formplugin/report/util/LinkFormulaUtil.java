/*
 * Builds the parameters that open a drill-through query for report cells. getLinkPageParam
 * resolves a formula's link method, parses the cell expressions into per-formula parameters, and
 * sends them to a microservice as one JSON string built by toJson. Before sending, toJson calls
 * setScopePeriod, which may add a month range to the shared commParam map. The service's reply
 * becomes a list of form show parameters. The two getLinkQueryParameter overloads skip the service
 * and build the floating bcm_rptlinkquerylist form directly.
 */
package kd.fi.bcm.formplugin.report.util;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.external.IFormatParam;
import kd.fi.bcm.business.formula.register.ExternalFormulaLoader;
import kd.fi.bcm.business.formula.register.ExternalFormulaServiceConfig;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.formula.EncoderService;

/**
 * 关联查询util
 */
public class LinkFormulaUtil {

    /**
     * Built-in formula types that may still drill through when no external service config is
     * found; the match ignores case.
     */
    private static final List<String> supportInnerFormula=Arrays.asList("REF", "V");
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(false, LinkFormulaUtil.class);

    public static List<?> getLinkPageParam(String type, List<String> formulas, Map<String,Object> commParam){
        // Locale.ENGLISH keeps the lowercasing free of locale-specific case rules, so the config
        // lookup key is stable.
        type = type.toLowerCase(Locale.ENGLISH);
        // If the lookup below throws for REF or V, this default-constructed config is kept, and
        // the fallbacks further down read from it.
        ExternalFormulaServiceConfig service = new ExternalFormulaServiceConfig();
        try {
            service = ExternalFormulaLoader.getInstance().getFormulaServiceConfig(type);
        } catch (Exception e) {
            log.info("LinkFormulaUtil" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 10));
            // 内置公式未获取到配置，判断内置公式是否支持穿透查询
            boolean isSupport = supportInnerFormula.stream().anyMatch(type::equalsIgnoreCase);
            if (!isSupport) {
                return new ArrayList<>();
            }
        }
        Formula formula = ResourcesLoaderUtil.getFormulaByNumber(type);
        Map<String, String> lm = formula.getLinkMethod();
        // The service is called only when the formula defines a link method that has a "method"
        // entry. Because of this check, the fallback for method further down is never taken.
        if (lm == null || lm.isEmpty() || !lm.containsKey("method")) {
            return  new ArrayList<>();
        } else {
            ExpressParser parser = new ExpressParser();
            EncoderService coder = new EncoderService();
            // Maps each parsed formula's UUID to its formatted parameters; a repeated UUID
            // overwrites the earlier entry.
            Map<String, List<Object>> formulaStr = new HashMap<>();
            for (String express : formulas) {
                // An expression that fails to parse is logged and skipped, so the remaining
                // expressions are still sent.
                try{
                    Pair<String, List<IFormula>> pair = parser.parse(express, coder);
                    pair.p2.forEach(fp -> {
                        // Only formulas that implement IFormatParam contribute parameters; the
                        // others are ignored.
                        if (fp instanceof IFormatParam) {
                            formulaStr.put(fp.getUUID(), ((IFormatParam) fp).formatParam());
                        }
                    });
                } catch(Exception e){
                    log.info("LinkFormulaUtil" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 10));
                }
            }
            // Each service coordinate comes from the formula's link method map first and from the
            // external service config otherwise.
            String cloudId = lm.containsKey("cloudId") ? lm.get("cloudId") : service.getCloudId();
            String appId = lm.containsKey("appId") ? lm.get("appId") : service.getAppId();
            String servicename = lm.containsKey("service") ? lm.get("service") : service.getService();
            String method = lm.containsKey("method") ? lm.get("method") : service.getMethod();

            String clazzPath = lm.containsKey("clazzPath") ? lm.get("clazzPath") : service.getClazzPath();
            Object result;
            // A non-empty class path selects the class-path call; otherwise a plain service call
            // is made. Both pass the same single JSON argument.
            if (StringUtils.isNotEmpty(clazzPath)) {
                result = MsServiceHelper.invokeBizServiceByGivenClassPath(cloudId, appId, clazzPath, servicename, method, new Object[]{toJson(type, formulaStr, commParam)});
            } else {
                result = MsServiceHelper.invokeService(cloudId, appId, servicename, method, new Object[]{toJson(type, formulaStr, commParam)});
            }
            // A string reply is parsed as a JSON map; an empty string yields an empty list.
            if (result instanceof String) {
                log.info("LinkFormulaUtil result: " + result);
                List<FormShowParameter> ps = new ArrayList<>();
                if(StringUtils.isNotEmpty(result.toString())){
                    try {
                        Map<String,Object> resultMap=(Map<String,Object>) JSONUtils.cast(result.toString(), Map.class);
                        //从返回结果集中获取错误信息，并返回到界面
                        StringBuilder errMsg=new StringBuilder();
                        // Every entry of a map under "error" is joined as key:value pairs, each
                        // followed by a full-width comma.
                        if(resultMap.get("error")!=null){
                            Object errorInfo=resultMap.get("error");
                            if(errorInfo instanceof Map){
                                Map<String,String> errorMap=(Map<String,String>)errorInfo;
                                errorMap.forEach((k,v)->errMsg.append(k).append(":").append(v).append("，"));
                            }
                        }
                        // The trailing separator is cut off before throwing, so {"code":"E1"}
                        // becomes "code:E1" and no page parameters are built.
                        if(errMsg.length()>0){
                            throw new KDBizException(errMsg.substring(0,errMsg.length()-1));
                        }
                        // Each entry in pageParam is a JSON string that is turned into one
                        // FormShowParameter, keeping the order of the reply.
                        List<String> params = (List<String>) resultMap.get("pageParam");
                        for (String param: params){
                            ps.add(FormShowParameter.fromJsonString(param));
                        }
                    } catch (IOException e) {
                        // The raw reply is put into the message so the unparsable text can be
                        // seen.
                        throw new KDBizException("cast to map exception:"+result);
                    }
                }
                return ps;
            } else if (result instanceof List) {
                // A list reply is returned as the service built it.
                return ((List<?>) result);
            } else {
                return new ArrayList<>();
            }
        }
    }

    /**
     * Produces {"formulaName", "param", "commParam"}. The formula name is lowercased again here
     * with the default locale. commParam is modified in place by setScopePeriod before it is
     * serialized, so the caller's map also gains scopePeriod.
     */
    private static String toJson(String formula,Map<String,List<Object>> paramMap,Map<String,Object> commParam){
        JSONObject objJson = new JSONObject();
        String formulaName=formula.toLowerCase();
        objJson.put("formulaName",formulaName);
        objJson.put("param",paramMap);
        setScopePeriod(commParam);
        objJson.put("commParam",commParam);
        return objJson.toJSONString();
    }


    /**
     * 对当期数进行处理，如果为范围区间，则重写组件表中返回
     */
    private static void setScopePeriod(Map<String, Object> commParams){
        // Reads the period from the memberMap entry. Nothing is added when the memberMap or the
        // period is missing, or when the period contains neither "Q_Q" nor "HF".
        Map<String,String> memberMap=(Map<String,String>)commParams.get("memberMap");
        if(memberMap!=null) {
            String period=memberMap.get("Period");
            if (StringUtils.isNotEmpty(period) && (period.contains("Q_Q") || period.contains("HF"))) {
                // The period member is looked up by its number within the model whose id is in
                // commParams, using the cached period tree.
                QFilter modelFilter=new QFilter("model", "=", LongUtil.toLong(commParams.get("model")));
                QFilter periodnumber=new QFilter("number", "=", period);
                DynamicObject periodObj=BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree",
                        "expmonth, effmonth",
                        new QFilter[]{periodnumber, modelFilter});
                // Stored as [effmonth, expmonth], effective month first.
                int[] scopePeriod = new int[]{periodObj.getInt("effmonth"), periodObj.getInt("expmonth")};
                commParams.put("scopePeriod", scopePeriod);
            }
        }
    }

    /**
     * 获取关联查询参数，旧的：前台函数解析
     */
    public static FormShowParameter getLinkQueryParameter(String formulas, Object cellValue,
                                                          String orgNum, String year, String period, Map<String,Object> ids) {
        // The older variant sends the raw formulas and the cell value; a null cell value is sent
        // as "0.00".
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_rptlinkquerylist");
        parameter.setCustomParam("formulas", formulas);
        parameter.setCustomParam("cellValue", cellValue == null ? "0.00" : cellValue.toString());
        parameter.setCustomParam("org", orgNum);
        parameter.setCustomParam("year", year);
        parameter.setCustomParam("period", period);
        parameter.setCustomParam("ids", ids);
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        return parameter;
    }


    /**
     * Instance variant of the period range step: the period and cube number come from the
     * calculation context, and the model is matched by number rather than id. It writes the same
     * scopePeriod pair.
     */
    private void setScopePeriod(Map<String,Object> commParams,ICalContext _ctx){
        String period=_ctx.getPeriod();
        if(StringUtils.isNotEmpty(period) && (period.contains("Q_Q") || period.contains("HF"))){
            QFilter modelFilter=new QFilter("model.number","=",_ctx.getCubeNumber());
            QFilter periodnumber=new QFilter("number","=",_ctx.getPeriod());
            DynamicObject periodObj= BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree",
                    "expmonth, effmonth",
                    new QFilter[]{periodnumber,modelFilter});
            int[] scopePeriod = new int[]{periodObj.getInt("effmonth"),periodObj.getInt("expmonth")};
            commParams.put("scopePeriod",scopePeriod);
        }
    }

    /**
     * 获取关联查询参数，新的：
     * @param dataTrace 当前数据溯源
     * @return kd.bos.form.FormShowParameter
     */
    public static FormShowParameter getLinkQueryParameter(String dataTrace, String orgNum,
                                                          String year, String period, Map<String,Object> ids) {
        // Same target form and floating display as the older variant, but it passes the cell's
        // data trace instead of the formulas and cell value.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_rptlinkquerylist");
        parameter.setCustomParam("datatrace", dataTrace);
        parameter.setCustomParam("org", orgNum);
        parameter.setCustomParam("year", year);
        parameter.setCustomParam("period", period);
        parameter.setCustomParam("ids", ids);
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        return parameter;
    }

}
