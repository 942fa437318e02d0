/*
 * Builds Handlers on a given looper whose messages are asynchronous when async is requested,
 * choosing the way to create them by API level and falling back to an ordinary handler otherwise.
 * When the object is first loaded, it tries once to wrap such a handler for the main looper as a
 * coroutine dispatcher.
 */
package handler.compat

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.asCoroutineDispatcher

object MainHandler {
    @Volatile
    private var choreographer: Choreographer? = null

    @JvmStatic
    fun createHandler(looper: Looper, async: Boolean): Handler {
        return if (async && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From API 28 the static createAsync is looked up by reflection; unlike the branch
                // below, a failure here is not caught.
                Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper) as Handler
            } else {
                try {
                    // Below API 28 the three-argument constructor with async set to true is tried,
                    // and a plain handler is returned if it cannot be found.
                    Handler::class.java.getDeclaredConstructor(
                        Looper::class.java,
                        Handler.Callback::class.java,
                        Boolean::class.java
                    ).newInstance(looper, null, true)
                } catch (_: NoSuchMethodException) {
                    Handler(looper)
                }
            }
        } else Handler(looper)
    }

    init {
        // Wrap an async handler for the main looper once; any failure is ignored
        runCatching { createHandler(Looper.getMainLooper(), true).asCoroutineDispatcher() }.getOrNull()
    }
}
