/*
 * Validates adjustment sheets built from a paper template. checkData first checks that the common
 * and row members exist and reports debit/credit problems, and only if all members exist are the
 * inherited member-rule checks run. Year, Scenario and Period are left out of both the existence
 * check and the rule checks. Unlike the parent, every row is iterated without needCheck, and the
 * organization/merge-node match is not run.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.spread.domain.Cell;

/**
 * 
 * 调整单明细校验维度数据
 *
 */
public class AdjustPaperTemplateCheckValidator extends AdjustCheckDimMemSpreadValidator {

    protected String getValidatorKey() {
        return "AdjustPaperTemplateCheckValidator";
    }

    protected void dealValidate() {
        // 校验数据合法性
        if (!checkData()) {
            return;
        }

        // Year, Scenario and Period are removed before the per-row maps are built, so the label,
        // leaf and account-validity checks ignore them.
        Map<String, Long> commonMemMap = this.getCommonMemMap();
        commonMemMap.remove("Year");
        commonMemMap.remove("Scenario");
        commonMemMap.remove("Period");

        this.iterator(row -> {
            Map<String, Long> dimMemMap = new HashMap<>(commonMemMap);
            dimMemMap.putAll(getRowDimDataFromCache(row));
            // Same short-circuit chain as the parent, without checkOrgMatchMerge.
            boolean isSuccess = this.checkDimLabel(row, dimMemMap) && this.checkAccountType(row, dimMemMap.get("Account"))
                    && this.checkAccountDimVal(row, dimMemMap) && this.checkDimMemIsLeaf(row, dimMemMap)
                    && this.checkAccountCalc(row, dimMemMap.get("Account"));
        });

    }

    /**
     * Returns false when a common member is missing (one sheet-level message with row -1) or when
     * any row has a missing member; debit/credit errors add messages but do not change the return
     * value.
     */
    public boolean checkData() {
        // 1.通用维度成员非空校验（不含情景、年、期间、合并节点）
        Set<String> comEtyDimSet = new HashSet<>(16);
        for (Map.Entry<String, Long> com : getCommonMemMap().entrySet()) {
            if (DimTypesEnum.SCENARIO.getNumber().equals(com.getKey()) || DimTypesEnum.YEAR.getNumber().equals(com.getKey())
                    || DimTypesEnum.PERIOD.getNumber().equals(com.getKey())) {
                continue;
            }
            if ("bcm_mergenode".equals(com.getKey())) {
                continue;
            }

            IDNumberTreeNode memNode = MemberReader.findMemberById(getModelNum(), DimensionServiceHelper.getDimMembEntityNumByDimNum(com.getKey()),
                    com.getValue());
            if (memNode == IDNumberTreeNode.NotFoundTreeNode) {
                comEtyDimSet.add("bcm_mergenode".equals(com.getKey()) ? ResManager.loadKDString("合并节点", "AdjustCheckDataNotNullSpreadValidator_1",
                        "fi-bcm-formplugin", new Object[0]) : this.getSctx().getDimensionByNumber(com.getKey()).getName());
            }
        }
        if (comEtyDimSet.size() > 0) {
            this.addErrorMessage(-1, ResManager.loadKDString("通用维%s成员为空或者成员已被删除，请检查。", "AdjustCheckDataNotNullSpreadValidator_0",
                    "fi-bcm-formplugin", new Object[] {comEtyDimSet}));
            return false;
        }

        // 2.行维度成员非空时，校验借贷金额
        boolean[] allRowsValid = {true};
        // Every row is visited, so one call reports member and amount errors for all rows.
        this.iterator(row -> {
            if (this.checkDimensionMemNotNull(row)) {
                this.checkBigDecimalValNotNull(row);
            } else {
                allRowsValid[0] = false;
            }
        });

        return allRowsValid[0];
    }

    /**
     * Merge node and Entity are excluded; all names of missing members in the row go into one
     * message.
     */
    private boolean checkDimensionMemNotNull(Integer row) {
        // 行维度成员非空校验（不含合并节点、组织）
        Set<String> sprEtyDimSet = new HashSet<>(16);
        for (Map.Entry<String, Long> com : getRowDimDataFromCache(row).entrySet()) {
            if ("bcm_mergenode".equals(com.getKey()) || "Entity".equals(com.getKey())) {
                continue;
            }
            IDNumberTreeNode memNode = MemberReader.findMemberById(getModelNum(), DimensionServiceHelper.getDimMembEntityNumByDimNum(com.getKey()),
                    com.getValue());
            if (memNode == IDNumberTreeNode.NotFoundTreeNode) {
                sprEtyDimSet.add(this.getSctx().getDimensionByNumber(com.getKey()).getName());
            }
        }
        if (sprEtyDimSet.size() > 0) {
            this.addErrorMessage(row, ResManager.loadKDString("以下维度%s成员为空或者成员已被删除，请检查。", "AdjustCheckDataNotNullSpreadValidator_2",
                    "fi-bcm-formplugin", new Object[] {sprEtyDimSet}));
            return false;
        }
        return true;
    }

    /**
     * A formula counts as filled even if it evaluates to zero; otherwise the value converted to
     * BigDecimal must be non-zero.
     */
    private boolean hasFormulaOrValue(Cell cell) {
        // 有公式或者存在非零值
        return cell.hasFormula() || !isZero(InvestUtils.convertToBigDecimal(cell.getValue()));
    }

    private boolean checkBigDecimalValNotNull(Integer row) {
        Cell debit = getCell(row, "debit");
        Cell credit = getCell(row, "credit");

        // XOR passes only when exactly one side is filled; for example, debit 100 and credit 0
        // passes, while both 0 or both 100 fail.
        if (hasFormulaOrValue(debit) ^ hasFormulaOrValue(credit)) {
            return true;
        }

        this.addErrorMessage(row,
                ResManager.loadKDString("借方和贷方不允许同时为空或者同时存在值。", "AdjustPaperTemplateCheckValidator_0", "fi-bcm-formplugin", new Object[0]));
        return false;
    }

    /**
     * A row is empty only when both cells have a null value and no formula, so a stored zero
     * counts as non-empty here, unlike in hasFormulaOrValue.
     */
    protected boolean isEmpty4Value(int rowIndex) {
        Cell debit = getCell(rowIndex, "debit");
        Cell credit = getCell(rowIndex, "credit");

        if (debit.getValue() == null && !debit.hasFormula() && credit.getValue() == null && !credit.hasFormula()) {
            return true;
        }

        return false;
    }

}
