/*
 * Generates investment elimination vouchers for one model, scenario, year, period and org unit
 * held in a GenerateContext. generate() runs a fixed pipeline: it loads cancel-merge controls,
 * loads shareholding relations, and lets a subclass build templates. It then maps company numbers
 * to entity ids, sets up a calculation service and lets a subclass fill calcPool with calculated
 * lines. Those lines become header and entry objects, grouped by holder and investee pair and
 * balanced per group. Old data is deleted and the new data saved in one new transaction. The
 * headers and entries accumulate in instance lists, so a second generate call on the same instance
 * would add to what the first call left.
 */
package kd.fi.bcm.business.invest.elimination;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.invest.elimination.model.CalcLine;
import kd.fi.bcm.business.invest.elimination.model.GenerateContext;
import kd.fi.bcm.business.invest.elimination.model.InvElimTemplateModel;
import kd.fi.bcm.business.invest.elimination.model.RelaModel;
import kd.fi.bcm.business.serviceHelper.MergeControlHelper;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.invest.InvProcessEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 投资抵消模板生成服务
 */
abstract public class AbstractInvElimGenerateService {
	
	protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(AbstractInvElimGenerateService.class);

	protected AdjRecordLog adjLog = new AdjRecordLog();
	
	/**
	 * Built by each constructor; every later step reads its ids, numbers and currencies, and
	 * afterInitParam stores the company-number-to-id map on it.
	 */
	protected GenerateContext ctx;

	protected List<InvElimTemplateModel> templates;

    /**
     * Set in saveData to the number of headers written; it stays 0 when no header survives
     * buildElimRecord.
     */
    private int generatCount = 0;
    
    /**
     * Receives the "extend" value of every saved header and is returned with the count from
     * generate.
     */
    private Set<Long> sucessesIds = new HashSet<Long>();
	
	/**
	 * When non-null, getProcesses returns a copy of this list instead of its defaults for the
	 * template type.
	 */
	protected List<String> specifiedProcess = null;

    /**
     * 持股关系列表
     */
    protected List<RelaModel> relaModels;

    /**
     * k:关系类型，v:关系模型集合
     */
    protected HashMultimap<String, RelaModel> relaTypeAndModelMap;

    /**
     * 取消合并控制数据，key:公司编码
     */
    protected Map<String, Collection<Pair<String, String>>> noMergeMap;

    /**
     * Keyed by template id; buildElimRecord reads it per template, so it must be filled before
     * that step, normally by calculateExpression.
     */
    protected LinkedHashMultimap<Long, CalcLine> calcPool;

	protected CalculateService calcService;

	/**
	 * Headers collected by buildElimRecord; headers that end up with no entries are removed before
	 * saving.
	 */
	protected List<DynamicObject> elims = new ArrayList<>();
	protected List<DynamicObject> elimEntries = new ArrayList<>();
    /**
     * Ids of headers where some group's debits and credits differed and no balance line absorbed
     * the difference; saveData leaves them out of the check call.
     */
    private final Set<Long> noBlElimIds = new HashSet<>(16);
	
	/**
	 * The three constructors differ only in what they pass to GenerateContext: nothing extra, the
	 * sheets to use, or a consolidation scheme id.
	 */
	public AbstractInvElimGenerateService(long modelId, long scenarioId, long fyId, long periodId, long unitId) {
	    this.ctx = new GenerateContext(modelId, scenarioId, fyId, periodId, unitId);
	    this.templates = new ArrayList<>();
	}
	
	public AbstractInvElimGenerateService(long modelId, long scenarioId, long fyId, long periodId, long unitId, List<DynamicObject> sheets) {
	    this.ctx = new GenerateContext(modelId, scenarioId, fyId, periodId, unitId, sheets);
	    this.templates = new ArrayList<>();
	}
	
	public AbstractInvElimGenerateService(long modelId, long scenarioId, long fyId, long periodId, long unitId, long cslId) {
	    this.ctx = new GenerateContext(modelId, scenarioId, fyId, periodId, unitId, cslId);
	    this.templates = new ArrayList<>();
	}
	
