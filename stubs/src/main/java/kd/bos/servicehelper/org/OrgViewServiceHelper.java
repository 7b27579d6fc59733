// Stand-in for the platform's organisation view helper (the application names only the class).
package kd.bos.servicehelper.org;

public final class OrgViewServiceHelper {
    private OrgViewServiceHelper() {
    }
}
