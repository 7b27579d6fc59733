/*
 * Catalogs the model and global settings, each with its stored number, a display name, a
 * description and a form key. getConfigDataByNumber scans values() for an exact number match, and
 * the getters load the name and description texts at each call. Most numbers follow the CMnnn
 * pattern but are not consecutive, and the last five entries use uppercase flag keys instead, so a
 * setting cannot be derived by counting.
 */
package kd.fi.bcm.common.enums.config;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/** Model and global settings, by the number they are stored under. */
public enum ConfigEnum {
    /**
     * Each entry gives name and description the same default text under different resource keys,
     * the name taking the even key and the description the odd one; the form is null in every
     * entry.
     */
    CM001("CM001", new MultiLangEnumBridge("期初数据可编辑", "ConfigEnum_0", "fi-bcm-common"), new MultiLangEnumBridge("期初数据可编辑", "ConfigEnum_1", "fi-bcm-common"), null),
    /**
     * CM003 is the number ChildConfigEnum groups its child settings under.
     */
    CM003("CM003", new MultiLangEnumBridge("自动生成分录", "ConfigEnum_2", "fi-bcm-common"), new MultiLangEnumBridge("自动生成分录", "ConfigEnum_3", "fi-bcm-common"), null),
    CM004("CM004", new MultiLangEnumBridge("导入体系参数", "ConfigEnum_4", "fi-bcm-common"), new MultiLangEnumBridge("导入体系参数", "ConfigEnum_5", "fi-bcm-common"), null),
    CM005("CM005", new MultiLangEnumBridge("往来抵销流程", "ConfigEnum_6", "fi-bcm-common"), new MultiLangEnumBridge("往来抵销流程", "ConfigEnum_7", "fi-bcm-common"), null),
    CM006("CM006", new MultiLangEnumBridge("动态计算", "ConfigEnum_8", "fi-bcm-common"), new MultiLangEnumBridge("动态计算", "ConfigEnum_9", "fi-bcm-common"), null),
    CM007("CM007", new MultiLangEnumBridge("显示排序", "ConfigEnum_10", "fi-bcm-common"), new MultiLangEnumBridge("显示排序", "ConfigEnum_11", "fi-bcm-common"), null),
    CM008("CM008", new MultiLangEnumBridge("允许手工保存", "ConfigEnum_12", "fi-bcm-common"), new MultiLangEnumBridge("允许手工保存", "ConfigEnum_13", "fi-bcm-common"), null),
    CM009("CM009", new MultiLangEnumBridge("年初汇率可编辑", "ConfigEnum_14", "fi-bcm-common"), new MultiLangEnumBridge("年初汇率可编辑", "ConfigEnum_15", "fi-bcm-common"), null),
    CM010("CM010", new MultiLangEnumBridge("阶段提交", "ConfigEnum_16", "fi-bcm-common"), new MultiLangEnumBridge("阶段提交", "ConfigEnum_17", "fi-bcm-common"), null),
    /**
     * CM011, CM017, CM018, CM021, CM024, CM031, CM036 and CM039 use their own number as default
     * text for both name and description.
     */
    CM011("CM011", new MultiLangEnumBridge("CM011", "ConfigEnum_18", "fi-bcm-common"), new MultiLangEnumBridge("CM011", "ConfigEnum_19", "fi-bcm-common"), null),
    CM012("CM012", new MultiLangEnumBridge("期间状态控制", "ConfigEnum_20", "fi-bcm-common"), new MultiLangEnumBridge("期间状态控制", "ConfigEnum_21", "fi-bcm-common"), null),
    CM014("CM014", new MultiLangEnumBridge("采集配置", "ConfigEnum_22", "fi-bcm-common"), new MultiLangEnumBridge("采集配置", "ConfigEnum_23", "fi-bcm-common"), null),
    CM015("CM015", new MultiLangEnumBridge("隐藏零值", "ConfigEnum_24", "fi-bcm-common"), new MultiLangEnumBridge("隐藏零值", "ConfigEnum_25", "fi-bcm-common"), null),
    CM016("CM016", new MultiLangEnumBridge("模板分发", "ConfigEnum_26", "fi-bcm-common"), new MultiLangEnumBridge("模板分发", "ConfigEnum_27", "fi-bcm-common"), null),
    CM017("CM017", new MultiLangEnumBridge("CM017", "ConfigEnum_28", "fi-bcm-common"), new MultiLangEnumBridge("CM017", "ConfigEnum_29", "fi-bcm-common"), null),
    CM018("CM018", new MultiLangEnumBridge("CM018", "ConfigEnum_30", "fi-bcm-common"), new MultiLangEnumBridge("CM018", "ConfigEnum_31", "fi-bcm-common"), null),
    CM019("CM019", new MultiLangEnumBridge("变动类型范围", "ConfigEnum_32", "fi-bcm-common"), new MultiLangEnumBridge("变动类型范围", "ConfigEnum_33", "fi-bcm-common"), null),
    CM021("CM021", new MultiLangEnumBridge("CM021", "ConfigEnum_34", "fi-bcm-common"), new MultiLangEnumBridge("CM021", "ConfigEnum_35", "fi-bcm-common"), null),
    CM022("CM022", new MultiLangEnumBridge("内部往来检查与投资抵销", "ConfigEnum_36", "fi-bcm-common"), new MultiLangEnumBridge("内部往来检查与投资抵销", "ConfigEnum_37", "fi-bcm-common"), null),
    CM024("CM024", new MultiLangEnumBridge("CM024", "ConfigEnum_38", "fi-bcm-common"), new MultiLangEnumBridge("CM024", "ConfigEnum_39", "fi-bcm-common"), null),
    CM025("CM025", new MultiLangEnumBridge("强制提交", "ConfigEnum_40", "fi-bcm-common"), new MultiLangEnumBridge("强制提交", "ConfigEnum_41", "fi-bcm-common"), null),
    CM028("CM028", new MultiLangEnumBridge("组织版本", "ConfigEnum_42", "fi-bcm-common"), new MultiLangEnumBridge("组织版本", "ConfigEnum_43", "fi-bcm-common"), null),
    CM029("CM029", new MultiLangEnumBridge("合并后数据检查", "ConfigEnum_44", "fi-bcm-common"), new MultiLangEnumBridge("合并后数据检查", "ConfigEnum_45", "fi-bcm-common"), null),
    CM030("CM030", new MultiLangEnumBridge("保留不合并组织", "ConfigEnum_46", "fi-bcm-common"), new MultiLangEnumBridge("保留不合并组织", "ConfigEnum_47", "fi-bcm-common"), null),
    CM031("CM031", new MultiLangEnumBridge("CM031", "ConfigEnum_48", "fi-bcm-common"), new MultiLangEnumBridge("CM031", "ConfigEnum_49", "fi-bcm-common"), null),
    CM032("CM032", new MultiLangEnumBridge("自动生成分录标识", "ConfigEnum_50", "fi-bcm-common"), new MultiLangEnumBridge("自动生成分录标识", "ConfigEnum_51", "fi-bcm-common"), null),
    CM033("CM033", new MultiLangEnumBridge("不控制成员权限", "ConfigEnum_52", "fi-bcm-common"), new MultiLangEnumBridge("不控制成员权限", "ConfigEnum_53", "fi-bcm-common"), null),
    CM034("CM034", new MultiLangEnumBridge("合并前检查报表提交", "ConfigEnum_54", "fi-bcm-common"), new MultiLangEnumBridge("合并前检查报表提交", "ConfigEnum_55", "fi-bcm-common"), null),
    CM036("CM036", new MultiLangEnumBridge("CM036", "ConfigEnum_56", "fi-bcm-common"), new MultiLangEnumBridge("CM036", "ConfigEnum_57", "fi-bcm-common"), null),
    CM037("CM037", new MultiLangEnumBridge("提交说明", "ConfigEnum_58", "fi-bcm-common"), new MultiLangEnumBridge("提交说明", "ConfigEnum_59", "fi-bcm-common"), null),
    CM038("CM038", new MultiLangEnumBridge("审核退回控制", "ConfigEnum_60", "fi-bcm-common"), new MultiLangEnumBridge("审核退回控制", "ConfigEnum_61", "fi-bcm-common"), null),
    CM039("CM039", new MultiLangEnumBridge("CM039", "ConfigEnum_62", "fi-bcm-common"), new MultiLangEnumBridge("CM039", "ConfigEnum_63", "fi-bcm-common"), null),
    /**
     * From here on the numbers are flag keys rather than CM codes; getConfigDataByNumber matches
     * them the same exact way, so the case must agree.
     */
    IS_SUPPORT_NEWLINK("IS_SUPPORT_NEWLINK", new MultiLangEnumBridge("支持新联动", "ConfigEnum_64", "fi-bcm-common"), new MultiLangEnumBridge("支持新联动", "ConfigEnum_65", "fi-bcm-common"), null),
    IS_SILENTMEM("IS_SILENTMEM", new MultiLangEnumBridge("静默成员", "ConfigEnum_66", "fi-bcm-common"), new MultiLangEnumBridge("静默成员", "ConfigEnum_67", "fi-bcm-common"), null),
    IS_OPEN_DATATRACE("IS_OPEN_DATATRACE", new MultiLangEnumBridge("开启数据追溯", "ConfigEnum_68", "fi-bcm-common"), new MultiLangEnumBridge("开启数据追溯", "ConfigEnum_69", "fi-bcm-common"), null),
    IS_OPENMQCAL("IS_OPENMQCAL", new MultiLangEnumBridge("开启消息计算", "ConfigEnum_70", "fi-bcm-common"), new MultiLangEnumBridge("开启消息计算", "ConfigEnum_71", "fi-bcm-common"), null),
    IS_OPEN_BATCH_CAL("IS_OPEN_BATCH_CAL", new MultiLangEnumBridge("开启批量取数", "ConfigEnum_72", "fi-bcm-common"), new MultiLangEnumBridge("开启批量取数", "ConfigEnum_73", "fi-bcm-common"), null);

