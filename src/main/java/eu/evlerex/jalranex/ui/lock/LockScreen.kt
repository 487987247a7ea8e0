/*
 * Builds the smart-lock flow in Compose. ConnectGATTLockScreen takes the bike from the pending
 * navigation request and hosts a device search. Once both a device and a matching rented bike are
 * known, LockScreen drives a LockViewModel through connecting, authenticating, toggling the lock
 * and ending the rental. LockScreen keeps its own local state (whether the bike was seen occupied,
 * the full-screen result and the feedback dialog) and updates it from the view model's uiState
 * through effects. LockScreenContent and LockScreenCardContent only render that state and hand
 * taps back as callbacks. Disposal effects stop the scan or disconnect the device when a screen
 * leaves composition.
 */
package eu.evlerex.jalranex.ui.lock

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import dev.icerock.moko.geo.LatLng
import eu.evlerex.jalranex.BleDevice
import eu.evlerex.jalranex.BleManager
import eu.evlerex.jalranex.MainViewModel
import eu.evlerex.jalranex.data.Bikes
import eu.evlerex.jalranex.data.ShareeRoot
import eu.evlerex.jalranex.enums.states.BleDeviceStates
import eu.evlerex.jalranex.ui.compose.BluetoothSampleBox
import eu.evlerex.jalranex.ui.compose.FindDevicesScreen
import eu.evlerex.jalranex.ui.theme.JalraNexTheme
import jalranex.shared.generated.resources.Res
import jalranex.shared.generated.resources.smartlock_label
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.compose.resources.stringResource

@Composable
fun ConnectGATTLockScreen(
    mainViewModel: MainViewModel,
    onBack: () -> Unit
) {
    // The request is collected here but read only once, by the remember on the next line.
    val navigateToBleLock = mainViewModel.navigateToBleLock.collectAsState()
    // Captures the bike at first composition. Later emissions of navigateToBleLock, including the
    // clearing done by onBleLockNavigated, do not change it, so the screen keeps the bike it was
    // opened for.
    val bikes = remember { navigateToBleLock.value }

    // View state for this screen
    val selectedBleDevice = remember { mutableStateOf<BleDevice?>(null) }

    // Built once here and handed to the search scaffold. LockScreenContent builds an equal set for
    // its own top bar.
    val topAppBarColors = TopAppBarDefaults.topAppBarColors(
        containerColor = MaterialTheme.colorScheme.primary,
        navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
        titleContentColor = MaterialTheme.colorScheme.onPrimary,
    )
    // Passed on as a State object rather than its value, so the content reads the newest bike list
    // on every recomposition.
    val bikesSharee = mainViewModel.bikesSharee.collectAsState()
    // Keyed on Unit, so this runs only when the whole route leaves composition. At that point it
    // stops any scan the device search started.
    DisposableEffect(Unit) {
        onDispose { mainViewModel.stopScanForDevices() }
    }
    BluetoothSampleBox {
        // Every change of the selected device, including a reset to null, animates from the old
        // content to a new one. The content lambda ignores its target argument because
        // ConnectGATTLockScreenContent remembers the device itself.
        AnimatedContent(
            targetState = selectedBleDevice.value,
            label = "Selected device animation"
        ) {
            ConnectGATTLockScreenContent(
                bikes,
                mainViewModel,
                onBack,
                topAppBarColors,
                selectedBleDevice,
                bikesSharee
            )
        }
    }
}

