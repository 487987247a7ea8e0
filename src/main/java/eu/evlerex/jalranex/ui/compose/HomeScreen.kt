/*
 * Builds the home screen as a scrolling column with a full-width login bar on top and a welcome
 * text below. A themed preview shows it as well. The caller passes in the login click handler, and
 * LoginLine calls it whenever the bar is tapped. The scroll state is a parameter, so callers can
 * hold and control the scroll position.
 */
package eu.evlerex.jalranex.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import eu.evlerex.jalranex.ui.theme.JalraNexTheme

import jalranex.shared.generated.resources.Res
import jalranex.shared.generated.resources.login_label
import jalranex.shared.generated.resources.welcome_message

import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview

@Composable
fun HomeScreen(
    onLoginClick: () -> Unit,
    modifier: Modifier = Modifier,
    state: ScrollState = rememberScrollState(),
) {
    // fillMaxSize comes before verticalScroll, so the viewport fills the available space and only
    // the content inside it scrolls.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(state),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The login bar is the first child, so it sits at the top and scrolls away together with
        // the welcome text.
        LoginLine(onLoginClick)
        // Inside a vertically scrolling column the height is unbounded, so fillMaxSize here in
        // effect only stretches the text to the column's width.
        Text(
            text = stringResource(Res.string.welcome_message),
            fontSize = 18.sp,
            lineHeight = 28.sp,
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp)
        )
    }
}

@Composable
fun LoginLine(
    onLoginClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // clickable covers the whole full-width Box, so a tap anywhere on the bar calls onLoginClick.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.tertiary)
            .clickable { onLoginClick() },
        contentAlignment = Alignment.TopStart
    ) {
        // The label is uppercased at runtime, so the string resource keeps its normal case. It
        // appears centered because fillMaxSize gives the text the full width of the bar.
        Text(
            stringResource(Res.string.login_label).uppercase(),
            color = MaterialTheme.colorScheme.onTertiary,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxSize()
                .padding(vertical = 16.dp, horizontal = 4.dp),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * The preview wraps the screen in JalraNexTheme so that MaterialTheme colours such as tertiary
 * come from the app theme. Its click handler does nothing.
 */
@Preview
@Composable
fun HomeScreenPreview() {
    JalraNexTheme {
        HomeScreen(
            onLoginClick = { }
        )
    }
}
