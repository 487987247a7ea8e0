// Stand-in for moko-permissions' `permissions-location` module (dev.icerock.moko:permissions-location),
// which is not served here. It gives moko-geo's LocationTracker and the app the `Permission.LOCATION`
// they ask for, as a permission that moko's PermissionsController (permissions-android 0.20.1)
// checks and requests through its delegate's Android permissions.
package dev.icerock.moko.permissions.location

import android.Manifest
import android.content.Context
import dev.icerock.moko.permissions.Permission
import dev.icerock.moko.permissions.PermissionDelegate
import dev.icerock.moko.permissions.PermissionState

/**
 * Location access: granted when the coarse and the fine Android location permission are granted,
 * and requested as that pair.
 */
object LocationPermission : Permission {
    override val delegate: PermissionDelegate = LocationPermissionDelegate
}

/**
 * The Android permissions behind [LocationPermission]. No override: the controller reads the
 * state of the platform permissions itself.
 */
private object LocationPermissionDelegate : PermissionDelegate {
    override fun getPermissionStateOverride(applicationContext: Context): PermissionState? = null

    override fun getPlatformPermission(): List<String> = listOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    )
}

val Permission.Companion.LOCATION: LocationPermission
    get() = LocationPermission
