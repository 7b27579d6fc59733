// Small working replacement of the general ledger's report service (the ledger is another application), reached by name
// through DispatchServiceHelper ("fi", "gl", "GLReportService"): getBalance answers from the ledger balances held in the
// store (entity gl_balance, seeded rows: org, booktype, period, account, currency and the amounts beginlocal, debitlocal,
// creditlocal, yeardebitlocal, yearcreditlocal, endlocal and the like). The held rows carry no profit and loss carry-over
// apart, so a query with substractPL reads the same rows.
package kd.fi.gl.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;

public class GLReportServiceImpl {
    /**
     * The balances of the book type, organisation, period and currency (when given) for the accounts of "accountAssgrp" (of
     * the account table, when given), grouped by "groupBy" ("path alias" or a path) with the "selector" amounts summed;
     * {"getData": the rows as JSON}.
     */
    public Map<String, Object> getBalance(Map<String, Object> param) {
        Collection<?> accounts = ((Map<?, ?>) param.get("accountAssgrp")).keySet();
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (DynamicObject row : Store.all("gl_balance")) {
            if (!is(row, "org.number", param.get("org")) || !is(row, "booktype.number", param.get("booktype"))
                    || !is(row, "period.number", param.get("period")) || !accounts.contains(value(row, "account.number"))
                    || !is(row, "account.accounttable.number", param.get("accounttable")) || !is(row, "currency.number", param.get("currency"))) {
                continue;
            }
            List<Object> key = new ArrayList<>();
            Map<String, Object> group = new LinkedHashMap<>();
            for (Object by : (List<?>) param.get("groupBy")) {
                String[] pathAlias = by.toString().trim().split("\\s+");
                Object v = value(row, pathAlias[0]);
                key.add(v);
                group.put(pathAlias[pathAlias.length - 1], v);
            }
            Map<String, Object> sums = groups.computeIfAbsent(key, k -> group);
            for (Object selector : (List<?>) param.get("selector")) {
                BigDecimal v = Values.toDecimal(value(row, selector.toString()));
                BigDecimal sum = (BigDecimal) sums.getOrDefault(selector.toString(), BigDecimal.ZERO);
                sums.put(selector.toString(), v == null ? sum : sum.add(v));
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("getData", JSON.toJSONString(new ArrayList<>(groups.values())));
        return result;
    }

    /** Whether the row's value at the path is the one asked for (nothing asked: any). */
    private static boolean is(DynamicObject row, String path, Object asked) {
        return asked == null || "".equals(asked) || Objects.equals(asked.toString(), String.valueOf(value(row, path)));
    }

    private static Object value(DynamicObject row, String path) {
        List<Object> values = QFilter.resolve(row, path);
        return values.isEmpty() ? null : Values.plain(values.get(0));
    }
}