@Composable
fun LockScreen(
    mainViewModel: MainViewModel,
    bike: Bikes,
    device: BleDevice,
    currentLocation: StateFlow<LatLng?>,
    onClose: () -> Unit
) {
    // The shared BleManager is fetched once and handed to every LockViewModel this screen creates.
    val manager = remember { BleManager.getInstance() }

    // Keyed by the device and the bike's number. A new device or a different bike creates a fresh
    // LockViewModel, which disconnects the old one through the DisposableEffect and connects again
    // through the first LaunchedEffect. Changes to other fields of the same bike keep the current
    // view model. Bike updates flow back through updateBikes into the list that
    // ConnectGATTLockScreenContent reads.
    val viewModel = remember(device, bike.bike) {
        LockViewModel(
            bike = bike,
            device = device,
            manager = manager,
            currentLocation = currentLocation,
            onBikeUpdated = { mainViewModel.updateBikes(it) }
        )
    }
    val uiState by viewModel.uiState.collectAsState()

    val stationsSharee by mainViewModel.stationsSharee.collectAsState()
    val responseRoot by mainViewModel.responseRoot.collectAsState()
    // Tries three sources in order: the sharee station list, the stations of responseRoot, then
    // the first lastUsed entry whose operator_station equals the bike's station. For example, a
    // station found only in lastUsed takes that entry's operator_stationname. If all three fail,
    // the card leaves out the station line.
    val stationName = remember(stationsSharee, responseRoot, bike.station) {
        stationsSharee?.shareejson?.stations?.get(bike.station)?.description
            ?: responseRoot?.shareejson?.stations?.get(bike.station)?.description
            ?: responseRoot?.shareejson?.lastUsed?.values?.firstOrNull { it.operator_station == bike.station }?.operator_stationname
            ?: ""
    }

    // The rental counts as finished only once this screen has seen the bike occupied. A bike that
    // is already available when the screen opens gets no success overlay and no feedback dialog.
    var wasOccupied by remember { mutableStateOf(false) }
    // The first value chooses success or error colours and icon, the second is the text shown.
    // Null hides the overlay.
    var fullscreenResult by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    var showFeedbackScreen by remember { mutableStateOf(false) }

    // Disconnects whenever the view model is replaced or the screen leaves composition, so no
    // connection outlives the screen that owns it.
    DisposableEffect(viewModel) {
        onDispose {
            viewModel.disconnectDevice()
        }
    }
    // Runs once per viewModel. It connects only when no connection state is known yet or the device is
    // disconnected, so an existing connection is not started twice.
    LaunchedEffect(viewModel) {
        if (uiState.bleDeviceState == null || uiState.bleDeviceState == BleDeviceStates.DISCONNECTED) {
            viewModel.connectDevice()
        }
    }

    // Authentication starts each time the state becomes CONNECTED_OVERALL, including after a
    // reconnect triggered from the card.
    LaunchedEffect(uiState.bleDeviceState) {
        if (uiState.bleDeviceState == BleDeviceStates.CONNECTED_OVERALL) {
            viewModel.authenticateDevice()
        }
    }

    // Reruns whenever the bike state or the error message changes, so each transition is handled
    // as it arrives.
    LaunchedEffect(uiState.bikeState, uiState.errorMessage) {
        if (uiState.bikeState == "occupied") wasOccupied = true
        if (uiState.bikeState == "available" && wasOccupied) {
            // A change from occupied to available shows the success overlay for 3 seconds, then
            // the feedback dialog. The dialog stays until it is sent or dismissed.
            fullscreenResult = true to ""
            delay(3000)
            fullscreenResult = null
            showFeedbackScreen = true
        }
        // An error that arrives while loading, after the bike was occupied, shows the error
        // overlay for 4 seconds. The German fallback text is used if the message is gone by then.
        // Clearing the error afterwards removes it from the card as well. The rerun that clearing
        // causes does nothing, because errorMessage is then null.
        if (uiState.errorMessage != null && wasOccupied && uiState.isLoading) {
            fullscreenResult = false to (uiState.errorMessage ?: "Fehler beim beenden der Miete")
            delay(4000)
            fullscreenResult = null
            viewModel.clearErrorMessage()
        }
    }

    // Later children are drawn on top: the card content, then the spinner, the permission dialog,
    // the result overlay and the feedback dialog.
    Box(modifier = Modifier.fillMaxSize()) {
        LockScreenContent(
            bike = bike,
            stationName = stationName,
            uiState = uiState,
            onClose = onClose,
            onToggleLockState = viewModel::toggleLockState,
            onEndRental = viewModel::endRental,
            onReconnectAndToggle = viewModel::reconnectAndToggle,
        )
        // This is the same condition that disables the card's buttons, so the spinner shows
        // exactly while the actions are locked.
        if (uiState.isLoading || uiState.showAuthInProgress || uiState.isLockOperationInProgress) {
            CircularProgressIndicator(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(50.dp)
            )
        }

        // Both buttons and a tap outside the dialog dismiss the rationale. The confirm button
        // first opens the app settings through MainViewModel.
        if (uiState.showLocationPermissionRationale) {
            AlertDialog(
                onDismissRequest = { viewModel.dismissLocationPermissionRationale() },
                title = { Text("Standort benötigt") },
                text = {
                    Text("Der Standort wird benötigt, um Ihre Miete abzuschließen und Ihren Aufenthaltsort für den Vermieter sichtbar zu machen. Bitte erteilen Sie die Berechtigung in den App-Einstellungen.")
                },
                confirmButton = {
                    Button(onClick = {
                        mainViewModel.openAppSettings()
                        viewModel.dismissLocationPermissionRationale()
                    }) {
                        Text("App-Einstellungen öffnen")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { viewModel.dismissLocationPermissionRationale() }) {
                        Text("Abbrechen")
                    }
                }
            )
        }

        // Covers the whole screen, including the card, while set. Success uses a fixed teal colour
        // and failure uses the theme's error colour.
        fullscreenResult?.let { (isSuccess, message) ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(if (isSuccess) Color(0xFF009899) else MaterialTheme.colorScheme.error)
                    .padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        imageVector = if (isSuccess) Icons.Filled.CheckCircle else Icons.Filled.Error,
                        contentDescription = null,
                        modifier = Modifier.size(120.dp),
                        tint = Color.White
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    Text(
                        text = message,
                        color = Color.White,
                        style = MaterialTheme.typography.headlineMedium,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }

        // Starting bars come from the lock's battery percentage divided by 20 with integer
        // division. For example, 85 % gives 4 bars, 100 % gives 5 and 19 % gives 0. An unknown
        // level also gives 0.
        if (showFeedbackScreen) {
            // Sending passes the negation of the "bike is fine" checkbox to submitFeedback and
            // then closes the screen. Dismissing closes it without sending anything.
            FeedbackScreen(
                initialBatteryBars = uiState.smartlockBatteryLevel?.let { it / 20 } ?: 0,
                onDismiss = onClose,
                onSubmit = { finalBatteryBars, bikeOkay, msg ->
                    mainViewModel.submitFeedback(
                        bike.uri_operator,
                        bike.bike,
                        finalBatteryBars,
                        !bikeOkay,
                        msg
                    )
                    onClose()
                }
            )
        }
    }
}

/**
 * Keeps the dialog's values locally. initialBatteryBars is read only at first composition, so
 * later changes to the argument do not reset a selection the user already made.
 */
@Composable
fun FeedbackScreen(
    initialBatteryBars: Int,
    onDismiss: () -> Unit,
    onSubmit: (batteryBars: Int, bikeOkay: Boolean, message: String) -> Unit
) {
    var batteryBars by remember { mutableStateOf(initialBatteryBars) }
    var bikeOkay by remember { mutableStateOf(true) }
    var feedbackMessage by remember { mutableStateOf("") }

    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Rückmeldung") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
            ) {
                Text("Rückmeldung", style = MaterialTheme.typography.titleMedium)
                Spacer(modifier = Modifier.height(16.dp))
                Text("Akkustand (Balken):", style = MaterialTheme.typography.bodyMedium)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Draws five bars. Tapping bar i sets the value to i and fills bars 1 through
                    // i in the primary colour. For example, an initial value of 4 fills the first
                    // four bars, and tapping the second then leaves two filled. After any tap the
                    // value lies between 1 and 5; 0 can only come from the initial value.
                    for (i in 1..5) {
                        val barHeight = 20.dp
                        val barWidth = 40.dp
                        Box(
                            modifier = Modifier
                                .size(barWidth, barHeight)
                                .background(
                                    if (i <= batteryBars) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                                    shape = RoundedCornerShape(2.dp)
                                )
                                .clickable { batteryBars = i }
                        )
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))
                // A tap on the row and a tap on the checkbox both flip the same flag, so the whole
                // line acts as one toggle.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth().clickable { bikeOkay = !bikeOkay }
                ) {
                    Checkbox(checked = bikeOkay, onCheckedChange = { bikeOkay = it })
                    Text("Das Mietrad ist in Ordnung", modifier = Modifier.padding(start = 8.dp))
                }

                Spacer(modifier = Modifier.height(16.dp))
                // Fixed at 120 dp tall, showing at most five lines. The text itself is not limited
                // in length.
                OutlinedTextField(
                    value = feedbackMessage,
                    onValueChange = { feedbackMessage = it },
                    modifier = Modifier.fillMaxWidth().height(120.dp),
                    label = { Text("Rückmeldung") },
                    maxLines = 5
                )
            }
        },
        confirmButton = {
            Button(onClick = {
                onSubmit(batteryBars, bikeOkay, feedbackMessage)
            }) {
                Text("Senden")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Abbrechen")
            }
        }
    )
}

