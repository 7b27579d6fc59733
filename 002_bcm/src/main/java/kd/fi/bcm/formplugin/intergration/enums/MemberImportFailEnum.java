/*
 * Lists the reasons a member mapping import can fail, each with a string code and a localized
 * message, and resolves a code to its message.
 */
package kd.fi.bcm.formplugin.intergration.enums;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum MemberImportFailEnum {
    //成员映射失败类型
    Alreadyexists( "10",new MultiLangEnumBridge("已存在相同的成员映射。","MemberImportFailEnum_0","fi-bcm-formplugin")),		//已存在相同的成员映射。
    /**
     * Codes step by ten from "10" to "50" and are matched as exact strings, so "10" matches but "
     * 10" does not.
     */
    membernotexist("20",new MultiLangEnumBridge("导入数据存在维度成员为空或系统不存在。","MemberImportFailEnum_1","fi-bcm-formplugin")),	//导入数据存在维度成员为空或系统不存在。
    notexists("30",new MultiLangEnumBridge("数据不存在","MemberImportFailEnum_2","fi-bcm-formplugin")),				//数据不存在
    dataerror( "40",new MultiLangEnumBridge("请检查数据","MemberImportFailEnum_3","fi-bcm-formplugin")),				//请检查数据
    repeat( "50",new MultiLangEnumBridge("数据有重复的目标成员设置","MemberImportFailEnum_4","fi-bcm-formplugin")),				//数据有重复的目标成员设置
    ;

    private String code;
    private MultiLangEnumBridge bridge = null;

    MemberImportFailEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return bridge.loadKDString();
    }
    /**
     * Static counterpart of getName() that takes a code. It returns null for a null or unknown
     * code instead of throwing.
     */
    public static String getName(String code) {
        if (code == null){ return null; }
        for (MemberImportFailEnum se : MemberImportFailEnum.values()) {
            if (code.equals(se.getCode())) {
                return se.getName();
            }
        }
        return null;
    }
}
