/*
 * Battery state decoded by kotlinx.serialization; each value stays a nullable string, and absent
 * keys default to null.
 */
package eu.evlerex.jalranex.data

import kotlinx.serialization.Serializable

@Serializable
data class BatteryDetails(
    val hidden: String? = null,
    val backend_accessible: String? = null,
    val charge_current_percent: String? = null,
    val charge_current_bars: String? = null,
    val charge_max_bars: String? = null
)
