/*
 * Builds expression engines whose parser and arithmetic share one MathContext with half-up
 * rounding.
 */
package kd.fi.bcm.fel.common;

import java.math.MathContext;
import java.math.RoundingMode;

import kd.fi.bcm.fel.FelEngine;
import kd.fi.bcm.fel.context.FelContext;
import kd.fi.bcm.fel.parser.AntlrParser;
import kd.fi.bcm.fel.parser.FelNode;

/** Makes expression engines. */
public class FelBuilder {

    /** An engine whose numbers are BigDecimal calculated to the given number of significant digits. */
    public static FelEngine bigNumberEngine(int precision) {
        // MathContext rejects a negative precision with IllegalArgumentException. Precision 0
        // means unlimited, and then a division with no finite decimal result throws
        // ArithmeticException.
        return new BigNumberEngine(new MathContext(precision, RoundingMode.HALF_UP));
    }

    /**
     * Being a PrecisionHolder lets AntlrParser's engine constructor read this MathContext.
     */
    private static class BigNumberEngine implements FelEngine, AntlrParser.PrecisionHolder {

        private final MathContext mathContext;
        private FelContext context;

        BigNumberEngine(MathContext mathContext) {
            this.mathContext = mathContext;
        }

        @Override
        public MathContext getMathContext() {
            return mathContext;
        }

        @Override
        public Object eval(String expression) {
            // Parses the text again on every call and evaluates it against the current context,
            // which stays null until setContext is called.
            return parse(expression).eval(context);
        }

        @Override
        public FelNode parse(String expression) {
            // A fresh parser per call keeps calls from different threads off one parser's shared
            // cursor.
            return new AntlrParser(mathContext).parse(expression);
        }

        @Override
        public FelContext getContext() {
            return context;
        }

        @Override
        public void setContext(FelContext context) {
            this.context = context;
        }
    }
}
