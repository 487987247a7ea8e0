/*
 * Tests the station views on the AppDriver.SCREEN configuration: the map page's markers and one
 * station's bike list. serverAs prepares server data before logging in. Order on screen is read
 * from node bounds, and marker order from the map page's text.
 */
package eu.evlerex.jalranex

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import eu.evlerex.jalranex.AppDriver.Companion.BEN
import eu.evlerex.jalranex.AppDriver.Companion.STATION
import eu.evlerex.jalranex.AppDriver.Companion.USER
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The station jobs from the app's start: the map's stations and a station's bikes in Vehicles. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppDriver.SCREEN)
class VehiclesTest {
    private val app = AppDriver()

    @get:Rule
    val rules = app.rules

    @Test
    fun theMapPageIsGivenOneMarkerPerStation() {
        app.loggedIn()
        app.tab("Karte")
        // The regex captures each marker id in page order, so the assertion checks both which
        // stations appear and their order.
        val markers = Regex("""id: "(\w+)"""").findAll(app.mapPage("CS201")).map { it.groupValues[1] }.toList()
        assertEquals(listOf("LN101", "LN102", "CS201"), markers)
    }

    @Test
    fun aStationsBikesShowOccupiedFirstWithBatteryStateAndLockLabels() {
        // A booking_request for LN1002 at STATION is set on the server before login. The list
        // below expects that bike first and reserved.
        app.serverAs(USER, "request" to "booking_request", "bike" to "LN1002", "station" to STATION)
        app.loggedIn()
        app.openStation()
        app.waitFor("Lastenrad: LN1001")
        app.compose.onNodeWithText(AppDriver.STATION_NAME).assertExists()
        // A smaller top in root coordinates means higher on screen. For example, top(A) < top(B)
        // means A is listed above B.
        val top = { text: String -> app.compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top }
        assertTrue("occupied first", top("Lastenrad: LN1002") < top("Lastenrad: LN1001"))
        assertTrue(top("15 Min. reserviert. ") < top("Verfügbar. "))
        // A substring match counts every node containing Akku:. Exactly two are expected, one for
        // each bike listed.
        assertEquals(2, app.compose.onAllNodesWithText("Akku:", substring = true).fetchSemanticsNodes().size)
        app.compose.onNodeWithText("Anfrage zurückziehen").assertExists()
        app.compose.onNodeWithText("Ausleihen").assertExists()
    }

    @Test
    fun anEmptyStationOffersRetryThatLoadsItsBikes() {
        app.serverAs(BEN, "request" to "booking_request", "bike" to "LN1003", "station" to "LN102")
        app.loggedIn()
        app.openStation("LN102")
        app.waitFor("Station LN102. Kein Mietrad an dieser Station gefunden.")
        app.compose.onNodeWithText("Stadtgarten").assertExists()
        // The server's data changes before Erneut laden. Seeing LN1003 afterwards proves the retry
        // fetched again instead of reusing the empty result.
        app.serverAs(BEN, "request" to "booking_update", "bike" to "LN1003", "state" to "canceled")
        app.click("Erneut laden")
        app.waitFor("Lastenrad: LN1003")
    }
}
