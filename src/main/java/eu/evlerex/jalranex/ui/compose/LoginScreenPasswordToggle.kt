package eu.evlerex.jalranex.ui.compose

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The trailing icon of the password field: each tap flips passwordVisibleState, which switches
 * the field between masked and plain text; the icon shows what the next tap does.
 */
internal class LoginScreenPasswordToggle(private val passwordVisibleState: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        val passwordVisible = loginScreenPasswordVisible(passwordVisibleState)
        IconButton(onClick = { passwordVisibleState.value = !passwordVisible }) {
            Icon(
                if (passwordVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                contentDescription = if (passwordVisible) "Passwort verbergen" else "Passwort anzeigen"
            )
        }
    }
}
