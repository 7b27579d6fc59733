/*
 * Runs FelCalculateEngine over variables looked up in a map of Value objects: a number, a null
 * value and a value holding an exception. It checks arithmetic with a null operand, the single "="
 * and "<>" comparison operators, and that an exception value becomes the result unless the
 * "rptignorerror" variable is true.
 */
package kd.fi.bcm.business.formula.calculate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.model.value.Value;

class FelCalculateEngineTest {
    private final Map<String, Object> vars = new HashMap<>();
    /**
     * The engine looks variables up through vars::get, so entries added after it is built, such as
     * rptignorerror in the second test, still take effect.
     */
    private final FelCalculateEngine engine = FelCalculateEngine.engine(vars::get);

    FelCalculateEngineTest() {
        vars.put("A", new Value(3.5d));
        vars.put("B", new Value(null));
        vars.put("E", new Value(new KDBizException("no rate")));
    }

    @Test
    void numbersNullsAndTheSingleEqualsAndDiamondOperators() {
        // Worked: 3.5 * 3 = 10.5, and adding B, whose value is null, leaves 10.5, so the null
        // counts as zero.
        assertEquals(0, new BigDecimal("10.5").compareTo((BigDecimal) engine.calculate("A*3+B")));
        assertEquals(Boolean.TRUE, engine.calculate("A=3.5"));
        assertEquals(Boolean.FALSE, engine.calculate("A<>3.5"));
        assertEquals(Boolean.TRUE, engine.calculate("A>=3.5"));
    }

    @Test
    void anExceptionValueIsReturnedUnlessErrorsAreIgnored() {
        // Without rptignorerror the exception held by E is returned as the result instead of being
        // thrown.
        Object failed = engine.calculate("A+E");
        assertTrue(failed instanceof KDBizException, String.valueOf(failed));
        vars.put("rptignorerror", new Value(true));
        // With errors ignored, A+E gives 3.5, so the exception value counts as zero.
        assertEquals(0, new BigDecimal("3.5").compareTo((BigDecimal) engine.calculate("A+E")));
    }
}
