package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.MergeControlHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.report.model.FloatReportInternalCompanyInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin
    implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener{

    private Map<String, Map<String, Map<String, String>>> result = new HashMap<String, Map<String, Map<String, String>>>(8);

    private boolean isNewDisplayStyle = false;

    /**
     * Picks the value for the shortcut combination box. In the CWP port process it is the process
     * number joined with the audit trail number, or with "CWP" when the model has no audit trail
     * dimension. Otherwise it comes from the data select scheme. Any failure falls back to
     * "custom".
     */
    private void setShortcutSelectItem(List<ComboItem> items) {
        String combine = null;
        try {
            String process = getModel().getDataEntity().getDynamicObject("bcm_processmembertree").getString("number");
            if (isCWPPortProcess()) {
                if (MemberReader.isExistAuditTrailDimension(getModelId())) {
                    String audittrial = getModel().getDataEntity().getDynamicObject("bcm_audittrialmembertree").getString("number");
                    combine = process + "#" + audittrial;
                } else if(isCWPPortProcess()){
                    combine = process + "#CWP";
                }
            } else {
                combine = loadReportDataSelectScheme(null, false);
            }
            // This is skipped when an earlier step throws, leaving the box's enabled state
            // unchanged.
            getView().setEnable(!noEntity(),"shortcut_select");
        } catch (Throwable t) {
            combine = "custom";
        }
        // 组合不在下拉项中时按自定义组合处理
        boolean isContain = false;
        for (ComboItem comboItem : items) {
            if (comboItem.getValue().equals(combine)) {
                isContain = true;
                break;
            }
        }
        // A value that is null or missing from the items is shown as the custom combination.
        if (Objects.isNull(combine) || !isContain) {
            combine = "custom";
        }
        // The value is written only in the new display style and only if the form has the field.
        if(isNewDisplayStyle()) {
            MainEntityType mainEntityType = getModel().getDataEntityType();
            DataEntityPropertyCollection props = mainEntityType.getProperties();
            if(props.containsKey("shortcut_select")){
                this.getModel().getDataEntity().set("shortcut_select", combine);
                this.getView().updateView("shortcut_select");
            }
        }
    }

    /**
     * Returns an empty list when the form has no currency field or the field is empty. Otherwise
     * the scheme items are returned, followed by the "custom" entry.
     */
    private List<ComboItem> getShortcutSelectItems() {
        List<ComboItem> list = new ArrayList<>();
        DynamicObject currency = getModel().getDataEntity().getDataEntityType().getProperties().containsKey("bcm_currencymembertree")
            ? this.getModel().getDataEntity().getDynamicObject("bcm_currencymembertree") : null;
        if (!Objects.isNull(currency)) {
            boolean isCvtCurreny = isPC();
            boolean isleaf = isLeafNodeOfEntity();
            // "2" is used in view mode and "1" otherwise.
            ReportDataSelectScheme rdss = new ReportDataSelectScheme(new SchemeContext(getModelId()), isView() ? "2" : "1");
            ReportDataSelectScheme.filterByTemplate(getTemplateModel(), rdss);
            list.addAll(rdss.getComboItems(isCvtCurreny, isleaf, this.isDC()));
            list.add(new ComboItem(new LocaleString(ResManager.loadKDString("自定义组合","AbstractMultiReportPlugin_35",
                "fi-bcm-formplugin", new Object[0])), "custom"));
            // The scope of each dimension is set before the scheme is cached, so the cached copy
            // carries the member scopes.
            rdss.getDimensions().forEach(dimension -> {
                String ctrlKey = ReportDataSelectScheme.getCtrlKey(dimension.getNumber());
                rdss.setDimensinScope(ctrlKey, this.getAllMemberNumbers(ctrlKey, dimension.getEntity()));
            });
            rdss.cacheReportDataSelectScheme(this.getPageCache());
        }
        return list;
    }

    /**
     * Empty here; does nothing unless overridden.
     */
    protected void afterInitPage() {

    }

    /**
     * Empty here; does nothing unless overridden.
     */
    protected void afterInitShortCut() {

    }

    /**
     * 设置浮动报表中对齐内部公司的单元格单独显示成蓝色或者紫色
     *
     */
    protected void setICMemeberBackgroundColor() {
        // 报表样式显示的动态模板，且流程在页面维度中
        if (isReportStyleShow() &&
                getTemplateModel().getTemplateType().equals(TemplateTypeEnum.DYNA.getType()) &&
                TemplateUtil.isProcessInPageDim(getTemplateModel().getPageDimensionEntries())) {
            Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
            Long orgId = Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString());
            DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,name,number,isleaf,longnumber",
                    new QFilter[] { new QFilter("model", "=", getModelId()), new QFilter("id", "=", orgId) });
            // Colouring applies only to non-leaf organizations.
            Boolean orgFlag = !(Boolean) org.get("isleaf");
            // 流程为EIRpt或ERpt
            boolean processFlag = getModel().getValue("bcm_processmembertree") != null &&
                    (((DynamicObject)getModel().getValue("bcm_processmembertree")).getString("number").equals("EIRpt")
                            || ((DynamicObject)getModel().getValue("bcm_processmembertree")).getString("number").equals("ERpt"));
            if (processFlag && orgFlag) {
                Set<PositionInfo> positionInfoSet = getSpreadModel().getAreaManager().getPostionInfoSet();
                List<FloatReportInternalCompanyInfo> icMembreList = new ArrayList<>();
                // 收集各区域中浮动的内部公司维度单元格
                for (PositionInfo positionInfo : positionInfoSet) {
                    // The list is reset for each area, so colours and lookups only cover the cells
                    // of the current area.
                    icMembreList.clear();
                    List<BasePointInfo> basePointInfoList = positionInfo.getBasePoints();
                    for (BasePointInfo basePointInfo : basePointInfoList) {
                        List<BasePointInnerLineInfo> basePointInnerLineInfoList = basePointInfo.getBasePointInnerLineInfo();
                        for (BasePointInnerLineInfo basePointInnerLineInfo : basePointInnerLineInfoList) {
                            // 浮动且未隐藏的内部公司维度
                            if (basePointInnerLineInfo.isFloated() && !basePointInnerLineInfo.isIshide() &&
                                    basePointInnerLineInfo.getDimension().getNumber().equals(DimTypesEnum.INTERCOMPANY.getNumber())) {
                                // 动态区域  动态区域左上角坐标：行，列；动态区域右下角坐标：行，列
                                String dynaRange = basePointInfo.getDynaRange();
                                // The range is "start:end". pos2XY returns the column at index 0
                                // and the row at index 1, because index 0 is added to the offset
                                // to give the column when direct is 2.
                                String[] range = dynaRange.split(":");
                                int[] startXy = ExcelUtils.pos2XY(range[0]);
                                int[] endXy = ExcelUtils.pos2XY(range[1]);
                                // 浮动方向
                                int direct = basePointInfo.getDirect();
                                // 浮动方向为2时，内部公司成员在同一列中逐行排列
                                if (direct == 2) {
                                    // When the direction is 2, the column is fixed at the range
                                    // start plus the line offset, and every row of the range is
                                    // visited, both ends included.
                                    int c = startXy[0] + basePointInnerLineInfo.getOffset();
                                    for (int r = startXy[1]; r <= endXy[1]; r++) {
                                        Cell cell = getEffectiveSheet().getCell(r, c);
                                        Map<String, String> members = cell.getMemberFromUserObjectDimNumbers();
                                        icMembreList.add(new FloatReportInternalCompanyInfo(r, c,
                                                basePointInnerLineInfo.getOffset(), direct, dynaRange,
                                                members.get(DimTypesEnum.INTERCOMPANY.getNumber())));
                                    }
                                } else {
                                    // In any other direction, the row is fixed and every column of
                                    // the range is visited, both ends included.
                                    int r = startXy[1] + basePointInnerLineInfo.getOffset();
                                    for (int c = startXy[0]; c <= endXy[0]; c++) {
                                        Cell cell = getEffectiveSheet().getCell(r, c);
                                        Map<String, String> members = cell.getMemberFromUserObjectDimNumbers();
                                        icMembreList.add(new FloatReportInternalCompanyInfo(r, c,
                                                basePointInnerLineInfo.getOffset(), direct, dynaRange,
                                                members.get(DimTypesEnum.INTERCOMPANY.getNumber())));
                                    }
                                }
                            }
                        }
                    }
                    // 获取当前选择的情景、年、期间
                    Long scenarioId = Long.valueOf(ids.get(DimTypesEnum.SCENARIO).toString());
                    Long yearId = Long.valueOf(ids.get(DimTypesEnum.YEAR).toString());
                    Long periodId = Long.valueOf(ids.get(DimTypesEnum.PERIOD).toString());
                    // 获取当前组织的子孙节点禁止合并的数据
                    Set<String> notMergeSet = MergeControlHelper.getNoMergeOrgWithChildrenByNumber(getModelId(),
                            scenarioId, yearId, periodId, org.getString("longnumber"));
                    Predicate<DynamicObject> isMergeTest = ( dy) -> {
                        // 属于禁止合并的子孙节点时不参与合并
                        if (notMergeSet.contains(dy.getString("number"))) {
                            return false;
                        }
                        return true;
                    };
                    // The same intercompany member can appear in many cells; a set keeps each
                    // number once.
                    Set<String> numberList = new HashSet<>();
                    icMembreList.forEach(e -> {
                        // icMembreList存在重复值，存入numberList时排除重复值
                        numberList.add(e.getMemberNumber());
                    });
                    QFilter filter = new QFilter("number", "in", numberList.toArray());
                    filter.and(new QFilter("model", "=", getModelId()));
                    Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache("bcm_icmembertree", "id,number,parent.number", new QFilter[] { filter });
                    // 存放父级是ICEntity的内部公司编码
                    Set<String> icEntitySet = new HashSet<>();
                    for (DynamicObject value : result.values()) {
                        String parentNumber = value.getString("parent.number");
                        // Only intercompany members directly under ICEntity are kept.
                        if ("ICEntity".equals(parentNumber)) {
                            icEntitySet.add(value.getString("number"));
                        }
                    }

                    // 参与合并的子孙节点内部公司，从icEntitySet中移出
                    List<DynamicObject> childrenList = QueryMemberDetailsHelper.queryMemberByRange("bcm_entitymembertree",
                            getCurrentOrgInfo().p1, RangeEnum.VALUE_50.getValue(), String.valueOf(getModelId()), DetailTypeEnum.OTHERS);
                    // The filter removes each accepted number from icEntitySet as a side effect,
                    // so childrenSet and icEntitySet end up disjoint and no cell gets both
                    // colours. The merge test runs first, so a descendant that is barred from
                    // merging is never removed and keeps the #aaaaff colour if its parent is
                    // ICEntity.
                    Set<String> childrenSet = childrenList.stream().filter(c -> {
                        if (!isMergeTest.test(c)) {
                            return false;
                        }
                        if (icEntitySet.remove(c.getString("number"))) {
                            return true;
                        }
                        return false;
                    }).map(c -> c.getString("number")).collect(Collectors.toSet());
                    // 静态区域  左上角坐标：行，列；主要用来随着静态行列长度改变来改变动态区域设置颜色的长度。
                    String areaRange = positionInfo.getAreaRange();
                    String[] range = areaRange.split(":");
                    int[] startXy = ExcelUtils.pos2XY(range[0]);
                    int[] endXy = ExcelUtils.pos2XY(range[1]);
                    List<Map<String, Object>> colors = new ArrayList<>();
                    icMembreList.forEach(t -> {
                        if (t.getDirect() == 2) {
                            // 整行着色，列数为静态区域列数加动态区域列数
                            int dynaRangeColCount = ExcelUtils.pos2XY(t.getDynamicRange().split(":")[1])[0] -
                                    ExcelUtils.pos2XY(t.getDynamicRange().split(":")[0])[0] + 1;
                            //内部公司在子孙节点中
                            if (childrenSet.contains(t.getMemberNumber())) {
                                colors.add(AdjustModelUtil.packedUpdateCellBackColorMap(t.getRow(), t.getCol() - t.getOffset(), 1,
                                        endXy[0] - startXy[0] + 1 + dynaRangeColCount, "#aad4ff"));
                            }
                            // 父级为ICEntity的其他内部公司
                            else if (icEntitySet.contains(t.getMemberNumber())) {
                                colors.add(AdjustModelUtil.packedUpdateCellBackColorMap(t.getRow(), t.getCol() - t.getOffset(), 1,
                                        endXy[0] - startXy[0] + 1 + dynaRangeColCount, "#aaaaff"));
                            }
                        } else {
                            // 整列着色，行数为静态区域行数加动态区域行数
                            int dynaRangeRowCount = ExcelUtils.pos2XY(t.getDynamicRange().split(":")[1])[1] -
                                    ExcelUtils.pos2XY(t.getDynamicRange().split(":")[0])[1] + 1;
                            // 内部公司在子孙节点中
                            if (childrenSet.contains(t.getMemberNumber())) {
                                colors.add(AdjustModelUtil.packedUpdateCellBackColorMap(t.getRow() - t.getOffset(), t.getCol(),
                                        endXy[1] - startXy[1] + 1 + dynaRangeRowCount, 1, "#aad4ff"));
                            }
                            // 父级为ICEntity的其他内部公司
                            else if (icEntitySet.contains(t.getMemberNumber())) {
                                colors.add(AdjustModelUtil.packedUpdateCellBackColorMap(t.getRow() - t.getOffset(), t.getCol(),
                                        endXy[1] - startXy[1] + 1 + dynaRangeRowCount, 1, "#aaaaff"));
                            }
                        }
                    });
                    // The client is called only when at least one cell needs colouring.
                    if (!colors.isEmpty()) {
                        SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(), "report", colors);
                    }
                }
            }
        }
    }

    /**
     * Empty here; does nothing unless overridden.
     */
    protected void setPageComponentEnable() {

    }

    /**
     * Stores the value on the current tab, then calls cacherReportTabManager so the change is
     * kept.
     */
    protected void rememberPageViewDimFilter(String k, Map<String, Object> v) {
        ReportTabInfo tabInfo = getReportTabInfoManager().getCurrSelectReportTabInfo();
        tabInfo.putFilter(k, v);
        cacherReportTabManager();
    }

    /**
     * 将页面维度中流程、审计线索的成员记入当前页签的过滤条件
     *
     */
    protected void rememberPageViewDimFilter() {
        // Only the first member of each page dimension is used, so the dimension must hold at
        // least one member. A member not found in the model is skipped.
        ReportTabInfo tabInfo = getReportTabInfoManager().getCurrSelectReportTabInfo();
        for (IDimension dimension : getSpreadModel().getFilter().getPageDomain().getDimensions()) {
            String entieyNumByNumber = DimEntityNumEnum.getEntieyNumByNumber(dimension.getNumber());
            // 只处理流程和审计线索维度成员
            if(entieyNumByNumber.equals("bcm_processmembertree")
                    || entieyNumByNumber.equals("bcm_audittrialmembertree")) {
                QFBuilder qf = new QFBuilder();
                qf.add("model", "=", getModelId());
                qf.add("number", "=", dimension.getMembers().get(0).getNumber());

                DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(entieyNumByNumber, qf.toArray());
                if(Objects.isNull(dy)){
                    continue;
                }
                tabInfo.putFilter(entieyNumByNumber, convertDyna2Map(dy));
            }
        }
        cacherReportTabManager();
    }

    /**
     * 根据报表List的字段值,来给表单维度赋值.
     * 1. 处理公共过滤维度信息
     * 2. 处理当前页签记录的过滤维度
     *
     */
    private void initMemberFromReportList() {
        // Every field assignment in both loops happens between beginInit and endInit, so endInit
        // must stay the last step.
        getModel().beginInit();
        String filterDimensinInfo = getCommonFilterDimensionInfo();
        ORM orm = ORM.create();
        DataEntityPropertyCollection props = getModel().getDataEntityType().getProperties();
        DimensionMsgCache dms = new DimensionMsgCache(getModelId());
        // Common filter values are applied first and the tab's remembered filters second, so a tab
        // value overwrites the common value for the same field.
        if (StringUtils.isNotEmpty(filterDimensinInfo)) {
            JSONObject dims = JSONObject.parseObject(filterDimensinInfo);
            for (Entry<String, Object> entry : dims.entrySet()) {
                // entry.key  bcm_entitymembertree, bcm_currencymembertree
                String entityNum = entry.getKey();
                // 过滤掉单据里没有的维度,例如IC维度
                if (!props.containsKey(entityNum)) {
                    continue;
                }
                JSONObject item = (JSONObject) entry.getValue();
                DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
                // The object carries only id, number and name taken from the stored filter JSON.
                DynamicObject dimDyna = new DynamicObject(dataEntiyType, null);
                dimDyna.set("id", item.getLong("id"));
                dimDyna.set("number", item.getString("number"));
                dimDyna.set("name", item.getString("name"));

                getModel().getDataEntity().set(entityNum, dimDyna);
                // 能取到维度编码时同步到报表的维度域
                String number = DimEntityNumEnum.getNumberByEntieyNum(entityNum);
                if (StringUtils.isNotEmpty(number)) {
                    IDimension dim = new Dimension(dms.getName(number), number, null);
                    IDimMember m = ObjectConvertUtils.toDimMember(dimDyna, dim);
                    m.setId(dimDyna.getLong("id"));
                    dim.addMember(m);
                    // A dimension becomes a page dimension only when neither the viewpoint nor the
                    // quick-filter domain already holds it.
                    if (this.getSpreadModel().getFilter().getViewPointDomain().getDimension(dim) == null
                            && this.getSpreadModel().getFilter().getFilterDomain().getDimension(dim) == null) {
                        this.getSpreadModel().getFilter().changePageDim(dim);
                    }
                    // 维度位于快速查询
                    if (this.getSpreadModel().getFilter().getFilterDomain().getDimension(dim) != null) {
                        TemplateRangeService.RangeStatus status = new TemplateRangeService.RangeStatus();
                        TemplateRangeService.handleFilterDimRange(status,
                                DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()), getTemplateModel(), m.getId());
                        TemplateRangeService.handleFilterPropRange(status,
                                DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()), getTemplateModel(), m.getId());
                        // The quick filter is changed only when the template range check marks the
                        // member as inner.
                        if (status.isInner()) {
                            this.getSpreadModel().getFilter().changeFilterDim(dim, getSpreadModel());

                        }
                    }
                }

            }

        }
        Iterator<Entry<String, Map<String, Object>>> it = this.getReportTabInfoManager().getCurrSelectReportTabInfo().filterIterator();
        while(it.hasNext()){
            Entry<String, Map<String, Object>> entry = it.next();
            // 跳过空值和单据上没有的字段
            if(Objects.isNull(entry.getValue()) || !props.containsKey(entry.getKey())){
                continue;
            }
            DynamicObject dimDyna;
            // User-defined dimension fields use keys that differ from an entity number, so they
            // all share the bcm_userdefinedmembertree type.
            if(isUserDefineDimension(entry.getKey())){
                dimDyna = orm.newDynamicObject("bcm_userdefinedmembertree"); // 自定义维度成员
            }else{
                DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entry.getKey());
                dimDyna = new DynamicObject(dataEntiyType, null);
            }
            dimDyna.set("id", entry.getValue().get("id"));
            dimDyna.set("number", entry.getValue().get("number"));
            dimDyna.set("name", entry.getValue().get("name"));
            getModel().getDataEntity().set(entry.getKey(), dimDyna);
            // 重新取一次完整的成员数据
            dimDyna = BusinessDataServiceHelper.loadSingleFromCache(
                entry.getValue().get("id"), getEntityNumByF7key(entry.getKey()));
            if(Objects.isNull(dimDyna)){
                continue;
            }
            IDimension dim = ObjectConvertUtils.toIDimension(dimDyna.getDynamicObject("dimension"));
            IDimMember m = ObjectConvertUtils.toDimMember(dimDyna, dim);
            m.setId(dimDyna.getLong("id"));
            dim.addMember(m);
            if(getSpreadModel().getFilter().getViewPointDomain().getDimension(dim) == null
                && getSpreadModel().getFilter().getFilterDomain().getDimension(dim) == null){
                getSpreadModel().getFilter().changePageDim(dim);
            }
            // 维度位于快速查询
            if (this.getSpreadModel().getFilter().getFilterDomain().getDimension(dim) != null) {
                TemplateRangeService.RangeStatus status = new TemplateRangeService.RangeStatus();
                TemplateRangeService.handleFilterDimRange(status,
                        DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()), getTemplateModel(), m.getId());
                TemplateRangeService.handleFilterPropRange(status,
                        DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()), getTemplateModel(), m.getId());
                if (status.isInner()) {
                    this.getSpreadModel().getFilter().changeFilterDim(dim, getSpreadModel());
                }
            }
        }
        getModel().endInit();
    }

    /**
     * 根据参数numtomems给维度赋值
     *
     */
    private void initMemberFromChkReport() {
        // The "numtomems" custom parameter is required. It maps dimension numbers to member
        // numbers, and dimensions without a matching field on the form are skipped.
        DataEntityPropertyCollection props = getModel().getDataEntityType().getProperties();
        JSONObject numtomems = (JSONObject) getView().getFormShowParameter().getCustomParams().get("numtomems");
        // Only the presence of "fromlinkquery" matters; its value is never read.
        boolean fromLinkQuery = getView().getFormShowParameter().getCustomParams().get("fromlinkquery") != null;
        for(Entry<String, Object> jsonObject : numtomems.entrySet()){
            String dimNum = jsonObject.getKey();
            String entityNum = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
            // The metadata is looked up before the key is suffixed. The member object keeps the
            // base user-defined type even when it is stored under the suffixed field key.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
            if(fromLinkQuery && "bcm_userdefinedmembertree".equals(entityNum)){
                entityNum = entityNum + "_" + dimNum.toLowerCase(Locale.ENGLISH);
            }
            if(!props.containsKey(entityNum)){
               continue;
            }
            // The member number is expected to exist in the model, because the result is used
            // without a check.
            IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(getModelNumber(), dimNum, numtomems.get(dimNum).toString());
            DynamicObject dimDyna = new DynamicObject(dataEntityType);
            dimDyna.set("id", memberByNumber.getId());
            dimDyna.set("number", memberByNumber.getNumber());
            dimDyna.set("name", memberByNumber.getName());
            getModel().getDataEntity().set(entityNum, dimDyna);
            DimensionMsgCache dimCache = new DimensionMsgCache(getModelId());
            if(StringUtils.isNotEmpty(dimNum)){
                IDimension dim = new Dimension(dimCache.getName(dimNum), dimNum, null);
                IDimMember m = ObjectConvertUtils.toDimMember(dimDyna, dim);
                dim.addMember(m);
                if (this.getSpreadModel().getFilter().getViewPointDomain().getDimension(dim) == null
                    && this.getSpreadModel().getFilter().getFilterDomain().getDimension(dim) == null) {
                    this.getSpreadModel().getFilter().changePageDim(dim);
                    // The member is remembered on the tab only when it was placed among the page
                    // dimensions.
                    this.rememberPageViewDimFilter(entityNum, convertDyna2Map(dimDyna));
                }
            }
        }
        // 刷新 组合下拉框
        loadReportDataSelectScheme(null, false);
    }

    /**
     * 根据组织是否为叶子节点获取默认流程成员
     *
     * @return 流程成员
     */
    protected DynamicObject getProcessDefaultMember() {
        // The default process member depends on whether the current organization is a leaf node.
        return getProcessMemb(isLeafNodeOfEntity());
    }
}
