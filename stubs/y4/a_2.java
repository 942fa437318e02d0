// Stand-in for the crash reporter's analytics event logger type (firebase-crashlytics is not served).
package y4;

import android.os.Bundle;

public interface a_2 {
    void a(String name, Bundle params);
}
