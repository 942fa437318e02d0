/*
 * Exercises the library's own coroutine context classes, its preferences store wrapper, a
 * suppressed-exception helper and the data binding mapper, each through its public calls. The
 * context test checks that the empty context is the identity for plus, fold, minusKey and get. It
 * also checks that a combined context finds each element by its key, and that a chain of
 * polymorphic keys matches its base and itself but not the key in between. The store test writes a
 * real file in a temporary folder, then uses a plain delegate to show that the wrapper hands back
 * frozen results.
 */
package library

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import coroutines.context.AbstractElement
import coroutines.context.CoroutineKey
import coroutines.context.CoroutineStartKt
import coroutines.context.EmptyCoroutineContext
import datastore.prefs.PreferenceDataStore
import datastore.prefs.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import throwables.SuppressedExceptions
import java.nio.file.Files
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext as KotlinEmptyContext

/** Library pieces in Kotlin and Java: each one's public calls. */
@RunWith(RobolectricTestRunner::class)
class KotlinPiecesTest {
    /**
     * Each element is filed under the key given to AbstractElement, so Named is found by BaseKey
     * and Other by OtherKey.
     */
    private object BaseKey : CoroutineContext.Key<CoroutineContext.Element>
    private class Named(val name: String) : AbstractElement(BaseKey)
    private object OtherKey : CoroutineContext.Key<Other>
    private class Other : AbstractElement(OtherKey)

    @Test
    fun coroutineContextPieces() {
        val empty = EmptyCoroutineContext.INSTANCE
        val named = Named("a")
        assertSame(named, empty.plus(named))
        /**
         * Folding the empty context never calls the operation, so the initial value comes back
         * unchanged.
         */
        assertEquals("start", empty.fold("start") { _, _ -> "changed" })
        assertSame(empty, empty.minusKey(BaseKey))
        assertNull(empty.get(BaseKey))
        val combined = named.plus(Other())
        assertSame(named, combined[BaseKey])
        assertTrue(combined[OtherKey] is Other)
        /**
         * Removing OtherKey from the two-element context leaves the remaining element itself, not
         * a wrapper holding it.
         */
        assertSame(named, combined.minusKey(OtherKey))

        /**
         * middle accepts any element under BaseKey that is a Named; leaf narrows further to Named
         * elements whose name is a.
         */
        val middle = object : CoroutineKey<CoroutineContext.Element, Named>(BaseKey, { it as? Named }) {}
        val leaf = object : CoroutineKey<Named, Named>(middle, { (it as? Named)?.takeIf { n -> n.name == "a" } }) {}
        assertTrue(leaf.isSubKeyOf(BaseKey))
        /**
         * The asserts fix the rule: isSubKeyOf is true for the base key and for the key itself,
         * but false for the intermediate middle key.
         */
        assertFalse(leaf.isSubKeyOf(middle))
        assertTrue(leaf.isSubKeyOf(leaf))
        assertSame(named, leaf.tryCast(named))
        /**
         * tryCast gives null when the element fails the leaf's check, here a Named called b.
         */
        assertNull(leaf.tryCast(Named("b")))

        var result: Result<Int>? = null
        val block: suspend String.() -> Int = { length * 2 }
        /**
         * The suspend receiver lambda is cast to the two-argument form that startCoroutine takes.
         * It never suspends, so result is set before the assert: abc has length 3, and 3 times 2
         * is 6.
         */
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
        // A fresh temporary folder means each run starts with no stored preferences.
        val store = PreferenceDataStoreFactory.create(produceFile = { folder.resolve("settings.preferences_pb") })
        val count = intPreferencesKey("count")
        val edited = store.edit { it[count] = 3 }
        assertEquals(3, edited[count])
        assertEquals(3, store.data.first()[count])
        // a delegate that does not freeze on its own, as the library's store does
        val plain = object : DataStore<Preferences> {
            var value: Preferences = emptyPreferences()
            override val data get() = flowOf(value)
            // updateData returns whatever the transform produced, still mutable, and keeps it as
            // the new value.
            override suspend fun updateData(transform: suspend (t: Preferences) -> Preferences) = transform(value).also { value = it }
        }
        // The wrapper's result must come back frozen even though the delegate returned a mutable
        // copy.
        val frozen = PreferenceDataStore(plain).updateData { it.toMutablePreferences().apply { set(count, 4) } }
        assertEquals(4, frozen[count])
        // Writing through a cast to MutablePreferences is refused with IllegalStateException,
        // which shows the result was frozen.
        val refused = runCatching { (frozen as MutablePreferences)[count] = 5 }.exceptionOrNull()
        assertTrue(refused is IllegalStateException)
    }

    @Test
    fun suppressedExceptionsAttachToTheCause() {
        val cause = IllegalStateException("cause")
        val extra = RuntimeException("extra")
        // addSuppressed(cause, extra) records extra on cause, so it is the only suppressed
        // exception found there.
        SuppressedExceptions().addSuppressed(cause, extra)
        assertSame(extra, cause.suppressed.single())
    }

    @Test
    fun binderMapperDelegatesToBaseAdapters() {
        // The app's mapper lists exactly one dependency, the base adapters mapper.
        val mapper = zenmevel.musicalarm.DataBinderMapperImpl().collectDependencies().single()
        assertTrue(mapper is androidx.databinding.library.baseAdapters.DataBinderMapperImpl)
    }
}
