// Stand-in for the analytics connector's internal checks of origins, event names and parameters
// (firebase-analytics is not served).
package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

public final class EventChecks {
    private static final List<String> RESERVED_PREFIXES = Arrays.asList("firebase_", "google_", "ga_");
    /** Origins of SDK parts that may log internal ("_") events. */
    private static final List<String> SDK_ORIGINS = Arrays.asList("clx", "fcm", "fiam");

    private EventChecks() {
    }

    /** An origin is a non-empty name other than the app's own ("app") and the SDK's ("auto"). */
    public static boolean isValidOrigin(String origin) {
        return origin != null && origin.matches("[a-z]+") && !origin.equals("app") && !origin.equals("auto");
    }

    /** A valid event name and parameter names: letters, digits and "_", at most 40, no reserved prefix. */
    public static boolean isValidEvent(String name, Bundle params) {
        if (!isValidName(name)) {
            return false;
        }
        for (String key : params.keySet()) {
            if (!isValidName(key)) {
                return false;
            }
        }
        return true;
    }

    /** Internal events, whose names start with "_", come only from SDK origins. */
    public static boolean isAllowedForOrigin(String origin, String name, Bundle params) {
        return !name.startsWith("_") || SDK_ORIGINS.contains(origin);
    }

    private static boolean isValidName(String name) {
        if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]{0,39}")) {
            return false;
        }
        for (String prefix : RESERVED_PREFIXES) {
            if (name.startsWith(prefix)) {
                return false;
            }
        }
        return true;
    }
}
