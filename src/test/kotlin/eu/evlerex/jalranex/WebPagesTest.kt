/*
 * Checks the pages the app gives its web view. Robolectric's WebView renders nothing, so the tests
 * read through shadowOf: the last loaded URL, the HTML passed with a base URL, the download
 * listener and the WebViewClient. loadedUrl waits for a recorded URL. cookie reads the stored auth
 * cookie. spinners counts the indeterminate progress indicators on screen.
 */
package eu.evlerex.jalranex

import android.content.Intent
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import eu.evlerex.jalranex.data.AuthDataStore
import eu.evlerex.jalranex.data.getDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Web pages: Robolectric's WebView loads nothing, so a page is the URL or HTML the app gives its web view. */
@RunWith(RobolectricTestRunner::class)
class WebPagesTest {
    private val app = AppDriver()

    @get:Rule
    val rules = app.rules

    private fun loadedUrl(): String? {
        // waitUntil repeats the check until a web view exists and has a recorded URL, so the read
        // below does not see null.
        app.waitUntil { app.webView()?.let { shadowOf(it).lastLoadedUrl } != null }
        return shadowOf(app.webView()!!).lastLoadedUrl
    }

    /**
     * Blocks on the first stored value of the auth cookie. The !! fails the test if no cookie is
     * stored.
     */
    private fun cookie() = runBlocking { AuthDataStore(getDataStore()).authCookie.first() }!!

    private fun spinners() = app.compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().size

    @Test
    fun registrationAndPasswordResetOpenFromTheLoginCardWithTheSessionIdAndGoBack() {
        app.loggedIn()
        app.click("Kundendaten")
        // The sessionid is the stored cookie. %20 is the encoded space in the page path.
        assertEquals("https://portal.example/app/Account/1.%20Kundendaten?sessionid=${cookie()}", loadedUrl())
        // Files the portal offers for download open in a viewer app.
        shadowOf(app.webView()!!).downloadListener.onDownloadStart("https://portal.example/agb.pdf", "", "", "application/pdf", 1)
        // nextStartedActivity returns the intent the download started. It must be ACTION_VIEW on
        // the file's URL.
        val viewer = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://portal.example/agb.pdf", viewer.action to viewer.dataString)
        app.compose.onNodeWithContentDescription("Zurück").performClick()
        app.click("Abmelden")
        app.click("Passwort vergessen")
        // Once logged out, the URL carries the fixed text SESSION_ID_PLACEHOLDER where the cookie
        // would be.
        assertEquals("https://portal.example/app/Account?sessionid=SESSION_ID_PLACEHOLDER", loadedUrl())
        app.compose.onNodeWithContentDescription("Password Reset Back").performClick()
        app.click("Registrieren")
        assertEquals("https://portal.example/app/Account/1.%20Kundendaten?sessionid=SESSION_ID_PLACEHOLDER", loadedUrl())
        app.compose.onNodeWithContentDescription("Zurück").performClick()
        app.waitFor("Anmelden")
    }

    @Test
    fun infoPageCarriesTheSessionIdWithItsSpinnerAndErrorCard() {
        app.loggedIn()
        app.tab("Info")
        app.waitFor("Informationen")
        assertEquals("https://shuttle.example/app/Informationen?sessionid=${cookie()}", loadedUrl())
        assertEquals(1, spinners())
        val webView = app.webView()!!
        // Calling onPageFinished by hand plays the page finishing loading. The spinner count must
        // then drop from 1 to 0.
        shadowOf(webView).webViewClient.onPageFinished(webView, webView.url)
        app.compose.waitForIdle()
        assertEquals(0, spinners())
        // The server goes away: the bikes of the last used station can't be fetched, and the info page tells.
        app.host.server.stop()
        app.tab("Mieträder")
        app.waitFor("Service unavailable", substring = true)
        app.tab("Info")
        // The same error shows on the Info tab, together with its heading.
        app.waitFor("Service unavailable", substring = true)
        app.waitFor("Informationen")
    }

    @Test
    fun mapPageIsTheLeafletPageWithOneMarkerPerStation() {
        app.loggedIn()
        app.tab("Karte")
        val html = app.mapPage("LN101")
        // The map is loaded as HTML with this base URL, not from a URL.
        assertEquals("https://jalranex.bikeshare.example/", shadowOf(app.webView()!!).lastLoadDataWithBaseURL.baseUrl)
        assertTrue(html.contains("https://unpkg.com/leaflet@1.9.4/dist/leaflet.js"))
        // The groups are latitude, longitude, name, id and operator URI. Comparing as a Set
        // ignores marker order.
        val markers = Regex("""\{ lat: ([\d.]+), lng: ([\d.]+), name: '([^']*)', id: "(\w+)", uri_operator: "([^"]*)" \}""")
            .findAll(html).map { it.groupValues.drop(1) }.toSet()
        assertEquals(
            setOf(
                listOf("47.9977", "7.8415", "Hauptbahnhof", "LN101", "https://lastenrad.bikeshare.example"),
                listOf("47.9991", "7.8552", "Stadtgarten", "LN102", "https://lastenrad.bikeshare.example"),
                listOf("48.0123", "7.8339", "Messe", "CS201", "https://citybike.bikeshare.example"),
            ),
            markers,
        )
    }
}
