// Stand-in for the crash reporter's breadcrumb event receiver (firebase-crashlytics is not served):
// each analytics event it receives becomes a "$A$:" JSON breadcrumb for the registered handlers.
package y4;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import z4.a_2;

public class d_2 implements b_2, z4.b_2 {
    private final List<a_2> handlers = new CopyOnWriteArrayList<>();

    @Override
    public void a(a_2 handler) {
        handlers.add(handler);
    }

    @Override
    public void O0(String name, Bundle params) {
        try {
            JSONObject parameters = new JSONObject();
            for (String key : params.keySet()) {
                parameters.put(key, params.get(key));
            }
            String breadcrumb = "$A$:" + new JSONObject().put("name", name).put("parameters", parameters);
            for (a_2 handler : handlers) {
                handler.a(breadcrumb);
            }
        } catch (JSONException e) {
            app.crashnative.CrashLogger.getInstance().warning("Unable to serialize analytics event " + name);
        }
    }
}
