/*
 * Defines three model types, each pairing a fixed integer code with a display name that is
 * resolved through MultiLangEnumBridge, so the name follows the current language.
 */
package kd.fi.bcm.business.integrationnew.enums;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum NgModelTypeEnum {
    //云原生合并报表
    NGCMMODEL(1, new MultiLangEnumBridge("金蝶星瀚合并报表", "IntegrateProductEnum_9", "fi-bcm-common")),
    //云原生财务报表
    NGFRMODEL(2, new MultiLangEnumBridge("金蝶星瀚财务报表", "IntegrateProductEnum_10", "fi-bcm-common")),
    //云原生全面预算
    NGBGMODEL(3, new MultiLangEnumBridge("金蝶星瀚全面预算", "IntegrateProductEnum_8", "fi-bcm-common")),
    ;
    private Integer code = null;
    private MultiLangEnumBridge bridge = null;

    private NgModelTypeEnum(Integer code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public Integer getCode() {
        return code;
    }

    /**
     * The name is loaded on each call rather than stored.
     */
    public String getName() {
        return bridge.loadKDString();
    }
}
