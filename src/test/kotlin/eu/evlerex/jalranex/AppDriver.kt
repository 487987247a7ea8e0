package eu.evlerex.jalranex

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.multiplatform.webview.jsbridge.WebViewJsBridge
import eu.evlerex.jalranex.data.AuthDataStore
import eu.evlerex.jalranex.data.getDataStore
import eu.evlerex.jalranex.stubs.AppHost
import eu.evlerex.jalranex.stubs.SharingServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf

/**
 * Drives the app from its start the way a user does, for the job tests: the rule chain (AppHost with the
 * sharing-server stand-in around MainActivity), the LOGIN bar, the login card, the bottom bar, a map marker's
 * button (through the map page's JS bridge) and waiting for a text. Use as
 * `private val app = AppDriver()` and `@get:Rule val rules = app.rules`.
 */
class AppDriver {
    val host = AppHost()
    val compose = createAndroidComposeRule<MainActivity>()
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /** Waits (network calls run on real threads) until [text] shows; [substring] matches a part of a text. */
    fun waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 15_000): SemanticsNodeInteraction {
        waitUntil(timeoutMs) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(text, substring)[0]
    }

    /**
     * Waits until [condition] holds, running what other threads posted to the main looper meanwhile (the
     * compose rule's clock alone does not run them under Robolectric's paused looper).
     */
    fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) = compose.waitUntil(timeoutMs) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /** Clicks the (first) node showing [text], scrolled into view. */
    fun click(text: String) {
        val node = waitFor(text)
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    /** From the home page into the app (the LOGIN bar): the login form shows, ready for input. */
    fun enter() {
        compose.onNodeWithText("LOGIN").performClick()
        waitUntil { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
    }

    /** Enters the app and logs in with [user] and [password] (see [send]). */
    fun logIn(user: String = USER, password: String = PASSWORD) {
        enter()
        send(user, password)
    }

    /** Types [user] and [password] into the login form, sends it and waits for the answer. */
    fun send(user: String, password: String) {
        val fields = compose.onAllNodes(hasSetTextAction())
        if (user.isNotEmpty()) fields[0].performTextInput(user)
        if (password.isNotEmpty()) fields[1].performTextInput(password)
        click("Anmelden")
        waitUntil { compose.onAllNodes(hasText("Anmelden") and isEnabled()).fetchSemanticsNodes().isNotEmpty() ||
            compose.onAllNodesWithText("Abmelden").fetchSemanticsNodes().isNotEmpty() }
    }

    /** Logs in as [USER] and waits for the account card, ready (its buttons enabled). */
    fun loggedIn() {
        logIn()
        waitUntil { compose.onAllNodes(hasText("Abmelden") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Opens a bottom-bar tab by its label (Login, Karte, Mieträder, Info). */
    fun tab(label: String) {
        compose.onNode(hasText(label) and isSelectable()).performClick()
        compose.waitForIdle()
    }

    /** The native web view on screen (the map's, the info page's ...). */
    fun webView(): WebView? = find(compose.activity.window.decorView)

    private fun find(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }

    /** The HTML the map page was last given, once it holds [part]. */
    fun mapPage(part: String = "markersData"): String {
        var html = ""
        waitUntil {
            html = webView()?.let { shadowOf(it).lastLoadDataWithBaseURL?.data } ?: ""
            part in html
        }
        return html
    }

    /** Plays a tap on a map marker's button: the page calls the bridge's postMessage with the station. */
    fun tapMarker(station: String, uriOperator: String) {
        val bridge = shadowOf(webView()!!).getJavascriptInterface("kmpJsBridgeNative") as WebViewJsBridge.NativeInterface
        bridge.call("postMessage", """{"id":"$station","uri_operator":"$uriOperator"}""", -1)
        compose.waitForIdle()
    }

    /** Opens the Vehicles list of [station] from the map, as a user does (after the map's 1 s guard). */
    fun openStation(station: String = STATION, uriOperator: String = OPERATOR) {
        tab("Karte")
        mapPage(station)
        Thread.sleep(1_100)
        tapMarker(station, uriOperator)
    }

    /** The cookie the app saved (null when none). */
    fun savedCookie(): String? = runBlocking { AuthDataStore(getDataStore()).authCookie.first() }

    /** See [SharingServer.request]. */
    fun serverAs(user: String, vararg params: Pair<String, String>) = host.server.request(user, *params)

    /** See [SharingServer.state]. */
    fun serverState(bike: String) = host.server.state(bike)

    companion object {
        /** A screen tall enough for a station's list (a lazy grid composes only what fits): `@Config(qualifiers = SCREEN)`. */
        const val SCREEN = "w360dp-h1400dp"

        /** A user of the stand-in's data (stubs/host/resources/sharing-server.json), last at [STATION]. */
        const val USER = "anna@example.org"
        const val PASSWORD = "anna-Pw-2024"
        const val STATION = "LN101"
        const val STATION_NAME = "Hauptbahnhof"
        const val OPERATOR = "https://lastenrad.bikeshare.example"
        const val BEN = "ben@example.org"
        const val MERCHANT = "MERCHANT_ID_PLACEHOLDER"
        val PASSWORDS = mapOf(USER to PASSWORD, BEN to "ben-Pw-2024")
    }
}

/** A new session of [user] on this stand-in (as another device of that user would open): its cookie. */
fun SharingServer.cookieOf(user: String): String = handle(
    mapOf("request" to "authorization", "user_id" to user, "user_pw" to AppDriver.PASSWORDS.getValue(user), "merchant_id" to AppDriver.MERCHANT)
).getValue("shareejson").jsonObject.getValue("authcookie").jsonPrimitive.content

/**
 * Sends a request to this stand-in as [user] from another session, e.g.
 * `request(BEN, "request" to "booking_request", "bike" to "LN1003", "station" to "LN102")`; the answer's fields.
 */
fun SharingServer.request(user: String, vararg params: Pair<String, String>): JsonObject =
    handle(mapOf(*params) + ("authcookie" to cookieOf(user))).getValue("shareejson").jsonObject

/** A bike's state on this stand-in. */
fun SharingServer.state(bike: String): String = bike(bike)!!.getValue("state").jsonPrimitive.content
