/*
 * Checks whether the current user may write each adjustment entry, unless the current model is in
 * the user's limited model list from MemberPermHelper, in which case every check is skipped. The
 * check runs first on the permission classes bound to the entry header, then on write permission
 * for the dimension members each detail row uses. beforeValidate must run before validateSingle,
 * because it sets isModelOwner and loads the permission-class map that the checks read. Writable
 * member ids are fetched once per dimension number and kept in writePermMap for the life of the
 * validator, so later entries reuse them.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import com.google.common.collect.ArrayListMultimap;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * description: 分录目标成员权限验证
 *
 */
public class AdjustCheckPermValidator extends AbstractValidator {
    /**
     * Dimensions whose number is in this set are skipped by checkAdjustDimMemPerm; the set is
     * unmodifiable, so its content is fixed when the class loads.
     */
    public static final Set<String> noCheckDimSet = Collections.unmodifiableSet(new HashSet<String>() {
        private static final long serialVersionUID = 1L;
    });
    /**
     * 是否模型管理员
     */
    private boolean isModelOwner = false;
    /**
     * 缓存当前用户的写权限-key: 维度编码{@link Dimension#getNumber()}
     */
    private final Map<String, Set<Long>> writePermMap = new HashMap<>(16);
    /**
     * Permission-class map for this user on bcm_rptadjust in the current model, keyed by class
     * code; the id lists under "1" and "2" are reported as no permission and read-only. It stays
     * null when the user is a model owner.
     */
    private ArrayListMultimap<String, Long> permCalssMap = null;

    @Override
    protected void beforeValidate() {
        Set<Long> limitedModelListByUser = MemberPermHelper.getLimitedModelListByUser();
        isModelOwner = limitedModelListByUser.contains(getModelId());
        // The null check loads the map only once per validator instance, even if beforeValidate
        // runs again.
        if (!isModelOwner && permCalssMap == null) {
            // 读取当前用户在分录上的权限类映射
            permCalssMap = PermClassEntityHelper.getPermissionMap("bcm_rptadjust", String.valueOf(getModelId()), RequestContext.get().getUserId());
        }
    }

    /**
     * 按分录做校验
     * @param adjust 分录头
     * @param adjustDataList 分录明细Array
     */
    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        // 模型管理员不需要校验
        if (!isModelOwner) {
            // && short-circuits, so rows are checked only when the header passed its
            // permission-class check; each method records its own errors.
            boolean check = checkAdjustPermClass(adjust) && checkAdjustDimMemPerm(adjust, adjustDataList);
        }
   }

    /**
     * 验证分录头权限类
     * @param adjust 分录头
     * @return 校验结果
     */
    private boolean checkAdjustPermClass(DynamicObject adjust){
       if (!isModelOwner) {
            // 绑定权限类校验：无写权限，记录错误消息，校验短路
            List<Long> noPermIds = permCalssMap.get("1");
            // The id list may be absent or empty; only a header whose own id is listed fails.
            if (!CollectionUtils.isEmpty(noPermIds) && noPermIds.contains(adjust.getLong("id"))) {
                addErrorMessage(adjust, ResManager.loadKDString("绑定权限类无权", "AdjustCheckPermValidator_1",
                        "fi-bcm-business", new Object[0]));
                return false;
            }
            // 绑定权限类校验：只读，记录错误消息，校验短路
            List<Long> readOnlyIds = permCalssMap.get("2");
            if (!CollectionUtils.isEmpty(readOnlyIds) && readOnlyIds.contains(adjust.getLong("id"))) {
                addErrorMessage(adjust, ResManager.loadKDString("绑定权限类只读", "AdjustCheckPermValidator_2",
                        "fi-bcm-business", new Object[0]));
                return false;
            }
       }
        return true;
    }

    /**
     * 校验分录明细的维度成员写权限
     */
    private boolean checkAdjustDimMemPerm(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        Set<String> noPermSet = new HashSet<>(16);
        // When the entry's process is a related-process member, each row's merge node is checked
        // too, against the Entity dimension's write set.
        boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"));
        // Only default-currency rows that needCheck accepts are examined; other rows are never
        // reported here.
        adjustDataList.stream().filter(p -> p.getBoolean("isdefaultcurrency") && needCheck(p))
                .forEach(adjustData -> {
            boolean hasPerm = true;
            for (Dimension dim : getSctx().getDimensions()) {
                if (noCheckDimSet.contains(dim.getNumber())) {
                    continue; // 跳过无需校验的维度
                }
                IDNumberTreeNode dimTree = MemberReader.findMemberById(getModelNum(),
                        dim.getMembermodel(), AdjustmentServiceHelper.transformDimid(adjustData, dim.getFieldmapped()));
                // A member id that cannot be resolved produces no message for that dimension.
                if (dimTree == IDNumberTreeNode.NotFoundTreeNode) {
                    continue; // 找不到成员时跳过
                }
                // Example: if the user's writable ids for a dimension are {10, 11} and the row's
                // member resolves to id 12, the label "name[number]" for that dimension goes into
                // noPermSet.
                hasPerm = getDimMemPermMapFromCache(dim.getNumber()).contains(dimTree.getId());
                if (!hasPerm) {
                    noPermSet.add(dim.getName().concat("[").concat(dimTree.getNumber()).concat("]"));
                }
                if (hasMerge && "Entity".equalsIgnoreCase(dim.getFieldmapped())) { // 关联处理流程下，同时校验合并节点
                    IDNumberTreeNode mergeTree = MemberReader.findEntityMemberById(getModelNum(),
                            AdjustmentServiceHelper.transformDimid(adjustData, "merge"));
                    hasPerm = getDimMemPermMapFromCache(dim.getNumber()).contains(mergeTree.getId());
                    if (!hasPerm) {
                        noPermSet.add(ResManager.loadKDString("合并节点[", "AdjustCheckDimMemberPermValidator_0",
                                "fi-bcm-business", new Object[0]).concat(mergeTree.getNumber()).concat("]"));
                    }
                }
            }
            // All denied dimensions of one row are joined into a single row message, then the set
            // is cleared so the next row starts empty.
            if (noPermSet.size() > 0) {
                addRowErrorMsg(adjustData, String.format(ResManager.loadKDString(
                        "以下维度%s无权或者只读，不能进行操作。", "AdjustCheckDimMemberPermValidator_1",
                        "fi-bcm-business", new Object[0]), noPermSet));
                noPermSet.clear();
            }
        });
        return noPermSet.isEmpty();
    }

    /**
     * 从缓存中获取当前维度的写权限成员
     * @param dimNum 维度编码
     * @return 写权限成员集合
     */
    private Set<Long> getDimMemPermMapFromCache(String dimNum) {
        Dimension dim = getSctx().getDimensionByNumber(dimNum);
        // computeIfAbsent queries MemberPermHelper once per dimension number; a null result
        // becomes an empty set, so every member of that dimension is then denied instead of
        // throwing.
        return writePermMap.computeIfAbsent(dimNum, key -> {
            Set<Long> permSet = MemberPermHelper.getWritePermissionIds(dim.getMembermodel(), dim.getId(), getModelId());
            return permSet == null ? Collections.emptySet() : permSet;
        });
    }

    @Override
    protected String getValidatorKey() {
        return "CheckDimMemberPerm";
    }
}
