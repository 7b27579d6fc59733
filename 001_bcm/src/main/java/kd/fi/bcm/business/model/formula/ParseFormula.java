package kd.fi.bcm.business.model.formula;

import java.util.Map;

import kd.fi.bcm.business.model.AbstractFormula;

/**
 * Builds the model of a data collection formula.
 */
public class ParseFormula {

    /** The formula with its parameters; a formula the parser finds fault with carries the message. */
    public static AbstractFormula parse(String formulaStr, Map<String, Object> params, AccountCheckParser parser) {
        AcctJudgeFormula formula = new AcctJudgeFormula(formulaStr, params);
        formula.setMsg(parser.check(formulaStr));
        return formula;
    }
}
