/*
 * Immutable state for the lock screen; the defaults describe a disconnected, open, occupied bike
 * with no error, battery level or pending operation.
 */
package eu.evlerex.jalranex.ui.lock

import eu.evlerex.jalranex.enums.states.BleDeviceStates

data class LockScreenUiState(
    val connectionStatusText: String = "Disconnected",
    val bleDeviceState: BleDeviceStates? = null,
    val isLockClosed: Boolean = false,
    val bikeState: String = "occupied",
    val lockButtonText: String = "Schloss schließen",
    val isLoading: Boolean = false,
    val isLockOperationInProgress: Boolean = false,
    val showAuthInProgress: Boolean = false,
    val errorMessage: String? = null,
    val lockStatusMessage: String? = null,
    val smartlockBatteryLevel: Int? = null,
    val showLocationPermissionRationale: Boolean = false
)
