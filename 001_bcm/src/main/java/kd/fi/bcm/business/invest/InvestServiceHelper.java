/*
 * Static helpers for the investment module. The query methods read investment change entries,
 * shareholding relations and configured change accounts, filtered by investee company, model or
 * account. Two formula helpers parse a formula with ExpressParser: one resolves its account and
 * change-type members to names, the other appends a dimension member to most of its functions. The
 * copy path starts at PeriodCopy, which calls copyMergermodule once for each enabled module type.
 * copyMergermodule resolves the organisations, builds filters through setInvModuleQFilter and
 * selectStorageIds, and clones the source-period rows. Merge-node rows go through mergeNodeUpdate
 * and the submit check in filterSubmitNode; the other modules have their target rows deleted and
 * then re-saved.
 */
package kd.fi.bcm.business.invest;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MergeControlHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.invest.InvCopyModuleEnum;
import kd.fi.bcm.common.enums.invest.InvCopyWayEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.formula.EncoderService;

public class InvestServiceHelper {

    /**
     * Select list for bcm_invchangeentry: the base change fields followed by five conversion
     * groups, each holding a currency, a rate and a converted amount.
     */
    public static final String INVCHANGEENTRY = "shareholder,holderec,changedate,changetype,changeamount,account,remark," +
            "cvt1currenyid,rate1id,change1amount,cvt2currenyid,rate2id,change2amount,cvt3currenyid,rate3id,change3amount," +
            "cvt4currenyid,rate4id,change4amount,cvt5currenyid,rate5id,change5amount";
    public static final String INVSHARERELA = "shareholder,changetype,invchangetype,sharescale,investdate," +
            "isout,investamount,holderec,remark,changescale,iscontrol";
    /**
     * Wider select list used by queryInvShareRelaByModelID, which adds audit fields, model and
     * investee currency to the shareholding fields.
     */
    public static final String INVSHARERELAFIELD = "shareholder,investeecompany,changescale,sharescale,investdate,isout,investamount,holderec,invcompanycurrency,remark," +
            "creatorid,createtime,modifierid,modifytime,model,changetype,iscontrol,invchangetype";
    private static final String SYSTEM_TYPE = "fi-bcm-formplugin";


    /**
     * 统计出资变动
     *
     * @param invOrgId 被投公司id
     */
    public static DynamicObjectCollection queryInvChangeEntry(long invOrgId) {
        // Only the investee filter is applied, so entries for every account come back; the
        // overload below narrows them to one account.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("investeecompany", QCP.equals, invOrgId));
        return QueryServiceHelper.query("bcm_invchangeentry", INVCHANGEENTRY,
                qfBuilder.toArray());
    }


