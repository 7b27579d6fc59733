package kd.fi.bcm.business.check.executor;

import java.util.List;

import kd.fi.bcm.business.check.model.CheckRecord;
import kd.fi.bcm.business.sql.IMDResultSet;
import kd.fi.bcm.common.enums.DiffModeEnum;

/**
 * Builds and balances the check records of one elimination type.
 */
public interface ICheckExecutor {

    /** Builds the records from the queried data and balances them; null when there is nothing. */
    List<CheckRecord> check(IMDResultSet rs);

    /** Balances existing records again, with one difference mode or (null) their own. */
    List<CheckRecord> check(List<CheckRecord> recs, DiffModeEnum mode);
}
