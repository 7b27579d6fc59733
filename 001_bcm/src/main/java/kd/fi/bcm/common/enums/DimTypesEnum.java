/*
 * Lists the preset model dimensions with their number, the short number used as a prefix in
 * formulas, and a fixed name. Lookups by number ignore case, lookups by short number do not, and
 * both return null when nothing matches. getDimNumber asks the database first, so a dimension
 * stored for the model with that short number wins over the preset mapping; only then does it fall
 * back to the constants and finally to the short number itself.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The preset dimensions of a model: number, short number (the prefix in formulas) and name. */
public enum DimTypesEnum {
    ENTITY("Entity", "E", "组织"),
    ACCOUNT("Account", "A", "科目"),
    PERIOD("Period", "P", "期间"),
    YEAR("Year", "FY", "财年"),
    SCENARIO("Scenario", "S", "情景"),
    CURRENCY("Currency", "C", "币种"),
    PROCESS("Process", "PR", "过程"),
    AUDITTRIAL("AuditTrail", "AT", "审计线索"),
    CHANGETYPE("ChangeType", "CT", "变动类型"),
    INTERCOMPANY("InternalCompany", "I", "往来组织"),
    MYCOMPANY("MyCompany", "MC", "本方组织"),
    DATASORT("DataSort", "DS", "数据分类"),
    MULTIGAAP("MultiGAAP", "MG", "多准则"),
    DATATYPE("DataType", "DT", "报表类型"),
    METRIC("Metric", "M", "度量"),
    VERSION("Version", "V", "版本");

    private final String number;
    private final String shortNumber;
    /**
     * A fixed text, not a multilingual bridge as in the other enums; getName returns it unchanged.
     */
    private final String name;

    DimTypesEnum(String number, String shortNumber, String name) {
        this.number = number;
        this.shortNumber = shortNumber;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public String getName() {
        return name;
    }

    public static DimTypesEnum getDimTypesEnumByNumber(String number) {
        for (DimTypesEnum e : values()) {
            if (e.number.equalsIgnoreCase(number)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Case-sensitive, so "fy" finds nothing while "FY" gives YEAR.
     */
    public static DimTypesEnum getDimTypesEnumByShowNumber(String shortNumber) {
        for (DimTypesEnum e : values()) {
            if (e.shortNumber.equals(shortNumber)) {
                return e;
            }
        }
        return null;
    }

    public static String getShortNumberByNumber(String number) {
        DimTypesEnum e = getDimTypesEnumByNumber(number);
        return e == null ? null : e.shortNumber;
    }

    /**
     * True for any case of a preset number, e.g. "entity"; false for null or an unknown number.
     */
    public static boolean include(String number) {
        return getDimTypesEnumByNumber(number) != null;
    }

    /** The number of the model's dimension with this short number. */
    public static String getDimNumber(String shortNumber, long modelId) {
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "number",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("shortnumber", "=", shortNumber)});
        if (dim != null) {
            return dim.getString("number");
        }
        DimTypesEnum e = getDimTypesEnumByShowNumber(shortNumber);
        // Without a stored dimension, "FY" gives "Year" and an unknown short number is returned
        // unchanged.
        return e == null ? shortNumber : e.number;
    }
}
