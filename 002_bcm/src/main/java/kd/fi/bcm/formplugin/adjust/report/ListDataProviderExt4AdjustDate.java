/*
 * Post-processes each page of adjustment data rows before they are displayed. It shows business
 * type names in place of their codes, blanks zero debit and credit amounts, and fills a
 * merge-party member for relation-process rows. It also relabels each dimension member as "number
 * | name" and blanks the amounts on rows the user may not see. The model is taken from the
 * bcm_rptadjustdata record of the first row, and permission checks are skipped when that model is
 * in getLimitedModelListByUser. getQueryResult strips trailing zeros from summary totals.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

public class ListDataProviderExt4AdjustDate extends ListDataProvider {


    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection doc = super.getData(start, limit);
        if(doc.size()<=0){
            return doc;
        }
        // Rows whose type has no process field are returned exactly as loaded.
        if(doc.get(0).getDataEntityType().getProperties().stream().noneMatch(e->"process".equals(e.getName()))){
            return doc;
        }
        DynamicObject elim = QueryServiceHelper.queryOne("bcm_rptadjustdata","model",
                new QFilter[]{new QFilter("id","=",doc.get(0).get("id"))});
        SchemeContext context = new SchemeContext(elim.getLong("model"));
        boolean isModelOwner = MemberPermHelper.getLimitedModelListByUser().contains(context.getModel());
        DynamicObject member = null;
        Map<String,String> bizTypeShow = AdjustBusinessTypeUtil.getBizType(context.getModel());
        String bussnesstypeName = null;
        CloneUtils cloneUtils = new CloneUtils(true,false);
        for (DynamicObject dy:doc){
            bussnesstypeName = bizTypeShow.get(dy.getString("adjust.bussnesstype"));
            if (bussnesstypeName != null) {
                dy.set("adjust.bussnesstype", bussnesstypeName);
            }
            // BigDecimal.equals compares scale as well as value, so only a zero held at scale 10,
            // such as 0E-10, is blanked.
            if(BigDecimal.ZERO.setScale(10).equals(dy.getBigDecimal("debit"))){
                dy.set("debit",null);
            }
            if(BigDecimal.ZERO.setScale(10).equals(dy.getBigDecimal("credit"))){
                dy.set("credit",null);
            }
            member = null;
            // Only rows whose process number is a relation process get a merge member; every other
            // row gets null.
            boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(dy.getString("process.number"));
            if (hasMerge){
                IDNumberTreeNode idNumberTreeNode = MemberReader.findMemberById(context.getModel(), "bcm_entitymembertree" , AdjustmentServiceHelper.transformDimid(dy,"merge"));
                // When the merge id has no tree node, the row's own adjust entity is looked up
                // instead.
                if (IDNumberTreeNode.NotFoundTreeNode.equals(idNumberTreeNode))
                    idNumberTreeNode = MemberReader.findMemberById(context.getModel(), "bcm_entitymembertree" , AdjustmentServiceHelper.transformDimid(dy,"adjust.entity"));
                member = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
                member.set("id" , idNumberTreeNode.getId());
                // Builds a new entity-tree object that carries only an id and a "number | name"
                // label.
                member.set("name" , idNumberTreeNode.getNumber()+ " | " + idNumberTreeNode.getName());
            }
            //合并方
            dy.set("merge" , member);
            //成员权限控制
            boolean noPerm = Boolean.FALSE;
            for(Dimension dim : context.getDimensions()){
                // Once one dimension denies access, the later dimensions skip the permission
                // lookup but are still relabeled.
                if(!isModelOwner && !noPerm){
                    Set<Long> noPermissionIds = MemberPermHelper.getNoPermissionIds(DimensionServiceHelper.getDimMembEntityNumByDimNum(dim.getNumber()),
                            MemberReader.getDimensionIdByNum(context.getModel(),dim.getNumber()),context.getModel());
                    // For the Entity dimension on merged rows, a denial on either the row's entity
                    // or its merge member hides the amounts.
                    if(hasMerge && dim.getNumber().equals("Entity")){
                        noPerm = noPermissionIds.contains(AdjustmentServiceHelper.transformDimid(dy,dim.getFieldmapped()))
                                || noPermissionIds.contains(AdjustmentServiceHelper.transformDimid(dy,"merge"));
                    }else{
                        noPerm = noPermissionIds.contains(AdjustmentServiceHelper.transformDimid(dy,dim.getFieldmapped()));
                    }
                }
                member = dy.getDynamicObject(dim.getFieldmapped());
                if(member !=null){
                    IDNumberTreeNode idNumberTreeNode = MemberReader.findMemberById(context.getModel(),dim.getEntity(),Long.valueOf(member.getLong("id")));
                    // The clone is relabeled instead of the loaded member, and the clone is then
                    // put on the row.
                    DynamicObject clone = (DynamicObject)cloneUtils.clone(member.getDataEntityType(),member);
                    clone.set("id",idNumberTreeNode.getId());
                    clone.set("name",idNumberTreeNode.getNumber()+ " | " +idNumberTreeNode.getName());
                    dy.set(dim.getFieldmapped(),clone);
                }
            }
            // Hidden rows keep their dimension labels but lose both amounts.
            if(!isModelOwner && noPerm){
                dy.set("debit",null);
                dy.set("credit",null);
            }
        }
        return doc;
    }

    @Override
    public QueryResult getQueryResult() {
        //汇总金额去掉末尾的零
        QueryResult queryResult = super.getQueryResult();
        // Turns on trailing-zero stripping for the number precision of every summary, so a total
        // of 100.0000000000 shows as 100.
        queryResult.getSummaryResults().forEach(p->p.getNumberPrecision().setStripTrailingZeros(true));
        return queryResult;
    }
}
