/*
 * Scans the script once, keeping open brackets on a stack with the line each opened on, and
 * returns the first stray or mismatched closer or else the earliest bracket left open; a null
 * script is treated as empty.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.dataentity.resource.ResManager;

/** Checks the brackets of a business rule script (quoted text already removed). */
public class BizRuleScriptAnalyzer {
    private final String script;

    public BizRuleScriptAnalyzer(String script) {
        this.script = script == null ? "" : script;
    }

    /** "" when every (, [ and { is closed in order; else what is wrong and where. */
    public String checkValidate() {
        Deque<int[]> open = new ArrayDeque<>();
        int line = 1;
        for (int i = 0; i < script.length(); i++) {
            char c = script.charAt(i);
            if (c == '\n') {
                line++;
            } else if (c == '(' || c == '[' || c == '{') {
                // Each entry holds the bracket and its line, so a later message can point back to
                // where it opened.
                open.push(new int[]{c, line});
            } else if (c == ')' || c == ']' || c == '}') {
                char expected = c == ')' ? '(' : c == ']' ? '[' : '{';
                if (open.isEmpty() || open.peek()[0] != expected) {
                    return String.format(ResManager.loadKDString("第%1$s行多余的“%2$s”。", "BizRuleScriptAnalyzer_0", "fi-bcm-common"), line, c);
                }
                open.pop();
            }
        }
        if (!open.isEmpty()) {
            int[] first = open.peekLast();
            return String.format(ResManager.loadKDString("第%1$s行的“%2$s”没有闭合。", "BizRuleScriptAnalyzer_1", "fi-bcm-common"), first[1], (char) first[0]);
        }
        return "";
    }
}
