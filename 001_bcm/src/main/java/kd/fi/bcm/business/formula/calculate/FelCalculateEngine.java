/*
 * Wraps a big-number Fel expression engine whose variable lookup reads IValue objects from the
 * calculation context. Each value becomes a BigDecimal, zero, its raw value or a thrown exception.
 * calculate rewrites a lone '=' and '<>' into Fel operators. It returns either the result or the
 * caught exception as a value.
 */
package kd.fi.bcm.business.formula.calculate;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.convert.convertor.calculate.ICalculateContext;
import kd.fi.bcm.business.formula.model.value.IValue;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.fel.FelEngine;
import kd.fi.bcm.fel.common.FelBuilder;
import kd.fi.bcm.fel.context.AbstractContext;
import kd.fi.bcm.fel.context.FelContext;
import kd.fi.bcm.fel.exception.EvalException;

public class FelCalculateEngine {
	private ICalculateContext _ctx;
	private FelEngine bigfel;

	public FelEngine getBigfel() {
		return bigfel;
	}
	/**
	 * DecimalFormat is not thread-safe, so it is only used inside the synchronized block below. It
	 * keeps four decimals, turning 1.23456 into "1.2346".
	 */
	private final static DecimalFormat df = new DecimalFormat("0.0000");

	private FelCalculateEngine(ICalculateContext ctx) {
		this._ctx = ctx;
		bigfel = FelBuilder.bigNumberEngine(16);
		FelContext felctx = new AbstractContext() {
			@Override
			public Object get(String name) {
				IValue val = (IValue) _ctx.get(name);
				// A name the context does not know is handed back as its own text rather than as a
				// number.
				if (val.isNotExist())
					return name;
				if (val.isNumber())
					return val instanceof BigDecimal ?(BigDecimal)val.ofValue() : new BigDecimal(FelCalculateEngine.formatNumberString(val.ofValue()));
				else if (val.isNull())
					return BCMConstant.Zero;
				else if (val.isExcepton()) {
					// When "rptignorerror" is present, a failed value counts as zero instead of
					// stopping the evaluation.
					if (_ctx.get("rptignorerror") != null) {
						return BCMConstant.Zero;
					}
					if (val.ofValue() instanceof KDBizException)
						throw (KDBizException) val.ofValue();
					else if (val.ofValue() instanceof EvalException)
						throw (EvalException) val.ofValue();
					else
						throw new RuntimeException((Exception) val.ofValue());
				} else {
					return val.ofValue();
				}
			}
		};
		bigfel.setContext(felctx);
	}

	/**
	 * Double, Long and Float are rounded to four decimals; any other type uses its toString, and a
	 * null argument throws.
	 */
	public static String formatNumberString(Object v) {
		synchronized (df) {
			if (v instanceof Double) {
				return df.format((Double) v);
			} else if (v instanceof Long) {
				return df.format((Long) v);
			} else if (v instanceof Float) {
				return df.format((Float) v);
			}
		}
		return v.toString();
	}

	public static FelCalculateEngine engine(ICalculateContext ctx) {
		return new FelCalculateEngine(ctx);
	}

	public Object calculate(String express) {
		try {
			// 兼容等于符号，后面不加等号的方式
			String newExpress = express;
			// A single '=' means equality, so "a=1" becomes "a==1". The rewrite is skipped when
			// the text already has >=, <=, != or ==, because replacing would corrupt those
			// operators.
			if (newExpress.indexOf('=') > -1 && newExpress.indexOf(">=") <0 && newExpress.indexOf("<=") <0 && newExpress.indexOf("!=") <0 && newExpress.indexOf("==") <0)
				newExpress = newExpress.replace("=", "==");
			newExpress = newExpress.replace("<>", "!=");
			return bigfel.eval(newExpress);
		} catch (KDBizException | EvalException e1) {
			return e1;
		} catch (Exception e) {
			return (new RuntimeException(e));
		}
	}

}
