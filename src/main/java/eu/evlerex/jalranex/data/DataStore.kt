/*
 * Lazily builds one shared preferences DataStore on first request and returns that same instance
 * afterward.
 */
package eu.evlerex.jalranex.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

const val dataStoreFileName = "app_preferences.preferences_pb"

private lateinit var _dataStore: DataStore<Preferences>
private val lock = Any()

fun getDataStore(): DataStore<Preferences> = synchronized(lock) {
    // Checking inside the lock stops concurrent first calls from creating two stores.
    if (!::_dataStore.isInitialized) {
        _dataStore = createDataStore()
    }
    _dataStore
}
