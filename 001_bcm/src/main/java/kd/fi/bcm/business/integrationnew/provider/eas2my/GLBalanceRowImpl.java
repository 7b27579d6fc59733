package kd.fi.bcm.business.integrationnew.provider.eas2my;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

/**
 * All rows of a general ledger balance query held as one row: get(account) gives the real rows of
 * that account, all() every real row.
 */
public class GLBalanceRowImpl implements IRow {

    /** The mapped key the rows' account number is under. */
    public static final String ACCOUNT_KEY = "Account";

    private final Map<String, List<RealRow>> rowsByAccount = new LinkedHashMap<>(256);
    private final List<RealRow> all = new ArrayList<>(1024);

    /** Adds a real row of field name to value. */
    public void newRow(Map<String, Object> fields) {
        RealRow row = new RealRow(fields);
        all.add(row);
        Object account = fields.get(ACCOUNT_KEY);
        rowsByAccount.computeIfAbsent(account == null ? null : account.toString(), k -> new ArrayList<>(4)).add(row);
    }

    /** The real rows of the account number. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(String accountNumber) {
        return (T) rowsByAccount.getOrDefault(accountNumber, Collections.emptyList());
    }

    public Collection<RealRow> all() {
        return all;
    }

    /** One row of the query: field name to value. */
    public static class RealRow implements IRow {

        private final Map<String, Object> fields;

        public RealRow(Map<String, Object> fields) {
            this.fields = fields;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(String mappedKey) {
            return (T) fields.get(mappedKey);
        }

        @Override
        public String toString() {
            return fields.toString();
        }
    }
}