    /**
     * 统计出资变动
     *
     * @param invOrgId 被投公司id
     */
    public static DynamicObjectCollection queryInvChangeEntry(long invOrgId, long accountId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("investeecompany", QCP.equals, invOrgId));
        qfBuilder.add(new QFilter("account", QCP.equals, accountId));
        return QueryServiceHelper.query("bcm_invchangeentry", INVCHANGEENTRY, qfBuilder.toArray());
    }

    /**
     * 股权关系统计
     */
    public static DynamicObjectCollection queryInvShareRela(long invOrgId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("investeecompany", QCP.equals, invOrgId));
        return QueryServiceHelper.query("bcm_invsharerela", INVSHARERELA,
                qfBuilder.toArray());
    }



    /**
     * Returns every shareholding relation of the model, ordered by investdate.
     */
    public static DynamicObjectCollection queryInvShareRelaByModelID(long modelId){
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        DynamicObject[] rela = BusinessDataServiceHelper.load("bcm_invsharerela",
                INVSHARERELAFIELD,
                qFilter.toArray(), "investdate");

        // The first load returns full objects; only their ids are kept here, and the query below
        // re-reads the same rows as a flat collection ordered by investdate.
        Set<Long> ids=Arrays.stream(rela).map(r->r.getLong("id")).collect(Collectors.toSet());
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("id", QCP.in, ids));
        return QueryServiceHelper.query("bcm_invsharerela",
                INVSHARERELAFIELD,qfBuilder.toArray(), "investdate");

    }

    public static DynamicObjectCollection queryInvShareRelaECByModel(long modelId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", QCP.equals, modelId));
        return QueryServiceHelper.query("bcm_invsharerela", "holderec,invcompanycurrency",
                qfBuilder.toArray());
    }


    /**
     * 获取该模型下维护过的出资变动科目配置
     */
    public static DynamicObjectCollection getInvChangeAccountSetting(long modelId) {
        // One row per configured record, with the account's id, number and name read through the
        // account reference; duplicates are not removed.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_invchangeacct",
                "account.id,account.number,account.name",
                new QFilter[]{new QFilter("model", QCP.equals, modelId)});
        return doc;
    }

    /**
     * 对公式进行翻译
     */
    public static String translateInvformla(String formula, long modelid) throws Exception {
        // Only the first parsed function is examined, so any later functions in the formula do not
        // affect the result.
        ExpressParser parser = new ExpressParser();
        EncoderService encoder = new EncoderService();
        Pair<String, List<IFormula>> pair = parser.parse(formula, encoder);
        String aNumber = "";
        String atNumber = "";
        // A parameter is read as dimension.member when its dot is past the first character. For
        // example "A.1001" sets aNumber to "1001" and "CT.X1" sets atNumber to "X1". A later
        // parameter with the same prefix overwrites an earlier one.
        for (ParamItem paramItem : pair.p2.get(0).getParamList()) {
            int index = paramItem.toString().indexOf('.');
            if (index > 0) {
                String dimNumber = paramItem.toString().substring(0, index);
                if (dimNumber.equals("A")) {
                    aNumber = paramItem.toString().substring(index + 1);
                } else if (dimNumber.equals("CT")) {
                    atNumber = paramItem.toString().substring(index + 1);
                }
            }
        }

        // The member name is read straight from the returned object, so a number that matches no
        // member in the model fails here.
        DynamicObject accountMember = DimensionServiceHelper.queryMemberNameByNumber("bcm_accountmembertree", modelid, aNumber);
        String result = accountMember.getString("name");

        //出资变动类型开启时 拼接|
        if (MemberReader.isExistChangeTypeDimension(modelid)) {
            DynamicObject changeTypeMember = DimensionServiceHelper.queryMemberNameByNumber("bcm_changetypemembertree", modelid, atNumber);
            result = result + '|' + changeTypeMember.getString("name");
        }

        return result;
    }

    /**
     * shortnumber 二级代码
     * dimmem 维度成员短编码
     * 给配置好的各维度取数公式中除单元格外的其他维度添加上对应维度成员
     *
     * @param formula    单元格取数公式
     * @param shortnumber  二级代码
     * @param dimmem 维度成员短编码
     */
    public static String addDimToFormula(String formula, String shortnumber, String dimmem) {
        // Null or empty formulas are returned unchanged, before any parsing.
        if (StringUtils.isEmpty(formula)) {
            return formula;
        }
        ExpressParser parser = new ExpressParser();
        EncoderService coder = new EncoderService();
        // Placeholder pair, replaced by the parse result. A parse failure is rethrown as
        // IllegalArgumentException with the original exception kept as its cause.
        Pair<String, List<IFormula>> pair = Pair.onePair(null, null);
        try {
            //转化成字母形式单元格
            pair = parser.parse(formula, coder);
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        List<String> formulas = new ArrayList<>(pair.p2.size());
        for (IFormula f : pair.p2) {
            // The added parameter is shortnumber and dimmem joined by a dot; for shortnumber "S"
            // and dimmem "m" it reads "S.m".
            ParamItem pi = new ParamItem(shortnumber + '.' + dimmem);
            // Inv, Esp and Bn functions keep their parameters as they are; every other function
            // gets the extra parameter appended.
            if (!f.getName().equals(FormulaEnum.Inv.name())
                    && !f.getName().equals(FormulaEnum.Esp.name()) && !f.getName().equals(FormulaEnum.Bn.name())) {
                f.getParamList().add(pi);
            }
            formulas.add(f.toString());
        }
        // Reassembles the full formula text from the per-function strings and the expression
        // skeleton returned by the parser in pair.p1.
        formula = ChkCheckServiceHelper.fixFoemulaIntoLetter(formulas, pair.p1);
        return formula;
    }


    /**
     * 复制统计模块合并节点数据
     * @param moduleList    本期复制前的合并节点数据
     * @param numbers       要处理模块的组织id及编码
     */
    public static Object[] mergeNodeUpdate(List<DynamicObject> moduleList,Map<String,Long> numbers,
                                           Long mode, Long scenario, Long year, Long period) {
        // Builds a map from organisation id to merge data source, leaving out organisations whose
        // node is already submitted or archived, so their stored data is not overwritten.
        Map<Long, String> data = new HashMap<>(16);
        // 检查是否提交合并节点
        Map<Long,McStatus> submitNode =  filterSubmitNode(mode,scenario,year,period,
                numbers.values().stream().collect(Collectors.toSet())  );
        moduleList.stream().forEach(e-> {
            String orgNum = e.getString("org.number");
            Long orgId = e.getLong("org.id");

            // Rows without an org id are resolved through the number-to-id map using the org
            // number.
            if(null == orgId) {
                orgId = numbers.get(orgNum);
            }
            if( !submitNode.containsKey(orgId) ) {
                data.put(orgId, e.getString("mergedatasource"));
            }

        });
        // Returns whatever saveMergeDataSet returns; copyMergermodule calls this method but does
        // not use the result.
        return MergeControlHelper.saveMergeDataSet(mode, scenario, year, period, data);
    }

    /**
     * 筛选已提交合并节点
     * @return Map<Long,McStatus> key 合并节点Id value 合并节点状态
     */
    public static  Map<Long,McStatus> filterSubmitNode(Long mode,Long scenario, Long year, Long period,Set<Long> orgIds) {
        Map<Long, McStatus> batchMcStatus = McStatus.batchGetMcStatus(mode,orgIds,scenario, year, period);
        // An organisation counts as blocked when its archive status is archived or its flow status
        // is submitted; all other statuses are dropped from the map.
        Map<Long,McStatus> collect= batchMcStatus.entrySet().stream().filter(status -> status.getValue().getArchive().isArchive()
                || status.getValue().getFlow().isSubmit() ).collect(Collectors.toMap(k->k.getKey(),v->v.getValue()));
        return collect;
    }


    /**
     * Fixed copy order: merge node, then merge structure, then invest reference. Each type string
     * is also the key of its on/off flag in returnData.
     */
    private  static  final String[] copyModuleName = {InvCopyModuleEnum.MERGE_NODE.type(),
            InvCopyModuleEnum.MERGE_STRUCT.type(),InvCopyModuleEnum.INVEST_REF.type() };

    /**
     * returnData must hold a Boolean for each module type, because a missing key unboxes null and
     * throws. The returned Tuple holds a failure flag, the header text and the detail text.
     */
    public static Tuple PeriodCopy(Map returnData, DynamicObject selectedNode,
                                   Long mode, Long scenario, Long year, Long period) {
        StringBuilder header = new StringBuilder();
        StringBuilder detail = new StringBuilder();
        // An AtomicBoolean is used because a local variable captured by the lambda cannot be
        // reassigned.
        AtomicBoolean resultStatus = new AtomicBoolean(false);
        Arrays.stream(copyModuleName).forEach(module->{
            Boolean moduleFlag = (Boolean) returnData.get(module);
            if (moduleFlag) {
                Pair<String,String> result = copyMergermodule( returnData, selectedNode, module, mode, scenario, year, period);
                // A non-blank header marks a module that failed. The flag is set and its messages
                // are appended, one line per module.
                if ( kd.bos.dataentity.utils.StringUtils.isNotBlank(result.p1) ) {
                    resultStatus.getAndSet(true);
                    header.append( result.p1).append("\n");
                    detail.append( result.p2).append("\n");
                }
            }
        });

        return new Tuple(resultStatus.get(),header.toString(), detail.toString()) ;
    }


    private static Pair<String,String> copyMergermodule(Map returnData, DynamicObject selectedNode, String module,
                                                        Long mode, Long scenario, Long year, Long period) {
        // The source period comes from returnData (yearId, periodId); the target year and period
        // come from the method arguments.
        String copyway = (String) returnData.get("copyway");
        Long fromYearId = (Long) returnData.get("yearId");
        Long fromPeriodId = (Long) returnData.get("periodId");
        QFBuilder baseqf = new QFBuilder("model", QCP.equals, mode);
        baseqf.add("scenario", QCP.equals, scenario);
        baseqf.add("year", QCP.equals, fromYearId);
        baseqf.add("period", QCP.equals, fromPeriodId);
        QFBuilder moduleQf = new QFBuilder();
        QFBuilder moduleDelQf = new QFBuilder();
        List<DynamicObject> moduleList = new ArrayList<>(10);
        Date now = new Date();
        long userId = Long.parseLong(RequestContext.get().getUserId());
        Map<String,Long> numbers = new HashMap<>(16);
        //判断多次节点的长编码，留最短种类
        Map<String, String> longnumbers = new HashMap<>(16);
        // NODE_ONLY copies just the selected node. Otherwise all non-leaf entity members are
        // taken: with copyway "2" only those under the selected node's longnumber, otherwise every
        // member under the "Entity" root.
        if(InvCopyWayEnum.NODE_ONLY.type().equals(copyway)){
            numbers.put(selectedNode.getString("number"), selectedNode.getLong("id"));
        }else {
            QFBuilder unitOrgQf = new QFBuilder("model", QCP.equals, mode);
            unitOrgQf.add( "isleaf" , QCP.equals, false );
            if("2".equals(copyway)){
                unitOrgQf.add("longnumber", QCP.like, selectedNode.getString("longnumber") + "!%");
            }else {
                unitOrgQf.add("longnumber", QCP.like, "Entity!%");
            }
            Collection<DynamicObject> unitOrgs = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id,number,longnumber", unitOrgQf.toArray()).values();
            numbers.put(selectedNode.getString("number"), selectedNode.getLong("id"));
            // One number can appear at several positions in the tree, so the id with the shortest
            // longnumber is kept. For example "Entity!X" (8 characters) beats "Entity!G!X" (10
            // characters). The selected node is not recorded in longnumbers, so any tree row with
            // the same number replaces its id.
            unitOrgs.forEach(org -> {
                String number = org.getString("number");
                String longnumber = org.getString("longnumber");
                String oldLongnumber = longnumbers.get(number);
                if(kd.fi.bcm.fel.common.StringUtils.isBlank(oldLongnumber) || longnumber.length() < oldLongnumber.length()){
                    numbers.put(number, org.getLong("id"));
                    longnumbers.put(number, longnumber);
                }
            });
        }
        setInvModuleQFilter(moduleQf,moduleDelQf, module, numbers,mode);
        // Loads the source-period rows of this module for the resolved organisations, combining
        // the module filter with the model, scenario and source year and period.
        Collection<DynamicObject> moduleData = BusinessDataServiceHelper.loadFromCache( InvCopyModuleEnum.getModuleEnumBy(module).entityName(), moduleQf.and(baseqf).toArray()).values();
        moduleData.forEach(s->{
            // Each source row is cloned and moved to the target year and period, stamped with the
            // current user and time.
            DynamicObject target = (DynamicObject) OrmUtils.clone(s, false, true);
            target.set("year_id", year);
            target.set("period_id", period);
            target.set("modifier", userId);
            target.set("modifytime", now);
            moduleList.add(target);
        });
        // Selects rows of the target period; combined with the delete filter it marks the rows
        // that the copy replaces.
        QFBuilder qfDelete = new QFBuilder("model", QCP.equals, mode);
        qfDelete.add("scenario", QCP.equals, scenario);
        qfDelete.add("year", QCP.equals, year);
        qfDelete.add("period", QCP.equals, period);
        //合并节点判断提交状态
        if( module.equals(InvCopyModuleEnum.MERGE_NODE.type()) ){
            Collection<DynamicObject> currData = BusinessDataServiceHelper.loadFromCache(InvCopyModuleEnum.getModuleEnumBy(module).entityName(), moduleDelQf.and(qfDelete).toArray()).values();
            // For each current target row, the list of copied org numbers is built again and
            // checked for that row's number.
            List<DynamicObject> diffList = currData.stream().filter(c -> !moduleList.stream().map(m->m.get("org.number") ).collect(Collectors.toList()).contains(c.get("org.number"))).collect(Collectors.toList());
            diffList.stream().forEach(diff -> diff.set("mergedatasource","1"));
            moduleList.addAll(diffList);
            mergeNodeUpdate(moduleList,numbers, mode, scenario, year, period);
            // After the update, the status of every resolved organisation is checked again. Any
            // submitted or archived node turns the result into a failure message with the blocked
            // count and one detail line per node.
            Map<Long, McStatus> submitNodes = filterSubmitNode(mode,scenario,year,period,
                    numbers.values().stream().collect(Collectors.toSet())  );
            if ( !submitNodes.isEmpty() ) {
                StringBuilder header = new StringBuilder();
                StringBuilder detail = new StringBuilder();

                String headermsg = String.format(ResManager.loadKDString("复制合并节点信息失败%s个。",
                        "InvRelationSearchPlugin_53", SYSTEM_TYPE, new Object[0]), submitNodes.size() );
                header.append(headermsg );
                submitNodes.entrySet().stream().forEach(nodes->{
                    IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(mode,nodes.getKey());
                    String orgNumber = orgNode.getNumber();
                    String detailmsg = String.format(ResManager.loadKDString("[%1$s]合并节点组织流程数据已在智能合并中%2$s,合并节点信息无法更新。",
                            "InvRelationSearchPlugin_54", SYSTEM_TYPE, new Object[0]),orgNumber,
                            convertMergerStatusDesc( nodes.getValue()  ));
                    detail.append(detailmsg).append("\n");
                });
                return new Pair<>( header.toString(), detail.toString());
            }
        }else if(!moduleList.isEmpty()) {
            //合并结构 合并单位引用信息
            DeleteServiceHelper.delete(InvCopyModuleEnum.getModuleEnumBy(module).entityName()
                    , moduleDelQf.and(qfDelete).toArray());
            SaveServiceHelper.save(moduleList.toArray(new DynamicObject[0]));
        } 
        // A pair of nulls signals success to PeriodCopy.
        return new Pair<>( null,null);
    }

    /**
     * Submitted is checked before archived, so a node that is both is reported as submitted; a
     * node that is neither gives an empty string.
     */
    private static String convertMergerStatusDesc(McStatus status) {
        if(status.getFlow().isSubmit()) {
             return ResManager.loadKDString("已提交", "InvestServiceHelper_0", "fi-bcm-business", new Object[0]);
        }
        if(status.getArchive().isArchive()) {
            return ResManager.loadKDString("已归档", "InvestServiceHelper_1", "fi-bcm-business", new Object[0]);
        }
        return "";
    }

    /**
     * 模块查询条件
     */
    private static void setInvModuleQFilter(QFBuilder moduleQf, QFBuilder moduleDelQf, String module,
                                            Map<String, Long> numbers,Long mode) {
        // The source filter uses only the ids of non-shared members, while the delete filter uses
        // those ids together with the resolved ids in numbers. Target rows of either kind are
        // therefore removed, but only non-shared rows are copied.
        Set<Long> storageIds = selectStorageIds(numbers.keySet(), mode);
        HashSet<Long> allIds = Sets.newHashSet(numbers.values());
        allIds.addAll( storageIds );

        if(module.equals(InvCopyModuleEnum.MERGE_NODE.type())){//合并节点
            moduleQf.add("org", QCP.in,storageIds);
            moduleDelQf.add("org", QCP.in,allIds);
        }else if(module.equals(InvCopyModuleEnum.MERGE_STRUCT.type())){//合并结构
            // The merge structure is keyed by parent organisation number, so its read filter and
            // delete filter are the same.
            moduleQf.add("orgpnumber", QCP.in,numbers.keySet());
            moduleDelQf.add("orgpnumber", QCP.in,numbers.keySet());
        }else if(module.equals(InvCopyModuleEnum.INVEST_REF.type())){//合并单位引用
            moduleQf.add("orgunit", QCP.in,storageIds);
            moduleDelQf.add("orgunit", QCP.in,allIds);
        }


    }

    /**
     * Collects ids of the model's entity members whose number is in the given set and whose
     * storage type is not SHARE; one number can yield several ids.
     */
    public static Set<Long> selectStorageIds(Set<String> numbers, Long mode) {
        Set<Long> ids = new HashSet<>( numbers.size() );
        QFBuilder qf = new QFBuilder("model",QCP.equals,mode);
        qf.add("number",QCP.in,numbers);
        qf.add("storagetype", "!=" , StorageTypeEnum.SHARE.getOIndex());
        DynamicObjectCollection storageIds = QueryServiceHelper.query("bcm_entitymembertree","id",qf.toArray());
        storageIds.forEach(row->ids.add( row.getLong("id")) );
        return ids;
    }


}
