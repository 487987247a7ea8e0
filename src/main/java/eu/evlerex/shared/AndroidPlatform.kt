/*
 * Reports the platform name as Android plus the device API level, e.g. "Android 34".
 */
package eu.evlerex.shared

import android.os.Build

class AndroidPlatform : Platform {
    override val name: String = "Android ${Build.VERSION.SDK_INT}"
}
