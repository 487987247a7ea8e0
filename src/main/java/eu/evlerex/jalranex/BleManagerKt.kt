package eu.evlerex.jalranex

/**
 * Log tag string; no code in these files reads it.
 */
private const val TAG: String = "BleManager"
