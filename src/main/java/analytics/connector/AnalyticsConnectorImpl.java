/*
 * Keeps one process-wide AnalyticsConnector, built lazily over an AnalyticsBridge, and gates both
 * listener registration and event logging. getInstance creates the instance once with
 * double-checked locking on the class. For the default app it also subscribes to data-collection
 * default changes and pushes each new value into the bridge. registerListener stores at most one
 * integration per origin, and only for the origins "fiam" and "clx". logEvent runs origin, event
 * and parameters through EventChecks and forwards only events that pass all three checks.
 */
package analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.analytics.connector.internal.ClxListenerIntegration;
import com.google.firebase.analytics.connector.internal.EventChecks;
import com.google.firebase.analytics.connector.internal.FiamListenerIntegration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import analytics.bridge.AnalyticsBridge;

import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;

public class AnalyticsConnectorImpl implements AnalyticsConnector {
    /**
     * Volatile so the unlocked null check in getInstance sees an instance that was fully
     * constructed under the lock.
     */
    private static volatile AnalyticsConnector instance;
    /**
     * Origin name to listener integration; registerListener puts only "fiam" or "clx" keys here,
     * and the concurrent map tolerates registrations from several threads.
     */
    final Map listeners;
    final AnalyticsBridge bridge;

    /**
     * Package-private; a null bridge fails checkNotNull before any field is set.
     */
    AnalyticsConnectorImpl(AnalyticsBridge bridge) {
        Preconditions.checkNotNull(bridge);
        this.bridge = bridge;
        this.listeners = new ConcurrentHashMap();
    }

    public static AnalyticsConnector getInstance(FirebaseApp firebaseApp,
                                                 Context context, Subscriber subscriber) {
        Preconditions.checkNotNull(firebaseApp);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(subscriber);
        // The application context must also be non-null, although only the given context is passed
        // on to create.
        Preconditions.checkNotNull(context.getApplicationContext());
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both saw null from each building an instance.
        if (instance == null) {
            synchronized (AnalyticsConnectorImpl.class) {
                if (instance == null) {
                    // Sized for the one flag it may hold.
                    Bundle bundle = new Bundle(1);
                    if (firebaseApp.isDefaultApp()) {
                        // Runnable::run delivers each change on the publishing thread; the handler
                        // takes the same class lock and requires instance to be non-null before
                        // forwarding the new value.
                        subscriber.subscribe(DataCollectionDefaultChange.class, Runnable::run,
                                (event) -> {
                                    boolean isEnabled = event.getPayload().enabled;
                                    synchronized (AnalyticsConnectorImpl.class) {
                                        ((AnalyticsConnectorImpl) Preconditions.checkNotNull(instance)).bridge.setDataCollectionEnabled(isEnabled);
                                    }
                                });
                        // Only set for the default app; otherwise the bundle stays empty.
                        bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.isDataCollectionDefaultEnabled());
                    }
                    // The bridge comes from AnalyticsBridge.create with null ids, so the client is
                    // configured only by the Bundle built above.
                    instance = new AnalyticsConnectorImpl(AnalyticsBridge.create(context, null, null,
                            null, bundle));
                }
            }
        }
        return instance;
    }

    /**
     * An empty origin yields false without a map lookup; otherwise the origin needs both a key and
     * a non-null value.
     */
    private boolean hasListener(String origin) {
        return !origin.isEmpty() && this.listeners.containsKey(origin) && this.listeners.get(origin) != null;
    }

    /**
     * Returns null in three cases: an invalid origin, an origin that already has a listener, or an
     * origin other than "fiam" or "clx". For example, registering "fiam" twice stores an
     * integration and returns a handle the first time, then returns null the second time.
     */
    @Override
    public AnalyticsConnector.ConnectorHandle registerListener(
            String name, AnalyticsConnector.ConnectorListener listener) {
        Preconditions.checkNotNull(listener);
        if (!EventChecks.isValidOrigin(name)) {
            return null;
        } else if (this.hasListener(name)) {
            return null;
        } else {
            AnalyticsBridge analyticsBridge = this.bridge;
            Object listenerIntegration = null;
            if ("fiam".equals(name)) {
                listenerIntegration = new FiamListenerIntegration(analyticsBridge, listener);
            } else if ("clx".equals(name)) {
                listenerIntegration = new ClxListenerIntegration(analyticsBridge, listener);
            }

            if (listenerIntegration != null) {
                this.listeners.put(name, listenerIntegration);
                // A non-null handle is returned only after the integration has been stored; the
                // handle itself carries no state.
                return new AnalyticsConnector.ConnectorHandle() {
                };
            } else {
                return null;
            }
        }
    }

    /**
     * A null Bundle becomes an empty one, so EventChecks and the bridge always receive parameters.
     */
    @Override
    public void logEvent(String eventOrigin, String name, Bundle params) {
        if (params == null) {
            params = new Bundle();
        }

        // An event that fails any of the three checks is dropped with no exception or log.
        if (!EventChecks.isValidOrigin(eventOrigin)) {
        } else if (!EventChecks.isValidEvent(name, params)) {
        } else if (EventChecks.isAllowedForOrigin(eventOrigin, name, params)) {
            // Only "_ae" events from "clx" get "_r" set to 1; this writes into the caller's Bundle
            // when the caller supplied one.
            if ("clx".equals(eventOrigin) && "_ae".equals(name)) {
                params.putLong("_r", 1L);
            }

            this.bridge.logEvent(eventOrigin, name, params);
        }
    }
}
