/*
 * Builds the app's top-level Compose navigation graph around one MainViewModel that every
 * destination receives. Before the graph it ties location updates to the host lifecycle and shows
 * a dialog while the view model reports that location permission is permanently denied. The graph
 * opens on Login. Map reaches Vehicles by passing a station id and an operator as optional query
 * arguments, and the smart-lock screen returns by popping the back stack.
 */
package eu.evlerex.jalranex.ui.compose

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import eu.evlerex.jalranex.MainViewModel
import eu.evlerex.jalranex.R
import eu.evlerex.jalranex.ui.lock.ConnectGATTLockScreen

@Composable
fun EvlerexNavHost(
    navController: NavHostController,
    mainViewModel: MainViewModel,
    modifier: Modifier = Modifier

) {

    // Restart location updates when the host navigation gains focus again.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner makes onDispose remove the old observer before
    // a fresh one is registered; without removeObserver the observer would outlive this
    // composition.
    DisposableEffect(lifecycleOwner) {
        // An observer added while the owner is already resumed is sent the events up to ON_RESUME,
        // so on first composition both this observer and the LaunchedEffect below can call
        // startLocationUpdates.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                mainViewModel.startLocationUpdates()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Observe whether location permission has been permanently denied.
    val isPermanentlyDenied by mainViewModel.isLocationPermanentlyDenied.collectAsState()

    // Ensure location updates are started when the host is first composed.
    LaunchedEffect(mainViewModel.locationTracker) {
        mainViewModel.startLocationUpdates()
    }

    // Show a permission dialog when the user has permanently denied location access.
    if (isPermanentlyDenied) {
        // Every way of closing the dialog, including the settings button after openAppSettings,
        // calls dismissLocationDenied; the dialog stays composed for as long as
        // isLocationPermanentlyDenied holds true.
        AlertDialog(
            onDismissRequest = { mainViewModel.dismissLocationDenied() },
            title =  { Text(stringResource(R.string.location_permanently_denied_title)) },
            text =  { Text(stringResource(R.string.location_permanently_denied_message)) },
            confirmButton = {
                Button(onClick = {
                    mainViewModel.openAppSettings()
                    mainViewModel.dismissLocationDenied()
                }) {
                    Text(stringResource(R.string.location_permanently_denied_settings))
                }
            },
            dismissButton = {
                TextButton(onClick = { mainViewModel.dismissLocationDenied() }) {
                    Text(stringResource(R.string.location_permanently_denied_dismiss))
                }
            }
        )
    }

    // Login is the first destination shown; Map, Vehicles, Smartlocks and Info are entered by
    // navigation from the screens.
    val startDestination = Screen.Login

    NavHost(
        navController = navController,
        startDestination = startDestination.route,
        modifier = modifier,
        ) {

        composable(Screen.Map.route) { backStackEntry ->
            DisposableEffect(backStackEntry) {
                // Calls markMapResumed each time the Map entry reaches ON_RESUME, including when
                // the user comes back to Map after a screen above it is popped.
                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_RESUME) {
                        mainViewModel.markMapResumed()
                    }
                }
                backStackEntry.lifecycle.addObserver(observer)
                onDispose {
                    backStackEntry.lifecycle.removeObserver(observer)
                }
            }

            MapScreen(
                mainViewModel = mainViewModel,
                onStationClick = { stationId, uriOperator ->
                    if (mainViewModel.isMapNavigationAllowed()) {
                        println("EvlerexNavHost: ALLOWED navigation to $stationId")
                        // For stationId 42 and uriOperator abc this navigates to the Vehicles
                        // route followed by ?stationId=42&uriOperator=abc, which matches the
                        // pattern declared below; launchSingleTop stops a repeated tap from
                        // stacking a second Vehicles entry on top of the first.
                        navController.navigate("${Screen.Vehicles.route}?stationId=$stationId&uriOperator=$uriOperator") { launchSingleTop = true }
                    }
                }, modifier = Modifier
            )
        }
        composable(Screen.Login.route) {
            val coroutineScope = rememberCoroutineScope()
            // remember keeps one SnackbarHostState across recompositions of Login, so a snackbar
            // that is showing is not lost when the screen recomposes.
            val snackbarHostState = remember { SnackbarHostState() }

            LoginScreen( viewModel = mainViewModel,
                modifier = Modifier,
                scope = coroutineScope,
                navController = navController,
                snackbarHostState = snackbarHostState )
        }

        // Both query arguments are nullable with a null default, so navigating with the bare
        // Vehicles route and no query string still matches, and VehiclesScreen gets null for each
        // value.
        composable(
            route = "${Screen.Vehicles.route}?stationId={stationId}&uriOperator={uriOperator}",
            arguments = listOf(
                navArgument("stationId") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
                navArgument("uriOperator") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                }
            )
        ) { entry ->
            val stationIdArg = entry.arguments?.getString("stationId")
            val uriOperatorArg = entry.arguments?.getString("uriOperator")
            VehiclesScreen(
                mainViewModel = mainViewModel,
                navController = navController,
                operatorStation = stationIdArg,
                operatorUri = uriOperatorArg
            )
        }
        composable(Screen.Smartlocks.route) {
            // popBackStack with inclusive = false leaves the named destination on top. It returns
            // false when no entry with that route is on the stack, and that result is what sends
            // the user to the Map fallback.
            ConnectGATTLockScreen(mainViewModel = mainViewModel, onBack = {
                // Als eerste proberen terug te gaan naar Vehicles; zo niet, dan naar Map.
                if (!navController.popBackStack(Screen.Vehicles.route, inclusive = false)) {
                    navController.popBackStack(Screen.Map.route, inclusive = false)
                }
            })
        }
        // InfoScreen gets the navController directly, so where it navigates is decided inside that
        // screen and not in this graph.
        composable(Screen.Info.route) {
            InfoScreen(
                mainViewModel = mainViewModel,
                navController = navController,
                modifier = Modifier
            )
        }
    }


}
