/*
 * Wraps one shared Ktor HTTP client for a bike-sharing JSON API in which every request goes to
 * "/APIjsonserver/" under a base URI, and every reply is decoded into ShareeRoot through the
 * client's JSON content negotiation. login and userFeedback post form bodies, while the other
 * methods build GET query strings by concatenation. The public authCookie field is shared state:
 * each GET method first replaces it with any non-empty cookie argument, and userFeedback sends
 * whatever value it holds at that moment. As a result, a cookie must have been stored, either by
 * an earlier GET call or by direct assignment, before feedback can carry it.
 */
package eu.evlerex.jalranex.data

import eu.evlerex.jalranex.util.getDeviceId
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.UserAgent
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.http.parameters
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

class ProductRepository {

    /**
     * One client per repository instance, reused by every request method below.
     */
    private val httpClient = HttpClient {
        install(UserAgent) {
            agent = "rental.example/1.3.1"
        }
        install(ContentNegotiation) {
            // ignoreUnknownKeys lets ShareeRoot omit fields the server adds, and coerceInputValues
            // turns nulls or unknown enum values for non-null properties that have defaults into
            // those defaults instead of failing the decode.
            json(Json {
                ignoreUnknownKeys = true
                isLenient = true
                coerceInputValues = true
            })
        }
        install(Logging) {
            logger = object : Logger {
                override fun log(message: String) {
                    // request urls carry the auth cookie, keep it out of the log
                    println("Ktor: " + message.replace(Regex("authcookie=[^&\\s]*"), "authcookie=***"))
                }
            }
            // INFO logs request and response summary lines, including the full URL. The GET
            // methods put the cookie in the URL, which is why the logger above masks it.
            level = LogLevel.INFO
        }
    }

    // default auth code and primary system uri
    var authCookie = "MERCHANT_ID_PLACEHOLDER"
    /**
     * Only login reads this field. Every other method takes its base URI as a parameter.
     */
    var uriPrimary = "https://primary.sharing.example"

    suspend fun login(user_id: String, user_pw: String): ShareeRoot {

        // Sent as hw_id alongside the credentials.
        val deviceId = getDeviceId()

        // The credentials travel in a form-encoded POST body, not the URL. login never writes
        // authCookie, so a caller must pass the returned cookie to later calls or assign the
        // field.
        val response = httpClient.submitForm(
            url = uriPrimary + "/APIjsonserver/",
            formParameters = parameters {
                append("request", "authorization")
                append("user_id", user_id)
                append("user_pw", user_pw)
                append("hw_id", deviceId)
                append("merchant_id", "MERCHANT_ID_PLACEHOLDER")
            }
        )

        return response.body()
    }

    suspend fun userFeedback(uri_operator: String, bike: String, chargeBars: String, bikeBroken: String, userMessage: String): ShareeRoot {

        // There is no cookie parameter here, so the request uses whatever authCookie was last
        // stored.
        val response = httpClient.submitForm(
            url = uri_operator + "/APIjsonserver/",
            formParameters = parameters {
                append("request", "user_feedback")
                append("bike", bike)
                append("charge_current_bars", chargeBars)
                append("bike_broken", bikeBroken)
                append("message", userMessage)
                append("authcookie", authCookie)
            }
        )

        return response.body()
    }

    suspend fun getStationsAvailable(uri_primary: String, cookie: String): ShareeRoot {

        // An empty argument keeps the stored cookie, so callers may pass "" once one is held. Any
        // non-empty value replaces it for this call and for all later calls.
        if (cookie.length > 0) {
            authCookie = cookie
        }

        // stationId and the cookie are inserted into the query string as given.
        val response = httpClient.get(uri_primary + "/APIjsonserver/?request=stations_available&authcookie=" + authCookie)
        return response.body()
    }

    suspend fun getBikesAvailable(uri_operator: String, stationId: String, cookie: String): ShareeRoot {

        if (cookie.length > 0) {
            authCookie = cookie
        }

        val response = httpClient.get(uri_operator + "/APIjsonserver/?request=bikes_available&station=" + stationId + "&authcookie=" + authCookie)
        return response.body()
    }

    suspend fun userBikesOccupied(uri_operator: String, stationId: String, cookie: String): ShareeRoot {

        if (cookie.length > 0) {
            authCookie = cookie
        }

        val response = httpClient.get(uri_operator + "/APIjsonserver/?request=user_bikes_occupied&station=" + stationId + "&authcookie=" + authCookie)
        return response.body()
    }

