/*
 * Shows an information web page under a compact top bar, with a loading spinner and an error card
 * layered over it. InfoScreen collects the loading flag, auth cookie and error message from
 * MainViewModel as Compose state and passes them to InfoScreenContent, so a new value in any of
 * these flows recomposes the content. InfoScreenContent builds the page address from the cookie
 * and stacks its overlays on the web view. The title and back icon are small composables that the
 * top bar calls.
 */
package eu.evlerex.jalranex.ui.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.multiplatform.webview.jsbridge.rememberWebViewJsBridge
import com.multiplatform.webview.web.WebView
import com.multiplatform.webview.web.rememberWebViewState
import eu.evlerex.jalranex.MainViewModel

@Composable
fun InfoScreen(
    mainViewModel: MainViewModel,
    navController: NavHostController,
    modifier: Modifier = Modifier
) {
    // Each collectAsState subscription lasts while this composable stays in composition, and it
    // hands the latest value to whatever reads it.
    val isLoading by mainViewModel.isLoading.collectAsState()
    val cookie by mainViewModel.authCookie.collectAsState()
    val errorMessage by mainViewModel.errorMessage.collectAsState()

    // Zero insets here and on the app bar mean the screen adds no system-bar padding itself. Only
    // the top value of innerPadding reaches the content, so the web view sits just below the bar
    // and takes no bottom or side padding from the Scaffold.
    Scaffold(
        modifier = modifier,
        contentWindowInsets = WindowInsets(0),
        topBar = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The fixed 48 dp height replaces the bar's own default height.
                TopAppBar(
                    modifier = Modifier.height(48.dp),
                    windowInsets = WindowInsets(0),
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        titleContentColor = MaterialTheme.colorScheme.onPrimary,
                        navigationIconContentColor = MaterialTheme.colorScheme.onPrimary
                    ),
                    title = { InfoScreenTitle() },
                    navigationIcon = {
                        InfoScreenNavigationIcon(navController)
                    }
                )
                // The divider is inset 16 dp on each side and drawn with onPrimary at 20% alpha,
                // so it shows as a faint line under the primary-coloured bar.
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 0.dp),
                    thickness = 1.dp,
                    color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.2f)
                )
            }
        },
        content = { innerPadding ->
            InfoScreenContent(
                cookie = cookie,
                isLoading = isLoading,
                errorMessage = errorMessage,
                modifier = Modifier.padding(top = innerPadding.calculateTopPadding())
            )
        })
}

/**
 * The Box draws its children in order: web view, then spinner, then error card. Each later child
 * therefore sits on top of the ones before it. For example, a null or empty cookie puts the
 * default id into the query, while a cookie of abc gives sessionid=abc.
 */
@Composable
fun InfoScreenContent(
    cookie: String?,
    isLoading: Boolean,
    errorMessage: String?,
    modifier: Modifier = Modifier
) {
    // Without an auth cookie a default session id is sent instead
    val url =
        "https://shuttle.example/app/Informationen?sessionid=${(if (!cookie.isNullOrEmpty()) cookie else "DEFAULT_SESSION_ID_PLACEHOLDER")}"
    // The state carries the page's own loading flag, which the spinner check below reads alongside
    // the view model's flag.
    val state = rememberWebViewState(url = url)
    // Remembering the bridge keeps one instance across recompositions for the web view to use.
    val webViewJsBridge = rememberWebViewJsBridge()


    Box(
        modifier = modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        WebView(
            state = state,
            modifier = Modifier
                .fillMaxSize(),
            webViewJsBridge = webViewJsBridge

        )

        // The spinner stays visible while either source is loading. For example, if the view model
        // reports false but the page is still fetching, the spinner remains.
        if (isLoading || state.isLoading) {
            CircularProgressIndicator(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(50.dp)
            )
        }

        // A null message shows no card. Any other message shows a card pinned to the top centre
        // with a 16 dp margin, raised above the page.
        errorMessage?.let { error ->
            Card(
                modifier = Modifier
                    .padding(16.dp)
                    .align(Alignment.TopCenter)
                    .fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.errorContainer
                ),
                elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
            ) {
                Text(
                    modifier = Modifier.padding(16.dp),
                    text = error,
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/**
 * Title of the info page's top bar.
 */
@Composable
fun InfoScreenTitle() {
    Text(text = "Informationen")
}

/**
 * Back arrow of the info page's top bar: returns to the previous destination.
 */
@Composable
fun InfoScreenNavigationIcon(navController: NavHostController) {
    // Passes the same controller on to the shared NavigationIcon composable.
    NavigationIcon(navController)
}
