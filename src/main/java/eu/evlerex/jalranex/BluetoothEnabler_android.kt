package eu.evlerex.jalranex

import android.bluetooth.BluetoothAdapter
import android.content.Intent

/**
 * Each call builds a new instance. Status checks come from the interface defaults.
 * enable() asks the user, through the system's dialog, to switch Bluetooth on.
 */
fun getBluetoothEnabler(): BluetoothEnabler {
    return object : BluetoothEnabler {
        override fun enable() {
            StartApplication.INSTANCE.startActivity(
                Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