    /**
     * The key the setting is stored under and the key getConfigDataByNumber matches.
     */
    private final String number;
    /**
     * The bridges are kept rather than their text, so the text is resolved only when a getter is
     * called.
     */
    private final MultiLangEnumBridge name;
    private final MultiLangEnumBridge description;
    /**
     * Null for every entry, so getForm returns null for all of them.
     */
    private final String form;

    ConfigEnum(String number, MultiLangEnumBridge name, MultiLangEnumBridge description, String form) {
        this.number = number;
        this.name = name;
        this.description = description;
        this.form = form;
    }

    /**
     * Returns the same string as the constant's name(), since every entry passes its own name as
     * number.
     */
    public String getNumber() {
        return number;
    }

    /**
     * Resolves the name anew on each call; its default text equals the description's for every
     * entry.
     */
    public String getName() {
        return name.loadKDString();
    }

    /**
     * Resolves the description anew on each call; its default text matches the name's.
     */
    public String getDescription() {
        return description.loadKDString();
    }

    /**
     * Callers must handle null, since no entry sets a form.
     */
    public String getForm() {
        return form;
    }

    /**
     * Scans the 37 constants in declaration order and stops at the first exact, case-sensitive
     * match, so "cm001" returns null; unlike valueOf, an unknown number yields null rather than an
     * exception.
     */
    public static ConfigEnum getConfigDataByNumber(String number) {
        for (ConfigEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        // Null for a null, unknown or wrongly cased number, so callers check before using the
        // result.
        return null;
    }
}
