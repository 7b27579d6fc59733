/*
 * Catalogs the system dimensions and offers lookups by number, case-insensitive number or member
 * entity. Entity lookups return the first match in declaration order. getMemberTreemodelByNumber
 * falls back to the user-defined member entity when the number is not found. Each sign is the
 * number in lower case.
 */
package kd.fi.bcm.common.enums.dimension;

/** The system dimensions: number, short number, member entity and the old-style parameter key (sign). */
public enum SysDimensionEnum {
    Entity("Entity", "E", "bcm_entitymembertree", "entity"),
    Account("Account", "A", "bcm_accountmembertree", "account"),
    Period("Period", "P", "bcm_periodmembertree", "period"),
    Year("Year", "FY", "bcm_fymembertree", "year"),
    Scenario("Scenario", "S", "bcm_scenemembertree", "scenario"),
    Currency("Currency", "C", "bcm_currencymembertree", "currency"),
    Process("Process", "PR", "bcm_processmembertree", "process"),
    AuditTrail("AuditTrail", "AT", "bcm_audittrialmembertree", "audittrail"),
    ChangeType("ChangeType", "CT", "bcm_changetypemembertree", "changetype"),
    InternalCompany("InternalCompany", "I", "bcm_icmembertree", "internalcompany"),
    MyCompany("MyCompany", "MC", "bcm_mycompanymembertree", "mycompany"),
    DataSort("DataSort", "DS", "bcm_datasortmembertree", "datasort"),
    MultiGAAP("MultiGAAP", "MG", "bcm_rulemembertree", "multigaap"),
    DataType("DataType", "DT", "eb_datetypemembertree", "datatype"),
    Version("Version", "V", "bcm_eb_versionmembertree", "version"),
    /**
     * Metric, Project, BusinessPartner and MultiBook share one member entity, so lookups by entity
     * can only return Metric.
     */
    Metric("Metric", "M", "bcm_userdefinedmembertree", "metric"),
    Project("Project", "PJ", "bcm_userdefinedmembertree", "project"),
    BusinessPartner("BusinessPartner", "BP", "bcm_userdefinedmembertree", "businesspartner"),
    MultiBook("MultiBook", "MB", "bcm_userdefinedmembertree", "multibook");

    private final String number;
    private final String shortnumber;
    private final String memberTreemodel;
    private final String sign;

    SysDimensionEnum(String number, String shortnumber, String memberTreemodel, String sign) {
        this.number = number;
        this.shortnumber = shortnumber;
        this.memberTreemodel = memberTreemodel;
        this.sign = sign;
    }

    public String getNumber() {
        return number;
    }

    public String getShortnumber() {
        return shortnumber;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    /** The entity the members come from (also the key of the member field on forms). */
    public String getMemberTreefrom() {
        // Returns the same value as getMemberTreemodel.
        return memberTreemodel;
    }

    public String getSign() {
        return sign;
    }

    /**
     * Exact, case-sensitive match: "Entity" finds Entity but "entity" returns null.
     */
    public static SysDimensionEnum getEnumByNumber(String number) {
        for (SysDimensionEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Uses equalsIgnoreCase, so "entity" or "ENTITY" finds Entity; null returns null.
     */
    public static SysDimensionEnum getEnumByLowerCaseNumber(String number) {
        for (SysDimensionEnum e : values()) {
            if (e.number.equalsIgnoreCase(number)) {
                return e;
            }
        }
        return null;
    }

    /** The first system dimension whose members are kept in this entity. */
    public static SysDimensionEnum getEnumByTreeNumber(String treeNumber) {
        // For "bcm_userdefinedmembertree" this returns Metric, never Project, BusinessPartner or
        // MultiBook; unknown or null entities return null.
        for (SysDimensionEnum e : values()) {
            if (e.memberTreemodel.equals(treeNumber)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Returns the dimension number, for example "Metric" for the shared user-defined entity, or
     * null when the entity is unknown.
     */
    public static String getDimNumberByMemberTreefrom(String treeNumber) {
        SysDimensionEnum e = getEnumByTreeNumber(treeNumber);
        return e == null ? null : e.number;
    }

    public static String getMemberTreemodelByNumber(String number) {
        SysDimensionEnum e = getEnumByNumber(number);
        // A null or unknown number falls back to "bcm_userdefinedmembertree" instead of null,
        // while "Account" gives "bcm_accountmembertree".
        return e == null ? "bcm_userdefinedmembertree" : e.memberTreemodel;
    }
}
