/*
 * Runs the lock flow from the app's start: log in, rent a bike, open its lock screen, then drive
 * the lock through app.host.locks. Each test checks the screen, the lock's own state and traffic
 * log, and the server's bike record. The helpers build on each other: toLockScreen reaches the
 * screen, authenticated waits for the handshake, and open and close each wait for the server, the
 * label and the confirmation together. Delayed steps of the lock code run on the main looper, so
 * waiting goes through pumpUntil, which keeps that looper's clock moving, while UI timeouts are
 * moved on with the Compose clock. The last two tests skip the UI and call BleManager and
 * BleDevice directly.
 */
package eu.evlerex.jalranex

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import eu.evlerex.jalranex.constants.Uuids
import eu.evlerex.jalranex.enums.modes.ScanFilterModes
import eu.evlerex.jalranex.enums.states.BleDeviceStates
import eu.evlerex.jalranex.interfaces.BleDeviceStateListener
import eu.evlerex.jalranex.interfaces.ScanEventListener
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID

/** The lock jobs, each from the app's start: log in, Vehicles, Ausleihen, Aufschließen → the lock screen. */
@RunWith(RobolectricTestRunner::class)
class LockTest {
    private val app = AppDriver()

    @get:Rule
    val rules = app.rules

    /**
     * Looked up on each access, so a change such as a new key is made on the lock that the search
     * will meet; tests set it before toLockScreen.
     */
    private val lock get() = app.host.locks.lock(BIKE)

