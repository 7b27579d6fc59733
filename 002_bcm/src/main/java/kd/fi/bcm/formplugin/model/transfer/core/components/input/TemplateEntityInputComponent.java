/*
 * Rewrites report template records during model import so that internal references point at keys
 * issued on the target side. For the bill head, each template group gets a freshly generated id.
 * The spreadsheet JSON held in data and rptdata is then opened, and the dimension member ids in
 * its floating and base-point areas are swapped through the shared PKExchanger. For the entry
 * tables, one member-id field per entry name is passed to replaceMemberIdProp. The spreadsheet
 * lookups are made in the context of the record's source-side key, which the PKExchanger gives
 * back from the record's current key.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

@TransferComponent(entityNumber = "bcm_templateentity")
public class TemplateEntityInputComponent extends CommonBillInputComponent{

    public TemplateEntityInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void updateEntityNonPKProps() {
        if(!entityName.isBillEntry()){
            // Distinct positive group ids across all head records; a zero or negative group means
            // no group and is left alone.
            Set<Long> allGroupIds = billOrEntries.stream().map(x -> (x.getValue()).getLong("group")).filter(x -> x>0).collect(Collectors.toSet());
            // One new id is made per distinct old group, so records that shared a group still
            // share one. For example, old groups 5, 5 and 9 yield two new ids, and both group-5
            // records receive the same one.
            Map<Long, Long> oldNewGroupIdMap = allGroupIds.stream().collect(Collectors.toMap(x->x, x-> GlobalIdUtil.genGlobalLongId()));
            iteratorBatchProcess(x -> {
                long oldGroupId = x.getLong("group");
                if(oldGroupId>0) {
                    x.set("group", oldNewGroupIdMap.get(oldGroupId));
                }
            });
            // The primary key property is read once and reused to find each record's own key
            // inside transSpreadManagerId.
            ISimpleProperty pkProperty = entityType.getPrimaryKey();
            iteratorBatchProcess(x->{
                SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(x.getString("data"));
                transSpreadManagerId( pkProperty, x, spreadManager);
                x.set("data", JsonSerializerUtil.toJson(spreadManager));
                // rptdata is optional, so an empty value is neither parsed nor rewritten, while
                // data above is converted for every head record.
                if(StringUtils.isNotEmpty(x.getString("rptdata"))){
                    spreadManager = JsonSerializerUtil.toSpreadManager(x.getString("rptdata"));
                    transSpreadManagerId(pkProperty, x, spreadManager);
                    x.set("rptdata", JsonSerializerUtil.toJson(spreadManager));
                }
            });
        }else{
            // Each entry table stores its member reference in a differently named field; entries
            // with any other name pass through unchanged.
            if(entityName.getEntryName().equals("viewpointmembentry")){
                iteratorBatchProcess(entity -> {
                    replaceMemberIdProp(entity, "viewmembid");
                });
            }else if(entityName.getEntryName().equals("pagemembentry")){
                iteratorBatchProcess(entity -> {
                    replaceMemberIdProp(entity, "pagemembid");
                });
            }else if(entityName.getEntryName().equals("colmembdetail")){
                iteratorBatchProcess(entity -> {
                    replaceMemberIdProp(entity, "colmembid");
                });
            }else if(entityName.getEntryName().equals("rowmembdetail")){
                iteratorBatchProcess(entity -> {
                    replaceMemberIdProp(entity, "rowmembid");
                });
            }
        }
    }

    /**
     * 转化spreadmanager 中的维度id
     * @param pkProperty
     * @param x
     * @param spreadManager
     */
    private void transSpreadManagerId(ISimpleProperty pkProperty,DynamicObject x, SpreadManager spreadManager){
        // The key now on the record is mapped back to the key it had in the source model. The
        // locator built from it names this template as the owner of every member lookup below.
        Object newPk = x.get(pkProperty);
        String originPk = pkExchanger.getOldPK(Optional.of(entityName), newPk.toString(), true);
        RecordLocator recordLocator = new RecordLocator(entityName,pkProperty.getName(),originPk);
        spreadManager.getAreaManager().getPostionInfoSet().forEach(positionInfo -> {
            //浮动维度
            if(positionInfo.getExtendInfo() != null && positionInfo.getExtendInfo().getFloatdims() != null){
                positionInfo.getExtendInfo().getFloatdims().forEach(floatDim -> {
                    floatDim.getDynaMembScopes().forEach(scopeInfo -> {
                        // The entity to search is derived from the number of the scope member's
                        // dimension.
                        EntityName inMemberEntityName = new EntityName(DimEntityNumEnum.getEntieyNumByNumber(scopeInfo.getMember().getDimension().getNumber()));
                        Object scopeIdValue = pkExchanger.getNewPK(recordLocator, Optional.of(inMemberEntityName), String.valueOf(scopeInfo.getMember().getId()), true);
                        // When getNewPK returns null, the member id keeps its source value.
                        if(scopeIdValue != null){
                            scopeInfo.getMember().setId(Long.parseLong(scopeIdValue.toString()));
                        }
                    });
                });
            }
            //基准维度
            positionInfo.getBasePoints().forEach(basePoint -> {
                basePoint.getBasePointInnerLineInfo().forEach(basePointInnerLine -> {
                    // memberAddOf is optional on a base-point line; when present, its member id is
                    // remapped the same way as the scopes.
                    if(basePointInnerLine.getMemberAddOf() != null){
                        EntityName memberEntityName = new EntityName(DimEntityNumEnum.getEntieyNumByNumber(basePointInnerLine.getMemberAddOf().getDimension().getNumber()));
                        Object newMemberIdValue = pkExchanger.getNewPK(recordLocator, Optional.of(memberEntityName), String.valueOf(basePointInnerLine.getMemberAddOf().getId()), true);
                        if(newMemberIdValue != null){
                            basePointInnerLine.getMemberAddOf().setId(Long.parseLong(newMemberIdValue.toString()));
                        }
                    }
                    basePointInnerLine.getDynaMembScopes().forEach(scopeInfo -> {
                        EntityName inMemberEntityName = null;
                        // Custom scopes refer to defined property values rather than dimension
                        // members, so they are looked up in bcm_definedpropertyvalue.
                        if(scopeInfo.isCustom()){
                            inMemberEntityName = new EntityName("bcm_definedpropertyvalue");
                        }else{
                            inMemberEntityName = new EntityName(DimEntityNumEnum.getEntieyNumByNumber(scopeInfo.getMember().getDimension().getNumber()));
                        }

                        Object scopeIdValue = pkExchanger.getNewPK(recordLocator, Optional.of(inMemberEntityName), String.valueOf(scopeInfo.getMember().getId()), true);
                        if(scopeIdValue != null){
                            scopeInfo.getMember().setId(Long.parseLong(scopeIdValue.toString()));
                        }
                    });

                });
            });

        });
    }
}
