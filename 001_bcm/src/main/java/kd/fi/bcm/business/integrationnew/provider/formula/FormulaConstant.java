package kd.fi.bcm.business.integrationnew.provider.formula;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Constants of the integration formulas.
 */
public final class FormulaConstant {

    /**
     * The general ledger fetch formulas (lower case): they are edited in the integration formula
     * list, not in a formula guide page.
     */
    public static final Set<String> IGNORFORMULAS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("acct", "acctcf")));

    private FormulaConstant() {
    }
}
