package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.util.ReportRecordUtil;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList {

    /**
     * These toolbar items are always switched together.
     */
    private void setBtnEnable(boolean enabled) {
        getView().setEnable(enabled, "baritemap_ok", "baritemap_cancel", "baritemap_submit", "baritemap_checkup",
                "btn_delete", "btn_convert", "btn_ybcarried", "btn_copyhis", "onekeymerge", "btn_report_merge");
    }

    private void refreshBillList(HashMap<String, Long> f7IdMap) {
        if (f7IdMap == null || f7IdMap.isEmpty()) {
            // 通过传递必为false的过滤条件空集合清空列表
            doRefreshBillList(new QFilter("1", "=", 0));
            return;
        }
        // Rows of this group are removed before rebuilding, otherwise rows from the previous
        // selection would remain under the same groupid.
        doDeleteReportList();
        if (isShowCTStatus() && isCycleTablesView()) {
            doPrepareReportListByCt(f7IdMap);
        } else {
            doPrepareReportList(f7IdMap);
        }
        // Only rows written for this group are shown.
        doRefreshBillList(new QFilter("groupid", "=", gainGroupId()));
        this.setBtnEnableByPerm(true);
    }

    private void doPrepareReportListByCt(HashMap<String, Long> f7IdMap) {
        setCheckBoxNum(null);
        // With no node chosen yet, the id from the cycle-table tab info is the default.
        if (getPageCache().get("ctselectedNodeId") == null) {
            getPageCache().put("ctselectedNodeId", Long.toString(getTabInfo("ctTabInfo").getId()));
        }
        // 树节点的信息
        String selectCtNode = getPageCache().get("ctselectedNodeId");
        Set<Long> cycleTablesIds = getCycleTablesIds(selectCtNode); // 配置到的套表ID
        // Nothing is written, so the list stays empty after the delete in refreshBillList.
        if (cycleTablesIds == null || cycleTablesIds.isEmpty()) {
            return;
        }
        TreeModel<?> tm = TreeModel.toTreeModel(this.getPageCache(), "cache_treeentity");
        if (tm == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前用户没有任何组织成员权限。", "ReportListPlugin_12", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        OrgTreeNode orgroot = (OrgTreeNode) tm.getRoot();
        Set<Long> orgIds = this.getSelectedOrgIds(orgroot);
        final Set<Long> orgrange = this.getOrgRangeBaseMember(orgIds);
        Map<Long, Pair<Long, String>> org_curr = new HashMap<>(16);
        Pair<Boolean, QFilter> booleanQFilterPair = dealEcOrDc(orgrange, org_curr);
        QFilter currencyfilter = booleanQFilterPair.p2;
        boolean isEcCurrency = booleanQFilterPair.p1;

        QFilter orgPermFilter = new QFilter("entity", "in", orgrange);
        QFilter qFilter = null;
        TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treecycletables");
        if (treeModel == null) {
            return;
        }
        TemplateTreeNode templateTreeNode = (TemplateTreeNode) treeModel.searchByNodeId(selectCtNode);
        // For the root node, no cycle-table filter applies, so all cycle-table reports within the
        // org and currency filters are read.
        if ("root".equals(templateTreeNode.getNumber())) {
            qFilter = new QFilter("1", "=", 1);
        } else {
            qFilter = new QFilter("cycletable", "in", cycleTablesIds);
        }
        // 已编制的套表报告
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_cycletablereport",
                "id,cycletable,cycletable.name,cycletable.number,"
                        + "entity,cycletabstatus,creator,createtime,modifier,modifytime,currency" + getAddNewSelect(), new QFilter[]{currencyfilter, orgPermFilter, qFilter, getFilter(f7IdMap)});
        List<DynamicObject> objectList = dynamicObjectCollection.isEmpty() ? new ArrayList<>(16) : dynamicObjectCollection.stream().collect(Collectors.toList());
        // In EC mode, a report stays only if its currency equals its org's own currency. Orgs
        // missing from org_curr drop out.
        if (isEcCurrency && !dynamicObjectCollection.isEmpty() && org_curr != null && !org_curr.isEmpty()) {
            objectList = dynamicObjectCollection.stream().filter(dynamicObject ->
                    org_curr.get(dynamicObject.getLong("entity")) != null && dynamicObject.getLong("currency") == org_curr.get(Long.valueOf(dynamicObject.getLong("entity"))).p1).collect(Collectors.toList());
        }
        List<DynamicObject> reportList = new ArrayList<>(10); // 最终结果
        Map<Long, Set<Long>> cycleTablesToOrg = CycleTablesServiceHelper.getCycleTablesDisByOrg(getModelId(), orgrange);
        // Must run before getReportListByCT: it deletes stale cycle-table reports, creates missing
        // ones and rewrites objectList in place, which getReportListByCT then reads.
        dealUnWeavingCtReport(cycleTablesToOrg, objectList, cycleTablesIds, orgrange, org_curr, isEcCurrency, currencyfilter);
        // 处理未编制的并且有报告的套表
        getReportListByCT(f7IdMap, objectList, reportList, cycleTablesIds, orgrange, cycleTablesToOrg, org_curr, isEcCurrency);
        // 重组报告列表
        this.updateReportList(reportList, true);
    }

    /**
     * Reconciles cycle-table reports with template reports. Existing cycle-table reports that
     * match an (org, cycle table) pair backed by an assigned template report are kept. Unmatched
     * ones in WEAVING status are deleted. Pairs with template reports but no cycle-table report
     * get new records. When no template report is found at all, every cycle-table report in
     * objectList is deleted.
     */
    private void dealUnWeavingCtReport(Map<Long, Set<Long>> cycleTablesToOrg, List<DynamicObject> objectList, Set<Long> cycleTablesIds, Set<Long> orgrange, Map<Long, Pair<Long, String>> orgId2CyDys, boolean isEcCurrency, QFilter currencyfilter) {
        HashMap<String, Long> f7IdMap = new HashMap<>(16);
        f7IdMap = getF7id(null);
        if (f7IdMap == null) {
            return;
        }
        Map<Long, Set<Long>> cycleTablesDetail = CycleTablesServiceHelper.getTmplDisCycleTablesDetail(getModelId(), cycleTablesIds);
        Set<Long> selectTemplateIdSet = new HashSet<>(16);
        cycleTablesDetail.values().forEach(templates ->
                selectTemplateIdSet.addAll(templates)
        );
        Set<Long> rTempIds = new HashSet<>(selectTemplateIdSet);
        Map<Long, Set<Long>> distributeMap = getDistributeMapFromCacheNew(this.getModelId(), selectTemplateIdSet, orgrange);
        // 这里获取的是分配的数据 构造成表-> 组织
        distributeMap = this.delNoOrgMember(distributeMap, orgrange);
        // 这里获取的也是最新的所有的模板数据
        Map<Long, Long> source2Right = TemplateUtil.getRightTplIdByVersioned(f7IdMap.get("modelf7id"), f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id"), rTempIds);
        List<Pair<String, String>> dimensionPairList = getDimensionPairList(isEcCurrency);
        rTempIds = new HashSet<>(source2Right.values());
        // 隔离了版本模板
        List<TemplateModel> templateModelList = ReportRedisCache.queryTemplateModelFromCache(rTempIds, true);
        for (TemplateModel templateModel : templateModelList) {
            boolean flag = handleTemplateViewPageDim(dimensionPairList, templateModel, true);
            // Templates excluded by the page dimensions, and query-only templates, are left out,
            // so their reports are not read.
            if(flag || templateModel.getUsage().equals(TemplateUsageEnum.FORQUERY.getValue())) {
                rTempIds.remove(templateModel.getId());
            }
        }
        QFilter templateFilter = new QFilter("template", "in", rTempIds);
        QFilter orgPermFilter = new QFilter("entity", "in", orgrange);
		DynamicObjectCollection reportColls = QueryServiceHelper.query(ReportListPlugin.class.getName(), "bcm_reportentity",
                "id,model,scene,fyear,period,template,template.number,template.group,entity,reportstatus,creator,createtime,modifier,modifytime,currency,description" + getAddNewSelect(),
                new QFilter[]{templateFilter, currencyfilter, orgPermFilter, getFilter(f7IdMap), getReportTypeFilter()},
                null);
        List<DynamicObject> dynamicObjectList = new ArrayList<>(16);
        List<Long> idList = new ArrayList<>(16);
        if (!reportColls.isEmpty()) {
           if (isEcCurrency) {
               dynamicObjectList = reportColls.stream().filter(dynamicObject -> orgId2CyDys.get(dynamicObject.getLong("entity")) != null && orgId2CyDys.get(dynamicObject.getLong("entity")).p1 == dynamicObject.getLong("currency")).collect(Collectors.toList());
           } else {
               dynamicObjectList = reportColls.stream().collect(Collectors.toList());
           }
            // If the currency filter removes every report, objectList is left unchanged and
            // nothing is created.
            if (!dynamicObjectList.isEmpty()) {
                Map<Long, Set<Long>> finalDistributeMap1 = distributeMap;
                dynamicObjectList = dynamicObjectList.stream().filter(dynamicObject -> {
                    long orgId = dynamicObject.getLong("entity");
                    long templateId =  dynamicObject.getLong("template");
                    // Keeps only reports whose template is assigned to the report's org.
                    if (finalDistributeMap1.get(templateId) != null && finalDistributeMap1.get(templateId).contains(orgId))
                        return true;
                    return false;
                }).collect(Collectors.toList());// 过滤出已分配的报表
                Map<Pair<Long, Long>, DynamicObject> orgCtDyoMap = new HashMap<>(16);
                if (!dynamicObjectList.isEmpty()) {
                    // 当不为空的情况下
                    dynamicObjectList.forEach(dyo -> {
                        long orgId = dyo.getLong("entity");
                        long templateId =  dyo.getLong("template");
                        // Orgs with no distributed cycle table are skipped, so their reports never
                        // form a pair.
                        if (orgrange.contains(orgId) && cycleTablesToOrg.get(orgId) != null)
                            for (Long cycleTablesId : cycleTablesIds) {
                                Set<Long> orgDisCt = cycleTablesToOrg.get(orgId);
                                if (orgDisCt.contains(cycleTablesId)) {
                                    Set<Long> ctDisTemplate = cycleTablesDetail.get(cycleTablesId);
                                    Pair<Long, Long> pair = Pair.onePair(orgId, cycleTablesId);
                                    // Only the first template report found for an (org, cycle
                                    // table) pair is kept; it is the source for any new
                                    // cycle-table record.
                                    if (ctDisTemplate.contains(templateId) && !orgCtDyoMap.containsKey(pair)) {
                                        orgCtDyoMap.put(pair, dyo);
                                    }
                                }
                            }

                    });
                }
                List<DynamicObject> dyoList = new ArrayList<>(16);
                if (!objectList.isEmpty()) {
                    objectList.forEach(dyo -> {
                        long orgId = dyo.getLong("entity");
                        long ctId = dyo.getLong("cycletable");
                        Pair<Long, Long> pair = Pair.onePair(orgId, ctId);
                        if (orgCtDyoMap.containsKey(pair)) {
                            dyoList.add(dyo);
                            // Removing matched pairs leaves in orgCtDyoMap only pairs that have a
                            // template report but no cycle-table report record yet.
                            orgCtDyoMap.remove(pair);// 存在的就移除
                        } else if (ReportStatusEnum.WEAVING.status().equals(dyo.getString("cycletabstatus"))) {
                            idList.add(dyo.getLong("id")); // 正在编制 未分配 -> 删除
                        }
                    });
                }
                if (!orgCtDyoMap.isEmpty()) {
                   // 将库中已有数据 但是套表状态属性没有的数据 构造成bcm_cycletablereport 添加到未编制评估的数据中去
                   List<Long> records = ReportRecordUtil.batchSaveNewCtReportRecords(orgCtDyoMap);
                   DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_cycletablereport",
                           "id,model,scene,fyear,period,cycletable,cycletable.name,cycletable.number,"
                                   + "entity,cycletabstatus,creator,createtime,modifier,modifytime,currency" + getAddNewSelect(), new QFilter[]{new QFilter("id", "in", records)});
                   if (!dynamicObjectCollection.isEmpty()) {
                       dynamicObjectCollection.forEach(dyo -> {
                           dyoList.add(dyo);
                       });
                   }
                }
                // 更新调用方持有的列表
                objectList.clear();
                objectList.addAll(dyoList);
            }
        } else {
            // 没有报表时 删除全部套表报告
            if (!objectList.isEmpty()) {
                objectList.forEach(dyo -> {
                    idList.add(dyo.getLong("id"));
                });
                objectList.clear();
            }
        }
        // All deletions collected above go out in one batch.
        if (!idList.isEmpty()) {
            DeleteServiceHelper.delete("bcm_cycletablereport", new QFilter[]{new QFilter("id", "in", idList)});
        }
    }
    /**
     * 查询报表记录
     *
     * @param F7idMap          查询报表的过滤字段集合
     * @param reportColls      套表报告集合 查询出来所有的套表报告
     * @param reportList       返回报表列表数据集合
     * @param selectCtNodes    选中的套表ids
     * @param orgrange         组织范围
     * @param cycleTablesToOrg 分配情况  key 组织  value 对应的套表
     * @param orgId2CyDys      组织对应的币种
     * @param isEcCurrency     是否按组织币种
     */
    private void getReportListByCT(HashMap<String, Long> F7idMap, List<DynamicObject> reportColls,
                                   List<DynamicObject> reportList, Set<Long> selectCtNodes,
                                   Set<Long> orgrange, Map<Long, Set<Long>> cycleTablesToOrg,
                                   Map<Long, Pair<Long, String>> orgId2CyDys, boolean isEcCurrency) {

        F7idMap = getF7id(F7idMap);
        if (F7idMap == null) {
            return;
        }
        if (selectCtNodes == null || selectCtNodes.isEmpty()) {
            return;
        }
        // reportColls按组织ID和套表ID转为Map
        Map<Long, Map<Long, DynamicObject>> dyoMap = new HashMap<>(16);
        if(reportColls != null && !reportColls.isEmpty()) {
            reportColls.forEach(ctReport -> {
                long entityId = ctReport.getLong("entity");
                if(!dyoMap.containsKey(entityId)) {
                    dyoMap.put(entityId, new HashMap<>(10));
                }
                Map<Long, DynamicObject> dynamicObjectMap = dyoMap.get(entityId);
                dynamicObjectMap.put(ctReport.getLong("cycletable"),ctReport);
            });
        }
        HashMap<String, Long> finalF7idMap = F7idMap;
        // One row per selected cycle table distributed to each org in range, with or without a
        // report. Reports of orgs outside orgrange never get a row.
        orgrange.stream().forEach(orgId -> {
            selectCtNodes.stream().forEach(nodeId -> {
                if(cycleTablesToOrg.containsKey(orgId) && cycleTablesToOrg.get(orgId).contains(nodeId)) {
                    DynamicObject dynamicObject = null;
                    if (dyoMap.containsKey(orgId) && dyoMap.get(orgId).containsKey(nodeId)) {
                        // Matched entries are removed so the pass over leftovers below does not
                        // add them a second time.
                        dynamicObject = dyoMap.get(orgId).remove(nodeId);
                        if ( dyoMap.get(orgId) == null || dyoMap.get(orgId).isEmpty()) {
                            dyoMap.remove(orgId);
                        }
                    }
                    addReportToList(dynamicObject, finalF7idMap, orgId, nodeId, reportList, isEcCurrency, orgId2CyDys);
                }
            });
            // 将剩余的数据填充到报表列表中去
            if (dyoMap != null && dyoMap.containsKey(orgId) && dyoMap.get(orgId) != null) {
                Map<Long, DynamicObject> objectMap = dyoMap.get(orgId);
                objectMap.entrySet().forEach(entry -> addReportToList(entry.getValue(), finalF7idMap, orgId, entry.getKey(), reportList, isEcCurrency, orgId2CyDys));
            }
        });
    }

    /**
     * Builds one list row; the audit and commit fields are copied only when a cycle-table report
     * exists.
     */
    private void addReportToList(DynamicObject dyo, HashMap<String, Long> finalF7idMap, long orgId, long id, List<DynamicObject> reportList, boolean isEcCurrency, Map<Long, Pair<Long, String>> orgId2CyDys) {
        DynamicObject reportListObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
        if (dyo != null) {
            reportListObject.set("modifier", dyo.getLong("modifier"));
            reportListObject.set("modifytime", dyo.getDate("modifytime"));
            reportListObject.set("sendbacker", dyo.getLong("sendbacker"));
            reportListObject.set("sendbacktime", dyo.getDate("sendbacktime"));
            reportListObject.set("sendbacktimes", dyo.get("sendbacktimes"));
            reportListObject.set("commitor", dyo.getLong("commitor"));
            reportListObject.set("committime", dyo.getDate("committime"));
            reportListObject.set("committimes", dyo.get("committimes"));
            reportListObject.set("firstcommittime", dyo.getDate("firstcommittime"));
            reportListObject.set("completetime", dyo.getDate("completetime"));
            reportListObject.set("completer", dyo.get("completer"));
            reportListObject.set("cycletablerpt", dyo.getLong("id"));//关联到套表报告
        }
        reportListObject.set("groupid", gainGroupId());
        reportListObject.set("model", finalF7idMap.get("modelf7id"));
        reportListObject.set("scene", finalF7idMap.get("scenariof7id"));    // 保存场景
        reportListObject.set("fyear", finalF7idMap.get("yearf7id"));    // 保存年份
        reportListObject.set("period", finalF7idMap.get("periodf7id")); // 保存期间
        // Org currency wins only in EC mode when the org has an entry. For example, an org mapped
        // to a pair with p1 = 7 gets currency 7, and an org missing from the map falls back to
        // currencyf7id.
        Long currId = isEcCurrency && orgId2CyDys.get(orgId) != null?orgId2CyDys.get(orgId).p1 :finalF7idMap.get("currencyf7id");
        reportListObject.set("currency", currId);
        reportListObject.set("entity", orgId); //保存组织ID
        // Rows without a cycle-table report show as not yet woven.
        reportListObject.set("reportstatus", dyo == null ? ReportStatusEnum.UNWEAVE.status() : dyo.getString("cycletabstatus"));    //无套表报告时为未编制
        reportListObject.set("creator", getUserId());
        reportListObject.set("createtime", new Date());
        reportListObject.set("cycletable", id);
        reportListObject.set("report", null);
        reportList.add(reportListObject);
    };

    private void doDeleteReportList() {
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":fgroupid", 1, gainGroupId());
        DB.execute(BCMConstant.DBROUTE, "delete from t_bcm_reportlist where fgroupid = ? ", params);
    }

    /**
     * Returns null for an empty id or a missing tree cache. The tree read depends on whether the
     * cycle-table view is active.
     */
    private Set<Long> getTemplateIds(String selectedNodeId, boolean includeAllSubordinate, boolean includeDirectLevel) {
        Set<Long> templateIdSet = new HashSet<>();
        if (selectedNodeId == null || selectedNodeId.isEmpty()) {
            return null;
        }
        TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(),
                isCycleTablesView() ? "cache_treecycletables" : "cache_treetemplate");
        if (treeModel == null) {
            return null;
        }
        TemplateTreeNode templateTreeNode = (TemplateTreeNode) treeModel.searchByNodeId(selectedNodeId);
        getTemplateIdsByTreeNode(templateTreeNode, includeAllSubordinate, includeDirectLevel, templateIdSet);
        return templateIdSet;
    }

    /**
     * Returns null when the id is "root", empty or not a stored cycle table, or when the tree
     * cache or node is missing. Otherwise returns the single node id, or for a node numbered
     * "root", the ids of its direct children that are not templates.
     */
    private Set<Long> getCycleTablesIds(String selectedNodeId) {
        Set<Long> templateIdSet = new HashSet<>();
        if ("root".equals(selectedNodeId)) {
            return null;
        }
        if (selectedNodeId == null || selectedNodeId.isEmpty()) {
            return null;
        }
        if (!QueryServiceHelper.exists("bcm_cycletable", LongUtil.toLong(selectedNodeId))) {
            return null;
        }
        TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treecycletables");
        if (treeModel == null) {
            return null;
        }
        TemplateTreeNode templateTreeNode = (TemplateTreeNode) treeModel.searchByNodeId(selectedNodeId);
        if (templateTreeNode == null) {
            if (isCycleTablesView()) {
                Label orgLabel = (Label) this.getView().getControl("templatelabel");
                String ctMessage = ResManager.loadKDString("套表", "ReportListPlugin_112", "fi-bcm-formplugin", new Object[0]);
                orgLabel.setText(ctMessage + getTabInfo("ctTabInfo").name);
                // A node missing from the tree resets the selection to the tree root for the next
                // refresh.
                getPageCache().put("ctselectedNodeId", treeModel.getRoot().getId());
            }
            return null;
        }
        if (!"root".equals(templateTreeNode.getNumber())) {
            templateIdSet.add(LongUtil.toLong(templateTreeNode.getId()));
            return templateIdSet;
        }
        // 根节点时取其下非模板的子节点
        templateTreeNode.getChildren().forEach(childNode -> {
            if (!((TemplateTreeNode) childNode).isIstemplate()) {
                templateIdSet.add(LongUtil.toLong(childNode.getId()));
            }
        });
        return templateIdSet;
    }
}
