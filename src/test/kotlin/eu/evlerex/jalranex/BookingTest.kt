/*
 * Drives the app from login to a station's bike list and checks each booking action both on screen
 * and in the server's record of the bike. Each test first sets up its starting point: a booking
 * made straight on the server with serverAs, or none. It then opens the list with openList, clicks
 * a button and waits for the text the server sent back. serverAs must run before openList when the
 * booking should show in the list. The refused case instead books the bike for another user after
 * the list is shown, so the list still offers the button.
 */
package eu.evlerex.jalranex

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import eu.evlerex.jalranex.AppDriver.Companion.BEN
import eu.evlerex.jalranex.AppDriver.Companion.STATION
import eu.evlerex.jalranex.AppDriver.Companion.USER
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The booking jobs from a station's list: rent, cancel, unlock and the server's answer in the snackbar. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppDriver.SCREEN)
class BookingTest {
    /**
     * One driver per test. The tests only go through it, and its rules prepare the app and server
     * before each test.
     */
    private val app = AppDriver()

    /**
     * The get: target puts the annotation on the public getter, where JUnit 4 looks for rules.
     * Without it, JUnit would not apply them.
     */
    @get:Rule
    val rules = app.rules

    /** Logs in and opens the station's list, once [bike] shows. */
    private fun openList(bike: String = "LN1001") {
        app.loggedIn()
        app.openStation()
        // Waits for the bike's row rather than anything earlier, so the buttons the tests click
        // exist by the time openList returns.
        app.waitFor("Lastenrad: $bike")
    }

    @Test
    fun ausleihenRequestsTheBikeAndShowsTheServersText() {
        openList()
        // Index 0 picks the first of several "Ausleihen" buttons, since the list holds more than
        // one available bike. onNodeWithText would fail on multiple matches.
        app.compose.onAllNodesWithText("Ausleihen")[0].performClick()
        app.waitFor("Rad LN1001 ist für 15 Min. reserviert.")
        app.waitFor("Anfrage zurückziehen")
        // Checks the server as well as the UI. The text and button could appear while the server's
        // state stayed unchanged.
        assertEquals("requested", app.serverState("LN1001"))
    }

    @Test
    fun anfrageZurueckziehenMakesTheBikeAvailableAgain() {
        // Books LN1001 for USER straight on the server, so the list opens with the request already
        // made and offers the withdraw button.
        app.serverAs(USER, "request" to "booking_request", "bike" to "LN1001", "station" to STATION)
        openList()
        app.click("Anfrage zurückziehen")
        app.waitFor("Reservierung von Rad LN1001 aufgehoben.")
        // Two matches are expected once LN1001's row switches back and joins the other bike that
        // was already available.
        app.waitUntil { app.compose.onAllNodesWithText("Ausleihen").fetchSemanticsNodes().size == 2 }
        assertEquals("available", app.serverState("LN1001"))
    }

    @Test
    fun aufschliessenOpensTheLockScreenForThatBike() {
        app.serverAs(USER, "request" to "booking_request", "bike" to "LN1001", "station" to STATION)
        openList()
        // The user has allowed the app to use Bluetooth.
        shadowOf(app.compose.activity.application).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        app.click("Aufschließen")
        // The lock screen searches that bike's lock, or has found it already (with the lock stand-in).
        app.waitUntil {
            listOf("Suche Mietrad LN1001 mit ID ISHAREIT+100101", "Lastenrad Manuell bearbeitet: LN1001")
                .any { app.compose.onAllNodesWithText(it, substring = true).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun aRefusedActionShowsTheServersTextAndKeepsTheList() {
        openList()
        // Another user takes the bike after the list has loaded. The list still offers "Ausleihen"
        // for it, so the click reaches the server, which refuses.
        app.serverAs(BEN, "request" to "booking_request", "bike" to "LN1001", "station" to STATION)
        app.compose.onAllNodesWithText("Ausleihen")[0].performClick()
        app.waitFor("Rad LN1001 ist nicht verfügbar.")
        // A refusal keeps the list in place and does not switch the row to the booked state.
        app.compose.onNodeWithText("Lastenrad: LN1001").assertExists()
        app.compose.onNodeWithText("Anfrage zurückziehen").assertDoesNotExist()
    }
}