	/**
	 * The order is required: templates and the holder map both need relaModels, and
	 * buildElimRecord needs templates, calcPool and the holder map. The boolean results of the two
	 * build steps are not checked here.
	 */
	public Pair<Integer,Set<Long>> generate() {
		beforeInitParam();
		buildRelaModelList();
		buildInvElimTemplateModel();
		afterInitParam();
		initCalService();
		calculateExpression();
		buildElimRecord();
        // Deleting old data and saving the new run inside one new transaction, so both commit or
        // both roll back.
        PlatUtil.executeWithTXNew(tx -> {
            deleteOldData();
            saveData();
        });
        return Pair.onePair(generatCount, sucessesIds);
	}
	
    private void beforeInitParam() {
        // Keyed by company number; each value holds pairs whose p2 checkNoMergeFromPath compares
        // with the parent number on a tree path.
        noMergeMap = MergeControlHelper.getCancelMergeDataByModel(ctx.getModelId(), ctx.getScenarioId(),
                ctx.getFyId(), ctx.getPeriodId()).asMap();
    }
    
    /**
     * Loads the undeleted relations for the period and org unit. Confirmed direct relations are
     * dropped. Indirect and multi-level relations are dropped when no sheet template is used, the
     * relation has no template entries, and the investee's path is under a merge cancel. Returns
     * true when nothing is kept.
     */
    private boolean buildRelaModelList() {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", ctx.getModelId());
        qf.add("scenario", "=", ctx.getScenarioId());
        qf.add("year", "=", ctx.getFyId());
        qf.add("period", "=", ctx.getPeriodId());
        qf.add("orgunit.number", "=", ctx.getOrgUnitNumber());
		// Type 2 templates narrow the relations to the detail entity's shareholder and to direct
		// holdings only.
		if(this.getElimTemplateType() == 2){   //按股东过滤关系数据
			qf.add("shareholder.number", "=", ctx.getDetailEntity().p2);
			qf.add("invrelatype", "=", InvRelaTypeEnum.DirectRelaType.getType());  //直接关系持股
		}
        qf.add("isdelete", "=", "0");
        // 剔除掉已确认的直接关系持股
        Collection<DynamicObject> coll = BusinessDataServiceHelper
                .loadFromCache("bcm_invrelation", qf.toArray()).values();

        this.relaModels = new ArrayList<RelaModel>(coll.size());
        this.relaTypeAndModelMap = HashMultimap.create();
        String relaType;
        RelaModel model;
        DynamicObjectCollection tmplEntries;
        IDNumberTreeNode investNode;
        for (DynamicObject dyna : coll) {
            relaType = dyna.getString("invrelatype");
            tmplEntries = dyna.getDynamicObjectCollection("invelimtemplate");
            if (InvRelaTypeEnum.DirectRelaType.getType().equals(relaType)) {
                if (dyna.getBoolean("isconfirmed")) {
                    continue;
                }
                // 判断间接是否有合并控制
            } else if (InvRelaTypeEnum.INDirectRelaType.getType().equals(relaType)
                    || InvRelaTypeEnum.MultiRelaType.getType().equals(relaType)) {
                investNode = MemberReader.findEntityMemberById(ctx.getModelNum(), dyna.getLong("investeecompany.id"));
                // A relation that carries its own template entries is kept even when its path is
                // under a merge cancel.
                if (!isUsedSheetTemplate() && (tmplEntries == null || tmplEntries.isEmpty()) && checkNoMergeFromPath(investNode.getLongNumber())) {
                    continue;
                }
            }
            model = buildRelaModel(dyna);
            relaModels.add(model);
            relaTypeAndModelMap.put(relaType, model);
        }
        return relaModels.isEmpty();
    }

