/*
 * Shows, for the assignment records whose ids arrive as JSON in the "ids" parameter, every
 * template/organization pair they cover. Each record's entity or property-value range is expanded
 * to base organizations and grouped per template. Organizations covered by exception records
 * (isexcept = 1) are then removed, as are entity members the user has no permission on, unless the
 * model is in the user's limited-model list. The pairs are written to two grids, entryentity1
 * through the model and entryentity2 sorted by entity name. The "temororgcombo" value decides
 * which grid is visible.
 */
package kd.fi.bcm.formplugin.papertemplate;

import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.collections.CollectionUtils;

public class TemplateAssignDetailPlugin extends AbstractFormPlugin {

    /**
     * Fields read from each assignment record: template details for display, plus entity, range
     * and property value for expanding the covered organizations.
     */
    private String assignTemplateField = "template,template.name,template.number,template.templatecatalog.name,entity,range,propertyvalue.id,propertyvalue.number";

    /**
     * Template id to {number, name, catalog name}; filled by getAssignTempId2OrgId, which must run
     * before the grid rows are built.
     */
    private Map<Long, String[]> templateMap;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        showDetailBilllistrap();
    }

    private void showDetailBilllistrap() {
        String entityType = "bcm_templateassignrecord";
        // Opened from the investment-elimination distribution form, the records come from
        // bcm_invelimtplassign instead of bcm_templateassignrecord.
        if ("bcm_invelim_distribution".equals(getView().getParentView().getFormShowParameter().getFormId())) {
            entityType = "bcm_invelimtplassign";
        }
        Map<Long, Set<Long>> assignTempOrgMap = getAssignTempId2OrgId(entityType);
        // Exceptions are always read from bcm_templateassignrecord, limited to the templates found
        // in the assignment records.
        Map<Long, Set<Long>> exceptTemplateOrg = getExceptTempId2OrgId(assignTempOrgMap.keySet());
        Long modelId = LongUtil.toLong((String) this.getView().getFormShowParameter().getCustomParam("modelid"));
        boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(modelId);
        Set<Long> noPermissionIds = MemberPermHelper.getNoPermissionIds("bcm_entitymembertree", MemberReader.getDimensionIdByNum(modelId, "Entity"), modelId);
        Set<Long> orgSet = new HashSet<>(16);
        assignTempOrgMap.forEach((templateId, orgs) -> {
            if (exceptTemplateOrg.containsKey(templateId)) {
                orgs.removeAll(exceptTemplateOrg.get(templateId));
            }
            // Permission trimming applies only when the model is not in the user's limited-model
            // list, and only to non-empty sets.
            if (!modelManage && orgs.size() > 0) {
                orgs.removeIf(noPermissionIds::contains);
            }
            orgSet.addAll(orgs);
        });
        // Entity names are loaded in one cached query for the union of all remaining
        // organizations, then looked up by id for each row.
        Map<Object, DynamicObject> entityDy = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id,number,name",
                new QFilter[]{new QFilter("id", "in", orgSet)});
        // Each pair is added to both grids. entryentity1 gets rows through createNewEntryRow and
        // setValue, while entryentity2 is filled on its collection directly and pushed back with
        // updateEntryCache after sorting.
        final DynamicObjectCollection entryentity2 = getModel().getEntryEntity("entryentity2");
        assignTempOrgMap.forEach((templateId, orgs) -> {
            if (!orgs.isEmpty()) {
                String[] templateInfo = templateMap.get(templateId);
                for (Long orgId : orgs) {
                    int row = getModel().createNewEntryRow("entryentity1");
                    this.getModel().setValue("tempnumber1", templateInfo[0], row);
                    this.getModel().setValue("template1", templateInfo[1], row);
                    this.getModel().setValue("tempcatalog1", templateInfo[2], row);
                    this.getModel().setValue("entity1", entityDy.get(orgId).get("name"), row);
                    DynamicObject dy2 = entryentity2.addNew();
                    dy2.set("tempnumber2", templateInfo[0]);
                    dy2.set("template2", templateInfo[1]);
                    dy2.set("tempcatalog2", templateInfo[2]);
                    dy2.set("entity2", entityDy.get(orgId).get("name"));
                }
            }
        });
        if (!CollectionUtils.isEmpty(entryentity2)) {
            // Sorting by entity name lets the second grid present the same pairs
            // organization-first.
            entryentity2.sort(Comparator.comparing(d -> d.getString("entity2")));
            getModel().updateEntryCache(entryentity2);
        }
        setEntityVisibleByCombo();
    }

    private Map<Long, Set<Long>> getAssignTempId2OrgId(String entityType) {
        // The "ids" parameter is a JSON array; its elements are converted to longs for the "in"
        // filter.
        Object[] ids = SerializationUtils.fromJsonString((String) this.getView().getFormShowParameter().getCustomParam("ids"), Object[].class);
        String orderBys = "template";
        final DynamicObjectCollection assignTempList = queryCollectionByParams(entityType, ids, assignTemplateField, orderBys);
        // When a template appears in several records, the merge function keeps the first record's
        // number, name and catalog name.
        templateMap = assignTempList.stream().collect(Collectors.toMap(k -> k.getLong("template"),
                v -> new String[]{v.getString("template.number"), v.getString("template.name"), v.getString("template.templatecatalog.name")}, (k1, k2) -> k1));
        return resolveOrgRange(assignTempList);
    }

    private Map<Long, Set<Long>> getExceptTempId2OrgId(Set<Long> templateIds) {
        String selectFields = "template,template.name,template.number,template.templatecatalog.name,entity,range,propertyvalue.id,propertyvalue.number";
        QFilter qFilter = new QFilter("template", "in", templateIds);
        qFilter.and("isexcept", "=", "1");
        final DynamicObjectCollection assignTemplateList = QueryServiceHelper.query("bcm_templateassignrecord", selectFields, qFilter.toArray(), "template");
        return resolveOrgRange(assignTemplateList);
    }

    /**
     * Relies on rows arriving ordered by template: consecutive rows are merged into one set, which
     * is flushed when the template id changes. For example, rows (T1,E1), (T1,E2), (T2,E3) give T1
     * → the expansion of E1 ∪ E2 and T2 → the expansion of E3.
     */
    private Map<Long, Set<Long>> resolveOrgRange(DynamicObjectCollection assignTemplateList) {
        String modelid = (String) this.getView().getFormShowParameter().getCustomParam("modelid");
        Long currTemplateId = 0L;
        Set<Long> orgSet = new HashSet<>(16);
        Map<Long, Set<Long>> template2OrgIdMap = new HashMap<>(16);
        for (DynamicObject dy : assignTemplateList) {
            // The 0L start value keeps the first row from flushing an empty set.
            if (dy.getLong("template") != currTemplateId) {
                if (currTemplateId != 0L) {
                    // change org to base
                    QueryMemberDetailsHelper.change2BaseMember(orgSet);
                    template2OrgIdMap.put(currTemplateId, orgSet);
                    orgSet = new HashSet<>(16);
                }
                currTemplateId = dy.getLong("template");
            }
            // An entity of 0 means the record defines its range by property value instead of by a
            // single entity member.
            if (dy.getLong("entity") == 0L) {
                orgSet.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange("bcm_entitymembertree", dy.getLong("propertyvalue.id"), dy.getString("propertyvalue.number"),
                        dy.getInt("range"), modelid, DetailTypeEnum.TEMPLATEDIS));
            } else {
                orgSet.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange("bcm_entitymembertree", dy.getLong("entity"), dy.getInt("range"),
                        modelid, DetailTypeEnum.TEMPLATEDIS));
            }
        }
        // change org to base
        QueryMemberDetailsHelper.change2BaseMember(orgSet);
        // Flushes the last group. On empty input this stores key 0L with an empty set, which the
        // display loop skips because the set is empty.
        template2OrgIdMap.put(currTemplateId, orgSet);
        return template2OrgIdMap;
    }

    private DynamicObjectCollection queryCollectionByParams(String entitytype, Object[] ids, String selectFields, String orderBys) {
        QFilter filter = new QFilter("id", "in", ConvertUtil.convertArrayToLong(ids));
        return QueryServiceHelper.query(entitytype,
                selectFields, new QFilter[]{filter}, orderBys);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "temororgcombo":
                setEntityVisibleByCombo();
                break;
            default:
                break;
        }
    }

    /**
     * Combo value "1" shows the per-template grid; any other value, including null, shows the
     * per-entity grid.
     */
    private void setEntityVisibleByCombo() {
        String value = String.valueOf(this.getModel().getValue("temororgcombo"));
        if ("1".equals(value)) {
            getView().setVisible(false, "entryentity2");
            getView().setVisible(true, "entryentity1");
        } else {
            getView().setVisible(false, "entryentity1");
            getView().setVisible(true, "entryentity2");
        }
    }
}
