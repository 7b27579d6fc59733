/*
 * Prepares rows of one entity, either a main record or one bill entry, for writing into the target
 * model during a model transfer, and then saves them. exchangePk generates new keys, and the PK
 * exchanger that holds them is shared state. updatePk, updateMasterId, the reference step and
 * replaceMemberIdProp all read it to turn old IDs into new ones. Every step changes the wrapped
 * DynamicObjects in place through iteratorBatchProcess, and saveData writes those same objects
 * afterwards. Steps that trace a row back to its original key treat its current primary key as
 * already new, so they depend on updatePk having run first. Subclasses adjust key generation,
 * reference handling, save order and whether saving happens.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.UserProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.EntityPropertyParseHelper;
import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferType;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * 
 * @Description:  非动态实体基础资料或单据入库组件定义
 */
public class CommonBillInputComponent {
    private static final Log LOG = LogFactory.getLog(CommonBillInputComponent.class);

    protected final TransferContext transferContext;

    protected final EntityName entityName;

    protected final PKExchanger pkExchanger;

    /**
     * Each update step changes these rows in place, and they are the same objects saveData writes.
     */
    protected final List<DynamicObjWrap> billOrEntries;
    /**
     * Not final: for a bill entry the constructor replaces the main type with the entry's type,
     * and every property lookup uses it.
     */
    protected DynamicObjectType entityType;

    /**
     * Maps null or an empty string to 0 and returns anything else unchanged: null gives 0, ""
     * gives 0, and 123L stays 123L.
     */
    protected Function<Object, Object> defaultIdConverter = (x) -> {
        return !Objects.isNull(x) && !StringUtils.isEmpty(x.toString())  ? x : 0;
    };

