// Stand-in for the crash reporter's analytics event receiver type (firebase-crashlytics is not served).
package com.google.firebase.crashlytics.internal.analytics;

import android.os.Bundle;

public interface AnalyticsEventReceiver {
    void onEvent(String name, Bundle params);
}
