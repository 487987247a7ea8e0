package eu.evlerex.jalranex

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import eu.evlerex.jalranex.stubs.AppHost
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppHost()).around(compose)

    @Test
    fun mainActivityShowsTheHomePage() {
        compose.onNodeWithText("Demo").assertIsDisplayed()
        compose.onNodeWithContentDescription("App Logo").assertIsDisplayed()
        compose.onNodeWithText("Guten Tag").assertIsDisplayed()
        compose.onNodeWithText("LOGIN").assertIsDisplayed()
    }

    @Test
    fun loginBarEntersTheAppAndEveryBottomBarScreenOpens() {
        compose.onNodeWithText("LOGIN").performClick()
        for (label in listOf("Karte", "Mieträder", "Info", "Login")) {
            compose.onNode(hasText(label) and isSelectable()).performClick()
            compose.waitForIdle()
            compose.onNode(hasText(label) and isSelectable()).assertIsSelected()
        }
    }
}
