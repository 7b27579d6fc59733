package kd.fi.bcm.business.model.formula;

import java.util.Map;

import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.model.AbstractFormula;

/**
 * A data collection formula calculated as an expression; its status is the expression added for calculation.
 */
public class AcctJudgeFormula extends AbstractFormula {

    private ExpressStatus resultStatus;

    public AcctJudgeFormula(String formulaStr, Map<String, Object> params) {
        super(formulaStr, params);
    }

    public ExpressStatus getResultStatus() {
        return resultStatus;
    }

    public void setResultStatus(ExpressStatus resultStatus) {
        this.resultStatus = resultStatus;
    }
}
