/*
 * Evaluates expression strings to BigDecimal with a FEL big-number engine and gets each variable's
 * value from an ICalculateContext. engine() builds an instance with its own FEL engine and
 * context, calculate evaluates an expression, and parse returns the parsed node.
 */
package kd.fi.bcm.business.convert.convertor.calculate;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.fel.FelEngine;
import kd.fi.bcm.fel.common.FelBuilder;
import kd.fi.bcm.fel.context.AbstractContext;
import kd.fi.bcm.fel.context.FelContext;
import kd.fi.bcm.fel.parser.FelNode;

public class CalculateEngine {
    private ICalculateContext _ctx;
    private FelEngine bigfel;

    private CalculateEngine(ICalculateContext ctx) {
        this._ctx = ctx;
        bigfel = FelBuilder.bigNumberEngine(16);
        // Each variable name in an expression is looked up by calling get on the supplied context.
        FelContext felctx = new AbstractContext() {
            @Override
            public Object get(String name) {
                return CalculateEngine.this._ctx.get(name);
            }
        };
        bigfel.setContext(felctx);
    }

    public static CalculateEngine engine(ICalculateContext ctx) {
        return new CalculateEngine(ctx);
    }

    public BigDecimal calculate(String express) {
        Object val = bigfel.eval(express);
        // A null result becomes BCMConstant.Zero. Any other non-BigDecimal result is rebuilt from
        // its toString, so an Integer 5 becomes BigDecimal 5.
        return val == null ? BCMConstant.Zero : (val instanceof BigDecimal ? (BigDecimal) val : new BigDecimal(val.toString()));
    }

    public static void Test(String[] args) {
        Map<String, BigDecimal> values = new HashMap<>(16);
        values.put("A", new BigDecimal("112"));
        values.put("B", new BigDecimal("150"));

        // Variables A and B come from the map, and C is not in it, so its lookup returns null. The
        // result of calculate is discarded.
        CalculateEngine engine = engine(name -> values.get(name));

        String express = "C == null ? A : B";
        engine.bigfel.parse("C == null ? A : B");
        engine.calculate(express);
    }

    public FelNode parse(String express) {
        return bigfel.parse(express);
    }
}
