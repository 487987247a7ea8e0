/*
 * Wraps a single required shareejson field for kotlinx.serialization decoding.
 */
package eu.evlerex.jalranex.data

import kotlinx.serialization.Serializable

@Serializable
data class ShareeRoot(
    val shareejson: shareecopri
)
