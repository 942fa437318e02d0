// Stand-in for the analytics connector's internal "fiam" (in-app messaging) listener integration
// (firebase-analytics is not served): events from other origins reach the listener, which may
// trigger a message on them.
package com.google.firebase.analytics.connector.internal;

import analytics.bridge.AnalyticsBridge;
import analytics.connector.AnalyticsConnector;

public class FiamListenerIntegration {
    static final int TRIGGER_MESSAGE = 2;

    public FiamListenerIntegration(AnalyticsBridge bridge, AnalyticsConnector.ConnectorListener listener) {
        bridge.registerEventListener((origin, name, params, timestampMillis) -> {
            if (!"fiam".equals(origin)) {
                listener.onMessageTriggered(TRIGGER_MESSAGE, ClxListenerIntegration.message(origin, name, params));
            }
        });
    }
}
