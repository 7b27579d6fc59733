/*
 * Builds, saves, caches and opens analysis solutions: records of type bcm_analyticssoluentry that
 * hold a page, row and column dimension collection for one model. The solution travels between
 * forms as a serialized string, which lives in the page cache under solution_serial or arrives as
 * the solutionSerial show parameter. saveSolution reads that string back into an object, copies
 * the current page-dimension member picks into it, checks permission, saves, reloads and caches it
 * again. getDefaultSolution builds a fresh unsaved solution from the model's dimensions, their
 * configured defaults and the user's last selection. Other methods open list and save-as dialogs,
 * delete by id and report dimension counts.
 */
package kd.fi.bcm.formplugin.analytics.service;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionDataPlugin;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.formplugin.util.DimensionUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * Stateless apart from its singleton instance, so one shared instance can serve every form; any
 * per-view state is kept in the view's page cache or object cache.
 */
public class AnalyticsSolutionService {
    /**
     * volatile so a thread that sees a non-null reference also sees a fully built instance under
     * the double-checked locking below.
     */
    private static volatile AnalyticsSolutionService analyticsSolutionService;

    private AnalyticsSolutionService() {
    }

    public static AnalyticsSolutionService getAnalyticsSolutionService() {
        // The first null check skips locking once the instance exists; the second one, inside the
        // lock, stops two threads that both passed the first check from each creating an instance.
        if (analyticsSolutionService == null) {
            synchronized (AnalyticsSolutionService.class) {
                if (analyticsSolutionService == null) {
                    analyticsSolutionService = new AnalyticsSolutionService();
                }
            }
        }
        return analyticsSolutionService;
    }

