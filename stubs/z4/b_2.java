// Stand-in for the crash reporter's breadcrumb source type (firebase-crashlytics is not served).
package z4;

public interface b_2 {
    void a(a_2 handler);
}
