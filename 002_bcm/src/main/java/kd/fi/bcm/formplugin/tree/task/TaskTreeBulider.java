/*
 * Collects the catalog ids distributed to the user, keeps those whose model has the app's
 * ReportType, and builds one subtree per catalog. Each subtree takes its year and period from the
 * catalog's task parameter, reads the status records of each report task's templates, and groups
 * them by organisation. Every node of a catalog shares that catalog's one Catalog settings object
 * through node(). The done and undone flags filter organisations by completion. hasReport then
 * decides whether a catalog node with no REPORT below it still joins the root.
 */
package kd.fi.bcm.formplugin.tree.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserDistributeServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.TaskTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;

/**
 * Builds a user's report task tree: under a virtual root ("0"), one ROOT node per task catalog
 * distributed to the user (directly or through a user group) in the models of the app; under it the
 * task parameter, a label per report task and, per organisation, a REPORT node holding the
 * organisation's reports of the task's templates in the parameter's year and period (from the task
 * status records, bcm_taskstatus). A REPORT node is complete when all its reports are.
 */
public class TaskTreeBulider {

    /**
     * @param includeDone   keep the organisations whose reports are all complete
     * @param includeUndone keep the organisations with a report not complete
     * @param withParam     add the task parameter node under each catalog
     * @param withLabel     put the organisations of a report task under a label node of the task
     * @param withEmpty     keep the catalogs without an organisation left
     */
    public TaskTreeNode initTree(String userId, boolean includeDone, boolean includeUndone, boolean withParam, boolean withLabel,
            boolean withEmpty, ApplicationTypeEnum app) {
        // The virtual root has no node type, so toTreeNode gives it null data; it comes back
        // childless when nothing is distributed to the user.
        TaskTreeNode root = new TaskTreeNode("0", app.getName(), null);
        Set<Long> catalogIds = queryDistributedCatalogs(LongUtil.toLong(userId));
        if (catalogIds.isEmpty()) {
            return root;
        }
        Set<Long> modelIds = new HashSet<>();
        // Only catalogs of these models pass the filter below, so catalogs of other application
        // types are dropped even when distributed.
        for (DynamicObject model : QueryServiceHelper.query("bcm_model", "id", new QFilter[]{new QFilter("ReportType", "=", app.getOIndex())})) {
            modelIds.add(model.getLong("id"));
        }
        for (DynamicObject catalog : QueryServiceHelper.query("bcm_taskcatalog", "id,name,model,isshowexplain",
                new QFilter[]{new QFilter("id", "in", catalogIds), new QFilter("model", "in", modelIds)})) {
            TaskTreeNode catalogNode = buildCatalog(catalog, includeDone, includeUndone, withParam, withLabel);
            // Without withEmpty, a catalog with no task parameter (and so no children) or with
            // every organisation filtered out is left off the root.
            if (withEmpty || hasReport(catalogNode)) {
                catalogNode.setParent(root);
                root.addChild(catalogNode);
            }
        }
        return root;
    }

    /**
     * Loads every distribution record unfiltered and scans each entry; an entry matches when it
     * targets the user directly (bos_user) or a group the user belongs to (bos_usergroup). The set
     * absorbs the duplicates when several entries point to one catalog.
     */
    private Set<Long> queryDistributedCatalogs(long userId) {
        Set<Long> groups = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
        Set<Long> catalogIds = new HashSet<>();
        for (DynamicObject dis : BusinessDataServiceHelper.load("bcm_userdistribute", "taskcatalog,userdisentry,userdisentry.etype,userdisentry.eusers", null)) {
            for (DynamicObject entry : dis.getDynamicObjectCollection("userdisentry")) {
                long target = LongUtil.toLong(entry.get("eusers"));
                String type = entry.getString("etype");
                // && binds tighter than ||, so this reads as (user match) or (group match).
                if ("bos_user".equals(type) && target == userId || "bos_usergroup".equals(type) && groups.contains(target)) {
                    catalogIds.add(LongUtil.toLong(dis.get("taskcatalog")));
                }
            }
        }
        return catalogIds;
    }

