/*
 * A singleton wraps a Kable Scanner. startBleScan cancels any running scan and builds an address
 * filter or no filter. It then collects advertisements on the Main dispatcher and passes each
 * accepted device to the listener as a ScanEvent. Device-name matching happens per advertisement
 * in Kotlin. close cancels the scan and the scope and clears the singleton, so the next
 * getInstance call builds a fresh manager.
 */
package eu.evlerex.jalranex

import com.juul.kable.Filter
import com.juul.kable.Scanner
import com.juul.kable.peripheral
import eu.evlerex.jalranex.enums.modes.ScanFilterModes
import eu.evlerex.jalranex.enums.states.BleManagerStates
import eu.evlerex.jalranex.interfaces.ScanEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

private const val TAG: String = "BleManager"

/**
 * BleManager：封裝 BLE 掃描的主類別
 * 支援單例模式與事件分發
 */
class BleManager {

    // 協程作用域，用於在 Main Dispatcher 上執行，並由 SupervisorJob 管理生命週期
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // 當前的掃描器實例
    private var scanner: Scanner? = null

    // 掃描事件的監聽器接口
    private var scanEventListener: ScanEventListener? = null

    // 掃描任務的引用，用於取消正在進行的掃描
    private var scanJob: Job? = null

    /**
     * 掃描事件類別，包含掃描到的 BLE 裝置
     */
    class ScanEvent(val bleDevice: BleDevice) {
        fun device(): BleDevice = bleDevice
    }

    /**
     * 狀態事件類別
     */
    class StateEvent(var states: BleManagerStates) {
        /**
         * Backticks are required because is is a Kotlin keyword; the check compares the held state
         * by equality.
         */
        fun `is`(states: BleManagerStates): Boolean = this.states == states
    }

    /**
     * 開始 BLE 掃描
     * @param scanFilterModes 篩選模式：MAC_ADDRESS, DEVICE_NAME
     * @param scanFilter 篩選內容（MAC 位址或裝置名稱）
     * @param listener 事件監聽器
     */
    fun startBleScan(scanFilterModes: ScanFilterModes, scanFilter: String?, listener: ScanEventListener) {
        this.scanEventListener = listener

        // 停止前次掃描
        stopBleScan()

        // 根據模式建立篩選器清單
        val filters = when (scanFilterModes) {
            ScanFilterModes.MAC_ADDRESS -> listOf(Filter.Address(scanFilter ?: ""))
            ScanFilterModes.DEVICE_NAME -> listOf() // 將由程式碼內部進行名稱匹配
        }

        println("Starting scan with mode: $scanFilterModes, filter: $scanFilter")

        // 初始化掃描器
        scanner = Scanner {
            this.filters = filters
        }

        // 收集並處理掃描結果
        scanJob = scanner?.advertisements
            ?.onEach { advertisement ->
                val name = advertisement.name
                // A peripheral is created in the manager's scope for every advertisement,
                // including rejected ones, so that its identifier can be read; matched ones reuse
                // it in BleDevice.
                val addressObj = scope.peripheral(advertisement)
                val address = addressObj.identifier.toString()
                println("Discovered: Name=[$name], Address=[$address]")

                // 在 Kotlin 端進行名稱匹配（若為名稱模式）
                val nameMatched = if (scanFilterModes == ScanFilterModes.DEVICE_NAME && !scanFilter.isNullOrBlank()) {
                    name?.contains(scanFilter, ignoreCase = true) == true
                } else true

                if (nameMatched) {
                    println("MATCH FOUND: $name ($address)")
                    val bleDevice = BleDevice(addressObj)
                    bleDevice.rssi = advertisement.rssi
                    scanEventListener?.onEvent(ScanEvent(bleDevice))
                }
            }
            ?.catch { e -> println("Scan flow error: ${e.message}") }
            ?.launchIn(scope)
    }

    /**
     * 設定事件監聽器
     */
    fun setScanEventListener(listener: ScanEventListener) {
        this.scanEventListener = listener
    }

    /**
     * 停止 BLE 掃描
     */
    fun stopBleScan() {
        println("Stopping scan job")
        // Cancelling the job stops collecting advertisements; the scanner field stays set until
        // the next start replaces it.
        scanJob?.cancel()
        scanJob = null
    }

    /**
     * 清理資源
     */
    fun close() {
        stopBleScan()
        // Once the scope is cancelled, later scans launch nothing, so getInstance makes a new instance.
        scope.cancel()
        instance = null
    }

    companion object {
        private var instance: BleManager? = null

        /**
         * 獲取單例實例
         */
        fun getInstance(): BleManager {
            // The manager is created on first use, and again after close has reset instance to
            // null.
            if (instance == null) {
                instance = BleManager()
            }
            return instance!!
        }
    }
}
