/*
 * Holds the UI state of a bike-sharing client as StateFlows: stations, bikes, the last server
 * response, loading and error flags, device location and one-shot navigation and scroll triggers.
 * Compose screens collect these flows. Login, data loads and bike actions run in viewModelScope,
 * call ProductRepository and write the results back into the flows. The auth cookie is read from
 * AuthDataStore and is the default cookie for fetches and a precondition for bike actions.
 * Starting a station or bike fetch cancels the previous fetch, and a bike action cancels any
 * pending fetch.
 */
package eu.evlerex.jalranex

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.icerock.moko.geo.LatLng
import dev.icerock.moko.geo.LocationTracker
import dev.icerock.moko.permissions.Permission
import dev.icerock.moko.permissions.location.LOCATION

import eu.evlerex.jalranex.data.AuthDataStore
import eu.evlerex.jalranex.data.Bikes
import eu.evlerex.jalranex.data.ProductRepository
import eu.evlerex.jalranex.data.ShareeRoot
import eu.evlerex.jalranex.data.getDataStore

import io.ktor.serialization.JsonConvertException

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

import kotlin.time.Duration
import kotlin.time.TimeSource

import eu.evlerex.jalranex.fetchBikes as fetchBikesTask
import eu.evlerex.jalranex.fetchStations as fetchStationsTask

/**
 * locationTracker may be null, in which case startLocationUpdates returns at once and
 * openAppSettings and onCleared skip the tracker calls.
 */
class MainViewModel(val locationTracker: LocationTracker? = null) : ViewModel() {
    // Coroutine-based repository
    internal val repository = ProductRepository()
    /**
     * Only fetchStations and fetchBikes assign this job; handleBikeAction cancels it but does not
     * store its own coroutine, so a later fetch cannot cancel a running bike action.
     */
    private var fetchJob: Job? = null
    /**
     * Replaced on each startLocationUpdates call; the collector and fallback coroutines are
     * launched as its children, so cancelling it stops them too.
     */
    private var locationTrackingJob: Job? = null
    
    /**
     * Marked at construction as well, so map navigation is also refused during the first second
     * after the view model is created.
     */
    private var mapResumedAt = TimeSource.Monotonic.markNow()

    init {
        println("MainViewModel initialized with locationTracker: $locationTracker")
    }

    fun markMapResumed() {
        mapResumedAt = TimeSource.Monotonic.markNow()
        println("MainViewModel: Map cooldown reset at $mapResumedAt")
    }

    /**
     * The comparison is strict: 0.8s or exactly 1s since the last markMapResumed gives false, 1.2s
     * gives true.
     */
    fun isMapNavigationAllowed(): Boolean {
        val elapsed = mapResumedAt.elapsedNow()
        val allowed = elapsed > Duration.parse("1s")
        println("MainViewModel: isMapNavigationAllowed check. Elapsed: $elapsed, Allowed: $allowed")
        return allowed
    }

    // Data Store
    private val authDataStore = AuthDataStore(getDataStore())

