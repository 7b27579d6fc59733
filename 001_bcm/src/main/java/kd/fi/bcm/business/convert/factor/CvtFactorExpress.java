package kd.fi.bcm.business.convert.factor;

import java.util.LinkedHashMap;
import java.util.Map;

/** The right side of a conversion equation: a formula over factor names and the factors it uses. */
public class CvtFactorExpress {
    private String formula;
    private final Map<String, CvtFactor> factors = new LinkedHashMap<>(4);

    /** An expression made of one factor. */
    public CvtFactorExpress(CvtFactor factor) {
        this.formula = factor.getName();
        factors.put(factor.getName(), factor);
    }

    /** An expression given as text; its factors are added with appendOnlyFactor. */
    public CvtFactorExpress(String formula) {
        this.formula = formula;
    }

    /** Registers a factor the formula already names, leaving the formula unchanged. */
    public CvtFactorExpress appendOnlyFactor(CvtFactor factor) {
        factors.put(factor.getName(), factor);
        return this;
    }

    public CvtFactorExpress add(CvtFactor factor) {
        return combine("+", factor);
    }

    public CvtFactorExpress subtract(CvtFactor factor) {
        return combine("-", factor);
    }

    public CvtFactorExpress multiply(CvtFactor factor) {
        formula = "(" + formula + ")*" + factor.getName();
        factors.put(factor.getName(), factor);
        return this;
    }

    private CvtFactorExpress combine(String op, CvtFactor factor) {
        formula = formula + op + factor.getName();
        factors.put(factor.getName(), factor);
        return this;
    }

    public String getFormula() {
        return formula;
    }

    /** Factors by name. */
    public Map<String, CvtFactor> getFactors() {
        return factors;
    }

    @Override
    public String toString() {
        return formula + " " + factors.values();
    }
}
