/*
 * Builds the investment structure table rows for one consolidation node and period from equity
 * relations, and replaces the rows stored earlier. generate runs three steps in order. prepareData
 * fills the org and relation maps. buildInvStructureResult picks one controlling holder per
 * investee, reports circular control, and walks the control tree from its roots into new
 * bcm_invstructuretable objects. saveData deletes old rows for the calculation range and saves the
 * new ones in a new transaction. The instance fields carry state between the steps, and the two
 * visited sets are reused across them, so one instance serves one generate call.
 */
package kd.fi.bcm.business.invest.invstructuretable;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.invstructuretable.model.InvStructureContext;
import kd.fi.bcm.business.invest.invstructuretable.model.InvestStructureTree;
import kd.fi.bcm.business.invest.model.BusinessResult;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;

public class InvStructureTableService {
    private static final int MAX_SHAREHOLDER_LEVEL = 2;
    /**
     * Deepest level the tree walk handles. The root is level 1 and gets no row, so at most nine
     * levels of holdings below it produce rows.
     */
    private static final int MAX_COMPANY_LEVEL = 10;
    private final InvStructureContext ctx;

    /**
     * Calculation range code. "3" walks from every bottom shareholder; any other value walks only
     * from the control org of the merge node.
     */
    private final String calcRange;

    /**
     * Org number mapped to its control org number, only for orgs in scope that have one.
     */
    private final Map<String,String> ctrlOrgMap = new HashMap<>();

    /**
     * Number to id for the merge node and its descendants. saveData removes the merge node's
     * control org before using the key set as the delete scope.
     */
    private final Map<String, Long> orgNum2IdMap = new HashMap<>();

    /**
     * The key is shareholder number, "_", investee number. Relations load in ascending investdate,
     * so a later record for the same pair replaces the earlier one.
     */
    private final HashMap<String, DynamicObject> currPerRelaMap = new HashMap<>(16);

    /**
     * Investee number mapped to the relations not chosen as its control relation; these become the
     * other-holder entries of that investee's row.
     */
    private final HashMultimap<String, DynamicObject> num2NoControlDys = HashMultimap.create();

    /**
     * Holder number mapped to the control relations it holds. Each investee appears in at most one
     * list, so the lists form a forest unless control is circular.
     */
    private final Map<String, List<InvestStructureTree>> invStrRelaTreeMap = new HashMap<>(100);


    private final BusinessResult resultMsg = new BusinessResult();

    private final List<DynamicObject> result = new ArrayList<>();
    /**
     * Holders visited by circularCtrl, then reused by findToDeeteIds; it is cleared before each
     * reuse.
     */
    private final Set<String> circularCtrlUtil = new HashSet<>(16);

    /**
     * Companies visited during the tree walk. In saveData it instead collects the companies
     * reached twice during the delete walk.
     */
    private final Set<String> removingUtil = new HashSet<>(16);

    public InvStructureTableService(InvStructureContext context, String calcRange) {
        ctx = context;
        this.calcRange = calcRange;
    }

    /**
     * The save runs in its own new transaction, only after the whole in-memory build has finished.
     */
    public BusinessResult generate(){
        // 加载组织及股权关系数据。
        prepareData();
        // 构建投资架构表数据返回DynamicObject列表；出现循环股权判断是否影响当前生成节点情况。
        buildInvStructureResult();

        // 删除按照生成范围删除原有数据，保存生成报告。
        PlatUtil.executeWithTXNew(tx->saveData());
        return resultMsg;
    }

