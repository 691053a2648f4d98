// Stand-in for the business platform: the licence service; no licence is held here, so every check refuses.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult(false, "No licence for the function group " + groupNumber + ".");
    }
}
