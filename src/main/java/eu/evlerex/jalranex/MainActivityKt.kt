@file:JvmName("MainActivityKt")

package eu.evlerex.jalranex

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import eu.evlerex.jalranex.ui.theme.JalraNexTheme

/**
 * Wraps HomePage in the app theme so the preview matches runtime styling.
 */
@Preview(showBackground = true)
@Composable
fun GreetingPreview() {
    JalraNexTheme {
        HomePage("Copy")
    }
}