    private TaskTreeNode buildCatalog(DynamicObject catalog, boolean includeDone, boolean includeUndone, boolean withParam, boolean withLabel) {
        long catalogId = catalog.getLong("id");
        long modelId = LongUtil.toLong(catalog.get("model"));
        // This one settings object is shared by every node built for the catalog.
        TaskTreeNode.Catalog setting = new TaskTreeNode.Catalog(catalogId, catalog.getBoolean("isshowexplain"));
        TaskTreeNode catalogNode = node(String.valueOf(catalogId), catalog.getString("name"), TaskTypeEnum.ROOT, setting);
        // Only one parameter is read; without it there is no year or period to query statuses
        // with, so the catalog node returns bare.
        DynamicObject param = QueryServiceHelper.queryOne("bcm_taskparam", "id,year,period,currency", new QFilter[]{new QFilter("taskcatalog", "=", catalogId)});
        if (param == null) {
            return catalogNode;
        }
        DynamicObject[] configs = BusinessDataServiceHelper.load("bcm_taskconfig", "id,name,tasktype,templates,templates.template",
                new QFilter[]{new QFilter("taskcatalog", "=", catalogId)});
        // Parameter nodes are added in a pass of their own so they come before every report task's
        // nodes, whatever order the configs load in.
        for (DynamicObject config : configs) {
            if (withParam && TaskTypeEnum.PARAM.getValue().equals(config.getString("tasktype"))) {
                addChild(catalogNode, node(catalogId + "_" + config.getPkValue(), config.getString("name"), TaskTypeEnum.PARAM, setting));
            }
        }
        for (DynamicObject config : configs) {
            if (!TaskTypeEnum.REPORT.getValue().equals(config.getString("tasktype"))) {
                continue;
            }
            // Catalog 5 and config 9 give "5_9"; report nodes append the organisation, e.g.
            // "5_9_12", so ids stay distinct across catalogs and tasks.
            String configKey = catalogId + "_" + config.getPkValue();
            TaskTreeNode parent = withLabel ? node(configKey, config.getString("name"), TaskTypeEnum.LABEL, setting) : catalogNode;
            List<Long> templateIds = new ArrayList<>();
            for (DynamicObject row : config.getDynamicObjectCollection("templates")) {
                templateIds.add(LongUtil.toLong(row.get("template")));
            }
            // The map keeps the order of the entity-sorted query, so organisations appear in that
            // order.
            for (Map.Entry<Long, List<DynamicObject>> org : queryStatusByOrg(modelId, param, templateIds).entrySet()) {
                // Each list holds at least one record, since a list is only created when a record
                // is added to it.
                boolean complete = org.getValue().stream().allMatch(s -> s.getBoolean("iscomplete"));
                // With includeDone false and includeUndone true, only organisations with some
                // incomplete report are kept.
                if (complete ? includeDone : includeUndone) {
                    addChild(parent, reportNode(configKey, org.getKey(), org.getValue(), complete, modelId, param, setting));
                }
            }
            // A label node joins the catalog only when an organisation was kept under it; the
            // identity check skips the case where parent is the catalog node itself.
            if (parent != catalogNode && !parent.getChildren().isEmpty()) {
                addChild(catalogNode, parent);
            }
        }
        return catalogNode;
    }

    /** The task status records of the templates in the parameter's year and period, by organisation. */
    private Map<Long, List<DynamicObject>> queryStatusByOrg(long modelId, DynamicObject param, List<Long> templateIds) {
        Map<Long, List<DynamicObject>> byOrg = new LinkedHashMap<>();
        // No templates means no status can match, so the query is skipped.
        if (templateIds.isEmpty()) {
            return byOrg;
        }
        for (DynamicObject status : QueryServiceHelper.query("bcm_taskstatus", "id,report,entity,template,scene,iscomplete",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("template", "in", templateIds),
                        new QFilter("fyear", "=", LongUtil.toLong(param.get("year"))), new QFilter("period", "=", LongUtil.toLong(param.get("period")))},
                "entity")) {
            // Records come sorted by entity, and grouping keeps the first-seen order of
            // organisations.
            byOrg.computeIfAbsent(LongUtil.toLong(status.get("entity")), k -> new ArrayList<>()).add(status);
        }
        return byOrg;
    }

    private TaskTreeNode reportNode(String configKey, long orgId, List<DynamicObject> statuses, boolean complete, long modelId,
            DynamicObject param, TaskTreeNode.Catalog setting) {
        // One look-up per organisation; with no member row the node shows the id as its name.
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,name", new QFilter[]{new QFilter("id", "=", orgId)});
        TaskTreeNode node = node(configKey + "_" + orgId, org == null ? String.valueOf(orgId) : org.getString("name"), TaskTypeEnum.REPORT, setting);
        // Only the first record's scene reaches the postman.
        ReportPostmanByEntity postman = new ReportPostmanByEntity(orgId, LongUtil.toLong(statuses.get(0).get("scene")), LongUtil.toLong(param.get("year")),
                LongUtil.toLong(param.get("period")), LongUtil.toLong(param.get("currency")), modelId);
        // When records share a template, the later report overwrites the earlier one, so the
        // postman gets one pair per template.
        Map<Long, Long> reportByTemplate = new HashMap<>();
        for (DynamicObject status : statuses) {
            reportByTemplate.put(LongUtil.toLong(status.get("template")), LongUtil.toLong(status.get("report")));
        }
        reportByTemplate.forEach(postman::addPair);
        node.setData(postman);
        node.setComplete(complete);
        return node;
    }

    private static TaskTreeNode node(String id, String name, TaskTypeEnum type, TaskTreeNode.Catalog setting) {
        TaskTreeNode node = new TaskTreeNode(id, name, type);
        node.setCatalog(setting);
        return node;
    }

    private static void addChild(TaskTreeNode parent, TaskTreeNode child) {
        child.setParent(parent);
        parent.addChild(child);
    }

    /**
     * Catalog and label nodes are not REPORT, so the search goes down through their children and
     * stops at the first REPORT found at any depth.
     */
    private static boolean hasReport(TaskTreeNode node) {
        if (node.getNodetype() == TaskTypeEnum.REPORT) {
            return true;
        }
        return node.getChildren().stream().anyMatch(c -> c instanceof TaskTreeNode && hasReport((TaskTreeNode) c));
    }
}
