package kd.fi.bcm.business.convert.ctx;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;

/** What a currency conversion runs on: the members, the scopes, the rates and the values to save. */
public interface ICvtContext {
    SimpleVo getModelVo();
    SimpleVo getScenarioVo();
    SimpleVo getCvtOrgVo();
    SimpleVo getCvtYearVo();
    SimpleVo getCvtPeriodVo();
    SimpleVo getSrcCurrencyVo();
    SimpleVo getCvtCurrencyVo();
    /** Temporarily converts to another currency; callers restore the original afterwards. */
    void switchCvtCurrencyVo(SimpleVo currency);
    /** Number of the period before the converted one. */
    String getPrePeriod();
    boolean isFirstPeriod();
    /** The process converted, such as IRpt or ADJ. */
    String getProcess();
    Object getTemplateId();
    /** Relation of the converted org scope to its parent, used when aggregating. */
    String getRelaWithParentMemb();

    String[] getSelectDimKes();
    String[] getMeasures();
    String[] getFixDims();
    Map<String, String> getFixDim2MembNumber();
    Collection<Pair<String, String[]>> getScopes();
    void addScope(String key, Pair<String, String[]> scope);
    /** Change types to convert. */
    String[] getExchangeTypeFilter();
    /** Audit trail member converted values go to, or null to keep the source audit trail. */
    String getConvertAudittrial();

    RateModel getRateModel(String cvtCurrency);
    RateModel getPreRateModel(String cvtCurrency);
    void setRateModel(RateModel rateModel);

    ExchangeEnum getCvtExchangeOfAccount(String accountNumber);
    ChangewayEnum getChangeWayOfChangeType(String changeTypeNumber);
    void add2cacheAccountCvtExchange(Map<String, ExchangeEnum> accountExchanges);
    void add2CacheChangeTypeChangeWay(Map<String, ChangewayEnum> changeWays);
    /** Removes from the set the accounts whose exchange is already cached. */
    void removeHasQueryAccountCvtExchange(Set<String> accountNumbers);
    /** Removes from the set the change types whose change way is already cached. */
    void removeHasQueryChangeTypeChangeWay(Set<String> changeTypeNumbers);

    void addSaveValPair(Pair<String[], Object> pair);
    List<Pair<String[], Object>> getSaveValPairs();

    Object get(String key);
    void put(String key, Object value);

    boolean willBeConvert();
    boolean isConvertAll();
    boolean isConvert4InvElim();
    boolean isConvert4Checking();
    boolean isNeedMonitorDataStatus();
    /** True when the org's flow status is submitted, which forbids converting. */
    boolean checkPcFlowStatusIsSubmit();
}
