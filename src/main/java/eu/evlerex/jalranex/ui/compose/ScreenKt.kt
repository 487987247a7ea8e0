@file:JvmName("ScreenKt")

package eu.evlerex.jalranex.ui.compose

/**
 * Sets which screens are listed and in what order. Smartlocks is not included.
 */
val screens = listOf(Screen.Login, Screen.Map, Screen.Vehicles, Screen.Info)
