package eu.evlerex.jalranex

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import dev.icerock.moko.geo.LocationTracker
import dev.icerock.moko.permissions.PermissionsController
import eu.evlerex.jalranex.ui.compose.EvlerexNavHost
import eu.evlerex.jalranex.ui.compose.screens
import org.jetbrains.compose.resources.stringResource

/**
 * The app's navigation: a bottom bar over the listed screens and the navigation host above it.
 * MainViewModel is the activity's ViewModel, so it and its LocationTracker outlive a
 * configuration change; the tracker is bound to each new activity, which lets its permission
 * controller ask for the location permission.
 */
@Composable
fun MainNavHost() {
    val navController = rememberNavController()
    val applicationContext = LocalContext.current.applicationContext
    val mainViewModel: MainViewModel = viewModel {
        MainViewModel(LocationTracker(PermissionsController(applicationContext)))
    }
    val activity = LocalActivity.current as? ComponentActivity
    // Bound while the effects are applied, so before EvlerexNavHost's coroutine starts tracking.
    // The tracker lets go of the activity itself when it is destroyed, so nothing is undone here.
    DisposableEffect(mainViewModel, activity) {
        if (activity != null) {
            mainViewModel.locationTracker?.bind(activity)
        }
        onDispose { }
    }

    val backStackEntry by navController.currentBackStackEntryAsState()
    // The Vehicles route carries optional arguments after "?", so only the part before it is
    // compared with a screen's route.
    val currentRoute = backStackEntry?.destination?.route?.substringBefore('?')

    Scaffold(
        bottomBar = {
            NavigationBar {
                screens.forEach { screen ->
                    val label = stringResource(screen.labelResourceId)
                    NavigationBarItem(
                        selected = currentRoute == screen.route,
                        onClick = {
                            navController.navigate(screen.route) {
                                // Keeps one entry per tab above the start destination instead of
                                // stacking a new one on every tap. Nothing is saved and restored: a
                                // tab shows its own screen, not one opened from it (a map marker's
                                // Vehicles would come back on tapping Karte).
                                popUpTo(navController.graph.findStartDestination().id)
                                launchSingleTop = true
                            }
                        },
                        icon = { Icon(screen.icon, contentDescription = label) },
                        label = { Text(label) },
                    )
                }
            }
        },
    ) { innerPadding ->
        EvlerexNavHost(
            navController = navController,
            mainViewModel = mainViewModel,
            modifier = Modifier.padding(innerPadding),
        )
    }
}
