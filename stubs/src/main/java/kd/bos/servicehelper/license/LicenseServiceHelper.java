// Stand-in for the platform's licence service: it always refuses; no setting, date or version lets a caller pass.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public final class LicenseServiceHelper {
    /** The licence scheme the stand-in reports; a constant, under which every licence check applies. */
    private static final String PRODUCT_VERSION = "5.0";
    private static final String REFUSED = "No licence: the platform stand-in grants none.";

    private LicenseServiceHelper() {
    }

    public static String getProductVersion() {
        return PRODUCT_VERSION;
    }

    public static LicenseCheckResult checkUserInGroup(Long userId, Long groupId) {
        return new LicenseCheckResult(false, REFUSED);
    }

    public static LicenseCheckResult checkLicenseModules(String appId) {
        return new LicenseCheckResult(false, REFUSED);
    }
}
