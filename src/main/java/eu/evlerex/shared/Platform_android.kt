/*
 * Supplies the Android Platform; each call creates a new AndroidPlatform instance.
 */
package eu.evlerex.shared

fun getPlatform(): Platform {
    return AndroidPlatform()
}
