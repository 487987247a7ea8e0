/*
 * Draws a branded top bar: a Material 3 TopAppBar on the theme's primary color, whose title row
 * shows a 40 dp logo followed by the given name, with a faint 1 dp divider underneath. The caller
 * supplies only the name and an optional modifier. That modifier goes on the outer column, so the
 * bar and the divider fill the width and are laid out as one unit.
 */
package eu.evlerex.jalranex.ui.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.dp

import jalranex.shared.generated.resources.Res
import jalranex.shared.generated.resources.favicon_vector

import org.jetbrains.compose.resources.painterResource

/**
 * The opt-in is required because TopAppBar is marked as experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EvlerexAppBar(
    modifier: Modifier = Modifier,
    appName: String,
) {
    // The column stacks the bar and the divider, so the divider sits directly below the bar and
    // both share the caller's modifier.
    Column(
        modifier = modifier.fillMaxWidth()
    ) {
        // The title content color is onPrimary, the same color the logo is tinted with, so the
        // icon and the name always match against the primary background.
        TopAppBar(
            title = {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Immer Standard-Icon verwenden und zur Hintergrundfarbe passend einfärben
                    Image(
                        painter = painterResource(Res.drawable.favicon_vector),
                        contentDescription = "App Logo",
                        modifier = Modifier.size(40.dp),
                        colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onPrimary)
                    )

                    // The 1 dp spacer leaves the logo and the name almost touching.
                    Spacer(modifier = Modifier.width(1.dp))
                    // App Name
                    Text(
                        text = appName
                    )
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.primary,
                navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
                titleContentColor = MaterialTheme.colorScheme.onPrimary,
            )
        )

        // Dezente Trennlinie unter der App-Leiste
        HorizontalDivider(
            thickness = 1.dp,
            color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.2f)
        )
    }
}
