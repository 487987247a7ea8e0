/*
 * Shows one of three full-screen views, chosen by two remembered flags: a registration web view, a
 * password reset web view, or the normal login scaffold whose card holds the account column. The
 * composable collects the view model's reply, loading and cookie flows as State objects. It
 * derives a session id from the cookie and reloads user info in a LaunchedEffect keyed on that id.
 * It owns the dialog flags and the password visibility as MutableState and passes them down, so
 * the card's children can open a web view or toggle visibility. The small internal helpers at the
 * end read or write those same State objects.
 */
package eu.evlerex.jalranex.ui.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.multiplatform.webview.web.rememberWebViewState
import eu.evlerex.jalranex.MainViewModel
import eu.evlerex.jalranex.data.ShareeRoot
import kotlinx.coroutines.CoroutineScope

/**
 * The scroll state defaults to one remembered here and is only attached to the normal login
 * branch's column, so the web views do not scroll through it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginScreen(
    viewModel: MainViewModel,
    modifier: Modifier = Modifier,
    scrollState: ScrollState = rememberScrollState(),
    scope: CoroutineScope,
    navController: NavHostController,
    snackbarHostState: SnackbarHostState
) {
    // Collect states from ViewModel
    val responseRoot = viewModel.responseRoot.collectAsState()
    // The State objects, not their values, are handed to the card, so the value is read inside the
    // child that uses it.
    val isLoading = viewModel.isLoading.collectAsState()
    val cookie = viewModel.authCookie.collectAsState()
    
    // State variables for dialogs and password visibility
    val showRegistration = remember { mutableStateOf(false) }
    // The registration flag is tested first, so if both flags are true the registration view is
    // shown and the reset view stays hidden until registration is left.
    val showPasswortReset = remember { mutableStateOf(false) }
    // Because these are remembered at the top, before the branch, they keep their values while the
    // user switches between a web view and the login card.
    val passwordVisible = remember { mutableStateOf(false) }

    // Get user_id from shareejson if available
    val user_id = responseRoot.value?.shareejson?.user_id

    // One color set is shared by all three top bars, so each view's bar matches the primary color
    // scheme.
    val topAppBarColors = TopAppBarDefaults.topAppBarColors(
        containerColor = MaterialTheme.colorScheme.primary,
        navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
        titleContentColor = MaterialTheme.colorScheme.onPrimary,
    )

    // Fall back to a default session id when no cookie is present
    var authCookie = "SESSION_ID_PLACEHOLDER"
    // Both a null and an empty cookie count as absent and keep the default id, so the web view
    // addresses and the user info load always get a non-null string.
    if (!cookie.value.isNullOrEmpty()) {
        // The non-null assertion holds because the check above has already excluded null.
        authCookie = cookie.value!!
    }

    // Load user info whenever the session id changes
    LaunchedEffect(authCookie) {
        // The effect is keyed on the derived string, so it runs once on entry and again only when
        // the id changes, such as when a stored cookie replaces the default; recompositions with
        // the same id do not relaunch it.
        println("LoginScreen: loadUserInfo ...")
        viewModel.loadUserInfo(authCookie)
    }

    // Registration dialog webView with expect/actual implementation
    if (showRegistration.value) {
        // The registration view replaces the whole screen without a Scaffold: a slim bar on top,
        // then the web view filling the rest.
        Column(modifier = Modifier.fillMaxSize()) {
            Column {
                // A fixed 48 dp height with zero window insets keeps the bar compact and stops it
                // from adding status-bar padding.
                TopAppBar(
                    modifier = Modifier.height(48.dp),
                    title = {
                        // empty
                    },
                    navigationIcon = {
                        Box(
                            contentAlignment = Alignment.Center,
                            modifier = Modifier.fillMaxHeight()
                        ) {
                            // Going back only clears the flag; there is no navigation, and the
                            // next recomposition falls through to the login branch.
                            IconButton(
                                onClick = { showRegistration.value = false }
                            ) {
                                Icon(
                                    Icons.AutoMirrored.Filled.ArrowBack,
                                    contentDescription = "Zurück"
                                )
                            }
                        }
                    },
                    windowInsets = WindowInsets(0, 0, 0, 0),
                    colors = topAppBarColors,
                )
                // The divider uses onPrimary at 20 percent alpha, inset 16 dp on each side, as a
                // faint line under the bar.
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    thickness = 1.dp,
                    color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.2f)
                )
            }
            
            // The session id is appended as a query parameter, so the page opens in the session
            // currently held by the screen.
            val state = rememberWebViewState(url = "https://portal.example/app/Account/1.%20Kundendaten?sessionid=${authCookie}")
            // JavaScript and DOM storage are switched on in the state's settings before the
            // WebView is composed with that state.
            state.webSettings.apply {
                isJavaScriptEnabled = true
                // These settings sit in the Android-specific block, so they affect only the
                // Android web view.
                androidWebSettings.apply {
                    domStorageEnabled = true
                    allowFileAccess = true
                }
            }
            
            // Use the expected WebView composable with actual implementation
            com.multiplatform.webview.web.WebView(
                state = state,
                modifier = Modifier.fillMaxSize(),
                onCreated = { nativeWebView ->
                    // Set up the native WebView (this handles platform-specific details)
                    eu.evlerex.jalranex.ui.compose.setupNativeWebView(nativeWebView)
                }
            )
        }
    } else if (showPasswortReset.value) {
        // Password reset dialog
        Column(modifier = Modifier.fillMaxSize()) {
            // The reset view repeats the registration layout, with its own flag and a different
            // page.
            Column {
                TopAppBar(
                    modifier = Modifier.height(48.dp),
                    title = {
                        // empty
                    },
                    navigationIcon = {
                        Box(
                            contentAlignment = Alignment.Center,
                            modifier = Modifier.fillMaxHeight()
                        ) {
                            // Clearing this flag returns to the login card on the next
                            // recomposition.
                            IconButton(
                                onClick = { showPasswortReset.value = false }
                            ) {
                                Icon(
                                    Icons.AutoMirrored.Filled.ArrowBack,
                                    contentDescription = "Password Reset Back"
                                )
                            }
                        }
                    },
                    windowInsets = WindowInsets(0, 0, 0, 0),
                    colors = topAppBarColors,
                )
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    thickness = 1.dp,
                    color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.2f)
                )
            }
            
            // Use the expected WebView composable with actual implementation
            val state = rememberWebViewState(url = "https://portal.example/app/Account?sessionid=${authCookie}")
            // Unlike the registration view, this one sets no web settings and passes no onCreated
            // hook, so it runs with the library defaults.
            com.multiplatform.webview.web.WebView(
                state = state,
                modifier = Modifier.fillMaxSize()
            )
        }
    } else {
        // Normal login screen
        Scaffold(
            modifier = modifier,
            topBar = {
                Column {
                    // This bar's back arrow is NavigationIcon, which leaves the screen through the
                    // nav controller instead of clearing a flag.
                    TopAppBar(
                        modifier = Modifier.height(48.dp),
                        title = {
                            EmptyText()
                        },
                        navigationIcon = {
                            NavigationIcon(navController = navController)
                        },
                        windowInsets = WindowInsets(0, 0, 0, 0),
                        colors = topAppBarColors,
                    )
                    // The divider matches the web views' dividers so all three bars look the same.
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        thickness = 1.dp,
                        color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.2f)
                    )
                }
            },
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
        ) { innerPadding: PaddingValues ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = innerPadding.calculateTopPadding())
                    .verticalScroll(scrollState),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The top spacer separates the card from the bar; the 32 dp spacer below leaves
                // room at the end of the scroll.
                Spacer(modifier = Modifier.height(16.dp))

                // The card fills the width, and its 4 dp elevation sets it off from the
                // background.
                Card(
                    modifier = Modifier
                        .fillMaxWidth(),
                    elevation = CardDefaults.cardElevation(
                        defaultElevation = 4.dp
                    )
                ) {
                    // The raw cookie State is passed rather than the derived id, so the card sees
                    // null when no cookie is stored instead of the default id.
                    CardContent(
                        user_id = user_id,
                        model = viewModel,
                        responseRoot = responseRoot,
                        isLoading = isLoading,
                        authCookie = cookie,
                        showRegistration = showRegistration,
                        passwordVisible = passwordVisible,
                        showPasswortReset = showPasswortReset
                    )
                }
                Spacer(modifier = Modifier.height(32.dp))
            }
        }
    }
}

/**
 * The login card's body: the account column of [LoginScreenColumnContent], given the screen's
 * State objects themselves so it reads their current values.
 */
