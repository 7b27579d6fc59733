/*
 * Maps each dimension of the epm and bcm model families to its member tree entity number and a
 * localized name, and looks entity numbers up from old to new and back. In every constant the old
 * and new numbers are the same string, so for a known number each lookup returns that number in
 * the spelling the enum uses. Matching ignores case: for example,
 * getNewEntityNum("BCM_FYMEMBERTREE") returns "bcm_fymembertree".
 */
package kd.fi.bcm.business.disclosure.enums;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * desc:维度成员新旧实体号码
 *
 */
public enum DmDimMemberEntityEnum {

    /**
     * In the epm block, the first argument is the dimension code returned by getNumber, for
     * example Year with epm_yearmembertree. Every name bridge in both blocks uses the resource id
     * DimEntityNumEnum_0 with its own default text.
     */
    EPM_ENTITY("Entity", "epm_entitymembertree", "epm_entitymembertree", new MultiLangEnumBridge("组织", "DimEntityNumEnum_0", "fi-bcm-common")),
    EPM_ACCOUNT("Account", "epm_accountmembertree", "epm_accountmembertree", new MultiLangEnumBridge("科目", "DimEntityNumEnum_0", "fi-bcm-common")),
    EPM_SCENARIO("Scenario", "epm_scenemembertree", "epm_scenemembertree", new MultiLangEnumBridge("情景", "DimEntityNumEnum_0", "fi-bcm-common")),
    EPM_YEAR("Year", "epm_yearmembertree", "epm_yearmembertree", new MultiLangEnumBridge("财年", "DimEntityNumEnum_0", "fi-bcm-common")),
    EPM_PROCESS("Process", "epm_processmembertree", "epm_processmembertree", new MultiLangEnumBridge("过程", "DimEntityNumEnum_0", "fi-bcm-common")),
    EPM_PERIOD("Period", "epm_periodmembertree", "epm_periodmembertree", new MultiLangEnumBridge("期间", "DimEntityNumEnum_0", "fi-bcm-common")),
    EPM_BPERIOD("BudgetPeriod", "epm_bperiodmembertree", "epm_bperiodmembertree", new MultiLangEnumBridge("预算期间", "DimEntityNumEnum_0", "fi-bcm-common")),
    EPM_VERSION("Version", "epm_versionmembertree", "epm_versionmembertree", new MultiLangEnumBridge("版本", "DimEntityNumEnum_0", "fi-bcm-common")),
    EPM_CURRENCY("Currency", "epm_currencymembertree", "epm_currencymembertree", new MultiLangEnumBridge("币别", "DimEntityNumEnum_0", "fi-bcm-common")),
    EPM_AUDITTRIAL("AuditTrial", "epm_audittrialmembertree", "epm_audittrialmembertree", new MultiLangEnumBridge("线索", "DimEntityNumEnum_0", "fi-bcm-common")),
    EPM_CHANGETYPE("ChangeType", "epm_changetypemembertree", "epm_changetypemembertree", new MultiLangEnumBridge("变动类型", "DimEntityNumEnum_0", "fi-bcm-common")),
    EPM_INTERCOMPANY("InternalCompany", "epm_icmembertree", "epm_icmembertree", new MultiLangEnumBridge("往来组织", "DimEntityNumEnum_0", "fi-bcm-common")),
    EPM_DATATYPE("DataType", "epm_datatypemembertree", "epm_datatypemembertree", new MultiLangEnumBridge("数据类型", "DimEntityNumEnum_0", "fi-bcm-common")),
    EPM_METRIC("Metric", "epm_metricmembertree", "epm_metricmembertree", new MultiLangEnumBridge("度量", "DimEntityNumEnum_0", "fi-bcm-common")),
    EPM_USERDEFINED("UserDefined", "epm_userdefinedmembertree", "epm_userdefinedmembertree", new MultiLangEnumBridge("自定义", "DimEntityNumEnum_0", "fi-bcm-common")),

