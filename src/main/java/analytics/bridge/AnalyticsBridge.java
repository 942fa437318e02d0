/*
 * Wraps one MeasurementClient and forwards each call to it unchanged, except for the fixed flags
 * noted below. It holds no state besides that client. An instance comes either from the
 * constructor, given an existing client, or from create(), which builds a fresh client from a
 * context and a config Bundle. The calls cover event logging and dispatch, user and conditional
 * user properties, screen tracking, consent, listener registration and the data-collection switch.
 * AnalyticsConnectorImpl reaches the client only through this bridge.
 */
package analytics.bridge;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.MeasurementClient;

import java.util.List;
import java.util.Map;

import listeners.EventCallback;

public class AnalyticsBridge {
    /**
     * The only delegate, fixed at construction, so every call on one bridge reaches the same
     * client.
     */
    private final MeasurementClient measurement;

    public AnalyticsBridge(MeasurementClient measurement) {
        this.measurement = measurement;
    }

    /**
     * The three strings and the Bundle go to MeasurementClient.create as given;
     * AnalyticsConnectorImpl passes null for all three strings and a Bundle that may be empty.
     */
    public static AnalyticsBridge create(Context context, String appInstanceId,
                                         String appId, String eventOrigin, Bundle analyticsConfig) {
        // The bridge returned comes from getBridge() on the new measurement object, not from this
        // class's constructor.
        return MeasurementClient.create(context, appInstanceId, appId, eventOrigin, analyticsConfig).getBridge();
    }

    /**
     * Clears the conditional property by name alone; no origin is passed to the client.
     */
    public void removeUserProperty(String userPropertyName) {
        measurement.clearConditionalUserProperty(userPropertyName);
    }

    public void logEvent(
            String origin, String eventName, Bundle analyticsConfig) {
        measurement.logEvent(origin, eventName, analyticsConfig);
    }

    public void stopSession(String origin) {
        measurement.stopSession(origin);
    }

    public long getTimestampMillis() {
        return measurement.getTimestampMillis();
    }

    public String getAppInstanceId() {
        return measurement.getAppInstanceId();
    }

    public String getCurrentScreenName() {
        return measurement.getCurrentScreenName();
    }

    public List<Bundle> getConditionalUserProperties(String origin, String propertyNamePrefix) {
        return measurement.getConditionalUserProperties(origin, propertyNamePrefix);
    }

    public String getGmpAppId() {
        return measurement.getGmpAppId();
    }

    public String getCurrentScreenClass() {
        return measurement.getCurrentScreenClass();
    }

    public String getCurrentScreenId() {
        return measurement.getCurrentScreenId();
    }

    public int getMaxUserProperties(String origin) {
        return measurement.getMaxUserProperties(origin);
    }

    public Map<String, Object> getUserProperties(
            String origin, String propertyNamePrefix, boolean includeInternal) {
        return measurement.getUserProperties(origin, propertyNamePrefix, includeInternal);
    }

    public void setConditionalUserProperty(String origin, String eventName, Bundle params) {
        measurement.setConditionalUserProperty(origin, eventName, params);
    }

    /**
     * Passes false as the client's second argument and discards anything the client returns.
     */
    public void dispatchEvent(Bundle analyticsConfig) {
        measurement.dispatchEvent(analyticsConfig, false);
    }

    /**
     * Same client call as dispatchEvent but with true, and the resulting Bundle is handed back to
     * the caller.
     */
    public Bundle dispatchEventWithResult(Bundle analyticsConfig) {
        return measurement.dispatchEvent(analyticsConfig, true);
    }

    public void registerEventListener(analytics.bridge.AnalyticsBridge.MeasurementListener listener) {
        measurement.registerEventListener(listener);
    }

    public void setConsentDefaults(Bundle analyticsConfig) {
        measurement.setConsentDefaults(analyticsConfig);
    }

    public void setConsentState(Bundle analyticsConfig) {
        measurement.setConsentState(analyticsConfig);
    }

    public void setCurrentScreen(
            Activity activity, String screenName,
            String screenClassOverride) {
        measurement.setCurrentScreen(activity, screenName, screenClassOverride);
    }

    /**
     * The fourth argument to the client is always true, so callers of this bridge cannot choose
     * it.
     */
    public void setUserProperty(String origin, String name, Object value) {
        measurement.setUserProperty(origin, name, value, true);
    }

    /**
     * Final so subclasses cannot intercept it; AnalyticsConnectorImpl calls it from its
     * data-collection subscriber while holding the class lock.
     */
    public final void setDataCollectionEnabled(boolean isDataCollectionDefaultEnabled) {
        measurement.setDataCollectionEnabled(isDataCollectionDefaultEnabled);
    }

    /**
     * Adds no methods to EventCallback; it only gives registerEventListener a parameter type
     * declared in this package.
     */
    public interface MeasurementListener extends EventCallback {
    }
}
