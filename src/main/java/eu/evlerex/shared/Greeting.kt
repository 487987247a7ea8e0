/*
 * Builds a greeting from the platform name fetched once at construction, e.g. "Hello, Android
 * 34!".
 */
package eu.evlerex.shared

class Greeting {
    private val platform = getPlatform()

    fun greet(): String {
        return "Hello, ${platform.name}!"
    }
}
