/*
 * Models one rental description for kotlinx.serialization decoding; tarif_type, rental_info and
 * tarif_elements default to null when absent from input.
 */
package eu.evlerex.jalranex.data

import kotlinx.serialization.Serializable

@Serializable
data class RentalDescription(
    val id: String,
    val name: String,
    val tarif_type: String? = null,
    val reserve_timerange: String,
    val rental_info: Map<String, List<String>>? = null,
    val tarif_elements: Map<String, List<String>>? = null
)
