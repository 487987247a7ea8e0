/*
 * Checks how network failures show up and clear again, starting from the app's entry. Each test
 * stops the server through app.host.server, triggers a fetch or an action and waits for the error
 * text. It then starts the server again and checks that a successful retry removes that text. The
 * stop and start calls must come in this order between the steps, because the error only arises
 * while the server is down.
 */
package eu.evlerex.jalranex

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The fetch and action error paths the station and booking jobs rest on, from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppDriver.SCREEN)
class FetchTest {
    private val app = AppDriver()

    @get:Rule
    val rules = app.rules

    /**
     * Polls until no node contains the text, which proves an error message is gone rather than
     * merely pushed aside.
     */
    private fun gone(text: String) =
        app.waitUntil { app.compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    @Test
    fun anUnreachableServerIsReportedInVehiclesAndOnTheMapAndRetryRecovers() {
        app.loggedIn()
        app.tab("Karte")
        app.mapPage("CS201")
        app.host.server.stop()
        // Waits out the one-second guard on marker taps, which runs on the wall clock, so the tap
        // below is accepted.
        Thread.sleep(1_100)
        app.tapMarker(AppDriver.STATION, AppDriver.OPERATOR)
        app.waitFor("Service unavailable:", substring = true)
        app.host.server.start()
        app.click("Erneut laden")
        app.waitFor("Lastenrad: LN1001")
        gone("Service unavailable:")
        app.host.server.stop()
        app.tab("Karte")
        // A server that is down during the map's own fetch gives a different message from the
        // station list's "Service unavailable:".
        app.waitFor("Verbindung zum Server nicht möglich", substring = true)
    }

    @Test
    fun aSucceedingActionClearsTheErrorOfAFailedOne() {
        app.loggedIn()
        app.openStation()
        app.waitFor("Lastenrad: LN1001")
        app.host.server.stop()
        app.compose.onAllNodesWithText("Ausleihen")[0].performClick()
        app.waitFor("Service unavailable:", substring = true)
        app.host.server.start()
        app.compose.onAllNodesWithText("Ausleihen")[0].performClick()
        app.waitFor("Rad LN1001 ist für 15 Min. reserviert.")
        gone("Service unavailable:")
    }
}
