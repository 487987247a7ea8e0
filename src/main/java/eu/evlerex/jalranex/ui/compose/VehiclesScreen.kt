/*
 * Shows the rental bikes of one station and a card of actions for each bike. VehiclesScreen
 * collects MainViewModel's flows and takes the operator URI and station from its parameters, or
 * else from the first lastUsed entry. It calls fetchBikes whenever either of those or the auth
 * cookie changes. The result fills a one-column grid, or an empty panel with a retry or map
 * button, and a spinner covers the content while loading. BikeCard turns a bike's state and
 * lock_state into buttons that call handleBikeAction with target states, and view-model triggers
 * drive scrolling, navigation to the smartlocks screen and snackbars.
 */
package eu.evlerex.jalranex.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import eu.evlerex.jalranex.MainViewModel
import eu.evlerex.jalranex.data.Bikes
import kotlinx.coroutines.launch

/**
 * Screen composable for the bike list; operatorStation and operatorUri win over lastUsed, and when
 * neither source gives a station the screen shows the prompt to pick one on the map.
 */
@Composable
fun VehiclesScreen(
    mainViewModel: MainViewModel,
    navController: NavHostController,
    operatorStation: String? = null, // optional override
    operatorUri: String? = null,
    modifier: Modifier = Modifier
) {
    // Each collectAsState recomposes the screen when its flow emits; the bike and station
    // responses are read only through their shareejson maps below.
    val bikesSharee by mainViewModel.bikesSharee.collectAsState()
    val stationsSharee by mainViewModel.stationsSharee.collectAsState()
    val isLoading by mainViewModel.isLoading.collectAsState()
    // The cookie goes into every fetchBikes call and is a key of the fetch effect, so a change of
    // login state fetches the list again.
    val authCookie by mainViewModel.authCookie.collectAsState()
    val responseRoot by mainViewModel.responseRoot.collectAsState()
    // Keep latest error message for in-screen display
    val errorMessage by mainViewModel.errorMessage.collectAsState()

    // scrollTrigger is tested against 0 and navigateTrigger against null; the effects below are
    // keyed on these values and rerun only when a new value differs from the last one.
    val scrollTrigger by mainViewModel.scrollToTopTrigger.collectAsState()
    val navigateTrigger by mainViewModel.navigateToBleLock.collectAsState()
    // Remembered here, outside the grid, so the scroll effect below can animate it.
    val gridState = rememberLazyGridState()
    val snackbarHostState = remember { SnackbarHostState() }
    // Scope tied to this composition; snackbars launched on it end when the screen leaves
    // composition.
    val coroutineScope = rememberCoroutineScope()
    // Effective operator values (fallback to sharee lastUsed if not explicitly provided)
    val lastUsed = responseRoot?.shareejson?.lastUsed
    // Recomputed when either key changes; with operatorUri null and lastUsed holding one entry
    // whose operator_uri is X, X is used. Only the first value of the lastUsed map is read, so
    // with several entries the map's iteration order decides.
    val effectiveOperatorUri = remember(operatorUri, lastUsed) {
        operatorUri ?: lastUsed?.values?.firstOrNull()?.operator_uri
    }
    // Falls back independently of the URI, so an explicit station can be paired with a URI taken
    // from lastUsed.
    val effectiveOperatorStation = remember(operatorStation, lastUsed) {
        operatorStation ?: lastUsed?.values?.firstOrNull()?.operator_station
    }
    // Starts empty, which makes the top bar show the station id; it is only overwritten with
    // non-empty names, so a later null lookup keeps the last known name.
    var resolvedStationName by remember { mutableStateOf<String>("") }
    // Station name from the stations map, falling back to lastUsed
    val stationNameFromStationsMap: String? = remember(bikesSharee, stationsSharee, effectiveOperatorStation, lastUsed) {
        // The station's description from the stations map wins; if the id is null, unknown or has
        // no description, the first lastUsed entry's operator_stationname is used. bikesSharee is
        // a key only so the lookup reruns after each fetch.
        effectiveOperatorStation?.let { stationId ->
            stationsSharee?.shareejson?.stations?.get(stationId)?.description
        } ?: lastUsed?.values?.firstOrNull()?.operator_stationname
    }
    // Update resolvedStationName when a new name is available.
    LaunchedEffect(stationNameFromStationsMap) {
        // isNullOrEmpty also smart-casts the value to String for the assignment below.
        if (!stationNameFromStationsMap.isNullOrEmpty()) {
            resolvedStationName = stationNameFromStationsMap
        }
    }
    // Occupied bikes first, then available ones
    val bikesList = bikesSharee
    // Rebuilt only when a new bikes response arrives. Each element pairs a bike with whether it
    // came from bikes_occupied; 2 occupied and 3 available give [o1, o2, a1, a2, a3].
    val combinedRentalBikes = remember(bikesList) {
        val availableList = bikesList?.shareejson?.bikes?.values?.map { it to false } ?: emptyList()
        val occupiedList = bikesList?.shareejson?.bikes_occupied?.values?.map { it to true } ?: emptyList()
        occupiedList + availableList
    }

    // Fetch bikes only when operator URI and station are both present
    LaunchedEffect(effectiveOperatorUri, effectiveOperatorStation, authCookie) {
        // With either value null no request is made, and the empty panel shows the map prompt
        // instead.
        if (effectiveOperatorUri != null && effectiveOperatorStation != null) {
            println("VehiclesScreen: LaunchedEffect fetching bikes for $effectiveOperatorUri / $effectiveOperatorStation")
            mainViewModel.fetchBikes(effectiveOperatorUri, effectiveOperatorStation, authCookie)
        }
    }

    // Scroll to top when trigger increments
    LaunchedEffect(scrollTrigger) {
        // Values of 0 or less do nothing, so only a positive trigger value moves the grid back to
        // its first item.
        if (scrollTrigger > 0) {
            gridState.animateScrollToItem(0)
        }
    }

    // Navigate to smartlocks when trigger fires
    LaunchedEffect(navigateTrigger) {
        // Any non-null value navigates; the value itself is not otherwise read.
        if (navigateTrigger != null) {
            navController.navigate(Screen.Smartlocks.route)
        }
    }

    // Show Snackbar when the response carries a response_text other than "default"
    LaunchedEffect(responseRoot) {
        // Reruns each time responseRoot is replaced, so the same text can be shown again after a
        // new response.
        val text = responseRoot?.shareejson?.response_text
        if (text != null && text != "default") {
            // Launched on the screen scope rather than awaited here, so the effect does not
            // suspend until the snackbar closes, and a restart of this effect does not cancel a
            // snackbar already showing.
            coroutineScope.launch { responseSnackbar(snackbarHostState, text) }
        }
    }

    // Only the top of innerPadding is applied to the content box; the bottom value is not used.
    Scaffold(
        topBar = {
            VehiclesTopBar(
                currentStationId = effectiveOperatorStation,
                currentStationName = resolvedStationName,
                navController = navController
            )
        },
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) }
    ) { innerPadding ->
        Box(
            modifier = modifier
                .fillMaxSize()
                .padding(top = innerPadding.calculateTopPadding()),
            contentAlignment = Alignment.TopStart
        ) {
            // Main content
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Persistent inline error banner at the top (only when list present)
                if (errorMessage != null && combinedRentalBikes.isNotEmpty()) {
                    // Shown only above a non-empty list; with an empty list the same message
                    // appears in the centred panel, so it never appears twice.
                    Card(
                        modifier = Modifier
                            .padding(16.dp)
                            .fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.errorContainer
                        )
                    ) {
                        // The value returned by VehiclesScreenCardContent is called with this, the
                        // card's column scope.
                        VehiclesScreenCardContent(rememberUpdatedState(errorMessage))(this)
                    }
                }
                if (combinedRentalBikes.isNotEmpty()) {
                    // weight(1f) gives the grid the column height left below the banner, so the
                    // list scrolls inside it.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(1),
                        modifier = Modifier.weight(1f),
                        state = gridState,
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // Each item gets the whole list plus its index; rememberUpdatedState hands
                        // it a State whose value follows the latest cookie.
                        items(combinedRentalBikes.size) { index ->
                            VehiclesScreenGridItem(
                                combinedBikes = combinedRentalBikes,
                                mainViewModel = mainViewModel,
                                navController = navController,
                                authCookie = rememberUpdatedState(authCookie)
                            )(this, index)
                        }
                    }
                } else {
                    // Empty / error state
                    if (!isLoading) {
                        // Hidden while loading so the empty message does not flash under the
                        // spinner.
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(16.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The elvis is needed because a delegated property is not smart-cast
                            // after its null check.
                            val message = when {
                                errorMessage != null -> errorMessage ?: ""
                                // With station "12" and no error the message reads "Station 12.
                                // Kein Mietrad an dieser Station gefunden."
                                effectiveOperatorStation != null -> "Station ${effectiveOperatorStation}. Kein Mietrad an dieser Station gefunden."
                                else -> "Kein Mietrad verfügbar."
                            }
                            Text(
                                text = message,
                                color = if (errorMessage != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodyLarge
                            )
                            Spacer(Modifier.height(16.dp))
                            when {
                                // Retry needs both values; with only the station known, the map
                                // prompt is shown even though the message above names the station.
                                effectiveOperatorStation != null && effectiveOperatorUri != null -> {
                                    // The lambda uses the URI, station and cookie from the
                                    // composition that built the button.
                                    Button(onClick = {
                                        // manual retry via model fetch
                                        mainViewModel.fetchBikes(effectiveOperatorUri, effectiveOperatorStation, authCookie)
                                    }, modifier = Modifier.fillMaxWidth()) {
                                        Text(
                                            text = "Erneut laden",
                                            style = MaterialTheme.typography.labelLarge
                                        )
                                    }
                                }
                                else -> {
                                    Text(
                                        text = "Bitte erst eine Station in der Karte auswählen.",
                                        color = MaterialTheme.colorScheme.error,
                                        textAlign = TextAlign.Center,
                                        style = MaterialTheme.typography.bodyLarge
                                    )
                                    // Leads the user to the map, where a station can be chosen.
                                    Button(onClick = { navController.navigate(Screen.Map.route) }, modifier = Modifier.fillMaxWidth()) {
                                        Text(text = "Zur Karte")
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Loading spinner drawn over the content
            if (isLoading) {
                // Comes after the Column inside the Box, so it is drawn on top; a non-empty list
                // stays visible underneath.
                Box(
                    Modifier
                        .fillMaxSize()
                        .padding(16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(50.dp),
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }
        }
    }
}

/**
 * Card for one bike; highlighted switches to the secondary container colours, and isLoggedIn
 * chooses between the rental buttons and a login button.
 */
@Composable
fun BikeCard(
    mainViewModel: MainViewModel,
    navController: NavHostController,
    bike: Bikes,
    isLoggedIn: Boolean,
    highlighted: Boolean = false
) {

    // Optional subtle highlight for an item that was just auto-scrolled to.
    val cardModifier = Modifier
        .fillMaxWidth()
        .padding(4.dp)
    val colors = if (highlighted) CardDefaults.cardColors(
        containerColor = MaterialTheme.colorScheme.secondaryContainer,
        contentColor = MaterialTheme.colorScheme.onSecondaryContainer
    ) else CardDefaults.cardColors()

    Card(
        modifier = cardModifier,
        colors = colors,
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            val descAnnotated = buildAnnotatedString {
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                    // "Manuell bearbeitet" is removed before trimming, so "Rad 7 Manuell
                    // bearbeitet" becomes "Rad 7: " in bold, followed by bike.bike in normal
                    // weight.
                    append(bike.description.replace("Manuell bearbeitet", "").trim() + ": ")
                }
                withStyle(SpanStyle(fontWeight = FontWeight.Normal)) {
                    append(bike.bike)
                }
            }
            Text(text = descAnnotated)

            // Render charge as a compact 5-segment battery indicator.
            // Shows 5 rounded "bars" where the first N bars are filled according to charge_current_bars.
            val chargeBarsString = bike.bike_type?.battery?.charge_current_bars
            // Missing or non-numeric counts become 0. "3" fills the first three of five segments,
            // values above 5 fill all five, and negative values fill none.
            val chargeBars = chargeBarsString?.toIntOrNull() ?: 0
            println("Bars: ${chargeBarsString}")
            // The row is drawn for any non-null string, so a non-numeric value still shows five
            // empty segments.
            if (chargeBarsString != null) {
                Row(
                    modifier = Modifier.padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val totalBars = 5
                    Text(
                        text = "Akku: ",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium
                    )

                    repeat(totalBars) { index ->
                        val filled = index < chargeBars
                        val color = if (filled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
                        Box(
                            modifier = Modifier
                                .size(width = 12.dp, height = 6.dp)
                                .background(color, shape = RoundedCornerShape(1.dp))
                        )
                    }
                }
            }

            // Info zur Fahrradposition (OCCUPIED/AVAILABLE) hinzufügen
            val bikeStateText = mainViewModel.getBikeStatusLabel(bike)
            val lockStateText = mainViewModel.getLockStatusLabel(bike)
            // Either label alone is shown, or both joined by a space; with neither the line is
            // skipped.
            if (bikeStateText != null || lockStateText != null) {
                Text(
                    text = listOfNotNull(bikeStateText, lockStateText).joinToString(" "),
                    modifier = Modifier.padding(top = 4.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            // Each button sends a target state and lock state to handleBikeAction: available goes
            // to requested, and requested goes to occupied with unlocking, or to canceled.
            if (isLoggedIn) {
                if (bike.state == "available") {
                    Button(onClick = { mainViewModel.handleBikeAction(bike, "requested", null) }, modifier = Modifier.fillMaxWidth()) {
                        Text(text = "Ausleihen", style = MaterialTheme.typography.labelLarge)
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                }
                if (bike.state == "requested") {
                    Button(onClick = { mainViewModel.handleBikeAction(bike, "occupied", "unlocking")}, modifier = Modifier.fillMaxWidth()) {
                        Text(text = "Aufschließen", style = MaterialTheme.typography.labelLarge)
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    Button(onClick = { mainViewModel.handleBikeAction(bike, "canceled", null) }, modifier = Modifier.fillMaxWidth()) {
                        Text(text = "Anfrage zurückziehen", style = MaterialTheme.typography.labelLarge)
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                }
                if (bike.state == "occupied") {
                    // A bike still unlocking offers unlocking again, and since its lock_state is
                    // not "locked", the else branch below also adds the lock button.
                    if (bike.lock_state == "unlocking") {
                        Button(onClick = { mainViewModel.handleBikeAction(bike, "occupied", "unlocking")}, modifier = Modifier.fillMaxWidth()) {
                            Text(text = "Aufschließen", style = MaterialTheme.typography.labelLarge)
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                    }
                    // Only a locked bike can end the rental, which sends available with locked;
                    // any other lock_state, null included, gets the lock button.
                    if (bike.lock_state == "locked") {
                        Button(onClick = { mainViewModel.handleBikeAction(bike, "occupied", "unlocking")}, modifier = Modifier.fillMaxWidth()) {
                            Text(text = "Aufschließen", style = MaterialTheme.typography.labelLarge)
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                        Button(onClick = { mainViewModel.handleBikeAction(bike, "available", "locked")}, modifier = Modifier.fillMaxWidth()) {
                            Text(text = "Ausleihe beenden", style = MaterialTheme.typography.labelLarge)
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                    } else {
                        Button(onClick = { mainViewModel.handleBikeAction(bike, "occupied", "locking") }, modifier = Modifier.fillMaxWidth()) {
                            Text(text = "Abschließen", style = MaterialTheme.typography.labelLarge)
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                    }
                }
            } else {
                // Logged-out users see only this button, which leads to the login screen, plus the
                // rental texts below.
                Button(onClick = { navController.navigate(Screen.Login.route) }, modifier = Modifier.fillMaxWidth()) {
                    Text(text = "Zum Login", style = MaterialTheme.typography.labelLarge)
                }
                Spacer(modifier = Modifier.height(8.dp))
            }

            // Each value is joined with ": ", so ["Preis", "1 €"] shows as "Preis: 1 €"; lines
            // follow the map's iteration order.
            bike.rental_description?.rental_info?.values?.forEach { pair ->
                Text(
                    text = pair.joinToString(": "),
                    modifier = Modifier.padding(top = 2.dp),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            // Tariff elements are printed in the same format after an 8.dp gap, which is drawn
            // even when both maps are absent.
            bike.rental_description?.tarif_elements?.values?.forEach { pair ->
                Text(
                    text = pair.joinToString(": "),
                    modifier = Modifier.padding(top = 2.dp),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Top bar of the vehicles list: the station's name, or its id while the name is not known yet,
 * and a back arrow.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VehiclesTopBar(
    currentStationId: String?,
    currentStationName: String,
    navController: NavHostController
) {
    // An empty name falls through to the id; with neither, the generic title is used.
    val title = when {
        currentStationName.isNotEmpty() -> currentStationName
        currentStationId != null -> "Station $currentStationId"
        else -> "Mieträder"
    }
    Column {
        // WindowInsets(0) stops the bar from adding system insets, since the Scaffold's top
        // padding already places the content, and the bar's height is fixed at 48.dp.
        TopAppBar(
            modifier = Modifier.height(48.dp),
            windowInsets = WindowInsets(0),
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.primary,
                titleContentColor = MaterialTheme.colorScheme.onPrimary,
                navigationIconContentColor = MaterialTheme.colorScheme.onPrimary
            ),
            title = { Text(text = title) },
            navigationIcon = { NavigationIcon(navController) }
        )
        // Thin divider in a faded onPrimary colour, inset 16.dp on each side, drawn under the bar.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            thickness = 1.dp,
            color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.2f)
        )
    }
}

/**
 * Shows the server's response text in the snackbar; suspends until it is dismissed or times out.
 */
suspend fun responseSnackbar(snackbarHostState: SnackbarHostState, text: String) {
    snackbarHostState.showSnackbar(message = text)
}