    /**
     * WhileSubscribed(5000) keeps the data store flow active for 5 seconds after the last
     * collector leaves. Until something collects it, value stays at the initial null, so reading
     * authCookie.value directly, as the fetch defaults and handleBikeAction do, can give null even
     * when a cookie is stored.
     */
    val authCookie: StateFlow<String?> = authDataStore.authCookie
        .onEach { cookie ->
            println("MainViewModel: auth cookie ${if (cookie.isNullOrEmpty()) "cleared" else "loaded"}")
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Compose state bound to the login fields; handleLogin reads whatever they hold at the moment
     * it runs.
     */
    var user_id by mutableStateOf("")
    var user_pw by mutableStateOf("")

    // State Flows
    internal val _stations = MutableStateFlow<ShareeRoot?>(null)
    /**
     * The mutable flows are internal rather than private, so other code in the module can write
     * them while screens see only the read-only StateFlow.
     */
    val stationsSharee: StateFlow<ShareeRoot?> = _stations

    internal val _bikes = MutableStateFlow<ShareeRoot?>(null)
    val bikesSharee: StateFlow<ShareeRoot?> = _bikes

    internal val _responseRoot = MutableStateFlow<ShareeRoot?>(null)
    val responseRoot: StateFlow<ShareeRoot?> = _responseRoot

    internal val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    internal val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage

    /**
     * A counter rather than a flag: StateFlow drops a value equal to the current one, so
     * incrementing gives each successful bike action a new value that collectors will see.
     */
    private val _scrollToTopTrigger = MutableStateFlow(0)
    val scrollToTopTrigger: StateFlow<Int> = _scrollToTopTrigger

    /**
     * Holds the bike to open the lock screen for. StateFlow keeps the value for new collectors, so
     * the screen must call onBleLockNavigated after navigating or it will navigate again.
     */
    private val _navigateToBleLock = MutableStateFlow<Bikes?>(null)
    val navigateToBleLock: StateFlow<Bikes?> = _navigateToBleLock

    fun onBleLockNavigated() {
        _navigateToBleLock.value = null
        println("onBleLockNavigated ${_navigateToBleLock.value}")
    }

    // Location State Flow
    internal val _currentLocation = MutableStateFlow<LatLng?>(null)
    val currentLocation: StateFlow<LatLng?> = _currentLocation

    private val _isLocationPermanentlyDenied = MutableStateFlow(false)
    val isLocationPermanentlyDenied: StateFlow<Boolean> = _isLocationPermanentlyDenied

    fun startLocationUpdates() {
        val tracker = locationTracker
        if (tracker == null) {
            println("MainViewModel: LocationTracker is NULL, cannot start updates")
            return
        }
        
        // Clearing the old location means the 5-second fallback below finds null unless a fresh
        // fix has arrived from this run.
        locationTrackingJob?.cancel()
        _currentLocation.value = null
        
        locationTrackingJob = viewModelScope.launch {
            try {
                println("MainViewModel: startLocationUpdates: Requesting/Checking permission...")
                // Each attempt starts by assuming permission is not permanently denied; only the
                // outer catch sets it back to true.
                _isLocationPermanentlyDenied.value = false
                
                // Exhaustive check and request location permission
                try {
                    // A failed request is only logged, and setup continues to the state query and
                    // tracking.
                    tracker.permissionsController.providePermission(Permission.LOCATION)
                } catch (e: Exception) {
                    println("MainViewModel: startLocationUpdates: Permission request/check failed: ${e.message}")
                }
                
                // The state is used only for logging; it becomes null if the query itself throws.
                val state = try {
                    tracker.permissionsController.getPermissionState(Permission.LOCATION)
                } catch (e: Exception) { null }
                println("MainViewModel: startLocationUpdates: Current permission state: $state")

                // Observe updates
                launch {
                    tracker.getLocationsFlow().collect { latLng ->
                        println("MainViewModel: Location received: $latLng")
                        _currentLocation.value = latLng
                    }
                }
                
                // Explicitly start tracking
                tracker.startTracking()
                
                // Poll for first location if flow is slow
                launch {
                    kotlinx.coroutines.delay(5000)
                    if (_currentLocation.value == null) {
                        println("MainViewModel: No location received in 5s, checking last known...")
                        try {
                            val last = tracker.getLastKnownUserLocation()
                            if (last != null) {
                                println("MainViewModel: Last known location found: $last")
                                _currentLocation.value = last
                            } else {
                                println("MainViewModel: Still no location available")
                            }
                        } catch (e: Exception) {
                            println("MainViewModel: Error getting last known location: ${e.message}")
                        }
                    }
                }
                
            } catch (e: Throwable) {
                println("MainViewModel: startLocationUpdates Error: ${e.toString()}")
                if (e.toString().contains("DeniedAlwaysException")) {
                    _isLocationPermanentlyDenied.value = true
                }
            }
        }
    }

    /**
     * Only hides the denied state; the next startLocationUpdates call re-evaluates it anyway.
     */
    fun dismissLocationDenied() {
        _isLocationPermanentlyDenied.value = false
    }

    fun openAppSettings() {
        println("MainViewModel: Opening app settings for permissions")
        locationTracker?.permissionsController?.openAppSettings()
    }

    /**
     * Stops the platform tracker and any running fetch; the coroutines in viewModelScope,
     * including the location job, are cancelled by the ViewModel when it is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        println("MainViewModel: onCleared called, stopping tracking")
        locationTracker?.stopTracking()
        fetchJob?.cancel()
    }

    /**
     * Stops the Bluetooth scan of the shared BleManager, for example when the lock screen closes.
     */
    fun stopScanForDevices() {
        BleManager.getInstance().stopBleScan()
    }

    /**
     * Replaces the bikes root directly, without touching the loading or error flags or cancelling
     * a fetch.
     */
    fun updateBikes(root: ShareeRoot) {
        _bikes.value = root
    }

    /**
     * Sends the charge bar count as a string and the broken flag as "1" or "0". Failures are only
     * logged and do not set isLoading or errorMessage.
     */
    fun submitFeedback(uri_operator: String, bike: String, chargeBars: Int, isBikeBroken: Boolean, message: String) {
        viewModelScope.launch {
            try {
                repository.userFeedback(
                    uri_operator = uri_operator,
                    bike = bike,
                    chargeBars = chargeBars.toString(),
                    bikeBroken = if (isBikeBroken) "1" else "0",
                    userMessage = message
                )
            } catch (e: Exception) {
                println("Feedback error: ${e.message}")
            }
        }
    }

    /**
     * The default cookie is taken from authCookie.value when the call is made. A null uri_primary
     * falls back to repository.uriPrimary. Stations are cleared to null and loading is set before
     * launching, and this method does not reset isLoading itself.
     */
    fun fetchStations(uri_primary: String?, cookie: String? = authCookie.value) {
        fetchJob?.cancel()
        _isLoading.value = true
        _errorMessage.value = null
        _stations.value = null
        fetchJob = viewModelScope.launch {
            fetchStationsTask(cookie, uri_primary ?: repository.uriPrimary)
        }
    }

    /**
     * Same pattern as fetchStations: it cancels the running fetch, clears the bikes, sets loading
     * and delegates to the top-level task.
     */
    fun fetchBikes(
        uri_operator: String,
        stationId: String,
        cookie: String? = authCookie.value
    ) {
        fetchJob?.cancel()
        _isLoading.value = true
        _errorMessage.value = null
        _bikes.value = null
        fetchJob = viewModelScope.launch {
            fetchBikesTask(cookie, uri_operator, stationId)
        }
    }

    /**
     * Does nothing for a null or empty cookie. The station response is stored both as the last
     * response and as the stations. errorMessage is not cleared here, and failures are only
     * logged.
     */
    fun loadUserInfo(cookie: String?) {
        if (!cookie.isNullOrEmpty()) {
            viewModelScope.launch {
                _isLoading.value = true
                try {
                    val uri_primary = "https://primary.example"
                    val root = repository.getStationsAvailable(uri_primary, cookie)
                    _responseRoot.value = root
                    _stations.value = root

                    // Use lastUsed info if available
                    val lastUsedData = root.shareejson.lastUsed?.values?.firstOrNull()
                    // return@launch ends the coroutine early, but the finally block still resets
                    // isLoading.
                    if (lastUsedData == null) return@launch
                    val uriDep = lastUsedData.operator_uri
                    val stationDep = lastUsedData.operator_station
                    if (uriDep.isNullOrEmpty() || stationDep.isNullOrEmpty()) return@launch

                    println("loadUserInfo: Fetching bikes for station using lastUsed info: $uriDep / $stationDep")
                    val bikesRoot = repository.getBikesAvailable(uriDep, stationDep, cookie)
                    _bikes.value = bikesRoot
                } catch (e: Exception) {
                    println("Error loading user info: ${e.message}")
                } finally {
                    _isLoading.value = false
                }
            }
        }
    }

    /**
     * Uses the current user_id and user_pw. Any response_state starting with "OK" counts as
     * success. A non-OK response is only logged, so errorMessage stays null and only a JSON
     * conversion failure shows a message.
     */
    fun handleLogin() {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                val root = repository.login(user_id, user_pw)

                _responseRoot.value = root
                // The login response replaces the bikes only when it lists occupied bikes;
                // otherwise earlier bikes stay visible.
                if (!root.shareejson.bikes_occupied.isNullOrEmpty()) {
                    _bikes.value = root
                }
                // Save cookie if login successful
                if (root.shareejson.response_state.startsWith("OK")) {
                    println("Login successful, saving cookie")
                    authDataStore.saveAuthCookie(root.shareejson.authcookie)

                    // Use lastUsed info if available in the login response
                    val lastUsedData = root.shareejson.lastUsed?.values?.firstOrNull()
                    if (lastUsedData == null) return@launch
                    val uriDep = lastUsedData.operator_uri
                    val stationDep = lastUsedData.operator_station
                    if (uriDep.isNullOrEmpty() || stationDep.isNullOrEmpty()) return@launch
                    // The cookie is taken straight from the login response, so this call does not
                    // depend on the stored flow having emitted the newly saved cookie yet.
                    val bikesRoot = repository.getBikesAvailable(uriDep, stationDep, root.shareejson.authcookie)
                    _bikes.value = bikesRoot

                } else {
                    println("Login failed: ${root.shareejson.response_text}")
                }
                
            } catch (e: JsonConvertException) {
                _errorMessage.value = "Login failed: Invalid response format from server."
                e.printStackTrace()
            } catch (e: Exception) {
                println("Login error: ${e.message}")
                e.printStackTrace()
                
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Clears the stored cookie, the last response and the bikes; the stations stay loaded.
     */
    fun logout() {
        viewModelScope.launch {
            println("Logging out, clearing cookie")
            authDataStore.clearAuthCookie()
            _responseRoot.value = null
            _bikes.value = null
        }
    }

    /**
     * Picks the repository call from the bike's current state and the requested setState. For
     * example, requested with setState "occupied" calls userBikesOccupied, as does any action on
     * an occupied bike. Available with a null setState matches no case, so root is null and only
     * the loading flag cycles. setLockState is never sent to the server; it only decides whether
     * to navigate to the lock screen.
     */
    fun handleBikeAction(bike: Bikes, setState: String? = null, setLockState: String? = null) {
        fetchJob?.cancel()
        viewModelScope.launch {
            _isLoading.value = true
            // A new action replaces the error of an earlier one.
            _errorMessage.value = null
            try {
                // Without a cookie the action is skipped silently; the finally block still clears
                // isLoading.
                val cookie = authCookie.value
                if (cookie == null) {
                    println("Cannot perform action: No auth cookie")
                    return@launch
                }

                val root = when {
                    bike.state == "available" && setState == "requested" -> {
                        repository.bookingRequest(
                            uri_operator = bike.uri_operator,
                            bike = bike.bike,
                            stationId = bike.station,
                            cookie = cookie
                        )
                    }
                    bike.state == "requested" && setState == "canceled" -> {
                        repository.bookingUpdateAvailable(
                            uri_operator = bike.uri_operator,
                            bike = bike.bike,
                            station = bike.station,
                            setState = setState,
                            smartlockBatteryLevel = null,
                            lat = null,
                            lng = null,
                            cookie = cookie
                        )
                    }
                    bike.state == "requested" && setState == "occupied" -> {
                        repository.userBikesOccupied(
                            uri_operator = bike.uri_operator,
                            stationId = bike.station,
                            cookie = cookie
                        )
                    }
                    bike.state == "occupied" -> {
                        repository.userBikesOccupied(
                            uri_operator = bike.uri_operator,
                            stationId = bike.station,
                            cookie = cookie
                        )
                    }
                    else -> null
                }

                // A non-OK response is still stored in responseRoot but leaves the bikes, scroll
                // trigger and navigation unchanged.
                if (root != null) {
                    println("Action result: ${root.shareejson.response_state}")
                    _responseRoot.value = root
                    if (root.shareejson.response_state.startsWith("OK")) {
                        _bikes.value = root
                        _scrollToTopTrigger.value += 1

                        // Extract the specific bike being navigated to
                        val occupiedBike = root.shareejson.bikes_occupied?.get(bike.bike)
                            ?: root.shareejson.bikes_occupied?.values?.firstOrNull { it.bike == bike.bike || it.ilockit_ID == bike.ilockit_ID }
                        var bikeToNavigate = root.shareejson.bikes?.get(bike.bike)
                            ?: root.shareejson.bikes?.values?.firstOrNull { it.bike == bike.bike || it.ilockit_ID == bike.ilockit_ID }

                        // An entry from bikes_occupied takes precedence: it is copied into a new
                        // Bikes that carries the rental fields and key values used for the lock
                        // screen.
                        if (occupiedBike != null) {
                            val b = occupiedBike
                            bikeToNavigate = Bikes(
                                b.description, b.bike, b.station, b.uri_operator, b.state, b.lock_state, b.ilockit_ID,
                                rental_description = b.rental_description,
                                start_time = b.start_time,
                                k_u = b.k_u,
                                k_seed = b.k_seed
                            )
                        }
                        println("handleBikeAction bikeToNavigate: $bikeToNavigate")
                        
                        if (setLockState != null) {
                            // bikeToNavigate can be null if neither map contains the bike, which
                            // sets the navigation flow to null as well.
                            _navigateToBleLock.value = bikeToNavigate
                        }
                    }
                }
            } catch (e: JsonConvertException) {
                _errorMessage.value = "Data format error: Invalid response from server."
            } catch (e: Exception) {
                println("Action error: ${e.message}")
                _errorMessage.value = "Service unavailable: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Maps each known state string to a fixed label; any other state gives null, which callers can
     * treat as no label.
     */
    fun getBikeStatusLabel(bike: Bikes): String? {
        return when {
            (bike.state == "available") -> "Verfügbar."
            (bike.state == "requested") -> "15 Min. reserviert."
            (bike.state == "occupied") -> "Gemietet."
            else -> null
        }
    }

    /**
     * locked gives an empty string while an unknown lock state gives null, so callers can tell the
     * two apart. The transitional states locking and unlocking share the same problem label.
     */
    fun getLockStatusLabel(bike: Bikes): String? {
        val problemLabel = "Achtung Schloss prüfen! Blockade durch Felgenspeiche?"
        return when {
            (bike.lock_state == "locked") -> ""
            (bike.lock_state == "unlocked") -> "Schloss offen."
            (bike.lock_state == "locking") -> problemLabel
            (bike.lock_state == "unlocking") -> problemLabel
            else -> null
        }
    }
}
