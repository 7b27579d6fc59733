/*
 * Turns an expression into its registered function calls. The parsed tree is rewritten bottom-up:
 * each registered call gets a model object filled with its parameters and a code from the encoder,
 * and the call is replaced by a name node holding that code. Because children are rewritten before
 * their parent, the list holds inner calls before the calls that contain them.
 */
package kd.fi.bcm.business.formula.express;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.register.FormulaRegister;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.IntExpr;
import kd.fi.bcm.spread.formula.expr.NameExpr;
import kd.fi.bcm.spread.formula.util.AreaReference;

/**
 * Finds the registered functions of an expression. Each call becomes a variable named by the
 * encoder; the result is the rewritten expression and the functions, inner calls before outer ones.
 */
public class ExpressParser {

    public Pair<String, List<IFormula>> parse(String express, EncoderService coder) {
        List<IFormula> formulas = new ArrayList<>();
        Expression rewritten = rewrite(ExcelFormulaPaserHelper.parse(express), coder, formulas, FormulaRegister.getRegistFormula());
        return Pair.onePair(rewritten.toString(), formulas);
    }

    /** The parameter expressions of the outermost functions and the names the expression uses. */
    public List<Expression> parse2(String express, EncoderService coder) {
        List<Expression> leaves = new ArrayList<>();
        collect(ExcelFormulaPaserHelper.parse(express), leaves);
        return leaves;
    }

    /**
     * Adds each node without children, depth-first and left to right; nodes that have children are
     * only walked.
     */
    private void collect(Expression e, List<Expression> leaves) {
        List<Expression> children = e.children();
        if (children.isEmpty()) {
            leaves.add(e);
        }
        children.forEach(c -> collect(c, leaves));
    }

    private Expression rewrite(Expression e, EncoderService coder, List<IFormula> formulas, List<String> registered) {
        List<Expression> children = e.children();
        for (int i = 0; i < children.size(); i++) {
            Expression c = rewrite(children.get(i), coder, formulas, registered);
            // The child is replaced only when rewriting returned a new node, that is, when a
            // registered call was turned into its code name.
            if (c != children.get(i)) {
                e.setChild(i, c);
            }
        }
        if (!(e instanceof FunctionExpr)) {
            return e;
        }
        FunctionExpr call = (FunctionExpr) e;
        // Names are compared in lower case, so a match needs the registered list to hold
        // lower-case names; unregistered functions stay in the text unchanged.
        if (!registered.contains(call.getFuncionName().toLowerCase(Locale.ENGLISH))) {
            return e;
        }
        IFormula f = newFormula(call.getFuncionName());
        for (Object p : call.getParameters()) {
            // Each parameter keeps its parsed value and its text, "" for a null parameter; the
            // text is what Formula.toString prints.
            f.getParamList().add(new ParamItem(param(p), p == null ? "" : p.toString()));
        }
        f.setUUID(coder.getCode());
        formulas.add(f);
        // The code node replaces the call, so the rewritten text refers to the function only
        // through its code.
        return new NameExpr(f.getUUID());
    }

    /** A number as its value, an area as a reference to its cells, anything else as parsed. */
    private Object param(Object p) {
        if (p instanceof IntExpr) {
            return ((IntExpr) p).getValue();
        }
        if (p instanceof AreaExpr) {
            return new AreaReference(p.toString());
        }
        return p;
    }

    private IFormula newFormula(String name) {
        try {
            // The model class comes from the register; the name is set as written, though
            // subclasses that override getName report their fixed name.
            IFormula f = FormulaRegister.getFormulaModelClazz(name).newInstance();
            if (f instanceof Formula) {
                ((Formula) f).setName(name);
            }
            return f;
        } catch (InstantiationException | IllegalAccessException e) {
            // Reflection failures become an unchecked error that names the function.
            throw new IllegalStateException("can not create formula " + name, e);
        }
    }
}
