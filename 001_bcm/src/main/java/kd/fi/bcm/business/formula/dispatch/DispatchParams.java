/*
 * Collects the inputs for one remote formula dispatch and serialises them into a JSON string. The
 * constructor looks up the formula's configuration by name and keeps the configured number as the
 * name to send. It also records the configured parameter numbers in their defined order. Callers
 * then add per-formula parameter lists keyed by UUID, the common map and the reference map, and
 * finally call toJson.
 */
package kd.fi.bcm.business.formula.dispatch;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.formula.register.ExternalFormulaLoader;

/**
 * 公式调度，入参
 */
public class DispatchParams {
    /*
     * 公式名称
     */
    protected String formulaName;

    /*
     * 公式参数集合
     */
    private Map<String, List<Object>> paramMap = new HashMap<>();

    /*
     * 通用参数
     */
    private Map<String, Object> commParam;

    /**
     * ADJ 内部取值公式引用参数
     **/
    private Map<String, Set<String>> refParam;

    /**
     * 公式参数名称集合（按照公式定义的顺序）
     */
    private List<String> formulaParamNames = new ArrayList<>(10);

    /**
     * The name sent to the service, and returned by getFormulaName, is the configuration's number
     * rather than the name passed in.
     */
    public DispatchParams(String formulaName) {
        Map<String, Object> formulaConfig = ExternalFormulaLoader.getInstance().getFormulaConfig(formulaName);
        String formulaNumber = formulaConfig.get("number").toString();

        this.formulaName = formulaNumber;
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> params = (List<Map<String, Object>>) formulaConfig.get("param");
        for (Map<String, Object> param : params) {
            this.formulaParamNames.add(param.get("number").toString());
        }
    }

    /**
     * Leaves the name null and the parameter-name list empty until the setters fill them.
     */
    public DispatchParams() {
    }

    public void setFormulaName(String formulaName) {
        this.formulaName = formulaName;
    }

    public void setFormulaParamNames(List<String> formulaParamNames) {
        this.formulaParamNames = formulaParamNames;
    }

    /**
     * Adding the same UUID again replaces the earlier list.
     */
    public void addFormulaParam(String formulaUuid, List<Object> params) {
        this.paramMap.put(formulaUuid, params);
    }

    public void addCommonParam(Map<String, Object> commParam) {
        this.commParam = commParam;
    }

    public void addRefParam(Map<String, Set<String>> refParam) {
        this.refParam = refParam;
    }

    /**
     * Json 化所有参数
     */
    public String toJson() {
        JSONObject objJson = new JSONObject();
        objJson.put(FormulaConstants.F_NAME, formulaName);
        objJson.put(FormulaConstants.F_PARAM, paramMap);

        // toJson writes formulaParamNames into the caller's own common map, so that map is
        // changed. Without a common map, the names are not sent at all.
        if (this.commParam != null) {
            this.commParam.put("formulaParamNames", this.formulaParamNames);
            objJson.put(FormulaConstants.F_COMMON_PARAM, this.commParam);
        }
        objJson.put(FormulaConstants.F_REF_PARAM, this.refParam);
        return objJson.toJSONString();
    }

    public String getFormulaName() {
        return formulaName;
    }
}
