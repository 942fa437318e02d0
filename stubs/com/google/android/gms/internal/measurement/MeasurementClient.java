// Stand-in for the measurement SDK object that analytics.bridge.AnalyticsBridge wraps
// (play-services-measurement is not served). It keeps everything in memory: logged events go to
// the registered listeners while data collection is on, and user properties, conditional user
// properties, consent and the current screen are stored and read back.
package com.google.android.gms.internal.measurement;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import analytics.bridge.AnalyticsBridge;
import listeners.EventCallback;

public class MeasurementClient {
    private static final int MAX_USER_PROPERTIES = 25;

    private final String appId;
    private final String appInstanceId;
    private volatile boolean dataCollectionEnabled;
    private final List<EventCallback> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Object> userProperties = new LinkedHashMap<>();
    private final List<Bundle> conditionalUserProperties = new ArrayList<>();
    private final Bundle consent = new Bundle();
    private String screenName;
    private String screenClass;
    private int screenId;

    private MeasurementClient(String appInstanceId, String appId, Bundle config) {
        this.appInstanceId = appInstanceId != null ? appInstanceId : UUID.randomUUID().toString();
        this.appId = appId;
        this.dataCollectionEnabled = config == null || config.getBoolean("dataCollectionDefaultEnabled", true);
    }

    /** Creates the measurement object for this app. */
    public static MeasurementClient create(Context context, String appInstanceId, String appId, String origin, Bundle config) {
        return new MeasurementClient(appInstanceId, appId, config);
    }

    public AnalyticsBridge getBridge() {
        return new AnalyticsBridge(this);
    }

    /** Removes the conditional user property of this name. */
    public synchronized void clearConditionalUserProperty(String name) {
        conditionalUserProperties.removeIf(p -> name.equals(p.getString("name")));
    }

    /** Logs an event: every listener is told while data collection is on. */
    public void logEvent(String origin, String name, Bundle params) {
        if (!dataCollectionEnabled) {
            return;
        }
        long timestamp = getTimestampMillis();
        for (EventCallback listener : listeners) {
            listener.onEvent(origin, name, params, timestamp);
        }
    }

    /** Ends the screen session of this origin. */
    public synchronized void stopSession(String origin) {
        screenName = null;
        screenClass = null;
    }

    public long getTimestampMillis() {
        return System.currentTimeMillis();
    }

    public String getAppInstanceId() {
        return appInstanceId;
    }

    public synchronized String getCurrentScreenName() {
        return screenName;
    }

    public synchronized List<Bundle> getConditionalUserProperties(String origin, String namePrefix) {
        List<Bundle> result = new ArrayList<>();
        for (Bundle property : conditionalUserProperties) {
            String name = property.getString("name", "");
            if (origin.equals(property.getString("origin")) && (namePrefix == null || name.startsWith(namePrefix))) {
                result.add(new Bundle(property));
            }
        }
        return result;
    }

    public String getGmpAppId() {
        return appId;
    }

    public synchronized String getCurrentScreenClass() {
        return screenClass;
    }

    public synchronized String getCurrentScreenId() {
        return screenName == null ? null : String.valueOf(screenId);
    }

    public int getMaxUserProperties(String origin) {
        return MAX_USER_PROPERTIES;
    }

    public synchronized Map<String, Object> getUserProperties(String origin, String namePrefix, boolean includeInternal) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : userProperties.entrySet()) {
            String name = entry.getKey();
            if ((namePrefix == null || name.startsWith(namePrefix)) && (includeInternal || !name.startsWith("_"))) {
                result.put(name, entry.getValue());
            }
        }
        return result;
    }

    /** Stores a conditional user property, replacing one of the same name. */
    public synchronized void setConditionalUserProperty(String origin, String name, Bundle params) {
        clearConditionalUserProperty(name);
        Bundle property = new Bundle(params);
        property.putString("origin", origin);
        property.putString("name", name);
        conditionalUserProperties.add(property);
    }

    /** Logs the event that the bundle describes ("origin", "name", "params"). */
    public Bundle dispatchEvent(Bundle event, boolean withResult) {
        long timestamp = getTimestampMillis();
        logEvent(event.getString("origin"), event.getString("name"), event.getBundle("params"));
        if (!withResult) {
            return null;
        }
        Bundle result = new Bundle();
        result.putLong("timestamp", timestamp);
        return result;
    }

    public void registerEventListener(EventCallback listener) {
        listeners.add(listener);
    }

    /** Consent defaults apply only where no consent was given yet. */
    public synchronized void setConsentDefaults(Bundle defaults) {
        for (String key : defaults.keySet()) {
            if (!consent.containsKey(key)) {
                consent.putString(key, defaults.getString(key));
            }
        }
    }

    public synchronized void setConsentState(Bundle state) {
        consent.putAll(state);
    }

    public synchronized void setCurrentScreen(Activity activity, String name, String classOverride) {
        screenName = name;
        screenClass = classOverride != null ? classOverride : activity.getClass().getSimpleName();
        screenId++;
    }

    public synchronized void setUserProperty(String origin, String name, Object value, boolean internal) {
        if (value == null) {
            userProperties.remove(name);
        } else if (userProperties.containsKey(name) || userProperties.size() < MAX_USER_PROPERTIES) {
            userProperties.put(name, value);
        }
    }

    public void setDataCollectionEnabled(boolean enabled) {
        dataCollectionEnabled = enabled;
    }
}
