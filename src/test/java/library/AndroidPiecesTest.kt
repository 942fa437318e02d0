/*
 * Runs two library pieces that need Android classes under Robolectric: a saved-state restarter
 * driven by a hand-built lifecycle owner, and a main-looper handler factory. The restarter test
 * follows the order the registry enforces. It restores while the lifecycle is still INITIALIZED,
 * reads and registers once CREATED, then saves. Restoring again after STARTED must fail. The
 * handler test posts work, drains the main looper and reads the handler's async flag by
 * reflection.
 */
package library

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.savedstate.SavedStateRegistry
import handler.compat.MainHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import savedstate.SavedStateOwner
import savedstate.SavedStateRestarter

/** Library pieces that run on Android classes. */
@RunWith(RobolectricTestRunner::class)
class AndroidPiecesTest {
    /**
     * The restarter is created in the constructor while the registry is still INITIALIZED, and the
     * test moves the registry's state by hand to reach each case.
     */
    private class Owner : SavedStateOwner {
        val registry = LifecycleRegistry(this)
        val restarter: SavedStateRestarter = SavedStateRestarter.create(this)
        override val lifecycle: Lifecycle get() = registry
        override val savedStateRegistry: SavedStateRegistry get() = restarter.savedStateRegistry
    }

    @Test
    fun savedStateRestarter() {
        val late = Owner()
        late.registry.currentState = Lifecycle.State.CREATED
        // An owner already moved to CREATED refuses attach with IllegalStateException.
        assertTrue(runCatching { late.restarter.attach() }.exceptionOrNull() is IllegalStateException)

        val owner = Owner()
        val saved = Bundle().apply {
            // Restored state nests each provider's bundle under this one outer key, so the entry
            // player holds song 7.
            putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", Bundle().apply { putBundle("player", Bundle().apply { putInt("song", 7) }) })
        }
        owner.restarter.performRestore(saved)
        owner.registry.currentState = Lifecycle.State.CREATED
        assertEquals(7, owner.savedStateRegistry.consumeRestoredStateForKey("player")!!.getInt("song"))
        owner.savedStateRegistry.registerSavedStateProvider("volume") { Bundle().apply { putInt("level", 90) } }
        val out = Bundle()
        // performSave writes every registered provider back under the same outer key, which is why
        // volume level 90 is found there.
        owner.restarter.performSave(out)
        assertEquals(90, out.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key")!!.getBundle("volume")!!.getInt("level"))
        owner.registry.currentState = Lifecycle.State.STARTED
        // A second restore after the lifecycle reached STARTED is refused.
        assertTrue(runCatching { owner.restarter.performRestore(saved) }.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun mainHandlerAsyncAndPlain() {
        // Reads the handler's private mAsynchronous field by reflection to see whether
        // createHandler passed its boolean through.
        val async = Handler::class.java.getDeclaredField("mAsynchronous").apply { isAccessible = true }
        var ran = false
        val handler = MainHandler.createHandler(Looper.getMainLooper(), true)
        handler.post { ran = true }
        // Drains the main looper so the posted runnable has run before ran is checked.
        ShadowLooper.idleMainLooper()
        assertTrue(ran)
        assertTrue(async.getBoolean(handler))
        assertFalse(async.getBoolean(MainHandler.createHandler(Looper.getMainLooper(), false)))
    }
}
