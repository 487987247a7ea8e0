package eu.evlerex.jalranex.interfaces

import eu.evlerex.jalranex.BleManager

/**
 * Receives every device a BleManager scan matches.
 */
interface ScanEventListener {
    fun onEvent(event: BleManager.ScanEvent)
}