/**
 * Stateless: everything shown comes from the arguments, which lets the preview render it without a
 * view model or a device.
 */
@Composable
fun LockScreenContent(
    bike: Bikes,
    stationName: String,
    uiState: LockScreenUiState,
    onClose: () -> Unit,
    onToggleLockState: () -> Unit,
    onEndRental: () -> Unit,
    onReconnectAndToggle: () -> Unit,
) {
    Scaffold(
        topBar = {
            Column {
                // Fixed at 48 dp with zero insets, so the bar is not padded for the status bar.
                // The same setup is used in the search scaffold.
                TopAppBar(
                    title = { LockScreenTopBarTitle() },
                    navigationIcon = { LockScreenNavigationIcon(onClose) },
                    modifier = Modifier.height(48.dp),
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
                        titleContentColor = MaterialTheme.colorScheme.onPrimary,
                    ),
                    windowInsets = WindowInsets(0, 0, 0, 0), // Remove all insets
                )
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    thickness = 1.dp,
                    color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.2f)
                )
            }
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(16.dp))

            // An occupied bike gets the secondary container colours. Every other state uses the
            // default card colours.
            Card(
                modifier = Modifier.fillMaxWidth(),
                elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
                colors = if (uiState.bikeState == "occupied") {
                    CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.secondaryContainer,
                        contentColor = MaterialTheme.colorScheme.onSecondaryContainer
                    )
                } else CardDefaults.cardColors()
            ) {
                LockScreenCardContent(
                    stationName = stationName,
                    bike = bike,
                    uiState = uiState,
                    onReconnectAndToggle = onReconnectAndToggle,
                    onToggleLockState = onToggleLockState,
                    onEndRental = onEndRental,
                )
            }
            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}

