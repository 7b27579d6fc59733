package kd.fi.bcm.business.dimension;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * The members of other dimensions an account allows (bcm_accountdimvalue: model, account, dimension,
 * member); a dimension the account names none for is not limited.
 */
public class AccountMemberUtil {

    /** Dimensions an account can limit. */
    public static final List<String> dimMapNumbers = Arrays.asList(DimTypesEnum.CHANGETYPE.getNumber(),
            DimTypesEnum.INTERCOMPANY.getNumber(), DimTypesEnum.MULTIGAAP.getNumber(), DimTypesEnum.DATASORT.getNumber());

    /** The member entities of those dimensions. */
    public static final List<String> dimMapEntityIds = Arrays.asList("bcm_changetypemembertree", "bcm_icmembertree",
            "bcm_rulemembertree", "bcm_datasortmembertree");

    private static List<DynamicObject> rows(long accountId, long modelId) {
        return QueryServiceHelper.query("bcm_accountdimvalue", "dimension.number,member.id,member.number",
                new QFilter("model", "=", modelId).and("account", "=", accountId).toArray());
    }

    /** Dimension number -> member ids the account allows. */
    public static Map<String, Set<Long>> getAccountDimValMapWithGlobalCache(long accountId, long modelId) {
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache("accountDimVal_" + modelId + "_" + accountId, () -> {
            Map<String, Set<Long>> map = new HashMap<>();
            for (DynamicObject r : rows(accountId, modelId)) {
                map.computeIfAbsent(r.getString("dimension.number"), k -> new HashSet<>()).add(r.getLong("member.id"));
            }
            return map;
        });
    }

    /** Dimension number -> member numbers the account allows. */
    public static Map<String, Set<String>> getAccountDimValNumberMapWithGlobalCache(long accountId, long modelId) {
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache("accountDimValNumber_" + modelId + "_" + accountId, () -> {
            Map<String, Set<String>> map = new HashMap<>();
            for (DynamicObject r : rows(accountId, modelId)) {
                map.computeIfAbsent(r.getString("dimension.number"), k -> new HashSet<>()).add(r.getString("member.number"));
            }
            return map;
        });
    }

    /**
     * As {@link #getAccountDimValMapWithGlobalCache(long, long)}, kept in the page cache so the page
     * reads each account once.
     */
    public static Map<String, Set<Long>> getAccountDimValMapWithCache(long accountId, long modelId, IPageCache pageCache) {
        String key = "accountDimVal_" + modelId + "_" + accountId;
        String cached = pageCache.get(key);
        if (cached != null) {
            return ObjectSerialUtil.deSerializedBytes(cached);
        }
        Map<String, Set<Long>> map = new HashMap<>(getAccountDimValMapWithGlobalCache(accountId, modelId));
        pageCache.put(key, ObjectSerialUtil.toByteSerialized(map));
        return map;
    }

    /**
     * Whether a member may get a new child ("baritemaddsub") or sibling (any other key): a shared
     * member (a reference to a member stored elsewhere) has no children of its own, and the root
     * of a dimension has no siblings. A member not found in the model's dimensions is not limited.
     */
    public static boolean allowAddNew(String key, String memberId, String modelId) {
        if (memberId == null || memberId.isEmpty() || modelId == null || modelId.isEmpty()) {
            return true;
        }
        long model = LongUtil.toLong(modelId);
        long id = LongUtil.toLong(memberId);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "membermodel",
                new QFilter("model", "=", model).toArray())) {
            String entity = dim.getString("membermodel");
            if (entity == null || entity.isEmpty()) {
                continue;
            }
            IDNumberTreeNode node = MemberReader.findMemberById(model, entity, id);
            if (node == IDNumberTreeNode.NotFoundTreeNode) {
                continue;
            }
            if ("baritemaddsub".equals(key)) {
                return node.getStorageType() != StorageTypeEnum.SHARE;
            }
            return node.getParent() != null;
        }
        return true;
    }
}
