/*
 * Controls which member combinations are locked in input state. doPrePareData loads the
 * audit-trail and process members that come from entry adjustment, and the fixed entity.
 * doCheckSingle then judges each combination from its audit trail and process. It also compares
 * the resolved currency with the entity's own currency, and for other processes uses write
 * permission and those adjustment sets.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * description:1.录入态下的维度成员自环境管控
 */
public class InputMemberAccess extends AbstractBizStatusAccess {

    private Set<String> adjustAt;
    private Set<String> adjustBp;
    private IDNumberTreeNode fixOrg;


    public InputMemberAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.InputMemberControl.getCode();
    }

    @Override
    protected void doPrePareData() {

        // Both queries are scoped to the current model by its id.
        DynamicObjectCollection atDoc = QueryServiceHelper.query("bcm_audittrialmembertree", "number,datasource", new QFilter[]{new QFilter("model.id", "=", Long.valueOf(getModelId()))});
        DynamicObjectCollection bpDoc = QueryServiceHelper.query("bcm_processmembertree", "number,datasource", new QFilter[]{new QFilter("model.id", "=", Long.valueOf(getModelId()))});
        // adjustAt keeps audit-trail members whose datasource equals the ENTRYADJUSTMENT index,
        // and adjustBp keeps process members whose datasource is "2".
        adjustAt = atDoc.stream().filter(d -> d.getString("datasource").equals(DataSourceEnum.ENTRYADJUSTMENT.getOIndex()))
                .map(m -> m.getString("number")).collect(Collectors.toSet());
        adjustBp = bpDoc.stream().filter(d -> d.getString("datasource").equals("2"))
                .map(m -> m.getString("number")).collect(Collectors.toSet());

        // Stays null when the entity is not fixed; the final branch of doCheckSingle then falls
        // back to the combination's own entity.
        fixOrg = getMemberFromFixDim(DimTypesEnum.ENTITY.getNumber());
    }


    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {

        //当前维度
        String at = comb.get(DimTypesEnum.AUDITTRIAL.getNumber());
        String process = comb.get(DimTypesEnum.PROCESS.getNumber());
        String currency = comb.get(DimTypesEnum.CURRENCY.getNumber());

        //当前主体
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(_ctx.getQueryCommandInfo().getModelNumber(), comb.get(DimTypesEnum.ENTITY.getNumber()));

        // The currency is replaced by the second value of the pair returned for this entity,
        // process and currency, and every comparison below uses that resolved value.
        Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgNode.getId(), process, currency, 0L, 0L);
        currency = pair.p2;

        // Audit trails in the checker's CWP-type set follow their own rules before the general
        // ones.
        if(_ctx.getEffCombChecker().getAtCWPNums().contains(at)){
            // ERAdj under a CWP-type audit trail is never locked.
            if("ERAdj".equals(process)){
                return false;
            }
            // Example: with an entity currency of CNY and a resolved currency of CNY this returns
            // true; with any other resolved currency it returns false.
            if("RAdj".equals(process)){
                //币种是否为主体本位币
                if(currency.equals(orgNode.getCurrency())){
                    return true;
                }else return false;
            }
            // Any other process under a CWP-type audit trail is locked.
            return true;

        }else{

            // Outside the CWP-type set, RAdj compares currencies only for the "CWP" audit trail
            // and is locked for every other audit trail.
            if("RAdj".equals(process)){
                //币种是否为主体本位币
                if("CWP".equals(at)){
                    if(currency.equals(orgNode.getCurrency())){
                        return true;
                    }else return false;
                }
                return true;
            }else if("IRpt".equals(process)){

                //币种是否为主体本位币
                if("EntityInput".equals(at)){
                    // For IRpt, only the "EntityInput" audit trail depends on the currency match;
                    // other audit trails are locked.
                    if(currency.equals(orgNode.getCurrency())){
                        return true;
                    }else return false;
                }
                return true;

            }else{
                // 优先取固定维度中的组织成员
                IDNumberTreeNode org = fixOrg != null ? fixOrg :
                        getMember(DimTypesEnum.ENTITY.getNumber(), comb.get(DimTypesEnum.ENTITY.getNumber()));
                // A process that cannot be written for this entity, judged by whether the entity
                // is a leaf, is locked. Otherwise the result is whether the audit trail or the
                // process is an entry-adjustment member.
                if(!_ctx.getEffCombChecker().checkBpCanWrite(org.isLeaf(), process)){
                    return true;
                }

                // 审计线索或流程为录入调整类成员
                return adjustAt.contains(at) || adjustBp.contains(process);
            }




        }


    }
}
