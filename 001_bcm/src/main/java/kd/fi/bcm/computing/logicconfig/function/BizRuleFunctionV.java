package kd.fi.bcm.computing.logicconfig.function;

/** The calculation of a configured rule: its formula as shown and as script. */
public class BizRuleFunctionV extends BizRuleFunction {

    private final String formula;
    private final String jsFormula;

    public BizRuleFunctionV(String formula, String jsFormula) {
        this.formula = formula;
        this.jsFormula = jsFormula;
    }

    @Override
    public String generateScript() {
        return jsFormula;
    }

    @Override
    public String toString() {
        return formula;
    }
}
