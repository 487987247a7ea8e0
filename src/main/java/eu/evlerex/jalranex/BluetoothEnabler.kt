/*
 * Turns Kable's Bluetooth availability flow into a small Status enum and leaves enabling to each
 * platform. getStatus suspends until the flow gives its first settled state, and isEnabled
 * compares that result with Available.
 */
package eu.evlerex.jalranex

import com.juul.kable.Bluetooth
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Provides a platform-specific mechanism for enabling Bluetooth
 */
interface BluetoothEnabler {
    fun enable() //if possible, shows a dialog to the user to enable bluetooth hardware. Platform-specific implementation
    suspend fun getStatus() = Bluetooth.availability.map {
        when (it){
            Bluetooth.Availability.Available -> Status.Available
            is Bluetooth.Availability.Unavailable -> {
                val exceptionStr = it.toString()
                // Unavailable reasons are matched by case-insensitive substrings of toString(),
                // and the first match wins; for example, a text holding both Off and Unsupported
                // gives Disabled.
                when {
                    exceptionStr.contains("Off", true) -> Status.Disabled
                    exceptionStr.contains("Unauthorized", true) -> Status.Unauthorized
                    exceptionStr.contains("Unsupported", true) -> Status.Unsupported
                    // Null is dropped by filterNotNull, so while the state is resetting or
                    // unknown, first() keeps waiting for a later emission.
                    exceptionStr.contains("Resetting", true) || exceptionStr.contains("Unknown", true) -> null
                    else -> Status.Other
                }
            }
        }
    }.filterNotNull().first()

    suspend fun isEnabled() = getStatus() == Status.Available

    enum class Status { Available, Disabled, Unauthorized, Unsupported, Other}
}
