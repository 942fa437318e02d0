// Stand-in for the crash reporter's analytics event receiver type (firebase-crashlytics is not served).
package y4;

import android.os.Bundle;

public interface b_2 {
    void O0(String name, Bundle params);
}
