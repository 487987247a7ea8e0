/*
 * These extension functions connect Android GATT objects to Kable calls on a BleDevice. Each
 * rebuilds a Kable characteristic from the service and characteristic UUID strings, then observes,
 * reads or writes it through the device's peripheral inside the device's scope. All three return
 * at once on null input. Their work runs in a launched coroutine, so callers get no value or error
 * back, and failures are only printed.
 */
package eu.evlerex.jalranex

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import com.juul.kable.WriteType
import com.juul.kable.characteristicOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

fun BleDevice.subscribeToCharacteristic(descriptor: BluetoothGattDescriptor?) {
    if (descriptor == null) return

    val characteristicUuid = descriptor.characteristic.uuid.toString()
    val serviceUuid = descriptor.characteristic.service.uuid.toString()
    val characteristic = characteristicOf(serviceUuid, characteristicUuid)

    // Incoming notifications are currently ignored
    peripheral.observe(characteristic).onEach {
    }.launchIn(scope)
}

fun BleDevice.readFromCharacteristic(characteristic: BluetoothGattCharacteristic?) {
    if (characteristic == null) return

    val char = characteristicOf(
        characteristic.service.uuid.toString(),
        characteristic.uuid.toString()
    )

    scope.launch {
        try {
            peripheral.read(char)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

fun BleDevice.writeToCharacteristic(characteristic: BluetoothGattCharacteristic?) {
    if (characteristic == null) return

    val char = characteristicOf(
        characteristic.service.uuid.toString(),
        characteristic.uuid.toString()
    )
    // A characteristic with no cached value is still written, as an empty byte array.
    val value = characteristic.value ?: byteArrayOf()

    scope.launch {
        try {
            peripheral.write(char, value, WriteType.WithResponse)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
