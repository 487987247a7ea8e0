/*
 * Serializable record of operator details, with every field an optional String that defaults to
 * null, so input that leaves out a property still decodes.
 */
package eu.evlerex.jalranex.data

import kotlinx.serialization.Serializable

@Serializable
data class OperatorData(
    val operator_uri: String? = null,
    val operator_station: String? = null,
    val operator_stationname: String? = null,
    val operator_name: String? = null,
    val operator_hours: String? = null,
    val operator_email: String? = null,
    val operator_phone: String? = null
)