    /**
     * 查找自身到根节点是否有合并控制的
     * @param longnumber 自身的节点
     * @return true 被合并控制，false 没有被合并控制
     */
    private boolean checkNoMergeFromPath(String longnumber){
        // Index 0 is the root, so each step checks a child against its parent. For "ROOT!A!B!C"
        // the loop runs i=1 and i=2, testing child B with parent A, then child C with parent B.
        // The root-to-A link is never tested.
        String[] path = longnumber.split("!");
        // 下标0为BCM_ROOT,最后一位为自身，不会有
        for(int i = 1; i < path.length - 1; i++){
            String num = path[i + 1];
            String pNum = path[i];
            if (noMergeMap.containsKey(num)){
                if(noMergeMap.get(num).parallelStream().anyMatch(p -> p.p2.equals(pNum))){
                    // 该层级含有合并控制，直接返回
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 构建RelaModel
     * @param dyna 原始数据
     * @return RelaModel 目标数据
     */
    private RelaModel buildRelaModel(DynamicObject dyna) {
        // Copies ids, numbers and names into fields. The extra flags go into the model's property
        // map, and isusedinvrule is stored both as a field and as a property.
        RelaModel model = new RelaModel();
        model.holdCompanyId = dyna.getLong("shareholder_id");
        model.holdCompanyNum = dyna.getString("shareholder.number");
        model.holdCompanyName = dyna.getString("shareholder.name");
        model.invCompanyId = dyna.getLong("investeecompany_id");
        model.invCompanyNum = dyna.getString("investeecompany.number");
        model.invCompanyName = dyna.getString("investeecompany.name");
        model.isUsedInvAdjElimTmpl = dyna.getBoolean("isusedinvrule");
        model.put("isUsedInvRule", dyna.getBoolean("isusedinvrule"));
        model.put("relaType", dyna.getString("invrelatype"));
        model.put("isConfirmedInv", dyna.getBoolean("isconfirmed"));
        model.put("minConfirmScale", dyna.getBigDecimal("minconfirmscale"));
        return model;
    }

    /**
     * 构建生成模板参数
     * @return 如果没有可以构建的模板，返回true
     */
    protected abstract boolean buildInvElimTemplateModel();

    private void afterInitParam() {
        ctx.setInvestCompanyMap(queryHoldingCompany());
    }

    protected void initCalService() {
	    // Type 2 templates calculate in the detail entity's currency; the others use the org
	    // unit's currency.
	    CalContext calContext = new CalContext(ctx.getModelNum(), null, ctx.getFyNum(), ctx.getPeriodNum(), ctx.getScenariodNum(),
	            getElimTemplateType() == 2? ctx.getDetailEntityCurrency().p2 : ctx.getUnitCurrency());
	    calContext.setProperty("orgUnitId", ctx.getOrgUnitId());
	    calContext.setProperty("orgUnitNumber", ctx.getOrgUnitNumber());
	    this.calcService = new CalculateService(calContext);
    }

    protected abstract void calculateExpression();

    /**
     * Turns calculated lines into headers and entries. Lines are grouped per template by holder
     * and investee pair. Each group gets a group number and its own balance, and entries are
     * gathered per header id so that empty headers can be removed at the end.
     */
    protected void buildElimRecord() {
        Set<String> companyNums = new HashSet<>();
        relaModels.forEach(r -> {
            companyNums.add(r.holdCompanyNum);
            companyNums.add(r.invCompanyNum);
        });
        // Every holder and investee number from the relations is registered with the context
        // before any entry is built from it.
        ctx.initMyOrICCompany(companyNums);

        // 组号
        int groupNum = 0;
        CalcLine balanceLine = null;
        BigDecimal debitSum = BigDecimal.ZERO;
        BigDecimal creditSum = BigDecimal.ZERO;
        // 是否是调试状态
        boolean isDebugModel = DebugServiceHelper.isDebugInvElim();
        DynamicObject elim;
        Map<Long, List<DynamicObject>> groupElimEntries = new HashMap<>(100);
        // 生成单据分录
        for (InvElimTemplateModel template : templates) {
            // A Guava multimap returns an empty collection for an absent key, so templates without
            // lines are skipped rather than failing.
            Collection<CalcLine> entries = calcPool.get(template.getTemplateId());
            //未计算到分录的模板和停用状态的模板不生成分录行
            if(entries.isEmpty() || !template.getProperty("tempstatus").
                    equals(InvSheetTemplateConstant.BillStatusEnum.ENABLE.getCode())) {
                continue;
            }
            // 相同往来单位的分录 分在一组
            Map<String, List<CalcLine>> groupByCal = entries.parallelStream()
                    .collect(Collectors.groupingBy(line -> packRelaKey(line.relaModel.holdCompanyNum, line.relaModel.invCompanyNum)));
            elim = null;
            // Templates that do not use the adjust-elimination mode get one header shared by all
            // their groups, numbered 1, 2, 3 and so on. The others get a new header per group,
            // always numbered 1.
            if(!template.isUsedInvAdjElimTmpl()){
                elim = genInvElimHeadDyna(template);
                // 合并单据头
                elims.add(elim);        
            }


            for (Map.Entry<String,List<CalcLine>> group : groupByCal.entrySet()) {
                //单据头
                List<CalcLine> groupCals = group.getValue();
                if(template.isUsedInvAdjElimTmpl() ){
                    elim = genInvElimHeadDyna(template);
                    // 调整类过程，抵消单位和所属组织改为持股公司
                    if(InvProcessEnum.getAllADJNumber().contains(template.getProcess())){
                        // For adjustment processes, the header's entity and organisation become
                        // the holder's id from the holder map. This is null when the holder was
                        // not kept by queryHoldingCompany.
                        elim.set("entity", ctx.getInvestCompanyMap().get(groupCals.get(0).relaModel.holdCompanyNum));
                        elim.set("belongorg", ctx.getInvestCompanyMap().get(groupCals.get(0).relaModel.holdCompanyNum));
                    }
                    // 每组单独一张单据，组号从1开始
                    elims.add(elim);
                    groupNum = 1;  
                 }else{
                    groupNum++;
                }
            
                for (CalcLine line : groupCals) {
                    // 平衡分录行
                    if (line.entry.isBalanceLine()) {
                        balanceLine = line;
                        continue;
                    }
                    // 调试模式需要0值分录
                    if (line.value == null || (BCMConstant.Zero.compareTo(line.value) == 0 && !isDebugModel)) {
                        continue;
                    }
                    // A null entry, for a line whose entity could not be resolved, adds nothing to
                    // the sums.
                    DynamicObject entry = genInvElimEntryDyna(elim, line, template, groupNum);
                    // 构造分录数据
                    if(entry != null && elim != null){
                        groupElimEntries.computeIfAbsent(elim.getLong("id"), e -> new ArrayList<>(16)).add(entry);
                        // A dc of 0 means debit; any other value counts as credit.
                        if (line.entry.getDc() == 0) {
                            debitSum = debitSum.add(line.value);
                        }else{
                            creditSum = creditSum.add(line.value);
                        }

                    }
                
                }

                // 处理平衡分录的分录行
                BigDecimal balinceValue = creditSum.subtract(debitSum);
                if (balanceLine == null) {
                    // 如果不等于0，标记为不平衡
                    if (BCMConstant.Zero.compareTo(balinceValue) != 0) {
                        if (elim != null) {
                            noBlElimIds.add(elim.getLong("id"));
                        }
                    }
                } else if (isDebugModel || BCMConstant.Zero.compareTo(balinceValue) != 0) {
                    balanceLine.value = balanceLine.entry.getDc() == 0 ? balinceValue : balinceValue.negate();
                    DynamicObject entry = genInvElimEntryDyna(elim, balanceLine, template, groupNum);
                    if (entry != null) {
                        if (elim != null) {
                            groupElimEntries.computeIfAbsent(elim.getLong("id"), e -> new ArrayList<>(16)).add(entry);
                        }
                    }

                }
                // The sums and the balance line are reset per group, so with a shared header each
                // group is still balanced on its own.
                debitSum = BigDecimal.ZERO;
                creditSum = BigDecimal.ZERO;
                balanceLine = null;
            }

            // Group numbering restarts for each template.
            groupNum = 0;
        }
        // Codes are fetched for every header, including ones removed just below; only kept headers
        // consume one.
        Iterator<String> numbers = genBizRuleCode(elims.size()).iterator();
        // Headers with no gathered entries are dropped. Kept headers get their entries renumbered,
        // moved into elimEntries and a code assigned.
        elims.removeIf(elim1 -> {
            List<DynamicObject> tempResult = groupElimEntries.remove(elim1.getLong("id"));
            if (tempResult != null && tempResult.size() > 0) {
                AdjustConvertUtil.resetSeq(tempResult);
                elimEntries.addAll(tempResult);
                elim1.set("number", numbers.next());
                tempResult.clear();
                return false;
            }
            return true;
        });
    }

    /**
     * 生成单据头信息
     * @param template 模板配置
     * @return 单据
     */
    protected DynamicObject genInvElimHeadDyna(InvElimTemplateModel template) {

        // Delegates the build to the helper and then sets the template's journal type on the
        // header.
        DynamicObject elim = InvElimRecorderGenHelper.genInvElimHeadDyna(template, null,ctx);
        elim.set("journaltype", template.getJournaltype());
        return elim;
    }

    protected DynamicObject genInvElimEntryDyna(DynamicObject elim,CalcLine line, InvElimTemplateModel template, int groupNumber) {

        // Returns null when the helper gives no entry or the entry has no entity. Otherwise the
        // entry's merge field takes the header's entity.
        DynamicObject entry = InvElimRecorderGenHelper.genInvElimEntryDyna(ctx,line, template, elim.getLong("id"), 0, String.valueOf(groupNumber));
        if (entry != null && entry.get("entity") != null) {
            entry.set("merge", elim.get("entity"));
            return entry;
        }
        return null;
    }

    /**
     * 打包持股关系key
     * @param holder 持股公司
     * @param invest 被投公司
     * @return 打包key
     */
    public static String packRelaKey(String holder, String invest) {
        // Example: holder "A" and investee "B" give "A->B", the grouping key used in
        // buildElimRecord.
        return String.format("%s->%s", holder, invest);
    }


    /**
     * Requests size codes in one batch from the code rule service, using a fresh bcm_rptadjust
     * object stamped with the current time. A HashSet holds them, so their order is not the order
     * issued and any duplicates would collapse.
     */
    private Set<String> genBizRuleCode(int size) {
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        dy.set("createtime", TimeServiceHelper.now());
        String[] number = service.getBatchNumber("bcm_rptadjust", dy, null, size);
        return Sets.newHashSet(number);

    }

    /**
     * Does nothing by default. It runs in the same transaction as saveData and before it, so an
     * override can clear earlier results first.
     */
    protected void deleteOldData() {

    }

    /**
     * Saves headers with the writer for the first header's type, then entries. It rebuilds linkage
     * for all header ids and runs the check for balanced headers. Any exception marks the
     * transaction for rollback and is rethrown. TX.required joins the transaction opened in
     * generate.
     */
    protected void saveData() {
        try (TXHandle tx = TX.required()) {
            try {
                if (elims.size() > 0) {
                    BusinessDataWriter.save(elims.get(0).getDataEntityType(), elims.toArray());
                    generatCount = elims.size();
                    elims.stream().forEach(elim -> {
                        sucessesIds.add((Long)elim.get("extend"));
                    });
                }

                if (elimEntries.size() > 0) {
                    SaveServiceHelper.save(elimEntries.toArray(new DynamicObject[0]));
                    LinkageMappingService
                            .newObject(elims.stream().map(e -> e.getLong("id")).collect(Collectors.toList()), EntrySourceEnum.INVLINKAGECREATE)
                            .rebuildLinkage();
                }
                // Headers flagged in noBlElimIds are kept out of the check; if none remain, the
                // call is skipped.
                List<Long> auditElimIds = elims.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                auditElimIds.removeAll(noBlElimIds);
                if (auditElimIds.size() > 0) {
                    AdjustCheckServiceHelper.doSysToMdd(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(),
                            auditElimIds, true);
                }
            } catch (Exception exception) {
                tx.markRollback();
                throw exception;
            }
        }
    }

    /**
     * 根据币别编码查询币别精度
     * @return 精度
     */
    protected int getCurrencyPrecision() {
        // Reads the scale configured for the unit currency in this model's scenario member tree
        // and falls back to 2 when no row or scale is found.
        String selectFields = "scaleentry.scale as scale";
        QFilter modelFilter = new QFilter("model.id", "=", ctx.getModelId());
        QFilter scenarioFilter = new QFilter("id", "=", ctx.getScenarioId());
        QFilter currencyFilter = new QFilter("scaleentry.currency.number", "=", ctx.getUnitCurrency());
        QFilter[] filters = { modelFilter, scenarioFilter, currencyFilter };
        DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_scenemembertree", selectFields, filters);
        if (dimObj != null && dimObj.get("scale") != null) {
            return dimObj.getInt("scale");
        } else {
            return 2;
        }
    }

    /**
     * Loads the model's entity tree for the consolidation scheme and filters it to the version
     * valid for the year and period. It keeps members whose number appears in a relation and that
     * pass the path access check. If one number sits on several tree nodes, the last one read
     * wins.
     */
    private Map<String, Long> queryHoldingCompany() {
        Set<String> mergeNumbers = new HashSet<>(100);
        
        // 添加被投公司和持股公司
        relaModels.forEach(r -> {
            mergeNumbers.add(r.invCompanyNum);
            mergeNumbers.add(r.holdCompanyNum);
        });
        QFBuilder qf = new QFBuilder("model", "=", ctx.getModelId());
        qf.add("cslscheme", "=", getCslSchemeId());

        List<DynamicObject> coll = new ArrayList<>(BusinessDataServiceHelper
                .loadFromCache("bcm_entitymembertree", "longnumber,id,number,parent.number", qf.toArray()).values());

        // add version filter
        EntityVersioningUtil.filterVersionOrgTree(coll, ctx.getModelId(), ctx.getFyId(), ctx.getPeriodId());

        Set<Long> effectiveOrgIdSet =
                coll.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());

        Map<String, Long> map = new HashMap<>(coll.size());
        for (DynamicObject dyna : coll) {
            if (mergeNumbers.contains(dyna.getString("number"))
                    && InvElimGenerateService.checkOrgAccessFromPath(ctx.getModelNum(), effectiveOrgIdSet, noMergeMap, dyna.getLong("id"))) {
                map.put(dyna.getString("number"), dyna.getLong("id"));
            }
        }
        return map;
    }

    /**
     * Returns a copy, so callers cannot change specifiedProcess through the result.
     */
    protected List<String> getProcesses() {
        if (specifiedProcess != null) {
            return new ArrayList<>(specifiedProcess);
        }

        List<String> process;
        switch (getElimTemplateType()) {
            // Type 1 covers every process except the adjustment ones; type 2 uses two fixed
            // processes; any other type uses five fixed ones.
            case 1 :
                process = InvProcessEnum.getAllNumber();
                process.removeAll(InvProcessEnum.getAllADJNumber());
                break;
            case 2 :
                process = Lists.newArrayList("RAdj", "ERAdj");
                break;
            default :
                process = Lists.newArrayList("IRpt", "ADJ",
                        "EJE","EOE","EOther");
                break;
        }
        return process;
    }

    public void setSpecifiedProcess(List<String> process) {
        this.specifiedProcess = process;
    }

    /**
     * 是否使用传入的表生成模板数据
     * @return true使用，false不使用
     */
    protected boolean isUsedSheetTemplate() {
        // Returns false by default, so buildRelaModelList may drop merge-cancelled indirect
        // relations; an override returning true keeps them.
        return false;
    }

    protected long getCslSchemeId() {
        // Cached in the thread cache under a key that does not include the org unit, so the first
        // value found is reused within a thread. The value is -1 when the org unit is not in the
        // tree.
        return (Long) ThreadCache.get("CsSchemeId", () -> {
            DynamicObject scheme = QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme.id",
                    new QFilter("id", "=", ctx.getOrgUnitId()).toArray());
            return scheme != null ? scheme.getLong("cslscheme.id") : -1L;
        });
    }

    /**
     * 获取当前抵消模板类型
     * @return 模板类型
     */
    protected int getElimTemplateType(){
        // Returns 1 by default. Type 2 changes the relation filter, the calculation currency and
        // the process list.
        return 1;
	}

    /**
     * Returns a new mutable map holding only the model, scenario, year and period ids.
     */
    protected Map<String, Object> createRecordParam() {
        Map<String, Object> param = new HashMap<>();
        param.put("model", ctx.getModelId());
        param.put("scenario", ctx.getScenarioId());
        param.put("year", ctx.getFyId());
        param.put("period", ctx.getPeriodId());
        return param;
    }
}
