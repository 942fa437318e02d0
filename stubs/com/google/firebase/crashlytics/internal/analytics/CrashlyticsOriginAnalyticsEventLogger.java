// Stand-in for the crash reporter's event logger that logs through the analytics connector with the
// crash reporter's origin "clx" (firebase-crashlytics is not served).
package com.google.firebase.crashlytics.internal.analytics;

import android.os.Bundle;

import analytics.connector.AnalyticsConnector;

public class CrashlyticsOriginAnalyticsEventLogger implements AnalyticsEventLogger {
    private final AnalyticsConnector connector;

    public CrashlyticsOriginAnalyticsEventLogger(AnalyticsConnector connector) {
        this.connector = connector;
    }

    @Override
    public void logEvent(String name, Bundle params) {
        connector.logEvent("clx", name, params);
    }
}
