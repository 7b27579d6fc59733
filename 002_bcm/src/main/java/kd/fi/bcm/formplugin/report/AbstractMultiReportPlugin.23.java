package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.data.verify.VerifyResult;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportRecordHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.style.adjust.FloatDataProvider;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.datacollect.OrgDCContext;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;

/**
 * Report plugin for multi-tab reports. Its main job is the whole-table clear in callBackAllClean,
 * which also reloads the sheet.
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab , BeforeF7SelectListener {
	/**
	 * 整表清空进行中的状态
	 */
	private boolean inAllClean;

	/**
	 * Stays 0 in the shown code. The isSupportNewMytemplate lookups in loadSpread read this field,
	 * not getModelId().
	 */
	private long modelId = 0L;
	/**
     * 清空
     */
    protected void callBackAllClean()   {

        String orgNumber = (String) getCurrentReportCommonParam("number").get(DimTypesEnum.ENTITY);
        String orgName = (String) getCurrentReportCommonParam("name").get(DimTypesEnum.ENTITY);
        String yearName = null;
        String periodName = null;
        String templateNumber = (String) getTemplateModel().get("number");
        String templateName = (String) getTemplateModel().get("name");

        //名称为多语言时按当前语言取值
        try {
          // A name can be a plain String or a multi-language map. The cast throws for a map, and
          // the catch picks the zh_CN or zh_TW entry for those UI languages and en_US for any
          // other.
          yearName = (String) getCurrentReportCommonParam("name").get(DimTypesEnum.YEAR);
        } catch (Throwable e) {
            Map yearMap = (Map)getCurrentReportCommonParam("name").get(DimTypesEnum.YEAR);
            yearName = Lang.get().equals(Lang.zh_CN)?yearMap.get("zh_CN").toString():Lang.get().equals(Lang.zh_TW)?yearMap.get("zh_TW").toString():yearMap.get("en_US").toString();
        }
        try { periodName = (String) getCurrentReportCommonParam("name").get(DimTypesEnum.PERIOD); } catch (Throwable e) {
            Map periodMap = (Map)getCurrentReportCommonParam("name").get(DimTypesEnum.PERIOD);
            periodName = Lang.get().equals(Lang.zh_CN)?periodMap.get("zh_CN").toString():Lang.get().equals(Lang.zh_TW)?periodMap.get("zh_TW").toString():periodMap.get("en_US").toString();
        }

        // Float areas are cleared only when the page cache has no "isTop" entry. Otherwise only
        // the fixed cells, report record and extension data below are cleared.
        if (getPageCache().get("isTop")== null) {
        // Query once for the whole view. Each base point then takes its own rows from this map by
        // its original dynamic range.
        Map<String, MDResultSet> setmap = FloatDataProvider.queryMDResultSetMapByPageAndView(getSpreadModel(), getModelId(),
                FloatLogicImpl.isDirectHoriz(getPageCache()), getOrgRelaMembSupplier(), getPeriodRelaMembSupplier());

        // Position infos and base points are walked in FloatLogicImpl's sorted order for the sheet
        // direction, so saves run in a stable order.
        for (PositionInfo ps : FloatLogicImpl.sortPositionInfo(getSpreadModel().getAreaManager().getPostionInfoSet(),
                FloatLogicImpl.isDirectHoriz(getPageCache()))) {

            if (ps.getBasePoints() == null || ps.getBasePoints().isEmpty()) {
                continue;
            }

            for (BasePointInfo basePoint : FloatLogicImpl.sortBasePoint(ps.getBasePoints())) {

                if (basePoint.getTopSettingOrder().isEmpty())
                    continue;

                // Only top settings with a "top" value above 0 count. A non-numeric "top" throws
                // NumberFormatException out of the clear.
                List<Map<String, Object>> topSettingOrder = basePoint.getTopSettingOrder().stream()
                        .filter(t -> t.containsKey("top") && Integer.parseInt(t.get("top").toString()) > 0)
                        .collect(Collectors.toList());

                if (topSettingOrder.isEmpty())
                    continue;
                List<Row> rows = FloatDataProvider.getResultRowByArea(setmap, basePoint.getOriginalDynaRange());
                Map<Integer, List<IDimMember>> fixedDimensions = basePoint.getFixMemberPosition();
                List<String> floatnumbers = new ArrayList<>(10);
                for (BasePointInnerLineInfo info : basePoint.getBasePointInnerLineInfo()) {
                    floatnumbers.add(info.getDimension().getNumber());
                }
                // One transaction per base point. On failure it is marked for rollback and
                // rethrown with org, year, period and template in the message, so later base
                // points are not processed.
                try (TXHandle tx = TX.required()) {
                    try {
                        VerifyResult vr = MDDataHandleService.saveDimensionData(getSpreadModel(), rows,
                                floatnumbers, fixedDimensions, getModelNumber(), getOrgRelaMembSupplier());
                        if (vr != null && !vr.isEmpty()) {
                            getView().showErrorNotification(vr.toString());
                        }

                    } catch (Throwable e) {
                        tx.markRollback();
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s %6$s,清除失败！%7$s", "AbstractMultiReportPlugin_122", "fi-bcm-formplugin", new Object[0]),
                                orgNumber, orgName, yearName, periodName, templateNumber, templateName, e));
                    }
                }
            }
        }
        }


        // Empty every data cell that has no "p" or "r" user object. Cells that carry either one
        // keep their value.
        getEffectiveSheet().iteratorCells(cell -> {
            if (cell.isMdDataDomain()
                    && cell.getUserObject("p") == null
                    && cell.getUserObject("r") == null) {
                cell.setValue(null);
            }
        });

        // Deleting the report record, clearing extension data and saving the emptied cells share
        // one transaction. Any failure rolls all three back and aborts the clear.
        try (TXHandle tx = TX.required()) {
            try {
                DynamicObject report = queryReportRecord(commonFilterMap(),"id");
                if (report != null) {
                    // Subclass hook, called before the record is deleted.
                    beforeDelReport(report);
                    String msg = ReportRecordHelper.delReportRecord(report.getLong("id"));
                    //记录清除日志
                    writeLog(ResManager.loadKDString("删除", "AbstractMultiReportPlugin_121", "fi-bcm-formplugin", new Object[0]), msg);
                }

                ExtDataHandleService service = new ExtDataHandleService();
                service.clearExtData(getSpreadModel(), MemberReader.findModelSNumberById(getModelId()), getOrgRelaMembSupplier());
                // A disabled extension data model only produces a tip. The clear itself goes on.
                if (!service.getMessage().isEmpty()) {
                    String logs = String.format(ResManager.loadKDString("%1$s拓展数据区域所引用的%2$s拓展数据模型已被禁用，不能进行数据修改操作。",
                            "AbstractMultiReportPlugin_823", "fi-bcm-formplugin", new Object[0]),
                            String.join("、", service.getMessage().keySet()), String.join("、", service.getMessage().values()));
                    getView().showTipNotification(logs);
                }

                // Extension areas that can only be cleared on a lower single company are listed in
                // a tip, not treated as an error.
                if (!service.getMergeMessage().isEmpty()) {
                    String logs = String.format(ResManager.loadKDString("%s拓展数据区域的数据只能在下级单体公司上清除。",
                            "AbstractMultiReportPlugin_824", "fi-bcm-formplugin", new Object[0]),
                            String.join("、", service.getMergeMessage()));
                    getView().showTipNotification(logs);
                }

                VerifyResult vr = MDDataHandleService.save(getSpreadModel(), getModelNumber(), getOrgRelaMembSupplier(), getOrgTranECSupplier());
                if (vr != null && !vr.isEmpty()) {
                    getView().showErrorNotification(vr.toString());
                }
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(String.format(
                        ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s %6$s,清除失败！%7$s", "AbstractMultiReportPlugin_122", "fi-bcm-formplugin", new Object[0]),
                        orgNumber, orgName, yearName, periodName, templateNumber, templateName, e));
            }
        }

        // inAllClean stays true while the business rules run and the sheet reloads. It is reset
        // only after those steps.
        inAllClean = true;
        boolean isRemoveDif = false;
        if (!isView()) {
            String process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
            // Exchange differences are removed only outside view mode, and only when the filter's
            // process member is IRpt or CS.
            if (StringUtils.isNotEmpty(process) && ("IRpt".equals(process) || "CS".equals(process)))
                isRemoveDif = true;
        }
        if (isRemoveDif) {
            // 清除汇兑差额
            saveCvtData2Null();
        }

        //业务规则的执行
        execBizRuleWhenAllClean(isRemoveDif);
        //统计行规则
        execAggRule2ATTotal();

        // The page view filter must be saved before loadSpread rebuilds the sheet, so the user's
        // view is kept.
        rememberPageViewDimFilter();
        loadSpread();
        setRefreshListFlag();
        // The report record was deleted, so the tab's list id and modifier go back to 0 and its
        // modify time to null.
        getCurrentReportTabInfo().setReportListModifier(0L);
        getCurrentReportTabInfo().setReportListModifytime(null);
        getCurrentReportTabInfo().setReportListId(0L);
        cacherReportTabManager();

        inAllClean = false;
        getView().showSuccessNotification(ResManager.loadKDString("清除成功！", "AbstractMultiReportPlugin_123", "fi-bcm-formplugin", new Object[0]));
        writeLog(ResManager.loadKDString("整表清除", "AbstractMultiReportPlugin_124", "fi-bcm-formplugin", new Object[0])
                , String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s %6$s,整表清除成功", "AbstractMultiReportPlugin_125", "fi-bcm-formplugin", new Object[0]),
                orgNumber, orgName, yearName, periodName, templateNumber, templateName));
    }

    protected void beforeDelReport(DynamicObject report){

    }

    protected void execAggRule2ATTotal() {
        //do nothing
    }

    protected void saveCvtData2Null() {
    }

    /**
     * isClear true: empty every cached clear cell at its stored delrow/delcol position and push
     * the blanks to the client. isClear false: drop the clear cache and send the cells' own values
     * back to the client.
     */
    private void dealClearFloatMem(boolean isClear) {
       FloatLogicImpl.getClearData(getPageCache());
       List<Cell>cells = FloatLogicImpl.getClearCell(getPageCache());
       if(isClear) {

         List<Map<String, Object>> cellValues = new ArrayList<>();

           cells.forEach(c->{
               // Move the cached cell to its stored delete position before the sheet lookup.
               // Otherwise the wrong cell would be emptied.
               c.setRowAndCol(Integer.parseInt(c.getUserObject("delrow").toString()),Integer.parseInt(c.getUserObject("delcol").toString()) );
               Cell cell = getEffectiveSheet().getCell(c.getRow(),c.getCol());
               cell.setValue(null);
               BasePointInfo baseinfo = TemplateFloatUtil
                       .getBasePointInfoByRowAndCol(spread, cell.getRow(), cell.getCol());
               PositionInfo ps = TemplateFloatUtil
                       .getPositionInfobyMemberCell(spread, cell.getRow(), cell.getCol());

               // The cells to blank on the client depend on the area's direction, so baseinfo and
               // ps must both resolve for this cell.
               cellValues.addAll(collectNeedToClearCell(baseinfo.isDirectHoriz(), ps, c.getRow(),c.getCol()));
               cell.clearMembersOfUserObject();
               TemplateFloatUtil
               .setMsgBack2Cell(getModelId(), getSpreadModel(), cell.getRow(), cell.getCol());
           });
           SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report",
                   Lists.newArrayList(cellValues));

           cacheSpreadModel();
       }else {
           FloatLogicImpl.removeClearDatacache(getPageCache());
          List<Map<String, Object>> cellValues = new ArrayList<>();
          cells.forEach(c->{
              cellValues.add(packedUpdateCellMap(Integer.parseInt(c.getUserObject("delrow").toString()), Integer.parseInt(c.getUserObject("delcol").toString()), c.getValue()));
          });
          invokeSpreadUpdateValueMethod(cellValues);
       }
    }

    /**
     * Returns true when a data collection record for the same model, scenario, year, period, base
     * org and template is executing or ready.
     */
    private boolean checkIsExcute() {

        Long templateId = getTemplateId();
        Long orgId = getCurrentOrgInfo().p1;
        String modelnumber = getModelNumber();
        Long modelId = getModelId();
        Map<String, String> mapViewPoint = getMapViewPoint();
        boolean hasdim = getTemplateModel().isSaveByDim();
        SpreadManager sm = getSpreadModel();
        QFBuilder qfBuilder = new QFBuilder();
        OrgDCContext _ctx = creatOrgDCContext(templateId,orgId,modelnumber,modelId,mapViewPoint,hasdim,sm);
        qfBuilder.add("model", "=", _ctx.getModelId());
        qfBuilder.add("scenario", "=", _ctx.getScenarioId());
        qfBuilder.add("fy", "=", _ctx.getFyId());
        qfBuilder.add("period", "=", _ctx.getPeriodId());
        // The base entity member id is matched, not the current org id.
        qfBuilder.add("org", "=", _ctx.getBaseOrgId());
        qfBuilder.add("template.id", "=", getTemplateId());
        qfBuilder.add("collectstatus", "in", Arrays.asList(DataCollectRecordEnum.EXCUTING.index, DataCollectRecordEnum.READY.index));
        Boolean isExist = QueryServiceHelper.exists("bcm_datacollect", qfBuilder.toArray());
        return isExist;
    }

    /**
     * Scenario, year and period are looked up from the view point by number. Each must resolve, or
     * the getId call on it fails.
     */
    private OrgDCContext creatOrgDCContext(Long templateId, Long orgId, String modelnumber, Long modelId,
                                           Map<String, String> mapViewPoint, boolean hasdim, SpreadManager sm) {
        IDNumberTreeNode scenario = MemberReader.findScenaMemberByNum(modelnumber,
                mapViewPoint.get(DimTypesEnum.SCENARIO.getNumber()));
        IDNumberTreeNode fy = MemberReader.findFyMemberByNum(modelnumber, mapViewPoint.get(DimTypesEnum.YEAR.getNumber()));
        IDNumberTreeNode period = MemberReader.findPeriodMemberByNum(modelnumber,
                mapViewPoint.get(DimTypesEnum.PERIOD.getNumber()));
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelnumber, orgId);

        OrgDCContext _ctx = new OrgDCContext(SimpleItem.newOne(modelId, modelnumber),
                SimpleItem.newOne(scenario.getId(), scenario.getNumber()),
                SimpleItem.newOne(fy.getId(), fy.getNumber()), SimpleItem.newOne(period.getId(), period.getNumber()),
                SimpleItem.newOne(org.getId(), org.getNumber()));
        _ctx.setBaseOrgId(TreeStructureServiceHelper.getEntityBaseMemberId(orgId));
        _ctx.setHasDim(hasdim);
        _ctx.setSpreadManager(sm);
        Map<Long, Map<String, String>> comMemMaps = new HashMap<>(16);
        comMemMaps.put(templateId, mapViewPoint);
        _ctx.setComMemMaps(comMemMaps);
        // The context covers only this one template and its view point.
        _ctx.setAllExcuteTempIds(Collections.singletonList(templateId));
        return _ctx;
    }
    /**
     * 加载spread
     */
    private void loadSpread() {
        // Order of sources: an org-specific template first. Otherwise, for save-by-dim templates,
        // a rebuild from collected formulas. The main template is the fallback for any part still
        // unset.
        template = getCurrentTabModel().getTemplateModel();
        spread = null;
        String json = null;
        List<Cell> cells = new ArrayList<>(16);
        //是否按组织分模板
        DynamicObject orgTmp = MyTemplateUtil.getOwnOrgTemplate(template, getCurrentOrgInfo().p1);
        if (orgTmp != null) {
            //判断数据是否为空
            if (StringUtils.isEmpty( orgTmp.getString("data"))) {
                //为空取主模板数据进去，走执行公式的逻辑
                SpreadManager sm = JsonSerializerUtil.toSpreadManager(template.getRptData());
                cells = SpecialCalLogic.replaceFormulaFromCell(sm,  template.getModelId(), template.getId(), getCurrentOrgInfo().p1,true);
                json = TempFormulaUtil.dealSpreadJson(cells, sm.getBook().getSheet(0).getSheetName(), template.getRptSpreadJson());
                spread = sm;
            } else {
                //不为空直接取个性化模板数据
                json = orgTmp.getString("spreadjson");
                spread = JsonSerializerUtil.toSpreadManager(orgTmp.getString("data"));
            }
            // Runs for both org-template branches, after spread is set.
            json=TempFormulaUtil.removeAccFormula(spread, json);
        } else {
            if (template.isSaveByDim()) {
                SpreadManager sm = JsonSerializerUtil.toSpreadManager(template.getRptData());
                if (ConfigServiceHelper.getBoolParam(modelId, "isSupportNewMytemplate")) {
                    //处理公式
                    cells = SpecialCalLogic.replaceFormulaFromCell(sm, template.getModelId(), template.getId(), getCurrentOrgInfo().p1, true);
                    json = TempFormulaUtil.dealSpreadJson(cells, sm.getBook().getSheet(0).getSheetName(), template.getRptSpreadJson());
                }
                // 收集模板公式，有则据此重建表样
                Table table = TempFormulaUtil.collectFormulas(template, sm, getCurrentOrgInfo().p1);
                // With no collected formulas, spread stays null and the fallback below loads the
                // main template data.
                if (table != null) {
                    Map<String, String> managerAndSpreadJson = TempFormulaUtil.dealSpreadManagerAndSpreadJson(table, sm, template.getRptSpreadJson());
                    json = managerAndSpreadJson.get("spreadjson");
                    spread = JsonSerializerUtil.toSpreadManager(managerAndSpreadJson.get("data"));
                }
            }
        }
        if (spread == null) {
            spread = JsonSerializerUtil.toSpreadManager(template.getRptData());
            if (ConfigServiceHelper.getBoolParam(modelId, "isSupportNewMytemplate"))
                //处理公式
                cells = SpecialCalLogic.replaceFormulaFromCell(spread,  template.getModelId(), template.getId(), getCurrentOrgInfo().p1,true);
        }
        // An empty json falls back to the main template's spread json. When the config flag is
        // set, the formula cells collected above are applied to it.
        if (StringUtils.isEmpty(json)) {
            json = template.getRptSpreadJson();
            if (ConfigServiceHelper.getBoolParam(modelId, "isSupportNewMytemplate"))
                json = TempFormulaUtil.dealSpreadJson(cells, spread.getBook().getSheet(0).getSheetName(), json);
        }
        initSpreadFilter(spread);
        cacheSpreadModel(spread);   //公式替换后再缓存
        cacheTemplateModel(template);
        getCurrentTabModel().setSpreadJson(json, spread);
        cacheCurrentTabModel();
        // loadReport runs last, after the spread, template and tab model are cached.
        loadReport();
    }

    /**
     * 更新数据
     */
    protected void actionRefresh() {
        // Refresh the server-side report first, then push its values to the client.
        refreshReport();
        updateClientSpreadValues();
    }
    /**
     * 清除后，保存报表表样
     *
     * @param spreadJson 表样json
     */
    public void actionSaveAfterClear(String spreadJson) {
        try {
            //此刻清除了拓展数据，设置单元格的数据为未更新状态，保证保存报表数据的时候将清除的数据给清除
            updateCellValIsNotChangedState();
            // Null second argument; the cleared spread json is the only data passed.
            this.saveReportRecord(spreadJson, null);
            getCurrentTabModel().setSpreadJson(spreadJson, getSpreadModel());
            cacheCurrentTabModel();
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("清除后表样保存失败！%s", "AbstractMultiReportPlugin_126", "fi-bcm-formplugin", new Object[0]), e));
        }
        getView().showSuccessNotification(ResManager.loadKDString("清除成功", "AbstractMultiReportPlugin_127", "fi-bcm-formplugin", new Object[0]));
    }

}
