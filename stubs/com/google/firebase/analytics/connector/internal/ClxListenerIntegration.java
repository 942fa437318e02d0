// Stand-in for the analytics connector's internal "clx" (crash reporter) listener integration
// (firebase-analytics is not served): every logged event reaches the listener as a message whose
// "params" carry the event's origin under "_o".
package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

import analytics.bridge.AnalyticsBridge;
import analytics.connector.AnalyticsConnector;

public class ClxListenerIntegration {
    static final int EVENT_MESSAGE = 3;

    public ClxListenerIntegration(AnalyticsBridge bridge, AnalyticsConnector.ConnectorListener listener) {
        bridge.registerEventListener((origin, name, params, timestampMillis) ->
                listener.onMessageTriggered(EVENT_MESSAGE, message(origin, name, params)));
    }

    static Bundle message(String origin, String name, Bundle params) {
        Bundle eventParams = params != null ? new Bundle(params) : new Bundle();
        eventParams.putString("_o", origin);
        Bundle message = new Bundle();
        message.putString("name", name);
        message.putBundle("params", eventParams);
        return message;
    }
}