/**
 * Shows an authenticated lock on an occupied bike, so the card shows both the toggle button and
 * the end-rental button.
 */
@Preview(showBackground = true)
@Composable
fun LockScreenPreview() {
    val sampleBike = Bikes(
        "Test Bike", "B123",
        "Test Station", "http://test.com",
        null, null, "ID123",
        null, null, null, null, null,
        "00:45:00", null
    )
    val sampleUiState = LockScreenUiState(
        connectionStatusText = "Verbunden",
        bleDeviceState = BleDeviceStates.AUTHENTICATED,
        isLockClosed = true,
        bikeState = "occupied",
        lockButtonText = "Schloss öffnen"
    )
    JalraNexTheme {
        LockScreenContent(
            bike = sampleBike,
            stationName = "Test Station",
            uiState = sampleUiState,
            onClose = {},
            onToggleLockState = {},
            onEndRental = {},
            onReconnectAndToggle = {}
        )
    }
}

/**
 * Content of the lock route. Until a device is selected it searches for the lock: for the bike's
 * ilockit_ID, or, without a bike, by hand. The selected device is then opened on the lock screen
 * together with the bike; the bike is taken from the latest bike list when that holds it, so
 * updates from the lock screen show, and in the manual search it is the rented bike whose
 * ilockit_ID the device's name contains.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectGATTLockScreenContent(
    bikes: Bikes?,
    mainViewModel: MainViewModel,
    onBack: () -> Unit,
    topAppBarColors: TopAppBarColors,
    selectedBleDevice: MutableState<BleDevice?>,
    bikesSharee: State<ShareeRoot?>
) {
    // ConnectGATTLockScreen has read the navigation request by now. Clearing it keeps the
    // vehicles list from opening this screen again when the user returns to it.
    LaunchedEffect(Unit) {
        mainViewModel.onBleLockNavigated()
    }
    // AnimatedContent composes one content per selected device and keeps the outgoing one during the
    // transition: each keeps the device it was composed for, so the outgoing search does not open a
    // second lock screen (whose disposal would disconnect the device the new one connects).
    val device = remember { selectedBleDevice.value }
    // Looks up the newest occupied bikes on each recomposition, so updates made from the lock
    // screen replace stale data.
    val occupiedBikes = bikesSharee.value?.shareejson?.bikes_occupied?.values
    // With a bike from navigation, the occupied entry with the same bike number is used, falling
    // back to the navigated bike itself. In that case the bike is never null. Without one, a
    // rented bike matches when its non-empty ilockit_ID appears in the device name, ignoring case.
    // For example, lock ID "ab12" matches a device named "ILOCKIT_AB12". With no device yet,
    // nothing matches.
    val bike = if (bikes != null) {
        occupiedBikes?.firstOrNull { it.bike == bikes.bike } ?: bikes
    } else {
        occupiedBikes?.firstOrNull { occupied ->
            val lockId = occupied.ilockit_ID
            !lockId.isNullOrEmpty() && device?.name?.contains(lockId, ignoreCase = true) == true
        }
    }

    // When both are known, the lock screen replaces the search. The return skips the search
    // scaffold for this composition.
    if (device != null && bike != null) {
        LockScreen(
            mainViewModel = mainViewModel,
            bike = bike,
            device = device,
            currentLocation = mainViewModel.currentLocation,
            onClose = onBack
        )
        return
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { LockScreenTopBarTitle() },
                navigationIcon = { LockScreenNavigationIcon(onBack) },
                modifier = Modifier.height(48.dp),
                colors = topAppBarColors,
                windowInsets = WindowInsets(0, 0, 0, 0),
            )
        },
    ) { innerPadding ->
        Box(modifier = Modifier.padding(innerPadding)) {
            // Without a bike the target names are null, which gives the manual search. With a
            // bike, the search looks for that bike's lock ID.
            if (device == null) {
                FindDevicesScreen(
                    targetDeviceName = bike?.ilockit_ID,
                    targetBikeName = bike?.bike,
                    onDeviceSelected = { selectedBleDevice.value = it },
                    onBackToMap = onBack
                )
            } else {
                // A lock picked by hand that belongs to none of the user's rentals.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Zum Schloss ${device.name ?: device.mac} gibt es keine Miete.",
                        color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    // Clearing the selection makes AnimatedContent switch back to a content that
                    // starts with no device, which shows the search again.
                    Button(onClick = { selectedBleDevice.value = null }) {
                        Text("Anderes Schloss suchen")
                    }
                }
            }
        }
    }
}

/**
 * Title of the lock screen's top bar.
 */