    suspend fun bookingRequest(uri_operator: String, bike: String, stationId: String, cookie: String): ShareeRoot {

        if (cookie.length > 0) {
            authCookie = cookie
        }

        // bike and stationId are placed in the query in that order, ahead of authcookie.
        val response = httpClient.get(uri_operator + "/APIjsonserver/?request=booking_request&bike=" + bike + "&station=" + stationId + "&authcookie=" + authCookie)
        return response.body()
    }

    suspend fun bookingUpdateUnlocking(uri_operator: String, bike: String, smartlockBatteryLevel: Int?, cookie: String): ShareeRoot {

        if (cookie.length > 0) {
            authCookie = cookie
        }

        // The battery segment appears only when the level is non-null. For example, 80 adds
        // "&smartlockBatteryLevel=80" just before authcookie.
        val response = httpClient.get(uri_operator + "/APIjsonserver/?request=booking_update&bike=" + bike + "&state=occupied&lock_state=unlocking" + (if (smartlockBatteryLevel != null) "&smartlockBatteryLevel=$smartlockBatteryLevel" else "") + "&authcookie=" + authCookie)
        return response.body()
    }

    suspend fun bookingUpdateUnlocked(uri_operator: String, bike: String, cookie: String): ShareeRoot {

        if (cookie.length > 0) {
            authCookie = cookie
        }

        val response = httpClient.get(uri_operator + "/APIjsonserver/?request=booking_update&bike=" + bike + "&state=occupied&lock_state=unlocked&authcookie=" + authCookie)
        return response.body()
    }

    suspend fun bookingUpdateLocking(uri_operator: String, bike: String, smartlockBatteryLevel: Int?, lat: Double?, lng: Double?, cookie: String): ShareeRoot {

        if (cookie.length > 0) {
            authCookie = cookie
        }

        // Here authcookie is already in the string, so the optional extras are appended after it.
        var uri = uri_operator + "/APIjsonserver/?request=booking_update&bike=" + bike + "&state=occupied&lock_state=locking&authcookie=" + authCookie
        if (smartlockBatteryLevel != null){
            uri = "$uri&smartlockBatteryLevel=$smartlockBatteryLevel"
        }
        // Coordinates are sent only as a pair. For example, lat 48.1 with lng null sends neither
        // value.
        if (lat != null && lng !=  null){
            uri = "$uri&latitude=$lat&longitude=$lng"
        }

        val response = httpClient.get(uri)
        return response.body()
    }

    suspend fun bookingUpdateLocked(uri_operator: String, bike: String, smartlockBatteryLevel: Int?, lat: Double?, lng: Double?, cookie: String): ShareeRoot {

        if (cookie.length > 0) {
            authCookie = cookie
        }

        // This builds the same query as bookingUpdateLocking except that lock_state is locked.
        var uri = uri_operator + "/APIjsonserver/?request=booking_update&bike=" + bike + "&state=occupied&lock_state=locked&authcookie=" + authCookie
        if (smartlockBatteryLevel != null){
            uri = "$uri&smartlockBatteryLevel=$smartlockBatteryLevel"
        }
        if (lat != null && lng !=  null){
            uri = "$uri&latitude=$lat&longitude=$lng"
        }

        val response = httpClient.get(uri)
        return response.body()
    }

    /**
     * setState is sent as given, so callers choose the target state. The station defaults to null.
     * A null station is left out of the request.
     */
    suspend fun bookingUpdateAvailable(uri_operator: String, bike: String, station: String? = null, setState: String, smartlockBatteryLevel: Int?, lat: Double?, lng: Double?, cookie: String): ShareeRoot {

        if (cookie.length > 0) {
            authCookie = cookie
        }

        // Unlike the locking calls, this sends no lock_state. The order is bike, optional station,
        // state, authcookie, then battery level and coordinates.
        var uri = uri_operator + "/APIjsonserver/?request=booking_update&bike=" + bike + (if (station != null) "&station=$station" else "") + "&state=" + setState + "&authcookie=" + authCookie
        if (smartlockBatteryLevel != null){
            uri = "$uri&smartlockBatteryLevel=$smartlockBatteryLevel"
        }
        if (lat != null && lng !=  null){
            uri = "$uri&latitude=$lat&longitude=$lng"
        }

        val response = httpClient.get(uri)
        return response.body()
    }

}
