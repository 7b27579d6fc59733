/*
 * Builds each expression in a buffer; endRunExpress wraps it as run(SCOPE_4_RunScript,"...") in
 * the script and clears the buffer, so several run statements can follow one another. runScript
 * closes any pending expression and, if a statement exists, runs the script on the model's cube,
 * passing the scope's ScopeInfo under the same parameter name.
 */
package kd.fi.bcm.business.script.run;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.script.ScopeBuilder;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;

/**
 * Builds run expressions such as v('Process@TADJ')=v('Process@ADJ')+v('Process@Rpt') over a scope and runs
 * them on a model's cube.
 */
public class RunScriptBuilder extends ScopeBuilder {

    private static final long serialVersionUID = 1L;
    private static final String SCOPE_PARAM = "SCOPE_4_RunScript";
    private final String model;
    private final StringBuilder expression = new StringBuilder();
    private final StringBuilder script = new StringBuilder();

    public RunScriptBuilder(String model) {
        this.model = model;
    }

    public RunScriptBuilder appendV(PairList<String, String> members) {
        expression.append(toV(members));
        return this;
    }

    public RunScriptBuilder addV(PairList<String, String> members) {
        // The leading '+' means addV follows appendV; used first, the expression would start with
        // '+'.
        expression.append('+').append(toV(members));
        return this;
    }

    public RunScriptBuilder appendEqualSign() {
        expression.append('=');
        return this;
    }

    public RunScriptBuilder appendStr(String str) {
        expression.append(str);
        return this;
    }

    public RunScriptBuilder endRunExpress() {
        // An empty buffer adds nothing, so ending twice adds no empty run statement.
        if (expression.length() > 0) {
            // Example: appendV(Process,TADJ), appendEqualSign, appendV(Process,ADJ),
            // addV(Process,Rpt) becomes
            // run(SCOPE_4_RunScript,"v('Process@TADJ')=v('Process@ADJ')+v('Process@Rpt')");
            script.append("run(").append(SCOPE_PARAM).append(",\"").append(expression).append("\");");
            expression.setLength(0);
        }
        return this;
    }

    public String getScript() {
        return script.toString();
    }

    public void runScript() {
        endRunExpress();
        if (script.length() == 0) {
            return;
        }
        Map<String, Object> params = new HashMap<>(2);
        // The scope is read at run time, so scopes added after the expressions still apply.
        params.put(SCOPE_PARAM, genScopeInfo());
        OlapServiceHelper.excuteScript(model, script.toString(), params);
    }

    private static String toV(PairList<String, String> members) {
        StringBuilder sb = new StringBuilder("v('");
        // Pairs are written as dimension@member joined by commas, e.g. v('Process@ADJ,Entity@E1');
        // an empty list gives v('').
        for (Pair<String, String> p : members) {
            sb.append(p.p1).append('@').append(p.p2).append(',');
        }
        if (!members.isEmpty()) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.append("')").toString();
    }
}
