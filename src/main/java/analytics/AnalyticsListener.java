package analytics;

import android.os.Bundle;

import java.util.Locale;

import analytics.connector.AnalyticsConnector;
import app.crashnative.CrashLogger;
import com.google.firebase.crashlytics.internal.analytics.AnalyticsEventReceiver;

/**
 * Forwards events dispatched from the "clx" origin to one listener and all other events to a
 * default listener. Events are dropped while the matching listener is not set.
 */
class AnalyticsListener implements AnalyticsConnector.ConnectorListener {

    private AnalyticsEventReceiver clxListener;
    private AnalyticsEventReceiver defaultListener;

    private static void dispatchTo(AnalyticsEventReceiver listener, String name, Bundle params) {
        if (listener == null) {
            return;
        }
        listener.onEvent(name, params);
    }

    private void dispatchEvent(String name, Bundle params){
        // A missing "_o" counts as the default origin. Params is never null here because
        // onMessageTriggered substitutes an empty Bundle.
        AnalyticsEventReceiver listener = "clx".equals(params.getString("_o")) ? clxListener : defaultListener;
        dispatchTo(listener, name, params);
    }

    @Override
    public void onMessageTriggered(int i, Bundle bundle) {
        CrashLogger.getInstance().verbose(String.format(Locale.US, "Analytics listener received message. ID: %d, Extras: %s", i, bundle));
        // Messages without a bundle or a "name" are dropped. A missing "params" becomes an empty
        // Bundle so dispatchEvent can read "_o".
        if (bundle == null) {
            return;
        }
        String eventName = bundle.getString("name");
        if (eventName == null) {
            return;
        }
        Bundle eventParams = bundle.getBundle("params");
        dispatchEvent(eventName, eventParams != null ? eventParams : new Bundle());
    }

    public void setDefaultListener(AnalyticsEventReceiver defaultListener) {
        this.defaultListener = defaultListener;
    }

    public void setClxListener(AnalyticsEventReceiver clxListener) {
        this.clxListener = clxListener;
    }

}
