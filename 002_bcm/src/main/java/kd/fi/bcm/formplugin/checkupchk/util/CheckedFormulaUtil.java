package kd.fi.bcm.formplugin.checkupchk.util;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.serviceHelper.FormulaServiceHelper;

/**
 * The formula editor of check formulas: the editor commands, and the editor text turned into a formula (function
 * tokens replaced by the formulas kept for their signs) split at its comparison into left side, operator and right side.
 */
public class CheckedFormulaUtil {

    /** Comparison operators, the two-character ones first. */
    private static final String[] COMPARES = {">=", "<=", "<>", "=", ">", "<"};
    private static final String TMP = "\"@TMP.";

    /** A formula split at its comparison: left side, operator, right side (operator and right side empty when it has none). */
    public static class FormulaBulider implements Serializable {
        private static final long serialVersionUID = 1L;
        private final StringBuilder leftsb = new StringBuilder();
        private final StringBuilder compsb = new StringBuilder();
        private final StringBuilder rigntsb = new StringBuilder();

        public StringBuilder getLeftsb() {
            return leftsb;
        }

        public StringBuilder getCompsb() {
            return compsb;
        }

        public StringBuilder getRigntsb() {
            return rigntsb;
        }
    }

    /** Whether the formula is an Excel judge formula (IF, AND, OR, NOT). */
    public static boolean isJudgeFormula(String formula) {
        return ChkCheckServiceHelper.isJudgeFormula(formula);
    }

    public static String getComboSign(String prefix) {
        return FormulaServiceHelper.getComboSign(prefix);
    }

    public static Map<String, Object> packAddText(String sign, String text) {
        return FormulaServiceHelper.packAddText(sign, text);
    }

    /** Adds the token of a factor the user may not open for editing. */
    public static Map<String, Object> packAddTextNoEdit(String sign, String text) {
        Map<String, Object> data = FormulaServiceHelper.packAddText(sign, text);
        data.put("isedit", false);
        return data;
    }

    public static Map<String, Object> packGetText() {
        return FormulaServiceHelper.packGetText();
    }

    /** The editor text with each token shown by its sign and current name. */
    public static String rebuildDatabyFormula(String text, IPageCache pageCache, long modelId) {
        return FormulaServiceHelper.rebuildFormula(text, pageCache);
    }

    /** The editor text as a formula: [0] the FormulaBulider of its sides, [1] the whole formula. */
    public static Object[] changeVFuntionToNumber(String text, IPageCache pageCache) {
        String formula = FormulaServiceHelper.transFormula(text, pageCache);
        formula = formula.substring(0, formula.lastIndexOf("@@@"));
        FormulaBulider builder = new FormulaBulider();
        int[] compare = findCompare(formula);
        if (compare == null) {
            builder.getLeftsb().append(formula.trim());
        } else {
            builder.getLeftsb().append(formula.substring(0, compare[0]).trim());
            builder.getCompsb().append(formula, compare[0], compare[1]);
            builder.getRigntsb().append(formula.substring(compare[1]).trim());
        }
        return new Object[]{builder, formula};
    }

