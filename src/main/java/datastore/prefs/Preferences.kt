/*
 * Offers edit, which copies the current preferences into a mutable set, runs the caller's changes
 * on it and stores the outcome through updateData.
 */
package datastore.prefs

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

suspend fun DataStore<Preferences>.edit(transform: suspend (MutablePreferences) -> Unit): Preferences {
    return updateData { prefs ->
        prefs.toMutablePreferences().also { transform(it) }
    }
}
