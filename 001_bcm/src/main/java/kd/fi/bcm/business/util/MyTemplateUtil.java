/*
 * Finds report templates distributed to organisations within a model, and the per-organisation
 * template records kept in bcm_orgrpttemplate. Distribution lookups are delegated to
 * QueryMemberDetailsHelper. getOrgTemplate walks the organisation's parent chain to find the
 * nearest stored copy, while getOwnOrgTemplate reads only the copy held by the organisation's base
 * member. The two isExit methods check, on any entity that references a template, whether any rows
 * exist or whether any row has empty data.
 */
package kd.fi.bcm.business.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * @Description 模板下发及组织模板相关工具类
 */
public class MyTemplateUtil {

    /**
     * Converts the organisation's Long template ids to strings. An empty set from the helper gives
     * an empty result.
     */
    public static Set<String> getTemplateIdsByDistribution(String modelId, Long orgId) {
        Set<Long> entitys = QueryMemberDetailsHelper.getTemplateByOrg(orgId, modelId);
        Set<String> templateIds = new HashSet<>(entitys.size());
        for (Long entity : entitys) {
            templateIds.add(String.valueOf(entity));
        }

        return templateIds;
    }

    public static Map<Long, Set<Long>> getTemplateIdsByDistributionMap(String modelId, Set<Long> orgIds) {
        return QueryMemberDetailsHelper.getTemplateMapByOrg(orgIds, modelId);
    }

    public static DynamicObject getOrgTemplate(TemplateModel tmp, long orgId) {

        // The parent-node list is used twice: as Longs in the IN filter, and in its string form
        // and original order to choose the winning record below.
        List<String> orgparent = IntergrationUtil.getOrgParentNodeList(String.valueOf(tmp.getModelId()), String.valueOf(orgId));
        List<Long> orgparentlist = LongUtil.toLongList(orgparent);

        QFilter filter = new QFilter("template.number", QCP.equals, tmp.getNumber()).and("org", QCP.in, orgparentlist);
        DynamicObject[] docs =
                BusinessDataServiceHelper.load("bcm_orgrpttemplate", "spreadjson,data,org.id", new QFilter[] {filter}, null);
        if (docs != null && docs.length > 0) {
            // Keeps only the first loaded record for each org id, so duplicate records for one
            // organisation do not replace each other.
            Map<String, DynamicObject> orgspread = new HashMap<>(16);
            for (DynamicObject obj : docs) {
                String orgid = obj.getString("org.id");
                if (!orgspread.containsKey(orgid)) {
                    orgspread.put(orgid, obj);
                }
            }
            // Returns the record of the earliest org in orgparent order that has one. If both a
            // parent and the root have copies, whichever appears first in the list wins.
            for (String orgid : orgparent) {
                if (orgspread.containsKey(orgid)) {
                    return orgspread.get(orgid);
                }
            }
        }
        // Returns null when no organisation in the chain has a template copy.
        return null;
    }

    public static DynamicObject getOwnOrgTemplate(TemplateModel tmp, long orgId) {
        // The org id is swapped for its base member id before matching, so only a record stored
        // under the base member is found.
        orgId = TreeStructureServiceHelper.getEntityBaseMemberId(orgId);
        // Template id, base org and model must all match. loadSingle gives null when nothing
        // matches.
        QFBuilder qfBuilder = new QFBuilder("template", QCP.equals, Long.valueOf(tmp.getId()))
                .and("org", QCP.equals, Long.valueOf(orgId)).add("model", QCP.equals, Long.valueOf(tmp.getModelId()));
        DynamicObject dynamicObject =
                BusinessDataServiceHelper.loadSingle("bcm_orgrpttemplate", "spreadjson,data,org.id", qfBuilder.toArray());
        if (dynamicObject != null) {
            return dynamicObject;
        }
        return null;
    }

    public static Boolean isExitOrgTemplateOrReport(TemplateModel tmp, String entity) {
        QFBuilder qfBuilder = new QFBuilder("template.id", QCP.equals, tmp.getId());
        // True when the entity has at least one row pointing at this template id. Otherwise false.
        final DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entity, "id", qfBuilder.toArray());
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否存在内容为空的模版
     *
     * @param tmp
     * @param entity
     */

    public static Boolean isExitNewOrgTemplate(TemplateModel tmp, String entity) {
        QFBuilder qfBuilder = new QFBuilder("template.id", QCP.equals, tmp.getId());
        // 获取当前模板已下发的机构
        final DynamicObjectCollection orgTemplate = QueryServiceHelper.query(entity, "data", qfBuilder.toArray());
        boolean result = false;
        if (orgTemplate.size() != 0) {

            // A row counts when StringUtils.isEmpty holds for its data field. With no rows, the
            // result stays false.
            result = orgTemplate.stream().anyMatch(e -> StringUtils.isEmpty(e.getString("data")));
        }

        return result;
    }

}
