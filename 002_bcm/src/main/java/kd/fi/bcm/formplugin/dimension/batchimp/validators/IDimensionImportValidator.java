/*
 * Contract for one check on an imported member row: an empty Optional means the row passed,
 * otherwise it carries the failure message.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators;

import java.util.Optional;

import kd.bos.form.plugin.impt.ImportBillData;

/**
 * 维度成员导入行的校验器：返回失败信息；权重大的先执行
 */
public interface IDimensionImportValidator {
    Optional<String> validate(ImportBillData bill);

    /** 执行校验并统计次数与耗时 */
    Optional<String> proxyValidate(ImportBillData bill);

    int getWeight();
}
