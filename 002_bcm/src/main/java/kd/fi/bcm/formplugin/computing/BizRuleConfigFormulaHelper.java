/*
 * Builds and rewrites the formula text exchanged with a formula editor control on the business
 * rule configuration pages. The pack methods wrap an operation name and its payload in a JSON
 * object. packHyperClickText and getHyperformulData split a formula at its operators and replace
 * each v(, getRate( or esp( call with a {"sign","text"} token, storing sign→text and text→script
 * form in the page cache. rebuildFormula and transFormula read those cache entries back, so they
 * depend on what was written earlier into the same page cache.
 */
package kd.fi.bcm.formplugin.computing;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.common.util.BizRuleUtil;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;

public class BizRuleConfigFormulaHelper {

    /**
     * Prefixes of the random cache keys made by getComboSign. transFormula recognises a token by
     * finding one of these prefixes anywhere in a piece.
     */
    public static final String FORMULASIGN_FX = "formula_fx_";
    public static final String GETRATEACB = "getratelacb";
    public static final String ESPFORMULACB = "espformulacb";
    public static final String TEMPFORMULACB = "formula_temp_";
    /**
     * Suffixes passed to getComboSign for a v( operand: TARGET for the operand before the first
     * operator, SOURCE for every later one.
     */
    public static final String SOURCE = "1";
    public static final String TARGET = "2";

    /**
     * addText() 传入参数
     */
    public static Object packAddText(String key, String text) {
        // The key and text go between the quotes as given, with no escaping, so a quote inside
        // either changes the token's shape.
        StringBuilder sb = new StringBuilder();
        sb.append("{\"");
        sb.append(key);
        sb.append("\",\"");
        sb.append(text);
        sb.append("\"}");
        JSONObject data = new JSONObject();
        data.put("operate", "addText");
        data.put("data", sb.toString());
        return data;
    }

    /**
     * getText() 传入参数
     */
    public static Object packGetText() {
        JSONObject data = new JSONObject();
        data.put("operate", "getText");
        data.put("data", TimeServiceHelper.getTimeStamp());
        return data;
    }

    /**
     * updateText() 传入参数
     */
    public static Object packUpdateText(String text) {
        JSONObject data = new JSONObject();
        data.put("operate", "updateText");
        data.put("data", text);
        data.put("time", new Date().getTime());
        return data;
    }

    public static String getComboSign(String type, String chooseType) {
        String testSign = "";
        if (StringUtils.isNotEmpty(chooseType)) {
            // Example: type formula_fx_ and chooseType 2 give formula_fx_, then five random
            // lowercase letters or digits, then _2, as in formula_fx_k3m9q_2. With an empty
            // chooseType the underscore and suffix are left off.
            testSign = type + RandomStringUtils.randomAlphanumeric(5).toLowerCase(Locale.ENGLISH) + "_" + chooseType;
        } else {
            testSign = type + RandomStringUtils.randomAlphanumeric(5).toLowerCase(Locale.ENGLISH);
        }
        return testSign;
    }

    public static String transFormula(String formula, IPageCache pageCache) {
        List<String> strLs = Lists.newArrayList();
        // Splitting at every opening brace and then at every closing brace flattens the formula
        // into plain text and token bodies. The braces are dropped, and String.split discards
        // trailing empty pieces.
        String[] leftStrs = formula.split("\\{");
        for (String leftStr : leftStrs) {
            String[] rightStrs = leftStr.split("\\}");
            for (String rightStr : rightStrs) {
                strLs.add(rightStr);
            }
        }
        StringBuilder sb = new StringBuilder();
        StringBuilder sbName = new StringBuilder();
        for (String str : strLs) {
            if (str.contains(FORMULASIGN_FX) || str.contains(GETRATEACB) || str.contains(ESPFORMULACB) || str.contains(TEMPFORMULACB)) {
                // The piece minus its first and last character is used as the cache key. The value
                // goes to the formula string, and the entry under that key plus "name" goes to the
                // display string.
                sb.append(pageCache.get(str.subSequence(1, str.length() - 1).toString()));
                sbName.append(pageCache.get(str.subSequence(1, str.length() - 1).toString() + "name"));
            } else {
                sb.append(str);
                sbName.append(str);
            }
        }
        // The result is the formula text and the display text joined by @@@, as in X@@@Y.
        return sb.append("@@@").append(sbName).toString();
    }

    public static Object packHyperClickText(String text, IPageCache pageCache) {
        StringBuilder sb = new StringBuilder();
        JSONObject data = new JSONObject();
        // Each ;-separated statement is converted on its own. The trailing ; is removed only when
        // there is a single statement, so with two or more statements the result ends in ;.
        String[] strs = text.split(";");
        for (String str : strs) {
            sb.append(getHyperformulData(str, pageCache)).append(";");
        }
        if (strs.length == 1) {
            sb.deleteCharAt(sb.length() - 1);
        }

        data.put("operate", "updateText");
        data.put("data", sb.toString());
        return data;
    }

