// Stand-in for the crash reporter's CrashReport model (firebase-crashlytics is not served); only its
// SessionInfo type is named here.
package report;

public class CrashReport {
    public static class SessionInfo {
    }
}
