package analytics.bridge;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.y2_2;

import java.util.List;
import java.util.Map;

import listeners.EventCallback;

/**
 * Thin wrapper. Every method forwards to the held measurement object, with no checks or state of
 * its own.
 */
public class AnalyticsBridge {
    private final y2_2 measurement;

    public AnalyticsBridge(y2_2 measurement) {
        this.measurement = measurement;
    }

    /**
     * Null arguments are passed straight through; the connector passes null for both ids and the
     * origin.
     */
    public static AnalyticsBridge create(Context context, String appInstanceId,
                                         String appId, String eventOrigin, Bundle analyticsConfig) {
        y2_2 measurement =
                y2_2.u(context, appInstanceId, appId, eventOrigin, analyticsConfig);
        // The bridge returned comes from r() on the new measurement object, not from this class's
        // constructor.
        return measurement.r();
    }

    public void removeUserProperty(String userPropertyName) {
        measurement.G(userPropertyName);
    }

    public void logEvent(
            String origin, String eventName, Bundle analyticsConfig) {
        measurement.H(origin, eventName, analyticsConfig);
    }

    public void stopSession(String origin) {
        measurement.I(origin);
    }

    public long getTimestampMillis() {
        return measurement.p();
    }

    public String getAppInstanceId() {
        return measurement.w();
    }

    public String getCurrentScreenName() {
        return measurement.x();
    }

    public List<Bundle> getConditionalUserProperties(String origin, String propertyNamePrefix) {
        return measurement.B(origin, propertyNamePrefix);
    }

    public String getGmpAppId() {
        return measurement.y();
    }

    public String getCurrentScreenClass() {
        return measurement.z();
    }

    public String getCurrentScreenId() {
        return measurement.A();
    }

    public int getMaxUserProperties(String origin) {
        return measurement.o(origin);
    }

    public Map<String, Object> getUserProperties(
            String origin, String propertyNamePrefix, boolean includeInternal) {
        return measurement.C(origin, propertyNamePrefix, includeInternal);
    }

    public void setConditionalUserProperty(String origin, String eventName, Bundle params) {
        measurement.J(origin, eventName, params);
    }

    /**
     * Differs from dispatchEventWithResult only in the false flag, and nothing is returned.
     */
    public void dispatchEvent(Bundle analyticsConfig) {
        measurement.q(analyticsConfig, false);
    }

    /**
     * Passes true where dispatchEvent passes false, and returns whatever comes back.
     */
    public Bundle dispatchEventWithResult(Bundle analyticsConfig) {
        return measurement.q(analyticsConfig, true);
    }

    public void registerEventListener(analytics.bridge.AnalyticsBridge.MeasurementListener listener) {
        measurement.b(listener);
    }

    public void setConsentDefaults(Bundle analyticsConfig) {
        measurement.c(analyticsConfig);
    }

    public void setConsentState(Bundle analyticsConfig) {
        measurement.d(analyticsConfig);
    }

    public void setCurrentScreen(
            Activity activity, String screenName,
            String screenClassOverride) {
        measurement.e(activity, screenName, screenClassOverride);
    }

    public void setUserProperty(String origin, String name, Object value) {
        // Always passes true as the fourth argument; callers cannot choose otherwise.
        measurement.g(origin, name, value, true);
    }

    /**
     * final, so subclasses cannot change how the data collection flag is forwarded.
     */
    public final void setDataCollectionEnabled(boolean isDataCollectionDefaultEnabled) {
        measurement.f(isDataCollectionDefaultEnabled);
    }

    /**
     * Marker type so listeners can be registered through this bridge.
     */
    public interface MeasurementListener extends EventCallback {
    }
}
