/*
 * Lists the error cases raised while a formula fetches data, each with a fixed code string and a
 * localized message. getName loads the message, and getFormulaExceptionEnumByCode finds a constant
 * by its code.
 */
package kd.fi.bcm.business.disclosure.enums;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 公式的取数场景异常
 *
 */
public enum FormulaExceptionEnum {

    FORMULA_FORMAT_ERROR("formula_format_error", new MultiLangEnumBridge("公式格式有误。", "FormulaExceptionEnum_1", "fi-bcm-business")),

    DC_EC_NOBPORG("dc_ec_nobporg", new MultiLangEnumBridge("币别为DC,EC时不能缺失组织和过程。", "FormulaExceptionEnum_2", "fi-bcm-business")),

    /**
     * This message and those of MODEL_NO_ENTITYR, FORMULA_EXPRESSION_ERROR and MEASURE_NOT_NUMBER
     * contain a %s placeholder. getName returns the loaded text without filling it in, so the
     * caller must supply the value.
     */
    DIM_NO_DEFAULT_MEMBER("dim_no_default_member", new MultiLangEnumBridge("维度简码为%s的维度没有设置默认值，该维度不支持填写$cur。", "FormulaExceptionEnum_3", "fi-bcm-business")),

    MODEL_NO_ENTITYR("model_no_entityr", new MultiLangEnumBridge("目标体系没有编码为%s的组织。", "FormulaExceptionEnum_4", "fi-bcm-business")),

    FORMULA_EXPRESSION_ERROR("formula_expression_error", new MultiLangEnumBridge("数据集维度组合%s设置有误，请检查。", "FormulaExceptionEnum_5", "fi-bcm-business")),

    MEASURE_NOT_NUMBER("measure_not_number", new MultiLangEnumBridge("该度量值不是数据，不能分组：%s", "FormulaExceptionEnum_6", "fi-bcm-business"));


    private final String code;
    private final MultiLangEnumBridge bridge;

    FormulaExceptionEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return this.code;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Compares codes exactly, case included, in declaration order. An unknown code returns null,
     * and so does a null code, because equals is called on the constant's own code.
     */
    public static FormulaExceptionEnum getFormulaExceptionEnumByCode(String code) {
        for (FormulaExceptionEnum value : FormulaExceptionEnum.values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        return null;
    }

}
