/*
 * Renders bike-share stations on a Leaflet map inside a WebView, using an HTML page built here as
 * a string, and sends marker clicks back to Kotlin. MapScreen collects the view model's flows,
 * fetches stations whenever the auth cookie changes, and keeps the first known location for
 * centering. MapScreenContent turns the station list into HTML and pushes later location fixes
 * into the page through JavaScript. It also receives popup button clicks through a bridge handler
 * named postMessage, and forwards the station id and uri_operator to onStationClick, with a
 * 2-second guard against repeats of the same id.
 */
package eu.evlerex.jalranex.ui.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.multiplatform.webview.jsbridge.rememberWebViewJsBridge
import com.multiplatform.webview.web.WebView
import com.multiplatform.webview.web.rememberWebViewNavigator
import com.multiplatform.webview.web.rememberWebViewStateWithHTMLData

import dev.icerock.moko.geo.LatLng

import eu.evlerex.jalranex.MainViewModel
import eu.evlerex.jalranex.data.Stations

import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

@Composable
fun MapScreen(
    mainViewModel: MainViewModel,
    onStationClick: (String, String) -> Unit,
    modifier: Modifier = Modifier
) {
    val stationsSharee by mainViewModel.stationsSharee.collectAsState()
    val isLoading by mainViewModel.isLoading.collectAsState()
    val authCookie by mainViewModel.authCookie.collectAsState()
    val errorMessage by mainViewModel.errorMessage.collectAsState()
    val currentLocation by mainViewModel.currentLocation.collectAsState()

    // A null anywhere along the chain (no response, no shareejson, no stations map) gives an empty
    // list, so the map still renders, just without markers.
    val stations = stationsSharee?.shareejson?.stations?.values?.toList() ?: emptyList()
    
    // Zur Zentrierung speichern wir den ersten Standort, den wir erhalten
    val initialUserLocation = remember { mutableStateOf<LatLng?>(null) }
    
    // Only the first non-null location is stored; later emissions leave it unchanged, so the HTML
    // keyed on it is not rebuilt and the map is not re-centered each time the device moves.
    LaunchedEffect(currentLocation) {
        if (initialUserLocation.value == null && currentLocation != null) {
            initialUserLocation.value = currentLocation
        }
    }

    // Runs on first composition and again on every authCookie change, including a change to null,
    // so stations are refetched with the current cookie.
    LaunchedEffect(authCookie) {
        println("MapScreen: LaunchedEffect fetching stations")
        mainViewModel.fetchStations("https://shuttleapp-primary.bikeshare.example", authCookie)
    }

    // currentLocation gets the first fix, kept for centering, while actualLocation gets the live
    // value for marker updates.
    MapScreenContent(
        stations = stations,
        isLoading = isLoading,
        errorMessage = errorMessage,
        currentLocation = initialUserLocation.value,
        actualLocation = currentLocation,
        onStationClick = onStationClick,
        modifier = modifier
    )
}

