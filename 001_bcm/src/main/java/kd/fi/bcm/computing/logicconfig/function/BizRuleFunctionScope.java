/*
 * Writes a rule's scopes two ways: as a script object keyed by dimension, holding include and
 * exclude arrays, and as stored text made of ';'-ended rows.
 */
package kd.fi.bcm.computing.logicconfig.function;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.computing.logicconfig.expression.BizRuleScope;

/** The scope of a configured rule: per dimension the members included and excluded. */
public class BizRuleFunctionScope extends BizRuleFunction {

    private final List<BizRuleScope> scopes;
    private final long modelId;

    public BizRuleFunctionScope(List<BizRuleScope> scopes, long modelId) {
        this.scopes = scopes == null ? new ArrayList<>() : scopes;
        this.modelId = modelId;
    }

    /** {"dim": {"include": ["number@range", ...], "exclude": [...]}, ...} */
    @Override
    public String generateScript() {
        StringBuilder sb = new StringBuilder("{");
        for (BizRuleScope s : scopes) {
            // The builder starts with "{", so a length above 1 means an entry is already written
            // and needs a separator; no scopes give "{}".
            if (sb.length() > 1) {
                sb.append(", ");
            }
            // For example, Entity with include "A@10,B" and exclude "" gives "Entity": {"include":
            // ["A@10", "B"], "exclude": []}.
            sb.append(quote(s.getDimension())).append(": {\"include\": ").append(array(s.getIncludeNumber()))
                    .append(", \"exclude\": ").append(array(s.getExcludeNumber())).append('}');
        }
        return sb.append('}').toString();
    }

    private static String array(String members) {
        StringBuilder sb = new StringBuilder("[");
        // Null or empty members give "[]"; each "number@range" stays whole as one quoted element.
        if (members != null && !members.isEmpty()) {
            for (String m : members.split(",")) {
                if (sb.length() > 1) {
                    sb.append(", ");
                }
                sb.append(quote(m));
            }
        }
        return sb.append(']').toString();
    }

    /** Each scope's stored row followed by ';'. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (BizRuleScope s : scopes) {
            // Every row ends with ';', which is what parseScope splits on; an empty list gives "".
            sb.append(s).append(';');
        }
        return sb.toString();
    }
}
