/*
 * Records how the primary keys of exported records map to the keys they receive on import, both
 * per entity and across all entities, and answers lookups in both directions. Pairs are registered
 * with put or putAll, and references are translated with getNewPK or back with getOldPK. Each
 * mapping is a Guava BiMap from old to new key, so within one map a new key can be bound to only
 * one old key.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class PKExchanger {
    private static final Log LOG = LogFactory.getLog(PKExchanger.class);

    /**
     * Dimension member entities for which a missing new key is logged at info level instead of
     * being reported as an error; matching is by EntityName after any slave-to-replacer redirect.
     */
    private static final Set<EntityName> whiteEntityNames
            = new HashSet<>(Arrays.asList(new EntityName("bcm_entitymember"), new EntityName("bcm_accountmember"),
            new EntityName("bcm_scenemember"),new EntityName("bcm_fymember"),
            new EntityName("bcm_periodmember"),new EntityName("bcm_processmember"),
            new EntityName("bcm_currencymember"),new EntityName("bcm_audittrialmember"),
            new EntityName("bcm_changetypemember"),new EntityName("bcm_intercompanymember"),
            new EntityName("bcm_rulemember"),new EntityName("bcm_eb_versionmember"),
            new EntityName("bcm_datasortmember"),new EntityName("bcm_rulemembertree"),
            new EntityName("bcm_userdefinedmember"),new EntityName("bcm_audittrialmember")));

    /**
     * Read from the JVM system property when the exchanger is created; when true, a missing new
     * key outside the whitelist throws instead of only being logged.
     */
    private boolean isForcePKExchangerValidate = Boolean.parseBoolean(System.getProperty("fi.bcm.modeltransfer.enablepkvalidate", "false"));

    // 实体 -> 旧PK与新PK的映射
    private Map<EntityName, BiMap<String, String>> entityPkMap = new HashMap<>(16);
    /**
     * Old-to-new pairs of all entities in one map, read when no entity is given; an old key
     * registered by two entities keeps the later new key and logs a warning.
     */
    private BiMap<String, String> globalPKMap = HashBiMap.create();

    public void putAll(EntityName entityName, Map<String, String> oldNewPkMap) {
        // The lock covers both maps so each batch lands in the per-entity and the global map
        // together. BiMap.putAll throws IllegalArgumentException when a new key is already bound
        // to a different old key.
        synchronized (this) {
            if (Objects.isNull(entityPkMap.get(entityName))) {
                entityPkMap.put(entityName, HashBiMap.create());
            }
            BiMap<String, String> existMap = entityPkMap.get(entityName);
            existMap.putAll(oldNewPkMap);

            // 全局快速解析
            oldNewPkMap.entrySet().stream().forEach(e -> {
                if (globalPKMap.containsKey(e.getKey())) {
                    // globalPKMap中的不同实体如果PK相同则在数据导出导入时会有问题
                    LOG.warn(String.format("%s %s id is registered duplicated.", entityName, e.getKey()));
                }
            });
            globalPKMap.putAll(oldNewPkMap);
        }
    }

    public void put(EntityName entityName, String oldPk, String newPk) {
        putAll(entityName, Collections.singletonMap(oldPk, newPk));
    }

    /**
     * Empty or "0" old keys are returned unchanged. With an entity given, a slave entity name is
     * swapped for its replacer, keeping the entry name, and only that entity's map is read;
     * otherwise the global map is read. The result starts at 0, so an entity with no registered
     * map yields 0, while a missing pair yields null.
     */
    public Object getNewPK(RecordLocator sourceRecordLocator, Optional<EntityName> entityRestricted,
                           String oldPK, boolean isForceNotNull) {
        if (!StringUtils.isEmpty(oldPK) && !oldPK.equals("0")) {
            Object newPk = 0;
            if (entityRestricted.isPresent()) {
                String mainEntityName = entityRestricted.get().getMainEntityName();
                if (EntityGroup.isSalveEntity(mainEntityName)) {
                    String replacer = EntityGroup.getEntityReplacer(mainEntityName);
                    if (entityRestricted.get().isBillEntry()) {
                        entityRestricted = Optional.of(new EntityName(replacer, entityRestricted.get().getEntryName()));
                    } else {
                        entityRestricted = Optional.of(new EntityName(replacer));
                    }
                }

                BiMap<String, String> dataMap = entityPkMap.get(entityRestricted.get());
                if (Objects.nonNull(dataMap)) {
                    newPk = dataMap.get(oldPK);
                }
            } else {
                newPk = globalPKMap.get(oldPK);
            }

            // Null, empty and "0" all count as no new key. The value found is returned either way;
            // isForceNotNull only decides whether the miss is reported.
            boolean isNewPkIneffective = Objects.isNull(newPk)
                    || StringUtils.isEmpty(newPk.toString())
                    || "0".equals(newPk.toString());
            if (isNewPkIneffective && isForceNotNull) {
                if (entityRestricted.isPresent() && whiteEntityNames.contains(entityRestricted.get())) {
                    LOG.info(String.format("model_transfer exchanger drawback to hit whitelist: %s, old PK: %s on Record: %s",
                            entityRestricted.get(), oldPK, sourceRecordLocator));
                } else {
                    String errMsg = String.format(ResManager.loadKDString("主键交换逻辑错误，记录 %1$s 不存在旧主键[%2$s]对应的新主键。", "PKExchanger_0", "fi-bcm-formplugin", new Object[0]),
                            sourceRecordLocator, oldPK);
                    if (isForcePKExchangerValidate) {
                        throw new IllegalStateException(errMsg);
                    } else {
                        LOG.error("model_transfer_pk_exchange_err:" + errMsg);
                    }
                }
            }

            return newPk;
        } else {
            return oldPK;
        }
    }

    /**
     * Reverse lookup through the BiMap's inverse view. Unlike getNewPK, it does no slave-entity
     * redirect, and it throws whenever isForceNotNull is set and no old key is found, regardless
     * of the system property.
     */
    public String getOldPK(Optional<EntityName> entityRestricted, String newPK, boolean isForceNotNull) {
        String oldPK = null;
        if (entityRestricted.isPresent()) {
            BiMap<String, String> dataMap = entityPkMap.get(entityRestricted.get());
            if (Objects.nonNull(dataMap)) {
                oldPK = dataMap.inverse().get(newPK);
            }
        } else {
            oldPK = globalPKMap.inverse().get(newPK);
        }

        if (Objects.isNull(oldPK) && isForceNotNull) {
            throw new IllegalStateException(String.format(ResManager.loadKDString(
                    "主键交换逻辑错误，不存在新主键[%1$s] %2$s 对应的旧主键。", "PKExchanger_1", "fi-bcm-formplugin", new Object[0]),
                    entityRestricted, newPK));
        }
        return oldPK;
    }

    /**
     * Returns the live per-entity map, so callers see later registrations and can change the map
     * directly.
     */
    public Map<EntityName, BiMap<String, String>> getEntityPkMap() {
        return entityPkMap;
    }
}