    private static StringBuilder getHyperformulData(String text, IPageCache pageCache) {
        StringBuilder sb = new StringBuilder();
        // Operators are collected in order so they can be written back between the converted
        // operands, with list.get(i) following operand i.
        String regex = "[\\+\\-\\*/=]";
        Matcher m = Pattern.compile(regex).matcher(text);
        ArrayList<String> list = new ArrayList<String>(10);

        while (m.find()) {
            list.add(m.group());
        }
        String[] strsAfterSplit = text.split("\\+|-|\\*|/|=");
        String[] strs = BizRuleUtil.dealStrs(strsAfterSplit, list);
        // A statement is accepted when it has more than two operands, or exactly one more operand
        // than operators. Anything else throws the format-error KDBizException below.
        if (strs.length > 2 || strs.length == list.size() + 1) {
            int i = 0;
            for (String str : strs) {
                String sign = "";
                String beforeStr = "";
                String afterStr = "";
                if (str.contains("V(") || str.contains("v(")) {
                    // Upper-case V( is normalised here, so the later checks and getJsFormula only
                    // need to look for v(.
                    str = str.replace("V(", "v(");
                    if (i == 0) {
                        sign = getComboSign(FORMULASIGN_FX, BizRuleConfigFormulaHelper.TARGET);
                    } else {
                        sign = getComboSign(FORMULASIGN_FX, BizRuleConfigFormulaHelper.SOURCE);
                    }
                    if (str.indexOf("v(") != 0) {
                        beforeStr = str.substring(0, str.indexOf("v("));
                    }

                } else if (str.contains("getRate(")) {
                    sign = getComboSign(GETRATEACB, "");
                    if (str.indexOf("getRate(") != -1) {
                        beforeStr = str.substring(0, str.indexOf("getRate("));
                    }

                } else if (str.contains("esp(")) {
                    sign = getComboSign(ESPFORMULACB, "");
                    if (str.indexOf("esp(") != -1) {
                        beforeStr = str.substring(0, str.indexOf("esp("));
                    }
                }
                if (str.contains("v(") || str.contains("getRate(") || str.contains("esp(")) {
                    // Example: operand v(A)) gives afterStr ) and str v(A). The cache then maps
                    // v(A) to v('A') and the new sign to v(A), and the output is {"sign","v(A)"}).
                    afterStr = getAfterStr(str);
                    str = str.substring(beforeStr.length(), str.length() - afterStr.length());
                    String jsStr = getJsFormula(str);
                    pageCache.put(str, jsStr);
                    pageCache.put(sign, str);
                    sb.append(beforeStr);
                    sb.append("{\"");
                    sb.append(sign);
                    sb.append("\",\"");
                    sb.append(str);
                    sb.append("\"}");
                    sb.append(afterStr);
                } else {
                    sb.append(str);
                }
                // No operator follows the last operand.
                if (i != strs.length - 1) {
                    sb.append(list.get(i));
                }
                i++;
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("公式格式错误。", "BizRuleFunctionV_0", "fi-bcm-formplugin", new Object[0]));
        }
        return sb;
    }

    private static String getJsFormula(String str) {
        if (str.contains("v(")) {
            // Both v(A) and v("A") become v('A'). The last character is taken to be the closing
            // parenthesis and is replaced by ').
            str = str.replaceFirst("\\(", "('");
            str = str.replace("\"", "");
            str = str.substring(0, str.length() - 1) + "')";
        } else {
            str = getTemporaryStr(str);
        }
        return str;
    }

    /**
     * Only the first two comma-separated pieces lose their double quotes, so getRate("a","b","c")
     * becomes getRate(a,b,"c"). A comma inside an argument shifts which pieces are stripped.
     */
    private static String getTemporaryStr(String getRateformula) {
        String[] strs = getRateformula.split(",");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < strs.length; i++) {
            if (i <= 1) {
                sb.append(strs[i].replaceAll("\"", ""));
            } else {
                sb.append(strs[i]);
            }
            if (i != strs.length - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Returns the text after the call's own closing parenthesis. When one of the listed inner
     * calls is present, the first ) belongs to that call and is skipped. Example:
     * v(A.getLastPeriod())) leaves )) after the first ), and dropping one more gives ).
     */
    private static String getAfterStr(String str) {
        String afterStr;
        if (str.contains("getLastYearEnd()") || str.contains("getLastPeriod()") || str.contains("ctx.E.parent().controlOrg") || str.contains("FY@ctx.FY.lastYear()")) {
            afterStr = str.substring(str.indexOf(")") + 1);
            if (afterStr.length() == 1) {
                afterStr = "";
            } else {
                afterStr = afterStr.substring(afterStr.indexOf(")") + 1);
            }
        } else {
            afterStr = str.substring(str.indexOf(")"));
            if (afterStr.length() == 1) {
                afterStr = "";
            } else {
                afterStr = afterStr.substring(afterStr.indexOf(")") + 1);
            }
        }
        return afterStr;
    }

    /**
     * 按缓存中的公式文本重建公式String
     */
    public static String rebuildFormula(String formula, IPageCache pageCache) {
        StringBuilder sb = new StringBuilder();
        // Each { must start a {"key"} group. The quote after it and the key up to the next quote
        // are copied, the text ,"text" is added, and the character after the key's closing quote
        // is copied as the closing brace. A group cut short at the end of the string throws
        // StringIndexOutOfBoundsException.
        for (int i = 0; i < formula.length(); i++) {
            char c = formula.charAt(i);
            if (c == '{') {
                sb.append(c);
                c = formula.charAt(++i);// "
                sb.append(c);
                i++;// key
                StringBuilder keysb = new StringBuilder();
                for (; i < formula.length(); i++) {
                    c = formula.charAt(i);
                    sb.append(c);
                    if (c == '"') {
                        break;
                    }
                    keysb.append(c);
                }

                String key = keysb.toString();
                String text;
                // A known key also refreshes the text→script entry, just as getHyperformulData
                // writes it. An unknown key yields empty text, giving {"key",""}.
                if (pageCache.get(key) != null) {
                    text = pageCache.get(key);
                    String jsText = getJsFormula(text);
                    pageCache.put(text, jsText);
                } else {
                    text = "";
                }

                sb.append(",\"");
                sb.append(text);
                sb.append('\"');
                c = formula.charAt(++i);//}
                sb.append(c);
            } else
                sb.append(c);
        }
        return sb.toString();
    }
}
