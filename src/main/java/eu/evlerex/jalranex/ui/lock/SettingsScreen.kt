/*
 * Composable that shows a title line and then the alarm sensitivity, sound and enabled flag, each
 * as its own Text.
 */
package eu.evlerex.jalranex.ui.lock

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
fun SettingsScreen(navController: NavHostController, alarmSensitivity: Int, sound: Int, alarmEnabled: Boolean) {
    Text("Settings Screen")
    Text("Alarm Sensitivity: $alarmSensitivity")
    Text("Sound: $sound")
    Text("Alarm Enabled: $alarmEnabled")
}
