/*
 * Carries an optional manufacturer and battery level, each null when missing from serialized
 * input.
 */
package eu.evlerex.jalranex.data

import kotlinx.serialization.Serializable

@Serializable
data class SmartlockType (
    val manufacturer: String? = null,
    val batteryLevel: String? = null
)