    /**
     * Several codes here (Entity, Account, Period and others) also appear in the epm block, so
     * getNumber alone does not tell the two families apart. Only bcm has MyCompany and MultiGAAP,
     * and it codes its data type dimension as DataSort. Only epm has BudgetPeriod, Version and
     * Metric. The bcm year tree is bcm_fymembertree.
     */
    BCM_ENTITY("Entity", "bcm_entitymembertree", "bcm_entitymembertree",new MultiLangEnumBridge("组织", "DimEntityNumEnum_0", "fi-bcm-common")),
    BCM_ACCOUNT("Account", "bcm_accountmembertree", "bcm_accountmembertree",new MultiLangEnumBridge("科目", "DimEntityNumEnum_0", "fi-bcm-common")),
    BCM_SCENARIO("Scenario", "bcm_scenemembertree", "bcm_scenemembertree",new MultiLangEnumBridge("情景", "DimEntityNumEnum_0", "fi-bcm-common")),
    BCM_YEAR("Year", "bcm_fymembertree", "bcm_fymembertree",new MultiLangEnumBridge("财年", "DimEntityNumEnum_0", "fi-bcm-common")),
    BCM_PERIOD("Period", "bcm_periodmembertree", "bcm_periodmembertree",new MultiLangEnumBridge("期间", "DimEntityNumEnum_0", "fi-bcm-common")),
    BCM_PROCESS("Process", "bcm_processmembertree", "bcm_processmembertree",new MultiLangEnumBridge("过程", "DimEntityNumEnum_0", "fi-bcm-common")),
    BCM_CURRENCY("Currency", "bcm_currencymembertree", "bcm_currencymembertree",new MultiLangEnumBridge("币别", "DimEntityNumEnum_0", "fi-bcm-common")),
    BCM_AUDITTRIAL("AuditTrial", "bcm_audittrialmembertree", "bcm_audittrialmembertree",new MultiLangEnumBridge("审计线索", "DimEntityNumEnum_0", "fi-bcm-common")),
    BCM_CHANGETYPE("ChangeType", "bcm_changetypemembertree", "bcm_changetypemembertree",new MultiLangEnumBridge("变动类型", "DimEntityNumEnum_0", "fi-bcm-common")),
    BCM_MYCOMPANY("MyCompany", "bcm_mycompanymembertree", "bcm_mycompanymembertree",new MultiLangEnumBridge("我方组织", "DimEntityNumEnum_0", "fi-bcm-common")),
    BCM_INTERCOMPANY("InternalCompany", "bcm_icmembertree", "bcm_icmembertree",new MultiLangEnumBridge("往来组织", "DimEntityNumEnum_0", "fi-bcm-common")),
    BCM_MULTIGAAP("MultiGAAP", "bcm_rulemembertree", "bcm_rulemembertree", new MultiLangEnumBridge("多准则", "DimEntityNumEnum_0", "fi-bcm-common")),
    BCM_DATATYPE("DataSort", "bcm_datasortmembertree", "bcm_datasortmembertree", new MultiLangEnumBridge("数据分类", "DimEntityNumEnum_0", "fi-bcm-common")),
    BCM_USERDEFINED("UserDefined", "bcm_userdefinedmembertree", "bcm_userdefinedmembertree", new MultiLangEnumBridge("自定义", "DimEntityNumEnum_0", "fi-bcm-common"));

    private String number;
    /*旧号码*/
    private String ori_entityNum;
    /*新号码*/
    private String new_entityNum;
    private MultiLangEnumBridge name;

    DmDimMemberEntityEnum(String number, String ori_entityNum, String new_entityNum, MultiLangEnumBridge name) {
        this.number = number;
        this.ori_entityNum = ori_entityNum;
        this.new_entityNum = new_entityNum;
        this.name = name;
    }

    /**
     * Scans values() in declaration order and returns the new number of the first entry whose old
     * number matches the argument, ignoring case, or null when nothing matches. A null argument
     * also gives null, since equalsIgnoreCase(null) is false. Order would matter only if two
     * entries shared an old number, and none of them do.
     */
    public static String getNewEntityNum(String oriEntityNum) {
        for (DmDimMemberEntityEnum value : DmDimMemberEntityEnum.values()) {
            if (value.ori_entityNum.equalsIgnoreCase(oriEntityNum)) {
                return value.new_entityNum;
            }
        }
        return null;
    }

    public String getNumber() {
        return this.number;
    }

    /**
     * The reverse of getNewEntityNum, with the same rules: first match in declaration order, case
     * ignored, and null for no match or a null argument.
     */
    public static String getOldEntityNum(String newEntityNum) {
        for (DmDimMemberEntityEnum value : DmDimMemberEntityEnum.values()) {
            if (value.new_entityNum.equalsIgnoreCase(newEntityNum)) {
                return value.ori_entityNum;
            }
        }
        return null;
    }

}
