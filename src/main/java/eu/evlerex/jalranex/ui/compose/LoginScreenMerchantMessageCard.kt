package eu.evlerex.jalranex.ui.compose

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The body of the merchant card on the login screen: the server's merchant_message, in the
 * colour that reads on the card's secondary container.
 */
internal class LoginScreenMerchantMessageCard(private val merchantMessage: String) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Text(
            text = merchantMessage,
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.bodyMedium)
    }
}
