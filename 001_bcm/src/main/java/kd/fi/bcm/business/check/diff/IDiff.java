package kd.fi.bcm.business.check.diff;

import java.math.BigDecimal;
import java.util.List;

/**
 * A check record whose groups are balanced by the difference handling.
 */
public interface IDiff {

    boolean isSingleDC();

    void setSingleDC(boolean isSingleDC);

    Long getModelid();

    BigDecimal getDifference();

    void setDifference(BigDecimal difference);

    BigDecimal getDifference2();

    void setDifference2(BigDecimal difference2);

    List<? extends IDiffEntry> getEntries();

    /** Handles one group whose two sides sum to abSum and baSum (equal when balanced). */
    void diffProcess(String groupKey, BigDecimal abSum, BigDecimal baSum, int diffMode);
}
