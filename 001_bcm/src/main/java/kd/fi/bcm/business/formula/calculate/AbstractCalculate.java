/*
 * Template for the function calculators. calculate stores the context and the full list, lets the
 * subclass prepare in initFormula, and then hands on only the formulas that still have no
 * exception.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * Base of the calculators: checks the functions (initFormula), then calculates those without an exception.
 */
public abstract class AbstractCalculate<T extends IFormula> implements ICalculateHandle<T> {

    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(AbstractCalculate.class);

    /**
     * Both fields are set on each calculate call before initFormula runs, so either hook can use
     * them; an instance holds one batch at a time.
     */
    protected ICalContext _ctx;
    protected List<T> originalFormulas;

    @Override
    public void calculate(List<T> formulas, ICalContext ctx) {
        this._ctx = ctx;
        this.originalFormulas = formulas;
        initFormula();
        // Filtering runs after initFormula, so a formula it marks with an exception is skipped.
        // execCalculate is not called at all when none is left.
        List<T> valid = new ArrayList<>(formulas.size());
        for (T f : formulas) {
            if (!f.hasException()) {
                valid.add(f);
            }
        }
        if (!valid.isEmpty()) {
            execCalculate(valid);
        }
    }

    /**
     * Reads the engine through the context's calculate service, so it works only after calculate
     * has set _ctx.
     */
    protected FelCalculateEngine getFelEngine() {
        return _ctx.getCalculateService().getCalculateEngine();
    }

    protected abstract void initFormula();

    protected abstract void execCalculate(List<T> formulas);
}
