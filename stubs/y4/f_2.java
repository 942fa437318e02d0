// Stand-in for the crash reporter's event logger used while no analytics is there
// (firebase-crashlytics is not served): it drops the event and says so.
package y4;

import android.os.Bundle;

import app.crashnative.CrashLogger;

public class f_2 implements a_2 {
    @Override
    public void a(String name, Bundle params) {
        CrashLogger.getInstance().debug("Skipping logging Crashlytics event to Firebase, no Firebase Analytics");
    }
}
