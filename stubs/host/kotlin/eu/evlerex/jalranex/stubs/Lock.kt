/*
 * Stand-in for the bike's Bluetooth smart lock (a device: the lock on each bike of the sharing
 * server, which the app finds by the name it advertises, its ilockit_ID, and drives through Kable).
 * Here there is no radio: the locks are played through Robolectric's Bluetooth shadows, so that
 * Kable, BleManager and BleDevice run unchanged against them.
 *
 * Locks is the radio side: it switches the adapter on, gives every bike of the sharing-server
 * stand-in's data a Lock (keys k_u and k_seed, lock state and battery from the server's data) and
 * advertises each lock to every running scan (Robolectric's scanner replays nothing for Kable's
 * empty filter list): when the scan starts, then about once a second of the main looper's clock.
 *
 * Lock is one lock, the device side of GATT: its service (authentication, control, state, alarm,
 * alarm and sound settings) and the battery service; it sees the app's writes and reads through a
 * BluetoothGattCallback put in front of Kable's, and answers with the same Crypto, Bit and Uuids as
 * the app. Authentication: the app writes the seed k_seed; the lock notifies a fresh 16-byte
 * challenge encrypted with k_u; the app answers with the challenge, its last byte plus one,
 * encrypted with k_u. A wrong seed or answer is refused (GATT status 5) and the lock drops the
 * connection. Commands (control, alarm, settings) are refused until then. A command block is
 * decrypted with k_u and its counter step undone (Bit.bitShift with minus the counter): byte 2 is
 * 0x01 open, 0x02 close, every other byte 0; the counter starts at 1 with each authentication and
 * must grow (up to 16 steps ahead are tried). After a command the lock notifies its state (0 open,
 * 1 closed). The alarm characteristic holds 0 off, 1 on, 2 ringing (move() while closed and on);
 * writing 0 or 1 sets it, 3 stops a ringing alarm. The settings are kept as written.
 */
package eu.evlerex.jalranex.stubs

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.MessageQueue
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import eu.evlerex.jalranex.constants.Uuids
import eu.evlerex.jalranex.util.Bit
import eu.evlerex.jalranex.util.Crypto
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.robolectric.Shadows.shadowOf
import java.security.SecureRandom
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** The locks of the sharing server's bikes, advertised to the app's scans. */
class Locks(server: SharingServer) {

    private val adapter: BluetoothAdapter =
        ApplicationProvider.getApplicationContext<Context>().getSystemService(BluetoothManager::class.java)!!.adapter

    /** One lock per bike of the server's data, in the data's order. */
    val all: List<Lock> = server.bikeIds().mapIndexed { index, bike ->
        Lock(bike, server.bike(bike)!!, adapter, "E4:1E:0A:00:00:%02X".format(index + 1), -45 - 8 * index)
    }

    /** When each scan last heard the locks (main looper clock). */
    private val heard = mutableMapOf<ScanCallback, Long>()

    /** Advertises whenever the main looper has nothing left to do: a new scan hears the locks at once. */
    private val advertising = MessageQueue.IdleHandler {
        advertise()
        true
    }

    /** The lock of [bike]. */
    fun lock(bike: String): Lock = all.first { it.bike == bike }

    /** Switches Bluetooth on (the user has allowed the app to scan and connect) and starts advertising. */
    fun start(): Locks {
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        Looper.getMainLooper().queue.addIdleHandler(advertising)
        return this
    }

    fun stop() {
        Looper.getMainLooper().queue.removeIdleHandler(advertising)
    }

    /** Hands each lock's advertisement to every scan whose filters let it through. */
    private fun advertise() {
        val scanner = adapter.bluetoothLeScanner ?: return
        if (!adapter.isEnabled) return
        val now = SystemClock.uptimeMillis()
        for (scan in shadowOf(scanner).activeScans.toList()) {
            val callback = scan.scanCallback() ?: continue
            if (now - (heard[callback] ?: Long.MIN_VALUE / 2) < ADVERTISING_INTERVAL_MS) continue
            heard[callback] = now
            for (lock in all) {
                val result = lock.advertisement()
                val filters = scan.scanFilters()
                if (filters.isNullOrEmpty() || filters.any { it.matches(result) }) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
                }
            }
        }
    }

    private companion object {
        const val ADVERTISING_INTERVAL_MS = 1_000L
    }
}

/**
 * The lock of [bike], from the server's view of it ([data]: ilockit_ID, k_u, k_seed, lock_state,
 * the smartlock's battery level), reachable at [address] with signal strength [rssi].
 */
class Lock(val bike: String, data: JsonObject, adapter: BluetoothAdapter, val address: String, val rssi: Int) {

    /** The name the lock advertises: its ilockit_ID. */
    val name: String = data.text("ilockit_ID")!!

    /** The user key k_u (AES) this lock checks; a test may give it another to play a wrong key. */
    @Volatile
    var key: ByteArray = bytes(data.text("k_u")!!)

    private val seed: ByteArray = bytes(data.text("k_seed")!!)

