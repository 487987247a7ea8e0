/*
 * Covers the location path from the permission request to the map's user marker.
 * answerPermissionRequest plays the system's dialog by delivering a result to the activity.
 * mapScript loads the map page and returns a reader for the last JavaScript run on it. The tests
 * compare that script with the window.updateUserLocation calls that marker builds. Positions come
 * from app.host.location, or from the platform's LocationManager when that gives none within five
 * seconds. In the first test the permission is answered before the map is read, and later
 * positions must reach the same page without a reload.
 */
package eu.evlerex.jalranex

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ApplicationProvider
import eu.evlerex.jalranex.stubs.LocationStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import java.time.Duration

/** Location (moko-geo's tracker fed by the Play services stand-in): permission, positions, fallback, dialog. */
@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val app = AppDriver()

    @get:Rule
    val rules = app.rules

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val locationPermissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    /**
     * Compared by identity with the latest request, so polling inside waitUntil answers each
     * request only once.
     */
    private var answered: ShadowActivity.PermissionsRequest? = null

    /** Plays the system's permission dialog: answers the app's latest request if it is a new one. */
    private fun answerPermissionRequest(granted: Boolean) {
        val activity = app.compose.activity
        val request = shadowOf(activity).lastRequestedPermission
        if (request == null || request === answered) return
        answered = request
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        // Only a granted answer changes the package's permissions. A denial leaves them as
        // denyPermissions set them.
        if (granted) shadowOf(context).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Builds the result the system would return: the requested names plus one result per name,
        // all equal. For example, two names and granted gives [PERMISSION_GRANTED,
        // PERMISSION_GRANTED].
        val answer = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { result })
        // Dispatches the result under the platform's key for permission requests, with the
        // request's own code, so the activity handles it as it would after the real dialog.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer)
    }

    /** Opens the map and plays its page finishing loading; returns the last script run on the page. */
    private fun mapScript(): () -> String? {
        // mapPage waits for a page whose content includes updateUserLocation.
        app.tab("Karte")
        app.mapPage("updateUserLocation")
        val webView = app.webView()!!
        // No real page load takes place, so the end of loading is played by hand. waitForIdle then
        // lets the scripts the app runs on it complete.
        shadowOf(webView).webViewClient.onPageFinished(webView, null)
        app.compose.waitForIdle()
        // Returns a reader, not the value, so callers can read again after later position updates.
        return { shadowOf(webView).lastEvaluatedJavascript }
    }

    /**
     * The exact call the tests look for. For example, marker(47.9991, 7.8552) gives
     * "window.updateUserLocation(47.9991, 7.8552);".
     */
    private fun marker(latitude: Double, longitude: Double) = "window.updateUserLocation($latitude, $longitude);"

    @Test
    fun grantedPermissionBringsPositionsToTheMapsUserMarker() {
        // Starts denied so the app has to ask at entry, and answerPermissionRequest finds a
        // request to answer.
        shadowOf(context).denyPermissions(*locationPermissions)
        app.enter()
        app.compose.waitForIdle()
        answerPermissionRequest(granted = true)
        // Proves a request was made. Without one, answerPermissionRequest returns without doing
        // anything.
        assertTrue(answered != null)
        val script = mapScript()
        // The page is built around the same coordinates that the first marker call carries.
        assertTrue(app.mapPage().contains("setView([47.99775, 7.84155], 13)"))
        assertTrue(script()!!.contains(marker(47.99775, 7.84155)))
        // A new position must reach the page without reloading it. The same reader now shows the
        // newer call.
        app.host.location.position = LocationStandIn.fix(47.9991, 7.8552)
        app.compose.waitForIdle()
        assertTrue(script()!!.contains(marker(47.9991, 7.8552)))
    }

    @Test
    fun permanentlyDeniedPermissionShowsTheDialogWhoseButtonOpensTheAppSettings() {
        shadowOf(context).denyPermissions(*locationPermissions)
        app.enter()
        // "Don't ask again": the system refuses each request at once and the app may show no rationale.
        app.waitUntil {
            answerPermissionRequest(granted = false)
            app.compose.onAllNodes(hasText("Standortzugriff verweigert")).fetchSemanticsNodes().isNotEmpty()
        }
        app.click("Einstellungen öffnen")
        // The button must start the system's details screen for this app, addressed by a package:
        // URI, and close the dialog.
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:${context.packageName}", intent.dataString)
        assertTrue(app.compose.onAllNodes(hasText("Standortzugriff verweigert")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun withoutAFixWithinFiveSecondsTheLastKnownPositionIsUsed() {
        // No position comes from the tracker's source, so only the fallback can supply one.
        app.host.location.position = null
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.0123
            longitude = 7.8339
            time = System.currentTimeMillis()
        })
        app.enter()
        val script = mapScript()
        // Before the five seconds pass, no marker call has run.
        assertTrue(!script()!!.contains("updateUserLocation("))
        // Moves the main looper's clock over the five-second wait for a position, after which the
        // fallback is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Play services' lastLocation fails on its own thread first; then Android's last fix is taken.
        app.waitUntil { script()!!.contains(marker(48.0123, 7.8339)) }
    }
}
