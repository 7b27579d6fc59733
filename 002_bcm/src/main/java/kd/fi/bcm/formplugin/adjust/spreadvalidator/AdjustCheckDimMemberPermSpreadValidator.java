/*
 * Checks that the current user may write every member used on an adjustment sheet: first the
 * common dimensions, then the spread dimensions of each checked row. If the adjust model's id is
 * in MemberPermHelper's limited model list for the user, nothing is checked. Rows are checked only
 * when every common member passes. Dimensions in specicalNoCheckDimSet, filled from the
 * constructor argument and from AdjustCheckPermValidator.noCheckDimSet in beforeValidate, are
 * skipped. Writable ids are fetched once per dimension and kept in writePermMap.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.collections.CollectionUtils;

public class AdjustCheckDimMemberPermSpreadValidator extends AbstractSpreadValidator {

    /**
     * Maps a dimension number to the member ids the user may write; filled lazily by
     * getDimMemPermMapFromCache.
     */
    private final Map<String, Set<Long>> writePermMap = new HashMap<>(16);
    private Set<String> specicalNoCheckDimSet = new HashSet<>(16);

    public AdjustCheckDimMemberPermSpreadValidator() {}

    /**
     * A null set adds no extra exempt dimensions.
     */
    public AdjustCheckDimMemberPermSpreadValidator(Set<String> noCheckDimSet) {
        if (noCheckDimSet != null) {
            specicalNoCheckDimSet.addAll(noCheckDimSet);
        }
    }

    @Override
    protected void beforeValidate() {
        specicalNoCheckDimSet.addAll(AdjustCheckPermValidator.noCheckDimSet);
    }
    
    protected void dealValidate() {
        boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(this.getAdjustModel().getModelId());
        if (modelManage) {
            return;
        }
        // 通用维度
        boolean comPerm = true;
        for (CommDimensionEntry com : this.getAdjustModel().getCommDimensionEntries()) {
            String dimNum = com.getDimension().getNumber();
            if (com.getMember() == null) {
                continue;
            }
            if (specicalNoCheckDimSet.contains(com.getDimension().getNumber())) {
                continue;
            }
            // 合并节点取调整单上的合并节点id，其他取成员id
            long memId = com.getNumber().equals("bcm_mergenode") ? this.getAdjustModel().getMergeId() : com.getMember().getId();
            IDNumberTreeNode memberById = MemberReader.findMemberById(getModelId(), com.getDimension().getMemberEntityNumber(), memId);
            // Members that no longer exist in the tree are skipped rather than reported as
            // permission errors.
            if (memberById == IDNumberTreeNode.NotFoundTreeNode) {
                continue;
            }
            boolean hasPerm = getDimMemPermMapFromCache(dimNum).contains(memId);
            if (!hasPerm) {
                // Row -1 is passed because the error belongs to the common dimensions rather than
                // to any row.
                this.addErrorMessage(-1,
                        String.format(ResManager.loadKDString("通用维%1$s维度成员%2$s%3$s（无权或者只读）,无法进行操作。", "AdjustCheckDimMemberPermSpreadValidator_1",
                                "fi-bcm-formplugin", new Object[0]), com.getDimension().getName(), memberById.getNumber(), memberById.getName()));
                comPerm = false;
            }
        }
        // If any common member failed, no row is checked.
        if (comPerm) {
            List<SpreadDimensionEntry> spreadDims = this.getAdjustModel().getSpreadDimensionEntries();
            // One set is shared by all rows and cleared after each row that reports, so entries
            // such as "[Account[A01]]" do not carry over into the next row's message.
            Set<String> noPermSet = new HashSet<>(spreadDims.size());
            this.iterator(row -> {
                if (this.needCheck(row)) {
                    for (SpreadDimensionEntry spr : spreadDims) {
                        String dimNum = spr.getDimension().getNumber();
                        if (specicalNoCheckDimSet.contains(dimNum)) {
                            continue;
                        }
                        boolean hasPerm = getDimMemPermMapFromCache(dimNum)
                                .contains(LongUtil.toLong(this.getCell(row, dimNum).getUserObject("membid")));
                        if (!hasPerm) {
                            noPermSet.add("[" + dimNum + "[" + this.getCell(row, dimNum).getUserObject().get("membnumber") + "]]");
                        }
                    }
                    if (CollectionUtils.isNotEmpty(noPermSet)) {
                        this.addErrorMessage(row, ResManager.loadKDString("以下维度%s无权或者只读，不能进行操作。", "AdjustCheckDimMemberPermSpreadValidator_2",
                                "fi-bcm-formplugin", new Object[] {noPermSet}));
                        noPermSet.clear();
                    }
                }
            });
        }

    }

    /**
     * 按维度缓存当前用户有写权限的成员id
     * 
     * @param dimNum
     * @return
     */
    private Set<Long> getDimMemPermMapFromCache(String dimNum) {
        Dimension dim = this.getSctx().getDimensionByNumber(dimNum);
        // A null permission result is stored as an empty set, so every member of that dimension
        // then fails the check.
        return writePermMap.computeIfAbsent(dimNum, dimKey -> {
            Set<Long> permSet = MemberPermHelper.getWritePermissionIds(dim.getMembermodel(), dim.getId(), this.getModelId());
            return permSet == null ? Collections.emptySet() : permSet;
        });
    }

    protected String getValidatorKey() {
        return "CheckDimMemberPerm|spread";
    }

}
