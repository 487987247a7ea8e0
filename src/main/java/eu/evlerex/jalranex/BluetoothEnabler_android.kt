package eu.evlerex.jalranex

/**
 * Each call builds a new instance. Status checks come from the interface defaults.
 */
fun getBluetoothEnabler(): BluetoothEnabler {
    return object : BluetoothEnabler {
        override fun enable() {
        }
    }
}
