/*
 * Turns formula expressions into values for one calculation context. Each added expression is
 * parsed into text over function variables plus the functions themselves, which wait in pending.
 * batchCalculate runs them in rounds grouped by name and stores each value or exception in
 * resultMap under the function's variable. evalExpress then answers from resultMap or lets the
 * engine evaluate the parsed text, with the engine reading variables through resolve. Expressions
 * must be added and batchCalculate run before evaluating, and clear resets the per-calculation
 * state for reuse.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.IFormulaHandle;
import kd.fi.bcm.business.formula.model.value.Value;
import kd.fi.bcm.business.formula.register.FormulaRegister;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.formula.EncoderService;

/**
 * Calculates expressions: their functions are collected as they are added, calculated in one batch
 * (inner calls before the calls that use them, each name by its registered calculator), and the
 * expressions are then evaluated with the functions' values.
 */
public class CalculateService {

    /**
     * A variable name that resolve answers with the ignoreError switch: TRUE when on, null when
     * off.
     */
    private static final String IGNORE_ERROR = "rptignorerror";

    private final ICalContext _ctx;
    private final EncoderService coder = new EncoderService();
    private final ExpressParser parser = new ExpressParser();
    /**
     * Function variable -> its value, or the exception it raised; read by resolve, evalExpress and
     * the trace.
     */
    private final Map<String, Object> resultMap = new HashMap<>();
    /**
     * Variable -> formula, in the order added; kept until clear.
     */
    private final Map<String, IFormula> formulas = new LinkedHashMap<>();
    /**
     * Formulas added but not yet calculated; batchCalculate empties it.
     */
    private final List<IFormula> pending = new ArrayList<>();
    /**
     * The status of every added expression, failed parses included; read for the error log after a
     * batch.
     */
    private final List<ExpressStatus> statuses = new ArrayList<>();
    private final Map<String, String> formulaOldString2UUID = new HashMap<>();
    private final Map<String, String> logMsg = new HashMap<>();
    private final Map<String, String> errorMsg = new HashMap<>();
    /**
     * Trace per expression status, filled on the first request.
     */
    private final Map<ExpressStatus, DataTraceFrom> traces = new HashMap<>();
    private final FelCalculateEngine engine;
    private boolean openTrace;
    private boolean ignoreError;
    /**
     * On by default; setLog with null or false turns it off, since only TRUE counts.
     */
    private boolean log = true;

    /**
     * Registers this service and a NestDataProvider bound to it on the context, then builds the
     * engine with resolve as its variable lookup.
     */
    public CalculateService(ICalContext ctx) {
        this._ctx = ctx;
        ctx.setProperty("calculateService", this);
        ctx.setNestDataProvider(new NestDataProvider(this));
        this.engine = FelCalculateEngine.engine(this::resolve);
    }

    /**
     * Lookup order matters: first the ignore-error switch, then calculated function results, then
     * the context's external provider. A function result therefore shadows an external value of
     * the same name, and an unknown name gives Value.NOT_EXIST rather than null.
     */
    private Object resolve(String name) {
        if (IGNORE_ERROR.equals(name)) {
            return ignoreError ? Boolean.TRUE : null;
        }
        if (resultMap.containsKey(name)) {
            return new Value(new NestDataProvider(this).transVal(resultMap.get(name)));
        }
        IExternalDataProvider external = _ctx.getExternalDataProvider();
        if (external != null && external.containsKey(name)) {
            return new Value(external.get(name));
        }
        return Value.NOT_EXIST;
    }

    public ICalContext get_ctx() {
        return _ctx;
    }

    public Map<String, Object> getResultMap() {
        return resultMap;
    }

    public FelCalculateEngine getCalculateEngine() {
        return engine;
    }

    public void setOpenTrace(boolean openTrace) {
        this.openTrace = openTrace;
    }

    public void setIgnoreError(boolean ignoreError) {
        this.ignoreError = ignoreError;
    }

    public void setLog(Boolean log) {
        this.log = Boolean.TRUE.equals(log);
    }

    /** Parsed expression (or function variable) -> message of the error its calculation met. */
    public Map<String, String> getLogMsg() {
        return logMsg;
    }

    /** Function variable -> message of the error its calculation met. */
    public Map<String, String> getErrorMsg() {
        return errorMsg;
    }

