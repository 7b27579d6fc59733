package kd.fi.bcm.business.invest.elimination;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.invest.elimination.model.CalcLine;
import kd.fi.bcm.business.invest.elimination.model.GenerateContext;
import kd.fi.bcm.business.invest.elimination.model.InvElimTemplateModel;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.ElimTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.invest.InvDataFromEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 股权抵销分录生成帮助类<br/>
 *
 */
public class InvElimRecorderGenHelper {
    
    /**
     * Used only to write a debug message when no detail organization can be found for a line.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(InvElimRecorderGenHelper.class);
    
    /**
     * 生成分录头表对象
     *
     * @param template
     * @param number
     * @param ctx
     * @return
     */
    public static DynamicObject genInvElimHeadDyna(InvElimTemplateModel template, String number, GenerateContext ctx) {
        // Each call creates a new head object with a freshly generated global id, so repeated
        // calls never share an id.
        DynamicObject elimInfo = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        elimInfo.set("id", GlobalIdUtil.genGlobalLongId());
        elimInfo.set("linkagelinksource", 0L);
        // Name is the template name plus the fiscal year number, e.g. template "InvElim" in year
        // "FY2023" gives "InvElim_FY2023".
        elimInfo.set("name", template.getName() + "_" + ctx.getFyNum());// 分录名称
        elimInfo.set("model", ctx.getModelId());
        elimInfo.set("scenario", ctx.getScenarioId());
        elimInfo.set("year", ctx.getFyId());
        elimInfo.set("period", ctx.getPeriodId());
        elimInfo.set("modifier", ctx.getUser());
        elimInfo.set("modifytime", ctx.getNowTime());
        elimInfo.set("creator", ctx.getUser());
        elimInfo.set("createtime", ctx.getNowTime());
        elimInfo.set("submitter", ctx.getUser());
        elimInfo.set("submittime", ctx.getNowTime());
        elimInfo.set("spreadjson", null);
        elimInfo.set("data", null);
        elimInfo.set("iscontinuous", null);
        
        String process = template.getProcess();
        elimInfo.set("process", process);
        elimInfo.set("bussnesstype", AdjustBusinessTypeUtil.getBusinessTypeByProcess(process));
        elimInfo.set("belongorg", ctx.getOrgUnitId());
        // Heads start in temp-save status with balance type 1 and are marked as automatically
        // generated.
        elimInfo.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
        elimInfo.set("journaltype", template.getJournaltype());
        elimInfo.set("balancetype", 1);
        elimInfo.set("description", ResManager.loadKDString("自动生成-权益抵销", "InvElimRecorderGenHelper_0", "fi-bcm-business", new Object[0]));
        elimInfo.set("entity", ctx.getOrgUnitId());
        elimInfo.set("extend", null);// 分录扩展数据
        elimInfo.set("checkrecord", template.getTemplateId());
        elimInfo.set("number", number);
        elimInfo.set("entrysource", "0");
        elimInfo.set("multiplecurrency", "0");
        elimInfo.set("cvtbeforecurrency", 0L);
        // 设置分录来源-自动生成
        elimInfo.set("sourcetype", ElimRptAdjSourceTypeEnum.AUTO.getValue());
        
        // Common dimension rows come from the context map (dimension id to member id), numbered
        // from 1 in the map's iteration order; dealProcessCY then rewrites some of these rows in
        // place.
        DynamicObjectCollection commembentry = elimInfo.getDynamicObjectCollection("commembentry");
        int seq = 1;
        DynamicObjectType type = commembentry.getDynamicObjectType();
        for (Map.Entry<Long, Long> entry : ctx.getCommDimMap().entrySet()) {
            commembentry.add(getCommonDimDynamicObject(type, entry.getKey(), entry.getValue(), seq++));
        }
        // 设置流程维度成员；对RAdj流程，币别维度使用本位币
        dealProcessCY(ctx, process, commembentry, type);
        
        // Spread rows list the default dimensions first and then the user-defined ones. Seq keeps
        // counting across both loops, so three defaults and two user dims give seq 1 to 5. Every
        // spread member is left null.
        DynamicObjectCollection spreadmembentry = elimInfo.getDynamicObjectCollection("spreadmembentry");
        type = spreadmembentry.getDynamicObjectType();
        seq = 1;
        for (Long dim : ctx.getSpreadDefaultDim()) {
            spreadmembentry.add(getSpreadDimDynamicObject(type, dim, null, seq++));
        }
        
        for (Long dim : ctx.getSpreadUserDefineDim()) {
            spreadmembentry.add(getSpreadDimDynamicObject(type, dim, null, seq++));
        }
        return elimInfo;
    }
    
