/*
 * Wraps another preferences DataStore, passing reads straight through and freezing each result of
 * an update transform before the delegate stores it; the suppression at the top lets this file
 * call freeze.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package datastore.prefs

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

internal class PreferenceDataStore(private val delegate: DataStore<Preferences>) : DataStore<Preferences> {

    override suspend fun updateData(transform: suspend (t: Preferences) -> Preferences): Preferences {
        return delegate.updateData { prefs ->
            transform(prefs).also {
                (it as MutablePreferences).freeze()
            }
        }
    }

    override val data: Flow<Preferences>
        get() = delegate.data
}
