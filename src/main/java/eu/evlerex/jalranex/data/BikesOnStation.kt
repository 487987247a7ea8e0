/*
 * Serializable record of a station's bike group and type, both optional and null by default.
 */
package eu.evlerex.jalranex.data

import kotlinx.serialization.Serializable

@Serializable
data class BikesOnStation(
	val bike_group: String? = null,
	val bike_type: String? = null,
)
