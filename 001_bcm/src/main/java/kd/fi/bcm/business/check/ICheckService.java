package kd.fi.bcm.business.check;

import kd.fi.bcm.common.enums.DiffModeEnum;

/**
 * A check run: execute prepares the data, checks and post-processes; check re-checks the data
 * already prepared with one difference mode.
 */
public interface ICheckService {

    void execute();

    void beforeExecute();

    void afterExecute();

    void check(DiffModeEnum diffMode);
}
