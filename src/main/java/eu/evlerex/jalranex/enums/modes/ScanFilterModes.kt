package eu.evlerex.jalranex.enums.modes

/**
 * How BleManager.startBleScan reads its filter: as a MAC address or as part of the device name.
 */
enum class ScanFilterModes {
    MAC_ADDRESS,
    DEVICE_NAME
}
