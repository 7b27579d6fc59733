/*
 * Holds the numbers of the preset dimensions as string constants. For the rule, internal company
 * and change type dimensions, it also holds the list of their preset members.
 */
package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Numbers of the preset dimensions and of some of their preset members. */
public class PresetConstant {
    public static final String ENTITY_DIM = "Entity";
    public static final String ACCOUNT_DIM = "Account";
    public static final String PERIOD_DIM = "Period";
    public static final String FY_DIM = "Year";
    public static final String SCENE_DIM = "Scenario";
    public static final String CURRENCY_DIM = "Currency";
    public static final String PROCESS_DIM = "Process";
    public static final String AUDITTRIAL_DIM = "AuditTrail";
    public static final String CHANGETYPE_DIM = "ChangeType";
    public static final String INTERNALCOMPANY_DIM = "InternalCompany";
    public static final String MYCOMPANY_DIM = "MyCompany";
    public static final String DATASORT_DIM = "DataSort";
    /**
     * The rule dimension's number is MultiGAAP, which is also the first entry of RULE_MEMS.
     */
    public static final String RULE_DIM = "MultiGAAP";
    public static final String DATATYPE_DIM = "DataType";

    /**
     * Each list starts with the dimension's own number and then names its None and Total members.
     * The order of those two differs: INTERNALCOMPANY_MEMS puts ICTotal before ICNone, while the
     * other two lists put None first.
     */
    public static final List<String> RULE_MEMS = Collections.unmodifiableList(Arrays.asList("MultiGAAP", "MGNone", "MGTotal"));
    public static final List<String> INTERNALCOMPANY_MEMS = Collections.unmodifiableList(Arrays.asList("InternalCompany", "ICTotal", "ICNone"));
    public static final List<String> CHANGETYPE_MEMS = Collections.unmodifiableList(Arrays.asList("ChangeType", "CTNone", "CTTotal"));
}
