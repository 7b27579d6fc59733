package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Data collection rules (bcm_intergration_entity: template, org, dimkey, membkey, datafrom): a rule set on
 * an organisation holds for it and the organisations below it; the nearest one wins per cell.
 */
public class IntergrationUtil {

    private static final String RULE = "bcm_intergration_entity";

    public static String getAccountBookMetadataNumber() {
        return "gl_accountbook";
    }

    /** The organisation and its parents, nearest first (ids as text). */
    public static List<String> getOrgParentNodeList(String modelId, String orgId) {
        List<String> list = new ArrayList<>();
        long id = LongUtil.toLong(orgId);
        while (id != 0L) {
            list.add(String.valueOf(id));
            DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "parent",
                    new QFilter("id", "=", id).and("model", "=", LongUtil.toLong(modelId)).toArray());
            id = org == null ? 0L : org.getLong("parent");
        }
        return list;
    }

    /** Organisation id (text) -> its rules. */
    public static Map<String, List<DynamicObject>> classRulesByOrg(Collection<DynamicObject> rules) {
        Map<String, List<DynamicObject>> map = new HashMap<>();
        for (DynamicObject r : rules) {
            map.computeIfAbsent(String.valueOf(r.getLong("org")), k -> new ArrayList<>()).add(r);
        }
        return map;
    }

    /** Keeps the rule for its cell (dimkey and membkey) unless a nearer one is kept already. */
    public static void addRulesObjToMap(Map<String, DynamicObject> map, DynamicObject rule) {
        map.putIfAbsent(rule.getString("dimkey") + "#" + rule.getString("membkey"), rule);
    }

    public static Set<String> getAcctByTemplateAndOrg(String templateId, String modelId, String orgId) {
        return getAcctByTemplateSet(Collections.singleton(templateId), modelId, orgId);
    }

    public static Set<String> getAcctByTemplateSet(String templateId, String modelId, String orgId) {
        return getAcctByTemplateSet(Collections.singleton(templateId), modelId, orgId);
    }

    /** The ids of the rules that hold for the organisation in the templates, one per cell of each template. */
    public static Set<String> getAcctByTemplateSet(Collection<String> templateIds, String modelId, String orgId) {
        List<String> orgs = getOrgParentNodeList(modelId, orgId);
        orgs.add("0");
        List<Long> orgIds = new ArrayList<>();
        orgs.forEach(o -> orgIds.add(LongUtil.toLong(o)));
        List<Long> templates = new ArrayList<>();
        templateIds.forEach(t -> templates.add(LongUtil.toLong(t)));
        Map<String, List<DynamicObject>> byOrg = classRulesByOrg(QueryServiceHelper.query(RULE, "id,template,org,dimkey,membkey",
                new QFilter("template", "in", templates).and("org", "in", orgIds).toArray()));
        Set<String> ids = new HashSet<>();
        for (Long template : templates) {
            Map<String, DynamicObject> cells = new HashMap<>();
            for (String org : orgs) {
                for (DynamicObject r : byOrg.getOrDefault(org, Collections.emptyList())) {
                    if (r.getLong("template") == template) {
                        addRulesObjToMap(cells, r);
                    }
                }
            }
            cells.values().forEach(r -> ids.add(r.getString("id")));
        }
        return ids;
    }
}
