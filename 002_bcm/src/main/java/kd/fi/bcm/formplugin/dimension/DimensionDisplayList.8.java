package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.CslSchemeServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 维度展示页列表
 */
public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener,
        HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener {

    /**
     * Page cache and callback keys: memresearch is the close-callback action, select holds the
     * dimension id, and memberformCache holds the member tree entity name.
     */
    protected static String dimenMemRefreshKey = "memresearch";
    protected static String dimensionCacheKey = "select";
    protected static String memberformCacheKey = "memberformCache";

    /**
     * 添加调整期间
     */
    private void addAdjustPeriod() {
        // Only one selected member is handled. Its id is used both for the lookup and as the
        // parent passed to the new form.
        List<Long> selectMembers = getSelectMembers();
        if (selectMembers.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("该操作暂不支持多行。", "DimensionDisplayList_54", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject period = QueryServiceHelper.queryOne("bcm_periodmembertree", "number,level",
                new QFilter[]{new QFilter("id", "=", selectMembers.get(0))});
        // Adjustment periods can be added only under a standard monthly period.
        if (!PeriodUtils.isStandardMonthPeriod(period.getString("number"))) {
            // 仅允许选择月度期间添加调整期。
            getView().showTipNotification(ResManager.loadKDString("仅允许选择月度期间添加调整期。", "DimensionDisplayList_201", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The "select" page cache entry holds the current dimension id. It is used for both the
        // caption and the custom parameters.
        String dimensionID = getPageCache().get(dimensionCacheKey);
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("bcm_periodmembertree");
        showParameter.setCustomParam("id", selectMembers.get(0).toString());
        showParameter.setCustomParam("dimensionName", MemberReader.getDimensionNameById(LongUtil.toLong(dimensionID)));
        showParameter.setCustomParam("entityId", "bcm_periodmembertree");
        showParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
        showParameter.setCustomParam("actionName", "baritemaddlevel");
        showParameter.setCustomParam("dimensionId", dimensionID);
        showParameter.setCustomParam("pageid", getView().getPageId());
        showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionDisplayList_84", "fi-bcm-formplugin", new Object[0]),
                MemberReader.getDimensionNameById(LongUtil.toLong(dimensionID).longValue())));
        showParameter.setCustomParam("opType", "new");
        // The new member form gets the selected period's level, so the new member is created
        // relative to that level.
        showParameter.setCustomParam("level", period.getString("level"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        // Closing the form triggers the memresearch callback so the member list can be reloaded.
        CloseCallBack closeCallBack = new CloseCallBack(this, dimenMemRefreshKey);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }


    /**
     * 添加维度成员数据还得判断方案
     *
     * @param entityNumber：编码
     * @param cslSchemeId：方案id
     * @param exchangeTemp：列表为空时回填根节点id和新增操作
     */
    public boolean addNewCheckCslScheme(String entityNumber, String cslSchemeId, String[] exchangeTemp) {
        // Returns true only when checkCslSchemeOp returns false. The callback may fill
        // exchangeTemp, which needs at least two slots.
        return !checkCslSchemeOp(entityNumber, cslSchemeId, cslScheme -> {
            DynamicObjectCollection dyc = this.getModel().getEntryEntity("treeentryentity");
            // Only an empty grid gets a target. It is the root member numbered "Entity" in this
            // model, with index 0 holding its id and index 1 the add-sub action.
            if (dyc == null || dyc.size() == 0) {
                QFilter filter = new QFilter("number", "=", "Entity");
                filter.and("model", "=", getModelId());
                DynamicObject root = QueryServiceHelper.queryOne(entityNumber, "id", new QFilter[]{filter});
                // If no root exists, exchangeTemp stays as the caller passed it.
                if (root != null) {
                    exchangeTemp[0] = root.getString("id");
                    exchangeTemp[1] = "baritemaddsub";
                }
            }
        });
    }


    /**
     * 检查内部公司和本公司成员是否被引用
     */
    private boolean checkicmquote(List<String> nums, String entityNum) {
        QFilter qf2 = new QFilter("number", "in", nums);
        QFilter qf3 = new QFilter("model", "=", getModelId());
        // Both member trees are filtered by the same numbers within the current model.
        DynamicObjectCollection icEntites = QueryServiceHelper.query("bcm_icmembertree", "id,name", new QFilter[]{qf2, qf3});
        DynamicObjectCollection mcEntites = QueryServiceHelper.query("bcm_mycompanymembertree", "id,name", new QFilter[]{qf2, qf3});
        Map<Long, String> idNameMap1 = new HashMap<>(16);
        Map<Long, String> idNameMap2 = new HashMap<>(16);
        boolean icFlag = false;
        boolean mcFlag = false;
        // Company members are checked only when an internal company member matches. Without one
        // the result is false.
        if (!CollectionUtils.isEmpty(icEntites)) {
            icEntites.forEach(dy -> {
                idNameMap1.put(dy.getLong("id"), dy.getString("name"));
            });
            if (!CollectionUtils.isEmpty(mcEntites)) {
                mcEntites.forEach(dy -> {
                    idNameMap2.put(dy.getLong("id"), dy.getString("name"));
                });
            }
            // clear=false lets the internal and own company results merge into the same cache
            // entries.
            icFlag = getQuoteResult(idNameMap1, nums, entityNum, false);
            mcFlag = getQuoteResult(idNameMap2, nums, entityNum, false);
        }
        return icFlag || mcFlag;
    }

    /**
     * 校验成员是否被报表模板、折算差异或折算设置引用
     */
    private boolean getQuoteResult(Map<Long, String> idNameMap, List<String> nums, String dimensionNum, boolean clear) {
        // Pass clear=true to drop earlier results. Otherwise this call's references are merged
        // into what is already cached.
        if (clear) {
            clearQuotePageCache();
        }
        // All three checks always run, even if one already found a reference, so that each fills
        // its own page cache entry.
        int templateSize = checkTemplateQuote(idNameMap);
        int convertDiffSize = chkConvertDiffRef(idNameMap, dimensionNum);
        int convertSize = checkConvertQuote(idNameMap, nums, dimensionNum);
        if ((templateSize + convertDiffSize + convertSize) > 0) {
            return true;
        }
        return false;
    }

    /**
     * 校验成员是否被特殊汇率或自定义折算公式引用
     */
    private int checkConvertQuote(Map<Long, String> idNameMap, List<String> nums, String dimensionNum) {
        int size = 0;
        Set<Long> list = idNameMap.keySet();
        List<Long> specialRateIds = new ArrayList<>();
        List<Long> formulaIds = new ArrayList<>();
        Set<String> dimensionSet = new HashSet<>(Arrays.asList(new String[]{"Year", "Period", "Entity", "Scenario"}));
        // Each member id gets two separate existence queries, so the cost grows with the number of
        // members. size is only a 0/1 flag, not a count.
        for (Iterator<Long> it = list.iterator(); it.hasNext(); ) {
            QFBuilder specialRateRange = new QFBuilder();
            QFBuilder formulaRange = new QFBuilder();
            specialRateRange.and("model", "=", getModelId());
            formulaRange.and("model", "=", getModelId());
            Long id = it.next();
            // Year, Period and Scenario are matched on their own fields. Entity falls to default
            // and uses entryentity.memberid, the same as any dimension outside the set.
            if (dimensionSet.contains(dimensionNum)) {
                switch (dimensionNum) {
                    case "Year":
                        specialRateRange.add("effective.effectiveyear", "=", id);
                        break;
                    case "Period":
                        specialRateRange.add("effective.effectiveperiod", "=", id);
                        break;
                    case "Scenario":
                        specialRateRange.add("scenario", "=", id);
                        break;
                    default:
                        specialRateRange.add("entryentity.memberid", "=", id);
                }
            } else {
                specialRateRange.add("entryentity.memberid", "=", id);
            }
            boolean specialRateFlag = QueryServiceHelper.exists("bcm_specialrate", specialRateRange.toArray());
            if (specialRateFlag) {
                specialRateIds.add(id);
                size = 1;
            }
            if (dimensionSet.contains(dimensionNum)) {
                switch (dimensionNum) {
                    case "Year":
                        formulaRange.add("effective.effectiveyear", "=", id);
                        break;
                    case "Period":
                        formulaRange.add("effective.effectiveperiod", "=", id);
                        break;
                    case "Scenario":
                        formulaRange.add("scenario", "=", id);
                        break;
                    default:
                        formulaRange.add("entryentity.memberid", "=", id);
                }
            } else {
                formulaRange.add("entryentity.memberid", "=", id);
            }
            boolean userDefcvtformulaFlag = QueryServiceHelper.exists("bcm_userdefcvtformula", formulaRange.toArray());
            if (userDefcvtformulaFlag) {
                formulaIds.add(id);
                size = 1;
            }
        }
        List<Map<String, String>> specialList = new ArrayList<>();
        List<Map<String, String>> formulaList = new ArrayList<>();
        // One data map is shared. When both special rates and formulas match, the formula list's
        // map also carries specialName, and it replaces the special list under "convert".
        Map<String, String> data = new HashMap<>(2);
        Map<String, List<Map<String, String>>> convertMap = new HashMap<>(2);
        if (specialRateIds.size() != 0) {
            List<String> dataList = new ArrayList<>();
            QFBuilder qf = new QFBuilder();
            qf.add(new QFilter("id", "in", specialRateIds));
            qf.add(new QFilter("model", "=", getModelId()));
            // Names are read from the member tree of dimensionNum, so the ids must belong to that
            // dimension in the current model.
            DynamicObjectCollection specialNameResult = QueryServiceHelper.query(SysDimensionEnum.getMemberTreemodelByNumber(dimensionNum), "name", qf.toArray());


            // map/collect is used only to fill dataList. Its result is discarded, and
            // dataList.toString() stores the names as "[a, b]".
            specialNameResult.stream().map(result -> {
                dataList.add(result.getString("name"));
                return dataList;
            }).collect(Collectors.toList());
            data.put("specialName", dataList.toString());
            specialList.add(data);
            convertMap.put("convert", specialList);
            getPageCache().put("convertSetting", SerializationUtils.toJsonString(convertMap));
        }
        if (formulaIds.size() != 0) {
            List<String> dataList = new ArrayList<>();
            QFBuilder qf = new QFBuilder();
            qf.add(new QFilter("id", "in", formulaIds));
            qf.add(new QFilter("model", "=", getModelId()));
            DynamicObjectCollection formulaNameResult = QueryServiceHelper.query(SysDimensionEnum.getMemberTreemodelByNumber(dimensionNum), "name", qf.toArray());
            formulaNameResult.stream().map(result -> {
                dataList.add(result.getString("name"));
                return dataList;
            }).collect(Collectors.toList());
            data.put("formulaName", dataList.toString());
            formulaList.add(data);
            convertMap.put("convert", formulaList);
            getPageCache().put("convertSetting", SerializationUtils.toJsonString(convertMap));
        }
        return size;
    }

    /**
     * Clears every cached reference result that getQuoteResult and its checks write to or read
     * from.
     */
    private void clearQuotePageCache() {
        getPageCache().remove("reportTemplate");
        getPageCache().remove("bizRule");
        getPageCache().remove("convertDiff");
        getPageCache().remove("convertSetting");
    }


    /**
     * 校验成员是否被报表模板引用
     *
     * @param idNameMap
     * @return
     */
    private int checkTemplateQuote(Map<Long, String> idNameMap) {
        Set<Long> list = idNameMap.keySet();
        String fields = "id,number,name,";
        String colIdStr = "areapositionentry.colmembdetail.colmembid";
        String rowIdStr = "areapositionentry.rowmembdetail.rowmembid";
        String pageIdStr = "pagemembentry.pagemembid,pagemembentry.membbound";
        String pageId = "pagemembentry.pagemembid";
        String viewIdStr = "viewpointmembentry.viewmembid";
        String filterDimIdStr = "filtermembentry.filtermembid,filtermembentry.filtermemproperty";
        DynamicObjectCollection colDyns = QueryServiceHelper.query("bcm_templateentity", fields + colIdStr, new QFilter[]{new QFilter(colIdStr, "in", list.toArray())});
        DynamicObjectCollection rowDyns = QueryServiceHelper.query("bcm_templateentity", fields + rowIdStr, new QFilter[]{new QFilter(rowIdStr, "in", list.toArray())});
        DynamicObjectCollection pageDyns = QueryServiceHelper.query("bcm_templateentity", fields + pageIdStr, new QFilter[]{new QFilter(pageId, "in", list.toArray())});
        DynamicObjectCollection viewDyns = QueryServiceHelper.query("bcm_templateentity", fields + viewIdStr, new QFilter[]{new QFilter(viewIdStr, "in", list.toArray())});
        DynamicObjectCollection filterDimDyns = QueryServiceHelper.query("bcm_templateentity", fields + filterDimIdStr, new QFilter[]{new QFilter("filtermembentry.filtermembid", "in", list.toArray())});
        // Sums the rows of all five queries, so one template matching on several axes counts more
        // than once. Any positive value means the members are referenced.
        int size = (null == colDyns ? 0 : colDyns.size())
                + (null == rowDyns ? 0 : rowDyns.size())
                + (null == pageDyns ? 0 : pageDyns.size())
                + (null == viewDyns ? 0 : viewDyns.size())
                + (null == filterDimDyns ? 0 : filterDimDyns.size());
        if (size > 0) {
            Map<String, List<Map<String, String>>> reportMap = new HashMap<>(4);
            Map<String, List<Map<String, String>>> cacheMap = new HashMap<>(4);
            // Existing reportTemplate entries are merged in, not replaced. Repeated calls with
            // clear=false add to one cached result.
            if (getPageCache().get("reportTemplate") != null) {
                cacheMap = (Map<String, List<Map<String, String>>>) SerializationUtils.fromJsonString(getPageCache().get("reportTemplate"), Map.class);
            }

            // Only col, view and filter skip empty results. row and page keys are written whenever
            // the query result is non-null, even with no rows.
            if (!CollectionUtils.isEmpty(colDyns) || (null != cacheMap.get("col"))) {
                List<Map<String, String>> cols = new ArrayList<>(10);
                reportMap.put("col", cols);
                if (cacheMap.get("col") != null) {
                    cols.addAll(cacheMap.get("col"));
                }

                if (null != colDyns) {
                    fillReportItems(idNameMap, colDyns, cols, colIdStr);
                }

            }
            if (null != rowDyns || (null != cacheMap.get("row"))) {
                List<Map<String, String>> rows = new ArrayList<>(10);
                reportMap.put("row", rows);

                if (cacheMap.get("row") != null) {
                    rows.addAll(cacheMap.get("row"));
                }
                if (null != rowDyns) {
                    fillReportItems(idNameMap, rowDyns, rows, rowIdStr);
                }
            }
            if (null != pageDyns || (null != cacheMap.get("page"))) {
                List<Map<String, String>> pages = new ArrayList<>(10);
                reportMap.put("page", pages);
                if (cacheMap.get("page") != null) {
                    pages.addAll(cacheMap.get("page"));
                }
                if (null != pageDyns) {
                    fillReportItems(idNameMap, pageDyns, pages, pageId);
                }
            }
            if ((null != viewDyns && !CollectionUtils.isEmpty(viewDyns)) || (null != cacheMap.get("view"))) {
                List<Map<String, String>> views = new ArrayList<>(10);
                reportMap.put("view", views);
                if (cacheMap.get("view") != null) {
                    views.addAll(cacheMap.get("view"));
                }
                if (null != viewDyns && !CollectionUtils.isEmpty(viewDyns)) {
                    fillReportItems(idNameMap, viewDyns, views, viewIdStr);
                }
            }
            if ((null != filterDimDyns && !CollectionUtils.isEmpty(filterDimDyns)) || (null != cacheMap.get("filter"))) {
                List<Map<String, String>> filters = new ArrayList<>(10);
                reportMap.put("filter", filters);
                if (cacheMap.get("filter") != null) {
                    filters.addAll(cacheMap.get("filter"));
                }
                if (null != filterDimDyns && !CollectionUtils.isEmpty(filterDimDyns)) {
                    fillReportItems(idNameMap, filterDimDyns, filters, "filtermembentry.filtermembid");
                }
            }
            getPageCache().put("reportTemplate", SerializationUtils.toJsonString(reportMap));
        }
        return size;
    }

    /**
     * 填充报表模板引用项
     *
     * @param idNameMap
     * @param dyns
     * @param cols
     * @param field
     */
    private void fillReportItems(Map<Long, String> idNameMap, DynamicObjectCollection dyns, List<Map<String, String>> cols, String field) {
        dyns.forEach(dyn -> {
            Map<String, String> map = new HashMap<>(4);
            map.put("number", dyn.getString("number"));
            map.put("name", dyn.getString("name"));
            // "dimension" is the member's name, looked up by the id read from field. A missing key
            // puts null.
            map.put("dimension", idNameMap.get(dyn.get(field)));
            cols.add(map);
        });
    }

    /**
     * 显示成员权限分配，类型选择规则：体系id、维度id、实体方案（实体维度有参）
     */
    protected void showMemberPermView() {
        ListShowParameter param = new ListShowParameter();
        param.setCaption(ResManager.loadKDString("成员权限分配", "DimensionDisplayList_92", "fi-bcm-formplugin", new Object[0]));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setFormId("bcm_memberperm_view");
        param.setBillFormId("bcm_memberperm");
        String modelId = getPageCache().get("KEY_MODEL_ID");
        param.setCustomParam("KEY_MODEL_ID", modelId);
        param.setCustomParam("dimensionId", getPageCache().get(dimensionCacheKey));
        String entityName = getPageCache().get(memberformCacheKey);
        // A scheme is passed only for the entity member tree. Other dimensions open the view
        // without cslscheme.
        if (entityName.equals("bcm_entitymembertree")) {
            if (isCM()) {
                TreeView treeView = this.getControl("cslschemetree");
                // CM uses the focused node of the scheme tree, and no scheme is passed when
                // nothing is focused.
                String schemeId = treeView.getTreeState().getFocusNodeId();
                if (!Objects.isNull(schemeId)) {
                    param.setCustomParam("cslscheme", schemeId);
                }
            } else if (isRPT()) {
                // 获取实体默认方案
                long rptDefaultSchemeId = CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(modelId));
                param.setCustomParam("cslscheme", String.valueOf(rptDefaultSchemeId));
            }
        }
        this.getView().showForm(param);
    }

    private void refreshMembers() {
        TreeEntryGrid tEntry = this.getControl("treeentryentity");
        // The multi-row selection is kept only for an introducesynchro refresh. Other refreshes
        // just restore the focused row index taken below.
        int[] selectRows = null;
        if ("introducesynchro".equals(getPageCache().get("introducesynchro"))) {
            selectRows = tEntry.getSelectRows();
        }
        // The focused row index, not the member, is restored. If rows shift after the reload, a
        // different member may end up focused.
        int fo = this.getModel().getEntryCurrentRowIndex("treeentryentity");
        // keepTree stays "true" while the grid is rebuilt and expanded, and is set back to "false"
        // only after expandOne.
        getPageCache().put("keepTree", "true");
        // Expanded nodes are known by row id, which does not survive the reload below. They are
        // mapped to memberid here so they can be found again once the tree is rebuilt.
        List<String> exids = (List<String>) tEntry.getExpandNodes();
        List<String> exmemberids = new ArrayList<>(10);
        DynamicObjectCollection objs = this.getModel().getEntryEntity("treeentryentity");
        for (DynamicObject obj : objs) {
            String id = obj.getString("id");
            if (exids != null && exids.contains(id)) {
                exmemberids.add(obj.getString("memberid"));
            }
        }
        TreeView tree = (TreeView) this.getView().getControl("treeviewap");
        String nodeID = getPageCache().get(dimensionCacheKey);
        // Re-clicking the current dimension node reloads treeentryentity from scratch, so the
        // entry rows must be read again after this call.
        tree.treeNodeClick("root", nodeID);
        List<Integer> exrow = new ArrayList<>(0);
        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl("treeentryentity");
        List<String> ids = new ArrayList<>(exmemberids);
        // Expands saved members one per pass. Loading children inserts rows and shifts indexes, so
        // each pass re-reads the entries and stops after the first match. The loop ends when every
        // id is expanded or none of the rest is on screen.
        while (ids.size() > 0) {
            List<Integer> unleafRows = new ArrayList<>(0);
            objs = this.getModel().getEntryEntity("treeentryentity");
            for (int i = 0; i < objs.size(); i++) {
                if (ids.contains(objs.get(i).getString("memberid"))) {
                    unleafRows.add(i);
                    ids.remove(objs.get(i).getString("memberid"));
                    break;
                }
            }
            if (unleafRows.size() == 0) {
                break;
            }
            for (Integer rid : unleafRows) {
                Map<String, Object> map = new HashMap<>(16);
                map.put("rowkey", rid);
                map.put("id", objs.get(rid).get("id"));
                treeEntry.loadChildrenData(map);
                exrow.add(rid);
            }
        }

        int[] exrowarr = new int[exrow.size()];
        for (int i = 0; i < exrowarr.length; i++) {
            exrowarr[i] = exrow.get(i);
        }
        // Collapse everything first so that only the rows expanded above are open, in the order
        // they were loaded.
        treeEntry.setCollapse(true);
        treeEntry.expandOne(exrowarr);
        getPageCache().put("keepTree", "false");

        //剪切、粘贴置灰
        DynamicObjectCollection dyc = this.getModel().getEntryEntity("treeentryentity");
        if (dyc.isEmpty()) {
            getView().setEnable(false, new String[]{"baritemcut"});
            getView().setEnable(false, new String[]{"baritempaste"});
        } else {
            // With no selection the first row decides whether cut and paste stay enabled.
            int index = tEntry.getSelectRows().length == 0 ? 0 : tEntry.getSelectRows()[0];
            DynamicObject selectDynamicObject = (DynamicObject) dyc.get(index);
            // Members with storagetype 3 cannot be cut or pasted. Other values leave the buttons
            // as they were.
            if (selectDynamicObject.getInt("storagetype") == 3) {
                getView().setEnable(false, new String[]{"baritemcut"});
                getView().setEnable(false, new String[]{"baritempaste"});
            }
        }

        tEntry.selectRows(fo);

        // The flag is removed after use, so the saved selection is restored only once.
        if ("introducesynchro".equals(getPageCache().get("introducesynchro"))) {
            getPageCache().remove("introducesynchro");
            if (selectRows != null && selectRows.length > 0) {
                tEntry.selectRows(selectRows, selectRows[0]);
            } else {
                tEntry.selectRows(fo);
            }
        }
        refreshButtonOnCurrentRow();
    }
}
