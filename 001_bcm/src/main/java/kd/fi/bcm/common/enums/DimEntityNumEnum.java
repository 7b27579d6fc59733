/*
 * Links each preset dimension number to the entity that stores its members and to a multilingual
 * label. The four lookups go both ways: from number to entity or label, and from entity to number
 * or label. Only the number-to-entity lookup ignores case and has a fallback: any unknown number
 * maps to the user-defined member entity, so a new dimension needs no constant. The other three
 * compare exactly and return null when nothing matches.
 */
package kd.fi.bcm.common.enums;

/** Dimension number -> the entity holding its members. */
public enum DimEntityNumEnum {
    ENTITY("Entity", "bcm_entitymembertree", new MultiLangEnumBridge("组织", "DimEntityNumEnum_0", "fi-bcm-common")),
    ACCOUNT("Account", "bcm_accountmembertree", new MultiLangEnumBridge("科目", "DimEntityNumEnum_1", "fi-bcm-common")),
    PERIOD("Period", "bcm_periodmembertree", new MultiLangEnumBridge("期间", "DimEntityNumEnum_2", "fi-bcm-common")),
    YEAR("Year", "bcm_fymembertree", new MultiLangEnumBridge("财年", "DimEntityNumEnum_3", "fi-bcm-common")),
    SCENARIO("Scenario", "bcm_scenemembertree", new MultiLangEnumBridge("情景", "DimEntityNumEnum_4", "fi-bcm-common")),
    CURRENCY("Currency", "bcm_currencymembertree", new MultiLangEnumBridge("币种", "DimEntityNumEnum_5", "fi-bcm-common")),
    PROCESS("Process", "bcm_processmembertree", new MultiLangEnumBridge("过程", "DimEntityNumEnum_6", "fi-bcm-common")),
    AUDITTRIAL("AuditTrail", "bcm_audittrialmembertree", new MultiLangEnumBridge("审计线索", "DimEntityNumEnum_7", "fi-bcm-common")),
    CHANGETYPE("ChangeType", "bcm_changetypemembertree", new MultiLangEnumBridge("变动类型", "DimEntityNumEnum_8", "fi-bcm-common")),
    INTERCOMPANY("InternalCompany", "bcm_icmembertree", new MultiLangEnumBridge("往来组织", "DimEntityNumEnum_9", "fi-bcm-common")),
    MYCOMPANY("MyCompany", "bcm_mycompanymembertree", new MultiLangEnumBridge("本方组织", "DimEntityNumEnum_10", "fi-bcm-common")),
    DATASORT("DataSort", "bcm_datasortmembertree", new MultiLangEnumBridge("数据分类", "DimEntityNumEnum_11", "fi-bcm-common")),
    MULTIGAAP("MultiGAAP", "bcm_rulemembertree", new MultiLangEnumBridge("多准则", "DimEntityNumEnum_12", "fi-bcm-common")),
    DATETYPE("DataType", "eb_datetypemembertree", new MultiLangEnumBridge("报表类型", "DimEntityNumEnum_13", "fi-bcm-common")),
    /**
     * EXTENDS is both a listed constant and the fallback of getEntieyNumByNumber, so its number
     * "Extends" and any unknown number resolve to the same entity.
     */
    EXTENDS("Extends", "bcm_userdefinedmembertree", new MultiLangEnumBridge("自定义维度", "DimEntityNumEnum_14", "fi-bcm-common"));

    private final String number;
    private final String entityNum;
    private final MultiLangEnumBridge name;

    DimEntityNumEnum(String number, String entityNum, MultiLangEnumBridge name) {
        this.number = number;
        this.entityNum = entityNum;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public String getName() {
        return name.loadKDString();
    }

    /** The member entity of a dimension; any dimension that is not preset is a user-defined one. */
    public static String getEntieyNumByNumber(String number) {
        for (DimEntityNumEnum e : values()) {
            // Case-insensitive: "entity" and "ENTITY" both give bcm_entitymembertree; null matches
            // nothing and falls to the default.
            if (e.number.equalsIgnoreCase(number)) {
                return e.entityNum;
            }
        }
        return EXTENDS.entityNum;
    }

    /**
     * Exact match on the entity number; bcm_userdefinedmembertree gives "Extends", and an entity
     * not listed gives null.
     */
    public static String getNumberByEntieyNum(String entityNum) {
        for (DimEntityNumEnum e : values()) {
            if (e.entityNum.equals(entityNum)) {
                return e.number;
            }
        }
        return null;
    }

    /**
     * Case-sensitive, unlike getEntieyNumByNumber, so "entity" gives null here.
     */
    public static String getNameByNumber(String number) {
        for (DimEntityNumEnum e : values()) {
            if (e.number.equals(number)) {
                return e.getName();
            }
        }
        return null;
    }

    /**
     * Returns the loaded label of the matching entity, or null when no entity matches.
     */
    public static String getNameByEntieyNum(String entityNum) {
        for (DimEntityNumEnum e : values()) {
            if (e.entityNum.equals(entityNum)) {
                return e.getName();
            }
        }
        return null;
    }
}
