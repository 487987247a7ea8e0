/*
 * Serializable bike description nesting BatteryDetails; each field is null when its key is absent.
 */
package eu.evlerex.jalranex.data

import kotlinx.serialization.Serializable

@Serializable
data class BikeType(
    val wheels: String? = null,
    val category: String? = null,
    val manufacturer: String? = null,
    val battery: BatteryDetails? = null

)
