package analytics;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Routes event forwarding and listener registration to an analytics connector that may arrive
 * later from connectorProvider. Until then, the connector and eventListener passed to the
 * constructor handle both.
 */
public class AnalyticsConnectorBridge {

    private final r5.a_2<s4.a_2> connectorProvider;

    private final List<z4.a_2> pendingListeners;

    private volatile z4.b_2 connector;

    /**
     * Both fields are volatile because onConnectorAvailable swaps them under the lock, while
     * forwardEvent reads eventListener without locking.
     */
    private volatile y4.a_2 eventListener;


    public AnalyticsConnectorBridge(r5.a_2<s4.a_2> connector) {
        this(connector, new z4.c_2(), new y4.f_2());
    }

    public AnalyticsConnectorBridge(r5.a_2<s4.a_2> connectorProvider, z4.b_2 connector, y4.a_2 eventListener) {
        this.connectorProvider = connectorProvider;
        this.connector = connector;
        this.pendingListeners = new ArrayList<>();
        this.eventListener = eventListener;
        subscribeToConnector();
    }

    private void subscribeToConnector() {
        this.connectorProvider.a(provider -> onConnectorAvailable(provider));
    }


    private void forwardEvent(String eventType, Bundle eventProps) {
        this.eventListener.a(eventType, eventProps);
    }

    private void addListener(z4.a_2 listener) {
        synchronized (this) {
            // Listeners added before the connector is available are replayed once it arrives
            if (this.connector instanceof z4.c_2) {
                this.pendingListeners.add(listener);
            }
            // The listener also goes to the current connector at once. The pending list only feeds
            // the broadcaster built later.
            this.connector.a(listener);
        }
    }

    private void onConnectorAvailable(r5.b_2 provider) {
        x4.f_2.f().b("AnalyticsConnector now available.");
        s4.a_2 analyticsConnector = (s4.a_2) provider.get();
        y4.e_2 connectorServiceAdapter = new y4.e_2(analyticsConnector);
        AnalyticsListener connectorListener = new AnalyticsListener();
        // When both registrations return null, connector and eventListener keep their initial
        // objects for good.
        if (registerCrashlyticsListener(analyticsConnector, connectorListener) != null) {
            x4.f_2.f().b("Registered Firebase Analytics listener.");
            y4.d_2 listenerBroadcaster = new y4.d_2();
            y4.c_2 throttledServiceAdapter = new y4.c_2(connectorServiceAdapter, 500, TimeUnit.MILLISECONDS);
            // This uses the same lock as addListener, so a concurrent listener either lands in
            // pendingListeners before the copy or reaches listenerBroadcaster after the swap.
            synchronized (this) {
                for (z4.a_2 listener : this.pendingListeners) {
                    listenerBroadcaster.a(listener);
                }
                connectorListener.setDefaultListener(listenerBroadcaster);
                connectorListener.setClxListener(throttledServiceAdapter);
                this.connector = listenerBroadcaster;
                this.eventListener = throttledServiceAdapter;
            }
            return;
        }
        x4.f_2.f().k("Could not register Firebase Analytics listener; a listener is already registered.");
    }

    private static s4.a_2.a_3 registerCrashlyticsListener(s4.a_2 analyticsConnector, AnalyticsListener connectorListener) {
        // Tries the "clx" origin first and falls back to "crash" only when that returns null. A
        // null result means nothing was registered.
        s4.a_2.a_3 registration = analyticsConnector.a("clx", connectorListener);
        if (registration == null) {
            x4.f_2.f().b("Could not register AnalyticsConnectorListener with Crashlytics origin.");
            registration = analyticsConnector.a("crash", connectorListener);
            if (registration != null) {
                x4.f_2.f().k("A new version of the Google Analytics for Firebase SDK is now available. For improved performance and compatibility with Crashlytics, please update to the latest version.");
            }
        }
        return registration;
    }

    public y4.a_2 getEventListener() {
        // The lambda reads eventListener on each call, so callers holding it see the later swap.
        return (s, bundle) -> AnalyticsConnectorBridge.this.forwardEvent(s, bundle);
    }

    public z4.b_2 getConnectorListener() {
        // The lambda calls addListener each time, so it follows the current connector too.
        return listener -> AnalyticsConnectorBridge.this.addListener(listener);
    }
}
