/*
 * logEvent sends an event under an origin, and a listener registered for an origin receives logged
 * events as onMessageTriggered calls that carry an id and an extras Bundle. The ConnectorHandle
 * that registerListener returns marks an accepted registration.
 */
package analytics.connector;

import android.os.Bundle;

/**
 * The analytics connector that SDK parts (such as the crash reporter, origin "clx") use to log
 * events and to be told of the events that are logged.
 */
public interface AnalyticsConnector {

    /** Registers the listener for an SDK origin; null when the origin is refused. */
    ConnectorHandle registerListener(String origin, ConnectorListener listener);

    void logEvent(String origin, String name, Bundle params);

    /** Proof that a listener was registered. */
    interface ConnectorHandle {
    }

    interface ConnectorListener {
        /** extras hold the event's "name" and its "params", whose "_o" is the origin. */
        void onMessageTriggered(int id, Bundle extras);
    }
}
