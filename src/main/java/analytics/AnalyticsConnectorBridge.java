package analytics;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import analytics.connector.AnalyticsConnector;
import app.crashnative.CrashLogger;
import com.google.firebase.crashlytics.internal.analytics.AnalyticsEventLogger;
import com.google.firebase.crashlytics.internal.analytics.BlockingAnalyticsEventLogger;
import com.google.firebase.crashlytics.internal.analytics.BreadcrumbAnalyticsEventReceiver;
import com.google.firebase.crashlytics.internal.analytics.CrashlyticsOriginAnalyticsEventLogger;
import com.google.firebase.crashlytics.internal.analytics.UnavailableAnalyticsEventLogger;
import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbHandler;
import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbSource;
import com.google.firebase.crashlytics.internal.breadcrumbs.DisabledBreadcrumbSource;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

/**
 * Routes event forwarding and breadcrumb handler registration to an analytics connector that may
 * arrive later from connectorProvider. Until then, the breadcrumbSource and eventLogger passed to
 * the constructor handle both.
 */
public class AnalyticsConnectorBridge {

    private final Deferred<AnalyticsConnector> connectorProvider;

    private final List<BreadcrumbHandler> pendingHandlers;

    private volatile BreadcrumbSource breadcrumbSource;

    /**
     * Both fields are volatile because onConnectorAvailable swaps them under the lock, while
     * forwardEvent reads eventLogger without locking.
     */
    private volatile AnalyticsEventLogger eventLogger;


    public AnalyticsConnectorBridge(Deferred<AnalyticsConnector> connectorProvider) {
        this(connectorProvider, new DisabledBreadcrumbSource(), new UnavailableAnalyticsEventLogger());
    }

    public AnalyticsConnectorBridge(Deferred<AnalyticsConnector> connectorProvider, BreadcrumbSource breadcrumbSource, AnalyticsEventLogger eventLogger) {
        this.connectorProvider = connectorProvider;
        this.breadcrumbSource = breadcrumbSource;
        this.pendingHandlers = new ArrayList<>();
        this.eventLogger = eventLogger;
        subscribeToConnector();
    }

    private void subscribeToConnector() {
        this.connectorProvider.whenAvailable(provider -> onConnectorAvailable(provider));
    }


    private void forwardEvent(String eventType, Bundle eventProps) {
        this.eventLogger.logEvent(eventType, eventProps);
    }

    private void addHandler(BreadcrumbHandler handler) {
        synchronized (this) {
            // Handlers added before the connector is available are replayed once it arrives
            if (this.breadcrumbSource instanceof DisabledBreadcrumbSource) {
                this.pendingHandlers.add(handler);
            }
            // The handler also goes to the current source at once. The pending list only feeds
            // the receiver built later.
            this.breadcrumbSource.registerBreadcrumbHandler(handler);
        }
    }

    private void onConnectorAvailable(Provider<AnalyticsConnector> provider) {
        CrashLogger.getInstance().debug("AnalyticsConnector now available.");
        AnalyticsConnector analyticsConnector = provider.get();
        CrashlyticsOriginAnalyticsEventLogger originEventLogger = new CrashlyticsOriginAnalyticsEventLogger(analyticsConnector);
        AnalyticsListener connectorListener = new AnalyticsListener();
        // When both registrations return null, breadcrumbSource and eventLogger keep their initial
        // objects for good.
        if (registerCrashlyticsListener(analyticsConnector, connectorListener) != null) {
            CrashLogger.getInstance().debug("Registered Firebase Analytics listener.");
            BreadcrumbAnalyticsEventReceiver breadcrumbReceiver = new BreadcrumbAnalyticsEventReceiver();
            BlockingAnalyticsEventLogger blockingEventLogger = new BlockingAnalyticsEventLogger(originEventLogger, 500, TimeUnit.MILLISECONDS);
            // This uses the same lock as addHandler, so a concurrent handler either lands in
            // pendingHandlers before the copy or reaches breadcrumbReceiver after the swap.
            synchronized (this) {
                for (BreadcrumbHandler handler : this.pendingHandlers) {
                    breadcrumbReceiver.registerBreadcrumbHandler(handler);
                }
                connectorListener.setDefaultListener(breadcrumbReceiver);
                connectorListener.setClxListener(blockingEventLogger);
                this.breadcrumbSource = breadcrumbReceiver;
                this.eventLogger = blockingEventLogger;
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

    public AnalyticsEventLogger getEventLogger() {
        // The lambda reads eventLogger on each call, so callers holding it see the later swap.
        return (s, bundle) -> AnalyticsConnectorBridge.this.forwardEvent(s, bundle);
    }

    public BreadcrumbSource getBreadcrumbSource() {
        // The lambda calls addHandler each time, so it follows the current source too.
        return handler -> AnalyticsConnectorBridge.this.addHandler(handler);
    }
}