    private void prepareData(){
        QFBuilder orgqf = new QFBuilder("model","=", ctx.getModelId());
        orgqf.and("cslscheme","=",ctx.getCslschemeId());
        // Scope is the merge node itself plus every member whose longnumber starts with the merge
        // node's longnumber followed by "!".
        orgqf.and(new QFilter("id","=",ctx.getMergeOrgId())
                .or("longnumber","like",ctx.queryMergeOrg().getLongNumber()+"!%"));

        List<DynamicObject> coll = new ArrayList<>(BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id,number,ctrlorg.number", orgqf.toArray()).values());
        EntityVersioningUtil.filterVersionOrgTree(coll, ctx.getModelId(), ctx.getFyId(), ctx.getPeriodId());

        // 当前合并节点本级及下层组织。
        coll.forEach(org->{
            orgNum2IdMap.put(org.getString("number"),org.getLong("id"));
            if (StringUtil.isNotEmpty(org.getString("ctrlorg.number"))){
                ctrlOrgMap.put(org.getString("number"),org.getString("ctrlorg.number"));
            }
        });

        // 截至当期末的股权关系记录
        QFBuilder qfBuilder = new QFBuilder("model", "=", ctx.getModelId());
        // Only relations invested on or before the last date of the period count.
        qfBuilder.and("investdate", "<=", PeriodUtils.getPeriodLastDate(ctx.getFyId(), ctx.getPeriodId()));
        DynamicObjectCollection invShareRelaDys = QueryServiceHelper.query("bcm_invsharerela",
                "shareholder.longnumber,shareholder.parent.number,shareholder.id,shareholder.number," +
                        "investeecompany.id,investeecompany.number,sharescale,investdate,isout,iscontrol",
                qfBuilder.toArray(), "investdate asc");

        Map<String, DynamicObject> map = new HashMap<>(16);
        invShareRelaDys.forEach(dy -> {
            String investedNumber = dy.getString("investeecompany.number");
            currPerRelaMap.put(dy.getString("shareholder.number") + "_" + investedNumber, dy);
            if (dy.getBoolean("iscontrol")){
                map.compute(investedNumber,(k,oldValue)->{
                    if (oldValue == null){
                        return null;
                    }
                    Date investDateOld = oldValue.getDate("investdate");
                    Date investDateNew = dy.getDate("investdate");
                    if (investDateOld.after(investDateNew)){
                        dy.set("iscontrol",false);
                        return oldValue;
                    }else{
                        oldValue.set("iscontrol",false);
                        return dy;
                    }
                });
            }
        });

    }

    /**
     * Selects one control relation per investee, builds the holder-to-investee control tree,
     * reports cycles, then walks the tree from its roots to create rows.
     */
    private void buildInvStructureResult(){
        Set<String> investOrgNumSet = new HashSet<>(currPerRelaMap.size());
        // 取控制关系，非控制关系单独记录。
        Map<String, DynamicObject> controlRelation = new HashMap<>(16);
        currPerRelaMap.values().forEach(rela -> pickCtrl(controlRelation, rela));

        // 构建控制关系树
        controlRelation.forEach((investeecompany,rela)->{
            investOrgNumSet.add(investeecompany);
            String shareholder = rela.getString("shareholder.number");
            invStrRelaTreeMap.computeIfAbsent(shareholder, v -> new ArrayList<>(10))
                    .add(new InvestStructureTree(rela));
        });

        // 以投资方不在被投资方集合中，即为底层股东单位。
        Set<String> rootOrgSet = new HashSet<>(invStrRelaTreeMap.keySet());
        // Example: relations A→B and B→C give holders {A, B} and investees {B, C}, so only A is a
        // root.
        rootOrgSet.removeAll(investOrgNumSet);

        circularCtrl();

        // Outside full calculation only the merge node's control org is walked, so companies
        // outside its control chain get no rows.
        if (!"3".equals(calcRange)){
            String ctrlOrg = ctrlOrgMap.get(ctx.queryMergeOrg().getNumber());
            if (ctrlOrg == null){
                resultMsg.removeLowLevelMsgAppend(BusinessResult.NotificationEnum.SUCCESS,
                        ResManager.loadKDString("当前合并节点控股组织不能为空","InvStructureTableService_2",
                                "fi-bcm-business",new Object[0]));
                // Returns before any walk, so result stays empty when saveData runs.
                return;
            }
            rootOrgSet = Collections.singleton(ctrlOrg);
        }

        rootOrgSet.forEach(rootOrg->{
            buildInvDynamicObject(new InvestStructureTree(null, rootOrg),1);
        });
        // Cleared so that saveData can reuse the set as its marker of companies reached twice.
        removingUtil.clear();
    }

    /**
     * A relation qualifies for control only when it is flagged iscontrol and its holder lies in
     * the loaded org scope. When two qualify for the same investee, the one with the later
     * investdate stays and the other goes to num2NoControlDys. On equal dates the one processed
     * later stays. Every non-qualifying relation goes to num2NoControlDys as well.
     */
    private void pickCtrl(Map<String, DynamicObject> controlRelation, DynamicObject rela) {
        String shareholder = rela.getString("shareholder.number");
        String investeecompany = rela.getString("investeecompany.number");
        // 仅投资方在当前组织架构内的控股关系作为控制关系，同一被投资方保留投资日期最新的一条。
        if (rela.getBoolean("iscontrol") && orgNum2IdMap.containsKey(shareholder)) {
            DynamicObject oldControl = controlRelation.put(investeecompany,rela);
            if (Objects.nonNull(oldControl)){
                if (oldControl.getDate("investdate").after(rela.getDate("investdate"))){
                    // Restoring the older entry makes put return the newer relation, so oldControl
                    // now holds the one being demoted.
                    oldControl = controlRelation.put(investeecompany,oldControl);
                }
                num2NoControlDys.put(investeecompany,oldControl);
            }
        }else {
            num2NoControlDys.put(investeecompany,rela);
        }
    }

    /**
     * Only holders that are also some org's control org are checked. A control org already passed
     * through during an earlier search is skipped. s1 is the first org found whose control org it
     * is, and it names the merge node in the message.
     */
    private void circularCtrl() {
        // 判断所有控股，投资方是否存在循环，是的进行提示。
        // 取得所有控股组织与所有投资方重复的关系是控股循环。
        Collection<String> ctrlOrgs = ctrlOrgMap.values();
        Set<String> ctrlRela = new HashSet<>(invStrRelaTreeMap.keySet());
        ctrlRela.retainAll(ctrlOrgs);
        ctrlRela.forEach(ctlOrg->{
            if (circularCtrlUtil.contains(ctlOrg))return;
            String s1 = ctrlOrgMap.entrySet().stream().filter(entry -> entry.getValue().equals(ctlOrg)).findFirst().map(Map.Entry::getKey).orElse("");
            StringJoiner msg = new StringJoiner(" -> ");
            // Each recursion wraps the parent's action with its own investee, so the path is only
            // added once the walk returns to the start. Example: A controls B and B controls A
            // gives "A -> B -> A".
            buildMsg(ctlOrg,ctlOrg,msg,()-> msg.add(ctlOrg));
            if (msg.length() > 0){
                String tip = String.format(ResManager.loadKDString("合并节点[%1$s]控股关系[%2$s]形成循环控股，请修正！","InvStructureTableService_4",
                        "fi-bcm-business",new Object[0]),s1,msg);
                resultMsg.removeLowLevelMsgAppend(BusinessResult.NotificationEnum.TIP,tip);
            }
        });
        circularCtrlUtil.clear();
    }

    /**
     * Depth-first over the control relations starting at ctlOrg. A hit needs the child to equal
     * the start while the current holder differs from it, so a holder that directly controls
     * itself is not reported.
     */
    private boolean buildMsg(String rootCtlOrg,String ctlOrg,StringJoiner msg,Supplier<StringJoiner> action){
        for (InvestStructureTree tree : invStrRelaTreeMap.getOrDefault(ctlOrg, Collections.emptyList())) {
            String invest = tree.getInvest();
            // Marks the holder so that circularCtrl does not start a new search from an org
            // already on a searched path.
            circularCtrlUtil.add(ctlOrg);
            if (invest.equals(rootCtlOrg) && !rootCtlOrg.equals(ctlOrg)){
                action.get();
                msg.add(invest);
                return true;
            }
            buildMsg(rootCtlOrg,invest,msg,()->{
                action.get();
                return msg.add(invest);
            });
        }
        return false;
    }

    /**
     * Each company is handled once, and because each investee has a single control holder, only
     * circular control can reach it again. The company is marked before the level and member
     * checks, so a company cut off there is not retried.
     */
    private void buildInvDynamicObject(InvestStructureTree relaNode, int level){
        if (!removingUtil.add(relaNode.getInvest())){
            return;
        }
        if (level > getMaxCompanyLevel()){
            return;
        }
        // A company missing from the model's entity members is skipped along with its whole
        // subtree.
        IDNumberTreeNode orgTree = MemberReader.findEntityMemberByNum(ctx.getModelNum(), relaNode.getInvest());
        if (IDNumberTreeNode.NotFoundTreeNode.equals(orgTree)){
            return;
        }
        // 根节点没有投资方，不生成记录。
        if(relaNode.getInvest() != null && relaNode.getHolder() != null) {
            setInvTableDy( relaNode);
        }
        invStrRelaTreeMap.getOrDefault(relaNode.getInvest(),new ArrayList<>(0))
                .forEach(rela-> buildInvDynamicObject(rela,level+1));
    }

    private void setInvTableDy(InvestStructureTree relaNode) {
        DynamicObject invTableDy = BusinessDataServiceHelper.newDynamicObject("bcm_invstructuretable");
        result.add(invTableDy);
        invTableDy.set("model", ctx.getModelId());
        invTableDy.set("cslscheme", ctx.getCslschemeId());
        invTableDy.set("scenario", ctx.getScenarioId());
        invTableDy.set("year", ctx.getFyId());
        invTableDy.set("period", ctx.getPeriodId());

        // entity comes from the scope map and gets no id for an investee outside the merge node's
        // subtree. pentity is looked up among the model's members.
        invTableDy.set("entity", orgNum2IdMap.get(relaNode.getInvest()));
        invTableDy.set("pentity", MemberReader.findEntityMemberByNum(ctx.getModelNum(),
                relaNode.getHolder()).getId());
        // directscale is the control relation's own share scale.
        invTableDy.set("directscale",relaNode.getValue("sharescale"));
        // Lists every non-control holder of this investee, including a demoted control relation.
        // Holders that ctx cannot find are left out, and each listed share goes to indirectscale.
        Set<DynamicObject> noControlDys = num2NoControlDys.get(relaNode.getInvest());
        if (noControlDys.size()>0) {
            DynamicObjectCollection otherholders = invTableDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject relaDy : noControlDys) {
                IDNumberTreeNode shareholder = ctx.queryOrg(relaDy.getString("shareholder.number"));
                if (!IDNumberTreeNode.NotFoundTreeNode.equals(shareholder)){
                    DynamicObject otherholder = otherholders.addNew();
                    otherholder.set("shareholder", shareholder.getId());
                    otherholder.set("indirectscale", relaDy.getBigDecimal("sharescale"));
                }
            }
        }
    }

