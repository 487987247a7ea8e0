/*
 * Checks under Robolectric that MainActivity first shows its home page, and that entering the app
 * leads to a bottom bar where each of the four tabs can be selected and shows its own screen. Each
 * test gets a new AppDriver, whose rules field is registered as the JUnit rule.
 */
package eu.evlerex.jalranex

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: MainActivity's first page, and the app's bottom bar behind its LOGIN bar. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = AppDriver()

    @get:Rule
    val rules = app.rules

    @Test
    fun mainActivityShowsTheHomePage() {
        app.compose.onNodeWithText("Demo").assertIsDisplayed()
        app.compose.onNodeWithContentDescription("App Logo").assertIsDisplayed()
        app.compose.onNodeWithText("Guten Tag").assertIsDisplayed()
        app.compose.onNodeWithText("LOGIN").assertIsDisplayed()
    }

    @Test
    fun loginBarEntersTheAppAndEveryBottomBarScreenOpens() {
        app.enter()
        app.compose.onNodeWithText("Anmelden").assertExists()
        // Each pair is a tab label and a text that proves its screen is shown. Karte has null
        // because it is checked by the presence of a web view instead of a text.
        for ((label, shown) in listOf("Karte" to null, "Mieträder" to "Kein Mietrad verfügbar.", "Info" to "Informationen", "Login" to "Anmelden")) {
            app.tab(label)
            // Requiring both the label and selectability picks the bar item itself, not some other
            // node with the same text.
            app.compose.onNode(hasText(label) and isSelectable()).assertIsSelected()
            if (shown != null) app.waitFor(shown) else assertNotNull(app.webView())
        }
    }
}
