package kd.fi.bcm.business.olap.shield;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Aggregation shield rules of a model: a rule (bcm_aggshieldrule) names the dimensions a member does not
 * aggregate along, as text "Dim1,Dim2"; each member of a dimension is linked to at most one rule
 * (bcm_aggshieldruledis).
 */
public class ShieldRuleBulider {

    private final Long modelId;

    public ShieldRuleBulider(Object modelId) {
        this.modelId = LongUtil.toLong(modelId);
    }

    /** The rule text of the member, or null when it has none. */
    public static String getRuleStrByMem(long dimensionId, Object memberId) {
        DynamicObject dis = QueryServiceHelper.queryOne("bcm_aggshieldruledis", "rule.rule",
                new QFilter[]{new QFilter("dimension", "=", dimensionId), new QFilter("member", "=", LongUtil.toLong(memberId))});
        return dis == null ? null : dis.getString("rule.rule");
    }

    /** Member id -> rule text, for the members that have a rule. */
    public static Map<Object, String> getRuleStrByMemList(long dimensionId, Set<Object> memberIds) {
        Map<Object, String> rules = new HashMap<>();
        for (DynamicObject dis : QueryServiceHelper.query("bcm_aggshieldruledis", "member,rule.rule",
                new QFilter[]{new QFilter("dimension", "=", dimensionId), new QFilter("member", "in", memberIds)})) {
            rules.put(dis.getLong("member"), dis.getString("rule.rule"));
        }
        return rules;
    }

    /** The id of the model's rule with that text, created when there is none yet. */
    public long getShieldRule(long dimensionId, String shields) {
        DynamicObject rule = QueryServiceHelper.queryOne("bcm_aggshieldrule", "id",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("rule", "=", shields)});
        if (rule != null) {
            return rule.getLong("id");
        }
        DynamicObject newRule = BusinessDataServiceHelper.newDynamicObject("bcm_aggshieldrule");
        newRule.set("model", modelId);
        newRule.set("rule", shields);
        SaveServiceHelper.save(new DynamicObject[]{newRule});
        return newRule.getLong("id");
    }

    /** Links the member to the rule, replacing its earlier link; rule id 0 leaves it without a rule. */
    public void save(long dimensionId, long memberId, long ruleId) {
        DeleteServiceHelper.delete("bcm_aggshieldruledis",
                new QFilter[]{new QFilter("dimension", "=", dimensionId), new QFilter("member", "=", memberId)});
        if (ruleId == 0L) {
            return;
        }
        DynamicObject dis = BusinessDataServiceHelper.newDynamicObject("bcm_aggshieldruledis");
        dis.set("model", modelId);
        dis.set("dimension", dimensionId);
        dis.set("member", memberId);
        dis.set("rule", ruleId);
        SaveServiceHelper.save(new DynamicObject[]{dis});
    }
}
