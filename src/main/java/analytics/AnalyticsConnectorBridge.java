package analytics;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import analytics.connector.AnalyticsConnector;
import app.crashnative.CrashLogger;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

/**
 * Routes event forwarding and listener registration to an analytics connector that may arrive
 * later from connectorProvider. Until then, the connector and eventListener passed to the
 * constructor handle both.
 */
public class AnalyticsConnectorBridge {

    private final Deferred<AnalyticsConnector> connectorProvider;

    private final List<z4.a_2> pendingListeners;

    private volatile z4.b_2 connector;

    /**
     * Both fields are volatile because onConnectorAvailable swaps them under the lock, while
     * forwardEvent reads eventListener without locking.
     */
    private volatile y4.a_2 eventListener;


    public AnalyticsConnectorBridge(Deferred<AnalyticsConnector> connector) {
        this(connector, new z4.c_2(), new y4.f_2());
    }

    public AnalyticsConnectorBridge(Deferred<AnalyticsConnector> connectorProvider, z4.b_2 connector, y4.a_2 eventListener) {
        this.connectorProvider = connectorProvider;
        this.connector = connector;
        this.pendingListeners = new ArrayList<>();
        this.eventListener = eventListener;
        subscribeToConnector();
    }

    private void subscribeToConnector() {
        this.connectorProvider.whenAvailable(provider -> onConnectorAvailable(provider));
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

    private void onConnectorAvailable(Provider<AnalyticsConnector> provider) {
        CrashLogger.getInstance().debug("AnalyticsConnector now available.");
        AnalyticsConnector analyticsConnector = provider.get();
        y4.e_2 connectorServiceAdapter = new y4.e_2(analyticsConnector);
        AnalyticsListener connectorListener = new AnalyticsListener();
        // When both registrations return null, connector and eventListener keep their initial
        // objects for good.
        if (registerCrashlyticsListener(analyticsConnector, connectorListener) != null) {
            CrashLogger.getInstance().debug("Registered Firebase Analytics listener.");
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
        CrashLogger.getInstance().warning("Could not register Firebase Analytics listener; a listener is already registered.");
    }

    private static AnalyticsConnector.ConnectorHandle registerCrashlyticsListener(AnalyticsConnector analyticsConnector, AnalyticsListener connectorListener) {
        // Tries the "clx" origin first and falls back to "crash" only when that returns null. A
        // null result means nothing was registered.
        AnalyticsConnector.ConnectorHandle registration = analyticsConnector.registerListener("clx", connectorListener);
        if (registration == null) {
            CrashLogger.getInstance().debug("Could not register AnalyticsConnectorListener with Crashlytics origin.");
            registration = analyticsConnector.registerListener("crash", connectorListener);
            if (registration != null) {
                CrashLogger.getInstance().warning("A new version of the Google Analytics for Firebase SDK is now available. For improved performance and compatibility with Crashlytics, please update to the latest version.");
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