    /**
     * Rewrites existing common rows in place and never adds rows. The process dimension row gets
     * the template's process member. For process "RAdj" only, the currency dimension row also gets
     * the unit currency member. If the map has no such dimension, nothing changes.
     */
    private static void dealProcessCY(GenerateContext ctx, String process, DynamicObjectCollection commembentry, DynamicObjectType type) {
        DynamicObject cyDy;
        DynamicObject processDy;
        int dimSeq;
        long dimIdCurrency;
        long dimIdProcess;
        String comDimension = "comdimension";
        for (DynamicObject entry : commembentry) {
            // The dimension id is looked up again on each pass; the result stays the same for a
            // given context.
            dimIdProcess = ctx.getDimIdByNumber(PresetConstant.PROCESS_DIM);
            if (dimIdProcess == entry.getLong(comDimension)) {
                dimSeq = entry.getInt("seq");
                // The original seq is reused, so the row keeps its position and only its member
                // changes.
                processDy = getCommonDimDynamicObject(type, dimIdProcess, ctx.getMembId("bcm_processmembertree", process), dimSeq);
                setCommonDimDynamicObject(entry, processDy);
            }
            
            // For any process other than "RAdj", the currency row keeps the member taken from the
            // context map.
            if (!"RAdj".equals(process)) {
                continue;
            }
            
            dimIdCurrency = ctx.getDimIdByNumber(PresetConstant.CURRENCY_DIM);
            if (dimIdCurrency == entry.getLong(comDimension)) {
                dimSeq = entry.getInt("seq");
                cyDy = getCommonDimDynamicObject(type, dimIdCurrency, ctx.getMembId("bcm_currencymembertree", ctx.getUnitCurrency()), dimSeq);
                setCommonDimDynamicObject(entry, cyDy);
            }
        }
    }
    
    /**
     * Detail-row counterpart of the RAdj currency rule. It runs after the general currency
     * assignment, so for "RAdj" it overrides whatever that assignment chose.
     */
    private static void dealEntryProcessCY(String process, GenerateContext ctx, DynamicObject dynaObj) {
        if ("RAdj".equals(process)) {
            dynaObj.set("currency", ctx.getMembId("bcm_currencymembertree", ctx.getUnitCurrency()));
        }
    }
    
    /**
     * Builds a detached common-dimension row of the collection's row type; the caller adds it or
     * copies it into an existing row.
     */
    private static DynamicObject getCommonDimDynamicObject(DynamicObjectType objType, Long dimid, Long membid, int seq) {
        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("comdimension", dimid);
        dynaObj.set("commembid", membid);
        dynaObj.set("seq", seq);
        return dynaObj;
    }
    
    /**
     *  给DynamicObject对象属性设值
     * @param modify  目标DynamicObject对象
     * @param value   赋值源DynamicObject对象
     */
    private static void setCommonDimDynamicObject(DynamicObject modify, DynamicObject value) {
        // Copies only the three dimension fields, so the target row keeps its own identity inside
        // the collection.
        modify.set("comdimension", value.get("comdimension"));
        modify.set("commembid", value.get("commembid"));
        modify.set("seq", value.get("seq"));
    }
    
    /**
     * Same as the common-dimension builder, but for the spread fields.
     */
    private static DynamicObject getSpreadDimDynamicObject(DynamicObjectType objType, Long dimid, Long membid, int seq) {
        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("spreaddimension", dimid);
        dynaObj.set("spreadmembid", membid);
        dynaObj.set("seq", seq);
        return dynaObj;
    }
    
