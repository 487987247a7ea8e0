/*
 * Serializable starting map setting that pairs a Center with a radius kept as text.
 */
package eu.evlerex.jalranex.data

import kotlinx.serialization.Serializable

@Serializable
data class InitMap(
    val center: Center,
    val radius: String
)
