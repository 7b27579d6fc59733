package kd.fi.bcm.business.check.diff;

import java.math.BigDecimal;

/**
 * One line of a check record as the difference handling sees it.
 */
public interface IDiffEntry {

    /** The group the line is balanced in. */
    String getGroup();

    /** The line is on the "my" side (its company sorts before the partner). */
    boolean isAb();

    /** The line is a difference line, not a data line. */
    boolean isDi();

    boolean isDc();

    boolean isAccountDc();

    /** The amount, negative on the credit side. */
    BigDecimal getValue();

    void setValue(BigDecimal v);

    /** The original-currency amount, negative on the credit side. */
    BigDecimal getOCValue();

    void setEntryDiffMode(int entryDiffMode);

    void setDiffType(int diffType);
}