    /** 0 open, 1 closed. */
    @Volatile
    var state: Int = if (data.text("lock_state") == "locked") 1 else 0
        private set

    /** Battery level in percent. */
    val battery: Int = (data["smartlock_type"] as? JsonObject)?.text("batteryLevel")?.toIntOrNull() ?: 100

    /** 0 off, 1 on, 2 ringing. */
    @Volatile
    var alarm: Int = 0
        private set

    @Volatile
    var alarmSettings: ByteArray = byteArrayOf(0)
        private set

    @Volatile
    var soundSettings: ByteArray = byteArrayOf(0)
        private set

    /** The app's GATT traffic as the lock saw it: "read <uuid>", "write <uuid>", "subscribe <uuid>". */
    val traffic: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private val links = CopyOnWriteArrayList<Link>()
    private val random = SecureRandom()

    private val device: BluetoothDevice = adapter.getRemoteDevice(address).also { device ->
        shadowOf(device).setName(name)
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE)
        shadowOf(device).setGattConnectionInterceptor { gatt -> connect(gatt) }
    }

    /** One advertisement: flags and the complete local name (AD type 0x09). */
    fun advertisement(): ScanResult {
        val nameBytes = name.toByteArray(Charsets.UTF_8)
        val record = byteArrayOf(2, 0x01, 0x06, (nameBytes.size + 1).toByte(), 0x09) + nameBytes
        return ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos())
    }

    /** The bike is moved: a closed lock with its alarm on starts ringing. */
    fun move() = synchronized(this) {
        if (state == 1 && alarm == 1) setAlarm(2)
    }

    /** A new GATT client: the lock's services, notifications allowed, and the lock in front of Kable's callback. */
    private fun connect(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val characteristics = mutableMapOf<UUID, BluetoothGattCharacteristic>()
        fun characteristic(service: BluetoothGattService, uuid: UUID, properties: Int) {
            val characteristic = BluetoothGattCharacteristic(uuid, properties, 0)
            characteristic.value = value(uuid)
            if (properties and PROPERTY_NOTIFY != 0) {
                characteristic.addDescriptor(BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE))
                shadow.allowCharacteristicNotification(characteristic)
            }
            service.addCharacteristic(characteristic)
            characteristics[uuid] = characteristic
        }
        val lock = BluetoothGattService(uuid(Uuids.SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        characteristic(lock, AUTH, PROPERTY_WRITE or PROPERTY_NOTIFY)
        characteristic(lock, CONTROL, PROPERTY_WRITE)
        characteristic(lock, STATE, PROPERTY_READ or PROPERTY_NOTIFY)
        characteristic(lock, ALARM, PROPERTY_READ or PROPERTY_WRITE or PROPERTY_NOTIFY)
        characteristic(lock, ALARM_SETTINGS, PROPERTY_READ or PROPERTY_WRITE)
        characteristic(lock, SOUND_SETTINGS, PROPERTY_READ or PROPERTY_WRITE)
        val battery = BluetoothGattService(uuid(Uuids.SERVICE_BATTERY), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        characteristic(battery, BATTERY, PROPERTY_READ)
        shadow.addDiscoverableService(lock)
        shadow.addDiscoverableService(battery)

        val link = Link(gatt, shadow.gattCallback, characteristics)
        shadow.setGattCallback(link)
        links.add(link)
        Handler(Looper.getMainLooper()).post { shadow.notifyConnection(address) }
    }

    /** What a read of [uuid] gives now. */
    private fun value(uuid: UUID): ByteArray = when (uuid) {
        STATE -> byteArrayOf(state.toByte())
        BATTERY -> byteArrayOf(battery.toByte())
        ALARM -> byteArrayOf(alarm.toByte())
        ALARM_SETTINGS -> alarmSettings.copyOf()
        SOUND_SETTINGS -> soundSettings.copyOf()
        else -> byteArrayOf()
    }

    private fun setState(value: Int) {
        state = value
        notify(STATE, byteArrayOf(value.toByte()))
    }

    private fun setAlarm(value: Int) {
        alarm = value
        notify(ALARM, byteArrayOf(value.toByte()))
    }

    /** Notifies [value] of [uuid] to every client that subscribed to it. */
    private fun notify(uuid: UUID, value: ByteArray) {
        links.filter { uuid in it.subscribed }.forEach { it.notify(uuid, value) }
    }

    /**
     * One GATT connection, seen from the lock: it forwards every event to Kable's callback [app],
     * after the lock has handled the writes, and answers reads with the lock's current values.
     */
    private inner class Link(
        val gatt: BluetoothGatt,
        val app: BluetoothGattCallback,
        val characteristics: Map<UUID, BluetoothGattCharacteristic>,
    ) : BluetoothGattCallback() {
        val subscribed: MutableSet<UUID> = ConcurrentHashMap.newKeySet()
        private var challenge: ByteArray? = null
        private var authenticated = false
        private var counter = 1

        /** The thread of Kable's GATT callbacks once seen (notifications go there), else the main thread. */
        @Volatile
        private var handler = Handler(Looper.getMainLooper())

        private fun here() {
            Looper.myLooper()?.let { handler = Handler(it) }
        }

        fun notify(uuid: UUID, value: ByteArray) {
            handler.post { app.onCharacteristicChanged(gatt, characteristics.getValue(uuid), value) }
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) links.remove(this)
            app.onConnectionStateChange(gatt, status, newState)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            here()
            app.onServicesDiscovered(gatt, status)
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            here()
            traffic.add("read ${characteristic.uuid}")
            app.onCharacteristicRead(gatt, characteristic, value(characteristic.uuid), status)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            here()
            traffic.add("write ${characteristic.uuid}")
            app.onCharacteristicWrite(gatt, characteristic, written(characteristic.uuid, characteristic.value ?: byteArrayOf()))
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            here()
            val uuid = descriptor.characteristic.uuid
            if (descriptor.value?.firstOrNull()?.toInt() == 0) subscribed.remove(uuid) else {
                subscribed.add(uuid)
                traffic.add("subscribe $uuid")
            }
            app.onDescriptorWrite(gatt, descriptor, status)
        }

        /** Runs a write of [data] to [uuid]; returns the GATT status the lock answers with. */
        private fun written(uuid: UUID, data: ByteArray): Int = synchronized(this@Lock) {
            if (uuid == AUTH) return authentication(data)
            if (!authenticated) return BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION
            when (uuid) {
                CONTROL -> command(data)
                ALARM -> when (data.singleOrNull()?.toInt()) {
                    0, 1 -> BluetoothGatt.GATT_SUCCESS.also { setAlarm(data[0].toInt()) }
                    3 -> BluetoothGatt.GATT_SUCCESS.also { if (alarm == 2) setAlarm(1) }
                    else -> BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED
                }
                ALARM_SETTINGS -> BluetoothGatt.GATT_SUCCESS.also { alarmSettings = data.copyOf() }
                SOUND_SETTINGS -> BluetoothGatt.GATT_SUCCESS.also { soundSettings = data.copyOf() }
                else -> BluetoothGatt.GATT_WRITE_NOT_PERMITTED
            }
        }

        /** The seed starts a challenge; the right answer to it authenticates this connection. */
        private fun authentication(data: ByteArray): Int {
            val expected = challenge?.copyOf()?.also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
            challenge = null
            return when {
                expected != null && data.size == BLOCK && Crypto.decrypt(key, data).contentEquals(expected) -> {
                    authenticated = true
                    counter = 1
                    BluetoothGatt.GATT_SUCCESS
                }
                data.contentEquals(seed) -> {
                    val next = ByteArray(BLOCK).also { random.nextBytes(it) }
                    challenge = next
                    notify(AUTH, Crypto.encrypt(key, next))
                    BluetoothGatt.GATT_SUCCESS
                }
                else -> {
                    authenticated = false
                    handler.post { shadowOf(gatt).notifyDisconnection(address) }
                    BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION
                }
            }
        }

        /** An open or close block with a counter not used before; the lock moves and notifies its state. */
        private fun command(data: ByteArray): Int {
            if (data.size != BLOCK) return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH
            val block = Crypto.decrypt(key, data)
            for (step in counter until counter + COUNTER_WINDOW) {
                val plain = Bit.bitShift(block, -step)
                val command = plain[2].toInt()
                if ((command == OPEN || command == CLOSE) && plain.withIndex().all { (i, b) -> i == 2 || b.toInt() == 0 }) {
                    counter = step + 1
                    setState(if (command == OPEN) 0 else 1)
                    return BluetoothGatt.GATT_SUCCESS
                }
            }
            return BluetoothGatt.GATT_FAILURE
        }
    }

    private companion object {
        const val BLOCK = 16
        const val OPEN = 0x01
        const val CLOSE = 0x02
        const val COUNTER_WINDOW = 16

        val AUTH = uuid(Uuids.CHARACTERISTIC_AUTHENTIFICATION)
        val CONTROL = uuid(Uuids.CHARACTERISTIC_LOCK_CONTROLL)
        val STATE = uuid(Uuids.CHARACTERISTIC_LOCK_STATE)
        val ALARM = uuid(Uuids.CHARACTERISTIC_ALARM)
        val ALARM_SETTINGS = uuid(Uuids.CHARACTERISTIC_ALARM_SETTINGS)
        val SOUND_SETTINGS = uuid(Uuids.CHARACTERISITC_SOUND_SETTINGS)
        val BATTERY = uuid(Uuids.CHARACTERISTIC_BATTERY_LEVEL)

        /** The Client Characteristic Configuration descriptor (0x2902). */
        val CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        fun uuid(uuid: kotlin.uuid.Uuid): UUID = UUID.fromString(uuid.toString())

        /** "[119, -71, ...]": the server's form of a key. */
        fun bytes(text: String): ByteArray =
            text.trim().removePrefix("[").removeSuffix("]").split(",").filter { it.isNotBlank() }
                .map { it.trim().toInt().toByte() }.toByteArray()

        fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.content
    }
}
