// Stand-in for the crash reporter's breadcrumb handler type (firebase-crashlytics is not served).
package z4;

public interface a_2 {
    void a(String breadcrumb);
}
