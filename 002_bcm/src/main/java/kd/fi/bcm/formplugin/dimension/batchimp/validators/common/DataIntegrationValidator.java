/*
 * Checks three field combinations in order: the aggregation code, the enum item for enum types,
 * and the aggregation for date types. It returns the first failure. An absent aggoprt or datatype
 * skips the checks that need it.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 数据完整性：聚合算法须为有效值；枚举类型须指定枚举项；日期类型的聚合算法只能为忽略
 */
public class DataIntegrationValidator extends AbstractDimensionImportValidator {
    /** 忽略、加、减、乘、除 */
    private static final List<String> AGG_OPERATORS = Arrays.asList("0", "1", "2", "3", "4");

    @Override
    public Optional<String> validate(ImportBillData bill) {
        Object aggoprt = bill.getData().get("aggoprt");
        // Compares trimmed text, so " 2 " passes and "5" or "add" fails.
        if (aggoprt != null && !AGG_OPERATORS.contains(aggoprt.toString().trim())) {
            // parseInt turns non-numeric text into -1, so "add" is reported as -1 while "5" is
            // reported as 5.
            return Optional.of(ImportMsgUtils.wrongAggAlgorithm(parseInt(aggoprt.toString().trim())));
        }
        Object dataType = bill.getData().get("datatype");
        // An enum-typed row fails when its enumitem.number property text is empty.
        if (dataType != null && DataTypeEnum.ENUMTP.index.equals(dataType.toString())
                && ImportHelper.getImportBillProp(bill, "enumitem.number").toString().isEmpty()) {
            return Optional.of(ImportMsgUtils.enumTypeError());
        }
        // A date-typed row passes only with aggoprt "0" or with no aggoprt at all; "1" fails here.
        if (dataType != null && DataTypeEnum.DATETP.index.equals(dataType.toString())
                && aggoprt != null && !"0".equals(aggoprt.toString().trim())) {
            return Optional.of(ImportMsgUtils.dateTypeError());
        }
        return Optional.empty();
    }

    /**
     * Falls back to -1 so the error message still gets an int instead of an exception.
     */
    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public int getWeight() {
        return 2500;
    }
}
