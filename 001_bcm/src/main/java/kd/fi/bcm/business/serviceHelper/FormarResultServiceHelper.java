package kd.fi.bcm.business.serviceHelper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.NestDataProvider;
import kd.fi.bcm.fel.parser.FelNode;
import kd.fi.bcm.fel.parser.VarAstNode;

/**
 * The "weak" check of a calculated expression (model setting CM014 isstringcheck): the functions
 * used in arithmetic whose result is not a number (text, or an error the calculation ignored and
 * counted as 0) are reported, while the expression is still evaluated.
 */
public class FormarResultServiceHelper {

    private static final Set<String> ARITHMETIC = new HashSet<>();

    static {
        ARITHMETIC.add("+");
        ARITHMETIC.add("-");
        ARITHMETIC.add("*");
        ARITHMETIC.add("/");
        ARITHMETIC.add("%");
        ARITHMETIC.add("^");
        ARITHMETIC.add("neg");
    }

    private FormarResultServiceHelper() {
    }

    /**
     * Appends to sb one message, separated by ";", for each function of the parsed expression whose
     * result is used in arithmetic but is not a number. The expression's variables are the functions
     * the service calculated (by their variable name).
     */
    public static void weakCheckFormar(FelNode node, CalculateService service, StringBuffer sb) {
        Map<String, String> var2Formula = new HashMap<>();
        service.getFormulaOldString2UUID().forEach((formula, var) -> var2Formula.putIfAbsent(var, formula));
        Set<String> reported = new HashSet<>();
        // A single function is the whole expression: its text is only shown, but an error is reported.
        if (node instanceof VarAstNode) {
            check(node.getText(), service, var2Formula, reported, sb, false);
            return;
        }
        walk(node, service, var2Formula, reported, sb);
    }

    private static void walk(FelNode node, CalculateService service, Map<String, String> var2Formula,
            Set<String> reported, StringBuffer sb) {
        if (node == null) {
            return;
        }
        List<FelNode> children = node.getChildren();
        boolean arithmetic = ARITHMETIC.contains(node.getText()) && !children.isEmpty();
        for (FelNode child : children) {
            if (child instanceof VarAstNode) {
                check(child.getText(), service, var2Formula, reported, sb, arithmetic);
            } else {
                walk(child, service, var2Formula, reported, sb);
            }
        }
    }

    private static void check(String var, CalculateService service, Map<String, String> var2Formula,
            Set<String> reported, StringBuffer sb, boolean inArithmetic) {
        if (!service.getResultMap().containsKey(var) || reported.contains(var)) {
            return;
        }
        Object value = service.getResultMap().get(var);
        String formula = var2Formula.getOrDefault(var, var);
        String msg = null;
        if (value instanceof Exception) {
            msg = String.format(ResManager.loadKDString("函数%1$s计算出错：%2$s", "FormarResultServiceHelper_0", "fi-bcm-business"),
                    formula, ((Exception) value).getMessage());
        } else if (inArithmetic && !isNumber(value = new NestDataProvider(service).transVal(value))) {
            msg = String.format(ResManager.loadKDString("函数%1$s的结果“%2$s”不是数值，不能参与运算。", "FormarResultServiceHelper_1", "fi-bcm-business"),
                    formula, value);
        }
        if (msg != null) {
            reported.add(var);
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(msg);
        }
    }

    private static boolean isNumber(Object value) {
        if (value == null || value instanceof Number) {
            return true;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return true;
        }
        try {
            new BigDecimal(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
