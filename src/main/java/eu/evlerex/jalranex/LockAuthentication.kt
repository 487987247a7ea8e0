package eu.evlerex.jalranex

/**
 * Holds the user key (k_u) between authentication and the lock commands that are encrypted with
 * it; empty until an authentication has started.
 */
object LockAuthentication {
    var userKey: ByteArray = ByteArray(0)
}
