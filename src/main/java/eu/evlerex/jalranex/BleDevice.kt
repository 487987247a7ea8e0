/*
 * Wraps one Kable Peripheral as a lock device. A state collector started at construction turns
 * connection changes into StateEvents for bleDeviceStateListener, and each read, write or
 * subscribe call launches a coroutine on one shared scope. Callers pass a ReadWriteListener that
 * is tagged with a numeric operation id and queued in readWriteListeners; notifyReadWriteEvent
 * later hands the outcome to every listener with that id. authenticate runs a seed, challenge and
 * response exchange and stores the result as accessKey, and open and close commands mix the shared
 * counter into their payload before encryption. close cancels the scope, which ends all of this
 * work.
 */
package eu.evlerex.jalranex

import com.juul.kable.Peripheral
import com.juul.kable.State
import com.juul.kable.WriteType
import com.juul.kable.characteristicOf

import eu.evlerex.jalranex.constants.Uuids
import eu.evlerex.jalranex.enums.states.BleDeviceStates
import eu.evlerex.jalranex.interfaces.BleDeviceStateListener
import eu.evlerex.jalranex.util.Bit
import eu.evlerex.jalranex.util.Crypto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take

@OptIn(kotlin.uuid.ExperimentalUuidApi::class)
class BleDevice(
    val peripheral: Peripheral,
) {
    /**
     * Read once from the peripheral identifier at construction and never refreshed.
     */
    val mac: String = peripheral.identifier.toString()
    /**
     * Captured once at construction, so a name the peripheral reports later is not seen here; id
     * and isRegistered derive from this copy.
     */
    val name: String? = peripheral.name
    /**
     * Receives the connection events from init and AUTHENTICATED from authenticate; while it is
     * null those events are dropped.
     */
    var bleDeviceStateListener: BleDeviceStateListener? = null
    /**
     * Set only by a successful authenticate to the processed challenge; the lock commands below
     * take their key as a parameter rather than reading this.
     */
    var accessKey: ByteArray? = null
    /**
     * Passed to Bit.bitShift for each open or close command and then raised by one, so the first
     * command uses 1; nothing here resets it on reconnect or authentication.
     */
    var counter = 0x01

    /**
     * Signal strength in dBm of the advertisement this device was found by; BleManager sets it.
     */
    var rssi: Int = 0

    /**
     * The lock id a registered lock advertises after the "+" of its name, e.g. "123456" for
     * "ISHAREIT+123456"; null when the name carries none.
     */
    val id: String? = name?.substringAfter('+', "")?.ifEmpty { null }
    /**
     * A null name, a name with no "+", or one ending in "+" all leave id null and so count as
     * unregistered.
     */
    val isRegistered: Boolean get() = id != null

    /**
     * The last lock state read or notified (0 open, 1 closed, 2 and up unknown or faults); null
     * until one arrives, which isUnlocked shows as locked.
     */
    var lockState: Int? = null
        /**
         * Only notifyReadWriteEvent writes it, from lock state reads and notifications.
         */
        private set
    /**
     * Null and every value other than 0 read as locked.
     */
    val isUnlocked: Boolean get() = lockState == 0

    /**
     * SupervisorJob keeps one failing launch from cancelling the others; all coroutines of this
     * class run here on the main dispatcher until close.
     */
    val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Listeners are matched by their _id. Entries for ids 10 and up leave when their event is
     * delivered, while nothing here removes entries for the subscription ids 2 and 3.
     */
    val readWriteListeners = mutableListOf<ReadWriteListener>()

    /**
     * Collection starts as soon as the object exists, so a listener assigned afterwards misses any
     * states emitted before it.
     */
    init {
        peripheral.state
            .onEach { state ->
                val stateEnum = when (state) {
                    is State.Connecting -> BleDeviceStates.CONNECTING
                    is State.Connected -> BleDeviceStates.CONNECTED
                    is State.Disconnecting -> BleDeviceStates.DISCONNECTING
                    is State.Disconnected -> BleDeviceStates.DISCONNECTED
                }
                // Each Kable state maps to exactly one BleDeviceStates value and is forwarded even
                // when no listener is set, in which case it is lost.
                bleDeviceStateListener?.onEvent(StateEvent(stateEnum))

                // Connected também é notificado como SERVICES_DISCOVERED e CONNECTED_OVERALL
                if (state is State.Connected) {
                    // The order is fixed: CONNECTED, then SERVICES_DISCOVERED, then
                    // CONNECTED_OVERALL, so a listener waiting for CONNECTED_OVERALL sees it last.
                    bleDeviceStateListener?.onEvent(StateEvent(BleDeviceStates.SERVICES_DISCOVERED))
                    bleDeviceStateListener?.onEvent(StateEvent(BleDeviceStates.CONNECTED_OVERALL))
                }
            }
            .launchIn(scope)
    }

    /**
     * Returns at once; since exceptions are swallowed inside the coroutine, callers learn the
     * outcome only through the state events.
     */
    fun connect() {
        scope.launch {
            try {
                peripheral.connect()
            } catch (e: Exception) {
                // Connection errors are ignored here
            }
        }
    }

    /**
     * Also asynchronous; its completion shows up as state events, not as a return.
     */
    fun disconnect() {
        scope.launch {
            peripheral.disconnect()
        }
    }

    /**
     * The observer is launched first and the seed is written only after a 2 second delay, so
     * observation is in place before the lock can answer. On the challenge, the last decrypted
     * byte is raised by one, e.g. 0x7F becomes 0x80 and 0xFF wraps to 0x00, and the result is
     * encrypted with the same key and written back.
     */
    fun authenticate(key: ByteArray, randomNum: ByteArray) {
        println("BleDevice: Starting authentication sequence. Seed length: ${randomNum.size}")
        scope.launch {
            try {
                // One characteristic carries all three messages: the seed write, the challenge
                // notification and the response write.
                val challengeChar = characteristicOf(
                    Uuids.SERVICE.toString(),
                    Uuids.CHARACTERISTIC_AUTHENTIFICATION.toString()
                )

                // Inicia a escuta (Notify) do desafio antes de enviar a seed
                launch {
                    try {
                        // take(1) ends observation after the first notification, so any later
                        // challenge is ignored and never answered.
                        peripheral.observe(challengeChar)
                            .take(1)
                            .collect { challenge ->
                                println("BleDevice: Step 2: Received challenge notification (${challenge.size} bytes).")
                                try {
                                    // Descriptografa o desafio
                                    val decryptedChallenge = Crypto.decrypt(key, challenge)
                                    println("BleDevice: Challenge decrypted successfully.")

                                    // Processa o desafio (Soma 1 ao último byte)
                                    decryptedChallenge[decryptedChallenge.size - 1] =
                                        (decryptedChallenge[decryptedChallenge.size - 1] + 1).toByte()

                                    // Criptografa a resposta
                                    val response = Crypto.encrypt(key, decryptedChallenge)

                                    println("BleDevice: Step 3: Writing response back to lock...")
                                    // Envia a resposta (Com Response)
                                    peripheral.write(
                                        challengeChar,
                                        response,
                                        WriteType.WithResponse
                                    )
                                    println("BleDevice: authenticate response: ${response}, SERVICE: ${Uuids.SERVICE}, CHARACTERISTIC_AUTHENTIFICATION: ${Uuids.CHARACTERISTIC_AUTHENTIFICATION}")
                                    
                                    println("BleDevice: Authentication sequence successful!")
                                    // Stores the processed challenge rather than the encrypted
                                    // response, and only after the response write returned;
                                    // AUTHENTICATED follows, so listeners can already read
                                    // accessKey on that event.
                                    this@BleDevice.accessKey = decryptedChallenge
                                    bleDeviceStateListener?.onEvent(StateEvent(BleDeviceStates.AUTHENTICATED))
                                } catch (e: Exception) {
                                    println("BleDevice: Challenge processing failed: ${e.message}")
                                    e.printStackTrace()
                                    // A failed challenge ends in a disconnect, which reaches the
                                    // listener as state events rather than as an authentication
                                    // error.
                                    peripheral.disconnect()
                                }
                            }
                    } catch (e: Exception) {
                        // Only logs, so a failed observation does not stop the seed write below.
                        println("BleDevice: Notification observation failed: ${e.message}")
                    }
                }

                // Aguarda 2 segundos antes de enviar a seed
                delay(2000)

                // Envia a seed para o lock
                println("BleDevice: Step 1: Sending seed to lock...")
                try {
                    peripheral.write(
                        challengeChar,
                        randomNum,
                        WriteType.WithResponse
                    )
                    println("BleDevice: authenticate randomNum: ${randomNum}, SERVICE: ${Uuids.SERVICE}, CHARACTERISTIC_AUTHENTIFICATION: ${Uuids.CHARACTERISTIC_AUTHENTIFICATION}")
                    println("BleDevice: Seed written successfully. Waiting for challenge notification...")
                } catch (e: Exception) {
                    println("BleDevice: Step 1 failed (Seed Write): ${e.message}")
                    // Rethrown so the outer catch logs the abort; the observer coroutine launched
                    // above is cancelled there.
                    throw e
                }
            } catch (e: Exception) {
                println("BleDevice: Authentication sequence aborted: ${e.message}")
                e.printStackTrace()
                // This cancel resolves to the launched coroutine's own scope, so it stops this
                // sequence and its observer child while the shared scope keeps running.
                cancel()
            }
        }
    }

    /**
     * Sets byte 2 of a 16-byte command to 0x01, mixes counter in with Bit.bitShift, encrypts with
     * key and writes to the lock control characteristic. counter rises before the write, so a
     * failed write still uses up its value. Success under id 13 means the write returned, not that
     * the lock moved; readLockState and subscribeLockState report that.
     */
    fun writeLockOpen(key: ByteArray, listener: ReadWriteListener?) {
        // The id is stored on the listener object itself, so one listener reused for two
        // operations keeps only the last id.
        listener?.apply { _id = 13; readWriteListeners.add(this) }
        scope.launch {
            try {
                val data = ByteArray(16).apply { this[2] = 0x01 }
                val encryptedData = Crypto.encrypt(key, Bit.bitShift(data, counter))
                counter++
                peripheral.write(
                    characteristicOf(
                        Uuids.SERVICE.toString(),
                        Uuids.CHARACTERISTIC_LOCK_CONTROLL.toString()
                    ),
                    encryptedData,
                    WriteType.WithResponse
                )
                println("BleDevice: writeLockOpen Data ${encryptedData}, SERVICE: ${Uuids.SERVICE}, CHARACTERISTIC_LOCK_CONTROLL: ${Uuids.CHARACTERISTIC_LOCK_CONTROLL}")
                notifyReadWriteEvent(13, true)
            } catch (e: Exception) {
                notifyReadWriteEvent(13, false)
            }
        }
    }

    /**
     * Same path as writeLockOpen with byte 2 set to 0x02 and id 14; both share counter, e.g. an
     * open then a close use values 1 and 2.
     */
    fun writeLockClose(key: ByteArray, listener: ReadWriteListener?) {
        listener?.apply { _id = 14; readWriteListeners.add(this) }
        scope.launch {
            try {
                val data = ByteArray(16).apply { this[2] = 0x02 }
                val encryptedData = Crypto.encrypt(key, Bit.bitShift(data, counter))
                counter++
                peripheral.write(characteristicOf(Uuids.SERVICE.toString(), Uuids.CHARACTERISTIC_LOCK_CONTROLL.toString()), encryptedData, WriteType.WithResponse)
                println("BleDevice: writeLockClose Data: ${encryptedData}, SERVICE: ${Uuids.SERVICE}, CHARACTERISTIC_LOCK_CONTROLL: ${Uuids.CHARACTERISTIC_LOCK_CONTROLL}")
                notifyReadWriteEvent(14, true)
            } catch (e: Exception) { notifyReadWriteEvent(14, false) }
        }
    }

    /**
     * Writes one byte to the alarm characteristic, 0x01 to enable or 0x00 to disable; reported
     * under id 15.
     */
    fun writeEnableAlarm(enable: Boolean, listener: ReadWriteListener?) {
        listener?.apply { _id = 15; readWriteListeners.add(this) }
        scope.launch {
            try {
                val data = if (enable) byteArrayOf(0x01) else byteArrayOf(0x00)
                peripheral.write(characteristicOf(Uuids.SERVICE.toString(), Uuids.CHARACTERISTIC_ALARM.toString()), data, WriteType.WithResponse)
                notifyReadWriteEvent(15, true)
            } catch (e: Exception) { notifyReadWriteEvent(15, false) }
        }
    }

    /**
     * Writes 0x03 to the same alarm characteristic that writeEnableAlarm uses; reported under id
     * 16.
     */
    fun writeAlarmStop(listener: ReadWriteListener?) {
        listener?.apply { _id = 16; readWriteListeners.add(this) }
        scope.launch {
            try {
                peripheral.write(characteristicOf(Uuids.SERVICE.toString(), Uuids.CHARACTERISTIC_ALARM.toString()), byteArrayOf(0x03), WriteType.WithResponse)
                notifyReadWriteEvent(16, true)
            } catch (e: Exception) { notifyReadWriteEvent(16, false) }
        }
    }

    /**
     * The command bytes are written as given, with no encryption or checks, so their format is the
     * caller's to get right; id 17.
     */
    fun writeAlarmSettings(command: ByteArray, listener: ReadWriteListener?) {
        listener?.apply { _id = 17; readWriteListeners.add(this) }
        scope.launch {
            try {
                peripheral.write(characteristicOf(Uuids.SERVICE.toString(), Uuids.CHARACTERISTIC_ALARM_SETTINGS.toString()), command, WriteType.WithResponse)
                notifyReadWriteEvent(17, true)
            } catch (e: Exception) { notifyReadWriteEvent(17, false) }
        }
    }

    /**
     * Like writeAlarmSettings but on the sound settings characteristic, reported under id 18.
     */
    fun writeSoundSettings(command: ByteArray, listener: ReadWriteListener?) {
        listener?.apply { _id = 18; readWriteListeners.add(this) }
        scope.launch {
            try {
                peripheral.write(characteristicOf(Uuids.SERVICE.toString(), Uuids.CHARACTERISITC_SOUND_SETTINGS.toString()), command, WriteType.WithResponse)
                notifyReadWriteEvent(18, true)
            } catch (e: Exception) { notifyReadWriteEvent(18, false) }
        }
    }

    /**
     * The raw bytes go to id 24 listeners, and notifyReadWriteEvent also stores their first byte
     * in lockState.
     */
    fun readLockState(listener: ReadWriteListener?) {
        listener?.apply { _id = 24; readWriteListeners.add(this) }
        scope.launch {
            try {
                val data = peripheral.read(characteristicOf(Uuids.SERVICE.toString(), Uuids.CHARACTERISTIC_LOCK_STATE.toString()))
                println("BleDevice readLockState Data: ${data}, SERVICE: ${Uuids.SERVICE}, CHARACTERISTIC_LOCK_STATE: ${Uuids.CHARACTERISTIC_LOCK_STATE}")
                notifyReadWriteEvent(24, true, data)
            } catch (e: Exception) { notifyReadWriteEvent(24, false) }
        }
    }

    /**
     * Read ids do not follow characteristic order: alarm settings 21, sound settings 22, lock
     * state 24, alarm enable 25, battery 26.
     */
    fun readAlarmSettings(listener: ReadWriteListener?) {
        listener?.apply { _id = 21; readWriteListeners.add(this) }
        scope.launch {
            try {
                val data = peripheral.read(characteristicOf(Uuids.SERVICE.toString(), Uuids.CHARACTERISTIC_ALARM_SETTINGS.toString()))
                notifyReadWriteEvent(21, true, data)
            } catch (e: Exception) { notifyReadWriteEvent(21, false) }
        }
    }

    fun readAlarmEnable(listener: ReadWriteListener?) {
        listener?.apply { _id = 25; readWriteListeners.add(this) }
        scope.launch {
            try {
                val data = peripheral.read(characteristicOf(Uuids.SERVICE.toString(), Uuids.CHARACTERISTIC_ALARM.toString()))
                notifyReadWriteEvent(25, true, data)
            } catch (e: Exception) { notifyReadWriteEvent(25, false) }
        }
    }

    fun readSoundSettings(listener: ReadWriteListener?) {
        listener?.apply { _id = 22; readWriteListeners.add(this) }
        scope.launch {
            try {
                val data = peripheral.read(characteristicOf(Uuids.SERVICE.toString(), Uuids.CHARACTERISITC_SOUND_SETTINGS.toString()))
                notifyReadWriteEvent(22, true, data)
            } catch (e: Exception) { notifyReadWriteEvent(22, false) }
        }
    }

    /**
     * The only operation here that uses SERVICE_BATTERY instead of SERVICE.
     */
    fun readBatteryLevel(listener: ReadWriteListener?) {
        listener?.apply { _id = 26; readWriteListeners.add(this) }
        scope.launch {
            try {
                val data = peripheral.read(characteristicOf(Uuids.SERVICE_BATTERY.toString(),Uuids.CHARACTERISTIC_BATTERY_LEVEL.toString()))
                println("BleDevice readBatteryLevel Data: ${data}, SERVICE: ${Uuids.SERVICE_BATTERY}, CHARACTERISTIC_LOCK_STATE: ${Uuids.CHARACTERISTIC_BATTERY_LEVEL}")

                notifyReadWriteEvent(26, true, data)
            } catch (e: Exception) { notifyReadWriteEvent(26, false) }
        }
    }


    /**
     * Passing false only returns; an earlier subscription keeps running until close. Each call
     * with true starts another collector, so two such calls deliver every notification twice.
     */
    fun subscribeLockState(enable: Boolean, listener: ReadWriteListener?) {
        if (!enable) return
        listener?.apply { _id = 2; readWriteListeners.add(this) }
        // Id 2 listeners stay registered, so each notification reaches all of them, and each one
        // also updates lockState.
        peripheral.observe(characteristicOf(Uuids.SERVICE.toString(), Uuids.CHARACTERISTIC_LOCK_STATE.toString()))
            .onEach {
                notifyReadWriteEvent(2, true, it)
                println("BleDevice: subscribeLockState Data: ${it}, SERVICE: ${Uuids.SERVICE}, SUBSCRIBE_LOCK_STATE: 2")
            }
            .launchIn(scope)
    }

    /**
     * Same pattern on the alarm characteristic under id 3; these notifications do not touch
     * lockState.
     */
    fun subscribeAlarm(enable: Boolean, listener: ReadWriteListener?) {
        if (!enable) return
        listener?.apply { _id = 3; readWriteListeners.add(this) }
        peripheral.observe(characteristicOf(Uuids.SERVICE.toString(), Uuids.CHARACTERISTIC_ALARM.toString()))
            .onEach { notifyReadWriteEvent(3, true, it) }
            .launchIn(scope)
    }

    /**
     * lockState is updated before listeners run, so isUnlocked inside onEvent already shows the
     * new value. The byte is read unsigned, e.g. 0xFF gives 255 rather than -1. Failed events
     * carry no data and leave lockState unchanged.
     */
    fun notifyReadWriteEvent(id: Int, success: Boolean, data: ByteArray? = null) {
        val event = ReadWriteEvent(wasSuccess = success, data = data)
        // Lock state reads (24) and notifications (2) keep lockState current.
        if ((id == 24 || id == 2) && data != null && data.isNotEmpty()) lockState = data[0].toInt() and 0xFF
        // The explicit iterator allows removal mid-loop, e.g. id 13 delivers to and removes every
        // listener tagged 13 while id 2 leaves its listeners in place.
        val iter = readWriteListeners.iterator()
        while (iter.hasNext()) {
            val l = iter.next()
            if (l._id == id) {
                l.onEvent(event)
                // Listeners of one-shot operations (id >= 10) are removed after the event
                if (id >= 10) iter.remove()
            }
        }
    }

    /**
     * After this the state collector, subscriptions and pending operations stop, and a cancelled
     * scope starts no new coroutines.
     */
    fun close() { scope.cancel() }

    /**
     * The backticks are needed because is is a Kotlin keyword; it checks equality against one
     * BleDeviceStates value.
     */
    class StateEvent(val states: BleDeviceStates) {
        fun `is`(states: BleDeviceStates) = this.states == states
    }

    /**
     * Every event built in this class sets only wasSuccess and data, so gattStatus and dataInt
     * keep their default 0.
     */
    class ReadWriteEvent(private val wasSuccess: Boolean, private val gattStatus: Int = 0, private val data: ByteArray? = null, private val dataInt: Int = 0) {
        fun wasSuccess() = wasSuccess
        fun gattStatus() = gattStatus
        fun data() = data
        fun data_int() = dataInt
    }
}
