package kd.fi.bcm.business.invest.sheet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.invest.elimination.AbstractInvElimGenerateService;
import kd.fi.bcm.business.invest.elimination.model.InvElimTemplateModel;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestSpreadFormulaHandler;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.invest.SheetStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 投资协同生成投资抵消
 */
public class InvElimPaperGenerateService extends AbstractInvElimGenerateService {
    public static final String NUMBER = "number";
    /**
     * Filled by fliterOldPaperAndEntry and null before it runs.
     */
    Set<Long> delSheetPks;
    Set<Long> delEntryPks;
    /**
     * Filled by fliterTemplate. buildPaper iterates it, so it must be set first.
     */
    List<DynamicObject> needCreateTemps;

    public InvElimPaperGenerateService(Long modelId, Long scenarioId, Long fyId, Long periodId, Long unitId) {
        super(modelId, scenarioId, fyId, periodId, unitId);
    }

    public InvElimPaperGenerateService(Long modelId, Long scenarioId, Long fyId, Long periodId, Long unitId, Long cslId) {
        super(modelId, scenarioId, fyId, periodId, unitId, cslId);
    }


    /**
     * Builds the service without a consolidation scheme id and runs the whole generation.
     */
    public static Pair<Integer, String> generatePaper(Long modelId, Long scenarioId, Long fyId, Long periodId, Long unitId) {
        InvElimPaperGenerateService inv = new InvElimPaperGenerateService(modelId, scenarioId, fyId, periodId, unitId);
        return inv.generatePaper();
    }

    /**
     * Returns (-1, null) when the catalog is missing, otherwise the number of sheets saved.
     */
    public Pair<Integer, String> generatePaper() {

        // 校验投资抵消底稿模板目录
        QFilter qFilter = new QFilter("model", QCP.equals, ctx.getModelId());
        QFilter catalogFilter = new QFilter(NUMBER, QCP.equals, TemplateCatalogEnum.INVELIM.getNumber());
        DynamicObject tempCatalog = QueryServiceHelper.queryOne("bcm_papertemplatecatalog", "id", new QFilter[]{qFilter, catalogFilter});
        // Returns before any deletion, so existing sheets stay untouched.
        if (null == tempCatalog) return Pair.onePair(-1, null);

        // 获取底稿模板。额外字段：templatecatalog
        DynamicObjectCollection data = InvTemplateDistributionService.queryTemplateByEntityId(ctx.getModelId(),
                ctx.getOrgUnitId(), ctx.getFyId(), ctx.getPeriodId(), ctx.getScenarioId());

        // The order is fixed: template selection and collection of old ids both happen before
        // deletion, and deletion happens before any new sheet is built.
        fliterTemplate(data);
        fliterOldPaperAndEntry();
        deletePaperAndEntry(delEntryPks, delSheetPks);

        Pair<Integer, String> pair = buildPaper();

        return pair;
    }

    private Pair<Integer, String> buildPaper() {

        // The org member record supplies the currency and number that the formula calculation
        // context needs.
        IDNumberTreeNode org = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(ctx.getModelId()), ctx.getOrgUnitId());
        DynamicObject orgDy = BusinessDataServiceHelper.loadSingleFromCache(org.getId(), "bcm_entitymembertree");
        ICalContext icctx = new CalContext(ctx.getModelNum(), ctx.getOrgUnitNumber(), ctx.getFyNum(), ctx.getPeriodNum(),
                ctx.getScenariodNum(), orgDy.getString("currency.number"));
        icctx.setProperty("orgpnumber", orgDy.getString(NUMBER));
        // The age size comes from the system property bcm.agesize and defaults to 2000. A
        // non-numeric value makes parseInt throw NumberFormatException.
        int acctageSize = (StringUtils.isEmpty(System.getProperty("bcm.agesize")) ? 2000 :
                Integer.parseInt(System.getProperty("bcm.agesize")));
        icctx.setProperty("agesize", acctageSize);