    /** Function as written -> the variable it stands as. */
    public Map<String, String> getFormulaOldString2UUID() {
        return formulaOldString2UUID;
    }

    /**
     * A parse failure does not throw; it becomes a status that carries the exception, which
     * evalExpress later returns. On success each function is registered in formulas and pending
     * for the next batchCalculate.
     */
    public ExpressStatus addCalculateExpress(String express) {
        ExpressStatus status;
        try {
            Pair<String, List<IFormula>> parsed = parser.parse(express, coder);
            status = new ExpressStatus(express, parsed.p1, parsed.p2);
            for (IFormula f : parsed.p2) {
                formulaOldString2UUID.put(f.toString(), f.getUUID());
                formulas.put(f.getUUID(), f);
                pending.add(f);
            }
        } catch (RuntimeException e) {
            status = new ExpressStatus(express, e);
        }
        statuses.add(status);
        return status;
    }

    /** Adds the expression of a cell of a book sheet. */
    public ExpressStatus addCalculateExpress4Book(String express, String cell) {
        // Maps the cell to the parsed expression in the same map that holds each function's text
        // -> its variable.
        ExpressStatus status = addCalculateExpress(express);
        formulaOldString2UUID.put(cell, status.getParseExpr());
        return status;
    }

    /**
     * A formula is ready when none of its parameter texts contains the variable of another pending
     * formula. When an outer call's parameter holds an inner call's variable, the outer call waits
     * until the inner one is calculated and removed from pending.
     */
    private boolean isReady(IFormula f) {
        for (IFormula other : pending) {
            if (other != f) {
                for (int i = 0; i < f.getParamList().size(); i++) {
                    if (f.getParamList().get(i).getText().contains(other.getUUID())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void batchCalculate() {
        // Each round removes at least one formula from pending, so the loop ends.
        while (!pending.isEmpty()) {
            Map<String, List<IFormula>> byName = new LinkedHashMap<>();
            for (IFormula f : pending) {
                if (isReady(f)) {
                    // Names are lower-cased, so calls written in different case share one
                    // calculator; the LinkedHashMap keeps the groups in pending order.
                    byName.computeIfAbsent(f.getName().toLowerCase(Locale.ENGLISH), k -> new ArrayList<>()).add(f);
                }
            }
            // When nothing is ready, as with formulas whose parameters name each other, the first
            // pending formula is calculated alone so the batch still advances.
            if (byName.isEmpty()) {
                byName.computeIfAbsent(pending.get(0).getName().toLowerCase(Locale.ENGLISH), k -> new ArrayList<>()).add(pending.get(0));
            }
            for (Map.Entry<String, List<IFormula>> e : byName.entrySet()) {
                for (IFormula f : e.getValue()) {
                    // The default parameter handle runs before the context's formula handle on
                    // each formula; either may be absent.
                    applyHandle(_ctx.getDefaultParamHandle(), f);
                    applyHandle(_ctx.getFormulaHandle(), f);
                }
                // A new calculator is made for each group. If it cannot be created or it throws,
                // every formula of the group takes that exception and the batch carries on.
                try {
                    ICalculateHandle handle = FormulaRegister.getCalculateClazz(e.getKey()).newInstance();
                    handle.calculate(e.getValue(), _ctx);
                } catch (InstantiationException | IllegalAccessException | RuntimeException ex) {
                    e.getValue().forEach(f -> f.setException(ex));
                }
                for (IFormula f : e.getValue()) {
                    // The exception itself is stored as the result, so later reads through resolve
                    // or evalExpress get it instead of a value. errorMsg is always filled, logMsg
                    // only while logging is on.
                    resultMap.put(f.getUUID(), f.hasException() ? f.getException() : f.getValue());
                    if (f.hasException()) {
                        errorMsg.put(f.getUUID(), String.valueOf(f.getException().getMessage()));
                    }
                    if (f.hasException() && log) {
                        logMsg.put(f.getUUID(), String.valueOf(f.getException().getMessage()));
                    }
                    // Removing each formula only after its result is stored lets the formulas
                    // waiting on it become ready in the next round.
                    pending.remove(f);
                }
            }
        }
        // Also keys the first function error of each expression by its parsed text; putIfAbsent
        // keeps any message already there.
        if (log) {
            for (ExpressStatus s : statuses) {
                for (IFormula f : s.getFormulas()) {
                    if (f.hasException() && s.getParseExpr() != null) {
                        logMsg.putIfAbsent(s.getParseExpr(), String.valueOf(f.getException().getMessage()));
                    }
                }
            }
        }
    }

    private void applyHandle(IFormulaHandle handle, IFormula f) {
        if (handle != null) {
            handle.handle(f);
        }
    }

    /**
     * Returns the parse exception, or the stored result when the trimmed text is exactly one
     * function variable; there, an exception becomes zero while errors are ignored. Any other text
     * goes to the engine, which reads variables through resolve.
     */
    public Object evalExpress(ExpressStatus status) {
        if (status.hasException()) {
            return status.getException();
        }
        String expr = status.getParseExpr().trim();
        if (resultMap.containsKey(expr)) {
            Object v = resultMap.get(expr);
            return v instanceof Exception && ignoreError ? java.math.BigDecimal.ZERO : v;
        }
        return engine.calculate(expr);
    }

    /**
     * batchCalculate also runs any functions still pending from earlier additions.
     */
    public Object singleCalculate(String express) {
        ExpressStatus status = addCalculateExpress(express);
        batchCalculate();
        return evalExpress(status);
    }

    /** The parsed expression with each function variable replaced by what the function gives. */
    private String replace(ExpressStatus status, boolean byValue) {
        if (status.hasException()) {
            return status.getExpress();
        }
        String expr = status.getParseExpr();
        List<IFormula> list = new ArrayList<>(status.getFormulas());
        // Longer variables are replaced first, so a variable that contains a shorter one is not
        // broken. With variables AB and ABC, replacing AB first would turn ABC into AB's
        // replacement followed by C.
        list.sort((a, b) -> b.getUUID().length() - a.getUUID().length());
        for (IFormula f : list) {
            // byValue puts in the stored result through transVal; otherwise the function's own
            // text goes in.
            String by = byValue ? String.valueOf(new NestDataProvider(this).transVal(resultMap.get(f.getUUID()))) : f.toString();
            expr = expr.replace(f.getUUID(), by);
        }
        return expr;
    }

    public String trans2FormulaEexprss(ExpressStatus status) {
        return replace(status, false);
    }

    /**
     * Gives the same text as trans2FormulaEexprss.
     */
    public String trans2FormulaEexprssByHandler(ExpressStatus status) {
        return replace(status, false);
    }

    public String trans2EvalExpress(ExpressStatus status) {
        return replace(status, true);
    }

    /**
     * Where the value of the expression came from, when tracing is on: its value (m), the
     * expression with its functions as written (d) and one item a function, in their order (s),
     * with the function's text (d) and value (v), as the trace list page (FormulaList) shows them.
     * An expression that did not parse, has no function or has no value has none. Recorded on the
     * first request after the calculation.
     */
    public DataTraceFrom getFormulaForTrace(ExpressStatus status) {
        // Null when tracing is off. computeIfAbsent does not store a null trace, so an expression
        // without one is checked again on each request.
        return openTrace ? traces.computeIfAbsent(status, this::trace) : null;
    }

    private DataTraceFrom trace(ExpressStatus status) {
        if (status.hasException() || status.getFormulas().isEmpty()) {
            return null;
        }
        Object value = new NestDataProvider(this).transVal(evalExpress(status));
        if (value == null || value instanceof Exception) {
            return null;
        }
        DataTraceFrom trace = new DataTraceFrom();
        trace.setM(String.valueOf(value));
        trace.setD(trans2FormulaEexprss(status));
        List<DataTraceFromItem> items = new ArrayList<>();
        for (IFormula f : status.getFormulas()) {
            DataTraceFromItem item = new DataTraceFromItem();
            // Items are numbered from 1, in the order the parser listed the functions.
            item.setS(items.size() + 1);
            item.setD(f.toString());
            item.setV(String.valueOf(new NestDataProvider(this).transVal(resultMap.get(f.getUUID()))));
            items.add(item);
        }
        trace.setDf(items);
        return trace;
    }

    /**
     * Only per-calculation state is emptied; the engine, the context registration and the
     * openTrace, ignoreError and log switches stay as they were set.
     */
    public void clear() {
        resultMap.clear();
        formulas.clear();
        pending.clear();
        statuses.clear();
        formulaOldString2UUID.clear();
        logMsg.clear();
        errorMsg.clear();
        traces.clear();
    }
}
