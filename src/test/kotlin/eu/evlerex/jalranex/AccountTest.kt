package eu.evlerex.jalranex

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account jobs from the app's start: log in and log out on the login card. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own host and compose rule.
     */
    private val app = AppDriver()

    @get:Rule
    val rules = app.rules

    @Test
    fun logInWithTheRightPasswordSavesTheCookieAndShowsTheAccount() {
        app.loggedIn()
        app.waitFor(AppDriver.USER)
        app.compose.onNodeWithText("Kundendaten").assertIsEnabled()
        app.compose.onNodeWithText("Abmelden").assertIsEnabled()
        // The saved cookie is a session the server knows.
        val answer = app.host.server.handle(mapOf("request" to "user_bikes_occupied", "authcookie" to app.savedCookie()!!))
        assertEquals("OK", answer.getValue("shareejson").jsonObject.getValue("response_state").jsonPrimitive.content)
    }

    @Test
    fun refusedLoginsShowTheServersTextAndSaveNoCookie() {
        app.enter()
        // An empty form and a wrong password must both get the same refusal; send types nothing
        // for empty values.
        for ((user, password) in listOf("" to "", AppDriver.USER to "wrong")) {
            app.send(user, password)
            app.waitFor("Benutzername oder Passwort ist falsch.")
            app.compose.onNodeWithText("Abmelden").assertDoesNotExist()
            // Checked on each pass, so neither refusal may leave a cookie.
            assertNull(app.savedCookie())
        }
    }

    @Test
    fun logoutClearsTheCookieAndShowsTheLoginForm() {
        app.loggedIn()
        app.click("Abmelden")
        app.waitFor("Anmelden")
        app.compose.onNodeWithText("Abmelden").assertDoesNotExist()
        // Only a non-editable text showing the user fails this, so the login field may still hold
        // the name.
        app.compose.onNode(hasText(AppDriver.USER) and !hasSetTextAction()).assertDoesNotExist()
        assertNull(app.savedCookie())
    }
}
