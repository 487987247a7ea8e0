/*
 * Serializable coordinate pair held as strings, with latitude before longitude, unlike Center.
 */
package eu.evlerex.jalranex.data

import kotlinx.serialization.Serializable

@Serializable
data class GPSdata(val latitude: String, val longitude: String)
