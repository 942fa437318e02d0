/*
 * Receives each logged event's origin, name, parameters and time in milliseconds.
 */
package listeners;

import android.os.Bundle;

/**
 * Told of each event that the measurement SDK logs.
 */
public interface EventCallback {
    void onEvent(String origin, String name, Bundle params, long timestampMillis);
}
