package kd.fi.bcm.business.adjust.operation;

import java.util.Map;

/**
 * Work run on the adjustment operation thread; getCount is the number of adjustments it covers.
 */
public interface OperationRunable {

    int getCount();

    void run(Map<String, Object> params, AdjRecordLog log);
}
