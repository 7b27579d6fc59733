package kd.fi.bcm.formplugin.cslscheme;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.serviceHelper.ConvertServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

/**
 * Rates and currencies of adjustment entries: entry (account) exchange rates, the foreign currencies
 * of the entry conversion settings and the user-defined conversion rules.
 */
public class RptAdjustEntryCopyHelper {

    /** Whether the model's accounts carry an entry exchange rate (the rate of each entry row follows its account). */
    public static boolean isEntryExchangeRate(long modelId) {
        for (DynamicObject acct : QueryServiceHelper.query("bcm_accountmembertree", "entryrate",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            String rate = acct.getString("entryrate");
            if (rate != null && !rate.trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** The foreign currencies of the organisation and business type in the entry conversion settings. */
    public static List<DimMember> getMultipleCurrency(long modelId, Long orgId, String bussnesstype) {
        Set<Long> ids = AdjustConvertUtil.getMultipleCurrency(modelId, orgId, bussnesstype);
        List<DimMember> members = new ArrayList<>(ids.size());
        String modelNumber = MemberReader.findModelNumberById(modelId);
        for (Long id : ids) {
            IDNumberTreeNode node = MemberReader.findCurrencyMemberById(modelNumber, id);
            if (IDNumberTreeNode.NotFoundTreeNode.equals(node)) {
                continue;
            }
            DimMember member = new DimMember(node.getName(), node.getNumber(), null,
                    new Dimension(null, PresetConstant.CURRENCY_DIM, null));
            member.setId(node.getId());
            members.add(member);
        }
        return members;
    }

    /** The enabled user-defined conversion rules of the year, scenario and period, grouped by execution order. */
    public static Map<Integer, List<DynamicObject>> getSeqGroupNotFilter(long modelId, Map<String, Pair<Long, String>> yearAndScenAndPeriod) {
        return AdjustConvertUtil.createSeqGroup(AdjustConvertUtil.getUserDefindedList(modelId,
                yearAndScenAndPeriod.get(PresetConstant.FY_DIM).p1, yearAndScenAndPeriod.get(PresetConstant.SCENE_DIM).p1,
                yearAndScenAndPeriod.get(PresetConstant.PERIOD_DIM).p1));
    }

    /** The rate number the user-defined rules give the scope when converting the source currency to the target. */
    public static String getConvertRateNumber4UserDef(long modelId, Map<String, Pair<Long, String>> yearAndScenAndPeriod,
            Map<String, String[]> scopeMap, String orgId, String orgNumber, Map<Integer, List<DynamicObject>> seqGroup,
            Long srcCurrencyId, String srcCurrencyNum, long cvtCurrencyId, String cvtCurrencyNum) {
        List<Pair<Long, String>> path = new ArrayList<>(2);
        path.add(Pair.onePair(srcCurrencyId, srcCurrencyNum));
        path.add(Pair.onePair(cvtCurrencyId, cvtCurrencyNum));
        return ConvertServiceHelper.getUserDefindedRateNumber(path, Pair.onePair(modelId, MemberReader.findModelNumberById(modelId)),
                Pair.onePair(Long.parseLong(orgId), orgNumber), yearAndScenAndPeriod.get(PresetConstant.FY_DIM),
                yearAndScenAndPeriod.get(PresetConstant.PERIOD_DIM), yearAndScenAndPeriod.get(PresetConstant.SCENE_DIM), scopeMap, seqGroup);
    }

    /** The rate by the account's exchange setting and the change type's change way (see getAcctTypeAndChangeWay). */
    public static BigDecimal getAdaptiveRate(RateModel rateModel, Map acctTypeAndChangeWay, String accNumber, String changeTypeNumber) {
        return ConvertUtil.getRate(null, rateModel, accNumber, changeTypeNumber, acctTypeAndChangeWay);
    }

    /** "Account" -> account number -> ExchangeEnum and "ChangeType" -> change type number -> ChangewayEnum. */
    public static Map<String, Map<String, Object>> getAcctTypeAndChangeWay(long modelId, List<String> acctNums, List<String> changeTypeNums) {
        Map<String, Object> accts = new HashMap<>(16);
        for (DynamicObject acct : QueryServiceHelper.query("bcm_accountmembertree", "number,exchange",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "in", acctNums)})) {
            accts.put(acct.getString("number"), ExchangeEnum.getExchangeEnumByIndex(acct.getString("exchange")));
        }
        Map<String, Object> changeTypes = new HashMap<>(16);
        for (DynamicObject ct : QueryServiceHelper.query("bcm_changetypemembertree", "number,changeway",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "in", changeTypeNums)})) {
            changeTypes.put(ct.getString("number"), ChangewayEnum.getChangewayEnumByIndex(ct.getString("changeway")));
        }
        Map<String, Map<String, Object>> result = new HashMap<>(4);
        result.put("Account", accts);
        result.put("ChangeType", changeTypes);
        return result;
    }
}
