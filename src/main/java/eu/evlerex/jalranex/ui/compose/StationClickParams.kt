/*
 * A station id and operator URI, serializable through kotlinx.serialization.
 */
package eu.evlerex.jalranex.ui.compose

import kotlinx.serialization.Serializable

@Serializable
data class StationClickParams(val id: String, val uri_operator: String)
