package kd.fi.bcm.business.integrationnew.provider.formula;

import java.util.Collections;
import java.util.Set;

/**
 * Constants of the integration formulas.
 */
public final class FormulaConstant {

    /**
     * The functions (lower case) edited in the generic formula list rather than in a formula guide page: none, every
     * listed function has its guide page.
     */
    public static final Set<String> IGNORFORMULAS = Collections.emptySet();

    private FormulaConstant() {
    }
}
