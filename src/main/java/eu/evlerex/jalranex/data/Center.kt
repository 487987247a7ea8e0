/*
 * Serializable map point whose longitude and latitude are kept as strings.
 */
package eu.evlerex.jalranex.data

import kotlinx.serialization.Serializable

@Serializable
data class Center(
	val longitude : String,
	val latitude : String,
	)
