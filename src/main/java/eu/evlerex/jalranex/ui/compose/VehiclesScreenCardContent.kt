/*
 * Renders an error message as centered text in a column, reading it from Compose state so the text
 * recomposes when the message changes.
 */
package eu.evlerex.jalranex.ui.compose

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

internal class VehiclesScreenCardContent(private val errorMessage: State<String?>) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // A null message still draws an empty, padded Text rather than leaving the Text out.
        Text(
            text = errorMessage.value ?: "",
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onErrorContainer,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium)
    }
}
