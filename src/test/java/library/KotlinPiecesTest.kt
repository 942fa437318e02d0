package library

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.intPreferencesKey
import app.auth.AuthProvider
import coroutines.context.AbstractElement
import coroutines.context.CoroutineKey
import coroutines.context.CoroutineStartKt
import coroutines.context.EmptyCoroutineContext
import datastore.prefs.PreferenceDataStore
import datastore.prefs.edit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tasks.TaskProvider
import throwables.SuppressedExceptions
import java.nio.file.Files
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext as KotlinEmptyContext

/** Library pieces in Kotlin and Java: each one's public calls. */
@RunWith(RobolectricTestRunner::class)
class KotlinPiecesTest {
    private object BaseKey : CoroutineContext.Key<CoroutineContext.Element>
    private class Named(val name: String) : AbstractElement(BaseKey)
    private object OtherKey : CoroutineContext.Key<Other>
    private class Other : AbstractElement(OtherKey)

    @Test
    fun coroutineContextPieces() {
        val empty = EmptyCoroutineContext.INSTANCE
        val named = Named("a")
        assertSame(named, empty.plus(named))
        assertEquals("start", empty.fold("start") { _, _ -> "changed" })
        assertSame(empty, empty.minusKey(BaseKey))
        assertNull(empty.get(BaseKey))
        val combined = named.plus(Other())
        assertSame(named, combined[BaseKey])
        assertTrue(combined[OtherKey] is Other)
        assertSame(named, combined.minusKey(OtherKey))

        val middle = object : CoroutineKey<CoroutineContext.Element, Named>(BaseKey, { it as? Named }) {}
        val leaf = object : CoroutineKey<Named, Named>(middle, { (it as? Named)?.takeIf { n -> n.name == "a" } }) {}
        assertTrue(leaf.isSubKeyOf(BaseKey))
        assertFalse(leaf.isSubKeyOf(middle))
        assertTrue(leaf.isSubKeyOf(leaf))
        assertSame(named, leaf.tryCast(named))
        assertNull(leaf.tryCast(Named("b")))

        var result: Result<Int>? = null
        val block: suspend String.() -> Int = { length * 2 }
        @Suppress("UNCHECKED_CAST")
        CoroutineStartKt.startCoroutine(block as (String, Continuation<Int>) -> Any?, "abc", object : Continuation<Int> {
            override val context = KotlinEmptyContext
            override fun resumeWith(r: Result<Int>) { result = r }
        })
        assertEquals(6, result!!.getOrThrow())
    }

    @Test
    fun preferencesEditAndFrozenResults() = runBlocking {
        val folder = Files.createTempDirectory("prefs").toFile()
        val store = PreferenceDataStoreFactory.create(produceFile = { folder.resolve("settings.preferences_pb") })
        val count = intPreferencesKey("count")
        val edited = store.edit { it[count] = 3 }
        assertEquals(3, edited[count])
        assertEquals(3, store.data.first()[count])
        val frozen = PreferenceDataStore(store).updateData { it.toMutablePreferences().apply { set(count, 4) } }
        assertEquals(4, frozen[count])
        val refused = runCatching { (frozen as MutablePreferences)[count] = 5 }.exceptionOrNull()
        assertTrue(refused is IllegalStateException)
    }

    @Test
    fun suppressedExceptionsAndRandom() {
        val cause = IllegalStateException("cause")
        val extra = RuntimeException("extra")
        SuppressedExceptions().addSuppressed(cause, extra)
        assertSame(extra, cause.suppressed.single())
        val random = SuppressedExceptions().createDefaultStrategy()
        assertTrue((1..50).map { random.nextInt(10) }.all { it in 0..9 })
    }

    @Test
    fun credentialsTasksAndBinderMapper() = runBlocking {
        val credentials = AuthProvider.Credentials.create("k")
        assertEquals("k", credentials.key)
        assertNull(credentials.value)
        val tasks = TaskProvider { CompletableDeferred("done") }
        assertEquals("done", tasks.task.await())
        val mapper = zenmevel.musicalarm.DataBinderMapperImpl().collectDependencies().single()
        assertTrue(mapper is androidx.databinding.library.baseAdapters.DataBinderMapperImpl)
    }
}
