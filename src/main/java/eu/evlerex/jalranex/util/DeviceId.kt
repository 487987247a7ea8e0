package eu.evlerex.jalranex.util

import android.provider.Settings
import eu.evlerex.jalranex.StartApplication

/**
 * This device's id, Android's ANDROID_ID, read through StartApplication.INSTANCE. It is empty when
 * the system has none.
 */
fun getDeviceId(): String =
    Settings.Secure.getString(StartApplication.INSTANCE.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
