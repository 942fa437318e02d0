// Stand-in for the crash reporter's event logger used while no analytics is there
// (firebase-crashlytics is not served): it drops the event and says so.
package com.google.firebase.crashlytics.internal.analytics;

import android.os.Bundle;

import app.crashnative.CrashLogger;

public class UnavailableAnalyticsEventLogger implements AnalyticsEventLogger {
    @Override
    public void logEvent(String name, Bundle params) {
        CrashLogger.getInstance().debug("Skipping logging Crashlytics event to Firebase, no Firebase Analytics");
    }
}
