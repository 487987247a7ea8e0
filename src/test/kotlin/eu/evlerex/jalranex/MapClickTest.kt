package eu.evlerex.jalranex

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import com.multiplatform.webview.jsbridge.WebViewJsBridge
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A map marker's button ("Mieträder anzeigen") calls the page's JS bridge; the app opens that station's bikes. */
@RunWith(RobolectricTestRunner::class)
class MapClickTest {
    private val app = AppDriver()

    @get:Rule
    val rules = app.rules

    private fun openMap() {
        app.loggedIn()
        app.tab("Karte")
        app.mapPage("LN102")
    }

    /** Whether the Vehicles list (for station [name]) shows instead of the map. */
    private fun vehiclesShown(name: String) = app.compose.onAllNodes(hasText(name)).fetchSemanticsNodes().isNotEmpty() &&
        app.compose.onAllNodes(hasText("Mieträder") and isSelectable()).fetchSemanticsNodes().isNotEmpty() &&
        app.webView() == null

    @Test
    fun markerButtonOpensVehiclesOfThatStation() {
        openMap()
        Thread.sleep(1_100)
        app.tapMarker("LN102", AppDriver.OPERATOR)
        app.waitFor("Stadtgarten")
        app.waitFor("LN1003", substring = true)
    }

    @Test
    fun tapRightAfterTheMapResumesIsRefusedAndItsRepeatWithinTwoSecondsDropped() {
        openMap()
        // The 1 s guard runs on the wall clock, the 2 s repeat window on the UI's clock, stopped here.
        app.compose.mainClock.autoAdvance = false
        app.tapMarker("LN102", AppDriver.OPERATOR)
        assertTrue(app.webView() != null)
        Thread.sleep(1_100)
        app.tapMarker("LN102", AppDriver.OPERATOR)
        app.compose.mainClock.advanceTimeBy(1_000)
        assertTrue(app.webView() != null)
        app.compose.mainClock.advanceTimeBy(1_100)
        app.tapMarker("LN102", AppDriver.OPERATOR)
        app.compose.mainClock.autoAdvance = true
        app.waitFor("LN1003", substring = true)
        assertTrue(vehiclesShown("Stadtgarten"))
    }

    @Test
    fun bareStationIdFallsBackToThatStationsOperator() {
        openMap()
        Thread.sleep(1_100)
        val bridge = shadowOf(app.webView()!!).getJavascriptInterface("kmpJsBridgeNative") as WebViewJsBridge.NativeInterface
        bridge.call("postMessage", "LN102", 0)
        app.compose.waitForIdle()
        app.waitFor("LN1003", substring = true)
        assertTrue(vehiclesShown("Stadtgarten"))
    }
}
