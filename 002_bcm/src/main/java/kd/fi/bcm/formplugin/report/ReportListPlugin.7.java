package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList {

    /**
     * Walks the tree children first. Every node goes into orgIds, but nodes with the share storage
     * type are left out of orgIdsWithoutShareNode.
     */
    private void getPermOrg(OrgTreeNode orgroot, Set<Long> orgIds, Set<Long> orgIdsWithoutShareNode) {
        if (orgroot.getChildren() != null && orgroot.getChildren().size() > 0) {
            for (ITreeNode<Object> treeNode : orgroot.getChildren()) {
                getPermOrg((OrgTreeNode) treeNode, orgIds, orgIdsWithoutShareNode);
            }
        }

        orgIds.add(Long.valueOf(orgroot.getId()));
        if (!orgroot.getStoragetype().equals(StorageTypeEnum.SHARE.getOIndex())) {
            orgIdsWithoutShareNode.add(Long.valueOf(orgroot.getId()));
        }
    }

    /**
     * Returns true as soon as one view or page dimension member is outside the template's selected
     * range. The scenario dimension is checked only when the template is saved by dimension. The
     * selected F7 value must be non-null.
     */
    private boolean handleTemplateViewPageDim(List<Pair<String, String>> dimensionPairList, TemplateModel templateModel,
                                              boolean isNewModel) {
        for (int i = 0; i < dimensionPairList.size(); i++) {// 遍历视图维度、选用；
            if (templateModel.isSaveByDim()
                    || !DimEntityNumEnum.SCENARIO.getEntityNum().equals(dimensionPairList.get(i).p2)) {


                String f7Key = dimensionPairList.get(i).p1;
                DynamicObject dynamicObject = (DynamicObject) getModel().getValue(f7Key);//页面上选中的成员
                boolean isInnerRange = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
                        Long.valueOf(dynamicObject.getLong("id")));// 判断成员是否选用；
                // For new models, a year outside the range still counts as in range when the
                // CurrentYear or LastYear member is in range. Period uses CurrentPeriod and
                // LastPeriod in the same way.
                if (isNewModel && f7Key.equals("year")) {
                    if (!isInnerRange) {// 若没有取到值，取当前年与上一年
                        isInnerRange = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
                                getIdByNumber(dimensionPairList.get(i).p2, "CurrentYear", templateModel.getModelId()))
                                || TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
                                getIdByNumber(dimensionPairList.get(i).p2, "LastYear", templateModel.getModelId()));

                    }
                } else if (isNewModel && f7Key.equals("period") && !isInnerRange) {
                    // 若没有取到值， 取当期与上期
                    isInnerRange = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
                            getIdByNumber(dimensionPairList.get(i).p2, "CurrentPeriod", templateModel.getModelId()))
                            || TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
                            getIdByNumber(dimensionPairList.get(i).p2, "LastPeriod", templateModel.getModelId()));
                }
                if (!isInnerRange) {// 若有维度成员未被选用，则返回 true
                    return true;
                }
            }
        }

        return false;
    }

    /**
     *
     * 描述：批量查询单位节点是否为叶子节点信息
     */
    private Map<Long, Boolean> queryOrgLeafInfo(Set<Long> ids) {
        // The map holds the requested ids plus, for share nodes, the id of the node they copy
        // from. A copy-from id of 0 adds nothing.
        Map<Long, Boolean> leafInfo = new HashMap<>(ids.size());
        long copyFromId = 0;
        long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
        for (Long id : ids) {
            IDNumberTreeNode node = MemberReader.findMemberById(
                    ((DynamicObject) getModel().getValue("model")).getLong("id"), "bcm_entitymembertree", id);
            leafInfo.put(id, node.isLeaf());
            // 共享记录取共享的真实节点信息
            if (node.isShare()) {
                copyFromId = node.getCopyfromId();
                if (copyFromId != 0) {
                    leafInfo.put(copyFromId,
                            MemberReader.findMemberById(modelId, "bcm_entitymembertree", copyFromId).isLeaf());
                }
            }

        }
        return leafInfo;
    }

    private Object getIdByNumber(String entity, String number, Long modelId) {

        // Cached per thread under the entity and number only, so repeated lookups in one request
        // skip the query.
        return ThreadCache.get("id:" + entity + "|" + number, () -> {
            DynamicObject at = BusinessDataServiceHelper.loadSingleFromCache(entity, "id",
                    new QFilter[] { new QFilter("number", "=", number),
                            new QFilter("model", "=", modelId) });
            return at.getLong("id");
        });
    }


    /**
     * 设置复选框里的数量
     */
    private void setCheckBoxNum(List<DynamicObject> reportList) {
        // Counts are taken before filtering, so each label shows the total for its status even
        // when that status is unchecked. The checkbox state is cached after the list is filtered.
        setReportStatusCheckboxCount(reportList);
        removeNotInCheckboxs(reportList);
        cacheCheckBox();
    }

    private Map<Long, Set<Long>> getDistributeMapFromCacheNew(Object modelId, Set<Long> selectTemplateIdSet,
                                                              Set<Long> orgRangeBsaeMembers) {
        return TemplateRangeService.getTemplate2OrgMapOfDispense(Long.valueOf(modelId.toString()), selectTemplateIdSet,
                orgRangeBsaeMembers);
    }

    private void cacheCheckBox() {
        List<String> boxstatus = new ArrayList<>();
        for (ReportStatusEnum rse : ReportStatusEnum.values()) {
            String key = "box_" + rse.number();
            DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
            IDataEntityProperty iDataEntityProperty = properties.get(key);
            if (iDataEntityProperty != null) {
                Object value = this.getModel().getValue(key);
                if ((Boolean) value) {
                    boxstatus.add(rse.status());
                }
            }
        }
        // The page cache holds the status values as they are, not upper-cased as in
        // getCheckboxStatus.
        this.getPageCache().put("reportstatus", SerializationUtils.toJsonString(boxstatus));
    }

    /**
     * 移除当前复选框中没有被勾选的状态
     */
    private void removeNotInCheckboxs(List<DynamicObject> reportList) {
        List<String> statusCheckbox = getCheckboxStatus();
        if (reportList != null) {
            // Both sides are upper-cased with Locale.ENGLISH, so the match does not depend on the
            // server's default locale.
            reportList.removeIf(obj -> !statusCheckbox.contains(obj.getString("reportstatus").toUpperCase(Locale.ENGLISH)));
        }
    }

    /**
     * 获取所有被勾选的状态
     */
    private List<String> getCheckboxStatus() {
        List<String> statusCheckbox = new ArrayList<>();
        // The "all" box overrides the individual boxes.
        if ((Boolean) this.getModel().getValue("box_all")) { // 全选
            for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
                statusCheckbox.add(reportStatusEnum.status().toUpperCase(Locale.ENGLISH));
            }
            return statusCheckbox;
        }
        // 逐个复选框判断勾选状态
        for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
            String key = "box_" + reportStatusEnum.number();
            DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
            IDataEntityProperty iDataEntityProperty = properties.get(key);
            // A status with no box field on this form is never added, so its reports are dropped
            // unless "all" is checked.
            if (iDataEntityProperty != null) {
                Object value = this.getModel().getValue(key);
                if ((Boolean) value) {
                    statusCheckbox.add(reportStatusEnum.status().toUpperCase(Locale.ENGLISH));
                }
            }
        }
        return statusCheckbox;
    }

    /**
     * 设置复选框里的数量
     */
    private void setReportStatusCheckboxCount(List<DynamicObject> reportList) {
        Map<ReportStatusEnum, Integer> statusCountMap = new HashMap<>(16);
        // Every status starts at 0 so each label is rewritten, even for statuses with no reports.
        for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
            statusCountMap.put(reportStatusEnum, 0);
        }
        if (reportList != null) {
            for (DynamicObject dynamicObject : reportList) {
                ReportStatusEnum key = ReportStatusEnum.getStatusEnumBy(dynamicObject.getString("reportstatus"));
                statusCountMap.put(key, statusCountMap.get(key) + 1);
            }
            this.setCount("lab_all", reportList.size());
        } else {

            this.setCount("lab_all", 0);//如果为0需要设置否则不显示
        }

        setStatusCountLabel(statusCountMap);
    }

    /**
     * 设置每个状态前面的数量
     */
    private void setStatusCountLabel(Map<ReportStatusEnum, Integer> statusCountMap) {
        for (Map.Entry<ReportStatusEnum, Integer> entry : statusCountMap.entrySet()) {
            this.setCount("lab_" + entry.getKey().number(), entry.getValue());
        }
    }

    private void setCount(String labelName, int count) {
        Label lab = this.getControl(labelName);
        if (lab != null) {
            // The count is shown in full-width parentheses, e.g. "（3）".
            lab.setText("（" + count + "）");
        }
    }

    private Boolean doByCurrency(HashMap<String, Long> F7idMap, DynamicObjectCollection reportColls,
                                 Long entityId, TemplateModel templatemodel, Map<String, Boolean> iscurrencyinner,
                                 Map<Long, DynamicObject> org_curr, Long defCpId) {
        // An entity with no currency in org_curr returns false and leaves reportColls unchanged.
        if (!org_curr.containsKey(entityId)) {
            return false;
        }
        long definiteCurrencyId = org_curr.get(entityId).getLong("id");
        // 移除当前单位下币种与该单位币种不一致的报表
        Iterator<DynamicObject> iterator = reportColls.iterator();
        // Only this entity's reports are checked. Any whose currency differs from the entity's
        // currency are removed from the shared collection.
        while (iterator.hasNext()) {
            DynamicObject reportDynaObj = iterator.next();
            if (reportDynaObj.getLong("entity") != entityId) {
                continue;
            }
            long reportCurrencyId = reportDynaObj.getLong("currency");
            if (definiteCurrencyId == reportCurrencyId) {
                continue;
            }
            iterator.remove();

        }
        String currencyNum = org_curr.get(entityId).getString("number");
        Boolean isCurrencyInTemplateInnerRange = iscurrencyinner.get(currencyNum);

        // The result is memoized by currency number, so later entities with the same currency skip
        // the range checks. The currency counts as in range if either check passes.
        if (null == isCurrencyInTemplateInnerRange) {
            isCurrencyInTemplateInnerRange = TemplateRangeService.isInnerRangeNotAnalyCY("bcm_currencymembertree",
                    templatemodel, definiteCurrencyId, defCpId);
            // 本币判断
            isCurrencyInTemplateInnerRange = isCurrencyInTemplateInnerRange || TemplateRangeService.isInnerRange("bcm_currencymembertree",
                    templatemodel, definiteCurrencyId, defCpId);


            iscurrencyinner.put(currencyNum, isCurrencyInTemplateInnerRange);
        }
        return isCurrencyInTemplateInnerRange;
    }

    private void getReportList(HashMap<String, Long> F7idMap, Long entityId, Long templateid, Long group,
                               DynamicObjectCollection reportColls, List<DynamicObject> reportList,
                               Map<String, Pair<Integer, Integer>> statusMap, Map<Long, DynamicObject> orgmap,
                               boolean isEcCurrency, boolean fromCompiling, Map<Long, Long> existSource2Right,
                               Map<Long, Long> tmpId2FirVerTmpIdMap) {
        F7idMap = getF7id(F7idMap);
        // Unresolved F7 ids or an empty org map add no row at all.
        if (F7idMap == null || orgmap == null || orgmap.isEmpty()) return;
        boolean hasReport = false;
        DynamicObject reportListObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");// 构造报表对象
        reportListObject.set("groupid", gainGroupId());
        reportListObject.set("model", F7idMap.get("modelf7id"));
        reportListObject.set("scene", F7idMap.get("scenariof7id"));
        reportListObject.set("fyear", F7idMap.get("yearf7id"));
        reportListObject.set("period", F7idMap.get("periodf7id"));
        reportListObject.set("currency", F7idMap.get("currencyf7id"));
        reportListObject.set("description", ResManager.loadKDString("注释", "ReportListPlugin_105", "fi-bcm-formplugin"));// 赋注释
        Iterator<DynamicObject> iterator = reportColls.iterator();
        while (iterator.hasNext()) {
            DynamicObject reportObject = iterator.next();

            // && binds tighter than ||, so a report is skipped when both its template and its
            // template group differ, or when its entity differs. A group match alone is enough to
            // take the report.
            if (templateid != reportObject.getLong("template") && group != reportObject.getLong("template.group")
					|| !entityId.equals(reportObject.getLong("entity"))) {
                continue;
            }
            hasReport = true;
            reportListObject.set("report", reportObject.getLong("id"));
            reportListObject.set("entity", reportObject.getLong("entity"));
            reportListObject.set("reportstatus", reportObject.getString("reportstatus"));
            reportListObject.set("creator", getUserId());
            reportListObject.set("createtime", new Date());
            reportListObject.set("modifier", reportObject.getLong("modifier"));
            reportListObject.set("modifytime", reportObject.get("modifytime"));
            reportListObject.set("sendbacker", reportObject.get("sendbacker"));
            reportListObject.set("sendbacktime", reportObject.get("sendbacktime"));
            reportListObject.set("sendbacktimes", reportObject.get("sendbacktimes"));
            reportListObject.set("commitor", reportObject.get("commitor"));
            reportListObject.set("committime", reportObject.get("committime"));
            reportListObject.set("committimes", reportObject.get("committimes"));
            reportListObject.set("firstcommittime", reportObject.get("firstcommittime"));
            reportListObject.set("completetime", reportObject.get("completetime"));
            reportListObject.set("completer", reportObject.get("completer"));
            reportListObject.set("template", reportObject.getLong("template"));
            // The matched report is removed so that a later call for another template of the same
            // group and entity cannot pick it up again. break means at most one report is taken
            // per call.
            iterator.remove();// 把拿到值的报表从列表中主动删除
            break;
        }
        // With no matching report, a placeholder row with status UNWEAVE and a null report is
        // listed instead. Its template is the mapped id from existSource2Right when there is one.
        if (!hasReport) {
            reportListObject.set("report", null);
            reportListObject.set("entity", entityId);
            reportListObject.set("reportstatus", ReportStatusEnum.UNWEAVE.status());
            reportListObject.set("creator", getUserId());
            reportListObject.set("createtime", new Date());
            reportListObject.set("template", existSource2Right.get(templateid) !=  null ? existSource2Right.get(templateid) : templateid);
        }
        // When isEcCurrency is set, the entity's own currency id replaces the selected one. isEC
        // is also true when the selected currency equals the entity's currency, e.g. selected 10
        // and entity currency 10.
        long curid = F7idMap.get("currencyf7id");
        if (isEcCurrency) {
            curid = orgmap.get(entityId).getLong("id");
        }
        boolean isEC = isEcCurrency;
        if (orgmap.get(entityId) != null) {
            isEC = isEcCurrency || (curid == orgmap.get(entityId).getLong("id"));
        }
        // Without a consolidation scheme, the id "0" is passed to the check service.
        String cslSchemeId = getModel().getValue("cslscheme") == null ? "0" : ((DynamicObject) getModel().getValue("cslscheme")).getString("id");
        // The template id is mapped to its first version id before the status lookup.
        Pair<Integer, Integer> status = ChkCheckServiceHelper.getStatus(cslSchemeId, reportListObject.getString("entity"), tmpId2FirVerTmpIdMap.get(reportListObject.getLong("template")),
				String.valueOf(curid), statusMap, isEC);

        reportListObject.set("checkresult", status.p1);
        reportListObject.set("chkresult", status.p2);
        reportList.add(reportListObject);// 把自定义的报表对象放到集合中缓存
    }

    /**
     * 得到已分配报表列表-分配范围改变
     */
    private void getDeleteDistributionReportList(HashMap<String, Long> F7idMap, Set<Long> selecttemplateidList,
                                                 Set<Long> selectentityidSet, DynamicObjectCollection reportColls,
                                                 List<DynamicObject> reportList) {
        // On the template tab, rows are limited to the selected templates. On the entity tab, they
        // are limited to the selected entities. On any other tab, every report is listed.
        String currentTab = this.getPageCache().get("tabSelected");
        for (DynamicObject reportObject : reportColls) {
            if ("tabpageap_template".equals(currentTab)) {
                if (!selecttemplateidList.contains(reportObject.get("template")))
                    continue;
            } else if ("tabpageap_entity".equals(currentTab)) {
                if (!selectentityidSet.contains(reportObject.getLong("entity")))
                    continue;
            }

            DynamicObject reportListObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");// 构造报表对象
            reportListObject.set("groupid", gainGroupId());
            reportListObject.set("template", reportObject.getLong("template"));
            F7idMap = getF7id(F7idMap);
            if (F7idMap != null) {
                reportListObject.set("model", F7idMap.get("modelf7id"));
                reportListObject.set("scene", F7idMap.get("scenariof7id"));
                reportListObject.set("fyear", F7idMap.get("yearf7id"));
                reportListObject.set("period", F7idMap.get("periodf7id"));
                reportListObject.set("currency", F7idMap.get("currencyf7id"));
            }
            reportListObject.set("report", reportObject.getLong("id"));
            reportListObject.set("entity", reportObject.getLong("entity"));
            reportListObject.set("reportstatus", reportObject.getString("reportstatus"));

            reportListObject.set("modifier", reportObject.getLong("modifier"));
            reportListObject.set("modifytime", reportObject.get("modifytime"));
            reportList.add(reportListObject);// 把自定义的报表对象放到集合中缓存
        }
    }



    private void doRefreshBillList(QFilter filter) {
        BillList billList = this.getView().getControl("billlistap");
        billList.clearSelection();
        // Stored selected keys are cleared along with the list selection.
        this.getPageCache().put("PKS", null);
        List<String> checkBoxStatus = this.getCheckboxStatus();
        // The list shows only the checked statuses, compared in upper case.
        filter.and(new QFilter("reportstatus", "in", checkBoxStatus));
        billList.setFilter(filter);
        billList.setOrderBy("entity.longnumber,template.number,template.templatecatalog.longnumber, template.createtime");
        billList.refresh();
        // Copy is disabled because the selection was just cleared.
        this.getView().setEnable(Boolean.FALSE, new String[] { "baritemap_copy" });
    }

    private boolean isSelectEntityTab() {
        return "tabpageap_entity".equals(this.getPageCache().get("tabSelected"));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Report list rows are deleted before the base close handling runs.
        doDeleteReportList();
        super.beforeClosed(e);
    }
}
