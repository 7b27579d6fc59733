package kd.fi.bcm.business.permission.cache;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermSpreadLogic;
import kd.fi.bcm.business.serviceHelper.UserDistributeServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * The current user's member permissions in one model, read once per dimension: the permission given on a
 * member (to the user or the user's groups) and the dimension's default.
 */
public class MembPermCacheManager {

    private final Long modelId;
    /** dimension number -> member id -> permission value given. */
    private final Map<String, Map<Long, Integer>> given = new HashMap<>();

    public MembPermCacheManager(Object modelId) {
        this.modelId = LongUtil.toLong(modelId);
    }

    public Long getModelId() {
        return modelId;
    }

    /** The permission given on the member, or null when none is given. */
    public PermEnum getMemPermControlTypeAllowNull(String dimNumber, String memNumber) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelId, dimNumber, memNumber);
        if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        }
        Integer value = givenOf(dimNumber).get(node.getId());
        return value == null ? null : permOf(value);
    }

    /** The default permission of the member's dimension. */
    public PermEnum getMemDefaultPermType(String dimNumber, String memNumber) {
        return permOf(new MemberPermSpreadLogic().getDefaultPermValue(dimensionId(dimNumber)));
    }

    /**
     * The members of the dimension the user may see: with a default of no permission (0, the ids given a
     * permission), otherwise (1, the ids given no permission).
     */
    public Pair<Integer, Set<Long>> getMembPermInfo(String dimNumber) {
        long dimId = dimensionId(dimNumber);
        String entity = MemberReader.getEntityNumberByDim(modelId, dimNumber);
        MemberPermSpreadLogic logic = new MemberPermSpreadLogic();
        long userId = RequestContext.get().getCurrUserId();
        Set<Long> ids = new HashSet<>();
        if (logic.getDefaultPermValue(dimId) == PermEnum.NOPERM.getValue()) {
            logic.getCommonPermissions(entity, dimId, modelId, Arrays.asList(PermEnum.READONLY, PermEnum.READWRITE), userId)
                    .values().forEach(ids::addAll);
            return Pair.onePair(0, ids);
        }
        logic.getCommonPermissions(entity, dimId, modelId, Arrays.asList(PermEnum.NOPERM), userId).values().forEach(ids::addAll);
        return Pair.onePair(1, ids);
    }

    /** Member id -> the strictest permission given to the user or the user's groups, as bcm_memberperm holds it. */
    private Map<Long, Integer> givenOf(String dimNumber) {
        return given.computeIfAbsent(dimNumber, dim -> {
            long userId = RequestContext.get().getCurrUserId();
            Set<Long> subjects = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
            subjects.add(userId);
            Map<Long, Integer> perms = new HashMap<>();
            for (DynamicObject row : QueryServiceHelper.query("bcm_memberperm", "member,permission",
                    new QFilter[]{new QFilter("model", "=", modelId),
                        new QFilter("membertype", "=", MemberReader.getEntityNumberByDim(modelId, dim)),
                        new QFilter("users", "in", subjects)})) {
                perms.merge(row.getLong("member"), Integer.parseInt(row.getString("permission")), Math::max);
            }
            return perms;
        });
    }

    private long dimensionId(String dimNumber) {
        Long id = MemberReader.getDimensionIdByNum(modelId, dimNumber);
        return id == null ? 0L : id;
    }

    private static PermEnum permOf(int value) {
        for (PermEnum p : PermEnum.values()) {
            if (p.getValue() == value) {
                return p;
            }
        }
        return PermEnum.READWRITE;
    }
}
