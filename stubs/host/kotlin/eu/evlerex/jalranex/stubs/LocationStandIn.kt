/*
 * Stand-in for Google Play services' fused location provider, which Robolectric lacks: there the fused client
 * reaches no service, so requestLocationUpdates registers nothing and lastLocation fails. moko-geo's
 * LocationTracker is itself the LocationCallback it registers; this stand-in plays the provider's part and
 * hands the started tracker of the resumed activity's MainViewModel a LocationResult with the device's
 * position: at once, again each update interval (1 s of the looper's clock), after each resume of the activity
 * (the app then starts tracking anew) and whenever the position changes. The device's user has allowed the app
 * location access (a test that plays the permission dialog takes it back).
 */
package eu.evlerex.jalranex.stubs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.os.MessageQueue
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.location.LocationResult
import dev.icerock.moko.geo.LocationTracker
import eu.evlerex.jalranex.MainViewModel
import org.robolectric.Shadows.shadowOf

/**
 * The device's position as Play services reports it to the app's tracker. [start] and [stop] with each run.
 */
class LocationStandIn(private val app: Application) : Application.ActivityLifecycleCallbacks, MessageQueue.IdleHandler {
    /** Where the device is: by the station Hauptbahnhof (LN101) of the sharing-server stand-in; null: no fix. */
    var position: Location? = fix(47.99775, 7.84155)
        set(value) {
            field = value
            delivered = null
        }

    private var activity: ComponentActivity? = null
    private var delivered: LocationTracker? = null
    private var deliveredAt = 0L

    fun start(): LocationStandIn {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        app.registerActivityLifecycleCallbacks(this)
        Looper.getMainLooper().queue.addIdleHandler(this)
        return this
    }

    fun stop() {
        Looper.getMainLooper().queue.removeIdleHandler(this)
        app.unregisterActivityLifecycleCallbacks(this)
    }

    /** Runs whenever the main looper has nothing left to do: the moment a registered callback is served. */
    override fun queueIdle(): Boolean {
        val tracker = activity?.let(::startedTracker)
        val fix = position
        val now = SystemClock.elapsedRealtime()
        if (tracker != null && fix != null && (tracker !== delivered || now - deliveredAt >= INTERVAL_MS)) {
            delivered = tracker
            deliveredAt = now
            tracker.onLocationResult(LocationResult.create(listOf(Location(fix).apply { time = System.currentTimeMillis() })))
        }
        return true
    }

    /**
     * The tracker of [activity]'s MainViewModel once it has been bound and has started tracking. Its
     * registration (requestLocationUpdates) reaches no service here, so the flag it sets with it stands for it.
     */
    private fun startedTracker(activity: ComponentActivity): LocationTracker? {
        val model = runCatching { ViewModelProvider(activity, NotMade)[MainViewModel::class.java] }.getOrNull()
        val tracker = model?.locationTracker ?: return null
        return tracker.takeIf { started.getBoolean(it) }
    }

    override fun onActivityResumed(activity: Activity) {
        this.activity = activity as? ComponentActivity
        delivered = null
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (this.activity === activity) this.activity = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    /** Makes no view model: the app makes its own when it composes MainNavHost. */
    private object NotMade : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T = throw NoSuchElementException(modelClass.name)
    }

    companion object {
        /** The tracker's update interval (moko-geo's default). */
        const val INTERVAL_MS = 1_000L

        private val started = LocationTracker::class.java.getDeclaredField("isStarted").apply { isAccessible = true }

        /** A position as the fused provider reports it. */
        fun fix(latitude: Double, longitude: Double): Location = Location("fused").apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 10f
        }
    }
}
