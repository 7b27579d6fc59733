package kd.fi.bcm.business.formula.calculate;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.key.IPackKey;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;

/**
 * Calculates the functions of many expressions once (collect), then evaluates the expressions for
 * each key, the handle taking from the collected results what belongs to the key.
 */
public class CollectCalculateService {

    private final ICalContext ctx;
    private CalculateService cs;
    private final Map<String, Object> collectResultSet = new HashMap<>();

    public CollectCalculateService(ICalContext ctx) {
        this.ctx = ctx;
        this.cs = new CalculateService(ctx);
    }

    public CalculateService get_cs() {
        return cs;
    }

    public ExpressStatus addCollectCalculateExpress(String express) {
        return cs.addCalculateExpress(express);
    }

    public void calculateCollect() {
        cs.batchCalculate();
        collectResultSet.clear();
        collectResultSet.putAll(cs.getResultMap());
    }

    /** Function variable -> what the collect calculation gave for it. */
    public Map<String, Object> getCollectResultSet() {
        return collectResultSet;
    }

    /** Starts a new evaluation round: the expressions added again get the same variables. */
    public void reset() {
        cs = new CalculateService(ctx);
    }

    public Object evalExpress(ExpressStatus status, IPackKey key, ICollectResultHandle handle) {
        if (status.hasException()) {
            return status.getException();
        }
        for (IFormula f : status.getFormulas()) {
            handle.handle(collectResultSet.get(f.getUUID()), key, f, ctx);
            cs.getResultMap().put(f.getUUID(), f.hasException() ? f.getException() : f.getValue());
        }
        return cs.evalExpress(status);
    }
}
