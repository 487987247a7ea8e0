/*
 * Shows a Bluetooth LE device search screen that works in two modes, chosen by whether a target
 * device name is given. With a target, a scan starts by itself, only matching devices are kept,
 * and the first match stops the scan and is handed to onDeviceSelected. If nothing matches within
 * six seconds, a card offers to go back or retry. Without a target, the user starts and stops the
 * scan by hand and picks a registered device from a list. The composable and the two private
 * helpers share the same MutableState holders, so a change made by either helper is reflected in
 * the UI.
 */
package eu.evlerex.jalranex.ui.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import eu.evlerex.jalranex.BleDevice
import eu.evlerex.jalranex.BleManager
import eu.evlerex.jalranex.BluetoothEnabler.Status
import eu.evlerex.jalranex.enums.modes.ScanFilterModes
import eu.evlerex.jalranex.getBluetoothEnabler
import eu.evlerex.jalranex.interfaces.ScanEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val LOG_TAG = "FindDevicesScreen"

@Composable
fun FindDevicesScreen(
    targetDeviceName: String? = null,
    targetBikeName: String? = null, // Radname für die Anzeige
    onDeviceSelected: (BleDevice) -> Unit,
    onBackToMap: (() -> Unit)? = null
) {
    // This runs on every recomposition, not only on first display, so it prints once per redraw.
    println("FindDevicesScreen: targetDeviceName=$targetDeviceName, targetBikeName=$targetBikeName")
    val coroutineScope = rememberCoroutineScope()
    val foundDevices = remember { mutableStateOf(listOf<BleDevice>()) }
    val isScanning = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Starts as Available until startBleScan has queried the real status, so the settings button
    // stays hidden before the first check.
    val bluetoothStatus = remember { mutableStateOf<Status>(Status.Available) }
    val showTimeoutOption = remember { mutableStateOf(false) }
    // remember keeps the same manager reference across recompositions, so the listener and the
    // effects below all talk to one instance.
    val bleManager = remember { BleManager.getInstance() }

    // Collects found devices and auto-selects the target device when it shows up
    val scanEventListener = remember(targetDeviceName) {
        object : ScanEventListener {
            override fun onEvent(event: BleManager.ScanEvent) {
                // Events without a device are ignored.
                event.device()?.let { device ->
                    if (foundDevices.value.any { it.mac == device.mac }) return
                    // Matching is a case-insensitive substring test on either the name or the MAC.
                    // For example, target "C3:4F" matches MAC "00:11:22:33:C3:4F" even when the
                    // name is null. A null name counts as no match, not as an error.
                    val isTargetDevice = targetDeviceName?.let { target ->
                        device.name?.contains(target, ignoreCase = true) == true ||
                                device.mac.contains(target, ignoreCase = true)
                    } ?: false
                    // Without a target every new device is listed; with a target, non-matching
                    // devices are dropped and never shown.
                    if (targetDeviceName == null || isTargetDevice) {
                        foundDevices.value = foundDevices.value + device
                        println("ScanEvent: Added device ${device.name} [${device.mac}]")
                    }
                    if (isTargetDevice) {
                        println("Auto-found target device: $targetDeviceName")
                        // The scan is stopped and the flag cleared before the callback, so
                        // navigation triggered by onDeviceSelected does not leave a scan running
                        // or the spinner shown.
                        bleManager.stopBleScan(); isScanning.value = false
                        onDeviceSelected(device)
                    }
                }
            }
        }
    }

    DisposableEffect(bleManager, scanEventListener) { // Reagiere auf bleManager Änderung
        // Registration happens whenever the manager or listener changes; onDispose stops the scan
        // when the screen leaves the composition or before the listener is swapped.
        bleManager.setScanEventListener(scanEventListener)
        onDispose { stopBleScan(bleManager, isScanning) }
    }

    // Start scan automatically when targetDeviceName is available
    LaunchedEffect(targetDeviceName) {
        // The isScanning guard avoids a second start when the effect re-runs while a scan is
        // already active.
        if (targetDeviceName != null && !isScanning.value) {
            startBleScan(
                coroutineScope,
                targetDeviceName,
                bleManager,
                scanEventListener,
                bluetoothStatus,
                errorMessage,
                foundDevices,
                isScanning,
                showTimeoutOption // Pass down the state
            )
        }
    }

    // Timeout für Verbindungsversuch (nur wenn targetDeviceName gesetzt ist)
    LaunchedEffect(isScanning.value, targetDeviceName, showTimeoutOption.value) {
        if (isScanning.value && targetDeviceName != null) {
            delay(6000) // 6 seconds timeout
            // The flag is re-checked after the delay because the scan may have ended while
            // waiting.
            if (isScanning.value) { // Still scanning/connecting after timeout
                showTimeoutOption.value = true
                println("FindDevicesScreen: Timeout reached for $targetDeviceName")
            }
        } else {
            // Clearing the flag also restarts this effect, which then runs the else branch again
            // with no further change.
            showTimeoutOption.value = false // Reset if scanning finishes or no target
        }
    }


    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Anzeige von Radname und BLE-ID, wenn gesetzt
        if (targetDeviceName != null) {
            // A null targetBikeName becomes an empty string, leaving two spaces between "Mietrad"
            // and "mit".
            Text(
                text = "Suche Mietrad ${targetBikeName ?: ""} mit ID $targetDeviceName ...",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(24.dp))

            // The spinner is hidden once the timeout card is shown, even though isScanning is
            // still true.
            if (isScanning.value && !showTimeoutOption.value) {
                CircularProgressIndicator()
                Spacer(Modifier.height(16.dp))
                Text("Verbindung wird hergestellt...")
            }

            if (showTimeoutOption.value) {
                Card(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 8.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            "Mietradschloss konnte nicht gefunden werden.",
                            color = MaterialTheme.colorScheme.onErrorContainer,
                            style = MaterialTheme.typography.bodyLarge,
                            textAlign = TextAlign.Center
                        )
                        Spacer(Modifier.height(16.dp))
                        // Stops the scan before navigating back, so no listener events arrive
                        // after leaving.
                        Button(
                            onClick = {
                                stopBleScan(bleManager, isScanning)
                                onBackToMap?.invoke()
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Zurück zur Karte") }
                        Spacer(Modifier.height(8.dp))
                        // Retrying does not stop the running scan first; startBleScan clears the
                        // list and the timeout flag, and isScanning stays true; the cleared flag
                        // restarts the timeout effect.
                        TextButton(onClick = {
                            // Restart the connection attempt for the target device
                            startBleScan(
                                coroutineScope,
                                targetDeviceName,
                                bleManager,
                                scanEventListener,
                                bluetoothStatus,
                                errorMessage,
                                foundDevices,
                                isScanning,
                                showTimeoutOption
                            )
                        }) { Text("Erneut versuchen") }
                    }
                }
            }
        }

        // Only startBleScan sets this message, and only when Bluetooth is not Available; a
        // successful start clears it.
        errorMessage.value?.let { errorMsg ->
            Text(
                text = errorMsg,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(8.dp))
            // The settings button appears only for states the user can change, not for Unsupported
            // or other statuses.
            if (bluetoothStatus.value == Status.Disabled || bluetoothStatus.value == Status.Unauthorized) {
                Button(onClick = { getBluetoothEnabler().enable() }) { Text("Einstellungen") }
            }
            Spacer(Modifier.height(16.dp))
        }

        // Manual mode: the list and the start/stop button are shown only when no target was passed
        // in.
        if (targetDeviceName == null) {
            Spacer(Modifier.height(16.dp))
            if (onBackToMap != null) {
                Button(
                    onClick = { onBackToMap() },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Zurück zur Karte") }
            }
            // The button toggles on isScanning, so one control both starts the scan and stops it.
            Button(onClick = {
                if (!isScanning.value) startBleScan(
                    coroutineScope, targetDeviceName, bleManager, scanEventListener,
                    bluetoothStatus, errorMessage, foundDevices, isScanning, showTimeoutOption
                ) else stopBleScan(
                    bleManager,
                    isScanning
                )
            }) {
                Text(if (isScanning.value) "Scan stoppen" else "Scan starten")
            }
            Spacer(Modifier.height(16.dp))
            // With no devices, the view shows either a spinner (scanning) or a hint (stopped).
            // Once any device is found, the list is shown whether or not the scan is still
            // running, and it stays after stopping.
            if (isScanning.value && foundDevices.value.isEmpty()) {
                CircularProgressIndicator()
                Text("Suche nach Geräten...", modifier = Modifier.padding(top = 8.dp))
            } else if (!isScanning.value && foundDevices.value.isEmpty()) {
                Text("Keine Geräte gefunden. Drücken Sie 'Scan starten'.")
            } else {
                // weight(1f) lets the list take the remaining height of the parent Column instead
                // of measuring unbounded.
                LazyColumn(modifier = Modifier.weight(1f)) {
                    // The list snapshot is read once here, so the click handler below searches the
                    // same list the rows were built from.
                    val devices = foundDevices.value
                    // Using the MAC as the key relies on the listener's de-duplication by MAC.
                    items(devices, key = { it.mac }) { deviceToDisplay ->
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.surface
                            )
                        ) {
                            Row(
                                modifier = Modifier.padding(12.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column {
                                    Text(
                                        text = deviceToDisplay.name ?: "Unbekanntes Gerät",
                                        fontWeight = FontWeight.Bold,
                                        fontSize = 16.sp,
                                        color = MaterialTheme.colorScheme.onSurface
                                    )
                                    Text(
                                        text = "MAC: ${deviceToDisplay.mac}",
                                        fontWeight = FontWeight.Normal,
                                        fontSize = 10.sp,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                    Text(
                                        text = if (deviceToDisplay.isRegistered) "✅ Registriert" else "❓ Nicht registriert",
                                        fontSize = 12.sp,
                                        color = if (deviceToDisplay.isRegistered)
                                            MaterialTheme.colorScheme.tertiary
                                        else
                                            MaterialTheme.colorScheme.error
                                    )
                                }

                                Column(horizontalAlignment = Alignment.End) {
                                    Text(
                                        text = "RSSI: ${deviceToDisplay.rssi} dBm",
                                        fontSize = 12.sp,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                    Text(
                                        text = if (deviceToDisplay.isUnlocked) "🔓 Entsperrt" else "🔒 Gesperrt",
                                        fontSize = 12.sp,
                                        color = if (deviceToDisplay.isUnlocked)
                                            MaterialTheme.colorScheme.secondary
                                        else
                                            MaterialTheme.colorScheme.primary
                                    )
                                }

                                // Only registered devices can be chosen, because the button is
                                // disabled otherwise.
                                Button(
                                    onClick = {
                                        println("Device clicked: ${deviceToDisplay.mac} - ${deviceToDisplay.name} - ${deviceToDisplay.id}")
                                        bleManager.stopBleScan()
                                        isScanning.value = false
                                        val registeredDevice = devices.find { it.mac == deviceToDisplay.mac }
                                        registeredDevice?.let { onDeviceSelected(it) }
                                    },
                                    enabled = deviceToDisplay.isRegistered,
                                    modifier = Modifier.padding(start = 8.dp)
                                ) {
                                    Text(if (deviceToDisplay.isRegistered) "Verbinden" else "Nicht registriert")
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// Helper-Funktion zum Starten des BLE-Scans
private fun startBleScan(
    scope: CoroutineScope,
    targetDeviceName: String?,
    bleManager: BleManager,
    scanEventListener: ScanEventListener, // Listener als Parameter übergeben
    bluetoothStatus: MutableState<Status>,
    errorMessage: MutableState<String?>,
    foundDevices: MutableState<List<BleDevice>>,
    isScanning: MutableState<Boolean>,
    showTimeoutOption: MutableState<Boolean>
) {
    // All work runs in the screen's coroutine scope, so it is cancelled when the screen leaves the
    // composition.
    scope.launch {
        val result = getBluetoothEnabler().getStatus()
        // The status is stored before branching, so the UI can decide on the settings button even
        // when the scan does not start.
        bluetoothStatus.value = result

        if (result == Status.Available) {
            errorMessage.value = null
            // The list and the timeout flag are reset before isScanning is set. A retry while
            // already scanning therefore starts from an empty list, and the cleared flag restarts
            // the timeout effect.
            foundDevices.value = emptyList() // Reset device list
            isScanning.value = true // Auto-start scan attempt
            showTimeoutOption.value = false // Reset timeout indicator
            // Without a target, the scan filters on this fixed prefix instead of listing every
            // nearby device.
            val deviceNamePrefix = targetDeviceName ?: "ishareit"
            // The same listener instance registered in the DisposableEffect is passed here as
            // well.
            bleManager.startBleScan(ScanFilterModes.DEVICE_NAME, deviceNamePrefix, scanEventListener)
        } else {
            // Available never reaches this branch. Any status not named here is shown with its own
            // string form.
            errorMessage.value = when (result) {
                Status.Disabled -> "Bluetooth ist deaktiviert. Bitte in den Einstellungen aktivieren."
                Status.Unauthorized -> "Bluetooth-Berechtigung verweigert. Bitte in den Einstellungen gewähren."
                Status.Unsupported -> "Bluetooth wird auf diesem Gerät nicht unterstützt."
                else -> "Bluetooth ist nicht verfügbar (Status: $result)"
            }
        }
    }
}

// Helper function to stop BLE scan
private fun stopBleScan(
    bleManager: BleManager,
    isScanning: MutableState<Boolean>
) {
    // The manager is told to stop first, then the flag is cleared, which removes the spinner and
    // resets the timeout effect.
    bleManager.stopBleScan()
    isScanning.value = false
}
