package eu.evlerex.jalranex.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import eu.evlerex.jalranex.authCookieUpdated
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Keeps the server's auth cookie in the preferences DataStore. Each change is logged through
 * authCookieUpdated; a cleared cookie is logged as empty.
 */
class AuthDataStore(private val dataStore: DataStore<Preferences>) {

    /** The stored cookie, or null when none is stored. */
    val authCookie: Flow<String?> = dataStore.data.map { preferences -> preferences[authCookieKey] }

    suspend fun saveAuthCookie(cookie: String) {
        dataStore.edit { preferences -> preferences[authCookieKey] = cookie }
        authCookieUpdated(cookie)
    }

    suspend fun clearAuthCookie() {
        dataStore.edit { preferences -> preferences.remove(authCookieKey) }
        authCookieUpdated("")
    }

    private companion object {
        val authCookieKey = stringPreferencesKey("auth_cookie")
    }
}
