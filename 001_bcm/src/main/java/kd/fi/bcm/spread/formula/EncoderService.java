package kd.fi.bcm.spread.formula;

/**
 * Hands out the placeholder names that stand for the sub-formulas of an expression: capital letters only,
 * "A", "B", ..., "Z", "AA", "AB", ..., one new name per call.
 */
public class EncoderService {

    private int next;

    public String getCode() {
        StringBuilder sb = new StringBuilder();
        for (int n = ++next; n > 0; n = (n - 1) / 26) {
            sb.insert(0, (char) ('A' + (n - 1) % 26));
        }
        return sb.toString();
    }
}
