/*
 * Pairs each import mode's string code with a label that getName() loads from the bridge on each
 * call.
 */
package kd.fi.bcm.common.enums.integration;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/** How integrated data is imported. */
public enum ISImpModeEnum {
    /**
     * Codes start at "1" while label keys start at _0, so MERGEIMPORT is code "1" with key
     * ISImpModeEnum_0.
     */
    MERGEIMPORT("1", new MultiLangEnumBridge("合并导入", "ISImpModeEnum_0", "fi-bcm-common")),
    REPLACEIMPORT("2", new MultiLangEnumBridge("覆盖导入", "ISImpModeEnum_1", "fi-bcm-common"));

    private final String code;
    private final MultiLangEnumBridge name;

    ISImpModeEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }
}
