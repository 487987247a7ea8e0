package eu.evlerex.jalranex.data

import kotlinx.serialization.Serializable

/**
 * One bike as the server lists it. Only description, bike, station and uri_operator are required;
 * every other field defaults to null, so decoding accepts JSON that omits them. Positional
 * construction must follow this order. k_u and k_seed, the lock's keys, come with a rented
 * bike only.
 */
@Serializable
data class Bikes(
    val description: String,
    val bike: String,
    val station: String,
    val uri_operator: String,
    val state: String? = null,
    val lock_state: String? = null,
    val ilockit_ID: String? = null,
    val bike_type: BikeType? = null,
    val smartlock_type: SmartlockType? = null,
    val rental_description: RentalDescription? = null,
    val k_u: String? = null,
    val k_seed: String? = null,
    val start_time: String? = null,
    val gps: GPSdata? = null
)