    /**
     * 查找流程维度成员
     *
     * @param template
     * @param ctx
     * @return
     */
    private static long getProcessId(InvElimTemplateModel template, GenerateContext ctx) {
        // The cache key contains only the template id, so within one thread the first result for a
        // template is returned for every later context.
        return (Long) ThreadCache.get("template-" + template.getTemplateId(), () -> {
            // Order of choice: the template's own process number; otherwise "IRpt" for
            // investment-adjustment templates; otherwise EJE when the model's EJE process member
            // is a leaf, else EOE.
            if (StringUtils.isNotEmpty(template.getProcess())) {
                return MemberReader.findMemberByNumber(ctx.getModelNum(), PresetConstant.PROCESS_DIM, template.getProcess()).getId();
            }
            return template.isUsedInvAdjElimTmpl() ? ctx.getMembId("bcm_processmembertree", "IRpt")
                    : ctx.getMembId("bcm_processmembertree", processEJEIsLeaf(ctx.getModelId()) ? ElimTypeEnum.EJE.getNumber() : ElimTypeEnum.EOE.getNumber());
        });
    }
    
    /**
     * 生成分录明细dynaObj数据对象
     *
     * @param ctx
     * @param line
     * @param template
     * @param parentId
     * @return
     */
    public static DynamicObject genInvElimEntryDyna(GenerateContext ctx, CalcLine line, InvElimTemplateModel template, long parentId, int seq,
            String groupNumber) {
        // Each call creates a new, unsaved detail row linked to its head through the parentId.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("bcm_rptadjustdata");
        DynamicObject dynaObj = new DynamicObject(entityType, null);
        dynaObj.set("dseq", line.getSeq());
        dynaObj.set("adjust", parentId);
        dynaObj.set("model", ctx.getModelId());
        dynaObj.set("scenario", ctx.getScenarioId());
        dynaObj.set("year", ctx.getFyId());
        dynaObj.set("period", ctx.getPeriodId());
        dynaObj.set("process", getProcessId(template, ctx));
        dynaObj.set("merge", ctx.getOrgUnitId());
        // Uses the holding company when the entry fills the investing company, otherwise the
        // investee company. The company number is mapped to an entity id through the context, then
        // resolved to the real detail organization.
        Long entityId = findRealOrg(ctx.getModelNum(), ctx.getOrgUnitId(), template.getProcess(),
                ctx.getInvestCompanyMap().get(line.getEntry().isFillInvestCompany() ? line.getRelaModel().getHoldCompanyNum() : line.getRelaModel().getInvCompanyNum()));
        // When no organization resolves, the line is only logged and null is returned, so callers
        // must skip null rows.
        if (entityId == null) {
            WatchLoggerUtil.debug(log, String.format(ResManager.loadKDString("---invest--生成分录找不到可用明细组织%1$s", "InvElimRecorderGenHelper_2", "fi-bcm-business", new Object[0]), ctx.getInvestCompanyMap().get(
                    line.getEntry().isFillInvestCompany() ? line.getRelaModel().getHoldCompanyNum() : line.getRelaModel().getInvCompanyNum())));
            return null;
        }
        dynaObj.set("entity", entityId);
        // My-company and internal-company members follow the entry's data-source settings; either
        // one is 0 when its dimension is absent.
        dynaObj.set("mycompany", transInvDataFromValue(ctx, line, false));
        dynaObj.set("internalcompany", transInvDataFromValue(ctx, line, true));
        dynaObj.set("account", line.getEntry().getAcctId());
        // Change type and audit trail are set only when the model has those dimensions; otherwise
        // the fields stay unset.
        if (MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(ctx.getModelId()))) {
            dynaObj.set("changetype", line.getEntry().getChangeTypeId());
        }
        if (MemberReader.isExistAuditTrailDimension(MemberReader.findModelNumberById(ctx.getModelId()))) {
            dynaObj.set("audittrail", line.getEntry().getAudittrailId());
        }
        // Investment-adjustment templates use the detail entity's currency (p2) when one is
        // present, otherwise the unit currency. All other templates always use the unit currency.
        dynaObj.set("currency", template.isUsedInvAdjElimTmpl() ? ctx.getMembId("bcm_currencymembertree",
                ctx.getDetailEntityCurrency() == null ? ctx.getUnitCurrency() : ctx.getDetailEntityCurrency().p2) : ctx.getMembId("bcm_currencymembertree", ctx.getUnitCurrency()));
        // 对RAdj流程，币别使用本位币
        dealEntryProcessCY(template.getProcess(), ctx, dynaObj);
        
