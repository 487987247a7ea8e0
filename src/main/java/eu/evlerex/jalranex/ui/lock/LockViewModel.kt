/*
 * Drives the lock screen for one rented bike. A single StateFlow of LockScreenUiState holds all
 * screen state, and BLE device events, user actions and server booking calls all update it. The
 * device is connected, then authenticated with the bike's k_u and k_seed strings; once it reports
 * AUTHENTICATED, the lock state, lock-state notifications and battery level are requested. Opening
 * or closing first reports the booking change to the repository, and the BLE command is written
 * only on an OK reply. The lock's real position comes back through handleLockStateValue, which
 * syncs the server again. Ending the rental needs a closed lock and a known location.
 */
package eu.evlerex.jalranex.ui.lock

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.icerock.moko.geo.LatLng
import eu.evlerex.jalranex.BleDevice
import eu.evlerex.jalranex.BleManager
import eu.evlerex.jalranex.ReadWriteListener
import eu.evlerex.jalranex.LockAuthentication
import eu.evlerex.jalranex.data.AuthDataStore
import eu.evlerex.jalranex.data.Bikes
import eu.evlerex.jalranex.data.ProductRepository
import eu.evlerex.jalranex.data.ShareeRoot
import eu.evlerex.jalranex.data.getDataStore
import eu.evlerex.jalranex.enums.states.BleDeviceStates
import eu.evlerex.jalranex.interfaces.BleDeviceStateListener
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * When currentLocation is null, every location wait below ends with no position. onBikeUpdated
 * receives the server root after each booking call that sends one back.
 */
