package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.container.Tab;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.formplugin.report.multi.ReportModelTypeEnum;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 *
 * 抽象多报表插件,支持页签逻辑
 *
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements  IIncreaseReportTab , IActiveReportTab, BeforeF7SelectListener {


    private String filterDimensinInfo = null;
    private JSONObject defaultDimInfo ;
    private boolean isForConvert = false;

    /**
     * Parsed once and kept; while the common filter info is empty the field stays null and each
     * call tries again.
     */
    private JSONObject getDefaultDimJsonObject() {
        if(defaultDimInfo == null) {
            String filterDimensinInfo = getCommonFilterDimensionInfo();
            if(StringUtils.isNotEmpty(filterDimensinInfo)){
                defaultDimInfo = JSONObject.parseObject(filterDimensinInfo);
            }
        }
        return defaultDimInfo;
    }

    private DimTypesEnum getDimTypesEnumByPropKey (String key) {
        DimTypesEnum type = null;
        switch (key) {
            case "bcm_entitymembertree":
                type = DimTypesEnum.ENTITY;
                break;
            case "bcm_fymembertree":
                type = DimTypesEnum.YEAR;
                break;
            case "bcm_periodmembertree":
                type = DimTypesEnum.PERIOD;
                break;
            case "bcm_scenemembertree":
                type = DimTypesEnum.SCENARIO;
                break;
            case "bcm_currencymembertree":
                type = DimTypesEnum.CURRENCY;
                break;
            case "bcm_eb_versionmembertree":
                type = DimTypesEnum.VERSION;
                break;
            default:break;
        }
        return type;
    }

    private Optional<QFilter> handleEntityFilter(Map<String,Long> filterMap) {
        QFilter entityFilter = null;
        // Only the entity filter of the selected tab counts; any other filter on that tab is
        // ignored here.
        if(getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey("bcm_entitymembertree")) {
            Map<String, Object> map = getReportTabInfoManager().getCurrSelectReportTabInfo().getFilterVal("bcm_entitymembertree");
            entityFilter = new QFilter(getPropertyName("bcm_entitymembertree"), "=",map.get("id"));
        }
        return Optional.ofNullable(entityFilter);
    }


    protected Object getFilterVal(String key, Map<String,Long> filterMap) {
        if ("bcm_currencymembertree".equals(key)) {
            // With isForConvert set, the currency filter value is passed through as given and no
            // EC or DC rule applies.
            if(isForConvert) {
                return filterMap.get(key);
            }
            Object currency = getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY);
            // EC is not a stored member here, so it becomes the currency of the current entity for
            // the current year and period.
            if (CurrencyEnum.EC.getNumber().equals(currency)) {
                Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
                Object orgId = ids.get(DimTypesEnum.ENTITY);
                DynamicObject currencyDynaObj = getCurrencyDynaObjByOrgId((Long)orgId, Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()), Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
                return currencyDynaObj.getLong("id");
            } 
            // The process member matters only for DC: when present, the DC currency comes from the
            // org, process and DC together, otherwise from the entity's own currency.
            String process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
            if (CurrencyEnum.DC.getNumber().equals(currency)) {
                if (process != null) {
                    String cuDim = (String) TransMemberUtil.transOrgAndCurbyOrgId(getModelNumber(), (long)getRealOrgInfo().p1,
                            process, CurrencyEnum.DC.getNumber(), 0L, 0L).p2;
                    long curId = MemberReader.findCurrencyMemberByNum(getModelNumber(), cuDim).getId();
                    return curId;
                } else {
                    return MemberReader.findCurrencyMemberByNum(getModelNumber(), MemberReader.findEntityMemberById(getModelNumber(), (long)getRealOrgInfo().p1).getCurrency()).getId();
                }
            }
        }
        // A key that is a property of this form's entity reads the "<key>_id" value of the form
        // data; any other key falls back to the common filter map.
        return getModel().getDataEntityType().getProperties().containsKey(key) ? getModel().getDataEntity().get(key + "_id") : filterMap.get(key);
    }

    private Map<String,QFilter> getCommondQFilter() {
        Map<String, Long> filterMap = commonFilterMap();
        Map<String,QFilter> filters = new HashMap<>(filterMap.size());
        // One equality filter per common filter key, keyed the same way; currency goes through
        // getFilterVal so EC and DC are replaced first.
        filterMap.entrySet().forEach(e -> filters.put(e.getKey(),new QFilter(getPropertyName(e.getKey()), "=",getFilterVal(e.getKey(), filterMap))));
        return filters;
    }

    private String getPropertyName (String key) {
        String propName = null;
        switch (key) {
            case "bcm_entitymembertree":
                propName = "entity";
                break;
            case "bcm_fymembertree":
                propName = "fyear";
                break;
            case "bcm_periodmembertree":
                propName = "period";
                break;
            case "bcm_scenemembertree":
                propName = "scene";
                break;
            case "bcm_currencymembertree":
                propName = "currency";
                break;
            case "bcm_eb_versionmembertree":
                propName = "version";
                break;
            default:break;
        }
        return propName;
    }

    protected Map<String, Long> commonFilterMap() {
        String filterDimensinInfo = getCommonFilterDimensionInfo();
        Map<String, Long> filterMap = new HashMap<>(3);
        String currencyNumber = "";
        if (StringUtils.isNotEmpty(filterDimensinInfo)) {
            JSONObject dims = JSONObject.parseObject(filterDimensinInfo);
            for (Map.Entry<String, Object> entry : dims.entrySet()) {
                String entityNum = entry.getKey();
                JSONObject item = (JSONObject)entry.getValue();
                filterMap.put(entityNum,item.getLong("id"));
                if("bcm_currencymembertree".equals(entityNum)) {
                    currencyNumber = item.getString("number" );
                }
            }
        }
        // A DC currency filter is swapped for the org's currency id; if no currency object comes
        // back, the DC member id stays in the map.
        if(CurrencyEnum.DC.getNumber().equals(currencyNumber)) { //账户币别:按当前页签组织的币别替换币别维度筛选
            Long orgId = filterMap.get("bcm_entitymembertree");
            // Holder, because the lambda below cannot assign orgId directly.
            Recorder<Object> r = new Recorder(null);
            handleEntityFilter(filterMap).ifPresent(f -> r.setRecord(f.getValue()));
            // The selected tab's entity wins over the common entity filter.
            orgId = r.getRecord() == null ? orgId: (Long) r.getRecord();
            DynamicObject currencyDynaObj = getCurrencyDynaObjByOrgId(orgId, filterMap.get("bcm_fymembertree"), filterMap.get("bcm_periodmembertree"));
            if(currencyDynaObj != null) {
                filterMap.put("bcm_currencymembertree",currencyDynaObj.getLong("id"));
            }
        }
        return filterMap;
    }

    @Override
    protected DynamicObject getCurrencyDynaObjByOrgId(long orgId, Long yearId, Long periodId) {
        return OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId);
    }

    @Override
    public void increaseReportTab(AbstractReportPostman postman ) {
        //构造新的页签信息
        Map<Object, DynamicObject> names = collectSortNameByIds(postman);
        // Holds at most one key: the first tab that was really added, which is the one to
        // activate.
        List<String> newTabSelKey = new ArrayList<>(1);
        postman.getPairs().forEach(e -> {
            ReportTabInfo tabInfo = new ReportTabInfo(postman.getTabKey(e),
                    names.get(postman.querySortPrimaryPK(e)).getString("name"), e.p2, postman.getTemplatePK(e), getLoadReportModelType());
            // When tabs are not split by entity, the entity is pinned per tab: for
            // bcm_chksettingrpt from the "org" custom param (no filter if absent), otherwise from
            // the record the tab is sorted by.
            if(!  postman.isSortByEntity()) {
                if ("bcm_chksettingrpt".equals(getView().getFormShowParameter().getFormId())) {
                    if (getFormCustomParam("org") != null) {
                        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(getFormCustomParam("org").toString()), "bcm_entitymembertree", "id,name,number,isleaf");
                        tabInfo.putFilter("bcm_entitymembertree",convertDyna2Map(org));
                    }
                } else {
                    tabInfo.putFilter("bcm_entitymembertree",convertDyna2Map(names.get(postman.querySortPrimaryPK(e))));
                }
            }
            // A false result means the tab was not added, so it is never chosen for activation.
            boolean hasAdd = getReportTabInfoManager().addReportTabInfo4List(tabInfo);
            if(hasAdd && newTabSelKey.isEmpty()) {
                newTabSelKey.add(tabInfo.getTabKey());
            }
        });
        //保存页签信息到缓存
        cacherReportTabManager();
        //页面开始构造页签
        if(!newTabSelKey.isEmpty()) {
            //切换至第一个新增的页签
            contructReportTab();
            Tab reporttab = this.getControl("reporttab");
            reporttab.activeTab(newTabSelKey.get(0));
        }
        //没有新增页签时,激活第一个页签
        if(!isReportStyleShow() && newTabSelKey.isEmpty()) {
            Tab reporttab = this.getControl("reporttab");
            reporttab.activeTab(postman.getTabKey(postman.getPairs().get(0)));
        }
        // With one tab, selection and the tab model are set and cached by hand.
        if(getReportTabInfoManager().getTabCount() == 1) { //单个页签情况下,手动设置选中并缓存
            getReportTabInfoManager().getFirstReportTabInfo().setSelected(true);
            cacheCurrentTabModel();
            cacherReportTabManager();
        }
        forcePushCache();
    }

    @Override
    public void activeReportTab(String tab) {
        ReportTabManager reportTabManager = getReportTabInfoManager();
        List<ReportTabInfo> tabsInfo = reportTabManager.getTabs();
        for (ReportTabInfo tabInfo : tabsInfo) {
            // Matched by display name; the first match is activated and an unknown name does
            // nothing.
            if (tab.equals(tabInfo.getTabName())) {
                Tab reportTab = this.getControl("reporttab");
                reportTab.activeTab(tabInfo.getTabKey());
                break;
            }
        }
    }

    protected ReportModelTypeEnum getLoadReportModelType() {
        return ReportModelTypeEnum.REPORT;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        if (needAutoSave()) {
            // The first close is cancelled and flagged, so a second close goes through; when the
            // report is read-only the close is still cancelled once, but no dialog is shown.
            if (!isTrueFlagInCache("isClosePageConfirm") && isHasPerm()) {
                e.setCancel(true);
                cacheTrueOrFalseFlag("isClosePageConfirm", true);
                if (!isReadOnlyByOrgVersioning() && !isOnlyRead()) {
                    showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "AbstractMultiReportPlugin_82", "fi-bcm-formplugin", new Object[0]), "change_confirm");
                }
            }
        } else {
            // No save needed: hand modified list records back to the list page at most once per
            // page.
            String listPageID = (String) this.getFormCustomParam("listPageID");
            String hasRefreshList = this.getPageCache().get("hasRefreshList");
            boolean needRefressList = false;
            // True only when refresh_list is flagged and no refresh has been sent yet.
            if ((!StringUtils.isNotEmpty(hasRefreshList) || !Boolean.parseBoolean(hasRefreshList)) && isTrueFlagInCache("refresh_list")) {
                needRefressList = true;
            }
            // Point the parent at the list page so returnDataToParent reaches it.
            this.getView().getFormShowParameter().setParentPageId(listPageID);
            if (needRefressList) {
                Map<Long, Map<String, Object>> refressRecords = new HashMap(16);
                getReportTabInfoManager().iterator().forEachRemaining((tab) -> {
                    if (tab.isModifiedReportListRecord()) {
                        refressRecords.put((Long)tab.getListRecordInfo().get("id"), tab.getListRecordInfo());
                    }

                });
                if (refressRecords.size() > 0) {
                    this.getView().returnDataToParent(refressRecords);
                }
            }

            // Marks the refresh as done even when nothing was returned, so later closes skip it.
            this.getPageCache().put("hasRefreshList", Boolean.TRUE.toString());
        }

    }

    /**
     * 报表已修改且仍可编辑时需要自动保存
     */
    private boolean needAutoSave() {
        boolean isModified = isModified();
        if (!isModified) {
            return false;
        } else {
            // Auto-save only for an editable, not submitted, not committed or completed report
            // whose template is not MSN.
            return !isView() && checkCSTECanEdit() && !checkECSubmitStatus() && !isCommitOrComplete() && this.getTemplateModel().getTemplateType().intValue() != TemplateTypeEnum.MSN.getType();
        }
    }

    private boolean checkCSTECanEdit() {
        if (isCSTE()) {
            Map<String, Pair<Long, String>> pageViewMemberMap = getPageViewMember();
            // All five dimensions are needed to find the matching report; if any is missing,
            // editing is allowed.
            if (pageViewMemberMap.containsKey(DimTypesEnum.SCENARIO.getNumber()) && pageViewMemberMap.containsKey(DimTypesEnum.YEAR.getNumber()) && pageViewMemberMap.containsKey(DimTypesEnum.PERIOD.getNumber()) && pageViewMemberMap.containsKey(DimTypesEnum.ENTITY.getNumber()) && pageViewMemberMap.containsKey(DimTypesEnum.CURRENCY.getNumber())) {
                QFilter model = new QFilter("model", "=", getModelId());
                QFilter org = new QFilter("entity", "=", (pageViewMemberMap.get(DimTypesEnum.ENTITY.getNumber())).p1);
                QFilter scenario = new QFilter("scene", "=", (pageViewMemberMap.get(DimTypesEnum.SCENARIO.getNumber())).p1);
                QFilter year = new QFilter("fyear", "=", (pageViewMemberMap.get(DimTypesEnum.YEAR.getNumber())).p1);
                QFilter period = new QFilter("period", "=", (pageViewMemberMap.get(DimTypesEnum.PERIOD.getNumber())).p1);
                QFilter currency = new QFilter("currency", "=", (pageViewMemberMap.get(DimTypesEnum.CURRENCY.getNumber())).p1);
                QFilter temfilter = new QFilter("template", "=", getTemplateModel().getId());
                // Looks for the non-CSTE report with the same model, template and dimensions; a
                // committed one blocks editing, and none found allows it.
                QFilter type = new QFilter("reporttype", "!=", ReportType.CSTE.index);
                DynamicObject dot = QueryServiceHelper.queryOne("bcm_reportentity", "reportstatus", new QFilter[]{org, scenario, year
                        , period, currency, model, temfilter, type});
                return dot == null || !dot.getString("reportstatus").equals(ReportStatusEnum.COMMIT.status());
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    private boolean isCommitOrComplete() {
        return new ReportStyleHandle(this).isCommitOrCompleteForReport();
    }

    protected boolean isModified () {
        // Counts as modified only with the tab visible, the modify flag set and an entity present.
        return isTrueFlagInCache("ISVISIBLE_RPT_TAB") && isTrueFlagInCache("is_modify") && !noEntity();
    }

    protected void setModified (boolean isModified) {
        cacheTrueOrFalseFlag("is_modify", isModified);
    }

    private  void intWeaveInfo() {
        // Cleared first so unit data from an earlier pass does not stay when no currency cell is
        // found.
        getPageCache().remove("positionOfUnit");
        getPageCache().remove("CurrencyUnitInfo");
        Sheet sheet = this.getEffectiveSheet();
        Map<DimTypesEnum, Object> namemap = getCurrentReportCommonParam("name");
        sheet.iteratorCells(cell -> {
            if (cell == null) {
                return;
            }
            String formlua = cell.getFormula();
            if (formlua != null && !"".equals(formlua) && !"null".equals(formlua)) {
                String cellvalue = null;
                if (formlua.startsWith(WeaveInfoEnum.UNIT.getFormlua())) {
                    // Drops the first 5 characters and the last one; a 12-character formula leaves
                    // 6 characters of text.
                    String ss = formlua.substring(5, formlua.length() - 1);
                    cellvalue = ss +" "+ namemap.get(DimTypesEnum.ENTITY);

                } else if (formlua.startsWith(WeaveInfoEnum.DATE.getFormlua())) {
                    String ss = formlua.substring(5, formlua.length() - 1);
                    cellvalue = ss +" "+ namemap.get(DimTypesEnum.YEAR)+ namemap.get(DimTypesEnum.PERIOD);

                } else if (formlua.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
                    // Currency formulas drop 9 leading characters instead of 5, plus the last one.
                    String ss = formlua.substring(9, formlua.length() - 1);
                    String curname = namemap.get(DimTypesEnum.CURRENCY).toString();
                    // The default currency name is replaced by the entity's currency name for the
                    // current year and period, if one is found.
                    if (ResManager.loadKDString("默认币", "AbstractMultiReportPlugin_145", "fi-bcm-formplugin", new Object[0]).equals(curname)) {
                        Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
                        DynamicObject cur = getCurrencyDynaObjByOrgId(Long.parseLong(ids.get(DimTypesEnum.ENTITY).toString()), Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()), Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
                        if (cur != null) {
                            curname = cur.getString("name");
                        }
                    }

                    // The RMB name is shown as the yuan unit.
                    if (ResManager.loadKDString("人民币", "AbstractMultiReportPlugin_146", "fi-bcm-formplugin", new Object[0]).equals(curname)) {
                        curname = ResManager.loadKDString("元", "AbstractMultiReportPlugin_147", "fi-bcm-formplugin", new Object[0]);
                    }

                    cellvalue = ss +" "+ curname;
                    // Stored as "col:row"; the unit info joins text and currency name with
                    // "UNIT-INFO".
                    getPageCache().put("positionOfUnit", cell.getCol() + ":" + cell.getRow());
                    getPageCache().put("CurrencyUnitInfo", ss + "UNIT-INFO" + curname);
                }

                // Only changed cells are written and marked, so unchanged cells are not flagged.
                if (cellvalue != null && !cellvalue.equals(cell.getValue())) {
                    cell.setChangeVal(true);
                    cell.setValue(cellvalue);
                }

            }
        });
    }
    
    private Set<String> getAllMemberNumbers(String ctrlKey, String entityNumber) {
        Set<Long> allMemberIds = getAllMemberByRange(ctrlKey);
        Set<String> allMemberNumbers = Sets.newHashSet();
        allMemberIds.stream().forEach(memberId -> {
            // Ids become numbers; duplicate numbers collapse in the set.
            IDNumberTreeNode member = MemberReader.findMemberById(getModelId(), entityNumber, memberId);
            allMemberNumbers.add(member.getNumber());
        });

        return allMemberNumbers;
    }

}