@Composable
private fun ColumnScope.CardContent(
    user_id: String?,
    model: MainViewModel,
    responseRoot: State<ShareeRoot?>,
    isLoading: State<Boolean>,
    authCookie: State<String?>,
    showRegistration: MutableState<Boolean>,
    passwordVisible: MutableState<Boolean>,
    showPasswortReset: MutableState<Boolean>
) {
    // LoginScreenColumnContent is called with the states, and its result is then invoked with this
    // ColumnScope, so the column content is laid out inside the card's column.
    LoginScreenColumnContent(
        user_id,
        model,
        responseRoot,
        isLoading,
        authCookie,
        showRegistration,
        passwordVisible,
        showPasswortReset
    )(this)
}

/**
 * The login bar's title: empty, the bar only carries the back arrow.
 */
@Composable
private fun EmptyText() {
    Text("")
}

/**
 * The back arrow of the top bars: returns to the previous screen.
 */
@Composable
internal fun NavigationIcon(navController: NavHostController) {
    // navigateUp pops the current destination off the back stack and shows the screen beneath it.
    IconButton(
        onClick = { navController.navigateUp() }
    ) {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Zurück"
        )
    }
}

/** Whether the view model is loading. */
internal fun loginScreenIsLoading(isLoading: State<Boolean>): Boolean = isLoading.value

/** The latest server reply, or null before the first one. */
internal fun loginScreenResponseRoot(responseRoot: State<ShareeRoot?>): ShareeRoot? = responseRoot.value

/** The saved session cookie, or null when logged out. */
internal fun loginScreenCookie(authCookie: State<String?>): String? = authCookie.value

/** Whether the password is shown in plain text. */
internal fun loginScreenPasswordVisible(passwordVisible: State<Boolean>): Boolean = passwordVisible.value

/** Shows (true) or leaves (false) the registration web view. */
internal fun loginScreenSetShowRegistration(showRegistration: MutableState<Boolean>, value: Boolean) {
    // Setting true replaces the login card with the registration view on the next recomposition of
    // LoginScreen.
    showRegistration.value = value
}

/** Shows (true) or leaves (false) the password reset web view. */
internal fun loginScreenSetShowPasswortReset(showPasswortReset: MutableState<Boolean>, value: Boolean) {
    // If the registration flag is also true, this one has no visible effect until registration is
    // left, because registration is checked first.
    showPasswortReset.value = value
}
