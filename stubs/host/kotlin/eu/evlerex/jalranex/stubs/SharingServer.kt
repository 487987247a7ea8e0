/*
 * Stand-in for the bike-sharing server: the JSON API the app reaches at `<uri>/APIjsonserver/`
 * (uriPrimary, the map's primary uri and each station's `uri_operator`), see ProductRepository.
 *
 * It answers every request ProductRepository makes, from the users, stations and bikes of a small
 * data file (stubs/host/resources/sharing-server.json, or the class path resource
 * `/sharing-server.json`), and keeps its state in memory: sessions (cookies issued at login and
 * checked on each call; the merchant id is the anonymous cookie that may only read stations and
 * bikes), bookings that change a bike's state for that user, and the feedback received
 * ([feedback]). Every answer is `{"shareejson": {...}}` with the envelope fields shareecopri
 * requires; a refusal carries a `response_state` other than "OK" and a `response_text`.
 * The host part of a URL is ignored: every host the build's hosts file maps to the server's
 * address (build/stand-in-keys.sh) is served alike.
 *
 * TLS uses the PKCS12 keystore that build/stand-in-keys.sh makes with keytool; its path and
 * password come from `javax.net.ssl.trustStore` / `javax.net.ssl.trustStorePassword` (the app's
 * JVM trusts the same store).
 */
package eu.evlerex.jalranex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The sharing server, built from the data file's JSON. [handle] answers one request from its
 * parameters (usable without TLS in tests); [start] serves it over HTTPS.
 */
class SharingServer(data: JsonObject) {

    /** One `user_feedback` received, as sent. */
    data class Feedback(
        val userId: String,
        val bike: String,
        val chargeCurrentBars: String?,
        val bikeBroken: String?,
        val message: String?
    )

    private class User(val id: String, val password: String, val agbChecked: String, var lastStation: String?)

    private class Station(
        val id: String,
        val description: String,
        val uriOperator: String,
        val latitude: Double,
        val longitude: Double,
        val radius: Double
    )

    private class Bike(
        val id: String,
        val description: String,
        val uriOperator: String,
        var station: String,
        var state: String,
        var lockState: String,
        val ilockitId: String,
        val kU: String,
        val kSeed: String,
        val category: String?,
        val wheels: String?,
        var batteryPercent: Int?,
        var lockBattery: String?,
        val tariff: JsonObject?,
        var user: String? = null,
        var since: Long = 0L,
        var latitude: Double? = null,
        var longitude: Double? = null
    )

    private val merchantId = data.text("merchant_id") ?: "MERCHANT_ID_PLACEHOLDER"
    private val uriPrimary = data.text("uri_primary") ?: "https://primary.sharing.example"
    private val version = data.text("version") ?: "1.0"
    private val lang = data.text("lang") ?: "de"
    private val merchantMessage = data.text("merchant_message")
    private val pages = data["pages"]?.jsonObject ?: JsonObject(emptyMap())
    private val operators = data["operators"]?.jsonObject ?: JsonObject(emptyMap())
    private val tariffs = data["tariffs"]?.jsonObject ?: JsonObject(emptyMap())

    private val users = data.list("users").associate {
        val id = it.text("user_id")!!
        id to User(id, it.text("password")!!, it.text("agb_checked") ?: "0", it.text("last_station"))
    }

    private val stations = data.list("stations").associate {
        val id = it.text("station")!!
        id to Station(
            id, it.text("description") ?: id, it.text("uri_operator")!!,
            it.text("latitude")!!.toDouble(), it.text("longitude")!!.toDouble(),
            it.text("gps_radius")?.toDouble() ?: 100.0
        )
    }

    private val bikes = data.list("bikes").associate {
        val id = it.text("bike")!!
        val station = stations.getValue(it.text("station")!!)
        id to Bike(
            id, it.text("description") ?: id, station.uriOperator, station.id,
            it.text("state") ?: "available", it.text("lock_state") ?: "locked",
            it.text("ilockit_ID")!!, it.text("k_u")!!, it.text("k_seed")!!,
            it.text("category"), it.text("wheels"),
            it.text("battery_percent")?.toInt(), it.text("smartlock_battery"),
            it.text("category")?.let { c -> tariffs[c]?.jsonObject }
        )
    }

