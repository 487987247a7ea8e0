package eu.evlerex.jalranex.enums.states

/**
 * Connection and authentication states a BleDevice reports to its BleDeviceStateListener.
 */
enum class BleDeviceStates {
    CONNECTING,
    CONNECTED,
    SERVICES_DISCOVERED,
    CONNECTED_OVERALL,
    AUTHENTICATING,
    AUTHENTICATED,
    DISCONNECTING,
    DISCONNECTED
}