@Composable
fun LockScreenTopBarTitle() {
    Text(text = stringResource(Res.string.smartlock_label))
}

/**
 * Back arrow of the lock screen's top bar; it leaves the lock screen through onClose.
 */
@Composable
fun LockScreenNavigationIcon(onClose: () -> Unit) {
    IconButton(onClick = onClose) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Zurück"
        )
    }
}

/**
 * The lock card: station, bike, connection and lock state, the lock's battery and the messages,
 * then the actions the state allows. An authenticated lock is opened or closed directly; without
 * that connection the button connects first and then toggles. An occupied bike also offers to end
 * the rental (LockViewModel refuses it while the lock is open). A returned bike shows no actions.
 */
@Composable
fun LockScreenCardContent(
    stationName: String,
    bike: Bikes,
    uiState: LockScreenUiState,
    onReconnectAndToggle: () -> Unit,
    onToggleLockState: () -> Unit,
    onEndRental: () -> Unit,
) {
    // Mirrors the spinner condition in LockScreen. While any operation runs, every action button
    // is disabled.
    val isBusy = uiState.isLoading || uiState.showAuthInProgress || uiState.isLockOperationInProgress
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // LockScreen passes an empty name when no station source knows the bike's station. In that
        // case the station line is left out.
        if (stationName.isNotEmpty()) {
            Text(text = "Station: $stationName", style = MaterialTheme.typography.bodyMedium)
        }
        Text(
            text = "${bike.description}: ${bike.bike}",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        Text(text = "Verbindung: ${uiState.connectionStatusText}", style = MaterialTheme.typography.bodyMedium)
        Text(
            text = if (uiState.isLockClosed) "Schloss: geschlossen" else "Schloss: offen",
            style = MaterialTheme.typography.bodyMedium
        )
        // Battery, status and error lines appear only while the state holds a value for them.
        uiState.smartlockBatteryLevel?.let { level ->
            Text(text = "Akku des Schlosses: $level %", style = MaterialTheme.typography.bodyMedium)
        }
        uiState.lockStatusMessage?.let { message ->
            Text(text = message, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
        }
        uiState.errorMessage?.let { message ->
            Text(text = message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(modifier = Modifier.height(8.dp))

        // A returned bike shows only the ended-rental text and no buttons.
        if (uiState.bikeState == "available") {
            Text(text = "Die Miete ist beendet.", style = MaterialTheme.typography.bodyLarge)
        } else {
            // Only an authenticated lock is toggled directly. In every other connection state the
            // button reconnects first, and its label gets a "connect and" prefix in front of the
            // same action text.
            if (uiState.bleDeviceState == BleDeviceStates.AUTHENTICATED) {
                Button(onClick = onToggleLockState, enabled = !isBusy, modifier = Modifier.fillMaxWidth()) {
                    Text(uiState.lockButtonText)
                }
            } else {
                Button(onClick = onReconnectAndToggle, enabled = !isBusy, modifier = Modifier.fillMaxWidth()) {
                    Text("Verbinden und ${uiState.lockButtonText}")
                }
            }
            // The end-rental button appears only for an occupied bike. Any other state that is not
            // available shows just the lock button.
            if (uiState.bikeState == "occupied") {
                OutlinedButton(onClick = onEndRental, enabled = !isBusy, modifier = Modifier.fillMaxWidth()) {
                    Text("Miete beenden")
                }
            }
        }
    }
}
