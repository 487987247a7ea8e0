/*
 * Builds the Android preferences DataStore, stored in a file named by dataStoreFileName under the
 * application's storage.
 */
package eu.evlerex.jalranex.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import eu.evlerex.jalranex.StartApplication

fun createDataStore(): DataStore<Preferences> = PreferenceDataStoreFactory.create(
    produceFile = {StartApplication.INSTANCE
        .preferencesDataStoreFile(dataStoreFileName)
    }
)
