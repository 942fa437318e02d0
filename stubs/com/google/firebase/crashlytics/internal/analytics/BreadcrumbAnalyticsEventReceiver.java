// Stand-in for the crash reporter's breadcrumb event receiver (firebase-crashlytics is not served):
// each analytics event it receives becomes a "$A$:" JSON breadcrumb for the registered handlers.
package com.google.firebase.crashlytics.internal.analytics;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbHandler;
import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbSource;

/**
 * This stub keeps every registered handler and tells each one of every breadcrumb, unlike
 * Crashlytics, whose receiver keeps only the last handler registered.
 */
public class BreadcrumbAnalyticsEventReceiver implements AnalyticsEventReceiver, BreadcrumbSource {
    private final List<BreadcrumbHandler> handlers = new CopyOnWriteArrayList<>();

    @Override
    public void registerBreadcrumbHandler(BreadcrumbHandler handler) {
        handlers.add(handler);
    }

    @Override
    public void onEvent(String name, Bundle params) {
        try {
            JSONObject parameters = new JSONObject();
            for (String key : params.keySet()) {
                parameters.put(key, params.get(key));
            }
            String breadcrumb = "$A$:" + new JSONObject().put("name", name).put("parameters", parameters);
            for (BreadcrumbHandler handler : handlers) {
                handler.handleBreadcrumb(breadcrumb);
            }
        } catch (JSONException e) {
            app.crashnative.CrashLogger.getInstance().warning("Unable to serialize analytics event " + name);
        }
    }
}
