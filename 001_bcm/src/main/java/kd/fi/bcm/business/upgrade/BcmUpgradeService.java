package kd.fi.bcm.business.upgrade;

import java.util.HashMap;
import java.util.Map;

/**
 * A data upgrade of the application; it reports its outcome as a result map (success, errorInfo).
 */
public abstract class BcmUpgradeService {

    /** Runs the upgrade; without anything to do it reports success. */
    public Map<String, Object> upgrade() {
        return success();
    }

    protected Map<String, Object> success() {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        return result;
    }
}