@Composable
fun MapScreenContent(
    stations: List<Stations>,
    isLoading: Boolean,
    errorMessage: String?,
    currentLocation: dev.icerock.moko.geo.LatLng?,
    actualLocation: dev.icerock.moko.geo.LatLng?,
    onStationClick: (String, String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The HTML string is regenerated only when the station list or the centering location changes;
    // a new string reloads the page, and the location effect below runs again once loading reaches
    // Finished.
    val htmlContent = remember(stations, currentLocation) {
        generateLeafletHtml(stations, currentLocation)
    }

    val state = rememberWebViewStateWithHTMLData(
        data = htmlContent,
        baseUrl = "https://jalranex.bikeshare.example/",
    )
    
    // JavaScript must be enabled for both Leaflet and the bridge; DOM storage is set only through
    // the Android-specific settings.
    state.webSettings.apply {
        isJavaScriptEnabled = true
        customUserAgentString = "BikeShare-MobileApp/1.0 (https://www.bikeshare.example; contact@bikeshare.example)"
        androidWebSettings.apply {
            domStorageEnabled = true
        }
    }

    val bridge = rememberWebViewJsBridge()
    val navigator = rememberWebViewNavigator()
    val scope = rememberCoroutineScope()
    
    // Update user marker when location changes and page is finished
    // Use actualLocation for updates, currentLocation is only for initial centering
    LaunchedEffect(actualLocation, state.loadingState) {
        // updateUserLocation is defined by the page script, so the call waits for
        // LoadingState.Finished, and the JS guard makes it do nothing if the function is absent.
        // Example: a fix of 48.0, 7.85 runs window.updateUserLocation(48.0, 7.85), which creates
        // the circle on the first call and moves it afterwards.
        if (actualLocation != null && state.loadingState is com.multiplatform.webview.web.LoadingState.Finished) {
            navigator.evaluateJavaScript(
                "if(window.updateUserLocation) { window.updateUserLocation(${actualLocation.latitude}, ${actualLocation.longitude}); }"
            )
        }
    }

    // The bridge handler is registered only once, so it reads the callback and the station list
    // through these holders to get current values, not the ones captured at registration.
    val currentOnStationClick by rememberUpdatedState(onStationClick)
    val currentStations by rememberUpdatedState(stations)
    // Holds the id of the last forwarded click; a message carrying the same id is ignored until
    // the 2-second reset clears it, so one tap is not dispatched twice.
    val lastClickedId = remember { mutableStateOf<String?>(null) }

    // bridge is remembered, so this effect registers the handler once for as long as the screen
    // stays in composition.
    LaunchedEffect(bridge) {
        bridge.register(object : com.multiplatform.webview.jsbridge.IJsMessageHandler {
            override fun methodName(): String = "postMessage"
            override fun handle(
                message: com.multiplatform.webview.jsbridge.JsMessage,
                navigator: com.multiplatform.webview.web.WebViewNavigator?,
                callback: (String) -> Unit
            ) {
                if (message.methodName == "postMessage") {
                    // The work runs in the composition's coroutine scope, so it, and the reset
                    // timers it launches, are cancelled when the screen leaves composition.
                    scope.launch {
                        try {
                            // Try parsing the full internal structure
                            val data = Json.decodeFromString<StationClickParams>(message.params)
                            // The page sends params as a JSON string such as
                            // {"id":"12","uri_operator":"x"}; an empty id, or one equal to
                            // lastClickedId, is dropped.
                            if (data.id.isNotEmpty() && data.id != lastClickedId.value) {
                                println("MapScreen: JS Bridge triggered station: ${data.id}")
                                lastClickedId.value = data.id
                                currentOnStationClick(data.id, data.uri_operator)
                                
                                // Reset last clicked after a delay to allow re-opening same station
                                launch {
                                    // After 2000 ms the guard is cleared, so the same station can
                                    // be opened again.
                                    kotlinx.coroutines.delay(2000)
                                    lastClickedId.value = null
                                }
                            }
                        } catch (e: Exception) {
                            // Fallback to handle potential cases where params might be just the ID
                            if (message.params.isNotEmpty() && message.params != "undefined" && message.params != lastClickedId.value) {
                                println("MapScreen: JS Bridge fallback triggered: ${message.params}")
                                lastClickedId.value = message.params
                                // When params does not decode, it is taken as the raw station id,
                                // and uri_operator is looked up in the latest station list; an id
                                // with no matching station passes an empty string.
                                currentOnStationClick(message.params, currentStations.firstOrNull { it.station == message.params }?.uri_operator ?: "")
                                
                                launch {
                                    kotlinx.coroutines.delay(2000)
                                    lastClickedId.value = null
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    Box(modifier = modifier.fillMaxSize()) {
        // The WebView comes first in the Box, so the spinner and the error card are drawn above
        // it.
        WebView(
            state = state,
            modifier = Modifier.fillMaxSize(),
            navigator = navigator,
            webViewJsBridge = bridge
        )

        // The spinner overlays the map instead of replacing it, so the current page stays visible
        // during a fetch.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center).size(50.dp)
            )
        }
        
        // A non-null error shows a card pinned to the top over the map.
        errorMessage?.let {
            Card(
                modifier = Modifier
                    .padding(16.dp)
                    .align(Alignment.TopCenter)
                    .fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.errorContainer
                ),
                elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
            ) {
                Text(
                    text = it,
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center
                )
            }
        }
    }
}

private fun jsStringLiteral(value: Any?): String =
    JsonPrimitive(value.toString()).toString().replace("<", "\\u003c")

private fun generateLeafletHtml(stations: List<Stations>, userLocation: dev.icerock.moko.geo.LatLng? = null): String {
    val markersJson = stations.mapNotNull { station ->
        station.gps?.let { gps ->
            val lat = gps.latitude.toDoubleOrNull()
            val lng = gps.longitude.toDoubleOrNull()
            // The name is escaped for two contexts at once: backslash and single quote for the
            // single-quoted JS literal, & and < for the popup HTML it is concatenated into, and
            // newlines so the literal stays on one line. Backslash is replaced first, so the
            // backslashes added later are not doubled again.
            if (lat != null && lng != null) {
                // Escape the station name for the JS string literal and the popup HTML
                val escapedName = station.description.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("&", "&amp;").replace("<", "&lt;")
                    .replace("\n", "\\n").replace("\r", "\\r")
                """{ lat: $lat, lng: $lng, name: '$escapedName', id: ${jsStringLiteral(station.station)}, uri_operator: ${jsStringLiteral(station.uri_operator)} }"""
            } else null
        }
    }.joinToString(",")

    // The page centers at zoom 13 on the first user location, or on fixed default coordinates when
    // none is known. Each popup button calls kmpJsBridge.callNative("postMessage") with a JSON
    // string of id and uri_operator. Because that call sits inside a single-quoted onclick
    // attribute, the string is JSON-encoded a second time and then HTML-escaped.
    return """
        <!DOCTYPE html>
        <html>
        <head>
            <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no" />
            <link rel="stylesheet" href="https://unpkg.com/leaflet@1.9.4/dist/leaflet.css" crossorigin=""/>
            <script src="https://unpkg.com/leaflet@1.9.4/dist/leaflet.js" crossorigin=""></script>
            <style>
                body { padding: 0; margin: 0; }
                #map { height: 100vh; width: 100vw; }
                .popup-button {
                    background-color: #4CAF50;
                    border: none;
                    color: white;
                    padding: 8px 16px;
                    text-align: center;
                    text-decoration: none;
                    display: inline-block;
                    font-size: 14px;
                    margin: 4px 2px;
                    cursor: pointer;
                    border-radius: 4px;
                }
            </style>
        </head>
        <body>
            <div id="map"></div>
            <script>
                var map = L.map('map').setView([${userLocation?.latitude ?: 47.97}, ${userLocation?.longitude ?: 7.82}], 13);
                
                L.tileLayer('https://{s}.tile.openstreetmap.org/{z}/{x}/{y}.png', {
                    maxZoom: 19,
                    attribution: '&copy; <a href="http://www.openstreetmap.org/copyright">OpenStreetMap</a>'
                }).addTo(map);

                var userMarker = null;
                window.updateUserLocation = function(lat, lng) {
                    if (userMarker) {
                        userMarker.setLatLng([lat, lng]);
                    } else {
                        userMarker = L.circle([lat, lng], {
                            color: 'blue',
                            fillColor: '#30f',
                            fillOpacity: 0.5,
                            radius: 20
                        }).addTo(map).bindPopup("Ihre Position");
                    }
                };

                var markersData = [$markersJson];
                markersData.forEach(function(m) {
                    var marker = L.marker([m.lat, m.lng]).addTo(map);
                    var params = JSON.stringify({id: m.id, uri_operator: m.uri_operator});
                    var popupContent = "<b>" + m.name + "</b><br>" +
                                       "<button class='popup-button' onclick='window.kmpJsBridge.callNative(\"postMessage\", " + JSON.stringify(params).replace(/&/g, "&amp;").replace(/"/g, "&quot;").replace(/'/g, "&#39;") + ", function(res){})'>Mieträder anzeigen</button>";
                    marker.bindPopup(popupContent);
                });
            </script>
        </body>
        </html>
    """.trimIndent()
}
