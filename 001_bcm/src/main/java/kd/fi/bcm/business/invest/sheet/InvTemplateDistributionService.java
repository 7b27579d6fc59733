/*
 * Answers which investment templates reach an organisation, in two forms. The first overload reads
 * every assignment row of a model and keeps the template numbers whose member range covers the
 * organisation or its base member. A row gives that range either directly or through a property
 * value. The second overload finds the paper template catalogs under the investment elimination
 * catalog and asks which templates were dispensed to the organisation in the scenario. It swaps
 * each for its version valid in the year and period, then loads those versions ordered by number.
 * Both use orgAndBase, so a merge node and its base member count alike.
 */
package kd.fi.bcm.business.invest.sheet;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;

/** Finds the investment templates distributed to an organization. */
public class InvTemplateDistributionService {

    private static final String ORG = "bcm_entitymembertree";
    /** Fields of bcm_papertemplate that sheet generation reads. */
    private static final String SHEET_TEMPLATE_FIELDS =
            "id,number,name,status,spreadtype,invrelationtype,versionnumber,data,spreadjson,templatecatalog";

    private InvTemplateDistributionService() {
    }

    /**
     * Numbers of the templates that an assignment entity (such as bcm_invelimtplassign) distributes to
     * the organization, either directly by member range or through a defined property value.
     */
    public static Set<String> queryTemplateByEntityId(Long modelId, Long entityId, String assignEntity) {
        Set<String> numbers = new HashSet<>(16);
        // A null model or organisation gives an empty set without querying.
        if (modelId == null || entityId == null) {
            return numbers;
        }
        Set<Long> orgIds = orgAndBase(entityId);
        String model = String.valueOf(modelId);
        DynamicObjectCollection records = QueryServiceHelper.query(assignEntity,
                "template.number,entity,range,propertyvalue.id,propertyvalue.number",
                new QFilter[]{new QFilter("model", "=", modelId)});
        for (DynamicObject rec : records) {
            String number = rec.getString("template.number");
            // Skips rows without a template and templates already matched by an earlier row, so a
            // number is only tested until one of its rows covers the organisation.
            if (number == null || numbers.contains(number)) {
                continue;
            }
            Set<Long> scope;
            // A non-zero entity means the row names a member range directly; zero means the range
            // is defined through the property value instead.
            if (rec.getLong("entity") != 0L) {
                scope = QueryMemberDetailsHelper.queryMemberIdsByRange(ORG, rec.getLong("entity"), rec.getInt("range"), model, DetailTypeEnum.TEMPLATEDIS);
            } else {
                scope = QueryMemberDetailsHelper.getMemberIdsByDefinedRange(ORG, rec.getLong("propertyvalue.id"),
                        rec.getString("propertyvalue.number"), rec.getInt("range"), model, DetailTypeEnum.TEMPLATEDIS);
            }
            // change2BaseMember is given a copy, so the original scope is kept for the first test
            // below and the organisation matches whether the range holds it as itself or as a base
            // member.
            Set<Long> baseScope = new HashSet<>(scope);
            QueryMemberDetailsHelper.change2BaseMember(baseScope);
            if (orgIds.stream().anyMatch(id -> scope.contains(id) || baseScope.contains(id))) {
                numbers.add(number);
            }
        }
        return numbers;
    }

    /**
     * Investment elimination paper templates (catalog INVELIM and its sub catalogs) distributed to the
     * organization in the scenario, each replaced by its version valid in the year and period.
     */
    public static DynamicObjectCollection queryTemplateByEntityId(Long modelId, Long entityId, Long fyId, Long periodId, Long scenarioId) {
        QFilter catalogFilter = new QFilter("model", "=", modelId)
                .and("longnumber", "like", TemplateCatalogEnum.INVELIM.getLongnumber() + "%");
        Set<Long> catalogIds = QueryServiceHelper.query("bcm_papertemplatecatalog", "id", catalogFilter.toArray())
                .stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
        Set<Long> versionIds = new HashSet<>(16);
        // Without any catalog, versionIds stays empty and the final query filters on an empty id
        // set.
        if (!catalogIds.isEmpty()) {
            Set<Long> dispensed = IntrTemplateHelper.queryDispensedTmpls(modelId, scenarioId, orgAndBase(entityId), catalogIds);
            Map<Long, Long> versioned = IntrTemplateHelper.getRightTplIdByVersioned(modelId, fyId, periodId, dispensed);
            versionIds.addAll(versioned.values());
        }
        QFilter filter = new QFilter("model", "=", modelId).and("id", "in", versionIds);
        return QueryServiceHelper.query("bcm_papertemplate", SHEET_TEMPLATE_FIELDS, filter.toArray(), "number");
    }

    /**
     * For example, a merge node 10 whose base member is 7 gives {10, 7}; when the lookup returns
     * 10 itself, the set holds one id.
     */
    private static Set<Long> orgAndBase(Long orgId) {
        Set<Long> ids = new HashSet<>(2);
        ids.add(orgId);
        ids.add(TreeStructureServiceHelper.getEntityBaseMemberId(orgId));
        return ids;
    }
}