class LockViewModel(
    private val bike: Bikes,
    private val device: BleDevice,
    private val manager: BleManager,
    private val repository: ProductRepository = ProductRepository(),
    private val authDataStore: AuthDataStore = AuthDataStore(getDataStore()),
    private val currentLocation: StateFlow<LatLng?>? = null,
    private val onBikeUpdated: ((ShareeRoot) -> Unit)? = null
) : ViewModel() {

    /**
     * The starting state comes from the bike snapshot. A lock_state of "locked" gives isLockClosed
     * true and the open-button label, and a null bike.state falls back to "occupied". Readings
     * from the device overwrite these values after authentication.
     */
    private val _uiState = MutableStateFlow(LockScreenUiState(
        isLockClosed = bike.lock_state == "locked",
        bikeState = bike.state ?: "occupied",
        lockButtonText = if (bike.lock_state == "locked") "Schloss öffnen" else "Schloss schließen"
    ))
    val uiState = _uiState.asStateFlow()

    /**
     * TOGGLE records a lock toggle that was asked for before the device was authenticated, so the
     * toggle can run when the AUTHENTICATED event arrives.
     */
    private enum class PendingAction {
        NONE, TOGGLE
    }

    private var pendingAction = PendingAction.NONE

    init {
        // This assignment replaces any listener already set on the device. In each event,
        // isLoading is true only during CONNECTING or AUTHENTICATING, DISCONNECTED hides the auth
        // progress, and AUTHENTICATED clears the lock status message.
        device.bleDeviceStateListener = object : BleDeviceStateListener {
            override fun onEvent(event: BleDevice.StateEvent) {
                val states = event.states
                _uiState.update {
                    it.copy(
                        connectionStatusText = states.name,
                        bleDeviceState = states,
                        isLoading = (states == BleDeviceStates.CONNECTING || states == BleDeviceStates.AUTHENTICATING),
                        showAuthInProgress = if (states == BleDeviceStates.DISCONNECTED) false else it.showAuthInProgress,
                        lockStatusMessage = if (states == BleDeviceStates.AUTHENTICATED) null else it.lockStatusMessage
                    )
                }
                // Setup runs on every AUTHENTICATED event. The pending toggle is reset to NONE
                // before its coroutine starts, so a repeated AUTHENTICATED event cannot run it
                // twice. The 1500 ms delay gives the setup's readLockState reply time to update
                // isLockClosed, which toggleLockState uses to choose between open and close.
                if (states == BleDeviceStates.AUTHENTICATED) {
                    performInitialDeviceSetup()
                    if (pendingAction == PendingAction.TOGGLE) {
                        pendingAction = PendingAction.NONE
                        viewModelScope.launch {
                            kotlinx.coroutines.delay(1500L)
                            toggleLockState()
                        }
                    }
                }
            }
        }
    }

    fun connectDevice() {
        viewModelScope.launch {
            // The loading state is shown at once. The listener later replaces the text with the
            // device state's name.
            _uiState.update { it.copy(connectionStatusText = "Connecting...", isLoading = true) }
            device.connect()
        }
    }

    fun disconnectDevice() {
        viewModelScope.launch {
            device.disconnect()
        }
    }

    /**
     * What happens depends on the current connection state. DISCONNECTED or null connects.
     * CONNECTED_OVERALL authenticates. AUTHENTICATED toggles straight away and clears the pending
     * flag. Any other state leaves TOGGLE pending, and in the first two cases it also waits,
     * running only when an AUTHENTICATED event arrives.
     */
    fun reconnectAndToggle() {
        _uiState.update { it.copy(errorMessage = null) }
        pendingAction = PendingAction.TOGGLE
        val currentState = uiState.value.bleDeviceState
        if (currentState == BleDeviceStates.DISCONNECTED || currentState == null) {
            connectDevice()
        } else if (currentState == BleDeviceStates.CONNECTED_OVERALL) {
            authenticateDevice()
        } else if (currentState == BleDeviceStates.AUTHENTICATED) {
            pendingAction = PendingAction.NONE
            toggleLockState()
        }
    }

    /**
     * Missing keys set an error and make no attempt. A key string that cannot be parsed raises an
     * exception, which sets an error and hides the auth progress.
     */
    fun authenticateDevice() {
        viewModelScope.launch {
            val k_u = bike.k_u
            val k_seed = bike.k_seed
            
            if (k_u == null || k_seed == null) {
                _uiState.update { it.copy(errorMessage = "Authentication keys are missing from server response.") }
                return@launch
            }
            
            try {
                _uiState.update { it.copy(connectionStatusText = "Authenticating ...", showAuthInProgress = true) }
                
                // Each key may be a bracketed decimal list or a hex string. parseToByteArray
                // handles both formats.
                val k_u_bytes = k_u.parseToByteArray()
                val k_seed_bytes = k_seed.parseToByteArray()
                
                // Keep the user key for the later lock commands
                LockAuthentication.userKey = k_u_bytes
                
                // The outcome is not returned here. It arrives as a state event through the
                // listener set in init.
                device.authenticate(k_u_bytes, k_seed_bytes)
            } catch (e: Exception) {
                _uiState.update { it.copy(errorMessage = "Failed to parse authentication keys: ${e.message}", showAuthInProgress = false) }
            }
        }
    }

    /**
     * isLockOperationInProgress blocks overlapping toggles. Every failure path clears it. A
     * successful write leaves it set until handleLockStateValue receives the lock's new position.
     */
    fun toggleLockState() {
        if (uiState.value.isLockOperationInProgress) return
        _uiState.update { it.copy(isLockOperationInProgress = true, errorMessage = null, lockStatusMessage = null) }

        val k_u_bytes = LockAuthentication.userKey
        // An empty stored user key stops the toggle before any server call.
        if (k_u_bytes.isEmpty()) {
            _uiState.update { it.copy(isLockOperationInProgress = false, errorMessage = "Authentication key is missing.") }
            return
        }

        if (uiState.value.isLockClosed) {
            // lock is closed, step-1 (open)
            viewModelScope.launch {
                try {
                    // first() reads the current cookie once. A null cookie aborts without
                    // contacting the server.
                    val cookie = authDataStore.authCookie.first()
                    if (cookie == null) {
                        _uiState.update { it.copy(isLockOperationInProgress = false, errorMessage = "Not authenticated.") }
                        return@launch
                    }
                    
                    // The server is asked before the lock is touched. A refused booking update
                    // therefore leaves the lock physically unchanged.
                    val root = repository.bookingUpdateUnlocking(
                        uri_operator = bike.uri_operator,
                        bike = bike.bike,
                        smartlockBatteryLevel = uiState.value.smartlockBatteryLevel,
                        cookie = cookie
                    )
                    
                    // Success is judged only by the "OK" prefix of response_state. Any other state
                    // shows response_text as the error.
                    if (root.shareejson.response_state.startsWith("OK")) {
                        onBikeUpdated?.invoke(root)
                        // A null state in the reply keeps the previous bikeState.
                        _uiState.update { it.copy(bikeState = root.shareejson.state ?: it.bikeState) }
                        // The callback only reports whether the write was delivered. Confirmation
                        // that the lock opened comes from the lock-state subscription.
                        device.writeLockOpen(k_u_bytes, object : ReadWriteListener() {
                            override fun onEvent(event: BleDevice.ReadWriteEvent?) {
                                handleLockOperationResult(event, true)
                            }
                        })
                    } else {
                        _uiState.update { it.copy(isLockOperationInProgress = false, errorMessage = root.shareejson.response_text) }
                    }
                } catch (e: Exception) {
                    _uiState.update { it.copy(isLockOperationInProgress = false, errorMessage = "Failed to open lock: ${e.message}") }
                }
            }
        } else {
            // lock is open, step-2 (close)
            viewModelScope.launch {
                try {
                    val cookie = authDataStore.authCookie.first()
                    if (cookie == null) {
                        _uiState.update { it.copy(isLockOperationInProgress = false, errorMessage = "Not authenticated.") }
                        return@launch
                    }

                    _uiState.update { it.copy(lockStatusMessage = "Ermittle Standort...") }
                    // Waits for a position for up to 10 tries of 500 ms, about 5 s. If none
                    // appears, closing still goes ahead with null lat and lng.
                    var loc = currentLocation?.value
                    var attempts = 0
                    while (loc == null && attempts < 10) {
                        kotlinx.coroutines.delay(500)
                        loc = currentLocation?.value
                        attempts++
                    }
                    
                    // The location found above, or null, is sent with the locking update.
                    val root = repository.bookingUpdateLocking(
                        uri_operator = bike.uri_operator,
                        bike = bike.bike,
                        smartlockBatteryLevel = uiState.value.smartlockBatteryLevel,
                        lat = loc?.latitude,
                        lng = loc?.longitude,
                        cookie = cookie
                    )
                    
                    if (root.shareejson.response_state.startsWith("OK")) {
                        onBikeUpdated?.invoke(root)
                        // Same prefix check as the open branch. The status message stays visible
                        // until the lock reports its closed state.
                        _uiState.update { it.copy(bikeState = root.shareejson.state ?: it.bikeState, lockStatusMessage = "Schloss wird geschlossen ...") }
                        device.writeLockClose(k_u_bytes, object : ReadWriteListener() {
                            override fun onEvent(event: BleDevice.ReadWriteEvent?) {
                                handleLockOperationResult(event, false)
                            }
                        })
                    } else {
                        _uiState.update { it.copy(isLockOperationInProgress = false, errorMessage = root.shareejson.response_text, lockStatusMessage = null) }
                    }
                } catch (e: Exception) {
                    _uiState.update { it.copy(isLockOperationInProgress = false, errorMessage = "Failed to close lock: ${e.message}", lockStatusMessage = null) }
                }
            }
        }
    }

    /**
     * The guard checks isLockOperationInProgress, but this method sets only isLoading. A running
     * endRental therefore does not block a toggle.
     */
    fun endRental() {
        if (uiState.value.isLockOperationInProgress) return
        _uiState.update { it.copy(isLoading = true, errorMessage = null, lockStatusMessage = "Prüfe Standort...") }
        
        val k_u_bytes = LockAuthentication.userKey
        // Same empty-key check as toggleLockState. Here it also clears the status message set just
        // above.
        if (k_u_bytes.isEmpty()) {
            _uiState.update { it.copy(isLoading = false, errorMessage = "Authentication key is missing.", lockStatusMessage = null) }
            return
        }

        if (uiState.value.isLockClosed) {
            viewModelScope.launch {
                try {
                    // The server is not contacted without a cookie.
                    val cookie = authDataStore.authCookie.first()
                    if (cookie == null) {
                        _uiState.update { it.copy(isLoading = false, errorMessage = "Not authenticated.", lockStatusMessage = null) }
                        return@launch
                    }

                    var loc = currentLocation?.value
                    var attempts = 0
                    // Same 5 s location wait as closing.
                    while (loc == null && attempts < 10) {
                        kotlinx.coroutines.delay(500)
                        loc = currentLocation?.value
                        attempts++
                    }

                    // Unlike closing, a missing location ends the attempt here and raises the
                    // location-permission rationale flag.
                    if (loc == null) {
                        _uiState.update { it.copy(isLoading = false, errorMessage = "Miete beenden nicht möglich: Standort konnte nicht ermittelt werden. Bitte aktivieren Sie den Standortzugriff", lockStatusMessage = null, showLocationPermissionRationale = true) }
                        return@launch
                    }

                    _uiState.update { it.copy(lockStatusMessage = "Miete wird beendet ...") }
                    
                    // The rental ends by setting the bike to "available" at the bike's station
                    // with the checked position, so loc is non-null from here on.
                    val root = repository.bookingUpdateAvailable(
                        uri_operator = bike.uri_operator,
                        bike = bike.bike,
                        station = bike.station,
                        setState = "available",
                        smartlockBatteryLevel = uiState.value.smartlockBatteryLevel,
                        lat = loc.latitude,
                        lng = loc.longitude,
                        cookie = cookie
                    )
                    
                    if (root.shareejson.response_state.startsWith("OK")) {
                        onBikeUpdated?.invoke(root)
                        _uiState.update { it.copy(bikeState = root.shareejson.state ?: it.bikeState, isLoading = false, lockStatusMessage = "Miete erfolgreich beendet") }
                    } else {
                        // response_text may be null on a failed reply, so a fixed message is used
                        // instead.
                        val errorMsg = root.shareejson.response_text ?: "Fehler beim beenden der Miete"
                        _uiState.update { it.copy(isLoading = false, errorMessage = errorMsg, lockStatusMessage = null) }
                    }
                } catch (e: Exception) {
                    _uiState.update { it.copy(isLoading = false, errorMessage = "Failed end rental: ${e.message}", lockStatusMessage = null) }
                }
            }
        } else {
            // With the lock open, the request is refused locally without any server call.
            _uiState.update { it.copy(isLoading = false, errorMessage = "Das Schloss muss geschlossen sein, um die Miete zu beenden.", lockStatusMessage = null) }
        }
    }

    /**
     * Success only logs. isLockOperationInProgress stays true until the lock-state notification
     * arrives. A null event or a failed write clears the flag and shows an error.
     */
    private fun handleLockOperationResult(event: BleDevice.ReadWriteEvent?, targetOpen: Boolean) {
        if (event != null && event.wasSuccess()) {
            println("Lock command sent successfully, waiting for confirmation...")
        } else {
            _uiState.update { it.copy(isLockOperationInProgress = false, errorMessage = "Lock operation failed to send.") }
        }
    }

    /**
     * The three device requests are issued one after another without waiting for replies. The
     * final update therefore runs as soon as they are sent, not after their callbacks.
     */
    private fun performInitialDeviceSetup() {
        _uiState.update { it.copy(showAuthInProgress = true, lockStatusMessage = "Initialisiere Schloss ...") }
        
        device.readLockState(object : ReadWriteListener() {
            override fun onEvent(event: BleDevice.ReadWriteEvent?) {
                if (event != null && event.wasSuccess() && event.data() != null) {
                    // Only the first byte of the reply is used. Source 0 marks a direct read.
                    handleLockStateValue(event.data()!![0], 0)
                }
            }
        })
        
        device.subscribeLockState(true, object : ReadWriteListener() {
            override fun onEvent(event: BleDevice.ReadWriteEvent?) {
                if (event != null && event.wasSuccess() && event.data() != null) {
                    // Source 1 marks a notification from the subscription enabled with true.
                    handleLockStateValue(event.data()!![0], 1)
                }
            }
        })
        
        device.readBatteryLevel(object : ReadWriteListener() {
            override fun onEvent(event: BleDevice.ReadWriteEvent?) {
                if (event != null && event.wasSuccess() && event.data() != null) {
                    // Masking gives an unsigned 0–255 value. For example, byte -1 becomes 255.
                    val level = (event.data()!![0].toInt() and 0xFF)
                    println("smartlockBatteryLevel: $level%")
                    _uiState.update { it.copy(smartlockBatteryLevel = level) }
                }
            }
        })

        _uiState.update { it.copy(showAuthInProgress = false, lockStatusMessage = "Initialisierung erfolgreich") }
    }

    /**
     * Turns one lock-state byte into UI state. For values 0 (open) and 1 (closed), it may also
     * sync the server.
     */
    private fun handleLockStateValue(value: Byte, source: Int) {
        val state = (value.toInt() and 0xFF)
        val stateString = when (state) {
            0 -> "Lock is open, state syncing ..."
            1 -> "Lock is closed, state syncing ..."
            2 -> "Lock state is unknown"
            3 -> "Lock could not close due to motion"
            4 -> "Lock could not open due to blockage"
            5 -> "Lock could not close due to blockage"
            else -> "Unknown state: $state"
        }
        
        println("handleLockStateValue: value=$state (source=$source)")
        
        when (state) {
            0, 1 -> {
                val isClosed = state == 1
                // wasClosed is read before the update below overwrites isLockClosed.
                val wasClosed = _uiState.value.isLockClosed
                _uiState.update { it.copy(isLockClosed = isClosed, lockButtonText = if (isClosed) "Schloss öffnen" else "Schloss schließen") }
                
                val initiallyClosed = bike.lock_state == "locked"
                
                // A sync happens for a notification that changes the shown state, or for an
                // initial read that differs from the snapshot's lock_state. Example: the snapshot
                // says "locked" and the read returns 0, so isClosed is false while initiallyClosed
                // is true, and an unlocked sync runs. A notification repeating the current state
                // skips the sync and only clears the flag.
                if ((isClosed != wasClosed && source == 1) || (source == 0 && isClosed != initiallyClosed)) {
                    _uiState.update { it.copy(isLockOperationInProgress = true, lockStatusMessage = stateString) }
                    
                    viewModelScope.launch {
                        try {
                            val cookie = authDataStore.authCookie.first()
                            if (cookie == null) {
                                _uiState.update { it.copy(isLockOperationInProgress = false) }
                                return@launch
                            }
                            
                            val root: ShareeRoot
                            // A closed lock syncs as locked, sending the location after up to 5 s
                            // of waiting, or null. An open lock syncs as unlocked with no
                            // location.
                            if (isClosed) {
                                _uiState.update { it.copy(lockStatusMessage = "Synchronisiere Standort...") }
                                var loc = currentLocation?.value
                                var attempts = 0
                                while (loc == null && attempts < 10) {
                                    kotlinx.coroutines.delay(500)
                                    loc = currentLocation?.value
                                    attempts++
                                }
                                root = repository.bookingUpdateLocked(
                                    uri_operator = bike.uri_operator,
                                    bike = bike.bike,
                                    smartlockBatteryLevel = uiState.value.smartlockBatteryLevel,
                                    lat = loc?.latitude,
                                    lng = loc?.longitude,
                                    cookie = cookie
                                )
                            } else {
                                root = repository.bookingUpdateUnlocked(
                                    uri_operator = bike.uri_operator,
                                    bike = bike.bike,
                                    cookie = cookie
                                )
                            }
                            
                            // The reply is not checked for "OK" here. The root is passed on and
                            // its state applied either way, and the operation flag is cleared.
                            onBikeUpdated?.invoke(root)
                            _uiState.update { it.copy(bikeState = root.shareejson.state ?: it.bikeState, isLockOperationInProgress = false, lockStatusMessage = "Okay") }
                        } catch (e: Exception) {
                            // Sync failures go to the status message, not to errorMessage.
                            _uiState.update { it.copy(isLockOperationInProgress = false, lockStatusMessage = "Fehler beim Datenabgleich mit dem Server.") }
                            println("Failed to sync physical lock state with API: ${e.message}")
                        }
                    }
                } else {
                    _uiState.update { it.copy(isLockOperationInProgress = false) }
                }
            }
            // Value 2 is shown as a status. Values 3 to 5 and any unlisted value are shown as
            // errors, and all of them end the operation.
            2 -> _uiState.update { it.copy(isLockOperationInProgress = false, lockStatusMessage = stateString) }
            else -> _uiState.update { it.copy(isLockOperationInProgress = false, errorMessage = stateString) }
        }
    }

    /**
     * The rationale flag is set only by endRental when no location was found.
     */
    fun dismissLocationPermissionRationale() {
        _uiState.update { it.copy(showLocationPermissionRationale = false) }
    }

    fun clearErrorMessage() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    fun clearLockStatusMessage() {
        _uiState.update { it.copy(lockStatusMessage = null) }
    }

    /**
     * Parses a key in one of two formats. The bracketed form "[1, 2, 255]" gives the bytes 1, 2,
     * -1, since toByte keeps the low 8 bits, so 256 would become 0. A non-numeric entry throws
     * NumberFormatException, which authenticateDevice catches.
     */
    private fun String.parseToByteArray(): ByteArray {
        val trimmed = this.trim()
        if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
            val inner = trimmed.substring(1, trimmed.length - 1)
            return inner.split(",")
                .filter { it.isNotBlank() }
                .map { it.trim().toInt().toByte() }
                .toByteArray()
        }
        // Otherwise only hex digits are kept, case-insensitively, and every other character is
        // dropped. For example, "0A:ff" becomes "0Aff", which parses to the bytes 10 and -1.
        val hex = trimmed.filter { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
        // A trailing half byte is ignored
        return hex.windowed(2, 2).map { it.toInt(16).toByte() }.toByteArray()
    }
}
