package eu.evlerex.jalranex.data

import kotlinx.serialization.Serializable

/**
 * Serializable data class; fields without a default are required when decoding, while
 * null-defaulted fields may be absent from the input.
 */
@Serializable
/**
 * Provides information about the station: its location, and the bicycles parked in it.
 */

 data class Stations(
    val description: String,
    val station: String,
    val uri_operator: String, // URI                                Mandat input
    val state: String? = null,
    val StationsType: Map<String, BikesOnStation>? = null,
    val gps: GPSdata?  = null,
    val bike_ids: List<String>? = null, // bikes ids                    parking
    val bikes_count: String? = null,
    val gps_radius: String? = null
)