    /** Waits until [condition] holds, letting the main looper's clock run on (BleDevice waits 2 s before the seed). */
    private fun pumpUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        // A wall-clock deadline, because the looper's clock is moved artificially and could not
        // end the loop on its own.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Lets Compose settle first, so the condition sees the latest UI.
            app.compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            // Moves the main looper's clock 100 ms per pass, so a task delayed by 2 s, such as the
            // wait before the seed, runs after about 20 passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Gives other threads a moment to deliver their results before the next check.
            Thread.sleep(5)
        }
    }

    /**
     * Substring match, so a label with a value after it, such as "Verbindung: AUTHENTICATED",
     * still counts.
     */
    private fun shows(text: String) = app.compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun pumpFor(text: String) = pumpUntil { shows(text) }

    /**
     * One field of BIKE's record on the server as plain text. It fails if the bike or the field is
     * missing.
     */
    private fun server(field: String) = app.host.server.bike(BIKE)!!.getValue(field).jsonPrimitive.content

    /** Rents [BIKE] and opens its lock screen (Aufschließen); the search for the lock starts. */
    private fun toLockScreen() {
        app.loggedIn()
        app.openStation()
        app.waitFor(BIKE, substring = true)
        // Renting comes first because the "Aufschließen" button only shows once the bike is
        // booked.
        app.click("Ausleihen")
        app.click("Aufschließen")
    }

    /** Up to the lock screen with the lock connected and authenticated. */
    private fun authenticated() {
        toLockScreen()
        // This text shows only after a successful handshake. aWrongKeyFailsAuthentication checks
        // that it is absent otherwise.
        pumpFor("Initialisierung erfolgreich")
    }

    private fun open() {
        app.click("Schloss öffnen")
        // All three must hold: the server's lock_state, the screen's lock label and the
        // confirmation button. This keeps the next step from racing the server update.
        pumpUntil { server("lock_state") == "unlocked" && shows("Schloss: offen") && shows("Okay") }
    }

    private fun close() {
        app.click("Schloss schließen")
        pumpUntil { server("lock_state") == "locked" && shows("Schloss: geschlossen") && shows("Okay") }
    }

    @Test
    fun lockIsFoundConnectedAuthenticatedAndShowsStateAndBattery() {
        authenticated()
        // Seed and answer went to this lock, the one named by the bike's ilockit_ID; no other was connected.
        assertEquals(2, lock.traffic.count { it == "write ${Uuids.CHARACTERISTIC_AUTHENTIFICATION}" })
        assertTrue(app.host.locks.all.filter { it !== lock }.all { it.traffic.isEmpty() })
        app.waitFor("Verbindung: AUTHENTICATED")
        app.waitFor("Schloss: geschlossen")
        app.waitFor("Akku des Schlosses: 90 %")
        app.waitFor("Schloss öffnen")
    }

    @Test
    fun aWrongKeyFailsAuthentication() {
        // A 16-byte key different from the one the lock holds, set before the search so the
        // handshake uses it and fails.
        lock.key = ByteArray(16) { it.toByte() }
        toLockScreen()
        pumpFor("Verbindung: DISCONNECTED")
        assertTrue(!shows("Initialisierung erfolgreich") && !shows("Akku des Schlosses"))
        app.waitFor("Verbinden und Schloss öffnen")
        // The lock keeps the state it reports after close() in the closing test, so the failed
        // handshake never opened it.
        assertEquals(1, lock.state)
    }

    @Test
    fun openingTheLockTellsTheServer() {
        authenticated()
        open()
        assertEquals(0, lock.state)
        // Opening also moves the bike's server state to occupied, not only its lock_state.
        assertEquals("occupied", server("state"))
        app.waitFor("Schloss schließen")
    }

    @Test
    fun closingTheLockTellsTheServerWithThePosition() {
        authenticated()
        open()
        close()
        assertEquals(1, lock.state)
        // Closing sends a position with the bike. These are the same coordinates that LocationTest
        // sees as the first position on the map.
        val gps = app.host.server.bike(BIKE)!!.getValue("gps").jsonObject
        assertEquals("47.99775", gps.getValue("latitude").jsonPrimitive.content)
        assertEquals("7.84155", gps.getValue("longitude").jsonPrimitive.content)
    }

    @Test
    fun endingTheRentalWithTheLockClosedAsksForFeedback() {
        authenticated()
        open()
        close()
        app.click("Miete beenden")
        // Waits for both the server's state and the message, so the overlay check below starts
        // from a finished request.
        pumpUntil { server("state") == "available" && shows("Die Miete ist beendet.") }
        // The success overlay (a check mark, no message) stands for 3 s, then the feedback dialog follows.
        val overlay = { app.compose.onAllNodes(hasText("") and !hasSetTextAction()).fetchSemanticsNodes().size }
        assertEquals(1, overlay())
        assertTrue(!shows("Rückmeldung"))
        // 3 100 ms on the Compose clock, just over the 3 s the overlay stands.
        app.compose.mainClock.advanceTimeBy(3_100)
        pumpFor("Rückmeldung")
        assertEquals(0, overlay())
        // The first text field on screen, which is the feedback dialog's message field.
        app.compose.onAllNodes(hasSetTextAction())[0].performTextInput("Bremse quietscht")
        app.click("Senden")
        pumpUntil { app.host.server.feedback().isNotEmpty() }
        val feedback = app.host.server.feedback().single()
        assertEquals(BIKE, feedback.bike)
        // The battery bars and the broken flag are sent as strings.
        assertEquals("4", feedback.chargeCurrentBars)
        assertEquals("0", feedback.bikeBroken)
        assertEquals("Bremse quietscht", feedback.message)
    }

    @Test
    fun endingTheRentalWithTheLockOpenIsRefused() {
        authenticated()
        open()
        app.click("Miete beenden")
        app.waitFor("Das Schloss muss geschlossen sein, um die Miete zu beenden.")
        // The refusal leaves the bike occupied on the server.
        assertEquals("occupied", server("state"))
    }

    @Test
    fun manualSearchListsTheLocksAndConnectsTheChosenOne() {
        toLockScreen()
        // Waits until the screen shows a connection state, so the recreate below hits a screen
        // that already had a target.
        pumpFor("Verbindung:")
        // Turning the device recreates the activity: the lock screen comes back without a target.
        app.compose.activityRule.scenario.recreate()
        app.click("Scan starten")
        // Without a target the screen offers a manual scan. It lists the lock by name with its
        // signal strength and marks it as registered.
        pumpUntil { shows("Scan stoppen") && shows(lock.name) }
        app.waitFor("RSSI: ${lock.rssi} dBm")
        app.waitFor("✅ Registriert")
        app.click("Scan stoppen")
        app.waitFor("Scan starten")
        // Connecting the chosen lock runs the same handshake, and the screen then names the bike
        // matched to that lock.
        app.compose.onAllNodesWithText("Verbinden")[0].performClick()
        pumpFor("Initialisierung erfolgreich")
        app.waitFor("Lastenrad Manuell bearbeitet: $BIKE")
    }

    @Test
    fun bluetoothNotPermittedOrOffShowsItsMessageAndSettings() {
        val application = ApplicationProvider.getApplicationContext<Application>()
        // Both obstacles at once: the screen reports the missing permission first and the
        // switched-off adapter only after the permission is granted.
        shadowOf(application).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter: BluetoothAdapter = application.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(false)
        toLockScreen()
        app.waitFor("Für die Suche nach dem Mietradschloss braucht die App die Berechtigung für Bluetooth.")
        app.click("Berechtigung erteilen")
        // The user allows it in the system's dialog.
        val request = shadowOf(app.compose.activity).lastRequestedPermission
        assertTrue(Manifest.permission.BLUETOOTH_SCAN in request.requestedPermissions)
        shadowOf(application).grantPermissions(*request.requestedPermissions)
        // The all-zero array is PERMISSION_GRANTED for each name, passed straight to the
        // activity's callback.
        app.compose.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size)
        )
        pumpFor("Bluetooth ist deaktiviert. Bitte in den Einstellungen aktivieren.")
        app.click("Einstellungen")
        // The settings button asks the system to switch Bluetooth on, rather than opening the
        // app's details screen.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(application).nextStartedActivity.action)
    }

    @Test
    fun aSearchRetriedAfterItsTimeoutTimesOutAgain() {
        // With the locks stopped, no scan finds anything, so the search can only time out.
        app.host.locks.stop()
        toLockScreen()
        pumpFor("Verbindung wird hergestellt...")
        // Just over 6 s on the Compose clock, which drives the search timeout.
        app.compose.mainClock.advanceTimeBy(6_100)
        pumpFor("Mietradschloss konnte nicht gefunden werden.")
        // The retry must start a fresh search with its own timer. A second timeout proves the
        // first did not leave the screen stuck.
        app.click("Erneut versuchen")
        pumpFor("Verbindung wird hergestellt...")
        app.compose.mainClock.advanceTimeBy(6_100)
        // A shorter limit, since the timeout should follow right after the clock is moved on.
        pumpUntil(10_000) { shows("Mietradschloss konnte nicht gefunden werden.") }
    }

    /** The lock, found by a scan of BleManager's and connected; [states] gets its state events. */
    private fun connectedDevice(states: MutableList<BleDeviceStates>): BleDevice {
        val found = mutableListOf<BleDevice>()
        // Scans by device name for this lock. Every hit is collected and the first one is used.
        BleManager.getInstance().startBleScan(ScanFilterModes.DEVICE_NAME, lock.name, object : ScanEventListener {
            override fun onEvent(event: BleManager.ScanEvent) { found += event.device() }
        })
        pumpUntil { found.isNotEmpty() }
        BleManager.getInstance().stopBleScan()
        val device = found.first()
        // The listener is set before connect, so no state event from the connection is missed.
        device.bleDeviceStateListener = object : BleDeviceStateListener {
            override fun onEvent(event: BleDevice.StateEvent) { states += event.states }
        }
        device.connect()
        // The tests wait for CONNECTED_OVERALL before they authenticate.
        pumpUntil { BleDeviceStates.CONNECTED_OVERALL in states }
        return device
    }

    /**
     * Parses a key that the server stores as a bracketed list. For example, "[1, 2, 3]" gives the
     * bytes 1, 2, 3.
     */
    private fun key(name: String) = server(name).trim('[', ']').split(",").map { it.trim().toInt().toByte() }.toByteArray()

    @Test
    fun aClosedManagersSuccessorScansAndAKeyTheCipherRefusesEndsTheLink() {
        // Closes the shared manager first, so the getInstance calls in connectedDevice must hand
        // out one that still scans.
        BleManager.getInstance().close()
        val states = mutableListOf<BleDeviceStates>()
        val device = connectedDevice(states)
        // A 15-byte key, which the cipher refuses. The link must drop instead of reaching
        // AUTHENTICATED.
        device.authenticate(ByteArray(15), key("k_seed"))
        // states.last() would throw on an empty list, but connectedDevice already waited for at
        // least one event.
        pumpUntil { states.last() == BleDeviceStates.DISCONNECTED }
        assertTrue(BleDeviceStates.AUTHENTICATED !in states)
    }

    @Test
    fun theLocksOtherCallsDoWhatTheySay() {
        val states = mutableListOf<BleDeviceStates>()
        val device = connectedDevice(states)
        // The rental's keys from the server's record, so this handshake succeeds.
        device.authenticate(key("k_u"), key("k_seed"))
        pumpUntil { BleDeviceStates.AUTHENTICATED in states }

        // Events are kept per call name, so each call's answers are checked separately.
        val events = mutableMapOf<String, MutableList<BleDevice.ReadWriteEvent>>()
        fun on(call: String) = object : ReadWriteListener() {
            override fun onEvent(event: BleDevice.ReadWriteEvent?) { events.getOrPut(call) { mutableListOf() } += event!! }
        }
        // The data of the call's last event as ints, or null until one succeeds. For example, a
        // read that returned 2 and 30 gives listOf(2, 30).
        fun data(call: String): List<Int>? = events[call]?.lastOrNull()?.takeIf { it.wasSuccess() }?.data()?.map { it.toInt() }
        device.subscribeAlarm(true, on("alarm"))
        device.writeEnableAlarm(true, on("enable"))
        // Enabling sets the lock's alarm value to 1, and the write must answer exactly once, with
        // success.
        pumpUntil { lock.alarm == 1 && events["enable"]?.single()?.wasSuccess() == true }
        device.readAlarmEnable(on("readAlarm"))
        pumpUntil { data("readAlarm") == listOf(1) }
        lock.move()
        // Moving the lock must reach the alarm subscription as a notification carrying 2.
        pumpUntil { data("alarm") == listOf(2) }
        device.writeAlarmStop(on("stop"))
        // Stopping the alarm brings it back to 1, seen both on the lock and in a notification.
        pumpUntil { lock.alarm == 1 && data("alarm") == listOf(1) }
        device.writeAlarmSettings(byteArrayOf(2, 30), on("alarmSettings"))
        device.writeSoundSettings(byteArrayOf(1, 5), on("soundSettings"))
        device.readAlarmSettings(on("readAlarmSettings"))
        device.readSoundSettings(on("readSoundSettings"))
        // Each read returns what the write just before it stored, byte for byte.
        pumpUntil { data("readAlarmSettings") == listOf(2, 30) && data("readSoundSettings") == listOf(1, 5) }
        device.writeEnableAlarm(false, on("disable"))
        pumpUntil { lock.alarm == 0 }

        // BleDeviceExt, with the platform's characteristic objects.
        val service = BluetoothGattService(UUID.fromString(Uuids.SERVICE.toString()), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val sound = BluetoothGattCharacteristic(UUID.fromString(Uuids.CHARACTERISITC_SOUND_SETTINGS.toString()), 0x0A, 0)
        val state = BluetoothGattCharacteristic(UUID.fromString(Uuids.CHARACTERISTIC_LOCK_STATE.toString()), 0x12, 0)
        val config = BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0)
        // The descriptor is attached to the state characteristic, so subscribing through it must
        // reach that characteristic on the lock.
        state.addDescriptor(config)
        service.addCharacteristic(sound)
        service.addCharacteristic(state)
        // The value to write travels on the characteristic object itself.
        sound.value = byteArrayOf(0, 9)
        device.writeToCharacteristic(sound)
        pumpUntil { lock.soundSettings.contentEquals(byteArrayOf(0, 9)) }
        device.readFromCharacteristic(sound)
        // Two reads of the sound characteristic are expected: this one and the earlier
        // readSoundSettings.
        pumpUntil { lock.traffic.count { it == "read ${sound.uuid}" } == 2 }
        device.subscribeToCharacteristic(config)
        pumpUntil { "subscribe ${state.uuid}" in lock.traffic }
    }

    companion object {
        /**
         * The bike that every test rents. host.locks looks up its lock by this name.
         */
        const val BIKE = "LN1001"
    }
}