    /**
     * 保存方案
     */
    public void saveSolution(AnalyticsSolutionDataPlugin plugin) {
        // This getter throws KDBizException when neither the cache nor the show parameter holds a
        // serial, so that case never reaches the notification below.
        DynamicObject solution = getAnalyticsSolutionDynamicObject(plugin.getView(), plugin.getPageCache());
        if (solution == null) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("当前方案不存在", "AnalyticsSolutionService_0", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        Long modelId = plugin.getModelId();
        //验证有无保存权限，管理员不验证
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId));
        if (!adminUserBol && !hasPermClassDataAuthor(solution.getLong("id"), modelId)){
            plugin.getView().showTipNotification(ResManager.loadKDString("权限类等级为只读，不可修改！", "AnalyticsSolutionService_1", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        //页面维度
        DynamicObjectCollection pageDim = solution.getDynamicObjectCollection("pagedim");
        // Read before the loop so each page dimension can take its currently selected member from
        // the form; a dimension with no element or no selection gets null.
        Map<Long, Object> pageDimValueMap = getPageDimValueMap(plugin);
        for (DynamicObject dynamic : pageDim) {
            // In the deserialized solution, dimid holds the whole dimension object; it is replaced
            // by its long id, and that id is also the key into pageDimValueMap.
            long dimId = dynamic.getDynamicObject("dimid").getLong("id");
            dynamic.set("dimid", dimId);
            Object memberId = pageDimValueMap.get(dimId);
            // Overwrites the stored member with the one on screen, so saving always persists what
            // the user currently sees in the page panel.
            dynamic.set("menberid", memberId);
        }

        //行维度
        DynamicObjectCollection rowDim = solution.getDynamicObjectCollection("rowdim");
        for (DynamicObject dim : rowDim) {
            // Row and column dimensions are reduced to their ids the same way as the page ones,
            // but their members are left as they were stored.
            long dimId = dim.getDynamicObject("rowdimid").getLong("id");
            dim.set("rowdimid", dimId);
        }

        //列维度
        DynamicObjectCollection coldim = solution.getDynamicObjectCollection("coldim");
        for (DynamicObject dim : coldim) {
            long dimId = dim.getDynamicObject("columndimid").getLong("id");
            dim.set("columndimid", dimId);
        }

        //更新方案修改时间和修改人
        solution.set("updateuserid", Long.valueOf(RequestContext.get().getUserId()));
        solution.set("updatetime", TimeServiceHelper.now());

        // After saving, the id is cached on the view so openSolutionList and
        // openAddOrSaveOtherPage know which solution is current; those dialogs refuse to open
        // while it is absent.
        SaveServiceHelper.save(new DynamicObject[]{solution});
        SearchHelper.setObjectCache(plugin.getView(), "solutionId", solution.getLong("id"));
        // Reloaded instead of caching the edited object, because dimid, rowdimid and columndimid
        // now hold bare ids; the reload gives back full references for the next deserialization.
        DynamicObject updateSolution = BusinessDataServiceHelper.loadSingle(solution.getLong("id"), "bcm_analyticssoluentry");
        cacheAnalyticsSolutionSerial(plugin.getPageCache(), updateSolution);
        plugin.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AnalyticsSolutionService_2", "fi-bcm-formplugin", new Object[0]));

        // The localized pattern holds a %s that String.format fills with the solution name before
        // writing the operation log.
        String opDescribe = String.format(ResManager.loadKDString("%s保存成功", "AnalyticsSolutionService_9", "fi-bcm-formplugin", new Object[0]), solution.getString("solutionname"));
        OperationLogUtil.writeOperationLog(ResManager.loadKDString("保存方案", "AnalyticsSolutionService_8",
                "fi-bcm-formplugin", new Object[0]), opDescribe, modelId, plugin.getBizEntityNumber());
    }

    /**
     * Returns true when no permission class is bound to the solution, so unclassified solutions
     * stay editable.
     */
    private boolean hasPermClassDataAuthor(Long solutionId, Long modelId) {
        DynamicObject permClass = PermClassEntityHelper.getPermissionClassEntity("bcm_analyticssoluentry", solutionId,
                modelId);
        if (permClass != null){
            String permLevel = PermClassEntityHelper.getDataPermission(RequestContext.get().getUserId(), 1,
                    permClass.getString("permclass.id"), String.valueOf(modelId));
            // Edit is allowed only when the level string is exactly "3"; any other level, or null,
            // refuses the save.
            return "3".equals(permLevel);
        }
        return true;
    }

    /**
     * Builds a map from page-dimension id to the selected member id by walking the elements of the
     * pagedimpanel area in the form's page model.
     */
    private Map<Long,Object> getPageDimValueMap(AnalyticsSolutionDataPlugin plugin) {
        Map<Long ,Object> dimValueMap = new HashMap<>(16);
        List<Element> pageDimElementList = plugin.getPage(plugin.getView()).findAreaBySign("pagedimpanel").getElementListList();
        for (Element e: pageDimElementList) {
            Object memberId = null;
            // Each element's sign doubles as the form field key, and the field value is a member
            // object or null when nothing is chosen.
            DynamicObject col = (DynamicObject) plugin.getValue(e.getSign());
            if (col != null) {
                memberId = col.getLong("id");
            }
            // The dimension id is taken from the element's user object "id" and cast to Long; a
            // duplicate id would replace the earlier entry.
            dimValueMap.put((Long) e.getUserObject("id"), memberId);
        }
        return dimValueMap;
    }

    /**
     * Returns null when nothing is cached yet; getAnalyticsSolutionDynamicObject then falls back
     * to the show parameter.
     */
    public String getAnalyticsSolutionSerialFromCache(IPageCache pageCache) {
        return pageCache.get("solution_serial");
    }

    /**
     * Serializes the object to a String so it fits in the page cache, which only stores strings.
     */
    public void cacheAnalyticsSolutionSerial(IPageCache pageCache, DynamicObject solution) {
        pageCache.put("solution_serial", ObjectSerialUtil.toByteSerialized(solution));
    }

    /**
     * Used when the caller already holds a serialized solution, such as one returned by a dialog,
     * and avoids a second serialization.
     */
    public void cacheAnalyticsSolutionSerial(IPageCache pageCache, String solutionSerial) {
        pageCache.put("solution_serial", solutionSerial);
    }

    /**
     * 缓存中如果能获取到solution_serial字段值则反序列化，并返回DynamicObject，如果不能获取到，则从FormShowParameter中读取该参数
     */
    public DynamicObject getAnalyticsSolutionDynamicObject(IFormView view, IPageCache pageCache) {
        String solutionSerial = getAnalyticsSolutionSerialFromCache(pageCache);
        if (StringUtils.isEmpty(solutionSerial)) {
            // Fallback for the first request of a newly opened form: the opener passes the serial
            // as solutionSerial, as openAddOrSaveOtherPage does.
            solutionSerial = (String) view.getFormShowParameter().getCustomParam("solutionSerial");
            if (StringUtils.isEmpty(solutionSerial)) {
                throw new KDBizException(ResManager.loadKDString("当前方案不存在", "AnalyticsSolutionService_0", "fi-bcm-formplugin", new Object[0]));
            } else {
                // Cached so later calls on this page skip the show parameter and see later
                // re-cached versions instead of the original one.
                pageCache.put("solution_serial", solutionSerial);
            }
        }
        // solutionSerial is never empty at this point, so the result is always a freshly
        // deserialized copy; changes to it stay local until it is cached or saved again.
        return solutionSerial == null ? null : (DynamicObject) ObjectSerialUtil.deSerializedBytes(solutionSerial);
    }

    /**
     * 打开方案列表
     */
    public void openSolutionList(AnalyticsSolutionDataPlugin plugin) {
        IFormView view = plugin.getView();
        // May be null when the current solution has never been saved; the list form then receives
        // a null solutionId.
        Long solutionId = (Long) SearchHelper.getObjectCache(view, "solutionId");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("solutionId", solutionId);
        showParameter.setCustomParam("model", plugin.getModelId());
        showParameter.setFormId("bcm_analyticssolutionlist");
        // The list dialog calls back into the plugin under selectNewSolutionCallback, where the
        // chosen solution can be loaded.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "selectNewSolutionCallback"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    /**
     * The key is the toolbar item that was pressed: bar_info edits the current solution's basic
     * info, btn_saveother saves a copy and btn_add creates a new one; any other key opens the form
     * with no status or caption set.
     */
    public void openAddOrSaveOtherPage(AnalyticsSolutionDataPlugin plugin, String key) {
        IFormView view = plugin.getView();
        Long oldSolutionId = (Long) SearchHelper.getObjectCache(view, "solutionId");
        // The dialog needs a saved solution id, which only saveSolution or a selection puts into
        // the object cache.
        if (oldSolutionId == null){
            view.showTipNotification(ResManager.loadKDString("请先保存当前方案。", "AnalyticsSolutionService_3", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        // Only bar_info sets its own callback key, save_other_info; the other keys get save_other
        // from the fallback further down.
        if ("bar_info".equals(key)) {
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCaption(ResManager.loadKDString("方案基本信息", "AnalyticsSolutionService_4", "fi-bcm-formplugin", new Object[0]));
            showParameter.setCloseCallBack(new CloseCallBack(plugin, "save_other_info"));
        } else if ("btn_saveother".equals(key)) {
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCaption(ResManager.loadKDString("方案另存为", "AnalyticsSolutionService_5", "fi-bcm-formplugin", new Object[0]));
        } else if ("btn_add".equals(key)) {
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCaption(ResManager.loadKDString("新增方案", "AnalyticsSolutionService_6", "fi-bcm-formplugin", new Object[0]));
        }
        // The live page selections travel with the dialog, so a copy or new solution can start
        // from what is on screen and not from what was last saved.
        Map<Long, Object> pageDimValueMap = getPageDimValueMap(plugin);
        showParameter.setCustomParam("pageDimValueMap", pageDimValueMap);
        showParameter.setCustomParam("model", plugin.getModelId());
        showParameter.setCustomParam("solutionId", oldSolutionId);
        // Passed as solutionSerial so the opened form can build its own object through
        // getAnalyticsSolutionDynamicObject.
        showParameter.setCustomParam("solutionSerial", getAnalyticsSolutionSerialFromCache(plugin.getPageCache()));
        showParameter.setCustomParam("ItemKey", key);
        showParameter.setFormId("bcm_saveothersolution");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Fallback that gives btn_saveother, btn_add and unrecognised keys the save_other
        // callback, while bar_info keeps the one it already set.
        if (showParameter.getCloseCallBack() == null) {
            showParameter.setCloseCallBack(new CloseCallBack(plugin, "save_other"));
        }
        view.showForm(showParameter);
    }

    public void deleteSolutionById(Set<Long> ids) {
        // An empty set skips the delete call; a null set throws NullPointerException here.
        if (ids.size() > 0) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_analyticssoluentry"), ids.toArray());
        }
    }

    /**
     * 创建默认的方案
     */
    public DynamicObject getDefaultSolution(IFormView view, long modelId, List<String> doNotSaveDim) {
        // One timestamp is taken so the create and update times come out equal on the new
        // solution.
        Date now = TimeServiceHelper.now();
        long userId = Long.parseLong(RequestContext.get().getUserId());
        String modelNum = MemberReader.findModelNumberById(modelId);
        //新建一个分析方案
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_analyticssoluentry");
        obj.set("createuserid", Long.valueOf(userId));
        obj.set("createtime", now);
        obj.set("updateuserid", Long.valueOf(userId));
        obj.set("updatetime", now);
        // The number comes from the code rule configured for the entity, keyed on createtime.
        obj.set("solutionnumber", CodeRuleUtil.getCodeRuleNumber("bcm_analyticssoluentry", "createtime"));
        obj.set("solutionname", LanguageUtil.getValue("默认方案", "AnalyticsSolutionService_7", "fi-bcm-formplugin"));
        obj.set("model", modelId);
        obj.set("turnstatus", 1);
        obj.set("scope", '0');
        //查询当前模型下的所有维度
        QFilter qFilter = new QFilter("model", "=", modelId);
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_dimension", "id,number,name,shortnumber,issysdimension",
                new QFilter[]{qFilter}, "number desc");
        // Keyed by dimension number so buildSaveDim can look up the dimension object by number.
        Map<String, DynamicObject> allDimMap = new HashMap<>(16);
        for (DynamicObject dim : col) {
            allDimMap.put(dim.getString("number"), dim);
        }

        //方案中维度对应的默认成员map
        Map<String, String> dimIdMemNumMap = QueryDimensionServiceHelper.getDefaultValue(modelId, "bcm_analyticssolutiondata", null , userId)
                .stream().collect(Collectors.toMap(p -> p.getString("dimension"), p -> p.getString("defaultnumber")));
        //科目维度
        String memNum_acc = dimIdMemNumMap.get("Account");
        // Account always becomes the single row dimension at order 0; without a configured default
        // the member numbered Account is used.
        buildSaveDim(modelId, obj, allDimMap, "rowdim", "Account", "rowdimid", "rowmenberid", "roworderindex",
                (memNum_acc != null ? memNum_acc : "Account"), 0);
        // 变动类型维度，存在变动类型维度时优先取变动类型维度
        if (MemberReader.isExistChangeTypeDimension(modelId)) {
            String memNum_ct = dimIdMemNumMap.get("ChangeType");
            buildSaveDim(modelId, obj, allDimMap, "coldim", "ChangeType", "columndimid", "columnmenberid", "colorderindex",
                    (memNum_ct != null ? memNum_ct : "ChangeType"), 0);
        } else {
            String memNum_ct = dimIdMemNumMap.get("Process");
            buildSaveDim(modelId, obj, allDimMap, "coldim", "Process", "columndimid", "columnmenberid", "colorderindex",
                    (memNum_ct != null ? memNum_ct : "Process"), 0);
        }
        // Counts only the page dimensions actually added; the continue branches skip the
        // increment, so skipped dimensions leave no gaps in orderindex.
        int order = 0;
        // User selections override defaults only for currency, scenario, year and period, and only
        // if the stored selection belongs to this model.
        Map<String, String> useSelectMap = getUserSelectNumber(view, modelId);
        //自定义维度的隐藏设置及默认成员
        Map<Long, Pair<Boolean, String>> dimHideDefaultMap = QueryDimensionServiceHelper.getDimensionHideDefaultItem(modelId);
        for (DynamicObject dim : col) {
            String dimNum = dim.getString("number");
            long dimId = dim.getLong("id");
            String dimMemNumber = dimIdMemNumMap.get(dimNum);
            //跳过不保存的维度
            if (doNotSaveDim.contains(dimNum)) {
                continue;
            } else if ("MultiGAAP".equalsIgnoreCase(dimNum)) {
                buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid", "menberid", "orderindex",
                        (dimMemNumber != null ? dimMemNumber: "PRCGAAP"), order);
            } else if ("Currency".equalsIgnoreCase(dimNum)) {
                // Precedence for currency: the user's last selection, then the configured default,
                // then DC. Example: default EUR with user selection USD gives USD; no default and
                // no selection gives DC.
                String currencyNumber = dimMemNumber != null ? dimMemNumber: "DC";
                String userSelectCurrency = useSelectMap.get("currency");
                if (StringUtils.isNotEmpty(userSelectCurrency)) {
                    currencyNumber = userSelectCurrency;
                }
                buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid", "menberid", "orderindex",
                        currencyNumber, order);
            } else if ("Scenario".equalsIgnoreCase(dimNum)) {
                String scenarioNumber = dimMemNumber != null ? dimMemNumber : dimNum;
                String userSelectScenario = useSelectMap.get("scenario");
                if (StringUtils.isNotEmpty(userSelectScenario)) {
                    scenarioNumber = userSelectScenario;
                }
                buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid", "menberid", "orderindex",
                        scenarioNumber, order);
            } else if ("Year".equalsIgnoreCase(dimNum)) {
                String yearNumber = dimMemNumber != null ? dimMemNumber : dimNum;
                String userSelectYear = useSelectMap.get("year");
                if (StringUtils.isNotEmpty(userSelectYear)) {
                    yearNumber = userSelectYear;
                }
                buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid", "menberid", "orderindex",
                        yearNumber, order);
            } else if ("Period".equalsIgnoreCase(dimNum)) {
                String periodNumber = dimMemNumber != null ? dimMemNumber : dimNum;
                String userSelectPeriod = useSelectMap.get("period");
                if (StringUtils.isNotEmpty(userSelectPeriod)) {
                    periodNumber = userSelectPeriod;
                }
                buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid", "menberid", "orderindex",
                        periodNumber, order);
            } else if ("AuditTrail".equalsIgnoreCase(dimNum)) {
                buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid", "menberid", "orderindex",
                        (dimMemNumber != null ? dimMemNumber : "ATTotal"), order);
            } else if ("InternalCompany".equalsIgnoreCase(dimNum)) {
                buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid", "menberid", "orderindex",
                        (dimMemNumber != null ? dimMemNumber : "InternalCompany"), order);
            } else if ("DataSort".equalsIgnoreCase(dimNum)) {
                buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid", "menberid", "orderindex",
                        (dimMemNumber != null ? dimMemNumber : "Actual"), order);
            } else if ("Process".equalsIgnoreCase(dimNum)) {
                //过程维度
                if(!MemberReader.isExistChangeTypeDimension(modelId)) {
                    continue;
                }

                // Rpt is tried first and IRpt is used when no process member Rpt exists in this
                // model; a configured default wins in both branches.
                String processNumber = dimMemNumber != null ? dimMemNumber : "Rpt";
                QFBuilder qfBuilder = new QFBuilder("model", "=", modelId).and("number", "=", processNumber);
                boolean exists = QueryServiceHelper.exists("bcm_processmembertree", qfBuilder.toArray());
                // With a configured default, this reassignment yields the same value again, so the
                // existence check only changes the outcome when no default is set.
                if (!exists) {
                    processNumber = dimMemNumber != null ? dimMemNumber : "IRpt";
                }
                buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid", "menberid", "orderindex",
                        processNumber, order);
            } else if (DimensionUtil.isUserDefinedDim(dimNum)) {
                //自定义维度
                String memNumber = dimMemNumber != null ? dimMemNumber : dim.getString("shortnumber") + "None";
                Pair<Boolean, String> pair = dimHideDefaultMap.get(dimId);
                // When the dimension has a hidden default, the member whose id string equals p2
                // replaces the earlier choice, even a configured default.
                if (pair != null && pair.p1) {
                    Collection<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum(dimNum, modelNum);
                    for (IDNumberTreeNode node : nodes) {
                        // Every node is compared; if several matched, the last one visited would
                        // win.
                        if (pair.p2.equals(node.getId().toString())) {
                            memNumber = node.getNumber();
                        }
                    }
                }
                buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid", "menberid", "orderindex",
                        memNumber, order);
            } else {
                buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid", "menberid", "orderindex",
                        (dimMemNumber != null ? dimMemNumber : dimNum), order);
            }
            // Reached only by branches that added a page dimension, so the orders run 0, 1, 2 and
            // so on in descending number order.
            order++;
        }
        return obj;
    }

    /**
     * Adds one entry to the given panel collection and, if a member with memNumber exists in the
     * dimension's member entity for this model, stores its id in memberIdName.
     */
    private void buildSaveDim(long modelId, DynamicObject obj, Map<String, DynamicObject> allDimMap,
                              String dimPanel, String dimNumber, String dimIdName, String memberIdName, String orderIndexName, String memNumber, int order) {
        DynamicObject dimMember = buildSaveDimOfDimInfo(obj, allDimMap, dimPanel, dimNumber, dimIdName, orderIndexName, order);
        QFilter qFilter2 = new QFilter("model", "=", modelId);
        qFilter2.and("number", "=", memNumber);
        // The member entity is picked by dimension number through DimEntityNumEnum, and the lookup
        // may be answered from cache.
        DynamicObject memDim = BusinessDataServiceHelper.loadSingleFromCache(DimEntityNumEnum.getEntieyNumByNumber(dimNumber),
                "id,number", new QFilter[]{qFilter2});
        // When no member matches, the entry keeps its dimension and order but its member field
        // stays unset.
        if (memDim != null) {
            dimMember.set(memberIdName, memDim.getLong("id"));
        }
    }

    /**
     * 获取用户选择的结果
     */
    private Map<String, String> getUserSelectNumber(IFormView view, long modelId) {
        // Returns an empty map when there is no stored selection or it belongs to another model,
        // so every default stays as configured.
        Map<String, String> useSelectNumberMap = new HashMap<>(16);
        String selectFields = "model,year,scenario,period,currency";
        ApplicationTypeEnum application = ModelUtil.queryApp(view);
        DynamicObject userSelect = UserSelectUtil.getUserSelectDynamicObject(selectFields, application);
        if (userSelect == null) {
            return useSelectNumberMap;
        }

        long model = userSelect.getLong("model");
        // A selection made in a different model would point to members of that model, so it is
        // ignored here.
        if (model != modelId) {
            return useSelectNumberMap;
        }

        long userSelectScenario = userSelect.getLong("scenario");
        long userSelectYear = userSelect.getLong("year");
        long userSelectPeriod = userSelect.getLong("period");
        long userSelectCurrency = userSelect.getLong("currency");

        // A value of zero or less means nothing was selected for that field, and no load is
        // attempted.
        if (userSelectScenario > 0L) {
            DynamicObject scenarioDy = BusinessDataServiceHelper.loadSingle(userSelectScenario, "bcm_scenemembertree");
            if (scenarioDy != null) {
                useSelectNumberMap.put("scenario", scenarioDy.getString("number"));
            }
        }
        if (userSelectYear > 0L) {
            DynamicObject yearDy = BusinessDataServiceHelper.loadSingle(userSelectYear, "bcm_fymembertree");
            if (yearDy != null) {
                useSelectNumberMap.put("year", yearDy.getString("number"));
            }
        }
        if (userSelectPeriod > 0L) {
            DynamicObject periodDy = BusinessDataServiceHelper.loadSingle(userSelectPeriod, "bcm_periodmembertree");
            if (periodDy != null) {
                useSelectNumberMap.put("period", periodDy.getString("number"));
            }
        }
        if (userSelectCurrency > 0L) {
            DynamicObject currencyDy = BusinessDataServiceHelper.loadSingle(userSelectCurrency, "bcm_currencymembertree");
            if (currencyDy != null) {
                useSelectNumberMap.put("currency", currencyDy.getString("number"));
            }
        }
        return useSelectNumberMap;
    }

    /**
     * 保存维度信息中指定维度的维度信息和排列顺序
     */
    private DynamicObject buildSaveDimOfDimInfo(DynamicObject obj, Map<String, DynamicObject> allDimMap,
                                                String dimPanel, String dimNumber, String dimIdName, String orderIndexName, int order) {
        // The collection name (pagedim, rowdim or coldim) and the field names are passed in, so
        // one method fills all three panels.
        DynamicObjectCollection dimCol = obj.getDynamicObjectCollection(dimPanel);
        DynamicObject dimMember = dimCol.addNew();
        // If dimNumber is not among the model's dimensions this is null, and the entry is created
        // with a null dimension.
        DynamicObject dim = allDimMap.get(dimNumber);
        dimMember.set(dimIdName, dim);
        dimMember.set(orderIndexName, order);
        return dimMember;
    }

    /**
     * A cached rowDimSize wins; otherwise the count comes from deserializing the solution, which
     * throws if no solution serial can be found.
     */
    public int getRowDimSize(IFormView view, IPageCache pageCache) {
        // 缓存中不存在行维度数量时，从方案中获取
        String rowDimSize = pageCache.get("rowDimSize");
        if (rowDimSize == null) {
            return getAnalyticsSolutionDynamicObject(view, pageCache).getDynamicObjectCollection("rowdim").size();
        } else {
            return Integer.parseInt(rowDimSize);
        }
    }

    /**
     * Works like getRowDimSize but reads colDimSize and the coldim collection; a non-numeric
     * cached value makes parseInt throw NumberFormatException.
     */
    public int getColDimSize(IFormView view, IPageCache pageCache) {
        // 缓存中不存在列维度数量时，从方案中获取
        String colDimSize = pageCache.get("colDimSize");
        if (colDimSize == null) {
            return getAnalyticsSolutionDynamicObject(view, pageCache).getDynamicObjectCollection("coldim").size();
        } else {
            return Integer.parseInt(colDimSize);
        }
    }

}