    /** Start and end of the first comparison operator outside quotes and brackets, or null. */
    private static int[] findCompare(String formula) {
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < formula.length(); i++) {
            char ch = formula.charAt(i);
            if (ch == '"') {
                quoted = !quoted;
            } else if (!quoted && ch == '(') {
                depth++;
            } else if (!quoted && ch == ')') {
                depth--;
            } else if (!quoted && depth == 0) {
                for (String op : COMPARES) {
                    if (formula.startsWith(op, i)) {
                        return new int[]{i, i + op.length()};
                    }
                }
            }
        }
        return null;
    }

    public static String getFormulaFromObjectResult(Object[] result) {
        return (String) result[1];
    }

    private static KDBizException formulaError() {
        return new KDBizException(ResManager.loadKDString("公式存在错误，请检查写法及符号。", "CheckedFormulaUtil_1", "fi-bcm-formplugin"));
    }

    /** A formula with a comparison needs both sides. */
    public static void checkCanExcecute(Object[] result) {
        FormulaBulider builder = (FormulaBulider) result[0];
        if (builder.getLeftsb().length() == 0 || builder.getCompsb().length() > 0 && builder.getRigntsb().length() == 0) {
            throw formulaError();
        }
    }

    /** A difference formula must hold a comparison when needCompare, and none otherwise. */
    public static void checkCanExcecuteDiff(String formula, String compare, boolean needCompare) {
        if (formula == null || formula.trim().isEmpty()) {
            throw formulaError();
        }
        if (needCompare && (compare == null || compare.isEmpty())) {
            throw new KDBizException(ResManager.loadKDString("公式缺少比较符，请检查公式。", "CheckedFormulaUtil_2", "fi-bcm-formplugin"));
        }
        if (!needCompare && compare != null && !compare.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("公式不能包含比较符，请检查公式。", "CheckedFormulaUtil_3", "fi-bcm-formplugin"));
        }
    }

    /** Puts the sides (with their template references, and without them) and the operator of the formula into the model. */
    private static void fillModel(FormulaBulider builder, ChkFormulaModel model) {
        String left = builder.getLeftsb().toString();
        String right = builder.getRigntsb().toString();
        model.put("lformulatemp", left);
        model.put("rformulatemp", right);
        model.put("leftformula", cutTmp(left));
        model.put("rightformula", cutTmp(right));
        model.put("comparetype", builder.getCompsb().length() == 0 ? null : ChkFormulaServiceHelper.changeSymbol2Num(builder.getCompsb().toString()));
    }

    /** An Excel formula: kept whole as the left side when it is a judge formula, else split at its comparison. */
    public static void checkFormulaJudge(Object[] result, ChkFormulaModel model) {
        FormulaBulider builder = (FormulaBulider) result[0];
        String formula = (String) result[1];
        if (isJudgeFormula(formula)) {
            FormulaBulider whole = new FormulaBulider();
            whole.getLeftsb().append(formula.trim());
            fillModel(whole, model);
            return;
        }
        if (builder.getCompsb().length() == 0) {
            throw new KDBizException(ResManager.loadKDString("公式缺少比较符，请检查公式。", "CheckedFormulaUtil_2", "fi-bcm-formplugin"));
        }
        fillModel(builder, model);
    }

    /** A check formula must compare two sides. */
    public static void checkFormula(String text, IPageCache pageCache, ChkFormulaModel model, String formula) {
        FormulaBulider builder = (FormulaBulider) changeVFuntionToNumber(text, pageCache)[0];
        if (builder.getCompsb().length() == 0) {
            throw new KDBizException(ResManager.loadKDString("公式缺少比较符，请检查公式。", "CheckedFormulaUtil_2", "fi-bcm-formplugin"));
        }
        checkCanExcecute(new Object[]{builder, formula});
        fillModel(builder, model);
    }

    /** The editor text of a judge formula (kept whole in lformulatemp). */
    public static Map<String, Object> buildJudgeFormula(ChkFormulaModel model, IPageCache pageCache) {
        return FormulaServiceHelper.packUpdateText(model.getLformulatemp());
    }

    /** The editor text of a comparing formula: left side, operator, right side. */
    public static Map<String, Object> packFormula(ChkFormulaModel model, IPageCache pageCache) {
        Object compare = model.get("comparetype");
        String symbol = compare == null ? "" : ChkFormulaServiceHelper.changeNum2Symbol(compare.toString());
        Object right = model.get("rformulatemp");
        return FormulaServiceHelper.packUpdateText(model.getLformulatemp() + symbol + (right == null ? "" : right));
    }

    /** The formula without its template references ("@TMP.x" arguments). */
    private static String cutTmp(String formula) {
        StringBuilder sb = new StringBuilder(formula);
        int i;
        while ((i = sb.indexOf(TMP)) >= 0) {
            int end = sb.indexOf("\"", i + TMP.length());
            if (end < 0) {
                break;
            }
            end++;
            if (end < sb.length() && sb.charAt(end) == ',') {
                end++;
            } else if (i > 0 && sb.charAt(i - 1) == ',') {
                i--;
            }
            sb.delete(i, end);
        }
        return sb.toString();
    }
}
