package kd.fi.bcm.business.data.verify;

import java.util.ArrayList;

/**
 * The problems found while checking data to save, one message each; shown one a line.
 */
public class VerifyResult extends ArrayList<String> {

    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return String.join("\n", this);
    }
}
