/*
 * The host's part that Robolectric lacks (a stand-in for Android's own start of an app): a device starts the
 * manifest's content providers for each new application before its first activity; Robolectric 4.18.1 does not
 * (its issue #8461). AppHost does their work for the application Robolectric made: the androidx.startup
 * initializers that the manifest names (Kable, tuulbox) and Compose resources' context provider. It also starts
 * the stand-ins of what lies outside the device: the sharing server (SharingServer, fresh data each run),
 * Play services' location provider (LocationStandIn) and the bikes' Bluetooth locks (Locks).
 */
package eu.evlerex.jalranex.stubs

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.datastore.preferences.core.edit
import com.juul.kable.KableInitializer
import com.juul.tuulbox.coroutines.TuulboxCoroutinesInitializer
import eu.evlerex.jalranex.data.getDataStore
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric

/**
 * Outermost rule of every run of the app: starts the host's part before the activity rule launches MainActivity.
 */
class AppHost : TestRule {
    /** The sharing server of this run. */
    lateinit var server: SharingServer

    /** The device's position as Play services gives it to the app, in this run. */
    lateinit var location: LocationStandIn

    /** The bikes' locks in this run. */
    lateinit var locks: Locks

    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() {
            server = SharingServer.load().start()
            try {
                start()
                location = LocationStandIn(ApplicationProvider.getApplicationContext()).start()
                locks = Locks(server).start()
                base.evaluate()
            } finally {
                if (::location.isInitialized) location.stop()
                if (::locks.isInitialized) locks.stop()
                server.stop()
            }
        }
    }

    companion object {
        /** Runs the manifest's initializers and providers for the current application (new for each run). */
        fun start() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // Not androidx.startup's AppInitializer: a static singleton that would keep the first application.
            // The app's DataStore is kept per JVM (data/DataStore.kt): a new install starts with it empty.
            runBlocking { getDataStore().edit { it.clear() } }
            KableInitializer().create(app)
            TuulboxCoroutinesInitializer().create(app)
            Robolectric.setupContentProvider(
                AndroidContextProvider::class.java,
                "eu.evlerex.jalranex.resources.AndroidContextProvider",
            )
        }
    }
}
