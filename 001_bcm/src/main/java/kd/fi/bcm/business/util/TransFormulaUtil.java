package kd.fi.bcm.business.util;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;

/**
 * Turns the trace text of a general ledger integration (what GLBalanceIntegrateService writes: the
 * source members as "key|name：member" joined by "，") into the ACCT formula that reads the same
 * ledger balance, so it can be linked to the ledger like a collected formula.
 */
public class TransFormulaUtil {

    private static final String ITEM_SEPARATOR = "，";
    private static final String VALUE_SEPARATOR = "：";
    private static final Pattern YEAR_PERIOD = Pattern.compile("(\\d{4})\\D*(\\d{1,2})");

    private static final Map<String, String> VALUE_TYPES = new LinkedHashMap<>();

    static {
        // GL balance columns -> the ACCT value types reading them
        VALUE_TYPES.put("beginlocal", "C");
        VALUE_TYPES.put("endlocal", "Y");
        VALUE_TYPES.put("debitlocal", "JF");
        VALUE_TYPES.put("creditlocal", "DF");
        VALUE_TYPES.put("yeardebitlocal", "JL");
        VALUE_TYPES.put("yearcreditlocal", "DL");
        VALUE_TYPES.put("fs", "SY");
        VALUE_TYPES.put("sy", "SY");
        VALUE_TYPES.put("lj", "SL");
        VALUE_TYPES.put("sl", "SL");
    }

    private TransFormulaUtil() {
    }

    /**
     * The ACCT formula of a ledger trace text, or "" when the text names no account. The account
     * parameter carries the assistant members as "account|type:member|..."; the value type is the
     * traced change type (a GL balance column); year and period come from the GL period number.
     */
    public static String transGLGroup2Acct(String trace) {
        if (trace == null || trace.trim().isEmpty()) {
            return "";
        }
        Map<String, String> items = new LinkedHashMap<>();
        for (String item : trace.split(ITEM_SEPARATOR)) {
            int valueAt = item.lastIndexOf(VALUE_SEPARATOR);
            if (valueAt < 0) {
                continue;
            }
            String key = item.substring(0, valueAt);
            int nameAt = key.indexOf('|');
            if (nameAt >= 0) {
                key = key.substring(0, nameAt);
            }
            items.put(key.trim(), item.substring(valueAt + VALUE_SEPARATOR.length()).trim());
        }
        String account = items.remove("AccountView");
        if (account == null || account.isEmpty() || "null".equals(account)) {
            return "";
        }
        String org = nonNull(items.remove("Entity"));
        String bookType = nonNull(items.remove("AccountBookType"));
        String changeType = nonNull(items.remove("ChangeType"));
        String currency = nonNull(items.remove("Currency"));
        // The trace shows the books' base currency by its label, which ACCT reads as no currency.
        if (currency.equals(ResManager.loadKDString("综合本位币", "GLBalanceIntegrateService_0", "fi-bcm-business", new Object[0]))) {
            currency = "";
        }
        String year = "";
        String period = "";
        Matcher m = YEAR_PERIOD.matcher(nonNull(items.remove("Period")));
        if (m.find()) {
            year = m.group(1);
            period = String.valueOf(Integer.parseInt(m.group(2)));
        }
        StringBuilder acct = new StringBuilder(account);
        items.forEach((type, member) -> {
            if (member != null && !member.isEmpty() && !"null".equals(member)) {
                acct.append('|').append(type).append(':').append(member);
            }
        });
        String valueType = VALUE_TYPES.getOrDefault(changeType.toLowerCase(Locale.ENGLISH), changeType.toUpperCase(Locale.ENGLISH));
        return "ACCT(" + quote(org) + "," + quote(bookType) + "," + quote(acct.toString()) + "," + quote(valueType) + ","
                + quote(year) + "," + quote(period) + "," + quote(currency) + ")";
    }

    private static String nonNull(String s) {
        return s == null || "null".equals(s) ? "" : s;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\"", "") + "\"";
    }
}