    public CommonBillInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        this.transferContext = transferContext;
        this.entityName = entityName;
        this.pkExchanger = pkExchanger;
        this.billOrEntries = billOrEntries;
        entityType = EntityMetadataCache.getDataEntityType(entityName.getMainEntityName());
        // For a bill entry, the main type must be a MainEntityType, or the cast throws; if no
        // entity is registered under getEntryName(), entityType becomes null.
        if (entityName.isBillEntry()) {
            entityType = (DynamicObjectType) ((MainEntityType) entityType).getAllEntities().get(entityName.getEntryName());
        }
    }

    /**
     * 入库顺序
     * @return
     */
    public int getSaveOrder() {
        return 0;
    }

    /**
     * 主键转换逻辑，因不动态实体自动生成主键特征不同，所以提供可选的子类覆盖实现
     * @param oldPks
     * @return
     */
    public Map<String, String> exchangePk(Set<String> oldPks) {
        // Null or empty input gives an immutable empty map without generating any IDs.
        if (CollectionUtils.isEmpty(oldPks))
            return Collections.EMPTY_MAP;

        ISimpleProperty pkProperty = entityType.getPrimaryKey();
        Class<?> pkPropType = pkProperty.getPropertyType();
        List<Object> newPks = null;
        // Long or primitive keys get global long IDs and other key types get string IDs, one per
        // old key.
        if (pkPropType.isPrimitive() || pkPropType == Long.class) {
            newPks = Arrays.stream(GlobalIdUtil.genGlobalLongIds(oldPks.size())).mapToObj(x -> x).collect(Collectors.toList());
        } else {
            newPks = Arrays.asList(GlobalIdUtil.genStringIds(oldPks.size()));
        }
        Map<String, String> oldNewPkMap = new HashMap<>(oldPks.size());
        // The set is copied into an array so that index i pairs old key i with generated ID i. For
        // example, with oldPks {"a","b"} and a long key, "a" and "b" each map to one of two fresh
        // IDs in the set's iteration order. Both sides are stored as strings.
        Object[] oldPkData = new ArrayList<>(oldPks).toArray(new Object[oldPks.size()]);
        for (int i = 0; i < oldPkData.length; i++) {
            Object oldPk = oldPkData[i];
            Object newPk = newPks.get(i);
            oldNewPkMap.put(oldPk.toString(), newPk.toString());
        }
        return oldNewPkMap;
    }

    /**
     * 更新PK字段值
     */
    public void updatePk() {
        ISimpleProperty pkProperty = entityType.getPrimaryKey();
        iteratorBatchProcess(e -> {
            Object oldPk = e.get(pkProperty);
            // The locator names this entity, its key property and the old key, and the same entity
            // is the lookup target; oldPk.toString() throws on a row with a null key.
            Object newPk = pkExchanger.getNewPK(new RecordLocator(entityName, pkProperty.getName(), oldPk), Optional.of(entityName), oldPk.toString(), true);
            e.set(pkProperty, newPk);
        });
    }

    /**
     * 更新masterid字段值
     */
    public void updateMasterId() {
        IDataEntityProperty masterIdProp = entityType.getProperties().get("masterid");
        ISimpleProperty pkProperty = entityType.getPrimaryKey();
        Class<?> pkPropType = pkProperty.getPropertyType();
        // Entities without a masterid property are left untouched.
        if (Objects.nonNull(masterIdProp)) {
            iteratorBatchProcess(e -> {
                 String oldMasterId = e.getString(masterIdProp);
                 // Empty or "0" master IDs are kept as they are.
                 if(StringUtils.isNotEmpty(oldMasterId) && !oldMasterId.equals("0")){
                     Object newPk = e.get(pkProperty);
                     String originPk = pkExchanger.getOldPK(Optional.of(entityName), newPk.toString(), true);
                     // Unlike the other lookups, this one passes false as the last argument, and a
                     // null result leads to a freshly generated master ID.
                     Object newMasterId = pkExchanger.getNewPK(new RecordLocator(entityName, "masterid", originPk), Optional.of(entityName), oldMasterId, false);
                     if(Objects.nonNull(newMasterId)){
                         e.set(masterIdProp, newMasterId);
                     }else {
                         //生成新的masterid
                         newMasterId = generateNewMasterId();
                         e.set(masterIdProp, newMasterId);
                         //放入到 pk 对照关系中，确保供其他实体关联
                         pkExchanger.put(entityName, oldMasterId, newMasterId.toString());
                     }
                 }
            });
        }
    }

    /**
     * 生成新的主数据ID，若不符合要求需要子类覆写此方法生成策略
     * @return
     */
    protected Object generateNewMasterId() {
        ISimpleProperty pkProperty = entityType.getPrimaryKey();
        Class<?> pkPropType = pkProperty.getPropertyType();
        // Same key-type rule as exchangePk, producing a single ID.
        if (pkPropType.isPrimitive() || pkPropType == Long.class) {
            return GlobalIdUtil.genGlobalLongId();
        } else {
            return GlobalIdUtil.genStringId();
        }
    }

    /**
     * 更新基础资料引用
     */
    public void updateEntityReferPK() {
        Map<String, IDataEntityProperty> referPropMap = EntityPropertyParseHelper.getReferComplexPropMap(entityType);
        if (billOrEntries.isEmpty())
            return;
        // Property names come from the first row's runtime type and are intersected with the
        // reference map keys, so only reference fields present on that type are processed, for
        // every row.
        DynamicObjectType currentEntityType = billOrEntries.get(0).getValue().getDynamicObjectType();
        ISimpleProperty pkProp = currentEntityType.getPrimaryKey();
        Set<String> exchangeSimpleProps = currentEntityType.getProperties().stream().map(x -> x.getName()).collect(Collectors.toSet());
        exchangeSimpleProps.retainAll(referPropMap.keySet());
        long curUserId = Long.parseLong(RequestContext.get().getUserId());
        iteratorBatchProcess(x -> {
            Object newPk = x.get(pkProp);
            // The row's current key is treated as new and traced back to its original key, which
            // anchors each RecordLocator below.
            String originPk = pkExchanger.getOldPK(Optional.of(entityName), newPk.toString(), true);
            for (String referIdProp : exchangeSimpleProps) {
                Object oldPk = x.get(referIdProp);
                // Unset references are skipped: null, a Long of 0 and an empty string.
                if (Objects.isNull(oldPk) || (oldPk instanceof Long && (Long) oldPk == 0) || (oldPk instanceof String && StringUtils.isEmpty(oldPk.toString())))
                    continue;
                IDataEntityProperty basedataProp = referPropMap.get(referIdProp);
                // Every entry in the reference map is expected to be a BasedataProp; any other
                // type makes this cast throw.
                String propEntityName = ((BasedataProp) basedataProp).getBaseEntityId();
                // The hook returns true when a subclass has handled the property itself, which
                // skips all the fallback branches.
                boolean isProccessed = updateEntityReferPK(entityName, x, originPk, referIdProp, basedataProp, propEntityName);
                if (!isProccessed) {
                    // Branch order: "bcm_" targets are remapped; user properties are reset; a
                    // bos_org reference equal to 100000 is kept; a bos_user reference becomes the
                    // current user outside local copy; anything else keeps its original ID.
                    if (propEntityName.startsWith("bcm_")) {
                        if("bcm_guidemenu".equals(entityName.getMainEntityName()) && "menu_id".equals(referIdProp))
                            continue;
                        // 判断若是引用当前其他合并体系基础资料数据，要处理部分硬编码值映射逻辑
                        Object newPK = pkExchanger.getNewPK(new RecordLocator(entityName, referIdProp, originPk), Optional.of(new EntityName(propEntityName)), x.get(referIdProp).toString(), true);
                        // Example: a bcm_dimension lookup that yields null, "" or "0" is retried
                        // under bcm_dimension_ext, and that result is stored.
                        if(propEntityName.equals("bcm_dimension") && (Objects.isNull(newPK) || StringUtils.isEmpty(newPK.toString()) || "0".equals(newPK.toString()))){
                            x.set(referIdProp, pkExchanger.getNewPK(new RecordLocator(entityName, referIdProp, originPk), Optional.of(new EntityName("bcm_dimension_ext")), x.get(referIdProp).toString(), true));
                        }else
                            x.set(referIdProp, pkExchanger.getNewPK(new RecordLocator(entityName, referIdProp, originPk), Optional.of(new EntityName(propEntityName)), x.get(referIdProp).toString(), true));
                    } else if (basedataProp instanceof UserProp) {
                        // Creator and modifier fields always become the current user, whatever the
                        // transfer type.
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

    /**
     * Extension point that reports whether this reference was already handled for the row; the
     * base returns false so the default mapping runs.
     */
    protected boolean updateEntityReferPK(EntityName curEntityName, DynamicObject dynamicObject, String dyOriginPk, String referIdPropName, IDataEntityProperty basedataProp, String propEntityName) {
        return false;
    }

    /**
     * 更新非基础资料类字段值
     */
    public void updateEntityNonPKProps() {
        // Only simple, persisted properties are considered, and of those only creation and
        // modification dates are written; other simple fields keep their imported values.
        List<ISimpleProperty> simpleProps = entityType.getProperties().stream().filter(x -> x instanceof ISimpleProperty && !x.isDbIgnore()).map(x -> (ISimpleProperty) x).collect(Collectors.toList());
        List<ISimpleProperty> dateProps = simpleProps.stream().filter(x -> (x instanceof CreateDateProp) || (x instanceof ModifyDateProp)).collect(Collectors.toList());
        // Each row gets its own new Date() when it is processed, so rows may differ by
        // milliseconds.
        iteratorBatchProcess(x -> dateProps.stream().forEach(dp -> x.set(dp, new Date())));
    }

    /**
     * Subclasses return false to skip saveData entirely.
     */
    protected boolean isRequireSave() {
        return true;
    }

    /**
     * 保存处理，转移数据库中，正常情况不需要校验即可保存，业务处理保将其做为逻辑数据，在完整性方面容忍度大；
     * 例如协同合并体系实体间非强制关联
     */
    public void saveData() {
        // An empty list is never saved, and no object type is read for it.
        if (isRequireSave() && !billOrEntries.isEmpty()) {
            OperateOption op = OperateOption.create();
            // 不更新修改时间
            op.setVariableValue("updateModifyDate", "false");
            // All rows are saved with the first row's type, so the list must hold rows of a single
            // type.
            DynamicObjectType objectType = billOrEntries.get(0).getValue().getDynamicObjectType();
            // 一次保存最多999条
            BatchProcessHelper.batchConsume(billOrEntries, 999,  list -> {
                DynamicObject[] savedDys = list.stream().map(x -> x.getValue()).collect(Collectors.toList()).toArray(new DynamicObject[0]);
                try {
                    BusinessDataWriter.save(objectType, savedDys, op);
                } catch (Exception e) {
                    // The failure is logged with the entity name and rethrown unchanged.
                    LOG.error("model_transfer_save_failed on " + objectType.getName() + " on " + e.getMessage(), e);
                    throw e;
                }
            });
        }
    }

    /**
     * 逐条处理数据
     * @param updateFieldFunc
     */
    protected void iteratorBatchProcess(Consumer<DynamicObject> updateFieldFunc) {
        // Applies the function to each wrapped object in list order, one at a time, with no
        // batching or copying.
        billOrEntries.stream().map(x -> x.getValue()).forEach(x -> updateFieldFunc.accept(x));
    }

    /**
     * 替换成员ID字段,需在更新基础资料值之后方能调用
     * @param memberIdPropName 成员ID字段名称
     */
    protected void replaceMemberIdProp(DynamicObject dynamicObject, String memberIdPropName) {
        ISimpleProperty pkProperty = entityType.getPrimaryKey();
        IDataEntityProperty memberIdProp = entityType.getProperties().get(memberIdPropName);
        Object newPk = dynamicObject.get(pkProperty);
        String originPk = pkExchanger.getOldPK(Optional.of(entityName), newPk.toString(), true);
        String memberIdValue = dynamicObject.getString(memberIdProp);
        // Empty, "0" and "-1" member IDs are left unchanged.
        if(StringUtils.isEmpty(memberIdValue) || memberIdValue.equals("0") || memberIdValue.equals("-1")) return;
        // The locator uses the primary key property name rather than the member field name, and
        // the lookup is given no target entity.
        RecordLocator recordLocator = new RecordLocator(entityName, pkProperty.getName(), originPk);
        Object newMemberIdValue = pkExchanger.getNewPK(recordLocator, Optional.empty(), memberIdValue, true);
        // A null or empty lookup result is written as 0 by defaultIdConverter.
        dynamicObject.set(memberIdProp, defaultIdConverter.apply(newMemberIdValue));
    }

    public TransferContext getTransferContext() {
        return transferContext;
    }

    public EntityName getEntityName() {
        return entityName;
    }

    public PKExchanger getPkExchanger() {
        return pkExchanger;
    }

    public List<DynamicObjWrap> getBillOrEntries() {
        return billOrEntries;
    }

    /**
     * For a bill entry this is the entry type, not the main entity type.
     */
    public DynamicObjectType getEntityType() {
        return entityType;
    }
}
