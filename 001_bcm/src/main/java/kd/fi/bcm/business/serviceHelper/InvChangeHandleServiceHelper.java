package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.invest.changecase.InvCasePageDimRunService;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.invest.InvCaseHandleRunStatusEnum;

/**
 * Running the investment change cases on their page dimensions (one source org and period to one
 * target org and period each): the run logs, the members of a case entry, the target currency,
 * and running the cases again after a merge has recalculated the target.
 *
 * <p>A page dimension (bcm_invcasepagedim) refers to its case (bcm_invchangecase) by
 * "invchangecase"; the target is "tarparentorg"/"tarorg" in "tarperiod" of the "model",
 * "scenario" and "year".
 */
public class InvChangeHandleServiceHelper {

    public static final String PAGE_DIM_ENTITY = "bcm_invcasepagedim";
    public static final String CASE_ENTITY = "bcm_invchangecase";
    public static final String LOG_ENTITY = "bcm_invcasepagedimlog";

    private static final String CURRENCY_EC = "EC";
    private static final String CURRENCY_PC = "PC";

    private InvChangeHandleServiceHelper() {
    }

    /** A new (unsaved) log of running, failing or recalling the case on a page dimension. */
    public static DynamicObject buildLogDynamicObject(long pageDimId, long caseId, InvCaseHandleRunStatusEnum status, String msg) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("pagedim", pageDimId);
        log.set("invchangecase", caseId);
        log.set("status", status.getIndex());
        log.set("message", msg == null ? "" : msg);
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", TimeServiceHelper.now());
        return log;
    }

    /**
     * The members of case entry rows (fields dimnumber, dimid, memnumber, membid) by dimension
     * number, in the order of the rows; a member no longer in the model keeps the row's id and number.
     */
    public static Map<String, IDNumberTreeNode> tranEntryToNode(List<DynamicObject> entries, String modelNum) {
        Map<String, IDNumberTreeNode> nodes = new LinkedHashMap<>(entries.size());
        for (DynamicObject entry : entries) {
            String dimNumber = entry.getString("dimnumber");
            String memNumber = entry.getString("memnumber");
            long memberId = entry.getLong("membid");
            String entityNumber = MemberReader.getEntityNumberByDim(modelNum, dimNumber);
            IDNumberTreeNode node = entityNumber == null ? IDNumberTreeNode.NotFoundTreeNode
                    : MemberReader.findMemberById(modelNum, entityNumber, memberId);
            if (node == IDNumberTreeNode.NotFoundTreeNode) {
                node = MemberReader.findMemberByNumber(modelNum, dimNumber, memNumber);
            }
            if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
                node = new IDNumberTreeNode(memberId, memNumber, memNumber);
            }
            nodes.put(dimNumber, node);
        }
        return nodes;
    }

    /**
     * The currency the case writes in for the target org: EC is the org's own currency, PC its
     * parent's; with none given, the process decides (a PC process writes in the parent's
     * currency); any other currency is kept.
     */
    public static String tranCurrency(String modelNum, Long tarOrgId, String tarCurrency, String tarProcess) {
        boolean pc;
        if (tarCurrency == null || tarCurrency.isEmpty()) {
            pc = TransMemberUtil.isPCByProcess(tarProcess);
        } else if (CURRENCY_EC.equalsIgnoreCase(tarCurrency)) {
            pc = false;
        } else if (CURRENCY_PC.equalsIgnoreCase(tarCurrency)) {
            pc = true;
        } else {
            return tarCurrency;
        }
        IDNumberTreeNode org = MemberReader.findMemberById(modelNum, "bcm_entitymembertree", tarOrgId);
        if (org == IDNumberTreeNode.NotFoundTreeNode) {
            return tarCurrency;
        }
        IDNumberTreeNode owner = pc && org.getParent() != null ? org.getParent() : org;
        String currency = owner.getCurrency();
        return currency == null || currency.isEmpty() ? tarCurrency : currency;
    }

    /** The page dimensions (p1) and the case of each (p2), both by page dimension id. */
    public static Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> getDim2CaseMap(Object[] pageDimIds) {
        Map<Long, DynamicObject> pageDims = new LinkedHashMap<>();
        Map<Long, DynamicObject> cases = new HashMap<>();
        if (pageDimIds == null || pageDimIds.length == 0) {
            return Pair.onePair(pageDims, cases);
        }
        List<Object> ids = Arrays.stream(pageDimIds).distinct().collect(Collectors.toList());
        Map<Object, DynamicObject> loaded = BusinessDataServiceHelper.loadFromCache(PAGE_DIM_ENTITY, new QFilter[]{new QFilter("id", "in", ids)});
        List<Long> caseIds = new ArrayList<>();
        for (DynamicObject pageDim : loaded.values()) {
            pageDims.put(pageDim.getLong("id"), pageDim);
            DynamicObject ref = pageDim.getDynamicObject("invchangecase");
            if (ref != null) {
                caseIds.add(ref.getLong("id"));
            }
        }
        Map<Object, DynamicObject> caseObjects = caseIds.isEmpty() ? new HashMap<>()
                : BusinessDataServiceHelper.loadFromCache(CASE_ENTITY, new QFilter[]{new QFilter("id", "in", caseIds)});
        for (DynamicObject pageDim : pageDims.values()) {
            DynamicObject ref = pageDim.getDynamicObject("invchangecase");
            DynamicObject caseObject = ref == null ? null : caseObjects.get(ref.getLong("id"));
            if (caseObject != null) {
                cases.put(pageDim.getLong("id"), caseObject);
            }
        }
        // A page dimension whose case is gone cannot run.
        pageDims.keySet().retainAll(cases.keySet());
        return Pair.onePair(pageDims, cases);
    }

    /**
     * After the merge of an org recalculated its data, the cases that ran into it (target parent org
     * and period of the merge, run successfully) are recalled and run again on the new data.
     */
    public static void handleAfterMerge(ExecuteContext ctx) {
        QFilter filter = new QFilter("model", "=", ctx.getModel().getId())
                .and("scenario", "=", ctx.getScenario().getId())
                .and("year", "=", ctx.getFy().getId())
                .and("tarperiod", "=", ctx.getPeriod().getId())
                .and("tarparentorg", "=", ctx.getOrg().getId())
                .and("status", "=", InvCaseHandleRunStatusEnum.SUCCESS.getIndex());
        Map<Object, DynamicObject> pageDims = BusinessDataServiceHelper.loadFromCache(PAGE_DIM_ENTITY, "id", new QFilter[]{filter});
        if (pageDims.isEmpty()) {
            return;
        }
        Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase = getDim2CaseMap(pageDims.keySet().toArray());
        if (dimAndCase.p1.isEmpty()) {
            return;
        }
        new InvCasePageDimRunService(ctx).reRunAfterMerge(dimAndCase);
    }
}
