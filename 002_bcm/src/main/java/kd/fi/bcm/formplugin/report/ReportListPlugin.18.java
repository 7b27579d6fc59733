package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ArrayListMultimap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.extdata.ConvertExtParam;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.serviceHelper.ExtConvertServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.util.DimensionUtil;
import kd.fi.bcm.formplugin.util.SXSSFUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList {

    private static final String model = "model";
    private static final String period = "period";
    private static final String entity = "entity";
    private boolean withoutOrgTree = false;

    // 重建并缓存当前未选中页签的树
    private void refreshNoSelectedTabTreeCache(String currentTab) {
        // From the org tab this rebuilds the template or cycle-table tree, depending on the view.
        // From any other tab it rebuilds the org tree. A null root, meaning an empty tree, is not
        // cached.
        AbstractTreeNode<Object> root = kd.bos.dataentity.utils.StringUtils.equals(currentTab, "tabpageap_entity")
                ? buildTreeCache(isCycleTablesView() ? "tabpageap_cycletables" : "tabpageap_template")
                : buildTreeCache("tabpageap_entity");
        if (root != null) {
            cacheTabInfo(root, kd.bos.dataentity.utils.StringUtils.equals(currentTab, "tabpageap_entity")
                    ? (isCycleTablesView() ? "tabpageap_cycletables" : "tabpageap_template") : "tabpageap_entity");
        }
    }

    private AbstractTreeNode<Object> buildTreeCache(String currentTab) {
        // The cycle-table view and the template view keep their display type under different cache
        // keys.
        String showtmptype = getPageCache().get(isCycleTablesView() ? "showcttype" : "showtmptype");
        // 模板，套表树形
        if (kd.bos.dataentity.utils.StringUtils.equals("tabpageap_template", currentTab) || kd.bos.dataentity.utils.StringUtils.equals("tabpageap_cycletables", currentTab)) {
            DynamicObjectCollection rootNodecollection = getTreeListORM(currentTab, getModelId());
            // With no catalog rows, a tip is shown and null is returned, and nothing is cached for
            // this tab.
            if (rootNodecollection == null || rootNodecollection.size() == 0) {
                showNullTreeTip(currentTab);
                return null;
            }
            AbstractTreeNode<Object> root = (AbstractTreeNode) new TemplateTreeNode("root", ResManager.loadKDString("全部", "ReportListPlugin_83", "fi-bcm-formplugin"));
            if (kd.bos.dataentity.utils.StringUtils.equals("tabpageap_template", currentTab) || kd.bos.dataentity.utils.StringUtils.equals("tabpageap_cycletables", currentTab)) {
                QFilter qFilter = new QFilter("model", "=", getModelId());
                // 非报表查询进入时，只取用途为编制的模板
                QFilter usageFilter = new QFilter("usage", "=", "1");
                // Entry from report query drops the usage condition. The permission block below
                // can still add usage = 1 for users who are not model managers.
                if("queryreport".equals(getFormCustomParam("used"))){
                    usageFilter = null;
                }
                if(usageFilter!=null) {
                    qFilter.and(usageFilter);
                }
                // Only fixed and dynamic templates with status 1 are listed.
                qFilter.and(new QFilter("templatetype", "in", new String[]{String.valueOf(TemplateTypeEnum.FIX.getType()), String.valueOf(TemplateTypeEnum.DYNA.getType())}));
                qFilter.and("status", "=", "1");
                GuidePageUtils.filterCatalogTree(getView(), qFilter);
                TemplateUtil.addFilterForUserAuth(qFilter, getModelId(), Long.valueOf(RequestContext.get().getUserId()));

                /* 处理版本场景*/
                Set<Long> orgrange = new HashSet(10);
                Set<Long> rTempIds = new HashSet(16);
                Map<Long, Set<Long>> disMaps = new HashMap(16);
                // Version handling runs only when an org node other than the root (id 0) is
                // selected and the org tree is already cached. Otherwise orgrange, disMaps and
                // rTempIds stay empty.
                if (!(getTabInfo("orgTabInfo") == null || getTabInfo("orgTabInfo").id == 0 || getPageCache().get("cache_treeentity") == null)) {
                    TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
                    OrgTreeNode orgroot = (OrgTreeNode) treeModel.getRoot();
                    Set<Long> orgIds = getSelectedOrgIds(orgroot);
                    //处理组织范围
                    orgrange = getOrgRangeBaseMember(orgIds);
                    // 所有模型的模板ID
                    Set<Long> allTempIds = TemplateRangeService.getAllTemplateIdByModel(getModelId());
                    // 模板--组织
                    disMaps = TemplateRangeService.getTemplate2OrgMapOfDispense(getModelId(), allTempIds, orgrange);
                    // 删减不合理的组织
                    disMaps = delNoOrgMember(disMaps, orgrange);
                    // Only templates that are still dispensed to some org in the range after
                    // pruning are resolved.
                    Set<Long> tempIds = disMaps.keySet();
                    HashMap<String, Long> f7IdMap = getF7id(null);
                    rTempIds = new HashSet<>(16);
                    // With no F7 ids, no id condition is added, so the tree is not limited by
                    // version.
                    if (f7IdMap != null) {
                        //当前模型对应版本方案
                        Map<Long, Long> source2Right = TemplateUtil.getRightTplIdByVersioned(f7IdMap.get("modelf7id"), f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id"), tempIds);
                        // 维度处理模板想要的维度
                        List<Pair<String, String>> dimensionPairList = getDimensionPairList(false);
                        // The right ids for the version replace the source ids. Any template for
                        // which handleTemplateViewPageDim returns true is dropped.
                        rTempIds = new HashSet<>(source2Right.values());
                        List<TemplateModel> templateModelList = ReportRedisCache.queryTemplateModelFromCache(rTempIds,false);
                        for(TemplateModel templateModel:templateModelList){
                            boolean flag = handleTemplateViewPageDim(dimensionPairList, templateModel, true);
                            if(flag){
                                rTempIds.remove(templateModel.getId());
                            }
                        }
                        qFilter.and(new QFilter("id", "in", rTempIds));
                    }
                }

                /* 处理货币 */
                Map<Long, Pair<Long, String>> org_curr = new HashMap<>(16);
                // dealEcOrDc also fills org_curr as a side effect, and that map goes into the
                // cycle-table tree.
                Pair<Boolean, QFilter> booleanQFilterPair = dealEcOrDc(orgrange, org_curr);
                QFilter currencyfilter = booleanQFilterPair.p2;
                boolean isEcCurrency = booleanQFilterPair.p1;
                /* 处理权限 */
                if (!MemberPermHelper.isModelManager(getModelId())) {
                    // Ids stored under key "1" of the permission map are excluded. Model managers
                    // skip this whole block.
                    ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity", getModelId()+"", RequestContext.get().getUserId());
                    List<Long> noPermIds = map.get("1");
                    qFilter.and(new QFilter("id", "not in", noPermIds));
                    if (!isFromReportQuery()) {
                        qFilter.and(new QFilter("usage", "=", "1"));
                    }
                }
                // When withoutOrgTree is set, the tree is built without qFilter, so none of the
                // model, usage, status, permission or version conditions apply.
                if (withoutOrgTree) {
                    root = (AbstractTreeNode) TreeBuilder.getTemplateTreeNew(rootNodecollection, (TemplateTreeNode) (Object) root, showtmptype);
                }else if (kd.bos.dataentity.utils.StringUtils.equals("tabpageap_cycletables", currentTab)) {
                    // The filter reaches the tree builder through a lambda, so qFilter must stay
                    // effectively final. Add further conditions with and() rather than by
                    // reassigning it.
                    root = (AbstractTreeNode) TreeBuilder.getCycleTablesTree(rootNodecollection, (TemplateTreeNode) (Object) root, () -> new QFilter[] { qFilter }, showtmptype, null, getModelId(), orgrange, getFilter(getF7id(null)), rTempIds, isEcCurrency, org_curr, currencyfilter, isFromReportQuery());
                } else {
                    root = (AbstractTreeNode) TreeBuilder.getTemplateTreeNew(rootNodecollection, (TemplateTreeNode) (Object) root, () -> new QFilter[] { qFilter }, showtmptype, null);
                }
                root = (AbstractTreeNode) (TemplateTreeNode) TreeBuilder.setOpen(root);
            }
            cacheRoot(currentTab, root);
            return root;
        } else {
            //从缓存获取组织
            String showorgtype = getPageCache().get("showorgtype");
            // A null org tree means the user sees no org, so a tip is shown instead.
            OrgTreeNode root = initOrgTree(getModelId(), showorgtype, isCsl(), true);
            if (root == null) {
                showNullTreeTip(currentTab);
                return null;
            } else {
                TreeBuilder.setOpen(root);
                cacheRoot(currentTab, (AbstractTreeNode) root);
                return (AbstractTreeNode) root;
            }
        }
    }

    private void showNullTreeTip(String currentTab) {
        String treeId = getPageCache().get("treeEntity");
        if (StringUtil.isEmptyString(treeId))
            treeId = "treeview_entity";
        TreeView tree;
        tree = (TreeView)this.getControl(treeId);
        if("treeview_entity".equals(currentTab)){
            tree.deleteAllNodes();
        }

        // Any value under "isnotips" suppresses the tip.
        if(getPageCache().get("isnotips") == null){
            // The message depends on the view, not on which tab came up empty.
            this.getView().showTipNotification(isCycleTablesView() ?
                    ResManager.loadKDString("当前组织没有任何套表的权限。", "ReportListPlugin_104", "fi-bcm-formplugin") :
                    ResManager.loadKDString("当前用户没有任何组织成员权限。", "ReportListPlugin_12", "fi-bcm-formplugin"));
        }
    }
    /**
     * A null root is ignored. The tree is stored under the cache_key of the tab, so an unknown tab
     * yields a null key.
     */
    private void cacheRoot(String currentTab, AbstractTreeNode<Object> root) {
        if (root != null) {
            cacheTabInfo(root, currentTab);
            root.SetIsOpened(true);
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel(root);
            ((TreeModel) treemodel).ache2page(getPageCache(), (String) getTabMap(currentTab).get("cache_key"));
        }
    }
    private Pair<Boolean, QFilter> dealEcOrDc(Set<Long> orgrange, Map<Long, Pair<Long, String>> org_curr) {
        HashMap<String, Long> map = getF7id(null);
        boolean isEcCurrency = false;
        // This condition is always true, so callers can apply the returned filter whatever
        // currency is chosen.
        QFilter currencyfilter = new QFilter("1", "=", 1); // 恒为真的条件
        // If the F7 ids or the currency are missing, the result is (false, always-true filter).
        if (map != null) {
            IDataModel dataModel = getModel();
            DynamicObject currencyDyn = (DynamicObject) dataModel.getValue("currency");
            if (currencyDyn != null) {
                DynamicObject currencyF7model = (DynamicObject) getModel().getValue("currency");
                // For EC or DC the currency depends on each org. The filter then stays always true
                // and org_curr is filled with org id to (currency id, number). For any other
                // currency, org_curr stays empty and the filter matches that currency id.
                isEcCurrency = CurrencyEnum.EC.number.equals(currencyF7model.getString("number")) ||
                        CurrencyEnum.DC.number.equals(currencyF7model.getString("number"));
                if (!isEcCurrency) {
                    // 非EC、DC时按所选货币过滤
                    currencyfilter.clearNests();
                    currencyfilter = new QFilter("currency", "=", currencyF7model.getLong("id"));
                } else {
                    Map<Long, DynamicObject> currencyDynasByModelId = DimensionUtil.getCurrencyDynasByModelId(map.get("modelf7id"), orgrange, map.get("yearf7id"), map.get("periodf7id"));
                    currencyDynasByModelId.entrySet().forEach(entry -> {
                        DynamicObject dynamicObject = entry.getValue();
                        org_curr.put(entry.getKey(), Pair.onePair(dynamicObject.getLong("id"),dynamicObject.getString("number")));
                    });
                }
            }
        }
        return Pair.onePair(isEcCurrency, currencyfilter);
    }
    private void cacheTabInfo(AbstractTreeNode<Object> root, String cacheTab) {
        // findCacheNode must find a node, or the next line throws. Ids of nodes other than the
        // root must parse as long.
        TreeNode treeNode = findCacheNode(root, cacheTab, null);
        String cacheTabinfo = (String) ((Map) getTabMap(cacheTab)).get("tabinfo_key");
        TabInfo tabInfo = getTabInfo(cacheTab);
        // When the root "全部" is selected, the stored tab info and label stay as they were.
        if (!treeNode.getId().equals("root")) {
            tabInfo.id = Long.parseLong(treeNode.getId());
            tabInfo.name = treeNode.getText();
            try {
                // If serialization fails, the error is only logged and the previous cached tab
                // info is kept.
                getPageCache().put(cacheTabinfo, SerializationUtils.toJsonString(tabInfo));
            } catch (KDException e) {
                log.error(e);
            }

            if (!"tabpageap_entity".equals(cacheTab)) {
                Label orgLabel = (Label) getView().getControl("templatelabel");
                if (orgLabel != null) {
                    String tempMessage = ResManager.loadKDString("模板：", "ReportListPlugin_9", "fi-bcm-formplugin");
                    String ctMessage = ResManager.loadKDString("套表", "ReportListPlugin_112", "fi-bcm-formplugin");
                    // The label reads the tab info for the current view, which is the template or
                    // cycle-table tab, not necessarily cacheTab.
                    orgLabel.setText((isCycleTablesView() ? ctMessage : tempMessage) + getTabInfo(isCycleTablesView() ? "ctTabInfo" : "tempTabInfo").name);
                }
            }
        }
    }

    /**
     * An unknown tab leaves every value in the map null. The keys themselves are always present.
     */
    private Map<String, String> getTabMap(String tabpageap) {
        Map<String, String> map = new HashMap(10);
        String tree = null;
        String tabInfo = null;
        String cache = null;
        String rowcache = null;
        String focus = null;
        switch(tabpageap) {
            case "tabpageap_template":
                tabInfo = "tempTabInfo";
                tree = "treeview_template";
                cache = "cache_treetemplate";
                rowcache = "rlist";
                focus = "rfocus";
                break;
            case "tabpageap_entity":
                tabInfo = "orgTabInfo";
                tree = "treeview_entity";
                cache = "cache_treeentity";
                rowcache = "llist";
                focus = "lfocus";
                break;
            case "tabpageap_cycletables":
                tabInfo = "ctTabInfo";
                tree = "treeview_cycletables";
                cache = "cache_treecycletables";
                rowcache = "clist";
                focus = "cfocus";
        }

        map.put("tree_key", tree);
        map.put("tabinfo_key", tabInfo);
        map.put("cache_key", cache);
        map.put("focus_key", focus);
        map.put("rowcache_key", rowcache);
        return map;
    }

    /**
     * 当前模型、组织、情景、年度、期间下的流程是否为提交状态
     * @return boolean
     */
    private boolean checkMCStatus() {
        // getSelectedEntity may return null, so check the dimensions with
        // checkDimOfUserSelected(true) before calling this.
        String modelId = UserSelectUtil.getF7SelectId(this.getView(), model);
        String scenarioId = UserSelectUtil.getF7SelectId(this.getView(), "scenario");
        String yearId = UserSelectUtil.getF7SelectId(this.getView(), "year");
        String periodId = UserSelectUtil.getF7SelectId(this.getView(), period);
        DynamicObject orgDy = getSelectedEntity();
        String orgId = orgDy.getString("id");
        McStatus mcStatus = McStatus.getMcStatus(modelId, orgId, scenarioId, yearId, periodId);
        return mcStatus.getFlow().isSubmit();
    }
    /**
     * 缓存未编制、编制中报表的模板及其状态，供导入使用
     */
    private void setAllReportStatus4Import(List<DynamicObject> reportList) {
        // The old value is cleared first, so a stale map never survives. Only unweaved and weaving
        // reports are kept, and for the same template the last report wins.
        getPageCache().put("all4Import", null);
        Map<Long, String> all4Import = new HashMap<>(16);
        for (DynamicObject report : reportList) {
            if (ReportStatusEnum.UNWEAVE.status().equals(report.getString("reportstatus"))
                    || ReportStatusEnum.WEAVING.status().equals(report.getString("reportstatus"))) {
                all4Import.put(report.getLong("template"), report.getString("reportstatus"));
            }
        }
        getPageCache().put("all4Import", JSON.toJSONString(all4Import));
    }
    /**
     * 用户是否选择了主页面左侧的维度
     */
    private boolean checkDimOfUserSelected(boolean needOrg) {
        // The model id comes from the page cache, not from the F7 on the form.
        String modelid = (String) this.getPageCache().get("KEY_MODEL_ID");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(modelid))
            return false;

        IDataModel dataModel = getModel();
        // 情景、年度、期间都须已选择
        DynamicObject scenceDyn = (DynamicObject) dataModel.getValue("scenario");
        if (scenceDyn == null)
            return false;

        DynamicObject yearDyn = (DynamicObject) dataModel.getValue("year");
        if (yearDyn == null)
            return false;

        DynamicObject periodDyn = (DynamicObject) dataModel.getValue("period");
        if (periodDyn == null)
            return false;

        // 组织
        if (!needOrg) {
            return true;
        } else if (getSelectedEntity() == null) {
            return false;
        }

        return true;
    }

    /**
     * 设置引出文件名
     */
    @Override
    public void beforeExportFile(BeforeExportFileEvent e) {
        LocalDate now = LocalDate.now();
        // Month and day are not zero-padded, so 7 March gives the suffix "37".
        String fileName = String.format(ResManager.loadKDString("引出列表_报表编制_%1$s%2$s", "ReportListPlugin_117", "fi-bcm-formplugin"), now.getMonthValue(), now.getDayOfMonth());
        e.setFileName(fileName);
    }

    /**
     * 在引出文件首行写入当前页面的维度信息
     */
    @Override
    public void afterExportFile(ExportFileEvent e) {
        File file = e.getFile();
        // With no file there is nothing to rewrite, and no log is written.
        if (file != null) {
            Workbook wb = null;
            FileOutputStream out = null;
            try {
                // The XSSFWorkbook constructor reads the whole stream into memory. Only after that
                // is the same file reopened for writing, and opening it truncates it.
                try (FileInputStream fis = new FileInputStream(file)) {
                    //创建excel对象
                    wb = new XSSFWorkbook(fis);
                    //Sheet1
                        XSSFSheet sheet = (XSSFSheet) wb.getSheetAt(0);
                        PairList<String, String> exportPageInfo = getExportPageInfo();
                        // After this call, row 0 must hold at least exportPageInfo.size() cells,
                        // because the loop writes into them without null checks.
                        SXSSFUtil.insertRows(sheet,0,2,0,exportPageInfo.size());
                        for(int i = 0; i < exportPageInfo.size(); ++i) {
                            String value = ((String)exportPageInfo.getPair(i).p1) + ":" + ((String)exportPageInfo.getPair(i).p2);
                            sheet.getRow(0).getCell(i).setCellValue(value);
                        }

                    out = new FileOutputStream(file);
                    wb.write(out);
                    out.flush();
                }
            } catch (Throwable ex){
                throw new KDBizException(ex.getMessage());
            } finally {
                // Streams are closed and the export log is written whether or not the rewrite
                // succeeded.
                SXSSFUtil.close(wb, out);
                this.writeLog(ResManager.loadKDString("导出","AbstractMultiReportPlugin_80",
                        "fi-bcm-formplugin"),
                        ResManager.loadKDString("引出列表_报表编制","ReportListPlugin_86", "fi-bcm-formplugin"));
            }
        }
    }
    private void extModelConvert(ExecuteContext covertctx) {
        List<Pair<Long,String>> paths = covertctx.getNowPaths();
        // Inside this method, model, entity and period are locals that shadow the static
        // constants. Each id must give a numeric string.
        Pair<Long, String> model = Pair.onePair(Long.valueOf(covertctx.getModel().id.toString()), covertctx.getModel().number);
        Pair<Long, String> entity = Pair.onePair(covertctx.getOrg().getId(), covertctx.getOrg().getNumber());
        SimpleItem scenario = covertctx.getScenario();
        Pair<Long, String> scene = Pair.onePair(Long.valueOf(scenario.id.toString()), scenario.number);
        SimpleItem fy = covertctx.getFy();
        Pair<Long, String> fy1 = Pair.onePair(Long.valueOf(fy.id.toString()), fy.number);
        SimpleItem period = covertctx.getPeriod();
        Pair<Long, String> period1 = Pair.onePair(Long.valueOf(period.id.toString()), period.number);
        Map<String, String[]> map = ExtConvertServiceHelper.buildPageDims(paths, entity, fy1, period1, scene);
        List<ConvertExtParam> params = getConvertExtParams(map, paths, model, entity, fy1, period1, scene);
        ExtConvertServiceHelper.convertByPathOfExtendModel(params);
    }

    private List<ConvertExtParam> getConvertExtParams(Map<String, String[]> map,
                                                      List<Pair<Long,String>> cvtPaths, Pair<Long, String> model,
                                                      Pair<Long, String> entity, Pair<Long, String> fy,
                                                      Pair<Long, String> period, Pair<Long, String> scene) {
        List<ConvertExtParam> params = new ArrayList<>(16);
        Set<Long> templateIds = getSelectTemplateIdSet(null);
        Map<Long, List<String>> result = ExtConvertServiceHelper.getExtModelByTemplistIds(templateIds, model.p1);
        for(Map.Entry<Long, List<String>> ext : result.entrySet()) {
            // Each ext-model list is read at index 0 and index 1, so it needs at least two
            // entries. A null param is skipped.
            ConvertExtParam param = ExtConvertServiceHelper.getConvertExtParam(cvtPaths, map, ext.getValue().get(0)
                    , ext.getValue().get(1), model, entity, fy, period, scene);
            if(param != null) {
                params.add(param);
            }
        }
        return params;
    }
}
