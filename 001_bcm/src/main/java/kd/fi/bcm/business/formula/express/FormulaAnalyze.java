package kd.fi.bcm.business.formula.express;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.IntExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * Reads the ledger functions (ACCT, ACCTCF, ...) of a data collection formula. Their parameters are
 * 0 organisation, 1 book type, 2 account (with assistant types, separated by "|"), 4 year, 5 period.
 */
public class FormulaAnalyze {

    private static final int ORG = 0;
    private static final int YEAR = 4;
    private static final int PERIOD = 5;

    /** The function calls of the formula, outer before inner; none when it does not parse. */
    public static List<FunctionExpr> analyticFun(String formula) {
        List<FunctionExpr> list = new ArrayList<>();
        if (formula == null || formula.trim().isEmpty()) {
            return list;
        }
        try {
            collect(ExcelFormulaPaserHelper.parse(formula), list);
        } catch (RuntimeException e) {
            list.clear();
        }
        return list;
    }

    private static void collect(Expression e, List<FunctionExpr> list) {
        if (e instanceof FunctionExpr) {
            list.add((FunctionExpr) e);
        }
        e.children().forEach(c -> collect(c, list));
    }

    /** The number of a year or period member as a number ("FY2023" -> 2023, "M_M05" -> 5); 0 when it has no digits. */
    public static IntExpr setFYOrPeriodDefaultValue(String number) {
        String digits = number == null ? "" : number.replaceAll("\\D", "");
        return new IntExpr(digits.isEmpty() ? 0 : Integer.parseInt(digits));
    }

    public static IntExpr setFYOrPeriodDefaultValue(DynamicObject member) {
        return setFYOrPeriodDefaultValue(member == null ? null : member.getString("number"));
    }

    /** The account and assistant type numbers of an account parameter ("acct|type|member|..."). */
    public static String[] getAccountOrAsstactTypeNumbers(String number) {
        return number.replace("\"", "").split("\\|");
    }

    private static boolean isBlank(Object p) {
        return p == null || p.toString().replace("\"", "").trim().isEmpty() || "0".equals(p.toString().trim());
    }

    /** Fills the organisation, year and period the ledger function leaves empty; any other function, such as ROUND, stays as it is. */
    public static void fillAcctTypeParam(FunctionExpr expr, String org, String year, String period) {
        if (!expr.getFuncionName().toUpperCase(Locale.ENGLISH).startsWith("ACCT")) {
            return;
        }
        List<Object> params = expr.getParameters();
        while (params.size() <= PERIOD) {
            params.add(new StringExpr(""));
        }
        if (isBlank(params.get(ORG)) && org != null) {
            params.set(ORG, new StringExpr(org));
        }
        if (isBlank(params.get(YEAR)) && year != null) {
            params.set(YEAR, setFYOrPeriodDefaultValue(year));
        }
        if (isBlank(params.get(PERIOD)) && period != null) {
            params.set(PERIOD, setFYOrPeriodDefaultValue(period));
        }
    }

    /** The formula with the organisation, year and period filled into each ledger function; "" when it does not parse. */
    public static String fillAcctTypeParam(String formula, String org, String year, String period) {
        Expression root;
        try {
            root = ExcelFormulaPaserHelper.parse(formula);
        } catch (RuntimeException e) {
            return "";
        }
        List<FunctionExpr> functions = new ArrayList<>();
        collect(root, functions);
        functions.forEach(f -> fillAcctTypeParam(f, org, year, period));
        return root.toString();
    }

    /** The parameters of a ledger function by the names its definition gives them, as text. */
    public static Map<String, Object> generalledgerQueryParams(List<Map<String, Object>> definitions, List<Object> params) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < definitions.size() && i < params.size(); i++) {
            Object p = params.get(i);
            Object value = p instanceof StringExpr ? ((StringExpr) p).getValue() : p instanceof IntExpr ? ((IntExpr) p).getValue() : p;
            map.put(String.valueOf(definitions.get(i).get("name")), value == null ? "" : value.toString().replace("\"", ""));
        }
        return map;
    }

    /** The number of the organisation (bos_org). */
    public static StringExpr setOrgDefaultValue(Long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "number", new QFilter("id", "=", orgId).toArray());
        return new StringExpr(org == null ? "" : org.getString("number"));
    }

    /** The default book type: the one whose accounttype is '1' (bd_accountbookstype). */
    public static StringExpr setBookTypeDefaultValue() {
        DynamicObject type = QueryServiceHelper.queryOne("bd_accountbookstype", "number", new QFilter("accounttype", "=", '1').toArray());
        return new StringExpr(type == null ? "" : type.getString("number"));
    }
}
