/*
 * Remaps the reference IDs held by adjustment setting rows, which are either main records or rows
 * of the "entryentity" entry, while a model is transferred. It reuses the common input component
 * and replaces only its reference step. That step adds three properties the metadata reference map
 * does not report: templateid on the main entity, and debit and credit on the entry. For each row,
 * the current primary key is treated as the new key and traced back to its original key, and that
 * key locates each reference mapping in the shared PK exchanger. References to "bcm_" base data
 * are remapped, user references are reset to the current user, and the rest keep their values.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.UserProp;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.EntityPropertyParseHelper;
import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferType;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 *
 * @Description:添加调整设置处理的入库组件
 */
@TransferComponent(entityNumber = "bcm_adjsetting" )
public class AdjsettingInputComponent extends CommonBillInputComponent {
    /**
     * Property names handled here even though the entity metadata does not list them as base data
     * references.
     */
    private static final String TEMPLATE_ID = "templateid";
    private static final String DEBIT ="debit";
    private static final String CREDIT ="credit";

    public AdjsettingInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityReferPK() {
        Map<String, IDataEntityProperty> referPropMap = EntityPropertyParseHelper.getReferComplexPropMap(entityType);
        if (billOrEntries.isEmpty())
            return;
        // The property set is taken from the first row's type and applied to every row.
        DynamicObjectType currentEntityType = billOrEntries.get(0).getValue().getDynamicObjectType();
        ISimpleProperty pkProp = currentEntityType.getPrimaryKey();
        Set<String> exchangeSimpleProps = currentEntityType.getProperties().stream().map(IMetadata::getName).collect(Collectors.toSet());
        exchangeSimpleProps.retainAll(referPropMap.keySet());
        // For a bill entry, entityType is the entry's type, so its name tells main records apart
        // from entry rows.
        if("bcm_adjsetting".equals(entityType.getName())){
            exchangeSimpleProps.add(TEMPLATE_ID);

        }
        if("entryentity".equals(entityType.getName())){
            exchangeSimpleProps.add(DEBIT);
            exchangeSimpleProps.add(CREDIT);
        }
        // Parsed once per call; Long.parseLong throws if the context's user ID is not numeric.
        long curUserId = Long.parseLong(RequestContext.get().getUserId());
        iteratorBatchProcess(x -> {
            Object newPk = x.get(pkProp);
            String originPk = pkExchanger.getOldPK(Optional.of(entityName), newPk.toString(), true);
            for (String referIdProp : exchangeSimpleProps) {
                Object oldPk = x.get(referIdProp);
                // Unset references are skipped: null, a Long of 0, an empty string, and on entry
                // rows one fixed string literal.
                if (Objects.isNull(oldPk) || (oldPk instanceof Long && (Long) oldPk == 0) || (oldPk instanceof String && StringUtils.isEmpty(oldPk.toString())) || (oldPk instanceof String && "Bn()".equals(oldPk) && "entryentity".equals(entityType.getName())))
                    continue;
                IDataEntityProperty basedataProp  =  null;
                String propEntityName = null;
                // These added properties have no entry in referPropMap, so a bare BasedataProp
                // stands in and the target entity is fixed by name: templateid points to
                // bcm_papertemplate, and debit and credit point to bcm_structofextend. Both names
                // start with "bcm_", so these values take the remapping branch below.
                if(TEMPLATE_ID.equals(referIdProp) || DEBIT.equals(referIdProp) || CREDIT.equals(referIdProp)){
                    if(TEMPLATE_ID.equals(referIdProp)){
                        basedataProp  =  new BasedataProp();
                        propEntityName = "bcm_papertemplate";
                    }else {
                        basedataProp  =  new BasedataProp();
                        propEntityName = "bcm_structofextend";
                    }
                } else  {
                     basedataProp = referPropMap.get(referIdProp);
                    // Metadata references must be BasedataProp instances here, or this cast
                    // throws.
                    propEntityName = ((BasedataProp) basedataProp).getBaseEntityId();
                }

                // The inherited hook returns false, so unless a subclass overrides it, every
                // reference falls through to the branches below.
                boolean isProccessed = updateEntityReferPK(entityName, x, originPk, referIdProp, basedataProp, propEntityName);
                if (!isProccessed) {
                    // Branch order: "bcm_" targets are remapped through the exchanger; user
                    // properties are reset; a bos_org reference equal to 100000 is kept; a
                    // bos_user reference becomes the current user outside local copy; any other
                    // reference keeps its original ID.
                    if (propEntityName.startsWith("bcm_")) {
                        if("bcm_guidemenu".equals(entityName.getMainEntityName()) && "menu_id".equals(referIdProp))
                            continue;
                        // 判断若是引用当前其他合并体系基础资料数据，要处理部分硬编码值映射逻辑
                        Object newPK = pkExchanger.getNewPK(new RecordLocator(entityName, referIdProp, originPk), Optional.of(new EntityName(propEntityName)), x.get(referIdProp).toString(), true);
                        // Example: a bcm_dimension reference whose lookup gives null, an empty
                        // string or "0" is looked up again under bcm_dimension_ext, and that
                        // second result is stored.
                        if(propEntityName.equals("bcm_dimension") && (Objects.isNull(newPK) || StringUtils.isEmpty(newPK.toString()) || "0".equals(newPK.toString()))){
                            x.set(referIdProp, pkExchanger.getNewPK(new RecordLocator(entityName, referIdProp, originPk), Optional.of(new EntityName("bcm_dimension_ext")), x.get(referIdProp).toString(), true));
                        }else
                        x.set(referIdProp, pkExchanger.getNewPK(new RecordLocator(entityName, referIdProp, originPk), Optional.of(new EntityName(propEntityName)), x.get(referIdProp).toString(), true));
                    } else if (basedataProp instanceof UserProp) {
                        // Creator and modifier always become the current user; other user fields
                        // change only when the transfer is not a local copy.
                        if ((basedataProp instanceof CreaterProp) || (basedataProp instanceof ModifierProp)) {
                            x.set(referIdProp, curUserId);
                        } else {
                            // 非在本地复制时，其他人员属性清空为当前用户
                            if (transferContext.getTransferType() != ModelTransferType.LOCAL_COPY) {
                                x.set(referIdProp, curUserId);
                            }
                        }
                        continue;
                    } else if ("bos_org".equals(propEntityName) && (Long) oldPk == 100000) {
                        // 系统管理组织导入不重映射
                        continue;
                    } else if ("bos_user".equals(propEntityName) && transferContext.getTransferType() != ModelTransferType.LOCAL_COPY) {
                        // 非本地复制时人员引用置为当前用户
                        x.set(referIdProp, curUserId);
                    } else {
                        // 其他系统功能基础资料沿用原ID
                        continue;
                    }
                }
            }
        });

    }
}
