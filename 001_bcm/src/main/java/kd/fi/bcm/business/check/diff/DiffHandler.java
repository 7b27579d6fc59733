package kd.fi.bcm.business.check.diff;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Balances check records: per group the data lines of both sides are summed and handed to the
 * record with the difference mode; the record keeps the total difference.
 */
public class DiffHandler {

    private DiffHandler() {
    }

    /**
     * Sums each group's "my" side and partner side. Lines carry signed amounts (credit negative),
     * so the partner sum is negated to make equal sums mean balanced, except for single-direction
     * records where both sides are booked on the same side.
     */
    public static void balance(IDiff rec, int diffMode) {
        Map<String, BigDecimal[]> sums = new LinkedHashMap<>(8);
        for (IDiffEntry entry : rec.getEntries()) {
            if (entry.isDi()) {
                continue;
            }
            BigDecimal[] pair = sums.computeIfAbsent(entry.getGroup(), k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
            BigDecimal value = entry.getValue() == null ? BigDecimal.ZERO : entry.getValue();
            if (entry.isAb()) {
                pair[0] = pair[0].add(value);
            } else {
                pair[1] = pair[1].add(value);
            }
        }
        BigDecimal difference = BigDecimal.ZERO;
        for (Map.Entry<String, BigDecimal[]> group : sums.entrySet()) {
            BigDecimal abSum = group.getValue()[0];
            BigDecimal baSum = rec.isSingleDC() ? group.getValue()[1] : group.getValue()[1].negate();
            difference = difference.add(abSum.subtract(baSum));
            rec.diffProcess(group.getKey(), abSum, baSum, diffMode);
        }
        rec.setDifference(difference);
        Map<Boolean, BigDecimal> oc = calculateOcValue(rec.getEntries());
        rec.setDifference2(oc.get(Boolean.TRUE).add(oc.get(Boolean.FALSE)));
    }

    /** The original-currency sums of the data lines: TRUE the "my" side, FALSE the partner side. */
    public static Map<Boolean, BigDecimal> calculateOcValue(List<? extends IDiffEntry> entries) {
        Map<Boolean, BigDecimal> result = new HashMap<>(2);
        result.put(Boolean.TRUE, BigDecimal.ZERO);
        result.put(Boolean.FALSE, BigDecimal.ZERO);
        for (IDiffEntry entry : entries) {
            if (entry.isDi() || entry.getOCValue() == null) {
                continue;
            }
            result.merge(entry.isAb(), entry.getOCValue(), BigDecimal::add);
        }
        return result;
    }
}
