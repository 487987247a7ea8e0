/*
 * Contract for a platform description that exposes only a read-only display name.
 */
package eu.evlerex.shared

interface Platform {
    val name: String
}
