package kd.fi.bcm.business.formula.calculate;

import java.util.List;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;

/**
 * Calculates all functions of one name in a batch, setting each one's value or exception.
 */
public interface ICalculateHandle<T extends IFormula> {

    void calculate(List<T> formulas, ICalContext ctx);
}