        // Rule and data-sort members come from the entry's other-dimension settings and default to
        // member id 0 when not configured.
        dynaObj.set("multigaap", line.getEntry().getOtherDimSetting().getOrDefault(PresetConstant.RULE_DIM, Pair.onePair(0L, "")).p1);
        dynaObj.set("datasort", line.getEntry().getOtherDimSetting().getOrDefault(PresetConstant.DATASORT_DIM, Pair.onePair(0L, "")).p1);
        
        // The map links each user-defined dimension key to the field that stores it. An
        // unconfigured dimension gets 0.
        ctx.getUserDefineDimFieldMapped().entrySet().forEach(
                mapped -> dynaObj.set(mapped.getValue(), line.getEntry().getOtherDimSetting().getOrDefault(mapped.getKey(), Pair.onePair(0L, "")).p1));
        // E.g. template "T", holder "A", investee "B", entry description "x" gives "T（A->B）x".
        dynaObj.set("description", String.format("%s（%s->%s）", template.getName(), line.getRelaModel().getHoldCompanyName(), line.getRelaModel().getInvCompanyName())+line.getEntry().getDescription());
        dynaObj.set("calculatecontent", line.getDebugFormula());
        dynaObj.set("entrysource", 5);
        dynaObj.set("checkrecordentry", null);
        dynaObj.set("groupnum", groupNumber);
        // dc 0 puts the value on the debit side; any other dc puts it on the credit side, and the
        // opposite side gets 0.
        dynaObj.set("debit", line.getEntry().getDc() == 0 ? line.getValue() : 0L);
        dynaObj.set("credit", line.getEntry().getDc() == 0 ? 0L : line.getValue());
        // The signed total depends on the entry's balance direction as well as its side.
        dynaObj.set("summoney", handelSummoney(line));
        dynaObj.set("differ", 0d);
        dynaObj.set("isdefaultcurrency", "1");
        return dynaObj;
    }
    
    /**
     * 查找分录明细组织，处理明细组织数据场景
     * @param modelNum
     * @param mergeId
     * @param process
     * @param entityId
     * @return
     */
    private static Long  findRealOrg(String modelNum,long mergeId,String process,Long entityId ) {
        // Returns null when the id is null or no entity member matches it. Otherwise the id may
        // change only for processes that OrgRelaProcessMembPool reports as relational.
        IDNumberTreeNode entity = MemberReader.findEntityMemberById(modelNum, entityId);
        if(entityId==null || IDNumberTreeNode.NotFoundTreeNode.equals(entity)){
            return null;
        }
        if (OrgRelaProcessMembPool.isRelaProcess(process)) {
            IDNumberTreeNode merge = MemberReader.findEntityMemberById(modelNum, mergeId);
            // Wrapping in "!" matches a whole segment of the long number, e.g. merge "M1" matches
            // "!M1!" but not "!M10!".
            String mergeNum="!"+merge.getNumber()+"!";
            // The node is already under the merge node, so its own id is used.
            if (entity.getLongNumber().contains(mergeNum)) {
                return entity.getId();
            } else {
                // A shared node is replaced by its base node. The search then covers the base and
                // all of its shared copies and returns the first copy that lies under the merge
                // node.
                entity = entity.isShare() ? entity.getBaseTreeNode() : entity;
                List<IDNumberTreeNode> allEntity = new ArrayList<>();
                allEntity.add(entity);
                
                if(entity.getShareNodes() != null){
                    allEntity.addAll(entity.getShareNodes());
                }
                Optional<IDNumberTreeNode> op = allEntity.stream().filter(org -> org.getLongNumber().contains(mergeNum)).findFirst();
                if (op.isPresent()) {
                    return op.get().getId();
                } else {
                    // No copy under the merge node is a configuration error and stops generation
                    // with the merge and entity numbers.
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("指定合并节点%1$s下找不到符合要求的明细组织%2$s，请检查股权关系配置。", 
                                    "InvElimRecorderGenHelper_3", "fi-bcm-formplugin", new Object[0]),
                                    merge.getNumber(),
                                    entity.getNumber()));
                }
            }
        }else{
            // Non-relational processes keep the mapped company entity as given.
            return entityId;
        }        
    }

    /**
     * Direction 1 treats debit as positive and direction 2 treats credit as positive; any other
     * direction keeps the raw value. E.g. value 100, direction 1, dc 1 (credit) gives -100;
     * direction 2, dc 1 gives 100.
     */
    private static BigDecimal handelSummoney(CalcLine line) {
        if (line.getEntry().getDrcrdirect() == 1) {
            return line.getEntry().getDc() == 0 ? line.getValue() : line.getValue().negate();
        } else if (line.getEntry().getDrcrdirect() == 2) {
            return line.getEntry().getDc() == 1 ? line.getValue() : line.getValue().negate();
        } else {
            return line.getValue();
        }
    }
    
    
    
    /**
     * 转换投资公司, 被投公司数据来源类型
     *
     * @param ctx
     * @param line
     * @param isIC
     * @return
     */
    private static long transInvDataFromValue(GenerateContext ctx, CalcLine line, boolean isIC) {
        // 我司、内部交易公司维度不存在时返回0
        boolean isExistDim = ctx.isExistDim(isIC ? PresetConstant.INTERNALCOMPANY_DIM : PresetConstant.MYCOMPANY_DIM);
        // Hold and investee sources look up the company number in the IC or my-company map and
        // fall back to 0. FromNone uses the ICNone or MCNone member. Any other source throws.
        if (isExistDim) {
            InvDataFromEnum df = isIC ? line.getEntry().getIcCompany() : line.getEntry().getMycompany();
            if (InvDataFromEnum.FromHoldCompany == df) {
                return isIC ? ctx.getICCompanyMap().getOrDefault(line.getRelaModel().getHoldCompanyNum(), 0L) : ctx.getMyCompanyMap().getOrDefault(line.getRelaModel().getHoldCompanyNum(), 0L);
            } else if (InvDataFromEnum.FromInvesteeCompany == df) {
                return isIC ? ctx.getICCompanyMap().getOrDefault(line.getRelaModel().getInvCompanyNum(), 0L) : ctx.getMyCompanyMap().getOrDefault(line.getRelaModel().getInvCompanyNum(), 0L);
            } else if (InvDataFromEnum.FromNone == df) {
                return isIC ? ctx.getMembId("bcm_icmembertree", "ICNone") : ctx.getMembId("bcm_mycompanymembertree", "MCNone");
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("不支持的数据来源类型-->%s", "InvElimRecorderGenHelper_1", "fi-bcm-business", new Object[0]), df));
            }
        }
        // Returning 0 leaves the field with an empty member id when the dimension is absent.
        return 0;
    }
    
    /**
     * Reads whether the model's EJE process member is a leaf. The result is cached per thread
     * under "ejeIsLeaf|" plus the model id, so the query runs once per model per thread.
     */
    public static boolean processEJEIsLeaf(long modelId) {
        String key = "ejeIsLeaf|" +modelId;
        if (ThreadCache.exists(key)) {
            return (boolean) ThreadCache.get(key);
        }
        DynamicObject ejeProcess = QueryServiceHelper.queryOne("bcm_processmembertree", "isleaf",
                new QFBuilder("model", "=", modelId).add("number", "=", ElimTypeEnum.EJE.getNumber()).toArray());
        boolean ejeIsLeaf = ejeProcess.getBoolean("isleaf");
        ThreadCache.put(key, ejeIsLeaf);
        return ejeIsLeaf;
    }
}
