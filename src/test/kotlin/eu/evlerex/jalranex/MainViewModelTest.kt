/*
 * Checks MainViewModel without the UI, against the server of the AppHost rule. runUntil drives the
 * main looper until a state flow holds the wanted value, since the model's coroutines resume
 * there. The first test overlaps fetches in both orders. The second walks handleBikeAction through
 * a bike's states and checks which calls change the server and when a lock screen is asked for.
 */
package eu.evlerex.jalranex

import android.os.Looper
import androidx.lifecycle.viewModelScope
import eu.evlerex.jalranex.AppDriver.Companion.OPERATOR
import eu.evlerex.jalranex.AppDriver.Companion.STATION
import eu.evlerex.jalranex.AppDriver.Companion.USER
import eu.evlerex.jalranex.data.AuthDataStore
import eu.evlerex.jalranex.data.Bikes
import eu.evlerex.jalranex.data.getDataStore
import eu.evlerex.jalranex.stubs.AppHost
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Rules of MainViewModel that the station and booking jobs rest on, against the sharing-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    @get:Rule
    val host = AppHost()

    private val json = Json { ignoreUnknownKeys = true }

    /** Runs the main looper (where the view model's coroutines resume) until [condition] holds. */
    private fun runUntil(condition: () -> Boolean) {
        // A 15 s wall-clock limit, so a missing result fails the test instead of hanging it.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Runs everything queued on the main looper. The sleep then gives network threads time
            // to post their results.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun aFetchReplacedByANewerOneLeavesNoErrorAndTheNewerOnesResult() {
        val model = MainViewModel()
        // The stations fetch started right after replaces the bikes fetch. The replaced one must
        // leave errorMessage null.
        model.fetchBikes(OPERATOR, STATION, "")
        model.fetchStations(null, "")
        runUntil { !model.isLoading.value && model.stationsSharee.value != null }
        assertNull(model.errorMessage.value)
        // The same overlap in the other order, now waiting for the bikes result.
        model.fetchStations(null, "")
        model.fetchBikes(OPERATOR, STATION, "")
        runUntil { !model.isLoading.value && model.bikesSharee.value != null }
        assertNull(model.errorMessage.value)
    }

    @Test
    fun handleBikeActionMakesTheRequestOfEachStateChangeAndOpensTheLockOnlyForLockActions() {
        // Stores USER's cookie before the model exists, so the model's authCookie can start from
        // it.
        runBlocking { AuthDataStore(getDataStore()).saveAuthCookie(host.server.cookieOf(USER)) }
        val model = MainViewModel()
        // A collector is started on authCookie, and runUntil then waits until it carries the
        // stored cookie.
        model.viewModelScope.launch { model.authCookie.collect { } }
        runUntil { model.authCookie.value != null }
        fun act(setState: String, setLockState: String?) {
            // Each call decodes the server's current record of LN1001, so the model sees the state
            // the previous step left.
            model.handleBikeAction(json.decodeFromString<Bikes>(host.server.bike("LN1001").toString()), setState, setLockState)
            runUntil { !model.isLoading.value }
        }
        // No change of an available bike but renting it: nothing is sent.
        act("canceled", null)
        assertNull(model.responseRoot.value)
        act("requested", null)
        assertEquals("requested", host.server.state("LN1001"))
        // Renting does not ask for the lock screen.
        assertNull(model.navigateToBleLock.value)
        // An occupied bike's unlock and end-rental buttons open the lock screen with the rental's keys.
        host.server.request(USER, "request" to "booking_update", "bike" to "LN1001", "state" to "occupied", "lock_state" to "unlocking")
        for ((state, lockState) in listOf("occupied" to "unlocking", "available" to "locked")) {
            // Clears the previous navigation, so each pass checks a newly set one.
            model.onBleLockNavigated()
            act(state, lockState)
            assertEquals("LN1001", model.navigateToBleLock.value?.bike)
            assertNotNull(model.navigateToBleLock.value?.k_u)
            // Both pairs only open the lock screen, so the server still has the bike occupied
            // afterwards.
            assertEquals("occupied", host.server.state("LN1001"))
        }
    }
}
