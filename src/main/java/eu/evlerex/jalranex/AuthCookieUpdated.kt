/*
 * Logs a cookie change, showing only whether the cookie is empty.
 */
package eu.evlerex.jalranex

public suspend fun authCookieUpdated(cookie: String) {
    println("AuthDataStore: Cookie updated to: ${if (cookie.isEmpty()) "<empty>" else "<redacted>"}")
}
