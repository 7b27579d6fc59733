/*
 * Converts a check's judge formula into a diff-mode decision in two stages.
 * resolveFormulaForCheckCtx rewrites each CVT(...) token into a plain variable name or numeric
 * code and keeps an optional "&&" tail. calculateDiffModeByFormal later splits off that tail, puts
 * the actual diff, myoc and opoc amounts into the expression, evaluates it with CalculateService,
 * and files the result in a string map by which code it matches. The codes that analyFullFormula
 * emits (1001/1002 for diff items, 101/102 for debit/credit) are the ones
 * calculateDiffModeByFormal recognises, so the two sides must change together.
 */
package kd.fi.bcm.business.check.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.serviceHelper.ExpressionServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.formula.EncoderService;

/**
 * 检查差额归集判断公式帮助类
 **/
public class DiffModeFormulaHelper {
    /**
     * 解析函数 是否负差额 正负转正向轧差
     * @param diffValue  差额值
     * @param resolvedFormula 解析公式
     * return Map
     */
    public static Map<String, String> calculateDiffModeByFormal(BigDecimal diffValue, String resolvedFormula, BigDecimal myoc, BigDecimal opoc) {
        // Every call returns at least the "default_diffmode" entry; the other keys are added only
        // when the tail or the evaluated result matches one of the known shapes.
        Map<String, String> map = new HashMap<>(16);
        map.put("default_diffmode", "1");
        // With no formula there is nothing to evaluate, so callers get only the default entry.
        if (StringUtils.isEmpty(resolvedFormula)) {
            return map;
        }
        // The part after "&&" is a fixed value rather than an expression: an account path
        // (contains "!"), a debit/credit code, or a diff-mode number. Only the part before "&&" is
        // calculated.
        if (resolvedFormula.contains("&&")) {
            String[] split = resolvedFormula.split("&&");
            resolvedFormula = split[0];
            String s = split[1];
            // Brackets are stripped so that a tail such as "(101)" compares equal to "101".
            s = s.replace("(", "").replace(")", "");
            if (s.contains("!")) {
                map.put("diffaccount", s);
            } else if ("101".equals(s) || "102".equals(s)) {
                map.put("dc", s);
            } else if (checkNumber(s)) {
                // A value such as "1.5" passes checkNumber but fails parseInt, and a number that
                // getEnum rejects with an exception is also skipped silently; in both cases no
                // "diffmode" key is written.
                try {
                    int i = Integer.parseInt(s);
                    DiffModeEnum.getEnum(i);
                    map.put("diffmode", i + "");
                } catch (Exception ignored) {
                }
            }
        }
        // The six context fields are left empty because the expression contains only literal
        // numbers once substitution is done.
        ICalContext ctx = new CalContext("", "", "", "", "", "");

        // The variables are replaced with the amounts' decimal text, e.g. diff 12.50 turns "diff"
        // into "12.50". "diff" is replaced first, and the input is expected to hold no "diffitem"
        // token because resolveFormulaForCheckCtx has already turned those into 1001/1002.
        resolvedFormula = resolvedFormula.replaceAll("diff", diffValue.toString());
        resolvedFormula = resolvedFormula.replaceAll("myoc", myoc.toString());
        resolvedFormula = resolvedFormula.replaceAll("opoc", opoc.toString());

        CalculateService service = new CalculateService(ctx);
        Object result = service.singleCalculate(resolvedFormula);

        // A null result leaves only the entries set so far. Otherwise the result is classified in
        // the same order as the tail: diff item code, then debit/credit code, then diff-mode
        // number.
        if (result != null) {
            if ("1001".equals(result.toString()) || "1002".equals(result.toString())) {
                map.put("diffitem", result.toString());
            } else if ("101".equals(result.toString()) || "102".equals(result.toString())) {
                map.put("dc", result.toString());
            } else if (checkNumber(result.toString())) {
                try {
                    int i = Integer.parseInt(result.toString());
                    DiffModeEnum.getEnum(i);
                    map.put("diffmode", i + "");
                } catch (Exception ignored) {
                }
            }
        }
        return map;
    }

    /**
     * 解析检查判断公式 CTX中缓存  diff运算符替换
     *
     * @param formula 判断公式
     * @return 解析后的公式
     */
    public static String resolveFormulaForCheckCtx(String formula) {
        StringBuilder result = new StringBuilder(16);
        String formula2 = "";
        // A null or empty formula yields "". The second element of the "&&" split, if present, is
        // resolved separately and re-appended with "&&" so calculateDiffModeByFormal can split it
        // again.
        if (StringUtils.isNotEmpty(formula)) {
            if (formula.contains("&&")) {
                String[] split = formula.split("&&");
                formula = split[0];
                formula2 = resolveDiffModeFormula(split[1]);
            }
            result.append(resolveDiffModeFormula(formula));
            if (StringUtils.isNotEmpty(formula2)) {
                result.append("&&").append(formula2);
            }
        }
        return result.toString();
    }

