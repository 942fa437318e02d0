// Stand-in for the crash reporter's breadcrumb source used while no analytics is there
// (firebase-crashlytics is not served): it keeps no handler and says so.
package z4;

import app.crashnative.CrashLogger;

public class c_2 implements b_2 {
    @Override
    public void a(a_2 handler) {
        CrashLogger.getInstance().debug("Could not register handler for breadcrumbs events.");
    }
}
