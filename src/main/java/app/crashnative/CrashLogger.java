/*
 * Writes the crash reporter's messages to Android's Log at verbose, debug, info or warning level,
 * always under TAG, through one shared instance.
 */
package app.crashnative;

import android.util.Log;

/**
 * The crash reporter's logger: one instance, writing to logcat under one tag.
 */
public final class CrashLogger {
    /**
     * Built when the class loads, so getInstance needs no locking and never returns null.
     */
    private static final CrashLogger INSTANCE = new CrashLogger();
    private static final String TAG = "FirebaseCrashlytics";

    private CrashLogger() {
    }

    public static CrashLogger getInstance() {
        return INSTANCE;
    }

    public void verbose(String message) {
        Log.v(TAG, message);
    }

    public void debug(String message) {
        Log.d(TAG, message);
    }

    public void info(String message) {
        Log.i(TAG, message);
    }

    public void warning(String message) {
        Log.w(TAG, message);
    }
}