    /**
     * 解析检查判断公式  处理CVT(check@diff) -> diff
     *
     * @param formula 判断公式
     * @return 公式
     */
    private static String resolveDiffModeFormula(String formula) {
        // Each pass consumes text up to or through one CVT( token; the loop ends once
        // buildJudgeFormulaDisplay reports no remaining text.
        StringBuilder sb = new StringBuilder();
        String tempData = buildJudgeFormulaDisplay(formula, sb);
        while (tempData.length() > 0) {
            tempData = buildJudgeFormulaDisplay(tempData, sb);
        }
        return sb.toString();
    }

    private static String buildJudgeFormulaDisplay(String data, StringBuilder sb) {
        // Three cases: text before a CVT( is copied and the token is left for the next pass; no
        // CVT( means the rest is copied and ""; a leading CVT( is translated. Example:
        // "CVT(check@diff)>0" appends "diff" and returns ">0", then the next call appends ">0".
        int beginPosition = data.indexOf("CVT(");
        if (beginPosition > 0) {
            sb.append(data, 0, beginPosition);
            return data.substring(beginPosition);
        }
        if (beginPosition == -1) {
            sb.append(data);
            return "";
        }
        try {
            // The token runs up to the first ")", so the argument inside CVT is assumed to contain
            // no brackets of its own.
            String item = data.substring(beginPosition, data.indexOf(")") + 1);
            sb.append(analyFullFormula(item));
            return data.substring(data.indexOf(')') + 1);
        } catch (Exception e) {
            // Any failure, including the KDBizException that analyFullFormula throws on a parse
            // error, drops the rest of the formula and ends the loop.
            return "";
        }
    }

    /**
     * Parses a single CVT(...) token and returns either the name or code it stands for, or, if no
     * mapping applies, the non-letter characters of the parsed expression.
     */
    private static String analyFullFormula(String formula) {
        ExpressParser parser = new ExpressParser();
        EncoderService encoder = new EncoderService();
        StringBuilder sb = new StringBuilder();
        int flag = 0;
        try {
            // The parser returns an expression string in which uppercase letters mark factors (p1)
            // and the factor objects in order of appearance (p2); flag walks p2 in step with
            // completed factors in p1.
            Pair<String, List<IFormula>> pair = parser.parse(formula, encoder);
            for (int i = 0; i < pair.p1.length(); i++) {
                if (pair.p1.charAt(i) >= 'A' && pair.p1.charAt(i) <= 'Z') {
                    // Only positions where checkFactorComplete confirms a whole factor consume a
                    // p2 entry; other uppercase letters are neither counted nor copied.
                    boolean boo = ExpressionServiceHelper.checkFactorComplete(i, pair.p1);
                    if (boo) {
                        IFormula iFormula = pair.p2.get(flag);
                        if ("CVT".equals(iFormula.getName())) {
                            // The CVT argument is read as "prefix@value". Example:
                            // "check@diffitem1" gives "1001", "dc1@..." gives "102", "acctp@X"
                            // gives "X". The first matching factor ends the method, and any
                            // surrounding operators are discarded.
                            String[] number = iFormula.getParamList().get(0).toString().split("@");
                            if (number[0].equals("check")) {
                                if ("diff".equals(number[1]) || "myoc".equals(number[1]) || "opoc".equals(number[1])) {
                                    return number[1];
                                } else if ("diffitem1".equals(number[1])) {
                                    return "1001";
                                } else if ("diffitem2".equals(number[1])) {
                                    return "1002";
                                }
                            } else if (number[0].equals("diffmodetype")) {
                                return number[1];
                            } else if (number[0].equals("acctp")) {
                                return number[1];
                            } else if (number[0].equals("dc0")) {
                                return "101";
                            } else if (number[0].equals("dc1")) {
                                return "102";
                            }
                        }
                        flag++;
                    }
                } else {
                    // Operator and other non-letter characters are copied so that a token with no
                    // recognised CVT still yields readable text.
                    String oper = String.valueOf(pair.p1.charAt(i));
                    sb.append(oper);
                }
            }
        } catch (Exception e1) {
            throw new KDBizException(ThrowableHelper.toString(e1));
        }
        return sb.toString();
    }

    /**
     * Accepts an optional leading minus and at most one decimal point; empty or null input is
     * rejected.
     */
    private static boolean checkNumber(String str) {
        //数字
        int dotCount = 0;  //小数点计数器
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(str)) {
            return false;
        }
        // Scans from the last character back to the first.
        for (int i = str.length(); --i >= 0; ) {
            char c = str.charAt(i);
            // Reaching a '-' at position 0 means every later character has already passed the
            // checks, so the text is numeric. A lone "-" is also accepted here.
            if (i == 0 && c == '-') {
                return true;
            }
            if (c == '.') {
                if (++dotCount >= 2) {
                    return false;
                }
            } else if (!Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }
}
