/*
 * Checks an adjustment entry sheet for missing or deleted dimension members and incomplete
 * amounts. The common (header) members are checked first; if any is not found, one message names
 * every such dimension and the row checks are skipped. Otherwise each row that needCheck selects
 * is checked for its own dimension members and then, only if those pass, for amount completeness
 * across the local currency and, when multi-currency saving is on, each extra currency.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.InvestUtils;

/**
 * 调整分录校验器
 */
public class AdjustCheckDataNotNullSpreadValidator extends AbstractSpreadValidator {

    @Override
    protected void beforeValidate() {
        // do nothing
    }

    @Override
    protected void dealValidate() {
        Set<String> comEtyDimSet = new HashSet<>(16);
        for (Map.Entry<String, Long> com : getCommonMemMap().entrySet()) {
            // The merge-node key is not a dimension number, so its member is looked up in the
            // Entity dimension and reported under the merge-node label.
            String dimNum = ("bcm_mergenode".equals(com.getKey())) ? "Entity" : com.getKey();
            IDNumberTreeNode memNode = MemberReader.findMemberById(getModelNum(),
                    DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum),
                    com.getValue());
            if (memNode == IDNumberTreeNode.NotFoundTreeNode) {
                comEtyDimSet.add("bcm_mergenode".equals(com.getKey()) ? ResManager.loadKDString("合并节点",
                        "AdjustCheckDataNotNullSpreadValidator_1", "fi-bcm-formplugin", new Object[0])
                        : getSctx().getDimensionByNumber(dimNum).getName());
            }
        }
        // All missing common dimensions are collected first, so a single message lists them
        // together.
        if (comEtyDimSet.size() > 0) {
            this.addErrorMessage(-1, ResManager.loadKDString("通用维%s成员为空或者成员已被删除，请检查。",
                    "AdjustCheckDataNotNullSpreadValidator_0", "fi-bcm-formplugin", new Object[]{comEtyDimSet}));
            return;
        }
        iterator(row-> {
            if (needCheck(row)) {
                // Amounts are checked only when the row's dimension members are all found.
                boolean boolan = checkDimensionMemNotNull(row) && checkBigDecimalValNotNull(row);
            }
        });

    }

    /**
     * 分录维度成员不能为空
     */
    private boolean checkDimensionMemNotNull(Integer row) {
        // Row errors are attached to the row index, unlike the header-level error, which uses -1.
        Set<String> sprEtyDimSet = new HashSet<>(16);
        for (Map.Entry<String, Long> com : getRowDimDataFromCache(row).entrySet()) {
            // In rows, a merge node is looked up in the Entity dimension.
            String dimNum = ("bcm_mergenode".equals(com.getKey())) ? "Entity" : com.getKey();
            IDNumberTreeNode memNode = MemberReader.findMemberById(getModelId(),
                    DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum),
                    com.getValue());
            if (IDNumberTreeNode.NotFoundTreeNode == memNode) {
                sprEtyDimSet.add("bcm_mergenode".equals(com.getKey()) ? ResManager.loadKDString("合并节点",
                        "AdjustCheckDataNotNullSpreadValidator_1", "fi-bcm-formplugin", new Object[0])
                        : getSctx().getDimensionByNumber(dimNum).getName());
            }
        }
        if (sprEtyDimSet.size() > 0) {
            this.addErrorMessage(row, ResManager.loadKDString("以下维度%s成员为空或者成员已被删除，请检查。",
                    "AdjustCheckDataNotNullSpreadValidator_2", "fi-bcm-formplugin", new Object[]{sprEtyDimSet}));
            return false;
        }
        return true;
    }

    /**
     * 检查本币和多币种列
     *
     * @param row 行
     * @return 是否验证通过
     */
    private boolean checkBigDecimalValNotNull(Integer row) {
        // 行类型为2的分录不校验金额
        if ("2".equals(getCell(row, "entryrowtype").getValue() + "")) {
            return true;
        }
        // 是否借、贷、期末金额为0
        boolean isDValueEmpty = isZero(InvestUtils.convertToBigDecimal(getCell(row, "debit").getValue()));
        boolean isCValueEmpty = isZero(InvestUtils.convertToBigDecimal(getCell(row, "credit").getValue()));
        boolean isSumValueEmpty = isZero(InvestUtils.convertToBigDecimal(getCell(row, "summoney").getValue()));

        // 1、本币 校验数据完整性
        boolean isNotNull = isDValueEmpty ^ isCValueEmpty && !isSumValueEmpty;
        // 本币和多币种同时录入时，校验借贷录入互斥和汇率
        if (isNotNull && isMultiCurrencySave()) {
            // 2、多币种 校验数据完整性
            boolean isRateValueEmpty = !isZero(InvestUtils.convertToBigDecimal(getCell(row, "rate").getValue()));
            boolean isCvtBefDcValueEmpty = isZero(InvestUtils.convertToBigDecimal(getCell(row, "cvtbeforecredit").getValue()))
                    ^ isZero(InvestUtils.convertToBigDecimal(getCell(row, "cvtbeforedebit").getValue()));
            boolean isCvtBefSumNotEmpty = !isZero(InvestUtils.convertToBigDecimal(getCell(row, "cvtbeforesummoney").getValue()));

            isNotNull = isRateValueEmpty && isCvtBefDcValueEmpty && isCvtBefSumNotEmpty;

            List<String> multipleCurrency = getMultipleCurrency(false);
            for (String dimMember : multipleCurrency) {
                // Once a currency fails, the remaining currencies are skipped and the result stays
                // false.
                if (isNotNull) {
                    boolean isCvtDValueEmpty = isZero(InvestUtils.convertToBigDecimal(getCell(row, "debit_" + dimMember).getValue()));
                    boolean isCvtCValueEmpty = isZero(InvestUtils.convertToBigDecimal(getCell(row, "credit_" + dimMember).getValue()));
                    boolean isCvtSumValueEmpty = isZero(InvestUtils.convertToBigDecimal(getCell(row, "summoney_" + dimMember).getValue()));
                    boolean isRateEmpty = isZero(InvestUtils.convertToBigDecimal(getCell(row, "rate_" + dimMember).getValue()));
                    // Each extra currency must be either entirely zero (debit, credit, sum and
                    // rate) or have exactly one of debit or credit non-zero with a non-zero sum
                    // and rate.
                    isNotNull = isCvtDValueEmpty && isCvtCValueEmpty && isCvtSumValueEmpty && isRateEmpty
                            || isCvtDValueEmpty ^ isCvtCValueEmpty && !isCvtSumValueEmpty && !isRateEmpty;
                }
            }
        }
        // 本币和多币种都未录入 则金额完整性校验需要校验借贷是否都为0
        else if (!isNotNull && !isMultiCurrencySave()) {
            // Without multi-currency saving, a row with debit, credit and sum all zero is
            // accepted. When multi-currency saving is on and the local amounts are incomplete, the
            // result stays false.
            isNotNull = isDValueEmpty && isCValueEmpty && isSumValueEmpty;
        }

        if (!isNotNull) {
            this.addErrorMessage(row, ResManager.loadKDString("金额数据不完整，请检查。",
                    "AdjustCheckDataNotNullSpreadValidator_3", "fi-bcm-formplugin", new Object[0]));
        }
        return isNotNull;
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckDataNotNullSpreadValidator";
    }
}