    private void saveData() {
        String ctrlOrg = ctrlOrgMap.get(ctx.queryMergeOrg().getNumber());
        // 合并节点不能在计算范围内。
        orgNum2IdMap.remove(ctrlOrg);
        // Delete scope is the same scheme, scenario, year and period, limited to entities left in
        // the org scope.
        QFBuilder qfBuilder = new QFBuilder("cslscheme", "=", ctx.getCslschemeId());
        qfBuilder.add("scenario", "=", ctx.getScenarioId());
        qfBuilder.add("year", "=", ctx.getFyId());
        qfBuilder.add("period", "=", ctx.getPeriodId());
        qfBuilder.add("entity.number", "in", orgNum2IdMap.keySet());

        // 全部计算需要删除整体环境数据。
        if ("3".equals(calcRange)) {
            invStrRelaTreeMap.clear();
            DeleteServiceHelper.delete("bcm_invstructuretable", qfBuilder.toArray());
        }else {
            circularCtrlUtil.clear();
            removingUtil.clear();
            // 删除按照条件下层所有单位。
            Map<String,List<DynamicObject>> oldDataMap = QueryServiceHelper.query("bcm_invstructuretable",
                    "id,pentity.number", qfBuilder.toArray())
                    .parallelStream().collect(Collectors.groupingBy(p->p.getString("pentity.number")));
            Set<Long> toDeeteIds = new HashSet<>(100);
            // Starting at the control org, collects the ids of old rows whose parent is reached
            // through the new control tree.
            findToDeeteIds(ctrlOrg,toDeeteIds,oldDataMap);
            QFBuilder relaIdQf = new QFBuilder("id","in",toDeeteIds);
            DeleteServiceHelper.delete("bcm_invstructuretable", relaIdQf.toArray());
            // A company reached twice means the control tree below the control org is circular. In
            // that case the old rows are already deleted, the new result is not saved, and no
            // message is added.
            if (!removingUtil.isEmpty()){
                return;
            }
        }
        if(result.isEmpty()){
            resultMsg.removeLowLevelMsgAppend(BusinessResult.NotificationEnum.SUCCESS,ResManager.loadKDString("生成报告为空。",
                    "InvStructureTableService_3","fi-bcm-business",new Object[0]));
        }else {
            SaveServiceHelper.save(result.toArray(new DynamicObject[0]));
        }

    }

    /**
     * Depth-first over invStrRelaTreeMap. circularCtrlUtil stops revisits, and removingUtil
     * records each company where a revisit happened.
     */
    private void findToDeeteIds(String ctrlOrg,Set<Long> toDeeteIds
            ,Map<String,List<DynamicObject>> oldDataMap){
        if (!circularCtrlUtil.add(ctrlOrg)){
            removingUtil.add(ctrlOrg);
            return;
        }
        oldDataMap.getOrDefault(ctrlOrg,new ArrayList<>(0)).forEach(p->toDeeteIds.add(p.getLong("id")));
        invStrRelaTreeMap.getOrDefault(ctrlOrg, new ArrayList<>(0))
                .forEach(p-> findToDeeteIds( p.getInvest(),toDeeteIds,oldDataMap));
    }

    public static int getMaxCompanyLevel() {
        return MAX_COMPANY_LEVEL;
    }

    public static int getMaxShareholderLevel() {
        return MAX_SHAREHOLDER_LEVEL;
    }

}