    /** Cookie → user id of each login. */
    private val sessions = mutableMapOf<String, String>()
    private val feedbackReceived = mutableListOf<Feedback>()
    private val random = SecureRandom()
    private var httpsServer: HttpsServer? = null

    /** The feedback received so far, oldest first. */
    @Synchronized
    fun feedback(): List<Feedback> = feedbackReceived.toList()

    /** The ids of the data's bikes, in the data's order. */
    fun bikeIds(): List<String> = bikes.keys.toList()

    /** A bike as this server would send it to the user holding it (null for an unknown id). */
    @Synchronized
    fun bike(id: String): JsonObject? = bikes[id]?.let { bikeJson(it, withKeys = true) }

    /**
     * Serves the API over HTTPS on port 443 of the address in `sharing.server.address` (the
     * loopback address without it) with the key in the trust store.
     */
    fun start(): SharingServer {
        val password = property("javax.net.ssl.trustStorePassword").toCharArray()
        val store = KeyStore.getInstance(File(property("javax.net.ssl.trustStore")), password)
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(store, password) }.keyManagers
        val context = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        val address = System.getProperty("sharing.server.address")?.let { InetAddress.getByName(it) } ?: InetAddress.getLoopbackAddress()
        val server = HttpsServer.create(InetSocketAddress(address, 443), 0)
        server.httpsConfigurator = HttpsConfigurator(context)
        server.createContext("/APIjsonserver") { exchange -> exchange.use { serve(it) } }
        server.start()
        httpsServer = server
        return this
    }

    fun stop() {
        httpsServer?.stop(0)
        httpsServer = null
    }

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path != "/APIjsonserver/" && path != "/APIjsonserver") {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val params = decode(exchange.requestURI.rawQuery).toMutableMap()
        if (exchange.requestMethod == "POST") {
            params.putAll(decode(exchange.requestBody.readBytes().toString(Charsets.UTF_8)))
        }
        val (status, body) = try {
            200 to handle(params).toString().toByteArray(Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
            500 to "{\"error\": \"${e.javaClass.simpleName}\"}".toByteArray(Charsets.UTF_8)
        }
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    /** Answers one request given its parameters (query string and form fields together). */
    @Synchronized
    fun handle(params: Map<String, String>): JsonObject {
        expireRequests()
        val request = params["request"] ?: ""
        if (request == "authorization") return authorization(params)

        val cookie = params["authcookie"] ?: ""
        val userId = sessions[cookie]
        val anonymous = cookie == merchantId
        if (userId == null && !(anonymous && request in listOf("stations_available", "bikes_available"))) {
            return refusal(request, cookie, "Failure 1001: authcookie not defined", "Bitte melden Sie sich an.")
        }
        val user = userId?.let { users.getValue(it) }
        return when (request) {
            "stations_available" -> stationsAvailable(cookie, user)
            "bikes_available" -> bikesAvailable(cookie, user, params["station"])
            "user_bikes_occupied" -> answer(request, cookie, user) { occupied(user!!) }
            "booking_request" -> bookingRequest(cookie, user!!, params)
            "booking_update" -> bookingUpdate(cookie, user!!, params)
            "user_feedback" -> userFeedback(cookie, user!!, params)
            else -> refusal(request, cookie, "Failure 1000: unknown request", "Unbekannte Anfrage: $request", user)
        }
    }

    private fun authorization(params: Map<String, String>): JsonObject {
        val user = users[params["user_id"]]
        if (params["merchant_id"] != merchantId) {
            return refusal("authorization", "", "Failure 1003: merchant_id not defined", "Unbekannter Anbieter.")
        }
        if (user == null || user.password != params["user_pw"]) {
            return refusal("authorization", "", "Failure 1002: authentication failed", "Benutzername oder Passwort ist falsch.")
        }
        val cookie = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) } + merchantId
        sessions[cookie] = user.id
        return answer("authorization", cookie, user) {
            putText("new_authcoo", "1")
            merchantMessage?.let { putText("merchant_message", it) }
            occupied(user)
            lastUsed(user)
        }
    }

    private fun stationsAvailable(cookie: String, user: User?): JsonObject =
        answer("stations_available", cookie, user) {
            put("stations", JsonObject(stations.values.associate { it.id to stationJson(it) }))
            if (user != null) {
                occupied(user)
                lastUsed(user)
            }
        }

    private fun bikesAvailable(cookie: String, user: User?, stationId: String?): JsonObject {
        if (stationId !in stations) {
            return refusal("bikes_available", cookie, "Failure 2001: station not defined", "Unbekannte Station: $stationId", user)
        }
        return answer("bikes_available", cookie, user) {
            available(stationId!!)
            if (user != null) occupied(user, stationId)
        }
    }

    private fun bookingRequest(cookie: String, user: User, params: Map<String, String>): JsonObject {
        val bike = bikes[params["bike"]]
        val refused = when {
            bike == null -> "Unbekanntes Rad: ${params["bike"]}"
            bike.state != "available" -> "Rad ${bike.id} ist nicht verfügbar."
            bike.station != params["station"] -> "Rad ${bike.id} steht nicht an Station ${params["station"]}."
            else -> null
        }
        if (refused != null) return refusal("booking_request", cookie, "Failure 2002: booking refused", refused, user)
        bike!!.state = "requested"
        bike.user = user.id
        bike.since = System.currentTimeMillis()
        user.lastStation = bike.station
        val minutes = bike.tariff?.text("reserve_timerange") ?: "15"
        return bookingAnswer("booking_request", cookie, user, bike, "Rad ${bike.id} ist für $minutes Min. reserviert.")
    }

    private fun bookingUpdate(cookie: String, user: User, params: Map<String, String>): JsonObject {
        val bike = bikes[params["bike"]]
        if (bike == null || bike.user != user.id) {
            return refusal("booking_update", cookie, "Failure 2003: no booking", "Keine Buchung für Rad ${params["bike"]}.", user)
        }
        params["smartlockBatteryLevel"]?.toIntOrNull()?.let { bike.lockBattery = it.toString() }
        val latitude = params["latitude"]?.toDoubleOrNull()
        val longitude = params["longitude"]?.toDoubleOrNull()
        if (latitude != null && longitude != null) {
            bike.latitude = latitude
            bike.longitude = longitude
        }
        val state = params["state"]
        val lockState = params["lock_state"]
        var text: String? = null
        val refused: String? = when {
            state == "canceled" && bike.state == "requested" -> {
                release(bike)
                text = "Reservierung von Rad ${bike.id} aufgehoben."
                null
            }
            state == "occupied" && lockState == "unlocking" -> {
                if (bike.state == "requested") bike.since = System.currentTimeMillis()
                bike.state = "occupied"
                bike.lockState = lockState
                text = "Schloss von Rad ${bike.id} wird geöffnet."
                null
            }
            state == "occupied" && lockState in listOf("unlocked", "locking", "locked") && bike.state == "occupied" -> {
                bike.lockState = lockState!!
                null
            }
            state == "available" -> returnBike(bike, params["station"]).also { text = "Miete von Rad ${bike.id} beendet. Danke!" }
            else -> "Änderung nicht möglich: state=$state, lock_state=$lockState, Rad ist ${bike.state}."
        }
        return if (refused == null) bookingAnswer("booking_update", cookie, user, bike, text)
            else refusal("booking_update", cookie, "Failure 2004: booking update refused", refused, user)
    }

    /** Ends a rental at the operator's station nearest the bike's position; returns why not, or null. */
    private fun returnBike(bike: Bike, stationId: String?): String? {
        if (bike.state != "occupied") return "Rad ${bike.id} ist nicht gemietet."
        if (bike.lockState != "locked") return "Bitte zuerst das Schloss von Rad ${bike.id} schließen."
        val latitude = bike.latitude ?: return "Rückgabe nicht möglich: Standort unbekannt."
        val longitude = bike.longitude!!
        val station = stations.values
            .filter { it.uriOperator == bike.uriOperator }
            .map { it to distance(latitude, longitude, it.latitude, it.longitude) }
            .filter { (s, d) -> d <= s.radius }
            .minByOrNull { (s, d) -> if (s.id == stationId) -1.0 else d }?.first
            ?: return "Rückgabe nur an einer Station möglich: keine Station in der Nähe."
        bike.station = station.id
        users[bike.user]?.lastStation = station.id
        release(bike)
        return null
    }

    private fun userFeedback(cookie: String, user: User, params: Map<String, String>): JsonObject {
        val bike = bikes[params["bike"]]
            ?: return refusal("user_feedback", cookie, "Failure 2005: bike not defined", "Unbekanntes Rad: ${params["bike"]}", user)
        val bars = params["charge_current_bars"]
        feedbackReceived.add(Feedback(user.id, bike.id, bars, params["bike_broken"], params["message"]))
        if (bike.batteryPercent != null) bars?.toIntOrNull()?.let { bike.batteryPercent = (it * 20).coerceIn(0, 100) }
        return answer("user_feedback", cookie, user) { putText("response_text", "Danke für Ihre Rückmeldung.") }
    }

    private fun release(bike: Bike) {
        bike.state = "available"
        bike.user = null
        bike.since = 0L
    }

    /** A reservation ends by itself after its tariff's reserve_timerange (minutes). */
    private fun expireRequests() {
        val now = System.currentTimeMillis()
        bikes.values.filter { it.state == "requested" }.forEach {
            val minutes = it.tariff?.text("reserve_timerange")?.toLongOrNull() ?: 15L
            if (now - it.since > minutes * 60_000L) release(it)
        }
    }

    private fun bookingAnswer(request: String, cookie: String, user: User, bike: Bike, text: String?) =
        answer(request, cookie, user) {
            putText("state", bike.state)
            text?.let { putText("response_text", it) }
            available(bike.station)
            occupied(user)
        }

    /** The envelope every answer carries, with [fill]'s fields and response_state OK. */
    private fun answer(request: String, cookie: String, user: User?, fill: MutableMap<String, JsonElement>.() -> Unit): JsonObject {
        val fields = envelope(request, cookie, user, "OK")
        fields.fill()
        return JsonObject(mapOf("shareejson" to JsonObject(fields)))
    }

    private fun refusal(request: String, cookie: String, state: String, text: String, user: User? = null): JsonObject {
        val fields = envelope(request, if (user == null) "" else cookie, user, state)
        fields["response_text"] = JsonPrimitive(text)
        return JsonObject(mapOf("shareejson" to JsonObject(fields)))
    }

    private fun envelope(request: String, cookie: String, user: User?, state: String) = mutableMapOf<String, JsonElement>(
        "response" to JsonPrimitive(request),
        "response_state" to JsonPrimitive(state),
        "merchant_id" to JsonPrimitive(merchantId),
        "authcookie" to JsonPrimitive(cookie),
        "user_id" to JsonPrimitive(user?.id ?: ""),
        "uri_primary" to JsonPrimitive(uriPrimary),
        "evlerex_version" to JsonPrimitive(version),
        "lang" to JsonPrimitive(lang),
        "clearing_cache" to JsonPrimitive("0"),
        "new_authcoo" to JsonPrimitive("0"),
        "agb_checked" to JsonPrimitive(user?.agbChecked ?: "0"),
        "tariff_info_html" to JsonPrimitive(pages.text("tariff_info_html") ?: ""),
        "privacy_html" to JsonPrimitive(pages.text("privacy_html") ?: ""),
        "bike_info_html" to JsonPrimitive(pages.text("bike_info_html") ?: ""),
        "agb_html" to JsonPrimitive(pages.text("agb_html") ?: ""),
        "impress_html" to JsonPrimitive(pages.text("impress_html") ?: "")
    )

    private fun MutableMap<String, JsonElement>.putText(key: String, value: String) {
        this[key] = JsonPrimitive(value)
    }

    /** "bikes": the bikes available at [stationId], keyed by bike id. */
    private fun MutableMap<String, JsonElement>.available(stationId: String) {
        this["bikes"] = JsonObject(
            bikes.values.filter { it.station == stationId && it.state == "available" }
                .associate { it.id to bikeJson(it, withKeys = false) }
        )
    }

    /** "bikes_occupied": the bikes [user] holds (requested or occupied), at [stationId] if given. */
    private fun MutableMap<String, JsonElement>.occupied(user: User, stationId: String? = null) {
        this["bikes_occupied"] = JsonObject(
            bikes.values.filter { it.user == user.id && (stationId == null || it.station == stationId) }
                .associate { it.id to bikeJson(it, withKeys = true) }
        )
    }

    /** "lastUsed": the station of the user's last booking, with its operator's contact. */
    private fun MutableMap<String, JsonElement>.lastUsed(user: User) {
        val station = stations[user.lastStation] ?: return
        val operator = operators[station.uriOperator]?.jsonObject
        this["lastUsed"] = buildJsonObject {
            put(station.id, buildJsonObject {
                put("operator_uri", station.uriOperator)
                put("operator_station", station.id)
                put("operator_stationname", station.description)
                put("operator_name", operator?.text("name"))
                put("operator_hours", operator?.text("hours"))
                put("operator_email", operator?.text("email"))
                put("operator_phone", operator?.text("phone"))
            })
        }
    }

    private fun stationJson(station: Station): JsonObject {
        val here = bikes.values.filter { it.station == station.id && it.state == "available" }.map { it.id }
        return buildJsonObject {
            put("station", station.id)
            put("description", station.description)
            put("uri_operator", station.uriOperator)
            put("state", "available")
            put("gps", buildJsonObject {
                put("latitude", station.latitude.toString())
                put("longitude", station.longitude.toString())
            })
            put("gps_radius", station.radius.roundToInt().toString())
            put("bike_ids", JsonArray(here.map { JsonPrimitive(it) }))
            put("bikes_count", here.size.toString())
        }
    }

    /** A bike; the lock keys and the rental's start only for the user holding it. */
    private fun bikeJson(bike: Bike, withKeys: Boolean): JsonObject = buildJsonObject {
        put("bike", bike.id)
        put("description", bike.description)
        put("station", bike.station)
        put("uri_operator", bike.uriOperator)
        put("state", bike.state)
        put("lock_state", bike.lockState)
        put("ilockit_ID", bike.ilockitId)
        put("system", "Ilockit")
        put("bike_type", buildJsonObject {
            put("category", bike.category)
            put("wheels", bike.wheels)
            bike.batteryPercent?.let { percent ->
                put("battery", buildJsonObject {
                    put("charge_current_percent", percent.toString())
                    put("charge_current_bars", ((percent + 10) / 20).toString())
                    put("charge_max_bars", "5")
                    put("backend_accessible", "1")
                    put("hidden", "0")
                })
            }
        })
        put("smartlock_type", buildJsonObject {
            put("manufacturer", "Ilockit")
            put("batteryLevel", bike.lockBattery)
        })
        bike.tariff?.let { put("rental_description", it) }
        val station = stations.getValue(bike.station)
        put("gps", buildJsonObject {
            put("latitude", (bike.latitude ?: station.latitude).toString())
            put("longitude", (bike.longitude ?: station.longitude).toString())
        })
        if (bike.user != null) put("start_time", SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(bike.since)))
        if (withKeys) {
            put("k_u", bike.kU)
            put("k_seed", bike.kSeed)
        }
    }

    companion object {
        /** Reads the bundled data file `/sharing-server.json`. */
        fun load(): SharingServer {
            val text = SharingServer::class.java.getResource("/sharing-server.json")?.readText()
                ?: File("stubs/host/resources/sharing-server.json").readText()
            return SharingServer(Json.parseToJsonElement(text).jsonObject)
        }

        private fun property(name: String): String =
            System.getProperty(name) ?: error("no keystore setting: set $name")

        private fun decode(encoded: String?): Map<String, String> =
            (encoded ?: "").split("&").filter { it.isNotEmpty() }.associate {
                val name = it.substringBefore("=")
                URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }

        /** Metres between two positions (haversine). */
        private fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLng = Math.toRadians(lng2 - lng1)
            val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
            return 6_371_000.0 * 2 * atan2(sqrt(a), sqrt(1 - a))
        }

        private fun JsonObject.text(key: String): String? =
            (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content

        private fun JsonObject.list(key: String): List<JsonObject> =
            this[key]?.jsonArray?.map { it.jsonObject } ?: emptyList()
    }
}
