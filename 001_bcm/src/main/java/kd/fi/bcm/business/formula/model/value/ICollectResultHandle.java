package kd.fi.bcm.business.formula.model.value;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.key.IPackKey;

/**
 * Sets the value of a function for one key from what the collect calculation gave for it.
 */
public interface ICollectResultHandle {

    void handle(Object collects, IPackKey key, IFormula formula, ICalContext ctx);
}
