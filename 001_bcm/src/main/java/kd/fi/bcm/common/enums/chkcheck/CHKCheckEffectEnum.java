/*
 * Maps the three outcomes of a failed check to stored index strings "1" to "3".
 */
package kd.fi.bcm.common.enums.chkcheck;

/** What a failed check does. */
public enum CHKCheckEffectEnum {
    TipAndNotReport("1"),
    TipAndReport("2"),
    NoteAndReport("3");

    private final String index;

    CHKCheckEffectEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    /**
     * Exact match on the index string; a null or unknown index returns null.
     */
    public static CHKCheckEffectEnum getCHKCheckEffectByIndex(String index) {
        for (CHKCheckEffectEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }
}
