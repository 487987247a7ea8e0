/*
 * The start of the app on this machine. Its host is Robolectric (there is no device): main() runs StartApp
 * under Robolectric, which starts MainActivity as Android would, prints the texts the screen shows and saves
 * a screenshot to target/screenshot.png. See README.md for the command.
 */
package eu.evlerex.jalranex.stubs

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import eu.evlerex.jalranex.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

fun main() {
    val result = JUnitCore.runClasses(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** The texts of a screen, in drawing order: each node's text and the description of icons. */
fun screenTexts(node: SemanticsNode): List<String> =
    (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it.text) }.orEmpty()) +
        node.children.flatMap { screenTexts(it) }

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppHost()).around(compose)

    @Test
    fun start() {
        compose.waitForIdle()
        val root = compose.onRoot(useUnmergedTree = true)
        println("Screen texts:")
        screenTexts(root.fetchSemanticsNode()).filter { it.isNotBlank() }.forEach { println("  $it") }
        val file = File("target/screenshot.png")
        file.parentFile.mkdirs()
        file.outputStream().use { root.captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
