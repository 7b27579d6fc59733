/*
 * Checks that $name$ placeholders in a dimension formula are replaced from the given parameters,
 * both for one formula and for a map of formulas keyed by id. A placeholder missing from the
 * parameters, such as $org$, is left as written.
 */
package kd.fi.bcm.business.disclosure.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DataSetTurnFormulaUtilTest {
    @Test
    void givenVariablesAreReplacedAndAVariableMissingFromThemStaysAsWritten() {
        Map<String, Object> params = new HashMap<>();
        params.put("year", "FY2024");
        DataSetTurnFormulaUtil util = new DataSetTurnFormulaUtil();
        assertEquals("Y.FY2024,E.$org$", util.getReplacedVar("Y.$year$,E.$org$", 1L, params));
        Map<Long, String> formulas = new HashMap<>();
        formulas.put(1L, "Y.$year$,E.$org$");
        assertEquals("Y.FY2024,E.$org$", util.getFormulaReplaceVars(formulas, params).get(1L));
    }
}
