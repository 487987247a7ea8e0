package eu.evlerex.jalranex

import dev.icerock.moko.permissions.Permission
import dev.icerock.moko.permissions.location.LOCATION

// Restarts tracking while no location has arrived, up to five attempts
public suspend fun MainViewModel.retryStartTracking() {
    // Without a tracker there is nothing to restart.
    if (locationTracker == null) return
    var attempts = 0
    while (_currentLocation.value == null && attempts < 5) {
        // The wait comes before each check, so five attempts take at least ten seconds.
        kotlinx.coroutines.delay(2000)
        val permState = try {
            locationTracker.permissionsController.getPermissionState(Permission.LOCATION)
        } catch(e: Exception) {
            null
        }
        // A failed permission query counts as not granted but still uses up an attempt.
        if (permState == dev.icerock.moko.permissions.PermissionState.Granted) {
            println("MainViewModel: No location yet, retrying startTracking (Attempt ${attempts + 1})...")
            locationTracker.stopTracking()
            kotlinx.coroutines.delay(500)
            locationTracker.startTracking()
        }
        attempts++
    }
}
