/*
 * Root composable: it applies JalraNexTheme, places a Surface filling the whole screen inside it,
 * and renders MainNavHost on that themed surface.
 */
package eu.evlerex.jalranex

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import eu.evlerex.jalranex.ui.theme.JalraNexTheme

@Composable
fun App() {
    JalraNexTheme {
            Surface(modifier = Modifier.fillMaxSize()) {
                MainNavHost()
            }
        }
}
