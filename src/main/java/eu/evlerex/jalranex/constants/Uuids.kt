package eu.evlerex.jalranex.constants

import kotlin.uuid.Uuid

/**
 * GATT ids of the bike lock. The lock's own service holds authentication (write, notify), lock
 * control (write), lock state (read, notify), alarm and the alarm and sound settings; the battery
 * level is the standard Battery Service (0x180F) with its Battery Level characteristic (0x2A19).
 */
object Uuids {
    val SERVICE: Uuid = Uuid.parse("5e1c0001-4a7b-4c2d-9f3e-8b6a2d4c1e70")
    val CHARACTERISTIC_AUTHENTIFICATION: Uuid = Uuid.parse("5e1c0002-4a7b-4c2d-9f3e-8b6a2d4c1e70")
    val CHARACTERISTIC_LOCK_CONTROLL: Uuid = Uuid.parse("5e1c0003-4a7b-4c2d-9f3e-8b6a2d4c1e70")
    val CHARACTERISTIC_LOCK_STATE: Uuid = Uuid.parse("5e1c0004-4a7b-4c2d-9f3e-8b6a2d4c1e70")
    val CHARACTERISTIC_ALARM: Uuid = Uuid.parse("5e1c0005-4a7b-4c2d-9f3e-8b6a2d4c1e70")
    val CHARACTERISTIC_ALARM_SETTINGS: Uuid = Uuid.parse("5e1c0006-4a7b-4c2d-9f3e-8b6a2d4c1e70")
    val CHARACTERISITC_SOUND_SETTINGS: Uuid = Uuid.parse("5e1c0007-4a7b-4c2d-9f3e-8b6a2d4c1e70")

    val SERVICE_BATTERY: Uuid = Uuid.parse("0000180f-0000-1000-8000-00805f9b34fb")
    val CHARACTERISTIC_BATTERY_LEVEL: Uuid = Uuid.parse("00002a19-0000-1000-8000-00805f9b34fb")
}
