package eu.evlerex.jalranex.interfaces

import eu.evlerex.jalranex.BleDevice

/**
 * Receives the connection and authentication states of a BleDevice.
 */
interface BleDeviceStateListener {
    fun onEvent(event: BleDevice.StateEvent)
}
