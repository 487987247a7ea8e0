package eu.evlerex.jalranex

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import eu.evlerex.jalranex.ui.compose.EvlerexAppBar
import eu.evlerex.jalranex.ui.compose.HomeScreen

/**
 * The page MainActivity shows: the app bar with the given name over the home screen. The home
 * screen's login bar switches the content below the bar to the app's navigation; the choice is
 * saved, so it survives a configuration change.
 */
@Composable
fun HomePage(
    name: String,
    modifier: Modifier = Modifier,
) {
    var appEntered by rememberSaveable { mutableStateOf(false) }

    Column(modifier = modifier.fillMaxSize()) {
        EvlerexAppBar(appName = name)
        if (appEntered) {
            App()
        } else {
            HomeScreen(onLoginClick = { appEntered = true })
        }
    }
}
