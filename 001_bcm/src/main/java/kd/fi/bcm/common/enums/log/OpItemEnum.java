/*
 * Holds the words and phrases the operation log is composed from, each as a bridge with a default
 * text, a resource key and the resource name fi-bcm-common. getName() asks the bridge for the text
 * on every call, while getCode() derives a key from the constant's own name, so code and label
 * vary independently: renaming a constant changes its code but not its label key. The constants
 * carry no other data and there is no reverse lookup.
 */
package kd.fi.bcm.common.enums.log;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/** Words of the operation log. */
public enum OpItemEnum {
    /**
     * The 97 constants are declared in ASCII order of their names, and each label key's suffix
     * equals the constant's declaration position, from OpItemEnum_0 for ADD to OpItemEnum_96 for
     * WRITE; the keys are literal strings, not computed from ordinal(), so a constant inserted
     * mid-list needs its own key.
     */
    ADD(new MultiLangEnumBridge("新增", "OpItemEnum_0", "fi-bcm-common")),
    ALLSYNC(new MultiLangEnumBridge("全部同步", "OpItemEnum_1", "fi-bcm-common")),
    APPLY(new MultiLangEnumBridge("应用", "OpItemEnum_2", "fi-bcm-common")),
    ARCHIVE(new MultiLangEnumBridge("归档", "OpItemEnum_3", "fi-bcm-common")),
    BACKSEND(new MultiLangEnumBridge("退回", "OpItemEnum_4", "fi-bcm-common")),
    BATCH(new MultiLangEnumBridge("批量", "OpItemEnum_5", "fi-bcm-common")),
    BATCHACTION(new MultiLangEnumBridge("批量操作", "OpItemEnum_6", "fi-bcm-common")),
    BATCHPERM(new MultiLangEnumBridge("批量授权", "OpItemEnum_7", "fi-bcm-common")),
    CANCEL_ARCHIVE(new MultiLangEnumBridge("取消归档", "OpItemEnum_8", "fi-bcm-common")),
    CELLHISTORYDATATRACE(new MultiLangEnumBridge("单元格历史数据追溯", "OpItemEnum_9", "fi-bcm-common")),
    CHANGE(new MultiLangEnumBridge("变更", "OpItemEnum_10", "fi-bcm-common")),
    CLEAR(new MultiLangEnumBridge("清除", "OpItemEnum_11", "fi-bcm-common")),
    CLEARLOG(new MultiLangEnumBridge("清除日志", "OpItemEnum_12", "fi-bcm-common")),
    CLEARSUCCESS(new MultiLangEnumBridge("清除成功", "OpItemEnum_13", "fi-bcm-common")),
    COPY(new MultiLangEnumBridge("复制", "OpItemEnum_14", "fi-bcm-common")),
    COPYHIS(new MultiLangEnumBridge("复制历史", "OpItemEnum_15", "fi-bcm-common")),
    COPYRADIO(new MultiLangEnumBridge("复制方式", "OpItemEnum_16", "fi-bcm-common")),
    CREATEREPORT(new MultiLangEnumBridge("生成报表", "OpItemEnum_17", "fi-bcm-common")),
    /**
     * DATAAUTHADD and DATAAUTHDELETE carry the same default texts as DataPermLogMultiLangEnum's
     * DataPerm_AddNew and DataPerm_DELETE but under their own keys, so each set of translations is
     * kept apart.
     */
    DATAAUTHADD(new MultiLangEnumBridge("新增数据权限", "OpItemEnum_18", "fi-bcm-common")),
    DATAAUTHDELETE(new MultiLangEnumBridge("删除数据权限", "OpItemEnum_19", "fi-bcm-common")),
    DATAAUTHEXPORTALL(new MultiLangEnumBridge("导出全部数据权限", "OpItemEnum_20", "fi-bcm-common")),
    DATACOLLECT(new MultiLangEnumBridge("数据采集", "OpItemEnum_21", "fi-bcm-common")),
    DATAPERM(new MultiLangEnumBridge("数据权限", "OpItemEnum_22", "fi-bcm-common")),
    DATATRACE(new MultiLangEnumBridge("数据追溯", "OpItemEnum_23", "fi-bcm-common")),
    DATAUNIT(new MultiLangEnumBridge("数据单位", "OpItemEnum_24", "fi-bcm-common")),
    DELETE(new MultiLangEnumBridge("删除", "OpItemEnum_25", "fi-bcm-common")),
    DETIALREPORT(new MultiLangEnumBridge("明细报表", "OpItemEnum_26", "fi-bcm-common")),
    DIMENSION(new MultiLangEnumBridge("维度", "OpItemEnum_27", "fi-bcm-common")),
    DIMSELECT(new MultiLangEnumBridge("维度选择", "OpItemEnum_28", "fi-bcm-common")),
    DISABLE(new MultiLangEnumBridge("禁用", "OpItemEnum_29", "fi-bcm-common")),
    DISPALYSTYLE(new MultiLangEnumBridge("显示样式", "OpItemEnum_30", "fi-bcm-common")),
    DOSUBMIT(new MultiLangEnumBridge("提交", "OpItemEnum_31", "fi-bcm-common")),
    /**
     * DOWN, like UP at key _93, shares its default text with the DOWN and UP of
     * DimMemberOperateTypeEnum but has a separate key.
     */
    DOWN(new MultiLangEnumBridge("下移", "OpItemEnum_32", "fi-bcm-common")),
    ENABLE(new MultiLangEnumBridge("启用", "OpItemEnum_33", "fi-bcm-common")),
    /**
     * A constant named ENUM is legal because only the lower-case enum is a keyword; its code is
     * "enum".
     */
    ENUM(new MultiLangEnumBridge("枚举", "OpItemEnum_34", "fi-bcm-common")),
    ENUMITEM(new MultiLangEnumBridge("枚举项", "OpItemEnum_35", "fi-bcm-common")),
    ENUMVALUE(new MultiLangEnumBridge("枚举值", "OpItemEnum_36", "fi-bcm-common")),
    ERRORTIPS(new MultiLangEnumBridge("错误提示", "OpItemEnum_37", "fi-bcm-common")),
    /**
     * The six EXEC_ constants hold keys _38 to _43; their codes keep the underscore, e.g.
     * EXEC_KEYMERGE gives "exec_keymerge".
     */
    EXEC_ALLMERGE(new MultiLangEnumBridge("执行全部合并", "OpItemEnum_38", "fi-bcm-common")),
    EXEC_CALCULATE(new MultiLangEnumBridge("执行计算", "OpItemEnum_39", "fi-bcm-common")),
    EXEC_CHKCHECK(new MultiLangEnumBridge("执行勾稽检查", "OpItemEnum_40", "fi-bcm-common")),
    EXEC_CONTRIBUTION(new MultiLangEnumBridge("执行贡献", "OpItemEnum_41", "fi-bcm-common")),
    EXEC_CONVERT(new MultiLangEnumBridge("执行折算", "OpItemEnum_42", "fi-bcm-common")),
    EXEC_KEYMERGE(new MultiLangEnumBridge("执行一键合并", "OpItemEnum_43", "fi-bcm-common")),
    EXPORT(new MultiLangEnumBridge("导出", "OpItemEnum_44", "fi-bcm-common")),
    EXPORTEXCEL(new MultiLangEnumBridge("导出Excel", "OpItemEnum_45", "fi-bcm-common")),
    EXPORTRADIO(new MultiLangEnumBridge("导出方式", "OpItemEnum_46", "fi-bcm-common")),
    /**
     * EXPORT_FROM_WORKPAPER sorts after EXPORTRADIO because '_' comes after capital letters in
     * ASCII, which is why it is not beside EXPORT.
     */
    EXPORT_FROM_WORKPAPER(new MultiLangEnumBridge("从底稿导出", "OpItemEnum_47", "fi-bcm-common")),
    FORCE_COMMIT(new MultiLangEnumBridge("强制提交", "OpItemEnum_48", "fi-bcm-common")),
    FORMULADIMSEL(new MultiLangEnumBridge("公式维度选择", "OpItemEnum_49", "fi-bcm-common")),
    HIDEHISTORY(new MultiLangEnumBridge("隐藏历史", "OpItemEnum_50", "fi-bcm-common")),
    IGNORE(new MultiLangEnumBridge("忽略", "OpItemEnum_51", "fi-bcm-common")),
    IMPORT(new MultiLangEnumBridge("导入", "OpItemEnum_52", "fi-bcm-common")),
    ISOPEN(new MultiLangEnumBridge("是否打开", "OpItemEnum_53", "fi-bcm-common")),
    ISSHOW(new MultiLangEnumBridge("是否显示", "OpItemEnum_54", "fi-bcm-common")),
    LASTIMPORTVIEW(new MultiLangEnumBridge("上次导入查看", "OpItemEnum_55", "fi-bcm-common")),
    LOOKUP(new MultiLangEnumBridge("查看", "OpItemEnum_56", "fi-bcm-common")),
    MULTIEXPORT(new MultiLangEnumBridge("多表导出", "OpItemEnum_57", "fi-bcm-common")),
    NAME(new MultiLangEnumBridge("名称", "OpItemEnum_58", "fi-bcm-common")),
    NODATAROW(new MultiLangEnumBridge("无数据行", "OpItemEnum_59", "fi-bcm-common")),
    NOPERM(new MultiLangEnumBridge("无权", "OpItemEnum_60", "fi-bcm-common")),
    NOSELECT(new MultiLangEnumBridge("未选择", "OpItemEnum_61", "fi-bcm-common")),
    /**
     * NUMBER, NUMNAME and NUMSIMPLE hold keys _62, _63 and _65, with NUMOFLOG at _64 between them
     * by name order.
     */
    NUMBER(new MultiLangEnumBridge("编码", "OpItemEnum_62", "fi-bcm-common")),
    NUMNAME(new MultiLangEnumBridge("编码名称", "OpItemEnum_63", "fi-bcm-common")),
    NUMOFLOG(new MultiLangEnumBridge("条记录", "OpItemEnum_64", "fi-bcm-common")),
    NUMSIMPLE(new MultiLangEnumBridge("编码简称", "OpItemEnum_65", "fi-bcm-common")),
    OPEN_MUTI_PERIOD(new MultiLangEnumBridge("打开多期间", "OpItemEnum_66", "fi-bcm-common")),
    OPERATION_STOP(new MultiLangEnumBridge("操作停止", "OpItemEnum_67", "fi-bcm-common")),
    ORDERNUMBER(new MultiLangEnumBridge("排序号", "OpItemEnum_68", "fi-bcm-common")),
    ORGDISPLAY(new MultiLangEnumBridge("组织显示", "OpItemEnum_69", "fi-bcm-common")),
    PASTE(new MultiLangEnumBridge("粘贴", "OpItemEnum_70", "fi-bcm-common")),
    PERMCLASS(new MultiLangEnumBridge("权限类", "OpItemEnum_71", "fi-bcm-common")),
    PRINTSUCCESS(new MultiLangEnumBridge("打印成功", "OpItemEnum_72", "fi-bcm-common")),
    QUERY(new MultiLangEnumBridge("查询", "OpItemEnum_73", "fi-bcm-common")),
    QUICKSYNC(new MultiLangEnumBridge("快速同步", "OpItemEnum_74", "fi-bcm-common")),
    /**
     * READ and WRITE, keys _75 and _96, sit far apart only because of name order.
     */
    READ(new MultiLangEnumBridge("只读", "OpItemEnum_75", "fi-bcm-common")),
    REFRESH(new MultiLangEnumBridge("刷新", "OpItemEnum_76", "fi-bcm-common")),
    REPORT(new MultiLangEnumBridge("报表", "OpItemEnum_77", "fi-bcm-common")),
    RESTORE(new MultiLangEnumBridge("恢复", "OpItemEnum_78", "fi-bcm-common")),
    RPTDIMSEL(new MultiLangEnumBridge("报表维度选择", "OpItemEnum_79", "fi-bcm-common")),
    SAVE(new MultiLangEnumBridge("保存", "OpItemEnum_80", "fi-bcm-common")),
    SELECT(new MultiLangEnumBridge("选择", "OpItemEnum_81", "fi-bcm-common")),
    SEND(new MultiLangEnumBridge("下发", "OpItemEnum_82", "fi-bcm-common")),
    SETSUCCESS(new MultiLangEnumBridge("设置成功", "OpItemEnum_83", "fi-bcm-common")),
    SHOWCONFIG(new MultiLangEnumBridge("显示配置", "OpItemEnum_84", "fi-bcm-common")),
    SHOWHISTORY(new MultiLangEnumBridge("显示历史", "OpItemEnum_85", "fi-bcm-common")),
    /**
     * SHOW_TABLE and SHOW_TREE, keys _86 and _87, follow SHOWHISTORY for the same reason
     * EXPORT_FROM_WORKPAPER follows EXPORTRADIO.
     */
    SHOW_TABLE(new MultiLangEnumBridge("表格显示", "OpItemEnum_86", "fi-bcm-common")),
    SHOW_TREE(new MultiLangEnumBridge("树形显示", "OpItemEnum_87", "fi-bcm-common")),
    SIMPLE(new MultiLangEnumBridge("简称", "OpItemEnum_88", "fi-bcm-common")),
    SPECIALFORMULA(new MultiLangEnumBridge("特殊公式", "OpItemEnum_89", "fi-bcm-common")),
    SYNC(new MultiLangEnumBridge("同步", "OpItemEnum_90", "fi-bcm-common")),
    TRANSFER(new MultiLangEnumBridge("迁移", "OpItemEnum_91", "fi-bcm-common")),
    TRANSFERADIO(new MultiLangEnumBridge("迁移方式", "OpItemEnum_92", "fi-bcm-common")),
    UP(new MultiLangEnumBridge("上移", "OpItemEnum_93", "fi-bcm-common")),
    USER(new MultiLangEnumBridge("用户", "OpItemEnum_94", "fi-bcm-common")),
    USERGROUP(new MultiLangEnumBridge("用户组", "OpItemEnum_95", "fi-bcm-common")),
    WRITE(new MultiLangEnumBridge("读写", "OpItemEnum_96", "fi-bcm-common"));

    /**
     * The only per-constant state; the label is not copied into a String field, so getName() gives
     * whatever the bridge returns at call time.
     */
    private final MultiLangEnumBridge name;

    /**
     * Takes the bridge built inline at each constant; as in any enum, the constructor is
     * implicitly private.
     */
    OpItemEnum(MultiLangEnumBridge name) {
        this.name = name;
    }

    /** The key of the item the word names: its name in lower case. */
    public String getCode() {
        // For these ASCII names this lowers the letters and leaves underscores, e.g. SHOW_TABLE
        // gives "show_table".
        return name().toLowerCase();
    }

    /**
     * Delegates to loadKDString() each time, with nothing cached in the enum.
     */
    public String getName() {
        return name.loadKDString();
    }
}
