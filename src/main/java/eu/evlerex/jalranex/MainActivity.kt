/*
 * Starts the app's single screen. On creation it logs a greeting from the shared module, turns on
 * edge-to-edge drawing, then hosts HomePage inside a themed full-screen Scaffold.
 */
package eu.evlerex.jalranex

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import eu.evlerex.jalranex.ui.theme.JalraNexTheme
import eu.evlerex.shared.Greeting

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("Login Activity", "Hello from shared module: ${Greeting().greet()}")
        enableEdgeToEdge()

        setContent {
            JalraNexTheme {
                // After enableEdgeToEdge, content may draw under the system bars, so the padding
                // Scaffold supplies is passed on to HomePage.
                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                ) { innerPadding ->
                    HomePage(
                        name = "Demo",
                        modifier = Modifier.padding(innerPadding),
                    )
                }
            }
        }
    }
}

/**
 * Preview for the IDE only: it wraps HomePage in the same theme, but with no Scaffold and no
 * padding.
 */
@Preview(showBackground = true)
@Composable
fun GreetingPreview() {
    JalraNexTheme {
        HomePage("Copy")
    }
}
