// Stand-in for the crash reporter's static session data (firebase-crashlytics is not served); it is
// only handed on to the native component.
package report;

public class SessionData {
}
