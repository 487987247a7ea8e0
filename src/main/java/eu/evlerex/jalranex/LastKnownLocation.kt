package eu.evlerex.jalranex

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.location.LocationServices
import dev.icerock.moko.geo.LatLng
import dev.icerock.moko.geo.LocationTracker
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The device's last known position, or null when the location service has none. Play services'
 * fused provider, which the tracker also uses, is asked first; when it fails or has no position,
 * the newest last fix of Android's LocationManager providers is used. Without the location
 * permission this throws a SecurityException.
 */
suspend fun LocationTracker.getLastKnownUserLocation(): LatLng? {
    val context: Context = StartApplication.INSTANCE
    val location = fusedLastLocation(context) ?: lastManagerLocation(context)
    return location?.let { LatLng(it.latitude, it.longitude) }
}

private suspend fun fusedLastLocation(context: Context): Location? = suspendCancellableCoroutine { continuation ->
    LocationServices.getFusedLocationProviderClient(context).lastLocation
        // On completion, so that a cancelled request resumes too (with no position).
        .addOnCompleteListener { task ->
            if (!task.isSuccessful) println("getLastKnownUserLocation: fused provider failed: ${task.exception?.message}")
            continuation.resume(if (task.isSuccessful) task.result else null)
        }
}

private fun lastManagerLocation(context: Context): Location? {
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    return manager.getProviders(true)
        .mapNotNull { provider -> manager.getLastKnownLocation(provider) }
        .maxByOrNull { it.time }
}
