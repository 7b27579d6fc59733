package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageTypes;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.fi.bcm.business.scheme.AbstractScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.multi.ReportCacheService;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabModel;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.DynamicUtils;

/**
 * Report form plugin for multiple report tabs. When page filter values change, it keeps the spread
 * filter, the template, the spread model and the cached tab model in step. The template and spread
 * fields are always replaced together with currTabModel.
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab,
        BeforeF7SelectListener {

    // 报表页签模型缓存服务
    private ReportCacheService cacheService;

    // 当前页签数据
    private ReportTabModel currTabModel;

    private Map<String, Map<String, Map<String, String>>> result = new HashMap<>(8);

    /**
     * When true, reInitModel does not reload if the report it finds is the one the current tab
     * already shows. When false, the tab model is always reloaded.
     */
    protected boolean checkRep;

    // 是否展示新样式
    private boolean isNewDisplayStyle = false;

    /**
     * 将选中的成员同步到 spread 模型的过滤中：
     * 维度在页面过滤中时更新页面过滤（切换情景时同时同步期间），
     * 维度在过滤域中时更新过滤域，其余情况不同步。
     */
    private void setDynaFilter2SpreadFilter(DynamicObject member) {
        // The chosen member is wrapped into a fresh dimension that holds only this member, so the
        // change replaces the dimension's filter value instead of adding to it.
        IDimension dim = ObjectConvertUtils.toIDimension(member.getDynamicObject("dimension"));
        IDimMember m = ObjectConvertUtils.toDimMember(member, dim);
        dim.addMember(m);
        if (getSpreadModel().getFilter().getPageDomain().containsDimension(dim)) {
            // 特别处理同时切换时间策略
            if (dim.getNumber().equals(DimTypesEnum.SCENARIO.getNumber())
                    && getModel().getValue("bcm_periodmembertree") != null) {
                DynamicObject pmember = (DynamicObject) getModel().getValue("bcm_periodmembertree");
                IDimension pdim = ObjectConvertUtils.toIDimension(pmember.getDynamicObject("dimension"));
                IDimMember pm = ObjectConvertUtils.toDimMember(pmember, pdim);
                pdim.addMember(pm);
                getSpreadModel().getFilter().changePageDim(pdim);
            }
            getSpreadModel().getFilter().changePageDim(dim);
        } else if (getSpreadModel().getFilter().getFilterDomain().containsDimension(dim)) {
            ((DimMember) m).setId(member.getLong("id"));
            if (member.get("parent") != null) {
                ((DimMember) m).setPar_SonNum(member.getString("parent.number") + "_" + member.getString("number"));
            }
            getSpreadModel().getFilter().changeFilterDim(dim, getSpreadModel());
        }
    }

    /**
     * 检测当前的模型，中的的一些数据是否发生变化，包括：过滤值发生变化、 实体切换
     * 注意：当过滤值发生变化、实体切换的情况发生时，根据模板版本化，重新找到对应适用的模型
     *
     * @return true if 发生变化
     */
    private boolean reInitModel() {
        //获取报表查询公共模版  查询实体  过滤值
        DynamicObject report = queryReportRecord(commonFilterMap(), "id,template.id");
        //tab 页签全局定义
        ReportTabInfo tabInfo = getReportTabInfoManager().getCurrSelectReportTabInfo();

        // No report exists for these filters, so the tab forgets its report id. Except for work
        // paper templates, the template must be moved to the version valid for the chosen year and
        // period, and the reload stops if there is none.
        if (report == null) {
            tabInfo.setReportId(null);
            if (!isWorkPaperTemplate()) {
                boolean result = setRightTempalteId(tabInfo);
                if (!result) {
                    return false;
                }
            }
        } else {
            //查询出的报表与当前页签的报表相同时不重新加载
            if (checkRep && tabInfo.getReportId() != null && report.getString("id").equals(tabInfo.getReportId().toString())) {
                return false;
            }
            // 修改页签中记录的模板和报表id
            tabInfo.setReportId(report.getLong("id"));
            tabInfo.setTemplateId(report.getLong("template.id"));
        }
        //重新获取一遍tabModel：获取模板及报表相关信息：数据及样式等
        ReportTabModel tabModel = cacheService.getReportModelByForce(tabInfo);
        //过滤值发生了变化 那么久得重新适配一部分的过滤信息
        correctModelFilter(tabModel);
        //已经经过调整
        tabModel.getSpreadModel().setFilter(getSpreadModel().getFilter());
        // Each filter-domain dimension is applied again to the new spread model, because setting
        // the filter object alone does not rebuild the model's filtered state.
        for (IDimension member : getSpreadModel().getFilter().getFilterDomain().getDimensions()) {
            tabModel.getSpreadModel().getFilter().changeFilterDim(member, tabModel.getSpreadModel());
        }
        template = tabModel.getTemplateModel();
        spread = tabModel.getSpreadModel();
        currTabModel = tabModel;
        // 更新缓存
        cacheCurrentTabModel();
        cacherReportTabManager();
        return true;
    }

    /**
     * 根据实际情况，矫正模型的某些信息，目前的场景是适配过滤项
     */
    private void correctModelFilter(ReportTabModel tabModel) {

        List<String> pDims = new ArrayList<>(16);
        List<String> vDims = new ArrayList<>(16);

        for (PageDimensionEntry pageDimensionEntry : tabModel.getTemplateModel().getPageDimensionEntries()) {
            pDims.add(pageDimensionEntry.getDimension().getNumber());
        }

        for (ViewPointDimensionEntry viewPointDimensionEntry : tabModel.getTemplateModel().getViewPointDimensionEntries()) {
            vDims.add(viewPointDimensionEntry.getDimension().getNumber());
        }

        for (PageDimPropEntry pagePropEntry : tabModel.getTemplateModel().getPagePropEntries()) {
            pDims.add(pagePropEntry.getDimension().getNumber());
        }
        // Viewpoint dimensions that the new template no longer has are taken out. They are kept in
        // tmp so they can be offered to the page filter.
        List<IDimension> VPDimensions = getSpreadModel().getFilter().getViewPointDomain().getDimensions();
        //切换账套，实体，币种等 发生变化时，之前的过滤值在新的模板中已经不存在，需要去掉

        Iterator<IDimension> iterator = VPDimensions.iterator();

        List<IDimension> tmp = new ArrayList<>(32);
        while (iterator.hasNext()) {
            IDimension next = iterator.next();
            if (!vDims.contains(next.getNumber())) {
                tmp.add(next);
                // Removal goes through the iterator so the list is not changed while it is being
                // traversed.
                iterator.remove();
            }
        }

        // Viewpoint dimensions that the new template adds start with the member the template
        // defines for them.
        for (ViewPointDimensionEntry viewPointDimensionEntry : tabModel.getTemplateModel().getViewPointDimensionEntries()) {
            IDimension dim = ObjectConvertUtils.toIDimension(viewPointDimensionEntry.getDimension());
            if (!VPDimensions.contains(dim)) {
                IDimMember memer = ObjectConvertUtils.toDimMember(viewPointDimensionEntry.getMember(), dim);
                dim.addMember(memer);
                VPDimensions.add(dim);
            }
        }

        List<IDimension> PDDimensions = getSpreadModel().getFilter().getPageDomain().getDimensions();
        // 从视角中移除的维度转入页面过滤
        PDDimensions.addAll(tmp);

        iterator = PDDimensions.iterator();
        //切换账套，实体，币种等 发生变化时，之前的关系事实在新的模板中已经不存在，需要去掉
        while (iterator.hasNext()) {
            IDimension next = iterator.next();
            if (!pDims.contains(next.getNumber())) {
                iterator.remove();
            }
        }

        IDimension dim = null;
        IDimMember member = null;
        JSONObject dims = new JSONObject();
        //模型中找不到的维度，采用模板中该维度的默认值赋值上去
        for (PageDimensionEntry v : tabModel.getTemplateModel().getPageDimensionEntries()) {
            dim = ObjectConvertUtils.toIDimension(v.getDimension());
            if (!PDDimensions.contains(dim)) {
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (dims.containsKey(entityNumber)) {
                    JSONObject item = (JSONObject) dims.get(entityNumber);
                    Member m = new Member();
                    m.setName(item.getString("name"));
                    m.setNumber(item.getString("number"));
                    member = ObjectConvertUtils.toDimMember(m, dim);
                } else if (v.getMembers().isEmpty() && "bcm_entitymembertree".equals(entityNumber)) {
                    member = initEntityMember(dim);
                } else {
                    Member m = v.getMembers().get(0);
                    Object[] obj = getMember(m, dim);
                    member = (IDimMember) obj[0];

                }
                // If no member can be resolved, the dimension is still added without a member.
                if (member != null) {
                    dim.addMember(member);
                }
                PDDimensions.add(dim);
            }
        }
        for (PageDimPropEntry v : template.getPagePropEntries()) {
            dim = ObjectConvertUtils.toIDimension(v.getDimension());
            if (!PDDimensions.contains(dim)) {
                if (dims.containsKey(v.getDimension().getMemberEntityNumber())) {
                    JSONObject item = (JSONObject) dims.get(v.getDimension().getMemberEntityNumber());
                    Member m = new Member();
                    m.setName(item.getString("name"));
                    m.setNumber(item.getString("number"));
                    member = ObjectConvertUtils.toDimMember(m, dim);
                    dim.addMember(member);
                } else {
                    DynamicObjectCollection members = SpreadUtils.queryMemberByMembProperty(v.getCustomProperties(),
                            v.getAllMembProperties(), v.getDimension());
                    // A page property dimension takes the first member matching its properties. If
                    // nothing matches, it is added empty.
                    if (members != null && members.size() > 0) {
                        Member m = new Member();
                        m.setName(members.get(0).getString("name"));
                        m.setNumber(members.get(0).getString("number"));
                        member = ObjectConvertUtils.toDimMember(m, dim);
                        dim.addMember(member);
                    }
                }
                PDDimensions.add(dim);
            }
        }
        // 更新缓存对象
        cacheSpreadModel();

    }

    private boolean setRightTempalteId(ReportTabInfo tabInfo) {
        // 按所选财年和期间找到模板的适用版本
        Map<String, Long> commonFilterMap = commonFilterMap();
        Long yearId = (Long) getFilterVal("bcm_fymembertree", commonFilterMap);
        Long periodId = (Long) getFilterVal("bcm_periodmembertree", commonFilterMap);
        Long sourceId = tabInfo.getTemplateId();
        Set<Long> sourceIds = new HashSet<>();
        sourceIds.add(sourceId);
        // The result map is keyed by the source template id. If the id is missing, no version
        // applies and the tab keeps its old template.
        Map<Long, Long> result = TemplateUtil.getRightTplIdByVersioned(getModelId(), yearId, periodId, sourceIds);
        Long rightId = result.get(sourceId);
        if (rightId == null) {
            getView().showTipNotification(ResManager.loadKDString("选择的财年期间不存在适用版本的报表，切换失败，请检查模板版本化信息。",
                    "AbstractMultiReportPlugin_32", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        tabInfo.setTemplateId(rightId);
        return true;
    }

    private boolean isReportPropertyChanged(String propname) {
        // 实体  财年  期间  币种  情景 变化
        if ("bcm_entitymembertree".equals(propname) || "bcm_fymembertree".equals(propname)
                || "bcm_periodmembertree".equals(propname) || "bcm_currencymembertree".equals(propname)
                || "bcm_scenemembertree".equals(propname)) {
            return true;
        }
        // 动态报表且实体非明细时的过程变化
        if (DynamicUtils.isDynamicReport(getSpreadModel()) && !isLeafNodeOfEntity()
                && "bcm_processmembertree".equals(propname)) {
            return true;
        }
        return false;
    }

    protected boolean checkPeriodInPage() {

        List<PageDimensionEntry> pe = getTemplateModel().getPageDimensionEntries();

        for (PageDimensionEntry pey : pe) {
            List<Member> lm = pey.getMembers();
            for (Member member : lm) {
                String entity = member.getDataEntityNumber();
                if (entity.equals("bcm_periodmembertree")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The member must not be null. isleaf and parent are copied only when the entity type declares
     * them, so member types without those properties still convert.
     */
    protected Map<String, Object> convertDyna2Map(final DynamicObject member) {
        Map<String, Object> cacheItem = new HashMap<>(16);
        cacheItem.put("id", member.get("id"));
        cacheItem.put("name", member.getString("name"));
        cacheItem.put("number", member.get("number"));

        if (member.getDataEntityType().getProperties().containsKey("isleaf")) {
            cacheItem.put("isleaf", member.get("isleaf"));
        }
        if (member.getDataEntityType().getProperties().containsKey("parent")) {
            cacheItem.put("parent", member.get("parent"));
        }
        return cacheItem;
    }

    protected void updateClientSpreadValues() {
        List<Map<String, Object>> cellValues = getEffectiveSheet().createClientValuesConfig();
        // Float-row cells are sent together with the fixed cells, and unit conversion is applied
        // to both before display.
        cellValues.addAll(FloatLogicImpl.getFloatMdCell(getEffectiveSheet()));
        // 按单位换算显示值
        changeCellValueDisplayByUnit(cellValues);

        if (!cellValues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
        }

        if (!isWorkPaperTemplate() && ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.CM015.getNumber())) {
            // The hide-zero flag is always sent explicitly, so a value set for an earlier tab or
            // template does not carry over. Work paper templates never hide zeros.
            SpreadClientInvoker.invokeHideZeroMethod(getClientViewProxy(), "report", true);
        } else {
            SpreadClientInvoker.invokeHideZeroMethod(getClientViewProxy(), "report", false);
        }
        // The permission style check runs once per thread-cache flag, and the flag is removed
        // after it is used.
        if (ThreadCache.exists("needCheckPerm")) {
            ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
            reportStyleHandle.statusControl(true);
            ThreadCache.remove("needCheckPerm");
        }
        cacheSpreadModel();
    }

    public List<Map<String, Object>> clearZeroValue() {
        List<Map<String, Object>> cellValues = new ArrayList<>();
        getEffectiveSheet().iteratorCells(cell -> {
            Variant v = cell.getVariant();
            if (v.getValue() instanceof BigDecimal) {
                // compareTo is used instead of equals, so 0.00 and 0 both count as zero (equals
                // would treat them as different because of scale). Non-BigDecimal values are left
                // alone.
                if (((BigDecimal) v.getValue()).compareTo(BigDecimal.ZERO) == 0) {
                    Map<String, Object> e = new HashMap<>(3);
                    e.put("r", cell.getRow());
                    e.put("c", cell.getCol());
                    e.put("v", null);
                    cellValues.add(e);
                }
            }
        });
        return cellValues;
    }

    /**
     * This writes the cell values into the given spread JSON instead of pushing them to the
     * client, and it does not cache the spread model.
     */
    protected void updateClientSpreadValues(Map<String, Object> spreadStyle) {
        List<Map<String, Object>> cellValues = getEffectiveSheet().createClientValuesConfig();
        cellValues.addAll(FloatLogicImpl.getFloatMdCell(getEffectiveSheet()));
        // 按单位换算显示值
        changeCellValueDisplayByUnit(cellValues);

        if (!cellValues.isEmpty()) {
            // This accepts either a wrapper holding "spread" or the spread map itself. Every sheet
            // needs data.dataTable.
            Map<String, Object> spread = (Map<String, Object>) spreadStyle.get("spread");
            if (spread == null) {
                spread = spreadStyle;
            }
            Map<String, Object> sheets = (Map<String, Object>) spread.get("sheets");
            for (Map.Entry<String, Object> entry : sheets.entrySet()) {
                Map<String, Object> sheet = (Map<String, Object>) entry.getValue();
                Map<String, Object> data = (Map<String, Object>) sheet.get("data");
                Map<String, Map<String, Object>> dataTable = (Map<String, Map<String, Object>>) data.get("dataTable");
                // Every sheet gets the same values. For example, r=3 and c=5 set
                // dataTable["3"]["5"]["v"], creating the row and cell maps when they are missing.
                for (Map<String, Object> val : cellValues) {
                    Map<String, Object> row = dataTable.get(val.get("r").toString());
                    if (row == null) {
                        row = new HashMap<>(16);
                        dataTable.put(val.get("r").toString(), row);
                    }
                    Map<String, Object> cell = (Map<String, Object>) row.get(val.get("c").toString());
                    if (cell == null) {
                        cell = new HashMap<>(16);
                        row.put(val.get("c").toString(), cell);
                    }
                    cell.put("v", val.get("v"));
                }
            }
        }
    }

    protected Map<String, Object> reloadReportSchema() {
        Map<String, Object> spreadStyle = null;
        String spreadStr = getCurrentTabModel().getSpreadJson();
        // Strings that start with "base64" go to the client as text, after the sheet-name hook. A
        // JSON map is returned only when it contains "styles"; otherwise the result is null.
        if (spreadStr.startsWith("base64")) {
            spreadStr = updateWorkPaperSheetName(spreadStr);
            SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", spreadStr);
        } else {
            Map<String, Object> sps = JSON.parseObject(spreadStr, Map.class);
            if (sps != null && sps.containsKey("styles")) {
                spreadStyle = sps;
                SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", sps);
            } else {
                SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", spreadStr);
            }
        }
        if (isReportStyleShow()) {
            setSpreadCommonStyle();
        }
        return spreadStyle;
    }

    /**
     * This hook returns the string unchanged. Subclasses may rename work paper sheets here.
     */
    protected String updateWorkPaperSheetName(String spreadStr) {
        return spreadStr;
    }

    private void initPage() {
        // The flag is set before createNewData, so the new data is built as mock data.
        setMockCreateNewData(true);
        // 初始化实体模型
        getModel().createNewData();
        // 初始化页面的默认维度
        initDefaultFirstMemberFromTemplateModel();
        // 初始化报表列表信息
        initMemberFromReportList();
        // 初始化管控表
        if (getView().getFormShowParameter().getCustomParams().get("numtomems") != null) {
            initMemberFromChkReport();
        }
        if (isReportStyleShow() || isAdjust()) {
            // MSN templates skip process and audit-trail defaults.
            if (template.getTemplateType().intValue() != TemplateTypeEnum.MSN.getType()) {
                DynamicObject defaultMember = getProcessDefaultMember();
                if (defaultMember == null) {
                    getView().showErrorNotification(ResManager.loadKDString(
                            "某些必要的过程成员不存在，请尝试在体系管理页面升级体系。", "AbstractMultiReportPlugin_33",
                            "fi-bcm-formplugin", new Object[0]));
                    // These early returns also skip enabling components and the after-init hooks
                    // below.
                    return;
                }
                DynamicObject auditTrialDefaultMember = null;
                DynamicObject processDefaultMember = getProcessDefaultMember();
                if (MemberReader.isExistAuditTrailDimension(getModelId())) {
                    auditTrialDefaultMember = getAuditTrialDefaultMember();
                    if (auditTrialDefaultMember == null) {
                        getView().showMessage(ResManager.loadKDString("审计线索默认成员不存在",
                                "AbstractMultiReportPlugin_34", "fi-bcm-formplugin", new Object[0]), MessageTypes.Default,
                                new ConfirmCallBackListener("defaultMember_deleted"));
                        return;
                    }
                }

                // 数据选择方案
                ReportDataSelectScheme rdss = new ReportDataSelectScheme(new SchemeContext(getModelId()),
                        isView() ? "2" : "1");
                ReportDataSelectScheme.filterByTemplate(getTemplateModel(), rdss);
                // Defaults are applied only when the tab has no cached page filter. CSTE always
                // takes the defaults again.
                if (!getReportTabInfoManager().getCurrSelectReportTabInfo().hasPageFilterCache() || isCSTE()) {
                    boolean dafaultFlag = true;

                    // 当前页签没有上一次选择的数据时，优先使用选择页面的配置
                    if (!isCSTE() && !isCWPPortProcess() && rdss.getRDataSelectSchemes().containsKey("all0310")
                            && rdss.getRDataSelectSchemes().get("all0310").size() > 0) {
                        // 选择页面配置
                        setValueByScheme(rdss);
                        dafaultFlag = false;
                    }
                    if (dafaultFlag) {
                        // 其次是默认模型  初始化过程默认成员
                        initDimDefaultMember(
                                t -> getModel().getDataEntityType().getProperties().containsKey("bcm_processmembertree"),
                                "bcm_processmembertree", PresetConstant.PROCESS_DIM, processDefaultMember);
                        // 初始化审计线索默认成员
                        initDimDefaultMember(t -> true, "bcm_audittrialmembertree", PresetConstant.AUDITTRIAL_DIM,
                                auditTrialDefaultMember);
                        rememberPageViewDimFilter("bcm_processmembertree", convertDyna2Map(processDefaultMember));
                        rememberPageViewDimFilter("bcm_audittrialmembertree", convertDyna2Map(auditTrialDefaultMember));
                    }

                }

            }

        }
        setPageComponentEnable();
        afterInitPage();
        //如果使用新的快捷样式
        if (isNewDisplayStyle()) {
            initShortcutSelectCombo();
        }
        afterInitShortCut();
        getView().updateView("fieldsetpanelap");
        if (isNewDisplayStyle()) {
            getView().updateView("morefieldsetpanel");
        }
        getView().setVisible(ApplicationTypeEnum.RPT == ModelUtil.queryApp(getView())
                || ApplicationTypeEnum.CM == ModelUtil.queryApp(getView()), "linkquery");


    }

    private void setValueByScheme(ReportDataSelectScheme rdss) {
        AbstractScheme scheme = rdss.getRDataSelectSchemes().get("all0310").get(0);

        DynamicObject dy = getModel().getDataEntity();
        Map<String, DynamicObject> details = scheme.getSchemeDetails();
        //只同步页面过滤中存在且非币种的维度
        details.forEach((k, v) -> {
            String realKey = ReportDataSelectScheme.getCtrlKey(k);
            // A dimension with only a number is built to look up the page domain's own instance.
            IDimension dimension = new Dimension(null, k, null);
            dimension = getSpreadModel().getFilter().getPageDomain().getDimension(dimension);
            if (dimension != null && !dimension.getNumber().equals(DimTypesEnum.CURRENCY.getNumber())) {
                setDynaFilter2SpreadFilter(v);
                dy.set(realKey, v);
                getView().updateView(realKey);
                rememberPageViewDimFilter(realKey, convertDyna2Map(v));
            }
        });
    }

    /**
     * 初始化快捷选择下拉框：存在可选项且过程、审计线索不在视角维度中时显示，否则隐藏
     */
    private void initShortcutSelectCombo() {

        // This returns without touching the combo's visibility when every dimension is on rows or
        // columns.
        if (!isNewDisplayStyle() || TemplateUtil.isAllDimInRC(getTemplateModel())) {
            return;
        }

        ComboEdit combo = this.getView().getControl("shortcut_select");
        List<ComboItem> items = this.getShortcutSelectItems();
        boolean isBPorATinViewPoint = getSpreadModel().getFilter().getViewPointDomain().getDimensions().stream().anyMatch(
                d -> d.getNumber().equals(PresetConstant.PROCESS_DIM) || d.getNumber().equals(PresetConstant.AUDITTRIAL_DIM));
        if (items.size() > 0 && !isBPorATinViewPoint) {
            this.getView().setVisible(true, new String[] { "shortcut_select" });
            combo.setComboItems(items);
            setShortcutSelectItem(items);
        } else {
            this.getView().setVisible(false, new String[] { "shortcut_select" });
        }
    }

 
}
