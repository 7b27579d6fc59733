/*
 * Declares what a calculation context offers: dimension members by number and by id, a generic
 * property store, a process list, a business-model number-to-id map, and slots for data providers
 * and handles. The string constants are fixed key names. Default methods make the provider and
 * handle slots optional: an implementation that does not override them returns null from each
 * getter and ignores each setter. Code reading these slots must therefore cope with null even
 * after calling the matching setter.
 */
package kd.fi.bcm.business.formula.calculate.ctx;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;
import kd.fi.bcm.business.formula.calculate.INestDataProvider;
import kd.fi.bcm.business.formula.model.IFormulaHandle;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;

public interface ICalContext {
    
    public static final String PREX_ORG = "org";
    
    public static final String PREX_PERIOD = "period";
    
    public static final String PREX_YEAR = "year";
    
    public static final String PREX_CURRENCY = "currency";
    
    public static final String PREX_SCENARIO = "scenario";
    
    public static final String SCENARIO_ID= "scenarioId";
    
    public static final String ORG_ID = "orgId";
    
    public static final String MODEL_ID = "modelId";
    
    public static final String YEAR_ID = "yearId";
    
    public static final String PERIOD_ID = "periodId";
    
    public static final String CURRENCY_ID = "currencyId";
    
    public static final String PROCESS = "process";
    
    public static final String COMMON_DIMENSION = "commondimension";
    
    /**
     * 多个过程，分别进行公式执行
     */
    public static final String PROCESS_LIST = "processlist";
    
    /**
     * 多模型的业务模型NumberId到ID的映射
     * **/
    public static final String BP_NUMBER_2_ID = "bp_Number2Id";
    
    /**
     * 套打报表执行环境参数：本位币
     */
	public static final String EC_CURRENCY = "ecCurrency";
	
	/**
     * 套打报表执行环境参数：入账币
     */
	public static final String PC_CURRENCY = "pcCurrency";
    
    /** 是否需要汇总*/
    static final String IS_CALC_COLLECT = "is_calc_collect";
    /** 是否需要汇总--单公式标识*/
    static final String IS_CALC_COLLECT_SINGLE = "is_calc_collect_single";
    /** 是否需要汇总--引用参数标识*/
    static final String IS_CALC_COLLECT_REF_PARAM = "is_calc_collect_ref_param";
    
    
    
    public String getCubeNumber();

    /**
     * Dimension members come back as numbers from these getters and as ids from the Long getters
     * below; AbstractCalContext implements neither group, leaving both to its subclasses.
     */
    String getYear();

    String getPeriod();

    String getOrg();

    String getScenario();

    String getCurrency();
    
    String getCommonDimension();
    
    void setCommonDimension(String val);

    Long getModelId();

    Long getYearId();

    Long getPeriodId();
    
    Long getOrgId();

    Long getScenarioId();

    Long getCurrencyId();

    <T> T getProperty(String key);

    <T> void setProperty(String key, T val);

    /**
     * 拿计算声明公式用的服务
     * **/
    CalculateService getCalculateService();

    /**
     * 拿获取值用的代理
     * **/
    default INestDataProvider getNestDataProvider() {
        return null;
    }

    /**
     * The default setter discards the provider, so getNestDataProvider on an implementation
     * without overrides still returns null afterwards.
     */
    default void setNestDataProvider(INestDataProvider ndp) {
    }

    default IExternalDataProvider getExternalDataProvider() {
        return null;
    }

    default void setExternalDataProvider(IExternalDataProvider ndp) {
    }
    
    /**
     * Without an override the handle is dropped and getFormulaHandle keeps returning null.
     */
    default void setFormulaHandle(IFormulaHandle handle) {
    }
    
    default IFormulaHandle getFormulaHandle() {
        return null;
    }
    
    public List<String> getProcessList();
    
    public void setProcessList(List<String> processList);
    
    public String getProcess();
    
    public void setProcess(String process);
    
    public Map<String, Long> getBpNumber2Id();
    
    public void setBpNumber2Id(Map<String, Long> bpNumber2Id);
    
    public boolean isFilled();

	default public void setDefaultParamHandle(IFormulaHandle handle) {
	}
    
	default public IFormulaHandle getDefaultParamHandle() {
		return null;
	}
	
	/**
     * 是否从投资表取单元格数字
     * 
     * @return true-将从企投资表拿取值,false-从当前表拿取值
     */
    default boolean isFromInvest() {
        return false;
    }
    
    /**
     * The default ignores the handle; AbstractCalContext overrides both this and the getter to
     * store and return it.
     */
    default  void setCollectResultHandle(ICollectResultHandle handle) {}
    
    default  ICollectResultHandle getCollectResultHandle() {return null;}
}