        // 2. 装载底稿数据
        InvestFormulaContext context = new InvestFormulaContext(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(),
                ctx.getPeriodId());
        context.setCslschemeId(getCslSchemeId());
        context.setMergeOrgId(ctx.getOrgUnitId());

        // A shared member resolves to its base node, so relations are queried and sheets saved
        // against the base entity id.
        Long orgId = org.isShare() ? org.getBaseTreeNode().getId() : org.getId();
        DynamicObjectCollection relasCollection = getInvRelas(orgId);
        // 按投资关系类型分组投资关系
        Map<String, List<DynamicObject>> relasMap = new HashMap<>(16);
        for (DynamicObject rela : relasCollection) {
            String invrelatype = (String) rela.get("invrelatype");
            if (relasMap.containsKey(invrelatype)) {
                List<DynamicObject> dynamicObjects = relasMap.get(invrelatype);
                dynamicObjects.add(rela);
            } else {
                List<DynamicObject> relaList = new ArrayList<>();
                relaList.add(rela);
                relasMap.put(invrelatype, relaList);
            }
        }

        int countSheet = 0;
        InvestSpreadFormulaHandler formulaHandler = new InvestSpreadFormulaHandler(context);
        // 3. 遍历底稿模板并计算，保存
        for (DynamicObject tmp : needCreateTemps) {
            String invRelaType = (String) tmp.get("invrelationtype");
            List<DynamicObject> relas = relasMap.get(invRelaType);

            // Templates with no relations of their type produce no sheet and are not counted.
            if (relas == null || relas.size() < 1) {
                continue;
            }

            // Each template's JSON is deserialized afresh, so floated rows and calculated values
            // from one template do not carry into the next.
            SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager((String) tmp.get("data"));
            formulaHandler.autoFloatFormula(spreadManager, ctx.getOrgUnitId(), relas, (String) tmp.get("spreadtype"));
            // 计算公式
            formulaHandler.calculateSpreadManagerFormulas(ctx.getOrgUnitId(), spreadManager);
            // 保存底稿
            DynamicObject mulEntryObj = BusinessDataServiceHelper.newDynamicObject("bcm_invlimsheetentity");
            // A template numbered T01 with version 2 gives "T01_V2.0". A version that needs
            // rounding to one decimal makes setScale throw ArithmeticException.
            mulEntryObj.set(NUMBER, tmp.getString(NUMBER) + "_V"
                    + tmp.getBigDecimal("versionnumber").setScale(1));
            mulEntryObj.set("name", tmp.getString("name"));
            mulEntryObj.set("template", tmp.getString("id"));
            mulEntryObj.set("model", ctx.getModelId());
            mulEntryObj.set("scenario", ctx.getScenarioId());
            mulEntryObj.set("year", ctx.getFyId());
            mulEntryObj.set("period", ctx.getPeriodId());
            mulEntryObj.set("entity", orgId);
            mulEntryObj.set("creator", ctx.getUser());
            mulEntryObj.set("createtime", new Date());
            mulEntryObj.set("data", ObjectSerialUtil.toByteSerialized(spreadManager));
            mulEntryObj.set("spreadjson", tmp.getString("spreadjson"));
            mulEntryObj.set("cslscheme", ctx.getCslId());
            mulEntryObj.set("catalog", tmp.getString("templatecatalog"));
            // Marking the sheet AUTO lets the next run delete and regenerate it, whereas a sheet
            // with any other origin blocks regeneration in fliterTemplate.
            mulEntryObj.set("from", SheetStatusEnum.AUTO.status());
            // Each sheet is saved on its own, and the count rises only after its save returns.
            SaveServiceHelper.save(mulEntryObj.getDynamicObjectType(), new Object[]{mulEntryObj});
            countSheet++;

        }
        return Pair.onePair(countSheet, null);
    }

    /**
     * Returns the non-deleted investment relations of the org in the current model, scenario, year
     * and period, with holder and investee ids, numbers and names.
     */
    private DynamicObjectCollection getInvRelas(Long orgUnitId) {
        // 获取股权关系类型
        QFBuilder qf = new QFBuilder();
        qf.add("model", QCP.equals, ctx.getModelId());
        qf.add("scenario", QCP.equals, ctx.getScenarioId());
        qf.add("year", QCP.equals, ctx.getFyId());
        qf.add("period", QCP.equals, ctx.getPeriodId());
        qf.add("isdelete", QCP.equals, "0");
        qf.add("orgunit", QCP.equals, orgUnitId);
        DynamicObjectCollection relas = QueryServiceHelper.query("bcm_invrelation",
                "invrelatype,shareholder.id,investeecompany.id,shareholder.number,investeecompany.number,investeecompany" +
                        ".longnumber" +
                        ",shareholder.name,investeecompany.name", qf.toArray());
        return relas;

    }


    /**
     * Keeps enabled templates, but looks up existing sheets for every returned template id. A
     * template is skipped when its existing sheet did not come from AUTO. For example, enabled T1
     * with a manual sheet is skipped, while enabled T2 with an AUTO sheet or with no sheet is
     * regenerated.
     */
    private void fliterTemplate(DynamicObjectCollection data) {
        List<DynamicObject> usedTemplates = new ArrayList<>(16);
        needCreateTemps = new ArrayList<>(16);
        Map<Long, DynamicObject> sheets = new HashMap<>(16);

        List temppks = new ArrayList<>();
        data.stream().forEach(template1 -> {
            if (template1.getString("status").equals(InvSheetTemplateConstant.BillStatusEnum.ENABLE.getCode())) {
                usedTemplates.add(template1);
            }
            temppks.add(template1.getLong("id"));
        });

        QFilter sheetFilter = new QFilter("template", QCP.in, temppks);
        // Sheets are matched on the base member id of the org, the same id that buildPaper saves.
        sheetFilter.and(new QFilter("entity", QCP.equals, TreeStructureServiceHelper.getEntityBaseMemberId(ctx.getOrgUnitId())));
        sheetFilter.and(new QFilter("model", QCP.equals, ctx.getModelId()));
        sheetFilter.and(new QFilter("scenario", QCP.equals, ctx.getScenarioId()));
        sheetFilter.and(new QFilter("year", QCP.equals, ctx.getFyId()));
        sheetFilter.and(new QFilter("period", QCP.equals, ctx.getPeriodId()));

        DynamicObjectCollection sheetInfos =
                QueryServiceHelper.query("bcm_invlimsheetentity", "id,from,template", new QFilter[]{sheetFilter});
        // When several sheets exist for one template, the last one read decides the check below.
        sheetInfos.stream().forEach(sheet -> sheets.put(sheet.getLong("template"), sheet));

        for (DynamicObject template : usedTemplates) {
            if (sheets.containsKey(template.getLong("id"))
                    && !sheets.get(template.getLong("id")).getString("from").equals(SheetStatusEnum.AUTO.status())) {
                continue;
            }
            needCreateTemps.add(template);
        }
    }

    /**
     * Collects the ids of AUTO sheets for this org and period, plus the ids of audited
     * sheet-sourced adjustments whose extend holds one of those sheets' template ids.
     */
    void fliterOldPaperAndEntry() {
        QFilter filter = new QFilter("model", QCP.equals, ctx.getModelId());
        filter.and("scenario", QCP.equals, ctx.getScenarioId());
        filter.and("year", QCP.equals, ctx.getFyId());
        filter.and("period", QCP.equals, ctx.getPeriodId());
        filter.and("entity.number", QCP.equals, ctx.getOrgUnitNumber());
        filter.and("from", QCP.equals, SheetStatusEnum.AUTO.status());

        DynamicObjectCollection sheets =
                QueryServiceHelper.query("bcm_invlimsheetentity", "id,from,template", filter.toArray());

        delSheetPks = new HashSet<>(sheets.size());
        sheets.stream().forEach(sheet -> delSheetPks.add(sheet.getLong("id")));

        List<Long> temppks = new ArrayList<>(16);
        sheets.stream().forEach(sheet -> temppks.add(sheet.getLong("template")));

        QFBuilder tempQF = new QFBuilder("extend", QCP.in, temppks);
        tempQF.add("sourcetype", QCP.equals, ElimRptAdjSourceTypeEnum.SHEETINV.getValue() + "");
        tempQF.add("status", QCP.equals, RptAdjustStatusEnum.AUDIT.status());
        tempQF.add("model", QCP.equals, ctx.getModelId());
        tempQF.add("scenario", QCP.equals, ctx.getScenarioId());
        tempQF.add("year", QCP.equals, ctx.getFyId());
        tempQF.add("period", QCP.equals, ctx.getPeriodId());
        // This matches the "number(orgNumber)" suffix that genInvElimHeadDyna writes, so only this
        // org's adjustments are selected.
        tempQF.add("extendfrom", QCP.like, "%(" + ctx.getOrgUnitNumber() + ")");

        delEntryPks = new HashSet<>(16);
        // Try-with-resources closes the DataSet even when iteration throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_rptadjust", "id,extend", tempQF.toArray(), null);) {

            ds.forEachRemaining(p -> delEntryPks.add(p.getLong("id")));
        }
    }

    /**
     * Runs every delete in one transaction. On any exception the transaction is marked for
     * rollback and the exception is rethrown, so either everything is deleted or nothing is.
     */
    public void deletePaperAndEntry(Set<Long> entryPks, Set<Long> sheetPks) {
        try (TXHandle tx = TX.required()) {
            try {
                if (!sheetPks.isEmpty())
                    BusinessDataWriter.delete("bcm_invlimsheetentity", new QFilter[]{new QFilter("id", QCP.in, sheetPks)});

                if (!entryPks.isEmpty()) {
                    // The adjustment ids are passed here while their rows still exist, before the
                    // detail and head rows are deleted.
                    AdjustCheckServiceHelper.doSysToMdd(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(),
                            entryPks.parallelStream().map(LongUtil::toLong).collect(Collectors.toList()), false);
                    // Detail rows are found through adjust.id, so they are removed before the head
                    // rows they point to.
                    BusinessDataWriter.delete("bcm_rptadjustdata", new QFilter[]{new QFilter("adjust.id", QCP.in, entryPks)});
                    BusinessDataWriter.delete("bcm_rptadjust", new QFilter[]{new QFilter("id", QCP.in, entryPks)});
                }
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    @Override
    protected boolean buildInvElimTemplateModel() {
        return true;
    }

    @Override
    protected void initCalService() {
        // 覆盖该方法，不需要计算服务，使用底稿计算服务
    }


    @Override
    protected void calculateExpression() {
        // 覆盖该方法，不需要计算表达式
    }


    @Override
    protected DynamicObject genInvElimHeadDyna(InvElimTemplateModel template) {
        // The values written here are what fliterOldPaperAndEntry later matches. For example,
        // template T01 with org ORG1 gives extendfrom "T01(ORG1)", which the pattern "%(ORG1)"
        // finds.
        DynamicObject elim = super.genInvElimHeadDyna(template);
        elim.set("sourcetype", ElimRptAdjSourceTypeEnum.SHEETINV.getValue() + "");
        elim.set("extend", template.getProperty("templateid"));
        elim.set("extendfrom", template.getNumber() + "(" + ctx.getOrgUnitNumber() + ")");
        return elim;
    }

    /**
     * Left empty because generatePaper already deleted the old sheets and adjustments through
     * deletePaperAndEntry.
     */
    @Override
    protected void deleteOldData() {
        // 不需要删除，底稿公式生成已经删除了
    }

    @Override
    protected void saveData() {
        // 底稿计算之后 Invlimsheetentity 数据已经自动保存了
        super.saveData();
    }

    @Override
    protected boolean isUsedSheetTemplate() {
        return true;
    }

}
