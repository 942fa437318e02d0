// Stand-in for the crash reporter's event logger that logs through the analytics connector with the
// crash reporter's origin "clx" (firebase-crashlytics is not served).
package y4;

import android.os.Bundle;

import analytics.connector.AnalyticsConnector;

public class e_2 implements a_2 {
    private final AnalyticsConnector connector;

    public e_2(AnalyticsConnector connector) {
        this.connector = connector;
    }

    @Override
    public void a(String name, Bundle params) {
        connector.logEvent("clx", name, params);
    }
}
